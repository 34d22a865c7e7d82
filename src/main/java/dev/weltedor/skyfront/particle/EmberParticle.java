/*
 * Follows the same per-tick order as the other particles here: save the previous position, age and
 * expire, apply gravity, move with collisions, then apply drag. Landing adds ground friction and
 * an extra age step. Red, alpha and size are recomputed from the age fraction each tick, while
 * green and blue fall by fixed steps.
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
 * A glowing ember thrown from the booster: it flies out fast, slows, arcs
 * down and cools from yellow through orange to a dull red before it winks
 * out.
 */
@OnlyIn(Dist.CLIENT)
public class EmberParticle extends TextureSheetParticle {

    /** Downward acceleration per tick, scaled by the particle's gravity factor. */
    private static final double GRAVITY = 0.02;

    private final float baseSize;

    protected EmberParticle(ClientLevel level, double x, double y, double z,
                            double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // nextInt(25) gives 0 to 24, so the lifetime is 20 to 44 ticks.
        this.lifetime = 20 + this.random.nextInt(25); // 1-2.2s
        this.hasPhysics = true;
        // Scales GRAVITY to between 0.012 and 0.02 per tick, so the spray arcs slowly.
        this.gravity = 0.6f + this.random.nextFloat() * 0.4f;
        // 0.05 to 0.10; kept so the late shrink scales from the birth size.
        this.baseSize = 0.05f + this.random.nextFloat() * 0.05f;
        this.quadSize = this.baseSize;
        // Born yellow-hot.
        this.rCol = 1.0f;
        this.gCol = 0.75f + this.random.nextFloat() * 0.2f;
        this.bCol = 0.3f;
        this.alpha = 1.0f;
        this.pickSprite(sprites);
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

        this.yd -= GRAVITY * this.gravity;
        this.move(this.xd, this.yd, this.zd);
        // Air drag: a launch speed of 0.6 per tick is down to about 0.3 after 8 ticks.
        this.xd *= 0.92;
        this.yd *= 0.92;
        this.zd *= 0.92;

        if (this.onGround) {
            // An ember that lands dies out twice as fast.
            this.xd *= 0.5;
            this.zd *= 0.5;
            // This extra step can lift age one past lifetime before the next check removes the
            // ember, which is why life below is clamped to 1.
            this.age++;
        }

        // Cooling: green and blue fall with age, red only late, ending at a dull red.
        float life = Math.min(1.0f, (float) this.age / this.lifetime);
        // These fixed steps are not tied to life. Blue falls from 0.3 to its 0.02 floor in 14
        // ticks, while green from 0.95 needs about 28 ticks, so embers that die early keep some
        // green.
        this.gCol = Math.max(0.12f, this.gCol - 0.03f);
        this.bCol = Math.max(0.02f, this.bCol - 0.02f);
        // Red stays near 1 early: 0.9125 at half life and 0.65 at the end.
        this.rCol = 1.0f - 0.35f * life * life;
        // Shrinks and fades over the last third of its life.
        if (life > 0.66f) {
            float out = 1.0f - (life - 0.66f) / 0.34f;
            this.alpha = out;
            this.quadSize = this.baseSize * (0.5f + 0.5f * out);
        }
    }

    /**
     * The light at the ember's position is ignored, so it looks the same in a dark cave as in
     * daylight.
     */
    @Override
    public int getLightColor(float partialTick) {
        // Glows: fully lit for its whole life.
        return 0x00F000F0;
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Translucent, so the alpha fade above shows.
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
            return new EmberParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
