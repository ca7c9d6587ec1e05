/*
 * Drives a flock-flying glider mob whose flock leader, on the server, picks a sky-exposed prey
 * below it, steers the flock to circle that prey, and sends one member at a time through a windup,
 * dive and climbing recovery that drops an aimed bomb. Leader-side state (flockTarget, targetSeen,
 * bombCooldown) is handled in tickBombing, and each member's own dive runs in ownFlight from the
 * dive, diveTicks and velocity fields. The dive phase and target id are also written to synced
 * entity data, which diveState, shadowTarget, the render box and mainState read. A second set of
 * fields (action state, cooldown timestamps, player-free ticks) is exposed through accessors for
 * goal and move-control classes and is ticked in tickGoalState.
 */
package com.veltera.overgrownvegetation.entity;

import com.mojang.logging.LogUtils;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.flyer.FlightBody;
import com.veltera.overgrownvegetation.entity.flyer.Flock;
import com.veltera.overgrownvegetation.entity.flyer.FlyerWind;
import com.veltera.overgrownvegetation.entity.flyer.SkyFlyer;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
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
 * ヴェロフィルウム: 空の群れの飛行を共有する滑空型の哨戒者.
 * 群れのリーダーが空の開けた場所にいる獲物を見つけると,
 * 僚機が順番に急降下→爆弾投下→上昇して戻ってくる.
 */
public class VelophyllEntity extends SkyFlyer implements GeoEntity, ParasitizedMob {

    public static final String ID = "velophyll";

    /**
     * One tuning object shared by every instance, filled once by the static block at class load;
     * changing a field changes flight for all of them.
     */
    private static final FlightBody.Params PARAMS = new FlightBody.Params();

    static {
        PARAMS.cruise = 0.70;
        PARAMS.minSpeed = 0.25;
        PARAMS.maxSpeed = 0.95;
        PARAMS.maxTurnDeg = 4.0;
    }

    @Override protected FlightBody.Params params() { return PARAMS; }

    public static final double LAYER_MIN = 5.0;
    public static final double LAYER_MAX = 15.0;
    public static final int FLOCK_MAX = 7;
    /** この強風以上では地面へ降りる */
    static final double GALE_GROUNDED = 0.5;

    /**
     * Only when roostOverride is null and the level is a ServerLevel, a gale value of 0.5 or more
     * returns true before the base class is consulted, whatever the flock's layer.
     */
    @Override public boolean wantsRoost() {
        // 強風では自ら地面へ(レイヤー不問)
        if (roostOverride == null && m_9236_() instanceof ServerLevel sl
                && FlyerWind.gale(sl) >= GALE_GROUNDED) return true;
        return super.wantsRoost();
    }
    @Override protected double layerMin() { return LAYER_MIN; }
    @Override protected double layerMax() { return LAYER_MAX; }
    @Override protected int flockMax() { return FLOCK_MAX; }

    /**
     * Parallel per-part tables: index i of PARTS matches PART_W[i], PART_H[i] and the three
     * doubles starting at 3*i in both centre tables, so the orders must stay in step.
     */
    static final String[] PARTS = {"wing_l","wing_r","head"};
    static final float[] PART_W = {2.4f,2.4f,0.8f};
    static final float[] PART_H = {0.6f,0.6f,0.6f};
    /** 飛行中の部位中心(部位ごとにx,y,z) */
    static final double[] PART_CENTERS = {0.3,1.75,0.65, 0.3,-1.75,0.65, 1.6,0.0,0.6};
    /** 止まっている姿勢での部位中心 */
    static final double[] PART_CENTERS_PERCHED = {0.0,0.0,1.0, 0.0,0.0,2.2, 1.6,0.0,0.4};
    public static final int WINDUP_TICKS = 7;
    /**
     * Blend lengths in ticks that mainState hands to the animation controller: ENTRY_SHORT for
     * quick changes, ENTRY as the usual one, ENTRY_FLY for the plain flight loops.
     */
    public static final int ENTRY_SHORT = 3;
    static final int ENTRY = 4;
    static final int ENTRY_FLY = 6;
    @Override protected double[] partCenters() {
        return perchedPose() ? PART_CENTERS_PERCHED : PART_CENTERS;
    }
    /**
     * True for mode 2, and for mode 3 while takeoffPhase is 0 or 1; from phase 2 on the flight
     * layout is used.
     */
    private boolean perchedPose() {
        int m = mode();
        // 止まっている間と,離陸の溜めが終わるまでは止まり姿勢の配置
        return m == 2 || (m == 3 && takeoffPhase() < 2);
    }
    /**
     * Also seeds takeoffTicks in beginTakeoff, so action state 6 lasts ten AI ticks.
     */
    @Override protected int takeoffWindupTicks() { return 10; }
    @Override protected double alertRange() { return 12.0; }

    // 急降下中は狙っている相手の周りまで描画範囲を広げる
    @Override
    public net.minecraft.world.phys.AABB m_6921_() {
        // Base box reaches 3.5 sideways, 1 below and 3.5 above; during windup or fall it is joined
        // with the target's box grown by 2, so a member 30 blocks from its prey still covers both.
        net.minecraft.world.phys.AABB d = new net.minecraft.world.phys.AABB(
                m_20185_() - 3.5, m_20186_() - 1.0, m_20189_() - 3.5,
                m_20185_() + 3.5, m_20186_() + 3.5, m_20189_() + 3.5);
        Entity t = shadowTarget();
        return t == null ? d : d.m_82367_(t.m_20191_().m_82400_(2.0));
    }

    /** 0=巡回,1=急降下の溜め,2=急降下(本番),3=上昇復帰(ここで爆弾投下) */
    public static final int DIVE_NONE = 0, DIVE_WINDUP_P = 1, DIVE_FALL = 2, DIVE_RECOVER_P = 3;
    /**
     * Dive phase 0 to 3 as a byte, paired with DATA_DIVE_TARGET below.
     */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_DIVE =
            SynchedEntityData.m_135353_(VelophyllEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135027_);
    /** 獲物のentity id(-1=無し) */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_DIVE_TARGET =
            SynchedEntityData.m_135353_(VelophyllEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135028_);
    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starting values are no dive and target id -1, which shadowTarget reads as no target.
        this.f_19804_.m_135372_(DATA_DIVE, (byte) DIVE_NONE);
        this.f_19804_.m_135372_(DATA_DIVE_TARGET, -1);
    }
    public int diveState() { return this.f_19804_.m_135370_(DATA_DIVE); }

    /** 急降下の溜め・本番中に狙っている獲物.それ以外はnull */
    @Nullable
    public Entity shadowTarget() {
        // Phases 0 and 3 give null even if a stale id is still stored; a negative id gives null,
        // and otherwise the level lookup by id may itself return null.
        int s = diveState();
        if (s != DIVE_WINDUP_P && s != DIVE_FALL) return null;
        int id = this.f_19804_.m_135370_(DATA_DIVE_TARGET);
        return id < 0 ? null : m_9236_().m_6815_(id);
    }

    /** 群れのリーダー(ヴェロフィルでなければ自分) */
    private VelophyllEntity leaderOrSelf() {
        // Falls back to this entity when there is no flock or its leader is another type, so a hit
        // still records a target somewhere.
        Flock f = this.flock();
        return (f != null && f.leader() instanceof VelophyllEntity lv) ? lv : this;
    }

    /** 相手の頭上に遮蔽がないか */
    public static boolean exposedToSky(LivingEntity who) {
        // Floors x and z to the block column and counts the entity as exposed when m_20188_ is at
        // or above that column's MOTION_BLOCKING height; with height 70, a value of exactly 70.0
        // counts.
        int px = net.minecraft.util.Mth.m_14107_(who.m_20185_());
        int pz = net.minecraft.util.Mth.m_14107_(who.m_20189_());
        return who.m_20188_() >= who.m_9236_().m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, px, pz);
    }

    private boolean validTarget(LivingEntity e) {
        // Same level as this entity and accepted by AcumnesEntity.isPrey; also used each dive tick
        // to decide whether the prey is lost.
        return e.m_9236_() == m_9236_() && AcumnesEntity.isPrey(this, e);
    }

    public static final double SEARCH_H = 40.0;
    public static final double SEARCH_DOWN = 40.0;
    public static final int SEARCH_EVERY = 20;
    /** mob検索はこの回数に1回だけ行う */
    public static final int MOB_SEARCH_EVERY = 5;
    /**
     * Per-instance count of findTarget calls that reach the mob scan, used to run that scan only
     * one call in five.
     */
    private int searchCount;
    /** 索敵の累計時間と回数(開発用ログ) */
    public static volatile long searchNanos;
    public static volatile long searchCalls;
    /**
     * Read once at class load from the system property, so it cannot be toggled at run time.
     */
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");
    private static final Logger LOG = LogUtils.getLogger();
    public static final double LOSE_RANGE = 64.0;
    public static final int LOSE_UNSEEN = 400; // 空に出ていない状態がこの間続けば諦める
    public static final double CIRCLE_R = 25.0; // 獲物の周りの旋回半径

    // --- 急降下爆弾投下 ---
    public static final int BOMB_INTERVAL = 120; // 次の急降下までの間隔
    public static final int DIVE_WINDUP = 24;   // 急降下開始の溜め
    public static final int DIVE_MAX = 80;      // 急降下の上限tick
    public static final int DIVE_RECOVER = 24;  // 上昇復帰
    /**
     * setDive resets diveTicks to 0 and ownFlight increments before checking, so the bomb falls on
     * the fifth recovery tick.
     */
    public static final int BOMB_AT = 5;        // 上昇復帰に入ってこの tick で爆弾投下
    public static final double RELEASE_ABOVE = 5.0;
    public static final double DIVE_SPEED = 1.2;    // 急降下の最高速
    public static final double DIVE_ACCEL = 0.06;   // 1tickの加速
    /** 索敵する相手はこれより下にいること */
    public static final double MIN_BELOW = 3.0;
    public static final double RELEASE_NEAR = 3.0;
    static final double WINDUP_SPEED = 0.55; // 溜め中の前進速度
    static final float WINDUP_TURN = 4.0f;
    private static final RawAnimation DIVE_WINDUP_A = RawAnimation.begin().thenPlayAndHold("dive_windup");
    private static final RawAnimation DIVE_A = RawAnimation.begin().thenLoop("dive");
    private static final RawAnimation DIVE_RECOVER_A = RawAnimation.begin().thenPlay("dive_recover").thenLoop("fly");

    /**
     * Only used on the flock leader: set by search in tickBombing or by a hit in m_6469_, and
     * dropped by the keep checks.
     */
    @Nullable
    private LivingEntity flockTarget;
    /**
     * Game time when flockTarget was last seen exposed to the sky; compared against LOSE_UNSEEN.
     */
    private long targetSeen;
    /** 攻撃してきた相手を狙っているか */
    private boolean targetIsAttacker;
    /**
     * Counted down only on ticks the leader has a target while acquiring, and reset to
     * BOMB_INTERVAL only when a dive starts.
     */
    private int bombCooldown = 60; // 初回だけ少し早め
    private double circleAngle;

    // 急降下の内部状態
    private int dive;
    private int diveTicks;
    /**
     * Set when prey is lost during the fall, so recovery climbs without dropping a bomb.
     */
    private boolean diveLost;
    @Nullable
    private LivingEntity diveTarget;
    // 急降下の速度
    private double diveSpeed;
    /**
     * Velocity passed to setOwnMotion each dive tick and kept across phases, so recovery blends
     * from the fall velocity.
     */
    private double dvx, dvy, dvz;
    // 急降下対象の1tickあたりの移動の推定(先読み用)
    private double tvx, tvz, tpx = Double.NaN, tpz;
    /** 溜め中はその場で向きだけ変える(検証用) */
    public boolean debugWindupInPlace;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private int curEntry;
    @Override protected boolean ownFlightPitches() { return true; }

    public VelophyllEntity(EntityType<? extends VelophyllEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 10);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    @Override
    protected String[] partNames() { return PARTS; }
    @Override
    protected float[] partWidths() { return PART_W; }
    @Override
    protected float[] partHeights() { return PART_H; }

    /**
     * Bombing runs first, server only, so a dive started or ended by the leader this tick is
     * already in place before goal state and the superclass tick run.
     */
    @Override
    protected void m_8024_() {
        if (this.m_9236_() instanceof ServerLevel sl) tickBombing(sl);
        tickGoalState();
        super.m_8024_();
    }

    // ---- state the goal-driven flight set reads and writes (VelophyllBite/Bomb/Wander/GroundSpore goals,
    // VelophyllFlightMoveControl, SwarmAirFollowGoal) ----

    /** Action states: 0 flying, 2 attacking, 3-5 grounded spore work, 6 taking off. */
    public static final int STATE_TAKEOFF = 6;
    /** Ticks between bites. */
    public static final int BITE_COOLDOWN = 20;
    /** Range within which a player keeps the player-free count at zero. */
    public static final double PLAYER_FREE_RANGE = 32.0;
    /**
     * Only state 6 is changed here, by beginTakeoff and tickGoalState; the goal classes set the
     * others.
     */
    private int actionState;
    private boolean grounded;
    @Nullable
    private Vec3 moveTargetPoint;
    private int takeoffTicks;
    /**
     * Game times at which a bite or a bomb becomes allowed; both start at 0, so the first one is
     * allowed at once.
     */
    private long biteReadyAt;
    private long bombReadyAt;
    private int playerFreeTicks;
    @Nullable
    private VelophyllFlightMoveControl flightControl;

    public int getActionState() { return actionState; }
    public void setActionState(int state) { this.actionState = state; }
    public boolean isGrounded() { return grounded; }
    public void setGrounded(boolean grounded) { this.grounded = grounded; }
    @Nullable
    public Vec3 getMoveTargetPoint() { return moveTargetPoint; }
    public void setMoveTargetPoint(@Nullable Vec3 point) { this.moveTargetPoint = point; }

    /** The cruise controller the goal-driven flight steers with (made on first use). */
    public VelophyllFlightMoveControl flightControl() {
        // Created lazily and kept, so each entity has one controller from its first request on.
        if (flightControl == null) flightControl = new VelophyllFlightMoveControl(this);
        return flightControl;
    }

    /** Leaves the ground: state 6 with an upward push for the takeoff wind-up, then back to 0. */
    public void beginTakeoff() {
        this.grounded = false;
        this.actionState = STATE_TAKEOFF;
        this.takeoffTicks = takeoffWindupTicks();
        Vec3 v = this.m_20184_();
        // Keeps horizontal velocity and raises vertical to at least 0.4; a faster climb already
        // under way is not slowed.
        this.m_20334_(v.f_82479_, Math.max(v.f_82480_, 0.4), v.f_82481_);
    }

    public boolean hasAttackTarget() {
        LivingEntity t = this.m_5448_();
        return t != null && t.m_6084_();
    }

    /** A target in the air above its column's surface is bitten. */
    public boolean hasBiteTarget() {
        return hasAttackTarget() && VelophyllTargetGoal.isAirborne(this, this.m_5448_());
    }

    /** A target on or near the ground is bombed. */
    public boolean hasBombTarget() {
        return hasAttackTarget() && VelophyllTargetGoal.isBombable(this, this.m_5448_());
    }

    /**
     * Compare game time against stored timestamps: a bite at time 1000 allows the next at 1020.
     */
    public boolean canBiteNow() { return this.m_9236_().m_46467_() >= biteReadyAt; }
    public boolean canBombNow() { return this.m_9236_().m_46467_() >= bombReadyAt; }
    public void startBiteCooldown() { this.biteReadyAt = this.m_9236_().m_46467_() + BITE_COOLDOWN; }
    public void startBombCooldown() { this.bombReadyAt = this.m_9236_().m_46467_() + MobStats.bomb(ID).cooldownTicks(); }

    /** Ticks since a player (not a spectator) was last within {@link #PLAYER_FREE_RANGE}. */
    public int getPlayerFreeTicks() { return playerFreeTicks; }
    public void resetPlayerFreeTicks() { this.playerFreeTicks = 0; }

    private void tickGoalState() {
        // Pre-decrement: with takeoffTicks at 10, the tenth call drops it to 0 and returns the
        // state to flying.
        if (this.actionState == STATE_TAKEOFF && --this.takeoffTicks <= 0) {
            this.actionState = 0;
        }
        // Any player within 32 blocks for whom m_5833_ is false resets the count to 0; otherwise
        // it grows by one per AI tick.
        boolean playerNear = this.m_9236_().m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                PLAYER_FREE_RANGE, e -> !e.m_5833_()) != null;
        this.playerFreeTicks = playerNear ? 0 : this.playerFreeTicks + 1;
    }

    private void tickBombing(ServerLevel sl) {
        Flock f = flock();
        // 巡回から外れたら急降下を打ち切る
        if (dive != DIVE_NONE && (this.mode() != 0 || f == null || f.state() == Flock.State.ROOST)) {
            endDive();
        }
        // 索敵・ターゲット・爆撃の順番はリーダーだけが管理する
        if (f == null || f.leader() != this) return;
        // acquire allows search, steering and dives; burst only lets a target taken from an
        // attacker survive the keep check while fleeing.
        boolean acquire = mode() == 0 && f.state() == Flock.State.PATROL;
        boolean burst = targetIsAttacker && f.state() == Flock.State.FLEE;
        // ターゲット維持
        LivingEntity t = flockTarget;
        if (t != null) {
            // A kept target is dropped when invalid, farther than 64 blocks, or when neither
            // acquire nor burst holds; it is refreshed while exposed and dropped after 400 ticks
            // unseen.
            boolean far = !validTarget(t) || t.m_20280_(this) > 4096; // (64)^2
            if (far || (!acquire && !burst)) t = null;
            else if (exposedToSky(t)) this.targetSeen = sl.m_46467_();
            else if (sl.m_46467_() - this.targetSeen > LOSE_UNSEEN) t = null;
            if (t == null) { flockTarget = null; this.targetIsAttacker = false; }
        }
        // During a burst without acquire the target is kept but there is no steering and no dive.
        if (!acquire) return;
        if (DEV && f_19797_ % 200 == 0) {
            LOG.info("VELO_SEARCH 回数 {} 平均 {} us", searchCalls,
                    searchCalls == 0 ? "0" : String.format("%.1f", searchNanos / 1000.0 / searchCalls));
        }
        // Searches every 20 ticks offset by entity id, so leaders spread their scans: id 7
        // searches when the tick count mod 20 is 13.
        if (t == null && (f_19797_ + m_19879_()) % SEARCH_EVERY == 0) {
            t = findTarget(sl);
            if (t != null) {
                this.flockTarget = t;
                this.targetSeen = sl.m_46467_();
                this.targetIsAttacker = false;
                this.circleAngle = Math.atan2(m_20189_() - t.m_20189_(), m_20185_() - t.m_20185_());
            }
        }
        if (t == null) return;
        // 獲物の周りを旋回するよう群れを導く
        if (f_19797_ % 10 == 0) {
            // Every 10 ticks takes the current bearing from prey to leader, adds 0.6 radians, and
            // steers the patrol to that point on the 25-block circle, so the waypoint keeps moving
            // ahead and the flock orbits.
            circleAngle = Math.atan2(m_20189_() - t.m_20189_(), m_20185_() - t.m_20185_()) + 0.6;
            f.steerPatrol(t.m_20185_() + Math.cos(circleAngle) * CIRCLE_R,
                    t.m_20189_() + Math.sin(circleAngle) * CIRCLE_R);
        }
        // The cooldown counts down only on ticks that reach here, and no dive starts while the
        // prey is covered.
        if (--bombCooldown > 0 || !exposedToSky(t)) return;
        // 順番に飛来: 巡回中で急降下していない僚機を1機だけ送り出す(1機だけの群れならリーダー自身)
        List<?> members = f.membersView();
        // Walks members from the end and sends the first that is a VelophyllEntity in mode 0, not
        // diving, not the leader unless the flock has one member, and within 64 blocks of the
        // prey; if none fits, the cooldown stays at or below zero and the next tick tries again.
        for (int i = members.size() - 1; i >= 0; i--) {
            if (members.get(i) instanceof VelophyllEntity vf && vf.mode() == 0 && vf.dive == DIVE_NONE
                    && (members.size() == 1 || vf != this) && vf.m_20280_(t) < 64.0 * 64.0) {
                vf.startDive(t);
                bombCooldown = BOMB_INTERVAL;
                return;
            }
        }
    }

    /** プレイヤーを優先し,見つからなければ数回に1回だけ下方のmobを探す */
    @Nullable
    private LivingEntity findTarget(ServerLevel sl) {
        // The finally block adds the elapsed time and call count on every exit, including the
        // early returns.
        long t0 = System.nanoTime();
        try {
        LivingEntity nearestP = null;
        double bestP = Double.MAX_VALUE;
        // Players win outright: the nearest one by squared distance that is inside the search box,
        // valid and exposed is returned before any mob scan.
        for (ServerPlayer p : sl.m_6907_()) {
            if (!inSearchBox(p) || !validTarget(p) || !exposedToSky(p)) continue;
            double d = p.m_20280_(this);
            if (d < bestP) { bestP = d; nearestP = p; }
        }
        if (nearestP != null) return nearestP;
        // Since calls come at least 20 ticks apart and only one in five reaches the scan, one
        // leader scans mobs at most once every 100 ticks.
        if ((searchCount++ + m_19879_()) % MOB_SEARCH_EVERY != 0) return null;
        // An 80 by 80 block area from 40 below this entity up to 3 below it, the same region
        // inSearchBox tests for players.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                m_20185_() - SEARCH_H, m_20186_() - SEARCH_DOWN, m_20189_() - SEARCH_H,
                m_20185_() + SEARCH_H, m_20186_() - MIN_BELOW, m_20189_() + SEARCH_H);
        LivingEntity nearestM = null;
        double bestM = Double.MAX_VALUE;
        for (Mob e : sl.m_6443_(Mob.class, box, mIn -> validTarget(mIn) && exposedToSky(mIn))) {
            double d = e.m_20280_(this);
            if (d < bestM) { bestM = d; nearestM = e; }
        }
        return nearestM;
        } finally {
            searchNanos += System.nanoTime() - t0;
            searchCalls++;
        }
    }

    /**
     * Strictly more than MIN_BELOW below and no more than SEARCH_DOWN below, within SEARCH_H on x
     * and z.
     */
    private boolean inSearchBox(Entity e) {
        return Math.abs(e.m_20185_() - m_20185_()) <= SEARCH_H
                && Math.abs(e.m_20189_() - m_20189_()) <= SEARCH_H
                && e.m_20186_() < m_20186_() - MIN_BELOW
                && e.m_20186_() >= m_20186_() - SEARCH_DOWN;
    }

    /**
     * Called by the leader on the chosen member; it clears tracking, starts speed at WINDUP_SPEED
     * so the fall accelerates from there, and syncs phase and target id.
     */
    public void startDive(LivingEntity tgt) {
        if (DEV) LOG.info("VELO_DIVE {} が {} へ急降下を始める(高さの差 {})",
                m_19879_(), tgt.m_7755_().getString(), String.format("%.1f", m_20186_() - tgt.m_20186_()));
        dive = DIVE_WINDUP_P;
        diveTicks = 0;
        diveTarget = tgt;
        diveLost = false;
        tpx = Double.NaN;
        tvx = 0;
        tvz = 0;
        diveSpeed = WINDUP_SPEED; // 溜め速度から加速を始める
        f_19804_.m_135381_(DATA_DIVE, (byte) dive);
        f_19804_.m_135381_(DATA_DIVE_TARGET, tgt.m_19879_());
    }

    /**
     * Resets the tick counter but keeps diveTarget and velocity, which later phases rely on.
     */
    private void setDive(int d) {
        dive = d;
        diveTicks = 0;
        f_19804_.m_135381_(DATA_DIVE, (byte) d);
    }

    @Override
    protected boolean ownFlight(ServerLevel sl, Flock f) {
        // Returning false leaves flight to the base class; true means setOwnMotion has set this
        // tick's motion.
        if (dive == DIVE_NONE) return false;
        diveTicks++;
        LivingEntity tgt = diveTarget;
        boolean lost = tgt == null || !validTarget(tgt);
        if (!lost) trackTarget(tgt);
        switch (dive) {
            case DIVE_WINDUP_P -> { // 急降下開始の溜め: 獲物へ向き直りながらゆっくり前進
                if (lost) { endDive(); return false; }
                // Turns up to 4 degrees per tick and moves along (-sin yaw, cos yaw) at 0.55, so
                // yaw 0 gives (0, 0, 0.55); after 24 ticks the fall begins.
                turnToward(FlightBody.yawOf(tgt.m_20185_() - m_20185_(), tgt.m_20189_() - m_20189_()), WINDUP_TURN);
                double rad = Math.toRadians(m_146908_());
                double sp = debugWindupInPlace ? 0 : WINDUP_SPEED;
                dvx = -Math.sin(rad) * sp; dvz = Math.cos(rad) * sp; dvy = 0;
                if (diveTicks >= DIVE_WINDUP) setDive(DIVE_FALL);
            }
            case DIVE_FALL -> { // 急降下本番: 獲物の先読み位置の少し上へ向かう
                if (lost) { diveLost = true; setDive(DIVE_RECOVER_P); break; } // 獲物を見失ったら爆弾なしで上昇へ
                // 到達までのtick数の見積もり(先読み量)
                double stMax = 60.0;
                // Lead time is the distance to a point 5 above the target's m_20188_, divided by
                // diveSpeed (at least 0.3), plus 15, capped at 60: 24 blocks at 1.2 gives 35
                // ticks, 30 blocks at 0.61 gives 64, capped to 60.
                double tf = Math.min(stMax, Math.sqrt(
                        Math.pow(tgt.m_20185_() - m_20185_(), 2)
                      + Math.pow(tgt.m_20188_() - m_20186_() + 5, 2)
                      + Math.pow(tgt.m_20189_() - m_20189_(), 2)) / Math.max(diveSpeed, 0.3) + 5 + 10);
                double tx = tgt.m_20185_() + tvx * tf;
                double ty = tgt.m_20188_() + 5;
                double tz = tgt.m_20189_() + tvz * tf;
                double dxx = tx - m_20185_(), dyy = ty - m_20186_(), dzz = tz - m_20189_();
                double dist = Math.sqrt(dxx * dxx + dyy * dyy + dzz * dzz);
                // Adds 0.06 per tick from 0.55, reaching the 1.2 cap on the eleventh fall tick.
                diveSpeed = Math.min(DIVE_SPEED, diveSpeed + DIVE_ACCEL);
                // Speed never exceeds the remaining distance, so the member stops on the aim point
                // instead of passing it, and the 1.0E-4 guard avoids dividing by zero.
                double sp = Math.min(diveSpeed, dist);
                dvx = dist > 1.0E-4 ? dxx / dist * sp : 0;
                dvy = dist > 1.0E-4 ? dyy / dist * sp : 0;
                dvz = dist > 1.0E-4 ? dzz / dist * sp : 0;
                turnToward(FlightBody.yawOf(dxx, dzz), 12);
                // 目標点に着いた・真上に来た・ぶつかった・時間切れで上昇へ
                double flat = Math.sqrt(dxx * dxx + dzz * dzz);
                // Ends within 1.5 of the aim point, or within MIN_BELOW horizontally at no more
                // than 1 above aim height, or on horizontalCollision, f_19863_ or 80 ticks; break
                // still applies this tick's velocity.
                if (dist < 1.5 || (flat < MIN_BELOW && m_20186_() <= tgt.m_20188_() + 5 + 1.0)
                        || horizontalCollision || f_19863_ || diveTicks >= DIVE_MAX) { setDive(DIVE_RECOVER_P); break; }
            }
            case DIVE_RECOVER_P -> { // 上昇復帰(途中で爆弾投下)
                // Fires once, only if the prey was not lost during the fall and is still valid
                // now.
                if (diveTicks == BOMB_AT && !diveLost && !lost) dropBomb(sl);
                double rad = Math.toRadians(m_146908_());
                // Blend weight grows by 1/8 per tick and is applied to the already blended
                // velocity, so tick 2 moves a quarter of the way and from tick 8 on the member
                // flies forward at 0.6 while climbing at 0.25.
                double a = Math.min(1.0, diveTicks / 8.0);
                dvx = net.minecraft.util.Mth.m_14139_(a, dvx, -Math.sin(rad) * 0.6);
                dvz = net.minecraft.util.Mth.m_14139_(a, dvz,  Math.cos(rad) * 0.6);
                dvy = net.minecraft.util.Mth.m_14139_(a, dvy,  0.25);
                // Returns false on the same tick, so the base flight takes over without a gap.
                if (diveTicks >= DIVE_RECOVER) { endDive(); return false; }
            }
            default -> { endDive(); return false; }
        }
        setOwnMotion(dvx, dvy, dvz);
        return true;
    }

    private void endDive() {
        if (dive == DIVE_FALL) {
        } else if (dive == DIVE_WINDUP_P) {
        }
        // The synced values are reset with the fields so the render box and animation stop seeing
        // a dive.
        dive = DIVE_NONE;
        diveTicks = 0;
        diveTarget = null;
        f_19804_.m_135381_(DATA_DIVE, (byte) DIVE_NONE);
        f_19804_.m_135381_(DATA_DIVE_TARGET, -1);
        // 巡航の飛行状態へ戻す
        body.heading = m_146908_();
        // Cruise resumes on the current yaw at speed 0.6, climbing 0.1, with no turn carried over.
        body.speed = 0.6;
        body.vy = 0.1;
        body.turnRate = 0;
    }
    /** 爆弾の落下シミュレーションの上限tick */
    static final int BOMB_MAX_TICKS = 60;
    static final double FALL_LEAD = 10.0, LEAD_MAX = 60.0;
    /**
     * Counters shared by all instances, updated on every drop.
     */
    public static volatile int bombsDropped;
    public static volatile Vec3 lastBombAt = Vec3.f_82478_;

    /** 獲物の先読み位置へ向けて爆弾を投下する */
    private void dropBomb(ServerLevel sl) {
        // Spawns 0.2 above this entity and aims at the prey's y plus half of m_20206_, leading by
        // the tracked per-tick motion; with no live prey the bomb falls straight at BOMB_VY.
        Vec3 p = this.m_20182_().m_82520_(0, 0.2, 0);
        VelophyllBomb b = new VelophyllBomb(sl, this, p);
        double bvx, bvy, bvz;
        LivingEntity aim = this.diveTarget;
        if (aim != null && aim.m_6084_()) {
            double[] v = new double[3];
            aimBomb(p, aim.m_20185_(), aim.m_20186_() + aim.m_20206_() * 0.5, aim.m_20189_(),
                    tvx, tvz, v);
            bvx = v[0]; bvy = v[1]; bvz = v[2];
        } else {
            bvx = 0; bvy = BOMB_VY; bvz = 0; // 獲物がいなければ真下へ
        }
        b.m_20334_(bvx, bvy, bvz);
        b.aimed = aim;
        // 開発用: 名前に "oldaim" を含む個体は機体の速度を元に投げる
        if (DEV && m_8077_() && m_7770_().getString().contains("oldaim")) {
            b.m_20334_(this.dvx * 0.5, Math.min(this.dvy, 0.0) * 0.5 - 0.2, this.dvz * 0.5);
            b.oldAim = true;
        }
        sl.m_7967_(b);
        bombsDropped++; lastBombAt = b.m_20182_();
        if (DEV) LOG.info("VELO_BOMB {} が放した: 位置 {} {} {}・相手との水平の距離 {}",
                m_19879_(), String.format("%.1f", m_20185_()), String.format("%.1f", m_20186_()),
                String.format("%.1f", m_20189_()),
                diveTarget == null ? "-" : String.format("%.1f", Math.sqrt(
                        Math.pow(diveTarget.m_20185_() - m_20185_(), 2)
                      + Math.pow(diveTarget.m_20189_() - m_20189_(), 2))));
    }

    /**
     * Values aimBomb simulates with: starting fall speed, horizontal speed cap, and per-tick
     * gravity and drag.
     */
    public static final double BOMB_VY = -0.3, BOMB_HMAX = 1.5;
    public static final double BOMB_GRAVITY = 0.03, BOMB_DRAG = 0.99;

    /**
     * 爆弾の落下をシミュレートし,目標の高さに届くまでのtick数と水平の移動倍率から水平初速を決める.
     * tx,ty,tz: 目標位置; tvx,tvz: 目標の1tickあたりの移動; out[0..2]: bvx,bvy,bvz
     */
    public static void aimBomb(Vec3 p, double tx, double ty, double tz, double tvx, double tvz, double[] out) {
        // Each simulated tick adds drag^k to h and moves y by a fall speed that is multiplied by
        // 0.99 and lowered by 0.03; dropping 10 blocks takes about 19 ticks with h about 17.4,
        // until y reaches ty or 60 ticks pass.
        double y = p.f_82480_, by = BOMB_VY, h = 0;
        double decay = 1.0;
        int t = 0;
        while (t < BOMB_MAX_TICKS) {
            h += decay; decay *= BOMB_DRAG;
            y += by; by = by * BOMB_DRAG - BOMB_GRAVITY;
            t++;
            if (y <= ty) break;
        }
        // 着弾までに目標が動く分を足し,空気抵抗込みの水平移動倍率で割る
        double vx = (tx + tvx * t - p.f_82479_) / h;
        double vz = (tz + tvz * t - p.f_82481_) / h;
        double sp = Math.sqrt(vx * vx + vz * vz);
        // Scales both axes by the same factor, keeping direction while limiting speed to 1.5.
        if (sp > BOMB_HMAX) { vx *= BOMB_HMAX / sp; vz *= BOMB_HMAX / sp; }
        out[0] = vx; out[1] = BOMB_VY; out[2] = vz;
    }

    /** 急降下中の獲物の移動推定 */
    private void trackTarget(LivingEntity t) {
        // The first call only records position; later calls average the old estimate with this
        // tick's movement, so 0 then a move of 0.2 gives 0.1, and a further 0.2 gives 0.15.
        if (!Double.isNaN(tpx)) {
            tvx = net.minecraft.util.Mth.m_14139_(0.5, tvx, t.m_20185_() - tpx);
            tvz = net.minecraft.util.Mth.m_14139_(0.5, tvz, t.m_20189_() - tpz);
        }
        tpx = t.m_20185_();
        tpz = t.m_20189_();
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource src, float amt) {
        boolean hurt = super.m_6469_(src, amt);
        // 攻撃してきた相手を群れのリーダーの標的にする
        if (hurt && !this.m_9236_().f_46443_ && src.m_7639_() instanceof LivingEntity att && validTarget(att)) {
            VelophyllEntity lead = leaderOrSelf();
            if (!lead.targetIsAttacker || lead.flockTarget == null) {
                lead.flockTarget = att;
                lead.targetIsAttacker = true;
                lead.targetSeen = this.m_9236_().m_46467_();
            }
        }
        return hurt;
    }

    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource src) {
        // Clears the dive and syncs it without endDive, so the flight body is not reset.
        if (dive != DIVE_NONE) { dive = DIVE_NONE; f_19804_.m_135381_(DATA_DIVE, (byte) DIVE_NONE); f_19804_.m_135381_(DATA_DIVE_TARGET, -1); }
        super.m_6667_(src);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar r) {
        // One controller named main with a default blend of 6 ticks; mainState sets the actual
        // blend each call.
        r.add(new AnimationController<>(this, "main", 6, this::mainState));
    }

    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("glide");
    private static final RawAnimation PERCH_IDLE = RawAnimation.begin().thenLoop("perch_idle");
    private static final RawAnimation KAMAE = RawAnimation.begin().thenLoop("perch_kamae");
    private static final RawAnimation WINDUP = RawAnimation.begin().thenPlayAndHold("takeoff_windup");
    private static final RawAnimation TAKEOFF = RawAnimation.begin().thenPlay("takeoff").thenLoop("fly");
    private static final RawAnimation LAND = RawAnimation.begin().thenPlay("land_windup").thenLoop("land");
    private static final RawAnimation LAND_RECOVER = RawAnimation.begin().thenPlay("land_recover").thenLoop("perch_idle");
    /**
     * The clip chosen last and the tick it was first chosen, used for entry blends and one-shot
     * timing.
     */
    private RawAnimation curAnim;
    private int curStart;

    /**
     * Picks a clip by priority: dive phases in mode 0, then perched, takeoff, landing, and finally
     * fly or glide. Staying on a clip keeps its stored blend, and a clip that follows its own
     * lead-in (dive after windup, takeoff after its windup) enters with 0.
     */
    private PlayState mainState(AnimationState<VelophyllEntity> state) {
        int m = mode();
        int ds = diveState();
        RawAnimation anim;
        int entry;
        if (m == 0 && ds == DIVE_WINDUP_P) { anim = DIVE_WINDUP_A; entry = (curAnim == DIVE_WINDUP_A) ? curEntry : ENTRY; }
        else if (m == 0 && ds == DIVE_FALL) {
            anim = DIVE_A;
            entry = (curAnim == DIVE_WINDUP_A) ? 0 : (curAnim == DIVE_A) ? curEntry : ENTRY;
        }
        else if (m == 0 && (ds == DIVE_RECOVER_P || (curAnim == DIVE_RECOVER_A && flapping()))) {
            anim = DIVE_RECOVER_A; entry = (curAnim == DIVE_RECOVER_A) ? curEntry : ENTRY_SHORT;
        }
        else if (m == 2 || (m == 3 && takeoffPhase() == 0)) {
            if (alerted()) { anim = KAMAE; entry = ENTRY; }
            else if (curAnim == LAND || curAnim == LAND_RECOVER) {
                anim = LAND_RECOVER;
                entry = (curAnim == LAND) ? ENTRY_SHORT : curEntry;
            }
            else {
                anim = PERCH_IDLE;
                entry = ENTRY;
            }
        }
        else if (m == 3 && takeoffPhase() == 1) {
            anim = WINDUP; entry = ENTRY_SHORT;
        }
        else if (m == 3) {
            anim = TAKEOFF;
            entry = (curAnim == WINDUP) ? 0 : (curAnim == TAKEOFF) ? curEntry : ENTRY;
        }
        else if (m == 1) { anim = LAND; entry = (curAnim == LAND) ? curEntry : ENTRY; }
        else if (curAnim == TAKEOFF && flapping()) { anim = TAKEOFF; entry = curEntry; }
        else { anim = flapping() ? FLY : GLIDE; entry = ENTRY_FLY; }
        // Blend and start tick are recorded only on a clip change; recomputed entry values are
        // ignored while the clip is unchanged.
        if (anim != curAnim) { curAnim = anim; curStart = f_19797_; curEntry = entry; }
        boolean oneShot = anim == TAKEOFF || anim == LAND || anim == LAND_RECOVER
                || anim == WINDUP || anim == DIVE_WINDUP_A || anim == DIVE_A || anim == DIVE_RECOVER_A;
        // 一回再生系は入りのブレンドが終わった後はブレンドしない
        state.getController().transitionLength(oneShot && f_19797_ - curStart > curEntry ? 0 : curEntry);
        return state.setAndContinue(anim);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
