/*
 * Keeps a remaining-cooldown count per action ID and the ID used most recently, and picks one
 * action from a candidate list by weighted random choice. The caller calls tick once per game tick
 * to count cooldowns down and calls used after firing an action, which sets its cooldown and makes
 * it the last action. Both pick overloads read that shared state. They drop candidates that are on
 * cooldown, out of range, rejected by the predicate or that fail their chance roll, then draw one
 * of the rest in proportion to its weight.
 */
package com.veltera.overgrownvegetation.entity.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/**
 * 攻撃の選択とクールダウン管理。
 *
 * 使い方は毎ティック 1) {@link #tick()} を呼ぶ 2) 技を使ったら {@link #used} で登録 する。
 * {@link #pick} は射程内・クールダウン明け・固有条件を満たすものからスコア（重み）に比例して
 * 選ぶ。
 */
public final class ActionPicker {

    /**
     * Entries are never removed, and tick only lowers them to zero, so an ID stays in the map once
     * set; IDs that were never set read as 0.
     */
    private final Map<String, Integer> cooldowns = new HashMap<>();
    /**
     * Stays null until the first used call; setCooldown does not change it.
     */
    @Nullable
    private String last;

    /** 1ティック進める（全クールダウンを1減らす）。毎ティック呼ぶ */
    public void tick() {
        // 0未満にはしない
        this.cooldowns.replaceAll((k, v) -> Math.max(0, v - 1));
    }

    /** 技を使った。クールダウンを与えて「直前」に記録する */
    public void used(ActionDef def) {
        // A negative cooldown is clamped to 0, so the action is ready again at once.
        this.cooldowns.put(def.id(), Math.max(0, def.cooldown()));
        this.last = def.id();
    }

    /**
     * 任意のIDにクールダウン（ティック）を直接入れる。選択プールに入れていない手を
     * 連発させたくない場合などに使う。
     */
    public void setCooldown(String id, int ticks) {
        this.cooldowns.put(id, Math.max(0, ticks));
    }

    /** 指定IDの残りクールダウン（ティック）。未登録は0 */
    public int cooldown(String id) {
        return this.cooldowns.getOrDefault(id, 0);
    }

    /** 指定IDが今すぐ使えるか（クールダウンが明けているか） */
    public boolean ready(String id) {
        return cooldown(id) <= 0;
    }

    @Nullable
    public String last() {
        return this.last;
    }

    /** 射程内か。min/maxには {@code scale} を掛ける。 */
    public static boolean inRange(ActionDef def, double dist, double scale, double maxFallback) {
        // Example: minRange 2, maxRange 6, scale 1.5 gives the range [3, 9].
        double min = def.minRange() * scale;
        // 0以下ならmaxFallbackを上限にする
        double max = def.maxRange() > 0 ? def.maxRange() * scale : maxFallback;
        return dist >= min && dist <= max;
    }

    /**
     * いま使える攻撃を1つ選ぶ（候補なしならnull）。 {@code predicate} は使う文脈の固有条件。
     * 直前に使ったものは {@code recency} で重みを抑える。
     */
    @Nullable
    public ActionDef pick(List<ActionDef> candidates, double dist, double scale,
                          double maxFallback, Predicate<ActionDef> predicate, RandomSource rng) {
        double total = 0.0;
        List<ActionDef> avail = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        for (ActionDef a : candidates) {
            if (!ready(a.id())) continue;
            if (!inRange(a, dist, scale, maxFallback)) continue;
            if (!predicate.test(a)) continue;
            // The chance roll uses the same rng as the final draw; with chance 1 or more no number
            // is drawn, so later rolls keep their sequence.
            if (a.chance() < 1.0 && rng.nextDouble() >= a.chance()) continue;
            // Example: score 4 and recency 0.25 for the action used last gives weight 1; any other
            // action keeps weight 4.
            double w = Math.max(0.0, a.score()) * (a.id().equals(this.last) ? Math.max(0.0, a.recency()) : 1.0);
            if (w <= 0.0) continue;
            avail.add(a);
            weights.add(w);
            total += w;
        }
        if (avail.isEmpty()) return null;
        // Roulette draw: with weights 1 and 3 the total is 4, and r = 2.5 becomes 1.5 after the
        // first entry and -1.5 after the second, so the second entry is returned.
        double r = rng.nextDouble() * total;
        for (int i = 0; i < avail.size(); i++) {
            r -= weights.get(i);
            if (r < 0.0) return avail.get(i);
        }
        // Only reached when rounding leaves r at or just above 0 after the last subtraction.
        return avail.get(avail.size() - 1);
    }

    /**
     * 射程・クールダウン・条件は必ず守ったまま、選択確率だけを {@code bias} で補正して選ぶ。
     * bias≦0は足切り。
     */
    @Nullable
    public ActionDef pick(List<ActionDef> candidates, double dist, double scale,
                          double maxFallback, Predicate<ActionDef> predicate,
                          ToDoubleFunction<ActionDef> bias, RandomSource rng) {
        double total = 0.0;
        List<ActionDef> avail = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        for (ActionDef a : candidates) {
            if (!ready(a.id())) continue;
            if (!inRange(a, dist, scale, maxFallback)) continue;
            if (!predicate.test(a)) continue;
            if (a.chance() < 1.0 && rng.nextDouble() >= a.chance()) continue;
            double w = Math.max(0.0, a.score())
                    * (a.id().equals(this.last) ? Math.max(0.0, a.recency()) : 1.0)
                    * Math.max(0.0, bias.applyAsDouble(a));
            if (w <= 0.0) continue;
            avail.add(a);
            weights.add(w);
            total += w;
        }
        if (avail.isEmpty()) return null;
        double r = rng.nextDouble() * total;
        for (int i = 0; i < avail.size(); i++) {
            r -= weights.get(i);
            if (r < 0.0) return avail.get(i);
        }
        return avail.get(avail.size() - 1);
    }
}
