/*
 * Holds the settings read from cover.json and never changes them after construction. The
 * constructor takes a possibly-null Json whose boxed fields mirror the JSON keys. It replaces each
 * missing value with a default and clamps each given number into a fixed range, so the getters
 * return in-range values without further checks. Each max value in a min/max pair (hollow steps,
 * hollow bugs, settle seconds) is raised to at least its min. fromJson hands back the shared
 * DEFAULT for null input instead of building a new table.
 */
package com.veltera.overgrownvegetation.data;

import java.util.List;
import java.util.stream.IntStream;

/**
 * {@code cover.json} の設定値。未指定の値は既定値を使い、範囲外の値は範囲内へ丸める。
 */
public final class CoverTable {

    /**
     * Built from null input, so every field holds its default; fromJson(null) returns this same
     * instance.
     */
    public static final CoverTable DEFAULT = new CoverTable(null);

    /** JSON 形。フィールド名＝JSON キー。 */
    public static final class Json {
        /**
         * Boxed types and lists let Gson leave an absent key as null, which the constructor reads
         * as "use the default". This keeps a missing key apart from an explicit 0 or false.
         */
        public List<String> textures;
        public List<String> waterTextures;
        public List<String> seaTextures;
        public List<String> netherTextures;
        public Boolean rotate;
        public List<Double> mipCoverage;
        public Double push;
        public Integer peelDamage;
        public Integer peelParticles;
        public Double peelSpread;
        public Double peelSpeed;
        public Double lightKeep;
        public Double stuckChance;
        public Double chance;
        public Boolean encase;
        public Double creepPush;
        public Double creepSeconds;
        public Double baseDarken;
        public Integer skirtHeight;
        public Double skirtTallChance;
        public Double hollowChance;
        public Integer hollowMinStep;
        public Integer hollowMaxStep;
        public Double hollowReach;
        public Double hollowCooldownSeconds;
        public Integer hollowBugsMin;
        public Integer hollowBugsMax;
        public Double hollowEyesPerMinute;
        public Double hollowEyesSeconds;
        public Double settleMinSeconds;
        public Double settleMaxSeconds;
    }

    /** 空または未指定なら cover_1〜cover_25。 */
    private final List<String> textures;
    /**
     * Unlike textures, an explicitly empty list is kept as empty here; only null falls back to the
     * three default names.
     */
    private final List<String> waterTextures;
    private final List<String> seaTextures;
    /**
     * Defaults to an empty list when the key is absent.
     */
    private final List<String> netherTextures;
    /**
     * True unless the JSON says false explicitly.
     */
    private final boolean rotate;
    /** mipmap 各レベル（index 0＝レベル1）の被覆率（0..4、未指定は 1.0）。 */
    private final double[] mipCoverage;
    /**
     * Clamped to 0..0.1 with a default of 0.002; for example, 0.5 becomes 0.1 and -1 becomes 0.
     */
    private final double push;
    private final int peelDamage;
    private final int peelParticles;
    private final double peelSpread;
    private final double peelSpeed;
    private final double lightKeep;
    private final double stuckChance;
    private final double chance;
    private final boolean encase;
    private final double creepPush;
    private final double creepSeconds;
    private final double baseDarken;
    private final int skirtHeight;
    private final double skirtTallChance;

    private final double hollowChance;
    /**
     * At least 1; hollowMaxStep is kept at or above this value.
     */
    private final int hollowMinStep;
    private final int hollowMaxStep;

    private final double hollowReach;

    private final double hollowCooldownSeconds;
    private final int hollowBugsMin;
    private final int hollowBugsMax;
    private final double hollowEyesPerMinute;
    private final double hollowEyesSeconds;

    /**
     * settleMaxSeconds is kept at or above this value, so the pair always forms a valid range.
     */
    private final double settleMinSeconds;
    private final double settleMaxSeconds;

    private CoverTable(Json j) {
        // An empty Json stands in for null, so every field reads as null and takes its default;
        // DEFAULT is built this way.
        Json f = j != null ? j : new Json();
        // Null or empty input yields 25 generated names, cover_1 through cover_25. Otherwise the
        // list is copied unmodifiably, and List.copyOf throws NullPointerException if any entry is
        // null.
        this.textures = (f.textures != null && !f.textures.isEmpty())
                ? List.copyOf(f.textures) : IntStream.rangeClosed(1, 25).mapToObj(i -> "cover_" + i).toList();
        this.waterTextures = f.waterTextures != null ? List.copyOf(f.waterTextures)
                : List.of("water_algae_cover_a", "water_algae_cover_b", "water_algae_cover_c");
        this.seaTextures = f.seaTextures != null ? List.copyOf(f.seaTextures)
                : List.of("sea_algae_cover_a", "sea_algae_cover_b");
        this.netherTextures = f.netherTextures != null ? List.copyOf(f.netherTextures) : List.of();
        this.rotate = f.rotate == null || f.rotate;
        // Four mip levels start at 1.0. Entries beyond the fourth are ignored, and levels past the
        // end of a shorter list stay at 1.0. For example, [0.5, null, 9] gives {0.5, 1.0, 4.0,
        // 1.0}.
        double[] cov = {1.0, 1.0, 1.0, 1.0};
        if (f.mipCoverage != null) {
            for (int i = 0; i < cov.length && i < f.mipCoverage.size(); i++) {
                Double c = f.mipCoverage.get(i);
                cov[i] = c != null ? Math.max(0.0, Math.min(4.0, c)) : 1.0;
            }
        }
        this.mipCoverage = cov;
        this.push = f.push != null ? Math.max(0.0, Math.min(0.1, f.push)) : 0.002;
        this.peelDamage = f.peelDamage != null ? Math.max(0, f.peelDamage) : 1;
        this.peelParticles = f.peelParticles != null ? Math.max(0, f.peelParticles) : 12;
        this.peelSpread = f.peelSpread != null ? Math.max(0.0, f.peelSpread) : 0.35;
        this.peelSpeed = f.peelSpeed != null ? Math.max(0.0, f.peelSpeed) : 0.05;
        this.lightKeep = f.lightKeep != null ? Math.max(0.0, Math.min(1.0, f.lightKeep)) : 0.4;
        this.stuckChance = f.stuckChance != null ? Math.max(0.0, Math.min(1.0, f.stuckChance)) : 0.75;
        this.chance = f.chance != null ? Math.max(0.0, Math.min(1.0, f.chance)) : 0.7;
        this.encase = f.encase == null || f.encase;
        // Capped at 0.02, a tighter limit than push's 0.1.
        this.creepPush = f.creepPush != null ? Math.max(0.0, Math.min(0.02, f.creepPush)) : 0.003;
        this.creepSeconds = f.creepSeconds != null ? Math.max(0.0, f.creepSeconds) : 120.0;
        this.baseDarken = f.baseDarken != null ? Math.max(0.0, Math.min(1.0, f.baseDarken)) : 0.7;
        // Limited to 0..2, and the default is the top of that range; a value of 5 becomes 2.
        this.skirtHeight = f.skirtHeight != null ? Math.max(0, Math.min(2, f.skirtHeight)) : 2;
        this.skirtTallChance = f.skirtTallChance != null ? Math.max(0.0, Math.min(1.0, f.skirtTallChance)) : 0.3;
        this.hollowChance = f.hollowChance != null ? Math.max(0.0, Math.min(1.0, f.hollowChance)) : 0.125;
        this.hollowMinStep = f.hollowMinStep != null ? Math.max(1, f.hollowMinStep) : 2;
        // Depends on hollowMinStep being assigned on the line above. An explicit max below min is
        // raised to min, so min 5 with max 3 gives 5. A missing max uses 4, or min if min is
        // larger, so min 6 gives 6.
        this.hollowMaxStep = f.hollowMaxStep != null ? Math.max(hollowMinStep, f.hollowMaxStep) : Math.max(hollowMinStep, 4);
        this.hollowReach = f.hollowReach != null ? Math.max(0.0, f.hollowReach) : 4.0;
        this.hollowCooldownSeconds = f.hollowCooldownSeconds != null ? Math.max(0.0, f.hollowCooldownSeconds) : 30.0;
        this.hollowBugsMin = f.hollowBugsMin != null ? Math.max(0, f.hollowBugsMin) : 3;
        // Same ordering rule as the step pair. Min 8 with no max gives 8; min 3 with max 1 gives
        // 3.
        this.hollowBugsMax = f.hollowBugsMax != null ? Math.max(hollowBugsMin, f.hollowBugsMax) : Math.max(hollowBugsMin, 6);
        this.hollowEyesPerMinute = f.hollowEyesPerMinute != null ? Math.max(0.0, f.hollowEyesPerMinute) : 1.0;
        // Floored at 0.05 rather than 0, so this duration never reaches zero.
        this.hollowEyesSeconds = f.hollowEyesSeconds != null ? Math.max(0.05, f.hollowEyesSeconds) : 0.5;
        this.settleMinSeconds = f.settleMinSeconds != null ? Math.max(0.0, f.settleMinSeconds) : 300.0;
        // Raised to settleMinSeconds when needed. For example, a min of 1000 with no max gives
        // 1000 rather than the default 900.
        this.settleMaxSeconds = f.settleMaxSeconds != null
                ? Math.max(settleMinSeconds, f.settleMaxSeconds) : Math.max(settleMinSeconds, 900.0);
    }

    /**
     * Null input returns the shared DEFAULT; any other input builds a fresh table.
     */
    public static CoverTable fromJson(Json j) {
        return j == null ? DEFAULT : new CoverTable(j);
    }

    /**
     * The returned list cannot be modified, because it comes from List.copyOf, List.of or
     * Stream.toList.
     */
    public List<String> textures() { return textures; }

    public List<String> waterTextures() { return waterTextures; }

    public List<String> netherTextures() { return netherTextures; }

    public List<String> seaTextures() { return seaTextures; }

    public boolean rotate() { return rotate; }

    /** mipmap lv（1 始まり。範囲外は端のレベルへ丸める）の被覆率。 */
    public double mipCoverage(int lv) { return mipCoverage[Math.max(0, Math.min(mipCoverage.length - 1, lv - 1))]; }

    public double push() { return push; }

    public int peelDamage() { return peelDamage; }

    public int peelParticles() { return peelParticles; }

    public double peelSpread() { return peelSpread; }

    public double peelSpeed() { return peelSpeed; }

    public double lightKeep() { return lightKeep; }

    public double stuckChance() { return stuckChance; }

    public double chance() { return chance; }

    public boolean encase() { return encase; }

    public double creepPush() { return creepPush; }

    public double creepSeconds() { return creepSeconds; }

    public double baseDarken() { return baseDarken; }

    public int skirtHeight() { return skirtHeight; }

    public double skirtTallChance() { return skirtTallChance; }

    public double hollowChance() { return hollowChance; }

    public int hollowMinStep() { return hollowMinStep; }

    public int hollowMaxStep() { return hollowMaxStep; }

    public double hollowReach() { return hollowReach; }

    public double hollowCooldownSeconds() { return hollowCooldownSeconds; }

    public int hollowBugsMin() { return hollowBugsMin; }

    public int hollowBugsMax() { return hollowBugsMax; }

    public double hollowEyesPerMinute() { return hollowEyesPerMinute; }

    public double hollowEyesSeconds() { return hollowEyesSeconds; }

    public double settleMinSeconds() { return settleMinSeconds; }

    public double settleMaxSeconds() { return settleMaxSeconds; }
}
