/*
 * Movement-and-look goal for hold-off periods. It keeps the mob on a ring between holdMinBlocks
 * and holdMaxBlocks around the nearest player who is neither spectator nor creative, facing them.
 * canUse picks that player again on every check, and canContinueToUse runs the same test. So the
 * goal drops as soon as retaliation, rising, an omen, a fate route or an active scout appears.
 * tick clears any target and repaths on a jittered timer, or at once when too close or when
 * navigation is done.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 按兵不动时: 和最近的玩家保持一段距离, 绕着他盯着.
 */
public final class G1HoldOffGoal extends Goal {

    /**
     * The base repath interval. tick adds nextInt(40), giving 80 to 119 ticks.
     */
    private static final int REPATH = 80;
    private static final double SPEED = 0.9;

    private final AbstractParasitizedMonster mob;
    @Nullable private Player watched;
    private int repath;

    public G1HoldOffGoal(AbstractParasitizedMonster mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Any other director activity on this mob takes precedence over holding off.
        if (!RaidScales.holdingOff() || G1Fate.retaliating(mob) || mob.isRising() || mob.omen() != 0) {
            return false;
        }
        G1Fate fate = mob.fate();
        if (fate != null && (fate.route() != ForestDirector.Route.NONE || fate.scout().active())) return false;
        var hoard = DesignData.director().hoard;
        // The 24-block margin keeps tracking a player who steps outside the ring. Example:
        // holdMaxBlocks 16 searches 40 blocks.
        watched = mob.m_9236_().m_5788_(
                mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                hoard.holdMaxBlocks + 24.0,
                entity -> !entity.m_5833_() && !((Player) entity).m_7500_()
        );
        return watched != null;
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8056_() { repath = 0; }

    @Override
    public void m_8041_() {
        watched = null;
        mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        if (watched == null) return;
        // Dropping the target stops attack behavior from pulling the mob toward the player.
        if (mob.m_5448_() != null) mob.m_6710_(null);
        mob.m_21563_().m_24960_(watched, 10.0f, 30.0f);
        var hoard = DesignData.director().hoard;
        var target = watched.m_20182_();
        var self = mob.m_20182_();
        // Only horizontal distance is measured; height is ignored.
        double dx = self.f_82479_ - target.f_82479_;
        double dz = self.f_82481_ - target.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        boolean tooClose = dist < hoard.holdMinBlocks;
        boolean tooFar = dist > hoard.holdMaxBlocks;
        // Keeps the current path unless the timer ran out, the mob is too close, or navigation
        // finished. Being too far does not by itself force a repath.
        if (--repath > 0 && !tooClose && !mob.m_21573_().m_26571_()) return;
        repath = REPATH + mob.m_217043_().m_188503_(REPATH / 2);

        // 走到以玩家为圆心、半径取中值的圆上; 距离合适时顺带沿圆挪动
        double desired = (hoard.holdMinBlocks + hoard.holdMaxBlocks) / 2.0;
        // If the mob stands on the player's exact X/Z, atan2 has no direction, so a random angle
        // is used.
        double angle = dist < 1.0E-6 ? mob.m_217043_().m_188500_() * (Math.PI * 2.0) : Math.atan2(dz, dx);
        if (!tooClose && !tooFar) angle += (mob.m_217043_().m_188500_() - 0.5) * 0.8;
        Vec3 ring = new Vec3(
                target.f_82479_ + Math.cos(angle) * desired,
                self.f_82480_,
                target.f_82481_ + Math.sin(angle) * desired
        );
        // Looks for a land position toward the ring point within 8 blocks horizontally and 7
        // vertically. If none is found, it walks to the raw ring point.
        Vec3 moveTo = LandRandomPos.m_148492_(mob, 8, 7, ring);
        if (moveTo == null) moveTo = ring;
        mob.m_21573_().m_26519_(moveTo.f_82479_, moveTo.f_82480_, moveTo.f_82481_, SPEED);
    }
}
