/*
 * Keeps the client's copy of the current world event from server payloads and derives its kind,
 * progress and length from it. accept() stores each payload and calls changeListener only when
 * kind or start changes. A debug override, when set, takes precedence over the payload in
 * received(), kind(), progress() and lengthTicks(). Logging out resets the payload, received flag
 * and override.
 */
package com.veltera.overgrownvegetation.client.worldevent;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.WorldEventPayload;
import com.veltera.overgrownvegetation.worldevent.WorldEventKind;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class WorldEventClient {
    private WorldEventClient() {
    }

    private static WorldEventPayload last = WorldEventPayload.NONE;
    private static boolean received;

    public static void accept(WorldEventPayload payload) {
        // A payload with the same kind and start but a new end updates last without notifying the
        // listener.
        boolean changed = payload.kind() != last.kind() || payload.start() != last.start();
        last = payload;
        received = true;
        if (changed) {
            changeListener.accept(payload);
        }
    }

    public static boolean received() {
        // An active override counts as received even before any payload arrives.
        return received || overrideKind != null;
    }

    public static @Nullable WorldEventKind kind() {
        if (overrideKind != null) {
            return overrideKind;
        }
        return last.eventKind();
    }

    public static boolean is(WorldEventKind kind) {
        return kind() == kind;
    }

    public static float progress(float partialTick) {
        if (overrideKind != null) {
            return overrideProgress;
        }
        long length = last.end() - last.start();
        if (last.eventKind() == null || length <= 0) {
            return 0.0F;
        }
        // Example: start 1000, end 3000 and day time 2000 give 0.5; values outside the window
        // clamp to 0 or 1.
        return (float) Math.max(0.0, Math.min(1.0, (double) (clientDayTime() + partialTick - last.start()) / length));
    }

    public static float elapsedTicks(float partialTick) {
        // Example: progress 0.5 over a 2000-tick event gives 1000.
        return progress(partialTick) * lengthTicks();
    }

    public static long lengthTicks() {
        if (overrideKind != null) {
            return DesignData.worldEvents().spec(overrideKind).length();
        }
        // A negative span counts as 0.
        return last.eventKind() != null ? Math.max(0, last.end() - last.start()) : 0;
    }

    private static long clientDayTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level, the day time carried in the last payload stands in.
        return level != null ? level.m_46468_() : last.dayTime();
    }

    private static @Nullable WorldEventKind overrideKind;
    private static float overrideProgress;

    /**
     * volatile so a listener set from another thread is seen by the thread calling accept.
     */
    public static volatile Consumer<WorldEventPayload> changeListener = payload -> {
    };

    public static void debugOverride(WorldEventKind kind, float progress) {
        overrideKind = kind;
        // Progress is clamped to 0 to 1.
        overrideProgress = Math.max(0.0F, Math.min(1.0F, progress));
    }

    public static void clearDebugOverride() {
        overrideKind = null;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // changeListener is left in place across logouts.
        last = WorldEventPayload.NONE;
        received = false;
        overrideKind = null;
    }
}
