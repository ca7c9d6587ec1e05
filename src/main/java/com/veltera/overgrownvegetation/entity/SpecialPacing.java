/*
 * Gates a special attack on engagement time and on normal attacks counted since the last special.
 * The owner calls tick each game tick with its current target, reports onNormalAttack and
 * onSpecial, and asks ready or roll before a special. roll draws a random float only after ready
 * passes, and reset clears every counter together.
 */
package com.veltera.overgrownvegetation.entity;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * 必殺を出すタイミングの管理。要件はすべて AND で、最後が確率ロール。
 * 交戦開始から warmup の間は出さない／初回は一定回数の通常攻撃の後／2回目以降は前回の必殺から
 * 一定回数の通常攻撃の後。対象が LOST_RESET_TICKS 途切れると最初からやり直す。
 */
public final class SpecialPacing {
    public static final int LOST_RESET_TICKS = 200;

    // 通常攻撃カウントの上限
    private static final int COUNT_CAP = 1000;

    private final int warmupTicks;
    private final int normalsBeforeFirst;
    private final int normalsBetween;
    private final float chance;

    private boolean engaged;      // 交戦中か
    private int engagedTicks;     // warmup 進行（warmup で頭打ち）
    private int lostTicks;        // 対象なしの連続tick
    private int normals;          // 前回の必殺からの通常攻撃回数（初回前は累計）
    private boolean usedSpecial;  // 必殺を一度使ったか

    public SpecialPacing(int warmupTicks, int normalsBeforeFirst,
            int normalsBetween, float chance) {
        // Negative settings are clamped to 0, and chance is clamped to [0, 1].
        this.warmupTicks = Math.max(0, warmupTicks);
        this.normalsBeforeFirst = Math.max(0, normalsBeforeFirst);
        this.normalsBetween = Math.max(0, normalsBetween);
        this.chance = Mth.m_14036_(chance, 0.0F, 1.0F);
    }

    public static SpecialPacing standard() {
        // Standard pacing: the first special comes no sooner than 120 ticks and 2 normal attacks
        // into an engagement, then after 2 more normals each time, and each roll passes 35% of the
        // time.
        return new SpecialPacing(120, 2, 2, 0.35F);
    }

    /** 毎tick: 生きた対象がいれば交戦状態にし、LOST_RESET_TICKS 途切れたら reset する。 */
    public void tick(@Nullable LivingEntity target) {
        if (target != null && target.m_6084_()) {
            if (!engaged) {
                // A new engagement starts from cleared counters, so counts left from a previous
                // fight never carry over.
                reset();
                engaged = true;
            }
            lostTicks = 0;
        } else if (engaged && ++lostTicks >= LOST_RESET_TICKS) {
            reset();
        }
        // Warmup keeps advancing during target loss until the reset, and it stops at warmupTicks.
        if (engaged && engagedTicks < warmupTicks)
            engagedTicks++;
    }

    /** 必殺候補に昇格できる状態（この後に確率ロール＝roll()へ）。 */
    public boolean ready() {
        return engaged && engagedTicks >= warmupTicks
                && normals >= (usedSpecial ? normalsBetween : normalsBeforeFirst);
    }

    public boolean roll(RandomSource random) {
        return ready() && random.m_188501_() < chance;
    }

    public void onNormalAttack() {
        if (normals < COUNT_CAP)
            normals++;
    }

    public void onSpecial() {
        usedSpecial = true;
        // The next special needs normalsBetween fresh normal attacks.
        normals = 0;
    }

    public void reset() {
        engaged = false;
        engagedTicks = 0;
        lostTicks = 0;
        normals = 0;
        usedSpecial = false;
    }
}
