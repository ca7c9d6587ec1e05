/*
 * This is the base block of an organ, carrying a WITHERED flag that starts false. It shares that
 * flag with the tissue block. When a living core is replaced by a different block outside of
 * OrganWorld's own placement, it hands its position to ForestOrgans and FissureWorld.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.corruption.fissure.FissureWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** 器官の根元のブロック。 */
public class OrganCoreBlock extends Block {
    public static final BooleanProperty WITHERED = OrganTissueBlock.WITHERED;

    public OrganCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(WITHERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(WITHERED);
    }

    /**
     * 枯れていない根元が別のブロックに替わったら(設置中を除く)、
     * 森の記録と裂け目にそれを知らせる。
     */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Client levels, withered cores and changes that keep this block skip the notice. The
        // parent handling still runs afterward in every case.
        if (!newState.m_60713_(this) && !state.m_61143_(WITHERED) && level instanceof ServerLevel sl
                && !OrganWorld.placing()) {
            ForestOrgans.onCoreRemoved(sl, pos);
            FissureWorld.onCoreRemoved(sl, pos);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}
