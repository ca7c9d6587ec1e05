package com.veltera.overgrownvegetation.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.entity.PartEntity;

/**
 * The hittable head part of the Voramnes. All damage on it is forwarded to the boss
 * ({@link VoramnesEntity#hurtFromPart}).
 */
public class VoramnesHeadPart extends PartEntity<VoramnesEntity> {

    /** Diameter of the head at boss scale 1. */
    public static final float BASE_SIZE = 0.95f;

    /**
     * Sized for scale 1 until the first setScale call.
     */
    private EntityDimensions size = EntityDimensions.scalable(BASE_SIZE, BASE_SIZE);

    public VoramnesHeadPart(VoramnesEntity parent) {
        super(parent);
        // Apply the initial head size.
        refreshDimensions();
    }

    /** Resizes the head box to {@link #BASE_SIZE} times {@code scale}; skipped when the
     *  size barely changes. */
    void setScale(float scale) {
        float diameter = BASE_SIZE * scale;
        // Ignoring changes under 0.001 avoids a refreshDimensions call every time the same scale
        // is applied again.
        if (Math.abs(size.width() - diameter) < 1.0E-3F) return;
        size = EntityDimensions.scalable(diameter, diameter);
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() { return true; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part's own invulnerability is checked first; after that the boss decides, and its
        // result is returned.
        return !isInvulnerableTo(source) && getParent().hurtFromPart(source, amount);
    }

    /**
     * Comparisons treat the head and its boss as one entity.
     */
    @Override
    public boolean is(net.minecraft.world.entity.Entity other) { return this == other || getParent() == other; }

    /** The current head box, whatever the pose. */
    @Override
    public EntityDimensions getDimensions(Pose pose) { return size; }

    /** Parts are never saved. */
    @Override
    public boolean shouldBeSaved() { return false; }
}
