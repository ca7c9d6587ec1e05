package com.veltera.overgrownvegetation.entity.runner;

import com.veltera.overgrownvegetation.entity.Watched;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * 体の曲がり計算。
 *
 * <p>計算はサーバー、見た目はクライアント。サーバーが前後 4 つずつの曲がり（各 -127〜127°）を計算し、
 * 8 バイト（long）へ詰める。近くに見ている者がいない間は計算しない（{@link Watched}）。
 * クライアントはそれを受けて partialTick で補間するだけにする。</p>
 *
 * <h3>計算（サーバー・{@link #serverTick}）</h3>
 * <ul>
 *   <li><b>重み</b> — 前進している間だけ 0→1 へなめらかに上げ、止まると落とす。</li>
 *   <li><b>前側</b> — 経路に沿った弦の向きと体の前向きとの角度。</li>
 *   <li><b>後ろ側</b> — 歩いて来た軌跡（距離でサンプリング）に同じ計算を当てる。
 *       止まった時やテレポート時は軌跡を捨てる。</li>
 *   <li><b>関節</b> — 絶対値 70°、隣との差 35° に抑える。</li>
 *   <li><b>変化量</b> — 出力は旧値 ± 10°/tick に抑える。</li>
 * </ul>
 *
 * <h3>表示（クライアント・{@link #clientTick}/{@link #angles}）</h3>
 * <p>直前の値から受け取った値へ partialTick で補間する。</p>
 */
public final class BodyBend {

    // --- チューニング定数 ---

    /** 1 関節の曲がりの絶対上限（度）。 */
    static final float MAX_ABS = 70F;
    /** 隣り合う関節の差の上限（度）。 */
    static final float MAX_JOINT = 35F;
    /** 1 tick の変化量上限（度）。 */
    static final float MAX_STEP = 10F;
    /** これを超える角度（度）は後ろ向きとみなして 0 にする。 */
    static final float BEHIND = 100F;
    /** 1 tick にこれ以上動いたら軌跡を捨てる（テレポート対策）。 */
    static final double TELEPORT = 3.0;
    /** 重みの 1 tick あたりの増減。 */
    static final float WEIGHT_RATE = 0.08F;
    /** 歩行とみなす前進速度（block/tick）。 */
    static final double WALK_MIN = 0.02;
    /** 向きを求める弦の片側の長さ（block）。 */
    static final double CHORD = 0.7;
    /** 軌跡の点の間隔（block）。 */
    static final double TRAIL_STEP = 0.25;
    /** 軌跡の最大点数。 */
    static final int TRAIL_MAX = 48;

    /** 前側の付け根までの経路沿いの距離（block、4 点）。 */
    private final double[] front;
    /** 後ろ側の付け根までの軌跡沿いの距離（block、4 点）。 */
    private final double[] back;

    /** 軌跡（新しい順、index 0 が最新）。 */
    private final double[] trailX = new double[TRAIL_MAX];
    private final double[] trailZ = new double[TRAIL_MAX];
    /**
     * Only the first trailCount entries are valid, newest first; it ranges from 0 to TRAIL_MAX.
     */
    private int trailCount;

    /** 重み 0〜1（歩行度）。 */
    private float weight;
    /** 歩いていない tick 数。 */
    private int stillTicks;
    /** 前 tick の位置。 */
    private double lastX = Double.NaN, lastZ;
    /** 今の出力（前 4・後ろ 4、度）。 */
    private final float[] now = new float[8];
    /** 直前の出力。 */
    private final float[] prev = new float[8];
    /** 最後にセットしたパケット値。 */
    private long lastPacked;

    /** 開発用フック。システムプロパティ {@code ov.devbridge} が true の時だけ有効。 */
    private static final boolean DEV_HOOKS = Boolean.getBoolean("ov.devbridge");
    /** 開発用。{@link #serverTick} の累計所要時間（ns）。 */
    public static volatile long serverNanos;
    /** 開発用。{@link #serverTick} の呼び出し回数。 */
    public static volatile long serverCalls;

    public BodyBend(double[] front, double[] back) {
        // The arrays are kept as given, not copied, so later changes by the caller show up here.
        if (front.length != 4 || back.length != 4) throw new IllegalArgumentException("付け根は前 4・後ろ 4");
        this.front = front;
        this.back = back;
    }

    // --- サーバー計算 ---

    // サーバー tick で使う一時バッファ（使い回す）。
    private final double[] px = new double[10]; // [0] は自分の位置
    private final double[] pz = new double[10];
    /**
     * Room for every trail point plus the current position; px and pz hold the own position plus
     * at most 9 path nodes.
     */
    private final double[] bx = new double[1 + TRAIL_MAX]; // [0] は今の位置
    private final double[] bz = new double[1 + TRAIL_MAX];
    /** {@link #chordDir} の作業用。 */
    private final double[] pa = new double[2];
    private final double[] pb = new double[2];
    private final double[] dir = new double[2];
    private final float[] angles = new float[8];

    /** 近くに見ている者がいるか（20 tick ごとに確認）。 */
    private boolean watched = true;
    /**
     * Starts at 0, so the very first tick checks the watchers at once.
     */
    private int watchCheck;

    /** サーバー tick。計算した曲がりをパケット値（{@link #packed()}）として返す。 */
    public long serverTick(Mob boss, boolean hasIntent) {
        // 計測は DEV_HOOKS の時だけ。
        long t0 = DEV_HOOKS ? System.nanoTime() : 0L;
        double x = boss.m_20185_(), z = boss.m_20189_();

        // 20 tick ごとに近くに見ている者がいるか確かめる。
        boolean close = --watchCheck <= 0;
        if (close) { watchCheck = 20; watched = Watched.near(boss, 64.0); }
        // 見られていなければ計算せず、履歴を捨てて 0 を送る。
        if (!watched) {
            // lastX stays current while unwatched so the first watched tick does not see a jump
            // and treat it as a teleport.
            lastX = x; lastZ = z;
            trailCount = 0; weight = 0F;
            // Zero is set only on a change, so prev and now are not shifted again on every
            // unwatched tick.
            if (lastPacked != 0L) set(0L);
            return 0L;
        }

        float yaw = boss.m_146908_() * Mth.DEG_TO_RAD;
        // At yaw 0 forward is (0,1) and the side vector is (1,0); the angles below are measured
        // toward the side vector.
        double sx = -Mth.m_14031_(yaw), sz = Mth.m_14089_(yaw);   // 身体の前向き
        double cx = Mth.m_14089_(yaw), cz = Mth.m_14031_(yaw);    // 身体の横向き

        // 前 tick からの移動量。
        double mx = Double.isNaN(lastX) ? 0 : x - lastX;
        double mz = Double.isNaN(lastX) ? 0 : z - lastZ;
        double fwdSpeed = mx * sx + mz * sz;
        // 1 tick で大きく動いたらテレポートとみなす。
        boolean teleported = mx * mx + mz * mz > TELEPORT * TELEPORT;
        // Updated only after mx and mz are read; the NaN start value makes the first tick count as
        // no movement.
        lastX = x;
        lastZ = z;

        boolean walking = hasIntent && fwdSpeed > WALK_MIN;   // 前進が条件（後ずさりでは曲げない）
        stillTicks = walking ? 0 : stillTicks + 1;
        // Only a teleport zeroes the weight at once; otherwise it decays by 0.08 per tick, about
        // 13 ticks from 1 to 0.
        if (!walking || stillTicks > 20 || teleported) {
            if (teleported) weight = 0F;
            trailCount = 0;                // 歩いていない時やテレポート時は軌跡を捨てる
        }
        // 前の点から TRAIL_STEP 以上離れたら軌跡に足す（時間ではなく距離でサンプリング）。
        if (trailCount == 0 || sq(x - trailX[0]) + sq(z - trailZ[0]) >= TRAIL_STEP * TRAIL_STEP) {
            // Shifting drops the oldest point once all 48 are used; after a clear, the current
            // position becomes the first point.
            System.arraycopy(trailX, 0, trailX, 1, TRAIL_MAX - 1);
            System.arraycopy(trailZ, 0, trailZ, 1, TRAIL_MAX - 1);
            trailX[0] = x; trailZ[0] = z;
            trailCount = Math.min(TRAIL_MAX, trailCount + 1);
        }
        weight = Mth.m_14036_(weight + (walking ? WEIGHT_RATE : -WEIGHT_RATE), 0F, 1F);

        // 出力は 0 から作る。
        float[] out = this.angles;
        Arrays.fill(out, 0F);
        // At weight 0 the output stays zero, yet the ±10 clamp below still eases the old bend back
        // over several ticks.
        if (weight > 0F) {
        double bodyScale = boss.m_6134_();                         // 付け根の距離は拡大率を掛けて使う

        // 経路（[0] は自分の位置、以降はノードの中心付近）。
        Path path = boss.m_21573_().m_26570_();
        int pn = 1;
        px[0] = x; pz[0] = z;
        if (path != null && !path.m_77392_()) {
            for (int i = path.m_77399_(); i < path.m_77398_() && pn < px.length; i++, pn++) {
                Node n = path.m_77375_(i);
                // Node corner plus half the rounded width: width 0.6 gives (int)1.6 × 0.5 = 0.5,
                // width 2.5 gives (int)3.5 × 0.5 = 1.5.
                double f = (int) (boss.m_20205_() + 1.0F) * 0.5;
                px[pn] = n.f_77271_ + f; pz[pn] = n.f_77273_ + f;
            }
        }

        // 前側：経路に沿った弦の向きと体の前向きとの角度。
        for (int k = 0; k < 4; k++) {
            chordDir(px, pz, pn, front[k] * bodyScale, sx, sz, pa, pb, dir);
            // atan2(side, forward): 0 means straight ahead; anything past 100° counts as behind
            // and becomes 0.
            out[k] = (float) Math.toDegrees(Math.atan2(dir[0] * cx + dir[1] * cz, dir[0] * sx + dir[1] * sz));
            if (Math.abs(out[k]) > BEHIND) out[k] = 0F;
        }

        // 後ろ側：歩いて来た軌跡に同じ計算を当てる。今の位置を始点に含める。
        bx[0] = x; bz[0] = z;
        int bn = 1;
        // 今の位置と重なる点は捨てる。
        for (int i = 0; i < trailCount; i++) {
            // Points within 0.001 block of the current position would make a zero-length first
            // segment.
            if (sq(trailX[i] - x) + sq(trailZ[i] - z) < 1.0E-6) continue;
            bx[bn] = trailX[i]; bz[bn] = trailZ[i]; bn++;
        }
        for (int k = 0; k < 4; k++) {
            // The reversed forward vector is the fallback, so a trail too short to give a
            // direction yields 0.
            chordDir(bx, bz, bn, back[k] * bodyScale, -sx, -sz, pa, pb, dir);
            // 基準は体の後ろ向き。
            out[4 + k] = (float) Math.toDegrees(Math.atan2(dir[0] * cx + dir[1] * cz, -(dir[0] * sx + dir[1] * sz)));
            if (Math.abs(out[4 + k]) > BEHIND) out[4 + k] = 0F;
        }

        // 関節の差の上限。
        limit(out, 0);
        limit(out, 4);
        // 重みを掛ける。
        for (int i = 0; i < 8; i++) out[i] *= weight;
        }

        // 開発用：名前が bendtest で始まる個体は固定の角度にする。
        if (DEV_HOOKS && boss.m_8077_() && boss.m_7770_().getString().startsWith("bendtest")) out = new float[]{15,30,45,60,15,30,45,60};

        // 前 tick の値から ±{@link #MAX_STEP}° の範囲に抑える。
        for (int i = 0; i < 8; i++) out[i] = Mth.m_14036_(out[i], now[i] - MAX_STEP, now[i] + MAX_STEP);

        // Each axis is already within ±10 of now; e.g. now 20 with a target of 45 gives 30.
        long packed = pack(out);
        set(packed);
        if (DEV_HOOKS) { serverNanos += System.nanoTime() - t0; serverCalls++; }
        return packed;
    }

    private static double sq(double v) { return v * v; }

    /**
     * 点列上で距離 {@code dist} の前後 {@link #CHORD} の 2 点を結ぶ弦の向き（x,z の単位ベクトル）を
     * {@code out} へ返す。2 点が重なれば ({@code fx}, {@code fz}) を返す。
     */
    public static void chordDir(double[] px, double[] pz, int pn, double dist, double fx, double fz,
            double[] pa, double[] pb, double[] out) {
        // The start is clamped at 0; at dist 0.5 the chord runs from 0 to 1.2.
        pointAt(px, pz, pn, Math.max(0, dist - CHORD), fx, fz, pa);
        pointAt(px, pz, pn, dist + CHORD, fx, fz, pb);
        double tx = pb[0] - pa[0], tz = pb[1] - pa[1];
        double len = tx * tx + tz * tz;
        // A squared length under 1e-12 gives no usable direction.
        if (len < 1.0E-12) { out[0] = fx; out[1] = fz; }   // 2 点が重なれば既定の向き
        else { len = Math.sqrt(len); out[0] = tx / len; out[1] = tz / len; }
    }

    /** 点列を距離 {@code dist} まで進んだ点の座標を {@code out} へ返す。端を越えたら最後の区間の向きで外挿する
     *  （点が 1 つ以下なら ({@code fx}, {@code fz}) の向き）。 */
    static void pointAt(double[] xs, double[] zs, int n, double dist, double fx, double fz, double[] out) {
        double remaining = dist, fallbackX = fx, fallbackZ = fz;
        for (int i = 0; i + 1 < n; i++) {
            double dx = xs[i + 1] - xs[i], dz = zs[i + 1] - zs[i];
            double len = dx * dx + dz * dz;
            // Zero-length segments are skipped and do not change the fallback direction.
            if (len < 1.0E-12) continue;
            len = Math.sqrt(len);
            fallbackX = dx / len; fallbackZ = dz / len;
            if (remaining <= len) {
                out[0] = xs[i] + fallbackX * remaining; out[1] = zs[i] + fallbackZ * remaining;
                return;
            }
            remaining -= len;
        }
        // Past the end, the point extends along the last segment; with no points it starts at
        // (0,0).
        out[0] = n > 0 ? xs[n - 1] : 0; out[1] = n > 0 ? zs[n - 1] : 0;
        if (n <= 1) { fallbackX = fx; fallbackZ = fz; }   // 点が 1 つ以下なら既定の向き
        out[0] += fallbackX * remaining; out[1] += fallbackZ * remaining;
    }

    /** {@code start} から 4 点に、絶対値の上限と隣との差の上限を順に当てる。 */
    static void limit(float[] a, int start) {
        float prev = 0F;
        for (int i = start; i < start + 4; i++) {
            // Inputs 80,80,80,80 become 35,70,70,70: clamped to 70 first, then to within 35 of the
            // previous result.
            float v = Mth.m_14036_(Mth.m_14036_(a[i], -MAX_ABS, MAX_ABS), prev - MAX_JOINT, prev + MAX_JOINT);
            a[i] = v;
            prev = v;
        }
    }

    // --- パケット詰め（8 バイト = 8 軸 × int8）---

    /** 8 軸を各 1 バイト（-127〜127）に詰める。 */
    public static long pack(float[] angles) {
        long packed = 0L;
        for (int i = 0; i < 8; i++) {
            // Rounded, then clamped to -127..127; & 0xFF keeps only the low byte, so -1 is stored
            // as 0xFF.
            packed |= (long) (Mth.m_14045_(Math.round(angles[i]), -127, 127) & 0xFF) << (i * 8);
        }
        return packed;
    }

    /** {@code out[8]} へ展開する。 */
    static void unpack(long packed, float[] out) {
        for (int i = 0; i < 8; i++) {
            // The byte cast restores the sign: 0xFF becomes -1.
            out[i] = (byte) ((packed >> (i * 8)) & 0xFF);
        }
    }

    /** 値のセット（サーバー計算・クライアント受信どちらでも）。{@link #prev} ← 前の {@link #now}、{@link #now} ← 新値。 */
    private void set(long packed) {
        // prev is copied before unpacking, so interpolation runs from the previous output to the
        // new one.
        System.arraycopy(now, 0, prev, 0, 8);
        unpack(packed, now);
        lastPacked = packed;
    }

    // --- クライアント受け ---

    /** クライアントで受けた値をセットする。 */
    public void clientTick(long packed) {
        set(packed);
    }

    /** partialTick で {@link #prev} → {@link #now} を補間した角度を {@code out} へ出す。 */
    public void angles(float partialTick, float[] out) {
        // partialTick 0 gives prev and 1 gives now.
        for (int i = 0; i < 8; i++) out[i] = Mth.m_14179_(partialTick, prev[i], now[i]);
    }

    /** 直近のパケット値。 */
    public long packed() { return lastPacked; }

    /** 直前の出力に曲がりがあったか。 */
    public boolean wasBent() {
        // This reads prev, while bent() reads lastPacked, so the two can differ for one tick.
        for (float v : prev) if (v != 0F) return true;
        return false;
    }

    /** 今曲がっているか。 */
    public boolean bent() { return lastPacked != 0L; }
}
