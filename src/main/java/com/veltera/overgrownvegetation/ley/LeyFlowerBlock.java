/*
 * Bush-type flower block with a small centred outline that can stand only on blocks in the dirt
 * tag.
 */
package com.veltera.overgrownvegetation.ley;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 地脈の花。地脈の花の帯の土の上にだけ咲く（生える場所は {@link LeyFlowerFeature} と
 * {@link LeyFlowerSpread} が選ぶ）。
 */
public class LeyFlowerBlock extends BushBlock {

    /** 花一株の形 */
    private static final VoxelShape SHAPE = Block.m_49796_(5, 0, 5, 11, 10, 11);

    public LeyFlowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * In sixteenths of a block the outline runs 5 to 11 on x and z and 0 to 10 up: a 6 by 6 column
     * ten pixels tall, centred on the block.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * Checked against the block below; if that block leaves the dirt tag, the bush rules remove
     * the flower.
     */
    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        // The same ground placeAt asks for: anything in the dirt tag.
        return state.m_204336_(BlockTags.f_144274_);
    }
}
