/*
 * Stores a sparse 3D grid of block states keyed by packed integer coordinates, with a cap on new
 * cells and a protected flag on each cell. Writes go through set, which floors double coordinates
 * and applies an overwrite policy to occupied cells. While recording is non-null, set also records
 * every key it touches. The static shape generators take a Brush that holds the target grid,
 * centre, state, protection, overwrite mode and random source, and call set for each cell of a
 * sphere, noisy blob, disc, stacked column, box or mound.
 */
package com.veltera.overgrownvegetation.worldgen.grammar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// スパース三次元ボクセル格納庫。座標は long キーに詰めて保持する。
final class GrammarGrid {
    /**
     * A stored voxel: its coordinates are fixed at creation, while set changes its state and
     * protected flag in place.
     */
    static final class Cell {
        final int x;
        final int y;
        final int z;
        String state;
        boolean prot;

        Cell(int x, int y, int z, String state, boolean prot) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.state = state;
            this.prot = prot;
        }
    }

    final Map<Long, Cell> cells = new HashMap<>();
    private final int limit;
    /**
     * Set when set drops a new cell because the limit was reached; nothing here resets it.
     */
    boolean truncated;
    /** 非null の間、set で触れた座標キーを記録する。 */
    Set<Long> recording;

    /**
     * A maxCells of zero or less falls back to a cap of 200000 cells.
     */
    GrammarGrid(int maxCells) {
        this.limit = maxCells > 0 ? maxCells : 200000;
    }

    /**
     * x goes into the bits from 44 upward, y into bits 22 to 43 and z into the low 22 bits. y and
     * z are first offset by 2^21, so z = -1 packs as 0x1FFFFF.
     */
    private static long key(int x, int y, int z) {
        // x は 2^22、y/z は 2^21 のオフセットで非負にしてから詰める
        return ((long) (x + 0x400000) << 44) | ((long) (y + 0x200000) << 22) | (long) (z + 0x200000);
    }

    /** ブロックをセット。既存セルは overwrite（既定 keep_protected）に従う：if_air / never は上書きせず、keep_protected は保護セルを残す。 */
    void set(double x, double y, double z, String state, boolean prot, String overwrite) {
        // Flooring maps a fractional coordinate to the cell that contains it: -0.5 lands in cell
        // -1, not in cell 0 as a plain cast would give.
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        int iz = (int) Math.floor(z);
        long k = key(ix, iy, iz);
        // The key is recorded before the overwrite and limit checks, so writes that are skipped
        // are still recorded.
        if (recording != null) recording.add(k);

        Cell cur = cells.get(k);
        if (cur != null) {
            // Any mode other than if_air, never and keep_protected overwrites even protected
            // cells.
            String ow = overwrite != null ? overwrite : "keep_protected";
            if (ow.equals("if_air") || ow.equals("never")) return;
            if (ow.equals("keep_protected") && cur.prot) return;
            cur.state = state;
            // An overwrite can add protection but never clears it.
            if (prot) cur.prot = true;
            return;
        }
        // The limit applies only to new cells; existing cells can still be overwritten once the
        // grid is full.
        if (cells.size() >= limit) {
            truncated = true;
            return;
        }
        cells.put(k, new Cell(ix, iy, iz, state, prot));
    }

    void remove(int x, int y, int z) {
        cells.remove(key(x, y, z));
    }

    boolean has(int x, int y, int z) {
        return cells.containsKey(key(x, y, z));
    }

    Cell get(int x, int y, int z) {
        return cells.get(key(x, y, z));
    }

    int size() {
        return cells.size();
    }

    /** 座標昇順（x, y, z）に並べた列。 */
    List<Cell> toSortedList() {
        // Sorting by x, then y, then z gives an order that does not depend on HashMap iteration.
        // The list is a new one, but it holds the live cell objects.
        List<Cell> list = new ArrayList<>(cells.values());
        list.sort((a, b) -> a.x != b.x ? Integer.compare(a.x, b.x) : a.y != b.y ? Integer.compare(a.y, b.y)
                : Integer.compare(a.z, b.z));
        return list;
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ}。空なら全零。 */
    int[] bounds() {
        // Bounds are inclusive at both ends, so a single cell at (2,3,4) yields {2,3,4,2,3,4}.
        if (cells.isEmpty()) return new int[] { 0, 0, 0, 0, 0, 0 };
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Cell c : cells.values()) {
            minX = Math.min(minX, c.x);
            minY = Math.min(minY, c.y);
            minZ = Math.min(minZ, c.z);
            maxX = Math.max(maxX, c.x);
            maxY = Math.max(maxY, c.y);
            maxZ = Math.max(maxZ, c.z);
        }
        return new int[] { minX, minY, minZ, maxX, maxY, maxZ };
    }

    // ================= shape 生成器 =================

    static final class Brush {
        /**
         * Holds the arguments that every shape generator passes to set; of these shapes, only blob
         * uses rng.
         */
        GrammarGrid grid;
        double cx;
        double cy;
        double cz;
        String state;
        boolean prot;
        String overwrite;
        GrammarPrng rng;
    }

    static void sphere(Brush b, double radius) {
        // A negative radius clamps to 0, and radius 0 sets only the centre cell.
        int r = Math.max(0, (int) Math.round(radius));
        int cx = (int) Math.floor(b.cx);
        int cy = (int) Math.floor(b.cy);
        int cz = (int) Math.floor(b.cz);
        if (r == 0) {
            b.grid.set(cx, cy, cz, b.state, b.prot, b.overwrite);
            return;
        }
        // The 0.35 margin widens the test slightly. For r = 1 the threshold is 1.8225, which
        // admits the centre and its 6 face neighbours but not the edge cells at distance squared
        // 2, so 7 cells.
        double r2 = (r + 0.35) * (r + 0.35);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= r2) {
                        b.grid.set(cx + dx, cy + dy, cz + dz, b.state, b.prot, b.overwrite);
                    }
                }
            }
        }
    }

    static void blob(Brush b, double radius, double radiusY, double holes) {
        // Both radii are at least 1, so the scanned box is always at least 3x3x3.
        int rH = Math.max(1, (int) Math.round(radius));
        int rV = Math.max(1, (int) Math.round(radiusY));
        int cx = (int) Math.floor(b.cx);
        int cy = (int) Math.floor(b.cy);
        int cz = (int) Math.floor(b.cz);
        double rH2 = (rH + 0.5) * (rH + 0.5);
        double rV2 = (rV + 0.5) * (rV + 0.5);
        for (int dx = -rH; dx <= rH; dx++) {
            for (int dy = -rV; dy <= rV; dy++) {
                for (int dz = -rH; dz <= rH; dz++) {
                    double e = (dx * dx + dz * dz) / rH2 + (dy * dy) / rV2;
                    if (e > 1.0) continue;
                    // Only outer cells with e above 0.55 can become holes, each skipped with
                    // probability holes. A draw is taken only for those cells and only when holes
                    // is positive, so the number of draws depends on the shape. The fixed loop
                    // order keeps the sequence of draws the same for the same random state.
                    if (e > 0.55 && holes > 0 && b.rng.nextUnit() < holes) continue;
                    b.grid.set(cx + dx, cy + dy, cz + dz, b.state, b.prot, b.overwrite);
                }
            }
        }
    }

    static void disc(Brush b, double radius, String axis) {
        int r = Math.max(0, (int) Math.round(radius));
        int cx = (int) Math.floor(b.cx);
        int cy = (int) Math.floor(b.cy);
        int cz = (int) Math.floor(b.cz);
        double r2 = (r + 0.5) * (r + 0.5);
        for (int p = -r; p <= r; p++) {
            for (int q = -r; q <= r; q++) {
                // With the 0.5 margin, r = 1 gives a threshold of 2.25, so all 9 cells of the 3x3
                // square pass; r = 0 leaves only the centre.
                if (p * p + q * q > r2) continue;
                // axis names the disc's normal: x fills the y-z plane, z fills the x-y plane, and
                // any other value, including null, fills the horizontal x-z plane.
                if ("x".equals(axis)) {
                    b.grid.set(cx, cy + p, cz + q, b.state, b.prot, b.overwrite);
                } else if ("z".equals(axis)) {
                    b.grid.set(cx + p, cy + q, cz, b.state, b.prot, b.overwrite);
                } else {
                    b.grid.set(cx + p, cy, cz + q, b.state, b.prot, b.overwrite);
                }
            }
        }
    }

    static void column(Brush b, double radius, double height, String axis) {
        // axis 方向へ disc を height 枚積み重ねる
        int n = Math.max(1, (int) Math.round(height));
        for (int k = 0; k < n; k++) {
            // A new Brush for each layer leaves the caller's centre unchanged.
            Brush sub = new Brush();
            sub.grid = b.grid;
            sub.state = b.state;
            sub.prot = b.prot;
            sub.overwrite = b.overwrite;
            sub.rng = b.rng;
            sub.cx = b.cx;
            sub.cy = b.cy;
            sub.cz = b.cz;
            if ("x".equals(axis)) {
                sub.cx = b.cx + k;
            } else if ("z".equals(axis)) {
                sub.cz = b.cz + k;
            } else {
                sub.cy = b.cy + k;
            }
            // A null axis is treated as y, both for the offset above and for the disc's
            // orientation.
            disc(sub, radius, axis != null ? axis : "y");
        }
    }

    static void box(Brush b, double[] size, boolean hollow, int thickness) {
        // size=[x,y,z]、thickness=壁厚。原点は x/z 中心・y 底面
        int sx = (int) size[0];
        int sy = (int) size[1];
        int sz = (int) size[2];
        int cx = (int) Math.floor(b.cx);
        int cy = (int) Math.floor(b.cy);
        int cz = (int) Math.floor(b.cz);
        // An even size puts the extra cell on the positive side: sx = 4 gives floor(1.5) = 1,
        // spanning cx-1 to cx+2.
        int x0 = cx - (int) Math.floor((sx - 1) / 2.0);
        int y0 = cy; // 底面
        int z0 = cz - (int) Math.floor((sz - 1) / 2.0);
        int wall = thickness > 0 ? thickness : 1;
        for (int i = 0; i < sx; i++) {
            for (int j = 0; j < sy; j++) {
                for (int k = 0; k < sz; k++) {
                    // In hollow mode a cell is kept when it lies within wall cells of any face. If
                    // twice the wall covers the size on an axis, the box comes out solid.
                    boolean inShell = !hollow
                            || (i < wall || i >= sx - wall || j < wall || j >= sy - wall || k < wall || k >= sz - wall);
                    if (inShell) {
                        b.grid.set(x0 + i, y0 + j, z0 + k, b.state, b.prot, b.overwrite);
                    }
                }
            }
        }
    }

    /** 盛り土形状＝下地 y-1 から始まるドーム。 */
    static void mound(Brush b, double radius) {
        // A radius of 0 writes the centre cell and the cell below it.
        int r = Math.max(0, (int) Math.round(radius));
        int cx = (int) Math.floor(b.cx);
        int cy = (int) Math.floor(b.cy);
        int cz = (int) Math.floor(b.cz);
        if (r == 0) {
            b.grid.set(cx, cy, cz, b.state, b.prot, b.overwrite);
            b.grid.set(cx, cy - 1, cz, b.state, b.prot, b.overwrite);
            return;
        }
        double r2 = (r + 0.5) * (r + 0.5);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double d2 = dx * dx + dz * dz;
                if (d2 > r2) continue;
                // Each column runs from cy-1 up to cy+top. For r = 1 (r2 = 2.25) the centre column
                // reaches top 2, while side and corner columns reach top 1, because
                // Math.round(0.5) rounds up.
                int top = (int) Math.round(Math.sqrt(Math.max(0, r2 - d2)));
                for (int dy = -1; dy <= top; dy++) {
                    b.grid.set(cx + dx, cy + dy, cz + dz, b.state, b.prot, b.overwrite);
                }
            }
        }
    }
}
