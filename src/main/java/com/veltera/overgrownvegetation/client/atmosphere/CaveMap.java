package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Top-down map of the rock around the player, built on a background thread
 * and uploaded as one float texture.
 *
 * Fine map, one texel per block, four numbers per texel:
 * - R rock top + 1, or NO_ROCK where there is no rock or the chunk is not loaded.
 * - G 1 where the column counts for the lighting (eligible biome).
 * - B distance to the nearest cave mouth; 0 where the texel is an overhang.
 * - A the Y of the lowest block of the rock run under the top.
 *
 * A water map of the same size holds the water surface near the player, and
 * a coarse map of CSIZE texels, COARSE blocks each, covers a wider area.
 */
final class CaveMap {

    /** The fine map is SIZE blocks across. */
    static final int SIZE = 64;
    private static final int REBUILD_TICKS = 40;
    /**
     * How far the eye may move from the map center on either axis before a rebuild.
     */
    private static final double RECENTER = 8.0;
    /**
     * Far below any world height. Readers test against NO_ROCK + 1 rather than for equality.
     */
    private static final float NO_ROCK = -10000.0F;
    /** Rock at least this thick counts as a roof. */
    static final int MIN_ROOF = 3;
    /** A roof at least this far above the player counts as near. */
    static final int ROOF_NEAR = 4;
    /** Debug: rock of any thickness counts as a roof. */
    static boolean devThinRoof;
    /** Debug: any solid block counts as rock, not only ModTags.CAVE_ROCK. */
    static volatile boolean devAnyRock;

    /** Blocks per coarse texel. */
    static final int COARSE = 4;
    /**
     * 128 texels of COARSE blocks each, 512 blocks across.
     */
    static final int CSIZE = 128;
    /** Offset of the coarse map's corner from the fine map's origin. */
    static final int COARSE_OFFSET = -224;

    /** Water is searched from WATER_UP blocks above the player down to WATER_DOWN blocks below. */
    static final int WATER_UP = 8;
    static final int WATER_DOWN = 24;

    private record Built(int originX, int originZ, float[] data,
            float[] coarse, @Nullable float[] water, boolean anyRoof,
            long fineMicros, long coarseMicros, long waterMicros,
            boolean[] overhang, float[] underY, int overhangCount, long overhangMicros) {
    }

    @Nullable
    private static CompletableFuture<Built> building;
    @Nullable
    private static Built shown;
    /**
     * Far in the past, so the first tick always builds.
     */
    private static long builtAt = -1_000_000;
    private static boolean uploadPending;
    private static int texture;
    private static FloatBuffer buffer;

    private CaveMap() {
    }

    /** Drops the current map and any build in progress. */
    static void clear() {
        building = null;
        shown = null;
        builtAt = -1_000_000;
        uploadPending = false;
    }

    /** Whether the column counts for the lighting; with devOvergrownOnly only overgrown biomes do. */
    private static boolean eligible(ClientLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        return !CaveLights.devOvergrownOnly
                || ModBiomes.isOvergrownLike(level.m_204166_(pos.m_122178_(x, y, z)));
    }

    /** Whether the shown map found a roof near the player. */
    static boolean nearRoof() {
        Built b = shown;
        return b != null && b.anyRoof;
    }

    static boolean ready() {
        // texture stays 0 until the first upload, so a map that is built but not yet uploaded is
        // not ready.
        return shown != null && texture != 0;
    }

    static int originX() {
        Built b = shown;
        return b != null ? b.originX : 0;
    }

    static int originZ() {
        Built b = shown;
        return b != null ? b.originZ : 0;
    }

    static int texture() {
        return texture;
    }

    /** Takes a finished build and starts a new one when the player has moved off center or the map is old. */
    static void tick(ClientLevel level, Vec3 eye, long gameTime) {
        // Only one build runs at a time. A failed build yields null and leaves the old map shown.
        // A build still running when clear drops the reference is never taken.
        if (building != null && building.isDone()) {
            var built = building.getNow(null);
            building = null;
            if (built != null) {
                shown = built;
                uploadPending = true;
            }
        }
        if (building != null) {
            return;
        }

        var shown = CaveMap.shown;
        boolean farAway = shown == null
                || Math.abs(eye.f_82479_ - (shown.originX + SIZE / 2.0)) > RECENTER
                || Math.abs(eye.f_82481_ - (shown.originZ + SIZE / 2.0)) > RECENTER;
        // Even when the player stays put, the map is rebuilt every REBUILD_TICKS.
        if (!farAway && gameTime - builtAt < REBUILD_TICKS) {
            return;
        }
        // Set when a build starts, not when it finishes.
        builtAt = gameTime;

        // Snaps the eye down to a multiple of 8 and centers the map there; >> rounds toward
        // negative infinity, negatives too. Eye x 101.7 gives 96, so the origin is 64 and the map
        // spans 64 to 127. The eye then lies 0 to 8 blocks past the center, inside RECENTER.
        int originX = (Mth.m_14107_(eye.f_82479_) >> 3 << 3) - SIZE / 2;
        int originZ = (Mth.m_14107_(eye.f_82481_) >> 3 << 3) - SIZE / 2;
        int playerY = Mth.m_14107_(eye.f_82480_);
        building = CompletableFuture.supplyAsync(
                () -> build(level, originX, originZ, playerY), ScanThread.EXECUTOR)
                .exceptionally(e -> {
                    OvergrownVegetation.LOGGER.warn("地下の地図を作れなかった", e);
                    return null;
                });
    }

    /** Whether the block counts as rock for this map. Tree parts and blocks tagged NOT_CAVE_ROOF never do. */
    static boolean isRock(BlockState state) {
        return !state.m_60795_()
                && (devAnyRock || state.m_204336_(ModTags.CAVE_ROCK))
                && state.m_60815_()
                && state.m_280555_()
                && state.m_60819_().m_76178_()
                && !state.m_204336_(ModTags.NOT_CAVE_ROOF)
                && !TreeCanopyGroundFinder.isTreePart(state);
    }

    /** Rock blocks from y downward, counting at most MIN_ROOF. */
    private static int rockRun(BlockGetter level, BlockPos.MutableBlockPos pos, int x, int y, int z, int minY) {
        int thickness = 0;
        // Returns 0 to MIN_ROOF and stops early at minY.
        while (thickness < MIN_ROOF && y - thickness >= minY
                && isRock(level.m_8055_(pos.m_122178_(x, y - thickness, z)))) {
            thickness++;
        }
        return thickness;
    }

    /** Whether a roof of rock lies within range above this point. */
    static boolean thickRoofAbove(ClientLevel level, int x, int y, int z, int range) {
        // When m_6042_().f_223549_() is false, every point reports a roof without scanning.
        if (!level.m_6042_().f_223549_()) {
            return true;
        }

        var pos = new BlockPos.MutableBlockPos();
        // Clamped so the scan never reads above the build height.
        int topY = Math.min(level.m_151558_() - 1, y + range);
        int minY = level.m_141937_();
        for (int sy = y; sy <= topY; sy++) {
            if (!isRock(level.m_8055_(pos.m_122178_(x, sy, z)))) {
                continue;
            }
            int thickness = 0;
            while (thickness < MIN_ROOF && sy + thickness <= topY
                    && isRock(level.m_8055_(pos.m_122178_(x, sy + thickness, z)))) {
                thickness++;
            }
            // A run cut off by the top of the range counts as thick.
            if (thickness >= MIN_ROOF || devThinRoof || sy + thickness > topY) {
                return true;
            }
            // Skips the thin run and, with sy++, the non-rock block that ended it. Rock at 10 and
            // 11 leads to sy 13.
            sy += thickness;
        }
        return false;
    }

    /** Y of the highest rock that is thick enough to be a roof, or Integer.MIN_VALUE if there is none. */
    private static int rockTop(ClientLevel level, BlockPos.MutableBlockPos pos, int x, int z, int minY) {
        // Starts at the top non-air block from the WORLD_SURFACE heightmap rather than at the
        // build height.
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        while (y >= minY) {
            if (isRock(level.m_8055_(pos.m_122178_(x, y, z)))) {
                int thickness = rockRun(level, pos, x, y, z, minY);
                // A thin run is skipped unless it reaches the bottom of the world.
                if (thickness >= MIN_ROOF || devThinRoof || y - thickness < minY) {
                    return y;
                }
                // Together with the y-- below, this moves y down by the run's thickness onto the
                // block that stopped it. Rock at 70 and 69 gives 68 next. rockRun returns at least
                // 1 here, because y itself is rock.
                y -= thickness - 1;
            }
            y--;
        }
        return Integer.MIN_VALUE;
    }

    /** Coarse map: rock top + 1 at the center of each COARSE block cell, eligibility in G, loaded in B. */
    private static float[] buildCoarse(ClientLevel level, int originX, int originZ,
            BlockPos.MutableBlockPos pos, int minY) {
        float[] data = new float[CSIZE * CSIZE * 4];
        int startX = originX + COARSE_OFFSET;
        int startZ = originZ + COARSE_OFFSET;
        for (int tz = 0; tz < CSIZE; tz++) {
            for (int tx = 0; tx < CSIZE; tx++) {
                // Samples the center block of each 4x4 cell. The coarse map spans 512 blocks from
                // origin - 224, so its center, origin + 32, is also the fine map's center.
                int x = startX + tx * COARSE + COARSE / 2;
                int z = startZ + tz * COARSE + COARSE / 2;
                int o = (tz * CSIZE + tx) * 4;
                data[o] = NO_ROCK;
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    continue;
                }
                // B 1 means loaded even when R stays NO_ROCK, so a rock-free column can be told
                // apart from an unloaded one.
                data[o + 2] = 1;
                int y = rockTop(level, pos, x, z, minY);
                if (y == Integer.MIN_VALUE) {
                    continue;
                }
                data[o] = y + 1f;
                if (eligible(level, pos, x, y, z)) {
                    data[o + 1] = 1;
                }
            }
        }
        return data;
    }

    /** Water map: the highest water surface near the player's height in each column. */
    private static float[] buildWater(ClientLevel level, int originX, int originZ, int playerY,
            BlockPos.MutableBlockPos pos) {
        float[] water = new float[SIZE * SIZE * 4];
        int minY = level.m_141937_();
        for (int tz = 0; tz < SIZE; tz++) {
            for (int tx = 0; tx < SIZE; tx++) {
                int x = originX + tx;
                int z = originZ + tz;
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    continue;
                }
                boolean rising = false;
                for (int y = playerY + WATER_UP; y >= Math.max(minY, playerY - WATER_DOWN); y--) {
                    FluidState fluid = level.m_6425_(pos.m_122178_(x, y, z));
                    boolean isWater = fluid.m_205070_(FluidTags.f_13131_);
                    // A surface is water with no water right above it, below the top of the scan.
                    if (isWater && !rising && y < playerY + WATER_UP) {
                        int o = (tz * SIZE + tx) * 4;
                        // Columns without water keep 0 in both R and G.
                        water[o] = y + fluid.m_76155_(level, pos);
                        water[o + 1] = 1;
                        break;
                    }
                    rising = isWater;
                }
            }
        }
        return water;
    }

    private static Built build(ClientLevel level, int originX, int originZ, int playerY) {
        long time = System.nanoTime();
        float[] data = new float[SIZE * SIZE * 4];
        var pos = new BlockPos.MutableBlockPos();
        int minY = level.m_141937_();

        boolean anyRoof = false;
        for (int tz = 0; tz < SIZE; tz++) {
            for (int tx = 0; tx < SIZE; tx++) {
                int x = originX + tx;
                int z = originZ + tz;
                int o = (tz * SIZE + tx) * 4;
                // NO_ROCK stays for unloaded columns and for columns with no thick enough rock; A
                // then stays 0.
                data[o] = NO_ROCK;
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    continue;
                }

                int y = rockTop(level, pos, x, z, minY);
                if (y != Integer.MIN_VALUE) {
                    data[o] = y + 1f;
                    boolean eligible = ModBiomes.isOvergrownLike(level.m_204166_(pos.m_122178_(x, y, z)));
                    if (eligible || !CaveLights.devOvergrownOnly) {
                        data[o + 1] = 1;
                        // Overgrown columns, and roofs at least ROOF_NEAR above the player, count as a roof.
                        if (eligible || data[o] - playerY >= ROOF_NEAR) {
                            anyRoof = true;
                        }
                    }
                    // Follow the rock down to its underside, at most MAX_OVERHANG blocks.
                    int bottom = y;
                    // At most MAX_OVERHANG steps, so A is never below y - 64. markOverhangs skips
                    // a run that long as too thick.
                    while (bottom > y - MAX_OVERHANG
                            && bottom - 1 >= minY
                            && isRock(level.m_8055_(pos.m_122178_(x, bottom - 1, z)))) {
                        bottom--;
                    }
                    data[o + 3] = bottom;
                }

            }
        }
        // This must run before markOverhangs, which sets B to 0 on overhangs. In the other order
        // the distances would overwrite the marks. It reads A, which is filled just above.
        mouthDistance(data, loaded(level, originX, originZ));
        long fineTime = System.nanoTime();
        float[] coarse = buildCoarse(level, originX, originZ, pos, minY);
        long coarseTime = System.nanoTime();
        // Without any roof the water map is skipped, and upload sends zeros in its place, so its G
        // is 0 everywhere.
        float[] water = anyRoof ? buildWater(level, originX, originZ, playerY, pos) : null;
        long waterTime = System.nanoTime();
        // Overhangs are marked after the coarse map, which they read.
        boolean[] overhang = new boolean[SIZE * SIZE];
        float[] underY = new float[SIZE * SIZE];
        // NaN means no known underside.
        Arrays.fill(underY, Float.NaN);
        int overhangCount = devNoOverhang
                ? 0
                : markOverhangs(level, originX, originZ, data, coarse, overhang, underY, pos, minY);
        long overhangTime = System.nanoTime();
        return new Built(originX, originZ, data, coarse, water, anyRoof,
                (fineTime - time) / 1_000, (coarseTime - fineTime) / 1_000, (waterTime - coarseTime) / 1_000,
                overhang, underY, overhangCount, (overhangTime - waterTime) / 1_000);
    }

    /** Distances at which each direction is sampled. */
    private static final int[] OVERHANG_REACH = {4, 8, 12, 16, 20, 24, 28, 32, 40, 48, 56, 64, 80, 96, 112, 128};

    /** Directions that must be open for a column to count as an overhang. */
    static final int OVERHANG_OPEN_DIRS = 5;

    /** Longest rock run followed down from a rock top. */
    private static final int MAX_OVERHANG = 64;

    /** How far below the roof undersides are searched. */
    private static final int UNDERSIDE_SCAN = 320;
    /** Most undersides kept per column. */
    private static final int MAX_UNDERSIDES = 12;
    /** Most undersides tested with sight rays per column. */
    private static final int MAX_SEEN_CHECKS = 3;

    /** The eight horizontal directions. */
    private static final int[][] DIR8 = {
            {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}
    };

    /**
     * Marks fine texels that are overhangs, stores the underside they were found at
     * and clears their B (or G with devOverhangCut). Then marks coarse texels the same
     * way by clearing their G. Returns the number of fine texels marked.
     */
    private static int markOverhangs(ClientLevel level, int originX, int originZ,
            float[] data, float[] coarse, boolean[] overhang, float[] underY,
            BlockPos.MutableBlockPos pos, int minY) {
        int count = 0;
        // Written on the build thread one mark at a time, so describe may read a partial count
        // during a build.
        coarseMarked = 0;
        long hash = 0;
        // Pass 0 tests every other texel directly; pass 1 marks the rest by their marked neighbors.
        for (int pass = 0; pass < 2; pass++) {
            for (int tz = 0; tz < SIZE; tz++) {
                for (int tx = 0; tx < SIZE; tx++) {
                    // Checkerboard split. Pass 0 runs the costly column test only where tx + tz is
                    // even. Pass 1 handles the odd texels, whose four side neighbors are all even,
                    // and marks one when at least two of those neighbors were marked.
                    if (((tx + tz) & 1) != pass) {
                        continue;
                    }
                    int o = (tz * SIZE + tx) * 4;
                    if (data[o] <= NO_ROCK + 1f) {
                        continue;
                    }
                    float topY = data[o] - 1f;
                    float bottomY = data[o + 3];
                    // Skip rock too thick to follow and rock that reaches the bottom of the world.
                    if (topY - bottomY >= MAX_OVERHANG - 1 || bottomY - 1 < minY) {
                        continue;
                    }

                    boolean open;
                    if (pass == 0) {
                        int found = overhangColumn(level, pos, originX, originZ, data, coarse,
                                originX + tx, originZ + tz, (int) bottomY, minY);
                        open = found != Integer.MIN_VALUE;
                        if (open) {
                            underY[tz * SIZE + tx] = found;
                        }
                    } else {
                        int neighbors = 0;
                        if (tx > 0 && overhang[(tz) * SIZE + tx - 1]) {
                            neighbors++;
                        }
                        if (tx < SIZE - 1 && overhang[(tz) * SIZE + tx + 1]) {
                            neighbors++;
                        }
                        if (tz > 0 && overhang[(tz - 1) * SIZE + tx]) {
                            neighbors++;
                        }
                        if (tz < SIZE - 1 && overhang[(tz + 1) * SIZE + tx]) {
                            neighbors++;
                        }
                        open = neighbors >= 2;
                        if (open) {
                            // The 3x3 search also sees odd texels marked earlier in this pass,
                            // because the scan runs row by row.
                            underY[tz * SIZE + tx] = minUnder(underY, overhang, tx, tz, 1);
                        }
                    }
                    if (open) {
                        overhang[tz * SIZE + tx] = true;
                        if (devOverhangCut) {
                            data[o + 1] = 0;
                        } else {
                            data[o + 2] = 0;
                        }
                        count++;
                    }
                }
            }
        }

        // Fill gaps: a texel with at least 60% of its neighbors within two texels marked is marked too.
        boolean[] filled = overhang.clone();
        for (int tz = 0; tz < SIZE; tz++) {
            for (int tx = 0; tx < SIZE; tx++) {
                int i = tz * SIZE + tx;
                if (overhang[i] || data[i * 4] <= NO_ROCK + 1f || data[i * 4 + 2] <= 0.5f) {
                    continue;
                }
                int marked = 0;
                int total = 0;
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int nx = tx + dx;
                        int nz = tz + dz;
                        if ((dx == 0 && dz == 0) || nx < 0 || nz < 0 || nx >= SIZE || nz >= SIZE) {
                            continue;
                        }
                        total++;
                        if (overhang[nz * SIZE + nx]) {
                            marked++;
                        }
                    }
                }
                if (total > 0 && marked >= 0.6f * total) {
                    filled[i] = true;
                    // minUnder reads the unfilled marks, so a filled texel's underside comes only
                    // from texels marked by the two passes.
                    underY[i] = minUnder(underY, overhang, tx, tz, 2);
                    if (devOverhangCut) {
                        data[i * 4 + 1] = 0;
                    } else {
                        data[i * 4 + 2] = 0;
                    }
                    count++;
                }
            }
        }
        System.arraycopy(filled, 0, overhang, 0, overhang.length);

        // Coarse map: eligible texels whose surroundings lie well below their rock top.
        {
            int startX = originX + COARSE_OFFSET;
            int startZ = originZ + COARSE_OFFSET;
            for (int tz = 0; tz < CSIZE; tz++) {
                for (int tx = 0; tx < CSIZE; tx++) {
                    int o = (tz * CSIZE + tx) * 4;
                    if (coarse[o] <= NO_ROCK + 1f || coarse[o + 1] < 0.5f) {
                        continue;
                    }
                    int cx = startX + tx * COARSE + COARSE / 2;
                    int cz = startZ + tz * COARSE + COARSE / 2;
                    // Quick test: enough directions must drop at least 6 blocks below the rock top.
                    if (openDirs(originX, originZ, data, coarse, cx, cz, coarse[o] - 1f - 6f)
                            < OVERHANG_OPEN_DIRS) {
                        continue;
                    }
                    int top = (int) (coarse[o] - 1f);
                    int bottom = top;
                    while (bottom > top - MAX_OVERHANG
                            && bottom - 1 >= minY
                            && isRock(level.m_8055_(pos.m_122178_(cx, bottom - 1, cz)))) {
                        bottom--;
                    }
                    if (top - bottom >= MAX_OVERHANG - 1 || bottom - 1 < minY) {
                        continue;
                    }
                    if (overhangColumn(level, pos, originX, originZ, data, coarse, cx, cz, bottom, minY)
                            == Integer.MIN_VALUE) {
                        continue;
                    }
                    // Coarse marks clear G, because coarse B is the loaded flag.
                    coarse[o + 1] = 0;
                    coarseMarked++;
                    // Hash of the marked positions, to compare builds.
                    hash += cx * 73856093L ^ cz * 19349663L;
                }
            }
        }
        coarseHash = hash;

        return count;
    }

    /** Debug: skip overhang marking. */
    static volatile boolean devNoOverhang;
    /** Debug: marked texels clear G instead of B. */
    static volatile boolean devOverhangCut;
    /** Coarse texels marked in the last build. */
    static volatile int coarseMarked;
    /** Hash of the coarse texels marked in the last build. */
    static volatile long coarseHash;

    /**
     * Number of the eight directions in which some sample within OVERHANG_REACH has its
     * rock top at or below maxY. Samples come from the fine map, else the coarse map;
     * unknown samples are skipped and leaving the coarse map ends the direction.
     */
    private static int openDirs(int originX, int originZ, float[] data, float[] coarse,
            int x, int z, float maxY) {
        int open = 0;
        int startX = originX + COARSE_OFFSET;
        int startZ = originZ + COARSE_OFFSET;
        for (var dir : DIR8) {
            // Diagonal steps are scaled so that reach is a distance.
            double len = dir[0] != 0 && dir[1] != 0 ? Math.sqrt(2) : 1;
            for (int reach : OVERHANG_REACH) {
                int sx = x + (int) Math.round(dir[0] * reach / len);
                int sz = z + (int) Math.round(dir[1] * reach / len);
                float topY;
                int tx = sx - originX;
                int tz = sz - originZ;
                if (tx >= 0 && tz >= 0 && tx < SIZE && tz < SIZE) {
                    topY = data[(tz * SIZE + tx) * 4];
                    if (topY <= NO_ROCK + 1f) {
                        // tx doubles as a skip flag. A sample without rock, or an unloaded one,
                        // neither opens the direction nor ends it; the next reach is tried.
                        tx = Integer.MIN_VALUE; // no rock here
                    }
                } else {
                    int cxx = Math.floorDiv(sx - startX, COARSE);
                    int czz = Math.floorDiv(sz - startZ, COARSE);
                    if (cxx < 0 || czz < 0 || cxx >= CSIZE || czz >= CSIZE) {
                        // Past the coarse map the direction ends without counting.
                        break;
                    }
                    int o = (czz * CSIZE + cxx) * 4;
                    topY = coarse[o];
                    if (coarse[o + 2] <= 0.5f || topY <= NO_ROCK + 1f) {
                        tx = Integer.MIN_VALUE; // not loaded or no rock
                    }
                }
                if (tx != Integer.MIN_VALUE && topY <= maxY) {
                    open++;
                    // One open sample is enough for the direction.
                    break;
                }
            }
        }
        return open;
    }

    /** How far below an underside the sight rays start. */
    private static final int[] RAY_DROPS = {1, 3, 6, 10};
    static final int CEIL_SCAN = 64;
    /** Largest distance mouthDistance searches. */
    static final int MOUTH_CAP = 32;

    /**
     * Number of directions in which a horizontal ray from just below roofY reaches,
     * through air, a column whose rock top is at or below roofY. Stops counting once
     * the result against OVERHANG_OPEN_DIRS is settled.
     */
    private static int seenDirs(ClientLevel level, BlockPos.MutableBlockPos pos,
            int originX, int originZ, float[] data, float[] coarse,
            int x, int z, int roofY) {
        int seen = 0;
        int dirs = 0;
        int startX = originX + COARSE_OFFSET;
        int startZ = originZ + COARSE_OFFSET;
        for (var dir : DIR8) {
            double len = dir[0] != 0 && dir[1] != 0 ? Math.sqrt(2) : 1;
            boolean hit = false;
            for (int drop : RAY_DROPS) {
                if (hit) {
                    break;
                }
                int eyeY = roofY - drop;
                // The column from the underside down to the ray's height must be free of rock.
                boolean clear = eyeY > level.m_141937_();
                for (int sy = roofY - 1; clear && sy >= eyeY; sy--) {
                    if (isRock(level.m_8055_(pos.m_122178_(x, sy, z)))) {
                        clear = false;
                    }
                }
                if (!clear) {
                    // A deeper drop starts lower and passes the same blocks, so once the column is
                    // blocked no larger drop can clear it.
                    break;
                }
                // Ray samples fall at 2, 4 … 16, then every 4 up to 48, then every 8 up to 128,
                // the last OVERHANG_REACH.
                for (int reach = 2; reach <= OVERHANG_REACH[OVERHANG_REACH.length - 1];
                        reach += reach < 16 ? 2 : reach < 48 ? 4 : 8) {
                    int sx = x + (int) Math.round(dir[0] * reach / len);
                    int sz = z + (int) Math.round(dir[1] * reach / len);
                    // An unloaded chunk ends the ray.
                    if (!level.m_7232_(sx >> 4, sz >> 4)) {
                        break;
                    }
                    // The ray is blocked by rock.
                    if (isRock(level.m_8055_(pos.m_122178_(sx, eyeY, sz)))) {
                        break;
                    }
                    float topY;
                    int tx = sx - originX;
                    int tz = sz - originZ;
                    if (tx >= 0 && tz >= 0 && tx < SIZE && tz < SIZE) {
                        topY = data[(tz * SIZE + tx) * 4];
                        if (topY <= NO_ROCK + 1f) {
                            tx = Integer.MIN_VALUE;
                        }
                    } else {
                        int cxx = Math.floorDiv(sx - startX, COARSE);
                        int czz = Math.floorDiv(sz - startZ, COARSE);
                        if (cxx < 0 || czz < 0 || cxx >= CSIZE || czz >= CSIZE) {
                            break;
                        }
                        // Only coarse R is read here. Unloaded coarse texels keep NO_ROCK, so they
                        // are skipped like rock-free ones.
                        topY = coarse[(czz * CSIZE + cxx) * 4];
                        if (topY <= NO_ROCK + 1f) {
                            tx = Integer.MIN_VALUE;
                        }
                    }
                    // Stored values are rock top + 1, so a hit needs a column whose rock top is at
                    // least one block below roofY.
                    if (tx != Integer.MIN_VALUE && topY <= roofY) {
                        hit = true;
                        break;
                    }
                }
            }
            if (hit) {
                seen++;
            }
            dirs++;
            // Stops once the outcome is fixed. Five seen directions settle success. More than
            // three misses leave at most four possible hits, for example after the first four
            // directions all miss.
            if (seen >= OVERHANG_OPEN_DIRS || dirs - seen > DIR8.length - OVERHANG_OPEN_DIRS) {
                break;
            }
        }
        return seen;
    }

    /**
     * The underside of this column that is open in enough directions and can be seen
     * from enough of them, or Integer.MIN_VALUE.
     */
    private static int overhangColumn(ClientLevel level, BlockPos.MutableBlockPos pos,
            int originX, int originZ, float[] data, float[] coarse,
            int x, int z, int bottomY, int minY) {
        int[] undersides = undersides(level, pos, x, z, bottomY, minY);
        int checked = 0;
        // Lowest underside first; at most MAX_SEEN_CHECKS get the ray test.
        for (int i = undersides.length - 1; i >= 0 && checked < MAX_SEEN_CHECKS; i--) {
            if (openDirs(originX, originZ, data, coarse, x, z, undersides[i]) < OVERHANG_OPEN_DIRS) {
                continue;
            }
            checked++;
            if (seenDirs(level, pos, originX, originZ, data, coarse, x, z, undersides[i])
                    >= OVERHANG_OPEN_DIRS) {
                return undersides[i];
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Y of top and of the lowest block of each further rock run below it, from the top down. */
    private static int[] undersides(ClientLevel level, BlockPos.MutableBlockPos pos,
            int x, int z, int top, int minY) {
        int[] result = new int[MAX_UNDERSIDES];
        int n = 0;
        // The first entry is the given top. Callers pass the underside of the top run here, not
        // the rock top.
        result[n++] = top;
        int lowest = Math.max(minY, top - UNDERSIDE_SCAN);
        int y = top - 1;
        while (y > lowest && n < result.length) {
            while (y > lowest && !isRock(level.m_8055_(pos.m_122178_(x, y, z)))) {
                y--;
            }
            if (y <= lowest) {
                break;
            }
            int bottom = y;
            while (y > lowest && bottom - y < MAX_OVERHANG
                    && isRock(level.m_8055_(pos.m_122178_(x, y - 1, z)))) {
                y--;
            }
            // A run capped by MAX_OVERHANG, or one reaching within a block of minY, ends the list
            // and is not added.
            if (bottom - y >= MAX_OVERHANG - 1 || y - 1 <= minY) {
                break;
            }
            result[n++] = y;
            y--;
        }
        return Arrays.copyOf(result, n);
    }

    /** Text map around the position: '@' the position, 'o' overhang, '#' B above 0.5, '.' otherwise. */
    static String overhangMap(int playerX, int playerZ, int radius) {
        final var b = shown;
        if (b == null) {
            return "地図なし";
        }
        var sb = new StringBuilder();
        for (int z = playerZ - radius; z <= playerZ + radius; z++) {
            // Each row starts with a newline, so the text begins with one. Texels outside the map
            // show as a space.
            sb.append('\n');
            for (int x = playerX - radius; x <= playerX + radius; x++) {
                int tx = x - b.originX;
                int tz = z - b.originZ;
                if (tx < 0 || tz < 0 || tx >= SIZE || tz >= SIZE) {
                    sb.append(' ');
                    continue;
                }
                int i = tz * SIZE + tx;
                sb.append(x == playerX && z == playerZ ? '@'
                        : b.overhang[i] ? 'o'
                        : b.data[i * 4 + 2] > 0.5f ? '#'
                        : '.');
            }
        }
        return sb.toString();
    }

    /** Debug text for a column: its rock top and underside, its mark, and the open and seen directions of each underside. */
    static String explainOverhang(ClientLevel level, int x, int z) {
        final var b = shown;
        if (b == null) {
            return "地図なし";
        }
        int tx = x - b.originX;
        int tz = z - b.originZ;
        if (tx < 0 || tz < 0 || tx >= SIZE || tz >= SIZE) {
            return "地図の外";
        }
        int o = (tz * SIZE + tx) * 4;
        float roofY = b.data[o] - 1f;
        float bottomY = b.data[o + 3];
        var pos = new BlockPos.MutableBlockPos();
        var sb = new StringBuilder(String.format(
                "岩の上面 %.0f 屋根の下面 %.0f 印 %s 下面ごと(高さで開けた・見通せた):",
                roofY, bottomY, b.overhang[tz * SIZE + tx]));
        // Undersides are read from the level now, while marks come from the last build, so the two
        // can disagree after blocks change.
        for (int u : undersides(level, pos, x, z, (int) bottomY, level.m_141937_())) {
            sb.append(String.format(" %d(%d・%d)", u,
                    openDirs(b.originX, b.originZ, b.data, b.coarse, x, z, u),
                    seenDirs(level, pos, b.originX, b.originZ, b.data, b.coarse, x, z, u)));
        }
        return sb.toString();
    }

    /** Lowest known underside among marked texels within radius, or NaN. */
    private static float minUnder(float[] underY, boolean[] overhang, int tx, int tz, int radius) {
        float min = Float.NaN;
        // Stays NaN when no marked texel in the square has a known underside.
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                int nx = tx + x;
                int nz = tz + z;
                if (nx < 0 || nz < 0 || nx >= SIZE || nz >= SIZE) {
                    continue;
                }
                if (overhang[nz * SIZE + nx] && !Float.isNaN(underY[nz * SIZE + nx])) {
                    min = Float.isNaN(min) ? underY[nz * SIZE + nx] : Math.min(min, underY[nz * SIZE + nx]);
                }
            }
        }
        return min;
    }

    /**
     * Whether the eye is below the underside of an overhang at this column. An unmarked
     * column uses the nearby undersides when at least half the area around it is marked.
     */
    static boolean cameraBelowOverhang(int playerX, int playerZ, double eyeY) {
        final var b = shown;
        if (b == null) {
            return false;
        }
        int tx = playerX - b.originX;
        int tz = playerZ - b.originZ;
        if (tx < 0 || tz < 0 || tx >= SIZE || tz >= SIZE) {
            return false;
        }
        // A marked texel whose underside is NaN falls back like an unmarked one. Radius 2 covers
        // 25 texels, so inside the map 13 must be marked.
        float cutoff = b.overhang[tz * SIZE + tx] ? b.underY[tz * SIZE + tx] : Float.NaN;
        if (Float.isNaN(cutoff) && overhangShare(playerX, playerZ, 2) >= 0.5f) {
            cutoff = minUnder(b.underY, b.overhang, tx, tz, 2);
        }
        return !Float.isNaN(cutoff) && eyeY < cutoff;
    }

    /** The share of overhangs. */
    static float overhangShare(int playerX, int playerZ, int radius) {
        final var b = shown;
        if (b == null) {
            return 0;
        }
        int count = 0;
        int total = 0;
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                int tx = playerX + x - b.originX;
                int tz = playerZ + z - b.originZ;
                if (tx < 0 || tz < 0 || tx >= SIZE || tz >= SIZE) {
                    continue;
                }
                total++;
                if (b.overhang[tz * SIZE + tx]) {
                    count++;
                }
            }
        }
        // Only texels inside the map count; the result is 0 when none do.
        return total == 0 ? 0 : (float) count / total;
    }

    /** Whether the column is marked as an overhang. */
    static boolean overhangAt(int playerX, int playerZ) {
        final var b = shown;
        if (b == null) {
            return false;
        }
        int tx = playerX - b.originX;
        int tz = playerZ - b.originZ;
        return tx >= 0 && tz >= 0 && tx < SIZE && tz < SIZE
                && b.overhang[tz * SIZE + tx];
    }

    /** Offsets {x, z, squared distance} within MOUTH_CAP, nearest first. */
    private static final int[][] OFFSETS = offsets();

    private static int[][] offsets() {
        var list = new ArrayList<int[]>();
        int r2 = MOUTH_CAP * MOUTH_CAP;
        for (int z = -MOUTH_CAP; z <= MOUTH_CAP; z++) {
            for (int x = -MOUTH_CAP; x <= MOUTH_CAP; x++) {
                int d2 = x * x + z * z;
                // Excludes the texel itself and anything outside the circle of radius 32.
                if (d2 > 0 && d2 <= r2) {
                    list.add(new int[]{x, z, d2});
                }
            }
        }
        // Nearest first, so mouthDistance can stop at the first match. List.sort is stable, so
        // equal distances keep z-then-x order.
        list.sort((a, b) -> Integer.compare(a[2], b[2]));
        return list.toArray(new int[0][]);
    }

    /**
     * Writes to B the distance to the nearest loaded texel whose rock top is at or
     * below this texel's underside, capped at MOUTH_CAP; 0 where there is no rock.
     */
    static void mouthDistance(float[] data, boolean[] loaded) {
        for (int tz = 0; tz < SIZE; tz++) {
            for (int tx = 0; tx < SIZE; tx++) {
                int o = (tz * SIZE + tx) * 4;
                if (data[o] <= NO_ROCK + 1f) {
                    data[o + 2] = 0;
                    continue;
                }

                // A, the lowest block of the run, is compared with neighbors' R (top + 1). A
                // neighbor counts when its rock top lies below this underside. Loaded columns
                // without rock hold NO_ROCK and always count.
                float myTop = data[o + 3];
                // With no match in reach, B stays MOUTH_CAP. A match at offset (3, 4) gives 5.
                float d = MOUTH_CAP;
                for (int[] off : OFFSETS) {
                    int nx = tx + off[0];
                    int nz = tz + off[1];
                    if (nx < 0 || nz < 0 || nx >= SIZE || nz >= SIZE) {
                        continue;
                    }

                    int n = nz * SIZE + nx;
                    if (!loaded[n] || data[n * 4] > myTop) {
                        continue;
                    }

                    d = (float) Math.sqrt(off[2]);
                    break;
                }
                data[o + 2] = d;
            }
        }
    }

    private static boolean[] loaded(ClientLevel level, int originX, int originZ) {
        boolean[] loaded = new boolean[SIZE * SIZE];
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                // + binds tighter than >>, so this is (originX + x) >> 4, the chunk coordinate.
                loaded[z * SIZE + x] = level.m_7232_(originX + x >> 4, originZ + z >> 4);
            }
        }
        return loaded;
    }

    /**
     * Uploads a new map to the texture: the fine and water maps side by side in the
     * first SIZE rows, the coarse map below. Restores the previously bound texture.
     */
    static void upload() {
        final var b = shown;
        if (!uploadPending || b == null) {
            return;
        }
        // Cleared before the upload; a build finishing later sets it again.
        uploadPending = false;

        if (buffer == null) {
            // 128 by 192 texels of four floats, allocated once off-heap and reused. Rows 0 to 63
            // hold 64 fine texels and then 64 water texels. Rows 64 to 191 hold the coarse map,
            // whose width of 128 equals SIZE * 2. This layout holds only while CSIZE is twice
            // SIZE.
            buffer = MemoryUtil.memAllocFloat(SIZE * 2 * SIZE * 3 * 4);
        }
        buffer.clear();

        float[] blank = new float[SIZE * 4];
        for (int z = 0; z < SIZE; z++) {
            buffer.put(b.data, z * SIZE * 4, SIZE * 4);
            if (b.water != null) {
                buffer.put(b.water, z * SIZE * 4, SIZE * 4);
            } else {
                buffer.put(blank);
            }
        }
        buffer.put(b.coarse);
        // flip sets the limit to what was written, so glTexImage2D reads exactly 128 * 192 * 4
        // floats.
        buffer.flip();

        int previous = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        if (texture == 0) {
            texture = GlStateManager._genTexture();
            GlStateManager._bindTexture(texture);
            // Only level 0 is ever uploaded. Nearest filtering and MAX_LEVEL 0 keep the texture
            // complete without mipmaps, and keep texels from blending heights and distances.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        } else {
            GlStateManager._bindTexture(texture);
        }
        // Resets unpack state other code may have left, so rows are read tightly packed from the
        // start of the buffer.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F,
                SIZE * 2, SIZE * 3, 0, GL11.GL_RGBA, GL11.GL_FLOAT, buffer);
        // Restores the binding through GlStateManager, so its cached binding matches GL.
        GlStateManager._bindTexture(previous);
    }

    /** The fine texel at this block, or null outside the map. */
    @Nullable
    static float[] texel(int x, int z) {
        final var b = shown;
        if (b == null) {
            return null;
        }
        int tx = x - b.originX;
        int tz = z - b.originZ;
        if (tx < 0 || tz < 0 || tx >= SIZE || tz >= SIZE) {
            return null;
        }
        int o = (tz * SIZE + tx) * 4;
        // Returns a copy, so changes to it do not reach the map.
        return new float[]{b.data[o], b.data[o + 1], b.data[o + 2], b.data[o + 3]};
    }

    /** The coarse texel at this block: its first three numbers and the cell's corner x and z, or null outside the map. */
    @Nullable
    static float[] coarseTexel(int x, int z) {
        final var b = shown;
        if (b == null) {
            return null;
        }
        int startX = b.originX + COARSE_OFFSET;
        int startZ = b.originZ + COARSE_OFFSET;
        int cx = Math.floorDiv(x - startX, COARSE);
        int cz = Math.floorDiv(z - startZ, COARSE);
        if (cx < 0 || cz < 0 || cx >= CSIZE || cz >= CSIZE) {
            return null;
        }
        int o = (cz * CSIZE + cx) * 4;
        return new float[]{b.coarse[o], b.coarse[o + 1], b.coarse[o + 2],
                startX + cx * COARSE, startZ + cz * COARSE};
    }

    /**
     * Only the low 24 bits of coarseHash are shown, in hex.
     */
    static String describe() {
        final var b = shown;
        return b == null ? "地下の地図 なし"
                : String.format("地下の地図 原点 %d %d 岩の天井 %s 作る時間 細かい %d µs 粗い %d µs 水面 %d µs 開けた張り出し %d 列 %d µs 粗い升 %d(%x)",
                b.originX, b.originZ, b.anyRoof, b.fineMicros,
                b.coarseMicros, b.waterMicros,
                b.overhangCount, b.overhangMicros,
                coarseMarked, coarseHash & 0xFFFFFF);
    }
}
