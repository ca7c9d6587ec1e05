/*
 * Computes and syncs how far the body bends, as eight signed angles in whole degrees. serverTick
 * projects a chord along the current path for the four front stations and along a breadcrumb trail
 * of past positions for the four rear stations, then clamps, fades and packs the angles into one
 * long. Both server and client feed that long through set, which shifts the angles into prev/now
 * so angles() can interpolate between ticks. bendParts then uses now to rotate and move part
 * offsets onto the bent bone chain that chain() builds.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.entity.runner.BodyBend;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * ファルキムネスの胴の曲がり。
 *  - 上半身(4箇所)=進行方向(パス)へ張った弦の折れ
 *  - 下半身(4箇所)=移動の履歴点へ張った弦の折れ
 * 全部で胴8箇所の角を1つのlongに詰めて同期する。
 */
public final class FalcimnesBend {

    public static final OvergrownNodeEvaluator.LongBody LONG_BODY =
            new OvergrownNodeEvaluator.LongBody(2.0F, 1.0F, 0.6F, 1.5F);


    // ---- 骨の並び(station: 前方距離) ----
    /** 上半身4箇所のstation(前方への距離) */
    static final double[] FRONT = {1.474, 3.28, 4.453, 5.428};
    /** 腕の付け根の位置 */
    static final double FRONT_BONE = 2.798;
    /** 下半身4箇所のstation(後方への距離、正の値) */
    static final double[] BACK = {0.328, 2.284, 3.206, 4.084};
    /** 各節の絶対角の上限 */
    static final float MAX_ABS = 70f;
    /** 隣の節との角差の上限 */
    static final float MAX_JOINT = 35f;
    /** 1tickの最大変化角 */
    static final float MAX_STEP = 10f;
    /** これを超える角は後ろ向きとみなして捨てる */
    static final float BEHIND = 100f;
    /** 1tickの移動がこの距離を超えたら瞬間移動とみなし履歴を張り直す */
    static final double TELEPORT = 3.0;
    static final float WEIGHT_RATE = 0.08f; // 1tickあたりの重みの増減
    /**
     * Forward movement per tick, projected on the facing, must exceed this for the tick to count
     * as walking; backing up gives a negative projection and never counts.
     */
    static final double WALK_MIN = 0.02;

    // ---- 下半身の履歴追従 ----
    static final double CHORD = 0.7;
    static final double TRAIL_STEP = 0.25;
    static final int TRAIL_MAX = 48; // 48点×0.25=約12ブロック

    /**
     * Trail points, newest at index 0; each new point shifts the rest back one slot, so once 48
     * are held the oldest drops off.
     */
    private final double[] trailX = new double[TRAIL_MAX], trailZ = new double[TRAIL_MAX];
    private int trailCount;
    private float weight;
    private int stillTicks;
    /**
     * NaN marks "no previous position", so the first tick sees zero movement instead of a jump
     * from the origin.
     */
    private double lastX = Double.NaN, lastZ;

    /** 同期した角(クライアント補間用)。index0-3=上半身,4-7=下半身 */
    private final float[] now = new float[8], prev = new float[8];
    /**
     * The value most recently passed to set; 0 means straight, and bendParts and bent() use it to
     * skip work.
     */
    private long lastPacked;

    // ---- 開発フック(計測・強制曲げ) ----
    // -Dov.devbridge=true の時だけ有効。
    private static final boolean DEV_HOOKS = Boolean.getBoolean("ov.devbridge");
    /**
     * Running totals of serverTick's time in nanoseconds and its call count, added to only when
     * DEV_HOOKS is on.
     */
    public static volatile long serverNanos, serverCalls;

    // ---- 作業バッファ(サーバーのみ) ----
    private final double[] px = new double[10], pz = new double[10]; // [0]=自身+パスノード
    /**
     * Sized 49 so it holds the current position plus all 48 trail points.
     */
    private final double[] bx = new double[49], bz = new double[49]; // [0]=自身+履歴
    private final double[] pa = new double[2], pb = new double[2], dir = new double[2];
    private final float[] angles = new float[8];
    private boolean watched = true;
    private int watchCheck;
    private int[] partStations; // 部位→station(MIN=変形なし)。初回呼び出しで名前から解決

    /** サーバー毎tick。8箇所の角を詰めた値を返す。 */
    long serverTick(FalcimnesEntity e) {
        long t0 = DEV_HOOKS ? System.nanoTime() : 0L;
        double x = e.m_20185_(), z = e.m_20189_();
        // プレイヤー近傍の判定は20tickごとにだけ更新
        if (--watchCheck <= 0) { watchCheck = 20; watched = Watched.near(e, 64.0); }
        // The unwatched path returns before the ±MAX_STEP easing, so the angles drop straight to
        // 0; set(0) runs only when the last value was non-zero, so prev and now stop shifting
        // after that.
        if (!watched) {
            // 誰も見ていない時は曲げずに0を送る(履歴も捨てる)
            lastX = x; lastZ = z; trailCount = 0; weight = 0;
            if (lastPacked != 0) set(0);
            return 0;
        }
        float yr = e.m_146908_() * (float) (Math.PI / 180);
        // Facing unit vector: yaw 0 gives (0, 1), yaw 90° gives (-1, 0).
        double fwx = -Mth.m_14031_(yr), fwz = Mth.m_14089_(yr);
        // (perpX, perpZ) = (cos, sin) is perpendicular to the facing (fwx, fwz) = (-sin, cos). Their
        // dot product is 0.
        double perpX = Mth.m_14089_(yr), perpZ = Mth.m_14031_(yr);
        double dx = Double.isNaN(lastX) ? 0 : x - lastX, dz = Double.isNaN(lastX) ? 0 : z - lastZ;
        double fwd = dx * fwx + dz * fwz;
        // Compared squared: more than 3 blocks in one tick counts as a teleport.
        boolean teleport = dx * dx + dz * dz > TELEPORT * TELEPORT;
        lastX = x; lastZ = z;
        // 通常行動で前進している時だけ曲げる(特殊行動・死亡・騎乗・水中は除く)
        boolean normal = e.getAction() == 0 && !e.m_21224_() && !e.m_20159_() && !e.m_20069_();
        boolean moving = normal && fwd > WALK_MIN;
        stillTicks = moving ? 0 : stillTicks + 1;
        // stillTicks > 20 means 21 ticks in a row without walking before the trail is dropped; a
        // teleport also zeroes weight so the bend fades back in from straight.
        if (!normal || stillTicks > 20 || teleport) {
            if (teleport) weight = 0;
            trailCount = 0;  // 停止が続いたら履歴を捨てる/瞬間移動は張り直し
        }
        // 履歴点の更新(前の点から0.25以上離れたら新しく打つ)
        double tdx = x - trailX[0], tdz = z - trailZ[0];
        // Compared squared, so a new point needs at least 0.25 blocks from the newest one; an
        // empty trail always takes the current position.
        if (trailCount == 0 || tdx * tdx + tdz * tdz >= 0.25 * 0.25) {
            System.arraycopy(trailX, 0, trailX, 1, TRAIL_MAX - 1);
            System.arraycopy(trailZ, 0, trailZ, 1, TRAIL_MAX - 1);
            trailX[0] = x; trailZ[0] = z;
            trailCount = Math.min(TRAIL_MAX, trailCount + 1);
        }
        // Weight moves 0.08 per tick within 0 to 1, so it takes 13 ticks of walking to reach full
        // bend and 13 still ticks to fade out.
        weight = Mth.m_14036_(weight + (moving ? WEIGHT_RATE : -WEIGHT_RATE), 0, 1);

        float[] angles = this.angles;
        Arrays.fill(angles, 0f);
        if (weight > 0) {
            // The station distances in FRONT and BACK are multiplied by s before the chords are
            // laid.
            double s = e.m_6134_();
            // パス: [0]=自身 → 残りのノード
            Path path = e.m_21573_().m_26570_();
            int pn = 1;
            px[0] = x;
            pz[0] = z;
            if (path != null && !path.m_77392_()) {
                // Centres node coordinates: a width of 2.0 gives (int) 3.0 * 0.5 = 1.5.
                double off = (int) (e.m_20205_() + 1f) * 0.5;
                // Starts at the path's current node index and stops once px is full, so at most 9
                // nodes follow the entity's own position.
                for (int i = path.m_77399_(); i < path.m_77398_() && pn < px.length; i++, pn++) {
                    Node n = path.m_77375_(i);
                    px[pn] = n.f_77271_ + off;
                    pz[pn] = n.f_77273_ + off;
                }
            }
            // 上半身4箇所: 進行方向の弦の折れ
            for (int i = 0; i < 4; i++) {
                BodyBend.chordDir(px, pz, pn, FRONT[i] * s, fwx, fwz, pa, pb, dir);
                // Signed angle of the chord direction from the facing: a chord straight ahead
                // gives 0 and one along (perpX, perpZ) gives +90.
                angles[i] = (float) Math.toDegrees(Math.atan2(
                        dir[0] * perpX + dir[1] * perpZ, dir[0] * fwx + dir[1] * fwz));
                if (Math.abs(angles[i]) > BEHIND) angles[i] = 0; // ±100超は採らない
            }
            // 下半身4箇所: 履歴点そのものをたどる
            bx[0] = x;
            bz[0] = z;
            int bn = 1;
            for (int i = 0; i < trailCount; i++) {
                double ex = trailX[i] - x, ez = trailZ[i] - z;
                // Trail points within 0.001 blocks (1e-6 squared) of the current position are
                // skipped, since bx[0] already holds that position.
                if (ex * ex + ez * ez < 1e-6) continue;
                bx[bn] = trailX[i];
                bz[bn] = trailZ[i];
                bn++;
            }
            for (int i = 0; i < 4; i++) {
                // 尻尾側なので進行の逆方向へ弦を張る
                BodyBend.chordDir(bx, bz, bn, BACK[i] * s, -fwx, -fwz, pa, pb, dir);
                // 尻尾側は進行の逆向きを基準に角を測る
                angles[4 + i] = (float) Math.toDegrees(Math.atan2(
                        dir[0] * perpX + dir[1] * perpZ, -(dir[0] * fwx + dir[1] * fwz)));
                if (Math.abs(angles[4 + i]) > BEHIND) angles[4 + i] = 0;
            }
            // Each half is limited on its own, starting from a neighbour angle of 0.
            limit(angles, 0);
            limit(angles, 4);
            // Scaling by weight fades the bend in while walking starts and out after it stops.
            for (int i = 0; i < 8; i++) angles[i] *= weight;
        }
        if (DEV_HOOKS && e.m_8077_() && e.m_7770_().getString().startsWith("bendtest")) {
            // 開発用: 名前が"bendtest"で始まる個体は全stationを固定値で曲げる
            angles = new float[]{15, 30, 45, 60, 15, 30, 45, 60};
        }
        // 前tickの値から±MAX_STEPまでに抑える
        for (int i = 0; i < 8; i++) angles[i] = Mth.m_14036_(angles[i], now[i] - MAX_STEP, now[i] + MAX_STEP);
        // The clamp above uses now, which holds the whole degrees from the last unpack, so each
        // station moves at most 10° from what was last synced.
        long packed = pack(angles);
        set(packed);
        if (DEV_HOOKS) { serverNanos += System.nanoTime() - t0; serverCalls++; }
        return packed;
    }

    /**
     * Clamps each angle to ±70, then to within ±35 of the previous clamped one. Example {60, -20}:
     * 60 becomes 35, then -20 is held to [0, 70] and becomes 0.
     */
    static void limit(float[] a, int off) {
        float prev = 0;
        for (int i = off; i < off + 4; i++) {
            float v = Mth.m_14036_(a[i], -MAX_ABS, MAX_ABS);
            a[i] = prev = Mth.m_14036_(v, prev - MAX_JOINT, prev + MAX_JOINT);
        }
    }

    // ---- パケット・補間 ----
    public static long pack(float[] a) {
        long r = 0;
        // Each angle is rounded, clamped to ±127 and stored as one byte at bits i*8; -5 is stored
        // as 0xFB.
        for (int i = 0; i < 8; i++) r |= (long) (Mth.m_14045_(Math.round(a[i]), -127, 127) & 0xFF) << (i * 8);
        return r;
    }

    static void unpack(long p, float[] a) {
        // The cast to byte sign-extends, so 0xFB reads back as -5.
        for (int i = 0; i < 8; i++) a[i] = (byte) (int) ((p >> (i * 8)) & 0xFF);
    }

    /**
     * now is copied into prev before it is overwritten, so angles() always blends the last two
     * synced values.
     */
    private void set(long packed) {
        System.arraycopy(now, 0, prev, 0, 8);
        unpack(packed, now);
        lastPacked = packed;
    }

    public void clientTick(long packed) {
        set(packed);
    }

    /** 部分tickで補間した8箇所の角。 */
    public void angles(float pt, float[] out) {
        // pt runs from 0 (prev) to 1 (now).
        for (int i = 0; i < 8; i++) out[i] = Mth.m_14179_(pt, prev[i], now[i]);
    }

    /** 同期データへ出す値 */
    public long packed() { return lastPacked; }

    /** 直前まで何かしら曲げていたか */
    public boolean wasBent() { for (float v : prev) if (v != 0) return true; return false; }

    /** 今曲げているか */
    public boolean bent() { return lastPacked != 0; }

    /** 部位名→骨station。-1=腕(首の根元に従う)、MIN_VALUE=変形しない */
    static int stationOf(String name) {
        // The result indexes now: 0-3 are front stations, 4-7 rear ones; no name maps to 2, 5 or
        // 7.
        return switch (name) {
            case "head" -> 3;
            case "neck_b" -> 1;
            case "neck_a" -> 0;
            case "arm_l", "arm_r", "blade_l", "blade_r" -> -1;
            case "abdomen_a" -> 4;
            case "abdomen_b" -> 6;
            default -> Integer.MIN_VALUE;
        };
    }

    /** 部位の変位をstationの角だけ回し、曲がった骨の位置へ移して書き出す。 */
    public void bendParts(double[] src, double[] dst, String[] names) {
        // The cached mapping is rebuilt only when the number of names changes.
        if (partStations == null || partStations.length != names.length) {
            partStations = new int[names.length];
            for (int i = 0; i < names.length; i++) partStations[i] = stationOf(names[i]);
        }
        // Every part is copied first; only the first two values of each triple can change below,
        // and unbent or MIN_VALUE parts keep their source offsets.
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
        if (lastPacked == 0) return; // 曲げていない時はそのまま
        double[][] front = chain(now, 0, FRONT, true);
        double[][] back = chain(now, 4, BACK, false);
        for (int i = 0; i < names.length; i++) {
            int st = partStations[i];
            if (st == Integer.MIN_VALUE) continue;
            double ox, oz, ang, base;
            if (st == -1) {
                // 腕: 最初の骨からFRONT_BONEの位置に置き、最初の2箇所の角を内挿して回す
                double t = (FRONT_BONE - FRONT[0]) / (FRONT[1] - FRONT[0]);
                double r = java.lang.Math.toRadians(now[0]);
                ox = front[0][0] + java.lang.Math.cos(r) * (FRONT_BONE - FRONT[0]);
                oz = front[0][1] + java.lang.Math.sin(r) * (FRONT_BONE - FRONT[0]);
                // The arm angle is blended between the first two front angles by that fraction.
                ang = Mth.m_14139_(t, now[0], now[1]);
                base = FRONT_BONE;
            } else if (st < 4) {
                ox = front[st][0];
                oz = front[st][1];
                ang = now[st];
                base = FRONT[st];
            } else {
                ox = back[st - 4][0];
                oz = back[st - 4][1];
                ang = now[st];
                // Rear stations sit at negative distances along the body axis.
                base = -BACK[st - 4]; // 骨の向きを後方へ反転
            }
            // Rear angles are negated to match chain(), where the rear chain extends toward
            // negative x.
            double a = java.lang.Math.toRadians(st >= 4 ? -ang : ang);
            // lx is the part's distance along the body from its station; ly is its sideways
            // offset.
            double lx = src[i * 3] - base, ly = src[i * 3 + 1];
            double cos = java.lang.Math.cos(a), sin = java.lang.Math.sin(a);
            // Rotates (lx, ly) by the station angle and moves it onto the bent bone point.
            dst[i * 3] = ox + lx * cos - ly * sin;
            dst[i * 3 + 1] = oz + lx * sin + ly * cos;
        }
    }

    /** 骨4点の位置(根元からの距離に沿って各角で折る) */
    static double[][] chain(float[] a, int off, double[] bodies, boolean front) {
        double[][] p = new double[4][];
        // The first point stays on the straight axis, at +bodies[0] for the front and -bodies[0]
        // for the rear.
        double x = front ? bodies[0] : -bodies[0], z = 0;
        p[0] = new double[]{x, z};
        for (int i = 1; i < 4; i++) {
            // Segment i is turned by the angle of station i-1, so the fourth angle of each half
            // never moves a point; it only turns the parts of that station in bendParts.
            double r = java.lang.Math.toRadians(a[off + i - 1]);
            double len = bodies[i] - bodies[i - 1];
            if (front) {
                x += java.lang.Math.cos(r) * len;
                z += java.lang.Math.sin(r) * len;
            } else {
                // With all angles 0 the rear points are (-0.328, 0), (-2.284, 0) and so on.
                x -= java.lang.Math.cos(r) * len; // 尻尾側へのびる
                z += java.lang.Math.sin(r) * len;
            }
            p[i] = new double[]{x, z};
        }
        return p;
    }

}
