/*
 * Holds per-boss move numbers and special-attack pacing in two layers: a static default table
 * keyed by boss and move name, and an optional JSON overlay applied field by field in the
 * constructor. The static block fills DEFAULT_ACTIONS and DEFAULT_PACING and builds DEFAULT only
 * afterwards, because the constructor copies those maps. Lookups go through actions, def and num,
 * and newPacing turns the stored Pacing into a new SpecialPacing. Every per-boss action map a
 * table stores is unmodifiable.
 */
package com.veltera.overgrownvegetation.data;

import com.veltera.overgrownvegetation.entity.SpecialPacing;
import com.veltera.overgrownvegetation.entity.action.ActionDef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * ボスごとの技の数値（冷却・間合い・重み・確率・ダメージ・追加係数）と
 * 必殺技の間隔をまとめて持つ。JSON で既定値を上書きできる。
 */
public final class ActionTable {

    /** JSON のトップレベル＝ボスキー → モブ。アンダースコア始まりは脚注キーとして無視する。 */
    public static final class Json extends LinkedHashMap<String, MobJson> {
    }

    /**
     * A null pacing or actions leaves that part of the boss untouched. A boss key absent from the
     * defaults is still accepted and gets a new entry.
     */
    public static final class MobJson {
        @Nullable
        public PacingJson pacing;
        @Nullable
        public Map<String, DefJson> actions;
    }

    /** null の項目はデフォルト表の値のまま（JSON には調整したい項目だけ書けばいい）。 */
    public static final class PacingJson {
        @Nullable
        public Integer warmupTicks;
        @Nullable
        public Integer normalsBeforeFirst;
        @Nullable
        public Integer normalsBetween;
        @Nullable
        public Double chance;
    }

    /**
     * Each field left null keeps the base value in merge. extra is merged key by key rather than
     * replacing the whole map.
     */
    public static final class DefJson {
        @Nullable
        public Integer cooldown;
        @Nullable
        public Double minRange;
        @Nullable
        public Double maxRange;
        @Nullable
        public Double score;
        @Nullable
        public Double recency;
        @Nullable
        public Double chance;
        @Nullable
        public Double damage;
        @Nullable
        public Map<String, Double> extra;
    }

    /**
     * Resolved pacing: warmup ticks, normal moves before the first special, normal moves between
     * specials, and a chance kept within 0..1.
     */
    record Pacing(int warmup, int before, int between, float chance) {
    }

    // ===========================================
    // デフォルト表
    // ===========================================
    private static final Map<String, Map<String, ActionDef>> DEFAULT_ACTIONS = new LinkedHashMap<>();
    private static final Map<String, Pacing> DEFAULT_PACING = new LinkedHashMap<>();

    static {
        // --- falcimnes ---
        Map<String, ActionDef> falc = new LinkedHashMap<>();
        // Arguments follow the order used in merge: cooldown, minRange, maxRange, score, recency,
        // chance, damage, extra. So grab below has a 600-tick cooldown, a 9 to 21.6 range, chance
        // 0.05 and damage 46.9.
        falc.put("sweep", new ActionDef("sweep", 46, 0.0, 0.0, 1.0, 0.5, 1.0, 0.0,
                m("cautious", 0.8, "aggressive", 1.2)));
        falc.put("flurry", new ActionDef("flurry", 390, 0.0, 0.0, 0.45, 0.25, 1.0, 0.0,
                m("damageFactor", 0.3, "moveSpeed", 0.55, "finishFactor", 1.0,
                        "cautious", 0.4, "aggressive", 2.5)));
        falc.put("grab", new ActionDef("grab", 600, 9.0, 21.6, 0.6, 0.3, 0.05, 46.9,
                m("bite", 12.5, "breakFree", 15.0, "dashSpeed", 0.95, "bites", 3.0,
                        "cautious", 0.7, "aggressive", 1.5)));
        falc.put("wave", new ActionDef("wave", 144, 6.0, 16.0, 0.8, 0.3, 0.06, 15.6,
                m("speed", 1.0, "range", 16.0, "width", 3.0, "height", 0.5,
                        "cautious", 1.5, "aggressive", 0.8)));
        // Filled directly rather than through m; LinkedHashMap keeps the insertion order just as m
        // would.
        Map<String, Double> rift = new LinkedHashMap<>();
        rift.put("lineSpeed", 1.2);
        rift.put("lineMax", 18.0);
        rift.put("overshoot", 2.0);
        rift.put("width", 1.5);
        rift.put("bandDelay", 12.0);
        rift.put("bandTicks", 8.0);
        rift.put("bandHeight", 3.0);
        rift.put("lift", 0.6);
        rift.put("burstRadius", 4.0);
        rift.put("burstUnder", 2.0);
        falc.put("rift", new ActionDef("rift", 400, 0.0, 22.0, 1.0, 1.0, 1.0, 21.9, rift));
        // These dotted next.* keys are stored as ordinary extra entries; ActionTable gives them no
        // special handling.
        falc.put("kiriage", new ActionDef("kiriage", 70, 0.0, 0.0, 0.7, 0.4, 1.0, 21.9,
                m("lift", 0.5, "shieldBreak", 40.0,
                        "cautious", 2.0, "counter", 1.0, "comboCut", 0.6,
                        "next.hit.kozuki", 1.0, "next.hit.tsukikaki", 0.5,
                        "next.blocked.kosa", 1.0, "next.missed.fumikomi", 0.5)));
        falc.put("tsukikaki", new ActionDef("tsukikaki", 90, 0.0, 0.0, 0.6, 0.4, 1.0, 9.4,
                m("pull", 0.6, "cautious", 2.0, "counter", 1.0, "comboCut", 0.55,
                        "next.hit.kozuki", 1.0, "next.hit.kosa", 1.0,
                        "next.blocked.kiriage", 1.0, "next.missed.fumikomi", 1.0)));
        falc.put("kosa", new ActionDef("kosa", 80, 0.0, 5.5, 0.7, 0.4, 1.0, 18.8,
                m("cautious", 0.6, "aggressive", 2.5, "comboCut", 0.8,
                        "next.hit.kozuki", 1.0, "next.blocked.kiriage", 1.0,
                        "next.missed.tsukikaki", 1.0, "next.missed.fumikomi", 1.0)));
        falc.put("fumikomi", new ActionDef("fumikomi", 80, 0.0, 0.0, 0.6, 0.4, 1.0, 18.8,
                m("sidestep", 0.16, "flank", 3.0, "comboCut", 0.8,
                        "next.hit.kozuki", 1.0, "next.hit.kosa", 0.5,
                        "next.blocked.kiriage", 1.0, "next.missed.kosa", 0.5)));
        falc.put("kozuki", new ActionDef("kozuki", 30, 0.0, 0.0, 0.9, 0.4, 1.0, 7.8,
                m("cautious", 2.5, "aggressive", 0.8, "counter", 1.0,
                        "next.hit.kiriage", 1.0, "next.hit.tsukikaki", 0.5,
                        "next.blocked.kiriage", 2.0, "next.missed.tsukikaki", 1.0,
                        "next.missed.fumikomi", 0.5)));
        // personality has zero cooldown, range, score, chance and damage. In this table it serves
        // as a holder of extra numbers reachable through num.
        falc.put("personality", new ActionDef("personality", 0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0,
                m("comboChance", 0.35, "comboAggressive", 2.2, "comboCautious", 0.7,
                        "comboCut", 0.35, "comboOnHit", 1.0, "comboOnBlocked", 1.3,
                        "comboOnMissed", 0.6, "keepDistance", 0.8, "backpedal", 0.5,
                        "patienceTicks", 160.0, "commitTicks", 60.0, "flankAngle", 60.0)));
        DEFAULT_ACTIONS.put("falcimnes", Collections.unmodifiableMap(falc));
        // Only falcimnes gets a default Pacing. arbora and venamnes resolve to the (120, 2, 2,
        // 0.35) fallback unless the JSON supplies pacing.
        DEFAULT_PACING.put("falcimnes", new Pacing(120, 2, 2, 0.35f));

        // --- arbora ---
        Map<String, ActionDef> arb = new LinkedHashMap<>();
        arb.put("scythe", new ActionDef("scythe", 22, 0.0, 0.0, 1.0, 1.0, 1.0, 0.0,
                Map.of()));
        // Map.of gives an immutable extra map where m gives a LinkedHashMap. merge copies either
        // one into a new map, so overrides work the same for both.
        arb.put("leap", new ActionDef("leap", 70, 3.0, 9.5, 1.0, 1.0, 0.08, 0.0,
                Map.of("horizontalSpeed", 1.15, "lift", 0.55)));
        DEFAULT_ACTIONS.put("arbora", Collections.unmodifiableMap(arb));

        // --- venamnes ---
        Map<String, ActionDef> ven = new LinkedHashMap<>();
        ven.put("bite", new ActionDef("bite", 30, 0.0, 0.0, 1.0, 1.0, 1.0, 0.0, Map.of()));
        ven.put("pounce", new ActionDef("pounce", 100, 7.0, 11.0, 1.0, 1.0, 0.08, 24.0,
                Map.of("lift", 0.42)));
        ven.put("nip", new ActionDef("nip", 40, 0.0, 5.0, 1.0, 1.0, 1.0, 8.0,
                Map.of("slowTicks", 60.0, "slowAmp", 1.0)));
        ven.put("hunt", new ActionDef("hunt", 400, 10.0, 28.0, 1.0, 1.0, 0.1, 28.0,
                Map.of("fleeSpeed", 0.12, "speedMult", 1.18, "sprintTicks", 80.0, "lift", 0.42)));
        ven.put("personality", new ActionDef("personality", 0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0,
                m("prowlNear", 16.0, "prowlFar", 24.0, "watchCone", 35.0, "backCone", 110.0,
                        "patienceTicks", 600.0, "commitTicks", 200.0, "prowlSpeed", 0.72)));
        DEFAULT_ACTIONS.put("venamnes", Collections.unmodifiableMap(ven));

        // Assigned last, after every default is in place, because the constructor reads
        // DEFAULT_ACTIONS and DEFAULT_PACING.
        DEFAULT = new ActionTable(null);
    }

    /**
     * Reads alternating key/value pairs. The i + 1 < length test drops a trailing unpaired key,
     * and a non-String key or non-Number value throws ClassCastException. For example, m("a", 1,
     * "b") gives {a=1.0}.
     */
    private static Map<String, Double> m(Object... kv) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            out.put((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        }
        return out;
    }

    // ===========================================
    // 解決済みのテーブル
    // ===========================================
    public static final ActionTable DEFAULT;

    private final Map<String, Map<String, ActionDef>> actions = new LinkedHashMap<>();
    private final Map<String, Pacing> pacing = new LinkedHashMap<>();

    private ActionTable(@Nullable Json json) {
        // Default per-boss maps are shared rather than copied, which works because they are
        // unmodifiable. A JSON override replaces the whole entry instead of editing it.
        for (Map.Entry<String, Map<String, ActionDef>> e : DEFAULT_ACTIONS.entrySet()) {
            actions.put(e.getKey(), e.getValue());
        }
        pacing.putAll(DEFAULT_PACING);
        if (json == null) {
            return;
        }
        for (Map.Entry<String, MobJson> e : json.entrySet()) {
            String mobKey = e.getKey();
            if (mobKey.startsWith("_") || e.getValue() == null) {
                continue;
            }
            MobJson mob = e.getValue();
            if (mob.pacing != null) {
                // Unknown bosses start from the same (120, 2, 2, 0.35) fallback as newPacing.
                // Counts are floored at 0 and chance is clamped to 0..1, so warmupTicks -20
                // becomes 0 and chance 1.5 becomes 1.
                Pacing base = pacing.getOrDefault(mobKey, new Pacing(120, 2, 2, 0.35f));
                PacingJson p = mob.pacing;
                pacing.put(mobKey, new Pacing(
                        p.warmupTicks != null ? Math.max(0, p.warmupTicks) : base.warmup,
                        p.normalsBeforeFirst != null ? Math.max(0, p.normalsBeforeFirst) : base.before,
                        p.normalsBetween != null ? Math.max(0, p.normalsBetween) : base.between,
                        p.chance != null ? (float) Math.max(0, Math.min(1, p.chance)) : base.chance));
            }
            if (mob.actions != null) {
                // Starts from the boss's current map, so untouched moves keep their defaults. Move
                // names not in the defaults are added as new entries built by merge.
                Map<String, ActionDef> merged = new LinkedHashMap<>(actions.getOrDefault(mobKey, Map.of()));
                for (Map.Entry<String, DefJson> a : mob.actions.entrySet()) {
                    // Null move entries and underscore-prefixed move names are skipped, matching
                    // the rule at boss level.
                    if (a.getValue() == null || a.getKey().startsWith("_")) {
                        continue;
                    }
                    merged.put(a.getKey(),
                            merge(a.getKey(), merged.get(a.getKey()), a.getValue()));
                }
                actions.put(mobKey, Collections.unmodifiableMap(merged));
            }
        }
    }

    /**
     * When base is null, the move starts from a neutral template: cooldown 0, both ranges 0,
     * score, recency and chance 1, damage 0, and no extra. Overrides of cooldown, minRange, score
     * and damage are floored at 0, recency and chance are clamped to 0..1, and maxRange is taken
     * as given. For example, {"cooldown": -5, "chance": 2} on sweep yields cooldown 0 and chance
     * 1, with everything else from the default.
     */
    private static ActionDef merge(String name, @Nullable ActionDef base, DefJson j) {
        ActionDef b = base != null ? base : new ActionDef(name, 0, 0.0, 0.0, 1.0, 1.0, 1.0, 0.0, Map.of());
        LinkedHashMap<String, Double> extra = new LinkedHashMap<>(b.extra());
        if (j.extra != null) {
            j.extra.forEach((k, v) -> {
                // A null extra value is skipped, so the base value stays rather than the key being
                // removed.
                if (v != null) {
                    extra.put(k, v);
                }
            });
        }
        return new ActionDef(name,
                j.cooldown != null ? Math.max(0, j.cooldown) : b.cooldown(),
                j.minRange != null ? Math.max(0, j.minRange) : b.minRange(),
                j.maxRange != null ? j.maxRange : b.maxRange(),
                j.score != null ? Math.max(0, j.score) : b.score(),
                j.recency != null ? Math.max(0, Math.min(1, j.recency)) : b.recency(),
                j.chance != null ? Math.max(0, Math.min(1, j.chance)) : b.chance(),
                j.damage != null ? Math.max(0, j.damage) : b.damage(),
                extra);
    }

    /**
     * A null JSON returns the shared DEFAULT instance instead of building a new table.
     */
    public static ActionTable fromJson(@Nullable Json json) {
        if (json == null) {
            return DEFAULT;
        }
        return new ActionTable(json);
    }

    /**
     * An unknown boss gives an empty map, never null.
     */
    public Map<String, ActionDef> actions(String mobKey) {
        return actions.getOrDefault(mobKey, Map.of());
    }

    /**
     * Unlike num, a missing boss or move is an error here: it throws IllegalArgumentException
     * naming both keys.
     */
    public ActionDef def(String mobKey, String action) {
        ActionDef d = actions(mobKey).get(action);
        if (d == null) {
            throw new IllegalArgumentException("技が無い: " + mobKey + "/" + action);
        }
        return d;
    }

    /** extra の数値（無ければフォールバック）。 */
    public double num(String mobKey, String action, String key, double fallback) {
        // Returns the fallback both when the move is missing and when the move lacks the key. For
        // example, num("arbora", "leap", "lift", 0) gives 0.55, and an unknown key gives 0.
        ActionDef d = actions(mobKey).get(action);
        if (d == null) {
            return fallback;
        }
        Double v = d.extra().get(key);
        return v != null ? v : fallback;
    }

    public SpecialPacing newPacing(String mobKey) {
        // Each call constructs a new SpecialPacing from the stored numbers; bosses without pacing
        // use the (120, 2, 2, 0.35) fallback.
        Pacing p = pacing.getOrDefault(mobKey, new Pacing(120, 2, 2, 0.35f));
        return new SpecialPacing(p.warmup, p.before, p.between, p.chance);
    }
}
