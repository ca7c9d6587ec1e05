/*
 * Keeps a client-side list of light shafts that fall through cave openings and draws them. Each
 * tick ages the existing shafts and marks those that drift too far, run out of life, lose daylight
 * or fail a staggered revalidate, then removes the finished ones. It then calls tryFind a few
 * times to scan random columns near the player; consider checks each spot for enclosure, a sun
 * trace and a rock opening before adding a shaft. render draws ribbons and a ground glow for every
 * shaft in the same static list each frame, and describe reports average timings gathered by both.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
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

final class CaveShafts {

    private static final List<LightShafts.Shaft> SHAFTS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final int[][] DIRS = {{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}};
    private static final float[] RGB = new float[3];

    /**
     * Timing totals are summed in tick and render and zeroed by describe after it averages them;
     * lastDay keeps the latest daylight strength for that report.
     */
    private static float lastDay;
    private static long tickNanos;
    private static long tickCount;
    private static long renderNanos;
    private static long renderCount;
    static boolean devOff;
    private static final float VIEW_DARK = 0.3F;

    private CaveShafts() {}

    static void clear() {
        SHAFTS.clear();
        lastDay = 0f;
    }

    static List<LightShafts.Shaft> shafts() {
        return SHAFTS;
    }

    static int count() {
        return SHAFTS.size();
    }

    /**
     * Zero with no shafts or with the dev switch on; otherwise strength is scaled by viewDark, so
     * strength 0.8 with viewDark 0.5 gives 0.4.
     */
    static float moteIntensity() {
        if (SHAFTS.isEmpty() || devOff) {
            return 0f;
        }
        return DesignData.atmosphere().caveShafts().strength() * viewDark();
    }

    /**
     * Takes the larger of two cues: the underground measure, or CaveLights.mix scaled so that 0.30
     * maps to 1 (mix 0.15 gives 0.5), bounded to 0..1 and then smoothed.
     */
    static float viewDark() {
        return Math.max(ForestPresence.underground(),
                SunLight.smooth(Mth.m_14036_(CaveLights.mix() / 0.30f, 0f, 1f)));
    }

    private static boolean on(ClientLevel level) {
        return !devOff
                && DesignData.atmosphere().caveShafts().enabled()
                && VisualQuality.lightShafts()
                && level.m_6042_().f_223549_();
    }

    static void tick(ClientLevel level, LocalPlayer player) {
        if (!on(level)) {
            clear();
            return;
        }
        long t0 = System.nanoTime();
        AtmosphereEye.CaveShaftsParams p = DesignData.atmosphere().caveShafts();
        Vec3 dir = SunLight.lightDirection(level, 1.0f);
        float day = SunLight.lightStrength(level, dir, 1.0f);
        lastDay = day;
        Vec3 eye = player.m_20182_();

        for (var it = SHAFTS.iterator(); it.hasNext(); ) {
            LightShafts.Shaft s = it.next();
            s.age++;
            // Eases groundY toward the target that revalidate sets, covering 8% of the gap per
            // tick: a 10-block gap shrinks to 9.2 after one tick.
            s.groundY += (s.targetGroundY - s.groundY) * 0.08;
            s.bottom = s.bottomFor(dir);
            if (s.dyingAt < 0) {
                double dx = s.bottom.f_82479_ - eye.f_82479_;
                double dz = s.bottom.f_82481_ - eye.f_82481_;
                // A shaft dies once its bottom is more than radius + 8 blocks away horizontally,
                // for example beyond 40 blocks with radius 32.
                boolean far = dx * dx + dz * dz > (p.radius() + 8.0) * (p.radius() + 8.0);
                // Staggers the costly revalidate so each shaft runs it once every 20 ticks, offset
                // by its phase: phase 0.35 gives offset 7, so checks fall at ages 13, 33 and 53.
                boolean check = (s.age + (int) (s.phase * 20f)) % 20 == 0;
                if (far || day <= 0.0f || s.age >= s.life
                        || (check && !revalidate(level, s, dir))) {
                    s.dyingAt = s.age;
                }
            }
            if (s.gone()) {
                it.remove();
            }
        }

        // New shafts are sought only when cave lighting is mixed in or the player is near a roof,
        // and only when the light direction's y is at least 0.08, the same floor that revalidate
        // applies.
        boolean reachable = CaveLights.mix() > 0.05f
                || CaveMap.nearRoof();
        if (day > 0.0f && reachable && dir.f_82480_ >= 0.08) {
            int cap = VisualQuality.shaftCap(p.maxShafts());
            for (int i = 0; i < p.scanPerTick() && SHAFTS.size() < cap; i++) {
                tryFind(level, player, dir, p);
            }
        }

        tickNanos += System.nanoTime() - t0;
        tickCount++;
    }

    // empty collision shape and no fluid
    private static boolean air(ClientLevel level, BlockPos.MutableBlockPos cur, int x, int y, int z) {
        return level.m_8055_(cur.m_122178_(x, y, z)).m_60812_(level, cur).m_83281_()
                && level.m_6425_(cur).m_76178_();
    }

    private static boolean solid(ClientLevel level, BlockPos.MutableBlockPos cur, int x, int y, int z) {
        return !level.m_8055_(cur.m_122178_(x, y, z)).m_60812_(level, cur).m_83281_();
    }

    /**
     * Tests one column per call, offset from the player with r*2+1 as the draw bound minus r, and
     * walks it top-down from 24 above to 31 below the player's block. The first spot with sky
     * light of at least 9, two air blocks over a solid one, and a passing consider ends the
     * search; rejected spots let the scan continue lower.
     */
    private static void tryFind(ClientLevel level, LocalPlayer player, Vec3 dir, AtmosphereEye.CaveShaftsParams p) {
        int r = p.radius();
        int x = Mth.m_14107_(player.m_20185_()) + RANDOM.m_188503_(r * 2 + 1) - r;
        int z = Mth.m_14107_(player.m_20189_()) + RANDOM.m_188503_(r * 2 + 1) - r;
        if (!level.m_7232_(x >> 4, z >> 4)) {
            return;
        }
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        int py = Mth.m_14107_(player.m_20186_());
        for (int y = py + 24; y > py - 32; y--) {
            if (level.m_45517_(LightLayer.SKY, cur.m_122178_(x, y, z)) >= 9
                    && air(level, cur, x, y, z) && air(level, cur, x, y + 1, z)
                    && solid(level, cur, x, y - 1, z)
                    && consider(level, cur, x, y, z, dir, p)) {
                return;
            }
        }
    }

    /**
     * Height offsets tried in this order when looking for air at a ring sample, giving y+2, y+3,
     * y+1, y+4, y, y+5 and y+6.
     */
    private static final int[] RING_DY = {0, 1, -1, 2, -2, 3, 4};

    private static boolean consider(ClientLevel level, BlockPos.MutableBlockPos cur, int x, int y, int z,
                                    Vec3 dir, AtmosphereEye.CaveShaftsParams p) {
        // the spot must be inside a cave: on some ring, at least three samples have a thick roof and at most one is open
        boolean enclosed = false;
        for (int ring : new int[]{6, 12, 20}) {
            int roofed = 0;
            int open = 0;
            for (int[] d : DIRS) {
                // Diagonal offsets are divided by sqrt 2 so each ring sits near its radius: on
                // ring 6 a diagonal rounds to (4, 4), about 5.7 blocks out.
                double len = d[0] != 0 && d[1] != 0 ? Math.sqrt(2.0) : 1.0;
                int rx = x + (int) Math.round(d[0] * ring / len);
                int rz = z + (int) Math.round(d[1] * ring / len);
                if (!level.m_7232_(rx >> 4, rz >> 4)) continue;
                int ry = Integer.MIN_VALUE;
                for (int dy : RING_DY) {
                    if (air(level, cur, rx, y + 2 + dy, rz)) {
                        ry = y + 2 + dy;
                        break;
                    }
                }
                if (ry == Integer.MIN_VALUE) continue;
                if (CaveMap.thickRoofAbove(level, rx, ry, rz, 64)) {
                    roofed++;
                } else {
                    open++;
                }
            }
            if (roofed >= 3 && open <= 1) {
                enclosed = true;
                break;
            }
        }
        if (!enclosed) {
            return false;
        }
        double cx = x + 0.5;
        double cz = z + 0.5;
        int hits = SunTrace.traceSun(level, cx, y + 0.05, cz, dir);
        if (hits < 0 || hits > SunTrace.highCanopyShaftAllowance()) {
            return false;
        }

        // walk toward the sun: first where rock closes in around the ray, then where it opens up again
        int enter = -1;
        int exit = -1;
        for (int step = 1; step <= 200; step++) {
            double sx = cx + dir.f_82479_ * step;
            double sy = y + dir.f_82480_ * step;
            double sz = cz + dir.f_82481_ * step;
            // Rock is counted at eight points 2 blocks sideways of the ray, at the ray's height.
            // Entry needs at least 3 of them and exit needs none, and a spot with no exit within
            // 200 steps is rejected.
            int rock = 0;
            for (int[] d : DIRS) {
                if (CaveMap.isRock(level.m_8055_(cur.m_122178_(Mth.m_14107_(sx + d[0] * 2.0), Mth.m_14107_(sy),
                        Mth.m_14107_(sz + d[1] * 2.0))))) {
                    rock++;
                }
            }
            if (enter < 0) {
                if (rock >= 3) {
                    enter = step;
                }
            } else if (rock == 0) {
                exit = step;
                break;
            }
        }
        if (enter < 0 || exit < 0) {
            return false;
        }
        Vec3 top = new Vec3(cx + dir.f_82479_ * exit, y + dir.f_82480_ * exit, cz + dir.f_82481_ * exit);
        if (top.f_82480_ - y < p.minDrop()) {
            return false;
        }

        // opening width from the average distance to rock around the entry point
        int wy = Mth.m_14107_(y + dir.f_82480_ * enter);
        double wx = cx + dir.f_82479_ * enter;
        double wz = cz + dir.f_82481_ * enter;
        float sum = 0f;
        for (int[] d : DIRS) {
            double len = d[0] != 0 && d[1] != 0 ? Math.sqrt(2.0) : 1.0;
            // Each of the eight directions reports the first rock within 24 blocks, or 24 if there
            // is none. Reaches summing 64 average 8, and with widthPerRadius 0.25 that gives a
            // width of 2.0, kept between 0.6 and maxWidth.
            int reach = 24;
            for (int r = 1; r <= 24; r++) {
                if (CaveMap.isRock(level.m_8055_(cur.m_122178_(Mth.m_14107_(wx + d[0] * r / len), wy,
                        Mth.m_14107_(wz + d[1] * r / len))))) {
                    reach = r;
                    break;
                }
            }
            sum += (float) reach;
        }
        float width = Mth.m_14036_(sum / DIRS.length * p.widthPerRadius(), 0.6f, p.maxWidth());
        // Spacing grows with width and is at least 2.5: a width of 2.0 needs 3.2 blocks
        // horizontally from every other shaft's bottom.
        double spacing = Math.max(2.5, width * 1.6);
        for (LightShafts.Shaft other : SHAFTS) {
            double dx = other.bottom.f_82479_ - cx;
            double dz = other.bottom.f_82481_ - cz;
            if (dx * dx + dz * dz < spacing * spacing) {
                return false;
            }
        }
        LightShafts.Shaft s = new LightShafts.Shaft(top, new Vec3(cx, y, cz), width, RANDOM.m_188501_(),
                600 + RANDOM.m_188503_(600));
        SHAFTS.add(s);
        return true;
    }

    /**
     * Rechecks a live shaft. It looks for a floor from 3 above to 5 below the target ground,
     * requires that floor to be at least 2 below the top, and reruns the sun trace; on success it
     * stores the floor as the new target that tick eases toward.
     */
    private static boolean revalidate(ClientLevel level, LightShafts.Shaft s, Vec3 dir) {
        if (dir.f_82480_ < 0.08) return false;
        Vec3 bottom = s.bottomFor(dir);
        int x = Mth.m_14107_(bottom.f_82479_);
        int z = Mth.m_14107_(bottom.f_82481_);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        int gy = Mth.m_14107_(s.targetGroundY);
        float ground = Float.NaN;
        for (int y = gy + 3; y > gy - 6; y--) {
            if (air(level, cur, x, y, z) && solid(level, cur, x, y - 1, z)) {
                ground = y;
                break;
            }
        }
        if (Float.isNaN(ground) || ground > s.top.f_82480_ - 2.0) {
            return false;
        }
        int hits = SunTrace.traceSun(level, bottom.f_82479_, ground + 0.05, bottom.f_82481_, dir);
        if (hits < 0 || hits > SunTrace.highCanopyShaftAllowance()) {
            return false;
        }
        s.targetGroundY = ground;
        return true;
    }

    static void render(RenderLevelStageEvent e) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (SHAFTS.isEmpty() || level == null || !on(level)) {
            return;
        }
        long t0 = System.nanoTime();
        AtmosphereEye.CaveShaftsParams p = DesignData.atmosphere().caveShafts();
        float pt = e.getPartialTick();
        Vec3 dir = SunLight.lightDirection(level, pt);
        float day = SunLight.lightStrength(level, dir, pt);
        SunLight.airColor(level, dir, pt, RGB);
        LightShafts.color(RGB[0], RGB[1], RGB[2]);

        Vec3 cam = e.getCamera().m_90583_();
        float k = SunLight.softness(dir);
        float coreW = LightShafts.widthScale(k);
        float haloW = 2.6f + 1.4f * k;
        float bottomR = p.radius() * 2.2f;
        double time = Atmosphere.time(pt) / 20.0;
        MultiBufferSource.BufferSource buffers = AddLight.buffers();
        VertexConsumer vc = buffers.m_6299_(AddLight.renderType());

        for (LightShafts.Shaft s : SHAFTS) {
            Vec3 bottom = s.bottomFor(dir);
            double dist = bottom.m_82554_(cam);
            // Shafts fade over the 12 blocks beyond radius: with radius 32, a bottom 38 blocks
            // away gives 0.5 before smoothing, and the input reaches 1 at 44 blocks.
            float nearFade = 1.0f - SunLight.smooth(Mth.m_14036_((float) ((dist - p.radius()) / 12.0), 0f, 1f));
            // fogKeep is the share that survives full fog, so fogKeep 0.4 with a fog amount of 0.5
            // leaves 0.7.
            float fog = 1.0f - (1.0f - p.fogKeep()) * MistView.fogAmount((float) dist);
            // slow flicker, 0.9424777960769379 = 0.3 * pi
            float flicker = (float) (0.96 + 0.04 * Math.sin(0.9424777960769379 * time + s.phase * 5.0));
            // All factors multiply, so any zero hides the shaft, and flicker keeps the result
            // between 92% and 100%; shafts at or below 0.003 are not drawn.
            float alpha = s.presence() * day * p.strength() * nearFade * fog * flicker * viewDark();
            if (alpha <= 0.003f) continue;
            // Core and halo share this alpha, each scaled by its own setting; the halo width goes
            // from 2.6 to 4.0 as softness k goes from 0 to 1.
            LightShafts.ribbon(vc, s, bottom, cam, dir, coreW, p.coreAlpha() * alpha, k, 0, bottomR);
            LightShafts.ribbon(vc, s, bottom, cam, dir, haloW, p.haloAlpha() * alpha, k, 0, bottomR);
            LightShafts.groundGlow(vc, level, s, bottom, cam, 1.0f + 0.8f * k, p.glow() * alpha * SunLight.lookScatter());
        }
        buffers.m_109912_(AddLight.renderType());
        renderNanos += System.nanoTime() - t0;
        renderCount++;
    }

    /**
     * Formats the shaft count, the last daylight value and the mean milliseconds per tick and per
     * frame, then zeroes the counters so each call covers only the time since the previous one; a
     * zero count prints 0.
     */
    static String describe() {
        String s = String.format("洞窟の光の筋 %d 本(昼 %.2f)探す %.3f ms/tick・描く %.3f ms/フレーム",
                SHAFTS.size(), lastDay,
                tickCount == 0 ? 0 : tickNanos / 1e6 / tickCount,
                renderCount == 0 ? 0 : renderNanos / 1e6 / renderCount);
        tickNanos = tickCount = renderNanos = renderCount = 0;
        return s;
    }
}
