/*
 * Pure functions that turn a block position and face into deterministic look parameters for a
 * cover: a packed variant index plus quarter-turn count, a slightly jittered moss height per tile,
 * and a clipped edge position. Equal inputs give equal results, so neighbouring tiles differ while
 * each tile keeps its look on every redraw.
 */
package com.veltera.overgrownvegetation.corruption;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/** 覆いの見え方を決める純粋な計算。アトラス位置・回転・高さをブロック位置＋向きから値で決める。 */
public final class CoverLook {

    /** 見通し苔の高さの中心値。 */
    public static final float SEE_THROUGH_MOSS = 0.55F;
    /** タイルごとの高さの振れ幅（全幅。中心値の前後に半分ずつ振れる）。 */
    public static final float SEE_THROUGH_JITTER = 0.1F;

    private CoverLook() {}

    /**
     * 3D座標＋向きのハッシュでvariantを選ぶ。戻り値の下位2bitが90度回転の回数、
     * 残りが variant 列のインデックス。rotatable が false なら回転は 0。
     */
    public static int pick(int x, int y, int z, Direction face, int variants, boolean rotatable) {
        // Each coordinate and face ordinal+1 is multiplied by its own constant and XORed; the +1
        // keeps ordinal 0 from contributing nothing.
        long h = x * 0x9E3779B97F4A7C15L
                ^ y * 0xC2B2AE3D27D4EB4FL
                ^ z * 0x165667B19E3779F9L
                ^ ((long) (face.ordinal() + 1)) * 0xD6E8FEB86659FD93L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The index uses the bits above the lowest two, and the rotation uses the lowest two. A
        // variants value of 0 or less is treated as 1, giving index 0. Example: index 2 with
        // rotation 3 packs to 11.
        int index = (int) Long.remainderUnsigned(h >>> 2, Math.max(1, variants));
        int rotation = rotatable ? (int) (h & 3) : 0;
        return (index << 2) | rotation;
    }

    /** pickの戻り値からvariant列のインデックスを取り出す */
    public static int index(int picked) {
        return picked >>> 2;
    }

    /** pickの戻り値から90度回転の回数を取り出す */
    public static int rotation(int picked) {
        return picked & 3;
    }

    /**
     * 見通し苔の高さをタイルごとに位置ハッシュでわずかに散らす。
     * 同一タイルなら毎回同じ値（ハッシュ決定論）。
     */
    public static float seeThroughMossHeight(int x, int y, int z) {
        int h = x * 0x27D4EB2D ^ y * 0x165667B1 ^ z * 0x61C88647;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        // The low ten bits map to 0..1, are shifted to -0.5..0.5 and are scaled by 0.1, giving
        // heights from 0.50 to 0.60.
        return SEE_THROUGH_MOSS
                + (((h ^ (h >>> 12)) & 1023) / 1023.0F - 0.5F) * SEE_THROUGH_JITTER;
    }

    /**
     * 苔量ステージごとの見通し苔の高さ。0 以下は通常値、1 は 0.15 を中心に振れ幅を半分にした値、
     * それ以上は 0.10 固定。
     */
    public static float seeThroughMossHeight(int x, int y, int z, int mossStage) {
        if (mossStage <= 0) return seeThroughMossHeight(x, y, z);
        // Example: a base height of 0.60 gives 0.15 + 0.05*0.5 = 0.175, so stage 1 ranges from
        // 0.125 to 0.175.
        if (mossStage == 1) return 0.15F + (seeThroughMossHeight(x, y, z) - SEE_THROUGH_MOSS) * 0.5F;
        return 0.10F;
    }

    /** topEdge から bottomEdge へ depth（0～1 に丸める）の割合だけ寄せた位置 */
    public static float clipTop(float topEdge, float bottomEdge, float depth) {
        return topEdge + (bottomEdge - topEdge) * Mth.m_14036_(depth, 0.0F, 1.0F);
    }
}
