/*
 * Drives the shared overworld's server tick loop by hand to check what the level tick does at
 * phase 3: it schedules small raids, judges the spread ledger's periods one per tick and credits
 * biomass income. Phase 3 and a filled ledger are set once, by console commands, before all tests.
 * The tests share the static level, the server and their saved data, so each one measures against
 * values read just before its own ticks, not against absolute numbers.
 */
package com.veltera.overgrownvegetation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.corruption.LedgerSpreadData;
import com.veltera.overgrownvegetation.corruption.LedgerSpreadMath;
import com.veltera.overgrownvegetation.corruption.LedgerSpreadTestHooks;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.ecosystem.EcosystemData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.raid.SmallRaidData;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the overworld's level tick starts at phase 3: the small-raid schedule, the ledger judgement, the biomass income. */
class TickJoinsTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void phase3WithALedger() throws Exception {
        level = TestServer.overworld();
        server = level.getServer();
        run("ov phase set 3");
        run("ov perf spread fill 300");
    }

    private static void run(String command) {
        // Uses the server's own command source, so the commands run with the server's permissions.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    private static void tick(int ticks) {
        // The supplier always answers true, so each tick is told it has time left for its work.
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }

    @Test
    void theRaidTickerSchedulesTheNextSmallRaid() {
        tick(100);
        assertTrue(SmallRaidData.get(level).getNextGameTime() > level.getGameTime(), "a small raid is scheduled");
    }

    @Test
    void eachPeriodThatComesDueIsJudgedOnTheLevelTick() {
        // This first tick is where counting starts at phase 3.
        tick(1);
        LedgerSpreadData data = LedgerSpreadData.get(server);
        assertTrue(data.started(), "counting started at phase 3");
        long pending = data.pendingPeriod();
        // Two intervals pass in one go (as a sleep would); they are judged one tick at a time.
        LedgerSpreadTestHooks.creditSleep(level, 2L * DesignData.spread().intervalTicks());
        // Two intervals were credited, yet one tick advances the pending period by exactly one.
        tick(1);
        assertEquals(pending + 1, data.pendingPeriod());
        tick(1);
        assertEquals(pending + 2, data.pendingPeriod());
    }

    @Test
    void afterTheIntervalChangesTheNextJudgementComesWithinOneNewInterval() throws Exception {
        // The design file is read first so its text can be written back unchanged later.
        Path file = FMLPaths.CONFIGDIR.get().resolve(DesignData.DIR_NAME).resolve("spread.json");
        String table = Files.readString(file);
        // The regex rewrites the first intervalTicks value to 20; a file without that key would
        // stay unchanged.
        Files.writeString(file, table.replaceFirst("\"intervalTicks\": \\d+", "\"intervalTicks\": 20"));
        run("ov design reload");
        // Five short periods come due (as a sleep would bring them) and are judged ...
        LedgerSpreadTestHooks.creditSleep(level, 100);
        tick(5);
        // ... then back to the longer interval: one interval later, the period that came due is judged.
        Files.writeString(file, table);
        run("ov design reload");
        tick(1);
        int interval = DesignData.spread().intervalTicks();
        LedgerSpreadTestHooks.creditSleep(level, interval);
        tick(1);
        // The expected pending period is the one the phase clock falls in under the restored
        // interval.
        long current = LedgerSpreadMath.periodOf(PhaseData.get(level).clock(server), interval);
        assertEquals(current, LedgerSpreadData.get(server).pendingPeriod());
    }

    @Test
    void biomassIncomeIsCreditedWhileTheWorldTicks() {
        EcosystemData data = EcosystemData.get(server);
        tick(1);
        double before = data.biomass();
        // Ticking a full income interval guarantees at least one income credit after the baseline.
        tick(DesignData.ecosystem().incomeIntervalTicks());
        // The ledger filled before all tests is what makes the income positive.
        assertTrue(data.lastIncomePerMinute() > 0.0, "the filled ledger earns an income");
        assertTrue(data.biomass() > before, "biomass rose from " + before + " to " + data.biomass());
    }
}
