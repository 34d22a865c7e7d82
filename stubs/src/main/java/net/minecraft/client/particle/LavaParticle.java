// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.LavaParticle: only what Skyfront uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;

public class LavaParticle extends TextureSheetParticle {
    LavaParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.gravity = 0.75F;
        this.friction = 0.999F;
        this.xd *= 0.8F;
        this.yd *= 0.8F;
        this.zd *= 0.8F;
        this.yd = random.nextFloat() * 0.4F + 0.05F;
        this.quadSize *= random.nextFloat() * 2.0F + 0.2F;
        this.lifetime = (int) (16.0 / (Math.random() * 0.8 + 0.2));
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @Override
    public int getLightColor(float partialTick) {
        int packed = super.getLightColor(partialTick);
        return 240 | (packed >> 16 & 0xFF) << 16;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        float f = (age + partialTicks) / lifetime;
        return quadSize * (1.0F - f * f);
    }

    @Override
    public void tick() {
        super.tick();
        if (!removed) {
            float f = (float) age / lifetime;
            if (random.nextFloat() > f) {
                level.addParticle(ParticleTypes.SMOKE, x, y, z, xd, yd, zd);
            }
        }
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            LavaParticle particle = new LavaParticle(level, x, y, z);
            particle.pickSprite(sprite);
            return particle;
        }
    }
}
