/*
 * Runs the saltimnes hunt as a tick-driven state machine. Each m_8037_ call counts down three
 * cooldowns and passes the current target to SpecialPacing. It then either advances the running
 * act through tickAct or, when idle and no leap is active, calls decide. decide picks a kick,
 * zigzag, pounce or approach from the target's position in the mob's local frame. Acts are entered
 * only through startAct and left through endAct, which releases any pin and clears victim, caught
 * and zigLeft. Leaps are planned by LeapPlanner with the POUNCE or ZIG spec and carried out by the
 * mob's LeapMotion, whose landed and airborne flags acts 1 and 9 poll.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.leap.LeapMotion;
import com.veltera.overgrownvegetation.entity.leap.LeapPlan;
import com.veltera.overgrownvegetation.entity.leap.LeapPlanner;
import com.veltera.overgrownvegetation.entity.leap.LeapSpec;

import java.util.EnumSet;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * サルティムネスの狩りAI。内部状態機械 {@code act} で:
 * <ul>
 *   <li>{@code act==0} 待機: ヘイト対象へ接近しつつ {@link #decide} で次の行動を決める</li>
 *   <li>{@code 1..4} 伏飛び+拘束噛みシーケンス</li>
 *   <li>{@code 5..7} 後脚キック</li>
 *   <li>{@code 8..10} ジグザグ（小ジャンプを繰り返してから伏飛び）</li>
 * </ul>
 * 必殺（ジグザグ）の出しどころは {@link SpecialPacing} に委譲。
 * 判定は mob の向きを基準にしたローカル座標（前後・横・高さ）。
 */
final class SaltimnesHuntGoal extends Goal {

    // ---- 伏飛び判定 ----
    /** 「前」とみなす水平角（視線との yaw 差）。 */
    static final float FRONT_DEG = 40f;
    /** 伏飛びを仕掛けうる距離（体の前端から）。 */
    static final double POUNCE_REACH = 6.0;

    // ---- 拘束判定（ローカル窓） ----
    /** 伏飛びの着地点を対象の手前に置く距離（×スケール）。 */
    static final double PIN_FORWARD = 2.2;
    /** 前方ウィンドウ [min,max]（×スケール）。 */
    static final double PIN_F_MIN = 0.6, PIN_F_MAX = 3.8;
    /** 横ウィンドウ（×スケール）。 */
    static final double PIN_LAT = 1.8;
    /** 高さウィンドウ（上下非対称）。 */
    static final double PIN_DY_MIN = -1.5, PIN_DY_MAX = 2.4;

    // ---- 後脚キック ----
    /** 後ろ方向の成功窓 [min,max]・横幅。 */
    static final double KICK_B_MIN = 3.6, KICK_B_MAX = 6.4, KICK_LAT = 3.0;
    /**
     * Kick timing in ticks: act 5 holds for KICK_WINDUP, act 6 calls kickBehind at its tick
     * KICK_HIT and lasts KICK, and act 7 recovers for KICK_RECOVER. KICK_COOLDOWN starts only
     * after that recovery.
     */
    static final int KICK_WINDUP = 11, KICK = 5, KICK_HIT = 2, KICK_RECOVER = 14;
    static final double KICK_PUSH = 1.6, KICK_LIFT = 0.45;

    // ---- 予備動作・長さ（ticks） ----
    static final int POUNCE_WINDUP = 19;
    /**
     * PIN is the bite-loop length, so every BITES tick (10, 19, 28, 37) falls inside it and an
     * uninterrupted pin lands four bites.
     */
    static final int PIN = 40, PIN_RECOVER = 18, POUNCE_RECOVER = 24;
    static final int ZIG_WINDUP = 23, ZIG_TOUCH = 6;

    // ---- 噛みタイミング ----
    static final int[] BITES = {10, 19, 28, 37};
    /**
     * The bite loop ends early once pinDamage reaches PIN_BREAK.
     */
    static final float BITE_DAMAGE = 4f, PIN_BREAK = 6f;

    // ---- クールダウン ----
    static final int POUNCE_COOLDOWN = 40, KICK_COOLDOWN = 40, MOVE_LEAP_COOLDOWN = 60;
    /** 隠れたまま待てる残り回数。 */
    static final int PATIENCE = 400;

    // ---- ジグザグ ----
    static final float ZIG_DEG = 40f;
    /**
     * ZIG_MIN and ZIG_MAX bound the centre-to-centre horizontal distance L[3], not the distance
     * from the body front. ZIG_STEP caps the length of each hop.
     */
    static final double ZIG_STEP = 4.5, ZIG_MIN = 6.0, ZIG_MAX = 13.0;

    // ---- 接近 ----
    static final double CHASE_SPEED = 0.9;
    /**
     * A closing leap fires only beyond LEAP_CLOSE_FROM and aims to leave LEAP_CLOSE_LEAVE to the
     * target. For example, at 20 blocks it tries min(13.5, LEAP.maxDist()).
     */
    static final double LEAP_CLOSE_FROM = 12.0, LEAP_CLOSE_LEAVE = 6.5;

    // ---- アクト ----
    static final int ACT_GIVE_UP = 300;

    // ---- ジャンプ仕様（体格・重力は SaltimnesEntity.LEAP から）----
    static final LeapSpec POUNCE = new LeapSpec(0.3, 9.0, 3.0, 6.0, 1.0, 4.0,
            SaltimnesEntity.LEAP.bodyFront(), SaltimnesEntity.LEAP.bodyBack(),
            SaltimnesEntity.LEAP.bodyHalfWidth(), SaltimnesEntity.LEAP.gravity(), 0, 0);
    static final LeapSpec ZIG = new LeapSpec(2.0, 7.0, 2.0, 4.0, 1.0, 3.0,
            SaltimnesEntity.LEAP.bodyFront(), SaltimnesEntity.LEAP.bodyBack(),
            SaltimnesEntity.LEAP.bodyHalfWidth(), SaltimnesEntity.LEAP.gravity(), 0, 0);

    private final SaltimnesEntity mob;
    private final SpecialPacing pacing = SpecialPacing.standard();

    /** 0=待機/接近, 1=伏飛び, 2=噛みループ, 3=拘束後の復帰, 4=伏飛び失敗の復帰, 5=キック溜め, 6=キック, 7=キック復帰, 8=ジグザグ溜め, 9=ジグザグ跳躍, 10=ジグザグ着地。 */
    private int act = 0;
    /**
     * The cooldowns count down every tick, including during acts, and 0 means ready. actTicks is
     * reset by startAct, so each act phase measures its own length.
     */
    private int actTicks, pounceCd, kickCd, leapCd;
    /**
     * patience is spent one per waiting decide and reaches 0 after 400 waits. repath counts down
     * to the next path request, and chaseTicks counts approach ticks for pacing.
     */
    private int patience = PATIENCE, chaseTicks, repath;
    /**
     * caught latches once the victim enters the pin window while airborne. launched records that
     * the pounce left the ground at all. zigSide is flipped after every hop attempt.
     */
    private boolean caught, zigSide, launched;
    private int zigLeft;
    float pinDamage;
    /** true なら次の判断で正面の対象へジグザグを優先する。 */
    boolean forceZig;

    /**
     * Set by startPounce or startZig and cleared by endAct.
     */
    @Nullable private LivingEntity victim;

    SaltimnesHuntGoal(SaltimnesEntity mob) {
        this.mob = mob;
        // Claims MOVE and LOOK, so other goals using those flags are blocked while this one runs.
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override public boolean m_8036_() { var t = mob.m_5448_(); return t != null && t.m_6084_(); }
    /**
     * An act in progress keeps the goal running even after the target is gone, so the act can
     * reach endAct and release any pin.
     */
    @Override public boolean m_8045_() { return act != 0 || m_8036_(); }
    @Override public boolean m_183429_() { return true; }

    @Override public void m_8041_() {
        if (act != 0) endAct();   // 途中のアクトを必ず畳む
        mob.m_21573_().m_26573_();
    }

    int act() {
        return act;
    }

    /**
     * Pacing and cooldowns are updated before the act check, so they advance on every tick
     * regardless of state.
     */
    @Override public void m_8037_() {
        LivingEntity v = mob.m_5448_();

        pacing.tick(v);
        if (pounceCd > 0) pounceCd--;
        if (kickCd > 0) kickCd--;
        if (leapCd > 0) leapCd--;

        if (act != 0) {
            actTicks++;
            // Any act lasting more than ACT_GIVE_UP ticks is cancelled together with its leap and
            // treated as a failed pounce.
            if (actTicks > ACT_GIVE_UP) {   // 長引いたアクトは打ち切る
                mob.leapMotion().cancel();
                endAct();
                pounceCd = POUNCE_COOLDOWN;
                return;
            }
            tickAct(v);
            return;
        }
        if (mob.leapMotion().active()) return;   // リープ中は介入しない
        if (v == null || !v.m_6084_()) return;
        decide(v);
    }

    // ===== 距離・角度（すべてローカル）=====

    private double[] local(LivingEntity v) {
        float r = mob.m_146908_() * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r), lx = -Mth.m_14089_(r), lz = -Mth.m_14031_(r);
        double dx = v.m_20185_() - mob.m_20185_(), dz = v.m_20189_() - mob.m_20189_();
        // L[0] is the offset projected onto the mob's facing vector, so it is positive in front
        // and negative behind. L[1] is the projection onto the perpendicular vector, and L[2] is
        // the height difference.
        return new double[] {dx * fx + dz * fz, dx * lx + dz * lz, v.m_20186_() - mob.m_20186_(),
                Math.sqrt(dx * dx + dz * dz)};   // 0=前,1=横,2=高,3=水平距離
    }

    private float yawTo(Vec3 t) {
        // Subtracts 90° so the result uses the same convention as the mob's own yaw in decide's
        // frontal test.
        return (float) (Mth.m_14136_(t.f_82481_ - mob.m_20189_(), t.f_82479_ - mob.m_20185_()) * Mth.RAD_TO_DEG) - 90f;
    }

    // ===== 思考 =====

    private void decide(LivingEntity v) {
        double[] L = local(v);
        double fwd = mob.frontReach();   // 体の前端までの距離
        // dist is measured from the body front, while L[3] is centre to centre. Pounce reach
        // therefore uses dist, and the zigzag range uses L[3].
        double dist = L[3] - fwd;
        // Frontal means the wrapped yaw difference to the target is at most FRONT_DEG, either
        // side.
        boolean frontal = Math.abs(Mth.m_14177_(yawTo(v.m_20182_()) - mob.m_146908_())) <= FRONT_DEG;

        // 隠れ中は、正面の射程内に入るか攻撃されるまで待つ
        if (mob.isHidden() && patience > 0 && !(frontal && dist <= POUNCE_REACH) && mob.m_21188_() != v) {
            patience--;
            return;
        }
        // Reached on every decide that gets past the wait, whether or not the mob is hidden.
        mob.breakCover();

        // 後脚キック（背後の窓に入ったら）
        if (kickCd == 0 && -L[0] >= KICK_B_MIN && -L[0] <= KICK_B_MAX
                && Math.abs(L[1]) <= KICK_LAT && Math.abs(L[2]) < 2.0) {
            startAct(5);
            pacing.onNormalAttack();   // 通常攻撃として数える
            return;
        }

        boolean zigRange = L[3] >= ZIG_MIN && L[3] <= ZIG_MAX;

        // 強制ジグザグ（正面にいる時だけ）
        if (forceZig && frontal) {
            forceZig = false;
            if (startZig(v)) return;
        }

        // 伏飛びの射程内: 条件が揃えばジグザグ、そうでなければ伏飛び
        if (frontal && pounceCd == 0 && dist <= POUNCE_REACH) {
            // roll itself requires ready, so a zigzag here also needs pacing to be ready.
            if (zigRange && pacing.roll(mob.m_217043_()) && startZig(v)) return;
            if (startPounce(v, POUNCE_WINDUP, 1)) { pacing.onNormalAttack(); return; }
            // startPounce failed without starting an act, so only a short retry delay is set.
            pounceCd = 20;   // 不発は短いクールで再挑戦
        }
        // 射程外でもジグザグ距離なら必殺を狙う
        if (frontal && pounceCd == 0 && zigRange && pacing.ready() && pacing.roll(mob.m_217043_())
                && startZig(v)) return;

        approach(v, L);
    }

    private void approach(LivingEntity v, double[] L) {
        mob.wantFacing(yawTo(v.m_20182_()), 1);
        if (++chaseTicks % 100 == 0) pacing.onNormalAttack();   // 追跡が続くと通常攻撃として数える

        // 遠い時は距離を詰めるジャンプ（クールダウン制）
        if (leapCd == 0 && L[3] > LEAP_CLOSE_FROM && mob.m_20096_()) {
            leapCd = MOVE_LEAP_COOLDOWN;
            Vec3 toV = new Vec3(v.m_20185_() - mob.m_20185_(), 0, v.m_20189_() - mob.m_20189_()).m_82541_();
            // The leap is skipped when the clamped distance falls below LEAP.minDist(), but leapCd
            // is already set, so the next closing leap waits either way.
            double d = Math.min(L[3] - LEAP_CLOSE_LEAVE, SaltimnesEntity.LEAP.maxDist());
            if (d >= SaltimnesEntity.LEAP.minDist() && mob.leapToward(
                    mob.m_20182_().m_82549_(toV.m_82490_(d)).m_193103_(Direction.Axis.Y, v.m_20186_())))
                return;
        }

        // 10tごとに再経路。経路で届かなければジャンプで越えを試す
        if (--repath <= 0) {
            repath = 10;
            // The path is re-requested every 10 ticks. A leap is tried when the request fails,
            // there is no path, or m_77403_ is false, but only if leapCd is 0 and the mob passes
            // its m_20096_ check.
            boolean pathOK = mob.m_21573_().m_5624_(v, CHASE_SPEED);
            Path p = mob.m_21573_().m_26570_();
            if ((!pathOK || p == null || !p.m_77403_()) && leapCd == 0 && mob.m_20096_()) {
                leapCd = MOVE_LEAP_COOLDOWN;
                Vec3 toV = new Vec3(v.m_20185_() - mob.m_20185_(), 0, v.m_20189_() - mob.m_20189_()).m_82541_();
                // 長い順に試し、最初に飛べた距離で跳ぶ
                for (double d : new double[] {Math.min(L[3], 9.0), 7.0, 5.0}) {
                    if (d < SaltimnesEntity.LEAP.minDist()) continue;
                    if (mob.leapToward(mob.m_20182_().m_82549_(toV.m_82490_(d)).m_193103_(Direction.Axis.Y, v.m_20186_()))) return;
                }
            }
        }
    }

    // ===== アクト =====

    private void startAct(int a) {
        // Every act change goes through here, so navigation is stopped and the mob's displayed act
        // is kept in step.
        act = a; actTicks = 0;
        mob.m_21573_().m_26573_();
        mob.setAct(a);
    }

    private void endAct() {
        if (mob.isPinning()) mob.releasePin();   // どの終わりかたでも組み付きは必ず解く
        act = 0; actTicks = 0; victim = null; caught = false; zigLeft = 0;
        mob.setAct(0);
    }

    /** 対象の手前へ伏飛びを計画して開始する。地上でない・水中・計画不可なら false。 */
    private boolean startPounce(LivingEntity v, int windup, int nextAct) {
        if (!mob.m_20096_() || mob.m_20069_()) return false;
        Vec3 to = new Vec3(v.m_20185_() - mob.m_20185_(), 0, v.m_20189_() - mob.m_20189_());
        double hd = to.m_82553_();
        // Guards against dividing by a near-zero distance when both entities share a position.
        Vec3 dir = hd < 0.001 ? new Vec3(0, 0, 1) : to.m_82490_(1 / hd);
        // The landing point is 2.2 × m_6134_() short of the target along the mob-to-target line.
        // For example, at scale 1 with the target 8 away, the mob lands 5.8 out.
        double sx = 2.2 * mob.m_6134_();   // 手前距離はスケールに追従
        Vec3 leapTo = new Vec3(v.m_20185_() - dir.f_82479_ * sx, v.m_20186_(), v.m_20189_() - dir.f_82481_ * sx);
        LeapPlan plan = LeapPlanner.plan(mob, leapTo, POUNCE);
        // No state is touched before the plan succeeds, so a false return leaves the goal idle.
        if (plan == null) return false;
        victim = v; caught = false; launched = false;
        // The direct pounce (nextAct 1) uses 12°, and the zigzag finisher (nextAct 11) uses 45°.
        float fromRot = nextAct == 1 ? 12f : 45f;
        mob.leapMotion().start(mob, plan, windup, 0, fromRot);
        startAct(nextAct);
        return true;
    }

    /**
     * Never fails, so decide's startZig branches always return, and the special is counted before
     * any hop is planned.
     */
    private boolean startZig(LivingEntity v) {
        victim = v;
        zigLeft = 2;
        zigSide = mob.m_217043_().m_188499_();
        startAct(8);
        pacing.onSpecial();   // 必殺として数える
        return true;
    }

    private boolean zigLeap(LivingEntity v) {
        float base = yawTo(v.m_20182_());
        for (int i = 0; i < 2; i++) {   // 片側がダメなら反対側へ
            // The hop is half the current distance, raised to ZIG.minDist() and capped at
            // ZIG_STEP. For example, a target 12 away gives half 6, which is capped to 4.5.
            double d = Math.min(ZIG_STEP, Math.max(ZIG.minDist(), Math.sqrt(mob.m_20280_(v)) * 0.5));
            float y = base + (zigSide ? ZIG_DEG : -ZIG_DEG);
            // Flipping inside the loop makes the second attempt mirror the first, and successive
            // hops alternate sides.
            zigSide = !zigSide;
            float r = y * Mth.DEG_TO_RAD;
            // The offset uses the same yaw-to-vector convention as local's forward axis, rotated
            // ±ZIG_DEG off the line to the target.
            Vec3 to = mob.m_20182_().m_82520_(-Mth.m_14031_(r) * d, 0, Mth.m_14089_(r) * d);
            LeapPlan plan = LeapPlanner.plan(mob, to, ZIG);
            if (plan != null) { mob.leapMotion().start(mob, plan, 1, 0, 60f); return true; }
        }
        // 両側とも計画できない（壁際など）
        return false;
    }

    private void tickAct(@Nullable LivingEntity v) {
        LeapMotion lm = mob.leapMotion();
        switch (act) {
            case 1 -> {   // 伏飛びの飛翔・着地
                // During leap phase 1 the body is turned toward the leap yaw.
                if (victim != null && lm.phase() == 1) mob.wantFacing(lm.yaw(), 3);
                if (lm.airborne()) launched = true;
                // 滞空中に拘束窓へ入ったら捕捉済み
                if (!caught && victim != null && lm.airborne() && inPinZone(victim)) caught = true;
                boolean landed = lm.consumeLanded();
                if (!landed && lm.active()) break;   // まだ飛んでいる
                // 一度も飛ばずに終わった
                if (!landed && !launched) { endAct(); pounceCd = POUNCE_COOLDOWN; return; }
                // A pin needs a catch in flight or the victim in the window at landing, plus the
                // m_6084_ check and mob.pin succeeding. Anything else goes to the failed-pounce
                // recovery in act 4.
                if (victim != null && (caught || inPinZone(victim)) && victim.m_6084_() && mob.pin(victim)) {
                    pinDamage = 0f; startAct(2);
                } else {
                    startAct(4);
                }
            }
            case 2 -> {   // 噛みループ
                LivingEntity pv = mob.pinned();
                // Stops the loop if the pinned entity is gone, fails m_6084_, or pinDamage has
                // reached PIN_BREAK. Recovery goes through act 3 with the pounce cooldown.
                if (pv == null || !pv.m_6084_() || pinDamage >= PIN_BREAK) {
                    mob.releasePin(); startAct(3); pounceCd = POUNCE_COOLDOWN;
                    return;
                }
                // Each BITES tick matches at most once, so there is exactly one bite per listed
                // tick. The damage comes from DesignData, with BITE_DAMAGE passed as its last
                // argument.
                for (int b : BITES) if (actTicks == b)
                    mob.bite(pv, (float) DesignData.actions().num("saltimnes", "bite", "damage",
                            BITE_DAMAGE));
                if (actTicks >= PIN) { mob.releasePin(); startAct(3); pounceCd = POUNCE_COOLDOWN; }
            }
            // A successful pin ends without setting the pounce cooldown here, because it was
            // already set when leaving act 2.
            case 3 -> { if (actTicks >= PIN_RECOVER) endAct(); }
            case 4 -> { if (actTicks >= POUNCE_RECOVER) { endAct(); pounceCd = POUNCE_COOLDOWN; } }
            case 5 -> { if (actTicks >= KICK_WINDUP) startAct(6); }   // キック溜め
            case 6 -> {   // キック
                if (actTicks == KICK_HIT) mob.kickBehind(KICK_B_MIN, KICK_B_MAX, KICK_LAT, KICK_PUSH, KICK_LIFT);
                if (actTicks >= KICK) startAct(7);
            }
            // kickCd starts only after the full kick sequence completes.
            case 7 -> { if (actTicks >= KICK_RECOVER) { endAct(); kickCd = KICK_COOLDOWN; } }
            case 8 -> {   // ジグザグ溜め
                if (victim != null) mob.wantFacing(yawTo(victim.m_20182_()), 3);
                if (actTicks >= ZIG_WINDUP) nextZig();
            }
            case 9 -> {   // ジグザグ跳躍
                // A landing flag or an ended leap both move on to act 10.
                if (!lm.consumeLanded() && lm.active()) break;   // 着地まで待つ
                startAct(10);
            }
            case 10 -> {   // ジグザグ着地
                if (victim != null) mob.wantFacing(yawTo(victim.m_20182_()), 3);
                if (actTicks >= ZIG_TOUCH) nextZig();
            }
            default -> endAct();   // 想定外の act
        }
    }

    /** 次のジグザグへ: 残回数があれば再ジャンプ、無ければ伏飛び。 */
    private void nextZig() {
        LivingEntity v = victim;
        // A target lost mid-sequence ends the act without a cooldown.
        if (v == null || !v.m_6084_()) { endAct(); return; }
        if (zigLeft > 0) {
            zigLeft--;
            // A failed hop zeroes zigLeft, so the sequence falls through to the finishing pounce
            // right away.
            if (zigLeap(v)) { startAct(9); return; }
            // どちらの側にも跳べない→伏飛びへ移る
            zigLeft = 0;
        }
        // The finishing pounce has a 1-tick windup. If it can't be planned, the failed-pounce
        // recovery follows.
        if (startPounce(victim, 1, 11)) { act = 1; }   // 見た目は act 11、処理は伏飛び(1)として進める
        else startAct(4);
    }

    /** 拘束窓に入っているか（前後・横はスケール比）。 */
    private boolean inPinZone(LivingEntity v) {
        double[] L = local(v);
        double s = mob.m_6134_();
        // Forward and lateral limits scale with m_6134_(), but height limits don't. For example,
        // at scale 1 a target 2 ahead, 1 aside and 0.5 above is inside the window.
        return L[0] >= PIN_F_MIN * s && L[0] <= PIN_F_MAX * s
                && Math.abs(L[1]) <= PIN_LAT * s && L[2] >= PIN_DY_MIN && L[2] <= PIN_DY_MAX;
    }

}
