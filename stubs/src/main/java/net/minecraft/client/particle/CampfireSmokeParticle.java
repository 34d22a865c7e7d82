// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.CampfireSmokeParticle: only what Skyfront uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

public class CampfireSmokeParticle extends TextureSheetParticle {
    CampfireSmokeParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                          boolean signal) {
        super(level, x, y, z);
        scale(3.0F);
        setSize(0.25F, 0.25F);
        this.lifetime = signal ? random.nextInt(50) + 280 : random.nextInt(50) + 80;
        this.gravity = 3.0E-6F;
        this.xd = xSpeed;
        this.yd = ySpeed + random.nextFloat() / 500.0F;
        this.zd = zSpeed;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ < lifetime && alpha > 0.0F) {
            xd += random.nextFloat() / 5000.0F * (random.nextBoolean() ? 1 : -1);
            zd += random.nextFloat() / 5000.0F * (random.nextBoolean() ? 1 : -1);
            yd -= gravity;
            move(xd, yd, zd);
            if (age >= lifetime - 60 && alpha > 0.01F) {
                alpha -= 0.015F;
            }
        } else {
            remove();
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class CosyProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public CosyProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            CampfireSmokeParticle particle = new CampfireSmokeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, false);
            particle.setAlpha(0.9F);
            particle.pickSprite(sprites);
            return particle;
        }
    }
}
