/*
 * Registers the server-to-client captor payload on the mod event bus under the registrar name
 * "captor-1". It wires CaptorPayload's type and codec to a handler that passes each received
 * payload to CaptorCamera.receive.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.CaptorCamera;
import com.veltera.overgrownvegetation.port.network.PayloadRegistrar;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the captor camera payload.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CaptorNetwork {

    /**
     * Private, so the class is used only through its static register method.
     */
    private CaptorNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("captor-1");
        // The handler does not call CaptorCamera.receive itself; it hands the call to
        // context.enqueueWork, so the camera update runs as queued work rather than inside the
        // handler.
        registrar.playToClient(
                CaptorPayload.TYPE,
                CaptorPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> CaptorCamera.receive(payload)));
    }
}
