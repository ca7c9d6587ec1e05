/*
 * Draws thin cirrus layers as a flat square grid mesh that shader uniforms lift to a layer height,
 * scroll and light. The upper layer always uses the design height. A second layer is drawn only
 * when SkyDev.midCirrus is positive. Strength, height, wind scale and amount come from
 * DesignData.sky(), and a negative amount switches to a per-day value from a hash of the day
 * number, blended across day boundaries. The mesh is built on the first draw into one static VBO
 * shared by both layers. Any RuntimeException while drawing sets broken, which stops all later
 * cirrus drawing in the session.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.atmosphere.DenseFog;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.sky.CloudField;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** 巻雲: 空の広い範囲に薄い雲の層を描く。sky.cirrus > 0 のときだけ描く。 */
public final class Cirrus {

    static final float HEIGHT = 3500.0f;
    /**
     * Half the width of the square mesh, so it spans -13000 to 13000 in x and z around the
     * camera-relative origin.
     */
    static final float RADIUS = 13000.0f;
    /**
     * Cells per side: 32 by 32 gives 1024 quads and 4096 vertices.
     */
    static final int GRID = 32;

    /** 積雲の流れに対する巻雲の移動の倍率。 */
    static final double WIND_SCALE = 1.0;
    /** 巻雲の流れを積雲の向きから回す角度(ラジアン)。 */
    static final double WIND_TURN = Math.toRadians(20.0);
    /**
     * Field offsets are wrapped into [0, 65536) before going to float uniforms, so large times
     * don't cost float precision.
     */
    static final double PERIOD = 65536.0;

    /**
     * Built lazily by build() and reused by every layer and frame.
     */
    private static VertexBuffer vbo;
    /**
     * Once set, it is never cleared by the shown code, so drawLayer returns early for the rest of
     * the session.
     */
    private static boolean broken;

    /** 巻雲の層の高さ。 */
    static float height() {
        return DesignData.sky().cirrusHeight;
    }

    /** 巻雲の風スケール(設計書から、上限1.5)。 */
    static double windScale() {
        // Caps the design value; for example, 2.0 becomes 1.5, while 0.8 stays 0.8.
        return Math.min(1.5, DesignData.sky().cirrusWindScale);
    }

    /** 空全体の巻雲強度。 */
    static float strength() {
        return DesignData.sky().cirrus;
    }

    /** 巻雲の雲量(0-1)。設計値が負なら日ごとの値を日の境目でなめらかにつなぐ。 */
    static float amount(ClientLevel level) {
        double s = DesignData.sky().cirrusAmount;
        // A non-negative design value is used as-is; only negative values select the per-day mode.
        if (s >= 0.0) {
            return (float) s;
        }
        // Shifting by 6000 before dividing by 24000 puts the day boundary where the value from
        // m_46468_ plus 6000 is a multiple of 24000. frac is the position within that day.
        double dayPos = (level.m_46468_() + 6000.0) / 24000.0;
        long day = Mth.m_14107_(dayPos);
        double frac = dayPos - day;
        // The blend window is a quarter day centred on each boundary. Here the weight runs from
        // 0.5 to 1 toward the current day, and before the boundary (frac > 0.875) it runs from 0
        // to 0.5 toward the next day. Both sides therefore pass m_14179_ weight 0.5 at the
        // boundary and meet without a jump.
        if (frac < 0.125) {
            return Mth.m_14179_(smooth((float) (0.5 + frac / 0.25)),
                    dayAmount(day - 1), dayAmount(day));
        }
        if (frac > 0.875) {
            return Mth.m_14179_(smooth((float) ((frac - 0.875) / 0.25)),
                    dayAmount(day), dayAmount(day + 1));
        }
        return dayAmount(day);
    }

    /** 日ごとの雲量(0-1): 晴れ混じりで強弱が広い。 */
    private static float dayAmount(long day) {
        // Mixes the day number into 64 well-spread bits with fixed constants, so every client
        // computes the same amount for the same day.
        long h = (day * -7046029254386353131L) + 203054106L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h = h ^ (h >>> 31);
        // a comes from the top 24 bits and b from bits 16 to 39, each scaled into [0, 1).
        float a = (h >>> 40) / 16777216.0f;
        float b = ((h >>> 16) & 0xFFFFFFL) / 16777216.0f;
        // a picks a bucket: about 30% of days are clear (0), 35% fall in [0.25, 0.45), 25% in
        // [0.45, 0.70), and 10% in [0.70, 0.90). b spreads the value within the bucket.
        if (a < 0.30f) {
            return 0.0f;
        }
        if (a < 0.65f) {
            return 0.25f + 0.20f * b;
        }
        if (a < 0.90f) {
            return 0.45f + 0.25f * b;
        }
        return 0.70f + 0.20f * b;
    }

    private static float smooth(float t) {
        // Smoothstep maps 0 to 0, 0.5 to 0.5 and 1 to 1, with a flat slope at both ends.
        return t * t * (3.0f - 2.0f * t);
    }

    /** 上層と、設定があれば中層を描く。 */
    static void draw(ClientLevel level, float partialTick, Matrix4f modelView, Matrix4f projection,
                     double camX, double camY, double camZ, boolean reversedZ, float alphaThreshold) {
        // The upper layer gets no flow shift.
        drawLayer(level, partialTick, modelView, projection, camX, camY, camZ, reversedZ, alphaThreshold,
                height(), 0.0);
        // 中層は SkyDev.midCirrus > 0 のときだけ、その高さに描く。
        if (SkyDev.midCirrus > 0.0f) {
            // midShift is added only to the field's x coordinate in drawLayer, so the two layers
            // don't show the same pattern.
            drawLayer(level, partialTick, modelView, projection, camX, camY, camZ, reversedZ, alphaThreshold,
                    SkyDev.midCirrus, SkyDev.midShift);
        }
    }

    /** 巻雲の1枚ぶんを描く(層高と流れのずらしを指定)。上層・中層の描画本体。 */
    private static void drawLayer(ClientLevel level, float partialTick, Matrix4f modelView, Matrix4f projection,
                                  double camX, double camY, double camZ, boolean reversedZ, float alphaThreshold,
                                  float layerHeight, double timeOffset) {
        ShaderInstance inst = SkyShaders.cirrus();
        float ex = strength();
        // Checked before any GL work, so a missing shader or zero strength costs nothing.
        if (broken || inst == null || ex <= 0.0f) {
            return;
        }
        // A non-negative SkyDev.cirrusAmount overrides both design and per-day amounts.
        float open = SkyDev.cirrusAmount >= 0.0f ? SkyDev.cirrusAmount : amount(level);
        // カメラが層の高さに近いほど薄くする。
        float heightFade = SunLight.smooth(Mth.m_14036_(
                (float) (Math.abs(camY - layerHeight) / 60.0), 0.0f, 1.0f));
        float combined = ex * heightFade * (1.0f - DenseFog.skyFillPublic());
        // Skips near-invisible layers; the 0.001 margin also avoids the VBO build while the layer
        // stays invisible.
        if (open <= 0.001f || combined <= 0.001f) {
            return;
        }
        try {
            // Built inside the try, so a failing build also sets broken.
            if (vbo == null) {
                build();
            }

            double time = level.m_46467_() + partialTick;
            // 積雲の流れを windScale() 倍し、WIND_TURN だけ回した向きへ流す。
            double velCos = Math.cos(WIND_TURN);
            double velSin = Math.sin(WIND_TURN);
            // The base flow direction (0.046, 0.019) is rotated by WIND_TURN. Only its normalized
            // form reaches the shader, in Field's last two components.
            double vx = 0.046 * velCos - 0.019 * velSin;
            double vz = 0.046 * velSin + 0.019 * velCos;
            // Cumulative cloud offsets are scaled, rotated by WIND_TURN, and then subtracted from
            // the camera position to give the field coordinate.
            double cx = CloudField.offsetX(time) * windScale();
            double cz = CloudField.offsetZ(time) * windScale();
            // 層ごとのずらしは x 方向に足す。
            double fx = camX - (cx * velCos - cz * velSin) + timeOffset;
            double fz = camZ - (cx * velSin + cz * velCos);

            // The length equals that of (0.046, 0.019), since rotation keeps length, so it is
            // never zero.
            double len = Math.sqrt(vx * vx + vz * vz);
            Vec3 ac = VoxelClouds.cloudColor(level, partialTick, level.m_104808_(partialTick));
            Vec3 skyCol = level.m_171660_(new Vec3(camX, camY, camZ), partialTick);
            Vec3 sunRaw = SunLight.sunDirection(level, partialTick);
            // With the sun below the horizon, the direction is mirrored upward and the air colour
            // replaces the sunlight tint.
            boolean flipped = sunRaw.f_82480_ < 0.0;
            Vec3 sunDir = flipped ? sunRaw.m_82490_(-1.0) : sunRaw;
            float lightK = SunLight.lightStrength(level, sunDir, partialTick);
            // red is 0 when flipped. Otherwise it is 1 minus the smoothed sun height over 0.35, so
            // a sun at y = 0 gives 1 and y ≥ 0.35 gives 0.
            float red = flipped ? 0.0f : (1.0f - SunLight.smooth(
                    Mth.m_14036_((float) sunRaw.f_82480_ / 0.35f, 0.0f, 1.0f)));
            // 日が低いほど日差しを赤く。太陽が地平の下なら空気の色を使う。
            float[] sky = new float[3];
            if (flipped) {
                SunLight.airColor(level, sunDir, partialTick, sky);
            }
            float scR = flipped ? sky[0] : 1.0f;
            float scG = flipped ? sky[1] : Mth.m_14179_(red, 0.97f, 0.62f);
            float scB = flipped ? sky[2] : Mth.m_14179_(red, 0.90f, 0.35f);
            // The result may be null; Glow is then zeroed below rather than left at a stale value.
            float[] mp = level.m_104583_().m_7518_(level.m_46942_(partialTick), partialTick);
            float interior = CloudInterior.amount(partialTick);

            // Lifts the y = 0 mesh to the layer height, measured from the camera.
            inst.m_173356_("Offset").m_5889_(0.0f, (float) (layerHeight - camY), 0.0f);
            // The second component's sign follows reversedZ: +1 when reversed and -1 otherwise.
            inst.m_173356_("Split").m_5805_(alphaThreshold, reversedZ ? 1.0f : -1.0f,
                    64.0f, 28000.0f);
            // 曲率は SkyDev.cirrusCurve() が正のときだけ効かせる。
            float curve = SkyDev.cirrusCurve();
            // Curvature stays off (zeros) unless curve is positive, which also keeps 0.5 / curve
            // away from division by zero; for example, curve 0.25 sends 2.0.
            inst.m_173356_("Curve").m_5805_(
                    curve > 0.0f ? 1.0f : 0.0f,
                    1200.0f,
                    curve > 0.0f ? 0.5f / curve : 0.0f,
                    0.0f);
            // Wraps toward [0, PERIOD); for example, fx = -10 gives -10 + 65536 = 65526.
            inst.m_173356_("Field").m_5805_((float) (fx - Math.floor(fx / PERIOD) * PERIOD),
                    (float) (fz - Math.floor(fz / PERIOD) * PERIOD),
                    (float) (vx / len), (float) (vz / len));
            inst.m_173356_("CloudColor").m_5805_((float) ac.f_82479_, (float) ac.f_82480_,
                    (float) ac.f_82481_, 1.0f);
            inst.m_173356_("SunDir").m_5805_((float) sunDir.f_82479_, (float) sunDir.f_82480_,
                    (float) sunDir.f_82481_, lightK);
            inst.m_173356_("SunColor").m_5805_(scR, scG, scB, 1.0f);
            inst.m_173356_("SkyColor").m_5805_((float) skyCol.f_82479_, (float) skyCol.f_82480_,
                    (float) skyCol.f_82481_, 1.0f);
            // 太陽方向の水平成分(x, z)。
            inst.m_173356_("SunFlat").m_5805_((float) sunRaw.f_82479_, (float) sunRaw.f_82481_,
                    0.0f, 0.0f);
            if (mp != null) {
                inst.m_173356_("Glow").m_5805_(mp[0], mp[1], mp[2], mp[3]);
            } else {
                inst.m_173356_("Glow").m_5805_(0.0f, 0.0f, 0.0f, 0.0f);
            }
            // The third component maps interior 0.1 to 0, 0.35 to 0.5, and 0.6 or more to 1.
            inst.m_173356_("Cirrus").m_5805_(open, combined,
                    Mth.m_14036_((interior - 0.1f) / 0.5f, 0.0f, 1.0f),
                    VoxelClouds.roughness(level, partialTick));

            // The layer is depth-tested but writes no depth. Culling is off so the flat grid draws
            // from either side.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            vbo.m_85921_();
            vbo.m_253207_(modelView, projection, inst);
            VertexBuffer.m_85931_();
            // Afterwards cull, depth writes and blend are set to fixed states, not restored to
            // whatever they were before.
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        } catch (RuntimeException e) {
            // Both layers share this flag, so a failure in either stops both.
            broken = true;
            OvergrownVegetation.LOGGER.error("巻雲で例外が出たので、このセッションでは描かない", e);
        }
    }

    private static void build() {
        BufferBuilder buf = PortRender.acquireBuilder(49216);
        try {
            BufferBuilder b = PortRender.begin(buf, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85814_);
            // 26000 / 32 = 812.5 units per cell.
            float cell = (RADIUS * 2.0f) / GRID;
            for (int iz = 0; iz < GRID; iz++) {
                for (int ix = 0; ix < GRID; ix++) {
                    float x0 = -RADIUS + ix * cell;
                    float z0 = -RADIUS + iz * cell;
                    // Each cell emits its four corners at y = 0, walking z first and then x, as
                    // one quad.
                    b.m_5483_(x0, 0.0, z0).m_5752_();
                    b.m_5483_(x0, 0.0, z0 + cell).m_5752_();
                    b.m_5483_(x0 + cell, 0.0, z0 + cell).m_5752_();
                    b.m_5483_(x0 + cell, 0.0, z0).m_5752_();
                }
            }
            BufferBuilder.RenderedBuffer out = b.m_231168_();
            vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vbo.m_85921_();
            vbo.m_231221_(out);
            VertexBuffer.m_85931_();
        } finally {
            // Runs even when building or uploading throws, so the shared builder is always
            // returned.
            PortRender.releaseBuilder(buf);
        }
    }

    private Cirrus() {
    }
}
