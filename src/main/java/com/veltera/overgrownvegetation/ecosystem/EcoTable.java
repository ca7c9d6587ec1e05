package com.veltera.overgrownvegetation.ecosystem;

import com.veltera.overgrownvegetation.ecosystem.life.EcoBehavior;
import com.veltera.overgrownvegetation.ecosystem.map.MapTable;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * 多様性(復興)の設定値。Json で欠けた項目は既定値で埋め、範囲外の値は丸める。
 */
public final class EcoTable {

    /** 多様性の仕組みを使うか。 */
    public final boolean enabled;

    /** 升の一辺(チャンク)＝2^cellShift。既定2（4×4）。0..5 に丸める。 */
    public final int cellShift;

    /** 1 升の満員の頭数。獲物と狩る側。既定12・4。 */
    public final int fullPrey;
    public final int fullHunter;

    /**
     * 満員分の不足が回復しきるまでの日数。1 tick あたりに戻す分は 満員頭数
     * ÷ {@code recoveryDays ×24000}。既定5日。
     */
    public final double recoveryDays;

    /**
     * 不足の種類ごとの重さ。既定 獲物1 : 狩る側2.5。
     */
    public final double weightPrey;
    public final double weightHunter;

    /** 多様性の基準値。{@code 1 - 不足(重みつき) / scale} を 0..1 に丸める。既定50。 */
    public final double scale;

    /** 多様性 0 の時の予算の倍率の下限（0..1）。既定0.5。 */
    public final double incomeFloor;

    /**
     * 0..1 に丸める確率。既定0.7。
     */
    public final double denChance;

    /**
     * 殺しとして数えるダメージ種類の ID。
     */
    public final List<String> countedDamageTypes;

    /** 地図の設定。 */
    public final MapTable map;

    public static final class Json {
        public Boolean enabled;
        public Integer cellShift;
        public Integer fullPrey;
        public Integer fullHunter;
        public Double recoveryDays;
        public Double weightPrey;
        public Double weightHunter;
        public Double scale;
        public Double incomeFloor;
        public Double denChance;
        public List<String> countedDamageTypes;
        /** 種別ごとの生態。 */
        public Map<String, EcoBehavior.Json> behavior;
        /** 地図の設定。 */
        public MapTable.Json map;
    }

    /**
     * Built from an empty Json, so every field takes its default. Each construction, this one
     * included, passes behavior to EcoBehavior.load.
     */
    public static final EcoTable DEFAULT = fromJson(null);

    private EcoTable(Json json) {
        // Only an explicit false turns the system off; a missing value means on.
        this.enabled = json.enabled == null || json.enabled;
        // 0..5 gives cells of 1..32 chunks and keeps the byte cast in EcoCellsSender lossless.
        this.cellShift = clamp(or(json.cellShift, 2), 0, 5);
        // At least 1, so dividing by full in build and the recovery rate in lackNow never divide
        // by zero.
        this.fullPrey = Math.max(1, or(json.fullPrey, 12));
        this.fullHunter = Math.max(1, or(json.fullHunter, 4));
        // At least 0.01 days, 240 ticks, so recoveryTicks is never zero.
        this.recoveryDays = Math.max(0.01, or(json.recoveryDays, 5.0));
        this.weightPrey = Math.max(0.0, or(json.weightPrey, 1.0));
        this.weightHunter = Math.max(0.0, or(json.weightHunter, 2.5));
        // A tiny positive floor keeps lack / scale finite.
        this.scale = Math.max(1.0e-6, or(json.scale, 50.0));
        this.incomeFloor = Math.max(0.0, Math.min(1.0, or(json.incomeFloor, 0.5)));
        this.denChance = Math.max(0.0, Math.min(1.0, or(json.denChance, 0.7)));
        // List.copyOf makes an unmodifiable copy and throws on a null element.
        this.countedDamageTypes = json.countedDamageTypes != null
                ? List.copyOf(json.countedDamageTypes)
                : List.of("overgrown_vegetation:autocannon", "overgrown_vegetation:barbed_wire");
        this.map = MapTable.fromJson(json.map);
        EcoBehavior.load(json.behavior);
    }

    public static EcoTable fromJson(@Nullable Json json) {
        return new EcoTable(json != null ? json : new Json());
    }

    /** 1升の一辺(チャンク)。 */
    public int cellChunks() {
        return 1 << cellShift;
    }

    /**
     * Kind 1 is the hunter; every other value is prey.
     */
    public int full(int kind) {
        return kind == 1 ? fullHunter : fullPrey;
    }

    public double weight(int kind) {
        return kind == 1 ? weightHunter : weightPrey;
    }

    private static int or(@Nullable Integer value, int fallback) {
        return value != null ? value : fallback;
    }

    private static double or(@Nullable Double value, double fallback) {
        // NaN and infinities fall back to the default before the clamps run. The Integer overload
        // has no such check.
        return value != null && Double.isFinite(value) ? value : fallback;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
