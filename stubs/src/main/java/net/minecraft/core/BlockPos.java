// Stand-in for Minecraft 1.21.1's net.minecraft.core.BlockPos: only what Skyfront uses.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static class MutableBlockPos extends BlockPos {}
}
