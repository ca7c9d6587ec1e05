package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.util.ChunkCachedReader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;

/**
 * Protophasma hides from a nearby predator by moving into a nearby concealing
 * block and holding still there. Scans every {@link #RESCAN_INTERVAL} ticks;
 * once hidden it keeps action state 2 (hide) and watches the predator for up to
 * {@link #MAX_HIDE_TICKS} ticks.
 */
public class ProtophasmaHideInBushGoal extends Goal {

    private static final double PREDATOR_SEARCH_RADIUS = 12.0;
    /**
     * The lose radius is larger than the search radius. A predator first seen within 12 blocks is
     * tracked out to 20, so the goal does not start and stop at one edge.
     */
    private static final double PREDATOR_LOSE_RADIUS = 20.0;
    private static final int BUSH_SEARCH_RADIUS_XZ = 9;
    private static final int BUSH_SEARCH_RADIUS_Y = 4;
    private static final float MOVE_SPEED = 1.4F;
    /**
     * 300 ticks is 15 seconds at 20 ticks per second.
     */
    private static final int MAX_HIDE_TICKS = 300;
    private static final int RESCAN_INTERVAL = 20;

    private final ProtophasmaEntity mob;
    private final PathNavigation navigation;

    private LivingEntity predator;
    private BlockPos hidePos;
    private int hideTicks;
    private int nextScanTime;
    private boolean hidden;

    public ProtophasmaHideInBushGoal(ProtophasmaEntity mob) {
        this.mob = mob;
        this.navigation = mob.getNavigation();
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (mob.f_19797_ < nextScanTime) return false;
        // The next scan time is advanced before any other check. Even a failed attempt waits 20
        // ticks, so the block scan runs at most once a second.
        nextScanTime = mob.f_19797_ + RESCAN_INTERVAL;
        // Once the mob has a last attacker, this goal never starts.
        if (mob.getLastHurtByMob() != null) return false; // already hurt — leave it to other goals
        predator = findPredator();
        if (predator == null) return false;
        // predator and hidePos are set here and read by start.
        hidePos = findBush(predator);
        return hidePos != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (predator == null || !predator.isAlive() || hidePos == null) return false;
        if (mob.getLastHurtByMob() != null) return false;
        if (mob.distanceToSqr(predator) > PREDATOR_LOSE_RADIUS * PREDATOR_LOSE_RADIUS) return false;
        // If the hiding block is broken or replaced, the goal stops.
        if (!mob.level().getBlockState(hidePos).is(ModTags.CONCEALING)) return false;
        // Only ticks spent hidden count toward the limit. Travel time does not.
        if (hidden) return hideTicks < MAX_HIDE_TICKS;
        // still on the way: keep going while the path runs or we are close to the spot
        return !navigation.isDone() || mob.blockPosition().closerToCenterThan(Vec3.atCenterOf(hidePos), 1.6);
    }

    @Override
    public void start() {
        hidden = false;
        hideTicks = 0;
        // The +0.5 offsets aim at the block centre.
        navigation.moveTo(hidePos.getX() + 0.5, hidePos.getY(), hidePos.getZ() + 0.5, MOVE_SPEED);
    }

    @Override
    public void stop() {
        predator = null;
        hidePos = null;
        hidden = false;
        hideTicks = 0;
        navigation.stop();
        mob.setActionState(0);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // hidePos is cleared when the spot proves unreachable, and canContinueToUse then ends the
        // goal.
        if (hidePos == null) return;
        // arrived when standing in any concealing block, on the target, or close to it
        boolean arrived = mob.level().getBlockState(mob.blockPosition()).is(ModTags.CONCEALING)
                || mob.blockPosition().equals(hidePos)
                || mob.blockPosition().closerToCenterThan(Vec3.atCenterOf(hidePos), 1.1);
        if (!hidden) {
            if (arrived) {
                hidden = true;
                navigation.stop();
                // Action state 2 selects the hide animation.
                mob.setActionState(2);
            } else if (navigation.isDone()) {
                navigation.moveTo(hidePos.getX() + 0.5, hidePos.getY(), hidePos.getZ() + 0.5, MOVE_SPEED);
                // A moveTo that finds no path leaves navigation done straight away.
                if (navigation.isDone()) hidePos = null; // unreachable — give up
            }
            return;
        }
        // hidden: hold still and watch the predator
        navigation.stop();
        Vec3 delta = mob.getDeltaMovement();
        // Horizontal drift decays by 0.6 each tick. Vertical speed is left alone so gravity still
        // applies.
        mob.setDeltaMovement(delta.x * 0.6, delta.y, delta.z * 0.6);
        if (predator != null) {
            mob.getLookControl().setLookAt(predator.getX(), predator.getEyeY(), predator.getZ());
        }
        hideTicks++;
    }

    /** The nearest living mob within PREDATOR_SEARCH_RADIUS that preys on us. */
    private LivingEntity findPredator() {
        // Types with no predators skip the entity query entirely.
        if (!MobStats.hasAnyPredator(mob.getType())) return null;
        // The inflated box is a cube, so its corners reach further than 12 blocks.
        List<Mob> entities = mob.level().getEntitiesOfClass(Mob.class,
                mob.getBoundingBox().inflate(PREDATOR_SEARCH_RADIUS),
                candidate -> candidate.isAlive() && Predation.isPredatorOf(candidate, mob));
        Mob nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (Mob candidate : entities) {
            double dist = mob.distanceToSqr(candidate);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Nearest reachable concealing block that is not closer to the predator than
     * we are (with a small margin). Candidates are ranked by distance to us, so
     * the first pathable one is the nearest.
     */
    private BlockPos findBush(LivingEntity predator) {
        BlockPos origin = mob.blockPosition();
        double hunterDist = mob.distanceToSqr(predator);
        List<BlockPos> candidates = new java.util.ArrayList<>();
        // cached reader for the many block lookups of the scan
        ChunkCachedReader nearby = new ChunkCachedReader(mob.level());
        // The scan covers 19 × 19 × 9 = 3249 positions, which is why block reads go through the
        // chunk cache.
        for (int x = -BUSH_SEARCH_RADIUS_XZ; x <= BUSH_SEARCH_RADIUS_XZ; x++) {
            for (int z = -BUSH_SEARCH_RADIUS_XZ; z <= BUSH_SEARCH_RADIUS_XZ; z++) {
                for (int y = -BUSH_SEARCH_RADIUS_Y; y <= BUSH_SEARCH_RADIUS_Y; y++) {
                    int cx = origin.getX() + x;
                    int cy = origin.getY() + y;
                    int cz = origin.getZ() + z;
                    if (!nearby.getBlockState(cx, cy, cz).is(ModTags.CONCEALING)) continue;
                    // The margin is in squared units. With us 6 blocks from the predator (36), a
                    // block at squared distance 35.5 passes because 35.5 + 1 ≥ 36, while one at 34
                    // is rejected.
                    if (predator.distanceToSqr(cx + 0.5, cy + 0.5, cz + 0.5) + 1.0 < hunterDist) continue;
                    candidates.add(new BlockPos(cx, cy, cz));
                }
            }
        }
        // Sorting by distance to us means pathfinding stops at the nearest reachable spot.
        candidates.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        for (BlockPos candidate : candidates) {
            // An accuracy of 0 requires the path to reach the block itself.
            if (navigation.createPath(candidate, 0) != null) return candidate;
        }
        return null;
    }
}
