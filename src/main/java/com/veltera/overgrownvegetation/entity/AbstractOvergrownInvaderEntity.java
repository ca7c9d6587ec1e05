package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmMember;
import com.veltera.overgrownvegetation.swarm.Trail;
import com.veltera.overgrownvegetation.swarm.goal.SwarmApproachHandler;
import com.veltera.overgrownvegetation.swarm.goal.SwarmAttacker;
import com.veltera.overgrownvegetation.swarm.goal.SwarmEngageGoal;
import com.veltera.overgrownvegetation.swarm.goal.SwarmFollowGoal;
import com.veltera.overgrownvegetation.swarm.goal.SwarmGoals;
import com.veltera.overgrownvegetation.swarm.goal.SwarmLeadGoal;
import com.veltera.overgrownvegetation.swarm.goal.SwarmSpreadGoal;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Shared base of the Overgrown invaders: goals and targeting, stuck detection,
 * swarm membership and the surface crawl used by wall-climbing species, while
 * each species supplies its own model, sound and attack flavour.
 */
public abstract class AbstractOvergrownInvaderEntity extends PathfinderMob
        implements GeoEntity, ParasitizedMob, SwarmAttacker, SwarmApproachHandler, InvaderPackMember {

    /** Animation states, synced so every client plays the same clip. */
    public static final int STATE_IDLE = 0;
    public static final int STATE_LEAP = 1;
    public static final int STATE_ATTACK = 2;
    public static final int STATE_SPORE = 3;
    public static final int STATE_DIG = 4;

    protected static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(AbstractOvergrownInvaderEntity.class, EntityDataSerializers.INT);

    /** Synced cling state so clients render the surface the mob clings to. */
    private static final EntityDataAccessor<Boolean> DATA_CLIMBING =
            SynchedEntityData.defineId(AbstractOvergrownInvaderEntity.class, EntityDataSerializers.BOOLEAN);
    /** The wall face while climbing (3D data value of a horizontal {@link Direction}). */
    private static final EntityDataAccessor<Byte> DATA_CLIMB_FACING =
            SynchedEntityData.defineId(AbstractOvergrownInvaderEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_ON_CEILING =
            SynchedEntityData.defineId(AbstractOvergrownInvaderEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Ticks left before the attack state falls back to idle. */
    private int attackAnimTicks;

    protected AbstractOvergrownInvaderEntity(EntityType<? extends AbstractOvergrownInvaderEntity> type, Level level) {
        super(type, level);
        // A malus of -1 makes leaves and water unpathable until setWaterCrossing sets a water
        // cost.
        setPathfindingMalus(BlockPathTypes.LEAVES, -1.0F);
        setPathfindingMalus(BlockPathTypes.WATER, -1.0F);
    }

    /**
     * Lets the mob path through water (no malus) or makes water costly to path
     * through.
     */
    public void setWaterCrossing(boolean swimmer) {
        // Water and water edges share one cost: free for swimmers, 8 otherwise.
        float malus = swimmer ? 0.0F : 8.0F;
        setPathfindingMalus(BlockPathTypes.WATER, malus);
        setPathfindingMalus(BlockPathTypes.WATER_BORDER, malus);
        // Failed searches recorded under the old cost no longer apply.
        InvaderNavigation.forgetFailedSearch(navigation);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION_STATE, STATE_IDLE);
        builder.define(DATA_CLIMBING, false);
        builder.define(DATA_CLIMB_FACING, (byte) Direction.NORTH.get3DDataValue());
        builder.define(DATA_ON_CEILING, false);
    }

    public int getActionState() {
        return entityData.get(DATA_ACTION_STATE);
    }

    public void setActionState(int state) {
        entityData.set(DATA_ACTION_STATE, state);
    }

    // ------------------------------------------------------------------
    //  Goals & targeting
    // ------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(0, new EscapeWaterGoal(this));
        goalSelector.addGoal(1, new InvaderUnstickGoal(this));
        // Species goals come before the shared swarm goals.
        registerSpeciesGoals();
        goalSelector.addGoal(3, new SwarmEngageGoal(this));
        goalSelector.addGoal(3, new SwarmSpreadGoal(this, this::createSpreadAction));
        if (useSporeCrouchGoal()) {
            goalSelector.addGoal(3, new InvaderSporeCrouchGoal(this));
        }
        goalSelector.addGoal(4, new SwarmLeadGoal(this));
        goalSelector.addGoal(4, new SwarmFollowGoal(this));
        // Plain melee only while outside a swarm.
        if (useMeleeAttackGoal()) {
            // Speed 1.0, and the chase keeps going while the target is out of sight.
            goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, true) {
                @Override
                public boolean canUse() {
                    // Both checks apply, so joining a swarm mid-fight stops this melee.
                    return !SwarmMember.isInSwarm(AbstractOvergrownInvaderEntity.this) && super.canUse();
                }

                @Override
                public boolean canContinueToUse() {
                    return !SwarmMember.isInSwarm(AbstractOvergrownInvaderEntity.this) && super.canContinueToUse();
                }
            });
        }
        // Wander only while outside a swarm.
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.9) {
            @Override
            public boolean canUse() {
                return !SwarmMember.isInSwarm(AbstractOvergrownInvaderEntity.this) && super.canUse();
            }
        });
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        if (useRandomLookAroundGoal()) {
            goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        }

        if (useTargetGoals()) {
            // Retaliate first, then hunt invader targets, then prey.
            targetSelector.addGoal(1, new OvergrownHurtByTargetGoal(this));
            targetSelector.addGoal(2, new OvergrownLandTargetGoal(this, Predation::isInvaderTarget));
            targetSelector.addGoal(3, new OvergrownLandTargetGoal(this, Predation::isInvaderPrey));
        }
    }

    /** Hook for species goals, registered before the shared swarm goals. */
    protected void registerSpeciesGoals() {
    }

    /** The action run by the swarm spread goal; a spore crouch by default. */
    @Nullable
    protected SwarmSpreadGoal.Action createSpreadAction() {
        return SporeSpreadSession.crouchAction(this);
    }

    /** Whether the spore crouch goal is registered. */
    protected boolean useSporeCrouchGoal() {
        return true;
    }

    /** Whether the plain melee goal is registered. */
    protected boolean useMeleeAttackGoal() {
        return true;
    }

    /** Whether the mob picks its own targets. */
    public boolean useTargetGoals() {
        return true;
    }

    /** Whether the mob idly looks around. */
    protected boolean useRandomLookAroundGoal() {
        return true;
    }

    /** Radius of spore corruption; the config value by default. */
    public int sporeCorruptionRadius() {
        return OvergrownVegetationConfig.COMMON.invaderCorruptionRadius.get();
    }

    /** How long the attack state is held after a strike, in ticks. Species override. */
    protected int attackAnimationTicks() {
        return 12;
    }

    /** Every successful strike plays the attack clip, melee included. */
    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit && !level().isClientSide()) {
            playAttackAnimation();
        }
        return hit;
    }

    /** Holds the attack state for a fixed span of ticks, server side only. */
    @Override
    public void playAttackAnimation() {
        if (level().isClientSide()) {
            return;
        }
        // Each strike re-arms the timer. Only an idle state switches to the attack clip, and leap,
        // spore and dig states are never overwritten.
        attackAnimTicks = attackAnimationTicks();
        if (getActionState() == STATE_IDLE) {
            setActionState(STATE_ATTACK);
        }
    }

    // ------------------------------------------------------------------
    //  AI tick — anti-stuck + climb bookkeeping
    // ------------------------------------------------------------------

    @Override
    public void aiStep() {
        // This runs after super.aiStep, whose travel already moved the mob this tick. The velocity
        // set by the crawl is therefore used by the next tick's travel.
        super.aiStep();
        if (!level().isClientSide() && isClinging()) {
            tickSurfaceCrawl();
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (attackAnimTicks > 0) {
            attackAnimTicks--;
            // Only an attack state still showing at zero falls back to idle.
            if (attackAnimTicks == 0 && getActionState() == STATE_ATTACK) {
                setActionState(STATE_IDLE);
            }
        }
        tickStuckDetection();
        SwarmMember.tick(this);
    }

    /**
     * The first progress check comes 20 ticks after spawn.
     */
    private int progressTimer = PROGRESS_CHECK_TICKS;
    private int noProgressChecks;
    private int blockedJumps;
    private int noApproachTicks;
    /** Until this tick a blocked swarm approach counts toward starting a climb. */
    private int swarmBlockedUntil;
    /** Path failures, forgotten after {@link #PATH_FAILURE_MEMORY} ticks without one. */
    private int pathFailures;
    private int pathFailureDecay;
    private boolean stuck;
    /** Stuck rounds lately — repeats mean the target, not a corner (see {@link #markStuck}). */
    private int recentStucks;
    private int recentStuckDecay;
    /** Target on hold after repeated stucks. */
    private LivingEntity unreachableTarget;
    private int giveUpUntilTick;
    // Render-side eased cling amounts.
    private float climbAmount;
    private float climbAmountO;
    private float ceilingAmount;
    private float ceilingAmountO;
    /** Ticks after letting go of a surface during which falls deal no damage. */
    private int fallGraceTicks;
    /** How long the current cling has lasted. */
    private int clingTicks;
    /** Ticks since this cling last measurably closed on its goal. */
    private int clingStallTicks;
    /** Closest the current cling has come to its goal, squared. */
    private double clingBestDistanceSq = Double.MAX_VALUE;
    /** The goal the best distance was measured against. */
    @Nullable
    private Vec3 clingGoalRef;
    /** Recently left cells, which the crawl avoids stepping back into. */
    private final Deque<BlockPos> clingTrail = new ArrayDeque<>();
    /** No new cling starts before this tick. */
    private int clingRestUntil;
    /** A corner step in progress. */
    @Nullable
    private SurfaceCrawl.Step wrapStep;
    private int wrapTicks;
    private static final int PROGRESS_CHECK_TICKS = 20;
    private static final double PROGRESS_MIN_DISTANCE = 0.6;
    private static final int NO_PROGRESS_LIMIT = 2;
    private static final int BLOCKED_JUMP_LIMIT = 2;
    private static final int STUCK_MEMORY_TICKS = 300;
    /** Stuck rounds that mark the target unreachable. */
    private static final int STUCKS_BEFORE_GIVE_UP = 2;
    private static final int GIVE_UP_TICKS = 200;
    private static final double GIVE_UP_FORGET_DISTANCE = 3.0;
    /** Ticks without a path to the target before the mob counts as stuck. */
    private static final int NO_APPROACH_LIMIT = 60;
    /** How long a blocked swarm approach is remembered. */
    private static final int SWARM_BLOCKED_MEMORY_TICKS = 5;
    /** Beyond this range the mob is not pushed directly toward a target it has no path to. */
    private static final double DIRECT_APPROACH_RANGE = 24.0;
    private static final int PATH_FAILURE_MEMORY = 200;
    /** Blocks ahead probed for water before walking toward a target without a path. */
    private static final int WATER_PROBE_STEPS = 3;
    private static final double CEILING_DROP_RANGE_SQ = 1.5 * 1.5; // squared horizontal range for dropping onto the target
    private static final double CLIMB_PUSH = 0.12; // velocity into the face keeping the mob on it

    /** Fall-damage immunity after letting go of a surface. */
    private static final int FALL_GRACE_TICKS = 40;

    /** Maximum crawl speed per tick. */
    private static final double CLING_SPEED = 0.16;
    /** How far above the mob a target must be to start a climb. */
    private static final double CLING_START_RISE = 2.5;
    /** Rise of the next route point that starts a climb. */
    private static final double PATH_CLIMB_RISE = 1.2;
    /** Give up after this many cling ticks. */
    private static final int CLING_MAX_TICKS = 400;
    /** Give up after this many ticks without closing on the goal. */
    private static final int CLING_STALL_TICKS = 40;
    /** Distance gain that counts as progress toward the goal. */
    private static final double CLING_PROGRESS = 0.5;
    /** Squared goal movement that restarts progress tracking. */
    private static final double CLING_GOAL_JUMP_SQ = 0.5625;
    /** How many recent cells the crawl avoids revisiting. */
    private static final int CLING_TRAIL = 10;
    /** Ticks after letting go before a new cling may start. */
    private static final int CLING_REST_TICKS = 20;

    // --- cling ---------------------------------------------------------
    private static final double DESCEND_GRAB_DROP = 0.5;
    /**
     * A goal counts as behind the face when it is more than 0.5 blocks past the mob along the face
     * normal and, unless engaged, less than 1 block sideways.
     */
    private static final double BEHIND_ACROSS = 0.5;
    private static final double BEHIND_LATERAL = 1.0;

    /** Distance behind the face up to which the prey can count as enclosed. */
    private static final double ENCLOSED_DEPTH = 3.6;
    private static final double ENCLOSED_LATERAL = 2.6;
    /** Cells above the prey's head scanned for cover. */
    private static final int ENCLOSED_ROOF_SCAN = 4;

    private static final double BODY_OVERLAP_MARGIN = 0.1;

    /** Ticks between attack swings while digging. */
    private static final int CLING_DIG_SWING_TICKS = 10;

    private static final double WRAP_SNAP = 0.05;
    private static final double WRAP_ARRIVE = 0.25;
    private static final int WRAP_MAX_TICKS = 40;

    /** How close the mob must get to a path node to advance past it. */
    private static final double CLING_NODE_REACH = 0.5;
    /** Upward and forward velocity of a mantle over a ledge. */
    private static final double MANTLE_JUMP = 0.5;
    private static final double MANTLE_PUSH = 0.2;

    /**
     * Null means the next progress check only records a position.
     */
    private Vec3 progressAnchor;

    private void tickStuckDetection() {
        // A given-up target stays dropped until the hold runs out, it dies or it comes close.
        if (unreachableTarget != null) {
            // The hold is kept only while all three hold: the give-up time has not passed, the
            // target lives, and it is at least 3 blocks away (9 squared). Otherwise the hold is
            // dropped.
            if (f_19797_ < giveUpUntilTick && unreachableTarget.isAlive()
                    && !(distanceToSqr(unreachableTarget) < GIVE_UP_FORGET_DISTANCE * GIVE_UP_FORGET_DISTANCE)) {
                if (getTarget() == unreachableTarget) {
                    setTarget(null);
                }
            } else {
                unreachableTarget = null;
            }
        }
        // Each decay counter is re-armed on every new event. It clears its memory only on the tick
        // it reaches zero, so 300 quiet ticks forget stucks and 200 forget path failures.
        if (recentStuckDecay > 0 && --recentStuckDecay == 0) {
            recentStucks = 0;
        }
        if (pathFailureDecay > 0 && --pathFailureDecay == 0) {
            pathFailures = 0;
        }
        // A follower never counts as stuck, and any stuck state it held is wiped.
        if (SwarmMember.isFollower(this)) {
            stuck = false;
            resetProgress();
            return;
        }
        // Once set, stuck stays set until clearStuck runs or the mob becomes a follower. No
        // counters advance meanwhile.
        if (stuck) {
            return;
        }
        LivingEntity target = getTarget();
        if (getActionState() != STATE_IDLE || (target != null && isWithinMeleeAttackRange(target))) {
            resetProgress();
            return;
        }
        if (isClinging()) {
            resetProgress();
            return;
        }
        // A finished navigation while a target is set means no path was found. The mob walks
        // straight at the target, and after 60 such ticks in a row it counts as stuck. Any tick
        // with an active path resets the count.
        if (target != null && getNavigation().isDone()) {
            if (SwarmMember.isSwarmSteered(this)) {
                resetProgress();
                return;
            }
            pushTowards(target);
            if (++noApproachTicks >= NO_APPROACH_LIMIT) {
                markStuck();
            }
            return;
        }
        noApproachTicks = 0;
        if (getNavigation().isDone()) {
            resetProgress();
            return;
        }
        // A check runs every 20 ticks. The first one after a reset only sets the anchor. Two later
        // checks, each with under 0.6 blocks of horizontal travel, mark the mob stuck, so that
        // takes about 60 ticks from a reset.
        if (--progressTimer <= 0) {
            progressTimer = PROGRESS_CHECK_TICKS;
            Vec3 pos = position();
            if (progressAnchor != null
                    && Mth.square(pos.x - progressAnchor.x) + Mth.square(pos.z - progressAnchor.z)
                    < PROGRESS_MIN_DISTANCE * PROGRESS_MIN_DISTANCE) {
                noProgressChecks++;
            } else {
                noProgressChecks = 0;
                blockedJumps = 0;
            }
            progressAnchor = pos;
        }
        // blockedJumps counts jumps refused for lack of headroom. It is cleared by a real jump or
        // by horizontal progress, and two refusals mark the mob stuck.
        if (noProgressChecks >= NO_PROGRESS_LIMIT || blockedJumps >= BLOCKED_JUMP_LIMIT) {
            markStuck();
        }
    }

    /** Walks straight at a nearby target the navigation has no path to, unless water lies ahead. */
    private void pushTowards(LivingEntity target) {
        if (isOnCeiling() || isClimbing() || isInWater()) {
            return;
        }
        if (distanceToSqr(target) > DIRECT_APPROACH_RANGE * DIRECT_APPROACH_RANGE) {
            return;
        }
        if (waterAhead(target)) {
            return;
        }
        // This steers the move control directly, outside navigation.
        getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
    }

    private boolean waterAhead(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // A target straight above or below gives no heading, so no water is reported.
        if (dist < 0.001) {
            return false;
        }
        double nx = dx / dist;
        double nz = dz / dist;
        BlockPos origin = blockPosition();
        for (int i = 1; i <= WATER_PROBE_STEPS; i++) {
            // Probe cells are rounded to the nearest block along the heading, for each cell and
            // the one under it. For example, a target due east probes x+1, x+2 and x+3. A diagonal
            // heading (0.707, 0.707) probes (1,1), (1,1) and (2,2).
            BlockPos probe = origin.offset(Mth.floor(nx * i + 0.5), 0, Mth.floor(nz * i + 0.5));
            if (!level().getFluidState(probe).isEmpty() || !level().getFluidState(probe.below()).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void notePathFailure() {
        if (stuck) {
            return;
        }
        if (isSiegeVanguard()) {
            return;
        }
        pathFailureDecay = PATH_FAILURE_MEMORY;
        // Every failure re-arms the 200-tick memory. Reaching the configured count marks the mob
        // stuck and restarts the count; a limit of 1 or less does so on the first failure.
        int limit = OvergrownVegetationConfig.COMMON.invaderPathFailuresBeforeStuck.get();
        if (++pathFailures >= limit) {
            pathFailures = 0;
            markStuck();
        }
    }

    public void notePathSuccess() {
        pathFailures = 0;
        pathFailureDecay = 0;
    }

    /**
     * A sieging or breaching vanguard is never marked stuck. For others, a second stuck round
     * within 300 ticks of the previous one drops the target for 200 ticks, but only outside a
     * swarm.
     */
    private void markStuck() {
        if (isSiegeVanguard()) {
            resetProgress();
            return;
        }
        stuck = true;
        resetProgress();
        recentStucks++;
        recentStuckDecay = STUCK_MEMORY_TICKS;
        LivingEntity target = getTarget();
        // Stuck again and again on the same chase: the target itself is out of reach.
        if (target != null && recentStucks >= STUCKS_BEFORE_GIVE_UP && !SwarmMember.isInSwarm(this)) {
            unreachableTarget = target;
            giveUpUntilTick = f_19797_ + GIVE_UP_TICKS;
            recentStucks = 0;
            setTarget(null);
        }
    }

    /** The vanguard of a sieging or breaching swarm never counts as stuck. */
    private boolean isSiegeVanguard() {
        Swarm swarm = SwarmManager.get(this);
        return swarm != null && swarm.isVanguard(this)
                && (swarm.mode() == Swarm.Mode.SIEGE || swarm.mode() == Swarm.Mode.BREACH);
    }

    private void resetProgress() {
        progressAnchor = null;
        progressTimer = PROGRESS_CHECK_TICKS;
        noProgressChecks = 0;
        blockedJumps = 0;
        noApproachTicks = 0;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The hold is lifted before the damage is applied, so the attacker passes canAttack again.
        if (unreachableTarget != null && source.getEntity() == unreachableTarget) {
            unreachableTarget = null;
        }
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide()) {
            SwarmManager.onMemberHurt(this, source);
        }
        return hurt;
    }

    public boolean isStuck() {
        return stuck;
    }

    public int noApproachTicks() {
        return noApproachTicks;
    }

    public int recentStuckCount() {
        return recentStucks;
    }

    public void clearStuckMemory() {
        recentStucks = 0;
        recentStuckDecay = 0;
        unreachableTarget = null;
    }

    /** Drops the target for a while; a swarm member hands the decision to its swarm. */
    public void giveUpOnTarget(LivingEntity target, int ticks) {
        // A swarm member sets no local hold. The swarm gets the target instead, and the mob keeps
        // its current target here.
        Swarm swarm = SwarmManager.get(this);
        if (swarm != null) {
            swarm.giveUpTarget(target);
            return;
        }
        unreachableTarget = target;
        giveUpUntilTick = f_19797_ + ticks;
        if (getTarget() == target) {
            setTarget(null);
        }
    }

    @Override
    public void noteSwarmApproachBlocked() {
        swarmBlockedUntil = f_19797_ + SWARM_BLOCKED_MEMORY_TICKS;
    }

    @Override
    public void noteSwarmApproachExhausted() {
        // Only a vanguard that is neither stuck nor clinging is marked. markStuck still exempts a
        // sieging or breaching vanguard.
        if (!stuck && !isClinging() && SwarmMember.isVanguard(this)) {
            markStuck();
        }
    }

    public boolean prefersDiggingWhenStuck() {
        return false;
    }

    public void clearStuck() {
        stuck = false;
        resetProgress();
    }

    /** A jump into a ceiling is refused and counted toward being stuck. */
    @Override
    public void jumpFromGround() {
        // Refusal applies only on the server and out of water and lava. A refused jump leaves
        // blockedJumps counting up, while a real jump clears it.
        if (!level().isClientSide() && !isInWater() && !isInLava() && !hasHeadroomToJump()) {
            blockedJumps++;
            return;
        }
        blockedJumps = 0;
        super.jumpFromGround();
    }

    private boolean hasHeadroomToJump() {
        AABB box = getBoundingBox();
        // The probed box rises at least 0.6 blocks, or the step height if larger. It is inset 0.05
        // on each side and starts just above the head, so walls and ceilings touching the box
        // flush do not count.
        double rise = Math.max(0.6, maxUpStep());
        AABB above = new AABB(box.minX + 0.05, box.maxY + 0.0001, box.minZ + 0.05,
                box.maxX - 0.05, box.maxY + rise, box.maxZ - 0.05);
        return level().noCollision(this, above);
    }

    // ------------------------------------------------------------------
    //  Wall-climb navigation
    // ------------------------------------------------------------------

    /** The shared invader navigation; climbers get wall-climbing paths. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        // This is called from the Mob constructor, before subclass fields are set, so a
        // canClimbWalls override must not read instance fields.
        return InvaderNavigation.create(this, level, canClimbWalls());
    }

    /** Whether this species scales walls and ceilings. Climbers override to true. */
    protected boolean canClimbWalls() {
        return false;
    }

    // ---- cling state (synced) ----

    /** The wall face being clung to. Only meaningful while {@link #isClimbing()}. */
    public Direction getClimbFacing() {
        // The stored byte always maps back to a direction, and it defaults to NORTH.
        return Direction.from3DDataValue(entityData.get(DATA_CLIMB_FACING));
    }

    private void setClimbFacing(Direction direction) {
        entityData.set(DATA_CLIMB_FACING, (byte) direction.get3DDataValue());
    }

    /** True while clinging to a wall face. */
    public boolean isClimbing() {
        return entityData.get(DATA_CLIMBING);
    }

    /** True while clinging to a ceiling. */
    public boolean isOnCeiling() {
        return entityData.get(DATA_ON_CEILING);
    }

    /** 0→1 wall-cling amount, lerped for the model. */
    public float getClimbAmount(float partialTick) {
        return Mth.lerp(partialTick, climbAmountO, climbAmount);
    }

    /** 0→1 ceiling-cling amount, lerped for the model. */
    public float getCeilingAmount(float partialTick) {
        return Mth.lerp(partialTick, ceilingAmountO, ceilingAmount);
    }

    // ---- vanilla shims ----

    @Override
    public boolean onClimbable() {
        // Clinging counts as climbable for vanilla movement handling.
        return isClimbing() || isOnCeiling() || super.onClimbable();
    }

    @Override
    public boolean isPushable() {
        // A clinging mob is not shoved off its surface.
        return !isClimbing() && !isOnCeiling() && super.isPushable();
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        if (isClimbing() || isOnCeiling() || fallGraceTicks > 0) {
            return false;
        }
        return super.causeFallDamage(fallDistance, damageMultiplier, source);
    }

    @Override
    public void travel(Vec3 input) {
        if (isClinging()) {
            // The crawl drives the movement itself; ignore the normal move input.
            super.travel(Vec3.ZERO);
            // travel with zero input still applies the velocity the crawl set, along with friction
            // and collision.
            return;
        }
        super.travel(input);
    }

    @Override
    public void tick() {
        super.tick();

        if (canClimbWalls() && !level().isClientSide()) {
            boolean climbingBefore = isClinging();
            tickClingState();
            // The grace starts only once both ceiling and wall
            // flags are off, and the countdown skips the release tick.
            boolean onCeiling = isOnCeiling();
            // Letting go of a surface starts a short fall-damage grace.
            if (climbingBefore && !onCeiling && !isClimbing()) {
                fallGraceTicks = FALL_GRACE_TICKS;
            } else if (fallGraceTicks > 0) {
                fallGraceTicks--;
            }
            // No gravity while clinging.
            boolean clung = onCeiling || isClimbing();
            // Gravity is off exactly while clinging on the server. The flag is written only when
            // it differs.
            if (isNoGravity() != clung) {
                setNoGravity(clung);
            }
        }

        // Fixed-step ease toward the synced cling state, for rendering.
        climbAmountO = climbAmount;
        // A step of 0.2 per tick takes 5 ticks to go from 0 to 1.
        climbAmount = Mth.approach(climbAmount, isClimbing() ? 1f : 0f, 0.2f);

        ceilingAmountO = ceilingAmount;
        ceilingAmount = Mth.approach(ceilingAmount, isOnCeiling() ? 1f : 0f, 0.2f);

    }

    // --- wall cling ----------------------------------------------------------------------------

    @Override
    public boolean isClinging() {
        return isClimbing() || isOnCeiling();
    }

    /** The face the mob is clinging to: {@link Direction#UP} on a ceiling, else the wall facing. */
    private Direction clingAnchor() {
        return isOnCeiling() ? Direction.UP : getClimbFacing();
    }

    private void tickClingState() {
        if (isClinging()) {
            Direction anchor = keepClinging();
            if (anchor == null) {
                releaseCling();
            } else if (anchor != clingAnchor()) {
                setCling(anchor);
            }
            return;
        }
        if (!shouldStartClinging()) {
            return;
        }
        // A new cling prefers the wall being collided with. A DOWN anchor is the floor and starts
        // nothing.
        Direction anchor = SurfaceCrawl.findAnchor(this, blockPosition(), WallCrawl.collidingWallDirection(this));
        if (anchor == null || anchor == Direction.DOWN) {
            return;
        }
        setCling(anchor);
        // The per-cling counters, trail and progress reference start fresh with each cling.
        clingTicks = 0;
        clingStallTicks = 0;
        clingTrail.clear();
        clingBestDistanceSq = Double.MAX_VALUE;
        clingGoalRef = null;
    }

    /**
     * Whether a climb should start: toward a live target above or behind a wall the
     * mob is pressed against, along a route that rises, or as a swarm member.
     */
    private boolean shouldStartClinging() {
        if (isInWater() || f_19797_ < clingRestUntil) {
            return false;
        }
        int action = getActionState();
        if (action != STATE_IDLE && action != STATE_ATTACK) {
            return false;
        }
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            // An approach counts as blocked while pathless ticks are running or within 5 ticks of
            // a blocked swarm approach.
            boolean coverIds = noApproachTicks > 0 || f_19797_ < swarmBlockedUntil;
            // Pressed against a wall, a climb starts when the approach is blocked or the target is
            // more than 1 block higher.
            if (horizontalCollision && (coverIds
                    || target.getY() > getY() + 1.0)) {
                return true;
            }
            Path path = getNavigation().getPath();
            if (path != null && !path.isDone()
                    && path.getNextEntityPos(this).y > getY() + PATH_CLIMB_RISE
                    && SurfaceCrawl.findAnchor(this, blockPosition(), null) != null) {
                return true;
            }
            return target.getY() > getY() + CLING_START_RISE
                    && SurfaceCrawl.findAnchor(this, blockPosition(), null) != null;
        }
        // Without a live target, only swarm membership can start a climb.
        return shouldStartSwarmClimb();
    }

    /**
     * Climb start for members of a ground swarm: followers climb along their route,
     * their trail or formation slot; the vanguard only along its route.
     */
    private boolean shouldStartSwarmClimb() {
        Swarm swarm = SwarmManager.get(this);
        if (swarm == null || swarm.kind() != Swarm.Kind.GROUND) {
            return false;
        }
        if (swarm.isFollower(this)) {
            Path path = getNavigation().getPath();
            if (path == null || path.isDone()) {
                // Without a route: climb toward a climbing trail leg, a raised slot in a
                // climber swarm, or a goal behind the wall the mob is pressed against.
                Vec3 slot = clingGoal();
                if (slot == null) {
                    return false;
                }
                // A climbing trail leg starts a climb when the slot is over 1.2 blocks higher or
                // lies off an edge below. In a climber swarm, a higher slot alone is enough. A
                // goal behind the wall the mob is pressed against also counts when the leg allows
                // climbing.
                boolean legAscends = swarm.followerNextKind(this) == Trail.Kind.CLIMB
                        && (slot.y > getY() + PATH_CLIMB_RISE || descendsOffEdge(swarm, slot));
                boolean slotAscends = swarm.climber() && slot.y > getY() + PATH_CLIMB_RISE;
                Direction wall = horizontalCollision ? WallCrawl.collidingWallDirection(this) : null;
                boolean wallBehind = wall != null && swarm.legAllowsClimb() && isBehindFace(slot, wall);
                if (!legAscends && !slotAscends && !wallBehind) {
                    return false;
                }
                return SurfaceCrawl.findAnchor(this, blockPosition(), wall) != null;
            }
            // With a route, a follower climbs only where its current leg allows it.
            if (!swarm.legAllowsClimb()) {
                return false;
            }
            Vec3 next = path.getNextEntityPos(this);
            return (next.y > getY() + PATH_CLIMB_RISE || climbsStraightUp(next) || descendsOffEdge(swarm, next)) && SurfaceCrawl.findAnchor(this, blockPosition(), null) != null;
        }
        // Swarm members other than followers and the vanguard never start a climb on their own.
        if (!swarm.isVanguard(this)) {
            return false;
        }
        Path path = getNavigation().getPath();
        if (path == null || path.isDone()) {
            return false;
        }
        Vec3 next = path.getNextEntityPos(this);
        return (next.y > getY() + PATH_CLIMB_RISE || climbsStraightUp(next) || descendsOffEdge(swarm, next)) && SurfaceCrawl.findAnchor(this, blockPosition(), null) != null;
    }

    /** The next point is above the mob in its own column. */
    private boolean climbsStraightUp(Vec3 next) {
        // The next node is more than 0.5 above, within the mob's own block column.
        return next.y > getY() + 0.5
                && Mth.floor(next.x) == getBlockX() && Mth.floor(next.z) == getBlockZ();
    }

    /** A climber swarm's airborne member heading down to a point with no floor under it. */
    private boolean descendsOffEdge(Swarm swarm, Vec3 next) {
        // This applies only to climber swarms and airborne mobs, toward a point more than 0.5
        // below. It is true when the block under that point does not block motion.
        if (!swarm.climber() || onGround() || next.y >= getY() - 0.5) {
            return false;
        }
        return !level().getBlockState(
                BlockPos.containing(next.x, next.y - 1.0, next.z)).blocksMotion();
    }

    /** The face to keep clinging to, or null when the cling should end. */
    @Nullable
    private Direction keepClinging() {
        // Water ends the cling and cancels any corner step.
        if (isInWater()) {
            wrapStep = null;
            return null;
        }
        if (wrapStep != null) {
            // While a wrap runs, the current face is kept and the tick and stall limits are not
            // checked.
            return clingAnchor(); // a wrap owns this tick
        }
        int action = getActionState();
        if (action != STATE_IDLE && action != STATE_ATTACK) {
            return null;
        }
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) {
            // Without a target only a swarm member with a goal keeps clinging.
            if (!SwarmMember.isInSwarm(this) || clingGoal() == null) {
                return null;
            }
        }
        // clingTicks grows only here, so a cling lasts at most 400 ticks. It also ends once more
        // than 40 ticks pass without progress.
        if (++clingTicks > CLING_MAX_TICKS || clingStallTicks > CLING_STALL_TICKS) {
            return null;
        }
        Direction anchor = SurfaceCrawl.findAnchor(this, blockPosition(), clingAnchor());
        // A DOWN anchor means the mob is back on a floor, which ends the cling.
        return anchor == Direction.DOWN ? null : anchor;
    }

    private void setCling(Direction face) {
        // The wall and ceiling flags are kept mutually exclusive. On a ceiling, the stored wall
        // facing keeps its last value.
        boolean ceiling = face == Direction.UP;
        if (isOnCeiling() != ceiling) {
            entityData.set(DATA_ON_CEILING, ceiling);
        }
        if (isClimbing() == ceiling) {
            entityData.set(DATA_CLIMBING, !ceiling);
        }
        if (!ceiling) {
            setClimbFacing(face);
        }
    }

    private void releaseCling() {
        if (isClimbing()) {
            entityData.set(DATA_CLIMBING, false);
        }
        if (isOnCeiling()) {
            entityData.set(DATA_ON_CEILING, false);
        }
        // Release clears every per-cling memo and blocks a new cling for 20 ticks.
        clingTrail.clear();
        wrapStep = null;
        scanFrom = null;
        clingDigPos = null;
        clingDigTicks = 0;
        clingRestUntil = f_19797_ + CLING_REST_TICKS;
    }

    /**
     * One tick of the surface crawl. Each tick re-derives the next cell and steers
     * toward it by setting the velocity directly.
     */
    private void tickSurfaceCrawl() {
        // Fall distance is zeroed every crawl tick, so a long climb never builds fall damage.
        f_19789_ = 0f;
        // The path is advanced first so clingGoal reads the node still ahead.
        advanceClingPath();

        // A running wrap owns the tick. When it finishes, the crawl picks its next step in the
        // same tick.
        if (wrapStep != null && tickWrap()) {
            return;
        }

        LivingEntity target = getTarget();
        Vec3 routeTarget = clingGoal();
        if (routeTarget == null) {
            return;
        }

        Direction anchor = clingAnchor();
        BlockPos cell = blockPosition();

        // On a ceiling right above the target: let go and drop onto it.
        if (target != null && anchor == Direction.UP
                && target.getY() < getY() && horizontalDistanceSqrTo(target) < CEILING_DROP_RANGE_SQ) {
            dropOnTarget(target);
            return;
        }

        Path path = getNavigation().getPath();
        // Engaged: no route to follow and a live target to go for directly.
        boolean engaged = (path == null || path.isDone()) && target != null && target.isAlive();
        // Holding still in melee range also resets the stall count, so a fight on a wall does not
        // time the cling out.
        if (engaged && isWithinMeleeAttackRange(target) && getSensing().hasLineOfSight(target)) {
            clingStallTicks = 0;
            holdOnTo(anchor);
            return;
        }
        Vec3 aimAt = routeTarget;
        if (anchor == Direction.UP) {
            // A target standing at least a block above the mob's cell is reached via the ceiling's
            // edge.
            if (engaged && target.getY() >= cell.getY() + 1) {
                // Aim for the ceiling's edge toward a target standing higher up.
                BlockPos scan = surfaceScan(cell, anchor, true, target.position());
                if (scan != null) {
                    aimAt = Vec3.atBottomCenterOf(scan);
                }
            }
        } else {
            double dx = routeTarget.x - getX();
            double dz = routeTarget.z - getZ();
            // gap is how far the goal lies along the face normal, positive meaning into the wall;
            // lateral is the sideways offset along the face. For example, with an EAST anchor and
            // a goal 2 east and 0.5 north (dx=2, dz=-0.5), gap=2 and lateral=0.5.
            double gap = dx * anchor.getStepX() + dz * anchor.getStepZ();
            double lateral = Math.abs(dx * anchor.getStepZ() - dz * anchor.getStepX());
            // The goal lies on the far side of the wall being climbed.
            boolean behindTheFace = gap > BEHIND_ACROSS
                    && (engaged || lateral < BEHIND_LATERAL);
            boolean enclosed = false;
            if (behindTheFace && engaged) {
                // Prey behind the face with a roof over it is not reached by going over the top.
                // When its body shares the mob's height band, the mob digs straight through;
                // otherwise it keeps crawling toward it.
                if (enclosedRightBehind(target, gap, lateral)) {
                    if (overlapsBody(target)) {
                        // When digging is off or the block cannot be dug, enclosed stays false and
                        // the mob heads for the top of the face below instead.
                        if (digThroughFace(cell.relative(anchor), anchor)) {
                            return;
                        }
                    } else {
                        enclosed = true;
                    }
                }
            }
            if (behindTheFace && !enclosed) {
                if (SurfaceCrawl.mantleCell(this, cell, anchor) != null) {
                    mantleOnto(anchor);
                    return;
                }
                // Head for the top of the face to get over it.
                aimAt = Vec3.atBottomCenterOf(surfaceScan(cell, anchor, false, routeTarget));
            } else if (!behindTheFace && routeTarget.y > getY() - 0.5 && gap > 0 && SurfaceCrawl.mantleCell(this, cell, anchor) != null) {
                mantleOnto(anchor);
                return;
            }
        }

        SurfaceCrawl.Step step = SurfaceCrawl.next(this, cell, anchor, aimAt, clingTrail);
        // An empty step counts as a stall, so a stuck crawl ends after 40 such ticks.
        if (step == null) {
            // No usable neighbouring cell: hold on and count it as a stall.
            clingStallTicks++;
            holdOnTo(anchor);
            return;
        }
        // A DOWN step leads back onto a floor and ends the cling.
        if (step.anchor() == Direction.DOWN) {
            releaseCling();
            return;
        }
        double goalDistanceSq = position().distanceToSqr(aimAt);
        // A goal that moved noticeably restarts progress tracking.
        if (clingGoalRef == null || aimAt.distanceToSqr(clingGoalRef) > CLING_GOAL_JUMP_SQ) {
            clingBestDistanceSq = Double.MAX_VALUE;
            clingStallTicks = 0;
        }
        clingGoalRef = aimAt;
        if (goalDistanceSq < clingBestDistanceSq - CLING_PROGRESS) {
            clingBestDistanceSq = goalDistanceSq;
            clingStallTicks = 0;
        } else {
            clingStallTicks++;
        }
        // Remember the cells left behind so the crawl does not step back into them.
        if (!step.cell().equals(cell)) {
            clingTrail.addLast(cell.immutable());
            while (clingTrail.size() > CLING_TRAIL) {
                clingTrail.removeFirst();
            }
        }

        // A step that changes two or more coordinates turns a corner and is walked as a wrap.
        if (isWrap(cell, step)) {
            wrapStep = step;
            wrapTicks = 0;
            tickWrap();
            return;
        }

        if (step.anchor() != anchor) {
            setCling(step.anchor());
        }
        moveOnSurface(step);
    }

    /** The prey is close behind the face with solid blocks just above its head. */
    private boolean enclosedRightBehind(LivingEntity target, double gap, double lateral) {
        // Prey counts as enclosed only within 3.6 blocks past the face and 2.6 sideways, with a
        // motion-blocking block in the 5 cells from its head up.
        if (gap > ENCLOSED_DEPTH || lateral > ENCLOSED_LATERAL) {
            return false;
        }
        BlockPos cell = BlockPos.containing(target.getX(), target.getBoundingBox().maxY, target.getZ());
        for (int i = 0; i <= ENCLOSED_ROOF_SCAN; i++) {
            if (level().getBlockState(cell.above(i)).blocksMotion()) {
                return true;
            }
        }
        return false;
    }

    // Memo of the last surface scan; recomputed only when the cell, face or kind changes.
    @Nullable
    private BlockPos scanFrom;
    @Nullable
    private Direction scanAnchor;
    private boolean scanCeiling;
    @Nullable
    private BlockPos scanResult;

    @Nullable
    private BlockPos surfaceScan(BlockPos from, Direction anchor, boolean ceiling, Vec3 gap) {
        // The memo is keyed on cell, face and kind only. A goal that moves within the same cell
        // reuses the old result until the mob changes cell or lets go.
        if (from.equals(scanFrom) && anchor == scanAnchor && ceiling == scanCeiling) {
            return scanResult;
        }
        scanFrom = from.immutable();
        scanAnchor = anchor;
        scanCeiling = ceiling;
        scanResult = ceiling ? SurfaceCrawl.ceilingEdge(this, from, gap)
                : SurfaceCrawl.faceTop(this, from, anchor);
        return scanResult;
    }

    private boolean isBehindFace(Vec3 target, Direction facing) {
        double dx = target.x - getX();
        double dz = target.z - getZ();
        double gap = dx * facing.getStepX() + dz * facing.getStepZ();
        return gap > BEHIND_ACROSS && Math.abs(dx * facing.getStepZ() - dz * facing.getStepX()) < BEHIND_LATERAL;
    }

    private boolean overlapsBody(LivingEntity target) {
        AABB self = getBoundingBox();
        AABB skin = target.getBoundingBox();
        // Vertical overlap with a 0.1 margin applies. For a mob spanning y 64 to 65, prey with
        // feet at 64.95 does not count.
        return skin.minY < self.maxY - BODY_OVERLAP_MARGIN && skin.maxY > self.minY + BODY_OVERLAP_MARGIN;
    }

    // Block currently being dug through from a cling, and the ticks spent on it.
    @Nullable
    private BlockPos clingDigPos;
    private int clingDigTicks;

    /** Digs through the face toward the prey behind it; true while this owns the tick. */
    private boolean digThroughFace(BlockPos cell, Direction anchor) {
        if (!(level() instanceof ServerLevel level) || !OvergrownVegetationConfig.COMMON.arboraDigEnabled.get()) {
            return false;
        }
        BlockState state = level.getBlockState(cell);
        // Nothing to dig: move straight into the opening.
        if (state.getCollisionShape(level, cell).isEmpty()) {
            return enterOpening(cell, anchor);
        }
        if (!ArboraTunnelGoal.canDig(level, cell)) {
            return false;
        }
        // Holding and resetting the stall count keep a long dig from ending the cling.
        clingStallTicks = 0;
        holdOnTo(anchor);
        // Moving to another block restarts the dig count.
        if (!cell.equals(clingDigPos)) {
            clingDigPos = cell.immutable();
            clingDigTicks = 0;
        }
        // A swing plays on dig ticks 0, 10, 20 and so on.
        if (clingDigTicks % CLING_DIG_SWING_TICKS == 0) {
            playAttackAnimation();
        }
        // The block breaks on the call that reaches the configured tick count. A setting of 1 or
        // less breaks it on the first call.
        if (++clingDigTicks < OvergrownVegetationConfig.COMMON.arboraDigTicksPerBlock.get()) {
            return true;
        }
        clingDigPos = null;
        clingDigTicks = 0;
        ArboraTunnelGoal.breakAndCorrupt(level, cell);
        // The terrain changed, so failed path searches no longer apply. The tick is claimed even
        // if entering the opening fails.
        InvaderNavigation.forgetFailedSearch(navigation);
        enterOpening(cell, anchor);
        return true;
    }

    private boolean enterOpening(BlockPos cell, Direction anchor) {
        if (!SurfaceCrawl.canOccupy(this, cell)) {
            return false;
        }
        Direction to = SurfaceCrawl.findAnchor(this, cell, anchor);
        if (to == null) {
            return false;
        }
        wrapStep = new SurfaceCrawl.Step(cell.immutable(), to);
        wrapTicks = 0;
        tickWrap();
        return true;
    }

    /** A step that changes at least two coordinates at once. */
    private static boolean isWrap(BlockPos from, SurfaceCrawl.Step step) {
        BlockPos cell = step.cell();
        // For example, (0,64,0) to (1,65,0) is a wrap, while (0,64,0) to (0,65,0) is not.
        return (cell.getX() != from.getX() ? 1 : 0) + (cell.getY() != from.getY() ? 1 : 0)
                + (cell.getZ() != from.getZ() ? 1 : 0) >= 2;
    }

    /**
     * Moves the mob onto the wrap step's cling point, snapping axes that are already
     * close. Returns true while the wrap is still under way.
     */
    private boolean tickWrap() {
        SurfaceCrawl.Step step = wrapStep;
        if (step == null) {
            return false;
        }
        Vec3 land = SurfaceCrawl.clingPoint(this, step.cell(), step.anchor());
        Vec3 toLand = land.subtract(position());
        // Arrival needs both the target cell and 0.25 blocks of the landing point. After 40 ticks
        // the wrap is dropped without switching faces.
        boolean arrived = blockPosition().equals(step.cell()) && toLand.length() <= WRAP_ARRIVE;
        if (arrived || ++wrapTicks > WRAP_MAX_TICKS) {
            wrapStep = null;
            if (arrived && step.anchor() != clingAnchor()) {
                setCling(step.anchor());
            }
            return false;
        }
        // For example, remaining (0.03, 0.4, -0.2) gives x placed on the landing point, dy 0.16
        // and dz -0.16.
        double dx = snapAxis(toLand.x);
        double dy = snapAxis(toLand.y);
        double dz = snapAxis(toLand.z);
        if (dx == 0d || dy == 0d || dz == 0d) {
            // Place snapped axes exactly on the landing point.
            setPos(dx == 0d ? land.x : getX(), dy == 0d ? land.y : getY(), dz == 0d ? land.z : getZ());
        }
        setDeltaMovement(dx, dy, dz);
        hasImpulse = true;
        return true;
    }

    /** Zero once close enough, otherwise the remaining distance capped to the crawl speed. */
    private static double snapAxis(double remaining) {
        if (Math.abs(remaining) < WRAP_SNAP) {
            return 0d;
        }
        return Mth.clamp(remaining, -CLING_SPEED, CLING_SPEED);
    }

    /** Where the cling heads: the next path node, else a live target, else a follower's trail point or slot. */
    @Nullable
    protected Vec3 clingGoal() {
        // Goal order: the next path node, then a live target, then a follower's trail point, then
        // its formation slot.
        Path path = getNavigation().getPath();
        if (path != null && !path.isDone()) {
            return path.getNextEntityPos(this);
        }
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            return target.position();
        }
        Swarm swarm = SwarmManager.get(this);
        if (swarm != null && swarm.isFollower(this)) {
            // Follow the trail while it has a point for this follower, else the formation slot.
            long followerPoint = swarm.followerCursor(this);
            if (swarm.trail().has(followerPoint)) {
                return swarm.trail().point(followerPoint);
            }
            return swarm.formationPoint(this);
        }
        return null;
    }

    /** Advances the path past nodes reached while crawling, since the crawl moves by velocity. */
    private void advanceClingPath() {
        Path path = getNavigation().getPath();
        if (path != null && !path.isDone()
                && position().distanceToSqr(path.getNextEntityPos(this)) < CLING_NODE_REACH * CLING_NODE_REACH) {
            path.advance();
        }
    }

    /** Climb/idle counters for the debug line. */
    public String debugClimbState() {
        return "act=" + getActionState() + " clingT=" + clingTicks + " stall=" + clingStallTicks + " rest=" + Math.max(0, clingRestUntil - f_19797_) + " noApproach=" + noApproachTicks + " stuck=" + stuck;
    }

    /** Lets go and jumps up and forward over the ledge. */
    private void mantleOnto(Direction toward) {
        // Release starts the 20-tick rest before the jump is set, and the grace covers the
        // landing.
        releaseCling();
        fallGraceTicks = FALL_GRACE_TICKS;
        setDeltaMovement(toward.getStepX() * MANTLE_PUSH, MANTLE_JUMP, toward.getStepZ() * MANTLE_PUSH);
        hasImpulse = true;
    }

    /** Presses into the face to stay in place. */
    private void holdOnTo(Direction facing) {
        // The push is 0.12 into the face; on a ceiling, UP makes it upward.
        setDeltaMovement(facing.getStepX() * CLIMB_PUSH, facing.getStepY() * CLIMB_PUSH, facing.getStepZ() * CLIMB_PUSH);
        hasImpulse = true;
    }

    /**
     * Creeps toward the step's cling point at crawl speed while pressing into the
     * face, then turns the body to the surface.
     */
    private void moveOnSurface(SurfaceCrawl.Step step) {
        Direction anchor = step.anchor();
        Vec3 point = SurfaceCrawl.clingPoint(this, step.cell(), anchor);
        Vec3 delta = point.subtract(position());
        Direction.Axis wall = anchor.getAxis();
        // Pin every free axis once it is near, so the mob settles on the point.
        boolean snapX = wall != Direction.Axis.X && delta.x != 0 && Math.abs(delta.x) < WRAP_SNAP;
        boolean snapY = wall != Direction.Axis.Y && delta.y != 0 && Math.abs(delta.y) < WRAP_SNAP;
        boolean snapZ = wall != Direction.Axis.Z && delta.z != 0 && Math.abs(delta.z) < WRAP_SNAP;
        if (snapX || snapY || snapZ) {
            setPos(snapX ? point.x : getX(), snapY ? point.y : getY(), snapZ ? point.z : getZ());
            delta = new Vec3(snapX ? 0 : delta.x, snapY ? 0 : delta.y, snapZ ? 0 : delta.z);
        }
        double dist = delta.length();
        // Speed is capped at 0.16 per tick. For example, a 0.4-block gap moves at 0.16, while a
        // 0.1-block gap moves the full 0.1.
        Vec3 speed = dist < 1e-3 ? Vec3.ZERO : delta.scale(Math.min(CLING_SPEED, dist) / dist);
        setDeltaMovement(speed.add(anchor.getStepX() * CLIMB_PUSH, anchor.getStepY() * CLIMB_PUSH, anchor.getStepZ() * CLIMB_PUSH));
        hasImpulse = true;
        faceSurface(step);
    }

    /**
     * Turns the body: on a ceiling toward the next cell, on a wall toward the face.
     */
    private void faceSurface(SurfaceCrawl.Step step) {
        float yaw;
        if (step.anchor() == Direction.UP) {
            Vec3 offset = Vec3.atCenterOf(step.cell()).subtract(position());
            if (offset.x * offset.x + offset.z * offset.z < 1e-4) {
                return;
            }
            // In yaw, 0 faces +Z. For example, an offset of +Z gives atan2 of 90 and a yaw of 0.
            yaw = (float) (Mth.atan2(offset.z, offset.x) * (180d / Math.PI)) - 90f;
        } else {
            yaw = step.anchor().toYRot();
        }
        setYRot(yaw);
        // Previous rotations are set as well, so the turn is not interpolated.
        f_19859_ = yaw;
        f_20883_ = yaw;
        f_20884_ = yaw;
    }

    private double horizontalDistanceSqrTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        return dx * dx + dz * dz;
    }

    /** Lets go of the ceiling and drops toward the target below. */
    private void dropOnTarget(LivingEntity target) {
        releaseCling();
        setNoGravity(false);
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double hx = dist > 1e-3 ? dx / dist : 0d;
        double hz = dist > 1e-3 ? dz / dist : 0d;
        // A slight sideways push toward the target during the drop.
        setDeltaMovement(hx * 0.18, -0.4, hz * 0.18);
        hasImpulse = true;
        playCeilingDropSound();
    }

    /** Plays the ambient sound, higher pitched, when dropping from a ceiling. */
    protected void playCeilingDropSound() {
        SoundEvent ambient = getAmbientSound();
        if (ambient != null) {
            playSound(ambient, 0.7f, 1.4f);
        }
    }

    // ------------------------------------------------------------------
    //  Misc overrides
    // ------------------------------------------------------------------

    /** A target given up on can't be attacked until the hold runs out. */
    @Override
    public boolean canAttack(LivingEntity target) {
        // The hold blocks attacks only until giveUpUntilTick, even if the field stays set.
        if (target == unreachableTarget && f_19797_ < giveUpUntilTick) {
            return false;
        }
        return super.canAttack(target);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Mobs attached to a swarm never despawn.
        if (SwarmMember.hasSwarmAttachment(this)) {
            return false;
        }
        return InvaderDespawn.removeWhenFarAway(this, distanceToClosestPlayer);
    }

    /** Swarm rules may forbid portal use. */
    @Override
    public boolean canUsePortal(boolean allowPortal) {
        if (SwarmGoals.blocksPortal(this)) {
            return false;
        }
        return super.canUsePortal(allowPortal);
    }

    // ------------------------------------------------------------------
    //  Swarm cohesion — members of the same swarm don't push each other
    // ------------------------------------------------------------------

    @Override
    public void push(Entity other) {
        if (SwarmGoals.sameSwarm(this, other)) {
            return;
        }
        super.push(other);
    }

    @Override
    protected void doPush(Entity other) {
        if (SwarmGoals.sameSwarm(this, other)) {
            return;
        }
        super.doPush(other);
    }

    /** Followers push other entities only every other tick, staggered by entity id. */
    @Override
    protected void pushEntities() {
        // On the server, a follower skips pushing on ticks where tickCount plus id is odd, so
        // followers alternate instead of all pausing together.
        if (!level().isClientSide()
                && Math.floorMod(f_19797_ + this.getId(), 2) != 0
                && SwarmMember.isFollower(this)) {
            return;
        }
        super.pushEntities();
    }

    /** A slain invader bursts corruption around itself unless a spore device inhibits it. */
    @Override
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel level && !isRemoved()) {
            int radius = OvergrownVegetationConfig.COMMON.invaderDeathCorruptionRadius.get();
            double noise = OvergrownVegetationConfig.COMMON.invaderDeathCorruptionNoise.get();
            // A radius of 0 or less turns the burst off.
            if (radius > 0
                    && !SporeDeviceData.inhibits(
                    level, blockPosition(), SporeDeviceData.Inhibit.CORRUPTION)) {
                NoisyCorruptionBurst.deathSphere(
                        level, position(), radius, noise);
            }
        }
        super.die(source);
    }

    /** True inside an overgrown-like biome. */
    public boolean isInsideOvergrownBiome() {
        return ModBiomes.isOvergrownLike(level().getBiome(blockPosition()));
    }

    // ------------------------------------------------------------------
    //  GeckoLib
    // ------------------------------------------------------------------

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ------------------------------------------------------------------
    //  Parasitized
    // ------------------------------------------------------------------

    /**
     * Whether a spore burst from {@code self} may infect {@code alive}: any other
     * living non-player mob outside the mob groups that is not already parasitized.
     */
    public static boolean isSporeVictim(LivingEntity self, LivingEntity alive) {
        // Players, the dead, mob-group members and already parasitized mobs are never infected.
        if (alive == self || !alive.isAlive() || alive instanceof Player) {
            return false;
        }
        return MobGroup.of(alive.getType()) == null && !(alive instanceof ParasitizedMob);
    }

    // ------------------------------------------------------------------
    //  Pack membership
    // ------------------------------------------------------------------

    /** Distance from the pack centroid beyond which a member walks back toward it. */
    private static final double PACK_COHESION_DISTANCE = 6.0;

    /** Pack affiliation; kept in memory only (a saved "PackId" is the legacy swarm key). */
    private final InvaderPackBond packBond = new InvaderPackBond();
    /** Destination this unit shares with its pack; null when it has none. */
    @Nullable
    private Vec3 packDestination;

    @Override
    public InvaderPackBond packBond() {
        return packBond;
    }

    @Override
    public double packCohesionDistance() {
        return PACK_COHESION_DISTANCE;
    }

    @Override
    @Nullable
    public Vec3 getPackDestination() {
        return packDestination;
    }

    @Override
    public void setPackDestination(@Nullable Vec3 destination) {
        this.packDestination = destination;
    }

    // ------------------------------------------------------------------
    //  Nest role
    // ------------------------------------------------------------------

    /** Role in a nest; kept in memory only (a saved "NestRole" is the legacy key). */
    private NestRole nestRole = NestRole.NONE;
    /** Origin of the nest this unit belongs to; null when it has none. */
    @Nullable
    private BlockPos nestHome;
    /** Set while the unit is on its way out of its nest (NestExitGoal walks it to the mouth). */
    private boolean leavingNest;

    public NestRole nestRole() {
        return nestRole;
    }

    public void setNestRole(NestRole role) {
        this.nestRole = role == null ? NestRole.NONE : role;
    }

    @Nullable
    public BlockPos nestHome() {
        return nestHome;
    }

    public void setNestHome(@Nullable BlockPos home) {
        this.nestHome = home;
    }

    /** The site a builder works on: its nest home while its role is BUILDER, else null. */
    @Nullable
    public BlockPos builderSite() {
        return nestRole == NestRole.BUILDER ? nestHome : null;
    }

    /** Loot being hauled; invaders haul none (only Arbora carries loot to the pods). */
    public net.minecraft.world.item.ItemStack carriedLoot() {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    public boolean isLeavingNest() {
        return leavingNest;
    }

    public void setLeavingNest(boolean leaving) {
        this.leavingNest = leaving;
    }

    /** Whether this unit is inside the nest it belongs to. */
    public boolean isInsideOwnNest() {
        return isInsideNest(this, nestHome);
    }

    /**
     * Whether the mob is inside the nest at {@code home}: within one of its chambers (radius + 1),
     * or at a tunnel waypoint other than the root, which is the mouth.
     */
    static boolean isInsideNest(net.minecraft.world.entity.Mob mob, @Nullable BlockPos home) {
        if (home == null || !(mob.level() instanceof ServerLevel level)) return false;
        com.veltera.overgrownvegetation.nest.NestData.Nest nest =
                com.veltera.overgrownvegetation.nest.NestData.get(level).byOrigin(home);
        if (nest == null) return false;
        BlockPos at = mob.blockPosition();
        for (com.veltera.overgrownvegetation.nest.NestData.ChamberRecord chamber : nest.chambers()) {
            double r = chamber.type().radius() + 1.0;
            if (chamber.pos().distSqr(at) <= r * r) return true;
        }
        int i = com.veltera.overgrownvegetation.nest.NestRoute.nearestIndex(nest.route(), at);
        return i >= 0 && i < nest.routeParents().length && nest.routeParents()[i] >= 0
                && com.veltera.overgrownvegetation.nest.NestRoute.reached(mob, nest.route().get(i));
    }

    // ------------------------------------------------------------------
    //  Persistence
    // ------------------------------------------------------------------

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Nest roles set event persistence: a builder gets its saved flag back, and a resident is
        // made non-persistent. A pack id joins the mob into a swarm.
        String legacyRole = tag.getString("NestRole");
        if ("BUILDER".equals(legacyRole)) {
            EventMobs.restorePersistence(this, tag.getBoolean("PersistentBeforeBuilder"));
        } else if ("RESIDENT".equals(legacyRole)) {
            EventMobs.restorePersistence(this, false);
        }
        if (tag.hasUUID("PackId")) {
            SwarmManager.adoptLegacyPack(this, tag.getUUID("PackId"));
        }
    }
}
