package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a parasitized mob towards its march target in short legs, but only while it has no live
 * target, no forest route and no scout run.
 */
public final class G1MarchGoal extends Goal {
    private static final double SPEED = 1.0;
    /**
     * Ticks between re-paths while the current path is still running.
     */
    private static final int REPATH = 60;

    private final AbstractParasitizedMonster mob;
    private int repath;

    public G1MarchGoal(AbstractParasitizedMonster mob) {
        this.mob = mob;
        // Only the movement flag is claimed.
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // An inactive march never starts or keeps this goal, whatever the fate says.
        if (!mob.march().active()) return false;
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()) return false; // a live target takes priority
        // Only march when no forest route and no scout run is active.
        G1Fate fate = mob.fate();
        return fate == null || (fate.route() == ForestDirector.Route.NONE && !fate.scout().active());
    }

    @Override
    public boolean m_8045_() {
        // Repeats the start check each time, so the goal drops as soon as a live target appears or
        // a route or scout run begins.
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        // Zero makes the first tick re-path at once: the pre-decrement gives -1, which fails the >
        // 0 test.
        this.repath = 0;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        G1March march = mob.march();
        if (!march.active()) {
            mob.m_21573_().m_26573_();
            return;
        }
        // Re-path only every REPATH ticks, or sooner once the current path is done.
        if (--repath > 0 && !mob.m_21573_().m_26571_()) return;
        repath = REPATH;

        Vec3 pos = mob.m_20182_();
        Vec3 target = march.target(mob.m_20186_());
        Vec3 toTarget = target.m_82546_(pos);
        // Horizontal distance only, so a large height gap alone never forces the waypoint branch.
        double dist2d = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);

        // Within 20 blocks path straight to the target; further out, head for a land
        // position near a waypoint 24 blocks along the horizontal line to it.
        Vec3 goal;
        if (dist2d <= 20.0) {
            goal = target;
        } else {
            // Scales the offset to 24 blocks: at dist2d 100 the vector is multiplied by 0.24.
            Vec3 waypoint = pos.m_82549_(toTarget.m_82490_(24.0 / dist2d));
            goal = LandRandomPos.m_148492_(mob, 14, 7, waypoint);
            if (goal == null) {
                // No standable ground towards the waypoint — wander rather than stall.
                goal = LandRandomPos.m_148488_(mob, 10, 7);
            }
        }
        // Both searches can return null; no path is set then, and the next try waits REPATH ticks
        // unless the current path is done.
        if (goal != null) {
            mob.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, SPEED);
        }
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }
}
