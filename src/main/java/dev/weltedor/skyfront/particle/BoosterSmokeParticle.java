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
 * Booster smoke. A long-lived puff that starts small and grows into a wide,
 * slowly rising cloud, optionally starting out hot and orange.
 */
@OnlyIn(Dist.CLIENT)
public class BoosterSmokeParticle extends TrailParticle {

    /**
     * These defaults hold unless shape() is called.
     */
    private float startSize = 0.9f;
    private float endSize = 3.4f;
    private int growTicks = 110;
    /**
     * Stays 0 unless hot() is called. The tick only sees values of 1 or more, so 0 or a negative
     * value keeps both hot branches and the glow off.
     */
    private int hotTicks;
    private final float shade;
    /** Roll change per tick. */
    private final float spin;

    protected BoosterSmokeParticle(ClientLevel level, double x, double y, double z,
                                   double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = 320 + this.random.nextInt(140); // 16-23s
        this.hasPhysics = true;
        // No gravity.
        this.gravity = 0.0f;
        this.shade = 0.84f + this.random.nextFloat() * 0.12f;
        this.rCol = this.shade;
        this.gCol = this.shade;
        this.bCol = this.shade * 0.97f;
        this.alpha = 0.92f;
        this.quadSize = this.startSize;
        // Slow spin so the puffs don't all look frozen.
        this.spin = (this.random.nextFloat() - 0.5f) * 0.020f;
        this.roll = this.random.nextFloat() * 6.2831855f;
        this.oRoll = this.roll;
        this.pickSprite(sprites);
    }

    /** Overrides the growth curve and the lifetime. */
    public BoosterSmokeParticle shape(float startSize, float endSize, int growTicks, int lifetime) {
        this.startSize = startSize;
        this.endSize = endSize;
        // The floor of 1 keeps the growth division in the tick defined.
        this.growTicks = Math.max(1, growTicks);
        // A lifetime of 0 or less removes the particle on its first tick, before any division by
        // it.
        this.lifetime = lifetime;
        this.quadSize = startSize;
        return this;
    }

    /**
     * Starts the puff glowing orange for the first {@code hotTicks} of its
     * life, cooling down to its normal shade over that time.
     */
    public BoosterSmokeParticle hot(int hotTicks) {
        this.hotTicks = hotTicks;
        // These start values match the cooling formula at cool = 0.
        if (hotTicks > 0) {
            this.rCol = 1.0f;
            this.gCol = 0.72f;
            this.bCol = 0.42f;
        }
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

        this.oRoll = this.roll;
        this.roll += this.spin;

        this.move(this.xd, this.yd, this.zd);
        // Stronger drag for the first 20 ticks, plus a little random drift.
        double drag = this.age < 20 ? 0.86 : 0.96;
        this.xd = this.xd * drag + (this.random.nextFloat() - 0.5f) * 0.0016;
        this.zd = this.zd * drag + (this.random.nextFloat() - 0.5f) * 0.0016;
        // The upward push of 0.0011 against 0.96 drag settles at 0.0011 / 0.04 = 0.0275 per tick.
        this.yd = this.yd * drag + 0.0011;

        // Growth into the cloud.
        float grown = Math.min((float) this.age / this.growTicks, 1.0f);
        // Ease-out: half-way through growTicks the puff is already 75% grown.
        float eased = 1.0f - (1.0f - grown) * (1.0f - grown);
        this.quadSize = this.startSize + (this.endSize - this.startSize) * eased;

        // The counter is at least 1 here, so cool stays in (0, 1). The exact tick then snaps to
        // the base shade. After that the colour is left alone.
        if (this.age < this.hotTicks) {
            // Cools linearly from orange to the shade.
            float cool = (float) this.age / this.hotTicks;
            this.rCol = 1.0f + (this.shade - 1.0f) * cool;
            this.gCol = 0.72f + (this.shade - 0.72f) * cool;
            this.bCol = 0.42f + (this.shade * 0.97f - 0.42f) * cool;
        } else if (this.age == this.hotTicks) {
            // Snap exactly to the base shade.
            this.rCol = this.shade;
            this.gCol = this.shade;
            this.bCol = this.shade * 0.97f;
        }

        float life = (float) this.age / this.lifetime;
        // Full until life 0.6, then linear to 0 at life 1.
        float fade = life < 0.6f ? 1.0f : 1.0f - (life - 0.6f) / 0.4f;
        // Alpha also thins as the puff grows. Fully grown it is 0.92 × 0.6 ≈ 0.55 before the fade.
        this.alpha = 0.92f * (1.0f - 0.4f * eased) * fade;
    }

    /**
     * Reads the same counter as the tick, so the glow ends exactly when the cooling ends.
     */
    @Override
    public int getLightColor(float partialTick) {
        // Fully lit while hot.
        return this.age < this.hotTicks ? 0x00F000F0 : super.getLightColor(partialTick);
    }

    /** Never frustum-culled. */
    @Override
    public boolean shouldCull() {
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
            return new BoosterSmokeParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
