/*
 * Configures a parasitized flyer as a ghast variant: the constructor sets its experience reward,
 * createAttributes supplies health, follow range and speed, and each override hands the shared
 * flyer base a fixed constant, a ghast sound or a randomized pitch.
 */
package com.veltera.overgrownvegetation.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A parasitized ghast: a flyer with the ghast's sounds and its own charge, mouth offset,
 * distance and hover ranges.
 */
public class ParasitizedGhast extends AbstractParasitizedFlyer {

    public ParasitizedGhast(EntityType<? extends ParasitizedGhast> type, Level level) {
        super(type, level);
        // Sets the inherited experience reward to 5 for this mob.
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the default mob attributes and overrides only health, follow range and
        // speed; the builder is returned unbuilt so the caller decides when to build it.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    @Override
    protected String statsId() {
        return "parasitized_ghast";
    }

    @Override
    protected int chargeTicks() {
        return 20;
    }

    @Override
    protected double mouthForward() {
        return 2.5;
    }

    @Override
    protected double mouthUp() {
        return 1.4;
    }

    @Override
    protected double drawnAbove() {
        return 6.5;
    }

    @Override
    protected double drawnBelow() {
        return 4.0;
    }

    @Override
    protected double keepMin() {
        // Lower bound of the keepMin to keepMax pair, 12 to 32 here; hoverMin and hoverMax form a
        // second pair, 4 to 10.
        return 12.0;
    }

    @Override
    protected double keepMax() {
        return 32.0;
    }

    @Override
    protected double hoverMin() {
        return 4.0;
    }

    @Override
    protected double hoverMax() {
        return 10.0;
    }

    @Override
    protected int spawnLift() {
        return 8;
    }

    @Override
    protected SoundEvent shootSound() {
        return SoundEvents.GHAST_SHOOT;
    }

    @Override
    protected SoundEvent warnSound() {
        return SoundEvents.GHAST_WARN;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.GHAST_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GHAST_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.GHAST_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        // Five times the default mob volume of 1.0.
        return 5.0F;
    }

    @Override
    public float getVoicePitch() {
        // nextFloat lies in [0, 1), so the pitch spans [0.65, 0.75); for example 0.2 gives 0.7 +
        // (0.2 - 0.5) * 0.1 = 0.67.
        return 0.7F + (this.random.nextFloat() - 0.5F) * 0.1F;
    }
}
