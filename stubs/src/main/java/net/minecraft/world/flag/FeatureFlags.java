// Stand-in for Minecraft 1.21.1's net.minecraft.world.flag.FeatureFlags: only what Skyfront uses.
package net.minecraft.world.flag;

public class FeatureFlags {
    /**
     * Empty here; the real default set contains the vanilla flag.
     */
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.EMPTY;
}
