/*
 * Client-only hook on the mod event bus that attaches the soldier renderer to each soldier entity
 * type. It also forwards render-buffer registration to SoldierRenderer, so the list of buffered
 * render types is kept in one place.
 */
package com.veltera.overgrownvegetation.ally.client;

import com.veltera.overgrownvegetation.ally.AllyEntities;
import com.veltera.overgrownvegetation.ally.SoldierKind;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.EntityRenderersEvent;
import com.veltera.overgrownvegetation.port.client.RegisterRenderBuffersEvent;

/**
 * Registers the soldier entity renderer and its render buffers on
 * the MOD bus (client).
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AllyClient {

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Every SoldierKind has its own entity type, so the renderer is registered once per kind,
        // and any kind in values() is covered.
        for (SoldierKind kind : SoldierKind.values()) {
            event.registerEntityRenderer(AllyEntities.type(kind), SoldierRenderer::new);
        }
    }

    @SubscribeEvent
    public static void registerRenderBuffers(RegisterRenderBuffersEvent event) {
        SoldierRenderer.registerBuffers(event);
    }

    private AllyClient() {}
}
