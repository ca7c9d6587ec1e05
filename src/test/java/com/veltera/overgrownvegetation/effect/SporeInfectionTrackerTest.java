package com.veltera.overgrownvegetation.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** The tracker's expiry check leaves the dose ladder's endless stages alone. */
class SporeInfectionTrackerTest {

    @Test
    void anEndlessStageOffOvergrownGroundIsKept() throws Exception {
        ServerLevel level = TestServer.overworld();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "patient"));
        SporeInfectionEffects.setPlayerStage(player, 2);
        // The tracker checks an entity when its tick count plus its id is a multiple of the interval.
        int interval = OvergrownVegetationConfig.COMMON.sporeInfectionCheckIntervalTicks.get();
        player.f_19797_ = Math.floorMod(-player.getId(), interval);
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(player));
        assertEquals(2, SporeInfectionEffects.stageOf(player));
    }
}
