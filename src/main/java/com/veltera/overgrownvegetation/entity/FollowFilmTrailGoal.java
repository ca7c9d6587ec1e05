package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.corruption.FilmTrails;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jetbrains.annotations.Nullable;

/** Makes a mob without a target walk to the freshest film trail point within {@code radius} blocks (server-only),
 *  then on to ever newer points near where it arrives. Points laid by the mob itself are ignored, and a point is
 *  never chased unless it is newer than the last one this mob reached or gave up on. */
public class FollowFilmTrailGoal extends Goal {

    static final int SEARCH_INTERVAL = 10;
    static final double REACHED = 1.5;
    /** A leg that has run this long without arriving is abandoned rather than chased forever. */
    static final int MAX_LEG_TICKS = 300;

    private final Mob mob;
    private final double speed;
    private final double radius;
    private final Predicate<FilmTrails.Point> filter;

    @Nullable
    private FilmTrails.Point goal;
    /** Creation-time of the newest trail this mob has actually followed — the floor the next one must beat. */
    private long lastTime = Long.MIN_VALUE;
    private int cooldown;
    private int leg;

    public FollowFilmTrailGoal(Mob mob, double speed, double radius, Predicate<FilmTrails.Point> filter) {
        this.mob = mob;
        this.speed = speed;
        this.radius = radius;
        this.filter = filter;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_5448_() != null) return false;          // combat always wins
        if (!(mob.m_9236_() instanceof ServerLevel)) return false;
        // The first call takes cooldown from 0 to -1 and searches at once; after that a search
        // happens every SEARCH_INTERVAL calls.
        if (--cooldown > 0) return false;
        cooldown = SEARCH_INTERVAL;
        goal = next(Long.MIN_VALUE);
        // goal is set even when the point is rejected here, but it is only followed once the goal
        // has started.
        return goal != null && goal.time() > lastTime;
    }

    @Override
    public boolean m_8045_() {
        return goal != null && mob.m_5448_() == null;
    }

    @Override
    public void m_8056_() {
        leg = 0;
        moveTo(goal);
    }

    @Override
    public void m_8041_() {
        goal = null;
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        FilmTrails.Point g = goal;
        if (g == null) return;
        leg++;
        // Arrival ignores height: the mob's own Y is used, so only horizontal distance counts,
        // within 1.5 blocks.
        boolean arrived = mob.m_20182_().m_82531_(g.x(), mob.m_20186_(), g.z()) < REACHED * REACHED;
        if (!arrived && leg <= MAX_LEG_TICKS) {
            // still en route: if navigation has stalled, re-issue the path every SEARCH_INTERVAL ticks
            if (mob.m_21573_().m_26571_() && leg % SEARCH_INTERVAL == 0) moveTo(g);
            return;
        }
        // arrived (or gave up): move on to a newer trail point near this spot
        lastTime = Math.max(lastTime, g.time());
        // If nothing newer is found, goal becomes null and the goal stops.
        goal = next(lastTime);
        if (goal != null) {
            leg = 0;
            moveTo(goal);
        }
    }

    @Nullable
    private FilmTrails.Point next(long after) {
        ServerLevel level = (ServerLevel) mob.m_9236_();
        int self = mob.m_19879_();
        return FilmTrails.freshestNear(level, mob.m_20182_(), radius, 1200,
                p -> p.owner() != self && p.time() > after && filter.test(p));
    }

    private void moveTo(@Nullable FilmTrails.Point g) {
        if (g != null) mob.m_21573_().m_26519_(g.x(), g.y() - 1.0, g.z(), speed);
    }

    @Nullable
    public FilmTrails.Point goal() { return goal; }
}
