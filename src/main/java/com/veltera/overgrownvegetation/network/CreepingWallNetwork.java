/*
 * Registers both directions of the creeping wall channel on the mod event bus, under one registrar
 * named "creeping-wall-2". Wall updates go from server to client and are handed to
 * ClientCreepingWall.accept. Hit reports go from client to server and reach CreepingWalls.onHit.
 * Both handlers defer their work through context.enqueueWork.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.wall.ClientCreepingWall;
import com.veltera.overgrownvegetation.port.network.PayloadRegistrar;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;
import com.veltera.overgrownvegetation.wall.CreepingWalls;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the creeping wall payloads.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CreepingWallNetwork {

    /**
     * Private, so the class is used only through its static register method.
     */
    private CreepingWallNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("creeping-wall-2");

        registrar.playToClient(
                CreepingWallPayload.TYPE,
                CreepingWallPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientCreepingWall.accept(payload)));

        /* A hit from a server player is handed to CreepingWalls.onHit. */
        registrar.playToServer(
                CreepingWallHitPayload.TYPE,
                CreepingWallHitPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The pattern match skips the hit when the context player is null or not a
                    // ServerPlayer, so onHit only ever receives a server player.
                    if (context.player() instanceof ServerPlayer player) {
                        CreepingWalls.onHit(player, payload.cell());
                    }
                }));
    }
}
