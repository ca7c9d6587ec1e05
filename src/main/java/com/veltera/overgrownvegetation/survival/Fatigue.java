/*
 * Holds one player's fatigue: a saved percentage, plus counters that FatigueTracker's event
 * handlers fill and each step folds into the value. It also holds the HUD key that SurvivalSync
 * checks to skip unchanged sends.
 */
package com.veltera.overgrownvegetation.survival;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * 疲労の状態。NBT(value)のみ永続化。
 *
 * <p>値は0〜100(%)。ステップ間の行動はカウンタに足し合わせるだけにしておく。</p>
 */
public final class Fatigue {

    /**
     * Only value is encoded, and it defaults to 0.0 when missing, so a loaded instance starts with
     * zero counters and sentKey -1.
     */
    public static final Codec<Fatigue> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.optionalFieldOf("value", 0.0).forGetter(f -> f.value)
    ).apply(i, Fatigue::of));

    /** 0〜100%。 */
    public double value;

    // ---- ステップ間に積み上げるカウンタ(永続化しない) ----
    public int sprintTicks;
    /** 攻撃の累積量。1撃あたり0〜1の重みで加わる。 */
    public double attacks;
    public int breaks;
    /** 最後にクライアントへ送った状態のキー(量子化済み)。同じなら送らない。 */
    public long sentKey = -1L;

    private static Fatigue of(double percent) {
        Fatigue f = new Fatigue();
        // The decoded value is stored without clamping; FatigueTracker clamps only when it next
        // writes.
        f.value = percent;
        return f;
    }

    /** 期間ごとのカウンタだけ流す。値は残す。 */
    public void clearPending() {
        this.sprintTicks = 0;
        this.attacks = 0.0;
        this.breaks = 0;
    }
}
