package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A small wall growth (wall spore sacs, wall bracket fungus): a {@link CorruptedWallGrowthBlock}
 * with a smaller cluster against its support, so it keeps the wall facing and support rules.
 */
public class SmallWallGrowthBlock extends CorruptedWallGrowthBlock {

    /**
     * Each box spans x or z 3 to 13, y 4 to 12, and is 6 deep against the support opposite the
     * facing. For example, NORTH fills z 10 to 16.
     */
    private static final VoxelShape NORTH_SHAPE = Block.m_49796_(3.0D, 4.0D, 10.0D, 13.0D, 12.0D, 16.0D);
    private static final VoxelShape SOUTH_SHAPE = Block.m_49796_(3.0D, 4.0D, 0.0D, 13.0D, 12.0D, 6.0D);
    private static final VoxelShape WEST_SHAPE = Block.m_49796_(10.0D, 4.0D, 3.0D, 16.0D, 12.0D, 13.0D);
    private static final VoxelShape EAST_SHAPE = Block.m_49796_(0.0D, 4.0D, 3.0D, 6.0D, 12.0D, 13.0D);

    public SmallWallGrowthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(f_54117_)) {
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            case EAST -> EAST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }
}
