package com.veltera.overgrownvegetation.proto;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client only, so the renderer class is never loaded on a dedicated server.
 */
@EventBusSubscriber(modid = "overgrown_vegetation", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MoldCarpetProtoClient {

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Depends on MoldCarpetProto.TYPE already being filled by entity type registration.
        event.registerEntityRenderer(MoldCarpetProto.TYPE, MoldNetRenderer::new);
    }

    private MoldCarpetProtoClient() {
    }
}
