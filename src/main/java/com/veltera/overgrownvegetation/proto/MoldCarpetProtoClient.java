/*
 * Client-only registration that binds `MoldNetRenderer` to `MoldCarpetProto.TYPE`, so it needs the
 * entity type registered first.
 */
package com.veltera.overgrownvegetation.proto;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.EntityRenderersEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MoldCarpetProtoClient {

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(MoldCarpetProto.TYPE, MoldNetRenderer::new);
    }

    private MoldCarpetProtoClient() {
    }
}
