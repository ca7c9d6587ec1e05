package com.veltera.overgrownvegetation.data;

import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ArmorItem;

/**
 * The custom-gear stat table: built-in defaults overlaid by an editable json.
 * {@link #fromJson} resolves the json into per-material armor and tool specs;
 * {@link #DEFAULT} is the table with no overlay.
 */
public final class GearTable {

    // ------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------

    /** Armor pieces a gear entry may define. */
    public static final String[] ARMOR_PIECES = { "helmet", "chestplate", "leggings", "boots" };
    /** Tool kinds a gear entry may define. */
    public static final String[] TOOL_TYPES = {
            "axe", "pickaxe", "shovel", "hoe", "sword", "zweihander", "estoc"
    };

    // ------------------------------------------------------------------
    // Json (the editable data shape)
    // ------------------------------------------------------------------

    /** The editable json shape: per-material armor + tool stat overrides. */
    public static final class Json {
        /**
         * Keys are material names. Names not among the defaults add new materials.
         */
        public Map<String, ArmorJson> armor;
        public Map<String, ToolJson> tools;
        public PoweredArmorJson poweredArmor;
        public AccessoriesJson accessories;
    }

    /** Accessory effect tuning. Every field optional, defaulting via {@link #DEFAULT_ACCESSORIES}. */
    public static final class AccessoriesJson {
        public Double nightVision;        // clamped to 0..1
        public Double enemySenseRadius;   // radius in blocks, at least 0
        public Double swiftSpeed;
        public Double cushionFall;        // clamped to 0..1
        public Double miningSpeed;
        public Double anchorKnockback;
    }

    /** Resolved accessory stats (post-defaulting). */
    public record Accessories(double nightVision, double enemySenseRadius, double swiftSpeed,
            double cushionFall, double miningSpeed, double anchorKnockback) {}

    /** Built-in accessory defaults. */
    public static final Accessories DEFAULT_ACCESSORIES = new Accessories(0.3, 16.0, 0.1, 0.5, 0.25, 0.25);

    private static Accessories resolveAccessories(AccessoriesJson j) {
        Accessories d = DEFAULT_ACCESSORIES;
        if (j == null) return d;
        // Example: nightVision 1.7 becomes 1.0 and cushionFall -0.2 becomes 0.0. swiftSpeed,
        // miningSpeed and anchorKnockback are not clamped and may be negative.
        return new Accessories(
                j.nightVision != null ? Math.max(0.0, Math.min(1.0, j.nightVision)) : d.nightVision(),
                j.enemySenseRadius != null ? Math.max(0.0, j.enemySenseRadius) : d.enemySenseRadius(),
                j.swiftSpeed != null ? j.swiftSpeed : d.swiftSpeed(),
                j.cushionFall != null ? Math.max(0.0, Math.min(1.0, j.cushionFall)) : d.cushionFall(),
                j.miningSpeed != null ? j.miningSpeed : d.miningSpeed(),
                j.anchorKnockback != null ? j.anchorKnockback : d.anchorKnockback());
    }

    /** Powered-armor tuning (incl. the configurable upgrade {@code levels}). Every field optional,
     *  defaulting via {@link #DEFAULT_POWERED_ARMOR}. */
    public static final class PoweredArmorJson {
        public Double defensePerLevel;
        public Double piercingPerLevel;
        public Double durabilityPerLevel;
        public List<LevelCostJson> levels;
        public Double factorPerItem;
        /** At least 1 once resolved. */
        public Integer cartridgeCapacity;
    }

    /** One powered-armor upgrade level: its points cost, the items every branch needs, and extra
     *  items per branch keyed by a {@link #BRANCH_KEYS} name. Unknown branch keys are ignored. */
    public static final class LevelCostJson {
        public Integer points;
        public List<ItemCostJson> items;
        public Map<String, List<ItemCostJson>> branches;
    }

    /** A level's points cost, its common items and the extra items per branch index. */
    public record LevelCost(int points, List<ItemCost> items, Map<Integer, List<ItemCost>> branchItems) {
        public LevelCost(int points, List<ItemCost> items) { this(points, items, Map.of()); }
        /** The common items plus the given branch's extra items. */
        public List<ItemCost> items(int branch) {
            // Any branch index without extras, including one outside 0..2, gets just the common
            // items.
            var extra = branchItems.getOrDefault(branch, List.of());
            // This returns the common list itself rather than a copy, so callers must not modify
            // the result.
            if (extra.isEmpty()) return items;
            var out = new java.util.ArrayList<ItemCost>(items);
            out.addAll(extra);
            return out;
        }
    }

    /** One item stack cost by item id or tag. */
    public static final class ItemCostJson {
        public String item;
        public Integer count;
    }
    /** One item stack cost. */
    public record ItemCost(String item, int count) {}

    /** Branch index order shared by the json {@code branches} map and the resolved costs. */
    public static final List<String> BRANCH_KEYS = List.of("defense", "toughness", "durability");

    /** Default level cost: each branch needs {@code items} entries from its own adaptation-record tag,
     *  with no common items. */
    private static LevelCost recordCost(int points, int items) {
        var branches = new java.util.HashMap<Integer, List<ItemCost>>();
        for (int b = 0; b < BRANCH_KEYS.size(); b++) {
            // Example: recordCost(40, 2) asks branch 1 ("toughness") for 2 items of the
            // adaptation_records/toughness tag and nothing common.
            branches.put(b, List.of(new ItemCost("#overgrown_vegetation:adaptation_records/" + BRANCH_KEYS.get(b), items)));
        }
        return new LevelCost(points, List.of(), Map.copyOf(branches));
    }

    /** Resolved powered-armor tuning; {@link #cost} takes a 1-based level. */
    public record PoweredArmor(double defensePerLevel, double piercingPerLevel, double durabilityPerLevel,
                               List<LevelCost> levels, double factorPerItem, int cartridgeCapacity) {
        /**
         * This is the configured level count, three by default. The json may set any number.
         */
        public int maxLevel() { return levels.size(); }
        public LevelCost cost(int level) {
            // Levels are 1-based. With the three default levels, cost(1) is 20 points and cost(3)
            // is 60, while cost(0) or cost(4) is null.
            return level < 1 || level > levels.size() ? null : levels.get(level - 1);
        }
    }

    /** Built-in powered-armor defaults, overridden by the json. */
    public static final PoweredArmor DEFAULT_POWERED_ARMOR = new PoweredArmor(0.02, 0.05, 0.25,
            List.of(recordCost(20, 1), recordCost(40, 2), recordCost(60, 3)),
            0.02, 10);

    private static List<ItemCost> itemCosts(List<ItemCostJson> js) {
        var out = new java.util.ArrayList<ItemCost>();
        if (js != null) for (var j : js) {
            // An entry missing its item or count, or with a count of 0 or less, is dropped.
            // Example: entries with counts 2 and 0 yield only the first.
            if (j == null || j.item == null || j.count == null || j.count <= 0) continue;
            out.add(new ItemCost(j.item, j.count));
        }
        return List.copyOf(out);
    }

    private static PoweredArmor resolvePoweredArmor(PoweredArmorJson j) {
        PoweredArmor d = DEFAULT_POWERED_ARMOR;
        if (j == null) return d;
        List<LevelCost> levels = d.levels();
        // An empty levels list counts as absent and keeps the three default levels.
        if (j.levels != null && !j.levels.isEmpty()) {
            var parsed = new java.util.ArrayList<LevelCost>();
            for (var l : j.levels) {
                List<ItemCost> common = itemCosts(l != null ? l.items : null);
                var br = new java.util.HashMap<Integer, List<ItemCost>>();
                if (l != null && l.branches != null) {
                    for (var e : l.branches.entrySet()) {
                        int i = BRANCH_KEYS.indexOf(e.getKey());
                        // Keys must match a BRANCH_KEYS name exactly. Any other key is dropped.
                        if (i >= 0) br.put(i, itemCosts(e.getValue()));
                    }
                }
                // A null level entry still takes its place as a free level with no items, so later
                // levels keep their numbers. Negative points become 0.
                parsed.add(new LevelCost(l != null && l.points != null ? Math.max(0, l.points) : 0,
                        common, Map.copyOf(br)));
            }
            levels = List.copyOf(parsed);
        }
        // Only cartridgeCapacity and level points are bounded, and a capacity of 0 becomes 1. The
        // per-level factors and factorPerItem pass through as given, negatives included.
        return new PoweredArmor(
                j.defensePerLevel != null ? j.defensePerLevel : d.defensePerLevel(),
                j.piercingPerLevel != null ? j.piercingPerLevel : d.piercingPerLevel(),
                j.durabilityPerLevel != null ? j.durabilityPerLevel : d.durabilityPerLevel(),
                levels,
                j.factorPerItem != null ? j.factorPerItem : d.factorPerItem(),
                j.cartridgeCapacity != null ? Math.max(1, j.cartridgeCapacity) : d.cartridgeCapacity());
    }

    /** An armor entry: per-piece defense plus the material's shared factors; the optional
     *  {@code durability} block overrides durability per piece. */
    public static final class ArmorJson {
        public Integer helmet;
        public Integer chestplate;
        public Integer leggings;
        public Integer boots;
        public Double toughness;
        public Double knockbackResistance;
        public Integer enchantmentValue;
        public Integer durabilityFactor;
        /** Optional per-piece durability overrides keyed by piece name; pieces without one use
         *  the {@code durabilityFactor} formula. */
        public Map<String, Integer> durability;
    }

    /** A tool entry: shared material values + optional per-tool overrides. */
    public static final class ToolJson {
        public Integer uses;
        public Double speed;
        public Double attackDamageBonus;
        public Integer enchantmentValue;
        public Map<String, PerToolJson> perTool;
    }

    /** Optional per-tool overrides keyed by tool type; omitted fields inherit. */
    public static final class PerToolJson {
        public Integer durability;
        public Double attackDamage;
        public Double attackSpeed;
    }

    // ------------------------------------------------------------------
    // Resolved per-material specs (what the getters read)
    // ------------------------------------------------------------------

    /** Resolved per-piece armor stats for one material. */
    public static final class ArmorSpec {
        private final int helmet;
        private final int chestplate;
        private final int leggings;
        private final int boots;
        private final float toughness;
        private final float knockbackResistance;
        private final int enchantmentValue;
        private final int durabilityFactor;
        private final Map<String, Integer> durabilityOverride;

        private ArmorSpec(int helmet, int chestplate, int leggings, int boots, float toughness,
                          float knockbackResistance, int enchantmentValue, int durabilityFactor,
                          Map<String, Integer> durabilityOverride) {
            this.helmet = helmet;
            this.chestplate = chestplate;
            this.leggings = leggings;
            this.boots = boots;
            this.toughness = toughness;
            this.knockbackResistance = knockbackResistance;
            this.enchantmentValue = enchantmentValue;
            this.durabilityFactor = durabilityFactor;
            this.durabilityOverride = durabilityOverride;
        }

        /** Defense for a piece. */
        public int defense(ArmorItem.Type slot) {
            // There is no default branch, so every ArmorItem.Type constant needs a case here and
            // in pieceName.
            return switch (slot) {
                case HELMET -> helmet;
                case CHESTPLATE -> chestplate;
                case LEGGINGS -> leggings;
                case BOOTS -> boots;
            };
        }

        public float toughness() { return toughness; }

        public float knockbackResistance() { return knockbackResistance; }

        public int enchantmentValue() { return enchantmentValue; }

        public int durabilityFactor() { return durabilityFactor; }

        /** Per-piece durability: this material's override when one is set, else the piece's
         *  durability for {@code durabilityFactor}. */
        public int durability(ArmorItem.Type slot) {
            Integer overridden = durabilityOverride.get(pieceName(slot));
            // Without an override, the Type scales durabilityFactor per piece, so one factor
            // yields a different durability for each piece.
            return overridden != null ? overridden : slot.getDurability(durabilityFactor);
        }

        private static String pieceName(ArmorItem.Type slot) {
            return switch (slot) {
                case HELMET -> "helmet";
                case CHESTPLATE -> "chestplate";
                case LEGGINGS -> "leggings";
                case BOOTS -> "boots";
            };
        }
    }

    /** Resolved per-tool-material stats, with per-tool-type overrides. */
    public static final class ToolSpec {
        private final int uses;
        private final float speed;
        private final float attackDamageBonus;
        private final int enchantmentValue;
        private final Map<String, PerToolJson> perTool;

        private ToolSpec(int uses, float speed, float attackDamageBonus, int enchantmentValue,
                         Map<String, PerToolJson> perTool) {
            this.uses = uses;
            this.speed = speed;
            this.attackDamageBonus = attackDamageBonus;
            this.enchantmentValue = enchantmentValue;
            this.perTool = perTool;
        }

        public int uses() { return uses; }

        public float speed() { return speed; }

        public float attackDamageBonus() { return attackDamageBonus; }

        public int enchantmentValue() { return enchantmentValue; }

        /** Durability for a type: the per-tool override, else the shared uses. */
        public int durability(String type) {
            PerToolJson o = perTool.get(type);
            // Example: sunlight_alloy gives 2031 for every type, since no default entry sets a
            // per-type durability.
            return (o != null && o.durability != null) ? o.durability : uses;
        }

        /** Attack-damage modifier for a type: override, else the built-in default; 0 for an unknown type. */
        public float attackDamage(String type) {
            PerToolJson o = perTool.get(type);
            if (o != null && o.attackDamage != null) return o.attackDamage.floatValue();
            // Example: the sunlight_alloy sword uses the built-in 3.0, while its zweihander uses
            // the override 17.0.
            return DEFAULT_TOOL_DAMAGE.getOrDefault(type, 0.0F);
        }

        /** Attack-speed modifier for a type: override, else the built-in default; 0 for an unknown type. */
        public float attackSpeed(String type) {
            PerToolJson o = perTool.get(type);
            if (o != null && o.attackSpeed != null) return o.attackSpeed.floatValue();
            // No default entry overrides speed, so the built-in values apply unless the json sets
            // one.
            return DEFAULT_TOOL_SPEED.getOrDefault(type, 0.0F);
        }
    }

    /** Built-in per-type attack damage / speed, used when no per-tool override is set. */
    private static final Map<String, Float> DEFAULT_TOOL_DAMAGE = Map.of(
            "axe", 6.0F, "pickaxe", 1.0F, "shovel", 1.5F, "hoe", -2.0F,
            "sword", 3.0F, "zweihander", 7.0F, "estoc", 4.0F);
    private static final Map<String, Float> DEFAULT_TOOL_SPEED = Map.of(
            "axe", -3.1F, "pickaxe", -2.8F, "shovel", -3.0F, "hoe", -1.0F,
            "sword", -2.4F, "zweihander", -3.0F, "estoc", -2.6F);

    // ------------------------------------------------------------------
    // The table
    // ------------------------------------------------------------------

    private final Map<String, ArmorSpec> armor;
    private final Map<String, ToolSpec> tools;
    private final PoweredArmor poweredArmor;
    private final Accessories accessories;

    private GearTable(Map<String, ArmorSpec> armor, Map<String, ToolSpec> tools, PoweredArmor poweredArmor,
                      Accessories accessories) {
        this.armor = armor;
        this.tools = tools;
        this.poweredArmor = poweredArmor;
        this.accessories = accessories;
    }

    /** Resolved powered-armor tuning (see {@link PoweredArmor}). */
    public PoweredArmor poweredArmor() {
        return this.poweredArmor;
    }

    /** Resolved accessory effect tuning. */
    public Accessories accessories() {
        return this.accessories;
    }

    /** The resolved armor stats for a material, or a safe default for an unknown name. */
    public ArmorSpec armor(String materialName) {
        ArmorSpec spec = armor.get(materialName);
        // An unknown name falls back to the built-in exoskeleton stats, not to an exoskeleton
        // entry changed by the json.
        return spec != null ? spec : GENERIC_ARMOR;
    }

    /** The resolved tool stats for a material (safe default on unknown). */
    public ToolSpec tool(String materialName) {
        ToolSpec spec = tools.get(materialName);
        // An unknown tool material likewise gets the built-in chlorophyllite stats and ignores any
        // json change to chlorophyllite.
        return spec != null ? spec : GENERIC_TOOL;
    }

    /**
     * Build a table from the editable {@code json} (may be null): start from the
     * built-in defaults, then overlay the json's per-field overrides.
     */
    public static GearTable fromJson(Json json) {
        Map<String, ArmorSpec> armorTable = new java.util.LinkedHashMap<>();
        Map<String, ToolSpec> toolTable = new java.util.LinkedHashMap<>();

        for (var base : DEFAULT_ARMOR_JSON.entrySet()) {
            // A json entry under a default name overlays that default field by field. A missing or
            // null entry leaves the default untouched.
            ArmorJson overlay = json != null && json.armor != null ? json.armor.get(base.getKey()) : null;
            armorTable.put(base.getKey(), resolveArmor(base.getValue(), overlay));
        }
        for (var base : DEFAULT_TOOL_JSON.entrySet()) {
            ToolJson overlay = json != null && json.tools != null ? json.tools.get(base.getKey()) : null;
            toolTable.put(base.getKey(), resolveTool(base.getValue(), overlay));
        }

        // Materials only present in the json resolve over the generic default entry.
        if (json != null && json.armor != null) {
            for (var extra : json.armor.entrySet()) {
                // putIfAbsent skips names already resolved from a default entry above, so only
                // json-only materials take exoskeleton as their base.
                armorTable.putIfAbsent(extra.getKey(), resolveArmor(DEFAULT_ARMOR_JSON.get("exoskeleton"), extra.getValue()));
            }
        }
        if (json != null && json.tools != null) {
            for (var extra : json.tools.entrySet()) {
                // Json-only tool materials take chlorophyllite as their base. A null value here
                // resolves to plain chlorophyllite stats.
                toolTable.putIfAbsent(extra.getKey(), resolveTool(DEFAULT_TOOL_JSON.get("chlorophyllite"), extra.getValue()));
            }
        }
        return new GearTable(armorTable, toolTable, resolvePoweredArmor(json != null ? json.poweredArmor : null),
                resolveAccessories(json != null ? json.accessories : null));
    }

    private static ArmorSpec resolveArmor(ArmorJson base, ArmorJson overlay) {
        // Merge per-piece durability overrides: the base entry's map first, then the overlay's non-null values.
        Map<String, Integer> durability = new java.util.LinkedHashMap<>();
        // This map is rebuilt on every call, so a spec never shares it with the defaults or the
        // json. Keys other than the four piece names are kept but never looked up.
        if (base.durability != null) durability.putAll(base.durability);
        if (overlay != null && overlay.durability != null) {
            for (var e : overlay.durability.entrySet()) {
                // A null override is skipped, leaving that piece on the base entry's value or the
                // durabilityFactor formula.
                if (e.getValue() != null) durability.put(e.getKey(), e.getValue());
            }
        }
        return new ArmorSpec(
                pick(overlay == null ? null : overlay.helmet,             base.helmet),
                pick(overlay == null ? null : overlay.chestplate,         base.chestplate),
                pick(overlay == null ? null : overlay.leggings,           base.leggings),
                pick(overlay == null ? null : overlay.boots,              base.boots),
                (float) pick(overlay == null ? null : overlay.toughness,  base.toughness),
                (float) pick(overlay == null ? null : overlay.knockbackResistance, base.knockbackResistance),
                pick(overlay == null ? null : overlay.enchantmentValue,   base.enchantmentValue),
                pick(overlay == null ? null : overlay.durabilityFactor,   base.durabilityFactor),
                durability);
    }

    private static ToolSpec resolveTool(ToolJson base, ToolJson overlay) {
        // Per-type entries merge key-by-key: an overlay entry inherits the base entry's unspecified fields.
        Map<String, PerToolJson> perTool = new java.util.LinkedHashMap<>();
        if (base.perTool != null) perTool.putAll(base.perTool);
        if (overlay != null && overlay.perTool != null) {
            for (var e : overlay.perTool.entrySet()) {
                // Map.merge stores the overlay entry as-is when the type has no base entry. A null
                // overlay value is skipped, leaving the base entry for that type.
                if (e.getValue() != null) perTool.merge(e.getKey(), e.getValue(), GearTable::mergePerTool);
            }
        }
        return new ToolSpec(
                pick(overlay == null ? null : overlay.uses,              base.uses),
                (float) pick(overlay == null ? null : overlay.speed,     base.speed),
                (float) pick(overlay == null ? null : overlay.attackDamageBonus, base.attackDamageBonus),
                pick(overlay == null ? null : overlay.enchantmentValue,  base.enchantmentValue),
                perTool);
    }

    private static PerToolJson mergePerTool(PerToolJson base, PerToolJson over) {
        if (over == null) return base;
        // A fresh object is built so the shared default entries are never written. Example: a base
        // zweihander damage of 12.0 plus an overlay setting only attackSpeed -2.0 gives damage
        // 12.0 and speed -2.0.
        PerToolJson out = new PerToolJson();
        out.durability   = over.durability   != null ? over.durability   : (base != null ? base.durability   : null);
        out.attackDamage = over.attackDamage != null ? over.attackDamage : (base != null ? base.attackDamage : null);
        out.attackSpeed  = over.attackSpeed  != null ? over.attackSpeed  : (base != null ? base.attackSpeed  : null);
        return out;
    }

    private static int pick(Integer v, int dflt) { return v != null ? v : dflt; }

    private static double pick(Double v, double dflt) { return v != null ? v : dflt; }

    // ------------------------------------------------------------------
    // Built-in defaults
    // ------------------------------------------------------------------

    private static final Map<String, ArmorJson> DEFAULT_ARMOR_JSON = buildDefaultArmor();
    /**
     * Both default maps must stay declared above DEFAULT. Static fields initialize in text order
     * and fromJson reads these maps, so moving DEFAULT higher would hand it nulls.
     */
    private static final Map<String, ToolJson> DEFAULT_TOOL_JSON = buildDefaultTools();

    /** The built-in default table, resolved from the defaults with no overlay. */
    public static final GearTable DEFAULT = fromJson(null);

    /**
     * These are set only after DEFAULT is built, which works because fromJson never calls armor()
     * or tool(). They hold the built-in exoskeleton values, so an unknown name never sees a json
     * override of exoskeleton.
     */
    private static final ArmorSpec GENERIC_ARMOR = resolveArmor(DEFAULT_ARMOR_JSON.get("exoskeleton"), null);
    private static final ToolSpec GENERIC_TOOL = resolveTool(DEFAULT_TOOL_JSON.get("chlorophyllite"), null);

    private static ArmorJson armorJson(int helmet, int chestplate, int leggings, int boots,
                                       double toughness, double knockbackResistance,
                                       int enchantmentValue, int durabilityFactor) {
        ArmorJson a = new ArmorJson();
        a.helmet = helmet;
        a.chestplate = chestplate;
        a.leggings = leggings;
        a.boots = boots;
        a.toughness = toughness;
        a.knockbackResistance = knockbackResistance;
        a.enchantmentValue = enchantmentValue;
        a.durabilityFactor = durabilityFactor;
        return a;
    }

    private static ToolJson toolJson(int uses, double speed, double attackDamageBonus, int enchantmentValue) {
        ToolJson t = new ToolJson();
        t.uses = uses;
        t.speed = speed;
        t.attackDamageBonus = attackDamageBonus;
        t.enchantmentValue = enchantmentValue;
        return t;
    }

    private static Map<String, ArmorJson> buildDefaultArmor() {
        Map<String, ArmorJson> m = new java.util.LinkedHashMap<>();
        m.put("exoskeleton",
                armorJson(2, 5, 4, 1, 0.0, 0.0, 12, 13));
        m.put("chlorophyllite",
                armorJson(2, 7, 6, 2, 1.0, 0.0, 10, 15));
        m.put("chlorophyllite_alloy",
                armorJson(3, 8, 6, 3, 2.0, 0.0, 10, 18));
        m.put("reinforced_chlorophyllite_alloy",
                armorJson(5, 12, 9, 4, 4.5, 0.15, 15, 56));
        m.put("powered_armor",
                armorJson(5, 12, 9, 4, 5.0, 0.15, 15, 56));
        return m;
    }

    private static Map<String, ToolJson> buildDefaultTools() {
        Map<String, ToolJson> m = new java.util.LinkedHashMap<>();
        m.put("chlorophyllite", toolJson(250, 7.0, 2.5, 12));
        // Here zweihander damage becomes 12.0 and estoc 7.5 instead of the built-in 7.0 and 4.0.
        // Durability and speed for every type still come from the shared values and
        // DEFAULT_TOOL_SPEED.
        m.put("chlorophyllite_alloy", withPerTool(toolJson(320, 8.0, 3.0, 10), 12.0, 7.5));
        m.put("sunlight_alloy", withPerTool(toolJson(2031, 9.0, 4.0, 15), 17.0, 11.0));
        return m;
    }

    /** Sets the zweihander and estoc attack-damage overrides on a tool entry; other fields inherit. */
    private static ToolJson withPerTool(ToolJson tool, double hoeDamage, double shovelDamage) {
        // The first value is stored as the zweihander damage and the second as the estoc damage.
        PerToolJson hoe = new PerToolJson();
        hoe.attackDamage = hoeDamage;
        PerToolJson shovel = new PerToolJson();
        shovel.attackDamage = shovelDamage;
        tool.perTool = new java.util.LinkedHashMap<>();
        tool.perTool.put("zweihander", hoe);
        tool.perTool.put("estoc", shovel);
        return tool;
    }
}
