/*
 * Registers, under the registrar "survival-1", a client-bound channel whose payloads reach
 * SurvivalHud.accept through the context's enqueueWork.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.survival.SurvivalHud;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the channel that delivers {@link SurvivalHudPayload} to the client HUD. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SurvivalNetwork {
    private SurvivalNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Only the HUD payload is registered, in one direction; this registrar takes no request
        // from client to server.
        event.registrar("survival-1").playToClient(SurvivalHudPayload.TYPE,
                SurvivalHudPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SurvivalHud.accept(payload)));
    }
}
