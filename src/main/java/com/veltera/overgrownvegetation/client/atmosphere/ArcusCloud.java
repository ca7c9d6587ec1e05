/*
 * Tracks an arc-shaped cloud curtain at a storm's leading edge and builds its mesh. tick is called
 * with the previous and current pre values. It estimates the distance to the front edge (lead) and
 * how much of the curtain shows (present), then shrinks lead while the edge passes and fades and
 * resets the curtain. It fires one gust when the edge comes within 140. build turns parameter
 * values into a grid of columns and writes their faces into a shared VBO, rebuilding only when a
 * parameter changes, and all state is static and shared between these calls.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.WeatherLookEye;
import com.veltera.overgrownvegetation.sky.CloudField;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * 嵐の前縁に現れるアーク雲。前縁までの距離（lead）と出ている量（present）を
 * pre の推移から見積もって毎tick進め、前縁が近づいたら一度だけ突風を起こす。
 * 形は格子の柱の集まりとして VBO に組む。
 */
final class ArcusCloud {

    // 格子の一マスの大きさ（X・Z）と、下端の高さの刻み（Y）
    private static final int CELL_X = 24;
    private static final int CELL_Z = 12;
    private static final int CELL_Y = 4;

    /**
     * Created on the first build and reused; each rebuild uploads new mesh data into this same
     * buffer.
     */
    private static VertexBuffer vbo;
    // 今の VBO を作ったときの設定値（変わったら作り直す）
    private static float builtLength;
    private static float builtDepth;
    private static float builtBase;
    private static float builtThick;

    private ArcusCloud() {
    }

    /**
     * NaN means no curtain exists, so every check on it goes through Double.isNaN.
     */
    private static double lead = Double.NaN;
    /**
     * Copied from lead at the start of each tick, so it always holds the previous tick's value.
     */
    private static double prevLead = Double.NaN;
    // 幕が空を占める量（0〜1）
    private static float present;
    /**
     * Set to prevPre at the end of each tick and reset to 0 by clear.
     */
    private static float lastPre;
    /**
     * Limits forceGust to one call per curtain; only clear resets it.
     */
    private static boolean gusted;
    // 雲の流れる向き（風下ヨーに使う）
    private static float dirX = 1, dirZ;
    // NaN でない間は lead はこの値に固定され、present は 1 になる
    static double devLead = Double.NaN;
    // 前縁が通り過ぎ始めたら立つ。pre が落ち着くまで新しい幕を出さない
    private static boolean passing;
    // 作った幕の面数（デバッグ表示用）
    private static int builtQuads;

    static final boolean CLOUD_SHOWN = false;

    /** 状態をすべて捨てる。 */
    static void clear() {
        // passing and the drift direction are not reset here, so after a curtain fades, a new one
        // still waits until pre has settled low.
        lead = Double.NaN;
        prevLead = Double.NaN;
        present = 0;
        gusted = false;
        lastPre = 0;
    }

    static void tick(ClientLevel level, LocalPlayer player, float prevPre, float pre) {
        WeatherLookEye.Params p = WeatherLook.storm();
        // Saved before lead changes this tick.
        prevLead = lead;
        long t = level.m_46467_();
        // Drift direction is the change in the CloudField offsets over 20 ticks; when len is near
        // zero, the previous direction is kept.
        double dx = CloudField.offsetX(t + 20.0) - CloudField.offsetX(t);
        double dz = CloudField.offsetZ(t + 20.0) - CloudField.offsetZ(t);
        double len = Math.hypot(dx, dz);
        // 向きは幕が出ていない間だけ雲の流れに合わせる
        if (Double.isNaN(lead) && len > 1.0e-6) {
            dirX = (float) (dx / len);
            dirZ = (float) (dz / len);
        }

        // arcusFrom is the starting distance and arcusOverhead the pre value at which the edge is
        // overhead; speed spreads that distance over 1200*max ticks, e.g. distance 3000 and max
        // 0.5 give 5 per tick.
        float distance = p.f("arcusFrom");
        float max = p.f("arcusOverhead");
        // 1tick あたりに前縁が進む距離
        double speed = distance / (1200.0 * max);

        // A dev override pins the curtain fully visible and also blocks the gust below.
        if (!Double.isNaN(devLead)) {
            lead = devLead;
            present = 1;
        } else {
            // Before any weather data has been received, pre2 is 0, which makes rise false.
            float pre2 = WeatherClient.received() ? WeatherClient.preStorm() : 0.0f;
            // rise holds while pre is above 0.02, has not dropped by more than 0.01, and is still
            // below 0.5.
            boolean rise = prevPre > 0.02f && pre2 >= prevPre - 0.01f && pre < 0.5f;
            // 前回の pre から見積もった前縁までの距離
            double projected = distance * (1.0 - prevPre / max);

            // projected falls linearly from the full distance at prevPre 0 to 0 at prevPre equal
            // to max; a new curtain starts invisible and only while projected exceeds 40% of
            // distance, i.e. prevPre below 0.6*max.
            if (Double.isNaN(lead)) {
                if (rise && !passing && projected > distance * 0.4) {
                    lead = projected;
                    present = 0;
                }
            } else if (rise && !passing) {
                // 見積もりが遠ざかる方へは動かさない
                lead = Math.min(lead, lead + (projected - lead) * 0.2);
                present = Math.min(1, present + 0.01f);
            } else {
                // Any tick without rise enters the passing phase, where the edge moves by speed
                // every tick regardless of pre.
                passing = true;
                lead -= speed;
                // Fading starts once the edge is more than arcusDepth+500 behind, or pre is at
                // most 0.02 on both ticks; present then drops 0.01 per tick, and clear runs when
                // it reaches 0.
                if (lead < -(p.f("arcusDepth") + 500) || (prevPre <= 0.02f && pre <= 0.02f)) {
                    present -= 0.01f;
                    if (present <= 0) clear();
                } else {
                    present = Math.min(1, present + 0.01f);
                }
            }
            // With no curtain, passing is cleared only after pre has settled low. It is set while
            // pre is 0.5 or more or not rising, so no curtain starts in the middle of a storm.
            if (Double.isNaN(lead) && prevPre <= 0.02f && pre <= 0.02f) {
                passing = false;
            } else if (Double.isNaN(lead) && (pre >= 0.5f || !rise)) {
                passing = true;
            }
        }
        lastPre = prevPre;

        // Gusts at the player's x and z on the first tick the edge is within 140, only when
        // arcusGust exceeds 0.5 and no dev override is set.
        if (!Double.isNaN(lead) && !gusted && lead < 140.0 && p.f("arcusGust") > 0.5f && Double.isNaN(devLead)) {
            gusted = true;
            GustField.INSTANCE.forceGust(player.m_20185_(), player.m_20189_());
        }
    }

    private static void build(WeatherLookEye.Params p) {
        float length = p.f("arcusLength");
        float depth = p.f("arcusDepth");
        float base = p.f("arcusBase");
        float thick = p.f("arcusThick");
        // Exact float comparison against the last built values; any change rebuilds the whole
        // mesh.
        if (vbo != null && length == builtLength && depth == builtDepth && base == builtBase && thick == builtThick) return;
        builtLength = length;
        builtDepth = depth;
        builtBase = base;
        builtThick = thick;

        // At least 2 cells each way; e.g. length 600 and depth 120 give 25 by 10 cells.
        int nx = Math.max(2, Math.round(length / CELL_X));
        int nz = Math.max(2, Math.round(depth / CELL_Z));
        // Heights are indexed ix*nz+iz. A bottom of 1 with a top of 0 marks an empty column,
        // because top<=bot is the emptiness test here and in side.
        int[] bot = new int[nx * nz];
        int[] top = new int[nx * nz];
        final float cap = 154 * 2;
        for (int ix = 0; ix < nx; ix++) {
            // nu is the cell centre's fraction along the length, from 0 to 1.
            float nu = (ix + 0.5f) / nx;
            // 両端ほど弱く、中央で最も盛り上がる
            float idist = Math.min(nu, 1 - nu);
            float strength = SunLight.smooth(Mth.m_14036_(idist / 0.16f, 0, 1));
            float wave = 0.85f + 0.15f * Mth.m_14031_(nu * 23) * Mth.m_14031_(nu * 7.3f + 1.1f);
            // 手前側で柱を置かない列数（両端ほど多く、ゆらぎをつける）
            int start = Math.round((1 - strength) * nz * 0.45f + 1.5f + 1.5f * Mth.m_14031_(nu * 31)
                + 1.2f * Mth.m_14031_(nu * 11 + 2));
            for (int iz = 0; iz < nz; iz++) {
                int k = ix * nz + iz;
                bot[k] = 1;
                top[k] = 0;
                if (iz < start) continue;
                // nv runs from the first filled row to the back; max(1, ...) avoids dividing by
                // zero when start reaches nz.
                float nv = (iz - start + 0.5f) / Math.max(1, nz - start);

                float above = SunLight.smooth(Mth.m_14036_(nv * 1.1f, 0, 1));
                float capH = base + thick * 0.55f;
                float topH = capH + (Mth.m_14179_(above, capH + thick * 0.12f, cap) * 1f -
                    capH) * (0.35f + 0.65f * strength * wave)
                    + thick * 0.2f * (float) Math.sqrt(Mth.m_14036_(nv * 6, 0, 1));
                // 下端の凹凸
                float bumps = hash(ix, iz) * 14 * Mth.m_14036_(nv * 3 - 0.4f, 0, 1)
                    + 10 * Math.max(0, Mth.m_14031_(nu * 61 + iz * 0.9f)) * nv;
                float bottomH = capH - (capH - base) *
                    (float) Math.sqrt(Mth.m_14036_(nv * 5, 0, 1)) * strength
                    + bumps + (1 - strength) * thick * 0.4f + nv * nv * 26;
                // Bottoms snap to multiples of CELL_Y and tops to multiples of 12, so a bottom of
                // 99 becomes 100 and a top of 317 becomes 312.
                int b = Math.round(bottomH / CELL_Y) * CELL_Y;
                int t = Math.round(topH / 12.0f) * 12;

                // Columns thinner than one CELL_Y after snapping stay empty.
                if (t - b < CELL_Y) continue;
                bot[k] = b;
                top[k] = t;
            }
        }

        BufferBuilder bb = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int n = 0;
        // ox centres the grid on x = 0 along its length, while z starts at 0 and runs back to
        // nz*CELL_Z.
        float ox = -nx * CELL_X * 0.5f;
        for (int ix = 0; ix < nx; ix++) {
            for (int iz = 0; iz < nz; iz++) {
                int k = ix * nz + iz;
                if (top[k] <= bot[k]) continue;
                float x0 = ox + ix * CELL_X, x1 = x0 + CELL_X;
                float z0 = iz * CELL_Z, z1 = z0 + CELL_Z;
                // The colour channels carry data: red is a shade factor, green the row's depth
                // fraction and blue a per-cell hash.
                float depthFrac = (iz + 0.5f) / nz;
                float h = hash(ix * 7 + 3, iz * 5 + 1);
                int b = bot[k], t = top[k];
                // 天面と底面
                n += face(bb, x0, t, z0, x0, t, z1, x1, t, z1, x1, t, z0, 1, depthFrac, h);
                n += face(bb, x0, b, z0, x1, b, z0, x1, b, z1, x0, b, z1, 0, depthFrac, h);
                // 4側面
                n += side(bb, bot, top, nx, nz, ix, iz - 1, b, t, x1, z0, x0, z0, 0.78f, depthFrac, h);
                n += side(bb, bot, top, nx, nz, ix, iz + 1, b, t, x0, z1, x1, z1, 0.300f,depthFrac, h);
                n += side(bb, bot, top, nx, nz, ix - 1, iz, b, t, x0, z0, x0, z1, 0.55f, depthFrac, h);
                n += side(bb, bot, top, nx, nz, ix + 1, iz, b, t, x1, z1, x1, z0, 0.55f, depthFrac, h);
            }
        }
        // The VBO is created once; an upload happens only when the builder returned a mesh, and
        // builtQuads records the face count either way.
        BufferBuilder.RenderedBuffer mesh = bb.m_231168_();
        if (vbo == null) vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        if (mesh != null) {
            vbo.m_85921_();
            vbo.m_231221_(mesh);
            VertexBuffer.m_85931_();
        }
        builtQuads = n;
    }

    // 整数ハッシュの 0..1（表面の擬似ノイズに使う）
    private static float hash(int x, int z) {
        // Multiplications wrap in int range; the low 16 bits of the mixed value divided by 65535
        // give a result from 0 to 1.
        int ha = x * 374761393 + z * 668265263;
        ha = (ha ^ ha >>> 13) * 1274126177;
        return ((ha ^ ha >>> 16) & 0xFFFF) / 65535f;
    }

    private static int face(BufferBuilder bb, float x0, float y0, float z0,
                            float x1, float y1, float z1, float x2, float y2, float z2,
                            float x3, float y3, float z3, float r, float g, float b) {
        // Writes one quad as four vertices in the given order, each with colour (r, g, b) and
        // alpha 1; the return of 1 lets callers sum face counts.
        bb.m_5483_(x0, y0, z0).m_85950_(r, g, b, 1f).m_5752_();
        bb.m_5483_(x1, y1, z1).m_85950_(r, g, b, 1f).m_5752_();
        bb.m_5483_(x2, y2, z2).m_85950_(r, g, b, 1f).m_5752_();
        bb.m_5483_(x3, y3, z3).m_85950_(r, g, b, 1f).m_5752_();
        return 1;
    }

    /**
     * 側面の壁。隣の柱が空（範囲外も空とみなす）なら底から頂まで一面に立て、
     * 隣に柱があるときははみ出した上下の段差だけ立てる。下側の段差は暗くする。
     */
    private static int side(BufferBuilder bb, int[] bot, int[] top, int nx, int nz,
                            int ix, int iz, int b, int t,
                            float ax, float az, float bx, float bz,
                            float r, float g, float b2) {
        int ob, ot;
        // Neighbours outside the grid use the same empty marker as empty columns, so border
        // columns get full walls.
        if (ix < 0 || iz < 0 || ix >= nx || iz >= nz) {
            ob = 1;
            ot = 0; // 範囲外は空の柱
        } else {
            ob = bot[ix * nz + iz];
            ot = top[ix * nz + iz];
        }
        int n = 0;
        // Example: a column from 100 to 300 beside a neighbour from 150 to 250 gets an upper wall
        // from 250 to 300 and a darker lower wall from 100 to 150, while a neighbour from 100 to
        // 300 gives no wall.
        if (ot <= ob) {
            n += face(bb, ax, b, az, bx, b, bz, bx, t, bz, ax, t, az, r, g, b2);
        } else {
            if (t > ot) n += face(bb, ax, Math.max(b, ot), az, bx, Math.max(b, ot), bz, bx, t, bz, ax, t, az, r, g, b2);
            if (b < ob) n += face(bb, ax, b, az, bx, b, bz, bx, Math.min(t, ob), bz, ax, Math.min(t, ob), az, r * 0.6f, g, b2);
        }
        return n;
    }

    static void render(RenderLevelStageEvent event) {
    }

    /**
     * Yaw in degrees from the drift direction, which is fixed while a curtain exists; dirX 1 and
     * dirZ 0 give -90.
     */
    static double downwindYaw() {
        return Math.toDegrees(Math.atan2(-dirX, dirZ));
    }

    static String describe() {
        // lead prints as NaN while no curtain exists.
        return String.format("アーク雲 前の縁まで %.0f・出ている %.2f・面 %d・突風 %s", lead, present, builtQuads, gusted);
    }
}
