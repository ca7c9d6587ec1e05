/*
 * Base memory is seeded so a base exists in chunk (-1, -9), and a front gets a defending swarm of
 * 40 parasitized-zombie heads. The ov difficulty command lowers the medium max-alive setting to 3,
 * a medium raid is sent at the base, and the server then ticks 200 times while the test records
 * the highest count of live raid entities seen after any tick. The memory, fronts and hordes are
 * fetched from the server rather than made for the test, so the finally block takes everything
 * down and resets the setting.
 */
package com.veltera.overgrownvegetation.horde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.BaseMemory;
import com.veltera.overgrownvegetation.director.RaidScales;
import com.veltera.overgrownvegetation.front.FrontRaids;
import com.veltera.overgrownvegetation.front.Fronts;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.Test;

/** A medium front raid materializes no more heads at once than the world's medium max-alive setting. */
class MediumRaidCapTest {

    @Test
    void aMediumRaidKeepsNoMoreAliveThanTheSetting() throws Exception {
        ServerLevel level = TestServer.overworld();
        MinecraftServer server = level.getServer();
        // Game time in days at 24000 ticks each; the same value goes to every memory call and to
        // the raid.
        double day = level.getGameTime() / 24000.0;
        BaseMemory memory = BaseMemory.get(server);
        // Chunk (-1, -9) covers blocks x -16 to -1 and z -144 to -129, so the nearest-base query
        // at (-8, -136) sits at its centre.
        long cell = ChunkPos.asLong(-1, -9);
        memory.addPresence(cell, 100, day);
        memory.setStructures(cell, 10, day);
        memory.update(day, false);
        BaseMemory.Base base = memory.nearest(-8, -136, 64);
        Fronts fronts = Fronts.get(server);
        VirtualHordes hordes = VirtualHordes.get(server);
        VirtualHordes.Swarm donor = hordes.newUnit(-8, -58, -110, fronts.addSourceForTests(-8, -110).id(),
                UnitPurpose.DEFEND, level.getGameTime());
        // Forty heads is well above the cap of 3 being tested.
        donor.addHeads(new ResourceLocation("overgrown_vegetation", "parasitized_zombie"), 40, 0.0);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "defender"));
        player.setPos(-7.5, -58, -120.5);
        level.addFreshEntity(player);
        try {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "ov difficulty raid_max_alive_medium 3");
            assertEquals(3, RaidScales.mediumMaxAlive());
            // send returns a count, and anything above zero is taken as the raid having left.
            assertTrue(FrontRaids.send(level, base, day, RaidScales.RaidScale.MEDIUM) > 0, "the raid leaves");
            int most = 0;
            for (int i = 0; i < 200; i++) {
                server.tickServer(() -> true);
                // The count is sampled after each tick, and only the highest value is kept.
                most = Math.max(most, raidAlive(level));
            }
            assertTrue(most > 0, "the raid materializes");
            assertTrue(most <= 3, most + " alive at once");
        } finally {
            player.discard();
            // Every entity tagged with the unit key is discarded, whether raid or donor.
            for (Entity e : level.getAllEntities()) {
                if (e.getPersistentData().contains(VirtualHordes.UNIT_KEY)) e.discard();
            }
            // Swarms are removed while walking a copy of the list, so removeUnit can change the
            // live collection without disturbing the loop.
            for (VirtualHordes.Swarm s : new ArrayList<>(hordes.swarms())) hordes.removeUnit(s);
            fronts.clear();
            FrontRaids.onServerStopped(new ServerStoppedEvent(server));
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "ov difficulty raid_max_alive_medium reset");
        }
    }

    /**
     * Counts live entities whose persistent purpose tag names RAID; entities with any other
     * purpose, such as the DEFEND donor, are left out.
     */
    private static int raidAlive(ServerLevel level) {
        int alive = 0;
        for (Entity e : level.getAllEntities()) {
            if (e.isAlive() && UnitPurpose.RAID.name().equals(e.getPersistentData().getString(VirtualHordes.PURPOSE_KEY))) alive++;
        }
        return alive;
    }
}
