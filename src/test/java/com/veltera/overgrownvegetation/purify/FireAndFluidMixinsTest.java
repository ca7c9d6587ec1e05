/*
 * Calls block and fluid ticks directly at surface spots around the spawn. The first test checks
 * that fire at a recorded hive node burns the four planks beside it without lighting any other
 * block nearby. The second checks that fire relights an extinguished torch beside it. The third
 * checks that a water source spreading sideways raises the counter by 4 and leaves flow amount 7
 * beside it. The hive-node records are restored after use.
 */
package com.veltera.overgrownvegetation.purify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.covered.CoveredBlocks;
import com.veltera.overgrownvegetation.perf.FluidSpreadShortcut;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The fire and fluid mixins act on the stand-in's world ticks in the start's loader. */
class FireAndFluidMixinsTest {

    /** The first empty place above the ground at (dx, dz) from the spawn. */
    private static BlockPos surface(ServerLevel level, int dx, int dz) {
        // The climb starts at the spawn height shifted by (dx, dz). It goes up out of any solid
        // block, then down while the block below is empty, and ends on the first air block above
        // the ground.
        BlockPos at = level.getSharedSpawnPos().offset(dx, 0, dz);
        while (!level.isEmptyBlock(at)) at = at.above();
        while (level.isEmptyBlock(at.below())) at = at.below();
        return at;
    }

    @Test
    void fireNearAHiveBurnsPlanksAwayWithoutSpreading() throws Exception {
        ServerLevel level = TestServer.overworld();
        // Each test uses a different corner offset, so their fires and blocks do not meet.
        BlockPos fire = surface(level, 24, 24);
        PhaseData data = PhaseData.get(level);
        // The hive-node recording flag is saved here and put back in finally.
        boolean recorded = data.hiveNodesRecordedForTests();
        data.recordHiveNode(fire);
        try {
            for (Direction d : Direction.Plane.HORIZONTAL) level.setBlock(fire.relative(d), ModBlocks.CORDAITES_PLANKS.get().defaultBlockState(), Block.UPDATE_ALL);
            // Starting at 4 lets the loop run. Each pass then recounts the planks from zero.
            int planks = 4;
            // The loop stops after 3000 ticks or once no planks remain, whichever comes first.
            for (int i = 0; i < 3000 && planks > 0; i++) {
                // Fire can burn out between ticks, so it is relit before each tick.
                if (!level.getBlockState(fire).is(Blocks.FIRE)) level.setBlock(fire, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
                // Calling the tick directly runs fire's logic now instead of waiting for a
                // scheduled tick.
                level.getBlockState(fire).tick(level, fire, level.random);
                int fires = 0;
                planks = 0;
                // The scan covers 5 by 5 blocks across and reaches one block below the fire to
                // three above.
                for (BlockPos p : BlockPos.betweenClosed(fire.offset(-2, -1, -2), fire.offset(2, 3, 2))) {
                    if (!p.equals(fire) && level.getBlockState(p).is(Blocks.FIRE)) fires++;
                    if (level.getBlockState(p).is(ModBlocks.CORDAITES_PLANKS.get())) planks++;
                }
                // The check runs on every pass, so a single moment of spread anywhere in the box
                // fails.
                assertEquals(0, fires, "fire spread near a hive node");
            }
            // Reaching this with planks left means 3000 ticks ended before all four burned.
            assertEquals(0, planks, "the planks beside the fire did not burn away");
        } finally {
            data.removeHiveNode(fire);
            data.restoreHiveNodesRecordedForTests(recorded);
        }
    }

    @Test
    void anExtinguishedTorchBesideAFireIsLitAgain() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos fire = surface(level, 24, -24);
        BlockPos torch = fire.east();
        Block out = CoveredBlocks.EXTINGUISHED_TORCH.get();
        level.setBlock(torch, out.defaultBlockState(), Block.UPDATE_ALL);
        // The loop stops once the torch changes, or after 3000 fire ticks.
        for (int i = 0; i < 3000 && level.getBlockState(torch).is(out); i++) {
            if (!level.getBlockState(fire).is(Blocks.FIRE)) level.setBlock(fire, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
            level.getBlockState(fire).tick(level, fire, level.random);
        }
        // The message names the state found, so a change into some other block shows what it
        // became.
        assertTrue(level.getBlockState(torch).is(Blocks.TORCH), level.getBlockState(torch).toString());
    }

    @Test
    void waterSpreadingSidewaysIsCounted() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos source = surface(level, -24, 24);
        // The counter reads a running total, so only the rise from this call is checked.
        long before = FluidSpreadShortcut.neighbours();
        level.setBlock(source, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        // One direct fluid tick spreads the new source once.
        level.getFluidState(source).tick(level, source);
        // One step to each of the four horizontal sides adds 4.
        assertEquals(before + 4, FluidSpreadShortcut.neighbours());
        // A source holds 8, so a block one step sideways gets 7.
        assertEquals(7, level.getFluidState(source.east()).getAmount());
    }
}
