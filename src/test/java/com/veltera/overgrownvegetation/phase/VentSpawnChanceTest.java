/*
 * Paints a block of chunks as overgrown biome, stands a player in it, and registers a 50 percent
 * nest vent at the player. It then runs one spawner tick at a time with the spawn chance set just
 * below, then just above, the first roll of a seeded random divided by the vent multiplier. Only
 * the higher setting may spawn mobs. All config values, the vent, the player and spawned mobs are
 * restored or removed afterwards.
 */
package com.veltera.overgrownvegetation.phase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.nest.NestVents;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Near a nest vent the overgrown biome spawner's chance is higher by the vent's percent. */
class VentSpawnChanceTest {

    /**
     * The same seed gives the expected roll and reseeds the level random before each spawner tick,
     * so both see the same first draw.
     */
    private static final long SEED = 37L;

    @Test
    void theChanceNearAVentIsHigherByItsPercent() throws Exception {
        ServerLevel level = TestServer.overworld();
        // Block x -8 and z -136 fall in chunk (-1, -9), the middle of the painted 3x3 block.
        BlockPos pos = new BlockPos(-8, -58, -136);
        List<ChunkPos> chunks = new ArrayList<>();
        for (int cx = -2; cx <= 0; cx++) for (int cz = -10; cz <= -8; cz++) chunks.add(new ChunkPos(cx, cz));
        OvergrownBiomeConverter.forceOvergrownBatch(level, chunks);
        // The phase is only raised, never lowered, so a level already past phase 1 keeps its
        // phase.
        if (PhaseData.get(level).getPhase() < 1) PhaseData.get(level).setPhase(level, 1);
        var common = OvergrownVegetationConfig.COMMON;
        double chance = common.overgrownSpawnChance.get();
        int interval = common.overgrownSpawnIntervalTicks.get();
        int radius = common.overgrownSpawnRadius.get();
        // The spawner needs a player to spawn around, so a detached player is placed at the vent.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "walker"));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(player);
        // 50 percent gives a multiplier of 1.5.
        int percent = 50;
        NestVents.register(level, pos, percent);
        AABB box = new AABB(pos).inflate(40);
        try {
            common.overgrownSpawnIntervalTicks.set(1);
            // The ring stays inside the painted chunks.
            common.overgrownSpawnRadius.set(24);
            // The first roll of the seeded level random; the vent's multiplier lifts the chance just past it or not.
            double roll = RandomSource.create(SEED).nextDouble();
            double multiplier = 1.0 + percent / 100.0;
            // If the roll were 0.6, the chance would be set to 0.396. The vent would raise it to
            // 0.594, still under 0.6, so nothing spawns.
            assertEquals(0, spawnedWith(level, box, roll / multiplier * 0.99), "the roll stays above the raised chance");
            // With the same roll of 0.6, a chance of 0.404 raised by 1.5 becomes 0.606, which
            // passes the roll.
            assertTrue(spawnedWith(level, box, roll / multiplier * 1.01) > 0, "the raised chance passes the roll");
        } finally {
            NestVents.unregister(level, pos);
            player.discard();
            // Mobs spawned inside the 40-block box are removed so later tests see none.
            for (Mob mob : level.getEntitiesOfClass(Mob.class, box, m -> true)) mob.discard();
            common.overgrownSpawnChance.set(chance);
            common.overgrownSpawnIntervalTicks.set(interval);
            common.overgrownSpawnRadius.set(radius);
        }
    }

    /**
     * Sets the chance, reseeds the level random and runs one post-tick of the spawner. It returns
     * how many more mobs stand in the box than before.
     */
    private static int spawnedWith(ServerLevel level, AABB box, double chance) {
        OvergrownVegetationConfig.COMMON.overgrownSpawnChance.set(chance);
        int before = level.getEntitiesOfClass(Mob.class, box, m -> true).size();
        level.getRandom().setSeed(SEED);
        OvergrownBiomeSpawner.onLevelTick(new LevelTickEvent.Post(level, () -> true));
        return level.getEntitiesOfClass(Mob.class, box, m -> true).size() - before;
    }
}
