/*
 * A goal that makes the flyer, when it has no target, no attacker and is not perching, rarely
 * search a cube around itself for the nearest block tagged as food. It then steers to a point just
 * under that block and hovers there, feeding for a fixed number of ticks. canUse picks foodPos.
 * tick first approaches and then switches to the feeding phase. canContinueToUse ends the goal
 * when eatTicksLeft runs out, the block loses the tag, or a target or attacker appears. stop
 * resets the state and schedules the next attempt.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.util.ChunkCachedReader;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Occasionally flies to the nearest food block, hovers just below its centre
 * and feeds for {@link #EAT_TICKS} ticks (playing
 * {@link SoundEvents#BEE_POLLINATE} every {@link #EAT_CYCLE_TICKS} ticks),
 * then waits a random cooldown. While feeding the mob's action state is set
 * to the eating state.
 */
public class FlyerEatFoliageGoal extends Goal {

    private static final int SEARCH_RADIUS = 10;
    private static final int EAT_CYCLE_TICKS = 10;
    private static final int EAT_PECK_TICK = 8;
    /**
     * This gives 53 ticks, so the sound plays at elapsed ticks 8, 18, 28, 38 and 48, five times in
     * all.
     */
    private static final int EAT_TICKS = EAT_CYCLE_TICKS * 5 + 3;
    private static final int MIN_COOLDOWN = 200;
    private static final int MAX_COOLDOWN = 600;

    private final OvergrownFlyerEntity mob;
    private final double approachSpeed;
    private BlockPos foodPos;
    private int eatTicksLeft;
    private int nextEatTime;
    private boolean eating;

    public FlyerEatFoliageGoal(OvergrownFlyerEntity mob, double approachSpeed) {
        this.mob = mob;
        this.approachSpeed = approachSpeed;
        // Only MOVE is claimed, so goals holding other flags can run alongside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // nextEatTime is counted on the same counter as mob.f_19797_ and is set in stop.
        if (mob.f_19797_ < nextEatTime || mob.getTarget() != null || mob.isPerching() || mob.getLastHurtByMob() != null) {
            return false;
        }
        // This 1-in-100 roll gates the search, because findFood scans 21³ = 9261 block positions.
        if (mob.getRandom().nextInt(100) != 0) {
            return false;
        }
        foodPos = findFood();
        return foodPos != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (foodPos == null || mob.getTarget() != null || mob.getLastHurtByMob() != null) {
            return false;
        }
        if (!mob.level().getBlockState(foodPos).is(ModTags.STENODICTYA_FOOD)) {
            return false;
        }
        // While approaching, the goal runs for as long as the block stays food; once eating
        // starts, it ends when eatTicksLeft reaches 0.
        return !eating || eatTicksLeft > 0;
    }

    @Override
    public void start() {
        eating = false;
    }

    @Override
    public void stop() {
        mob.setActionState(0);
        eating = false;
        foodPos = null;
        // nextInt(401) yields 0 to 400, so the cooldown is 200 to 600 ticks inclusive.
        nextEatTime = mob.f_19797_ + MIN_COOLDOWN + mob.getRandom().nextInt(MAX_COOLDOWN - MIN_COOLDOWN + 1);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        Vec3 target = Vec3.atCenterOf(foodPos).add(0.0, -0.4, 0.0);
        mob.getLookControl().setLookAt(target.x, target.y, target.z);
        double distSq = mob.position().distanceToSqr(target);

        if (!eating) {
            // A squared distance of 1.6 is about 1.26 blocks from the aim point.
            if (distSq < 1.6) {
                eating = true;
                eatTicksLeft = EAT_TICKS;
                mob.setActionState(3);
                mob.getNavigation().stop();
            } else {
                mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, approachSpeed);
            }
            return;
        }

        Vec3 motion = mob.getDeltaMovement();
        // Halving the velocity every tick, with a small upward bias, keeps the mob nearly still
        // while it feeds.
        mob.setDeltaMovement(motion.x * 0.5, motion.y * 0.5 + 0.003, motion.z * 0.5);

        // elapsed is 1 on the first feeding tick and 53 on the last.
        int elapsed = EAT_TICKS - eatTicksLeft + 1;
        if (elapsed >= EAT_PECK_TICK && (elapsed - EAT_PECK_TICK) % EAT_CYCLE_TICKS == 0) {
            mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                    SoundEvents.BEE_POLLINATE, SoundSource.NEUTRAL, 0.4f, 1.4f);
        }
        eatTicksLeft--;
    }

    private BlockPos findFood() {
        BlockPos origin = mob.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        ChunkCachedReader reader = new ChunkCachedReader(mob.level());
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dy = -SEARCH_RADIUS; dy <= SEARCH_RADIUS; dy++) {
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                    int x = origin.getX() + dx;
                    int y = origin.getY() + dy;
                    int z = origin.getZ() + dz;
                    if (reader.getBlockState(x, y, z).is(ModTags.STENODICTYA_FOOD)) {
                        // Distance is measured from the mob's block to the candidate's low corner.
                        // Because the test below is strict, ties keep the first candidate in scan
                        // order.
                        double dist = origin.distToLowCornerSqr(x, y, z);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = new BlockPos(x, y, z);
                        }
                    }
                }
            }
        }
        return best;
    }
}
