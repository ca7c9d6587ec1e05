/*
 * Fills in the per-species numbers that the SimpleLizard rig asks for through its overridden
 * getters: where each leg sits, how the legs bend, reference speeds for the gait, step and
 * foot-probe ranges, and culling size. Base attributes and experience come from MobStats keyed by
 * ID, with jump strength added on top.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.lizard.SimpleLizard;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Petrolacosaurus: a small lizard on the SimpleLizard rig with its own leg layout, gait references
 * and jump strength.
 */
public class PetrolacosaurusEntity extends SimpleLizard {

    public static final String ID = "petrolacosaurus";
    public static final float RENDER_SCALE = 1.0F;

    // one model pixel in blocks (1/16)
    static final double PX = 0.0625;
    // leg pivot offsets per leg: sideways and forward, in blocks
    static final double[] LEG_HOME_LEFT = {0.2375, -0.2375, 0.26875, -0.26875};
    /**
     * Pairs with LEG_HOME_LEFT by index: legs 0 and 1 sit 0.1875 forward, legs 2 and 3 sit 0.15
     * back; legs 0 and 2 have positive sideways offsets, 1 and 3 negative.
     */
    static final double[] LEG_HOME_FWD = {0.1875, 0.1875, -0.15, -0.15};
    /**
     * Four increasing values per array, handed to the rig unchanged through bendFront and
     * bendBack.
     */
    static final double[] BEND_FRONT = {0.2875, 0.5625, 0.6875, 0.8125};
    static final double[] BEND_BACK = {0.29375, 0.60625, 0.95, 1.29375};
    /**
     * Walk reference speed sits below the run reference, 0.05 against 0.15.
     */
    static final double WALK_REF = 0.05;
    static final double RUN_REF = 0.15;

    public static final double JUMP_STRENGTH = 0.62;

    public PetrolacosaurusEntity(EntityType<? extends PetrolacosaurusEntity> type, Level level) {
        super(type, level);
        // Experience reward is looked up by ID, with 3 passed alongside it.
        this.xpReward = MobStats.xpReward(ID, 3);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // MobStats supplies the base attributes first, then jump strength is added to the same
        // builder.
        return MobStats.apply(Monster.m_33035_(), ID)
            .m_22268_(PortAttributes.JUMP_STRENGTH.get(), JUMP_STRENGTH);
    }

    @Override protected double[] legHomeLeft() { return LEG_HOME_LEFT; }
    @Override protected double[] legHomeFwd() { return LEG_HOME_FWD; }
    @Override protected double[] bendFront() { return BEND_FRONT; }
    @Override protected double[] bendBack() { return BEND_BACK; }
    /**
     * Grows with the mob's scale, for example 1.3 at scale 1.
     */
    @Override protected double cullingRadius() { return 1.3 * m_6134_(); }
    @Override protected double walkRef() { return WALK_REF; }
    @Override protected double runRef() { return RUN_REF; }
    /**
     * Builds a fresh array on every call, so callers get their own copy.
     */
    @Override protected double[] stepRange() { return new double[]{0.05, 0.14, 1.5}; }
    @Override protected double[] footProbe() { return new double[]{0.06, 0.25, 0.45}; }

}
