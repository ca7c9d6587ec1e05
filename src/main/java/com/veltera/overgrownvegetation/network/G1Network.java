/*
 * Registers one server-to-client handler under the version string "g1-1". It decodes a
 * CorpseCollapsePayload with that record's own codec and queues a call to G1Client.onCollapse with
 * the decoded payload.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.G1Client;
import com.veltera.overgrownvegetation.port.network.PayloadRegistrar;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class G1Network {

    private G1Network() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("g1-1");

        registrar.playToClient(CorpseCollapsePayload.TYPE, CorpseCollapsePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> G1Client.onCollapse(payload)));
    }
}
