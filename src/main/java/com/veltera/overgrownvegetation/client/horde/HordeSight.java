package com.veltera.overgrownvegetation.client.horde;

import com.veltera.overgrownvegetation.client.CorruptionAtmosphere;
import com.veltera.overgrownvegetation.network.HordeSightPayload;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * Reports the client's visible distance in blocks to the server.
 *
 * <p>The value is the render distance, capped by the terrain fog when that fog is active. It is checked
 * periodically and only sent when it has changed enough.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HordeSight {

    /** Ticks between checks. */
    private static final int CHECK_TICKS = 10;
    /**
     * Smallest change in blocks that is sent again.
     */
    private static final int MIN_CHANGE = 4;

    /**
     * -1 means nothing has been sent, which forces the next check to send.
     */
    private static int lastSent = -1;
    private static int ticks;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // ticks keeps counting while disconnected; only lastSent is reset.
        if (minecraft.player == null || minecraft.level == null || minecraft.getConnection() == null) {
            // Not connected: send again on the next connection.
            lastSent = -1;
            return;
        }
        // Checks every 10 client ticks, half a second at 20 ticks per second.
        if (++ticks < CHECK_TICKS) {
            return;
        }
        ticks = 0;
        int sight = sight(minecraft.options.getEffectiveRenderDistance(), CorruptionAtmosphere.terrainFogFar());
        // After 192, a reading of 190 is not sent, but 188 is.
        if (lastSent >= 0 && Math.abs(sight - lastSent) < MIN_CHANGE) {
            return;
        }
        PacketDistributor.sendToServer(new HordeSightPayload(sight));
        lastSent = sight;
    }

    /** Forgets the last sent value so the next connection gets a fresh report. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        lastSent = -1;
    }

    /** Render distance in blocks, capped by the fog distance when it is positive, rounded up. */
    static int sight(int renderDistance, float fogFar) {
        double visible = renderDistance * 16.0;
        // Fog at zero or below counts as inactive; 12 chunks with fog at 100.4 gives 101, and with
        // no fog gives 192.
        if (fogFar > 0) {
            visible = Math.min(visible, fogFar);
        }
        return (int) Math.ceil(visible);
    }

    private HordeSight() {
    }
}
