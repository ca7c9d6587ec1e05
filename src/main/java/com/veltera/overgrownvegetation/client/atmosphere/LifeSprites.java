/*
 * Batches coloured, camera-relative triangles for small creatures and particles, then draws them
 * in one pass. Callers must use this order: begin() or beginGlowNoFog(), then any of blob, disc,
 * dot, quad and ring, then end(). Each shape writes its vertices through corner(), which fades
 * alpha with fog unless noFog is set. Shapes do nothing while builder is null or when alpha is
 * 0.002 or less. end() sets up blending, draws with the shader from GameRenderer.m_172811_() and
 * then resets the render state.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.shader.PortRender;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 生き物や粒を色つきの三角形で描くヘルパー。
 * 頂点の透明度は、noFog でなければカメラからの距離に応じて霧で薄める。
 */
final class LifeSprites {

    /**
     * Not null only between begin and end. Every shape checks it, so calls outside a batch are
     * ignored.
     */
    private static BufferBuilder builder;
    /**
     * Both matrices are copied at begin and used only at end.
     */
    private static Matrix4f modelView;
    private static Matrix4f projection;
    private static Vec3 cam;
    private static BufferBuilder own;
    /**
     * Set by any shape that writes vertices. If it stays false, end() releases the buffer without
     * drawing.
     */
    private static boolean any;
    /** 光る塊は加算（重なるほど明るく）。 */
    private static boolean additive;

    private static BufferBuilder own() {
        // Created once on first use and reused for every later batch.
        if (own == null) own = new BufferBuilder(32768);
        return own;
    }

    /** 円盤・塊の周りの三角形の数。 */
    private static final int RIM = 8;

    static void begin(RenderLevelStageEvent e) {
        begin(e, false);
    }

    /** 加算で描き、次の end() まで霧で薄めない。 */
    static void beginGlowNoFog(RenderLevelStageEvent e) {
        begin(e, true);
        // Set after begin(), because begin() does not change noFog. Only end() clears it.
        noFog = true;
    }

    static void begin(RenderLevelStageEvent e, boolean add) {
        additive = add;
        // Uses TRIANGLES mode, so every three corner() calls make one triangle. Each corner writes
        // a position and a colour.
        builder = PortRender.begin(own(), VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // The JOML copy constructor keeps these values fixed, even if the event's matrices change
        // before end().
        modelView = new Matrix4f(com.veltera.overgrownvegetation.client.shader.PortRender.modelView(e));
        projection = new Matrix4f(e.getProjectionMatrix());
        cam = e.getCamera().m_90583_();
        any = false;
    }

    static void end() {
        // noFog is cleared before the early returns, so it never carries over into the next batch.
        boolean nofog = noFog;
        noFog = false;
        if (nofog && builder == null) return;
        if (builder == null) return;
        BufferBuilder.RenderedBuffer buffer = builder.m_231168_();
        // After this, shapes are ignored until the next begin().
        builder = null;
        if (buffer == null || !any) {
            if (buffer != null) buffer.m_231200_();
            return;
        }
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds colour, so overlapping glows get brighter.
        if (additive) {
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so translucent shapes don't hide each other. Culling is
        // off, so flat shapes show from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        ShaderInstance shader = GameRenderer.m_172811_();
        if (shader == null) {
            // Without a shader, the built buffer is still released.
            buffer.m_231200_();
        } else {
            com.veltera.overgrownvegetation.client.shader.PortRender.setDefaultUniforms(shader,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES,
                    modelView, projection, Minecraft.m_91087_().m_91268_());
            shader.m_173363_();
            // The upload sits between the two shader calls.
            BufferUploader.m_231209_(buffer);
            shader.m_173362_();
        }
        // These steps run on both paths and put back the default cull, depth-write and blend
        // state.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** 原点から基底 (u, v) に沿って (su, sv) 進んだ点の頂点。 */
    private static void planeVertex(double ox, double oy, double oz,
            float ux, float uy, float uz, float vx, float vy, float vz,
            float su, float sv, float r, float g, float b, float a) {
        // For example, u=(1,0,0), v=(0,0,1), su=2 and sv=3 give (ox+2, oy, oz+3).
        corner(ox + ux * su + vx * sv, oy + uy * su + vy * sv,
                oz + uz * su + vz * sv, r, g, b, a);
    }

    private static boolean noFog;

    private static void corner(double x, double y, double z, float r, float g, float b, float a) {
        float dx = (float) (x - cam.f_82479_);
        float dy = (float) (y - cam.f_82480_);
        float dz = (float) (z - cam.f_82481_);
        // Alpha is multiplied by (1 − fog amount at the camera distance). The vertex is also
        // stored relative to the camera.
        float f = noFog ? a : a * (1f - MistView.fogAmount(Mth.m_14116_(dx * dx + dy * dy + dz * dz)));
        builder.m_5483_(dx, dy, dz).m_85950_(r, g, b, f).m_5752_();
    }

    /** 中心から縁へ薄れる楕円の塊（R/U の面、U 方向は half 倍）。 */
    static void blob(double cx, double cy, double cz, float r, float half,
            Vector3f R, Vector3f U,
            float red, float green, float blue, float alpha) {
        // Alpha of 0.002 or less is skipped as invisible.
        if (builder == null || alpha <= 0.002f) return;
        any = true;
        // 中心→縁の三角形のうちわ（縁は透明）。
        for (int k = 0; k < RIM; k++) {
            // Mth.TWO_PI is 2π, so RIM = 8 gives 45° wedges.
            float a0 = k * Mth.TWO_PI / RIM;
            float a1 = (k + 1) * Mth.TWO_PI / RIM;
            // Each wedge has a full-alpha centre and two rim points at alpha 0, so colour fades
            // outward. RIM=8 gives 24 vertices.
            corner(cx, cy, cz, red, green, blue, alpha);
            // The rim steps r along R and r×half along U. For example, half=0.5 makes the shape
            // half as wide along U.
            corner(cx + (R.x() * Mth.m_14089_(a0) + U.x() * Mth.m_14031_(a0) * half) * r,
                    cy + (R.y() * Mth.m_14089_(a0) + U.y() * Mth.m_14031_(a0) * half) * r,
                    cz + (R.z() * Mth.m_14089_(a0) + U.z() * Mth.m_14031_(a0) * half) * r,
                    red, green, blue, 0f);
            corner(cx + (R.x() * Mth.m_14089_(a1) + U.x() * Mth.m_14031_(a1) * half) * r,
                    cy + (R.y() * Mth.m_14089_(a1) + U.y() * Mth.m_14031_(a1) * half) * r,
                    cz + (R.z() * Mth.m_14089_(a1) + U.z() * Mth.m_14031_(a1) * half) * r,
                    red, green, blue, 0f);
        }
    }

    /** 中心から縁へ薄れる水平の円盤。 */
    static void disc(double cx, double cy, double cz, float r,
            float red, float green, float blue, float alpha) {
        if (builder == null || alpha <= 0.002f) return;
        any = true;
        // Same fan as blob, but fixed to the horizontal x/z plane with a round radius r.
        for (int k = 0; k < RIM; k++) {
            float a0 = k * Mth.TWO_PI / RIM;
            float a1 = (k + 1) * Mth.TWO_PI / RIM;
            corner(cx, cy, cz, red, green, blue, alpha);
            corner(cx + Mth.m_14089_(a0) * r, cy, cz + Mth.m_14031_(a0) * r, red, green, blue, 0f);
            corner(cx + Mth.m_14089_(a1) * r, cy, cz + Mth.m_14031_(a1) * r, red, green, blue, 0f);
        }
    }

    /**
     * R/U の面に置いた四角（2枚の三角形）。
     * R/U は呼び出し側が求めた基底。
     */
    static void dot(double cx, double cy, double cz, float half,
            Vector3f R, Vector3f U,
            float red, float green, float blue, float alpha) {
        if (builder == null || alpha <= 0.002f) return;
        any = true;
        // Corners lie at centre ± R·half ± U·half, so each side is 2×half long.
        double ux = R.x() * half, uy = R.y() * half, uz = R.z() * half;
        double vx = U.x() * half, vy = U.y() * half, vz = U.z() * half;
        // The two triangles share the diagonal from (−,−) to (+,+), which gives six vertices.
        corner(cx - ux - vx, cy - uy - vy, cz - uz - vz, red, green, blue, alpha);
        corner(cx + ux - vx, cy + uy - vy, cz + uz - vz, red, green, blue, alpha);
        corner(cx + ux + vx, cy + uy + vy, cz + uz + vz, red, green, blue, alpha);
        corner(cx - ux - vx, cy - uy - vy, cz - uz - vz, red, green, blue, alpha);
        corner(cx + ux + vx, cy + uy + vy, cz + uz + vz, red, green, blue, alpha);
        corner(cx - ux + vx, cy - uy + vy, cz - uz + vz, red, green, blue, alpha);
    }

    /** ワールド空間の4頂点の四角（2枚の三角形、一色）。 */
    static void quad(double x0, double y0, double z0, double x1, double y1, double z1,
            double x2, double y2, double z2, double x3, double y3, double z3,
            float red, float green, float blue, float alpha) {
        if (builder == null || alpha <= 0.002f) return;
        any = true;
        // Split along the diagonal 0–2 into (0,1,2) and (0,2,3). The four points must go around
        // the shape in order.
        corner(x0, y0, z0, red, green, blue, alpha);
        corner(x1, y1, z1, red, green, blue, alpha);
        corner(x2, y2, z2, red, green, blue, alpha);
        corner(x0, y0, z0, red, green, blue, alpha);
        corner(x2, y2, z2, red, green, blue, alpha);
        corner(x3, y3, z3, red, green, blue, alpha);
    }

    /** 水平の細い帯の輪（半径 r、帯の半幅 half）。 */
    static void ring(double cx, double cy, double cz, float r, float half,
            float red, float green, float blue, float alpha) {
        // Lies flat, with basis (1,0,0) and (0,0,1).
        ring(cx, cy, cz, 1f, 0f, 0f, 0f, 0f, 1f, r, half, red, green, blue, alpha);
    }

    /** 基底 (rx, ry, rz)・(fx, fy, fz) の面に置いた細い帯の輪。 */
    static void ring(double cx, double cy, double cz,
            float rx, float ry, float rz, float fx, float fy, float fz,
            float r, float half, float red, float green, float blue, float alpha) {
        // A band with no width is skipped.
        if (builder == null || alpha <= 0.002f || half <= 0f) return;
        any = true;
        // Larger rings get more segments. For example, r=0.5 and half=0.2 give 0.7, which is over
        // 0.6, so 32 segments; smaller rings get 20.
        int manyCorner = r + half > 0.6f ? 32 : 20;
        // Clamped at 0 so the inner edge never crosses the centre. For example, r=0.1 and half=0.3
        // give ra=0.
        float ra = Math.max(0f, r - half);
        float rb = r + half;
        for (int k = 0; k < manyCorner; k++) {
            float a0 = k * Mth.TWO_PI / manyCorner;
            float a1 = (k + 1) * Mth.TWO_PI / manyCorner;
            float c0 = Mth.m_14089_(a0);
            float s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1);
            float s1 = Mth.m_14031_(a1);
            // 内側の半分と外側の半分（帯の中心で最も濃く、両端で透明）。
            for (int part = 0; part < 2; part++) {
                // Part 0 runs from the inner edge at alpha 0 to r at full alpha. Part 1 runs from
                // r at full alpha to the outer edge at 0.
                float inR = part == 0 ? ra : r;
                float outR = part == 0 ? r : rb;
                float aIn = part == 0 ? 0f : alpha;
                float aOut = part == 0 ? alpha : 0f;
                // Each part of each segment is two triangles, so 32 segments make 32×2×6 = 384
                // vertices.
                planeVertex(cx, cy, cz, rx, ry, rz, fx, fy, fz, c0 * inR, s0 * inR, red, green, blue, aIn);
                planeVertex(cx, cy, cz, rx, ry, rz, fx, fy, fz, c0 * outR, s0 * outR, red, green, blue, aOut);
                planeVertex(cx, cy, cz, rx, ry, rz, fx, fy, fz, c1 * outR, s1 * outR, red, green, blue, aOut);

                planeVertex(cx, cy, cz, rx, ry, rz, fx, fy, fz, c0 * inR, s0 * inR, red, green, blue, aIn);
                planeVertex(cx, cy, cz, rx, ry, rz, fx, fy, fz, c1 * outR, s1 * outR, red, green, blue, aOut);
                planeVertex(cx, cy, cz, rx, ry, rz, fx, fy, fz, c1 * inR, s1 * inR, red, green, blue, aIn);
            }
        }
    }

    private LifeSprites() {
    }
}
