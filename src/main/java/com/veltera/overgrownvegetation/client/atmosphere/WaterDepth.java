/*
 * Builds a 192×192 map of the water around the camera and hands it to the water shader as a
 * texture plus uniforms. `tick` runs on the game thread: it collects a finished build into
 * `shown`, and at most every 40 ticks starts a new `build` on the scan executor, centred on the
 * camera. `build` finds each column's still-water surface, then derives depth, shore distance and
 * openness, and packs them into one int per pixel. `upload` runs at render time and copies `shown`
 * into the texture when `uploadPending` is set. It also sets the uniforms, and the fourth
 * component of OvDepthA is 1 only when the map is in use. `broken` shuts everything off once set,
 * and `clear()` leaves it as it is.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * カメラの周りの水の深さ・岸からの距離・水面の高さ・開け具合を地図(テクスチャ)にして、水のシェーダーに渡す。
 * 地図は {@link ScanThread#EXECUTOR} の上で作る。
 */
final class WaterDepth {
    /** 地図(テクスチャ)の一辺の柱の数。 */
    static final int SIZE = 192;
    /** カメラから地図の端(と基準の高さ)までのずれ。 */
    private static final int BELOW = 96;
    /** 地図を作り直す最短の間隔(ゲーム刻)。 */
    private static final int REBUILD_TICKS = 40;

    /** 水面を探して上から何ブロック下まで調べるか。 */
    private static final int SCAN_DOWN = 96;
    /** 数える水の深さの最大。 */
    private static final int MAX_DEPTH = 31;
    /** 開け具合を数える半径(ブロック)。 */
    private static final int OPEN_RADIUS = 16;
    /**
     * Sent to the shader in OvFoamB together with FOAM_OPEN_FULL; this class does no other work
     * with either value.
     */
    static final float FOAM_OPEN_FROM = 0.36f;

    static final float FOAM_OPEN_FULL = 0.48f;
    /** 岸かどうかを数える範囲の半径。 */
    private static final int SOURCE_RADIUS = 3;
    /** 岸とみなす陸の割合。 */
    static final float SOURCE_LAND = 0.25f;
    private static final int LAND_NOT_SHORE = 40;
    /** 表す岸の距離の最大。 */
    private static final float SHORE_MAX = 7.9f;
    /**
     * CLEAR_DEPTH and the three values after it go to OvDepthB, and OUTSIDE_CLARITY goes to
     * OvDepthC, on every upload where the map is in use.
     */
    static final float CLEAR_DEPTH = 5.0f;
    static final float ALPHA_SHALLOW = 0.40f;
    static final float ALPHA_DEEP = 0.85f;
    static final float DEEP_DARKEN = 0.70f;
    static final float OUTSIDE_CLARITY = 0.20f;
    /** 泡の色。 */
    static final float[] FOAM_COLOR = {0.90f, 0.94f, 0.96f};
    /** 泡の強さ。 */
    static final float FOAM_STRENGTH = 0.90f;
    /** 泡の帯の幅。 */
    static final float FOAM_WIDTH = 1.4f;

    /** 作った地図とその位置。 */
    private static final class Map {
        final int originX;
        final int originZ;
        final int baseY;
        /**
         * Each byte is clamped to 0–255. Water pixels always have a top byte of at least 0x80,
         * while land pixels are either 0 (shore) or 0x2800FF00 (top byte 0x28, distance 255), so
         * the top bit separates water from land.
         */
        final int[] pixels = new int[SIZE * SIZE]; // 上位から 開け具合・水面の高さ・岸の距離・深さ

        Map(int originX, int originZ, int baseY) {
            this.originX = originX;
            this.originZ = originZ;
            this.baseY = baseY;
        }
    }

    @Nullable
    private static CompletableFuture<Map> building;
    /**
     * Starts far in the past, so the first `tick` passes the 40-tick gap check and builds at once.
     */
    private static long buildStartTick = -1_000_000L;
    /**
     * Counts consecutive failed builds and is reset by any successful one; three in a row set
     * `broken`.
     */
    private static int buildFailures;
    @Nullable
    private static Map shown; // 作り終えた最新の地図

    /**
     * Set when a new map arrives or the texture is created, and cleared after the next `upload`
     * attempt, even if the image was unavailable.
     */
    private static boolean uploadPending;
    @Nullable
    private static DynamicTexture texture; // 地図(192 四方)

    private static boolean broken;

    @Nullable
    private static Map uploaded; // テクスチャに載せた地図

    static void clear() {
        building = null;
        buildStartTick = -1_000_000L;
        shown = null;
        uploaded = null;
    }

    /** 今の地図がテクスチャに載っていて、水に渡せるか。 */
    static boolean ready() {
        return !broken && texture != null && uploaded != null;
    }

    static int textureId() {
        return texture != null ? texture.m_117963_() : 0;
    }

    static int originX() {
        return uploaded.originX;
    }

    static int originZ() {
        return uploaded.originZ;
    }

    static int baseY() {
        return uploaded.baseY;
    }

    static String describe() {
        Map s = shown;
        int shallow = 0;
        if (s != null) {
            for (int p : s.pixels) {
                // Only water columns have a top byte of 0x80 or more, so this counts columns that
                // hold water.
                if ((p >>> 24) >= 0x80) {
                    shallow++;
                }
            }
        }
        return String.format("深さの地図 %s 水の列 %d%s", s != null, shallow, broken ? " 停止" : "");
    }

    /** 出来上がった地図を受け取り、間隔が空いていれば次の地図を別スレッドで作り始める。 */
    static void tick(ClientLevel level, long gameTick) {
        if (broken || !VisualQuality.waterLife()) {
            return;
        }
        if (building != null) {
            if (!building.isDone()) {
                return;
            }
            // A failed build is turned into null by the exceptionally handler, so `shown` keeps
            // its previous map in that case.
            Map built = building.getNow(null);
            building = null;
            if (built != null) {
                shown = built;
                buildFailures = 0;
                uploadPending = true; // 次のアップロードで地図を送る
            }
        }
        if (gameTick - buildStartTick < REBUILD_TICKS) {
            return;
        }
        // Recorded when a build starts, not when it ends, so builds start at most every 40 ticks.
        // An unfinished build also blocks the next one through the early return above.
        buildStartTick = gameTick;
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Subtracting 96 from the floored camera position puts the camera at the centre of the
        // 192-wide map. The base height sits 96 blocks below eye level; for example, eye y 70.5
        // gives baseY −26.
        Map map = new Map(
                Mth.m_14107_(eye.f_82479_) - BELOW, Mth.m_14107_(eye.f_82481_) - BELOW, Mth.m_14107_(eye.f_82480_) - BELOW);
        building = CompletableFuture
                .supplyAsync(() -> build(level, map), ScanThread.EXECUTOR)
                .exceptionally(t -> {
                    // 3回続けて作れない時だけ止める
                    if (++buildFailures >= 3) {
                        broken = true;
                        OvergrownVegetation.LOGGER.error("水の深さの地図を 3 回続けて作れなかったので、このセッションでは浅瀬の色と泡を使わない", t);
                    } else {
                        OvergrownVegetation.LOGGER.warn("水の深さの地図を作れなかった(次の回にもう一度): {}", t.toString());
                    }
                    return null;
                });
    }

    /** 世界を読んで地図を作る。 */
    private static Map build(ClientLevel level, Map map) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int[] depth = new int[SIZE * SIZE]; // 柱ごとの水の深さ
        int[] surface = new int[SIZE * SIZE]; // 水面の高さ
        boolean[] open = new boolean[SIZE * SIZE]; // 静かな水面がある柱
        // Columns run row by row: index k maps to x = originX + k % 192 and z = originZ + k / 192.
        // Columns without still water keep depth 0 and `open` false.
        for (int k = 0; k < surface.length; k++) {
            int x = map.originX + k % SIZE;
            int z = map.originZ + k / SIZE;
            int top = surfaceY(level, map, x, z, cursor);
            if (top == Integer.MIN_VALUE) {
                continue;
            }
            int d = 0;
            // Counts unbroken water downward from the surface, at most 31 blocks, so depth*8 later
            // stays within 248.
            for (int y = top; y > top - MAX_DEPTH; y--) {
                if (!level.m_6425_(cursor.m_122178_(x, y, z)).m_205070_(FluidTags.f_13131_)) {
                    break;
                }
                d++;
            }
            open[k] = true;
            surface[k] = top;
            depth[k] = d;
        }
        // 水のある柱の数の積分画像
        int[] integral = new int[(SIZE + 1) * (SIZE + 1)];
        // Cell (z+1, x+1) holds the water-column count of the rectangle from (0,0) to (z,x). Any
        // window's count then takes four lookups, whatever the window size.
        for (int z = 0; z < SIZE; z++) {
            int row = 0;
            for (int x = 0; x < SIZE; x++) {
                row += open[z * SIZE + x] ? 1 : 0;
                integral[(z + 1) * (SIZE + 1) + x + 1] = integral[z * (SIZE + 1) + x + 1] + row;
            }
        }
        // 岸からの距離: 水でない柱のうち周りに陸が多いものを 0 (岸)、他は SHORE_MAX から始める
        float[] landDist = new float[SIZE * SIZE];
        for (int k = 0; k < landDist.length; k++) {
            if (open[k]) {
                landDist[k] = SHORE_MAX;
            } else {
                int x = k % SIZE;
                int z = k / SIZE;
                int ax = Math.max(0, x - SOURCE_RADIUS);
                int az = Math.max(0, z - SOURCE_RADIUS);
                int bx = Math.min(SIZE, x + SOURCE_RADIUS + 1);
                int bz = Math.min(SIZE, z + SOURCE_RADIUS + 1);
                // Despite its name, `land` is the number of water columns in the window. For an
                // interior column the window is 7×7 = 49, so at least 13 non-water columns (25%,
                // i.e. 12.25, rounded up) make it shore. Windows are clipped at the map edge, and
                // `total` shrinks with them.
                int land = integral[bz * (SIZE + 1) + bx] - integral[az * (SIZE + 1) + bx]
                        - integral[bz * (SIZE + 1) + ax] + integral[az * (SIZE + 1) + ax];
                int total = (bx - ax) * (bz - az);
                landDist[k] = (total - land) >= SOURCE_LAND * total ? 0f : SHORE_MAX;
            }
        }
        // 前向きと後ろ向きの2回で、水の柱に距離を広げる(斜めは 1.414)
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                int k = z * SIZE + x;
                if (!open[k]) {
                    continue;
                }
                float v = landDist[k];
                if (x > 0) {
                    v = Math.min(v, landDist[k - 1] + 1);
                }
                if (z > 0) {
                    v = Math.min(v, landDist[k - SIZE] + 1);
                }
                if (x > 0 && z > 0) {
                    v = Math.min(v, landDist[k - SIZE - 1] + 1.414f);
                }
                if (x < SIZE - 1 && z > 0) {
                    v = Math.min(v, landDist[k - SIZE + 1] + 1.414f);
                }
                landDist[k] = v;
            }
        }
        for (int z = SIZE - 1; z >= 0; z--) {
            for (int x = SIZE - 1; x >= 0; x--) {
                int k = z * SIZE + x;
                if (!open[k]) {
                    continue;
                }
                float v = landDist[k];
                if (x < SIZE - 1) {
                    v = Math.min(v, landDist[k + 1] + 1);
                }
                if (z < SIZE - 1) {
                    v = Math.min(v, landDist[k + SIZE] + 1);
                }
                if (x < SIZE - 1 && z < SIZE - 1) {
                    v = Math.min(v, landDist[k + SIZE + 1] + 1.414f);
                }
                if (x > 0 && z < SIZE - 1) {
                    v = Math.min(v, landDist[k + SIZE - 1] + 1.414f);
                }
                landDist[k] = v;
            }
        }
        for (int k = 0; k < surface.length; k++) {
            if (!open[k]) {
                // Shore land keeps the array's initial 0, so it encodes distance 0 and depth 0.
                if (landDist[k] > 0f) {
                    map.pixels[k] = 0x2800FF00; // 岸ではない陸: 岸の距離は最大
                }
                continue;
            }
            int x = k % SIZE;
            int z = k / SIZE;
            int ax = Math.max(0, x - OPEN_RADIUS);
            int az = Math.max(0, z - OPEN_RADIUS);
            int bx = Math.min(SIZE, x + OPEN_RADIUS + 1);
            int bz = Math.min(SIZE, z + OPEN_RADIUS + 1);
            float land = (float) (integral[bz * (SIZE + 1) + bx] - integral[az * (SIZE + 1) + bx]
                    - integral[bz * (SIZE + 1) + ax] + integral[az * (SIZE + 1) + ax]);
            // The window is up to 33×33 = 1089 columns and is clipped at the map edges, so
            // openness is the fraction of water columns actually inside the map.
            float openness = land / ((bx - ax) * (bz - az)); // 周りの水の割合
            int depthByte = Mth.m_14045_(depth[k] * 8, 0, 255);
            // 岸の距離(1ブロックを 32 に。最大は 255)
            int distByte = landDist[k] >= SHORE_MAX ? 255 : Mth.m_14045_(Math.round(landDist[k] * 32.0f), 0, 254);
            // 水面の高さ(基準の高さからの差)
            int baseByte = Mth.m_14045_(surface[k] - map.baseY + 1, 1, 255);
            // 0x80 marks a water pixel, and the low seven bits hold openness × 127. For example,
            // openness 0.5 gives 0x80 + 64 = 0xC0.
            int clarityByte = 0x80 + Mth.m_14045_(Math.round(openness * 127), 0, 127);
            map.pixels[k] = (clarityByte << 24) | (baseByte << 16) | (distByte << 8) | depthByte;
        }
        return map;
    }

    /** 柱の一番上の静かな水のY。見つからなければ {@link Integer#MIN_VALUE}。 */
    private static int surfaceY(ClientLevel level, Map map, int x, int z, BlockPos.MutableBlockPos cursor) {
        // A column that fails the level's check at the base height yields no surface, and none of
        // its blocks are read.
        if (!level.m_46805_(cursor.m_122178_(x, map.baseY, z))) {
            return Integer.MIN_VALUE;
        }
        // Capped at baseY+254 so the encoded surface height fits in one byte. The scan covers at
        // most 97 blocks and never goes below baseY+1.
        int top = Math.min(level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1, map.baseY + 254);
        int from = Math.max(map.baseY + 1, top - SCAN_DOWN);
        for (int y = top; y >= from; y--) {
            BlockPos pos = cursor.m_122178_(x, y, z);
            FluidState fluid = level.m_6425_(pos);
            // The first water found decides the column: it counts only if it passes both
            // fluid-state checks, and otherwise the scan stops there instead of looking further
            // down.
            if (fluid.m_205070_(FluidTags.f_13131_)) {
                // 流れている水の柱には描かせない
                return fluid.m_61143_(FlowingFluid.f_75947_) || !fluid.m_76170_() ? Integer.MIN_VALUE : y;
            }
            BlockState state = level.m_8055_(pos);
            // The scan passes through air, blocks in either leaf tag, the one listed block, and
            // any block whose collision shape is empty. Any other block above the water ends the
            // column.
            if (!state.m_60795_()
                    && !state.m_204336_(BlockTags.f_13035_)
                    && !state.m_204336_(ModTags.OVERGROWN_LEAVES)
                    && !state.m_60713_(Blocks.f_50196_)
                    && !state.m_60812_(level, pos).m_83281_()) {
                return Integer.MIN_VALUE; // 水の上を固いブロックが覆っている
            }
        }
        return Integer.MIN_VALUE;
    }

    /** 地図をテクスチャに送り、水のシェーダーに地図の位置と見た目の値を渡す。 */
    static void upload(boolean enabled) {
        ShaderInstance water = GameRenderer.m_172649_();
        if (water == null) {
            return;
        }
        // `tick` can replace `shown` at any time, so reading it once keeps the texture and the
        // uniforms describing the same map.
        Map src = shown; // この呼び出しの中では1枚を使い通す
        if (broken || !enabled || !VisualQuality.waterLife() || SodiumTerrain.unsupported() || src == null) {
            // A fourth component of 0 (against 1 in the in-use path below) tells the shader the
            // map is off. Clearing `uploaded` makes `ready()` return false.
            water.m_173356_("OvDepthA").m_5805_(0f, 0f, 1f, 0f);
            uploaded = null;
            return;
        }
        try {
            if (texture == null) {
                texture = new DynamicTexture(SIZE, SIZE, false);
                // A new texture starts empty, so the current map must be written into it even if
                // it was already marked as uploaded.
                uploadPending = true;
            }
            if (uploadPending) {
                NativeImage img = texture.m_117991_();
                if (img != null) {
                    for (int z = 0; z < SIZE; z++) {
                        for (int x = 0; x < SIZE; x++) {
                            img.m_84988_(x, z, src.pixels[z * SIZE + x]);
                        }
                    }
                    texture.m_117985_();
                    uploaded = src;
                }
                uploadPending = false;
            }
            Minecraft mc = Minecraft.m_91087_();
            Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
            // Divided by 20 and wrapped at 600, so the value passed to the shader stays small.
            float time = (float) (Atmosphere.time(mc.getPartialTick()) / 20.0 % 600.0);
            water.m_173350_("OvDepthMap", texture.m_117963_());
            water.m_173356_("OvDepthA").m_5805_(
                    (float) (src.originX - eye.f_82479_),
                    (float) (src.originZ - eye.f_82481_),
                    SIZE,
                    1f);
            water.m_173356_("OvDepthB").m_5805_(CLEAR_DEPTH, ALPHA_SHALLOW, ALPHA_DEEP, DEEP_DARKEN);
            // 基準の高さ・外の澄み・時間(600秒で折り返し)・泡の幅
            water.m_173356_("OvDepthC").m_5805_((float) (src.baseY - eye.f_82480_), OUTSIDE_CLARITY, time, FOAM_WIDTH);
            water.m_173356_("OvFoam").m_5805_(FOAM_COLOR[0], FOAM_COLOR[1], FOAM_COLOR[2], FOAM_STRENGTH);
            water.m_173356_("OvFoamB").m_5805_(FOAM_OPEN_FROM, FOAM_OPEN_FULL, 0f, 0f);
        } catch (RuntimeException e) {
            // Any runtime failure here disables the depth map for the rest of the session, and the
            // shader is switched off in the same call.
            broken = true;
            water.m_173356_("OvDepthA").m_5805_(0f, 0f, 1f, 0f);
            OvergrownVegetation.LOGGER.error("浅瀬の色と泡で例外が出たので、このセッションでは使わない", e);
        }
    }

    private WaterDepth() {}
}
