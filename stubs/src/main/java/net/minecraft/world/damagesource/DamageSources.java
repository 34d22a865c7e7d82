// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSources: only what Skyfront uses.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;

/** The damage sources of a level; the stand-in's damage types are direct holders, not a data-driven registry. */
public class DamageSources {
    private final Holder<DamageType> generic = Holder.direct(new DamageType("generic", 0.0F));
    private final Holder<DamageType> explosion = Holder.direct(new DamageType("explosion", 0.1F));
    private final Holder<DamageType> playerExplosion = Holder.direct(new DamageType("explosion.player", 0.1F));
    private final DamageSource genericSource = new DamageSource(generic);

    /**
     * The registry argument is ignored; the game's constructor reads the damage-type registry from
     * it.
     */
    public DamageSources(RegistryAccess registry) {}

    public DamageSource generic() { return genericSource; }

    public DamageSource explosion(@Nullable Entity source, @Nullable Entity indirectEntity) {
        return new DamageSource(indirectEntity != null && source != null ? playerExplosion : explosion, source, indirectEntity);
    }
}
