/*
 * A parasitized blaze flyer that feeds fixed tuning values (stats id, charge timing, mouth offset,
 * keep distance, hover range, melee range) to AbstractParasitizedFlyer through overrides. On the
 * client only, each tick drives a BlazeRodSwing from the body's movement and turning, and
 * rodSwing() exposes it. The field stays null until the first client tick, and it stays null on
 * the server.
 */
package com.veltera.overgrownvegetation.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ParasitizedBlaze extends AbstractParasitizedFlyer {

    @Nullable
    private BlazeRodSwing rodSwing;

    public ParasitizedBlaze(EntityType<? extends ParasitizedBlaze> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            tickRodSwing();
        }
    }

    /**
     * The swing is created lazily, so the server never allocates one.
     */
    private void tickRodSwing() {
        if (this.rodSwing == null) {
            this.rodSwing = new BlazeRodSwing();
        }
        double dx = getX() - this.f_19854_;
        double dy = getY() - this.f_19855_;
        double dz = getZ() - this.f_19856_;
        // After more than 46 dormant ticks the swing is fed all zeros; a squared step above 4.0
        // (for example dx = 1.5 and dz = 1.5 give 4.5) counts as a jump and keeps the previous
        // swing state instead of feeding a spike.
        if (dormantTicks() > 46) {
            rodSwing.tick(0.0, 0.0, 0.0, 0.0);
        } else if (dx * dx + dy * dy + dz * dz > 4.0) {
            this.rodSwing.tickUnchanged();
        } else {
            // Movement in the body's local frame
            final float toRad = (float) (Math.PI / 180.0);
            float yawRad = this.f_20883_ * toRad;
            double sin = Mth.sin(yawRad);
            double cos = Mth.cos(yawRad);
            // Rotates the world step by the yaw f_20883_; at a yaw of 0, sin is 0 and cos is 1, so
            // localX = dz and localZ = -dx.
            double localX = -dx * sin + dz * cos;
            double localZ = -dx * cos - dz * sin;
            // The turn input is wrapped into the range -180 to 180 degrees, so a change from 10 to
            // 350 reads as -20 rather than 340.
            this.rodSwing.tick(localX, localZ, dy,
                    Mth.wrapDegrees(this.f_20883_ - this.f_20884_));
        }
    }

    /**
     * Null on the server and before the first client tick, so callers must check.
     */
    @Nullable
    public BlazeRodSwing rodSwing() {
        return this.rodSwing;
    }

    @Override
    protected int chargeTransitionTicks() {

        return 8;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.MOVEMENT_SPEED, 0.06);
    }

    @Override protected String statsId() { return "parasitized_blaze"; }
    @Override protected int chargeTicks() { return 60; }
    @Override protected double mouthForward() { return 0.35; }
    @Override protected double mouthUp() { return 1.43; }
    @Override protected double drawnAbove() { return 1.0; }
    @Override protected double drawnBelow() { return 0.0; }
    @Override protected double keepMin() { return 5.0; }
    @Override protected double keepMax() { return 12.0; }
    @Override protected double hoverMin() { return 1.5; }
    @Override protected double hoverMax() { return 4.0; }
    @Override protected double meleeRangeSqr() { return 4.0; }
    @Override protected int spawnLift() { return 3; }
    @Override protected SoundEvent shootSound() { return SoundEvents.BLAZE_SHOOT; }

    @Override
    protected SoundEvent getAmbientSound() { return SoundEvents.BLAZE_AMBIENT; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.BLAZE_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.BLAZE_DEATH; }

    @Override
    public float getVoicePitch() {
        // The pitch is drawn uniformly from 0.60 up to, but not including, 0.70, which is lower
        // than the default voice.
        return 0.65F + (this.random.nextFloat() - 0.5F) * 0.1F;
    }
}
