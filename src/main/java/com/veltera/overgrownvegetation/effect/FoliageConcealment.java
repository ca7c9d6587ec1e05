package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

// ---------------------------------------------------------------------------
// FoliageConcealment — players hide in concealing foliage.
// ---------------------------------------------------------------------------

/**
 * Bushes and grass hide the player. Player-only, and can be switched off in the config.
 */
public final class FoliageConcealment {

    /** True when foliage is hiding this entity. Only affects players. */
    public static boolean isConcealed(LivingEntity entity) {
        // Non-players are never concealed, whatever they stand in.
        if (!(entity instanceof Player)) return false;
        if (!OvergrownVegetationConfig.COMMON.bushConcealment.get()) return false;
        // Revealed players gain nothing from concealment.
        if (SporeInfectionDetection.isRevealedInFoliage(entity)) return false;
        // Only the block at the entity's feet position counts.
        BlockState state = entity.level().getBlockState(entity.blockPosition());
        return state.is(ModTags.CONCEALING);
    }

    private FoliageConcealment() {
    }
}
