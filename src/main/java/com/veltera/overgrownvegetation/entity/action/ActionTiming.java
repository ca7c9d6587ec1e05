/*
 * Stores four phase lengths in ticks and turns them into boundaries counted from the start of
 * lead: execute starts at lead+windup, recover starts after execute, and the action ends after
 * recover. Example: ofSeconds(5, 0.5, 0.25, 1.0) gives windup 10, execute 5 and recover 20, so the
 * boundaries are 15, 20 and 40.
 */
package com.veltera.overgrownvegetation.entity.action;

/**
 * 攻撃のフェーズ境界（ティック）。
 * tick（lead開始）からの通しカウンタで判定する。秒→ティック変換は20倍。
 */
public record ActionTiming(int lead, int windup, int execute, int recover) {

    /**
     * Rejecting negative lengths keeps the boundaries in ascending order, which phaseAt depends
     * on.
     */
    public ActionTiming {
        if (lead < 0 || windup < 0 || execute < 0 || recover < 0) {
            throw new IllegalArgumentException("負の長さ");
        }
    }

    /** leadはティック、windup/execute/recoverは秒（×20でティックへ丸め） */
    public static ActionTiming ofSeconds(int lead, double windupSec, double executeSec, double recoverSec) {
        // Example: 0.33 s becomes 6.6, which rounds to 7 ticks.
        return new ActionTiming(
                lead,
                (int) Math.round(windupSec * 20),
                (int) Math.round(executeSec * 20),
                (int) Math.round(recoverSec * 20));
    }

    public int executeStart() {
        return lead + windup;
    }

    public int recoverStart() {
        return executeStart() + execute;
    }

    public int total() {
        return recoverStart() + recover;
    }

    /** 通しtickの位置のフェーズ。[total] 以降とleadは {@link ActionPhase#DONE}／{@link ActionPhase#WINDUP} */
    public ActionPhase phaseAt(int tick) {
        if (tick < executeStart()) return ActionPhase.WINDUP; // leadも含めて予告扱い
        if (tick < recoverStart()) return ActionPhase.EXECUTE;
        if (tick < total()) return ActionPhase.RECOVER;
        return ActionPhase.DONE;
    }

    /** 指定フェーズの進捗0..1 */
    public float progress(int tick, ActionPhase phase) {
        int start;
        int len;
        switch (phase) {
            // Windup progress starts at tick 0, so lead counts toward it.
            case WINDUP -> { start = 0; len = executeStart(); }
            case EXECUTE -> { start = executeStart(); len = this.execute; }
            case RECOVER -> { start = recoverStart(); len = this.recover; }
            default -> { return 1.0F; }
        }
        // A zero-length phase jumps from 0 straight to 1 at its start tick.
        if (len <= 0) return tick >= start ? 1.0F : 0.0F;
        return Math.max(0.0F, Math.min(1.0F, (tick - start) / (float) len));
    }
}
