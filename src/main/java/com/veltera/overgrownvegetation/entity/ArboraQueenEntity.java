/*
 * A large invader that never despawns, with attributes and xp read from MobStats under the id
 * "arbora_queen". It adds three species goals by priority and turns off wall climbing. A GeckoLib
 * controller maps the action state to an animation loop.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

public class ArboraQueenEntity extends AbstractOvergrownInvaderEntity {

    /**
     * Action-state values that the animation controller maps to the shockwave and scythe loops;
     * value 2 maps to the attack loop.
     */
    public static final int STATE_SHOCKWAVE = 5;
    public static final int STATE_SCYTHE = 6;

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ATTACK_ANIM = RawAnimation.begin().thenLoop("attack");
    private static final RawAnimation SHOCKWAVE_ANIM = RawAnimation.begin().thenLoop("shockwave");
    private static final RawAnimation SCYTHE_ANIM = RawAnimation.begin().thenLoop("scythe");

    public ArboraQueenEntity(EntityType<? extends ArboraQueenEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward("arbora_queen", 60);
        // Together with removeWhenFarAway returning false, this keeps the queen loaded however far
        // away players are.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Mob.createMobAttributes(), "arbora_queen");
    }

    @Override
    protected void registerSpeciesGoals() {
        // A lower number means higher priority, so scythe outranks shockwave, and shockwave
        // outranks brood, when they compete for flags.
        this.goalSelector.addGoal(1, new QueenScytheGoal(this));
        this.goalSelector.addGoal(2, new QueenShockwaveGoal(this));
        this.goalSelector.addGoal(3, new QueenBroodGoal(this));
    }

    @Override
    protected boolean useSporeCrouchGoal() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected boolean canClimbWalls() {
        return false;
    }

    @Override
    protected int attackAnimationTicks() {
        // 20 ticks, one second at the normal tick rate.
        return 20;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller is named "main" with a 5-tick blend between animations. The action-state
        // switch comes before the walk test, so state 5 plays the shockwave loop even while the
        // queen moves. Any other state plays walk when MobAnimation.isWalking is true, else idle.
        controllers.add(new AnimationController<>(this, "main", 5, state -> {
            switch (getActionState()) {
                case 2 -> { return state.setAndContinue(ATTACK_ANIM); }
                case STATE_SHOCKWAVE -> { return state.setAndContinue(SHOCKWAVE_ANIM); }
                case STATE_SCYTHE -> { return state.setAndContinue(SCYTHE_ANIM); }
            }
            if (MobAnimation.isWalking(state)) {
                return state.setAndContinue(WALK_ANIM);
            }
            return state.setAndContinue(IDLE_ANIM);
        }));
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.RAVAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource src) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 1.0f;
    }
}
