package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;
import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * The ground's wet surface: drives the {@code OvWet*} shader uniforms from an
 * open-sky wetness that rises and falls with the rain at the camera, the mist
 * fields' rain column ({@link MistFog#wetAfter}) and the forest's overgrownness.
 */
final class WetSheen {
    private static float openWet;
    private static long lastNanos;

    private WetSheen() {
    }

    /** The smoothed open-sky wetness. */
    static float openWet() {
        return openWet;
    }

    /**
     * Update the wetness state and upload the {@code OvWet*} uniforms for this frame.
     * {@code allowed} gates the wet effect; when it is off, or there is no level, the
     * uniforms get their dry values.
     */
    static void upload(boolean allowed) {
        // The quality setting can switch the effect off even when the caller allows it.
        allowed = allowed && VisualQuality.waterLife();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;

        float weight = 0f;
        float specular = 0f;
        float dirX = 0f;
        float dirY = 1f;
        float dirZ = 0f;
        float dirWeight = 0f;
        AtmosphereLife.WetParams wet = DesignData.atmosphere().wet();
        float overgrown = 0f; // also used after the branch below
        // Real-time delta in seconds, capped at one second.
        long now = System.nanoTime();
        // dt is 0 on the first call and capped at 1 s so a stall cannot jump the wetness.
        // lastNanos advances even when the effect is off, so re-enabling brings no large step.
        float dt = lastNanos == 0L ? 0f : Mth.m_14036_((now - lastNanos) / 1_000_000_000f, 0f, 1f);
        lastNanos = now;
        if (allowed && level != null && !SodiumTerrain.unsupported()) {
            float rain = level.m_46722_(1f);
            // Only count rain where the biome at the camera actually rains.
            BlockPos feet = mc.f_91063_.m_109153_().m_90588_();
            boolean rainsHere = rain > 0.01f && level.m_204166_(feet).m_203334_()
                    .m_264600_(feet) == Biome.Precipitation.RAIN;
            float target = rainsHere ? rain : 0f;
            // Moves at 1/rainWetIn or 1/rainWetOut per second toward target without passing it:
            // rainWetIn 30 and dt 0.05 add about 0.0017, reaching full wetness after 30 s. Outside
            // this branch openWet is held, not dried.
            openWet = target > openWet
                    ? Math.min(target, openWet + dt / wet.rainWetIn())
                    : Math.max(target, openWet - dt / wet.rainWetOut());

            overgrown = ForestPresence.overgrown();
            float column = MistFog.wetAfter(wet.minutes(), rain);
            // Open ground follows the smoothed open-sky wetness, overgrown ground the rain column.
            weight = Mth.m_14179_(overgrown, SunLight.smooth(openWet), column);
            Vec3 sun = SunLight.sunDirection(level, 1f);
            // Full daylight once the sun's y reaches 0.2; 0 at or below the horizon.
            float daylight = Mth.m_14036_((float) sun.f_82480_ / 0.2f, 0f, 1f);
            float open = 1f - rain;
            // The light direction leans toward the sun by daylight, less so in rain.
            dirWeight = daylight * open;
            // Up lerped toward the sun direction, normalized.
            Vec3 bent = new Vec3(0, 1, 0)
                    .m_165921_(sun, dirWeight).m_82541_();
            dirX = (float) bent.f_82479_;
            dirY = (float) bent.f_82480_;
            dirZ = (float) bent.f_82481_;
            // At night, daylight 0 still leaves 15% of the highlight.
            specular = Mth.m_14179_(overgrown, wet.rainWetSpecular(), wet.highlight())
                    * Mth.m_14179_(rain, 1f, wet.rainHighlight()) * Mth.m_14179_(daylight, 0.15f, 1f);
        }

        // Outside the branch overgrown stays 0, so the dry state still uploads 1 - rainWetDarken
        // here, alongside weight 0.
        float darken = Mth.m_14179_(overgrown, 1f - wet.rainWetDarken(), wet.groundDarken());

        // Upload to each of the three block shader programs that exists.
        for (ShaderInstance shader : new ShaderInstance[]{ GameRenderer.m_172640_(),
                GameRenderer.m_172646_(), GameRenderer.m_172643_() }) {
            // A program that is not loaded yet is skipped.
            if (shader == null) {
                continue;
            }
            shader.m_173356_("OvWet").m_5805_(weight, specular, darken, wet.sharpness());
            // Sky light levels run 0–15; dividing by 15 maps them to 0–1.
            shader.m_173356_("OvWetB").m_5805_(
                    Mth.m_14179_(overgrown, wet.rainWetSkyFrom() / 15f, 0.25f),
                    Mth.m_14179_(overgrown, wet.rainWetSkyTo() / 15f, 0.75f),
                    1f - overgrown,
                    Mth.m_14179_(overgrown, wet.rainWetSaturate(), 0f));
            // Light direction in xyz, its weight in w.
            shader.m_173356_("OvWetDir").m_5805_(dirX, dirY, dirZ, dirWeight);
            // max() keeps nearTo at least 0.1 above nearFrom.
            shader.m_173356_("OvWetView").m_5805_(wet.faceOn(), wet.fresnelPower(),
                    wet.nearFrom(),
                    Math.max(wet.nearFrom() + 0.1f, wet.nearTo()));
        }
    }
}
