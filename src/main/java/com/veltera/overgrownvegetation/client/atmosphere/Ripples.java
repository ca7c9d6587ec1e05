/*
 * Keeps a list of water ripples, capped at 480, and draws each as rings through LifeSprites.ring.
 * drop adds a ripple lying flat in the x and z plane with a caller-given birth tick, rain adds one
 * in the plane of any given normal born at the current game time, and rainOnWater makes an
 * upward-facing rain ripple from configured ranges. tick drops ripples older than their life, and
 * render turns each remaining ripple's age into progress and hands it to the drop or rain drawing
 * routine. Lifetimes are stored in ticks, seconds times 20.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * 水面に浮かぶ波紋。一滴の波紋と雨の同心波を持ち、{@link LifeSprites} のリングで描く。
 */
public final class Ripples {

    private Ripples() {
    }

    /**
     * Once reached, drop and rain ignore new ripples until tick removes expired ones.
     */
    private static final int MAX = 480;

    /** 中心、面内の二軸、大きさ、生まれた時刻と寿命（tick） */
    private record Ripple(double x, double y, double z,
            float ux, float uy, float uz, float vx, float vy, float vz,
            float size, long born, float life, boolean rain) {
    }

    private static final List<Ripple> LIST = new ArrayList<>();

    static void clear() {
        LIST.clear();
    }

    static int count() {
        return LIST.size();
    }

    static boolean full() {
        return LIST.size() >= MAX;
    }

    /** 一滴の波紋 */
    public static void drop(ClientLevel level, double x, double y, double z, long born, float scale) {
        if (LIST.size() >= MAX) {
            return;
        }
        AtmosphereLife.DropRippleParams p = DesignData.atmosphere().dropRipple();
        // Axes (1,0,0) and (0,0,1) lay the ring flat on a horizontal surface; size is the caller's
        // scale times the configured scale, and life is the configured seconds converted to ticks.
        LIST.add(new Ripple(x, y, z,
                1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F,
                scale * p.scale(), born, p.seconds() * 20.0F, false));
    }

    /**
     * 雨の同心波。法線も寿命も呼び手が決めてよい。
     */
    public static void rain(ClientLevel level, double x, double y, double z,
            float nx, float ny, float nz, float size, float life) {
        if (LIST.size() >= MAX) {
            return;
        }
        //長さを1にそろえておく
        float length = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
        // A near-zero normal falls back to straight up instead of dividing by almost nothing.
        if (length < 0.0001F) {
            nx = 0.0F;
            ny = 1.0F;
            nz = 0.0F;
        } else {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        //法線と軸が重ならない方をあてはめて、直交する二方向へ向きだけ取り出す
        float ax = Math.abs(ny) < 0.9F ? 0.0F : 1.0F;
        float ay = Math.abs(ny) < 0.9F ? 1.0F : 0.0F;
        // This is the cross product of the helper axis (ax, ay, 0) with the normal. For the upward
        // normal (0,1,0) the helper is the x axis, giving (0,0,1) here and (1,0,0) for the second
        // axis below.
        float ox = ay * nz;
        float oy = -ax * nz;
        float oz = ax * ny - ay * nx;
        float on = Mth.m_14116_(ox * ox + oy * oy + oz * oz);
        ox /= on;
        oy /= on;
        oz /= on;
        // The second axis is the normal crossed with the first, so both lie in the surface and are
        // perpendicular. Life is floored at one tick so render never divides by zero.
        LIST.add(new Ripple(x, y, z, ox, oy, oz,
                ny * oz - nz * oy, nz * ox - nx * oz, nx * oy - ny * ox, size,
                level.m_46467_(), Math.max(1.0F, life * 20.0F), true));
    }

    /** 水面に落ちた雨粒一つぶんの波紋 */
    static void rainOnWater(ClientLevel level, double x, double y, double z, float seedScale, float seedLife) {
        AtmosphereLife.RainRippleParams p = DesignData.atmosphere().rainRipple();
        // Always passes the upward normal, so these ripples lie flat; the seeds are combined with
        // the configured size and seconds ranges through Mth.m_14179_.
        rain(level, x, y, z, 0.0F, 1.0F, 0.0F,
                Mth.m_14179_(seedScale, p.sizeMin(), p.sizeMax()),
                Mth.m_14179_(seedLife, p.secondsMin(), p.secondsMax()));
    }

    static void tick(ClientLevel level) {
        long now = level.m_46467_();
        // Uses whole ticks, so a ripple survives until its age is strictly greater than its life;
        // render's own progress check hides it earlier within the tick.
        LIST.removeIf(r -> now - r.born > r.life);
    }

    static void render(ClientLevel level, float partial) {
        if (LIST.isEmpty()) {
            return;
        }
        AtmosphereLife.DropRippleParams drop = DesignData.atmosphere().dropRipple();
        AtmosphereLife.RainRippleParams rain = DesignData.atmosphere().rainRipple();
        // Adding partial gives a smooth age between ticks.
        double now = level.m_46467_() + partial;
        for (Ripple ripple : LIST) {
            double age = now - ripple.born;
            // A drop whose caller-given birth tick lies ahead of now is skipped until that time
            // arrives.
            if (age < 0.0) {
                continue;
            }
            float progress = (float) (age / ripple.life);
            if (progress >= 1.0F) {
                continue;
            }
            if (ripple.rain) {
                renderRain(ripple, progress, rain);
            } else {
                // Drop ripples also get the age in seconds, because their flash and ring spread
                // are timed in seconds rather than by progress.
                renderDrop(ripple, (float) (age / 20.0), progress, drop);
            }
        }
    }

    /**
     * 明るい輪と、その内側に暗い輪を重ねる。
     */
    private static void crest(Ripple ripple, float radius, float width, float alpha, float darkAlpha) {
        LifeSprites.ring(ripple.x, ripple.y, ripple.z,
                ripple.ux, ripple.uy, ripple.uz, ripple.vx, ripple.vy, ripple.vz,
                radius, width, 0.86F, 0.93F, 0.90F, alpha);
        // The dark ring sits 1.1 widths inside the bright one and is skipped when that would put
        // its radius at or below zero.
        if (radius - width * 1.1F > 0.0F) {
            LifeSprites.ring(ripple.x, ripple.y, ripple.z,
                    ripple.ux, ripple.uy, ripple.uz, ripple.vx, ripple.vy, ripple.vz,
                    radius - width * 1.1F, width, 0.02F, 0.06F, 0.05F, darkAlpha);
        }
    }

    private static void renderDrop(Ripple ripple, float sec, float progress, AtmosphereLife.DropRippleParams p) {
        // Fade falls slowly at first: at progress 0.5 it is still 0.75.
        float fade = 1.0F - progress * progress;
        //着水の瞬間に中心へ小さな点光を立てる
        if (sec < 0.25F) {
            // k runs from 0 to 1 over the first quarter second, widening the central dot while its
            // alpha falls to zero.
            float k = sec / 0.25F;
            LifeSprites.ring(ripple.x, ripple.y, ripple.z,
                    ripple.ux, ripple.uy, ripple.uz, ripple.vx, ripple.vy, ripple.vz,
                    0.0F, 0.05F * ripple.size + 0.04F * ripple.size * k,
                    0.90F, 0.96F, 0.94F, p.alpha() * (1.0F - k));
        } else if (sec < 0.6F) {
            // From 0.25 to 0.6 seconds a dark dot replaces it, its alpha going from 0.6 times
            // darkAlpha down to zero.
            LifeSprites.ring(ripple.x, ripple.y, ripple.z,
                    ripple.ux, ripple.uy, ripple.uz, ripple.vx, ripple.vy, ripple.vz,
                    0.0F, 0.07F * ripple.size, 0.02F, 0.06F, 0.05F,
                    p.darkAlpha() * 0.6F * (1.0F - (sec - 0.25F) / 0.35F));
        }
        int rings = p.rings();
        for (int i = 0; i < rings; i++) {
            // Each later ring expands 0.72 times as fast as the one before and starts 0.04 seconds
            // later; rings with a radius under 0.02 are not drawn yet.
            float speed = p.speed() * ripple.size * (float) Math.pow(0.72, i);
            float radius = Math.max(0.0F, sec - 0.04F * i) * speed;
            if (radius < 0.02F) {
                continue;
            }
            // Later rings get a larger share: with three rings the shares are 0.55, 0.775 and 1. A
            // single ring takes 1, which also avoids dividing by zero.
            float share = rings == 1 ? 1.0F : 0.55F + 0.45F * i / (rings - 1);
            float width = 0.025F * ripple.size + p.widthGrow() * radius;
            // Damping dims rings as they widen, for example to 0.625 at radius 1.
            float damp = 1.0F / (1.0F + radius * 0.6F);
            crest(ripple, radius, width, p.alpha() * share * fade * damp, p.darkAlpha() * share * fade * damp);
        }
    }

    private static void renderRain(Ripple ripple, float progress, AtmosphereLife.RainRippleParams p) {
        //速く広がって徐々に止まる
        float radius = ripple.size * 0.5F * (1.0F - (1.0F - progress) * (1.0F - progress));
        // At progress 0.5 the radius is 0.375 times size, and the width grows with it from a floor
        // of 0.012.
        float width = 0.012F + 0.25F * radius;
        float fade = 1.0F - progress;
        //最初の四分の一だけ中心へ点光を足す
        if (progress < 0.25F) {
            LifeSprites.ring(ripple.x, ripple.y, ripple.z,
                    ripple.ux, ripple.uy, ripple.uz, ripple.vx, ripple.vy, ripple.vz,
                    0.0F, 0.02F + 0.03F * ripple.size,
                    0.92F, 0.97F, 0.95F, p.splash() * (1.0F - progress / 0.25F));
        }
        // Very small radii skip the crest, so only the central dot shows at the start.
        if (radius > 0.01F) {
            crest(ripple, radius, width, p.alpha() * fade, p.darkAlpha() * fade);
        }
    }
}
