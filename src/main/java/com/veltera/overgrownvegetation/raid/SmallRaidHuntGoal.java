/*
 * Walks a hunting mob toward its hunt target in legs of at most 24 blocks, and hands over to
 * normal targeting once within 20 blocks. canUse resolves the player from the stored UUID, updates
 * the lost counter and asks SmallRaidHunt whether to give up. tick repaths every 18 to 22 ticks,
 * counts legs without horizontal progress and clears the hunt after too many. Swarm members,
 * invaders busy with an action and mobs already fighting something close by are left alone.
 */
package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.entity.AbstractOvergrownInvaderEntity;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 带追猎目标的小怪向目标玩家分段寻路，进入交战距离后交给目标锁定。
 */
public class SmallRaidHuntGoal extends Goal {

    private static final double ENGAGE_DISTANCE = 20.0;
    private static final int REPATH_INTERVAL = 20;
    /** 单腿上限（格）。 */
    private static final double WAYPOINT_STEP = 24.0;

    private final PathfinderMob mob;
    private final double speedModifier;
    private Player quarry;
    private int repathTimer;
    private int lostTicks;
    /** 连续失败的腿数，达到上限即弃猎。 */
    private int failedLegs;
    /**
     * Mob position at the previous repath; null means the next leg has no baseline and skips the
     * distance check.
     */
    private @Nullable Vec3 legStart;
    private @Nullable String parsedRaw;
    private @Nullable UUID parsedId;

    public SmallRaidHuntGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public static boolean hasHunt(LivingEntity mob) {
        return SmallRaidHunt.hasHunt(mob);
    }

    private @Nullable Player resolveQuarry(ServerLevel level) {
        final String raw = OvAttach.getExistingData(mob, ModAttachments.HUNT_TARGET).orElse("");
        if (raw.isEmpty()) {
            return null;
        }
        // 缓存 UUID 解析——同一字符串实例不再重复解析
        final java.util.UUID targetId;
        // Compared by identity, so an equal string held as a different object is parsed again.
        if (raw == parsedRaw) {
            targetId = parsedId;
        } else {
            targetId = SmallRaidHunt.parseTarget(raw);
            if (targetId == null) {
                // A target that cannot be parsed is cleared at once instead of being retried.
                clearHunt();
                return null;
            }
            parsedRaw = raw;
            parsedId = targetId;
        }
        // 找不到猎物时累计丢失时长，找到则清零
        final Player quarry = level.getPlayerByUUID(targetId);
        if (quarry == null) {
            // Rises once per call, so it counts canUse checks in which the player was not found in
            // this level.
            lostTicks++;
        } else {
            lostTicks = 0;
        }
        if (SmallRaidHunt.shouldGiveUp(mob, level.getGameTime(), quarry, lostTicks, failedLegs)) {
            clearHunt();
            return null;
        }
        return quarry;
    }

    // 弃猎清空——同时复位本 Goal 的计数与腿起点。
    private void clearHunt() {
        SmallRaidHunt.giveUp(mob);
        quarry = null;
        lostTicks = 0;
        failedLegs = 0;
        legStart = null;
    }

    @Override
    public boolean canUse() {
        if (!(mob.level() instanceof ServerLevel level) || !hasHunt(mob)) {
            return false;
        }
        // 群成员不走单独追猎。
        if (SwarmMember.isInSwarm(mob)) {
            return false;
        }
        // Checked before the busy and target tests, so an expired hunt is cleared even while the
        // mob is occupied.
        if (SmallRaidHunt.expired(mob, level.getGameTime())) {
            clearHunt();
            return false;
        }
        if (busyWithOwnAction()) {
            return false;
        }
        // 近处已有活着的目标——交给目标锁定。
        final LivingEntity target = mob.getTarget();
        if (target != null && target.isAlive() && mob.distanceTo(target) < ENGAGE_DISTANCE) {
            return false;
        }
        quarry = resolveQuarry(level);
        if (quarry == null) {
            return false;
        }
        // A mob that cannot engage neither approaches nor targets the player once it is this
        // close.
        if (!canEngage() && mob.distanceTo(quarry) <= ENGAGE_DISTANCE) {
            // 已在猎物身边却不能交战——不再靠近。
            quarry = null;
            return false;
        }
        // Runs only while the player is more than 20 blocks away.
        return mob.distanceTo(quarry) > ENGAGE_DISTANCE;
    }

    // 非侵略者实体总可交战；侵略者看 useTargetGoals。
    private boolean canEngage() {
        return !(mob instanceof AbstractOvergrownInvaderEntity invader) || invader.useTargetGoals();
    }

    // 侵略者正在执行自身动作（动作状态非 0）。
    private boolean busyWithOwnAction() {
        return mob instanceof AbstractOvergrownInvaderEntity invader
                && invader.getActionState() != 0;
    }

    @Override
    public boolean canContinueToUse() {
        if (quarry == null || !quarry.isAlive() || !hasHunt(mob)) {
            return false;
        }
        final LivingEntity target = mob.getTarget();
        // A different living target within 20 blocks takes priority; if the quarry itself is the
        // target, the goal keeps running.
        if (target != null && target.isAlive() && target != quarry && mob.distanceTo(target) < ENGAGE_DISTANCE) {
            return false;
        }
        if (busyWithOwnAction()) {
            return false;
        }
        return !SwarmMember.isInSwarm(mob);
    }

    @Override
    public void start() {
        // 首腿按实体 id 错峰，避免同批怪同刻寻路
        repathTimer = 1 + Math.floorMod(mob.getId(), 4);
        // 重新开始时丢弃旧的腿起点
        legStart = null;
    }

    @Override
    public void stop() {
        quarry = null;
        // Drops the current path so the mob does not finish a leg after the goal ends.
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (quarry == null) {
            return;
        }
        mob.getLookControl().setLookAt(quarry, 20.0f, 20.0f);
        // Setting quarry to null ends the goal at the next canContinueToUse check; the hunt tag
        // itself stays.
        if (mob.distanceTo(quarry) <= ENGAGE_DISTANCE) {
            if (canEngage()) {
                mob.setTarget(quarry);
            }
            quarry = null;
            failedLegs = 0;
            return;
        }
        if (--repathTimer > 0) {
            return;
        }
        // The next repath comes in 18 to 22 ticks, staggered by entity id; floorMod keeps the
        // offset non-negative for negative ids.
        repathTimer = 18 + Math.floorMod(mob.getId(), 5);
        final boolean moved = moveToward(quarry.position());
        // 按上一腿起点到当前位置的水平位移判定这一腿是否有进展
        final Vec3 pos = mob.position();
        double movedSqr = -1.0;
        if (legStart != null) {
            final double dx = pos.x - legStart.x;
            final double dz = pos.z - legStart.z;
            movedSqr = dx * dx + dz * dz;
        }
        // Set before judging, so the next leg is measured from here whether or not this one
        // failed.
        legStart = pos;
        if (!SmallRaidHunt.legFailed(moved, movedSqr)) {
            failedLegs = 0;
            return;
        }
        failedLegs++;
        // Six failing legs in a row drop the hunt; one good leg resets the count to zero.
        if (SmallRaidHunt.unreachable(failedLegs)) {
            clearHunt();
        }
    }

    /** 往目标方向推一个短腿——路点最多 {@link #WAYPOINT_STEP} 格远，失败时按条件改向目标本身寻路。 */
    private boolean moveToward(Vec3 quarryPos) {
        final Vec3 from = mob.position();
        final Vec3 to = quarryPos.subtract(from);
        final double length = to.length();
        // Example: from (0, 64, 0) toward a player at (60, 64, 80) the distance is 100, so the
        // waypoint is 24/100 of the way, at (14.4, 64, 19.2).
        final Vec3 step = length > WAYPOINT_STEP ? from.add(to.scale(WAYPOINT_STEP / length)) : quarryPos;
        if (mob.getNavigation().moveTo(step.x, step.y, step.z, speedModifier)) {
            return true;
        }
        // A reference check, true only when the player was close enough to be the waypoint itself.
        // In that case a non-invader reports failure; a far waypoint, or an invader, retries
        // straight at the player's position.
        if (step == quarryPos && !(mob instanceof AbstractOvergrownInvaderEntity)) {
            return false;
        }
        return mob.getNavigation().moveTo(quarryPos.x, quarryPos.y, quarryPos.z, speedModifier);
    }
}
