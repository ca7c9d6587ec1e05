/*
 * Draws a floor of concentric quad bands around and below a high camera, coloured per vertex by
 * blending an open-land colour and a forest colour from two octaves of hashed value noise.
 * Vertices are darkened where a cloud column is rendered over that spot, and are pulled toward the
 * current fog colour with distance. draw first fades the floor in by camera height and by how far
 * the camera is inside cloud. It then computes one colour per ring vertex and emits quads that
 * share those colours between neighbouring bands. It uploads them into one lazily created vertex
 * buffer and draws them, while sink bends the outer rings downward.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.sky.CloudField;
import com.veltera.overgrownvegetation.sky.CloudSky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * 高い所でカメラの周りに敷く「もやの床」。遠いほど沈む同心円の帯で、
 * 色は風景のノイズ(開けた土地と森)と霧の色から作る。
 */
final class HazeFloor {

    static final float BELOW = 60f;

    /** 開けた土地の床色 */
    static final float[] OPEN = {0.64f, 0.61f, 0.47f};
    /** 森の床色 */
    static final float[] FOREST = {0.20f, 0.31f, 0.20f};
    static final float LAND_MIX = 0.7f;
    /** 雲の下になる場所で床を暗くする割合 */
    static final float CLOUD_SHADE = 0.35f;

    /** この距離から最外の輪にかけて床色を霧の色へ寄せる */
    static final float FOG_FROM = 2500f;

    /** 床の同心円の半径。最後の帯の外縁は透明にする */
    static final float[] RINGS = {0, 400, 900, 1500, 2300, 3300, 4600, 6200, 8200, 10600, 13500, 19000};
    /** 輪の分割数 */
    static final int SEGMENTS = 64;

    /** カメラがこの高さの間にいるとき床をフェードインする */
    static final double FROM_Y = 300.0;
    /**
     * The fade-in spans 60 blocks above FROM_Y, so the floor is fully faded in from y 360 upward.
     */
    static final double TO_Y = FROM_Y + 60.0;

    /**
     * Created on the first frame that produces geometry, then reused and re-uploaded every frame.
     */
    private static VertexBuffer vbo;

    static void draw(ClientLevel level, float pt, Matrix4f camToWorld, Matrix4f projection,
                     double hostX, double hostY, double hostZ) {
        // Linear and clamped, with no smoothing: a camera at y 330 gives lift 0.5.
        float lift = (float) Mth.m_14008_((hostY - FROM_Y) / (TO_Y - FROM_Y), 0.0, 1.0);
        // 雲の内側にいるほど薄くする
        float g = lift * (1f - CloudInterior.amount(1f));
        // Returns before any sampling when the camera is at or below FROM_Y or fully inside cloud.
        if (g <= 0) return;

        float[] fog = RenderSystem.getShaderFogColor();
        // A brightness of the fog colour, scaled by 1.1 and clamped to at least 0.05, that
        // multiplies the land colour so the floor dims with the fog. Fog of (0.5, 0.5, 0.5) gives
        // 0.55.
        float luma = (0.3f * fog[0] + 0.59f * fog[1] + 0.11f * fog[2]) * 1.1f;
        luma = Mth.m_14036_(luma, 0.05f, 1f);

        float radius = DesignData.sky().curvature;
        // Vertices are camera-relative, so the floor sits at world y 240 before sink lowers it: a
        // camera at y 330 gives -90.
        float dz = (float) (240.0 - hostY);
        long time = level.m_46467_();
        float coverage = CloudSky.coverage(level, pt);
        float cut = CloudField.threshold(coverage);
        int variant = CloudSky.style();

        int rings = RINGS.length;
        // One extra column repeats angle 2π (the same point as angle 0), so quad i can read column
        // i + 1 without wrapping.
        int seg = SEGMENTS + 1;
        float[][] ring = new float[rings * seg][];
        for (int r = 0; r < rings; r++) {
            float de = RINGS[r];
            // Fade is 0 inside 2500 blocks and rises to 1 at the last ring (19000). At ring 6200,
            // the value before smoothing is 3700 / 16500 ≈ 0.22.
            float fade = SunLight.smooth(Mth.m_14036_((de - FOG_FROM)
                    / (RINGS[rings - 1] - FOG_FROM), 0f, 1f));
            for (int i = 0; i < seg; i++) {
                double a = Math.PI * 2 * i / SEGMENTS;
                double px = hostX + Math.cos(a) * de;
                double pz = hostZ + Math.sin(a) * de;
                // Noise periods are 1400 and 480 blocks. A weighted sum at or below 0.30 gives
                // land 0, which is the OPEN colour, and a sum at or above 0.70 gives 1, which is
                // FOREST.
                float land = SunLight.smooth(Mth.m_14036_((0.65f * planeNoise(px / 1400, pz / 1400)
                        + 0.35f * planeNoise(px / 480 + 31, pz / 480 - 17) - 0.30f) / 0.4f, 0f, 1f));
                // その方向に雲があるなら暗くする(遠いほど弱める)
                float lit = 1f;
                // The cloud lookup uses field coordinates moved by world time and partial tick,
                // and is skipped at zero coverage. Near rings are darkened to 0.65, and fully
                // faded rings are not darkened.
                if (coverage > 0 && CloudSky.columnRendered(CloudField.fieldX(px, time, pt),
                        CloudField.fieldZ(pz, time, pt), cut, coverage, variant).present()) {
                    lit = 1f - CLOUD_SHADE * (1f - fade);
                }
                float[] col = new float[3];
                for (int c = 0; c < 3; c++) {
                    float open = Mth.m_14179_(land, OPEN[c], FOREST[c]);
                    float face = open * luma * lit;
                    // First pulls toward fog by SkyDev.landMix (0 gives pure fog, 1 keeps the land
                    // colour), then toward fog by the distance fade.
                    face = Mth.m_14179_(fade, Mth.m_14179_(SkyDev.landMix, fog[c], face), fog[c]);
                    col[c] = face;
                }
                ring[r * seg + i] = col;
            }
        }

        BufferBuilder bb = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int r = 0; r + 1 < rings; r++) {
            float e0 = RINGS[r], e1 = RINGS[r + 1];
            float a0 = g;
            // Every other edge uses the full fade-in alpha g.
            float a1 = g * ((r + 1 == rings - 1) ? 0f : 1f);  // 最後の帯の外縁だけ透明にする
            // Rings within 1200 blocks drop nothing, so the near floor stays flat.
            float y0 = dz - sink(e0, radius);
            float y1 = dz - sink(e1, radius);
            for (int i = 0; i < SEGMENTS; i++) {
                double a = Math.PI * 2 * i / SEGMENTS;
                double a1b = Math.PI * 2 * (i + 1) / SEGMENTS;
                float ax = (float) (Math.cos(a) * e0), az = (float) (Math.sin(a) * e0);
                float bx = (float) (Math.cos(a1b) * e0), bz = (float) (Math.sin(a1b) * e0);
                float cx = (float) (Math.cos(a) * e1), cz = (float) (Math.sin(a) * e1);
                float dx = (float) (Math.cos(a1b) * e1), dzv = (float) (Math.sin(a1b) * e1);
                float[] c0 = ring[r * seg + i], c1 = ring[(r + 1) * seg + i];
                float[] d0 = ring[r * seg + i + 1], d1 = ring[(r + 1) * seg + i + 1];
                // Vertex order is inner i, outer i, outer i+1, inner i+1. Culling is turned off
                // before drawing, so the winding does not matter.
                bb.m_5483_(ax, y0, az).m_85950_(c0[0], c0[1], c0[2], a0).m_5752_();
                bb.m_5483_(cx, y1, cz).m_85950_(c1[0], c1[1], c1[2], a1).m_5752_();
                bb.m_5483_(dx, y1, dzv).m_85950_(d1[0], d1[1], d1[2], a1).m_5752_();
                bb.m_5483_(bx, y0, bz).m_85950_(d0[0], d0[1], d0[2], a0).m_5752_();
            }
        }
        BufferBuilder.RenderedBuffer out = bb.m_231168_();
        // With no buffer returned, this returns before any GL state is changed.
        if (out == null) return;

        if (vbo == null) vbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        // These states are set before the draw and undone in reverse order afterwards. Blending
        // lets alpha g and the transparent outer edge fade the floor out.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        vbo.m_85921_();
        vbo.m_231221_(out);
        vbo.m_253207_(camToWorld, projection, GameRenderer.m_172811_());
        VertexBuffer.m_85931_();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * The drop grows with the square of the distance past 1200: at 3300 blocks, k is 2100 and the
     * drop is radius · 2100² · 0.5 / SkyDev.curveRadius().
     */
    private static float sink(float de, float radius) {
        float k = Math.max(de - 1200f, 0f);
        return radius * k * k * (0.5f / SkyDev.curveRadius());
    }

    /** 格子の値ノイズ(smoothstep 補間) */
    private static float planeNoise(double x, double z) {
        // Bilinear interpolation of hashed values at the four corners of the cell, with smoothstep
        // weights. fx 0.25 becomes 0.15625.
        int x0 = Mth.m_14107_(x), z0 = Mth.m_14107_(z);
        float fx = (float) (x - x0), fz = (float) (z - z0);
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        float a = planeHash(x0, z0), b = planeHash(x0 + 1, z0);
        float c = planeHash(x0, z0 + 1), d = planeHash(x0 + 1, z0 + 1);
        return Mth.m_14179_(fz, Mth.m_14179_(fx, a, b), Mth.m_14179_(fx, c, d));
    }

    private static float planeHash(int x, int z) {
        long h = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL + 2685821657736338717L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h = h ^ (h >>> 31);
        // The top 24 bits of the mixed hash, divided by 2^24, give a value in [0, 1).
        return ((h >>> 40) & 0xFFFFFFL) / (float) 0x1000000;
    }

    private HazeFloor() {}
}
