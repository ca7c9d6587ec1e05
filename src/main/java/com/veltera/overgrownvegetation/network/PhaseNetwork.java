/*
 * Wires the two server-to-client phase payloads into the mod's payload registrar. Cue packets go
 * to PhaseCue.accept and steady state packets to ClientPhaseState.accept. Each is handed over
 * through the context's enqueueWork rather than handled inside the network callback.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.atmosphere.PhaseCue;
import com.veltera.overgrownvegetation.client.phase.ClientPhaseState;
import com.veltera.overgrownvegetation.port.network.PayloadRegistrar;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PhaseNetwork {

    private PhaseNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("phase-2");
        // Both payloads share the one registrar obtained under "phase-2", so any change to how
        // that registrar is obtained applies to both.
        registrar.playToClient(PhaseCuePayload.TYPE, PhaseCuePayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> PhaseCue.accept(payload)));
        registrar.playToClient(PhaseStatePayload.TYPE, PhaseStatePayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientPhaseState.accept(payload)));
    }
}
