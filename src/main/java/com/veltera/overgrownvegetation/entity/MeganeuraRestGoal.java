package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.util.ChunkCachedReader;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Finds a perch-block top (the {@code DRAGONFLY_PERCH} block tag) nearby,
 * flies to it, settles, and feeds.
 *
 * <p>On settling the meganeura chews its kill (action state 5) while the
 * prey stays displayed, then rests (action state 6) until the rest timer
 * runs out. While settled it holds no-gravity and zero velocity, pinned
 * to the perch spot.</p>
 */
public class MeganeuraRestGoal extends Goal {

    private static final int SEARCH_RADIUS = 8;

    /** Upward search bias — high branches are preferred. */
    private static final int SEARCH_UP = 10;

    /** Downward search reach. */
    private static final int SEARCH_DOWN = 3;

    /** Give up on an unreachable branch after this many ticks. */
    private static final int TRAVEL_TIMEOUT = 200;

    /** Chewing for this long after settling, randomized a little. */
    private static final int MIN_CHEW_TICKS = 60;
    private static final int MAX_CHEW_TICKS = 100;

    /** Resting this long after settling, randomized (≈10-30 s). */
    private static final int MIN_REST_TICKS = 200;
    private static final int MAX_REST_TICKS = 600;

    private final MeganeuraEntity mob;
    private final double approachSpeed;

    private BlockPos branchPos;
    private Vec3 restSpot;
    private int travelTicksLeft;
    private int chewTicksLeft;
    private int restTicksLeft;
    private boolean settled;

    public MeganeuraRestGoal(final MeganeuraEntity mob,
            final double approachSpeed) {
        this.mob = mob;
        this.approachSpeed = approachSpeed;
        // These flags block every lower-priority goal claiming MOVE, JUMP or LOOK for the whole
        // rest.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP,
                Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!this.mob.wantsRest()) {
            return false;
        }
        // Provoked: no rest, and the rest flag drops so combat never
        // re-triggers the search.
        if (this.mob.getLastHurtByMob() != null) {
            this.mob.setWantsRest(false);
            this.mob.setPreyDisplay(null);
            return false;
        }
        // If no perch is found, both the flag and the display are dropped, so the box scan is not
        // repeated every tick.
        this.branchPos = findBranch();
        if (this.branchPos == null) {
            this.mob.setWantsRest(false);
            this.mob.setPreyDisplay(null);
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Being hurt or losing the perch block ends the rest at any stage. stop() then restores
        // gravity and hides the prey.
        if (this.branchPos == null || this.mob.getLastHurtByMob() != null) {
            return false;
        }
        if (!isPerchableTop(this.branchPos)) {
            return false;
        }
        // The travel timeout applies only before settling. After settling, only the rest timer
        // counts.
        return this.settled
                ? this.restTicksLeft > 0
                : this.travelTicksLeft > 0;
    }

    @Override
    public void start() {
        // The flag clears on start, so once this goal stops it cannot restart until another kill
        // sets the flag.
        this.mob.setWantsRest(false);
        this.settled = false;
        this.travelTicksLeft = TRAVEL_TIMEOUT;
        // Chew time is 60..100 ticks and rest time is 200..600 ticks, both inclusive. Chewing
        // counts toward the rest time, so the resting state (6) lasts rest minus chew.
        this.chewTicksLeft = MIN_CHEW_TICKS
                + this.mob.getRandom().nextInt(MAX_CHEW_TICKS
                        - MIN_CHEW_TICKS + 1);
        this.restTicksLeft = MIN_REST_TICKS
                + this.mob.getRandom().nextInt(MAX_REST_TICKS
                        - MIN_REST_TICKS + 1);
        this.restSpot = spotAbove(this.branchPos);
        // State 0 keeps the flying animation during the approach.
        this.mob.setActionState(0);
        this.mob.getNavigation().stop();
        this.mob.getMoveControl().setWantedPosition(this.restSpot.x,
                this.restSpot.y, this.restSpot.z, this.approachSpeed);
    }

    @Override
    public void stop() {
        this.mob.setActionState(0);
        // Every exit path passes through here, so gravity always returns even if the rest is cut
        // short.
        this.mob.setNoGravity(false);
        this.mob.getNavigation().stop();
        this.settled = false;
        this.branchPos = null;
        this.restSpot = null;
        this.mob.setPreyDisplay(null);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (this.restSpot == null) {
            return;
        }
        if (!this.settled) {
            // The travel budget counts only while approaching.
            this.travelTicksLeft--;
            this.mob.getLookControl().setLookAt(this.restSpot.x,
                    this.restSpot.y, this.restSpot.z);
            // A squared distance of 0.5 means within about 0.71 blocks of the spot.
            if (this.mob.position().distanceToSqr(this.restSpot) < 0.5D) {
                settle();
            } else {
                this.mob.getMoveControl().setWantedPosition(this.restSpot.x,
                        this.restSpot.y, this.restSpot.z, this.approachSpeed);
            }
            return;
        }
        // Clamp: nothing may move it off its perch.
        this.mob.setDeltaMovement(Vec3.ZERO);
        this.mob.setPos(this.restSpot.x, this.restSpot.y, this.restSpot.z);
        if (this.chewTicksLeft > 0) {
            this.chewTicksLeft--;
            if (this.chewTicksLeft == 0) {
                // Done chewing: hide the prey and switch to resting.
                this.mob.setPreyDisplay(null);
                this.mob.setActionState(6);
            }
        }
        // This decrements from the first settled tick, including the ticks spent chewing.
        this.restTicksLeft--;
    }

    private void settle() {
        this.settled = true;
        this.mob.getNavigation().stop();
        this.mob.setNoGravity(true);
        // Snap onto the perch spot.
        this.mob.setPos(this.restSpot.x, this.restSpot.y, this.restSpot.z);
        this.mob.setDeltaMovement(Vec3.ZERO);
        this.mob.setActionState(5);
        // Dropping the target keeps the hunt from resuming as soon as the rest ends.
        this.mob.setTarget(null);
    }

    /**
     * Nearest perch-block top within an upward-biased box around the mob.
     *
     * @return the branch block position, or null when none is near
     */
    private BlockPos findBranch() {
        final BlockPos origin = this.mob.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        final ChunkCachedReader chunks = new ChunkCachedReader(
                this.mob.level());
        // The box is 17 x 14 x 17, or 4046 positions, reaching 10 blocks up and 3 down.
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dy = -SEARCH_DOWN; dy <= SEARCH_UP; dy++) {
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                    final int x = origin.getX() + dx;
                    final int y = origin.getY() + dy;
                    final int z = origin.getZ() + dz;
                    if (!isPerchableTop(chunks, x, y, z)) {
                        continue;
                    }
                    // Distance is measured to the block's low corner. The strict comparison means
                    // a tie keeps the first found, in dx, then dy, then dz order.
                    final double dist = origin.distToLowCornerSqr(x, y, z);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = new BlockPos(x, y, z);
                    }
                }
            }
        }
        return best;
    }

    private boolean isPerchableTop(final BlockPos branch) {
        if (!this.mob.level().getBlockState(branch)
                .is(ModTags.DRAGONFLY_PERCH)) {
            return false;
        }
        final BlockPos above = branch.above();
        // The resting spot sits in this block, so it must be non-blocking and free of fluid.
        if (this.mob.level().getBlockState(above).blocksMotion()
                || !this.mob.level().getFluidState(above).isEmpty()) {
            return false;
        }
        // Needs a second free block of headroom.
        if (this.mob.level().getBlockState(branch.above(2)).blocksMotion()) {
            return false;
        }
        // The resting hitbox must fit at the spot.
        return this.mob.level().noCollision(this.mob,
                this.mob.getRestingBoundingBox(spotAbove(branch)));
    }

    /** Chunk-cached variant of {@link #isPerchableTop(BlockPos)}
     * for the radius scan (see {@link ChunkCachedReader}). */
    private boolean isPerchableTop(final ChunkCachedReader chunks,
            final int x, final int y, final int z) {
        if (!chunks.getBlockState(x, y, z).is(ModTags.DRAGONFLY_PERCH)) {
            return false;
        }
        if (chunks.getBlockState(x, y + 1, z).blocksMotion()
                || !chunks.getFluidState(x, y + 1, z).isEmpty()) {
            return false;
        }
        if (chunks.getBlockState(x, y + 2, z).blocksMotion()) {
            return false;
        }
        // The box fit is tested against the live level, not the chunk cache.
        return this.mob.level().noCollision(this.mob,
                this.mob.getRestingBoundingBox(
                        spotAbove(new BlockPos(x, y, z))));
    }

    private static Vec3 spotAbove(final BlockPos branch) {
        // The spot is the centre of the branch's top face.
        return new Vec3(branch.getX() + 0.5D, branch.getY() + 1.0D,
                branch.getZ() + 0.5D);
    }
}
