/*
 * Holds a base layout on a 253×253 cell grid centred on the origin. It is built once from lobes,
 * plots, a per-cell surface byte array and a signed distance array, and is then read through O(1)
 * lookups. The constructor indexes each plot's cells, derives a padded bounding box and counts the
 * inside cells. The static helpers mask, paint and distanceField turn lobes into the signed
 * Chebyshev distance array that the constructor expects. Every boundary query (inDist, outDist,
 * isPerimeter, isFencePost, isWire, isClear) reads that one array, clamped to ±127.
 */
package com.veltera.overgrownvegetation.base.plan;

import java.util.List;

/**
 * 拠点のベースプラン = 地区分けと建物配置のグリッド。純粋なデータ・純粋な関数(MC不要)。
 *
 * 境界は「グリッドマスク→符号付き距離場(Chebyshev)→離散オフセット」で組み立てる。
 * (x,z) のゲート/塀判定は全て O(1) の距離場参照。
 *
 * グリッド: 拠点中心を原点に (x,z) ∈ [-GRID, GRID]^2。
 */
public final class BasePlan {

    /** 拡張レベルの上限。 */
    public static final int MAX_LEVEL = 5;
    /** 壁が出現するレベル(この強度以上は土塁ではなく壁)。 */
    public static final int WALL_LEVEL = 4;

    /** 壁の高さ。 */
    public static final int WALL_HEIGHT = 6;
    /** 土塁の高さ。 */
    public static final int FENCE_HEIGHT = 3;

    /** 外周帯の幅(外周 + 同心の内列)。 */
    public static final int BAND = 2;
    /** 外周に立てる杭の間隔。 */
    public static final int INNER_FENCE = 6;
    /** 有刺鉄線列の、囲いの外側への距離。 */
    public static final int WIRE_OFFSET = 5;
    /** 囲いの外側で整地する幅。 */
    public static final int CLEAR_MARGIN = 10;

    /** 拠点中心からの実効半径の最大値。 */
    public static final int MAX_REACH = 108;

    /** 解析グリッドの半幅。 */
    public static final int GRID = 126;
    /**
     * 2*126+1 = 253 cells per side; every per-cell array is row-major with z as the row.
     */
    static final int SIZE = GRID * 2 + 1;
    /**
     * Largest value a byte holds, so distances saturate here; outDist also returns it for off-grid
     * points.
     */
    private static final int FAR = 127;

    public final long seed;
    public final int level;
    public final BaseType type;
    public final List<Lobe> lobes;
    public final List<Plot> plots;
    /** dist(x,z) = 包含ノードのマスクへの距離(内正・外負・クランプ)。 */
    private final byte[] dist;
    /**
     * Per cell, 1 + the plot's index in plots, or 0 when no plot covers the cell.
     */
    private final short[] plotIndex;
    /** 分類した地表サーフェス(byte化)。 */
    private final byte[] surface;
    private final int minX, minZ, maxX, maxZ;
    private final int area;   // 内側のグリッドセル数

    /**
     * surface and distFine are kept as given, without copying. distFine must be positive inside
     * and negative outside, as distanceField produces it.
     */
    BasePlan(long seed, int level, BaseType type, List<Lobe> lobes, List<Plot> plots, byte[] surface, byte[] distFine) {
        this.seed = seed;
        this.level = level;
        this.type = type;
        this.lobes = List.copyOf(lobes);
        this.plots = List.copyOf(plots);
        this.dist = distFine;
        this.surface = surface;

        // 区画 → セル所属(重ならない前提)。
        this.plotIndex = new short[SIZE * SIZE];
        // Plots are clipped to the grid; where two plots overlap, the later one in the list owns
        // the shared cells.
        for (int i = 0; i < this.plots.size(); i++) {
            Plot p = this.plots.get(i);
            for (int z = Math.max(p.z0(), -GRID); z <= Math.min(p.z1(), GRID); z++) {
                for (int x = Math.max(p.x0(), -GRID); x <= Math.min(p.x1(), GRID); x++) {
                    plotIndex[idx(x, z)] = (short) (i + 1);
                }
            }
        }

        // 包含ノード + 全体構造のバウンディングボックス。
        int nx0 = Integer.MAX_VALUE, nz0 = Integer.MAX_VALUE;
        int nx1 = Integer.MIN_VALUE, nz1 = Integer.MIN_VALUE;
        for (var n : this.lobes) {
            // The 11-cell pad keeps the ring that isClear accepts, up to 10 cells outside the
            // mask, inside the box.
            nx0 = Math.min(nx0, n.x0() - BasePlan.CLEAR_MARGIN - 1);
            nz0 = Math.min(nz0, n.z0() - BasePlan.CLEAR_MARGIN - 1);
            nx1 = Math.max(nx1, n.x1() + BasePlan.CLEAR_MARGIN + 1);
            nz1 = Math.max(nz1, n.z1() + BasePlan.CLEAR_MARGIN + 1);
        }
        for (var p : plots) {
            nx0 = Math.min(nx0, p.x0() - 6);
            nz0 = Math.min(nz0, p.z0() - 6);
            nx1 = Math.max(nx1, p.x1() + 6);
            nz1 = Math.max(nz1, p.z1() + 6);
        }
        // Any cell whose surface byte is non-zero, meaning not the first Surface constant, also
        // widens the box.
        for (int z = -GRID; z <= GRID; z++) {
            for (int x = -GRID; x <= GRID; x++) {
                if (surface[idx(x, z)] != 0) {
                    nx0 = Math.min(nx0, x);
                    nz0 = Math.min(nz0, z);
                    nx1 = Math.max(nx1, x);
                    nz1 = Math.max(nz1, z);
                }
            }
        }
        // With no lobes, no plots and no non-zero surface cells, minX stays at Integer.MAX_VALUE
        // and maxX at Integer.MIN_VALUE, so the range is empty.
        this.minX = Math.max(nx0, -GRID);
        this.minZ = Math.max(nz0, -GRID);
        this.maxX = Math.min(nx1, GRID);
        this.maxZ = Math.min(nz1, GRID);

        // Inside cells are exactly those with a positive distance.
        int area = 0;
        for (byte d : distFine) {
            if (d > 0) {
                area++;
            }
        }
        this.area = area;
    }

    // ===================== マスク → 距離場(キャッシュ可) =====================

    /** 包含ノードの集合から、内側=true のマスクを作る。 */
    static boolean[] mask(List<Lobe> lobes) {
        boolean[] m = new boolean[SIZE * SIZE];
        for (var l : lobes) {
            paint(m, l);
        }
        return m;
    }

    static void paint(boolean[] m, Lobe l) {
        for (int z = Math.max(l.z0(), -GRID); z <= Math.min(l.z1(), GRID); z++) {
            for (int x = Math.max(l.x0(), -GRID); x <= Math.min(l.x1(), GRID); x++) {
                // Marks only those cells of the lobe's box, clipped to the grid, that the lobe's
                // contains accepts; overlapping lobes form a union.
                if (l.contains(x, z)) {
                    m[idx(x, z)] = true;
                }
            }
        }
    }

    /**
     * 符号付きChebyshev距離場: 内側=外側までの最短距離(正)、外側=-(内側までの距離)。
     * ±FAR にクランプして保持。
     */
    static byte[] distanceField(boolean[] mask) {
        // Larger than any real distance on the grid, so it means unreached until the sweeps lower
        // it.
        final int inf = 1 << 20;
        int[] dIn = new int[mask.length];
        int[] dOut = new int[mask.length];
        for (int i = 0; i < mask.length; i++) {
            dIn[i] = mask[i] ? inf : 0;
            dOut[i] = mask[i] ? 0 : inf;
        }
        // For dIn, off-grid neighbours count as outside (0), so inside cells on the grid edge get
        // distance 1. For dOut they count as unreachable (inf).
        chebyshev(dIn, 0);
        chebyshev(dOut, inf);
        byte[] out = new byte[mask.length];
        for (int i = 0; i < mask.length; i++) {
            // Example: an inside cell two steps from the nearest outside cell stores 2, and an
            // outside cell next to the mask stores -1. An empty mask leaves every cell at inf,
            // which is stored as -127.
            out[i] = mask[i]
                    ? (byte) Math.min(dIn[i], FAR)
                    : (byte) -Math.min(dOut[i], FAR);
        }
        return out;
    }

    /**
     * Two-sweep chamfer with cost 1 to all eight neighbours, which gives the exact Chebyshev
     * distance to the nearest zero cell. The parameter outside is the value read for neighbours
     * off the grid.
     */
    private static void chebyshev(int[] d, int outside) {
        final int n = SIZE;
        // 順方向(前向き近傍: W, NW, N, NE)
        for (int z = 0; z < n; z++) {
            for (int x = 0; x < n; x++) {
                int i = z * n + x;
                // Zero cells are seeds and keep their value.
                if (d[i] == 0) continue;
                d[i] = Math.min(d[i], Math.min(at(d, x - 1, z, outside) + 1,
                        Math.min(at(d, x - 1, z - 1, outside) + 1,
                        Math.min(at(d, x, z - 1, outside) + 1,
                                at(d, x + 1, z - 1, outside) + 1))));
            }
        }
        // 逆方向(後ろ向き近傍: E, SE, S, SW)
        for (int z = n - 1; z >= 0; z--) {
            // The reverse sweep carries distances from the south and east, which the forward sweep
            // cannot reach.
            for (int x = n - 1; x >= 0; x--) {
                int i = z * n + x;
                if (d[i] == 0) continue;
                d[i] = Math.min(d[i], Math.min(at(d, x + 1, z, outside) + 1,
                        Math.min(at(d, x + 1, z + 1, outside) + 1,
                        Math.min(at(d, x, z + 1, outside) + 1,
                                at(d, x - 1, z + 1, outside) + 1))));
            }
        }
    }

    private static int at(int[] d, int x, int z, int outside) {
        return (x < 0 || z < 0 || x >= SIZE || z >= SIZE) ? outside : d[z * SIZE + x];
    }

    // ===================== インデックス =====================

    static int idx(int x, int z) {
        // Maps centred coordinates to the array index; (-126,-126) is 0, and (0,0) is 126*253+126
        // = 32004.
        return (z + GRID) * SIZE + (x + GRID);
    }

    static boolean onGrid(int x, int z) {
        return x >= -GRID && x <= GRID && z >= -GRID && z <= GRID;
    }

    static int fieldAt(byte[] field, int x, int z) {
        // Off-grid points read as -127, the farthest outside value.
        return onGrid(x, z) ? field[idx(x, z)] : -FAR;
    }

    // ===================== 判定クエリ(全O(1)) =====================

    public boolean wallMode() {
        return level >= WALL_LEVEL;
    }

    /** 内側なら境界までの距離、外側なら0。 */
    public int inDist(int x, int z) {
        return onGrid(x, z) ? Math.max(0, dist[idx(x, z)]) : 0;
    }

    /** 外側なら内側までの距離、内側なら0。グリッド外は FAR。 */
    public int outDist(int x, int z) {
        if (!onGrid(x, z)) {
            return FAR;
        }
        byte d = dist[idx(x, z)];
        return d < 0 ? -d : 0;
    }

    public boolean inside(int x, int z) {
        return inDist(x, z) > 0;
    }

    /** (x,z) を含む区画。無ければ null。 */
    public Plot plotAt(int x, int z) {
        if (!onGrid(x, z)) {
            return null;
        }
        short s = plotIndex[idx(x, z)];
        // s-1 undoes the +1 offset stored by the constructor.
        return s == 0 ? null : plots.get(s - 1);
    }

    /** 外周帯に入るか(見張り塔・ゲートハウスの区画は除く)。 */
    public boolean isPerimeter(int x, int z) {
        int d = inDist(x, z);
        if (d >= 1 && d <= BAND) {
            Plot p = plotAt(x, z);
            // Reads as p == null || (neither watchtower nor gatehouse), so band cells without a
            // plot count.
            return p == null || p.kind() != BuildingKind.WATCHTOWER && p.kind() != BuildingKind.GATEHOUSE;
        }
        return false;
    }

    public boolean isOuterRow(int x, int z) {
        return inDist(x, z) == 1;
    }

    /** 外周列上の杭の位置か。角・分岐・孤立点は常に杭、直線と斜めは INNER_FENCE 間隔。 */
    public boolean isFencePost(int x, int z) {
        if (!isOuterRow(x, z)) {
            return false;
        }
        boolean w = isOuterRow(x - 1, z);
        boolean e = isOuterRow(x + 1, z);
        boolean n = isOuterRow(x, z - 1);
        boolean s = isOuterRow(x, z + 1);
        int horizontal = (w ? 1 : 0) + (e ? 1 : 0);
        int vertical = (n ? 1 : 0) + (s ? 1 : 0);
        // One or two outer-row neighbours means an end or a run. Zero neighbours (isolated) or
        // three or four (a branch) falls through to an unconditional post.
        if (horizontal + vertical < 3 && horizontal + vertical != 0) {
            if (vertical == 0) {
                // floorMod keeps the spacing across negative coordinates, so x = -6, 0 and 6 all
                // get posts.
                return Math.floorMod(x, INNER_FENCE) == 0;
            }
            if (horizontal == 0) {
                return Math.floorMod(z, INNER_FENCE) == 0;
            }
            // One horizontal plus one vertical neighbour is treated as a step of a diagonal
            // staircase. The pairs east+south and west+north use x - z; the other pairs use x + z.
            // Each is the value that changes by one per step along that staircase.
            return (e ? 1 : -1) * (s ? 1 : -1) > 0 ? Math.floorMod(x - z, INNER_FENCE) == 0
                    : Math.floorMod(x + z, INNER_FENCE) == 0;
        }
        return true;
    }

    public boolean isWire(int x, int z) {
        // Wire goes only on cells exactly 5 outside the mask, skipping plot cells and any surface
        // other than NATURAL.
        return outDist(x, z) == WIRE_OFFSET && plotAt(x, z) == null && surfaceAt(x, z) == Surface.NATURAL;
    }

    public boolean isClear(int x, int z) {
        // Off the grid outDist is 127, so those cells are never cleared.
        return inside(x, z) || outDist(x, z) <= CLEAR_MARGIN;
    }

    public Surface surfaceAt(int x, int z) {
        if (!onGrid(x, z)) {
            return Surface.NATURAL;
        }
        // The stored byte is used as an ordinal into Surface.values().
        return Surface.values()[surface[idx(x, z)]];
    }

    public int minX() {
        return minX;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxZ() {
        return maxZ;
    }

    public int area() {
        return area;
    }

    /** 包含ノードのバウンディングボックス {x0, z0, x1, z1}。 */
    public int[] bounds() {
        // Raw lobe extents with no margin; with no lobes the result is MAX_VALUE, MAX_VALUE,
        // MIN_VALUE, MIN_VALUE.
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (var l : lobes) {
            x0 = Math.min(x0, l.x0());
            z0 = Math.min(z0, l.z0());
            x1 = Math.max(x1, l.x1());
            z1 = Math.max(z1, l.z1());
        }
        return new int[]{x0, z0, x1, z1};
    }
}
