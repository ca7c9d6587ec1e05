package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.atmosphere.sound.WindSoundModel;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.util.Mth;

/**
 * A single smoothed wind gate driven by the {@link WindSoundModel}: the louder of
 * its near and far levels, eased with separate rise and fall times.
 */
public final class WindGate {
    private static WindSoundModel model;
    private static float gate;
    private static float prevGate;

    private WindGate() {
    }

    /** Sample the sound model at the given position and ease the gate toward it. */
    static void tick(double camX, double camY, double camZ) {
        AtmosphereTable at = DesignData.atmosphere();
        if (model == null) {
            // Built once; a later change to calmThreshold does not reach the existing model.
            model = new WindSoundModel(at.sound().calmThreshold());
        }
        AtmosphereTable.SwayParams sway = at.sway();
        // Kept for value(), which interpolates between the last two ticks.
        prevGate = gate;
        model.compute(Wind.current(), camX, camY, camZ);
        float target = (float) Mth.m_14008_(Math.max(model.nearLevel, model.farLevel)
                        / sway.gateFullLevel(), 0, 1);
        // Smoothstep.
        target = target * target * (3 - 2 * target);
        float seconds = target > gate ? sway.riseSeconds() : sway.fallSeconds();
        // Moves 1/(seconds * 20) of the gap per tick: riseSeconds 2 gives 1/40. min(1) stops short
        // times, including 0, from overshooting.
        gate += (target - gate) * Math.min(1f, 1f / (seconds * 20f));
        // Snaps the slow tail to exactly zero once the target has dropped to zero.
        if (gate < 0.002f && target == 0f) {
            gate = 0f;
        }
    }

    /** Reset the gate to zero. */
    static void clear() {
        gate = 0f;
        prevGate = 0f;
    }

    /** The gate interpolated between the last two samples. */
    public static float value(float partialTick) {
        return Mth.m_14179_(partialTick, prevGate, gate);
    }

}
