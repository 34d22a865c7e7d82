package dev.weltedor.skyfront.drone.fibre;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A fibre line: the chain of points laid one after another, each with the
 * height it was laid at, the ground under it and the tick it was laid.
 */
public final class FibreLine {

    /** Blocks between laid points. */
    public static final double STEP = 1.5;

    /** Ticks a point stays at its laid height before it starts to fall. */
    public static final int HOLD_TICKS = 10;

    /** Blocks per tick a point drops after the hold. */
    public static final double FALL_SPEED = 0.4;

    /**
     * Sentinel for cut; segments count from 0.
     */
    public static final int NOT_CUT = -1;

    /**
     * These are parallel arrays, and only indices below size hold points.
     */
    private double[] xs = new double[64];
    private double[] zs = new double[64];
    private float[] ys = new float[64];
    private float[] grounds = new float[64];
    /** When each point was laid. */
    private long[] laid = new long[64];
    private int size;

    /**
     * Sum of the straight 3D distances between consecutive laid points. It uses laid heights, not
     * sagged ones.
     */
    private double length;
    /** The segment a hit severed. NOT_CUT while the wire is whole. */
    private int cut = NOT_CUT;

    /**
     * The horizontal bounding box is only meaningful while size > 0. clear leaves it stale, and
     * the first add resets it.
     */
    private double minX;
    private double maxX;
    private double minZ;
    private double maxZ;

    public int size() {
        return size;
    }

    public double length() {
        return this.length;
    }

    public int cutSegment() {
        return this.cut;
    }

    public boolean isCut() {
        return this.cut != NOT_CUT;
    }

    /** Sever the wire at this segment. The first cut is the one that counts. */
    public void cut(int segment) {
        if (this.cut == NOT_CUT) this.cut = segment;
    }

    /** Set the cut segment unconditionally. */
    public void setCut(int segment) {
        this.cut = segment;
    }

    /** Horizontal distance from a point to the wire's bounding box. */
    public double horizontalDistanceTo(double x, double z) {
        // An empty wire is infinitely far, so no range check ever matches it.
        if (size == 0) return Double.MAX_VALUE;
        // Zero inside the box. For example, with the box spanning x 0..10, x = 13 gives dx = 3.
        double dx = Math.max(0.0, Math.max(minX - x, x - maxX));
        double dz = Math.max(0.0, Math.max(minZ - z, z - maxZ));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Whether the wire's bounding box touches the given one (expanded by margin). */
    public boolean overlaps(double minX, double minZ, double maxX, double maxZ, double margin) {
        // An empty wire never overlaps anything.
        return size > 0 && minX <= this.maxX + margin && maxX >= this.minX - margin
                && minZ <= this.maxZ + margin && maxZ >= this.minZ - margin;
    }

    public double x(int i) {
        return xs[i];
    }

    public double z(int i) {
        return zs[i];
    }

    public float laidY(int i) {
        return ys[i];
    }

    public float groundY(int i) {
        return grounds[i];
    }

    public long laidAt(int i) {
        return laid[i];
    }

    public Vec3 last() {
        // Null when nothing has been laid. The height is the laid height, not the sagged one.
        return size == 0 ? null : new Vec3(xs[size - 1], ys[size - 1], zs[size - 1]);
    }

    /** Lay one point. Amortized O(1): the arrays double. */
    public void add(double x, float y, double z, float ground, long now) {
        if (size == xs.length) {
            // size is at least 64 here, so growing always doubles: 64 → 128.
            int grown = size * 2;
            xs = Arrays.copyOf(xs, grown);
            zs = Arrays.copyOf(zs, grown);
            ys = Arrays.copyOf(ys, grown);
            grounds = Arrays.copyOf(grounds, grown);
            laid = Arrays.copyOf(laid, grown);
        }
        // The first point seeds the bounds so stale values from before clear are ignored.
        if (size > 0) {
            int p = size - 1;
            length += Math.sqrt(Mth.square(x - xs[p]) + Mth.square(y - ys[p]) + Mth.square(z - zs[p]));
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        } else {
            minX = maxX = x;
            minZ = maxZ = z;
        }
        xs[size] = x;
        ys[size] = y;
        zs[size] = z;
        // The ground can never sit above the wire.
        grounds[size] = Math.min(ground, y);
        laid[size] = now;
        size++;
    }

    public void clear() {
        size = 0;
        length = 0.0;
        cut = NOT_CUT;
    }

    /** Where point i hangs at a given moment: its laid height while it is still
     *  held, then sinking until it rests on the ground under it. */
    public Vec3 at(int i, double now) {
        // Example: laid at tick 100 and sampled at 115 gives (115 - 100 - 10) × 0.4 = 2 blocks of
        // fall, stopped at the ground height.
        double fallen = Math.max(0.0, now - laid[i] - HOLD_TICKS) * FALL_SPEED;
        return new Vec3(xs[i], Math.max(grounds[i], ys[i] - fallen), zs[i]);
    }

    /** Five longs a point, raw bits. */
    public void save(CompoundTag tag) {
        // Each point is stored as x, z, y, ground, laid. Note that this differs from add's
        // argument order.
        long[] packed = new long[size * 5];
        for (int i = 0; i < size; i++) {
            packed[i * 5] = Double.doubleToRawLongBits(xs[i]);
            packed[i * 5 + 1] = Double.doubleToRawLongBits(zs[i]);
            // The float bits are sign-extended into the long; load casts back to int, so the value
            // round-trips exactly.
            packed[i * 5 + 2] = Float.floatToRawIntBits(ys[i]);
            packed[i * 5 + 3] = Float.floatToRawIntBits(grounds[i]);
            packed[i * 5 + 4] = laid[i];
        }
        tag.putLongArray("Fibre", packed);
        tag.putInt("FibreCut", cut);
    }

    public void load(CompoundTag tag) {
        // The tag replaces the wire rather than appending to it.
        clear();
        long[] packed = tag.getLongArray("Fibre");
        // A trailing group of fewer than five longs is ignored. Going through add rebuilds length
        // and bounds.
        for (int i = 0; i + 4 < packed.length; i += 5) {
            add(Double.longBitsToDouble(packed[i]),
                    Float.intBitsToFloat((int) packed[i + 2]),
                    Double.longBitsToDouble(packed[i + 1]),
                    Float.intBitsToFloat((int) packed[i + 3]),
                    packed[i + 4]);
        }
        // A missing tag means the wire is whole.
        cut = tag.contains("FibreCut") ? tag.getInt("FibreCut") : NOT_CUT;
    }

    // ---- Segment maths

    /**
     * Distance from a point to segment AB, and how far along it the nearest
     * point sits.
     */
    public static double[] pointToSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 v = b.subtract(a);
        double vv = v.dot(v);
        // A near-zero segment collapses to A. t is the fraction along AB, in [0, 1].
        double t = vv < 1.0e-9 ? 0.0 : Mth.clamp(point.subtract(a).dot(v) / vv, 0.0, 1.0);
        return new double[]{point.distanceTo(a.add(v.scale(t))), t};
    }

    /**
     * Closest approach of two segments, returning {distance, param} where
     * param is how far along the SECOND segment the approach sits.
     */
    public static double[] segmentToSegment(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        Vec3 d1 = q1.subtract(p1);
        Vec3 d2 = q2.subtract(p2);
        Vec3 r = p1.subtract(p2);
        double a = d1.dot(d1);
        double e = d2.dot(d2);
        double f = d2.dot(r);
        double s;
        double t;
        // Both segments are points, so the result is plain point distance.
        if (a < 1.0e-9 && e < 1.0e-9) {
            return new double[]{p1.distanceTo(p2), 0.0};
        }
        if (a < 1.0e-9) {
            s = 0.0;
            t = Mth.clamp(f / e, 0.0, 1.0);
        } else {
            double c = d1.dot(r);
            if (e < 1.0e-9) {
                t = 0.0;
                s = Mth.clamp(-c / a, 0.0, 1.0);
            } else {
                double b = d1.dot(d2);
                double denom = a * e - b * b;
                // Near-parallel segments start from s = 0 and let t follow.
                s = denom > 1.0e-12 ? Mth.clamp((b * f - c * e) / denom, 0.0, 1.0) : 0.0;
                t = (b * s + f) / e;
                // When t falls outside [0, 1], it is clamped and s is re-solved against that end
                // of the second segment.
                if (t < 0.0) {
                    t = 0.0;
                    s = Mth.clamp(-c / a, 0.0, 1.0);
                } else if (t > 1.0) {
                    t = 1.0;
                    s = Mth.clamp((b - c) / a, 0.0, 1.0);
                }
            }
        }
        return new double[]{p1.add(d1.scale(s)).distanceTo(p2.add(d2.scale(t))), t};
    }

    /**
     * Distance from a ray (origin + unbounded direction) to segment AB, and how
     * far along the RAY the nearest point sits.
     */
    public static double[] rayToSegment(Vec3 from, Vec3 look, Vec3 a, Vec3 b) {
        // look is normalized, so s is measured in blocks along the ray.
        Vec3 u = look.normalize();
        Vec3 v = b.subtract(a);
        Vec3 w = from.subtract(a);
        double uv = u.dot(v);
        double vv = v.dot(v);
        double uw = u.dot(w);
        double vw = v.dot(w);
        double denom = vv - uv * uv;
        double s;
        double t;
        // A degenerate segment means A is projected onto the ray, never behind from.
        if (vv < 1.0e-9) {
            s = Math.max(0.0, -uw);
            t = 0.0;
        } else if (Math.abs(denom) < 1.0e-9) {
            t = 0.0;
            s = Math.max(0.0, -uw);
        } else {
            t = Mth.clamp((vw - uv * uw) / denom, 0.0, 1.0);
            // The ray starts at from, so s is never negative; t is then re-solved for that s.
            s = Math.max(0.0, t * uv - uw);
            t = vv > 0.0 ? Mth.clamp((s * uv + vw) / vv, 0.0, 1.0) : 0.0;
        }
        Vec3 onRay = from.add(u.scale(s));
        Vec3 onSegment = a.add(v.scale(t));
        return new double[]{onRay.distanceTo(onSegment), s};
    }
}
