package com.veltera.overgrownvegetation.worldgen;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** Hangs a large undeveloped fruit below a position when the fruit can survive there. */
public final class UndevelopedFruitPlacement {

    /**
     * @param chance per-candidate probability. Values at or below zero never place.
     */
    public static boolean tryHang(final LevelAccessor level, final RandomSource random,
                                 final BlockPos airPos, final double chance) {
        // nextDouble is always below 1, so a chance of 1 or more always passes the roll.
        if (chance <= 0.0D || random.m_188500_() >= chance) {
            return false;
        }
        // The fruit goes into the block below airPos, which must be loaded and air.
        final BlockPos ceilingPos = airPos.m_7495_();
        if (!level.m_46805_(ceilingPos)
                || !level.m_8055_(ceilingPos).m_60795_()) {
            return false;
        }
        final BlockState fruit = ModBlocks.LARGE_UNDEVELOPED_FRUIT.get().m_49966_();
        if (!fruit.m_60710_(level, ceilingPos)) {
            return false;
        }
        // Flag 3 also updates neighbours, unlike the flag 2 used in TreeSideGrowth.
        level.m_7731_(ceilingPos, fruit, 3);
        return true;
    }

    private UndevelopedFruitPlacement() {}
}
