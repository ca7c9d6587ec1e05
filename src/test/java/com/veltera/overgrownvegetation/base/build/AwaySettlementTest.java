/*
 * Registers a garrisoned level-1 base in the shared overworld with no player near it and full
 * stock, then runs the settlement for the following day and checks that troops were fielded into
 * the roster. A test hook makes every chunk count as clear; it, the spawned troops and the site
 * are undone in finally so other tests sharing the overworld see none of them.
 */
package com.veltera.overgrownvegetation.base.build;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.base.plan.BaseType;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** A garrisoned base with no player near fields troops from its stock at the daily settlement. */
class AwaySettlementTest {

    @Test
    void aBaseWithNoPlayerNearRefillsAtSettlement() throws Exception {
        ServerLevel level = TestServer.overworld();
        MinecraftServer server = level.getServer();
        BaseSites sites = BaseSites.get(server);
        BlockPos gate = new BlockPos(0, -58, -136);
        // The site is registered with BaseSites, so it must be removed again below.
        BaseSite site = sites.add(Level.OVERWORLD, gate, 0, 37L, 1, BaseCommand.sampleNoise(level, gate, 0), false, BaseType.PURIFICATION);
        // The land around counts as clear, so the settlement neither declines nor fells the base.
        BaseEconomy.ledgerForTests = chunk -> false;
        try {
            site.setLevel(1);
            site.garrisoned = true;
            // Full stock for a level-1 base, so the settlement has troops to field.
            site.stock = DesignData.defense().baseStockCap(1);
            long today = BaseEconomy.today(server);
            assertFalse(BaseEconomy.present(server, site), "no player is near");
            // Settles the day after today, a day the site has not yet been settled for.
            BaseEconomy.settle(server, sites, site, today + 1, 1);
            assertTrue(site.roster.size() > 0, "troops were fielded");
        } finally {
            // Discards only the entities whose UUIDs the settlement put in the roster.
            for (Entity e : level.getAllEntities()) {
                if (site.roster.containsKey(e.getUUID())) e.discard();
            }
            sites.remove(site);
            BaseEconomy.ledgerForTests = null;
        }
    }
}
