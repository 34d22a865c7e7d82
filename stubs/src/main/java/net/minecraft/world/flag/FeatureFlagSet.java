// Stand-in for Minecraft 1.21.1's net.minecraft.world.flag.FeatureFlagSet: only what Skyfront uses.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    /**
     * Holds no flags; the real set is a bitmask over a flag universe.
     */
    static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
