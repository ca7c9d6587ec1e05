package com.veltera.overgrownvegetation.entity.stilt;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A* over the columns a stilt can stand on. A node is a foothold column with its hover height; the
 * neighbours of a node are the eight adjacent columns, and a step whose hover height changes by more than
 * {@link #MAX_DB} is not taken.
 *
 * <p>Foothold evaluations are cached per level for {@link #NODE_TICKS} ticks.
 *
 * <p>The cost of a step grows with the change in hover height, with how closed-in the destination column is
 * and with how far below the preferred height the body would hover there.
 */
public final class StiltPlanner {

    private StiltPlanner() {}

    /** Radius of the column window the search is allowed to wander in, in blocks. */
    static final int RADIUS = 40;
    /** Hard cap on expansions so a pathological maze cannot stall a tick. */
    static final int MAX_EXPAND = 3000;
    /** Wall-clock budget for one planning slice, in nanoseconds. */
    public static final long TIME_CAP = 1500000L;
    /** Largest change in hover height allowed between two steps. */
    static final double MAX_DB = 6.0;

    /** One foothold: the column, the hover height, the ground height and how open the surroundings are. */
    public record Node(int x, int z, double b, double ground, double open) {
        public double cx() { return x; }
        public double cz() { return z; }
    }

    public record Plan(List<Node> nodes, boolean reaches, int expanded, long nanos, boolean capped) {}

    // profiling
    public static volatile long nanos, calls, expanded, maxNanos;

    // evaluateCached state
    private static final Object BLOCKED = new Object();
    private record CachedNode(Object v, long at) {}
    /**
     * Weak keys, so an unloaded level's cache can be collected even if forget is never called.
     */
    private static final Map<ServerLevel, Long2ObjectOpenHashMap<CachedNode>> NODES = new WeakHashMap<>();
    /**
     * One sweep clock for all levels, so a sweep in one level delays sweeps in the others.
     */
    private static long lastSweep;
    static final long NODE_TICKS = 100L;
    public static synchronized void forget(ServerLevel level) { NODES.remove(level); }
    /**
     * Packs x into bits 38 to 63, z into bits 12 to 37 and floor(y) / 4 into the low 12 bits, so y
     * values in the same 4-block band share an entry. For example, y = 70.5 gives floor 70, and 70
     * >> 2 = 17.
     */
    private static long nodeKey(int x, int z, double y) { return (long) (x & 0x3FFFFFF) << 38 | (long) (z & 0x3FFFFFF) << 12 | ((int) Math.floor(y) >> 2 & 0xFFF); }
    @Nullable public static Node evaluateCached(ServerLevel level, StiltParams params, int x, int z, double y) {
        Long2ObjectOpenHashMap<CachedNode> map;
        synchronized (StiltPlanner.class) { map = NODES.computeIfAbsent(level, k -> new Long2ObjectOpenHashMap<>()); }
        long now = level.m_46467_(), k = nodeKey(x, z, y);
        CachedNode c = map.get(k);
        // An entry is reused for up to NODE_TICKS ticks after it was computed. BLOCKED marks a
        // cached failure, so a column with no foothold is not re-evaluated every call either.
        if (c != null && now - c.at <= NODE_TICKS) return c.v == BLOCKED ? null : (Node) c.v;
        // At most one sweep per 2 * NODE_TICKS ticks, and it only drops entries already older than
        // NODE_TICKS.
        if (now - lastSweep > NODE_TICKS * 2) { lastSweep = now; map.values().removeIf(n -> now - n.at > NODE_TICKS); }
        Node r = evaluate(level, params, x, z, y);
        map.put(k, new CachedNode(r == null ? BLOCKED : r, now));
        return r;
    }

    // ---------- footholds ----------------------------------------------------

    /**
     * Whether the column at {@code x}/{@code z}, found near {@code y}, can hold the stilt, and the resulting
     * hover height.
     *
     * <p>The four columns under the body must have ground and no lava, and at least three of the four
     * quarters around the body must offer a foothold for a leg.
     */
    @Nullable
    public static Node evaluate(ServerLevel level, StiltParams p, int x, int z, double y) {
        StiltColumns cols = StiltColumns.of(level);

        // highest surface and highest water top under the body
        double surface = -Double.MAX_VALUE;
        double wading = -Double.MAX_VALUE;      // highest top of water, what a belly passes over
        StiltColumns.Column[] center = new StiltColumns.Column[4];
        for (int i = 0; i < 4; i++) {
            // The footprint is the 2x2 of columns x-1..x and z-1..z.
            StiltColumns.Column c = cols.at(x - 1 + (i & 1), z - 1 + (i >> 1), y);
            if (!c.hasGround() || c.lava()) return null;
            center[i] = c;
            surface = Math.max(surface, c.surface());
            wading = Math.max(wading, c.ground() + c.water());
        }

        // for each quarter, the highest usable foothold in the 3x3 block beyond that corner of the body
        double sum = 0, lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        int counted = 0, kept = 0, seen = 0;
        for (int quarter = 0; quarter < 4; quarter++) {
            int offX = (quarter & 1) == 0 ? -1 : 1;
            int offZ = (quarter >> 1) == 0 ? -1 : 1;
            double highest = -Double.MAX_VALUE;
            // Each quarter covers a 3x3 block reaching outward from one footprint corner, minus
            // that corner column, which lies under the body. That is 8 columns per quarter, so
            // seen always ends at 32.
            for (int a = 0; a < 3; a++) for (int b = 0; b < 3; b++) { int ix = offX < 0 ? x - 1 - a : x + a, iz = offZ < 0 ? z - 1 - b : z + b; if (a == 0 && b == 0) continue;
                StiltColumns.Column c = cols.at(ix, iz, y);
                seen++;
                if (!c.foothold(p.maxWaterDepth)) continue;
                // A foothold more than one block above the highest surface under the body is
                // ignored.
                if (c.surface() > surface + 1.0) continue;
                kept++;
                highest = Math.max(highest, c.surface());
            }
            if (!(highest > -Double.MAX_VALUE)) continue;
            counted++;
            sum += highest; lo = Math.min(lo, highest); hi = Math.max(hi, highest);
        }
        // One quarter may lack a foothold; two missing fail the column.
        if (counted < 3) return null;
        double mean = sum / counted;
        double body = p.bodyHalf;
        double legs = p.legReach;
        // Assumes a 1.4-block sideways leg offset. With legReach 3 this gives sqrt(9 - 1.96) ≈
        // 2.65 of vertical reach, plus ankleUp.
        double reach = Math.sqrt(Math.max(0, legs * legs - 1.4 * 1.4)) + p.ankleUp;

        // The lowest hover keeps the body above the surface, near the water top, at least
        // minHeight over the mean foothold, and at least minDrop over the highest one.
        double floor = Math.max(Math.max(Math.max(surface + 0.5, wading - 0.3), mean + p.minHeight - body),
                hi + p.minDrop - 0.4 - body - p.hipUp + 0.05);

        // the legs must still reach the lowest foothold, and the body may not rise too far above the
        // footholds or the surface under it
        double ceiling = Math.min(
            Math.min(mean + p.maxHeight - body, lo + reach - body - p.hipUp),
                surface + p.maxHeight - body + 1.0);

        if (ceiling < floor) return null;

        double target = mean + p.preferHeight - body;
        target = Mth.m_14008_(target, floor, ceiling);

        // prefer the highest still-clear height at or below the target
        double hover = Double.NaN;
        // Steps of 0.25. The 1e-6 slack keeps accumulated rounding from skipping the last step at
        // floor; the same applies to ceiling below.
        for (double h = target; h >= floor - 1e-6; h -= 0.25) {
            if (clear(center, h, body)) { hover = h; break; }
        }
        // nothing clear down there, so take the lowest clear height above the target still within reach
        if (Double.isNaN(hover)) {
            for (double h = target + 0.25; h <= ceiling + 1e-6; h += 0.25) {
                if (clear(center, h, body)) { hover = h; break; }
            }
        }
        if (Double.isNaN(hover)) return null;

        // A body hovering low enough to crouch needs ground and no firm blocks above it in the ring
        // around its footprint.
        if (hover + body - mean < p.crouchBelow) {
            // Visits the 12 columns of the 4x4 square around the footprint, skipping the 2x2 under
            // the body.
            for (int dx = -2; dx <= 1; dx++) for (int dz = -2; dz <= 1; dz++) { if (dx < -1 || dx > 0 || dz < -1 || dz > 0) {
                StiltColumns.Column roof = cols.at(x + dx, z + dz, y);
                if (!roof.hasGround()) return null;
                if (roof.firmBetween(hover + 0.5, hover + 2.75)) return null;
            } }
        }

        // open is the share of ring columns usable as footholds. For example, 24 of 32 gives 0.75.
        return new Node(x, z, hover, mean, seen == 0 ? 0 : (double) kept / (double) seen);
    }

    /**
     * Whether the body can be lowered to {@code hover} above this cell's ground: the four columns under it
     * must have ground below the body, the body must be clear, and the ring around the footprint must have
     * ground and no firm blocks over the body.
     */
    public static boolean canCrouch(ServerLevel level, StiltParams p, int x, int z, double y, double hover) {
        Node here = evaluateCached(level, p, x, z, y);
        if (here == null) return false;
        // The four floor columns under the body.
        StiltColumns cols = StiltColumns.of(level);
        // hover is measured from the cached mean foothold height here, not an absolute height.
        double feet = here.ground + hover - p.bodyHalf;
        StiltColumns.Column[] c = new StiltColumns.Column[4];
        for (int i = 0; i < 4; i++) {
            c[i] = cols.at(x - 1 + (i & 1), z - 1 + (i >> 1), y);
            // Each surface under the body must sit at least 0.3 below the lowered body.
            if (!c[i].hasGround() || c[i].surface() > feet - 0.3) return false;
        }
        if (!clear(c, feet, p.bodyHalf)) return false;
        // The ring around the footprint, the same way as the foothold test.
        for (int dx = -2; dx <= 1; dx++) for (int dz = -2; dz <= 1; dz++) { if (dx < -1 || dx > 0 || dz < -1 || dz > 0) {
            StiltColumns.Column u = cols.at(x + dx, z + dz, y);
            if (!u.hasGround() || u.firmBetween(feet + 0.5, feet + 2.75)) return false;
        } }
        return true;
    }

    /** Whether a body of half-height {@code height} is clear at {@code y} over all the given columns. */
    private static boolean clear(StiltColumns.Column[] cols, double y, double height) {
        // The body spans y to y + 2 * height.
        for (StiltColumns.Column c : cols) if (c.blocked(y, y + height * 2)) return false;
        return true;
    }

    // ---------- the search ---------------------------------------------------

    private static long key(int x, int z) {
        // Full 32-bit x and z with no height, so the search holds one node per column.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static final class Open implements Comparable<Open> {
        final Node n;
        final double g, f;
        final Open parent;

        Open(Node n, double g, double f, Open parent) {
            this.n = n;
            this.g = g;
            this.f = f;
            this.parent = parent;
        }

        @Override
        public int compareTo(Open o) {
            // Orders by f alone, so ties come out in no fixed order.
            return Double.compare(f, o.f);
        }
    }

    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /**
     * Plans from the start column towards the target in one slice; if the slice runs out of time, the
     * closest partial path is returned.
     */
    @Nullable
    public static Plan plan(ServerLevel level, StiltParams params, int sx, int sz, double sy, int tx, int tz) {
        Search s = Search.start(level, params, sx, sz, sy, tx, tz);
        if (s == null) return null;
        Plan p = s.run(TIME_CAP);
        // A time-out returns the closest partial path. This Search is then dropped rather than
        // resumed.
        return p != null ? p : s.partial();
    }

    public static final class Search {
        private final ServerLevel level;
        private final StiltParams params;
        public final int tx, tz;

        private final Node start;
        private final Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();
        private final LongOpenHashSet blocked = new LongOpenHashSet();
        private final Long2DoubleOpenHashMap best = new Long2DoubleOpenHashMap();
        private final PriorityQueue<Open> open = new PriorityQueue<>();
        private Open closest;
        private double closestH;
        private int expanded;
        private long spent;

        private Search(ServerLevel level, StiltParams params, Node start, int tx, int tz) {
            this.level = level;
            this.params = params;
            this.start = start;
            this.tx = tx;
            this.tz = tz;
            Open s = new Open(start, 0, h(start.x, start.z, tx, tz), null);
            open.add(s);
            nodes.put(key(start.x, start.z), start);
            best.put(key(start.x, start.z), 0.0);
            // A missing key must read as NaN ("not reached"). With the default of 0, every unseen
            // column would look reached at zero cost and never be opened.
            best.defaultReturnValue(Double.NaN);
            closest = s;
            closestH = s.f;
        }

        /**
         * Evaluates the start, trying cells up to two steps away in each direction if the centre cell is
         * blocked. Returns null if no start foothold is found.
         */
        @Nullable
        public static Search start(ServerLevel level, StiltParams params, int sx, int sz, double sy, int tx, int tz) {
            long t0 = System.nanoTime();
            Node start = evaluateCached(level, params, sx, sz, sy);
            if (start == null) {
                // Tries ring 1 before ring 2, and in DIRS order, so orthogonal cells win over
                // diagonals at the same distance.
                outer:
                for (int r = 1; r <= 2; r++) {
                    for (int[] dd : DIRS) {
                        Node n = evaluateCached(level, params, sx + dd[0] * r, sz + dd[1] * r, sy);
                        if (n != null) { start = n; break outer; }
                    }
                }
            }
            if (start == null) {
                // A failed start is still counted in the profiling totals.
                finish(t0, 0);
                return null;
            }
            Search s = new Search(level, params, start, tx, tz);
            s.spent = System.nanoTime() - t0;
            return s;
        }

        public Node startNode() { return start; }

        public long spent() { return spent; }

        /** The closest it got — what the owner paths by until the search has the whole way. */
        public Plan partial() { return build(closest, false, true, 0); }

        /**
         * Expands until the goal is reached, the open set is exhausted or the expansion cap is hit, returning
         * the path to the goal or to the closest node found.
         *
         * <p>Returns {@code null} if {@code budgetNanos} runs out first; the search can then be resumed.
         */
        @Nullable
        public Plan run(long budgetNanos) {
            long t0 = System.nanoTime();
            int before = expanded;
            Open goal = null;
            boolean done = false;
            while (true) {
                // expanded accumulates across slices, so MAX_EXPAND caps the whole search, not one
                // slice.
                if (open.isEmpty() || expanded >= MAX_EXPAND) { done = true; break; }
                // always expand at least one node per slice
                if (expanded > before && System.nanoTime() - t0 > budgetNanos) break;
                Open cur = open.poll();
                double gg = best.get(key(cur.n.x, cur.n.z));
                // A column can sit in the queue several times. Only entries matching its best
                // known cost are expanded, and older, costlier ones are skipped.
                if (!Double.isNaN(gg) && cur.g > gg + 1e-9) continue;
                expanded++;

                // The goal is checked only when polled, not when opened, so the path returned is
                // the cheapest one.
                if (cur.n.x == tx && cur.n.z == tz) { goal = cur; done = true; break; }
                double h = h(cur.n.x, cur.n.z, tx, tz);
                if (h < closestH) { closestH = h; closest = cur; }

                expand(cur);
            }
            long took = System.nanoTime() - t0;
            spent += took;
            nanos += took;
            StiltPlanner.expanded += this.expanded - before;
            maxNanos = Math.max(maxNanos, took);
            // null means the budget ran out. The queue, costs and closest node are kept, so run
            // can be called again.
            if (!done) return null;
            calls++;
            return build(goal != null ? goal : closest, goal != null, false, spent);
        }

        /** Opens the neighbours of one node, keeping only the best way to each. */
        private void expand(Open cur) {
            for (int[] d : DIRS) {
                int nx = cur.n.x + d[0], nz = cur.n.z + d[1];
                // The window is fixed around the start, not the current node: an 81x81 square.
                if (Math.abs(nx - start.x) > RADIUS || Math.abs(nz - start.z) > RADIUS) continue;
                // Evaluates near the current node's ground height, so the cache band follows the
                // terrain.
                Node nxt = node(level, params, nodes, blocked, nx, nz, cur.n.ground);
                if (nxt == null) continue;
                // A diagonal step needs both orthogonal neighbours to be footholds too.
                if (d[0] != 0 && d[1] != 0 && (node(level, params, nodes, blocked, cur.n.x + d[0], cur.n.z, cur.n.ground) == null || node(level, params, nodes, blocked, cur.n.x, cur.n.z + d[1], cur.n.ground) == null)) continue;
                double db = Math.abs(nxt.b - cur.n.b);
                if (db > MAX_DB) continue;

                double len = (d[0] == 0 || d[1] == 0) ? 1.0 : Math.sqrt(2.0);
                // charge for closed-in columns and for hovering below the preferred height
                // (normalised so the charge works at any preferHeight setting)
                double tall = Math.max(0, (params.preferHeight - (nxt.b + params.bodyHalf - nxt.ground))
                        / (params.preferHeight - params.minHeight));
                // For example, a diagonal step to open 0.5 with tall 0 and a hover change of 1
                // costs √2·1.6 + 0.8 ≈ 3.06. tall reaches 1 when the body sits minHeight above
                // ground and is 0 at or above preferHeight.
                double g = cur.g + len * (1.0 + 1.2 * (1.0 - nxt.open) + 1.5 * tall) + db * 0.8;
                long k = key(nx, nz);
                double known = best.get(k);
                // Only a strictly cheaper way replaces a known one.
                if (Double.isNaN(known) || !(known <= g)) {
                    best.put(k, g);
                    open.add(new Open(nxt, g, g + h(nx, nz, tx, tz), cur));
                }
            }
        }

        /** The nodes after the start up to {@code from}, in walking order. */
        private Plan build(Open from, boolean reaches, boolean capped, long took) {
            List<Node> path = new ArrayList<>();
            // Stops before the root, so the start is never in the path. A plan built from the
            // start itself is empty.
            for (Open c = from; c != null && c.parent != null; c = c.parent) {
                path.add(0, c.n);
            }
            return new Plan(path, reaches, expanded, took, capped);
        }
    }

    /** The foothold at a column, or null; records blocked cells. */
    @Nullable
    private static Node node(ServerLevel level, StiltParams p, Long2ObjectOpenHashMap<Node> map, LongOpenHashSet block, int x, int z, double hint) {
        long k = key(x, z);
        Node hit = map.get(k);
        if (hit != null) return hit;
        if (block.contains(k)) return null;
        Node fresh = evaluateCached(level, p, x, z, hint);
        if (fresh == null) block.add(k);
        else map.put(k, fresh);
        return fresh;
    }

    /** Octile distance. */
    private static double h(int x, int z, int tx, int tz) {
        double dx = Math.abs(x - tx), dz = Math.abs(z - tz);
        // Every step costs at least its length, so this never overestimates the remaining cost.
        return Math.max(dx, dz) + (Math.sqrt(2.0) - 1) * Math.min(dx, dz);
    }

    private static long finish(long t0, int expansions) {
        long t = System.nanoTime() - t0;
        nanos += t;
        calls++;
        expanded += expansions;
        maxNanos = Math.max(maxNanos, t);
        return t;
    }
}
