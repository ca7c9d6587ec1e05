/*
 * Body segment of the glow tassel strand with a full-height box; it returns GLOW_TASSEL_TIP as its
 * head and uses GlowTasselBlock.hangsFrom for support.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GrowingPlantBodyBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 天井から垂れる光る房の胴体ブロック。
 */
public class GlowTasselPlantBlock extends GrowingPlantBodyBlock {

    private static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 16, 12);

    public GlowTasselPlantBlock(BlockBehaviour.Properties props) {
        super(props, Direction.DOWN, SHAPE, false);
    }

    @Override
    protected GrowingPlantHeadBlock m_7272_() {
        // The cast throws ClassCastException if GLOW_TASSEL_TIP is not registered as a
        // GrowingPlantHeadBlock.
        return (GrowingPlantHeadBlock) ModBlocks.GLOW_TASSEL_TIP.get();
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return GlowTasselBlock.hangsFrom(level, pos);
    }
}
