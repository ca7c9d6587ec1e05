/*
 * Steers each non-leader member of a ground swarm along the swarm's shared trail. Each tick it
 * moves the mob straight toward the steer point through move control, not pathfinding. Steering
 * halts when there is no steer point, when that point lies within a repellent lamp's radius, or
 * while an Arbora waits at water for the next segment's leap. trackProgress watches the trail
 * cursor and the distance to the steer point. After a configured run of stalled ticks it asks
 * SwarmPaths for a recovery path, which the mob's own navigation follows until it rejoins, times
 * out or the path ends, and the outcome goes back to SwarmPaths.
 */
package com.veltera.overgrownvegetation.swarm.goal;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.InvaderWaterLeapGoal;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmPaths;
import com.veltera.overgrownvegetation.swarm.SwarmRole;
import com.veltera.overgrownvegetation.swarm.Trail;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 跟随蜂群中的每一个非领队实体。
 */
public class SwarmFollowGoal extends Goal {
    /** 前进感：游标变化或距离下降超过此值才算在前进。 */
    private static final double PROGRESS_STEP = 0.5;
    /** 回溯结束：在回溯航点 2 格内。 */
    private static final double RECOVERY_ARRIVE = 2.0;
    /** 回溯超时：10 秒。防止一直 !isDone()、永远脱不了回溯态。 */
    private static final int RECOVERY_MAX_TICKS = 200;
    /** 等起跳最多等 3 秒，超时就照常往前走。 */
    private static final int LEAP_WAIT_TICKS = 60;
    /** 探水扫两格。 */
    private static final int LEAP_EDGE_RANGE = 2;
    /** 驱避灯判定间隔（刻）。 */
    private static final int LAMP_CHECK_TICKS = 5;

    private final Mob mob;
    /** 上一个有效轨迹游标。 */
    private long progressCursor = Long.MIN_VALUE;
    /** 这个游标下曾经离航点的最近距离。 */
    private double bestDistance = Double.MAX_VALUE;
    /**
     * Counts ticks under the same cursor without a new best distance. It stops growing at the
     * configured give-up value, so the give-up checks run again on every stalled tick after that.
     */
    private int noProgressTicks;
    /**
     * While true, tick runs only tickRecovery, and the navigation path drives the movement.
     */
    private boolean recovering;
    /** 回溯的目标航点，走到附近即结束回溯。 */
    @Nullable
    private Vec3 recoveryPoint;
    /** 开始回溯时的轨迹游标。游标越过它，就视为已归队。 */
    private long recoveryCursor;
    private int recoveryTicks;
    /** 起跳等多久了。 */
    private int leapWaitTicks;
    /** 最近一次判定的灯位：换了航点或隔几刻才重判。 */
    @Nullable
    private Vec3 lampPoint;
    /**
     * Holds the cached result of the last lamp check and the f_19797_ value it was taken at. The
     * starting minimum is never read while lampPoint is null, because that test short-circuits
     * first.
     */
    private boolean lampBlocked;
    private int lampCheckedAt = Integer.MIN_VALUE;

    public SwarmFollowGoal(Mob mob) {
        this.mob = mob;
        // Only the MOVE flag is taken, so goals using other flags can run alongside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return isFollowing(SwarmManager.get(mob));
    }

    @Override
    public boolean canContinueToUse() {
        return isFollowing(SwarmManager.get(mob));
    }

    /**
     * canUse, canContinueToUse and tick all use this check: the goal applies only to followers of
     * a GROUND swarm, and a mob with no swarm yields false.
     */
    private boolean isFollowing(@Nullable Swarm swarm) {
        return swarm != null
                && swarm.kind() == Swarm.Kind.GROUND
                && swarm.isFollower(mob);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        resetProgress();
        recovering = false;
        recoveryPoint = null;
        leapWaitTicks = 0;
        lampPoint = null;
    }

    @Override
    public void stop() {
        // Navigation is in use only during recovery; normal following drives move control and
        // stops navigation itself every tick.
        if (recovering) {
            mob.getNavigation().stop();
        }
        recovering = false;
        recoveryPoint = null;
    }

    @Override
    public void tick() {
        Swarm swarm = SwarmManager.get(mob);
        if (!isFollowing(swarm)) {
            return;
        }
        if (recovering) {
            tickRecovery(swarm);
            return;
        }

        Vec3 anchor = swarm.followerSteerPoint(mob);
        PathNavigation navigation = mob.getNavigation();
        if (anchor == null || blockedByLamp(anchor)) {
            // 没有航点或航点在驱避灯范围内：原地停下，等后续航点
            if (!navigation.isDone()) {
                navigation.stop();
            }
            // Resetting here means a stop the swarm asked for never counts toward giving up.
            resetProgress();
            leapWaitTicks = 0;
            return;
        }

        if (waitForLeap(swarm, anchor)) {
            // 前方是水、下一段要起跳：站住等
            if (!navigation.isDone()) {
                navigation.stop();
            }
            resetProgress();
            return;
        }
        // Stopping any leftover navigation path keeps it from overriding the wanted position set
        // below.
        if (!navigation.isDone()) {
            navigation.stop();
        }
        mob.getMoveControl().setWantedPosition(anchor.x, anchor.y, anchor.z, swarm.followSpeed(mob));
        // 沿轨迹走时撞墙不能傻站——原版跟随走的是导航自带的小跳，这里得自己补上
        if (mob.horizontalCollision && mob.onGround()) {
            mob.getJumpControl().jump();
        }
        trackProgress(swarm, anchor);
    }

    private void resetProgress() {
        progressCursor = Long.MIN_VALUE;
        bestDistance = Double.MAX_VALUE;
        noProgressTicks = 0;
    }

    /**
     * Progress means either the cursor changed or the distance fell more than PROGRESS_STEP below
     * the best seen under this cursor. Example: with a best of 5.0, a distance of 4.6 is not below
     * 4.5, so the tick counts as stalled, while 4.4 becomes the new best.
     */
    private void trackProgress(Swarm swarm, Vec3 anchor) {
        long cursor = swarm.followerCursor(mob);
        double distance = mob.position().distanceTo(anchor);
        if (cursor != progressCursor) {
            progressCursor = cursor;
            bestDistance = distance;
            noProgressTicks = 0;
            return;
        }
        if (distance < bestDistance - PROGRESS_STEP) {
            bestDistance = distance;
            noProgressTicks = 0;
            return;
        }

        // Once noProgressTicks reaches giveUpAt it is no longer incremented, so every later
        // stalled tick reaches the checks below.
        int giveUpAt = DesignData.swarm().recoveryNoProgressTicks();
        if (noProgressTicks < giveUpAt) {
            noProgressTicks++;
            return;
        }

        // 停了很久。领队也停了：大家一起停着是收队等人，不是卡住，别回溯。
        if (swarm.ticksSinceVanguardMoved() >= giveUpAt && !swarm.isLagging(mob)) {
            return;
        }
        startRecovery(swarm);
    }

    /** 向游标处的航点申请一条回溯路径，而不是让自己的导航重新找路。 */
    private void startRecovery(Swarm swarm) {
        // With no trail point at the current cursor there is nothing to go back to, so the stall
        // count starts over.
        long cursor = swarm.followerCursor(mob);
        if (!swarm.trail().has(cursor)) {
            resetProgress();
            return;
        }

        Vec3 waypoint = swarm.trail().point(cursor);
        SwarmPaths.LegResult result = SwarmPaths.requestRecovery(mob, swarm, waypoint);
        switch (result.status()) {
            // These cases return without resetting progress, so the next stalled tick calls back
            // in here.
            case NO_TOKEN, NOT_READY -> {
                // 别人在算，或本 tick 免费算路已用完：下一 tick 再试
                return;
            }
            // FAILED and a rejected path both go through report, which tells SwarmPaths of the
            // failure and restarts the stall count.
            case FAILED -> report(swarm, false);
            case OK -> {
                if (!mob.getNavigation().moveTo(result.path(), swarm.followSpeed(mob))) {
                    report(swarm, false);
                    return;
                }
                // The cursor at the start is kept so tickRecovery can tell when the follower's
                // cursor moves past it.
                recovering = true;
                recoveryPoint = waypoint;
                recoveryCursor = cursor;
                recoveryTicks = 0;
            }
            default -> resetProgress();
        }
    }

    /**
     * Recovery ends as a success when the steer point is gone, when the cursor has advanced past
     * recoveryCursor, or when the mob is within RECOVERY_ARRIVE of the waypoint. It ends as a
     * failure once the path is done or after more than RECOVERY_MAX_TICKS ticks.
     */
    private void tickRecovery(Swarm swarm) {
        Vec3 anchor = swarm.followerSteerPoint(mob);
        recoveryTicks++;
        PathNavigation navigation = mob.getNavigation();
        // 游标前移或已到回溯航点：视为归队成功
        boolean cursorAdvanced = swarm.followerCursor(mob) > recoveryCursor;
        boolean reachedWaypoint = recoveryPoint != null
                && mob.position().distanceTo(recoveryPoint) <= RECOVERY_ARRIVE;
        if (anchor == null || cursorAdvanced || reachedWaypoint) {
            navigation.stop();
            recovering = false;
            report(swarm, true);
            return;
        }
        if (navigation.isDone() || recoveryTicks > RECOVERY_MAX_TICKS) {
            navigation.stop();
            recovering = false;
            report(swarm, false);
        }
    }

    /**
     * Both exits of tickRecovery and each failed start pass through here, so SwarmPaths sees the
     * outcome and the stall count restarts from zero.
     */
    private void report(Swarm swarm, boolean success) {
        recoveryPoint = null;
        SwarmPaths.noteRecoveryOutcome(mob, swarm, success);
        resetProgress();
    }

    /**
     * 下一段轨迹是起跳、自己是 Arbora 且航点方向前方有水：站住等，最多等 LEAP_WAIT_TICKS 刻。
     */
    private boolean waitForLeap(Swarm swarm, Vec3 anchor) {
        // If any of these conditions fails, the wait counter is cleared, so the LEAP_WAIT_TICKS
        // budget is counted afresh for each stretch of waiting.
        if (swarm.followerNextKind(mob) != Trail.Kind.LEAP
                || !SwarmRole.isArbora(mob.getType())
                || !mob.onGround()
                || mob.isInWater()) {
            leapWaitTicks = 0;
            return false;
        }
        // Once the budget is used up the mob walks on. It may keep walking until one of the checks
        // above clears the counter.
        if (leapWaitTicks >= LEAP_WAIT_TICKS) {
            return false;
        }

        // 只扫航点方向的水平两格
        Vec3 toward = new Vec3(anchor.x - mob.getX(), 0.0, anchor.z - mob.getZ());
        // A horizontal offset shorter than 0.01 blocks has no usable direction to normalize, so
        // the mob does not wait.
        if (toward.lengthSqr() < 1.0e-4) {
            return false;
        }
        if (!InvaderWaterLeapGoal.waterAhead(mob, toward.normalize(), LEAP_EDGE_RANGE)) {
            return false;
        }
        leapWaitTicks++;
        return true;
    }

    /** 航点是否落在驱避灯范围内，结果按位置和间隔缓存。 */
    private boolean blockedByLamp(Vec3 anchor) {
        // 只在换了航点或隔几刻才重判
        if (lampPoint == null
                || mob.f_19797_ - lampCheckedAt >= LAMP_CHECK_TICKS
                || lampPoint.distanceToSqr(anchor) > 1.0) {
            // The lamp lookup reruns when nothing is cached, when f_19797_ is LAMP_CHECK_TICKS or
            // more past lampCheckedAt, or when the anchor is more than one block from the cached
            // point (squared distance above 1.0). Otherwise the cached answer is reused.
            lampPoint = anchor;
            lampCheckedAt = mob.f_19797_;
            lampBlocked = SwarmGoals.insideLamp(mob.level(), anchor);
        }
        return lampBlocked;
    }
}
