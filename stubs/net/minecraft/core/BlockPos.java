// Stand-in for Minecraft 1.20.1's net.minecraft.core.BlockPos (plain host stand-in, not the real class).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An immutable block position; x/z packed in 26 bits, y in 12 bits for asLong. */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final BlockPos f_121853_ = ZERO;
    public static final Codec<BlockPos> CODEC = Codec.INT_STREAM.comapFlatMap(
            s -> {
                int[] a = s.toArray();
                return a.length == 3 ? com.mojang.serialization.DataResult.success(new BlockPos(a[0], a[1], a[2]))
                        : com.mojang.serialization.DataResult.error(() -> "BlockPos needs 3 ints, got " + a.length);
            },
            p -> java.util.stream.IntStream.of(p.getX(), p.getY(), p.getZ()));
    public static final Codec<BlockPos> f_121852_ = CODEC;

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    // ---- packing ----
    public static long asLong(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) y & Y_MASK) | ((long) z & XZ_MASK) << Z_SHIFT;
    }
    public static long m_121882_(int x, int y, int z) { return asLong(x, y, z); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public long m_121878_() { return asLong(); }
    public static int getX(long packed) { return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }
    public static int getY(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }
    public static int getZ(long packed) { return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }
    public static int m_121983_(long packed) { return getX(packed); }
    public static int m_122008_(long packed) { return getY(packed); }
    public static int m_122015_(long packed) { return getZ(packed); }
    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }
    public static BlockPos m_122022_(long packed) { return of(packed); }
    public static long offset(long packed, int dx, int dy, int dz) {
        return asLong(getX(packed) + dx, getY(packed) + dy, getZ(packed) + dz);
    }
    public static long offset(long packed, Direction d) { return offset(packed, d.getStepX(), d.getStepY(), d.getStepZ()); }
    public static long m_121915_(long packed, Direction d) { return offset(packed, d); }

    // ---- construction from doubles ----
    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos m_274561_(double x, double y, double z) { return containing(x, y, z); }
    public static BlockPos containing(Vec3 p) { return containing(p.x, p.y, p.z); }
    public static BlockPos m_274446_(Vec3 p) { return containing(p); }

    // ---- offsets ----
    @Override public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    public BlockPos m_7918_(int dx, int dy, int dz) { return offset(dx, dy, dz); }
    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public BlockPos m_121955_(Vec3i v) { return offset(v); }
    public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    public BlockPos m_121996_(Vec3i v) { return subtract(v); }
    /**
     * This stub always builds a new position. Minecraft's BlockPos returns the same instance for a
     * factor of 1 and ZERO for a factor of 0, so only the values, not the identity, match.
     */
    @Override public BlockPos multiply(int f) { return new BlockPos(getX() * f, getY() * f, getZ() * f); }

    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    public BlockPos m_121945_(Direction d) { return relative(d); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos m_5484_(Direction d, int n) { return relative(d, n); }
    public BlockPos relative(Direction.Axis axis, int n) {
        return offset(axis == Direction.Axis.X ? n : 0, axis == Direction.Axis.Y ? n : 0, axis == Direction.Axis.Z ? n : 0);
    }

    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos above(int n) { return relative(Direction.UP, n); }
    public BlockPos below() { return relative(Direction.DOWN); }
    public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    public BlockPos north() { return relative(Direction.NORTH); }
    public BlockPos north(int n) { return relative(Direction.NORTH, n); }
    public BlockPos south() { return relative(Direction.SOUTH); }
    public BlockPos south(int n) { return relative(Direction.SOUTH, n); }
    public BlockPos west() { return relative(Direction.WEST); }
    public BlockPos west(int n) { return relative(Direction.WEST, n); }
    public BlockPos east() { return relative(Direction.EAST); }
    public BlockPos east(int n) { return relative(Direction.EAST, n); }
    public BlockPos m_7494_() { return above(); }
    public BlockPos m_6630_(int n) { return above(n); }
    public BlockPos m_7495_() { return below(); }
    public BlockPos m_6625_(int n) { return below(n); }
    public BlockPos m_122012_() { return north(); }
    public BlockPos m_122019_() { return south(); }
    public BlockPos m_122024_() { return west(); }
    public BlockPos m_122029_() { return east(); }
    public BlockPos m_122030_(int n) { return east(n); }

    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }
    public BlockPos m_175288_(int y) { return atY(y); }

    public BlockPos immutable() { return this; }
    public BlockPos m_7949_() { return immutable(); }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }
    public MutableBlockPos m_122032_() { return mutable(); }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }
    public Vec3 m_252807_() { return getCenter(); }

    // ---- iteration ----
    /** Every position of the box, yielded as one reused mutable position (call immutable() to keep one). */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        final int minX = Math.min(x0, x1), minY = Math.min(y0, y1), minZ = Math.min(z0, z1);
        final int maxX = Math.max(x0, x1), maxY = Math.max(y0, y1), maxZ = Math.max(z0, z1);
        return () -> new Iterator<BlockPos>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private int x = minX, y = minY, z = minZ;
            private boolean done = false;
            @Override public boolean hasNext() { return !done; }
            @Override public BlockPos next() {
                if (done) throw new NoSuchElementException();
                cursor.set(x, y, z);
                if (++x > maxX) { x = minX; if (++y > maxY) { y = minY; if (++z > maxZ) done = true; } }
                return cursor;
            }
        };
    }
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) { return betweenClosed(x0, y0, z0, x1, y1, z1); }
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) { return betweenClosed(a, b); }
    public static Stream<BlockPos> betweenClosedStream(AABB box) {
        return StreamSupport.stream(betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ)).spliterator(), false);
    }
    public static Stream<BlockPos> m_121921_(AABB box) { return betweenClosedStream(box); }
    /** Positions within dx/dy/dz of the center, nearest (manhattan) first, as one reused mutable position. */
    public static Iterable<BlockPos> withinManhattan(BlockPos c, int dx, int dy, int dz) {
        java.util.List<BlockPos> all = new java.util.ArrayList<>();
        for (BlockPos p : betweenClosed(c.getX() - dx, c.getY() - dy, c.getZ() - dz, c.getX() + dx, c.getY() + dy, c.getZ() + dz)) {
            all.add(p.immutable());
        }
        all.sort(java.util.Comparator.comparingInt(p -> p.distManhattan(c)));
        return () -> new Iterator<BlockPos>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private int i = 0;
            @Override public boolean hasNext() { return i < all.size(); }
            @Override public BlockPos next() { return cursor.set(all.get(i++)); }
        };
    }
    public static Iterable<BlockPos> m_121925_(BlockPos c, int dx, int dy, int dz) { return withinManhattan(c, dx, dy, dz); }

    /** A position whose coordinates can be changed in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        @Override public BlockPos offset(int dx, int dy, int dz) { return super.offset(dx, dy, dz).immutable(); }
        @Override public BlockPos immutable() { return new BlockPos(this); }
        @Override public BlockPos relative(Direction d, int n) { return new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n); }
        @Override public BlockPos offset(Vec3i v) { return new BlockPos(getX() + v.getX(), getY() + v.getY(), getZ() + v.getZ()); }

        public MutableBlockPos set(int x, int y, int z) { super.setX(x); super.setY(y); super.setZ(z); return this; }
        public MutableBlockPos m_122178_(int x, int y, int z) { return set(x, y, z); }
        public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
        public MutableBlockPos m_122169_(double x, double y, double z) { return set(x, y, z); }
        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos m_122190_(Vec3i v) { return set(v); }
        public MutableBlockPos set(long packed) { return set(getX(packed), getY(packed), getZ(packed)); }
        public MutableBlockPos m_122188_(long packed) { return set(packed); }
        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) { return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz); }
        public MutableBlockPos m_122154_(Vec3i v, int dx, int dy, int dz) { return setWithOffset(v, dx, dy, dz); }
        public MutableBlockPos setWithOffset(Vec3i v, Direction d) { return setWithOffset(v, d.getStepX(), d.getStepY(), d.getStepZ()); }
        public MutableBlockPos m_122159_(Vec3i v, Direction d) { return setWithOffset(v, d); }
        public MutableBlockPos setWithOffset(Vec3i v, Vec3i o) { return setWithOffset(v, o.getX(), o.getY(), o.getZ()); }
        public MutableBlockPos move(Direction d) { return move(d, 1); }
        public MutableBlockPos m_122173_(Direction d) { return move(d); }
        public MutableBlockPos move(Direction d, int n) { return move(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return move(dx, dy, dz); }
        @Override public MutableBlockPos setX(int x) { super.setX(x); return this; }
        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }
        @Override public MutableBlockPos setZ(int z) { super.setZ(z); return this; }
        public MutableBlockPos m_142448_(int y) { return setY(y); }
    }
}
