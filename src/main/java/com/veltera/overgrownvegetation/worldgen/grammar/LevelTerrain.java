/*
 * Answers ground-height, solidity and replaceability queries against a WorldGenLevel for grammar
 * code.
 */
package com.veltera.overgrownvegetation.worldgen.grammar;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * {@link WorldGenLevel} を地形参照元とする {@link GrammarTerrain} 実装。
 */
final class LevelTerrain implements GrammarTerrain {

    private final WorldGenLevel level;
    /**
     * Every block lookup reuses this one position, so concurrent calls on the same instance would
     * share it.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    LevelTerrain(WorldGenLevel level) {
        this.level = level;
    }

    @Override
    public int groundY(int x, int z) {
        // OCEAN_FLOOR_WG は水を抜いた地形そのもの: 海の下も含めた地盤の最上ブロックを返す。
        return level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    @Override
    public boolean isSolid(int x, int y, int z) {
        BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
        // 空気と置換可能なブロック（流体など）は除外
        return !state.m_60795_() && !state.m_247087_();
    }

    /**
     * This is the exact negation of isSolid for the same block, so each position counts as either
     * solid or replaceable.
     */
    @Override
    public boolean isReplaceable(int x, int y, int z) {
        BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
        return state.m_60795_() || state.m_247087_();
    }
}
