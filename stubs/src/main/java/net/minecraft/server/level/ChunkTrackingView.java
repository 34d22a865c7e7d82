// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ChunkTrackingView: only what Skyfront uses.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player gets sent: a rounded square of the view distance around a centre chunk. */
public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = new ChunkTrackingView() {
        @Override
        public boolean contains(int x, int z, boolean includeOuterChunksAdjacentToViewBorder) {
            return false;
        }

        @Override
        public void forEach(Consumer<ChunkPos> action) {
        }
    };

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new ChunkTrackingView.Positioned(center, viewDistance);
    }

    default boolean contains(int x, int z) {
        return contains(x, z, true);
    }

    boolean contains(int x, int z, boolean includeOuterChunksAdjacentToViewBorder);

    void forEach(Consumer<ChunkPos> action);

    static boolean isWithinDistance(int centerX, int centerZ, int viewDistance, int x, int z, boolean includeOuterChunksAdjacentToViewBorder) {
        int outer = includeOuterChunksAdjacentToViewBorder ? 2 : 1;
        long dx = Math.max(0, Math.abs(x - centerX) - 1);
        long dz = Math.max(0, Math.abs(z - centerZ) - 1);
        long along = Math.max(0, Math.max(dx, dz) - outer);
        long across = Math.min(dx, dz);
        return across * across + along * along < (long) viewDistance * viewDistance;
    }

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override
        public boolean contains(int x, int z, boolean includeOuterChunksAdjacentToViewBorder) {
            return isWithinDistance(center.x, center.z, viewDistance, x, z, includeOuterChunksAdjacentToViewBorder);
        }

        @Override
        public void forEach(Consumer<ChunkPos> action) {
            for (int x = center.x - viewDistance - 1; x <= center.x + viewDistance + 1; x++) {
                for (int z = center.z - viewDistance - 1; z <= center.z + viewDistance + 1; z++) {
                    if (contains(x, z)) action.accept(new ChunkPos(x, z));
                }
            }
        }
    }
}
