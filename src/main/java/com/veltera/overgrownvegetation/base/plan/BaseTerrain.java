/*
 * Models terrain as a 35×35 lattice of samples, one every 8 blocks over -136..136 on both axes.
 * Each sample holds a ground height and a surface height, and a surface above ground marks water.
 * The constructor smooths max(ground, surface) into the design surface, which design interpolates
 * bilinearly at any point. pad caches one height per plot derived from design, and pinPad can
 * override it. target combines those pads with design into a graded ground height that changes by
 * at most one per block near plots.
 */
package com.veltera.overgrownvegetation.base.plan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 敷地の地形モデル。STEP 間隔の標本点ごとに地面とサーフェス(水面)の高さを持ち、
 * max(地面, 水面) を平滑化した設計面 D(x,z) を標本点間の双線形補間で与える。
 */
public final class BaseTerrain {

    /** 標本間隔。 */
    public static final int STEP = 8;
    /**
     * Half-width of the sampled square.
     */
    public static final int EXTENT = 136;
    /** 標本グリッドの一片の点数。 */
    public static final int N = EXTENT * 2 / STEP + 1;   // 35
    /**
     * World coordinate of sample index 0; sample i lies at -136 + 8i.
     */
    private static final int ORIGIN = -EXTENT;
    /** 区画からこの距離以内は敷き高さへ馴染ませる傾斜区域。 */
    public static final int SLOPE_REACH = 6;

    private final short[] ground;   // 標本の地面標高
    private final short[] surface;  // 標本のサーフェス高 = max(地面, 水面)
    private final double[] smooth;  // 平滑化した設計面 D（区画高さの材料）

    /** 標本点の地面標高を返す関数 (x,z)→y。 */
    public interface Sampler {
        int groundY(int x, int z);

        /** 標本点のサーフェス標高(水面)。既定は地面と同じ＝水面なし。 */
        default int surfaceY(int x, int z) {
            return groundY(x, z);
        }
    }

    /** 区画ごとの敷き均し高さ（面均し D の四隅＋中央の平均）。 */
    private final Map<Plot, Integer> pads = new ConcurrentHashMap<>();

    private BaseTerrain(short[] ground, short[] surface) {
        this.ground = ground;
        this.surface = surface;
        // D = max(地面, 水面) を平滑化する。
        short[] d = new short[ground.length];
        for (int i = 0; i < d.length; i++) {
            // The design height follows the water surface where there is water and the ground
            // elsewhere.
            d[i] = (short) Math.max(ground[i], surface[i]);
        }
        this.smooth = smooth(d);
    }

    /** 拠点領域を走査して標本点(N×N)の地面・サーフェス標高を得る。 */
    public static BaseTerrain sample(Sampler s) {
        short[] ground = new short[N * N];
        short[] surface = new short[N * N];
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                // Index i runs along x and j along z; the arrays are row-major with j as the row.
                int x = ORIGIN + i * STEP, z = ORIGIN + j * STEP;
                int gy = s.groundY(x, z);
                ground[j * N + i] = (short) gy;
                // The stored surface is never below ground, so surface > ground is the water test
                // that anyWater uses.
                surface[j * N + i] = (short) Math.max(gy, s.surfaceY(x, z));
            }
        }
        return new BaseTerrain(ground, surface);
    }

    /**
     * 保存済みの標本から地形を復元する。ground は長さ N*N の地面標高、surface はサーフェス標高
     * (null または長さが合わなければ地面と同じ＝水面なし)。
     */
    public static BaseTerrain fromSamples(short[] ground, short[] surface) {
        if (ground.length != N * N) {
            throw new IllegalArgumentException("標本の数が合わない: " + ground.length + " != " + N * N);
        }
        // A null or wrongly sized surface array falls back to ground, meaning no water. Both
        // inputs are cloned.
        short[] sf = (surface != null && surface.length == ground.length)
                ? surface.clone() : ground.clone();
        return new BaseTerrain(ground.clone(), sf);
    }

    /** 標本点(N×N)の地面標高を返す。 */
    public short[] samples() {
        return ground.clone();
    }

    /** 標本点(N×N)のサーフェス標高(水面)を返す。 */
    public short[] surfaceSamples() {
        return surface.clone();
    }

    /** 建物位置の高さを定める面均し（3×3 平均を2回）。 */
    private static double[] smooth(short[] s) {
        double[] cur = new double[s.length];
        for (int i = 0; i < s.length; i++) {
            cur[i] = s[i];
        }
        for (int pass = 0; pass < 2; pass++) {
            double[] next = new double[cur.length];
            for (int j = 0; j < N; j++) {
                for (int i = 0; i < N; i++) {
                    double sum = 0;
                    int n = 0;
                    for (int dj = -1; dj <= 1; dj++) {
                        for (int di = -1; di <= 1; di++) {
                            int ii = i + di, jj = j + dj;
                            // Border samples average only the neighbours that exist: 6 on an edge,
                            // 4 at a corner, 9 inside.
                            if (ii < 0 || jj < 0 || ii >= N || jj >= N) {
                                continue;
                            }
                            sum += cur[jj * N + ii];
                            n++;
                        }
                    }
                    next[j * N + i] = sum / n;
                }
            }
            // The second pass smooths the first pass's output, so each result draws on a 5×5
            // neighbourhood.
            cur = next;
        }
        return cur;
    }

    /** 任意の (x,z) の設計床高 D(x,z)（標本点間は双線形補間）。 */
    public double design(int x, int z) {
        // Fractional lattice position. For example, x = -132 gives fi = 0.5, so i0 = 0 and tx =
        // 0.5, halfway between the first two samples.
        double fi = (x - ORIGIN) / (double) STEP;
        double fj = (z - ORIGIN) / (double) STEP;
        int i0 = (int) Math.floor(fi), j0 = (int) Math.floor(fj);
        // Clamping the cell to 0..33 and t to 0..1 holds edge values beyond the lattice. For
        // example, x = 136 gives fi = 34, so i0 = 33 and tx = 1, the last sample.
        i0 = Math.max(0, Math.min(N - 2, i0));
        j0 = Math.max(0, Math.min(N - 2, j0));
        double tx = Math.max(0, Math.min(1, fi - i0));
        double tz = Math.max(0, Math.min(1, fj - j0));
        double h00 = smooth[j0 * N + i0];
        double h10 = smooth[j0 * N + i0 + 1];
        double h01 = smooth[(j0 + 1) * N + i0];
        double h11 = smooth[(j0 + 1) * N + i0 + 1];
        double h0 = h00 * (1 - tx) + h10 * tx;
        double h1 = h01 * (1 - tx) + h11 * tx;
        return h0 * (1 - tz) + h1 * tz;
    }

    /** (x0,z0)-(x1,z1) の矩形内に水面（地面より高いサーフェス)が1標本点でもあるか。 */
    public boolean anyWater(int x0, int z0, int x1, int z1) {
        // Rounds up for the start and down for the end, so only samples inside the rectangle are
        // read. For example, x0 = -130 and x1 = -125 give i0 = i1 = 1, the sample at -128. A
        // rectangle lying between samples reads none and returns false.
        int i0 = Math.max(0, Math.floorDiv(x0 - ORIGIN + STEP - 1, STEP));
        int i1 = Math.min(N - 1, Math.floorDiv(x1 - ORIGIN, STEP));
        int j0 = Math.max(0, Math.floorDiv(z0 - ORIGIN + STEP - 1, STEP));
        int j1 = Math.min(N - 1, Math.floorDiv(z1 - ORIGIN, STEP));
        for (int j = j0; j <= j1; j++) {
            for (int i = i0; i <= i1; i++) {
                if (surface[j * N + i] > ground[j * N + i]) {
                    return true;   // 水面あり
                }
            }
        }
        return false;
    }

    /** ノードを半径 margin だけ拡大し、その内側の標本点に水面があるか。 */
    public boolean anyWater(Lobe l, int margin) {
        // Keeps the same centre and widens both radii by margin. The box bounds the scan, and
        // contains filters samples to the grown shape.
        Lobe grown = new Lobe(l.zone(), l.level(),
                l.cx(), l.cz(), l.rx() + margin, l.rz() + margin, l.parent(), l.box());
        int i0 = Math.max(0, Math.floorDiv(grown.x0() - ORIGIN + STEP - 1, STEP));
        int i1 = Math.min(N - 1, Math.floorDiv(grown.x1() - ORIGIN, STEP));
        int j0 = Math.max(0, Math.floorDiv(grown.z0() - ORIGIN + STEP - 1, STEP));
        int j1 = Math.min(N - 1, Math.floorDiv(grown.z1() - ORIGIN, STEP));
        for (int j = j0; j <= j1; j++) {
            for (int i = i0; i <= i1; i++) {
                if (surface[j * N + i] > ground[j * N + i]
                        && grown.contains(ORIGIN + i * STEP, ORIGIN + j * STEP)) {
                    return true;   // 水面あり
                }
            }
        }
        return false;
    }

    /** (x0,z0)-(x1,z1) の設計面の高低差（max−min）— 点サンプリングで近似。 */
    public double relief(int x0, int z0, int x1, int z1) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        // Reads 5×5 evenly spaced points, including the corners; integer division truncates, so x0
        // = 0 and x1 = 10 give x = 0, 2, 5, 7, 10.
        for (int k = 0; k <= 4; k++) {
            for (int l = 0; l <= 4; l++) {
                double v = design(x0 + (x1 - x0) * k / 4, z0 + (z1 - z0) * l / 4);
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        return max - min;
    }

    // ===================== 区画の敷き & 造成 =====================

    /** 区画の敷き高さを固定値で設定する。 */
    void pinPad(Plot p, int y) {
        // Overwrites any cached value. Because computeIfAbsent keeps an existing entry, later pad
        // calls return y.
        pads.put(p, y);
    }

    /** 区画の設計高さ。(四隅+中央の均し D の平均) */
    public int pad(Plot p) {
        return pads.computeIfAbsent(p, plot -> {
            double sum = design(plot.x0(), plot.z0()) + design(plot.x1(), plot.z0())
                    + design(plot.x0(), plot.z1()) + design(plot.x1(), plot.z1())
                    + design((plot.x0() + plot.x1()) / 2, (plot.z0() + plot.z1()) / 2);
            // Rounded mean of the four corners and the centre; the centre uses integer division.
            // For example, heights 63, 63, 64, 64, 65 sum to 319, and round(63.8) = 64.
            return (int) Math.round(sum / 5);
        });
    }

    /**
     * 造成で目指す地面の高さ Y(x,z)。区画上は敷き高さ、区画から SLOPE_REACH 以内は距離1につき
     * 高さ1までの勾配で敷き高さへ寄せ、それ以外は設計面 D に従う。
     */
    public int target(int x, int z, Iterable<Plot> plots) {
        // 区画の内側は敷き高さに一致。
        for (Plot p : plots) {
            // The first plot in iteration order that reports distance 0 decides.
            if (p.distance(x, z) == 0) {
                return pad(p);
            }
        }
        int base = (int) Math.round(design(x, z));
        // Each nearby pad p at distance r allows heights p - r to p + r, a slope of at most one
        // per block; lo and hi intersect these bands.
        int lo = Integer.MIN_VALUE, hi = Integer.MAX_VALUE;
        int bestR = Integer.MAX_VALUE, bestPad = base;
        for (Plot p : plots) {
            int d = p.distance(x, z);
            if (d > SLOPE_REACH) {
                continue;
            }
            // 正面側は距離を1つ縮め、区画に接する帯を敷き高さにそろえる。
            int rf = front(p, x, z) ? d - 1 : d;
            int pd = pad(p);
            if (rf == 0) {
                return pd;
            }
            lo = Math.max(lo, pd - rf);
            hi = Math.min(hi, pd + rf);
            // The strict < keeps the first plot found among equally near ones.
            if (rf < bestR) {
                bestR = rf;
                bestPad = pd;
            }
        }
        // Example: pad 60 at rf 2 and pad 70 at rf 3 give lo = max(58, 67) = 67 and hi = min(62,
        // 73) = 62. The bands miss, so base is clamped to 58..62 around the nearer pad.
        if (lo > hi) {   // 近い区画の敷きが食い違う＝最寄りの区画だけに倣う
            return Math.max(bestPad - bestR, Math.min(bestPad + bestR, base));
        }
        // Example: base 70 with a single pad of 64 at rf 3 gives hi = 67, so 67. With no plot
        // within SLOPE_REACH, lo and hi stay at the int extremes and base is returned unchanged.
        return Math.max(lo, Math.min(hi, base));
    }

    /**
     * (x,z) が区画の正面側(ゲートハウスは前後、研究棟は正面と左右)の外側、区画の幅の範囲にあるか。
     */
    private static boolean front(Plot p, int x, int z) {
        // Gatehouses use their facing and its opposite, and research buildings use their facing
        // plus its rotations by one and three steps. Every other kind uses only its facing.
        Facing[] facings = p.kind() == BuildingKind.GATEHOUSE
                ? new Facing[]{p.facing(), p.facing().opposite()}
                : researchBuilding(p.kind())
                ? new Facing[]{p.facing(), p.facing().rotateCw(1), p.facing().rotateCw(3)} : new Facing[]{p.facing()};
        for (Facing f : facings) {
            boolean in = switch (f) {
                // South is +z and east is +x. A cell must lie strictly past that edge and within
                // the plot's span on the other axis, at any distance.
                case SOUTH -> z > p.z1() && x >= p.x0() && x <= p.x1();
                case NORTH -> z < p.z0() && x >= p.x0() && x <= p.x1();
                case EAST -> x > p.x1() && z >= p.z0() && z <= p.z1();
                case WEST -> x < p.x0() && z >= p.z0() && z <= p.z1();
            };
            if (in) {
                return true;
            }
        }
        return false;
    }

    static boolean researchBuilding(BuildingKind kind) {
        return kind == BuildingKind.FIELD_LAB
                || kind == BuildingKind.ANNEX_LAB
                || kind == BuildingKind.TEST_HALL;
    }
}
