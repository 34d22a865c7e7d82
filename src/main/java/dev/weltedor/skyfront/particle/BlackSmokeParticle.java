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
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = 160 + this.random.nextInt(160); // 8-16s - lingering clouds
        this.hasPhysics = true;

        // Wide, dark plume.
        this.baseSize = 1.0f + this.random.nextFloat() * 2.0f;
        this.quadSize = this.baseSize * 0.5f;
        this.smokeShade = 0.18f + this.random.nextFloat() * 0.22f;

        // Fast-rising plumes usually start as flame, others only rarely.
        this.fiery = yd > 0.15 ? this.random.nextFloat() < 0.8f : this.random.nextFloat() < 0.06f;
        if (this.fiery) {
            // 2-4.5s of burning orange before cooling down to grey.
            this.fireTicks = 40 + this.random.nextInt(50);
            this.rCol = 1.0f;
            this.gCol = 0.35f + this.random.nextFloat() * 0.30f;
            this.bCol = 0.08f;
        } else {
            this.fireTicks = 0;
            this.rCol = this.smokeShade;
            this.gCol = this.smokeShade;
            this.bCol = this.smokeShade * 1.05f;
        }
        // Same 0.95 that the end fade scales from, so alpha does not jump when life passes 0.7.
        this.alpha = 0.95f;

        this.spin = (this.random.nextFloat() - 0.5f) * 0.08f;
        this.roll = this.random.nextFloat() * 6.2831855f;
        // oRoll gets the same value as roll, as in the tick, so the first frame starts
        // from matching values.
        this.oRoll = this.roll;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        // Copied before the removal check, so even the final tick leaves these equal to the
        // current position.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // The compare uses the value before the increment. With lifetime = N, the rest of the
        // tick sees 1..N, so life lies in (0, 1].
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        this.oRoll = this.roll;
        this.roll += this.spin;

        this.move(this.xd, this.yd, this.zd);
        // Heavy drag.
        this.xd *= 0.92;
        this.zd *= 0.92;
        this.yd = this.yd * 0.92 + 0.0025; // weak buoyancy

        // Size runs from 0.5 to 2.5 times baseSize. For baseSize 2 that is 1.0 at birth and 5.0
        // from tick 50 on.
        float life = (float) this.age / this.lifetime;
        // Billow: grows to five times its start size over the first 50 ticks.
        this.quadSize = this.baseSize * (0.5f + 2.0f * Math.min(this.age / 50f, 1.0f));

        // Fire phase: green drops 0.004 per tick, floored at 0.15. Cooling then runs until red
        // reaches smokeShade; after that the last branch takes over.
        if (this.fiery && this.age <= this.fireTicks) {
            this.gCol = Math.max(0.15f, this.gCol - 0.004f);
        } else if (this.fiery && this.rCol > this.smokeShade) {
            // Cooling of flame - fade into grey.
            this.rCol = Math.max(this.smokeShade, this.rCol - 0.012f);
            this.gCol = Math.max(this.smokeShade, this.gCol - 0.008f);
            // Blue rises during cooling, so it is capped with min rather than floored with max.
            this.bCol = Math.min(this.smokeShade * 1.05f, this.bCol + 0.008f);
        } else {
            // Slowly lightens toward grey as it thins out.
            this.rCol = Math.min(0.5f, this.rCol + 0.0015f);
            this.gCol = Math.min(0.5f, this.gCol + 0.0015f);
            this.bCol = Math.min(0.52f, this.bCol + 0.0015f);
        }

        // Linear fade from 0.95 at life 0.7 to 0 at life 1. At life 0.85 alpha is 0.475.
        if (life > 0.7f) {
            this.alpha = 0.95f * (1.0f - (life - 0.7f) / 0.3f);
        }
    }

    /**
     * Non-fiery plumes never glow because red is capped at 0.5. Fiery ones lose the glow when red
     * falls to 0.5, about 42 ticks into cooling.
     */
    @Override
    public int getLightColor(float partialTick) {
        // The plume is fully lit while it still glows.
        return this.fiery && this.rCol > 0.5f ? 0x00F000F0 : super.getLightColor(partialTick);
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
            return new BlackSmokeParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
