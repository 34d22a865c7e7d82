// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.AABB: only what Skyfront uses.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public class AABB {
    private static final double EPSILON = 1.0E-7;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public static AABB ofSize(Vec3 center, double xs, double ys, double zs) {
        return new AABB(center.x - xs / 2.0, center.y - ys / 2.0, center.z - zs / 2.0,
                center.x + xs / 2.0, center.y + ys / 2.0, center.z + zs / 2.0);
    }

    public double max(Direction.Axis axis) {
        return axis.choose(maxX, maxY, maxZ);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AABB b && Double.compare(b.minX, minX) == 0 && Double.compare(b.minY, minY) == 0
                && Double.compare(b.minZ, minZ) == 0 && Double.compare(b.maxX, maxX) == 0
                && Double.compare(b.maxY, maxY) == 0 && Double.compare(b.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        // Equal boxes still hash alike, but the values differ from Minecraft's, which folds the
        // six bit patterns starting from the first rather than from Arrays.hashCode's initial 1.
        return java.util.Arrays.hashCode(new double[]{minX, minY, minZ, maxX, maxY, maxZ});
    }

    public AABB expandTowards(Vec3 v) {
        return expandTowards(v.x, v.y, v.z);
    }

    public AABB expandTowards(double x, double y, double z) {
        return new AABB(x < 0 ? minX + x : minX, y < 0 ? minY + y : minY, z < 0 ? minZ + z : minZ,
                x > 0 ? maxX + x : maxX, y > 0 ? maxY + y : maxY, z > 0 ? maxZ + z : maxZ);
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB inflate(double v) {
        return inflate(v, v, v);
    }

    public AABB deflate(double v) {
        return inflate(-v);
    }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public AABB move(double x, double y, double z) {
        return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    public boolean intersects(AABB o) {
        return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean contains(Vec3 v) {
        return contains(v.x, v.y, v.z);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public double getSize() {
        return (getXsize() + getYsize() + getZsize()) / 3.0;
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0.0);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getCenter() {
        return new Vec3(minX + (maxX - minX) * 0.5, minY + (maxY - minY) * 0.5, minZ + (maxZ - minZ) * 0.5);
    }

    /** Where the segment enters the box; empty when it misses or starts inside. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] t = {1.0};
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        if (face(this, from, t, null, dx, dy, dz) == null) return Optional.empty();
        return Optional.of(from.add(t[0] * dx, t[0] * dy, t[0] * dz));
    }

    @Nullable
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        double[] t = {1.0};
        Direction hit = null;
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        for (AABB box : boxes) hit = face(box.move(pos), from, t, hit, dx, dy, dz);
        if (hit == null) return null;
        return new BlockHitResult(from.add(t[0] * dx, t[0] * dy, t[0] * dz), hit, pos, false);
    }

    @Nullable
    private static Direction face(AABB b, Vec3 s, double[] t, @Nullable Direction hit, double dx, double dy, double dz) {
        if (dx > EPSILON) hit = plane(t, hit, dx, dy, dz, b.minX, b.minY, b.maxY, b.minZ, b.maxZ, Direction.WEST, s.x, s.y, s.z);
        else if (dx < -EPSILON) hit = plane(t, hit, dx, dy, dz, b.maxX, b.minY, b.maxY, b.minZ, b.maxZ, Direction.EAST, s.x, s.y, s.z);
        if (dy > EPSILON) hit = plane(t, hit, dy, dz, dx, b.minY, b.minZ, b.maxZ, b.minX, b.maxX, Direction.DOWN, s.y, s.z, s.x);
        else if (dy < -EPSILON) hit = plane(t, hit, dy, dz, dx, b.maxY, b.minZ, b.maxZ, b.minX, b.maxX, Direction.UP, s.y, s.z, s.x);
        if (dz > EPSILON) hit = plane(t, hit, dz, dx, dy, b.minZ, b.minX, b.maxX, b.minY, b.maxY, Direction.NORTH, s.z, s.x, s.y);
        else if (dz < -EPSILON) hit = plane(t, hit, dz, dx, dy, b.maxZ, b.minX, b.maxX, b.minY, b.maxY, Direction.SOUTH, s.z, s.x, s.y);
        return hit;
    }

    @Nullable
    private static Direction plane(double[] t, @Nullable Direction prev, double dSide, double dA, double dB, double side,
                                   double minA, double maxA, double minB, double maxB, Direction face,
                                   double sSide, double sA, double sB) {
        double d = (side - sSide) / dSide;
        double a = sA + d * dA, b = sB + d * dB;
        if (0.0 < d && d < t[0] && minA - EPSILON < a && a < maxA + EPSILON && minB - EPSILON < b && b < maxB + EPSILON) {
            t[0] = d;
            return face;
        }
        return prev;
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
