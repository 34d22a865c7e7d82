// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelAccessor: only what Skyfront uses.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockAndTintGetter {
    boolean isClientSide();
}
