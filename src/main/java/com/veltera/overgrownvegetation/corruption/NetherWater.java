package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.NetherOvergrowthVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Whether water may stay at a position: only where the dimension type allows it, in a fully
 * overgrown biome that maps to a nether overgrowth variant.
 */
public final class NetherWater {
    public static boolean allowed(Level level, BlockPos pos) {
        // The dimension type check comes first and alone can refuse.
        if (!level.m_6042_().f_63857_()) return false;

        Holder<Biome> biome = level.m_204166_(pos);
        if (!ModBiomes.isFullyOvergrown(biome)) return false;

        // A biome with no key, or whose key maps to no variant, refuses water.
        return biome.m_203543_().map(NetherOvergrowthVariant::fromKey).orElse(null) != null;
    }

    private NetherWater() {}
}
