// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ChunkPos (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public static final long INVALID_CHUNK_POS = asLong(1875066, 1875066);

    public final int x;
    public final int z;
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.x = x; this.z = z;
        this.f_45578_ = x; this.f_45579_ = z;
    }
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }

    public static long asLong(int x, int z) { return (long) x & 4294967295L | ((long) z & 4294967295L) << 32; }
    public static long m_45589_(int x, int z) { return asLong(x, z); }
    public long toLong() { return asLong(x, z); }
    public long m_45588_() { return toLong(); }
    public static int getX(long packed) { return (int) (packed & 4294967295L); }
    public static int m_45592_(long packed) { return getX(packed); }
    public static int getZ(long packed) { return (int) (packed >>> 32 & 4294967295L); }
    public static int m_45602_(long packed) { return getZ(packed); }
    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }
    public static long m_151388_(BlockPos pos) { return asLong(pos); }

    public int getMinBlockX() { return x << 4; }
    public int m_45604_() { return getMinBlockX(); }
    public int getMinBlockZ() { return z << 4; }
    public int m_45605_() { return getMinBlockZ(); }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int m_45608_() { return getMaxBlockX(); }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    public int m_45609_() { return getMaxBlockZ(); }
    public int getMiddleBlockX() { return (x << 4) + 8; }
    public int m_151390_() { return getMiddleBlockX(); }
    public int getMiddleBlockZ() { return (z << 4) + 8; }
    public int m_151393_() { return getMiddleBlockZ(); }
    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }
    public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }
    public BlockPos m_151394_(int y) { return getMiddleBlockPosition(y); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ChunkPos c && c.x == x && c.z == z;
    }
    /**
     * The hash here is 31 * x + z, so (1, 0) and (0, 31) both give 31. Minecraft instead mixes
     * each coordinate through a large multiplier, an added constant and XOR.
     */
    @Override
    public int hashCode() { return 31 * x + z; }
    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
