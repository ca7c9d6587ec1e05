/*
 * Base class for long-bodied running monsters. Behaviours never set yaw directly: they call
 * wantFacing with a priority, and once per server tick tickTurn takes the winning request, eases a
 * turn speed toward it under maxTurnPerTick and writes the new heading to yaw, body and head.
 * TankMoveControl turns a move target into a TURN_MOVE request plus a forward speed scaled by the
 * cosine of the remaining angle; TankLookControl and m_21391_ feed TURN_LOOK and TURN_HUNT
 * requests into the same path. The server advances BodyBend and syncs it and the turn step through
 * entity data; the client replays the bend and drives a FootPlanter.
 */
package com.veltera.overgrownvegetation.entity.runner;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.DevNames;
import com.veltera.overgrownvegetation.entity.OvergrownNodeEvaluator;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 細長い胴体で走る敵の親。
 *
 * 受け持つのは、向きの追従(行動が変えるのはねらいの向きと速さだけ)、胴の曲げ、
 * 足を着かせること、カリングの面。
 */
public abstract class LongBodyRunner extends Monster {

    /**
     * Holds the turn step applied in the last server tick, rounded to 0.05 degrees; getTurnRate
     * reads it back.
     */
    private static final EntityDataAccessor<Float> DATA_TURN =
            SynchedEntityData.m_135353_(LongBodyRunner.class, EntityDataSerializers.f_135029_);
    /**
     * Holds the packed value returned by bend.serverTick each server tick; clients pass it to
     * bend.clientTick.
     */
    private static final EntityDataAccessor<Long> DATA_BEND =
            SynchedEntityData.m_135353_(LongBodyRunner.class, EntityDataSerializers.f_244073_);

    /**
     * Read once when the class loads; gates Perf timing, its periodic log line and the name-tag
     * diagnostics.
     */
    protected static final boolean DEV_HOOKS = Boolean.getBoolean("ov.devbridge");

    /** 見回しの向き */
    public static final int TURN_LOOK = 0;
    /** 注視相手への向き */
    public static final int TURN_HUNT = 1;
    /** 移動先の向き */
    public static final int TURN_MOVE = 2;
    /** 行動中も捨てられない向き */
    public static final int TURN_ACTION = 3;

    /**
     * Strolling only starts while some player is within this many blocks.
     */
    public static final double STROLL_RANGE = 64.0;
    /** 散歩を試みる間隔 */
    static final int STROLL_INTERVAL = 80;
    /** 散歩先の探索範囲(水平) */
    static final int STROLL_XZ = 12;
    /** 散歩先の探索範囲(垂直) */
    static final int STROLL_Y = 7;

    /**
     * NaN means no tracked heading yet: tickTurn then seeds it from the current yaw, and m_8107_
     * skips the early applyFacing. Teleports set it back to NaN.
     */
    private float heading = Float.NaN;
    /** 現在の曲がり角速度 (deg/tick) */
    private float turnSpeed;
    /**
     * Only meaningful while wantedPriority is 0 or more; tickTurn clears the priority at the end
     * of every turn step.
     */
    private float wantedYaw;
    // -1 はこの tick の向きの要求なし
    private int wantedPriority = -1;

    /**
     * Built in a field initializer, so bendFront and bendBack run on the subclass before its
     * constructor body; their results must not rely on the subclass's own instance fields.
     */
    private final BodyBend bend = new BodyBend(bendFront(), bendBack());
    @Nullable
    private FootPlanter footPlanter;
    /**
     * One row per leg, sized from legHomeLeft when the planter is built on the client; each row
     * starts null.
     */
    private double[][] legSolution;
    /**
     * Both start at -100 so the 2-tick freshness and 5-tick rendered checks fail until the first
     * mark.
     */
    private int legSolvedTick = -100;
    private int legsRenderedTick = -100;
    private boolean clientProceduralLegs;

    /**
     * The tank move and look controls replace the defaults here, after super, because they are
     * inner classes bound to this instance.
     */
    protected LongBodyRunner(EntityType<? extends LongBodyRunner> type, Level level) {
        super(type, level);
        this.moveControl = new TankMoveControl();
        this.lookControl = new TankLookControl();
        m_21441_(BlockPathTypes.WATER, -1.0F);
        m_21441_(BlockPathTypes.LEAVES, -1.0F);
        m_21573_().m_7008_(false);
    }

    // --- サブクラスが決めること ------------------------------------------------------------

    protected abstract double[] legHomeLeft();

    protected abstract double[] legHomeFwd();

    protected abstract int[] legGroups();

    protected abstract double[] bendFront();

    protected abstract double[] bendBack();

    protected abstract OvergrownNodeEvaluator.LongBody longBodyWeights();

    /** 向き速度追従の 1 tick あたりの上限 (deg/tick) */
    protected abstract float maxTurnPerTick();

    /** 向き速度追従の比例定数。大きくするほど追従が速い */
    protected float turnSmoothing() {
        // Example with maxTurn 10 and a steady 40-degree offset: turnSpeed goes 0, 3, 5.1, 6.57
        // and keeps closing 30% of the gap to 10 each tick.
        return 0.3F;
    }

    /** これを超える off では前へ進まず向き直りに専念する */
    protected float maxMoveOff() {
        // Example: 80 degrees left to turn gives zero forward speed; 60 degrees gives cos 60 =
        // half speed.
        return 70.0F;
    }

    /** off が大きい時の前進の下限。0 で off≥90° は停止 */
    protected float minTurnAdvance() {
        // Used as a floor under the cosine factor, and only when the remaining angle does not
        // exceed maxMoveOff.
        return 0.0F;
    }

    /** 移動速度の倍率。1 で普段どおり */
    protected double gaitBoost() {
        // Applied to the MOVE_TO speed only; the jumping branch sets speed without it.
        return 1.0;
    }

    /**
     * When true, strolling won't start, legs and bend freeze, and every turn request below
     * TURN_ACTION is dropped in tickTurn.
     */
    public boolean isActing() {
        return false;
    }

    // --- 計測 ------------------------------------------------------------------------------

    /** tick ごとの処理時間を集計する開発用の計測 */
    public static final class Perf {
        /**
         * Game time of the tick being summed; MIN_VALUE means nothing is pending.
         */
        private static long tick = Long.MIN_VALUE;
        /**
         * acc and mobsNow sum the current tick; the win fields cover the current 200-tick window;
         * worst, sum, ticks and mobs run until reset.
         */
        private static long acc;
        private static long worst;
        private static long sum;
        private static long ticks;
        private static long mobs;
        private static long mobsNow;
        private static long winWorst;
        private static long winSum;
        private static long winMobs;
        private static long winOver;

        /**
         * Calls sharing a time t add into one total; the first call with a new t flushes the
         * previous tick, so the latest tick is not counted until a later one begins.
         */
        static synchronized void add(long t, long ns) {
            if (t != tick) {
                flush();
                tick = t;
            }
            acc += ns;
            mobsNow++;
        }

        /**
         * Skips flushing when no tick is pending or no runner reported in it.
         */
        private static void flush() {
            if (tick == Long.MIN_VALUE || mobsNow == 0) {
                return;
            }
            worst = Math.max(worst, acc);
            sum += acc;
            winWorst = Math.max(winWorst, acc);
            winSum += acc;
            winMobs = Math.max(winMobs, mobsNow);
            // 5 ms を超えた tick の数
            if (acc > 5_000_000L) {
                winOver++;
            }
            ticks++;
            mobs = Math.max(mobs, mobsNow);
            // Every 200 counted ticks the window is logged and cleared along with the navigation
            // counters; the printed average divides by 200, so it is per tick, not per runner.
            if (DEV_HOOKS && ticks % 200 == 0) {
                OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                        "RUNNER_PERF %d tick まで: この 200 tick は最大 %d 体 平均 %.3f ms 最悪 %.3f ms"
                                + " 5 ms 超え %d tick(全体の最悪 %.3f ms)"
                                + "経路づくり %d 回 計 %.1f ms 1 回の最悪 %.2f ms 回り道 %d 回",
                        ticks, winMobs, winSum / 1e6 / 200, winWorst / 1e6, winOver, worst / 1e6,
                        LongBodyNavigation.pathCalls, LongBodyNavigation.pathNanos / 1e6,
                        LongBodyNavigation.pathWorst / 1e6, LongBodyNavigation.detourCalls));
                winOver = 0;
                winMobs = 0;
                winSum = 0;
                winWorst = 0;
                LongBodyNavigation.detourCalls = 0;
                LongBodyNavigation.pathWorst = 0;
                LongBodyNavigation.pathNanos = 0;
                LongBodyNavigation.pathCalls = 0;
            }
            acc = 0;
            mobsNow = 0;
        }


        /**
         * Clears the pending tick and run totals; the window counters are left as they are.
         */
        public static synchronized void reset() {
            tick = Long.MIN_VALUE;
            mobs = ticks = sum = worst = acc = mobsNow = 0;
        }

        /** 平均 ms・最悪 ms・tick 数・最大体数 */
        public static synchronized double[] stats() {
            // Average ms per counted tick, worst ms, tick count and most runners in one tick;
            // average is 0 when no tick was counted.
            return new double[] {ticks == 0 ? 0 : sum / 1e6 / ticks, worst / 1e6, ticks, mobs};
        }
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Navigation is built with this body's node weights and a condition that always returns
        // true.
        return new LongBodyNavigation(this, level, longBodyWeights(), () -> true);
    }

    @Override
    protected BodyRotationControl m_7560_() {
        return new TankBodyControl(this);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both synced values start at zero: no turn and a zero bend word.
        f_19804_.m_135372_(DATA_TURN, 0.0F);
        f_19804_.m_135372_(DATA_BEND, 0L);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence, so floating outranks strolling, which outranks both look
        // goals.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(6, new StrollGoal(this, strollSpeed()));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    /** 散歩の速度 */
    protected double strollSpeed() {
        return 0.8;
    }

    // --- 毎 tick ---------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Feet are only simulated on the client, after the base tick.
        if (m_9236_().m_5776_()) {
            tickFootPlanter();
        }
    }

    @Override
    public void m_8107_() {
        // The client branch skips the turn logic entirely; yaw arrives from the server.
        if (m_9236_().m_5776_()) {
            // クライアントは曲げを同期値から進めるだけ
            super.m_8107_();
            bend.clientTick(f_19804_.m_135370_(DATA_BEND));
            return;
        }
        long t0 = DEV_HOOKS ? System.nanoTime() : 0;
        // Reasserts the tracked heading on yaw, body and head before super runs its movement step.
        if (!Float.isNaN(heading)) {
            applyFacing();
        }
        super.m_8107_();
        // The bend advances even when dead, with legsFree false, so the synced value stays
        // current.
        f_19804_.m_135381_(DATA_BEND, bend.serverTick(this, legsFree()));
        if (m_6084_()) {
            // tickRunner runs before tickTurn, so wantFacing calls made there count in this same
            // tick.
            tickRunner();
            tickTurn();
        }
        if (DEV_HOOKS) {
            // The timed span covers the whole server step, including the base class work.
            Perf.add(m_9236_().m_46467_(), System.nanoTime() - t0);
        }
    }

    /** サーバ側で生きている間のサブクラスの毎 tick 処理 */
    protected void tickRunner() {}

    /** 足と曲げを動かしてよいか(死亡・騎乗・水中・行動中は止める) */
    protected boolean legsFree() {
        // Any of dead, riding, in water or acting stops legs and bend.
        return !m_21224_() && !m_20159_() && !m_20069_() && !isActing();
    }

    // --- A. 足 -----------------------------------------------------------------------------

    private void tickFootPlanter() {
        // Built lazily on the first client tick, calling the subclass geometry methods once and
        // configurePlanter once.
        if (footPlanter == null) {
            footPlanter = new FootPlanter(legHomeLeft(), legHomeFwd(), legGroups());
            legSolution = new double[legHomeLeft().length][];
            configurePlanter(footPlanter);
        }
        boolean free = legsFree();
        // 開発用: 名札で足の診断を切り替える
        String nameTag = DEV_HOOKS && m_8077_() ? m_7770_().getString() : "";
        if (nameTag.equals("keyed")) {
            free = false;
        }
        // 描画側が最近足を描いたときだけ足を進める
        boolean rendered = f_19797_ - legsRenderedTick <= 5;
        tunePlanter(footPlanter);
        footPlanter.tick(this, rendered && free, footScale());
        // Procedural legs need a positive planter weight at partial tick 1 and free legs.
        clientProceduralLegs = footPlanter.weight(1f) > 0f && free;
        if (nameTag.contains("gait") && footPlanter.ready()) {
            // 診断: 各足の前後位置と胴の高さを記録する
            float yawR = f_20883_ * Mth.DEG_TO_RAD;
            double sx = -Mth.m_14031_(yawR);
            double sz = Mth.m_14089_(yawR);
            StringBuilder legs = new StringBuilder();
            for (int i = 0; i < footPlanter.legs(); i++) {
                Vec3 f = footPlanter.foot(i, 1f);
                legs.append(String.format(Locale.ROOT, " %s%+.2f",
                        footPlanter.swinging(i) ? "^" : "_",
                        (f.f_82479_ - m_20185_()) * sx + (f.f_82481_ - m_20189_()) * sz));
            }
            OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                    "VEN_STEP t %d 速さ %.3f 手続き %s 足%s 胴 %+.3f",
                    f_19797_, clientForwardSpeed(), clientProceduralLegs,
                    legs, footPlanter.bodyWorldY(1f) - m_20186_()));
        }
        // Draws one particle 0.05 above each foot contact point.
        if (nameTag.equals("feet") && footPlanter.ready()) {
            // 診断: 足の接地点にパーティクルを出す
            for (int i = 0; i < footPlanter.legs(); i++) {
                Vec3 f = footPlanter.foot(i, 1f);
                m_9236_().m_7106_(ParticleTypes.f_123810_, f.f_82479_, f.f_82480_ + 0.05, f.f_82481_, 0.0, 0.0, 0.0);
            }
        }
    }

    /** 足の生成直後にサブクラスが設定を加える */
    protected void configurePlanter(FootPlanter p) {}

    /** 毎 tick の足の調整 */
    protected void tunePlanter(FootPlanter p) {}

    /** 足の幾何の拡縮係数 */
    protected double footScale() {
        return m_6134_();
    }

    @Nullable
    public FootPlanter footPlanter() {
        return footPlanter;
    }

    public double[][] legSolution() {
        return legSolution;
    }

    /** 直近 2 tick 以内に解いたか */
    public boolean legSolutionFresh() {
        // Example: marked at tick 100, fresh through tick 102.
        return f_19797_ - legSolvedTick <= 2;
    }

    /** 解いた tick を記録する */
    public void markLegSolution() {
        legSolvedTick = f_19797_;
    }

    /** 足を描いた tick を記録する */
    public void markLegsRendered() {
        legsRenderedTick = f_19797_;
    }

    /** 既定では足を傾けない */
    public double footPitch(int leg, float pt) {
        return 0.0;
    }

    /** クライアントで手続き的な足を使っているか */
    public boolean proceduralLegs() {
        return clientProceduralLegs;
    }

    // --- B. 曲げ -----------------------------------------------------------------------------

    public BodyBend bend() {
        return bend;
    }

    // --- C. 汎用転回 -------------------------------------------------------------------------

    /**
     * 行動が望む向きを優先度つきで渡す。同じ tick のより低い優先度の要求は無視される。
     */
    public void wantFacing(float yaw, int priority) {
        // Uses >=, so an equal priority later in the tick replaces the earlier one. Example:
        // TURN_MOVE then TURN_LOOK in one tick keeps the move yaw. Requests last one tick.
        if (priority >= wantedPriority) {
            wantedYaw = yaw;
            wantedPriority = priority;
        }
    }

    private void tickTurn() {
        // First turn after spawn or a teleport starts from the current yaw, so there is no jump.
        if (Float.isNaN(heading)) {
            heading = m_146908_();
        }
        // While acting, only TURN_ACTION requests survive.
        if (wantedPriority >= 0 && wantedPriority < TURN_ACTION && isActing()) {
            wantedPriority = -1;
        }
        float maxTurn = maxTurnPerTick();
        // With no request off is 0, so move is 0 and the heading holds while turnSpeed decays 30%
        // per tick.
        float off = wantedPriority >= 0 ? Mth.m_14177_(wantedYaw - heading) : 0.0F;
        float target = Mth.m_14036_(off, -maxTurn, maxTurn);
        turnSpeed += (target - turnSpeed) * turnSmoothing();
        // 残り角を追い越さない
        float move = Math.abs(turnSpeed) > Math.abs(off) ? off : turnSpeed;
        // Snaps the decayed speed to zero once negligible and nothing is requested.
        if (Math.abs(turnSpeed) < 1.0E-3F && wantedPriority < 0) {
            turnSpeed = 0.0F;
        }
        heading = Mth.m_14177_(heading + move);
        wantedPriority = -1;
        applyFacing();
        // 量子化して同期する
        f_19804_.m_135381_(DATA_TURN, Math.round(move * 20) / 20.0F);
    }

    private void applyFacing() {
        float yaw = heading;
        m_146922_(yaw);
        f_20883_ = yaw;
        f_20885_ = yaw;
    }

    /** 現在の曲がり角速度 (deg/tick) */
    public float getTurnRate() {
        return f_19804_.m_135370_(DATA_TURN);
    }

    // --- D. 切替点 ---------------------------------------------------------------------------

    /** 向きを即座にそろえる */
    public void snapFacing(float yaw) {
        // Sets every yaw-related field, including ones applyFacing leaves alone, and zeroes the
        // turn speed so no residual turn follows.
        heading = yaw;
        turnSpeed = 0.0F;
        m_146922_(yaw);
        f_19859_ = yaw;
        f_20883_ = yaw;
        f_20884_ = yaw;
        f_20885_ = yaw;
        f_20886_ = yaw;
    }

    @Override
    public void m_7678_(double x, double y, double z, float rotY, float rotX) {
        // Dropping the heading makes the next tickTurn reseed from the new yaw instead of turning
        // from the old spot.
        super.m_7678_(x, y, z, rotY, rotX);
        // 位置が飛んだので向きの追従をやり直す
        heading = Float.NaN;
        turnSpeed = 0.0F;
    }

    @Override
    public void m_21391_(Entity target, float maxYawDiff, float maxPitchDiff) {
        // Converts the atan2 angle to yaw by subtracting 90: a target straight along +z gives 90 -
        // 90 = 0. The pitch and yaw limits are ignored; the request competes at TURN_HUNT.
        wantFacing((float) (Mth.m_14136_(target.m_20189_() - m_20189_(), target.m_20185_() - m_20185_()) * Mth.RAD_TO_DEG) - 90.0F, TURN_HUNT);
    }

    // --- その他 -------------------------------------------------------------------------------

    /** クライアントで見た前向きの速さ */
    public double clientForwardSpeed() {
        // Movement since the previous position projected on the facing vector; backward motion
        // reports 0.
        float rad = m_146908_() * Mth.DEG_TO_RAD;
        return Math.max(0.0, (m_20185_() - f_19854_) * -Mth.m_14031_(rad) + (m_20189_() - f_19856_) * Mth.m_14089_(rad));
    }

    /** 半径内にプレイヤーが居るか */
    public boolean playerWithin(double radius) {
        // Compares squared distances against every player in the level, avoiding a square root.
        double r2 = radius * radius;
        for (Player p : m_9236_().m_6907_()) {
            if (p.m_20280_(this) <= r2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AABB m_6921_() {
        // Widens the box by cullingRadius on both horizontal axes and 0.5 vertically.
        double r = cullingRadius();
        return m_20191_().m_82377_(r, 0.5, r);
    }

    /** カリング用の箱の横の広がり */
    protected abstract double cullingRadius();

    @Override
    public int m_8132_() {
        // Also serves as the pitch clamp in TankLookControl.
        return 20;
    }

    // --- 移動制御 -----------------------------------------------------------------------------

    /** 向きは wantFacing に任せ、前進だけを決める移動制御 */
    final class TankMoveControl extends MoveControl {
        /**
         * True only on ticks where a MOVE_TO was consumed; read by currentSpeedModifier.
         */
        boolean moving;

        TankMoveControl() {
            super(LongBodyRunner.this);
        }

        @Override
        public void m_8126_() {
            LongBodyRunner self = LongBodyRunner.this;
            moving = operation == MoveControl.Operation.MOVE_TO;
            if (operation == MoveControl.Operation.MOVE_TO) {
                // The MOVE_TO is consumed at once, so forward motion continues only while
                // navigation keeps setting targets.
                operation = MoveControl.Operation.WAIT;
                double dx = wantedX - self.m_20185_();
                double dz = wantedZ - self.m_20189_();
                double dy = wantedY - self.m_20186_();
                double d = dx * dx + dy * dy + dz * dz;
                // Already at the target by squared distance: stop forward motion without any turn
                // request.
                if (d < 2.500000277905201E-7) {
                    self.m_21564_(0.0F);
                    return;
                }
                float want = (float) (Mth.m_14136_(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
                self.wantFacing(want, TURN_MOVE);
                // 前進の効き = 残り角の cos
                float off = Math.abs(Mth.m_14177_(want - self.m_146908_()));
                float speed = (float) (speedModifier * self.m_21133_(Attributes.f_22279_) * self.gaitBoost());
                self.m_7910_(speed);
                self.m_21564_(speed * (off > self.maxMoveOff()
                        ? 0.0F
                        : Math.max(Mth.m_14089_(off * (float) (Math.PI / 180)), self.minTurnAdvance())));
                self.m_21570_(0.0F);
                BlockPos pos = self.m_20183_();
                BlockState state = self.m_9236_().m_8055_(pos);
                VoxelShape shape = state.m_60742_(self.m_9236_(), pos, CollisionContext.m_82750_(self));
                // 目標が段差より高く近いとき、または足元の当たり判定に埋まっているとき跳ぶ
                if ((dy > self.getStepHeight() && dx * dx + dz * dz < Math.max(1.0F, self.m_20205_()))
                        || (!shape.m_83281_()
                                && self.m_20186_() < shape.m_83297_(Direction.Axis.Y) + pos.m_123342_()
                                && !state.m_204336_(BlockTags.f_13103_) && !state.m_204336_(BlockTags.f_13039_))) {
                    self.m_21569_().m_24901_();
                    operation = MoveControl.Operation.JUMPING;
                }
            } else if (operation == MoveControl.Operation.JUMPING) {
                self.m_7910_((float) (speedModifier * self.m_21133_(Attributes.f_22279_)));
                // Jumping speed holds until grounded, then returns to waiting.
                if (self.m_20096_()) {
                    operation = MoveControl.Operation.WAIT;
                }
            } else {
                // Any other operation stops both forward and sideways input.
                operation = MoveControl.Operation.WAIT;
                self.m_21564_(0.0F);
                self.m_21570_(0.0F);
            }
        }

        double speedModifier() {
            return speedModifier;
        }
    }

    /** 移動中の速度倍率(止まっていれば 0) */
    protected double currentSpeedModifier() {
        // Zero unless the tank control consumed a MOVE_TO this tick and the navigation check also
        // passes.
        return moveControl instanceof TankMoveControl tank
                && tank.moving && !m_21573_().m_26571_()
                ? tank.speedModifier() : 0.0;
    }

    /**
     * 見回しの yaw は wantFacing への要求として渡し、体ごと向きを変える。
     */
    final class TankLookControl extends LookControl {
        TankLookControl() {
            super(LongBodyRunner.this);
        }

        @Override
        public void m_8128_() {
            LongBodyRunner self = LongBodyRunner.this;
            // While the look timer runs, yaw becomes a TURN_LOOK request and pitch eases toward a
            // target clamped to plus or minus 20; otherwise pitch eases back to 0 at 5 degrees per
            // tick.
            if (f_186068_ > 0) {
                f_186068_--;
                m_180896_().ifPresent(yRot -> self.wantFacing(yRot, TURN_LOOK));
                m_180897_().ifPresent(xRot -> self.m_146926_(
                        m_24956_(self.m_146909_(), Mth.m_14036_(xRot, -self.m_8132_(), self.m_8132_()), f_24939_)));
            } else {
                self.m_146926_(m_24956_(self.m_146909_(), 0.0F, 5.0F));
            }
            // Head yaw is pinned to body yaw every tick.
            self.f_20885_ = self.m_146908_();
        }
    }

    /**
     * 体と頭の向きを常に yaw に合わせる。
     */
    static final class TankBodyControl extends BodyRotationControl {
        private final LongBodyRunner mob;

        TankBodyControl(LongBodyRunner mob) {
            super(mob);
            this.mob = mob;
        }

        @Override
        public void m_8121_() {
            // Body and head simply copy yaw; the turning itself happens in tickTurn.
            mob.f_20883_ = mob.m_146908_();
            mob.f_20885_ = mob.m_146908_();
        }
    }

    /** 近くにプレイヤーが居て行動していない時だけ歩く散歩 */
    public static class StrollGoal extends RandomStrollGoal {
        private final LongBodyRunner runner;

        public StrollGoal(LongBodyRunner runner, double speed) {
            super(runner, speed, STROLL_INTERVAL, false);
            this.runner = runner;

        }

        @Override
        public boolean m_8036_() {
            // A dev name check can veto strolling before any other test.
            if (DevNames.noStroll(runner)) {
                return false;
            }
            // The cheap acting and player checks run before the base class's interval roll.
            return !runner.isActing() && runner.playerWithin(STROLL_RANGE) && super.m_8036_();
        }

        @Override
        @Nullable
        protected Vec3 m_7037_() {
            // Searches 12 blocks horizontally and 7 vertically; a null result stands unless the
            // mob is in water.
            Vec3 pos = LandRandomPos.m_148488_(f_25725_, STROLL_XZ, STROLL_Y);
            if (pos == null && f_25725_.m_20072_()) {
                // 陸地が見つからず水中なら既定の探し方に任せる
                return super.m_7037_();
            }
            return pos;
        }
    }
}
