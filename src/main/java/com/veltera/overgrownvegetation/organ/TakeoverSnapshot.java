/*
 * Holds a bounded capture of the level around a centre point so that the `TakeoverShapes.World`
 * queries can be answered without the live level. `capture` first builds the bounds in the
 * constructor, which also captures `StructureFusion` protection over the same chunk rectangle. It
 * then fills, for each loaded chunk, the section containers inside the y-range and a 16×16 column
 * of heightmap heights. A read outside the chunk rectangle or the section range increments
 * `misses`. A read in a chunk that was not loaded returns null or `Integer.MIN_VALUE` without
 * counting a miss. `totalMisses` adds the protection capture's own misses, so a caller can confirm
 * that a plan stayed inside the captured area.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

/** 形の計画用に、周りのチャンクの節・高さ・構造物の保護情報を写したもの。主スレッドの外でも読める。 */
final class TakeoverSnapshot implements TakeoverShapes.World {

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /**
     * The world's y bounds and lowest section index, as they were at construction.
     */
    private final int minY, maxY, minSection;
    /**
     * `cx0..cx1` and `cz0..cz1` are inclusive chunk bounds. `s0..s1` is an inclusive range of
     * absolute section indices, clamped to the level.
     */
    private final int cx0, cz0, cx1, cz1, s0, s1;
    /** チャンクごと(index)・節ごと(sy-s0)の入れ物。空気だけの節は null。 */
    private final PalettedContainer<BlockState>[][] sections;
    /**
     * False for chunks that were not loaded at capture. Their indices keep null sections and null
     * heights, and reads on them never touch those arrays.
     */
    private final boolean[] loaded;
    /** チャンクごとの MOTION_BLOCKING の高さ+1(x*16+z)。 */
    private final int[][] heights;
    private final StructureFusion.Protect protect;
    /**
     * Counts reads that fell outside the captured bounds. It is never reset, so it accumulates
     * over every plan run against this capture.
     */
    int misses;
    /**
     * `reach` is the horizontal half-width in blocks. `down` and `up` are the vertical extents
     * below and above the centre.
     */
    final int reach, down, up;
    /**
     * Both are in nanoseconds. `captureNanos` includes `protectNanos`, because the constructor
     * runs inside the timing in `capture`.
     */
    long captureNanos, protectNanos;
    /**
     * The number of sections kept that are not air-only.
     */
    int sectionCount;

    @SuppressWarnings("unchecked")
    private TakeoverSnapshot(ServerLevel level, int cx, int cy, int cz,
                             int reach, int down, int up) {
        this.reach = reach;
        this.down = down;
        this.up = up;
        minY = level.m_141937_();
        maxY = level.m_151558_();
        minSection = level.m_151560_();
        // `>> 4` floor-divides by 16, including for negatives. With `cx=5` and `reach=48`: `cx0 =
        // -43>>4 = -3` and `cx1 = 53>>4 = 3`, giving seven chunk columns.
        cx0 = (cx - reach) >> 4;
        cz0 = (cz - reach) >> 4;
        cx1 = (cx + reach) >> 4;
        cz1 = (cz + reach) >> 4;
        // With `cy=70`, `down=48` and `up=96`: `s0 = 22>>4 = 1` and `s1 = 166>>4 = 10`. Both are
        // then clamped to the level's section range.
        s0 = Math.max(minSection, (cy - down) >> 4);
        s1 = Math.min(level.m_151561_() - 1, (cy + up) >> 4);
        int spanX = cx1 - cx0 + 1, spanZ = cz1 - cz0 + 1;
        sections = new PalettedContainer[spanX * spanZ][];
        loaded = new boolean[spanX * spanZ];
        heights = new int[spanX * spanZ][];
        long t0 = System.nanoTime();
        protect = StructureFusion.capture(level, cx0, cz0, cx1, cz1);
        protectNanos = System.nanoTime() - t0;
    }

    static TakeoverSnapshot capture(ServerLevel level, int cx, int cy, int cz,
                                    int reach, int down, int up) {
        long t0 = System.nanoTime();
        TakeoverSnapshot out = new TakeoverSnapshot(level, cx, cy, cz, reach, down, up);
        for (int chX = out.cx0; chX <= out.cx1; chX++) {
            for (int chZ = out.cz0; chZ <= out.cz1; chZ++) {
                // A null chunk leaves `loaded` false and leaves that index's sections and heights
                // null.
                LevelChunk ch = level.m_7726_().m_7131_(chX, chZ); // 読み込まれていないチャンクは未読のまま
                if (ch == null) {
                    continue;
                }
                int idx = out.index(chX, chZ);
                out.loaded[idx] = true;
                LevelChunkSection[] chSecs = ch.m_7103_();
                PalettedContainer<BlockState>[] stack =
                        new PalettedContainer[out.s1 - out.s0 + 1];
                for (int sy = out.s0; sy <= out.s1; sy++) {
                    // The chunk's section array starts at the level's lowest section, so the
                    // absolute index is shifted by `minSection`.
                    LevelChunkSection sec = chSecs[sy - out.minSection];
                    if (sec != null && !sec.m_188008_()) { // 空気だけの節は null のまま(読むと空気)
                        stack[sy - out.s0] = sec.m_63019_().m_199931_();
                        out.sectionCount++;
                    }
                }
                out.sections[idx] = stack;
                int[] col = new int[256];
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        col[x * 16 + z] = ch.m_5885_(Heightmap.Types.MOTION_BLOCKING, x, z) + 1;
                    }
                }
                out.heights[idx] = col;
            }
        }
        out.captureNanos = System.nanoTime() - t0;
        return out;
    }

    /**
     * Row-major with x outer. With seven z chunks, chunk `(cx0+1, cz0+2)` maps to `1*7 + 2 = 9`.
     */
    private int index(int chX, int chZ) {
        return (chX - cx0) * (cz1 - cz0 + 1) + (chZ - cz0);
    }

    private boolean inside(int chX, int chZ) {
        return chX >= cx0 && chX <= cx1 && chZ >= cz0 && chZ <= cz1;
    }

    int totalMisses() {
        return misses + protect.misses;
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    @Nullable
    public BlockState state(int x, int y, int z) {
        int chX = x >> 4, chZ = z >> 4;
        if (!inside(chX, chZ)) {
            misses++;
            return null;
        }
        int idx = index(chX, chZ);
        if (!loaded[idx]) {
            return null;
        }
        // `y >> 4` gives the absolute section index, on the same basis as `s0` and `s1`.
        int sy = y >> 4;
        if (sy < s0 || sy > s1) {
            misses++;
            return AIR; // 写した節の範囲外は空気として返す
        }
        PalettedContainer<BlockState> sec = sections[idx][sy - s0];
        // `& 15` turns world coordinates into positions local to the section. This works for
        // negative coordinates too.
        return sec == null ? AIR : sec.m_63087_(x & 15, y & 15, z & 15);
    }

    @Override
    public boolean artificial(int x, int y, int z, BlockState state) {
        if (!Takeover.maybeArtificial(state)) {
            return false; // 人工物になり得ないものはタグを引かない
        }
        // Anything in the `BUILDING` tag counts as artificial whatever the protection capture
        // says. Other states need `protect.state` to equal exactly 1.
        if (state.m_204336_(Takeover.BUILDING)) {
            return true;
        }
        return protect.state(x, y, z) == 1; // それ以外は構造物の保護情報で判じる
    }

    @Override
    public int height(int x, int z) {
        int chX = x >> 4, chZ = z >> 4;
        if (!inside(chX, chZ)) {
            misses++;
            return Integer.MIN_VALUE; // 写しの範囲外
        }
        int idx = index(chX, chZ);
        if (!loaded[idx]) {
            return Integer.MIN_VALUE; // チャンクが読み込まれていなかった
        }
        return heights[idx][(x & 15) * 16 + (z & 15)];
    }
}
