/*
 * Registers the client-bound gaze payload under the registrar "phyllosens-3". Each received
 * payload is passed to PhyllosensGazeEdge.receive through enqueueWork rather than handled inside
 * the network callback.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.PhyllosensGazeEdge;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the channel that delivers {@link PhyllosensGazePayload} to the client. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PhyllosensNetwork {
    private PhyllosensNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // No playToServer is registered, so this registrar handles one direction only.
        event.registrar("phyllosens-3").playToClient(PhyllosensGazePayload.TYPE,
                PhyllosensGazePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> PhyllosensGazeEdge.receive(payload)));
    }
}
