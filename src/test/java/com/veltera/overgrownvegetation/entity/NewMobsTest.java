/*
 * A single loop spawns one mob of each listed type, ticks it 20 times by hand, and saves it
 * without its type id. That data is then loaded into a second, fresh instance of the same type,
 * and the test compares UUID, health and position. The loaded copy never joins the level; it is
 * there only to show that the saved data round-trips.
 */
package com.veltera.overgrownvegetation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModRunners;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** One mob of each class written for the registries spawns, runs its AI on the level, and saves and loads. */
class NewMobsTest {

    @Test
    void eachNewMobSpawnsTicksAndSurvivesASaveAndLoad() throws Exception {
        ServerLevel level = TestServer.overworld();
        List<EntityType<? extends Mob>> types = List.of(ModRunners.VENAMNES.get(), ModRunners.CLIPEIMNES.get(),
                ModEntities.FODIMNES.get(), ModG1.PARASITIZED_ZOMBIE.get());
        int x = 20;
        for (EntityType<? extends Mob> type : types) {
            Mob mob = type.create(level);
            assertNotNull(mob, type.toString());
            // x += 8 runs before the move, so the four mobs stand at x = 28, 36, 44 and 52, each 8
            // blocks from the next.
            mob.moveTo(x += 8, -58, 20, 0.0F, 0.0F);
            assertTrue(level.addFreshEntity(mob), type + " joins the level");
            for (int i = 0; i < 20; i++) mob.tick();
            assertTrue(mob.isAlive(), type + " is alive after 20 ticks");

            CompoundTag saved = mob.saveWithoutId(new CompoundTag());
            // A fresh instance of the same type reads the saved data; the health compare allows
            // 1e-6 for float rounding.
            Mob loaded = type.create(level);
            loaded.load(saved);
            assertEquals(mob.getUUID(), loaded.getUUID());
            assertEquals(mob.getHealth(), loaded.getHealth(), 1e-6);
            assertTrue(loaded.position().distanceTo(mob.position()) < 1e-6, type + " keeps its place");
        }
    }
}
