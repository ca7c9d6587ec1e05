package com.veltera.overgrownvegetation.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Shared base of the aquatic predators: they hunt targets in the water
 * ({@link Predation#isWaterborneTarget}), bite in melee and swim about when idle.
 * Action state 2 is the attack, held for {@link #attackAnimationTicks()} after a
 * bite; 0 is idle. Species add goals through {@link #registerSpeciesGoals()}.
 */
public abstract class AbstractOvergrownAquaticPredatorEntity extends Monster
        implements GeoEntity, AquaticOvergrownMob {

    public static final int STATE_IDLE = 0;
    public static final int STATE_ATTACK = 2;

    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(AbstractOvergrownAquaticPredatorEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Ticks left before the attack state falls back to idle. */
    private int attackAnimTicks;

    protected AbstractOvergrownAquaticPredatorEntity(EntityType<? extends AbstractOvergrownAquaticPredatorEntity> type, Level level) {
        super(type, level);
        // Turns of up to 85° in pitch and 10° in yaw; no gravity while swimming.
        this.moveControl = new SmoothSwimmingMoveControl(this, 85, 10, 0.1F, 0.5F, false);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new WaterBoundPathNavigation(this, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION_STATE, STATE_IDLE);
    }

    public int getActionState() {
        return this.entityData.get(DATA_ACTION_STATE);
    }

    public void setActionState(int state) {
        this.entityData.set(DATA_ACTION_STATE, state);
    }

    /** Length of the species' attack animation, in ticks. */
    protected abstract int attackAnimationTicks();

    @Override
    protected void registerGoals() {
        // Species goals take priorities 1 and 2, ahead of the bite.
        registerSpeciesGoals();
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2D, true));
        this.goalSelector.addGoal(5, new RandomSwimmingGoal(this, 1.0D, 10));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                candidate -> Predation.isWaterborneTarget(this, candidate)));
    }

    /** Species goals; none by default. */
    protected void registerSpeciesGoals() {
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The bite animation plays whether or not the bite lands.
        if (!this.level().isClientSide()) {
            setActionState(STATE_ATTACK);
            this.attackAnimTicks = attackAnimationTicks();
        }
        return super.doHurtTarget(target);
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide() && this.attackAnimTicks > 0 && --this.attackAnimTicks == 0
                && getActionState() == STATE_ATTACK) {
            setActionState(STATE_IDLE);
        }
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    /** In water the swim input moves the body directly, damped each tick. */
    @Override
    public void travel(Vec3 input) {
        if (this.isEffectiveAi() && this.isInWater()) {
            this.moveRelative(this.getSpeed(), input);
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.setDeltaMovement(this.getDeltaMovement().scale(0.9D));
        } else {
            super.travel(input);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
