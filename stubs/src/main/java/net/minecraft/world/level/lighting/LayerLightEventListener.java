// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.lighting.LayerLightEventListener: only what Skyfront uses.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

public interface LayerLightEventListener {
    @Nullable
    DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}
