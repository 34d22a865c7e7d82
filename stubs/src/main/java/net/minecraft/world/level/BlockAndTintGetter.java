// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.BlockAndTintGetter: only what Skyfront uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    default int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    default int getRawBrightness(BlockPos pos, int amount) {
        return getLightEngine().getRawBrightness(pos, amount);
    }

    default boolean canSeeSky(BlockPos pos) {
        return getBrightness(LightLayer.SKY, pos) >= getMaxLightLevel();
    }

    /** NeoForge's extension: the shade of the nearest face to a normal. */
    default float getShade(float normalX, float normalY, float normalZ, boolean shade) {
        return getShade(Direction.getNearest(normalX, normalY, normalZ), shade);
    }
}
