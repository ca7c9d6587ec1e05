package com.veltera.overgrownvegetation.ecosystem.map;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Settings of the map ecosystem. Missing values fall back to defaults and
 * numbers are clamped to usable ranges.
 */
public final class MapTable {

    /**
     * Boxed fields stay null when a key is absent, and null takes the default.
     */
    public static final class Json {
        public Boolean enabled;
        public Integer defaultFull;
        public Integer villageFull;
        public Integer barrenBelow;
        public Map<String, Integer> biomeFull;
        public Double infectPerMobPerSecond;
        public Double germMinMul;
        public Double lackRecoveryDays;
        public Integer syncIntervalTicks;
        public Integer reconcilePerSync;
        public Integer publishIntervalTicks;
        public Integer retryOvergrownTicks;
    }

    public final boolean enabled;
    /** Default number of animals a full cell holds. */
    public final int defaultFull;

    /** Number of animals a full village cell holds. */
    public final int villageFull;
    /** Cells whose full count is below this are treated as barren. */
    public final int barrenBelow;
    /** Full counts per biome id or biome tag ("#"-prefixed). */
    public final Map<String, Integer> biomeFull;
    public final double infectPerMobPerSecond;
    /** Lower bound of the germination multiplier, clamped to 0.01..1. */
    public final double germMinMul;

    /** Days for lack to recover. */
    public final double lackRecoveryDays;

    /** Ticks between syncs of the ledger to the real world. */
    public final int syncIntervalTicks;

    /** Maximum number of real animals removed per cell and sync. */
    public final int reconcilePerSync;

    public final int publishIntervalTicks;
    public final int retryOvergrownTicks;


    /**
     * Built from an empty Json, so every field holds its default.
     */
    public static final MapTable DEFAULT = fromJson(null);

    private MapTable(Json j) {
        // Enabled unless set explicitly to false.
        this.enabled = j.enabled == null || j.enabled;
        this.defaultFull = Math.max(0, or(j.defaultFull, 16));
        this.villageFull = Math.max(0, or(j.villageFull, 20));
        // At least 1, so a cell whose full count is 0 is always barren.
        this.barrenBelow = Math.max(1, or(j.barrenBelow, 6));
        // A given map replaces the defaults entirely rather than merging with them. Insertion
        // order is kept.
        this.biomeFull = j.biomeFull != null
                ? Collections.unmodifiableMap(new LinkedHashMap<>(j.biomeFull))
                : defaultBiomeFull();
        this.infectPerMobPerSecond = Math.max(0.0, or(j.infectPerMobPerSecond, 1.0 / 30.0));
        this.germMinMul = Math.max(0.01, Math.min(1.0, or(j.germMinMul, 0.30)));
        // Only a missing or non-finite value falls back to the default; this one is not clamped.
        this.lackRecoveryDays = or(j.lackRecoveryDays, 10.0);
        // At least 1, so the modulo in MapSync.tick never divides by zero.
        this.syncIntervalTicks = Math.max(1, or(j.syncIntervalTicks, 100));
        // 0 stops all removals, and deficits then stay open.
        this.reconcilePerSync = Math.max(0, or(j.reconcilePerSync, 3));
        this.publishIntervalTicks = Math.max(1, or(j.publishIntervalTicks, 100));
        this.retryOvergrownTicks = Math.max(1, or(j.retryOvergrownTicks, 1200));
    }

    private static Map<String, Integer> defaultBiomeFull() {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("minecraft:plains", 24);
        m.put("minecraft:sunflower_plains", 24);
        m.put("minecraft:meadow", 20);
        m.put("minecraft:savanna", 20);
        m.put("minecraft:desert", 2);
        m.put("minecraft:jagged_peaks", 1);
        m.put("minecraft:frozen_peaks", 1);
        m.put("minecraft:stony_peaks", 0);
        m.put("minecraft:snowy_slopes", 2);
        m.put("minecraft:ice_spikes", 2);
        m.put("#minecraft:is_ocean", 0);
        m.put("#minecraft:is_beach", 0);
        m.put("#minecraft:is_badlands", 0);
        return Collections.unmodifiableMap(m);
    }

    public static MapTable fromJson(@Nullable Json j) {
        return new MapTable(j != null ? j : new Json());
    }

    /** All settings joined with "|". */
    public String describe() {
        // The biome map prints in insertion order, so identical settings give identical strings.
        return enabled + "|" + defaultFull + "|" + villageFull + "|" + barrenBelow
                + "|" + biomeFull + "|" + infectPerMobPerSecond + "|" + germMinMul
                + "|" + lackRecoveryDays + "|" + syncIntervalTicks + "|" + reconcilePerSync
                + "|" + publishIntervalTicks + "|" + retryOvergrownTicks;
    }

    private static int or(@Nullable Integer v, int d) {
        return v != null ? v : d;
    }

    private static double or(@Nullable Double v, double d) {
        // NaN and infinities also fall back; the Integer overload only checks for null.
        return v != null && Double.isFinite(v) ? v : d;
    }
}
