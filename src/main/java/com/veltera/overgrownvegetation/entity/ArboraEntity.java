package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.action.ActionDef;
import com.veltera.overgrownvegetation.entity.action.ActionPicker;
import com.veltera.overgrownvegetation.entity.action.ActionTiming;
import com.veltera.overgrownvegetation.entity.cling.ClingMover;
import com.veltera.overgrownvegetation.entity.cling.ClingPose;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Arbora: a plant warrior that clings to surfaces and foliage with the magnetic-walk
 * system. Its melee is a scythe sweep ({@code arbora.scythe}); when the target is out of
 * melee reach it leaps at it instead ({@code arbora.leap}) with real, gravity-driven
 * ballistic motion.
 */
public class ArboraEntity extends Monster implements GeoEntity, ParasitizedMob, ClingMover.Body {

    public static final String ID = "arbora";

    /** Blend ticks between animations. */
    static final int TRANSITION_TICKS = 4;

    /** Scythe timing of {@code arbora.scythe}. */
    public static final ActionTiming SCYTHE = ActionTiming.ofSeconds(4, 0.4, 0.1, 0.4);

    /** Leap timing: wind-up, then flight, then recovery. */
    public static final ActionTiming LEAP = ActionTiming.ofSeconds(4, 0.0, 0.0, 0.4);

    /** Longest flight in ticks before the leap is forced to settle anyway. */
    static final int LEAP_MAX_AIR = 24;

    /** Melee reach in blocks between the two hitboxes. */
    public static final double MELEE_GAP = 0.85;

    /** How close the mover follows a target before stopping. */
    static final double PATH_REACH = 0.5;

    /**
     * Knock-off rules: knockback at least this strong knocks a clinging mob off, and so
     * does damage that adds up to this share of max health within a short window.
     */
    public static final double KNOCKOFF_STRENGTH = 0.5;

    public static final float KNOCKOFF_DAMAGE_FRACTION = 0.5f;

    /** Cooldown handed to the mover when the mob is knocked off. */
    static final int KNOCKOFF_GRAB_COOLDOWN = 10;

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation RUN =
            RawAnimation.begin().thenLoop("run");
    private static final RawAnimation ATTACK =
            RawAnimation.begin().thenPlay("attack");
    /** The wind-up of the leap; holds its last frame until the flight clip takes over. */
    private static final RawAnimation LEAP_WINDUP =
            RawAnimation.begin().thenPlayAndHold("leap_windup");
    private static final RawAnimation LEAP_AIR =
            RawAnimation.begin().thenLoop("leap");

    static final int ACT_NONE = 0;
    static final int ACT_SCYTHE = 1;
    static final int ACT_LEAP_WINDUP = 2;
    static final int ACT_LEAP = 3;
    /** Brief dead landing after touchdown, before the mob may act again. */
    static final int ACT_LEAP_RECOVER = 4;

    private static final EntityDataAccessor<Byte> DATA_ANCHOR =
        SynchedEntityData.m_135353_(ArboraEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Vector3f> DATA_FORWARD =
        SynchedEntityData.m_135353_(ArboraEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Byte> DATA_ACTION =
        SynchedEntityData.m_135353_(ArboraEntity.class, EntityDataSerializers.f_135027_);
    /** Horizontal blocks/tick, synced so the client picks the walk or run clip. */
    private static final EntityDataAccessor<Float> DATA_SPEED =
        SynchedEntityData.m_135353_(ArboraEntity.class, EntityDataSerializers.f_135029_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final ClingMover mover = new ClingMover(this, this);
    private final ActionPicker picker = new ActionPicker();
    private final ClingPose pose = new ClingPose();

    /** Current scripted action (ACT_*), server-side; the client reads syncedAction(). */
    private int action = ACT_NONE;
    private int actionTicks;
    /** Ticks spent mid-air in the current leap. */
    private int leapAirTicks;
    /** Whether this leap has already struck. */
    private boolean leapHit;
    /** Damage taken while clinging, and the ticks until it resets. */
    private float recentDamage;
    private int recentDamageTicks;
    /** Cooldown before a leap refused for lack of headroom is tried again. */
    static final int LEAP_RETRY_TICKS = 10;
    static final double LEAP_HEAD_CLEARANCE = 0.1;
    static final double LEAP_MIN_LIFT = 0.2;
    /**
     * Launch height the next leap uses instead of its nominal lift: lowered when a
     * ceiling denies the full pop. Zero means the nominal lift.
     */
    private double leapLift;

    /** Speeds (blocks/tick) at which the walk and run clips play at normal speed. */
    static final double WALK_NOMINAL = 0.12;
    static final double RUN_NOMINAL = 0.28;

    /** Above this horizontal speed (blocks/tick) the mob switches from walk to run. */
    static final double RUN_ABOVE = 0.14;

    public ArboraEntity(EntityType<? extends ArboraEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 10);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    // Data slots: anchor mask, forward (Vector3f), action id, horizontal speed.
    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starting anchor mask value, reported by syncedAnchor until setClingAnchor first writes.
        this.f_19804_.m_135372_(DATA_ANCHOR, (byte) 7);
        this.f_19804_.m_135372_(DATA_FORWARD, new Vector3f(0.0F, 0.0F, 1.0F));
        this.f_19804_.m_135372_(DATA_ACTION, (byte) ACT_NONE);
        this.f_19804_.m_135372_(DATA_SPEED, 0.0F);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Ahead of the hunt, so either takes over from it: out of water, or digging when stuck.
        this.f_21345_.m_25352_(0, new EscapeWaterGoal(this));
        this.f_21345_.m_25352_(0, new ArboraTunnelGoal(this));
        this.f_21345_.m_25352_(1, new HuntGoal(this));
        this.f_21345_.m_25352_(2, new BuilderMarchGoal(this));
        this.f_21345_.m_25352_(3, new ArboraHaulGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Other mobs only, never players.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class,
                10, true, false,
                living -> !(living instanceof Player) && PlantFoes.isFoe(this, living)));
    }

    // -- Cling body contract -------------------------------------------------------------

    public ClingMover mover() {
        return this.mover;
    }

    /** Whether the magnetic-walk system currently has this mob stuck. */
    public boolean isClinging() {
        return this.mover.mode() == ClingMover.Mode.CLING;
    }

    /** Synced anchor mask. */
    public int syncedAnchor() {
        return this.f_19804_.m_135370_(DATA_ANCHOR);
    }

    /** Client-side magnetic-walk pose state; see {@link ClingPose}. */
    public ClingPose pose() {
        return this.pose;
    }

    @Override
    public void setClingAnchor(int mask) {
        this.f_19804_.m_135381_(DATA_ANCHOR, (byte) mask);
    }

    @Override
    public void setClingForward(Vec3 dir) {
        // Only write on real change, compared by distance.
        Vector3f current = this.f_19804_.m_135370_(DATA_FORWARD);
        Vector3f next = new Vector3f((float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_);
        // Squared distance of 0.01 means a change of 0.1 in length before the synced direction is
        // rewritten.
        if (current.distanceSquared(next) > 0.01f) {
            this.f_19804_.m_135381_(DATA_FORWARD, next);
        }
        // Face the horizontal direction of travel.
        if (dir.m_165925_() > 1.0e-4) {
            // The horizontal heading is converted to degrees and offset by 90; body yaw is set to
            // the same value.
            float yaw = (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F;
            m_146922_(yaw);
            this.f_20883_ = yaw;
        }
    }

    /**
     * Synced horizontal speed, so the animation controller can pick and pace the walk/run
     * clip.
     */
    @Override
    public void setMoveSpeed(float blocksPerTick) {
        float current = this.f_19804_.m_135370_(DATA_SPEED);
        // Besides changes above 0.01, dropping to exactly 0 is always written. For example, 0.008
        // to 0 is synced, so the client leaves the walk clip.
        if (Math.abs(current - blocksPerTick) > 0.01f || blocksPerTick == 0f && current != 0f) {
            this.f_19804_.m_135381_(DATA_SPEED, blocksPerTick);
        }
    }

    /** The synced horizontal speed. */
    public float syncedSpeed() {
        return this.f_19804_.m_135370_(DATA_SPEED);
    }

    // -- Movement and knock-off ----------------------------------------------------------

    @Override
    public void m_7023_(Vec3 movementInput) {
        // Server-side, the mover drives movement itself whenever it handles travel.
        if (!this.m_9236_().f_46443_ && this.mover.handlesTravel()) {
            return;
        }
        super.m_7023_(movementInput);
    }

    @Override
    public boolean m_6094_() {
        // Clinging mobs cannot be pushed.
        return !isClinging() && super.m_6094_();
    }

    @Override
    public void m_7334_(Entity pushed) {
        // Clinging mobs do not shove.
        if (!isClinging()) {
            super.m_7334_(pushed);
        }
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        if (!this.m_9236_().f_46443_) {
            if (isClinging()) {
                // Foliage clings and weak knockback do not unseat it.
                if (this.mover.inFoliage() || strength < KNOCKOFF_STRENGTH) {
                    return;
                }
                this.mover.release(KNOCKOFF_GRAB_COOLDOWN);
            } else if (this.mover.onFloor()) {
                // Knockback while standing on a floor always releases it briefly, whatever the
                // strength.
                this.mover.release(4);
            }
        }
        super.m_147240_(strength, x, z);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!this.m_9236_().f_46443_ && isClinging() && !this.mover.inFoliage()
                && !this.m_6673_(source)) {
            this.recentDamage += amount;
            this.recentDamageTicks = 20;
            // Damage adding up to a share of max health within the window knocks it loose.
            if (this.recentDamage >= this.m_21233_() * KNOCKOFF_DAMAGE_FRACTION) {
                this.mover.release(KNOCKOFF_GRAB_COOLDOWN);
            }
        }
        return super.m_6469_(source, amount);
    }

    // -- Client tick trimming ------------------------------------------------------------

    @Override
    public boolean m_5830_() {
        return !ClientTickTrim.skip(this) && super.m_5830_();
    }

    @Override
    protected boolean m_20073_() {
        // Far away on the client, keep the last water state instead of redoing fluid pushing.
        if (ClientTickTrim.farOnClient(this)) {
            return m_20069_();
        }
        return super.m_20073_();
    }

    @Override
    protected void m_147225_() {
        if (!ClientTickTrim.skip(this)) {
            super.m_147225_();
        }
    }

    @Override
    protected void m_147226_() {
        if (!ClientTickTrim.skip(this)) {
            super.m_147226_();
        }
    }

    @Override
    protected void m_6138_() {
        // Trimmed ticks still push when a player is touching.
        if (ClientTickTrim.skip(this) && !ClientTickTrim.anyPlayerTouching(this)) {
            return;
        }
        super.m_6138_();
    }

    // -- Nest role, hauling and the dig goal's stuck memory -------------------------------

    /** Ticks between stuck checks while hunting. */
    static final int STUCK_CHECK_TICKS = 40;
    /** Less horizontal travel than this (blocks) over one check, away from the target, is stuck. */
    static final double STUCK_MIN_TRAVEL = 0.5;
    /** A stuck event counts as recent for this many ticks. */
    static final int STUCK_MEMORY_TICKS = 600;

    private NestRole nestRole = NestRole.NONE;
    @org.jetbrains.annotations.Nullable private BlockPos nestHome;
    @org.jetbrains.annotations.Nullable private java.util.UUID builderGroup;
    @org.jetbrains.annotations.Nullable private BlockPos builderSite;
    /** Game time the builder group gives up; 0 means no deadline. */
    private long builderUntil;
    private net.minecraft.world.item.ItemStack carriedLoot = net.minecraft.world.item.ItemStack.EMPTY;
    /** Goal-driven state (4 while tunnelling); separate from the scripted {@link #action()}. */
    private int actionState;
    private boolean stuck;
    private int stuckCheckTicks;
    @org.jetbrains.annotations.Nullable private Vec3 stuckCheckFrom;
    private final java.util.ArrayDeque<Long> stuckTimes = new java.util.ArrayDeque<>();
    @org.jetbrains.annotations.Nullable private java.util.UUID givenUpTarget;
    private long givenUpUntil;

    public NestRole nestRole() {
        return nestRole;
    }

    public void setNestRole(NestRole role) {
        this.nestRole = role == null ? NestRole.NONE : role;
    }

    @org.jetbrains.annotations.Nullable
    public BlockPos nestHome() {
        return nestHome;
    }

    public void setNestHome(@org.jetbrains.annotations.Nullable BlockPos home) {
        this.nestHome = home;
    }

    @org.jetbrains.annotations.Nullable
    public java.util.UUID builderGroup() {
        return builderGroup;
    }

    @org.jetbrains.annotations.Nullable
    public BlockPos builderSite() {
        return builderSite;
    }

    public long builderUntil() {
        return builderUntil;
    }

    /** Joins a builder group: the crew shares the group id, the site and the deadline. */
    public void joinBuilderGroup(java.util.UUID group, BlockPos site, long until) {
        this.builderGroup = group;
        this.builderSite = site;
        this.builderUntil = until;
        this.nestRole = NestRole.BUILDER;
    }

    /** Leaves the builder group; with a home it becomes a resident there, else unassigned. */
    public void leaveBuilderGroup(@org.jetbrains.annotations.Nullable BlockPos home) {
        this.builderGroup = null;
        this.builderSite = null;
        this.builderUntil = 0L;
        this.nestHome = home;
        this.nestRole = home != null ? NestRole.RESIDENT : NestRole.NONE;
    }

    public net.minecraft.world.item.ItemStack carriedLoot() {
        return carriedLoot;
    }

    public void setCarriedLoot(net.minecraft.world.item.ItemStack stack) {
        this.carriedLoot = stack == null ? net.minecraft.world.item.ItemStack.EMPTY : stack;
    }

    public boolean isInsideOwnNest() {
        return AbstractOvergrownInvaderEntity.isInsideNest(this, nestHome);
    }

    public int getActionState() {
        return actionState;
    }

    public void setActionState(int state) {
        this.actionState = state;
    }

    /** Clinging to a wall (anchor face north, south, west or east). */
    public boolean isClimbing() {
        int anchor = syncedAnchor();
        return anchor >= 2 && anchor < 6;
    }

    /** Clinging to a ceiling (anchor face up). */
    public boolean isOnCeiling() {
        return syncedAnchor() == 1;
    }

    /** Whether the last stuck check found it hunting without getting anywhere. */
    public boolean isStuck() {
        return stuck;
    }

    public void clearStuck() {
        this.stuck = false;
        this.stuckCheckTicks = 0;
        this.stuckCheckFrom = null;
    }

    public void clearStuckMemory() {
        this.stuckTimes.clear();
    }

    /** Stuck events within the last {@link #STUCK_MEMORY_TICKS} ticks. */
    public int recentStuckCount() {
        long now = this.m_9236_().m_46467_();
        while (!stuckTimes.isEmpty() && now - stuckTimes.peekFirst() > STUCK_MEMORY_TICKS) {
            stuckTimes.pollFirst();
        }
        return stuckTimes.size();
    }

    /** Drops the target and ignores it for the given ticks. */
    public void giveUpOnTarget(LivingEntity target, int ticks) {
        this.givenUpTarget = target.m_20148_();
        this.givenUpUntil = this.m_9236_().m_46467_() + ticks;
        if (this.m_5448_() == target) {
            this.m_6710_(null);
        }
        this.mover.stop();
    }

    /** Server tick: forgets a given-up target, and checks every few ticks whether the hunt is stuck. */
    private void tickStuck() {
        LivingEntity target = this.m_5448_();
        if (target != null && this.givenUpTarget != null && this.givenUpTarget.equals(target.m_20148_())
                && this.m_9236_().m_46467_() < this.givenUpUntil) {
            this.m_6710_(null);
            target = null;
        }
        if (target == null || isActing()) {
            this.stuckCheckTicks = 0;
            this.stuckCheckFrom = null;
            return;
        }
        Vec3 here = this.m_20182_();
        if (this.stuckCheckFrom == null) {
            this.stuckCheckFrom = here;
            return;
        }
        if (++this.stuckCheckTicks < STUCK_CHECK_TICKS) {
            return;
        }
        double dx = here.f_82479_ - this.stuckCheckFrom.f_82479_;
        double dz = here.f_82481_ - this.stuckCheckFrom.f_82481_;
        boolean atTarget = this.m_20280_(target) <= 9.0;
        if (!atTarget && dx * dx + dz * dz < STUCK_MIN_TRAVEL * STUCK_MIN_TRAVEL) {
            if (!this.stuck) {
                this.stuckTimes.addLast(this.m_9236_().m_46467_());
            }
            this.stuck = true;
        } else {
            this.stuck = false;
        }
        this.stuckCheckTicks = 0;
        this.stuckCheckFrom = here;
    }

    // -- Tick: magnetic walk + scripted actions ------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client-side pose step; ClingMover only ticks server-side.
        if (this.m_9236_().f_46443_) {
            Vector3f forward = this.f_19804_.m_135370_(DATA_FORWARD);
            this.pose.tick(syncedAnchor(), new Vec3(forward.x, forward.y, forward.z),
                    this.f_20883_);
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();

        // Each clinging hit resets the counter to 20, so the damage total only clears after 20
        // ticks without another such hit.
        if (this.recentDamageTicks > 0 && --this.recentDamageTicks == 0) {
            this.recentDamage = 0f;
        }

        // The action is ticked before the mover, so a stop or release issued by the action is
        // applied in the mover's step of the same tick.
        this.picker.tick();
        tickAction();
        this.mover.tick();
        tickStuck();

        // A faint cue keeps walking on plant matter readable.
        if (this.mover.inFoliage() && syncedSpeed() > 0.01f) {
            foliageCue();
        }
    }

    /** Leaf dust and a soft rustle while walking through vegetation. */
    private void foliageCue() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        BlockPos at = this.m_20183_();
        BlockState under = server.m_8055_(at);
        if (this.f_19797_ % 3 == 0) {
            // Two particles every 3rd tick, using the block at the mob's own position.
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                    m_20185_(), m_20186_() + 0.3, m_20189_(), 2, 0.45, 0.45, 0.45, 0.0);
        }
        if (this.f_19797_ % 10 == 0) {
            // A rustle every 10th tick, with the sound taken from that same block.
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    under.getSoundType(server, at, this).m_56776_(),
                    SoundSource.HOSTILE, 0.5f, 0.8f + this.f_19796_.m_188501_() * 0.3f);
        }
    }

    // -- Actions: timing and gating come from the action data, mechanics are code --------

    private ActionDef def(String id) {
        return DesignData.actions().def(ID, id);
    }

    /** Current scripted action (one of the {@code ACT_*} ids). */
    public int action() {
        return this.action;
    }

    public boolean isActing() {
        return this.action != ACT_NONE;
    }

    /** Whether a leap is winding up, airborne or recovering. */
    public boolean isLeaping() {
        return this.action == ACT_LEAP_WINDUP || this.action == ACT_LEAP
                || this.action == ACT_LEAP_RECOVER;
    }

    private void setAction(int next) {
        this.action = next;
        this.actionTicks = 0;
        // Action ids are synced as a byte, so ACT_* values must fit in one.
        this.f_19804_.m_135381_(DATA_ACTION, (byte) next);
    }

    /** Synced scripted-action id; the animation controller plays off it client-side. */
    public int syncedAction() {
        return this.f_19804_.m_135370_(DATA_ACTION);
    }

    /** Box-to-box gap: 0 when the hitboxes touch or overlap, else the nearest surface distance. */
    static double boxGap(AABB a, AABB b) {
        // Each axis gives the separation between the two intervals, or 0 when they overlap, and
        // the three are combined as a diagonal. For x ranges [0,1] and [1.5,2.5] that overlap on y
        // and z, the gap is 0.5.
        double x = Math.max(0.0, Math.max(a.f_82288_ - b.f_82291_, b.f_82288_ - a.f_82291_));
        double y = Math.max(0.0, Math.max(a.f_82289_ - b.f_82292_, b.f_82289_ - a.f_82292_));
        double z = Math.max(0.0, Math.max(a.f_82290_ - b.f_82293_, b.f_82290_ - a.f_82293_));
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Uses the gap between hitboxes rather than centre distance, plus line of sight. */
    boolean inMeleeReach(LivingEntity target, double slack) {
        return boxGap(this.m_20191_(), target.m_20191_()) <= MELEE_GAP + slack
                && m_142582_(target);
    }

    /**
     * Leap reach at the configured speed and lift: horizontal range (index 0) and
     * vertical reach (index 1).
     */
    double[] leapReach() {
        ActionDef d = def("leap");
        // Index 0 is the horizontal range and index 1 the vertical reach, both at the nominal
        // lift.
        return LeapArc.reach(d.get("horizontalSpeed", 1.15), d.get("lift", 0.55), LEAP_MAX_AIR);
    }

    /**
     * Picks and starts a scripted action, or declines. The scythe needs melee reach; the
     * leap needs the target out of melee reach but within the arc's range and height,
     * a launch from the floor, and line of sight.
     */
    boolean tryStartAction(LivingEntity target) {
        // The target's Y is replaced by this mob's own, so dist is horizontal separation only.
        // Height is judged separately through drop.
        double dist = Math.sqrt(this.m_20275_(target.m_20185_(), this.m_20186_(), target.m_20189_()));

        boolean scytheReach = inMeleeReach(target, 0.0);
        double[] leapReach = leapReach();
        double drop = target.m_20186_() - this.m_20186_();
        ActionDef action = this.picker.pick(
                List.of(def("scythe"), def("leap")),
                dist, 1.0, Double.MAX_VALUE,
                d -> d.id().equals("scythe")
                        ? scytheReach
                        : !scytheReach && this.mover.onFloor() && m_20096_() && !m_20069_()
                                && dist <= leapReach[0] * 0.95
                                && drop <= leapReach[1] * 0.9
                                && drop >= -3.5
                                && this.m_21574_().m_148306_(target),
                this.f_19796_);
        if (action == null) {
            return false;
        }
        boolean isLeap = action.id().equals("leap");
        if (isLeap) {
            // Under a ceiling the lift is lowered to fit; only when nothing fits is the
            // leap refused and retried shortly.
            double lift = leapLiftFor(target, dist, drop);
            // A refused leap is not marked as used; it only gets the short retry cooldown.
            if (lift <= 0.0) {
                this.picker.setCooldown("leap", LEAP_RETRY_TICKS);
                return false;
            }
            // Stored here because launchLeap reads it once the wind-up ends, a few ticks later.
            this.leapLift = lift;
        }
        this.picker.used(action);
        // Hold still while the wind-up plays.
        this.mover.stop();
        setAction(isLeap ? ACT_LEAP_WINDUP : ACT_SCYTHE);
        // Per-leap state is reset on every start, including a scythe, so a new leap never inherits
        // an earlier hit or air count.
        this.leapHit = false;
        this.leapAirTicks = 0;
        return true;
    }

    /**
     * Launch height for a leap on {@code target}, or 0 when no lift fits under the
     * headroom and still reaches it. The nominal lift is taken whenever its arc clears the
     * headroom; otherwise lower lifts are tried down to {@link #LEAP_MIN_LIFT}.
     */
    double leapLiftFor(LivingEntity target, double dist, double drop) {
        ActionDef d = def("leap");
        double speed = d.get("horizontalSpeed", 1.15);
        double max = d.get("lift", 0.55);
        // Free height above the head: the ceiling found along the path, minus the mob's own height
        // and a small clearance. The arc's peak has to stay at or under this.
        double roof = headroomToward(target) - this.m_20206_() - LEAP_HEAD_CLEARANCE;
        if (LeapArc.reach(speed, max, LEAP_MAX_AIR)[1] <= roof) {
            return max;
        }
        // Horizontal distance between the hitboxes, at least half a block.
        double gap = Math.max(0.5,
                dist - (this.m_20205_() + target.m_20205_()) * 0.5);
        // Lower lifts are tried in 0.05 steps, and the 1.0e-6 slack keeps LEAP_MIN_LIFT in the
        // loop despite rounding drift. With a lift of 0.55 this tries 0.50, 0.45 and so on down to
        // 0.20, which is seven candidates.
        for (double lift = max - 0.05; lift >= LEAP_MIN_LIFT - 1.0e-6; lift -= 0.05) {
            if (LeapArc.reach(speed, lift, LEAP_MAX_AIR)[1] <= roof
                    && LeapArc.canReach(speed, lift, LEAP_MAX_AIR, gap,
                        Math.min(drop, roof))) {
                return lift;
            }
        }
        return 0.0;
    }

    /**
     * Lowest solid ceiling above the mob's feet along the line to the target, sampled
     * every half block at the centre and the four hitbox corners, up to 6 blocks.
     */
    double headroomToward(LivingEntity target) {
        Level level = this.m_9236_();
        double ox = this.m_20185_();
        double oz = this.m_20189_();
        double dx = target.m_20185_() - ox;
        double dz = target.m_20189_() - oz;
        // Samples every half block, with at least one step so the division below never divides by
        // zero. A 3-block distance gives 6 steps and 7 samples, including both the start and the
        // target column.
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 0.5));
        double y0 = this.m_20186_();
        double ceiling = 6.0;
        // Pulled in slightly from the true half-width, so corner samples fall inside the footprint
        // instead of on a neighbouring block the edge only touches.
        double half = this.m_20205_() * 0.5 - 0.02;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int step = 0; step <= steps; step++) {
            double t = (double) step / steps;
            double cx = ox + dx * t;
            double cz = oz + dz * t;
            // Corner 0 is the centre line. Corners 1 to 4 use the two low bits to pick the sign of
            // each offset, which covers all four corners.
            for (int corner = 0; corner < 5; corner++) {
                double px = corner == 0 ? cx : cx + ((corner & 1) == 0 ? half : -half);
                double pz = corner == 0 ? cz : cz + ((corner & 2) == 0 ? half : -half);
                // The scan starts one block above the feet block, so the block the mob stands in
                // is never counted as ceiling. The first non-empty collision shape ends the scan
                // for that column. If nothing is found within 6 blocks, the result stays at 6.0.
                for (int up = 1; up <= 6; up++) {
                    pos.m_122178_(Mth.m_14107_(px), Mth.m_14107_(y0) + up, Mth.m_14107_(pz));
                    VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
                    if (!shape.m_83281_()) {
                        ceiling = Math.min(ceiling, pos.m_123342_() + shape.m_83288_(Direction.Axis.Y) - y0);
                        break;
                    }
                }
            }
        }
        return ceiling;
    }

    private void tickAction() {
        if (this.action == ACT_NONE) {
            return;
        }
        this.actionTicks++;
        LivingEntity target = this.m_5448_();
        if (target != null && target.m_6084_()) {
            this.m_21563_().m_24960_(target, 30.0f, 30.0f);
        }
        switch (this.action) {
            case ACT_SCYTHE -> {
                // The strike lands only if the target is still in reach and in sight.
                if (this.actionTicks == SCYTHE.executeStart() && target != null && target.m_6084_()
                        && inMeleeReach(target, 0.3)) {
                    this.m_7327_(target);
                }
                if (this.actionTicks >= SCYTHE.total()) {
                    setAction(ACT_NONE);
                }
            }
            case ACT_LEAP_WINDUP -> {
                if (this.actionTicks >= LEAP.executeStart()) {
                    // The mover must still report a floor when the wind-up ends. If it was knocked
                    // off mid wind-up, the leap is dropped without launching.
                    if (target == null || !target.m_6084_() || !this.mover.onFloor()) {
                        // Target gone or no surface to spring off: drop the leap.
                        setAction(ACT_NONE);
                        return;
                    }
                    launchLeap(target);
                    setAction(ACT_LEAP);
                }
            }
            case ACT_LEAP -> {
                this.leapAirTicks++;
                // The strike connects anywhere in flight the hitboxes overlap.
                if (!this.leapHit && target != null && target.m_6084_()
                        && this.m_20191_().m_82400_(0.3).m_82381_(
                            target.m_20191_())) {
                    this.m_7327_(target);
                    this.leapHit = true;
                }
                // Settles once it lands, grabs a surface or hits water, or the flight runs too long.
                boolean landed = this.leapAirTicks > 3 && (this.m_20096_()
                        || this.mover.mode() != ClingMover.Mode.FREE || this.m_20069_());
                if (!landed && this.leapAirTicks <= LEAP_MAX_AIR) {
                    break;
                }
                // setAction resets actionTicks, so the recovery is timed from here and not from
                // the wind-up.
                setAction(ACT_LEAP_RECOVER);
            }
            case ACT_LEAP_RECOVER -> {
                // Stopped every tick of the recovery, so nothing can move it during the dead
                // landing.
                this.mover.stop();
                if (this.actionTicks >= LEAP.recover()) {
                    setAction(ACT_NONE);
                }
            }
            default -> setAction(ACT_NONE);
        }
    }

    /**
     * Commits a leap on {@code target} as the goal would, skipping the picker's choice;
     * used by tests. Applies the same headroom check as the goal leap.
     */
    public boolean startLeapForTests(LivingEntity target) {
        // Unlike tryStartAction, there is no reach, line-of-sight or picker cooldown check here;
        // only the headroom fit is applied.
        if (isActing() || !this.mover.onFloor() || !m_20096_()) {
            return false;
        }
        double dist = Math.sqrt(this.m_20275_(target.m_20185_(), this.m_20186_(), target.m_20189_()));
        double leapLift = leapLiftFor(target, dist, target.m_20186_() - this.m_20186_());
        if (leapLift <= 0.0) {
            return false;
        }
        this.picker.used(def("leap"));
        this.mover.stop();
        this.leapLift = leapLift;
        setAction(ACT_LEAP_WINDUP);
        this.leapHit = false;
        this.leapAirTicks = 0;
        return true;
    }

    /**
     * Launches along the horizontal direction to the target; once airborne there is no
     * homing, so the leap can be sidestepped.
     */
    private void launchLeap(LivingEntity target) {
        ActionDef d = def("leap");
        double speed = d.get("horizontalSpeed", 1.15);
        // A zero leapLift falls back to the configured nominal lift.
        double lift = this.leapLift > 0.0 ? this.leapLift : d.get("lift", 0.55);
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        Vec3 dir = len > 1.0e-4
                ? new Vec3(dx / len, 0.0, dz / len) : this.m_20154_();
        // Off the surface into ballistic flight.
        this.mover.release(4, false);
        this.m_20334_(dir.f_82479_ * speed, lift, dir.f_82481_ * speed);
        this.hasImpulse = true;
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0F / (float) Math.PI)) - 90.0F;
        m_146922_(yaw);
        this.f_20883_ = yaw;
    }

    // -- Hunt goal -----------------------------------------------------------------------

    static final class HuntGoal extends Goal {

        private final ArboraEntity mob;

        HuntGoal(ArboraEntity mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = this.mob.m_5448_();
            return target != null && target.m_6084_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            this.mob.mover.stop();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.mob.m_5448_();
            // While an action runs, the goal neither steers nor starts another; tickAction owns
            // the mob.
            if (target == null || this.mob.isActing()) {
                return;
            }
            this.mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
            if (this.mob.tryStartAction(target)) {
                // The action tick takes over.
                return;
            }
            if (this.mob.inMeleeReach(target, 0.0)) {
                // In swing range but no action chosen: hold position.
                this.mob.mover.stop();
            } else {
                this.mob.mover.follow(target, 1.0, PATH_REACH);
            }
        }
    }

    // -- GeckoLib ------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new PhaseKeepingAnimationController<ArboraEntity>(
                this, "main", TRANSITION_TICKS, this::mainState));
    }

    private PlayState mainState(AnimationState<ArboraEntity> state) {
        AnimationController<ArboraEntity> controller = state.getController();
        // Reset every frame, so action clips always play at normal speed even after a scaled walk
        // or run.
        controller.setAnimationSpeed(1.0);

        // Action animations play off the synced action state alone.
        switch (syncedAction()) {
            case ACT_SCYTHE -> { return state.setAndContinue(ATTACK); }
            case ACT_LEAP_WINDUP -> { return state.setAndContinue(LEAP_WINDUP); }
            case ACT_LEAP -> { return state.setAndContinue(LEAP_AIR); }
            // ACT_LEAP_RECOVER has no clip of its own and falls through to the speed-based clips
            // below.
            default -> { }
        }

        double speed = syncedSpeed();
        if (speed > 0.01) {
            boolean run = speed > RUN_ABOVE;
            double nominal = run ? RUN_NOMINAL : WALK_NOMINAL;
            // Clip speed follows actual speed, clamped to 0.4 to 2.0. A speed of 0.2 runs (above
            // 0.14) at 0.2 / 0.28, about 0.71. A speed of 0.06 walks at 0.5.
            controller.setAnimationSpeed(Mth.m_14008_(speed / nominal, 0.4, 2.0));
            return state.setAndContinue(run ? RUN : WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // -- Sounds --------------------------------------------------------------------------

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.ARBORA_IDLE.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.ARBORA_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.ARBORA_DEATH.get();
    }

    @Override
    protected float m_6121_() {
        return 0.6f;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Quiet step cue.
        this.m_5496_(SoundEvents.f_12435_, 0.12f, 1.1f);
    }

}
