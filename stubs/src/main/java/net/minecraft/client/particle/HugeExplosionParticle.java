// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.HugeExplosionParticle: only what Skyfront uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;

public class HugeExplosionParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected HugeExplosionParticle(ClientLevel level, double x, double y, double z, double quadSizeMultiplier,
                                    SpriteSet sprites) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.lifetime = 6 + random.nextInt(4);
        float shade = random.nextFloat() * 0.6F + 0.4F;
        this.rCol = shade;
        this.gCol = shade;
        this.bCol = shade;
        this.quadSize = 2.0F * (1.0F - (float) quadSizeMultiplier * 0.5F);
        this.sprites = sprites;
        setSpriteFromAge(sprites);
    }

    @Override
    public int getLightColor(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
        } else {
            setSpriteFromAge(sprites);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_LIT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new HugeExplosionParticle(level, x, y, z, xSpeed, sprites);
        }
    }
}
