/*
 * Registers client renderers for two leaper entity types during the mod-bus renderer registration
 * event: SaltimnesRenderer for one, and a generic SmallCrawlerRenderer wrapped around a
 * CritterModel named "phalangiotarbus" for the other.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.crawler.CritterModel;
import com.veltera.overgrownvegetation.client.crawler.SmallCrawlerRenderer;
import com.veltera.overgrownvegetation.registry.ModLeapers;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LeaperClient {

    private LeaperClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event)
    {
        event.registerEntityRenderer(ModLeapers.SALTIMNES.get(), SaltimnesRenderer::new);
        // The lambda builds a new CritterModel on each call, so no two renderers it creates share
        // a model instance.
        event.registerEntityRenderer(ModLeapers.PHALANGIOTARBUS.get(), ctx
                -> new SmallCrawlerRenderer<>(ctx, new CritterModel<>("phalangiotarbus"), 1.0f, 0.8f));
    }
}
