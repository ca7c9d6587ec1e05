package com.veltera.overgrownvegetation.util;

/**
 * サービスごとの tick オフセットをまとめた定義。
 *
 * 使い方:
 *   if (TickPhases.isDue(tick, MY_OFFSET, MY_PERIOD)) { ... }
 */
public final class TickPhases {

    // ----- 各サービスの tick オフセット -----

    public static final int BIOME_CREEP = 7;

    public static final int BUILD_CORROSION = 17;

    public static final int SWAMP_FLOODER = 29;

    public static final int SPORE_BIOME_SWEEP = 41;

    public static final int OUTSIDE_INVADER_SPAWN = 30;

    public static final int ECOSYSTEM_DEFENSE = 143;

    public static final int TD_EVENT = 13;

    /** (tick + offset) が period で割り切れる tick なら true。 */
    public static boolean isDue(long tick, int offset, long period) {
        // floorMod keeps the result in [0, period) even when tick + offset is negative. period
        // must not be zero. Example: tick 93, offset 7, period 20 gives 100 mod 20 = 0, so it is
        // due.
        long rel = Math.floorMod(tick + offset, period);
        return rel == 0;
    }

    /** (tick + offset) の周期内での位置。 */
    public static long offsetInCycle(long tick, int offset, long period) {
        return Math.floorMod(tick + offset, period);
    }

    private TickPhases() {}
}
