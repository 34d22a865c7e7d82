package dev.weltedor.skyfront.drone.mixin;

import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The explosion's {@code radius} has no public getter, so expose the private
 * field read-only.
 */
@Mixin(Explosion.class)
public interface ExplosionAccessor {
    /**
     * Getter only, so the radius can be read but not changed here.
     */
    @Accessor("radius")
    float skyfront$radius();
}
