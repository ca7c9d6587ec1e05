/*
 * Drives one flying mob that hovers in place, darts between chosen spots and attacks prey with
 * three skills: an aimed spine shot, a five-spine fan at close range, and a diving strike used
 * when the target is under a roof. On the server, tickTargeting picks or drops a target each AI
 * step. ownFlight then either steps an active skill through tickSkill or runs the DartHover
 * hold/dart cycle, where a finished hold leads to the next spot, a skill or a relocation. The
 * skill id, its flags and a change counter are packed into one synced integer, and the aim target
 * id and a motion code are synced as well, so the client chooses animations and computes the
 * needle tilt from the same values. The GeckoLib controllers read mode, motion and skill every
 * frame and keep the current clip and its start tick in fields, so one-shot clips can finish
 * before the next clip takes over. Relocation records the last four used spots and passes them to
 * DartHover.pickSpot together with the target and home position.
 */
package com.veltera.overgrownvegetation.entity;

import com.mojang.logging.LogUtils;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.flyer.DartHover;
import com.veltera.overgrownvegetation.entity.flyer.FlightBody;
import com.veltera.overgrownvegetation.entity.flyer.Flock;
import com.veltera.overgrownvegetation.entity.flyer.FlyerWind;
import com.veltera.overgrownvegetation.entity.flyer.SkyFlyer;
import com.veltera.overgrownvegetation.entity.flyer.SkyProbe;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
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

public class AcumnesEntity extends SkyFlyer implements GeoEntity, ParasitizedMob {
    public static final String ID = "acumnes";
    /**
     * Flight tuning shared by every instance; the static block below fills in its speed and turn
     * limits before any entity is built.
     */
    private static final FlightBody.Params PARAMS = new FlightBody.Params();

    static {
        PARAMS.cruise = 0.6; PARAMS.minSpeed = 0.2; PARAMS.maxSpeed = 1.0; PARAMS.maxTurnDeg = 6.0;
    }
    /**
     * DART keeps its defaults; the static block after SPOTS sets radius bounds of 10 to 40 blocks,
     * which are handed to DartHover.pickSpot.
     */
    public static final DartHover.Params DART = new DartHover.Params();
    public static final DartHover.SpotRules SPOTS = new DartHover.SpotRules();

    static {
        SPOTS.radiusMin = 10.0; SPOTS.radiusMax = 40.0;
    }
    /**
     * Tick ranges for a hold: each time the hover re-enters HOLD, ownFlight draws holdLeft from 30
     * to 60 when a target is set and from 40 to 100 otherwise.
     */
    public static final int HOLD_AIM_MIN = 30, HOLD_AIM_MAX = 60, HOLD_IDLE_MIN = 40, HOLD_IDLE_MAX = 100;
    /**
     * PIVOT_DEG is the turn step toward a pending spot; the dart starts once the yaw gap is under
     * PIVOT_OK degrees or the spot is within one block horizontally.
     */
    public static final float PIVOT_DEG = 15f;
    public static final float PIVOT_OK = 25f;
    public static final float AIM_TURN_DEG = 8f;
    /**
     * wantsRoost turns true after more than this many consecutive targeting ticks with no target.
     */
    public static final int IDLE_BEFORE_PERCH = 200;
    /**
     * turnState only starts a turn clip when the client-side yaw change per tick reaches this many
     * degrees.
     */
    static final float TURN_LAYER_MIN = 3f;
    /**
     * Size of the ring of recent positions that relocate records and pickSpot receives.
     */
    public static final int USED_MEMORY = 4;
    /**
     * A target is dropped once its squared distance exceeds (range * 1.25) squared; with a follow
     * range of 32, that means beyond 40 blocks.
     */
    public static final double LOSE_FACTOR = 1.25d;
    /**
     * Height added above a candidate spot before WorldSpace.canSee casts its ray to the target's
     * eyes.
     */
    public static final double SIGHT_Y = 2.5d;

    /**
     * Five hitbox parts; the width, height and centre arrays use the same order, with three centre
     * values per part (15 entries).
     */
    static final String[] PARTS = {"wing_l", "wing_r", "head", "gaster_a", "gaster_b"};
    static final float[] PART_W = {2.2f, 2.2f, 0.8f, 1.0f, 1.0f};
    static final float[] PART_H = {0.5f, 0.5f, 0.8f, 0.8f, 0.8f};
    static final double[] PART_CENTERS = {0.0, 1.6, 2.75, 0.0, -1.6, 2.75, 0.8, 0.0, 2.5, -1.0, 0.0, 2.25, -2.4, 0.0, 2.05};

    /**
     * Motion codes written into DATA_MOTION on the server and read by mainState to choose between
     * the hover, idle, dart and fly clips.
     */
    public static final int MOTION_HOLD = 0, MOTION_AIM = 1, MOTION_DART = 2, MOTION_APPROACH = 3;
    private static final EntityDataAccessor<Byte> DATA_MOTION =
            SynchedEntityData.m_135353_(AcumnesEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Clips are built once and compared by identity in mainState, turnState and the death check,
     * so each must stay a single shared instance.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("hover");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation BUZZ = RawAnimation.begin().thenLoop("wings_buzz");
    private static final RawAnimation PERCH_IDLE = RawAnimation.begin().thenLoop("perch_idle");
    private static final RawAnimation WINDUP = RawAnimation.begin().thenPlayAndHold("takeoff_windup");
    private static final RawAnimation TAKEOFF = RawAnimation.begin().thenPlay("takeoff").thenLoop("idle");
    private static final RawAnimation LAND = RawAnimation.begin().thenPlay("land_windup").thenLoop("land");
    private static final RawAnimation LAND_RECOVER = RawAnimation.begin().thenPlay("land_recover").thenLoop("perch_idle");
    private static final RawAnimation DART_FLY = RawAnimation.begin().thenPlay("dart").thenLoop("fly");
    private static final RawAnimation RECOVER_IDLE = RawAnimation.begin().thenPlay("dart_recover").thenLoop("idle");
    private static final RawAnimation RECOVER_HOVER = RawAnimation.begin().thenPlay("dart_recover").thenLoop("hover");
    private static final RawAnimation TURN_L = RawAnimation.begin().thenPlayAndHold("turn_l");
    private static final RawAnimation TURN_R = RawAnimation.begin().thenPlayAndHold("turn_r");
    private static final RawAnimation TURN_L_RECOVER = RawAnimation.begin().thenPlay("turn_l_recover");
    private static final RawAnimation TURN_R_RECOVER = RawAnimation.begin().thenPlay("turn_r_recover");
    private static final RawAnimation AIM = RawAnimation.begin().thenPlay("aim").thenLoop("aim_hold");
    private static final RawAnimation AIM_V = RawAnimation.begin().thenPlay("aim_v").thenLoop("aim_hold");
    private static final RawAnimation FIRE = RawAnimation.begin().thenPlayAndHold("fire");
    private static final RawAnimation RELOAD = RawAnimation.begin().thenPlayAndHold("reload");
    private static final RawAnimation RELOAD_V = RawAnimation.begin().thenPlayAndHold("reload_v");
    private static final RawAnimation CANCEL = RawAnimation.begin().thenPlayAndHold("aim_cancel");
    private static final RawAnimation CANCEL_V = RawAnimation.begin().thenPlayAndHold("aim_cancel_v");
    private static final RawAnimation DEATH_AIM = RawAnimation.begin().thenPlayAndHold("death_aim");
    private static final RawAnimation DIVE_WINDUP = RawAnimation.begin().thenPlayAndHold("dive_windup");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("dive");
    private static final RawAnimation DIVE_HIT_RECOVER = RawAnimation.begin().thenPlayAndHold("dive_hit_recover");
    private static final RawAnimation DIVE_MISS_RECOVER = RawAnimation.begin().thenPlayAndHold("dive_recover");
    private static final RawAnimation DIVE_AWAY = RawAnimation.begin().thenLoop("dive_away");
    private static final RawAnimation DIVE_END = RawAnimation.begin().thenPlay("dive_end").thenLoop("idle");
    private static final RawAnimation SCATTER_WINDUP = RawAnimation.begin().thenPlayAndHold("scatter_windup");
    private static final RawAnimation SCATTER = RawAnimation.begin().thenPlayAndHold("scatter");
    private static final RawAnimation SCATTER_RECOVER = RawAnimation.begin().thenPlay("scatter_recover").thenLoop("idle");
    /**
     * Blend lengths in ticks given to the main controller when a clip changes; ENTRY also offsets
     * the aim timing in cancelAim, computeDepression and pinGlow.
     */
    public static final int WINDUP_TICKS = 8, ENTRY_SHORT = 3;
    static final int ENTRY = 4;
    /**
     * Clip lengths in ticks that mainState and turnState wait out before a dart, recovery or
     * takeoff clip may give way.
     */
    static final int DART_ENTRY = 2, DART_ANIM = 5, DART_RECOVER_ANIM = 12,
            TAKEOFF_ANIM = 18;
    static final int TURN_RECOVER_ANIM = 9;
    /**
     * Part centres used instead of PART_CENTERS while perchedPose is true, with the same part
     * order and layout.
     */
    static final double[] PART_CENTERS_PERCHED = {-1.2, 0.5, 1.05, -1.2, -0.5, 1.05, 0.75, 0.0, 0.85, -1.0, 0.0, 1.0, -1.4, 0.0, 2.0};

    /**
     * Skill ids live in the low five bits of DATA_SKILL, so every id must stay at most 31 to fit
     * SKILL_MASK.
     */
    public static final int S_NONE = 0, S_AIM = 1, S_FIRE = 2, S_RELOAD = 3, S_CANCEL = 4,
            S_DIVE_WINDUP = 5, S_DIVE = 6, S_DIVE_HIT = 7, S_DIVE_MISS = 8, S_DIVE_AWAY = 9, S_DIVE_END = 10,
            S_SCATTER_WINDUP = 11, S_SCATTER = 12, S_SCATTER_RECOVER = 13;
    // DATA_SKILL packs the skill id (low 5 bits), the flag bits below and a change counter from bit 8 up
    public static final int SKILL_MASK = 0x1F;
    /**
     * Set when the aim started with AIM_V_CLEARANCE of open space below; it selects the vertical
     * aim, reload and cancel clips.
     */
    public static final int SKILL_V = 1 << 5;
    /**
     * Marks a pinning shot, which aims for PIN_AIM_TICKS, deals PIN_DAMAGE and spawns a spine of
     * kind 1.
     */
    public static final int SKILL_PIN = 1 << 6;
    private static final EntityDataAccessor<Integer> DATA_SKILL =
            SynchedEntityData.m_135353_(AcumnesEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Entity id of the aimed target, or -1 when there is none; the client resolves it to tilt the
     * needle.
     */
    private static final EntityDataAccessor<Integer> DATA_AIM_TARGET =
            SynchedEntityData.m_135353_(AcumnesEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Target searches run when (tick count + entity id) is a multiple of this, so mobs spawned
     * together search on different ticks.
     */
    public static final int SEARCH_EVERY = 40;
    /**
     * Chest-to-chest distance band in which tryStartSkill may start an aimed shot; SCATTER_RANGE
     * is the upper bound for the fan volley.
     */
    public static final double SNIPE_MIN = 12.0d, SNIPE_MAX = 60.0d;
    public static final double SCATTER_RANGE = 8.0d;
    public static final int AIM_TICKS = 44;
    public static final int PIN_AIM_TICKS = 64;
    /**
     * Aiming survives up to this many consecutive ticks without a clear shot line; the seventh
     * such tick cancels it.
     */
    public static final int LOS_GRACE = 6;
    /**
     * Fire timing in skill ticks: the spine leaves on tick 2, firing ends at 16, reload ends at 24
     * and cancel ends at 19.
     */
    static final int FIRE_SHOT_TICK = 2;
    static final int FIRE_TICKS = 16, RELOAD_TICKS = 24, CANCEL_TICKS = 19;
    public static final int SKILL_COOLDOWN = 50;
    /**
     * Every third aimed shot is a pin: snipeCount values 2, 5, 8 and so on give snipeCount % 3 ==
     * 2.
     */
    public static final int PIN_EVERY = 3;
    public static final float PIN_DAMAGE = 14f;
    public static final float SCATTER_DAMAGE = 3f;
    public static final float DIVE_DAMAGE = 10f;
    public static final int PIN_TICKS = 20;
    static final double SNIPE_SPEED = 4.0d, PIN_SPEED = 3.5d;
    static final double SCATTER_SPEED = 1.6d;
    static final int SCATTER_WINDUP_TICKS = 10;
    static final int SCATTER_TICKS = 8, SCATTER_RECOVER_TICKS = 12;
    /**
     * Yaw offsets in degrees for the five scatter spines. SCATTER_MUZZLE gives the matching muzzle
     * offsets in sixteenths of a block: the first value lies along the right vector, the second is
     * added to the height, and the third is subtracted along the facing.
     */
    static final float[] SCATTER_FAN = {-30f, -15f, 0f, 15f, 30f};
    static final double[][] SCATTER_MUZZLE = {{-40.8, -33.5, -45.4}, {-21.6, -37.7, -52.1}, {0.0, -39.1, -54.7}, {21.6, -37.7, -52.1}, {40.8, -33.4, -45.3}};

    static final int DIVE_WINDUP_TICKS = 20;
    static final int DIVE_HIT_TICKS = 12;
    static final int DIVE_MISS_TICKS = 34;
    /**
     * DIVE_AWAY_MAX bounds the retreat once the body fits; tickSkill also ends the retreat at 180
     * ticks in any case.
     */
    static final int DIVE_AWAY_MAX = 60;
    static final int DIVE_END_TICKS = 16;
    /**
     * The dive moves 0.9 blocks per tick and gives up after 16 blocks, so a miss with nothing in
     * the way ends on the 18th dive tick (18 * 0.9 = 16.2).
     */
    static final double DIVE_SPEED = 0.9d;
    static final double DIVE_RANGE = 16d;
    /**
     * The strike tip sits DIVE_TIP_UP above the feet, and the swept segment reaches DIVE_TIP_FWD
     * ahead of it.
     */
    static final double DIVE_TIP_UP = DIVE_SPEED, DIVE_TIP_FWD = 5.2d;
    /**
     * Dive starts are sampled on a ring 6 to 10 blocks around the target.
     */
    static final double DIVE_FROM_MIN = 6.0d, DIVE_FROM_MAX = 10.0d;
    /**
     * Number of consecutive blind skill attempts before tryStartSkill looks for a dive.
     */
    static final int NO_SIGHT_BEFORE_DIVE = 3;
    static final double DIVE_END_CLEAR = 5.0d;
    /**
     * Needle pivot height above the feet (17/16 block); it serves as the chest point for aiming
     * rays and for the shot origin.
     */
    public static final double NEEDLE_PIVOT_Y = 17.0d / 16.0d;
    /**
     * Distance from the chest, along the aim direction, to the muzzle where aimed spines spawn.
     */
    public static final double NEEDLE_LEN = 4.98125d;
    /**
     * Upper clamp in degrees for the client needle tilt.
     */
    public static final float MAX_DEPRESSION = 75f;
    /**
     * Drop that must be open below the mob when the aim starts for the vertical aim variant to be
     * chosen.
     */
    static final double AIM_V_CLEARANCE = 3.5d;
    static final float SKILL_TURN_DEG = 10f;
    /**
     * Ticks since the current skill began; setSkill resets it and tickSkill increments it first,
     * so the first skill tick reads 1.
     */
    private int skillTicks;
    private int skillCooldown;
    private int losLost;
    /**
     * Counts the aimed shots started; tryStartSkill uses it to decide which shot is a pin.
     */
    private int snipeCount;
    private int noSightHolds;
    /**
     * 16-bit counter bumped on every setSkill and stored from bit 8 up, so repeating the same
     * skill still changes the synced value.
     */
    private int skillSeq;
    private int pickFails;
    /**
     * 0 means no dive is planned, 1 means travelling toward the dive start, and 2 means arrived
     * and waiting to check the dive line.
     */
    private int diveStage;
    /**
     * Dive start chosen by findDiveStart; diveDir is the unit direction fixed at the end of the
     * windup.
     */
    private double diveX, diveY, diveZ;
    private Vec3 diveDir = Vec3.f_82478_;
    private double diveDone;
    /**
     * Current and previous client tilt in degrees, blended by needleDepression.
     */
    private float needleDep, needleDepO;
    /**
     * Last raw DATA_SKILL value seen on the client and the tick it changed; the -1 start makes the
     * first read count as a change.
     */
    private int clientSkillSeen = -1, clientSkillStart;
    /**
     * Client animation bookkeeping: the clip mainState last chose, the tick it started and the
     * blend length it started with.
     */
    private RawAnimation curAnim;
    private int curStart, curEntry;
    /**
     * Client yaw change per tick and the turn layer's side (-1 left, 1 right, 0 none);
     * turnRecStart stays -1 until a recovery clip starts.
     */
    private float turnRate;
    private int turnDir;
    private int turnRecStart = -1;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final DartHover hover = new DartHover();
    /**
     * Hover phase seen on the last tick, so ownFlight can tell when the hover has just entered
     * HOLD.
     */
    private DartHover.Phase lastPhase = DartHover.Phase.HOLD;
    /**
     * Ticks left before the hold ends; it counts down only while the hover is settled.
     */
    private int holdLeft;
    /**
     * Next spot to dart to, waiting on the pivot; NaN in pendX means nothing is pending.
     */
    private double pendX = Double.NaN, pendY, pendZ;
    /**
     * Set by relocate and cleared only when pickSpot finds a spot, so a failed pick is retried at
     * the next hold end.
     */
    private boolean mustMove;
    /**
     * Ring of the last USED_MEMORY positions as x, y, z triples; usedNext is the slot to overwrite
     * and usedCount is how many slots are valid.
     */
    private final double[] used = new double[3 * USED_MEMORY];
    private int usedCount, usedNext;
    private int idleTicks;
    /**
     * Wind components filled by FlyerWind.now and passed to hover.step.
     */
    private final double[] windNow = new double[2];
    /**
     * Horizontal anchor recorded on the first ownFlight call; homeX() and homeZ() fall back to the
     * current position while it is NaN.
     */
    private double homeX = Double.NaN, homeZ = Double.NaN;
    /**
     * Tick of the last ownFlight call; a gap of more than one tick makes the next call reset the
     * hover state.
     */
    private int lastOwnTick = Integer.MIN_VALUE;
    /**
     * Number of relocations that found a spot, shown in the trace log.
     */
    public int relocations;

    public static final double PERCH_CLEAR_UP = 8.0d;
    public static final float DIVE_BODY_H = 1.4f;

    /**
     * Tracing is on only when the JVM system property ov.devbridge is true, and even then only for
     * mobs whose custom name contains "trace".
     */
    private static final boolean DEV_TRACE = Boolean.getBoolean("ov.devbridge");
    private static final Logger LOG = LogUtils.getLogger();

    public AcumnesEntity(EntityType<? extends AcumnesEntity> type, Level level) {
        super(type, level);
        // Looks up the experience reward in MobStats under ID, passing 40 along with it.
        this.xpReward = MobStats.xpReward(ID, 40);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the vanilla monster attribute set and lets MobStats apply the values stored
        // for this id.
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    @Override protected FlightBody.Params params() { return PARAMS; }
    /**
     * The hover band of 3 to 8 and a flock size of one are handed to SkyFlyer through these
     * overrides.
     */
    @Override protected double layerMin() { return 3; }
    @Override protected double layerMax() { return 8; }
    @Override protected int flockMax() { return 1; }
    @Override protected String[] partNames() { return PARTS; }
    @Override protected float[] partWidths() { return PART_W; }
    @Override protected float[] partHeights() { return PART_H; }
    @Override protected double perchClearUp() { return PERCH_CLEAR_UP; }
    /**
     * This takeoff windup is 11 ticks, separate from the WINDUP_TICKS constant.
     */
    @Override protected int takeoffWindupTicks() { return 11; }

    @Override
    protected double[] partCenters() {
        // Picks the centre table by pose, so the part hitboxes follow the body while it is
        // perched.
        return perchedPose() ? PART_CENTERS_PERCHED : PART_CENTERS;
    }

    /**
     * True in mode 2, and in mode 3 until takeoffPhase reaches 2; this matches the stretch where
     * buzzState keeps the wing layer stopped.
     */
    private boolean perchedPose() {
        int m = mode();
        return m == 2 || (m == 3 && takeoffPhase() < 2);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the three synced values with their starting state: holding, no skill and no
        // aim target.
        this.f_19804_.m_135372_(DATA_MOTION, (byte) MOTION_HOLD);
        this.f_19804_.m_135372_(DATA_SKILL, 0);
        this.f_19804_.m_135372_(DATA_AIM_TARGET, -1);
    }

    /**
     * Skills during which the body uses the lower DIVE_BODY_H height; S_DIVE_END is not in the
     * list, so the normal height applies from the end clip on.
     */
    static boolean divingBody(int skill) {
        return skill == S_DIVE_WINDUP || skill == S_DIVE || skill == S_DIVE_HIT || skill == S_DIVE_MISS || skill == S_DIVE_AWAY;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions d = super.m_6972_(pose);
        // Keeps the width and replaces the height with 1.4 times the scale while divingBody holds.
        return divingBody(skill()) ? EntityDimensions.m_20395_(d.f_20377_, DIVE_BODY_H * m_6134_()) : d;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // A new DATA_SKILL value refreshes the dimensions, so the dive height change applies on
        // both server and client when the skill switches.
        if (DATA_SKILL.equals(key)) this.m_6210_();
    }

    /**
     * These accessors decode DATA_SKILL. For a raw value of 1377 (skill 1, both flags set, counter
     * 5, that is 1 + 32 + 64 + 1280), skill() returns 1 and both flag checks are true.
     */
    public int skill() { return this.f_19804_.m_135370_(DATA_SKILL) & SKILL_MASK; }
    public boolean skillVertical() { return (this.f_19804_.m_135370_(DATA_SKILL) & SKILL_V) != 0; }
    public boolean skillPin() { return (this.f_19804_.m_135370_(DATA_SKILL) & SKILL_PIN) != 0; }
    public int motion() { return this.f_19804_.m_135370_(DATA_MOTION); }


    @Override
    public boolean wantsRoost() {
        // An explicit roostOverride wins; otherwise roosting is wanted after more than 200
        // targetless targeting ticks.
        if (this.roostOverride != null) return this.roostOverride;
        return this.m_5448_() == null && this.idleTicks > IDLE_BEFORE_PERCH;
    }

    @Override
    protected void m_8024_() {
        // Targeting runs first, so the superclass step already sees this tick's target.
        // Afterwards, in mode 0 without an ownFlight call this tick and with roosting wanted,
        // motion becomes APPROACH to drive the fly clip; in any other mode it is reset to HOLD.
        if (this.m_9236_() instanceof ServerLevel level) tickTargeting(level);
        super.m_8024_();
        if (this.mode() == 0 && this.lastOwnTick != this.f_19797_ && this.wantsRoost()
                && this.f_19804_.m_135370_(DATA_MOTION) != MOTION_APPROACH)
            this.f_19804_.m_135381_(DATA_MOTION, (byte) MOTION_APPROACH);
        else if (this.mode() != 0 && this.f_19804_.m_135370_(DATA_MOTION) != MOTION_HOLD)
            this.f_19804_.m_135381_(DATA_MOTION, (byte) MOTION_HOLD);
    }

    public static boolean isPrey(@Nullable LivingEntity self, LivingEntity target) {
        // Prey rules are shared through PlantFoes.isFoe; self may be null here.
        return PlantFoes.isFoe(self, target);
    }

    private void tickTargeting(ServerLevel level) {
        // Drops a target that left the dimension, no longer counts as prey, or moved beyond range
        // * LOSE_FACTOR. With no target, the last attacker is preferred if it is within plain
        // range; otherwise a search runs on search ticks.
        LivingEntity cur = this.m_5448_();
        double range = this.m_21133_(Attributes.f_22277_);
        if (cur != null && (cur.m_9236_() != this.m_9236_() || !isPrey(this, cur)
                || this.m_20280_(cur) > range * range * LOSE_FACTOR * LOSE_FACTOR)) {
            this.m_6710_(null);
            cur = null;
        }
        // Searches are skipped in modes 1 and 2, the modes for which mainState plays the landing
        // and perch clips.
        boolean search = (this.f_19797_ + this.m_19879_()) % SEARCH_EVERY == 0
                && this.mode() != 2 && this.mode() != 1;
        if (cur == null) {
            LivingEntity rev = this.m_21188_();
            if (rev != null && rev.m_9236_() == this.m_9236_() && isPrey(this, rev) && this.m_20280_(rev) < range * range) {
                this.m_6710_(rev);
                cur = rev;
            } else if (search) {
                LivingEntity found = findPrey(level, range);
                if (found != null) { this.m_6710_(found); cur = found; }
            }
        } else if (search && this.skill() == S_NONE && this.diveStage == 0 && !(cur instanceof Player)
                && cur != this.m_21188_()) {
            // On a search tick with no skill or dive running, the nearest prey may replace a
            // current target, but a player or the last attacker is kept once chosen.
            LivingEntity pick = level.m_45946_(preyConditions(range), this);
            if (pick != null) {
                this.m_6710_(pick);
                cur = pick;
            }
        }
        // Every tick without a target counts toward IDLE_BEFORE_PERCH; having a target resets the
        // count.
        this.idleTicks = cur == null ? this.idleTicks + 1 : 0;
    }

    private TargetingConditions preyConditions(double range) {
        // Conditions: within range and passing isPrey.
        return TargetingConditions.m_148352_().m_26883_(range)
                .m_26888_(t -> isPrey(this, t));
    }

    private LivingEntity findPrey(ServerLevel level, double range) {
        TargetingConditions cond = preyConditions(range);
        // Tries the nearest prey first, then falls back to the nearest matching living entity
        // inside the bounding box grown by range on each axis.
        LivingEntity near = level.m_45946_(cond, this);
        if (near != null) return near;
        return level.m_45963_(LivingEntity.class, cond, this,
                this.m_20185_(), this.m_20188_(), this.m_20189_(), this.m_20191_().m_82377_(range, range, range));
    }


    @Override
    protected boolean ownFlight(ServerLevel level, Flock flock) {
        // Returns true on every path. A call that does not directly follow the previous tick
        // resets the hover to hold here and clears any skill or dive. An active skill takes the
        // whole tick through tickSkill. Otherwise a held hover resolves a pending spot, a dive
        // stage or the hold timer, and a darting hover turns toward its goal; then the hover steps
        // with wind and its velocity becomes the mob's own motion.
        LivingEntity target = this.m_5448_();
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();
        if (Double.isNaN(this.homeX)) { this.homeX = x; this.homeZ = z; }
        // The call is fresh when ownFlight did not run on the previous tick, and the very first
        // call counts as fresh because lastOwnTick starts at Integer.MIN_VALUE.
        boolean fresh = this.lastOwnTick != this.f_19797_ - 1;
        this.lastOwnTick = this.f_19797_;

        if (fresh) {
            this.hover.holdAt(x, y, z);
            this.lastPhase = DartHover.Phase.HOLD;
            this.holdLeft = 10;
            this.pendX = Double.NaN;
            this.idleTicks = 0;
            // Skills and dives do not survive a gap in own flight; their timers and hover goal
            // would be out of date.
            if (this.skill() != S_NONE) this.setSkill(S_NONE, 0);
            if (this.diveStage != 0) this.diveStage = 0;
        }
        // The cooldown counts down on every own-flight tick, including ticks while a skill runs.
        if (this.skillCooldown > 0) this.skillCooldown--;
        // tickSkill steps the hover itself, so returning here keeps the shared step below from
        // running a second time this tick.
        if (this.skill() != S_NONE) {
            tickSkill(level, target);
            return true;
        }

        if (this.hover.holding()) {
            if (!Double.isNaN(this.pendX)) {
                // Pivots in place toward the pending spot before darting; if the spot is within
                // one block horizontally, no turn is made and the dart starts at once.
                double want = FlightBody.yawOf(this.pendX - x, this.pendZ - z);
                double horiz = Math.sqrt((this.pendX - x) * (this.pendX - x) + (this.pendZ - z) * (this.pendZ - z));
                if (horiz > 1.0) turnToward(want, PIVOT_DEG);
                if (horiz <= 1.0 || Math.abs(Mth.m_14177_((float) want - this.m_146908_())) < PIVOT_OK) {
                    this.hover.dartTo(this.pendX, this.pendY, this.pendZ);
                    this.pendX = Double.NaN;
                }
            } else if (this.diveStage > 0) {
                if (target != null && target.m_6084_()) {
                    if (this.hover.settled()) {
                        if (this.diveStage == 1) {
                            this.pendX = this.diveX; this.pendY = this.diveY; this.pendZ = this.diveZ;
                            this.diveStage = 2;
                        } else {
                            this.diveStage = 0;
                            if (diveLine(target, x, y, z)) setSkill(S_DIVE_WINDUP, 0);
                            else relocate();
                        }
                    }
                } else {
                    this.diveStage = 0;
                }
            } else {
                // In an ordinary hold the mob faces the target; when the hold runs out it makes a
                // forced move, tries a skill, or wanders.
                if (target != null) turnToward(FlightBody.yawOf(target.m_20185_() - x, target.m_20189_() - z), AIM_TURN_DEG);
                if (this.hover.settled() && --this.holdLeft <= 0) {
                    if (this.mustMove) {
                        chooseNext(level, true);
                    } else if (target != null) {
                        // When no skill starts, because of cooldown, distance band or missing
                        // sight, the mob relocates instead.
                        if (!tryStartSkill(level, target)) relocate();
                    } else {
                        chooseNext(level, false);
                    }
                }
            }
        } else if (Math.sqrt((this.hover.tx - x) * (this.hover.tx - x) + (this.hover.tz - z) * (this.hover.tz - z)) > 1.0) {
            // While darting, the mob keeps facing the dart goal until it is within one block of it
            // horizontally.
            turnToward(FlightBody.yawOf(this.hover.tx - x, this.hover.tz - z), PIVOT_DEG);
        }

        FlyerWind.now(level, this.windNow);
        // Horizontal or vertical collision from the last move is passed in with the wind.
        this.hover.step(DART, x, y, z, this.windNow[0], this.windNow[1],
                this.horizontalCollision || this.f_19863_);
        // Each new HOLD phase draws a fresh hold length, shorter when a target is set.
        if (this.hover.phase != this.lastPhase) {
            if (this.hover.phase == DartHover.Phase.HOLD)
                this.holdLeft = target != null ? Mth.m_216271_(this.f_19796_, HOLD_AIM_MIN, HOLD_AIM_MAX)
                        : Mth.m_216271_(this.f_19796_, HOLD_IDLE_MIN, HOLD_IDLE_MAX);
            this.lastPhase = this.hover.phase;
        }
        this.setOwnMotion(this.hover.vx, this.hover.vy, this.hover.vz);
        // Synced motion is DART while moving, AIM while holding with a target, and HOLD otherwise;
        // it is written only when it changes.
        int intended = !this.hover.holding() ? MOTION_DART : (target != null ? MOTION_AIM : MOTION_HOLD);
        if (this.f_19804_.m_135370_(DATA_MOTION) != intended) this.f_19804_.m_135381_(DATA_MOTION, (byte) intended);

        // Trace line, logged every 10 ticks.
        if (DEV_TRACE && this.m_8077_() && this.m_7770_().getString().contains("trace") && this.f_19797_ % 10 == 0)
            LOG.info("ACUMNES_TRACE {} 段 {} 位置 {} {} {} 速さ {} 相手 {} 相手の上 {} 移った {} 待ち {} 落ち着き {} 移る {} 間 {} 見えない {} 線 {} 段の続き {}",
                    this.m_19879_(), this.hover.phase, String.format("%.2f", x), String.format("%.2f", y), String.format("%.2f", z),
                    String.format("%.3f", this.hover.speed()), target == null ? "-" : target.m_7755_().getString(),
                    target == null ? "-" : String.format("%.1f", y - target.m_20186_()),
                    this.relocations, this.holdLeft, this.hover.settled(), this.mustMove, this.skillCooldown,
                    this.noSightHolds, target == null ? "-" : this.hasShotLine(target), this.lastOwnTick);
        return true;
    }


    private boolean tryStartSkill(ServerLevel level, LivingEntity target) {
        // With a clear shot line, a distance of 8 blocks or less starts the scatter fan, and 12 to
        // 60 blocks starts an aimed shot; anything in between or beyond 60 returns false. Without
        // a line, the dive search begins only on the third consecutive blind attempt and only
        // against a roofed target.
        if (this.skillCooldown > 0) return false;
        boolean sight = hasShotLine(target);
        double horiz = this.chest().m_82554_(targetChest(target));
        if (sight) {
            this.noSightHolds = 0;
            if (horiz <= SCATTER_RANGE) {
                setSkill(S_SCATTER_WINDUP, 0);
                return true;
            }
            if (horiz >= SNIPE_MIN && horiz <= SNIPE_MAX) {
                // snipeCount is read before the increment: counts 0 and 1 give normal shots, 2
                // gives a pin, and then 3 and 4 are normal again.
                boolean pin = (this.snipeCount % PIN_EVERY) == PIN_EVERY - 1;
                this.snipeCount++;
                this.losLost = 0;
                setSkill(S_AIM, (clearBelow(AIM_V_CLEARANCE) ? SKILL_V : 0) | (pin ? SKILL_PIN : 0));
                // The aim target id is synced so the client can tilt the needle toward it.
                this.f_19804_.m_135381_(DATA_AIM_TARGET, target.m_19879_());
                this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12001_,
                        SoundSource.HOSTILE, 2.0f, pin ? 1.0f : 1.3f);
                return true;
            }
            return false;
        }
        // Example: the first two blind attempts return false and lead to a relocate, and the third
        // checks the roof. The counter is not reset when there is no roof, so every later blind
        // attempt checks again.
        if (++this.noSightHolds < NO_SIGHT_BEFORE_DIVE || !underRoof(level, target)) return false;
        double[] start = findDiveStart(level, target);
        if (start == null) return false;
            this.noSightHolds = 0;
            this.diveX = start[0]; this.diveY = start[1]; this.diveZ = start[2];
        // Stage 1 first travels to the start's x and z at no lower than the current height;
        // ownFlight then drops to the real start height.
        this.diveStage = 1;
        this.pendX = start[0];
        this.pendY = Math.max(this.m_20186_(), start[1]);
        this.pendZ = start[2];
        return true;
    }

    private void setSkill(int skill, int flagBits) {
        // Writes the skill, its flags and the next counter value into DATA_SKILL and restarts
        // skillTicks. Entering a stationary skill from no skill or from a moving dive phase holds
        // the hover at the current spot. Ending a skill clears the aim target.
        int prev = this.skill();
        if (DEV_TRACE && this.m_8077_() && this.m_7770_().getString().contains("trace")) {
            LivingEntity dt = this.m_5448_();
            LOG.info("ACUMNES_SKILL {} t {} {} -> {} 印 {} 相手 {} 距離 {}",
                    this.m_19879_(), this.f_19797_, prev, skill, flagBits,
                    dt == null ? "-" : dt.m_7755_().getString(),
                    dt == null ? "-" : String.format("%.1f", this.chest().m_82554_(targetChest(dt))));
        }
        // The counter wraps at 65536 and sits from bit 8 up; for example, counter 3 with S_FIRE
        // and SKILL_V gives 2 | 32 | 768 = 802.
        this.skillSeq = (this.skillSeq + 1) & 0xFFFF;
        this.f_19804_.m_135381_(DATA_SKILL, skill | flagBits | (this.skillSeq << 8));
        this.skillTicks = 0;
        boolean movePhase = skill == S_DIVE || skill == S_DIVE_AWAY;
        if (!movePhase && (prev == S_DIVE || prev == S_DIVE_AWAY || prev == S_NONE))
            this.hover.holdAt(this.m_20185_(), this.m_20186_(), this.m_20189_());
        if (skill == S_NONE)
            this.f_19804_.m_135381_(DATA_AIM_TARGET, -1);
    }
    private void nextSkill(int next) {
        // Moves to the next skill while keeping the V and PIN flags of the current one, so the
        // fire, reload and cancel clips match the aim variant.
        setSkill(next, this.f_19804_.m_135370_(DATA_SKILL) & (SKILL_V | SKILL_PIN));
    }

    private void finishSkill() {
        // Every skill exit through here starts the 50-tick cooldown and moves the mob to a new
        // spot.
        setSkill(S_NONE, 0);
        this.skillCooldown = SKILL_COOLDOWN;
        relocate();
    }

    private void tickSkill(ServerLevel level, LivingEntity target) {
        // Advances the current skill by one tick and switches to the next skill when its tick
        // count is reached; then it steps the hover with wind and with the collision flag off.
        // S_DIVE and S_DIVE_AWAY return early and set the motion themselves.
        this.skillTicks++;
        int skill = this.skill();
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();
        // alive also requires the same dimension, so a target that changed world ends the aim or
        // the windup.
        boolean alive = target != null && target.m_6084_() && target.m_9236_() == this.m_9236_();
        switch (skill) {
            case S_AIM -> {
                // The aim breaks off past 72 blocks, 12 beyond SNIPE_MAX.
                if (!alive || this.chest().m_82554_(targetChest(target)) > 72.0) {
                    cancelAim();
                    break;
                }
                turnToward(FlightBody.yawOf(target.m_20185_() - x, target.m_20189_() - z), SKILL_TURN_DEG);
                this.losLost = hasShotLine(target) ? 0 : this.losLost + 1;
                if (this.losLost > LOS_GRACE) {
                    cancelAim();
                    break;
                }
                // The aim lasts 44 ticks, or 64 for a pin, counted from the skill start.
                if (this.skillTicks >= (skillPin() ? PIN_AIM_TICKS : AIM_TICKS)) nextSkill(S_FIRE);
            }
            case S_FIRE -> {
                // The spine spawns only on tick 2 and only if the target is alive; firing runs on
                // to tick 16 either way.
                if (this.skillTicks == FIRE_SHOT_TICK && alive) shoot(target, skillPin());
                if (this.skillTicks >= FIRE_TICKS) {
                    this.f_19804_.m_135381_(DATA_AIM_TARGET, -1);
                    nextSkill(S_RELOAD);
                }
            }
            case S_RELOAD -> {
                if (this.skillTicks >= RELOAD_TICKS) finishSkill();
            }
            case S_CANCEL -> {
                if (this.skillTicks >= CANCEL_TICKS) finishSkill();
            }
            case S_DIVE_WINDUP -> {
                if (!alive) { finishSkill(); break; }
                turnToward(FlightBody.yawOf(target.m_20185_() - x, target.m_20189_() - z), SKILL_TURN_DEG);
                if (this.skillTicks >= DIVE_WINDUP_TICKS) {
                    // The direction is fixed once, from the strike tip to the target chest; if the
                    // two nearly coincide, it falls back to the facing yaw with zero pitch.
                    Vec3 tip = new Vec3(x, y + DIVE_TIP_UP, z);
                    Vec3 d = targetChest(target).m_82546_(tip);
                    this.diveDir = d.m_82556_() > 1.0e-6 ? d.m_82541_() : Vec3.m_82498_(0f, this.m_146908_());
                    this.diveDone = 0.0;
                    setSkill(S_DIVE, 0);
                }
            }
            // The dive sets its own motion, so the hover step below is skipped.
            case S_DIVE -> { tickDive(level, target); return; }
            case S_DIVE_HIT -> { if (this.skillTicks >= DIVE_HIT_TICKS) setSkill(S_DIVE_AWAY, 0); }
            case S_DIVE_MISS -> { if (this.skillTicks >= DIVE_MISS_TICKS) setSkill(S_DIVE_AWAY, 0); }
            case S_DIVE_AWAY -> {
                // Retreats horizontally, opposite the dive, at 0.2 per tick while climbing at
                // 0.25.
                Vec3 away = new Vec3(-this.diveDir.f_82479_, 0.0, -this.diveDir.f_82481_);
                Vec3 vel = away.m_82556_() > 1.0e-6 ? away.m_82541_().m_82490_(0.2) : Vec3.f_82478_;
                this.setOwnMotion(vel.f_82479_, 0.25, vel.f_82481_);
                // The retreat ends when the full standing-height box fits here and either 8 ticks
                // have passed with 5 blocks open below or 60 ticks have passed; after 180 ticks it
                // ends regardless.
                EntityDimensions dd = EntityDimensions.m_20395_(this.m_20205_(), this.m_6095_().m_20680_().f_20378_);
                if ((this.m_9236_().m_45756_(this, dd.m_20393_(this.m_20182_()))
                        && (this.skillTicks >= 8 && clearBelow(DIVE_END_CLEAR) || this.skillTicks >= DIVE_AWAY_MAX))
                        || this.skillTicks >= 180)
                    setSkill(S_DIVE_END, 0);
                return;
            }
            case S_DIVE_END -> { if (this.skillTicks >= DIVE_END_TICKS) finishSkill(); }
            case S_SCATTER_WINDUP -> {
                if (alive) turnToward(FlightBody.yawOf(target.m_20185_() - x, target.m_20189_() - z), 15f);
                if (this.skillTicks >= SCATTER_WINDUP_TICKS) setSkill(S_SCATTER, 0);
            }
            case S_SCATTER -> {
                // Ticks 2 to 6 each fire one fan spine, indices 0 to 4, and tick 8 starts the
                // recovery.
                int idx = this.skillTicks - 2;
                if (idx >= 0 && idx < SCATTER_FAN.length) scatterShot(level, target, idx);
                if (this.skillTicks >= SCATTER_TICKS) setSkill(S_SCATTER_RECOVER, 0);
            }
            case S_SCATTER_RECOVER -> { if (this.skillTicks >= SCATTER_RECOVER_TICKS) finishSkill(); }
            // An unknown skill id resets to none without a cooldown.
            default -> setSkill(S_NONE, 0);
        }
        FlyerWind.now(level, this.windNow);
        this.hover.step(DART, x, y, z, this.windNow[0], this.windNow[1], false);
        this.setOwnMotion(this.hover.vx, this.hover.vy, this.hover.vz);
    }

    private void cancelAim() {
        this.f_19804_.m_135381_(DATA_AIM_TARGET, -1);
        // Before half a second has passed since the entry blend (skillTicks below 14), the skill
        // just ends; later, the cancel clip plays first. Example: skillTicks 10 gives (10 - 4) /
        // 20 = 0.3 and ends at once, while skillTicks 20 gives 0.8 and plays the cancel.
        if ((this.skillTicks - ENTRY) / 20f < 0.5f) finishSkill();
        else nextSkill(S_CANCEL);
    }

    private void tickDive(ServerLevel level, @Nullable LivingEntity target) {
        // Moves along diveDir at DIVE_SPEED each tick and sweeps the segment from the strike tip
        // to 5.2 blocks ahead. Every prey whose box, grown by 0.3, meets the segment or contains
        // its end takes DIVE_DAMAGE, and the skill becomes DIVE_HIT. Otherwise, a block on the
        // segment, a collision, or 16 blocks of travel stops the mob and makes it DIVE_MISS.
        Vec3 v = this.diveDir.m_82490_(DIVE_SPEED);
        this.setOwnMotion(v.f_82479_, v.f_82480_, v.f_82481_);
        turnToward(FlightBody.yawOf(this.diveDir.f_82479_, this.diveDir.f_82481_), 20f);
        this.diveDone += DIVE_SPEED;
        Vec3 tip = new Vec3(this.m_20185_(), this.m_20186_() + DIVE_TIP_UP, this.m_20189_());
        Vec3 end = tip.m_82549_(this.diveDir.m_82490_(DIVE_TIP_FWD));
        // The coarse search box is grown by 0.4; the exact test below grows each entity box by
        // 0.3.
        AABB sweep = new AABB(tip, end).m_82400_(0.4);
        List<LivingEntity> hits = level.m_6443_(LivingEntity.class, sweep, e -> isPrey(this, e));
        boolean struck = false;
        for (LivingEntity h : hits) {
            if (!h.m_20191_().m_82400_(0.3).m_82371_(tip, end).isPresent() && !h.m_20191_().m_82390_(end)) continue;
            h.m_6469_(this.m_269291_().m_269333_(this),
                    DIVE_DAMAGE);
            struck = true;
        }
        if (struck) {
            level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_12514_,
                    SoundSource.HOSTILE, 1.4f, 0.7f);
            setSkill(S_DIVE_HIT, 0);
            return;
        }
        // Hits are checked before blocks, so a target standing against a wall still takes the
        // strike.
        boolean blocked = level.m_45547_(new ClipContext(tip, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS;
        if (blocked || this.horizontalCollision || this.f_19863_ || this.diveDone >= DIVE_RANGE) {
            if (blocked) level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_12515_,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
            this.setOwnMotion(0.0, 0.0, 0.0);
            setSkill(S_DIVE_MISS, 0);
        }
    }

    private void shoot(LivingEntity target, boolean pin) {
        // Spawns one aimed spine from a muzzle 4.98 blocks from the chest toward the target chest.
        // If a block lies between chest and muzzle, the spine starts 0.2 blocks back from the hit
        // point along the aim line. A pin uses PIN_DAMAGE and speed 3.5, while a normal shot uses
        // the attack damage attribute and speed 4.
        Vec3 chest = chest();
        Vec3 muzzle = chest.m_82549_(targetChest(target).m_82546_(chest).m_82541_().m_82490_(NEEDLE_LEN));
        Vec3 origin = muzzle;
        BlockHitResult wall = this.m_9236_().m_45547_(new ClipContext(chest, muzzle, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (wall.m_6662_() != HitResult.Type.MISS)
            origin = wall.m_82450_().m_82546_(targetChest(target).m_82546_(chest).m_82541_().m_82490_(0.2));
        float dmg = pin ? PIN_DAMAGE : (float) this.m_21133_(Attributes.f_22281_);
        this.m_9236_().m_7967_(new AcumnesSpine(this.m_9236_(), this, pin ? 1 : 0, origin,
                targetChest(target).m_82546_(chest).m_82541_().m_82490_(pin ? PIN_SPEED : SNIPE_SPEED), dmg, PIN_TICKS));
        this.m_9236_().m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12520_,
                SoundSource.HOSTILE, 1.6f, pin ? 0.45f : 0.6f);
    }

    private void scatterShot(ServerLevel level, @Nullable LivingEntity target, int idx) {
        // Fires fan spine idx from its own muzzle. Forward is (-sin yaw, cos yaw) and right is
        // (-cos yaw, -sin yaw), so at yaw 0 forward is +z and right is -x. Without a live target
        // the spine aims forward and downward; the direction is then turned about the vertical
        // axis by the negated fan angle and jittered by up to 0.03 per axis.
        double rad = Math.toRadians(this.m_146908_());
        double dirX = -Math.sin(rad), dirZ = Math.cos(rad);
        double rightX = -Math.cos(rad), rightZ = -Math.sin(rad);
        double[] m = SCATTER_MUZZLE[idx];
        Vec3 origin = new Vec3(this.m_20185_() + (rightX * m[0] - dirX * m[2]) / 16.0,
                this.m_20186_() + m[1] / 16.0,
                this.m_20189_() + (rightZ * m[0] - dirZ * m[2]) / 16.0);
        Vec3 dir = (target != null && target.m_6084_() ? targetChest(target).m_82546_(origin) : new Vec3(dirX, -0.6, dirZ))
                .m_82541_()
                .m_82524_((float) Math.toRadians(-SCATTER_FAN[idx]))
                .m_82520_((this.f_19796_.m_188500_() - 0.5) * 0.06, (this.f_19796_.m_188500_() - 0.5) * 0.06,
                        (this.f_19796_.m_188500_() - 0.5) * 0.06)
                .m_82541_();
        level.m_7967_(new AcumnesSpine(level, this, 2, origin, dir.m_82490_(SCATTER_SPEED), SCATTER_DAMAGE, 0));
        if (idx == 0)
            level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12520_,
                    SoundSource.HOSTILE, 1.0f, 1.4f);
    }

    /**
     * Aim origin: the feet position raised to the needle pivot.
     */
    Vec3 chest() { return new Vec3(this.m_20185_(), this.m_20186_() + NEEDLE_PIVOT_Y, this.m_20189_()); }

    /**
     * Aim point at 55 percent of the target's height above its feet.
     */
    static Vec3 targetChest(LivingEntity t) { return t.m_20182_().m_82520_(0.0, t.m_20206_() * 0.55, 0.0); }

    /**
     * True when no block collision shape lies on the ray from chest to target chest; fluids are
     * ignored.
     */
    boolean hasShotLine(LivingEntity target) {
        Vec3 chest = chest();
        return this.m_9236_().m_45547_(new ClipContext(chest, targetChest(target),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Fluids count here, so water or lava within the drop stops both the vertical aim and the
     * dive-away exit.
     */
    boolean clearBelow(double drop) {
        Vec3 p = this.m_20182_();
        return this.m_9236_().m_45547_(new ClipContext(p, p.m_82520_(0.0, -drop, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * The target counts as roofed when the block just above its eyes cannot see the sky.
     */
    static boolean underRoof(ServerLevel level, LivingEntity t) {
        return !level.m_45527_(BlockPos.m_274561_(t.m_20185_(), t.m_20188_() + 0.5, t.m_20189_()));
    }

    private boolean diveLine(LivingEntity target, double x, double y, double z) {
        // The line must be no longer than 21.2 blocks from the strike tip at (x, y + 0.9, z) and
        // free of blocks.
        Vec3 tip = new Vec3(x, y + DIVE_TIP_UP, z);
        Vec3 chest = targetChest(target);
        return tip.m_82554_(chest) <= 21.2
                && this.m_9236_().m_45547_(new ClipContext(tip, chest, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // Picks the closest open-sky spot at dive distance around the target that has a clear dive line
    private double[] findDiveStart(ServerLevel level, LivingEntity target) {
        // Samples 16 random points and keeps those where the body fits, the sky is open above, the
        // dive line is clear, a vertical path drops from travel height, and a level path leads
        // there at travel height. Of these it returns the one horizontally nearest the mob, or
        // null when none pass.
        WorldSpace w = new WorldSpace(level, target);
        // The start height puts the strike tip level with the target chest.
        double sy = targetChest(target).f_82480_ - DIVE_TIP_UP;
        // Travel height is the higher of the current and start heights, matching the pending spot
        // that tryStartSkill sets.
        double travelY = Math.max(this.m_20186_(), sy);
        double[] best = null;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < 16; i++) {
            double ang = this.f_19796_.m_188500_() * Math.PI * 2.0;
            double r = DIVE_FROM_MIN + this.f_19796_.m_188500_() * (DIVE_FROM_MAX - DIVE_FROM_MIN);
            double sx = target.m_20185_() + Math.cos(ang) * r;
            double sz = target.m_20189_() + Math.sin(ang) * r;
            if (w.fits(sx, sy, sz) && level.m_45527_(BlockPos.m_274561_(sx, sy + this.m_20206_() + 0.5, sz))
                    && diveLine(target, sx, sy, sz) && w.clearPath(sx, travelY, sz, sx, sy, sz)
                    && w.clearPath(this.m_20185_(), this.m_20186_(), this.m_20189_(), sx, travelY, sz)) {
                double dist = (sx - this.m_20185_()) * (sx - this.m_20185_()) + (sz - this.m_20189_()) * (sz - this.m_20189_());
                if (dist < bestDist) {
                    bestDist = dist;
                    best = new double[] {sx, sy, sz};
                }
            }
        }
        return best;
    }

    public void relocate() {
        // Records the current spot as used, flags a forced move and tries a new spot at once; a
        // failed pick leaves mustMove set for the next hold end.
        rememberUsed(this.m_20185_(), this.m_20186_(), this.m_20189_());
        this.mustMove = true;
        if (this.m_9236_() instanceof ServerLevel level) chooseNext(level, true);
    }

    private void rememberUsed(double x, double y, double z) {
        // Example: after five calls, slot 0 holds the fifth spot, usedNext is 1 and usedCount
        // stays at 4.
        this.used[this.usedNext * 3] = x;
        this.used[this.usedNext * 3 + 1] = y;
        this.used[this.usedNext * 3 + 2] = z;
        this.usedNext = (this.usedNext + 1) % USED_MEMORY;
        this.usedCount = Math.min(USED_MEMORY, this.usedCount + 1);
    }

    private void chooseNext(ServerLevel level, boolean byHit) {
        LivingEntity target = this.m_5448_();
        // Asks DartHover.pickSpot for a spot, giving it the target position when there is one, the
        // home anchor and the used ring. On success the spot becomes pending and the forced move
        // clears. On failure holdLeft is set to 10, so the next try comes after a short hold.
        double[] drop = DartHover.pickSpot(SPOTS, new WorldSpace(level, target), this.f_19796_::m_188500_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                target != null, target == null ? 0.0 : target.m_20185_(), target == null ? 0.0 : target.m_20186_(),
                target == null ? 0.0 : target.m_20189_(), this.homeX(), this.homeZ(),
                this.used, this.usedCount);
        if (drop == null) {
            this.holdLeft = 10;
            // after repeated failures, try hopping straight up
            if (++this.pickFails >= 3) {
                WorldSpace w = new WorldSpace(level, target);
                double bx = this.m_20185_(), by = this.m_20186_(), bz = this.m_20189_();
                // Climbs in 2-block steps up to SPOTS.hopMax while the vertical path stays clear,
                // and takes the first height where the body fits with 3 more blocks open above;
                // mustMove stays set on this path.
                for (double up = 2.0; up <= SPOTS.hopMax && w.clearPath(bx, by, bz, bx, by + up, bz); up += 2.0) {
                    if (w.fits(bx, by + up, bz) && w.clearPath(bx, by + up, bz, bx, by + up + 3.0, bz)) {
                        this.pendX = bx; this.pendY = by + up; this.pendZ = bz;
                        this.pickFails = 0;
                        return;
                    }
                }
            }
            return;
        }
        this.pickFails = 0;
        this.pendX = drop[0];
        this.pendY = drop[1];
        this.pendZ = drop[2];
        this.mustMove = false;
        // Only picks made for a forced move count toward relocations; ordinary wandering picks do
        // not.
        if (byHit) this.relocations++;
    }

    private double homeX() { return Double.isNaN(this.homeX) ? this.m_20185_() : this.homeX; }
    private double homeZ() { return Double.isNaN(this.homeZ) ? this.m_20189_() : this.homeZ; }

    /**
     * Answers the DartHover.Space queries against the level, using this mob's current size and an
     * optional target.
     */
    private final class WorldSpace implements DartHover.Space {
        private final ServerLevel sl;
        private final LivingEntity target;

        WorldSpace(ServerLevel sl, @Nullable LivingEntity target) { this.sl = sl; this.target = target; }

        @Override
        public boolean fits(double x, double y, double z) {
            // A point in an unloaded chunk never fits.
            if (!ChunkEdgeGuard.hasChunk(this.sl, Mth.m_14107_(x) >> 4, Mth.m_14107_(z) >> 4)) return false;
            // Keeps the body at least one block above the bottom of the build height and below its
            // top.
            if (y < this.sl.m_141937_() + 1 || y + AcumnesEntity.this.m_20206_() > this.sl.m_151558_()) return false;
            AABB box = AcumnesEntity.this.m_6972_(AcumnesEntity.this.m_20089_()).m_20384_(x, y, z);
            // The spot must have no collisions for this entity and no liquid inside the box.
            return this.sl.m_45756_(AcumnesEntity.this, box) && !this.sl.m_46855_(box);
        }

        @Override
        public boolean clearPath(double ax, double ay, double az, double bx, double by, double bz) {
            double h = AcumnesEntity.this.m_20206_();
            // Casts three rays: 0.25 above the feet, at mid height, and 0.25 below the head; any
            // block hit fails the path.
            for (double f : new double[] {0.25, h * 0.5, h - 0.25}) {
                if (this.sl.m_45547_(new ClipContext(new Vec3(ax, ay + f, az), new Vec3(bx, by + f, bz),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, AcumnesEntity.this)).m_6662_()
                        != HitResult.Type.MISS) return false;
            }
            return true;
        }

        @Override
        public boolean canSee(double x, double y, double z) {
            // With no target, nothing can be seen.
            if (this.target == null) return false;
            return this.sl.m_45547_(new ClipContext(new Vec3(x, y + SIGHT_Y, z), this.target.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, AcumnesEntity.this)).m_6662_()
                    == HitResult.Type.MISS;
        }

        @Override
        public double floorAt(double x, double z) {
            // The floor height comes from SkyProbe.canopy for the block column.
            return SkyProbe.canopy(this.sl, Mth.m_14107_(x), Mth.m_14107_(z));
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Three layers: the main body clips with a 4-tick default blend, and the wing buzz and
        // turn layers with 2.
        controllers.add(new AnimationController<>(this, "main", 4, this::mainState));
        controllers.add(new AnimationController<>(this, "buzz", 2, this::buzzState));
        controllers.add(new AnimationController<>(this, "turn", 2, this::turnState));
    }

    @Override
    public void m_8119_() {
        // On the client, each tick records the yaw change for turnState, notes the tick when the
        // synced skill value last changed, and shifts the needle tilt.
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            // The rate is wrapped to -180..180, so turning across the yaw seam gives a small rate.
            this.turnRate = Mth.m_14177_(this.m_146908_() - this.f_19859_);
            int raw = this.f_19804_.m_135370_(DATA_SKILL);
            // the sequence bits change on every skill switch, so a new value marks a new start
            if (raw != this.clientSkillSeen) {
                this.clientSkillSeen = raw;
                this.clientSkillStart = this.f_19797_;
            }
            this.needleDepO = this.needleDep;
            this.needleDep = computeDepression();
        }
    }

    private float skillAge(float partial) {
        // Ticks since the client saw the current skill start, plus the render partial tick.
        return this.f_19797_ - this.clientSkillStart + partial;
    }

    // Downward tilt of the needle in degrees while aiming at or firing on a target below
    private float computeDepression() {
        // The aim blend rises from 0 to 1 between skill ages 31 and 34 ticks, as (age - 4) / 20
        // goes from 1.35 to 1.5; the fire blend falls from 1 at age 7 to 0 at age 13. Any other
        // skill decays the tilt to 60 percent each tick.
        int skill = this.skill();
        float blend;
        if (skill == S_AIM) {
            blend = smoothstep(((skillAge(0f) - ENTRY) / 20f - 1.35f) / 0.15f);
        } else if (skill == S_FIRE) {
            blend = 1f - smoothstep((skillAge(0f) / 20f - 0.35f) / 0.3f);
        } else {
            return this.needleDep * 0.6f;
        }
        // The tilt is the pitch from chest down to target chest, clamped to 0..75 degrees; a
        // target 10 below and 10 away gives 45, which is then scaled by the blend. If the id no
        // longer resolves to a living entity, the last tilt is scaled by the blend.
        if (this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_AIM_TARGET)) instanceof LivingEntity aimed) {
            Vec3 from = chest();
            Vec3 to = targetChest(aimed);
            double horiz = Math.sqrt((to.f_82479_ - from.f_82479_) * (to.f_82479_ - from.f_82479_)
                    + (to.f_82481_ - from.f_82481_) * (to.f_82481_ - from.f_82481_));
            return Mth.m_14036_((float) (Mth.m_14136_(from.f_82480_ - to.f_82480_, horiz) * Mth.RAD_TO_DEG), 0f,
                    MAX_DEPRESSION) * blend;
        }
        return this.needleDep * blend;
    }

    public float needleDepression(float partial) {
        // Render-time tilt, interpolated between the last and the current tick.
        return Mth.m_14179_(partial, this.needleDepO, this.needleDep);
    }

    public float pinGlow(float partial) {
        // Returns 1 except while aiming a pin. From 1.35 seconds after the entry blend, it ramps
        // in over 0.2 seconds to a pulse between 1.15 and 1.55.
        if (!skillPin() || skill() != S_AIM) return 1f;
        float t = (skillAge(partial) - ENTRY) / 20f;
        if (t < 1.35f) return 1f;
        return 1f + smoothstep((t - 1.35f) / 0.2f) * (0.35f + 0.2f * Mth.m_14031_(t * 20.94395f));
    }

    static float smoothstep(float t) {
        // Cubic ease on a clamped input: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or
        // above 1 gives 1.
        float c = Mth.m_14036_(t, 0f, 1f);
        return c * c * (3f - 2f * c);
    }

    private PlayState mainState(AnimationState<AcumnesEntity> state) {
        // Picks the body clip every frame. Death picks the aiming death clip when the last clip
        // was aim, fire or an aiming death. In mode 0 an active skill plays its own clip; mode 2
        // and takeoff phase 0 play perch clips, phase 1 plays the windup, later phases play
        // takeoff, and mode 1 plays the landing. Otherwise the motion code picks fly, dart, hover
        // or idle, and recovery and takeoff clips are held until their length passes and the loop
        // they end in no longer matches the base clip.
        if (this.m_21224_()) {
            boolean aiming = this.curAnim == AIM || this.curAnim == AIM_V || this.curAnim == FIRE
                    || this.curAnim == DEATH_AIM;
            this.curAnim = aiming ? DEATH_AIM : DEATH;
            state.getController().transitionLength(ENTRY);
            return state.setAndContinue(this.curAnim);
        }
        int mode = this.mode();
        RawAnimation prev = this.curAnim;
        int age = this.f_19797_ - this.curStart;
        int skill = this.skill();
        RawAnimation next;
        int entry;
        if (skill != S_NONE && mode == 0) {
            next = skillAnim(skill, skillVertical());
            // A clip that is already playing keeps its blend; a new skill clip blends over 4 ticks
            // for aim, 3 for the windups, 2 for cancel, and 0 for the rest.
            if (next == prev) entry = this.curEntry;
            else if (skill == S_AIM) entry = ENTRY;
            else if (skill == S_DIVE_WINDUP || skill == S_SCATTER_WINDUP) entry = ENTRY_SHORT;
            else if (skill == S_CANCEL) entry = DART_ENTRY;
            else entry = 0;
        } else if (mode == 2 || (mode == 3 && takeoffPhase() == 0)) {
            if (prev == LAND || prev == LAND_RECOVER) {
                next = LAND_RECOVER;
                // Landing recovery takes over from the landing loop with a 3-tick blend.
                entry = prev == LAND ? ENTRY_SHORT : this.curEntry;
            } else {
                next = PERCH_IDLE;
                entry = ENTRY;
            }
        } else if (mode == 3 && takeoffPhase() == 1) {
            next = WINDUP;
            entry = prev == WINDUP ? this.curEntry : ENTRY_SHORT;
        } else if (mode == 3) {
            next = TAKEOFF;
            // Takeoff follows the windup with no blend.
            entry = prev == WINDUP ? 0 : prev == TAKEOFF ? this.curEntry : ENTRY;
        } else if (mode == 1) {
            next = LAND;
            entry = prev == LAND ? this.curEntry : ENTRY;
        } else {
            int motion = motion();
            RawAnimation base = motion == MOTION_AIM ? HOVER : IDLE;
            if (motion == MOTION_APPROACH) {
                next = FLY;
                entry = prev == FLY ? this.curEntry : ENTRY;
            } else if (motion == MOTION_DART) {
                next = DART_FLY;
                entry = prev == DART_FLY ? this.curEntry : DART_ENTRY;
            } else if (prev == DART_FLY) {
                // Leaving a dart plays the recovery clip that matches hover or idle, with no
                // blend.
                next = motion == MOTION_AIM ? RECOVER_HOVER : RECOVER_IDLE;
                entry = 0;
            } else if ((prev == RECOVER_IDLE || prev == RECOVER_HOVER)
                    && (age < DART_RECOVER_ANIM || (prev == RECOVER_IDLE) == (base == IDLE))) {
                next = prev;
                entry = this.curEntry;
            } else if ((prev == DIVE_END || prev == SCATTER_RECOVER)
                    && (age < (prev == DIVE_END ? DIVE_END_TICKS : SCATTER_RECOVER_TICKS) || base == IDLE)) {
                next = prev;
                entry = this.curEntry;
            } else if (prev == TAKEOFF && (age < TAKEOFF_ANIM || base == IDLE)) {
                next = prev;
                entry = this.curEntry;
            } else {
                next = base;
                entry = prev == base ? this.curEntry : ENTRY;
            }
        }
        // A clip change restarts the age count and stores its blend for the frames that follow.
        if (next != prev) {
            if (DEV_TRACE && this.m_8077_() && this.m_7770_().getString().contains("trace"))
                LOG.info("ACUMNES_ANIM {} t {} {} -> {} 補間 {} 動き {} 段 {}",
                        this.m_19879_(), this.f_19797_, animName(prev), animName(next), entry, mode, motion());
            this.curAnim = next;
            this.curStart = this.f_19797_;
            this.curEntry = entry;
            age = 0;
        }
        // one-shot clips drop their blend once the entry time has passed
        boolean oneShot = next == TAKEOFF || next == LAND || next == LAND_RECOVER || next == WINDUP
                || next == DART_FLY || next == RECOVER_IDLE || next == RECOVER_HOVER
                || (skill != S_NONE && mode == 0) || next == DIVE_END || next == SCATTER_RECOVER;
        // Example: with an entry of 4, a one-shot clip blends over 4 ticks through age 4 and gets
        // 0 from age 5.
        state.getController().transitionLength(oneShot && age > this.curEntry ? 0 : this.curEntry);
        return state.setAndContinue(next);
    }

    private PlayState buzzState(AnimationState<AcumnesEntity> state) {
        int mode = this.mode();
        // The wings buzz in flight; death, mode 2 and the first two takeoff phases stop this
        // layer.
        if (!this.m_21224_() && mode != 2 && (mode != 3 || takeoffPhase() >= 2)) {
            return state.setAndContinue(BUZZ);
        }
        return PlayState.STOP;
    }

    private static RawAnimation skillAnim(int skill, boolean vertical) {
        // Maps a skill id to its clip, taking the vertical variants of aim, reload and cancel when
        // the V flag is set; unknown ids get IDLE.
        return switch (skill) {
            case S_AIM -> vertical ? AIM_V : AIM;
            case S_FIRE -> FIRE;
            case S_RELOAD -> vertical ? RELOAD_V : RELOAD;
            case S_CANCEL -> vertical ? CANCEL_V : CANCEL;
            case S_DIVE_WINDUP -> DIVE_WINDUP;
            case S_DIVE -> DIVE;
            case S_DIVE_HIT -> DIVE_HIT_RECOVER;
            case S_DIVE_MISS -> DIVE_MISS_RECOVER;
            case S_DIVE_AWAY -> DIVE_AWAY;
            case S_DIVE_END -> DIVE_END;
            case S_SCATTER_WINDUP -> SCATTER_WINDUP;
            case S_SCATTER -> SCATTER;
            case S_SCATTER_RECOVER -> SCATTER_RECOVER;
            default -> IDLE;
        };
    }

    private static String animName(RawAnimation anim) {
        // Joins the stage names with '>' for the trace log, or returns "-" for null.
        if (anim == null) return "-";
        StringBuilder sb = new StringBuilder();
        for (RawAnimation.Stage stage : anim.getAnimationStages()) {
            if (sb.length() > 0) sb.append('>');
            sb.append(stage.animationName());
        }
        return sb.toString();
    }

    private PlayState turnState(AnimationState<AcumnesEntity> state) {
        // During resting clips in mode 0, a yaw rate of 3 degrees per tick or more plays turn_l or
        // turn_r. When the rate drops, the matching recovery clip plays for 9 ticks and then the
        // layer stops. The first 5 ticks of a dart let a running recovery finish but start no new
        // turn, and any other clip stops the layer and clears its state.
        int mode = this.mode();
        RawAnimation cur = this.curAnim;
        boolean restAnim = mode == 0 && !this.m_21224_() && (cur == IDLE || cur == HOVER || cur == RECOVER_IDLE
                || cur == RECOVER_HOVER || (cur == TAKEOFF && this.f_19797_ - this.curStart >= TAKEOFF_ANIM));
        boolean dartStart = mode == 0 && cur == DART_FLY && this.f_19797_ - this.curStart < DART_ANIM;
        if (!restAnim && !dartStart) {
            this.turnDir = 0;
            this.turnRecStart = -1;
            return PlayState.STOP;
        }
        float rate = this.turnRate;
        if (restAnim && Math.abs(rate) >= TURN_LAYER_MIN) {
            // A falling yaw maps to the left turn clip and a rising yaw to the right one.
            int dir = rate < 0f ? -1 : 1;
            if (dir != this.turnDir && DEV_TRACE && this.m_8077_() && this.m_7770_().getString().contains("trace"))
                LOG.info("ACUMNES_TURN {} t {} {} 回り {}",
                        this.m_19879_(), this.f_19797_, dir < 0 ? "turn_l" : "turn_r", String.format("%.1f", rate));
            this.turnDir = dir;
            this.turnRecStart = -1;
            return state.setAndContinue(this.turnDir < 0 ? TURN_L : TURN_R);
        }
        if (this.turnDir == 0) return PlayState.STOP;
        // The recovery timer starts on the first frame after the turn rate drops below the
        // threshold.
        if (this.turnRecStart < 0) this.turnRecStart = this.f_19797_;
        if (this.f_19797_ - this.turnRecStart >= TURN_RECOVER_ANIM) {
            this.turnDir = 0;
            this.turnRecStart = -1;
            return PlayState.STOP;
        }
        return state.setAndContinue(this.turnDir < 0 ? TURN_L_RECOVER : TURN_R_RECOVER);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.geoCache; }

    @Override
    public AABB m_6921_() {
        // A fixed box reaching 8 blocks out on each side horizontally, 5 below and 7.5 above the
        // position, independent of the hitbox.
        return new AABB(this.m_20185_() - 8, this.m_20186_() - 5, this.m_20189_() - 8,
                this.m_20185_() + 8, this.m_20186_() + 7.5, this.m_20189_() + 8);
    }

    public DartHover hover() { return this.hover; }
    public void debugHoldHere(int holdTicks) {
        // Test hook that holds at the current spot for holdTicks. Setting lastOwnTick to now keeps
        // the next ownFlight call from counting as fresh and undoing the hold.
        this.hover.holdAt(this.m_20185_(), this.m_20186_(), this.m_20189_());
        this.lastPhase = DartHover.Phase.HOLD;
        this.holdLeft = holdTicks;
        this.pendX = Double.NaN;
        this.lastOwnTick = this.f_19797_;
    }
    public int usedCount() { return this.usedCount; }
    public boolean mustMove() { return this.mustMove; }
    public void debugStartSkill(LivingEntity target, int skill, int flagBits) {
        // Test hook that sets the target, clears the cooldown and starts the given skill in place;
        // lastOwnTick is set so the next ownFlight call does not reset the skill.
        this.m_6710_(target);
        this.skillCooldown = 0;
        this.lastOwnTick = this.f_19797_;
        this.hover.holdAt(this.m_20185_(), this.m_20186_(), this.m_20189_());
        setSkill(skill, flagBits);
        // setSkill does not write the aim target, so an aim started here sets it directly, as
        // tryStartSkill does.
        if (skill == S_AIM) this.f_19804_.m_135381_(DATA_AIM_TARGET, target.m_19879_());
    }
    public int skillTicks() { return this.skillTicks; }

    @Override
    protected void m_6153_() {
        // Counts up the death timer and waits until two ticks after PlantSideRules.burstTick.
        // Then, on the server only and if the mob is not already removed, it broadcasts entity
        // event 60 and removes the mob as killed.
        this.f_20919_++;
        if (this.f_20919_ < PlantSideRules.burstTick(this) + 2 || this.m_9236_().m_5776_()
                || this.m_213877_()) return;
        this.m_9236_().m_7605_(this, (byte) 60);
        this.m_142687_(Entity.RemovalReason.KILLED);
    }

}
