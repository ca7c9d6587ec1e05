/*
 * Drives a four-legged runner's stop-and-go gait. Each runner tick, tickStopGo plans a dash
 * length, subtracts horizontal travel from it and, once it runs out on the ground with enough path
 * left, starts a random pause that gaitBoost turns into a zero speed multiplier. planDash can
 * shift the pause so it lands beside a two-block-tall solid column found by coverBeside. The
 * paused and run flags reach the client through synced entity data, where m_8119_ measures foot
 * offsets, feeds them to SpineWave and eases a crouch depth. A navigation override raises the step
 * limit only during path search and freezes stuck tracking while paused.
 */
package com.veltera.overgrownvegetation.entity.lizard;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;
import com.veltera.overgrownvegetation.entity.runner.LongBodyNavigation;
import com.veltera.overgrownvegetation.entity.runner.LongBodyRunner;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * 4本足トカゲ系の共通基盤。足は対角2対が交互で進む。
 * 走行は「助走→停止」の繰り返しで、速度は {@link LongBodyRunner#gaitBoost()} の乗数を
 * 停止/助走で切り替える形。
 */
public abstract class LizardRunner extends LongBodyRunner {

    /** 停止中フラグ（クライアントはシンクされた値で読む）。 */
    private static final EntityDataAccessor<Boolean> DATA_PAUSED =
        SynchedEntityData.m_135353_(LizardRunner.class, EntityDataSerializers.f_135035_);
    /** 今の助走を走りとして扱うか（サーバが書き、クライアントが読む）。 */
    private static final EntityDataAccessor<Boolean> DATA_RUN =
        SynchedEntityData.m_135353_(LizardRunner.class, EntityDataSerializers.f_135035_);

    /** 対角ペア交互（脚0と3、脚1と2が同じ組）。 */
    public static final int[] DIAGONAL_GROUPS =
        { 0, 1, 1, 0 };

    /** 助走開始時の速度倍率。 */
    static final double DASH_START = 0.4;
    /** 助走開始から全速になるまでのtick数。 */
    static final int DASH_RAMP_TICKS = 6;
    /** 止まる前の減速距離。 */
    static final double BRAKE_DIST = 0.9;
    /**
     * Lower bound of the braking factor: gaitBoost never scales below 0.3 of the ramped speed
     * before a pause, even when an overshoot leaves dashLeft at zero or below.
     */
    static final double BRAKE_MIN = 0.3;
    /** 経路の残りがこれ以上ある時だけ停止する。 */
    static final double FINISH_DIST = 2.5;
    /** 停止位置は予定距離の -1.5〜+2.5 の範囲で遮蔽の横に寄せる。無ければ通常停止。 */
    public static final double COVER_BEFORE = 1.5;
    /**
     * With the defaults, a planned 4-block dash considers cover stops whose path distance lies
     * between 2.5 and 6.5 blocks.
     */
    public static final double COVER_AFTER = 2.5;
    /** 遮蔽を探す横方向のずれ（ブロック）。 */
    static final int[] COVER_SIDE = { 2, 3 };

    /**
     * Ticks left in the current pause; any value above zero means paused, and both gaitBoost and
     * the navigation's stuck check read it.
     */
    private int pauseTicks;
    /** 次の停止までの残り助走。NaN=未計画。 */
    private double dashLeft = Double.NaN;
    /**
     * Ticks since the current dash was planned; gaitBoost ramps speed from it, so planDash resets
     * it to zero.
     */
    private int dashTicks;
    /** この助走の停止を遮蔽の横に計画したか。 */
    private boolean coverPlanned;
    /** 通した停止数（検証用）。 */
    public int pauses;
    /** 遮蔽の横での停止数（検証用）。 */
    public int coverPauses;

    /**
     * True only while the navigation's path search runs, so the raised step limit in m_274421_
     * never applies to actual movement.
     */
    private boolean pathing;
    /** 胴・尾・顔の動き。 */
    private final SpineWave spine = new SpineWave();
    /**
     * Per-leg forward offset from its home position in body-size units, refilled on the client
     * only while foot placement is ready.
     */
    private final double[] legFwd = new double[4];
    /**
     * Client-side pause count, raised each time the synced paused flag turns from false to true.
     */
    private int pauseCount;
    private boolean wasPaused;

    protected LizardRunner(EntityType<? extends LizardRunner> type, Level level) {
        super(type, level);
    }

    /* ---------- 種ごとの値 ---------- */

    /** 助走長の範囲（ブロック）。 */
    protected double dashMin() { return 3.0; }

    /**
     * Upper end of the dash length; planDash draws a random length between dashMin and dashMax.
     */
    protected double dashMax() { return 6.0; }

    protected int pauseMin() { return 10; }

    protected int pauseMax() { return 30; }

    /** 経路探索中の段差上限。 */
    protected float hopHeight() { return 2.0F; }

    /** この速度倍率以上の助走は走りとして扱う。 */
    protected double runModifier() { return 0.95; }

    /**
     * When true, pauses do not raise SpineWave's look channels, because m_8119_ then passes false
     * as the paused argument.
     */
    public boolean lookByAnimation() {
        return false;
    }

    /* 脚の組は対角ペア */
    @Override
    protected final int[] legGroups() {
        // Leg indices 0 and 3 share group 0 and legs 1 and 2 share group 1, so diagonal pairs move
        // together.
        return DIAGONAL_GROUPS;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both synced flags start false, so a fresh entity reads as neither paused nor running
        // until they are written.
        this.f_19804_.m_135372_(DATA_PAUSED, false);
        this.f_19804_.m_135372_(DATA_RUN, false);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // The navigation gets this class's long-body weights; its overrides below reach back into
        // this entity's pause and pathing state.
        LongBodyNavigation nav = new LongBodyNavigation(this, level, longBodyWeights(), () -> true) {
            @Override
            protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy,
                float followRange) {
                // Set around the parent path search so m_274421_ reports the higher step limit
                // while nodes are evaluated; finally clears it even if the search throws.
                LizardRunner.this.pathing = true;
                try {
                    return super.m_148222_(targets, regionOffset, offsetUpward, accuracy, followRange);
                } finally {
                    LizardRunner.this.pathing = false;
                }
            }

            @Override
            protected void m_6481_(Vec3 target) {
                // 停止中は詰まり判定を進めない（止まっているのを詰まりと見なさない）。
                if (LizardRunner.this.pauseTicks > 0) {
                    // While paused, the stuck-tracking time, position and target are refreshed and
                    // the parent check is skipped, so standing still for up to pauseMax ticks is
                    // not taken as being stuck and the check starts fresh when the dash resumes.
                    this.f_26503_ = LizardRunner.this.m_9236_().m_46467_(); // 最終更新時刻を現在に
                    this.f_26499_ = this.f_26498_;
                    this.f_26500_ = target;
                    return;
                }
                super.m_6481_(target);
            }
        };
        return nav;
    }

    /**
     * Example: with a parent limit of 0.6 and hopHeight 2.0, path search sees 2.0 while movement
     * keeps 0.6; a parent value above hopHeight wins either way.
     */
    @Override
    public float m_274421_() {
        // 経路探索中だけ段差上限を上げる。
        return this.pathing ? Math.max(this.hopHeight(), super.m_274421_()) : super.m_274421_();
    }

    /* ---------- 助走と停止 ---------- */

    @Override
    protected final void tickRunner() {
        // Stop-go state is updated before the subclass AI, so tickLizard already sees this tick's
        // pause and dash values.
        tickStopGo();
        tickLizard();
        // Debug hooks run only with DEV_HOOKS on and a custom name, whose text selects the hook.
        if (DEV_HOOKS && this.m_8077_()) {
            devHooks(this.m_7770_().getString());
        }
    }

    /** サブクラスの追加AI。 */
    protected void tickLizard() {
    }

    private void tickStopGo() {
        // During a pause nothing is subtracted from the dash; the pause ends when the count
        // reaches zero or the navigation reports done, and the NaN dashLeft makes the next moving
        // tick call planDash.
        if (this.pauseTicks > 0) {
            this.pauseTicks--;
            // 停止中は今の向きを保つ。
            this.wantFacing(this.m_146908_(), 3);
            if (this.pauseTicks == 0 || this.m_21573_().m_26571_()) {
                this.pauseTicks = 0;
                this.f_19804_.m_135381_(DATA_PAUSED, false);
                // 次の助走を計画し直す
                this.dashLeft = Double.NaN;
            }
            return;
        }
        // With no remaining path, while acting or in water the dash is dropped; gaitBoost then
        // returns the plain dashBoost multiplier with no ramp or braking.
        if (this.m_21573_().m_26571_() || this.isActing() || this.m_20069_()) {
            // 経路が無い・行動中・水中では助走を畳む
            this.dashLeft = Double.NaN;
            return;
        }
        if (Double.isNaN(this.dashLeft)) {
            this.planDash();
        }
        // Horizontal distance moved since the previous tick, from current and previous x and z;
        // height changes do not count toward the dash.
        double step = Math.sqrt(sq(this.m_20185_() - this.f_19854_) + sq(this.m_20189_() - this.f_19856_));
        this.dashLeft -= step;
        this.dashTicks++;
        // A dash only ends on the ground; in the air dashLeft keeps falling below zero and the
        // pause starts on landing.
        if (this.dashLeft <= 0.0 && this.m_20096_()) {
            // remainingPath stops summing just past 3.0, enough to compare with FINISH_DIST 2.5;
            // near the goal the dash becomes infinite instead, so no pause and no braking happen
            // before arrival.
            if (this.remainingPath(3.0) > FINISH_DIST) {
                this.pauseTicks = Mth.m_216271_(this.f_19796_,this.pauseMin(), this.pauseMax());
                this.f_19804_.m_135381_(DATA_PAUSED, true);
                this.pauses++;
                if (this.coverPlanned) {
                    this.coverPauses++;
                }
            } else {
                this.dashLeft = Double.POSITIVE_INFINITY; // 目的地まで止まらずに進む
            }
        }
    }

    /** 次の停止までの助走長を決め、近くに遮蔽があればその横で止まるよう調整する。 */
    private void planDash() {
        // Random base length between dashMin and dashMax, 3 to 6 blocks with the defaults.
        double len = Mth.m_216263_(this.f_19796_,this.dashMin(), this.dashMax());
        this.dashTicks = 0;
        // The run flag is fixed for the whole dash from the speed modifier at planning time; with
        // the default 0.95, a modifier of 1.0 marks a run.
        this.f_19804_.m_135381_(DATA_RUN, this.currentSpeedModifier() >= this.runModifier());
        this.coverPlanned = false;
        Path path = this.m_21573_().m_26570_();
        // Without a path the base length is used unchanged and no cover is sought.
        if (path == null) {
            this.dashLeft = len;
            return;
        }
        double travelled = 0.0;
        double bestAt = Double.NaN;
        double bestGap = Double.MAX_VALUE;
        // Distance runs from the current position through the remaining nodes, each taken at its
        // block centre and measured only in x and z.
        Vec3 prev = this.m_20182_();
        for (int i = path.m_77399_(); i < path.m_77398_(); i++) {
            Node p = path.m_77375_(i);
            Vec3 next = new Vec3(p.f_77271_ + 0.5, p.f_77272_, p.f_77273_ + 0.5);
            double seg = Math.sqrt(sq(next.f_82479_ - prev.f_82479_) + sq(next.f_82481_ - prev.f_82481_));
            // Nodes that coincide horizontally with the previous point add no distance and give no
            // direction, avoiding division by a near-zero segment.
            if (seg > 1.0E-4) {
                double ux = (next.f_82479_ - prev.f_82479_) / seg;
                double uz = (next.f_82481_ - prev.f_82481_) / seg;
                travelled += seg;
                if (travelled > len + COVER_AFTER) {
                    break;
                }
                // The cheap distance tests run before coverBeside's block lookups. Example: len 4
                // gives a window from 2.5 to 6.5; cover at 3.0 and at 5.0 tie on gap 1.0 and the
                // first stays because the compare is strict, while cover at 4.5 would win with gap
                // 0.5.
                if (travelled >= len - COVER_BEFORE && Math.abs(travelled - len) < bestGap && this.coverBeside(p.m_77288_(), ux, uz)) {
                    bestGap = Math.abs(travelled - len);
                    bestAt = travelled;
                }
            }
            prev = next;
        }
        if (!Double.isNaN(bestAt)) {
            // The pause is then set at the chosen node's path distance, which may be shorter or
            // longer than the random length.
            this.dashLeft = bestAt;
            this.coverPlanned = true;
        } else {
            this.dashLeft = len;
        }
    }

    public boolean coverBeside(BlockPos node, double ux, double uz) {
        // (px, pz) is the segment direction turned 90 degrees; for travel along +x it is (0, 1),
        // so cells at z offsets -2, -3, +2 and +3 are tested in that order.
        double px = -uz;
        double pz = ux;
        for (int sign = -1; sign <= 1; sign += 2) {
            for (int off : COVER_SIDE) {
                BlockPos ground =
                    BlockPos.m_274561_(node.m_123341_() + 0.5 + px * sign * off, node.m_123342_(), node.m_123343_() + 0.5 + pz * sign * off);
                // Cover needs the offset cell and the cell above it both to pass the solid test,
                // at the node's own height.
                if (this.solid(ground) && this.solid(ground.m_7494_())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean solid(BlockPos pos) {
        return this.m_9236_().m_8055_(pos).m_60838_(this.m_9236_(), pos);
    }

    /**
     * Returns 0 without a path; the loop stops once the sum passes cap, so the result can exceed
     * cap by one segment. Example: nodes one block apart with cap 3.0 give 4.0.
     */
    private double remainingPath(double cap) {
        Path path = this.m_21573_().m_26570_();
        if (path == null) {
            return 0.0;
        }
        double sum = 0.0;
        Vec3 prev = this.m_20182_();
        for (int i = path.m_77399_(); i < path.m_77398_() && sum <= cap; i++) {
            Node p = path.m_77375_(i);
            sum += Math.sqrt(sq(p.f_77271_ + 0.5 - prev.f_82479_) + sq(p.f_77273_ + 0.5 - prev.f_82481_));
            prev = new Vec3(p.f_77271_ + 0.5, p.f_77272_, p.f_77273_ + 0.5);
        }
        return sum;
    }

    /** 停止中はゼロ、助走は DASH_START から伸ばし、停止直前に落とす乗数。 */
    @Override
    protected final double gaitBoost() {
        // A pause yields zero whatever dashBoost returns.
        if (this.pauseTicks > 0) {
            return 0.0;
        }
        double s = 1.0;
        if (!Double.isNaN(this.dashLeft)) {
            // Example: three ticks into a dash s is 0.4 + 0.6 × 0.5 = 0.7; with dashLeft 0.45
            // braking scales it by max(0.3, 0.5), giving 0.35. An infinite dashLeft ramps but
            // never brakes.
            s = DASH_START + (1.0 - DASH_START) * Math.min(1.0, this.dashTicks / (double) DASH_RAMP_TICKS);
            if (this.dashLeft < BRAKE_DIST) {
                s *= Math.max(BRAKE_MIN, this.dashLeft / BRAKE_DIST);
            }
        }
        return s * this.dashBoost();
    }

    /** サブクラスが掛ける追加の倍率（既定 1.0）。 */
    protected double dashBoost() {
        return 1.0;
    }

    public boolean isPaused() {
        // サーバの私的フィールドではなくシンク値を返す
        return this.f_19804_.m_135370_(DATA_PAUSED);
    }

    /**
     * Reads the synced run flag written by planDash, so the client sees the same value.
     */
    public boolean isDashRun() {
        return this.f_19804_.m_135370_(DATA_RUN);
    }

    public int pauseCount() {
        return this.pauseCount;
    }

    public double dashLeft() {
        return this.dashLeft;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // m_5776_ is the client-side test; everything below only feeds client-side animation
        // state.
        if (!this.m_9236_().m_5776_()) {
            return;
        }
        FootPlanter plant = footPlanter();
        // 足の配置が揃うまでは脚のずれを使わない
        boolean steering = plant != null && plant.ready() && plant.legs() >= 4;
        // 各足の体前後方向のずれ（体幅で割り、ホーム位置との差を取る）
        if (steering) {
            // Body yaw in radians; (rx, rz) = (-sin, cos) is the body's forward direction on the
            // ground.
            float yaw = this.f_20883_ * (float)(Math.PI / 180.0);
            double rx = -Mth.m_14031_(yaw);
            double rz = Mth.m_14089_(yaw);
            double size = Math.max(this.m_6134_(), 0.05F);
            double[] home = this.legHomeFwd();
            for (int i = 0; i < 4; i++) {
                Vec3 v = plant.foot(i, 1.0F);
                // Each foot's horizontal offset from the entity is projected on the forward
                // direction and divided by size; subtracting the home value leaves 0 for a foot at
                // rest.
                double along = ((v.f_82479_ - this.m_20185_()) * rx + (v.f_82481_ - this.m_20189_()) * rz)
                    / size;
                this.legFwd[i] = along - home[i];
            }
        }
        // Forward speed per body size, the unit SpineWave and the crouch threshold compare
        // against.
        double speed = this.clientForwardSpeed() / Math.max(this.m_6134_(), 0.05F);
        boolean hop = this.isPaused();
        if (hop && !this.wasPaused) {
            this.pauseCount++;
        }
        this.wasPaused = hop;
        // Leg offsets reach the spine only with procedural legs and ready feet; otherwise null
        // keeps its bend target at zero.
        this.spine.tick(steering && this.proceduralLegs() ? this.legFwd : null, speed, hop && !this.lookByAnimation(), this.f_19797_);
        // 歩行中は体を少し沈める（開発用に名前に upright を含むと無効）。
        boolean upright = DEV_HOOKS && this.m_8077_() && this.m_7770_().getString().contains("upright");
        // Example: the default depth 0.3 at size 1 targets 0.3; with the 0.2 follow factor
        // crouchNow goes 0.06, 0.108, 0.1464 over three moving ticks from zero, and eases back the
        // same way once speed drops.
        double want = steering && this.proceduralLegs() && speed > 0.02 && !upright
            ? this.crouchDepth() * Math.max(this.m_6134_(), 0.05F)
            : 0.0;
        // crouchPrev keeps the last tick's value so crouch() can blend by partial tick.
        this.crouchPrev = this.crouchNow;
        this.crouchNow += (want - this.crouchNow) * CROUCH_FOLLOW;
    }

    /** 歩行中に体を沈める量（体幅比）。 */
    protected double crouchDepth() {
        return 0.3;
    }

    public double crouch(float partialTick) {
        return Mth.m_14139_(partialTick, this.crouchPrev, this.crouchNow);
    }

    static final double CROUCH_FOLLOW = 0.2;
    private double crouchNow;
    private double crouchPrev;

    public SpineWave spine() {
        return this.spine;
    }

    /* ---------- デバッグ（DEV_HOOKS 有効時、名前で切り替え） ---------- */

    private void devHooks(String name) {
        // A name starting with nostroll_run sends an idle lizard to a random land spot from
        // LandRandomPos with ranges 28 and 6, kept only if more than 16 blocks away (squared
        // distance over 256).
        if (name.startsWith("nostroll_run") && this.m_21573_().m_26571_()) {
            Vec3 spot = LandRandomPos.m_148488_(this, 28, 6);
            if (spot != null && spot.m_82557_(this.m_20182_()) > 256.0) {
                this.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.0);
            }
        }
        // A name containing trace logs position, step, pause, dash and cover counters every fifth
        // tick.
        if (name.contains("trace") && this.f_19797_ % 5 == 0) {
            double step = Math.sqrt(sq(this.m_20185_() - this.f_19854_) + sq(this.m_20189_() - this.f_19856_));
            OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                "LIZARD %s pos %.1f %.1f %.1f 速さ %.3f 止まり %d 残り %.2f 物陰 %s 止まった %d(物陰 %d)回る %.1f 経路 %s",
                name,
                this.m_20185_(),
                this.m_20186_(),
                this.m_20189_(),
                step,
                this.pauseTicks,
                this.dashLeft,
                this.coverPlanned,
                this.pauses,
                this.coverPauses,
                this.getTurnRate(),
                this.m_21573_().m_26571_() ? "なし" : "あり"));
        }
    }

    protected static double sq(double value) {
        return value * value;
    }
}
