/*
 * World-generation feature for ley flowers. Each call picks random columns inside the 16×16 chunk
 * square containing the origin, keeps those in the flower band, and tries placeAt at the
 * MOTION_BLOCKING surface. placeAt is also called by LeyFlowerSpread, so generated and spread
 * flowers obey the same placement rules.
 */
package com.veltera.overgrownvegetation.ley;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModLey;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** 地脈の花——花の帯の中でだけ生える天然生成。 */
public class LeyFlowerFeature extends Feature<NoneFeatureConfiguration> {

    public LeyFlowerFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        BlockPos origin = context.m_159777_();
        // Clearing the low four bits snaps to the chunk corner: x = 37 gives 32, and x = -5 gives
        // -16.
        int baseX = origin.m_123341_() & ~15;
        int baseZ = origin.m_123343_() & ~15;
        long seed = level.m_7328_();
        // With zero or fewer attempts the loop never runs and the feature reports false.
        int attempts = DesignData.sporeField().ley().flowerWorldgenTries();
        boolean placed = false;
        for (int i = 0; i < attempts; i++) {
            int x = baseX + random.m_188503_(16);
            int z = baseZ + random.m_188503_(16);
            // The band test is per column, so a chunk straddling the band edge gets flowers only
            // on the band side.
            if (!LeyLines.inFlowerBand(seed, x, z)) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // The OR keeps the result true once any single placement has succeeded.
            placed |= placeAt(level, new BlockPos(x, y, z));
        }
        return placed;
    }

    /** 1株配置（天然生成と拡散で同じ正本）。 */
    static boolean placeAt(LevelAccessor level, BlockPos pos) {
        BlockState at = level.m_8055_(pos);
        // The target must be empty, or a replaceable block holding no fluid that is not a double
        // plant.
        if (!at.m_60795_() && !(at.m_247087_() && at.m_60819_().m_76178_()
                && !(at.m_60734_() instanceof DoublePlantBlock))) return false;
        // The block below must carry the tag checked here.
        if (!level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_144274_)) return false;
        BlockState flower = ModLey.FLOWER.get().m_49966_();
        // The flower's own survival check is the last gate before setting.
        if (!flower.m_60710_(level, pos)) return false;
        return level.m_7731_(pos, flower, 2);
    }
}
