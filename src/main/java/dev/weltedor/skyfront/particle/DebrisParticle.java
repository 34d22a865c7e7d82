/*
 * Simulates one wreckage sprite per instance. The constructor rolls lifetime, weight, size, spin,
 * starting angle and shade from the particle's random source. tick then applies gravity,
 * collision-aware movement, drag, ground friction and a late shrink once per client tick. Provider
 * is the factory the particle engine calls with the spawn position and velocity.
 */
package dev.weltedor.skyfront.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A chunk of wreckage: heavier and larger than a shard, it tumbles through
 * the air, falls and skids to rest, then shrinks away. Never burning, so it
 * takes the world's light.
 */
@OnlyIn(Dist.CLIENT)
public class DebrisParticle extends TextureSheetParticle {

    /** Downward acceleration per tick, scaled by the particle's gravity factor. */
    private static final double GRAVITY = 0.05;

    /** Per-chunk tumble rate, rolled in the constructor. */
    private final float rotationSpeed;
    /**
     * The size rolled at birth; the shrink scales from it rather than from quadSize, which would
     * compound every tick.
     */
    private final float baseSize;

    protected DebrisParticle(ClientLevel level, double x, double y, double z,
                             double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // nextInt(80) gives 0 to 79, so the lifetime is 80 to 159 ticks.
        this.lifetime = 80 + this.random.nextInt(80); // 4-8s
        // With physics on, move collides with blocks and sets onGround, which the spin and skid
        // steps read.
        this.hasPhysics = true;
        // Scales GRAVITY to between 0.04 and 0.055 per tick.
        this.gravity = 0.8f + this.random.nextFloat() * 0.3f;
        this.baseSize = 0.18f + this.random.nextFloat() * 0.17f;
        this.quadSize = this.baseSize;
        // This is between -0.15 and 0.15 radians per tick, so chunks spin either way.
        this.rotationSpeed = (this.random.nextFloat() - 0.5f) * 0.3f;
        this.roll = this.random.nextFloat() * 6.2831855f;
        this.oRoll = this.roll;
        // Dark, slightly brown grey: scorched metal and concrete.
        float shade = 0.12f + this.random.nextFloat() * 0.16f;
        this.rCol = shade;
        this.gCol = shade * 0.94f;
        this.bCol = shade * 0.88f;
        this.alpha = 1.0f;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // The old age is compared before the increment, so the chunk lives through the tick where
        // age reaches lifetime and is removed on the next.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        this.oRoll = this.roll;
        // Stops tumbling once it lies on the ground.
        if (!this.onGround) {
            this.roll += this.rotationSpeed;
        }

        // Gravity before the move, drag after it, as for shrapnel.
        this.yd -= GRAVITY * this.gravity;
        this.move(this.xd, this.yd, this.zd);
        // Light drag: a heavy chunk keeps its speed longer than a shard.
        this.xd *= 0.96;
        this.yd *= 0.96;
        this.zd *= 0.96;

        if (this.onGround) {
            // Skids to a stop within a few ticks.
            this.xd *= 0.5;
            this.zd *= 0.5;
        }

        // Shrinks away over the last fifth of its life; the opaque sheet has no fade.
        float progress = (float) this.age / this.lifetime;
        // On the last tick, age equals lifetime, so progress is 1 and the size 0; Math.max keeps
        // the factor from going negative.
        if (progress > 0.8f) {
            // At progress 0.9 the chunk is half its size.
            this.quadSize = this.baseSize * Math.max(0.0f, 1.0f - (progress - 0.8f) * 5.0f);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double xd, double yd, double zd) {
            // The particle type is not read; every debris particle takes this provider's sprite
            // set.
            return new DebrisParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
