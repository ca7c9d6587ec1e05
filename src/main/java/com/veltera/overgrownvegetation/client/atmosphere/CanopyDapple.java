package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Sun flecks under the canopy: soft spots of light on the ground where the sun
 * gets through gaps in the leaves. Patches are found around the player, fade in
 * and out over their life, sway and flicker with the wind, and some of them
 * carry a faint god-ray up toward the sun.
 */
final class CanopyDapple {

    /** Master switch for the flecks. */
    static final boolean FLECKS_ON = true;

    /** Most leaf layers traced along the sun path of a patch. */
    static final int MAX_LAYERS = 3;

    /** How close to the player, in blocks, spots are looked for. */
    private static final int RADIUS = 20;

    /** Where to look is random, so this only bounds the work per tick. */
    private static final int SCAN_PER_TICK = 32;

    /** Brightness of a patch by how many leaf layers lie on its sun path. */
    private static final float[] LAYER_BRIGHTNESS = { 1.0f, 0.8f, 0.55f };

    /** Chance that a suitable spot actually gets a patch. */
    private static final float PATCH_SHARE = 0.8f;

    /** Fraction of drawn patches that get a god-ray. */
    private static final float RAY_SHARE = 0.5f;

    /** Horizontal distance from the camera within which rays are drawn. */
    private static final float RAY_RANGE = 16.0f;
    /**
     * Caps god-ray length when the sun is low.
     */
    private static final double RAY_MAX_LENGTH = 24.0;

    /** How bright a god-ray is against its spot. */
    private static final float RAY_ALPHA = 0.045f;

    /** Blobs with at least this much gap noise are always kept. */
    private static final double BLOB_KEEP = 0.5;
    /** Fewest blobs a patch keeps. */
    private static final int MIN_BLOBS = 4;
    /** Edges around each spot. */
    private static final int BLOB_SEGMENTS = 10;

    /** Base strength of a spot on the ground. */
    private static final float SUN_GROUND = 0.55f;

    /** Reused output buffer - render thread only, read once per frame. */
    private static final float[] SHADE_RGB = new float[3];

    private static final class Patch {
        final int x, z;

        /** Height of the ground the patch lies on. */
        final float y;
        /**
         * Layer brightness times the under-foliage factor: two layers under a high canopy give 0.8
         * * 0.7 = 0.56.
         */
        final float brightness;

        /**
         * {@code [dx, dz, radius, phase, weight]} per blob, in blocks around
         * the centre of the patch's block.
         */
        final float[] spots;

        /** Spots are kept within this distance of the centre. */
        final float bound;
        /**
         * Lifetime in ticks, 500 to 1199.
         */
        final int life;

        /**
         * Sky light at the ground, sampled once when the patch is made.
         */
        int sky = 15;

        /** Height of the first leaf above the patch on the sun path; NaN when it has no ray. */
        float rayRise = Float.NaN;

        /** Half width of the god-ray. */
        float rayHalf;

        /**
         * Fraction of the spot radius drawn as a solid core. It is halved when drawn.
         */
        float sharp;
        int age;
        /**
         * Age at which fading out began; -1 while alive.
         */
        int dyingAt = -1;

        Patch(int x, int z, float y, float brightness, float[] spots, float bound, int life) {
            this.x = x;
            this.z = z;
            this.y = y;
            this.brightness = brightness;
            this.spots = spots;
            this.bound = bound;
            this.life = life;
        }

        float presence() {
            float fadeIn = Mth.m_14036_(age / 60f, 0f, 1f);
            // Fades in over 60 ticks and out over 50 ticks.
            float fadeOut = dyingAt < 0 ? 1f : 1f - Mth.m_14036_((age - dyingAt) / 50f, 0f, 1f);
            return SunLight.smooth(fadeIn) * SunLight.smooth(fadeOut);
        }

        boolean gone() {
            // 50 must match the fade-out length in presence(), so a patch is removed only once it
            // has fully faded.
            return dyingAt >= 0 && age - dyingAt >= 50;
        }
    }

    private static final List<Patch> PATCHES = new ArrayList<>();
    private static final LongSet TAKEN = new LongOpenHashSet();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private CanopyDapple() {
    }

    /**
     * Both collections are cleared together so TAKEN never holds a column without a patch.
     */
    static void clear() {
        PATCHES.clear();
        TAKEN.clear();
    }

    static int count() {
        return PATCHES.size();
    }

    static void tick(ClientLevel level, LocalPlayer player) {
        if (!VisualQuality.canopyDapple()) {
            clear();
            return;
        }
        Vec3 sun = SunLight.sunDirection(level, 1);
        float daylight = SunLight.daylight(level, sun, 1);
        boolean showing = FLECKS_ON && ForestPresence.openCover() > 0.001f;
        var wind = Wind.current();
        double time = Atmosphere.time(0);

        for (var it = PATCHES.iterator(); it.hasNext(); ) {
            var patch = it.next();
            patch.age++;
            if (patch.dyingAt < 0) {
                double dx = patch.x + 0.5 - player.m_20185_();
                double dz = patch.z + 0.5 - player.m_20189_();
                // 576 is 24 squared. Patches are found within RADIUS (20), so the 4-block margin
                // stops a patch near the edge dying as soon as the player steps back.
                boolean far = dx * dx + dz * dz > 576.0;
                // Each patch re-traces its sun path once every 32 ticks, offset by its own column
                // so the traces spread over ticks. For x=1, z=2 the offset is 33 & 31 = 1, so it
                // checks at ages 31, 63, and so on.
                boolean checkNow = (patch.age + ((patch.x * 7 + patch.z * 13) & 31)) % 32 == 0;
                // Strong gusts now and then carry a patch away.
                double strength = wind.strength(patch.x + 0.5, patch.z + 0.5, time);
                // At strength 1 the chance is 0.012 * 0.5 = 0.006 per tick.
                boolean gusted = strength > 0.5
                    && RANDOM.m_188501_() < 0.012f * (float) (strength - 0.5);

                // Once dyingAt is set these tests are never repeated, so a fading patch cannot
                // recover. It still holds its column in TAKEN until gone().
                if (far || daylight <= 0 || !showing || patch.age >= patch.life || gusted
                    || (checkNow && SunTrace.leafLayersOnSunPath(level, patch.x, patch.y, patch.z, sun, MAX_LAYERS) < 1)) {
                    patch.dyingAt = patch.age;
                }
            }
            if (patch.gone()) {
                // y is always 0 in the key, so at most one patch exists per block column.
                TAKEN.remove(BlockPos.m_121882_(patch.x, 0, patch.z));
                it.remove();
            }
        }

        // Placed after the update loop so existing patches still fade out at dusk or when cover
        // opens, while no new ones are added.
        if (daylight <= 0 || !showing) {
            return;
        }
        // Top up with new patches until the cap is reached.
        int cap = VisualQuality.shaftCap(DesignData.atmosphere().maxDapples());
        // Many attempts return early, so a tick may add fewer than SCAN_PER_TICK patches.
        for (int i = 0; i < SCAN_PER_TICK && PATCHES.size() < cap; i++) {
            tryFindPatch(level, player, sun);
        }
    }

    private static void tryFindPatch(ClientLevel level, LocalPlayer player, Vec3 sun) {
        // The 1.6 power pulls picks toward the player: a draw of 0.5 gives 20 * 0.33, about 6.6
        // blocks.
        double dist = RADIUS * Math.pow(RANDOM.m_188500_(), 1.6);
        double angle = RANDOM.m_188500_() * Mth.TWO_PI;
        int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
        int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
        long key = BlockPos.m_121882_(x, 0, z);
        if (TAKEN.contains(key) || !level.m_46805_(new BlockPos(x, 0, z))) {
            return;
        }
        // Look for the ground starting from the player's height.
        int from = Mth.m_14107_(player.m_20186_());
        float groundY = SunTrace.findGround(level, x, from, z);
        if (Float.isNaN(groundY)) {
            return;
        }
        int layers = SunTrace.leafLayersOnSunPath(level, x, groundY, z, sun, MAX_LAYERS);
        if (layers < 1 || RANDOM.m_188501_() >= PATCH_SHARE) {
            return;
        }
        var table = DesignData.atmosphere();
        // Height of the first leaf on the sun path, NaN when none was found.
        double firstLeafRise = SunTrace.lastFirstLeafRise;
        // 0 with the first leaf 2 blocks up or lower (or none found), 1 at dappleHighRise,
        // smoothed between.
        float overCanopy = Double.isNaN(firstLeafRise)
            ? 0f
            : SunLight.smooth(Mth.m_14036_((float) ((firstLeafRise - 2.0) / (table.dappleHighRise() - 2.0)), 0f, 1f));
        // Higher leaves give larger spots.
        float spotSize = Mth.m_14179_(overCanopy, table.dappleLowScale(), table.dappleHighScale());
        // Spots under a high canopy are somewhat dimmer.
        float underFoliage = 1f - 0.3f * overCanopy;
        float radius = spotSize;
        float brightness = underFoliage;
        // Flat ground around the block lets spots spread further.
        boolean gentle = groundY == SunTrace.findGround(level, x + 1, from, z)
            && groundY == SunTrace.findGround(level, x - 1, from, z)
            && groundY == SunTrace.findGround(level, x, from, z + 1)
            && groundY == SunTrace.findGround(level, x, from, z - 1);
        float sharp = gentle ? 1f : 0.5f;

        float[] spots = blobs(x, z, sun, radius);
        // Widest blob radius; it sets the god-ray width below, e.g. 0.3 gives a half width of
        // 0.18, clamped to 0.08..0.3.
        float bound = 0f;
        for (int i = 0; i < spots.length; i += 5) {
            bound = Math.max(bound, spots[i + 2]);
        }

        var patch = new Patch(x, z, groundY, LAYER_BRIGHTNESS[layers - 1] * brightness,
            spots, sharp, 500 + RANDOM.m_188503_(700));
        // Spots from low leaves get a solid core; it fades as the leaves get higher.
        patch.sharp = table.dappleLowSharpness() * (1f - overCanopy);
        patch.sky = level.m_45517_(LightLayer.SKY, BlockPos.m_274561_(x + 0.5, groundY + 0.01, z + 0.5));
        // Rays need a leaf at least 2 blocks up, and half of the eligible patches get one.
        if (!Double.isNaN(firstLeafRise) && firstLeafRise >= 2.0 && RANDOM.m_188501_() < RAY_SHARE) {
            patch.rayRise = (float) firstLeafRise;
            patch.rayHalf = Mth.m_14036_(bound * 0.6f, 0.08f, 0.3f);
        }
        PATCHES.add(patch);
        TAKEN.add(key);
    }

    /**
     * Blobs of a patch on a jittered 3x3 sub-grid of its block. Each blob is
     * sized by gap noise sampled in coordinates stretched along the sun's
     * horizontal direction, so spots lengthen as the sun sinks.
     */
    private static float[] blobs(int cx, int cz, Vec3 sun, float radius) {
        double horiz = Math.sqrt(sun.f_82479_ * sun.f_82479_ + sun.f_82481_ * sun.f_82481_);
        double ux = horiz > 1e-3 ? sun.f_82479_ / horiz : 1;
        double uz = horiz > 1e-3 ? sun.f_82481_ / horiz : 0;
        // Stretch along the sun's track, capped at 2.2.
        double stretch = Math.sqrt(Mth.m_14008_(1.0 / Math.max(sun.f_82480_, 0.05), 1.0, 2.2));

        final int SUB = 3;
        float[] spots = new float[SUB * SUB * 5];
        double[] areas = new double[SUB * SUB];
        int count = 0;
        for (int j = 0; j < SUB; j++) {
            for (int i = 0; i < SUB; i++) {
                // Sub-cells use global coordinates, so the same column always yields the same
                // blobs and neighbouring blocks share one noise field.
                int gx = cx * SUB + i, gz = cz * SUB + j;
                // Jitter is up to ±0.45 of a sub-cell, so each blob stays inside its own third of
                // the block.
                double vx = (gx + 0.5 + (hash(gx, gz, 1) - 0.5) * 0.9) / SUB;
                double vz = (gz + 0.5 + (hash(gx, gz, 2) - 0.5) * 0.9) / SUB;
                double alongSun = vx * ux + vz * uz;
                double across = -vx * uz + vz * ux;
                double brightness = gapNoise(alongSun / stretch, across);
                // 0 at noise 0.35, 1 at 0.8. The radius then runs from 0.07 to 0.37 times the
                // patch radius, e.g. area 0.25 gives 0.1075.
                double area = Mth.m_14008_((brightness - 0.35) / 0.45, 0.0, 1.0);
                // Radius grows with area^1.5, so weak gaps stay small dots.
                double r = 0.07 + 0.30 * area * Math.sqrt(area);
                spots[count * 5] = (float) (vx - (cx + 0.5));
                spots[count * 5 + 1] = (float) (vz - (cz + 0.5));
                spots[count * 5 + 2] = (float) (radius * r);
                spots[count * 5 + 3] = (float) (hash(gx, gz, 3) * Mth.TWO_PI);
                // Spot weight runs from 0.45 to 1 with the area.
                spots[count * 5 + 4] = (float) (0.45 + 0.55 * area);
                // Stores the raw gap noise rather than the area, so the cut below compares noise
                // values against BLOB_KEEP.
                areas[count] = brightness;
                count++;
            }
        }

        // Drop the blobs with the least gap: those at or above BLOB_KEEP
        // always stay, and never fewer than MIN_BLOBS are kept.
        double[] sorted = areas.clone();
        Arrays.sort(sorted);
        // Ninth-length array, so sorted[5] is the fourth-largest gap value: blobs at or above 0.5
        // stay, and when fewer than four reach it the cut drops to keep four. Ties at the cut can
        // keep more than four.
        double cut = Math.min(BLOB_KEEP, sorted[sorted.length - MIN_BLOBS]);
        int kept = 0;
        for (int i = 0; i < areas.length; i++) {
            if (areas[i] >= cut) {
                kept++;
            }
        }
        float[] result = new float[kept * 5];
        for (int i = 0, w = 0; i < areas.length; i++) {
            if (areas[i] >= cut) {
                System.arraycopy(spots, i * 5, result, w, 5);
                w += 5;
            }
        }
        return result;
    }

    /** Two octaves of value noise: a broad one and a finer one on top. */
    private static double gapNoise(double a, double b) {
        // The weights sum to 1, so the result stays in [0, 1). The offsets keep the fine octave
        // from lining up with the broad one.
        return 0.65 * valueNoise(a / 1.3, b / 1.3) + 0.35 * valueNoise(a / 0.55 + 17.3, b / 0.55 + 5.1);
    }

    private static double valueNoise(double x, double z) {
        int x0 = Mth.m_14107_(x);
        int z0 = Mth.m_14107_(z);
        double tx = x - x0;
        double tz = z - z0;
        // Smoothstep on the fractions hides the lattice edges.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = hash(x0, z0, 7);
        double b = hash(x0 + 1, z0, 7);
        double c = hash(x0, z0 + 1, 7);
        double d = hash(x0 + 1, z0 + 1, 7);
        return Mth.m_14139_(tz, Mth.m_14139_(tx, a, b), Mth.m_14139_(tx, c, d));
    }

    // Lattice hash with a SplitMix-style finaliser, uniform in [0, 1).
    private static double hash(int x, int z, int salt) {
        long h = (long) x * 0x9E3779B97F4A7C15L ^ (long) z * 0xC2B2AE3D27D4EB4FL
            ^ (long) salt * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        // Keeps the top 53 bits and scales by 2^-53, so the result is below 1.
        return ((h ^ (h >>> 32)) >>> 11) * (1.0 / (1L << 53));
    }

    /** Draws the spots and their god-rays for this frame. */
    static void render(RenderLevelStageEvent event) {
        if (!VisualQuality.canopyDapple()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (PATCHES.isEmpty() || level == null) {
            return;
        }
        float partialTick = event.getPartialTick();
        Vec3 sun = SunLight.sunDirection(level, partialTick);
        float daylight = SunLight.daylight(level, sun, partialTick);
        // Overall strength: design intensity, forest cover and clouds over the sun.
        float openSky = DesignData.atmosphere().intensity() * ForestPresence.openCover()
            * CloudShadows.sunVisibility();
        if (openSky <= 0 || daylight <= 0) {
            return;
        }
        // Horizontal sun direction, used to orient the spots.
        double horiz = Math.sqrt(sun.f_82479_ * sun.f_82479_ + sun.f_82481_ * sun.f_82481_);
        float ux = horiz > 1e-3 ? (float) (sun.f_82479_ / horiz) : 1f;
        float uz = horiz > 1e-3 ? (float) (sun.f_82481_ / horiz) : 0f;
        // Stretch along the sun's track, capped at 2.2.
        float stretch = (float) Math.sqrt(Mth.m_14036_(1.0f / (float) Math.max(sun.f_82480_, 0.05), 1.0f, 2.2f));
        // 0 with the sun at least 0.5 up, 1 at the horizon; tints spots and rays warmer.
        float goldenHour = 1f - Mth.m_14036_((float) sun.f_82480_ / 0.5f, 0f, 1f);
        float red = 1f;
        float spotG = Mth.m_14179_(goldenHour, 0.86f, 0.66f);
        float spotB = Mth.m_14179_(goldenHour, 0.48f, 0.32f);
        float rayG = Mth.m_14179_(goldenHour, 0.95f, 0.72f);
        float rayB = Mth.m_14179_(goldenHour, 0.68f, 0.42f);
        Vec3 cam = event.getCamera().m_90583_();
        // Fade distance follows the fog end, kept between 12 and 24 blocks.
        float reach = Math.max(12f, Math.min(RenderSystem.getShaderFogEnd(), 24.0f));
        var wind = Wind.current();
        double time = Atmosphere.time(partialTick);

        // Luminance of the canopy shade colour.
        CanopySunMap.shadeColor(SHADE_RGB);
        float shadeLuma = 0.299f * SHADE_RGB[0] + 0.587f * SHADE_RGB[1] + 0.114f * SHADE_RGB[2];
        // How far the ground is pulled toward the shade colour.
        float shadePull = VisualQuality.canopyLight()
            ? DesignData.atmosphere().surfaceShade() * daylight * ForestPresence.openCover() : 0f;
        // With shadePull 0 the ground is left as it is; with shadePull 1 it takes the full shade
        // luminance.
        float shadeDepth = Mth.m_14179_(shadePull, 1f, shadeLuma);
        // Luminance of the warm sun tint, weighted by how overgrown the area is.
        float[] sunWarm = DesignData.atmosphere().sunWarm();
        float sunWarmAmount = Math.min(1f, DesignData.atmosphere().sunWarmStrength()) * ForestPresence.overgrown();
        float litShade = Mth.m_14179_(sunWarmAmount, 1f, 0.299f * sunWarm[0] + 0.587f * sunWarm[1] + 0.114f * sunWarm[2]);
        MultiBufferSource.BufferSource buffers = AddLight.buffers();
        VertexConsumer consumer = buffers.m_6299_(AddLight.renderType());
        for (var patch : PATCHES) {
            double dx = patch.x + 0.5 - cam.f_82479_;
            double dy = patch.y + 0.02 - cam.f_82480_;
            double dz = patch.z + 0.5 - cam.f_82481_;
            // Fade toward the fog distance, so patches thin out as they recede.
            double camDist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Full strength up to 0.6 of reach, none at reach. With a reach of 20 the fade runs
            // from 12 to 20 blocks.
            float distFade = 1f - SunLight.smooth(Mth.m_14036_((float) ((camDist - reach * 0.6) / (reach * 0.4)), 0f, 1f));
            float shade = shadeDepth(level, patch.sky, shadeDepth, litShade);
            float alpha = 0.55f * shade * patch.brightness * patch.presence() * daylight * openSky * distFade * (1f - MistView.fogAmount((float) camDist));
            // Patches too faint to see are skipped before any spot is built.
            if (alpha <= 0.003f) {
                continue;
            }
            // The wind sways the whole patch and jitters each spot sideways.
            double strength = wind.strength(patch.x + 0.5, patch.z + 0.5, time);
            double shove = Math.min(strength, 1.0);
            double seed = (patch.x * 12.9898 + patch.z * 78.233) % (2 * Math.PI);
            double waver = Wind.branch(time, seed);
            // The whole patch slides 0.02 to 0.24 blocks along the wind, scaled by the branch
            // sway.
            double slideBack = (0.02 + 0.22 * shove) * waver;
            float spotAlpha = alpha;
            for (int i = 0; i < patch.spots.length; i += 5) {
                float phase = patch.spots[i + 3];
                // Each spot flickers with the wind.
                float sway = (float) Wind.flutter(time, phase + seed, strength);
                double slideSide = 0.06 * shove * Math.sin(8.168140899333462 * time / 20.0 + phase * 2.0);
                float offX = (float) (slideBack * wind.dirX() - slideSide * wind.dirZ());
                float offZ = (float) (slideBack * wind.dirZ() + slideSide * wind.dirX());
                // Keep each spot inside the patch bound.
                float r = Math.min(patch.spots[i + 2], patch.bound * 0.95f);
                float rx = Math.min(r * stretch, patch.bound);
                float play = Math.max(0f, patch.bound - rx);
                float spotX = Mth.m_14036_(patch.spots[i] + offX, -play, play);
                float spotZ = Mth.m_14036_(patch.spots[i + 1] + offZ, -play, play);
                spot(consumer, (float) dx + spotX, (float) dy, (float) dz + spotZ,
                    rx, r, ux, uz, patch.sharp * 0.5f,
                    spotAlpha * Math.max(0f, sway) * patch.spots[i + 4], red, spotG, spotB, BLOB_SEGMENTS);
            }
            if (!Float.isNaN(patch.rayRise) && dx * dx + dz * dz < 16.0 * 16.0) {
                float shaftSway = (float) Wind.flutter(time, seed, strength);
                // The ray climbs to the height of the first leaf. A rise of 6 with sun.y 0.5 gives
                // 12 blocks. It is capped at RAY_MAX_LENGTH, and sun.y is floored at 0.05.
                double rayLength = Math.min(patch.rayRise / Math.max(sun.f_82480_, 0.05), RAY_MAX_LENGTH);
                // Rays fade out between 10.4 and 16 blocks away.
                float distanceFade = 1f - SunLight.smooth(Mth.m_14036_((float) ((Math.sqrt(dx * dx + dz * dz) - 10.4) / 5.6), 0f, 1f));
                float rayAlpha = RAY_ALPHA * shade * patch.brightness * patch.presence() * daylight * openSky * distanceFade * Math.max(0f, shaftSway) * AirHaze.haze();
                if (rayAlpha > 0.002f) {
                    ray(consumer, dx + slideBack * wind.dirX(), dy, dz + slideBack * wind.dirZ(), sun, rayLength, patch.rayHalf, rayAlpha, red, rayG, rayB);
                }
            }
        }
        buffers.m_109912_(AddLight.renderType());
    }

    /**
     * Strength of a patch from the sky light at its ground block: the lifted
     * sky brightness, adjusted for the brightness option, scaled by the ground
     * shade and divided by the warm sun tint.
     */
    static float shadeDepth(ClientLevel level, int sky, float shadeDepth, float litShade) {
        float lift = CanopyLift.skyLift();
        float skyShade = CanopyLift.liftedSkyBrightness(level.m_6042_(), sky, lift);
        // The brightness (gamma) option.
        float brightness = Mth.m_14036_(Minecraft.m_91087_().f_91066_.m_231927_().m_231551_().floatValue(), 0f, 1f);
        float dark = 1f - skyShade;
        // At full brightness a sky shade of 0.5 becomes 1 - 0.5^4, about 0.94. At zero brightness
        // it stays as it is.
        float lifted = Mth.m_14179_(brightness, skyShade, 1f - dark * dark * dark * dark);
        // The 0.01 floor keeps the division finite when the warm tint is black. A brighter lifted
        // sky gives a weaker fleck.
        return Mth.m_14036_(1f - lifted * shadeDepth / Math.max(litShade, 0.01f), 0f, 1f);
    }

    /**
     * A god-ray: a strip from the spot toward the sun, turned to face the
     * camera, brightest along its centre line and fading to both edges.
     */
    private static void ray(VertexConsumer consumer, double px, double py, double pz,
                            Vec3 sun, double length, float rayHalf, float peak,
                            float r, float g, float b) {
        // Five samples give four steps and eight quads.
        int segs = 4;
        float preX = 0, preY = 0, preZ = 0;
        float preHX = 0, preHY = 0, preHZ = 0;
        float preK = 0;
        boolean pre = false;
        for (int i = 0; i <= segs; i++) {
            float t = i / (float) segs;
            double ex = px + sun.f_82479_ * length * t;
            double ey = py + sun.f_82480_ * length * t;
            double ez = pz + sun.f_82481_ * length * t;

            // Side vector: the sun direction crossed with the direction to the camera.
            double rayEast = sun.f_82480_ * -ez - sun.f_82481_ * -ey;
            double rayUp = sun.f_82481_ * -ex - sun.f_82479_ * -ez;
            double rayNorth = sun.f_82479_ * -ey - sun.f_82480_ * -ex;
            double rayRise = Math.sqrt(rayEast * rayEast + rayUp * rayUp + rayNorth * rayNorth);
            double reach = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (rayRise < 1e-5 || reach < 1e-5) {
                // Dropping pre keeps the next quad from bridging over the skipped sample.
                pre = false; // looking straight along the ray
                continue;
            }
            // Fades when seen end-on, near the base and toward the tip.
            float k = Math.min(1f, peak * SunLight.smooth(Mth.m_14036_((float) ((rayRise / reach - 0.12) / 0.33), 0f, 1f))
                * SunLight.smooth(Mth.m_14036_(t / 0.1f, 0f, 1f)) * (1f - SunLight.smooth(Mth.m_14036_((t - 0.7f) / 0.3f, 0f, 1f)))
                * SunLight.phase(ex, ey, ez, sun));

            // Scales the side vector to exactly rayHalf in length.
            float half = (float) (rayHalf / rayRise);
            float cx = (float) ex;
            float cy = (float) ey;
            float cz = (float) ez;
            float ix = (float) rayEast * half;
            float iy = (float) rayUp * half;
            float iz = (float) rayNorth * half;
            if (pre) {
                // Two quads per step, fading from the centre line out to each edge.
                consumer.m_5483_(preX - preHX, preY - preHY, preZ - preHZ).m_85950_(r, g, b, 0f).m_5752_();
                consumer.m_5483_(cx - ix, cy - iy, cz - iz).m_85950_(r, g, b, 0f).m_5752_();
                consumer.m_5483_(cx, cy, cz).m_85950_(r, g, b, k).m_5752_();
                consumer.m_5483_(preX, preY, preZ).m_85950_(r, g, b, preK).m_5752_();

                consumer.m_5483_(preX, preY, preZ).m_85950_(r, g, b, preK).m_5752_();
                consumer.m_5483_(cx, cy, cz).m_85950_(r, g, b, k).m_5752_();
                consumer.m_5483_(cx + ix, cy + iy, cz + iz).m_85950_(r, g, b, 0f).m_5752_();
                consumer.m_5483_(preX + preHX, preY + preHY, preZ + preHZ).m_85950_(r, g, b, 0f).m_5752_();
            }
            preX = cx;
            preY = cy;
            preZ = cz;
            preHX = ix;
            preHY = iy;
            preHZ = iz;
            preK = k;
            pre = true;
        }
    }

    /**
     * A soft-edged ellipse on the ground, rotated to the sun direction: a
     * solid core scaled by {@code sharp}, fading to nothing at the rim.
     */
    private static void spot(VertexConsumer consumer, float cx, float y, float cz,
                             float rx, float rz, float ux, float uz, float sharp,
                             float alpha, float r, float g, float b, int segments) {
        for (int i = 0; i < segments; i++) {
            float a0 = i * Mth.TWO_PI / segments;
            float a1 = (i + 1) * Mth.TWO_PI / segments;
            float u0 = Mth.m_14089_(a0) * rx;
            float v0 = Mth.m_14031_(a0) * rz;
            float u1 = Mth.m_14089_(a1) * rx;
            float v1 = Mth.m_14031_(a1) * rz;
            // Rotates so the rx axis points along the sun's horizontal direction, stretching the
            // spot along it.
            float mu0 = (u0 * ux - v0 * uz);
            float mv0 = (u0 * uz + v0 * ux);
            float mu1 = (u1 * ux - v1 * uz);
            float mv1 = (u1 * uz + v1 * ux);

            // Solid core, only when it is large enough to matter.
            if (sharp > 0.01f) {
                // The repeated centre turns this quad into a triangle of the solid core.
                consumer.m_5483_(cx, y, cz).m_85950_(r, g, b, alpha).m_5752_();
                consumer.m_5483_(cx + mu0 * sharp, y, cz + mv0 * sharp).m_85950_(r, g, b, alpha).m_5752_();
                consumer.m_5483_(cx + mu1 * sharp, y, cz + mv1 * sharp).m_85950_(r, g, b, alpha).m_5752_();
                consumer.m_5483_(cx, y, cz).m_85950_(r, g, b, alpha).m_5752_();
            }

            // The ring runs from the core edge at full alpha to the rim at zero. With no core it
            // starts at the centre.
            consumer.m_5483_(cx + mu0 * sharp, y, cz + mv0 * sharp).m_85950_(r, g, b, alpha).m_5752_();
            consumer.m_5483_(cx + mu0, y, cz + mv0).m_85950_(r, g, b, 0f).m_5752_();
            consumer.m_5483_(cx + mu1, y, cz + mv1).m_85950_(r, g, b, 0f).m_5752_();
            consumer.m_5483_(cx + mu1 * sharp, y, cz + mv1 * sharp).m_85950_(r, g, b, alpha).m_5752_();
        }
    }

}
