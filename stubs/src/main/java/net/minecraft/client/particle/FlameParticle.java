// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.FlameParticle: only what Skyfront uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * Extends TextureSheetParticle directly and repeats RisingParticle's constructor steps inline; in
 * the game it extends RisingParticle, so an instanceof RisingParticle check is false for this
 * stub's flames.
 */
public class FlameParticle extends TextureSheetParticle {
    FlameParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.friction = 0.96F;
        this.xd = xd * 0.01F + xSpeed;
        this.yd = yd * 0.01F + ySpeed;
        this.zd = zd * 0.01F + zSpeed;
        this.x += (random.nextFloat() - random.nextFloat()) * 0.05F;
        this.y += (random.nextFloat() - random.nextFloat()) * 0.05F;
        this.z += (random.nextFloat() - random.nextFloat()) * 0.05F;
        this.lifetime = (int) (8.0 / (Math.random() * 0.8 + 0.2)) + 4;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @Override
    public void move(double x, double y, double z) {
        setBoundingBox(getBoundingBox().move(x, y, z));
        setLocationFromBoundingbox();
    }

    @Override
    public float getQuadSize(float partialTicks) {
        float f = (age + partialTicks) / lifetime;
        return quadSize * (1.0F - f * f * 0.5F);
    }

    @Override
    public int getLightColor(float partialTick) {
        float f = Mth.clamp((age + partialTick) / lifetime, 0.0F, 1.0F);
        int packed = super.getLightColor(partialTick);
        int block = Math.min(240, (packed & 0xFF) + (int) (f * 15.0F * 16.0F));
        return block | (packed >> 16 & 0xFF) << 16;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            FlameParticle particle = new FlameParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
            particle.pickSprite(sprite);
            return particle;
        }
    }

    public static class SmallFlameProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public SmallFlameProvider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            FlameParticle particle = new FlameParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
            particle.pickSprite(sprite);
            particle.scale(0.5F);
            return particle;
        }
    }
}
