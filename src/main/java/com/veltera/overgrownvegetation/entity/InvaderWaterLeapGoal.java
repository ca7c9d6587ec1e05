package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.Trail;
import com.veltera.overgrownvegetation.swarm.goal.SwarmGoals;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Lets overgrown invaders leap across water gaps.
 *
 * <p>The leap is a single launch with a fixed horizontal speed and lift; the arc is
 * simulated with {@link LeapArc} and only taken when it lands on dry ground the mob can
 * stand on past at least {@link #MIN_WATER_GAP} water blocks.</p>
 *
 * <p>Outside a swarm a mob leaps only when it has a live target and has gone without
 * approaching it for the configured delay. Inside a {@code GROUND} swarm the vanguard
 * leaps toward the lead goal while hunting or sieging, when its path ahead swims or legs
 * have been blocked; followers leap when the trail's next point is marked
 * {@link Trail.Kind#LEAP}.</p>
 */
public class InvaderWaterLeapGoal extends Goal {
    /** Directions in the fan, alternating sides of the wanted bearing in 22.5 degree steps. */
    private static final int DIRECTIONS = 9;
    /** Fewest water blocks between banks for a leap to be taken at all. */
    private static final int MIN_WATER_GAP = 2;
    /** Most the landing may sit below the launch floor. */
    private static final int MAX_LANDING_DROP = 6;
    /** Ticks per take-off before giving up on it. */
    private static final int MAX_TICKS = 40;
    /** Ticks between bank scans. */
    private static final int SCAN_INTERVAL = 10;
    /** Scan backoff after no crossing was found. */
    private static final int FAILED_SCAN_INTERVAL = 40;
    /** Horizontal radius around the feet checked for water. */
    private static final int EDGE_CHECK_RANGE = 2;
    /** How far ahead to look for water. */
    private static final int APPROACH_RANGE = 6;
    /** Depth of the vertical trace when checking for water. */
    private static final int WATER_PROBE_DEPTH = 3;
    /** How many path nodes ahead to look for water. */
    private static final int LEG_SWIM_LOOKAHEAD = 8;

    private final AbstractOvergrownInvaderEntity mob;
    private final double horizontalSpeed;
    private final double lift;
    private final int cooldownTicks;
    /** Max ground distance the arc covers. */
    private final double maxRange;
    /** Max height the arc rises above the launch floor. */
    private final int maxRise;

    private int ticks;
    private int nextTime;
    private int nextScanTick;
    private Vec3 jumpDir;
    /** Feet-block of the far bank the arc lands on; null when following a trail point. */
    @Nullable
    private BlockPos landing;
    /** True while the vanguard's own crossing is in progress, so the landing is reported to the swarm. */
    private boolean vanguardLeap;

    public InvaderWaterLeapGoal(AbstractOvergrownInvaderEntity mob, double horizontalSpeed, double lift, int cooldownTicks) {
        this.mob = mob;
        this.horizontalSpeed = horizontalSpeed;
        this.lift = lift;
        this.cooldownTicks = cooldownTicks;
        // Computed once, so the config values never need re-simulating per scan; maxRise is
        // floored to whole blocks.
        double[] reach = LeapArc.reach(horizontalSpeed, lift, MAX_TICKS);
        this.maxRange = reach[0];
        this.maxRise = Mth.floor(reach[1]);
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.f_19797_ < nextTime) return false;
        if (mob.getActionState() != 0) return false;
        // A leap only launches from solid footing, never mid-air, swimming or climbing.
        if (!mob.onGround() || mob.isInWater() || mob.isClimbing() || mob.isOnCeiling()) return false;

        // Reset on every attempt so a stale flag from an earlier scan never reports a landing.
        vanguardLeap = false;
        Swarm swarm = SwarmManager.get(mob);
        if (swarm != null) return canUseInSwarm(swarm);

        // The target test runs before the scan rate limit, so scans are only spent while actually
        // blocked.
        if (!mustCross()) return false;
        if (mob.f_19797_ < nextScanTick) return false;
        nextScanTick = mob.f_19797_ + SCAN_INTERVAL;

        Vec3 wanted = wantedDirection();
        if (!atWaterEdge() && !waterAhead(wanted)) return false;
        jumpDir = findCrossing(wanted);
        if (jumpDir == null) {
            // Back off so a pond never becomes a per-tick scan.
            nextScanTick = mob.f_19797_ + FAILED_SCAN_INTERVAL;
            return false;
        }
        return true;
    }

    private boolean mustCross() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return false;
        // Only leap after the mob has failed to approach its target for the configured delay.
        return mob.noApproachTicks() >= OvergrownVegetationConfig.COMMON.invaderWaterLeapDelayTicks.get();
    }

    private boolean canUseInSwarm(Swarm swarm) {
        if (swarm.kind() != Swarm.Kind.GROUND) return false;
        if (swarm.isFollower(mob)) return canFollowerLeap(swarm);
        if (!swarm.isVanguard(mob)) return false;

        Swarm.Mode mode = swarm.mode();
        Vec3 lead = swarm.leadGoal();
        if ((mode != Swarm.Mode.HUNT && mode != Swarm.Mode.SIEGE) || lead == null) return false;
        // Only when the path ahead swims or the swarm's legs have been blocked.
        if (!legSwims() && swarm.consecutiveBlockedLegs() < 1) return false;
        if (mob.f_19797_ < nextScanTick) return false;
        nextScanTick = mob.f_19797_ + SCAN_INTERVAL;

        // Vanguard leaps also need SwarmGoals.allArbora to pass for the swarm.
        if (!SwarmGoals.allArbora(swarm)) return false;

        Vec3 toLead = new Vec3(lead.x - mob.getX(), 0.0, lead.z - mob.getZ());
        if (toLead.lengthSqr() < 1.0E-4) return false;
        Vec3 wanted = toLead.normalize();
        if (!atWaterEdge() && !waterAhead(wanted)) return false;

        jumpDir = findCrossing(wanted);
        if (jumpDir == null) {
            nextScanTick = mob.f_19797_ + FAILED_SCAN_INTERVAL;
            return false;
        }
        vanguardLeap = true;
        return true;
    }

    private boolean canFollowerLeap(Swarm swarm) {
        if (swarm.followerNextKind(mob) != Trail.Kind.LEAP) return false;
        long cursor = swarm.followerCursor(mob);
        if (!swarm.trail().has(cursor)) return false;
        Vec3 spot = swarm.trail().point(cursor);
        double dx = spot.x - mob.getX();
        double dz = spot.z - mob.getZ();
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Under one block there is nothing to cross; beyond maxRange the arc cannot get there at
        // all.
        if (dh < 1.0 || dh > maxRange) return false;
        Vec3 dir = new Vec3(dx / dh, 0.0, dz / dh);
        // The probe never looks past the trail point. For example, dh 4.7 checks 4 blocks.
        if (!waterAhead(mob, dir, Math.min(APPROACH_RANGE, Mth.floor(dh)))) return false;
        // The point's height difference is the required rise; a negative value allows a drop.
        if (!LeapArc.canReach(horizontalSpeed, lift, MAX_TICKS, dh, spot.y - mob.getY())) return false;
        jumpDir = dir;
        // The trail point is taken as the landing; no stand-on test.
        landing = null;
        return true;
    }

    /** True if one of the next path nodes within the lookahead is a water node. */
    private boolean legSwims() {
        Path path = mob.getNavigation().getPath();
        if (path == null || path.isDone()) return false;
        // Clamped at 0 so a negative next-node index cannot start the scan out of range.
        int from = Math.max(0, path.getNextNodeIndex());
        int to = Math.min(path.getNodeCount(), from + LEG_SWIM_LOOKAHEAD);
        for (int i = from; i < to; i++) {
            if (path.getNode(i).f_77282_ == net.minecraft.world.level.pathfinder.BlockPathTypes.WATER) return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // A few grace ticks for the take-off, then run until the mob is back on the ground.
        return ticks <= MAX_TICKS && (ticks <= 3 || !mob.onGround());
    }

    @Override
    public void start() {
        ticks = 0;
        mob.getNavigation().stop();
        // Action state 1 marks the leap; InvaderUnstickGoal and this goal's own canUse stay out
        // while it is non-zero.
        mob.setActionState(1);
        mob.setDeltaMovement(jumpDir.x * horizontalSpeed, lift, jumpDir.z * horizontalSpeed);
        mob.hasImpulse = true;
        // 57.2957... is degrees per radian. Subtracting 90 turns the math bearing into entity yaw.
        // For example, jumpDir (0,0,1) gives atan2 90 degrees and yaw 0.
        float yaw = (float) (Mth.atan2(jumpDir.z, jumpDir.x) * 57.29577951308232) - 90.0f;
        mob.setYRot(yaw);
        mob.f_20883_ = yaw;
        if (vanguardLeap && landing != null) {
            Swarm swarm = SwarmManager.get(mob);
            // Re-checks the role before reporting, so only a current vanguard writes the swarm's
            // leap landing.
            if (swarm != null && swarm.isVanguard(mob)) {
                swarm.noteVanguardLeap(Vec3.atBottomCenterOf(landing));
            }
        }
    }

    @Override
    public void stop() {
        jumpDir = null;
        landing = null;
        vanguardLeap = false;
        // The cooldown starts on every stop, whether the leap landed or timed out.
        nextTime = mob.f_19797_ + cooldownTicks;
        // Only a state this goal set is cleared; another action's state is left alone.
        if (mob.getActionState() == 1) {
            mob.setActionState(0);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // The arc itself is flown by normal physics.
        ticks++;
    }

    /** True if any block around the mob's feet is open water. */
    private boolean atWaterEdge() {
        Level level = mob.level();
        BlockPos feet = mob.blockPosition();
        for (int dx = -EDGE_CHECK_RANGE; dx <= EDGE_CHECK_RANGE; dx++) {
            for (int dz = -EDGE_CHECK_RANGE; dz <= EDGE_CHECK_RANGE; dz++) {
                // The mob's own column is skipped.
                if (dx == 0 && dz == 0) continue;
                if (isWaterColumn(level, feet.offset(dx, 0, dz))) return true;
            }
        }
        return false;
    }

    /** True if open water starts within a few blocks of the mob along {@code dir}. */
    private boolean waterAhead(Vec3 dir) {
        return waterAhead(mob, dir, APPROACH_RANGE);
    }

    /** True if open water starts within {@code maxDist} blocks of the mob along {@code dir}. */
    public static boolean waterAhead(Mob mob, Vec3 dir, int maxDist) {
        Level level = mob.level();
        BlockPos feet = mob.blockPosition();
        for (int dist = 1; dist <= maxDist; dist++) {
            // Adding 0.5 before flooring rounds to the nearest block. For example, a diagonal
            // 0.707 at dist 2 gives 1.914, so offset (1,1).
            int x = Mth.floor(dir.x * dist + 0.5);
            int z = Mth.floor(dir.z * dist + 0.5);
            if (isWaterColumn(level, feet.offset(x, 0, z))) return true;
        }
        return false;
    }

    /** Scans the fan around the bearing and returns the first direction with a landing, or null if none crosses. */
    private Vec3 findCrossing(Vec3 wanted) {
        // Same math bearing as rotate uses (0 degrees = +X), turned back into a vector with cos
        // and sin below.
        float base = (float) (Mth.atan2(wanted.z, wanted.x) * 57.29577951308232);
        for (int i = 0; i < DIRECTIONS; i++) {
            // 0°, -22.5°, +22.5°, -45°, +45°, ...
            int step = (i + 1) / 2;
            // With 9 directions the fan ends at step 4, so it spans plus or minus 90 degrees.
            float yaw = base + (i % 2 == 0 ? step : -step) * 22.5f;
            double rad = Math.toRadians(yaw);
            Vec3 dir = new Vec3(Math.cos(rad), 0.0, Math.sin(rad));
            // findLanding sets landing as a side effect; since the first hit returns, landing
            // matches jumpDir.
            if (findLanding(dir)) return dir;
        }
        return null;
    }

    /**
     * The direction the water must be crossed along: toward the target, else toward the
     * end of the current path, else the way the mob is looking.
     */
    private Vec3 wantedDirection() {
        LivingEntity target = mob.getTarget();
        if (target != null) {
            Vec3 toTarget = new Vec3(target.getX() - mob.getX(), 0.0, target.getZ() - mob.getZ());
            if (toTarget.lengthSqr() > 1.0E-4) return toTarget.normalize();
        }
        Path path = mob.getNavigation().getPath();
        if (path != null) {
            BlockPos end = path.getTarget();
            Vec3 toEnd = new Vec3(end.getX() + 0.5 - mob.getX(), 0.0, end.getZ() + 0.5 - mob.getZ());
            if (toEnd.lengthSqr() > 1.0E-4) return toEnd.normalize();
        }
        Vec3 look = mob.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        return flat.lengthSqr() > 1.0E-4 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /**
     * Walks the bearing block by block within the arc's range. Water must begin within
     * {@link #MAX_LANDING_DROP} blocks and span at least {@link #MIN_WATER_GAP} blocks; at the
     * first dry block past it, the highest height from the arc's peak down to
     * {@link #MAX_LANDING_DROP} below that the arc reaches and the mob can stand on becomes
     * the landing.
     */
    private boolean findLanding(Vec3 dir) {
        Level level = mob.level();
        BlockPos feet = mob.blockPosition();
        int gap = 0;
        // The arc's own bound along the bearing, backed off half a block.
        int maxDist = Mth.floor(maxRange - 0.5);
        for (int dist = 1; dist <= maxDist; dist++) {
            // Probes sit at the feet's height; isWaterColumn looks downward from there.
            BlockPos probe = feet.offset(Mth.floor(dir.x * dist + 0.5), 0, Mth.floor(dir.z * dist + 0.5));
            if (isWaterColumn(level, probe)) {
                gap++;
                continue;
            }
            if (gap == 0) {
                if (dist > MAX_LANDING_DROP) return false; // no water close enough
                continue; // still on this bank
            }
            if (gap < MIN_WATER_GAP) return false; // too narrow to be worth a leap
            // Runs from highest to lowest, so the first fit is the highest reachable spot;
            // negative rise probes below the feet.
            for (int rise = maxRise; rise >= -MAX_LANDING_DROP; rise--) {
                if (!LeapArc.canReach(horizontalSpeed, lift, MAX_TICKS, dist, rise)) continue;
                if (canLandOn(probe.above(rise))) {
                    // An immutable copy, since the stored value outlives this scan.
                    landing = probe.above(rise).immutable();
                    return true;
                }
            }
            return false; // dry ground past the water, but no reachable spot to stand
        }
        return false; // no far bank within the arc's reach
    }

    /**
     * True if water is found at or up to {@link #WATER_PROBE_DEPTH} blocks under {@code pos}
     * before any other fluid or motion-blocking block.
     */
    public static boolean isWaterColumn(Level level, BlockPos pos) {
        BlockPos.MutableBlockPos probe = pos.mutable();
        // Checks pos and the 3 blocks beneath it.
        for (int i = 0; i <= WATER_PROBE_DEPTH; i++) {
            // The first fluid met decides, so lava returns false and a waterlogged block counts as
            // water.
            if (!level.getFluidState(probe).isEmpty()) return level.getFluidState(probe).is(FluidTags.WATER);
            // A solid block above the water, such as a bridge, means the column is not open water.
            if (level.getBlockState(probe).blocksMotion()) return false;
            probe.move(0, -1, 0);
        }
        return false;
    }

    /** True if the mob's whole body fits in dry air standing on solid ground at {@code feet}. */
    private boolean canLandOn(BlockPos feet) {
        Level level = mob.level();
        if (!level.getBlockState(feet.below()).blocksMotion()) return false;
        if (!level.getFluidState(feet).isEmpty()) return false;
        // Moves the mob's current box so its bottom centre sits at the block's bottom centre.
        AABB body = mob.getBoundingBox().move(feet.getX() + 0.5 - mob.getX(), feet.getY() - mob.getY(), feet.getZ() + 0.5 - mob.getZ());
        return level.noCollision(mob, body);
    }
}
