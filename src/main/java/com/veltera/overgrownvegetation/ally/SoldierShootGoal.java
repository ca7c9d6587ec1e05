/*
 * Runs a soldier's ranged combat every tick while it has a living target: it counts how long the
 * target has stayed visible, holds position and fires when the target is seen within range, backs
 * off when it is closer than 5 blocks, and otherwise paths toward it. Firing tries a mortar shell
 * first, then bursts through SoldierGun.fire, with one cooldown counter covering both the gaps
 * inside a burst and the pause after it. Repathing is limited to once every REPATH_TICKS, and
 * while chasing it is skipped if the current path is still running toward the same target block.
 */
package com.veltera.overgrownvegetation.ally;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** 战士的射击目标：视线内瞄准并点射，目标过近时后撤，看不到或够不着时追击。 */
public class SoldierShootGoal extends Goal {
    /** 目标近于此距离时后撤。 */
    private static final double TOO_CLOSE = 5.0;

    private final SoldierEntity soldier;
    /**
     * Not reset in stop, so a pause left over from one fight carries into the next.
     */
    private int cooldown;
    private int shotsLeft;   // 本轮点射剩余
    private int seeTime;     // 连续看见目标的 tick 数

    /**
     * Starting at REPATH_TICKS lets the first tick path at once.
     */
    private int sinceRepath = REPATH_TICKS;
    /**
     * Packed block position of the target when the last chase path was made; Long.MIN_VALUE marks
     * that no chase path is being tracked.
     */
    private long pathedTargetPos = Long.MIN_VALUE;
    private static final int REPATH_TICKS = 10;

    public SoldierShootGoal(SoldierEntity soldier) {
        this.soldier = soldier;
        // Holding MOVE and LOOK pauses the stroll and look-around goals while the soldier fights.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = soldier.getTarget();
        // No distance check, so any living target keeps the goal running and the chase branch
        // handles far targets.
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void stop() {
        this.soldier.setAiming(false);
        this.soldier.getNavigation().stop();
        this.seeTime = 0;
        this.shotsLeft = 0;
        // 下次进战立即重新寻路，不继承上一个目标的节流
        this.sinceRepath = REPATH_TICKS;
        this.pathedTargetPos = Long.MIN_VALUE;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every tick keeps seeTime, cooldown and sinceRepath counting real ticks.
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = soldier.getTarget();
        if (target == null) return;
        SoldierKind kind = soldier.kind();
        double dist = soldier.distanceTo(target);
        boolean see = soldier.getSensing().hasLineOfSight(target);
        // Any tick without line of sight resets the streak to zero.
        seeTime = see ? seeTime + 1 : 0;
        soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (cooldown > 0) cooldown--;
        sinceRepath++;

        if (see && dist <= kind.range) {
            soldier.setAiming(true);
            // Closer than 5 blocks the soldier backs off but still fires; between 5 blocks and
            // range it stands still.
            if (dist < TOO_CLOSE) {
                // 目标过近：每 REPATH_TICKS 重寻一条背离目标约 4 格的后撤路（1.1 速）
                Vec3 away = soldier.position().subtract(target.position()).normalize().scale(4.0);
                if (sinceRepath >= REPATH_TICKS) {
                    // Clearing pathedTargetPos makes the chase branch path again as soon as the
                    // target is out of sight or out of range.
                    sinceRepath = 0; pathedTargetPos = Long.MIN_VALUE;
                    soldier.getNavigation().moveTo(soldier.getX() + away.x, soldier.getY(),
                            soldier.getZ() + away.z, 1.1D);
                }
            } else {
                // Stops any path so the soldier holds position while in range.
                soldier.getNavigation().stop();
            }
            // 需连续看见 5 tick 且冷却结束才开火
            if (seeTime < 5 || cooldown > 0) return;
            // 迫击炮可用时优先发射
            if (soldier.tryMortar(target)) {
                // A launched shell uses the kind's full post-burst cooldown (artillery 40 ticks)
                // and leaves any burst in progress untouched.
                cooldown = kind.cooldown;
                return;
            }
            // A fresh burst starts only when the previous one is used up; a rifleman fires 3 shots
            // 3 ticks apart, then waits 30 ticks.
            if (shotsLeft <= 0) shotsLeft = kind.burst;
            if (SoldierGun.fire(soldier, target, kind)) {
                shotsLeft--;
                cooldown = shotsLeft > 0 ? kind.shotInterval : kind.cooldown;
            } else {
                // 未能开火（如友军挡线）：短暂等待并向目标靠近
                cooldown = 10;
                // This move is not throttled by sinceRepath.
                soldier.getNavigation().moveTo(target, 0.8D);
            }
        } else {
            // Reached when the target is unseen or beyond range.
            soldier.setAiming(see); // 看得见但超出射程时保持瞄准
            long key = target.blockPosition().asLong();
            // For example, a target still on the same block while the current path is running
            // causes no new path, however many ticks pass.
            if (sinceRepath >= REPATH_TICKS && (soldier.getNavigation().isDone() || key != pathedTargetPos)) {
                sinceRepath = 0;
                pathedTargetPos = key;
                soldier.getNavigation().moveTo(target, 1.0D);
            }
        }
    }
}
