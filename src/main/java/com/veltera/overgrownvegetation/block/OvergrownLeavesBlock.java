package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The corruption's foliage: an inert block, without vanilla's leaf decay and
 * persistence mechanic.
 */
public class OvergrownLeavesBlock extends InertBlock {

    /**
     * Face-culling mode: 0 = never, 1 = hide faces against any same-type
     * neighbor, 2 = only when the block on the opposite side matches too.
     * Default is 2.
     */
    public static volatile int faceCull = 2;

    public OvergrownLeavesBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only on the server and only when a different block takes this cell, not on a state
        // change of the same block. Corner checks then fire once for each real removal.
        if (!level.f_46443_ && !newState.m_60713_(state.m_60734_()))
            SigillariaFringeBlock.checkCorners(level, pos);
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean supportsExternalFaceHiding(BlockState state) {
        return true;
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacentState, Direction direction) {
        // Mode 1 skips any face that touches this same block. Other modes fall back to the default
        // rule. The field is volatile, so a mode change is seen by the threads that read it.
        return faceCull == 1 && adjacentState.m_60734_() == this
                || super.m_6104_(state, adjacentState, direction);
    }

    /**
     * Mode 2: a same-type neighbor's face is hidden only when the block on the
     * opposite side of this one is also this block.
     */
    @Override
    public boolean hidesNeighborFace(BlockGetter level, BlockPos pos, BlockState state,
                                     BlockState adjacentState, Direction direction) {
        // This looks at the cell on the side opposite the neighbour. A lone leaf hides nothing,
        // and a leaf in a run of three hides the faces of the neighbours along that line.
        return faceCull == 2
                && adjacentState.m_60734_() == this
                && level.m_8055_(pos.m_121945_(direction.m_122424_())).m_60734_() == this;
    }
}
