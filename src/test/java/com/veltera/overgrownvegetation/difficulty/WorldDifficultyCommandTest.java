/*
 * Runs ov difficulty commands on the shared test server and reads RaidScales right after each one,
 * with no ticks in between, to confirm the change applies at once. A full reset runs in finally,
 * and the medium cap recorded before the commands must come back.
 */
package com.veltera.overgrownvegetation.difficulty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.director.RaidScales;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** A change made with {@code ov difficulty} reaches the raid knobs at once, as one made from the settings screen does. */
class WorldDifficultyCommandTest {

    @Test
    void theCommandsChangesReachTheRaidsAtOnce() throws Exception {
        MinecraftServer server = TestServer.overworld().getServer();
        // Recorded before any command runs, so the cap after the final reset can be compared with
        // it.
        int mediumBefore = RaidScales.mediumMaxAlive();
        try {
            // raids 0 turns raids off, and reset on that one setting must turn them back on.
            run(server, "ov difficulty raids 0");
            assertFalse(RaidScales.Knobs.raidsEnabled, "raids after 'raids 0'");
            run(server, "ov difficulty raid_max_alive_medium 3");
            assertEquals(3, RaidScales.mediumMaxAlive());
            run(server, "ov difficulty raids reset");
            assertTrue(RaidScales.Knobs.raidsEnabled, "raids after 'raids reset'");
        } finally {
            run(server, "ov difficulty reset");
        }
        assertEquals(mediumBefore, RaidScales.mediumMaxAlive(), "medium cap after 'reset'");
    }

    /**
     * Runs the command through the server's own command source as a prefixed command line. The
     * result is ignored.
     */
    private static void run(MinecraftServer server, String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }
}
