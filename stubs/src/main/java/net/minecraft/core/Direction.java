// Stand-in for Minecraft 1.21.1's net.minecraft.core.Direction: only what Skyfront uses.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, 1, -1, Direction.AxisDirection.NEGATIVE, Direction.Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, Direction.AxisDirection.POSITIVE, Direction.Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, Direction.AxisDirection.NEGATIVE, Direction.Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, Direction.AxisDirection.POSITIVE, Direction.Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, Direction.AxisDirection.NEGATIVE, Direction.Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, Direction.AxisDirection.POSITIVE, Direction.Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_3D = {DOWN, UP, NORTH, SOUTH, WEST, EAST};
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.axisDirection = axisDirection;
        this.axis = axis;
        this.normal = normal;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Direction getOpposite() {
        return BY_3D[oppositeIndex];
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Axis getAxis() {
        return axis;
    }

    public float toYRot() {
        return (float) ((data2d & 3) * 90);
    }

    public static Direction from2DDataValue(int index) {
        return BY_2D[Math.abs(index % BY_2D.length)];
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    /**
     * For the zero vector this stub returns DOWN, because a dot product of 0 beats negative
     * infinity; the game starts from Float.MIN_VALUE, so it keeps NORTH, and it compares in float.
     */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : BY_3D) {
            double dot = x * d.normal.getX() + y * d.normal.getY() + z * d.normal.getZ();
            if (dot > max) {
                max = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return getName();
    }

    public static enum Axis {
        X, Y, Z;

        public boolean isHorizontal() {
            return this != Y;
        }

        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }
    }

    public static enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }
    }
}
