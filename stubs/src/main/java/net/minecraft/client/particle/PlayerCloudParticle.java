// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.PlayerCloudParticle: only what Skyfront uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

public class PlayerCloudParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    PlayerCloudParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                        SpriteSet sprites) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.friction = 0.96F;
        this.sprites = sprites;
        this.xd = xd * 0.1F + xSpeed;
        this.yd = yd * 0.1F + ySpeed;
        this.zd = zd * 0.1F + zSpeed;
        float shade = 1.0F - (float) (Math.random() * 0.3F);
        this.rCol = shade;
        this.gCol = shade;
        this.bCol = shade;
        this.quadSize *= 1.875F;
        this.lifetime = (int) Math.max((int) (8.0 / (Math.random() * 0.8 + 0.3)) * 2.5F, 1.0F);
        this.hasPhysics = false;
        setSpriteFromAge(sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        return quadSize * Mth.clamp((age + partialTicks) / lifetime * 32.0F, 0.0F, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (!removed) {
            setSpriteFromAge(sprites);
        }
    }
}
