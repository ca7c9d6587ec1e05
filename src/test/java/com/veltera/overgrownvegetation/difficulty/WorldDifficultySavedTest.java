/*
 * Starts a server on a new temp world folder, sets QUAKE_ADVANCEMENTS to 7 in that world's
 * difficulty data, and stops the server. It then starts a second server on the same folder and
 * reads 7 back. The second server is a new instance, so the value can only have come through what
 * was saved in the folder.
 */
package com.veltera.overgrownvegetation.difficulty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.overgrownvegetation.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** The world's difficulty book is saved under the run folder on stop and read back by the next server on it. */
class WorldDifficultySavedTest {

    @Test
    void aSettingSetBeforeStopIsReadByTheNextServerOnTheSameFolder() throws Exception {
        Path world = Files.createTempDirectory("ov-run").resolve("world");
        MinecraftServer first = TestServer.onFolder(world);
        WorldDifficultyData.get(first).set(DifficultySetting.QUAKE_ADVANCEMENTS, 7);
        // The first server is stopped and reported as stopped before the second one starts on the
        // same folder. The second server therefore reads what the stop left on disk.
        first.stopServer();
        ServerLifecycleHooks.handleServerStopped(first);
        MinecraftServer second = TestServer.onFolder(world);
        try {
            assertEquals(7.0, WorldDifficultyData.of(second, DifficultySetting.QUAKE_ADVANCEMENTS));
        } finally {
            // The second server is reported as stopped even if the read fails, so it does not stay
            // registered for later tests.
            ServerLifecycleHooks.handleServerStopped(second);
        }
    }
}
