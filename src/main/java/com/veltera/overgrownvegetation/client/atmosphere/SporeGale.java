/*
 * Shows a purely visual spore storm. tick sends a spawn chance to GustField when overgrowth is
 * above 0.15 and rain is below 0.2. It then takes the last spore gust in GustField's list as the
 * current storm, starts a leading band when that gust is newly seen, and eases the fog value
 * toward the storm's strength at the player. render and renderGlow fill the shared Frame F from
 * the current gust, then pass per-particle random arrays through place, which writes into the
 * shared POS buffer before each sprite call. All state is static, so frame must run before place,
 * and POS must be read right after each place call.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereEvents;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.sky.CloudSky;

import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 「胞子の嵐」を空気中に見せる。
 *
 * 森が茂っていて雨の少ないときに GustField へ胞子の渦の発生を頼み、
 * 吹いている渦に沿って胞子の粒と大玉を描き、プレイヤーの周りに霧をかける。
 * 嵐の前には進行方向に沿って走る前触れの帯を出す。
 *
 * すべて純描画。Minecraftのブロックに触らない。
 */
public final class SporeGale {

    /**
     * Seedless generator used only by fill, so particle offsets are reshuffled whenever an array
     * group is rebuilt.
     */
    private static final Random RANDOM = new Random();

    /**
     * Each public entry point reads the parameters once into a local and passes that object down
     * to the helpers.
     */
    private static AtmosphereEvents.GaleParams params() {
        return DesignData.atmosphere().gale();
    }

    // ---- 嵐そのもの: GustField から引き継ぐ ----
    private static GustField.Gust current;   // 今まさに吹いている嵐
    /**
     * Null when no band is running; set by startOmen and dropped by tick once the band has
     * travelled more than 260 along its direction.
     */
    private static Omen omen;                // 嵐の前触れの帯
    private static float fog;                // プレイヤーの周りの霧の濃さ
    /**
     * Storm strength at the player as a fraction of the gust's strength, capped at 1 and reset to
     * 0 every tick; only describe reads it.
     */
    private static float here;

    // ---- 描画 ----
    // 粒ごとの乱数（流路上の位置・横・高さ・位相）
    private static float[] moteAlong = new float[0];
    /**
     * Index i of the four mote arrays describes one particle; every value is drawn in [0,1) by
     * fill, and ensure keeps the lengths equal to the current tier's counts.
     */
    private static float[] moteSide = new float[0];
    private static float[] moteH = new float[0];
    private static float[] motePh = new float[0];
    /**
     * Same layout for the large puffs, sized from puffCounts.
     */
    private static float[] puffAlong = new float[0];
    private static float[] puffSide = new float[0];
    private static float[] puffH = new float[0];
    private static float[] puffPh = new float[0];

    private SporeGale() {}

    static void clear() {
        current = null;
        omen = null;
        fog = 0;
        here = 0;
        // Zero chance and zero bonus turn the spore condition off in GustField until the next tick
        // sends it again.
        GustField.INSTANCE.setSporeGale(0, 0);
    }

    /**
     * 胞子の嵐の発生条件を GustField へ送り、今吹いている嵐・前触れ・霧を更新する
     */
    static void tick(ClientLevel level, LocalPlayer player) {
        AtmosphereEvents.GaleParams p = params();
        // 森が茂っていて、雨がほとんど降っていないときだけ胞子の嵐が起こりうる
        boolean spore = p.enabled()
                && ForestPresence.overgrown() > 0.15f
                && CloudSky.rawRain(level, 1) < 0.2f;
        // The chance drops to 0 when the conditions fail, but strengthBonus is always forwarded.
        GustField.INSTANCE.setSporeGale(spore ? p.chance() : 0, p.strengthBonus());

        // 今吹いている嵐 = 胞子の渦のうち最後のもの
        GustField.Gust c = null;
        // Each match overwrites c, so the last spore gust in iteration order wins; c stays null
        // when there is none.
        for (GustField.Gust g : GustField.INSTANCE.gusts()) if (g.spore) c = g;
        double now = GustField.INSTANCE.now();

        // Reference comparison, so a band can start only once per distinct gust. If the gust
        // vanishes, current becomes null but a running band keeps going until it passes 260.
        if (c != current) {
            current = c;
            // 生まれたばかりの嵐にだけ前触れを出す
            if (current != null && now - current.born < 40) startOmen(current, player.m_20185_(), player.m_20189_(), p);
        }
        // 遠くまで進んだ前触れは消える
        if (omen != null && omen.along(now) > 260) omen = null;

        // 霧の濃さは「今いる場所」での嵐の強さで決まる
        float target = 0;
        here = 0;
        if (current != null && p.enabled()) {
            // Example: strength 0.3 at the player on a gust of strength 0.6 gives 0.5. The 0.05
            // floor keeps a weak gust from blowing up the ratio (0.03 / 0.05 = 0.6), and min caps
            // the result at 1.
            float local = (float) Math.min(1, current.at(player.m_20185_(), player.m_20189_(), now)
                    / Math.max(0.05, current.strength));
            here = local;
            target = local * p.fogDensity() * (1 - ForestPresence.underground());
        }
        // Rises by 5% of the gap per tick but falls four times slower. From 0 toward 0.4 the fog
        // becomes 0.02 after one tick; from 0.4 toward 0 it becomes 0.395.
        fog += (target - fog) * (target > fog ? 0.05f : 0.0125f);
    }

    // ---- 前触れ: 嵐の進む向きに沿って走る帯 ----
    private record Omen(double camX, double camZ, double dirX, double dirZ,
                double startAlong, double speedPerTick, double born, double halfWidth, float strength, float width) {
        /**
         * Position of the band's centre line along dirX/dirZ, measured from the camera point. It
         * starts negative and grows linearly with ticks since born.
         */
        double along(double now) {
            return startAlong + speedPerTick * (now - born);
        }
    }

    /**
     * Projects the camera's offset from the gust centre onto the gust direction and divides by
     * speed to get ticks until arrival. The result is 0 if the gust has already passed, and the
     * 0.01 floor avoids dividing by zero.
     */
    private static void startOmen(GustField.Gust next, double camX, double camZ, AtmosphereEvents.GaleParams p) {
        double now = GustField.INSTANCE.now();
        // 嵐がカメラの位置に届くまでの時間（tick）
        double along = Math.max(0.0, ((camX - next.centerX(now)) * next.dirX + (camZ - next.centerZ(now)) * next.dirZ)
                / Math.max(0.01, next.speed));
        // Divides omenSpeed by 20 to get the per-tick rate stored as speedPerTick.
        double v = p.omenSpeed() / 20.0;
        // 嵐の到達より omenLeadSeconds 秒前にカメラを通るようにする（最低 20 tick 後）
        double offset = Math.max(20.0, along - p.omenLeadSeconds() * 20.0);
        // The band is 2.2 times as wide as the gust's half width.
        omen = new Omen(camX, camZ, next.dirX, next.dirZ, -v * offset, v, now, next.halfWidth * 2.2,
                p.omenStrength(), p.omenWidth());
    }

    /** 霧の濃さ（tick で動かす） */
    static float fogK() {
        return fog;
    }

    /** 指定位置・時刻での前触れの強さ */
    static float omenAt(double x, double z, double now) {
        Omen o = omen;
        if (o == null) return 0;
        // Rotates the query point into band coordinates: q runs along the direction relative to
        // the moving centre line, and p runs sideways.
        double wx = x - o.camX, wz = z - o.camZ;
        double q = wx * o.dirX + wz * o.dirZ - o.along(now);   // 芯線に沿った位置
        double p = -wx * o.dirZ + wz * o.dirX;                 // 芯線から横へ測った距離
        double a = q / (o.width * 0.5);
        // Returns 0 beyond three half-lengths along the band (exp(-9) is negligible there) or 1.3
        // half widths to the side.
        if (a * a > 9 || Math.abs(p) > o.halfWidth * 1.3) return 0;
        // 帯の芯
        float core = (float) Math.exp(-a * a);
        // 横の縁で消える
        float pocket = 1 - SunLight.smooth(Mth.m_14036_((float) ((Math.abs(p) / o.halfWidth - 0.75) / 0.55), 0, 1));
        // ノイズでむらを付ける
        float drift = SunLight.smooth(Mth.m_14036_(
                (float) (valueNoise(q / 26.0, p / 30.0) - 0.25) / 0.45f, 0, 1));
        // 出始めはフェードイン
        float form = SunLight.smooth(Mth.m_14036_((float) ((now - o.born) / 40.0), 0, 1));
        // drift only modulates the value between 0.55 and 1 times, so noise never fully erases the
        // band; form ramps it in over its first 40 ticks.
        return o.strength * core * pocket * (0.55f + 0.45f * drift) * form;
    }

    /** 前触れがあるか */
    static boolean omenActive() {
        return omen != null;
    }

    /**
     * Interpolates lattice hash values at the four corners around (x, z), weighted by
     * smoothstep-shaped fractions, giving a value in [0,1).
     */
    private static float valueNoise(double x, double z) {
        int ix = Mth.m_14107_(x), iz = Mth.m_14107_(z);
        float fx = (float) (x - ix), fz = (float) (z - iz);
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        return Mth.m_14179_(fz,
                Mth.m_14179_(fx, hash(ix, iz), hash(ix + 1, iz)),
                Mth.m_14179_(fx, hash(ix, iz + 1), hash(ix + 1, iz + 1)));
    }

    /**
     * Mixes the integer pair and scales the low 24 bits into [0,1).
     */
    private static float hash(int x, int z) {
        int h = x * 374761393 + z * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777216f;
    }

    /**
     * Each group is rebuilt only when its length differs, so particles keep stable offsets from
     * frame to frame until the quality tier changes.
     */
    private static void ensure(int fineCount, int puffCount) {
        if (moteAlong.length != fineCount) {
            moteAlong = fill(fineCount); moteSide = fill(fineCount);
            moteH = fill(fineCount); motePh = fill(fineCount);
        }
        if (puffAlong.length != puffCount) {
            puffAlong = fill(puffCount); puffSide = fill(puffCount);
            puffH = fill(puffCount); puffPh = fill(puffCount);
        }
    }

    private static float[] fill(int n) {
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = RANDOM.nextFloat();
        return a;
    }

    // ---- フレーム: カメラを基準にした嵐の座標系 ----
    private static final class Frame {
        double cx, cz;        // 嵐の中心の現在位置
        /**
         * dx/dz is the gust's travel direction; camSide is the camera's signed sideways offset
         * from the gust's centre line.
         */
        double dx, dz, camSide;
        double camY;          // 吹く高さ
        double time, born;
        float grown;          // 嵐の育ち具合 0..1
        float len;            // 粒を撒く流路長
        /**
         * box is the half width of the sideways window around the camera; below/above set the
         * vertical band; lag scales how fast particles cycle along the path.
         */
        float box, below, above, lag;
        double halfWidth;
        double lenAhead;      // 前端の長さ
        double lenBehind;     // 尾の長さ
        float inside;         // カメラが周りの地表より下にいるほど 1 に近づく
    }

    /**
     * The single instance is overwritten by every frame call, so place uses whichever frame ran
     * last.
     */
    private static final Frame F = new Frame();

    /** 今フレームの嵐の座標系を F に詰める。嵐が育っていなければ false */
    private static boolean frame(ClientLevel level, Vec3 cam, float pt, AtmosphereEvents.GaleParams p) {
        GustField.Gust g = current;
        if (g == null || !p.enabled()) return false;
        double now = Atmosphere.time(pt);
        F.time = now;
        double cx = g.centerX(now), cz = g.centerZ(now);
        double dx = g.dirX, dz = g.dirZ;
        F.cx = cx; F.cz = cz; F.dx = dx; F.dz = dz;
        // Dot product of the camera offset with the perpendicular (-dz, dx).
        F.camSide = -(cam.f_82479_ - cx) * dz + (cam.f_82481_ - cz) * dx;
        // 周りの地表の最高点から吹く高さの上限を決める
        int ceilY = Integer.MIN_VALUE;
        // Samples a 3x3 grid 12 blocks apart around the camera and keeps the highest
        // MOTION_BLOCKING height.
        for (int ox = -1; ox <= 1; ox++)
            for (int oz = -1; oz <= 1; oz++)
                ceilY = Math.max(ceilY, level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        Mth.m_14107_(cam.f_82479_) + ox * 12, Mth.m_14107_(cam.f_82481_) + oz * 12));
        // Caps the blowing height at the ceiling plus heightBelow.
        F.camY = Math.min(cam.f_82480_, ceilY + p.heightBelow());
        // Grows from 0 once the camera is 2 below ceilY, over the next 6 blocks. Example: 5 below
        // the ceiling gives (5 - 2) / 6 = 0.5 before smoothing.
        F.inside = SunLight.smooth(Mth.m_14036_((float) ((ceilY - cam.f_82480_ - 2.0) / 6.0), 0, 1));
        F.born = g.born;
        F.grown = (float) (g.grownStrength(now) / Math.max(0.05, g.strength));
        F.box = p.boxHalf();
        F.below = p.heightBelow();
        F.above = p.heightAbove();
        F.lag = p.lag() / 20f;
        F.halfWidth = g.halfWidth;
        F.lenAhead = g.lenAhead;
        F.lenBehind = g.lenBehind;
        // 流路長: 粒はこの長さの流路をなぞる
        F.len = (float) ((g.lenAhead + g.lenBehind) * 2.5);
        // F is filled even when this returns false; callers stop there.
        return F.grown > 0.01f;
    }

    // 粒を「流路上の位置」で配置する: x=0 が芯線、+が前方。
    private static final double[] POS = new double[4]; // x y z alpha

    /**
     * 粒の位置と濃さを POS に書く
     *
     * @param along 流路上の位置 0..1
     * @param side  横の位置 0..1
     * @param hFrac 高さ 0..1
     * @param ph    位相 0..1
     */
    private static void place(float along, float side, float hFrac, float ph, boolean puff) {
        // 流路を前へ流しつつ、前端を越えた粒は後端から出直す
        double q = Math.floor((1.0 - along) * F.len * 1000.0 + F.lag * (F.time - F.born) * 1000.0);
        // Works in thousandths so floorMod can run on longs. As time grows, q rises and z falls,
        // and a particle passing the rear wraps to the front. Example: lenAhead 10, lenBehind 6
        // gives len 40 and z in (-15, 25].
        double z = F.lenAhead * 2.5 - Math.floorMod((long) q, Math.max(1L, Math.round(F.len * 1000.0))) / 1000.0;
        // 横: カメラの周りの箱の中だけ
        double a = F.box * 2.0;
        // Wraps side*a into a window of width 2*box centred on camSide, so motes surround the
        // camera wherever it sits across the gust.
        double side3 = F.camSide + (Math.floorMod((long) Math.floor((side * a - F.camSide) * 100), Math.round(a * 100)) / 100.0 - F.box);
        // 縦: 吹く高さの前後だけ
        double ch = F.below + F.above;
        // Same wrapping vertically, into the range from camY - below up to camY + above.
        double y = F.camY - F.below + Math.floorMod((long) Math.floor((hFrac * ch
                - (F.camY - F.below)) * 100), Math.max(1L, Math.round(ch * 100))) / 100.0;

        // 時間と位相で揺らす
        double t = F.time * 0.05 + ph * 6.283;
        double amp = puff ? 1.6 : 0.7;
        double ox = z + Math.sin(t) * amp;
        double oz = side3 + Math.cos(t * 0.8) * amp;
        // Adds extra lift behind the centre, growing with distance relative to lenBehind.
        double oy = y + Math.sin(t * 1.3 + ph * 3.0) * amp * 0.6 + Math.max(0, -ox / Math.max(1, F.lenBehind)) * 0.6;

        // Uses separate stretch factors ahead of and behind the centre; s is a Gaussian falloff
        // around the gust centre.
        double nx = ox / (ox > 0 ? F.lenAhead * 1.6 : F.lenBehind * 1.6);
        double nz = oz / (F.halfWidth * 1.2);
        float s = (float) Math.exp(-(nx * nx + nz * nz));
        // 横の箱の縁で消える
        float fs = 1 - SunLight.smooth(Mth.m_14036_(
                (float) ((Math.abs(oz - F.camSide) / F.box - 0.7) / 0.3), 0, 1));
        // 縦の上下の端で消える
        float rel = (float) ((oy - (F.camY - F.below)) / ch);
        // Fades over the bottom 12% and top 15% of the vertical band.
        float fhh = SunLight.smooth(Mth.m_14036_(rel / 0.12f, 0, 1))
                * (1 - SunLight.smooth(Mth.m_14036_((rel - 0.85f) / 0.15f, 0, 1)));

        // Rotates back to world space with forward (dx, dz) and side (-dz, dx).
        POS[0] = F.cx + F.dx * ox - F.dz * oz;
        POS[1] = oy;
        POS[2] = F.cz + F.dz * ox + F.dx * oz;
        POS[3] = s * fs * fhh * F.grown;
    }

    /**
     * Uses the larger of daylight and 0.35 times moonlight, floored at 0.12, and lowered by up to
     * 25% by openCover.
     */
    private static float light(ClientLevel level, float pt) {
        float d = Math.max(SunLight.daylight(level, SunLight.sunDirection(level, pt), pt), SunLight.moonLight(level, pt, 0.3f) * 0.35f);
        return Math.max(0.12f, d) * (1 - 0.25f * ForestPresence.openCover());
    }

    static void render(ClientLevel level, float pt, Vec3 cam, Vector3f right, Vector3f up) {
        AtmosphereEvents.GaleParams p = params();
        // Reset before frame, so describe shows 0 when no storm is drawn.
        drawnMotes = 0; drawnPuffs = 0;
        if (!frame(level, cam, pt, p)) return;
        // The tier is capped at 2 so it can index the counts arrays.
        int tier = Math.min(2, VisualQuality.atmosphereTier());
        ensure(p.counts()[tier], p.puffCounts()[tier]);

        float lt = light(level, pt);

        // 地下では薄くする
        float a = 1 - ForestPresence.underground();
        float[] tint = p.color();
        float r = tint[0] * lt, g = tint[1] * lt, b = tint[2] * lt;

        // 大玉: 地表より下にいるときは数と濃さを変え、カメラに近いものは消す
        int nBig = Math.round(puffAlong.length * Mth.m_14179_(F.inside, 1f, p.insidePuffCount()));
        float wA = Mth.m_14179_(F.inside, 1f, p.insidePuffAlpha());
        float wR = Mth.m_14179_(F.inside, 3f, 6f);
        for (int i = 0; i < nBig; i++) {
            place(puffAlong[i], puffSide[i], puffH[i], puffPh[i], true);
            double dx = POS[0] - cam.f_82479_, dy = POS[1] - cam.f_82480_, dz = POS[2] - cam.f_82481_;
            // Computed from distance minus wR over a 10-block span, so puffs near the camera are
            // suppressed.
            float fade = SunLight.smooth(Mth.m_14036_((float) ((Math.sqrt(dx * dx + dy * dy + dz * dz) - wR) / 10.0), 0, 1));
            float alpha = (float) POS[3] * p.puffAlpha() * wA * a * fade;
            if (alpha <= 0.003f) continue;
            float sz = p.puffSize() * (0.7f + 0.6f * puffPh[i]); // 0.7..1.3 倍
            LifeSprites.blob(POS[0], POS[1], POS[2], sz, 0.7f, right, up, r, g, b, alpha);
            drawnPuffs++;
        }

        // 小塵
        for (int i = 0; i < moteAlong.length; i++) {
            place(moteAlong[i], moteSide[i], moteH[i], motePh[i], false);
            float alpha = (float) POS[3] * p.alpha() * a;
            // Motes use a higher cutoff (0.01) than puffs (0.003).
            if (alpha <= 0.01f) continue;
            float sz = p.size() * (0.7f + 0.6f * moteH[i]);
            float shade = 0.8f + 0.4f * motePh[i]; // 個体差は明度の0.8..1.2だけ
            LifeSprites.dot(POS[0], POS[1], POS[2], sz, right, up, r * shade, g * shade, b * shade, alpha);
            drawnMotes++;
        }
    }

    /** 光芒の当たる所で、胞子が光って見える */
    static void renderGlow(ClientLevel level, float pt, Vec3 cam, Vector3f right, Vector3f up) {
        AtmosphereEvents.GaleParams p = params();
        // Skipped when glow is nonpositive or at tier 2 and above; frame only runs after the lit
        // check.
        if (p.glow() <= 0 || VisualQuality.atmosphereTier() >= 2) return;
        if (!CrepuscularRays.lit() || !frame(level, cam, pt, p)) return;
        int tier = Math.min(2, VisualQuality.atmosphereTier());
        // Repeated because renderGlow may run without render having sized the arrays.
        ensure(p.counts()[tier], p.puffCounts()[tier]);
        float[] tint = p.glowColor();
        float a = p.glow() * (1 - ForestPresence.underground());
        for (int i = 0; i < moteAlong.length; i++) {
            place(moteAlong[i], moteSide[i], moteH[i], motePh[i], false);
            // Skips weak motes before the glowAt query.
            if (POS[3] < 0.02) continue;
            float lit = CrepuscularRays.glowAt(POS[0], POS[1], POS[2]);
            float alpha = (float) POS[3] * lit * a;
            if (alpha <= 0.01f) continue;
            // Each mote's flicker is offset by motePh * 40.
            float pls = 0.8f + 0.2f * Mth.m_14031_((float) (F.time * 0.21 + motePh[i] * 40));
            LifeSprites.dot(POS[0], POS[1], POS[2], p.size() * 1.6f, right, up,
                    tint[0], tint[1], tint[2], Math.min(1f, alpha * pls));
        }
        // 大玉も光らせる
        for (int i = 0; i < puffAlong.length; i++) {
            // Every puff is drawn here, not just nBig, with no near-camera fade and 1.5 times
            // puffAlpha.
            place(puffAlong[i], puffSide[i], puffH[i], puffPh[i], true);
            float lit = CrepuscularRays.glowAt(POS[0], POS[1], POS[2]);
            float alpha = (float) POS[3] * lit * a * p.puffAlpha() * 1.5f;
            if (alpha <= 0.003f) continue;
            LifeSprites.blob(POS[0], POS[1], POS[2], p.puffSize() * (0.7f + 0.6f * puffPh[i]), 0.7f,
                    right, up, tint[0], tint[1], tint[2], alpha);
        }
    }

    static boolean active() {
        return current != null;
    }

    /** 抽選を待たずに胞子の嵐を起こす */
    public static void force(double pdx, double pdz) {
        // Requests a gust from GustField right away instead of waiting for the chance roll.
        GustField.INSTANCE.forceGust(pdx, pdz, true);
    }

    /**
     * The point counts come from the most recent render call.
     */
    public static String describe() {
        GustField.Gust g = current;
        return String.format("胞子の風 %s カメラの所 %.2f 霧 +%.4f 描いた点 %d 雲 %d 前触れ %s",
                g != null ? "吹いている" : "なし", here, fog, drawnMotes, drawnPuffs,
                omen != null ? "走っている" : "なし");
    }

    private static int drawnMotes;
    private static int drawnPuffs;
}
