/*
 * Builds a second server in a temporary folder, with a new overworld that uses the test
 * overworld's dimension type and chunk generator. It then runs Forge's about-to-start hook, loads
 * the spawn area with prepareLevels, and ticks until the mouth load delay has passed before
 * checking that CaveMouths measured at least one chunk.
 */
package com.veltera.overgrownvegetation.spore.field;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.data.DesignData;

import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** The chunks the start loads around the spawn are heard of (ChunkEvent.Load), so the cave mouths measure them after their delay. */
class CaveMouthsChunkLoadTest {

    @Test
    void theSpawnAreaIsMeasuredOnceItsDelayHasPassed() throws Exception {
        ServerLevel run = TestServer.overworld();
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("ov-run").resolve("world"));
        server.addLevel(new ServerLevel(server, new PrimaryLevelData(), Level.OVERWORLD, run.dimensionType(), run.getChunkSource().getGenerator(), 0L));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        try {
            server.prepareLevels();
            // Runs delay + 1 ticks; with a delay of 40 the loop ticks 41 times, one more than the
            // delay.
            for (int i = 0; i <= DesignData.sporeField().mouthLoadDelayTicks(); i++) server.tickServer(() -> true);
            assertTrue(CaveMouths.measuredCount() > 0);
        } finally {
            // The stopped hook runs in finally, so the second server's lifecycle ends even when
            // the assertion fails.
            ServerLifecycleHooks.handleServerStopped(server);
        }
    }
}
