/*
 * Client-only registration on the mod bus, which binds the washer block entity to WasherRenderer
 * and tints the washer block.
 */
package com.veltera.overgrownvegetation.client.decon;

import com.veltera.overgrownvegetation.registry.ModDecon;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// 洗い器のクライアント側の登録: ブロックエンティティの描き手と、水面の色付け
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WasherClient {
    private WasherClient() {}
    private static final int DEFAULT_WATER = 4159204; // 場所が分からない時の水の色

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each call makes a new WasherRenderer with its own spin map.
        e.registerBlockEntityRenderer(ModDecon.WASHER_BE.get(), c -> new WasherRenderer());
    }

    @SubscribeEvent
    public static void onBlockColors(RegisterColorHandlersEvent.Block e) {
        // 色番号1(水面)だけをバイオームの水の色に染め、他は絵のままの色(-1)にする
        e.register((state, level, pos, tintIndex) -> {
            if (tintIndex != 1) return -1;
            // BiomeColors supplies the water colour of the biome at pos.
            return (level != null && pos != null) ? BiomeColors.m_108811_(level, pos) : DEFAULT_WATER;
        }, ModDecon.WASHER.get());
    }
}
