/*
 * Keeps a short-lived set of sun shafts around the camera and draws them as soft additive ribbons
 * while the camera is underwater. tick runs once per game tick: it eases the underwater blend,
 * drops expired or distant shafts and spawns new ones at open water surfaces. render draws those
 * shafts each frame, scaled by sun height, daylight, depth and fog. Both methods share the static
 * shaft list and the under blend, and clear resets them when the feature is off.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.AtmosphereWater;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

final class UnderwaterShafts {

    /**
     * One shaft: its root position just under the water surface, core width, phase seed, spawn
     * tick and lifetime in ticks.
     */
    private record Shaft(double x, double y, double z, float width, float seed, long born, int life) {}

    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Shared between tick, which adds and removes shafts, and render, which only reads them.
     */
    private static final List<Shaft> SHAFTS = new ArrayList<>();

    /**
     * Eased 0..1 blend toward being in water; it multiplies the render intensity so shafts fade in
     * and out instead of popping.
     */
    private static float under;

    private UnderwaterShafts() {
    }

    static void clear() {
        SHAFTS.clear();
        under = 0.0F;
    }

    /**
     * Formats the live shaft count and the blend to two decimals.
     */
    static String describe() {
        return String.format("水中の筋 %d (%.2f)", SHAFTS.size(), under);
    }

    static void tick(ClientLevel level) {
        if (!VisualQuality.underwater()) {
            clear();
            return;
        }
        AtmosphereWater.ShaftsParams params = DesignData.atmosphere().underwaterShafts();
        Minecraft minecraft = Minecraft.m_91087_();
        boolean inWater = minecraft.f_91063_.m_109153_().m_167685_() == FogType.WATER;

        // Moves 15% of the way to the target each tick, e.g. 0 → 0.15 → 0.2775 after entering
        // water.
        under += ((inWater ? 1.0F : 0.0F) - under) * 0.15F;
        long time = level.m_46467_();
        Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();

        // Squared horizontal distance limit, e.g. radius 16 gives 384, so shafts more than about
        // 19.6 blocks away are dropped.
        double recycleReach = params.radius() * params.radius() * 1.5;
        SHAFTS.removeIf(shaft -> time - shaft.born > shaft.life
                || (shaft.x - eye.f_82479_) * (shaft.x - eye.f_82479_)
                        + (shaft.z - eye.f_82481_) * (shaft.z - eye.f_82481_) > recycleReach);
        // Out of water, existing shafts are kept while under fades so render can fade them out;
        // they are cleared once under drops below the same 0.01 cutoff render uses.
        if (!inWater) {
            if (under < 0.01F) {
                SHAFTS.clear();
            }
            return;
        }

        // 濁水では筋の数を murkyCount 倍にする
        boolean murky = MistView.inMurkyWater(minecraft.f_91063_.m_109153_());
        // The tier picks a count and is capped at index 2; e.g. count 12 with murkyCount 1.5 gives
        // 18.
        int target = Math.round(params.counts()[Math.min(2, VisualQuality.atmosphereTier())]
                * (murky ? params.murkyCount() : 1.0F));
        // At most six spawn attempts per tick, so rejected spots only slow how fast the list fills
        // toward target.
        for (int attempt = 0; attempt < 6 && SHAFTS.size() < target; attempt++) {
            int x = Mth.m_14107_(eye.f_82479_ + (RANDOM.m_188500_() * 2.0 - 1.0) * params.radius());
            int z = Mth.m_14107_(eye.f_82481_ + (RANDOM.m_188500_() * 2.0 - 1.0) * params.radius());
            double surface = WaterCaustics.surfaceAt(x, z);
            // Rejects columns with no surface, a surface more than one block below the eye, or a
            // surface that is not open.
            if (Double.isNaN(surface) || surface < eye.f_82480_ - 1.0 || !WaterCaustics.openAt(x, z)) {
                continue;
            }
            // Lifetime is chosen in seconds and stored in ticks, e.g. 4 s becomes 80 ticks.
            int life = Math.round((params.lifeMin() + RANDOM.m_188501_() * (params.lifeMax() - params.lifeMin())) * 20.0F);
            // The integer column plus a random fraction spreads roots inside the block;
            // multiplying two random floats biases widths toward widthMin.
            SHAFTS.add(new Shaft(x + RANDOM.m_188500_(), surface - 0.02, z + RANDOM.m_188500_(),
                    Mth.m_14179_(RANDOM.m_188501_() * RANDOM.m_188501_(), params.widthMin(), params.widthMax()),
                    RANDOM.m_188501_() * 100.0F, time, life));
        }
    }

    static void render(RenderLevelStageEvent event) {
        if (!VisualQuality.underwater()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (SHAFTS.isEmpty() || under <= 0.01F || level == null) {
            return;
        }
        float partial = event.getPartialTick();
        Vec3 sun = SunLight.sunDirection(level, partial);
        if (sun.f_82480_ <= 0.03) {
            return;
        }
        AtmosphereWater.ShaftsParams params = DesignData.atmosphere().underwaterShafts();
        // Sun heights from 0.03 to 0.33 ramp the disc factor from 0 to 1, so shafts fade in as the
        // sun rises.
        float disc = SunLight.smooth(Mth.m_14036_(((float) sun.f_82480_ - 0.03F) / 0.3F, 0.0F, 1.0F));
        // 上からの光は深さに応じて弱める
        boolean murky = MistView.inMurkyWater(event.getCamera());
        float intensity = params.alpha() * (murky ? params.murkyAlpha() : 1.0F)
                * SunLight.daylight(level, sun, partial) * disc * under
                * MistView.depthFactor(level, event.getCamera().m_90583_());
        if (intensity <= 0.002F) {
            return;
        }

        // Negated so the shaft extends opposite the vector returned for the refracted sun.
        float[] refracted = WaterCaustics.refracted(sun);
        float dx = -refracted[0];
        float dy = -refracted[1];
        float dz = -refracted[2];
        Vec3 camera = event.getCamera().m_90583_();
        float fogStart = MistView.fogStart();
        // Keeps at least one block between fogStart and fogEnd so fogFade never divides by zero or
        // a negative span.
        float fogEnd = Math.max(fogStart + 1.0F, RenderSystem.getShaderFogEnd());
        // 濁水ではフォグ終端を murkyFogReach 倍にする
        if (murky) {
            fogEnd *= params.murkyFogReach();
        }
        float[] fog = RenderSystem.getShaderFogColor();
        // Mixes the configured color with a brightened fog color by fogMix; e.g. a fog channel of
        // 0.2 becomes 0.51.
        float cr = Mth.m_14179_(params.fogMix(), params.r(), Math.min(1.0F, fog[0] * 1.8F + 0.15F));
        float cg = Mth.m_14179_(params.fogMix(), params.g(), Math.min(1.0F, fog[1] * 1.8F + 0.15F));
        float cb = Mth.m_14179_(params.fogMix(), params.b(), Math.min(1.0F, fog[2] * 1.8F + 0.15F));

        // Ticks plus the partial tick, so ages advance smoothly between game ticks.
        double now = level.m_46467_() + partial;
        BufferBuilder bb = PortRender.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        boolean drew = false;
        for (Shaft shaft : SHAFTS) {
            double age = (now - shaft.born) / 20.0;
            double life = shaft.life / 20.0;
            // tick removes expired shafts only once per tick, so a frame can still see one past
            // its life.
            if (age < 0.0 || age > life) {
                continue;
            }
            // Ramps up over the first 1.5 s and down over the last 1.5 s; e.g. a 2 s life at age 1
            // gives 0.667 × 0.667 ≈ 0.44.
            float fade = (float) (Mth.m_14008_(age / 1.5, 0.0, 1.0) * Mth.m_14008_((life - age) / 1.5, 0.0, 1.0));
            // The product of two sines lies in -1..1, so shimmer stays between 0.2 and 1.0.
            float shimmer = 0.6F + 0.4F * Mth.m_14031_((float) age * 0.9F + shaft.seed)
                    * Mth.m_14031_((float) age * 0.37F + shaft.seed * 1.7F);
            float strength = intensity * fade * shimmer;
            if (strength <= 0.002F) {
                continue;
            }
            // 根元をゆっくり揺らし、屈折した光の向きへ length だけ伸ばす
            double sway = params.sway();
            double sx = shaft.x + Math.sin(age * 0.35 + shaft.seed) * sway;
            double sz = shaft.z + Math.cos(age * 0.29 + shaft.seed * 1.3) * sway;
            double ex = sx + dx * params.length();
            double ey = shaft.y + dy * params.length();
            double ez = sz + dz * params.length();
            drew = true;
            // 芯 + 外側の淡い暈(2.6倍の幅・0.3倍の明るさ)
            beam(bb, camera, sx, shaft.y, sz, ex, ey, ez, shaft.width, cr, cg, cb, strength, fogStart, fogEnd);
            beam(bb, camera, sx, shaft.y, sz, ex, ey, ez, shaft.width * 2.6F, cr, cg, cb, strength * 0.30F, fogStart, fogEnd);
        }
        // A null result means there is nothing to upload.
        BufferBuilder.RenderedBuffer built = bb.m_231168_();
        if (built == null) {
            return;
        }
        ShaderInstance shader = GameRenderer.m_172811_();
        // If nothing was drawn or no shader is available, the built buffer is handed back through
        // its own call instead of being uploaded.
        if (!drew || shader == null) {
            built.m_231200_();
            return;
        }
        // 加算合成・両面描画で描く
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so shafts hide behind terrain without hiding each
        // other.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // The matrices are passed as new Matrix4f copies built from the event's matrices.
        PortRender.setDefaultUniforms(shader, VertexFormat.Mode.TRIANGLES,
                new Matrix4f(PortRender.modelView(event)),
                new Matrix4f(event.getProjectionMatrix()), minecraft.m_91268_());
        shader.m_173363_();
        BufferUploader.m_231209_(built);
        shader.m_173362_();

        // Restores cull, depth writes and blending to their defaults after drawing.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * 1本の筋(a から b へ。0.12 の位置で最も明るく、b で透明になる)。
     * 幅は筋と視線の両方に直交する向きに取り、中心線から両側の縁へ透明になる三角形で描く。
     */
    private static void beam(BufferBuilder bb, Vec3 camera, double ax, double ay, double az,
            double bx, double by, double bz, float width,
            float r, float g, float b, float intensity, float fogStart, float fogEnd) {
        // Shaft axis from root a to tip b.
        double vx = bx - ax;
        double vy = by - ay;
        double vz = bz - az;
        // Midpoint relative to the camera, used as the view direction.
        double mx = (ax + bx) * 0.5 - camera.f_82479_;
        double my = (ay + by) * 0.5 - camera.f_82480_;
        double mz = (az + bz) * 0.5 - camera.f_82481_;
        // The cross product of axis and view is perpendicular to both, so the ribbon stays facing
        // the camera.
        double sx = vy * mz - vz * my;
        double sy = vz * mx - vx * mz;
        double sz = vx * my - vy * mx;
        double slen = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Near zero when looking straight along the shaft; there is no usable side direction, so
        // nothing is drawn.
        if (slen < 1.0e-6) {
            return;
        }
        // Dividing by slen gives the side offset a length of half the width.
        double hw = width * 0.5 / slen;
        double ox = sx * hw;
        double oy = sy * hw;
        double oz = sz * hw;

        // Two segments: 0 to 0.12 brightens from 0.60 to full, then 0.12 to 1 fades to zero at the
        // tip.
        double[] cuts = {0.0, 0.12, 1.0};
        float[] alphas = {0.60F, 1.0F, 0.0F};
        for (int seg = 0; seg < 2; seg++) {
            double c0 = cuts[seg];
            double c1 = cuts[seg + 1];
            double x0 = ax + vx * c0;
            double y0 = ay + vy * c0;
            double z0 = az + vz * c0;
            double x1 = ax + vx * c1;
            double y1 = ay + vy * c1;
            double z1 = az + vz * c1;
            float a0 = intensity * alphas[seg] * fogFade(x0, y0, z0, camera, fogStart, fogEnd);
            float a1 = intensity * alphas[seg + 1] * fogFade(x1, y1, z1, camera, fogStart, fogEnd);
            // For each side, two triangles span from the lit centerline to a transparent edge; 2
            // segments × 2 sides × 2 triangles makes 24 vertices per beam.
            for (int side = -1; side <= 1; side += 2) {
                vertex(bb, camera, x0, y0, z0, r, g, b, a0);
                vertex(bb, camera, x0 + ox * side, y0 + oy * side, z0 + oz * side, r, g, b, 0.0F);
                vertex(bb, camera, x1 + ox * side, y1 + oy * side, z1 + oz * side, r, g, b, 0.0F);

                vertex(bb, camera, x0, y0, z0, r, g, b, a0);
                vertex(bb, camera, x1 + ox * side, y1 + oy * side, z1 + oz * side, r, g, b, 0.0F);
                vertex(bb, camera, x1, y1, z1, r, g, b, a1);
            }
        }
    }

    /**
     * Smoothstep falloff with distance, 1 up to fogStart and 0 from fogEnd; halfway gives 0.5.
     */
    private static float fogFade(double x, double y, double z, Vec3 camera, float fogStart, float fogEnd) {
        double dx = x - camera.f_82479_;
        double dy = y - camera.f_82480_;
        double dz = z - camera.f_82481_;
        float t = Mth.m_14036_(((float) Math.sqrt(dx * dx + dy * dy + dz * dz) - fogStart) / (fogEnd - fogStart), 0.0F, 1.0F);
        return 1.0F - t * t * (3.0F - 2.0F * t);
    }

    private static void vertex(BufferBuilder bb, Vec3 camera, double x, double y, double z,
            float r, float g, float b, float a) {
        // Positions are sent relative to the camera, keeping large world coordinates out of float
        // precision.
        bb.m_5483_((float) (x - camera.f_82479_), (float) (y - camera.f_82480_), (float) (z - camera.f_82481_))
                .m_85950_(r, g, b, a)
                .m_5752_();
    }
}
