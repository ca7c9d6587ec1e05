package com.veltera.overgrownvegetation.spore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A player's erosion percent as it decays. */
class ErosionTest {

    @Test
    void erosionDecaysAllTheWayToZero() throws Exception {
        ServerLevel level = TestServer.overworld();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "decaying"));
        Erosion.set(player, 0.3F);
        // In floats, three steps of 0.1 leave a rest just above zero; the fourth clears it.
        for (int i = 0; i < 4; i++) Erosion.add(player, -0.1F);
        assertEquals(0.0F, Erosion.percent(player));
    }
}
