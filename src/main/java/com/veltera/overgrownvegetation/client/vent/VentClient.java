/*
 * Registers VentRenderer for the ventilator block entity type during client renderer setup. Each
 * call of the factory builds a new renderer and ignores the supplied context.
 */
package com.veltera.overgrownvegetation.client.vent;

import com.veltera.overgrownvegetation.registry.ModVent;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VentClient {

    private VentClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModVent.VENTILATOR_BE.get(), ctx -> new VentRenderer());
    }
}
