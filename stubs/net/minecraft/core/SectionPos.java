// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos (plain host stand-in, not the real class).
package net.minecraft.core;

/** A 16x16x16 section coordinate (block coordinate >> 4), with packing helpers. */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }

    public static int blockToSectionCoord(int v) { return v >> 4; }
    public static int m_123171_(int v) { return blockToSectionCoord(v); }
    public static int blockToSectionCoord(double v) { return net.minecraft.util.Mth.floor(v) >> 4; }
    public static int m_235865_(double v) { return blockToSectionCoord(v); }
    public static int sectionToBlockCoord(int v) { return v << 4; }
    public static int m_123223_(int v) { return sectionToBlockCoord(v); }
    public static int sectionToBlockCoord(int v, int off) { return (v << 4) + off; }
    public static int sectionRelative(int v) { return v & 15; }
    public static int m_123207_(int v) { return sectionRelative(v); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
    public static long m_123209_(int x, int y, int z) { return asLong(x, y, z); }
    public static long asLong(BlockPos pos) { return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
    public static long m_175568_(BlockPos pos) { return asLong(pos); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
    public static int m_123213_(long packed) { return x(packed); }
    public static int m_123225_(long packed) { return y(packed); }
    public static int m_123230_(long packed) { return z(packed); }

    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return getX() << 4; }
    public int minBlockY() { return getY() << 4; }
    public int minBlockZ() { return getZ() << 4; }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
}
