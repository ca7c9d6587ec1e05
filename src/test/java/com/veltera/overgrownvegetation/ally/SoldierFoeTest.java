/*
 * Spawns a crawler in the shared overworld and checks that SoldierEntity.isFoe is true while it
 * lives and false once a lethal hit leaves it dying but not yet removed.
 */
package com.veltera.overgrownvegetation.ally;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.registry.ModCrawlers;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** The soldiers aim at hostile mobs while they live, and not at one that is dying. */
class SoldierFoeTest {

    @Test
    void aDyingMobIsNoLongerAFoe() throws Exception {
        ServerLevel level = TestServer.overworld();
        Mob crawler = ModCrawlers.GREGARIA.get().create(level);
        // Puts the crawler at a fixed spot in the shared overworld before it is added.
        crawler.moveTo(-60, -58, -60, 0.0F, 0.0F);
        level.addFreshEntity(crawler);
        assertTrue(SoldierEntity.isFoe(crawler), "a living crawler is a foe");
        // 1000 damage is lethal, but a dead mob stays in the level through its death animation
        // before it is removed.
        crawler.hurt(level.damageSources().generic(), 1000.0F);
        assertFalse(crawler.isRemoved(), "the crawler is dying, not yet gone");
        assertFalse(SoldierEntity.isFoe(crawler), "a dying crawler is no foe");
    }
}
