package com.veltera.overgrownvegetation.spore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;

/** A player given plant armour (as the hive ritual gives it) raises the spore concentration read at their chunk. */
class PlantArmorConcentrationTest {

    @Test
    void aWearerRaisesTheReadingAtTheirChunk() throws Exception {
        ServerLevel level = TestServer.overworld();
        // The field server starts again on the kept overworld (the start's run stopped it).
        SporeFieldServer.onServerStarted(new ServerStartedEvent(level.getServer()));
        BlockPos pos = new BlockPos(32, -58, -130);
        ServerPlayer host = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "host"));
        try {
            double before = SporeConcentration.reading(level, pos, true).percent();
            host.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            level.addFreshEntity(host);
            PlantArmor.grant(host);
            double after = SporeConcentration.reading(level, pos, true).percent();
            assertTrue(after > before, "reading " + before + " -> " + after);
        } finally {
            host.discard();
            SporeFieldServer.onServerStopping(new ServerStoppingEvent(level.getServer()));
        }
    }
}
