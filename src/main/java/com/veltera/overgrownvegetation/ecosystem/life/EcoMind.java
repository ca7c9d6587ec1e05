/*
 * Tracks one animal's hunger and identity data: a fullness level that drains linearly with game
 * time, plus a home position and birth time. The fullness is stored together with the tick it was
 * last set. It is first set lazily from the random source on the first read. Every read recomputes
 * the drained value, and feeding or setting rebases it to the current tick. save and load
 * round-trip all of this through a compound tag.
 */
package com.veltera.overgrownvegetation.ecosystem.life;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Per-animal memory the game does not have: when it last ate, and where home is.
 */
public final class EcoMind {

    /** 回復域を抜けるときに進む向き。 */
    public Direction exitDir = Direction.NORTH;
    /** >0 のあいだ、{@link #exitDir} へ進む。 */
    public int exiting;

    /** 負値は未設定。最初の参照で乱数から決まる。 */
    private double fullness = -1.0;
    /**
     * Game tick at which the stored fullness was true; the drain is measured from here.
     */
    private long at;

    EcoAct act = EcoAct.NONE;
    long actUntil;

    /** 帰巣点。 */
    @Nullable
    public BlockPos home;

    /** 生誕時刻(ゲーム刻)。未知は {@code Long.MIN_VALUE}。 */
    public long born = Long.MIN_VALUE;

    /**
     * Returns the current fullness without storing it. The first call rolls a start in [0.3, 0.8).
     * After that, one whole hungerTicks period drains 1.0. Example: stored 0.6, hungerTicks 24000,
     * 12000 ticks later gives 0.6 - 0.5 = 0.1. Elapsed time below zero counts as 0, and
     * hungerTicks below 1 counts as 1.
     */
    public double fullness(long gameTime, EcoBehavior cfg, RandomSource rand) {
        if (fullness < 0) {
            fullness = 0.3 + rand.m_188500_() * 0.5;
            at = gameTime;
        }
        double spent = (double) Math.max(0L, gameTime - at)
                / Math.max(1L, cfg.hungerTicks);
        return Mth.m_14008_(fullness - spent, 0.0, 1.0);
    }

    /**
     * Adds nutrition to the drained value rather than the stored one, then rebases to gameTime so
     * the old drain is not counted twice.
     */
    public void feed(long gameTime, EcoBehavior cfg, RandomSource rand, double nutrition) {
        fullness = Mth.m_14008_(fullness(gameTime, cfg, rand) + nutrition, 0.0, 1.0);
        at = gameTime;
    }

    /** 蓄えを値で置く。 */
    public void set(long gameTime, double fullness) {
        this.fullness = Mth.m_14008_(fullness, 0.0, 1.0);
        at = gameTime;
    }

    /**
     * An unset fullness of -1 is written as-is, so after a load it is rolled again on its next
     * read.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("Full", fullness);
        tag.m_128356_("At", at);
        if (home != null) {
            tag.m_128356_("Home", home.m_121878_());
        }
        tag.m_128356_("Born", born);
        return tag;
    }

    /**
     * When Full is absent, fullness keeps whatever it held before; the other keys fall back to 0,
     * null or Long.MIN_VALUE.
     */
    public void load(CompoundTag tag) {
        if (tag.m_128441_("Full")) {
            fullness = tag.m_128459_("Full");
        }
        at = tag.m_128454_("At");
        home = tag.m_128441_("Home") ? BlockPos.m_122022_(tag.m_128454_("Home")) : null;
        born = tag.m_128441_("Born") ? tag.m_128454_("Born") : Long.MIN_VALUE;
    }
}
