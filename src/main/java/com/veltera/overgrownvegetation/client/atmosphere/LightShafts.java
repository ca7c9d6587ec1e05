package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Sun shafts through canopy holes in overgrown forest near the player. New shafts are
 * found by probing random ground columns, kept while their opening still lets the sun
 * through, and drawn as feathered camera-facing ribbons with a glow patch on the ground.
 */
final class LightShafts {

    private LightShafts() {
    }

    /** Half-size of the square around the player that is probed for new shafts. */
    private static final int RADIUS = 28;
    /** Column probes per tick. */
    private static final int SCAN_PER_TICK = 10;
    /**
     * First step of the march up the sun ray when looking for the canopy hole, and the
     * minimum drop from shaft top to ground when a shaft is revalidated.
     */
    private static final int MIN_DROP = 4;
    /** Ring directions that must find leaves close to the opening. */
    private static final int HOLE_RING_MIN = 4;
    /** Fraction of sampled ground columns around the shaft that must be shaded. */
    private static final float SHADE_RING_MIN = 0.75F;
    /** Last step of the march up the sun ray. */
    private static final int HOLE_MAX_K = 400;
    /** The eight horizontal neighbour directions. */
    private static final int[][] RING_DIRS = {
            {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /** Vertex colour for the ribbons and the ground glow. */
    private static final float[] RGB = new float[3];
    /** Sun light strength from the last tick. */
    private static float lastDay;
    /** Sun softness from the last tick. */
    private static float softness;

    /** One shaft: light enters the world at `top` and reaches the ground at `bottom`. */
    static final class Shaft {
        /** Where the sun ray enters through the canopy hole. */
        final Vec3 top;
        /** Eased ground height; follows targetGroundY by 8% per tick. */
        double groundY;
        /**
         * The ground height found at the last successful revalidation.
         */
        double targetGroundY;
        /** Ground end of the shaft along the current sun direction, rebuilt every tick. */
        Vec3 bottom;
        /** Width factor taken from the size of the opening. */
        final float width;
        /** Random per-shaft offset for flicker and timing. */
        final float phase;
        /** Lifetime in ticks before the shaft starts fading out. */
        final int life;
        /** Ticks alive. */
        int age;
        /** Age at which the fade-out started, -1 while alive. */
        int dyingAt = -1;
        /** The sun reaches the ground through a few leaves; drawn weaker. */
        boolean thin;
        /** Mote group tied to this shaft, -1 if none. */
        int moteGroup = -1;
        /** Ground height per column key for the glow patch. */
        final HashMap<Long, Float> glowHeights = new HashMap<>();

        Shaft(Vec3 top, Vec3 bottom, float width, float phase, int life) {
            this.top = top;
            this.bottom = bottom;
            this.groundY = bottom.f_82480_;
            this.targetGroundY = bottom.f_82480_;
            this.width = width;
            this.phase = phase;
            this.life = life;
        }

        /**
         * Ground height under a glow cell, searched from just above the target ground and
         * cached per column. NaN when no ground was found.
         */
        float glowHeight(ClientLevel level, int x, int z) {
            // The key uses y 0, so it identifies only the column.
            long key = BlockPos.m_121882_(x, 0, z);
            Float cached = glowHeights.get(key);
            if (cached != null) {
                return cached;
            }
            // The cache is capped at 600 columns to bound its size; once past that it is rebuilt
            // from scratch.
            if (glowHeights.size() > 600) {
                glowHeights.clear(); // forget and re-learn
            }
            float found = SunTrace.groundAt(level, x, z, Mth.m_14107_(targetGroundY) + 2);
            glowHeights.put(key, found);
            return found;
        }

        /** Bottom anchor: from `top` along the sun direction down to groundY. */
        Vec3 bottomFor(Vec3 sunDir) {
            double drop = Math.max(0.0, top.f_82480_ - groundY);
            // Moves down the sun ray until the vertical drop equals top minus groundY. With top y
            // 80, groundY 70 and sunDir.y 0.5, the ray is scaled by 20. The 0.05 floor caps that
            // scale at 20 times the drop when the sun is near the horizon. A negative drop counts
            // as 0, so bottom never rises above top.
            return top.m_82546_(sunDir.m_82490_(drop / Math.max(sunDir.f_82480_, 0.05)));
        }

        /** Fade-in over 60 ticks, fade-out over 50 ticks after dyingAt. */
        float presence() {
            // At age 30, appear is 0.5 before smoothing.
            float appear = Mth.m_14036_(age / 60.0F, 0.0F, 1.0F);
            float vanish = dyingAt < 0 ? 1.0F
                    : 1.0F - Mth.m_14036_((age - dyingAt) / 50.0F, 0.0F, 1.0F);
            return SunLight.smooth(appear) * SunLight.smooth(vanish);
        }

        boolean gone() {
            // Matches the 50-tick fade-out in presence(), so a shaft is removed exactly when it
            // reaches zero.
            return dyingAt >= 0 && age - dyingAt >= 50;
        }
    }

    /** The live shafts, newest last. */
    private static final List<Shaft> SHAFTS = new ArrayList<>();

    static void clear() {
        SHAFTS.clear();
        // softness is left unchanged; the next tick overwrites it.
        lastDay = 0.0F;
    }

    static int count() {
        return SHAFTS.size();
    }

    static List<Shaft> shafts() {
        // Returns the live list itself, not a copy.
        return SHAFTS;
    }

    static float lastDay() {
        return lastDay;
    }

    /** Sets the shaft colour. */
    static void color(float r, float g, float b) {
        RGB[0] = r;
        RGB[1] = g;
        RGB[2] = b;
    }

    static float lastSoftness() {
        return softness;
    }

    static void tick(ClientLevel level, LocalPlayer player) {
        // When shafts are turned off, all of them are dropped at once without fading.
        if (!com.veltera.overgrownvegetation.client.VisualQuality.lightShafts()) {
            clear();
            return;
        }
        Vec3 sunDir = SunLight.lightDirection(level, 1.0F);
        float day = SunLight.lightStrength(level, sunDir, 1.0F);
        lastDay = day;
        softness = SunLight.softness(sunDir);
        // Shafts only exist while the player is in open overgrown forest.
        boolean woodland = ForestPresence.openOvergrown() > 0.001F;
        Vec3 playerPos = player.m_20182_();
        Iterator<Shaft> it = SHAFTS.iterator();
        while (it.hasNext()) {
            Shaft shaft = it.next();
            shaft.age++;
            // Ease the ground height and rebuild the bottom anchor for the current sun.
            shaft.groundY += (shaft.targetGroundY - shaft.groundY) * 0.08;
            shaft.bottom = shaft.bottomFor(sunDir);
            if (shaft.dyingAt < 0) {
                boolean outOfRange = horizontalDist(shaft.bottom, playerPos) > 34.0;
                // Each shaft is revalidated once every 20 ticks, staggered by its phase.
                boolean revalidateNow = (shaft.age + (int) (shaft.phase * 20.0F)) % 20 == 0;
                if (outOfRange || day <= 0.0F || !woodland || shaft.age >= shaft.life
                        || (revalidateNow && !revalidate(level, shaft, sunDir))) {
                    // dyingAt is set once; after that the shaft only fades and is never revived.
                    shaft.dyingAt = shaft.age;
                }
            }
            if (shaft.gone()) {
                it.remove();
            }
        }
        // Dying shafts keep fading out above, but new ones are only searched for while there is
        // sun and woodland.
        if (day <= 0.0F || !woodland) {
            return;
        }
        // The shaft cap follows the visual quality setting.
        int cap = VisualQuality.shaftCap(DesignData.atmosphere().maxShafts());
        // The loop stops early once the cap is reached, so a full list costs no probes.
        for (int probe = 0; probe < SCAN_PER_TICK && SHAFTS.size() < cap; probe++) {
            tryFindShaft(level, player, sunDir);
        }
    }

    private static void tryFindShaft(ClientLevel level, LocalPlayer player, Vec3 sunDir) {
        // Sun too low for shafts.
        if (sunDir.f_82480_ < 0.08) {
            return;
        }
        // Gives an offset of -28 to +28 on each axis around the player's block.
        int x = Mth.m_14107_(player.m_20185_()) + RANDOM.m_188503_(RADIUS * 2 + 1) - RADIUS;
        int z = Mth.m_14107_(player.m_20189_()) + RANDOM.m_188503_(RADIUS * 2 + 1) - RADIUS;
        if (!level.m_46805_(new BlockPos(x, 0, z))) {
            return;
        }
        // Ground of the probed column, searched from the player's height.
        float ground = SunTrace.groundAt(level, x, z, Mth.m_14107_(player.m_20186_()));
        if (Float.isNaN(ground)) {
            return;
        }
        if (!ModBiomes.isOvergrownLike(level.m_204166_(new BlockPos(x, Mth.m_14143_(ground), z)))) {
            return;
        }
        double anchorX = x + 0.5;
        double anchorZ = z + 0.5;
        // The trace starts 0.05 above the ground so it begins clear of the surface.
        int sunCell = SunTrace.traceSun(level, anchorX, ground + 0.05, anchorZ, sunDir);
        // Either the sun reaches the ground directly, or through few enough leaves for a thin shaft.
        boolean thin = sunCell > 0 && sunCell <= SunTrace.highCanopyShaftAllowance();
        if (!(sunCell == 0 || thin)) {
            return;
        }
        for (Shaft existing : SHAFTS) {
            // Keep shaft bottoms at least three blocks apart.
            double floorDx = existing.bottom.f_82479_ - anchorX;
            double floorDz = existing.bottom.f_82481_ - anchorZ;
            // Squared distance, so this compares against 3 blocks.
            if (floorDx * floorDx + floorDz * floorDz < 9.0) {
                return;
            }
        }
        float[] hole = findHole(level, anchorX, ground, anchorZ, sunDir);
        if (hole == null) {
            return;
        }
        if (!shadedAround(level, x, ground, z, sunDir)) {
            return;
        }
        double anchorDistance = hole[0];
        float width = hole[1];
        // Places the entry one step past the opening found by findHole along the sun ray.
        Vec3 entry = new Vec3(
                anchorX + sunDir.f_82479_ * (anchorDistance + 1.0),
                ground + sunDir.f_82480_ * (anchorDistance + 1.0),
                anchorZ + sunDir.f_82481_ * (anchorDistance + 1.0));
        Shaft shaft = new Shaft(entry, new Vec3(anchorX, ground, anchorZ),
                width, RANDOM.m_188501_(), 400 + RANDOM.m_188503_(500));
        shaft.thin = thin;
        SHAFTS.add(shaft);
    }

    /**
     * True when enough ground columns on two rings (radius 3 and 5) around the shaft are
     * at a similar height and most of them are out of direct sun.
     */
    private static boolean shadedAround(ClientLevel level, int cx, float ground, int cz,
            Vec3 sunDir) {
        int checked = 0;
        int shaded = 0;
        for (int radius : new int[]{3, 5}) {
            for (int[] dir : RING_DIRS) {
                // Diagonal samples are divided by √2 so they sit at about the ring radius. Radius
                // 3 gives an offset of 2 on each axis and radius 5 gives 4.
                double scale = (dir[0] != 0 && dir[1] != 0) ? Math.sqrt(2.0) : 1.0;
                int sampleX = cx + (int) Math.round(dir[0] * radius / scale);
                int sampleZ = cz + (int) Math.round(dir[1] * radius / scale);
                float sampleGround = SunTrace.groundAt(level, sampleX, sampleZ, Mth.m_14143_(ground));
                // Samples with no ground, or more than 4 blocks off the shaft's ground, do not
                // count toward checked.
                if (Float.isNaN(sampleGround)
                        || Math.abs(sampleGround - ground) > 4.0F) {
                    continue;
                }
                checked++;
                int sun = SunTrace.traceSun(level, sampleX + 0.5, sampleGround + 0.05,
                        sampleZ + 0.5, sunDir);
                // Counts as shaded unless the trace returns 0 or -1.
                if (sun > 0 || sun < -1) {
                    shaded++;
                }
            }
        }
        // There are 16 samples in total. At least 10 must have usable ground, and 75% of those
        // must be shaded; for example 12 checked needs 9 shaded.
        return checked >= 10 && shaded >= checked * SHADE_RING_MIN;
    }

    /**
     * Marches up the sun ray from the ground until it reaches a spot among blocks where
     * leaves surround the ray on enough sides. Returns {step, width}, or null when the ray
     * rises above the nearby surface first.
     */
    private static float[] findHole(ClientLevel level, double anchorX, float canopy, double anchorZ,
            Vec3 sunDir) {
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        // k is the distance in blocks along the sun ray from the ground anchor, from 4 to 400.
        for (int k = MIN_DROP; k <= HOLE_MAX_K; k++) {
            double px = anchorX + sunDir.f_82479_ * k;
            double py = canopy + sunDir.f_82480_ * k;
            double pz = anchorZ + sunDir.f_82481_ * k;
            int blockY = Mth.m_14107_(py);
            // Highest surface at this point and three blocks out in every direction.
            int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                    Mth.m_14107_(px), Mth.m_14107_(pz));
            for (int[] dir : RING_DIRS) {
                surface = Math.max(surface, level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                        Mth.m_14107_(px + dir[0] * 3.0), Mth.m_14107_(pz + dir[1] * 3.0)));
            }
            // The surface is the highest of nine columns: this point and eight points three blocks
            // out. Once the ray is more than a block above all of them, no canopy is left to hold
            // an opening.
            if (blockY > surface + 1) {
                // The ray has left the canopy without finding an opening.
                return null;
            }
            // Only steps with blocks nearby can be an opening in the canopy.
            if (SunTrace.boxIsAir(level, Mth.m_14107_(px - 3.0), blockY,
                    Mth.m_14107_(pz - 3.0), Mth.m_14107_(px + 3.0), blockY + 1,
                    Mth.m_14107_(pz + 3.0))) {
                continue;
            }
            // Count directions with leaves within three blocks of the ray.
            int boundedDirs = 0;
            for (int[] dir : RING_DIRS) {
                double ringStep = (dir[0] != 0 && dir[1] != 0) ? Math.sqrt(2.0) : 1.0;
                boolean leafThere = false;
                for (int reach = 1; reach <= 3 && !leafThere; reach++) {
                    int scanX = Mth.m_14107_(px + dir[0] * reach / ringStep);
                    int scanZ = Mth.m_14107_(pz + dir[1] * reach / ringStep);
                    leafThere = SunTrace.isLeafLike(level, cell.m_122178_(scanX, blockY, scanZ))
                            || SunTrace.isLeafLike(level, cell.m_122178_(scanX, blockY + 1, scanZ));
                }
                if (leafThere) {
                    boundedDirs++;
                }
            }
            if (boundedDirs < HOLE_RING_MIN) {
                continue;
            }
            // Width grows with the average distance to the nearest leaves.
            float openings = 0.0F;
            for (int[] dir : RING_DIRS) {
                double ringStep = (dir[0] != 0 && dir[1] != 0) ? Math.sqrt(2.0) : 1.0;
                float gap = 4.0F;
                for (int reach = 1; reach <= 4; reach++) {
                    if (SunTrace.isLeafLike(level, cell.m_122178_(Mth.m_14107_(px + dir[0] * reach / ringStep),
                            blockY, Mth.m_14107_(pz + dir[1] * reach / ringStep)))) {
                        gap = reach;
                        break;
                    }
                }
                openings += gap;
            }
            // Width is the average leaf gap minus 0.5, clamped to [0.5, 2]. Gaps averaging 2 give
            // 1.5, and all gaps of 4 give 3.5, clamped to 2. Only the blockY layer is scanned, and
            // a direction with no leaf within 4 counts as 4.
            float width = Mth.m_14036_((openings / RING_DIRS.length - 0.5F) * 1.0F, 0.5F, 2.0F);
            return new float[]{k, width};
        }
        return null;
    }

    /**
     * Re-checks that the shaft's ground still gets sun through its opening and updates the
     * target ground height. Thin shafts may keep passing through a few leaves.
     */
    private static boolean revalidate(ClientLevel level, Shaft shaft, Vec3 sunDir) {
        if (sunDir.f_82480_ < 0.08) {
            return false;
        }
        Vec3 bottom = shaft.bottomFor(sunDir);
        float ground = SunTrace.groundAt(level, Mth.m_14107_(bottom.f_82479_),
                Mth.m_14107_(bottom.f_82481_), Mth.m_14107_(shaft.targetGroundY));
        // The ground must lie at least MIN_DROP below the shaft top.
        if (Float.isNaN(ground) || ground > shaft.top.f_82480_ - MIN_DROP) {
            return false;
        }
        int sunCell = SunTrace.traceSun(level, bottom.f_82479_, ground + 0.05,
                bottom.f_82481_, sunDir);
        if (sunCell == 0
                || (shaft.thin && sunCell > 0 && sunCell <= SunTrace.highCanopyShaftAllowance())) {
            // groundY eases toward this at 8% per tick, so a one-block change moves 0.08 on the
            // first tick.
            shaft.targetGroundY = ground;
            return true;
        }
        return false;
    }

    private static double horizontalDist(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    static void render(RenderLevelStageEvent event) {
        if (!com.veltera.overgrownvegetation.client.VisualQuality.lightShafts()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (SHAFTS.isEmpty() || level == null) {
            return;
        }
        // Any zero factor hides every shaft for this frame.
        float gate = DesignData.atmosphere().intensity() * ForestPresence.openOvergrown()
                * MistFog.shaftScale() * CloudShadows.sunVisibility();
        if (gate <= 0.0F) {
            return;
        }
        float tickDelta = event.getPartialTick();
        Vec3 sunDir = SunLight.lightDirection(level, tickDelta);
        float day = SunLight.lightStrength(level, sunDir, tickDelta);
        SunLight.airColor(level, sunDir, tickDelta, RGB);
        Vec3 camera = event.getCamera().m_90583_();
        float reach = RenderSystem.getShaderFogEnd();
        // Softer sun: wider and fainter shafts.
        float softness = SunLight.softness(sunDir);
        float scale = widthScale(softness);
        // Goes from 0.28 with sharp sun to 0.182 at full softness.
        float ribbonAlpha = 0.28F * (1.0F - 0.35F * softness);
        // Towards noon the shafts change strength and get shortened at the top.
        float noon = SunLight.noon(sunDir);
        // Moves from full strength at low sun toward the noon strength as noon approaches 1.
        float strength = Mth.m_14179_(noon, 1.0F, DesignData.atmosphere().noonShaftStrength())
                * AirHaze.haze();
        float cut = DesignData.atmosphere().noonShaftShorten() * noon;
        float glowScale = 2.6F + 1.4F * softness;
        float glowAlpha = 0.09F;
        Wind wind = Wind.current();
        double now = Atmosphere.time(tickDelta);
        double timePhase = now / 20.0;
        MultiBufferSource.BufferSource buffers = AddLight.buffers();
        VertexConsumer vc = buffers.m_6299_(AddLight.renderType());
        for (Shaft shaft : SHAFTS) {
            Vec3 bottom = shaft.bottomFor(sunDir);
            double pocketWind = Math.min(wind.strength(bottom.f_82479_, bottom.f_82481_, now), 1.0);
            // Slight flicker plus wind-driven dimming.
            float flicker = (float) ((0.97 + 0.03 * Math.sin(timePhase * 1.2566370614359172 + shaft.phase * 5.0))
                    * (1.0 - 0.30 * pocketWind
                    * (0.5 + 0.5 * Math.sin(timePhase * 4.39822971502571 + shaft.phase * 6.0))
                    * (0.6 + 0.4 * Math.sin(timePhase * 10.053096491487338 + shaft.phase * 11.0))));
            // Wind sways the shaft by shifting the camera used for drawing it.
            double osillation = (0.04 + 0.22 * pocketWind)
                    * Wind.branch(now, shaft.phase * 9.0)
                    + 0.06 * pocketWind * Math.sin(timePhase * 5.654866776461628 + shaft.phase * 4.0);
            // The camera is shifted against the wind offset, so the drawn geometry appears to move
            // with the wind.
            Vec3 occlusionCamera = camera.m_82492_(wind.dirX() * osillation, 0.0, wind.dirZ() * osillation);
            float fade = shaft.presence() * day * gate * flicker
                    * fade(bottom, camera, reach)
                    * (shaft.thin ? 0.6F : 1.0F)
                    * (1.0F - MistView.fogAmount((float) bottom.m_82554_(camera)));
            // Shafts below this alpha are not drawn at all.
            if (fade <= 0.003F) {
                continue;
            }
            // Core ribbon, then a wider faint halo, then the glow on the ground.
            ribbon(vc, shaft, bottom, occlusionCamera, sunDir, scale, ribbonAlpha * fade * strength,
                    softness, cut, reach);
            ribbon(vc, shaft, bottom, occlusionCamera, sunDir, glowScale, glowAlpha * fade * strength,
                    softness, cut, reach);
            groundGlow(vc, level, shaft, bottom, occlusionCamera,
                    1.0F + 0.8F * softness, 0.30F * (1.0F - 0.40F * softness) * fade * SunLight.lookScatter());
        }
        // Ends the batch for the render type after all shafts have been written.
        buffers.m_109912_(AddLight.renderType());
    }

    /** Segments per ribbon. */
    private static final int SEGMENTS = 8;

    /**
     * Draws a shaft as a strip of camera-facing segments from top to bottom, brightest on
     * the axis and fading to zero at both edges.
     */
    static void ribbon(VertexConsumer vc, Shaft shaft, Vec3 bottom, Vec3 camera, Vec3 sunDir,
                       float widthScale, float alphaScale, float softness, float cut, float reach) {
        int rings = SEGMENTS;
        Vec3 axis = bottom.m_82546_(shaft.top);
        float feather = Mth.m_14179_(softness, 0.55F, 0.80F);
        float mouth = 0.22F + 0.15F * softness + cut;
        float tail = 0.45F + 0.20F * softness;
        float[] prev = null;
        for (int i = 0; i <= rings; i++) {
            float t = i / (float) rings;
            Vec3 center = shaft.top.m_82549_(axis.m_82490_(t));
            Vec3 toCamera = camera.m_82546_(center);
            Vec3 radial = axis.m_82537_(toCamera);
            double length = radial.m_82553_();
            // The camera lies on the axis here and there is no side direction. Dropping prev keeps
            // the next ring from bridging the gap.
            if (length < 1.0E-5) {
                prev = null;
                continue;
            }
            float width = halfWidth(shaft.width, t) * widthScale;
            // Fades out when the view runs nearly along the shaft axis.
            double cross = length / (axis.m_82553_() * toCamera.m_82553_());
            float core = SunLight.smooth(Mth.m_14036_((float) ((cross - 0.12) / 0.33), 0.0F, 1.0F));
            Vec3 side = radial.m_82490_(width / length);
            float alpha = Math.min(alphaScale * core
                    * SunLight.smooth(Mth.m_14036_(t / mouth, 0.0F, 1.0F))
                    * (1.0F - tail * SunLight.smooth(Mth.m_14036_((t - 0.60F) / 0.40F,
                            0.0F, 1.0F)))
                    * longFade(center, camera, reach)
                    * SunLight.phase(
                    -toCamera.f_82479_,
                    -toCamera.f_82480_,
                    -toCamera.f_82481_, sunDir), 1.0F);
            // Five points across the ribbon, relative to the camera.
            float cx = (float) (center.f_82479_ - camera.f_82479_);
            float cy = (float) (center.f_82480_ - camera.f_82480_);
            float cz = (float) (center.f_82481_ - camera.f_82481_);
            float wx = (float) side.f_82479_, wy = (float) side.f_82480_, wz = (float) side.f_82481_;
            float[] cur = {
                    cx - wx, cy - wy, cz - wz, cx - 0.5F * wx, cy - 0.5F * wy, cz - 0.5F * wz,
                    cx, cy, cz, cx + 0.5F * wx, cy + 0.5F * wy, cz + 0.5F * wz,
                    cx + wx, cy + wy, cz + wz, alpha
            };
            if (prev != null) {
                float prevAlpha = prev[15];
                // Across the ribbon, alpha is 0 at both edges, the feather fraction at the half
                // points and full on the axis. Each pair of rings gives four quads.
                quad(vc, prev, 0, 0.0F, cur, 0, 0.0F, prev, 3, prevAlpha * feather, cur, 3, alpha * feather);
                quad(vc, prev, 3, prevAlpha * feather, cur, 3, alpha * feather, prev, 6, prevAlpha, cur, 6, alpha);
                quad(vc, prev, 6, prevAlpha, cur, 6, alpha, prev, 9, prevAlpha * feather, cur, 9, alpha * feather);
                quad(vc, prev, 9, prevAlpha * feather, cur, 9, alpha * feather, prev, 12, 0.0F, cur, 12, 0.0F);
            }
            prev = cur;
        }
    }

    private static void quad(VertexConsumer vc, float[] a, int ai, float aa,
                             float[] b, int bi, float ba, float[] c, int ci, float ca,
                             float[] d, int di, float da) {
        // The vertex order a, b, d, c walks the quad's outline (prev i, cur i, cur j, prev j)
        // rather than crossing it diagonally.
        vc.m_5483_(a[ai], a[ai + 1], a[ai + 2]).m_85950_(RGB[0], RGB[1], RGB[2], aa).m_5752_();
        vc.m_5483_(b[bi], b[bi + 1], b[bi + 2]).m_85950_(RGB[0], RGB[1], RGB[2], ba).m_5752_();
        vc.m_5483_(d[di], d[di + 1], d[di + 2]).m_85950_(RGB[0], RGB[1], RGB[2], da).m_5752_();
        vc.m_5483_(c[ci], c[ci + 1], c[ci + 2]).m_85950_(RGB[0], RGB[1], RGB[2], ca).m_5752_();
    }

    /**
     * Lit patch on the ground around the shaft bottom, one quad per block column, placed
     * on that column's ground and skipped where the ground is far from the shaft's.
     */
    static void groundGlow(VertexConsumer vc, ClientLevel level, Shaft shaft, Vec3 bottom, Vec3 camera,
                           float sizeScale, float alpha) {
        // With width 1 and sizeScale 1 this is 1.25 × 2.2 = 2.75 blocks.
        float radius = halfWidth(shaft.width, 1.0F) * 2.2F * sizeScale;
        int minX = Mth.m_14107_(bottom.f_82479_ - radius);
        int maxX = Mth.m_14107_(bottom.f_82479_ + radius);
        int minZ = Mth.m_14107_(bottom.f_82481_ - radius);
        int maxZ = Mth.m_14107_(bottom.f_82481_ + radius);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                float w00 = glowAt(x, z, bottom, radius);
                float w01 = glowAt(x, z + 1, bottom, radius);
                float w11 = glowAt(x + 1, z + 1, bottom, radius);
                float w10 = glowAt(x + 1, z, bottom, radius);
                // Skips cells whose four corners all lie outside the radius.
                if (w00 + w01 + w11 + w10 <= 0.0F) {
                    continue;
                }
                float height = shaft.glowHeight(level, x, z);
                // Only columns within 0.6 of the eased ground height get glow, which keeps it off
                // steps and ledges.
                if (Float.isNaN(height) || Math.abs(height - shaft.groundY) > 0.6) {
                    continue;
                }
                // The glow is lifted 0.04 above the ground so it sits over the block surface.
                float y = (float) (height + 0.04 - camera.f_82480_);
                float rx = (float) (x - camera.f_82479_);
                float rz = (float) (z - camera.f_82481_);
                vc.m_5483_(rx, y, rz).m_85950_(RGB[0], RGB[1], RGB[2], alpha * w00).m_5752_();
                vc.m_5483_(rx, y, rz + 1.0F).m_85950_(RGB[0], RGB[1], RGB[2], alpha * w01).m_5752_();
                vc.m_5483_(rx + 1.0F, y, rz + 1.0F).m_85950_(RGB[0], RGB[1], RGB[2], alpha * w11).m_5752_();
                vc.m_5483_(rx + 1.0F, y, rz).m_85950_(RGB[0], RGB[1], RGB[2], alpha * w10).m_5752_();
            }
        }
    }

    /** Glow weight of a corner by its horizontal distance from the shaft bottom. */
    private static float glowAt(int x, int z, Vec3 bottom, float radius) {
        double dx = x - bottom.f_82479_;
        double dz = z - bottom.f_82481_;
        float falloff = Math.max(0.0F, 1.0F - (float) (Math.sqrt(dx * dx + dz * dz) / radius));
        // Squared falloff, so a corner at half the radius gets 0.25.
        return falloff * falloff;
    }

    static float widthScale(float softness) {
        return 1.0F + 1.6F * softness;
    }

    /** Half-width of the ribbon at position t (0 = top, 1 = bottom). */
    static float halfWidth(float topWidth, float t) {
        // The ribbon widens from 0.75 times the width at the top to 1.25 times at the bottom.
        return topWidth * (0.75F + 0.5F * t);
    }

    /** Distance fade for ribbon points, tied to the fog end. */
    private static float longFade(Vec3 point, Vec3 camera, float reach) {
        double distance = Math.sqrt(point.m_82557_(camera));
        // With reach 100, end is 90 and the fade runs from 49.5 to 90 blocks. end stays within 56
        // to 110.
        float end = Math.max(56.0F, Math.min(reach * 0.90F, 110.0F));
        return 1.0F - SunLight.smooth(Mth.m_14036_((float) ((distance - end * 0.55) / (end * 0.45)), 0.0F, 1.0F));
    }

    /** Distance fade for a whole shaft, tied to the fog end. */
    private static float fade(Vec3 point, Vec3 camera, float reach) {
        double distance = Math.sqrt(point.m_82557_(camera));
        // With reach 64, dissolve is 38 and the fade runs from 22.8 to 38 blocks. dissolve stays
        // within 16 to 38.
        float dissolve = Math.max(16.0F, Math.min(reach, 38.0F));
        return 1.0F - SunLight.smooth(Mth.m_14036_((float) ((distance - dissolve * 0.6) / (dissolve * 0.4)),
                0.0F, 1.0F));
    }
}
