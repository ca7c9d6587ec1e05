package com.veltera.overgrownvegetation.client.atmosphere;

/**
 * 霧の層の数式だけを集めた計算。床で濃く、上へ行くほど指数関数的に薄くなる
 * 層を扱う。床より下は密度 1 のまま固定する。
 */
public final class MistLayer {
    private MistLayer() {}

    /** 床から height の高さでの層の密度。床より下は 1。 */
    public static double density(double height, double falloff) {
        // Below the floor the density stays at 1. Above it, falloff 0.1 at height 10 gives exp(-1)
        // ≈ 0.37.
        return height <= 0 ? 1 : Math.exp(-falloff * height);
    }

    // density の不定積分。床より下は密度 1 なので高さに比例し、床の上では
    // -exp(-k h)/k になる。床で両者がつながるよう定数 -1/k をそろえてある。
    static double antiderivative(double height, double falloff) {
        // Both branches give -1/falloff at height 0, so differences taken across the floor stay
        // continuous.
        return height <= 0 ? height - 1 / falloff : -Math.exp(-falloff * height) / falloff;
    }

    /**
     * [hFrom, hTo] の区間での密度の平均に weight をかけた値。区間がごく短いときは
     * 中点の密度で代える。
     */
    public static double segment(double hFrom, double hTo, double weight, double falloff) {
        double span = hTo - hFrom;
        // Spans under 0.05 would divide by a width near zero, so the midpoint value is used
        // instead. A reversed span works too, since both signs flip.
        if (Math.abs(span) < 0.05) return weight * density(0.5 * (hFrom + hTo), falloff);
        return weight * (antiderivative(hTo, falloff) - antiderivative(hFrom, falloff)) / span;
    }

    /** 地表より下に沈んだ深さを floor に対する割合 (0〜1) で返す。 */
    public static double inside(double bottomEarth, double floor) {
        return bottomEarth >= 0 ? 0 : Math.min(1, -bottomEarth / Math.max(0.01, floor));
    }

    /** topEarth が normal に達するまで、係数を 1 から boost へ上げていく。 */
    public static double aboveBoost(double topEarth, double boost, double normal) {
        // normal が 0 以下でも 0 で割らないよう下を掴む。
        double rise = Math.max(0, Math.min(1, topEarth / Math.max(0.01, normal)));
        return 1 + (boost - 1) * rise;
    }

    /**
     * 朝霧の濃さ。0 が霧なし、1 が最も濃い。22000〜23000 tick で立ち上がり、
     * 2000 tick まで続いて 3000 tick までに晴れる。立ち上がりと晴れ際は三次の
     * エルミート補間で滑らかに変える。
     */
    public static double morning(long dayTime) {
        long t = Math.floorMod(dayTime, 24000L);
        // For example, t 22500 gives smooth(0.5) = 0.5. Past 23000 the min holds it at 1.
        if (t >= 22000) return smooth(Math.min(1.0, (t - 22000) / 1000.0));
        if (t <= 2000) return 1;
        return 1 - smooth(Math.min(1.0, (t - 2000) / 1000.0));
    }

    /**
     * 朝の番号。夜明け前の朝霧が日付をまたいでも同じ番号になるよう、
     * 20000 tick を境に数える。
     */
    public static long morningIndex(long gameTime) {
        // Adding 4000 moves the day boundary to tick 20000. 19999 gives 0, and 20000 to 43999 give
        // 1, so one dawn keeps one number.
        return Math.floorDiv(gameTime + 4000, 24000);
    }

    /** その朝の霧の量を floor 以上 1 未満で返す。朝ごとに決まる擬似乱数。 */
    public static double morningAmount(long day, double floor) {
        // The day number is mixed into 64 scrambled bits, so neighbouring days give unrelated
        // amounts.
        long s = (day * 0x9E3779B97F4A7C15L) ^ 0x6D6973742D6D6F72L;
        s = (s ^ (s >>> 30)) * 0xBF58476D1CE4E5B9L;
        s = (s ^ (s >>> 27)) * 0x94D049BB133111EBL;
        s = s ^ (s >>> 31);
        // The top 53 bits make u uniform in [0, 1), so the result never reaches 1.
        double u = (s >>> 11) * (1.0 / (1L << 53));
        return floor + (1 - floor) * u;
    }

    /**
     * 0 maps to 0 and 1 maps to 1, with zero slope at both ends. Callers clamp t to 0..1.
     */
    static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }
}
