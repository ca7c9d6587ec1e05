/*
 * Base for the crawling critters: it registers one synced integer action state, which starts at 0,
 * and installs a shared goal set of floating, fleeing predators, strolling and looking about.
 * Species read and write the action state through getActionState and setActionState, and it
 * reaches clients through entity data sync. The class also holds the GeckoLib animation cache that
 * GeoEntity asks for.
 */
package com.veltera.overgrownvegetation.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Shared base of the passive crawling critters: they wander, look around and flee
 * their predators. Each species adds its own goals, model and sounds; the synced
 * action state (0 idle) carries species actions such as the molt.
 */
public abstract class AbstractOvergrownCritterEntity extends PathfinderMob implements GeoEntity {

    /**
     * Defined against this class, so any synced values a subclass adds get ids after this one.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(AbstractOvergrownCritterEntity.class, EntityDataSerializers.INT);

    /**
     * Created once per entity; getAnimatableInstanceCache hands back this same instance every
     * time.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    protected AbstractOvergrownCritterEntity(EntityType<? extends AbstractOvergrownCritterEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Registered at construction, so getActionState never meets an undefined key; both sides
        // start at 0.
        builder.define(DATA_ACTION_STATE, 0);
    }

    public int getActionState() {
        return this.entityData.get(DATA_ACTION_STATE);
    }

    public void setActionState(int state) {
        this.entityData.set(DATA_ACTION_STATE, state);
    }

    @Override
    protected void registerGoals() {
        // Species goals go in between: the molt at 3, feeding at 5.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Lower numbers win when goals compete, so fleeing outranks everything here except
        // floating.
        this.goalSelector.addGoal(1, new CritterAvoidPredatorGoal(this));
        // 1.0 is a multiplier on the movement speed attribute.
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        // Turns the head toward players within 6 blocks.
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
