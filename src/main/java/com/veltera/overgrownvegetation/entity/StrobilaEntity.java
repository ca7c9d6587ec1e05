package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.crawler.GaitAnimationController;
import com.veltera.overgrownvegetation.entity.crawler.SmallCrawler;
import com.veltera.overgrownvegetation.entity.crawler.WalkRunGait;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A free-walking tapeworm: a {@link SmallCrawler} that hunts players and has two
 * attacks of its own, a lobbed cone throw ahead of it and a tail sweep to the
 * flanks. The attack values are read from {@code DesignData.actions()} —
 * {@code strobila.cone.*} and {@code strobila.sweep.*}.
 */
public class StrobilaEntity extends SmallCrawler implements GeoEntity, ParasitizedMob {

    public static final String ID = "strobila";

    /** The render scale of the model. */
    public static final float RENDER_SCALE = 1.0F;

    // ---- the gait -----------------------------------------------------------
    // Reference speeds and animation-rate limits handed to WalkRunGait.
    public static final double WALK_REF = 0.03;

    public static final double RUN_REF = 0.28;
    static final double WALK_SPEED_MIN = 0.4;
    static final double WALK_SPEED_MAX = 2.8;
    static final double RUN_SPEED_MIN = 0.3;
    static final double RUN_SPEED_MAX = 1.2;
    // the walk/run threshold, with hysteresis
    static final double RUN_ON = 0.088;

    static final double RUN_OFF = 0.080;
    // below this speed the gait counts as idle
    static final double WALK_MIN_SPEED = 0.006;

    static final float TURN_PER_TICK = 15.0F;
    // the wander's stroll speed
    static final double STROLL_SPEED = 0.327;

    static final double CULL_SIDE = 2.4;
    static final double CULL_UP = 1.8;
    static final int THROW_TRANSITION = 3;
    static final int WINDUP_TICKS = 20;
    static final int THROW_TICKS = 12;
    static final int RECOVER_TICKS = 18;
    static final int RELEASE_IN_THROW = 4;
    /**
     * 3 + 20 + 4 = 27 ticks after the throw starts, which is four ticks into the throw phase. The
     * cone leaves at this tick.
     */
    public static final int RELEASE_AT = THROW_TRANSITION + WINDUP_TICKS + RELEASE_IN_THROW;
    /**
     * 3 + 20 + 12 + 18 = 53 ticks. At this count throwTick goes back to -1 and the phase to
     * PHASE_NONE.
     */
    public static final int ACTION_TICKS = THROW_TRANSITION + WINDUP_TICKS + THROW_TICKS + RECOVER_TICKS;
    /**
     * The cooldown is armed when the throw starts and keeps counting down through the 53-tick
     * action. That leaves at least 347 ticks between the end of one throw and the start of the
     * next.
     */
    public static final int THROW_INTERVAL = 400;
    // grace before the first throw after the target arrives
    static final int FIRST_THROW_DELAY = 20;
    /** The launch window, horizontal distance centre-to-centre. */
    public static final double THROW_MIN = 8.0;
    public static final double THROW_MAX = 46.0;
    /** Closing distance: past this the strobila walks at the target. */
    static final double APPROACH_ABOVE = 44.0;
    /** Holding distance: inside this the goal stops the path. */
    static final double HOLD_WITHIN = 34.0;
    /** The launch is aimed: this much either way of the nose. */
    static final float FRONT_HALF_ANGLE = 60.0F;

    /** Height of the release point above the feet. */
    static final double RELEASE_UP = 2.57;

    static final double RELEASE_BACK = 1.78;
    // the lob: range grows the flight time, and the speed then follows from the
    // cone's gravity and drag
    static final double FLIGHT_BASE = 22.0;

    /** Ticks of flight per block of horizontal range. */
    static final double FLIGHT_PER_BLOCK = 1.0;

    /**
     * Flight is round(22 + horizontal), clamped. Any horizontal range up to 2 blocks gives 24
     * ticks, and 48 blocks or more gives 70.
     */
    static final int FLIGHT_MIN = 24;
    static final int FLIGHT_MAX = 70;
    static final double CONE_GRAVITY = 0.03;
    static final double CONE_DRAG = 0.99;

    static double throwMin() {
        return DesignData.actions().num(ID, "cone", "min", THROW_MIN);
    }

    static double throwMax() {
        return DesignData.actions().num(ID, "cone", "max", THROW_MAX);
    }

    /**
     * One synced byte carries both attacks, values 0 to 9. The client reads it for the animation
     * layer and the tail glow.
     */
    private static final EntityDataAccessor<Byte> DATA_THROW_PHASE =
        SynchedEntityData.m_135353_(StrobilaEntity.class, EntityDataSerializers.f_135027_);
    static final byte PHASE_NONE = 0;
    static final byte PHASE_WINDUP = 1;
    static final byte PHASE_THROW = 2;
    static final byte PHASE_RECOVER = 3;
    /**
     * 27 - 4 = 23, so the throw animation starts four ticks before the release.
     */
    static final int THROW_PHASE_AT = RELEASE_AT - 4;

    /**
     * 3 + 20 + 12 = 35.
     */
    static final int RECOVER_PHASE_AT = THROW_TRANSITION + WINDUP_TICKS + THROW_TICKS;

    // ---- tail sweep -----------------------------------------------------------
    static final byte PHASE_SWEEP_WINDUP_L = 4;
    static final byte PHASE_SWEEP_L = 5;
    static final byte PHASE_SWEEP_RECOVER_L = 6;
    static final byte PHASE_SWEEP_WINDUP_R = 7;
    static final byte PHASE_SWEEP_R = 8;

    static final byte PHASE_SWEEP_RECOVER_R = 9;
    static final int SWEEP_WINDUP_TICKS = 12;
    static final int SWEEP_TICKS = 8;
    static final int SWEEP_RECOVER_TICKS = 16;
    /**
     * 3 + 12 = 15. The hit window is counted from this tick.
     */
    static final int SWEEP_PHASE_AT = THROW_TRANSITION + SWEEP_WINDUP_TICKS;
    /**
     * 3 + 12 + 8 = 23.
     */
    static final int SWEEP_RECOVER_AT = THROW_TRANSITION + SWEEP_WINDUP_TICKS + SWEEP_TICKS;
    /** Total length of a sweep, including the blend-in. */
    public static final int SWEEP_ACTION_TICKS =
        THROW_TRANSITION + SWEEP_WINDUP_TICKS + SWEEP_TICKS + SWEEP_RECOVER_TICKS;

    /** Strike window, in ticks after the sweep phase begins. */
    static final int SWEEP_HIT_FROM = 2;
    /**
     * Hits land on sweepTick 17 to 21. sweepHits reads table entries action - 1 and action, so
     * SWEEP_HIT_FROM must stay at least 1 and SWEEP_HIT_TO at most 8 for the nine-entry tables.
     */
    static final int SWEEP_HIT_TO = 6;
    // Azimuth (degrees, + is her right) and reach (pixels, 16 per block) of the
    // tail tip, one entry per sweep tick.
    static final float[] SWEEP_AZ_L = {41, 37, 23, -7, -45, -91, -100, -88, -76};
    /**
     * Reach is in pixels: 62 / 16 = 3.875 blocks.
     */
    static final float[] SWEEP_REACH_L = {51, 53, 56, 62, 59, 40, 31, 32, 33};
    static final float[] SWEEP_AZ_R = {-44, -40, -26, 4, 43, 87, 96, 84, 73};
    static final float[] SWEEP_REACH_R = {50, 52, 56, 62, 60, 42, 32, 33, 35};

    // the strike's height band above her feet
    static final double SWEEP_LOW = 0.7;

    static final double SWEEP_HIGH = 1.75;
    static final float SWEEP_OUTSIDE = 60.0F;
    static final float SWEEP_REACHABLE = 82.0F;
    /** At most this many corrective turn ticks before the sweep starts. */
    static final int SWEEP_TURN_MAX = 3;
    /** Share of {@link #sweepReach} a foe must be within to trigger the sweep. */
    static final double SWEEP_TRIGGER_SHARE = 0.9;

    /** Default sweep damage. */
    public static final float SWEEP_DAMAGE = 17.25F;

    static final double SWEEP_KNOCKBACK = 1.5;
    /**
     * Counted only while no swing runs, so it is 20 ticks from the end of a sweep.
     */
    static final int SWEEP_COOLDOWN = 20;

    // ---- GeckoLib: the throw/sweep layer, over the base gait ----------------
    private static final RawAnimation WINDUP = RawAnimation.begin().thenPlayAndHold("throw_windup");

    private static final RawAnimation THROW = RawAnimation.begin().thenPlayAndHold("throw");
    private static final RawAnimation RECOVER = RawAnimation.begin().thenPlay("throw_recover");
    private static final RawAnimation SWEEP_WINDUP_L = RawAnimation.begin().thenPlayAndHold("tail_sweep_windup_l");
    private static final RawAnimation SWEEP_L = RawAnimation.begin().thenPlayAndHold("tail_sweep_l");

    private static final RawAnimation SWEEP_RECOVER_L = RawAnimation.begin().thenPlay("tail_sweep_recover_l");
    private static final RawAnimation SWEEP_WINDUP_R = RawAnimation.begin().thenPlayAndHold("tail_sweep_windup_r");
    private static final RawAnimation SWEEP_R = RawAnimation.begin().thenPlayAndHold("tail_sweep_r");
    private static final RawAnimation SWEEP_RECOVER_R = RawAnimation.begin().thenPlay("tail_sweep_recover_r");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * -1 while no throw runs; otherwise the ticks since startThrow.
     */
    private int throwTick = -1;
    private int throwCooldown;

    @Nullable
    private Vec3 aim;

    /**
     * The target the cooldown was last armed against; a new target gets at least
     * the first-throw grace.
     */
    @Nullable
    private LivingEntity lastTarget;

    /**
     * -1 while no swing runs; otherwise the ticks since the corrective turn ended.
     */
    private int sweepTick = -1;
    private boolean sweepRight;

    /** Ticks of corrective turn before the sweep; -1 while not turning. */
    private int sweepTurnTick = -1;
    private int sweepCooldown;

    /** Ids of the entities the current sweep has already hit. */
    private final Set<Integer> sweepHit = new HashSet<>();

    /**
     * The phase throwState saw last frame. It tells a fresh action apart from a phase change
     * inside one.
     */
    private byte throwPhaseBefore = PHASE_NONE;

    @Nullable
    private AnimationController<StrobilaEntity> throwController;

    public StrobilaEntity(EntityType<? extends StrobilaEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 3);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every accessor must be defined here before the field is read or set.
        this.f_19804_.m_135372_(DATA_THROW_PHASE, PHASE_NONE);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(3, new KeepThrowRangeGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected float turnPerTick() {
        return TURN_PER_TICK;
    }

    @Override
    protected double strollSpeed() {
        return STROLL_SPEED;
    }

    @Override
    protected int[] dashTicks() {
        return new int[] {20, 50};
    }

    @Override
    protected int[] pauseTicks() {
        return new int[] {10, 40};
    }

    @Override
    protected double bodyHalfLength() {
        return 1.0;
    }

    @Override
    public AABB m_6921_() {
        final var box = this.m_20191_();
        return new AABB(
            box.f_82288_ - CULL_SIDE,
            box.f_82289_ - 0.5,
            box.f_82290_ - CULL_SIDE,
            box.f_82291_ + CULL_SIDE,
            box.f_82292_ + CULL_UP,
            box.f_82293_ + CULL_SIDE);
    }

    public boolean isThrowing() {
        return this.f_19804_.m_135370_(DATA_THROW_PHASE) != PHASE_NONE;
    }

    public int throwTick() {
        return this.throwTick;
    }

    /** The simple class names of the running goals, space separated. */
    public String runningGoalNames() {
        final var sb = new StringBuilder();
        this.f_21345_.m_148105_().stream()
            .filter(WrappedGoal::m_7620_)
            .forEach(g -> sb.append(g.m_26015_().getClass().getSimpleName()).append(' '));
        return sb.toString().trim();
    }

    public int throwCooldown() {
        return this.throwCooldown;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Server-side AI step. The sweep goes first, the throw second, and neither starts while
        // the other runs.
        var living = this.m_5448_();
        // a dead target is no target
        if (living != null && !living.m_6084_()) {
            living = null;
        }

        // a new target gets at least the first-throw grace
        if (living != lastTarget) {
            if (living != null && throwCooldown < FIRST_THROW_DELAY) {
                throwCooldown = FIRST_THROW_DELAY;
            }
            lastTarget = living;
        }

        // The grace is armed before this decrement, so 20 becomes 19 in the arrival tick and the
        // first throw can start 19 ticks later.
        if (throwCooldown > 0) {
            throwCooldown--;
        }
        // Holds while a swing runs. It keeps counting through the corrective turn, where sweepTick
        // is still -1.
        if (sweepCooldown > 0 && sweepTick < 0) {
            sweepCooldown--;
        }
        // a running sweep or its turn takes the whole tick; otherwise the sweep is
        // offered ahead of the throw
        if (sweepTurnTick >= 0 || sweepTick >= 0) {
            tickSweep(living);
            return;
        }
        if (this.throwTick < 0) {
            if (living != null && sweepCooldown <= 0 && wantsSweep(living)) {
                startSweepTurn(living);
                return;
            }
            if (throwCooldown <= 0 && living != null && canThrowAt(living)) {
                startThrow(living);
            }
            return;
        }
        this.throwTick++;
        // The aim tracks the target's body at 0.3 of its height until the release. If the target
        // is lost, the last aim stays.
        if (living != null) {
            this.aim = living.m_20182_().m_82520_(0.0, living.m_20206_() * 0.3D, 0.0);
        }
        // These are exact-tick tests, so each phase write happens once per throw.
        if (this.throwTick == THROW_PHASE_AT) {
            this.f_19804_.m_135381_(DATA_THROW_PHASE, PHASE_THROW);
        }
        if (this.throwTick == RELEASE_AT && this.aim != null) {
            releaseCone(this.aim);
        }
        if (this.throwTick == RECOVER_PHASE_AT) {
            this.f_19804_.m_135381_(DATA_THROW_PHASE, PHASE_RECOVER);
        }
        if (this.throwTick >= ACTION_TICKS) {
            this.throwTick = -1;
            this.f_19804_.m_135381_(DATA_THROW_PHASE, PHASE_NONE);
        }
    }

    /** In the launch window and within the front half-angle of her nose. */
    boolean canThrowAt(final LivingEntity living) {
        final var dx = living.m_20185_() - this.m_20185_();
        final var dz = living.m_20189_() - this.m_20189_();
        final var dist = Math.sqrt(dx * dx + dz * dz);
        // Horizontal distance only; the height difference is ignored. The bounds are read from
        // DesignData on every call.
        if (dist < throwMin() || dist > throwMax()) {
            return false;
        }
        // yaw towards the target, in the entity's yaw convention
        final float toYaw = (float) (Mth.m_14136_(dz, dx) * (180.0F / (float) Math.PI)) - 90.0F;
        final float diff = Math.abs(Mth.m_14177_(toYaw - this.m_146908_()));
        return diff <= FRONT_HALF_ANGLE;
    }

    private void startThrow(final LivingEntity living) {
        this.throwTick = 0;
        this.throwCooldown = THROW_INTERVAL;
        this.aim = living.m_20182_().m_82520_(0.0, living.m_20206_() * 0.3D, 0.0);
        this.f_19804_.m_135381_(DATA_THROW_PHASE, PHASE_WINDUP);
    }

    // ---- the sweep ----------------------------------------------------------

    /** True while a throw, a sweep or the sweep's corrective turn runs. */
    public boolean isActing() {
        return this.throwTick >= 0 || this.sweepTick >= 0 || this.sweepTurnTick >= 0;
    }

    /** The sweep or its corrective turn. */
    public boolean isSweeping() {
        return this.sweepTick >= 0 || this.sweepTurnTick >= 0;
    }

    public boolean sweepRight() {
        return this.sweepRight;
    }

    public int sweepTick() {
        return this.sweepTick;
    }

    /** Degrees either way of her nose that {@code (x, z)} sits; + is her right side. */
    float azimuthOf(final double x, final double z) {
        final float yaw = this.m_146908_() * ((float) Math.PI / 180.0F);
        final double dx = x - this.m_20185_();
        final double dz = z - this.m_20189_();
        // The offset is projected onto two axes. The azimuth is 0 along the ahead axis and ±180
        // along its opposite.
        final double ahead = dx * Mth.m_14031_(yaw) - dz * Mth.m_14089_(yaw);
        final double right = -dx * Mth.m_14089_(yaw) - dz * Mth.m_14031_(yaw);
        return (float) (Mth.m_14136_(right, ahead) * (180.0F / (float) Math.PI));
    }

    /** Tail reach in blocks at an azimuth: full up to 45°, shrinking to 2.2 at 100°. */
    static double sweepReach(final float az) {
        final float abs = Math.abs(az);
        if (abs <= 45.0F) {
            return 3.7;
        }
        // Linear from 3.7 at 45° to 2.2 at 100°; at 72.5° the reach is 2.95. Past 100° it stays at
        // 2.2.
        return Mth.m_14139_(Math.min(1.0F, (abs - 45.0F) / 55.0F), 3.7, 2.2);
    }

    /** A target ahead of or beside her, within the sweep's reach and about her height. */
    public boolean wantsSweep(final LivingEntity living) {
        final float toAz = azimuthOf(living.m_20185_(), living.m_20189_());
        // Past 120° there is no sweep even in reach. Between 98° and 120° a corrective turn runs
        // first.
        if (Math.abs(toAz) >= 120.0F) {
            return false;
        }
        final double dx = living.m_20185_() - this.m_20185_();
        final double dz = living.m_20189_() - this.m_20189_();
        // At 45° or less, the target's edge must be within 3.7 × 0.9 = 3.33 blocks.
        final double reach = Math.sqrt(dx * dx + dz * dz);
        // measured to the target's edge, not its centre
        return reach - living.m_20205_() * 0.5 <= sweepReach(toAz) * SWEEP_TRIGGER_SHARE
            && Math.abs(living.m_20186_() - this.m_20186_()) < 2.0;
    }

    private void startSweepTurn(final LivingEntity living) {
        this.sweepTurnTick = 0;
        // stop walking; the sweep is done standing
        this.m_21573_().m_26573_();
        tickSweep(living);
    }

    private void tickSweep(@Nullable final LivingEntity living) {
        if (this.sweepTurnTick >= 0) {
            // With no target the azimuth counts as 0, which gives a left sweep.
            final float toAz = living == null ? 0.0F : azimuthOf(living.m_20185_(), living.m_20189_());
            // The swing starts once the target is within 98°, or after three turn ticks even if it
            // is still outside.
            if (living == null || Math.abs(toAz) <= 98.0F
                || this.sweepTurnTick >= SWEEP_TURN_MAX) {
                this.sweepTurnTick = -1;
                this.sweepTick = 0;
                this.sweepRight = toAz > 0.0F;
                this.sweepHit.clear();
                this.f_19804_.m_135381_(DATA_THROW_PHASE, this.sweepRight ? PHASE_SWEEP_WINDUP_R : PHASE_SWEEP_WINDUP_L);
                return;
            }
            // turn only as far as the target stands past the band, at most the
            // gait's turn rate
            float turnBy = TURN_PER_TICK;
            if (living != null) {
                final float slack = Math.abs(toAz) - 98.0F;
                // Overshoots into the band by 3°. At 105° the turn is 10°; from 110° on, the cap
                // of 15° applies.
                turnBy = Math.min(TURN_PER_TICK, slack + 3.0F);
            }
            final float yaw = this.m_146908_() + (toAz > 0.0F ? -turnBy : turnBy);
            this.m_146922_(yaw);
            // The body yaw is set to the same value as the yaw.
            this.f_20883_ = yaw;
            this.sweepTurnTick++;
            return;
        }
        this.m_21573_().m_26573_(); // keep standing through the swing
        this.sweepTick++;
        if (this.sweepTick == SWEEP_PHASE_AT) {
            this.f_19804_.m_135381_(DATA_THROW_PHASE, this.sweepRight ? PHASE_SWEEP_R : PHASE_SWEEP_L);
        }
        final int action = this.sweepTick - SWEEP_PHASE_AT;
        // action runs 2 to 6, which is sweepTick 17 to 21.
        if (action >= SWEEP_HIT_FROM && action <= SWEEP_HIT_TO) {
            sweepHits(action);
        }
        if (this.sweepTick == SWEEP_RECOVER_AT) {
            this.f_19804_.m_135381_(DATA_THROW_PHASE, this.sweepRight ? PHASE_SWEEP_RECOVER_R : PHASE_SWEEP_RECOVER_L);
        }
        if (this.sweepTick >= SWEEP_ACTION_TICKS) {
            this.sweepTick = -1;
            this.sweepCooldown = SWEEP_COOLDOWN;
            this.f_19804_.m_135381_(DATA_THROW_PHASE, PHASE_NONE);
        }
    }

    private void sweepHits(final int action) {
        final float[] azimuths = this.sweepRight ? SWEEP_AZ_R : SWEEP_AZ_L;
        final float[] reaches = this.sweepRight ? SWEEP_REACH_R : SWEEP_REACH_L;
        // This tick covers the arc between two adjacent table entries. In a left sweep at action 3
        // that is -7..23°, with a reach of max(56, 62) / 16 = 3.875 blocks.
        final float az0 = Math.min(azimuths[action - 1], azimuths[action]);
        final float az1 = Math.max(azimuths[action - 1], azimuths[action]);
        // this tick's reach is the wider of the two entries it spans
        final double reach = Math.max(reaches[action - 1], reaches[action]) / 16.0;
        // The search box is 1 block wider than the reach horizontally and 1 block taller each way;
        // the exact tests follow.
        final var search = this.m_20191_().m_82377_(reach + 1.0, 1.0, reach + 1.0);
        for (var entity : this.m_9236_().m_6443_(LivingEntity.class, search, e -> PlantFoes.isFoe(this, e))) {
            if (this.sweepHit.contains(entity.m_19879_())) {
                continue;
            }
            // Creative and spectator players are never struck.
            if (entity instanceof Player player && (player.m_7500_() || player.m_5833_())) {
                continue;
            }
            // the azimuth gate is widened by the target's own angular half-width
            final double dx = entity.m_20185_() - this.m_20185_();
            final double dz = entity.m_20189_() - this.m_20189_();
            final double dist = Math.sqrt(dx * dx + dz * dz);
            final double hw = entity.m_20205_() * 0.5;
            if (dist - hw > reach) {
                continue;
            }
            // The target's box must overlap the band from 0.7 to 1.75 above her feet.
            if (entity.m_20191_().f_82289_ > this.m_20186_() + SWEEP_HIGH
                || entity.m_20191_().f_82292_ < this.m_20186_() + SWEEP_LOW) {
                continue;
            }
            final float toAz = azimuthOf(entity.m_20185_(), entity.m_20189_());
            // The target's half-width seen from here: 0.3 wide at 2 blocks is about 8.5°. Distance
            // is floored at 0.1.
            final float halfAngle = (float) Math.toDegrees(Math.atan2(hw, Math.max(dist, 0.1)));
            if (toAz < az0 - halfAngle || toAz > az1 + halfAngle) {
                continue;
            }
            // Each entity is struck at most once per sweep. It is recorded even if the hurt call
            // has no effect. The set is cleared when the next swing starts.
            this.sweepHit.add(entity.m_19879_());
            entity.m_6469_(this.m_269291_().m_269333_(this),
                (float) DesignData.actions().num(ID, "sweep", "damage", SWEEP_DAMAGE));
            // The direction passed is from the target towards her, which pushes the target away
            // from her.
            entity.m_147240_(SWEEP_KNOCKBACK,
                this.m_20185_() - entity.m_20185_(), this.m_20189_() - entity.m_20189_());
            // Marks the target's velocity to be sent to the client, so the knockback shows at
            // once.
            entity.f_19864_ = true;
        }
    }

    // ---- the launch ---------------------------------------------------------

    /** The release point at the tail; above the head instead if that spot is blocked. */
    Vec3 releasePoint() {
        final float yaw = this.m_146908_() * ((float) Math.PI / 180.0F);
        var pos = this.m_20182_().m_82520_(
            Mth.m_14031_(yaw) * RELEASE_BACK,
            RELEASE_UP,
            -Mth.m_14089_(yaw) * RELEASE_BACK);
        // don't spawn the cone inside blocks
        final var probe = AABB.m_165882_(pos, 0.3, 0.3, 0.3);
        // The probe is a 0.3 cube around the tail point. The fallback above the head is not
        // probed.
        if (!this.m_9236_().m_45772_(probe)) {
            pos = this.m_20182_().m_82520_(0.0, this.m_20206_() + 0.2, 0.0);
        }
        return pos;
    }

    private void releaseCone(final Vec3 target) {
        final var from = releasePoint();
        final var cone = new StrobilaCone(this.m_9236_(), this);
        cone.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        // The lob is computed from the actual release point, not from her centre.
        cone.m_20256_(lobVelocity(from, target));
        this.m_9236_().m_7967_(cone);
    }

    /**
     * The velocity that carries {@code from} to {@code target} within the flight
     * time, under the cone's per-tick drag and gravity.
     */
    public static Vec3 lobVelocity(final Vec3 from, final Vec3 target) {
        final double dx = target.f_82479_ - from.f_82479_;
        final double dy = target.f_82480_ - from.f_82480_;
        final double dz = target.f_82481_ - from.f_82481_;
        final double horizontal = Math.sqrt(dx * dx + dz * dz);
        // At 20 blocks horizontal, flight = 42 ticks.
        final int flight = Mth.m_14045_(
            (int) Math.round(FLIGHT_BASE + horizontal * FLIGHT_PER_BLOCK), FLIGHT_MIN, FLIGHT_MAX);
        // decay is the sum of drag^k over the flight. At 42 ticks: (1 - 0.99^42) / 0.01 ≈ 34.4, so
        // rise = 3 × (42 - 34.4) ≈ 22.7 and the horizontal speed is 20 / 34.4 ≈ 0.58.
        final double decay = (1.0 - Math.pow(CONE_DRAG, flight)) / (1.0 - CONE_DRAG);
        final double rise = CONE_GRAVITY / (1.0 - CONE_DRAG) * (flight - decay);
        // Each component is the distance it must cover divided by decay. The vertical one also
        // carries rise to offset the accumulated gravity.
        return new Vec3(dx / decay, (dy + rise) / decay, dz / decay);
    }

    /**
     * Walks towards the target while it is beyond the approach distance, stops
     * inside the hold distance, and turns to face the target while standing.
     * Leaves the strobila alone while a sweep runs or is wanted.
     */
    static final class KeepThrowRangeGoal extends Goal {

        private final StrobilaEntity mob;
        private int repath;

        KeepThrowRangeGoal(final StrobilaEntity mob) {
            this.mob = mob;
            // Only MOVE is claimed, so other goals holding other flags run alongside it.
            this.m_7021_(java.util.EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            final var living = this.mob.m_5448_();
            return living != null && living.m_6084_() && !this.mob.isSteered();
        }

        @Override
        public void m_8056_() {
            this.repath = 0;
        }

        @Override
        public void m_8041_() {
            this.mob.m_21573_().m_26573_();
        }

        @Override
        public boolean m_183429_() {
            // tick runs every game tick, so the turn rate and repath counter are per tick.
            return true;
        }

        @Override
        public void m_8037_() {
            final var living = this.mob.m_5448_();
            if (living == null) {
                return;
            }
            // no path writes while the sweep runs or is about to
            if (this.mob.isSweeping() || this.mob.wantsSweep(living)) {
                return;
            }
            // Horizontal distance, measured at her own height.
            final var dist = Math.sqrt(this.mob.m_20275_(living.m_20185_(), this.mob.m_20186_(), living.m_20189_()));
            if (dist > APPROACH_ABOVE) {
                // close in, re-pathing every 10 ticks or when the path ends
                if (--this.repath <= 0 || this.mob.m_21573_().m_26571_()) {
                    this.repath = 10;
                    this.mob.m_21573_().m_5624_(living, this.mob.rushSpeed());
                }
                return;
            }
            // Between 34 and 44 blocks, a path already running is left to finish. This gap keeps
            // her from switching between walking and stopping at a single distance.
            if (dist <= HOLD_WITHIN && !this.mob.m_21573_().m_26571_()) {
                // in band: stand
                this.mob.m_21573_().m_26573_();
            }
            if (this.mob.m_21573_().m_26571_()) {
                // standing: face the target at the gait's turn rate
                final float toYaw = (float) (Mth.m_14136_(
                    living.m_20189_() - this.mob.m_20189_(),
                    living.m_20185_() - this.mob.m_20185_()) * (180.0F / (float) Math.PI)) - 90.0F;
                final float diff = Mth.m_14177_(toYaw - this.mob.m_146908_());
                // At most 15° per tick, the same cap the gait uses.
                final float newYaw = this.mob.m_146908_() + Mth.m_14036_(diff, -TURN_PER_TICK, TURN_PER_TICK);
                this.mob.m_146922_(newYaw);
            }
        }
    }

    private byte glowPhase = PHASE_NONE;
    private int glowPhaseStart;

    // The tail glow's ramps, in ticks on the current phase's own timeline.
    static final float GLOW_RISE_FROM = 2.0F;

    static final float GLOW_RISE_TO = 16.0F;
    static final float GLOW_FALL_FROM = 4.0F;
    static final float GLOW_FALL_TO = 6.0F;

    private void tickGlowPhase() {
        final byte phase = this.f_19804_.m_135370_(DATA_THROW_PHASE);
        if (phase != this.glowPhase) {
            this.glowPhase = phase;
            // The timeline starts when the client sees the phase change, not when the server set
            // it.
            this.glowPhaseStart = this.f_19797_;
        }
    }

    /**
     * The strength of the tail-tip glow, 0..1: it rises through the wind-up and
     * fades early in the throw. 0 in every other phase and while dying.
     */
    public float tailGlow(final float partialTick) {
        if (this.m_21224_()) {
            return 0.0F;
        }
        // position on the current phase's own timeline
        final float t = this.f_19797_ - this.glowPhaseStart + partialTick;
        // The glow stays 0 until t = 3 + 2 = 5 and reaches full at t = 19. At t = 12 it is (12 -
        // 5) / 14 = 0.5.
        if (this.glowPhase == PHASE_WINDUP) {
            return Mth.m_14036_((t - THROW_TRANSITION - GLOW_RISE_FROM) / (GLOW_RISE_TO - GLOW_RISE_FROM), 0.0F, 1.0F);
        }
        if (this.glowPhase == PHASE_THROW) {
            // The glow stays at 1 until t = 4 and reaches 0 at t = 6; at t = 5 it is 0.5.
            return Mth.m_14036_(1.0F - (t - GLOW_FALL_FROM) / (GLOW_FALL_TO - GLOW_FALL_FROM), 0.0F, 1.0F);
        }
        return 0.0F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the client tracks the phase, so on the server glowPhase stays PHASE_NONE and
        // tailGlow returns 0.
        if (this.m_9236_().m_5776_()) {
            tickGlowPhase();
        }
        if (DEV_HOOKS && this.m_8077_()) {
            final String dev = this.m_7770_().getString();
            if (!this.m_9236_().m_5776_()) {
                devHooks(dev);
            } else if (dev.contains("trace")) {
                devClientTrace();
            }
        }
    }

    /** Dev hooks driven by the custom name, server side. */
    private void devHooks(final String dev) {
        // nostroll_run: once the path is done, walk to a random spot more than
        // 10 blocks away
        if (dev.startsWith("nostroll_run") && this.m_21573_().m_26571_()) {
            final var wander = LandRandomPos.m_148488_(this, 20, 4);
            // Squared distance: more than 100 means more than 10 blocks.
            if (wander != null && wander.m_82557_(this.m_20182_()) > 100.0) {
                this.m_21573_().m_26519_(wander.f_82479_, wander.f_82480_, wander.f_82481_, 1.0);
            }
        }
        if (dev.contains("trace")) {
            if (this.f_19797_ % 10 == 0) {
                final double dx = this.m_20185_() - this.f_19854_;
                final double dz = this.m_20189_() - this.f_19856_;
                OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                    "STROB_GAIT %s pos %.1f %.1f %.1f 速さ %.3f 経路 %s",
                    dev, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    Math.sqrt(dx * dx + dz * dz),
                    this.m_21573_().m_26571_() ? "なし" : "あり"));
            }
            if (this.throwTick == 0 || this.throwTick == RELEASE_AT) {
                OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                    "STROB_THROW server gt %d 投げ %d", this.m_9236_().m_46467_(), this.throwTick));
            }
            // && binds first, so this logs every turn tick plus sweep ticks 0 to 23.
            if (this.sweepTurnTick >= 0 || this.sweepTick >= 0 && this.sweepTick <= SWEEP_RECOVER_AT) {
                OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                    "STROB_SWEEP server gt %d 回り %d 払い %d %s 向き %.0f",
                    this.m_9236_().m_46467_(), this.sweepTurnTick, this.sweepTick,
                    this.sweepRight ? "右" : "左", this.m_146908_()));
            }
        }
    }

    /** Client side of the trace: the throw controller's animation and the gait speed. */
    private void devClientTrace() {
        final var ctrl = this.throwController;
        if (ctrl != null && this.isThrowing()) {
            final var queued = ctrl.getCurrentAnimation();
            OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                "STROB_THROW client gt %d %s %s 光 %.2f",
                this.m_9236_().m_46467_(),
                queued == null ? "-" : queued.animation().name(),
                ctrl.getAnimationState(), this.tailGlow(0.0F)));
        }
        if (this.f_19797_ % 10 == 0) {
            OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                "STROB_ANIM client 速さ %.3f %s",
                this.clientMoveSpeed(1.0F),
                this.gait.running() ? "run" : "walk/idle"));
        }
    }

    // ---- GeckoLib ----------------------------------------------------------

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new GaitAnimationController<>(this, "main", 3, this::mainState));
        registrar.add(new AnimationController<>(this, "throw", THROW_TRANSITION, this::throwState));
    }

    /** The base gait, driven by the client-side movement speed. */
    private PlayState mainState(final AnimationState<StrobilaEntity> state) {
        final var gaitCtrl = (GaitAnimationController<?>) state.getController();
        final double speed = clientMoveSpeed(state.getPartialTick());
        return state.setAndContinue(this.gait.pick(gaitCtrl, speed, this.m_6134_(), !this.m_21224_(), /*running=*/ false));
    }

    /** Walk/run thresholds and animation rates. */
    private final WalkRunGait gait =
        new WalkRunGait(WALK_MIN_SPEED, RUN_ON, RUN_OFF, WALK_REF, RUN_REF, WALK_SPEED_MIN, WALK_SPEED_MAX, RUN_SPEED_MIN, RUN_SPEED_MAX);

    private PlayState throwState(final AnimationState<StrobilaEntity> state) {
        final var ctrl = state.getController();
        this.throwController = ctrl;
        // Dying forces PHASE_NONE, which stops the layer.
        final byte phase = this.m_21224_() ? PHASE_NONE : this.f_19804_.m_135370_(DATA_THROW_PHASE);
        final byte before = this.throwPhaseBefore;
        // Stored before the early return, so the next action after PHASE_NONE counts as starting
        // from idle.
        this.throwPhaseBefore = phase;
        if (phase == PHASE_NONE) {
            ctrl.transitionLength(THROW_TRANSITION);
            return PlayState.STOP;
        }
        if (phase != before) {
            // blend in from idle only; phase changes within an action cut over
            ctrl.transitionLength(before == PHASE_NONE ? THROW_TRANSITION : 0);
            if (before == PHASE_NONE) {
                // Restarts the animation, so a repeat of the same action plays from its first
                // frame.
                ctrl.forceAnimationReset();
            }
        }
        return state.setAndContinue(switch (phase) {
            case PHASE_WINDUP -> WINDUP;
            case PHASE_THROW -> THROW;
            case PHASE_RECOVER -> RECOVER;
            case PHASE_SWEEP_WINDUP_L -> SWEEP_WINDUP_L;
            case PHASE_SWEEP_L -> SWEEP_L;
            case PHASE_SWEEP_RECOVER_L -> SWEEP_RECOVER_L;
            case PHASE_SWEEP_WINDUP_R -> SWEEP_WINDUP_R;
            case PHASE_SWEEP_R -> SWEEP_R;
            // Covers PHASE_SWEEP_RECOVER_R, and any other byte value, too.
            default -> SWEEP_RECOVER_R;
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
