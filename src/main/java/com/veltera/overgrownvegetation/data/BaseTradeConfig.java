/*
 * Holds the trade settings for bases, built from a JSON-bound Json object in which null fields
 * take defaults and given values are clamped. The trust thresholds are read first because the
 * offer list falls back to them. Discounts are stored as a sorted map from trust threshold to
 * rate. Item values are the built-in table with JSON overrides on top, and item ids are given the
 * minecraft namespace when they have none. discount and price turn a base price and a trust level
 * into a scrip price.
 */
package com.veltera.overgrownvegetation.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * 拠点交易の設定。JSONで上書きでき、指定の無い項目はここのデフォルト。
 */
public final class BaseTradeConfig {

    /**
     * All fields are boxed, so null means not given: a null discounts or offers uses the built-in
     * defaults, a null values keeps only the default table, and a null deny gives an empty set.
     */
    public static final class Json {
        // 信頼
        public Double trustPerValue;
        public Double trustDailyCap;
        public Double trustMax;
        // 必要信頼度
        public Integer trustTrade;
        public Integer trustGoods;
        public Integer trustEscort;
        public Integer trustReinforce;
        // 割引率。キーはその割引が効き始める信頼度
        public Map<String, Double> discounts;
        // スクリップの額面
        public Integer scripValue;
        public Double donationThanks;
        // 拠点の買値の倍率
        public Double buyMarkup;
        public Double foodValuePerNutrition;
        public Double researchPointValue;
        // アイテムごとの価値。デフォルトの表に上書きする
        public Map<String, Double> values;
        public List<String> deny;
        // 品ぞろえ。nullの場合デフォルトを使う
        public List<OfferJson> offers;
    }

    /**
     * An unset cost is stored as -1, and an unset minTrust falls back to the configured
     * trustTrade.
     */
    public static final class OfferJson {
        public String item;
        public Integer count;
        public Integer cost;    // 未指定なら-1
        public Integer minTrust;
        /** これを出す拠点の種類。空なら全拠点で扱う。 */
        public List<String> types;
        // ポーションの効能id
        public String potion;
    }

    /** 拠点の品ぞろえの1行 */
    public record Offer(String item, int count, int cost, int minTrust, List<String> types,
            String potion) {
        /** この拠点（の種類）で出すか。typesが空なら全拠点。 */
        public boolean soldAt(String type) {
            // An empty types list matches every type, including a null one.
            return types.isEmpty() || types.contains(type);
        }
    }

    public final double trustPerValue;
    public final double trustDailyCap;
    public final double trustMax;
    public final int trustTrade;
    public final int trustGoods;
    public final int trustEscort;
    public final int trustReinforce;
    /**
     * Sorted by trust threshold, so discount can find the highest threshold not above a trust
     * value with floorEntry.
     */
    public final NavigableMap<Integer, Double> discounts;
    public final int scripValue;
    public final double donationThanks;
    public final double buyMarkup;
    public final double foodValuePerNutrition;
    public final double researchPointValue;
    public final Map<String, Double> values;
    public final Set<String> deny;
    public final List<Offer> offers;

    /**
     * trustTrade and trustGoods must be assigned before the offer list is built, because offers
     * without a minTrust and the default offer list both read them.
     */
    private BaseTradeConfig(Json json) {
        this.trustPerValue = json.trustPerValue != null ? Math.max(0, json.trustPerValue) : 0.05;
        this.trustDailyCap = json.trustDailyCap != null ? Math.max(0, json.trustDailyCap) : 5.0;
        this.trustMax = json.trustMax != null ? Math.max(1, json.trustMax) : 100.0;
        this.trustTrade = json.trustTrade != null ? Math.max(0, json.trustTrade) : 10;
        this.trustGoods = json.trustGoods != null ? Math.max(0, json.trustGoods) : 25;
        this.trustEscort = json.trustEscort != null ? Math.max(0, json.trustEscort) : 40;
        this.trustReinforce = json.trustReinforce != null ? Math.max(0, json.trustReinforce) : 60;

        var discounts = new TreeMap<Integer, Double>();
        // Keys are strings in JSON, so each is trimmed and parsed as an integer; a key such as
        // "abc" is skipped, a null rate counts as 0, and rates are clamped to 0–0.9.
        var raw = json.discounts != null ? json.discounts : Map.of("25", 0.10, "60", 0.20);
        for (var entry : raw.entrySet()) {
            try {
                discounts.put(Integer.parseInt(entry.getKey().trim()),
                        Math.max(0, Math.min(0.9, entry.getValue() != null ? entry.getValue() : 0)));
            } catch (NumberFormatException ignored) {
                // 不正なキーはスキップ
            }
        }
        this.discounts = Collections.unmodifiableNavigableMap(discounts);
        this.scripValue = json.scripValue != null ? Math.max(1, json.scripValue) : 10;
        this.donationThanks = json.donationThanks != null
                ? Math.max(0, Math.min(1, json.donationThanks)) : 0.25;
        this.buyMarkup = json.buyMarkup != null ? Math.max(1, json.buyMarkup) : 1.5;
        this.foodValuePerNutrition = json.foodValuePerNutrition != null
                ? Math.max(0, json.foodValuePerNutrition) : 0.25;
        this.researchPointValue = json.researchPointValue != null ? Math.max(0, json.researchPointValue) : 2.0;

        // Starts from a copy of the default table, and each JSON entry overwrites or adds one id;
        // for example {"iron_ingot": 3} replaces the 2.0 stored under minecraft:iron_ingot, and a
        // null value becomes 0.
        var values = new LinkedHashMap<>(DEFAULT_VALUES);
        if (json.values != null) {
            for (var entry : json.values.entrySet()) {
                values.put(id(entry.getKey()), entry.getValue() != null ? Math.max(0, entry.getValue()) : 0.0);
            }
        }
        this.values = Collections.unmodifiableMap(values);

        // Null and blank entries are dropped, ids are normalised, and the set removes duplicates
        // such as "stone" and "minecraft:stone".
        var deny = new LinkedHashSet<String>();
        if (json.deny != null) {
            for (var s : json.deny) {
                if (s != null && !s.isBlank()) deny.add(id(s));
            }
        }
        this.deny = Collections.unmodifiableSet(deny);

        var offers = new ArrayList<Offer>();
        // Only a null list uses the defaults; an empty JSON list gives no offers at all.
        if (json.offers != null) {
            for (var o : json.offers) {
                // Entries without an item are skipped; count is clamped to 1–64, cost is at least
                // 0 when given and -1 when not, and a blank potion becomes null.
                if (o == null || o.item == null || o.item.isBlank()) continue;
                offers.add(new Offer(id(o.item),
                        o.count != null ? Math.max(1, Math.min(64, o.count)) : 1,
                        o.cost != null ? Math.max(0, o.cost) : -1,
                        o.minTrust != null ? Math.max(0, o.minTrust) : this.trustTrade,
                        o.types != null ? List.copyOf(o.types) : List.of(),
                        o.potion != null && !o.potion.isBlank() ? id(o.potion) : null));
            }
        } else {
            offers.addAll(defaultOffers(this.trustTrade, this.trustGoods));
        }
        // Stored as an unmodifiable copy, so callers cannot change the offer list.
        this.offers = List.copyOf(offers);
    }

    public static BaseTradeConfig of(Json json) {
        // A null Json becomes an empty one, so every field takes its default.
        return new BaseTradeConfig(json != null ? json : new Json());
    }

    /** 信頼値に応じた割引率。 */
    public double discount(double trust) {
        // The small epsilon keeps a trust such as 24.9999999999 from flooring to 24. With the
        // default table, trust 30 finds threshold 25 and gives 0.10, trust 60 gives 0.20, and
        // trust 10 finds no threshold, so the rate is 0.
        var entry = discounts.floorEntry((int) Math.floor(trust + 1e-9));
        return entry != null ? entry.getValue() : 0.0;
    }

    /** 拠点の買値（スクリップ）。 */
    public int price(int basePrice, double trust) {
        // The base price is multiplied by the markup, reduced by the discount and divided by the
        // scrip value, then rounded up to at least 1. With the defaults, base 20 at trust 30 gives
        // 20 × 1.5 × 0.9 / 10 = 2.7, which becomes 3; at trust 0 it gives exactly 3.0, and
        // subtracting 1e-9 stops a floating-point excess from rounding it up to 4.
        return Math.max(1, (int) Math.ceil(
                basePrice * buyMarkup * (1.0 - discount(trust)) / scripValue - 1e-9));
    }

    private static String id(String value) {
        // Trims the id and adds the minecraft namespace only when no colon is present:
        // "iron_ingot" becomes "minecraft:iron_ingot", while "overgrown_vegetation:asphalt" is
        // kept as it is.
        var s = value.trim();
        return s.contains(":") ? s : "minecraft:" + s;
    }

    /**
     * Must stay declared above DEFAULT, because static fields initialise in order and DEFAULT's
     * constructor copies this map; if it were still null, the copy would throw.
     */
    private static final Map<String, Double> DEFAULT_VALUES = buildDefaultValues();

    /**
     * Two helpers prefix the minecraft and overgrown_vegetation namespaces. The insertion order is
     * kept, and the map is returned unmodifiable, so the constructor works on its own copy.
     */
    private static Map<String, Double> buildDefaultValues() {
        var map = new LinkedHashMap<String, Double>();
        // minecraft: と overgrown_vegetation: のアイテムの既定の価値
        BiConsumer<String, Double> put = (path, v) -> map.put("minecraft:" + path, v);
        BiConsumer<String, Double> puts = (path, v) -> map.put("overgrown_vegetation:" + path, v);
        put.accept("iron_nugget", 0.2);
        put.accept("iron_ingot", 2.0);
        put.accept("iron_block", 18.0);
        put.accept("raw_iron", 1.5);
        put.accept("copper_ingot", 0.5);
        put.accept("copper_block", 4.5);
        put.accept("raw_copper", 0.3);
        put.accept("gold_nugget", 0.4);
        put.accept("gold_ingot", 4.0);
        put.accept("gold_block", 36.0);
        put.accept("raw_gold", 3.0);
        put.accept("diamond", 20.0);
        put.accept("diamond_block", 180.0);
        put.accept("emerald", 8.0);
        put.accept("emerald_block", 72.0);
        put.accept("netherite_scrap", 40.0);
        put.accept("netherite_ingot", 170.0);
        put.accept("coal", 1.0);
        put.accept("coal_block", 9.0);
        put.accept("charcoal", 1.0);
        put.accept("redstone", 2.0);
        put.accept("redstone_block", 18.0);
        put.accept("lapis_lazuli", 1.0);
        put.accept("lapis_block", 9.0);
        put.accept("quartz", 1.0);
        put.accept("gunpowder", 2.0);
        put.accept("leather", 1.0);
        put.accept("paper", 0.5);
        put.accept("string", 0.5);
        put.accept("golden_apple", 34.0);
        put.accept("golden_carrot", 4.0);
        puts.accept("autocannon_round", 0.25);
        puts.accept("repair_material", 2.0);
        puts.accept("spore_filter", 8.0);
        puts.accept("reinforced_concrete", 1.0);
        puts.accept("reinforced_concrete_slab", 0.5);
        puts.accept("reinforced_concrete_stairs", 1.0);
        puts.accept("reinforced_concrete_wall", 1.0);
        puts.accept("sandbags", 1.0);
        puts.accept("steel_plate", 4.0);
        puts.accept("asphalt", 1.0);
        puts.accept("asphalt_slab", 0.5);
        puts.accept("asphalt_stairs", 1.0);
        puts.accept("barbed_wire", 1.0);
        puts.accept("chain_link_fence", 0.5);
        puts.accept("protective_mask", 12.0);
        puts.accept("jamming_lamp", 16.0);
        puts.accept("floodlight", 8.0);
        puts.accept("raw_chlorophyllite", 3.0);
        puts.accept("chlorophyllite", 4.0);
        puts.accept("chlorophyllite_block", 36.0);
        puts.accept("chlorophyllite_alloy", 12.0);
        puts.accept("chlorophyllite_alloy_block", 108.0);
        puts.accept("raw_hardened_sap_crystal", 2.0);
        puts.accept("sap_crystal", 3.0);
        puts.accept("sap_crystal_block", 27.0);
        puts.accept("raw_phloemite", 3.0);
        puts.accept("phloemite", 4.0);
        puts.accept("raw_thylakite", 3.0);
        puts.accept("thylakite", 4.0);
        puts.accept("phloemite_alloy_base", 8.0);
        puts.accept("sunlight_alloy", 16.0);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Receives the thresholds already read from the JSON, so changing trustTrade or trustGoods
     * also moves these offers. Cost -1 matches the value used for an unset cost, and only the
     * potions carry a fixed cost.
     */
    private static List<Offer> defaultOffers(int trustTrade, int trustGoods) {
        var list = new ArrayList<Offer>();
        // 通常取引の信頼度で出す品
        list.add(new Offer("overgrown_vegetation:autocannon_round", 64, -1, trustTrade, List.of(), null));
        list.add(new Offer("overgrown_vegetation:repair_material", 16, -1, trustTrade, List.of(), null));
        list.add(new Offer("overgrown_vegetation:spore_filter", 1, -1, trustTrade, List.of(), null));
        list.add(new Offer("overgrown_vegetation:reinforced_concrete", 16, -1, trustTrade, List.of(), null));
        list.add(new Offer("overgrown_vegetation:sandbags", 16, -1, trustTrade, List.of(), null));
        list.add(new Offer("overgrown_vegetation:barbed_wire", 16, -1, trustTrade, List.of(), null));
        list.add(new Offer("minecraft:bread", 16, -1, trustTrade, List.of(), null));
        // 治療品はhospitalだけで出す
        list.add(new Offer("minecraft:potion", 1, 8, trustTrade, List.of("hospital"), "minecraft:healing"));
        list.add(new Offer("minecraft:potion", 1, 10, trustTrade, List.of("hospital"), "minecraft:regeneration"));
        list.add(new Offer("minecraft:golden_apple", 1, -1, trustTrade, List.of("hospital"), null));
        // 支援物資の信頼度で出す品
        list.add(new Offer("overgrown_vegetation:protective_mask", 1, -1, trustGoods, List.of(), null));
        list.add(new Offer("overgrown_vegetation:jamming_lamp", 1, -1, trustGoods, List.of(), null));
        list.add(new Offer("overgrown_vegetation:floodlight", 1, -1, trustGoods, List.of(), null));
        list.add(new Offer("overgrown_vegetation:steel_plate", 16, -1, trustGoods, List.of(), null));
        list.add(new Offer("overgrown_vegetation:asphalt", 32, -1, trustGoods, List.of(), null));
        list.add(new Offer("overgrown_vegetation:chain_link_fence", 16, -1, trustGoods, List.of(), null));
        list.add(new Offer("minecraft:redstone", 16, -1, trustGoods, List.of(), null));
        list.add(new Offer("minecraft:cooked_beef", 16, -1, trustGoods, List.of(), null));
        list.add(new Offer("minecraft:potion", 1, 16, trustGoods, List.of("hospital"), "minecraft:strong_healing"));
        list.add(new Offer("minecraft:potion", 1, 20, trustGoods, List.of("hospital"), "minecraft:strong_regeneration"));
        return list;
    }

    /** デフォルト値だけの設定。 */
    public static final BaseTradeConfig DEFAULT = of(null);
}
