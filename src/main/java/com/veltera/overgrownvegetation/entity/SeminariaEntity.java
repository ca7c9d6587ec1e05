/*
 * Flying flock mob whose server side switches between flock flight and a scripted seed-sowing
 * sequence, while its client side turns two synced values into smoothed glow, gust gain and
 * animation choices. On the server, tickAbility runs before the inherited m_8024_ logic. In it the
 * flock leader picks an un-overgrown chunk just short of an overgrown front, steers the patrol
 * there and, on arrival, gives each member a staggered wait. Each member then runs descend,
 * windup, drop and recover through ownFlight, which replaces flock motion until it returns false.
 * Nearby opposing players or damage spook the whole flock roughly downwind and cancel any sowing
 * that has not yet released a seed. The sow phase and a flee flag are packed into one synced byte
 * and wind speed into a synced float, and the client tick and mainState read these back.
 */
package com.veltera.overgrownvegetation.entity;

import com.mojang.logging.LogUtils;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.flyer.FlightBody;
import com.veltera.overgrownvegetation.entity.flyer.Flock;
import com.veltera.overgrownvegetation.entity.flyer.FlyerWind;
import com.veltera.overgrownvegetation.entity.flyer.SkyFlyer;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.phase.PhaseData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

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
 * 風に乗って群れで舞い、侵食前線の手前へ種を撒く飛行モブ。
 */
public class SeminariaEntity extends SkyFlyer implements GeoEntity, ParasitizedMob {

    /**
     * Key passed to MobStats for both the attribute set and the experience reward.
     */
    public static final String ID = "seminaria";

    /**
     * One shared, mutable parameter set: params() and flightParams() both return this same
     * instance, so a change made through either reaches every Seminaria.
     */
    private static final FlightBody.Params PARAMS = new FlightBody.Params();
    static {
        PARAMS.cruise = 0.3;
        PARAMS.minSpeed = 0.1;
        PARAMS.maxSpeed = 0.45;
        PARAMS.accel = 0.02;
        PARAMS.decel = 0.03;
        PARAMS.maxTurnDeg = 6.0;
        PARAMS.maxTurnCapDeg = 14.0;
        PARAMS.turnAccelDeg = 1.2;
        PARAMS.turnGain = 0.2;
        PARAMS.climbMax = 0.12;
        PARAMS.sinkMax = 0.10;
        PARAMS.vyAccel = 0.015;
        PARAMS.climbGain = 0.10;
        // Multiplies the sampled wind drift in ownFlight before each sowing phase applies its own
        // share, so the wind term starts at 2.5 times the drift.
        PARAMS.windFactor = 2.5;
        PARAMS.flutterDeg = 18.0;
        PARAMS.flutterBob = 0.6;
        PARAMS.flutterPeriod = 36.0;
    }

    // ---- 群れの飛行 ----
    /** 巡航する高度帯。 */
    public static final double LAYER_MIN = 5.0, LAYER_MAX = 15.0;
    public static final int FLOCK_MAX = 5;

    // ---- 部位 ----
    static final String[] PARTS = { "wing_l", "wing_r", "abdomen" };
    /**
     * Widths and heights line up by index with PARTS; both centre arrays hold three values per
     * part in the same order, nine in all.
     */
    static final float[] PART_W = { 1.6F, 1.6F, 0.7F };
    static final float[] PART_H = { 0.5F, 0.5F, 0.6F };
    /** 部位中心(部位ごとに3要素ずつ)。 */
    static final double[] PART_CENTERS = { -0.2, 1.4, 0.9, -0.2, -1.4, 0.9, -1.2, 0.0, 0.65 };

    // ---- 離陸 ----
    public static final int WINDUP_TICKS = 7;
    /** アニメーション切替時の遷移長。 */
    public static final int ENTRY_SHORT = 3;
    /**
     * Transition lengths in ticks: ENTRY is 4 and ENTRY_FLY is 5, one and two ticks longer than
     * ENTRY_SHORT.
     */
    static final int ENTRY = ENTRY_SHORT + 1, ENTRY_FLY = ENTRY + 1;
    public static final double FLUSH_RANGE_SEMINARIA = 10.0;

    // ---- 風の共鳴: 風速に応じてゲインが0→1 ----
    public static final double GUST_FROM = 0.4, GUST_FULL = 1.3;
    /**
     * Wind speed synced to clients, in units of 0.1 drift per tick, so 1.0 means a drift vector of
     * length 0.1.
     */
    private static final EntityDataAccessor<Float> DATA_WIND =
            SynchedEntityData.m_135353_(SeminariaEntity.class, EntityDataSerializers.f_135029_);

    // ---- 種まき ----
    public static final int SOW_NONE = 0, SOW_DESCEND = 1, SOW_WINDUP = 2, SOW_DROP = 3, SOW_RECOVER = 4;
    /** DATA_SOW に逃走中を載せるビット。 */
    private static final int FLEE_BIT = 8;
    /**
     * The low three bits carry the sow phase (0 to 4) and FLEE_BIT marks fleeing; a drop while
     * fleeing is stored as 3 | 8 = 11.
     */
    private static final EntityDataAccessor<Byte> DATA_SOW =
            SynchedEntityData.m_135353_(SeminariaEntity.class, EntityDataSerializers.f_135027_);

    /**
     * ownFlight ends the drop phase once sowTicks reaches SOW_TICKS and the recover phase once it
     * reaches SOW_RECOVER_TICKS.
     */
    public static final int SOW_WINDUP_TICKS = 16, SOW_TICKS = 10, SOW_RECOVER_TICKS = 24;
    /**
     * Blend length used when the controller enters DESCEND or SOW, and the delay the windup glow
     * waits out before rising.
     */
    static final int SOW_ENTRY = 4;
    /** 投下段で種を放つtick。 */
    public static final int SEED_AT = 3;
    /** 種を放つ位置(後ろ・下)のオフセット。 */
    public static final double SEED_BACK = 1.0, SEED_DOWN = 0.2;
    /** 降下をやめる地表からの高さと降下速度。 */
    public static final double SOW_ABOVE = 3.0, DESCEND_SPEED = 0.08;
    /**
     * Cap on descent ticks; after it the windup starts even if the ground was not reached.
     */
    public static final int DESCEND_MAX = 160;
    /** 群れで順番に撒く間隔。 */
    public static final int SOW_STAGGER = 8;
    /** 出撃の冷却と初回出撃までの待ち。 */
    public static final int SORTIE_COOLDOWN = 6000;
    /**
     * The first cooldown is drawn from FIRST_SORTIE_MIN up to FIRST_SORTIE_MAX minus one.
     */
    public static final int FIRST_SORTIE_MIN = 600, FIRST_SORTIE_MAX = 2400;
    /** 種を落とす先の探索半径(チャンク)。 */
    public static final int SEARCH_CHUNKS = 4;
    /** 風上側 FRONT_GAP..FRONT_AHEAD チャンクに侵食領域があれば前線の手前とみなす。 */
    public static final int FRONT_GAP = 2, FRONT_AHEAD = 4;
    /** 目標探索の間隔(tick)。 */
    public static final int TARGET_EVERY = 40;
    /** 驚いて種まきを中断した群れの出撃冷却の上限。 */
    public static final int RETRY_AFTER_SCARE = 1200;

    // ---- 驚き: プレイヤーから風下寄りへ一斉に逃げる ----
    public static final double START_NEAR = 12.0, FLEE_RANGE = 16.0, FLEE_MAX_OFF_WIND = 90.0;

    // ---- 種まき中の発光 ----
    static final int GLOW_ON_FROM = 4, GLOW_ON_TO = 12, GLOW_OFF_TICKS = 18, GLOW_ABORT_TICKS = 5;
    /**
     * Server-side sow phase; sowPhase() reads the synced copy instead, which m_8024_ refreshes
     * from this field.
     */
    private int sowPhase;
    /**
     * Ticks spent in the current phase; setSow and endSow reset it to 0, and ownFlight increments
     * it before acting.
     */
    private int sowTicks;
    /** -1=なし / 0以上=降下開始までの待ちtick。 */
    private int sowWait = -1;
    /**
     * Horizontal velocity from the last ownFlight step, reused to give the seed half of the bird's
     * motion.
     */
    private double sowVx, sowVz;
    /** 出撃の冷却(-1=未初期化)。 */
    private int sortieCooldown = -1;
    /** 今回の目標チャンク(無ければ Long.MIN_VALUE)。 */
    private long sowTarget = Long.MIN_VALUE;
    /** 種まき発光(クライアント平滑)。 */
    private float glowO, glowNow;
    /**
     * Phase last seen by the client glow code and the tick it appeared, so glow targets are timed
     * from phase entry.
     */
    private int shownSow = -1, shownSince;
    /** 投下段まで進んだか(回復後の飛行へそのまま繋ぐ判定用)。 */
    private boolean sowReachedDrop;

    /**
     * Animation constants compared by identity in mainState; curAnim always holds one of them or
     * null.
     */
    private static final software.bernie.geckolib.core.animation.RawAnimation
            FLY = software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("fly"),
            DRIFT = software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("idle"),
            PERCH_IDLE = software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("perch_idle"),
            WINDUP = software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold("takeoff_windup"),
            TAKEOFF = software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlay("takeoff").thenLoop("fly"),
            LAND = software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlay("land_windup").thenLoop("land"),
            LAND_RECOVER = software.bernie.geckolib.core.animation.RawAnimation.begin()
                    .thenPlay("land_recover").thenLoop("perch_idle"),
            DESCEND = software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("descend"),
            /** 撒く: 溜め→投下→戻し→飛行。 */
            SOW = software.bernie.geckolib.core.animation.RawAnimation.begin()
                    .thenPlay("sow_windup").thenPlay("sow").thenPlay("sow_recover").thenLoop("fly"),
            FLEE = software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("flee");
    /**
     * Animation chosen at the last controller evaluation, with the tick it started and the blend
     * length it was entered with.
     */
    private software.bernie.geckolib.core.animation.RawAnimation curAnim;
    private int curStart, curEntry;
    /** 風の共鳴ゲイン(クライアント平滑)。 */
    private float gustO, gustNow;
    /**
     * Scratch pair filled by FlyerWind.drift with the wind's x and z drift; it is reused by the
     * tick, the target search and ownFlight.
     */
    private final double[] windTmp = new double[2];

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    static final double GALE_BOOST = 0.0;
    /** 地面を探す最大深さ。 */
    static final int GROUND_SCAN = 48;

    /**
     * Read from the ov.devbridge system property; it only gates the info logs for sorties and seed
     * drops.
     */
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Count of seeds released by all Seminaria together, incremented in dropSeed.
     */
    public static volatile int seedsDropped;
    /** 種まき中の風流れを切る(検証用)。 */
    public boolean debugNoSowDrift;

    public SeminariaEntity(EntityType<? extends SeminariaEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 5);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the Monster attribute builder and lets MobStats adjust it for this ID.
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    // ==================== 飛行定数 ====================

    public static FlightBody.Params flightParams() { return PARAMS; }

    @Override protected FlightBody.Params params() { return PARAMS; }

    @Override protected double galeBoost() { return GALE_BOOST; }
    @Override protected boolean galeDrifter() { return true; }

    @Override protected double layerMin() { return LAYER_MIN; }
    @Override protected double layerMax() { return LAYER_MAX; }
    @Override protected int flockMax() { return FLOCK_MAX; }
    @Override protected boolean looseFlock() { return true; }
    @Override protected boolean fightsWind() { return true; }

    /** 風があれば巡回の向きを風下へ寄せる。 */
    @Override protected double patrolFanCenter() {
        // downwindYaw gives NaN when there is no wind, and then the inherited fan centre is kept.
        double wind = downwindYaw();
        return Double.isNaN(wind) ? super.patrolFanCenter() : wind;
    }

    // ---- 部位 ----
    @Override protected String[] partNames() { return PARTS; }
    @Override protected float[] partWidths() { return PART_W; }
    @Override protected float[] partHeights() { return PART_H; }
    /**
     * Hit-part centres switch to the perched layout while perchedPose holds.
     */
    @Override protected double[] partCenters() { return perchedPose() ? PART_CENTERS_PERCHED : PART_CENTERS; }

    /** 止まっている間の部位中心。 */
    static final double[] PART_CENTERS_PERCHED    = { -1.0, 0.6, 0.45, -1.0, -0.6, 0.45, -1.5, 0.0, 0.4 };

    /** 止まっているか、離陸の溜め中か。 */
    private boolean perchedPose() {
        // True for mode 2, or for mode 3 while takeoffPhase is 0 or 1.
        int m = mode();
        return m == 2
                || (m == 3 && takeoffPhase() < 2);
    }

    @Override protected int takeoffWindupTicks() { return 10; }

    @Override protected double flushRange() { return FLUSH_RANGE_SEMINARIA; }

    @Override
    public AABB m_6921_() {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        // Box 8 wide and 8 deep around the position, from 2 below it to 2.6 above it.
        return new AABB(x - 4, y - 2, z - 4, x + 4, y + 2.6, z + 4);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both synced values start at zero: no wind, and sow phase SOW_NONE without the flee bit.
        this.f_19804_.m_135372_(DATA_WIND, 0f);
        this.f_19804_.m_135372_(DATA_SOW, (byte) 0);
    }

    // ==================== 風 ====================

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            // The server samples wind once every 20 ticks and returns before any client smoothing.
            if (this.f_19797_ % 20 == 0 && this.m_9236_() instanceof ServerLevel sl) {
                FlyerWind.drift(sl, windTmp, 0);
                // Speed is the drift magnitude divided by 0.1; a drift of (0.06, 0.08) has
                // magnitude 0.1 and gives 1.0.
                float s = (float) (Math.sqrt(windTmp[0] * windTmp[0] + windTmp[1] * windTmp[1]) / 0.1);
                // Writes only when the value moves by more than 0.02, so small wind changes do not
                // resend the synced entry.
                if (Math.abs(this.f_19804_.m_135370_(DATA_WIND) - s) > 0.02f) {
                    this.f_19804_.m_135381_(DATA_WIND, s);
                }
            }
            return;
        }
        // The previous gain is kept so gust(pt) can interpolate between ticks.
        gustO = gustNow;
        // 風の共鳴は巡航中かつ種まきしていない時だけ。
        float tgt = (mode() == 0 && sowPhase() == SOW_NONE) ? gustFor(f_19804_.m_135370_(DATA_WIND)) : 0f;
        // The gain moves toward the target by at most 0.05 per tick, so a full swing from 0 to 1
        // takes 20 ticks.
        gustNow += net.minecraft.util.Mth.m_14036_(tgt - gustNow, -0.05f, 0.05f);
        tickGlowClient();
    }

    /** 風速→共鳴ゲイン(GUST_FROMで0、GUST_FULLで1)。 */
    public static float gustFor(double wind) {
        // 0.9 is the gap between GUST_FROM and GUST_FULL; wind 0.85 gives 0.45 / 0.9 = 0.5, and
        // anything below 0.4 clamps to 0.
        return (float) net.minecraft.util.Mth.m_14008_(
                (wind - GUST_FROM) / 0.9, 0, 1);
    }

    public float gust(float pt) { return net.minecraft.util.Mth.m_14179_(pt, gustO, gustNow); }

    /** 共鳴光の脈動位相(個体ごとにずらす)。 */
    public double gustPhase() {
        // Takes the UUID's low 16 bits as a fraction of 65536 and scales it to radians, giving
        // each entity a fixed phase in [0, 2π).
        return (m_20148_().getLeastSignificantBits() & 0xFFFFL) / 65536.0 * Math.PI * 2;
    }

    // ==================== クライアント側の状態 ====================

    public int sowPhase() { return this.f_19804_.m_135370_(DATA_SOW) & 7; }

    /** 群れが逃走中か。 */
    public boolean fleeing() { return (this.f_19804_.m_135370_(DATA_SOW) & FLEE_BIT) != 0; }

    @Override
    protected double fleeSpeed() {
        // Fleeing uses the top flight speed, 0.45.
        return PARAMS.maxSpeed;
    }

    // ==================== 種まき + 驚き ====================

    @Override
    protected void m_8024_() {
        if (this.m_9236_() instanceof ServerLevel sl) {
            // Ability logic runs first, so the byte synced below reflects any phase it set this
            // tick as well as changes made during the inherited step.
            tickAbility(sl);
        }
        super.m_8024_();
        // 種まき段と逃走中をクライアントへ同期する
        var f = flock();
        // The flee flag is sent only while the flock is in FLEE and this member is in mode 0.
        boolean fl = (f != null && f.state() == Flock.State.FLEE && mode() == 0);
        // Combines the server phase and the flee bit; the synced entry is written only when this
        // byte differs from the current one.
        byte want = (byte) (sowPhase | (fl ? FLEE_BIT : 0));
        if (this.f_19804_.m_135370_(DATA_SOW) != want) {
            this.f_19804_.m_135381_(DATA_SOW, want);
        }
    }

    /**
     * Everything here needs a flock; without one a Seminaria never initialises its cooldown or
     * sows.
     */
    private void tickAbility(ServerLevel sl) {
        Flock f = flock();
        if (f == null) return;

        if (sortieCooldown < 0) {
            // Lazy first cooldown of 600 to 2399 ticks, drawn once, the first time the entity is
            // seen with a flock.
            sortieCooldown = FIRST_SORTIE_MIN + f_19796_.m_188503_(FIRST_SORTIE_MAX - FIRST_SORTIE_MIN);
        }
        // 巡航を外れたか群れが寝床へ向かうなら種まきをやめる
        if ((sowPhase != SOW_NONE || sowWait >= 0) && (mode() != 0
                || f.state() == Flock.State.ROOST)) {
            // Leaving mode 0, or a roosting flock, cancels both a pending wait and an active
            // phase.
            sowWait = -1;
            if (sowPhase != SOW_NONE) endSow();
        }
        // ---- 近くの敵対プレイヤーで群れごと驚く ----
        if (mode() == 0 && (f_19797_ + this.m_19879_()) % 10 == 0) {
            // Checked every 10 ticks, offset by entity id, so members of one flock do not all scan
            // on the same tick.
            for (ServerPlayer p : sl.m_6907_()) {
                // Skips players for whom m_5833_ holds, m_6084_ fails, or PlantFoes.isOtherSide
                // fails.
                if (p.m_5833_() || !p.m_6084_() || !PlantFoes.isOtherSide(p)) continue;
                // 256 is 16 squared, so only players within 16 blocks count; the first one found
                // triggers scare.
                if (p.m_20280_(this) > 256) continue;
                scare(sl, f, p.m_20185_(), p.m_20189_());
                break;
            }
        }
        // ---- 先頭が目標を探し、近づいたら出撃 ----
        if (f.leader() == this) {
            // Only the leader's cooldown counts down; members keep the value that startSortie gave
            // them.
            if (sortieCooldown > 0) sortieCooldown--;
            boolean busy = false;
            // Busy if any member is waiting or sowing, so a new sortie never overlaps one in
            // progress.
            for (SkyFlyer m : f.membersView()) {
                if (m instanceof SeminariaEntity sm && (sm.sowPhase != SOW_NONE || sm.sowWait >= 0)) busy = true;
            }
            if (sortieCooldown <= 0 && !busy && mode() == 0
                    && f.state() == Flock.State.PATROL && !wantsRoost()) {
                // The target is searched every TARGET_EVERY ticks with the current wind; between
                // searches the last result is kept.
                if (f_19797_ % TARGET_EVERY == 0) {
                    FlyerWind.drift(sl, windTmp, 0);
                    // Block coordinates shifted right by 4 become chunk coordinates.
                    sowTarget = findSowTarget(PhaseData.get(sl),
                            m_146903_() >> 4, m_146907_() >> 4, windTmp[0], windTmp[1]);
                }
                if (sowTarget != Long.MIN_VALUE) {
                    // Aims at the chunk centre: chunk x 3 gives block 3 × 16 + 8 = 56.
                    double tx = (ChunkPos.m_45592_(sowTarget) << 4) + 8.0;
                    double tz = (ChunkPos.m_45602_(sowTarget) << 4) + 8.0;
                    if (f_19797_ % TARGET_EVERY == 0) f.steerPatrol(tx, tz);
                    double dx = tx - m_20185_(), dz = tz - m_20189_();
                    // The sortie starts within 12 blocks horizontally (144 squared).
                    if (dx * dx + dz * dz < 12.0 * 12.0) startSortie(f);
                }
            }
        }
        // ---- 順番待ち → 降下開始 ----
        if (sowWait >= 0) {
            // A wait of 0 becomes -1 on the same pass, so that member descends at once if still
            // patrolling; a wait that runs out while not patrolling is dropped.
            sowWait--;
            if (sowWait < 0 && mode() == 0 && f.state() == Flock.State.PATROL) {
                setSow(SOW_DESCEND);
            }
        }
    }

    private void startSortie(Flock f) {
        // i counts only members in mode 0, in membersView order, so waits run 0, 8, 16, 24, 32 for
        // five flying members.
        int i = 0;
        for (SkyFlyer m : f.membersView()) {
            if (m instanceof SeminariaEntity sm) {
                // Every Seminaria member, flying or not, gets the full 6000-tick cooldown.
                sm.sortieCooldown = SORTIE_COOLDOWN;
                if (sm.mode() == 0) sm.sowWait = (i++) * SOW_STAGGER;
            }
        }
        if (DEV) LOG.info("SEMI_SORTIE 群れ {} 体が升 {} {} へ舞い降りる(先頭 {} {} {})", i,
                ChunkPos.m_45592_(sowTarget), ChunkPos.m_45602_(sowTarget),
                String.format("%.1f", m_20185_()), String.format("%.1f", m_20186_()),
                String.format("%.1f", m_20189_()));
        // Clears the target so the next search after the cooldown starts fresh.
        sowTarget = Long.MIN_VALUE;
    }

    /** 群れを一斉に逃がす(風下から最大 FLEE_MAX_OFF_WIND 度まで)。種を落とす前の種まきは中断し、再出撃を早める。 */
    private void scare(ServerLevel sl, Flock f, double px, double pz) {
        // Yaw pointing from the given player x/z toward this entity.
        double away = FlightBody.yawOf(m_20185_() - px, m_20189_() - pz);
        double wind = downwindYaw();
        // The flee heading is the downwind yaw plus the away angle clamped to ±90°: with wind at
        // 0°, away 150° gives 90° and away -30° stays -30°. Without wind, the away yaw is used as
        // is.
        f.spook(Double.isNaN(wind) ? away
                : wind + net.minecraft.util.Mth.m_14008_(
                FlightBody.wrapDeg(away - wind), -FLEE_MAX_OFF_WIND, FLEE_MAX_OFF_WIND));
        boolean reset = false;
        for (SkyFlyer m : f.membersView()) {
            // Every member is aborted, even after one returns true, because |= does not
            // short-circuit.
            if (m instanceof SeminariaEntity sm) reset |= sm.abortSowBeforeSeed();
        }
        if (reset) {
            for (SkyFlyer m : f.membersView()) {
                if (m instanceof SeminariaEntity sm) {
                    // Only after an abort, cooldowns are lowered to at most 1200 ticks so the
                    // flock retries sooner; shorter cooldowns stay as they are.
                    sm.sortieCooldown = Math.min(sm.sortieCooldown, RETRY_AFTER_SCARE);
                }
            }
        }
    }

    /** 種を落とす前(待ち・降下・溜め)なら中断する。中断したら true。 */
    private boolean abortSowBeforeSeed() {
        // Drop and recover phases are left running.
        boolean aborted = sowWait >= 0 || sowPhase == SOW_DESCEND || sowPhase == SOW_WINDUP;
        sowWait = -1;
        if (sowPhase == SOW_DESCEND || sowPhase == SOW_WINDUP) endSow();
        return aborted;
    }

    @Override
    public boolean m_6469_(DamageSource src, float amt) {
        boolean r = super.m_6469_(src, amt);
        // 被弾したら攻撃元から群れごと逃げる
        if (r && this.m_9236_() instanceof ServerLevel sl && mode() == 0 && flock() != null) {
            // Uses the position from m_7270_ when it has one, otherwise this entity's own
            // position.
            Vec3 origin = src.m_7270_() != null ? src.m_7270_() : m_20182_();
            scare(sl, flock(), origin.f_82479_, origin.f_82481_);
        }
        return r;
    }

    /**
     * Resets sowTicks so each phase counts its own ticks from zero.
     */
    private void setSow(int p) { sowPhase = p; sowTicks = 0; }

    private void endSow() {
        sowPhase = SOW_NONE;
        sowTicks = 0;
        // Hands flight back with heading at the current yaw, cruise speed 0.3, a 0.1 climb and no
        // turning.
        body.heading = m_146908_();
        body.speed = PARAMS.cruise;
        body.vy = 0.1;
        body.turnRate = 0;
    }

    /** 種まき中は群れの飛行の代わりに直接動かす。動かしたら true。 */
    @Override
    protected boolean ownFlight(ServerLevel sl, Flock flock) {
        // Returning false lets the caller fly normally; true means setOwnMotion has already set
        // this tick's motion.
        if (sowPhase == SOW_NONE) return false;
        sowTicks++;
        FlyerWind.drift(sl, windTmp, 0);
        // Wind is scaled by windFactor 2.5 unless debugNoSowDrift zeroes it; each phase then takes
        // its own share of it.
        double f = PARAMS.windFactor * (debugNoSowDrift ? 0.0 : 1.0), wx = windTmp[0] * f, wz = windTmp[1] * f;
        double vx, vz, vy;
        switch (sowPhase) {
            case SOW_DESCEND -> {
                // 少し前進しつつ風に流されて降りる
                double rad = Math.toRadians(m_146908_());
                // Yaw gives the forward vector (-sin, cos): 0.05 forward plus 40% of the scaled
                // wind, while sinking by DESCEND_SPEED each tick.
                vx = -Math.sin(rad) * 0.05 + wx * 0.4;
                vz = Math.cos(rad) * 0.05 + wz * 0.4;
                vy = -DESCEND_SPEED;
                double gy = groundBelow(sl, m_20182_());
                // Descent ends 3 blocks above the ground, when f_19863_ is set, or after 160
                // ticks; vertical speed is zeroed for this tick.
                if (m_20186_() - gy <= SOW_ABOVE || this.f_19863_
                        || sowTicks >= DESCEND_MAX) {
                    setSow(SOW_WINDUP);
                    vy = 0;
                }
            }
            case SOW_WINDUP -> {
                // Windup hovers for 20 ticks with only 10% of the scaled wind.
                vx = wx * 0.1;
                vz = wz * 0.1;
                vy = 0;
                if (sowTicks >= 20) setSow(SOW_DROP);
            }
            case SOW_DROP -> {
                vx = wx * 0.1;
                vz = wz * 0.1;
                vy = 0;
                // The seed is released on the third drop tick, before sowVx and sowVz are
                // overwritten, so it inherits the previous tick's velocity.
                if (sowTicks == SEED_AT) dropSeed(sl);
                if (sowTicks >= SOW_TICKS) setSow(SOW_RECOVER);
            }
            case SOW_RECOVER -> {
                // 前進しながら上昇して戻る
                double rad = Math.toRadians(m_146908_());
                // t ramps over 10 ticks: at sowTicks 5, t is 0.5, giving 0.06 forward and a 0.05
                // climb.
                double t = Math.min(1.0, sowTicks / 10.0);
                vx = -Math.sin(rad) * 0.12 * t + wx * 0.2;
                vz = Math.cos(rad) * 0.12 * t + wz * 0.2;
                vy = 0.10 * t;
                if (sowTicks >= SOW_RECOVER_TICKS) {
                    // After 24 recover ticks the phase ends, and normal flight takes over this
                    // same tick.
                    endSow();
                    return false;
                }
            }
            default -> {
                endSow();
                return false;
            }
        }
        // Before a seed is out, a flock leaving PATROL aborts the sow; drop and recover finish
        // regardless.
        if (flock.state() != Flock.State.PATROL
                && (sowPhase == SOW_DESCEND || sowPhase == SOW_WINDUP)) {
            endSow();
            return false;
        }
        sowVx = vx;
        sowVz = vz;
        setOwnMotion(vx, vy, vz);
        return true;
    }

    /** 真下の地面高さ(固体・葉・液体の上)。GROUND_SCAN 以内に無ければ探索の下端。 */
    public static int groundBelow(Level level, Vec3 at) {
        // Scans down from the block containing at, by at most GROUND_SCAN blocks.
        var p = new BlockPos.MutableBlockPos(
                Mth.m_14107_(at.f_82479_),
                Mth.m_14107_(at.f_82480_),
                Mth.m_14107_(at.f_82481_));
        int base = p.m_123342_();
        for (int y = base; y > base - GROUND_SCAN; y--) {
            p.m_142448_(y);
            var st = level.m_8055_(p);
            // Ground is a block passing m_280555_, any leaves, or a state whose fluid state fails
            // m_76178_.
            if (st.m_280555_() || st.m_60734_() instanceof LeavesBlock
                    || !st.m_60819_().m_76178_()) {
                // Returns the block's top: a hit at y 64 gives 65, so a body at 70.4 is 6.4 above
                // it.
                return y + 1;
            }
        }
        // With no hit, returns the scan's lower bound; base 70 gives 22.
        return base - GROUND_SCAN;
    }

    private void dropSeed(ServerLevel sl) {
        double rad = Math.toRadians(m_146908_());
        // The offset reverses the forward vector (-sin, cos), placing the seed SEED_BACK behind
        // and SEED_DOWN below the position.
        Vec3 at = m_20182_().m_82520_(
                Math.sin(rad) * SEED_BACK, -SEED_DOWN, -Math.cos(rad) * SEED_BACK);
        var seed = new SeminariaSeed(sl, this, at);
        // The seed keeps half of the last horizontal sow velocity and starts falling at 0.05.
        seed.m_20334_(sowVx * 0.5, -0.05, sowVz * 0.5);
        sl.m_7967_(seed);
        seedsDropped++;
        if (DEV) LOG.info("SEMI_SEED {} が落とした: {} {} {}(足元から地面まで {})", this.m_19879_(),
                String.format("%.1f", at.f_82479_), String.format("%.1f", at.f_82480_),
                String.format("%.1f", at.f_82481_),
                String.format("%.2f", m_20186_() - groundBelow(sl, m_20182_())));
    }

    /**
     * 種を落とす先の探索: 周囲 SEARCH_CHUNKS チャンク内で最も近い、侵食されておらず前線の手前にあるチャンク。
     * 無ければ Long.MIN_VALUE。
     */
    public static long findSowTarget(PhaseData data, int mx, int mz,
                                     double windX, double windZ) {
        // best stays Long.MIN_VALUE, the no-target marker that tickAbility checks, until a chunk
        // qualifies.
        long best = Long.MIN_VALUE;
        int bestD = Integer.MAX_VALUE;
        double dx = windX, dz = windZ;
        double mag = Math.sqrt(dx * dx + dz * dz);
        boolean dir = mag > 1e-6;
        // The wind is normalised so behindFront steps whole chunks; a near-zero vector switches to
        // the all-around check.
        if (dir) { dx /= mag; dz /= mag; }
        for (int dmx = -SEARCH_CHUNKS; dmx <= SEARCH_CHUNKS; dmx++)
        for (int dmz = -SEARCH_CHUNKS; dmz <= SEARCH_CHUNKS; dmz++) {
            int d = dmx * dmx + dmz * dmz;
            // Skips chunks no closer than the current best, so on a tie the first one found in
            // loop order wins, and distant chunks skip the front checks.
            if (d >= bestD) continue;
            int cx = mx + dmx, cz = mz + dmz;
            if (!data.isOvergrownKey(ChunkPos.m_45589_(cx, cz))
                    && behindFront(data, cx, cz, dx, dz, dir)) {
                best = ChunkPos.m_45589_(cx, cz);
                bestD = d;
            }
        }
        return best;
    }

    /**
     * 隣接8チャンクに侵食が無く、風上側(風向きが無ければ周囲)に侵食領域があるか。
     */
    private static boolean behindFront(PhaseData data, int cx, int cz, double dx, double dz, boolean dir) {
        // Any overgrown chunk in the 3×3 block around the candidate, itself included, rules it
        // out, keeping targets at least one chunk clear of the front.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if (data.isOvergrownKey(ChunkPos.m_45589_(cx + ox, cz + oz))) {
                    return false;
                }
            }
        }
        // Without wind, any overgrown chunk in the 9×9 block around the candidate counts.
        if (!dir) {
            for (int ox = -4; ox <= 4; ox++) {
                for (int oz = -4; oz <= 4; oz++) {
                    if (data.isOvergrownKey(ChunkPos.m_45589_(cx + ox, cz + oz))) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Steps 2 to 4 chunks against the wind vector: wind (1, 0) checks cx-2, cx-3 and cx-4 on
        // the same cz; (0.707, 0.707) steps back by (1,1), (2,2) and (3,3) after rounding.
        for (int k = FRONT_GAP; k <= FRONT_AHEAD; k++) {
            if (data.isOvergrownKey(ChunkPos.m_45589_(cx - (int) Math.round(dx * k), cz - (int) Math.round(dz * k)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a descent directly, skipping the target search, the cooldown and the stagger.
     */
    public void debugBeginSow() {
        sowWait = -1;
        setSow(SOW_DESCEND);
    }

    /** 種まき段に合わせた発光の目標値を平滑に追う。 */
    private void tickGlowClient() {
        // Glow timing restarts whenever the synced phase changes.
        int sp = sowPhase();
        if (sp != shownSow) {
            shownSow = sp;
            shownSince = f_19797_;
        }
        int age = f_19797_ - shownSince;
        float target;
        switch (sp) {
            // Windup glow waits SOW_ENTRY + GLOW_ON_FROM = 8 ticks, then rises over 8 more: age 12
            // gives 0.5 and age 16 full.
            case SOW_WINDUP -> target = Mth.m_14036_((age - SOW_ENTRY - (float) GLOW_ON_FROM)
                    / (GLOW_ON_TO - GLOW_ON_FROM), 0.0F, 1.0F);
            case SOW_DROP -> target = 1.0F;
            // Recover fades from 1 over 18 ticks, reaching 0.5 at age 9.
            case SOW_RECOVER -> target = Mth.m_14036_(1.0F - age / (float) GLOW_OFF_TICKS, 0.0F, 1.0F);
            default -> target = -1.0F;
        }
        // glowO keeps last tick's value for sowGlow; outside sowing the glow falls by 0.2 per
        // tick, so full glow is gone in 5 ticks.
        glowO = glowNow;
        // 種まき以外では素早く消す
        glowNow = target >= 0.0F ? target : Math.max(0.0F, glowNow - 0.2F);
    }

    public float sowGlow(float pt) { return Mth.m_14179_(pt, glowO, glowNow); }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // One controller named main with a default blend of 5 ticks, which mainState overrides at
        // every evaluation.
        registrar.add(new AnimationController<>(this, "main", 5, this::mainState));
    }

    /**
     * Picks one animation per evaluation, in priority order: descent, sowing, flee, perch or
     * landing recovery, takeoff windup, takeoff, landing, lingering takeoff, then fly or drift.
     */
    private PlayState mainState(AnimationState<SeminariaEntity> state) {
        int m = mode();
        int sp = sowPhase();
        // Latch set once drop or recover is seen and cleared when a descent or windup begins, so
        // it survives the return to SOW_NONE.
        if (sp == SOW_DROP || sp == SOW_RECOVER) {
            sowReachedDrop = true;
        } else if (sp == SOW_DESCEND || sp == SOW_WINDUP) {
            sowReachedDrop = false;
        }
        RawAnimation anim;
        int entry;
        if (m == 0 && sp == SOW_DESCEND) {
            anim = DESCEND;
            entry = curAnim == DESCEND ? curEntry : SOW_ENTRY;
        } else if (m == 0 && (sp != SOW_NONE || (curAnim == SOW && sowReachedDrop && flapping() && !fleeing()))) {
            anim = SOW;
            entry = curAnim == SOW ? curEntry : SOW_ENTRY;
        } else if (m == 0 && fleeing()) {
            anim = FLEE;
            entry = curAnim == FLEE ? curEntry : ENTRY_FLY;
        } else if (m == 2 || (m == 3 && takeoffPhase() == 0)) {
            // Coming from a landing, the perch plays LAND_RECOVER first with a 3-tick blend, and
            // stays in it while mode 2 or takeoff phase 0 lasts.
            if (curAnim == LAND || curAnim == LAND_RECOVER) {
                anim = LAND_RECOVER;
                entry = curAnim == LAND ? ENTRY_SHORT : curEntry;
            } else {
                anim = PERCH_IDLE;
                entry = curAnim == PERCH_IDLE ? curEntry : ENTRY;
            }
        } else if (m == 3 && takeoffPhase() == 1) {
            anim = WINDUP;
            entry = curAnim == WINDUP ? curEntry : ENTRY_SHORT;
        } else if (m == 3) {
            anim = TAKEOFF;
            // Coming from WINDUP, takeoff enters with no blend and continues directly from the
            // held windup pose.
            entry = curAnim == WINDUP ? 0 : curAnim == TAKEOFF ? curEntry : ENTRY;
        } else if (m == 1) {
            anim = LAND;
            entry = curAnim == LAND ? curEntry : ENTRY;
        } else if (curAnim == TAKEOFF && flapping()) {
            anim = TAKEOFF;
            entry = curEntry;
        } else {
            anim = flapping() ? FLY : DRIFT;
            entry = ENTRY_FLY;
        }
        // Start tick and blend length reset only when the animation actually changes, so choosing
        // the same one again keeps its original blend.
        if (anim != curAnim) {
            curAnim = anim;
            curStart = f_19797_;
            curEntry = entry;
        }
        // 一回再生のアニメーションは入りの遷移が済んだら遷移長を0にする
        boolean oneShot = anim == TAKEOFF || anim == LAND || anim == LAND_RECOVER || anim == WINDUP
                || anim == SOW;
        // SOW entered at tick 100 with blend 4 uses 4 through tick 104, then 0 for the rest of its
        // chain.
        state.getController().transitionLength(oneShot && f_19797_ - curStart > curEntry ? 0 : curEntry);
        return state.setAndContinue(anim);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

}
