/*
 * Keeps a 64×64 texel terrain map of the land around the camera for the mist layer, blends each
 * rebuilt map into the previous one, and packs the map into a texture. tick runs every client
 * tick: it probes for overgrown biomes, starts build on ScanThread.EXECUTOR, and later either
 * shows the result directly or blends toward it over BLEND_TICKS. build asks sample for each
 * texel; sample interpolates per-chunk values from cell, and cell derives them from column
 * heights, with both cached in Cell against game time. upload writes the shown map into the
 * texture, and at answers point queries from the same map.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * カメラの周りの地形を 64×64、1 テクセル 8 ブロックの画像にしたもの。
 *
 * 各テクセルには下位バイトから順に、地表の高さ、雲海の床の高さ(どちらも
 * base() からのブロック数)、森への近さ、森の梢の割合が入る。
 */
final class MistMap {
    /**
     * Texels per side; with TEXEL 8 the map spans 512 blocks on each axis.
     */
    static final int SIZE = 64;
    /** 地形の一つの画素が占めるワールドの幅。 */
    static final int TEXEL = 8;
    /** 地形を集計する格子の幅。1 チャンクに当たる。 */
    static final int GRID = 16;
    /** 高さの分布を集める窓の半径(格子数)。 */
    private static final int WINDOW = 4;
    /**
     * Radius in grid cells of the closeness scan, a 13×13 chunk window, wider than the 9×9 height
     * window.
     */
    private static final int PROX_WINDOW = 6;
    /**
     * Fewest loaded columns of the 81 in the height window needed before cell gives ground and sea
     * values; below it they stay NaN and sample skips that cell.
     */
    private static final int MIN_SAMPLES = 12;
    /**
     * Marker stored in column slots 0 and 3 when the chunk was not loaded.
     */
    private static final int MISSING = Integer.MIN_VALUE;
    /**
     * Blocks the camera may drift from the map centre, along either axis, before a rebuild is
     * forced.
     */
    private static final double RECENTER = 64;
    private static final long REBUILD_TICKS = 100;
    private static final int BLEND_TICKS = 20;

    /**
     * Lifetime in game-time ticks of a cached column or cell; entries built from incomplete data
     * use TTL_MISSING so they are retried soon after chunks load.
     */
    private static final long TTL = 6000;
    private static final long TTL_MISSING = 100;
    /** 地表から上に梢として数える高さの上限。 */
    private static final int CANOPY_CAP = 36;
    /**
     * A column counts as a tree only when its capped canopy top is at least this many blocks above
     * its ground.
     */
    private static final int FOREST_CANOPY = 4;
    /**
     * The tree fraction of the 3×3 columns maps 0.25 to 0 and 0.7 to 1 before smoothing; for
     * example, 5 trees of 9 gives (0.556 - 0.25) / 0.45 ≈ 0.68.
     */
    private static final double FOREST_FROM = 0.25;
    private static final double FOREST_FULL = 0.7;

    private MistMap() {}

    /** 列と格子の計算結果のキャッシュ。キーはチャンク座標。 */
    private static final class Cell {
        /**
         * Both maps are keyed by packed chunk coordinates; columns holds column() arrays, values
         * holds cell() arrays, and only build trims them.
         */
        final Long2ObjectOpenHashMap<long[]> columns = new Long2ObjectOpenHashMap<>();
        final Long2ObjectOpenHashMap<double[]> values = new Long2ObjectOpenHashMap<>();
    }

    /**
     * clear swaps in a fresh instance; a build already running keeps the instance it was handed.
     */
    private static Cell cache = new Cell();

    /**
     * One snapshot of the map; each array is indexed z * SIZE + x, and origin is the world corner
     * of texel (0, 0). Values mean something only where valid is true.
     */
    private static final class Map {
        final int originX, originZ;
        /** テクセルの地表の高さ(ワールド座標)。 */
        final float[] low = new float[SIZE * SIZE];
        /**
         * Cloud-sea floor height in world coordinates, taken from the seaBed value in cell.
         */
        final float[] sea = new float[SIZE * SIZE];
        /** 森への近さ (0〜1)。 */
        final float[] prox = new float[SIZE * SIZE];
        /**
         * Canopy fraction 0–1 for the texel; valid marks texels whose sample had enough weight,
         * and mix, at, upload and describe all skip or substitute the rest.
         */
        final float[] forest = new float[SIZE * SIZE];
        final boolean[] valid = new boolean[SIZE * SIZE];

        Map(int originX, int originZ) {
            this.originX = originX;
            this.originZ = originZ;
        }
    }

    /**
     * Pending background build; setting it to null does not stop the task, it only makes tick
     * ignore its result.
     */
    @Nullable private static CompletableFuture<Map> building;
    /**
     * Tick of the last build start; the large negative start lets the first age check pass.
     */
    private static long builtAt = -1_000_000L;
    /**
     * Consecutive failed builds, reset by a successful one; after three, broken stops tick for
     * good, since clear resets neither.
     */
    private static int failures;
    private static boolean broken;

    /**
     * shown is what at, upload and describe read; from and target are set only while a blend is
     * running.
     */
    @Nullable private static Map shown;
    @Nullable private static Map from;
    @Nullable private static Map target;
    /**
     * Ticks since the current blend began.
     */
    private static int blend;
    private static boolean nearOvergrown;

    @Nullable private static DynamicTexture texture;
    /**
     * Set whenever shown changes, so upload knows to rewrite the texture.
     */
    private static boolean uploadPending;
    /** 画像に載っている地図の原点とベース標高。 */
    private static int texOriginX, texOriginZ;
    private static float texBase;
    private static boolean texReady;

    /** 地図とキャッシュを捨てる。 */
    static void clear() {
        // Leaves the texture, failures and broken as they are; only maps, cache and timing are
        // reset.
        building = null;
        shown = null;
        from = null;
        target = null;
        texReady = false;
        cache = new Cell();
        builtAt = -1_000_000L;
    }

    static boolean ready() {
        return texReady && texture != null;
    }

    static int originX() {
        return texOriginX;
    }

    static int originZ() {
        return texOriginZ;
    }

    static float base() {
        return texBase;
    }

    static int textureId() {
        // -1 until upload has created the texture.
        return texture == null ? -1 : texture.m_117963_();
    }

    /**
     * 1 秒に 1 度、カメラの近くに繁茂系のバイオームがあるか確かめる。あるあいだは
     * 地図を裏で作り直し、できた地図へ BLEND_TICKS かけて混ぜていく。
     */
    static void tick(ClientLevel level, Vec3 cam, long ticks, boolean enabled, AtmosphereTable.FogParams fog) {
        if (broken) return;
        // Probes once every 20 ticks, or at once when nothing is shown or being built, so a fresh
        // start does not wait up to a second.
        if (ticks % 20 == 1 || shown == null && building == null) {
            nearOvergrown = probe(level, cam);
        }
        // Dropping every map while far from overgrown land keeps the texture and cache, and throws
        // away the result of any build in flight.
        if (!enabled || !nearOvergrown) {
            building = null;
            shown = null;
            from = null;
            target = null;
            texReady = false;
            return;
        }

        if (building != null && building.isDone()) {
            // A failed build was turned into null by exceptionally, so map is null here and
            // failures is not reset.
            Map map = building.getNow(null);
            building = null;
            if (map != null) {
                failures = 0;
                // The first map appears at once; later maps blend in from the one on screen.
                if (shown == null) {
                    shown = map;
                    uploadPending = true;
                } else {
                    from = shown;
                    target = map;
                    blend = 0;
                }
            }
        }
        if (target != null) {
            blend++;
            // Blend fraction grows by 1/20 per tick, e.g. 0.25 on the fifth tick; on the
            // twentieth, mix gives the target and it is then swapped in directly.
            shown = mix(from, target, Math.min(1, blend / (float) BLEND_TICKS));
            uploadPending = true;
            if (blend >= BLEND_TICKS) {
                shown = target;
                from = target = null;
            }
        }
        // A new build starts only when none is pending and no blend is running, so at most one
        // build runs at a time.
        if (building == null && target == null) {
            // The map centre is origin + 256; a camera more than 64 blocks off it on either axis
            // forces a new map.
            boolean recenter = shown == null || Math.abs(cam.f_82479_ - (shown.originX + SIZE * TEXEL / 2.0)) > RECENTER
                    || Math.abs(cam.f_82481_ - (shown.originZ + SIZE * TEXEL / 2.0)) > RECENTER;
            if (recenter || ticks - builtAt >= REBUILD_TICKS) {
                builtAt = ticks;
                // Origin is snapped to a multiple of 16 and shifted back half the map; a camera at
                // x = 1000 gives 992 - 256 = 736, so the map spans 736–1248.
                int ox = Math.floorDiv(Mth.m_14107_(cam.f_82479_), GRID) * GRID - SIZE * TEXEL / 2;
                int oz = Math.floorDiv(Mth.m_14107_(cam.f_82481_), GRID) * GRID - SIZE * TEXEL / 2;
                // Captured so the task keeps filling the cache it started with, even if clear
                // replaces the field meanwhile.
                Cell cell = cache;
                // Game time stamped into cache entries and compared against TTL.
                long version = level.m_46467_();
                building = CompletableFuture.supplyAsync(
                        () -> build(level, cell, ox, oz, version, fog), ScanThread.EXECUTOR)
                        .exceptionally(e -> {
                            if (++failures >= 3) {
                                broken = true;
                                OvergrownVegetation.LOGGER.error(
                                        "霧の層の地図を 3 回続けて作れなかったので、このセッションでは霧を出さない", e);
                            } else {
                                OvergrownVegetation.LOGGER.warn("霧の層の地図を作れなかった(次の回にもう一度): {}", e.toString());
                            }
                            // A null map tells tick there is nothing to show, without raising
                            // anything.
                            return null;
                        });
            }
        }
    }

    /** カメラを囲む三つの円の上と中心で、読み込まれた繁茂系のバイオームを探す。 */
    private static boolean probe(ClientLevel level, Vec3 cam) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // 25 points: i 0–7 at 80 blocks every 45°, 8–15 at 160, 16–23 at 240 turned by a further
        // 22.5°, and i 24 at the camera itself.
        for (int i = 0; i < 25; i++) {
            double a = i * Math.PI / 4 + (i < 16 ? 0 : Math.PI / 8);
            double dist = i == 24 ? 0 : i < 8 ? 80.0 : i < 16 ? 160.0 : 240.0;
            pos.m_122169_(cam.f_82479_ + Math.cos(a) * dist, cam.f_82480_, cam.f_82481_ + Math.sin(a) * dist);
            // Only loaded chunks are checked, and the first overgrown hit ends the search.
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null
                    && ModBiomes.isOvergrownLike(level.m_204166_(pos))) return true;
        }
        return false;
    }

    /** 古い地図を新しい地図のテクセルへずらして、新しい地図へ t の割合で混ぜる。 */
    private static Map mix(Map old, Map now, float t) {
        Map target = new Map(now.originX, now.originZ);
        // Offset in texels between the two origins; both are multiples of 16, so the division is
        // exact, e.g. a new origin 16 blocks east gives dx 2.
        int dx = (now.originX - old.originX) / TEXEL;
        int dz = (now.originZ - old.originZ) / TEXEL;
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                int i = z * SIZE + x;
                int ox = x + dx, oz = z + dz;
                target.valid[i] = now.valid[i];
                // With no old texel to blend from, heights take the new value at once, while
                // closeness and forest fade in from zero by t.
                if (ox < 0 || oz < 0 || ox >= SIZE || oz >= SIZE || !old.valid[oz * SIZE + ox] || !now.valid[i]) {
                    target.low[i] = now.low[i];
                    target.sea[i] = now.sea[i];
                    target.prox[i] = now.valid[i] ? now.prox[i] * t : 0;
                    target.forest[i] = now.valid[i] ? now.forest[i] * t : 0;
                } else {
                    int from = oz * SIZE + ox;
                    target.low[i] = Mth.m_14179_(t, old.low[from], now.low[i]);
                    target.sea[i] = Mth.m_14179_(t, old.sea[from], now.sea[i]);
                    target.prox[i] = Mth.m_14179_(t, old.prox[from], now.prox[i]);
                    target.forest[i] = Mth.m_14179_(t, old.forest[from], now.forest[i]);
                }
            }
        }
        return target;
    }

    /** 原点 (originX, originZ) からの地図を、各テクセルの中心で値を引いて作る。 */
    private static Map build(ClientLevel level, Cell cache, int originX, int originZ, long version,
            AtmosphereTable.FogParams fog) {
        Map map = new Map(originX, originZ);
        double[] result = new double[4];
        // Texel centres: index 0 samples (originX + 4, originZ + 4).
        for (int index = 0; index < SIZE * SIZE; index++) {
            double x = originX + ((index % SIZE) * TEXEL) + TEXEL / 2.0;
            double z = originZ + ((index / SIZE) * TEXEL) + TEXEL / 2.0;
            if (sample(level, cache, x, z, version, fog, result)) {
                map.low[index] = (float) result[0];
                map.prox[index] = (float) result[1];
                map.sea[index] = (float) result[2];
                map.forest[index] = (float) result[3];
                map.valid[index] = true;
            }
        }
        // 訪れた土地の分だけ増え続けないよう、大きくなりすぎたら捨てる。
        if (cache.values.size() > 50000) cache.values.clear();
        if (cache.columns.size() > 100000) cache.columns.clear();
        return map;
    }

    /**
     * ワールド座標 (fx, fz) の値を、囲む四つの格子から双線形に補間する。
     * 欠けた格子の分は重みを除き、重みが足りなければ false を返す。
     */
    private static boolean sample(ClientLevel level, Cell cache, double fx, double fz, long version,
            AtmosphereTable.FogParams fog, double[] result) {
        // Grid coordinates put chunk cx's centre block cx*16+8 at gx = cx; fx 100 gives 5.75, so
        // chunk 5 weighs 0.25 and chunk 6 weighs 0.75 along x.
        double gx = fx / GRID - 0.5, gz = fz / GRID - 0.5;
        int ix = Mth.m_14107_(gx), iz = Mth.m_14107_(gz);
        double tx = gx - ix, tz = gz - iz;
        double low = 0, seaBed = 0, forest = 0, prox = 0, weight = 0;
        for (int i = 0; i < 4; i++) {
            int cx = (i & 1) == 0 ? ix : ix + 1;
            int cz = (i >> 1) == 0 ? iz : iz + 1;
            double w = ((i & 1) == 0 ? 1 - tx : tx) * ((i >> 1) == 0 ? 1 - tz : tz);
            // Zero-weight corners are skipped so their cells are never computed.
            if (w <= 0) continue;
            double[] value = cell(level, cache, cx, cz, version, fog);
            // NaN ground means the cell lacked MIN_SAMPLES columns.
            if (Double.isNaN(value[0])) continue;
            low += w * value[0];
            prox += w * value[1];
            seaBed += w * value[2];
            forest += w * value[5];
            weight += w;
        }
        // At least a quarter of the bilinear weight must come from usable cells.
        if (weight < 0.25) return false;
        result[0] = low / weight;
        // Closeness and forest fade where weight falls below 2/3, e.g. weight 0.4 scales them by
        // 0.6; heights are only renormalised.
        result[1] = prox / weight * Math.min(1, weight * 1.5);
        result[2] = seaBed / weight;
        result[3] = forest / weight * Math.min(1, weight * 1.5);
        return true;
    }

    /**
     * 一つの格子の値 {地表, 森への近さ, 雲海の床, 計算した時刻, 窓が全部読めたか, 梢の割合}。
     * 周りの窓の列から求めてキャッシュする。
     */
    private static double[] cell(ClientLevel level, Cell cache, int cx, int cz, long version,
            AtmosphereTable.FogParams fog) {
        long key = ChunkPos.m_45589_(cx, cz);
        double[] got = cache.values.get(key);
        // Reused only if the stamp is not in the future and younger than its TTL, the longer TTL
        // only when slot 4 marks complete data.
        if (got != null && version >= (long) got[3]
                && version - (long) got[3] < (got[4] > 0.5 ? TTL : TTL_MISSING)) return got;

        int count = 0;
        int span = WINDOW * 2 + 1;
        // heights holds canopy tops and ground holds ground levels of the 9×9 window;
        // canopyHeights holds only the 3×3 core.
        int[] heights = new int[span * span];
        int[] canopyHeights = new int[span];
        int[] ground = new int[span * span];
        int canopy = 0, trees = 0;
        long[] center = column(level, cache, cx, cz, version);
        for (int dz = -WINDOW; dz <= WINDOW; dz++) {
            for (int dx = -WINDOW; dx <= WINDOW; dx++) {
                long[] data = column(level, cache, cx + dx, cz + dz, version);
                // Unloaded columns are skipped, so count can stay below MIN_SAMPLES.
                if (data[0] == MISSING) continue;
                ground[count] = (int) data[3];
                heights[count++] = (int) data[0];
                // The 3×3 core feeds both the canopy percentile and the tree fraction.
                if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) {
                    canopyHeights[canopy++] = (int) data[0];
                    if (data[4] != 0) trees++;
                }
            }
        }
        // 周りの地面の中央値より中心が低いほど、窪地として近さの届く範囲を広げる。
        double cover = 0;
        if (count >= MIN_SAMPLES && center[0] != MISSING) {
            // Window ground median 70 with centre 64 gives (70 - 64 - 2) / 6 ≈ 0.67. percentile sorts
            // ground in place, so ground and heights no longer line up by index.
            cover = Mth.m_14008_((percentile(ground, count, 0.5) - center[3] - 2) / 6, 0, 1);
        }
        // Closeness is the largest falloff from any overgrown loaded column in the 13×13 window to
        // this cell's centre.
        double prox = 0;
        boolean proxComplete = true;
        for (int dz = -PROX_WINDOW; dz <= PROX_WINDOW; dz++) {
            for (int dx = -PROX_WINDOW; dx <= PROX_WINDOW; dx++) {
                long[] data = column(level, cache, cx + dx, cz + dz, version);
                // One unloaded column marks the window incomplete, which selects the short TTL.
                if (data[0] == MISSING) proxComplete = false;
                if (data[0] == MISSING || data[1] == 0) continue;
                // near reaches 1 when the column's ground is 8 or more blocks above the centre
                // ground; reach is at least cover.
                double near = center[0] == MISSING ? 0 : Mth.m_14008_((data[3] - center[3]) / 8.0, 0, 1);
                double reach = Mth.m_14008_(near, cover, 1);
                // Radius is chosen between fog.proxCellsFlat() and fog.proxCells() by reach.
                double radius = Mth.m_14139_(reach, fog.proxCellsFlat(), fog.proxCells());
                double d = Math.sqrt(dx * dx + dz * dz);
                // With no radius, only the cell's own column (d < 0.5) counts; otherwise closeness
                // drops linearly, e.g. radius 4 and d 2.5 give 0.5.
                prox = Math.max(prox, radius <= 0 ? (d < .5 ? 1 : 0)
                        : Mth.m_14008_(1 - (d - .5) / radius, 0, 1));
            }
        }

        double low = Double.NaN, seaBed = Double.NaN;
        if (count >= MIN_SAMPLES) {
            // percentile sorts heights in place; later calls on the same array see it already
            // sorted.
            low = percentile(heights, count, fog.lowPercentile());
            double top = percentile(heights, count, fog.highPercentile());
            double sampleTop = canopy > 0 ? percentile(canopyHeights, canopy, fog.canopyPercentile()) : top;
            // The cloud-sea floor is the core canopy percentile, held between the ground and high
            // percentiles.
            seaBed = Math.max(low, Math.min(top, sampleTop));
        }
        // No loaded core columns give a forest value of 0.
        double forest = canopy > 0 ? SunLight.smooth((float) Mth.m_14008_(
                ((double) trees / canopy - FOREST_FROM) / (FOREST_FULL - FOREST_FROM), 0, 1)) : 0;
        // Index 4 is 1 only when all 81 columns and the whole closeness window were loaded, which
        // selects the longer TTL.
        got = new double[] { low, prox, seaBed, version, count == span * span && proxComplete ? 1 : 0, forest };
        cache.values.put(key, got);
        return got;
    }

    /** 一つのチャンクの中心の列 {梢の高さ, 繁茂系か, 計算した時刻, 地面の高さ, 木があるか}。 */
    private static long[] column(ClientLevel level, Cell cache, int cx, int cz, long version) {
        long key = ChunkPos.m_45589_(cx, cz);
        long[] got = cache.columns.get(key);
        // An entry for an unloaded chunk lives only TTL_MISSING ticks, so it is read again soon
        // after the chunk loads.
        long ttl = got == null || got[0] != MISSING ? TTL : TTL_MISSING;
        if (got != null && version >= got[2] && version - got[2] < ttl) return got;
        // Each chunk is represented by its centre block.
        int x = cx * 16 + 8, z = cz * 16 + 8;
        long top = MISSING, bottom = MISSING, overgrown = 0, tree = 0;
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) != null) {
            bottom = groundOf(level, x, z);
            // 梢の高さは地面から CANOPY_CAP までに抑える。
            top = Math.min(level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), bottom + CANOPY_CAP);
            // The biome is read at the capped canopy top rather than at the ground.
            BlockPos covering = new BlockPos(x, (int) top, z);
            if (ModBiomes.isOvergrownLike(level.m_204166_(covering))) overgrown = 1;
            // Tree is set only for overgrown columns.
            if (overgrown != 0) tree = top - bottom >= FOREST_CANOPY ? 1 : 0;
        }
        got = new long[] { top, overgrown, version, bottom, tree };
        cache.columns.put(key, got);
        return got;
    }

    /** 木の部分を抜けて、液体か木でない固いブロックの上の高さを探す。最大 256 ブロック下まで。 */
    private static long groundOf(ClientLevel level, int x, int z) {
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan stops at the world bottom or 256 blocks below the heightmap top, whichever is
        // higher.
        int bottom = Math.max(level.m_141937_(), top - 256);
        for (int y = top - 1; y >= bottom; y--) {
            BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
            // Stops at the first block holding fluid, or passing the m_280555_ check and not a
            // tree part, and returns the level just above it; if none is found the top is kept.
            if (!state.m_60819_().m_76178_() || state.m_280555_() && !TreeCanopyGroundFinder.isTreePart(state)) {
                return y + 1;
            }
        }
        return top;
    }

    /**
     * Sorts the first count entries in place and interpolates between neighbours; with five
     * heights, 0.3 lands at 1.2, a fifth of the way from entry 1 to entry 2.
     */
    private static double percentile(int[] heights, int count, double percentile) {
        Arrays.sort(heights, 0, count);
        double at = percentile * (count - 1);
        int a = (int) Math.floor(at), b = Math.min(count - 1, a + 1);
        return Mth.m_14139_(at - a, heights[a], heights[b]);
    }

    /**
     * 表示中の地図からワールド座標 (x, z) の値 {地表, 雲海の床, 森への近さ, 梢の割合} を
     * 双線形に補間して引く。地図の外や値が足りないときは false。
     */
    static boolean at(double x, double z, double[] out) {
        // Read once into a local, since tick may replace shown between calls.
        Map map = shown;
        if (map == null) return false;
        // Texel centres fall on whole grid values, so the four nearest texels surround the point.
        double gx = (x - map.originX) / TEXEL - 0.5, gz = (z - map.originZ) / TEXEL - 0.5;
        int ix = Mth.m_14107_(gx), iz = Mth.m_14107_(gz);
        // All four texels must be inside the map, so points in the outer half-texel ring return
        // false.
        if (ix < 0 || iz < 0 || ix + 1 >= SIZE || iz + 1 >= SIZE) return false;
        double fx = gx - ix, fz = gz - iz;
        double low = 0, seaBed = 0, forest = 0, prox = 0, weight = 0;
        for (int i = 0; i < 4; i++) {
            int index = (iz + (i >> 1)) * SIZE + ix + (i & 1);
            double w = ((i & 1) == 0 ? 1 - fx : fx) * ((i >> 1) == 0 ? 1 - fz : fz);
            if (!map.valid[index] || w <= 0) continue;
            low += w * map.low[index];
            seaBed += w * map.sea[index];
            forest += w * map.forest[index];
            prox += w * map.prox[index];
            weight += w;
        }
        if (weight < 0.25) return false;
        out[0] = low / weight;
        out[1] = seaBed / weight;
        // The output order differs from Map and sample: floor comes before closeness.
        out[2] = prox / weight * Math.min(1, weight * 1.5);
        out[3] = forest / weight * Math.min(1, weight * 1.5);
        return true;
    }

    /** 表示中の地図が変わっていれば画像へ書き込んで送る。 */
    static void upload() {
        Map map = shown;
        if (map == null) {
            texReady = false;
            return;
        }
        // The texture is created on first upload and kept for the session.
        if (texture == null) {
            texture = new DynamicTexture(SIZE, SIZE, false);
            texture.m_117960_(true, false);
            uploadPending = true;
        }
        // Nothing to do when the map is unchanged and the texture already holds it.
        if (!uploadPending && texReady) return;
        NativeImage image = texture.m_117991_();
        // With no image the pending flag stays set, so the next call tries again.
        if (image == null) return;

        // Heights are stored as whole blocks above the lowest valid ground, so a byte covers 255
        // blocks above it.
        float base = Float.POSITIVE_INFINITY;
        double average = 0;
        int count = 0;
        for (int i = 0; i < SIZE * SIZE; i++) {
            if (!map.valid[i]) continue;
            base = Math.min(base, map.low[i]);
            average += map.low[i];
            count++;
        }
        // With no valid texel there is no base, and the texture is marked not ready.
        if (count == 0) {
            texReady = false;
            return;
        }
        average /= count;
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                int i = z * SIZE + x;
                // Invalid texels get the average height and zero closeness and forest, so they add
                // no visible edge.
                float low = map.valid[i] ? map.low[i] : (float) average;
                float seaBed = map.valid[i] ? map.sea[i] : (float) average;
                // For example, ground 78.6 with base 62 rounds to 17; anything more than 255 above
                // base is clamped.
                int h = Mth.m_14045_(Math.round(low - base), 0, 255);
                int sea = Mth.m_14045_(Math.round(seaBed - base), 0, 255);
                int t = map.valid[i] ? Mth.m_14045_(Math.round(map.prox[i] * 255), 0, 255) : 0;
                int f = map.valid[i] ? Mth.m_14045_(Math.round(map.forest[i] * 255), 0, 255) : 0;
                // Byte order: ground lowest, then sea floor, closeness, and forest in the top
                // byte.
                int color = f << 24 | t << 16 | sea << 8 | h;
                image.m_84988_(x, z, color);
            }
        }
        texture.m_117985_();
        // Records which map the texture now holds so originX, originZ and base describe it.
        texOriginX = map.originX;
        texOriginZ = map.originZ;
        texBase = base;
        texReady = true;
        uploadPending = false;
    }

    /** デバッグ表示用に、表示中の地図の要約を返す。 */
    static String describe() {
        Map map = shown;
        if (map == null) return "地図なし(森の近く " + nearOvergrown + ")";
        int count = 0;
        float base = Float.POSITIVE_INFINITY, top = Float.NEGATIVE_INFINITY, seaTop = Float.NEGATIVE_INFINITY;
        double prox = 0;
        for (int i = 0; i < SIZE * SIZE; i++) {
            if (!map.valid[i]) continue;
            count++;
            base = Math.min(base, map.low[i]);
            top = Math.max(top, map.low[i]);
            seaTop = Math.max(seaTop, map.sea[i]);
            prox += map.prox[i];
        }
        // 森から外れたテクセルのうち一番高いもの。
        int summit = -1;
        for (int i = 0; i < SIZE * SIZE; i++) {
            // Only valid texels with zero closeness are candidates.
            if (!map.valid[i] || map.prox[i] > 0) continue;
            if (summit < 0 || map.low[i] > map.low[summit]) summit = i;
        }
        String outside = summit < 0 ? "外なし"
                : String.format("外の高所 %d %.0f %d", map.originX + summit % SIZE * TEXEL + TEXEL / 2,
                        map.low[summit], map.originZ + summit / SIZE * TEXEL + TEXEL / 2);
        return String.format("地図 %d/%d 底 %.0f〜%.0f 雲海の床〜%.0f 近さの平均 %.2f %s",
                count, SIZE * SIZE, base, top, seaTop, count == 0 ? 0.0 : prox / count, outside);
    }
}
