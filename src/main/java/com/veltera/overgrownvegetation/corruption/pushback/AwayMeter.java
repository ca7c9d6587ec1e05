/*
 * Measures how much energy a machine receives, averaged over fixed windows, and decides whether
 * linked producers keep it supplied. The owner reports each amount through received and calls tick
 * with the current energy, demand, production and stake positions; tick refreshes the producer
 * link every 200 ticks and closes windows. inflow, supplied and linked read the results, and reset
 * drops all state back to before the first window.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.ley.LeyGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * 設備の流入計。一定の窓ごとに受け取った量を平均し、発電機から足りているかを判定する。
 */
public final class AwayMeter {
    /** 発電機とのつながりを調べ直す間隔 (tick)。 */
    private static final int LINK_CHECK_TICKS = 200;

    /** 0 より大きければ窓の長さ (tick) をこの値にする (テスト用)。 */
    public static int windowOverrideForTests;
    /** null でなければつながりの判定をこの値にする (テスト用)。 */
    public static Boolean linkedOverrideForTests;

    /**
     * Long.MIN_VALUE marks that no window has started yet.
     */
    private long windowStart = Long.MIN_VALUE;
    private int windowStartEnergy;
    private long received;
    /** 直前の窓の流入 [/t]。NaN はまだ窓が閉じていない。 */
    private double lastInflow = Double.NaN;
    private boolean linked;
    private long nextLinkCheck = Long.MIN_VALUE;
    /** 直前の窓での判定。null はまだ窓が閉じていない。 */
    private Boolean lastSupplied;

    public void received(int amount) {
        if (amount > 0) received += amount;
    }

    /** つながりを定期的に調べ直し、窓が閉じたら流入と足りているかを確定する。 */
    public void tick(ServerLevel level, int energy, int demand, int production, BlockPos... stakes) {
        long gameTime = level.m_46467_();
        // 時刻が巻き戻った場合も調べ直す
        if (gameTime >= nextLinkCheck || gameTime < nextLinkCheck - LINK_CHECK_TICKS) {
            nextLinkCheck = gameTime + LINK_CHECK_TICKS;
            linked = linkedOverrideForTests != null
                    ? linkedOverrideForTests : LeyGrid.producerFeeds(level, stakes);
        }
        // The first tick, or one before the window start, only opens a window, so amounts received
        // before it are discarded.
        if (windowStart == Long.MIN_VALUE || gameTime < windowStart) {
            startWindow(gameTime, energy);
            return;
        }
        double window = windowOverrideForTests > 0
                ? windowOverrideForTests : AbsentWards.designWindowTicks();
        if (gameTime - windowStart >= window) {
            // Receiving 400 over 200 ticks gives 2.0 per tick.
            lastInflow = (double) received / (gameTime - windowStart);
            // Supplied when linked and energy either held steady over the window or covers demand
            // minus production.
            lastSupplied = linked && (energy >= windowStartEnergy
                    || energy >= demand - production);
            startWindow(gameTime, energy);
        }
    }

    private void startWindow(long gameTime, int energy) {
        windowStart = gameTime;
        windowStartEnergy = energy;
        received = 0;
    }

    /** 直前の窓の流入。最初の窓が閉じる前は、20 tick 以上経っていれば途中の平均を返す。 */
    public double inflow(long gameTime) {
        if (!Double.isNaN(lastInflow)) return lastInflow;
        long elapsed = gameTime - windowStart;
        // Before the first window closes, fewer than 20 elapsed ticks read as 0, to avoid noisy
        // short averages.
        return windowStart == Long.MIN_VALUE || elapsed < 20 ? 0.0 : (double) received / elapsed;
    }

    public boolean supplied(int energy, int demand, int production) {
        // The latest link check still applies, so losing the link turns a supplied result false
        // before the next window closes.
        if (lastSupplied != null) return lastSupplied && linked;
        return linked && energy >= demand - production;
    }

    public boolean linked() {
        return linked;
    }

    public void reset() {
        windowStart = Long.MIN_VALUE;
        received = 0;
        lastInflow = Double.NaN;
        lastSupplied = null;
        nextLinkCheck = Long.MIN_VALUE;
    }
}
