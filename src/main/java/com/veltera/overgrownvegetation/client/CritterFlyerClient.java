/*
 * Registers MeganeuraRenderer for the entity type held by ModCritterFlyers.MEGANEURA during the
 * client-only renderer registration event on the mod bus.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.registry.ModCritterFlyers;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 空飛ぶ虫(メガネウラ)のレンダラー登録。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CritterFlyerClient {

    private CritterFlyerClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference lets the game build the renderer later from the context it
        // supplies.
        event.registerEntityRenderer(ModCritterFlyers.MEGANEURA.get(), MeganeuraRenderer::new);
    }
}
