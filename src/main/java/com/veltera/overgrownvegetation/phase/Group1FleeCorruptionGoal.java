/*
 * Movement goal that sends a group-1 mob with no live target away from overgrown-like biomes and
 * nearby corrupted blocks, but only while the current phase enables group-1 fleeing. canUse runs
 * cheap checks first, then samples escape spots and builds a path that start hands to navigation.
 * canContinueToUse ends the run once navigation finishes, a live target appears or the phase
 * switches the mechanic off. retryTick throttles the costly searches after a failure.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionProximity;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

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
 * 1 号组成员逃离异化区域：当前阶段开启该机制时，处于蔓生群系或异化方块附近的
 * 1 号组生物会寻找一处不受异化影响的位置并移动过去。
 */
public final class Group1FleeCorruptionGoal extends Goal {
    /**
     * Horizontal and vertical sampling range for escape spots; SEARCH_RADIUS also bounds the
     * open-chunk check in canUse.
     */
    private static final int SEARCH_RADIUS = 24;
    private static final int SEARCH_VERTICAL_RANGE = 7;
    private static final int ESCAPE_ATTEMPTS = 8;
    private static final double SPEED_MODIFIER = 1.1D;
    private static final int FAILED_SEARCH_RETRY_TICKS = 10;
    /**
     * Cooldowns added to f_19797_ after a failure: a short one when no spot or path was found, a
     * long one when no open chunk lies within SEARCH_RADIUS.
     */
    private static final int NO_EXIT_RETRY_TICKS = 100;

    private final PathfinderMob mob;
    private final PathNavigation pathNav;
    private Path path;
    private int retryTick;

    public Group1FleeCorruptionGoal(PathfinderMob mob) {
        this.mob = mob;
        this.pathNav = mob.getNavigation();
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    private static boolean fleeCorruptionActive(ServerLevel level) {
        int phase = PhaseData.get(level).getPhase();
        return DesignData.phases().group1FleeCorruption(phase);
    }

    @Override
    public boolean canUse() {
        if (!(this.mob.level() instanceof ServerLevel level)) {
            return false;
        }
        if (this.mob.getTarget() != null && this.mob.getTarget().isAlive()) {
            return false;
        }
        if (MobGroup.of(this.mob) != MobGroup.GROUP_1) {
            return false;
        }
        if (!fleeCorruptionActive(level)) {
            return false;
        }
        if (this.mob.f_19797_ < this.retryTick) {
            return false;
        }
        // With no open chunk in reach, fleeing cannot succeed, so the goal backs off; at f_19797_
        // 500 the next attempt is at 600.
        if (!CorruptionProximity.hasOpenChunkWithin(level, this.mob.blockPosition(), this.SEARCH_RADIUS)) {
            this.retryTick = this.mob.f_19797_ + NO_EXIT_RETRY_TICKS;
            return false;
        }
        if (isClear(this.mob.blockPosition())) {
            return false;
        }
        Vec3 target = findEscapePos();
        if (target == null) {
            this.retryTick = this.mob.f_19797_ + this.FAILED_SEARCH_RETRY_TICKS;
            return false;
        }
        // Building the path here means an unreachable spot counts as a failed search and gets the
        // short cooldown instead of starting the goal.
        this.path = this.pathNav.createPath(target.x, target.y, target.z, 0);
        if (this.path == null) {
            this.retryTick = this.mob.f_19797_ + this.FAILED_SEARCH_RETRY_TICKS;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !this.pathNav.isDone()
                && (this.mob.getTarget() == null || !this.mob.getTarget().isAlive())
                && this.mob.level() instanceof ServerLevel level
                && fleeCorruptionActive(level);
    }

    @Override
    public void start() {
        this.pathNav.moveTo(this.path, this.SPEED_MODIFIER);
    }

    @Override
    public void stop() {
        this.path = null;
    }

    /**
     * Tries up to ESCAPE_ATTEMPTS land positions and takes the first one whose block just below is
     * clear. If every try fails, it falls back to any position away from the mob, which is not
     * checked for clearness and may be null.
     */
    private Vec3 findEscapePos() {
        for (int i = 0; i < this.ESCAPE_ATTEMPTS; i++) {
            Vec3 candidate = LandRandomPos.getPos(this.mob, this.SEARCH_RADIUS, this.SEARCH_VERTICAL_RANGE);
            if (candidate != null && isClear(BlockPos.containing(candidate.x, candidate.y - 1.0, candidate.z))) {
                return candidate;
            }
        }
        return DefaultRandomPos.getPosAway(this.mob, this.SEARCH_RADIUS, this.SEARCH_VERTICAL_RANGE, this.mob.position());
    }

    /**
     * Clear means outside an overgrown-like biome and, unless the configured distance is zero or
     * less, with no corrupted block within that distance.
     */
    private boolean isClear(BlockPos pos) {
        Level level = this.mob.level();
        if (ModBiomes.isOvergrownLike(level.getBiome(pos))) {
            return false;
        }
        int safeDistance = OvergrownVegetationConfig.COMMON.infectionFleeMinDistance.get();
        return safeDistance <= 0 || !CorruptionProximity.hasCorruptedWithin(level, pos, safeDistance);
    }
}
