/*
 * Drives the vanguard of a ground swarm along legs that SwarmPaths plans toward the swarm's lead
 * goal, walking them with the mob's own navigation. Each tick it keeps walking the current leg,
 * stops while the swarm asks the vanguard to wait, holds briefly on arrival, or requests a new
 * leg. It reports to SwarmPaths whether each finished leg made progress. In SIEGE mode, repeated
 * blocked legs let a registered SwarmSiegeHooks picker choose a breach target instead of
 * requesting another leg.
 */
package com.veltera.overgrownvegetation.swarm.goal;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmPaths;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 蜂群领队沿共享腿行走。
 */
public class SwarmLeadGoal extends Goal {
    private static final double SPEED = 1.0;
    /** 离目标这个水平距离内算到站 */
    private static final double ARRIVED = 2.0;
    /** 到站后原地停留的刻数 */
    private static final int ARRIVED_HOLD_TICKS = 10;
    /** 目标水平移动超过这个距离就重新请求腿 */
    private static final double REPLAN_DISTANCE = 8.0;

    private final Mob mob;
    /** 正沿一段腿行走 */
    private boolean walking;
    /**
     * Holds the lead goal the current leg was requested for; it is compared with the live lead
     * goal to detect a shift.
     */
    @Nullable
    private Vec3 requestedGoal;
    /** 到站后停到这一刻 */
    private int holdUntil;
    /** 下次允许检查破拆的时刻 */
    private int breachCheckAt;

    public SwarmLeadGoal(Mob mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return shouldLead(SwarmManager.get(mob));
    }

    @Override
    public boolean canContinueToUse() {
        return shouldLead(SwarmManager.get(mob));
    }

    /**
     * The goal stops applying once the vanguard is engaged or the swarm has no lead goal, and
     * through canContinueToUse this also ends it mid-leg.
     */
    private boolean shouldLead(@Nullable Swarm swarm) {
        return swarm != null
                && swarm.kind() == Swarm.Kind.GROUND
                && swarm.isVanguard(mob)
                && swarm.leadGoal() != null
                && !swarm.isVanguardEngaged();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        walking = false;
        holdUntil = 0;
        requestedGoal = null;
        Swarm swarm = SwarmManager.get(mob);
        // If resumeHandedOverLeg succeeds, the goal starts out walking toward the current lead
        // goal without requesting a leg.
        if (swarm != null && SwarmPaths.resumeHandedOverLeg(mob, swarm, SPEED)) {
            walking = true;
            requestedGoal = swarm.leadGoal();
        }
    }

    @Override
    public void stop() {
        walking = false;
        // Navigation is stopped unconditionally, since legs are walked through it.
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        Swarm swarm = SwarmManager.get(mob);
        if (!shouldLead(swarm)) {
            walking = false;
            return;
        }

        PathNavigation navigation = mob.getNavigation();
        if (swarm.shouldVanguardWait()) {
            if (!navigation.isDone()) {
                navigation.stop();
            }
            walking = false;
            return;
        }

        if (walking) {
            Vec3 goal = swarm.leadGoal();
            // Example: a goal that moved from x=0,z=0 to x=6,z=6 is 72 squared blocks away, above
            // 64, so the leg is dropped and replanned.
            boolean shifted = goal != null && requestedGoal != null
                    && SwarmGoals.horizontalSq(goal, requestedGoal)
                    > REPLAN_DISTANCE * REPLAN_DISTANCE;
            if (!navigation.isDone() && !shifted) {
                return;
            }

            walking = false;
            // A leg dropped because the goal shifted is not reported, so only legs that ran out
            // are recorded as outcomes.
            if (!shifted) {
                SwarmPaths.noteLegOutcome(swarm, SwarmPaths.legMadeProgress(mob, swarm));
            }
        }
        // holdUntil is compared with f_19797_; while holding, no breach check or leg request
        // happens.
        if (mob.f_19797_ < holdUntil) {
            return;
        }

        if (tryBreach(swarm)) {
            // 已定下破拆点，本 tick 不再请求腿
            navigation.stop();
            return;
        }

        Vec3 goal = swarm.leadGoal();
        if (goal == null) {
            return;
        }
        // 游荡时已在目标附近：原地停一会
        if (swarm.mode() == Swarm.Mode.WANDER
                && SwarmGoals.horizontalSq(mob.position(), goal) <= ARRIVED * ARRIVED) {
            holdUntil = mob.f_19797_ + ARRIVED_HOLD_TICKS;
            return;
        }
        // Legs are capped at the configured legMaxLength.
        SwarmPaths.LegResult result = SwarmPaths.requestLeg(
                mob, swarm, goal, DesignData.swarm().legMaxLength());
        switch (result.status()) {
            case OK -> {
                walking = SwarmPaths.followLeg(mob, swarm, result.path(), SPEED);
                requestedGoal = goal;
                // 没走起来：已在目标附近就原地等，否则记一次失败
                if (!walking) {
                    if (SwarmGoals.horizontalSq(mob.position(), goal) <= ARRIVED * ARRIVED) {
                        holdUntil = mob.f_19797_ + ARRIVED_HOLD_TICKS;
                        break;
                    }
                    SwarmPaths.noteLegOutcome(swarm, false);
                }
            }
            default -> {
                // 其余状态：下一 tick 再申请
            }
        }
    }

    /**
     * 围攻模式下连续多段腿受阻时，按间隔询问破拆点；选中就转入强攻。
     */
    private boolean tryBreach(Swarm swarm) {
        if (swarm.mode() != Swarm.Mode.SIEGE
                || swarm.consecutiveBlockedLegs() < SwarmSiegeHooks.BREACH_MIN_BLOCKED_LEGS
                || mob.f_19797_ < breachCheckAt) {
            return false;
        }
        SwarmSiegeHooks.BreachPicker picker = SwarmSiegeHooks.breachPicker();
        if (picker == null) {
            return false;
        }
        // The next check time is set before the picker is asked, so after a null pick the picker
        // is not asked again for BREACH_CHECK_INTERVAL_TICKS.
        breachCheckAt = mob.f_19797_ + SwarmSiegeHooks.BREACH_CHECK_INTERVAL_TICKS;
        BlockPos target = picker.pick(mob, swarm);
        if (target == null) {
            return false;
        }
        // Clearing walking here lets the caller stop navigation and skip the leg request for this
        // tick.
        swarm.setBreach(target);
        walking = false;
        return true;
    }
}
