/*
 * Supplies ianthasaurus tuning to SimpleLizard: xp and attributes under MobStats key
 * "ianthasaurus", per-leg offsets and bend profiles in sixteenths of a block, walk and run
 * reference speeds, step and foot-probe triples, and a culling radius scaled from m_6134_().
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.lizard.SimpleLizard;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class IanthasaurusEntity extends SimpleLizard {
    public static final String ID = "ianthasaurus";
    public static final float RENDER_SCALE = 1.0f;
    /**
     * One sixteenth of a block, so 4.3 × PX is 0.26875 blocks.
     */
    static final double PX = 0.0625;

    /**
     * Signs mirror across legs: entries 0 and 2 are positive and 1 and 3 negative; in LEG_HOME_FWD
     * entries 0 and 1 sit forward and 2 and 3 behind.
     */
    static final double[] LEG_HOME_LEFT = {
            4.3 * PX, -4.3 * PX, 4.4 * PX, -4.4 * PX};
    static final double[] LEG_HOME_FWD = {
            4.0 * PX, 4.0 * PX, -4.6 * PX, -4.6 * PX};
    static final double[] BEND_FRONT = {
            5.6 * PX, 7.8 * PX, 9.5 * PX, 11.0 * PX};
    static final double[] BEND_BACK = {
            6.3 * PX, 11.8 * PX, 17.3 * PX, 21.0 * PX};

    static final double WALK_REF = 0.100;
    static final double RUN_REF = 0.155;
    public static final double JUMP_STRENGTH = 0.62;

    public IanthasaurusEntity(EntityType<? extends IanthasaurusEntity> type, Level level) {
        super(type, level);
        // MobStats gets 4 as the second argument alongside the ID.
        this.xpReward = MobStats.xpReward(ID, 4);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Jump strength is added on top of the MobStats values for the same ID.
        return MobStats.apply(Monster.m_33035_(), ID)
                .m_22268_(PortAttributes.JUMP_STRENGTH.get(), JUMP_STRENGTH);
    }

    @Override
    protected double[] legHomeLeft() {
        return LEG_HOME_LEFT;
    }

    @Override
    protected double[] legHomeFwd() {
        return LEG_HOME_FWD;
    }

    @Override
    protected double[] bendFront() {
        return BEND_FRONT;
    }

    @Override
    protected double[] bendBack() {
        return BEND_BACK;
    }

    @Override
    protected double cullingRadius() {
        // Scales with m_6134_(); a value of 1 gives 1.2.
        return 1.2 * this.m_6134_();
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
    protected double[] stepRange() {
        // A fresh array is built on each call, unlike the shared static arrays returned above.
        return new double[]{0.06, 0.19, 1.6};
    }

    @Override
    protected double[] footProbe() {
        return new double[]{0.06, 0.25, 0.4};
    }
}
