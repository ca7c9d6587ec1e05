/*
 * Placement checks shared by tree features: whether an existing block must survive tree
 * generation, and whether an origin counts as enclosed, decided by CaveGrowth.isCave with
 * ENCLOSED_MARGIN and ROOF_SCAN_LIMIT.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.veltera.overgrownvegetation.corruption.CaveGrowth;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

// 树类地物共用的放置规则。
public final class TreePlacementRules {
    public static final int CAVE_MAX_TREE_HEIGHT = 6;
    private static final int ENCLOSED_MARGIN = 5;
    private static final int ROOF_SCAN_LIMIT = 320;

    // 树生成时不得覆盖的方块。
    public static boolean treeKeeps(BlockState state) {
        // Only one block is protected; both free and leaf in TreeFernFeature consult this check.
        return state.m_60713_(ModBlocks.BLIGHT_FERN_ROOTED.get());
    }

    // 位置是否处于封闭（洞穴）环境。
    public static boolean isEnclosed(WorldGenLevel level, BlockPos pos) {
        return CaveGrowth.isCave(level, pos,
                ENCLOSED_MARGIN, ROOF_SCAN_LIMIT);
    }

    private TreePlacementRules() {
    }
}
