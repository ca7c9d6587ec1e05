/*
 * update adopts a finished background build and judges staleness from the sun slope, map centre
 * and storm key. It starts at most one build on CloudThread.EXECUTOR and copies fresh values into
 * a 96×96 DynamicTexture. build marches each texel's sun ray down through the storm puffs and
 * stores the first hit height as a fraction of RANGE. shown and pending are cleared when the level
 * changes.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.sky.CloudField;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 云的自阴影图：每格沿太阳方向从高处往下步进，记下首次撞上气泡带云块的高度。
 * <p>
 * 图在后台线程重建，建好后再上传成纹理；重建期间继续使用已有的那份。
 */
final class CloudSelfShadow {

    /**
     * 96 texels of 48 blocks cover 4608 blocks per side.
     */
    static final int SIZE = 96;
    static final double TEXEL = 48.0D;
    /** 光线偏移的参考高度。 */
    static final double REF = 420.0D;
    static final double STEP = 32.0D;
    static final double RANGE = 2800.0D;

    /**
     * 一张阴影图：originX/originZ 为角点的世界坐标，kx/kz 为太阳方向的水平斜率，
     * values 按行优先存放，下标为 [row * SIZE + col]。
     */
    static final class Map {
        double originX, originZ, kx, kz;
        /**
         * Storm key the map was built for, compared with the caller's key to detect storm changes.
         */
        int stormKey;
        float[] values;
    }

    private static Map shown;
    /**
     * Non-null only while a build is in flight, which blocks starting another.
     */
    private static CompletableFuture<Map> pending;
    private static DynamicTexture texture;
    /**
     * Set when a finished build is adopted, so the texture is rewritten once.
     */
    private static boolean uploadPending;
    private static long lastBuildTick;
    private static ClientLevel lastLevel;

    static Map current() {
        return shown;
    }

    static DynamicTexture texture() {
        return shown == null ? null : texture;
    }

    static float setting() {
        return DesignData.sky().shadows;
    }

    static void update(ClientLevel level, float partialTick, double camX, double camZ, double camY, List<CloudField.Storm> storms, int stormKey) {
        if (level != lastLevel) {
            lastLevel = level;
            shown = null;
            pending = null;
        }
        // Collects a finished build without blocking, since join after isDone returns at once.
        if (pending != null && pending.isDone()) {
            shown = pending.join();
            pending = null;
            uploadPending = true;
        }

        Vec3 d = SunLight.sunDirection(level, partialTick);
        if (setting() <= 0 || d.f_82480_ < 0.1D || storms.isEmpty()) {
            shown = null;
            return;
        }
        // Horizontal blocks per block of height, clamped to ±4 so a low sun cannot throw the map
        // far off.
        double kx = Mth.m_14008_(d.f_82479_ / d.f_82480_, -4.0D, 4.0D);
        double kz = Mth.m_14008_(d.f_82481_ / d.f_82480_, -4.0D, 4.0D);
        // Moves the camera along the sun ray to height REF: with kx = 0.5 and camY = 320, ox =
        // camX + 50.
        double ox = camX + kx * (REF - camY);
        double oz = camZ + kz * (REF - camY);
        double span = SIZE * TEXEL;

        Map have = shown;
        long time = level.m_46467_();
        // 太阳方向或图心偏离过多时重建；气泡带变化时最多每 200 Tick 重建一次。
        boolean stale = have == null
            || Math.abs(kx - have.kx) > 0.015D
            || Math.abs(kz - have.kz) > 0.015D
            || Math.abs(ox - (have.originX + span / 2.0D)) > 600.0D
            || Math.abs(oz - (have.originZ + span / 2.0D)) > 600.0D
            || (have.stormKey != stormKey && time - lastBuildTick >= 200L);
        if (pending == null && stale) {
            lastBuildTick = time;
            // Snapping to whole texels keeps successive maps on the same world grid.
            double anchorX = Math.floor((ox - span / 2.0D) / TEXEL) * TEXEL;
            double anchorZ = Math.floor((oz - span / 2.0D) / TEXEL) * TEXEL;
            // The worker reads an immutable copy, so later changes to the caller's list cannot
            // reach it.
            List<CloudField.Storm> copy = List.copyOf(storms);
            pending = CompletableFuture.supplyAsync(
                () -> build(anchorX, anchorZ, kx, kz, copy, stormKey), CloudThread.EXECUTOR);
        }

        if (uploadPending && shown != null) {
            if (texture == null) texture = new DynamicTexture(SIZE, SIZE, false);
            NativeImage image = texture.m_117991_();
            if (image != null) {
                for (int z = 0; z < SIZE; z++) {
                    for (int x = 0; x < SIZE; x++) {
                        // Each value, limited to 0..1 and scaled to 0–255, fills the low byte with
                        // full alpha.
                        image.m_84988_(x, z, 0xFF000000 | Math.round(Mth.m_14036_(shown.values[z * SIZE + x], 0.0F, 1.0F) * 255.0F));
                    }
                }
                texture.m_117966_();
                // 线性过滤、边缘夹紧，不生成 mipmap，上传后保留图像。
                image.m_85013_(0, 0, 0, 0, 0, SIZE, SIZE, true, true, false, false);
            }
            uploadPending = false;
        }
    }

    private static Map build(double anchorX, double anchorZ, double kx, double kz, List<CloudField.Storm> storms, int stormKey) {
        Map map = new Map();
        map.originX = anchorX;
        map.originZ = anchorZ;
        map.kx = kx;
        map.kz = kz;
        map.stormKey = stormKey;
        map.values = new float[SIZE * SIZE];

        // Marching starts at 300 or at the tallest storm top, whichever is higher.
        int top = 300;
        int stormCount = storms.size();
        double[] reach = new double[stormCount];
        int[] stormTop = new int[stormCount];
        for (int j = 0; j < stormCount; j++) {
            CloudField.Storm storm = storms.get(j);
            reach[j] = storm.reach();
            stormTop[j] = storm.topY();
            top = Math.max(top, stormTop[j]);
        }

        for (int iy = 0; iy < SIZE; iy++) {
            for (int ix = 0; ix < SIZE; ix++) {
                double gridX = anchorX + (ix + 0.5D) * TEXEL;
                double gridZ = anchorZ + (iy + 0.5D) * TEXEL;
                float value = 0.0F;
                // 从最高的气泡带顶往下步进，首次命中云块时按高度记值。
                for (double y = top; y > 304.0D; y -= STEP) {
                    // The sample slides along the sun ray, offset from the texel centre by slope
                    // times height relative to REF.
                    double fx = gridX + kx * (y - REF);
                    double fz = gridZ + kz * (y - REF);
                    boolean hit = false;
                    for (int k = 0; k < stormCount; k++) {
                        CloudField.Storm storm = storms.get(k);
                        double rr = reach[k];
                        // Skips storms whose top lies more than 8 blocks below y or whose reach
                        // square misses the sample.
                        if (y > stormTop[k] + 8.0D || Math.abs(fx - storm.x()) > rr || Math.abs(fz - storm.z()) > rr) continue;
                        if (CloudField.inside(CloudField.puffs(storm), fx, y, fz)) {
                            hit = true;
                            break;
                        }
                    }
                    if (hit) {
                        // A hit at y = 620 stores (620 - 300) / 2800 ≈ 0.114; no hit leaves 0.
                        value = (float) ((y - 300.0D) / RANGE);
                        break;
                    }
                }
                map.values[iy * SIZE + ix] = value;
            }
        }
        return map;
    }

    private CloudSelfShadow() {
    }
}
