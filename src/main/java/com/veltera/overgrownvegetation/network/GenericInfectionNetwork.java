/*
 * Registers one server-to-client handler under the version string "generic-infect-1". The handler
 * keeps the client's per-entity infection record in step with GenericInfectionPayload messages,
 * and each message is applied as queued work.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.infect.GenericInfectionClient;
import com.veltera.overgrownvegetation.port.network.PayloadRegistrar;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GenericInfectionNetwork {

    private GenericInfectionNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("generic-infect-1");

        registrar.playToClient(GenericInfectionPayload.TYPE, GenericInfectionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // turned picks the branch. When it is true, the client stores the entity's
                    // seed, start tick, transform ticks and boss flag. When it is false, the
                    // client drops the entity by id and ignores the other fields, which is the
                    // shape GenericInfectionPayload.removed produces.
                    if (payload.turned()) {
                        GenericInfectionClient.put(payload.entityId(), payload.seed(),
                                payload.startTick(), payload.transformTicks(), payload.boss());
                    } else {
                        GenericInfectionClient.remove(payload.entityId());
                    }
                }));
    }
}
