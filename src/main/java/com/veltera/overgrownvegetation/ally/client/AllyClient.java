package com.veltera.overgrownvegetation.ally.client;

import com.veltera.overgrownvegetation.ally.AllyEntities;
import com.veltera.overgrownvegetation.ally.SoldierKind;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;

/**
 * Registers the soldier entity renderer and its render buffers on
 * the MOD bus (client).
 */
@EventBusSubscriber(modid = "overgrown_vegetation", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AllyClient {

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each kind has its own entity type, and all of them share one renderer class.
        for (SoldierKind kind : SoldierKind.values()) {
            event.registerEntityRenderer(AllyEntities.type(kind), SoldierRenderer::new);
        }
    }

    @SubscribeEvent
    public static void registerRenderBuffers(RegisterRenderBuffersEvent event) {
        // The buffers must exist before AfterEntities ends them each frame.
        SoldierRenderer.registerBuffers(event);
    }

    private AllyClient() {}
}
