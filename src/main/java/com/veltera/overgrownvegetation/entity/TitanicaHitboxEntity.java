package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.siege.SiegeData;
import com.veltera.overgrownvegetation.siege.TitanicaKinematics;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An invisible, pickable hitbox for one part of the boss, sized by its part index.
 *
 * <p>On the server it is discarded once the siege is no longer active; on the client it is placed
 * at the current part centre every tick.
 *
 * <p>Damage is passed on: {@link #hurt} hands the source and amount to the owning boss if it is
 * alive, and to the siege otherwise.
 */
public class TitanicaHitboxEntity extends Entity {

    private static final EntityDataAccessor<Integer> DATA_PART_INDEX =
            SynchedEntityData.defineId(TitanicaHitboxEntity.class, EntityDataSerializers.INT);

    @Nullable private UUID ownerId;

    public TitanicaHitboxEntity(EntityType<? extends TitanicaHitboxEntity> type, Level level) {
        super(type, level);
        // No physics, gravity, visibility or sound: it exists only to be picked and hit.
        this.f_19794_ = true;
        this.setNoGravity(true);
        this.setInvisible(true);
        this.setSilent(true);
    }

    public static TitanicaHitboxEntity create(ServerLevel level, int partIndex) {
        // May be null when the type cannot create an entity here; callers must check.
        TitanicaHitboxEntity box = ModEntities.TITANICA_HITBOX.get().create(level);
        if (box != null) box.setPartIndex(partIndex);
        return box;
    }

    public void setOwner(DorgaArchelausTitanicaEntity owner) {
        // Only the UUID is kept. It is not saved, so a reloaded hitbox has no owner.
        this.ownerId = owner.getUUID();
    }

    public int partIndex() {
        return entityData.get(DATA_PART_INDEX);
    }

    private void setPartIndex(int index) {
        entityData.set(DATA_PART_INDEX, index);
        // Refreshes so the bounding box takes the new part size at once on the server.
        this.refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PART_INDEX, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The size depends on the part index.
        if (DATA_PART_INDEX.equals(key)) this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        double scale = OvergrownVegetationConfig.COMMON.siegeScale.get();
        double[] sizes = TitanicaKinematics.partSizes(scale);
        // Entity data is not set up yet while the super constructor asks for dimensions.
        int index = entityData == null ? 0 : Mth.clamp(partIndex(), 0, sizes.length - 1);
        float size = (float) sizes[index];
        return EntityDimensions.scalable(size, size);
    }

    /** Centres the hitbox on the given point: the entity's own y is its hitbox's bottom. */
    public void placeAt(Vec3 partCentre) {
        // A size of 4 with centre y 70 gives y 68.
        this.setPos(partCentre.x, partCentre.y - getBbHeight() * 0.5, partCentre.z);
    }

    @Override
    public void tick() {
        if (level() instanceof ServerLevel serverLevel) {
            // The server only ends it with the siege; the client sets the placement below.
            if (!SiegeData.get(serverLevel).isActive()) discard();
            return;
        }
        Vec3[] centres = DorgaArchelausTitanicaEntity.currentPartCenters(level());
        // With no centres the hitbox stays where it is.
        if (centres != null) placeAt(centres[Mth.clamp(partIndex(), 0, centres.length - 1)]);
    }

    /** Never interpolate — the position is taken as is. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // It is placed on the client every tick, so snapping avoids lagging behind the part.
        this.setPos(x, y, z);
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only the server forwards damage; client hits report false.
        if (level().isClientSide || !(level() instanceof ServerLevel serverLevel)) return false;
        Entity parent = ownerId == null ? null : serverLevel.getEntity(ownerId);
        if (parent instanceof DorgaArchelausTitanicaEntity boss && boss.isAlive()) {
            return boss.hurtFromHitbox(source, amount);
        }
        // No living owner: the damage goes to the siege directly.
        SiegeData siege = SiegeData.get(serverLevel);
        siege.hurt(serverLevel, amount, source);
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    protected boolean updateInWaterStateAndDoFluidPushing() {
        return false;
    }

    @Override
    protected void checkInsideBlocks() {}

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return false;
    }

    /**
     * Nothing is persisted. A reloaded hitbox has part index 0 and no owner, so its damage goes to
     * the siege.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
