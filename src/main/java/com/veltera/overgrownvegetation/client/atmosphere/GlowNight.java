/*
 * Shows drifting glowing particles on selected nights. tick runs each game tick: it tracks time
 * since rain, whether the sun is below the horizon and how broken the cloud cover is, and draws
 * one repeatable roll per night; a successful roll latches that night's id, and amount eases
 * toward the cloud-gap value while that night lasts. render draws two sets of sprites from
 * persistent random arrays: motes that wrap inside a box around the camera and drift with the
 * accumulated wind, and motes rising along beams read from CrepuscularRays. The force setting
 * overrides the natural choice, clear resets the rain and roll state, and describe reports the
 * current values.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereEvents;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.sky.CloudField;
import com.veltera.overgrownvegetation.sky.CloudSky;

import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 光る胞子の夜。
 * 雨上がりの、雲に切れ目のある夜のうち、くじに当たった夜だけ光る粒が漂い、
 * 光の柱（{@link CrepuscularRays}）に沿って粒が昇る。
 */
public final class GlowNight {
    private GlowNight() {}

    // 開発者設定（0=自然 / 1=強制オン / 2=強制オフ）
    private static int force;
    // 実効の強さ（0..1、なめらか）
    private static float amount;
    private static boolean night;
    // 雨が止んでからの tick 数
    private static long sinceRain = Long.MAX_VALUE / 2;
    /**
     * MIN_VALUE matches no real night id, so nothing counts as latched until a roll succeeds.
     */
    private static long latched = Long.MIN_VALUE;   // くじが当たった夜のID
    // 雲の切れ目具合（0..1）
    private static float gaps;

    private static final Random RANDOM = new Random();
    // 空気中の粒の位置と位相（0..1の乱数）
    private static float[] fx = new float[0], fz = new float[0], fh = new float[0], fph = new float[0];
    // 光の柱に沿う粒の位置と位相（0..1の乱数）
    private static float[] px = new float[0], pz = new float[0], ph = new float[0];
    // 風で流れた分の積算（水平のみ）
    private static double driftX, driftZ;

    private static AtmosphereEvents.GlowNightParams params() {
        return DesignData.atmosphere().glowNight();
    }

    /** 現在の強さ */
    public static float amount() { return amount; }
    /**
     * Values outside 0..2 are clamped, so 5 becomes 2 and -1 becomes 0.
     */
    public static void force(int v) { force = Math.max(0, Math.min(2, v)); }

    static void clear() {
        amount = 0f;
        sinceRain = Long.MAX_VALUE / 2;
        latched = Long.MIN_VALUE;
    }

    /** この dayTime を含む夜のID */
    static long nightIndex(long dayTime) {
        // The 12000 shift keeps the id steady across dayTime multiples of 24000: id 1 covers 12000
        // to 35999, so 13000 and 23999 both give 1 and 36000 gives 2; floorDiv keeps negative
        // times consistent.
        return Math.floorDiv(dayTime + 12000L, 24000L);
    }

    /**
     * 夜ごとのくじ（0..1）。同じ夜とシードなら常に同じ値を返す。
     */
    static float roll(long nightIndex, long seed) {
        // Mixes night id and seed into one 64-bit value with multiply and xor-shift steps; the top
        // 24 bits divided by 2^24 give a value from 0 up to but not including 1.
        long h = nightIndex * 0x9E3779B97F4A7C15L + seed * 0xC2B2AE3D27D4EB4FL + 0x51A7E5L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h = h ^ (h >>> 31);
        return (h >>> 40) / (float) (1 << 24);
    }

    /** 毎 tick：雨記録・夜判定・今夜のくじ・雲の切れ目・風による流れ */
    static void tick(ClientLevel level, LocalPlayer player) {
        var prm = params();

        // 雨が止んでからの時間
        float rainLevel = com.veltera.overgrownvegetation.sky.CloudSky.rawRain(level, 1f);
        // Anything above 0.2 counts as raining and restarts the count; the same 0.2 cut decides
        // eligibility and the natural target below.
        if (rainLevel > 0.2f) sinceRain = 0;
        else if (sinceRain < Long.MAX_VALUE / 2) sinceRain++;

        night = SunLight.sunDirection(level, 1f).f_82480_ < -0.02;

        long ni = nightIndex(level.m_46468_());
        float cov = CloudSky.coverage(level, 1f);
        // Rises from 0 to 1 as coverage goes from gapMin to gapMin + 0.08 and falls back to 0 from
        // gapMax to gapMax + 0.06, so both clear and overcast skies give no gaps; with gapMin 0.3,
        // coverage 0.34 sits half way up the ramp before smoothing.
        gaps = SunLight.smooth(Mth.m_14036_((cov - prm.gapMin()) / 0.08f, 0f, 1f))
                * (1f - SunLight.smooth(Mth.m_14036_((cov - prm.gapMax()) / 0.06f, 0f, 1f)));

        // 雨上がりの晴れた夜にだけ、一晩に一度くじを引く
        boolean eligible = sinceRain < (long) (prm.wetMinutes() * 1200f)
                && rainLevel < 0.2f;
        // wetMinutes is counted at 1200 ticks per minute, so 10 minutes allows 12000 ticks after
        // the rain stops. The roll runs only while this night isn't latched; because roll returns
        // the same value for the same night and seed, a failed roll keeps failing all night, and a
        // success stays latched until the night id changes.
        if (force == 0 && prm.enabled() && night && eligible && latched != ni
                && roll(ni, com.veltera.overgrownvegetation.sky.CloudField.seed()) < prm.chance()) {
            latched = ni;
        }

        // Force 1 shows the full effect on any night regardless of rain, force 2 turns it off, and
        // the natural case follows the cloud gaps only on the latched night while it isn't
        // raining.
        float target = switch (force) {
            case 1 -> night ? 1f : 0f;
            case 2 -> 0f;
            default -> (prm.enabled() && latched == ni && night && rainLevel < 0.2f) ? gaps : 0f;
        };
        // Each tick closes 1/rate of the remaining gap; fadeSeconds 5 gives rate 100, so each tick
        // moves 1% of the way, and the floor of 1 prevents overshoot.
        float rate = Math.max(1f, prm.fadeSeconds() * 20f);
        amount += (target - amount) / rate;
        // Snaps to exactly 0 so the render threshold and the drift update stop once a fade-out is
        // done.
        if (amount < 0.0005f && target == 0f) amount = 0f;

        // 足元がオーバーグロウン系のバイオームか（なめらか）
        boolean inForest = level.m_46805_(player.m_20183_())
                && ModBiomes.isOvergrownLike(level.m_204166_(player.m_20183_()));
        // Eases 2% per tick toward 1 at a loaded position inside an overgrown-like biome, and
        // toward 0 elsewhere.
        biome += ((inForest ? 1f : 0f) - biome) * 0.02f;

        // 風で粒を流す（水平のみ）
        if (amount > 0f) {
            // velocity writes the horizontal wind into w; the scaled values add to the drift that
            // shifts every mote's wrapped position.
            double[] w = new double[2];
            Wind.current().velocity(player.m_20185_(), player.m_20189_(), Atmosphere.time(0f), w);
            driftX += w[0] * 0.06;
            driftZ += w[1] * 0.06;
        }
    }

    private static float biome;

    /**
     * Arrays are refilled only when the wanted count changes, so a tier change reshuffles
     * positions while ordinary frames keep them stable.
     */
    private static void ensure(int n, int nPillars) {
        if (fx.length != n) {
            fx = fill(n); fz = fill(n); fh = fill(n); fph = fill(n);
        }
        if (px.length != nPillars) {
            px = fill(nPillars); pz = fill(nPillars); ph = fill(nPillars);
        }
    }

    private static float[] fill(int n) {
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = RANDOM.nextFloat();
        return a;
    }

    /**
     * The result lies in 0..range even for negative input, e.g. wrap(-1, 10) gives 9.
     */
    private static double wrap(double v, double range) {
        return v - Math.floor(v / range) * range;
    }

    /** 光る粒を描く */
    static void render(ClientLevel level, float partialTick, Vec3 cam, Vector3f right, Vector3f up) {
        var prm = params();
        // Takes whichever overgrown measure is larger, ForestPresence or the smoothed biome, and
        // reduces it underground; it scales the air motes only.
        float mv = Math.max(ForestPresence.overgrown(), biome)
                * (1f - ForestPresence.underground());
        if (amount <= 0.002f || mv <= 0.01f) return;

        // Tier is capped at 2, so counts and pillarCounts are indexed 0..2.
        int tier = Math.min(2, VisualQuality.atmosphereTier());
        ensure(prm.counts()[tier], prm.pillarCounts()[tier]);
        double t = Atmosphere.time(partialTick);
        float a = amount * mv * prm.brightness();
        float[] c0 = prm.color();
        float[] c1 = prm.color2();
        double box = prm.boxHalf() * 2.0;
        double depth = prm.heightBelow() + prm.heightAbove();
        double baseY = cam.f_82480_ - prm.heightBelow();
        // Total fall grows with t; each mote scales it by 0.7 to 1.3 from its phase so they don't
        // fall in step.
        double fall = prm.fallSpeed() / 20.0 * t;

        // --- 空気の粉：カメラ周りの箱の中を風で流れ、ゆっくり降りる ---
        for (int i = 0; i < fx.length; i++) {
            float ph = fph[i];
            // Wrapping relative to the box's low corner keeps each mote within camera ±boxHalf, so
            // a mote carried past one edge by drift or camera movement reappears at the other.
            double bx = cam.f_82479_ - prm.boxHalf() + wrap(fx[i] * box + driftX - (cam.f_82479_ - prm.boxHalf()), box);
            double bz = cam.f_82481_ - prm.boxHalf() + wrap(fz[i] * box + driftZ - (cam.f_82481_ - prm.boxHalf()), box);
            // Multiplying the random height by 7 spreads starting heights over several box depths
            // before they wrap into baseY..baseY + depth.
            double by = baseY + wrap(fh[i] * depth * 7.0 - fall * (0.7 + 0.6 * ph) - baseY, depth);
            double bl = t * (0.02 + 0.02 * ph) + ph * 6.283;
            bx += Math.sin(bl) * 0.6;
            bz += Math.cos(bl * 0.9) * 0.6;

            // 箱の縁のなじませ
            float half = Math.max((float) (Math.abs(bx - cam.f_82479_) / prm.boxHalf()),
                    (float) (Math.abs(bz - cam.f_82481_) / prm.boxHalf()));
            // Full strength inside 70% of the half width, fading to 0 at the box edge, so motes
            // wrapping across it don't pop in.
            float radA = 1f - SunLight.smooth(Mth.m_14036_((half - 0.7f) / 0.3f, 0f, 1f));
            float f = (float) ((by - baseY) / depth);
            // Fades in over the lowest 10% of the height range and out over the top 20%.
            float heightA = SunLight.smooth(Mth.m_14036_(f / 0.1f, 0f, 1f))
                    * (1f - SunLight.smooth(Mth.m_14036_((f - 0.8f) / 0.2f, 0f, 1f)));
            // ゆっくりの明滅（粒ごとに位相をずらす）
            float flick = 0.55f + 0.45f * Mth.m_14031_((float) (t * 0.05 + ph * 30.0));
            // 光の柱の幕の中では明るく
            float veil = 1f + 2f * com.veltera.overgrownvegetation.client.atmosphere.CrepuscularRays
                    .glowAt(bx, by, bz);
            // The 0.01 cut drops nearly invisible motes before any sprite is issued.
            float alpha = a * radA * heightA * flick * veil * 0.8f;
            if (alpha <= 0.01f) continue;

            float r = Mth.m_14179_(ph, c0[0], c1[0]);
            float g = Mth.m_14179_(ph, c0[1], c1[1]);
            float b = Mth.m_14179_(ph, c0[2], c1[2]);
            LifeSprites.dot(bx, by, bz, prm.size() * (0.7f + 0.6f * fh[i]), right, up, r, g, b, Math.min(1f, alpha));
            // Halos go only on even indices, halving the number of blob sprites.
            if (prm.haloSize() > 0f && (i & 1) == 0) {
                LifeSprites.blob(bx, by, bz, prm.haloSize(), 1f, right, up, r, g, b, Math.min(1f, alpha * 0.30f));
            }
        }

        // --- 月の柱：光の柱に沿って粒が昇る ---
        int nPillars = Math.min(prm.maxPillars(), com.veltera.overgrownvegetation.client.atmosphere
                .CrepuscularRays.beamCount());
        // Past this check px.length is non-zero, so n equals px.length.
        if (px.length == 0 || nPillars == 0) return;
        int n = Math.max(1, px.length);
        for (int bi = 0; bi < nPillars; bi++) {
            // axisAt fills AXIS at camera height; its x and z slots give the beam position for the
            // distance check, and the middle slot is kept as axU to scale the spread radius.
            com.veltera.overgrownvegetation.client.atmosphere.CrepuscularRays.axisAt(bi, cam.f_82480_, AXIS);
            double axX = AXIS[0], axZ = AXIS[2], axU = AXIS[1];
            double d = Math.hypot(axX - cam.f_82479_, axZ - cam.f_82481_);
            // 遠すぎる柱は描かない
            if (d > 220) continue;
            // 柱は地面の少し下から立つ
            double baseUp = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                    Mth.m_14107_(axX), Mth.m_14107_(axZ)) - 4.0;
            // Each column is 54 blocks tall; the fade below keeps full strength to 160 blocks and
            // reaches 0 at 220, where beams are skipped.
            double colH = 54.0;
            // 遠い柱ほど薄れる
            float far = 1f - SunLight.smooth(Mth.m_14036_((float) ((d - 160.0) / 60.0), 0f, 1f));

            for (int j = 0; j < n; j++) {
                float ph = GlowNight.ph[j];
                // 柱に沿って昇る
                double frac = wrap(pz[j] * colH * 5.0 + bi * 7.3 - fall * 0.6 * (0.7 + 0.6 * ph), colH);
                // Each mote wraps inside the column; the bi * 7.3 offset staggers motes of
                // different beams.
                double iy = baseUp + frac;
                // Reads the beam again at the mote's own height, so its x and z follow the beam
                // there.
                CrepuscularRays.axisAt(bi, iy, AXIS);
                // 柱の太さの中に散らす
                double spread = axU * 0.85 * Math.sqrt(px[j]);
                // The spread uses the square root of a uniform value so motes fill the disc area
                // evenly instead of bunching at the centre.
                double swirl = ph * 6.283 + t * 0.004;  // ゆっくり回る
                double ux = AXIS[0] + Math.cos(swirl) * spread;
                double uz = AXIS[2] + Math.sin(swirl) * spread;
                // 柱の上下でなじませる
                float uf = (float) (frac / colH);
                // Fades in over the lowest 8% of the column and out over the upper 40%.
                float heightA = SunLight.smooth(Mth.m_14036_(uf / 0.08f, 0f, 1f))
                        * (1f - SunLight.smooth(Mth.m_14036_((uf - 0.6f) / 0.4f, 0f, 1f)));
                float flick = 0.6f + 0.4f * Mth.m_14031_((float) (t * 0.06 + ph * 25.0 + bi));
                // 光の幕の中ほど明るい
                float vis = 0.2f + 2.5f
                        * com.veltera.overgrownvegetation.client.atmosphere.CrepuscularRays.glowAt(ux, iy, uz);
                // vis is capped at 1, so a bright beam can't push a mote past the base brightness.
                float alpha = amount * prm.brightness() * heightA * flick * far * Math.min(1f, vis);
                if (alpha <= 0.01f) continue;

                float r = Mth.m_14179_(ph, c0[0], c1[0]);
                float g = Mth.m_14179_(ph, c0[1], c1[1]);
                float b = Mth.m_14179_(ph, c0[2], c1[2]);
                // 遠ければ太る
                float size = (float) Math.max(prm.size() * 1.5, d * 0.0035);
                // Size grows with distance to stay visible: at 200 blocks it is at least 0.7.
                LifeSprites.dot(ux, iy, uz, size, right, up, r, g, b, Math.min(1f, alpha));
                if ((j & 1) == 0) {
                    LifeSprites.blob(ux, iy, uz, size * 6f, 1f, right, up, r, g, b, Math.min(1f, alpha * 0.30f));
                }
            }
        }
    }

    /**
     * Scratch buffer that axisAt writes into, reused for every beam and mote.
     */
    private static final double[] AXIS = new double[3];

    /**
     * Seconds since rain are sinceRain / 20; the roll shown is computed fresh for the current
     * night id, or for id 0 without a level.
     */
    public static String describe(ClientLevel level) {
        var prm = params();
        long nightIdx = level != null ? nightIndex(level.m_46468_()) : 0;
        return String.format(
                "\u5149\u308b\u80de\u5b50\u306e\u591c %.2f(%s)\u591c %s \u96e8\u4e0a\u304c\u308a %s \u96f2\u306e\u5207\u308c\u76ee %.2f \u4eca\u591c\u306e\u304f\u3058 %.2f / %.2f \u8d77\u304d\u305f\u591c %s \u6708\u306e\u67f1 %d \u672c",
                amount, force == 1 ? "\u5f37\u5236\u30aa\u30f3" : force == 2 ? "\u5f37\u5236\u30aa\u30d5" : "\u81ea\u7136",
                night, sinceRain < (long) (prm.wetMinutes() * 1200f) ? "" + sinceRain / 20 + " \u79d2\u524d\u306b\u6b62\u3093\u3060" : "\u3044\u3044\u3048",
                gaps, roll(nightIdx, com.veltera.overgrownvegetation.sky.CloudField.seed()),
                prm.chance(), latched == nightIdx ? "\u4eca\u591c" : "\u3044\u3044\u3048", CrepuscularRays.beamCount());
    }
}
