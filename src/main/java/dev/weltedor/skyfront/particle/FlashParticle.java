/*
 * Animates one stationary sprite purely from its age fraction. tick never calls move, so the
 * velocity Provider passes is dropped. Size, green, blue and alpha are recomputed from life each
 * tick rather than stepped, and red never changes, which gives the shift from white to orange.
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
 * The blast's fireball flash: one large, fully lit sprite that swells in a
 * few ticks, cooling from white-hot to orange as it fades. It stays where it
 * was spawned.
 */
@OnlyIn(Dist.CLIENT)
public class FlashParticle extends TextureSheetParticle {

    /** Size at birth and at full swell; a quad size of 4 spans 8 blocks. */
    private static final float START_SIZE = 2.0f;
    /**
     * The end size is reached at life 1, on the last tick the flash is drawn.
     */
    private static final float END_SIZE = 4.0f;

    protected FlashParticle(ClientLevel level, double x, double y, double z,
                            double xd, double yd, double zd, SpriteSet sprites) {
        // The velocity is not taken: the flash stays where the blast was.
        super(level, x, y, z);
        // nextInt(4) gives 0 to 3, so the lifetime is 8 to 11 ticks.
        this.lifetime = 8 + this.random.nextInt(4); // 0.4-0.55s
        // No physics and no call to move, so the sprite neither collides nor drifts.
        this.hasPhysics = false;
        this.gravity = 0.0f;
        this.quadSize = START_SIZE;
        // White-hot at birth.
        this.rCol = 1.0f;
        this.gCol = 0.95f;
        this.bCol = 0.8f;
        this.alpha = 1.0f;
        // A random angle set once; tick never changes roll, so the sprite does not spin.
        this.roll = this.random.nextFloat() * 6.2831855f;
        this.oRoll = this.roll;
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

        // For example, on the first tick of an 8-tick flash, life is 0.125, which gives a size of
        // about 2.71 and alpha of about 0.77.
        float life = (float) this.age / this.lifetime;
        // Swells fast: half grown at life 0.25 (square-root curve).
        this.quadSize = START_SIZE + (END_SIZE - START_SIZE) * (float) Math.sqrt(life);
        // Cools from white-hot to orange.
        this.gCol = 0.95f - 0.45f * life;
        this.bCol = 0.8f - 0.7f * life;
        // Quadratic fade: at life 0.5 alpha is 0.25.
        this.alpha = (1.0f - life) * (1.0f - life);
    }

    @Override
    public int getLightColor(float partialTick) {
        // The same full brightness as the ember, so the fireball does not dim in shadow.
        return 0x00F000F0;
    }

    /** Never frustum-culled: the sprite is far larger than its bounding box. */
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
            return new FlashParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
