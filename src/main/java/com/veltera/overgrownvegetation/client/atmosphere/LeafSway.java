package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Leaf sway: a CPU mirror of the sway displacement, and the uniforms that drive
 * it in the leaf shaders.
 */
public final class LeafSway {
    /** Value sent in OvCurrent.z. */
    static final float CURRENT_LEAN = 0.2f;

    private static final double TWO_PI = Math.PI * 2;
    /** 4 gusts × 8 floats, filled by {@link GustField#fillGusts}. */
    private static final float[] GUSTS = new float[32];
    /**
     * Scratch for wind.velocity. It is overwritten on every call to displacement(), so callers
     * must not rely on its contents afterwards.
     */
    private static final double[] PUSH = new double[2];

    /** Authored sway amount, scaled by the wind gate. */
    public static float amount(float partialTick) {
        return DesignData.atmosphere().sway().amount() * WindGate.value(partialTick);
    }

    /**
     * Sway offset of a leaf at a world position and time, multiplied by
     * {@code scale} and written to {@code out} as x, y, z.
     */
    public static void displacement(double x, double y, double z, double time, float scale, double[] out) {
        // A non-positive scale writes a zero offset and skips all wind lookups. In every case out
        // needs room for three values.
        if (scale <= 0f) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            return;
        }
        var sway = DesignData.atmosphere().sway();
        var wind = Wind.current();
        double s = wind.strength(x, z, time);
        // Local wind direction; falls back to the wind's own direction when the
        // local velocity is close to zero.
        wind.velocity(x, z, time, PUSH);
        double pLen = Math.sqrt(PUSH[0] * PUSH[0] + PUSH[1] * PUSH[1]);
        // The 1e-4 threshold stops a near-zero velocity from being divided by its own tiny length.
        double nx = pLen > 1e-4 ? PUSH[0] / pLen : wind.dirX();
        double nz = pLen > 1e-4 ? PUSH[1] / pLen : wind.dirZ();
        // Slow branch sway: two sines with a position-dependent phase.
        var t = time / 20.0;
        double g0 = 0.7 * Math.sin(TWO_PI / 4 * t + (x * 0.21 + z * 0.17 + y * 0.05))
                + 0.3 * Math.sin(3.8327430373795477 * t + (x * 0.21 + z * 0.17 + y * 0.05) * 1.7);
        // Fast flutter.
        double f0 = Math.sin(19.477874452256717 * t + (x * 0.9 + z * 0.7 + y * 0.8));
        double push = sway.push() * s + (sway.branchCalm() + sway.branchGust() * s) * g0;
        double flutter = sway.flutter() * s * f0;
        // Vertical bob follows both the branch sway and the flutter.
        double w = 0.004 + 0.02 * s;
        double lean = w * 0.5 * g0 + 0.6 * flutter;
        // Push along the wind, flutter across it.
        out[0] = (nx * push - nz * flutter) * scale;
        out[1] = lean * scale;
        out[2] = (nz * push + nx * flutter) * scale;
    }

    /** Uploads the sway uniforms to each of the two leaf shaders that is loaded. */
    static void upload(RenderLevelStageEvent event, boolean fringeLive) {
        // When off, the uniforms are still written with zero or off values rather than skipped.
        boolean on = fringeLive && VisualQuality.leafSway();
        var leaves = GameRenderer.m_172643_();
        var branches = GameRenderer.m_172646_();
        float pt = event.getPartialTick();
        float amt = on ? amount(pt) : 0f;
        if (leaves != null) {
            update(event, leaves, amt, pt, on);
        }
        if (branches != null) {
            update(event, branches, amt, pt, on);
        }
    }

    private static void update(RenderLevelStageEvent event, ShaderInstance shader, float amt, float pt, boolean on) {
        AtmosphereTable.SwayParams sway = DesignData.atmosphere().sway();
        Vec3 eye = event.getCamera().m_90583_();
        double time = Atmosphere.time(pt);
        double t = time / 20.0;
        // These are uploaded before the amt check, so fringe, kelp and current stay live even when
        // the sway amount is zero.
        shader.m_173356_("OvSwayF").m_5805_(
                sway.fringeBend(),
                sway.fringeLift(),
                sway.kelpAmount(),
                on ? 1f : 0f);
        // Two kelp wave phases, offset by the camera position.
        double wave = wrap(TWO_PI * sway.kelpHz() * t + eye.f_82479_ * 0.31 + eye.f_82481_ * 0.23
                + eye.f_82480_ * 0.17);
        double wave2 = wrap(TWO_PI * sway.kelpHz() * 0.73 * t + eye.f_82479_ * 0.19 - eye.f_82481_ * 0.29
                + eye.f_82480_ * 0.11);
        shader.m_173356_("OvSwayW").m_5805_(
                (float) Math.sin(wave), (float) Math.cos(wave),
                (float) Math.sin(wave2), (float) Math.cos(wave2));
        // Water current: normalized direction scaled by its strength.
        double speedXZ = Math.sqrt(
                WaterCurrent.x() * WaterCurrent.x() + WaterCurrent.z() * WaterCurrent.z());
        // With no horizontal current the direction is undefined, so both components are sent as 0
        // instead of dividing by speedXZ.
        float inflow = on && speedXZ > 1e-6 ? WaterCurrent.strength01() : 0f;
        shader.m_173356_("OvCurrent").m_5805_(
                inflow > 0f ? (float) (WaterCurrent.x() / speedXZ) * inflow : 0f,
                inflow > 0f ? (float) (WaterCurrent.z() / speedXZ) * inflow : 0f,
                CURRENT_LEAN,
                0f);
        // Zero sway returns here, so OvSwayK, OvPhase, OvOsc, OvOsc2 and the gust uniforms are not
        // written and keep their last uploaded values.
        if (amt <= 0f) {
            // No sway: zero strength and amount.
            shader.m_173356_("OvBase").m_5805_(0f, 1f, 0f, 0f);
            return;
        }
        var field = GustField.INSTANCE;
        shader.m_173356_("OvBase").m_5805_(
                (float) field.calmStrength(),
                (float) field.dirX(),
                (float) field.dirZ(),
                amt);
        shader.m_173356_("OvSwayK").m_5805_(
                sway.push(),
                sway.branchCalm(),
                sway.branchGust(),
                sway.flutter());
        // Camera-position phases, wrapped to [0, 2π) so they stay precise as floats.
        shader.m_173356_("OvPhase").m_5805_(
                wrap(eye.f_82479_ * 0.13 + time * 0.031),
                wrap(eye.f_82481_ * 0.11 - time * 0.027),
                wrap(eye.f_82479_ * 0.21 + eye.f_82481_ * 0.17 + eye.f_82480_ * 0.05),
                wrap(eye.f_82479_ * 0.9 + eye.f_82481_ * 0.7 + eye.f_82480_ * 0.8));
        // The oscillators of displacement(), as sin/cos of wrapped phases.
        double slow = wrap(TWO_PI / 4 * t);
        double mid = wrap(3.8327430373795477 * t);
        double fast = wrap(19.477874452256717 * t);
        shader.m_173356_("OvOsc").m_5805_(
                (float) Math.sin(slow),
                (float) Math.cos(slow),
                (float) Math.sin(mid),
                (float) Math.cos(mid));
        shader.m_173356_("OvOsc2").m_5805_(
                (float) Math.sin(fast),
                (float) Math.cos(fast),
                0f, 0f);
        // Gust i occupies GUSTS[i*8 .. i*8+7]. The first four values go to OvGustA, the last four
        // to OvGustB.
        field.fillGusts(time, eye.f_82479_, eye.f_82481_, GUSTS);
        for (int i = 0; i < 4; i++) {
            int o = i * 8;
            shader.m_173356_("OvGustA" + i).m_5805_(GUSTS[o], GUSTS[o + 1], GUSTS[o + 2], GUSTS[o + 3]);
            // The last three values are kept at 0.5 or above.
            shader.m_173356_("OvGustB" + i).m_5805_(
                    GUSTS[o + 4],
                    Math.max(0.5f, GUSTS[o + 5]),
                    Math.max(0.5f, GUSTS[o + 6]),
                    Math.max(0.5f, GUSTS[o + 7]));
        }
    }

    /** Wraps an angle in radians to [0, 2π). */
    private static float wrap(double turns) {
        // Floor rounds toward negative infinity, so negative angles also land in range. For
        // example, 7.0 becomes about 0.717 and -1.0 becomes about 5.283.
        return (float) (turns - Math.floor(turns / TWO_PI) * TWO_PI);
    }

    private LeafSway() {}
}
