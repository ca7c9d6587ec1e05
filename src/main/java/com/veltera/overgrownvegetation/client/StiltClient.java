/*
 * Registers client renderers for two entity types, PHYLLOSENS_STILT with StiltPhyllosensRenderer
 * and PHYLLOSENS with PhyllosensRenderer, when the mod event bus fires the renderer registration
 * event on the client.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.registry.ModPhyllosens;
import com.veltera.overgrownvegetation.registry.ModStilt;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StiltClient {
    private StiltClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The registry entries are resolved with get() only when the event fires.
        event.registerEntityRenderer(ModStilt.PHYLLOSENS_STILT.get(), StiltPhyllosensRenderer::new);
        event.registerEntityRenderer(ModPhyllosens.PHYLLOSENS.get(), PhyllosensRenderer::new);
    }
}
