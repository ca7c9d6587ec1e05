/*
 * A client-side listener that cancels two vanilla HUD overlays, the mount health bar and the
 * record overlay, for as long as the local player's vehicle is a CaptorMount.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.CaptorMount;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides the mount health bar and the record overlay while the local player
 * rides a {@link CaptorMount}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CaptorMountHud {
    private CaptorMountHud() {}

    @SubscribeEvent
    public static void onLayer(RenderGuiOverlayEvent.Pre event) {
        ResourceLocation id = event.getOverlay().id();
        // All other overlays return here before the player is read, so the vehicle is looked up
        // only for these two.
        if (!id.equals(VanillaGuiOverlay.MOUNT_HEALTH.id()) && !id.equals(VanillaGuiOverlay.RECORD_OVERLAY.id())) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no local player or no CaptorMount vehicle, the overlay is left to draw as normal.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20202_() instanceof CaptorMount) event.setCanceled(true);
    }
}
