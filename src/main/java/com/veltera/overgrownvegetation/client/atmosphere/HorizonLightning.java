/*
 * Drives distant cloud lightning and the storm-nest effects from a per-tick call. tick() prunes
 * expired flashes and runs nestTick(). Then, if storm intensity is high enough, it rebuilds a
 * cached list of eligible far storms every 400 calls and randomly spawns a flash on one of them.
 * nestTick() keeps its own cache of nest walls and the nearest nest core, rebuilt every 200 calls,
 * and uses it for wall flashes, bolts through StormStrikes and gusts through GustField. Renderers
 * read flashes through cloudFlash(), which evaluates each pulse train and moves stored field
 * positions into camera-relative space. All state is static; clear() drops flashes and both
 * caches.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.sky.VoxelClouds;
import com.veltera.overgrownvegetation.data.WeatherLookEye;
import com.veltera.overgrownvegetation.sky.CloudField;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Distant lightning flashes inside far storm clouds, plus the storm nest:
 * a ring of walls around a core with bolts and gusts. Flash positions are
 * stored in cloud-field coordinates and shifted by the field's offset when
 * rendered, so flashes move with the clouds.
 */
final class HorizonLightning {
    private HorizonLightning() {}

    /**
     * fx and fz are cloud-field coordinates and y is a world height. at and amp hold pulse start
     * times, in seconds after startNanos, and their peak brightness; life is the age in seconds at
     * which the flash expires.
     */
    private static final class Flash {
        double fx;
        double fz;
        float y;
        long startNanos;
    float strength;
        float[] at;
        float[] amp;
        float life;
    }

    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final Random RANDOM = new Random();
    /** Lightning-eligible clouds within reach - cached, not per-flash. */
    private static List<CloudField.Storm> candidates = List.of();
    /**
     * Countdown in tick() calls to the next candidates rebuild; 0 forces a rebuild on the next
     * tick.
     */
    private static int refreshIn;
    /**
     * Running total of spawned flashes, read only by describe().
     */
    private static int seen;
    /**
     * Duration of the last far storms query in nanoseconds, reported by describe().
     */
    private static long lastQueryNanos;

    /**
     * Zeroing both refresh countdowns makes the next tick rebuild both caches. The gust countdown
     * and seen are left as they are.
     */
    static void clear() {
        FLASHES.clear();
        candidates = List.of();
        refreshIn = 0;
        nestWalls = List.of();
        nestCore = null;
        nestRefreshIn = 0;
    }

    /** Nest walls and the nearest nest core around the player. */
    private static List<CloudField.Storm> nestWalls = List.of();
    private static CloudField.Storm nestCore;
    private static int nestRefreshIn;
    private static int nestGustIn;
    static boolean devHold;
    /**
     * Half-width, in field blocks, of the square searched for nest walls and cores.
     */
    private static final double NEST_REACH = 9000.0;
    /** A wall within 2000 blocks of the core, preferring the given one. */
    private static CloudField.Storm nearWall(CloudField.Storm core, CloudField.Storm fallback) {
        // Keeps the given wall if its centre is under 2000 from the core. Otherwise it returns the
        // first listed wall that is, or the given wall if none qualifies.
        if (Math.hypot(fallback.x() - core.x(), fallback.z() - core.z()) < 2000.0) {
            return fallback;
        }
        for (CloudField.Storm w : nestWalls) {
            if (Math.hypot(w.x() - core.x(), w.z() - core.z()) < 2000.0) return w;
        }
        return fallback;
    }

    /** Point on the wall's side facing the core, at relative height (0 base .. 1 top). */
    private static double[] innerFace(CloudField.Storm wall, CloudField.Storm core, double rel) {
        // The wall-to-core direction is normalised, with len held at 1 or more so coinciding
        // centres don't divide by zero. The point sits 1.05 body radii toward the core and is
        // shifted sideways by up to half a radius. Height runs from 300 to topY, e.g. topY 1100
        // with rel 0.5 gives 700.
        double dx = core.x() - wall.x(), dz = core.z() - wall.z();
        double len = Math.max(1.0, Math.hypot(dx, dz));
        // Just beyond the body radius.
        double edge = wall.bodyRadius() * 1.05;
        double sx = (RANDOM.nextDouble() - 0.5) * wall.bodyRadius();
        return new double[] {wall.x() + dx / len * edge - dz / len * sx,
                300.0 + (wall.topY() - 300) * rel,
                wall.z() + dz / len * edge + dx / len * sx};
    }

    public static String describeNest(ClientLevel level,
                                      LocalPlayer player) {
        // With no core found, it still returns a status line that includes the wall count.
        if (nestCore == null) return "9 km \u4ee5\u5185\u306b\u5d50\u306e\u5de3\u306f\u7121\u3044(\u58c1 " + nestWalls.size() + ")";
        long time = level.m_46467_();
        // The core is stored in field coordinates; adding the field offset for the current time
        // gives world XZ, comparable with the player's position.
        double cx = nestCore.x() + CloudField.offsetX(time);
        double cz = nestCore.z() + CloudField.offsetZ(time);
        return String.format("NEST %.0f %.0f \u8ddd\u96e2 %.0f \u58c1 %d", cx, cz,
                Math.hypot(cx - player.m_20185_(), cz - player.m_20189_()), nestWalls.size());
    }

    private static void nestTick(ClientLevel level,
                                 LocalPlayer player) {
        // The caches are emptied but nestRefreshIn is not reset, so once nests return the walls
        // can stay empty for up to 200 calls until the countdown runs out.
        if (CloudField.nestShare() <= 0 || !VoxelClouds.isActive()) {
            nestWalls = List.of();
            nestCore = null;
            return;
        }
        long time = level.m_46467_();
        // The player's position in field coordinates, the space that storms and stored flashes
        // use.
        double fcx = CloudField.fieldX(player.m_20185_(), time, 0);
        double fcz = CloudField.fieldZ(player.m_20189_(), time, 0);
        if (--nestRefreshIn <= 0) {
            nestRefreshIn = 200;
            List<CloudField.Storm> walls = new ArrayList<>();
            CloudField.Storm core = null;
            // Every wall in the square is kept; among cores only the one nearest the player's
            // field position is kept.
            for (CloudField.Storm s : VoxelClouds.storms(level, 0, VoxelClouds.coverage(level, 1), fcx - NEST_REACH, fcz - NEST_REACH, fcx + NEST_REACH, fcz + NEST_REACH)) {
                if (CloudField.nestWall(s)) walls.add(s);
                else if (CloudField.nestCore(s)
                        && (core == null || Math.hypot(s.x() - fcx, s.z() - fcz) < Math.hypot(core.x() - fcx, core.z() - fcz))) {
                    core = s;
                }
            }
            nestWalls = walls;
            nestCore = core;
        }
        // Flashes on the walls, plus bolts from a wall's inner face.
        if (!nestWalls.isEmpty() && FLASHES.size() < 5 && RANDOM.nextFloat() < 0.07f) {
            spawn(level, nestWalls.get(RANDOM.nextInt(nestWalls.size())), fcx, fcz, player, WeatherLook.storm());
        }
        // A bolt needs a core within 4500 of the player and fires on a 4.2% chance per call. Its
        // start is taken 55 to 95% of the way up the wall.
        if (nestCore != null && !nestWalls.isEmpty() && RANDOM.nextFloat() < 0.042f
            && Math.hypot(nestCore.x() - fcx, nestCore.z() - fcz) < 4500.0) {
            // Offset from field coordinates to world coordinates.
            double offX = player.m_20185_() - fcx, offZ = player.m_20189_() - fcz;
            double[] a = innerFace(nearWall(nestCore, nestWalls.get(RANDOM.nextInt(nestWalls.size()))), nestCore, 0.55 + 0.4 * RANDOM.nextDouble());
            double[] b;
            if (RANDOM.nextFloat() < 0.25f) {
                // Wall-to-wall fork.
                b = innerFace(nearWall(nestCore, nestWalls.get(RANDOM.nextInt(nestWalls.size()))), nestCore, 0.3 + 0.5 * RANDOM.nextDouble());
            } else {
                // Swing the end point around the core and drop it steeply.
                double swing = (RANDOM.nextDouble() - 0.5) * 0.9;
                // Rotates the start point about the core by up to ±0.45 rad (about ±26°) and drops
                // it 500 to 1400 below the start.
                double ax = a[0] - nestCore.x(), az = a[2] - nestCore.z();
                b = new double[] {nestCore.x() + ax * Math.cos(swing) - az * Math.sin(swing),
                        a[1] - 500.0 - 900.0 * RANDOM.nextDouble(),
                        nestCore.z() + ax * Math.sin(swing) + az * Math.cos(swing)};
            }
            // Both ends are moved into world XZ, and the end height is kept at 420 or above.
            StormStrikes.nestBolt(a[0] + offX, a[1], a[2] + offZ,
                    b[0] + offX, Math.max(b[1], 420.0), b[2] + offZ, RANDOM.nextLong());
        }
        if (nestCore != null) {
            double dC = Math.hypot(nestCore.x() - fcx, nestCore.z() - fcz);
            // The gust countdown only runs while within 3500 of the core. The interval is 60 calls
            // at the core and grows toward 160 at the edge, e.g. 1750 away gives 110.
            if (dC < 3500.0 && --nestGustIn <= 0) {
                // Closer to the core -> more frequent gusts.
                nestGustIn = 60 + (int) (100.0 * dC / 3500.0);
                GustField.INSTANCE.forceGust(player.m_20185_(), player.m_20189_());
            }
        }
    }

    static void tick(ClientLevel level,
                     LocalPlayer player,
                     float intensity) {
        long now = System.nanoTime();
        // Each flash expires at its own life, or after a flat 20 s while devHold is set.
        FLASHES.removeIf(f -> (now - f.startNanos) / 1.0e9 > (devHold ? 20 : f.life));

        // Nest effects run before the intensity check, so they go on at any intensity.
        nestTick(level, player);

        final int FAR_REFRESH = 400;
        // Emptying the cache and zeroing the countdown makes the list rebuild as soon as intensity
        // and clouds come back.
        if (intensity <= 0.02f || !VoxelClouds.isActive()) {
            candidates = List.of();
            refreshIn = 0;
            return;
        }
        WeatherLookEye.Params wl = WeatherLook.storm();
        long time = level.m_46467_();
        double fcx = CloudField.fieldX(player.m_20185_(), time, 0);
        double fcz = CloudField.fieldZ(player.m_20189_(), time, 0);

        if (--refreshIn <= 0) {
            refreshIn = FAR_REFRESH;
            double rad = wl.f("farMax");
            long queryStart = System.nanoTime();
            List<CloudField.Storm> raw = VoxelClouds.storms(level, 0, VoxelClouds.coverage(level, 1), fcx - rad, fcz - rad, fcx + rad, fcz + rad);
            lastQueryNanos = System.nanoTime() - queryStart;
            List<CloudField.Storm> next = new ArrayList<>();
            double near = wl.f("farMin");
            for (CloudField.Storm s : raw) {
                // Drops kinds 4 and 5, storms under half maturity and any storm outside the farMin
                // to farMax ring around the player.
                if (s.kind() == 4 || s.kind() == 5) continue;
                if (s.maturity() < 0.5f) continue;
                double d = Math.hypot(s.x() - fcx, s.z() - fcz);
                if (d < near || d > rad) continue;
                next.add(s);
            }
            candidates = next;
        }
        if (candidates.isEmpty()) return;
        // farMaxAlive caps all live flashes, nest flashes included, because both kinds share
        // FLASHES.
        if (FLASHES.size() >= Math.round(wl.f("farMaxAlive"))) return;
        // farEvery = mean seconds between far flashes at full intensity.
        if (RANDOM.nextFloat() >= intensity / Math.max(1.0f, wl.f("farEvery") * 20.0f)) return;
        spawn(level, candidates.get(RANDOM.nextInt(candidates.size())), fcx, fcz, player, wl);
    }

    private static void spawn(ClientLevel level,
        CloudField.Storm s, double fcx, double fcz,
        LocalPlayer player,
        WeatherLookEye.Params wl) {
        Flash f = new Flash();
        // Elongated kinds flash anywhere along their length.
        double frac = (s.kind() == 1 || s.kind() == 3)
        ? RANDOM.nextDouble() : 0;
        // The centre moves from (x, z) toward (x2, z2) by frac, which is 0 for the other kinds.
        double cx = s.x() + (s.x2() - s.x()) * frac;
        double cz = s.z() + (s.z2() - s.z()) * frac;
        double a = RANDOM.nextDouble() * Math.PI * 2.0;
        // Taking the square root of the draw spreads points evenly over a disc of half the storm
        // radius instead of bunching them at the centre.
        double rr = s.radius() * 0.5 * Math.sqrt(RANDOM.nextDouble());
        f.fx = cx + Math.cos(a) * rr;
        f.fz = cz + Math.sin(a) * rr;
        int topY = s.topY();
        // The band starts at 360 and ends 120 below the top, but at least 40 above the start. Only
        // its lower 80% is used: topY 1000 gives 360 to 776.
        float yLo = 360f, yHi = Math.max(yLo + 40f, topY - 120f);
        f.y = yLo + RANDOM.nextFloat() * (yHi - yLo) * 0.8f;
        f.startNanos = System.nanoTime();
        f.strength = wl.f("farStrength") * (0.6f + 0.4f * RANDOM.nextFloat());
        // 2-4 pulses 0.08-0.3 s apart, the first the brightest.
        int n = 2 + RANDOM.nextInt(3);
        f.at = new float[n];
        f.amp = new float[n];
        float t = 0f;
        for (int i = 0; i < n; i++) {
        f.at[i] = t;
        f.amp[i] = i == 0 ? 1f : 0.45f + 0.55f * RANDOM.nextFloat();
        t += 0.08f + RANDOM.nextFloat() * 0.22f;
        }
        // The loop adds one gap after the last pulse, so life is that last start plus one more gap
        // plus 0.2 s. For example, gaps of 0.15, 0.25 and 0.1 give starts 0, 0.15 and 0.4, with
        // life 0.7.
        f.life = t + 0.2f;
        FLASHES.add(f);
        seen++;
        // Sprites gets the flash moved back into world XZ, along with the storm top.
        Sprites.maybeSpawn(level, player,
        f.fx - fcx + player.m_20185_(), f.fz - fcz + player.m_20189_(), topY);
    }

    /**
     * Each pulse fades linearly to 0 over 0.13 s and the strongest pulse wins: amp 0.8 at 0.05 s
     * in gives about 0.49. A 0.12 floor holds until 0.2 s before life ends, after which brightness
     * can reach 0.
     */
    private static float level(Flash f, float x) {
        if (devHold) return 1f;
        float b = 0f;
        for (int i = 0; i < f.at.length; i++) {
        float d = x - f.at[i];
        if (d < 0) continue;
        b = Math.max(b, f.amp[i] * Math.max(0f, 1f - d / 0.13f));
        }
        float ambient = x < f.life - 0.2f ? 0.12f : 0f;
        return Math.max(b, ambient);
    }

    /** Camera-relative position and brightness of the index-th newest flash. */
    static float[] cloudFlash(int index, double camX, double camY, double camZ) {
        // Reads from the end of the list, so index 0 is the newest flash. A bad index, the far
        // effect being off, a missing level or zero brightness all return four zeros.
        if (index < 0 || index >= FLASHES.size() || WeatherLook.off("far")) return new float[] {0, 0, 0, 0};
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return new float[] {0, 0, 0, 0};
        Flash f = FLASHES.get(FLASHES.size() - 1 - index);
        float b = level(f, (float) ((System.nanoTime() - f.startNanos) / 1.0e9));
        if (b <= 0f) return new float[] {0, 0, 0, 0};
        // Stored field XZ -> camera-relative, moving with the cloud field.
        double gt = level.m_46467_() + minecraft.getPartialTick();
        double cx = f.fx + CloudField.offsetX(gt);
        double cz = f.fz + CloudField.offsetZ(gt);
        return new float[] {(float) (cx - camX), (float) (f.y - camY),
                (float) (cz - camZ), b * f.strength};
    }

    /** Forces one strike from the nearest eligible cloud - dev command. */
    static String force(ClientLevel level,
                        LocalPlayer player) {
        // Zeroing refreshIn makes this tick rebuild the candidates at full intensity; that tick
        // may also spawn a flash of its own before the forced one.
        refreshIn = 0;
        tick(level, player, 1f);
        if (candidates.isEmpty()) return "\u76f8\u624b\u306e\u7a4d\u4e71\u96f2\u304c\u7121\u3044";
        long time = level.m_46467_();
        double fcx = CloudField.fieldX(player.m_20185_(), time, 0);
        double fcz = CloudField.fieldZ(player.m_20189_(), time, 0);
        CloudField.Storm nearest = null;
        for (CloudField.Storm s : candidates) {
        if (nearest == null || Math.hypot(s.x() - fcx, s.z() - fcz)
        < Math.hypot(nearest.x() - fcx, nearest.z() - fcz)) nearest = s;
        }
        spawn(level, nearest, fcx, fcz, player, WeatherLook.storm());
        double d = Math.hypot(nearest.x() - fcx, nearest.z() - fcz);
        // A bearing of 0 means the storm lies toward +Z; a storm toward +X gives -90.
        double bearing = Math.toDegrees(Math.atan2(-(nearest.x() - fcx), nearest.z() - fcz));
        return String.format("\u5149\u3089\u305b\u305f \u8ddd\u96e2 %.0f \u5411\u304d(yaw)%.0f \u5929\u8fba %d \u534a\u5f84 %.0f \u7a2e\u985e %d",
        d, bearing, nearest.topY(), nearest.radius(), nearest.kind());
    }

    static String describe() {
        // Reports candidate count, live flashes, total spawned and the last query time in
        // milliseconds.
        return String.format("\u9060\u3044\u96f7 \u76f8\u624b\u306e\u96f2 %d\u30fb\u3044\u307e %d\u30fb\u3053\u308c\u307e\u3067 %d\u30fb\u96f2\u3092\u5f15\u304f %.2f ms",
        candidates.size(), FLASHES.size(), seen, lastQueryNanos / 1.0e6);
    }

}
