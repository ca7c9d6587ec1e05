package com.veltera.overgrownvegetation.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Shared base of the land predators: a synced action state that goals such as
 * {@link PredatorPounceGoal} (1 while leaping) and {@link SunbatheGoal} set and
 * that the animation controllers read. 0 is idle.
 */
public abstract class AbstractOvergrownPredatorEntity extends PathfinderMob {

    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(AbstractOvergrownPredatorEntity.class, EntityDataSerializers.INT);

    protected AbstractOvergrownPredatorEntity(EntityType<? extends AbstractOvergrownPredatorEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION_STATE, 0);
    }

    public int getActionState() {
        return this.entityData.get(DATA_ACTION_STATE);
    }

    public void setActionState(int state) {
        this.entityData.set(DATA_ACTION_STATE, state);
    }
}
