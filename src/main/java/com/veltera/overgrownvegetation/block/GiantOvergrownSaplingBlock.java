/*
 * Giant-tree sapling that accepts more kinds of ground and turns off variant trees, so growth
 * takes the inherited TreeGrower path with a ring-ward radius of 0. Its m_222000_ wraps that
 * growth in GiantTreeFeature.beginSaplingGrowth and endSaplingGrowth and does nothing while
 * GiantTreeFeature reports a pause. Afterwards it logs a warning if the sapling still stands and
 * GiantTreePlanner has no generation in flight at that position.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.world.TreeGrower;
import com.veltera.overgrownvegetation.worldgen.GiantTreeFeature;
import com.veltera.overgrownvegetation.worldgen.GiantTreePlanner;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 巨大樹の苗木。変種の木は使わず、通常の木の成長手順で巨大樹を育てる。
 */
public class GiantOvergrownSaplingBlock extends CorruptedSaplingBlock {

    public GiantOvergrownSaplingBlock(TreeGrower treeGrower, BlockBehaviour.Properties properties) {
        super(treeGrower, properties);
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        // 侵食地に加えて、タグに含まれる素の地面ブロックにも植えられる
        return super.m_6266_(state, level, pos)
                || state.m_204336_(BlockTags.f_144274_)
                || state.m_60713_(Blocks.f_50093_);
    }

    @Override
    protected boolean usesVariantTree() {
        return false;
    }

    @Override
    public void m_222000_(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        // Stage 0 is handled before the pause check, so the first stage can still advance while
        // growth is paused.
        if (state.m_61143_(f_55973_) == 0) {
            // 1段目はステートを上げるだけ
            super.m_222000_(level, pos, state, random);
            return;
        }
        // 一時停止中は育てない
        if (GiantTreeFeature.pausedByTd(level)) {
            return;
        }
        // 苗木からの成長であることをGiantTreeFeatureへ知らせる
        GiantTreeFeature.beginSaplingGrowth();
        try {
            super.m_222000_(level, pos, state, random);
        } finally {
            // Running the end call in finally means the flag set by beginSaplingGrowth does not
            // outlive this call, even if growth throws.
            GiantTreeFeature.endSaplingGrowth();
        }
        // 苗木のまま残り、計画中の生成もなければ警告を出す
        if (level.m_8055_(pos).m_60713_(this) && !GiantTreePlanner.inFlightAt(level, pos)) {
            OvergrownVegetation.LOGGER.warn(
                    "巨大樹の苗木 {} が育ちませんでした(苗木のまま)。"
                            + "configured_feature overgrown_vegetation:overgrown_tree_giant "
                            + "が読み込まれているか、ワールドの高さ上限までの余裕があるかを確認してください。",
                    pos);
        }
    }
}
