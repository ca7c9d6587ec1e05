package com.veltera.overgrownvegetation.ecosystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.ecosystem.life.EcoBlocks;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** A den placed in the level becomes a point of interest, so the den command finds it. */
class EcoDenPoiTest {

    @Test
    void aPlacedDenIsFoundByTheDenCommand() throws Exception {
        ServerLevel level = TestServer.overworld();
        level.setBlock(level.getSharedSpawnPos().east(3), EcoBlocks.DEN.get().defaultBlockState(), 3);
        assertEquals(1, level.getServer().getCommands().performPrefixedCommand(level.getServer().createCommandSourceStack(), "ov perf eco den"));
    }
}
