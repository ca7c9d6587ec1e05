/*
 * Eases a per-tick haze value toward a target between the table's hazeDry and 1, using the
 * strongest of three drivers: time of day, rain and spore amount. tick must run once per client
 * tick, because the rain fade counts ticks and both smoothing steps move a fixed fraction per
 * call. clear returns everything to the start state of no rain and no spores.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/** 环境雾浓：干爽时通透，清晨、雨中/雨后与孢子粉使其渐浓。 */
public final class AirHaze {

    /** 浓度平滑：每 tick 向目标靠近差值的 1/40 */
    private static final float SMOOTH_TICKS = 40f;

    private static float haze = 1f;

    /** 孢子粉量（不小于 0） */
    private static float sporePercent;

    /** 平滑后的孢子粉量 */
    private static float sporeShown;

    /** 距上次大雨的 tick 数；起始取极大值表示未下过雨 */
    private static long sinceRain = Long.MAX_VALUE / 2;

    /** 当前孢子粉量 */
    static float sporePercent() { return sporePercent; }

    /** 当前雾浓 */
    public static float haze() { return haze; }

    /** 设置孢子粉量，负值按 0 计 */
    public static void setSporePercent(float value) {
        sporePercent = Math.max(0f, value);
    }

    static void clear() {
        haze = 1f;
        sporePercent = 0f;
        sporeShown = 0f;
        sinceRain = Long.MAX_VALUE / 2;
    }

    static void tick(ClientLevel level) {
        var table = DesignData.atmosphere();
        // dayTick is 0..23999: dry is 1 up to 2000, falls over 2000..3000, stays 0, then rises
        // over 22000..23000; e.g. 2500 gives 1 minus smooth(0.5).
        long dayTick = Math.floorMod(level.m_46468_(), 24000L);
        float dry;
        if (dayTick >= 22000L) {
            dry = SunLight.smooth(Mth.m_14036_((dayTick - 22000L) / 1000f, 0f, 1f));
        } else if (dayTick <= 2000L) {
            dry = 1f;
        } else {
            dry = 1f - SunLight.smooth(Mth.m_14036_((dayTick - 2000L) / 1000f, 0f, 1f));
        }
        // 雨强 > 0.2 时重置计时；雨后在 afterRainMinutes 分钟（×1200 tick）内逐渐消退
        float r = level.m_46722_(1f);
        // sinceRain starts at half of Long.MAX_VALUE and only grows while below it, so the counter
        // cannot overflow.
        if (r > 0.2f) sinceRain = 0;
        else if (sinceRain < Long.MAX_VALUE / 2) sinceRain++;
        // Math.max(1, …) keeps the divisor positive when afterRainMinutes is 0; with 5 minutes the
        // fade spans 6000 ticks, and afterRain never drops below the current rain strength.
        float fullDays = Math.max(1f, table.afterRainMinutes() * 1200f);
        float afterRain = 1f - SunLight.smooth(Mth.m_14036_(sinceRain / fullDays, 0f, 1f));
        afterRain = Math.max(r, afterRain);

        // 孢子粉量在 sporeHazeFrom 到 sporeHazeFull 之间渐入
        sporeShown += (sporePercent - sporeShown) * 0.05f;
        // sporeShown closes 5% of its gap to sporePercent each tick before being mapped onto the
        // 0..1 range.
        float spores = SunLight.smooth(Mth.m_14036_(
                (sporeShown - table.sporeHazeFrom()) / (table.sporeHazeFull() - table.sporeHazeFrom()), 0f, 1f));

        float target = table.hazeDry() + (1f - table.hazeDry())
                * Math.max(dry, Math.max(afterRain, spores));
        // With the 1/40 step, a target 0.4 above haze lifts it by 0.01 on the first tick.
        haze += (target - haze) / SMOOTH_TICKS;
    }

    private AirHaze() {}
}
