/*
 * Holds a single client-side earthquake shake. onPayload takes its timeline and epicentre from the
 * server, and each client tick then advances it until the pre, form and fade phases have all
 * passed. All state is static and shared by the tick handler and shakeIntensity. A later payload
 * overwrites the current quake, and clear or logging out stops it. shakeIntensity combines the
 * time envelope with horizontal distance from the epicentre to give a per-frame amplitude.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.network.EarthquakeShakePayload;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-driven earthquake camera shake envelope. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientEarthquake {

    /**
     * Caps the form-phase ramp: progress reaches 1 after at most this many ticks, so a 600-tick
     * form phase spends its last 300 ticks at progress 1.
     */
    private static final double RAMP_TICKS = 300D;

    private static boolean active;
    private static double x;
    private static double y;
    private static double z;
    /**
     * Ticks since the quake began, seeded from the payload so the envelope can start partway
     * through; a double so shakeIntensity can add the partial tick.
     */
    private static double elapsed;
    private static int preTicks;
    private static int formTicks;
    private static int fadeTicks;
    private static float maxIntensity;
    private static int radius;

    private ClientEarthquake() {
    }

    public static void onPayload(EarthquakeShakePayload payload) {
        x = payload.x();
        y = payload.y();
        z = payload.z();
        elapsed = payload.elapsed();
        preTicks = payload.preTicks();
        formTicks = payload.formTicks();
        fadeTicks = payload.fadeTicks();
        maxIntensity = payload.intensity();
        // At least 1, so the distance / radius division in shakeIntensity never divides by zero.
        radius = Math.max(1, payload.radius());
        // A payload with zero intensity, or one already past all three phases, leaves the shake
        // inactive.
        active = maxIntensity > 0.0F && elapsed < totalTicks();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            clear();
            return;
        }
        // When this check holds the tick is skipped without clearing, so elapsed simply stops
        // advancing.
        if (Minecraft.m_91087_().m_91104_()) {
            return;
        }
        elapsed++;
        if (elapsed >= totalTicks()) {
            clear();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static void clear() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    private static int totalTicks() {
        return preTicks + formTicks + fadeTicks;
    }

    /** Shake amplitude at a world position and frame time. */
    public static float shakeIntensity(double worldX, double worldZ, float partialTick) {
        if (!active) {
            return 0.0F;
        }
        // Envelope example with pre 100, form 600 and fade 200: full 50 gives 0.3 * 0.5 = 0.15,
        // full 250 gives form progress 150 / 300 = 0.5, and full 800 gives fade progress 0.5 and
        // envelope 0.5.
        double full = elapsed + partialTick;
        double envelope;
        double ramp = Math.min(formTicks, RAMP_TICKS);
        if (full < preTicks) {
            envelope = preTicks <= 0 ? 0.3D : 0.3D * (full / preTicks);
        } else if (full < preTicks + formTicks) {
            double progress = ramp <= 0.0D ? 1.0D : Math.min(1.0D, (full - preTicks) / ramp);
            envelope = Mth.m_14139_(progress, 0.3D, 1.0D);
        } else {
            double progress = fadeTicks <= 0 ? 1.0D : (full - preTicks - formTicks) / fadeTicks;
            envelope = Math.max(0.0D, 1.0D - progress);
        }
        double value = envelope * maxIntensity;

        double dx = worldX - x;
        double dz = worldZ - z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // This is 1.15 at the epicentre and 0.15 at the radius before the 0.3 and 1.0 bounds below
        // are applied; with radius 100, a point 65 blocks away gets 0.5.
        double proximity = 1.15D - distance / radius;
        proximity = Mth.m_14008_(proximity, 0.3D, 1.0D);

        return (float) (value * proximity);
    }
}
