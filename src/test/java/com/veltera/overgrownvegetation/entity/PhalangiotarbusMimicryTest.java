/*
 * An oak log is placed and a phalangiotarbus is set two blocks east of it, then asked at once,
 * with no tick in between, whether its surroundings count for mimicry. A finally block discards
 * the mob and sets the log's block back to air.
 */
package com.veltera.overgrownvegetation.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A phalangiotarbus beside dead wood finds the cover its mimicry (and so its ambush) needs. */
class PhalangiotarbusMimicryTest {

    @Test
    void aPhalangiotarbusBesideALogIsInItsMimicryEnvironment() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos log = new BlockPos(4010, -58, 2010);
        level.setBlockAndUpdate(log, Blocks.OAK_LOG.defaultBlockState());
        PhalangiotarbusEntity mob = ModEntities.PHALANGIOTARBUS.get().create(level);
        // Block 4012 lies two blocks east of the log at 4010, at the same height and z.
        mob.moveTo(4012.5, -58, 2010.5, 0.0F, 0.0F);
        level.addFreshEntity(mob);
        try {
            assertTrue(mob.isMimicryEnvironment(), "the log beside it is cover");
        } finally {
            mob.discard();
            level.setBlockAndUpdate(log, Blocks.AIR.defaultBlockState());
        }
    }
}
