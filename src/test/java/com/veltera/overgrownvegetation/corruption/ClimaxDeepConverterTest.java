package com.veltera.overgrownvegetation.corruption;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** Converting at once the chunk that the queue is scanning partway through leaves nothing for the queue to finish again. */
class ClimaxDeepConverterTest {

    @Test
    void convertingTheChunkInProgressNowLeavesNothingPending() throws Exception {
        ServerLevel level = TestServer.overworld();
        ChunkPos chunk = new ChunkPos(320, 130);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) level.getChunk(chunk.x + dx, chunk.z + dz);
        try {
            assertEquals(0, ClimaxDeepConverter.pending());
            ClimaxDeepConverter.enqueue(level, chunk);
            ClimaxDeepConverter.tick(level);
            assertEquals(1, ClimaxDeepConverter.pending(), "one tick's budget scans part of the chunk");
            ClimaxDeepConverter.convertNow(level, chunk);
            assertEquals(0, ClimaxDeepConverter.pending());
        } finally {
            // The loaded chunks wait out the cave mouths' load delay here, so no later test's level meets them.
            for (int i = 0; i <= DesignData.sporeField().mouthLoadDelayTicks(); i++) level.getServer().tickServer(() -> true);
        }
    }
}
