/*
 * Holds the economy coefficients parsed from optional JSON: absent or non-finite values take a
 * default, negatives become zero, and shares and factors are capped or floored per field. The
 * methods turn these coefficients into per-second income, upkeep, infection gain and nursery cost
 * factors. incomePerDay scales income by the fixed SECONDS_PER_DAY, and leyBonus also reads an
 * organ strength from DesignData.
 */
package com.veltera.overgrownvegetation.data;

/**
 * 経済の調整表(収入・維持費・感染・育成などの係数)。JSON に無い値・不正な値は既定値で埋める。
 */
public final class EconomyTable {
    public static final EconomyTable DEFAULT = new EconomyTable(null);
    /**
     * Converts per-second rates to per-day rates; chunkPerSecond 0.008 alone gives 9.6 per chunk
     * per day.
     */
    public static final double SECONDS_PER_DAY = 1200.0;

    public static final class Json {
        public Double chunkPerSecond;
        public Double leyFrontBonus;
        public Double treePerSecond;
        public Double upkeepPerSecond;
        public Double upkeepOutsideFactor;
        public Double upkeepIncomeShare;
        public Double infectBase;
        public Double infectPerHealth;
        public Double infectMax;
        public Double naturalCostFactor;
        public Double refundShare;
        public Double despawnRefund;
        public Double nurseryOrganDiscount;
        public Double nurseryMinFactor;
        public Double nurseryLocalFactor;
        public Double phaseSpendPerDay;
        public Double phaseSpendPointsFactor;
        public Double towerFlightIntervalDays;
        public Double towerFlightChance;
        public Double towerFlightCost;
        public Double towerFlightMassDays;
        public Double towerFlightMinBudgetShare;
        public Double driftCost;
        public Double driftPassengerFactor;
    }

    public final double chunkPerSecond, leyFrontBonus, treePerSecond;
    public final double upkeepPerSecond, upkeepOutsideFactor, upkeepIncomeShare;
    public final double infectBase, infectPerHealth, infectMax;
    public final double naturalCostFactor, refundShare, despawnRefund;
    public final double nurseryOrganDiscount, nurseryMinFactor, nurseryLocalFactor;
    public final double phaseSpendPerDay, phaseSpendPointsFactor;
    public final double towerFlightIntervalDays, towerFlightChance, towerFlightCost, towerFlightMassDays, towerFlightMinBudgetShare;
    public final double driftCost, driftPassengerFactor;

    private EconomyTable(Json j) {
        Json s = j != null ? j : new Json();
        this.chunkPerSecond = nn(s.chunkPerSecond, 0.008d);
        this.leyFrontBonus = nn(s.leyFrontBonus, 0.1d);
        this.treePerSecond = nn(s.treePerSecond, 4.0d / 6.0d);
        this.upkeepPerSecond = nn(s.upkeepPerSecond, 0.00004d);
        this.upkeepOutsideFactor = nn(s.upkeepOutsideFactor, 1.5d);
        // nn already floors at 0, so capping at 1.0 keeps each share within 0..1.
        this.upkeepIncomeShare = Math.min(1.0d, nn(s.upkeepIncomeShare, 0.8d));
        this.infectBase = nn(s.infectBase, 200.0d);
        this.infectPerHealth = nn(s.infectPerHealth, 10.0d);
        // Kept at or above infectBase, so the cap in infectGain never cuts below the base term.
        this.infectMax = Math.max(infectBase, nn(s.infectMax, 1500.0d));
        this.naturalCostFactor = nn(s.naturalCostFactor, 0.05d);
        this.refundShare = Math.min(1.0d, nn(s.refundShare, 0.5d));
        this.despawnRefund = Math.min(1.0d, nn(s.despawnRefund, 1.0d));
        this.nurseryOrganDiscount = Math.min(1.0d, nn(s.nurseryOrganDiscount, 0.05d));
        // Both nursery factors are limited to 0.05..1.0.
        this.nurseryMinFactor = Math.max(0.05d, Math.min(1.0d, nn(s.nurseryMinFactor, 0.7d)));
        this.nurseryLocalFactor = Math.max(0.05d, Math.min(1.0d, nn(s.nurseryLocalFactor, 0.75d)));
        // The default is 1800 per day, written as 1500 × 1.2; towerFlightCost and driftCost use
        // the same 1.2 multiplier.
        this.phaseSpendPerDay = nn(s.phaseSpendPerDay, 1500.0d * 1.2d);
        this.phaseSpendPointsFactor = nn(s.phaseSpendPointsFactor, 1.0d);
        // Floored at 0.05 days.
        this.towerFlightIntervalDays = Math.max(0.05d, nn(s.towerFlightIntervalDays, 1.0d));
        this.towerFlightChance = Math.min(1.0d, nn(s.towerFlightChance, 0.5d));
        this.towerFlightCost = nn(s.towerFlightCost, 3000.0d * 1.2d);
        this.towerFlightMassDays = nn(s.towerFlightMassDays, 0.5d);
        this.towerFlightMinBudgetShare = Math.min(1.0d, nn(s.towerFlightMinBudgetShare, 0.5d));
        this.driftCost = nn(s.driftCost, 1000.0d * 1.2d);
        this.driftPassengerFactor = nn(s.driftPassengerFactor, 1.0d);
    }

    /**
     * Null or non-finite values fall back to d, and anything else is floored at 0.
     */
    private static double nn(Double v, double d) {
        return v == null || !Double.isFinite(v) ? d : Math.max(0.0d, v);
    }

    public static EconomyTable fromJson(Json j) {
        return j == null ? DEFAULT : new EconomyTable(j);
    }

    /**
     * Each terminal chunk counts one, each ley organ counts the organ strength that DesignData
     * reports for true, and the sum is scaled by leyFrontBonus; 3 chunks and no organs give 0.1 ×
     * 3 = 0.3.
     */
    public double leyBonus(int terminalChunks, int leyOrganCount) {
        return leyFrontBonus * (Math.max(0, terminalChunks)
                + DesignData.organs().strength(true) * Math.max(0, leyOrganCount));
    }

    /**
     * Chunk income is boosted by 1 + leyBonus and trees add a flat amount. For 50 chunks, a bonus
     * of 0.3 and 6 trees: 0.008 × 50 × 1.3 + (4/6) × 6 = 0.52 + 4 = 4.52 per second.
     */
    public double incomePerSecond(int chunks, int terminalChunks, int leyOrganCount, int placedTrees) {
        return chunkPerSecond * Math.max(0, chunks) * (1.0d + leyBonus(terminalChunks, leyOrganCount))
                + treePerSecond * Math.max(0, placedTrees);
    }

    public double incomePerDay(int chunks, int terminalChunks, int leyOrganCount, int placedTrees) {
        return incomePerSecond(chunks, terminalChunks, leyOrganCount, placedTrees) * SECONDS_PER_DAY;
    }

    /**
     * Static build cost is weighted by upkeepOutsideFactor before living HP is added. For HP 1000
     * and build cost 2000: (1000 + 3000) × 0.00004 = 0.16 per second.
     */
    public double upkeepPerSecond(double livingBodyHp, double staticBuildCost) {
        return (Math.max(0.0d, livingBodyHp)
                + Math.max(0.0d, staticBuildCost) * upkeepOutsideFactor) * upkeepPerSecond;
    }

    /**
     * A cost of 50 gives 200 + 500 = 700, under the cap, while a cost of 200 would give 2200 and
     * is capped at 1500.
     */
    public double infectGain(double dropInfectorCost) {
        return Math.min(infectMax, infectBase + infectPerHealth * Math.max(0.0d, dropInfectorCost));
    }

    /**
     * The discount grows with the sample health share, but the factor never goes below
     * nurseryMinFactor. With the defaults, a share of 2.0 gives 1 − 0.1 = 0.9, and a share of 6
     * reaches the 0.7 floor.
     */
    public double nurseryFactor(double sampleHealthShare) {
        return Math.max(nurseryMinFactor, 1.0d - nurseryOrganDiscount * Math.max(0.0d, sampleHealthShare));
    }
}
