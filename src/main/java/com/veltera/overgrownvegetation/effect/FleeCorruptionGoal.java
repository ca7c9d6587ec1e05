package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionProximity;
import com.veltera.overgrownvegetation.perf.MobThinkThrottle;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Steers an infected mob out of the corruption it's standing in (the Overgrown biome or nearby corrupted
 * blocks) and toward clear ground. The mob walks until its path is done, then the goal stops.
 */
public class FleeCorruptionGoal extends Goal {

    /**
     * The search reaches 24 blocks horizontally and 7 vertically around the mob.
     */
    private static final int SEARCH_RADIUS = 24;
    private static final int SEARCH_VERTICAL_RANGE = 7;
    private static final int ESCAPE_ATTEMPTS = 8;
    private static final double SPEED_MODIFIER = 1.0;
    /** Retry pace when no escape position or path was found. */
    private static final int FAILED_SEARCH_RETRY_TICKS = 10;
    /** Retry pace when no open chunk exists within the search radius. */
    private static final int NO_EXIT_RETRY_TICKS = 100;

    private final PathfinderMob mob;
    private final PathNavigation pathNav;
    /**
     * Built in canUse, handed to navigation in start, and cleared in stop.
     */
    private Path path;
    /**
     * Compared against mob.tickCount. It starts at 0, so the first check runs straight away.
     */
    private int retryTick;

    public FleeCorruptionGoal(PathfinderMob mob) {
        this.mob = mob;
        this.pathNav = mob.getNavigation();
        // Only MOVE is claimed, so look and target goals keep running alongside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!this.mob.hasEffect(ModMobEffects.SPORE_INFECTION)) return false;
        if (!(this.mob.level() instanceof ServerLevel)) return false;
        // A failed search at tick 200 blocks retries until tick 210, or until tick 300 when no
        // open chunk exists.
        if (this.mob.f_19797_ < this.retryTick) return false;
        // Skip the costly escape search when the throttle says to hold this tick.
        if (MobThinkThrottle.holdCostlyCheck(this.mob)) return false;

        // No open chunk in reach means no local search can find an exit; back off for longer.
        if (this.mob.level() instanceof ServerLevel serverLevel
                && !CorruptionProximity.hasOpenChunkWithin(serverLevel, this.mob.blockPosition(), SEARCH_RADIUS)) {
            this.retryTick = this.mob.f_19797_ + NO_EXIT_RETRY_TICKS;
            return false;
        }

        // A mob that is already clear does not bump retryTick, so the check repeats whenever the
        // throttle allows.
        if (this.hasClearance(this.mob.blockPosition())) return false;   // out of the corruption — settle in

        Vec3 dest = this.findEscapePos();
        if (dest == null) {
            this.retryTick = this.mob.f_19797_ + FAILED_SEARCH_RETRY_TICKS;
            return false;
        }
        // Accuracy 0 means the path must end on the destination block itself.
        this.path = this.pathNav.createPath(dest.x, dest.y, dest.z, 0);
        if (this.path == null) {
            this.retryTick = this.mob.f_19797_ + FAILED_SEARCH_RETRY_TICKS;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Run only while still infected and until the path is finished.
        return this.mob.hasEffect(ModMobEffects.SPORE_INFECTION) && !this.pathNav.isDone();
    }

    @Override
    public void start() {
        this.pathNav.moveTo(this.path, SPEED_MODIFIER);
    }

    @Override
    public void stop() {
        this.path = null;
    }

    /** A nearby land spot with clearance, falling back to a spot away from where the mob stands. */
    private Vec3 findEscapePos() {
        for (int i = 0; i < ESCAPE_ATTEMPTS; i++) {
            Vec3 candidate = LandRandomPos.getPos(this.mob, SEARCH_RADIUS, SEARCH_VERTICAL_RANGE);
            if (candidate != null
                    && this.hasClearance(BlockPos.containing(candidate.x, candidate.y - 1.0, candidate.z))) {
                return candidate;
            }
        }
        // The fallback is not checked for clearance and may return null. canUse then backs off and
        // searches again later.
        return DefaultRandomPos.getPosAway(this.mob, SEARCH_RADIUS, SEARCH_VERTICAL_RANGE, this.mob.position());
    }

    /** A position is clear when it's outside an overgrown biome and, if configured, far enough from corruption. */
    private boolean hasClearance(BlockPos pos) {
        Level level = this.mob.level();
        if (ModBiomes.isOvergrownLike(level.getBiome(pos))) return false;
        int clearance = OvergrownVegetationConfig.COMMON.infectionFleeMinDistance.get();
        // A configured distance ≤ 0 turns off the corruption-distance check, so only the biome
        // decides.
        if (clearance <= 0) return true;
        return !CorruptionProximity.hasCorruptedWithin(level, pos, clearance);
    }
}
