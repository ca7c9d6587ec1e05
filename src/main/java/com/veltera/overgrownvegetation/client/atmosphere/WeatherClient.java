package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.network.CloudStrikePayload;
import com.veltera.overgrownvegetation.network.ForestLightningPayload;
import com.veltera.overgrownvegetation.network.WeatherPayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's view of the weather: the last received payload, or a debug
 * override in its place. Reset on logging out.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class WeatherClient {

    /**
     * NONE until the first payload arrives and again after logging out.
     */
    private static WeatherPayload last = WeatherPayload.NONE;
    private static boolean received;
    private static long lastTick;
    private static WeatherPayload override;

    /** Receives every forest lightning payload; does nothing until replaced. */
    public static volatile Consumer<ForestLightningPayload> lightningListener =
            payload -> {};

    public static void accept(WeatherPayload payload) {
        last = payload;
        received = true;
        // Stamped with the client level's own game time.
        Minecraft mc = Minecraft.m_91087_();
        // Stamped 0 when there is no client level.
        lastTick = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0;
    }

    /** Hands the payload to the lightning listener. */
    public static void acceptLightning(ForestLightningPayload payload) {
        lightningListener.accept(payload);
    }

    /** Receives every cloud strike payload; does nothing until replaced. */
    public static volatile Consumer<CloudStrikePayload> strikeListener =
            payload -> {};

    public static void acceptStrike(CloudStrikePayload payload) {
        strikeListener.accept(payload);
    }

    /** The values the reactive layers read, or the debug stand-ins. */
    private static WeatherPayload now() {
        // Read once into a local, so the null check and the return see the same value.
        WeatherPayload current = override;
        return current != null ? current : last;
    }

    public static boolean received() {
        // An active override counts as received, even before any payload.
        return override != null || received;
    }

    /** The client level's game time when the last payload arrived. */
    public static long lastTick() {
        return lastTick;
    }

    public static float fog() {
        return now().fog();
    }

    public static int fogKind() {
        return now().fogKind();
    }

    public static float calm() {
        return now().calm();
    }

    public static float gale() {
        return now().gale();
    }

    public static float stormAfter() {
        return now().stormAfter();
    }

    public static float thunder() {
        return now().thunder();
    }

    public static float preStorm() {
        return now().preStorm();
    }

    public static int ticksLeft() {
        return now().ticksLeft();
    }

    /** Debug stand-ins for every value the reactive layers read. */
    public static void debugOverride(float fog, float calm, float gale, float stormAfter,
            float thunder, float preStorm) {
        // The override always carries fogKind 0, ticksLeft 0 and 0 in its last field.
        override = new WeatherPayload(fog, (byte) 0, calm, gale, stormAfter, thunder, preStorm, 0, 0L);
    }

    public static void clearDebugOverride() {
        override = null;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        last = WeatherPayload.NONE;
        received = false;
        lastTick = 0L;
        override = null;
    }

    private WeatherClient() {
    }
}
