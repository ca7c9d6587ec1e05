package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.effect.ParasitizedTargetGoal;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.swarm.goal.SwarmAttacker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.common.Tags;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Scutimnes: a heavy shield-bearing GeckoLib mob with bash, tail sweep, guard and slam
 * actions. The body turns only through a smoothed, rate-capped heading.
 */
public class ScutimnesEntity extends Monster implements GeoEntity, ParasitizedMob, SwarmAttacker {
    // --- Action ids (sync int) ----------------------------------------------------------
    public static final int ACT_NONE = 0;
    public static final int ACT_SHIELD_DOWN = 1;
    public static final int ACT_SHIELD_UP = 2;
    public static final int ACT_BASH_L = 3;
    public static final int ACT_BASH_R = 4;
    public static final int ACT_TAIL_L = 5;
    public static final int ACT_TAIL_R = 6;
    public static final int ACT_GUARD_START = 7;
    public static final int ACT_GUARD = 8;
    public static final int ACT_SLAM = 9;

    static final int TRANSITION_TICKS = 4;
    static final int SHIELD_DOWN_TICKS = 16;
    static final int SHIELD_SETTLE_TICK = 13;
    static final int SHIELD_UP_TICKS = 16;
    /** Ticks by which the shield sound leads the end of a shield transition. */
    static final int SHIELD_SOUND_LEAD = 7;
    static final int BASH_TICKS = 26;
    static final int BASH_HIT_TICK = 16;
    static final int BASH_COOLDOWN = 20;
    static final float BASH_TRIGGER_ANGLE = 30f;
    static final double BASH_START_RATIO = 0.85;
    static final double BASH_IDEAL_RATIO = 0.7;
    static final double BASH_MARGIN = 0.6;
    /** Lowest relative height a bash still reaches. */
    static final double BASH_MIN_DY = -1.5;
    /** Multiplier on the armour wear a bash deals. */
    static final int BASH_ARMOR_WEAR_MULTIPLIER = 2;
    /** Durability a blocking shield loses to a bash. */
    static final int BASH_SHIELD_WEAR = 15;
    static final double BASH_BLOCKED_KNOCKBACK = 0.6;
    static final int TAIL_TICKS = 30;
    static final int TAIL_HIT_TICK = 18;
    static final int TAIL_SOUND_TICK = 15;
    static final float TAIL_TRIGGER_ANGLE = 100f;
    static final float TAIL_DAMAGE = 10f;
    static final double TAIL_KNOCKBACK = 1.2;
    static final double TAIL_MARGIN = 0.6;
    static final int TAIL_COOLDOWN = 160;
    static final int GUARD_START_TICKS = 12;
    static final int GUARD_MAX_TICKS = 100;
    /**
     * A full store ends the guard early in a slam.
     */
    static final float GUARD_STORE_CAP = 60f;
    static final int GUARD_INVULNERABLE_TICKS = 20;
    static final int GUARD_COOLDOWN = 900;

    /** One-in-N chance per tick to start a guard when it is allowed. */
    static final int GUARD_CHANCE_PER_TICK = 20;
    /** Ticks after a front shield-arc hit during which a guard may start. */
    static final int GUARD_FRONT_HIT_WINDOW = 40;
    static final double GUARD_APPROACH_RANGE = 5.0;
    static final int SLAM_TICKS = 44;
    static final int SLAM_HIT_TICK = 26;
    static final int SLAM_ROAR_TICK = 4;
    static final int DEATH_TICKS = 34;
    /**
     * Z of the entity origin in model pixel coordinates; negative is toward the front.
     */
    public static final double ORIGIN_Z_PX = -14;

    // --- Model points in pixel coordinates (left +X) ------------------------------------
    /** The bash contact point on the shield plate. */
    static final double[] BASH_POINT = {0.627, 6.244, -32.220};
    /** The plate's x extent: the bash hit box. */
    static final double BASH_PLATE_MIN_X_PX = -1.877;
    static final double BASH_PLATE_MAX_X_PX = 9.297;
    /** Top of the plate: the highest point a bash reaches. */
    static final double BASH_TOP_PX = 14.015;
    /**
     * The slam impact point.
     */
    static final double[] SLAM_POINT = {0, 0.050, -28.186};
    /**
     * Tail reach from the origin.
     */
    static final double TAIL_ARC_MAX_PX = 63;
    /**
     * Tail arc extents in degrees from straight behind: the sweep toward the swing side and
     * the wind-up away from it.
     */
    static final double TAIL_ARC_SWEEP_DEG = 62.2;
    static final double TAIL_ARC_WINDUP_DEG = 42.4;

    // --- Locomotion animation ------------------------------------------------------------
    /** Distance per tick the walk loop covers at normal playback, before scaling. */
    static final double WALK_GROUND_SPEED = 0.169;
    /** The same for the shield walk loop. */
    static final double WALK_SHIELD_GROUND_SPEED = 0.082;
    /**
     * The same for the guard walk loop.
     */
    static final double GUARD_WALK_GROUND_SPEED = 0.077;
    /** Divisor turning the measured loop speeds into world speed. */
    static final double GROUND_SPEED_MEASURED_SCALE = 1.6;
    /**
     * Body yaw per tick at normal turn-loop playback.
     */
    static final double TURN_ANIM_DEG_PER_TICK = 1.5;
    static final double TURN_SHIELD_ANIM_DEG_PER_TICK = 1.5;
    static final double GUARD_TURN_ANIM_DEG_PER_TICK = 1.5;

    /**
     * Body turn rate cap in degrees per tick.
     */
    public static final float MAX_TURN_PER_TICK = 1.5f;
    /**
     * Fraction of the gap to the desired turn rate closed each tick.
     */
    static final float TURN_SMOOTHING = 0.2f;
    /** Beyond this many degrees off the move target the mob turns without walking. */
    static final float TANK_MAX_OFF = 70f;
    /**
     * Below this turn rate no turn loop plays.
     */
    static final float TURN_ANIM_MIN = 0.25f;
    // Facing priorities: a higher request overrides a lower one in the same tick.
    static final int TURN_LOOK = 0; // look control
    static final int TURN_HUNT = 1; // facing the target while hunting
    static final int TURN_MOVE = 2; // move control's steering target
    static final int TURN_ACTION = 3; // guard facing and turret bracing

    // --- Combat AI -----------------------------------------------------------------------
    /** Within this horizontal range the shield goes down. */
    public static final double SHIELD_DOWN_RANGE = 10;
    /** A lowered shield stays down within this horizontal range. */
    public static final double SHIELD_UP_RANGE = 15;
    /**
     * Cosine of the half-angle of the shield's arc (60 degrees).
     */
    static final double SHIELD_MELEE_FACTOR_PLACEHOLDER_UNUSED = 0;
    /**
     * inShieldArc accepts a hit when the normalised forward dot is at least this. 0.5 = cos 60, so
     * the arc reaches 60 degrees either side of the nose.
     */
    static final double SHIELD_ARC_COS = 0.5;

    /**
     * Share of melee damage let through a blocking shield.
     */
    static final float SHIELD_MELEE_FACTOR = 0.5f;
    /**
     * How long a projectile hit keeps an attacker flagged as ranged.
     */
    static final int RANGED_MEMORY_TICKS = 200;
    /** How long an autocannon shot is remembered (3s). */
    static final int TURRET_FIRE_MEMORY_TICKS = 3 * 20;
    /** How far off a turret the mob may face while bracing against it. */
    static final float BRACE_ARC = 45f;
    /** Autocannon shot origins remembered for bracing. */
    static final int TURRET_SHOTS_KEPT = 4;
    /** Movement speed modifier while the shield is down. */
    static final double SHIELD_SLOW = -0.35;
    static final ResourceLocation SHIELD_SLOW_ID = OvergrownVegetation.id("scutimnes_shield_slow");
    static final String TACZ = "tacz";

    // --- Synced data ---------------------------------------------------------------------
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(ScutimnesEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SEQ = SynchedEntityData.defineId(ScutimnesEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SHIELD = SynchedEntityData.defineId(ScutimnesEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Turn rate in deg/tick (+right), synced for the turn animations.
     */
    private static final EntityDataAccessor<Float> DATA_TURN = SynchedEntityData.defineId(ScutimnesEntity.class,
            EntityDataSerializers.FLOAT);

    // --- Animations ----------------------------------------------------------------------
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation TURN = RawAnimation.begin().thenLoop("turn");
    private static final RawAnimation TURN_L = RawAnimation.begin().thenLoop("turn_l");
    private static final RawAnimation IDLE_SHIELD = RawAnimation.begin().thenLoop("idle_shield");
    private static final RawAnimation WALK_SHIELD = RawAnimation.begin().thenLoop("walk_shield");
    private static final RawAnimation TURN_SHIELD = RawAnimation.begin().thenLoop("turn_shield");
    private static final RawAnimation TURN_SHIELD_L = RawAnimation.begin().thenLoop("turn_shield_l");
    private static final RawAnimation SHIELD_DOWN = RawAnimation.begin().thenPlayAndHold("shield_down");
    private static final RawAnimation SHIELD_UP = RawAnimation.begin().thenPlayAndHold("shield_up");
    private static final RawAnimation BASH_L = RawAnimation.begin().thenPlayAndHold("bash_l");
    private static final RawAnimation BASH_R = RawAnimation.begin().thenPlayAndHold("bash_r");
    private static final RawAnimation TAIL_L = RawAnimation.begin().thenPlayAndHold("tail_l");
    private static final RawAnimation TAIL_R = RawAnimation.begin().thenPlayAndHold("tail_r");
    private static final RawAnimation GUARD_START = RawAnimation.begin().thenPlayAndHold("guard_start");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("guard");
    private static final RawAnimation GUARD_WALK = RawAnimation.begin().thenLoop("guard_walk");
    private static final RawAnimation GUARD_TURN = RawAnimation.begin().thenLoop("guard_turn");
    private static final RawAnimation GUARD_TURN_L = RawAnimation.begin().thenLoop("guard_turn_l");
    private static final RawAnimation SLAM = RawAnimation.begin().thenPlayAndHold("slam");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");

    private static final double LOOP_SPEED_MIN = 0.05;
    private static final double LOOP_SPEED_MAX = 1.8;

    /**
     * Minimum forward speed per tick for the walk loop to play.
     */
    static final double WALK_MIN_SPEED = 0.01;

    /**
     * Foot distance from the turn pivot in model pixels.
     */
    static final double TURN_FOOT_RADIUS_PX = 14.3;

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private final SpecialPacing pacing = SpecialPacing.standard();

    // --- Server state --------------------------------------------------------------------
    private int actionTicks;
    private int attackCooldown;
    private int tailCooldown;
    private int guardCooldown;
    private int guardTicks;
    /**
     * Damage stored during the current guard, released by the slam.
     */
    private float guardStored;
    /** What the last slam released. */
    private float lastSlamStored = -1f;
    /** Last tick a front shield-arc hit landed. */
    private int lastFrontHitTick = -1000;
    /**
     * Origin of the last autocannon shot.
     */
    @Nullable
    private Vec3 turretFireFrom;
    /**
     * Starting at -1000 puts every "recent" window in the past at spawn: tickCount 0 minus -1000
     * is 1000.
     */
    private int turretFireTick = -1000;
    /**
     * Recent autocannon shot origins, oldest first.
     */
    private final List<TurretShot> turretShots = new ArrayList<>(TURRET_SHOTS_KEPT);
    /**
     * The last entity that hit this mob with a projectile.
     */
    @Nullable
    private UUID lastRangedAttacker;
    private int lastRangedTick = -1000;
    private int lastDeflectedId = -1;
    private int lastDeflectedTick = -1000;
    private int repathTicks;
    private final PathRetryMemo pathMemo = new PathRetryMemo();

    // --- Facing --------------------------------------------------------------------------
    /**
     * The smoothed body yaw, applied to every yaw field.
     */
    private float heading = Float.NaN;
    /**
     * The current turn rate in degrees per tick.
     */
    private float turnSpeed;

    private float wantedYaw;
    /**
     * -1 means no request this tick; every facing priority is 0 or more.
     */
    private int wantedPriority = -1;
    /**
     * Last seen action sequence (a change means a new action started).
     */
    private int clientSeq = -1;
    /**
     * Client memory: this guard began turning, so it keeps the guard loops instead of the
     * guard start pose.
     */
    private boolean clientGuardStepping;

    public ScutimnesEntity(EntityType<? extends ScutimnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward("scutimnes", 40);
        this.moveControl = new TankMoveControl(this);
        this.lookControl = new TankLookControl(this);
        // A negative malus makes water and leaves impassable for the pathfinder.
        this.setPathfindingMalus(BlockPathTypes.WATER, -1f);
        this.setPathfindingMalus(BlockPathTypes.LEAVES, -1f);
        this.getNavigation().setCanFloat(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.createMonsterAttributes(), "scutimnes");
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level) {
            @Override
            protected PathFinder createPathFinder(int maxVisitedNodes) {
                this.nodeEvaluator = new OvergrownNodeEvaluator();
                this.nodeEvaluator.setCanPassDoors(true);
                return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
            }
        };
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        return new TankBodyControl(this);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACT_NONE);
        builder.define(DATA_SEQ, 0);
        builder.define(DATA_SHIELD, false);
        builder.define(DATA_TURN, 0f);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 1 outranks the stroll and look goals (6–8), and its MOVE and LOOK flags keep
        // them out.
        this.goalSelector.addGoal(1, new HuntGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new OvergrownHurtByTargetGoal(this));
        ParasitizedTargetGoal.installTargeting(this, 2);
    }

    // --- State queries -------------------------------------------------------------------

    public int getAction() {
        return this.entityData.get(DATA_ACTION);
    }

    public boolean isActing() {
        return this.getAction() != ACT_NONE;
    }

    /**
     * Starts a bash on a random side when no action is running.
     */
    @Override
    public void playAttackAnimation() {
        // Starts immediately, regardless of cooldowns, shield state or range.
        if (!this.isActing()) {
            this.startBash(this.random.nextBoolean());
        }
    }

    /**
     * Commanded shield state; see {@link #isShieldEffective} for whether it actually blocks.
     */
    public boolean isShieldDown() {
        return this.entityData.get(DATA_SHIELD);
    }

    /**
     * True during guard start and the guard loop.
     */
    public boolean isGuarding() {
        int action = this.getAction();
        return action == ACT_GUARD_START || action == ACT_GUARD;
    }

    /**
     * Whether the shield currently blocks: once settled while lowering, never while raising or
     * slamming, otherwise when it is down.
     */
    public boolean isShieldEffective() {
        int action = this.getAction();
        if (action == ACT_SHIELD_DOWN) {
            // actionTicks only advances on the server, so a lowering shield never blocks on the
            // client. On the server it blocks from tick 13 of the 16-tick lowering, even though
            // DATA_SHIELD turns true only when the lowering ends.
            return !this.level().isClientSide() && this.actionTicks >= SHIELD_SETTLE_TICK;
        }
        if (action == ACT_SHIELD_UP || action == ACT_SLAM) {
            return false;
        }
        return this.isShieldDown();
    }

    /**
     * Shield down and no action running.
     */
    private boolean shieldSettled() {
        return this.isShieldDown() && !this.isActing();
    }

    public float getGuardStored() {
        return this.guardStored;
    }

    /**
     * What the most recent slam released.
     */
    public float getLastSlamStored() {
        return this.lastSlamStored;
    }

    public SpecialPacing getSpecialPacing() {
        return this.pacing;
    }

    /**
     * Synced turn rate in deg/tick (+right).
     */
    public float getTurnRate() {
        return this.entityData.get(DATA_TURN);
    }

    // --- Action control ------------------------------------------------------------------

    /**
     * Starts an action and reports attacks and guards to the pacing.
     */
    private void startAction(int action) {
        switch (action) {
            case ACT_BASH_L, ACT_BASH_R, ACT_TAIL_L, ACT_TAIL_R -> this.pacing.onNormalAttack();
            case ACT_GUARD_START -> this.pacing.onSpecial();
        }
        this.entityData.set(DATA_ACTION, action);
        // The sequence changes on every start, even when the same action id repeats, so the client
        // can tell two bashes in a row apart.
        this.entityData.set(DATA_SEQ, this.entityData.get(DATA_SEQ) + 1);
        this.actionTicks = 0;
    }

    private void endAction() {
        this.entityData.set(DATA_ACTION, ACT_NONE);
        this.actionTicks = 0;
    }

    /**
     * Sets the shield state and updates the movement slow.
     */
    private void setShieldDown(boolean down) {
        this.entityData.set(DATA_SHIELD, down);
        this.updateShieldSlow();
    }

    private void updateShieldSlow() {
        AttributeInstance attr = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) {
            return;
        }
        boolean down = this.isShieldDown();
        boolean applied = attr.hasModifier(SHIELD_SLOW_ID);
        if (down && !applied) {
            attr.addTransientModifier(new AttributeModifier(
                    SHIELD_SLOW_ID, SHIELD_SLOW, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!down && applied) {
            attr.removeModifier(SHIELD_SLOW_ID);
        }
    }

    // --- Tick ----------------------------------------------------------------------------

    @Override
    public void aiStep() {
        // Apply the heading before super so movement reads the current yaw.
        if (!this.level().isClientSide()) {
            // Skipped while unseeded, so a yaw set by spawn or moveTo is not overwritten before
            // tickTurn reseeds.
            if (!Float.isNaN(heading)) {
                this.applyFacing();
            }
        }
        super.aiStep();
        if (!this.level().isClientSide() && this.isAlive()) {
            if (this.attackCooldown > 0) {
                this.attackCooldown--;
            }
            if (this.tailCooldown > 0) {
                this.tailCooldown--;
            }
            if (this.guardCooldown > 0) {
                this.guardCooldown--;
            }
            this.pacing.tick(this.getTarget());
            if (this.isActing()) {
                // Incremented before tickAction, so an action's first tick sees 1, not 0; the "==
                // 1" sound checks rely on this.
                this.actionTicks++;
                this.tickAction();
            } else {
                // Shield changes and turret bracing wait until no action is running.
                this.tickShield();
                this.faceTurretFire();
            }
            // Runs after super.aiStep, so this tick's goal, move and look requests are already in;
            // faceTurretFire above may still adjust them.
            this.tickTurn();
            // Re-checked every tick so the modifier follows the flag however it changed, including
            // through forceShieldDown.
            this.updateShieldSlow();
        }
    }

    private void tickAction() {
        LivingEntity target = this.getTarget();
        boolean hasTarget = target != null && target.isAlive();
        switch (this.getAction()) {
            case ACT_SHIELD_DOWN -> {
                this.holdStill();
                // Lowering plays its sound 7 ticks before the settle tick (tick 6); raising plays
                // it 7 before its end (tick 9).
                if (this.actionTicks == SHIELD_SETTLE_TICK - SHIELD_SOUND_LEAD) {
                    this.playSound(ModSounds.SCUTIMNES_SHIELD.get(), 1f, 1f);
                }
                if (this.actionTicks >= SHIELD_DOWN_TICKS) {
                    // The flag turns true only now, at tick 16, though blocking started at tick
                    // 13.
                    this.setShieldDown(true);
                    this.endAction();
                }
            }
            case ACT_SHIELD_UP -> {
                this.holdStill();
                if (this.actionTicks == SHIELD_UP_TICKS - SHIELD_SOUND_LEAD) {
                    this.playSound(ModSounds.SCUTIMNES_SHIELD.get(), 1f, 0.92f);
                }
                if (this.actionTicks >= SHIELD_UP_TICKS) {
                    this.endAction();
                }
            }
            case ACT_BASH_L, ACT_BASH_R -> {
                this.holdStill();
                if (this.actionTicks == 1) {
                    this.playSound(ModSounds.SCUTIMNES_GROWL.get(), 1.2f, this.getVoicePitch());
                }
                if (this.actionTicks == BASH_HIT_TICK) {
                    this.bashHit(this.getAction() == ACT_BASH_L);
                }
                if (this.actionTicks >= BASH_TICKS) {
                    // The cooldown applies only when the bash runs to its end.
                    this.attackCooldown = BASH_COOLDOWN;
                    this.endAction();
                }
            }
            case ACT_TAIL_L, ACT_TAIL_R -> {
                this.holdStill();
                if (this.actionTicks == 1) {
                    this.playSound(ModSounds.SCUTIMNES_GROWL.get(), 1f, this.getVoicePitch() * 1.05f);
                }
                if (this.actionTicks == TAIL_SOUND_TICK) {
                    this.playSound(ModSounds.SCUTIMNES_TAIL.get(), 1.4f, 1f);
                }
                if (this.actionTicks == TAIL_HIT_TICK) {
                    this.tailHit(this.getAction() == ACT_TAIL_L);
                }
                if (this.actionTicks >= TAIL_TICKS) {
                    this.endAction();
                }
            }
            case ACT_GUARD_START -> this.tickGuard(target, hasTarget);
            case ACT_GUARD -> this.tickGuard(target, hasTarget);
            case ACT_SLAM -> {
                this.holdStill();
                if (this.actionTicks == SLAM_ROAR_TICK) {
                    this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                            ModSounds.SCUTIMNES_ROAR.get(), SoundSource.HOSTILE, 3f, this.getVoicePitch());
                }
                if (this.actionTicks == SLAM_HIT_TICK) {
                    this.slam();
                }
                if (this.actionTicks >= SLAM_TICKS) {
                    this.endAction();
                }
            }
            // Any unknown action id is dropped.
            default -> this.endAction();
        }
    }

    /**
     * Starts an action directly, bypassing the combat checks.
     */
    public void forceAction(int action) {
        if (action == ACT_GUARD_START) {
            // Guard and raise go through their helpers so the guard counters reset and the shield
            // flag drops.
            this.startGuard();
            return;
        }
        if (action == ACT_SHIELD_UP) {
            this.startShieldUp();
            return;
        }
        // Actions started here set no cooldown; a tail started this way leaves tailCooldown
        // unchanged.
        this.startAction(action);
    }

    /**
     * Sets the shield state directly, without animation.
     */
    public void forceShieldDown(boolean down) {
        this.setShieldDown(down);
    }

    // --- Shield AI -----------------------------------------------------------------------

    /**
     * Whether the shield should be down: never without a target; always against a ranged
     * target or within {@link #SHIELD_DOWN_RANGE}; a lowered shield stays down within
     * {@link #SHIELD_UP_RANGE}.
     */
    public static boolean wantShieldDown(boolean shieldDown, boolean hasTarget, double horizontalDist,
            boolean rangedTarget) {
        if (!hasTarget) {
            return false;
        }
        // A ranged target keeps the shield down at any distance.
        if (rangedTarget || horizontalDist <= SHIELD_DOWN_RANGE) {
            return true;
        }
        // Hysteresis: between 10 and 15 blocks the current state holds. At 12 a lowered shield
        // stays down and a raised one stays up.
        return horizontalDist <= SHIELD_UP_RANGE && shieldDown;
    }

    /**
     * Lowers or raises the shield while idle; autocannon fire lowers it even without a target.
     */
    private void tickShield() {
        LivingEntity target = this.getTarget();
        boolean hasTarget = target != null && target.isAlive();
        // Without a target the distance is passed as 0 and ignored; only autocannon fire can lower
        // the shield then.
        boolean want = wantShieldDown(this.isShieldDown(), hasTarget,
                hasTarget ? this.horizontalDistanceTo(target) : 0, hasTarget && this.isRangedAttacker(target))
                || (!hasTarget && this.isUnderTurretFire());
        if (want && !this.isShieldDown()) {
            this.startAction(ACT_SHIELD_DOWN);
        } else if (!want && this.isShieldDown()) {
            this.startShieldUp();
        }
    }

    /**
     * Whether an autocannon shot arrived recently.
     */
    public boolean isUnderTurretFire() {
        return this.turretFireFrom != null && this.f_19797_ - this.turretFireTick <= TURRET_FIRE_MEMORY_TICKS;
    }

    /**
     * Without a target, turns toward recent autocannon fire; an existing facing request that is
     * neither within {@link #BRACE_ARC} of the shooter nor roughly away from it is pulled to the
     * edge of that arc.
     */
    private void faceTurretFire() {
        LivingEntity target = this.getTarget();
        if ((target == null || !target.isAlive()) && this.isUnderTurretFire()) {
            Vec3 brace = this.bracingTurret();
            if (brace == null) {
                return;
            }
            float bearing = this.yawTo(brace);
            // With no request this tick, the mob faces the shooter outright.
            if (this.wantedPriority < 0) {
                this.wantFacing(bearing, TURN_ACTION);
                return;
            }
            float off = Mth.wrapDegrees(this.wantedYaw - bearing);
            // A request within 45 degrees of the shooter or more than 115 degrees off is left
            // alone. Between those the yaw is pulled to the arc's edge: a request 80 degrees right
            // of the shooter becomes 45 degrees right.
            if (Math.abs(off) <= BRACE_ARC || Math.abs(off) > 115f) {
                return;
            }
            this.wantFacing(bearing + Mth.clamp(off, -BRACE_ARC, BRACE_ARC), TURN_ACTION);
        }
    }

    /** Remembers an autocannon shot origin, replacing one close to it. */
    private void noteTurretShot(Vec3 origin) {
        // Origins within one block (squared distance up to 1) count as the same turret; the newest
        // shot replaces the old one.
        this.turretShots.removeIf(shot -> shot.origin.distanceToSqr(origin) <= 1.0);
        this.turretShots.add(new TurretShot(origin, this.f_19797_));
        // Keeps the 4 newest; index 0 is the oldest.
        while (this.turretShots.size() > TURRET_SHOTS_KEPT) {
            this.turretShots.remove(0);
        }
    }

    /**
     * The recent shot origin needing the least turn, or else the last shot origin.
     */
    @Nullable
    private Vec3 bracingTurret() {
        Vec3 best = null;
        float bestOff = Float.MAX_VALUE;
        for (TurretShot shot : this.turretShots) {
            // Only shots from the last 60 ticks compete.
            if (this.f_19797_ - shot.tick > TURRET_FIRE_MEMORY_TICKS) {
                continue;
            }
            float off = Math.abs(Mth.wrapDegrees(this.yawTo(shot.origin) - this.getYRot()));
            if (off < bestOff) {
                bestOff = off;
                best = shot.origin;
            }
        }
        // Falls back to the latest origin when every listed shot is too old.
        return best != null ? best : this.turretFireFrom;
    }

    private record TurretShot(Vec3 origin, int tick) {
    }

    private void startShieldUp() {
        // The flag clears before the raise starts, so the movement slow lifts at once and
        // isShieldDown reads false for the whole raise.
        this.setShieldDown(false);
        this.startAction(ACT_SHIELD_UP);
    }

    /**
     * A ranged mob, an entity holding a ranged weapon, or one that recently hit this mob with
     * a projectile.
     */
    public boolean isRangedAttacker(LivingEntity entity) {
        if (entity instanceof RangedAttackMob) {
            return true;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (isRangedWeapon(entity.getItemInHand(hand))) {
                return true;
            }
        }
        // UUID.equals(null) is false, so this stays false until a projectile hit is noted. The
        // memory lasts 200 ticks.
        return entity.getUUID().equals(this.lastRangedAttacker)
                && this.f_19797_ - this.lastRangedTick <= RANGED_MEMORY_TICKS;
    }

    static boolean isRangedWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.getItem() instanceof ProjectileWeaponItem
                || stack.getItem() instanceof TridentItem
                || stack.is(Tags.Items.TOOLS_BOW) || stack.is(Tags.Items.TOOLS_CROSSBOW)
                || stack.is(Tags.Items.RANGED_WEAPON_TOOLS)) {
            return true;
        }
        // TACZ guns are recognised by their namespace.
        return TACZ.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
    }

    // --- Bash ----------------------------------------------------------------------------

    /**
     * Forward bash reach against the given target.
     */
    private double bashReach(LivingEntity target) {
        // Example at scale 1 against a 0.6-wide player: 18.22 px / 16 = 1.139, + 0.3 + 0.6 = 2.039
        // blocks. A bash starts within 0.85 × 2.039 ≈ 1.73, and the approach stops within 0.7 ×
        // 2.039 ≈ 1.43.
        return px(-(BASH_POINT[2] - ORIGIN_Z_PX)) + target.getBbWidth() * 0.5 + BASH_MARGIN;
    }

    /**
     * Whether a relative height lies within the bash's vertical reach.
     */
    private boolean bashReachesHeight(double dy) {
        // At scale 1 the top is 14.015 / 16 + 1 ≈ 1.88 blocks above the feet.
        return dy >= BASH_MIN_DY && dy <= px(BASH_TOP_PX) + 1.0;
    }

    private void startBash(boolean left) {
        this.startAction(left ? ACT_BASH_L : ACT_BASH_R);
    }

    /**
     * Hits every foe inside the plate's box in front of the mob, mirrored to the swing side.
     */
    private void bashHit(boolean left) {
        this.playSound(ModSounds.SCUTIMNES_BASH.get(), 1.5f, 1f);
        // At scale 1 the plate centre lies 3.71 px ≈ 0.232 blocks toward the swing side,
        // half-width 5.587 px ≈ 0.349, track ≈ 1.139.
        double towardLeft = px((BASH_PLATE_MIN_X_PX + BASH_PLATE_MAX_X_PX) * 0.5); // plate centre
        double track = px(-(BASH_POINT[2] - ORIGIN_Z_PX));
        double arm = px((BASH_PLATE_MAX_X_PX - BASH_PLATE_MIN_X_PX) * 0.5);
        Vec3 forward = this.forward();
        Vec3 leftDir = this.left();
        double side = left ? 1 : -1;
        AABB search = this.getBoundingBox().inflate(track + 2, px(BASH_TOP_PX) + 1, track + 2);
        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class, search, this::isFoe)) {
            Vec3 rel = victim.position().subtract(this.position());
            double forwardDist = rel.x * forward.x + rel.z * forward.z;
            // Multiplying by side mirrors a right bash onto the same left-positive plate
            // coordinates.
            double lateral = (rel.x * leftDir.x + rel.z * leftDir.z) * side;
            double hw = victim.getBbWidth() * 0.5;
            // Victims closer than 0.3 ahead, or behind, are missed. Every foe inside the box is
            // hit, not only the target.
            if (forwardDist >= 0.3 && forwardDist <= track + hw + 0.6
                    && Math.abs(lateral - towardLeft) <= arm + hw + 0.6
                    && this.bashReachesHeight(victim.getY() - this.getY())) {
                this.bash(victim);
            }
        }
    }

    /**
     * Attacks the victim and wears its armour; a blocking shield is worn and the victim shoved.
     */
    private void bash(LivingEntity victim) {
        DamageSource source = this.damageSources().mobAttack(this);
        // Read before the hit, so shield wear and the shove follow the state the bash met.
        boolean blocked = victim.isBlocking() && victim.isDamageSourceBlocked(source);
        // Armour is worn only when the hit landed.
        if (this.doHurtTarget(victim)) {
            this.wearArmor(victim, source);
        }
        if (blocked) {
            this.wearShield(victim);
            Vec3 from = this.forward();
            // knockback pushes opposite the given direction, so the negated forward shoves the
            // victim straight ahead of the mob.
            victim.knockback(BASH_BLOCKED_KNOCKBACK, -from.x, -from.z);
            // Marks the new velocity for sending to the client.
            victim.f_19864_ = true;
        }
    }

    /**
     * Extra wear on every armour piece the bash could damage.
     */
    private void wearArmor(LivingEntity victim, DamageSource source) {
        int dmg = bashArmorWear(armorSeenDamage(source, victim, (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE)));
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack piece = victim.getItemBySlot(slot);
            if (piece.getItem() instanceof ArmorItem && piece.canBeHurtBy(source)) {
                piece.hurtAndBreak(dmg, victim, slot);
            }
        }
    }

    /**
     * The attack damage as scaled by difficulty for a player victim.
     */
    public static float armorSeenDamage(DamageSource source, LivingEntity victim, float amount) {
        if (victim instanceof Player player) {
            // Difficulty scaling applies only to players and is kept non-negative.
            return Math.max(0f, source.type().scaling().getScalingFunction()
                    .scaleDamage(source, player, amount, player.level().getDifficulty()));
        }
        return amount;
    }

    /**
     * Armour wear for a bash: one per four damage, at least one, times the multiplier.
     */
    public static int bashArmorWear(float swingDamage) {
        // Example: 10 damage gives 10 / 4 = 2.5, truncated to 2, times 2 = 4. Anything under 8
        // damage gives 2.
        return BASH_ARMOR_WEAR_MULTIPLIER * (int) Math.max(1f, swingDamage / 4f);
    }

    /**
     * Wears the victim's raised shield and removes it when it breaks.
     */
    private void wearShield(LivingEntity victim) {
        ItemStack shield = victim.getUseItem();
        if (shield.isEmpty() || !shield.canPerformAction(ToolActions.SHIELD_BLOCK)) {
            return;
        }
        EquipmentSlot slot = victim.getUsedItemHand() == InteractionHand.MAIN_HAND
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        shield.hurtAndBreak(BASH_SHIELD_WEAR, victim, slot);
        // An empty stack after the wear means the shield broke, so the slot is cleared and the
        // block released.
        if (shield.isEmpty()) {
            victim.setItemSlot(slot, ItemStack.EMPTY);
            victim.stopUsingItem();
            victim.playSound(SoundEvents.SHIELD_BREAK, 0.8f, 0.8f + this.random.nextFloat() * 0.4f);
        }
    }

    // --- Tail ----------------------------------------------------------------------------

    private void startTail(boolean left) {
        // The cooldown starts with the swing, not at its end.
        this.tailCooldown = TAIL_COOLDOWN;
        this.startAction(left ? ACT_TAIL_L : ACT_TAIL_R);
    }

    /**
     * Radial tail reach; the angle is decided by {@link #inTailArc}.
     */
    private double tailReach() {
        // At scale 1: 63 / 16 + 0.6 ≈ 4.54 blocks.
        return px(TAIL_ARC_MAX_PX) + TAIL_MARGIN;
    }

    /**
     * Whether the entity lies in the tail's arc behind the mob for the given swing side.
     */
    private boolean inTailArc(Entity victim, boolean left) {
        Vec3 forward = this.forward();
        double rx = victim.getX() - this.getX();
        double rz = victim.getZ() - this.getZ();
        double len = Math.sqrt(rx * rx + rz * rz);
        // A point exactly abeam (dot 0) still counts as behind.
        if (rx * forward.x + rz * forward.z > 0) { // only behind the mob
            return false;
        }
        // A victim at the mob's own position always counts.
        if (len < 0.001) {
            return true;
        }
        Vec3 leftDir = this.left();
        double backDot = -(rx * forward.x + rz * forward.z);
        // 0 degrees is straight behind; positive angles lie toward the swing side.
        double off = Math.toDegrees(Math.atan2((rx * leftDir.x + rz * leftDir.z) * (left ? 1 : -1), backDot));
        // Widen the arc by the target's angular half-width.
        double half = Math.toDegrees(Math.asin(Math.min(1, (victim.getBbWidth() * 0.5 + TAIL_MARGIN) / len)));
        return off <= TAIL_ARC_SWEEP_DEG + half && off >= -(TAIL_ARC_WINDUP_DEG + half);
    }

    private void tailHit(boolean left) {
        double reach = this.tailReach();
        Vec3 forward = this.forward();
        Vec3 toSide = this.left().scale(left ? 1 : -1);
        AABB search = this.getBoundingBox().inflate(reach + 1, 3, reach + 1);
        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class, search, this::isFoe)) {
            Vec3 rel = victim.position().subtract(this.position());
            Vec3 flat = new Vec3(rel.x, 0, rel.z);
            double len = flat.length();
            double dy = victim.getY() - this.getY();
            // Knockback follows only a hit the victim actually took.
            if (len <= reach + victim.getBbWidth() * 0.5 && this.inTailArc(victim, left)
                    && dy >= -1.5 && dy <= 3 * this.getScale()
                    && victim.hurt(this.damageSources().mobAttack(this), TAIL_DAMAGE)) {
                this.setLastHurtMob(victim);
                // The push is sideways toward the swing side plus half the outward direction. A
                // victim at the centre is pushed backward instead.
                Vec3 kb = toSide.add((len > 0.001 ? flat.scale(1 / len) : forward.scale(-1)).scale(0.5)).normalize();
                victim.knockback(TAIL_KNOCKBACK, -kb.x, -kb.z);
                victim.f_19864_ = true;
            }
        }
    }

    // --- Guard ---------------------------------------------------------------------------

    private void startGuard() {
        this.guardTicks = 0;
        this.guardStored = 0;
        this.getNavigation().stop();
        this.startAction(ACT_GUARD_START);
    }

    /**
     * Guard start holds still while facing the target; the guard loop faces and follows the
     * target. The guard ends in a slam once it runs out of time.
     */
    private void tickGuard(@Nullable LivingEntity target, boolean hasTarget) {
        // Counts guard start too, so its 12 ticks are part of the 100-tick limit.
        this.guardTicks++;
        if (this.getAction() == ACT_GUARD_START) {
            this.holdStill();
            if (this.actionTicks == 1) {
                this.playSound(ModSounds.SCUTIMNES_GUARD.get(), 1.4f, this.getVoicePitch());
            }
            if (hasTarget) {
                this.wantFacing(this.yawTo(target), TURN_ACTION);
            }
            if (this.actionTicks >= GUARD_START_TICKS) {
                this.startAction(ACT_GUARD);
            }
        } else if (hasTarget) {
            this.wantFacing(this.yawTo(target), TURN_ACTION);
            if (this.horizontalDistanceTo(target) > GUARD_APPROACH_RANGE) {
                // Repaths at most every 8 ticks; the counter is shared with combatTick.
                if (--this.repathTicks <= 0) {
                    this.repathTicks = 8;
                    this.pathMemo.moveTo(this, target, 1.0);
                }
            } else {
                this.getNavigation().stop();
            }
        } else {
            this.holdStill();
        }
        // Without a full store the guard times out after 100 ticks, and that still ends in a slam.
        if (this.guardTicks >= GUARD_MAX_TICKS && this.isGuarding()) {
            this.startSlam();
        }
    }

    /**
     * Stores damage blocked while guarding, honouring invulnerability time the way
     * LivingEntity does; a full store starts the slam. Returns the amount stored.
     */
    private float absorb(@Nullable DamageSource source, float amount) {
        if (amount <= 0) {
            return 0;
        }
        float dealt;
        // Follows LivingEntity's damage cooldown: in the first half of the 20-tick window only the
        // excess over the last hit counts. Example: 6 then 8 inside the window stores 6 + 2, and a
        // repeated 6 stores nothing. A null source, as from a deflected projectile, never bypasses
        // this.
        if (this.invulnerableTime > 10 && (source == null || !source.is(DamageTypeTags.BYPASSES_COOLDOWN))) {
            if (amount <= this.f_20898_) {
                return 0;
            }
            dealt = amount - this.f_20898_;
            this.f_20898_ = amount;
        } else {
            dealt = amount;
            this.f_20898_ = amount;
            this.invulnerableTime = GUARD_INVULNERABLE_TICKS;
        }
        this.guardStored = Math.min(GUARD_STORE_CAP, this.guardStored + dealt);
        if (this.guardStored >= GUARD_STORE_CAP && this.isGuarding()) {
            this.startSlam();
        }
        // The counted amount is returned even when the cap clipped what was stored.
        return dealt;
    }

    private void startSlam() {
        this.getNavigation().stop();
        this.startAction(ACT_SLAM);
    }

    private void slam() {
        this.playSound(ModSounds.SCUTIMNES_SLAM.get(), 2.5f, 1f);
        Vec3 forward = this.forward();
        Vec3 left = this.left();
        // At scale 1 the impact lies 14.186 / 16 ≈ 0.887 blocks ahead, on the centre line.
        double ahead = px(-(SLAM_POINT[2] - ORIGIN_Z_PX));
        double lateral = px(SLAM_POINT[0]);
        Vec3 origin = this.position().add(
                forward.x * ahead + left.x * lateral, 0, forward.z * ahead + left.z * lateral);
        // Read the stored power before the reset.
        this.lastSlamStored = this.guardStored;
        if (this.level() instanceof ServerLevel serverLevel) {
            ScutimnesShockwave.spawn(serverLevel, this, origin, this.getYRot(), this.guardStored);
        }
        this.guardStored = 0;
        // The cooldown starts at the slam's hit, tick 26 of 44.
        this.guardCooldown = GUARD_COOLDOWN;
    }

    // --- Shield blocking -----------------------------------------------------------------

    private enum Hit {
        MELEE, PROJECTILE, EXPLOSION, OTHER
    }

    private static Hit classify(DamageSource source) {
        Entity direct = source.getDirectEntity();
        Entity cause = source.getEntity();
        // TACZ shots may lack the projectile tag or a projectile entity: count them as
        // projectiles unless the shooter itself is the direct entity.
        if (isTacz(source)
                && !source.is(DamageTypeTags.IS_EXPLOSION)
                && (direct == null || direct != cause)) {
            return Hit.PROJECTILE;
        }
        // Order matters. TACZ shots count as projectiles even when tagged to bypass shields, and
        // explosions are tested before projectiles, so an explosive projectile counts as an
        // explosion.
        if (source.is(DamageTypeTags.BYPASSES_SHIELD)) {
            return Hit.OTHER;
        }
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            return Hit.EXPLOSION;
        }
        if (source.is(DamageTypeTags.IS_PROJECTILE)
                || direct instanceof Projectile
                || source.is(ModDamageTypes.AUTOCANNON)) {
            return Hit.PROJECTILE;
        }
        if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypes.THORNS)) {
            return Hit.OTHER;
        }
        // A hit is melee only when the attacker itself is the direct entity. Indirect and
        // sourceless damage lands here as OTHER, which the shield ignores.
        if (direct == null || direct != cause) {
            return Hit.OTHER;
        }
        return Hit.MELEE;
    }

    /**
     * Whether the damage comes from a TACZ entity or a TACZ damage type.
     */
    private static boolean isTacz(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct != null
                && TACZ.equals(BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType()).getNamespace())) {
            return true;
        }
        return source.typeHolder().unwrapKey()
                .map(k -> TACZ.equals(k.location().getNamespace())).orElse(false);
    }

    @Nullable
    private static Vec3 hitOrigin(DamageSource source, Hit hit) {
        Entity direct = source.getDirectEntity();
        return switch (hit) {
            case MELEE -> source.getEntity() != null ? source.getEntity().position() : null;
            // A projectile is traced one tick back along its motion, so the origin lies on the
            // incoming side of its path.
            case PROJECTILE -> direct != null
                    ? direct.position().subtract(direct.getDeltaMovement())
                    : source instanceof ModDamageTypes.AutocannonShot shot
                            ? shot.origin() : source.getSourcePosition();
            case EXPLOSION -> source.getSourcePosition();
            case OTHER -> null;
        };
    }

    /**
     * Whether a point lies within the shield's arc in front of the mob.
     */
    private boolean inShieldArc(@Nullable Vec3 fromPos) {
        if (fromPos == null) {
            return false;
        }
        double dx = fromPos.x - this.getX();
        double dz = fromPos.z - this.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // An origin directly above or below the mob is never inside the arc.
        if (len < 0.001) {
            return false;
        }
        Vec3 forward = this.forward();
        return (dx * forward.x + dz * forward.z) / len >= SHIELD_ARC_COS;
    }

    /**
     * Siege boss attacks and hits from other members of a mob group.
     */
    private boolean isFriendlyFire(DamageSource source) {
        if (source.is(ModTags.SIEGE_BOSS_ATTACK)) {
            return true;
        }
        // Any attacker that has a mob group counts.
        return source.getEntity() instanceof LivingEntity attacker
                && attacker != this && MobGroup.of(attacker.getType()) != null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Friendly fire skips all shield and guard handling and is taken in full below.
        if (!this.level().isClientSide() && this.isAlive() && amount > 0 && !this.isFriendlyFire(source)) {
            Hit hit = classify(source);
            if (source instanceof ModDamageTypes.AutocannonShot shot) {
                this.turretFireFrom = shot.origin();
                this.turretFireTick = this.f_19797_;
                this.noteTurretShot(shot.origin());
            }
            if (hit == Hit.PROJECTILE && source.getEntity() instanceof LivingEntity attacker) {
                this.noteRangedAttacker(attacker);
            }
            // The bookkeeping above runs for every hit. Only origins inside the shield arc reach
            // the block logic; OTHER hits and null origins never do.
            if (hit != Hit.OTHER && this.inShieldArc(hitOrigin(source, hit))) {
                // Recorded even when the shield is not down, so an unshielded front hit still
                // opens the guard window.
                this.lastFrontHitTick = this.f_19797_;
                if (this.isGuarding()) {
                    // Guarding stores the damage instead of taking it.
                    if (this.absorb(source, amount) > 0) {
                        this.blockedFeedback(hitOrigin(source, hit), hit == Hit.MELEE ? 0.9f : 1f, 0.8f);
                        if (source.getEntity() instanceof LivingEntity attacker) {
                            this.retaliate(attacker);
                        }
                    }
                    // Arc hits while guarding are always cancelled, including repeats the cooldown
                    // counted as zero.
                    return false;
                }
                if (!this.isShieldEffective()) {
                    return super.hurt(source, amount);
                }
                if (hit == Hit.MELEE) {
                    // Melee is reduced, not stopped.
                    this.blockedFeedback(hitOrigin(source, hit), 0.7f, 0.75f);
                    // Example: 10 melee damage through a blocking shield arrives as 5.
                    return super.hurt(source, amount * SHIELD_MELEE_FACTOR);
                }
                this.blockedFeedback(hitOrigin(source, hit), 1f, 1f); // projectiles and explosions are stopped
                if (source.getEntity() instanceof LivingEntity attacker) {
                    this.retaliate(attacker);
                }
                return false;
            }
        }
        return super.hurt(source, amount);
    }

    /**
     * Projectiles hitting the shield arc while it blocks are sent back.
     */
    @Override
    public ProjectileDeflection deflection(Projectile projectile) {
        // Runs on both sides. Only the server records the block, stores damage and retaliates.
        if (this.isAlive() && projectile.getOwner() != this && !passesShield(projectile)
                && (this.isGuarding() || this.isShieldEffective())
                && this.inShieldArc(projectile.position().subtract(projectile.getDeltaMovement()))) {
            if (!this.level().isClientSide()) {
                this.onProjectileBlocked(projectile);
            }
            return ProjectileDeflection.REVERSE;
        }
        return super.deflection(projectile);
    }

    /**
     * Records a deflected projectile once, retaliates against its shooter and stores its
     * damage while guarding.
     */
    private void onProjectileBlocked(Projectile projectile) {
        // The same projectile id within 10 ticks counts as already handled, so its damage is
        // stored and its shooter noted only once.
        if (projectile.getId() == this.lastDeflectedId && this.f_19797_ - this.lastDeflectedTick < 10) {
            return;
        }
        this.lastDeflectedId = projectile.getId();
        this.lastDeflectedTick = this.f_19797_;
        Entity owner = projectile.getOwner();
        // Projectiles from mob-group members are still sent back with feedback. They open no guard
        // window and add nothing to the store.
        boolean allied = owner instanceof LivingEntity ally && MobGroup.of(ally.getType()) != null;
        if (!allied) {
            this.lastFrontHitTick = this.f_19797_;
            if (owner instanceof LivingEntity shooter) {
                this.noteRangedAttacker(shooter);
                this.retaliate(shooter);
            }
            if (this.isGuarding()) {
                this.absorb(null, this.projectileDamage(projectile));
            }
        }
        this.blockedFeedback(projectile.position(), 1f, 1f);
    }

    /**
     * Potions and wind charges are not deflected by the shield.
     */
    static boolean passesShield(Projectile projectile) {
        return projectile instanceof ThrownPotion
                || projectile instanceof AbstractWindCharge;
    }

    /**
     * Estimated damage of a deflected projectile, stored while guarding.
     */
    float projectileDamage(Projectile projectile) {
        Entity owner = projectile.getOwner();
        if (projectile instanceof ThrownTrident trident) {
            float dmg = 8f;
            if (this.level() instanceof ServerLevel serverLevel) {
                DamageSource tridentSource = this.damageSources()
                        .trident(trident, owner != null ? owner : trident);
                dmg = EnchantmentHelper.modifyDamage(
                        serverLevel, trident.getWeaponItem(), this, tridentSource, dmg);
            }
            return dmg;
        }
        if (projectile instanceof AbstractArrow arrow) {
            double vanilla = arrow.getBaseDamage();
            if (arrow.getWeaponItem() != null && this.level() instanceof ServerLevel serverLevel) {
                DamageSource source = this.damageSources()
                        .arrow(arrow, owner != null ? owner : arrow);
                vanilla = EnchantmentHelper.modifyDamage(
                        serverLevel, arrow.getWeaponItem(), this, source, (float) vanilla);
            }
            // Impact is speed times base damage, rounded up and clamped into int range.
            int impact = Mth.ceil(Mth.clamp(
                    arrow.getDeltaMovement().length() * vanilla, 0, Integer.MAX_VALUE));
            float dmg = impact;
            if (arrow.isCritArrow()) {
                // Example: speed 3 × base 2 gives 6. A critical arrow adds (6 / 2 + 1) × 0.5 = 2,
                // for 8; impact / 2 is integer division.
                dmg += (impact / 2 + 1) * 0.5f; // average critical bonus
            }
            return dmg;
        }
        if (projectile instanceof SmallFireball) {
            return 5f;
        }
        if (projectile instanceof LargeFireball) {
            return 6f;
        }
        if (projectile instanceof WitherSkull) {
            return owner instanceof LivingEntity ? 8f : 5f;
        }
        if (projectile instanceof ShulkerBullet) {
            return 4f;
        }
        if (projectile instanceof LlamaSpit) {
            return 1f;
        }
        // Must stay above the AbstractHurtingProjectile catch-all, which dragon fireballs also
        // extend; below it they would store 5.
        if (projectile instanceof DragonFireball) {
            return 0f;
        }
        if (projectile instanceof AbstractHurtingProjectile) {
            // Other fireball-like projectiles.
            return 5f;
        }
        return 0f;
    }

    private void noteRangedAttacker(LivingEntity attacker) {
        this.lastRangedAttacker = attacker.getUUID();
        this.lastRangedTick = this.f_19797_;
    }

    private void retaliate(LivingEntity attacker) {
        // The current target and mob-group members are left alone; any other attacker becomes the
        // last attacker.
        if (attacker != this && attacker != this.getTarget() && MobGroup.of(attacker.getType()) == null) {
            this.setLastHurtByMob(attacker);
        }
    }

    /**
     * Block sound and sparks at the shield, pulled toward a nearby hit origin.
     */
    private void blockedFeedback(@Nullable Vec3 hit, float volume, float pitch) {
        this.playSound(SoundEvents.SHIELD_BLOCK, volume, pitch * (0.9f + this.random.nextFloat() * 0.2f));
        if (this.level() instanceof ServerLevel serverLevel) {
            Vec3 forward = this.forward();
            // At scale 1 sparks appear about 0.68 blocks ahead and 0.5 up. They move 30% toward a
            // hit origin within 8 blocks (64 is 8 squared).
            double across = px(-(BASH_POINT[2] - ORIGIN_Z_PX)) * 0.6;
            Vec3 sparkAt = this.position().add(forward.x * across, px(8), forward.z * across);
            if (hit != null && hit.distanceToSqr(this.position()) < 64) {
                sparkAt = sparkAt.add(hit.subtract(sparkAt).scale(0.3));
            }
            serverLevel.sendParticles(
                    ParticleTypes.CRIT,
                    sparkAt.x, sparkAt.y, sparkAt.z, 6, 0.2, 0.2, 0.2, 0.2);
        }
    }

    // --- Facing --------------------------------------------------------------------------
    // Anyone may request a facing; the highest priority of the current tick wins.

    void wantFacing(float yaw, int priority) {
        // ">=" lets a later request of equal priority replace an earlier one in the same tick.
        if (priority >= this.wantedPriority) {
            this.wantedYaw = yaw;
            this.wantedPriority = priority;
        }
    }

    /**
     * Turns the heading toward the requested yaw at a smoothed, capped rate, applies it to
     * every yaw field and syncs the rate for the animations.
     */
    private void tickTurn() {
        // NaN means unseeded (spawn or moveTo); the heading takes the current yaw.
        if (Float.isNaN(this.heading)) {
            this.heading = this.getYRot();
        }
        // Locked actions drop requests below action priority.
        if (this.wantedPriority >= 0
                && this.wantedPriority < TURN_ACTION
                && locksFacing(this.getAction())) {
            // Example: the move control's steering during a bash is dropped, while guard facing or
            // turret bracing survives.
            this.wantedPriority = -1;
        }
        float diff = this.wantedPriority >= 0
                ? Mth.wrapDegrees(this.wantedYaw - this.heading) : 0f;
        float desiredSpeed = Mth.clamp(diff, -MAX_TURN_PER_TICK, MAX_TURN_PER_TICK);
        // Example: from rest toward a yaw 90 degrees away, the rate runs 0.3, 0.54, 0.73 and so
        // on, approaching the 1.5 cap.
        this.turnSpeed += (desiredSpeed - this.turnSpeed) * TURN_SMOOTHING;
        // Never turn past the target.
        float renderedSpeed = Math.abs(this.turnSpeed) > Math.abs(diff) ? diff : this.turnSpeed;
        if (Math.abs(this.turnSpeed) < 0.001f && this.wantedPriority < 0) {
            this.turnSpeed = 0f;
        }
        this.heading += renderedSpeed;
        // Requests last one tick; a caller must repeat its request every tick to keep turning.
        this.wantedPriority = -1;

        this.applyFacing();
        // Rounded to 0.05 deg/tick steps, e.g. 0.737 becomes 0.75, so small drifts leave the
        // synced value unchanged.
        this.entityData.set(DATA_TURN, Math.round(renderedSpeed * 20f) / 20f);
    }

    /**
     * Every action except guarding only accepts action-priority facing.
     */
    static boolean locksFacing(int action) {
        return action != ACT_NONE && action != ACT_GUARD_START && action != ACT_GUARD;
    }

    /** Sets every yaw field to the heading. */
    private void applyFacing() {
        this.setYRot(this.heading);
        this.f_20883_ = this.heading;
        this.f_20885_ = this.heading;
    }

    /**
     * Sets the facing immediately, including the previous-tick values, without a turn.
     */
    public void snapFacing(float yaw) {
        this.heading = yaw;
        this.turnSpeed = 0f;
        this.setYRot(yaw);
        // The previous-tick values are set too, so rendering interpolates no turn.
        this.f_19859_ = yaw;
        this.f_20883_ = yaw;
        this.f_20884_ = yaw;
        this.f_20885_ = yaw;
        this.f_20886_ = yaw;
    }

    /**
     * Re-seeds the heading from the new yaw after a move.
     */
    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        // Dropping the heading makes the next tickTurn reseed from the new yaw instead of turning
        // back to the old one.
        this.heading = Float.NaN;
        this.turnSpeed = 0f;
    }

    /**
     * Looking at an entity turns the body toward it at hunt priority.
     */
    public void lookAt(Entity target, float yRot, float xRot) {
        // yRot and xRot are ignored; only a body yaw is requested, at hunt priority.
        this.wantFacing(this.yawTo(target), TURN_HUNT);
    }

    Vec3 forward() {
        float yaw = this.getYRot() * (float) (Math.PI / 180.0);
        // Yaw 0 faces +Z, so forward is (-sin, cos) and left is (cos, sin); at yaw 0 left is +X,
        // matching the model's left +X.
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    Vec3 left() {
        float yaw = this.getYRot() * (float) (Math.PI / 180.0);
        return new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
    }

    private float yawTo(Entity entity) {
        return this.yawTo(entity.position());
    }

    private float yawTo(Vec3 point) {
        // atan2 measures from +X; subtracting 90 turns it into entity yaw.
        return (float) (Mth.atan2(point.z - this.getZ(), point.x - this.getX()) * Mth.RAD_TO_DEG) - 90f;
    }

    private float angleFromFront(Entity entity) {
        return Math.abs(Mth.wrapDegrees(this.yawTo(entity) - this.getYRot()));
    }

    private double horizontalDistanceTo(Entity entity) {
        double dx = entity.getX() - this.getX();
        double dz = entity.getZ() - this.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Model pixels to world units at the current scale.
     */
    private double px(double p) {
        // 16 pixels per block, times scale: 14.3 px at scale 2 is about 1.79 blocks.
        return (p / 16) * this.getScale();
    }

    /**
     * Stops navigation and clears forward and strafe input.
     */
    private void holdStill() {
        this.getNavigation().stop();
        this.setZza(0);
        this.setXxa(0);
    }

    /**
     * Movement input only applies when idle or in the guard loop.
     */
    @Override
    public void travel(Vec3 input) {
        switch (this.getAction()) {
            case ACT_NONE, ACT_GUARD -> super.travel(input);
            // During every action except the guard loop the body still runs physics but gets no
            // input, so attacks and shield transitions cannot walk.
            default -> super.travel(Vec3.ZERO);
        }
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * The model reaches well beyond the hitbox.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        double s = this.getScale();
        return super.getBoundingBoxForCulling().inflate(3.2 * s + 0.5, 2.5 * s, 3.2 * s + 0.5);
    }

    @Override
    public int getMaxHeadXRot() {
        return 25;
    }

    /**
     * Removes the body once the death animation has played.
     */
    @Override
    protected void tickDeath() {
        this.f_20919_++;
        if (this.f_20919_ >= DEATH_TICKS && !this.level().isClientSide() && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    // --- Combat --------------------------------------------------------------------------

    /**
     * Picks tail, guard or bash when allowed, otherwise faces and approaches the target.
     */
    public void combatTick(LivingEntity target) {
        if (this.isActing() || target == null || !target.isAlive()) {
            return;
        }
        double horizontal = this.horizontalDistanceTo(target);
        float offNose = this.angleFromFront(target);
        double heightDelta = target.getY() - this.getY();
        // At scale 1 the target must be between 1.5 below and 2.5 above.
        boolean inHeight = heightDelta > -1.5 && heightDelta < 2.5 * this.getScale();
        boolean leftSide = target.position().subtract(this.position()).dot(this.left()) > 0;

        boolean settled = this.shieldSettled();
        // Every attack needs the shield down and no action running. The order is tail, then guard,
        // then bash.
        if (settled && this.tailCooldown <= 0 && offNose >= TAIL_TRIGGER_ANGLE && inHeight
                && horizontal <= this.tailReach() + target.getBbWidth() * 0.5 && this.inTailArc(target, leftSide)) {
            this.startTail(leftSide);
            return;
        }
        // Guard after a recent front hit or against a ranged target.
        if (settled && this.guardCooldown <= 0 && this.pacing.ready()
                && (this.f_19797_ - this.lastFrontHitTick <= GUARD_FRONT_HIT_WINDOW
                        || this.isRangedAttacker(target))
                && this.random.nextInt(GUARD_CHANCE_PER_TICK) == 0) {
            this.startGuard();
            return;
        }
        double reach = this.bashReach(target);
        boolean inBashZone = horizontal <= reach * BASH_START_RATIO && this.bashReachesHeight(heightDelta);
        if (settled && this.attackCooldown <= 0 && offNose <= BASH_TRIGGER_ANGLE && inBashZone) {
            this.startBash(leftSide);
            return;
        }
        this.wantFacing(this.yawTo(target), TURN_HUNT);
        // Inside 0.7 of the reach the mob stops and only turns; out to 0.85 a bash may still start
        // while closing in.
        if (horizontal <= reach * BASH_IDEAL_RATIO && this.bashReachesHeight(heightDelta)) {
            this.getNavigation().stop();
        } else if (--this.repathTicks <= 0) {
            this.repathTicks = 8;
            this.pathMemo.moveTo(this, target, 1.0);
        }
    }

    /**
     * Runs combat while there is a live target, and holds the move and look flags while an
     * action is running.
     */
    static final class HuntGoal extends Goal {
        private final ScutimnesEntity mob;

        HuntGoal(ScutimnesEntity mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.mob.getTarget();
            // Holds MOVE and LOOK while an action runs even without a target, so the stroll and
            // look goals stay blocked.
            return this.mob.isActing() || target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            this.mob.getNavigation().stop();
        }

        @Override
        public void tick() {
            if (this.mob.isActing()) {
                return;
            }
            LivingEntity target = this.mob.getTarget();
            if (target != null && target.isAlive()) {
                this.mob.combatTick(target);
            }
        }
    }

    private boolean isFoe(LivingEntity entity) {
        if (entity == this || !entity.isAlive() || entity.isPassengerOfSameVehicle(this)
                || entity.getVehicle() == this) {
            return false;
        }
        // Creative and spectator players are never hit.
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // The current target is a foe even when it belongs to a mob group.
        if (entity == this.getTarget()) {
            return true;
        }
        return MobGroup.of(entity) == null;
    }

    // --- Movement ------------------------------------------------------------------------

    /**
     * Requests a facing toward the move target and walks forward only when roughly facing it.
     */
    final class TankMoveControl extends MoveControl {
        TankMoveControl(ScutimnesEntity mob) {
            super(mob);
        }

        @Override
        public void tick() {
            ScutimnesEntity mob = ScutimnesEntity.this;
            if (this.operation == Operation.MOVE_TO) {
                // Reset to WAIT each tick, so the mob stops unless navigation sets a new target.
                this.operation = Operation.WAIT;
                double dx = this.wantedX - mob.getX();
                double dz = this.wantedZ - mob.getZ();
                double dy = this.wantedY - mob.getY();
                double distSqr = dx * dx + dy * dy + dz * dz;
                if (distSqr < 2.5000003E-7F) {
                    mob.setZza(0);
                    return;
                }
                float targetYaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
                mob.wantFacing(targetYaw, TURN_MOVE);
                float offBearing = Math.abs(Mth.wrapDegrees(targetYaw - mob.getYRot()));
                float facingCos = Mth.cos(offBearing * (float) (Math.PI / 180.0));
                float speed = (float) (this.speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
                mob.setSpeed(speed);
                // Forward input scales with the cosine of the bearing error: 60 degrees off gives
                // half speed, and beyond 70 the mob turns in place.
                mob.setZza(offBearing > TANK_MAX_OFF ? 0 : speed * facingCos);
                mob.setXxa(0);

                BlockPos pos = mob.blockPosition();
                BlockState state = mob.level().getBlockState(pos);
                VoxelShape shape = state.getCollisionShape(mob.level(), pos);
                // Jumps for a higher target within about one body width, or when standing inside a
                // collision shape that is not a door or fence.
                if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1f, mob.getBbWidth())
                        || !shape.isEmpty() && mob.getY() < shape.max(Direction.Axis.Y) + pos.getY()
                        && !state.is(BlockTags.DOORS) && !state.is(BlockTags.FENCES)) {
                    mob.getJumpControl().jump();
                    this.operation = Operation.JUMPING;
                }
            } else if (this.operation == Operation.JUMPING) {
                // Keeps its speed until it lands.
                mob.setSpeed((float) (this.speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
                if (mob.onGround()) {
                    this.operation = Operation.WAIT;
                }
            } else {
                this.operation = Operation.WAIT;
                mob.setZza(0);
                mob.setXxa(0);
            }
        }
    }

    /**
     * Looking requests a body facing at the lowest priority and pitches within limits; the
     * head yaw always follows the body.
     */
    final class TankLookControl extends LookControl {
        TankLookControl(ScutimnesEntity mob) {
            super(mob);
        }

        @Override
        public void tick() {
            ScutimnesEntity mob = ScutimnesEntity.this;
            if (this.f_186068_ > 0) {
                this.f_186068_--;
                this.getYRotD().ifPresent(yaw -> mob.wantFacing(yaw, TURN_LOOK));
                // Pitch is held within ±25 degrees.
                this.getXRotD().ifPresent(xRot -> mob.setXRot(this.rotateTowards(mob.getXRot(),
                        Mth.clamp(xRot, -mob.getMaxHeadXRot(), mob.getMaxHeadXRot()), this.f_24939_)));
            } else {
                // With no look target the pitch eases back to level at 5 degrees per tick.
                mob.setXRot(this.rotateTowards(mob.getXRot(), 0f, 5f));
            }
            // Head yaw is pinned to the body every tick.
            mob.f_20885_ = mob.getYRot();
        }
    }

    /**
     * Keeps body and head yaw on the entity yaw instead of vanilla's body rotation.
     */
    static final class TankBodyControl extends BodyRotationControl {
        private final ScutimnesEntity mob;

        TankBodyControl(ScutimnesEntity mob) {
            super(mob);
            this.mob = mob;
        }

        @Override
        public void clientTick() {
            // Replaces the vanilla body rotation; body and head simply take the entity yaw.
            this.mob.f_20883_ = this.mob.getYRot();
            this.mob.f_20885_ = this.mob.getYRot();
        }
    }

    // --- Animation -----------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new PhaseKeepingAnimationController<>(this, "main", 4, state -> {
            AnimationController c = state.getController();
            c.transitionLength(4);
            // Reset each frame so a loop's playback speed never carries into an action animation.
            c.setAnimationSpeed(1.0);
            if (this.isDeadOrDying()) {
                return state.setAndContinue(DEATH);
            }
            int action = this.getAction();
            int seq = this.entityData.get(DATA_SEQ);
            // A new sequence means a new action. The guard-stepping latch clears and the action
            // animation restarts even if the id is unchanged.
            if (seq != this.clientSeq) {
                this.clientSeq = seq;
                this.clientGuardStepping = false;
                if (action != ACT_NONE) {
                    c.forceAnimationReset(); // restart the action animation
                }
            }
            Gait gait = this.clientGait();
            return switch (action) {
                case ACT_SHIELD_DOWN -> state.setAndContinue(SHIELD_DOWN);
                case ACT_SHIELD_UP -> state.setAndContinue(SHIELD_UP);
                case ACT_BASH_L -> state.setAndContinue(BASH_L);
                case ACT_BASH_R -> state.setAndContinue(BASH_R);
                case ACT_TAIL_L -> state.setAndContinue(TAIL_L);
                case ACT_TAIL_R -> state.setAndContinue(TAIL_R);
                case ACT_GUARD_START -> {
                    // Once the body turns during guard start, the guard loops take over.
                    if (gait.turning()) {
                        this.clientGuardStepping = true;
                    }
                    if (this.clientGuardStepping) {
                        yield this.guardLoop(state, gait);
                    }
                    yield state.setAndContinue(GUARD_START);
                }
                case ACT_GUARD -> this.guardLoop(state, gait);
                case ACT_SLAM -> state.setAndContinue(SLAM);
                default -> {
                    boolean shield = this.isShieldDown();
                    if (gait.walking()) { // forward speed vs the loop's ground speed
                        // At scale 1 the walk loop matches 0.169 / 1.6 ≈ 0.106 blocks per tick.
                        // Moving 0.08 plays it at about 0.76, clamped to 0.05–1.8.
                        c.setAnimationSpeed(loopSpeed(gait.ahead(),
                                this.groundSpeed(shield ? WALK_SHIELD_GROUND_SPEED : WALK_GROUND_SPEED)));
                        yield state.setAndContinue(shield ? WALK_SHIELD : WALK);
                    }
                    if (gait.turning()) { // turn rate vs the loop's turn rate
                        // At the full 1.5 deg/tick the turn loop plays at speed 1.
                        c.setAnimationSpeed(loopSpeed(gait.turn(),
                                shield ? TURN_SHIELD_ANIM_DEG_PER_TICK : TURN_ANIM_DEG_PER_TICK));
                        if (shield) {
                            yield state.setAndContinue(gait.turnLeft() ? TURN_SHIELD_L : TURN_SHIELD);
                        }
                        yield state.setAndContinue(gait.turnLeft() ? TURN_L : TURN);
                    }
                    yield state.setAndContinue(shield ? IDLE_SHIELD : IDLE);
                }
            };
        }));
    }

    private PlayState guardLoop(AnimationState<ScutimnesEntity> state, Gait gait) {
        AnimationController c = state.getController();
        if (gait.walking()) {
            c.setAnimationSpeed(loopSpeed(gait.ahead(), this.groundSpeed(GUARD_WALK_GROUND_SPEED)));
            return state.setAndContinue(GUARD_WALK);
        }
        if (gait.turning()) {
            c.setAnimationSpeed(loopSpeed(gait.turn(), GUARD_TURN_ANIM_DEG_PER_TICK));
            return state.setAndContinue(gait.turnLeft() ? GUARD_TURN_L : GUARD_TURN);
        }
        return state.setAndContinue(GUARD);
    }

    /**
     * Client-side movement reading for the animations: forward speed and turn rate.
     */
    private record Gait(double ahead, float turn, boolean turnLeft, boolean walking, boolean turning) {
    }

    private Gait clientGait() {
        float yawRate = this.getTurnRate(); // synced body-yaw rate (+right), deg/tick
        float turn = Math.abs(yawRate);
        double ahead = this.clientForwardSpeed();
        // Walk only when forward travel covers at least the feet's travel from turning.
        double footArc = Math.toRadians(turn) * px(TURN_FOOT_RADIUS_PX);
        boolean walking = ahead >= WALK_MIN_SPEED && ahead >= footArc;
        // The synced rate is positive to the right, so negative means left. Turning counts only
        // when not walking.
        return new Gait(ahead, turn, yawRate < 0, walking,
                !walking && turn >= TURN_ANIM_MIN);
    }

    private double clientForwardSpeed() {
        Vec3 forward = this.forward();
        // Backward movement reads as 0.
        return Math.max(0, (this.getX() - this.f_19854_) * forward.x + (this.getZ() - this.f_19856_) * forward.z);
    }

    /**
     * A loop's measured ground speed converted to world speed at the current scale.
     */
    private double groundSpeed(double measuredPxPerTick) {
        return measuredPxPerTick / GROUND_SPEED_MEASURED_SCALE * this.getScale();
    }

    private static double loopSpeed(double ratePerTick, double animPerTick) {
        return Mth.clamp(ratePerTick / animPerTick, LOOP_SPEED_MIN, LOOP_SPEED_MAX);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.SCUTIMNES_IDLE.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160; // 8 seconds
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.SCUTIMNES_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.SCUTIMNES_DEATH.get();
    }

    @Override
    public float getVoicePitch() {
        // The difference of two uniform floats gives 0.95 to 1.05, centred on 1.
        return 1f + (this.random.nextFloat() - this.random.nextFloat()) * 0.05f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.RAVAGER_STEP, 0.55f, 0.85f);
    }
}
