/*
 * Collects nearby light blocks into glowing points and draws them as haloes inside dense fog. tick
 * runs on the client tick. It takes in a finished background scan, empties everything when fog
 * amount times the outdoor share is negligible, and otherwise starts a new scan at most once every
 * SCAN_TICKS, with only one scan running at a time. scan runs on ScanThread.EXECUTOR and returns a
 * fresh array, and halos is only ever replaced, never changed in place. render reads that array
 * and draws two fans per halo with disc into AddLight's buffer.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * 霧の中の明かり。周囲の洞窟灯りの発光点を別スレッドで走査し、
 * 近い順に束ねた光玉を霧の濃さに応じて円盤で描く。
 */
final class FogHalos {

    private static final int MAX = 40;             // 残す光玉の上限
    private static final double CLUSTER = 2.5;     // これより近い光玉は1玉に束ねる
    private static final int SCAN_TICKS = 40;      // 発光点の走査間隔（2秒）
    private static final int SCAN_MAX = 72;        // 走査半径の上限

    /** 昼・夜それぞれの明るさの倍率（夜の度合いで補間する）。 */
    private static final float DAY = 0.40f, NIGHT = 0.80f;

    /**
     * One drawable glow: the centre of its block, a base disc size, and the colour and strength of
     * its CaveLights kind.
     */
    private record Halo(double x, double y, double z, float radius, float r, float g, float b, float strength) {}

    /**
     * Written on the tick thread and read by render; each value is a new array, so one volatile
     * read gives a whole scan result.
     */
    private static volatile Halo[] halos = new Halo[0];
    private static CompletableFuture<Halo[]> scanning;
    /**
     * The large negative start makes tick - scannedAt exceed SCAN_TICKS at once, so the first
     * foggy tick scans immediately.
     */
    private static long scannedAt = -1_000_000L;

    /** 洞窟灯りの混ざり具合・地下度が大きいほど 0 に近づく外気の割合。 */
    private static float open() {
        // Example: a cave mix of 0.3 and an underground of 0.7 give 1 - 0.7 = 0.3, because only
        // the larger of the two counts.
        return 1.0f - Math.max(CaveLights.mix(), ForestPresence.underground());
    }

    static void tick(ClientLevel level, Vec3 cam, long tick) {
        // 走査が終わっていれば差し替える（空の結果も入れる）
        if (scanning != null && scanning.isDone()) {
            // A failed scan arrives here as null through exceptionally below, so the old halos
            // stay; an empty array from a successful scan does replace them.
            Halo[] done = scanning.getNow(null);
            scanning = null;
            if (done != null) halos = done;
        }
        // 霧がない時は走査もしない
        if (DenseFog.amount() * open() <= 0.01f) {
            if (halos.length > 0) halos = new Halo[0];
            // Resetting the timestamp lets a scan start on the first tick the fog returns, without
            // waiting out SCAN_TICKS.
            scannedAt = -1_000_000L;
            return;
        }
        // Example: a scan started at tick 100 allows the next one at tick 140, and only after the
        // earlier future has been collected.
        if (scanning != null || tick - scannedAt < SCAN_TICKS) return;
        scannedAt = tick;
        final int cx = Mth.m_14107_(cam.f_82479_), cy = Mth.m_14107_(cam.f_82480_), cz = Mth.m_14107_(cam.f_82481_);
        // 見通しが良い時ほど先の光まで拾う
        final int radius = Math.min(SCAN_MAX, Math.round(DesignData.atmosphere().denseFog().visibility() * 1.6f));
        // Radius example: visibility 30 gives 48 blocks; visibility 50 gives 80, capped to 72.
        // Errors are logged and turned into null so that tick keeps the previous halos.
        scanning = CompletableFuture.supplyAsync(() -> scan(level, cx, cy, cz, radius), ScanThread.EXECUTOR)
                .exceptionally(ex -> {
                    OvergrownVegetation.LOGGER.warn("霧の中の明かりを集められなかった", ex);
                    return null;
                });
    }

    /**
     * Forgets any running scan; its result is never adopted, because scanning no longer refers to
     * it.
     */
    static void clear() {
        halos = new Halo[0];
        scanning = null;
        scannedAt = -1_000_000L;
    }

    /** 発光点を走査して束ね、近い順に MAX 個へ絞る（ワーカースレッド）。 */
    private static Halo[] scan(ClientLevel level, int cx, int cy, int cz, int radius) {
        List<Halo> lamps = new ArrayList<>();
        int r2 = radius * radius;
        int sx0 = SectionPos.m_123171_(cx - radius), sx1 = SectionPos.m_123171_(cx + radius);
        int sz0 = SectionPos.m_123171_(cz - radius), sz1 = SectionPos.m_123171_(cz + radius);
        // The vertical section range is clamped to the level's own section range, which keeps the
        // sections[...] index below in bounds.
        int sy0 = Math.max(level.m_151560_(), SectionPos.m_123171_(cy - radius));
        int sy1 = Math.min(level.m_151561_() - 1, SectionPos.m_123171_(cy + radius));
        for (int scx = sx0; scx <= sx1; scx++) for (int scz = sz0; scz <= sz1; scz++) {
            LevelChunk chunk = level.m_7726_().m_62227_(scx, scz, false);
            if (chunk == null) continue;
            LevelChunkSection[] sections = chunk.m_7103_();
            for (int scy = sy0; scy <= sy1; scy++) {
                LevelChunkSection section = sections[level.m_151566_(scy)];
                // 空・光ブロック無しのセクションは即スキップ
                if (section == null || section.m_188008_()) continue;
                if (!section.m_63002_(s -> CaveLights.lookup(s) != null)) continue;
                int bx = SectionPos.m_123223_(scx), by = SectionPos.m_123223_(scy), bz = SectionPos.m_123223_(scz);
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    BlockState state = section.m_62982_(x, y, z);
                    CaveLights.Kind kind = CaveLights.lookup(state);
                    if (kind == null) continue;
                    int wx = bx + x, wy = by + y, wz = bz + z;
                    int dx = wx - cx, dy = wy - cy, dz = wz - cz;
                    // The section loops cover a box around the camera, and this test keeps only
                    // blocks inside the sphere, dropping the box corners.
                    if (dx * dx + dy * dy + dz * dz > r2) continue;
                    // このブロックは数が多いので4つに1つへ間引き、上に同じブロックが無いものだけ数える
                    if (state.m_60713_(Blocks.f_49991_)
                            && (Math.floorMod(wx * 7 + wz * 13 + wy * 3, 4) != 0
                            || (y < 15 && section.m_62982_(x, y + 1, z).m_60713_(Blocks.f_49991_)))) continue;
                    // Thinning above: a block of that type is kept only when (7wx + 13wz + 3wy)
                    // mod 4 is 0 and the block above it in the same section is different. For
                    // example, (0,0,0) stays, while (1,0,0) gives 7 mod 4 = 3 and is dropped. The
                    // top row, y = 15, skips the neighbour check. The glow size is a quarter of
                    // the kind's radius, limited to 0.9 to 3.0.
                    float lightR = Mth.m_14036_(kind.radius() * 0.25f, 0.9f, 3.0f);
                    lamps.add(new Halo(wx + 0.5, wy + 0.5, wz + 0.5, lightR, kind.r(), kind.g(), kind.b(), kind.strength()));
                }
            }
        }
        // 近い順に束ねながら上限まで残す
        lamps.sort(Comparator.comparingDouble(l -> sq(l.x - cx, l.y - cy, l.z - cz)));
        // Greedy clustering: lamps arrive nearest first, so each clump is kept as its lamp closest
        // to the camera. A later lamp within 2.5 blocks (squared 6.25) of any kept lamp is
        // dropped, and the loop stops at 40 kept.
        List<Halo> kept = new ArrayList<>(MAX);
        for (Halo lamp : lamps) {
            boolean clustered = false;
            for (Halo k : kept) if (sq(lamp.x - k.x, lamp.y - k.y, lamp.z - k.z) < CLUSTER * CLUSTER) { clustered = true; break; }
            if (!clustered) { kept.add(lamp); if (kept.size() >= MAX) break; }
        }
        return kept.toArray(new Halo[0]);
    }

    private static double sq(double x, double y, double z) { return x * x + y * y + z * z; }

    static void render(RenderLevelStageEvent event) {
        // The volatile field is read once, so a swap during the loop cannot mix two scan results.
        Halo[] list = halos;
        float amount = DenseFog.amount() * open();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (list.length == 0 || amount <= 0.01f || level == null) return;
        // 昼と夜で明るさの倍率を補間する
        amount *= Mth.m_14179_(SunLight.night(level, event.getPartialTick()), DAY, NIGHT);
        float hazeK = DenseFog.hazeK();
        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffer = AddLight.buffers();
        VertexConsumer vc = buffer.m_6299_(AddLight.renderType());
        for (Halo l : list) {
            double dx = l.x - cam.f_82479_, dy = l.y - cam.f_82480_, dz = l.z - cam.f_82481_;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Halos under half a block away are skipped, which also keeps the divisions by d below
            // well away from zero.
            if (d < 0.5) continue;
            // 遠いほど少し大きく、霧で減衰し、カメラに近すぎる玉は薄める
            float size = l.radius * (1.0f + (float) d * 0.02f);
            float fade = (float) Math.exp(-0.6 * hazeK * d);
            // near is 0 at d = 1 and reaches 1 at d = 1 + 1.2·size. Fade example: hazeK 0.1 at d =
            // 10 gives exp(-0.6) ≈ 0.55.
            float near = SunLight.smooth(Mth.m_14036_(((float) d - 1.0f) / (size * 1.2f), 0.0f, 1.0f));
            float alpha = amount * l.strength * fade * near;
            if (alpha <= 0.004f) continue;
            // 玉の手前（カメラ側）へ寄せて描き、寄せた分だけ縮める
            double pull = (d - Math.min(size, d * 0.5)) / d;
            float px = (float) (dx * pull), py = (float) (dy * pull), pz = (float) (dz * pull);
            // Example: radius 1 at d = 10 gives size 1.2 and pull (10 - 1.2) / 10 = 0.88, so the
            // disc sits 8.8 blocks out with a radius of about 1.06. At d = 1 the shift is capped
            // at d/2, giving a pull of 0.5.
            float rad = size * (float) pull;
            double nx = dx / d, ny = dy / d, nz = dz / d;
            // A wide, faint disc at 45% alpha, then a core at 40% of the radius with full alpha,
            // both facing the camera along n.
            disc(vc, px, py, pz, nx, ny, nz, rad, l.r, l.g, l.b, alpha * 0.45f);
            disc(vc, px, py, pz, nx, ny, nz, rad * 0.4f, l.r, l.g, l.b, alpha);
        }
        buffer.m_109912_(AddLight.renderType());
    }

    /** 法線 n に垂直な円盤を、中心が不透明で縁が透明になる扇として描く。 */
    private static void disc(VertexConsumer vc, float x, float y, float z, double nx, double ny, double nz,
            float radius, float r, float g, float b, float a) {
        // 法線に垂直な水平軸 u と、それに直交する v = n × u
        double ux = -nz, uz = nx;
        // u = (-nz, 0, nx) is horizontal and perpendicular to n. When n is nearly vertical its
        // length falls near zero, so the X axis is used instead.
        double len = Math.sqrt(ux * ux + uz * uz);
        if (len < 0.0001) { ux = 1.0; uz = 0.0; len = 1.0; }
        ux /= len;
        uz /= len;
        double vx = ny * uz, vy = nz * ux - nx * uz, vz = -ny * ux;
        final int segments = 16;
        for (int i = 0; i < segments; i++) {
            // The circle is cut into 16 slices of 2π/16 each. Each slice is a quad that starts and
            // ends at the centre, which collapses it into a triangle with an opaque centre and a
            // transparent rim, or 64 vertices per disc.
            double t0 = i * Math.PI * 2.0 / segments, t1 = (i + 1) * Math.PI * 2.0 / segments;
            float c0 = (float) Math.cos(t0) * radius, s0 = (float) Math.sin(t0) * radius;
            float c1 = (float) Math.cos(t1) * radius, s1 = (float) Math.sin(t1) * radius;
            // 中心を2回打つ四角形で扇の1枚を作る
            vc.m_5483_(x, y, z).m_85950_(r, g, b, a).m_5752_();
            vc.m_5483_((float) (x + ux * c0 + vx * s0), (float) (y + vy * s0), (float) (z + uz * c0 + vz * s0))
                    .m_85950_(r, g, b, 0.0f).m_5752_();
            vc.m_5483_((float) (x + ux * c1 + vx * s1), (float) (y + vy * s1), (float) (z + uz * c1 + vz * s1))
                    .m_85950_(r, g, b, 0.0f).m_5752_();
            vc.m_5483_(x, y, z).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /** 光玉の数と霧・外気の割合を言う。 */
    static String describe() {
        return String.format("霧の暈 %d 個(霧 %.2f・外 %.2f)", halos.length, DenseFog.amount(), open());
    }

    private FogHalos() {}
}
