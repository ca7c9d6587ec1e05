package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Lithopleura, a passive crawling critter. Walks, idles, and now and then
 * molts, leaving a husk block behind.
 */
public class LithopleuraEntity extends AbstractOvergrownCritterEntity {

    /** Custom molt-shed state, beyond the shared idle/walk actions. */
    public static final int STATE_MOLT = 10;

    /** Game ticks to blend in/out of a new controller animation state. */
    static final int TRANSITION_TICKS = 4;

    /** Game ticks for one full molt, start to completion. 4.7s. */
    public static final int MOLT_TICKS = 94;

    /** Game ticks into the molt that the husk drops. */
    private static final int MOLT_DROP_AT = 66;

    /** Game ticks into the molt that the crack sound fires. */
    private static final int MOLT_CRACK_AT = 4;

    /** Game ticks between molt-eligibility checks (60s). */
    private static final int MOLT_CHECK_INTERVAL = 1200;

    /** Probability per check that a molt actually triggers. */
    private static final double MOLT_CHANCE = 0.15;

    // Synced molt flag, so clients can pick the molt animation.
    private static final EntityDataAccessor<Integer> DATA_MOLT =
            SynchedEntityData.defineId(LithopleuraEntity.class,
                    EntityDataSerializers.INT);

    /**
     * Neither this nor DATA_MOLT is written to the save tag, so a reloaded lithopleura always
     * starts out not molting.
     */
    private int moltProgress;
    /**
     * Spreads the first check over 1..1200 ticks so that entities created together don't all roll
     * on the same tick. A saved MoltCheck replaces this value on load.
     */
    private int moltCheck = 1 + this.random.nextInt(MOLT_CHECK_INTERVAL);

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin()
            .thenLoop("idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin()
            .thenLoop("walk");
    private static final RawAnimation MOLT_ANIM = RawAnimation.begin()
            .thenPlayAndHold("molt");

    public LithopleuraEntity(EntityType<? extends LithopleuraEntity> type,
            Level level) {
        super(type, level);
    }

    /** Base mob attributes with the {@link MobStats} entry for
     * "lithopleura" applied. */
    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Mob.createMobAttributes(), "lithopleura");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MOLT, 0);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(3, new MoltGoal(this));
    }

    /** Game ticks into the current molt; 0 when not molting. */
    public int getMoltProgress() {
        return this.moltProgress;
    }

    /** Synced molt state, readable on both sides, for animation. */
    public boolean isMolting() {
        return this.entityData.get(DATA_MOLT) > 0;
    }

    /** Whether this lithopleura should start a molt this instant: the
     * just-elapsed check interval rolled under {@link #MOLT_CHANCE}. */
    boolean readyToMolt() {
        // After a successful roll, tick() leaves moltCheck at 0 and stops counting. Eligibility
        // therefore waits until the mob is on ground and out of water, and lasts until endMolt()
        // resets the timer.
        return this.moltCheck <= 0 && this.onGround() && !this.isInWater()
                && !isMolting();
    }

    /** Starts the molt. */
    void beginMolt() {
        // Progress starts at 1, so advanceMolt() runs for phases 1..94. That is 94 calls, and the
        // call at phase 94 ends the molt.
        this.moltProgress = 1;
        this.entityData.set(DATA_MOLT, 1);
        this.setActionState(STATE_MOLT);
    }

    /**
     * Advances one molt tick. The husk drops in a later phase.
     * Returns true when the molt is complete.
     */
    boolean advanceMolt() {
        final int phase = getMoltProgress();
        // The crack and drop checks run before the completion check. MOLT_CRACK_AT and
        // MOLT_DROP_AT must stay below MOLT_TICKS or they never fire.
        if (phase == MOLT_CRACK_AT) {
            this.playSound(SoundEvents.BAMBOO_BREAK, 0.5F, 1.4F);
        }
        if (phase == MOLT_DROP_AT) {
            dropHusk();
        }
        if (phase >= MOLT_TICKS) {
            endMolt();
            return true;
        }
        this.moltProgress = phase + 1;
        if (phase == 0) {
            this.entityData.set(DATA_MOLT, 1);
        }
        return false;
    }

    /** Called when the molt finishes (completion or force-end). */
    void endMolt() {
        this.moltProgress = 0;
        this.entityData.set(DATA_MOLT, 0);
        this.setActionState(0);
        // The full interval restarts here, so the next molt is at least 1200 ticks (60 s) away.
        this.moltCheck = MOLT_CHECK_INTERVAL;
    }

    /**
     * Sets the husk down behind the facing direction, or at the own
     * position when that spot doesn't fit, oriented like the body.
     */
    private void dropHusk() {
        // Only the server places the block, and the client learns of it through the block update.
        if (this.level().isClientSide()) {
            return;
        }
        // fromYRot yields a horizontal direction, as HorizontalDirectionalBlock.FACING requires.
        // The husk goes one block opposite to the facing.
        final Direction facing = Direction.fromYRot(this.getYRot());
        final BlockPos behind = this.blockPosition().relative(
                facing.getOpposite());
        final BlockPos target = placeableAt(behind) ? behind
                : placeableAt(this.blockPosition()) ? this.blockPosition()
                : null;
        if (target == null) {
            return;
        }
        final BlockState husk =
                ModBlocks.LITHOPLEURA_HUSK.get().defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, facing);
        // UPDATE_ALL notifies neighbours and sends the change to clients. The null player makes
        // the sound play for everyone nearby.
        this.level().setBlock(target, husk, Block.UPDATE_ALL);
        this.level().playSound(null, target, SoundEvents.BAMBOO_BREAK,
                SoundSource.NEUTRAL, 0.7F, 0.9F);
    }

    private boolean placeableAt(final BlockPos pos) {
        // The spot must be replaceable, such as air or plants, and have a solid-render block
        // beneath it.
        return this.level().getBlockState(pos).canBeReplaced()
                && this.level().getBlockState(pos.below())
                        .isSolidRender(this.level(), pos.below());
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown is paused on clients and for the whole molt. During the molt, MoltGoal
        // drives progress instead.
        if (this.level().isClientSide() || isMolting()) {
            return;
        }
        if (this.moltCheck > 0) {
            this.moltCheck--;
            // A failed roll just resets the timer: the check interval
            // itself is the cooldown.
            if (this.moltCheck <= 0 && this.random.nextDouble() >= MOLT_CHANCE) {
                this.moltCheck = MOLT_CHECK_INTERVAL;
            }
        }
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("MoltCheck", this.moltCheck);
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without the key, the random initial delay from the field initializer is kept.
        if (tag.contains("MoltCheck")) {
            this.moltCheck = tag.getInt("MoltCheck");
        }
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main",
                TRANSITION_TICKS, state -> {
                    state.getController().setAnimationSpeed(1.0D);
                    // Molting overrides walking. The animation holds its last frame until
                    // DATA_MOLT returns to 0.
                    if (isMolting()) {
                        return state.setAndContinue(MOLT_ANIM);
                    }
                    return MobAnimation.isWalking(state)
                            ? state.setAndContinue(WALK_ANIM)
                            : state.setAndContinue(IDLE_ANIM);
                }));
    }

    // Spider sounds, played quieter than default.

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SPIDER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(final DamageSource source) {
        return SoundEvents.SPIDER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SPIDER_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    @Override
    protected void playStepSound(final BlockPos pos, final BlockState block) {
        this.playSound(SoundEvents.SPIDER_STEP, 0.25F, 0.7F);
    }
}
