/*
 * Fern variant that differs from BlightFernEntity only in that fluid currents do not push it.
 */
package com.veltera.overgrownvegetation.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BlightWaterGrassEntity extends BlightFernEntity {

    public BlightWaterGrassEntity(EntityType<? extends BlightWaterGrassEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }
}
