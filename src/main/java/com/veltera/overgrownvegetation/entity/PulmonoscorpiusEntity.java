/*
 * Supplies species tuning for a crawler mob, and the crawler base reads these overrides for
 * movement, AI and animation. The ID string keys two lookups in MobStats: the XP reward in the
 * constructor, with 5 passed alongside it, and the attribute set in createAttributes.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerCritter;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * 肺螯蝎——基于 {@link CrawlerCritter}，这里只提供物种参数。
 */
public class PulmonoscorpiusEntity extends CrawlerCritter {
    public static final String ID = "pulmonoscorpius";

    /** 走路动画的参考速度。 */
    public static final double WALK_REF = 0.06;
    /** 奔跑动画的参考速度。 */
    public static final double RUN_REF = 0.17;

    static final float TURN_PER_TICK = 12.0f;
    static final double STROLL_SPEED = 0.6;

    public PulmonoscorpiusEntity(EntityType<? extends PulmonoscorpiusEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 5);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the base monster attribute builder and lets MobStats apply this species'
        // entries on top of it.
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    // ---- 物种参数（移动物理/AI/动画在 CrawlerCritter 内） ----
    @Override
    protected double walkRef() { return WALK_REF; }

    @Override
    protected double runRef() { return RUN_REF; }

    @Override
    protected double[] walkRange() {
        return new double[]{0.40,
                            1.9};
    }

    @Override
    protected double[] runRange() {
        return new double[]{0.55,
                            1.25,
                            0.11,
                            0.10};
    }

    @Override
    protected float turnPerTick() { return TURN_PER_TICK; }

    @Override
    protected double strollSpeed() { return STROLL_SPEED; }

    @Override
    protected double bodyHalfLength() {
        // The base class works from half the body length, so 0.9 describes a body 1.8 blocks long.
        return 0.9;
    }

    @Override
    protected int[] dashTicks() {
        // Two tick counts, 12 and 30 (0.6 and 1.5 seconds at 20 ticks per second). Pauses below
        // use 20 and 60.
        return new int[]{12, 30};
    }

    @Override
    protected int[] pauseTicks() {
        return new int[]{20, 60};
    }
}
