/*
 * Registers the client-bound horde payload under the registrar "virtual-horde-2". Each payload
 * received is handed to ClientVirtualHordes.receive through enqueueWork rather than inside the
 * network callback.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.horde.ClientVirtualHordes;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the channel that delivers {@link VirtualHordePayload} to
 * {@code ClientVirtualHordes} on the client.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VirtualHordeNetwork {

    private VirtualHordeNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The payload's own TYPE and STREAM_CODEC decide how it is identified and decoded on this
        // channel.
        event.registrar("virtual-horde-2").playToClient(VirtualHordePayload.TYPE,
                VirtualHordePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientVirtualHordes.receive(payload)));
    }
}
