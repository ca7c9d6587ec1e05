package com.veltera.overgrownvegetation.entity.runner;

import net.minecraft.server.level.ServerLevel;

/**
 * 経路探索の共用予算（tick あたり {@link #BUDGET_NANOS} ナノ秒）。
 *
 * <p>{@link #tryStart} で始めてよいかを確かめ、{@link #spend} でかかった時間を払う。
 * その tick でまだ何も払っていなければ必ず通す。</p>
 */
public final class ChasePathBudget {

    /** 1 tick あたりの予算（ナノ秒）。 */
    public static final long BUDGET_NANOS = 2_000_000L;

    /**
     * No game time equals Long.MIN_VALUE, so the first roll always resets.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static long spent;

    /** 1 回の平均所要時間（ナノ秒）。0 なら未計測。 */
    private static long avgCall;

    /** tick が変われば払った分を 0 に戻す。 */
    private static void roll(ServerLevel level) {
        // The counters are static, so every caller shares one budget, keyed only on this level's
        // game time.
        long tick = level.m_46467_();
        if (tick != budgetTick) {
            budgetTick = tick;
            spent = 0L;
        }
    }

    /**
     * 平均 1 回分を払っても予算内か。足りなければ {@code deferred} を数えて false。
     */
    public static boolean tryStart(ServerLevel level) {
        roll(level);
        // With spent at 0 the first request in a tick always passes, even when avgCall alone is
        // over budget.
        if (spent > 0 && spent + avgCall > BUDGET_NANOS) {
            deferred++;
            return false;
        }
        return true;
    }

    /** かかった時間を予算から払い、統計を更新する。 */
    public static void spend(ServerLevel level, long nanos) {
        roll(level);
        // Example of the average update: 1,000,000 and a new 2,000,000 give 1,200,000.
        spent += nanos;
        // 平均は新しい値に 1/5 の重みで更新する。
        avgCall = avgCall == 0 ? nanos : (avgCall * 4 + nanos) / 5;

        calls++;
        ChasePathBudget.nanos += nanos;
        worst = Math.max(worst, nanos);
    }

    private ChasePathBudget() {}

    /** 1 回の最大所要時間（ナノ秒）。 */
    public static volatile long worst;
    /** 所要時間の累計（ナノ秒）。 */
    public static volatile long nanos;
    /** 予算切れで見送った回数。 */
    public static volatile long deferred;
    /** 払った回数。 */
    public static volatile long calls;

    /** 統計を 0 に戻す。 */
    public static void resetStats() { worst = nanos = deferred = calls = 0; }
}
