/*
 * Starts a server on a fresh folder, plants an organ and changes its spend carry. It then stops
 * that server and starts a second one on the same folder. The second server's ledger must hold the
 * same organ, found by id, with the same carry.
 */
package com.veltera.overgrownvegetation.organ;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.overgrownvegetation.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** The organ ledger is saved under the run folder on stop and read back by the next server on it. */
class ForestOrgansSavedTest {

    @Test
    void anOrgansSpendCarrySurvivesAStopAndStart() throws Exception {
        // A new temporary folder means no earlier save can supply the value.
        Path world = Files.createTempDirectory("ov-run").resolve("world");
        MinecraftServer first = TestServer.onFolder(world);
        ForestOrgans.Organ organ = ForestOrgans.get(first).plant(first.overworld(), OrganKind.SAC, false, 0, 1, 0, 6200, 2200);
        organ.spendCarry = 0.75;
        first.stopServer();
        // Forge's stopped hook is fired as a normal shutdown fires it. The second start on the
        // same folder follows only after this.
        ServerLifecycleHooks.handleServerStopped(first);
        MinecraftServer second = TestServer.onFolder(world);
        try {
            // The organ is looked up by the id from the first server, so a new organ with default
            // fields would not pass.
            assertEquals(0.75, ForestOrgans.get(second).byId(organ.id).spendCarry);
        } finally {
            // The second server also gets its stopped hook, even when the assert fails.
            ServerLifecycleHooks.handleServerStopped(second);
        }
    }
}
