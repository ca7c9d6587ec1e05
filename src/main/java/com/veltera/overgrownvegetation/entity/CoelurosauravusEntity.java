/*
 * Drives a lizard mob through a synced mode machine with six modes: ground, climb, perch, glide,
 * dive and fall. On the ground, ClimbTrunkGoal now and then calls findTrunk, which collects log
 * columns and asks planClimb for a side with room to climb. The goal walks the mob there, and
 * startClimb switches it to climb. On the server, the movement override then sends each tick to
 * tickClimb, tickPerch or tickGlide, which move the mob by hand and change mode on reaching the
 * top, when the perch timer runs out, on landing or on hitting a wall. tickLizard counts
 * climbCooldown down while grounded. The client reads the mode to pick animations and eases a bank
 * angle from the turn rate.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.lizard.SimpleLizard;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * 滑空するトカゲ（コエロサウラウス）。
 *
 * <ul>
 *   <li><b>登攀</b>：地上で幹を見つけたら近寄り、幹に面して<b>垂直に登る</b>。
 *       登り切ったら{@link #PERCH_MIN}〜{@link #PERCH_MAX} tick とまり、幹と反対向きに<b>飛び立つ</b>。</li>
 *   <li><b>滑空</b>：進行方向に前進しつつゆっくり降下する。地面接触で <b>GROUND</b> に戻りクールダウン。</li>
 *   <li><b>急降下</b>：{@link #DIVE_HEIGHT} 以内に地面があれば急降下に移る。</li>
 *   <li>落下ダメージは受けない。壁に当たったら落下し、着地で <b>GROUND</b> に戻る。</li>
 * </ul>
 */
public class CoelurosauravusEntity extends SimpleLizard {

    public static final String ID = "coelurosauravus";

    /** 描画スケール。 */
    public static final float RENDER_SCALE = 1.0f;

    /** 1px（ブロック単位）。 */
    static final double PX = 0.0625;

    /** 静止時の脚の接地点（左方向・前方向）。 */
    static final double[] LEG_HOME_LEFT = {0.1875, -0.1875, 0.20625, -0.20625};
    /**
     * Both leg arrays line up by index, one entry per leg, so LEG_HOME_LEFT[i] and LEG_HOME_FWD[i]
     * together give one foot's rest point.
     */
    static final double[] LEG_HOME_FWD = {0.203125, 0.203125, -0.125, -0.125};

    /** 尾・首の曲げ強さ（前側／後側）。 */
    static final double[] BEND_FRONT = {0.3, 0.425, 0.53125, 0.625}, BEND_BACK = {0.2125, 0.4625, 0.7125, 0.95};

    /**
     * Reference walk and run speeds are handed to the SimpleLizard base through walkRef and
     * runRef.
     */
    static final double WALK_REF = 0.042, RUN_REF = 0.095;
    /** 登攀の標準速度。体高に比例する。 */
    static final double CLIMB_REF = 0.028;

    /** ジャンプ力。 */
    public static final double JUMP_STRENGTH = 0.62;
    /** 飛び立ち時に体を持ち上げる高さ（×体高）。 */
    public static final double CLIMB_TAIL = 0.975;

    /**
     * CLIMB_HEAD and CLIMB_REACH are not read anywhere in this class.
     */
    public static final double CLIMB_HEAD = 0.90625;
    public static final double CLIMB_REACH = 0.2125;

    /** 滑空・急降下の毎 tick の前進量と沈降量。 */
    public static final double GLIDE_FWD = 0.30;
    /**
     * A glide covers 0.30 forward per 0.060 down, a 5:1 path; getGlidePitch turns this into about
     * 11.3 degrees nose-down.
     */
    public static final double GLIDE_SINK = 0.060;
    public static final double DIVE_FWD = 0.22;
    /**
     * A dive covers 0.22 forward per 0.110 down, a 2:1 path, which is about 26.6 degrees
     * nose-down.
     */
    public static final double DIVE_SINK = 0.110;

    /** 急降下へ移行する地面までの距離。 */
    static final double DIVE_HEIGHT = 3.0;

    /** 滑空中の横ブレ（度）の上限と更新間隔。 */
    static final float GLIDE_DRIFT_MAX = 2.0f;
    /**
     * tickGlide picks a new drift for a random hold of 20 to 60 ticks.
     */
    static final int DRIFT_HOLD_MIN = 20, DRIFT_HOLD_MAX = 60;

    /** 登る幹の原木の段数の範囲。 */
    public static final int TRUNK_MIN = 4, TRUNK_MAX = 20;
    /** 登る距離の下限（ブロック）。これより短くしか登れない幹は登らない。 */
    static final double MIN_CLIMB = 2.0;

    /** 幹を探す範囲（水平・垂直）。 */
    static final int TRUNK_SEARCH = 10, TRUNK_SEARCH_Y = 3;

    /** とまる時間の範囲（登り切ってから飛び立つまで）。 */
    static final int PERCH_MIN = 60, PERCH_MAX = 200;

    /** 飛び立ち時の向きのばらつき（度）±。 */
    static final float LAUNCH_SPREAD = 50f;

    /** 次に幹を探すまでの待ち時間の範囲（tick）。 */
    static final int CLIMB_COOLDOWN_MIN = 400, CLIMB_COOLDOWN_MAX = 900;

    /** 地上で幹を探す確率の逆数（＝1/CLIMB_CHANCE）。 */
    static final int CLIMB_CHANCE = 80;

    /** 旋回率あたりの横傾きと、その上限（度）。 */
    static final float BANK_PER_TURN = 9f, BANK_MAX = 30f;

    // モード。同期してポーズ（climb/glide/dive）を選ぶ。
    /** 地上。 */
    public static final int MODE_GROUND = 0;
    /** 幹を上昇中。 */
    public static final int MODE_CLIMB = 1;
    /** 幹にとまる。 */
    public static final int MODE_PERCH = 2;
    /** 滑空。 */
    public static final int MODE_GLIDE = 3;
    /** 急降下。 */
    public static final int MODE_DIVE = 4;
    /** 落下中（着地で地上に戻る）。 */
    public static final int MODE_FALL = 5;

    /**
     * The mode is kept as a synced byte so the client can choose poses and bank from it; setMode
     * narrows the MODE_* int to a byte and mode() widens it back.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.m_135353_(CoelurosauravusEntity.class, EntityDataSerializers.f_135027_);

    private static final RawAnimation CLIMB = RawAnimation.begin().thenLoop("climb");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("glide");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("dive");

    /** 登攀・とまり中のみ非 null。 */
    @Nullable
    private Trunk trunk;
    /**
     * perchTicks counts down in tickPerch; launch fires when it reaches zero.
     */
    private int perchTicks;
    /**
     * driftHold counts down in tickGlide and is set to 0 by startGlide, so every glide draws a
     * fresh drift on its first tick.
     */
    private int driftHold;
    /**
     * climbCooldown starts at 400, so a new mob spends 400 ground ticks before ClimbTrunkGoal may
     * search.
     */
    private int climbCooldown = 400;
    /**
     * drift is the yaw offset in degrees, within plus or minus GLIDE_DRIFT_MAX, added while
     * gliding with no aim.
     */
    private float drift;
    /** true なら次の Goal 評価で確率判定を飛ばして幹を探す。 */
    private boolean searchNow;

    /** 各動作の回数（テスト用）。 */
    public int climbs, perches, launches, knocks, landings;

    /**
     * bankPrev and bankNow hold the last two client-tick bank values, which bank(partialTick)
     * blends between.
     */
    private float bankNow, bankPrev;
    /** Where the glide goal steers the glide; null keeps the own drift. */
    @Nullable private Vec3 glideAim;

    public CoelurosauravusEntity(EntityType<? extends CoelurosauravusEntity> pType, Level pLevel) {
        super(pType, pLevel);
        // 経験値報酬。
        this.xpReward = MobStats.xpReward(ID, 8);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID)
                .m_22268_(PortAttributes.JUMP_STRENGTH.get(), CoelurosauravusEntity.JUMP_STRENGTH);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the synced mode with MODE_GROUND as its starting value.
        f_19804_.m_135372_(DATA_MODE, (byte) MODE_GROUND);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // 機会的に登る Goal。幹を見つけたら近寄り、着いたら上昇状態へ移す。
        f_21345_.m_25352_(5, new ClimbTrunkGoal(this));
    }

    public int mode() {
        return f_19804_.m_135370_(DATA_MODE);
    }

    private void setMode(int mode) {
        f_19804_.m_135381_(DATA_MODE, (byte) mode);
    }

    /** 幹に貼り付いている状態（上昇中＋とまり）。 */
    public boolean climbing() {
        int m = mode();
        return m == MODE_CLIMB || m == MODE_PERCH;
    }

    /** 滑空・急降下の空中状態か。 */
    public boolean airborne() {
        int m = mode();
        return m == MODE_GLIDE || m == MODE_DIVE;
    }

    /** Same as {@link #airborne()}; the renderer's name. */
    public boolean isAirborne() {
        return airborne();
    }

    /** The glide goal's flight state: the MODE_* ids (0 ground, 1 climb, 2 perch, 3 glide, 4 dive). */
    public void setFlightState(int state) {
        // Clears glideAim when leaving glide and dive, so an old target cannot steer a later
        // glide.
        if (state != MODE_GLIDE && state != MODE_DIVE) glideAim = null;
        setMode(state);
    }

    /**
     * Steers the glide toward {@code target} (diving when {@code dive}); with no target it keeps its
     * own drift.
     */
    public void glideTowards(@Nullable Vec3 target, boolean dive) {
        glideAim = target;
        // On the ground the target is only stored, and the mode is left alone.
        if (airborne()) setMode(dive ? MODE_DIVE : MODE_GLIDE);
    }

    /** Nose-down pitch of the flight path in degrees: 5:1 gliding, 2:1 diving. */
    public float getGlidePitch() {
        // The pitch comes from atan2(sink, forward): atan2(0.060, 0.30) is about 11.31 degrees
        // when gliding and atan2(0.110, 0.22) is about 26.57 degrees when diving.
        return mode() == MODE_DIVE ? (float) Math.toDegrees(Math.atan2(DIVE_SINK, DIVE_FWD))
                : (float) Math.toDegrees(Math.atan2(GLIDE_SINK, GLIDE_FWD));
    }

    /** Bank (roll) in degrees from the turn rate. */
    public float getGlideRoll() {
        return bankNow;
    }

    /** 地上以外は専用の動作中。 */
    @Override
    public boolean isActing() {
        return mode() != MODE_GROUND;
    }

    /** 地上以外は rig の制御を切る。 */
    @Override
    public boolean rigsOff() {
        return mode() != MODE_GROUND;
    }

    /** 落下ダメージを受けない。 */
    @Override
    public boolean m_142535_(float pFallDistance, float pMultiplier, DamageSource pSource) {
        return false;
    }

    /** 地上・落下以外はサーバー側で独自に動かす。水中・騎乗中なら地上に戻す。 */
    @Override
    public void m_7023_(Vec3 pTravelVector) {
        int mode = mode();
        // On the client, and in the ground and fall modes, the normal movement runs. In fall, a
        // zero vector replaces the input so the mob drops without steering.
        if (m_9236_().m_5776_() || mode == MODE_GROUND || mode == MODE_FALL) {
            // 地上・落下は通常の移動（落下中は入力を止める）。
            super.m_7023_(mode == MODE_FALL ? Vec3.f_82478_ : pTravelVector);
            return;
        }
        // Water or riding cancels every custom mode and drops the trunk before normal movement
        // runs.
        if (m_20069_() || m_20159_()) {
            setMode(MODE_GROUND);
            trunk = null;
            super.m_7023_(pTravelVector);
            return;
        }
        switch (mode) {
            case MODE_CLIMB -> tickClimb();
            case MODE_PERCH -> tickPerch();
            // The default branch covers glide and dive; ground and fall have already returned
            // above.
            default -> tickGlide(mode == MODE_DIVE);
        }
    }

    /** 落下からの着地で地上に戻してクールダウンし、地上ではクールダウンを減らす。 */
    @Override
    protected void tickLizard() {
        // The mode is read once here, so on the tick the mob lands from a fall the cooldown is
        // reset but not yet decremented.
        int mode = mode();
        if (mode == MODE_FALL && (m_20096_() || m_20069_())) {
            setMode(MODE_GROUND);
            landings++;
            climbCooldown = cooldown();
        }
        if (mode == MODE_GROUND && climbCooldown > 0) {
            climbCooldown--;
        }
        // デバッグ：名前に climbnow を含むなら待機を無視して次の Goal 評価で幹を狙わせる。
        if (DEV_HOOKS && m_8077_() && m_7770_().getString().contains("climbnow")) {
            climbCooldown = 0;
        }
    }

    private int cooldown() {
        // Gives an inclusive range: 400 plus nextInt(501) yields 400 to 900 ticks.
        return CLIMB_COOLDOWN_MIN + f_19796_.m_188503_(CLIMB_COOLDOWN_MAX - CLIMB_COOLDOWN_MIN + 1);
    }

    // 幹の上昇

    private void tickClimb() {
        Trunk to = trunk;
        // stillThere checks the log at mid-body height, so a cut trunk makes the mob fall rather
        // than hang in the air.
        if (to == null || !to.stillThere(this)) {
            // 登っている幹を失った。
            fall();
            return;
        }
        wantFacing(to.yaw, 3);
        // 幹に向かったまま上へ進む（上限を越えない）。
        Vec3 v = new Vec3(0, Math.min(CLIMB_REF * Math.max(m_6134_(), 0.05f), to.topY - m_20186_()), 0);
        m_20334_(v.f_82479_, v.f_82480_, v.f_82481_);
        m_6478_(MoverType.SELF, v);
        // Pins x and z to the trunk side after the move so that collisions cannot push the mob off
        // the trunk.
        m_6034_(to.x, m_20186_(), to.z);
        // Fall distance is reset every tick on the trunk, so the climb builds up none.
        f_19789_ = 0;
        // A ceiling bump (f_19863_) ends the climb early in the same way as reaching topY; the
        // 0.001 margin absorbs floating-point rounding.
        if (f_19863_ || m_20186_() >= to.topY - 0.001) {
            // 上限か天井に着いたので、とまる。飛び立つのは時間を置いてから。
            m_20256_(Vec3.f_82478_);
            setMode(MODE_PERCH);
            perches++;
            // Inclusive range: 60 plus nextInt(141) gives a perch of 60 to 200 ticks.
            perchTicks = PERCH_MIN + f_19796_.m_188503_(PERCH_MAX - PERCH_MIN + 1);
        }
    }

    private void tickPerch() {
        Trunk to = trunk;
        if (to == null || !to.stillThere(this)) {
            fall();
            return;
        }
        wantFacing(to.yaw, 3);
        m_20256_(Vec3.f_82478_);
        m_6034_(to.x, m_20186_(), to.z); // とまり中はその場に固定する
        f_19789_ = 0;
        // Pre-decrement, so a perchTicks of 60 launches on the 60th perch tick.
        if (--perchTicks <= 0) {
            launch();
        }
    }

    /** 幹と反対向き（ばらつき付き）に飛び立つ。 */
    private void launch() {
        Trunk to = trunk;
        // The trunk is cleared before the glide begins, so the climbing state ends here.
        trunk = null;
        // The launch yaw is the trunk-facing yaw turned 180 degrees plus a uniform spread of ±50
        // degrees. For example, a trunk yaw of 90 gives a launch yaw between 220 and 320 before
        // wrapping.
        float yaw = Mth.m_14177_(to == null ? m_146908_() : to.yaw + 180f + (f_19796_.m_188501_() * 2f - 1f) * LAUNCH_SPREAD);
        // 幹から少し離して持ち上げた位置が空いていれば、そこへ移す。
        double h = Math.max(m_6134_(), 0.05f);
        double rad = yaw * Mth.DEG_TO_RAD;
        // The new spot is GLIDE_FWD ahead along the launch yaw and CLIMB_TAIL × h higher, using
        // the same (-sin, cos) forward vector as tickGlide.
        Vec3 hip = new Vec3(m_20185_() - Mth.m_14031_((float) rad) * GLIDE_FWD, m_20186_() + CLIMB_TAIL * h, m_20189_() + Mth.m_14089_((float) rad) * GLIDE_FWD);
        // The bounding box is moved by the offset and tested for room; if it is blocked the mob
        // launches from where it is.
        if (m_9236_().m_45756_(this, m_20191_().m_82383_(hip.m_82546_(m_20182_())))) {
            m_146884_(hip);
        }
        startGlide(yaw);
        launches++;
    }

    public void startGlide(float yaw) {
        // Stops the current path and sets fall distance to 0 before entering glide, and driftHold
        // = 0 forces a new drift draw.
        m_21573_().m_26573_();
        snapFacing(yaw);
        driftHold = 0;
        f_19789_ = 0;
        setMode(MODE_GLIDE);
    }

    // 滑空・急降下

    /** 向きを少し揺らしながら前進・沈降する。地面に着いたら地上、壁に当たったら落下、地面が近ければ急降下へ移る。 */
    private void tickGlide(boolean dive) {
        // 横ブレを一定時間ごとに選び直す。急降下中は付けない。
        if (--driftHold <= 0) {
            driftHold = DRIFT_HOLD_MIN + f_19796_.m_188503_(DRIFT_HOLD_MAX - DRIFT_HOLD_MIN + 1);
            drift = (f_19796_.m_188501_() * 2f - 1f) * GLIDE_DRIFT_MAX;
        }
        // The drift is zeroed each dive tick, so a dive runs straight along the current yaw.
        if (dive) {
            drift = 0f;
        }
        float yaw = m_146908_();
        // With an aim, the wanted yaw is atan2(dz, dx) in degrees minus 90, which matches the
        // (-sin, cos) forward vector below; without one it is the current yaw plus drift.
        wantFacing(glideAim != null ? (float) (Mth.m_14136_(glideAim.f_82481_ - m_20189_(), glideAim.f_82479_ - m_20185_()) * (180F / (float) Math.PI)) - 90F : yaw + drift, 3);
        double fwd = dive ? DIVE_FWD : GLIDE_FWD, sink = dive ? DIVE_SINK : GLIDE_SINK;
        // Velocity uses the yaw read before wantFacing, so the steering asked for here does not
        // feed into this tick's motion.
        float rad = yaw * Mth.DEG_TO_RAD;
        Vec3 v = new Vec3(-Mth.m_14031_(rad) * fwd, -sink, Mth.m_14089_(rad) * fwd);
        m_20256_(v);
        m_6478_(MoverType.SELF, v);
        f_19789_ = 0;
        // Landing is checked before the wall and the dive, so touching ground always wins. The
        // landing keeps half the horizontal speed and zero vertical speed.
        if (m_20096_()) {
            // 着地。速度を落としてクールダウンする。
            setMode(MODE_GROUND);
            m_20334_(v.f_82479_ * 0.5, 0, v.f_82481_ * 0.5);
            landings++;
            climbCooldown = cooldown();
        } else if (horizontalCollision) {
            // 壁に当たったら落下する。
            fall();
            knocks++;
        } else if (!dive && groundWithin(DIVE_HEIGHT)) {
            setMode(MODE_DIVE);
        }
    }

    private void fall() {
        trunk = null;
        // Horizontal speed is zeroed and any upward speed is dropped; downward speed is kept.
        m_20334_(0, Math.min(0, m_20184_().f_82480_), 0); // 上向きの速度を捨てて落下させる
        setMode(MODE_FALL);
    }

    private boolean groundWithin(double distance) {
        AABB box = m_20191_();
        // Tests a slab of the given depth directly below the box; if it is not free, ground lies
        // within that distance.
        return !m_9236_().m_45756_(this, new AABB(box.f_82288_, box.f_82289_ - distance, box.f_82290_, box.f_82291_, box.f_82289_, box.f_82293_));
    }

    // 登る幹

    /**
     * 登る幹。
     *
     * @param base      幹の最下段
     * @param logs      原木の段数
     * @param startY    登り始める高さ
     * @param yaw       幹に面する体の向き
     * @param topY      登れる上限の高さ
     */
    public record Trunk(BlockPos base, int logs, double x, double z, double startY, float yaw, double topY) {
        /** 体の中ほどの高さに、幹の原木が残っているか。 */
        boolean stillThere(CoelurosauravusEntity shell) {
            // h is floored at 0.05, and 1.88125 × h serves as the body height across this class.
            double h = Math.max(shell.m_6134_(), 0.05f);
            // The mid-body block row is clamped to the trunk's log rows, so a mob above the top
            // log still checks the top log.
            int y = Mth.m_14045_(Mth.m_14107_(shell.m_20186_() + 1.88125 * h * 0.5), base.m_123342_(), base.m_123342_() + logs - 1);
            return isLog(shell.m_9236_().m_8055_(new BlockPos(base.m_123341_(), y, base.m_123343_())));
        }
    }

    static boolean isLog(BlockState s) {
        return s.m_204336_(BlockTags.f_13106_);
    }

    /** 幹の最下段について、体が垂直に登れる側面を<b>四方から</b>探す。 */
    @Nullable
    public Trunk planClimb(BlockPos base) {
        Level level = m_9236_();
        // base must be a log with no log below it, meaning the bottom of a column.
        if (!isLog(level.m_8055_(base)) || isLog(level.m_8055_(base.m_7495_()))) {
            return null;
        }
        // 最下段の下に足場がなければ登らない。
        if (level.m_8055_(base.m_7495_()).m_60812_(level, base.m_7495_()).m_83281_()) {
            return null;
        }
        int logs = 0;
        // Counting stops one past TRUNK_MAX, so a column taller than 20 logs is detected and
        // rejected below.
        while (logs <= TRUNK_MAX && isLog(level.m_8055_(base.m_6630_(logs)))) {
            logs++;
        }
        if (logs < TRUNK_MIN || logs > TRUNK_MAX) {
            return null;
        }
        double h = Math.max(m_6134_(), 0.05f), w = m_20205_() * 0.5, height = 1.88125 * h;
        // maxY is the highest feet height at which the body still fits beside the logs plus one
        // block. For example, 6 logs with h = 0.4 give a height of 0.7525 and a maxY of baseY +
        // 6.2475.
        double baseY = base.m_123342_(), maxY = baseY + logs + 1.0 - height;
        // 空きを刻みごとに調べ、とまる高さを<b>できるだけ高く</b>する
        final double step = 0.25;
        // 今いる位置に近い側面から試す。
        List<Direction> dirs = new ArrayList<>(Direction.Plane.HORIZONTAL.m_122557_().toList());
        // The four sides are sorted by squared distance from the mob to the neighbouring block
        // centre, so the nearest side is tried first.
        dirs.sort(Comparator.comparingDouble((Direction d) -> {
            double dx = base.m_123341_() + 0.5 + d.m_122429_() - m_20185_(), dz = base.m_123343_() + 0.5 + d.m_122431_() - m_20189_();
            return dx * dx + dz * dz;
        }));
        for (Direction side : dirs) {
            // The side centre sits 0.5 + w + 0.02 from the log's centre, so the body touches the
            // log face with a 0.02 gap.
            double cx = base.m_123341_() + 0.5 + side.m_122429_() * (0.5 + w + 0.02);
            double cz = base.m_123343_() + 0.5 + side.m_122431_() * (0.5 + w + 0.02);
            AABB enter = new AABB(cx - w, baseY, cz - w, cx + w, baseY + m_20206_(), cz + w);
            // A side is usable only if the body fits at the base and there is something solid
            // within 0.2 below, so the mob starts standing.
            if (level.m_45756_(this, enter) && !level.m_45756_(this, enter.m_82386_(0, -0.2, 0))
                    && level.m_45756_(this, new AABB(cx - w, baseY, cz - w, cx + w, baseY + height, cz + w))) {
                double topY = baseY;
                // topY climbs in 0.25 steps while each higher body box stays free, so it stops
                // under the first branch or leaf. In the 6-log example it reaches baseY + 6.0.
                while (topY + step <= maxY && level.m_45756_(this, new AABB(cx - w, topY + step, cz - w, cx + w, topY + step + height, cz + w))) {
                    topY += step;
                }
                // 登る距離が短すぎる側面は使わない
                if (topY - baseY < MIN_CLIMB) {
                    continue;
                }
                // 幹に面する向きで登る
                return new Trunk(base.m_7949_(), logs, cx, cz, baseY, side.m_122424_().m_122435_(), topY);
            }
        }
        return null;
    }

    /** 周りの幹の最下段を探し、近い順に登れるものを返す。 */
    @Nullable
    Trunk findTrunk() {
        BlockPos here = m_20183_();
        List<BlockPos> bases = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans a 21 × 21 × 7 box, 3087 positions, around the mob.
        for (int dx = -TRUNK_SEARCH; dx <= TRUNK_SEARCH; dx++) {
            for (int dz = -TRUNK_SEARCH; dz <= TRUNK_SEARCH; dz++) {
                for (int dy = -TRUNK_SEARCH_Y; dy <= TRUNK_SEARCH_Y; dy++) {
                    pos.m_122178_(here.m_123341_() + dx, here.m_123342_() + dy, here.m_123343_() + dz);
                    if (isLog(m_9236_().m_8055_(pos)) && !isLog(m_9236_().m_8055_(pos.m_7495_()))) {
                        // m_7949_ makes an immutable copy of the mutable position, which is needed
                        // because pos is reused every loop.
                        bases.add(pos.m_7949_());
                    }
                }
            }
        }
        bases.sort(Comparator.comparingDouble(b -> b.m_123331_(here)));
        // 近い順に最大6つまで試す
        for (int i = 0; i < bases.size() && i < 6; i++) {
            Trunk found = planClimb(bases.get(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void startClimb(Trunk target) {
        m_21573_().m_26573_();
        trunk = target;
        // The mob is never lowered below its current height when snapped onto the trunk side.
        m_6034_(target.x, Math.max(m_20186_(), target.startY), target.z);
        m_20256_(Vec3.f_82478_);
        // 幹に面する向きへすぐ向ける
        snapFacing(target.yaw);
        setMode(MODE_CLIMB);
        climbs++;
    }

    /** デバッグ表示用の Goal の状態。 */
    String goalNote = "まだ";

    public String debugGoal() {
        return goalNote + " 待ち " + climbCooldown;
    }

    /** デバッグ用。次の Goal 評価で幹を探させる。 */
    public void readyToClimb() {
        // Clearing the cooldown and setting searchNow lets the next canUse skip the random roll.
        climbCooldown = 0;
        searchNow = true;
    }

    /** 登り中／とまり中の幹（なければ null）。 */
    @Nullable
    public Trunk trunk() {
        return trunk;
    }

    /** 機会的に登る。地上で低頻度に幹を探し、見つけたら近寄って登る。 */
    static final class ClimbTrunkGoal extends Goal {
        private final CoelurosauravusEntity mob;
        @Nullable
        private Trunk plan;
        private int ticks;
        /** この水平距離以内で登り始める。 */
        static final double NEAR = 1.5;

        ClimbTrunkGoal(CoelurosauravusEntity mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // A search needs ground mode, contact with the ground, no water and a cooldown of
            // zero.
            if (mob.mode() != MODE_GROUND || !mob.m_20096_() || mob.m_20069_()
                    || mob.climbCooldown > 0) {
                return false;
            }
            // デバッグ要求時以外は低頻度に探す（幹探しは重い）
            if (!mob.searchNow && mob.m_217043_().m_188503_(m_186073_(CLIMB_CHANCE)) != 0) {
                return false;
            }
            mob.searchNow = false;
            plan = mob.findTrunk();
            mob.goalNote = plan == null ? "幹なし" : "見つけた " + plan;
            if (plan == null) {
                // A failed scan waits 100 ticks before the next one.
                mob.climbCooldown = 100;
            }
            return plan != null;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public boolean m_8045_() {
            // Approach gives up after 300 ticks, or once plan is cleared by contact or the mode
            // leaves ground.
            return plan != null && mob.mode() == MODE_GROUND && ticks < 300;
        }

        @Override
        public void m_8056_() {
            ticks = 0;
            // Paths to the climb start at speed factor 1.0.
            mob.m_21573_().m_26519_(plan.x(), plan.startY(), plan.z(), 1.0);
        }

        @Override
        public void m_8037_() {
            ticks++;
            Trunk p = plan;
            if (p == null) {
                return;
            }
            double dx = p.x() - mob.m_20185_(), dz = p.z() - mob.m_20189_();
            // 水平に NEAR 以内 <b>かつ</b>高さの差も小さければ着いたとする
            boolean contact = dx * dx + dz * dz < 1.5 * 1.5
                    && Math.abs(mob.m_20186_() - p.startY()) < 0.6;
            mob.goalNote = String.format(Locale.ROOT, "寄る tick %d 残り %.2f 高さの差 %.2f 地面 %s 経路 %s",
                    ticks, Math.sqrt(dx * dx + dz * dz), mob.m_20186_() - p.startY(),
                    mob.m_20096_(), mob.m_21573_().m_26571_() ? "なし" : "あり");
            if (contact && mob.m_20096_()) {
                // The side is planned again from the arrival point, because the blocks or the
                // nearest side may have changed during the walk.
                Trunk plan = mob.planClimb(p.base()); // 着いた位置から改めて登れるか確かめる
                if (plan != null) {
                    mob.startClimb(plan);
                } else {
                    mob.goalNote = "着いたが登れない";
                }
                // Clearing plan makes the goal stop on its next continue check.
                this.plan = null;
                return;
            }
            // Inside 2.5 blocks (6.25 = 2.5²) the path is dropped and the move control steers
            // straight to the exact point at 0.6.
            if (dx * dx + dz * dz < 6.25) { // 2.5 ブロック以内は経路を捨てて直接寄る
                mob.m_21573_().m_26573_();
                mob.m_21566_().m_6849_(p.x(), p.startY(), p.z(), 0.6);
            } else if (mob.m_21573_().m_26571_() && ticks % 20 == 0) {
                // 経路が切れていたら取り直す。
                mob.m_21573_().m_26519_(p.x(), p.startY(), p.z(), 1.0);
            }
        }

        @Override
        public void m_8041_() {
            // If the approach ended without a climb, a 200-tick wait prevents an immediate retry.
            if (mob.mode() == MODE_GROUND && mob.climbCooldown <= 0) {
                mob.climbCooldown = 200;
            }
            plan = null;
        }
    }

    // 旋回に応じた横傾き（クライアント側）。

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            bankPrev = bankNow;
            // Bank targets the turn rate × 9 degrees, clamped to ±30, while airborne, and 0
            // otherwise.
            float turn = airborne() ? Mth.m_14036_(getTurnRate() * BANK_PER_TURN, -BANK_MAX, BANK_MAX) : 0;
            // Eases 20% of the way each tick; from 0 toward 30 it goes 6, 10.8, 14.64, and so on.
            bankNow += (turn - bankNow) * 0.2f;
        }
    }

    /** 横傾き（度）の補間値。 */
    public float bank(float partialTick) {
        return Mth.m_14179_(partialTick, bankPrev, bankNow);
    }

    /** 登攀・滑空ポーズ。地上では null。 */
    @Nullable
    @Override
    protected RawAnimation actAnimation(AnimationController<SimpleLizard> c) {
        double h = Math.max(m_6134_(), 0.05f);
        return switch (mode()) {
            case MODE_CLIMB -> { // 登攀は実際の上昇速度に合わせて再生する。
                // Playback speed is the actual rise this tick over the expected CLIMB_REF × h,
                // clamped to 0.3 to 3. For example, the full expected rate plays at 1.0.
                c.setAnimationSpeed(Mth.m_14008_((m_20186_() - f_19855_) / (CLIMB_REF * h), 0.3, 3.0));
                yield CLIMB;
            }
            case MODE_PERCH -> { // とまり中は動いていないので止める。
                c.setAnimationSpeed(0);
                yield CLIMB;
            }
            // Fall reuses the glide pose.
            case MODE_GLIDE, MODE_FALL -> GLIDE;
            case MODE_DIVE -> DIVE;
            default -> null;
        };
    }

    // 脚の接地点・尾の曲げ
    @Override
    protected double[] legHomeLeft() {
        return LEG_HOME_LEFT;
    }

    @Override
    protected double[] legHomeFwd() {
        return LEG_HOME_FWD;
    }

    @Override
    protected double[] bendFront() {
        return BEND_FRONT;
    }

    @Override
    protected double[] bendBack() {
        return BEND_BACK;
    }

    /** 幹にいる間は描画カリングの半径を<b>2×height</b>に広げる。 */
    @Override
    protected double cullingRadius() {
        // While on a trunk, the culling radius doubles to 2 × m_6134_().
        return (climbing() ? 2.0 : 1.0) * m_6134_();
    }

    @Override
    protected double walkRef() {
        return WALK_REF;
    }

    @Override
    protected double runRef() {
        return RUN_REF;
    }

    @Override
    protected double[] stepRange() {
        // Values are passed as they stand to the base class's stepping logic.
        return new double[]{0.04, 0.11, 1.4};
    }

    @Override
    protected double[] footProbe() {
        return new double[]{0.05, 0.2, 0.35};
    }

}
