/*
 * Changes client rendering around the Voramnes on the Forge event bus. Riders of a Voramnes that
 * hides its passengers are not rendered. While the local player rides any Voramnes, the fog closes
 * in to 3 blocks and turns a dark reddish brown.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.veltera.overgrownvegetation.entity.VoramnesEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VoramnesClientEvents {

    /**
     * Fog colour components on a 0 to 1 scale.
     */
    private static final float FOG_R = 0.20F;
    private static final float FOG_G = 0.07F;
    private static final float FOG_B = 0.05F;
    // Fog distance while swallowed.
    private static final float FOG_FAR = 3.0F;

    private VoramnesClientEvents() {
    }

    // Passengers of a Voramnes that hides them are not rendered.
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // The living entity's vehicle is checked, not the entity itself, so only riders are
        // hidden, and only while hidesPassengers returns true.
        if (event.getEntity().getVehicle() instanceof VoramnesEntity maw && maw.hidesPassengers()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (swallowed()) {
            event.setNearPlaneDistance(0.0F);
            event.setFarPlaneDistance(FOG_FAR);
            event.setFogShape(FogShape.SPHERE);
            // Forge applies the changed fog distances and shape only when this event is canceled,
            // so removing this line leaves normal fog.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // This colour event is not canceled, because setting the colour values is enough here.
        if (swallowed()) {
            event.setRed(FOG_R);
            event.setGreen(FOG_G);
            event.setBlue(FOG_B);
        }
    }

    // True while the local player rides a Voramnes.
    private static boolean swallowed() {
        Player player = Minecraft.getInstance().player;
        // A null player, as when no world is loaded, counts as not swallowed. This check ignores
        // hidesPassengers, so fog applies to any Voramnes ride.
        return player != null && player.getVehicle() instanceof VoramnesEntity;
    }
}
