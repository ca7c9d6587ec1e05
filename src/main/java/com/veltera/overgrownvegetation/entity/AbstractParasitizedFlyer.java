/*
 * Base class for hostile flying mobs that can start out dormant, drift until a wake stretch ends,
 * then hover around a target and lob ballistic bombs in charged salvos. The server keeps the
 * dormancy countdown in a plain field and copies it into a synced value only at a few points.
 * Client animation controllers read that value and the synced charging flag to choose between
 * dormant, wake, idle and charge poses. Movement works in three parts: FloatAroundGoal picks a
 * point, FloatMoveControl pushes toward it, and FaceGoal turns the body. SporeBombVolleyGoal
 * drives charging, salvo timing, cooldown and melee, using per-species tuning from bomb().
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStat;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.effect.ParasitizedTargetGoal;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModParticles;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Common base for the floating spore-bomb attackers. It handles hovering movement, the
 * charge-and-salvo firing cycle, pre-emergence dormancy, natural-spawn altitude lifting,
 * client-side spore particles and the parasitized-mob targeting setup.
 */
public abstract class AbstractParasitizedFlyer extends FlyingMob implements Enemy, ParasitizedMob, GeoEntity {

    /** Dormant stretch before the wake phase begins. */
    public static final int DORMANT_TICKS = 300;
    /** Final stretch during which the body wakes up. */
    public static final int WAKE_TICKS = 46;
    /**
     * Blend length in ticks into the wake animation; the controller also uses it as its default.
     */
    private static final int WAKE_TRANSITION = 6;

    /**
     * Wake and charge hold their last frame until the controller changes them, and spit plays once
     * on trigger.
     */
    protected static final RawAnimation DORMANT_ANIM = RawAnimation.begin().thenLoop("dormant");
    protected static final RawAnimation WAKE_ANIM = RawAnimation.begin().thenPlayAndHold("wake");
    protected static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    protected static final RawAnimation CHARGE_ANIM = RawAnimation.begin().thenPlayAndHold("charge");
    protected static final RawAnimation SPIT_ANIM = RawAnimation.begin().thenPlay("spit");

    /**
     * Client copy of the dormancy countdown; the server writes it only at the points noted on
     * dormantLeft.
     */
    private static final EntityDataAccessor<Integer> DORMANT =
            SynchedEntityData.defineId(AbstractParasitizedFlyer.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * NaN means no heading yet; the first drift tick picks a random one. It is not saved, so a
     * reloaded mob picks a fresh heading.
     */
    private float driftHeading = Float.NaN;
    /** Authoritative dormancy counter; mirrored into DORMANT at the wake line, at zero, and when set or loaded. */
    private int dormantLeft;

    protected AbstractParasitizedFlyer(EntityType<? extends AbstractParasitizedFlyer> type, Level level) {
        super(type, level);
        // Installs the hover move control before any goal runs, so FloatAroundGoal's wanted
        // positions go through it.
        this.moveControl = new FloatMoveControl(this);
        ParasitizedTargetGoal.installTargeting(this, 1);
    }

    // ----- per-species seams -----

    /** MobStats id for this species' bomb tuning. */
    protected abstract String statsId();
    /**
     * Number of ticks the target must stay in range and in sight before a salvo starts.
     */
    protected abstract int chargeTicks();
    /** Animation transition length used when blending into or out of the charge pose. */
    protected int chargeTransitionTicks() { return 4; }
    /** Launch point: forward of the entity centre (along yBodyRot) and above the feet, in blocks. */
    protected abstract double mouthForward();
    protected abstract double mouthUp();

    // hover bands around a target: horizontal distance within [keepMin, keepMax] and height
    // within [hoverMin, hoverMax] blocks above the target's feet
    protected abstract double keepMin();
    protected abstract double keepMax();
    protected abstract double hoverMin();
    protected abstract double hoverMax();
    /** Melee swings within this squared distance of the target (0 = no melee). */
    protected double meleeRangeSqr() { return 0.0; }

    /** Maximum natural-spawn altitude lift, in blocks. */
    protected abstract int spawnLift();
    /** Extra render-box padding above and below the hitbox so the model isn't culled early. */
    protected abstract double drawnAbove();
    protected abstract double drawnBelow();

    @Override
    public AABB getBoundingBoxForCulling() {
        // Only the vertical extent is padded; the horizontal bounds stay those of the parent box.
        AABB box = super.getBoundingBoxForCulling();
        return new AABB(box.minX, box.minY - drawnBelow(), box.minZ,
                box.maxX, box.maxY + drawnAbove(), box.maxZ);
    }
    /** Played for every bomb fired. */
    protected abstract SoundEvent shootSound();
    /** Played once when a charge starts; null for none. */
    @Nullable
    protected SoundEvent warnSound() { return null; }

    // ----- dormancy: spawned but inert until it wakes -----

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // CHARGING is declared further down, but as a static field it is already initialised
        // before any instance defines its data.
        builder.define(DORMANT, 0);
        builder.define(CHARGING, false);
    }

    public void startDormant() {
        // 300 + 46 = 346 ticks in all; the first 300 are drift with the dormant loop and the last
        // 46 are the wake stretch.
        this.dormantLeft = DORMANT_TICKS + WAKE_TICKS;
        this.entityData.set(DORMANT, this.dormantLeft);
    }

    public boolean isDormant() {
        return dormantTicks() > 0;
    }

    /** Final wake stretch of the dormancy. */
    public boolean isWaking() {
        int ticks = dormantTicks();
        return ticks > 0 && ticks <= WAKE_TICKS;
    }

    public int dormantTicks() {
        // The server reads its exact counter; clients see the synced value, which changes only in
        // steps.
        return level().isClientSide() ? this.entityData.get(DORMANT) : this.dormantLeft;
    }

    // ----- charge: server writes, clients read it for the charge animation -----

    private static final EntityDataAccessor<Boolean> CHARGING =
            SynchedEntityData.defineId(AbstractParasitizedFlyer.class, EntityDataSerializers.BOOLEAN);

    public boolean isCharging() {
        return this.entityData.get(CHARGING);
    }

    /**
     * Package-private, so only SporeBombVolleyGoal sets it; the server value reaches clients for
     * the charge pose.
     */
    void setCharging(boolean charging) {
        this.entityData.set(CHARGING, charging);
    }

    @Override
    public boolean isNoAi() {
        // While dormant the mob reports no AI, which holds off its goals; the dormant drift in
        // tick moves the body itself.
        return super.isNoAi() || isDormant();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // sparse drifting spore particles around the body
            if (this.f_19797_ % 5 == 0) {
                // Spawns every fifth value of f_19797_, from 55% to 105% of the hitbox height,
                // sinking at 0.02 per tick.
                level().addParticle(
                        ModParticles.OVERGROWN_SPORE_SHORT.get(),
                        this.getRandomX(0.7), this.getY() + this.getBbHeight() * (0.55 + this.random.nextDouble() * 0.5),
                        this.getRandomZ(0.7), 0.0, -0.02, 0.0);
            }
        } else if (this.dormantLeft > 0) {
            // dormancy counts down on the server; clients only get the wake line and the end
            int ticks = this.dormantLeft;
            // drift only before the wake stretch
            if (ticks > WAKE_TICKS && isAlive()) {
                // The isAlive check stops a dying body from continuing to drift.
                driftWhileDormant(ticks);
            }
            this.dormantLeft = ticks - 1;
            // Syncing only at 46 and at 0 means clients read 346 until the wake line, then 46
            // until the end. That is enough to pick the dormant, wake or idle animation.
            if (this.dormantLeft == WAKE_TICKS || this.dormantLeft == 0) {
                this.entityData.set(DORMANT, this.dormantLeft);
            }
        }
    }

    /** Slow wandering drift with a gentle vertical bob while dormant. */
    private void driftWhileDormant(int ticks) {
        if (Float.isNaN(this.driftHeading)) {
            this.driftHeading = this.random.nextFloat() * Mth.TWO_PI;
        }
        // Turns by at most ±0.04 rad per tick, so the path wanders slowly instead of zig-zagging.
        this.driftHeading += (this.random.nextFloat() - 0.5F) * 0.08F;
        // vertical bob with a four-second period, based on the time elapsed since dormancy began
        double dy = Math.PI / 8 * Math.cos(Math.PI * 2 * ((DORMANT_TICKS + WAKE_TICKS - ticks) / 20.0) / 4.0) / 20.0;
        // Horizontal drift is 0.005 blocks per tick. The vertical term peaks at π/160 ≈ 0.0196
        // blocks per tick, for example at 346 ticks left, where no time has elapsed and the cosine
        // is 1. It crosses zero 20 ticks later and repeats every 80 ticks.
        double speed = 0.005;
        move(MoverType.SELF,
                new Vec3(Mth.cos(this.driftHeading) * speed, dy, Mth.sin(this.driftHeading) * speed));
    }

    // no ambient sounds while dormant

    @Override
    public int getAmbientSoundInterval() {
        // Pushes the next ambient sound far out while dormant; playAmbientSound below also refuses
        // to play.
        return isDormant() ? Integer.MAX_VALUE / 2 : super.getAmbientSoundInterval();
    }

    @Override
    public void playAmbientSound() {
        if (!isDormant()) {
            super.playAmbientSound();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Dormancy is stored separately below, so the saved no-AI tag keeps only the real flag.
        if (!super.isNoAi()) {
            // The overridden isNoAi reports true while dormant, so the saved tag could otherwise
            // hold NoAI for dormancy alone.
            tag.remove("NoAI");
        }
        tag.putInt("Dormant", this.dormantLeft);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without Dormant reads as 0, so older or non-dormant saves load awake.
        this.dormantLeft = tag.getInt("Dormant");
        // Mirrors the loaded value at once, so clients start on the right animation.
        this.entityData.set(DORMANT, this.dormantLeft);
    }

    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor accessor, DifficultyInstance difficulty,
            MobSpawnType spawnType,
            @Nullable SpawnGroupData groupData) {
        SpawnGroupData result =
                super.finalizeSpawn(accessor, difficulty, spawnType, groupData);
        // natural spawns are lifted a random number of blocks while there is room above
        if (spawnType == MobSpawnType.NATURAL) {
            // Gives a lift from 1 to spawnLift() blocks. For example, spawnLift() of 5 gives 1 to
            // 5. A value of 0 or below still lifts one block, because the bound is clamped to 1.
            int lift = 1 + this.random.nextInt(Math.max(1, spawnLift()));
            for (int risen = 0; risen < lift; risen++) {
                // Stops at the first block where the hitbox shifted up by one would collide, so
                // the mob may rise less than lift.
                if (!accessor.noCollision(this, getBoundingBox().move(0.0, 1.0, 0.0))) {
                    break;
                }
                setPos(getX(), getY() + 1.0, getZ());
            }
        }
        return result;
    }

    // ----- flight -----

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level) {
            @Override
            public boolean isStableDestination(BlockPos pos) {
                // Without this, air positions might be rejected as destinations.
                return true; // any point in the air is a valid destination
            }
        };
        navigation.setCanOpenDoors(false);
        // Lets it path through liquids.
        navigation.setCanFloat(true);
        return navigation;
    }

    @Override
    protected void registerGoals() {
        // The goals use different flags: wandering has MOVE, facing has LOOK and the volley has
        // none. So all three can run in the same tick.
        this.goalSelector.addGoal(5, new FloatAroundGoal(this));
        this.goalSelector.addGoal(7, new FaceGoal(this));
        this.goalSelector.addGoal(7, new SporeBombVolleyGoal(this));
    }

    // ----- launch geometry -----

    MobStat.Bomb bomb() {
        return MobStats.bomb(statsId());
    }

    /** World point of the launch mouth: forward of the body centre, above the feet. */
    Vec3 mouthPosition() {
        // Uses the f_20883_ angle that FaceGoal sets. At 0° the mouth is forward along +Z; at
        // -90°, -sin gives +1, so it is along +X.
        float rad = this.f_20883_ * Mth.DEG_TO_RAD;
        double forward = mouthForward();
        return new Vec3(
                getX() - Mth.sin(rad) * forward,
                getY() + mouthUp(),
                getZ() + Mth.cos(rad) * forward);
    }

    /** Lobs one ballistic bomb aimed at the target; the caller owns cadence and cooldown. */
    void shootAt(LivingEntity target) {
        // Bombs are spawned only on the server; on a client the call does nothing.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        MobStat.Bomb bomb = bomb();
        Vec3 mouth = mouthPosition();
        // Aims from the mouth at the target's mid-height, not at its feet.
        Vec3 toTarget = new Vec3(target.getX(), target.getY(0.5), target.getZ()).subtract(mouth);
        Vec3 velocity = SporeBombAim.solve(toTarget, bomb.launchSpeed());
        // The bomb is given its launch point, solved velocity, owner and size, and tagged with
        // this species' stats id.
        serverLevel.addFreshEntity(
                new VelophyllBombEntity(serverLevel, mouth, velocity, this, (float) bomb.bombSize())
                        .withStats(statsId()));
        // Volume 2.0, with pitch varied between 0.75 and 0.85 per shot.
        playSound(shootSound(), 2.0F, 0.75F + this.random.nextFloat() * 0.1F);
        // Plays the one-shot spit animation on the attack controller, which otherwise stays
        // stopped.
        triggerAnim("attack", "spit");
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living) {
            MobStat.Bomb bomb = bomb();
            // Converts seconds to ticks with rounding. For example, 2.5 s gives 50 ticks, and 0.02
            // s rounds to 0, so no poison is applied.
            int ticks = (int) Math.round(bomb.poisonSeconds() * 20.0);
            if (ticks > 0) {
                living.addEffect(new MobEffectInstance(MobEffects.POISON, ticks, bomb.poisonAmplifier()), this);
            }
        }
        return hit;
    }

    // ----- geckolib: dormant -> wake -> idle/charge, plus a triggerable spit -----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Main controller. The branches are checked in order, so dormancy always overrides
        // charging.
        controllers.add(new AnimationController<>(this, "main", WAKE_TRANSITION,
                state -> {
                    int dormantTicks = dormantTicks();
                    if (dormantTicks > WAKE_TICKS) {
                        // A zero blend makes the dormant pose appear at once, not fade in from
                        // idle.
                        state.getController().transitionLength(0);
                        return state.setAndContinue(DORMANT_ANIM);
                    }
                    // Covers the wake stretch from 46 down to 1 tick, when the clients hold the
                    // synced 46.
                    if (dormantTicks > 0) {
                        state.getController().transitionLength(WAKE_TRANSITION);
                        return state.setAndContinue(WAKE_ANIM);
                    }
                    boolean charging = isCharging();
                    // Blends into and out of the charge pose using the species' length, and uses 4
                    // ticks otherwise.
                    state.getController().transitionLength(charging ? chargeTransitionTicks() : 4);
                    return state.setAndContinue(charging ? CHARGE_ANIM : IDLE_ANIM);
                }));
        // This controller's state handler always stops, so it plays only when triggered with
        // "spit".
        controllers.add(new AnimationController<>(this, "attack", 0, state ->
                PlayState.STOP)
                .triggerableAnim("spit", SPIT_ANIM));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /** Line of sight, or a clear straight path for the hitbox to a point just above the target. */
    public boolean canStillEngage(LivingEntity target) {
        // A clear view is enough; otherwise it sweeps its own hitbox toward a point above the
        // target.
        if (getSensing().hasLineOfSight(target)) {
            return true;
        }
        AABB box = getBoundingBox();
        // Aims at half its own height plus 0.5 above the target's head, so a box that reaches it
        // clears the target.
        Vec3 toTarget = new Vec3(target.getX(),
                target.getY() + target.getBbHeight() + getBbHeight() * 0.5 + 0.5,
                target.getZ()).subtract(box.getCenter());
        double distance = toTarget.length();
        // Within one block it counts as engaged without a sweep.
        if (distance < 1.0) {
            return true;
        }
        Vec3 step = toTarget.scale(1.0 / distance);
        // the sweep is capped at 80 one-block steps
        for (int step_ = 1, steps = Math.min(Mth.ceil(distance), 80); step_ <= steps; step_++) {
            // Moves the whole hitbox one block per step. For example, a distance of 12.3 gives 13
            // steps; beyond 80 blocks only the first 80 are checked.
            box = box.move(step);
            if (!level().noCollision(this, box)) {
                return false;
            }
        }
        return true;
    }

    // ----- hover movement -----

    static final class FloatMoveControl extends MoveControl {
        private final AbstractParasitizedFlyer flyer;
        /**
         * Ticks left before the steering is recomputed; it is never reset when a new wanted
         * position is set.
         */
        private int floatDuration;

        FloatMoveControl(AbstractParasitizedFlyer flyer) {
            super(flyer);
            this.flyer = flyer;
        }

        @Override
        public void tick() {
            if (this.operation != Operation.MOVE_TO) {
                return;
            }
            // The post-decrement means a refill of 2 to 6 results in a new push every 2 to 6
            // ticks.
            if (this.floatDuration-- > 0) {
                return;
            }
            // When it reaches -1, adding 2 to 6 gives a value of 1 to 5.
            this.floatDuration += this.flyer.getRandom().nextInt(5) + 2;
            Vec3 delta = new Vec3(this.wantedX - this.flyer.getX(),
                    this.wantedY - this.flyer.getY(), this.wantedZ - this.flyer.getZ());
            double distance = delta.length();
            // Within half a block counts as arrived and stops steering.
            if (distance < 0.5) {
                this.operation = Operation.WAIT;
                return;
            }
            Vec3 normal = delta.normalize();
            if (canReach(normal, Mth.ceil(distance))) {
                double speed = this.flyer.getAttributeValue(Attributes.MOVEMENT_SPEED);
                // Adds to the existing velocity instead of replacing it, so the mob accelerates
                // and drifts smoothly.
                this.flyer.setDeltaMovement(this.flyer.getDeltaMovement().add(normal.scale(speed)));
            } else {
                // A blocked straight path abandons the point, so FloatAroundGoal can choose
                // another.
                this.operation = Operation.WAIT;
            }
        }

        private boolean canReach(Vec3 normal, int steps) {
            AABB box = this.flyer.getBoundingBox();
            // Checks steps - 1 one-block moves. For example, a distance of 3.2 gives ceil 4, so 3
            // boxes are checked.
            for (int step = 1; step < steps; step++) {
                box = box.move(normal);
                if (!this.flyer.level().noCollision(this.flyer, box)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Picks a new hover point once per activation; canContinueToUse returns false, so it ends
     * right after start.
     */
    static final class FloatAroundGoal extends Goal {
        private final AbstractParasitizedFlyer flyer;

        FloatAroundGoal(AbstractParasitizedFlyer flyer) {
            this.flyer = flyer;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            MoveControl control = this.flyer.getMoveControl();
            // With no wanted position, a new one is chosen at once.
            if (!control.hasWanted()) {
                return true;
            }
            double distanceX = control.getWantedX() - this.flyer.getX();
            double distanceY = control.getWantedY() - this.flyer.getY();
            double distanceZ = control.getWantedZ() - this.flyer.getZ();
            double squared = distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ;
            // Picks again when within 1 block, when more than 60 blocks away (3600 squared), or at
            // random about once in 40 checks.
            return squared < 1.0 || squared > 3600.0 || this.flyer.getRandom().nextInt(40) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            return false;
        }

        @Override
        public void start() {
            RandomSource random = this.flyer.getRandom();
            LivingEntity target = this.flyer.getTarget();
            double tx, ty, tz;
            if (target != null && target.isAlive()) {
                // pick a point on a ring around the target within the keep and hover bands
                double angle = random.nextDouble() * Math.PI * 2;
                // A random angle and a radius between keepMin and keepMax place the point on a
                // ring; the height band is added separately above the target's feet.
                double radius = Mth.lerp(random.nextDouble(), this.flyer.keepMin(), this.flyer.keepMax());
                tx = target.getX() + Math.cos(angle) * radius;
                tz = target.getZ() + Math.sin(angle) * radius;
                ty = target.getY() + Mth.lerp(random.nextDouble(), this.flyer.hoverMin(), this.flyer.hoverMax());
            } else {
                // With no living target it wanders to a random point up to 16 blocks away on each
                // axis.
                tx = this.flyer.getX() + (random.nextFloat() * 2.0F - 1.0F) * 16.0F;
                ty = this.flyer.getY() + (random.nextFloat() * 2.0F - 1.0F) * 16.0F;
                tz = this.flyer.getZ() + (random.nextFloat() * 2.0F - 1.0F) * 16.0F;
            }
            // Speed modifier 1.0; FloatMoveControl uses the movement speed attribute directly.
            this.flyer.getMoveControl().setWantedPosition(tx, ty, tz, 1.0);
        }
    }

    /** Face the target, or the horizontal movement direction when there is none. */
    static final class FaceGoal extends Goal {
        private final AbstractParasitizedFlyer flyer;

        FaceGoal(AbstractParasitizedFlyer flyer) {
            this.flyer = flyer;
            this.setFlags(EnumSet.of(Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return true;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = this.flyer.getTarget();
            if (target == null) {
                Vec3 velocity = this.flyer.getDeltaMovement();
                // Only turns when horizontal speed is over 0.01 blocks per tick, so hovering in
                // place does not make it spin.
                if (velocity.horizontalDistanceSqr() > 1.0E-4) {
                    this.flyer.setYRot(-(float) Mth.atan2(velocity.x, velocity.z) * Mth.RAD_TO_DEG);
                    this.flyer.f_20883_ = this.flyer.getYRot();
                }
            } else {
                double dx = target.getX() - this.flyer.getX();
                double dz = target.getZ() - this.flyer.getZ();
                // With the negated atan2, a target due +X (dx 1, dz 0) gives -90°, matching the
                // mouth geometry above.
                this.flyer.setYRot(-(float) Mth.atan2(dx, dz) * Mth.RAD_TO_DEG);
                this.flyer.f_20883_ = this.flyer.getYRot();
            }
            // Sets f_20885_ from f_20883_ on both branches, including when neither was changed.
            this.flyer.f_20885_ = this.flyer.f_20883_;
        }
    }

    /** Charges while the target is in range and visible, then fires a salvo of bombs; also handles melee. */
    static final class SporeBombVolleyGoal extends Goal {
        private final AbstractParasitizedFlyer flyer;
        /**
         * Ticks of charge built up; it also decays back to zero when the target is lost.
         */
        private int charge;
        /**
         * Bombs still to fire in the current salvo; a value above zero means a salvo is running.
         */
        private int shotsLeft;
        private int shotTimer;
        private int cooldown;
        /**
         * The melee swing timer runs separately from the salvo and cooldown counters.
         */
        private int meleeTimer;

        SporeBombVolleyGoal(AbstractParasitizedFlyer flyer) {
            this.flyer = flyer;
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.flyer.getTarget();
            // The volley has no flags, so it runs alongside the movement and facing goals.
            return target != null && target.isAlive() && this.flyer.canAttack(target);
        }

        @Override
        public void start() {
            this.charge = 0;
            this.shotsLeft = 0;
        }

        @Override
        public void stop() {
            this.charge = 0;
            this.shotsLeft = 0;
            // Clears the synced pose so clients leave the charge animation when the goal ends.
            this.flyer.setCharging(false);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = this.flyer.getTarget();
            if (target == null) {
                return;
            }
            MobStat.Bomb bomb = this.flyer.bomb();
            // melee runs independently of the volley
            double distanceSqr = this.flyer.distanceToSqr(target);
            // Counts down every tick with a target, even during a salvo or cooldown.
            if (this.meleeTimer > 0) {
                this.meleeTimer--;
            }
            if (this.flyer.meleeRangeSqr() > 0
                    && distanceSqr < this.flyer.meleeRangeSqr() && this.meleeTimer <= 0) {
                // Allows at most one swing per 20 ticks; if meleeRangeSqr() is 0, melee is turned
                // off.
                this.meleeTimer = 20;
                this.flyer.doHurtTarget(target);
            }

            // An active salvo ignores range and sight and fires every intervalTicks until it is
            // empty.
            if (this.shotsLeft > 0) {
                if (--this.shotTimer <= 0) {
                    fire(target, bomb);
                }
                return;
            }
            if (this.cooldown > 0) {
                this.cooldown--;
                return;
            }

            // Compares squared distances. For example, a range of 16 means within 256 squared
            // blocks.
            boolean inRange = distanceSqr < bomb.range() * bomb.range();
            if (inRange && this.flyer.hasLineOfSight(target)) {
                // The warning sound plays only when charging starts from zero, not when a decaying
                // charge resumes.
                if (this.charge == 0) {
                    this.flyer.setCharging(true);
                    SoundEvent warn = this.flyer.warnSound();
                    if (warn != null) {
                        this.flyer.playSound(warn, 2.0F, 0.75F);
                    }
                }
                if (++this.charge >= this.flyer.chargeTicks()) {
                    this.charge = 0;
                    // The first bomb fires on the same tick the charge completes. For example,
                    // perSalvo 3 with interval 5 fires at T, T+5 and T+10, then cooldown begins.
                    this.shotsLeft = bomb.perSalvo();
                    fire(target, bomb);
                }
            } else if (this.charge > 0 && --this.charge == 0) {
                // target out of range or out of sight: the charge decays and ends
                this.flyer.setCharging(false);
            }
        }

        private void fire(LivingEntity target, MobStat.Bomb bomb) {
            this.flyer.shootAt(target);
            this.shotsLeft--;
            this.shotTimer = bomb.intervalTicks();
            // Clamped at zero, so a perSalvo of zero or less still fires the single opening bomb
            // before cooldown.
            if (this.shotsLeft <= 0) {
                this.shotsLeft = 0;
                this.flyer.setCharging(false);
                this.cooldown = bomb.cooldownTicks();
            }
        }
    }
}
