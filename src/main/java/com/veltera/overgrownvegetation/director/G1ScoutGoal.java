/*
 * Moves a parasitized monster through its scout task while its fate's scout is active and it is
 * not retaliating. Each tick clears its target, then acts by phase: in WATCH it stands still and
 * faces a nearby player or the base centre; in GO it paths toward the watch point; in any other
 * phase it paths to a point 24 blocks further from the base centre. Long trips are cut into legs
 * of about 24 blocks chosen through LandRandomPos. A running path is rebuilt only when the repath
 * countdown runs out, and m_8056_ zeroes that countdown so the first tick paths at once.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 偵察の移動ゴール。GO では視認点へ歩き、それ以外では拠点の中心から離れる向きへ歩く。WATCH では
 * 足を止め、近くのプレイヤー(いなければ拠点)の方を見る。反撃中は動かない。対象は常に null にする。
 */
public final class G1ScoutGoal extends Goal {

    private static final double SPEED = 1.0;
    /**
     * Ticks between path rebuilds while the current path is still running, which is three seconds
     * at the usual 20 ticks per second.
     */
    private static final int REPATH = 60;
    /** WATCH 中に顔を向けるプレイヤーを探す距離。 */
    private static final double LOOK_RANGE = 64.0;

    private final AbstractParasitizedMonster mob;
    /**
     * Countdown to the next path rebuild. It is set to 0 on start so that the first tick always
     * builds a path.
     */
    private int repath;

    public G1ScoutGoal(AbstractParasitizedMonster mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        G1Fate fate = mob.fate();
        // A null fate means the mob has no scout role, so the goal never runs. m_8045_ repeats
        // this same test, so the goal stops as soon as the scout ends or retaliation begins.
        return fate != null && fate.scout().active() && !G1Fate.retaliating(mob);
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        repath = 0;
    }

    @Override
    public void m_8041_() {
        // Stops the navigation so the mob does not keep walking the last scout path after the goal
        // ends.
        mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // target は常に空のままにする。
        if (mob.m_5448_() != null) {
            mob.m_6710_(null);
        }
        G1Scout scout = mob.fate().scout();
        if (scout.phase() == G1Scout.Phase.WATCH) {
            // 足を止めて「見ている」。顔だけは近くのプレイヤーへ向け、誰もいなければ拠点を見る。
            mob.m_21573_().m_26573_();
            Player watched = mob.m_9236_().m_5788_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), LOOK_RANGE,
                    p -> !p.m_5833_() && !((Player) p).m_7500_());
            Vec3 eye = watched != null ? watched.m_146892_()
                    : scout.baseCenter().m_82520_(0, mob.m_20192_(), 0);
            mob.m_21563_().m_24950_(eye.f_82479_, eye.f_82480_, eye.f_82481_, 10.0F, 30.0F);
            return;
        }
        // 経路が生きている間は REPATH ティックごとにしか作り直さない。
        if (--repath > 0 && !mob.m_21573_().m_26571_()) {
            return;
        }
        repath = REPATH;
        Vec3 stand = mob.m_20182_();
        Vec3 goal = scout.phase() == G1Scout.Phase.GO
                ? scout.watchPoint()
                // 拠点の中心から離れる向きへ。
                : farSide(stand, scout.baseCenter());
        // 20 ブロック以内なら直接向かい、遠ければ 24 ブロック先の辺りへ刻んで向かう。
        Vec3 to = goal.m_82546_(stand);
        // Only horizontal distance counts, so a goal far above or below the mob is still treated
        // as near.
        double d = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        Vec3 target;
        if (d <= 20.0) {
            target = goal;
        } else {
            // Example: a goal 100 blocks east scales to by 24/100, giving an aim point 24 blocks
            // east. LandRandomPos is asked for a land spot near that aim point, and if it finds
            // none, for a spot around the mob.
            target = LandRandomPos.m_148492_(mob, 14, 7, stand.m_82549_(to.m_82490_(24.0 / d)));
            if (target == null) {
                target = LandRandomPos.m_148488_(mob, 10, 7);
            }
        }
        // If both LandRandomPos lookups return null, nothing is pathed this tick, and the next
        // attempt waits for the countdown or for the navigation to report done.
        if (target != null) {
            mob.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, SPEED);
        }
    }

    /** {@code center} から {@code stand} への水平な向きに、{@code stand} から 24 ブロック先の一点。 */
    private static Vec3 farSide(Vec3 stand, Vec3 center) {
        double dx = stand.f_82479_ - center.f_82479_;
        double dz = stand.f_82481_ - center.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the mob stands on the centre the direction is undefined, so +x is used instead of
        // dividing by zero.
        if (len < 1.0E-6) {
            dx = 1;
            dz = 0;
            len = 1;
        }
        return stand.m_82549_(new Vec3(dx / len, 0, dz / len).m_82490_(24.0));
    }
}
