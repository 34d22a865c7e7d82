package dev.weltedor.skyfront.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Heavy smoke plume particle - wide, dark and long-lived. Some plumes start
 * out burning orange and cool down into grey smoke.
 */
@OnlyIn(Dist.CLIENT)
public class BlackSmokeParticle extends TrailParticle {

    /**
     * Decided once in the constructor from the starting yd. The colour branches and the lighting
     * override only read it.
     */
    private final boolean fiery;
    /** Roll change per tick. */
    private final float spin;
    private final int fireTicks;
    private final float baseSize;
    private final float smokeShade;

    protected BlackSmokeParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107225_ = 160 + this.f_107223_.m_188503_(160); // 8-16s - lingering clouds
        this.f_107219_ = true;

        // Wide, dark plume.
        this.baseSize = 1.0f + this.f_107223_.m_188501_() * 2.0f;
        this.f_107663_ = this.baseSize * 0.5f;
        this.smokeShade = 0.18f + this.f_107223_.m_188501_() * 0.22f;

        // Fast-rising plumes usually start as flame, others only rarely.
        this.fiery = yd > 0.15 ? this.f_107223_.m_188501_() < 0.8f : this.f_107223_.m_188501_() < 0.06f;
        if (this.fiery) {
            // 2-4.5s of burning orange before cooling down to grey.
            this.fireTicks = 40 + this.f_107223_.m_188503_(50);
            this.f_107227_ = 1.0f;
            this.f_107228_ = 0.35f + this.f_107223_.m_188501_() * 0.30f;
            this.f_107229_ = 0.08f;
        } else {
            this.fireTicks = 0;
            this.f_107227_ = this.smokeShade;
            this.f_107228_ = this.smokeShade;
            this.f_107229_ = this.smokeShade * 1.05f;
        }
        // Same 0.95 that the end fade scales from, so alpha does not jump when life passes 0.7.
        this.f_107230_ = 0.95f;

        this.spin = (this.f_107223_.m_188501_() - 0.5f) * 0.08f;
        this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855f;
        // f_107204_ gets the same value as f_107231_, as in the tick, so the first frame starts
        // from matching values.
        this.f_107204_ = this.f_107231_;
        this.m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        // Copied before the removal check, so even the final tick leaves these equal to the
        // current position.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // The compare uses the value before the increment. With f_107225_ = N, the rest of the
        // tick sees 1..N, so life lies in (0, 1].
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.spin;

        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        // Heavy drag.
        this.f_107215_ *= 0.92;
        this.f_107217_ *= 0.92;
        this.f_107216_ = this.f_107216_ * 0.92 + 0.0025; // weak buoyancy

        // Size runs from 0.5 to 2.5 times baseSize. For baseSize 2 that is 1.0 at birth and 5.0
        // from tick 50 on.
        float life = (float) this.f_107224_ / this.f_107225_;
        // Billow: grows to five times its start size over the first 50 ticks.
        this.f_107663_ = this.baseSize * (0.5f + 2.0f * Math.min(this.f_107224_ / 50f, 1.0f));

        // Fire phase: green drops 0.004 per tick, floored at 0.15. Cooling then runs until red
        // reaches smokeShade; after that the last branch takes over.
        if (this.fiery && this.f_107224_ <= this.fireTicks) {
            this.f_107228_ = Math.max(0.15f, this.f_107228_ - 0.004f);
        } else if (this.fiery && this.f_107227_ > this.smokeShade) {
            // Cooling of flame - fade into grey.
            this.f_107227_ = Math.max(this.smokeShade, this.f_107227_ - 0.012f);
            this.f_107228_ = Math.max(this.smokeShade, this.f_107228_ - 0.008f);
            // Blue rises during cooling, so it is capped with min rather than floored with max.
            this.f_107229_ = Math.min(this.smokeShade * 1.05f, this.f_107229_ + 0.008f);
        } else {
            // Slowly lightens toward grey as it thins out.
            this.f_107227_ = Math.min(0.5f, this.f_107227_ + 0.0015f);
            this.f_107228_ = Math.min(0.5f, this.f_107228_ + 0.0015f);
            this.f_107229_ = Math.min(0.52f, this.f_107229_ + 0.0015f);
        }

        // Linear fade from 0.95 at life 0.7 to 0 at life 1. At life 0.85 alpha is 0.475.
        if (life > 0.7f) {
            this.f_107230_ = 0.95f * (1.0f - (life - 0.7f) / 0.3f);
        }
    }

    /**
     * Non-fiery plumes never glow because red is capped at 0.5. Fiery ones lose the glow when red
     * falls to 0.5, about 42 ticks into cooling.
     */
    @Override
    public int m_6355_(float partialTick) {
        // The plume is fully lit while it still glows.
        return this.fiery && this.f_107227_ > 0.5f ? 0x00F000F0 : super.m_6355_(partialTick);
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
            return new BlackSmokeParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
