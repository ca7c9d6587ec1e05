/*
 * A multiface layer that makes one spreader per block instance and returns it from m_213612_. The
 * bonemeal check asks that spreader whether any face can spread, and the bonemeal action hands the
 * state to it to grow.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.MultifaceSpreader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The corruption moss: a multiface layer block that spreads over neighboring
 * faces when bonemealed.
 */
public class OvergrownMossLayerBlock extends MultifaceBlock implements BonemealableBlock {
    /**
     * A single spreader is bound to this block and shared by every placed layer of it.
     */
    private final MultifaceSpreader spreader = new MultifaceSpreader(this);

    public OvergrownMossLayerBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public MultifaceSpreader m_213612_() {
        return spreader;
    }

    /** Bonemeal applies when the layer can spread in at least one direction. */
    @Override
    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean isClient) {
        // Each direction is tested through its opposite, and the stream stops at the first true;
        // if no direction can spread, bonemeal does not apply.
        return Direction.m_235666_().anyMatch(d -> spreader.m_221601_(state, level, pos, d.m_122424_()));
    }

    @Override
    public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // Returns true for any input, so no chance roll is made between the check above and the
        // spread.
        return true;
    }

    @Override
    public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        spreader.m_221619_(state, level, pos, random);
    }
}
