/*
 * Builds block-id voxel models of organ structures procedurally. Each builder creates a Model and
 * stamps noisy ellipsoids (blob), tubes swept along sampled curves (tube, curve) and hollow domes
 * (shell) into a byte grid, then reskins exposed cells with value noise (patch) and scatters small
 * blobs (stud). Carving stores a CARVE marker, so carved air stays distinct from cells never
 * written. Besides voxels, a model records a core point, plume points, polylines in inPaths and
 * outPaths, and labelled markers. build picks a builder by kind and variant under a thread-local
 * seed that every Model made during the call reads, derives the last variant through ruin, then
 * tops up the core; buildSmall cuts one half from a two-variant sheet.
 */
package com.veltera.overgrownvegetation.organ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Holds only static members; the private constructor below blocks instantiation.
 */
public final class OrganShapes {

    /**
     * Block ids stored in the voxel grid as bytes. AIR is 0, the array default, so untouched cells
     * read as air; CARVE (22) marks cells that were explicitly cleared. All ids are below 32, the
     * size of the histogram table.
     */
    static final int CARVE = 22, AIR = 0, DIRT = 1, GRASS = 2, MOSS = 3, BARK = 4, BARK2 = 5;
    static final int LIANA = 6, SAC = 7, SACW = 8, GLOW = 9, LEAF = 10, FERN = 11;
    static final int PITH = 12, CAP = 13, CORE = 14, ROOT = 15, EGG = 16, CRYSTAL = 17;
    static final int STONE = 18, PLAYER = 19, BURST = 20, MOSS2 = 21;

    private OrganShapes() {}

    /**
     * Per-thread seed set by buildRaw and buildSmall for the length of one build. The Model
     * constructor reads it, so every model made inside that call, including a base model made
     * inside ruin, shares one seed.
     */
    private static final ThreadLocal<Integer> SEED = new ThreadLocal<>();

    /**
     * Integer lattice hash: each coordinate is multiplied by a large odd constant, summed
     * (overflow wraps), then mixed with two xor-shifts. The final mask clears the sign bit, so the
     * result lies in 0..Integer.MAX_VALUE and is the same for the same input on every run.
     */
    static int h3(int x, int y, int z) {
        // The sum wraps on int overflow; that wrap is part of the mixing, not an error.
        int h = x * 374761393 + y * 668265263 + z * 1274126177;
        // The xor with the value shifted right 13 folds high bits into low bits before the second
        // multiply, so neighbouring inputs give unrelated outputs.
        h = (h ^ (h >>> 13)) * 1274126177;
        return (h ^ (h >>> 16)) & 0x7FFFFFFF;
    }

    /**
     * Scales the hash into 0.0..1.0 inclusive, giving a repeatable pseudo-random value per integer
     * cell. stud and nursA compare it with a probability.
     */
    static double r3(int x, int y, int z) {
        return h3(x, y, z) / (double) Integer.MAX_VALUE;
    }

    /**
     * Smooth value noise: random values at the 8 lattice corners around the point are blended with
     * trilinear weights. The weights sum to 1, so the result stays within 0..1 and varies
     * smoothly, which is what lets thresholds on it cut blotchy patches.
     */
    static double n3(double x, double y, double z) {
        // Math.floor rather than a cast, so negative coordinates still land in the cell below them
        // and the fractional part stays in 0..1.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        // Smoothstep f*f*(3-2f) flattens the blend near lattice lines so cell edges don't show.
        // For example f = 0.25 becomes 0.0625 * 2.5 = 0.15625, while f = 0.5 stays 0.5.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        double s = 0;
        // c runs through the 8 corners. Its three bits pick the x, y and z offset, so c = 5
        // (binary 101) is the corner (ix+1, iy, iz+1).
        for (int c = 0; c < 8; c++) {
            int bx = c & 1, by = (c >> 1) & 1, bz = (c >> 2) & 1;
            // Each corner's random value is weighted by f on the side it sits and 1-f on the
            // other, per axis. The product of the three weights is that corner's trilinear share.
            s += r3(ix + bx, iy + by, iz + bz) * (bx == 1 ? fx : 1 - fx) * (by == 1 ? fy : 1 - fy)
                    * (bz == 1 ? fz : 1 - fz);
        }
        return s;
    }

    /**
     * A labelled annotation point in model coordinates. n is the label text and panel is an int
     * passed through unchanged, so ruin can copy markers to moved positions.
     */
    static class Marker {
        double x, y, z; String n; int panel;
        Marker(double x, double y, double z, String n, int panel) {
            this.x = x; this.y = y; this.z = z; this.n = n; this.panel = panel;
        }
    }

    /**
     * Mutable voxel model and its annotations. The v grid is indexed [x][y][z] with size W x H x
     * D, and builders mutate it in place through set, blob, tube and patch; later writes overwrite
     * earlier ones.
     */
    static class Model {
        /**
         * W, H, D are the grid sizes on x, y (up) and z. G is the ground level, used as the y
         * reference in ruin and copied by buildSmall.
         */
        int W, H, D, G;
        /**
         * Stored ids, where CARVE stands for a carved cell. get hides that distinction and raw
         * exposes it.
         */
        byte[][][] v;
        String title, sub;
        int seed;
        /**
         * Each entry is a polyline of {x, y, z} points. ruin moves every point through the same
         * per-height offset as the voxels.
         */
        List<double[][]> inPaths = new ArrayList<>();
        List<double[][]> outPaths = new ArrayList<>();
        List<Marker> marks = new ArrayList<>();
        List<String> legend = new ArrayList<>();
        /**
         * Each entry is {x, y, z, size}; ruin and buildSmall keep the fourth value unchanged.
         */
        List<double[]> plumes = new ArrayList<>();
        /**
         * Centre of the core cluster; null until a builder sets it. ensureCore does nothing while
         * it is null, and ruin reads it from its base model.
         */
        double[] core;
        double scale = 8;
        /**
         * Default to the middle of the grid; several builders override them. ruin and towerD set
         * them to the core's rounded x and z.
         */
        int cutX, cutZ;
        boolean dimGround;

        /**
         * Allocates a zero-filled grid (all AIR) and sets the cut to the grid centre.
         */
        Model(int width, int height, int depth, int groundLevel, String title, String sub) {
            this.W = width; this.H = height; this.D = depth;
            this.G = groundLevel;
            this.v = new byte[width][height][depth];
            this.title = title; this.sub = sub;
            this.cutX = width / 2; this.cutZ = depth / 2;
            // Uses the thread-local build seed when one is set; otherwise the low 16 bits of the
            // title's hash, so two models with equal titles get the same noise.
            this.seed = SEED.get() != null ? SEED.get() : title.hashCode() & 0xFFFF;
        }

        /**
         * Bounds test used by get, raw and set. Every write outside the grid is dropped instead of
         * throwing, so shapes can spill past the edges.
         */
        boolean in(int x, int y, int z) {
            return x >= 0 && y >= 0 && z >= 0 && x < W && y < H && z < D;
        }

        /**
         * Reads a cell as a shape sees it. Out-of-range positions and carved cells both come back
         * as AIR, which makes surface treat the grid border and carved hollows as open.
         */
        int get(int x, int y, int z) {
            if (!in(x, y, z)) return AIR;
            byte cell = v[x][y][z];
            // Collapses CARVE to AIR; use raw when carved cells must be told apart.
            return cell == CARVE ? AIR : cell;
        }

        /**
         * Returns the stored byte, including CARVE, with AIR outside the grid. ruin and buildSmall
         * copy through this, so carved cells carry over as CARVE.
         */
        int raw(int x, int y, int z) {
            return in(x, y, z) ? v[x][y][z] : AIR;
        }

        // AIR is stored as CARVE so carved cells stay distinct from untouched ones
        void set(int x, int y, int z, int id) {
            if (in(x, y, z)) v[x][y][z] = (byte) (id == AIR ? CARVE : id);
        }

        void ground(double level) {
        }

        /**
         * Convenience form that overwrites every cell in the shape, whatever was there.
         */
        void blob(double cx, double cy, double cz, double rx, double ry, double rz,
                  int id, double noise) {
            blob(cx, cy, cz, rx, ry, rz, id, noise, false);
        }

        /**
         * Fills an ellipsoid whose normalised boundary is pushed in or out by up to noise using
         * n3. With keepInside set it only overwrites cells get reports as non-air, so it recolours
         * an existing solid instead of adding volume; builders use that for rims and collars.
         */
        void blob(double cx, double cy, double cz, double rx, double ry, double rz,
                  int id, double noise, boolean keepInside) {
            // Half-size of the scanned cube: the largest radius grown by the largest noise bulge
            // plus a 2-cell margin. For rx 9.5, ry 7, noise 0.25 this is (int)(9.5 * 1.25 + 2) =
            // 13.
            int ex = (int) (Math.max(rx, Math.max(ry, rz)) * (1 + noise) + 2);
            for (int x = (int) cx - ex; x <= cx + ex; x++) {
                for (int y = (int) cy - ex; y <= cy + ex; y++) {
                    for (int z = (int) cz - ex; z <= cz + ex; z++) {
                        // Offsets normalised by each radius, so the ellipsoid test below is a
                        // unit-sphere test. A zero radius would divide by zero here.
                        double dx = (x - cx) / rx, dy = (y - cy) / ry, dz = (z - cz) / rz;
                        // Threshold ranges from 1 - noise to 1 + noise because n3 lies in 0..1.
                        // Adding seed to x shifts the noise field per build, so equal calls under
                        // different seeds get different edges.
                        double threshold = 1 + noise * (n3(x * 0.22 + seed, y * 0.22, z * 0.22) - 0.5) * 2;
                        if (dx * dx + dy * dy + dz * dz <= threshold * threshold) {
                            // Comparing squared distance with the squared threshold avoids a
                            // square root but scales the boundary by the threshold, not its
                            // square.
                            if (!keepInside || get(x, y, z) != AIR) set(x, y, z, id);
                        }
                    }
                }
            }
        }

        /**
         * Sweeps a sphere along a polyline, with radius blended linearly from r0 at the first
         * point to r1 at the last. A path with fewer than two points draws nothing. With radius
         * 0.01 the extra 0.2 slack still catches any cell centre within about 0.45 of a sample, so
         * builders use such radii for single-cell lines such as the GLOW streaks.
         */
        void tube(double[][] path, double r0, double r1, int id) {
            for (int i = 0; i + 1 < path.length; i++) {
                double dx = path[i + 1][0] - path[i][0];
                double dy = path[i + 1][1] - path[i][1];
                double dz = path[i + 1][2] - path[i][2];
                // About two samples per block of segment length, so consecutive spheres overlap. A
                // segment 34 long gives n = 69, that is 70 samples 1/69 apart.
                int n = (int) (Math.sqrt(dx * dx + dy * dy + dz * dz) * 2) + 1;
                for (int k = 0; k <= n; k++) {
                    double t = (double) k / n;
                    // Blends radius by position along the whole path, not per segment: (i + t) /
                    // (points - 1). For a 3-point path, the middle of the second segment uses 1.5
                    // / 2 = 0.75 of the way from r0 to r1.
                    double r = r0 + (r1 - r0) * ((i + t) / (path.length - 1));
                    double x = path[i][0] + dx * t, y = path[i][1] + dy * t, z = path[i][2] + dz * t;
                    // The loops start at floor(x - r) so negative coordinates are rounded toward
                    // the cell below; cells outside the grid are dropped by set.
                    for (int xx = (int) Math.floor(x - r); xx <= x + r; xx++) {
                        for (int yy = (int) Math.floor(y - r); yy <= y + r; yy++) {
                            for (int zz = (int) Math.floor(z - r); zz <= z + r; zz++) {
                                double d = sq(xx + 0.5 - x) + sq(yy + 0.5 - y) + sq(zz + 0.5 - z);
                                // Tests cell centres (+0.5) against the sample point. The 0.2
                                // slack keeps very thin tubes from leaving gaps.
                                if (d <= r * r + 0.2) set(xx, yy, zz, id);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Samples f at n + 1 evenly spaced parameters from 0 to 1 inclusive, so the result has
         * both endpoints. tube then treats the array as a polyline.
         */
        double[][] curve(int n, DoubleFunction<double[]> f) {
            double[][] p = new double[n + 1][];
            for (int i = 0; i <= n; i++) p[i] = f.apply((double) i / n);
            return p;
        }

        /**
         * True when any of the six face neighbours reads as AIR through get. Cells on the grid
         * border and cells next to carved hollows therefore count as surface.
         */
        boolean surface(int x, int y, int z) {
            return get(x + 1, y, z) == AIR || get(x - 1, y, z) == AIR
                    || get(x, y + 1, z) == AIR || get(x, y - 1, z) == AIR
                    || get(x, y, z + 1) == AIR || get(x, y, z - 1) == AIR;
        }

        /**
         * Reskins exposed cells: every stored match within y0..y1 that touches air and where noise
         * exceeds threshold becomes to. Higher thresholds give sparser patches, and scale sets the
         * patch size. It compares raw bytes, so a match of AIR or CARVE would never be
         * surface-tested usefully. Calls run in order, so a later patch can convert what an
         * earlier one produced.
         */
        void patch(int match, int to, double threshold, double scale, int y0, int y1) {
            // The y range is clamped to the grid, so callers may pass y1 beyond H.
            for (int x = 0; x < W; x++)
                for (int y = Math.max(0, y0); y < Math.min(H, y1); y++)
                    for (int z = 0; z < D; z++)
                        if (v[x][y][z] == match && surface(x, y, z)
                                && n3(x * scale + to * 7, y * scale, z * scale) > threshold)
                            v[x][y][z] = (byte) to;
        }

        // match < 0 means any solid organ block (not air, carve, grass, dirt or stone)
        void stud(int match, int id, double p, int y0, int y1, double r) {
            // Candidate cells are all collected first and stamped afterwards, so blobs placed by
            // this call don't become candidates themselves.
            List<int[]> spots = new ArrayList<>();
            for (int x = 0; x < W; x++)
                for (int y = Math.max(0, y0); y < Math.min(H, y1); y++)
                    for (int z = 0; z < D; z++) {
                        boolean ok = match < 0
                                ? (v[x][y][z] != AIR && v[x][y][z] != CARVE
                                && v[x][y][z] != GRASS && v[x][y][z] != DIRT
                                && v[x][y][z] != STONE)
                                : v[x][y][z] == match;
                        // r3 < p keeps about a fraction p of qualifying surface cells; p = 0.012
                        // keeps roughly 1.2%. Adding id * 31 to x and seed to z gives each id and
                        // build a different scatter.
                        if (ok && surface(x, y, z) && r3(x + id * 31, y, z + seed) < p)
                            spots.add(new int[]{x, y, z});
                    }
            // Stamps spheres of radius r with no noise, overwriting whatever they cover.
            for (int[] sp : spots) blob(sp[0], sp[1], sp[2], r, r, r, id, 0);
        }

        /**
         * Every call adds a marker; the legend gets a line only when note is non-null, so a
         * repeated label can be marked twice with one legend entry.
         */
        void mark(double x, double y, double z, String label, int panel, String note) {
            marks.add(new Marker(x, y, z, label, panel));
            if (note != null) legend.add(label + "  " + note);
        }

        void player(int x, int z) {
        }
    }

    /**
     * Square helper used by tube, shell and several floor-filling loops.
     */
    static double sq(double v) { return v * v; }

    /**
     * Five spiralling trunks built as tubes around a shared axis, with their mouths, a central
     * hollow and an inner shaft carved afterwards. Order matters: the patches run before carving
     * so only the outer skin is reskinned, and the mouth rims use keepInside so they only recolour
     * existing trunk.
     */
    static Model towerA() {
        Model m = new Model(50, 68, 50, 7,
                "胞子の塔 A ―「束ねた煙突」",
                "太い蔦の幹が 5 本、ねじれながら束になって立つ。先がそれぞれ口を開けて胞子を噴く。高さ 約 52【仮】");
        // cx and cz are the axis position and gy the base height; all later coordinates are
        // relative to them.
        double cx = 25, cz = 25, gy = 5;
        m.ground(gy + 18);
        m.blob(cx, gy + 6, cz, 9.5, 7, 9.5, MOSS, 0.25);
        // Five trunks at 72-degree steps, alternating BARK and BARK2.
        for (int i = 0; i < 5; i++) {
            double ang = i * Math.PI * 2 / 5;
            int skin = (i % 2 == 0) ? BARK : BARK2;
            // Per-trunk height gy + 39 + ((i*7) % 5) * 3. The remainders for i = 0..4 are 0, 2, 4,
            // 1, 3, giving 44, 50, 56, 47, 53 with gy = 5, so neighbouring mouths sit at different
            // heights.
            double top = gy + 39 + (i * 7 % 5) * 3;
            // Each trunk twists 2.6 radians around the axis while it rises; y ends at gy + top,
            // with top already including gy.
            m.tube(m.curve(40, t -> {
                // Radius shrinks from 12.7 at t = 0 toward 3.2, then flares outward past t = 0.85,
                // reaching 3.2 + 0.15 * 22 = 6.5 at the tip.
                double r = 3.2 + 9.5 * Math.pow(1 - t, 1.6) + (t > 0.85 ? (t - 0.85) * 22 : 0);
                double a = ang + t * 2.6;
                return new double[]{cx + r * Math.cos(a), gy + t * top, cz + r * Math.sin(a)};
            }), 3.6, 2.2, skin);
        }
        // Reskins trunk skin with moss before the moss is itself speckled with MOSS2 on the next
        // lines; swapping the order would leave the new moss unspeckled.
        m.patch(BARK, MOSS, 0.62, 0.16, 0, 68);
        m.patch(BARK2, MOSS, 0.66, 0.16, 0, 68);
        // Only cells that are MOSS at this point can become MOSS2.
        m.patch(MOSS, MOSS2, 0.7, 0.3, 0, 68);
        // Hollow root chamber, followed by the central shaft up to gy + 41 and a side tunnel from
        // the outside to the chamber.
        m.blob(cx, gy + 7, cz, 6.5, 5, 6.5, AIR, 0.1);
        // A 34-block vertical segment sampled about every half block (n = 69).
        m.tube(new double[][]{{cx, gy + 7, cz}, {cx, gy + 41, cz}}, 2.4, 2.0, AIR);
        // Side tunnel whose outer end lies near the player spot and first inPaths point below.
        m.tube(new double[][]{{cx + 15, gy + 4, cz + 10}, {cx + 5, gy + 5, cz + 3}}, 1.9, 1.9, AIR);
        // Second pass over the same five trunks to find each mouth.
        for (int i = 0; i < 5; i++) {
            double ang = i * Math.PI * 2 / 5;
            double top = gy + 39 + (i * 7 % 5) * 3;
            // Recomputes the trunk curve's end point: at t = 1 the radius is 6.5 and the angle ang
            // + 2.6, matching the tube's final sample.
            double projX = cx + (6.5) * Math.cos(ang + 2.6), projZ = cz + 6.5 * Math.sin(ang + 2.6);
            double mouthY = gy + top;
            // Opens the bore at the mouth before the rim is drawn.
            m.blob(projX, mouthY + 1, projZ, 1.3, 2.5, 1.3, AIR, 0);
            // keepInside lets the SAC rim replace only solid trunk, so the open bore is not
            // refilled.
            m.blob(projX, mouthY - 1, projZ, 2.6, 1.2, 2.6, SAC, 0, true);
            m.blob(projX, mouthY + 1, projZ, 1.3, 2.5, 1.3, AIR, 0);
            // Plume point two blocks above the mouth, with size 0.8.
            m.plumes.add(new double[]{projX, mouthY + 2, projZ, 0.8});
        }
        // Shelf ledges spiral up the central shaft: y = 15, 19, ..., 43 (8 ledges), each turned y
        // * 0.9 radians.
        for (int y = 15; y < 44; y += 4) {
            double a = y * 0.9;
            m.blob(cx + 1.6 * Math.cos(a), y, cz + 1.6 * Math.sin(a), 1.6, 0.5, 1.6, CAP, 0);
        }
        // Steps by 2, so only trunks 0, 2 and 4 get a streak.
        for (int i = 0; i < 5; i += 2) {
            double ang = i * Math.PI * 2 / 5 + 0.25;
            m.tube(m.curve(60, t -> {
                // Same radius law as the trunks without the flare, pushed out by 3.3 so the
                // one-cell line sits at the trunk's outer side.
                double r = 3.2 + 9.5 * Math.pow(1 - t, 1.6) + 3.3;
                double a = ang + t * 2.6;
                return new double[]{cx + r * Math.cos(a), gy + 1 + t * 40, cz + r * Math.sin(a)};
            }), 0.01, 0.01, GLOW);
        }
        // Four drooping lianas: distance from the axis grows from 5 to 16 while y falls by t*t*14
        // with a small sine sway; start heights are gy + 25, 29, 33, 37.
        for (int i = 0; i < 4; i++) {
            double ang = 0.5 + i * 1.7, y0 = gy + 25 + i * 4;
            m.tube(m.curve(14, t -> new double[]{
                    cx + (5 + t * 11) * Math.cos(ang + t * 0.5), y0 - t * t * 14 + Math.sin(t * 6) * 1.5,
                    cz + (5 + t * 11) * Math.sin(ang + t * 0.5)}), 1.0, 0.5, LIANA);
        }
        // match -1 picks any organ block; about 1.2% of exposed cells between y 14 and 44 get a
        // SAC bump of radius 1.5.
        m.stud(-1, SAC, 0.012, 14, 44, 1.5);
        // Core placed high in the shaft, with m.core recording the same centre.
        m.blob(cx, gy + 35, cz, 1.6, 2.2, 1.6, CORE, 0);
        m.core = new double[]{cx, gy + 35, cz};
        m.tube(new double[][]{{cx, gy + 37, cz}, {cx, gy + 40, cz}}, 0.5, 0.5, LIANA);
        m.player((int) cx + 17, (int) cz + 11);
        // Polyline from the side tunnel through the chamber and up the shaft to just below the
        // core, following the carved spaces.
        m.inPaths.add(new double[][]{{cx + 16, gy + 4, cz + 10.5}, {cx + 5, gy + 5, cz + 3},
                {cx, gy + 5, cz}, {cx - 0.5, gy + 15, cz - 0.5}, {cx, gy + 25, cz}, {cx, gy + 32, cz}});
        // Outer spiral at a radius a few blocks beyond the trunks, turning the opposite way (a
        // decreases with t) as it rises 38 blocks.
        m.outPaths.add(m.curve(30, t -> {
            double r = 7 + 9.5 * Math.pow(1 - t, 1.6), a = 0.9 - t * 2.2;
            return new double[]{cx + r * Math.cos(a) + 2, gy + 3 + t * 38, cz + r * Math.sin(a) + 2};
        }));
        m.mark(cx + 15, gy + 5.5, cz + 10, "1", 2,
                "入口。幹と幹のすき間。横に人(白・2 ブロック)");
        m.mark(cx - 2, gy + 7, cz - 2, "2", 1, "根元の部屋。守りの Mob がいる");
        m.mark(cx - 1.5, gy + 21, cz - 1.5, "3", 1, "煙道。棚きのこの足場をらせんに登る。下から胞子が吹き上がる");
        m.mark(cx + 1, gy + 35, cz - 3, "芯", 1, "煙道の上、喉に吊られた光る塊。登り切らないと届かない(外の蔦からも行ける)");
        m.mark(cx + 12, gy + 23, cz + 9, "4", 0, "動く蔦の触手。登る人を払い落とす");
        m.mark(cx + 6, gy + 41, cz + 8, "5", 0, "噴き出し口。胞子嚢の縁取り。触れると破裂");
        m.mark(cx + 9, gy + 15, cz + 5, "6", 0, "光る筋。根元から口へ明滅が上っていく(呼吸)");
        return m;
    }

    /**
     * Three legs lift one large sac; the sac is hollowed, topped with a mouth, and a climbing tube
     * is carved inside the thickest leg. The leg curve is rebuilt as mainLeg so the carved bore
     * and the inPaths route follow exactly the same points.
     */
    static Model towerB() {
        // Depth 50 + 2 gives a 52-block grid.
        Model m = new Model(52, 66, 50 + 2, 7,
                "胞子の塔 B ―「掲げられた大嚢」",
                "苔の丘から 3 本の茎が伸び、巨大な胞子嚢を持ち上げている。嚢のてっぺんの口から噴く。高さ 約 50【仮】");
        double cx = 26, cz = 26, gy = 7;
        m.ground(gy + 17);
        m.blob(cx, gy + 1, cz, 15, 4.5, 15, MOSS, 0.3);
        // Leg foot positions {x, z} around the centre.
        double[][] legs = {{cx + 13, cz + 4}, {cx - 9, cz + 11}, {cx - 5, cz - 13}};
        for (int i = 0; i < 3; i++) {
            final int li = i;
            double lx = legs[i][0], lz = legs[i][1];
            // Each leg rises 27 blocks while moving t*t*0.75 of the way toward the centre, so it
            // ends 75% inward. li shifts the sine sway per leg. Leg 0 is thickest (3.8 to 3.4) and
            // leg 1 uses BARK2.
            m.tube(m.curve(24, t -> new double[]{
                    lx + (cx - lx) * (t * t * 0.75) + Math.sin(t * 5 + li) * 1.5,
                    gy + t * 27, lz + (cz - lz) * (t * t * 0.75) + Math.cos(t * 4 + li) * 1.5}),
                    i == 0 ? 3.8 : 3.0, i == 0 ? 3.4 : 2.6, i == 1 ? BARK2 : BARK);
        }
        // Sac centre gy + 34 with vertical radius 13 puts its bottom near the leg tops at gy + 27.
        m.blob(cx, gy + 34, cz, 12, 13, 12, SAC, 0.12);
        m.patch(SAC, SACW, 0.6, 0.2, 28, 60);
        // keepInside draws a collar only where legs or sac already exist at gy + 23.
        m.blob(cx, gy + 23, cz, 9, 4, 9, BARK, 0.2, true);
        // Hollow 3 blocks smaller than the sac on x and z, leaving a wall about 3 thick.
        m.blob(cx, gy + 34, cz, 9, 10, 9, AIR, 0.05);
        m.blob(cx, gy + 47, cz, 4.2, 2.2, 4.2, BARK2, 0.1);
        // Mouth shaft from inside the hollow up through the sac top and the BARK2 cap.
        m.tube(new double[][]{{cx, gy + 42, cz}, {cx, gy + 51, cz}}, 2.0, 2.4, AIR);
        m.plumes.add(new double[]{cx, gy + 49, cz, 1.5});
        int n = 24;
        // Same formula as leg 0 (li = 0), so this polyline runs along that leg's axis.
        double[][] mainLeg = m.curve(n, t -> new double[]{
                legs[0][0] + (cx - legs[0][0]) * (t * t * 0.75) + Math.sin(t * 5) * 1.5,
                gy + t * 27, legs[0][1] + (cz - legs[0][1]) * (t * t * 0.75) + Math.cos(t * 4) * 1.5});
        // Radius 1.7 inside a leg of radius 3.8 to 3.4 leaves a wall roughly 2 blocks thick.
        m.tube(mainLeg, 1.7, 1.7, AIR);
        // Ground-level tunnel from outside to the foot of leg 0.
        m.tube(new double[][]{{cx + 19, gy + 2, cz + 9}, {legs[0][0], gy + 2, legs[0][1]}}, 1.8, 1.8, AIR);
        m.patch(BARK, MOSS, 0.64, 0.16, 0, 34);
        m.patch(BARK2, MOSS, 0.64, 0.16, 0, 34);
        m.patch(MOSS, MOSS2, 0.7, 0.3, 0, 20);
        // Six meridian streaks over the sac at 60-degree steps. a runs from -1.2 to 1.3, so each
        // line climbs from below the equator to near the top.
        for (int i = 0; i < 6; i++) {
            double ang = i * Math.PI / 3;
            m.tube(m.curve(20, t -> {
                // Radius 12.3 and height 13.2 sit just outside the sac radii of 12 and 13, so the
                // one-cell line lies on its skin.
                double a = -1.2 + t * 2.5, r = 12.3 * Math.cos(a);
                return new double[]{cx + r * Math.cos(ang), gy + 34 + 13.2 * Math.sin(a), cz + r * Math.sin(ang)};
            }), 0.01, 0.01, GLOW);
        }
        m.blob(cx, gy + 35, cz, 2.0, 2.6, 2.0, CORE, 0);
        m.core = new double[]{cx, gy + 35, cz};
        for (int i = 0; i < 4; i++) {
            double ang = i * Math.PI / 2 + 0.4;
            m.tube(new double[][]{{cx, gy + 37, cz}, {cx + 8 * Math.cos(ang), gy + 42, cz + 8 * Math.sin(ang)}}, 0.5, 0.5, LIANA);
        }
        // Floor disk inside the hollow; the next line cuts a hole through it.
        m.blob(cx, gy + 26.5, cz, 6.0, 1.0, 6.0, CAP, 0.1, false);
        // Hole at the same x, z the route uses to pass from the leg up into the chamber.
        m.tube(new double[][]{{cx + 3, gy + 25, cz + 1}, {cx + 3, gy + 28, cz + 1}}, 1.5, 1.5, AIR);
        for (int i = 0; i < 5; i++) {
            double ang = i * 1.3 + 1.0;
            m.tube(m.curve(14, t -> new double[]{
                    cx + (8 + t * 5) * Math.cos(ang + t * 0.4), gy + 23 - t * 15 + Math.sin(t * 7) * 1.2,
                    cz + (8 + t * 5) * Math.sin(ang + t * 0.4)}), 0.9, 0.5, LIANA);
        }
        // Small SAC bumps on exposed moss of the mound between y 8 and 18.
        m.stud(MOSS, SAC, 0.012, 8, 18, 1.6);
        m.player((int) cx + 21, (int) cz + 10);
        // Route: outside point, every point of mainLeg, then the floor hole and up to the core.
        List<double[]> route = new ArrayList<>();
        route.add(new double[]{cx + 20, gy + 2, cz + 9.5});
        // Reuses mainLeg's arrays directly, so the route shares those point objects.
        for (double[] p : mainLeg) route.add(p);
        route.add(new double[]{cx + 3, gy + 28, cz + 1});
        route.add(new double[]{cx + 1, gy + 32, cz});
        m.inPaths.add(route.toArray(new double[0][]));
        // Follows leg 1's lean toward the centre on its outside.
        m.outPaths.add(m.curve(20, t -> new double[]{
                legs[1][0] + (cx - legs[1][0]) * t * t * 0.75 - 2 + t * 2, gy + 1 + t * 24,
                legs[1][1] + (cz - legs[1][1]) * t * t * 0.75 + 3}));
        // Arc over the sac's side from below the equator to near the top.
        m.outPaths.add(m.curve(20, t -> {
            double a = -1.0 + t * 2.3, r = 13 * Math.cos(a);
            return new double[]{cx - r * 0.2 + 3, gy + 34 + 14 * Math.sin(a), cz + r};
        }));
        m.mark(cx + 19, gy + 3.5, cz + 9, "1", 2, "入口。いちばん太い茎の根元の裂け目");
        m.mark(legs[0][0] - 2, gy + 13, legs[0][1], "2", 1, "茎の中を登る(幅 3 の管。蔦のはしご)");
        m.mark(cx - 4, gy + 28, cz - 3, "3", 1, "嚢の中の広間。壁が呼吸でふくらみ、光る筋が明滅する。守りの Mob");
        m.mark(cx - 3, gy + 36, cz - 2, "芯", 1, "広間の真ん中に蔦で吊られた塊。吊り蔦を切るか、足場から撃つ");
        m.mark(cx + 11, gy + 15, cz + 9, "4", 0, "垂れる蔦の触手(動く)。外を登る人の手がかりにもなる");
        m.mark(cx + 5, gy + 48, cz + 5, "5", 0, "噴き出し口。芯を壊すと嚢がしぼんで垂れる");
        m.mark(cx + 10, gy + 2, cz + 16, "6", 0, "丘の小さな胞子嚢。踏むと破裂");
        return m;
    }

    /**
     * A leaning spire built as one tapering MOSS tube, reskinned with noise, with a rooted bulb
     * below ground, a spiral flue carved inside, and shelf ledges and vents spiralling outside.
     * The shelves, streaks and outPaths reuse the spire's taper law 10 - 7.8t, so they stay on or
     * just beyond its surface.
     */
    static Model towerC() {
        Model m = new Model(52, 72, 52, 14,
                "胞子の塔 C ―「棚の尖塔」",
                "傾いた苔と樹皮の尖塔に、棚きのこがらせんに付く。段ごとの穴から噴く。芯は地下の球根。高さ 約 55【仮】");
        // Cut planes set explicitly instead of the grid centre.
        m.cutX = 21; m.cutZ = 24;
        double cx = 26, cz = 26, gy = 9;
        m.ground(gy + 15);
        // Spire base offset from the grid centre; the bulb, flue and core are placed relative to
        // it.
        double spineX = cx - 5, spineZ = cz - 2;
        // 傾いた尖塔
        double[][] spine = m.curve(30, t -> new double[]{
                spineX + t * 9 + Math.sin(t * 3.5) * 2.5, gy + t * 59,
                spineZ + t * 4 + Math.cos(t * 3) * 2});
        // Radius falls linearly from 10 to 2.2 along the spire, which is the 10 - 7.8t law used by
        // the shelves below.
        m.tube(spine, 10.0, 2.2, MOSS);
        // Three patches in a row, each converting some of the remaining MOSS, so the later ones
        // see less moss.
        m.patch(MOSS, BARK, 0.5, 0.1, 0, 72);
        m.patch(MOSS, BARK2, 0.6, 0.13, 0, 72);
        m.patch(MOSS, MOSS2, 0.68, 0.3, 0, 72);
        // 地下の球根と根
        m.blob(spineX, gy - 3, spineZ, 7, 5.5, 7, ROOT, 0.2);
        // Six roots spreading outward 6 to 19 blocks, sagging by up to 6 with a sine wobble.
        for (int i = 0; i < 6; i++) {
            double ang = i * 1.05 + 0.3;
            m.tube(m.curve(12, t -> new double[]{
                    spineX + (6 + t * 13) * Math.cos(ang), gy + 3 - t * 6 + Math.sin(t * 3) * 2.5,
                    spineZ + (6 + t * 13) * Math.sin(ang)}), 2.0, 0.9, ROOT);
        }
        // らせんの煙道
        double[][] flue = m.curve(80, t -> {
            // Picks the spire sample for this height; t * 26 stays below 30, so the index is
            // always in range.
            double[] sp = spine[(int) Math.min(30.0, t * 26)];
            // Spiral radius shrinks from 4.5 and is clamped at 0 from t of about 0.952 on; 14
            // radians make about 2.2 turns while y rises 44 blocks.
            double r = Math.max(0.0, 4.5 * (1 - t * 1.05)), a = t * 14;
            return new double[]{sp[0] + r * Math.cos(a), gy + 7 + t * 44, sp[2] + r * Math.sin(a)};
        });
        // Carves the flue before the bulb chamber and the links that join them.
        m.tube(flue, 1.9, 1.5, AIR);
        // Bulb chamber inside the ROOT blob, left as a shell.
        m.blob(spineX, gy - 2.5, spineZ, 4.6, 3.6, 4.6, AIR, 0.05);
        // Joins the bulb chamber to the foot of the flue. flue[0] is the flue's first point.
        m.tube(new double[][]{{spineX, gy - 1, spineZ}, flue[0]}, 1.6, 1.6, AIR);
        // Entrance tunnel from outside that joins the flue at its third sample, not its start.
        m.tube(new double[][]{{cx + 9, gy + 7, cz + 9}, {cx - 1, gy + 7.5, cz + 1}, flue[2]},
                1.8, 1.8, AIR);
        // 棚きのこと噴き出し穴の段
        for (int i = 0; i < 15; i++) {
            // t goes 0.1 to 0.912 in 15 steps, so the shelves span most of the spire's height. For
            // i = 0, y = gy + 5.9.
            double t = 0.1 + i * 0.058, y = gy + t * 59;
            // Spire sample at this height: t * 30 maps to the 0..30 index range (i = 0 gives index
            // 3).
            double[] sp = spine[(int) (t * 30)];
            // r is the spire's surface radius at t, so a shelf centred at r + 1 sits just outside
            // the surface; i = 0 gives r = 9.22. Each shelf turns 0.75 radians from the last.
            double r = 10 - 7.8 * t, a0 = i * 0.75 + 0.2;
            // Shelf centre one block beyond the surface.
            double ex = sp[0] + (r + 1) * Math.cos(a0), ez = sp[2] + (r + 1) * Math.sin(a0);
            m.blob(ex, y, ez, 3.6, 0.6, 3.6, CAP, 0);
            // Every third level (i = 1, 4, 7, 10, 13) also gets a vent, turned 2.2 radians away
            // from its shelf.
            if (i % 3 == 1) {
                double b1 = a0 + 2.2;
                double bx = sp[0] + r * Math.cos(b1), bz = sp[2] + r * Math.sin(b1);
                // keepInside keeps the SAC vent to existing spire cells.
                m.blob(bx, y, bz, 2.2, 2.2, 2.2, SAC, 0, true);
                // Opens the vent one block outward from its centre.
                m.blob(bx + Math.cos(b1), y, bz + Math.sin(b1), 1.2, 1.2, 1.2, AIR, 0);
                // Plume two blocks outward, at the vent's height.
                m.plumes.add(new double[]{bx + 2 * Math.cos(b1), y, bz + 2 * Math.sin(b1), 0.45});
            }
        }
        // Top plume just above the spire's last sample.
        m.plumes.add(new double[]{spine[30][0], gy + 60, spine[30][2], 0.9});
        for (int i = 0; i < 3; i++) {
            double ang0 = i * 2.1;
            m.tube(m.curve(60, t -> {
                // t * 28 keeps the index at 28 or below.
                double[] s = spine[(int) (t * 28)];
                // Radius 10.3 - 7.8t keeps the streak 0.3 outside the surface while it turns
                // backwards 4 radians.
                double r = 10.3 - 7.8 * t, a = ang0 - t * 4;
                return new double[]{s[0] + r * Math.cos(a), gy + 3 + t * 52, s[2] + r * Math.sin(a)};
            }), 0.01, 0.01, GLOW);
        }
        for (int i = 0; i < 3; i++) {
            double ang = 0.2 + i * 1.4, y0 = gy + 29 + i * 6;
            // Converts the height above gy to a spire index by the spire's 59-block rise over 30
            // steps: 29 * 30 / 59 = 14.7, truncated to 14.
            double[] sp = spine[(int) ((y0 - gy) * 30 / 59)];
            m.tube(m.curve(14, t -> new double[]{
                    sp[0] + (3 + t * 10) * Math.cos(ang), y0 - t * t * 12 + Math.sin(t * 6) * 1.5,
                    sp[2] + (3 + t * 10) * Math.sin(ang)}), 1.0, 0.5, LIANA);
        }
        // Sparse SAC bumps (0.6% of exposed moss) between y 18 and 60.
        m.stud(MOSS, SAC, 0.006, 18, 60, 1.4);
        // Core inside the underground bulb, so carving the flue never reaches it.
        m.blob(spineX, gy - 3, spineZ, 1.8, 2.2, 1.8, CORE, 0);
        m.core = new double[]{spineX, gy - 3, spineZ};
        // Four short GLOW spokes outward from the core inside the bulb.
        for (int i = 0; i < 4; i++) {
            double ang = i * Math.PI / 2;
            m.tube(new double[][]{{spineX, gy - 3, spineZ},
                    {spineX + 4.5 * Math.cos(ang), gy - 4, spineZ + 4.5 * Math.sin(ang)}}, 0.5, 0.5, GLOW);
        }
        m.player((int) cx + 11, (int) cz + 10);
        // Path from the entrance down the flue foot into the bulb: flue[2] then flue[0], the
        // reverse of the flue direction.
        m.inPaths.add(new double[][]{{cx + 10, gy + 7, cz + 9.5}, {cx - 1, gy + 7.5, cz + 1},
                flue[2], flue[0], {spineX, gy, spineZ}});
        // Second path: flue samples 2 through 59, heading up instead.
        m.inPaths.add(Arrays.copyOfRange(flue, 2, 60));
        // Follows the shelves: k maps t onto the shelf range 0.1 to 0.9, and the angle 0.2 + 10.5t
        // tracks the shelves' 0.75-radian steps of about 0.058 each.
        m.outPaths.add(m.curve(40, t -> {
            double k = 0.1 + t * 0.8;
            double[] s = spine[(int) (k * 30)];
            // Radius 12 - 7.8k sits one block beyond the shelf centres.
            double r = 12 - 7.8 * k, a = 0.2 + t * 14 * 0.75;
            return new double[]{s[0] + r * Math.cos(a), gy + 0.5 + k * 59, s[2] + r * Math.sin(a)};
        }));
        m.mark(cx + 10, gy + 8.5, cz + 9, "1", 2, "入口。尖塔の根元のうろ");
        m.mark(cx - 9, gy - 2.5, cz - 5, "芯", 1,
                "地下の球根の中。入口から下へ降りる。光る根が四方へ伸びる");
        m.mark(cx - 2, gy + 25, cz + 1, "2", 1,
                "らせんの煙道(上へ)。素材と宝は上の段に。芯とは逆向きなので「登るか・降りるか」を選ぶ");
        m.mark(cx + 7, gy + 18, cz + 6, "3", 0,
                "棚きのこ = 外の階段。らせんに頂上まで");
        m.mark(cx + 4, gy + 38, cz + 7, "4", 0,
                "段ごとの噴き出し穴(胞子嚢の縁)。順番に噴くので、止んだ隙に通る");
        m.mark(cx + 12, gy + 27, cz + 3, "5", 0, "動く蔦の触手");
        m.mark(cx + 12, gy + 6, cz - 6, "6", 0,
                "地面へ食い込む根。芯を壊すと尖塔が枯れて灰色になる");
        return m;
    }

    /**
     * A heavily leaning stem made of overlapping noisy blobs, with a side belly carved open to
     * show the core, lumps on one side, bent mouths, hanging lianas and two props. Everything is
     * positioned from samples of the stem curve, so changing the curve moves all of it together.
     */
    static Model towerD() {
        // Depth 52 + 6 gives a 58-block grid.
        Model m = new Model(58, 66, 52 + 6, 7,
                "胞子の塔 D ―「崩れた塔」(もっと崩れた・不気味な版)",
                "一度倒れかけて、そのまま育ち続けた塔。大きく傾き、腹が裂け、片側に嚢のこぶが寄り、口は曲がってばらばらの向き。高さ 約 50【仮】");
        double cx = 29, cz = 29, gy = 7;
        m.ground(gy + 20);
        // 傾いた幹
        double[][] stem = m.curve(30, t -> new double[]{
                cx - 11 + t * 22 + Math.sin(t * 5) * 4,
                gy + t * 46 - Math.sin(t * 3.14) * 3,
                cz + 3 - t * 8 + Math.cos(t * 4) * 3});
        // Blobs at every second stem sample (16 blobs). Radius tapers from 8.5 by 5.5 with a sine
        // wobble of 1.8, so neighbouring blobs differ in thickness.
        for (int i = 0; i <= 30; i += 2) {
            double[] p = stem[i];
            // i / 30.0 is the stem fraction; for i = 10, r = 8.5 - 1.83 + sin(17) * 1.8.
            double r = 8.5 - 5.5 * (i / 30.0) + Math.sin(i * 1.7) * 1.8;
            // Samples 0, 6, 12, 18, 24, 30 use BARK2; the rest MOSS. Noise 0.45 lets the edge vary
            // by up to 45%.
            m.blob(p[0], p[1], p[2], r, r * 1.1, r, i % 3 == 0 ? BARK2 : MOSS, 0.45);
        }
        // MOSS2 speckles only from y 8 up.
        m.patch(MOSS, BARK, 0.52, 0.1, 0, 66);
        m.patch(MOSS, MOSS2, 0.64, 0.3, 8, 66);
        // 支えの枯れ幹と根
        m.tube(new double[][]{{cx + 20, gy, cz + 14}, {cx + 12, gy + 13, cz + 6},
                {stem[16][0] + 2, stem[16][1] - 2, stem[16][2] + 2}}, 2.6, 1.8, BARK2);
        // A ROOT brace from the ground to stem sample 8; the prop above it runs to sample 16.
        m.tube(new double[][]{{cx - 20, gy + 1, cz - 8}, {cx - 12, gy + 7, cz - 2},
                {stem[8][0], stem[8][1], stem[8][2]}}, 2.2, 1.6, ROOT);
        // 裂けた腹と、その奥の芯
        double[] sp = stem[11];
        // Belly opening offset +3 on x and z from stem sample 11, with strong noise for a ragged
        // edge.
        m.blob(sp[0] + 3, sp[1], sp[2] + 3, 7.5, 6.5, 7.5, AIR, 0.3);
        // Five thin bars across the opening at heights sp.y - 5 up to sp.y + 5.4, each bowing by a
        // half sine, alternating BARK and ROOT.
        for (int i = 0; i < 5; i++) {
            // Bar heights are 2.6 apart.
            double y = sp[1] - 5 + i * 2.6;
            m.tube(m.curve(10, t -> new double[]{
                    sp[0] - 2 + t * 11, y + Math.sin(t * 3.14) * 1.5, sp[2] + 8 - t * 2 + Math.sin(t * 3.14) * 2.5}),
                    0.7, 0.7, i % 2 == 0 ? BARK : ROOT);
        }
        // Core placed one block toward the opening from the stem axis, behind the bars.
        m.blob(sp[0] + 1, sp[1] + 0.5, sp[2] + 1, 2.0, 2.6, 2.0, CORE, 0);
        m.core = new double[]{sp[0] + 1, sp[1] + 0.5, sp[2] + 1};
        // Four one-cell LIANA lines fanning upward from just above the core.
        for (int i = 0; i < 4; i++) {
            double ang = i * 1.6;
            m.tube(new double[][]{{sp[0] + 1, sp[1] + 2, sp[2] + 1},
                    {sp[0] + 1 + 5 * Math.cos(ang), sp[1] + 6, sp[2] + 1 + 5 * Math.sin(ang)}}, 0.01, 0.01, LIANA);
        }
        // 片側に寄った嚢のこぶ
        for (double[] o : new double[][]{{6, 5.5}, {12, 6.5}, {17, 5.0}, {21, 6.0}, {25, 4.0}}) {
            // Each entry is {stem index, radius}; the lump sits at offset (+4, -1, +6) from that
            // sample, so all of them lie on one side.
            double[] b = stem[(int) o[0]];
            // Even indices use SAC and odd use SACW: 6 and 12 give SAC, 17, 21 and 25 give SACW.
            // The vertical radius is 15% larger.
            m.blob(b[0] + 4, b[1] - 1, b[2] + 6, o[1], o[1] * 1.15, o[1],
                    (o[0] % 2 == 0) ? SAC : SACW, 0.3);
        }
        // ばらばらの向きに曲がった口
        int[] mouthAt = {14, 20, 26, 30};
        // Mouth offsets from stems 14, 20, 26, 30, pointing in different directions.
        double[][] mouthDir = {{-9, 6, -6}, {8, 7, 7}, {-7, 6, 5}, {4, 8, -3}};
        // Each mouth tube passes through a midpoint that has moved 60% outward but only 30%
        // upward, so it reaches out first and then turns up to its tip.
        for (int i = 0; i < 4; i++) {
            double[] b = stem[mouthAt[i]], d = mouthDir[i];
            double[] tip = {b[0] + d[0], b[1] + d[1], b[2] + d[2]};
            // BARK and BARK2 alternate per mouth.
            m.tube(new double[][]{b, {b[0] + d[0] * 0.6, b[1] + d[1] * 0.3, b[2] + d[2] * 0.6}, tip},
                    2.6, 1.9, (i % 2 == 0) ? BARK : BARK2);
            // SAC rim at the tip, then a bore carved just above it.
            m.blob(tip[0], tip[1], tip[2], 2.6, 1.3, 2.6, SAC, 0.2);
            // Bore centred half a block above the tip.
            m.blob(tip[0], tip[1] + 0.5, tip[2], 1.3, 2.0, 1.3, AIR, 0);
            m.plumes.add(new double[]{tip[0], tip[1] + 1, tip[2], 0.7});
        }
        // 垂れる蔦の束、ところどころ先に嚢
        for (int i = 0; i < 12; i++) {
            // Stem index 8 + 2i; the cap at 30 keeps i = 11 (index 30) inside the 31 samples.
            double[] b = stem[8 + i * 2 > 30 ? 30 : 8 + i * 2];
            // Sideways offsets sx in -4..4 and sz in -3..5 and length 8..20 come from modular
            // steps; i = 1 gives sx = 3, sz = 2, len = 19.
            double sx = i * 7 % 9 - 4, sz = i * 5 % 9 - 3, len = 8 + (i * 11) % 13;
            m.tube(m.curve(8, t -> new double[]{
                    b[0] + sx + Math.sin(t * 4) * 0.8, b[1] - 3 - t * len, b[2] + sz + 3}), 0.6, 0.4, LIANA);
            // Lianas 0, 3, 6 and 9 end in a SAC blob.
            if (i % 3 == 0) {
                m.blob(b[0] + sx, b[1] - 4 - len, b[2] + sz + 3, 1.3, 1.7, 1.3, SAC, 0);
            }
        }
        // 光る筋
        for (int i = 0; i < 3; i++) {
            final int vi = i;
            double[][] slit = m.curve(60, t -> {
                // t * 29 keeps the index below 30.
                double[] b = stem[(int) (t * 29)];
                // Radius 9 - 5.5t matches the blob taper's base law; sin(t*20) * 0.3 makes the
                // angle jitter along the line.
                double r = 9 - 5.5 * t, a = vi * 2.1 + t * 3 + Math.sin(t * 20) * 0.3;
                return new double[]{b[0] + r * Math.cos(a), b[1], b[2] + r * Math.sin(a)};
            });
            // One-cell streaks from the tapering radii above.
            m.tube(slit, 0.01, 0.01, GLOW);
        }
        // 根元の裂け目から腹への通路
        m.tube(new double[][]{{sp[0] + 3, sp[1] - 2, sp[2] + 3}, {stem[5][0] + 2, stem[5][1], stem[5][2] + 2},
                {cx + 2, gy + 2, cz + 12}}, 1.8, 1.9, AIR);
        // SAC bumps on about 0.8% of exposed moss between y 12 and 55.
        m.stud(MOSS, SAC, 0.008, 12, 55, 1.3);
        m.player((int) cx + 3, (int) cz + 15);
        // Cut planes through the core rather than the grid centre.
        m.cutX = (int) (sp[0] + 1);
        m.cutZ = (int) (sp[2] + 1);
        // Path from the base opening up to the belly, reversing the carved passage's points.
        m.inPaths.add(new double[][]{{cx + 2, gy + 2, cz + 14}, {stem[5][0] + 2, stem[5][1], stem[5][2] + 2},
                {sp[0] + 3, sp[1] - 2, sp[2] + 3}});
        // Climb up the outside prop to the stem and then up toward mouth 26.
        m.outPaths.add(new double[][]{{cx + 20, gy + 2, cz + 15}, {cx + 12, gy + 14, cz + 7},
                {stem[16][0] + 3, stem[16][1], stem[16][2] + 3}, {stem[26][0] + 2, stem[26][1], stem[26][2] + 3}});
        m.mark(cx + 2, gy + 3.5, cz + 13, "1", 2,
                "入口。根元の裂け目。ほかに、裂けた腹へ外から直接入れる");
        m.mark(sp[0] + 6, sp[1] + 3, sp[2] + 6, "2", 0,
                "裂けた腹。むき出しの肋の奥に芯が見えている(見えるが、肋と触手が邪魔で近づきにくい)");
        m.mark(sp[0] - 2, sp[1] + 1, sp[2] - 2, "芯", 1, "腹の中に蔦で吊られた塊。外から光が漏れて、遠くからも脈打つのが見える");
        m.mark(stem[17][0] + 6, stem[17][1], stem[17][2] + 9, "3", 0,
                "片側に寄った嚢のこぶ(腫れ物のよう)。重みで塔がそちらへ傾く。触れると破裂");
        m.mark(stem[20][0] + 8, stem[20][1] + 8, stem[20][2] + 7, "4", 0,
                "ばらばらの向きの噴き出し口。噴くたびに塔全体がよじれる");
        m.mark(stem[14][0] + 1, stem[14][1] - 12, stem[14][2] + 5, "5", 0,
                "だらりと垂れた蔦の束(動く)。先に嚢。くぐると絡みつく");
        m.mark(cx + 15, gy + 9, cz + 10, "6", 0,
                "つっかえ棒になった枯れ幹。外から登る道");
        return m;
    }

    /**
     * Builds a damaged copy of base: the voxel grid is copied into a grid padded by 8 on x and z,
     * with each layer shifted sideways by a height-dependent offset so the shape leans and
     * wobbles. Holes, exposed sacs and hanging lianas are then placed at random surface anchors
     * from a Random seeded by rot, so the same rot always gives the same result. Finally the core
     * is restamped, and paths, plumes and markers are moved by the same offset.
     */
    static Model ruin(Model base, String name, String desc, double dx, double dz, int rot, String note) {
        // Padding room on each side so a moderate lean stays inside the new grid; cells shifted
        // beyond it are not copied.
        int pad = 8;
        // Height and ground level unchanged, so only x and z move.
        Model m = new Model(base.W + pad * 2, base.H, base.D + pad * 2, base.G,
                name, desc);
        // scale is copied from base; cutX and cutZ are recomputed from the moved core below.
        m.scale = base.scale;
        // per-height sideways offset that leans and wobbles the copied organ
        IntFunction<double[]> f = y -> {
            // k counts layers above G + 1; layers at or below it get k = 0, leaving only the pad
            // and the constant sin(rot) and cos(rot) wobble.
            double k = Math.max(0, y - base.G - 1);
            // x offset = pad + lean dx * k + a sine wobble of amplitude 2.6. For dx = 0.16 at k =
            // 25 this is 8 + 4 + sin(4 + rot) * 2.6.
            return new double[]{pad + dx * k + Math.sin(k * 0.16 + rot) * 2.6,
                    pad + dz * k + Math.cos(k * 0.13 + rot) * 2.2};
        };
        // Maps destination cells back to source cells, so every destination cell is filled at most
        // once and no gaps open where the offset jumps.
        for (int y = 0; y < m.H; y++) {
            double[] o = f.apply(y);
            for (int x = 0; x < m.W; x++) {
                for (int z = 0; z < m.D; z++) {
                    // Source position is the destination minus the layer offset, rounded to the
                    // nearest cell; positions outside base read as AIR.
                    int v = base.raw((int) Math.round(x - o[0]), y, (int) Math.round(z - o[1]));
                    // AIR and PLAYER are skipped; CARVE values from raw are copied as stored.
                    if (v != AIR && v != PLAYER) m.set(x, y, z, v);
                }
            }
        }
        // Moves a point by the offset of its own layer; (int) p[1] truncates y to pick the layer.
        Function<double[], double[]> mv = p -> {
            // Uses the same f as the voxel copy, so annotations line up with the moved geometry.
            double[] o = f.apply((int) p[1]);
            return new double[]{p[0] + o[0], p[1], p[2] + o[1]};
        };
        // base.core must be non-null here; the cut then follows the moved core.
        m.core = mv.apply(base.core);
        m.cutX = (int) Math.round(m.core[0]);
        m.cutZ = (int) Math.round(m.core[2]);
        // 穴・露出した嚢・垂れ下がる蔦
        Random rnd = new Random(rot);
        // Anchors are exposed solid cells at least 5 above ground, collected once before any
        // damage; later steps re-check cells that holes may have removed.
        List<int[]> anchors = new ArrayList<>();
        // The scan starts at base.G + 5 so damage stays off the ground layers.
        for (int x = 0; x < m.W; x++) for (int y = base.G + 5; y < m.H; y++)
            for (int z = 0; z < m.D; z++) if (m.get(x, y, z) != AIR && m.surface(x, y, z))
                anchors.add(new int[]{x, y, z});
        // With no anchors, none of the random damage is applied, but the patches and core restamp
        // below still run.
        if (!anchors.isEmpty()) {
            // 穴
            for (int i = 0, n = 0; i < 400 && n < 4; i++) {
                // Up to 4 holes within 400 draws.
                int[] a = anchors.get(rnd.nextInt(anchors.size()));
                // Skips anchors within Manhattan distance 14 of the core so holes don't remove it.
                if (Math.abs(a[0] - m.core[0]) + Math.abs(a[1] - m.core[1]) + Math.abs(a[2] - m.core[2]) < 14) continue;
                double r = 4.5 + rnd.nextDouble() * 3;
                // Hole radius 4.5 to 7.5, taller by 20%, with 45% edge noise.
                m.blob(a[0], a[1], a[2], r, r * 1.2, r, AIR, 0.45);
                n++;
            }
            // 露出した嚢
            for (int i = 0, n = 0; i < 400 && n < 6; i++) {
                // Up to 6 sacs within 400 draws.
                int[] a = anchors.get(rnd.nextInt(anchors.size()));
                // Skips anchors a hole has already removed, and those on the side where x + z is
                // below the core's, so sacs appear on one diagonal half.
                if (m.get(a[0], a[1], a[2]) == AIR || a[0] + a[2] < m.core[0] + m.core[2]) continue;
                double r = 2.6 + rnd.nextDouble() * 2.6;
                // Every third sac (n = 2, 5) is SACW.
                m.blob(a[0] + 1, a[1], a[2] + 1, r, r * 1.15, r, (n % 3 == 2) ? SACW : SAC, 0.3);
                n++;
            }
            // 垂れ下がる蔦
            for (int tries = 0, placed = 0; tries < 3000 && placed < 16; tries++) {
                // Up to 16 lianas within 3000 draws.
                int[] a = anchors.get(rnd.nextInt(anchors.size()));
                // Skips anchors removed by earlier holes.
                if (m.get(a[0], a[1], a[2]) == AIR) continue;
                boolean free = true;
                // Requires 6 free cells straight below the anchor.
                for (int k = 1; k <= 6; k++) if (m.get(a[0], a[1] - k, a[2]) != AIR) free = false;
                if (!free) continue;
                // Length 5 to 14.
                int len = 5 + rnd.nextInt(10);
                // Stops early at the first solid cell below; the check uses the anchor column even
                // where the liana steps sideways.
                for (int k = 1; k <= len && m.get(a[0], a[1] - k, a[2]) == AIR; k++) {
                    // At k = 4, 9, 14 the cell moves one block in x, giving a kink.
                    m.set(a[0] + (k % 5 == 4 ? 1 : 0), a[1] - k, a[2], LIANA);
                }
                // Lianas 0, 4, 8, 12 get a SAC at len + 1 below the anchor, even when the liana
                // stopped early.
                if (placed % 4 == 0) m.blob(a[0], a[1] - len - 1, a[2], 1.2, 1.6, 1.2, SAC, 0);
                placed++;
            }
        }
        // SAC gets BURST patches over the full height; the later patches only act from G + 2 up.
        m.patch(SAC, BURST, 0.66, 0.12, 0, m.H);
        m.patch(MOSS, BURST, 0.74, 0.1, base.G + 2, m.H);
        m.patch(BARK, PITH, 0.72, 0.2, base.G + 2, m.H);
        m.patch(BARK2, PITH, 0.74, 0.2, base.G + 2, m.H);
        // Restamps the core at its moved centre after the damage and patches.
        m.blob(m.core[0], m.core[1], m.core[2], 2.0, 2.4, 2.0, CORE, 0);
        // Each path point is moved with mv into a new array.
        for (double[][] p : base.inPaths) m.inPaths.add(Arrays.stream(p).map(mv).toArray(double[][]::new));
        for (double[][] p : base.outPaths) m.outPaths.add(Arrays.stream(p).map(mv).toArray(double[][]::new));
        // Plume size (index 3) is kept; only the position moves.
        for (double[] pl : base.plumes) {
            double[] np = mv.apply(pl);
            m.plumes.add(new double[]{np[0], np[1], np[2], pl[3]});
        }
        // Markers keep label and panel with moved positions.
        for (Marker mk : base.marks) {
            double[] p = mv.apply(new double[]{mk.x, mk.y, mk.z});
            m.marks.add(new Marker(p[0], p[1], p[2], mk.n, mk.panel));
        }
        // The note line goes first, then all of base's legend lines.
        m.legend.add("崩  " + note);
        m.legend.addAll(base.legend);
        m.player(base.W / 2 + pad + 16, base.D / 2 + pad + 16);
        return m;
    }

    /**
     * Hangs a one-cell LIANA line down len blocks from topY, then a blob whose top just overlaps
     * the line's end. The blob centre is topY - len - r with vertical radius 1.25r, so its top is
     * 0.25r above the line's end; with topY 8, len 1, r 1.3 the line ends at 7 and the blob is
     * centred at 5.7.
     */
    static void hang(Model m, double x, double topY, double z, double len, int id, double r) {
        // Radius 0.01 makes the tube a single-cell line.
        m.tube(new double[][]{{x, topY, z}, {x, topY - len, z}}, 0.01, 0.01, LIANA);
        m.blob(x, topY - len - r, z, r, r * 1.25, r, id, 0);
    }

    /**
     * Fills a hollow dome: cells at or above floorY whose normalised distance v lies between 1 -
     * th/rx and 1. Only cells get reports as AIR are filled, so existing solids are kept. Where n3
     * is at or below hole the cell stays open, giving gaps.
     */
    static void shell(Model m, double cx, double floorY, double cz, double rx, double ry, double rz,
                      double th, int id, double hole, double freq) {
        // Starts at floorY, so only the upper half of the ellipsoid is drawn.
        for (int x = 0; x < m.W; x++) for (int y = (int) floorY; y < m.H; y++)
            for (int z = 0; z < m.D; z++) {
                // Distance normalised by each radius, with the centre on the floor.
                double v = Math.sqrt(sq((x - cx) / rx) + sq((y - floorY) / ry) + sq((z - cz) / rz));
                // Thickness th is normalised by rx, so the wall is about th blocks on x but
                // proportionally thicker on y when ry > rx. For rx 21, th 2.2, the inner bound is
                // 1 - 0.105 = 0.895.
                if (v <= 1 && v >= 1 - th / rx && m.get(x, y, z) == AIR
                        && n3(x * freq + 3, y * freq, z * freq) > hole) m.set(x, y, z, id);
            }
    }

    /**
     * A dome of noisy shell and ten ribs around a central PITH column holding the core, with
     * hanging EGG blobs under the roof, a spiral of ledges around the column, and antennae on top.
     */
    static Model phaseA() {
        Model m = new Model(58, 52, 58, 7,
                "フェーズを進める器官 A ―「標本の籠」",
                "根の肋で編んだ丸屋根。天井から、取り込んだ生き物を包んだ標本の嚢が下がる。真ん中に髄の柱。高さ 約 30+触角・幅 約 42【仮】");
        double cx = 29, cz = 29, gy = 7;
        m.ground(gy + 20);
        // Shell radius 21 and height 28; the ribs and egg heights below reuse these two numbers.
        shell(m, cx, gy, cz, 21, 28, 21, 2.2, MOSS, 0.5, 0.12);
        // Ten ribs at 36-degree steps, each a quarter arc from radius 21 at the ground to the apex
        // at gy + 28, so all ribs meet at the top.
        for (int i = 0; i < 10; i++) {
            double ang = i * Math.PI / 5 + 0.15;
            // a goes 0 to pi/2; cos(a) shrinks the horizontal radius while sin(a) lifts y.
            m.tube(m.curve(24, t -> {
                double a = t * Math.PI / 2;
                return new double[]{cx + 21 * Math.cos(a) * Math.cos(ang), gy + 28 * Math.sin(a),
                        cz + 21 * Math.cos(a) * Math.sin(ang)};
            }), 2.0, 1.3, (i % 2 == 0) ? BARK : BARK2);
        }
        // MOSS2 speckles only from y 8 up.
        m.patch(MOSS, MOSS2, 0.68, 0.3, 8, 52);
        m.patch(BARK, MOSS, 0.66, 0.16, 0, 52);
        // 中央:髄の柱と芯
        m.tube(new double[][]{{cx, gy - 1, cz}, {cx, gy + 27, cz}}, 2.6, 1.8, PITH);
        // GLOW helix of radius 2.9 around the column, 16 radians (about 2.5 turns) over 27 blocks.
        m.tube(m.curve(60, t -> new double[]{cx + 2.9 * Math.cos(t * 16), gy + t * 27, cz + 2.9 * Math.sin(t * 16)}),
                0.01, 0.01, GLOW);
        // PITH bulge around the core, drawn before the core so the core overwrites its middle.
        m.blob(cx, gy + 12, cz, 3.6, 3.6, 3.6, PITH, 0.1);
        m.blob(cx, gy + 12, cz, 2.2, 2.6, 2.2, CORE, 0);
        m.core = new double[]{cx, gy + 12, cz};
        // 標本の嚢と足場
        for (int i = 0; i < 18; i++) {
            // ry here is the horizontal distance from the axis, 7 to 15 by (i * 5) % 9; the angle
            // step 2.4 spreads the 18 eggs around the dome.
            double ang = i * 2.4, ry = 7 + (i * 5 % 9);
            // Dome height at that distance from the shell formula, minus 1 so the line starts just
            // under the roof. For ry = 7: 28 * sqrt(1 - 49/441) - 1 is about 25.4.
            double y = gy + 28 * Math.sqrt(Math.max(0, 1 - ry * ry / (21.0 * 21.0))) - 1;
            // Line length 4 to 10 by (i * 3) % 7.
            hang(m, cx + ry * Math.cos(ang), y, cz + ry * Math.sin(ang), 4 + (i * 3) % 7, EGG, 1.7);
        }
        // Six ledges rising 2 blocks each while turning 0.9 radians around the column.
        for (int i = 0; i < 6; i++) {
            double ang = 2.2 + i * 0.9;
            m.blob(cx + 5.5 * Math.cos(ang), gy + 2 + i * 2, cz + 5.5 * Math.sin(ang), 2.3, 0.5, 2.3, CAP, 0);
        }
        // Entrance tunnel through the shell at ground level.
        m.tube(new double[][]{{cx + 21, gy + 2, cz + 13}, {cx + 12, gy + 2, cz + 8}}, 2.2, 2.2, AIR);
        // Five antennae rising from the column top; each ends at radius 10 and height gy + 36,
        // where the GLOW tip is placed.
        for (int i = 0; i < 5; i++) {
            double ang = i * 1.3;
            m.tube(m.curve(12, t -> new double[]{
                    cx + (2 + t * 8) * Math.cos(ang), gy + 27 + t * 13 - t * t * 4,
                    cz + (2 + t * 8) * Math.sin(ang)}), 0.9, 0.5, LIANA);
            // Tip position matches the curve's t = 1 point: radius 2 + 8 and height gy + 27 + 13 -
            // 4.
            m.blob(cx + 10 * Math.cos(ang), gy + 36, cz + 10 * Math.sin(ang), 1.1, 1.1, 1.1, GLOW, 0);
        }
        m.stud(MOSS, SAC, 0.006, 10, 30, 1.4);
        m.player((int) cx + 23, (int) cz + 14);
        m.inPaths.add(new double[][]{{cx + 22, gy + 2, cz + 13.5}, {cx + 12, gy + 2, cz + 8},
                {cx + 6, gy + 2, cz - 2}, {cx - 3, gy + 5, cz - 5}, {cx - 5, gy + 9, cz + 1},
                {cx - 3, gy + 12, cz + 2}});
        // Arc over the dome at angle 0.9, at radius 22, one block beyond the shell radius.
        m.outPaths.add(m.curve(20, t -> {
            double a = t * Math.PI / 2 * 0.95;
            return new double[]{cx + 22 * Math.cos(a) * Math.cos(0.9), gy + 1 + 28 * Math.sin(a),
                    cz + 22 * Math.cos(a) * Math.sin(0.9)};
        }));
        m.mark(cx + 21, gy + 3.5, cz + 13, "1", 2,
                "入口。肋と肋のすき間(屋根は穴だらけで、外から中の光が見える)");
        m.mark(cx - 9, gy + 13, cz + 3, "2", 1,
                "標本の嚢。取り込んだ動物・村人・道具を包んで調べている(= 研究施設)。割ると段 3 の素材と標本");
        m.mark(cx - 4, gy + 6, cz - 6, "3", 1, "柱を巻く棚きのこの足場。守りの Mob は床と足場に");
        m.mark(cx + 1, gy + 12, cz - 4, "芯", 1, "髄の柱のふくらみの中。光る筋が柱を巻いて上り、ここで明滅する");
        m.mark(cx + 9, gy + 37, cz + 4, "4", 0, "屋根の上の触角(動く蔦)。先が光り、空を探るようにゆっくり揺れる");
        m.mark(cx + 14, gy + 15, cz + 12, "5", 0, "肋は外から登れる。屋根の穴から中へ降りられる");
        return m;
    }

    /**
     * A trunk with roots under a noisy PITH knot, seven branches rising from the knot with
     * crystals at their tips, and a carved shaft and chamber reaching the core in the knot. Branch
     * tips and glow lines are computed from the same reach and rise values as the branch curves,
     * so they line up.
     */
    static Model phaseB() {
        Model m = new Model(60, 70, 60, 7,
                "フェーズを進める器官 B ―「髄の樹」",
                "太い幹の上に脳のような節があり、そこから枝が広がって先に光る芽を付ける。光が枝から節へ集まる。高さ 約 55【仮】");
        double cx = 30, cz = 30, gy = 7;
        m.ground(gy + 20);
        // 幹 → 節の根元
        m.tube(new double[][]{{cx, gy - 1, cz}, {cx + 1, gy + 13, cz - 1}, {cx, gy + 25, cz}}, 6.5, 4.5, BARK2);
        // Seven roots spreading 5 to 20 blocks, sinking 6 with a sine wobble.
        for (int i = 0; i < 7; i++) {
            double ang = i * 0.9 + 0.2;
            m.tube(m.curve(12, t -> new double[]{
                    cx + (5 + t * 15) * Math.cos(ang), gy + 5 - t * 6 + Math.sin(t * 3) * 2.5,
                    cz + (5 + t * 15) * Math.sin(ang)}), 2.2, 0.9, ROOT);
        }
        // 節(脳)
        m.ground(gy + 20);
        // Knot centred at gy + 28; the chamber carved later sits in it.
        m.blob(cx, gy + 28, cz, 9.5, 7, 9.5, PITH, 0.28);
        m.patch(PITH, MOSS, 0.6, 0.14, 0, 70);
        // 枝(7 本)と芽
        double[][] tips = new double[7][];
        // Seven branches; reach and rise vary per branch by modular steps.
        for (int i = 0; i < 7; i++) {
            final int bi = i;
            // reach = 15 + ((i * 3) % 5) * 1.6 and rise = 50 + ((i * 5) % 7) * 1.6; for i = 1
            // these are 19.8 and 58.
            double ang = i * Math.PI * 2 / 7 + 0.3, reach = 15 + (i * 3 % 5) * 1.6;
            double rise = 50 + (i * 5 % 7) * 1.6;
            // At t = 1 the horizontal distance equals reach at angle ang + 0.4, and y = gy + 30 +
            // rise - 37, which is rise when gy = 7.
            m.tube(m.curve(20, t -> new double[]{
                    cx + (5 + (reach - 5) * Math.pow(t, 0.8)) * Math.cos(ang + t * 0.4),
                    gy + 30 + (rise - 37) * t * t + Math.sin(t * 5 + bi) * 1.2,
                    cz + (5 + (reach - 5) * Math.pow(t, 0.8)) * Math.sin(ang + t * 0.4)}), 2.6, 1.1,
                    (i % 2 == 0) ? BARK : BARK2);
            // Same curve lifted by 2, drawn as a one-cell GLOW line along the branch.
            double[][] glowLine = m.curve(40, t -> new double[]{
                    cx + (5 + (reach - 5) * Math.pow(t, 0.8)) * Math.cos(ang + t * 0.4),
                    gy + 32 + (rise - 37) * t * t + Math.sin(t * 5 + bi) * 1.2,
                    cz + (5 + (reach - 5) * Math.pow(t, 0.8)) * Math.sin(ang + t * 0.4)});
            m.tube(glowLine, 0.01, 0.01, GLOW);
            // Tip two blocks above the branch end at the same horizontal point.
            tips[i] = new double[]{cx + reach * Math.cos(ang + 0.4), rise + 2, cz + reach * Math.sin(ang + 0.4)};
            // CRYSTAL bud with a SAC cup 2.4 below its centre.
            m.blob(tips[i][0], tips[i][1], tips[i][2], 2.2, 2.6, 2.2, CRYSTAL, 0);
            // The cup's top meets the bottom of the crystal.
            m.blob(tips[i][0], tips[i][1] - 2.4, tips[i][2], 2.6, 1.0, 2.6, SAC, 0);
            // 枝から下がる標本の嚢
            hang(m, cx + reach * 0.6 * Math.cos(ang + 0.2), gy + 30 + (rise - 37) * 0.3,
                    cz + reach * 0.6 * Math.sin(ang + 0.2), 4 + (i % 3) * 2, EGG, 1.5);
        }
        // Branches are drawn before these patches, so they get moss too.
        m.patch(BARK2, MOSS, 0.64, 0.16, 0, 70);
        m.patch(BARK, MOSS, 0.64, 0.16, 0, 70);
        m.patch(MOSS, MOSS2, 0.7, 0.3, 8, 70);
        // 芯と通路
        m.tube(new double[][]{{cx, gy + 3, cz}, {cx + 1, gy + 13, cz - 1}, {cx, gy + 24, cz}}, 2.4, 2.0, AIR);
        // Chamber inside the knot at the core's height.
        m.blob(cx, gy + 28, cz, 5.5, 3.6, 5.5, AIR, 0.05);
        // Side tunnel from outside to the shaft foot.
        m.tube(new double[][]{{cx + 12, gy + 2.5, cz + 8}, {cx, gy + 3, cz}}, 1.9, 1.9, AIR);
        // Ledges at absolute y 12 to 30 every 3 (7 ledges), turned y * 0.8 radians, inside the
        // shaft that runs gy + 3 to gy + 24.
        for (int y = 12; y < 31; y += 3) {
            double a = y * 0.8;
            m.blob(cx + 1.6 * Math.cos(a), y, cz + 1.6 * Math.sin(a), 1.5, 0.5, 1.5, CAP, 0);
        }
        // Core at the chamber's centre.
        m.blob(cx, gy + 28.5, cz, 1.8, 2.2, 1.8, CORE, 0);
        m.core = new double[]{cx, gy + 28.5, cz};
        // Four one-cell GLOW spokes from the core, 90 degrees apart.
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2 + 0.8;
            m.tube(new double[][]{{cx, gy + 29, cz}, {cx + 5 * Math.cos(a), gy + 30, cz + 5 * Math.sin(a)}}, 0.01, 0.01, GLOW);
        }
        // Three drooping lianas from the trunk side.
        for (int i = 0; i < 3; i++) {
            double ang = 0.6 + i * 2;
            m.tube(m.curve(14, t -> new double[]{
                    cx + (8 + t * 6) * Math.cos(ang), gy + 25 - t * 16 + Math.sin(t * 6) * 1.4,
                    cz + (8 + t * 6) * Math.sin(ang)}), 0.9, 0.5, LIANA);
        }
        m.player((int) cx + 14, (int) cz + 9);
        // Path from the tunnel mouth up the shaft's polyline to beside the core.
        m.inPaths.add(new double[][]{{cx + 13, gy + 2.5, cz + 8.5}, {cx, gy + 3, cz}, {cx + 1, gy + 13, cz - 1},
                {cx, gy + 24, cz}, {cx - 2, gy + 27, cz - 1}});
        m.outPaths.add(new double[][]{{cx + 8, gy + 1, cz + 3}, {cx + 6, gy + 13, cz + 3},
                {cx + 7, gy + 25, cz + 5}, {tips[0][0], tips[0][1] - 3, tips[0][2]}});
        m.mark(cx + 12, gy + 4, cz + 8, "1", 2, "入口。根と根の間のうろ");
        m.mark(cx - 1, gy + 15, cz - 2, "2", 1, "幹の中の縦穴。棚きのこの足場をらせんに登る");
        m.mark(cx - 4, gy + 28, cz + 2, "芯", 1,
                "節(脳のようなかたまり)の中の部屋の真ん中。枝から来た光がここに集まって脈打つ");
        m.mark(tips[1][0], tips[1][1], tips[1][2], "3", 0,
                "枝先の光る芽。順番に灯り、光が枝を伝って節へ流れる(考えているように見える)。段 3 の素材");
        m.mark(cx + 9, gy + 23, cz + 9, "4", 0,
                "枝から下がる標本の嚢と、動く蔦の触手");
        m.mark(cx + 6, gy + 13, cz + 5, "5", 0,
                "幹の蔦を登って節の上へ。枝は橋のように渡れる");
        return m;
    }

    /**
     * Three trunks that converge into a knot over a large hollow sac, with a cluster of smaller
     * sacs hung from the knot, a ladder tube under the sac and a shaft up to the core in the knot.
     */
    static Model storA() {
        Model m = new Model(62, 60, 62, 7,
                "蓄えの嚢 A ―「房なりの嚢」",
                "3 本の幹が上で結び合い、その結び目から重い嚢が房になって下がる。いちばん大きい嚢の中が部屋。高さ 約 48【仮】");
        double cx = 31, cz = 31, gy = 7;
        m.ground(gy + 21);
        // Trunks 120 degrees apart starting 1.83 radians round.
        for (int i = 0; i < 3; i++) {
            double ang0 = i * Math.PI * 2 / 3 + 1.83;
            final int bi = i;
            // Radius 24 * (1 - t^1.5) reaches 0 at t = 1 and y rises 44 by t^0.8, so all three end
            // at the centre near gy + 43, inside the knot.
            m.tube(m.curve(24, t -> {
                // Each trunk turns 0.3 radians as it rises.
                double r = 24 * (1 - Math.pow(t, 1.5)), a = ang0 + t * 0.3;
                return new double[]{cx + r * Math.cos(a), gy - 1 + 44 * Math.pow(t, 0.8), cz + r * Math.sin(a)};
            }), 3.8, 2.6, (bi == 1) ? BARK : BARK2);
        }
        // 結び目と大嚢
        m.blob(cx, gy + 42, cz, 5.5, 4, 5.5, BARK2, 0.2);
        // Main sac from gy + 9.5 to gy + 34.5.
        m.blob(cx, gy + 22, cz, 10, 12.5, 10, SAC, 0.1);
        // Stalk from the sac top up into the knot.
        m.tube(new double[][]{{cx, gy + 33, cz}, {cx, gy + 41, cz}}, 3.0, 2.4, BARK);
        // 房の嚢
        for (double[] p : new double[][]{{10, 0.2, gy + 23, 5.5}, {11, 1.6, gy + 27, 5}, {12, 2.9, gy + 20, 6},
                {11, 4.2, gy + 28, 4.5}, {12, 5.4, gy + 23, 5.5}}) {
            // Entry layout {distance - 3, angle, centre y, size}; the first gives distance 13,
            // angle 0.2, y gy + 23, size 5.5.
            double r = p[0] + 3, ang = p[1];
            double bx = cx + r * Math.cos(ang), bz = cz + r * Math.sin(ang);
            // Liana from the knot out to a point 3 above the sac's top, then straight down to its
            // centre.
            m.tube(new double[][]{{cx, gy + 41, cz}, {bx, p[2] + p[3] + 3, bz}, {bx, p[2], bz}}, 1.2, 1.2, LIANA);
            // Vertical radius 25% larger than horizontal.
            m.blob(bx, p[2], bz, p[3], p[3] * 1.25, p[3], SAC, 0.1);
        }
        // All sacs, including the cluster, get SACW patches.
        m.patch(SAC, SACW, 0.6, 0.2, 0, 60);
        m.patch(BARK2, MOSS, 0.64, 0.16, 0, 60);
        m.patch(BARK, MOSS, 0.64, 0.16, 0, 60);
        m.patch(MOSS, MOSS2, 0.7, 0.3, 8, 60);
        // Six meridian streaks at radius 10.3 and height 12.8, just outside the main sac.
        for (int i = 0; i < 6; i++) {
            double ang = i * Math.PI / 3;
            m.tube(m.curve(20, t -> {
                // a runs from -1.3 to 1.3, covering most of the height.
                double a = -1.3 + t * 2.6, r = 10.3 * Math.cos(a);
                return new double[]{cx + r * Math.cos(ang), gy + 22 + 12.8 * Math.sin(a), cz + r * Math.sin(ang)};
            }), 0.01, 0.01, GLOW);
        }
        // 大嚢の中の部屋と床、入口と出口の管
        m.blob(cx, gy + 22, cz, 7.5, 10, 7.5, AIR, 0.05);
        // Fills the bottom of the room with PITH: AIR cells in absolute y 18 to 23 that lie inside
        // an ellipsoid centred at y 29 (gy + 22) with the room's radii. The room's bottom is at
        // 19, so layers 19 to 23 become floor.
        for (int x = (int) cx - 8; x <= cx + 8; x++) {
            for (int z = (int) cz - 8; z <= cz + 8; z++) {
                for (int y = 18; y <= 23; y++) {
                    // Only AIR cells are filled, so the sac wall is untouched.
                    if (m.get(x, y, z) == AIR && sq((x - cx) / 7.5) + sq((y - 29) / 10.0)
                            + sq((z - cz) / 7.5) < 1) m.set(x, y, z, PITH);
                }
            }
        }
        // LIANA tube below the sac; the narrower air bore on the next line leaves a ring of LIANA
        // around an open centre.
        m.tube(new double[][]{{cx, gy + 9, cz}, {cx, gy + 17.5, cz}}, 1.6, 1.6, LIANA);
        // Air bore of radius 1.0 from near the ground up into the room, through the sac bottom.
        m.tube(new double[][]{{cx, gy + 1, cz}, {cx, gy + 17.5, cz}}, 1.0, 1.0, AIR);
        // Shaft from the sac top up through the stalk toward the knot.
        m.tube(new double[][]{{cx, gy + 32, cz}, {cx, gy + 40, cz}}, 1.4, 1.4, AIR);
        // Small chamber in the knot holding the core.
        m.blob(cx, gy + 42, cz, 3.0, 2.2, 3.0, AIR, 0);
        m.blob(cx, gy + 42.5, cz, 1.6, 1.8, 1.6, CORE, 0);
        m.core = new double[]{cx, gy + 42.5, cz};
        // Five ledges on the room wall rising 2.6 each.
        for (int i = 0; i < 5; i++) {
            double ang = 1.0 + i * 1.2;
            m.blob(cx + 6 * Math.cos(ang), gy + 19 + i * 2.6, cz + 6 * Math.sin(ang), 2.0, 0.5, 2.0, CAP, 0);
        }
        for (int i = 0; i < 4; i++) {
            double ang = 0.9 + i * 1.6;
            m.tube(m.curve(14, t -> new double[]{
                    cx + (4 + t * 5) * Math.cos(ang), gy + 40 - t * 14 + Math.sin(t * 6) * 1.3,
                    cz + (4 + t * 5) * Math.sin(ang)}), 0.8, 0.5, LIANA);
        }
        m.player((int) cx + 9, (int) cz + 9);
        m.inPaths.add(new double[][]{{cx + 2, gy + 1, cz + 2}, {cx, gy + 3, cz}, {cx, gy + 17, cz},
                {cx - 5, gy + 20, cz - 2}, {cx - 3, gy + 27, cz - 5}, {cx, gy + 32, cz}, {cx, gy + 40, cz}});
        // Follows trunk 2: its start angle 2 * 2pi/3 + 1.83 is about 2pi - 0.26, matching -0.26
        // here. Radius 25 is one block beyond the trunk's 24.
        m.outPaths.add(m.curve(24, t -> new double[]{
                cx + 25 * (1 - Math.pow(t, 1.5)) * Math.cos(-0.26 + t * 0.3), gy + 1 + 44 * Math.pow(t, 0.8),
                cz + 25 * (1 - Math.pow(t, 1.5)) * Math.sin(-0.26 + t * 0.3)}));
        m.mark(cx + 1, gy + 8, cz + 1, "1", 2, "入口。大嚢の底から垂れる管を、蔦のはしごで登る(嚢は地面から浮いている)");
        m.mark(cx - 5, gy + 17, cz + 1, "2", 1,
                "嚢の中。底に蜜(バイオマス)が溜まっている。壁の棚を登る。壁が呼吸でふくらむ");
        m.mark(cx - 3, gy + 42.5, cz - 2, "芯", 1,
                "幹の結び目(へた)の中。嚢の天井の管を抜けた先。外の幹を登っても行ける");
        m.mark(cx + 14, gy + 23, cz + 8, "3", 0,
                "まわりの小さい嚢。叩くと破裂して蜜と胞子が落ちる。足場にもなるが揺れる");
        m.mark(cx + 20, gy + 7, cz - 5, "4", 0,
                "幹は外から登れる。上から動く蔦の触手が下がる");
        m.mark(cx + 9, gy + 28, cz + 4, "5", 0,
                "光る筋。蓄えが多いほど嚢が大きく・明るくなる(芯を壊すとしぼむ)");
        return m;
    }

    /**
     * A wide sac mostly below ground, bound by arcs and a ring band, hollowed into a large room
     * with a PITH floor, a ROOT pillar holding the core, stepping-stone ledges and a top opening.
     */
    static Model storB() {
        Model m = new Model(62, 46, 62, 7 + 9,
                "蓄えの嚢 B ―「埋もれた大袋」",
                "半分地面に埋まった、ずんぐりした巨大な袋。根の網が締め付けている。中は蜜の池の広間。高さ 約 18・幅 約 40【仮】(低くて広い)");
        // gy = 16 also equals G, passed to the constructor.
        double cx = 31, cz = 31, gy = 7 + 9;
        m.ground(gy + 13);
        // Sac centre gy + 3 with vertical radius 15.
        m.blob(cx, gy + 3, cz, 20, 15, 20, SAC, 0.1);
        m.patch(SAC, SACW, 0.58, 0.14, 0, 46);
        // 締め付ける根の網
        for (int i = 0; i < 5; i++) {
            // Five arcs 36 degrees apart; each crosses over the top, so together they give ten
            // meridians.
            double ang = i * Math.PI / 5 + 0.3;
            // a runs 0 to pi, so r = 20.6 cos a goes from +20.6 through 0 to -20.6, passing over
            // the top at gy + 3 + 15.6.
            m.tube(m.curve(40, t -> {
                // Radii 0.6 beyond the sac's 20 and 15, so the arcs lie on its skin.
                double a = t * Math.PI, r = 20.6 * Math.cos(a);
                return new double[]{cx + r * Math.cos(ang), gy + 3 + 15.6 * Math.sin(a), cz + r * Math.sin(ang)};
            }), 1.3, 1.3, (i % 2 == 0) ? BARK : ROOT);
        }
        // Ring band at gy + 10 around radius 19; 6.3 radians is just over a full circle, and
        // sin(t*19) waves it up and down about 3 times.
        m.tube(m.curve(50, t -> new double[]{cx + 19 * Math.cos(t * 6.3), gy + 10 + Math.sin(t * 19) * 1.5,
                cz + 19 * Math.sin(t * 6.3)}), 1.1, 1.1, BARK2);
        for (int i = 0; i < 6; i++) {
            double ang = i * 1.05;
            // Six streaks at about 60 degrees from near the equator (a = 0.15) up to near the top
            // (a = 1.45).
            m.tube(m.curve(40, t -> {
                // Radii 20.9 and 15.9 sit 0.9 outside the sac.
                double a = 0.15 + t * 1.3, r = 20.9 * Math.cos(a);
                return new double[]{cx + r * Math.cos(ang + 0.5), gy + 3 + 15.9 * Math.sin(a), cz + r * Math.sin(ang + 0.5)};
            }), 0.01, 0.01, GLOW);
        }
        // 広い池の部屋と芯
        m.blob(cx, gy + 3, cz, 16.5, 12, 16.5, AIR, 0.04);
        // Fills the bottom of the room with PITH: AIR cells in absolute y 6 to 13 inside an
        // ellipsoid centred at y 19 (gy + 3) with the room's radii; the room's bottom is at 7, so
        // layers 7 to 13 become floor.
        for (int x = 0; x < m.W; x++) for (int z = 0; z < m.D; z++) for (int y = 6; y <= 13; y++)
            if (m.get(x, y, z) == AIR && sq((x - cx) / 16.5) + sq((y - 19) / 12.0) + sq((z - cz) / 16.5) < 1)
                m.set(x, y, z, PITH);
        // Pillar from below the floor up to gy, with the core blob just above it.
        m.tube(new double[][]{{cx, gy - 9, cz}, {cx, gy, cz}}, 3.2, 2.2, ROOT);
        // Core at gy + 2, on top of the pillar.
        m.blob(cx, gy + 2, cz, 2.0, 2.4, 2.0, CORE, 0);
        m.core = new double[]{cx, gy + 2, cz};
        // Nine ledges in a ring of radius 13.5 at gy - 1.5, just above the floor; 9 * 0.7 = 6.3
        // radians covers the circle.
        for (int i = 0; i < 9; i++) {
            double ang = i * 0.7;
            m.blob(cx + 13.5 * Math.cos(ang), gy - 1.5, cz + 13.5 * Math.sin(ang), 2.6, 0.5, 2.6, CAP, 0);
        }
        m.blob(cx - 6, gy - 2, cz + 5, 1.8, 0.5, 1.8, CAP, 0);
        m.blob(cx + 7, gy - 2, cz - 5, 1.8, 0.5, 1.8, CAP, 0);
        m.blob(cx + 5, gy - 2, cz + 6, 1.8, 0.5, 1.8, CAP, 0);
        // Opening through the sac top into the room.
        m.tube(new double[][]{{cx, gy + 13, cz}, {cx, gy + 20, cz}}, 2.6, 3.0, AIR);
        // Side tunnel from outside into the room near floor level.
        m.tube(new double[][]{{cx + 22, gy + 2, cz + 12}, {cx + 13, gy + 0.5, cz + 7}}, 2.0, 2.0, AIR);
        // Five SAC blobs hung from gy + 14, just under the room's ceiling at gy + 15.
        for (int i = 0; i < 5; i++) {
            double ang = i * 1.3;
            hang(m, cx + 6 * Math.cos(ang), gy + 14, cz + 6 * Math.sin(ang), 4 + (i % 3) * 2, SAC, 1.4);
        }
        // Seven small sacs in a ring at radius 25 on the ground; every third is SACW.
        for (int i = 0; i < 7; i++) {
            double ang = i * 0.9 + 0.1;
            m.blob(cx + 25 * Math.cos(ang), gy + 0.5, cz + 25 * Math.sin(ang), 2.2, 2.4, 2.2, (i % 3 == 0) ? SACW : SAC, 0);
        }
        m.patch(BARK, MOSS, 0.62, 0.2, 0, 46);
        m.stud(GRASS, FERN, 0.0, 0, 0, 1.0);
        m.player((int) cx + 24, (int) cz + 13);
        m.inPaths.add(new double[][]{{cx + 23, gy + 2, cz + 12.5}, {cx + 13, gy, cz + 7},
                {cx + 13, gy - 1, cz - 3}, {cx + 7, gy - 1, cz - 5}, {cx + 2, gy + 1, cz - 1}});
        // Arc over the sac at angle 0.9, from near the equator to near the top, 1.5 beyond its
        // radius.
        m.outPaths.add(m.curve(20, t -> {
            double a = 0.1 + t * 1.45;
            return new double[]{cx + 21.5 * Math.cos(a) * Math.cos(0.9), gy + 3 + 16.5 * Math.sin(a),
                    cz + 21.5 * Math.cos(a) * Math.sin(0.9)};
        }));
        m.mark(cx + 22, gy + 3.5, cz + 12, "1", 2, "入口。袋の脇の裂け目");
        m.mark(cx - 8, gy - 2, cz + 2, "2", 1,
                "蜜の池(バイオマス)。落ちると動きが鈍る。棚きのこの飛び石を渡る");
        m.mark(cx - 3, gy + 2, cz - 2, "芯", 1,
                "池の真ん中に立つ根の柱の上。飛び石で渡るか、縁から撃つ");
        m.mark(cx - 6, gy + 10, cz - 2, "3", 1,
                "天井から下がる胞子嚢。守りの Mob は池の縁と天井に");
        m.mark(cx + 2, gy + 19, cz + 2, "4", 0,
                "てっぺんのへそ。根の網を登ってここから中へ飛び降りられる");
        m.mark(cx + 16, gy + 12, cz + 10, "5", 0,
                "締め付ける根の網。袋は呼吸でゆっくりふくらみ、網がきしむ。芯を壊すとしぼんで地面にへこみが残る");
        return m;
    }

    /**
     * A mound of noisy MOSS blobs dotted with small cells, each holding an EGG. Candidates are
     * collected on the surface before any carving, then a spiral tunnel, a central chamber and a
     * chimney are carved, then cell rims and eggs are stamped.
     */
    static Model nursA() {
        Model m = new Model(62, 44, 62, 5 + 7,
                "苗床の群体 A ―「蜂の巣の丘」",
                "一面に小部屋の穴が開いた丘。穴ごとに卵のような粒が入り、てっぺんに芽が出る。中は蟻の巣のような通路。高さ 約 20・幅 約 44【仮】");
        // gy = 14 while the ground level G is 12.
        double cx = 31, cz = 31, gy = 7 + 7;
        m.ground(gy + 15);
        // Main mound plus two smaller lobes on the next lines.
        m.blob(cx, gy, cz, 22, 15, 22, MOSS, 0.28);
        m.blob(cx - 9, gy + 10, cz - 6, 7, 9, 7, MOSS, 0.25);
        m.blob(cx + 8, gy + 8, cz - 9, 6, 8, 6, MOSS, 0.25);
        m.patch(MOSS, BARK, 0.56, 0.1, 0, 44);
        m.patch(MOSS, BARK2, 0.64, 0.13, 0, 44);
        m.patch(MOSS, MOSS2, 0.68, 0.3, 13, 44);
        // 巣穴と中の粒
        List<int[]> qs = new ArrayList<>();
        // Regular grid of surface cells: only rows where y % 4 == 0, with x % 5 and z % 5 equal to
        // an offset that alternates between 0 and 2 every 4 rows.
        for (int x = 0; x < m.W; x++) for (int y = 15; y < 40; y++) for (int z = 0; z < m.D; z++) {
            if (m.get(x, y, z) == AIR || !m.surface(x, y, z)) continue;
            // For y = 16, y / 4 = 4 is even, so offset 0 (x % 5 == 0 and z % 5 == 0); for y = 20
            // the offset is 2. This staggers the cells from row to row.
            if ((x % 5) == ((y / 4) % 2) * 2 && (y % 4) == 0 && (z % 5) == (((y / 4) % 2) * 2))
                qs.add(new int[]{x, y, z});
        }
        // Adds about 2% of the remaining exposed cells at random; y + 900 keeps this scatter from
        // matching other r3 uses.
        for (int x = 0; x < m.W; x++) for (int y = 15; y < 40; y++) for (int z = 0; z < m.D; z++)
            if (m.get(x, y, z) != AIR && m.surface(x, y, z) && r3(x, y + 900, z) < 0.02) qs.add(new int[]{x, y, z});
        // Central chamber below gy, where the core sits.
        m.blob(cx, gy - 1, cz, 7, 4.5, 7, AIR, 0.05);
        // Spiral tunnel: radius shrinks from 17 to 4 over about 1.1 turns (angle 0.6 to 7.6),
        // while y rises by up to 6 and drops 2, ending near the chamber.
        double[][] hole = m.curve(50, t -> new double[]{
                cx + (17 - 13 * t) * Math.cos(0.6 + t * 7), gy + 1 + 6 * Math.sin(t * 3.1) - t * 2,
                cz + (17 - 13 * t) * Math.sin(0.6 + t * 7)});
        m.tube(hole, 1.8, 1.8, AIR);
        // Entrance tunnel from outside to the spiral's first point.
        m.tube(new double[][]{{cx + 24, gy + 1, cz + 14}, {hole[0][0], hole[0][1], hole[0][2]}}, 1.9, 1.9, AIR);
        // Vertical chimney through the western lobe, joined to the chamber by the next tunnel.
        m.tube(new double[][]{{cx - 9, gy + 4, cz - 6}, {cx - 9, gy + 20, cz - 6}}, 1.6, 1.4, AIR);
        m.tube(new double[][]{{cx - 9, gy + 4, cz - 6}, {cx - 3, gy, cz - 2}}, 1.6, 1.6, AIR);
        // A BARK2 rim is drawn only around candidates still solid after carving, and keepInside
        // limits it to existing solid.
        for (int[] q : qs) if (m.get(q[0], q[1], q[2]) != AIR) m.blob(q[0], q[1], q[2], 2.3, 2.3, 2.3, BARK2, 0, true);
        // EGG at every candidate, including any that carving has opened.
        for (int[] q : qs) m.blob(q[0], q[1], q[2], 1.2, 1.2, 1.2, EGG, 0);
        m.blob(cx, gy - 2.5, cz, 3, 2.6, 3, ROOT, 0.1);
        m.blob(cx, gy - 1.5, cz, 1.8, 2.0, 1.8, CORE, 0);
        m.core = new double[]{cx, gy - 1.5, cz};
        // Nine eggs in a ring on the chamber floor at absolute y 9.6 (gy - 4.4).
        for (int i = 0; i < 9; i++) {
            double ang = i * 0.7;
            // 9 * 0.7 = 6.3 radians covers the ring.
            m.blob(cx + 5 * Math.cos(ang), 9.6, cz + 5 * Math.sin(ang), 1.0, 1.2, 1.0, EGG, 0);
        }
        for (int i = 0; i < 5; i++) {
            double ang = i * 1.26;
            m.tube(new double[][]{{cx, gy - 1, cz}, {cx + 6.5 * Math.cos(ang), gy - 2, cz + 6.5 * Math.sin(ang)}}, 0.01, 0.01, GLOW);
        }
        // LEAF on exposed moss high on the mound and FERN on MOSS2 from y 20.
        m.stud(MOSS, LEAF, 0.012, 24, 44, 1.3);
        m.stud(MOSS2, FERN, 0.05, 20, 44, 0.6);
        for (int i = 0; i < 3; i++) {
            double ang = 0.7 + i * 2;
            m.tube(m.curve(14, t -> new double[]{
                    cx + (15 + t * 9) * Math.cos(ang), gy + 10 - t * 9 + Math.sin(t * 6) * 1.8,
                    cz + (15 + t * 9) * Math.sin(ang)}), 0.9, 0.5, LIANA);
        }
        m.player((int) cx + 26, (int) cz + 15);
        List<double[]> route = new ArrayList<>();
        route.add(new double[]{cx + 25, gy + 1, cz + 14.5});
        // Every third spiral sample (0, 3, ..., 48) joins the route, 17 points in all.
        for (int i = 0; i < hole.length; i += 3) route.add(hole[i]);
        route.add(new double[]{cx + 2, gy - 2, cz + 2});
        m.inPaths.add(route.toArray(new double[0][]));
        m.outPaths.add(new double[][]{{cx + 20, gy + 1, cz + 16}, {cx + 12, gy + 10, cz + 12}, {cx + 2, gy + 15, cz + 6}, {cx - 7, gy + 19, cz - 3}});
        m.mark(cx + 24, gy + 2.5, cz + 14, "1", 2, "入口。丘のふもとの大きめの穴(小部屋の穴は人が入れない)");
        m.mark(cx - 12, gy + 1, cz + 2, "2", 1, "通路。蟻の巣のように渦を巻いて奥へ。壁の小部屋から手先が孵って出てくる");
        m.mark(cx - 4, gy - 1, cz + 3, "芯", 1, "いちばん奥の「女王の間」の母の球根。まわりの床に大きな卵。光る筋が部屋中へ伸びる");
        m.mark(cx + 10, gy + 10, cz + 14, "3", 0, "小部屋と卵のような粒。脈打ち、割れると手先(グレガリアなど)が出る。穴は登る足がかりになる");
        m.mark(cx - 8, gy + 21, cz - 4, "4", 0, "てっぺんの煙突。芽が出ている。ここから中へ降りる近道(女王の間の真上)");
        m.mark(cx + 20, gy + 6, cz + 6, "5", 0, "動く蔦の触手。育った苗床をゲスタトリクスが背負って出ていく");
        return m;
    }

    /**
     * Nine ribs curving inward and upward from a ring round a central pit, with EGG clusters slung
     * between neighbouring ribs, ledges and streaks on some ribs, and a bulb holding the core at
     * the pit's bottom.
     */
    static Model nursB() {
        Model m = new Model(62, 58, 62, 6 + 8,
                "苗床の群体 B ―「肋の揺り籠」",
                "あばら骨のような太い根が輪になって内へ反り、その間に卵の房が吊られる。真ん中の穴に母の球根。高さ 約 38【仮】(屋根がなく開いている)");
        // gy = 14 here; absolute y values below use this.
        double cx = 31, cz = 31, gy = 6 + 8;
        m.ground(gy + 15);
        // Pit carved first, then a cylinder of radius 11 cleared from y 14 to 23 (gy to gy + 9).
        m.blob(cx, gy - 1, cz, 10, 7, 10, AIR, 0.08);
        // Setting AIR stores CARVE, so this clearing reads as carved in raw.
        for (int x = 0; x < m.W; x++) for (int z = 0; z < m.D; z++) for (int y = 14; y < 24; y++)
            if (Math.hypot(x - cx, z - cz) < 11) m.set(x, y, z, AIR);
        // Rib polylines are kept so the eggs, ledges, streaks and outPaths can be placed on their
        // samples.
        double[][][] rib = new double[9][][];
        // Nine ribs 40 degrees apart.
        for (int i = 0; i < 9; i++) {
            // top = 34 + ((i * 4) % 5) * 2; i = 0..4 give 34, 42, 40, 38, 36.
            double ang = i * Math.PI * 2 / 9 + 0.2, top = 34 + (i * 4) % 5 * 2;
            final int ri = i;
            rib[i] = m.curve(24, t -> {
                // Radius goes from 22 at t = 0 to about 6 at t = 1, bulging by up to 3 in the
                // middle.
                double r = 22 - 16 * Math.pow(t, 2.2) + 3 * Math.sin(t * 3.14);
                double x = cx + r * Math.cos(ang + Math.sin(t * 3 + ri) * 0.05);
                double z = cz + r * Math.sin(ang + Math.sin(t * 3 + ri) * 0.05);
                // Starts 4 below gy and rises by top.
                double y = gy - 4 + top * Math.pow(t, 0.85);
                return new double[]{x, y, z};
            });
            // Rib 4 is thicker at its base (3.6 instead of 2.6); all taper to 1.0.
            m.tube(rib[i], (i == 4) ? 3.6 : 2.6, 1.0, (i % 2 == 0) ? BARK2 : BARK);
        }
        // 肋の間のつるし卵
        for (int i = 0; i < 9; i++) for (int k = 9; k <= 19; k += 5) {
            // At k = 9 and 19 only even i are used and at k = 14 only odd i, so clusters alternate
            // levels around the ring: 5 + 4 + 5 = 14 clusters.
            if ((i + k) % 2 == 0) continue;
            // (i + 1) % 9 pairs rib 8 with rib 0.
            double[] a = rib[i][k], b = rib[(i + 1) % 9][k];
            // Liana between the two rib samples, sagging by up to 4 in the middle.
            double[][] egg = m.curve(10, t -> new double[]{
                    a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t - Math.sin(t * Math.PI) * 4,
                    a[2] + (b[2] - a[2]) * t});
            m.tube(egg, 0.6, 0.6, LIANA);
            // Main egg 5.5 below the midpoint, with two smaller eggs offset beside it.
            double ex = (a[0] + b[0]) / 2, ey = (a[1] + b[1]) / 2 - 5.5, ez = (a[2] + b[2]) / 2;
            m.blob(ex, ey, ez, 1.8, 2.2, 1.8, EGG, 0);
            m.blob(ex + 1.6, ey + 1, ez - 1, 1.3, 1.6, 1.3, EGG, 0);
            m.blob(ex - 1.2, ey + 0.5, ez + 1.4, 1.2, 1.5, 1.2, EGG, 0);
        }
        // 肋の棚きのこ
        for (int i = 0; i < 9; i += 2) {
            // Ledges on even ribs at samples 3, 6, ..., 18.
            double[][] r0 = rib[i];
            for (int k = 3; k < 20; k += 3) {
                double[] p = r0[k];
                // Pushed 12% of their distance from the axis outward, so the ledge sits beyond the
                // rib.
                m.blob(p[0] + (p[0] - cx) * 0.12, p[1], p[2] + (p[2] - cz) * 0.12, 2.4, 0.5, 2.4, CAP, 0);
            }
        }
        // Streaks on ribs 0, 3 and 6, each point pushed 13% outward and 0.5 up.
        for (int i = 0; i < 9; i += 3) {
            List<double[]> r = new ArrayList<>();
            for (double[] p : rib[i]) {
                // A fresh point list per rib, so the rib arrays themselves are unchanged.
                r.add(new double[]{p[0] + (p[0] - cx) * 0.13, p[1] + 0.5, p[2] + (p[2] - cz) * 0.13});
            }
            m.tube(r.toArray(new double[0][]), 0.01, 0.01, GLOW);
        }
        m.patch(BARK2, MOSS, 0.62, 0.16, 0, 58);
        m.patch(BARK, MOSS, 0.62, 0.16, 0, 58);
        m.patch(MOSS, MOSS2, 0.7, 0.3, 16, 58);
        // 母の球根
        m.blob(cx, gy - 4, cz, 5, 5, 5, ROOT, 0.15);
        m.blob(cx, gy - 1, cz, 2.2, 2.6, 2.2, CORE, 0);
        m.core = new double[]{cx, gy - 1, cz};
        // Eight eggs in a ring round the bulb plus eight streaks; i % 2 * 3 alternates the streak
        // ends between gy - 5 and gy - 2.
        for (int i = 0; i < 8; i++) {
            double ang = i * 0.8;
            m.blob(cx + 7 * Math.cos(ang), gy - 6, cz + 7 * Math.sin(ang), 1.2, 1.4, 1.2, EGG, 0);
            // i % 2 * 3 is (i % 2) * 3 by left-to-right evaluation.
            m.tube(new double[][]{{cx, gy - 3, cz}, {cx + 9 * Math.cos(ang), gy - 5 + i % 2 * 3, cz + 9 * Math.sin(ang)}}, 0.01, 0.01, GLOW);
        }
        // Six ledges spiralling down into the pit, dropping 0.9 each.
        for (int i = 0; i < 6; i++) {
            double ang = 0.3 + i * 1.05;
            m.blob(cx + 8.5 * Math.cos(ang), gy + 0.5 - i * 0.9, cz + 8.5 * Math.sin(ang), 2.0, 0.5, 2.0, CAP, 0);
        }
        m.player((int) cx + 24, (int) cz + 12);
        m.inPaths.add(new double[][]{{cx + 23, gy + 1, cz + 12}, {cx + 13, gy + 1, cz + 7}, {cx + 8, gy + 1, cz + 3},
                {cx + 7, gy - 2, cz - 5}, {cx + 3, gy - 4, cz - 6}, {cx + 1, gy - 3, cz - 3}});
        // Samples 1 to 21 of rib 1.
        m.outPaths.add(Arrays.copyOfRange(rib[1], 1, 22));
        m.mark(cx + 18, gy + 2.5, cz + 10, "1", 2, "入口は肋の間のどこからでも(壁がない)。そのぶん守りの Mob が多い");
        m.mark(cx - 8, gy - 3, cz + 2, "芯", 1, "真ん中の穴の底、母の球根のてっぺん。むき出しだが、穴の中は卵と手先だらけ");
        m.mark(cx - 9, gy + 12, cz - 3, "2", 1, "吊られた卵の房。脈打ち、熟すと落ちて割れ、手先が出る。上から撃ち落とせる");
        m.mark(cx + 12, gy + 22, cz + 10, "3", 0, "肋は棚きのこを足場に外から登れる。上から芯を狙い撃てる");
        m.mark(cx + 20, gy + 8, cz + 2, "4", 0, "肋そのものが呼吸でゆっくり開閉する(動く触手の役)。光る筋が根元から先へ");
        return m;
    }

    /**
     * Ground level 30 sits well above gy = 7: a shaft is carved from below gy up to the surface,
     * with a root knot above it, roots arching out and diving into the ground, a main root down
     * the shaft to the core, crystals and ledges spiralling round the wall, and a GLOW band across
     * the grid at the bottom.
     */
    static Model leyA() {
        // Ground level 30 while gy is 7, so most of the structure is below it.
        Model m = new Model(58, 56, 58, 30,
                "地脈を吸う根 A ―「沈む根の井戸」",
                "地上は根のこぶと、弧を描いて地面へ潜る根だけ。その下に、地脈の線まで届く縦穴がある。地上の高さ 約 14・地下の深さ 約 25【仮】");
        double cx = 29, cz = 29, gy = 7;
        m.ground(gy + 20);
        // Shaft of radius 6 from gy - 2 to gy + 24.
        m.tube(new double[][]{{cx, gy - 2, cz}, {cx, gy + 24, cz}}, 6.0, 6.0, AIR);
        // Knot at gy + 30, above the shaft.
        m.blob(cx, gy + 30, cz, 9, 6.5, 9, BARK2, 0.25);
        // Eight roots at 45-degree steps, alternating ROOT and BARK, each with a GLOW line above
        // it.
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4 + 0.2;
            final int ri = i;
            m.tube(m.curve(30, t -> {
                // Roots reach 6 to 23 blocks from the axis.
                double r = 6 + 17 * t;
                // For t < 0.75 the root arches up by 8 and ends at gy + 30 - 4.5 = gy + 25.5;
                // after that it drops 30 per unit t, ending 7.5 lower at gy + 18. Both branches
                // give gy + 25.5 at t = 0.75, so the curve is continuous.
                double y = (t < 0.75) ? gy + 30 + 8 * Math.sin(t / 0.75 * Math.PI) - t * 6
                        : gy + 25.5 - (t - 0.75) * 30;
                return new double[]{cx + r * Math.cos(ang + Math.sin(t * 4 + ri) * 0.1), y,
                        cz + r * Math.sin(ang + Math.sin(t * 4 + ri) * 0.1)};
            }), 2.4, 1.6, (i % 2 == 0) ? ROOT : BARK);
            // GLOW line with the same radius law and no angle wobble.
            m.tube(m.curve(40, t -> {
                double r = 6 + 17 * t;
                // 2.2 higher in the arch and 1.5 higher after the break than the root.
                double y = (t < 0.75) ? gy + 32.2 + 8 * Math.sin(t / 0.75 * Math.PI) - t * 6
                        : gy + 27 - (t - 0.75) * 30;
                return new double[]{cx + r * Math.cos(ang), y, cz + r * Math.sin(ang)};
            }), 0.01, 0.01, GLOW);
        }
        // Moss only from y 30 up, on what stands above ground.
        m.patch(BARK2, MOSS, 0.6, 0.16, 30, 56);
        m.patch(BARK, MOSS, 0.64, 0.16, 30, 56);
        m.patch(ROOT, MOSS, 0.7, 0.16, 30, 56);
        // 縦穴の主根と地脈の線
        m.tube(new double[][]{{cx, gy + 29, cz}, {cx + 0.5, gy + 13, cz - 0.5}, {cx, gy + 1, cz}}, 2.6, 1.8, ROOT);
        // GLOW helix round the main root at radius 2.7, 20 radians over 27 blocks.
        m.tube(m.curve(60, t -> new double[]{
                cx + 2.7 * Math.cos(t * 20), gy + 1 + t * 27, cz + 2.7 * Math.sin(t * 20)}), 0.01, 0.01, GLOW);
        // Band running from x = 2 to x = 56 through the axis at gy - 1, with radius 1.6.
        m.tube(new double[][]{{2, gy - 1, cz - 6}, {cx, gy - 1, cz}, {56, gy - 1, cz + 5}}, 1.6, 1.6, GLOW);
        m.blob(cx, gy + 1, cz, 2.4, 2.6, 2.4, CORE, 0);
        m.core = new double[]{cx, gy + 1, cz};
        // Sixteen crystals on the wall at radius 6, each turned 2.1 radians and 1.3 higher. Their
        // radius shrinks from 2.4 at the bottom to 0.9 at the top.
        for (int i = 0; i < 16; i++) {
            // r = 2.4 - i * 0.1, so i = 15 gives 0.9.
            double ang = i * 2.1, y = gy + 1 + i * 1.3, r = 2.4 - i * 0.1;
            m.blob(cx + 6 * Math.cos(ang), y, cz + 6 * Math.sin(ang), r, r * 1.5, r, CRYSTAL, 0);
        }
        // Twelve ledges spiralling down from gy + 22 by 1.8 each, to gy + 2.2, at radius 4.6.
        for (int i = 0; i < 12; i++) {
            // Angle i * 0.85 gives about 9.35 radians in total, which the inPaths spiral (0.6 +
            // 9.3t) follows.
            double ang = i * 0.85, y = gy + 22 - i * 1.8;
            m.blob(cx + 4.6 * Math.cos(ang), y, cz + 4.6 * Math.sin(ang), 1.8, 0.5, 1.8, CAP, 0);
        }
        m.tube(new double[][]{{cx + 12, gy + 25.5, cz + 9}, {cx + 5, gy + 24, cz + 3}}, 1.8, 1.8, AIR);
        m.player((int) cx + 14, (int) cz + 10);
        // Spiral down the ledges at radius 4.6, from gy + 24 to gy + 3.
        m.inPaths.add(m.curve(40, t -> new double[]{
                cx + 4.6 * Math.cos(0.6 + t * 9.3), gy + 24 - t * 21, cz + 4.6 * Math.sin(0.6 + t * 9.3)}));
        m.outPaths.add(new double[][]{{cx + 16, gy + 25, cz + 12}, {cx + 11, gy + 31, cz + 9}, {cx + 5, gy + 35, cz + 5}});
        m.mark(cx + 12, gy + 27, cz + 9, "1", 2, "入口。根のこぶの下、根と根の間から縦穴へ");
        m.mark(cx - 5, gy + 15, cz + 3, "2", 1, "縦穴。壁の棚きのこをらせんに降りる。真ん中の主根を光が上っていく(吸っている)");
        m.mark(cx - 6, gy + 5, cz - 3, "3", 1, "段 3 の結晶。深いほど大きい。採ると根が気づいて守りの Mob が来る");
        m.mark(cx + 3, gy + 2, cz - 3, "芯", 1,
                "底で主根が地脈の線(光る帯)をつかんでいる所。壊すと線が自由になり、近くの汲み上げ器が元に戻る");
        m.mark(cx + 18, gy + 29, cz + 4, "4", 0, "弧を描いて地面へ潜る根。光る筋が地面からこぶへ流れる。根は登れる");
        m.mark(cx + 2, gy + 37, cz + 2, "5", 0,
                "根のこぶ。地上は低いので、森の中では光る筋と地面の盛り上がりで見つける");
        return m;
    }

    /**
     * A tapering STONE column with a vertical crack cut through it, five roots spiralling up
     * around it, crystals lining both sides of the crack, and the core wedged in the crack.
     */
    static Model leyB() {
        Model m = new Model(54, 66, 54, 10,
                "地脈を吸う根 B ―「締め上げる岩柱」",
                "地脈の真上の岩を根が持ち上げ、巻き付いて締め割っている。割れ目から結晶が噴き出す。高さ 約 45【仮】");
        double cx = 27, cz = 27, gy = 10;
        m.ground(gy + 15);
        // Column from radius 8.5 to 2.6, drifting +3 on x and -2 on z over its height.
        m.tube(new double[][]{{cx, gy - 4, cz}, {cx + 1, gy + 18, cz - 1}, {cx + 3, gy + 42, cz - 2}}, 8.5, 2.6, STONE);
        m.blob(cx - 6, gy + 4, cz + 5, 5, 6, 5, STONE, 0.2);
        m.blob(cx + 7, gy + 3, cz - 5, 4.5, 5, 4.5, STONE, 0.2);
        // Moss on stone only from y 10 up.
        m.patch(STONE, MOSS, 0.62, 0.14, 10, 66);
        // 裂け目
        for (int y = 14; y < 46; y++) for (int z = 0; z < m.D; z++) for (int x = (int) cx; x <= cx + 2; x++) {
            // Clears a slab 3 cells thick (x = cx to cx + 2) through the column from y 14 to 45.
            // Its half-width on z shrinks from 9 at y 14 to about 4 at y 45, and n3 > 0.18 leaves
            // the crack faces ragged.
            if (m.get(x, y, z) != AIR && Math.abs(z - cz) < 9 - (y - 14) * 0.16
                    && n3(x * 0.3, y * 0.2, z * 0.3) > 0.18) m.set(x, y, z, AIR);
        }
        // 締める根
        for (int i = 0; i < 5; i++) {
            // Five roots 72 degrees apart; ofs shifts each root's wobble.
            double ang = i * Math.PI * 2 / 5, ofs = i;
            m.tube(m.curve(50, t -> {
                // Radius 10.5 to 3, turning 5.2 radians, with the centre drifting +2 on x and -1
                // on z to follow the column's lean.
                double r = 10.5 - 7.5 * t + Math.sin(t * 9 + ofs) * 0.8, a = ang + t * 5.2;
                return new double[]{cx + 1 + t * 2 + r * Math.cos(a), gy - 2 + t * 44,
                        cz - 1 - t + r * Math.sin(a)};
            }), 2.0, 0.9, (i % 2 == 0) ? ROOT : BARK2);
            // Streak 1.9 to 2.4 further out on the same spiral, turned 0.05 ahead.
            m.tube(m.curve(90, t -> {
                double r = 12.4 - 8 * t + Math.sin(t * 9 + ofs) * 0.8, a = ang + t * 5.2 + 0.05;
                return new double[]{cx + 1 + t * 2 + r * Math.cos(a), gy - 1.5 + t * 44,
                        cz - 1 - t + r * Math.sin(a)};
            }), 0.01, 0.01, GLOW);
        }
        m.patch(BARK2, MOSS, 0.66, 0.16, 10, 66);
        // 結晶
        for (int i = 0; i < 14; i++) {
            // Height rises 2.2 per crystal; z offset (i * 7 % 11 - 5) in -5..5 shrinks by (1 -
            // i/20) higher up.
            double y = gy + 6 + i * 2.2, z = cz + (i * 7 % 11 - 5) * (1 - i / 20.0);
            double r = 0.7 + (i * 3 % 4) * 0.3;
            // Even i add a crystal on the +x side at cx + 3.2, beyond the crack's x = cx + 2.
            if (i % 2 == 0) m.blob(cx + 3.2, y, z, r, r * 1.7, r, CRYSTAL, 0);
            // Every i adds a smaller crystal on the -x side.
            m.blob(cx - 1.2, y + 1, z + 1.5, r * 0.8, r * 1.4, r * 0.8, CRYSTAL, 0);
        }
        // 地面を走る光るひび
        for (int i = 0; i < 5; i++) {
            // Five streaks across the ground at absolute y 11.2, just above ground level 10,
            // running outward from radius 9 to 24.
            double ang = i * 1.26 + 0.5;
            m.tube(m.curve(20, t -> {
                // Distance grows from 9 to 24 along the streak.
                double r = 9 + t * 15;
                return new double[]{cx + r * Math.cos(ang + Math.sin(t * 5) * 0.1), 11.2,
                        cz + r * Math.sin(ang + Math.sin(t * 5) * 0.1)};
            }), 0.01, 0.01, GLOW);
        }
        // Core inside the crack, at x cx + 1.
        m.blob(cx + 1, gy + 19, cz, 2.0, 2.6, 2.4, CORE, 0);
        m.core = new double[]{cx + 1, gy + 19, cz};
        // Seven ledges in the crack at x cx + 1, rising 2 each; z zigzags by (i % 2) * 2 while
        // drifting 1.4 per step.
        for (int i = 0; i < 7; i++) {
            m.blob(cx + 1, gy + 6 + i * 2, cz + 5 - i * 1.4 + i % 2 * 2, 1.4, 0.5, 1.6, CAP, 0);
        }
        m.player((int) cx + 3, (int) cz + 13);
        // Cut plane through the crack's middle slice.
        m.cutX = (int) cx + 1;
        m.inPaths.add(new double[][]{{cx + 1, gy + 2, cz + 12}, {cx + 1, gy + 4, cz + 8},
                {cx + 1, gy + 8, cz + 5}, {cx + 1, gy + 14, cz + 3}, {cx + 1, gy + 18, cz + 2}});
        // Follows the roots' spiral at radius 11.5 to 4.
        m.outPaths.add(m.curve(40, t -> {
            double r = 11.5 - 7.5 * t, a = 1.2 + t * 5.2;
            return new double[]{cx + 1 + t * 2 + r * Math.cos(a), gy - 1 + t * 44, cz - 1 - t + r * Math.sin(a)};
        }));
        m.mark(cx + 2, gy + 5, cz + 9, "1", 2, "入口。岩柱の根元の割れ目(縦に長いすきま)");
        m.mark(cx - 2, gy + 12, cz + 4, "2", 1, "割れ目の中を棚きのこの足場で登る。両側の壁から結晶が生えている(段 3 の結晶)");
        m.mark(cx - 2, gy + 20, cz - 2, "芯", 1, "割れ目の真ん中、岩の間に挟まった光る塊。根がここから岩を割っている");
        m.mark(cx + 9, gy + 20, cz + 5, "3", 0, "巻き付く根と光る筋。光が地面から上へ流れる(吸っている)。根はらせんの道として登れる");
        m.mark(cx + 14, gy + 2, cz + 12, "4", 0, "地面を走る光るひび。地脈の線の向き。近くの汲み上げ器はここへ力を取られる");
        m.mark(cx + 4, gy + 34, cz + 2, "5", 0, "岩の先から噴き出した結晶。根が締めるたびに岩がきしみ、かけらが落ちる");
        return m;
    }

    /**
     * TOWER has four variants (indices 0 to 3); every other kind has three.
     */
    public static int variants(OrganKind kind) {
        return kind == OrganKind.TOWER ? 4 : 3;
    }

    /**
     * True for the highest index only: 3 for TOWER, 2 for the others.
     */
    public static boolean isRuin(OrganKind kind, int variant) {
        return variant == variants(kind) - 1;
    }

    /**
     * Maps 0, 1, 2 to A, B, C by offsetting from 'A'.
     */
    public static String variantName(int variant) {
        return String.valueOf((char) ('A' + variant));
    }

    /**
     * Entry point: builds the raw model, then makes sure a visible core exists.
     */
    static Model build(OrganKind kind, int variant, int seed) {
        Model m = buildRaw(kind, variant, seed);
        // Runs after buildRaw has cleared the seed; it stamps no new Model, so that does not
        // matter here.
        ensureCore(m);
        return m;
    }

    /**
     * If the model has a core point but fewer than 8 CORE cells remain, restamps a small core
     * there. Models with no core point are left as they are.
     */
    static void ensureCore(Model m) {
        if (m.core == null) {
            return;
        }
        // Counts stored bytes, so CORE cells overwritten by later shapes are not counted.
        int counted = histogram(m)[CORE];
        // 8 or more CORE cells counts as enough.
        if (counted >= 8) {
            return;
        }
        // Core restamped with radii 1.6, 2.0, 1.6 and no noise.
        m.blob(m.core[0], m.core[1], m.core[2], 1.6, 2.0, 1.6, CORE, 0);
    }

    /**
     * Selects the builder for kind and variant. Any variant at or beyond the last index (and any
     * negative one) falls into the default branch, which for every kind but TOWER derives a ruin
     * of one of the kind's builders.
     */
    private static Model buildRaw(OrganKind kind, int variant, int seed) {
        // Only the low 16 bits are used, matching the title-hash fallback's range.
        SEED.set(seed & 0xFFFF);
        try {
            // floorMod keeps rot in 0..996 even for negative seeds; seed -5 gives 992.
            int rot = Math.floorMod(seed, 997);
            // The switch expression must return a model for every kind, so SPORE_GLAND throws
            // instead.
            return switch (kind) {
                case TOWER -> switch (variant) {
                    case 0 -> towerA();
                    case 1 -> towerB();
                    case 2 -> towerC();
                    default -> towerD();
                };
                case PHASE -> switch (variant) {
                    case 0 -> phaseA();
                    case 1 -> phaseB();
                    // The ruin base is built inside this call, so it uses the same seed; the
                    // constant added to rot differs per kind so different kinds decay differently
                    // for one seed.
                    default -> ruin(phaseA(), "C", "", 0.16, 0.1, 3 + rot, "");
                };
                case SAC -> switch (variant) {
                    case 0 -> storA();
                    case 1 -> storB();
                    default -> ruin(storA(), "C", "", 0.2, -0.08, 5 + rot, "");
                };
                case NURSERY -> switch (variant) {
                    case 0 -> nursA();
                    case 1 -> nursB();
                    default -> ruin(nursB(), "C", "", 0.18, 0.14, 8 + rot, "");
                };
                case LEY -> switch (variant) {
                    case 0 -> leyA();
                    case 1 -> leyB();
                    default -> ruin(leyB(), "C", "", 0.24, 0.06, 11 + rot, "");
                };
                // Thrown from inside the try, so the finally still clears the seed.
                case SPORE_GLAND -> throw new IllegalArgumentException("the spore gland has no organ model (OrganShape builds it)");
            };
        } finally {
            // Removing the seed stops it from leaking into later models built on this thread.
            SEED.remove();
        }
    }

    /**
     * Counts cells per stored id over the whole grid; CARVE is counted in its own bucket, separate
     * from AIR.
     */
    static int[] histogram(Model m) {
        int[] h = new int[32];
        for (int x = 0; x < m.W; x++) {
            for (int y = 0; y < m.H; y++) {
                for (int z = 0; z < m.D; z++) {
                    // Stored bytes are used directly as indices; every id defined above is below
                    // 32.
                    h[m.v[x][y][z]]++;
                }
            }
        }
        return h;
    }

    /**
     * Number of small variants per kind, matching the two halves of each small sheet.
     */
    public static final int SMALL_VARIANTS = 2;

    /**
     * Two small variants on one 40-wide sheet: a is built around x = 10 and b around x = 29, so
     * buildSmall can cut the sheet at x = 20.
     */
    static Model towerSmall() {
        Model m = new Model(40, 22, 22, 4,
                "胞子の塔・小 ― 林床にある家〜小屋の大きさ",
                "左 a「噴き出しこぶ」高さ 約 8 / 右 b「嚢の房の切り株」高さ 約 10【仮】。どちらも 1 部屋で、芯はすぐ奥");
        // scale, cut and dimGround are fixed values on the sheet; buildSmall does not copy them.
        m.scale = 20;
        m.cutX = 0;
        m.cutZ = 11;
        m.dimGround = true;
        double cx = 10, cz = 10;
        m.blob(cx, 6, cz, 6, 4.5, 6, MOSS, 0.25);
        m.patch(MOSS, BARK, 0.6, 0.2, 4, 22);
        m.patch(MOSS, MOSS2, 0.68, 0.3, 4, 22);
        // Each entry is {x, z, top y} for one mouth.
        double[][] mouths = {{cx - 2, cz - 2, 12}, {cx + 2.5, cz - 1, 10}, {cx - 0.5, cz + 2.5, 9}};
        for (double[] mh : mouths) {
            // Mouth tube from y 8 to the top, with a single SAC cell at the top and a plume above
            // it.
            m.tube(new double[][]{{mh[0], 8, mh[1]}, {mh[0], mh[2], mh[1]}}, 1.6, 1.3, BARK);
            // (int) truncates the fractional x and z, so the SAC cell is the cell containing that
            // point.
            m.set((int) mh[0], (int) mh[2], (int) mh[1], SAC);
            m.plumes.add(new double[]{mh[0] + 0.5, mh[2] + 1, mh[1] + 0.5, 0.3});
        }
        // Room carved after the mouths, so their lower parts are cut where they overlap it.
        m.blob(cx, 6.5, cz, 3.4, 2.2, 3.4, AIR, 0);
        m.tube(new double[][]{{cx, 5.5, cz + 7}, {cx, 6, cz + 2}}, 1.2, 1.2, AIR);
        // Two CORE cells stacked at y 6 and 7; buildSmall averages CORE cells to find the core.
        m.set((int) cx, 7, (int) cz - 2, CORE);
        m.set((int) cx, 6, (int) cz - 2, CORE);
        m.tube(new double[][]{{cx + 4, 7, cz + 3}, {cx + 7, 9, cz + 5}, {cx + 8, 6, cz + 6}}, 0.6, 0.5, LIANA);
        m.stud(MOSS, SAC, 0.02, 5, 10, 0.8);
        // Second variant built further along x, in the right half of the sheet.
        double hx = 29, hz = 10;
        m.tube(new double[][]{{hx, 4, hz}, {hx, 10, hz}}, 3.6, 3.0, BARK2);
        m.patch(BARK2, MOSS, 0.6, 0.2, 4, 22);
        // Hollow inside the stump and a door along z.
        m.tube(new double[][]{{hx, 5, hz}, {hx, 9, hz}}, 2.0, 1.8, AIR);
        m.tube(new double[][]{{hx, 5.5, hz + 5}, {hx, 5.5, hz}}, 1.1, 1.1, AIR);
        m.blob(hx, 12, hz, 3.2, 2.6, 3.2, SAC, 0.2);
        m.blob(hx - 3, 10, hz + 2, 1.8, 1.8, 1.8, SAC, 0);
        m.blob(hx + 3, 11, hz + 1, 1.6, 1.6, 1.6, SACW, 0);
        // Vent from inside the stump up through the sac cluster.
        m.tube(new double[][]{{hx, 9, hz}, {hx, 16, hz}}, 0.8, 0.8, AIR);
        m.plumes.add(new double[]{hx + 0.5, 15, hz + 0.5, 0.45});
        m.set((int) hx, 8, (int) hz, CORE);
        m.set((int) hx, 9, (int) hz, CORE);
        for (int i = 0; i < 4; i++) {
            double ang = i * 1.6 + 0.5;
            m.tube(new double[][]{{hx + 3 * Math.cos(ang), 6, hz + 3 * Math.sin(ang)},
                    {hx + 6 * Math.cos(ang), 4.5, hz + 6 * Math.sin(ang)}}, 0.9, 0.6, ROOT);
        }
        m.tube(new double[][]{{hx - 3, 9, hz + 3}, {hx - 6, 11, hz + 5}, {hx - 7, 7, hz + 6}}, 0.6, 0.5, LIANA);
        m.player(19, 17);
        m.player((int) hx + 5, 17);
        // Both a and b core markers use the same label; only the first carries a note, so the
        // legend gets one line.
        m.mark(cx, 9.5, cz - 3, "芯", 1, "a はこぶの奥の壁、b は切り株の中の天井(嚢の付け根)。2 ブロックほどの塊");
        m.mark(hx + 1.5, 10, hz, "芯", 1, null);
        m.mark(cx, 6.5, cz + 7.5, "1", 0, "入口(かがまずに入れる 2 ブロックの穴)");
        m.mark(hx, 6.5, hz + 5.5, "1", 0, null);
        m.mark(cx + 8, 9, cz + 5, "2", 0, "蔦の触手が 1 本だけ動く");
        m.mark(hx + 4, 13, hz + 2, "3", 0, "b は嚢の房そのものが噴き出し口。叩くと破裂して胞子をかぶる");
        return m;
    }

    /**
     * Common 38 x 20 x 20 sheet for the other small models, halved at x = 19 by buildSmall; scale,
     * cut and dimGround are set the same way as on the tower sheet.
     */
    static Model sm(String name, String desc) {
        Model m = new Model(38, 20, 20, 3, name, desc);
        m.scale = 20;
        m.cutX = 0;
        m.cutZ = 10;
        m.dimGround = true;
        return m;
    }

    /**
     * Small dome with ribs and eggs on the left, and a PITH bud on a trunk with crystal tips on
     * the right.
     */
    static Model phaseSmall() {
        Model m = sm("フェーズを進める器官・小",
                "左 a「標本のこぶ」高さ 約 7 / 右 b「髄の芽」高さ 約 10【仮】");
        double cx = 10, cz = 10, hx = 28, hz = 10;
        // Seven ribs, each a quarter arc from radius 5 at y 3 to the top at y 9.5.
        for (int i = 0; i < 7; i++) {
            double ang = i * 0.9;
            m.tube(m.curve(10, t -> {
                double a = t * Math.PI / 2;
                return new double[]{cx + 5 * Math.cos(a) * Math.cos(ang), 3 + 6.5 * Math.sin(a),
                        cz + 5 * Math.cos(a) * Math.sin(ang)};
            }), 0.8, 0.7, (i % 2 == 0) ? BARK : BARK2);
        }
        // Shell drawn after the ribs; it only fills AIR cells, so the ribs keep their ids.
        shell(m, cx, 3, cz, 5, 6.5, 5, 1.2, MOSS, 0.55, 0.25);
        // Two eggs hung from y 8 inside the dome.
        hang(m, cx - 1.5, 8, cz - 1, 1.0, EGG, 1.3);
        hang(m, cx + 2, 8, cz - 2, 2.0, EGG, 1.1);
        // Two CORE cells stacked on a PITH cell.
        m.set((int) cx, 4, (int) cz - 1, CORE);
        m.set((int) cx, 5, (int) cz - 1, CORE);
        m.set((int) cx, 3, (int) cz - 1, PITH);
        m.tube(new double[][]{{cx, 9.5, cz}, {cx + 2, 12, cz + 1}}, 0.5, 0.5, LIANA);
        m.set((int) cx + 2, 13, (int) cz + 1, GLOW);
        // Trunk from y 3 to 9 with the PITH bud on top.
        m.tube(new double[][]{{hx, 3, hz}, {hx, 9, hz}}, 2.8, 2.0, BARK2);
        m.blob(hx, 10, hz, 3.2, 2.2, 3.2, PITH, 0.2);
        m.patch(PITH, MOSS, 0.6, 0.2, 0, 20);
        m.patch(BARK2, MOSS, 0.62, 0.2, 4, 20);
        for (int i = 0; i < 4; i++) {
            double ang = i * 1.6 + 0.4;
            // Four branches out and up to radius 5.5 at y 15, each with one CRYSTAL cell above its
            // end.
            m.tube(new double[][]{{hx, 10, hz}, {hx + 4 * Math.cos(ang), 13, hz + 4 * Math.sin(ang)},
                    {hx + 5.5 * Math.cos(ang), 15, hz + 5.5 * Math.sin(ang)}}, 0.8, 0.6, BARK);
            // The crystal sits at y 16, one above the branch's last point.
            m.set((int) (hx + 5.5 * Math.cos(ang)), 16, (int) (hz + 5.5 * Math.sin(ang)), CRYSTAL);
        }
        // Hollow in the trunk and a door along z, then two CORE cells at the trunk top.
        m.tube(new double[][]{{hx, 4, hz}, {hx, 8, hz}}, 1.3, 1.3, AIR);
        m.tube(new double[][]{{hx, 4.5, hz + 4}, {hx, 4.5, hz}}, 1.1, 1.1, AIR);
        m.set((int) hx, 9, (int) hz, CORE);
        m.set((int) hx, 10, (int) hz, CORE);
        m.player(19, 16);
        m.player((int) hx + 5, 16);
        m.mark(cx + 1, 5, cz - 2, "芯", 1, "a は籠の床の光る芽、b は節の付け根(うろの天井)");
        m.mark(hx + 1.5, 10, hz - 1, "芯", 1, null);
        m.mark(cx - 2, 6.5, cz - 1, "1", 1, "標本の嚢(a)。小さな動物を包んでいる");
        m.mark(hx + 4, 16, hz + 3, "2", 0, "光る芽(b)。夜は遠くからこれが見えて見つかる");
        return m;
    }

    /**
     * Small sac bound by arches on the left, and a curved trunk with a cluster of sacs on the
     * right.
     */
    static Model storSmall() {
        Model m = sm("蓄えの嚢・小",
                "左 a「根に抱かれた嚢」高さ 約 7 / 右 b「幹から下がる房」高さ 約 11【仮】");
        double cx = 10, cz = 10, hx = 28, hz = 10;
        // Sac first, then arches over it, then the room carved out.
        m.blob(cx, 6.5, cz, 4.6, 4.0, 4.6, SAC, 0.1);
        m.patch(SAC, SACW, 0.6, 0.25, 0, 20);
        for (int i = 0; i < 4; i++) {
            double ang = i * Math.PI / 4 + 0.4;
            // Arches a = 0 to pi give a half circle of radius 5 and height 6 over the sac.
            m.tube(m.curve(20, t -> {
                double a = t * Math.PI;
                return new double[]{cx + 5 * Math.cos(a) * Math.cos(ang), 5 + 6 * Math.sin(a),
                        cz + 5 * Math.cos(a) * Math.sin(ang)};
            }), 0.6, 0.6, (i % 2 == 0) ? BARK : ROOT);
        }
        m.blob(cx, 6.5, cz, 3.0, 2.6, 3.0, AIR, 0);
        m.tube(new double[][]{{cx, 5, cz + 6}, {cx, 5.5, cz + 2}}, 1.1, 1.1, AIR);
        // Fills the 7 x 7 square at y 4 with PITH wherever it is air after carving.
        for (int x = (int) cx - 3; x <= cx + 3; x++) {
            for (int z = (int) cz - 3; z <= cz + 3; z++) {
                if (m.get(x, 4, z) == AIR) {
                    m.set(x, 4, z, PITH);
                }
            }
        }
        // Two CORE cells on the room's back wall.
        m.set((int) cx, 5, (int) cz - 2, CORE);
        m.set((int) cx, 6, (int) cz - 2, CORE);
        // Trunk rising and curving over by sin(t * 2.2).
        m.tube(m.curve(12, t -> new double[]{hx - 6 + t * 9, 3 + 11 * Math.sin(t * 2.2), hz - 1}), 1.5, 1.1, BARK2);
        m.patch(BARK2, MOSS, 0.62, 0.2, 4, 20);
        m.blob(hx, 8, hz, 2.6, 3.0, 2.6, SAC, 0);
        m.blob(hx - 3.5, 9.5, hz + 1, 1.7, 2.0, 1.7, SACW, 0);
        m.blob(hx + 3, 7, hz + 1, 1.8, 2.2, 1.8, SAC, 0);
        m.tube(new double[][]{{hx, 11, hz}, {hx, 13, hz - 1}}, 0.6, 0.6, LIANA);
        // Hollows the central sac after the cluster is drawn.
        m.blob(hx, 8, hz, 1.5, 1.8, 1.5, AIR, 0);
        m.set((int) hx, 13, (int) hz - 1, CORE);
        m.set((int) hx, 12, (int) hz - 1, CORE);
        m.player(18, 16);
        m.player((int) hx + 6, 16);
        m.mark(cx + 1, 6, cz - 3, "芯", 1, "a は嚢の中の奥の壁(床に蜜)、b は幹と房の付け根(登って叩くか、下から撃つ)");
        m.mark(hx + 1.5, 13, hz - 1, "芯", 1, null);
        m.mark(cx + 4, 9, cz + 2, "1", 0, "締め付ける根。呼吸でふくらむ");
        m.mark(hx + 4, 7, hz + 2, "2", 0, "房の嚢は叩くと破裂");
        return m;
    }

    /**
     * Small ring of eggs on the left, and a stump with rings of holes and eggs on the right.
     */
    static Model nursSmall() {
        Model m = sm("苗床の群体・小",
                "左 a「卵の巣」高さ 約 5 / 右 b「蜂の巣の切り株」高さ 約 9【仮】");
        double cx = 10, cz = 10, hx = 28, hz = 10;
        // Six curved stakes leaning inward.
        for (int i = 0; i < 6; i++) {
            double ang = i * 1.05 + 0.3;
            m.tube(m.curve(10, t -> new double[]{
                    cx + (5 - 3 * t * t) * Math.cos(ang), 3 + 6 * t, cz + (5 - 3 * t * t) * Math.sin(ang)}),
                    0.9, 0.5, (i % 2 == 0) ? BARK : BARK2);
        }
        // MOSS ring at y 3.6; 6.3 radians is just over a full circle.
        m.tube(m.curve(20, t -> new double[]{cx + 4.2 * Math.cos(t * 6.3), 3.6, cz + 4.2 * Math.sin(t * 6.3)}), 1.0, 1.0, MOSS);
        for (int i = 0; i < 6; i++) {
            double ang = i * 1.1;
            m.blob(cx + 2.3 * Math.cos(ang), 4, cz + 2.3 * Math.sin(ang), 1.0, 1.3, 1.0, EGG, 0);
        }
        // ROOT cell under the centre and two CORE cells beside it.
        m.set((int) cx, 3, (int) cz, ROOT);
        m.set((int) cx, 4, (int) cz - 1, CORE);
        m.set((int) cx, 5, (int) cz - 1, CORE);
        m.tube(new double[][]{{hx, 3, hz}, {hx, 10, hz}}, 3.6, 2.8, BARK2);
        m.patch(BARK2, MOSS, 0.6, 0.2, 4, 20);
        m.tube(new double[][]{{hx, 4, hz}, {hx, 8, hz}}, 1.6, 1.4, AIR);
        m.tube(new double[][]{{hx, 4.5, hz + 5}, {hx, 4.5, hz}}, 1.1, 1.1, AIR);
        // Rings at y 5, 7, 9: each has six holes at radius 3.2 and six eggs at radius 2.4, turned
        // by y so rows don't line up.
        for (int y = 5; y <= 9; y += 2) {
            for (int k = 0; k < 6; k++) {
                double ang = k * 1.05 + y;
                // Holes use Math.round, unlike the (int) truncation elsewhere on this sheet.
                m.set((int) Math.round(hx + 3.2 * Math.cos(ang)), y, (int) Math.round(hz + 3.2 * Math.sin(ang)), AIR);
                // Egg one step inward from each hole.
                m.set((int) Math.round(hx + 2.4 * Math.cos(ang)), y, (int) Math.round(hz + 2.4 * Math.sin(ang)), EGG);
            }
        }
        m.blob(hx, 11.5, hz, 1.6, 1.2, 1.6, LEAF, 0);
        m.set((int) hx, 4, (int) hz - 1, CORE);
        m.set((int) hx, 5, (int) hz - 1, CORE);
        m.player(18, 16);
        m.player((int) hx + 6, 16);
        m.mark(cx + 1, 5, cz - 2, "芯", 1, "a は卵に囲まれた真ん中の球根、b は切り株のうろの奥");
        m.mark(hx + 1.5, 5, hz - 2, "芯", 1, null);
        m.mark(cx - 3, 5, cz - 1, "1", 1, "卵のような粒。近づくと割れて手先が出る");
        m.mark(hx + 3.5, 8, hz + 2, "2", 0, "小部屋の穴と粒(b)。てっぺんに芽");
        return m;
    }

    /**
     * Small root arch over a glow streak on the left, and a stone gripped by roots with a crack on
     * the right.
     */
    static Model leySmall() {
        Model m = sm("地脈を吸う根・小",
                "左 a「光るひびの根の門」高さ 約 7 / 右 b「岩をつかむ根」高さ 約 8【仮】");
        double cx = 10, cz = 10, hx = 28, hz = 10;
        // Root arch 7 high across 10 blocks, with a second root on the next line.
        m.tube(m.curve(14, t -> new double[]{cx - 5 + t * 10, 3 + 7 * Math.sin(t * Math.PI), cz - 1}), 1.4, 1.4, ROOT);
        m.tube(m.curve(14, t -> new double[]{cx - 1 + t * 1, 3 + 7 * Math.sin(t * Math.PI * 0.5), cz - 5 + t * 4}),
                1.1, 1.1, BARK2);
        // One-cell streak along the ground at y 3.
        m.tube(new double[][]{{cx - 7, 3, cz + 1}, {cx, 3, cz}, {cx + 8, 3, cz - 2}}, 0.01, 0.01, GLOW);
        m.blob(cx + 1, 4.5, cz, 1.0, 1.8, 1.0, CRYSTAL, 0);
        m.set((int) cx - 2, 4, (int) cz, CRYSTAL);
        m.set((int) cx, 10, (int) cz - 1, CORE);
        m.set((int) cx, 9, (int) cz - 1, CORE);
        // Stone first; the roots below spiral inward 6 to 0.5 and upward from y 3 to 11.
        m.blob(hx, 6, hz, 3.6, 4.0, 3.6, STONE, 0.2);
        m.patch(STONE, MOSS, 0.62, 0.2, 4, 20);
        for (int i = 0; i < 4; i++) {
            double ang = i * 1.6 + 0.3;
            m.tube(m.curve(14, t -> new double[]{
                    hx + (6 - 5.5 * t) * Math.cos(ang + t), 3 + 8 * t, hz + (6 - 5.5 * t) * Math.sin(ang + t)}),
                    1.0, 0.7, (i % 2 == 0) ? ROOT : BARK2);
        }
        // Clears a slab at x = 28 from y 4 to 9 and z 8 to 14, cutting the stone and roots open.
        for (int y = 4; y < 10; y++) {
            for (int z = (int) hz - 2; z <= hz + 4; z++) {
                m.set((int) hx, y, z, AIR);
            }
        }
        // CORE placed after the clearing, so it is not removed.
        m.set((int) hx, 5, (int) hz - 1, CORE);
        m.set((int) hx, 6, (int) hz - 1, CORE);
        m.blob(hx + 3, 9, hz + 1, 0.9, 1.6, 0.9, CRYSTAL, 0);
        m.set((int) hx - 1, 7, (int) hz + 3, CRYSTAL);
        m.tube(new double[][]{{hx - 8, 3, hz + 2}, {hx, 3, hz + 1}, {hx + 8, 3, hz + 3}}, 0.01, 0.01, GLOW);
        m.player(18, 16);
        m.player((int) hx + 6, 16);
        m.mark(cx + 1.5, 9.5, cz - 1, "芯", 1, "a は根の門のてっぺんの結び目、b は割れた岩の間");
        m.mark(hx + 1.5, 6, hz - 2, "芯", 1, null);
        m.mark(cx - 5, 4, cz + 2, "1", 0, "地面の光るひび(地脈の線)。小さな結晶の芽が生える");
        m.mark(hx + 4, 9, hz + 2, "2", 0, "岩から出た結晶。段 3 の結晶の小さな産地");
        return m;
    }

    /**
     * Builds the small sheet for kind under the seed, then copies the requested half into a new
     * model. Variant 0 takes the left half and any other value the right. The new model gets the
     * half's voxels, a core at the mean of its CORE cells, and the plumes whose x falls in the
     * half; its other fields keep the constructor's defaults.
     */
    static Model buildSmall(OrganKind kind, int variant, int seed) {
        // The new half model below is also constructed under this seed.
        SEED.set(seed & 0xFFFF);
        try {
            Model full = switch (kind) {
                case TOWER -> towerSmall();
                case PHASE -> phaseSmall();
                case SAC -> storSmall();
                case NURSERY -> nursSmall();
                case LEY -> leySmall();
                case SPORE_GLAND -> throw new IllegalArgumentException("the spore gland has no organ model (OrganShape builds it)");
            };
            // the small sheet holds two variants side by side; cut out the requested half
            int half = full.W / 2;
            // The halves meet at W / 2: 20 for the tower sheet, 19 for the others.
            int x0 = (variant == 0) ? 0 : half;
            int x1 = (variant == 0) ? half : full.W;
            // Width x1 - x0; height, depth and ground level come from the sheet.
            Model m = new Model(x1 - x0, full.H, full.D, full.G,
                    full.title, full.sub);
            // Sums of CORE cell positions in the new model's coordinates, averaged below.
            double cxs = 0, cys = 0, czs = 0;
            int coreN = 0;
            for (int x = x0; x < x1; x++) {
                for (int y = 0; y < full.H; y++) {
                    for (int z = 0; z < full.D; z++) {
                        // raw keeps CARVE, so carved cells carry over as CARVE.
                        int id = full.raw(x, y, z);
                        // AIR needs no write since the new grid starts at 0; PLAYER cells are not
                        // copied.
                        if (id == AIR || id == PLAYER) {
                            continue;
                        }
                        // Writes the byte directly, keeping the id as stored.
                        m.v[x - x0][y][z] = (byte) id;
                        // For two cells at x 28 and y 12 and 13 with x0 = 19, the core becomes (9,
                        // 12.5, z).
                        if (id == CORE) {
                            cxs += x - x0;
                            cys += y;
                            czs += z;
                            coreN++;
                        }
                    }
                }
            }
            // With no CORE cells the core stays null.
            if (coreN > 0) {
                m.core = new double[]{cxs / coreN, cys / coreN, czs / coreN};
            }
            // Plume x is shifted into the new model's coordinates; y, z and size are unchanged.
            for (double[] pl : full.plumes) {
                if (pl[0] >= x0 && pl[0] < x1) {
                    m.plumes.add(new double[]{pl[0] - x0, pl[1], pl[2], pl[3]});
                }
            }
            // Returned without ensureCore; the small sheets place their CORE cells directly.
            return m;
        } finally {
            SEED.remove();
        }
    }
}
