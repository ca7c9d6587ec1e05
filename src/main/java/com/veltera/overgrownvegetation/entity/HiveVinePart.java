package com.veltera.overgrownvegetation.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.entity.PartEntity;

/**
 * One hitbox segment of a {@link HiveVineEntity}. The vine lays its segments out along the span
 * every tick and sizes them to the span length; damage to a segment is damage to the vine.
 */
public class HiveVinePart extends PartEntity<HiveVineEntity> {

    private EntityDimensions size;

    public HiveVinePart(HiveVineEntity parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /** Makes the segment a cube of the given edge; unchanged sizes leave the box alone. */
    public void setSize(float edge) {
        if (this.size.width == edge && this.size.height == edge) {
            return;
        }
        this.size = EntityDimensions.scalable(edge, edge);
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerableTo(source) && getParent().hurt(source, amount);
    }

    /** Treat the parent as the same entity as this part. */
    @Override
    public boolean is(Entity other) {
        return this == other || getParent() == other;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
