/*
 * Holds the ecosystem settings read from one JSON object. Every field of Json is optional: missing
 * values take built-in defaults and out-of-range values are clamped, so the rest of the code can
 * use the numbers without checks. The constructor also hands the behavior section to
 * EcoBehavior.load and builds a MapTable. It parses the defense thresholds before the defender
 * counts, since each count list is sized to them. Group keys of the form group_N and species ids
 * are normalized, and unreadable ones are logged and skipped. DEFAULT is built from an empty Json
 * when the class loads.
 */
package com.veltera.overgrownvegetation.ecosystem;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.ecosystem.life.EcoBehavior;
import com.veltera.overgrownvegetation.ecosystem.map.MapTable;
import com.veltera.overgrownvegetation.phase.MobGroup;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * 多様性(復興)の設定値。区域の健全度と防衛(EcosystemData / EcosystemDefense)の設定も
 * 同じ ecosystem.json から読む。Json で欠けた項目は既定値で埋め、範囲外の値は丸める。
 */
public final class EcoTable {

    /** 多様性の仕組みを使うか。 */
    public final boolean enabled;

    /** 升の一辺(チャンク)＝2^cellShift。既定2（4×4）。0..5 に丸める。 */
    public final int cellShift;

    /** 1 升の満員の頭数。獲物と狩る側。既定12・4。 */
    public final int fullPrey;
    /**
     * Both counts are at least 1, so dividing heads by them never divides by zero.
     */
    public final int fullHunter;

    /**
     * 満員分の不足が回復しきるまでの日数。1 tick あたりに戻す分は 満員頭数
     * ÷ {@code recoveryDays ×24000}。既定5日。
     */
    public final double recoveryDays;

    /**
     * 不足の種類ごとの重さ。既定 獲物1 : 狩る側2.5。
     */
    public final double weightPrey;
    /**
     * Both weights are at least 0; a weight of 0 stops that kind's lack from affecting health.
     */
    public final double weightHunter;

    /** 多様性の基準値。{@code 1 - 不足(重みつき) / scale} を 0..1 に丸める。既定50。 */
    public final double scale;

    /** 多様性 0 の時の予算の倍率の下限（0..1）。既定0.5。 */
    public final double incomeFloor;

    /**
     * 0..1 に丸める確率。既定0.7。
     */
    public final double denChance;

    /**
     * 殺しとして数えるダメージ種類の ID。
     */
    public final List<String> countedDamageTypes;

    /** 地図の設定。 */
    public final MapTable map;

    // ── 区域と防衛(EcosystemData / EcosystemDefense) ──

    public static final int FIRST_DEFENDER_GROUP = 4;
    public static final int LAST_DEFENDER_GROUP = 6;

    /**
     * Side length of a region in chunks, at least 1, default 8.
     */
    private final int regionChunks;

    /** グループ一律の痛み（ecosystem.json の healthLoss で上書きされる） */
    private final Int2DoubleOpenHashMap groupLoss = new Int2DoubleOpenHashMap();
    /** 種ごとの痛み上書き。キーは型の id 文字列（例: "minecraft:creeper"） */
    private final Map<String, Double> speciesLoss = new HashMap<>();

    /**
     * Biomass is at least 0 (default 10) and the income interval at least 20 ticks (default 1200).
     */
    private final double biomassPerRegionPerMinute;
    private final int incomeIntervalTicks;

    /**
     * Thresholds sorted from highest to lowest, each within 0..1; their count sets the number of
     * tiers.
     */
    private final double[] thresholds;
    private final double hysteresis;
    private final int defenseIntervalTicks;
    /**
     * minDistance is at least 1, and maxDistance is raised to minDistance when smaller, so the
     * range is never empty.
     */
    private final int minDistance;
    private final int maxDistance;
    private final int countRadius;

    /** 階級ごとの防衛群の出現数。index 0 = 第1階級 */
    private final Int2ObjectOpenHashMap<int[]> defenders = new Int2ObjectOpenHashMap<>();
    /**
     * Cost per group; groups without an entry fall back in cost().
     */
    private final Int2DoubleOpenHashMap cost = new Int2DoubleOpenHashMap();

    /**
     * Defense section of the JSON; any field may be null and then takes its default.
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
     * Boxed types let a missing field arrive as null, which the constructor replaces with a
     * default.
     */
    public static final class Json {
        public Boolean enabled;
        public Integer cellShift;
        public Integer fullPrey;
        public Integer fullHunter;
        public Double recoveryDays;
        public Double weightPrey;
        public Double weightHunter;
        public Double scale;
        public Double incomeFloor;
        public Double denChance;
        public List<String> countedDamageTypes;
        /** 種別ごとの生態。 */
        public Map<String, EcoBehavior.Json> behavior;
        /** 地図の設定。 */
        public MapTable.Json map;
        public Integer regionChunks;
        public Map<String, Double> healthLoss;
        public Map<String, Double> speciesLoss;
        public Double biomassPerRegionPerMinute;
        public Integer incomeIntervalTicks;
        public DefenseJson defense;
    }

    /**
     * Built from an empty Json, so it holds every default; building it also runs EcoBehavior.load
     * with null.
     */
    public static final EcoTable DEFAULT = fromJson(null);

    private EcoTable(Json json) {
        // A missing enabled means on; only an explicit false turns the system off.
        this.enabled = json.enabled == null || json.enabled;
        // Clamped to 0..5, so a cell is 1 to 32 chunks on a side.
        this.cellShift = clamp(or(json.cellShift, 2), 0, 5);
        this.fullPrey = Math.max(1, or(json.fullPrey, 12));
        this.fullHunter = Math.max(1, or(json.fullHunter, 4));
        // The lower limits keep later divisions finite: recoveryDays at least 0.01 and scale at
        // least 1e-6.
        this.recoveryDays = Math.max(0.01, or(json.recoveryDays, 5.0));
        this.weightPrey = Math.max(0.0, or(json.weightPrey, 1.0));
        this.weightHunter = Math.max(0.0, or(json.weightHunter, 2.5));
        this.scale = Math.max(1.0e-6, or(json.scale, 50.0));
        // Clamped so the income factor stays between this floor and 1.
        this.incomeFloor = Math.max(0.0, Math.min(1.0, or(json.incomeFloor, 0.5)));
        this.denChance = Math.max(0.0, Math.min(1.0, or(json.denChance, 0.7)));
        // List.copyOf keeps an unmodifiable copy of the configured list; without the field, the
        // two listed mod damage types are counted.
        this.countedDamageTypes = json.countedDamageTypes != null
                ? List.copyOf(json.countedDamageTypes)
                : List.of("overgrown_vegetation:autocannon", "overgrown_vegetation:barbed_wire");
        this.map = MapTable.fromJson(json.map);
        EcoBehavior.load(json.behavior);

        DefenseJson d = json.defense != null ? json.defense : new DefenseJson();
        this.regionChunks = json.regionChunks != null ? Math.max(1, json.regionChunks) : 8;
        // A healthLoss section replaces the defaults as a whole. Groups it leaves out get 0.
        putGroups(groupLoss, json.healthLoss != null ? json.healthLoss : Map.of("group_2", 0.02, "group_3", 0.05));
        // Species entries are normalized to full ids and clamped to 0..1; unreadable ids and null
        // values are skipped.
        if (json.speciesLoss != null) {
            for (Map.Entry<String, Double> e : json.speciesLoss.entrySet()) {
                String id = speciesId(e.getKey());
                if (id != null && e.getValue() != null) {
                    speciesLoss.put(id, clamp01(e.getValue()));
                }
            }
        }
        this.biomassPerRegionPerMinute = json.biomassPerRegionPerMinute != null
                ? Math.max(0, json.biomassPerRegionPerMinute) : 10.0;
        this.incomeIntervalTicks = json.incomeIntervalTicks != null ? Math.max(20, json.incomeIntervalTicks) : 1200;

        // The defaults give three tiers: 0.7, 0.4 and 0.15.
        this.thresholds = thresholds(d.thresholds != null ? d.thresholds : List.of(0.7, 0.4, 0.15));
        this.hysteresis = d.hysteresis != null ? Math.max(0, d.hysteresis) : 0.05;
        this.defenseIntervalTicks = d.intervalTicks != null ? Math.max(20, d.intervalTicks) : 200;
        this.minDistance = d.minDistance != null ? Math.max(1, d.minDistance) : 24;
        // Example: minDistance 30 with maxDistance 20 gives the range 30..30.
        this.maxDistance = Math.max(this.minDistance, d.maxDistance != null ? d.maxDistance : 48);
        this.countRadius = d.countRadius != null ? Math.max(1, d.countRadius) : 64;

        // By default group 4 gets three, four and five defenders per tier, group 5 zero to two,
        // and group 6 one only in the last tier.
        Map<String, List<Integer>> defendersJson = d.defenders != null ? d.defenders
                : Map.of("group_" + FIRST_DEFENDER_GROUP, List.of(3, 4, 5),
                "group_" + (FIRST_DEFENDER_GROUP + 1), List.of(0, 1, 2),
                "group_" + LAST_DEFENDER_GROUP, List.of(0, 0, 1));
        for (Map.Entry<String, List<Integer>> e : defendersJson.entrySet()) {
            int g = groupNumber(e.getKey());
            // Keys that are not a known group are logged by groupNumber and skipped, as are null
            // lists.
            if (g < 0 || e.getValue() == null) {
                continue;
            }
            // One slot per threshold, so the thresholds must be parsed first. Extra JSON entries
            // are dropped, and missing ones stay 0: [3] with three tiers becomes [3, 0, 0].
            int[] counts = new int[thresholds.length];
            for (int i = 0; i < counts.length && i < e.getValue().size(); i++) {
                Integer v = e.getValue().get(i);
                // Null entries count as 0 and negatives are raised to 0.
                counts[i] = v != null ? Math.max(0, v) : 0;
            }
            defenders.put(g, counts);
        }
        // Default costs are 100, 1500 and 4500 for groups 4, 5 and 6; negative costs become 0 and
        // unknown groups are skipped.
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

    public static EcoTable fromJson(@Nullable Json json) {
        // A null Json gives the same defaults as DEFAULT.
        return new EcoTable(json != null ? json : new Json());
    }

    /** 1升の一辺(チャンク)。 */
    public int cellChunks() {
        // With the default cellShift 2 this is 4.
        return 1 << cellShift;
    }

    public int full(int kind) {
        return kind == 1 ? fullHunter : fullPrey;
    }

    public double weight(int kind) {
        return kind == 1 ? weightHunter : weightPrey;
    }

    /** 区域の一辺(チャンク)。 */
    public int regionChunks() {
        return regionChunks;
    }

    /** 1 tick あたりの健全度回復量（recoveryDays かけて 0→全快） */
    public double recoveryPerTick() {
        // With 5 days this is 1/120000 per tick, so going from 0 to full takes 120000 ticks.
        return 1.0 / (recoveryDays * 24000.0);
    }

    public double biomassPerRegionPerMinute() {
        return biomassPerRegionPerMinute;
    }

    public int incomeIntervalTicks() {
        return incomeIntervalTicks;
    }

    public double[] thresholds() {
        // Returns a copy, so callers cannot change the stored tiers.
        return thresholds.clone();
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
        // Tiers are 1-based: with defaults defenders(4, 2) is 4, while tier 0, a tier past the
        // list or an unknown group gives 0.
        return counts != null && tier >= 1 && tier <= counts.length ? counts[tier - 1] : 0;
    }

    public double cost(int group) {
        // A group with no cost entry gets Double.MAX_VALUE, the largest double.
        return cost.getOrDefault(group, Double.MAX_VALUE);
    }

    /** 区域と防衛の設定を1行に整形する（キー順に並べる） */
    public String describe() {
        // TreeMap sorts the keys, and the group maps are copied into TreeMaps too, so the text
        // comes out in a stable order in the form {key=value, ...}.
        Map<String, Object> view = new TreeMap<>();
        view.put("regionChunks", regionChunks);
        view.put("recoveryDays", recoveryDays);
        view.put("groupLoss", new TreeMap<Integer, Double>(groupLoss));
        view.put("speciesLoss", new TreeMap<String, Double>(speciesLoss));
        view.put("countedDamageTypes", countedDamageTypes);
        view.put("biomassPerRegionPerMinute", biomassPerRegionPerMinute);
        view.put("incomeIntervalTicks", incomeIntervalTicks);
        view.put("thresholds", Arrays.toString(thresholds));
        view.put("hysteresis", hysteresis);
        view.put("defenseIntervalTicks", defenseIntervalTicks);
        view.put("distance", minDistance + ".." + maxDistance);
        view.put("countRadius", countRadius);
        Map<Integer, String> defendersView = new TreeMap<>();
        defenders.forEach((group, counts) -> defendersView.put(group, Arrays.toString(counts)));
        view.put("defenders", defendersView);
        view.put("cost", new TreeMap<Integer, Double>(cost));
        return view.toString();
    }

    /** section のグループ定義を map へ書き込む。値は [0,1] に丸める */
    private static void putGroups(Int2DoubleOpenHashMap map, Map<String, Double> section) {
        // Values are clamped to 0..1; unreadable keys and null values are skipped.
        for (Map.Entry<String, Double> e : section.entrySet()) {
            int g = groupNumber(e.getKey());
            if (g >= 0 && e.getValue() != null) {
                map.put(g, clamp01(e.getValue()));
            }
        }
    }

    private static int groupNumber(String key) {
        // Only "group_" followed by a number that MobGroup.byNumber accepts returns that number,
        // so "group_3" gives 3; "group_x", "3" or null log a warning and give -1.
        if (key != null && key.startsWith("group_")) {
            try {
                int n = Integer.parseInt(key.substring("group_".length()));
                if (MobGroup.byNumber(n) != null) {
                    return n;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        OvergrownVegetation.LOGGER.warn("ecosystem.json: グループとして読めません(group_1\u301cgroup_10): {}", key);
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
        // Sorted highest first whatever the written order: [0.2, 1.3, null, 0.6] becomes [1.0,
        // 0.6, 0.2].
        clean.sort((a, b) -> Double.compare(b, a));
        double[] arr = new double[clean.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = clean.get(i);
        }
        return arr;
    }

    /** 種の id を "名前空間:名前" にそろえる。名前空間を省略した "creeper" は自 mod の id として扱う */
    @Nullable
    private static String speciesId(String key) {
        ResourceLocation id = key != null ? ResourceLocation.tryParse(key) : null;
        if (id == null) {
            OvergrownVegetation.LOGGER.warn("ecosystem.json: 種の id として読めません: {}", key);
            return null;
        }
        // An id without a colon is moved into this mod's namespace, so "creeper" becomes
        // OvergrownVegetation.id("creeper"); with a colon the parsed id is written back as text,
        // so "minecraft:creeper" stays as it is.
        return key.contains(":") ? id.toString() : OvergrownVegetation.id(id.getPath()).toString();
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static int or(@Nullable Integer value, int fallback) {
        return value != null ? value : fallback;
    }

    private static double or(@Nullable Double value, double fallback) {
        // Non-finite values such as NaN fall back to the default, like missing ones.
        return value != null && Double.isFinite(value) ? value : fallback;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
