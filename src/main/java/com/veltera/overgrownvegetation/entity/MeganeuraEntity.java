package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.flyer.DartHover;
import com.veltera.overgrownvegetation.entity.flyer.FlightBody;
import com.veltera.overgrownvegetation.entity.flyer.Flock;
import com.veltera.overgrownvegetation.entity.flyer.FlyerWind;
import com.veltera.overgrownvegetation.entity.flyer.SkyFlyer;
import com.veltera.overgrownvegetation.entity.flyer.SkyProbe;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Meganeura — giant griffinfly. Its flight is driven by {@link #ownFlight}:
 * <ul>
 *   <li>A {@link FlightBody} cruise (arcing turns around a home anchor) alternating with
 *       {@link DartHover} holds and short repositioning hops.</li>
 *   <li>A DASH: being hit sends it dashing away from the attacker for a short time, then it
 *       resumes cruising. It never flocks ({@link #flockMax()} = 1).</li>
 * </ul>
 */
public class MeganeuraEntity extends SkyFlyer implements GeoEntity, ParasitizedMob {

    public static final String ID = "meganeura";

    private static final FlightBody.Params PARAMS = new FlightBody.Params();
    private static final DartHover.Params DART = new DartHover.Params();
    static {
        PARAMS.cruise = 0.50;
        PARAMS.minSpeed = 0.15;      // blocks/tick
        PARAMS.maxSpeed = 1.05;      // blocks/tick
        PARAMS.accel = 0.060;
        PARAMS.decel = 0.080;
        PARAMS.maxTurnDeg = 14.0;
        PARAMS.maxTurnCapDeg = 24.0;
        PARAMS.turnAccelDeg = 5.0;
        PARAMS.turnGain = 0.50;
        PARAMS.climbMax = 0.25;
        PARAMS.sinkMax = 0.20;
        PARAMS.vyAccel = 0.04;
        PARAMS.climbGain = 0.15;
        PARAMS.stallLoss = 0.05;
        PARAMS.climbCost = 0.020;
        PARAMS.windFactor = 0.30;

        DART.dartMax = 0.90;
        DART.dartAccel = 0.250;
        DART.dartBrake = 0.250;
        DART.stopDecel = 0.350;
        DART.windFactor = 0.20;
    }

    // ---- geometry: no sub-parts.
    static final String[] PARTS = new String[0];
    static final float[] PART_W = new float[0];
    static final float[] PART_H = new float[0];
    static final double[] PART_CENTERS = new double[0];

    public static final int MOOD_CRUISE = 0, MOOD_HOVER = 1, MOOD_DASH = 2;
    // Synced-only mood: hovering while travelling between hold points.
    public static final int MOOD_HOP = 3;
    private static final EntityDataAccessor<Byte> DATA_MOOD =
            SynchedEntityData.m_135353_(MeganeuraEntity.class, EntityDataSerializers.f_135027_);
    /** Synced mood on the client, the server's own mood otherwise. */
    public int mood() { return this.m_9236_().f_46443_
            ? this.f_19804_.m_135370_(DATA_MOOD).intValue() : this.mood; }

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private final FlightBody agile = new FlightBody();
    private final DartHover dart = new DartHover();

    private int mood = MOOD_CRUISE;
    private int moodTicks;
    private int moodLen;
    private int turnTimer;        // re-pick cruise heading (turns)
    private int hopsLeft;         // hop runs before settling to cruise
    private int holdLen;          // current hold duration
    private double wantHeading = Double.NaN;
    private double myLayer;       // this one's cruise height above the canopy
    private double homeX = Double.NaN, homeZ;   // leash anchor (captured on first flight)
    private double canopyY = Double.NaN;        // cached canopy height
    private double dashHeading;   // current dash direction
    private boolean wasFlying;
    private final double[] wind = new double[2];

    public MeganeuraEntity(EntityType<? extends MeganeuraEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 8);
        this.myLayer = Mth.m_14139_(this.f_19796_.m_188500_(), LAYER_MIN, LAYER_MAX);
        this.moodLen = 80 + this.f_19796_.m_188503_(120);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    public static FlightBody.Params flightParams() { return PARAMS; }
    public static DartHover.Params dartParams() { return DART; }

    public static final double LAYER_MIN = 1.5;  // cruising height over the surface/canopy
    public static final double LAYER_MAX = 4.0;
    public static final double HOME_R = 40.0;    // leash radius around the home anchor
    public static final int TURN_EVERY_MIN = 15;
    public static final int TURN_EVERY_MAX = 45;
    public static final double TURN_MIN = 40.0, TURN_MAX = 150.0; // heading kick on re-pick
    public static final int CRUISE_MIN = 80, CRUISE_MAX = 200;
    public static final double HOVER_CHANCE = 0.60;
    public static final int HOLD_MIN = 15, HOLD_MAX = 45;
    public static final double HOP_MIN = 4.0, HOP_MAX = 10.0;
    public static final int HOPS_MIN = 2, HOPS_MAX = 4;
    public static final double DASH_SPEED = 1.0;  // blocks/tick
    public static final int DASH_TICKS = 30;
    public static final double DASH_CHANCE = 0.004;

    @Override protected FlightBody.Params params() { return PARAMS; }
    @Override protected double layerMin() { return LAYER_MIN; }
    @Override protected double layerMax() { return LAYER_MAX; }
    @Override protected int flockMax() { return 1; }
    @Override protected String[] partNames() { return PARTS; }
    @Override protected float[] partWidths() { return PART_W; }
    @Override protected float[] partHeights() { return PART_H; }
    @Override protected double[] partCenters() { return PART_CENTERS; }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_MOOD, (byte) MOOD_CRUISE);
        this.f_19804_.m_135372_(DATA_PREY, "");
    }

    // ---- hunt and rest state (MeganeuraHuntGoal, MeganeuraRestGoal, DragonflyDartGoal, MeganeuraPreyLayer) ----

    /** Id of the entity type held in the jaws while resting ("" for none), synced for the prey layer. */
    private static final EntityDataAccessor<String> DATA_PREY =
            SynchedEntityData.m_135353_(MeganeuraEntity.class, EntityDataSerializers.STRING);
    /** Action states: 0 idle, 2 dart, 4 chase, 5 settling on a perch, 6 resting, 7 bite. */
    private int actionState;
    /** Set by a kill; the rest goal then carries the prey to a perch. */
    private boolean wantsRest;

    public int getActionState() { return this.actionState; }
    public void setActionState(int state) { this.actionState = state; }
    public boolean wantsRest() { return this.wantsRest; }
    public void setWantsRest(boolean wantsRest) { this.wantsRest = wantsRest; }

    /** Settling or resting on a perch, or perched. */
    public boolean isStationary() {
        return this.actionState == 5 || this.actionState == 6 || this.mode() == MODE_PERCHED;
    }

    @org.jetbrains.annotations.Nullable
    public EntityType<?> getPreyDisplay() {
        String id = this.f_19804_.m_135370_(DATA_PREY);
        return id.isEmpty() ? null : EntityType.m_20632_(id).orElse(null);
    }

    public void setPreyDisplay(@org.jetbrains.annotations.Nullable EntityType<?> type) {
        net.minecraft.resources.ResourceLocation id = type == null ? null : EntityType.m_20613_(type);
        this.f_19804_.m_135381_(DATA_PREY, id == null ? "" : id.toString());
    }

    /** The box it takes up resting with its feet at {@code spot}. */
    public net.minecraft.world.phys.AABB getRestingBoundingBox(net.minecraft.world.phys.Vec3 spot) {
        return this.m_6972_(this.m_20089_()).m_20393_(spot);
    }

    /** A bite that kills makes it want to rest, holding the prey. */
    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof net.minecraft.world.entity.LivingEntity prey && prey.m_21224_()) {
            this.wantsRest = true;
            setPreyDisplay(prey.m_6095_());
        }
        return hit;
    }

    private void setMood(int m, int len) {
        this.mood = m;
        this.moodTicks = 0;
        this.moodLen = len;
        this.f_19804_.m_135381_(DATA_MOOD, (byte) m);
    }

    /** The meganeura drives its own pitch. */
    @Override
    protected boolean ownFlightPitches() { return true; }

    @Override
    protected boolean ownFlight(ServerLevel level, Flock flock) {
        // The home anchor is taken once, at the first flight tick. NaN in homeX means "unset", and
        // homeZ is only meaningful after that. Later flights keep the same leash centre.
        if (Double.isNaN(this.homeX)) { this.homeX = this.m_20185_(); this.homeZ = this.m_20189_(); }
        if (!this.wasFlying) {
            this.wasFlying = true;
            this.agile.heading = this.m_146908_();
            // Speed is floored at minSpeed so the cruise body never starts below its own minimum.
            this.agile.speed = Math.max(this.body.speed, PARAMS.minSpeed);
            // Every flight opens with a dash.
            startDash(this.m_146908_());
        }
        // Canopy probe every 4 ticks, cached; NaN over open ground keeps the last value.
        if (this.f_19797_ % 4 == 0 || Double.isNaN(this.canopyY)) {
            double fresh = SkyProbe.canopy(level, Mth.m_14107_(this.m_20185_()),
                    Mth.m_14107_(this.m_20189_()));
            // A NaN probe (open ground) keeps the previous canopy height instead of overwriting
            // it.
            if (!Double.isNaN(fresh)) this.canopyY = fresh;
        }
        // With no canopy ever found, the target is the current height. At Y 70 with myLayer 2.5
        // it aims for 70, so it holds its altitude until a canopy is seen.
        double canopy = Double.isNaN(this.canopyY) ? this.m_20186_() - this.myLayer : this.canopyY;
        double targetY = canopy + this.myLayer;
        FlyerWind.now(level, this.wind);

        this.moodTicks++;
        switch (this.mood) {
            case MOOD_HOVER -> tickHover(level, targetY);
            case MOOD_DASH -> tickAgile(level, this.dashHeading, DASH_SPEED, targetY);
            default -> tickCruise(level, targetY);
        }

        // moodTicks is bumped before the tick, so a dash of length 30 gets exactly 30 agile steps
        // before cruise resumes.
        if (this.mood == MOOD_DASH && this.moodTicks >= this.moodLen) {
            // Dash done → fall back into a normal cruise.
            setMood(MOOD_CRUISE, CRUISE_MIN + this.f_19796_.m_188503_(CRUISE_MAX - CRUISE_MIN));
        }
        return true;
    }

    private void tickCruise(ServerLevel level, double targetY) {
        // The pre-decrement counts this tick. A NaN wantHeading forces a pick on the first cruise
        // tick.
        if (--this.turnTimer <= 0 || Double.isNaN(this.wantHeading)) {
            double dx = this.homeX - this.m_20185_(), dz = this.homeZ - this.m_20189_();
            // Outside the leash: head back home with some jitter; otherwise a random turn.
            if (dx * dx + dz * dz > HOME_R * HOME_R) {
                // Homing adds up to ±30° of jitter so returns don't all follow one straight line.
                this.wantHeading = FlightBody.yawOf(dx, dz)
                        + (this.f_19796_.m_188500_() * 2.0 - 1.0) * 30.0;
            } else {
                // The turn is 40–150° in size, with a random side.
                double turn = Mth.m_14139_(this.f_19796_.m_188500_(), TURN_MIN, TURN_MAX)
                        * (this.f_19796_.m_188499_() ? 1.0 : -1.0);
                this.wantHeading = this.agile.heading + turn;
            }
            this.turnTimer = TURN_EVERY_MIN + this.f_19796_.m_188503_(TURN_EVERY_MAX - TURN_EVERY_MIN);
        }
        tickAgile(level, this.wantHeading, PARAMS.cruise, targetY);

        // End of a cruise run → hover with hops, or another cruise run.
        if (this.moodTicks >= this.moodLen) {
            if (this.f_19796_.m_188500_() < HOVER_CHANCE) {
                this.hopsLeft = HOPS_MIN + this.f_19796_.m_188503_(HOPS_MAX - HOPS_MIN + 1);
                // Hover starts from the cruise velocity so the handoff doesn't snap the motion.
                this.dart.vx = this.agile.vx; this.dart.vy = this.agile.vy; this.dart.vz = this.agile.vz;
                this.dart.holdAt(this.m_20185_(), this.m_20186_(), this.m_20189_());
                this.holdLen = HOLD_MIN + this.f_19796_.m_188503_(HOLD_MAX - HOLD_MIN);
                // Hover ignores moodLen. It ends only when the hops run out.
                setMood(MOOD_HOVER, 0);
            } else {
                setMood(MOOD_CRUISE, CRUISE_MIN + this.f_19796_.m_188503_(CRUISE_MAX - CRUISE_MIN));
            }
        } else if (this.f_19796_.m_188500_() < DASH_CHANCE) {
            // This is a per-tick chance, checked only on ticks where the cruise run isn't ending.
            // Over a 200-tick run, 1 − 0.996^200 ≈ 55% chance of at least one spontaneous dash,
            // within ±60° of the current heading.
            startDash(this.agile.heading + (this.f_19796_.m_188500_() * 2.0 - 1.0) * 60.0);
        }
    }

    /** One forward-flight step (cruise or dash) with an obstacle lookahead; sets our own velocity. */
    private void tickAgile(ServerLevel level, double heading, double speed, double targetY) {
        // Every 3 ticks (or on a wall hit) probe ahead; if blocked, turn toward the freer side and climb.
        if ((this.f_19797_ % 3 == 0 || this.horizontalCollision)
                && (SkyProbe.blockedWithin(level, this.m_20185_(), this.m_20186_() + 0.25, this.m_20189_(),
                        this.agile.heading, 4.0) != Double.POSITIVE_INFINITY || this.horizontalCollision)) {
            // blockedWithin returns POSITIVE_INFINITY when clear. After a wall hit the side probes
            // run even if the forward probe saw nothing.
            double ll = SkyProbe.blockedWithin(level, this.m_20185_(), this.m_20186_() + 0.25,
                    this.m_20189_(), this.agile.heading + 90.0, 6.0);
            double lr = SkyProbe.blockedWithin(level, this.m_20185_(), this.m_20186_() + 0.25,
                    this.m_20189_(), this.agile.heading - 90.0, 6.0);
            // ll and lr are distances to a block, so the larger one is the freer side. A tie turns
            // to +90's side.
            this.wantHeading = this.agile.heading + (ll >= lr ? 110 : -110);
            // Only this step's heading is overridden. During a dash, dashHeading is left as it
            // was.
            heading = this.wantHeading;
            targetY += 2.0;
            // This keeps cruise from re-picking a heading for at least 10 ticks, so it doesn't
            // turn straight back into the obstacle.
            this.turnTimer = Math.max(this.turnTimer, 10); // hold the evasive heading
        }
        this.agile.step(PARAMS, heading, speed, targetY - this.m_20186_(), this.wind[0], this.wind[1]);
        setOwnMotion(this.agile.vx, this.agile.vy, this.agile.vz);
        // 360° per tick makes the facing match the flight heading at once.
        turnToward(this.agile.heading, 360.0F);
    }

    /** Hover: holds at a point, then hops to a new one until the hops run out. */
    private void tickHover(ServerLevel level, double targetY) {
        boolean hitWall = this.horizontalCollision || this.f_19863_;
        this.dart.step(DART, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                this.wind[0], this.wind[1], hitWall);
        setOwnMotion(this.dart.vx, this.dart.vy, this.dart.vz);
        // Only synced data switches between HOVER and HOP. The server's own mood stays MOOD_HOVER
        // for the whole hover.
        byte want = (byte) (this.dart.holding() ? MOOD_HOVER : MOOD_HOP);
        // The synced value is written only on change.
        if (this.f_19804_.m_135370_(DATA_MOOD) != want) {
            this.f_19804_.m_135381_(DATA_MOOD, want);
        }
        if (!this.dart.holding()) {
            // Face the hop target while travelling.
            double dx = this.dart.tx - this.m_20185_(), dz = this.dart.tz - this.m_20189_();
            // 0.04 is 0.2 blocks squared. Closer than that, no turn is made, which avoids yaw
            // jitter near the target.
            if (dx * dx + dz * dz > 0.04) turnToward(FlightBody.yawOf(dx, dz), 45.0F);
            return;
        }
        // A hold lasts until the dart has settled and also holdLen ticks have passed in this
        // phase.
        if (!this.dart.settled() || this.dart.phaseTicks < this.holdLen) {
            // While holding, slowly look around.
            if (this.dart.phaseTicks % 10 == 0) {
                // Every 10 hold ticks it picks a new look direction within ±40° of its facing.
                this.wantHeading = this.m_146908_() + (this.f_19796_.m_188500_() * 2.0 - 1.0) * 40.0;
            }
            if (!Double.isNaN(this.wantHeading)) turnToward(this.wantHeading, 4.0F);
            return;
        }
        // Post-decrement: hopsLeft 2 passes at 2 and 1 and ends at 0, giving two hops.
        if (hopsLeft-- <= 0) {
            // Out of hops: resume cruising from a slow start.
            this.agile.heading = this.m_146908_();
            this.agile.speed = PARAMS.minSpeed;
            this.agile.vy = 0.0;
            // Turn rate and vertical speed are zeroed so cruise doesn't inherit stale spin or
            // climb from before the hover.
            this.agile.turnRate = 0.0;
            setMood(MOOD_CRUISE, CRUISE_MIN + this.f_19796_.m_188503_(CRUISE_MAX - CRUISE_MIN));
            return;
        }
        // HOP: random heading around the current facing, pointed home when outside the leash.
        double h = Math.toRadians(this.m_146908_()
                + (this.f_19796_.m_188500_() * 2.0 - 1.0) * 120.0);
        double hx = this.homeX - this.m_20185_(), hz = this.homeZ - this.m_20189_();
        // Outside the leash, the random hop direction is replaced by the bearing home.
        if (hx * hx + hz * hz > HOME_R * HOME_R) {
            h = Math.toRadians(FlightBody.yawOf(hx, hz));
        }
        double dist = Mth.m_14139_(this.f_19796_.m_188500_(), HOP_MIN, HOP_MAX);
        // Yaw 0 points to +Z and 90° points to −X. With h = 90° and dist 6, the target is 6 blocks
        // toward −X.
        double tx = this.m_20185_() - Math.sin(h) * dist;
        double tz = this.m_20189_() + Math.cos(h) * dist;
        // Target height follows the canopy at the destination.
        double dc = SkyProbe.canopy(level, Mth.m_14107_(tx), Mth.m_14107_(tz));
        // Without a canopy at the destination, it keeps the current target height.
        double dty = Double.isNaN(dc) ? targetY : dc + this.myLayer;
        // If the path is blocked, climb at least 2 blocks.
        if (SkyProbe.blockedWithin(level, this.m_20185_(), this.m_20186_() + 0.25, this.m_20189_(),
                Math.toDegrees(h), dist) != Double.POSITIVE_INFINITY) {
            // A blocked hop path lifts the target to at least 2 blocks above the current height,
            // or higher if the canopy target already is.
            dty = Math.max(dty, this.m_20186_() + 2.0);
        }
        this.dart.dartTo(tx, dty, tz);
        // The hold that follows this hop gets a fresh length.
        this.holdLen = HOLD_MIN + this.f_19796_.m_188503_(HOLD_MAX - HOLD_MIN);
    }

    /** Starts a DASH along the given heading for {@link #DASH_TICKS}. */
    private void startDash(double heading) {
        this.dashHeading = heading;
        setMood(MOOD_DASH, DASH_TICKS);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Not flying (mode 0): reset the flight state.
        if (!this.m_9236_().f_46443_ && this.mode() != 0) {
            this.wasFlying = false;
            if (this.mood != MOOD_CRUISE) setMood(MOOD_CRUISE, 80);
        }
    }

    /** Being hit while flying makes it dash away from the attacker. */
    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        boolean hit = super.m_6469_(src, amount);
        // Hits only trigger a dash while flying, and only on the server.
        if (hit && !this.m_9236_().f_46443_ && this.mode() == 0) {
            Entity attacker = src.m_7639_();
            // Without an attacker, it flees opposite its current facing.
            double flee = attacker != null
                    ? FlightBody.yawOf(this.m_20185_() - attacker.m_20185_(),
                            this.m_20189_() - attacker.m_20189_())
                    : this.m_146908_() + 180.0;
            this.agile.heading = this.m_146908_();
            // A hit during a slow hover still dashes off at cruise speed or faster.
            this.agile.speed = Math.max(this.agile.speed, PARAMS.cruise);
            startDash(flee);
        }
        return hit;
    }

    // ---- GeoAnimatable ----
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    private static final RawAnimation CHASE = RawAnimation.begin().thenLoop("chase");
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("hover");
    private static final RawAnimation REST = RawAnimation.begin().thenLoop("rest");
    private static final RawAnimation WINDUP = RawAnimation.begin().thenPlayAndHold("takeoff_windup");
    private static final RawAnimation TAKEOFF =
            RawAnimation.begin().thenPlay("takeoff").thenLoop("fly");
    private static final RawAnimation LAND =
            RawAnimation.begin().thenPlay("land_windup").thenLoop("land");
    private static final RawAnimation LAND_RECOVER =
            RawAnimation.begin().thenPlay("land_recover").thenLoop("rest");
    /** Transition lengths in ticks for entering an animation. */
    static final int ENTRY_SHORT = 3, ENTRY = 4;
    /** Take-off windup duration in ticks. */
    public static final int WINDUP_TICKS = 6;
    private RawAnimation curAnim;
    private int curStart, curEntry;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // ENTRY is only the default. mainState sets the transition length on every call.
        controllers.add(new AnimationController<>(this, "main", ENTRY, this::mainState));
    }

    @Override
    protected int takeoffWindupTicks() { return WINDUP_TICKS; }

    /** No windup when startled. */
    @Override
    protected int startledWindupTicks() { return 0; }

    private PlayState mainState(AnimationState<MeganeuraEntity> e) {
        int mode = this.mode();
        int mood = this.mood();
        RawAnimation want;
        int entry;
        // Modes: 0 flying, 1 landing, 2 grounded, 3 taking off.
        if (mode == 2 || (mode == 3 && takeoffPhase() == 0)) {
            // Grounded: recover from a landing, otherwise rest.
            if (curAnim != LAND && curAnim != LAND_RECOVER) {
                want = REST;
                entry = ENTRY;
            } else {
                want = LAND_RECOVER;
                // Coming from LAND it blends in briefly. Already in LAND_RECOVER, it keeps the
                // entry it started with.
                entry = curAnim == LAND ? ENTRY_SHORT : curEntry;
            }
        } else if (mode == 3 && takeoffPhase() == 1) {
            want = WINDUP;
            entry = curAnim == WINDUP ? curEntry : ENTRY_SHORT;
        } else if (mode == 3) {
            want = TAKEOFF;
            // From WINDUP there is no blend, since the windup holds its last frame and takeoff
            // continues from it.
            entry = curAnim == TAKEOFF ? curEntry : (curAnim == WINDUP ? 0
                    : (curAnim == LAND ? ENTRY : ENTRY_SHORT));
        } else if (mode == 1) {
            want = LAND;
            entry = curAnim == LAND ? curEntry : ENTRY_SHORT;
        } else if (mood == MOOD_DASH) {
            want = CHASE;
            entry = ENTRY;
        } else if (mood == MOOD_HOVER) {
            want = HOVER;
            entry = ENTRY_SHORT;
        } else if (mood == MOOD_HOP) {
            want = FLY;
            entry = ENTRY_SHORT;
        } else if (curAnim == TAKEOFF) {
            // Let the take-off clip continue into its fly loop.
            want = TAKEOFF;
            entry = curEntry;
        } else {
            want = FLY;
            entry = ENTRY; // settled cruise
        }
        // curStart and curEntry are reset only when the clip changes, so they time the current
        // clip from its start.
        if (want != curAnim) {
            this.curAnim = want;
            this.curStart = this.f_19797_;
            this.curEntry = entry;
        }
        // One-shot clips blend in once, then play with no transition.
        boolean settled = want == TAKEOFF || want == LAND || want == LAND_RECOVER || want == WINDUP;
        // One-shot clips blend only during their first curEntry ticks and then use 0. This stops a
        // later call from re-blending them mid-play. Looping clips always use curEntry.
        e.getController().transitionLength(settled && (this.f_19797_ - this.curStart > this.curEntry)
                ? 0 : this.curEntry);
        return e.setAndContinue(want);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
