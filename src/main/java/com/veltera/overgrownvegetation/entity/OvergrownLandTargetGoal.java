/*
 * Narrows the hunter target goal for land predators by wrapping the caller's predicate with
 * reachable. That check applies when a target is chosen and again through canContinueToUse while
 * the target is chased.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.nest.NestLeash;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * 陆地捕食者的目标选取：在 {@link OvergrownHunterTargetGoal} 的基础上，要求目标满足
 * {@link Predation#isLandTarget(Mob, LivingEntity)} 与
 * {@link Predation#isWithinChaseDepth(Mob, LivingEntity)}。
 */
public class OvergrownLandTargetGoal extends OvergrownHunterTargetGoal {


    public OvergrownLandTargetGoal(Mob mob, BiPredicate<LivingEntity, LivingEntity> predicate) {
        super(mob, candidate ->
                predicate.test(mob, candidate) && reachable(mob, candidate));
    }

    public OvergrownLandTargetGoal(Mob mob, Predicate<LivingEntity> predicate) {
        super(mob, candidate -> predicate.test(candidate) && reachable(mob, candidate));
    }

    /** 目标是陆地目标且在追击深度内；巢内的守卫还须目标在 {@link NestLeash} 的拴绳半径内。 */
    private static boolean reachable(Mob mob, LivingEntity candidate) {
        // Only invader entities are held by the nest leash, which uses their nest home and whether
        // they are leaving the nest.
        return Predation.isLandTarget(mob, candidate) && Predation.isWithinChaseDepth(mob, candidate)
                && !(mob instanceof AbstractOvergrownInvaderEntity guard
                        && NestLeash.blocks(guard, guard.nestHome(), guard.isLeavingNest(), candidate));
    }

    /** 当前目标不再可达时停止追击。 */
    @Override
    public boolean canContinueToUse() {
        if (!super.canContinueToUse()) return false;
        LivingEntity target = this.mob.getTarget();
        // A null target is not rejected here and is left to the inherited check.
        return target == null || reachable(this.mob, target);
    }


}
