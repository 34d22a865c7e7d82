/*
 * Declares a deferred register for particle types in the "skyfront" namespace and one holder per
 * particle type; each holder resolves only after the register has performed its registration. The
 * boolean given to SimpleParticleType is the type's override-limiter flag, which is set to true
 * for every type except debris.
 */
package dev.weltedor.skyfront.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's particle types.
 */
public class ModParticles {
    /**
     * Every name registered below becomes an id of the form skyfront:name.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "skyfront");

    /**
     * The only type here created with the flag set to false.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DEBRIS =
            PARTICLES.register("debris", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EXPLOSION_FLASH =
            PARTICLES.register("explosion_flash", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EMBER =
            PARTICLES.register("ember", () -> new SimpleParticleType(true));

    /** See {@link BlackSmokeParticle}. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_SMOKE =
            PARTICLES.register("black_smoke", () -> new SimpleParticleType(true));

    /** See {@link ShrapnelParticle}. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHRAPNEL =
            PARTICLES.register("shrapnel", () -> new SimpleParticleType(true));

    /** See {@link BoosterSmokeParticle}. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOOSTER_SMOKE =
            PARTICLES.register("booster_smoke", () -> new SimpleParticleType(true));

    /** See {@link JetExhaustParticle}. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JET_EXHAUST =
            PARTICLES.register("jet_exhaust", () -> new SimpleParticleType(true));
}
