/*
 * Spawns and draws small critter effects at block faces. near() gets a block position and face,
 * checks two per-block timestamp maps to decide whether to queue a burst of motes or a pair of
 * glowing eyes, and appends them to two static lists. render() and renderGlow() walk those lists
 * each frame, drop entries whose time has run out, and draw dots and halos through LifeSprites
 * using the camera's right and up vectors. All state is static and timed in wall-clock
 * milliseconds, so the cooldown maps, the queues and both passes share one timeline. clear()
 * resets everything, and both render methods call it when VisualQuality.critters() is off.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.CoverTable;
import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Small creatures in hollows. A block face near the player can emit short
 * bursts of motes that spill from the face and scatter, plus the occasional
 * pair of glowing eyes staring from the dark.
 */
public final class HollowDwellers {

    /**
     * One queued mote burst: an anchor just outside the face, a start time in milliseconds, a mote
     * count and a seed that fixes each mote's path so it stays the same from frame to frame.
     */
    private record Burst(double x, double y, double z, Direction face,
                         long start, int count, float seed) {}

    /**
     * One eye sighting, which lasts length milliseconds from start.
     */
    private record Eyes(double x, double y, double z, Direction face,
                        long start, long length) {}

    /**
     * Seconds a burst stays alive, and also the span over which easeOut climbs from 0 to 1.
     */
    private static final double BUG_LIFE = 1.6;
    /**
     * Cap on entries in either cooldown map. When either map is over it, both are emptied
     * together, which resets every block's mote cooldown and eye clock.
     */
    private static final int MAX_KEYS = 512;
    /**
     * Maps a packed block position to the earliest millisecond at which that block may emit motes
     * again; a missing key reads as 0, meaning ready.
     */
    private static final Long2LongOpenHashMap NEXT_BUGS = new Long2LongOpenHashMap();
    /**
     * Maps a packed block position to the millisecond when its next eyes appear; a missing key
     * reads as -1, meaning the clock has not been armed yet.
     */
    private static final Long2LongOpenHashMap NEXT_EYES = new Long2LongOpenHashMap();
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static final List<Eyes> EYES = new ArrayList<>();

    private HollowDwellers() {}

    public static void near(Level level, BlockPos pos, Direction face,
                            RandomSource random) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null || face == null || !VisualQuality.critters()) {
            return;
        }
        CoverTable cfg = DesignData.cover();
        long now = System.currentTimeMillis();
        long key = pos.m_121878_();
        if (NEXT_BUGS.size() > MAX_KEYS || NEXT_EYES.size() > MAX_KEYS) {
            NEXT_BUGS.clear();
            NEXT_EYES.clear();
        }
        // The anchor is the block centre pushed 0.51 along the face's m_122429_ and m_122431_
        // components; Y gets no face term. For a face with components 1 and 0, pos (10,64,-3)
        // gives (11.01, 64.5, -2.5).
        double x = pos.m_123341_() + 0.5 + face.m_122429_() * 0.51;
        double y = pos.m_123342_() + 0.5;
        double z = pos.m_123343_() + 0.5 + face.m_122431_() * 0.51;
        // Motes: only within reach, once per cooldown per block.
        if (player.m_20275_(x, y, z) <= cfg.hollowReach() * cfg.hollowReach()
                && now >= NEXT_BUGS.getOrDefault(key, 0L)) {
            // When max is not above min the count is just min. A count of 0 or less queues no
            // burst, but the cooldown below is still set.
            int n = cfg.hollowBugsMin() + (cfg.hollowBugsMax() > cfg.hollowBugsMin()
                    ? random.m_188503_(cfg.hollowBugsMax() - cfg.hollowBugsMin() + 1) : 0);
            if (n > 0) {
                BURSTS.add(new Burst(x, y, z, face, now, n, random.m_188501_() * 100.0f));
            }
            NEXT_BUGS.put(key, now + Math.round(cfg.hollowCooldownSeconds() * 1000.0));
        }
        // Eyes: an exponential clock per block, independent of reach.
        if (cfg.hollowEyesPerMinute() > 0.0) {
            // The first visit only arms the clock with a random delay. Eyes appear on a later call
            // once that time has passed, and the clock is then rearmed. With no reach check here,
            // the clock keeps running while the player is far away.
            long due = NEXT_EYES.getOrDefault(key, -1L);
            if (due < 0) {
                NEXT_EYES.put(key, now + nextEyes(cfg, random));
            } else if (now >= due) {
                // Raised 0.03 above the mote anchor; hollowEyesSeconds is converted to
                // milliseconds.
                EYES.add(new Eyes(x, y + 0.03, z, face, now,
                        Math.round(cfg.hollowEyesSeconds() * 1000.0)));
                NEXT_EYES.put(key, now + nextEyes(cfg, random));
            }
        }
    }

    /** Exponential wait until the next pair of eyes. */
    private static long nextEyes(CoverTable cfg, RandomSource random) {
        // The mean wait in milliseconds comes from the per-minute rate, e.g. 2 per minute gives
        // 30000 ms. Scaling the draw by 0.999 keeps the log argument above 0 even at a draw of 1,
        // where the wait is -ln(0.001), about 6.9 times the mean. near() only calls this when the
        // rate is above 0, so the division is never by zero.
        double meanMs = 60000.0 / cfg.hollowEyesPerMinute();
        return Math.round(-Math.log(1.0 - random.m_188500_() * 0.999) * meanMs);
    }

    static void clear() {
        NEXT_BUGS.clear();
        NEXT_EYES.clear();
        BURSTS.clear();
        EYES.clear();
    }

    /**
     * True while any sighting is queued; entries leave the list only in renderGlow or clear.
     */
    static boolean hasEyes() {
        return !EYES.isEmpty();
    }

    /** Flying motes. */
    static void render(Vector3f right, Vector3f up) {
        if (!VisualQuality.critters()) {
            clear();
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Burst> bit = BURSTS.iterator();
        while (bit.hasNext()) {
            Burst b = bit.next();
            // Age in seconds since the burst was queued.
            double age = (now - b.start()) / 1000.0;
            if (age > BUG_LIFE) {
                bit.remove();
                continue;
            }
            // Fade in quickly, fade out over the last 0.4 s.
            float fade = (float) Mth.m_14008_((BUG_LIFE - age) / 0.4, 0.0, 1.0)
                    * (float) Mth.m_14008_(age / 0.08, 0.0, 1.0);
            Direction face = b.face();
            // Horizontal tangent of the face for scatter.
            double tax = face.m_122431_() != 0 ? 1.0 : 0.0;
            // A face with a non-zero m_122429_ scatters along Z, and the other way round. If both
            // components are 0, tax and taz are 0 and px, pz stay at the anchor, so only py moves.
            double taz = face.m_122429_() != 0 ? 1.0 : 0.0;
            for (int i = 0; i < b.count(); i++) {
                // Three per-mote values taken from the burst seed and the mote index. The same
                // inputs give the same values every frame, so each mote follows a steady path.
                float fi = hash(b.seed() + i * 1.7f);
                float fj = hash(b.seed() + i * 3.1f + 11.0f);
                float fk = hash(b.seed() + i * 5.3f + 23.0f);
                // u rises from 0 to 1 over BUG_LIFE, fast at first: at age 0.8 s, x is 0.5 and u
                // is 0.75.
                double u = easeOut(age);
                // Spill outward with drift.
                double out = 1.5 + 1.5 * fi;
                double along = (fj - 0.5) * 2.4 * u;
                // fk is offset by 0.3 rather than the 0.5 used for along, so the vertical spread
                // is not centred the way the sideways one is.
                double side = (fk - 0.3) * 1.6 * u;
                double flutter = Math.sin(age * (18 + 10 * fi) + i) * 0.05;
                double px = b.x() + face.m_122429_() * out * u + tax * (along + flutter);
                double py = b.y() + side + Math.cos(age * (15 + 8 * fj) + i) * 0.04;
                double pz = b.z() + face.m_122431_() * out * u + taz * (along + flutter);
                LifeSprites.dot(px, py, pz, 0.022f, right, up,
                        0.05f, 0.05f, 0.03f, 0.9f * fade);
            }
        }
    }

    /** Eye glints - drawn in the glow pass. */
    static void renderGlow(Vector3f right, Vector3f up) {
        if (!VisualQuality.critters()) {
            clear();
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Eyes> eit = EYES.iterator();
        while (eit.hasNext()) {
            Eyes e = eit.next();
            // Fraction of the sighting's length that has passed.
            double t = (double) (now - e.start()) / e.length();
            if (t > 1.0) {
                eit.remove();
                continue;
            }
            // Blink envelope: open, hold, shut - one smooth pulse.
            float open = Math.min(1.0f, (float) Math.sin(Math.PI * t) * 1.6f);
            Direction face = e.face();
            double tax = face.m_122431_() != 0 ? 1.0 : 0.0;
            double taz = face.m_122429_() != 0 ? 1.0 : 0.0;
            // Two yellow-green points side by side, a soft halo behind them.
            for (int side = -1; side <= 1; side += 2) {
                // The two eyes sit 0.09 either side of the anchor along the face's horizontal
                // tangent, 0.18 apart.
                double ex = e.x() + tax * side * 0.09;
                double ez = e.z() + taz * side * 0.09;
                LifeSprites.dot(ex, e.y(), ez, 0.03125f, right, up,
                        0.72f, 0.95f, 0.12f, open);
                LifeSprites.blob(ex, e.y(), ez, 0.06f, 1.0f, right, up,
                        0.67f, 0.89f, 0.0f, 0.25f * open);
            }
        }
    }

    /**
     * Quadratic ease-out of age over BUG_LIFE, held at 1 after that.
     */
    private static double easeOut(double t) {
        double x = Math.min(1.0, t / BUG_LIFE);
        return 1.0 - (1.0 - x) * (1.0 - x);
    }

    /**
     * Turns a float seed into a repeatable pseudo-random value, so the same burst seed and mote
     * index always give the same offsets.
     */
    private static float hash(float s) {
        float v = Mth.m_14031_(s * 12.9898f) * 43758.5453f;
        return v - Mth.m_14143_(v);
    }
}
