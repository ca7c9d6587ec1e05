package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class InvaderAdvanceGoal extends Goal {
    private static final int SEARCH_RADIUS = 28;
    private static final int SEARCH_VERTICAL_RANGE = 7;
    private static final int ATTEMPTS = 10;
    private static final double SPEED_MODIFIER = 1.0;
    private static final double SCATTER = 3.0;
    /** scan re-runs this often at most; most ticks return instantly. */
    private static final int SCAN_INTERVAL = 10;
    /** within this of the pack destination, there is nothing to march to. */
    private static final double ARRIVED_DISTANCE = 8.0;
    /** the farthest one leg of the march asks for. */
    private static final double MARCH_STEP = 24.0;

    private final PathfinderMob mob;
    private final InvaderPackMember member;
    private final PathNavigation pathNav;
    private Path path;
    private Vec3 shared;
    private int scanCooldown;
    /** ticks the pack lead has waited for its followers to catch up. */
    private int leadWaitTicks;

    public <T extends PathfinderMob & InvaderPackMember> InvaderAdvanceGoal(T mob) {
        this.mob = mob;
        this.member = mob;
        this.pathNav = mob.getNavigation();
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    // -------- canUse(): decide when to walk --------

    @Override
    public boolean canUse() {
        // scanCooldown starts at 0, so the first call scans. After that, one call in SCAN_INTERVAL
        // does the work.
        if (--scanCooldown > 0) {
            return false;
        }
        scanCooldown = SCAN_INTERVAL; // next scan after the interval
        // Don't preempt combat (pack and solo alike).
        if (mob.getTarget() != null && mob.getTarget().isAlive()) {
            return false;
        }
        if (member.isPackBusy()) {
            return false;
        }
        // Packs only advance from inside overgrown country.
        if (!insideOvergrownBiome()) {
            return false;
        }

        // The lead holds position until its followers catch up.
        List<Mob> packmates = InvaderPack.packMatesNear(mob, InvaderPack.scanRange());
        if (!leadReady(packmates)) {
            return false;
        }
        // A mob with no pack id acts solo.
        boolean inPack = member.packBond().id() != null;

        // First the destination shared by pack mates, then this mob's own.
        Vec3 dest = InvaderPack.sharedDestination(mob, packmates);
        if (dest == null) {
            dest = member.getPackDestination();
        }
        if (dest != null) {
            if (!mob.position().closerThan(dest, ARRIVED_DISTANCE)) {
                // The leg is capped first, then jittered by up to ±3 blocks in x and z, so pack
                // mates sharing a destination don't all path to the same block.
                if (this.tryPathTo(this.scatter(this.stepToward(dest)))) {
                    // The unjittered destination is recorded, so pack mates share the same target.
                    this.shared = dest;
                    return true;
                }
            } else if (!inPack) {
                return false;
            }
        }
        Vec3 out = inPack ? InvaderPackMarch.exitTarget(mob) : this.findOutwardPos();
        if (out != null && this.tryPathTo(this.stepToward(out))) {
            this.shared = out;
            return true;
        }
        return false;
    }

    private boolean insideOvergrownBiome() {
        return ModBiomes.isOvergrownLike(this.mob.level().getBiome(this.mob.blockPosition()));
    }

    /**
     * True for any member that isn't the pack's point unit. For the point unit, true once its
     * farthest follower is within invaderPackFollowMax, or once it has waited
     * invaderPackLeadWaitTicks.
     */
    private boolean leadReady(List<Mob> packmates) {
        if (!member.isPackPointUnit()) {
            return true;
        }
        double farthest = InvaderPack.farthestFollower(this.mob, packmates);
        // A negative result, or a farthest follower within range, lets the lead move.
        if (farthest < 0.0 || farthest <= OvergrownVegetationConfig.COMMON.invaderPackFollowMax.get()) {
            this.leadWaitTicks = 0; // followers are close enough
            return true;
        }
        int limit = OvergrownVegetationConfig.COMMON.invaderPackLeadWaitTicks.get();
        // leadReady() runs once per scan, so each call stands for SCAN_INTERVAL ticks of waiting.
        this.leadWaitTicks += SCAN_INTERVAL;
        if (this.leadWaitTicks >= limit) { // waited long enough: march on
            this.leadWaitTicks = 0;
            return true;
        }
        return false;
    }

    /** Route to `point` without starting movement (canUse just decides). Returns whether a path exists. */
    private boolean tryPathTo(Vec3 point) {
        // An accuracy of 0 asks for a path reaching the point itself. canUse() only plans; start()
        // moves.
        this.path = pathNav.createPath(point.x, point.y, point.z, 0);
        return this.path != null;
    }

    /** Caps a far destination to one leg of at most {@link #MARCH_STEP} blocks. */
    private Vec3 stepToward(Vec3 destination) {
        Vec3 here = this.mob.position();
        Vec3 delta = destination.subtract(here);
        double distance = delta.length();
        if (distance <= MARCH_STEP) {
            return destination;
        }
        // Example: a destination 60 blocks away is scaled by 24/60 = 0.4, giving a point 24 blocks
        // along the line.
        return here.add(delta.scale(MARCH_STEP / distance));
    }

    private Vec3 scatter(Vec3 point) {
        double dx = (this.mob.getRandom().nextDouble() * 2.0 - 1.0) * SCATTER;
        double dz = (this.mob.getRandom().nextDouble() * 2.0 - 1.0) * SCATTER;
        return new Vec3(point.x + dx, point.y, point.z + dz);
    }

    // -------- canContinueToUse: drive the walk to arrival --------

    @Override
    public boolean canContinueToUse() {
        // Walk until the path is done, a live target appears, or the pack gets busy.
        return !this.pathNav.isDone() && (this.mob.getTarget() == null || !this.mob.getTarget().isAlive())
                && !member.isPackBusy();
    }

    @Override
    public void start() {
        // Commit to the path chosen in canUse().
        this.pathNav.moveTo(this.path, SPEED_MODIFIER);
        // Record where this mob is heading.
        member.setPackDestination(this.shared);
    }
    @Override
    public void stop() {

        this.path = null;
        this.shared = null;
        // The recorded destination is cleared whenever the walk ends, however it ends.
        member.setPackDestination(null);
    }


    // -------- helpers --------

    /**
     * Find a walkable spot outside the overgrowth, up to ATTEMPTS times; otherwise falls back to
     * a spot away from the mob's current position. May return null if nothing was found.
     */
    private Vec3 findOutwardPos() {
        for (int i = 0; i < ATTEMPTS; i++) {
            Vec3 candidate = LandRandomPos.getPos(this.mob, SEARCH_RADIUS, SEARCH_VERTICAL_RANGE);
            if (candidate != null) {
                BlockPos blockPos = BlockPos.containing(candidate.x, candidate.y, candidate.z);
                var biome = this.mob.level().getBiome(blockPos);
                if (!ModBiomes.isOvergrownLike(biome)) {
                    return candidate;
                }
            }
        }
        // No position outside the overgrowth was found.
        return DefaultRandomPos.getPosAway(this.mob, SEARCH_RADIUS, SEARCH_VERTICAL_RANGE, this.mob.position());
    }
}
