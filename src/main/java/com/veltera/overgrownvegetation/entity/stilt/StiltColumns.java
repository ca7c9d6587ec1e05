package com.veltera.overgrownvegetation.entity.stilt;

import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Per-level cache of column scans.
 *
 * <p>A scan finds the ground in a column and records, for the blocks above it,
 * which ones have collision, which of those are not leaves, and how much fluid
 * sits directly on the ground.  Results are cached per four-block band of height
 * and expire after {@link #EXPIRE_TICKS} game ticks.</p>
 */
public final class StiltColumns {
    /**
     * Sentinel for "no ground". The mask helpers treat such a column as blocked at every height.
     */
    public static final int NONE = Integer.MIN_VALUE;
    /** Blocks scanned above the scan centre. */
    static final int UP = 10;
    /** Blocks scanned below the scan centre. */
    static final int DOWN = 12;
    /**
     * Both masks hold one bit per block, starting with the block whose bottom is at ground level.
     */
    public static final int BITS = 16;
    static final long EXPIRE_TICKS = 100;

    public record Column(int ground, double surface, int water, boolean lava, int coll, int firm) {
        public boolean hasGround() {
            return ground != NONE;
        }

        /** Foothold for a leg: there is ground, no lava, and no more than {@code maxWater} water on it. */
        public boolean foothold(int maxWater) {
            return ground != NONE && !lava && water <= maxWater;
        }

        /** True if anything with collision occupies the half-open band from {@code from} up to {@code to}. */
        public boolean blocked(double from, double to) {
            return any(coll, from, to);
        }

        /** Like {@link #blocked}, but leaves do not count. */
        public boolean firmBetween(double from, double to) {
            return any(firm, from, to);
        }

        private boolean any(int mask, double from, double to) {
            if (ground == NONE) return true;
            int lo = Math.max(0, (int) Math.floor(from - ground));
            // The small epsilon makes the upper end exclusive. With ground 64, the band 65 to 67
            // gives lo 1 and hi 2, so it tests bits 1 and 2 (mask 0b110).
            int hi = (int) Math.floor(to - ground - 1.0E-4);
            if (hi < lo) return false;
            // A band that starts above the scanned range counts as free.
            if (lo >= BITS) return false;
            hi = Math.min(hi, BITS - 1);
            return (mask & ((hi == 31 ? -1 : (1 << (hi + 1)) - 1) & ~((1 << lo) - 1))) != 0;
        }
    }

    /**
     * Keys are weak, so a level that is no longer referenced elsewhere can be collected along with
     * its cache.
     */
    private static final Map<ServerLevel, StiltColumns> ALL = new WeakHashMap<>();

    private final WeakReference<ServerLevel> level;
    private final Long2ObjectOpenHashMap<Cached> cache = new Long2ObjectOpenHashMap<>();
    private long lastSweep;

    private StiltColumns(ServerLevel level) {
        this.level = new WeakReference<>(level);
    }

    public static synchronized StiltColumns of(ServerLevel level) {
        return ALL.computeIfAbsent(level, StiltColumns::new);
    }

    public void clear() {
        cache.clear();
    }

    private static long key(int x, int z, int band) {
        // The key packs x into 26 bits at bit 38, z into 26 bits at bit 12, and the band into the
        // low 12 bits. Negative values keep only their low bits.
        return (((long) x & 0x3FFFFFF) << 38) | (((long) z & 0x3FFFFFF) << 12) | (band & 0xFFF);
    }

    /** The column at {@code x}, {@code z}, cached per four-block band of {@code y}. */
    public Column at(int x, int z, double y) {
        // A y of 70.5 gives band 17, which is scanned around y 70. Floor and an arithmetic shift
        // also round negative heights downwards.
        int band = (int) Math.floor(y) >> 2;
        long key = key(x, z, band);
        ServerLevel level = this.level.get();
        if (level == null) return new Column(NONE, 0, 0, false, -1, -1);
        long now = level.m_46467_();
        Cached hit = cache.get(key);
        // An entry is still used at exactly EXPIRE_TICKS ticks old.
        if (hit != null && now - hit.at <= EXPIRE_TICKS) {
            hits++;
            return hit.column;
        }
        // Stale entries are swept only on a miss, and at most once every 200 ticks.
        if (now - lastSweep > EXPIRE_TICKS * 2) {
            lastSweep = now;
            cache.values().removeIf(v -> now - v.at > EXPIRE_TICKS);
        }
        long t0 = System.nanoTime();
        Column column = scan(level, x, z, (band << 2) + 2);
        scanNanos += System.nanoTime() - t0;
        scans++;
        cache.put(key, new Cached(column, now));
        return column;
    }

    /** Profiling counters: real scans, cache hits, and time spent scanning. */
    public static volatile long scans;
    public static volatile long hits;
    public static volatile long scanNanos;

    /** Scans the column at {@code x}, {@code z} from {@link #UP} above to {@link #DOWN} below {@code centerY}. */
    static Column scan(ServerLevel level, int x, int z, int centerY) {
        // Unloaded chunks read as a column without ground.
        if (!ChunkEdgeGuard.hasChunk(level, x >> 4, z >> 4)) {
            return new Column(NONE, 0, 0, false, -1, -1);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan range is clamped to the level's build limits.
        int top = Math.min(centerY + UP, level.m_151558_() - 1);
        int bottom = Math.max(centerY - DOWN, level.m_141937_());
        // Ground is the top of the highest firm block with a non-firm block above it.
        boolean above = firm(level, pos.m_122178_(x, top + 1, z));
        int ground = NONE;
        for (int y = top; y >= bottom; y--) {
            boolean here = firm(level, pos.m_122178_(x, y, z));
            if (here && !above) {
                ground = y + 1;
                break;
            }
            above = here;
        }
        if (ground == NONE) return new Column(NONE, 0, 0, false, -1, -1);
        // The surface is the top of the ground block's collision shape.
        VoxelShape shape = level.m_8055_(pos.m_122178_(x, ground - 1, z)).m_60812_(level, pos);
        // An empty shape counts as a full block. A bottom slab under ground 64 gives a surface of
        // 63.5.
        double surface = (ground - 1) + (shape.m_83281_() ? 1 : shape.m_83297_(Direction.Axis.Y));
        int solid = 0, firm = 0, water = 0;
        boolean lava = false;
        boolean surfaceRun = true;
        for (int i = 0; i < BITS; i++) {
            BlockState state = level.m_8055_(pos.m_122178_(x, ground + i, z));
            // Air ends the fluid run, so fluid higher up, above a gap, is ignored.
            if (state.m_60795_()) {
                // Only the fluid run that starts at the ground counts.
                surfaceRun = false;
                continue;
            }
            // Blocks with collision fill the solid mask; those that are not leaves also the firm mask.
            if (!state.m_60812_(level, pos).m_83281_() && !state.m_60713_(Blocks.f_50375_)) {
                solid |= 1 << i;
                if (!isLeaf(state)) firm |= 1 << i;
            }
            FluidState fluid = state.m_60819_();
            // Water counts the blocks in the unbroken fluid run from the ground upwards, including
            // states that carry fluid. Lava anywhere in that run sets the flag.
            if (surfaceRun && !fluid.m_76178_()) {
                if (fluid.m_205070_(FluidTags.f_13132_)) lava = true;
                else water++;
            } else {
                surfaceRun = false;
            }
        }
        return new Column(ground, surface, water, lava, solid, firm);
    }

    /** A block with a collision shape that is not air, not leaves and not {@code Blocks.f_50375_}. */
    static boolean firm(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_60713_(Blocks.f_50375_) || isLeaf(state)) return false;
        return !state.m_60812_(level, pos).m_83281_();
    }

    /** Blocks in the leaves tag, and this mod's overgrown leaves. */
    static boolean isLeaf(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_) || state.m_60734_() instanceof OvergrownLeavesBlock;
    }

    private record Cached(Column column, long at) {
    }
}
