package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a builder to its distant build site in legs of at most {@link #LEG} blocks. Each leg
 * scouts ahead for a dry landing column (up to {@link #SHORE_REACH} blocks further, water
 * columns skipped) and falls back through a handful of angles off the heading. A leg the mob
 * cannot close within {@link #LEG_PATIENCE} ticks is abandoned for a fresh scout; the site
 * persists, so the march resumes from wherever the mob now stands.
 */
public class BuilderMarchGoal extends Goal {
    private static final double LEG = 24.0;
    /**
     * Each heading is scouted at a full 24-block leg first, then at a 12-block leg.
     */
    private static final double[] LEGS = {LEG, 12.0};
    /** scout preference, radians off the true heading: straight, then escalating cuts. */
    private static final double[] TURNS = {0.0, 0.5, -0.5, 1.0, -1.0, 1.8, -1.8};
    private static final double SHORE_REACH = 40.0;
    private static final double SHORE_STEP = 6.0;
    private static final double ARRIVE = 10.0;
    private static final double LEG_ARRIVE = 3.5;
    private static final int LEG_PATIENCE = 200;
    private static final double SPEED = 1.0;
    private static final int STUCK_LIMIT = 200;
    private static final int REPATH_INTERVAL = 10;

    private final ArboraEntity mob;
    /** the shore waypoint of the current leg. */
    @Nullable private BlockPos leg;
    /** ticks spent closing on the current waypoint. */
    private int legAge;
    /** failed scouts and paths; the goal ends at {@link #STUCK_LIMIT}. */
    private int stuck;
    private int repathIn;

    public BuilderMarchGoal(ArboraEntity mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        BlockPos site = mob.builderSite();
        // The goal ends once the builder is within ARRIVE (10 blocks) of its site or loses the
        // builder role.
        return mob.nestRole() == NestRole.BUILDER && site != null
                && site.distSqr(mob.blockPosition()) > ARRIVE * ARRIVE;
    }

    @Override
    public boolean canContinueToUse() {
        // stuck resets in start() and after every successful scout, so only consecutive failures
        // end the march.
        return canUse() && stuck < STUCK_LIMIT;
    }

    @Override
    public void start() {
        stuck = 0;
        leg = null;
        legAge = 0;
        repathIn = 0;
    }

    @Override
    public void stop() {
        mob.mover().stop();
        leg = null;
    }

    @Override
    public void tick() {
        BlockPos site = mob.builderSite();
        if (site == null || !(mob.level() instanceof ServerLevel level)) return;
        mob.getLookControl().setLookAt(site.getX() + 0.5, site.getY() + 1.0, site.getZ() + 0.5);
        Vec3 here = mob.position();
        Vec3 to = Vec3.atCenterOf(site).subtract(here);
        // Once the site is within one leg, the march stops scouting shores and paths to the site
        // itself.
        if (to.length() <= LEG) {
            // site within leg range: walk straight in
            leg = null;
            // repathIn counts down only while the mover is idle, so an idle mob retries about
            // every 10 ticks.
            if (mob.mover().isIdle() && --repathIn <= 0) {
                repathIn = REPATH_INTERVAL;
                walkTo(site);
            }
            return;
        }
        if (leg != null) {
            // In water, patience doubles to 400 ticks, since swimming closes a leg more slowly.
            int patience = mob.isInWater() ? LEG_PATIENCE * 2 : LEG_PATIENCE;
            boolean reached = leg.distToCenterSqr(here.x, here.y, here.z) <= LEG_ARRIVE * LEG_ARRIVE;
            // legAge grows only while the waypoint is unreached. When it hits patience, the leg is
            // dropped for a new scout.
            if (!reached && legAge++ < patience) {
                if (mob.mover().isIdle() && --repathIn <= 0) {
                    repathIn = REPATH_INTERVAL;
                    walkTo(leg);
                }
                return;
            }
            leg = null;   // new scout
        }
        // atan2(z, x) matches the cos/sin to x/z mapping in shoreAhead(), so a turn of 0.0 points
        // straight at the site.
        double base = Math.atan2(to.z, to.x);
        for (double reach : LEGS) {
            for (double turn : TURNS) {
                BlockPos candidate = shoreAhead(level, here, base + turn, reach);
                if (candidate != null && walkTo(candidate)) {
                    leg = candidate;
                    legAge = 0;
                    stuck = 0;
                    return;
                }
            }
        }
        // All 14 candidates (2 reaches × 7 turns) failed on this tick.
        stuck++;
    }

    /**
     * Steers the arbora through its mover, which walks the floor and clings alike (its navigation
     * does nothing while it clings). The mover plans its path on its own, so a walk is always given.
     */
    private boolean walkTo(BlockPos to) {
        mob.mover().moveTo(Vec3.atBottomCenterOf(to), SPEED);
        return true;
    }

    /**
     * The first dry column along [angle], from [reach] out to [reach] + {@link #SHORE_REACH};
     * null if there is none or a column's chunk isn't loaded.
     */
    @Nullable
    private static BlockPos shoreAhead(ServerLevel level, Vec3 here, double angle, double reach) {
        // For example, reach 24 samples at 24, 30, ..., 60 (7 columns).
        for (double r = reach; r <= reach + SHORE_REACH; r += SHORE_STEP) {
            int x = Mth.floor(here.x + Math.cos(angle) * r);
            int z = Mth.floor(here.z + Math.sin(angle) * r);
            // An unloaded chunk ends the scan for this heading rather than loading it.
            if (!level.hasChunkAt(new BlockPos(x, level.getSeaLevel(), z))) return null;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos at = new BlockPos(x, y, z);
            // Both the surface block and the one below it must hold no fluid, which excludes
            // shallow water and shorelines awash.
            if (level.getFluidState(at).isEmpty() && level.getFluidState(at.below()).isEmpty()) {
                return at;
            }
        }
        return null;
    }
}
