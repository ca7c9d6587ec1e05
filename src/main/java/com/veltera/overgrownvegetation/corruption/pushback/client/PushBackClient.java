/*
 * Registers a ThrownItemRenderer for the wither draught entity on the mod event bus, only on the
 * client side, so the entity is drawn as a flat item sprite.
 */
package com.veltera.overgrownvegetation.corruption.pushback.client;

import com.veltera.overgrownvegetation.registry.ModPushBack;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 清化側のクライアント描画登録。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class PushBackClient {

    private PushBackClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Scale 1f keeps the item at normal size, and the false flag turns off full-bright
        // lighting.
        event.registerEntityRenderer(ModPushBack.WITHER_DRAUGHT_ENTITY.get(),
                context -> new ThrownItemRenderer<>(context, 1f, false));
    }
}
