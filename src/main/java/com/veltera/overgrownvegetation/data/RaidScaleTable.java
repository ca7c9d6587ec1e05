/*
 * Holds raid scheduling settings read from an optional JSON config. There are two per-phase arrays
 * for phases 0 to 10, two global factors and a list of tiers sorted by fromDays. Each value is
 * floored at 0 and takes a built-in value when absent. If no named tier is given, three built-in
 * tiers are used instead.
 */
package com.veltera.overgrownvegetation.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * 袭势调度档：
 *   - skipChance / maxSaveDays 按阶段下标（0..10）；
 *   - purseShare、holdOffFromDays 为全局系数；
 *   - tiers：调度档，按 fromDays 升序。
 * 缺失或空的字段用内置默认补齐。
 */
public final class RaidScaleTable {

    public static final RaidScaleTable DEFAULT = new RaidScaleTable(null);

    public static final class Json {
        public List<Double> skipChance;   // 按阶段下标
        public List<Double> maxSaveDays;
        public Double purseShare;
        public Double holdOffFromDays;
        public List<TierJson> tiers;
    }

    public static final class TierJson {
        public String name;
        public Double fromDays;
        public Integer minPhase;
        public Double costFactor;
        public Integer maxAlive;
        public Integer maxTotal;
        public Double maxDays;
        public Double omenDays;
    }

    /** 档表项。 */
    public record Tier(String name, double fromDays, int minPhase, double costFactor,
                       int maxAlive, int maxTotal, double maxDays, double omenDays) {}

    public final double[] skipChance;  // 下标＝阶段
    public final double[] maxSaveDays; // 同上
    public final double purseShare;
    public final double holdOffFromDays;
    public final List<Tier> tiers;

    private RaidScaleTable(Json j) {
        // A null Json acts as an empty one, so every field takes its built-in value.
        Json c = j != null ? j : new Json();
        // skipChance is clamped to 0..1, while maxSaveDays is only floored at 0.
        this.skipChance = list(c.skipChance, new double[]{0, 0, 0, 0, 0, 0.4, 0.5, 0.6, 0.6, 0.6, 0.6}, 1d);
        this.maxSaveDays = list(c.maxSaveDays, new double[]{0, 0, 0, 0, 0, 2, 5, 10, 10, 10, 10}, Double.MAX_VALUE);
        this.purseShare = c.purseShare == null ? 0.3 : Math.max(0, c.purseShare);
        this.holdOffFromDays = c.holdOffFromDays == null ? 1.0 : Math.max(0, c.holdOffFromDays);
        List<Tier> ts = new ArrayList<>();
        if (c.tiers != null) {
            for (TierJson t : c.tiers) {
                // Entries without a name are dropped, because tier(String) finds tiers by name.
                if (t == null || t.name == null) continue;
                // costFactor is floored at 0.01 and defaults to 1. The other missing numbers
                // default to 0.
                ts.add(new Tier(t.name,
                        nn(t.fromDays, 0d), t.minPhase == null ? 0 : Math.max(0, t.minPhase),
                        t.costFactor == null ? 1d : Math.max(0.01, t.costFactor),
                        t.maxAlive == null ? 0 : Math.max(0, t.maxAlive),
                        t.maxTotal == null ? 0 : Math.max(0, t.maxTotal),
                        nn(t.maxDays, 0d), nn(t.omenDays, 0d)));
            }
        }
        // Used only when no named tier is left, whether the list was absent, empty or all invalid.
        if (ts.isEmpty()) {
            ts.add(new Tier("small", 0, 5, 1, 0, 0, 0, 0));
            ts.add(new Tier("medium", 0.5, 5, 1, 40, 80, 1, 0));
            ts.add(new Tier("large", 3, 6, 1, 0, 0, 1, 2));
        }
        // List.sort is stable, so tiers with equal fromDays keep their config order.
        ts.sort(Comparator.comparingDouble(Tier::fromDays));
        this.tiers = Collections.unmodifiableList(ts);
    }

    /**
     * Null returns the shared DEFAULT instead of building a new table.
     */
    public static RaidScaleTable fromJson(Json j) { return j == null ? DEFAULT : new RaidScaleTable(j); }

    @Nullable
    public Tier tier(String name) {
        // With duplicate names, the tier with the smallest fromDays wins because the list is
        // sorted. A null name matches nothing.
        for (Tier t : tiers) if (t.name().equals(name)) return t;
        return null;
    }

    /**
     * Phases below 0 read index 0, and phases above 10 read index 10.
     */
    public double skipChance(int phase) { return skipChance[Math.max(0, Math.min(skipChance.length - 1, phase))]; }
    public double maxSaveDays(int phase) { return maxSaveDays[Math.max(0, Math.min(maxSaveDays.length - 1, phase))]; }

    /**
     * Starts from a copy of the defaults and overrides only the first slots that src covers. Null
     * entries keep the default, and entries past index 10 are ignored. Example: [0.2, null, 3] for
     * skipChance gives 0.2, 0 and 1, then the built-in rest.
     */
    private static double[] list(List<Double> src, double[] def, double clampMax) {
        double[] r = def.clone();
        if (src != null) for (int i = 0; i < Math.min(r.length, src.size()); i++) {
            Double v = src.get(i);
            if (v != null) r[i] = Math.max(0, Math.min(clampMax, v));
        }
        return r;
    }

    private static double nn(Double v, double def) { return v == null ? def : Math.max(0, v); }
}
