/*
 * One class backs both the trunk and crown blocks, telling them apart by comparing itself with
 * ModBlocks.MEDULLOSA_CROWN. A trunk piece survives on a trunk piece or on an accepted upward
 * face, and a crown only on a trunk piece. When the block below changes and the check fails,
 * m_7417_ schedules a tick one step later, and m_213897_ breaks the block if it still fails. A
 * collapse can therefore travel up a stacked column one block per tick.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MedullosaBlock extends Block {
    public static final BooleanProperty FLAG = BooleanProperty.m_61465_("flag");
    /**
     * A centred 6 by 6 post through the full height. The crown keeps that post for its lowest 6
     * units and widens to 10 by 10 from 6 to 16.
     */
    private static final VoxelShape TRUNK = Block.m_49796_(5.0D, 0.0D, 5.0D, 11.0D, 16.0D, 11.0D);
    private static final VoxelShape CROWN = Shapes.m_83110_(
            Block.m_49796_(5.0D, 0.0D, 5.0D, 11.0D, 6.0D, 11.0D),
            Block.m_49796_(3.0D, 6.0D, 3.0D, 13.0D, 16.0D, 13.0D));

    public MedullosaBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FLAG, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FLAG);
    }

    private boolean isCrown() {
        // An identity comparison with the registered crown block, so every other block built from
        // this class, the trunk included, counts as trunk.
        return this == ModBlocks.MEDULLOSA_CROWN.get();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return isCrown() ? CROWN : TRUNK;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        // Both kinds may stand on a trunk piece. This case is checked first, so a trunk below
        // never has to pass the face test.
        if (belowState.m_60713_(ModBlocks.MEDULLOSA_TRUNK.get())) {
            return true;
        }
        // A crown on anything but a trunk piece fails here, because the face test is reached only
        // for non-crown blocks.
        return !isCrown() && belowState.m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only changes from below are checked. The state is still returned through the parent even
        // when the check fails, and the scheduled tick does the removal.
        if (direction == Direction.DOWN && !state.m_60710_(level, pos)) {
            // Let the normal neighbour update complete before destroying the column.
            level.m_186460_(pos, this, 1);
        }
        return super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Rechecks because the state around it may have changed between scheduling and the tick,
        // and does nothing if the check now passes.
        if (!state.m_60710_(level, pos)) {
            level.m_46961_(pos, true);
        }
    }

    // Skylight passes through this block.
    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }
}
