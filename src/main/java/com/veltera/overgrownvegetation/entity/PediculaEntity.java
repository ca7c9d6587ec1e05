/*
 * Runs a floating monster that drifts toward far-off goals on the wind and spills spores, then
 * falls and bursts when killed. The server AI step m_8024_ keeps a horizontal goal and reads the
 * ground ahead. It then chooses a target height inside a band above that ground. The travel step
 * m_7023_ feeds the wind and the height error into BalloonDrift.step and moves the body. Spills
 * are sent to clients as an entity event, which starts the particle timeline and the mouth
 * animation, while a delayed countdown in m_8107_ adds the spill to the spore field. On death the
 * last drift velocity becomes the fall velocity in m_6153_, and the body bursts into a spore cloud
 * and a ground deposit when it lands. A synced byte carries the float mode for the client
 * animations, and the save keeps the goal, target height, counted flag and sub mask.
 */
package com.veltera.overgrownvegetation.entity;

import com.mojang.logging.LogUtils;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.flyer.BalloonDrift;
import com.veltera.overgrownvegetation.entity.flyer.FlightBody;
import com.veltera.overgrownvegetation.entity.flyer.FlyerWind;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeCloud;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.PediculaCover;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.spore.field.WindWeatherData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 白き浮菌（pedicula）。風に乗って行き先へ漂い、ときどき胞子をこぼす。
 * 倒されると落ちていき、地面や水に着いたところで破裂して胞子雲を残す。
 */
public class PediculaEntity extends Monster implements GeoEntity, ParasitizedMob {

    /**
     * Key passed to MobStats for both the XP reward and the attribute builder, so it must match
     * that data.
     */
    public static final String ID = "pedicula";

    /** 浮遊物理のパラメータ。動きそのものは {@link BalloonDrift}。 */
    public static final FlightBody.Params PARAMS = new FlightBody.Params();
    static {
        // PARAMS is static and shared by every instance; BalloonDrift.step reads it each travel
        // step, and climbMax is also reused as the forced climb speed when the body is embedded.
        PARAMS.windFactor = 1.0;
        PARAMS.climbMax = 0.06;
        PARAMS.sinkMax = 0.04;
        PARAMS.vyAccel = 0.002;
        PARAMS.climbGain = 0.02;
    }

    //  ---- 時刻と高さ ----

    /** 地面の高さを読み直す間隔(tick) */
    static final int GROUND_EVERY = 20;
    /** 進む向きに地面を読む先の距離。いちばん高い面を採る */
    static final double[] GROUND_AHEAD = {0, 16, 32};
    /** 目標の高さを選び直す間隔(tick) */
    static final int CHOOSE_EVERY = 100;
    // 行き先までの距離の範囲
    static final double GOAL_MIN = 300.0;
    /**
     * pickGoal lerps a uniform draw between GOAL_MIN and GOAL_MAX, so a new goal lies 300 to 600
     * blocks away in a random direction.
     */
    static final double GOAL_MAX = 600.0;
    /**
     * Compared against the squared horizontal distance, so the goal counts as reached inside 48 *
     * 48 = 2304.
     */
    static final double GOAL_REACHED = 48; // ここまで近づいたら行き先を選び直す
    /** 行き先を諦めて選び直すまでの最長tick */
    static final int GOAL_GIVE_UP = 48000;
    /** 壁に当たったときに登る高さ */
    static final double BUMP_CLIMB = 8.0;
    /** 建築上限から離す距離 */
    static final double CEILING_MARGIN = 8.0;
    /** 読み込みの境に着いたとき、この距離にプレイヤーがいなければ消える */
    public static final double GONE_PLAYER_RANGE = 128.0;
    /** 読み込みの境を見る先（体の半幅に足す） */
    static final double EDGE_LOOK = 2.0;

    /** 居られる上限。超えたぶんは最初の更新で消える */
    public static final int MAX_PER_LEVEL = 12;

    //  ---- 回転（クライアントの見た目） ----

    /** 止まっているときの回転の速さ */
    static final float TUMBLE_CALM = 0.3f;
    /** 回転が最速になる水平速度 */
    static final double TUMBLE_REF_SPEED = 0.15;
    /**
     * Scales the steady spin per clock unit; with individual() in [0, 1) the magnitude is between
     * 0.25 and 0.75 degrees, and its sign is drawn per axis.
     */
    static final double TUMBLE_DEG = 0.5;
    /**
     * Amplitude of the per-axis sine swing added on top of the steady spin, giving up to 25
     * degrees either way.
     */
    static final double TUMBLE_GUST_DEG = 25.0;

    //  ---- 態 ----

    /** 上昇の態へ入る vy */
    static final double RISE_ON = 0.03;
    /** 上昇の態を抜ける vy */
    static final double RISE_OFF = 0.01;
    /** 下降の態へ入る vy */
    static final double SINK_ON = -0.02;
    /** 下降の態を抜ける vy */
    static final double SINK_OFF = -0.007;

    /**
     * These values are stored in the synced byte DATA_FLOAT and pick the float controller's loop.
     */
    public static final int FLOAT = 0, RISE = 1, SINK = 2;

    //  ---- 本体の散布 ----

    static final int SPILL_MIN = 1200; // 60秒
    /**
     * A new interval is SPILL_MIN plus a random draw made with SPILL_SPAN.
     */
    static final int SPILL_SPAN = 2400; // 2分上乗せ
    /**
     * Used in place of the random interval when DevNames.has(this, "spill") holds, and also caps a
     * longer countdown that is already running.
     */
    static final int SPILL_DEBUG = 160; // 検証用
    /** ふくれの長さ(tick) */
    static final int SPILL_WINDUP_T = 16;
    /** はじきの長さ(tick) */
    static final int SPILL_T = 10;
    /** もどりの長さ(tick) */
    static final int SPILL_RECOVER_T = 24;
    /**
     * 16 + 10 + 24 = 50 ticks; spilling() stays true for this window, which matches the three
     * parts of A_SPILL.
     */
    static final int SPILL_TOTAL = SPILL_WINDUP_T + SPILL_T + SPILL_RECOVER_T;
    /** 死んで落ちるときの毎tickの加速 */
    static final double FALL_ACCEL = 0.03;
    /**
     * Starting from a vertical speed of 0, the 0.03 per tick step reaches this 0.6 cap after 20
     * ticks.
     */
    static final double FALL_MAX = 0.6;
    /**
     * Multiplies the horizontal fall speed each tick; after 20 ticks about 0.36 of it is left
     * (0.95^20).
     */
    static final double FALL_DRAG = 0.95;
    /** これだけ落ち続けたら破裂せずに消える */
    static final int FALL_GIVE_UP = 600;

    /** 居るチャンクへ印を付けるときの値 */
    public static final double PRESENCE_PERCENT = 100.0;
    /** こぼしたときに地へ置く量（発芽閾値に対する%） */
    public static final double SPILL_DEPOSIT_PERCENT = 5.0;
    /** 落ちて破裂したときに地へ置く量（発芽閾値に対する%） */
    public static final double RUPTURE_DEPOSIT_PERCENT = 60.0;
    /** 破裂したときに出す胞子雲 */
    public static final float RUPTURE_CLOUD_RADIUS = 4.0F;

    /**
     * Lifetime and dose passed to G1SporeCloud.spawn when the body bursts after a fall.
     */
    public static final int RUPTURE_CLOUD_TICKS = 120;
    public static final double RUPTURE_CLOUD_DOSE = 100.0;

    // ---- エンティティイベント ----
    static final byte EVENT_SPILL = 70;
    /**
     * Sent from the server with m_7605_ and handled on clients in m_7822_; any other id falls
     * through to super.
     */
    static final byte EVENT_LAND = 71;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation A_FLOAT = RawAnimation.begin().thenLoop("float");
    private static final RawAnimation A_RISE = RawAnimation.begin().thenLoop("rise");
    private static final RawAnimation A_SINK = RawAnimation.begin().thenLoop("sink");
    /**
     * Plays the windup, eject and recover clips once each, in the same order as the SPILL_* tick
     * lengths.
     */
    private static final RawAnimation A_SPILL =
            RawAnimation.begin().thenPlay("spill_windup").thenPlay("spill").thenPlay("spill_recover");
    /**
     * The rupture clip plays once and is followed by a looping fall clip for the rest of the
     * descent.
     */
    private static final RawAnimation A_RUPTURE =
            RawAnimation.begin().thenPlay("rupture").thenLoop("rupture_fall");

    /**
     * Holds FLOAT, RISE or SINK; the server writes it in m_7023_ only when the mode changes, and
     * the client reads it in floatState.
     */
    private static final EntityDataAccessor<Byte> DATA_FLOAT = SynchedEntityData.m_135353_(
            PediculaEntity.class, EntityDataSerializers.f_135027_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Drift velocity advanced by BalloonDrift.step; readGround uses vx/vz to look ahead, and
     * m_6667_ copies it into the fall velocity.
     */
    public final BalloonDrift.State drift = new BalloonDrift.State();
    /**
     * Two-slot wind buffer overwritten by FlyerWind.now and FlyerWind.atHeight from several
     * methods, so its values hold only until the next fill.
     */
    private final double[] wind = new double[2];
    /**
     * NaN until a ground read succeeds; the code tests for NaN with the x == x pattern.
     */
    private double ground = Double.NaN;
    /**
     * NaN forces a height choice on the next AI step; it is saved only when it is set.
     */
    private double targetY = Double.NaN;

    private double goalX, goalZ;
    private boolean hasGoal;
    /**
     * Game time when the goal was picked; once more than GOAL_GIVE_UP ticks have passed, a new
     * goal is chosen.
     */
    private long goalPickedAt;
    /**
     * Ticks until the next height choice; pickGoal sets it to 0 so the next countdown check
     * chooses a height toward the new goal.
     */
    private int chooseIn;
    /**
     * Height to climb to after a wall hit; NaN means no climb is pending, and it clears within 0.5
     * of the mark.
     */
    private double bumpY = Double.NaN;

    /**
     * The current and previous clock values let tumbleClock(partialTick) interpolate between
     * ticks.
     */
    private float tumbleClock, tumbleClockO;

    /**
     * Saved as DriftCounted, so a reloaded entity skips the population cap check instead of being
     * counted against it again.
     */
    private boolean capChecked;
    /**
     * -1 means idle for both: spillIn is rescheduled in the AI step, and spillDepositIn counts
     * down to the ground deposit after a spill.
     */
    private int spillIn = -1, spillDepositIn = -1;

    /**
     * Fall velocity, seeded from the drift in m_6667_ and integrated in m_6153_.
     */
    private double fallVx, fallVy, fallVz;
    /** Integer.MIN_VALUE はまだこぼしていない印 */
    private int spillStart = Integer.MIN_VALUE, spillSerial, spillSeen;
    /** 口の先の位置と向き。lipSeenTick から2tick以内なら使う */
    public double lipX, lipY, lipZ, lipDx, lipDy = -1, lipDz;
    public int lipSeenTick = Integer.MIN_VALUE;

    /** 検証用：行き先を選び直さない */
    public boolean debugFixedGoal;
    /** 検証用：地面の高さを決め打ち（NaN=読む） */
    public double debugGround = Double.NaN;

    /**
     * Read once from a system property; it turns on devLog and the console prints around spills.
     */
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");
    private static final Logger LOG = LogUtils.getLogger();

    public PediculaEntity(EntityType<? extends PediculaEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.xpReward = MobStats.xpReward(ID, 5);
        // The first height choice comes after a random count drawn with CHOOSE_EVERY / 5 = 20,
        // rather than at a fixed tick.
        this.chooseIn = this.f_19796_.m_188503_(CHOOSE_EVERY / 5);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the Monster base attribute builder and lets MobStats apply the values stored
        // under ID.
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the synced mode with FLOAT as the value before any travel step runs.
        this.f_19804_.m_135372_(DATA_FLOAT, (byte) FLOAT);
    }

    public int floatMode() {
        return ((Number) this.f_19804_.m_135370_(DATA_FLOAT)).intValue();
    }

    /** 態の決め。入りと抜けの閾値をずらして行き来を抑える */
    public static int nextFloatMode(int prev, double vy) {
        // Example: from FLOAT, vy 0.03 enters RISE; from RISE, vy 0.02 stays RISE, vy 0.005 drops
        // to FLOAT, and vy -0.03 jumps straight to SINK; from SINK, vy -0.01 stays SINK because it
        // is not above -0.007.
        switch (prev) {
            case RISE:
                if (vy < RISE_OFF) return vy <= SINK_ON ? SINK : FLOAT;
                return RISE;
            case SINK:
                if (vy > SINK_OFF) return vy >= RISE_ON ? RISE : FLOAT;
                return SINK;
            default:
                if (vy >= RISE_ON) return RISE;
                if (vy <= SINK_ON) return SINK;
                return FLOAT;
        }
    }

    /** 生きている同種の数。except は数えない */
    static int count(ServerLevel level, EntityType<?> type, @Nullable Entity except) {
        // A one-element array lets the lambda increment the count; entities of the given type are
        // counted when they are not except and pass m_6084_.
        int[] count = {0};
        level.m_143280_(type, e -> e != except && e.m_6084_()).forEach(e -> count[0]++);
        return count[0];
    }

    @Override
    protected BodyRotationControl m_7560_() {
        // Replaces body rotation with a control that sets both f_20883_ and f_20885_ to m_146908_
        // on each call.
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() {
                PediculaEntity.this.f_20883_ = PediculaEntity.this.m_146908_();
                PediculaEntity.this.f_20885_ = PediculaEntity.this.m_146908_();
            }
        };
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
        // 落下の蓄積をしない
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Two damage types are refused outright; any other source goes to the inherited check.
        return source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268722_)
                || super.m_6673_(source);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
        // 押し合わない
    }

    public boolean m_6063_() {
        return false;
    }

    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false; // デスポーンしない
    }

    @Override
    public boolean m_6147_() {
        return false;
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData spawnData,
                                  @Nullable CompoundTag tag) {
        // Rolls the three subs before passing on to super.m_6518_, so a spawned entity carries its
        // mask from the start.
        this.m_21530_();
        setSubMask(rollSubs(this.f_19796_, SUB_CHANCE));
        return super.m_6518_(level, difficulty, reason, spawnData, tag);
    }

    //  ---- sub（3 本の付き方） ----

    /** 各 sub が付く確率 */
    public static final double SUB_CHANCE = 0.5;
    /** 付いている sub。bit b が sub(b+1)。セーブに残る */
    private int subMask;

    /** 3 本の sub を、それぞれ独立に chance で付けるかを抽選する。0〜7 */
    public static int rollSubs(net.minecraft.util.RandomSource random, double chance) {
        // Example with chance 0.5: draws 0.3, 0.7 and 0.1 set bits 0 and 2, giving mask 5.
        int mask = 0;
        for (int b = 0; b < 3; b++) {
            if (random.m_188500_() < chance) mask |= 1 << b;
        }
        return mask;
    }

    public int subMask() {
        return subMask;
    }

    public void setSubMask(int mask) {
        // Keeps only the three sub bits, so 13 (binary 1101) is stored as 5.
        this.subMask = mask & 7;
    }

    //  ---- 過繫茂を避ける向き ----

    /** 周りを読む半径 */
    static final double CALM_RADIUS = 24.0;
    /** 周りを読む向きの数 */
    static final int CALM_DIRECTIONS = 8;

    /**
     * 周りの過繫茂から離れる向き（ラジアン、東 = 0、南 +Z = π/2）。
     * (x, z) の周り {@link #CALM_RADIUS} の 8 方向で density を読み、濃い側から押し出される向きを返す。
     * 読み込まれていない向き (NaN) は読めた中で最も濃いものとみなし、そちらへは吸い寄せられない。
     * 押しが釣り合う（周りに過繫茂が無い、四方が過繫茂）ときは NaN（向きを変えない）。
     */
    public static double calmestHeading(double x, double z, java.util.function.DoubleBinaryOperator density) {
        double[] d = new double[CALM_DIRECTIONS];
        double maxKnown = Double.NaN;
        for (int i = 0; i < CALM_DIRECTIONS; i++) {
            double a = Math.PI * 2.0 * i / CALM_DIRECTIONS;
            d[i] = density.applyAsDouble(x + Math.cos(a) * CALM_RADIUS, z + Math.sin(a) * CALM_RADIUS);
            // !(d <= maxKnown) is true while maxKnown is NaN, so the first readable density seeds
            // the maximum.
            if (!Double.isNaN(d[i]) && !(d[i] <= maxKnown)) maxKnown = d[i];
        }
        // Returns NaN when no direction could be read at all.
        if (Double.isNaN(maxKnown)) return Double.NaN;
        double px = 0.0, pz = 0.0;
        for (int i = 0; i < CALM_DIRECTIONS; i++) {
            double a = Math.PI * 2.0 * i / CALM_DIRECTIONS;
            // An unloaded direction is counted at the highest known density, so it pushes away as
            // hard as the densest known side.
            double v = Double.isNaN(d[i]) ? maxKnown : d[i];
            // Each direction pushes opposite to itself in proportion to its density; with density
            // 1 only to the east, px = -1 and pz = 0, so atan2 gives π (west).
            px -= Math.cos(a) * v;
            pz -= Math.sin(a) * v;
        }
        // Equal densities all round cancel across the eight directions, leaving a push too small
        // to give a heading.
        if (px * px + pz * pz < 1.0e-6) return Double.NaN;
        return Math.atan2(pz, px);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Everything below runs only on the server.
        if (!(m_9236_() instanceof ServerLevel server)) return;

        // 生成の上限。数えるのは最初の1回だけ
        if (!capChecked) {
            capChecked = true;
            // Other live entities of this type are counted, excluding this one, so with 12 already
            // present this one is removed, while with 11 it stays as the twelfth.
            if (count(server, this.m_6095_(), this) >= MAX_PER_LEVEL) {
                LOG.info("PEDICULA 上限 {} 体を超えたので消した({} {} {})", MAX_PER_LEVEL,
                        (int) m_20185_(), (int) m_20186_(), (int) m_20189_());
                this.m_146870_();
                return;
            }
        }

        // Reads the ground every GROUND_EVERY ticks, or at once while it is still NaN.
        if (f_19797_ % GROUND_EVERY == 0 || ground != ground) readGround(server);

        // Until a ground height is known, the band hangs from a baseline 40 blocks below the body.
        double baseline = ground == ground ? ground : m_20186_() - 40;
        long time = server.m_46468_();
        // Warmth is fixed at 1.0 when that dimension-type flag holds; otherwise BalloonDrift
        // derives it from the game time.
        double warmth = server.m_6042_().m_63967_() ? 1.0 : BalloonDrift.warmth(time);
        double lo = baseline + BalloonDrift.bandLow(warmth);
        double hi = baseline + BalloonDrift.bandHigh(warmth);
        double surface = server.m_151558_() - CEILING_MARGIN;
        // 帯は天井より下に収め、下端は上端を超えない
        hi = Math.min(hi, surface);
        lo = Math.min(lo, hi);

        if (!debugFixedGoal) {
            // A new goal is picked when there is none, the goal is too old, or the body is within
            // GOAL_REACHED of it.
            boolean reached = !hasGoal || server.m_46467_() - goalPickedAt > GOAL_GIVE_UP
                    || Mth.m_211589_(goalX - m_20185_(), goalZ - m_20189_()) < GOAL_REACHED * GOAL_REACHED;
            if (reached) pickGoal(server);
        }

        // Heights are chosen roughly every CHOOSE_EVERY ticks plus up to 20 random ticks, or at
        // once when targetY is NaN.
        if (--chooseIn <= 0 || targetY != targetY) {
            chooseIn = CHOOSE_EVERY + this.f_19796_.m_188503_(CHOOSE_EVERY / 5);
            FlyerWind.now(server, wind);
            // 行き先への向き。行き先がなければ 0
            double gx = goalX - m_20185_(), gz = goalZ - m_20189_();
            double gl = Math.sqrt(gx * gx + gz * gz);
            // Unit vector toward the goal; it stays 0 when there is no goal or the body is within
            // 1.0e-6 of it, which avoids dividing by zero.
            double gdx = hasGoal && !(gl < 1.0e-6) ? gx / gl : 0, gdz = hasGoal && !(gl < 1.0e-6) ? gz / gl : 0;
            // The previous targetY, possibly NaN, is passed in so chooseHeight can use it together
            // with the wind seed and the goal direction.
            targetY = BalloonDrift.chooseHeight(WindWeatherData.windSeed(server.m_7654_()), time,
                    wind[0], wind[1], lo, hi, targetY, gdx, gdz);
        }
        // The clamp runs every AI step, so a target chosen earlier follows the band when the
        // ground or warmth moves it.
        targetY = Mth.m_14008_(targetY, lo, hi);

        boolean quick = DevNames.has(this, "spill");
        // Schedules a spill when none is pending; in quick mode a countdown longer than
        // SPILL_DEBUG is cut down to it.
        if (spillIn < 0 || quick && spillIn > SPILL_DEBUG) spillIn = quick ? SPILL_DEBUG : SPILL_MIN + f_19796_.m_188503_(SPILL_SPAN);
        if (--spillIn <= 0) {
            spillIn = quick ? SPILL_DEBUG : SPILL_MIN + f_19796_.m_188503_(SPILL_SPAN);
            server.m_7605_(this, EVENT_SPILL);
            // 地へ置くのはふくれが終わったあと
            spillDepositIn = 17;
        }

        if (DEV) devLog(server, lo, hi);
    }

    private void readGround(ServerLevel level) {
        // A set debugGround overrides the read and ends the method without sampling.
        if (debugGround == debugGround) {
            ground = debugGround;
            return;
        }
        // 進む向きに先を読む。止まっているときは風の向き
        double vx = drift.vx, vz = drift.vz;
        double flow = Math.sqrt(vx * vx + vz * vz);
        // When the drift speed is under 0.0001, the wind direction is used so the look-ahead still
        // points somewhere.
        if (flow < 0.0001) {
            FlyerWind.now(level, wind);
            vx = wind[0];
            vz = wind[1];
            flow = Math.sqrt(vx * vx + vz * vz);
        }
        double dx = 0, dz = 0;
        if (flow > 1.0e-6) {
            dx = vx / flow;
            dz = vz / flow;
        }
        // 読んだ列のうちいちばん高い面を地面とする
        double best = Double.NaN;
        // Samples columns 0, 16 and 32 blocks ahead and keeps the highest; heights 64, 70 and NaN
        // give 70.
        for (double x : GROUND_AHEAD) {
            double s = surface(level, (int) Math.floor(m_20185_() + dx * x),
                    (int) Math.floor(m_20189_() + dz * x));
            if (s == s && (best != best || s > best)) best = s;
        }
        // どこも読めなければ前の値を残す
        if (best == best) ground = best;
    }

    /** 表面。未読込は NaN */
    static double surface(ServerLevel level, int x, int z) {
        // A null chunk means the column cannot be read, and NaN is returned instead.
        LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        if (chunk == null) return Double.NaN;
        // x & 15 and z & 15 are the column inside the chunk; the + 1 gives the height of the first
        // block above the heightmap top.
        return chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
    }

    private void pickGoal(ServerLevel level) {
        // The angle is uniform over a full turn, and the distance is lerped between GOAL_MIN and
        // GOAL_MAX.
        double angle = this.f_19796_.m_188500_() * Math.PI * 2;
        double dist = Mth.m_14139_(this.f_19796_.m_188500_(), GOAL_MIN, GOAL_MAX);
        goalX = m_20185_() + Math.cos(angle) * dist;
        goalZ = m_20189_() + Math.sin(angle) * dist;
        hasGoal = true;
        goalPickedAt = level.m_46467_();
        chooseIn = 0;
    }

    private void devLog(ServerLevel level, double lo, double hi) {
        // Logs only for an entity with a name containing "trace", and only on every 20th tick.
        if (!m_8077_() || !m_7770_().getString().contains("trace")) return;
        if (f_19797_ % 20 != 0) return;
        FlyerWind.atHeight(level, m_20186_(), wind);
        LOG.info("PEDICULA_TRACE {} 位置 {} {} {} 地面 {} 帯 {}〜{} 狙い {} 風 {} {} 速さ {} {} {} 行き先まで {}",
                m_19879_(), String.format("%.1f", m_20185_()), String.format("%.1f", m_20186_()),
                String.format("%.1f", m_20189_()), String.format("%.0f", ground),
                String.format("%.0f", lo), String.format("%.0f", hi),
                String.format("%.1f", targetY), String.format("%.3f", wind[0]),
                String.format("%.3f", wind[1]), String.format("%.3f", drift.vx),
                String.format("%.3f", drift.vy), String.format("%.3f", drift.vz),
                String.format("%.0f", Math.sqrt(Mth.m_211589_(goalX - m_20185_(), goalZ - m_20189_()))));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The rest runs only on the client and drives the tumble clock and particles.
        if (!m_9236_().f_46443_) return;

        // Horizontal distance moved since the previous stored position, used as the speed for the
        // tumble rate.
        double speed = Math.sqrt(Mth.m_211589_(m_20185_() - f_19854_, m_20189_() - f_19856_));
        tumbleClockO = tumbleClock;
        // A dying body tumbles at the full rate 1.0 whatever its speed.
        tumbleClock += m_21224_() ? 1.0F : tumbleRate(speed);
        clientParticles();
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!(m_9236_() instanceof ServerLevel server) || !m_6084_()) return;
        // Marks the current chunk with PRESENCE_PERCENT on every server call while alive.
        PediculaCover.mark(server, m_146902_().m_45588_(), PRESENCE_PERCENT);

        if (spillDepositIn >= 0 && --spillDepositIn < 0) {
            // The amount is a share of the germination threshold: germThreshold * 5 / 100.
            SporeFieldServer.depositPoint(server, m_20183_(),
                    DesignData.sporeField().field().germThreshold * SPILL_DEPOSIT_PERCENT / 100.0);
        }
    }

    @Override
    public void m_7822_(byte id) {
        if (id == EVENT_SPILL) {
            // Uses the client's own tick counter as the start, so the spill timeline is measured
            // on the client.
            spillStart = f_19797_;
            spillSerial++;
            if (DEV) System.out.println("[pedicula-spill] こぼし始め tick " + f_19797_ + " 口が見えている " + lipFresh());
        } else if (id == EVENT_LAND) landBurst();
        else super.m_7822_(id);
    }

    boolean spilling() {
        // True for SPILL_TOTAL ticks after the last spill event, and never while dying.
        return spillStart != Integer.MIN_VALUE && f_19797_ - spillStart < SPILL_TOTAL && !m_21224_();
    }

    private boolean lipFresh() {
        // The lip data counts as fresh when it was set within the last two ticks.
        return f_19797_ - lipSeenTick <= 2;
    }

    private void clientParticles() {
        Level level = m_9236_();
        // The fallback emitter sits at half the body height.
        double x = m_20185_(), y = m_20186_() + m_20206_() * 0.5, z = m_20189_();
        if (m_21224_()) {
            // f_20919_ is advanced in m_6153_; at 1 a burst of 14 clouds and 30 jets is spawned,
            // then a rising puff every even tick after that.
            if (f_20919_ == 1) {
                for (int i = 0; i < 14; i++) level.m_7106_(ModParticles.SPORE_BURST_CLOUD.get(),
                        x + (f_19796_.m_188500_() - 0.5) * 2.4, y + (f_19796_.m_188500_() - 0.5) * 2.4,
                        z + (f_19796_.m_188500_() - 0.5) * 2.4, (f_19796_.m_188500_() - 0.5) * 0.25,
                        (f_19796_.m_188500_() - 0.5) * 0.25, (f_19796_.m_188500_() - 0.5) * 0.25);
                for (int i = 0; i < 30; i++) level.m_7106_(ModParticles.SPORE_JET.get(), x, y, z,
                        (f_19796_.m_188500_() - 0.5) * 0.6, (f_19796_.m_188500_() - 0.5) * 0.6,
                        (f_19796_.m_188500_() - 0.5) * 0.6);
            } else if (f_20919_ > 1 && f_20919_ % 2 == 0) {
                level.m_7106_(ModParticles.SPORE_BURST_CLOUD.get(), x + (f_19796_.m_188500_() - 0.5), y + 0.6,
                        z + (f_19796_.m_188500_() - 0.5), 0, 0.02, 0);
            }
            return;
        }
        if (!spilling()) return;
        // t counts ticks since the spill event: leaks on even t from 4 to 14, the main puff at 17,
        // a downward stream from 18 to 25, and residue on even t from 26 to 34.
        int t = f_19797_ - spillStart;
        // 口の先が新しければそこから、なければ体の中心から真下へ
        boolean fresh = lipFresh();
        double sx = fresh ? lipX : x, sy = fresh ? lipY : y, sz = fresh ? lipZ : z;
        // Without fresh lip data the spores leave from the body centre, straight down.
        double dx = fresh ? lipDx : 0, dy = fresh ? lipDy : -1, dz = fresh ? lipDz : 0;
        int eject = SPILL_WINDUP_T, settled = eject + SPILL_T;
        if (t >= 4 && t <= 14 && t % 2 == 0) {
            // ふくれのあいだの細い漏れ
            level.m_7106_(ModParticles.SPORE_JET.get(), sx, sy, sz,
                    dx * 0.03 + (f_19796_.m_188500_() - 0.5) * 0.03, dy * 0.03,
                    dz * 0.03 + (f_19796_.m_188500_() - 0.5) * 0.03);
        } else if (t == eject + 1) {
            // はじき始め
            if (DEV) System.out.println("[pedicula-spill] 吹く tick " + f_19797_ + " 口 " + sx + " " + sy + " " + sz
                    + " 向き " + dx + " " + dy + " " + dz);
            for (int i = 0; i < 20; i++) {
                // Each jet gets a speed of 0.2 to 0.45 along the lip direction plus a random
                // spread of up to ±0.06 per axis.
                double s = 0.2 + f_19796_.m_188500_() * 0.25;
                level.m_7106_(ModParticles.SPORE_JET.get(), sx, sy, sz,
                        dx * s + (f_19796_.m_188500_() - 0.5) * 0.12, dy * s + (f_19796_.m_188500_() - 0.5) * 0.12,
                        dz * s + (f_19796_.m_188500_() - 0.5) * 0.12);
            }
            for (int i = 0; i < 4; i++) {
                // Four clouds are placed along the lip direction at 0.6, 1.1, 1.6 and 2.1 blocks
                // out.
                level.m_7106_(ModParticles.SPORE_BURST_CLOUD.get(), sx + dx * (0.6 + i * 0.5),
                        sy + dy * (0.6 + i * 0.5), sz + dz * (0.6 + i * 0.5),
                        dx * 0.05, dy * 0.05, dz * 0.05);
            }
        } else if (t > eject + 1 && t < settled) {
            // はじきの続き。下へ流れる
            level.m_7106_(ModParticles.SPORE_JET.get(), sx, sy, sz,
                    dx * 0.05 + (f_19796_.m_188500_() - 0.5) * 0.04, -0.08,
                    dz * 0.05 + (f_19796_.m_188500_() - 0.5) * 0.04);
            if (t % 3 == 0) level.m_7106_(ModParticles.SPORE_BURST_CLOUD.get(), sx, sy - 0.5, sz,
                    0, -0.04, 0);
        } else if (t >= settled && t <= settled + 8 && t % 2 == 0) {
            // もどりの残り
            level.m_7106_(ModParticles.SPORE_JET.get(), sx, sy, sz, (f_19796_.m_188500_() - 0.5) * 0.02,
                    -0.05, (f_19796_.m_188500_() - 0.5) * 0.02);
        }
    }

    private void landBurst() {
        Level level = m_9236_();
        for (int i = 0; i < 16; i++) {
            // 16 clouds spaced 22.5 degrees apart are sent outward at speed 0.18 in a flat ring.
            double angle = i / 16.0 * Math.PI * 2;
            level.m_7106_(ModParticles.SPORE_BURST_CLOUD.get(), m_20185_(), m_20186_() + 0.3, m_20189_(),
                    Math.cos(angle) * 0.18, 0, Math.sin(angle) * 0.18);
        }
    }

    /** 死んだときの流れを落下の初速にする。上向きは捨てる */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        fallVx = drift.vx;
        // Any upward drift is dropped, so the fall starts level or already moving down.
        fallVy = Math.min(drift.vy, 0);
        fallVz = drift.vz;
    }

    /** 落ちた先で破裂する */
    void rupturedHere(ServerLevel level) {
        Vec3 at = m_20182_();
        // Spawns the cloud at the body's position with the RUPTURE_CLOUD_* radius, lifetime and
        // dose, plus a ground deposit of germThreshold * 60 / 100.
        G1SporeCloud.spawn(level, at, RUPTURE_CLOUD_RADIUS, RUPTURE_CLOUD_TICKS, RUPTURE_CLOUD_DOSE, -1, 0, false, this, false);
        SporeFieldServer.depositPoint(level, BlockPos.m_274446_(at),
                DesignData.sporeField().field().germThreshold * RUPTURE_DEPOSIT_PERCENT / 100.0);
    }

    @Override
    protected void m_6153_() {
        // The counter advances on both sides before the client returns, which keeps
        // clientParticles' timing on f_20919_.
        f_20919_++;
        if (m_9236_().f_46443_) return;
        if (m_213877_()) return;

        // Example from vy 0: -0.03 after one tick, reaching -0.6 after 20, while horizontal speed
        // decays by 0.95 per tick.
        fallVx *= FALL_DRAG;
        fallVz *= FALL_DRAG;
        fallVy = Math.max(fallVy - FALL_ACCEL, -FALL_MAX);
        m_6478_(MoverType.SELF, new Vec3(fallVx, fallVy, fallVz));
        this.m_20334_(fallVx, fallVy, fallVz);
        // Stops on ground, water, the m_20077_ check, f_201939_, or after FALL_GIVE_UP ticks;
        // EVENT_LAND is broadcast and the body is removed in every one of these cases.
        if (m_20096_() || m_20069_() || m_20077_() || f_201939_ || f_20919_ >= FALL_GIVE_UP) {
            // 落ち続けて諦めたときは破裂しない
            if (f_20919_ < FALL_GIVE_UP && m_9236_() instanceof ServerLevel server) rupturedHere(server);
            m_9236_().m_7605_(this, EVENT_LAND);
            m_142687_(RemovalReason.KILLED);
        }
    }

    //  ---- 向き ----

    /** 水平速度に応じた回転の速さ。TUMBLE_CALM〜1.0 */
    public static float tumbleRate(double horizontalSpeed) {
        // Speed 0 gives 0.3, 0.075 gives 0.3 + 0.7 * 0.5 = 0.65, and 0.15 or more gives 1.0.
        double s = Math.min(1, Math.max(0, horizontalSpeed) / TUMBLE_REF_SPEED);
        return TUMBLE_CALM + (1 - TUMBLE_CALM) * (float) s;
    }

    /** 軸ごとの角(rad)。向き・速さ・揺れの位相は UUID から個体ごとに決まる */
    public static void tumbleAngles(UUID id, float clock, float[] out) {
        // Each axis uses its own slots: 10–12 for amplitude size, 13–15 for sign, 16–18 for
        // frequency, 19–21 for starting angle and 22–24 for swing phase.
        for (int axis = 0; axis < 3; axis++) {
            double amp = TUMBLE_DEG * (0.5 + individual(id, 10 + axis))
                    * (individual(id, 13 + axis) < 0.5 ? -1 : 1);
            double freq = 0.01 + 0.01 * individual(id, 16 + axis);
            double deg = individual(id, 19 + axis) * 360
                    + amp * clock
                    + TUMBLE_GUST_DEG * Math.sin(clock * freq + individual(id, 22 + axis) * Math.PI * 2);
            // The % keeps the sign, so a negative amplitude can give angles between -360 and 0
            // degrees before the radian conversion.
            out[axis] = (float) Math.toRadians(deg % 360);
        }
    }

    /** UUID と slot から決まる [0, 1) の値 */
    static double individual(UUID id, int slot) {
        // Mixes the UUID halves and the slot with multiply-xorshift rounds, so the same UUID and
        // slot always give the same value.
        long h = id.getMostSignificantBits() * 31 + id.getLeastSignificantBits() + slot * -7046029254386353131L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        // Shifting right by 11 keeps the top 53 bits, and scaling by 2^-53 maps them into [0, 1).
        return ((h ^ (h >>> 31)) >>> 11) * (1.0 / (1L << 53));
    }

    public float tumbleClock(float partialTick) {
        // Interpolates between the previous and current tick values for smooth rendering.
        return Mth.m_14179_(partialTick, tumbleClockO, tumbleClock);
    }

    //  ---- 飛行 ----

    @Override
    public void m_7023_(Vec3 input) {
        // A dying body skips this method, since m_6153_ moves it instead.
        if (m_21224_()) return;
        if (m_9236_().f_46443_ || !m_21515_()) return;
        if (!(m_9236_() instanceof ServerLevel level)) return;

        // Samples the wind at mid-body height.
        double my = m_20186_() + m_20206_() * 0.5;
        FlyerWind.atHeight(level, my, wind);

        double goal = targetY == targetY ? targetY : m_20186_();
        // 壁に当たったあとは bumpY まで登り切る
        if (bumpY == bumpY) {
            goal = Math.max(goal, bumpY);
            if (m_20186_() >= bumpY - 0.5) bumpY = Double.NaN;
        }
        // BalloonDrift.step receives the height error: a positive value asks it to climb, a
        // negative one to sink.
        BalloonDrift.step(PARAMS, drift, wind[0], wind[1], goal - m_20186_());
        // Upward speed is zeroed within CEILING_MARGIN of m_151558_.
        if (m_20186_() >= level.m_151558_() - CEILING_MARGIN && drift.vy > 0) drift.vy = 0;

        // 進む先が読み込みの境なら、近くにプレイヤーがいなければ消え、いれば横に止まる
        double hx = Math.sqrt(drift.vx * drift.vx + drift.vz * drift.vz);
        if (hx > 1.0e-4) {
            // Looks half the body width plus 2 blocks ahead along the horizontal heading, so a
            // body 1 wide checks 2.5 blocks out.
            double look = m_20205_() * 0.5 + EDGE_LOOK;
            if (!level.m_143340_(BlockPos.m_274561_(m_20185_() + drift.vx / hx * look, my,
                    m_20189_() + drift.vz / hx * look))) {
                // If no non-m_5833_ player is within GONE_PLAYER_RANGE, the body is removed;
                // otherwise it only stops moving sideways.
                if (!playerWithin(level, GONE_PLAYER_RANGE)) {
                    LOG.info("PEDICULA 読み込みの境で風に乗って去った({} {} {})",
                            (int) m_20185_(), (int) m_20186_(), (int) m_20189_());
                    m_146870_();
                    return;
                }
                drift.vx = 0;
                drift.vz = 0;
            }
        }

        // 何かに埋まっているときは横を止め、すり抜けて上へ抜ける
        boolean forward = !level.m_45756_(this, m_20191_().m_82406_(0.05));
        if (forward) {
            drift.vx = 0;
            drift.vz = 0;
            // Keeps at least climbMax upward speed so the body works its way out.
            drift.vy = Math.max(drift.vy, PARAMS.climbMax);
        }
        Vec3 path = new Vec3(drift.vx, drift.vy, drift.vz);

        // f_19794_ is reset right after the move, so it holds only for this one move.
        f_19794_ = forward;
        m_6478_(MoverType.SELF, path);
        f_19794_ = false;
        // A sideways hit sets a climb target 8 blocks above the current height.
        if (horizontalCollision) bumpY = m_20186_() + BUMP_CLIMB;
        // When f_19863_ is set while moving up, the body steps up 0.1 through leaves and otherwise
        // loses its upward speed.
        if (f_19863_ && path.f_82480_ > 0.0) {
            // 頭上が葉だけなら押し上げて抜ける
            if (onlyLeavesAbove(level)) {
                m_6034_(m_20185_(), m_20186_() + 0.1, m_20189_());
            } else {
                drift.vy = 0;
            }
        }
        m_20256_(path);
        // The mode is written to the synced data only when it changes.
        int mode = nextFloatMode(floatMode(), drift.vy);
        if (mode != floatMode()) f_19804_.m_135381_(DATA_FLOAT, (byte) mode);
    }

    /** 頭上の当たりのあるブロックが葉だけか。何もなければ false */
    private boolean onlyLeavesAbove(ServerLevel level) {
        // Scans the layer from just above the box top to half a block above it, skipping blocks
        // with empty collision.
        AABB box = m_20191_();
        boolean any = false;
        for (BlockPos p : BlockPos.m_121976_(
                Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82292_ + 0.01),
                Mth.m_14107_(box.f_82290_), Mth.m_14107_(box.f_82291_),
                Mth.m_14107_(box.f_82292_ + 0.5), Mth.m_14107_(box.f_82293_))) {
            BlockState state = level.m_8055_(p);
            if (state.m_60812_(level, p).m_83281_()) continue;
            // Any solid block without the f_13035_ tag makes the answer false.
            if (!state.m_204336_(BlockTags.f_13035_)) return false;
            any = true;
        }
        // Stays false when the layer held no solid block at all.
        return any;
    }

    private boolean playerWithin(ServerLevel level, double radius) {
        for (ServerPlayer player : level.m_6907_()) {
            // Compares squared distances, so 128 becomes 16384.
            if (!player.m_5833_() && player.m_20280_(this) < radius * radius) return true;
        }
        return false;
    }

    @Override
    public AABB m_6921_() {
        // Culling box 6 wide, from 2 blocks below to 4.5 blocks above the position.
        return new AABB(m_20185_() - 3, m_20186_() - 2, m_20189_() - 3, m_20185_() + 3, m_20186_() + 4.5, m_20189_() + 3);
    }

    @Override
    public boolean m_6783_(double distance) {
        // Render range is 256 scaled by m_20150_, compared with the squared distance.
        double range = 256 * this.m_20150_();
        return distance < range * range;
    }

    //  ---- 永続化 ----

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (hasGoal) {
            tag.m_128347_("DriftGoalX", goalX);
            tag.m_128347_("DriftGoalZ", goalZ);
        }
        // targetY and the goal are saved only when set, and the counted flag only when true.
        if (targetY == targetY) tag.m_128347_("DriftTargetY", targetY);
        if (capChecked) tag.m_128379_("DriftCounted", true);
        tag.m_128405_("SubMask", subMask);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // goalPickedAt is not stored. After loading it is set to the current game time, so the
        // give-up age is measured from the load.
        if (tag.m_128441_("DriftGoalX")) {
            // DriftGoalZ is read whenever DriftGoalX is present, since both are written together.
            goalX = tag.m_128459_("DriftGoalX");
            goalZ = tag.m_128459_("DriftGoalZ");
            hasGoal = true;
            goalPickedAt = m_9236_().m_46467_();
        }
        if (tag.m_128441_("DriftTargetY")) targetY = tag.m_128459_("DriftTargetY");
        if (tag.m_128471_("DriftCounted")) capChecked = true;
        // The stored value passes through setSubMask, so only three bits are kept.
        setSubMask(tag.m_128451_("SubMask"));
    }

    public double targetY() {
        return targetY;
    }

    public double ground() {
        return ground;
    }

    //  ---- アニメーション ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blend lengths in ticks: 6 for main, 30 for float and 3 for mouth.
        controllers.add(new AnimationController<>(this, "main", 6, this::mainState));
        // 上昇・下降の態は同期された値からクライアントが選ぶ
        controllers.add(new AnimationController<>(this, "float", 30, this::floatState));
        controllers.add(new AnimationController<>(this, "mouth", 3, this::mouthState));
    }

    private PlayState mainState(AnimationState<PediculaEntity> state) {
        if (m_21224_()) {
            // A zero-length transition makes the rupture start the moment the body dies.
            state.getController().transitionLength(0);
            return state.setAndContinue(A_RUPTURE);
        }
        return state.setAndContinue(IDLE);
    }

    private PlayState floatState(AnimationState<PediculaEntity> state) {
        // The float loop stops while dying so it does not mix with the rupture clips.
        if (m_21224_()) return PlayState.STOP;
        return state.setAndContinue(switch (floatMode()) {
            case RISE -> A_RISE;
            case SINK -> A_SINK;
            default -> A_FLOAT;
        });
    }

    private PlayState mouthState(AnimationState<PediculaEntity> state) {
        // The mouth controller runs only during the SPILL_TOTAL window after a spill event.
        if (!spilling()) return PlayState.STOP;
        if (spillSeen != spillSerial) {
            spillSeen = spillSerial;
            // こぼすたびに頭から再生し直す
            state.getController().forceAnimationReset();
        }
        return state.setAndContinue(A_SPILL);
    }

    //  ---- GeckoLib ----

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
