package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.MoveToBlockGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Spelaeopleura — a small cave spider critter that drifts to and
 * "feeds" on {@link ModBlocks#GLOWING_MYCELIUM}.
 *
 * <p><b>Lighting model.</b> Only <em>feeding</em> restarts
 * {@link #litTicks}. When the counter runs out the critter is <em>not</em>
 * extinguished at once; it dims gradually over {@link #RAMP_DOWN_TICKS}.
 * Glow is a synced 0–1 factor ({@link #DATA_GLOW}).
 */
public class SpelaeopleuraEntity extends AbstractOvergrownCritterEntity {

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");

    /** Synced glow level (0 dark … 1 fully lit). */
    private static final EntityDataAccessor<Float> DATA_GLOW =
            SynchedEntityData.defineId(SpelaeopleuraEntity.class, EntityDataSerializers.FLOAT);

    /** Duration of one feed: ~90&nbsp;seconds of active, full brightness. */
    private static final int LIT_TICKS = 1800;
    /** Ticks the glow ramps UP when feeding (~3&nbsp;s). */
    private static final int RAMP_UP_TICKS = 60;
    /** Ticks the glow takes to fade back to dark after running out (~8&nbsp;s). */
    private static final int RAMP_DOWN_TICKS = 160;
    /** Max squared distance from a mycelium block centre to "feed" on it. */
    private static final double FEED_REACH_SQ = 4.0;
    /** Ticks after a feed before the critter looks for another. */
    private static final int FEED_COOLDOWN = 200;

    /** Server-authoritative counter; the glow float chases its target from here. */
    private int litTicks;
    /** Cooldown before re-seeking food after the last feed. */
    private int feedCooldown;

    public SpelaeopleuraEntity(EntityType<? extends SpelaeopleuraEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Mob.createMobAttributes(), "spelaeopleura");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_GLOW, 0.0f);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Priority 5 in the goal selector. The goal only runs while canFeed() holds, so it stays
        // idle through the cooldown after each feed.
        this.goalSelector.addGoal(5, new SeekGlowingMyceliumGoal(this));
    }

    /** Current glow level in {@code [0, 1]}; smooth, so renderers can scale with it. */
    public float getGlow() {
        return this.entityData.get(DATA_GLOW);
    }

    /** Whether a feeding window is still running. */
    public boolean isLit() {
        return this.litTicks > 0;
    }

    // ── feeding hooks ────────────────────────────────────────────────────────

    /** Called by {@link SeekGlowingMyceliumGoal} when it eats the block. */
    public void feed() {
        // Feeding while still lit restarts the full 1800-tick window rather than adding to it, and
        // the 200-tick cooldown restarts too.
        this.litTicks = LIT_TICKS;
        this.feedCooldown = FEED_COOLDOWN;
        // Snack sound on the server; clients just see the glow ramp up via the
        // synced data, so we don't play a one-shot here.
        if (this.level().isClientSide()) {
            return;
        }
        this.playSound(SoundEvents.GRASS_BREAK, 0.4F, 1.6F);
    }

    public boolean canFeed() {
        return this.feedCooldown <= 0;
    }

    public double feedReachSq() {
        return FEED_REACH_SQ;
    }

    // ── tick: tick down the window + chase the glow factor ───────────────────

    @Override
    public void tick() {
        super.tick();
        // All glow state lives server-side; the data tracker carries it to clients.
        if (this.level().isClientSide()) {
            return;
        }
        // Both counters stop at zero and never go negative, so isLit() and canFeed() read them
        // directly.
        if (this.feedCooldown > 0) {
            this.feedCooldown--;
        }
        if (this.litTicks > 0) {
            this.litTicks--;
        }
        // This runs after the decrement, so the glow target switches to dark on the same tick
        // litTicks reaches zero.
        stepGlow();
    }

    /**
     * Walk the synced glow factor toward the on/off target by a fixed per-tick
     * step, clamped so a change never overshoots in a single tick.
     */
    private void stepGlow() {
        float glow = getGlow();
        float target = this.litTicks > 0 ? 1.0f : 0.0f;
        // Exact float comparison holds because the clamp below lands exactly on 0 or 1 instead of
        // drifting by rounding.
        if (glow == target) {
            return;
        }
        // A full rise takes 60 steps of 1/60 (3 s) and a full fall takes 160 steps of 1/160 (8 s).
        // A fade that starts at 0.5 reaches dark in 80 ticks.
        float step = target > glow
                ? 1.0f / RAMP_UP_TICKS
                : -1.0f / RAMP_DOWN_TICKS;
        // Clamp into [0, 1] and snap once we'd land on/past the target.
        float next = glow + step;
        next = step > 0.0f ? Math.min(target, next) : Math.max(target, next);
        this.entityData.set(DATA_GLOW, next);
    }

    // ── NBT persistence ──────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The glow is saved with the counter so a reloaded critter resumes mid-ramp instead of
        // snapping to a new level.
        tag.putInt("LitTicks", this.litTicks);
        tag.putFloat("Glow", getGlow());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as 0, so absent data loads as dark and unlit. feedCooldown is not
        // stored, so after loading the critter can seek food at once.
        this.litTicks = tag.getInt("LitTicks");
        this.entityData.set(DATA_GLOW, tag.getFloat("Glow"));
    }

    // ── animation ────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The controller blends between animations over 4 ticks, and speed is reset to 1 on every
        // evaluation.
        registrar.add(new AnimationController<>(this, "main", 4, state -> {
            state.getController().setAnimationSpeed(1.0);
            return MobAnimation.isWalking(state)
                    ? state.setAndContinue(WALK_ANIM)
                    : state.setAndContinue(IDLE_ANIM);
        }));
    }

    // ── sounds: small spider chitters ────────────────────────────────────────

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SPIDER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SPIDER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SPIDER_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 0.6f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.SPIDER_STEP, 0.25f, 0.5f);
    }

    // ── goal: drift to nearby glowing mycelium and "feed" on it ──────────────

    /**
     * Vanilla {@link MoveToBlockGoal} wired to {@link ModBlocks#GLOWING_MYCELIUM}.
     * Pathfinds to a matching block; once within reach it calls
     * {@link SpelaeopleuraEntity#feed}.
     */
    private static final class SeekGlowingMyceliumGoal extends MoveToBlockGoal {
        private final SpelaeopleuraEntity critter;

        private SeekGlowingMyceliumGoal(SpelaeopleuraEntity critter) {
            // Search range: 12 blocks horizontally, 6 vertically.
            super(critter, 1.0, 12, 6);
            this.critter = critter;
        }

        @Override
        public boolean canUse() {
            // After a feed the cooldown makes this false, so the goal does not start again for 200
            // ticks.
            return critter.canFeed() && super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            // The same cooldown ends a running goal on its next check right after feed() is
            // called.
            return critter.canFeed() && super.canContinueToUse();
        }

        @Override
        protected boolean isValidTarget(LevelReader reader, BlockPos pos) {
            // Any GLOWING_MYCELIUM block inside the 12 by 6 search box qualifies.
            return reader.getBlockState(pos).is(ModBlocks.GLOWING_MYCELIUM.get());
        }

        // Distance at which the goal counts the target as reached.
        @Override
        public double acceptedDistance() {
            // This is looser than the feed reach test in tick(), so reaching the target alone does
            // not guarantee a feed.
            return 2.0;
        }

        @Override
        public void tick() {
            super.tick();
            if (!isReachedTarget()) {
                return;
            }
            // Block-centre distance² test before feeding.
            double dx = blockPos.getX() + 0.5 - critter.getX();
            double dy = blockPos.getY() + 0.5 - critter.getY();
            double dz = blockPos.getZ() + 0.5 - critter.getZ();
            if (dx * dx + dy * dy + dz * dz <= critter.feedReachSq()) {
                critter.feed();
            }
        }
    }
}
