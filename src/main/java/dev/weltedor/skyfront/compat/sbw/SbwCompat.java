/*
 * Answers whether Superb Warfare is loaded by asking the mod list for its mod id; the other compat
 * classes use MODID as the namespace of the registry ids they look up.
 */
package dev.weltedor.skyfront.compat.sbw;

import net.neoforged.fml.ModList;

/**
 * Whether Superb Warfare is installed. Skyfront never links against it: its items, entities,
 * sounds and damage types are reached by registry id only, so every class in this package is
 * safe to load without it.
 */
public final class SbwCompat {

    /** Superb Warfare's mod id, also the namespace of everything it registers. */
    public static final String MODID = "superbwarfare";

    /** True when Superb Warfare is in the mod list. */
    public static boolean isLoaded() {
        return ModList.get().isLoaded(MODID);
    }

    private SbwCompat() {
    }
}
