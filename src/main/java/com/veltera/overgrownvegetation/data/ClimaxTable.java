/*
 * Turns a parsed climax.json object tree, whose sections and fields may each be null, into an
 * immutable table of checked settings for biome spread, ley veins, the overgrown layer, deep
 * conversion, crystals, ores and erosion. The constructor replaces each missing section with an
 * empty instance, so every absent field falls back to its default. Numeric fields are clamped into
 * fixed ranges, booleans are read as opt-in or opt-out, and hex colour strings become packed
 * integers. Callers go through fromJson or DEFAULT and then read the accessors, and scale() maps
 * an erosion level onto 0 to 1 using the checked maxPercent.
 */
package com.veltera.overgrownvegetation.data;

/**
 * 極相・地下ディープバイオーム進化の設計値（{@code climax.json}）。検証済みの数値を保持する。
 *
 * <p>{@link #fromJson(Json)} は欠損・範囲外の値を安全な既定値や範囲内へ丸める。
 * 侵食レベル（0〜maxPercent）を {@code 0.0〜1.0} へ写す {@link #scale(double)} も持つ。</p>
 */
public final class ClimaxTable {

    // ---- JSON 形状（publicフィールド。未指定＝null＝既定値）----

    public static final class Json {
        /**
         * Any of these sections may be null or absent. The constructor then substitutes a fresh
         * empty instance, so the whole section takes its defaults.
         */
        public Biome biome;
        public LeyVeinJson leyVein;
        public OvergrownLayer overgrownLayer;
        public DeepConversion deepConversion;
        public Erosion erosion;
        public CrystalJson crystal;
        public OresJson ores;
    }

    /** 鉱床の設定。 */
    public static final class OresJson {
        public OreJson phloemite;
        public OreJson thylakite;
        /**
         * Clamped to 0 to 4 chunks and defaults to 1 when unset.
         */
        public Integer phloemiteChunkRadius;
    }

    /**
     * Raw per-ore values. ore() clamps them and builds the Ore record, which keeps minY <= peakY
     * <= maxY.
     */
    public static final class OreJson {
        public Integer veinsPerChunk;
        public Integer veinSize;
        public Integer minY;
        public Integer maxY;
        /** ピーク深度Y（minY〜maxY に丸められる）。 */
        public Double peakY;
    }

    /** 結晶の名所の設定。 */
    public static final class CrystalJson {
        public Double regionChance;
        public Integer spireSpacing;
        public Double spireChance;
        public Integer spireMinHeight;
        public Integer spireMaxHeight;
        public Double spireMaxRadius;
        public Double spireMaxTiltDegrees;
    }

    /**
     * Biome spread settings. minAgeDays is stored in ticks, and the brightness and plantTint
     * values are checked before they are kept.
     */
    public static final class Biome {
        public Integer neighborRadiusChunks;
        public Double minAgeDays;
        public Integer minPhase;
        public Integer checkIntervalTicks;
        /** 自然スポーンの有無（既定は無効）。 */
        public Boolean naturalSpawns;
        /**
         * Passed through clamp01, so it stays within 0 to 1 and defaults to 0.15.
         */
        public Double depthSpawnFloor;
        /** ディープバイオームの明るさ（0〜1）。 */
        public Double daylightBrightness;
        /** 植物を染めるティント色（16進）。 */
        public String plantTint;
    }

    /** 地中の葉脈（ley vein）パラメータ。 */
    public static final class LeyVeinJson {
        /**
         * cellSize has a floor of 16 and defaults to 192, width and warp cannot go negative, warp
         * is capped at 1, and depth is kept between 1 and 16.
         */
        public Double cellSize;
        public Double width;
        public Double warp;
        public Integer depth;
    }

    /** 地中の過繁茂層パラメータ。 */
    public static final class OvergrownLayer {
        public Double chance;
        public Boolean encase;
    }

    /** 深層バイオーム化パラメータ。 */
    public static final class DeepConversion {
        public Boolean enabled;
        public Integer blocksPerTick;
        public Boolean plants;
    }

    /** 葉脈の分布パラメータ。 */
    public record LeyVein(double cellSize, double width, double warp, int depth) {}

    /** 結晶の名所の分布パラメータ。 */
    public record Crystal(double regionChance, int spireSpacing, double spireChance,
                          int spireMinHeight, int spireMaxHeight, double spireMaxRadius,
                          double spireMaxTiltDegrees) {}

    /**
     * Erosion timing and limits. The nested effects, carrier and render sections each default
     * separately when null.
     */
    public static final class Erosion {
        public Integer gainIntervalTicks;
        public Double gainPerInterval;
        public Integer decayIntervalTicks;
        public Double decayPerInterval;
        /**
         * Raised to at least 1.0, so the divisor in scale() is always >= 1.
         */
        public Double maxPercent;
        public Effects effects;
        public Carrier carrier;
        public Render render;
    }

    /**
     * Every field here except gearContaminationBonus goes through clamp01. gearContaminationBonus
     * only has a floor of 0.
     */
    public static final class Effects {
        public Double maxHealthReduction;
        public Double maxFoodReduction;
        public Double xpReduction;
        public Double gearContaminationBonus;
        public Double foodRestoreReduction;
        public Double regenFoodFraction;
    }

    /**
     * The threshold and spore bonus only have a floor of 0. The spawn multiplier is kept at >=
     * 1.0, so it never lowers spawning.
     */
    public static final class Carrier {
        public Double thresholdPercent;
        public Double overgrownSpawnMultiplier;
        public Double sporeConcentrationBonus;
    }

    /**
     * tintColor is parsed as hex. Alpha is clamped to 0 to 1, stages to 1 to 8, and scale to 1.0
     * to 1.5.
     */
    public static final class Render {
        public String tintColor;
        public Double tintMaxAlpha;
        public Integer overlayStages;
        public Double overlayScale;
    }

    // ---- 検証済み値（publicアクセサ）----

    private final int neighborRadiusChunks;
    /**
     * Derived from minAgeDays at 24000 ticks per day rather than stored in days.
     */
    private final long minAgeTicks;
    private final int minPhase;
    private final int checkIntervalTicks;
    private final boolean naturalSpawns;
    private final double depthSpawnFloor;
    private final float daylightBrightness;
    /**
     * Packed RGB in the low 24 bits, produced by parseHex.
     */
    private final int plantTint;

    private final LeyVein leyVein;
    private final double overgrownLayerChance;
    private final boolean encase;
    private final boolean deepConversion;
    private final int deepConversionBlocksPerTick;
    private final boolean deepConversionPlants;

    private final Crystal crystal;
    private final Ore phloemiteOre;
    private final Ore thylakiteOre;
    private final int phloemiteChunkRadius;

    private final int gainIntervalTicks;
    private final double gainPerInterval;
    private final int decayIntervalTicks;
    private final double decayPerInterval;
    private final double maxPercent;

    private final double maxHealthReduction;
    private final double maxFoodReduction;
    private final double xpReduction;
    private final double gearContaminationBonus;
    private final double foodRestoreReduction;
    private final double regenFoodFraction;

    private final double carrierThresholdPercent;
    private final double carrierOvergrownSpawnMultiplier;
    private final double carrierSporeConcentrationBonus;

    private final int tintColor;
    private final double tintMaxAlpha;
    private final int overlayStages;
    private final double overlayScale;

    /**
     * Private so that every instance passes through the same validation. A null json, as used for
     * DEFAULT, gives a table made entirely of defaults.
     */
    private ClimaxTable(Json json) {
        // Substituting empty objects at each level removes null checks from every field read
        // below.
        Json j = json != null ? json : new Json();
        Biome b = j.biome != null ? j.biome : new Biome();
        Erosion e = j.erosion != null ? j.erosion : new Erosion();
        Effects fx = e.effects != null ? e.effects : new Effects();
        Carrier c = e.carrier != null ? e.carrier : new Carrier();
        Render rd = e.render != null ? e.render : new Render();

        this.neighborRadiusChunks = b.neighborRadiusChunks != null
                ? Math.max(0, Math.min(32, b.neighborRadiusChunks)) : 12;
        // Negative day counts become 0. For example, the default 14.0 days gives 14 × 24000 =
        // 336000 ticks, and 1.5 days gives 36000.
        double days = b.minAgeDays != null ? Math.max(0.0, b.minAgeDays) : 14.0;
        // The cast truncates any fractional tick.
        this.minAgeTicks = (long) (days * 24000.0);
        this.minPhase = b.minPhase != null ? Math.max(0, Math.min(10, b.minPhase)) : 5;
        this.checkIntervalTicks = b.checkIntervalTicks != null ? Math.max(1, b.checkIntervalTicks) : 200;
        // Opt-in: only an explicit true enables spawns, so null and false both disable them.
        this.naturalSpawns = b.naturalSpawns != null && b.naturalSpawns;
        this.depthSpawnFloor = clamp01(b.depthSpawnFloor, 0.15);
        this.daylightBrightness = (float) clamp01(b.daylightBrightness, 0.2);
        // A string that is missing or does not parse falls back to the built-in tint.
        this.plantTint = parseHex(b.plantTint, 0xAEBDB6);

        LeyVeinJson lv = j.leyVein != null ? j.leyVein : new LeyVeinJson();
        this.leyVein = new LeyVein(
                lv.cellSize != null ? Math.max(16.0, lv.cellSize) : 192.0,
                lv.width != null ? Math.max(0.0, lv.width) : 5.0,
                lv.warp != null ? Math.max(0.0, Math.min(1.0, lv.warp)) : 0.35,
                lv.depth != null ? Math.max(1, Math.min(16, lv.depth)) : 2);

        OvergrownLayer ol = j.overgrownLayer != null ? j.overgrownLayer : new OvergrownLayer();
        this.overgrownLayerChance = clamp01(ol.chance, 0.7);
        // Opt-out: only an explicit false turns encasing off. deepConversion and
        // deepConversionPlants below follow the same rule.
        this.encase = ol.encase == null || ol.encase;

        DeepConversion dc = j.deepConversion != null ? j.deepConversion : new DeepConversion();
        this.deepConversion = dc.enabled == null || dc.enabled;
        // Kept between 256 and 65536 blocks per tick, defaulting to 4096.
        this.deepConversionBlocksPerTick = dc.blocksPerTick != null
                ? Math.max(256, Math.min(65536, dc.blocksPerTick)) : 4096;
        this.deepConversionPlants = dc.plants == null || dc.plants;

        CrystalJson cr = j.crystal != null ? j.crystal : new CrystalJson();
        // cMin is worked out first because cMax uses it as its floor. For example, spireMinHeight
        // 30 with spireMaxHeight 10 gives cMax = 30, so the range never inverts.
        int cMin = cr.spireMinHeight != null ? Math.max(2, Math.min(48, cr.spireMinHeight)) : 6;
        int cMax = cr.spireMaxHeight != null
                ? Math.max(cMin, Math.min(48, cr.spireMaxHeight)) : Math.max(cMin, 20);
        this.crystal = new Crystal(
                clamp01(cr.regionChance, 0.25),
                cr.spireSpacing != null ? Math.max(3, Math.min(32, cr.spireSpacing)) : 7,
                clamp01(cr.spireChance, 0.55), cMin, cMax,
                cr.spireMaxRadius != null ? Math.max(0.6, Math.min(6.0, cr.spireMaxRadius)) : 2.5,
                cr.spireMaxTiltDegrees != null
                        ? Math.max(0.0, Math.min(60.0, cr.spireMaxTiltDegrees)) : 25.0);

        // Both ores are checked by the same ore() helper and share its defaults.
        OresJson oj = j.ores != null ? j.ores : new OresJson();
        this.phloemiteOre = ore(oj.phloemite);
        this.thylakiteOre = ore(oj.thylakite);
        this.phloemiteChunkRadius = oj.phloemiteChunkRadius != null
                ? Math.max(0, Math.min(4, oj.phloemiteChunkRadius)) : 1;

        // Both interval fields are kept at 1 or more. The per-interval amounts only have a floor
        // of 0.
        this.gainIntervalTicks = e.gainIntervalTicks != null ? Math.max(1, e.gainIntervalTicks) : 1200;
        this.gainPerInterval = e.gainPerInterval != null ? Math.max(0.0, e.gainPerInterval) : 1.0;
        this.decayIntervalTicks = e.decayIntervalTicks != null ? Math.max(1, e.decayIntervalTicks) : 600;
        this.decayPerInterval = e.decayPerInterval != null ? Math.max(0.0, e.decayPerInterval) : 1.0;
        // The floor of 1.0 keeps scale() from dividing by zero or by a fraction.
        this.maxPercent = e.maxPercent != null ? Math.max(1.0, e.maxPercent) : 100.0;

        this.maxHealthReduction = clamp01(fx.maxHealthReduction, 0.5);
        this.maxFoodReduction = clamp01(fx.maxFoodReduction, 0.5);
        this.xpReduction = clamp01(fx.xpReduction, 0.5);
        this.gearContaminationBonus = fx.gearContaminationBonus != null
                ? Math.max(0.0, fx.gearContaminationBonus) : 5.0;
        this.foodRestoreReduction = clamp01(fx.foodRestoreReduction, 0.5);
        this.regenFoodFraction = clamp01(fx.regenFoodFraction, 0.9);

        // Has no upper bound, so it may exceed maxPercent.
        this.carrierThresholdPercent = c.thresholdPercent != null
                ? Math.max(0.0, c.thresholdPercent) : 25.0;
        this.carrierOvergrownSpawnMultiplier = c.overgrownSpawnMultiplier != null
                ? Math.max(1.0, c.overgrownSpawnMultiplier) : 2.0;
        this.carrierSporeConcentrationBonus = c.sporeConcentrationBonus != null
                ? Math.max(0.0, c.sporeConcentrationBonus) : 15.0;

        // Unlike plantTint, this falls back to its own render default.
        this.tintColor = parseHex(rd.tintColor, 0x1D2714);
        this.tintMaxAlpha = clamp01(rd.tintMaxAlpha, 0.25);
        this.overlayStages = rd.overlayStages != null ? Math.max(1, Math.min(8, rd.overlayStages)) : 3;
        // Clamped to the range 1.0 to 1.5 and defaults to 1.02.
        this.overlayScale = rd.overlayScale != null ? Math.max(1.0, Math.min(1.5, rd.overlayScale)) : 1.02;
    }

    /**
     * Builds a validated Ore, treating a null section as all defaults. Order matters here: minY is
     * fixed first, then maxY is lifted to at least minY, then peakY is clamped between the two.
     */
    private static Ore ore(OreJson o) {
        OreJson j = o != null ? o : new OreJson();
        // Kept within -64 to 319 and defaults to -30.
        int minY = j.minY != null ? Math.max(-64, Math.min(319, j.minY)) : -30;
        // If minY is above 40 and maxY is unset, maxY becomes minY instead of 40.
        int maxY = j.maxY != null ? Math.max(minY, Math.min(319, j.maxY)) : Math.max(minY, 40);
        // The raw peak is clamped only when the record is built. For example, with minY -30, maxY
        // 40 and peakY 100, the stored peakY is 40.
        double peak = j.peakY != null ? j.peakY : 17.5;
        return new Ore(
                j.veinsPerChunk != null ? Math.max(0, Math.min(64, j.veinsPerChunk)) : 10,
                j.veinSize != null ? Math.max(1, Math.min(32, j.veinSize)) : 9,
                minY, maxY, Math.max(minY, Math.min(maxY, peak)));
    }

    /** 鉱床の分布。 */
    public record Ore(int veinsPerChunk, int veinSize, int minY, int maxY, double peakY) {}

    /**
     * A null value returns def unchanged. Otherwise the value is pinned to 0.0 to 1.0, so 1.7
     * becomes 1.0 and -0.2 becomes 0.0.
     */
    private static double clamp01(Double v, double def) {
        return v != null ? Math.max(0.0, Math.min(1.0, v)) : def;
    }

    /**
     * Strips one leading '#', parses the rest as base 16 and keeps the low 24 bits. For example,
     * "#7FABCDEF" yields 0xABCDEF, while text that is not hex, or is too large for an int, throws
     * NumberFormatException and returns def.
     */
    private static int parseHex(String s, int def) {
        if (s == null) return def;
        String cleaned = s.startsWith("#") ? s.substring(1) : s;
        try {
            return Integer.parseInt(cleaned, 16) & 0xFFFFFF;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    // ---- アクセサ ----

    public int neighborRadiusChunks() { return neighborRadiusChunks; }
    public long minAgeTicks() { return minAgeTicks; }
    public int minPhase() { return minPhase; }
    public int checkIntervalTicks() { return checkIntervalTicks; }
    public boolean naturalSpawns() { return naturalSpawns; }
    public double depthSpawnFloor() { return depthSpawnFloor; }
    public LeyVein leyVein() { return leyVein; }
    public Crystal crystal() { return crystal; }
    public Ore phloemiteOre() { return phloemiteOre; }
    public Ore thylakiteOre() { return thylakiteOre; }
    public int phloemiteChunkRadius() { return phloemiteChunkRadius; }
    public double overgrownLayerChance() { return overgrownLayerChance; }
    public boolean encase() { return encase; }
    public boolean deepConversion() { return deepConversion; }
    public int deepConversionBlocksPerTick() { return deepConversionBlocksPerTick; }
    public boolean deepConversionPlants() { return deepConversionPlants; }
    /**
     * Stored as a float because the clamped double is cast in the constructor.
     */
    public float daylightBrightness() { return daylightBrightness; }
    public int plantTint() { return plantTint; }
    public int gainIntervalTicks() { return gainIntervalTicks; }
    public double gainPerInterval() { return gainPerInterval; }
    public int decayIntervalTicks() { return decayIntervalTicks; }
    public double decayPerInterval() { return decayPerInterval; }
    public double maxPercent() { return maxPercent; }
    public double maxHealthReduction() { return maxHealthReduction; }
    public double maxFoodReduction() { return maxFoodReduction; }
    public double xpReduction() { return xpReduction; }
    public double gearContaminationBonus() { return gearContaminationBonus; }
    public double foodRestoreReduction() { return foodRestoreReduction; }
    public double regenFoodFraction() { return regenFoodFraction; }
    public double carrierThresholdPercent() { return carrierThresholdPercent; }
    public double carrierOvergrownSpawnMultiplier() { return carrierOvergrownSpawnMultiplier; }
    public double carrierSporeConcentrationBonus() { return carrierSporeConcentrationBonus; }
    public int tintColor() { return tintColor; }
    public double tintMaxAlpha() { return tintMaxAlpha; }
    public int overlayStages() { return overlayStages; }
    public double overlayScale() { return overlayScale; }

    /** 侵食レベルを {@code 0.0〜1.0} へ写す（{@code erosionLevel / maxPercent}）。 */
    public double scale(double erosionLevel) {
        // Zero and negative levels map to 0.0 without dividing.
        if (erosionLevel <= 0.0) return 0.0;
        // For example, with maxPercent 100, a level of 40 gives 0.4 and a level of 150 is capped
        // at 1.0.
        return Math.min(1.0, erosionLevel / this.maxPercent);
    }

    /**
     * Builds a new table on each call. A null argument gives the same all-default values as
     * DEFAULT.
     */
    public static ClimaxTable fromJson(Json json) {
        return new ClimaxTable(json);
    }

    /** 内蔵既定値。 */
    public static final ClimaxTable DEFAULT = new ClimaxTable(null);
}
