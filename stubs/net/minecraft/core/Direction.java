// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction (plain host stand-in, not the real class).
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

/** The six block faces with their unit steps. */
public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    private static final Direction[] BY_3D = values();
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int opposite, int data2d, String name, AxisDirection ad, Axis axis, int x, int y, int z) {
        this.data3d = data3d;
        this.oppositeIndex = opposite;
        this.data2d = data2d;
        this.name = name;
        this.axisDirection = ad;
        this.axis = axis;
        this.normal = new Vec3i(x, y, z);
    }

    public int get3DDataValue() { return data3d; }
    public int m_122411_() { return get3DDataValue(); }
    public int m_122416_() { return get2DDataValue(); }
    public AxisDirection m_122421_() { return getAxisDirection(); }
    public float m_122435_() { return toYRot(); }
    public Vec3i m_122436_() { return getNormal(); }
    public org.joml.Vector3f step() { return new org.joml.Vector3f(getStepX(), getStepY(), getStepZ()); }
    public org.joml.Vector3f m_253071_() { return step(); }
    public int get2DDataValue() { return data2d; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return BY_3D[oppositeIndex]; }
    public Direction m_122427_() { return getClockWise(); }
    public Direction m_122428_() { return getCounterClockWise(); }
    public int m_122429_() { return getStepX(); }
    public int m_122430_() { return getStepY(); }
    public int m_122431_() { return getStepZ(); }
    public String m_122433_() { return getName(); }
    public Axis m_122434_() { return getAxis(); }
    public Direction m_122424_() { return getOpposite(); }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getNormal() { return normal; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    public float toYRot() { return (float) ((data2d & 3) * 90); }

    /**
     * Negative values wrap with floorMod, so -1 gives EAST (index 5) here, while Minecraft takes
     * the absolute value of the remainder, so -1 gives UP there.
     */
    public static Direction from3DDataValue(int v) { return BY_3D[Math.floorMod(v, BY_3D.length)]; }
    public static Direction m_122376_(int v) { return from3DDataValue(v); }
    /**
     * Negative values wrap the same way over the four horizontal faces, so -1 gives EAST here but
     * WEST in Minecraft, which uses the absolute remainder.
     */
    public static Direction from2DDataValue(int v) { return BY_2D[Math.floorMod(v, BY_2D.length)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : BY_3D) if (d.name.equals(name)) return d;
        return null;
    }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection ad) {
        return switch (axis) {
            case X -> ad == AxisDirection.POSITIVE ? EAST : WEST;
            case Y -> ad == AxisDirection.POSITIVE ? UP : DOWN;
            case Z -> ad == AxisDirection.POSITIVE ? SOUTH : NORTH;
        };
    }
    public static Direction m_122387_(Axis axis, AxisDirection ad) { return fromAxisAndDirection(axis, ad); }
    /** The direction whose unit step equals the given delta, or null. */
    public static Direction fromDelta(int x, int y, int z) {
        for (Direction d : BY_3D) if (d.getStepX() == x && d.getStepY() == y && d.getStepZ() == z) return d;
        return null;
    }
    public static Direction m_122378_(int x, int y, int z) { return fromDelta(x, y, z); }
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // The search starts below every dot product, so a zero vector returns DOWN, the first
        // face. Minecraft starts from the smallest positive float and compares in float, so a zero
        // vector gives NORTH there.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : BY_3D) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction m_122372_(double x, double y, double z) { return getNearest(x, y, z); }
    public static Direction getRandom(RandomSource r) { return BY_3D[r.nextInt(BY_3D.length)]; }
    public static Direction m_235672_(RandomSource r) { return getRandom(r); }
    public static Stream<Direction> stream() { return Arrays.stream(BY_3D); }
    /** The face nearest to the direction turned by the matrix. */
    public static Direction rotate(org.joml.Matrix4f matrix, Direction d) {
        org.joml.Vector4f v = matrix.transform(new org.joml.Vector4f(d.getStepX(), d.getStepY(), d.getStepZ(), 0.0F));
        return getNearest(v.x(), v.y(), v.z());
    }
    public static Direction m_252919_(org.joml.Matrix4f matrix, Direction d) { return rotate(matrix, d); }
    public static Stream<Direction> m_235666_() { return stream(); }

    /** The six directions, the one the entity looks most along first, its opposite last. */
    public static Direction[] orderedByNearest(net.minecraft.world.entity.Entity entity) {
        net.minecraft.world.phys.Vec3 look = entity.getLookAngle();
        Direction[] out = values();
        java.util.Arrays.sort(out, java.util.Comparator.comparingDouble(
                (Direction d) -> -(look.x * d.getStepX() + look.y * d.getStepY() + look.z * d.getStepZ())));
        return out;
    }

    @Override public String toString() { return name; }

    /** The three axes. */
    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x") {
            @Override public int choose(int x, int y, int z) { return x; }
            @Override public double choose(double x, double y, double z) { return x; }
        },
        Y("y") {
            @Override public int choose(int x, int y, int z) { return y; }
            @Override public double choose(double x, double y, double z) { return y; }
        },
        Z("z") {
            @Override public int choose(int x, int y, int z) { return z; }
            @Override public double choose(double x, double y, double z) { return z; }
        };

        private final String name;
        Axis(String name) { this.name = name; }
        public boolean isHorizontal() { return this != Y; }
        public boolean m_122479_() { return isHorizontal(); }
        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
        public abstract int choose(int x, int y, int z);
        public abstract double choose(double x, double y, double z);
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
        @Override public String toString() { return name; }
    }

    /** Positive or negative along an axis. */
    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public int getStep() { return step; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    /** The horizontal or vertical faces. */
    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[]{NORTH, EAST, SOUTH, WEST}),
        VERTICAL(new Direction[]{UP, DOWN});
        private final Direction[] faces;
        Plane(Direction[] faces) { this.faces = faces; }
        public Direction getRandomDirection(RandomSource r) { return faces[r.nextInt(faces.length)]; }
        public Direction m_235690_(RandomSource r) { return getRandomDirection(r); }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        public Stream<Direction> m_122557_() { return stream(); }
        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
