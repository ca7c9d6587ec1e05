/*
 * Drives a large multipart water mob on the server and animates it on the client. Goals write a
 * movement command for one tick through steer, and travel uses it that same tick in swimTravel,
 * landTravel or sinkTravel, then clears it. aiStep runs the action state machine: tickHunt picks a
 * ram or a grab plan, startAction and endAction switch the synced action, and tickRam, tickGrab
 * and tickDrag follow each action's tick timeline, carrying a caught foe as the only passenger.
 * The animation controller reads the synced action, sequence number, start tick and beached flag,
 * and the body parts are moved to the new pose after every tick.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.Tags;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Bathymnes — a large multipart aquatic predator. It rams boats and swimmers, grabs prey and
 * drags it down while squeezing it, and when stranded in shallow water it crawls back towards
 * deeper water, sweeping foes in front of it.
 */
public class BathymnesEntity extends Monster implements GeoEntity, ParasitizedMob, AquaticOvergrownMob, OvergrownSpawnCheck {

    /**
     * These codes are stored in DATA_ACTION. RAM, GRAB and DRAG count as acting, which stops the
     * hunt and wander goals and lets aiStep advance actionTicks. The two death codes only choose
     * the death animation and the length of the removal delay in tickDeath.
     */
    public static final int ACT_NONE = 0;
    public static final int ACT_RAM = 1;
    public static final int ACT_GRAB = 2;
    public static final int ACT_DRAG = 3;
    public static final int ACT_DEATH = 4;
    public static final int ACT_DEATH_BEACHED = 5;

    /** Animation blend lengths (ticks). */
    public static final int TRANSITION_TICKS = 4;
    public static final int DRAG_TRANSITION_TICKS = 8;

    /** Ram timeline (ticks). */
    public static final int RAM_TICKS = 52;
    /**
     * Measured in actionTicks from the start of the ram: the body tracks the target up to tick 18,
     * holds still afterwards, plays the thrust sound on tick 23 and hits on tick 26. The action
     * ends on tick 52 with a 30-tick cooldown.
     */
    public static final int RAM_TRACK_UNTIL = 18;
    static final int RAM_THRUST_TICK = 23;
    public static final int RAM_HIT_TICK = 26;
    /** Grab timeline (ticks). */
    static final int GRAB_TRACK_UNTIL = 14;
    /**
     * Up to tick 14 the jaws track the target. On tick 18 the grab looks for a foe within reach.
     * If it misses, the action ends on tick 30; if it catches a foe, dragging starts on tick 22.
     */
    public static final int GRAB_HIT_TICK = 18;
    public static final int GRAB_HOLD_TICK = 22;
    public static final int GRAB_TICKS = 30;
    /** Drag rhythm: a squeeze every cycle, the first one after {@code DRAG_FIRST_SQUEEZE} ticks. */
    public static final int DRAG_CYCLE_TICKS = 32;
    /**
     * With the check in tickDrag, squeezes land on drag ticks 15, 47, 79, 111, 143 and 175. The
     * last one falls on the same tick that the 175-tick limit releases the prey.
     */
    public static final int DRAG_FIRST_SQUEEZE = 15;
    /** A drag never lasts longer than this. */
    public static final int DRAG_MAX_TICKS = 175;
    /** Beached cycle and the tick within it at which the sweep strikes. */
    static final int BEACHED_CYCLE_TICKS = 48;
    /**
     * tickBeached subtracts TRANSITION_TICKS before it takes the remainder, so the sweep strikes
     * at beachedTicks 29, 77, 125 and so on.
     */
    static final int BEACHED_SWEEP_AT = 25;
    /** Death sequence lengths, the tick the corpse starts sinking, and the hard cap. */
    static final int DEATH_TICKS = 64;
    static final int DEATH_BEACHED_TICKS = 46;
    /**
     * Compared with f_20919_ in sinkTravel, which tickDeath increments: before tick 20 the corpse
     * only drifts horizontally.
     */
    static final int DEATH_SINK_FROM = 20;
    static final int DEATH_MAX_TICKS = 200;

    /** Movement speeds and movement-speed multipliers. */
    static final double CHASE_SPEED_FACTOR = 0.45;
    static final double WANDER_SPEED_FACTOR = 0.12;
    static final double TRACK_SPEED = 0.15;
    static final double DRAG_DIVE_SPEED = 0.08;
    public static final double CRAWL_SPEED = 0.021;
    /** How fast the swim velocity approaches the desired velocity. */
    static final double SWIM_ACCEL = 0.12;
    /** Turn rates (degrees per tick). */
    static final float SWIM_YAW_TURN = 3.5f;
    static final float SWIM_PITCH_TURN = 2.0f;
    static final float MAX_SWIM_PITCH = 40.0f;
    static final float ACTION_YAW_TURN = 1.5f;
    static final float CRAWL_YAW_TURN = 0.6f;

    /** Cooldowns after an attack ends, and the grab cooldown. */
    static final int COOLDOWN_AFTER_RAM = 30;
    static final int COOLDOWN_AFTER_MISS = 40;
    static final int COOLDOWN_AFTER_DRAG = 60;
    static final int GRAB_COOLDOWN = 200;

    /** Damage taken while holding prey that makes it let go. */
    public static final float BREAK_FREE_DAMAGE = 25.0f;
    /** Ticks the held prey may spend inside a wall before it is released. */
    static final int PREY_IN_WALL_RELEASE = 10;

    /** Squeeze damage as a fraction of attack damage, and air drained per squeeze. */
    static final float BITE_DAMAGE_FACTOR = 0.4f;
    static final int SQUEEZE_AIR_DRAIN = 60;

    /** Beached sweep damage as a fraction of attack damage. */
    static final float BEACHED_SWEEP_FACTOR = 0.5f;
    /** Upward velocity given to whatever the ram hits. */
    static final double RAM_LAUNCH_UP = 0.6;

    /** Submerged-height ratios to become beached / return to swimming, and the enter delay. */
    static final double BEACH_ENTER_RATIO = 0.36;
    /**
     * The two ratios form a hysteresis band. For a body 4 blocks tall, it becomes beached after 10
     * ticks in a row with less than 1.44 blocks submerged, and swims again only once 2.08 blocks
     * are submerged.
     */
    static final double BEACH_EXIT_RATIO = 0.52;
    public static final int BEACH_ENTER_TICKS = 10;
    /** Ticks a target may stay out of water before it is dropped. */
    static final int OUT_OF_WATER_GRACE = 100;
    /** Pursuit ticks without an attack that count as a normal attack for the pacing. */
    static final int PURSUIT_COUNTS_AS_NORMAL = 20 * 5;
    /** A chase plan is re-rolled after this many ticks. */
    static final int PLAN_MAX_TICKS = 200;
    /** Maximum downward floor scan (blocks). */
    static final int FLOOR_SCAN = 24;
    /** Water search radius when beached, and how often it is repeated. */
    static final int WATER_SEARCH_RADIUS = 10;
    static final int WATER_SEARCH_INTERVAL = 40;
    /** Swim animation: minimum speed to count as swimming, and the speed playing at rate 1. */
    static final double SWIM_ANIM_MIN = 0.03;
    static final double SWIM_ANIM_REF = 0.2;

    /** Chase plans. */
    static final int PLAN_RAM = 0;
    static final int PLAN_GRAB = 1;

    /**
     * The action code is set on the server and synced to clients, where mainState chooses the
     * animation from it.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(BathymnesEntity.class, EntityDataSerializers.INT);
    /**
     * Incremented on every startAction, so the client can tell that an action has restarted even
     * when the code stays the same, such as two rams in a row.
     */
    private static final EntityDataAccessor<Integer> DATA_SEQ =
            SynchedEntityData.defineId(BathymnesEntity.class, EntityDataSerializers.INT);
    /**
     * The game time, cast to int, at which the current action started. actionAge uses it, so
     * clients can time the action without counting ticks themselves.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_TIME =
            SynchedEntityData.defineId(BathymnesEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_BEACHED =
            SynchedEntityData.defineId(BathymnesEntity.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("swim");
    private static final RawAnimation RAM = RawAnimation.begin().thenPlayAndHold("ram");
    private static final RawAnimation GRAB = RawAnimation.begin().thenPlayAndHold("grab");
    private static final RawAnimation DRAG = RawAnimation.begin().thenLoop("drag");
    private static final RawAnimation BEACHED = RawAnimation.begin().thenLoop("beached");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation DEATH_BEACHED = RawAnimation.begin().thenPlayAndHold("death_beached");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * One part for each row of BathymnesBody.PARTS. Their ids follow this entity's id directly, as
     * setId assigns.
     */
    private final BathymnesPart[] parts;
    private final SpecialPacing pacing = SpecialPacing.standard();

    @Nullable
    private WaterTargetGoal waterTargetGoal;

    private int actionTicks;
    /**
     * Starting values, so a freshly spawned mob waits 40 ticks before its first attack and 100
     * ticks before it may plan a grab.
     */
    private int attackCooldown = 40;
    private int grabCooldown = 100;
    /**
     * Health lost while holding prey. hurt adds to it, and reaching BREAK_FREE_DAMAGE releases the
     * prey. catchPrey and releasePrey reset it.
     */
    private float holdDamage;
    /**
     * True only inside releaseAll. It makes isHoldingPrey false, so the dismount that
     * ejectPassengers triggers is not cancelled by Events.onMount.
     */
    private boolean releasing;
    private int preyInWallTicks;
    private int lowWaterTicks;
    private int beachedTicks;

    /** Per-tick movement command written by the goals and consumed by {@link #travel}. */
    @Nullable
    private Vec3 steerGoal;
    private double steerSpeed;
    /** Yaw to face this tick, NaN to follow the course. */
    private float steerFaceYaw = Float.NaN;
    private float steerTurn = SWIM_YAW_TURN;
    private boolean steerDirect;
    /**
     * Set by steer and cleared at the end of every travel. A goal that stops calling steer
     * therefore leaves swimTravel with no goal, and the mob coasts to a stop and levels out.
     */
    private boolean steerSet;

    /**
     * The mob's own swim velocity, which eases towards the desired velocity. It is also refreshed
     * from the delta movement on land and on load, so a return to water continues smoothly.
     */
    private Vec3 swimVel = Vec3.ZERO;
    /** Grows while swimming into walls, used to trigger a detour. */
    private int blockedTicks;

    /** The current chase plan and its floor caches. */
    private int planKind = PLAN_RAM;
    private float planYaw;
    /**
     * Starting above PLAN_MAX_TICKS makes the first tickHunt call newPlan at once.
     */
    private int planAge = PLAN_MAX_TICKS + 1;
    private int pursuitTicks;
    /**
     * A single floor-height cache shared by ramOriginFor, grabOriginFor and scanFloorCached. It is
     * rescanned when NaN or when f_19797_ is a multiple of 5, and newPlan resets it to NaN.
     */
    private double planFloor = Double.NaN;
    private double diveFloor = Double.NaN;
    private Vec3 detourGoal = Vec3.ZERO;
    private int detourTicks;

    @Nullable
    private Vec3 crawlTarget;
    private int crawlSearch;

    /** Ignores repeated hits from the same source within one tick (e.g. one hit on several parts). */
    @Nullable
    private DamageSource lastHitSource;
    /**
     * Together with lastHitSource, lets hurt drop a second hit from the identical source object
     * within the same game tick.
     */
    private long lastHitTick = Long.MIN_VALUE;

    /** Client side: last seen action sequence, and swim-animation hysteresis. */
    private int clientSeq;
    private boolean clientSwimming;

    public BathymnesEntity(EntityType<? extends BathymnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward("bathymnes", 60);
        this.lookControl = new FixedLookControl(this);
        this.parts = new BathymnesPart[BathymnesBody.PARTS.length];
        for (int i = 0; i < this.parts.length; i++) {
            // The starting size is the diameter in sixteenths scaled by 2. This equals what
            // positionParts computes at a scale of 2, and positionParts resizes each part on every
            // tick.
            this.parts[i] = new BathymnesPart(this, i, (float) (BathymnesBody.PARTS[i][3] * 2.0 / 16.0));
        }
        // Reserve one contiguous id block for the entity and its parts.
        this.setId(f_19843_.getAndAdd(this.parts.length + 1) + 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base monster attributes with the values MobStats provides under this mob's key.
        return MobStats.apply(Monster.createMonsterAttributes(), "bathymnes");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACT_NONE);
        builder.define(DATA_SEQ, 0);
        builder.define(DATA_ACTION_TIME, 0);
        builder.define(DATA_BEACHED, false);
    }

    @Override
    protected void registerGoals() {
        // Hunting outranks wandering. Retaliation outranks the water-target search for choosing a
        // target. The water goal is kept in a field so targetSearchArea can ask it for its box.
        this.goalSelector.addGoal(1, new HuntGoal(this));
        this.goalSelector.addGoal(5, new WanderGoal(this));
        this.targetSelector.addGoal(1, new OvergrownHurtByTargetGoal(this));
        this.waterTargetGoal = new WaterTargetGoal(this);
        this.targetSelector.addGoal(2, this.waterTargetGoal);
    }

    /** The current target search volume, or null before the goals are registered. */
    @Nullable
    public AABB targetSearchArea() {
        return this.waterTargetGoal == null ? null : this.waterTargetGoal.searchArea();
    }

    // --- Body control: body and head always follow the entity's yaw. ------------------------

    @Override
    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                // Copies the current yaw into f_20883_ and f_20885_ on every client tick, the same
                // fields swimTravel and landTravel set on the server.
                BathymnesEntity.this.f_20883_ = BathymnesEntity.this.getYRot();
                BathymnesEntity.this.f_20885_ = BathymnesEntity.this.getYRot();
            }
        };
    }

    /** A look control that does nothing, so the head never turns on its own. */
    static final class FixedLookControl extends LookControl {
        FixedLookControl(Mob mob) {
            super(mob);
        }

        @Override
        public void tick() {
        }
    }

    // --- Multipart body. ---------------------------------------------------------------------

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    public BathymnesPart[] getBodyParts() {
        return this.parts;
    }

    @Override
    public void setId(int id) {
        // parts is null until the constructor assigns it, so the check covers any call made before
        // that. Part i receives id + i + 1, which matches the block reserved in the constructor.
        super.setId(id);
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i].setId(id + i + 1);
            }
        }
    }

    private void positionParts() {
        double scale = getScale();
        float yRot = getYRot();
        float xRot = getXRot();
        for (int i = 0; i < this.parts.length; i++) {
            double[] p = BathymnesBody.PARTS[i];
            // Diameter in blocks: the sixteenths value times the entity scale, divided by 16. For
            // example, 24 sixteenths at scale 2 gives 3 blocks.
            float diameter = (float) (p[3] * scale / 16.0);
            BathymnesPart part = this.parts[i];
            part.setSize(diameter);
            Vec3 offset = BathymnesBody.toWorld(p[0], p[1], p[2], yRot, xRot, scale);
            double x = getX() + offset.x;
            // Parts are positioned by their feet, so lower by half the size to center them.
            double y = getY() + offset.y - diameter * 0.5;
            double z = getZ() + offset.z;
            // Both sets of previous-position fields are set to the part's current position before
            // it moves. The step recorded for this tick therefore runs from where the part was to
            // where it is placed now.
            part.f_19854_ = part.getX();
            part.f_19855_ = part.getY();
            part.f_19856_ = part.getZ();
            part.xOld = part.getX();
            part.yOld = part.getY();
            part.zOld = part.getZ();
            part.setPos(x, y, z);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Runs after super.tick, so the parts follow the position and rotation reached in this
        // tick's movement.
        positionParts();
    }

    // --- State queries and the action state machine. ----------------------------------------

    public int getAction() {
        return this.entityData.get(DATA_ACTION);
    }

    public boolean isActing() {
        int a = getAction();
        return a == ACT_RAM || a == ACT_GRAB || a == ACT_DRAG;
    }

    public boolean isBeached() {
        return this.entityData.get(DATA_BEACHED);
    }

    /** True while this mob holds prey. */
    public boolean isHoldingPrey() {
        int a = getAction();
        return (a == ACT_GRAB || a == ACT_DRAG) && isVehicle() && !this.releasing;
    }

    public SpecialPacing getSpecialPacing() {
        return this.pacing;
    }

    /** Ticks since the current action started, plus the partial tick. */
    public float actionAge(float partialTick) {
        // Game time is cast to int to match how DATA_ACTION_TIME stores it. The partial tick is
        // then added for smooth client timing.
        return (int) this.level().getGameTime() - this.entityData.get(DATA_ACTION_TIME) + partialTick;
    }

    private void startAction(int action) {
        switch (action) {
            // Rams count as normal attacks for the pacing, and grabs as specials. Drags and deaths
            // leave the pacing as it is.
            case ACT_RAM -> this.pacing.onNormalAttack();
            case ACT_GRAB -> this.pacing.onSpecial();
            default -> { }
        }
        this.entityData.set(DATA_ACTION_TIME, (int) this.level().getGameTime());
        this.entityData.set(DATA_ACTION, action);
        // Resetting actionTicks and pursuitTicks here lets every action timeline start from tick
        // 0, and a new chase start counting again.
        this.entityData.set(DATA_SEQ, this.entityData.get(DATA_SEQ) + 1);
        this.actionTicks = 0;
        this.pursuitTicks = 0;
    }

    private void endAction(int cooldown) {
        this.entityData.set(DATA_ACTION, ACT_NONE);
        this.actionTicks = 0;
        this.attackCooldown = cooldown;
        // Forces a fresh chase plan once the cooldown ends, so the next attack is planned from the
        // current position.
        this.planAge = PLAN_MAX_TICKS + 1;
    }

    @Override
    public void aiStep() {
        // Clients and dead mobs skip the state machine. The server-side logic below runs only
        // while the mob is alive.
        if (this.level().isClientSide() || !isAlive()) {
            super.aiStep();
            return;
        }
        updateBeached();
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.grabCooldown > 0) {
            this.grabCooldown--;
        }
        // Cooldowns count down and the pacing is updated before any action runs, so an action that
        // starts this tick already sees the new values.
        this.pacing.tick(getTarget());

        // Passengers are only allowed while grabbing or dragging.
        if (getAction() != ACT_GRAB && getAction() != ACT_DRAG && isVehicle()) {
            releaseAll();
        }

        // An action in progress takes precedence over beached behaviour. setBeached ends or
        // releases every acting state when the mob becomes beached.
        if (isActing()) {
            this.actionTicks++;
            tickAction();
        } else if (isBeached()) {
            tickBeached();
        }

        super.aiStep();
    }

    // --- Beaching. ---------------------------------------------------------------------------

    /** Submerged-ratio hysteresis with a delay before becoming beached. */
    private void updateBeached() {
        double submerged = getFluidTypeHeight(ForgeMod.WATER_TYPE.get());
        double height = getBbHeight();
        if (!isBeached()) {
            // lowWaterTicks counts consecutive shallow ticks. Any tick with enough water resets
            // it, so brief dips do not beach the mob.
            if (submerged < height * BEACH_ENTER_RATIO) {
                if (++this.lowWaterTicks >= BEACH_ENTER_TICKS) {
                    setBeached(true);
                }
            } else {
                this.lowWaterTicks = 0;
            }
        } else if (submerged >= height * BEACH_EXIT_RATIO) {
            setBeached(false);
        }
    }

    private void setBeached(boolean beached) {
        this.entityData.set(DATA_BEACHED, beached);
        this.lowWaterTicks = 0;
        this.beachedTicks = 0;
        this.crawlSearch = 0;
        this.crawlTarget = null;
        if (beached) {
            // Becoming beached drops held prey and cancels a ram or grab.
            int a = getAction();
            // A drag, or a grab that already caught prey, releases with the drag cooldown. A ram,
            // or a grab that caught nothing, ends as a miss.
            if (a == ACT_DRAG || (a == ACT_GRAB && isVehicle())) {
                releasePrey(false);
            } else if (a == ACT_RAM || a == ACT_GRAB) {
                endAction(COOLDOWN_AFTER_MISS);
            }
        }
    }

    // --- Actions. ----------------------------------------------------------------------------

    private void tickAction() {
        switch (getAction()) {
            case ACT_RAM -> tickRam();
            case ACT_GRAB -> tickGrab();
            case ACT_DRAG -> tickDrag();
            default -> { }
        }
    }

    /** Starts a ram right away, optionally at the given target. */
    public void forceRam(@Nullable LivingEntity target) {
        if (target != null) {
            setTarget(target);
        }
        startRam();
    }

    private void startRam() {
        startAction(ACT_RAM);
        playSound(SoundEvents.ELDER_GUARDIAN_AMBIENT, 2.0f, 0.5f);
    }

    private void tickRam() {
        int t = this.actionTicks;
        LivingEntity target = getTarget();
        // While tracking, the body is steered directly towards the point from which a ram along
        // its current yaw would hit. Turning is 0 here, so the heading is locked during the ram.
        if (t <= RAM_TRACK_UNTIL && target != null && target.isAlive()) {
            steer(ramOriginFor(target, getYRot()), TRACK_SPEED, getYRot(), true, 0.0f);
        } else {
            hold();
        }
        if (t == RAM_THRUST_TICK) {
            playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 2.0f, 0.6f);
        }
        if (t == RAM_HIT_TICK) {
            ramHit();
        }
        if (t >= RAM_TICKS) {
            endAction(COOLDOWN_AFTER_RAM);
        }
    }

    /** The ram hits everything along a capsule in front of the body; boats are smashed. */
    private void ramHit() {
        double scale = getScale();
        float yaw = getYRot();
        Vec3 a = position().add(BathymnesBody.ramHitStart(yaw, scale));
        Vec3 b = position().add(BathymnesBody.ramHitEnd(yaw, scale));
        double radius = BathymnesBody.ramHitRadius(scale);
        // The box around the capsule segment is widened by the radius plus 2, so entities whose
        // centres lie slightly outside still pass the exact distance test in the filter.
        AABB search = new AABB(a, b).inflate(radius + 2.0);

        Set<Entity> hit = new HashSet<>();
        boolean smash = false;
        for (Boat boat : level().getEntitiesOfClass(Boat.class, search,
                boat -> boat.isAlive()
                        && BathymnesBody.segmentDistance(center(boat), a, b) <= radius + boat.getBbWidth() * 0.5)) {
            List<Entity> riders = new ArrayList<>(boat.getPassengers());
            // Boats take 1000 damage. smash becomes true if any boat did not survive, which adds
            // the breaking sound. The riders are copied first, because a destroyed boat loses its
            // passengers.
            boat.hurt(damageSources().mobAttack(this), 1000.0f);
            smash |= !boat.isAlive();
            for (Entity rider : riders) {
                // Hostile riders are struck once; everything else is only launched.
                if (rider instanceof LivingEntity living && isFoe(living) && hit.add(living)) {
                    strike(living);
                } else {
                    launch(rider);
                }
            }
        }

        // Foes outside boats are hit here. The shared set keeps boat riders from being struck a
        // second time.
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, search,
                living -> isFoe(living)
                        && BathymnesBody.segmentDistance(center(living), a, b)
                                <= radius + living.getBbWidth() * 0.5)) {
            if (hit.add(living)) {
                strike(living);
            }
        }

        if (level() instanceof ServerLevel server) {
            // Bubbles along the swept segment and a splash at its end.
            for (int i = 0; i <= 6; i++) {
                Vec3 p = a.lerp(b, i / 6.0);
                server.sendParticles(ParticleTypes.BUBBLE, p.x, p.y, p.z, 6, 0.4, 0.4, 0.4, 0.05);
            }
            server.sendParticles(ParticleTypes.SPLASH, b.x, b.y, b.z, 30, 1.0, 0.3, 1.0, 0.2);
        }
        level().playSound(null, b.x, b.y, b.z, SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 2.0f, 0.6f);
        if (smash) {
            level().playSound(null, b.x, b.y, b.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                    SoundSource.HOSTILE, 1.5f, 0.8f);
        }
    }

    /** A melee hit followed by a launch. */
    private void strike(LivingEntity foe) {
        doHurtTarget(foe);
        launch(foe);
    }

    private void launch(Entity entity) {
        Vec3 forward = BathymnesBody.forward(getYRot());
        // Pushes the entity against BathymnesBody.forward(yaw) at 0.3 and lifts it by 0.6, adding
        // to its current motion.
        entity.setDeltaMovement(entity.getDeltaMovement().add(-forward.x * 0.3, RAM_LAUNCH_UP, -forward.z * 0.3));
        entity.f_19864_ = true;
    }

    /** Whether a ram from the current pose would reach {@code target} (its boat if it rides one),
     *  with a 0.2 block margin. */
    boolean ramWouldHit(LivingEntity target) {
        double scale = getScale();
        float yaw = getYRot();
        Vec3 a = position().add(BathymnesBody.ramHitStart(yaw, scale));
        Vec3 b = position().add(BathymnesBody.ramHitEnd(yaw, scale));
        // Boat riders are measured by their boat, which matches ramHit striking the boat's riders
        // through the boat. The 0.2 margin makes the planner start a ram only when it is slightly
        // inside reach.
        Entity hit = target.getVehicle() instanceof Boat boat ? boat : target;
        return BathymnesBody.segmentDistance(center(hit), a, b)
                <= BathymnesBody.ramHitRadius(scale) + hit.getBbWidth() * 0.5 - 0.2;
    }

    /** Where the body has to be for a ram along {@code yaw} to hit {@code target}; the floor
     *  under the ram is rescanned every 5 ticks. */
    public Vec3 ramOriginFor(LivingEntity target, float yaw) {
        Vec3 aim = aimPoint(target);
        Vec3 forward = BathymnesBody.forward(yaw);
        // The floor is scanned this far past the aim point along the ram direction. At scale 2
        // that is about 3 blocks. The scan starts from the lower of the aim height and one block
        // above the body.
        double reach = 24.055 * getScale() / 16.0;
        if (Double.isNaN(this.planFloor) || this.f_19797_ % 5 == 0) {
            this.planFloor = scanFloor(aim.x + forward.x * reach, Math.min(aim.y, getY() + 1.0),
                    aim.z + forward.z * reach);
        }
        // The origin keeps the body 0.2 above the cached floor height.
        return BathymnesBody.ramOrigin(aim, yaw, getScale(), this.planFloor + 0.2);
    }

    private void startGrab() {
        startAction(ACT_GRAB);
        // The long grab cooldown starts as soon as the grab begins, whether or not it catches
        // anything.
        this.grabCooldown = GRAB_COOLDOWN;
        playSound(SoundEvents.SQUID_SQUIRT, 2.0f, 0.5f);
    }

    private void tickGrab() {
        int t = this.actionTicks;
        // Before a catch, the jaws turn towards the target at ACTION_YAW_TURN while tracking.
        // After tick 18 with no catch, the grab runs out as a miss on tick 30.
        if (getFirstPassenger() == null) {
            LivingEntity target = getTarget();
            if (t <= GRAB_TRACK_UNTIL && target != null && target.isAlive()) {
                float face = yawTo(target);
                steer(grabOriginFor(target, face), TRACK_SPEED, face, true, ACTION_YAW_TURN);
            } else {
                hold();
            }
            if (t == GRAB_HIT_TICK) {
                LivingEntity prey = findGrabbable();
                if (prey != null && catchPrey(prey)) {
                    return;
                }
            }
            if (t >= GRAB_TICKS) {
                endAction(COOLDOWN_AFTER_MISS);
            }
            return;
        }
        // Prey caught: hold still until the clamp closes, then start dragging.
        hold();
        // A catch on tick 18 is followed by a hold until tick 22. startAction then resets
        // actionTicks to 0 for the drag timeline, and the dive floor is marked for a fresh scan.
        if (t >= GRAB_HOLD_TICK) {
            startAction(ACT_DRAG);
            this.diveFloor = Double.NaN;
        }
    }

    /** The foe within reach of the jaws: the current target if it is in reach, else the closest. */
    @Nullable
    private LivingEntity findGrabbable() {
        double scale = getScale();
        Vec3 jaw = position().add(BathymnesBody.grabPoint(getYRot(), scale));
        double radius = BathymnesBody.grabHitRadius(scale);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(jaw, jaw).inflate(radius + 2.0),
                candidate -> isFoe(candidate) && canCarry(candidate))) {
            // Distance is measured from the foe's centre less half its width. A wide foe can
            // therefore be caught even when its centre is beyond the radius.
            double dist = center(living).distanceTo(jaw) - living.getBbWidth() * 0.5;
            if (dist > radius) {
                continue;
            }
            // The current target is taken at once if it is within reach; otherwise the closest foe
            // found so far wins.
            if (living == getTarget()) {
                return living;
            }
            if (dist < bestDist) {
                bestDist = dist;
                best = living;
            }
        }
        return best;
    }

    private boolean catchPrey(LivingEntity prey) {
        // A foe that cannot be carried, or whose riding is refused, is not caught, and tickGrab
        // goes on towards a miss.
        if (canCarry(prey) && prey.startRiding(this, true)) {
            this.holdDamage = 0.0f;
            this.preyInWallTicks = 0;
            this.releasing = false;
            playSound(SoundEvents.GENERIC_SPLASH, 1.6f, 0.6f);
            return true;
        }
        return false;
    }

    /** Catches {@code prey} right away and starts dragging it; false if it can't be carried. */
    public boolean forceGrab(LivingEntity prey) {
        if (!catchPrey(prey)) {
            return false;
        }
        // Skips the grab timeline and goes straight into the drag timeline at tick 0.
        startAction(ACT_DRAG);
        this.diveFloor = Double.NaN;
        return true;
    }

    private void tickDrag() {
        if (getFirstPassenger() instanceof LivingEntity prey && prey.isAlive()
                && (!(prey instanceof Player player) || !player.isCreative() && !player.isSpectator())) {
            int t = this.actionTicks;
            // The dive height is recomputed on the first drag tick and every 10 ticks after it. In
            // between, the body is steered straight down towards that height.
            if (Double.isNaN(this.diveFloor) || t % 10 == 0) {
                this.diveFloor = diveTargetY(prey);
            }
            steer(new Vec3(getX(), this.diveFloor, getZ()), DRAG_DIVE_SPEED, getYRot(), true, 0.0f);
            // Prey stuck inside blocks for 10 ticks in a row is released. Any tick out of the wall
            // resets the count.
            if (prey.isInWall()) {
                if (++this.preyInWallTicks >= PREY_IN_WALL_RELEASE) {
                    releasePrey(false);
                    return;
                }
            } else {
                this.preyInWallTicks = 0;
            }
            // The test (t - 15) % 32 == 0 gives a squeeze every 32 ticks from tick 15. A squeeze
            // that kills the prey releases the body at once.
            if (t >= DRAG_FIRST_SQUEEZE && (t - DRAG_FIRST_SQUEEZE) % DRAG_CYCLE_TICKS == 0) {
                squeeze(prey);
                if (!prey.isAlive()) {
                    releasePrey(false);
                    return;
                }
            }
            if (t >= DRAG_MAX_TICKS) {
                releasePrey(false);
            }
            return;
        }
        releasePrey(false);
    }

    /** The height to dive to, keeping both the body and the held prey above the floor. */
    private double diveTargetY(LivingEntity prey) {
        // hang is how far the prey hangs below the body. The target height keeps the body 0.3
        // above its own floor, and places it so the prey stays 0.15 above the floor under the
        // prey.
        double hang = 0.8 * getScale() / 16.0 - 0.6 * prey.getBbHeight();
        return Math.max(scanFloor(getX(), getY() + 0.5, getZ()) + 0.3,
                scanFloor(prey.getX(), prey.getY() + 0.5, prey.getZ()) + 0.15 - hang);
    }

    private void squeeze(LivingEntity prey) {
        // The invulnerability timer is cleared first, so a squeeze is not swallowed by cooldown
        // frames from an earlier hit. The air drop of 60 per squeeze never goes below -19.
        prey.invulnerableTime = 0;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * BITE_DAMAGE_FACTOR;
        prey.hurt(damageSources().mobAttack(this), damage);
        prey.setAirSupply(Math.max(-19, prey.getAirSupply() - SQUEEZE_AIR_DRAIN));
        playSound(SoundEvents.EVOKER_FANGS_ATTACK, 1.2f, 0.6f);
        if (level() instanceof ServerLevel server) {
            Vec3 c = center(prey);
            server.sendParticles(ParticleTypes.BUBBLE, c.x, c.y, c.z, 16, 0.3, 0.4, 0.3, 0.1);
            server.sendParticles(ParticleTypes.DAMAGE_INDICATOR, c.x, c.y, c.z, 3, 0.2, 0.2, 0.2, 0.1);
        }
    }

    /** Lets go of the prey, pushes it away and ends the action; breaking free costs a longer cooldown. */
    private void releasePrey(boolean brokeFree) {
        Entity prey = getFirstPassenger();
        // The passenger is read before releaseAll, because afterwards the mob has none to push.
        releaseAll();
        if (prey != null) {
            Vec3 forward = BathymnesBody.forward(getYRot());
            prey.setDeltaMovement(forward.x * 0.3, 0.3, forward.z * 0.3);
            prey.f_19864_ = true;
        }
        this.holdDamage = 0.0f;
        // Breaking free leaves an 80-tick cooldown, and other releases leave the 60-tick drag
        // cooldown.
        endAction(brokeFree ? 80 : COOLDOWN_AFTER_DRAG);
    }

    private void releaseAll() {
        // The flag is set only around ejectPassengers, so the dismount is not blocked by the hold
        // check.
        this.releasing = true;
        ejectPassengers();
        this.releasing = false;
    }

    /** Non-boss entities small enough to carry, not carrying anything and riding nothing but a boat. */
    static boolean canCarry(LivingEntity entity) {
        // Width up to 1.4 and height up to 2.4. Mobs carrying a rider, and riders of anything
        // except a boat, are refused.
        return !entity.getType().is(Tags.EntityTypes.BOSSES) && entity.getBbWidth() <= 1.4f
                && entity.getBbHeight() <= 2.4f && !entity.isVehicle()
                && (!entity.isPassenger() || entity.getVehicle() instanceof Boat);
    }

    private void tickBeached() {
        this.beachedTicks++;
        // The water search runs on the first beached tick and then every 40 ticks. crawlTarget is
        // null when no water was found, and landTravel then stays still.
        if (--this.crawlSearch <= 0) {
            this.crawlTarget = findWater();
            this.crawlSearch = WATER_SEARCH_INTERVAL;
        }
        // beachedTicks counts from setBeached(true), which resets it. The offset accounts for the
        // animation blend time.
        int t = this.beachedTicks - TRANSITION_TICKS;
        if (t > 0 && t % BEACHED_CYCLE_TICKS == BEACHED_SWEEP_AT) {
            playSound(SoundEvents.ELDER_GUARDIAN_FLOP, 1.2f, 0.6f);
            beachedSweep();
        }
    }

    /** Hits foes in a box in front of the body and knocks them away. */
    private void beachedSweep() {
        double r = getScale() / 2.0;
        Vec3 forward = BathymnesBody.forward(getYRot());
        // r is half the scale. The box centre lies 3.75 r ahead and 0.8 r up, and the box spreads
        // 3 r sideways and forwards and 1.8 r up and down.
        Vec3 mid = position().add(forward.scale(3.75 * r)).add(0.0, 0.8 * r, 0.0);
        AABB box = new AABB(mid, mid).inflate(3.0 * r, 1.8 * r, 3.0 * r);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * BEACHED_SWEEP_FACTOR;
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
            Vec3 rel = living.position().subtract(position());
            double along = rel.x * forward.x + rel.z * forward.z;
            double side = Math.abs(rel.x * -forward.z + rel.z * forward.x);
            // A foe is hit when its forward distance lies between 1.5 r and 6 r and its side
            // offset is at most 2.6 r plus half its width. At scale 2 the forward band runs from
            // 1.5 to 6 blocks.
            if (!(along < 1.5 * r) && !(along > 6.0 * r) && !(side > 2.6 * r + living.getBbWidth() * 0.5)) {
                living.hurt(damageSources().mobAttack(this), damage);
                living.knockback(0.6, -forward.x, -forward.z);
            }
        }
    }

    /** The nearest water around the body, preferring water with more water below it. */
    @Nullable
    private Vec3 findWater() {
        BlockPos origin = blockPosition();
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        int r = WATER_SEARCH_RADIUS;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Every second column within a radius-10 circle is sampled, and the mob's own column is
        // skipped.
        for (int dx = -r; dx <= r; dx += 2) {
            for (int dz = -r; dz <= r; dz += 2) {
                int distSq = dx * dx + dz * dz;
                if (distSq > r * r || distSq == 0) {
                    continue;
                }
                // Each column is tested at the feet level first, then one below, one above and two
                // below. The first water found ends the column.
                for (int dy : new int[] {0, -1, 1, -2}) {
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (!level().getFluidState(cursor).is(FluidTags.WATER)) {
                        continue;
                    }
                    // Water with more water under it scores 12 lower. For example, a spot at dx 4,
                    // dz 0 with water below scores 16 - 12 = 4 and beats a spot at dx 2, dz 2
                    // scoring 8.
                    double score = distSq
                            - (level().getFluidState(cursor.move(0, -1, 0)).is(FluidTags.WATER) ? 12.0 : 0.0);
                    if (score < bestScore) {
                        bestScore = score;
                        best = new Vec3(origin.getX() + dx + 0.5, origin.getY() + dy, origin.getZ() + dz + 0.5);
                    }
                    break;
                }
            }
        }
        return best;
    }

    // --- Chase planning. ---------------------------------------------------------------------

    void tickHunt(LivingEntity target) {
        double scale = getScale();
        double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * CHASE_SPEED_FACTOR;
        Vec3 aim = aimPoint(target);

        // During the cooldown, the goal sits 9 s ahead of the target along planYaw and 4 s below
        // it, but at least 0.5 above the cached floor. At scale 2, s is 1.
        if (this.attackCooldown > 0) {
            // While cooling down, keep a distance ahead of and below the target, above the floor.
            Vec3 forward = BathymnesBody.forward(this.planYaw);
            double s = scale / 2.0;
            Vec3 goal = aim.add(forward.scale(9.0 * s)).subtract(0.0, 4.0 * s, 0.0);
            goal = new Vec3(goal.x, Math.max(goal.y, scanFloorCached(goal) + 0.5), goal.z);
            steer(goal, speed * 0.6, Float.NaN, false, SWIM_YAW_TURN);
            return;
        }

        // planAge grows each hunting tick, so a plan is re-rolled after 200 ticks. endAction and
        // HuntGoal.start force an earlier plan.
        if (++this.planAge > PLAN_MAX_TICKS) {
            newPlan(target);
        }
        if (this.detourTicks > 0) {
            this.detourTicks--;
            steer(this.detourGoal, speed * 0.6, Float.NaN, false, SWIM_YAW_TURN);
            return;
        }
        // swimTravel raises blockedTicks on each horizontal collision and lowers it otherwise.
        // More than 40 starts a 30-tick detour to a point 6 blocks to one side and 3 up.
        if (this.blockedTicks > 40) {
            // Stuck against a wall: swim sideways and up for a while.
            this.blockedTicks = 0;
            Vec3 forward = BathymnesBody.forward(getYRot() + (this.random.nextBoolean() ? 90f : -90f));
            this.detourGoal = position().add(forward.scale(6.0)).add(0.0, 3.0, 0.0);
            this.detourTicks = 30;
            return;
        }

        // An attack starts only while in water, and only once the pose test says the attack would
        // connect. Until then the body keeps steering towards the plan's origin point.
        if (this.planKind == PLAN_GRAB) {
            float face = yawTo(target);
            steer(grabOriginFor(target, face), speed, face, false, SWIM_YAW_TURN);
            if (isInWater() && grabWouldHit(target)) {
                startGrab();
                return;
            }
        } else {
            steer(ramOriginFor(target, this.planYaw), speed, Float.NaN, false, SWIM_YAW_TURN);
            if (isInWater() && ramWouldHit(target)) {
                startRam();
                return;
            }
        }

        // A long pursuit without an attack counts as a normal attack for the pacing.
        if (++this.pursuitTicks >= PURSUIT_COUNTS_AS_NORMAL) {
            this.pursuitTicks = 0;
            this.pacing.onNormalAttack();
        }
    }

    private void newPlan(LivingEntity target) {
        this.planAge = 0;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Within 2 blocks horizontally of the target, the current yaw is kept, because the
        // direction to the target is unreliable that close.
        this.planYaw = dx * dx + dz * dz > 4.0 ? yawTo(target) : getYRot();
        // A grab plan needs the grab cooldown done, a target that can be carried with deep enough
        // water, and a successful pacing roll. Otherwise the plan is a ram.
        this.planKind = (this.grabCooldown <= 0 && grabFeasible(target) && this.pacing.roll(this.random))
                ? PLAN_GRAB : PLAN_RAM;
        this.planFloor = Double.NaN;
    }

    /** Where the body has to be for the jaws to reach {@code target} when facing {@code yaw};
     *  the floor is rescanned every 5 ticks. */
    Vec3 grabOriginFor(LivingEntity target, float yaw) {
        Vec3 aim = center(target);
        Vec3 ofs = BathymnesBody.grabPoint(yaw, getScale());
        if (Double.isNaN(this.planFloor) || this.f_19797_ % 5 == 0) {
            // The floor is scanned under the point where the body's origin will be, which is the
            // aim point less the jaw offset.
            this.planFloor = scanFloor(aim.x - ofs.x, Math.min(aim.y, getY() + 1.0), aim.z - ofs.z);
        }
        return BathymnesBody.grabOrigin(aim, yaw, getScale(), this.planFloor + 0.2);
    }

    /** A grab is only planned for carriable targets with enough water below them. */
    boolean grabFeasible(LivingEntity target) {
        if (!canCarry(target)) {
            return false;
        }
        Vec3 aim = center(target);
        double diveable = 32.0 * getScale() / 16.0;
        // The target's centre must sit at least 32 sixteenths of scale above the floor plus 0.2.
        // At scale 2 that means 4 blocks of depth below it.
        return aim.y - diveable >= scanFloor(aim.x, aim.y, aim.z) + 0.2;
    }

    /** Whether the target is in front (within 25°), carriable and within reach of the jaws. */
    boolean grabWouldHit(LivingEntity target) {
        // Mth.wrapDegrees keeps the angle difference within -180 to 180, so a target at 350°
        // against a yaw of 10° counts as 20° off.
        if (Math.abs(Mth.wrapDegrees(yawTo(target) - getYRot())) > 25.0f || !canCarry(target)) {
            return false;
        }
        double scale = getScale();
        Vec3 jaw = position().add(BathymnesBody.grabPoint(getYRot(), scale));
        return center(target).distanceTo(jaw) - target.getBbWidth() * 0.5
                <= BathymnesBody.grabHitRadius(scale) - 0.2;
    }

    private double scanFloorCached(Vec3 point) {
        if (Double.isNaN(this.planFloor) || this.f_19797_ % 5 == 0) {
            // The scan starts 4 blocks above the point, so a goal that sits below a ledge still
            // finds the ledge top.
            this.planFloor = scanFloor(point.x, point.y + 4.0, point.z);
        }
        return this.planFloor;
    }

    /** Top of the first solid block at or below the point, scanning at most {@code FLOOR_SCAN} blocks. */
    double scanFloor(double x, double y, double z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                Mth.floor(x), Mth.floor(y), Mth.floor(z));
        for (int i = 0; i < FLOOR_SCAN; i++) {
            // Any block with a collision shape counts as floor, and the top of that block is
            // returned.
            if (!level().getBlockState(cursor).getCollisionShape(level(), cursor).isEmpty()) {
                return cursor.getY() + 1.0;
            }
            cursor.move(0, -1, 0);
        }
        // With no floor within 24 blocks, the height 24 below the start block is returned. For y
        // 63.7 that is 39.
        return Mth.floor(y) - FLOOR_SCAN;
    }

    // --- Steering. ---------------------------------------------------------------------------

    /**
     * Sets this tick's movement goal; {@link #travel} applies it. Direct mode moves straight to the
     * goal; course mode turns towards it and swims along the facing, blended towards the goal.
     */
    void steer(@Nullable Vec3 goal, double speed, float face, boolean direct, float turn) {
        // Only stores the command. The last call before travel wins, and the command lasts one
        // tick.
        this.steerGoal = goal;
        this.steerSpeed = speed;
        this.steerFaceYaw = face;
        this.steerDirect = direct;
        this.steerTurn = turn;
        this.steerSet = true;
    }

    private void hold() {
        // Direct mode towards the current position at speed 0 and turn 0, which lets the swim
        // velocity decay while the facing and yaw stay fixed.
        steer(position(), 0.0, getYRot(), true, 0.0f);
    }

    // --- Movement. ---------------------------------------------------------------------------

    @Override
    public void travel(Vec3 input) {
        // When the movement is not computed locally, the normal movement code handles it.
        if (!isControlledByLocalInstance()) {
            super.travel(input);
            return;
        }
        try {
            if (isDeadOrDying()) {
                // A corpse in water sinks unless the mob died beached. A beached corpse uses
                // normal land movement with no input.
                if (isInWater() && getAction() != ACT_DEATH_BEACHED) {
                    sinkTravel();
                    calculateEntityAnimation(false);
                } else {
                    super.travel(Vec3.ZERO);
                }
                return;
            }
            if (!isBeached() && isInWater()) {
                swimTravel();
                calculateEntityAnimation(false);
            } else {
                landTravel();
            }
        } finally {
            // The finally block clears the command even on an early return, so a command never
            // carries over into the next tick.
            this.steerSet = false;
        }
    }

    private void swimTravel() {
        float yaw = getYRot();
        float pitch = getXRot();
        Vec3 desired = Vec3.ZERO;

        // No command this tick means no desired velocity, and the pitch levels out slowly.
        Vec3 goal = this.steerSet ? this.steerGoal : null;
        if (goal != null) {
            Vec3 to = goal.subtract(position());
            double dist = to.length();
            if (this.steerDirect) {
                if (!Float.isNaN(this.steerFaceYaw)) {
                    yaw = Mth.approachDegrees(yaw, this.steerFaceYaw, this.steerTurn);
                }
                pitch = Mth.approach(pitch, 0.0f, SWIM_PITCH_TURN * 1.5f);
                if (dist > 0.05 && this.steerSpeed > 0.0) {
                    // Direct speed is the smaller of the command speed and a quarter of the
                    // distance, which slows the mob near the goal. At 0.15 speed and 0.4 blocks
                    // away it moves 0.1 per tick.
                    desired = to.scale(Math.min(this.steerSpeed, dist * 0.25) / dist);
                }
            } else if (dist > 0.3) {
                double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
                // The yaw towards the goal is taken only when it is more than 0.5 horizontally
                // away. Straight up or down, the mob keeps its current yaw.
                float want = horiz > 0.5 ? (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0f : yaw;
                if (!Float.isNaN(this.steerFaceYaw) && dist < 3.0) {
                    want = this.steerFaceYaw; // close to the goal: take the requested facing
                }
                // A horizontal distance below 1 is treated as 1, so steep goals do not flip the
                // pitch. The result stays within ±40°.
                float wantPitch = Mth.clamp(
                        (float) (-Mth.atan2(to.y, Math.max(horiz, 1.0)) * Mth.RAD_TO_DEG), -MAX_SWIM_PITCH, MAX_SWIM_PITCH);
                yaw = Mth.approachDegrees(yaw, want, this.steerTurn);
                pitch = Mth.approachDegrees(pitch, wantPitch, SWIM_PITCH_TURN);
                // The speed is capped by the distance. At 2 blocks the cap is 0.19. It is then
                // scaled by the cosine of the heading error, with a floor of 0.25; 60° off halves
                // it.
                double speed = Math.min(this.steerSpeed, 0.03 + dist * 0.08)
                        * Mth.clamp(Math.cos(Mth.wrapDegrees(want - yaw) * (float) (Math.PI / 180)), 0.25, 1.0);
                Vec3 fwd = Vec3.directionFromRotation(pitch, yaw);
                double seek = dist < 4.0 ? 0.6 : 0.15; // steer more directly at the goal when close
                // The facing direction is blended with the direct line to the goal: 60% towards
                // the goal within 4 blocks, otherwise 15%.
                desired = fwd.scale(1.0 - seek).add(to.scale(seek / dist)).normalize().scale(speed);
            }
        } else {
            pitch = Mth.approach(pitch, 0.0f, SWIM_PITCH_TURN * 0.75f);
        }

        // Don't swim upwards out of the water.
        if (desired.y > 0.0
                && !level().getFluidState(BlockPos.containing(getX(), getY() + getBbHeight() + 0.2, getZ()))
                        .is(FluidTags.WATER)) {
            desired = new Vec3(desired.x, 0.0, desired.z);
        }

        // The velocity closes 12% of the gap each tick. Going from rest to a desired 0.2, it
        // reaches 0.024 after one tick and about 0.11 after 6.
        this.swimVel = this.swimVel.add(desired.subtract(this.swimVel).scale(SWIM_ACCEL));
        setYRot(yaw);
        setXRot(pitch);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        setDeltaMovement(this.swimVel);
        move(MoverType.SELF, this.swimVel);
        // A horizontal bump cuts the horizontal swim speed to 30%, so the mob does not grind along
        // the wall.
        if (this.horizontalCollision) {
            this.swimVel = new Vec3(this.swimVel.x * 0.3, this.swimVel.y, this.swimVel.z * 0.3);
            this.blockedTicks++;
        } else {
            this.blockedTicks = Math.max(0, this.blockedTicks - 1);
        }
        if (this.f_19863_) {
            this.swimVel = new Vec3(this.swimVel.x, 0.0, this.swimVel.z);
        }
        // Set again after the collision changes, so the stored delta movement matches swimVel.
        setDeltaMovement(this.swimVel);
    }

    /**
     * Movement on land: turns slowly towards the crawl target and only crawls forward while facing
     * within 45° of it; gravity is left to vanilla travel.
     */
    private void landTravel() {
        float yaw = getYRot();
        Vec3 move = getDeltaMovement();
        Vec3 to = this.crawlTarget == null ? null : this.crawlTarget.subtract(position());
        // The mob crawls only towards a target more than 1 block away horizontally, and never
        // during an action. Otherwise the horizontal motion is zeroed and the falling speed kept.
        if (to != null && !isActing() && to.horizontalDistanceSqr() > 1.0) {
            float want = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0f;
            yaw = Mth.approachDegrees(yaw, want, CRAWL_YAW_TURN);
            boolean facing = Math.abs(Mth.wrapDegrees(want - yaw)) < 45.0f;
            Vec3 fwd = BathymnesBody.forward(yaw);
            // Crawl speed scales with half the scale, so at scale 2 it is 0.021 per tick. It is
            // zero while the mob is still turning towards the water.
            double speed = facing ? CRAWL_SPEED * getScale() / 2.0 : 0.0;
            setDeltaMovement(fwd.x * speed, move.y, fwd.z * speed);
        } else {
            setDeltaMovement(0.0, move.y, 0.0);
        }
        setYRot(yaw);
        setXRot(Mth.approach(getXRot(), 0.0f, SWIM_PITCH_TURN * 1.5f));
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        // Normal movement with no input applies gravity and moves the body using the delta
        // movement set above.
        super.travel(Vec3.ZERO);
        this.swimVel = getDeltaMovement();
    }

    /** The corpse drifts to a stop, then sinks after {@code DEATH_SINK_FROM} ticks. */
    private void sinkTravel() {
        Vec3 move = getDeltaMovement();
        // Horizontal motion decays by 20% each tick. From death tick 20, the falling speed grows
        // by 0.01 per tick up to 0.2.
        double fall = this.f_20919_ < DEATH_SINK_FROM ? 0.0 : Math.max(move.y - 0.01, -0.2);
        Vec3 sink = new Vec3(move.x * 0.8, fall, move.z * 0.8);
        setXRot(Mth.approach(getXRot(), 0.0f, SWIM_PITCH_TURN * 1.5f));
        setDeltaMovement(sink);
        move(MoverType.SELF, sink);
        if (this.f_19863_) {
            sink = new Vec3(sink.x, 0.0, sink.z);
        }
        setDeltaMovement(sink);
    }

    @Override
    public boolean isPushedByFluid() {
        // Currents do not move this mob; its movement comes only from travel.
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean onClimbable() {
        return false;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    // --- Combat, damage, death. --------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Accept each damage source only once per tick.
        if (!level().isClientSide()) {
            long gameTick = level().getGameTime();
            // Compared by identity. A damage source hitting several parts arrives as one object
            // and is counted once, while the first hit of each tick still goes through.
            if (gameTick == this.lastHitTick && source == this.lastHitSource) {
                return false;
            }
            this.lastHitTick = gameTick;
            this.lastHitSource = source;
        }
        float before = getHealth();
        boolean acted = super.hurt(source, amount);
        // The health actually lost is measured, so armour and resistance count. Once 25 health has
        // been lost while holding, the prey breaks free, unless the mob died and die releases it
        // instead.
        if (acted && !level().isClientSide() && isHoldingPrey()) {
            float dealt = Math.max(0.0f, before - getHealth());
            this.holdDamage += dealt;
            if (this.holdDamage >= BREAK_FREE_DAMAGE && isAlive()) {
                releasePrey(true);
            }
        }
        return acted;
    }

    @Override
    public void die(DamageSource source) {
        // super.die can run more than once. firstDeath makes sure the death action and the release
        // happen only on the first death.
        boolean firstDeath = !this.dead;
        super.die(source);
        if (this.dead && firstDeath) {
            if (!level().isClientSide()) {
                startAction(isBeached() ? ACT_DEATH_BEACHED : ACT_DEATH);
            }
            releaseAll();
        }
    }

    @Override
    protected void tickDeath() {
        // f_20919_ is incremented on both sides before the early return, so sinkTravel reads the
        // same count on the client.
        this.f_20919_++;
        if (level().isClientSide() || isRemoved()) {
            return;
        }
        boolean beachedDeath = getAction() == ACT_DEATH_BEACHED;
        int death = beachedDeath ? DEATH_BEACHED_TICKS : DEATH_TICKS;
        // A corpse still sinking freely through water is only removed once it settles, or at the cap.
        boolean settled = beachedDeath || onGround() || !isInWater() || this.f_201939_;
        // The normal death length applies only once the corpse is settled. A body still sinking
        // freely stays until it settles or until tick 200.
        if (this.f_20919_ >= death && settled || this.f_20919_ >= DEATH_MAX_TICKS) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // --- Riding and carrying prey. -----------------------------------------------------------

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        double scaleF = getScale();
        // The prey's torso offset depends on whether the action is a drag and how old the action
        // is, so the prey follows the grab and drag poses.
        double[] prey = BathymnesBody.preyTorso(getAction() == ACT_DRAG, actionAge(0.0f),
                GRAB_HIT_TICK, GRAB_HOLD_TICK, DRAG_TRANSITION_TICKS);
        Vec3 ofs = BathymnesBody.toWorld(0.0, prey[1], -prey[0], getYRot(), getXRot(), scaleF);
        // The passenger is lowered by 0.6 of its height, the same hang used in diveTargetY, so its
        // torso rather than its feet sits at the jaw point.
        double y = ofs.y - 0.6 * passenger.getBbHeight() + passenger.getVehicleAttachmentPoint(this).y;
        return new Vec3(ofs.x, y, ofs.z);
    }

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        // No passenger controls the mob; its movement always comes from its own goals.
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

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // At most one passenger, so at most one prey is held at a time.
        return getPassengers().isEmpty();
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // A prey released in open space stays where it is instead of being moved to a standard
        // dismount spot.
        if (level().noCollision(passenger, passenger.getBoundingBox())) {
            return passenger.position();
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    // --- Target rules. -----------------------------------------------------------------------

    /** Living, not itself, not its own passenger, not an armor stand, not a creative or spectator
     *  player, and either the current target or prey. */
    public boolean isFoe(LivingEntity entity) {
        // Cheap exclusions come first. The held prey is never a foe, so ram and grab searches skip
        // it.
        if (entity == this || !entity.isAlive() || entity.getVehicle() == this || entity instanceof ArmorStand) {
            return false;
        }
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (entity == getTarget()) {
            return true;
        }
        return isPrey(this, entity);
    }

    /** Prey for {@code hunter}: anything but armor stands that Predation lets it attack. */
    public static boolean isPrey(LivingEntity hunter, LivingEntity entity) {
        return !(entity instanceof ArmorStand)
                && Predation.isInvaderTarget(hunter, entity);
    }

    /** The point to attack: the boat's center for boat riders, otherwise the target's center. */
    public static Vec3 aimPoint(LivingEntity target) {
        if (target.getVehicle() instanceof Boat boat) {
            // Boat riders are aimed at through the boat's centre, which is also where the ram's
            // distance test measures.
            return center(boat);
        }
        return center(target);
    }

    static Vec3 center(Entity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /** Boat riders count as in water if the boat is in water or there is water at or below it. */
    static boolean inWaterForHunt(LivingEntity target) {
        if (target.getVehicle() instanceof Boat boat) {
            // A boat counts when it is in water, or when its block or the block below holds water.
            if (boat.isInWater()) {
                return true;
            }
            BlockPos feet = boat.blockPosition();
            return boat.level().getFluidState(feet).is(FluidTags.WATER)
                    || boat.level().getFluidState(feet.below()).is(FluidTags.WATER);
        }
        return AquaticOvergrownMob.inWaterOrAtSurface(target);
    }

    /** Yaw from this entity towards {@code entity}. */
    private float yawTo(Entity entity) {
        // A target directly towards +Z gives atan2 of 90°, minus 90, which is a yaw of 0.
        return (float) (Mth.atan2(entity.getZ() - getZ(), entity.getX() - getX()) * Mth.RAD_TO_DEG) - 90.0f;
    }

    // --- Spawning. ---------------------------------------------------------------------------

    @Override
    public boolean acceptOvergrownSpawn(ServerLevel level) {
        // BathymnesBody returns NaN when no suitable height exists, and the spawn is then refused.
        double y = BathymnesBody.spawnHeight(level, getX(), Mth.floor(getY()), getZ(), getScale());
        if (Double.isNaN(y)) {
            return false;
        }
        if (!level.noCollision(getType().getSpawnAABB(getX(), y, getZ()))) {
            return false;
        }
        // The body is placed at the found height with pitch 0, and its dimensions are refreshed
        // for the new position.
        moveTo(getX(), y, getZ(), getYRot(), 0.0f);
        refreshDimensions();
        return true;
    }

    // --- Sounds and rendering bounds. --------------------------------------------------------

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return isBeached() ? SoundEvents.ELDER_GUARDIAN_AMBIENT_LAND : SoundEvents.ELDER_GUARDIAN_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return isBeached() ? SoundEvents.ELDER_GUARDIAN_HURT_LAND : SoundEvents.ELDER_GUARDIAN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return isBeached() ? SoundEvents.ELDER_GUARDIAN_DEATH_LAND : SoundEvents.ELDER_GUARDIAN_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    @Override
    public float getVoicePitch() {
        // The voice pitch is random between 0.5 and 0.6.
        return 0.55f + (this.random.nextFloat() - 0.5f) * 0.1f;
    }

    @Override
    protected float getSoundVolume() {
        return 1.5f;
    }

    /** Culling box grown to cover the whole body. */
    @Override
    public AABB getBoundingBoxForCulling() {
        double r = getScale() / 2.0;
        // With r as half the scale, the box grows 4.6 r to each side, 5.5 r up and 4.2 r down. At
        // scale 2 that is 4.6, 5.5 and 4.2 blocks.
        return super.getBoundingBoxForCulling()
                .inflate(4.6 * r, 0.0, 4.6 * r)
                .expandTowards(0.0, 5.5 * r, 0.0)
                .expandTowards(0.0, -4.2 * r, 0.0);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the two cooldowns are written here, besides the data the superclass saves.
        tag.putInt("BathymnesAttackCooldown", this.attackCooldown);
        tag.putInt("BathymnesGrabCooldown", this.grabCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.attackCooldown = tag.getInt("BathymnesAttackCooldown");
        this.grabCooldown = tag.getInt("BathymnesGrabCooldown");
        // The swim velocity restarts from the saved motion rather than from zero.
        this.swimVel = getDeltaMovement();
    }

    // --- Animation. --------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registry) {
        // A single controller plays every animation, starting with a blend of 4 ticks.
        registry.add(new PhaseKeepingAnimationController<>(this, "main", TRANSITION_TICKS, this::mainState));
    }

    private PlayState mainState(AnimationState<BathymnesEntity> state) {
        AnimationController<BathymnesEntity> controller = state.getController();
        int action = getAction();
        // The blend length is set on every call, so the drag fades in over 8 ticks and every other
        // animation over 4.
        controller.transitionLength(action == ACT_DRAG ? DRAG_TRANSITION_TICKS : TRANSITION_TICKS);
        controller.setAnimationSpeed(1.0);

        // A new action sequence number restarts the animation, even if the action is the same.
        int seq = this.entityData.get(DATA_SEQ);
        // A changed sequence resets the animation, so a second ram restarts from its first frame.
        // ACT_NONE skips the reset and blends into idle or swim.
        if (seq != this.clientSeq) {
            this.clientSeq = seq;
            if (action != ACT_NONE) {
                controller.forceAnimationReset();
            }
        }

        if (isDeadOrDying() || action == ACT_DEATH || action == ACT_DEATH_BEACHED) {
            // The beached death plays for ACT_DEATH_BEACHED, or when the mob is dying and beached
            // before ACT_DEATH has been set.
            return state.setAndContinue(
                    action == ACT_DEATH_BEACHED || (action != ACT_DEATH && isBeached()) ? DEATH_BEACHED : DEATH);
        }

        switch (action) {
            case ACT_RAM:
                return state.setAndContinue(RAM);
            case ACT_GRAB:
                return state.setAndContinue(GRAB);
            case ACT_DRAG:
                return state.setAndContinue(DRAG);
            default:
                if (isBeached()) {
                    return state.setAndContinue(BEACHED);
                }
                // Swim when moving faster than the threshold (lower once swimming), with the
                // animation speed following the movement speed.
                double moved = Math.sqrt(Mth.square(getX() - this.f_19854_) + Mth.square(getY() - this.f_19855_)
                        + Mth.square(getZ() - this.f_19856_));
                // The swim animation starts above 0.03 blocks of movement per tick and continues
                // until it falls to 0.015. The distance is taken from f_19854_, f_19855_ and
                // f_19856_ to the current position.
                this.clientSwimming = moved > (this.clientSwimming ? SWIM_ANIM_MIN * 0.5 : SWIM_ANIM_MIN);
                if (this.clientSwimming) {
                    // The playback rate is the distance moved divided by 0.2, clamped to 0.6–1.6.
                    // Moving 0.25 plays at 1.25, and moving 0.05 plays at 0.6.
                    controller.setAnimationSpeed(Mth.clamp(moved / SWIM_ANIM_REF, 0.6, 1.6));
                    return state.setAndContinue(SWIM);
                }
                return state.setAndContinue(IDLE);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // --- Goals. ------------------------------------------------------------------------------

    /** Runs the chase planner every tick while there is a live target. */
    static final class HuntGoal extends Goal {
        private final BathymnesEntity mob;

        HuntGoal(BathymnesEntity mob) {
            this.mob = mob;
            // MOVE and LOOK keep the wander goal from running at the same time as hunting.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.mob.getTarget();
            // Hunting pauses while beached or acting, because those states drive their own
            // movement.
            return target != null && target.isAlive() && !this.mob.isBeached() && !this.mob.isActing();
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            this.mob.setAggressive(true);
            this.mob.planAge = PLAN_MAX_TICKS + 1; // plan immediately
        }

        @Override
        public void stop() {
            this.mob.setAggressive(false);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Runs every tick because the steer command lasts only one tick; skipped ticks would
            // leave travel without a goal.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = this.mob.getTarget();
            if (target != null && !this.mob.isActing()) {
                this.mob.tickHunt(target);
            }
        }
    }

    /** Without a target, occasionally swims to a random open-water point nearby. */
    static final class WanderGoal extends Goal {
        private final BathymnesEntity mob;
        @Nullable
        private Vec3 point;
        private int ticks;

        WanderGoal(BathymnesEntity mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (this.mob.getTarget() != null || this.mob.isActing() || this.mob.isBeached() || !this.mob.isInWater()) {
                return false;
            }
            // A 1-in-60 roll on each check spreads out wander starts while idle in water.
            if (this.mob.getRandom().nextInt(60) != 0) {
                return false;
            }
            this.point = pick();
            return this.point != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Wandering stops after 400 ticks, after 30 ticks of wall contact, or within 2.5
            // blocks of the point.
            return this.point != null && this.mob.getTarget() == null && !this.mob.isActing()
                    && !this.mob.isBeached() && this.ticks < 400 && this.mob.blockedTicks < 30
                    && this.mob.position().distanceTo(this.point) > 2.5;
        }

        @Override
        public void start() {
            this.ticks = 0;
            // blockedTicks is reset, so contact left over from before does not end the new wander
            // at once.
            this.mob.blockedTicks = 0;
        }

        @Override
        public void stop() {
            this.point = null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            this.ticks++;
            Vec3 point = this.point;
            if (point != null) {
                double speed = this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * WANDER_SPEED_FACTOR;
                this.mob.steer(point, speed, Float.NaN, false, SWIM_YAW_TURN);
            }
        }

        /** A random water point within 14 blocks horizontally, with water above and below it and at
         *  two points along the way. */
        @Nullable
        private Vec3 pick() {
            Level level = this.mob.level();
            double r = this.mob.getScale() / 2.0;
            Vec3 start = this.mob.position().add(0.0, this.mob.getBbHeight() * 0.5, 0.0);
            for (int attempt = 0; attempt < 10; attempt++) {
                // The random point lies within 14 blocks horizontally and 4 vertically of the
                // body's centre.
                double dx = (this.mob.getRandom().nextDouble() - 0.5) * 28.0;
                double dz = (this.mob.getRandom().nextDouble() - 0.5) * 28.0;
                double dy = (this.mob.getRandom().nextDouble() - 0.5) * 8.0;
                Vec3 end = start.add(dx, dy, dz);
                // The point must have water above and below it at 1.5 r, and along the straight
                // path at one third and two thirds of the way.
                if (water(level, end) && water(level, end.add(0.0, 1.5 * r, 0.0))
                        && water(level, end.add(0.0, -1.5 * r, 0.0))
                        && water(level, start.lerp(end, 1.0 / 3.0))
                        && water(level, start.lerp(end, 2.0 / 3.0))) {
                    // Converted back from centre height to foot height, which is what steer
                    // compares with the mob's position.
                    return end.subtract(0.0, this.mob.getBbHeight() * 0.5, 0.0);
                }
            }
            return null;
        }

        private static boolean water(Level level, Vec3 point) {
            BlockPos pos = BlockPos.containing(point);
            // The block must be loaded, contain water and have no collision shape, so waterlogged
            // solid blocks do not count.
            return level.isLoaded(pos) && level.getFluidState(pos).is(FluidTags.WATER)
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
        }
    }

    /**
     * Targets prey that is in water, preferring the nearest valid player. The search box is grown
     * vertically for wide bodies, and a target out of water is kept for up to
     * {@code OUT_OF_WATER_GRACE} ticks.
     */
    static final class WaterTargetGoal extends OvergrownHunterTargetGoal {
        private static final double VANILLA_SEARCH_UP = 4.0;
        /**
         * The f_19797_ value when the target was first seen out of water, or -1 while it is in
         * water.
         */
        private int outSince = -1;

        WaterTargetGoal(BathymnesEntity mob) {
            // Candidates must be prey and in water, including riders of boats on water.
            super(mob, (self, candidate) -> BathymnesEntity.isPrey(self, candidate)
                    && inWaterForHunt(candidate));
        }

        @Override
        protected void findTarget() {
            super.findTarget();
            // When the normal search found no player, the nearest player that passes the same
            // conditions is taken instead.
            if (!(this.target instanceof Player)) {
                Player nearest = this.mob.level().getNearestPlayer(
                        this.targetConditions, this.mob, this.mob.getX(), this.mob.getEyeY(), this.mob.getZ());
                if (nearest != null) {
                    this.target = nearest;
                }
            }
        }

        @Override
        protected AABB getTargetSearchArea(double followDistance) {
            AABB box = super.getTargetSearchArea(followDistance);
            // The box grows vertically by half its extra width beyond the body, less 4, never
            // below 0. A box 40 wider than the body grows 16 up and 16 down.
            return box.inflate(0.0,
                    Math.max(0.0, (box.getXsize() - this.mob.getBbWidth()) * 0.5 - VANILLA_SEARCH_UP), 0.0);
        }

        AABB searchArea() {
            return getTargetSearchArea(getFollowDistance());
        }

        @Override
        public void start() {
            this.outSince = -1;
            super.start();
        }

        @Override
        public boolean canContinueToUse() {
            if (!super.canContinueToUse()) {
                return false;
            }
            LivingEntity target = this.mob.getTarget();
            // A target back in water resets the grace timer.
            if (target == null || inWaterForHunt(target)) {
                this.outSince = -1;
                return true;
            }
            if (this.outSince < 0) {
                this.outSince = this.mob.f_19797_;
            }
            // A target out of water is kept for at most 100 ticks after it was first seen out of
            // water.
            return this.mob.f_19797_ - this.outSince <= OUT_OF_WATER_GRACE;
        }
    }

    /**
     * Held prey cannot dismount or mount something else, and a player logging out while held is
     * released.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        @SubscribeEvent
        public static void onMount(EntityMountEvent event) {
            if (event.getLevel().isClientSide()) {
                return;
            }
            // A dismount from a mob holding prey is cancelled. During releaseAll, releasing makes
            // isHoldingPrey false, so that dismount goes through.
            if (event.isDismounting()) {
                if (event.getEntityBeingMounted() instanceof BathymnesEntity caster
                        && caster.isAlive() && !caster.isRemoved() && caster.isHoldingPrey()) {
                    event.setCanceled(true);
                }
            } else if (event.isMounting()
                    && event.getEntityMounting().getVehicle() instanceof BathymnesEntity caster
                    && caster != event.getEntityBeingMounted()
                    && caster.isAlive() && !caster.isRemoved() && caster.isHoldingPrey()) {
                // Held prey may not mount anything else while the mob holds it.
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            releaseHeldRider(event.getEntity());
        }

        /** Releases {@code player} if a Bathymnes is holding it; returns whether it did. */
        public static boolean releaseHeldRider(Entity player) {
            // Only server-side holds are released, with the usual drag cooldown.
            if (player.getVehicle() instanceof BathymnesEntity caster
                    && !caster.level().isClientSide() && caster.isHoldingPrey()) {
                caster.releasePrey(false);
                return true;
            }
            return false;
        }

        /**
         * Holds only static handlers and is never instantiated.
         */
        private Events() {}
    }

}
