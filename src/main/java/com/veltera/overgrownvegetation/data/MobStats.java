/*
 * Holds the built-in design values for each of the mod's mobs and merges them with a loaded
 * override map, so other code can look up one resolved record per id. forId does the merge lazily
 * and caches the result for each instance. The static helpers all read through the instance
 * returned by DesignData.mobs(); from that one record they build attribute suppliers, give spawn
 * scale and XP, decide natural spawning by phase, place and depth, and give tower-defense cost and
 * predator–prey links. An entity type maps to a stat id only when its registry key's m_135827_
 * part equals OvergrownVegetation.MODID, and the key's m_135815_ part is then the id. pool,
 * knownIds and huntedIds work on this instance's defaults plus its overrides.
 */
package com.veltera.overgrownvegetation.data;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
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

    /**
     * Override records keyed by the same ids as DEFAULTS; never null once constructed. knownIds
     * adds its keys, so an id that exists only here still appears in the spawn pools and is
     * scanned for prey lists.
     */
    private final Map<String, MobStat> loaded;

    /**
     * A null map becomes an empty one. The map is kept as passed, not copied. An id whose record
     * is already in the resolve cache keeps that record even if this map changes later.
     */
    MobStats(Map<String, MobStat> loaded) {
        this.loaded = loaded != null ? loaded : Map.of();
    }

    /** The built-in defaults with no overrides. */
    public static MobStats defaultsOnly() {
        // Each call builds a separate instance with its own empty resolve cache and no prey set,
        // so nothing merged by another instance carries over.
        return new MobStats(Map.of());
    }

    /**
     * Resolved stats per id: the {@link #DEFAULTS} entry with the loaded overrides
     * applied. Cached so the merge runs once per id.
     */
    private final Map<String, MobStat> resolved = new ConcurrentHashMap<>();

    /**
     * The first call for an id takes its DEFAULTS entry (or a blank MobStat when the id has none)
     * and passes the loaded override to withOverrides. That override is null when the id has no
     * override. The merged record is stored, and every later call returns the same object. Unknown
     * ids are cached as well, and nothing here ever clears the cache, so new overrides need a new
     * instance. The blank MobStat argument is built on each first lookup, even when DEFAULTS has
     * the id, and is discarded in that case.
     */
    public MobStat forId(String id) {
        return resolved.computeIfAbsent(id, k ->
                DEFAULTS.getOrDefault(k, new MobStat()).withOverrides(loaded.get(k)));
    }

    /** Stamp every set stat onto a body's attribute builder. */
    public static AttributeSupplier.Builder apply(AttributeSupplier.Builder b, String id) {
        // Reads the instance from DesignData.mobs(), not a passed one, so the builder gets
        // whatever that instance resolves at the moment this runs. Each addIf writes only fields
        // that are set. Unset fields leave the builder's existing entry for that attribute as it
        // was.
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
        // Like every other line here, a null flyingSpeed is skipped. Most mobs in DEFAULTS leave
        // it unset, so only the few flyers get this attribute written.
        addIf(b, Attributes.f_22280_, s.flyingSpeed);
        // The configured scale goes onto the SCALE attribute unchanged. spawnScale reads the same
        // field, so the two stay in step.
        addIf(b, PortAttributes.SCALE.get(), s.scale);
        // Returns the same builder it was given, so the caller can keep chaining its own entries
        // after this.
        return b;
    }

    /**
     * Null means the design leaves the attribute alone. Zero is a real value and is written:
     * hive_node's movementSpeed of 0.0 and stepHeight 0.0 on the phyllosens entries both reach the
     * builder.
     */
    private static void addIf(AttributeSupplier.Builder b, Attribute a, Double v) {
        if (v != null) b.m_22268_(a, v);
    }

    /** Collision width from {@link MobSizes}, else {@code fallback}. */
    public static float width(String id, float fallback) { return MobSizes.width(id, fallback); }

    /** Collision height from {@link MobSizes}, else {@code fallback}. */
    public static float height(String id, float fallback) { return MobSizes.height(id, fallback); }

    /** The spawn render scale: the mob's scale times its {@link MobStat#scaleMax()}, at least 1. */
    public static float spawnScale(String id) {
        // An unset scale counts as 1.0 before the multiply, and the floor of 1.0 keeps the result
        // from shrinking below normal size.
        MobStat s = DesignData.mobs().forId(id);
        // Worked values: a scale of 2.0 with scaleMax() giving 1.3 yields 2.6. An unset scale with
        // scaleMax() giving 0.8 yields 0.8, which the max lifts to 1.0. The double result is cast
        // to float only after the floor is applied.
        return (float) Math.max(1.0, (s.scale != null ? s.scale : 1.0) * s.scaleMax());
    }

    /** The XP the mob drops; {@code fallback} when unset. */
    public static int xpReward(String id, int fallback) {
        // How an unset value falls back is decided inside MobStat.xpReward. hive_node sets 200 and
        // overgrown_nexus sets 0 explicitly, so neither uses the fallback through an unset field.
        MobStat s = DesignData.mobs().forId(id);
        return s.xpReward(fallback);
    }

    // ── Natural spawns ──

    /**
     * The stat key of a type: its id path when the type is one of this mod's, else null. Other
     * namespaces have no entry here and never spawn naturally.
     */
    @Nullable
    private static String modId(EntityType<?> type) {
        // m_7981_ gives the type's registry key. The null check covers a type the registry returns
        // no key for, which then counts as a foreign mob.
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
        // Any key whose m_135827_ part differs from MODID yields null, so every caller below
        // treats such types as having no record at all.
        return key != null && key.m_135827_().equals(OvergrownVegetation.MODID) ? key.m_135815_() : null;
    }

    /** Whether the mob spawns naturally at all: its spawns record lists some phase somewhere. */
    public static boolean naturalSpawn(EntityType<?> type) {
        // A foreign type returns false without touching the cache. A mod type with no spawns entry
        // relies on spawns().any() for its answer.
        String id = modId(type);
        return id != null && DesignData.mobs().forId(id).spawns().any();
    }

    /** Whether the mob may spawn in this phase at this place. A mob without a record spawns nowhere. */
    public static boolean spawnsIn(EntityType<?> type, int phase, MobStat.SpawnPlace place) {
        // Same rule as naturalSpawn, narrowed to one place and one phase. The phase is boxed to
        // compare with the Integer lists built by the spawns helper, so with those lists phase 4
        // fails for a mob listed from 5.
        String id = modId(type);
        return id != null && DesignData.mobs().forId(id).spawns().of(place).contains(phase);
    }

    /** Depth "surface" (also when unset or unknown) and "both" spawn on the surface. */
    public static boolean spawnsOnSurface(EntityType<?> type) {
        // Only an exact "cave" after normalising keeps a mob off the surface. "both", null, an
        // unset record, a foreign type and unrecognised text such as "deep" all count as surface.
        return !"cave".equals(depth(type));
    }

    /** Depth "cave" and "both" spawn underground. */
    public static boolean spawnsInCaves(EntityType<?> type) {
        // Unrecognised depth text is not underground. Of the defaults, only lithopleura ("both")
        // and spelaeopleura ("cave") pass this test.
        String depth = depth(type);
        return "cave".equals(depth) || "both".equals(depth);
    }

    private static String depth(EntityType<?> type) {
        String id = modId(type);
        // A foreign type has no id, so it falls through to the default depth as well.
        String depth = id != null ? DesignData.mobs().forId(id).depth : null;
        // Trims and lower-cases with Locale.ROOT so override text such as " Cave " compares equal
        // to "cave". The root locale keeps case mapping the same whatever the host's locale is.
        return depth != null ? depth.trim().toLowerCase(Locale.ROOT) : "surface";
    }

    /** The mobs that may spawn in overgrown biomes in this phase: the jungle, swamp and ocean pools. */
    public static List<EntityType<?>> overgrownSpawnPool(int phase) {
        // Takes the instance once, so all three places are read from the same defaults and
        // overrides even if DesignData switches instances during the loop.
        MobStats stats = DesignData.mobs();
        List<EntityType<?>> pool = new ArrayList<>();
        // The place order sets the list order: every jungle mob comes first, then swamp-only mobs,
        // then ocean-only mobs, each block in sorted id order from pool.
        for (MobStat.SpawnPlace place : List.of(MobStat.SpawnPlace.JUNGLE, MobStat.SpawnPlace.SWAMP,
                MobStat.SpawnPlace.OCEAN)) {
            for (EntityType<?> type : stats.pool(phase, place)) {
                // A mob listed at several places appears once, at its first position. rhizodus is
                // in both swamp and ocean and keeps its swamp slot. The linear contains is fine
                // for pools of this size.
                if (!pool.contains(type)) pool.add(type);
            }
        }
        return pool;
    }

    /** The mobs that may spawn outside overgrown biomes in this phase. */
    public static List<EntityType<?>> outsideSpawnPool(int phase) {
        // A single place, so no merging is needed. Of the defaults, only the six parasitized group
        // and arbora list OUTSIDE, arbora from phase 5.
        return DesignData.mobs().pool(phase, MobStat.SpawnPlace.OUTSIDE);
    }

    /**
     * The registered mobs whose record lists this phase at this place, in id order. Ids without a
     * registered type are skipped.
     */
    public List<EntityType<?>> pool(int phase, MobStat.SpawnPlace place) {
        // Walks every known id, so this call fills the resolve cache for all of them as a side
        // effect.
        List<EntityType<?>> pool = new ArrayList<>();
        for (String id : knownIds()) {
            // Phase and place are checked before the registry lookup, so ids that do not spawn
            // here cost only a cached map read.
            if (!forId(id).spawns().of(place).contains(phase)) continue;
            // m_6612_ returns an Optional. Ids whose key built by OvergrownVegetation.id has no
            // registered type add nothing rather than failing.
            BuiltInRegistries.f_256780_.m_6612_(OvergrownVegetation.id(id)).ifPresent(pool::add);
        }
        return pool;
    }

    /** Every id with built-in or loaded stats, sorted. */
    public Set<String> knownIds() {
        // A fresh TreeSet on each call gives sorted order and collapses ids that are both built in
        // and overridden into one entry. Callers may change the returned set without affecting
        // this instance.
        Set<String> ids = new TreeSet<>(DEFAULTS.keySet());
        ids.addAll(loaded.keySet());
        return ids;
    }

    // ── Other per-mob design values ──

    /** The mob's drift values; a mob without them reads the built-in ones. */
    public static MobStat.Drift drift(String id) {
        // A non-null drift is the object held by the cached record, so changes made to it are seen
        // by every later caller for that id.
        MobStat.Drift d = DesignData.mobs().forId(id).drift;
        // The fallback is a new default Drift on each call, so changes made to it are lost. Of the
        // defaults, only pedicula sets a drift.
        return d != null ? d : new MobStat.Drift();
    }

    /** The mob's beam values; a mob without them reads the built-in ones. */
    public static MobStat.Beam beam(String id) {
        // Same sharing rule as drift: a set beam is the cached object, and the fallback is a new
        // Beam each call. Only phyllosens sets one by default.
        MobStat.Beam b = DesignData.mobs().forId(id).beam;
        return b != null ? b : new MobStat.Beam();
    }

    /** The mob's bomb values; a mob without them reads the built-in ones. */
    public static MobStat.Bomb bomb(String id) {
        // Same sharing rule again. Velophyll, parasitized_ghast and parasitized_blaze set bombs by
        // default; every other mob gets a fresh default Bomb.
        MobStat.Bomb b = DesignData.mobs().forId(id).bomb;
        return b != null ? b : new MobStat.Bomb();
    }

    /** Biomass one mob costs a tower-defense event: 1 when unset, never below 0. */
    public static double tdCost(EntityType<?> type) {
        // A foreign type has no id and so takes the cost of 1.
        String id = modId(type);
        Double cost = id != null ? DesignData.mobs().forId(id).tdCost : null;
        // NaN and infinities fall back to 1.0 and negatives clamp to 0.0. For example, -5.0 gives
        // 0.0, NaN gives 1.0, and arbora's 10.0 is returned as is.
        return cost != null && Double.isFinite(cost) ? Math.max(0.0, cost) : 1.0;
    }

    /** Whether {@code predator}'s prey list names {@code prey}, by full id or by path. */
    public static boolean preysOn(EntityType<?> predator, EntityType<?> prey) {
        // Only a mod type can be a predator, since the prey list is read from its record. The prey
        // may belong to any namespace.
        String id = modId(predator);
        List<String> list = id != null ? DesignData.mobs().forId(id).prey : null;
        // An empty list is treated the same as an unset one and ends the check before any registry
        // lookup.
        if (list == null || list.isEmpty()) return false;
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(prey);
        // An entry containing a namespace matches only through key.toString(). A bare entry such
        // as "protophasma" can only match the key's m_135815_ part, and it does so for a type of
        // that path in any namespace.
        return key != null && (list.contains(key.toString()) || list.contains(key.m_135815_()));
    }

    /** Whether any known mob hunts this one. */
    public static boolean hasAnyPredator(EntityType<?> type) {
        // Unlike preysOn, this does not go through modId, so foreign types are checked too, with
        // the same full-or-path matching.
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
        if (key == null) return false;
        // The set holds every prey entry from every known id, gathered once per instance.
        Set<String> hunted = DesignData.mobs().huntedIds();
        return hunted.contains(key.toString()) || hunted.contains(key.m_135815_());
    }

    /** Every entry of every prey list, gathered once per instance. */
    private volatile Set<String> hunted;

    /**
     * The set is built lazily from the resolved prey lists of all known ids and is never rebuilt
     * for this instance. Override changes therefore need a new MobStats.
     */
    private Set<String> huntedIds() {
        Set<String> h = hunted;
        // The field is read once into a local, so the check and the return use the same reference.
        // Two threads arriving together may each build a set from the same resolved records, and
        // whichever finishes last is the one stored.
        if (h == null) {
            h = new HashSet<>();
            for (String id : knownIds()) {
                List<String> prey = forId(id).prey;
                if (prey != null) h.addAll(prey);
            }
            // Published only after it is fully filled. The field is volatile, so a thread that
            // sees the reference sees the whole set.
            hunted = h;
        }
        return h;
    }

    /**
     * Lets each default entry be filled by a lambda that sets only the fields it needs. Every
     * other field keeps MobStat's own initial value.
     */
    private static MobStat stat(Consumer<MobStat> fill) {
        MobStat s = new MobStat();
        fill.accept(s);
        return s;
    }

    /** The built-in default stats for every mob. */
    private static Map<String, MobStat> buildDefaults() {
        // Entries are inserted in a readable grouping. Order does not survive the HashMap copy at
        // the end, and knownIds sorts ids anyway.
        Map<String, MobStat> m = new LinkedHashMap<>();

        m.put("blight_fern", stat(s -> {
            s.maxHealth = 80.0; s.movementSpeed = 0.18; s.knockbackResistance = 1.0;
            s.armor = 4.0;
            s.followRange = 16.0;
            s.scale = 1.0; s.width = 1.0; s.height = 2.0; s.eggFit = 5.12;
        }));

        // The zero movementSpeed, armorToughness and followRange here are set values, so apply
        // writes them instead of leaving the attribute defaults.
        m.put("hive_node", stat(s -> {
            s.maxHealth = 1000.0; s.movementSpeed = 0.0; s.knockbackResistance = 1.0;
            s.armor = 20.0;
            s.armorToughness = 0.0;
            s.followRange = 0.0; s.width = 3.0; s.height = 3.0; s.xpReward = 200; s.eggFit = 6.8;
        }));

        // Locals captured by the lambdas below must be effectively final. Declaring them once lets
        // several stats share one value: OVG_ARMOR and OVG_TOUGH fill both armour fields of
        // overgrown_shielder.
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
            // The largest non-unit scale here. Through spawnScale it multiplies whatever
            // scaleMax() returns for this record.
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
            // A stepHeight of 0.0 is set, not null, so apply converts it through stepHeightBase
            // rather than leaving the step attribute at its default.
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
            // A maxHealth of 0.1 is still a set value and is written to the builder as given.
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
            // scaleMin and scaleMax are set only on the fish, amphibian and scaled arthropod
            // entries from here down. Every other entry leaves both unset.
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
            // Min and max are equal, so this mob's scale range is fixed at 1.0.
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
            // An explicit 0 XP is a set value, unlike the many entries that leave xpReward unset
            // and so depend on the caller's fallback.
            s.width = 3.0; s.height = 6.5; s.xpReward = 0; s.eggFit = 29.18;
        }));

        /* ── Parasitized creatures ───────────────────────────────────────── */
        m.put("parasitized_cow", stat(s -> {
            // The parasitized entries set no maxHealth, armor or followRange, so apply leaves
            // those attributes as the builder already has them.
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
            // The rooted and nursery variants set movementSpeed to 0.0 explicitly, so the speed
            // attribute is written as zero rather than skipped.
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

        /* ── Natural spawns, drift, beams, bombs, costs and prey ─────────── */
        // Critters spawn from phase 1, group 1 carriers from phase 1 inside and outside the
        // overgrowth, group 4 from phase 5 and the rare wanderers from phase 7. Aquatic species
        // take the swamp and ocean places instead of the jungle.
        for (String id : List.of("protophasma", "stenodictya_lobata", "arthropleura", "lithopleura",
                "spelaeopleura", "petrolacosaurus", "hylonomus", "ianthasaurus", "phalangiotarbus",
                "meganeura", "coelurosauravus")) {
            // Each call replaces the id's whole spawns record. A second call for the same id would
            // drop places set by the first, so each id is passed to spawns once.
            spawns(m, id, 1, MobStat.SpawnPlace.JUNGLE, MobStat.SpawnPlace.SWAMP);
        }
        // These lookups need the entries already in the map; m.get returns null for an id that was
        // never put. Only these two ids get a depth, so every other default counts as surface.
        m.get("lithopleura").depth = "both";
        m.get("spelaeopleura").depth = "cave";
        for (String id : List.of("rhizodus", "xenacanthus", "orthacanthus", "megarachne")) {
            // The aquatic group lists swamp and ocean but not jungle, so overgrownSpawnPool still
            // finds it, after all jungle mobs.
            spawns(m, id, 1, MobStat.SpawnPlace.SWAMP, MobStat.SpawnPlace.OCEAN);
        }
        for (String id : List.of("parasitized_cow", "parasitized_sheep", "parasitized_pig",
                "parasitized_zombie", "parasitized_creeper", "parasitized_spider")) {
            // Listing OUTSIDE as well puts these six into outsideSpawnPool from phase 1 onward.
            spawns(m, id, 1, MobStat.SpawnPlace.JUNGLE, MobStat.SpawnPlace.SWAMP, MobStat.SpawnPlace.OUTSIDE);
        }
        for (String id : List.of("sporophyll", "phyllosens", "velophyll", "overgrown_shielder", "pedicula",
                "blight_fern")) {
            spawns(m, id, 5, MobStat.SpawnPlace.JUNGLE, MobStat.SpawnPlace.SWAMP);
        }
        // arbora is the only phase-5 mob that also spawns outside the overgrowth.
        spawns(m, "arbora", 5, MobStat.SpawnPlace.JUNGLE, MobStat.SpawnPlace.SWAMP, MobStat.SpawnPlace.OUTSIDE);
        for (String id : List.of("falcimnes", "scutimnes", "acumnes", "erebomnes", "voramnes", "fodimnes")) {
            spawns(m, id, 7, MobStat.SpawnPlace.JUNGLE, MobStat.SpawnPlace.SWAMP);
        }
        // bathymnes starts at phase 7 like the other late group but uses the aquatic places.
        spawns(m, "bathymnes", 7, MobStat.SpawnPlace.SWAMP, MobStat.SpawnPlace.OCEAN);

        // Only the two fields set here differ from a default Drift. Assigning it to the entry
        // makes drift("pedicula") return this object rather than a fresh default.
        MobStat.Drift pediculaDrift = new MobStat.Drift();
        pediculaDrift.cruiseAltitude = 40.0;
        pediculaDrift.driftSpeed = 0.1;
        m.get("pedicula").drift = pediculaDrift;

        // Fields not set here, if the class has any, keep Beam's initial values. Only phyllosens
        // reads a non-default beam.
        MobStat.Beam phyllosensBeam = new MobStat.Beam();
        phyllosensBeam.range = 24.0; phyllosensBeam.chargeTicks = 40; phyllosensBeam.lockTicks = 15;
        phyllosensBeam.radius = 0.6; phyllosensBeam.damage = 16.0; phyllosensBeam.cooldownTicks = 200;
        phyllosensBeam.drawRadius = 0.45;
        m.get("phyllosens").beam = phyllosensBeam;

        // Velophyll drops its bombs from a dive: 3 bombs 4 ticks apart.
        MobStat.Bomb velophyllBomb = new MobStat.Bomb();
        // Velophyll sets no range, launchSpeed or bombSize, so those keep Bomb's initial values.
        // The two parasitized bombs below set all three.
        velophyllBomb.perSalvo = 3; velophyllBomb.intervalTicks = 4; velophyllBomb.cooldownTicks = 100;
        velophyllBomb.blastRadius = 4.0; velophyllBomb.blastDamage = 8.0; velophyllBomb.directDamage = 12.0;
        velophyllBomb.knockback = 1.0; velophyllBomb.infectRadius = 2.5;
        velophyllBomb.poisonSeconds = 2.5; velophyllBomb.poisonAmplifier = 0;
        velophyllBomb.corruptionRadius = 3.0; velophyllBomb.corruptionNoise = 0.3; velophyllBomb.leafClearRadius = 3.0;
        m.get("velophyll").bomb = velophyllBomb;
        // The parasitized flyers lob theirs in salvos of 3, 10 ticks apart.
        MobStat.Bomb ghastBomb = new MobStat.Bomb();
        // Poison time of 0.0 and leaf clear radius of 0.0 are set explicitly for both parasitized
        // bombs, unlike velophyll's 2.5 seconds and 3.0 radius.
        ghastBomb.range = 40.0; ghastBomb.perSalvo = 3; ghastBomb.intervalTicks = 10; ghastBomb.cooldownTicks = 80;
        ghastBomb.launchSpeed = 1.4; ghastBomb.bombSize = 1.5;
        ghastBomb.blastRadius = 3.5; ghastBomb.blastDamage = 10.0; ghastBomb.directDamage = 14.0;
        ghastBomb.knockback = 1.2; ghastBomb.infectRadius = 2.5;
        ghastBomb.poisonSeconds = 0.0; ghastBomb.poisonAmplifier = 0;
        ghastBomb.corruptionRadius = 2.5; ghastBomb.corruptionNoise = 0.3; ghastBomb.leafClearRadius = 0.0;
        m.get("parasitized_ghast").bomb = ghastBomb;
        MobStat.Bomb blazeBomb = new MobStat.Bomb();
        blazeBomb.range = 24.0; blazeBomb.perSalvo = 3; blazeBomb.intervalTicks = 10; blazeBomb.cooldownTicks = 60;
        blazeBomb.launchSpeed = 1.1; blazeBomb.bombSize = 0.6;
        blazeBomb.blastRadius = 2.0; blazeBomb.blastDamage = 5.0; blazeBomb.directDamage = 7.0;
        blazeBomb.knockback = 0.6; blazeBomb.infectRadius = 1.5;
        blazeBomb.poisonSeconds = 0.0; blazeBomb.poisonAmplifier = 0;
        blazeBomb.corruptionRadius = 1.5; blazeBomb.corruptionNoise = 0.3; blazeBomb.leafClearRadius = 0.0;
        m.get("parasitized_blaze").bomb = blazeBomb;

        // Tower-defense costs; every other mob costs 1.
        m.get("arbora").tdCost = 10.0;
        // Each of these ids must already have an entry or m.get returns null. The same holds for
        // every tdCost and prey assignment below.
        for (String id : List.of("sporophyll", "phyllosens", "velophyll", "pedicula")) m.get(id).tdCost = 40.0;
        m.get("overgrown_shielder").tdCost = 60.0;
        for (String id : List.of("falcimnes", "scutimnes", "acumnes", "bathymnes", "erebomnes", "voramnes",
                "fodimnes")) {
            // Everything not named in this block has no tdCost, so tdCost() gives it the fallback
            // of 1.0.
            m.get(id).tdCost = 150.0;
        }

        // The same hunting relations as the ecosystem behaviour defaults.
        m.get("hylonomus").prey = List.of("stenodictya_nymph", "protophasma");
        // Entries are bare paths, so preysOn and hasAnyPredator match them against m_135815_ in
        // any namespace.
        m.get("petrolacosaurus").prey = List.of("stenodictya_nymph", "protophasma");
        m.get("ianthasaurus").prey = List.of("giant_snail", "protophasma", "stenodictya_nymph");
        m.get("pulmonoscorpius").prey = List.of("protophasma", "stenodictya_nymph");
        m.get("phalangiotarbus").prey = List.of("protophasma", "stenodictya_nymph");

        // The copy is a plain HashMap, so DEFAULTS carries no insertion order.
        return new HashMap<>(m);
    }

    /** Lists phases from..10 at each given place; an id without an entry gets a fresh one. */
    private static void spawns(Map<String, MobStat> m, String id, int from, MobStat.SpawnPlace... places) {
        // Builds the inclusive range from..10. For example, from 5 gives [5, 6, 7, 8, 9, 10], and
        // a from above 10 gives an empty list.
        List<Integer> phases = new ArrayList<>();
        for (int p = from; p <= 10; p++) phases.add(p);
        // One fresh Spawns per call. The same phases list object is assigned to every place named
        // in this call.
        MobStat.Spawns sp = new MobStat.Spawns();
        for (MobStat.SpawnPlace place : places) {
            // Places not passed stay at Spawns' initial value, so a mob given only JUNGLE and
            // SWAMP has no OCEAN or OUTSIDE phases of its own.
            switch (place) {
                case JUNGLE -> sp.jungle = phases;
                case SWAMP -> sp.swamp = phases;
                case OCEAN -> sp.ocean = phases;
                case OUTSIDE -> sp.outside = phases;
            }
        }
        // An id missing from the map gets a blank MobStat first, so the spawn data is never lost.
        // For an existing id, only its spawns field is replaced.
        m.computeIfAbsent(id, k -> new MobStat()).spawns = sp;
    }
}
