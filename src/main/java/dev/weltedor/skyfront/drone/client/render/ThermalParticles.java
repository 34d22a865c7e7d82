package dev.weltedor.skyfront.drone.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.particle.Particle;

/**
 * Heat of particles for thermal vision. Particles are classified by class name,
 * walking up the superclass chain to the nearest named class; unknown particles
 * stay cold.
 */
public final class ThermalParticles {
    private ThermalParticles() {}

    /** A particle that was marked and can be unmarked again. */
    public interface Marked {
        void skyfront$unmark();

    }

    private enum Kind {
        FLASH,
        FIRE,
        SMOKE,
        FRAGMENT,
        PLUME,
        COLD
    }

    /** Particle classes by name, so classes of mods that are not installed are never loaded. */
    private static final Map<String, Kind> NAMED = Map.ofEntries(
            Map.entry("net.minecraft.client.particle.HugeExplosionParticle", Kind.FLASH),
            Map.entry("net.minecraft.client.particle.ExplodeParticle", Kind.SMOKE),
            Map.entry("net.minecraft.client.particle.FlameParticle", Kind.FIRE),
            Map.entry("net.minecraft.client.particle.LavaParticle", Kind.FIRE),
            Map.entry("net.minecraft.client.particle.FireworkParticles$SparkParticle", Kind.FIRE),
            Map.entry("net.minecraft.client.particle.FireworkParticles$OverlayParticle", Kind.FLASH),
            Map.entry("net.minecraft.client.particle.PlayerCloudParticle", Kind.SMOKE),
            Map.entry("net.minecraft.client.particle.SmokeParticle", Kind.SMOKE),
            Map.entry("net.minecraft.client.particle.CampfireSmokeParticle", Kind.SMOKE),
            Map.entry("dev.weltedor.skyfront.particle.FlashParticle", Kind.FLASH),
            Map.entry("dev.weltedor.skyfront.particle.EmberParticle", Kind.FIRE),
            Map.entry("dev.weltedor.skyfront.particle.BlackSmokeParticle", Kind.SMOKE),
            Map.entry("dev.weltedor.skyfront.particle.ShrapnelParticle", Kind.FRAGMENT),
            Map.entry("dev.weltedor.skyfront.particle.DebrisParticle", Kind.FRAGMENT),
            Map.entry("dev.weltedor.skyfront.particle.BoosterSmokeParticle", Kind.PLUME),
            Map.entry("dev.weltedor.skyfront.particle.JetExhaustParticle", Kind.SMOKE),
            Map.entry("com.atsuishio.superbwarfare.client.particle.CustomFlareParticle", Kind.FLASH),
            Map.entry("com.atsuishio.superbwarfare.client.particle.CannonMuzzleFlareParticle", Kind.FLASH),
            Map.entry("com.atsuishio.superbwarfare.client.particle.FireStarParticle", Kind.FIRE),
            Map.entry("com.atsuishio.superbwarfare.client.particle.WhiteStarParticle", Kind.FIRE),
            Map.entry("com.atsuishio.superbwarfare.client.particle.CustomCloudParticle", Kind.SMOKE),
            Map.entry("com.atsuishio.superbwarfare.client.particle.CustomSmokeParticle", Kind.SMOKE),
            Map.entry("com.atsuishio.superbwarfare.client.particle.RisingSmokeParticle", Kind.SMOKE),
            Map.entry("com.atsuishio.superbwarfare.client.particle.ExplosionDebrisParticle", Kind.FRAGMENT));

    /**
     * Cached per class, so the superclass walk runs once for each particle class.
     */
    private static final ClassValue<Kind> KINDS = new ClassValue<Kind>() {
        @Override
        protected Kind computeValue(Class<?> type) {
            // The nearest named class wins, so an entry for a subclass overrides one for its
            // parent.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                Kind kind = NAMED.get(c.getName());
                if (kind != null) {
                    return kind;
                }
            }
            return Kind.COLD;
        }
    };

    /**
     * The heat a particle carries right now, given its age and lifetime: 0 is cold,
     * 1 the hottest.
     */
    public static float heat(Particle particle, int age, int lifetime) {
        // Fraction of life used, clamped to 0..1. A lifetime of zero or less counts as just born.
        float life = lifetime > 0 ? Math.min(1F, Math.max(0F, age / (float) lifetime)) : 0F;
        return switch (KINDS.get(particle.getClass())) {
            case FLASH -> 1.0F;
            case FIRE -> 0.97F;
            // Smoke cools from 0.98 at birth to 0.84 at the end of its life.
            case SMOKE -> 0.98F - 0.14F * life; // cools over its lifetime
            // Fragments cool from 0.96 to 0.78.
            case FRAGMENT -> 0.96F - 0.18F * life;
            // Plumes go by absolute age, not lifetime: 0.97 at birth, 0.77 at 40 ticks, then 0
            // from tick 80 onwards.
            case PLUME -> age < 80 ? 0.97F - 0.4F * age / 80F : 0F; // cools over 80 ticks, then cold
            case COLD -> 0F;
        };
    }

    /** Whether the particle is smoke, a fragment or a plume. */
    public static boolean mottled(Particle particle) {
        Kind kind = KINDS.get(particle.getClass());
        return kind == Kind.SMOKE || kind == Kind.FRAGMENT || kind == Kind.PLUME;
    }

    /**
     * References stay here until unmarkAll. The list grows by one for every mark.
     */
    private static final List<Marked> MARKED = new ArrayList<>();

    public static void marked(Marked particle) {
        MARKED.add(particle);
    }

    /** Unmarks every particle marked so far and forgets them. */
    public static void unmarkAll() {
        if (MARKED.isEmpty()) {
            return;
        }

        for (Marked particle : MARKED) {
            particle.skyfront$unmark();
        }

        // Cleared after the loop, so each marked particle is unmarked exactly once.
        MARKED.clear();
    }
}
