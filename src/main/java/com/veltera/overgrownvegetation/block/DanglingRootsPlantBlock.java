/*
 * Body segment of the dangling roots strand, with a full-height box. It names the tip block
 * through m_7272_ and reuses the tip's hangsFrom rule for support.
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
 * 天井から垂れる垂れ根の胴体ブロック。先端は{@link DanglingRootsBlock}。
 */
public class DanglingRootsPlantBlock extends GrowingPlantBodyBlock {

    /**
     * Runs the full 0 to 16 height, unlike the tip's box, which starts at 2.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 16, 12);

    public DanglingRootsPlantBlock(BlockBehaviour.Properties props) {
        super(props, Direction.DOWN, SHAPE, false);
    }

    @Override
    protected GrowingPlantHeadBlock m_7272_() {
        // The cast expects DANGLING_ROOTS to hold a GrowingPlantHeadBlock; any other registered
        // block would throw ClassCastException here.
        return (GrowingPlantHeadBlock) ModBlocks.DANGLING_ROOTS.get();
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return DanglingRootsBlock.hangsFrom(level, pos);
    }
}
