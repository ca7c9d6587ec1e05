package com.veltera.overgrownvegetation.entity.crawler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.entity.GregariaEntity;
import com.veltera.overgrownvegetation.registry.ModCrawlers;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** A crawler pack that loses its member to death goes on ticking. */
class CrawlerPackDeathTest {

    @Test
    void aKilledPackCrawlerDiesWithoutBreakingTheTick() throws Exception {
        ServerLevel level = TestServer.overworld();
        GregariaEntity crawler = ModCrawlers.GREGARIA.get().create(level);
        crawler.moveTo(-40, -58, -40, 0.0F, 0.0F);
        level.addFreshEntity(crawler);
        for (int i = 0; i < 5; i++) crawler.tick();
        assertTrue(crawler.pack() != null && crawler.pack().membersView().contains(crawler), "the crawler leads its own pack");

        crawler.hurt(level.damageSources().generic(), 1000.0F);
        // Dying takes 20 ticks; the pack has dropped the crawler by then.
        for (int i = 0; i < 25; i++) crawler.tick();
        assertTrue(crawler.isRemoved(), "the dead crawler is gone");
    }
}
