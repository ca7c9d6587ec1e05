/*
 * Derives the sky's light model from the level's m_46490_ angle: a sun vector with zero z whose y
 * sign decides between sun and moon. Smoothstepped ramps turn that y into daylight, moonlight,
 * noon and softness factors, and colour helpers write RGB into arrays the caller supplies. Level
 * values, Eclipse darkness, voxel-cloud coverage and AtmosphereTable tunables scale these factors.
 * The mutable lookScatter and backlight are changed only by update, which compares the camera's
 * view vector with the sun on each call; their getters return whatever the last update left.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.sky.HighSky;
import com.veltera.overgrownvegetation.client.sky.VoxelClouds;
import com.veltera.overgrownvegetation.client.worldevent.Eclipse;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/** The shared "which light is in the sky, and how strongly" model. */
public final class SunLight {

    /**
     * Used as the floor passed to moonLight: with the level's m_46940_ at zero the brightness
     * factor is still 0.3.
     */
    static final float MOON_FLOOR = 0.3F;

    /**
     * Fixed colour that airColor writes whenever the sun is below the horizon.
     */
    static final float MOON_R = 0.62F;
    static final float MOON_G = 0.76F;
    static final float MOON_B = 1.0F;

    /**
     * Time constant of update's exponential easing: after 0.8 s, backlight has covered about 63%
     * of a step toward its target.
     */
    private static final float BACKLIGHT_SECONDS = 0.8F;

    /**
     * Only update writes these; lookScatter starts at 1 and backlight at 0.
     */
    private static float lookScatter = 1.0F;
    private static float backlight;
    /**
     * Wall-clock time of the previous update; starting at 0 makes the first dt huge, which the
     * 0.25 s clamp absorbs.
     */
    private static long backlightMillis;

    public static Vec3 sunDirection(ClientLevel level, float partial) {
        float a = level.m_46490_(partial);
        return new Vec3(-Mth.m_14031_(a), Mth.m_14089_(a), 0.0);
    }

    /**
     * The sun vector while it is up, its opposite below the horizon, so y is never negative.
     */
    public static Vec3 lightDirection(ClientLevel level, float partial) {
        Vec3 sun = sunDirection(level, partial);
        return sun.f_82480_ >= 0.0 ? sun : sun.m_82490_(-1.0);
    }

    public static boolean isMoonlight(ClientLevel level, float partial) {
        return sunDirection(level, partial).f_82480_ < 0.0;
    }

    /**
     * 0 while the sun is up, reaching 1 at y -0.2; e.g. y -0.1 gives -sy/0.2 = 0.5, and smooth
     * keeps 0.5.
     */
    public static float night(ClientLevel level, float partial) {
        float sy = (float) sunDirection(level, partial).f_82480_;
        return sy >= 0.0F ? 0.0F : smooth(Mth.m_14036_(-sy / 0.2F, 0.0F, 1.0F));
    }

    /**
     * The flipped y must pass 0.06 to give anything and reaches 1 at 0.36; e.g. 0.21 gives 0.5.
     */
    public static float moonHeight(ClientLevel level, float partial) {
        float h = (float) sunDirection(level, partial).m_82490_(-1.0).f_82480_;
        return smooth(Mth.m_14036_((h - 0.06F) / 0.3F, 0.0F, 1.0F));
    }

    /**
     * night is 0 whenever the sun is up, so this is 0 by day; brightness runs from floor to 1 with
     * m_46940_, and m_46722_ at 1 leaves 10%.
     */
    public static float moonLight(ClientLevel level, float partial, float floor) {
        float brightness = floor + (1.0F - floor) * level.m_46940_();
        return night(level, partial) * moonHeight(level, partial)
                * brightness * (1.0F - 0.9F * level.m_46722_(partial));
    }

    /**
     * Height ramp from y 0.06 to 0.36, cut by up to 75% from m_46722_, up to 20% from m_46661_,
     * and the full Eclipse.dark amount; e.g. y 0.21 with all three at 0 gives 0.5.
     */
    public static float daylight(ClientLevel level, Vec3 sun, float partial) {
        return smooth(Mth.m_14036_(((float) sun.f_82480_ - 0.06F) / 0.3F, 0.0F, 1.0F))
                * (1.0F - 0.75F * level.m_46722_(partial))
                * (1.0F - 0.2F * level.m_46661_(partial))
                * (1.0F - Eclipse.dark(partial));
    }

    /**
     * At night the same ramp reads sun.y, so a nonzero result needs a vector with positive y, such
     * as lightDirection's.
     */
    public static float lightStrength(ClientLevel level, Vec3 sun, float partial) {
        if (!isMoonlight(level, partial)) {
            return daylight(level, sun, partial);
        }
        float height = smooth(Mth.m_14036_(((float) sun.f_82480_ - 0.06F) / 0.3F, 0.0F, 1.0F));
        float brightness = 0.3F + 0.7F * level.m_46940_();
        float rain = level.m_46722_(partial);
        return height * DesignData.atmosphere().moonStrength()
                * brightness * (1.0F - 0.9F * rain);
    }

    /**
     * Writes rgb[0..2], so the array needs at least three slots.
     */
    public static void airColor(ClientLevel level, Vec3 sun, float partial, float[] rgb) {
        if (isMoonlight(level, partial)) {
            rgb[0] = MOON_R;
            rgb[1] = MOON_G;
            rgb[2] = MOON_B;
            return;
        }
        // toward is 1 at the horizon and 0 from y 0.5 up; e.g. y 0.25 gives toward 0.5, green
        // 0.835, blue 0.55.
        float toward = 1.0F - Mth.m_14036_((float) sun.f_82480_ / 0.5F, 0.0F, 1.0F);
        rgb[0] = 1.0F;
        rgb[1] = Mth.m_14179_(toward, 0.95F, 0.72F);
        rgb[2] = Mth.m_14179_(toward, 0.68F, 0.42F);

        // noon is 0 below y 0.6, so the paler 0.97/0.88 shift applies only high in the sky.
        float zenith = noon(sun);
        rgb[1] = Mth.m_14179_(zenith, rgb[1], 0.97F);
        rgb[2] = Mth.m_14179_(zenith, rgb[2], 0.88F);
    }

    /**
     * Neutral end of skyTint's ramps; only read.
     */
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};

    /** 太阳高度角的光谱染色，分段线性 + 过云遮没。*/
    public static float skyTint(ClientLevel level, Vec3 sun, float partial, float[] rgb) {
        AtmosphereTable tbl = DesignData.atmosphere();
        // bp holds five heights read as descending: bp[0]→bp[1] fades white into gold, then gold
        // into dusk, dusk into twilight, and twilight back to white at bp[4]; outside that range
        // both ends stay WHITE with strength 0.
        float[] bp = tbl.skyTintHeights();
        float sy = (float) sun.f_82480_;
        float[] hi = WHITE;
        float[] lo = WHITE;
        float hiA = 0.0F;
        float loA = 0.0F;
        // t is 0 at a segment's upper breakpoint (giving hi) and 1 at its lower one (giving lo).
        float t = 0.0F;
        if (sy < bp[0] && sy > bp[4]) {
            if (sy >= bp[1]) {
                lo = tbl.skyTintGold();
                loA = 0.6F;
                t = (bp[0] - sy) / (bp[0] - bp[1]);
            } else if (sy >= bp[2]) {
                hi = tbl.skyTintGold();
                lo = tbl.skyTintDusk();
                hiA = 0.6F;
                loA = 1.0F;
                t = (bp[1] - sy) / (bp[1] - bp[2]);
            } else if (sy >= bp[3]) {
                hi = tbl.skyTintDusk();
                lo = tbl.skyTintTwilight();
                hiA = 1.0F;
                loA = 0.35F;
                t = (bp[2] - sy) / (bp[2] - bp[3]);
            } else {
                hi = tbl.skyTintTwilight();
                hiA = 0.35F;
                t = (bp[3] - sy) / (bp[3] - bp[4]);
            }
        }
        float s = smooth(Mth.m_14036_(t, 0.0F, 1.0F));

        // veil falls with the stronger of m_46722_ (at most 75%) and the table-scaled overcast; at
        // 0 every channel becomes 1.
        float veil = 1.0F - Math.max(0.75F * level.m_46722_(partial),
                tbl.skyTintOvercast() * overcast(level, partial));
        for (int i = 0; i < 3; i++) {
            rgb[i] = Mth.m_14179_(veil, 1.0F, Mth.m_14179_(s, hi[i], lo[i]));
        }
        // E.g. halfway from gold to dusk (s 0.5) with veil 1 returns lerp(0.5, 0.6, 1.0) = 0.8.
        return Mth.m_14179_(s, hiA, loA) * veil;
    }

    /** 体素云实测覆盖率的缓上升，给云块观感（与显式关雨解耦）。*/
    public static float overcast(ClientLevel level, float partial) {
        if (!VoxelClouds.isActive()) {
            return 0.0F;
        }
        // Coverage of 0.6 or less gives 0 and 0.95 or more gives 1; e.g. 0.775 gives 0.5, which
        // HighSky.clarity then scales down.
        float o = smooth(Mth.m_14036_((VoxelClouds.coverage(level, partial) - 0.6F) / 0.35F, 0.0F, 1.0F));

        return o * (1.0F - HighSky.clarity());
    }

    /** 太阳角分布。*/
    public static float phase(double cx, double cy, double cz, Vec3 sun) {
        // A near-zero direction has no usable angle, so it returns 1.
        double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (len < 1.0e-5) {
            return 1.0F;
        }
        // Divided by the direction's length only, so c is a cosine only for a unit-length sun;
        // (1+c)/2 maps facing the sun to phaseMax and facing away to phaseMin.
        double c = (cx * sun.f_82479_ + cy * sun.f_82480_ + cz * sun.f_82481_) / len;
        double cc = Mth.m_14008_((1.0 + c) * 0.5, 0.0, 1.0);
        AtmosphereTable tbl = DesignData.atmosphere();
        return (float) (tbl.phaseMin() + (tbl.phaseMax() - tbl.phaseMin()) * Math.pow(cc, tbl.phasePower()));
    }

    public static float lookScatter() {
        return lookScatter;
    }

    public static float backlight() {
        return backlight;
    }

    /** 柔边强度：太阳接近天顶时增大。*/
    public static float softness(Vec3 sun) {
        // 0 until sun y passes 0.7; full noonSoftness from 0.97.
        return DesignData.atmosphere().noonSoftness()
                * smooth(Mth.m_14036_(((float) sun.f_82480_ - 0.7F) / 0.27F, 0.0F, 1.0F));
    }

    /**
     * Ramp from sun y 0.6 to 0.95; e.g. 0.775 gives 0.5.
     */
    public static float noon(Vec3 sun) {
        return smooth(Mth.m_14036_(((float) sun.f_82480_ - 0.6F) / 0.35F, 0.0F, 1.0F));
    }

    /**
     * Cubic smoothstep: 0, 0.5 and 1 stay fixed with flat ends; callers clamp first, since it is
     * unbounded outside 0..1.
     */
    public static float smooth(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    static void update(RenderLevelStageEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        long now = Util.m_137550_();
        // dt in seconds, capped at 0.25 so a long gap or the first call moves backlight only
        // partway.
        float dt = Mth.m_14036_((now - backlightMillis) / 1000.0F, 0.0F, 0.25F);
        backlightMillis = now;
        float target = 0.0F;
        // With no level, target stays 0, so backlight fades while lookScatter keeps its last
        // value.
        if (level != null) {
            float partial = event.getPartialTick();
            Vec3 sun = sunDirection(level, partial);
            Vector3f look = event.getCamera().m_253058_();
            float dot = look.x() * (float) sun.f_82479_ + look.y() * (float) sun.f_82480_
                    + look.z() * (float) sun.f_82481_;

            float fwd = Math.max(0.0F, dot);
            // lookScatter runs from 0.65 facing away or sideways up to 1.35 at dot 1; the
            // backlight target starts above dot 0.35 and is full from 0.85.
            lookScatter = 0.65F + 0.7F * fwd * fwd;
            target = smooth(Mth.m_14036_((dot - 0.35F) / 0.5F, 0.0F, 1.0F))
                    * daylight(level, sun, partial);
        }
        // E.g. dt 0.05 s moves backlight about 6% of the remaining gap.
        backlight += (target - backlight) * (1.0F - (float) Math.exp(-dt / BACKLIGHT_SECONDS));
    }

    private SunLight() {
    }
}
