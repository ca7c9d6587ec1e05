// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.AABB (plain host stand-in, not the real class).
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2); this.minY = Math.min(y1, y2); this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2); this.maxY = Math.max(y1, y2); this.maxZ = Math.max(z1, z2);
        this.f_82288_ = minX; this.f_82289_ = minY; this.f_82290_ = minZ;
        this.f_82291_ = maxX; this.f_82292_ = maxY; this.f_82293_ = maxZ;
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(BlockPos a, BlockPos b) {
        this(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public static AABB of(net.minecraft.world.level.levelgen.structure.BoundingBox b) {
        return new AABB(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
    }
    public static AABB m_82321_(net.minecraft.world.level.levelgen.structure.BoundingBox b) { return of(b); }

    public static AABB ofSize(Vec3 center, double sx, double sy, double sz) {
        return new AABB(center.x - sx / 2.0D, center.y - sy / 2.0D, center.z - sz / 2.0D,
                center.x + sx / 2.0D, center.y + sy / 2.0D, center.z + sz / 2.0D);
    }
    public static AABB m_165882_(Vec3 center, double sx, double sy, double sz) { return ofSize(center, sx, sy, sz); }


    public double getXsize() { return maxX - minX; }
    public double m_82362_() { return getXsize(); }
    public double getYsize() { return maxY - minY; }
    public double m_82376_() { return getYsize(); }
    public double getZsize() { return maxZ - minZ; }
    public double m_82385_() { return getZsize(); }
    public double getSize() { return (getXsize() + getYsize() + getZsize()) / 3.0D; }

    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2.0D, (minY + maxY) / 2.0D, (minZ + maxZ) / 2.0D); }
    public Vec3 m_82399_() { return getCenter(); }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }
    public AABB m_82377_(double dx, double dy, double dz) { return inflate(dx, dy, dz); }
    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB m_82400_(double d) { return inflate(d); }
    public AABB deflate(double d) { return inflate(-d); }
    public AABB deflate(double dx, double dy, double dz) { return inflate(-dx, -dy, -dz); }
    public AABB m_165897_(double dx, double dy, double dz) { return deflate(dx, dy, dz); }
    public AABB setMaxY(double y) { return new AABB(minX, minY, minZ, maxX, y, maxZ); }
    public AABB m_82406_(double d) { return deflate(d); }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }
    public AABB m_82386_(double dx, double dy, double dz) { return move(dx, dy, dz); }
    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }
    public AABB m_82383_(Vec3 v) { return move(v); }
    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }

    /** Grows the box on the side the vector points to. */
    public AABB expandTowards(double dx, double dy, double dz) {
        double x1 = minX, y1 = minY, z1 = minZ, x2 = maxX, y2 = maxY, z2 = maxZ;
        if (dx < 0) x1 += dx; else x2 += dx;
        if (dy < 0) y1 += dy; else y2 += dy;
        if (dz < 0) z1 += dz; else z2 += dz;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }
    public AABB m_82369_(Vec3 v) { return expandTowards(v.x, v.y, v.z); }
    public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }
    public AABB m_82363_(double dx, double dy, double dz) { return expandTowards(dx, dy, dz); }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }
    public AABB m_82367_(AABB o) { return minmax(o); }
    public AABB intersect(AABB o) {
        return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }
    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean m_82381_(AABB o) { return intersects(o); }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
    public boolean m_82393_(double x, double y, double z) { return contains(x, y, z); }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
    public boolean m_82390_(Vec3 v) { return contains(v); }

    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0.0D);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0.0D);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0.0D);
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_272282_(Vec3 v) { return distanceToSqr(v); }

    /** The point where the segment from a to b first enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 a, Vec3 b) {
        double[] t = {1.0D};
        Direction hit = clipFace(this, a, b, t);
        if (hit == null && !contains(a)) return Optional.empty();
        // Unlike the game's AABB, which gives empty when the segment starts inside the box because
        // it only counts faces entered after the start, this stub gives the start point a itself.
        // For example, a=(0.5,0.5,0.5) and b=(2,0.5,0.5) against the unit box give a here and
        // empty in the game.
        if (hit == null) return Optional.of(a);
        return Optional.of(a.add((b.x - a.x) * t[0], (b.y - a.y) * t[0], (b.z - a.z) * t[0]));
    }
    public Optional<Vec3> m_82371_(Vec3 a, Vec3 b) { return clip(a, b); }

    /** Slab test: the face the segment a→b enters first, with t[0] set to the entry fraction; null if none. */
    static Direction clipFace(AABB box, Vec3 a, Vec3 b, double[] t) {
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double tmin = 0.0D, tmax = 1.0D;
        Direction face = null;
        double[] d = {dx, dy, dz};
        double[] o = {a.x, a.y, a.z};
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-7D) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - o[i]) / d[i];
            double t2 = (hi[i] - o[i]) / d[i];
            Direction enter = d[i] > 0 ? faces[i][0] : faces[i][1];
            if (t1 > t2) { double s = t1; t1 = t2; t2 = s; }
            if (t1 > tmin) { tmin = t1; face = enter; }
            if (t2 < tmax) tmax = t2;
            if (tmin > tmax) return null;
        }
        t[0] = tmin;
        return face;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AABB b)) return false;
        // Compares with ==, unlike the game's class, which uses Double.compare. So here 0.0 and
        // -0.0 count as equal, and a NaN side is equal only through the same instance.
        return b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }
    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
