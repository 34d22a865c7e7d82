package dev.weltedor.skyfront.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A small shard that spins through the air, falls and slides to a stop on
 * the ground. Burning shards glow and trail a thin wisp of smoke while
 * airborne.
 */
@OnlyIn(Dist.CLIENT)
public class ShrapnelParticle extends TextureSheetParticle {

    /** Downward acceleration per tick, scaled by the particle's gravity factor. */
    private static final double GRAVITY = 0.04;

    /**
     * Fixed at construction; colour, smoke wisps and lighting all key off it.
     */
    private final boolean burning;
    /** Per-shard tumble rate, rolled in the constructor. */
    private final float rotationSpeed;

    protected ShrapnelParticle(ClientLevel level, double x, double y, double z,
                               double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        // Roughly half of the shards are burning.
        this.burning = this.f_107223_.m_188501_() < 0.55f;
        this.f_107225_ = 60 + this.f_107223_.m_188503_(60); // 3-6s
        this.f_107219_ = true;
        // Scales GRAVITY to between 0.024 and 0.038 per tick.
        this.f_107226_ = 0.6f + this.f_107223_.m_188501_() * 0.35f;
        this.f_107663_ = 0.133f + this.f_107223_.m_188501_() * 0.133f;
        this.rotationSpeed = (this.f_107223_.m_188501_() - 0.5f) * 0.5f;
        this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855f;
        this.f_107204_ = this.f_107231_;
        if (this.burning) {
            // Hot orange-yellow, fully lit (see the light color below).
            this.f_107227_ = 1.0f;
            this.f_107228_ = 0.55f + this.f_107223_.m_188501_() * 0.25f;
            this.f_107229_ = 0.12f;
        } else {
            // Dark grey metal.
            float shade = 0.08f + this.f_107223_.m_188501_() * 0.12f;
            this.f_107227_ = shade;
            this.f_107228_ = shade;
            this.f_107229_ = shade;
        }
        this.f_107230_ = 1.0f;
        this.m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        this.f_107204_ = this.f_107231_;
        // Spins much slower once on the ground.
        this.f_107231_ += this.rotationSpeed * (this.f_107218_ ? 0.2f : 1.0f);

        // Gravity is added before the move and drag after it, so this tick's pull is applied at
        // full strength.
        this.f_107216_ -= GRAVITY * this.f_107226_;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        // Speed-proportional drag.
        double speed = Math.sqrt(this.f_107215_ * this.f_107215_ + this.f_107216_ * this.f_107216_ + this.f_107217_ * this.f_107217_);
        // At speed 1 drag is 0.93. From speed ≈ 2.86 up it is floored at 0.8.
        double drag = Math.max(0.8, 1.0 - 0.07 * speed);
        this.f_107215_ *= drag;
        this.f_107216_ *= drag;
        this.f_107217_ *= drag;

        if (this.f_107218_) {
            this.f_107215_ *= 0.6;
            this.f_107217_ *= 0.6;
            // Ages twice as fast while resting on the ground.
            this.f_107224_++;
        }

        if (this.burning) {
            // From the highest start of 0.8, green reaches its 0.12 floor in 85 ticks.
            this.f_107228_ = Math.max(0.12f, this.f_107228_ - 0.008f);
            // Thin smoke wisp off airborne burning shards.
            if (!this.f_107218_ && this.f_107223_.m_188503_(6) == 0) {
                this.f_107208_.m_7106_(ParticleTypes.f_123762_, this.f_107212_, this.f_107213_, this.f_107214_, 0.0, 0.01, 0.0);
            }
        }

        // Fades out over the last fifth of its life.
        float progress = (float) this.f_107224_ / this.f_107225_;
        if (progress > 0.8f) {
            // At progress 0.9 alpha is 0.5.
            this.f_107230_ = Math.max(0.0f, 1.0f - (progress - 0.8f) * 5.0f);
        }
    }

    @Override
    public int m_6355_(float partialTick) {
        // Burning shards are fully lit.
        return this.burning ? 0x00F000F0 : super.m_6355_(partialTick);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z, double xd, double yd, double zd) {
            return new ShrapnelParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
