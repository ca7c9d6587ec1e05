// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.BoundingBox (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure;

import java.util.Iterator;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/** A box of whole blocks, both corners inside. */
public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Inverted corners are swapped silently here; the game also swaps them but first logs an
     * error.
     */
    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX); this.minY = Math.min(minY, maxY); this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX); this.maxY = Math.max(minY, maxY); this.maxZ = Math.max(minZ, maxZ);
    }

    public static BoundingBox fromCorners(Vec3i a, Vec3i b) {
        return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    public static BoundingBox infinite() {
        return new BoundingBox(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    public static BoundingBox m_71044_() { return infinite(); }

    /** The smallest box holding all the boxes; empty when there are none. */
    public static Optional<BoundingBox> encapsulatingBoxes(Iterable<BoundingBox> boxes) {
        Iterator<BoundingBox> it = boxes.iterator();
        if (!it.hasNext()) return Optional.empty();
        BoundingBox b = it.next();
        BoundingBox out = new BoundingBox(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        while (it.hasNext()) out.encapsulate(it.next());
        return Optional.of(out);
    }
    public static Optional<BoundingBox> m_162388_(Iterable<BoundingBox> boxes) { return encapsulatingBoxes(boxes); }

    public BoundingBox encapsulate(BoundingBox o) {
        minX = Math.min(minX, o.minX); minY = Math.min(minY, o.minY); minZ = Math.min(minZ, o.minZ);
        maxX = Math.max(maxX, o.maxX); maxY = Math.max(maxY, o.maxY); maxZ = Math.max(maxZ, o.maxZ);
        return this;
    }

    public boolean intersects(BoundingBox o) {
        return maxX >= o.minX && minX <= o.maxX && maxZ >= o.minZ && minZ <= o.maxZ && maxY >= o.minY && minY <= o.maxY;
    }
    public boolean m_71049_(BoundingBox o) { return intersects(o); }
    public boolean intersects(int x1, int z1, int x2, int z2) { return maxX >= x1 && minX <= x2 && maxZ >= z1 && minZ <= z2; }

    public boolean isInside(Vec3i p) { return isInside(p.getX(), p.getY(), p.getZ()); }
    public boolean m_71051_(Vec3i p) { return isInside(p); }
    public boolean isInside(int x, int y, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= minY && y <= maxY;
    }

    public BoundingBox inflatedBy(int n) { return new BoundingBox(minX - n, minY - n, minZ - n, maxX + n, maxY + n, maxZ + n); }
    public BoundingBox m_191961_(int n) { return inflatedBy(n); }
    public BoundingBox move(int dx, int dy, int dz) {
        minX += dx; minY += dy; minZ += dz; maxX += dx; maxY += dy; maxZ += dz;
        return this;
    }
    public BoundingBox moved(int dx, int dy, int dz) { return new BoundingBox(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }

    public int getXSpan() { return maxX - minX + 1; }
    public int m_71056_() { return getXSpan(); }
    public int getYSpan() { return maxY - minY + 1; }
    public int m_71057_() { return getYSpan(); }
    public int getZSpan() { return maxZ - minZ + 1; }
    public int m_71058_() { return getZSpan(); }
    public BlockPos getCenter() {
        return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
    }

    public int minX() { return minX; }
    public int m_162395_() { return minX(); }
    public int minY() { return minY; }
    public int m_162396_() { return minY(); }
    public int minZ() { return minZ; }
    public int m_162398_() { return minZ(); }
    public int maxX() { return maxX; }
    public int m_162399_() { return maxX(); }
    public int maxY() { return maxY; }
    public int m_162400_() { return maxY(); }
    public int maxZ() { return maxZ; }
    public int m_162401_() { return maxZ(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override
    public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    /**
     * The format differs from the game's text, which names each field.
     */
    @Override
    public String toString() { return "BoundingBox[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
