package com.veltera.overgrownvegetation.data;

import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The per-mob stats: health, speed, damage, armour and size, keyed by mob id.
 *
 * <p>{@link #DEFAULTS} holds the built-in values. A loaded override map (see
 * {@link DesignData}) is applied on top of them per id.
 */
public final class MobStats {

    /**
     * The built-in defaults for every mob, by id.
     *
     * <p>{@code stepHeight} is the step value in blocks; it is converted to the
     * attribute's base through
     * {@link com.veltera.overgrownvegetation.port.entity.PortAttributes#stepHeightBase}
     * when applied. Leave {@code null} to keep the attribute's default.
     */
    public static final Map<String, MobStat> DEFAULTS = buildDefaults();

    private final Map<String, MobStat> loaded;

    MobStats(Map<String, MobStat> loaded) {
        // A null map is treated as no overrides, so loaded is never null. forId can then call get
        // on it without a check.
        this.loaded = loaded != null ? loaded : Map.of();
    }

    /** The built-in defaults with no overrides. */
    public static MobStats defaultsOnly() {
        // With an empty override map, withOverrides receives null for every id. Each id therefore
        // resolves from its DEFAULTS entry alone, or from a fresh MobStat when the id is unknown.
        return new MobStats(Map.of());
    }

    /**
     * Resolved stats per id: the {@link #DEFAULTS} entry with the loaded overrides
     * applied. Cached so the merge runs once per id.
     */
    private final Map<String, MobStat> resolved = new ConcurrentHashMap<>();

    /**
     * The first call for an id does the merge, and every later call returns that same MobStat
     * object. Callers therefore share one instance per id, and a field changed on it is seen by
     * every other caller.
     */
    public MobStat forId(String id) {
        // The merge for an id runs at most once per instance, and the result is kept; nothing here
        // ever clears resolved. So a later change to what loaded holds does not reach ids already
        // asked for. An id missing from DEFAULTS starts from a fresh MobStat. An id with no loaded
        // entry passes null to withOverrides. A null id throws NullPointerException, because
        // ConcurrentHashMap takes no null keys. The merge must not call forId on this same
        // instance: ConcurrentHashMap does not allow the map to be updated from inside
        // computeIfAbsent.
        return resolved.computeIfAbsent(id, k ->
                DEFAULTS.getOrDefault(k, new MobStat()).withOverrides(loaded.get(k)));
    }

    /** Stamp every set stat onto a body's attribute builder. */
    public static AttributeSupplier.Builder apply(AttributeSupplier.Builder b, String id) {
        // This reads through DesignData.mobs() rather than DEFAULTS, so the stamped values include
        // loaded overrides. The cached merge is the one held by that instance, not by any MobStats
        // a caller might have built.
        MobStat s = DesignData.mobs().forId(id);
        addIf(b, Attributes.f_22276_, s.maxHealth);
        addIf(b, Attributes.f_22279_, s.movementSpeed);
        addIf(b, Attributes.f_22281_, s.attackDamage);
        addIf(b, Attributes.f_22282_, s.attackKnockback);
        addIf(b, Attributes.f_22284_, s.armor);
        addIf(b, Attributes.f_22285_, s.armorToughness);
        addIf(b, Attributes.f_22278_, s.knockbackResistance);
        addIf(b, Attributes.f_22277_, s.followRange);
        // STEP_HEIGHT takes a base value: convert the configured step height through.
        addIf(b, PortAttributes.STEP_HEIGHT.get(), s.stepHeight == null ? null
                : PortAttributes.stepHeightBase(s.stepHeight));
        addIf(b, Attributes.f_22280_, s.flyingSpeed);
        addIf(b, PortAttributes.SCALE.get(), s.scale);
        return b;
    }

    private static void addIf(AttributeSupplier.Builder b, Attribute a, Double v) {
        // Only set stats reach the builder. A null leaves that attribute untouched here, so
        // whatever the builder already carries for it stays. A stored 0.0 counts as a value and is
        // stamped.
        if (v != null) b.m_22268_(a, v);
    }

    /** Collision width from {@link MobSizes}, else {@code fallback}. */
    public static float width(String id, float fallback) { return MobSizes.width(id, fallback); }

    /** Collision height from {@link MobSizes}, else {@code fallback}. */
    public static float height(String id, float fallback) { return MobSizes.height(id, fallback); }

    /** The spawn render scale: the mob's scale times its {@link MobStat#scaleMax()}, at least 1. */
    public static float spawnScale(String id) {
        // This goes through forId, so the first call for an id also performs and caches its merge
        // on the DesignData instance.
        MobStat s = DesignData.mobs().forId(id);
        // An unset scale counts as 1.0, and the product is floored at 1, so the result is never
        // below 1. Examples: scale unset and scaleMax() 1.4 gives 1.4; scale 2.0 and scaleMax()
        // 1.2 gives 2.4; scale 0.5 and scaleMax() 1.2 gives 0.6, which is raised to 1.0. The
        // double is narrowed to float only after the floor.
        return (float) Math.max(1.0, (s.scale != null ? s.scale : 1.0) * s.scaleMax());
    }

    /** The XP the mob drops; {@code fallback} when unset. */
    public static int xpReward(String id, int fallback) {
        // This also goes through forId, so the first call for an id performs and caches its merge.
        // Whether the fallback is used is left to MobStat.xpReward.
        MobStat s = DesignData.mobs().forId(id);
        return s.xpReward(fallback);
    }

    private static MobStat stat(Consumer<MobStat> fill) {
        // Each call builds its own instance, so no two ids share a MobStat and filling one entry
        // cannot change another.
        MobStat s = new MobStat();
        fill.accept(s);
        return s;
    }

    /** The built-in default stats for every mob. */
    private static Map<String, MobStat> buildDefaults() {
        // put replaces on a repeated key, so an id listed twice silently keeps only its later
        // entry.
        Map<String, MobStat> m = new LinkedHashMap<>();

        m.put("blight_fern", stat(s -> {
            s.maxHealth = 80.0; s.movementSpeed = 0.18; s.knockbackResistance = 1.0;
            s.armor = 4.0;
            s.followRange = 16.0;
            s.scale = 1.0; s.width = 1.0; s.height = 2.0; s.eggFit = 5.12;
        }));

        m.put("hive_node", stat(s -> {
            s.maxHealth = 1000.0; s.movementSpeed = 0.0; s.knockbackResistance = 1.0;
            s.armor = 20.0;
            s.armorToughness = 0.0;
            s.followRange = 0.0; s.width = 3.0; s.height = 3.0; s.xpReward = 200; s.eggFit = 6.8;
        }));

        // The lambda below captures these locals, so they must stay final or effectively final;
        // reassigning one would stop the lambda compiling. Only the shielder entry reads them.
        final double SHD_HP = 50.0, SHD_SPD = 0.20, SHD_KB = 0.9, SHD_W = 2.5, SHD_H = 2.0, SHD_EGG = 4.7;
        final double SHD_AGGRO = 28.0, OVG_ARMOR = 16.0, OVG_TOUGH = 6.0;
        m.put("overgrown_shielder", stat(s -> {
            s.maxHealth = SHD_HP; s.movementSpeed = SHD_SPD; s.knockbackResistance = SHD_KB;
            s.armor = OVG_ARMOR; s.armorToughness = OVG_TOUGH;
            s.attackDamage = 12.0; s.attackKnockback = 1.0;
            s.followRange = SHD_AGGRO; s.stepHeight = 1.5;
            s.width = SHD_W; s.height = SHD_H; s.eggFit = SHD_EGG;
        }));

        m.put("falcimnes", stat(s -> {
            s.maxHealth = 50.0; s.attackDamage = 25.0; s.armor = 14.0;
            s.movementSpeed = 0.27; s.knockbackResistance = 0.8; s.attackKnockback = 0.6;
            s.followRange = 32.0; s.stepHeight = 1.5;
            s.scale = 1.0;
            s.width = 2.97; s.height = 3.06; s.xpReward = 40; s.eggFit = 6.45;
        }));
        m.put("scutimnes", stat(s -> {
            s.maxHealth = 150.0; s.attackDamage = 8.0; s.armor = 20.0;
            s.movementSpeed = 0.30; s.knockbackResistance = 0.9; s.attackKnockback = 2.0;
            s.followRange = 32.0; s.stepHeight = 1.2; s.scale = 2.88;
            s.width = 1.03; s.height = 0.9; s.xpReward = 40; s.eggFit = 11.43;
        }));
        m.put("acumnes", stat(s -> {
            s.maxHealth = 40.0; s.attackDamage = 12.0; s.armor = 8.0;
            s.movementSpeed = 0.30; s.flyingSpeed = 1.00; s.knockbackResistance = 0.5;
            s.followRange = 64.0;
            s.width = 1.2; s.height = 3.0; s.xpReward = 40; s.eggFit = 7.2;
        }));
        m.put("bathymnes", stat(s -> {
            s.maxHealth = 160.0; s.attackDamage = 14.0; s.armor = 16.0;
            s.movementSpeed = 0.90; s.knockbackResistance = 1.0;
            s.followRange = 32.0; s.scale = 2.0;
            s.width = 1.25; s.height = 1.25; s.xpReward = 60; s.eggFit = 9.0;
        }));
        m.put("erebomnes", stat(s -> {
            s.maxHealth = 130.0; s.attackDamage = 10.0; s.armor = 10.0;
            s.movementSpeed = 0.20; s.flyingSpeed = 0.30; s.knockbackResistance = 0.9;
            s.followRange = 32.0; s.scale = 2.0;
            s.width = 1.75; s.height = 1.05; s.xpReward = 50; s.eggFit = 7.5;
        }));
        m.put("voramnes", stat(s -> {
            s.maxHealth = 150.0; s.attackDamage = 12.0; s.armor = 12.0;
            s.movementSpeed = 0.30; s.knockbackResistance = 1.0;
            s.followRange = 32.0; s.scale = 2.0;
            s.width = 1.25; s.height = 4.25; s.xpReward = 60; s.eggFit = 9.0;
        }));
        m.put("fodimnes", stat(s -> {
            s.maxHealth = 90.0; s.attackDamage = 14.0; s.armor = 10.0;
            s.movementSpeed = 0.35; s.knockbackResistance = 1.0;
            s.followRange = 24.0; s.scale = 2.0;
            s.width = 0.65; s.height = 0.66; s.xpReward = 40; s.eggFit = 4.6;
        }));

        m.put("phalangiotarbus", stat(s -> {
            s.maxHealth = 12.0; s.attackDamage = 8.0; s.movementSpeed = 0.34;
            s.knockbackResistance = 0.3; s.attackKnockback = 0.0; s.followRange = 24.0;
            s.stepHeight = 1.0;
            s.width = 1.0; s.height = 0.8; s.xpReward = 8; s.eggFit = 2.4;
        }));

        m.put("protophasma", stat(s -> {
            s.maxHealth = 6.0; s.movementSpeed = 0.27;
            s.followRange = 12.0; s.stepHeight = 1.0;
            s.width = 0.5; s.height = 0.5; s.eggFit = 1.52;
        }));

        m.put("arthropleura", stat(s -> {
            s.maxHealth = 34.0; s.movementSpeed = 0.17; s.armor = 16.0; s.armorToughness = 8.0;
            s.knockbackResistance = 0.8; s.followRange = 16.0; s.stepHeight = 1.0;
            s.width = 1.1; s.height = 0.55; s.eggFit = 2.3;
        }));
        m.put("lithopleura", stat(s -> {
            s.maxHealth = 16.0; s.movementSpeed = 0.16; s.armor = 10.0; s.armorToughness = 4.0;
            s.knockbackResistance = 0.6; s.followRange = 14.0; s.stepHeight = 1.0;
            s.width = 0.9; s.height = 0.5; s.eggFit = 3.5;
        }));
        m.put("coelurosauravus", stat(s -> {
            s.maxHealth = 14.0; s.attackDamage = 7.0; s.movementSpeed = 0.24;
            s.knockbackResistance = 0.1; s.followRange = 20.0; s.stepHeight = 1.0;
            s.scale = 2.2;
            s.width = 0.7; s.height = 0.4; s.xpReward = 8; s.eggFit = 2.6;
        }));
        m.put("spelaeopleura", stat(s -> {
            s.maxHealth = 20.0; s.movementSpeed = 0.21; s.armor = 8.0; s.armorToughness = 3.0;
            s.knockbackResistance = 0.4; s.followRange = 16.0; s.stepHeight = 1.0;
            s.width = 0.7; s.height = 0.35; s.eggFit = 2.15;
        }));
        m.put("stenodictya_lobata", stat(s -> {
            s.maxHealth = 4.0; s.movementSpeed = 0.28; s.flyingSpeed = 0.35; s.followRange = 16.0;
            s.width = 0.6; s.height = 0.4; s.xpReward = 3; s.eggFit = 1.28;
        }));
        m.put("meganeura", stat(s -> {
            s.maxHealth = 10.0; s.attackDamage = 9.0; s.movementSpeed = 0.32;
            s.flyingSpeed = 0.50; s.armor = 0.0; s.followRange = 32.0;
            s.attackKnockback = 0.0;
            s.width = 1.0; s.height = 0.5; s.xpReward = 8; s.eggFit = 2.35;
        }));
        m.put("arbora", stat(s -> {
            s.maxHealth = 8.0; s.attackDamage = 8.0; s.movementSpeed = 0.36;
            s.armor = 4.0; s.knockbackResistance = 0.0; s.followRange = 32.0;
            s.stepHeight = 1.0;
            s.width = 0.98; s.height = 0.98; s.eggFit = 2.47; s.xpReward = 10;
        }));
        m.put("phyllosens_stilt", stat(s -> {
            s.maxHealth = 40.0; s.movementSpeed = 0.28; s.armor = 4.0; s.armorToughness = 0.0;
            s.knockbackResistance = 1.0; s.followRange = 32.0; s.stepHeight = 0.0;
            s.scale = 1.0;
            s.width = 1.5; s.height = 1.5; s.eggFit = 13.5; s.xpReward = 12;
        }));
        m.put("phyllosens", stat(s -> {
            s.maxHealth = 40.0; s.movementSpeed = 0.0; s.armor = 4.0; s.armorToughness = 0.0;
            s.knockbackResistance = 1.0; s.followRange = 32.0; s.stepHeight = 0.0;
            s.scale = 1.0;
            s.width = 2.6; s.height = 13.0; s.eggFit = 14.0; s.xpReward = 12;
        }));
        m.put("venamnes", stat(s -> {
            s.maxHealth = 45.0; s.attackDamage = 20.0; s.armor = 6.0; s.armorToughness = 0.0;
            s.movementSpeed = 0.34; s.knockbackResistance = 0.4;
            s.followRange = 48.0; s.stepHeight = 1.5; s.scale = 1.0;
            s.width = 1.2; s.height = 2.4; s.eggFit = 5.61; s.xpReward = 30;
        }));
        m.put("clipeimnes", stat(s -> {
            s.maxHealth = 80.0; s.attackDamage = 14.0; s.armor = 20.0; s.armorToughness = 8.0;
            s.movementSpeed = 0.24; s.knockbackResistance = 0.8; s.attackKnockback = 1.0;
            s.followRange = 32.0; s.stepHeight = 1.5; s.scale = 1.0;
            s.width = 1.4; s.height = 2.6; s.eggFit = 5.61; s.xpReward = 35;
        }));
        m.put("saltimnes", stat(s -> {
            s.maxHealth = 60.0; s.attackDamage = 12.0; s.armor = 6.0; s.armorToughness = 0.0;
            s.movementSpeed = 0.2; s.knockbackResistance = 0.6;
            s.followRange = 32.0; s.stepHeight = 1.0; s.scale = 1.0;
            s.width = 1.8; s.height = 1.0; s.eggFit = 5.75; s.xpReward = 30;
        }));
        m.put("pilimnes", stat(s -> {
            s.maxHealth = 30.0; s.attackDamage = 16.0; s.armor = 4.0; s.armorToughness = 0.0;
            s.movementSpeed = 0.3; s.knockbackResistance = 0.5;
            s.followRange = 48.0; s.stepHeight = 1.0; s.scale = 1.0;
            s.width = 1.3; s.height = 1.6; s.eggFit = 5.17; s.xpReward = 30;
        }));
        m.put("vesicaria", stat(s -> {
            s.maxHealth = 8.0; s.attackDamage = 2.0; s.armor = 0.0; s.armorToughness = 0.0;
            s.movementSpeed = 0.186; s.knockbackResistance = 0.0;
            s.followRange = 32.0; s.stepHeight = 1.0; s.scale = 1.0;
            s.width = 0.8; s.height = 0.6; s.eggFit = 2.65; s.xpReward = 2;
        }));
        m.put("gregaria", stat(s -> {
            s.maxHealth = 4.0; s.attackDamage = 2.0; s.armor = 0.0; s.armorToughness = 0.0;
            s.movementSpeed = 0.33; s.knockbackResistance = 0.0;
            s.followRange = 24.0; s.stepHeight = 1.0; s.scale = 1.0;
            s.width = 0.7; s.height = 0.45; s.eggFit = 2.0; s.xpReward = 1;
        }));
        m.put("strobila", stat(s -> {
            s.maxHealth = 20.0; s.attackDamage = 2.0; s.armor = 4.0; s.armorToughness = 0.0;
            s.movementSpeed = 0.36; s.knockbackResistance = 0.2;
            s.followRange = 56.0; s.stepHeight = 1.0; s.scale = 1.0;
            s.width = 0.95; s.height = 1.2; s.eggFit = 5.4; s.xpReward = 3;
        }));
        m.put("sporophyll", stat(s -> {
            s.maxHealth = 70.0; s.movementSpeed = 0.18; s.armor = 5.0; s.armorToughness = 2.0;
            s.knockbackResistance = 0.5; s.followRange = 32.0; s.stepHeight = 1.5;
            s.scale = 1.35;
            s.width = 2.0; s.height = 3.6; s.eggFit = 13.78; s.xpReward = 14;
        }));
        m.put("velophyll", stat(s -> {
            s.maxHealth = 14.0; s.attackDamage = 10.0; s.movementSpeed = 0.12;
            s.flyingSpeed = 0.7; s.armor = 0.0; s.knockbackResistance = 0.0;
            s.followRange = 48.0; s.stepHeight = 1.0;
            s.width = 1.2; s.height = 0.8; s.eggFit = 6.3; s.xpReward = 10;
        }));
        m.put("seminaria", stat(s -> {
            s.maxHealth = 10.0; s.attackDamage = 0.0; s.movementSpeed = 0.1;
            s.flyingSpeed = 0.3; s.armor = 0.0; s.knockbackResistance = 0.0;
            s.followRange = 32.0; s.stepHeight = 1.0;
            s.width = 0.8; s.height = 1.0; s.eggFit = 4.95; s.xpReward = 5;
        }));
        m.put("pedicula", stat(s -> {
            s.maxHealth = 0.1; s.armor = 0.0; s.movementSpeed = 0.0; s.knockbackResistance = 0.0;
            s.width = 3.6; s.height = 3.6; s.eggFit = 6.85; s.xpReward = 5;
        }));
        m.put("drift_mimic", stat(s -> {
            s.maxHealth = 200.0; s.armor = 0.0; s.movementSpeed = 0.0; s.knockbackResistance = 0.5;
            s.width = 4.5; s.height = 1.2; s.eggFit = 5.0; s.xpReward = 3;
        }));
        m.put("petrolacosaurus", stat(s -> {
            s.maxHealth = 10.0; s.attackDamage = 4.0; s.movementSpeed = 0.34;
            s.armor = 1.0; s.knockbackResistance = 0.0; s.followRange = 18.0;
            s.stepHeight = 1.0;
            s.scale = 2.0;
            s.width = 0.6; s.height = 0.4; s.xpReward = 3; s.eggFit = 3.32;
        }));
        m.put("ianthasaurus", stat(s -> {
            s.maxHealth = 18.0; s.attackDamage = 5.0; s.movementSpeed = 0.24;
            s.armor = 3.0; s.knockbackResistance = 0.2; s.followRange = 18.0;
            s.stepHeight = 1.0;
            s.scale = 2.0;
            s.width = 0.7; s.height = 0.6; s.xpReward = 4; s.eggFit = 2.92;
        }));
        m.put("hylonomus", stat(s -> {
            s.maxHealth = 6.0; s.attackDamage = 3.0; s.movementSpeed = 0.30;
            s.armor = 0.0; s.knockbackResistance = 0.0; s.followRange = 14.0;
            s.stepHeight = 1.0;
            s.scale = 2.0;
            s.width = 0.4; s.height = 0.3; s.xpReward = 2; s.eggFit = 1.42;
        }));

        m.put("rhizodus", stat(s -> {
            s.maxHealth = 60.0; s.attackDamage = 4.0; s.movementSpeed = 0.6;
            s.armor = 4.0; s.knockbackResistance = 0.6; s.followRange = 16.0;
            s.width = 1.2; s.height = 1.2; s.xpReward = 5; s.eggFit = 2.0;
            s.scaleMin = 0.8;
            s.scaleMax = 1.4;
        }));

        m.put("xenacanthus", stat(s -> {
            s.maxHealth = 14.0; s.movementSpeed = 1.0;
            s.followRange = 16.0; s.width = 0.8; s.height = 0.7; s.xpReward = 3; s.eggFit = 1.45;
            s.scaleMin = 0.85; s.scaleMax = 1.25;
        }));
        m.put("orthacanthus", stat(s -> {
            s.maxHealth = 30.0; s.attackDamage = 7.0; s.movementSpeed = 1.15; s.armor = 3.0;
            s.knockbackResistance = 0.3; s.followRange = 26.0;
            s.attackKnockback = 0.0;
            s.width = 1.0; s.height = 0.9; s.xpReward = 8; s.eggFit = 1.95;
            s.scaleMin = 0.85; s.scaleMax = 1.3;
        }));

        m.put("megarachne", stat(s -> {
            s.maxHealth = 22.0; s.attackDamage = 6.0; s.movementSpeed = 0.9; s.armor = 6.0;
            s.armorToughness = 2.0; s.knockbackResistance = 0.4; s.followRange = 22.0;
            s.stepHeight = 1.0;
            s.width = 1.0; s.height = 0.7; s.xpReward = 6; s.eggFit = 2.35;
            s.scaleMin = 0.85; s.scaleMax = 1.3;
        }));

        m.put("diplocaulus", stat(s -> {
            s.maxHealth = 10.0; s.movementSpeed = 0.9; s.followRange = 12.0;
            s.width = 0.9; s.height = 0.3; s.xpReward = 2; s.eggFit = 1.02;
            s.scaleMin = 0.85; s.scaleMax = 1.2;
        }));
        m.put("lungfish", stat(s -> {
            s.maxHealth = 12.0; s.movementSpeed = 0.6; s.followRange = 12.0;
            s.width = 0.6; s.height = 0.4; s.xpReward = 2; s.eggFit = 1.07;
            s.scaleMin = 0.85; s.scaleMax = 1.25;
        }));

        m.put("hibbertopterus", stat(s -> {
            s.maxHealth = 30.0; s.movementSpeed = 0.6; s.armor = 4.0; s.knockbackResistance = 0.4;
            s.followRange = 14.0; s.stepHeight = 1.0;
            s.width = 1.3; s.height = 0.5; s.xpReward = 4; s.eggFit = 1.83;
            s.scaleMin = 0.9; s.scaleMax = 1.2;
        }));
        m.put("giant_snail", stat(s -> {
            s.maxHealth = 14.0; s.movementSpeed = 0.05; s.armor = 6.0; s.knockbackResistance = 0.5;
            s.followRange = 10.0; s.stepHeight = 1.0;
            s.width = 0.7; s.height = 0.9; s.xpReward = 1; s.eggFit = 1.17;
            s.scaleMin = 0.8; s.scaleMax = 1.2;
        }));
        m.put("stenodictya_nymph", stat(s -> {
            s.maxHealth = 6.0; s.movementSpeed = 0.22; s.followRange = 10.0; s.stepHeight = 1.0;
            s.width = 0.45; s.height = 0.3; s.xpReward = 1; s.eggFit = 0.72;
            s.scaleMin = 1.0; s.scaleMax = 1.0;
        }));

        m.put("eryops", stat(s -> {
            s.maxHealth = 32.0; s.attackDamage = 6.0; s.movementSpeed = 0.10;
            s.armor = 2.0; s.knockbackResistance = 0.5; s.followRange = 16.0;
            s.stepHeight = 1.0;
            s.width = 1.2; s.height = 0.5; s.xpReward = 6; s.eggFit = 1.47;
            s.scaleMin = 0.9; s.scaleMax = 1.2;
        }));

        m.put("pulmonoscorpius", stat(s -> {
            s.maxHealth = 20.0; s.attackDamage = 5.0; s.movementSpeed = 0.28;
            s.armor = 4.0; s.knockbackResistance = 0.3; s.followRange = 16.0;
            s.stepHeight = 1.0;
            s.width = 1.0; s.height = 0.6; s.xpReward = 5; s.eggFit = 1.98;
            s.scaleMin = 0.85; s.scaleMax = 1.2;
        }));

        m.put("crassigyrinus", stat(s -> {
            s.maxHealth = 26.0; s.attackDamage = 6.0; s.movementSpeed = 1.10; s.armor = 2.0;
            s.knockbackResistance = 0.3; s.followRange = 20.0;
            s.width = 1.0; s.height = 0.45; s.xpReward = 7; s.eggFit = 1.65;
            s.scaleMin = 0.85; s.scaleMax = 1.2;
        }));

        m.put("overgrown_nexus", stat(s -> {
            s.maxHealth = 400.0; s.movementSpeed = 0.0; s.knockbackResistance = 1.0;
            s.armor = 10.0;
            s.attackDamage = 8.0; s.attackKnockback = 1.0; s.followRange = 40.0;
            s.scale = 3.0;
            s.width = 3.0; s.height = 6.5; s.xpReward = 0; s.eggFit = 29.18;
        }));

        /* ── Parasitized creatures ───────────────────────────────────────── */
        m.put("parasitized_cow", stat(s -> {
            // The parasitized entries set no maxHealth, and most also set no armour or follow
            // range. apply skips those attributes, so the builder keeps whatever it had for them.
            s.attackDamage = 3.0; s.movementSpeed = 0.25;
            s.width = 0.9; s.height = 1.4; s.eggFit = 3.6;
        }));
        m.put("parasitized_sheep", stat(s -> {
            s.movementSpeed = 0.28; s.attackDamage = 3.0;
            s.width = 0.9; s.height = 1.3; s.eggFit = 2.6;
        }));
        m.put("parasitized_pig", stat(s -> {
            s.movementSpeed = 0.3; s.attackDamage = 3.0;
            s.width = 0.9; s.height = 0.9; s.eggFit = 3.7;
        }));
        m.put("parasitized_zombie", stat(s -> {
            s.movementSpeed = 0.28; s.width = 0.6; s.height = 1.95; s.eggFit = 3.25;
        }));
        m.put("parasitized_villager", stat(s -> {
            s.movementSpeed = 0.28; s.width = 0.6; s.height = 1.95; s.eggFit = 3.5;
        }));
        m.put("parasitized_chicken", stat(s -> {
            s.attackDamage = 2.0; s.movementSpeed = 0.3;
            s.width = 0.4; s.height = 0.7; s.eggFit = 1.4;
        }));
        m.put("parasitized_skeleton", stat(s -> {
            s.movementSpeed = 0.3; s.width = 0.6; s.height = 1.99; s.eggFit = 2.25;
        }));
        m.put("parasitized_enderman", stat(s -> {
            s.movementSpeed = 0.3; s.width = 0.6; s.height = 2.9; s.eggFit = 3.6;
        }));
        m.put("parasitized_baby_zombie", stat(s -> {
            s.movementSpeed = 0.345; s.width = 0.3; s.height = 0.975; s.eggFit = 2.2;
        }));
        m.put("parasitized_creeper", stat(s -> {
            s.movementSpeed = 0.3; s.width = 0.6; s.height = 1.7; s.eggFit = 3.3;
        }));
        m.put("parasitized_spider", stat(s -> {
            s.movementSpeed = 0.3; s.width = 1.4; s.height = 0.9; s.eggFit = 2.95;
        }));
        m.put("parasitized_piglin", stat(s -> {
            s.movementSpeed = 0.4; s.width = 0.6; s.height = 1.95; s.eggFit = 2.5;
        }));
        m.put("parasitized_piglin_brute", stat(s -> {
            s.movementSpeed = 0.4; s.width = 0.6; s.height = 1.95; s.eggFit = 2.4;
        }));
        m.put("parasitized_zombified_piglin", stat(s -> {
            s.movementSpeed = 0.28; s.width = 0.6; s.height = 1.95; s.eggFit = 2.9;
        }));
        m.put("parasitized_wither_skeleton", stat(s -> {
            s.movementSpeed = 0.3; s.width = 0.7; s.height = 2.4; s.eggFit = 3.0;
        }));
        m.put("parasitized_hoglin", stat(s -> {
            s.movementSpeed = 0.35; s.width = 1.3964844; s.height = 1.4; s.eggFit = 3.6;
        }));
        m.put("parasitized_zoglin", stat(s -> {
            s.movementSpeed = 0.35; s.width = 1.3964844; s.height = 1.4; s.eggFit = 3.1;
        }));
        m.put("parasitized_strider", stat(s -> {
            s.movementSpeed = 0.225; s.width = 0.9; s.height = 1.7; s.eggFit = 3.4;
        }));
        m.put("parasitized_ghast", stat(s -> {
            s.movementSpeed = 0.1; s.width = 4.0; s.height = 4.0; s.eggFit = 13.0;
        }));
        m.put("parasitized_blaze", stat(s -> {
            s.movementSpeed = 0.06; s.width = 0.6; s.height = 1.8; s.eggFit = 3.6;
        }));
        m.put("parasitized_iron_golem", stat(s -> {
            s.movementSpeed = 0.25; s.width = 1.4; s.height = 2.7; s.eggFit = 3.4;
        }));
        m.put("parasitized_warden", stat(s -> {
            s.movementSpeed = 0.3; s.width = 0.9; s.height = 2.9; s.eggFit = 4.25;
        }));

        m.put("developed_parasitized_zombie", stat(s -> {
            s.movementSpeed = 0.25; s.width = 0.6; s.height = 1.95; s.eggFit = 3.15;
        }));
        m.put("developed_parasitized_baby_zombie", stat(s -> {
            s.movementSpeed = 0.36; s.width = 0.6; s.height = 0.8; s.eggFit = 2.05;
        }));
        m.put("developed_parasitized_villager", stat(s -> {
            s.movementSpeed = 0.28; s.width = 0.8; s.height = 1.9; s.eggFit = 3.6;
        }));
        m.put("developed_parasitized_cow", stat(s -> {
            s.movementSpeed = 0.25; s.width = 1.0; s.height = 1.5; s.eggFit = 4.0;
        }));
        m.put("developed_parasitized_pig", stat(s -> {
            s.movementSpeed = 0.3; s.width = 1.0; s.height = 1.0; s.eggFit = 2.75;
        }));
        m.put("developed_parasitized_sheep", stat(s -> {
            s.movementSpeed = 0.28; s.width = 0.9; s.height = 1.7; s.eggFit = 2.85;
        }));
        m.put("developed_parasitized_chicken", stat(s -> {
            s.movementSpeed = 0.3; s.width = 0.5; s.height = 1.0; s.eggFit = 1.8;
        }));
        m.put("developed_parasitized_creeper", stat(s -> {
            s.movementSpeed = 0.3; s.width = 0.6; s.height = 1.7; s.eggFit = 3.05;
        }));
        m.put("developed_parasitized_skeleton", stat(s -> {
            s.movementSpeed = 0.28; s.width = 0.6; s.height = 1.99; s.eggFit = 3.0;
        }));
        m.put("developed_parasitized_spider", stat(s -> {
            s.movementSpeed = 0.3; s.width = 1.4; s.height = 1.2; s.eggFit = 3.5;
        }));
        m.put("developed_parasitized_enderman", stat(s -> {
            s.movementSpeed = 0.3; s.width = 0.6; s.height = 3.0; s.eggFit = 3.45;
        }));

        m.put("rooted_parasitized_zombie", stat(s -> {
            // Rooted bodies set movementSpeed to 0.0 explicitly rather than leaving it unset.
            // apply therefore stamps zero on the speed attribute instead of leaving that attribute
            // alone.
            s.movementSpeed = 0.0; s.width = 1.0; s.height = 4.4; s.eggFit = 5.55;
        }));
        m.put("rooted_parasitized_baby_zombie", stat(s -> {
            s.movementSpeed = 0.0; s.width = 0.8; s.height = 2.5; s.eggFit = 3.2;
        }));
        m.put("rooted_parasitized_villager", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.0; s.height = 4.6; s.eggFit = 5.6;
        }));
        m.put("rooted_parasitized_enderman", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.0; s.height = 4.6; s.eggFit = 5.55;
        }));
        m.put("rooted_parasitized_skeleton", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.0; s.height = 5.2; s.eggFit = 5.6;
        }));
        m.put("root_guardian", stat(s -> {
            s.movementSpeed = 0.25; s.width = 1.3; s.height = 1.9; s.eggFit = 2.95;
        }));
        m.put("rooted_parasitized_cow", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.4; s.height = 1.6; s.eggFit = 4.95;
        }));
        m.put("rooted_parasitized_pig", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.2; s.height = 1.2; s.eggFit = 3.05;
        }));
        m.put("rooted_parasitized_sheep", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.3; s.height = 1.6; s.eggFit = 5.15;
        }));
        m.put("rooted_parasitized_chicken", stat(s -> {
            s.movementSpeed = 0.0; s.width = 0.7; s.height = 0.9; s.eggFit = 2.25;
        }));
        m.put("rooted_parasitized_spider", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.0; s.height = 1.8; s.eggFit = 5.25;
        }));
        m.put("rooted_parasitized_creeper", stat(s -> {
            s.movementSpeed = 0.0; s.width = 0.8; s.height = 1.8; s.eggFit = 3.2;
        }));

        m.put("nursery_parasitized_zombie", stat(s -> {
            // Nursery bodies work the same way as rooted ones: the explicit 0.0 speed is a set
            // value and gets stamped.
            s.movementSpeed = 0.0; s.width = 1.2; s.height = 1.0; s.eggFit = 3.8;
        }));
        m.put("nursery_parasitized_baby_zombie", stat(s -> {
            s.movementSpeed = 0.0; s.width = 0.9; s.height = 0.7; s.eggFit = 2.65;
        }));
        m.put("nursery_parasitized_villager", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.2; s.height = 1.1; s.eggFit = 3.9;
        }));
        m.put("nursery_parasitized_skeleton", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.2; s.height = 1.0; s.eggFit = 3.8;
        }));
        m.put("nursery_parasitized_enderman", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.2; s.height = 1.0; s.eggFit = 4.7;
        }));
        m.put("nursery_parasitized_cow", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.3; s.height = 1.2; s.eggFit = 4.1;
        }));
        m.put("nursery_parasitized_pig", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.1; s.height = 1.0; s.eggFit = 3.25;
        }));
        m.put("nursery_parasitized_sheep", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.2; s.height = 1.1; s.eggFit = 3.9;
        }));
        m.put("nursery_parasitized_chicken", stat(s -> {
            s.movementSpeed = 0.0; s.width = 0.8; s.height = 0.6; s.eggFit = 2.45;
        }));
        m.put("nursery_parasitized_spider", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.2; s.height = 1.0; s.eggFit = 3.85;
        }));
        m.put("nursery_parasitized_creeper", stat(s -> {
            s.movementSpeed = 0.0; s.width = 1.2; s.height = 1.0; s.eggFit = 4.05;
        }));

        m.put("vinearm_zombie", stat(s -> {
            s.maxHealth = 26.0; s.movementSpeed = 0.28;
            s.width = 0.6; s.height = 1.95; s.eggFit = 2.07;
        }));
        m.put("hollow_villager", stat(s -> {
            s.maxHealth = 24.0; s.attackDamage = 5.0; s.movementSpeed = 0.29;
            s.width = 0.6; s.height = 1.95; s.eggFit = 2.07;
        }));
        m.put("sporesac_cow", stat(s -> {
            s.maxHealth = 16.0; s.attackDamage = 3.0; s.movementSpeed = 0.23;
            s.width = 0.9; s.height = 1.4; s.eggFit = 2.1;
        }));
        m.put("podded_creeper", stat(s -> {
            s.maxHealth = 24.0; s.movementSpeed = 0.28;
            s.width = 0.6; s.height = 1.7; s.eggFit = 2.17;
        }));
        m.put("vine_executioner", stat(s -> {
            s.maxHealth = 60.0; s.attackDamage = 8.0; s.movementSpeed = 0.28; s.armor = 4.0;
            s.scale = 1.0;
            s.width = 1.3; s.height = 3.0; s.eggFit = 3.2;
        }));
        m.put("root_striker", stat(s -> {
            s.maxHealth = 60.0; s.attackDamage = 8.0; s.movementSpeed = 0.28; s.armor = 4.0;
            s.width = 0.7; s.height = 2.2; s.eggFit = 2.3;
        }));
        m.put("walking_sporangium", stat(s -> {
            s.maxHealth = 40.0; s.attackDamage = 6.0; s.movementSpeed = 0.23; s.scale = 1.2;
            s.width = 1.3; s.height = 1.85; s.eggFit = 3.6;
        }));
        m.put("burst_pod", stat(s -> {
            s.maxHealth = 24.0; s.attackDamage = 3.0; s.movementSpeed = 0.27;
            s.width = 0.8; s.height = 1.6; s.eggFit = 2.4;
        }));

        // This HashMap copy does not keep the LinkedHashMap's insertion order, so iterating
        // DEFAULTS gives no set order. Code that needs the order the entries are listed in cannot
        // read it from DEFAULTS.
        return new HashMap<>(m);
    }
}
