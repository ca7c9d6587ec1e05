// Stand-in for Minecraft 1.20.1's net.minecraft.core.Vec3i (plain host stand-in, not the real class).
package net.minecraft.core;

/** An integer x/y/z triple with plain arithmetic. */
public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public int m_123341_() { return getX(); }
    public int m_123342_() { return getY(); }
    public int m_123343_() { return getZ(); }

    protected Vec3i setX(int x) { this.x = x; return this; }
    protected Vec3i setY(int y) { this.y = y; return this; }
    protected Vec3i setZ(int z) { this.z = z; return this; }

    /**
     * This always builds a new Vec3i, unlike Minecraft, which returns this same object when all
     * three deltas are 0.
     */
    public Vec3i offset(int dx, int dy, int dz) { return new Vec3i(x + dx, y + dy, z + dz); }
    /**
     * This always builds a new Vec3i, unlike Minecraft, which returns this for a factor of 1 and
     * ZERO for a factor of 0.
     */
    public Vec3i multiply(int f) { return new Vec3i(x * f, y * f, z * f); }
    public Vec3i cross(Vec3i o) { return new Vec3i(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }

    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_123331_(Vec3i o) { return distSqr(o); }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i o) {
        return Math.abs(o.getX() - x) + Math.abs(o.getY() - y) + Math.abs(o.getZ() - z);
    }
    public int m_123333_(Vec3i o) { return distManhattan(o); }

    public boolean closerThan(Vec3i o, double d) { return distSqr(o) < d * d; }

    public double distToCenterSqr(net.minecraft.world.phys.Vec3 p) { return distToCenterSqr(p.x, p.y, p.z); }
    public double m_203193_(net.minecraft.world.phys.Vec3 p) { return distToCenterSqr(p); }
    public boolean closerToCenterThan(net.minecraft.world.phys.Vec3 p, double d) { return distToCenterSqr(p.x, p.y, p.z) < d * d; }

    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }

    public String toShortString() { return x + ", " + y + ", " + z; }
    public String m_123344_() { return toShortString(); }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.getX() && y == v.getY() && z == v.getZ();
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
