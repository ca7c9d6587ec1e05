package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * TakeoverShapes — plans the organ a takeover grows inside a structure, as packed cells
 * relative to the takeover origin.
 *
 *   PHASE   — a budded pod cluster with veins
 *   TOWER   — a stalk rising from the face with a flared cap; big towers get satellites
 *   SAC     — a hanging egg-sac at the end of a stalk
 *   NURSERY — vein network + egg pods studded into floors and walls
 *   LEY     — ground-crawling feeders spotted with crystals, around a knot at the origin
 */
public final class TakeoverShapes {

    private TakeoverShapes() {}

    public static final class ShapesJson {
        public KindJson phase;
        public KindJson tower;
        public KindJson sac;
        public KindJson nursery;
        public KindJson ley;
    }

    /** Json overrides for one kind; pair fields use [lo, hi]. */
    public static final class KindJson {
        public Double sizeSmall;
        public Double sizeBig;
        public double[] countSmall;
        public double[] countBig;
        public double[] lengthSmall;
        public double[] lengthBig;
        public double[] extraBig;
        public Integer veinsSmall;
        public Integer veinsBig;
    }

    /** One kind's knobs, json values clamped or falling back to the defaults. */
    public static final class Kind {
        final double sizeS, sizeB;
        final double[] countS, countB, lenS, lenB, extraB;
        final int veinsS, veinsB;

        Kind(@Nullable KindJson j, double[] countS, double[] countB, double[] lenS, double[] lenB,
             double[] extraB, int veinsS, int veinsB) {
            KindJson k = j != null ? j : new KindJson();
            // size is clamped to [0.3, 3.0] and defaults to 1.0.
            this.sizeS = Math.max(0.3, Math.min(3.0, k.sizeSmall != null ? k.sizeSmall : 1.0));
            this.sizeB = Math.max(0.3, Math.min(3.0, k.sizeBig != null ? k.sizeBig : 1.0));
            this.countS = two(k.countSmall, countS);
            this.countB = two(k.countBig, countB);
            this.lenS = two(k.lengthSmall, lenS);
            this.lenB = two(k.lengthBig, lenB);
            this.extraB = two(k.extraBig, extraB);
            // Vein counts are clamped to [0, 16] for small and [0, 32] for big.
            this.veinsS = Math.max(0, Math.min(16, k.veinsSmall != null ? k.veinsSmall : veinsS));
            this.veinsB = Math.max(0, Math.min(32, k.veinsBig != null ? k.veinsBig : veinsB));
        }

        /** A json [lo, hi] pair when valid (0 ≤ lo ≤ hi), else the default. */
        private static double[] two(@Nullable double[] v, double[] def) {
            // A valid json pair is cloned. The default is returned as is, so kinds may share the
            // same default array.
            return v != null && v.length == 2 && v[0] >= 0 && v[0] <= v[1] ? v.clone() : def;
        }

        double size(boolean big) {
            return big ? sizeB : sizeS;
        }

        int count(boolean big, Random r) {
            return irange(big ? countB : countS, r);
        }

        double len(boolean big, Random r) {
            double[] range = big ? lenB : lenS;
            // The result is uniform in [lo, hi).
            return range[0] + r.nextDouble() * (range[1] - range[0]);
        }

        int extra(Random r) {
            return irange(extraB, r);
        }

        int veins(boolean big) {
            return big ? veinsB : veinsS;
        }

        private static int irange(double[] range, Random r) {
            int lo = (int) Math.round(range[0]);
            // Both ends are included after rounding: [3, 4] gives 3 + nextInt(2), which is 3 or 4.
            // two() keeps lo ≤ hi, and max(1, …) also guards the bound.
            return lo + r.nextInt(Math.max(1, (int) Math.round(range[1]) - lo + 1));
        }
    }

    /** Pair fields use [lo, hi]. */
    public static final class Tuning {
               final Kind phase, tower, sac, nursery, ley;

        public Tuning(@Nullable ShapesJson j) {
            ShapesJson s = j != null ? j : new ShapesJson();
            // One zero pair is shared by every kind's unused channels.
            double[] z = {0, 0}; // irrelevant channels for this kind
            phase   = new Kind(s.phase,   new double[]{3, 4},   new double[]{8, 11},    z, z,        z, 3, 9);
            tower   = new Kind(s.tower,   z,                    z,                      new double[]{5, 9}, new double[]{18, 28}, new double[]{2, 3}, 0, 0);
            sac     = new Kind(s.sac,     z,                    z,                      new double[]{1.7, 2.3}, new double[]{4.5, 6}, new double[]{2, 4}, 0, 0);
            nursery = new Kind(s.nursery, new double[]{6, 9},   new double[]{26, 37},   z, z,        z, 2, 6);
            ley     = new Kind(s.ley,     new double[]{3, 4},   new double[]{9, 12},    z, z,        z, 0, 0);
        }
    }

    /**
     * Tuning is read afresh from the fusion table on every call.
     */
    private static Tuning T() { return StructureFusion.table().takeoverShapes; }

    /** System property ov.takeoverKind pins the party kind by id. */
    @Nullable static OrganKind forcedKind() {
        String p = System.getProperty("ov.takeoverKind");
        return p == null ? null : OrganKind.byId(p);
    }

    /** System property ov.takeoverBig pins big ("1") or small (anything else). */
    @Nullable static Boolean forcedBig() {
        String p = System.getProperty("ov.takeoverBig");
        // Only "1" means big. "true" or any other value pins small.
        return p == null ? null : Boolean.valueOf("1".equals(p));
    }

    // ---- world access — the planner reads the world only through this view ----

    interface World {
        int minY();

        int maxY();

        /** null when the chunk isn't loaded (unknown ≠ air). */
        @Nullable
        BlockState state(int x, int y, int z);

        /** whether the block counts as built (Takeover.isArtificial). */
        boolean artificial(int x, int y, int z, BlockState s);

        /** surface height for has-sky; Integer.MIN_VALUE when the column's chunk is unknown. */
        int height(int x, int z);
    }

    static World live(ServerLevel level) {
        return new World() {
            // One mutable position is reused by every call, so a view must not be shared across
            // threads.
            private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

            @Override
            public int minY() {
                return level.m_141937_();
            }

            @Override
            public int maxY() {
                return level.m_151558_();
            }

            @Override
            public BlockState state(int x, int y, int z) {
                // A chunk that isn't available reports null, so unknown is never read as air.
                if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return null;
                return level.m_8055_(mp.m_122178_(x, y, z));
            }

            @Override
            public boolean artificial(int x, int y, int z, BlockState s) {
                return Takeover.isArtificial(level, mp.m_122178_(x, y, z), s);
            }

            @Override
            public int height(int x, int z) {
                if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null)
                    return Integer.MIN_VALUE;
                return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            }
        };
    }

    // ---- the voxel context: a cell overlay over the world view ----

    private static final int STALK = 17;
    private static final int SAC = 5;
    private static final int CORE = 8;
    private static final int VEIN = 7;
    private static final int EGG = 13;
    private static final int CRYS = 9;
    private static final int CARVE = 1;

    private static final class Ctx {
        final World w;
        final Random rnd;
        /**
         * Insertion order is kept, so iteration in exposeCore() and the packing passes follows the
         * seeded stamping order. The same seed and the same world give the same plan.
         */
        final Map<Long, Integer> cells = new LinkedHashMap<>();
        final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int reads;

        Ctx(World w, Random rnd) {
            this.w = w;
            this.rnd = rnd;
        }

        /** World block, or null when unknown/out-of-range. The cells overlay is separate. */
        @Nullable
        BlockState state(int x, int y, int z) {
            // The minY row itself and everything from maxY up read as unknown, exactly like an
            // unloaded chunk.
            if (y <= w.minY() || y >= w.maxY()) return null;
            BlockState s = w.state(x, y, z);
            // Only known reads are counted, and lastPlanReads reports this count.
            if (s != null) reads++;
            return s;
        }

        /** Air or replaceable, and no fluid. */
        boolean free(int x, int y, int z) {
            BlockState s = state(x, y, z);
            // Unknown is never free, so unloaded chunks stop crawls, drops and sky scans.
            return s != null && (s.m_60795_() || s.m_247087_()) && s.m_60819_().m_76178_();
        }

        boolean solid(int x, int y, int z) {
            BlockState s = state(x, y, z);
            // Forest-part blocks never count as solid, so the organ does not rest on its own
            // growth.
            return s != null && s.m_280555_() && !Takeover.forestPart(s);
        }

        boolean artificial(int x, int y, int z) {
            BlockState s = state(x, y, z);
            return s != null && w.artificial(x, y, z, s);
        }

        boolean touchesSolid(int x, int y, int z) {
            for (Direction d : Direction.values())
                if (solid(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_())) return true;
            return false;
        }

        boolean touchesArtificial(int x, int y, int z) {
            for (Direction d : Direction.values())
                if (artificial(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_())) return true;
            return false;
        }

        int drop(int x, int y, int z, int cap) {
            int d = 0;
            while (d < cap && free(x, y - 1 - d, z)) d++;
            return d;
        }

        /** Exposed to the sky, or within 3 free blocks of a sky-exposed column along the row. */
        boolean outdoors(int x, int y, int z) {
            if (sky(x, y, z)) return true;
            for (Direction h : Direction.Plane.HORIZONTAL)
                for (int k = 1; k <= 3; k++) {
                    int nx = x + h.m_122429_() * k, nz = z + h.m_122431_() * k;
                    if (!free(nx, y, nz)) break;
                    if (sky(nx, y, nz)) return true;
                }
            return false;
        }

        private boolean sky(int x, int y, int z) {
            int h = w.height(x, z);
            // An unknown column is never sky.
            return h != Integer.MIN_VALUE && h <= y;
        }

        // cell overlay
        Integer get(int x, int y, int z) {
            return cells.get(BlockPos.m_121882_(x, y, z));
        }

        void put(int x, int y, int z, int blk) {
            // The first claim wins. Later stamps never replace a cell, so the order of the grammar
            // calls decides overlaps. core(), coreOverStalk(), hole1() and exposeCore write cells
            // directly to get past this.
            cells.putIfAbsent(BlockPos.m_121882_(x, y, z), blk);
        }

        void remove(int x, int y, int z, int blk) {
            long k = BlockPos.m_121882_(x, y, z);
            Integer c = cells.get(k);
            if (c != null && c == blk) cells.remove(k);
        }

        /** Ball stamp: claims every unclaimed cell within r of the centre. */
        void ball(double cx, double cy, double cz, double r, int blk) {
            int reach = (int) Math.ceil(r);
            for (int ax = -reach; ax <= reach; ax++)
                for (int ay = -reach; ay <= reach; ay++)
                    for (int az = -reach; az <= reach; az++) {
                        int x = fl(cx) + ax, y = fl(cy) + ay, z = fl(cz) + az;
                        // Cells are tested at their centres, so r = 0.75 (reach 1) claims just the
                        // centre cell's neighbours whose centre lies within 0.75.
                        if (sq(x + 0.5 - cx) + sq(y + 0.5 - cy) + sq(z + 0.5 - cz) <= r * r)
                            put(x, y, z, blk);
                    }
        }
    }

    private static int fl(double v) {
        return (int) Math.floor(v);
    }

    private static double sq(double v) {
        return v * v;
    }

    private static double[] nrm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector falls back to straight up instead of dividing by zero.
        return l < 1.0e-9 ? new double[]{0, 1, 0} : new double[]{x / l, y / l, z / l};
    }

    private static double[][] tangents(double[] a) {
        // The reference is switched to +x when the axis is near vertical, because a cross product
        // with a nearly parallel vector would be degenerate.
        double[] ref = Math.abs(a[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
        double[] t1 = nrm(a[1] * ref[2] - a[2] * ref[1], a[2] * ref[0] - a[0] * ref[2],
                a[0] * ref[1] - a[1] * ref[0]);
        // t2 = a × t1. It is unit length only when a is a unit vector, so callers pass normalised
        // axes.
        double[] t2 = {a[1] * t1[2] - a[2] * t1[1], a[2] * t1[0] - a[0] * t1[2],
                a[0] * t1[1] - a[1] * t1[0]};
        return new double[][]{t1, t2};
    }

    /** gaussian-ish in [-1,1]. */
    private static double gauss(Random r) {
        // This is the sum of three uniforms minus 1.5, divided by 1.5, which lies in [-1, 1) and
        // clusters near 0.
        return (r.nextDouble() + r.nextDouble() + r.nextDouble() - 1.5) / 1.5;
    }

    // ---- the grammar: walkers and blobs over the cells overlay ----

    private record Stalk(double[] pos, double[] dir) {
    }

    /** A walker stalk: from (pos, dir) grow `len` blocks with wobble `curl`/`droop`, rings of
     * `r0`→`r1` radius and a bulge every `bulge` blocks (random bulges when `bulge` is 0).
     * Air-blind — the balls go into the cells as STALK. */
    private static Stalk stalk(Ctx ctx, double[] pos, double[] dir, double len, double r0, double r1,
                               double curl, double droop, double bulge) {
        Random r = ctx.rnd;
        double[] p = pos;
        double[] d = dir;
        double phase = r.nextDouble() * Math.PI * 2;
        List<double[]> balls = new ArrayList<>();
        // Steps are 0.5 blocks, so len 10 gives 21 balls (t = 0 … 10). With len 0, t/len is NaN
        // and no ball stamps anything.
        for (double t = 0; t <= len; t += 0.5) {
            // droop is subtracted from y on every step, so the negative droop the tower passes
            // bends the stalk slightly upward.
            d = nrm(d[0] + Math.cos(phase + t * 0.7) * curl, d[1] - droop,
                    d[2] + Math.sin(phase + t * 0.9) * curl);
            p = new double[]{p[0] + d[0] * 0.5, p[1] + d[1] * 0.5, p[2] + d[2] * 0.5};
            double rr = r0 + (r1 - r0) * (t / len);
            // Because t advances by 0.5, both t%bulge = 0 and 0.5 pass the < 0.6 test. With bulge
            // 2, the balls at t = 0, 0.5, 2, 2.5 … swell by 35%. With bulge 0, each ball has a 10%
            // chance of swelling by 45%.
            double bn = bulge > 0 ? (t % bulge < 0.6 ? rr * 0.35 : 0) : (r.nextDouble() < 0.1 ? rr * 0.45 : 0);
            balls.add(new double[]{p[0], p[1], p[2], rr + bn});
        }
        for (double[] b : balls) ctx.ball(b[0], b[1], b[2], b[3], STALK);
        return new Stalk(p, d);
    }

    /** Ellipsoid blob material: fn(x,y,z,along,across,phi) → cell block id (0 = leave).
     * In blob, `wobble` perturbs the rim; `taper` scales the width by along/len. */
    @FunctionalInterface
    private interface MatFn {
        int at(int x, int y, int z, double along, double across, double phi);
    }

    @FunctionalInterface
    private interface Width {
        double at(double v);
    }

    private static void blob(Ctx ctx, double[] c, double[] axis, double len, double width, MatFn fn,
                             double wobble, @Nullable Width taper) {
        // The axis-aligned scan box is 2 blocks wider than the larger semi-axis, to leave room for
        // the rim wobble.
        int reach = (int) Math.ceil(Math.max(len, width) + 2);
        double[][] t = tangents(axis);
        for (int x = fl(c[0] - reach); x <= c[0] + reach; x++)
            for (int y = fl(c[1] - reach); y <= c[1] + reach; y++)
                for (int z = fl(c[2] - reach); z <= c[2] + reach; z++) {
                    double dx = x + 0.5 - c[0], dy = y + 0.5 - c[1], dz = z + 0.5 - c[2];
                    double along = dx * axis[0] + dy * axis[1] + dz * axis[2]; // + = up the axis
                    double ax = dx * t[0][0] + dy * t[0][1] + dz * t[0][2];
                    double az = dx * t[1][0] + dy * t[1][1] + dz * t[1][2];
                    double across = Math.hypot(ax, az);
                    // along/len runs from -1 at the bottom to +1 at the top inside the ellipsoid,
                    // which is the range the taper functions expect.
                    double w = taper != null ? taper.at(along / len) : 1.0;
                    double rim = wobble * Math.sin(x * 1.3 + y * 0.7) * Math.cos(z * 1.1 - y * 0.5);
                    // rim lies in [-wobble, wobble], so the surface bulges in or out by up to that
                    // fraction of the unit ellipsoid.
                    if (sq(along / len) + sq(across / (width * w)) <= 1.0 + rim) {
                        int id = fn.at(x, y, z, along, across, Math.atan2(az, ax));
                        if (id != 0) ctx.put(x, y, z, id);
                    }
                }
    }

    /** A CORE ball: claims unclaimed cells and SAC/EGG/VEIN cells, never STALK or CARVE. */
    private static void core(Ctx ctx, double[] c, double radius) {
        for (int ax = -3; ax <= 3; ax++)
            for (int ay = -3; ay <= 3; ay++)
                for (int az = -3; az <= 3; az++) {
                    int x = fl(c[0]) + ax, y = fl(c[1]) + ay, z = fl(c[2]) + az;
                    // The scan is fixed at ±3 cells, so radii above about 3 would be clipped to
                    // that cube. The +0.3 slack rounds small cores up. For example, radius 0.65
                    // admits cells at squared distance ≤ 0.72.
                    if (sq(x + 0.5 - c[0]) + sq(y + 0.5 - c[1]) + sq(z + 0.5 - c[2]) > radius * radius + 0.3)
                        continue;
                    Integer prev = ctx.get(x, y, z);
                    // STALK and CARVE cells survive a core. SAC, EGG and VEIN give way to it.
                    if (prev == null || prev == SAC || prev == EGG || prev == VEIN)
                        ctx.cells.put(BlockPos.m_121882_(x, y, z), CORE);
                }
    }

    /** Make sure the core opens onto free space: if no free CORE cell already has an
     * unclaimed free neighbour, walk from start along dir, clearing the organ's own cells
     * (except CORE and CARVE) until an unclaimed free cell is reached. */
    private static void exposeCore(Ctx ctx, double[] start, double[] dir) {
        // The walk below runs only when no CORE cell in free space has an unclaimed free face
        // neighbour.
        for (Map.Entry<Long, Integer> e : ctx.cells.entrySet()) {
            if (e.getValue() != CORE) continue;
            // The packed key is unpacked back to world coordinates.
            int x = BlockPos.m_121983_(e.getKey()), y = BlockPos.m_122008_(e.getKey()), z = BlockPos.m_122015_(e.getKey());
            if (!ctx.free(x, y, z)) continue;
            for (Direction f : Direction.values()) {
                int nx = x + f.m_122429_(), ny = y + f.m_122430_(), nz = z + f.m_122431_();
                // An organ-claimed neighbour does not count as an opening, even when it is
                // world-free.
                if (ctx.get(nx, ny, nz) != null) continue; // the organ's own cell
                if (ctx.free(nx, ny, nz)) return; // already opens here
            }
        }
        double[] p = {start[0], start[1], start[2]};
        // 24 half-steps limit the tunnel to 12 blocks. Unclaimed cells that are solid or unknown
        // are passed over without change.
        for (int i = 0; i < 24; i++) {
            p[0] += dir[0] * 0.5;
            p[1] += dir[1] * 0.5;
            p[2] += dir[2] * 0.5;
            int x = fl(p[0]), y = fl(p[1]), z = fl(p[2]);
            Integer prev = ctx.get(x, y, z);
            if (prev == null) {
                if (ctx.free(x, y, z)) return;
            } else if (prev != CORE && prev != CARVE) {
                ctx.cells.remove(BlockPos.m_121882_(x, y, z));
            }
        }
    }

    /** Bite the takeover's mouth: a jittered pit at the origin, carved through BUILT blocks. */
    private static void hole(Ctx ctx, int[] to, int r) {
        for (int ax = -r; ax <= r; ax++)
            for (int ay = -r; ay <= r; ay++)
                for (int az = -r; az <= r; az++) {
                    // The +0.5 slack makes r = 1 take the centre and its 6 face neighbours. r = 2
                    // takes up to squared distance 4 but not (2,1,0).
                    if (ax * ax + ay * ay + az * az > r * r + 0.5) continue;
                    // Each cell in the ball is skipped with a 15% chance.
                    if (ctx.rnd.nextDouble() >= 0.85) continue; // rough bite
                    hole1(ctx, to[0] + ax, to[1] + ay, to[2] + az);
                }
    }

    private static void hole1(Ctx ctx, int x, int y, int z) {
        BlockState s = ctx.state(x, y, z);
        // Unknown blocks and block entities are never carved.
        if (s == null || s.m_155947_()) return; // block entities stand
        if (!ctx.w.artificial(x, y, z, s)) return; // only built blocks are carved
        // This put overwrites any claim. hole() runs before the other stamps in every kind that
        // calls it, so with putIfAbsent nothing later can reclaim a carved cell.
        ctx.cells.put(BlockPos.m_121882_(x, y, z), CARVE);
        // carve the other half of a door too
        if (s.m_60734_() instanceof DoorBlock && s.m_61138_(DoorBlock.f_52730_)) {
            int dy2 = s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? y + 1 : y - 1;
            BlockState o = ctx.state(x, dy2, z);
            // The partner half is carved only when it is the same door block.
            if (o != null && o.m_60713_(s.m_60734_())) ctx.cells.put(BlockPos.m_121882_(x, dy2, z), CARVE);
        }
    }

    // ---- veins: crawling threadlets over the surfaces ----

    /** One threadlet: a greedy crawl over free cells that touch built blocks (or solid ones
     * with `ground`), wrapping round (cx, cz) by `sign`, `upW` weighting climbs, `thick`
     * widening the first steps and `groundStop` ending it after that many steps on natural
     * ground. `path`, when set, collects the visited cells. */
    private static final class Crawl {
        int mat;
        int steps;
        int sign = 1;
        int thick;
        int groundStop;
        boolean ground;
        double upW;
        double wrapW = 0.6;
        double noise = 1.0;
        int cx;
        int cz;
        @Nullable
        List<int[]> path;
    }

    private static int crawl(Ctx ctx, int sx, int sy, int sz, Crawl cr) {
        int x = sx, y = sy, z = sz, placed = 0, touched = 0;
        double mx = 0, my = 0, mz = 0;
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < cr.steps; i++) {
            int[] best = null;
            double bestScore = -1e9, bx = 0, by = 0, bz = 0;
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        int nx = x + dx, ny = y + dy, nz = z + dz;
                        long kk = BlockPos.m_121882_(nx, ny, nz);
                        // seen starts empty, so the start cell itself is not excluded.
                        if (seen.contains(kk)) continue; // never revisit
                        Integer o = ctx.cells.get(kk);
                        // only unclaimed cells or cells of the crawl's own material
                        if (o != null && o != cr.mat) continue;
                        if (!ctx.free(nx, ny, nz)) continue;
                        if (cr.ground) {
                            if (!ctx.touchesSolid(nx, ny, nz)) continue;
                        } else if (!ctx.touchesArtificial(nx, ny, nz)) {
                            continue; // otherwise it hugs built blocks
                        }
                        // score: sideways round (cx, cz), climb by upW, keep momentum, jitter
                        double rx = nx - cr.cx, rz = nz - cr.cz;
                        // This floor avoids a division by zero when the crawl stands on the centre
                        // column.
                        double rl = Math.max(0.001, Math.hypot(rx, rz));
                        // (px, pz) is the unit horizontal tangent around (cx, cz). sign picks
                        // clockwise or counter-clockwise.
                        double px = -rz / rl * cr.sign, pz = rx / rl * cr.sign;
                        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // Every term uses the step's unit direction, so diagonal steps are not
                        // favoured for being longer. The constant 0.9 does not change which
                        // candidate wins.
                        double s = (dx * px + dz * pz) / len * cr.wrapW
                                + (dy / len) * cr.upW
                                + ((dx * mx + dy * my + dz * mz) / len) * 0.7
                                + (ctx.rnd.nextDouble() - 0.5) * cr.noise
                                + 0.9;
                        if (s > bestScore) {
                            bestScore = s;
                            best = new int[]{nx, ny, nz};
                            bx = dx / len;
                            by = dy / len;
                            bz = dz / len;
                        }
                    }
            // With no admissible neighbour, the crawl ends early.
            if (best == null) break;
            x = best[0];
            y = best[1];
            z = best[2];
            mx = bx;
            my = by;
            mz = bz;
            seen.add(BlockPos.m_121882_(x, y, z));
            if (cr.path != null) cr.path.add(new int[]{x, y, z});
            // stop once the crawl has stood on natural solid ground `groundStop` times
            if (cr.groundStop > 0 && ctx.solid(x, y - 1, z) && !ctx.artificial(x, y - 1, z)) {
                if (++touched >= cr.groundStop) {
                    // The stopping cell is still claimed before returning, and placed counts only
                    // cells that were unclaimed.
                    if (ctx.get(x, y, z) == null) placed++;
                    ctx.put(x, y, z, cr.mat);
                    return placed;
                }
            }
            if (ctx.get(x, y, z) == null) placed++;
            ctx.put(x, y, z, cr.mat);
            // Only the first `thick` steps swell. Side cells must be free and touch something
            // solid.
            if (cr.thick > 0 && i < cr.thick)
                // swell sideways into a floor patch
                for (Direction h : Direction.Plane.HORIZONTAL) {
                    int sxx = x + h.m_122429_(), szz = z + h.m_122431_();
                    if (ctx.free(sxx, y, szz) && ctx.touchesSolid(sxx, y, szz))
                        ctx.put(sxx, y, szz, cr.mat);
                }
        }
        return placed;
    }

    /** Veins: `count` threadlets crawling from the origin over the built surfaces around it. */
    private static void veins(Ctx ctx, int[] to, int count, int steps, int jitter) {
        for (int i = 0; i < count; i++) {
            Crawl cr = new Crawl();
            cr.mat = VEIN;
            // jitter ≤ 0 degrades to nextInt(1) = 0.
            cr.steps = steps + ctx.rnd.nextInt(Math.max(1, jitter));
            // Successive threadlets wrap in opposite directions, starting with -1.
            cr.sign = i % 2 == 1 ? 1 : -1;
            cr.upW = (ctx.rnd.nextDouble() - 0.5) * 1.6;
            cr.wrapW = 0.5;
            cr.noise = 1.1;
            cr.cx = to[0];
            cr.cz = to[2];
            // to holds [x, y, z, nx, ny, nz]. Threadlets start one block out along the face
            // normal.
            crawl(ctx, to[0] + to[3], to[1] + to[4], to[2] + to[5], cr);
        }
    }

    // ---- THE HOME PARTY ----

    /** Budded pod cluster with veins. Returns the core centre and its facing axis. */
    private static double[][] phase(Ctx ctx, int[] to, boolean big) {
        Random r = ctx.rnd;
        double[] axis = {to[3], to[4], to[5]};
        double[][] t = tangents(axis);
        // The mouth is carved before anything else so the later putIfAbsent stamps cannot fill it.
        hole(ctx, to, big ? 2 : 1);
        Kind K = T().phase;
        double s = K.size(big);
        veins(ctx, to, K.veins(big), big ? 18 : 8, big ? 40 : 14);
        int buds = K.count(big, r);
        double spread = (big ? 4.5 : 1.4) * s;
        double reach = (big ? 2.0 : 0.8) * s;
        // side faces: lift the cluster a little off the ground
        double lift = to[4] == 0 ? (big ? 1.2 : 0.3) * s : 0.0;
        double[] centre = {to[0] + 0.5 + axis[0] * reach, to[1] + 0.5 + axis[1] * reach + lift,
                to[2] + 0.5 + axis[2] * reach};
        MatFn pod = (x, y, z, along, across, phi) -> {
            double wob = Math.sin(x * 1.25 + y * 0.6 + z * 0.3) * Math.sin(
                    z * 1.15 - y * 0.95 + x * 0.2) + 0.35 * Math.sin(y * 1.7 + x * 0.4);
            // The thin band where |wob| < 0.16 forms VEIN seams across the pod surface.
            return Math.abs(wob) < 0.16 ? VEIN : SAC;
        };
        for (int i = 0; i < buds; i++) {
            double ox = gauss(r) * spread, oz = gauss(r) * spread * 0.8,
                    oy = (r.nextDouble() - 0.35) * spread * 0.7;
            double[] bc = {centre[0] + t[0][0] * ox + t[1][0] * oz + axis[0] * oy,
                    centre[1] + t[0][1] * ox + t[1][1] * oz + axis[1] * oy,
                    centre[2] + t[0][2] * ox + t[1][2] * oz + axis[2] * oy};
            double rr = (big ? 2.4 + r.nextDouble() * 1.8 : 0.9 + r.nextDouble() * 0.7) * s;
            double[] pa = nrm(axis[0] + gauss(r) * 0.6, axis[1] + gauss(r) * 0.6,
                    axis[2] + gauss(r) * 0.6);
            blob(ctx, bc, pa, rr * 1.1, rr, pod, 0.2, null);
        }
        // the core sits further out along the axis
        double coreMain = (big ? 2.4 : 1.0) * s;
        double[] core = {centre[0] + axis[0] * coreMain, centre[1] + axis[1] * coreMain,
                centre[2] + axis[2] * coreMain};
        core(ctx, core, big ? 1.5 : 0.65);
        return new double[][]{core, axis};
    }

    // ---- THE TOWER: a stalk with a flared cap ----

    private static double[][] tower(Ctx ctx, int[] to, boolean big, boolean sub) {
        Random r = ctx.rnd;
        int nx2 = to[3], ny2 = to[4], nz2 = to[5];
        if (big && !sub) hole(ctx, to, 1);
        // the lean: mostly up with jitter on floors, tilted outward along the normal otherwise
        double sp = big ? 0.25 : 0.45;
        double[] lean = ny2 == 1
                ? nrm((r.nextDouble() - 0.5) * sp * 2, 1.0, (r.nextDouble() - 0.5) * sp * 2)
                : nrm(nx2 * 0.45 + (r.nextDouble() - 0.5) * 0.3, 1.4,
                nz2 * 0.45 + (r.nextDouble() - 0.5) * 0.3);
        // The root is set 0.7 blocks out from the face along its normal.
        double[] root = {to[0] + 0.5 + nx2 * 0.7, to[1] + 0.5 + ny2 * 0.7, to[2] + 0.5 + nz2 * 0.7};
        Kind K = T().tower;
        double s = K.size(big);
        double footR = (big ? 2.8 : (sub ? 0.9 : 1.2)) * s;
        // root feeders crawling over the built blocks round the foot
        if (!sub) {
            int fd = big ? 5 : 2;
            for (int k = 0; k < fd; k++) {
                Crawl rootFeeder = new Crawl();
                rootFeeder.mat = STALK;
                // Big feeders take 6–19 steps and small ones 6–11. A negative upW makes them
                // prefer to descend.
                rootFeeder.steps = 6 + r.nextInt(big ? 14 : 6);
                rootFeeder.sign = k % 2 == 1 ? 1 : -1;
                rootFeeder.upW = -0.6;
                rootFeeder.wrapW = 0.7;
                rootFeeder.cx = to[0];
                rootFeeder.cz = to[2];
                crawl(ctx, to[0] + nx2, to[1] + ny2, to[2] + nz2, rootFeeder);
            }
        }
        // the foot pod: swollen stalk base (bigger towers swell harder)
        blob(ctx, root, new double[]{0, 1, 0}, footR * 0.8, footR, (x, y, z, along, across, phi) -> SAC, 0.3, null);
        double len = sub ? (4 + r.nextDouble() * 4) * s : K.len(big, r);
        double r0 = (big ? 1.9 : (sub ? 0.6 : 0.8)) * s;
        double r1 = (big ? 1.2 : (sub ? 0.45 : 0.55)) * s;
        // The negative droop bends the stalk slightly upward along its length. Big stalks bulge
        // every 3 blocks and small ones every 2.
        Stalk st = stalk(ctx, root, lean, len, r0, r1, big ? 0.05 : 0.09, -0.004, big ? 3.0 : 2.0);
        // the cap: a hollow cup flaring from the stalk's tip radius to rmax, a SAC shell with a
        // VEIN lip; the stalk inside the cup is cleared
        double clen = (big ? 4.5 : 2.0) * s;
        double rmax = (big ? 3.6 : (sub ? 1.2 : 1.6)) * s;
        double[] tip = st.pos;
        double[] td = st.dir;
        int capReach = (int) Math.ceil(rmax + clen + 1);
        for (int x = fl(tip[0] - capReach); x <= tip[0] + capReach; x++)
            for (int y = fl(tip[1] - 1); y <= tip[1] + capReach; y++)
                for (int z = fl(tip[2] - capReach); z <= tip[2] + capReach; z++) {
                    double dx = x + 0.5 - tip[0], dy = y + 0.5 - tip[1], dz = z + 0.5 - tip[2];
                    double along = dx * td[0] + dy * td[1] + dz * td[2];
                    // Only cells from 0.3 behind the tip to clen ahead belong to the cap.
                    if (along < -0.3 || along > clen) continue;
                    double across = Math.sqrt(sq(dx - td[0] * along) + sq(dy - td[1] * along) + sq(dz - td[2] * along));
                    // The rim flares from r1 to rmax with exponent 1.6. At along = clen/2 it has
                    // covered 0.5^1.6 ≈ 0.33 of the way.
                    double rim = r1 + (rmax - r1) * Math.pow(Math.max(0, along) / clen, 1.6);
                    // The shell band is [rim - 0.75, rim + 0.5]. The last 0.9 blocks form the VEIN
                    // lip. Only STALK is cleared inside, so other claims remain.
                    if (across <= rim + 0.5 && across >= rim - 0.75)
                        ctx.put(x, y, z, along > clen - 0.9 ? VEIN : SAC);
                    else if (across < rim - 0.75)
                        ctx.remove(x, y, z, STALK);
                }
        // the core sits in the foot pod, nudged outward along the face
        double[][] crown = null;
        if (!sub) {
            double[] coreAt = {root[0] + nx2 * footR * 0.6, root[1] + footR * 0.35, root[2] + nz2 * footR * 0.6};
            core(ctx, coreAt, big ? 1.4 : 0.6);
            crown = new double[][]{coreAt,
                    ny2 == 1 ? nrm(lean[0] == 0 && lean[2] == 0 ? 1.0 : -lean[0], 0.3, -lean[2]) : new double[]{nx2, 0.2, nz2}};
        }
        if (big && !sub)
            // satellite sub-towers 2.5 blocks around the base
            for (int i = 0, n = K.extra(r); i < n; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                // Satellite positions are rounded to the grid, so close angles can land on the
                // same origin.
                tower(ctx, new int[]{(int) Math.round(to[0] + Math.cos(a) * 2.5), to[1], (int) Math.round(
                        to[2] + Math.sin(a) * 2.5), nx2, ny2, nz2}, false, true);
            }
        return crown;
    }

    // ---- THE SAC: hanging egg-sac ----

    private static double[][] sac(Ctx ctx, int[] to, boolean big) {
        Random r = ctx.rnd;
        int nx2 = to[3], ny2 = to[4], nz2 = to[5];
        if (big) hole(ctx, to, 1);
        double[] start = {to[0] + 0.5 + nx2 * 0.6, to[1] + 0.5 + ny2 * 0.6, to[2] + 0.5 + nz2 * 0.6};
        // direction: straight down from a ceiling, otherwise outward and slightly up
        double[] dir = ny2 == -1
                ? nrm((r.nextDouble() - 0.5) * 0.4, -1.0, (r.nextDouble() - 0.5) * 0.4)
                : nrm(nx2 + (r.nextDouble() - 0.5) * 0.4, ny2 == 1 ? 0.8 : 0.35,
                nz2 + (r.nextDouble() - 0.5) * 0.4);
        double targetLen = big ? 4 + r.nextDouble() * 3 : 1.5 + r.nextDouble() * 2;
        Kind K = T().sac;
        double s = K.size(big);
        double clen = K.len(big, r);
        // the stalk is shortened so the sac still fits above the floor
        Stalk st = stalk(ctx, start, dir, Math.max(big ? 2 : 1.2, Math.min(targetLen, ctx.drop(
                                to[0] + nx2, to[1] + ny2, to[2] + nz2, 24) - 2 * clen - 1)),
                (big ? 1.2 : 0.6) * s, (big ? 0.9 : 0.45) * s, 0.06,
                big ? 0.16 : 0.22, 0.0);
        // The axis points down, so t = +1 (bottom) gives 0.55 of the width and t = -1 (top) gives
        // the full width.
        Width taper = t -> 0.55 + 0.45 * (1 - t) / 2; // narrower toward the bottom
        MatFn sac = (x, y, z, along, across, phi) -> {
            // Streaks appear only away from the centre line (across > 1.2), in 5 bands around the
            // sac.
            boolean vein = across > 1.2 && Math.cos(phi * 5 + y * 0.15) > 0.95; // faint vertical streaks
            return vein ? VEIN : SAC;
        };
        double[] hang = {0, -1, 0}; // the sac's axis always points DOWN
        double hlen = Math.max(big ? 2.2 : 1.1,
                Math.min(clen, ctx.drop(fl(st.pos[0]), fl(st.pos[1]), fl(st.pos[2]), 16) * 0.5));
        double pr = hlen * (big ? 0.7 : 0.66) * s;
        double[] center = clearOfWalls(ctx, st.pos, hlen, pr);
        // The sac body hangs 0.85 of its half-length below the possibly shifted centre.
        double[] hang2 = {center[0], center[1] - hlen * 0.85, center[2]};
        int dpred = ctx.drop(fl(center[0]), fl(center[1]), fl(center[2]), 24);
        // a low drop: raise the sac so it doesn't sink into the floor
        boolean low = dpred < hlen * 1.5;
        // A drop under 1.5 × hlen raises the sac so its bottom stays about 0.8 × hlen above the
        // floor.
        if (low) hang2[1] = Math.max(hang2[1], center[1] - dpred + hlen + hlen * 0.8);
        blob(ctx, hang2, hang, hlen, pr, sac, 0.12, taper);
        // satellite sacs hanging off the main on short stalks
        if (big) for (int i = 0, n = K.extra(r); i < n; i++) {
            double ang = r.nextDouble() * Math.PI * 2, dep = r.nextDouble() * hlen * 0.6;
            Stalk bs = stalk(ctx, new double[]{center[0] + Math.cos(ang) * pr * 0.9,
                            center[1] - dep, center[2] + Math.sin(ang) * pr * 0.9},
                    nrm(Math.cos(ang), 0.2, Math.sin(ang)), 1.5 + r.nextDouble() * 1.5,
                    0.6, 0.45, 0.05, 0.3, 0.0);
            double rr = (1.8 + r.nextDouble() * 1.2) * s;
            blob(ctx, new double[]{bs.pos[0], bs.pos[1] - rr * 0.85, bs.pos[2]}, hang, rr,
                    (1.2 + r.nextDouble() * 0.7) * s, sac, 0.12, taper);
        }
        double[][] crown;
        if (low) {
            // low: the core sits at the sac's side, facing out along the stalk's heading
            double[] core1 = nrm(st.dir[0], 0.0, st.dir[2]);
            // core1 is built with y = 0, so y > 0.5 only when nrm() falls back to straight up for
            // a purely vertical stalk heading.
            if (Math.abs(core1[1]) > 0.5) core1 = new double[]{1, 0, 0}; // vertical stalk: fall back to +x
            double[] pc = {hang2[0] + core1[0] * pr * 0.7, hang2[1] + hlen * 0.1,
                    hang2[2] + core1[2] * pr * 0.7};
            core(ctx, pc, big ? 1.3 : 0.6);
            crown = new double[][]{pc, core1};
        } else {
            // otherwise the core sits at the sac's bottom, facing down
            double[] pc = {hang2[0], hang2[1] - hlen * 0.82, hang2[2]};
            core(ctx, pc, big ? 1.3 : 0.6);
            crown = new double[][]{pc, hang};
        }
        return crown;
    }

    /** Slide the sac's centre horizontally away from solid blocks within its radius, probed at
     * the sac's bottom and just under the stalk tip, and bridge the move with a small STALK arc.
     * Returns the centre unchanged when nothing is in the way. */
    private static double[] clearOfWalls(Ctx ctx, double[] c, double hlen, double pr) {
        // The probe row is just below the sac's bottom, and a second probe sits one block under
        // the stalk tip.
        int bx = fl(c[0]), pt = fl(c[1] - hlen * 1.1), bz = fl(c[2]);
        double px = 0, pz = 0;
        int clr = (int) Math.ceil(pr);
        for (Direction h : Direction.Plane.HORIZONTAL)
            for (int k = 1; k <= clr; k++)
                if (ctx.solid(bx + h.m_122429_() * k, pt, bz + h.m_122431_() * k)
                        || ctx.solid(bx + h.m_122429_() * k, fl(c[1]) - 1, bz + h.m_122431_() * k)) {
                    // Nearer walls push harder. With clr = 3, a wall at k = 1 pushes 3 blocks and
                    // one at k = 3 pushes 1. Opposite walls of equal distance cancel.
                    px -= h.m_122429_() * (clr - k + 1);
                    pz -= h.m_122431_() * (clr - k + 1);
                    break;
                }
        if (px == 0 && pz == 0) return c;
        // Any move gives n ≥ 1, so the division below is defined. For example, a move of 3 gives 6
        // segments and 7 balls.
        int n = (int) Math.ceil(Math.hypot(px, pz) * 2);
        double[] out = {c[0] + px, c[1], c[2] + pz};
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            // slightly thick conduit, sagging a little in the middle
            ctx.ball(c[0] + px * u, c[1] - Math.sin(Math.PI * u) * 0.6, c[2] + pz * u, 0.75, STALK);
        }
        return out;
    }

    // ---- THE NURSERY: clustered egg pods in floors/walls ----

    private static double[][] nursery(Ctx ctx, int[] to, boolean big) {
        Random r = ctx.rnd;
        double[] axis = {to[3], to[4], to[5]};
        double[][] t = tangents(axis);
        Kind K = T().nursery;
        double s = K.size(big);
        int eggs = K.count(big, r);
        double spread = (big ? 6.5 : 2.2) * s;
        veins(ctx, to, K.veins(big), big ? 14 : 6, big ? 26 : 10);
        for (int i = 0; i < eggs; i++) {
            // clustered placement: gaussian around the origin in the face plane
            double ox = gauss(r) * spread, oz = gauss(r) * spread;
            double[] ec = {to[0] + 0.5 + t[0][0] * ox + t[1][0] * oz, to[1] + 0.5 + t[0][1] * ox +
                    t[1][1] * oz, to[2] + 0.5 + t[0][2] * ox + t[1][2] * oz};
            // eggs stud into solid cells; in the open only some take
            if (!ctx.solid(fl(ec[0]), fl(ec[1]), fl(ec[2])) && r.nextDouble() < 0.7) continue;
            boolean mother = big && r.nextDouble() < 0.18;
            double rr = (mother ? 1.6 + r.nextDouble() * 0.8 : 0.55 + r.nextDouble() * 0.6) * s;
            // eggs stand along the axis with a tilt, leaning slightly up
            double[] ea = nrm(axis[0] + gauss(r) * 0.5, axis[1] + gauss(r) * 0.5 + 0.15,
                    axis[2] + gauss(r) * 0.5);
            // The egg body sits 0.5 + 0.8 × rr out along the face normal, so its base meets the
            // face.
            double[] ebody = {ec[0] + axis[0] * (0.5 + rr * 0.8), ec[1] + axis[1] * (0.5 + rr * 0.8),
                    ec[2] + axis[2] * (0.5 + rr * 0.8)};
            // a mother egg leaves its upper inside open and is veined at the tip
            blob(ctx, ebody, ea, rr * 1.3, rr,
                    (x, y, z, along, across, phi) -> mother && along > rr * 0.35 && across < rr * 0.55
                            ? 0 : mother && along > rr * 1.05 ? VEIN : EGG, 0.1, null);
            if (mother) // hollow the mother's upper shaft
                for (int x2 = fl(ebody[0] - 2); x2 <= ebody[0] + 2; x2++)
                    for (int y2 = fl(ebody[1] - 2); y2 <= ebody[1] + 2; y2++)
                        for (int z2 = fl(ebody[2] - 2); z2 <= ebody[2] + 2; z2++) {
                            double dx = x2 + 0.5 - ebody[0], dy = y2 + 0.5 - ebody[1],
                                    dz = z2 + 0.5 - ebody[2];
                            double al = dx * ea[0] + dy * ea[1] + dz * ea[2];
                            if (al > rr * 0.2 && Math.sqrt(sq(dx - ea[0] * al) + sq(dy - ea[1] *
                                    al) + sq(dz - ea[2] * al)) < rr * 0.5)
                                ctx.remove(x2, y2, z2, EGG);
                        }
        }
        // This makes eight tries. A try is dropped when no ground is found within 12 blocks below
        // the origin's height.
        if (big && to[4] == 0)
            for (int i = 0; i < 8; i++) {
                // big nurseries on side faces: small eggs on the ground out in front
                int px = (int) Math.round(to[0] + to[3] * (1 + r.nextDouble() * 4) + t[0][0] * gauss(r) * 4), pz = (int) Math.round(
                        to[2] + to[5] * (1 + r.nextDouble() * 4) + t[0][2] * gauss(r) * 4);
                int gy = groundBelow(ctx, px, to[1], pz, 12);
                if (gy == Integer.MIN_VALUE) continue;
                // Each small egg stands on the found ground, centred 1.4 above its top block.
                blob(ctx, new double[]{px + 0.5, gy + 1.4, pz + 0.5}, new double[]{0, 1, 0}, 1.1, 0.8,
                        (x, y, z, along, across, phi) -> EGG, 0.1, null);
            }
        // the core: a little pustule just off the face
        double[] core = {to[0] + 0.5 + axis[0] * 1.1, to[1] + 0.5 + axis[1] * 1.1,
                to[2] + 0.5 + axis[2] * 1.1};
        core(ctx, core, big ? 1.3 : 0.6);
        return new double[][]{core, axis};
    }

    // ---- THE LEY THING: ground-crawling feeders around a knot ----

    private static double[][] ley(Ctx ctx, int[] to, boolean big) {
        Random r = ctx.rnd;
        double[] axis = {to[3], to[4], to[5]};
        if (big) hole(ctx, to, 1);
        // the knot at the door
        Kind K = T().ley;
        double s = K.size(big);
        double kr = (big ? 2.6 : 1.1) * s;
        double[] knot = {to[0] + 0.5 + axis[0] * kr * 0.6, to[1] + 0.5 + axis[1] * kr * 0.6,
                to[2] + 0.5 + axis[2] * kr * 0.6};
        // the feeders: STALK crawls that dip down onto solid ground and stop there
        int feeders = K.count(big, r);
        for (int i = 0; i < feeders; i++) {
            List<int[]> path = new ArrayList<>();
            Crawl cr = new Crawl();
            cr.mat = STALK;
            cr.path = path;
            // Big feeders take 26–55 steps and small ones 12–23. upW -1.5 drives them strongly
            // downward.
            cr.steps = (big ? 26 : 12) + r.nextInt(big ? 30 : 12);
            cr.sign = i % 2 == 1 ? 1 : -1;
            cr.upW = -1.5;
            cr.wrapW = 0.25 + r.nextDouble() * 0.4;
            cr.noise = 0.7;
            // Only the first five feeders of a big ley swell into floor patches, and only for
            // their first 10 steps.
            cr.thick = big && i < 5 ? 10 : 0;
            // With groundStop 2, a feeder ends on its second step over natural ground.
            cr.groundStop = 2;
            cr.ground = true;
            cr.cx = to[0];
            cr.cz = to[2];
            crawl(ctx, to[0] + to[3], to[1] + to[4], to[2] + to[5], cr);
            if (path.isEmpty()) continue;
            int[] tip = path.get(path.size() - 1);
            // Crystals grow only when the feeder ended over natural ground, not when it ran out of
            // steps or moves elsewhere.
            if (ctx.solid(tip[0], tip[1] - 1, tip[2]) && !ctx.artificial(tip[0], tip[1] - 1, tip[2])) {
                // a feeder ending on natural ground gets crystal columns scattered round its tip
                int spots = big ? 3 + r.nextInt(4) : 1 + r.nextInt(2);
                for (int sp = 0; sp < spots; sp++) {
                    int sx = tip[0] + (int) Math.round(gauss(r) * 1.5), sz = tip[2] + (int) Math.round(gauss(r) * 1.5);
                    int depth = 1 + r.nextInt(big ? 4 : 2);
                    // Ground is searched from 2 above the tip down to 3 below it.
                    int gy2 = groundBelow(ctx, sx, tip[1] + 2, sz, 5);
                    if (gy2 == Integer.MIN_VALUE || ctx.artificial(sx, gy2, sz)) continue;
                    // Stacks are 1–4 tall (big) or 1–2 tall (small), and existing claims keep
                    // their cells.
                    for (int yy = gy2 + 1; yy <= gy2 + depth; yy++) ctx.put(sx, yy, sz, CRYS); // stacks
                }
            }
        }
        // THE KNOT: a STALK blob banded with veins
        blob(ctx, knot, nrm(axis[0], axis[1] - 0.4, axis[2]), kr * 1.15, kr,
                (x, y, z, along, across, phi) ->
                        Math.sin(x * 1.9 + y * 1.3) * Math.cos(z * 1.7 - x * 0.8) > 0.55 ? VEIN : STALK,
                0.3, null);
        double[] core = {knot[0] + axis[0] * kr * 0.75, knot[1] + axis[1] * kr * 0.75,
                knot[2] + axis[2] * kr * 0.75};
        coreOverStalk(ctx, core, big ? 1.4 : 0.6);
        return new double[][]{core, axis};
    }

    /** Like core() but overwrites the knot's STALK as well — only CARVE cells are kept. */
    private static void coreOverStalk(Ctx ctx, double[] c, double radius) {
        for (int ax = -3; ax <= 3; ax++)
            for (int ay = -3; ay <= 3; ay++)
                for (int az = -3; az <= 3; az++) {
                    int x = fl(c[0]) + ax, y = fl(c[1]) + ay, z = fl(c[2]) + az;
                    if (sq(x + 0.5 - c[0]) + sq(y + 0.5 - c[1]) + sq(z + 0.5 - c[2]) > radius * radius + 0.3)
                        continue;
                    Integer prev = ctx.get(x, y, z);
                    // Everything but CARVE is overwritten, including the knot's STALK.
                    if (prev == null || prev != CARVE) ctx.cells.put(BlockPos.m_121882_(x, y, z), CORE);
                }
    }

    private static int groundBelow(Ctx ctx, int x, int y, int z, int maxDown) {
        for (int d = 0; d <= maxDown; d++)
            if (ctx.solid(x, y - d, z) && ctx.free(x, y - d + 1, z)) return y - d;
        return Integer.MIN_VALUE;
    }

    // ---- plan + place ----

    /** Does the kind have room to grow at this face? Checked one block out from the face. */
    static boolean faceFits(ServerLevel level, OrganKind kind, Takeover.Face face) {
        // None of the checks below draw random numbers, so the fixed seed only fills the
        // constructor.
        Ctx c = new Ctx(live(level), new Random(0));
        int mx = face.x() + face.nx(), my = face.y() + face.ny(), mz = face.z() + face.nz();
        int ny = face.ny();
        return switch (kind) {
            case TOWER -> ny == 1; // floors only
            // the sac hangs, so it needs room BELOW and open air nearby; ceilings need a drop
            // of 3, side faces of 4
            case SAC -> {
                if (ny == 1) yield false;
                // With cap 4 the result is at most 4, so ceilings pass at 3 or more and side faces
                // need the full 4.
                int sacDrop = c.drop(mx, my, mz, 4);
                yield sacDrop >= 3 && c.outdoors(mx, my, mz)
                        && (ny == -1 || sacDrop >= 4);
            }
            // side faces with ground within 8 blocks below
            case NURSERY -> ny == 0 && c.drop(mx, my, mz, 8) <= 7;
            case PHASE -> ny == 0;
            // the spore gland grows only in climax chunks (OrganPlacer), never on a building
            case SPORE_GLAND -> false;
            case LEY -> {
                if (ny != 0) yield false; // side faces only
                // the feeders need ground 3 to 12 blocks below and open air nearby
                int drop = c.drop(mx, my, mz, 13);
                yield drop >= 3 && drop <= 12 && c.outdoors(mx, my, mz);
            }
            default -> true;
        };
    }

    /** Drops the planned cells that fall on RingWards-guarded positions; returns the plan
     * itself when nothing was dropped. */
    static long[] dropGuarded(ServerLevel level, ForestOrgans.Organ o, long[] plan) {
        int[] to = o.takeover;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        LongArrayList kept = new LongArrayList(plan.length);
        for (long e : plan) {
            mp.m_122178_(to[0] + OrganBlueprint.dx(e), to[1] + OrganBlueprint.dy(e), to[2] + OrganBlueprint.dz(e));
            if (!RingWards.guarded(level, mp)) kept.add(e);
        }
        // When nothing is guarded, the same array comes back, so an identity comparison shows that
        // nothing was dropped.
        return kept.size() == plan.length ? plan : kept.toLongArray();
    }

    /** Build the shape's plan in the live level, without the guarded cells.
     * null when the organ has no takeover or its core opens nowhere. */
    @Nullable
    static long[] plan(ServerLevel level, ForestOrgans.Organ o) {
        long[] raw = plan(live(level), o);
        return raw == null ? null : dropGuarded(level, o, raw);
    }

    /** Pure planning over the World view — packed cells relative to the takeover origin. */
    @Nullable
    static long[] plan(World level, ForestOrgans.Organ o) {
        int[] to = o.takeover;
        // The takeover must carry a position and a face normal: [x, y, z, nx, ny, nz].
        if (to == null || to.length < 6) return null;
        long t0 = System.nanoTime();
        boolean big = !o.small;
        // The seed depends only on the organ's seed, so replanning the same organ over the same
        // world repeats the plan.
        Ctx ctx = new Ctx(level, new Random(o.seed * -7046029254386353131L + 31_246));
        double[][] core = switch (o.kind) {
            case TOWER -> tower(ctx, to, big, false);
            case SAC -> sac(ctx, to, big);
            case NURSERY -> nursery(ctx, to, big);
            case PHASE -> phase(ctx, to, big);
            case LEY -> ley(ctx, to, big);
            // the spore gland is no takeover organ (OrganPlacer grows it in climax chunks)
            case SPORE_GLAND -> null;
        };
        // The facing is normalised again before the exposure walk uses it as a step direction.
        if (core != null) exposeCore(ctx, core[0], nrm(core[1][0], core[1][1], core[1][2]));
        // the plan needs at least one CORE cell in free space
        boolean cored = false;
        for (Map.Entry<Long, Integer> e : ctx.cells.entrySet())
            if (e.getValue() == CORE && ctx.free(BlockPos.m_121983_(e.getKey()), BlockPos.m_122008_(e.getKey()), BlockPos.m_122015_(e.getKey()))) {
                cored = true;
                break;
            }
        // The diagnostics are updated even when the plan is rejected below.
        lastPlanMs = (System.nanoTime() - t0) / 1e6;
        lastPlanReads = ctx.reads;
        if (!cored) return null;
        // pack in three passes: carves first, then the body, veins last; cells further than
        // 120 blocks from the origin on any axis are left out
        int ox = to[0], oy = to[1], oz = to[2];
        LongArrayList packed = new LongArrayList(ctx.cells.size());
        for (int pass = 0; pass < 3; pass++)
            for (Map.Entry<Long, Integer> e : ctx.cells.entrySet()) {
                int blk = e.getValue();
                // Pass 0 keeps only CARVE cells, pass 2 only VEIN cells, and pass 1 everything
                // else. For example, a CARVE cell in pass 1 gives (false != true), so it is
                // skipped. Each cell is packed exactly once, and map order is kept within each
                // pass.
                if ((pass == 0) != (blk == CARVE) || (pass == 2) != (blk == VEIN)) continue;
                long key = e.getKey();
                int x = BlockPos.m_121983_(key), y = BlockPos.m_122008_(key), z = BlockPos.m_122015_(key);
                int px = x - ox, py = y - oy, pz = z - oz;
                // Only offsets within ±120 on every axis reach OrganBlueprint.pack. Farther cells
                // are silently left out.
                if (Math.abs(px) > 120 || Math.abs(py) > 120 || Math.abs(pz) > 120) continue;
                // a vein's mask marks the faces it can cling to: free neighbours claimed by other
                // organ cells, or solid unclaimed ones; a vein with none becomes plain SAC
                int mask = 0;
                if (blk == VEIN) {
                    for (Direction f : Direction.values()) {
                        int nxx = x + f.m_122429_(), ny2 = y + f.m_122430_(), nz2 = z + f.m_122431_();
                        Integer c2 = ctx.get(nxx, ny2, nz2);
                        // A cell claimed by another organ cell counts only when that cell is
                        // world-free, so the vein clings to organ material that will occupy air.
                        // An unclaimed neighbour counts when any motion-blocking block is there,
                        // and forest parts count here too, unlike in solid().
                        boolean tap = c2 != null ? (c2 != VEIN && c2 != CARVE && ctx.free(nxx, ny2, nz2))
                                : solidAny(ctx, nxx, ny2, nz2);
                        if (tap) mask |= 1 << f.m_122411_();
                    }
                    // A vein with nothing to cling to is packed as plain SAC with a zero mask
                    // rather than dropped.
                    if (mask == 0) {
                        if (pass == 2) packed.add(OrganBlueprint.pack(px, py, pz, SAC, 0));
                        continue;
                    }
                }
                packed.add(OrganBlueprint.pack(px, py, pz, blk, mask));
            }
        return packed.toLongArray();
    }

    private static boolean solidAny(Ctx ctx, int x, int y, int z) {
        BlockState s = ctx.state(x, y, z);
        return s != null && s.m_280555_();
    }

    /** diag: duration of the last plan() in milliseconds. */
    static double lastPlanMs;
    /** diag: the live-read volume of the last plan(). */
    static int lastPlanReads;
}
