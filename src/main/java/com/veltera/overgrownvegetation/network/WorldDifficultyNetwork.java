/*
 * Registers the three difficulty payloads on one registrar named "settings-1": a request and an
 * apply from client to server, and a sync from server to client. Each handler defers its work with
 * context.enqueueWork rather than running it on the receiving thread. A request is answered only
 * to the requesting player through WorldDifficultySync.sendTo. An apply passes the submitted
 * values to WorldDifficultySync.apply together with the sender.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.difficulty.ClientWorldDifficulty;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultySync;
import com.veltera.overgrownvegetation.port.network.PayloadRegistrar;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 难度编辑的网络通道：客户端请求同步、客户端提交修改、服务端下发同步。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WorldDifficultyNetwork {
    private WorldDifficultyNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("settings-1");

        registrar.playToServer(
                WorldDifficultyRequestPayload.TYPE,
                WorldDifficultyRequestPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The instanceof pattern drops the request whenever context.player() is not a
                    // ServerPlayer, and that includes a null player.
                    if (context.player() instanceof ServerPlayer sp) WorldDifficultySync.sendTo(sp);
                }));

        registrar.playToServer(
                WorldDifficultyApplyPayload.TYPE,
                WorldDifficultyApplyPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer sp) {
                        WorldDifficultySync.apply(sp, payload.values());
                    }
                }));

        registrar.playToClient(
                WorldDifficultySyncPayload.TYPE,
                WorldDifficultySyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientWorldDifficulty.accept(payload)));
    }
}
