package com.veltera.overgrownvegetation.phase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** A spawn column whose surface holds water walks toward the center to the first dry surface. */
class TreeCanopyGroundFinderTest {

    @Test
    void aWetColumnWalksToTheDryGroundBesideIt() throws Exception {
        ServerLevel level = TestServer.overworld();
        int x = 5100, z = 2100;
        level.getChunk(x >> 4, z >> 4);
        BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
        BlockState was = level.getBlockState(top);
        level.setBlock(top, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        try {
            BlockPos found = TreeCanopyGroundFinder.findDrySurfaceToward(level, x, z, x + 10.5, z + 0.5, 8);
            assertEquals(new BlockPos(x + 1, top.getY() + 1, z), found, "the pool is at " + top);
        } finally {
            level.setBlock(top, was, Block.UPDATE_ALL);
            // The loaded chunk waits out the cave mouths' load delay here, so no later test's level meets it.
            for (int i = 0; i <= DesignData.sporeField().mouthLoadDelayTicks(); i++) level.getServer().tickServer(() -> true);
        }
    }
}
