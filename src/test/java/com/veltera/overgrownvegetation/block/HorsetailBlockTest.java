/*
 * Places a two-piece horsetail stem at a fixed spot and checks that a TOP piece could survive on
 * the block right above it, at base plus two.
 */
package com.veltera.overgrownvegetation.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** A horsetail stem grows by pieces set on its top. */
class HorsetailBlockTest {

    @Test
    void aPieceSetOnATwoPieceStemStays() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos base = new BlockPos(6100, -59, 2100);
        BlockState horsetail = ModBlocks.HORSETAIL.get().defaultBlockState();
        HorsetailBlock.placeStem(level, base, 2, horsetail);
        try {
            assertTrue(horsetail.setValue(HorsetailBlock.PART, HorsetailBlock.Part.TOP).canSurvive(level, base.above(2)));
        } finally {
            // Clears both stem blocks, base and base plus one, even when the assertion throws, so
            // the shared overworld is left as air there. Flag 2 sends the change to clients
            // without the neighbour updates of UPDATE_ALL.
            for (int i = 0; i < 2; i++) level.setBlock(base.above(i), Blocks.AIR.defaultBlockState(), 2);
        }
    }
}
