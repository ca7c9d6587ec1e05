/*
 * Sets how hard each scheduled rain falls: kind picks a fixed level from the window's start tick,
 * and ramp eases it near both ends. global multiplies the two for the window running now, keeps
 * NORMAL when the schedule is not in use, and raises thunder to at least HEAVY.
 */
package com.veltera.overgrownvegetation.sky;

import net.minecraft.world.level.Level;

/**
 * 雨の強さ。予定された雨ごとに弱・普通・強のどれかを割り振り、
 * 雨の始まりと終わりでなだらかに変化させる。
 */
public final class RainIntensity {

    private RainIntensity() {
    }

    public static final float LIGHT = 0.30F;
    public static final float NORMAL = 0.60F;
    public static final float HEAVY = 0.90F;

    /** 弱い雨・強い雨になる割合。残りが普通。 */
    static final float SHARE_LIGHT = 0.35F;
    static final float SHARE_HEAVY = 0.25F;

    /** 始まり・終わりの変化にかけるtick数と、その間の最小倍率。 */
    static final float RAMP_TICKS = 2000.0F;
    static final float RAMP_FLOOR = 0.45F;

    /**
     * この雨の強さ(LIGHT/NORMAL/HEAVY)。雨の開始時刻のハッシュで決まる。
     */
    public static float kind(CloudWeather.Rain rain) {
        // 開始時刻をsplitmix64で混ぜ、上位24bitを0〜1にする
        long z = rain.from() * 0x9E3779B97F4A7C15L + 23070L;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        z = z ^ (z >>> 31);
        // The top 24 bits divided by 2^24 give x in [0,1): below 0.35 is LIGHT, 0.35 to 0.75 is
        // NORMAL, and the top 0.25 is HEAVY. Only from is hashed, so the same window always gets
        // the same kind.
        float x = (z >>> 40) / (float) (1 << 24);
        return x < SHARE_LIGHT ? LIGHT : x < 1.0F - SHARE_HEAVY ? NORMAL : HEAVY;
    }

    /** 雨の始まりと終わりでの倍率(RAMP_FLOOR〜1、smoothstep)。 */
    public static float ramp(CloudWeather.Rain rain, double time) {
        // The distance to the nearer edge is divided by 2000 and clamped to 0..1. At 500 ticks
        // into a long rain, x is 0.25, smooth is 0.15625 and the factor is about 0.54.
        float x = (float) Math.max(0.0, Math.min(1.0,
                Math.min((time - rain.from()) / RAMP_TICKS, (rain.to() - time) / RAMP_TICKS)));
        float smooth = x * x * (3.0F - 2.0F * x);
        return RAMP_FLOOR + (1.0F - RAMP_FLOOR) * smooth;
    }

    /**
     * 現在の雨の強さ。降っていなければ0。制御天気が使われていなければNORMAL。
     */
    public static float global(Level level, boolean raining, boolean thundering, float partialTick) {
        if (!raining) {
            return 0.0F;
        }
        float intensity = NORMAL;
        if (CloudWeather.scheduleActive(level)) {
            // When no window covers the time, NORMAL is kept even though the level reports rain.
            double time = (double) level.m_46468_() + partialTick;
            CloudWeather.Rain rain = CloudWeather.rainAt((long) time);
            if (rain != null) {
                intensity = kind(rain) * ramp(rain, time);
            }
        }
        // 雷は豪雨以下にしない
        return thundering ? Math.max(intensity, HEAVY) : intensity;
    }

    /** 強さをNORMALが1になるように換算する。 */
    public static float normalized(float intensity) {
        // LIGHT maps to 0.5 and HEAVY to 1.5.
        return intensity / NORMAL;
    }
}
