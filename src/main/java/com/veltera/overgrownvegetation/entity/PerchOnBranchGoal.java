/*
 * Lets a flying mob pick the nearest open, fluid-free cell near it whose block above carries the
 * DRAGONFLY_PERCH tag, fly to a spot just under that block, then hover there with gravity off for
 * a random time. canUse runs the block scan, start sets the first move target, tick first
 * approaches and then pins the mob in place, and stop restores gravity and action state and
 * schedules a cooldown against mob.f_19797_. Being hurt, having a target or losing the branch ends
 * the goal early.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.util.ChunkCachedReader;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * 停歇于枝下(蜻蜓专属)。
 *
 * 在附近寻找上方为 ModTags.DRAGONFLY_PERCH 的可通行格,飞过去后在枝下无重力静停一段时间,
 * 结束后进入冷却。受伤或有目标时放弃。
 */
public class PerchOnBranchGoal extends Goal {

    private static final int SEARCH_RADIUS = 8;
    private static final int MIN_PERCH = 100;   // 5 秒
    private static final int MAX_PERCH = 400;   // 20 秒
    private static final int MIN_COOLDOWN = 300; // 15 秒
    private static final int MAX_COOLDOWN = 900; // 45 秒

    private final OvergrownFlyerEntity mob;
    private final double approachSpeed;
    private BlockPos perchPos;
    private int perchTicksLeft;
    private int nextPerchTime;
    private boolean settled;

    public PerchOnBranchGoal(OvergrownFlyerEntity mob, double approachSpeed) {
        this.mob = mob;
        this.approachSpeed = approachSpeed;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (mob.f_19797_ < nextPerchTime || mob.getTarget() != null) return false;
        // The 1-in-160 roll keeps the 17x11x17 block scan in findPerch rare, since it only runs
        // after all cheaper checks pass.
        if (mob.getLastHurtByMob() != null || mob.getRandom().nextInt(160) != 0) return false;
        perchPos = findPerch();
        return perchPos != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (perchPos == null || mob.getLastHurtByMob() != null || mob.getTarget() != null) return false;
        if (!isStillBranch(perchPos)) return false; // 枝没了则放弃
        // While approaching, the goal ends only when navigation reports done on a tick where
        // mob.f_19797_ is a multiple of 20; once settled, it lasts until perchTicksLeft reaches 0.
        return settled ? perchTicksLeft > 0 : !(mob.getNavigation().isDone() && mob.f_19797_ % 20 == 0);
    }

    @Override
    public void start() {
        settled = false;
        // Uniform over 100..400 inclusive; for example, nextInt(301) returning 50 gives 150 ticks.
        perchTicksLeft = MIN_PERCH + mob.getRandom().nextInt(MAX_PERCH - MIN_PERCH + 1);
        Vec3 spot = perchSpot();
        mob.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, approachSpeed);
    }

    /** 停落点:格子中心,顶部贴在上方枝的底面下。 */
    private Vec3 perchSpot() {
        // The 0.02 gap keeps the mob's top just below the branch's underside; perchPos y=64 and a
        // height of 0.5 put the feet at 64.48.
        double branchY = perchPos.getY() + 1.0 - 0.02;
        return new Vec3(perchPos.getX() + 0.5, branchY - mob.getBbHeight(), perchPos.getZ() + 0.5);
    }

    @Override
    public void stop() {
        mob.setActionState(0);
        mob.setNoGravity(false);
        settled = false;
        perchPos = null;
        // A cooldown of 300..900 added to the current counter value, which canUse checks before
        // trying again.
        nextPerchTime = mob.f_19797_ + MIN_COOLDOWN + mob.getRandom().nextInt(MAX_COOLDOWN - MIN_COOLDOWN + 1);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        Vec3 spot = perchSpot();
        double distSq = mob.position().distanceToSqr(spot);

        if (!settled) {
            // This threshold is a squared distance, so the mob snaps into place once within about
            // 0.71 blocks.
            if (distSq < 0.5) {
                // 到位:无重力静停在停落点。
                settled = true;
                mob.setActionState(1);
                mob.setNoGravity(true);
                mob.getNavigation().stop();
                mob.setPos(spot.x, spot.y, spot.z);
                mob.setDeltaMovement(Vec3.ZERO);
            } else {
                // The move target is sent again each tick until the mob is close enough to settle.
                mob.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, approachSpeed);
            }
            return;
        }

        // 停歇中:锁定在停落点。
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setPos(spot.x, spot.y, spot.z);
        perchTicksLeft--;
    }

    private BlockPos findPerch() {
        BlockPos origin = mob.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // A new reader is made for each scan, so block states seen in one scan are not reused by
        // the next.
        ChunkCachedReader reader = new ChunkCachedReader(mob.level());
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            // The vertical range runs from 2 below to 8 above, favouring branches overhead.
            for (int dy = -2; dy <= SEARCH_RADIUS; dy++) {
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                    int x = origin.getX() + dx, y = origin.getY() + dy, z = origin.getZ() + dz;
                    if (!isStillBranch(reader, x, y, z)) continue;
                    // Only a strictly smaller distance replaces best, so on a tie the first cell
                    // found in loop order is kept.
                    double d = origin.distToLowCornerSqr(x, y, z);
                    if (d < bestDist) {
                        bestDist = d;
                        best = new BlockPos(x, y, z);
                    }
                }
            }
        }
        return best;
    }

    /** 该格可通行且无流体,上方是可停歇的枝。 */
    private boolean isStillBranch(BlockPos pos) {
        if (mob.level().getBlockState(pos).blocksMotion()) return false;
        if (!mob.level().getFluidState(pos).isEmpty()) return false;
        return mob.level().getBlockState(pos.relative(Direction.UP)).is(ModTags.DRAGONFLY_PERCH);
    }

    /** 与 {@link #isStillBranch(BlockPos)} 相同的判定,经区块缓存读取。 */
    private static boolean isStillBranch(ChunkCachedReader reader, int x, int y, int z) {
        if (reader.getBlockState(x, y, z).blocksMotion()) return false;
        if (!reader.getFluidState(x, y, z).isEmpty()) return false;
        return reader.getBlockState(x, y + 1, z).is(ModTags.DRAGONFLY_PERCH);
    }
}
