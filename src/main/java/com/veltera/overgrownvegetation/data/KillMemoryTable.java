/*
 * Builds an immutable table of kill-memory tuning values from an optional Gson-bound Json holder.
 * Missing fields take defaults, each value is clamped, and dangerMaxKills is kept no lower than
 * dangerMinKills. A null input yields the shared DEFAULT.
 */
package com.veltera.overgrownvegetation.data;

import javax.annotation.Nullable;

/**
 * 京観の殺戮記憶の調整量を読む表。殺戮数は時間で指数減衰し（半減期）、近くの京観へ受け渡される。
 */
public final class KillMemoryTable {

    public static final KillMemoryTable DEFAULT = new KillMemoryTable(null);

    /** 殺戮数の半減期（日）。 */
    public final double halfLifeDays;
    /** 警戒域の京観のトゲ比が上がり始める実効殺戮数。 */
    public final int dangerMinKills;
    /** 警戒域の京観のトゲ比がトゲ苗木タグ全体にまで上がる実効殺戮数（下限以上の値）。 */
    public final int dangerMaxKills;
    /** 殺戮数を受け渡す京観のチャンク距離。 */
    public final int mergeChunks;
    /** 警戒域と見なす距離（ブロック）。 */
    public final double dangerBlocks;

    private KillMemoryTable(@Nullable Json json) {
        Json j = json != null ? json : new Json();
        // Floored at 0.01 days, so the half-life is never 0.
        this.halfLifeDays = Math.max(0.01, nn(j.halfLifeDays, 1.0));
        this.dangerMinKills = Math.max(1, j.dangerMinKills != null ? j.dangerMinKills : 10);
        // Read after dangerMinKills: with a minimum of 20 and the maximum unset (13), the maximum
        // becomes 20.
        this.dangerMaxKills = Math.max(this.dangerMinKills, j.dangerMaxKills != null ? j.dangerMaxKills : 13);
        // Clamped to 0 through 8; null gives 3 and 12 gives 8.
        this.mergeChunks = Math.max(0, Math.min(8, j.mergeChunks != null ? j.mergeChunks : 3));
        this.dangerBlocks = Math.max(1.0, nn(j.dangerBlocks, 64.0));
    }

    /**
     * Missing or non-finite values take the default; negative values become 0.
     */
    private static double nn(@Nullable Double v, double def) {
        return v == null || !Double.isFinite(v) ? def : Math.max(0.0, v);
    }

    public static KillMemoryTable fromJson(@Nullable Json json) {
        return json == null ? DEFAULT : new KillMemoryTable(json);
    }

    public static final class Json {
        public Double halfLifeDays;
        public Integer dangerMinKills;
        public Integer dangerMaxKills;
        public Integer mergeChunks;
        public Double dangerBlocks;
    }
}
