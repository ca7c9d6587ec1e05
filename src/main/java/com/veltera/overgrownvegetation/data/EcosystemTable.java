/*
 * Turns a parsed ecosystem.json object into a fixed set of ecosystem rules, replacing each missing
 * or invalid field with a default and forcing numbers into usable ranges. The nested Json and
 * DefenseJson classes hold the raw input. The private constructor normalizes them into fields and
 * into maps keyed by group number, using groupNumber, speciesId, thresholds and damageTypeKeys to
 * parse keys and logging a warning for any key it cannot read. Instances come only from fromJson
 * or DEFAULT, and nothing in this class changes their state after construction. describe prints
 * all settings sorted into one line.
 */
package com.veltera.overgrownvegetation.data;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.phase.MobGroup;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;

public final class EcosystemTable {

    /**
     * Raw input shape where any field may be null; the constructor reads null as "use the
     * default".
     */
    public static final class Json {
        public Integer regionChunks;
        public Double recoveryDays;
        public Map<String, Double> healthLoss;
        public Map<String, Double> speciesLoss;
        public List<String> countedDamageTypes;
        public Double biomassPerRegionPerMinute;
        public Integer incomeIntervalTicks;
        public DefenseJson defense;
    }

    /**
     * Maps in this section are keyed by strings such as "group_4", and each defenders list is
     * indexed by tier, lowest index for the first tier.
     */
    public static final class DefenseJson {
        public List<Double> thresholds;
        public Double hysteresis;
        public Integer intervalTicks;
        public Integer minDistance;
        public Integer maxDistance;
        public Integer countRadius;
        public Map<String, List<Integer>> defenders;
        public Map<String, Double> cost;
    }

    /**
     * Built from null, so every setting takes its default value.
     */
    public static final EcosystemTable DEFAULT =
            new EcosystemTable(null);

    /**
     * Only used to name the default groups 4, 5 and 6 in the defenders and cost defaults.
     */
    public static final int FIRST_DEFENDER_GROUP = 4;
    public static final int LAST_DEFENDER_GROUP = 6;

    private final int regionChunks;
    private final double recoveryDays;

    /** グループ一律の痛み（ecosystem.json の healthLoss で上書きされる） */
    private final Int2DoubleOpenHashMap groupLoss =
            new Int2DoubleOpenHashMap();
    /** 種ごとの痛み上書き。キーは型の id 文字列（例: "minecraft:creeper"） */
    private final Map<String, Double> speciesLoss = new HashMap<>();

    private final List<ResourceKey<DamageType>> countedDamageTypes;
    private final double biomassPerRegionPerMinute;
    private final int incomeIntervalTicks;

    /**
     * Kept sorted descending with each value in [0,1]. Its length is the number of tiers and the
     * length of every defenders array.
     */
    private final double[] thresholds;
    private final double hysteresis;
    private final int defenseIntervalTicks;
    private final int minDistance;
    private final int maxDistance;
    private final int countRadius;

    /** 階級ごとの防衛群の出現数。index 0 = 第1階級 */
    private final Int2ObjectOpenHashMap<int[]> defenders =
            new Int2ObjectOpenHashMap<>();
    private final Int2DoubleOpenHashMap cost =
            new Int2DoubleOpenHashMap();

    private EcosystemTable(Json json) {
        // A null root or a null defense section becomes an empty object, so every field inside it
        // falls back to its default.
        Json j = json != null ? json : new Json();
        DefenseJson d = j.defense != null ? j.defense : new DefenseJson();

        this.regionChunks = j.regionChunks != null
                ? Math.max(1, j.regionChunks) : 8;
        // Zero or negative values fall back to 5.0, which keeps recoveryPerTick finite and
        // positive.
        this.recoveryDays = j.recoveryDays != null && j.recoveryDays > 0
                ? j.recoveryDays : 5.0;

        // A supplied healthLoss map replaces the default outright rather than merging with it, so
        // groups it omits lose nothing.
        putGroups(groupLoss,
                j.healthLoss != null ? j.healthLoss : Map.of(
                        "group_2", 0.02, "group_3", 0.05));
        // Entries with unreadable ids or null values are dropped. Keys are stored as normalized id
        // strings so they match the registry key strings looked up in healthLoss.
        if (j.speciesLoss != null) {
            for (Map.Entry<String, Double> e : j.speciesLoss.entrySet()) {
                ResourceLocation id = speciesId(e.getKey());
                if (id != null && e.getValue() != null) {
                    speciesLoss.put(id.toString(), clamp01(e.getValue()));
                }
            }
        }

        this.countedDamageTypes = damageTypeKeys(
                j.countedDamageTypes != null
                        ? j.countedDamageTypes
                        : List.of("overgrown_vegetation:autocannon",
                                "overgrown_vegetation:barbed_wire"));
        this.biomassPerRegionPerMinute = j.biomassPerRegionPerMinute != null
                ? Math.max(0, j.biomassPerRegionPerMinute) : 10.0;
        // The floor of 20 ticks also applies to defenseIntervalTicks below.
        this.incomeIntervalTicks = j.incomeIntervalTicks != null
                ? Math.max(20, j.incomeIntervalTicks) : 1200;

        // The default list gives three tiers.
        this.thresholds = thresholds(d.thresholds != null
                ? d.thresholds : List.of(0.7, 0.4, 0.15));
        this.hysteresis = d.hysteresis != null
                ? Math.max(0, d.hysteresis) : 0.05;
        this.defenseIntervalTicks = d.intervalTicks != null
                ? Math.max(20, d.intervalTicks) : 200;
        this.minDistance = d.minDistance != null
                ? Math.max(1, d.minDistance) : 24;
        // maxDistance never drops below minDistance; for example, minDistance 30 with maxDistance
        // 10 gives the range 30..30.
        this.maxDistance = Math.max(this.minDistance,
                d.maxDistance != null ? d.maxDistance : 48);
        this.countRadius = d.countRadius != null
                ? Math.max(1, d.countRadius) : 64;

        Map<String, List<Integer>> defendersJson = d.defenders != null ? d.defenders
                : Map.of("group_" + FIRST_DEFENDER_GROUP, List.of(3, 4, 5),
                "group_" + (FIRST_DEFENDER_GROUP + 1), List.of(0, 1, 2),
                "group_" + LAST_DEFENDER_GROUP, List.of(0, 0, 1));
        for (Map.Entry<String, List<Integer>> e : defendersJson.entrySet()) {
            int g = groupNumber(e.getKey());
            if (g < 0 || e.getValue() == null) {
                continue;
            }
            // The array always has one slot per tier. A short list leaves trailing zeros and extra
            // entries are ignored: thresholds [0.7, 0.4] with list [3, 4, 5] gives [3, 4].
            int[] counts = new int[thresholds.length];
            for (int i = 0; i < counts.length && i < e.getValue().size(); i++) {
                Integer v = e.getValue().get(i);
                counts[i] = v != null ? Math.max(0, v) : 0;
            }
            defenders.put(g, counts);
        }
        // Negative costs become 0, and unreadable group keys are skipped.
        for (Map.Entry<String, Double> e : (d.cost != null ? d.cost : Map.of(
                "group_" + FIRST_DEFENDER_GROUP, 100.0,
                "group_" + (FIRST_DEFENDER_GROUP + 1), 1500.0,
                "group_" + LAST_DEFENDER_GROUP, 4500.0)).entrySet()) {
            int g = groupNumber(e.getKey());
            if (g >= 0 && e.getValue() != null) {
                cost.put(g, Math.max(0, e.getValue()));
            }
        }
    }

    /**
     * Convenience overload that always clamps values to [0,1].
     */
    private static void putGroups(Int2DoubleOpenHashMap map,
            Map<String, Double> section) {
        putGroups(map, section, true);
    }

    /** section のグループ定義を map へ書き込む。clamp01 が true なら [0,1] に丸め、false なら負値を 0 にする */
    private static void putGroups(Int2DoubleOpenHashMap map,
            Map<String, Double> section, boolean clamp01) {
        for (Map.Entry<String, Double> e : section.entrySet()) {
            int g = groupNumber(e.getKey());
            if (g >= 0 && e.getValue() != null) {
                map.put(g, clamp01
                        ? clamp01(e.getValue())
                        : Math.max(0, e.getValue()));
            }
        }
    }

    /**
     * Returns -1 and logs a warning unless the key is "group_" followed by an integer that
     * MobGroup.byNumber accepts. Every caller skips -1, so bad keys never reach the maps.
     */
    private static int groupNumber(String key) {
        if (key != null && key.startsWith("group_")) {
            try {
                int n = Integer.parseInt(key.substring("group_".length()));
                if (MobGroup.byNumber(n) != null) {
                    return n;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        OvergrownVegetation.LOGGER.warn(
                "ecosystem.json: グループとして読めません(group_1\u301cgroup_10): {}",
                key);
        return -1;
    }

    /** しきい値は降順で持つ。書かれた順序に依らず正規化する */
    private static double[] thresholds(List<Double> raw) {
        List<Double> clean = new ArrayList<>();
        for (Double v : raw) {
            if (v != null) {
                clean.add(clamp01(v));
            }
        }
        clean.sort((a, b) -> Double.compare(b, a));
        double[] arr = new double[clean.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = clean.get(i);
        }
        return arr;
    }

    /**
     * Returns null after a warning when the key cannot be parsed.
     */
    private static ResourceLocation speciesId(String key) {
        ResourceLocation id = ResourceLocation.tryParse(key);
        if (id == null) {
            OvergrownVegetation.LOGGER.warn(
                    "ecosystem.json: 種の id として読めません: {}", key);
            return null;
        }
        // 名前空間を省略した "creeper" は自 mod の id として扱う
        return key.contains(":") ? id
                : OvergrownVegetation.id(id.getPath());
    }

    /**
     * Null or unparsable entries are logged and skipped. The result is an unmodifiable copy.
     */
    private static List<ResourceKey<DamageType>> damageTypeKeys(
            List<String> raw) {
        List<ResourceKey<DamageType>> keys = new ArrayList<>();
        for (String s : raw) {
            ResourceLocation id = s != null ? ResourceLocation.tryParse(s) : null;
            if (id == null) {
                OvergrownVegetation.LOGGER.warn(
                        "ecosystem.json: ダメージタイプの id として読めません: {}", s);
                continue;
            }
            keys.add(ResourceKey.create(Registries.DAMAGE_TYPE, id));
        }
        return List.copyOf(keys);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    public int regionChunks() {
        return regionChunks;
    }

    public double recoveryDays() {
        return recoveryDays;
    }

    /** 1 tick あたりの健全度回復量（recoveryDays かけて 0→全快） */
    public double recoveryPerTick() {
        // A day is 24000 ticks; with the default 5 days this is 1 / 120000, about 8.33e-6 per
        // tick.
        return 1.0 / (recoveryDays * 24000.0);
    }

    /** 種の上書きを優先し、無ければ所属グループの一律値。どちらも無ければ 0（被害なし） */
    public double healthLoss(EntityType<?> type, MobGroup group) {
        // The registry key string, such as "minecraft:creeper", is the same form that the
        // constructor stores.
        Double byType = speciesLoss.get(
                BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        if (byType != null) {
            return byType;
        }
        return group != null ? groupLoss.getOrDefault(group.number(), 0.0) : 0.0;
    }

    public List<ResourceKey<DamageType>> countedDamageTypes() {
        return countedDamageTypes;
    }

    public double biomassPerRegionPerMinute() {
        return biomassPerRegionPerMinute;
    }

    public int incomeIntervalTicks() {
        return incomeIntervalTicks;
    }

    public double[] thresholds() {
        // Returns a copy so callers cannot reorder or change the stored thresholds.
        return thresholds.clone();
    }

    public int tiers() {
        return thresholds.length;
    }

    public double hysteresis() {
        return hysteresis;
    }

    public int defenseIntervalTicks() {
        return defenseIntervalTicks;
    }

    public int minDistance() {
        return minDistance;
    }

    public int maxDistance() {
        return maxDistance;
    }

    public int countRadius() {
        return countRadius;
    }

    /** 階級 tier（1-based）の防衛群の出現数 */
    public int defenders(int group, int tier) {
        int[] counts = defenders.get(group);
        // An unknown group or an out-of-range tier gives 0. With the defaults, group 5 at tier 3
        // reads counts[2] = 2.
        return counts != null && tier >= 1 && tier <= counts.length
                ? counts[tier - 1] : 0;
    }

    public double cost(int group) {
        // A group without a configured cost reports Double.MAX_VALUE, not 0.
        return cost.getOrDefault(group, Double.MAX_VALUE);
    }

    /** 生態系法則の設定を1行に整形する（キー順に並べる） */
    public String describe() {
        // TreeMap orders the top-level keys alphabetically. The nested maps are copied into
        // TreeMaps so group numbers print in ascending order.
        Map<String, Object> view = new TreeMap<>();
        view.put("regionChunks", regionChunks);
        view.put("recoveryDays", recoveryDays);
        view.put("groupLoss", new TreeMap<Integer, Double>(groupLoss));
        view.put("speciesLoss", new TreeMap<String, Double>(speciesLoss));
        view.put("countedDamageTypes", countedDamageTypes.stream()
                .map(key -> key.location().toString()).toList());
        view.put("biomassPerRegionPerMinute", biomassPerRegionPerMinute);
        view.put("incomeIntervalTicks", incomeIntervalTicks);
        view.put("thresholds", Arrays.toString(thresholds));
        view.put("hysteresis", hysteresis);
        view.put("defenseIntervalTicks", defenseIntervalTicks);
        view.put("distance", minDistance + ".." + maxDistance);
        view.put("countRadius", countRadius);
        // Arrays are formatted with Arrays.toString because an int[] printed directly shows only
        // its identity, not its contents.
        Map<Integer, String> defendersView = new TreeMap<>();
        defenders.forEach((group, counts) ->
                defendersView.put(group, Arrays.toString(counts)));
        view.put("defenders", defendersView);
        view.put("cost", new TreeMap<Integer, Double>(cost));
        return view.toString();
    }

    /**
     * Also accepts null, which produces the same settings as DEFAULT.
     */
    public static EcosystemTable fromJson(Json json) {
        return new EcosystemTable(json);
    }
}
