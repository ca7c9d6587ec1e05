/*
 * Registers DriftMimicRenderer for the entity type in ModDrift.DRIFT_MIMIC on the client-only mod
 * event bus; the class does nothing else.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.registry.ModDrift;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 漂い(Drift)のクライアント側。レンダラー登録のみ。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DriftClient {

    private DriftClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference lets each renderer be built from the context the event
        // supplies.
        event.registerEntityRenderer(ModDrift.DRIFT_MIMIC.get(), DriftMimicRenderer::new);
    }
}
