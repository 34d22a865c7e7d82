// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ExplodeParticle: only what Skyfront uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class ExplodeParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected ExplodeParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                              double zSpeed, SpriteSet sprites) {
        super(level, x, y, z);
        this.gravity = -0.1F;
        this.friction = 0.9F;
        this.sprites = sprites;
        this.xd = xSpeed + (Math.random() * 2.0 - 1.0) * 0.05F;
        this.yd = ySpeed + (Math.random() * 2.0 - 1.0) * 0.05F;
        this.zd = zSpeed + (Math.random() * 2.0 - 1.0) * 0.05F;
        float shade = random.nextFloat() * 0.3F + 0.7F;
        this.rCol = shade;
        this.gCol = shade;
        this.bCol = shade;
        this.quadSize = 0.1F * (random.nextFloat() * random.nextFloat() * 6.0F + 1.0F);
        this.lifetime = (int) (16.0 / (random.nextFloat() * 0.8 + 0.2)) + 2;
        setSpriteFromAge(sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @Override
    public void tick() {
        super.tick();
        setSpriteFromAge(sprites);
    }
}
