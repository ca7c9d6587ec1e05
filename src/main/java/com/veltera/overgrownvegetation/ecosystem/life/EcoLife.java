/*
 * Interface for creatures that have an EcoMind and a current EcoAct, plus static tables keyed by
 * the namespace-free registry name that id() returns. clip matches an action against CLIPS to
 * choose which clip to use. behavior looks up the species' EcoBehavior, which EcoDenBlock.burst
 * uses to decide whether a released mob chases. ecoSelf casts the implementer, so every
 * implementer has to be a PathfinderMob.
 */
package com.veltera.overgrownvegetation.ecosystem.life;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;

/**
 * 生き物の受け口。中身(状態・行動)は実装側が持ち、ここは共通の問い合わせと
 * 種ごとのクリップ表を置く。
 */
public interface EcoLife {

    /**
     * releaseAll in the den block entity writes the den position into this mind's home.
     */
    EcoMind ecoMind();

    /** 今の行動。NONE=無し */
    EcoAct ecoAct();

    /** 今の行動を設定する */
    void ecoSetAct(EcoAct a);

    /** 既定では常に false */
    default boolean ecoBusy() {
        return false;
    }

    /** クライアント側で食べたときの呼び口。既定では何もしない */
    default void ecoClientAte() {
    }

    // ── 種ごとのクリップ ──
    //    ここは「どのクリップを引くか」だけを決める。

    /** 種ごとに持っているクリップ名 */
    Map<String, Set<String>> CLIPS = Map.ofEntries(
            Map.entry("arthropleura", Set.of("eat", "rest", "threat", "startle", "enter_den", "exit_den")),
            Map.entry("giant_snail", Set.of("eat", "rest", "enter_den", "exit_den")),
            Map.entry("protophasma", Set.of("eat", "rest", "hide", "startle")),
            Map.entry("pulmonoscorpius", Set.of("eat", "rest", "threat", "startle", "enter_den", "exit_den")),
            Map.entry("stenodictya_nymph", Set.of("eat", "rest", "cocoon")),
            Map.entry("phalangiotarbus", Set.of("eat", "rest", "startle", "enter_den", "exit_den")),
            Map.entry("petrolacosaurus", Set.of("eat", "rest", "bask", "enter_den", "exit_den")),
            Map.entry("hylonomus", Set.of("eat", "rest", "hide", "enter_den", "exit_den")),
            Map.entry("ianthasaurus", Set.of("eat", "rest", "bask", "enter_den", "exit_den")),
            Map.entry("coelurosauravus", Set.of("eat", "rest")));

    /** 洞を使う種ごとの出入り用の数値(2 つ組) */
    Map<String, double[]> DEN_GAIT = Map.of(
            "hylonomus", new double[]{20.0, 0.06},
            "petrolacosaurus", new double[]{20.0, 0.05},
            "ianthasaurus", new double[]{20.0, 0.1},
            "pulmonoscorpius", new double[]{16.0, 0.06},
            "arthropleura", new double[]{18.0, 0.05},
            "phalangiotarbus", new double[]{16.0, 0.07},
            "giant_snail", new double[]{24.0, 0.011});

    /** act が今この種で引くクリップ。無ければ null */
    @Nullable
    static String clip(Entity e, EcoAct act) {
        if (act == EcoAct.NONE) return null;
        // A species missing from CLIPS gets no clip for any action.
        Set<String> clips = CLIPS.get(id(e));
        if (clips == null) return null;
        // The action's own clip name is used first when the species has it; otherwise STARTLE
        // falls back to threat, and any other action gets null.
        if (clips.contains(act.clip)) return act.clip;
        // STARTLE が無い種は threat で代用する
        if (act == EcoAct.STARTLE && clips.contains("threat")) return "threat";
        return null;
    }

    /** 自分を PathfinderMob として返す */
    default PathfinderMob ecoSelf() {
        // Throws ClassCastException if the implementer is not a PathfinderMob.
        return (PathfinderMob) this;
    }

    static EcoBehavior behavior(Entity e) {
        // Keyed by the same namespace-free id as CLIPS.
        return EcoBehavior.of(id(e));
    }

    /** エンティティ種別の登録名(名前空間なし) */
    static String id(Entity e) {
        // E.g. an entity type registered as ns:giant_snail gives giant_snail.
        return BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135815_();
    }
}
