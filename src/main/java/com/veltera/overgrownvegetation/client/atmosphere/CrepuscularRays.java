package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.sky.CloudInterior;
import com.veltera.overgrownvegetation.client.sky.VoxelClouds;
import com.veltera.overgrownvegetation.data.AtmosphereEvents;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.sky.CloudField;
import com.veltera.overgrownvegetation.sky.CloudSky;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Shafts of light under small breaks in the cloud deck, found as enclosed gaps in the cloud
 * shadow map.
 */
public final class CrepuscularRays {

    /** One shaft of light: where it lands and how wide it is. */
    private record Beam(double fx, double fz, float width, float weight) {}

    /** The upper limit on active shafts. */
    static final int MAX_BEAMS = 48;
    /** How many ticks between finding new shaft positions. */
    static final int RESCAN_TICKS = 20;
    /**
     * Measured in shadow-map cells from the map centre, so only an 88 by 88 cell window is
     * searched.
     */
    static final int SEARCH_RADIUS = 44;
    /** Share of the surrounding cells that must be shadowed for a gap to count as enclosed. */
    static final float ENCLOSED = 0.5f;
    /** Gaps larger than this aren't shafts-they're a ceiling breaking apart. */
    static final int MAX_GAP_CELLS = 36;
    /** How much a shaft column adds in. */
    static final float ALPHA = 0.04f;
    static final float NEAR_FROM = 50f;
    static final float NEAR_TO = 220f;
    /**
     * Ticks for the afterglow to fall from 1 to 0 once rain has stopped.
     */
    static final int AFTERGLOW_TICKS = 6000;
    static final float FADE_FROM = 260f;
    static final float FADE_TO = 420f;

    /**
     * Always an immutable list, so readers see either the old or the new set of shafts.
     */
    private static List<Beam> beams = List.of();
    private static CloudShadows.Map scanned;
    private static int ticks;
    private static float afterglow;

    private CrepuscularRays() {}

    /**
     * Dropping the scanned map forces a fresh scan as soon as a map is available again.
     */
    static void clear() {
        beams = List.of();
        scanned = null;
        // afterglow is left to fade on its own.
    }

    static void tick(ClientLevel level) {
        // Held at 1 while rain is above 0.2, then falls linearly by 1/6000 per tick.
        afterglow = CloudSky.rawRain(level, 1f) > 0.2f ? 1f
                : Math.max(0f, afterglow - 1f / AFTERGLOW_TICKS);
        if (++ticks % RESCAN_TICKS != 0) return;
        CloudShadows.Map map = CloudShadows.current();
        if (map == null || CloudShadows.base() <= 0f || DesignData.sky().rays <= 0f) {
            clear();
            return;
        }
        // Compared by identity: the same map object is never scanned twice.
        if (map != scanned) {
            scanned = map;
            beams = scan(map);
        }
    }

    /**
     * Scans the shadow map for small gaps enclosed by cloud shadow and turns each into a shaft.
     * Weight is distance to the middle; shafts closer to the middle are kept first.
     */
    private static List<Beam> scan(CloudShadows.Map map) {
        // The map values are read as a 160 by 160 grid, row by row.
        final int n = 160;
        final float[] s = map.values;

        // Summed-area table of shadowed cells, so each 7x7 neighbourhood is counted in constant time.
        int[] sat = new int[(n + 1) * (n + 1)];
        for (int z = 0; z < n; z++) {
            int run = 0;
            for (int x = 0; x < n; x++) {
                run += s[z * n + x] >= 0.05f ? 1 : 0;
                sat[(z + 1) * (n + 1) + (x + 1)] = sat[z * (n + 1) + (x + 1)] + run;
            }
        }
        // An unshadowed cell is usable when at least half of its 7x7 neighbourhood is shadowed.
        final int mid = n / 2;
        boolean[] usable = new boolean[n * n];
        // The bounds keep the 7x7 window, x-3 through x+3, inside the grid: x0 >= 0 and x1 <= n.
        for (int z = Math.max(3, mid - SEARCH_RADIUS); z < Math.min(n - 3, mid + SEARCH_RADIUS); z++) {
            for (int x = Math.max(3, mid - SEARCH_RADIUS); x < Math.min(n - 3, mid + SEARCH_RADIUS); x++) {
                if (s[z * n + x] >= 0.05f) continue;
                int x0 = x - 3, z0 = z - 3, x1 = x + 4, z1 = z + 4;
                int open = sat[z1 * (n + 1) + x1] - sat[z0 * (n + 1) + x1]
                        - sat[z1 * (n + 1) + x0] + sat[z0 * (n + 1) + x0];
                // 24.5 is half of the 49 cells, so 25 or more shadowed cells make the cell usable.
                usable[z * n + x] = open >= 24.5f;
            }
        }
        // Flood-fill connected usable cells into gaps.
        List<Beam> raw = new ArrayList<>();
        boolean[] seen = new boolean[n * n];
        ArrayDeque<Integer> flood = new ArrayDeque<>();
        for (int start = 0; start < n * n; start++) {
            if (!usable[start] || seen[start]) continue;
            int area = 0;
            double cx = 0, cz = 0;
            seen[start] = true;
            flood.add(start);
            while (!flood.isEmpty()) {
                int i = flood.poll();
                int x = i % n, z = i / n;
                area++;
                cx += x;
                cz += z;
                int[] next = {i - 1, i + 1, i - n, i + n};
                for (int k = 0; k < 4; k++) {
                    int j = next[k];
                    // A left or right step that lands in another row is skipped. For i = 0 the
                    // left step is -1, which integer division puts in row 0, so the bounds check
                    // below rejects it.
                    if (k < 2 && j / n != z) continue;
                    if (j < 0 || j >= n * n || seen[j] || !usable[j]) continue;
                    seen[j] = true;
                    flood.add(j);
                }
            }
            // Only small gaps become shafts; larger openings are open sky.
            if (area <= MAX_GAP_CELLS) {
                double mx = cx / area, mz = cz / area;
                // Cells are 8 blocks wide and +0.5 takes the cell centre; with originX = -80 and
                // mx = 80, wx = 0.5 * 8 = 4.
                double wx = (map.originX + mx + 0.5) * 8;
                double wz = (map.originZ + mz + 0.5) * 8;
                // Width grows with the square root of the gap's area: 9 cells give 8 * 3 * 1.1 =
                // 26.4 blocks.
                float width = Mth.m_14036_(8f * (float) Math.sqrt(area) * 1.1f, 8f, 40f);
                // Weight is the gap's distance in cells from the map centre.
                raw.add(new Beam(wx, wz, width, (float) Math.hypot(mx - mid, mz - mid)));
            }
        }
        raw.sort((a, b) -> Float.compare(a.weight(), b.weight()));
        int cap = VisualQuality.shaftCap(MAX_BEAMS);
        // Ascending weight, so the cap keeps the shafts nearest the centre.
        return raw.size() > cap ? List.copyOf(raw.subList(0, cap)) : List.copyOf(raw);
    }

    /**
     * How much moisture the air lends to the beams: early morning, heavy cloud cover or the
     * afterglow of recent rain.
     */
    private static float humidity(ClientLevel level, float coverage) {
        // Morning moisture fades from 0.7 at time 0 to nothing at 4000; at 2000 it is 0.35. The
        // result always lies between 0.3 and 1.
        long day = Math.floorMod(level.m_46468_(), 24000L);
        float wetAfter = day < 4000 ? 0.7f * (1f - day / 4000f) : 0f;
        float wetBefore = 0.7f * SunLight.smooth(Mth.m_14036_((coverage - 0.5f) / 0.3f, 0f, 1f));
        return 0.3f + 0.7f * Math.max(afterglow, Math.max(wetAfter, wetBefore));
    }

    /** Draws the shafts and records this frame's beam geometry for {@link #glowAt} and {@link #axisAt}. */
    static void render(RenderLevelStageEvent event) {
        // Zeroed first so every early return leaves lit, glowAt and beamCount reporting no shafts
        // for this frame.
        lastStrength = 0f;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || beams.isEmpty()) return;
        float partial = event.getPartialTick();
        float coverage = VoxelClouds.coverage(level, partial);
        float layerCover = SunLight.smooth(Mth.m_14036_((coverage - 0.15f) / 0.15f, 0f, 1f))
                * (1f - SunLight.smooth(Mth.m_14036_((coverage - 0.9f) / 0.07f, 0f, 1f)));
        Vec3 eye = event.getCamera().m_90583_();
        float underGround = SunLight.smooth(Mth.m_14036_(
                (level.m_45517_(LightLayer.SKY, BlockPos.m_274446_(eye)) - 9f) / 5f, 0f, 1f));
        Vec3 sunDir = SunLight.sunDirection(level, partial);
        boolean night = sunDir.f_82480_ < 0 && GlowNight.amount() > 0.001f;
        AtmosphereEvents.GlowNightParams gnp = DesignData.atmosphere().glowNight();
        float glowKeep = 1f - (night ? 1f - gnp.forestKeep() : 0.9f) * ForestPresence.openOvergrown();
        float strength = (night
                ? gnp.rays() * GlowNight.amount() * (0.3f + 0.7f * level.m_46940_())
                : DesignData.sky().rays * humidity(level, coverage)
                  * (0.5f + 0.5f * Mth.m_14036_((1f - CloudShadows.sunVisibility()) / 0.85f, 0f, 1f)))
                * CloudShadows.base() * layerCover * underGround * glowKeep
                * (1f - ForestPresence.underground())
                * (1f - CloudInterior.amount(partial));
        // The same 0.003 threshold is used by lit, glowAt and beamCount.
        if (strength <= 0.003f) return;

        // Day: toward the sun. Night: the moon's own shafts, pointing the other way.
        Vec3 dir = night ? sunDir.m_82490_(-1) : sunDir;
        // Also keeps the division in launch bounded when the light is near the horizon.
        if (dir.f_82480_ < 0.05) return;
        // Low sun reddens the beams.
        float tint = night ? 0f : 1f - SunLight.smooth(Mth.m_14036_(((float) dir.f_82480_ - 0.15f) / 0.5f, 0f, 1f));
        // Night shafts take their colour from the glow-night settings.
        float cr = 1f, cg, cb;
        if (night) {
            float[] c = gnp.rayColor();
            cr = c[0]; cg = c[1]; cb = c[2];
        } else {
            cg = Mth.m_14179_(tint, 0.95f, 0.78f);
            cb = Mth.m_14179_(tint, 0.84f, 0.50f);
        }

        // Beams start at the cloud height, drift with the wind and run down away from the light.
        long time = level.m_46467_();
        double windX = CloudField.offsetX((double) time + partial);
        double windZ = CloudField.offsetZ((double) time + partial);
        // For a unit direction this is the length from height 300 down to min(eyeY - 24, 62); with
        // eyeY 64 and dir.y 0.5 the beam ends at height 40, 520 blocks along.
        double launch = (300.0 - Math.min(eye.f_82480_ - 24, 62)) / dir.f_82480_;
        Vec3 beamDir = dir.m_82490_(-1);

        // Recorded before drawing so glowAt and axisAt use exactly this frame's geometry.
        lastStrength = strength;
        lastWindX = windX;
        lastWindZ = windZ;
        lastLaunch = launch;
        lastDown = beamDir;
        MultiBufferSource.BufferSource buffer = AddLight.buffers();
        VertexConsumer vc = buffer.m_6299_(AddLight.renderType());
        for (Beam b : beams)
            ribbon(vc, new Vec3(b.fx + windX, 300.0, b.fz + windZ),
                    beamDir, launch, b.width, eye, dir, ALPHA * strength, cr, cg, cb);
        buffer.m_109912_(AddLight.renderType());
    }

    /** The direction this frame's beams ran in. */
    private static Vec3 lastDown = new Vec3(0, -1, 0);

    /** True when this frame drew shafts at all. */
    static boolean lit() {
        return lastStrength > 0.003f && !beams.isEmpty();
    }

    /**
     * The shafts' light reaching {@code (x, y, z)}: 0 outside every beam, rising toward the axis
     * of the nearest one. Beams widen slightly along their length.
     */
    static float glowAt(double x, double y, double z) {
        if (lastStrength <= 0.003f) return 0f;
        float glow = 0f;
        // Full length of this frame's drawn beams, so along / reach matches the ribbon's t.
        double reach = lastLaunch;
        for (Beam b : beams) {
            double ox = b.fx + lastWindX;
            double oz = b.fz + lastWindZ;
            double dx = x - ox;
            double dy = y - 300.0;
            double dz = z - oz;
            // Projection onto the beam axis, which assumes lastDown is unit length.
            double along = dx * lastDown.f_82479_ + dy * lastDown.f_82480_ + dz * lastDown.f_82481_;
            // Above the beam's start.
            if (along <= 0.0) continue;
            double px = dx - lastDown.f_82479_ * along;
            double py = dy - lastDown.f_82480_ * along;
            double pz = dz - lastDown.f_82481_ * along;
            // Radius widens by up to 25 percent at reach, matching the ribbon; width 20 gives 10
            // at the top and 12.5 at reach.
            double radius = b.width * 0.5 * (1.0 + 0.25 * Math.min(1.0, along / Math.max(1.0, reach)));
            double rel = Math.sqrt(px * px + py * py + pz * pz) / radius;
            if (rel < 1.0) {
                glow = Math.max(glow, 1f - SunLight.smooth((float) rel));
            }
        }
        // Full glow once strength reaches 0.5.
        return glow * Math.min(1f, lastStrength * 2f);
    }

    /** The beams drawn this frame. */
    static int beamCount() {
        return lastStrength > 0.003f ? beams.size() : 0;
    }

    /** One drawn shaft's axis at the given height: x, half width, z. */
    static void axisAt(int beam, double y, double[] out) {
        // beam must be below count(); beams can be replaced by the next rescan.
        Beam b = beams.get(beam);
        // Distance along the beam to height y; the cap at -0.05 keeps the divisor negative. The
        // half width returned ignores the widening.
        double time = (y - 300.0) / Math.min(-0.05, lastDown.f_82480_);
        out[0] = b.fx + lastWindX + lastDown.f_82479_ * time;
        out[2] = b.fz + lastWindZ + lastDown.f_82481_ * time;
        out[1] = b.width * 0.5;
    }

    static float afterglow() {
        return afterglow;
    }

    private static float lastStrength;
    private static double lastWindX, lastWindZ, lastLaunch;

    /**
     * Draws one shaft as a ribbon facing the camera, in rings along its length. Across its width
     * it is split into four strips whose alpha peaks at the middle and falls to zero at the edges.
     */
    private static void ribbon(VertexConsumer vc, Vec3 base, Vec3 dir, double len,
                               float maxWidth, Vec3 eye, Vec3 sunDir,
                               float alpha, float r, float g, float b) {
        final int RINGS = 10;
        float[] prev = null;
        for (int i = 0; i <= RINGS; i++) {
            float t = i / (float) RINGS;
            Vec3 c = base.m_82549_(dir.m_82490_(len * t));
            Vec3 toEye = eye.m_82546_(c);
            // Perpendicular to both the beam and the view line, so the ribbon faces the camera.
            Vec3 across = dir.m_82537_(toEye);
            double acrossLen = across.m_82553_();
            // Seen straight along the axis: no width to draw, so the strip restarts.
            if (acrossLen < 1e-5) {
                prev = null;
                continue;
            }
            // Fades out as the ribbon turns edge-on to the camera.
            float sideOn = SunLight.smooth(Mth.m_14036_((float) ((acrossLen / toEye.m_82553_() - 0.12) / 0.33), 0f, 1f));
            Vec3 side = across.m_82490_(maxWidth * 0.5f * (1f + 0.25f * t) / acrossLen);
            double horizontal = Math.hypot(c.f_82479_ - eye.f_82479_, c.f_82481_ - eye.f_82481_);
            float distance = (float) toEye.m_82553_();
            // Within 50 blocks the shaft keeps only 0.2 of its alpha; full beyond 220.
            float depth = 0.2f + 0.8f * SunLight.smooth(Mth.m_14036_((distance - NEAR_FROM) / (NEAR_TO - NEAR_FROM), 0f, 1f));
            // Fades in over the first 6 percent of the length and out over the last 40 percent.
            float intensity = Math.min(alpha * sideOn
                    * (1f - SunLight.smooth(Mth.m_14036_((float) ((horizontal - FADE_FROM) / (FADE_TO - FADE_FROM)), 0f, 1f)))
                    * depth
                    * (1f - MistView.fogAmount(distance))
                    * SunLight.smooth(Mth.m_14036_(t / 0.06f, 0f, 1f))
                    * (1f - SunLight.smooth(Mth.m_14036_((t - 0.6f) / 0.4f, 0f, 1f)))
                    * SunLight.phase(-toEye.f_82479_, -toEye.f_82480_, -toEye.f_82481_, sunDir), 1f);
            // Camera-relative ring centre and half-width offset.
            float px = (float) (c.f_82479_ - eye.f_82479_);
            float py = (float) (c.f_82480_ - eye.f_82480_);
            float pz = (float) (c.f_82481_ - eye.f_82481_);
            float sx = (float) side.f_82479_;
            float sy = (float) side.f_82480_;
            float sz = (float) side.f_82481_;
            // Five points across the ribbon, then the ring's alpha.
            float[] ring = {
                px - sx, py - sy, pz - sz,
                px - sx * 0.5f, py - sy * 0.5f, pz - sz * 0.5f,
                px, py, pz,
                px + sx * 0.5f, py + sy * 0.5f, pz + sz * 0.5f,
                px + sx, py + sy, pz + sz,
                intensity
            };
            // The first ring, and the first after a restart, only sets up the next segment.
            if (prev != null) {
                // Slot 15 holds the previous ring's alpha; across the width alpha runs 0, 0.6, 1,
                // 0.6, 0.
                float pa = prev[15];
                quad(vc, prev, 0, 0f, ring, 0, 0f, prev, 3, pa * 0.6f, ring, 3, intensity * 0.6f, r, g, b);
                quad(vc, prev, 3, pa * 0.6f, ring, 3, intensity * 0.6f, prev, 6, pa, ring, 6, intensity, r, g, b);
                quad(vc, prev, 6, pa, ring, 6, intensity, prev, 9, pa * 0.6f, ring, 9, intensity * 0.6f, r, g, b);
                quad(vc, prev, 9, pa * 0.6f, ring, 9, intensity * 0.6f, prev, 12, 0f, ring, 12, 0f, r, g, b);
            }
            prev = ring;
        }
    }

    /**
     * Vertices go a, b, d, c so the four corners trace the quad's outline rather than crossing it.
     */
    private static void quad(VertexConsumer vc,
                             float[] a, int ai, float at, float[] b, int bi, float bt,
                             float[] c, int ci, float ct, float[] d, int di, float dt,
                             float r, float g, float bl) {
        vc.m_5483_(a[ai], a[ai + 1], a[ai + 2]).m_85950_(r, g, bl, at).m_5752_();
        vc.m_5483_(b[bi], b[bi + 1], b[bi + 2]).m_85950_(r, g, bl, bt).m_5752_();
        vc.m_5483_(d[di], d[di + 1], d[di + 2]).m_85950_(r, g, bl, dt).m_5752_();
        vc.m_5483_(c[ci], c[ci + 1], c[ci + 2]).m_85950_(r, g, bl, ct).m_5752_();
    }

    /**
     * Unlike beamCount, this counts shafts whether or not they were drawn this frame.
     */
    static int count() { return beams.size(); }
}
