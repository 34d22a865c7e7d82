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
 * Jet exhaust vapor: quick to form, quick to fade, so the trail peaks near
 * the nozzle and dissolves along its length.
 */
@OnlyIn(Dist.CLIENT)
public class JetExhaustParticle extends TrailParticle {

    /** Size at birth. */
    private static final float START_SIZE = 0.32f;
    /** Share of the peak alpha at birth. */
    private static final float START_SHARE = 0.6f;
    private final float endSize;
    /**
     * Default peak. peak() replaces it; the tick rebuilds alpha from it every time.
     */
    private float peakAlpha = 0.38f;

    protected JetExhaustParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107225_ = 36 + this.f_107223_.m_188503_(20);
        this.f_107219_ = false;
        this.f_107226_ = 0.0f;
        this.endSize = 1.7f + this.f_107223_.m_188501_() * 0.8f;
        float shade = 0.54f + this.f_107223_.m_188501_() * 0.10f;
        this.f_107227_ = shade;
        this.f_107228_ = shade;
        this.f_107229_ = shade * 0.96f;
        // 0.38 × 0.6 ≈ 0.23 at birth with the default peak.
        this.f_107230_ = peakAlpha * START_SHARE;
        this.f_107663_ = START_SIZE;
        this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855f;
        this.f_107204_ = this.f_107231_;
        this.m_108335_(sprites);
    }

    /** Sets the peak opacity. */
    public JetExhaustParticle peak(float peakAlpha) {
        this.peakAlpha = peakAlpha;
        // Only this birth alpha needs resetting; the first tick recomputes alpha from peakAlpha.
        this.f_107230_ = peakAlpha * START_SHARE;
        return this;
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

        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107215_ *= 0.9;
        this.f_107217_ *= 0.9;
        // The push of 0.0008 against 0.9 drag settles at 0.008 per tick upward.
        this.f_107216_ = this.f_107216_ * 0.9 + 0.0008; // barely rises

        // Size follows a square-root curve, so it is half grown at life 0.25.
        float life = (float) this.f_107224_ / this.f_107225_;
        // Grows fast early on (square-root curve).
        this.f_107663_ = START_SIZE + (this.endSize - START_SIZE) * (float) Math.sqrt(life);
        // Reaches full opacity within two ticks, then fades out over the lifetime.
        float rise = Math.min(START_SHARE + (1.0f - START_SHARE) * this.f_107224_ / 2.0f, 1.0f);
        // rise is 0.8 after tick 1 and 1.0 from tick 2. The (1 - life)^1.5 falloff reaches 0 at
        // life 1; at life 0.5 alpha is about 0.35 of peak.
        this.f_107230_ = peakAlpha * rise * (1.0f - life) * (float) Math.sqrt(1.0f - life);
    }

    @Override
    public boolean shouldCull() {
        return false;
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
            return new JetExhaustParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
