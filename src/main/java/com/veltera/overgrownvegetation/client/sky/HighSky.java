/*
 * Works out two camera-height factors in refresh() and stores them in volatile fields, so
 * clarity() and altitude() return whatever the last refresh computed. Clarity is 0 unless the sky
 * table enables it, voxel clouds are active, a level and game renderer exist, and the dimension
 * has sky light. clearSky() and clearFog() blend the packed clear colours toward deep blues by the
 * altitude factor, scaled down by each colour's own maximum mix.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SkyTable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * 高度に応じて空と霧の色を濃い青へ寄せる。
 * 値は refresh() でまとめて計算し、取得側はキャッシュを読むだけ。
 */
public final class HighSky {

    public static final int CLEAR_SKY = 0x78A7FF;   // 晴天の空の色
    public static final int CLEAR_FOG = 0xC0D8FF;   // 晴天の霧の色
    public static final int DEEP_SKY = 0x2C55D8;    // 高空の濃い空の色
    public static final int DEEP_FOG = 0x6E95E0;    // 高空の霧の色
    /** 空の色を濃い青へ寄せる最大の割合 */
    public static final float DEEP_SKY_MIX = 0.85f;
    /** 霧の色を濃い青へ寄せる最大の割合 */
    public static final float DEEP_FOG_MIX = 0.75f;
    /** この高さの間で濃い青へ寄せていく */
    public static final double DEEP_FROM = 450;
    public static final double DEEP_TO = 3200;

    /**
     * Both caches read 0 until refresh() first runs.
     */
    private static volatile float clarityCache = 0f;
    private static volatile float altitudeCache = 0f;

    private static float computeClarity() {
        SkyTable t = DesignData.sky();
        if (t.highSkyClarity <= 0 || !VoxelClouds.isActive()) return 0f;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91063_ == null) return 0f;
        if (!mc.f_91073_.m_6042_().f_223549_()) return 0f;
        double y = mc.f_91063_.m_109153_().m_90583_().f_82480_;
        // The camera's position between the table's two heights, clamped to [0, 1], smoothed, and
        // scaled by the table's clarity.
        float across = Mth.m_14036_((float) ((y - t.highSkyClearFrom) / (t.highSkyClearTo - t.highSkyClearFrom)), 0f, 1f);
        return t.highSkyClarity * SunLight.smooth(across);
    }

    /**
     * Must be called before the getters are read in a frame, or they return the previous frame's
     * values.
     */
    static void refresh() {
        clarityCache = computeClarity();
        altitudeCache = computeAltitude();
    }

    /** カメラの高さによる空の晴れ具合 */
    public static float clarity() { return clarityCache; }

    private static float computeAltitude() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91063_ == null) return 0f;
        double y = mc.f_91063_.m_109153_().m_90583_().f_82480_;
        // A camera at y 1825 is halfway between DEEP_FROM and DEEP_TO, which gives 0.5 before
        // smoothing.
        float across = Mth.m_14036_((float) ((y - DEEP_FROM) / (DEEP_TO - DEEP_FROM)), 0f, 1f);
        return SunLight.smooth(across);
    }

    public static float altitude() { return altitudeCache; }

    /** 空全体の色 */
    public static int clearSky() { return lerpColor(altitude() * DEEP_SKY_MIX, CLEAR_SKY, DEEP_SKY); }

    /** 霧の色 */
    public static int clearFog() { return lerpColor(altitude() * DEEP_FOG_MIX, CLEAR_FOG, DEEP_FOG); }

    /**
     * Blends the three 8-bit channels separately, rounds them, and repacks them, so any bits above
     * 24 are dropped. At t 0.5 from CLEAR_SKY to DEEP_SKY, red 120→44 gives 82, green 167→85 gives
     * 126, and blue 255→216 rounds 235.5 to 236.
     */
    public static int lerpColor(float t, int a, int b) {
        int r = Math.round(Mth.m_14179_(t, a >> 16 & 0xff, b >> 16 & 0xff));
        int g = Math.round(Mth.m_14179_(t, a >> 8 & 0xff, b >> 8 & 0xff));
        int bl = Math.round(Mth.m_14179_(t, a & 0xff, b & 0xff));
        return (r << 16) | (g << 8) | bl;
    }

    private HighSky() {}

}
