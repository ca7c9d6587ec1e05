package com.veltera.overgrownvegetation.entity.action;

import java.util.Map;

/**
 * 1つの攻撃 = ID + クールダウン + 射程 + 選択の重み + (任意の)パラメータ。
 *
 * パラメータは「実装ごとに異なる追加値」を入れる袋。
 * 汎用ロジック（射程や重み）と、実装固有の数値を分けておくことで、新しい攻撃を
 * 足すとき既存コードを読み替えなくて済む。
 *
 * @param id            ロック・記録に使う名前
 * @param cooldown      一度使ったあと再使用できるようになるまでのティック数
 * @param minRange      対象との距離がこれ（スケール反映後）以上ないと撃たない
 * @param maxRange      これより遠いと撃たない。0以下なら呼び出し側の上限を使う
 * @param score         選択の重み（大きいほど選ばれやすい）
 * @param recency       直前に使ったものの重みにかける係数（1なら連発抑制なし、0なら連発しない）
 * @param chance        選択時にこれを候補に入れる確率
 * @param damage        実装が使う基準ダメージ
 * @param extra         実装固有のパラメータ
 */
public record ActionDef(String id, int cooldown, double minRange, double maxRange,
                        double score, double recency, double chance, double damage,
                        Map<String, Double> extra) {

    public ActionDef {
        // A null map becomes empty. Map.copyOf stores an unmodifiable copy, so later edits to the
        // caller's map do not reach it, and a null key or value throws here.
        extra = extra == null ? Map.of() : Map.copyOf(extra);
    }

    /**
     * Returns def when the key is absent, so an implementation never sees a missing parameter as
     * null.
     */
    public double get(String key, double def) {
        Double v = this.extra.get(key);
        return v == null ? def : v;
    }
}
