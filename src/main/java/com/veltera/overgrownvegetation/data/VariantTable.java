package com.veltera.overgrownvegetation.data;

import java.util.List;

/**
 * Tunable parameters for each mob variant: the weight a variant carries in the variant draw, plus the strengths of the
 * non-normal variants (hardened = armor multiplier, toxic = poison ticks, fireproof = fire damage multiplier).
 *
 * <p>Weights are clamped to {@code >= 0}, so 0 lists a variant without ever picking it. Variants are gated by
 * {@link #eligibleGroups()}, and {@link #excluded()} names the types that never get a variant.
 *
 * <p>The field set mirrors the {@code variants} JSON shape ({@link #fromJson}); missing values fall back to defaults.
 */
public final class VariantTable {
    /**
     * Default 0.7. With the three other defaults of 0.1 the weights sum to 1.0, but nothing here
     * normalizes them, so configured weights need not sum to 1.
     */
    private final double normalWeight;

    private final double hardenedWeight;

    private final double toxicWeight;

    private final double fireproofWeight;

    /**
     * Negative configured multipliers and tick counts are raised to 0 rather than rejected. The
     * defaults are 1.3 armor, 40 poison ticks and 0.7 fire damage.
     */
    private final double hardenedArmorMultiplier;

    private final int toxicPoisonTicks;

    private final double fireproofFireMultiplier;

    private final List<Integer> eligibleGroups;

    private final List<String> excluded;

    private final double fireWeaknessMultiplier;

    public static final class Json {
        public Double normalWeight;

        public Variant hardened;

        public Variant toxic;

        public Variant fireproof;

        public List<Integer> eligibleGroups;

        public List<String> excluded;

        public Double fireWeaknessMultiplier;
    }

    public static final class Variant {
        public Double weight;

        public Double armorMultiplier;

        public Integer poisonTicks;

        public Double fireDamageMultiplier;
    }

    private VariantTable(Json json) {
        // A null Json, as DEFAULT passes, yields every default.
        Json x = json != null ? json : new Json();
        this.normalWeight = clampWeight(x.normalWeight, 0.7D);
        // A missing variant block becomes an empty one, so each of its fields falls back to its
        // own default instead of failing.
        Variant hardened = x.hardened != null ? x.hardened : new Variant();
        Variant toxic = x.toxic != null ? x.toxic : new Variant();
        Variant fireproof = x.fireproof != null ? x.fireproof : new Variant();
        this.hardenedWeight = clampWeight(hardened.weight, 0.1D);
        this.toxicWeight = clampWeight(toxic.weight, 0.1D);
        this.fireproofWeight = clampWeight(fireproof.weight, 0.1D);
        this.hardenedArmorMultiplier = hardened.armorMultiplier != null ? Math.max(0.0D, hardened.armorMultiplier)
                : 1.3D;
        this.toxicPoisonTicks = toxic.poisonTicks != null ? Math.max(0, toxic.poisonTicks) : 40;
        this.fireproofFireMultiplier = fireproof.fireDamageMultiplier != null
                ? Math.max(0.0D, fireproof.fireDamageMultiplier) : 0.7D;
        // List.copyOf makes an unmodifiable copy, so later edits to the parsed Json lists don't
        // reach this table. It throws on a null element.
        this.eligibleGroups = x.eligibleGroups != null ? List.copyOf(x.eligibleGroups) : List.of(1, 2, 3, 4);
        this.excluded = x.excluded != null ? List.copyOf(x.excluded)
                : List.of("blight_fern", "blight_water_grass", "overgrown_nexus");
        this.fireWeaknessMultiplier = x.fireWeaknessMultiplier != null ? Math.max(0.0D, x.fireWeaknessMultiplier)
                : 1.5D;
    }

    private static double clampWeight(Double v, double def) {
        return v != null ? Math.max(0.0D, v) : def;
    }

    public double normalWeight() {
        return this.normalWeight;
    }

    public double hardenedWeight() {
        return this.hardenedWeight;
    }

    public double toxicWeight() {
        return this.toxicWeight;
    }

    public double fireproofWeight() {
        return this.fireproofWeight;
    }

    public double hardenedArmorMultiplier() {
        return this.hardenedArmorMultiplier;
    }

    public int toxicPoisonTicks() {
        return this.toxicPoisonTicks;
    }

    public double fireproofFireMultiplier() {
        return this.fireproofFireMultiplier;
    }

    public List<Integer> eligibleGroups() {
        return this.eligibleGroups;
    }

    public List<String> excluded() {
        return this.excluded;
    }

    public double fireWeaknessMultiplier() {
        return this.fireWeaknessMultiplier;
    }

    static VariantTable fromJson(Json json) {
        return new VariantTable(json);
    }

    /**
     * Built from a null Json, so it carries exactly the constructor defaults.
     */
    public static final VariantTable DEFAULT = new VariantTable(null);
}
