/*
 * Extends the vanilla nearest-attackable-target goal so that search and follow distances depend on
 * SporeInfectionDetection. findTarget widens the search box by the mob's search bonus and
 * prefilters candidates by a squared cutoff. It then leaves the final choice to targetConditions,
 * whose selector isValidTarget applies a per-target bonus and then the caller's predicate.
 * cutoffSq and bonusesNonNegative are set at the start of findTarget and reset at its end. While
 * SwarmMember reports the mob in a swarm, the goal neither starts nor continues.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.effect.SporeInfectionDetection;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

/**
 * 受孢子感染侦测影响的最近目标选取：搜索范围与跟踪距离在 FOLLOW_RANGE 基础上
 * 加上 {@link SporeInfectionDetection} 给出的加成，候选目标还须通过给定的判定。
 * 已加入群体的生物不自行选取目标。
 */
public class OvergrownHunterTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
    private static final int RANDOM_INTERVAL = 10;

    /**
     * Read once from FOLLOW_RANGE at construction, so later attribute changes do not reach this
     * goal.
     */
    private final double baseRange;
    private final Predicate<LivingEntity> selector;
    /** 本次搜索的距离平方上限，仅在 findTarget 期间生效。 */
    private double cutoffSq = Double.POSITIVE_INFINITY;
    /** 本次搜索时加成是否全为非负，仅在 findTarget 期间生效。 */
    private boolean bonusesNonNegative;

    public OvergrownHunterTargetGoal(Mob mob, BiPredicate<LivingEntity, LivingEntity> predicate) {
        this(mob, candidate -> predicate.test(mob, candidate));
    }

    public OvergrownHunterTargetGoal(Mob mob, Predicate<LivingEntity> predicate) {
        // The random interval of 10 makes the vanilla canUse search only on some calls. The
        // visibility and reach flags are off, and the selector is replaced below.
        super(mob, LivingEntity.class, RANDOM_INTERVAL, false, false, null);
        this.baseRange = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        this.selector = predicate;
        // The range is the widest any target could need, so the exact per-target limit is left to
        // isValidTarget.
        this.targetConditions = TargetingConditions.forCombat()
                // 范围须容纳最大加成
                .range(this.baseRange + SporeInfectionDetection.maxBonus())
                .ignoreLineOfSight()
                .selector(this::isValidTarget);
    }

    /** 已加入群体则不自行选取目标。 */
    @Override
    public boolean canUse() {
        if (SwarmMember.isInSwarm(this.mob)) return false;
        return super.canUse();
    }

    /** 同上。 */
    @Override
    public boolean canContinueToUse() {
        if (SwarmMember.isInSwarm(this.mob)) return false;
        return super.canContinueToUse();
    }

    /** 已加入群体时只清空 targetMob，不清除生物当前目标。 */
    @Override
    public void stop() {
        if (SwarmMember.isInSwarm(this.mob)) {
            this.targetMob = null;
            return;
        }
        super.stop();
    }

    private boolean isValidTarget(LivingEntity candidate) {
        double distSq = this.mob.distanceToSqr(candidate);
        // Outside findTarget the cutoff is infinite and the shortcut flag is false, so other calls
        // always use the per-target bonus.
        if (distSq > this.cutoffSq) return false;
        // 加成非负且在基础范围内时，无需再算该目标的加成
        if (this.bonusesNonNegative && distSq <= this.baseRange * this.baseRange) {
            return this.selector.test(candidate);
        }
        // 按该目标的加成计算跟踪距离
        double follow = this.baseRange + SporeInfectionDetection.bonusFor(this.mob, candidate);
        if (distSq > follow * follow) return false;
        return this.selector.test(candidate);
    }

    @Override
    protected void findTarget() {
        // 先按搜索加成粗筛候选，再由 isValidTarget 逐个细查
        this.bonusesNonNegative = SporeInfectionDetection.bonusesNonNegative();
        double searchBonus = SporeInfectionDetection.searchBonus(this.mob);
        double searchFollow = this.baseRange + searchBonus;
        // When a bonus may be negative, no cutoff is applied, and each candidate is judged only by
        // its own bonus.
        this.cutoffSq = this.bonusesNonNegative ? searchFollow * searchFollow : Double.POSITIVE_INFINITY;
        this.target = this.mob.level().getNearestEntity(
                this.mob.level().getEntitiesOfClass(LivingEntity.class,
                        this.getTargetSearchArea(this.getFollowDistance()),
                        candidate -> !(this.mob.distanceToSqr(candidate) > this.cutoffSq)),
                this.targetConditions, this.mob,
                this.mob.getX(), this.mob.getEyeY(), this.mob.getZ());
        // Resetting here stops later uses of targetConditions from reusing this search's cutoff.
        this.cutoffSq = Double.POSITIVE_INFINITY;
        this.bonusesNonNegative = false;
    }

    /** 搜索区域始终按基础范围加搜索加成展开，忽略传入的距离。 */
    @Override
    protected net.minecraft.world.phys.AABB getTargetSearchArea(double followDistance) {
        return super.getTargetSearchArea(this.baseRange + SporeInfectionDetection.searchBonus(this.mob));
    }

    /** 已有目标时跟踪距离加上对该目标的加成。 */
    @Override
    protected double getFollowDistance() {
        LivingEntity current = this.mob.getTarget();
        if (current != null) {
            // The inherited continuation check uses this, so a positive bonus lets the current
            // target be followed farther.
            return this.baseRange + SporeInfectionDetection.bonusFor(this.mob, current);
        }
        return this.baseRange;
    }
}
