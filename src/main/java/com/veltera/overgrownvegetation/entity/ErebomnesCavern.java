/*
 * Decides whether the open space around a start block can hold the mob and, if it can, at what
 * feet height the mob should hover. measure runs one pipeline in a fixed order. It checks that the
 * start block is open, scans down for a floor and then up from that floor for a ceiling, and
 * clamps a preferred hover height between the floor and ceiling clearances. It then measures spans
 * along four horizontal lines at body height and finally counts reachable open cells
 * breadth-first. The first check that fails returns a Result with its reason and whatever numbers
 * were gathered so far. isOpen is the one test of open space that every step uses, and loadedOnly
 * supplies a BlockGetter that reads only chunks already loaded.
 */
package com.veltera.overgrownvegetation.entity;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

/**
 * エレボムネスが居られる洞窟かどうかを調査する。
 *
 * 1 回の調査で以下を見る:
 * <ul>
 *   <li>真下 {@value #FLOOR_SCAN} マスまでに床がある</li>
 *   <li>床から上 {@value #CEILING_SCAN} マスまでで見た天井の高さが十分ある</li>
 *   <li>横幅と、到達できる空間の体積が十分ある</li>
 * </ul>
 * 横幅は水平方向と斜めで走査して「いちばん狭い差し渡し」と「いちばん広い差し渡し」で判定する。
 */
public final class ErebomnesCavern {
    /**
     * Holds only static members, so construction from outside is blocked.
     */
    private ErebomnesCavern() {}

    /** 床から天井までの高さの下限 (倍率 1 のとき)。 */
    public static final double MIN_HEIGHT = 4.0;
    /** 床から体が浮く最低量。 */
    public static final double HOVER_MIN = 1.5;
    /** 床から天井までの高さに対する、望ましい止まり高さの割合。 */
    public static final double HOVER_FRACTION = 0.40;
    /** 体の上端と天井との間に残す余裕。 */
    public static final double CEILING_MARGIN = 0.75;
    /** 1 方向の差し渡し計測の上限 (これより広い空間は「十分広い」扱いで十分)。 */
    public static final double SPAN_SCAN = 8.0;
    /** いちばん狭い差し渡しの下限。 */
    public static final double MIN_SPAN_NARROW = 5.0;
    /** いちばん広い差し渡しの下限。 */
    public static final double MIN_SPAN_WIDE = 8.0;
    /** 空間体積の下限。 */
    public static final double MIN_VOLUME = 150.0;
    /** 床検出に使う、始点から下向きの走査上限 (これ以上は「遠すぎる床」扱い)。 */
    public static final int FLOOR_SCAN = 16;
    /** 天井検出の上向き走査上限。 */
    public static final int CEILING_SCAN = 32;

    /**
     * 水平方向と斜めの 4 軸。全マス走査ではなくこの線に沿って差し渡しを測り、総体積だけを
     * {@link #floodVolume} で BFS する。
     */
    private static final int[][] AXES = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
    /**
     * One step along a diagonal axis covers √2 blocks horizontally, so diagonal cell counts are
     * multiplied by this before being compared with straight ones.
     */
    private static final double SQRT2 = Math.sqrt(2.0);

    /**
     * 調査結果。失敗時は止まり座標 {@link #placeY} が NaN。
     */
    public record Result(boolean ok, String reason, int floorY, int ceilingY,
                         double placeY, double narrowSpan, double wideSpan, int volume) {
        /**
         * Every failure sets placeY to NaN. Values not yet measured when a check fails are passed
         * in as zero or Integer.MIN_VALUE.
         */
        static Result fail(String reason, int floorY, int ceilingY,
                           double narrowSpan, double wideSpan, int volume) {
            return new Result(false, reason, floorY, ceilingY, Double.NaN, narrowSpan, wideSpan, volume);
        }
    }

    /** 空気、または液体も当たり判定も無いブロックなら開いているとみなす。 */
    public static boolean isOpen(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return true;
        }
        // A non-air block counts as open only when it has no fluid and an empty collision shape.
        // Water-filled or waterlogged blocks and anything with a collision box therefore stop
        // every scan.
        return state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * {@code start} に居る想定で場を調査し止まり座標を算出する。{@code scale} は大きさの倍率。
     */
    public static Result measure(BlockGetter level, BlockPos start, double scale, double bodyHeight) {
        final int sx = start.getX();
        final int sz = start.getZ();
        final BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

        // If the start is not open, no floor or ceiling is looked for, and every measured field is
        // reported as a sentinel or zero.
        if (!isOpen(level, mut.set(sx, start.getY(), sz))) {
            return Result.fail("始点が埋まっている", Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0);
        }

        // --- 床: 始点から下向きに最初の床ブロック ---
        int floorY = Integer.MIN_VALUE;
        // d runs from 0 to FLOOR_SCAN inclusive and tests the block below start.getY() - d, so the
        // lowest block tested is FLOOR_SCAN + 1 below the start. floorY is the first open cell
        // resting on a closed one: a start at y=64 with stone at 62 gives floorY=63.
        for (int d = 0; d <= FLOOR_SCAN; d++) {
            if (!isOpen(level, mut.set(sx, start.getY() - d - 1, sz))) {
                floorY = start.getY() - d;
                break;
            }
        }
        if (floorY == Integer.MIN_VALUE) {
            return Result.fail("床が " + FLOOR_SCAN + " マス以内に無い", floorY, Integer.MIN_VALUE, 0, 0, 0);
        }

        // --- 天井: 床から上向きに最初の壁ブロック (見つからなければ走査上限) ---
        int ceilingY = floorY + CEILING_SCAN;
        // The scan begins at floorY, which the floor loop already found open. If all CEILING_SCAN
        // cells are open, ceilingY stays at floorY + CEILING_SCAN, so a tall open shaft reads as a
        // 32-block room.
        for (int d = 0; d < CEILING_SCAN; d++) {
            if (!isOpen(level, mut.set(sx, floorY + d, sz))) {
                ceilingY = floorY + d;
                break;
            }
        }
        // span counts the open cells above the floor. For example, floorY 63 and ceilingY 70 give
        // 7, which passes at scale 1 (4 needed) but fails at scale 2 (8 needed).
        int span = ceilingY - floorY;
        if (span < MIN_HEIGHT * scale) {
            return Result.fail("天井が低い(床から " + span + " マス)", floorY, ceilingY, 0, 0, 0);
        }

        // --- 止まり高さ: 床と天井の余裕の範囲で、望ましい高さに寄せる ---
        double minFeet = floorY + HOVER_MIN * scale;
        // bodyHeight enters as given, with no scale factor, while the ceiling margin is scaled.
        double maxFeet = ceilingY - bodyHeight - CEILING_MARGIN * scale;
        if (maxFeet < minFeet) {
            return Result.fail("体と床・天井の空きが取れない", floorY, ceilingY, 0, 0, 0);
        }
        // Worked example at scale 1 with bodyHeight 2, floor 63 and ceiling 73 (span 10): minFeet
        // is 64.5, maxFeet is 70.25 and preferred is 67.0, so placeY is 67.0. A preferred value
        // outside that range snaps to the nearer bound.
        double preferredFeet = floorY + span * HOVER_FRACTION;
        double placeY = Mth.clamp(preferredFeet, minFeet, maxFeet);

        // --- 横幅: 止まり胴体の高さで各軸を走査し、いちばん狭い・広い差し渡しを取る ---
        int bodyY = Mth.floor(placeY + bodyHeight * 0.5);
        // The scan reach grows with scale and is rounded up, so scale 1.3 gives ceil(10.4) = 11
        // cells each way.
        int limit = Mth.ceil(SPAN_SCAN * scale);
        double narrow = Double.MAX_VALUE;
        double wide = 0.0;
        for (int[] a : AXES) {
            double factor = (a[0] != 0 && a[1] != 0) ? SQRT2 : 1.0;
            int neg = reach(level, mut, sx, bodyY, sz, -a[0], -a[1], limit);
            int pos = reach(level, mut, sx, bodyY, sz, a[0], a[1], limit);
            // Each span is the open cells reached both ways plus the centre cell, multiplied by √2
            // on diagonals. Reaching 3 and 4 gives 8.0 straight but about 11.3 diagonally. Because
            // reach stops at limit, no span can exceed (2·limit+1)·√2.
            double s = (neg + pos + 1) * factor;
            narrow = Math.min(narrow, s);
            wide = Math.max(wide, s);
        }
        // narrow is the smallest of the four spans and wide the largest, so a long corridor can
        // satisfy the wide check yet fail this one.
        if (narrow < MIN_SPAN_NARROW * scale) {
            return Result.fail("狭い(いちばん狭い差し渡し " + fmt(narrow) + ")", floorY, ceilingY, narrow, wide, 0);
        }
        if (wide < MIN_SPAN_WIDE * scale) {
            return Result.fail("広がりが足りない(いちばん広い差し渡し " + fmt(wide) + ")", floorY, ceilingY, narrow, wide, 0);
        }

        // --- 総体積の BFS ---
        int volumeNeed = Mth.ceil(MIN_VOLUME * scale * scale * scale);
        // volumeNeed is passed as the flood's cap, so on success the reported volume equals
        // volumeNeed rather than the full size of the space.
        int volume = floodVolume(level, sx, bodyY, sz, limit, floorY, ceilingY, volumeNeed);
        if (volume < volumeNeed) {
            return Result.fail("空気が少ない(" + volume + " マス < " + volumeNeed + ")",
                    floorY, ceilingY, narrow, wide, volume);
        }
        return new Result(true, "", floorY, ceilingY, placeY, narrow, wide, volume);
    }

    /**
     * Returns how many consecutive open cells lie along (dx, dz) from the centre, excluding the
     * centre, stopping at the first closed cell or at limit. A closed cell at step 4 gives 3.
     */
    private static int reach(BlockGetter level, BlockPos.MutableBlockPos mut,
                             int sx, int y, int sz, int dx, int dz, int limit) {
        for (int i = 1; i <= limit; i++) {
            if (!isOpen(level, mut.set(sx + dx * i, y, sz + dz * i))) {
                return i - 1;
            }
        }
        return limit;
    }

    /** 半径 {@code limit} の箱の中で {@code (sx, y, sz)} から到達できる開口マスを数える (上限 {@code cap} で打ち切り)。 */
    private static int floodVolume(BlockGetter level, int sx, int y, int sz,
                                   int limit, int minFloorY, int maxTopY, int cap) {
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        // Closed neighbours are also added to visited, so the set can outgrow cap, which is why it
        // starts at twice that size.
        LongOpenHashSet visited = new LongOpenHashSet(cap * 2);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        long seed = BlockPos.asLong(sx, y, sz);
        if (!isOpen(level, mut.set(sx, y, sz))) {
            return 0;
        }
        visited.add(seed);
        queue.enqueue(seed);
        int count = 0;
        int bottom = minFloorY - 1; // 床の 1 段下までは穴として数える
        while (!queue.isEmpty()) {
            long key = queue.dequeueLong();
            // Cells are counted as they are dequeued, and reaching cap stops the search at once
            // with exactly cap.
            count++;
            if (count >= cap) {
                return count;
            }
            int cx = BlockPos.getX(key);
            int cy = BlockPos.getY(key);
            int cz = BlockPos.getZ(key);
            for (int i = 0; i < 6; i++) {
                int nx = cx + (i == 0 ? 1 : i == 1 ? -1 : 0);
                int ny = cy + (i == 2 ? 1 : i == 3 ? -1 : 0);
                int nz = cz + (i == 4 ? 1 : i == 5 ? -1 : 0);
                // The flood stays inside the square of half-width limit around the start column
                // and between one below the floor and maxTopY. maxTopY is the ceiling block, which
                // is closed unless the ceiling scan ran to its limit.
                if (Math.abs(nx - sx) > limit || Math.abs(nz - sz) > limit || ny < bottom || ny > maxTopY) {
                    continue;
                }
                long nk = BlockPos.asLong(nx, ny, nz);
                if (visited.contains(nk)) {
                    continue;
                }
                // Closed cells are marked too, so each position is looked up at most once per
                // flood.
                visited.add(nk);
                if (isOpen(level, mut.set(nx, ny, nz))) {
                    queue.enqueue(nk);
                }
            }
        }
        return count;
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * 未ロードのチャンクを読み込ませず、読み込み済みの地形だけを読む {@link BlockGetter} を返す。
     * 未ロードのチャンクと建築高さの外は固体 (石) として扱い、開口・部屋と誤認しない。
     */
    public static BlockGetter loadedOnly(ServerLevel level) {
        return new LoadedOnly(level);
    }

    /**
     * Caches the last chunk it looked up, which suits the scans above because they step one block
     * at a time and mostly stay within one chunk.
     */
    private static final class LoadedOnly implements BlockGetter {
        private static final BlockState WALL = Blocks.STONE.defaultBlockState();
        private final ServerLevel level;
        @Nullable
        private LevelChunk lastChunk;
        /**
         * No real chunk produces this key, because chunk x never reaches -2^31, so the first
         * lookup always queries the chunk source.
         */
        private long lastChunkKey = Long.MIN_VALUE;

        LoadedOnly(ServerLevel level) {
            this.level = level;
        }

        @Nullable
        private LevelChunk chunk(BlockPos pos) {
            int cx = pos.getX() >> 4;
            int cz = pos.getZ() >> 4;
            // Chunk x goes into the high 32 bits and chunk z into the low 32 bits. The mask stops
            // a negative cz from sign-extending over cx.
            long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
            if (key != lastChunkKey) {
                lastChunkKey = key;
                // getChunkNow returns null for a chunk that is not loaded, and that null is cached
                // as well. A chunk that loads mid-scan therefore keeps reading as stone until a
                // different chunk is looked up.
                lastChunk = level.getChunkSource().getChunkNow(cx, cz);
            }
            return lastChunk;
        }

        @Nullable
        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            // No block entity is ever returned, even where one exists in a loaded chunk.
            return null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Positions outside the build height are checked before any chunk lookup and read as
            // stone.
            if (level.isOutsideBuildHeight(pos)) {
                return WALL;
            }
            LevelChunk c = chunk(pos);
            return c == null ? WALL : c.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // Fluid is taken from the substituted block state, so unloaded or out-of-height
            // positions report stone's fluid state as well.
            return getBlockState(pos).getFluidState();
        }

        @Override
        public int getHeight() {
            return level.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return level.getMinBuildHeight();
        }
    }
}
