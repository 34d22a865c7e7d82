// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.ParticleTypes: only what Skyfront uses.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleTypes {
    /**
     * BLOCK is an anonymous ParticleType that adds no codec methods of its own, whereas Minecraft
     * registers it with BlockParticleOption's codec and stream codec.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<BlockParticleOption>(false) {});
    public static final SimpleParticleType BUBBLE = register("bubble", false);
    public static final SimpleParticleType CLOUD = register("cloud", false);
    public static final SimpleParticleType CRIT = register("crit", false);
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", true);
    public static final SimpleParticleType EXPLOSION = register("explosion", true);
    public static final SimpleParticleType FALLING_WATER = register("falling_water", false);
    public static final SimpleParticleType FLAME = register("flame", false);
    public static final SimpleParticleType FLASH = register("flash", false);
    public static final SimpleParticleType LAVA = register("lava", false);
    public static final SimpleParticleType SMOKE = register("smoke", false);
    public static final SimpleParticleType SPLASH = register("splash", false);
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", false);
    public static final SimpleParticleType BUBBLE_COLUMN_UP = register("bubble_column_up", false);
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke", true);
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", false);
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", false);

    private static SimpleParticleType register(String key, boolean overrideLimiter) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, key, new SimpleParticleType(overrideLimiter));
    }

    private static <T extends ParticleOptions> ParticleType<T> register(String key, ParticleType<T> type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, key, type);
    }
}
