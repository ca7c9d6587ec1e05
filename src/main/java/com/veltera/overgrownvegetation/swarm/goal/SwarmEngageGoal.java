package com.veltera.overgrownvegetation.swarm.goal;

import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Melee engagement for ground swarms: steers each mob to its engage slot around a target entity or
 * block and strikes from there. When the move control stops closing the gap, the mob charges
 * straight at the target for a while; repeated blocked charges tell the mob (and, for a vanguard,
 * the swarm) that the approach is failing.
 */
public class SwarmEngageGoal extends Goal {
    private static final int ATTACK_INTERVAL = 20;
    /** No-progress ticks before a straight charge starts. */
    private static final int STRAIGHT_AFTER_TICKS = 30;
    /** Length of a straight charge. */
    private static final int STRAIGHT_TICKS = 40;
    /** Distance the mob must gain on its best distance to count as progress. */
    private static final double PROGRESS_STEP = 0.4;
    /** A mob this close to its slot counts as arrived. */
    private static final double SLOT_ARRIVE = 0.6;
    /** Positions cannot change fast enough to matter between lamp scans this close together. */
    private static final int LAMP_CHECK_TICKS = 5;
    private static final double SPEED = 1.0;
    /** Distance a charge must close on the target to count as productive. */
    private static final double STRAIGHT_PROGRESS = 1.0;
    /** Blocked charge cycles at one target before the mob reports the approach as exhausted. */
    private static final int STUCK_AFTER_BLOCKED_CYCLES = 2;
    /** Blocked charge cycles at one target before a vanguard gives the target up. */
    private static final int GIVE_UP_AFTER_BLOCKED_CYCLES = 4;
    /** A hit on the target this recently prevents giving it up. */
    private static final int HIT_GRACE_TICKS = 100;
    /** Blocked cycles further apart than this start a fresh count. */
    private static final int BLOCKED_MEMORY_TICKS = 600;
    private final Mob mob;
    private int attackCooldown;
    private int strikeCooldown;
    private double bestDistance = Double.MAX_VALUE;
    private int noProgressTicks;
    private int straightTicks;
    private int straightElapsed;
    private double straightStartDistance;
    private boolean straightOpen;
    private boolean blockedThisCycle;
    private boolean hitThisCycle;
    private boolean clungThisCycle;
    private int blockedCycles;
    @Nullable private UUID blockedTarget;
    private int lastBlockedCycleTick;
    @Nullable private Vec3 lampPoint;
    private boolean lampBlocked;
    private boolean ignoreLamps;
    private int lampCheckedAt = Integer.MIN_VALUE;
    /** Step length used to test whether the way toward a block is clear. */
    private static final double NUDGE_PROBE = 0.3;

    public SwarmEngageGoal(Mob mob) {
        this.mob = mob;
        // MOVE and LOOK keep other goals that need either control from running alongside this one.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return engaged(SwarmManager.get(mob));
    }

    @Override
    public boolean canContinueToUse() {
        return engaged(SwarmManager.get(mob));
    }

    private boolean engaged(@Nullable Swarm swarm) {
        return swarm != null && swarm.kind() == Swarm.Kind.GROUND
                && (swarm.engageTarget(mob) != null || swarm.blockEngageSlot(mob) != null);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Cooldowns and charge counters step once per call, so they count real ticks only when
        // called every tick.
        return true;
    }

    @Override
    public void start() {
        mob.getNavigation().stop();
        attackCooldown = 0;
        // Stagger the strike cycles by id: mites striking in lockstep cost the same as one mite.
        strikeCooldown = Math.floorMod(mob.getId(), ATTACK_INTERVAL);
        resetProgress();
        straightTicks = 0;
        straightElapsed = 0;
        straightOpen = false;
        lampPoint = null;
        mob.setAggressive(true);
    }

    @Override
    public void stop() {
        // Clears the aggressive flag set in start().
        mob.setAggressive(false);
    }

    @Override
    public void tick() {
        Swarm swarm = SwarmManager.get(mob);
        if (swarm == null) return;
        // The goal drives the move control directly; any earlier navigation path must not keep
        // steering the mob.
        PathNavigation navigation = mob.getNavigation();
        if (!navigation.isDone()) navigation.stop();
        // attackCooldown ticks down only here, and strikeCooldown only in tickBlock.
        attackCooldown = Math.max(0, attackCooldown - 1);
        ignoreLamps = SwarmGoals.breachIgnoresLamps(swarm);
        LivingEntity target = swarm.engageTarget(mob);
        // An entity target takes priority over a block slot.
        if (target != null) {
            tickEntity(swarm, target);
        } else {
            Vec3 slot = swarm.blockEngageSlot(mob);
            if (slot != null) tickBlock(swarm, slot);
        }
    }

    private void tickEntity(Swarm swarm, LivingEntity target) {
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        Vec3 slot = swarm.engageSlot(mob);
        boolean inReach = mob.isWithinMeleeAttackRange(target);
        // Charge straight at the target during a straight charge or when there is no slot.
        boolean charging = straightTicks > 0 || slot == null;
        Vec3 goal;
        if (charging) {
            if (straightTicks > 0) straightTicks--;
            goal = target.position();
        } else {
            goal = slot;
        }
        steer(goal);
        boolean struck = false;
        if (attackCooldown <= 0 && inReach && mob.getSensing().hasLineOfSight(target)) {
            attackCooldown = adjustedTickDelay(ATTACK_INTERVAL);
            mob.swing(InteractionHand.MAIN_HAND);
            struck = mob.doHurtTarget(target);
            if (struck) swarm.noteEngageHit(target);
        }
        if (charging) watchStraight(swarm, target, inReach, struck);
        else if (straightOpen) closeStraightCycle(swarm, target);
    }

    private void watchStraight(Swarm swarm, LivingEntity target, boolean inReach, boolean struck) {
        // Mobs without the handler never open a window, so straightElapsed stays 0 and no cycle is
        // ever judged.
        if (!(mob instanceof SwarmApproachHandler handler)) return;
        if (!straightOpen) {
            straightOpen = true;
            straightStartDistance = mob.distanceTo(target);
            blockedThisCycle = hitThisCycle = clungThisCycle = false;
        }
        // Recorded before the cling check, so a hit while clinging still counts.
        hitThisCycle |= struck;
        // While clinging the charge window does not age.
        if (handler.isClinging()) {
            clungThisCycle = true;
            return;
        }
        straightElapsed++;
        // Wall contact while out of reach marks the cycle as blocked.
        if (mob.horizontalCollision && !inReach) {
            blockedThisCycle = true;
            handler.noteSwarmApproachBlocked();
        }
        // The window closes after 40 non-clinging ticks.
        if (straightElapsed >= STRAIGHT_TICKS) closeStraightCycle(swarm, target);
    }

    /** Decide whether the just-finished charge window was wasted effort. A cycle that neither
     * closed the gap nor struck the target, and ran into a wall, counts as blocked; any other
     * cycle resets the count. After enough blocked cycles the mob reports its approach as
     * exhausted, and a vanguard that has not hit the target recently gives it up. Cycles spent
     * clinging are never judged. */
    private void closeStraightCycle(Swarm swarm, LivingEntity target) {
        straightElapsed = 0;
        straightOpen = false;
        if (!(mob instanceof SwarmApproachHandler handler)) return;
        if (clungThisCycle) return;
        // The charge must get more than 1 block closer than where the window started.
        boolean closed = mob.distanceTo(target) < straightStartDistance - STRAIGHT_PROGRESS;
        if (!closed && !hitThisCycle && blockedThisCycle) {
            UUID id = target.getUUID();
            int now = mob.f_19797_;
            // The count restarts for a new target, or when more than 600 ticks passed since the
            // last blocked cycle.
            if (!id.equals(blockedTarget) || now - lastBlockedCycleTick > BLOCKED_MEMORY_TICKS) {
                blockedCycles = 0;
                blockedTarget = id;
            }
            blockedCycles++;
            lastBlockedCycleTick = now;
            // Reported on the second blocked cycle and on every later one until the count resets.
            if (blockedCycles >= STUCK_AFTER_BLOCKED_CYCLES) handler.noteSwarmApproachExhausted();
            // Giving up needs 4 blocked cycles, a vanguard, and no hit on the target in the last
            // 100 ticks. The count is cleared so the next target starts at zero.
            if (blockedCycles >= GIVE_UP_AFTER_BLOCKED_CYCLES && swarm.isVanguard(mob)
                    && !swarm.engageHitRecently(target, HIT_GRACE_TICKS)) {
                swarm.giveUpTarget(target);
                blockedCycles = 0;
                blockedTarget = null;
            }
            return;
        }
        // Any productive or unwalled cycle clears the count, but the remembered target and tick
        // stay.
        blockedCycles = 0;
    }

    private void tickBlock(Swarm swarm, Vec3 slot) {
        boolean breach = swarm.mode() == Swarm.Mode.BREACH;
        BlockPos pos = breach ? swarm.breachPos() : swarm.targetBlock();
        if (pos == null) return;
        // The breach is over once the block no longer collides.
        if (breach && mob.level().getBlockState(pos).getCollisionShape(mob.level(), pos).isEmpty()) {
            swarm.endBreach();
            return;
        }
        Vec3 center = Vec3.atCenterOf(pos);
        mob.getLookControl().setLookAt(center.x, center.y, center.z, 30.0F, 30.0F);
        boolean canReach = Swarm.canReachBlock(mob, pos);
        // A mob at its slot that still cannot reach the block steps toward the block's bottom
        // center, as long as the way there is clear.
        Vec3 goal;
        if (straightTicks > 0) {
            straightTicks--;
            goal = Vec3.atBottomCenterOf(pos);
        } else if (!canReach && SwarmGoals.horizontalSq(mob.position(), slot) <= 0.36
                && clearToward(pos)) {
            goal = Vec3.atBottomCenterOf(pos);
        } else {
            goal = slot;
        }
        steer(goal);
        // Only strike when the block is within reach.
        if (--strikeCooldown <= 0 && canReach) {
            strikeCooldown = ATTACK_INTERVAL;
            SwarmSiegeHooks.BlockStrike strike = SwarmSiegeHooks.blockStrike();
            // The animation plays only when a registered strike hook reports a strike.
            if (strike != null && strike.strike(mob, swarm, pos, breach)) {
                if (mob instanceof SwarmAttacker attacker) attacker.playAttackAnimation();
            }
        }
    }

    /** Whether a short step along the horizontal heading from the mob toward the block's center is
     * free of block collisions. */
    private boolean clearToward(BlockPos pos) {
        double dx = pos.getX() + 0.5 - mob.getX(), dz = pos.getZ() + 0.5 - mob.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A mob already at the block's center has no heading to probe.
        if (len < 1.0e-3) return false;
        AABB probe = mob.getBoundingBox().move(dx / len * NUDGE_PROBE, 0.0, dz / len * NUDGE_PROBE);
        return mob.level().noBlockCollision(mob, probe);
    }

    private void steer(Vec3 slot) {
        // Arrived: horizontally on the slot and roughly at its height.
        if (SwarmGoals.horizontalSq(mob.position(), slot) <= SLOT_ARRIVE * SLOT_ARRIVE
                && Math.abs(mob.getY() - slot.y) < 1.5) {
            resetProgress();
            return;
        }
        // Do not steer into a lamp's area; a mob held back there is not stalled.
        if (blockedByLamp(slot)) {
            resetProgress();
            return;
        }
        mob.getMoveControl().setWantedPosition(slot.x, slot.y, slot.z, SPEED);
        // A jump on wall contact lets the mob climb single steps toward the goal.
        if (mob.horizontalCollision && mob.onGround()) {
            mob.getJumpControl().jump();
        }
        double distance = mob.position().distanceTo(slot);
        // Progress means beating the best distance by 0.4. For example, with a best of 5.0, the
        // mob must get under 4.6.
        if (distance < bestDistance - PROGRESS_STEP || distance <= SLOT_ARRIVE) {
            bestDistance = distance;
            noProgressTicks = 0;
        } else if (++noProgressTicks >= STRAIGHT_AFTER_TICKS && straightTicks == 0) {
            straightTicks = STRAIGHT_TICKS;
            // Resets the baseline so the charge's own movement is measured from scratch.
            resetProgress();
        }
    }

    private void resetProgress() {
        bestDistance = Double.MAX_VALUE;
        noProgressTicks = 0;
    }

    private boolean blockedByLamp(Vec3 point) {
        // In a lamp-ignoring breach, lamps never hold the mob back.
        if (ignoreLamps) return false;
        // A rescan happens after 5 ticks, or when the goal point moved more than 1 block since the
        // last scan.
        if (lampPoint == null || mob.f_19797_ - lampCheckedAt >= LAMP_CHECK_TICKS
                || lampPoint.distanceToSqr(point) > 1.0) {
            lampPoint = point;
            lampCheckedAt = mob.f_19797_;
            lampBlocked = SwarmGoals.insideLamp(mob.level(), point);
        }
        return lampBlocked;
    }
}
