/*
 * A melee monster whose behaviour runs through one synced integer action state (none, windup,
 * charge, stun, mortar, sit). The goals registered in registerGoals set that state, travel reads
 * it to freeze the mob's own movement, and the GeckoLib controller reads the same value on the
 * client to choose an animation. The mortar goals coordinate through the mortarNext flag and a
 * cooldown measured against f_19797_. Swarm membership also changes wandering, despawning, portal
 * use and pushing. Ranged hits are blocked by the shield, and axe hits are boosted; damage that
 * lands is reported to SwarmManager on the server.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.effect.ParasitizedTargetGoal;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmMember;
import com.veltera.overgrownvegetation.swarm.goal.SwarmAttacker;
import com.veltera.overgrownvegetation.swarm.goal.SwarmEngageGoal;
import com.veltera.overgrownvegetation.swarm.goal.SwarmFollowGoal;
import com.veltera.overgrownvegetation.swarm.goal.SwarmGoals;
import com.veltera.overgrownvegetation.swarm.goal.SwarmLeadGoal;
import com.veltera.overgrownvegetation.swarm.goal.SwarmSpreadGoal;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class OvergrownShielderEntity extends Monster implements GeoEntity, ParasitizedMob, PredatorMob, SwarmAttacker {

    public static final int STATE_NONE   = 0;
    public static final int STATE_WINDUP = 1;
    public static final int STATE_CHARGE = 2;
    public static final int STATE_STUN   = 3;
    public static final int STATE_MORTAR = 4;
    public static final int STATE_SIT    = 5;

    /**
     * Length of the blend, in ticks, that the action controller uses when switching animations.
     */
    static final int TRANSITION_TICKS = 3;

    /**
     * The action state is kept in synced entity data so that client-side animation and travel see
     * the state that the server-side goals set.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(OvergrownShielderEntity.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE_ANIM       = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK_ANIM       = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation RUN_ANIM        = RawAnimation.begin().thenLoop("run");
    private static final RawAnimation WINDUP_ANIM     = RawAnimation.begin().thenLoop("charge_windup");
    private static final RawAnimation CHARGE_ANIM     = RawAnimation.begin().thenLoop("charge");
    private static final RawAnimation STUN_ANIM       = RawAnimation.begin().thenLoop("stunned");
    private static final RawAnimation MORTAR_ANIM     = RawAnimation.begin().thenLoop("mortar");
    private static final RawAnimation SIT_ANIM        = RawAnimation.begin().thenLoop("sit");

    /**
     * Multiplier on the MOVEMENT_SPEED attribute above which the run animation replaces the walk
     * animation.
     */
    private static final double RUN_SPEED_RATIO = 1.25;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private int shieldBlockedCount = 0;
    private boolean mortarNext = false;
    /**
     * Value of f_19797_ at which the next mortar becomes allowed; 0 means a mortar is allowed
     * straight away.
     */
    private int mortarReadyTick = 0;

    private int preyKillCount;
    @Override
    public int getPreyKillCount() { return this.preyKillCount; }
    @Override
    public void setPreyKillCount(int kills) { this.preyKillCount = kills; }

    public OvergrownShielderEntity(EntityType<? extends OvergrownShielderEntity> type, Level level) {
        super(type, level);

        // A malus of -1 makes the pathfinder treat water as blocked, while water borders cost
        // nothing extra; leaves are blocked in the same way.
        this.setPathfindingMalus(BlockPathTypes.WATER, -1.0F);

        this.setPathfindingMalus(BlockPathTypes.WATER_BORDER, 0.0F);
        // getNavigation already returns the InvaderNavigation from createNavigation here, because
        // the superclass constructor builds it; turning off floating keeps paths off the water
        // surface.
        this.getNavigation().setCanFloat(false);
        this.setPathfindingMalus(BlockPathTypes.LEAVES, -1.0F);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return InvaderNavigation.createPlain(this, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(
                Monster.createMonsterAttributes(),
                "overgrown_shielder");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION_STATE, STATE_NONE);
    }

    /**
     * Goals with a lower number win; the three mortar and charge goals share priority 1 ahead of
     * pursuit, and spore and swarm behaviour fill in below that.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));

        this.goalSelector.addGoal(1, new ShielderTurretMortarGoal(this));

        this.goalSelector.addGoal(1, new ShielderMortarGoal(this));
        this.goalSelector.addGoal(1, new ShielderChargeGoal(this));

        this.goalSelector.addGoal(2, new ShielderPursueGoal(this));

        this.goalSelector.addGoal(3, new ShielderSporeGoal(this));

        this.goalSelector.addGoal(3, new SwarmEngageGoal(this));
        this.goalSelector.addGoal(3, new SwarmSpreadGoal(
                this,
                () -> SporeSpreadSession.sitAction(this)
        ));
        this.goalSelector.addGoal(4, new SwarmLeadGoal(this));
        this.goalSelector.addGoal(4, new SwarmFollowGoal(this));

        // Random wandering is only allowed outside a swarm, so that swarm members move only under
        // lead, follow or spread goals.
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.9) {
            @Override
            public boolean canUse() {

                return !SwarmMember.isInSwarm(OvergrownShielderEntity.this) && super.canUse();
            }
        });
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10.0f));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new OvergrownHurtByTargetGoal(this));

        this.targetSelector.addGoal(2, new OvergrownLandTargetGoal(this, Predation::isInvaderPrey));

        ParasitizedTargetGoal.installTargeting(this, 3);
    }

    /**
     * A pending mortar is dropped for this attack when ShielderMortarGoal spares the current
     * target, even while the flag stays set.
     */
    public boolean shouldMortarNext() {
        return this.mortarNext && !ShielderMortarGoal.isSparedFromMortar(this.getTarget());
    }

    public void setMortarNext(boolean value) {
        this.mortarNext = value;
    }

    /**
     * For example, with f_19797_ at 100 and a configured cooldown of 60, startMortarCooldown sets
     * the ready tick to 160, and this returns false until f_19797_ reaches 160.
     */
    public boolean canMortarNow() {
        return this.f_19797_ >= this.mortarReadyTick;
    }

    public void startMortarCooldown() {
        this.mortarReadyTick = this.f_19797_ + OvergrownVegetationConfig.COMMON.shielderMortarCooldownTicks.get();
    }

    @Override
    public void playAttackAnimation() {

    }

    /**
     * The radius is read from config on every call, so a config change takes effect without
     * respawning the mob.
     */
    public int sporeCorruptionRadius() {
        return OvergrownVegetationConfig.COMMON.shielderCorruptionRadius.get();
    }

    /**
     * A mob attached to a swarm never despawns for distance; any other mob defers to the shared
     * invader despawn rule.
     */
    @Override
    public boolean removeWhenFarAway(double distanceSq) {

        if (SwarmMember.hasSwarmAttachment(this)) {
            return false;
        }
        return InvaderDespawn.removeWhenFarAway(this, distanceSq);
    }

    @Override
    public boolean canUsePortal(boolean allowVehicle) {
        if (SwarmGoals.blocksPortal(this)) return false;
        return super.canUsePortal(allowVehicle);
    }

    @Override
    protected void customServerAiStep() {
        // Swarm bookkeeping runs after the vanilla server AI step on every server tick.
        super.customServerAiStep();
        SwarmMember.tick(this);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The unstuck hop is server-only and is skipped for dead mobs.
        if (this.level().isClientSide() || !this.isAlive()) return;
        // Hop when stuck against a wall while chasing a target
        if (this.getActionState() == STATE_NONE
                && this.getTarget() != null
                && this.horizontalCollision
                && this.onGround()
                && this.getDeltaMovement().horizontalDistanceSqr() < 0.0025) {
            this.jumpFromGround();
        }
    }

    public int getActionState() { return this.entityData.get(DATA_ACTION_STATE); }
    public void setActionState(int state) { this.entityData.set(DATA_ACTION_STATE, state); }
    /**
     * Any state other than STATE_NONE counts as busy, STATE_CHARGE included.
     */
    public boolean isBusy() { return getActionState() != STATE_NONE; }

    int getShieldBlockedCount() { return this.shieldBlockedCount; }
    void addShieldBlockedCount() { this.shieldBlockedCount++; }
    void resetShieldBlockedCount() { this.shieldBlockedCount = 0; }

    /**
     * Damage in the bypasses-invulnerability tag skips both the shield and the axe bonus;
     * projectiles and sonic booms are refused with a block sound and never reach super.hurt.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return noteHurt(super.hurt(source, amount), source);
        }
        if (isRangedAttack(source)) {
            playShieldBlockSound();
            return false;
        }
        // The check uses the direct entity's main-hand item, so a hit of 10 from an axe wielder
        // becomes 12, while a thrown or indirect source gets no bonus.
        if (source.getDirectEntity() instanceof LivingEntity living
                && living.getMainHandItem().getItem() instanceof AxeItem) {
            amount *= AXE_DAMAGE_MULTIPLIER;
        }
        return noteHurt(super.hurt(source, amount), source);
    }

    /**
     * Only damage that super.hurt accepted is reported, and only on the server, so blocked or
     * cancelled hits never alert the swarm.
     */
    private boolean noteHurt(boolean wasHurt, DamageSource source) {

        if (wasHurt && !this.level().isClientSide()) {
            SwarmManager.onMemberHurt(this, source);
        }
        return wasHurt;
    }

    private static final float AXE_DAMAGE_MULTIPLIER = 1.2f;

    private static boolean isRangedAttack(DamageSource source) {
        return source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypes.SONIC_BOOM);
    }

    private void playShieldBlockSound() {
        if (this.level().isClientSide()) return;
        // A null player sends the sound to everyone nearby; the pitch falls in the range 0.8 to
        // 1.2.
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0f,
                0.8f + this.level().getRandom().nextFloat() * 0.4f);
    }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void doPush(Entity entity) { }

    /**
     * Members of the same swarm are not pushed through this call, which lets a packed swarm
     * overlap instead of shoving itself apart.
     */
    @Override
    public void push(Entity entity) {

        if (SwarmGoals.sameSwarm(this, entity)) {
            return;
        }
        super.push(entity);
    }

    @Override
    protected void pushEntities() {

        // On the server, swarm followers run entity pushing only on alternate ticks; adding
        // getId() staggers which tick each follower uses, and floorMod keeps the result 0 or 1
        // even if the sum is negative.
        if (!this.level().isClientSide()
                && Math.floorMod(this.f_19797_ + this.getId(), 2) != 0
                && SwarmMember.isFollower(this)) {
            return;
        }
        super.pushEntities();
    }

    @Override
    public void travel(Vec3 travelVector) {
        int state = getActionState();
        // In windup, stun, mortar and sit the mob's own movement input is replaced with zero, so
        // steering from goals cannot move it; charge and idle pass the input through.
        if (state == STATE_WINDUP
                || state == STATE_STUN
                || state == STATE_MORTAR
                || state == STATE_SIT) {
            super.travel(Vec3.ZERO);
        } else {
            super.travel(travelVector);
        }
    }

    /**
     * Limits how far the head can pitch up or down, to 20 degrees.
     */
    public int getMaxHeadXRot() {
        return 20;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllerRegistrar) {
        // Each action state maps to its own looping clip; with no action, the walk or run clip is
        // chosen only while MobAnimation reports walking, otherwise idle plays.
        controllerRegistrar.add(new AnimationController<>(this, "action", TRANSITION_TICKS, state -> {
            switch (getActionState()) {
                case STATE_WINDUP -> { state.getController().setAnimationSpeed(1.0); return state.setAndContinue(WINDUP_ANIM); }
                case STATE_CHARGE -> { state.getController().setAnimationSpeed(1.0); return state.setAndContinue(CHARGE_ANIM); }
                case STATE_STUN   -> { state.getController().setAnimationSpeed(1.0); return state.setAndContinue(STUN_ANIM); }
                case STATE_MORTAR -> { state.getController().setAnimationSpeed(1.0); return state.setAndContinue(MORTAR_ANIM); }
                case STATE_SIT    -> { state.getController().setAnimationSpeed(1.0); return state.setAndContinue(SIT_ANIM); }
                default -> {
                    if (MobAnimation.isWalking(state)) {
                        double walkSpeed = this.getAttributeValue(Attributes.MOVEMENT_SPEED);
                        // For example, a movement speed of 0.25 gives a run threshold of 0.3125.
                        double runThreshold = walkSpeed * RUN_SPEED_RATIO;
                        state.getController().setAnimationSpeed(1.0);
                        return state.setAndContinue(MobAnimation.isFasterThan(state, runThreshold) ? RUN_ANIM : WALK_ANIM);
                    }
                    state.getController().setAnimationSpeed(1.0);
                    return state.setAndContinue(IDLE_ANIM);
                }
            }
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    @Override
    protected SoundEvent getAmbientSound() { return SoundEvents.MOSS_STEP; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.MOSS_HIT; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.MOSS_BREAK; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.MOSS_STEP, 0.5F, 0.7F);
    }

    /**
     * Only the prey kill count is written; nest home and swarm membership are not saved with the
     * entity.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("PreyKills", this.preyKillCount);
    }

    /** Origin of the nest this shielder guards; kept in memory only (a saved "NestHome" is the legacy key). */
    @org.jetbrains.annotations.Nullable
    private net.minecraft.core.BlockPos nestHome;

    public void setNestHome(@org.jetbrains.annotations.Nullable net.minecraft.core.BlockPos home) {
        this.nestHome = home;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        // An old save that still has NestHome only restores event persistence, and does not set
        // nestHome again.
        if (tag.contains("NestHome")) {
            EventMobs.restorePersistence(this, false);
        }
        // A saved PackId from an older format is handed to SwarmManager so that the mob rejoins
        // that pack.
        if (tag.hasUUID("PackId")) {
            SwarmManager.adoptLegacyPack(this, tag.getUUID("PackId"));
        }
        // A missing PreyKills key reads as 0; the kill bonus is applied again on every load
        // because it is derived from the count and is not itself saved.
        this.preyKillCount = tag.getInt("PreyKills");
        PredatorMob.applyPreyKillBonus(this, this.preyKillCount);
    }
}
