package com.veltera.overgrownvegetation.corruption;

/**
 * Pure math of the ledger spread.
 */
public final class LedgerSpreadMath {

    public static final long TICKS_PER_DAY = 24000L;

    /** Ticks from {@code now} until {@code due}, never negative. */
    public static long phaseDelay(long now, long due) {
        // With now 30000 and due 24000, this gives 0 rather than -6000.
        return Math.max(0L, due - now);
    }

    private LedgerSpreadMath() {
    }
}
