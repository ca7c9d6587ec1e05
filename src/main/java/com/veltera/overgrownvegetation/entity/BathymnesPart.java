/*
 * A hitbox piece that stands in for a larger parent creature: being picked, taking damage, pick
 * results and identity checks all defer to the parent, and the piece keeps no synced or saved data
 * of its own. Its cubic box is set at construction and later changed through setSize.
 */
package com.veltera.overgrownvegetation.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.entity.PartEntity;

/**
 * 바시메네스 본체의 판정 조각 하나. 피해·선택·조준은 모두 본체로 넘긴다.
 */
public class BathymnesPart extends PartEntity<BathymnesEntity> {
    private EntityDimensions size;

    private final int index;

    public BathymnesPart(BathymnesEntity parent, int index, float sizeY) {
        super(parent);
        this.index = index;
        // Width and height both take sizeY, so the box is a cube; refreshDimensions must follow so
        // the bounding box matches.
        this.size = EntityDimensions.scalable(sizeY, sizeY);
        this.refreshDimensions();
    }

    public int index() {
        return index;
    }

    /** 크기가 실제로 바뀔 때만 판정 박스를 다시 계산한다. */
    void setSize(float sizeY) {
        // Changes under 0.001 are ignored, so repeated calls with the same size skip rebuilding
        // the box.
        if (Math.abs(this.size.width() - sizeY) < 1.0E-3F) {
            return;
        }
        this.size = EntityDimensions.scalable(sizeY, sizeY);
        this.refreshDimensions();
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
        // Once the parent dies, the piece can no longer be targeted.
        return this.getParent().isAlive();
    }

    /** 받은 피해는 본체로 전달된다. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // This piece's invulnerability is checked first; otherwise the parent's hurt result is
        // returned.
        return this.isInvulnerableTo(source) ? false : this.getParent().hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Entity comparisons match both this piece and its parent.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the piece out of chunk saves.
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }
}
