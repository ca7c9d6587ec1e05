/*
 * Per-tick chase and attack logic for a VenamnesEntity, holding MOVE and LOOK while the mob is
 * acting or its target is alive. Each tick first feeds trackTarget, a 10-slot position history
 * that yields the target's velocity tvx/tvz, which drives the flee test, side-by-side pursuit and
 * sprint lead. Sprinting bypasses the rest; otherwise prowl may stall a wary mob facing a player,
 * then the picker may start a skill, and if none takes over, chase either steers straight at a
 * goal or paths through ChasePath, with stuck detection and repath timers kept across ticks.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.action.ActionDef;
import com.veltera.overgrownvegetation.entity.runner.ChaseSteer;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Venamnes の狩りゴール: 様子見（ほふく接近）→通常行動、逃げる相手には併走 */
final class VenamnesHuntGoal extends Goal {
    static final int REPATH = 8, STEER_EVERY = 5, STUCK_TICKS = 20, STUCK_BAN = 60, REPATH_FAR = 16;
    static final double STEER_LOOK = 24, STEER_DY = 1.5, FAR = 16, FLEE_SPEED = 0.1, ALONGSIDE_RANGE = 12, ALONGSIDE_AHEAD = 3, ALONGSIDE_SIDE = 1.8, LEAD_MAX = 20;
    static final float NODE_MULT = 0.3f;
    private final VenamnesEntity mob;
    private final ChasePath chase = new ChasePath();
    private int repath, steerCheck, stuckTicks, steerBan;
    private boolean straight;
    private double stuckX, stuckZ, lastX = Double.NaN, lastZ = Double.NaN, tvx, tvz;
    private int lastTick;
    /**
     * Ring buffer of the target's last 10 x/z positions; hn counts writes since the last reset,
     * and hn modulo 10 is both the next slot and the oldest entry.
     */
    private final double[] hx = new double[10], hz = new double[10];
    private int hn;
    private @Nullable LivingEntity tracked;
    private int trackedAt = Integer.MIN_VALUE;
    /**
     * patience counts prowl calls toward giving up; commit is how many further calls skip prowling
     * after giving up or starting hunt.
     */
    private int patience, commit;
    static final int SPRINT_CHECK_EVERY = 3;
    private int sprintCheck;
    private boolean sprintClear;

    VenamnesHuntGoal(VenamnesEntity mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** タゲ開始/解除で履歴リセット（別個体のpos差分が速度に化けるのを防ぐ）。直近10tickの位置履歴から相手の平均速度を出す */
    private void trackTarget(LivingEntity t) {
        // History restarts on a new target or whenever a tick was skipped, so positions of another
        // entity or a gap never become a speed.
        if (t != tracked || mob.f_19797_ - trackedAt != 1) {
            tracked = t;
            hn = 0;
        }
        trackedAt = mob.f_19797_;
        int i = hn % hx.length;
        // Once full, the slot about to be overwritten holds the position 10 calls ago: moving 2
        // blocks in x over those 10 ticks gives tvx 0.2 per tick. Until then velocity is zero.
        if (hn >= hx.length) {
            tvx = (t.m_20185_() - hx[i]) / hx.length;
            tvz = (t.m_20189_() - hz[i]) / hx.length;
        } else {
            tvz = 0.0;
            tvx = 0.0;
        }
        hx[i] = t.m_20185_();
        hz[i] = t.m_20189_();
        hn++;
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = mob.m_5448_();
        // Staying active during a skill lets the tick release steering; continuation uses the same
        // test.
        return mob.isActing() || (t != null && t.m_6084_());
    }

    @Override
    public boolean m_8045_() {
        return this.m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // Zeroed counters make the first chase call recheck the straight line and path at once,
        // since their decrements fall to 0 or below.
        repath = steerCheck = 0;
        straight = false;
    }

    @Override
    public void m_8041_() {
        // Undoes everything the tick may have set: prowl mode, navigation and steering.
        mob.setProwlMode(0);
        mob.m_21573_().m_26573_();
        mob.setSteering(false);
        straight = false;
    }

    @Override
    public void m_8037_() {
        if (mob.isActing()) {
            mob.setSteering(false);
            return;
        }
        LivingEntity tgt = mob.m_5448_();
        if (tgt == null || !tgt.m_6084_()) {
            mob.setSteering(false);
            return;
        }
        trackTarget(tgt);
        double d = Math.sqrt(mob.m_20275_(tgt.m_20185_(), mob.m_20186_(), tgt.m_20189_()));
        double dy = tgt.m_20186_() - mob.m_20186_();
        boolean see = mob.m_21574_().m_148306_(tgt);

        if (mob.isHuntSprinting()) {
            sprint(tgt, d, dy, see);
            return;
        }

        float offFront = Math.abs(mob.offFront(tgt));
        double s = mob.m_6134_(), bite = 3.9 * s + tgt.m_20205_() * 0.5;
        // The mob's own horizontal step, counted only when the last sample is exactly one tick
        // old; otherwise 0, which rules out nip (it needs at least 0.235).
        double dt = !Double.isNaN(lastX) && mob.f_19797_ - lastTick == 1
                ? Math.sqrt(sq(mob.m_20185_() - lastX) + sq(mob.m_20189_() - lastZ)) : 0;
        lastX = mob.m_20185_();
        lastZ = mob.m_20189_();
        lastTick = mob.f_19797_;
        // 位置履歴の平均速度
        double tSpeed = Math.sqrt(tvx * tvx + tvz * tvz);
        // 相手の速度のうち自分から離れる向きの成分（逃げ速度）
        double approach = d > 0.001 ? (tvx * (tgt.m_20185_() - mob.m_20185_())
                + tvz * (tgt.m_20189_() - mob.m_20189_())) / d : 0;
        boolean nipping = mob.getNip() != 0;

        // approach projects the target's velocity on the mob-to-target direction: a target 5
        // blocks due +x moving at tvx 0.2 gives 0.2, and one running straight at the mob gives
        // -0.2. A true result from prowl ends the tick.
        if (prowl(tgt, d, dy, see, approach)) return;

        // Target moving at least 0.1 per tick within 12·s: this blocks pounce and switches
        // movement to running alongside.
        boolean fastKite = tSpeed >= FLEE_SPEED && d <= ALONGSIDE_RANGE * s;
        mob.setProwlMode(0);
        // Each candidate must pass its own test: bite needs the target within 25° of front and 2.5
        // in height; pounce a mob on the ground that sees the target, a 15° cone and a clear line;
        // nip a moving mob not already nipping; hunt a target fleeing at least its fleeSpeed.
        // Other ids are never picked.
        ActionDef act = mob.picker().pick(VenamnesEntity.normalDefs(), d, s, bite, a -> switch (a.id()) {
            case "bite" -> offFront <= 25.0F && Math.abs(dy) < 2.5;
            case "pounce" -> !fastKite && see && mob.m_20096_() && offFront <= 15.0F && Math.abs(dy) < 1.5
                    && ChaseSteer.clear(mob.m_9236_(), mob.m_20182_(), tgt.m_20182_(), mob.m_20205_() * 0.5, d);
            case "nip" -> !nipping && dt >= 0.235 && mob.inNipZone(tgt);
            case "hunt" -> see && mob.m_20096_() && approach >= a.get("fleeSpeed", 0.12) && Math.abs(dy) < 2.0;
            default -> false;
        }, mob.m_217043_());
        if (act != null) {
            // Any skill but nip ends the tick with steering off; during nip the movement below
            // keeps running.
            if (!act.id().equals("nip")) mob.setSteering(false);
            mob.startSkill(act, tgt);
            if (!act.id().equals("nip")) return;
        }

        boolean alongside = fastKite;
        if (mob.devTrace() && mob.f_19797_ % 10 == 0)
            OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                    "VEN_HUNT d %.1f 自分 %.3f 相手 %.3f 逃げ %s 舵 %s 前 %.1f 横 %.1f 足噛みの間合い %s",
                    d, dt, tSpeed, alongside, straight,
                    mob.relative(tgt)[0], mob.relative(tgt)[1], mob.inNipZone(tgt)));
        // ux, uz is the target's heading (tSpeed is at least 0.1 here); side is +1 or -1 by which
        // side of that line the mob is on. Target heading +x at 0.2 with the mob at larger z: the
        // goal is 3·s ahead and 1.8·s toward the mob, plus 4 ticks of travel (0.8).
        if (alongside) {
            // 併走: 相手の進行方向の前方・横に回り込む
            double ux = tvx / tSpeed, uz = tvz / tSpeed, side = ((mob.m_20185_() - tgt.m_20185_()) * -uz
                    + (mob.m_20189_() - tgt.m_20189_()) * ux) >= 0 ? 1 : -1;
            chase(tgt, new Vec3(tgt.m_20185_() + ux * ALONGSIDE_AHEAD * s - uz * side * ALONGSIDE_SIDE * s,
                    tgt.m_20186_(), tgt.m_20189_() + uz * ALONGSIDE_AHEAD * s + ux * side * ALONGSIDE_SIDE * s)
                    .m_82520_(ux * tSpeed * 4, 0, uz * tSpeed * 4), dy, see, 1.0);
        } else if (d <= bite * 0.9) {
            // Within 90% of bite reach the mob stops moving and only turns to face the target.
            mob.m_21573_().m_26573_();
            mob.setSteering(false);
            mob.wantFacing(mob.yawTo(tgt), 1);
        } else {
            chase(tgt, tgt.m_20182_(), dy, see, 1.0);
        }
    }

    /** 警戒中のプレイヤーにはすぐ襲わず様子をうかがう。様子見を続けたら true */
    private boolean prowl(LivingEntity tgt, double d, double dy, boolean see, double approach) {
        double wary = mob.wary();
        if (wary <= 0 || !(tgt instanceof Player)) {
            patience = 0;
            return false;
        }
        // 通常行動に移った後はしばらく様子見しない
        if (commit > 0) {
            commit--;
            return false;
        }
        int cticks = (int) VenamnesEntity.pv("commitTicks", 200);
        // 最近この相手に殴られたか、我慢の限界なら通常行動に移る
        if ((mob.m_21188_() == tgt && mob.f_19797_ - mob.m_21213_() < 40)
                || ++patience >= (int) Math.round(VenamnesEntity.pv("patienceTicks", 600) * wary)) {
            // Giving up sets commit, so the next cticks calls skip prowl. The limit scales with
            // wary: 600 × 0.5 gives up after 300 calls, and a hit from this target within 40 ticks
            // gives up at once.
            patience = 0;
            commit = cticks;
            return false;
        }
        // 0 means the target faces the mob, 180 that it faces away.
        float look = lookOff(tgt);
        // 背を向けて逃げる相手には hunt を仕掛ける
        if (look > VenamnesEntity.pv("backCone", 110) && approach >= VenamnesEntity.def("hunt").get("fleeSpeed", 0.12)
                && see && mob.m_20096_() && mob.picker().ready("hunt")) {
            // A target turned beyond backCone and fleeing at least hunt's fleeSpeed gets hunt at
            // once if the picker has it ready, then commits as if giving up.
            mob.setProwlMode(0);
            mob.setSteering(false);
            mob.startSkill(VenamnesEntity.def("hunt"), tgt);
            commit = cticks;
            return true;
        }
        // 見られている間はその場で向き合う
        if (look <= VenamnesEntity.pv("watchCone", 35) && tgt.m_142582_(mob)) {
            // Watched and seen by the target: stand still facing it in prowl mode 2.
            hold(tgt);
            mob.setProwlMode(2);
            return true;
        }
        // Otherwise creep in mode 1, closing at prowlSpeed only while farther than prowlFar·s, and
        // waiting in place once nearer.
        mob.setProwlMode(1);
        double s = mob.m_6134_();
        if (d > VenamnesEntity.pv("prowlFar", 24) * s) chase(tgt, tgt.m_20182_(), dy, see, VenamnesEntity.pv("prowlSpeed", 0.72));
        else hold(tgt);
        return true;
    }

    private void hold(LivingEntity tgt) {
        mob.m_21573_().m_26573_();
        mob.setSteering(false);
        mob.wantFacing(mob.yawTo(tgt), 1);
    }

    /** 相手の視線と自分への向きのずれ（0..180°、0=こちらを見ている） */
    float lookOff(LivingEntity tgt) {
        // atan2 of the target-to-mob offset, made a yaw by subtracting 90°, minus the target's
        // m_6080_, wrapped by Mth.m_14177_ and made absolute.
        return Math.abs(Mth.m_14177_((float) (Math.atan2(mob.m_20189_() - tgt.m_20189_(), mob.m_20185_() - tgt.m_20185_())
                * (180 / Math.PI)) - 90F - tgt.m_6080_()));
    }

    /** ダッシュ中: 相手の移動先を先読みして直進、通れないなら経路で追う */
    private void sprint(LivingEntity tgt, double d, double dy, boolean see) {
        // Lead in ticks grows with distance and caps at 20: d 3.5 gives 10, and 7 or more gives
        // 20. aim is the target moved by its velocity over that lead.
        double lead = Math.min(LEAD_MAX, d / 0.35);
        Vec3 aim = new Vec3(tgt.m_20185_() + tvx * lead, tgt.m_20186_(), tgt.m_20189_() + tvz * lead);
        // The clearance test is refreshed every 3 calls and reused in between.
        if (--sprintCheck <= 0) {
            sprintCheck = SPRINT_CHECK_EVERY;
            sprintClear = Math.abs(dy) <= STEER_DY
                    && ChaseSteer.clear(mob.m_9236_(), mob.m_20182_(), aim, mob.m_20205_() * 0.5, STEER_LOOK);
        }
        if (see && Math.abs(dy) <= STEER_DY && sprintClear) {
            mob.m_21573_().m_26573_();
            mob.setSteering(true);
            mob.setSteerSpeed(1.0);
            mob.m_21566_().m_6849_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 1.0);
        } else {
            mob.setSteering(false);
            straight = false;
            // see false keeps chase from choosing straight steering, so a blocked sprint falls
            // back to path following.
            chase(tgt, tgt.m_20182_(), dy, false, 1.0);
        }
    }

    private static double sq(double a) { return a * a; }

    private void chase(LivingEntity tgt, Vec3 goal, double dy, boolean see, double speed) {
        boolean plain = mob.devPlainChase();
        // While steerBan is positive, straight steering cannot be chosen.
        if (steerBan > 0) --steerBan;
        // Re-decided every 5 calls: it needs the target in sight, a height gap of at most 1.5 and
        // a clear line of up to 24 blocks.
        if (!plain && --steerCheck <= 0) {
            steerCheck = STEER_EVERY;
            straight = steerBan <= 0 && see && Math.abs(dy) <= STEER_DY
                    && ChaseSteer.clear(mob.m_9236_(), mob.m_20182_(), goal, mob.m_20205_() * 0.5, STEER_LOOK);
        }
        if (straight && !plain) {
            // Entering steering sets the stuck baseline to the current position.
            if (!mob.isSteering()) {
                stuckTicks = 0;
                stuckX = mob.m_20185_();
                stuckZ = mob.m_20189_();
            }
            mob.m_21573_().m_26573_();
            mob.setSteering(true);
            mob.setSteerSpeed(speed);
            mob.m_21566_().m_6849_(goal.f_82479_, goal.f_82480_, goal.f_82481_, speed);
            // スタック判定: 20tick で 0.5 ブロック未満しか動けなければ直進を一時禁止
            if (++stuckTicks >= STUCK_TICKS) {
                double mx = mob.m_20185_() - stuckX, mz = mob.m_20189_() - stuckZ;
                // A squared move under 0.25 means less than 0.5 blocks in 20 ticks; steering is
                // then banned for 60 calls and pathing takes over.
                if (mx * mx + mz * mz < 0.25) {
                    straight = false;
                    steerBan = STUCK_BAN;
                    mob.setSteering(false);
                }
                stuckTicks = 0;
                stuckX = mob.m_20185_();
                stuckZ = mob.m_20189_();
            }
            return;
        }
        if (mob.isSteering()) {
            mob.setSteering(false);
            // Zeroing repath on leaving steering makes the path get computed on this same call.
            repath = 0;
        }
        if (--repath > 0) return;
        if (plain) {
            // Dev plain mode skips steering and uses ChasePath.moveTo on a fixed 8-call interval.
            repath = REPATH;
            chase.moveTo(mob, tgt, speed);
            return;
        }
        if (!chase.repath(mob, tgt, speed, NODE_MULT)) {
            repath = 1; // 経路が取れなければ次 tick に再試行
            return;
        }
        // Over 16 blocks away (compared squared, against 256) the path is redone every 16 calls;
        // nearer targets every 8.
        repath = mob.m_20280_(tgt) > FAR * FAR ? REPATH_FAR : REPATH; // 遠いときは再経路の間隔を延ばす
    }
}
