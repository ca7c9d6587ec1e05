// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.Vec3 (plain host stand-in, not the real class).
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0D, 0.0D, 0.0D);
    public static final Vec3 f_82478_ = ZERO;

    public final double x;
    public final double y;
    public final double z;
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.f_82479_ = x; this.f_82480_ = y; this.f_82481_ = z;
    }

    public static Vec3 atCenterOf(Vec3i v) { return new Vec3(v.getX() + 0.5D, v.getY() + 0.5D, v.getZ() + 0.5D); }
    public static Vec3 m_82512_(Vec3i v) { return atCenterOf(v); }
    public static Vec3 atBottomCenterOf(Vec3i v) { return new Vec3(v.getX() + 0.5D, v.getY(), v.getZ() + 0.5D); }
    public static Vec3 m_82539_(Vec3i v) { return atBottomCenterOf(v); }
    public static Vec3 atLowerCornerOf(Vec3i v) { return new Vec3(v.getX(), v.getY(), v.getZ()); }
    public static Vec3 m_82528_(Vec3i v) { return atLowerCornerOf(v); }

    /** Unit look vector for a pitch (xRot) and yaw (yRot) in degrees. */
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // Uses Math.cos and Math.sin, where the game's class uses Mth's table-based sine and
        // cosine, so directions here can differ from it in the last few digits.
        float cy = (float) Math.cos(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float sy = (float) Math.sin(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float cx = (float) -Math.cos(-xRot * ((float) Math.PI / 180F));
        float sx = (float) Math.sin(-xRot * ((float) Math.PI / 180F));
        return new Vec3(sy * cx, sx, cy * cx);
    }
    public static Vec3 m_82498_(float xRot, float yRot) { return directionFromRotation(xRot, yRot); }
    public static Vec3 directionFromRotation(Vec2 rotation) { return directionFromRotation(rotation.x, rotation.y); }
    public static Vec3 m_82503_(Vec2 rotation) { return directionFromRotation(rotation); }

    public double x() { return x; }
    public double m_7096_() { return x(); }
    public double y() { return y; }
    public double m_7098_() { return y(); }
    public double z() { return z; }
    public double m_7094_() { return z(); }
    public org.joml.Vector3f toVector3f() { return new org.joml.Vector3f((float) x, (float) y, (float) z); }
    public org.joml.Vector3f m_252839_() { return toVector3f(); }
    public Vec3 vectorTo(Vec3 o) { return new Vec3(o.x - x, o.y - y, o.z - z); }

    public Vec3 add(Vec3 o) { return new Vec3(x + o.x, y + o.y, z + o.z); }
    public Vec3 m_82549_(Vec3 o) { return add(o); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 m_82520_(double dx, double dy, double dz) { return add(dx, dy, dz); }
    public Vec3 subtract(Vec3 o) { return new Vec3(x - o.x, y - o.y, z - o.z); }
    public Vec3 m_82546_(Vec3 o) { return subtract(o); }
    public Vec3 subtract(double dx, double dy, double dz) { return new Vec3(x - dx, y - dy, z - dz); }
    public Vec3 m_82492_(double dx, double dy, double dz) { return subtract(dx, dy, dz); }
    public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }
    public Vec3 m_82490_(double f) { return scale(f); }
    public Vec3 multiply(Vec3 o) { return new Vec3(x * o.x, y * o.y, z * o.z); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 m_82542_(double fx, double fy, double fz) { return multiply(fx, fy, fz); }
    public Vec3 reverse() { return scale(-1.0D); }

    public Vec3 normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        return len < 1.0E-4D ? ZERO : new Vec3(x / len, y / len, z / len);
    }
    public Vec3 m_82541_() { return normalize(); }

    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public double m_82526_(Vec3 o) { return dot(o); }
    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public Vec3 m_82537_(Vec3 o) { return cross(o); }

    public double length() { return Math.sqrt(lengthSqr()); }
    public double m_82553_() { return length(); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double m_82556_() { return lengthSqr(); }
    public double horizontalDistance() { return Math.sqrt(x * x + z * z); }
    public double m_165924_() { return horizontalDistance(); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public double m_165925_() { return horizontalDistanceSqr(); }

    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double m_82554_(Vec3 o) { return distanceTo(o); }
    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public double m_82557_(Vec3 o) { return distanceToSqr(o); }
    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = ox - x, dy = oy - y, dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_82531_(double ox, double oy, double oz) { return distanceToSqr(ox, oy, oz); }
    public boolean closerThan(Vec3 o, double d) { return distanceToSqr(o) < d * d; }

    public Vec3 lerp(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }
    public Vec3 m_165921_(Vec3 to, double t) { return lerp(to, t); }

    /** Turns about the X axis by the angle in radians. */
    public Vec3 xRot(float a) {
        // Takes cos and sin in double through Math, as yRot and zRot below also do. The game's
        // class uses Mth's float table values, so small differences from it can show.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }
    /** Turns about the Y axis by the angle in radians. */
    public Vec3 yRot(float a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }
    public Vec3 m_82524_(float a) { return yRot(a); }
    /** Turns about the Z axis by the angle in radians. */
    public Vec3 zRot(float a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + y * s, y * c - x * s, z);
    }

    public double get(Direction.Axis axis) {
        switch (axis) {
            case X: return x;
            case Y: return y;
            default: return z;
        }
    }
    public Vec3 with(Direction.Axis axis, double v) {
        switch (axis) {
            case X: return new Vec3(v, y, z);
            case Y: return new Vec3(x, v, z);
            default: return new Vec3(x, y, v);
        }
    }
    public Vec3 m_193103_(Direction.Axis axis, double v) { return with(axis, v); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }
    @Override
    public int hashCode() {
        long a = Double.doubleToLongBits(x), b = Double.doubleToLongBits(y), c = Double.doubleToLongBits(z);
        int h = (int) (a ^ a >>> 32);
        h = 31 * h + (int) (b ^ b >>> 32);
        return 31 * h + (int) (c ^ c >>> 32);
    }
    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
