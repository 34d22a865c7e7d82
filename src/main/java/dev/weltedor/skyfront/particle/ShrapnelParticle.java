package dev.weltedor.skyfront.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A small shard that spins through the air, falls and slides to a stop on
 * the ground. Burning shards glow and trail a thin wisp of smoke while
 * airborne.
 */
@OnlyIn(Dist.CLIENT)
public class ShrapnelParticle extends TextureSheetParticle {

    /** Downward acceleration per tick, scaled by the particle's gravity factor. */
    private static final double GRAVITY = 0.04;

    /**
     * Fixed at construction; colour, smoke wisps and lighting all key off it.
     */
    private final boolean burning;
    /** Per-shard tumble rate, rolled in the constructor. */
    private final float rotationSpeed;

    protected ShrapnelParticle(ClientLevel level, double x, double y, double z,
                               double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // Roughly half of the shards are burning.
        this.burning = this.random.nextFloat() < 0.55f;
        this.lifetime = 60 + this.random.nextInt(60); // 3-6s
        this.hasPhysics = true;
        // Scales GRAVITY to between 0.024 and 0.038 per tick.
        this.gravity = 0.6f + this.random.nextFloat() * 0.35f;
        this.quadSize = 0.133f + this.random.nextFloat() * 0.133f;
        this.rotationSpeed = (this.random.nextFloat() - 0.5f) * 0.5f;
        this.roll = this.random.nextFloat() * 6.2831855f;
        this.oRoll = this.roll;
        if (this.burning) {
            // Hot orange-yellow, fully lit (see the light color below).
            this.rCol = 1.0f;
            this.gCol = 0.55f + this.random.nextFloat() * 0.25f;
            this.bCol = 0.12f;
        } else {
            // Dark grey metal.
            float shade = 0.08f + this.random.nextFloat() * 0.12f;
            this.rCol = shade;
            this.gCol = shade;
            this.bCol = shade;
        }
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

        this.oRoll = this.roll;
        // Spins much slower once on the ground.
        this.roll += this.rotationSpeed * (this.onGround ? 0.2f : 1.0f);

        // Gravity is added before the move and drag after it, so this tick's pull is applied at
        // full strength.
        this.yd -= GRAVITY * this.gravity;
        this.move(this.xd, this.yd, this.zd);
        // Speed-proportional drag.
        double speed = Math.sqrt(this.xd * this.xd + this.yd * this.yd + this.zd * this.zd);
        // At speed 1 drag is 0.93. From speed ≈ 2.86 up it is floored at 0.8.
        double drag = Math.max(0.8, 1.0 - 0.07 * speed);
        this.xd *= drag;
        this.yd *= drag;
        this.zd *= drag;

        if (this.onGround) {
            this.xd *= 0.6;
            this.zd *= 0.6;
            // Ages twice as fast while resting on the ground.
            this.age++;
        }

        if (this.burning) {
            // From the highest start of 0.8, green reaches its 0.12 floor in 85 ticks.
            this.gCol = Math.max(0.12f, this.gCol - 0.008f);
            // Thin smoke wisp off airborne burning shards.
            if (!this.onGround && this.random.nextInt(6) == 0) {
                this.level.addParticle(ParticleTypes.SMOKE, this.x, this.y, this.z, 0.0, 0.01, 0.0);
            }
        }

        // Fades out over the last fifth of its life.
        float progress = (float) this.age / this.lifetime;
        if (progress > 0.8f) {
            // At progress 0.9 alpha is 0.5.
            this.alpha = Math.max(0.0f, 1.0f - (progress - 0.8f) * 5.0f);
        }
    }

    @Override
    public int getLightColor(float partialTick) {
        // Burning shards are fully lit.
        return this.burning ? 0x00F000F0 : super.getLightColor(partialTick);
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
            return new ShrapnelParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
