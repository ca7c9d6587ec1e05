/*
 * Registers one server-to-client handler under the version string "film-trail-1". The handler
 * decodes FilmTrailPayload batches and passes each to FilmWakes.onPoints. Because it goes through
 * enqueueWork, onPoints runs as queued work rather than directly inside the receive callback.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.atmosphere.FilmWakes;
import com.veltera.overgrownvegetation.port.network.PayloadRegistrar;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FilmTrailNetwork {

    private FilmTrailNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("film-trail-1");

        registrar.playToClient(FilmTrailPayload.TYPE, FilmTrailPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> FilmWakes.onPoints(payload)));
    }
}
