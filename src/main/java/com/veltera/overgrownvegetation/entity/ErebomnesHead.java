/*
 * Acts as a separate hitbox for an ErebomnesEntity's head, with its own width and height. Damage
 * goes to the parent's hurtFromPart and fire to the parent's igniteForTicks. The part counts as
 * the same entity as its parent, keeps no synced or saved data, and is never written to disk.
 */
package com.veltera.overgrownvegetation.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.entity.PartEntity;

/**
 * エレボムネスの頭部の当たり判定パーツ。本体とは別の大きさを持ち、
 * 受けたダメージと着火は本体へ流す。保存はしない。
 */
public class ErebomnesHead extends PartEntity<ErebomnesEntity> {
    private EntityDimensions size;

    public ErebomnesHead(ErebomnesEntity parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        // Rebuilds the bounding box from the size that getDimensions now returns.
        refreshDimensions();
    }

    /** サイズが変わったときだけ当たり判定を作り直す。 */
    void setSize(float width, float height) {
        // A change under 0.001 in both width and height is treated as no change, so repeated calls
        // with the same size leave the box alone.
        if (Math.abs(size.width() - width) < 0.001F && Math.abs(size.height() - height) < 0.001F) {
            return;
        }
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerability is checked against this part before the parent is asked to take the
        // damage.
        if (isInvulnerableTo(source)) {
            return false;
        }
        return getParent().hurtFromPart(source, amount);
    }

    @Override
    public void igniteForTicks(int seconds) {
        getParent().igniteForTicks(seconds);
    }

    @Override
    public boolean is(Entity entity) {
        // Matching the parent as well lets any check against the parent also accept this head
        // part.
        return this == entity || getParent() == entity;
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
