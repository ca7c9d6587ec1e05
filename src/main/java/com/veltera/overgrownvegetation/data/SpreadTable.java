/*
 * Builds one immutable set of world-wide spread settings from an optional JSON object in which any
 * key may be absent. The constructor reads the flat keys and the catchUp group, and hands the
 * wall-plant group to WallPlants.of. Numeric input is floored or clamped, and absent values take
 * fixed defaults. The per-contact chance array starts as a clone of DEFAULT_CHANCES and leaves the
 * class only as copies. DEFAULT_CHANCES must be initialized before DEFAULT, which the declaration
 * order guarantees.
 */
package com.veltera.overgrownvegetation.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * Global spread settings (not per-plant).
 */
public final class SpreadTable {
    private final boolean sleepAdvancesClock;
    private final boolean sleepGivesPhasePoints;
    private final int columnsPerTick;
    private final WallPlants wallPlants;
    private final boolean enabled;
    private final int intervalTicks;
    private final double[] chanceByContacts;
    private final boolean includeLoadedChunks;
    private final double surfaceCoverage;
    private final double patchSize;

    /** Chance per judgement for a chunk touching the ledger on 0..4 faces. */
    private static final double[] DEFAULT_CHANCES = {0.0, 0.25, 0.50, 0.75, 1.0};

    /** Wall-plant settings: sky light and wetness radius limits, per-kind weights and the
     *  clubmoss share. */
    public record WallPlants(int skyLight, int wetRadius,
                             double surfaceLycopsid, double surfaceMoss, double surfaceFern,
                             double wetMoss, double wetFern, double wetFernLarge,
                             double caveMoss, double caveSporeSacs, double caveBracket,
                             double clubmossShare) {
        /**
         * A null group becomes an empty one, so every key takes its default. Sky light is pinned
         * to 0..15 and wet radius to 0..4; for example, skyLight 20 gives 15. Weights are floored
         * at 0 but have no upper bound, and the clubmoss share is clamped to 0..1.
         */
        static WallPlants of(WallPlantsJson j) {
            WallPlantsJson w = j != null ? j : new WallPlantsJson();
            return new WallPlants(
                    w.skyLight != null ? Math.max(0, Math.min(15, w.skyLight)) : 10,
                    w.wetRadius != null ? Math.max(0, Math.min(4, w.wetRadius)) : 2,
                    nonNegativeOr(w.surfaceLycopsid, 5.0D),
                    nonNegativeOr(w.surfaceMoss, 2.0D),
                    nonNegativeOr(w.surfaceFern, 1.0D),
                    nonNegativeOr(w.wetMoss, 4.0D),
                    nonNegativeOr(w.wetFern, 2.0D),
                    nonNegativeOr(w.wetFernLarge, 1.0D),
                    nonNegativeOr(w.caveMoss, 5.0D),
                    nonNegativeOr(w.caveSporeSacs, 2.0D),
                    nonNegativeOr(w.caveBracket, 1.0D),
                    w.clubmossShare != null ? Math.max(0, Math.min(1, w.clubmossShare)) : 0.3D);
        }

        private static double nonNegativeOr(Double value, double fallback) {
            // Negative weights become 0, and any larger value passes through unchanged.
            return value != null ? Math.max(0.0D, value) : fallback;
        }
    }

    public static final class Json {
        public Boolean sleepAdvancesClock;
        public Boolean sleepGivesPhasePoints;
        public CatchUp catchUp;
        public WallPlantsJson wallPlants;
        /** The periodic ledger judgement: on/off, its interval and the chance by touching faces. */
        public Boolean enabled;
        public Integer intervalTicks;
        public double[] chanceByContacts;
        public Boolean includeLoadedChunks;
        /** Share of surface columns painted when a chunk converts, and the noise patch size. */
        public Double surfaceCoverage;
        public Double patchSize;
    }

    public static final class WallPlantsJson {
        public Integer skyLight;
        public Integer wetRadius;
        public Double surfaceLycopsid;
        public Double surfaceMoss;
        public Double surfaceFern;
        public Double wetMoss;
        public Double wetFern;
        public Double wetFernLarge;
        public Double caveMoss;
        public Double caveSporeSacs;
        public Double caveBracket;
        public Double clubmossShare;
    }

    public static final class CatchUp {
        public Integer columnsPerTick; // at least 1
    }

    private SpreadTable(Json j) {
        // A null Json behaves as an empty one, which is how DEFAULT is built.
        Json src = j != null ? j : new Json();
        CatchUp cu = src.catchUp != null ? src.catchUp : new CatchUp();
        // A missing boolean counts as true, so only an explicit false switches these off; enabled
        // below follows the same rule.
        this.sleepAdvancesClock = src.sleepAdvancesClock == null || src.sleepAdvancesClock;
        this.sleepGivesPhasePoints = src.sleepGivesPhasePoints == null || src.sleepGivesPhasePoints;
        // Defaults to 2048 columns and is floored at 1, so 0 or -5 gives 1.
        this.columnsPerTick = cu.columnsPerTick != null ? Math.max(1, cu.columnsPerTick) : 2048;
        this.wallPlants = WallPlants.of(src.wallPlants);
        this.enabled = src.enabled == null || src.enabled;
        // At least 20 ticks, 6000 (four judgements a day) when missing.
        this.intervalTicks = src.intervalTicks != null ? Math.max(20, src.intervalTicks) : 6000;
        // Index = touching faces 0..4. Given entries are clamped to 0..1 (non-finite ones read 0);
        // missing entries keep the default for that face count.
        this.chanceByContacts = DEFAULT_CHANCES.clone();
        // The array was cloned from the defaults, so writing into it leaves DEFAULT_CHANCES
        // intact. Input {0, 0.4} overrides faces 0 and 1 and keeps 0.50, 0.75 and 1.0 for faces 2
        // to 4; entries past the fifth are ignored.
        if (src.chanceByContacts != null) {
            for (int i = 0; i < Math.min(DEFAULT_CHANCES.length, src.chanceByContacts.length); i++) {
                double c = src.chanceByContacts[i];
                this.chanceByContacts[i] = Double.isFinite(c) ? Math.max(0.0, Math.min(1.0, c)) : 0.0;
            }
        }
        // Only an explicit true also judges chunks that are loaded right now.
        this.includeLoadedChunks = src.includeLoadedChunks != null && src.includeLoadedChunks;
        // Coverage must be finite and is clamped to 0..1, with a default of 0.6.
        this.surfaceCoverage = src.surfaceCoverage != null && Double.isFinite(src.surfaceCoverage)
                ? Math.max(0.0, Math.min(1.0, src.surfaceCoverage)) : 0.6;
        // Patch size is floored at 1 with no upper limit. A missing, NaN or infinite value gives
        // 8.
        this.patchSize = src.patchSize != null && Double.isFinite(src.patchSize)
                ? Math.max(1.0, src.patchSize) : 8.0;
    }

    public boolean sleepAdvancesClock() { return sleepAdvancesClock; }
    public boolean sleepGivesPhasePoints() { return sleepGivesPhasePoints; }
    public int columnsPerTick() { return columnsPerTick; }
    public WallPlants wallPlants() { return wallPlants; }
    public boolean enabled() { return enabled; }
    public int intervalTicks() { return intervalTicks; }
    /** A copy, indexed by touching faces 0..4. */
    public double[] chanceByContacts() { return chanceByContacts.clone(); }
    public boolean includeLoadedChunks() { return includeLoadedChunks; }
    public double surfaceCoverage() { return surfaceCoverage; }
    public double patchSize() { return patchSize; }

    /** Summary of the settings, sorted by key. */
    public String describe() {
        // The TreeMap orders the four entries alphabetically, and its toString yields the
        // {key=value, ...} form. The record's generated toString supplies the wall-plant text.
        Map<String, Object> d = new TreeMap<>();
        d.put("sleepAdvancesClock", sleepAdvancesClock);
        d.put("sleepGivesPhasePoints", sleepGivesPhasePoints);
        d.put("columnsPerTick", columnsPerTick);
        d.put("wallPlants", wallPlants.toString());
        return d.toString();
    }

    /**
     * Always builds a new table; null yields the defaults.
     */
    public static SpreadTable fromJson(Json j) { return new SpreadTable(j); }
    /**
     * This line must stay below DEFAULT_CHANCES. Static fields initialize in textual order, so
     * placed above, the constructor would clone a still-null array and fail.
     */
    public static final SpreadTable DEFAULT = new SpreadTable(null);
}
