package com.veltera.overgrownvegetation.data;

import java.util.List;
import java.util.Set;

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

    // Natural spawns, ranged attacks and other per-mob design values
    /** Phases per spawn place; null means the mob never spawns naturally. */
    public Spawns spawns;
    /** "surface", "cave" or "both"; null means surface only. */
    public String depth;
    public Drift drift;
    public Beam beam;
    public Bomb bomb;
    /** Biomass one mob costs a tower-defense event. */
    public Double tdCost;
    /** Ids (mod-local path or full id) of the mobs this one hunts. */
    public List<String> prey;

    /** Where an overgrown spawn happens: the biome's overgrowth variant, or outside overgrowth. */
    public enum SpawnPlace { JUNGLE, SWAMP, OCEAN, OUTSIDE }

    /** The phases in which the mob spawns, per place. A missing place spawns in no phase. */
    public static final class Spawns {
        public List<Integer> jungle;
        public List<Integer> swamp;
        public List<Integer> ocean;
        public List<Integer> outside;

        public Set<Integer> of(SpawnPlace place) {
            List<Integer> phases = switch (place) {
                case JUNGLE -> jungle;
                case SWAMP -> swamp;
                case OCEAN -> ocean;
                case OUTSIDE -> outside;
            };
            // Null entries are dropped; Set.copyOf would throw on them.
            return phases == null ? Set.of()
                    : Set.copyOf(phases.stream().filter(p -> p != null).toList());
        }

        /** Whether any place lists any phase. */
        public boolean any() {
            for (SpawnPlace place : SpawnPlace.values()) {
                if (!of(place).isEmpty()) return true;
            }
            return false;
        }
    }

    /** Sky drifting: spawn height above the top block and horizontal drift speed. */
    public static final class Drift {
        public Double cruiseAltitude;
        public Double driftSpeed;

        public double cruiseAltitude() { return cruiseAltitude != null ? cruiseAltitude : 24.0; }
        public double driftSpeed() { return driftSpeed != null ? driftSpeed : 0.1; }

        Drift withOverrides(Drift under) {
            if (under == null) return this;
            Drift d = new Drift();
            d.cruiseAltitude = pick(under.cruiseAltitude, cruiseAltitude);
            d.driftSpeed = pick(under.driftSpeed, driftSpeed);
            return d;
        }
    }

    /** A charged beam: reach, charge and lock times, hit radius, damage and cooldown. */
    public static final class Beam {
        public Double range;
        public Integer chargeTicks;
        public Integer lockTicks;
        public Double radius;
        public Double damage;
        public Integer cooldownTicks;
        /** Visible bore of the drawn beam. */
        public Double drawRadius;

        public double range() { return range != null ? range : 24.0; }
        public int chargeTicks() { return chargeTicks != null ? chargeTicks : 40; }
        public int lockTicks() { return lockTicks != null ? lockTicks : 15; }
        public double radius() { return radius != null ? radius : 0.6; }
        public double damage() { return damage != null ? damage : 16.0; }
        public int cooldownTicks() { return cooldownTicks != null ? cooldownTicks : 200; }
        public double drawRadius() { return drawRadius != null ? drawRadius : 0.45; }

        Beam withOverrides(Beam under) {
            if (under == null) return this;
            Beam b = new Beam();
            b.range = pick(under.range, range);
            b.chargeTicks = under.chargeTicks != null ? under.chargeTicks : chargeTicks;
            b.lockTicks = under.lockTicks != null ? under.lockTicks : lockTicks;
            b.radius = pick(under.radius, radius);
            b.damage = pick(under.damage, damage);
            b.cooldownTicks = under.cooldownTicks != null ? under.cooldownTicks : cooldownTicks;
            b.drawRadius = pick(under.drawRadius, drawRadius);
            return b;
        }
    }

    /** Spore bombs: the salvo, the flight and the blast. */
    public static final class Bomb {
        public Double range;
        public Integer perSalvo;
        public Integer intervalTicks;
        public Integer cooldownTicks;
        public Double launchSpeed;
        public Double bombSize;
        public Double blastRadius;
        public Double blastDamage;
        public Double directDamage;
        public Double knockback;
        public Double infectRadius;
        public Double poisonSeconds;
        public Integer poisonAmplifier;
        public Double corruptionRadius;
        public Double corruptionNoise;
        public Double leafClearRadius;

        public double range() { return range != null ? range : 24.0; }
        public int perSalvo() { return perSalvo != null ? perSalvo : 3; }
        public int intervalTicks() { return intervalTicks != null ? intervalTicks : 4; }
        public int cooldownTicks() { return cooldownTicks != null ? cooldownTicks : 100; }
        public double launchSpeed() { return launchSpeed != null ? launchSpeed : 1.0; }
        public double bombSize() { return bombSize != null ? bombSize : 1.0; }
        public double blastRadius() { return blastRadius != null ? blastRadius : 4.0; }
        public double blastDamage() { return blastDamage != null ? blastDamage : 8.0; }
        public double directDamage() { return directDamage != null ? directDamage : 12.0; }
        public double knockback() { return knockback != null ? knockback : 1.0; }
        public double infectRadius() { return infectRadius != null ? infectRadius : 2.5; }
        public double poisonSeconds() { return poisonSeconds != null ? poisonSeconds : 2.5; }
        public int poisonAmplifier() { return poisonAmplifier != null ? poisonAmplifier : 0; }
        public double corruptionRadius() { return corruptionRadius != null ? corruptionRadius : 3.0; }
        public double corruptionNoise() { return corruptionNoise != null ? corruptionNoise : 0.3; }
        public double leafClearRadius() { return leafClearRadius != null ? leafClearRadius : 3.0; }

        Bomb withOverrides(Bomb under) {
            if (under == null) return this;
            Bomb b = new Bomb();
            b.range = pick(under.range, range);
            b.perSalvo = under.perSalvo != null ? under.perSalvo : perSalvo;
            b.intervalTicks = under.intervalTicks != null ? under.intervalTicks : intervalTicks;
            b.cooldownTicks = under.cooldownTicks != null ? under.cooldownTicks : cooldownTicks;
            b.launchSpeed = pick(under.launchSpeed, launchSpeed);
            b.bombSize = pick(under.bombSize, bombSize);
            b.blastRadius = pick(under.blastRadius, blastRadius);
            b.blastDamage = pick(under.blastDamage, blastDamage);
            b.directDamage = pick(under.directDamage, directDamage);
            b.knockback = pick(under.knockback, knockback);
            b.infectRadius = pick(under.infectRadius, infectRadius);
            b.poisonSeconds = pick(under.poisonSeconds, poisonSeconds);
            b.poisonAmplifier = under.poisonAmplifier != null ? under.poisonAmplifier : poisonAmplifier;
            b.corruptionRadius = pick(under.corruptionRadius, corruptionRadius);
            b.corruptionNoise = pick(under.corruptionNoise, corruptionNoise);
            b.leafClearRadius = pick(under.leafClearRadius, leafClearRadius);
            return b;
        }
    }

    /** Never null: a mob without a spawns record gets an empty one, which spawns nowhere. */
    public Spawns spawns() {
        return spawns != null ? spawns : new Spawns();
    }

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
        // The spawn places, depth, tdCost and prey list are replaced whole; drift, beam and bomb
        // merge field by field, with null on either side keeping the other.
        m.spawns = under.spawns != null ? under.spawns : spawns;
        m.depth = under.depth != null ? under.depth : depth;
        m.drift = drift != null ? drift.withOverrides(under.drift) : under.drift;
        m.beam = beam != null ? beam.withOverrides(under.beam) : under.beam;
        m.bomb = bomb != null ? bomb.withOverrides(under.bomb) : under.bomb;
        m.tdCost = pick(under.tdCost, tdCost);
        m.prey = under.prey != null ? under.prey : prey;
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
