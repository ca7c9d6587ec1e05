/*
 * AI goal that runs the entity's attack state machine and approach. Each tick it counts down the
 * bash and grab cooldowns. It then either advances the current action or, when idle with a living
 * target, picks the next move: shockwave first, then grab or bash, otherwise approach. Actions
 * chain through numbered states via startAct, which resets actTicks, stops navigation and mirrors
 * the state to the mob; endAct releases any hold and returns to idle. While approaching it may
 * hold a cover point beside a parasitized ally that shares its target.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 牺牲蛇的狩猎目标：冲撞(bash)、啃咬持握(grab/hold)、冲击波(shockwave)三种招式,
 * 以及跟随同目标的寄生友方站位掩护。
 */
final class ClipeimnesHuntGoal extends Goal {

    // 冲撞
    static final float BASH_DEG = 40.0F;
    /**
     * The reach and zone distances are multiplied by the mob's scale wherever they are used.
     */
    static final double BASH_REACH = 3.8;
    /** 冲撞判定区前向距离 : min / max */
    static final double BASH_F_MIN = 1.4;
    static final double BASH_F_MAX = 4.2;
    /** 冲撞判定区横向半宽(格) */
    static final double BASH_LAT = 1.8;
    /** 冲撞命中时的水平推力与上抬量 */
    static final double BASH_PUSH = 1.4;
    static final double BASH_LIFT = 0.35;
    // 啃咬
    static final float GRAB_DEG = 30.0F;
    static final double GRAB_REACH = 3.4;
    static final double GRAB_F_MIN = 1.0;
    static final double GRAB_F_MAX = 3.4;
    static final double GRAB_LAT = 1.2;
    static final double HOLD_FORWARD = 2.8;
    /** 每次挤压的默认伤害 */
    static final float SQUEEZE_DAMAGE = 2.33F;
    /** 每个持握周期内挤压的帧 */
    static final int[] SQUEEZES = {5, 15};
    /** 持握周期数 */
    static final int HOLD_LOOPS = 3;
    /** 持握累计值达到此即松口 */
    static final float HOLD_BREAK = 6.0F;
    /** 冲击波的发动角度与距离 */
    static final float RELEASE_DEG = 45.0F;
    static final double RELEASE_REACH = 6.0;
    // 冲击波
    static final double WAVE_REACH = 7.0;
    static final float WAVE_DEG = 45.0F;
    static final float WAVE_DAMAGE = 16.33F;
    static final double WAVE_PUSH = 2.0;
    static final double WAVE_LIFT = 0.5;
    /**
     * 目标距离 > {@link #GUARD_FAR} 或任一手持弓/弩/三叉戟时进入防御姿态。
     */
    static final double GUARD_FAR = 6.0;

    // 帧时序(tick)
    static final int LEAD = 3;
    /**
     * A bash is 15 windup ticks, then a 5-tick strike that hits on tick 2, then 14 recovery ticks.
     */
    static final int BASH_WINDUP = 15;
    static final int BASH = LEAD + 2;
    static final int BASH_HIT = 2;
    static final int BASH_RECOVER = LEAD + 11;
    /**
     * A grab is 19 windup ticks, then a 5-tick bite that catches on tick 3, then a hold of up to
     * 60 ticks (HOLD × HOLD_LOOPS).
     */
    static final int GRAB_WINDUP = 19;
    static final int GRAB = LEAD + 2;
    static final int GRAB_CATCH = LEAD;
    /**
     * Each 20-tick hold cycle squeezes on phases 5 and 15, giving at most six squeezes over three
     * cycles.
     */
    static final int HOLD = 20;
    static final int HOLD_RECOVER = LEAD + 19;
    static final int GRAB_RECOVER = LEAD + 13;
    /**
     * A shockwave is 17 windup ticks, then a 6-tick release that hits on tick 2, then 26 recovery
     * ticks.
     */
    static final int RELEASE_WINDUP = 17;
    static final int RELEASE = LEAD + 3;
    static final int RELEASE_HIT = 2;
    static final int RELEASE_RECOVER = LEAD + 23;

    // 节拍
    static final int BASH_COOLDOWN = 30;
    /**
     * Cooldowns drop by one on every goal tick, including ticks spent inside an action.
     */
    static final int GRAB_COOLDOWN = 120;
    /** 冲撞与啃咬都可用时选择啃咬的概率 */
    static final float GRAB_CHANCE = 0.35F;

    static final double CHASE_SPEED = 1.0;

    private final ClipeimnesEntity mob;
    /**
     * 当前动作:0 无;1/4 冲撞前摇(左右交替),2/5 冲撞,3/6 冲撞收招;
     * 7 啃咬前摇,8 啃咬,9 持握,10 持握后松口,11 啃咬收招;
     * 12 冲击波蓄力,13 冲击波,14 冲击波收招。
     */
    private int act = 0;
    /**
     * actTicks is incremented before tickAct runs. A new state therefore first sees 1, and a hit
     * frame of 2 falls on its second tick.
     */
    private int actTicks;
    private int bashCd;
    private int grabCd;
    /**
     * One countdown shared by both approach branches; navigation is reissued every 10 approach
     * ticks. It starts at 0, so the first approach paths at once.
     */
    private int repath;
    /**
     * Flips after each bash so consecutive bashes alternate between states 1 and 4.
     */
    private boolean nextLeft;
    /** 持握期间的累计值,达到 HOLD_BREAK 即松口 */
    float holdDamage;
    /** 下次决策强制使用的动作(0 为不强制),只生效一次 */
    int forceAct = 0;
    @Nullable
    private LivingEntity victim;
    /** 寻找友方的范围(格) */
    static final double COVER_RANGE = 24.0;
    /** 掩护点在友方→目标连线上的比例与上限(格) */
    static final double COVER_SHARE = 0.4;
    static final double COVER_MAX = 3.5;
    /** 离掩护点不超过此距离(格)即不再移动 */
    static final double COVER_NEAR = 1.2;
    static final int COVER_EVERY = 20;
    /** 友方与目标水平距离小于此(格)时不掩护 */
    static final double COVER_MIN_GAP = 4.0;
    /**
     * Starts at 0, so the first coverPoint call scans for an ally immediately.
     */
    private int coverScan;
    @Nullable
    private Mob ally;
    /**
     * Set by approach: true while heading to or holding a cover point.
     */
    boolean covering;

    ClipeimnesHuntGoal(ClipeimnesEntity mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        // A running action keeps the goal alive even after the target is lost, so the sequence can
        // finish.
        return act != 0 || m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8041_() {
        // 被打断时结束进行中的动作(含放开持握)
        if (act != 0) {
            // endAct is called only when an action is running, so stopping while idle has no hold
            // to release.
            endAct();
        }
        mob.setGuard(false);
        mob.m_21573_().m_26573_();
    }

    /** 当前动作 */
    int act() {
        return act;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (bashCd > 0) {
            bashCd--;
        }
        if (grabCd > 0) {
            grabCd--;
        }
        if (act != 0) {
            // During an action, decide is skipped entirely; a new move is picked only once act is
            // back to 0.
            actTicks++;
            tickAct();
            return;
        }
        if (target == null || !target.m_6084_()) {
            return;
        }
        decide(target);
    }

    /**
     * 目标相对自身的坐标:[0]=前向距离,[1]=横向偏移,[2]=高度差,[3]=水平距离。
     */
    double[] local(LivingEntity target) {
        // p[0] projects the horizontal offset onto the facing direction and p[1] onto its
        // perpendicular. A target 3 blocks straight ahead gives p[0]=3, p[1]=0, p[3]=3; p[3]
        // ignores height.
        float yawRad = mob.m_146908_() * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(yawRad);
        double fz = Mth.m_14089_(yawRad);
        double rx = -Mth.m_14089_(yawRad);
        double rz = -Mth.m_14031_(yawRad);
        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        return new double[] {
                dx * fx + dz * fz,
                dx * rx + dz * rz,
                target.m_20186_() - mob.m_20186_(),
                Math.sqrt(dx * dx + dz * dz) };
    }

    private float yawTo(LivingEntity target) {
        return (float) (Mth.m_14136_(
                target.m_20189_() - mob.m_20189_(), target.m_20185_() - mob.m_20185_()) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /**
     * 择招:冲击波优先;否则在啃咬与冲撞间选择;都不可用则追近。
     */
    private void decide(LivingEntity target) {
        double[] p = local(target);
        double scale = mob.m_6134_();
        float angle = Math.abs(Mth.m_14177_(yawTo(target) - mob.m_146908_()));
        // 强制招式只生效一次
        int forced = forceAct;
        forceAct = 0;
        // Shockwave needs charge ≥ 5, angle ≤ 45°, horizontal distance ≤ 6 × scale and height
        // difference < 2.5; forced 12 skips every condition. At scale 1.5 the reach is 9 blocks.
        if (forced == 12 || (mob.charge() >= 5 && angle <= RELEASE_DEG && p[3] <= RELEASE_REACH * scale
                && Math.abs(p[2]) < 2.5)) {
            startAttack(12, target);
            return;
        }
        // Grab needs its cooldown at 0, angle ≤ 30°, distance ≤ 3.4 × scale, height difference < 2
        // and a holdable target.
        boolean grab = grabCd == 0 && angle <= GRAB_DEG && p[3] <= GRAB_REACH * scale
                && Math.abs(p[2]) < 2.0 && ClipeimnesEntity.canHold(target);
        boolean bash = bashCd == 0 && angle <= BASH_DEG && p[3] <= BASH_REACH * scale
                && Math.abs(p[2]) < 2.5;
        // When only grab is possible it always wins. When bash is also possible, grab needs
        // devPreferGrab or a random roll below 0.35. Forced 7 starts a grab regardless.
        if (forced == 7 || (grab && (!bash
                || mob.devPreferGrab() || mob.m_217043_().m_188501_() < GRAB_CHANCE))) {
            startAttack(7, target);
            return;
        }
        // Only forced 1 overrides an unavailable bash; any other value falls back to approach.
        if (forced != 1 && !bash) {
            approach(target, p);
            return;
        }
        // 冲撞左右交替
        startAttack(nextLeft ? 4 : 1, target);
        nextLeft = !nextLeft;
    }

    /**
     * 追近:有可掩护的友方时走到掩护点并保持防御;否则直接追击目标。
     */
    private void approach(LivingEntity target, double[] p) {
        // Called on every approach tick, but allies are rescanned only every COVER_EVERY calls.
        Vec3 guard = coverPoint(target);
        mob.wantFacing(yawTo(target), 1);
        if (guard != null) {
            mob.setGuard(true);
            covering = true;
            if (--repath <= 0) {
                repath = 10;
                // Within 1.2 blocks (1.44 squared) of the cover point the mob stops instead of
                // pathing.
                if (guard.m_82557_(mob.m_20182_())
                        > COVER_NEAR * COVER_NEAR) {
                    mob.m_21573_().m_26519_(guard.f_82479_, guard.f_82480_, guard.f_82481_, CHASE_SPEED);
                } else {
                    mob.m_21573_().m_26573_();
                }
            }
            return;
        }
        covering = false;
        // Guard follows target distance and weapons only when there is no cover; covering always
        // guards.
        mob.setGuard(shouldGuard(target, p[3]));
        if (--repath <= 0) {
            repath = 10;
            mob.m_21573_().m_5624_(target, CHASE_SPEED);
        }
    }

    /**
     * 掩护点:每 COVER_EVERY 帧重选离目标最近的同目标寄生友方,
     * 取友方→目标连线上靠友方一侧的一点;无合适友方时返回 null。
     */
    @Nullable
    Vec3 coverPoint(LivingEntity target) {
        if (--coverScan <= 0) {
            coverScan = COVER_EVERY;
            ally = null;
            Mob best = null;
            double bestSq = Double.MAX_VALUE;
            // Candidates must be other living ParasitizedMobs, not Clipeimnes, and share this
            // target. The one closest to the target wins.
            for (Mob m : mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(COVER_RANGE),
                    other -> other != mob && other.m_6084_() && other instanceof ParasitizedMob
                            && !(other instanceof ClipeimnesEntity) && other.m_5448_() == target)) {
                double d = m.m_20280_(target);
                if (d < bestSq) {
                    bestSq = d;
                    best = m;
                }
            }
            ally = best;
        }
        // The cached ally is rechecked on every call, since it may die or change target between
        // scans.
        if (ally == null || !ally.m_6084_() || ally.m_5448_() != target) {
            return null;
        }
        Vec3 at = ally.m_20182_();
        Vec3 toTarget = target.m_20182_().m_82546_(at); // 友方→目标
        // Only horizontal distance is used, and the point keeps the ally's height.
        double dist = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);
        if (dist < COVER_MIN_GAP) {
            return null;
        }
        // The point lies min(3.5, 0.4 × dist) from the ally toward the target: dist 5 gives 2.0
        // and dist 10 gives 3.5. Below 4 there is no cover.
        double back = Math.min(COVER_MAX, dist * COVER_SHARE);
        return new Vec3(at.f_82479_ + toTarget.f_82479_ / dist * back, at.f_82480_,
                at.f_82481_ + toTarget.f_82481_ / dist * back);
    }

    /**
     * 目标距离 > GUARD_FAR,或任一手持远程武器时进入防御姿态。
     */
    static boolean shouldGuard(LivingEntity target, double dist) {
        // Both hands are checked, so an off-hand bow also triggers guard.
        return dist > GUARD_FAR || isRanged(target.m_21205_()) || isRanged(target.m_21206_());
    }

    /** 是否为弓、弩或三叉戟。 */
    private static boolean isRanged(ItemStack stack) {
        return stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem
                || stack.m_41720_() instanceof TridentItem;
    }

    private void startAttack(int kind, LivingEntity target) {
        this.victim = target;
        // Guard is dropped immediately so the attack is not started from a guarding stance.
        mob.dropGuardNow();
        startAct(kind);
    }

    private void startAct(int kind) {
        act = kind;
        actTicks = 0;
        mob.m_21573_().m_26573_();
        // 同步动作类型供表现层使用
        mob.setAct(kind);
    }

    private void endAct() {
        if (mob.isHolding()) {
            // Any hold still active is released with 0.3 when an action ends or is interrupted.
            mob.releaseHold(0.3);
        }
        act = 0;
        actTicks = 0;
        victim = null;
        mob.setAct(0);
    }

    /** 前摇期间持续转向目标 */
    private void face() {
        if (victim != null && victim.m_6084_()) {
            mob.wantFacing(yawTo(victim), 3);
        }
    }

    private void tickAct() {
        switch (act) {
            case 1, 4 -> {
                face();
                if (actTicks >= BASH_WINDUP) {
                    // act + 1 advances within a chain: 1→2→3 and 4→5→6.
                    startAct(act + 1);
                }
            }
            case 2, 5 -> {
                // An exact-tick test makes each hit fire once per state.
                if (actTicks == BASH_HIT) {
                    mob.bash(BASH_F_MIN, BASH_F_MAX, BASH_LAT,
                            BASH_PUSH, BASH_LIFT);
                }
                if (actTicks >= BASH) {
                    startAct(act + 1);
                }
            }
            case 3, 6 -> {
                if (actTicks >= BASH_RECOVER) {
                    endAct();
                    // The cooldown starts only after recovery, so bashes are at least 30 ticks
                    // apart beyond the full sequence.
                    bashCd = BASH_COOLDOWN;
                }
            }
            case 7 -> {
                face();
                if (actTicks >= GRAB_WINDUP) {
                    startAct(8);
                }
            }
            case 8 -> {
                // The catch is tried only on tick 3; a miss falls through to recovery state 11 at
                // tick 5.
                if (actTicks == GRAB_CATCH) {
                    LivingEntity target = victim;
                    // 目标在啃咬区内且成功持握则进入持握
                    if (target != null && target.m_6084_() && inGrabZone(target)
                            && mob.hold(target)) {
                        holdDamage = 0.0F;
                        startAct(9);
                        return;
                    }
                }
                if (actTicks >= GRAB) {
                    startAct(11);
                }
            }
            case 9 -> {
                LivingEntity held = mob.held();
                // The hold breaks if the held entity is gone or dead, or holdDamage reaches 6.
                // That leads to state 10 with its longer 22-tick recovery.
                if (held == null || !held.m_6084_() || holdDamage >= HOLD_BREAK) {
                    // 持握中断
                    mob.releaseHold(0.5);
                    startAct(10);
                    grabCd = GRAB_COOLDOWN;
                    return;
                }
                // 每个周期在 SQUEEZES 帧挤压
                int phase = actTicks % HOLD;
                for (int h : SQUEEZES) {
                    if (phase == h) {
                        // Squeeze damage comes from design data, with SQUEEZE_DAMAGE as the
                        // default.
                        mob.squeeze(held, (float) DesignData.actions().num(
                                "clipeimnes", "squeeze", "damage", SQUEEZE_DAMAGE));
                    }
                }
                if (actTicks >= HOLD * HOLD_LOOPS) {
                    // 持握周期耗完后松口
                    mob.releaseHold(0.3);
                    startAct(11);
                    grabCd = GRAB_COOLDOWN;
                }
            }
            case 10 -> {
                if (actTicks >= HOLD_RECOVER) {
                    endAct();
                }
            }
            case 11 -> {
                if (actTicks >= GRAB_RECOVER) {
                    endAct();
                    // After a full hold, grabCd is still counting down from 120 and stays. After a
                    // miss it is 0, so a 60-tick cooldown applies instead.
                    if (grabCd == 0) {
                        grabCd = 60;
                    }
                }
            }
            case 12 -> {
                face();
                if (actTicks >= RELEASE_WINDUP) {
                    startAct(13);
                }
            }
            case 13 -> {
                if (actTicks == RELEASE_HIT) {
                    mob.shockwave(WAVE_REACH, WAVE_DEG,
                            (float) DesignData.actions().num(
                                    "clipeimnes", "shockwave", "damage", WAVE_DAMAGE),
                            WAVE_PUSH, WAVE_LIFT);
                    // Charge is reset on the hit tick, so the next shockwave needs charge to build
                    // up again.
                    mob.resetCharge();
                }
                if (actTicks >= RELEASE) {
                    startAct(14);
                }
            }
            case 14 -> {
                // 冲击波后无冷却
                if (actTicks >= RELEASE_RECOVER) {
                    endAct();
                }
            }
            // An unknown act value ends the action instead of leaving the goal stuck.
            default -> {
                endAct();
            }
        }
    }

    private boolean inGrabZone(LivingEntity target) {
        double[] p = local(target);
        double scale = mob.m_6134_();
        // Grab zone: 1.0–3.4 × scale ahead, within 1.2 × scale sideways, and between 1.5 below and
        // 2.0 above.
        return p[0] >= GRAB_F_MIN * scale && p[0] <= GRAB_F_MAX * scale
                && Math.abs(p[1]) <= GRAB_LAT * scale && p[2] > -1.5 && p[2] < 2.0;
    }
}
