/*
 * Runs the flight, flocking and perching behaviour of a flying mob, mostly on the server. Each
 * server tick joins or builds a shared Flock and ticks it. It then runs one of four modes: fly,
 * landing, perched or takeoff. Fly mode writes commanded heading, speed and altitude that
 * FlightBody turns into motion, and the other modes write a direct per-tick motion vector.
 * travelFlight applies whichever of the two the mode selects. Mode and animation flags are packed
 * into one synced byte that clients read, and clients smooth bank and pitch from it. Flock id,
 * slot, home, layer and perch are saved so a reloaded flyer rejoins its flock.
 */
package com.veltera.overgrownvegetation.entity.flyer;

import com.mojang.logging.LogUtils;
import com.veltera.overgrownvegetation.entity.DevNames;
import com.veltera.overgrownvegetation.entity.parts.HitPartSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * partNames, partWidths, partHeights and params are called from this constructor, before subclass
 * field initialisers have run, so overrides must not depend on subclass instance fields.
 */
public abstract class SkyFlyer extends Monster {

    /**
     * Modes fill the low two bits of DATA_STATE and mode() masks with 3 on the client, so mode
     * values must stay within 0..3.
     */
    public static final int MODE_FLY = 0;
    public static final int MODE_LANDING = 1;
    public static final int MODE_PERCHED = 2;
    public static final int MODE_TAKEOFF = 3;

    /**
     * Flag bits sit above the mode bits, so a perched, alerted flyer encodes as 2 | 8 = 10.
     */
    private static final int FLAP_BIT = 4;
    private static final int ALERT_BIT = 8;
    private static final int WINDUP_BIT = 16;
    private static final int CLIMB_BIT = 32;
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(SkyFlyer.class, EntityDataSerializers.f_135027_);

    /**
     * Used as the amount the bounding box is inflated in ensureFlock, so the search area is a box,
     * not a sphere.
     */
    public static final double FLOCK_JOIN_RANGE = 48.0;
    /**
     * Forward sample distances along the heading that are passed to SkyProbe.canopyAhead.
     */
    static final double[] CANOPY_AHEAD = {0, 8, 16, 24};
    public static final double MIN_CLEARANCE = 4.0;
    /**
     * Probe length for blockedWithin, and the side offsets in degrees that feel tries from the
     * nearest angle outwards.
     */
    static final double FEELER = 10.0;
    static final double[] FEELER_SIDES = {30, 60, 90};
    public static final double FLUSH_RANGE = 8.0;
    public static final double FLUSH_RANGE_SNEAK = 4.0;
    /**
     * Per-tick movement caps. A full climb of TAKEOFF_TICKS at TAKEOFF_UP rises 18 * 0.25 = 4.5
     * blocks unless blocked, and forward speed reaches TAKEOFF_FWD_MAX at climb tick 10.
     */
    static final double LAND_H = 0.15;
    static final double LAND_DOWN = 0.15;
    static final double TAKEOFF_UP = 0.25;
    static final double TAKEOFF_FWD_MAX = 0.4;
    static final int TAKEOFF_TICKS = 18;
    /**
     * Caps the leader's commanded heading to within this many degrees of its current heading while
     * it has followers.
     */
    static final double LEADER_TURN_ERR = 10.0;

    public final FlightBody body = new FlightBody();
    private final HitPartSet hitParts;

    /**
     * Set to null by ensureFlock whenever this flyer is no longer in the flock's member list,
     * which forces it to rejoin or rebuild a flock.
     */
    @Nullable
    Flock flock;
    @Nullable
    private UUID flockId;
    /**
     * Slot read from save and passed to Flock.add on the next rejoin; -1 until a save is loaded.
     */
    private int savedSlot = -1;
    @Nullable
    private BlockPos home;
    /**
     * NaN until ensureFlock picks a value from layerMin and layerMax, after which it is replaced
     * by the flock's layer so all members share it. personalAlt adds a per-flyer offset in [-1,
     * 1).
     */
    private double layer = Double.NaN;
    private double personalAlt;

    /**
     * The block to roost on; for hanging species this is the ceiling block.
     */
    @Nullable
    BlockPos perch;

    /**
     * Ticks to wait in takeoff mode before windup; also counted down while perched once the flock
     * is awake.
     */
    int takeoffDelay;
    private int windupLeft;

    private int climbTicks;

    /**
     * Authoritative only on the server. Clients go through mode(). modeTicks restarts at every
     * setMode and drives the 400- and 200-tick timeouts.
     */
    private int mode = MODE_FLY;
    private int modeTicks;
    /**
     * Targets written by tickFly and read by travelFlight. cmdY is an absolute height that is
     * turned into a height difference only when body.step runs.
     */
    private double cmdHeading;
    private double cmdSpeed;
    private double cmdY;
    /**
     * Direct motion used in every case except built-in fly mode.
     */
    private double kinX;
    private double kinY;
    private double kinZ;
    /**
     * While avoidTicks counts down, avoidHeading replaces the commanded heading. climbBoost is the
     * extra height above the current Y and decays by 0.1 per tick.
     */
    private int avoidTicks;
    private double avoidHeading;
    private double climbBoost;
    /**
     * Kept from the last probe that returned a number. A NaN probe leaves it unchanged, and
     * takeoff resets it so the next fly tick probes at once.
     */
    private double canopyAhead = Double.NaN;
    private double scatterJitter;
    /**
     * Distance reported by the formation follower; read only by the dev flock log.
     */
    public double formationErr;

    private boolean flap = true;
    private boolean glidePhase;
    private int cycleTicks;
    /**
     * wind holds the x and z wind components filled by readWind. tmp and cmd are scratch buffers
     * reused on every tick.
     */
    private final double[] wind = new double[2];
    private final double[] tmp = new double[3];
    private final VFormation.Command cmd = new VFormation.Command();
    /**
     * Random per-instance phases so flock members do not flutter or drift in step.
     */
    private final double flutterPhase1;
    private final double flutterPhase2;
    private final double loosePhase;
    @Nullable
    public Boolean roostOverride;
    public boolean debugSolo;
    /**
     * Client-side smoothed values. The O fields hold the previous tick's values for render
     * interpolation.
     */
    public float bank;
    public float bankO;
    public float pitch;
    public float pitchO;
    /**
     * True only on fly ticks where the subclass's ownFlight took over; travelFlight then uses the
     * kin vector instead of FlightBody.
     */
    private boolean ownFlightNow;
    /**
     * hangOut is cached for the ceiling stored in hangOutFor; see hangOutOf.
     */
    @Nullable
    private BlockPos hangOut;
    @Nullable
    private BlockPos hangOutFor;
    /**
     * Before climbing, a hanging flyer first slides over to dropOutTo for up to DROP_OUT_TICKS.
     */
    private int dropOutLeft;
    @Nullable
    private Vec3 dropOutTo;
    static final int DROP_OUT_TICKS = 12;
    static final double HANG_FINAL = 6.0;
    /**
     * Tick count before which tickPerched only zeroes motion and does nothing else.
     */
    private int holdPerchUntil;

    /**
     * Static and shared by every flyer. The counters grow only when DEV is set.
     */
    public static volatile long perfNanos;
    public static volatile long perfCalls;
    private static long perfLastPrint = Long.MIN_VALUE;
    private static long perfLastNanos;
    private static long perfLastCalls;

    protected SkyFlyer(EntityType<? extends SkyFlyer> type, Level level) {
        super(type, level);
        // Turned back to false in travelFlight once the entity is dying.
        this.m_20242_(true);
        this.hitParts = new HitPartSet(this, this.partNames(), this.partWidths(), this.partHeights());
        // Reserves hitParts.count() + 1 ids from the shared counter. For example, with the counter
        // at 100 and 3 parts, it becomes 104; this entity gets 101 and the overridden id setter
        // numbers the parts from 102.
        this.m_20234_(f_19843_.getAndAdd(this.hitParts.count() + 1) + 1);
        this.personalAlt = f_19796_.m_188500_() * 2.0 - 1.0;
        this.body.heading = m_146908_();
        // Starts at 60% of cruise speed, facing the current yaw.
        this.body.speed = params().cruise * 0.6;
        // The first flap or glide cycle lasts 40 to 79 ticks.
        this.cycleTicks = 40 + f_19796_.m_188503_(40);
        flutterPhase1 = f_19796_.m_188500_() * Math.PI * 2;
        flutterPhase2 = f_19796_.m_188500_() * Math.PI * 2;
        loosePhase = f_19796_.m_188500_() * Math.PI * 2;
    }

    protected abstract FlightBody.Params params();

    protected abstract double layerMin();

    protected abstract double layerMax();

    protected abstract int flockMax();

    /**
     * Parallel per-part arrays; each index describes one hit part.
     */
    protected abstract String[] partNames();

    protected abstract float[] partWidths();

    protected abstract float[] partHeights();

    /**
     * Called on every tick when the hit parts are placed.
     */
    protected abstract double[] partCenters();

    /**
     * When true, followers use LooseFormation slots instead of VFormation.
     */
    protected boolean looseFlock() {
        return false;
    }

    /**
     * When true, tickFly subtracts wind from the commanded velocity during roost approaches and
     * the leader's homing patrol.
     */
    protected boolean fightsWind() {
        return false;
    }

    protected double patrolFanCenter() {
        return body.heading;
    }

    /**
     * NaN on a client or when the wind's horizontal magnitude is below 0.02. For example, wind
     * (0.01, 0.01) has magnitude about 0.014 and gives NaN.
     */
    protected final double downwindYaw() {
        if (!(m_9236_() instanceof ServerLevel sl)) return Double.NaN;
        readWind(sl);
        return Math.sqrt(wind[0] * wind[0] + wind[1] * wind[1]) < 0.02
                ? Double.NaN
                : FlightBody.yawOf(wind[0], wind[1]);
    }

    /**
     * 子クラスが独自に飛ぶときはtrueを返す。trueの間は {@link FlightBody} による飛行を行わない。
     */
    protected boolean ownFlight(ServerLevel level, Flock flock) {
        // Consulted only in fly mode while the flock is not roosting. The kin vector keeps its
        // last value, so an override that returns true should call setOwnMotion on every such
        // tick.
        return false;
    }

    /** 独自飛行中に機体のピッチを移動の上下に合わせるか。 */
    protected boolean ownFlightPitches() {
        // The pitch is taken from the kin vector, with horizontal speed floored at 0.05.
        return false;
    }

    // 独自飛行・着地・離陸で使う直接の移動量。
    protected final void setOwnMotion(double x, double y, double z) {
        // Ignored in plain fly mode, where travelFlight moves by FlightBody instead.
        kinX = x;
        kinY = y;
        kinZ = z;
    }

    /** 機体を任意の向きへ滑らかに寄せる。飛行中の自由運動サブクラス向け。 */
    protected final void turnToward(double heading, float maxDegPerTick) {
        // faceToward also overwrites body.heading, so built-in flight resumes from the new facing.
        faceToward(heading, maxDegPerTick);
    }

    /**
     * Windup for a calm takeoff. startledWindupTicks is used for every other takeoff from a perch
     * and defaults to the same value.
     */
    protected int takeoffWindupTicks() {
        return 0;
    }

    protected int startledWindupTicks() {
        return takeoffWindupTicks();
    }

    protected double alertRange() {
        // Zero turns off alerting: both the alert check in tickPerched and the alert flag need a
        // positive range.
        return 0;
    }

    protected double perchClearUp() {
        // Passed to the perch search, and also the most height above the perch at which a standing
        // flyer counts as settled.
        return 6.0;
    }

    protected double flushRange() {
        // Halved for players matching m_6144_() in tickPerched.
        return FLUSH_RANGE;
    }

    protected boolean perchUnder() {
        // Switches every perch step between standing on top and hanging underneath: search,
        // validity check, feet height, approach, landing and takeoff drop-out.
        return false;
    }

    protected double hangDrop() {
        // How far the feet hang below the ceiling block's y. With the default value of 0.92 and a
        // ceiling at y=70, the feet sit at 69.08.
        return m_20206_() + 0.02;
    }

    protected boolean turnsWhilePerched() {
        return true;
    }

    /**
     * 止まり木種別ディスパッチ: ぶら下がり種は{@link SkyProbe#findHangPerches}、
     * 留まる種は{@link SkyProbe#findPerches}。
     */
    List<BlockPos> findPerchSpots(Level lvl, BlockPos from, int radius, int slots, double minGap) {
        // radius, slots and minGap pass through unchanged to SkyProbe.
        return perchUnder()
                ? SkyProbe.findHangPerches(lvl, from, radius, slots, minGap)
                : SkyProbe.findPerches(lvl, from, radius, slots, minGap, perchClearUp());
    }

    /** 種別ごとに、そのブロックが止まり木として使えるか。 */
    private boolean perchOk(Level lvl, BlockPos b) {
        return perchUnder() ? SkyProbe.hangable(lvl, b) : SkyProbe.perchable(lvl, b);
    }

    /** 止まり木での足元の高さ: 上に立つならブロック上面、ぶら下がるならブロック下面から吊り下がり分だけ下。 */
    private double perchFeetY(BlockPos b) {
        // For a standing perch whose block is at y=64, the feet sit at 65.0.
        return perchUnder() ? b.m_123342_() - hangDrop() : b.m_123342_() + 1.0;
    }

    @Nullable
    private BlockPos hangOutOf(Level lvl, BlockPos ceiling) {
        if (!ceiling.equals(hangOutFor)) {
            hangOutFor = ceiling;
            hangOut = SkyProbe.hangOutside(lvl, ceiling);
        }
        return hangOut;
    }

    protected double fleeSpeed() {
        return params().cruise;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_STATE, (byte) 0);
    }

    public int mode() {
        // Clients see a mode change only after serverStep writes the new byte.
        return this.m_9236_().f_46443_ ? this.f_19804_.m_135370_(DATA_STATE) & 3 : this.mode;
    }

    public boolean flapping() {
        // Read from the synced byte on both sides, so on the server this reflects the last
        // serverStep.
        return (this.f_19804_.m_135370_(DATA_STATE) & FLAP_BIT) != 0;
    }

    public boolean alerted() {
        return (this.f_19804_.m_135370_(DATA_STATE) & ALERT_BIT) != 0;
    }

    /**
     * 離陸段階。0=それ以外(離陸前の待機を含む)、1=溜め、2=上昇。同期データから読む。
     */
    public int takeoffPhase() {
        // The climb bit is checked first, although serverStep never sets both bits together.
        byte bits = this.f_19804_.m_135370_(DATA_STATE);
        if ((bits & CLIMB_BIT) != 0) return 2;
        return (bits & WINDUP_BIT) != 0 ? 1 : 0;
    }

    @Nullable
    public Flock flock() {
        return flock;
    }

    @Nullable
    public BlockPos perchPos() {
        return perch;
    }

    public void startPerchedAt(BlockPos perchPos, int holdTicks) {
        // Places the flyer at the block centre and at perchFeetY. holdTicks keeps tickPerched idle
        // for that long.
        this.perch = perchPos.m_7949_();
        this.m_6034_(perchPos.m_123341_() + 0.5, perchFeetY(perchPos), perchPos.m_123343_() + 0.5);
        this.kinX = this.kinY = this.kinZ = 0;
        setMode(MODE_PERCHED);
        this.holdPerchUntil = this.f_19797_ + holdTicks;
    }

    // テスト用: 群れをROOSTにして止まり木を指定する。
    public void approachPerchForTests(BlockPos perchPos) {
        if (flock != null) {
            flock.state = Flock.State.ROOST;
        }
        this.perch = perchPos;
    }

    // テスト用: その群れIDがまだ登録されているか。
    public static boolean flockKnownForTests(ServerLevel sl, UUID flockId) {
        return Flock.find(sl, flockId) != null;
    }

    public HitPartSet hitParts() {
        return hitParts;
    }

    protected double galeBoost() {
        return 0.0;
    }

    protected boolean galeDrifter() {
        return false;
    }

    protected final void readWind(ServerLevel sl) {
        // Each wind consumer calls this first, so wind is current within the same tick.
        if (galeDrifter()) {
            FlyerWind.drift(sl, wind, galeBoost());
        } else {
            FlyerWind.now(sl, wind);
        }
    }

    public boolean wantsRoost() {
        // A non-null roostOverride always wins. Otherwise the result is false when m_63967_() of
        // the dimension type is true.
        if (roostOverride != null) {
            return roostOverride;
        }
        Level lvl = m_9236_();
        if (lvl.m_6042_().m_63967_()) {
            return false;
        }
        // 夜間または雨天はねぐらへ向かう。
        long dayTime = Math.floorMod(lvl.m_46468_(), 24000L);
        // Uses day time mod 24000: for example, 36600 gives 12600, which falls inside
        // 12500..23499, so the flock roosts. m_46471_() also triggers roosting.
        return dayTime >= 12500L && dayTime < 23500L || lvl.m_46471_();
    }

    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // 親コンストラクタから呼ばれる時点ではまだ部位が無い。
        if (hitParts != null) {
            // Parts take consecutive ids starting at id + 1.
            hitParts.assignIds(id + 1);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    public PartEntity<?>[] getParts() {
        return hitParts.parts();
    }

    protected BodyRotationControl m_7560_() {
        // Copies the current yaw into f_20883_ and f_20885_ each time this control runs, so they
        // never lag behind the yaw.
        return new BodyRotationControl(this) {
            public void m_8121_() {
                SkyFlyer.this.f_20883_ = SkyFlyer.this.m_146908_();
                SkyFlyer.this.f_20885_ = SkyFlyer.this.m_146908_();
            }
        };
    }

    @Override
    public boolean m_142535_(float f, float m, DamageSource s) {
        return false;
    }

    /** 落下による判定は行わない。 */
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity e) {
    }

    @Override
    public boolean m_6785_(double dist) {
        return false;
    }

    @Override
    public boolean m_6147_() {
        return false;
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance diff, MobSpawnType reason,
            @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        m_21530_();
        return super.m_6518_(level, diff, reason, groupData, tag);
    }

    @Override
    protected void m_8024_() {
        if (!DEV) {
            serverStep();
            return;
        }
        long t0 = System.nanoTime();
        try {
            serverStep();
        } finally {
            perfNanos += System.nanoTime() - t0;
            perfCalls++;
        }
    }

    /**
     * Every 200 game ticks logs the window's average milliseconds per tick and microseconds per
     * call. For example, 1e9 ns over 200 ticks and 400 calls prints 5.000 ms and 2500.0 us. The
     * first call only records the starting tick.
     */
    private void devLog(ServerLevel sl) {
        long now = sl.m_46467_();
        if (perfLastPrint == Long.MIN_VALUE) perfLastPrint = now;
        if (now - perfLastPrint >= 200) {
            long ns = perfNanos - perfLastNanos;
            long calls = perfCalls - perfLastCalls;
            LOG.info("FLYER_PERF {} tick 合計 {} ms/tick 平均・1 体 1 tick {} us({} 回)",
                    now - perfLastPrint, String.format("%.3f", ns / 1_000_000.0 / (now - perfLastPrint)),
                    calls == 0 ? "0" : String.format("%.1f", ns / 1000.0 / calls), calls);
            perfLastPrint = now;
            perfLastNanos = perfNanos;
            perfLastCalls = perfCalls;
        }
        // Traces every 10 ticks, and only for flyers that DevNames marks with "trace".
        if (f_19797_ % 10 == 0 && flock != null && DevNames.has(this, "trace")) {
            double spd = Math.sqrt(body.vx * body.vx + body.vz * body.vz);
            LOG.info("FLYER_TRACE {} 並び {}/{} 群れ {} 動き {} 位置 {} {} {} 林冠 {} 速さ(空気) {} 地面 {} 向き {} 回る {}",
                    m_19879_(), flock.slotOf(this), flock.size(), flock.state, mode,
                    String.format("%.1f", m_20185_()), String.format("%.1f", m_20186_()),
                    String.format("%.1f", m_20189_()), String.format("%.1f", canopyAhead),
                    String.format("%.3f", body.speed), String.format("%.3f", spd),
                    String.format("%.1f", body.heading),
                    String.format("%.2f", body.turnRate));
        }
        if (flock != null && flock.leader() == this && flock.size() > 1 && !m_8077_()) {
            m_6593_(Component.m_237113_("lead"));
        }
        // Every 20 ticks the leader logs each member's formation error, plus "m" and the mode for
        // members not in fly mode.
        if (flock != null && flock.leader() == this && flock.size() > 1 && f_19797_ % 20 == 0) {
            StringBuilder sb = new StringBuilder();
            for (SkyFlyer m : flock.members) {
                sb.append(String.format(" %.1f", m.formationErr)).append(m.mode == 0 ? "" : "m" + m.mode);
            }
            LOG.info("FLYER_FLOCK {} {} 体 {} 隊列のずれ{} 向き {} 回る {} 高さ {} 林冠 {}",
                    m_19879_(), flock.size(), flock.state, sb,
                    String.format("%.0f", body.heading),
                    String.format("%.2f", body.turnRate),
                    String.format("%.1f", m_20186_()),
                    String.format("%.1f", canopyAhead));
        }
    }

    private void serverStep() {
        // The flock is ticked before the mode logic, so flock state changes made this tick apply
        // at once.
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        if (DEV) devLog(sl);
        ensureFlock(sl);
        Flock f = flock;
        f.tick(sl);
        modeTicks++;
        // The first position seen becomes home when none was loaded or taken from a flock.
        if (home == null) home = m_20183_();

        switch (mode) {
            case MODE_LANDING -> tickLanding(sl, f);
            case MODE_PERCHED -> tickPerched(sl, f);
            case MODE_TAKEOFF -> tickTakeoff(sl, f);
            default -> {
                // Roosting always uses the built-in approach, whatever ownFlight would do.
                ownFlightNow = f.state != Flock.State.ROOST && ownFlight(sl, f);
                if (!ownFlightNow) tickFly(sl, f);
            }
        }
        // Clears the flag when a mode tick left fly mode, so travelFlight uses the kin vector.
        if (mode != MODE_FLY) ownFlightNow = false;

        boolean flapping = mode == MODE_LANDING || mode == MODE_TAKEOFF
                || (mode == MODE_FLY && (flap || ownFlightNow));
        // Alerted only while perched or waiting out the takeoff delay, with a positive alertRange
        // and an active flock alert.
        boolean alerted = (mode == MODE_PERCHED || (mode == MODE_TAKEOFF && takeoffDelay > 0))
                && alertRange() > 0 && f.alertTicks > 0;
        int phaseBit = 0;
        if (mode == MODE_TAKEOFF) {
            if (takeoffDelay > 0) phaseBit = 0;
            else if (windupLeft > 0) phaseBit = WINDUP_BIT;
            else phaseBit = CLIMB_BIT;
        }
        // 離陸中は上昇局面に入るまで羽ばたかない。
        if (mode == MODE_TAKEOFF && phaseBit != CLIMB_BIT) flapping = false;

        // For example, a takeoff in its climb encodes as 3 | 4 | 32 = 39, and a windup as 3 | 16 =
        // 19 with flapping cleared. The byte is rewritten only when it changes.
        byte bits = (byte) (mode | (flapping ? FLAP_BIT : 0) | (alerted ? ALERT_BIT : 0) | phaseBit);
        if (this.f_19804_.m_135370_(DATA_STATE) != bits) {
            this.f_19804_.m_135381_(DATA_STATE, bits);
        }
    }

    private void ensureFlock(ServerLevel sl) {
        // Drops a flock reference that no longer lists this flyer, for example after another
        // flyer's merge moved it.
        if (flock != null && !flock.members.contains(this)) flock = null;
        if (flock == null) {
            if (flockId == null) flockId = UUID.randomUUID();
            // Chosen from a random fraction between layerMin and layerMax.
            if (Double.isNaN(layer)) layer = Mth.m_14139_(f_19796_.m_188500_(), layerMin(), layerMax());
            BlockPos h = home != null ? home : m_20183_();
            flock = Flock.obtain(sl, flockId, h, layer);
            flock.add(this, savedSlot);
            home = flock.home;
            layer = flock.layer;
        }
        Flock f = flock;
        // Merge scan: only a fly-mode leader of an undersized patrolling flock, every 40 ticks at
        // phase 7 after tick 20.
        if (!debugSolo && f.leader() == this && f.size() < flockMax() && f.state == Flock.State.PATROL
                && f_19797_ % 40 == 7 && f_19797_ > 20
                && mode == MODE_FLY) {
            Flock best = null;
            double bestDist = Double.MAX_VALUE;
            for (SkyFlyer o : sl.m_6443_(SkyFlyer.class, m_20191_().m_82400_(FLOCK_JOIN_RANGE),
                    x -> x != this && !x.debugSolo && x.m_6095_() == m_6095_()
                            && x.flock != null && x.flock != f && x.m_6084_())) {
                Flock of = o.flock;
                // 同じ大きさの群れ同士ならIDの小さい側へ合流する。
                if (of.size() + f.size() > flockMax() || of.state != Flock.State.PATROL
                        || of.size() < f.size()
                        || (of.size() == f.size() && of.id.compareTo(f.id) > 0)) continue;
                double dd = o.m_20280_(this);
                if (dd < bestDist) {
                    bestDist = dd;
                    best = of;
                }
            }
            if (best != null) {
                // Iterates over a copy because remove changes f.members. Each member adopts the
                // target's id, home and layer before joining with no preferred slot.
                for (SkyFlyer m : new ArrayList<>(f.members)) {
                    f.remove(m);
                    m.flock = best;
                    m.flockId = best.id;
                    m.home = best.home;
                    m.layer = best.layer;
                    best.add(m, -1);
                }
                Flock.forget(sl, f);
            }
        }
    }

    private void tickFly(ServerLevel sl, Flock f) {
        // Only sets targets; travelFlight applies them. The branches are roost approach, formation
        // follower, and leader, solo or scattered flight.
        FlightBody.Params p = params();
        SkyFlyer lead = f.leader();
        if (lead == null) lead = this;
        boolean isLeader = lead == this;
        // Probes every 4 ticks, or at once while the canopy height is unknown.
        if ((f_19797_ % 4 == 0) || Double.isNaN(canopyAhead)) {
            double tip = SkyProbe.canopyAhead(sl, m_20185_(), m_20189_(), body.heading, CANOPY_AHEAD);
            if (!Double.isNaN(tip)) canopyAhead = tip;
        }
        double refY = Double.isNaN(canopyAhead) ? m_20186_() : canopyAhead;
        // For example, canopy 80, layer 12 and personalAlt -0.5 give a desired height of 91.5.
        double desiredY = refY + layer + personalAlt;
        boolean ignoreModel = false;
        boolean avoid = false;
        boolean windAdj = false;
        double along = 0;

        if (f.state == Flock.State.ROOST) {
            if (perch != null) {
                ignoreModel = true;
                double px = perch.m_123341_() + 0.5;
                double py = perchFeetY(perch);
                double pz = perch.m_123343_() + 0.5;
                if (perchUnder()) {
                    // Hanging species aim at the hang-out point beside the ceiling rather than
                    // straight under it.
                    BlockPos tgt = hangOutOf(sl, perch);
                    if (tgt != null) {
                        px = tgt.m_123341_() + 0.5;
                        pz = tgt.m_123343_() + 0.5;
                    }
                }
                double dx = px - m_20185_(), dz = pz - m_20189_();
                double dh = Math.sqrt(dx * dx + dz * dz);
                cmdHeading = FlightBody.yawOf(dx, dz);
                // Beyond 20 blocks the flyer cruises in, staying at least 8 above the perch.
                // Inside 20 blocks the speed scales with distance.
                if (dh > 20.0) {
                    cmdSpeed = p.cruise * 0.9;
                    cmdY = Math.max(desiredY, py + 8.0);
                } else {
                    cmdSpeed = Mth.m_14139_(dh / 20.0, p.minSpeed, p.cruise * 0.8);
                    // A standing species glides down along a slope, for example py + 5.5 at 10
                    // blocks. A hanging species targets py itself within 1.5 blocks.
                    cmdY = perchUnder()
                            ? py + Math.max(0, dh - 1.5) * 0.4
                            : py + 1.5 + dh * 0.4;
                }
                windAdj = true;
                // ぶら下がり種は最終接近中に障害物回避をしない。
                avoid = perchUnder() && dh < HANG_FINAL;
                double ceilGap = perchUnder() ? 1.5 : 2.5;
                double drop = perch.m_123342_() - 0.05;
                // Hanging counts as settled within 1.5 blocks, below the ceiling block's y - 0.05
                // and within 1 of the feet height. Standing counts within 2.5 blocks and less than
                // perchClearUp above. A flyer within 8 blocks that has been roosting for 400 ticks
                // lands anyway.
                boolean settled = perchUnder()
                        ? dh < ceilGap && m_20186_() < drop && Math.abs(m_20186_() - py) < 1.0
                        : dh < ceilGap && m_20186_() - py < perchClearUp();
                if (settled || (dh < 8.0 && modeTicks > 400)) {
                    setMode(MODE_LANDING);
                    return;
                }
            } else {
                BlockPos rest = f.roostCenter != null ? f.roostCenter : m_20183_();
                double dx = rest.m_123341_() + 0.5 - m_20185_();
                double dz = rest.m_123343_() + 0.5 - m_20189_();
                // Within 20 blocks (400 squared) the heading is offset by 70°, so a perchless
                // flyer circles the roost centre.
                cmdHeading = FlightBody.yawOf(dx, dz)
                        + (dx * dx + dz * dz > 400 ? 0 : 70.0);
                cmdSpeed = p.cruise * 0.7;
                cmdY = desiredY;
            }
        } else if (!isLeader && f.scatter <= 0) {
            int slot = f.slotOf(this);

            if (looseFlock()) {
                LooseFormation.slot(slot, loosePhase, f_19797_, tmp);
                LooseFormation.follow(lead.m_20185_(), lead.m_20186_(), lead.m_20189_(),
                        lead.body.heading, lead.body.speed, lead.body.turnRate, tmp,
                        m_20185_(), m_20189_(), p.maxSpeed, cmd);
            } else {
                VFormation.follow(lead.m_20185_(), lead.m_20186_(), lead.m_20189_(),
                        lead.body.heading, lead.body.speed, lead.body.turnRate, slot,
                        m_20185_(), m_20189_(), p.maxSpeed, tmp, cmd);
            }
            cmdHeading = cmd.heading;
            cmdSpeed = cmd.speed;
            // Followers are never commanded lower than 4 above the reference height.
            cmdY = Math.max(cmd.y, refY + 4.0);
            along = cmd.along;
            formationErr = cmd.dist;
        } else {
            // Priority: scatter jitter, then flee heading, then patrol point, then holding the
            // current heading.
            if (f.scatter > 0 && !isLeader) {
                cmdHeading = body.heading + scatterJitter * 0.3;
            } else if (f.state == Flock.State.FLEE) {
                cmdHeading = f.fleeHeading;
            } else if (f.hasPatrol) {
                cmdHeading = FlightBody.yawOf(f.patrolX - m_20185_(), f.patrolZ - m_20189_());
            } else {
                cmdHeading = body.heading;
            }
            // For example, a leader that wants to turn 40° right is commanded only 10° this tick,
            // which lets followers keep their slots.
            if (isLeader && f.size() > 1 && f.scatter <= 0) {
                double adj = FlightBody.wrapDeg(cmdHeading - body.heading);
                cmdHeading = body.heading + Mth.m_14008_(adj, -LEADER_TURN_ERR, LEADER_TURN_ERR);
            }
            cmdSpeed = f.state == Flock.State.FLEE ? fleeSpeed() : p.cruise * 0.9;
            windAdj = isLeader && f.state == Flock.State.PATROL && f.hasPatrol && f.returningHome;
            cmdY = desiredY;
        }

        if (p.flutterDeg > 0 || p.flutterBob > 0) {
            // Each mix has weights summing to 1, so h and v stay within [-1, 1]. The period is
            // floored at 1 tick.
            double w = (2 * Math.PI * f_19797_) / Math.max(1.0, p.flutterPeriod);
            double h = 0.65 * Math.sin(w + flutterPhase1)
                    + 0.35 * Math.sin(w * 2.7 + flutterPhase2);
            double v = 0.6 * Math.sin(w * 1.3 + flutterPhase2)
                    + 0.4 * Math.sin(w * 0.47 + flutterPhase1);
            double scale = 1.0;
            // Fades flutter linearly to zero at the perch: 6 blocks away gives a scale of 0.5.
            if (ignoreModel && perch != null) {
                double ddx = perch.m_123341_() + 0.5 - m_20185_();
                double ddz = perch.m_123343_() + 0.5 - m_20189_();
                scale = Mth.m_14008_(Math.sqrt(ddx * ddx + ddz * ddz) / 12.0, 0, 1);
            }
            cmdHeading += p.flutterDeg * h * scale;
            cmdY += p.flutterBob * v * scale;
        }

        if (windAdj && fightsWind()) {
            readWind(sl);
            double h = Math.toRadians(cmdHeading);
            // Subtracts the scaled wind from the desired velocity, using the x = -sin and z = cos
            // yaw convention, so the later wind drift cancels out. The speed is capped at
            // maxSpeed.
            double vx = -Math.sin(h) * cmdSpeed - wind[0] * p.windFactor;
            double vz = Math.cos(h) * cmdSpeed - wind[1] * p.windFactor;
            double mag = Math.sqrt(vx * vx + vz * vz);
            if (mag > 1e-4) {
                cmdHeading = FlightBody.yawOf(vx, vz);
                cmdSpeed = Math.min(p.maxSpeed, mag);
            }
        }

        if (avoid) {
            avoidTicks = 0;
            climbBoost = 0;
        } else if (avoidTicks > 0) {
            avoidTicks--;
            cmdHeading = avoidHeading;
        } else if (f_19797_ % 4 == 2) {
            feel(sl);
        }
        if (horizontalCollision && !avoid) {
            // blockedWithin returns infinity for a clear line, so a larger value means more room.
            // The flyer turns 120° toward the roomier side, halves speed and climbs 4.
            double l = SkyProbe.blockedWithin(sl, m_20185_(), m_20186_() + 0.4, m_20189_(),
                    body.heading + 90.0, FEELER);
            double rt = SkyProbe.blockedWithin(sl, m_20185_(), m_20186_() + 0.4, m_20189_(),
                    body.heading - 90.0, FEELER);
            avoidHeading = body.heading + (l >= rt ? 120.0 : -120.0);
            avoidTicks = 20;
            climbBoost = 4.0;
            body.speed *= 0.5;
        }
        if (climbBoost > 0) {
            // For example, a boost of 4.0 lifts the target for 40 ticks.
            cmdY = Math.max(cmdY, m_20186_() + climbBoost);
            climbBoost = Math.max(0, climbBoost - 0.1);
        }

        // The flyer flaps when climbing, more than 0.06 under the commanded speed, or more than 4
        // off its slot along track. Otherwise it alternates glide phases of 40 to 79 ticks with
        // flap phases of 60 to 99 ticks; during a perch approach only flapNow counts.
        boolean flapNow = body.vy > 0.03 || body.speed < cmdSpeed - 0.06 || Math.abs(along) > 4.0;
        if (--cycleTicks <= 0) {
            glidePhase = !glidePhase;
            cycleTicks = glidePhase ? (40 + f_19796_.m_188503_(40))
                    : (60 + f_19796_.m_188503_(40));
        }
        flap = flapNow || (!ignoreModel && !glidePhase);
    }

    private void feel(ServerLevel sl) {
        // Probes at mid-height along the commanded heading and does nothing if that line is clear
        // for FEELER blocks.
        double y = m_20186_() + m_20206_() * 0.5;
        double head = cmdHeading;
        if (SkyProbe.blockedWithin(sl, m_20185_(), y, m_20189_(), head, FEELER) == Double.POSITIVE_INFINITY) {
            return;
        }
        for (double off : FEELER_SIDES) {
            double l = SkyProbe.blockedWithin(sl, m_20185_(), y, m_20189_(), head + off, FEELER);
            double r = SkyProbe.blockedWithin(sl, m_20185_(), y, m_20189_(), head - off, FEELER);
            if (l == Double.POSITIVE_INFINITY || r == Double.POSITIVE_INFINITY) {
                // The first offset with a clear side wins; the left side is taken when both are
                // clear.
                avoidHeading = head + (l >= r ? off : -off);
                avoidTicks = 12;
                climbBoost = 3.0;
                return;
            }
        }
        // When every side is blocked, turns 150° with the largest climb.
        avoidHeading = head + 150.0;
        avoidTicks = 16;
        climbBoost = 6.0;
    }

    private void tickLanding(ServerLevel sl, Flock f) {
        // Aborts to a takeoff, with no windup, when the perch is gone or unusable or the flock
        // stopped roosting.
        if (perch == null || !perchOk(sl, perch) || f.state != Flock.State.ROOST) {
            startTakeoff();
            return;
        }
        double px = perch.m_123341_() + 0.5;
        double py = perchFeetY(perch);
        double pz = perch.m_123343_() + 0.5;
        double dx = px - m_20185_(), dy = py - m_20186_(), dz = pz - m_20189_();
        double h = Math.sqrt(dx * dx + dz * dz);
        double sp = Math.min(LAND_H, h);
        kinX = h > 1e-4 ? dx / h * sp : 0;
        kinZ = h > 1e-4 ? dz / h * sp : 0;
        if (perchUnder()) {
            kinY = Mth.m_14008_(dy, -LAND_DOWN, LAND_DOWN);
        } else {
            // A standing flyer only rises, by up to 0.05, until within 0.3 horizontally; after
            // that it may sink by up to 0.15 per tick.
            kinY = h > 0.3 ? Mth.m_14008_(dy, 0, 0.05) : Mth.m_14008_(dy, -LAND_DOWN, 0.05);
        }
        if (h > 0.5) faceToward(FlightBody.yawOf(dx, dz), 6f);
        // Snaps to the exact spot and perches. The reset modeTicks keeps the timeout below from
        // firing this tick.
        if (h < 0.05 && Math.abs(dy) < 0.05) {
            this.m_6034_(px, py, pz);
            kinZ = kinY = kinX = 0;
            body.speed = 0;
            body.vy = 0;
            setMode(MODE_PERCHED);
        }
        if (modeTicks > 200) {
            perch = pickSparePerch(this, sl, f, perch);
            startTakeoff();
        }
    }

    @Nullable
    private static BlockPos pickSparePerch(SkyFlyer me, ServerLevel sl, Flock f, @Nullable BlockPos failed) {
        // Returns the first spot within 10 blocks that is not the failed perch and is at least 3
        // blocks (9 squared) from every member's perch. Returns null when none qualifies.
        if (failed == null) return null;
        double near = 3.0 * 3.0;
        for (BlockPos c : me.findPerchSpots(sl, failed, 10, 12, 3.0)) {
            if (c.equals(failed)) continue;
            boolean taken = false;
            for (SkyFlyer m : f.members) {
                if (m.perch != null && m.perch.m_123331_(c) < near) {
                    taken = true;
                    break;
                }
            }
            if (!taken) return c;
        }
        return null;
    }

    private void tickPerched(ServerLevel sl, Flock f) {
        kinZ = kinY = kinX = 0;
        if (f_19797_ < holdPerchUntil) return;
        // Keeps the hang-out cache fresh so a later takeoff has a drop-out target.
        if (perchUnder() && perch != null) hangOutOf(sl, perch);
        faceWhileWaiting(sl, f);
        // Post-decrement: a delay of 2 takes off on the third awake tick.
        if ((f.state == Flock.State.WAKE || f.state == Flock.State.PATROL) && takeoffDelay-- <= 0) {
            startTakeoffCalm();
            return;
        }
        // Rechecks the perch every 20 ticks and flushes the flock if it became unusable.
        if (f_19797_ % 20 == 0) {
            if (perch == null || !perchOk(sl, perch)) {
                f.flush(sl, m_20185_(), m_20189_());
                startTakeoff();
                return;
            }
        }
        // Scans players every 5 ticks and stops at the first flush.
        if (f_19797_ % 5 != 0) return;
        for (ServerPlayer pl : sl.m_6907_()) {
            if (pl.m_5833_()) continue;
            double ar = alertRange();
            if (ar > 0 && pl.m_20280_(this) < ar * ar) {
                f.alert(pl.m_20185_(), pl.m_20189_());
            }
            double fr = pl.m_6144_() ? flushRange() * 0.5 : flushRange();
            if (pl.m_20280_(this) < fr * fr) {
                f.flush(sl, pl.m_20185_(), pl.m_20189_());
                return;
            }
        }
    }

    private void tickTakeoff(ServerLevel sl, Flock f) {
        // Phases run strictly in order: delay, windup, drop-out slide, climb.
        if (takeoffDelay > 0) {
            takeoffDelay--;
            kinZ = kinY = kinX = 0;
            faceWhileWaiting(sl, f);
            return;
        }
        if (windupLeft > 0) {
            windupLeft--;
            kinZ = kinY = kinX = 0;
            return;
        }
        if (dropOutLeft > 0 && dropOutTo != null) {
            dropOutLeft--;
            double dx = dropOutTo.f_82479_ - m_20185_();
            double dz = dropOutTo.f_82481_ - m_20189_();
            double h = Math.sqrt(dx * dx + dz * dz);
            double sp = Math.min(LAND_H, h);
            kinX = h > 1e-4 ? dx / h * sp : 0;
            kinZ = h > 1e-4 ? dz / h * sp : 0;
            kinY = -0.03;
            if (h > 0.5) faceToward(FlightBody.yawOf(dx, dz), 12f);
            // The slide ends after DROP_OUT_TICKS or within 0.2 blocks, while sinking 0.03 per
            // tick.
            if (h < 0.2) dropOutLeft = 0;
            return;
        }
        climbTicks++;
        double speed = Math.min(TAKEOFF_FWD_MAX, 0.04 * climbTicks);
        double yaw = Math.toRadians(m_146908_());
        kinX = -Math.sin(yaw) * speed;
        kinZ = Math.cos(yaw) * speed;
        kinY = TAKEOFF_UP;
        if (climbTicks >= TAKEOFF_TICKS) {
            // Hands over to FlightBody at the current yaw with at least minSpeed and an upward vy
            // of 0.12. It also forces a fresh canopy probe.
            body.heading = m_146908_();
            body.speed = Math.max(speed, params().minSpeed);
            body.vy = 0.12;
            body.turnRate = 0;
            canopyAhead = Double.NaN;
            setMode(MODE_FLY);
        }
    }

    private void faceWhileWaiting(ServerLevel sl, Flock f) {
        // When alerted, turns at 6°/tick toward the alert point; otherwise turns at 1.5°/tick to
        // face into the wind.
        if (!turnsWhilePerched()) return;
        if (alertRange() > 0 && f.alertTicks > 0) {
            faceToward(FlightBody.yawOf(f.alertX - m_20185_(), f.alertZ - m_20189_()), 6f);
        } else {
            readWind(sl);
            if (wind[0] * wind[0] + wind[1] * wind[1] > 1e-6) {
                faceToward(FlightBody.yawOf(-wind[0], -wind[1]), 1.5f);
            }
        }
    }

    /**
     * True only while startTakeoffCalm's call runs, so it selects the calm windup.
     */
    private boolean calmTakeoff;

    void startTakeoffCalm() {
        calmTakeoff = true;
        startTakeoff();
        calmTakeoff = false;
    }

    void startTakeoff() {
        // Does nothing when the flyer is already flying or taking off. Otherwise it keeps any
        // pending takeoffDelay, floored at 0.
        if (mode == MODE_FLY || mode == MODE_TAKEOFF) return;
        int d = takeoffDelay;
        boolean fromPerch = mode == MODE_PERCHED;
        dropOutLeft = 0;
        dropOutTo = null;
        // The drop-out applies only to hanging species with a cached hang-out point, leaving from
        // a perch or a landing, and keeps the current height.
        if (perchUnder() && hangOut != null && (fromPerch || mode == MODE_LANDING)) {
            dropOutLeft = DROP_OUT_TICKS;
            dropOutTo = new Vec3(hangOut.m_123341_() + 0.5, m_20186_(),
                    hangOut.m_123343_() + 0.5);
        }
        setMode(MODE_TAKEOFF);
        takeoffDelay = Math.max(0, d);
        // A windup happens only when leaving a perch.
        windupLeft = fromPerch ? (calmTakeoff ? takeoffWindupTicks() : startledWindupTicks()) : 0;
        calmTakeoff = false;
        climbTicks = 0;
    }

    private void setMode(int m) {
        mode = m;
        modeTicks = 0;
    }

    void onScatter() {
        // Gives a jitter in [-30, 30) degrees, of which tickFly applies 30%.
        scatterJitter = (f_19796_.m_188500_() * 2.0 - 1.0) * 30.0;
    }

    private void faceToward(double target, float maxDeg) {
        float cur = m_146908_();
        float d = Mth.m_14177_((float) target - cur);
        // Clamps the yaw change to ±maxDeg per call and mirrors the result into body.heading.
        m_146922_(cur + Mth.m_14036_(d, -maxDeg, maxDeg));
        f_20883_ = m_146908_();
        f_20885_ = m_146908_();
        body.heading = m_146908_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Damage while perched or landing flushes the flock away from the source position, or from
        // this flyer's own position when the source has none.
        if (hurt && !m_9236_().f_46443_
                && flock != null && (mode == MODE_PERCHED || mode == MODE_LANDING)
                && m_9236_() instanceof ServerLevel sl) {
            var src = source.m_7270_() != null ? source.m_7270_() : m_20182_();
            flock.flush(sl, src.f_82479_, src.f_82481_);
        }
        return hurt;
    }

    @Override
    public void m_7023_(Vec3 travel) {
        if (!DEV) {
            travelFlight();
            return;
        }
        long t0 = System.nanoTime();
        try {
            travelFlight();
        } finally {
            // Only server time is added to the shared counter.
            if (!m_9236_().f_46443_) perfNanos += System.nanoTime() - t0;
        }
    }

    private void travelFlight() {
        if (m_21224_()) {
            this.m_20242_(false);
            super.m_7023_(Vec3.f_82478_);
            return;
        }
        // Moves only on the server, and only when m_21515_() holds; clients receive the position.
        if (!this.m_9236_().f_46443_ && m_21515_()) {
            Vec3 move;
            if (mode == MODE_FLY && !ownFlightNow) {
                if (m_9236_() instanceof ServerLevel sl) readWind(sl);
                // Passes the height error cmdY - Y, not an absolute height.
                body.step(params(), cmdHeading, cmdSpeed, cmdY - m_20186_(), wind[0], wind[1]);
                move = new Vec3(body.vx, body.vy, body.vz);
                m_146922_((float) body.heading);
                f_20883_ = m_146908_();
                f_20885_ = m_146908_();
                // Pitch follows the climb angle of vy against speed, with speed floored at 0.05.
                m_146926_((float) -Math.toDegrees(Math.atan2(body.vy, Math.max(body.speed, 0.05))));
            } else {
                move = new Vec3(kinX, kinY, kinZ);
                m_146926_(ownFlightNow && ownFlightPitches()
                        ? (float) -Math.toDegrees(Math.atan2(kinY,
                                Math.max(Math.sqrt(kinX * kinX + kinZ * kinZ), 0.05)))
                        : 0F);
            }
            this.m_6478_(MoverType.SELF, move);
            // The velocity is set to the same vector that was just moved.
            this.m_20256_(move);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Parts are placed on both sides every tick, after the parent tick has moved the entity.
        hitParts.place(this, m_146908_(), partCenters());
        if (m_9236_().f_46443_) {
            bankO = bank;
            pitchO = pitch;
            float targetBank = 0f;
            float targetPitch = 0f;
            if (mode() == MODE_FLY) {
                double horizSq = (m_20185_() - f_19854_) * (m_20185_() - f_19854_)
                        + (m_20189_() - f_19856_) * (m_20189_() - f_19856_);
                // Bank is derived from this tick's horizontal distance and yaw change, and eases
                // 20% per tick toward its target. Outside fly mode both targets are 0.
                targetBank = (float) FlightBody.bankDeg(Math.sqrt(horizSq), Mth.m_14177_(m_146908_() - f_19859_));
                targetPitch = m_146909_();
            }
            bank += (targetBank - bank) * 0.2f;
            pitch += (targetPitch - pitch) * 0.2f;
        }
    }

    public float bank(float partialTick) {
        // Interpolates from the previous tick's value to the current one for rendering.
        return Mth.m_14179_(partialTick, bankO, bank);
    }

    public float pitch(float partialTick) {
        return Mth.m_14179_(partialTick, pitchO, pitch);
    }

    @Override
    public AABB m_6921_() {
        // A fixed 7 × 3 × 7 box around the position.
        return new AABB(m_20185_() - 3.5, m_20186_() - 1.0, m_20189_() - 3.5,
                m_20185_() + 3.5, m_20186_() + 2.0, m_20189_() + 3.5);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (flockId != null) tag.m_128362_("FlockId", flockId);
        if (flock != null) tag.m_128405_("FlockSlot", flock.slotOf(this));
        if (home != null) tag.m_128365_("FlockHome", NbtUtils.m_129224_(home));
        if (!Double.isNaN(layer)) tag.m_128347_("FlockLayer", layer);
        // Only perched or fly mode is saved, so landing and takeoff resume as flying. The perch is
        // saved when perched or while the flock roosts.
        tag.m_128405_("FlyMode", mode == MODE_PERCHED ? MODE_PERCHED : MODE_FLY);
        if (perch != null && (mode == MODE_PERCHED
                || (flock != null && flock.state == Flock.State.ROOST))) {
            tag.m_128365_("Perch", NbtUtils.m_129224_(perch));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("FlockId")) flockId = tag.m_128342_("FlockId");
        if (tag.m_128441_("FlockSlot")) savedSlot = tag.m_128451_("FlockSlot");
        if (tag.m_128425_("FlockHome", 10)) home = NbtUtils.m_129239_(tag.m_128469_("FlockHome"));
        if (tag.m_128441_("FlockLayer")) layer = tag.m_128459_("FlockLayer");
        if (tag.m_128425_("Perch", 10)) perch = NbtUtils.m_129239_(tag.m_128469_("Perch"));
        // Perched is restored only together with a saved perch.
        if (tag.m_128451_("FlyMode") == MODE_PERCHED && perch != null) mode = MODE_PERCHED;
        body.heading = m_146908_();
    }

    public void debugTickFlock() {
        if (m_9236_() instanceof ServerLevel sl) {
            ensureFlock(sl);
            flock.tick(sl);
        }
    }

    public void debugRoostAt(BlockPos rest) {
        // Forces the flock into ROOST around rest and uses rest as this flyer's perch.
        if (m_9236_() instanceof ServerLevel sl) {
            ensureFlock(sl);
            flock.tick(sl);
            flock.state = Flock.State.ROOST;
            flock.roostCenter = rest;
            perch = rest;
        }
    }

    public void debugPerchAt(BlockPos at) {
        // Unlike startPerchedAt, sets no hold time and leaves the kin vector unchanged.
        perch = at;
        this.m_6034_(at.m_123341_() + 0.5, perchFeetY(at), at.m_123343_() + 0.5);
        setMode(MODE_PERCHED);
    }

    public int slot() {
        return flock == null ? -1 : flock.slotOf(this);
    }

    /**
     * Read once when the class loads, from the ov.devbridge system property.
     */
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");
    private static final Logger LOG = LogUtils.getLogger();
}
