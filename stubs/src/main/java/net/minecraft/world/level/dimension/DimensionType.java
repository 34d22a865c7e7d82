// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.dimension.DimensionType: only what Skyfront uses.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/** The fields the stand-in's levels read; the real record has more (and another order). */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height,
                            float ambientLight) {
    /** minecraft:overworld as the game ships it. */
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, -64, 384, 0.0F);

    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }

    /** The sun curve of the real game: 0 at noon, 0.5 at midnight. */
    public float timeOfDay(long dayTime) {
        double d = (fixedTime.orElse(dayTime) / 24000.0 - 0.25) % 1.0;
        if (d < 0) d += 1.0;
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }
}
