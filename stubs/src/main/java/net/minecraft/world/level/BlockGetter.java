// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.BlockGetter: only what Skyfront uses.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getMaxLightLevel() {
        return 15;
    }

    default Stream<BlockState> getBlockStates(AABB box) {
        Iterable<BlockPos> positions = BlockPos.betweenClosed((int) Math.floor(box.minX), (int) Math.floor(box.minY),
                (int) Math.floor(box.minZ), (int) Math.floor(box.maxX), (int) Math.floor(box.maxY), (int) Math.floor(box.maxZ));
        return StreamSupport.stream(positions.spliterator(), false).map(this::getBlockState);
    }

    /** Marches block by block from the start to the end, testing the block and fluid shapes. */
    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            // The block hit comes from the shape alone; the game also clips the block's
            // interaction shape and takes the face it hits when that hit lies nearer.
            BlockHitResult block = ctx.getBlockShape(state, this, pos).clip(ctx.getFrom(), ctx.getTo(), pos);
            BlockHitResult wet = ctx.getFluidShape(fluid, this, pos).clip(ctx.getFrom(), ctx.getTo(), pos);
            double db = block == null ? Double.MAX_VALUE : ctx.getFrom().distanceToSqr(block.getLocation());
            double dw = wet == null ? Double.MAX_VALUE : ctx.getFrom().distanceToSqr(wet.getLocation());
            return db <= dw ? block : wet;
        }, ctx -> {
            Vec3 back = ctx.getFrom().subtract(ctx.getTo());
            return BlockHitResult.miss(ctx.getTo(), Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(ctx.getTo()));
        });
    }

    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        double ex = to.x - 1.0E-7 * (from.x - to.x), ey = to.y - 1.0E-7 * (from.y - to.y), ez = to.z - 1.0E-7 * (from.z - to.z);
        double sx = from.x - 1.0E-7 * (to.x - from.x), sy = from.y - 1.0E-7 * (to.y - from.y), sz = from.z - 1.0E-7 * (to.z - from.z);
        int x = (int) Math.floor(sx), y = (int) Math.floor(sy), z = (int) Math.floor(sz);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        T first = tester.apply(context, cursor);
        if (first != null) return first;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tdx = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double tdy = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double tdz = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tx = tdx * (stepX > 0 ? 1.0 - frac(sx) : frac(sx));
        double ty = tdy * (stepY > 0 ? 1.0 - frac(sy) : frac(sy));
        double tz = tdz * (stepZ > 0 ? 1.0 - frac(sz) : frac(sz));
        while (tx <= 1.0 || ty <= 1.0 || tz <= 1.0) {
            if (tx < ty) {
                if (tx < tz) {
                    x += stepX;
                    tx += tdx;
                } else {
                    z += stepZ;
                    tz += tdz;
                }
            } else if (ty < tz) {
                y += stepY;
                ty += tdy;
            } else {
                z += stepZ;
                tz += tdz;
            }
            T hit = tester.apply(context, cursor.set(x, y, z));
            if (hit != null) return hit;
        }
        return onFail.apply(context);
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }
}
