/*
 * Supplies the species tuning numbers that CrawlerCritter reads through overridden hooks. These
 * cover the animation reference speeds, walk and run ranges, turn rate, stroll and rush speeds,
 * body half-length, and tick windows for dashing and pausing. The experience reward and the
 * attribute builder both come from MobStats, looked up by ID.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerCritter;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * 大型の多脚クローラー。歩き・走りの基準値や回頭速度などを {@link CrawlerCritter} に渡す。
 */
public class ArthropleuraEntity extends CrawlerCritter {

    /**
     * Key read by MobStats both in the constructor and in createAttributes, so renaming it changes
     * which stats entry both of them use.
     */
    public static final String ID = "arthropleura";

    /** 歩きアニメの基準速度。 */
    public static final double WALK_REF = 0.05;
    public ArthropleuraEntity(EntityType<? extends ArthropleuraEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 3);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    @Override
    protected double walkRef() {
        return WALK_REF;
    }

    @Override
    protected double runRef() {
        return RUN_REF;
    }

    @Override
    protected double[] walkRange() {
        // A new array is built on each call, so a caller that edits the returned values cannot
        // change later results.
        return new double[] {0.4, 1.8};
    }

    @Override
    protected double[] runRange() {
        // Holds four values, where walkRange holds two.
        return new double[] {0.6, 1.25, 0.085, 0.078};
    }

    static final float TURN_PER_TICK = 6.0F;      // 1 tick あたりの回頭角
    static final double STROLL_SPEED = 0.9;       // 徘徊速度
    static final double RUSH_SPEED = 1.4;         // 走り速度
    // 走りアニメの基準速度
    public static final double RUN_REF = 0.12;

    @Override
    protected float turnPerTick() {
        return 6.0F;
    }

    @Override
    protected double strollSpeed() {
        return STROLL_SPEED;
    }

    @Override
    protected double bodyHalfLength() {
        return 1.6;
    }

    @Override
    public double rushSpeed() {
        return RUSH_SPEED;
    }

    @Override
    protected int[] dashTicks() {
        // Tick windows of 60 to 140 here and 40 to 120 in pauseTicks; each call builds a fresh
        // array.
        return new int[] {60, 140};
    }

    @Override
    protected int[] pauseTicks() {
        return new int[] {40, 120};
    }
}
