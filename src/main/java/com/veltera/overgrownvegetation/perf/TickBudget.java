/*
 * Keeps a per-tick time budget for deferrable jobs in static rings of WINDOW slots, one slot per
 * tick. At tick start, onServerTickPre clears the current slot and averages up to AVERAGE_TICKS
 * earlier entries of previous, minus the deferrable time recorded for those ticks. The cap is the
 * configured target minus that baseline, never below MIN_CAP_NANOS, and unlimited when the budget
 * is off or under a GameTestServer. A job calls mayStart and then begin, checks timeLeft or spend
 * while it works, and finishes with end, which adds its time to the job rings and, if deferrable,
 * to spentNanos. The remaining methods read the rings for reporting; all state is plain static
 * fields without synchronization.
 */
package com.veltera.overgrownvegetation.perf;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionDropSuppressor;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 每 tick deferrable 预算账本与开始前闸门。{@link ServerTickEvent.Pre} 根据最近若干 tick 的
 * 服务端耗时（扣除其中的 deferrable 耗时）计算基线与本 tick 上限；deferrable 任务开始前用
 * {@link #mayStart} 放行或跳过当轮；{@link ServerTickEvent.Post} 之后的耗时不计入 deferrable 总账。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TickBudget {
    /**
     * Ring length in ticks; the reporting sums run over all WINDOW slots, so they cover the last
     * 100 ticks.
     */
    public static final int WINDOW = 100;
    static final int AVERAGE_TICKS = 20;
    /** 40 tick 内未执行过的 deferrable 任务不再被暂缓，防止永久饿死。 */
    static final int STARVE_TICKS = 40;
    /**
     * A floor of 0.5 ms, so deferrable jobs still get some time when the baseline alone exceeds
     * the target.
     */
    static final long MIN_CAP_NANOS = 500_000L;

    private static final int JOBS = PerfJob.values().length;
    /**
     * Rows are indexed by job ordinal and columns by ring slot.
     */
    private static final long[][] JOB_NANOS = new long[JOBS][WINDOW];
    private static final int[][] JOB_UNITS = new int[JOBS][WINDOW];
    private static final int[][] JOB_HELD = new int[JOBS][WINDOW];
    /**
     * Tick of the job's last end call with units > 0. It is 0 until then, so the job counts as not
     * run recently once tick reaches STARVE_TICKS.
     */
    private static final int[] LAST_RUN = new int[JOBS];
    /** 每 tick（Post 之前）的 deferrable 耗时，计算基线时从整 tick 耗时中扣除。 */
    private static final long[] DEFERRABLE_NANOS = new long[WINDOW];

    /** Post 之后的 deferrable 耗时仍计入 spentNanos，但不计入 DEFERRABLE_NANOS。 */
    private static boolean inPost;
    private static int tick;
    private static int slot;
    private static boolean active;
    private static long capNanos = Long.MAX_VALUE;
    private static long headroomNanos = Long.MAX_VALUE;
    private static long baseNanos;
    private static long spentNanos;
    /** 当前 deferrable 任务的截止绝对时间点；{@link Long#MAX_VALUE} 表示不限时。 */
    private static long jobDeadline = Long.MAX_VALUE;

    private TickBudget() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTickPre(ServerTickEvent.Pre event) {
        MinecraftServer server = event.getServer();
        tick = server.m_129921_();
        // floorMod keeps the slot within 0..99 even if the tick count is negative.
        slot = Math.floorMod(tick, WINDOW);
        // The slot still holds figures from WINDOW ticks ago, so it must be zeroed before this
        // tick accumulates into it.
        for (int i = 0; i < JOBS; i++) {
            JOB_NANOS[i][slot] = 0;
            JOB_UNITS[i][slot] = 0;
            JOB_HELD[i][slot] = 0;
        }
        DEFERRABLE_NANOS[slot] = 0;
        spentNanos = 0;
        inPost = false;
        jobDeadline = Long.MAX_VALUE;
        // Clearing the periodic-job flag and the deadline here keeps state left by an unfinished
        // job from carrying into the new tick.
        CorruptionDropSuppressor.setInPeriodicJob(false);

        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        active = config.tickBudgetEnabled.get() && !(server instanceof GameTestServer);
        long[] previous = server.f_129748_;
        // Using tick - 1 limits samples to earlier ticks: there are none at tick 1, four at tick
        // 5, and twenty from tick 21 on.
        int samples = Math.min(AVERAGE_TICKS, tick - 1);
        // With no samples, the budget is unlimited and baseNanos keeps its previous value.
        if (samples <= 0) {
            capNanos = Long.MAX_VALUE;
            headroomNanos = Long.MAX_VALUE;
            return;
        }
        long wholeNanos = 0;
        long deferrableCurrent = 0;
        for (int i = 1; i <= samples; i++) {
            // Reads the slot of the i-th previous tick with the same ring index as
            // DEFERRABLE_NANOS, so both sums cover the same ticks.
            int index = Math.floorMod(tick - i, WINDOW);
            wholeNanos += previous[index];
            deferrableCurrent += DEFERRABLE_NANOS[index];
        }
        // Example: 20 samples summing 600 ms, with 100 ms of that deferrable, give a base of 25
        // ms. A 50 ms target then gives headroom and a cap of 25 ms, while a 52 ms base gives
        // headroom of -2 ms and a cap of 0.5 ms.
        baseNanos = Math.max(0L, (wholeNanos - deferrableCurrent) / samples);
        headroomNanos = (long) (config.tickBudgetTargetMspt.get() * 1_000_000.0) - baseNanos;
        // When inactive, headroomNanos is still computed for reporting, but capNanos is unlimited,
        // so mayStart never holds a job.
        capNanos = active ? Math.max(MIN_CAP_NANOS, headroomNanos) : Long.MAX_VALUE;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTickPost(ServerTickEvent.Post event) {
        inPost = true;
    }

    public static long thisTickDeferrableNanos() {
        return DEFERRABLE_NANOS[slot];
    }

    public static String thisTickTopJob() {
        // Strict > keeps the lowest ordinal on ties, and the method returns - when every job spent
        // 0 ns this tick; otherwise a job that used 3.24 ms gives its name followed by :3.2.
        int best = -1;
        long bestNanos = 0;
        for (int i = 0; i < JOBS; i++) {
            if (JOB_NANOS[i][slot] > bestNanos) {
                bestNanos = JOB_NANOS[i][slot];
                best = i;
            }
        }
        return best < 0 ? "-" : PerfJob.values()[best].name()
                + String.format(Locale.ROOT, ":%.1f", bestNanos / 1_000_000.0);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the rings and limits so that a following server start begins from empty history;
        // tick, slot and baseNanos are overwritten by the next Pre.
        for (int i = 0; i < JOBS; i++) {
            Arrays.fill(JOB_NANOS[i], 0L);
            Arrays.fill(JOB_UNITS[i], 0);
            Arrays.fill(JOB_HELD[i], 0);
            LAST_RUN[i] = 0;
        }
        Arrays.fill(DEFERRABLE_NANOS, 0L);
        capNanos = Long.MAX_VALUE;
        headroomNanos = Long.MAX_VALUE;
        spentNanos = 0;
        jobDeadline = Long.MAX_VALUE;
    }

    // 任务开始闸门
    // =========================================================================

    /**
     * deferrable 任务开始前的闸门。
     *
     * <p>返回 true 放行；false 表示本 tick 上限已用尽且该任务在 {@link #STARVE_TICKS} tick 内
     * 执行过，跳过本轮并计入 held。非 deferrable 任务始终放行。
     *
     * @param job 任务枚举
     */
    public static boolean mayStart(PerfJob job) {
        // Example: with a 2 ms cap and 2.1 ms already spent, a deferrable job last run at tick 100
        // is held at tick 130 (30 < 40) but allowed at tick 140.
        if (job.deferrable && spentNanos >= capNanos && tick - LAST_RUN[job.ordinal()] < STARVE_TICKS) {
            JOB_HELD[job.ordinal()][slot]++;
            return false;
        }
        return true;
    }

    // 截止时间
    // =========================================================================

    /** 开始一次任务：按剩余预算设定截止时间，标记周期任务进行中，返回开始纳秒。 */
    public static long begin() {
        long start = System.nanoTime();
        // When spentNanos already reaches capNanos, the remaining time clamps to 0, so the
        // deadline equals start and timeLeft is false at once. begin takes no job, so
        // non-deferrable jobs get the same deadline.
        jobDeadline = capNanos == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : start + Math.max(0, capNanos - spentNanos);
        CorruptionDropSuppressor.setInPeriodicJob(true);
        return start;
    }

    /** 未设截止时恒真，否则比较当前时钟与截止时间。 */
    public static boolean timeLeft() {
        return jobDeadline == Long.MAX_VALUE || System.nanoTime() < jobDeadline;
    }

    /** 计数器减一；每 64 项检查一次截止时间，超时返回 0。 */
    public static int spend(int counter) {
        int next = counter - 1;
        // Example: counter 65 gives next 64, whose low six bits are 0, so the clock is read and 0
        // is returned if time is up; counter 66 returns 65 without reading the clock.
        return (next & 63) != 0 || timeLeft() ? next : 0;
    }

    // 任务收尾记账
    // =========================================================================

    /**
     * 任务收尾记账：累加本任务耗时与工作量；deferrable 任务同时计入本 tick 已用预算。
     *
     * @param job   任务枚举
     * @param start 配对 {@link #begin()} 返回的开始纳秒
     * @param units 本次实际工作量；0 时不更新 LAST_RUN
     */
    public static void end(PerfJob job, long start, int units) {
        long elapsed = System.nanoTime() - start;
        int idx = job.ordinal();
        JOB_NANOS[idx][slot] += elapsed;
        JOB_UNITS[idx][slot] += units;
        if (job.deferrable) {
            // spentNanos includes time spent after Post, so mayStart still sees it for jobs later
            // in the same tick.
            spentNanos += elapsed;
            if (!inPost) {
                // Post 之后的耗时不计入本 tick 的 deferrable 总账。
                DEFERRABLE_NANOS[slot] += elapsed;
            }
        }
        // A run that did no work leaves LAST_RUN unchanged, so it does not reset the starvation
        // count.
        if (units > 0) {
            LAST_RUN[idx] = tick;
        }
        // Resetting the deadline and the flag makes timeLeft true again outside a job.
        jobDeadline = Long.MAX_VALUE;
        CorruptionDropSuppressor.setInPeriodicJob(false);
    }

    // 观察口
    // =========================================================================

    public static boolean active() {
        return active;
    }

    public static long capNanos() {
        return capNanos;
    }

    public static long headroomNanos() {
        return headroomNanos;
    }

    public static long baseNanos() {
        return baseNanos;
    }

    /**
     * Divides by the full WINDOW, counting cleared or unfilled slots as 0 and including the
     * current, partial tick.
     */
    public static double averageNanos(PerfJob job) {
        long sum = 0;
        for (long value : JOB_NANOS[job.ordinal()]) {
            sum += value;
        }
        return sum / (double) WINDOW;
    }

    public static long maxNanos(PerfJob job) {
        long max = 0;
        for (long value : JOB_NANOS[job.ordinal()]) {
            max = Math.max(max, value);
        }
        return max;
    }

    public static int units(PerfJob job) {
        int sum = 0;
        for (int value : JOB_UNITS[job.ordinal()]) {
            sum += value;
        }
        return sum;
    }

    public static int held(PerfJob job) {
        int sum = 0;
        for (int value : JOB_HELD[job.ordinal()]) {
            sum += value;
        }
        return sum;
    }

    /**
     * Sums the per-job averages, which include time spent after Post, unlike DEFERRABLE_NANOS.
     */
    public static double averageDeferrableNanos() {
        double nanos = 0;
        for (PerfJob job : PerfJob.values()) {
            if (job.deferrable) {
                nanos += averageNanos(job);
            }
        }
        return nanos;
    }
}
