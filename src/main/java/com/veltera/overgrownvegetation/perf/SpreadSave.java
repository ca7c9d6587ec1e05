/*
 * Holds two shared static counters, saved and ticks; the class cannot be instantiated.
 */
package com.veltera.overgrownvegetation.perf;

/** 保存计数与 tick 计数。 */
public final class SpreadSave {
    public static long saved, ticks;

    private SpreadSave() {
    }
}
