// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundExplodePacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ClientboundExplodePacket implements Packet<ClientGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float power;
    private final List<BlockPos> toBlow;
    private final float knockbackX;
    private final float knockbackY;
    private final float knockbackZ;
    private final ParticleOptions smallExplosionParticles;
    private final ParticleOptions largeExplosionParticles;
    private final Explosion.BlockInteraction blockInteraction;
    private final Holder<SoundEvent> explosionSound;

    public ClientboundExplodePacket(double x, double y, double z, float power, List<BlockPos> toBlow, @Nullable Vec3 knockback,
                                    Explosion.BlockInteraction blockInteraction, ParticleOptions small, ParticleOptions large,
                                    Holder<SoundEvent> sound) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
        // List.copyOf gives an unmodifiable list and rejects null entries, while Minecraft copies
        // into a mutable ArrayList.
        this.toBlow = List.copyOf(toBlow);
        this.knockbackX = knockback == null ? 0.0F : (float) knockback.x;
        this.knockbackY = knockback == null ? 0.0F : (float) knockback.y;
        this.knockbackZ = knockback == null ? 0.0F : (float) knockback.z;
        this.blockInteraction = blockInteraction;
        this.smallExplosionParticles = small;
        this.largeExplosionParticles = large;
        this.explosionSound = sound;
    }

    public void handle(ClientGamePacketListener handler) {
        handler.handleExplosion(this);
    }

    public float getKnockbackX() {
        return knockbackX;
    }

    public float getKnockbackY() {
        return knockbackY;
    }

    public float getKnockbackZ() {
        return knockbackZ;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getPower() {
        return power;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public Explosion.BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public ParticleOptions getSmallExplosionParticles() {
        return smallExplosionParticles;
    }

    public ParticleOptions getLargeExplosionParticles() {
        return largeExplosionParticles;
    }

    public Holder<SoundEvent> getExplosionSound() {
        return explosionSound;
    }
}
