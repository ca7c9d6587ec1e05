/*
 * Computes the water shader's lighting uniforms on every call to `upload`: the specular light's
 * direction, colour and strength; sky, fog and cloud reflection colours; wave and ripple
 * parameters; and rain strength. Both computing blocks run only when fancy water is on, a level
 * exists and the terrain shader is supported. Otherwise the neutral defaults declared before them
 * are sent unchanged. `shaderWater` records which case the last call took, for other code to read.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;
import com.veltera.overgrownvegetation.client.sky.VoxelClouds;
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
 * 水のシェーダーに、太陽/月の照り返し・空と雲の映り込み・波・雨の値を渡す。
 */
final class WaterGlint {
    /** 空の色を受け取る作業用の配列。 */
    private static final float[] TINT = new float[3];

    /** 照り返しの色の彩度を強める倍率。 */
    private static final float TINT_BOOST = 2f;

    /** 水のシェーダーに値を渡しているか。 */
    private static boolean shaderWater;

    /** 雨のしずくの量。 */
    static final float RAIN_DROPS = 1.4f;
    /** 雨の輪の広がる速さ。 */
    static final float RAIN_RING_SPEED = 1.0f;
    /** 雨で水面を暗くする度合い。 */
    static final float RAIN_DARKEN = 0.12f;
    /** 雨で波を強める割合。 */
    static final float RAIN_WAVE = 0.6f;

    static final float WAVE = 0.08f;
    /** 空の映り込みの強さ。 */
    static final float REFLECT = 0.85f;

    /** 雲の底の映り込みの強さ。 */
    static final float CLOUD_REFLECT = 0.90f;

    private WaterGlint() {}

    static void upload(boolean fancy) {
        fancy = fancy && VisualQuality.waterLife();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        AtmosphereLife.WaterGlintParams params = DesignData.atmosphere().waterGlint();
        // Neutral defaults: light straight up, white, zero strength, so the specular term adds
        // nothing when the effect is off.
        float lx = 0f, ly = 1f, lz = 0f;
        float sr = 1f, sg = 1f, sb = 1f;
        float ripple = params.ripple();
        float waveTime = 0f;
        float originX = 0f, originZ = 0f;
        float strength = 0f;
        if (fancy && level != null && !SodiumTerrain.unsupported()) {
            float pt = mc.getPartialTick();
            Vec3 sun = SunLight.sunDirection(level, pt);
            float rain = level.m_46722_(pt);
            // 太陽の高さで昼と夜の強さを決める。夜は太陽の逆向き(月)を照り返しの向きにする。
            float dayness = SunLight.smooth(Mth.m_14036_(((float) sun.f_82480_ + 0.02f) / 0.08f, 0f, 1f));
            float nightness = SunLight.smooth(Mth.m_14036_(((float) -sun.f_82480_ - 0.02f) / 0.08f, 0f, 1f));
            Vec3 mirror = (dayness > 0f || nightness <= 0f) ? sun : sun.m_82490_(-1);
            lx = (float) mirror.f_82479_;
            ly = (float) mirror.f_82480_;
            lz = (float) mirror.f_82481_;
            if (dayness > 0f) {
                // 昼: 太陽の向きの空の色を、彩度を強めて使う
                SunLight.skyTint(level, sun, pt, TINT);
                // The channels are pushed away from a luma-weighted grey by a factor of two, and
                // negative results are clamped to 0. For example, tint (0.8, 0.6, 0.4) has grey
                // 0.637, which gives roughly (0.963, 0.563, 0.163).
                float gray = 0.299f * TINT[0] + 0.587f * TINT[1] + 0.114f * TINT[2];
                sr = Math.max(0f, gray + (TINT[0] - gray) * TINT_BOOST);
                sg = Math.max(0f, gray + (TINT[1] - gray) * TINT_BOOST);
                sb = Math.max(0f, gray + (TINT[2] - gray) * TINT_BOOST);
                strength = params.sunSpecular() * dayness;
            } else {
                // 夜: 月の色。強さは月齢で抑える
                float[] moon = params.moonColor();
                sr = moon[0];
                sg = moon[1];
                sb = moon[2];
                strength = params.moonSpecular() * nightness * level.m_46940_();
            }
            // Strength and ripple are each scaled by a factor taken from the rain level, between 1
            // and the design parameter for rain.
            strength *= Mth.m_14179_(rain, 1f, params.rainDim());
            ripple *= Mth.m_14179_(rain, 1f, params.rainRipple());
            waveTime = (float) (Atmosphere.time(pt) / 20.0 % 600.0);
            Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
            // The horizontal origin is reduced with period 1024, and the eye height below with
            // period 1, so the floats sent to the shader stay small.
            originX = (float) Mth.m_14109_(eye.f_82479_, 1024.0);
            originZ = (float) Mth.m_14109_(eye.f_82481_, 1024.0);
        }
        float bodyMix = 0f, wave = 0f, eyeFracY = 0f;
        float surfaceR = 0.5f, surfaceG = 0.7f, surfaceB = 1.0f;
        float tintR = 0.7f, tintG = 0.8f, tintB = 1.0f;
        // 水に映す雲の底の色
        float cloudR = 0.8f, cloudG = 0.8f, cloudB = 0.85f, cloudWeight = 0f;
        float rainBase = 0f;
        // Uses the same condition as both computing blocks, so `shaderWater()` reports whether
        // real values, not defaults, were sent.
        shaderWater = fancy && level != null && !SodiumTerrain.unsupported();
        if (fancy && level != null && !SodiumTerrain.unsupported()) {
            float pt = mc.getPartialTick();
            Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
            // カメラの位置の空の色
            Vec3 skyColor = level.m_171660_(eye, pt);
            surfaceR = (float) skyColor.f_82479_;
            surfaceG = (float) skyColor.f_82480_;
            surfaceB = (float) skyColor.f_82481_;
            // 今の霧の色
            float[] fog = RenderSystem.getShaderFogColor();
            tintR = fog[0];
            tintG = fog[1];
            tintB = fog[2];
            bodyMix = REFLECT;
            BlockPos camPos = BlockPos.m_274446_(eye);
            // Only biomes whose precipitation at the camera is rain give a nonzero rainBase, so
            // snowy or dry biomes get no rain ripples or extra waves.
            float bioRain = level.m_204166_(camPos).m_203334_().m_264600_(camPos) == Biome.Precipitation.RAIN
                    ? 1f
                    : 0f;
            rainBase = bioRain != 0f ? level.m_46722_(pt) : 0f;
            // カメラの高さの端数と、雨で強まる波の大きさ
            eyeFracY = (float) Mth.m_14109_(eye.f_82480_, 1.0);
            // Rain adds up to 60% to the wave size; at full rain this is 0.08 × 1.6 = 0.128.
            wave = WAVE * (1f + RAIN_WAVE * rainBase);
            // The cloud reflection weight is nonzero only while the voxel clouds are active;
            // otherwise it stays 0 and the default grey is sent.
            if (VoxelClouds.isActive()) {
                Vec3 under = VoxelClouds.undersideColor(level, pt);
                cloudR = (float) under.f_82479_;
                cloudG = (float) under.f_82480_;
                cloudB = (float) under.f_82481_;
                cloudWeight = CLOUD_REFLECT;
            }
        }
        ShaderInstance water = GameRenderer.m_172649_();
        // All uniforms are written on every call, defaults included, so values from an earlier
        // frame never linger when the effect turns off.
        if (water != null) {
            water.m_173356_("OvWaterSpec").m_5805_(lx, ly, lz, strength);
            water.m_173356_("OvWaterSpecB").m_5805_(sr, sg, sb, params.shininess());
            water.m_173356_("OvWaterSpecC").m_5805_(ripple, waveTime, originX, originZ);
            water.m_173356_("OvWaterSky").m_5805_(surfaceR, surfaceG, surfaceB, bodyMix);
            water.m_173356_("OvWaterSkyB").m_5805_(tintR, tintG, tintB, cloudWeight);
            water.m_173356_("OvWaterSkyC").m_5805_(cloudR, cloudG, cloudB, 0f);
            water.m_173356_("OvWave").m_5805_(originX, originZ, eyeFracY, wave);
            water.m_173356_("OvWaveB").m_5805_(waveTime, 0f, 0f, 0f);
            water.m_173356_("OvRain").m_5805_(rainBase, RAIN_DROPS, RAIN_RING_SPEED, RAIN_DARKEN);
        }
    }

    /** 最後のアップロードで水のシェーダーに値を渡したか。 */
    static boolean shaderWater() {
        return shaderWater;
    }
}
