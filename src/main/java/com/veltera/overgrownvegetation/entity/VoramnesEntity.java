/*
 * A burrowing predator mob that runs as a hand-written action state machine instead of vanilla
 * goals. On the server, aiStep counts actionTicks and tickAction dispatches on the current action.
 * Each branch fires its catch, eject or dust moment at a fixed offset after the transition, then
 * moves on through startAction. startAction writes the synced action, sequence, start time and
 * transition, so clients replay the same animation and head path. Noise reports and new targets
 * fill noisePos, which tickStalk follows by stepping between surface columns; surfaced,
 * frontTarget and foeInCatchZone pick a foe that swallow mounts as a passenger for tickDigest to
 * damage in pulses. Damage taken while holding prey fills spitMeter toward ACT_SPIT, and damage is
 * accepted only in exposed actions.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.common.Tags;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Voramnes: hunts by hearing, hides in the soil, rises to swallow prey and digests it. */
public class VoramnesEntity extends Monster implements GeoEntity, ParasitizedMob, OvergrownSpawnCheck {

    // ---- actions ---------------------------------------------------------

    public static final int ACT_STALK = 0;
    /**
     * Action ids index ANIM_NAMES and ANIMS, so each value must match the name at that position.
     * isDeath treats every id from ACT_DEATH upward as a death state, so the death actions must
     * stay last.
     */
    public static final int ACT_EMERGE = 1;
    public static final int ACT_IDLE = 2;
    public static final int ACT_SUBMERGE = 3;
    public static final int ACT_OPEN = 4;
    public static final int ACT_GAPE = 5;
    public static final int ACT_SWALLOW = 6;
    public static final int ACT_DIGEST = 7;
    public static final int ACT_DIGEST_KICK = 8;
    public static final int ACT_SPIT = 9;
    public static final int ACT_AMBUSH = 10;
    public static final int ACT_LURK = 11;
    public static final int ACT_LURK_FLINCH = 12;
    public static final int ACT_ERUPT = 13;
    public static final int ACT_FLINCH = 14;
    public static final int ACT_DEATH = 15;
    public static final int ACT_DEATH_OPEN = 16;
    public static final int ACT_DEATH_DIGEST = 17;
    public static final int ACT_DEATH_BURIED = 18;
    public static final int ACT_DEATH_STALK = 19;

    /**
     * Names in action-id order; the array length sets actionCount() and the size of ANIMS.
     */
    private static final String[] ANIM_NAMES = {
            "stalk", "emerge", "idle", "submerge", "open", "gape", "swallow",
            "digest", "digest_kick", "spit", "ambush", "lurk", "lurk_flinch",
            "erupt", "flinch", "death", "death_open", "death_digest", "death_buried", "death_stalk"
    };

    /**
     * Transition lengths are stored in DATA_TRANSITION, and every timed branch of tickAction adds
     * that value to its offsets. For example, with a 4-tick transition into emerge, the
     * EMERGE_BREAK moment of 6 fires at actionTicks 10.
     */
    public static final int TRANSITION_TICKS = 4;     // ~0.20 s crossfade into a state
    static final int SHORT_TRANSITION = 3;            // ~0.15 s, reactions
    static final int MARGIN = 1;                      // tick padding on every finish

    // action lengths (ticks); each state's tick-handler decides its do-moments
    // relative to actionTicks.
    static final int EMERGE_LEN = 32;
    static final int EMERGE_BREAK = 6;                // surface opens ~6 ticks in
    static final int SUBMERGE_LEN = 28;
    static final int OPEN_LEN = 22;                   // anticipation; mouth reads open at ~0.35 s
    /**
     * Catch and eject moments are compared with ==, so each must fall inside its action's length.
     * Swallow is entered with SHORT_TRANSITION (3), so its catch runs at actionTicks 9.
     */
    static final int SWALLOW_LEN = 26;                // catches at ~6 actionTicks
    static final int SWALLOW_CATCH = 6;
    static final int KICK_LEN = 10;
    static final int SPIT_LEN = 26;                   // ejects at ~12
    static final int SPIT_EJECT = 12;
    static final int AMBUSH_LEN = 18;                 // cavity at ~11 ticks
    static final int AMBUSH_OPEN = 11;
    static final int ERUPT_LEN = 20;                  // catches at ~5 ticks
    static final int ERUPT_CATCH = 5;
    static final int FLINCH_LEN = 10;

    // animation seconds at which the mouth or stance changes
    static final float OPEN_MOUTH_SEC = 0.35f;
    static final float SWALLOW_CLOSE_SEC = 0.35f;
    static final float SPIT_CLOSE_SEC = 1.0f;
    static final float EMERGE_STAND_SEC = 1.2f;
    static final float SUBMERGE_STAND_SEC = 0.3f;

    // ticks the death pose plays before the body is removed
    static final int DEATH_TICKS = 42;
    static final float NOTES_SCALE = 2f;
    // buried: a shallow mound
    static final float BURIED_W = 0.5f;
    static final float BURIED_H = 0.45f;

    /**
     * Hitbox height in the FLOWER posture; the width stays the standing width of the type.
     */
    static final float FLOWER_H = 0.5f;

    // distances below are in model units, converted with halfScale()
    static final double CATCH_R = 2.2;                // erupt catch radius
    static final double CATCH_TOP = 2.5;
    static final double SWALLOW_FWD = 4.4;            // mouth distance ahead of the body
    static final double SWALLOW_R = 1.8;              // half width of the swallow band
    static final double SWALLOW_TOP = 3.5;
    static final double OPEN_R = 6.0;
    /**
     * Used twice: tickIdle dives after this many ticks with a foe too close, and a gape with no
     * foe closes after this many ticks.
     */
    static final int CLOSE_DIVE_TICKS = 10;           // anti-stall fallback
    static final double FRONT_NOTICE_R = 9.0;
    /**
     * A foe is first noticed within FRONT_NOTICE_R and is kept until it passes this larger radius,
     * so a foe at the edge does not flicker in and out.
     */
    static final double FRONT_LOSE_R = 13.0;          // chase hysteresis
    static final double FRONT_DY = 6.0;
    static final double HEAD_UP = 7.0;
    static final double SIGHT_UP = 3.0;
    static final double PREY_UP = 3.3;                // where swallowed prey rides
    static final double SPIT_FWD = 4.3;
    static final double SPIT_UP = 3.2;
    // largest swallowable prey
    static final double MAX_PREY_W = 1.6;
    static final double MAX_PREY_H = 2.6;
    // room needed above the post to rise
    static final double HEADROOM = 4.0;
    // stalking speeds as fractions of the movement speed attribute
    static final double HUNT_FACTOR = 0.6;
    static final double WANDER_FACTOR = 0.25;
    static final double ARRIVE = 0.6;
    /**
     * Reloaded by every rememberNoise; aiStep forgets the noise when this countdown reaches zero.
     */
    static final int NOISE_MEMORY = 160;              // ~8 s
    static final int STUCK_GIVE_UP = 20;
    static final int WANDER_CHANCE = 100;             // per-tick 1/x to stroll
    static final int WANDER_RANGE = 10;
    static final int PERISCOPE_CHANCE = 1500;         // per-tick 1/x
    static final int IDLE_LINGER = 80;
    static final int GAPE_MAX = 30;
    static final int LURK_MAX = 60;
    static final int MISS_COOLDOWN = 40;
    static final int SPIT_COOLDOWN = 60;
    /**
     * While it lasts, isFoe rejects the released mob by UUID, after either a spit or a plain
     * release.
     */
    static final int SPAT_IMMUNE = 100;               // ticks the spat mob is not a foe
    static final float TURN_SURFACED = 4f;            // degrees per tick
    static final float TURN_BURIED = 12f;
    static final float OPEN_ARC = 30f;                // max yaw offset to start opening
    /**
     * Digestion lasts at most DIGEST_MAX / DIGEST_INTERVAL = 20 pulses. With attack damage 10,
     * each pulse deals 3, for up to 60 before the forced spit.
     */
    static final int DIGEST_INTERVAL = 20;            // 1 s pulses
    static final float DIGEST_FACTOR = 0.3f;          // of attack damage
    static final float BITE_FACTOR = 0.5f;
    /**
     * spitThreshold: with max health 200 the mob spits once spitMeter reaches 16.
     */
    static final float SPIT_FRACTION = 0.08f;         // of max health
    /**
     * A 10-point hit from anything but the prey adds 5 to spitMeter; the prey's own hits count in
     * full.
     */
    static final float OUTSIDE_FACTOR = 0.5f;         // spit meter share of damage not dealt by the prey
    static final int DIGEST_MAX = 400;                // 20 s
    /**
     * Ticks a dead passenger is kept in the digest states before it is released.
     */
    static final int DEAD_PREY_WAIT = 40;
    static final int SWALLOWED_MESSAGE_INTERVAL = 60;
    public static final String SWALLOWED_MESSAGE = "message.overgrown_vegetation.voramnes_swallowed";

    // ---- synched state (clients render from these) -----------------------

    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(VoramnesEntity.class, EntityDataSerializers.INT);
    /**
     * Incremented on every startAction, so the client controller restarts even when the same
     * action id is set again, as when a hit during DIGEST_KICK starts DIGEST_KICK anew.
     */
    private static final EntityDataAccessor<Integer> DATA_SEQ =
            SynchedEntityData.defineId(VoramnesEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at startAction, truncated to int. The client subtracts it plus DATA_TRANSITION
     * from the current time to place the head on its path.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_TIME =
            SynchedEntityData.defineId(VoramnesEntity.class, EntityDataSerializers.INT);
    /**
     * Crossfade length in ticks. It is used both as the GeckoLib transition length and as the
     * offset that delays every timed moment.
     */
    private static final EntityDataAccessor<Integer> DATA_TRANSITION =
            SynchedEntityData.defineId(VoramnesEntity.class, EntityDataSerializers.INT);

    /**
     * Built once from isLoop: looping actions repeat, and all others play once and hold their last
     * frame until the next action starts.
     */
    private static final RawAnimation[] ANIMS = new RawAnimation[ANIM_NAMES.length];
    static {
        for (int i = 0; i < ANIM_NAMES.length; i++) {
            ANIMS[i] = isLoop(i)
                    ? RawAnimation.begin().thenLoop(ANIM_NAMES[i])
                    : RawAnimation.begin().thenPlayAndHold(ANIM_NAMES[i]);
        }
    }

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The only part. Its id is always the body id + 1 through setId, and positionHead moves it
     * every tick.
     */
    private final VoramnesHeadPart head;
    private final PartEntity<?>[] parts;

    // ---- server-side simulation ------------------------------------------

    private int actionTicks;
    @Nullable
    private Vec3 noisePos;
    private int noiseTicks;
    private int stuckTicks;
    @Nullable
    private Vec3 wanderPos;
    private int idleTicks;
    private int idleLinger = IDLE_LINGER;
    private int frontCooldown;
    @Nullable
    private LivingEntity frontTarget;
    private int frontScan;
    private int closeTicks;
    private int digestTicks;
    private float spitMeter;
    private int deadPreyTicks;
    private int messageDelay;
    private boolean releasing;
    private boolean spitting;
    @Nullable
    private UUID spatUuid;
    private int spatUntil;
    @Nullable
    private Entity pendingSpit;
    private Vec3 pendingSpitVelocity = Vec3.ZERO;
    private boolean hearMobsForTests = true;
    private float wantedYaw = Float.NaN;
    @Nullable
    private DamageSource lastHitSource;
    private long lastHitTime = Long.MIN_VALUE;
    private int clientSeq;

    public VoramnesEntity(EntityType<? extends VoramnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward("voramnes", 60);
        // Reasserted at the start of tick and aiStep and after loading.
        this.f_19794_ = true;
        // Height changes only through setPos onto a surface level; aiStep also zeroes delta
        // movement every tick.
        this.setNoGravity(true);
        // Its tick does nothing, so only tickTurn sets the yaw.
        this.lookControl = new FixedLookControl(this);
        this.head = new VoramnesHeadPart(this);
        this.parts = new PartEntity<?>[] {this.head};
        // getAndAdd moves f_19843_ forward by the part count plus one. The body takes the value
        // after the old one, and setId hands the next value to the head.
        this.setId(f_19843_.getAndAdd(this.parts.length + 1) + 1);
        // Applies the posture-based size now that entityData and the parts exist.
        this.refreshDimensions();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.createMonsterAttributes(), "voramnes");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACT_STALK);
        builder.define(DATA_SEQ, 0);
        builder.define(DATA_ACTION_TIME, 0);
        builder.define(DATA_TRANSITION, 0);
    }

    @Override
    protected void registerGoals() {
        // No melee, no wandering, no float: the AI is the hand-written state
        // machine; only fight-back targeting is registered.
        this.targetSelector.addGoal(1, new OvergrownHurtByTargetGoal(this));
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                // clients follow the server-authoritative yaw for body and head
                VoramnesEntity.this.f_20883_ = VoramnesEntity.this.getYRot();
                VoramnesEntity.this.f_20885_ = VoramnesEntity.this.getYRot();
            }
        };
    }

    // ---- multipart: the hittable head ------------------------------------

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (parts == null) {
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            parts[i].setId(id + i + 1);
        }
    }

    // ---- the head: animation path as world geometry -----------------------

    /** Recomputes the head part from the action-path table. */
    private void positionHead() {
        float s = this.getScale();
        this.head.setScale(s);
        // Example: an action started at game time 1000 with transition 4 gives sec 0.3 at game
        // time 1010.
        double[] p = headOffset(getAction(), animSeconds(this.level().getGameTime()));
        double hs = s / 2.0;
        Vec3 fwd = forward();
        // The forward offset follows the yaw horizontally only; the up component is added to Y
        // alone.
        double hx = this.getX() + fwd.x * p[0] * hs;
        double hy = this.getY() + p[1] * hs;
        double hz = this.getZ() + fwd.z * p[0] * hs;
        // Both sets of previous-position fields take the current head position before the move, so
        // the next frame interpolates from here to the new spot.
        this.head.f_19854_ = this.head.getX();
        this.head.f_19855_ = this.head.getY();
        this.head.f_19856_ = this.head.getZ();
        this.head.xOld = this.head.getX();
        this.head.yOld = this.head.getY();
        this.head.zOld = this.head.getZ();
        // Subtracting half the box height puts the box's centre, not its feet, at the path point.
        this.head.setPos(hx, hy - this.head.getBbHeight() * 0.5, hz);
    }

    /** Head paths as (seconds, forward, up) key triples, in model units. */
    private static final double[] HEAD_EMERGE = {
            0.0, 0.0, -1.2, 0.3, 0.0, 1.0, 1.2, 0.6, 7.4, 1.6, 0.8, 7.0};

    private static final double[] HEAD_SUBMERGE = {
            0.0, 0.8, 7.0, 0.3, 0.4, 7.8, 1.4, 0.0, -1.2};

    /**
     * Ends at (3.4, 4.1), the fixed GAPE point, so the head flows from open into gape without a
     * jump.
     */
    private static final double[] HEAD_OPEN = {
            0.0, 0.8, 7.0, 0.35, 0.2, 7.6, 1.1, 3.4, 4.1};

    /**
     * Starts at the gape point and ends at the idle hold (0.8, 7.0), matching the idle that
     * follows a miss.
     */
    private static final double[] HEAD_SWALLOW = {
            0.0, 3.4, 4.1, 0.12, 4.4, 2.3, 0.3, 4.4, 1.9, 0.45, 4.2, 2.1, 0.95, 0.8, 7.0};

    /**
     * The first key is at 0.15 s; path holds that first point for any earlier second.
     */
    private static final double[] HEAD_SPIT = {
            0.15, 0.8, 7.0, 0.45, 0.2, 7.3, 0.6, 4.3, 3.2, 0.93, 4.2, 3.5, 1.3, 0.8, 7.0};

    private static final double[] HEAD_ERUPT = {
            0.0, 0.0, -1.2, 0.23, 0.0, 1.5, 0.42, 0.3, 8.0, 1.0, 0.8, 7.0};

    private static final double[] HEAD_DEATH = {
            0.0, 0.8, 7.0, 0.5, 2.5, 6.0, 1.1, 5.5, 1.3};

    /**
     * Starts from the gape point, since deathActionFor picks this death for an open mouth.
     */
    private static final double[] HEAD_DEATH_OPEN = {
            0.0, 3.4, 4.1, 0.35, 2.0, 6.0, 1.1, 5.5, 1.3};

    /** Head height while buried. */
    static final double BURIED_HEAD_UP = -1.2;

    /** Head (x forward, y up) in model units for an action at the given animation second. */
    public static double[] headOffset(int action, float sec) {
        return switch (action) {
            case ACT_STALK, ACT_AMBUSH, ACT_LURK, ACT_LURK_FLINCH, ACT_DEATH_BURIED, ACT_DEATH_STALK ->
                    new double[] {0, BURIED_HEAD_UP};
            case ACT_EMERGE -> path(sec, HEAD_EMERGE);
            case ACT_SUBMERGE -> path(sec, HEAD_SUBMERGE);
            case ACT_OPEN -> path(sec, HEAD_OPEN);
            case ACT_GAPE -> new double[] {3.4, 4.1};
            case ACT_SWALLOW -> path(sec, HEAD_SWALLOW);
            case ACT_SPIT -> path(sec, HEAD_SPIT);
            case ACT_ERUPT -> path(sec, HEAD_ERUPT);
            case ACT_DEATH, ACT_DEATH_DIGEST -> path(sec, HEAD_DEATH);
            case ACT_DEATH_OPEN -> path(sec, HEAD_DEATH_OPEN);
            // closed-mouth holds: idle/digest/kick/flinch
            default -> new double[] {0.8, 7};
        };
    }

    /** Linear interpolation over (progress, x, y) key triples. */
    private static double[] path(float t, double[] keys) {
        // Key times must ascend. Example: HEAD_OPEN at t = 0.7 falls between 0.35 and 1.1, so f =
        // 0.467, x = 0.2 + 3.2 × 0.467 ≈ 1.69 and y = 7.6 − 3.5 × 0.467 ≈ 5.97.
        int points = keys.length / 3;
        if (t <= keys[0]) {
            return new double[] {keys[1], keys[2]};
        }
        for (int i = 1; i < points; i++) {
            double p1 = keys[i * 3];
            if (t <= p1) {
                double p0 = keys[(i - 1) * 3];
                double f = (t - p0) / (p1 - p0);
                double x0 = keys[(i - 1) * 3 + 1];
                double y0 = keys[(i - 1) * 3 + 2];
                return new double[] {
                    x0 + (keys[i * 3 + 1] - x0) * f, y0 + (keys[i * 3 + 2] - y0) * f
                };
            }
        }
        // Past the last key, the final point is held.
        return new double[] {keys[(points - 1) * 3 + 1], keys[(points - 1) * 3 + 2]};
    }

    /** Damage dealt to the head part is routed to the body. */
    boolean hurtFromPart(DamageSource source, float amount) {
        return this.hurt(source, amount);
    }

    /** How deep the body sits in the ground. */
    public enum Posture {
        BURIED,
        FLOWER,
        SURFACED
    }

    public static Posture postureOf(int action) {
        return switch (action) {
            case ACT_STALK, ACT_DEATH_STALK -> Posture.BURIED;
            case ACT_AMBUSH, ACT_LURK, ACT_LURK_FLINCH, ACT_DEATH_BURIED -> Posture.FLOWER;
            default -> Posture.SURFACED;
        };
    }

    public Posture posture() {
        return postureOf(getAction());
    }

    /**
     * These static lookups depend only on the action id, so server and client get the same answer.
     */
    public static boolean isLoop(int action) {
        return action == ACT_STALK || action == ACT_IDLE || action == ACT_GAPE
                || action == ACT_DIGEST || action == ACT_LURK;
    }

    public static String animationName(int action) {
        return ANIM_NAMES[action];
    }

    public static int actionCount() {
        return ANIM_NAMES.length;
    }

    public static boolean hidesTail(int action) {
        return switch (action) {
            case ACT_IDLE, ACT_OPEN, ACT_GAPE, ACT_SWALLOW, ACT_DIGEST, ACT_DIGEST_KICK, ACT_SPIT,
                    ACT_FLINCH, ACT_DEATH, ACT_DEATH_OPEN, ACT_DEATH_DIGEST -> true;
            default -> false;
        };
    }

    public static boolean hidesBuriedTrunk(int action) {
        return postureOf(action) != Posture.SURFACED;
    }

    /**
     * aiStep releases any passenger whenever the current action is not one of these five.
     */
    static boolean holdsPrey(int action) {
        return action == ACT_SWALLOW
                || action == ACT_ERUPT
                || action == ACT_DIGEST
                || action == ACT_DIGEST_KICK
                || action == ACT_SPIT;
    }

    /**
     * Relies on the death ids being the highest action values.
     */
    static boolean isDeath(int action) {
        return action >= ACT_DEATH;
    }

    /** The death action matching the action and animation second at the killing blow. */
    public static int deathActionFor(int action, float sec) {
        return switch (action) {
            case ACT_STALK, ACT_DEATH_STALK -> ACT_DEATH_STALK;
            case ACT_EMERGE -> sec < 0.5f ? ACT_DEATH_STALK : ACT_DEATH;
            case ACT_SUBMERGE -> sec > 0.9f ? ACT_DEATH_STALK : ACT_DEATH;
            case ACT_OPEN -> sec < OPEN_MOUTH_SEC ? ACT_DEATH : ACT_DEATH_OPEN;
            case ACT_GAPE, ACT_DEATH_OPEN -> ACT_DEATH_OPEN;
            case ACT_SWALLOW -> sec < 0.8f ? ACT_DEATH_OPEN : ACT_DEATH_DIGEST;
            case ACT_ERUPT -> sec < 0.3f ? ACT_DEATH_BURIED : ACT_DEATH_DIGEST;
            case ACT_DIGEST, ACT_DIGEST_KICK, ACT_DEATH_DIGEST -> ACT_DEATH_DIGEST;
            case ACT_SPIT ->
                sec < 0.4f
                        ? ACT_DEATH_DIGEST
                        : (sec < SPIT_CLOSE_SEC ? ACT_DEATH_OPEN : ACT_DEATH);
            case ACT_AMBUSH -> sec < 0.2f ? ACT_DEATH_STALK : ACT_DEATH_BURIED;
            case ACT_LURK, ACT_LURK_FLINCH, ACT_DEATH_BURIED -> ACT_DEATH_BURIED;
            default -> ACT_DEATH;
        };
    }

    /** The reaction action to a hit in the given action, or -1 for none. */
    public static int hurtReactionFor(int action, float sec) {
        return switch (action) {
            case ACT_IDLE -> ACT_FLINCH;
            case ACT_DIGEST, ACT_DIGEST_KICK -> ACT_DIGEST_KICK;
            case ACT_SUBMERGE -> sec <= SUBMERGE_STAND_SEC ? ACT_FLINCH : -1;
            case ACT_LURK -> ACT_LURK_FLINCH;
            case ACT_AMBUSH -> sec >= AMBUSH_OPEN / 20f ? ACT_LURK_FLINCH : -1;
            case ACT_EMERGE -> sec >= EMERGE_STAND_SEC ? ACT_FLINCH : -1;
            default -> -1;
        };
    }

    /** Whether the body can be damaged in the given action. */
    public static boolean exposedAction(int action, float sec, boolean holdingPrey) {
        return switch (action) {
            case ACT_GAPE -> true;
            case ACT_OPEN -> sec >= OPEN_MOUTH_SEC;
            case ACT_SWALLOW -> sec < SWALLOW_CLOSE_SEC || holdingPrey;
            case ACT_DIGEST, ACT_DIGEST_KICK -> true;
            case ACT_SPIT -> sec < SPIT_CLOSE_SEC || holdingPrey;
            default -> holdingPrey && postureOf(action) == Posture.SURFACED;
        };
    }

    public boolean isExposed() {
        // Uses the server-side seconds from actionTicks, not the synced start time.
        return exposedAction(getAction(), animSeconds(), isHoldingPrey());
    }

    public boolean isHiddenInGround() {
        return posture() != Posture.SURFACED;
    }

    public int getAction() {
        return this.entityData.get(DATA_ACTION);
    }

    public int getActionTicks() {
        return actionTicks;
    }

    /** Animation seconds from the synced start time, after the transition. */
    private float animSeconds(long dayTime) {
        long started = entityData.get(DATA_ACTION_TIME);
        int transition = entityData.get(DATA_TRANSITION);
        return Math.max(0f, (dayTime - (started + transition)) / 20f);
    }

    /** Animation seconds from the server-side action ticks, after the transition. */
    private float animSeconds() {
        return Math.max(0f, (actionTicks - entityData.get(DATA_TRANSITION)) / 20f);
    }

    /**
     * Every action change goes through here. DATA_ACTION is written last, so its update hook
     * refreshes dimensions after the other values are in place. Resetting closeTicks keeps an old
     * close-foe count from carrying into a new idle.
     */
    private void startAction(int action, int transition) {
        this.entityData.set(DATA_TRANSITION, transition);
        this.entityData.set(DATA_ACTION_TIME, (int) this.level().getGameTime());
        this.entityData.set(DATA_SEQ, this.entityData.get(DATA_SEQ) + 1);
        this.entityData.set(DATA_ACTION, action);
        this.actionTicks = 0;
        this.closeTicks = 0;
    }

    /** Drives an exact action from probes/tests. Runtime AI continues from there. */
    public void forceAction(int action) {
        startAction(action, 0);
    }

    /**
     * When false, onVibration ignores noise makers that are not players.
     */
    public void setHearMobsForTests(boolean hearMobsForTests) {
        this.hearMobsForTests = hearMobsForTests;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_ACTION.equals(key)) {
            this.refreshDimensions();
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions standing = super.getDefaultDimensions(pose);
        if (this.entityData == null) {
            return standing;
        }
        return switch (posture()) {
            case BURIED -> EntityDimensions.scalable(BURIED_W, BURIED_H);
            case FLOWER -> EntityDimensions.scalable(standing.width(), FLOWER_H);
            case SURFACED -> standing;
        };
    }

    /** Converts model units to blocks at the current scale. */
    private double halfScale() {
        return this.getScale() / 2.0;
    }

    /** True while a living body is carrying prey that is not being released. */
    public boolean isHoldingPrey() {
        return isAlive() && !isRemoved() && !releasing && isVehicle();
    }

    public boolean hidesPassengers() {
        return true;
    }

    // ---- hearing ---------------------------------------------------------

    public boolean onVibration(
            Vec3 vibrationPosition, Entity entity, boolean landing, @Nullable BlockState source) {
        if (level().isClientSide() || !isAlive() || isNoAi()) {
            return false;
        }
        double range = VoramnesSenses.noiseRange(entity, landing, source);
        if (range <= 0) {
            return false;
        }
        double dx = vibrationPosition.x - this.getX();
        double dz = vibrationPosition.z - this.getZ();
        if (dx * dx + dz * dz > range * range || Math.abs(vibrationPosition.y - this.getY()) > 12) {
            return false;
        }
        LivingEntity causingEntity = VoramnesSenses.noiseMaker(entity);
        // Only foes count, and with hearMobsForTests off only players do.
        if (causingEntity != null && (!isFoe(causingEntity) || (!hearMobsForTests && !(causingEntity instanceof Player)))) {
            return false;
        }
        // a live target being hunted is not swapped for another noise maker,
        // except that a player may replace a non-player target
        LivingEntity currentTarget = getTarget();
        if (causingEntity != null
                && currentTarget != null
                && currentTarget != causingEntity
                && currentTarget.isAlive()
                && noiseTicks > 0
                && (!(causingEntity instanceof Player) || currentTarget instanceof Player)) {
            return false;
        }
        hearVibration(vibrationPosition, causingEntity);
        return true;
    }

    /** Remembers the noise position and targets its maker, if any. */
    public void hearVibration(Vec3 position, @Nullable LivingEntity causingEntity) {
        rememberNoise(position);
        if (causingEntity != null
                && causingEntity != getTarget()
                && causingEntity.isAlive()
                && causingEntity.level() == level()
                && causingEntity.isAddedToLevel()) {
            super.setTarget(causingEntity);
        }
    }

    /**
     * Moving the noise more than one block resets stuckTicks; a small drift keeps the count of
     * failed steps.
     */
    private void rememberNoise(Vec3 position) {
        if (noisePos == null || noisePos.distanceToSqr(position) > 1.0) {
            stuckTicks = 0; // a new place is a path not yet known blocked
        }
        noisePos = position;
        noiseTicks = NOISE_MEMORY;
    }

    /** Hunting: following a remembered noise. */
    private boolean isHunting() {
        return noisePos != null;
    }

    private void forgetNoise() {
        noisePos = null;
        noiseTicks = 0;
        stuckTicks = 0;
    }

    /** A newly assigned target also becomes the remembered noise position. */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        LivingEntity old = getTarget();
        super.setTarget(target);
        LivingEntity now = getTarget();
        if (!level().isClientSide() && now != null && now != old) {
            rememberNoise(now.position());
        }
    }

    // ---- tick ------------------------------------------------------------

    @Override
    public void tick() {
        this.f_19794_ = true;
        super.tick();
        positionHead();
    }

    @Override
    public void aiStep() {
        this.f_19794_ = true;
        super.aiStep();
        // Clears motion every tick, so position changes only through setPos in stalkStep and the
        // spawn snap.
        this.setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide() || !isAlive()) {
            return;
        }
        if (frontCooldown > 0) {
            frontCooldown--;
        }
        // Fires exactly 160 ticks after the last rememberNoise unless another noise reloads it.
        if (noiseTicks > 0 && --noiseTicks == 0) {
            forgetNoise();
        }
        // Runs one aiStep after releasePrey queued it, when the prey is already off.
        applyPendingSpit();
        // swallow sets messageDelay to 2, so the message shows two ticks after the catch if the
        // first passenger is a player.
        if (messageDelay > 0
                && --messageDelay == 0
                && getFirstPassenger() instanceof Player player) {
            player.displayClientMessage(Component.translatable(SWALLOWED_MESSAGE), true);
        }

        // Runs on every 20th value of f_19797_, once a second.
        if (f_19797_ % 20 == 0) {
            dropStaleTarget();
        }

        detachStrayPassengers();

        // Also drops prey carried into non-holding actions by forceAction or a reaction.
        if (isVehicle() && !holdsPrey(getAction())) {
            // a passenger outside the prey-holding actions is let go
            releasePrey(false);
        }

        // Incremented before tickAction, so the first tickAction after a startAction sees 1 and an
        // offset of 6 fires six ticks after the start.
        actionTicks++;
        tickAction();
        // Runs last, so yaw requests made by this tick's action are applied in the same tick.
        tickTurn();
    }

    /** Drops passengers that ended up in another level. */
    private void detachStrayPassengers() {
        for (Entity passenger : List.copyOf(getPassengers())) {
            if (passenger.level() != level()) {
                releasing = true;
                passenger.removeVehicle();
                releasing = false;
            }
        }
    }

    private void tickAction() {
        int action = getAction();
        int t = actionTicks;
        int transition = entityData.get(DATA_TRANSITION);
        switch (action) {
            case ACT_STALK -> tickStalk();
            case ACT_EMERGE -> {
                // Fires once, because the check is ==.
                if (t == transition + EMERGE_BREAK) {
                    burstDirt(40, 1.2);
                    playWorldSound(SoundEvents.GRAVEL_BREAK, 1.6f, 0.5f);
                    playWorldSound(SoundEvents.ROOTED_DIRT_BREAK, 1.6f, 0.6f);
                }
                if (t >= transition + EMERGE_LEN + MARGIN) {
                    idleTicks = 0;
                    startAction(ACT_IDLE, 0);
                }
            }
            case ACT_IDLE -> tickIdle();
            case ACT_SUBMERGE -> {
                // The dust burst comes 6 ticks before submerge ends.
                if (t == transition + SUBMERGE_LEN - 6) {
                    burstDirt(20, 0.8);
                }
                if (t >= transition + SUBMERGE_LEN + MARGIN) {
                    wanderPos = null;
                    startAction(ACT_STALK, 0);
                }
            }
            case ACT_OPEN -> {
                faceFront();
                if (t >= transition + OPEN_LEN + MARGIN) {
                    startAction(ACT_GAPE, 0);
                }
            }
            case ACT_GAPE -> {
                LivingEntity foe = faceFront();
                // && binds tighter than ||. Gape starts with no transition, so t counts from its
                // start: it swallows once a foe is in mouth reach, after 30 ticks, or after 10
                // ticks with no foe.
                if (foe != null && inLungeZone(foe) || t >= GAPE_MAX || (foe == null && t >= CLOSE_DIVE_TICKS)) {
                    startAction(ACT_SWALLOW, SHORT_TRANSITION);
                }
            }
            case ACT_SWALLOW -> {
                if (t == transition + SWALLOW_CATCH) {
                    catchFront();
                }
                if (t >= transition + SWALLOW_LEN + MARGIN) {
                    // A miss sets MISS_COOLDOWN, so tickIdle will not reopen the mouth for 40
                    // ticks.
                    if (isVehicle()) {
                        startDigest();
                    } else {
                        frontCooldown = MISS_COOLDOWN;
                        idleTicks = 0;
                        startAction(ACT_IDLE, TRANSITION_TICKS);
                    }
                }
            }
            case ACT_DIGEST -> tickDigest();
            case ACT_DIGEST_KICK -> {
                tickDigest();
                // The action is checked again because tickDigest may already have switched to idle
                // or spit.
                if (getAction() == ACT_DIGEST_KICK && t >= transition + KICK_LEN + MARGIN) {
                    startAction(ACT_DIGEST, 0);
                }
            }
            case ACT_SPIT -> {
                // The spit sound leads the eject by 2 ticks.
                if (t == transition + SPIT_EJECT - 2) {
                    playWorldSound(SoundEvents.LLAMA_SPIT, 2f, 0.45f);
                }
                if (t == transition + SPIT_EJECT) {
                    releasePrey(true);
                }
                if (t >= transition + SPIT_LEN + MARGIN) {
                    // The spit cooldown of 60 keeps the freed prey from being reopened on at once,
                    // on top of SPAT_IMMUNE.
                    frontCooldown = SPIT_COOLDOWN;
                    idleTicks = 0;
                    idleLinger = IDLE_LINGER;
                    startAction(ACT_IDLE, 0);
                }
            }
            case ACT_AMBUSH -> {
                if (t == transition + AMBUSH_OPEN) {
                    burstDirt(30, 1.8);
                }
                if (t >= transition + AMBUSH_LEN + MARGIN) {
                    // Erupts if a foe stands over the body by the end of the ambush; otherwise it
                    // waits in lurk.
                    startAction(foeInCatchZone() != null ? ACT_ERUPT : ACT_LURK, 0);
                }
            }
            case ACT_LURK -> {
                // Checks the catch zone on even ticks only, and erupts anyway after LURK_MAX.
                if (((t & 1) == 0 && foeInCatchZone() != null) || t >= LURK_MAX) {
                    startAction(ACT_ERUPT, SHORT_TRANSITION);
                }
            }
            case ACT_LURK_FLINCH -> {
                if (t >= transition + FLINCH_LEN + MARGIN) {
                    startAction(ACT_LURK, 0);
                }
            }
            case ACT_ERUPT -> {
                if (t == transition + ERUPT_CATCH) {
                    catchFromBelow();
                }
                if (t >= transition + ERUPT_LEN + MARGIN) {
                    if (isVehicle()) {
                        startDigest();
                    } else {
                        // whiff: nothing was there
                        idleTicks = 0;
                        idleLinger = IDLE_LINGER;
                        startAction(ACT_IDLE, TRANSITION_TICKS);
                    }
                }
            }
            case ACT_FLINCH -> {
                if (t >= transition + FLINCH_LEN + MARGIN) {
                    startAction(ACT_IDLE, 0);
                }
            }
            // No branch here, so death actions never advance.
            default -> { // death states freeze
            }
        }
    }

    // ---- stalking (noise follow / wander / periscope) --------------------

    private void tickStalk() {
        if (isNoAi()) {
            return;
        }
        // if the current post is no longer a valid surface, snap to a nearby
        // surface in this column or head for a neighbouring one
        if (f_19797_ % 20 == 0 && !VoramnesTerrain.isValidSurface(level(), blockPosition())) {
            // A null result means no surface was found in this column.
            Integer resurface = VoramnesTerrain.surfaceAt(
                    level(), getBlockX(), getBlockZ(), getBlockY(), 2, 12);
            if (resurface != null) {
                setPos(getX(), resurface, getZ());
            } else if (!isHunting() && wanderPos == null) {
                wanderPos = nearbyDryColumn();
            }
        }
        // Arrival means within ARRIVE (0.6 blocks) horizontally.
        if (isHunting()) {
            Vec3 target = noisePos;
            double hd = horizontalDistance(target);
            if (hd > ARRIVE) {
                if (stalkStep(target, huntSpeed())) {
                    stuckTicks = 0;
                } else if (++stuckTicks > STUCK_GIVE_UP) {
                    // the noise is unreachable from here: give up
                    if (hd <= OPEN_R * halfScale() && canRise()) {
                        startAction(ACT_EMERGE, TRANSITION_TICKS);
                    }
                    forgetNoise();
                }
            } else if ((f_19797_ & 3) == 0 && canRise() && foeInCatchZone() != null) {
                playWorldSound(SoundEvents.ROOTED_DIRT_BREAK, 1.4f, 0.6f);
                startAction(ACT_AMBUSH, TRANSITION_TICKS);
            }
        } else {
            if (wanderPos != null) {
                if (horizontalDistance(wanderPos) <= ARRIVE
                        || !stalkStep(wanderPos, wanderSpeed())) {
                    wanderPos = null;
                }
            } else if (random.nextInt(WANDER_CHANCE) == 0) {
                // angle holds an x offset in blocks within ±WANDER_RANGE; the z offset uses the
                // same range.
                double angle = (random.nextDouble() * 2.0 - 1.0) * WANDER_RANGE;
                double wx = getX() + angle;
                double wz = getZ() + (random.nextDouble() * 2.0 - 1.0) * WANDER_RANGE;
                // A stroll is chosen only if the target column has a surface near the current
                // height; the stored Y is unused by stalkStep, which takes heights from the
                // columns.
                if (VoramnesTerrain.surfaceAt(
                                level(), Mth.floor(wx), Mth.floor(wz), getBlockY(), 3, 4)
                        != null) {
                    wanderPos = new Vec3(wx, getY(), wz);
                }
            }
            // Only while not hunting. These peeks linger 100 to 159 ticks instead of IDLE_LINGER.
            if (random.nextInt(PERISCOPE_CHANCE) == 0 && canRise()) {
                idleLinger = 100 + random.nextInt(60);
                startAction(ACT_EMERGE, TRANSITION_TICKS);
            }
        }
    }

    /** Nearest column within two blocks that has a valid surface. */
    @Nullable
    private Vec3 nearbyDryColumn() {
        int ox = getBlockX();
        int oz = getBlockZ();
        for (int r = 1; r <= 2; r++) {
            for (int i = -r; i <= r; i += r) {
                for (int j = -r; j <= r; j += r) {
                    if (i == 0 && j == 0) {
                        continue;
                    }
                    Integer surface =
                            VoramnesTerrain.surfaceAt(
                                    level(), ox + i, oz + j, getBlockY(), 3, 4);
                    if (surface != null) {
                        return new Vec3(ox + i + 0.5, surface, oz + j + 0.5);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Example: a movement speed of 0.3 gives 0.18 blocks per tick while hunting, or 0.075 while
     * strolling.
     */
    private double huntSpeed() {
        return this.getAttributeValue(Attributes.MOVEMENT_SPEED) * HUNT_FACTOR;
    }

    private double wanderSpeed() {
        return this.getAttributeValue(Attributes.MOVEMENT_SPEED) * WANDER_FACTOR;
    }

    private double horizontalDistance(Vec3 point) {
        return Math.sqrt(Mth.square(point.x - this.getX()) + Mth.square(point.z - this.getZ()));
    }

    /**
     * One underground step towards the point. If the diagonal column has no
     * surface, tries moving along a single axis; fails only when both are blocked.
     */
    private boolean stalkStep(Vec3 point, double speed) {
        double dx = point.x - this.getX();
        double dz = point.z - this.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 1e-4) {
            return true;
        }
        double r = Math.min(speed, d);
        double nx = this.getX() + dx / d * r;
        double nz = this.getZ() + dz / d * r;
        Integer tile = columnSurface(nx, nz);
        if (tile == null) {
            tile = columnSurface(nx, this.getZ());
            if (tile != null) {
                nz = this.getZ();
            } else {
                tile = columnSurface(this.getX(), nz);
                if (tile == null) {
                    return false;
                }
                nx = this.getX();
            }
        }
        setPos(nx, tile, nz);
        // The yaw uses the same convention as forward(): a target straight along +z gives atan2
        // 90° − 90 = 0, which faces (0, 0, 1).
        wantedYaw = (float) (Mth.atan2(dz, dx) * (180.0F / (float) Math.PI)) - 90f;
        if (f_19797_ % 3 == 0) {
            burstDirt(2, 0.25);
        }
        if (f_19797_ % 10 == 0) {
            playWorldSound(SoundEvents.GRAVEL_STEP, 0.5f, 0.55f + random.nextFloat() * 0.1f);
        }
        return true;
    }

    /** Surface height of a column; the current column keeps the current height. */
    @Nullable
    private Integer columnSurface(double x, double z) {
        int ix = Mth.floor(x);
        int iz = Mth.floor(z);
        return ix == getBlockX() && iz == getBlockZ()
                ? getBlockY()
                : VoramnesTerrain.surfaceAt(
                        level(), ix, iz, getBlockY(), 4, 6);
    }

    // ---- geometry --------------------------------------------------------

    /** Room for the body to rise above the post. */
    private boolean canRise() {
        return VoramnesTerrain.hasHeadroom(
                level(), blockPosition(), Mth.ceil(HEADROOM * halfScale()));
    }

    // ---- idle: front gate, the catch branch ------------------------------

    private void tickIdle() {
        if (isNoAi()) {
            return;
        }
        idleTicks++;
        LivingEntity front = frontTarget();
        if (front != null) {
            idleTicks = 0; // a standing foe is not boredom
            faceTowards(front);
            double hd = horizontalDistance(front.position());
            // Example: at scale 1, for a foe 0.6 wide, mouthNear = 2.6 × 0.5 − 0.3 = 1.0 block. A
            // foe closer than that for CLOSE_DIVE_TICKS turns the idle into submerge, with the
            // noise set on the foe for an ambush.
            if (hd < mouthNear(front.getBbWidth() * 0.5, halfScale())) {
                // too close for the mouth: sink and ambush from below instead
                if (++closeTicks >= CLOSE_DIVE_TICKS) {
                    closeTicks = 0;
                    rememberNoise(front.position());
                    startAction(ACT_SUBMERGE, TRANSITION_TICKS);
                }
            } else {
                closeTicks = 0;
                // Needs the cooldown spent, the foe within OPEN_R (3 blocks at scale 1), and the
                // foe within 30° of the current yaw.
                if (frontCooldown <= 0
                        && hd <= OPEN_R * halfScale()
                        && Math.abs(yawOff(front)) <= OPEN_ARC) {
                    playWorldSound(SoundEvents.RAVAGER_ROAR, 1.2f, 0.75f);
                    startAction(ACT_OPEN, TRANSITION_TICKS);
                }
            }
            return;
        }
        closeTicks = 0;
        // a heard noise out of reach sends Voramnes back into the ground
        if (isHunting() && horizontalDistance(noisePos) > OPEN_R * halfScale()) {
            startAction(ACT_SUBMERGE, TRANSITION_TICKS);
        } else if (idleTicks > idleLinger) {
            startAction(ACT_SUBMERGE, TRANSITION_TICKS);
        }
    }

    /** Faces any standing foe and returns it. */
    @Nullable
    private LivingEntity faceFront() {
        LivingEntity front = frontTarget();
        if (front != null) {
            faceTowards(front);
        }
        return front;
    }

    // ---- the front gate --------------------------------------------------

    /**
     * The foe in front of the surfaced body: the current target if it is in
     * range and visible, otherwise the nearest visible foe. Rescanned every
     * 5 ticks; a kept foe is dropped once it leaves the lose range.
     */
    @Nullable
    private LivingEntity frontTarget() {
        if (frontTarget != null
                && (!isFoe(frontTarget) || horizontalDistance(frontTarget.position()) > FRONT_LOSE_R * halfScale())) {
            frontTarget = null;
        }
        if (--frontScan > 0) {
            return frontTarget;
        }
        frontScan = 5;
        LivingEntity selected = null;
        LivingEntity target = getTarget();
        // The current target wins if it is within the notice range and in line of sight from the
        // head.
        if (target != null && isFoe(target) && withinFront(target) && seesFromHead(target)) {
            selected = target;
        } else {
            double r = FRONT_NOTICE_R * halfScale();
            AABB box = new AABB(
                    getX() - r,
                    getY() - FRONT_DY * halfScale(),
                    getZ() - r,
                    getX() + r,
                    getY() + FRONT_DY * halfScale() + HEAD_UP * halfScale(),
                    getZ() + r);
            // The starting best is r², so only foes inside the horizontal circle, not the box
            // corners, can be chosen.
            double best = r * r;
            for (LivingEntity c : level().getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
                double d = Mth.square(c.getX() - getX()) + Mth.square(c.getZ() - getZ());
                if (d <= best) {
                    selected = c;
                    best = d;
                }
            }
            // Only the nearest candidate is tested for sight; if it is hidden, this scan selects
            // nothing.
            if (selected != null && !seesFromHead(selected)) {
                selected = null;
            }
        }
        frontTarget = selected;
        return selected;
    }

    private boolean withinFront(LivingEntity mob) {
        return horizontalDistance(mob.position()) <= FRONT_NOTICE_R * halfScale()
                && Math.abs(mob.getY() - getY()) <= FRONT_DY * halfScale();
    }

    /**
     * The ray runs from SIGHT_UP above the post to the foe's eyes. Block colliders stop it and
     * fluids do not.
     */
    private boolean seesFromHead(LivingEntity mob) {
        Vec3 eye = this.position().add(0, SIGHT_UP * halfScale(), 0);
        return this.level().clip(new ClipContext(
                                eye,
                                mob.getEyePosition(),
                                ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE,
                                this))
                        .getType()
                == HitResult.Type.MISS;
    }

    private boolean inLungeZone(LivingEntity mob) {
        return inMouthReach(mob);
    }

    /** Whether the mob stands inside the mouth's swallow band and height range. */
    private boolean inMouthReach(LivingEntity mob) {
        Vec3 f = forward();
        double dx = mob.getX() - this.getX();
        double dz = mob.getZ() - this.getZ();
        double x = dx * f.x + dz * f.z;
        double z = dx * -f.z + dz * f.x;
        double hs = halfScale();
        double rel = mob.getY() - this.getY();
        return mouthReach(x, z, mob.getBbWidth() * 0.5, hs)
                && rel + mob.getBbHeight() > -0.5
                && rel < SWALLOW_TOP * hs;
    }

    /** Mouth-local swallow reach; x fore-aft, z sideways. */
    public static boolean mouthReach(double x, double z, double bbWidth, double hs) {
        return x >= mouthNear(bbWidth, hs)
                && x <= 6.2 * hs + bbWidth
                && Math.abs(z) <= SWALLOW_R * hs + bbWidth;
    }

    /**
     * Near edge of the band: the mouth distance less the band's half width, less the foe's half
     * width.
     */
    public static double mouthNear(double bbWidth, double hs) {
        return (SWALLOW_FWD - 1.8) * hs - bbWidth;
    }

    /** The foe standing over the body, preferring the current target, then the nearest. */
    @Nullable
    LivingEntity foeInCatchZone() {
        double r = CATCH_R * halfScale();
        AABB box = new AABB(
                getX() - r, getY() - 0.5, getZ() - r, getX() + r, getY() + CATCH_TOP * halfScale(), getZ() + r);
        LivingEntity bestStanding = null;
        double bestStandingDist = Double.MAX_VALUE;
        for (LivingEntity c : level().getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
            double d = Mth.square(c.getX() - getX()) + Mth.square(c.getZ() - getZ());
            double reach = r + c.getBbWidth() * 0.5;
            if (d > reach * reach) {
                continue;
            }
            if (c == getTarget()) {
                return c;
            }
            if (d < bestStandingDist) {
                bestStanding = c;
                bestStandingDist = d;
            }
        }
        return bestStanding;
    }

    // ---- the catch moments -----------------------------------------------

    private void catchFromBelow() {
        playWorldSound(SoundEvents.EVOKER_FANGS_ATTACK, 1.6f, 0.55f);
        burstDirt(40, 1.5);
        LivingEntity rider = foeInCatchZone();
        if (rider != null && swallow(rider)) {
            bite(rider, false);
        }
        // every other foe over the body is bitten and thrown off
        double r = CATCH_R * halfScale();
        AABB box = new AABB(
                getX() - r, getY() - 0.5, getZ() - r, getX() + r, getY() + CATCH_TOP * halfScale(), getZ() + r);
        for (LivingEntity c : level().getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
            bite(c, true);
        }
    }

    private void catchFront() {
        playWorldSound(SoundEvents.EVOKER_FANGS_ATTACK, 1.6f, 0.7f);
        // swallow the target if it is in reach, otherwise the foe nearest the mouth
        double hs = halfScale();
        Vec3 mouth = position().add(forward().scale(SWALLOW_FWD * hs));
        // The probe box reaches the band's corner distance plus a block around the mouth point;
        // inMouthReach then does the exact test.
        double probe = SWALLOW_R * Math.sqrt(2) * hs + 1.0;
        AABB catchBox = new AABB(
                mouth.x - probe,
                getY() - 3.0,
                mouth.z - probe,
                mouth.x + probe,
                getY() + SWALLOW_TOP * hs,
                mouth.z + probe);
        LivingEntity rider = null;
        double bestMouth = Double.MAX_VALUE;
        for (LivingEntity c : level().getEntitiesOfClass(LivingEntity.class, catchBox, foe -> isFoe(foe) && inMouthReach(foe))) {
            if (c == getTarget()) {
                rider = c;
                break;
            }
            double d = c.distanceToSqr(mouth);
            if (d < bestMouth) {
                rider = c;
                bestMouth = d;
            }
        }
        if (rider == null) {
            return;
        }
        // A foe in reach that cannot be swallowed is bitten and knocked back instead.
        if (swallow(rider)) {
            bite(rider, false);
            playWorldSound(SoundEvents.GENERIC_EAT, 1.5f, 0.5f);
        } else {
            bite(rider, true);
        }
    }

    /** Deals bite damage; with knockback, throws a mob that is not riding anything away from the body. */
    private void bite(LivingEntity mob, boolean knockback) {
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * BITE_FACTOR;
        mob.hurt(damageSources().mobAttack(this), damage);
        if (knockback && !mob.isPassenger()) {
            Vec3 away = new Vec3(mob.getX() - this.getX(), 0, mob.getZ() - this.getZ());
            Vec3 dir = away.lengthSqr() < 1.0E-4 ? forward() : away.normalize();
            mob.push(dir.x * 0.8, 0.45, dir.z * 0.8);
            mob.f_19864_ = true;
        }
    }

    /** Not a boss, not too large and not carrying passengers. */
    public boolean canSwallow(LivingEntity mob) {
        double hs = halfScale();
        return !mob.getType().is(Tags.EntityTypes.BOSSES)
                && mob.getBbWidth() <= MAX_PREY_W * hs
                && mob.getBbHeight() <= MAX_PREY_H * hs
                && !mob.isVehicle(); // no passenger recursion
    }

    /**
     * Order matters. A mob riding something else is first taken off, the forced startRiding skips
     * canAddPassenger, and only after a successful mount are the meters reset and the prey's own
     * target cleared.
     */
    boolean swallow(LivingEntity mob) {
        if (isVehicle() || !canSwallow(mob)) {
            return false;
        }
        if (mob.isPassenger()) {
            mob.stopRiding();
            if (mob.isPassenger()) {
                return false;
            }
        }
        if (!mob.startRiding(this, true)) {
            return false;
        }
        releasing = false;
        spitMeter = 0;
        digestTicks = 0;
        deadPreyTicks = 0;
        // Prey that targets this body keeps that target, matching the rule in onChangeTarget.
        if (mob instanceof Mob creature && creature.getTarget() != null && creature.getTarget() != this) {
            creature.setTarget(null);
        }
        messageDelay = 2;
        return true;
    }

    /** Swallows the mob and starts digesting right away. */
    public boolean forceSwallow(LivingEntity mob) {
        if (!swallow(mob)) {
            return false;
        }
        startDigest();
        return true;
    }

    /**
     * Goes straight to spit if hits taken during the catch already filled the meter.
     */
    private void startDigest() {
        digestTicks = 0;
        deadPreyTicks = 0;
        startAction(spitMeter >= spitThreshold() ? ACT_SPIT : ACT_DIGEST, 0);
    }

    // ---- digesting & spitting --------------------------------------------

    private void tickDigest() {
        if (!(getFirstPassenger() instanceof LivingEntity prey) || prey.isRemoved()) {
            // nothing left inside
            releasePrey(false);
            idleTicks = 0;
            idleLinger = 40;
            startAction(ACT_IDLE, TRANSITION_TICKS);
            return;
        }
        if (!prey.isAlive()) {
            // a dead prey is held for a while, then released
            if (++deadPreyTicks >= DEAD_PREY_WAIT) {
                releasePrey(false);
                idleTicks = 0;
                idleLinger = 40;
                startAction(ACT_IDLE, TRANSITION_TICKS);
            }
            return;
        }
        if (prey instanceof Player player && (player.isCreative() || player.isSpectator())) {
            startAction(ACT_SPIT, SHORT_TRANSITION);
            return;
        }
        digestTicks++;
        if (prey instanceof Player player && digestTicks % SWALLOWED_MESSAGE_INTERVAL == 0) {
            player.displayClientMessage(Component.translatable(SWALLOWED_MESSAGE), true);
        }
        if (digestTicks % DIGEST_INTERVAL == 0) {
            if (this.level() instanceof ServerLevel level) {
                // Clearing the hurt cooldown keeps the victim's invulnerability window from
                // swallowing a pulse.
                prey.invulnerableTime = 0; // let the pulses actually land
                prey.hurt(ModDamageTypes.voramnesDigest(level, this), digestDamage());
                playWorldSound(SoundEvents.SLIME_SQUISH, 1.2f, 0.45f + random.nextFloat() * 0.1f);
            }
        }
        // Example: after 400 ticks, the twentieth pulse, a prey still alive is spat.
        if (digestTicks >= DIGEST_MAX && prey.isAlive()) {
            startAction(ACT_SPIT, SHORT_TRANSITION);
        }
    }

    public float digestDamage() {
        return (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * DIGEST_FACTOR;
    }

    public float spitThreshold() {
        return this.getMaxHealth() * SPIT_FRACTION;
    }

    /**
     * Empties the cavity. {@code spat} places the prey at the mouth and
     * queues a throw velocity for the next tick.
     */
    private void releasePrey(boolean spat) {
        Entity rider = getFirstPassenger();
        releasing = true;
        spitting = spat;
        ejectPassengers();
        spitting = false;
        releasing = false;
        if (rider != null) {
            spatUuid = rider.getUUID();
            spatUntil = f_19797_ + SPAT_IMMUNE;
            if (spat) {
                Vec3 forward = forward();
                pendingSpit = rider;
                // The prey is thrown 0.45 along the facing with 0.2 of lift one tick later.
                pendingSpitVelocity = new Vec3(forward.x * 0.45, 0.2, forward.z * 0.45);
            }
        }
        spitMeter = 0;
        digestTicks = 0;
        deadPreyTicks = 0;
    }

    /** Applies the queued spit velocity once the prey is off. */
    private void applyPendingSpit() {
        Entity rider = pendingSpit;
        if (rider == null) {
            return;
        }
        pendingSpit = null;
        if (!rider.isAlive() || rider.isPassenger()) {
            return;
        }
        rider.setDeltaMovement(pendingSpitVelocity);
        rider.f_19864_ = true;
    }

    // ---- passengers ------------------------------------------------------

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        if (spitting) {
            // just in front of the mouth
            double hs = halfScale();
            Vec3 mouth = position().add(forward().scale(SPIT_FWD * hs))
                    .add(0, SPIT_UP * hs - passenger.getBbHeight() * 0.5, 0);
            if (fits(passenger, mouth)) {
                return mouth;
            }
        }
        Vec3 origin = position();
        if (fits(passenger, origin)) {
            return origin;
        }
        // Example: a body 2 wide and a prey 0.6 wide give a ring radius of 1.0 + 0.3 + 0.3 = 1.6
        // blocks.
        double radius = getBbWidth() * 0.5 + passenger.getBbWidth() * 0.5 + 0.3;
        for (int i = 0; i < 8; i++) {
            float a = getYRot() + i * 45f;
            Vec3 candidate = origin.add(
                    -Mth.sin(a * (float) (Math.PI / 180.0)) * radius, 0, Mth.cos(a * (float) (Math.PI / 180.0)) * radius);
            if (fits(passenger, candidate)) {
                return candidate;
            }
        }
        return origin;
    }

    /**
     * Tests the passenger's standing box at the point against blocks and other colliders.
     */
    private boolean fits(LivingEntity passenger, Vec3 pos) {
        return this.level().noCollision(passenger, passenger.getDimensions(Pose.STANDING).makeBoundingBox(pos));
    }

    /** Prey rides centered inside the body at the PREY_UP height. */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        double neck = PREY_UP * halfScale() - passenger.getBbHeight() * 0.5
                + passenger.getVehicleAttachmentPoint(this).y;
        return new Vec3(0, neck, 0);
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    @Override
    public boolean canRiderInteract() {
        return true;
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    /** Swallowing is the only way in; ordinary mounting is refused. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    /** Never despawns while holding prey. */
    @Override
    public boolean requiresCustomPersistence() {
        return super.requiresCustomPersistence() || isVehicle();
    }

    // ---- who to eat ------------------------------------------------------

    /**
     * Any attackable living entity not in a mob group, plus the current
     * target; excludes creative/spectator players, swallowed mobs and the
     * recently spat mob.
     */
    boolean isFoe(LivingEntity candidate) {
        if (candidate == this
                || !candidate.isAlive()
                || candidate.level() != this.level()
                || candidate.getVehicle() instanceof VoramnesEntity
                || !candidate.attackable()) {
            return false;
        }
        if (candidate instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (spatUuid != null && f_19797_ < spatUntil && candidate.getUUID().equals(spatUuid)) {
            return false; // spat prey does not immediately re-trigger the ambush
        }
        if (candidate == getTarget()) {
            return true;
        }
        return MobGroup.of(candidate) == null;
    }

    /**
     * Clears a dead, departed or creative/spectator target, or one beyond the
     * follow range while not hunting.
     */
    private void dropStaleTarget() {
        LivingEntity target = this.getTarget();
        if (target == null) {
            return;
        }
        boolean invalid = !target.isAlive()
                || target.level() != this.level()
                || (target instanceof Player player && (player.isCreative() || player.isSpectator()));
        boolean loseExhausted = !isHunting()
                && this.distanceToSqr(target) > Mth.square(this.getAttributeValue(Attributes.FOLLOW_RANGE));
        if (invalid || loseExhausted) {
            this.setTarget(null);
        }
    }

    // ---- look & turning --------------------------------------------------

    private void faceTowards(Entity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        if (dx * dx + dz * dz > 1.0E-4) {
            wantedYaw = (float) (Mth.atan2(dz, dx) * (180.0F / (float) Math.PI)) - 90f;
        }
    }

    /**
     * Signed offset from the current yaw, wrapped into [−180, 180); a target straight ahead gives
     * 0.
     */
    private float yawOff(Entity target) {
        return Mth.wrapDegrees(
                (float) (Mth.atan2(target.getZ() - this.getZ(), target.getX() - this.getX())
                        * (180.0F / (float) Math.PI)) - 90f
                        - this.getYRot());
    }

    /** Rate-limited yaw approach; the only yaw writer. */
    private void tickTurn() {
        if (!Float.isNaN(wantedYaw)) {
            float rate = posture() == Posture.BURIED ? TURN_BURIED : TURN_SURFACED;
            setYRot(Mth.approachDegrees(this.getYRot(), wantedYaw, rate));
            wantedYaw = Float.NaN;
        }
        this.f_20883_ = this.getYRot();
        this.f_20885_ = this.getYRot();
    }

    /**
     * Unit facing vector: yaw 0 faces +z and yaw 90 faces −x.
     */
    private Vec3 forward() {
        float yaw = this.getYRot() * (float) (Math.PI / 180.0);
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    // ---- damage model ----------------------------------------------------

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // only damageable while exposed, unless the damage bypasses invulnerability
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || isExposed()) {
            return super.isInvulnerableTo(source);
        }
        return true;
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !isHiddenInGround() && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypes.IN_WALL)) {
            return false;
        }
        if (level().isClientSide()) {
            return super.hurt(source, amount);
        }

        // the same source twice in one tick (body and head part) counts once
        long now = level().getGameTime();
        if (now == lastHitTime && source == lastHitSource) {
            return false;
        }
        lastHitTime = now;
        lastHitSource = source;

        Entity rider = getFirstPassenger();
        Entity direct = source.getEntity();

        // masterHit means the damage came from the prey inside.
        boolean masterHit = direct != null && direct == rider;
        if (direct instanceof LivingEntity attacker && !masterHit && isAlive() && isFoe(attacker)) {
            // an attacker outside is heard and targeted
            hearVibration(attacker.position(), attacker);
        }

        float before = getHealth();
        boolean hurt = super.hurt(source, amount);

        if (hurt && isAlive()) {
            // Health actually lost, so absorbed or blocked damage adds nothing. Example: with max
            // health 200 and a threshold of 16, three 6-point hits from the prey reach 18 and
            // trigger the spit.
            float applied = Math.max(0, before - getHealth());
            int action = getAction();
            int reaction = hurtReactionFor(action, animSeconds());
            if (isVehicle() && holdsPrey(action) && action != ACT_SPIT) {
                spitMeter += masterHit ? applied : applied * OUTSIDE_FACTOR;
            }

            // Any damaging hit while digesting restarts digest_kick or switches to spit, even when
            // hurtReactionFor would pick something else.
            if (action == ACT_DIGEST || action == ACT_DIGEST_KICK) {
                startAction(spitMeter >= spitThreshold() ? ACT_SPIT : ACT_DIGEST_KICK, SHORT_TRANSITION);
            } else if (reaction >= 0) {
                if (action == ACT_EMERGE) {
                    idleTicks = 0;
                }
                startAction(reaction, SHORT_TRANSITION);
            }
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide()) {
            startAction(deathActionFor(getAction(), animSeconds()), TRANSITION_TICKS);
        }
        // death releases the prey
        releasing = true;
        super.die(source);
        if (!level().isClientSide()) {
            releasePrey(false);
        }
        releasing = false;
    }

    @Override
    protected void tickDeath() {
        // the death pose plays its full course before the body is removed
        f_20919_++;
        if (f_20919_ >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    // ---- immovability ----------------------------------------------------

    @Override
    public void travel(Vec3 movement) {
        // animation timing only — the entity never translates
        calculateEntityAnimation(false);
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // never knocked back
    }

    /** Navigation that never paths; movement is done by the stalk steps. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level) {
            @Override
            protected boolean canUpdatePath() {
                return false;
            }
        };
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
        // pushes nothing
    }

    @Override
    protected void doPush(Entity entity) {
        // pushes nothing
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    /** Never runs out of air. */
    @Override
    protected int decreaseAirSupply(int air) {
        return air;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource damageSource) {
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}

    @Override
    public boolean onClimbable() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected MovementEmission getMovementEmission() {
        return MovementEmission.NONE;
    }

    // ---- spawning & lifecycle --------------------------------------------

    @Override
    public boolean acceptOvergrownSpawn(ServerLevel level) {
        Integer surface =
                VoramnesTerrain.surfaceAt(
                        level, getBlockX(), getBlockZ(), getBlockY(), 1, 1);
        if (surface == null) {
            return false;
        }
        moveTo(getX(), surface, getZ(), getYRot(), 0f);
        if (getAction() != ACT_STALK) {
            startAction(ACT_STALK, 0);
        }
        return true;
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide()) {
            VoramnesSenses.register(this);
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (!level().isClientSide()) {
            VoramnesSenses.unregister(this);
        }
    }

    // ---- save data -------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // a save while holding prey restores into digesting
        int action = getAction();
        tag.putString(
                "VoramnesPlace",
                holdsPrey(action) && isVehicle()
                        ? "digesting"
                        : postureOf(action) == Posture.SURFACED && !isDeath(action) ? "surfaced" : "buried");
        tag.putFloat("VoramnesSpitMeter", spitMeter);
        tag.putInt("VoramnesDigestTicks", digestTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.f_19794_ = true;
        this.setNoGravity(true);
        spitMeter = tag.getFloat("VoramnesSpitMeter");
        digestTicks = tag.getInt("VoramnesDigestTicks");
        int wake = switch (tag.getString("VoramnesPlace")) {
            case "digesting" -> spitMeter >= spitThreshold() ? ACT_SPIT : ACT_DIGEST;
            case "surfaced" -> ACT_IDLE;
            default -> ACT_STALK;
        };
        startAction(wake, 0);
    }

    // ---- effects ---------------------------------------------------------

    private void burstDirt(int count, double spread) {
        if (this.level() instanceof ServerLevel serverLevel) {
            BlockState under = this.level().getBlockState(this.blockPosition().below());
            if (under.isAir()) {
                under = Blocks.DIRT.defaultBlockState();
            }
            serverLevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    this.getX(), this.getY() + 0.1, this.getZ(), count, spread * halfScale(), 0.1, spread * halfScale(), 0.15);
            return;
        }
    }

    /**
     * A null player makes the sound heard by every nearby player, one block above the post.
     */
    private void playWorldSound(SoundEvent sound, float volume, float pitch) {
        this.level().playSound(null, this.getX(), this.getY() + 1.0, this.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    // ambient sound only while surfaced
    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return posture() == Posture.SURFACED ? SoundEvents.RAVAGER_AMBIENT : null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 0.6f + (random.nextFloat() - 0.5f) * 0.1f;
    }

    @Override
    protected float getSoundVolume() {
        return 1.5f;
    }

    // ---- rendering helpers -----------------------------------------------

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // stalk steps play their own sound
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        float scale = this.getScale();
        EntityDimensions dims = this.getType().getDimensions();
        double radius = dims.width() * scale * 0.5 + 8.0;
        return new AABB(
                this.getX() - radius, this.getY() - 1.0, this.getZ() - radius,
                this.getX() + radius, this.getY() + dims.height() * scale + 1.5, this.getZ() + radius);
    }

    // ---- animatable ------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "main", 4, this::mainState));
    }

    /**
     * A changed sequence number forces a reset, so a repeated action id still restarts its
     * animation. An out-of-range id falls back to stalk.
     */
    private PlayState mainState(AnimationState<VoramnesEntity> state) {
        AnimationController<?> controller = state.getController();
        controller.transitionLength(this.entityData.get(DATA_TRANSITION));
        int seq = this.entityData.get(DATA_SEQ);
        if (seq != clientSeq) {
            clientSeq = seq;
            controller.forceAnimationReset();
        }
        int action = getAction();
        if (action < 0 || action >= ANIMS.length) {
            action = ACT_STALK;
        }
        return state.setAndContinue(ANIMS[action]);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ---- inner plumbing --------------------------------------------------

    /** A look control that does nothing; yaw is set by tickTurn only. */
    static final class FixedLookControl extends LookControl {
        FixedLookControl(Mob mob) {
            super(mob);
        }

        @Override
        public void tick() {}
    }

    /**
     * Forge event hooks that keep swallowed prey inside and undamaged by the ground, and keep
     * hidden bodies from being targeted.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        /** Living prey cannot dismount on its own. */
        @SubscribeEvent
        public static void onMount(EntityMountEvent event) {
            if (event.isDismounting()
                    && !event.getLevel().isClientSide()
                    && event.getEntityBeingMounted() instanceof VoramnesEntity voramnes
                    && voramnes.isHoldingPrey()
                    && event.getEntityMounting().isAlive()) {
                event.setCanceled(true);
            }
        }

        // swallowed prey takes no suffocation or cramming damage
        @SubscribeEvent
        public static void onIncomingDamage(LivingAttackEvent event) {
            if (!(event.getEntity().getVehicle() instanceof VoramnesEntity)) {
                return;
            }
            DamageSource source = event.getSource();
            if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING)) {
                event.setCanceled(true);
            }
        }

        /**
         * A Voramnes hidden in the ground cannot be targeted, and swallowed
         * prey can only target the Voramnes holding it.
         */
        @SubscribeEvent
        public static void onChangeTarget(LivingChangeTargetEvent event) {
            LivingEntity target = event.getNewTarget();
            if (target == null || event.getEntity().level().isClientSide()) {
                return;
            }
            if (target instanceof VoramnesEntity voramnes && voramnes.isHiddenInGround()) {
                event.setCanceled(true);
            } else if (event.getEntity().getVehicle() instanceof VoramnesEntity voramnes
                    && target != voramnes) {
                event.setCanceled(true);
            }
        }

        private Events() {}
    }
}
