/*
 * Plans a road between two bases. An A* search over an 8-block grid finds a path of cells. The
 * path is joined to the exact start and goal block centers, rounded by two Chaikin passes and
 * resampled to one point per block of arc length. A height profile is then computed along it. Cell
 * classes and ground heights are cached in maps that belong to one search, so each cell asks the
 * terrain at most once. Water can be jumped in a straight line up to the bridge limit at a higher
 * cost, and a failure returns a reason string in place of a plan.
 */
package com.veltera.overgrownvegetation.base.road;

import com.veltera.overgrownvegetation.data.BaseRoadConfig;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.LongPredicate;

import net.minecraft.world.level.ChunkPos;

/**
 * 格子 A* で基地間の道筋を探し、平滑化と高さ整形をして {@link Plan} を作ります。
 * 地形は {@link RoadTerrain} から読みます。
 */
public final class RoadPlanner {

    /** 格子の間隔 (ブロック)。 */
    public static final int STEP = 8;
    /** 展開するノード数の上限。 */
    private static final int MAX_EXPANSIONS = 150_000;
    /** 橋で飛び越える区間の距離コストの倍率。 */
    private static final double BRIDGE_FACTOR = 3.0;
    /** 許容勾配を超えた高低差へのコスト倍率。 */
    private static final double STEEP_PENALTY = 6.0;
    /** {@link Plan#flags} の橋ビット (水上、または盛土が深すぎる点)。 */
    public static final byte BRIDGE = 1;
    
    /** 端点の高さが未指定であることを表す値。 */
    public static final int UNKNOWN = Integer.MIN_VALUE;
    
    /**
         * 立案要求。
         * startDx/startDz と goalDx/goalDz は基地から道路側への向き。
         * startTop/goalTop は端点の路面高さで、{@link #UNKNOWN} なら制約なし。
         */
        public record Request(int startX, int startZ, int startDx, int startDz,
                int goalX, int goalZ, int goalDx, int goalDz,
                List<int[]> obstacles,
                LongPredicate cutChunk, RoadTerrain terrain, BaseRoadConfig cfg,
                int startTop, int goalTop) {

        /**
         * Leaves both endpoint heights as UNKNOWN, so profile skips the endpoint clamping steps.
         */
        public Request(int startX, int startZ, int startDx, int startDz,
                int goalX, int goalZ, int goalDx, int goalDz,
                List<int[]> obstacles, LongPredicate cutChunk,
                RoadTerrain terrain, BaseRoadConfig cfg) {
            this(startX, startZ, startDx, startDz, goalX, goalZ, goalDx, goalDz,
                    obstacles, cutChunk, terrain, cfg, UNKNOWN, UNKNOWN);
        }
    }

    /**
     * 道の計画。
     * {@code xs8}/{@code zs8} = 中心線の座標×8、{@code h2} = 路面高さ×2、{@code flags} = {@link #BRIDGE} などのビット。
     * 配列の長さはすべて同じ。
     */
        public record Plan(int[] xs8, int[] zs8, int[] h2, byte[] flags) {
        public int length() { return xs8.length; }
    }

    /** {@link #planWithReason} の結果。成功時は {@link Plan} を、失敗時は {@code failure} に理由を持ちます。 */
        public record Outcome(Plan plan, String failure) {}

    /** {@link #planWithReason(Request)} の失敗理由を捨てたもの。 */
    public static Plan plan(Request request) {
        return planWithReason(request).plan();
    }

    /** 1. 格子で経路を探索 → 2. Chaikin で角を丸めて 1 ブロック間隔に再標本化
     *  → 3. 経路に沿って路面高さを整形します。 */
    public static Outcome planWithReason(Request request) {
        // This one-element array works as an out parameter, so search can report why it returned
        // null.
        String[] reason = new String[1];
        List<double[]> path = search(request, reason);
        if (path == null)
            return new Outcome(null, reason[0] != null ? reason[0] : "道筋が見つからない");

        List<double[]> polyline = new ArrayList<>();
        // The polyline begins and ends at the gate block centers, not at grid cells, so the road
        // reaches the bases themselves.
        polyline.add(new double[]{request.startX() + 0.5, request.startZ() + 0.5});
        polyline.addAll(path);
        polyline.add(new double[]{request.goalX() + 0.5, request.goalZ() + 0.5});
        // Each pass keeps the two points at each end and replaces every interior segment with two
        // points, so the point count grows by roughly two per pass.
        for (int pass = 0; pass < 2; pass++) polyline = chaikin(polyline);

        List<double[]> line = resample(polyline);
        return new Outcome(profile(line, request), null);
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Cell (cx, cz) sits at world (ox + 8cx, oz + 8cz), so cell (0, 0) is the grid origin.
     */
    private record Grid(int ox, int oz) {
        int wx(int cx) { return ox + cx * STEP; }
        int wz(int cz) { return oz + cz * STEP; }
    }

    /** 格子の分類。0=未測定 1=通行可 2=水域(橋のみ) 3=不可。 */
    private static byte classify(Request r, Grid g, int cx, int cz,
                                            Long2ByteOpenHashMap cls, Long2IntOpenHashMap ground,
                                            int[] box, boolean isGoal) {
        long k = key(cx, cz);
        byte cached = cls.get(k);
        // 0 is the map's default return value and means unmeasured, which is why the real classes
        // start at 1.
        if (cached != 0) return cached;
        int x = g.wx(cx), z = g.wz(cz);
        byte val;
        // box holds {minX, minZ, maxX, maxZ}, and its bounds are inclusive.
        if (x < box[0] || x > box[2] || z < box[1] || z > box[3]) {
            val = 3; // 探索範囲の外
        } else if (!isGoal && (r.cutChunk().test(ChunkPos.asLong(x >> 4, z >> 4))
                || inObstacle(r.obstacles(), x, z))) {
            val = 3; // 切り取られたチャンク・障害物 (ゴール点は除く)
        } else {
            int gy = r.terrain().ground(x, z);
            // Ground is stored only for cells that got a terrain reading. Cells blocked earlier
            // never land or enter a rise check, so their missing height is never read.
            ground.put(k, gy);
            // A cell counts as water when its top non-air block is above its top motion-blocking
            // block.
            val = r.terrain().surface(x, z) > gy ? (byte) 2 : (byte) 1;
        }
        cls.put(k, val);
        return val;
    }

    private static boolean inObstacle(List<int[]> obstacles, int x, int z) {
        for (int[] o : obstacles)
            if (x >= o[0] && x <= o[2] && z >= o[1] && z <= o[3]) return true;
        return false;
    }

    /** 格子点間の直線距離 (ブロック単位) によるヒューリスティック。 */
    private static double h(int x0, int z0, int x1, int z1) {
        // Grid distance times STEP gives blocks, the same unit as move costs. Every move costs at
        // least its straight block length, so this estimate never exceeds the true remaining cost.
        return Math.hypot(x1 - x0, z1 - z0) * STEP;
    }

    private record Open(long key, double f) {}

    /** 端点の格子が通行可でなければ、橋の上限距離内で最寄りの通行可な格子点を返します。
     *  見つからなければ null。 */
    private static int[] endpoint(Request r, Grid g, int cx, int cz,
                                  Long2ByteOpenHashMap cls, Long2IntOpenHashMap ground, int[] box) {
        if (classify(r, g, cx, cz, cls, ground, box, true) == 1) return new int[]{cx, cz};
        // Search radius in cells. For example, maxBridge 20 gives 20/8 + 1 = 3 cells, and the
        // radius is at least 1.
        int maxR = Math.max(1, r.cfg().maxBridge / STEP + 1);
        int[] best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -maxR; dx <= maxR; dx++)
            for (int dz = -maxR; dz <= maxR; dz++) {
                double d = Math.hypot(dx, dz);
                // The strict >= test means that, among cells at equal distance, the first one
                // found in dx-then-dz order wins.
                if (d > maxR + 1e-9 || d >= bestD) continue;
                if (classify(r, g, cx + dx, cz + dz, cls, ground, box, false) == 1) {
                    best = new int[]{cx + dx, cz + dz};
                    bestD = d;
                }
            }
        return best;
    }

    private static List<double[]> search(Request r, String[] reason) {
        BaseRoadConfig cfg = r.cfg();
        // The origin is one step past the start gate in its outward direction, so the start cell
        // is (0, 0).
        Grid g = new Grid(r.startX() + r.startDx() * STEP, r.startZ() + r.startDz() * STEP);
        int gx = r.goalX() + r.goalDx() * STEP;
        int gz = r.goalZ() + r.goalDz() * STEP;
        // The goal is rounded to the nearest cell. For example, an offset of 21 blocks gives
        // 2.625, which rounds to cell 3.
        int gcx = Math.round((gx - g.ox()) / (float) STEP);
        int gcz = Math.round((gz - g.oz()) / (float) STEP);
        // The box extends past both ends by at least 128 blocks, or by half the straight distance
        // when that is larger.
        int margin = (int) Math.max(128, Math.hypot(gx - g.ox(), gz - g.oz()) / 2);
        int[] box = {Math.min(g.ox(), gx) - margin, Math.min(g.oz(), gz) - margin,
                Math.max(g.ox(), gx) + margin, Math.max(g.oz(), gz) + margin};

        Long2ByteOpenHashMap cls = new Long2ByteOpenHashMap();
        Long2IntOpenHashMap ground = new Long2IntOpenHashMap();
        Long2DoubleOpenHashMap gScore = new Long2DoubleOpenHashMap();
        // Unvisited cells read as infinite cost, so the first route to reach a cell always records
        // it.
        gScore.defaultReturnValue(Double.MAX_VALUE);
        Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
        PriorityQueue<Open> open = new PriorityQueue<>((a, b) -> Double.compare(a.f(), b.f()));

        // スタート/ゴールを通行可な格子点へ寄せる。
        int[] s = endpoint(r, g, 0, 0, cls, ground, box);
        if (s == null) { reason[0] = "出発する基地の正門の先が広い水(" + r.cfg().maxBridge + " ブロック以内に陸が無い)"; return null; }
        int[] e = endpoint(r, g, gcx, gcz, cls, ground, box);
        if (e == null) { reason[0] = "行き先の基地の正門の先が広い水(" + r.cfg().maxBridge + " ブロック以内に陸が無い)"; return null; }
        int ex = e[0], ez = e[1];
        long sk = key(s[0], s[1]), ek = key(ex, ez);
        cls.put(ek, (byte) 1); // ゴールは常に着地できる扱いにする
        gScore.put(sk, 0);
        open.add(new Open(sk, h(s[0], s[1], ex, ez)));

        // For example, slopeRun 4 gives a penalty-free rise of 2 blocks per straight cell.
        double flatRise = (double) STEP / cfg.slopeRun; // 勾配ペナルティのかからない 1 格子あたりの高低差
        // The longest jump in cells. For example, maxBridge 20 gives 1 + ceil(2.5) = 4.
        int maxSpan = 1 + (int) Math.ceil(cfg.maxBridge / (double) STEP);
        int expanded = 0;
        while (!open.isEmpty()) {
            Open cur = open.poll();
            long ck = cur.key();
            int cx = (int) (ck >> 32), cz = (int) ck;
            double gc = gScore.get(ck);
            // Skips queue entries left over from before a cheaper route to this cell was found.
            if (cur.f() > gc + h(cx, cz, ex, ez) + 1e-6) continue;
            // The goal is tested when it is polled, not when it is queued, so a cheaper route
            // found later is not cut off.
            if (ck == ek) return reconstruct(g, parent, sk, ck);
            if (++expanded > MAX_EXPANSIONS) {
                reason[0] = "探す点が多すぎた(" + MAX_EXPANSIONS + ")";
                return null;
            }
            // Only cells classified as passable land are queued, so this cell's ground height is
            // already stored.
            int fromGround = ground.get(ck);

            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    double plane = dx != 0 && dz != 0 ? Math.sqrt(2) : 1.0;
                    // Walks outward in one direction. Water cells are stepped over, and the first
                    // land cell is either taken as a landing or ends the direction.
                    for (int s2 = 1; s2 <= maxSpan; s2++) {
                        int nx = cx + dx * s2, nz = cz + dz * s2;
                        byte c = classify(r, g, nx, nz, cls, ground, box, ((long) nx << 32 | (nz & 0xFFFFFFFFL)) == ek);
                        if (c == 3) break;                       // 通れない
                        if (c == 2) {                            // 水域: 橋の上限長まで同方向に延ばす
                            // Ends the jump once the water run passes maxBridge + STEP. For
                            // example, with maxBridge 20, a straight span of 4 cells is 32 blocks,
                            // which exceeds 28.
                            if (s2 * plane * STEP > cfg.maxBridge + STEP) break;
                            continue;
                        }
                        int rise = Math.abs(ground.get(key(nx, nz)) - fromGround);
                        // The allowed rise grows with horizontal distance. Exceeding it ends this
                        // direction, so no farther landing is tried.
                        if (rise > cfg.maxStepRise * s2 * plane) break;
                        // 格子跨ぎの角抜け禁止: 1マス斜めは両隣が陸でないと入れない
                        if (s2 == 1 && dx != 0 && dz != 0
                                && (!passable(r, g, cx + dx, cz, fromGround, cls, ground, box)
                                || !passable(r, g, cx, cz + dz, fromGround, cls, ground, box))) break;

                        // Spans longer than one cell only happen after crossing water. Their
                        // distance costs three times as much, and each block of rise above the
                        // flat allowance adds 6. Example: a straight step rising 5 with slopeRun 4
                        // costs 8 + (5 - 2) * 6 = 26.
                        double step = s2 * plane * STEP;
                        double cost = step * (s2 > 1 ? BRIDGE_FACTOR : 1.0)
                                + Math.max(0, rise - flatRise * s2 * plane) * STEEP_PENALTY;
                        long nk = key(nx, nz);
                        double ng = gc + cost;
                        if (ng < gScore.get(nk)) {
                            gScore.put(nk, ng);
                            parent.put(nk, ck);
                            open.add(new Open(nk, ng + h(nx, nz, ex, ez)));
                        }
                        break; // この方向は最初に着地できた点で打ち切る
                    }
                }
        }
        // Reached when the queue empties before the goal is polled.
        reason[0] = "道筋が見つからない(崖・広い水・ほかの基地・汚染に阻まれるか、探す範囲の外)";
        return null;
    }

    /** 隣の格子点が陸で、段差が上限以内か (角抜け判定用)。 */
    private static boolean passable(Request r, Grid g, int cx, int cz, int fromGround,
                                    Long2ByteOpenHashMap cls, Long2IntOpenHashMap ground, int[] box) {
        byte c = classify(r, g, cx, cz, cls, ground, box, false);
        if (c != 1) return false;
        // Unlike a normal move, the rise limit here is not scaled by distance, because the
        // neighbour is one straight cell away.
        return Math.abs(ground.get(key(cx, cz)) - fromGround) <= r.cfg().maxStepRise;
    }

    /** ゴールから親をたどり、ブロック中心のワールド座標の点列にします。 */
    private static List<double[]> reconstruct(Grid g, Long2LongOpenHashMap parent, long sk, long ek) {
        List<double[]> pts = new ArrayList<>();
        long cur = ek;
        while (true) {
            // Adding each point at the head reverses the parent chain into start-to-goal order.
            // Each cell becomes the center of its block.
            pts.add(0, new double[]{g.wx((int) (cur >> 32)) + 0.5, g.wz((int) cur) + 0.5});
            // The start has no parent entry, so the loop stops before reading one.
            if (cur == sk) break;
            cur = parent.get(cur);
        }
        return pts;
    }

    /** Chaikin 法で折れ線の角を丸めます。両端の 2 点はそのまま残します。 */
    static List<double[]> chaikin(List<double[]> pts) {
        // Lists with fewer than four points are returned unchanged, and they are the same list
        // object.
        if (pts.size() < 4) return pts;
        List<double[]> out = new ArrayList<>();
        out.add(pts.get(0));
        out.add(pts.get(1));
        // Only the segments between the second and second-to-last points are cut, at 1/4 and 3/4.
        // For example, 4 input points become 6.
        for (int i = 1; i < pts.size() - 2; i++) {
            double[] a = pts.get(i), b = pts.get(i + 1);
            out.add(new double[]{0.75 * a[0] + 0.25 * b[0], 0.75 * a[1] + 0.25 * b[1]});
            out.add(new double[]{0.25 * a[0] + 0.75 * b[0], 0.25 * a[1] + 0.75 * b[1]});
        }
        out.add(pts.get(pts.size() - 2));
        out.add(pts.get(pts.size() - 1));
        return out;
    }

    /** 折れ線を弧長 1 ブロック間隔の点列に再標本化します。 */
    static List<double[]> resample(List<double[]> pts) {
        List<double[]> out = new ArrayList<>();
        out.add(pts.get(0));
        // carry is the distance already walked past the last sample on earlier segments. It stays
        // within [0, 1).
        double carry = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i), b = pts.get(i + 1);
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            double d;
            // Starting at 1 - carry keeps the spacing at 1 across segment joins. Because d starts
            // above zero, a zero-length segment emits nothing and never divides by zero.
            for (d = 1 - carry; d <= len; d += 1) {
                double t = d / len;
                out.add(new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
            }
            // Example: with len 2.5 and carry 0, samples fall at 1 and 2, d ends at 3, and carry
            // becomes 0.5.
            carry = len - (d - 1);
        }
        double[] last = pts.get(pts.size() - 1);
        double[] lastOut = out.get(out.size() - 1);
        // The true endpoint is added only if it is more than 0.3 from the last sample, so the
        // final gap can be shorter or longer than 1.
        if (Math.hypot(last[0] - lastOut[0], last[1] - lastOut[1]) > 0.3) out.add(last);
        return out;
    }

    /** 点列ごとに路面高さを決め、橋フラグを付けて {@link Plan} を生成します。 */
    static Plan profile(List<double[]> pts, Request r) {
        BaseRoadConfig cfg = r.cfg();
        int n = pts.size();
        double[] top = new double[n];        // 路面高さ
        double[] waterTop = new double[n];   // 水面 +1 の下限 (水でなければ -∞)
        int[] ground = new int[n];
        boolean[] water = new boolean[n];
        double[] raw = new double[n];
        for (int i = 0; i < n; i++) {
            int x = (int) Math.floor(pts.get(i)[0]), z = (int) Math.floor(pts.get(i)[1]);
            ground[i] = r.terrain().ground(x, z);
            int surface = r.terrain().surface(x, z);
            water[i] = surface > ground[i];
            // The height is the block just above the water surface or the ground.
            raw[i] = (water[i] ? surface : ground[i]) + 1.0;
            waterTop[i] = water[i] ? surface + 1.0 : Double.NEGATIVE_INFINITY;
        }
        // 1. 表面の凹凸を中央値で均す
        for (int i = 0; i < n; i++)
            top[i] = median(raw, i - 2, i + 2);
        // 2. 隣り合う点の高低差を 1/slopeRun 以内に収める
        double down = 1.0 / cfg.slopeRun; // 1 ブロックあたりの許容高低差
        // The forward and backward passes give up, the highest profile at or below top, and dn,
        // the lowest profile at or above top. In both, neighbours differ by at most down.
        double[] up = top.clone();
        double[] dn = top.clone();
        for (int i = 1; i < n; i++) {
            up[i] = Math.min(up[i], up[i - 1] + down);
            dn[i] = Math.max(dn[i], dn[i - 1] - down);
        }
        for (int i = n - 2; i >= 0; i--) {
            up[i] = Math.min(up[i], up[i + 1] + down);
            dn[i] = Math.max(dn[i], dn[i + 1] - down);
        }
        // Averaging the two envelopes cuts peaks and fills dips halfway. Raising points to
        // waterTop can break the slope limit again, so the next two passes only lift neighbours to
        // restore it.
        for (int i = 0; i < n; i++) top[i] = Math.max((up[i] + dn[i]) / 2.0, waterTop[i]);
        for (int i = 1; i < n; i++) top[i] = Math.max(top[i], top[i - 1] - down);
        for (int i = n - 2; i >= 0; i--) top[i] = Math.max(top[i], top[i + 1] - down);
        // 3. 端点の高さを基地側の指定に合わせる
        if (r.startTop() != UNKNOWN)
            for (int i = 0; i < n; i++) {
                // Clamps point i into startTop ± down·i, so point 0 equals startTop. For example,
                // with slopeRun 4 the band at i = 8 is ±2. The goal clamp runs afterwards, so the
                // goal wins where the two bands conflict.
                top[i] = Math.max(r.startTop() - down * i, Math.min(r.startTop() + down * i, top[i]));
            }
        if (r.goalTop() != UNKNOWN)
            for (int i = 0; i < n; i++) {
                int k = n - 1 - i;
                top[i] = Math.max(r.goalTop() - down * k, Math.min(r.goalTop() + down * k, top[i]));
            }

        int[] xs8 = new int[n], zs8 = new int[n], h2 = new int[n];
        byte[] flags = new byte[n];
        for (int i = 0; i < n; i++) {
            // Horizontal positions are stored in eighths of a block and heights in half blocks.
            xs8[i] = (int) Math.round(pts.get(i)[0] * STEP);
            zs8[i] = (int) Math.round(pts.get(i)[1] * STEP);
            h2[i] = (int) Math.round(top[i] * 2);
            // The fill depth is measured from the rounded road height to the block above the
            // ground.
            double fill = (h2[i] / 2.0) - (ground[i] + 1.0);
            if (water[i] || fill > cfg.maxFill) flags[i] |= BRIDGE;
        }
        return new Plan(xs8, zs8, h2, flags);
    }

    /**
     * The window is clipped at the array ends. For an even count, the upper middle is used, so at
     * i = 1 the window holds 4 values and w[2] is taken.
     */
    private static double median(double[] a, int from, int to) {
        double[] w = java.util.Arrays.copyOfRange(a, Math.max(0, from), Math.min(a.length - 1, to) + 1);
        java.util.Arrays.sort(w);
        return w[w.length / 2];
    }

    private RoadPlanner() {}
}
