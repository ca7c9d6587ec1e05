package com.veltera.overgrownvegetation.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;

/**
 * Marks an Overgrown mob that lives in the water: it is immune to water rot, spawns in water
 * rather than on ground, and land mobs do not try to keep it out of the water.
 */
public interface AquaticOvergrownMob {

    /**
     * In the water, or floating on its surface: the cell just under the feet holds water.
     */
    static boolean inWaterOrAtSurface(LivingEntity entity) {
        if (entity.isInWater()) {
            return true;
        }
        BlockPos below = BlockPos.containing(entity.getX(), entity.getY() - 0.2, entity.getZ());
        return entity.level().getFluidState(below).is(FluidTags.WATER);
    }
}
