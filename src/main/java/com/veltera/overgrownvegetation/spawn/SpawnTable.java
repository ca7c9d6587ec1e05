/*
 * Turns the parsed spawns.json object graph into an immutable spawn table. That graph is the Json
 * holder classes, where a null field means "use the default". fromJson swaps a missing root for an
 * empty Json, the constructor builds the merge, fog-lurker, gestatrix and edge settings with
 * clamped defaults, and parse turns each species entry into a Species record, dropping invalid
 * ones. Species and pack companions resolve their entity types lazily from namespaced ids through
 * one shared cache that also remembers failed lookups.
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corpse.G1Species;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** spawns.json の解析結果：種・群れ規模・配合・霧棲・巣。JSON が無ければ既定表を使う。 */
public final class SpawnTable {

    public enum Habitat {
        GROUND, SKY, SEA, CAVE, SOIL;

        @Nullable static Habitat byName(String name) {
            for (Habitat h : values()) if (h.name().equalsIgnoreCase(name)) return h;
            return null;
        }
    }

    /** 群れの中での役割。 */
    public enum Role {
        /**
         * Merge.ratio is indexed by ordinal, so this constant order is also the order of the
         * default ratio 5, 3, 2, 1.
         */
        FRONT, BACK, HARASS, SUPPORT;

        /**
         * Null or unknown names give null, leaving the species without a role instead of failing
         * the parse.
         */
        @Nullable static Role byName(@Nullable String name) {
            if (name == null) return null;
            for (Role r : values()) if (r.name().equalsIgnoreCase(name)) return r;
            return null;
        }
    }

    /**
     * Only parse builds these: either g1 is set and id is null, or id is a namespaced string;
     * group is 1 to 10, weight is at least 0 and packMax is at least packMin.
     */
    public record Species(@Nullable String id, @Nullable G1Species g1, int group,
                          EnumSet<Habitat> habitats, double weight, boolean director, boolean breaker,
                          int packMin, int packMax, List<PackWith> packWith, @Nullable Role role) {
        /**
         * Counts as a pack when more than one may spawn or when companions exist; packMin 1,
         * packMax 1 and no companions means a lone spawn.
         */
        public boolean packs() { return packMax >= 2 || !packWith.isEmpty(); }

        /** 生成に使う種（g1 から解決、無ければ id で登録簿を引く）。無ければ null。 */
        @Nullable
        public EntityType<?> type() {
            if (g1 != null) return g1.entityType();
            // Results are cached per id in TYPES; ConcurrentHashMap cannot hold null values, so a
            // missing entity is stored as an empty Optional and the failed lookup is not repeated.
            return TYPES.computeIfAbsent(id, s -> {
                // If the id gives no ResourceLocation or is absent from the registry, the cached
                // value is empty and this returns null.
                ResourceLocation rl = ResourceLocation.m_135820_(s);
                return Optional.ofNullable(rl == null ? null
                        : BuiltInRegistries.f_256780_.m_6612_(rl).orElse(null));
            }).orElse(null);
        }

        /** ログ用ラベル。 */
        public String label() { return g1 != null ? "g1:" + g1.key() : id; }
    }

    /** 群れに同行する連れの種と数。 */
    public record PackWith(String id, int min, int max) {
        /**
         * Same lookup and shared cache as Species.type, keyed by the companion's already
         * namespaced id.
         */
        @Nullable
        public EntityType<?> type() {
            return TYPES.computeIfAbsent(id, s -> {
                ResourceLocation rl = ResourceLocation.m_135820_(s);
                return Optional.ofNullable(rl == null ? null
                        : BuiltInRegistries.f_256780_.m_6612_(rl).orElse(null));
            }).orElse(null);
        }
    }

    /**
     * Shared by every table, DEFAULT included, and by both Species and PackWith lookups.
     */
    private static final Map<String, Optional<EntityType<?>>> TYPES = new ConcurrentHashMap<>();

    /** 配合の間隔・半径・比率。 */
    public static final class Merge {
        public final boolean enabled;
        public final int intervalTicks;
        public final int minMobs;
        public final double cellBlocks;
        public final double scanBlocks;
        public final double joinBlocks;
        public final int[] ratio = new int[Role.values().length];

        /**
         * A null block becomes an empty MergeJson, so every field falls back to its default.
         */
        Merge(@Nullable MergeJson j) {
            MergeJson m = j != null ? j : new MergeJson();
            this.enabled = m.enabled == null || m.enabled;
            // The floors turn an interval of 2 into 5 and a minMobs of 1 into 2.
            this.intervalTicks = Math.max(5, or(m.intervalTicks, 40));
            this.minMobs = Math.max(2, or(m.minMobs, 6));
            this.cellBlocks = Math.max(8, or(m.cellBlocks, 16));
            this.joinBlocks = Math.max(2, or(m.joinBlocks, 12));
            // Clamped against cellBlocks, so cellBlocks must be assigned first; cellBlocks 20 with
            // scanBlocks 10 gives a scan of 20.
            this.scanBlocks = Math.max(cellBlocks, or(m.scanBlocks, 64));
            int[] def = {5, 3, 2, 1};    // FRONT, BACK, HARASS, SUPPORT の標準比率
            for (Role r : Role.values()) {
                // Keys are lowercase role names such as "front"; a missing key takes the default
                // share and a negative one becomes 0.
                Integer v = m.ratio == null ? null : m.ratio.get(r.name().toLowerCase(Locale.ROOT));
                ratio[r.ordinal()] = Math.max(0, v != null ? v : def[r.ordinal()]);
            }
        }
    }

    /** 忍び寄りの確率・重み・距離・接近。 */
    public static final class FogLurker {
        public final boolean enabled;
        public final double minFog;
        public final double meanSeconds;
        public final double minBlocks;
        public final double maxBlocks;
        public final double wakeBlocks;
        public final int tries;
        public final Map<String, Double> weights;

        FogLurker(@Nullable FogLurkerJson j) {
            FogLurkerJson f = j != null ? j : new FogLurkerJson();
            this.enabled = f.enabled == null || f.enabled;
            // Unlike the other fields, minFog has no clamp.
            this.minFog = f.minFog != null ? f.minFog : 0.5;
            this.meanSeconds = Math.max(1, f.meanSeconds != null ? f.meanSeconds : 900);
            this.minBlocks = Math.max(8, f.minBlocks != null ? f.minBlocks : 29);
            // With minBlocks 40 and no maxBlocks, the default 37 is raised to 40.
            this.maxBlocks = Math.max(minBlocks, f.maxBlocks != null ? f.maxBlocks : 37);
            this.wakeBlocks = Math.max(1, f.wakeBlocks != null ? f.wakeBlocks : 12);
            this.tries = Math.max(1, f.tries != null ? f.tries : 12);
            Map<String, Double> w = new LinkedHashMap<>();
            if (f.weights != null && !f.weights.isEmpty()) {
                // Bare keys get the overgrown_vegetation namespace, so "clipeimnes" and its
                // namespaced form share one entry, and the later value wins; null or negative
                // weights become 0.
                f.weights.forEach((k, v) -> w.put(k.contains(":") ? k : "overgrown_vegetation:" + k,
                        Math.max(0, v != null ? v : 0)));
            } else {
                w.put("overgrown_vegetation:clipeimnes", 2.0);
                w.put("overgrown_vegetation:falcimnes", 1.0);
            }
            // Keeps the LinkedHashMap insertion order; the wrapper blocks changes by callers.
            this.weights = Collections.unmodifiableMap(w);
        }
    }

    /** 巣の設定。 */
    public static final class Gestatrix {
        public final int broodMin, broodMax, broodCap;
        public final int birthsToRoot;
        public final int restMin, restMax, roamTicks;
        public final boolean birthWhenHurt;
        public final double settleBlocks, approachBlocks;

        Gestatrix(@Nullable GestatrixJson j) {
            GestatrixJson g = j != null ? j : new GestatrixJson();
            // Upper bounds are raised to their lower bounds: broodMin 6 with no broodMax gives
            // broodMax 6, and restMax and approachBlocks behave alike; broodCap alone may be 0.
            this.broodMin = Math.max(1, or(g.broodMin, 3));
            this.broodMax = Math.max(broodMin, or(g.broodMax, 5));
            this.broodCap = Math.max(0, or(g.broodCap, 12));
            this.birthsToRoot = Math.max(1, or(g.birthsToRoot, 4));
            this.restMin = Math.max(20, or(g.restMin, 120));
            this.restMax = Math.max(restMin, or(g.restMax, 200));
            this.birthWhenHurt = g.birthWhenHurt == null || g.birthWhenHurt;
            this.roamTicks = Math.max(20, or(g.roamTicks, 600));
            this.settleBlocks = Math.max(4, or(g.settleBlocks, 20));
            this.approachBlocks = Math.max(settleBlocks, or(g.approachBlocks, 48));
        }
    }

    /** 縁で消す距離（ブロック）。既定 128、最小 32。 */
    public final int despawnBlocks;

    public final boolean fernNaturalSpawn;

    public final Gestatrix gestatrix;
    public final FogLurker fogLurker;
    public final Merge merge;

    /**
     * Built from an empty Json, so it holds only default settings and an empty species list.
     */
    public static final SpawnTable DEFAULT = fromJson(null);

    public final List<Species> species;

    /**
     * Species entries rejected by parse are dropped, and the rest are copied into an unmodifiable
     * list.
     */
    private SpawnTable(Json j) {
        this.fernNaturalSpawn = j.fernNaturalSpawn == null || j.fernNaturalSpawn;
        this.fogLurker = new FogLurker(j.fogLurker);
        this.gestatrix = new Gestatrix(j.gestatrix);
        this.merge = new Merge(j.merge);
        EdgeJson edge = j.edge != null ? j.edge : new EdgeJson();
        this.despawnBlocks = Math.max(32, or(edge.despawnBlocks, 128));
        List<Species> out = new ArrayList<>();
        if (j.species != null) for (SpeciesJson s : j.species) {
            Species r = parse(s);
            if (r != null) out.add(r);
        }
        this.species = List.copyOf(out);
    }

    @Nullable
    private static Species parse(SpeciesJson s) {
        // group is the one species field without a default, so an entry lacking it is skipped
        // without a log.
        if (s == null || s.group == null) return null;
        // g1 があれば G1 の種として解決し、無ければ id が必須。
        G1Species g1 = null;
        if (s.g1 != null && !s.g1.isEmpty()) {
            // Keys are compared exactly, case included; an unknown key is logged and the entry
            // skipped.
            for (G1Species g : G1Species.values()) if (g.key().equals(s.g1)) g1 = g;
            if (g1 == null) {
                OvergrownVegetation.LOGGER.warn("spawns.json: G1 の種 {} が見つかりません", s.g1);
                return null;
            }
        } else if (s.id == null || s.id.isEmpty()) {
            return null;
        }
        EnumSet<Habitat> habitats = EnumSet.noneOf(Habitat.class);
        if (s.habitats != null) for (String h : s.habitats) {
            Habitat parsed = h == null ? null : Habitat.byName(h.toLowerCase(Locale.ROOT));
            if (parsed != null) habitats.add(parsed);
        }
        // Unknown or null habitat names are ignored; if none survive, the species lives on GROUND.
        if (habitats.isEmpty()) habitats.add(Habitat.GROUND);
        // With g1 set, any id is discarded; otherwise "falcimnes" becomes
        // "overgrown_vegetation:falcimnes".
        String id = g1 != null ? null : (s.id.contains(":") ? s.id : "overgrown_vegetation:" + s.id);
        // group is clamped to 1..10, weight defaults to 1, director defaults to true and breaker
        // to false; pack min 3, max 2 becomes 3 to 3, and no pack block means 1 to 1.
        return new Species(id, g1,
                Math.max(1, Math.min(10, s.group)),
                habitats,
                Math.max(0, or(s.weight, 1.0)),
                s.director == null || s.director,
                s.breaker != null && s.breaker,
                s.pack == null ? 1 : Math.max(1, or(s.pack.min, 1)),
                s.pack == null ? 1 : Math.max(Math.max(1, or(s.pack.min, 1)), or(s.pack.max, 1)),
                packWith(s.pack),
                Role.byName(s.role));
    }

    /**
     * Entries without an id are skipped; max defaults to min, so {id "x", min 2} gives
     * overgrown_vegetation:x with 2 to 2.
     */
    private static List<PackWith> packWith(@Nullable PackJson p) {
        if (p == null || p.with == null) return List.of();
        List<PackWith> out = new ArrayList<>();
        for (PackWithJson w : p.with) {
            if (w == null || w.id == null || w.id.isEmpty()) continue;
            String id = w.id.contains(":") ? w.id : "overgrown_vegetation:" + w.id;
            int min = Math.max(0, or(w.min, 0));
            int max = Math.max(min, or(w.max, min));
            out.add(new PackWith(id, min, max));
        }
        return List.copyOf(out);
    }

    /**
     * Present values pass through unclamped, so each caller applies its own bounds.
     */
    private static int or(Integer v, int def) { return v != null ? v : def; }
    private static double or(Double v, double def) { return v != null ? v : def; }

    /** JSON から表を組む。null なら既定値だけ。 */
    public static SpawnTable fromJson(@Nullable Json j) {
        return new SpawnTable(j != null ? j : new Json());
    }

    // ─── JSON の形 ────────────────────────────

    public static final class Json {
        /**
         * Any field may be null, meaning that section or flag takes its default.
         */
        public List<SpeciesJson> species;
        public EdgeJson edge;
        public MergeJson merge;
        public FogLurkerJson fogLurker;
        public GestatrixJson gestatrix;
        public Boolean fernNaturalSpawn;
    }

    /**
     * parse drops the entry unless group is present and either g1 or id is non-empty.
     */
    public static final class SpeciesJson {
        public String id;
        /** id の代わりに G1 の種キーを指す。 */
        public String g1;
        public Integer group;
        /**
         * Habitat names in any case.
         */
        public List<String> habitats;
        public Double weight;
        public Boolean director;
        public Boolean breaker;
        /** 群れの規模と連れ。 */
        public PackJson pack;
        public String role;
    }

    /** 種ごとの群れ設定。 */
    public static final class PackJson {
        public Integer min;
        public Integer max;
        public List<PackWithJson> with;
    }

    /** 群れに加える連れ。 */
    public static final class PackWithJson {
        public String id;
        public Integer min;
        public Integer max;
    }

    public static final class EdgeJson {
        public Integer despawnBlocks;
    }

    public static final class MergeJson {
        public Boolean enabled;
        public Integer intervalTicks;
        public Integer minMobs;
        public Double cellBlocks;
        public Double scanBlocks;
        public Double joinBlocks;
        public Map<String, Integer> ratio;
    }

    public static final class FogLurkerJson {
        public Boolean enabled;
        public Double minFog;
        public Double meanSeconds;
        public Double minBlocks;
        public Double maxBlocks;
        public Double wakeBlocks;
        public Integer tries;
        public Map<String, Double> weights;
    }

    public static final class GestatrixJson {
        public Integer broodMin;
        public Integer broodMax;
        public Integer broodCap;
        public Integer birthsToRoot;
        public Integer restMin;
        public Integer restMax;
        public Integer roamTicks;
        public Boolean birthWhenHurt;
        public Double settleBlocks;
        public Double approachBlocks;
    }
}
