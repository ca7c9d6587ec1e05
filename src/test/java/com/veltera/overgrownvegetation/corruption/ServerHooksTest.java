/*
 * Tests three links between systems on the shared test server. Registering NestNodes scales how
 * many blocks one CorruptionSpreader cycle corrupts. The ov nether commands make the biome at the
 * Nether seed overgrown. OvergrownLayerData cover and uncover switch the covered flag of a
 * RoadLedger cell. Every test undoes its changes in finally, by unregistering nodes, turning
 * experimental mode off or removing the ledger cell, because later tests use the same server and
 * levels.
 */
package com.veltera.overgrownvegetation.corruption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.base.road.RoadLedger;
import com.veltera.overgrownvegetation.nest.NestNodes;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * Corruption's joins: nest nodes speed the spread of their level, the Nether ledger paints its stage biomes, and the
 * cover layer tells the road ledger at once.
 */
class ServerHooksTest {

    @Test
    void aLevelWithNestNodesSpreadsFasterByTheDesignMultiplier() throws Exception {
        ServerLevel level = TestServer.overworld();
        CorruptionSpreader plain = new CorruptionSpreader();
        // Runs a baseline cycle with no nodes registered. The nested run's expected count is
        // scaled from the count this cycle corrupts.
        plain.tick(level, new BlockPos(28, -58, -150), 12, 2, 6, 4, 8);
        // Registers three nodes in the same level. The multiplier is read from NestNodes after
        // they are registered, so the test accepts whatever bonus the design data gives, as long
        // as it is above 1.
        BlockPos[] nodes = {new BlockPos(-38, -58, -168), new BlockPos(-36, -58, -168), new BlockPos(-34, -58, -168)};
        for (BlockPos node : nodes) NestNodes.register(level, node);
        try {
            double multiplier = NestNodes.corruptionMultiplier(level);
            assertTrue(multiplier > 1.0, "the design gives nodes a bonus: " + multiplier);
            CorruptionSpreader nested = new CorruptionSpreader();
            nested.tick(level, new BlockPos(28, -58, -112), 12, 2, 6, 4, 8);
            // Both counts must match exactly after rounding. For example, if the plain cycle
            // corrupted 10 and the multiplier is 1.5, the nested cycle must corrupt
            // Math.round(15.0) = 15.
            assertEquals(Math.round(plain.getCorruptedCount() * multiplier), nested.getCorruptedCount(),
                    "one cycle without nodes placed " + plain.getCorruptedCount());
        } finally {
            // Without this, the nodes would keep raising the multiplier for every later test in
            // this level.
            for (BlockPos node : nodes) NestNodes.unregister(level, node);
        }
    }

    @Test
    void theNetherAdvancedTwoDaysPaintsItsStageBiomes() throws Exception {
        MinecraftServer server = TestServer.overworld().getServer();
        ServerLevel nether = server.getLevel(Level.NETHER);
        // Runs in this order: experimental mode on, then seed, then advance 2. The last two are
        // executed in the Nether dimension.
        String[] lines = {"ov experimental on", "execute in minecraft:the_nether run ov nether seed",
                "execute in minecraft:the_nether run ov nether advance 2"};
        // The stage worker acts on loaded chunks only: the chunk at the seed is loaded, as a player there would hold it.
        nether.getChunk(0, 0);
        try {
            for (String line : lines) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            BlockPos at = new BlockPos(8, 64, 8);
            // Ticks up to 1200 times and stops as soon as the biome at (8, 64, 8) is
            // overgrown-like. That block lies in chunk (0, 0), which is the chunk loaded above.
            // The test fails only if the stage worker has not painted it within that budget.
            for (int i = 0; i < 1200 && !ModBiomes.isOvergrownLike(nether.getBiome(at)); i++) server.tickServer(() -> true);
            assertTrue(ModBiomes.isOvergrownLike(nether.getBiome(at)), "biome at the seed: " + nether.getBiome(at));
        } finally {
            // The other tests share this server, so experimental mode is turned off even when a
            // command or an assertion fails.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "ov experimental off");
        }
    }

    @Test
    void aCoveredRoadCellLeavesTheRoadGraphAtOnce() throws Exception {
        ServerLevel level = TestServer.overworld();
        RoadLedger ledger = RoadLedger.get(level.getServer());
        BlockPos pos = new BlockPos(-30, -59, -150);
        // The cell key is the position packed by BlockPos.asLong. The cell is added to the ledger
        // before cover, so the test covers a cell that is already in the road graph.
        long cell = pos.asLong();
        ledger.add(cell, false);
        try {
            // The covered flag is checked right after cover and right after uncover, with no
            // server ticks in between. That is how the test requires the ledger to be told at
            // once.
            assertTrue(OvergrownLayerData.cover(level, pos));
            assertTrue(ledger.isCovered(cell), "the covered cell is skipped by the road graph");
            assertTrue(OvergrownLayerData.uncover(level, pos));
            assertFalse(ledger.isCovered(cell), "the uncovered cell is back in the road graph");
        } finally {
            ledger.remove(cell);
        }
    }
}
