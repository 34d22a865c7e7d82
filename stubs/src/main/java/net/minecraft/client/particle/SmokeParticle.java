// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.SmokeParticle: only what Skyfront uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * In the game this class extends BaseAshSmokeParticle, which does this constructor's work from
 * parameters; here it extends TextureSheetParticle with those values written in, so it is not a
 * BaseAshSmokeParticle.
 */
public class SmokeParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected SmokeParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                            float quadSizeMultiplier, SpriteSet sprites) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.friction = 0.96F;
        this.gravity = -0.1F;
        this.speedUpWhenYMotionIsBlocked = true;
        this.sprites = sprites;
        this.xd = xd * 0.1F + xSpeed;
        this.yd = yd * 0.1F + ySpeed;
        this.zd = zd * 0.1F + zSpeed;
        float shade = random.nextFloat() * 0.3F;
        this.rCol = shade;
        this.gCol = shade;
        this.bCol = shade;
        this.quadSize *= 0.75F * quadSizeMultiplier;
        this.lifetime = Math.max((int) (8.0 / (random.nextFloat() * 0.8 + 0.2) * quadSizeMultiplier), 1);
        this.hasPhysics = true;
        setSpriteFromAge(sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        return quadSize * Mth.clamp((age + partialTicks) / lifetime * 32.0F, 0.0F, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        setSpriteFromAge(sprites);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new SmokeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, 1.0F, sprites);
        }
    }
}
