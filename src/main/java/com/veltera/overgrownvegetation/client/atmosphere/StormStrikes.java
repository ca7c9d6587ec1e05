/*
 * Client-side lightning: strike messages handed over through the WeatherClient listener fields
 * become a seeded jagged bolt shape, a delayed thunder sound, an optional sky flash and, for
 * forest hits, spores plus a fading ground glow. State lives in static lists shared by the event
 * handlers. accept fills STRIKES and THUNDERS, onClientTick ages strikes out and plays thunder
 * that is due, render draws STRIKES and NEST_BOLTS as camera-facing ribbons into one buffer, and
 * cloudFlash reports the currently lit bolts as light positions. nestBolt adds point-to-point
 * bolts that share the same brightness curve and ribbon drawing.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.network.CloudStrikePayload;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.registry.ModParticles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * サーバーからの落雷指令を受け取り、ここで:
 *
 *  - 雲底から落雷点までの稲妻の折れ線＋枝を生成し、カメラ追従リボンとして描く
 *  - 距離に応じた遅延つきの雷鳴を鳴らす（遠すぎるものは鳴らさない）
 *  - 近い落雷では画面フラッシュを出す
 *  - 雷の森への着弾ではスポアを噴き上げ、地表に発光円盤を残す
 *
 * 空を照らす cloudFlash も提供する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class StormStrikes {

    /** 雷の1生が見えている秒。短いほど「一瞬の稲妻」になる。 */
    private static final float LIFE = 0.55F;

    /** 雷の森の余燈が残る秒。 */
    private static final float GLOW_LIFE = 2.5F;
    /** この距離以内の落雷には画面フラッシュを足す（遠雷は音のみ）。 */
    private static final double SKY_FLASH_RANGE = 700.0;
    /** 雷鳴の可聴距離。 */
    private static final double THUNDER_RANGE = 1600.0;
    /** 雷鳴の打ち出し下限間隔（tick）。300 未満の近い雷は 25。 */
    private static final int THUNDER_GAP = 50;
    /** スポア噴出は近距離だけ。 */
    private static final double PUFF_RANGE = 200.0;
    /**
     * Drawing distance cap: a strike farther away than this is drawn pulled toward the camera
     * along its own direction so that it sits 380 blocks away; for example, one 760 blocks away is
     * drawn at half scale.
     */
    private static final double DRAW_AT = 380.0;

    private StormStrikes() {}

    /**
     * One received strike: its world column, its heights, the bolt polyline built once from seed,
     * and its arrival time, from which every age is measured.
     */
    private static final class Strike {
        double x, z;
        float top, hit;      // 雲底Y / 稲妻の終着Y
        /** 地表の高さ（未指定なら hit）。 */
        float ground;
        boolean forest;      // 雷の森に直撃 → 着弾スポア
        long seed;
        long startNanos;
        /**
         * Flat x, y, z triples, one per vertex; build always makes 13 of them.
         */
        float[] main;        // 主稲妻
        final List<float[]> branches = new ArrayList<>();
    }

    /**
     * Kept in arrival order, so index 0 is the oldest; accept drops it once there are more than
     * 24, and onClientTick drops entries older than GLOW_LIFE.
     */
    private static final List<Strike> STRIKES = new ArrayList<>();
    /**
     * Due times count ticks of the ticks counter, which stops while paused; the stored distance
     * later picks the gap and the loudness.
     */
    private static final List<long[]> THUNDERS = new ArrayList<>(); // {打ち出しtick, 距離m}
    /**
     * Advances only while a level and player exist and the game is not paused; logout does not
     * reset it.
     */
    private static long ticks;
    /**
     * Starts far in the past so the first thunder is never held back by the gap check.
     */
    private static long lastThunder = -1000L;
    private static boolean hooked;
    /**
     * Total strikes accepted since start, reported by describe.
     */
    private static int seen;

    private static void accept(CloudStrikePayload p) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        if (world == null || player == null) return;
        seen++;
        Strike s = new Strike();
        s.x = p.x();
        s.z = p.z();
        s.top = p.cloudBaseY();
        float sea = world.m_5736_();
        // Integer.MIN_VALUE marks a missing height: a missing hit falls back to the level's value
        // held in sea, and a missing ground then falls back to the hit.
        s.hit = p.hitY() == Integer.MIN_VALUE ? sea : p.hitY();
        s.ground = p.groundY() == Integer.MIN_VALUE ? s.hit : p.groundY();
        s.forest = p.forest() > 0.5F;
        s.seed = p.seed();
        s.startNanos = System.nanoTime();
        build(s);
        STRIKES.add(s);
        // Caps live strikes at 24 by dropping the oldest, on top of the time-based removal in
        // onClientTick.
        if (STRIKES.size() > 24) STRIKES.remove(0);

        // Horizontal distance only, from strike column to player; the height difference does not
        // count.
        double dx = s.x - player.m_20185_(), dz = s.z - player.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // 画面フラッシュ（近く、フラッシュ非表示の設定がオフの場合のみ）
        if (dist < SKY_FLASH_RANGE && !mc.f_91066_.m_231935_().m_231551_()) {
            world.m_6580_(2); // 空のフラッシュ
        }
        // 雷鳴は音速遅延つき、可聴内なら遠雷もキュー（距離比で時間をずらす）
        if (dist < THUNDER_RANGE) {
            // A delay of dist/17 ticks is about the speed of sound at 20 ticks a second: a strike
            // 340 blocks away is heard 20 ticks, one second, later.
            THUNDERS.add(new long[]{ticks + Math.round(dist / 17.0), Math.round(dist)});
        }
        // 雷の森の着弾 ―― 命中面の付近からスポアを噴き上げる。
        if (s.forest && dist < PUFF_RANGE && VisualQuality.fog()) {
            // Seeded with the raw strike seed, so the same strike always sprays the same pattern:
            // 36 spores in a 9 by 9 square around the column, from 2 below to 2 above the hit
            // height, rising at 0.25 to 0.6.
            Random pr = new Random(s.seed);
            for (int i = 0; i < 36; i++) {
                double px = s.x + (pr.nextDouble() - 0.5) * 9.0;
                double pz = s.z + (pr.nextDouble() - 0.5) * 9.0;
                double py = s.hit - 2.0 + pr.nextDouble() * 4.0;
                world.m_7106_(ModParticles.SPORE_JET.get(), px, py, pz,
                        (pr.nextDouble() - 0.5) * 0.08, 0.25 + pr.nextDouble() * 0.35,
                        (pr.nextDouble() - 0.5) * 0.08);
            }
        }
    }

    /**
     * Fills s.main and s.branches from the seed alone, so equal seeds give equal shapes; the seed
     * is mixed first so the shape does not reuse the spore burst's random sequence.
     */
    private static void build(Strike s) {
        Random r = new Random(s.seed * -7046029254386353131L + 7L);
        int segs = 12;
        // Height is at least 8 so that a hit at or above the cloud base still gives a downward
        // bolt; for example, top 200 and hit 64 give h 136, drift 9.52 and a point every 11.33
        // blocks.
        float h = Math.max(8f, s.top - s.hit);
        float drift = h * 0.07f;            // 横の曲がり
        s.main = new float[(segs + 1) * 3];
        // 雲底側の横ずれ（落雷点に向かって 0 に収束）
        double cx = (r.nextDouble() - 0.5) * drift * 2.0, cz = (r.nextDouble() - 0.5) * drift * 2.0;
        for (int i = 0; i <= segs; i++) {
            float t = i / (float) segs;
            // Jitter width is the full drift at the top and half of it near the bottom, and it is
            // zero on the last point, so the bolt always ends exactly at x, z.
            float jitterW = i == segs ? 0f : drift * (1f - t * 0.5f);
            s.main[i * 3] = (float) (s.x + cx * (1.0 - t) + (r.nextDouble() - 0.5) * jitterW);
            s.main[i * 3 + 1] = s.top - h * t;
            s.main[i * 3 + 2] = (float) (s.z + cz * (1.0 - t) + (r.nextDouble() - 0.5) * jitterW);
        }
        // 枝 (2〜3 本、途中から斜に短く分岐)
        int branches = 2 + r.nextInt(2);
        for (int b = 0; b < branches; b++) {
            // A branch starts at index 2 to 8 of the 13 points, never on the top two or the bottom
            // four; it takes 3 to 5 steps, giving 4 to 6 points.
            int from = 2 + r.nextInt(segs - 5);
            int len = 3 + r.nextInt(3);
            float[] br = new float[(len + 1) * 3];
            double ang = r.nextDouble() * Math.PI * 2;
            double px = s.main[from * 3], py = s.main[from * 3 + 1], pz = s.main[from * 3 + 2];
            for (int i = 0; i <= len; i++) {
                br[i * 3] = (float) px;
                br[i * 3 + 1] = (float) py;
                br[i * 3 + 2] = (float) pz;
                // Each step is 80 percent of a main segment's height, stretched to 50 to 110
                // percent sideways and 50 to 100 percent downward; the heading turns up to 0.45
                // radians per step.
                double step = h / segs * 0.8;
                px += Math.cos(ang) * step * (0.5 + r.nextDouble() * 0.6);
                pz += Math.sin(ang) * step * (0.5 + r.nextDouble() * 0.6);
                py -= step * (0.5 + r.nextDouble() * 0.5);
                ang += (r.nextDouble() - 0.5) * 0.9;
            }
            s.branches.add(br);
        }
    }

    /**
     * Installs the listeners once, clears all strikes and thunder while no level or player exists,
     * does nothing while paused, then expires strikes and plays thunder that is due.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The listeners are installed on the first client tick, so strikes arriving before that are
        // not received. A forest strike is taken as a cloud strike on the struck block, from the
        // cloud base the server's strikes use.
        if (!hooked) {
            WeatherClient.strikeListener = StormStrikes::accept;
            WeatherClient.lightningListener = p -> accept(new CloudStrikePayload(0L, p.pos().m_123341_() + 0.5,
                    p.pos().m_123343_() + 0.5, p.pos().m_123342_(), p.groundY(), 300, p.power(), p.pos().m_121878_()));
            hooked = true;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            STRIKES.clear();
            THUNDERS.clear();
            return;
        }
        if (mc.m_91104_()) return;
        ticks++;
        long now = System.nanoTime();
        // 余燈（雷の森）が消えるまで残す
        STRIKES.removeIf(s -> (now - s.startNanos) / 1e9 > GLOW_LIFE);
        Iterator<long[]> it = THUNDERS.iterator();
        while (it.hasNext()) {
            long[] t = it.next();
            // Entries not yet due stay queued; due ones are removed before the gap check, so a
            // thunder falling inside the gap is dropped rather than delayed.
            if (t[0] > ticks) continue;
            it.remove();
            // Thunder from under 300 blocks may follow the last one after 25 ticks; farther
            // thunder needs 50.
            long gap = t[1] < 300 ? 25 : THUNDER_GAP;
            if (ticks - lastThunder < gap) continue;
            lastThunder = ticks;
            // 近いほど大きく高く、遠雷は小さく低く鳴らす
            float closeness = 1f - Mth.m_14036_(t[1] / (float) THUNDER_RANGE, 0f, 1f);
            mc.f_91073_.m_7785_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                    SoundEvents.f_12090_, SoundSource.WEATHER,
                    0.25f + 2.75f * closeness * closeness, 0.55f + 0.35f * closeness, false);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        STRIKES.clear();
        THUNDERS.clear();
    }

    // --- 放電の稲妻 -------------------------------------------------------------

    /** 2点間を結ぶ放電の稲妻。 */
    private static final class NestBolt {
        float[] main;
        final List<float[]> branches = new ArrayList<>();
        long startNanos;
        float mx, my, mz;   // 両端の中点
    }
    private static final List<NestBolt> NEST_BOLTS = new ArrayList<>();

    /** 2点間を結ぶ放電の稲妻を追加する。形は seed から決まり、同時に残るのは最大 6 本。 */
    static void nestBolt(double x0, double y0, double z0, double x1, double y1, double z1, long seed) {
        // Inner points jitter up to 3 percent of the straight length either way (0.06 × 0.5), so
        // ends 50 blocks apart wobble ±1.5; the first and last points are never moved.
        Random r = new Random(seed);
        NestBolt bolt = new NestBolt();
        int segs = 14;
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double jitter = dist * 0.06;
        bolt.main = new float[(segs + 1) * 3];
        for (int i = 0; i <= segs; i++) {
            double t = i / (double) segs;
            double jy = i == 0 || i == segs ? 0 : jitter;
            bolt.main[i * 3]     = (float) (x0 + dx * t + (r.nextDouble() - 0.5) * jy);
            bolt.main[i * 3 + 1] = (float) (y0 + dy * t + (r.nextDouble() - 0.5) * jy);
            bolt.main[i * 3 + 2] = (float) (z0 + dz * t + (r.nextDouble() - 0.5) * jy);
        }
        int branches = 2 + r.nextInt(2);
        for (int b = 0; b < branches; b++) {
            // Branches start at index 2 to 10 of the 15 points, and drop less steeply than strike
            // branches, at 20 to 90 percent of a step.
            int from = 2 + r.nextInt(segs - 5);
            int len = 3 + r.nextInt(3);
            float[] br = new float[(len + 1) * 3];
            double px = bolt.main[from * 3], py = bolt.main[from * 3 + 1], pz = bolt.main[from * 3 + 2];
            double ang = r.nextDouble() * Math.PI * 2;
            double step = dist / segs * 0.8;
            for (int i = 0; i <= len; i++) {
                br[i * 3] = (float) px; br[i * 3 + 1] = (float) py; br[i * 3 + 2] = (float) pz;
                px += Math.cos(ang) * step * (0.5 + r.nextDouble() * 0.6);
                pz += Math.sin(ang) * step * (0.5 + r.nextDouble() * 0.6);
                py -= step * (0.2 + r.nextDouble() * 0.7);
                ang += (r.nextDouble() - 0.5) * 0.9;
            }
            bolt.branches.add(br);
        }
        bolt.mx = (float) ((x0 + x1) * 0.5);
        bolt.my = (float) ((y0 + y1) * 0.5);
        bolt.mz = (float) ((z0 + z1) * 0.5);
        bolt.startNanos = System.nanoTime();
        while (NEST_BOLTS.size() >= 6) NEST_BOLTS.remove(0);
        NEST_BOLTS.add(bolt);
    }

    /** 稲妻の age（秒）を点灯 0〜1 に写す。初撃 → 短い消灯 → 再点灯 → 残光。 */
    private static float boltLevel(float age) {
        // Worked curve: age 0 gives 1, 0.05 gives 0.5, 0.12 gives only the afterglow 0.25 × (1 −
        // 0.12/0.55) ≈ 0.195, 0.16 jumps to 0.85, 0.23 gives 0.425, and after 0.30 only the
        // afterglow remains, reaching 0 at LIFE.
        if (age < 0 || age > LIFE) return 0;
        float f = Math.max(0f, 1f - age / 0.10f);                       // 初撃
        float r = age > 0.16f ? Math.max(0f, 1f - (age - 0.16f) / 0.14f) * 0.85f : 0f; // 再点灯
        float e = Math.max(0f, 1f - age / LIFE) * 0.25f;                // 残光
        return Math.max(Math.max(f, r), e);
    }

    /** 点灯中の稲妻のうち新しい順で n 番目の、カメラ相対位置と光量を返す。
     *  足りない分は HorizonLightning に回す。 */
    public static float[] cloudFlash(int n, double cx, double cy, double cz) {
        // i counts lit bolts passed over, so n indexes one combined list: strikes newest first,
        // then nest bolts newest first; what is left goes to HorizonLightning as n − i. The result
        // is x, y, z relative to the given point plus intensity: 40 above cloud base at 1.6 ×
        // level for strikes, the midpoint at 6 × level for nest bolts.
        long now = System.nanoTime();
        int i = 0;
        for (int idx = STRIKES.size() - 1; idx >= 0; idx--) {
            Strike s = STRIKES.get(idx);
            float power = boltLevel((float) ((now - s.startNanos) / 1e9));
            if (power <= 0) continue;
            if (i++ == n) return new float[]{(float) (s.x - cx), (float) (s.top + 40.0 - cy),
                    (float) (s.z - cz), power * 1.6f};
        }
        for (int idx = NEST_BOLTS.size() - 1; idx >= 0; idx--) {
            NestBolt b = NEST_BOLTS.get(idx);
            float power = boltLevel((float) ((now - b.startNanos) / 1e9));
            if (power <= 0) continue;
            if (i++ == n) return new float[]{(float) (b.mx - cx), (float) (b.my - cy),
                    (float) (b.mz - cz), power * 6f};
        }
        return HorizonLightning.cloudFlash(n - i, cx, cy, cz);
    }

    // --- 描画 -----------------------------------------------------------------

    static void render(RenderLevelStageEvent event) {
        long now = System.nanoTime();
        // Nest bolts expire here at LIFE rather than in onClientTick, so their list shrinks only
        // when render runs.
        NEST_BOLTS.removeIf(b -> (now - b.startNanos) / 1e9 > LIFE);
        if (STRIKES.isEmpty() && NEST_BOLTS.isEmpty()) return;
        Vec3 cam = event.getCamera().m_90583_();
        Vector3f up = event.getCamera().m_253058_();
        long drawNanos = System.nanoTime();
        // Both loops write into the one consumer, which is flushed once at the end.
        MultiBufferSource.BufferSource buf = AddLight.buffers();
        VertexConsumer vc = buf.m_6299_(AddLight.renderType());

        for (Strike s : STRIKES) {
            float age = (float) ((drawNanos - s.startNanos) / 1e9);
            float power = boltLevel(age);
            double sdx = s.x - cam.f_82479_, sdz = s.z - cam.f_82481_;
            double dist = Math.sqrt(sdx * sdx + sdz * sdz);
            // 遠いものは DRAW_AT の距離まで縮めて描く
            float camScale = (float) Math.min(1.0, DRAW_AT / Math.max(dist, 1.0));
            if (power > 0.003f) {
                // Width grows with distance from a minimum of 0.35, then line scales it by
                // camScale, so a pulled-in bolt keeps its true-distance thickness: at 760 blocks
                // it is 2.66 wide, drawn as 1.33 at 380.
                float w = (float) Math.max(0.35, dist * 0.0035); // 遠いものは細らず見える太さ
                line(vc, s.main, cam, camScale, w, power, 1.0f);           // 芯
                line(vc, s.main, cam, camScale, w * 3.5f, power * 0.22f, 1.0f); // 外光
                for (float[] br : s.branches) {
                    line(vc, br, cam, camScale, w * 0.6f, power * 0.6f, 0.4f);
                }
            }
            // 雷の森の着弾光：命中面に広がり、時間とともに薄れる発光円盤。
            if (s.forest && age < GLOW_LIFE) {
                float ge = 1f - age / GLOW_LIFE;
                float strength = (float) Math.pow(ge, 1.6) * (0.55f + 0.45f * power);
                float radius = (float) Math.max(24.0, dist * 0.05) * (1f + 0.5f * age / GLOW_LIFE);
                float ox = (float) (sdx * camScale), oz = (float) (sdz * camScale);
                float oy = (float) ((s.hit - cam.f_82480_) * camScale);
                // A wide disc plus a smaller, brighter one at 45 percent of the radius.
                disc(vc, ox, oy, oz, radius * camScale, up, 0.675f, 0.89f, 0.1f, strength * 0.85f);
                disc(vc, ox, oy, oz, radius * camScale * 0.45f, up, 0.9f, 1.0f, 0.55f, strength * 0.6f);
            }
        }
        // 放電の稲妻 ―― 芯 + 外光をリボンで。
        for (NestBolt b : NEST_BOLTS) {
            float age = (float) ((drawNanos - b.startNanos) / 1e9);
            float power = boltLevel(age);
            if (power <= 0.003f) continue;
            double sdx = b.mx - cam.f_82479_, sdz = b.mz - cam.f_82481_;
            double dist = Math.sqrt(sdx * sdx + sdz * sdz);
            float camScale = (float) Math.min(1.0, DRAW_AT / Math.max(dist, 1.0));
            // Width is dist × 0.012, kept between 3 and 14.
            float w = (float) Mth.m_14008_(dist * 0.012, 3.0, 14.0);
            line(vc, b.main, cam, camScale, w, power, 0.6f);
            line(vc, b.main, cam, camScale, w * 2.6f, power * 0.22f, 0.6f);
            for (float[] br : b.branches) line(vc, br, cam, camScale, w * 0.6f, power * 0.7f, 0.3f);
        }
        buf.m_109912_(AddLight.renderType());
    }

    /** 折れ線をカメラ追従リボンに。fade = 終端での太さの倍率。 */
    private static void line(VertexConsumer vc, float[] pts, Vec3 cam, float s,
                             float width, float a, float fade) {
        // A polyline of n + 1 points gives n segments, each written as one quad of four vertices.
        int n = pts.length / 3 - 1;
        float r = 0.82f, g = 0.88f, b = 1.0f;
        for (int i = 0; i < n; i++) {
            float ax = (float) (pts[i * 3] - cam.f_82479_) * s;
            float ay = (float) (pts[i * 3 + 1] - cam.f_82480_) * s;
            float az = (float) (pts[i * 3 + 2] - cam.f_82481_) * s;
            float bx = (float) (pts[i * 3 + 3] - cam.f_82479_) * s;
            float by = (float) (pts[i * 3 + 4] - cam.f_82480_) * s;
            float bz = (float) (pts[i * 3 + 5] - cam.f_82481_) * s;
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            float mx = (ax + bx) * 0.5f, my = (ay + by) * 0.5f, mz = (az + bz) * 0.5f;
            // The offset is the cross product of the segment direction and its camera-relative
            // midpoint, so it is perpendicular to both the segment and the line of sight, and the
            // ribbon faces the camera.
            float ox = dy * mz - dz * my, oy = dz * mx - dx * mz, oz = dx * my - dy * mx;
            float ol = Mth.m_14116_(ox * ox + oy * oy + oz * oz);
            // A segment pointing straight at the camera has no usable side direction and is
            // skipped.
            if (ol < 1e-5f) continue;
            // Dividing by ol normalises the offset, and 0.5 puts half the width on each side;
            // width runs from full at the first point to fade times full at the last, for example
            // 0.4 for strike branches.
            float wa = width * s * Mth.m_14179_(i / (float) n, 1.0f, fade) * 0.5f / ol;
            float wb = width * s * Mth.m_14179_((i + 1) / (float) n, 1.0f, fade) * 0.5f / ol;
            vc.m_5483_(ax - ox * wa, ay - oy * wa, az - oz * wa).m_85950_(r, g, b, a).m_5752_();
            vc.m_5483_(ax + ox * wa, ay + oy * wa, az + oz * wa).m_85950_(r, g, b, a).m_5752_();
            vc.m_5483_(bx + ox * wb, by + oy * wb, bz + oz * wb).m_85950_(r, g, b, a).m_5752_();
            vc.m_5483_(bx - ox * wb, by - oy * wb, bz - oz * wb).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /** ビルボードの円盤（中央濃・縁0 の放射グラデ）。 */
    private static void disc(VertexConsumer vc, float cx, float cy, float cz, float rad,
                             Vector3f up, float r, float g, float b, float a) {
        // rt is horizontal and perpendicular to the horizontal part of up; when up has no
        // horizontal part, it falls back to the x axis.
        float[] rt = {-up.z(), up.x()};
        float rl = Mth.m_14116_(rt[0] * rt[0] + rt[1] * rt[1]);
        if (rl < 1e-4f) { rt[0] = 1; rt[1] = 0; rl = 1; }
        rt[0] /= rl; rt[1] /= rl;
        // The second axis is up × rt, so the disc lies perpendicular to up; for a camera held
        // level, it is a flat disc at the hit height.
        float ux = up.y() * rt[1], uy = up.z() * rt[0] - up.x() * rt[1], uz = -up.y() * rt[0];
        final int seg = 8;
        // Eight wedges of π/4 close the circle; each has the centre at alpha a and both rim points
        // at 0, which gives the radial fade.
        for (int i = 0; i < seg; i++) {
            double a0 = i * Math.PI / 4.0, a1 = (i + 1) * Math.PI / 4.0;
            float c0 = (float) Math.cos(a0) * rad, s0 = (float) Math.sin(a0) * rad;
            float c1 = (float) Math.cos(a1) * rad, s1 = (float) Math.sin(a1) * rad;
            vc.m_5483_(cx, cy, cz).m_85950_(r, g, b, a).m_5752_();
            vc.m_5483_(cx + rt[0] * c0 + ux * s0, cy + uy * s0, cz + rt[1] * c0 + uz * s0).m_85950_(r, g, b, 0f).m_5752_();
            vc.m_5483_(cx + rt[0] * c1 + ux * s1, cy + uy * s1, cz + rt[1] * c1 + uz * s1).m_85950_(r, g, b, 0f).m_5752_();
            // 四角形を閉じるため中心をもう一度
            vc.m_5483_(cx, cy, cz).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /**
     * One status line giving accepted strikes, live strikes and thunders still queued.
     */
    public static String describe() {
        return "雲の落雷 受け取った " + seen + " 回・いま " + STRIKES.size()
                + " 本・雷鳴の待ち " + THUNDERS.size();
    }
}
