/*
 * Draws night-time additive light strips on the trunks of scanned giant trees. render checks the
 * switches, the night factor and how far underground the view is, then finds the draw horizon and
 * a time phase. It walks GiantTrees.all(), fading each tree by distance and mist, and opens the
 * AddLight buffer only for the first tree that is drawn. drawTree spreads veins over the profile
 * directions, each with a dim full-height trace and a moving bright head. strip walks the trunk
 * and joins each pair of valid samples with one quad.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.data.AtmosphereGiantTree;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Ley pulses: at night, additive light strips climbing the trunks of scanned
 * giant trees along their height profiles, faded out over the last 30 % of the
 * draw distance.
 */
final class LeyPulses {
    private LeyPulses() {
    }

    /** Outset from the trunk surface, in blocks. */
    private static final float LIFT = 0.12f;
    /** Distance beyond which strips widen with distance. */
    private static final double WIDEN_FROM = 120;
    /** Dev switch: disables the pulses. */
    static boolean devOff;
    /** When >= 0, overrides the tree's ley level / the night factor. */
    static float devLey = -1, devNight = -1;
    /** Trees drawn in the current frame. */
    private static int drawn;

    /** Number of trees drawn in the current frame. */
    static int drawn() {
        return drawn;
    }

    static void render(RenderLevelStageEvent event) {
        // Reset before the early returns, so a skipped frame reports zero trees.
        drawn = 0;
        var client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        var params = DesignData.atmosphere().giantTree().leyPulse();
        if (devOff || !params.enabled() || level == null
                || ForestPresence.underground() > 0.5f) return;
        // Pulses only show at night.
        float night = devNight >= 0 ? devNight : params.night(level.m_46468_());
        if (night <= 0) return;
        float partial = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        // Capped at the render distance in blocks minus 8; for example, 12 chunks gives 188.
        double horizon = Math.min(params.distance(),
                client.f_91066_.m_193772_() * 16.0 - 8.0);
        double phase = Atmosphere.time(partial) / 20.0;
        MultiBufferSource.BufferSource buffers = AddLight.buffers();
        VertexConsumer consumer = null;
        for (var info : GiantTrees.all()) {
            if (!info.scanned() || info.profile() == null) continue;
            float ley = devLey >= 0 ? devLey : info.ley();
            // Written as a negated test so that a NaN ley is also skipped.
            if (!(ley > 0)) continue;
            // The anchor takes the camera's y, so the distance is horizontal only.
            var anchor = new Vec3(info.axisX(), cam.f_82480_, info.axisZ());
            double distance = anchor.m_82554_(cam);
            if (distance > horizon) continue;
            // Smoothstep fade from 1 at 70 % of the horizon to 0 at the horizon. With horizon 188
            // and distance 160: t = 28.4 / 56.4 ≈ 0.50, so fade ≈ 0.5.
            float fade = (float) (1 - smooth((distance - 0.7 * horizon) / (0.3 * horizon)));
            if (MistView.hazeActive()) fade *= 1 - 0.6f * MistView.fogAmount((float) distance);
            float alpha = params.alpha() * Math.min(1f, ley) * night * fade;
            if (alpha <= 0.004f) continue;
            if (consumer == null) consumer = buffers.m_6299_(AddLight.renderType());
            drawTree(consumer, info, ley, alpha, params, cam, phase, distance);
            drawn++;
        }
        // The batch is ended only if a buffer was opened this frame.
        if (consumer != null) buffers.m_109912_(AddLight.renderType());
    }

    private static void drawTree(VertexConsumer consumer, GiantTrees.Info info,
            float ley, float alpha, AtmosphereGiantTree.LeyPulseParams params,
            Vec3 cam, double phase, double distance) {
        // Within 120 blocks the width is unchanged; at 240 blocks strips are twice as wide.
        double widen = Math.max(1, distance / WIDEN_FROM);
        var profile = info.profile();
        int base = info.baseY();
        int capY = info.topY();
        double span = capY - base;
        // Stronger ley pulses faster, up to full strength.
        double period = Mth.m_14179_(Math.min(1f, ley),
                params.periodSlow(), params.periodFast());
        double head = params.length();
        float[] rgb = params.color();
        for (int v = 0; v < params.veins(); v++) {
            // Veins spread evenly over the profile's 8 directions.
            int dir = Math.round(8f * v / params.veins()) % 8;
            double cosT = Math.cos(GiantTrees.Profile.angle(dir));
            double sinT = Math.sin(GiantTrees.Profile.angle(dir));
            // Per-vein and per-tree offsets stagger the pulses.
            double position = frac(phase / period
                    + frac(0.618 * v + (info.originX() * 0.013 + info.originZ() * 0.007)));
            // headAt sweeps from head blocks below base to head blocks above capY, so the head
            // enters and leaves the trunk fully. Clamping headLow and headTop to [base, capY]
            // leaves an empty range when the head is off the trunk.
            double headAt = base - head + position * (span + 2 * head);
            double headLow = Math.max(base, Math.min(headAt - head, capY));
            double headTop = Math.max(base, Math.min(headAt, capY));
            // Dim full-length trace of the vein.
            if (params.trace() > 0) {
                strip(consumer, profile, dir, cosT, sinT, (double) base, capY,
                        params.width() * 0.6 * widen, cam, rgb, alpha * params.trace(),
                        false, 0, 0);
            }
            // headAt is passed as the taper reference, so the strip is brightest at the leading
            // tip.
            if (headTop > headLow) strip(consumer, profile, dir, cosT, sinT,
                    headLow, headTop, params.width() * widen, cam, rgb, alpha, true,
                    headAt, head);
        }
    }

    /** Quad strip along trunk y, outset LIFT blocks past the profile radius. */
    private static void strip(VertexConsumer consumer, GiantTrees.Profile profile, int dir,
            double cosT, double sinT, double low, double high, double across,
            Vec3 cam, float[] rgb, float alpha,
            boolean taper, double headTop, double head) {
        // Sample every 2 blocks along the trunk.
        double step = 2;
        // Half-width offset along the horizontal perpendicular to the vein's outward direction.
        double tx = -sinT * across * 0.5;
        double tz = cosT * across * 0.5;
        double lastY = Double.NaN, lastX = 0, lastZ = 0;
        float lastA = 0;
        double y = low;
        while (true) {
            double r = profile.radius(dir, y);
            boolean valid = !Double.isNaN(r);
            double cx = 0, cz = 0;
            float a = 0f;
            if (valid) {
                cx = profile.centerX(y) + cosT * (r + LIFT);
                cz = profile.centerZ(y) + sinT * (r + LIFT);
                a = alpha;
                // The head fades out toward its tail.
                if (taper) a = (float) (alpha * Math.pow(Math.max(0, Math.min(1, 1 - (headTop - y) / head)), 1.6));
            }
            // A quad needs both ends valid and at least one end above 2e-3 alpha.
            if (valid && !Double.isNaN(lastY) && (a > 2e-3f || lastA > 2e-3f)) {
                float r0 = rgb[0], g0 = rgb[1], b0 = rgb[2];
                // Vertices are camera-relative: previous left, previous right, current right,
                // current left.
                consumer.m_5483_((float) (lastX - tx - cam.f_82479_), (float) (lastY - cam.f_82480_),
                        (float) (lastZ - tz - cam.f_82481_)).m_85950_(r0, g0, b0, lastA).m_5752_();
                consumer.m_5483_((float) (lastX + tx - cam.f_82479_), (float) (lastY - cam.f_82480_),
                        (float) (lastZ + tz - cam.f_82481_)).m_85950_(r0, g0, b0, lastA).m_5752_();
                consumer.m_5483_((float) (cx + tx - cam.f_82479_), (float) (y - cam.f_82480_),
                        (float) (cz + tz - cam.f_82481_)).m_85950_(r0, g0, b0, a).m_5752_();
                consumer.m_5483_((float) (cx - tx - cam.f_82479_), (float) (y - cam.f_82480_),
                        (float) (cz - tz - cam.f_82481_)).m_85950_(r0, g0, b0, a).m_5752_();
            }
            // Samples without a radius break the strip; the next valid one starts fresh.
            if (valid) {
                lastY = y;
                lastX = cx;
                lastZ = cz;
                lastA = a;
            } else {
                lastY = Double.NaN;
            }
            // The last step is clamped to high, so the strip ends exactly there; when low equals
            // high there is a single sample and no quad.
            if (y >= high) break;
            y = Math.min(high, y + step);
        }
    }

    /**
     * Fractional part, which stays in [0, 1) for negative values too: -0.25 gives 0.75.
     */
    private static double frac(double value) {
        return value - Math.floor(value);
    }

    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        // Clamped smoothstep 3t² − 2t³; t = 0.5 gives 0.5.
        return t * t * (3 - 2 * t);
    }
}
