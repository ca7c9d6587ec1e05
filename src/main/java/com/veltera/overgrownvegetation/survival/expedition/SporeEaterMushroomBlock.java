/*
 * Bush-style plant block with a small outline. It may stand only on a block whose top face is
 * sturdy and which is not in the leaves tag.
 */
package com.veltera.overgrownvegetation.survival.expedition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 胞子食いキノコ。過繁茂の暗がりに {@link SporeEaterSpread} が広げる小さなキノコで、
 * 固い床の上に立つ（葉の上には立たない）。
 */
public class SporeEaterMushroomBlock extends BushBlock {

    /** 小さな株の形 */
    private static final VoxelShape SHAPE = Block.m_49796_(5.0, 0.0, 5.0, 11.0, 6.0, 11.0);

    public SporeEaterMushroomBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The outline is a 6-by-6-pixel box, 6 pixels tall, centred on the block floor.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    /**
     * BushBlock asks this about the block below when deciding whether the mushroom can be placed
     * or can stay.
     */
    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        // The same floor findFloor looks for: sturdy on top, and not leaves.
        return !state.m_204336_(BlockTags.f_13035_) && state.m_60783_(level, pos, Direction.UP);
    }
}
