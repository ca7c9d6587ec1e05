package com.veltera.overgrownvegetation.data;

/**
 * One mob's stat set. Fields are nullable; null means unset.
 */
public final class MobStat {
    // LivingEntity attributes
    public Double maxHealth;
    public Double movementSpeed;
    public Double flyingSpeed;
    public Double attackDamage;
    public Double attackKnockback;
    public Double armor;
    public Double armorToughness;
    public Double knockbackResistance;
    public Double followRange;
    public Double stepHeight;

    // Scale, hitbox and other settings
    public Double scale;
    public Double scaleMin;
    public Double scaleMax;
    public Double width;
    public Double height;
    public Integer xpReward;
    public Double eggFit;

    /** The override when set, otherwise the base value. */
    private static Double pick(Double override, Double base) {
        return override != null ? override : base;
    }

    /**
     * Returns a merged copy in which every non-null field of {@code under} takes precedence
     * over this stat set; returns this when {@code under} is null.
     */
    public MobStat withOverrides(MobStat under) {
        // Returns this instance rather than a copy, so changing the result also changes the
        // original.
        if (under == null) {
            return this;
        }
        MobStat m = new MobStat();
        m.maxHealth = pick(under.maxHealth, maxHealth);
        m.movementSpeed = pick(under.movementSpeed, movementSpeed);
        m.attackDamage = pick(under.attackDamage, attackDamage);
        m.attackKnockback = pick(under.attackKnockback, attackKnockback);
        m.armor = pick(under.armor, armor);
        m.armorToughness = pick(under.armorToughness, armorToughness);
        m.knockbackResistance = pick(under.knockbackResistance, knockbackResistance);
        m.followRange = pick(under.followRange, followRange);
        m.stepHeight = pick(under.stepHeight, stepHeight);
        m.flyingSpeed = pick(under.flyingSpeed, flyingSpeed);
        m.scale = pick(under.scale, scale);
        m.scaleMin = pick(under.scaleMin, scaleMin);
        m.scaleMax = pick(under.scaleMax, scaleMax);
        m.width = pick(under.width, width);
        m.height = pick(under.height, height);
        // xpReward is an Integer, so the Double-typed pick cannot be used for it.
        m.xpReward = under.xpReward != null ? under.xpReward : xpReward;
        m.eggFit = pick(under.eggFit, eggFit);
        return m;
    }

    public float width(float fallback) {
        return width != null ? width.floatValue() : fallback;
    }

    public float height(float fallback) {
        return height != null ? height.floatValue() : fallback;
    }

    public int xpReward(int fallback) {
        return xpReward != null ? xpReward.intValue() : fallback;
    }

    public float eggFit(float fallback) {
        // Zero or negative values count as unset and give the fallback.
        return eggFit != null && eggFit.doubleValue() > 0.0D ? eggFit.floatValue() : fallback;
    }

    public double scaleMin() {
        return scaleMin != null ? scaleMin.doubleValue() : 1.0D;
    }

    /**
     * The result is never below scaleMin. With both unset, the range is 1.0 to 1.0. With scaleMin
     * 1.5 and scaleMax 1.2, both bounds are 1.5.
     */
    public double scaleMax() {
        double min = scaleMin();
        return Math.max(min, scaleMax != null ? scaleMax.doubleValue() : 1.0D);
    }
}
