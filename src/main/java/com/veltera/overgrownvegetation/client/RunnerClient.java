/*
 * Registers the client-side renderers for the two runner entity types on the mod event bus,
 * passing each renderer's constructor as the factory for its type.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.registry.ModRunners;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * クライアント専用：ランナー系エンティティのレンダラーを登録する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RunnerClient {

    private RunnerClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModRunners.VENAMNES.get(), VenamnesRenderer::new);
        event.registerEntityRenderer(ModRunners.CLIPEIMNES.get(), ClipeimnesRenderer::new);
    }
}
