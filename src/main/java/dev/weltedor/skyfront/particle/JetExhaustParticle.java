/*
 * Client-side exhaust vapor that starts small and partly opaque, grows along a square-root curve
 * toward a per-particle end size, and fades to nothing by the end of its life. The provider builds
 * one per spawn from its sprite set; a caller may then chain peak, and the appearAt method
 * inherited from TrailParticle, before the first tick. Each tick recomputes size and alpha from
 * age alone, so the only state carried between ticks is position, velocity and peakAlpha.
 */
package dev.weltedor.skyfront.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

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
     * Read again on every tick, so a value set through peak after construction shapes the whole
     * fade.
     */
    private float peakAlpha = 0.38f;

    protected JetExhaustParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // Gives 36 to 55 ticks.
        this.lifetime = 36 + this.random.nextInt(20);
        this.hasPhysics = false;
        this.gravity = 0.0f;
        this.endSize = 1.7f + this.random.nextFloat() * 0.8f;
        float shade = 0.54f + this.random.nextFloat() * 0.10f;
        this.rCol = shade;
        this.gCol = shade;
        this.bCol = shade * 0.96f;
        // With the default peak this is 0.38 * 0.6 = 0.228 until the first tick.
        this.alpha = peakAlpha * START_SHARE;
        this.quadSize = START_SIZE;
        this.roll = this.random.nextFloat() * 6.2831855f;
        this.oRoll = this.roll;
        this.pickSprite(sprites);
    }

    /** Sets the peak opacity. */
    public JetExhaustParticle peak(float peakAlpha) {
        this.peakAlpha = peakAlpha;
        // Alpha is reset here too, so a frame drawn before the first tick uses the new peak.
        this.alpha = peakAlpha * START_SHARE;
        return this;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        this.move(this.xd, this.yd, this.zd);
        this.xd *= 0.9;
        this.zd *= 0.9;
        this.yd = this.yd * 0.9 + 0.0008; // barely rises

        // Lies in (0, 1]; at life 0.25 the square root is 0.5, so the size is already halfway from
        // 0.32 to endSize.
        float life = (float) this.age / this.lifetime;
        // Grows fast early on (square-root curve).
        this.quadSize = START_SIZE + (this.endSize - START_SIZE) * (float) Math.sqrt(life);
        // Reaches full opacity within two ticks, then fades out over the lifetime.
        float rise = Math.min(START_SHARE + (1.0f - START_SHARE) * this.age / 2.0f, 1.0f);
        // rise is 0.8 at age 1 and 1.0 from age 2 on; the tail factor equals (1 - life)^1.5, so at
        // life 0.5 alpha is about 0.354 of the peak and at age == lifetime it is exactly 0.
        this.alpha = peakAlpha * rise * (1.0f - life) * (float) Math.sqrt(1.0f - life);
    }

    @Override
    public boolean shouldCull() {
        // Returning false skips the frustum check for this particle.
        return false;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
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
            return new JetExhaustParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
