package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The foot of an aerial root that reached the ground: a thicker section standing on a sturdy
 * floor. It carries the same KIND as the {@link AerialRootBlock} sections above it, so the stem
 * keeps its bundle or single look down to the ground.
 */
public class AerialRootPillarBlock extends Block {

    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 16, 14);

    public AerialRootPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(AerialRootBlock.KIND, AerialRootBlock.Kind.BUNDLE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AerialRootBlock.KIND);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Under a hanging section the pillar continues that stem's kind; anywhere else it starts
        // as BUNDLE, the default.
        BlockState above = context.m_43725_().m_8055_(context.m_8083_().m_7494_());
        AerialRootBlock.Kind kind = above.m_61138_(AerialRootBlock.KIND)
                ? above.m_61143_(AerialRootBlock.KIND) : AerialRootBlock.Kind.BUNDLE;
        return this.m_49966_().m_61124_(AerialRootBlock.KIND, kind);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The pillar stands on the floor: only the block below, sturdy on its top face, holds it.
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Losing the floor turns the pillar into air; the section above then becomes the tip.
        if (direction == Direction.DOWN && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
