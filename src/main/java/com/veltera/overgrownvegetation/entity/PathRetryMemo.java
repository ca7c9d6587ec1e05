package com.veltera.overgrownvegetation.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Skips a repeated path search when the mob has already finished following a partial (unreachable)
 * path to the same target from the same block within PATH_RETRY_TICKS. Reachable searches are never
 * held.
 */
final class PathRetryMemo {

    static final int PATH_RETRY_TICKS = 40;

    @Nullable private Path held;
    /**
     * from and to are positions packed into longs; equality of the packed values stands in for
     * block equality.
     */
    private long from, to, searchedAt; // packed block positions and game time of the last partial search

    /** Paths to the entity unless the same partial search was just done. */
    boolean moveTo(Mob mob, Entity target, double speed) {
        BlockPos goal = target.m_20183_();
        if (sameAsFailedSearch(mob, goal)) return false;
        PathNavigation nav = mob.m_21573_();
        // The path held before the search, compared in remember to tell whether the search
        // produced a new path.
        Path controller = nav.m_26570_();
        Path found = nav.m_6570_(target, 1);
        // A null result is never handed to the navigation, so ok is then false.
        boolean ok = found != null && nav.m_26536_(found, speed);
        remember(mob, goal, controller, found);
        return ok;
    }

    /** Same for a block position. */
    boolean moveTo(Mob mob, BlockPos pos, int radius, double speed) {
        if (sameAsFailedSearch(mob, pos)) return false;
        PathNavigation nav = mob.m_21573_();
        Path controller = nav.m_26570_();
        Path found = nav.m_7864_(pos, radius);
        boolean ok = nav.m_26536_(found, speed);
        remember(mob, pos, controller, found);
        return ok;
    }

    private boolean sameAsFailedSearch(Mob mob, BlockPos goal) {
        Path controller = mob.m_21573_().m_26570_();
        // The check requires the identical Path object the navigation still holds, and that path
        // must be finished.
        return this.held != null
            && controller == this.held && controller.m_77392_()
            && mob.m_9236_().m_46467_() - this.searchedAt < PATH_RETRY_TICKS
            && mob.m_20183_().m_121878_() == this.from && goal.m_121878_() == this.to;
    }

    private void remember(Mob mob, BlockPos goal, @Nullable Path controller, @Nullable Path found) {
        // No new path (null, or the same object handed back) leaves the held record as it was.
        if (found == null || found == controller) return;
        if (found.m_77403_()) { this.held = null; return; } // reachable: nothing to hold
        // Records the navigation's current path rather than found, matching the identity check in
        // sameAsFailedSearch.
        this.held = mob.m_21573_().m_26570_(); // the path the navigation actually holds now
        this.from = mob.m_20183_().m_121878_();
        this.to = goal.m_121878_();
        this.searchedAt = mob.m_9236_().m_46467_();
    }
}
