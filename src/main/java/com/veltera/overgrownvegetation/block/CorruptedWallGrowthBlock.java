/*
 * A growth that hangs on one side of a neighbouring block, with its side stored in the inherited
 * property f_54117_. The placement method walks the context's directions in order and keeps the
 * first one that passes the m_122479_ test and whose opposite, used as the facing, passes the
 * support check. That check, m_7898_, tests the block one step from pos along facing.m_122424_()
 * through canAttachTo. m_7417_ reruns it only when the changed neighbour is on that support side,
 * and swaps in Blocks.f_50016_'s default state when it fails. The shape from m_5940_ also follows
 * the facing.
 */
package com.veltera.overgrownvegetation.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CorruptedWallGrowthBlock extends HorizontalDirectionalBlock {
    /**
     * Each box spans 0 to 16 along one horizontal axis and 4 to 12 vertically, with a depth of 11
     * on the other axis. NORTH_SHAPE ends at z 16 while SOUTH_SHAPE starts at z 0, and WEST and
     * EAST mirror this on x.
     */
    private static final VoxelShape NORTH_SHAPE = Block.m_49796_(0.0D, 4.0D, 5.0D, 16.0D, 12.0D, 16.0D);
    private static final VoxelShape SOUTH_SHAPE = Block.m_49796_(0.0D, 4.0D, 0.0D, 16.0D, 12.0D, 11.0D);
    private static final VoxelShape WEST_SHAPE = Block.m_49796_(5.0D, 4.0D, 0.0D, 16.0D, 12.0D, 16.0D);
    private static final VoxelShape EAST_SHAPE = Block.m_49796_(0.0D, 4.0D, 0.0D, 11.0D, 12.0D, 16.0D);

    public CorruptedWallGrowthBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any facing not listed, NORTH included, falls to the default branch.
        return switch (state.m_61143_(f_54117_)) {
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            case EAST -> EAST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    /**
     * Asks the block at pos whether its face toward facing passes m_60783_. m_7898_ passes in the
     * support position and this block's own facing, so the support's side is what gets tested, not
     * this block.
     */
    private boolean canAttachTo(BlockGetter level, BlockPos pos, Direction facing) {
        return level.m_8055_(pos).m_60783_(level, pos, facing);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(f_54117_);
        BlockPos support = pos.m_121945_(facing.m_122424_());
        return canAttachTo(level, support, facing);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // direction.m_122424_() equals the facing only for the neighbour on the support side.
        // Changes on the other sides skip the check and go straight to the parent.
        if (direction.m_122424_() == state.m_61143_(f_54117_) && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = m_49966_();
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        // Returns the first candidate that passes. Directions failing the m_122479_ test are
        // skipped, and if none passes the method returns null, so no state is produced.
        for (Direction direction : context.m_6232_()) {
            if (direction.m_122434_().m_122479_()) {
                // The stored facing is the opposite of the direction tried, which makes m_7898_
                // look for support along that direction.
                BlockState candidate = state.m_61124_(f_54117_, direction.m_122424_());
                if (candidate.m_60710_(level, pos)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }
}
