package com.veltera.overgrownvegetation.base.plan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Turns the abstract {@link BasePlan} into concrete blocks, clipped to a requested rectangle.
 *
 * <p>A plot's {@link Blueprint} is built once, on the pad the {@link BaseTerrain} gives it, and reused
 * thereafter. The perimeter access network (ramps, fence gaps, guns and mounts) is computed lazily, once.
 *
 * <p>All output goes through {@link Sink}; blocks are first written into a clipped palette grid and only
 * the marked ones, plus connecting blocks beside marked ones, are emitted.
 */
public final class BaseEmitter {

    /** Block id for the soft air a base leaves in the cleared band above the terrain. */
    public static final String SOFT_AIR = "~air";

    /** Height of the cleared band above the target surface. */
    public static final int CLEAR_HEIGHT = 20;

    private static final String FENCE_POST = States.of("overgrown_vegetation:reinforced_concrete_wall", "up", "true");
    private static final String RAMP_STAIRS = "minecraft:stone_brick_stairs";
    // Last step index a ramp may extend to while descending from the wall top.
    private static final int RAMP_MAX = 9;
    // How far a gap search reaches from a watchtower or ramp foot, both outward and along the fence ring.
    private static final int GAP_SEARCH = 12;

    public interface Natural {
        int groundY(int x, int z);

        int surfaceY(int x, int z);
    }

    public interface Sink {
        void set(int x, int y, int z, String id);
    }

    /** Which columns should be marked for emission. */
    public interface ColumnFilter {
        boolean test(int x, int z);
    }

    private final BasePlan plan;
    private final BaseTerrain terrain;
    private final Map<Plot, Blueprint> blueprints = new ConcurrentHashMap<>();
    private final Map<Long, List<Plot>> buckets = new ConcurrentHashMap<>();

    // The perimeter access network — ramps, fence gaps, guns and mounts — built once on first use.
    private static final class Access {
        final Map<Long, int[]> ramps = new HashMap<>(); // cell -> {stair y, descent facing ordinal}
        final List<int[]> bottoms = new ArrayList<>();  // ramp foot, for the gap search
        final Set<Long> gaps = new HashSet<>();
        // outer wall cell -> facing of the gun placed there
        final Map<Long, Facing> guns = new HashMap<>();
        final Set<Long> mounts = new HashSet<>();       // inner wall cells that carry a mount
    }
    private volatile Access access;

    public BaseEmitter(BasePlan plan, BaseTerrain terrain) {
        this.plan = plan;
        this.terrain = terrain;
        // Bucket plots by 16-block cell, padded by a halo so nearby columns also see them.
        int halo = 6;
        for (Plot p : plan.plots) {
            // The >> 4 shift floors toward negative infinity, so x = -1 falls in cell -1, matching
            // near(). For example, a plot spanning x 0..20 with a halo of 6 lands in cells -1
            // through 1.
            for (int bx = (p.x0() - halo) >> 4; bx <= (p.x1() + halo) >> 4; bx++) {
                for (int bz = (p.z0() - halo) >> 4; bz <= (p.z1() + halo) >> 4; bz++) {
                    buckets.computeIfAbsent(key(bx, bz), k -> new ArrayList<>()).add(p);
                }
            }
        }
        // Pin each walkway's pad to the lower of its two ends before any blueprint is requested.
        for (Plot w : plan.plots) {
            if (w.kind() != BuildingKind.RESEARCH_WALKWAY) continue;
            Plot[] ends = walkwayEnds(w);
            // The walkway's pad is pinned before any blueprint exists, because blueprint() builds
            // a walkway from its ends' pads relative to its own pad.
            if (ends != null) terrain.pinPad(w, Math.min(terrain.pad(ends[0]), terrain.pad(ends[1])));
        }
    }

    // The two plots a walkway connects, standing just outside its ends — or null if either is missing.
    private Plot[] walkwayEnds(Plot w) {
        Facing d = w.facing();
        int mx = (w.x0() + w.x1()) / 2, mz = (w.z0() + w.z1()) / 2;
        Plot a, b;
        if (d.dx != 0) {
            // When the walkway faces +x, a is the plot just before x0 and b the plot just past x1;
            // a facing of -x swaps them. Both probes use the walkway's middle row.
            a = plan.plotAt(d.dx > 0 ? w.x0() - 1 : w.x1() + 1, mz);
            b = plan.plotAt(d.dx > 0 ? w.x1() + 1 : w.x0() - 1, mz);
        } else {
            a = plan.plotAt(mx, d.dz > 0 ? w.z0() - 1 : w.z1() + 1);
            b = plan.plotAt(mx, d.dz > 0 ? w.z1() + 1 : w.z0() - 1);
        }
        return a == null || b == null ? null : new Plot[]{a, b};
    }

    private static long key(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32; z is masked so a negative z cannot
        // sign-extend over x's half. For example, key(1, -1) is 0x00000001_FFFFFFFF. Plot buckets
        // use the same packing on cell coordinates.
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    private List<Plot> near(int x, int z) {
        List<Plot> b = buckets.get(key(x >> 4, z >> 4));
        return b != null ? b : Collections.emptyList();
    }

    public BasePlan plan() {
        return plan;
    }

    public BaseTerrain terrain() {
        return terrain;
    }

    /** A plot's blueprint, built once and cached. */
    public Blueprint blueprint(Plot p) {
        // Built once per plot. The mapping function reads only the plan and the terrain and never
        // this map, as ConcurrentHashMap.computeIfAbsent requires.
        return blueprints.computeIfAbsent(p, pl -> {
            if (pl.kind() == BuildingKind.RESEARCH_WALKWAY) {
                Plot[] ends = walkwayEnds(p);
                if (ends != null) {
                    int pad = terrain.pad(p);
                    return Blueprints.walkway(p,
                            terrain.pad(ends[0]) - pad, terrain.pad(ends[1]) - pad);
                }
            }
            return Blueprints.build(p, plan.level);
        });
    }

    /** The surface height this column should rest on. */
    public int target(int x, int z) {
        return terrain.target(x, z, near(x, z));
    }

    // What an out-of-plan cell becomes: the resolved target blended toward the natural ground as the
    // distance from the plan grows, reaching the ground fully ten blocks out.
    private int outsideTarget(int x, int z, int ground) {
        // Example: 5 blocks out, with target 70 and ground 60, the weight is 0.5 and the result is
        // 65. From 10 blocks out the result is the ground.
        double w = Math.min(1, plan.outDist(x, z) / 10.0);
        return (int) Math.round(target(x, z) * (1 - w) + ground * w);
    }

    // Inside the tile or on a plot the plan's target is used directly.
    private boolean planned(int x, int z) {
        return plan.inside(x, z) || plan.plotAt(x, z) != null;
    }

    // Any column the plan changes: cleared cells, plot cells, or cells with a non-natural surface.
    private boolean touched(int x, int z) {
        return plan.isClear(x, z) || plan.plotAt(x, z) != null
                || plan.surfaceAt(x, z) != Surface.NATURAL;
    }

    private static boolean defense(Plot p) {
        return p.kind() == BuildingKind.WATCHTOWER || p.kind() == BuildingKind.GATEHOUSE
                || p.kind() == BuildingKind.CHECKPOINT;
    }

    /** A key for this column's planned content; 0 where the plan does not touch the column. */
    public long columnKey(int x, int z) {
        if (!touched(x, z)) return 0;
        Plot pl = plan.plotAt(x, z);
        // Kinds: 1 outer perimeter row, 2 inner perimeter row, 3 fence post on the outer row, 4
        // interior, 5 wire outside the tile, 6 anything else. Kinds 1 to 3 are exactly the
        // perimeter cells, which the "kind <= 3" tests below rely on.
        int kind = plan.inside(x, z)
                ? (plan.isPerimeter(x, z) ? (plan.isOuterRow(x, z) ? (plan.isFencePost(x, z) ? 3 : 1) : 2) : 4)
                : (plan.isWire(x, z) ? 5 : 6);
        boolean walled = (kind <= 3 || (pl != null && defense(pl))) && plan.wallMode();
        // Bit layout: bit 0 is always set, kind 1..6 takes bits 1-3, walled takes bit 4, and the
        // surface ordinal takes bits 5-8. The out-of-plan distance is clamped to 31 in bits 9-13,
        // and the low 16 bits of the target start at bit 14. For example, kind 3, walled, surface
        // ordinal 0, distance 0 and target 64 give 1 | 6 | 16 | (64 << 14).
        long h = 1L | (long) kind << 1
                | (walled ? 1L : 0L) << 4
                | (long) plan.surfaceAt(x, z).ordinal() << 5
                | (long) Math.min(plan.outDist(x, z), 31) << 9           // how far out of plan, clamped
                | (long) (target(x, z) & 0xFFFF) << 14;
        // Gun adds 1 and mount adds 2, so a cell with both hashes differently from a cell with
        // either one alone.
        h = h * 31 + ((kind <= 3 && plan.wallMode()
                ? (wallGun(x, z) != null ? 1 : 0) + (wallMount(x, z) != null ? 2 : 0) : 0));
        int[] tk = access().ramps.get(key(x, z));
        // The +1 keeps a ramp whose facing ordinal is 0 distinct from no ramp. The stair height is
        // masked to 16 bits before being scaled.
        h = h * 31 + (tk != null ? 1 + tk[1] + 4L * (tk[0] & 0xFFFF) : 0L);
        h = h * 31 + innerFence(x, z);
        // A plot's identity is part of the key.
        if (pl != null) {
            h = h * 1_000_003L
                    + Objects.hash(pl.kind(), pl.x0(), pl.z0(), pl.facing());
        }
        return h;
    }

    public void emit(int wx0, int wz0, int wx1, int wz1, Natural nat, ColumnFilter regrid, Predicate<Plot> regridPlot, Sink sink) {
        wx0 = Math.max(wx0, plan.minX());
        wz0 = Math.max(wz0, plan.minZ());
        wx1 = Math.min(wx1, plan.maxX());
        wz1 = Math.min(wz1, plan.maxZ());
        if (wx0 > wx1 || wz0 > wz1) return;

        // The grid covers the clipped rectangle grown by one cell on every side, so connecting blocks at
        // the edge can see their neighbours.
        int px0 = wx0 - 1, pz0 = wz0 - 1;
        // Width plus the two border cells: for wx0 = 0 and wx1 = 15, wxN is 18. Columns are
        // indexed as lx * wzN + lz.
        int wxN = wx1 - wx0 + 3, wzN = wz1 - wz0 + 3;
        int[] ground = new int[wxN * wzN];
        int[] surf = new int[wxN * wzN];
        int[] rawTarget = new int[wxN * wzN];
        boolean[] touch = new boolean[wxN * wzN];
        // These start inverted. If no column is touched and no plot overlaps the grid, wy0 stays
        // above wy1 and emit returns without allocating.
        int wy0 = Integer.MAX_VALUE, wy1 = Integer.MIN_VALUE;
        for (int lx = 0; lx < wxN; lx++) {
            for (int lz = 0; lz < wzN; lz++) {
                int x = px0 + lx, z = pz0 + lz;
                if (!touched(x, z)) continue;
                int groundY = nat.groundY(x, z);
                // The surface is never taken below the ground, so the strip loop below never runs
                // downward.
                int surfY = Math.max(groundY, nat.surfaceY(x, z));
                int t = planned(x, z) ? target(x, z) : outsideTarget(x, z, groundY);
                int at = lx * wzN + lz;
                touch[at] = true;
                rawTarget[at] = t;
                ground[at] = groundY;
                surf[at] = surfY;
                wy0 = Math.min(wy0, Math.min(groundY, t));
                wy1 = Math.max(wy1, Math.max(surfY, t) + CLEAR_HEIGHT);
            }
        }

        // Structure blocks can reach above and below the terrain; make room for them in the grid.
        List<Plot> structures = new ArrayList<>();
        for (Plot p : plan.plots) {
            // Overlap is tested against the padded grid rather than the clipped rectangle, so
            // structures in the border still feed connection resolution.
            if (p.x1() < px0 || p.x0() > px0 + wxN - 1 || p.z1() < pz0 || p.z0() > pz0 + wzN - 1) continue;
            structures.add(p);
            wy1 = Math.max(wy1, terrain.pad(p) + blueprint(p).h);
            wy0 = Math.min(wy0, terrain.pad(p));
        }
        if (wy0 > wy1) return;

        Voxels g = new Voxels(px0, wy0, pz0, wxN, wy1 - wy0 + 1, wzN);

        // Terrain on every touched column, marked as the filter says.
        for (int lx = 0; lx < wxN; lx++) {
            for (int lz = 0; lz < wzN; lz++) {
                int x = px0 + lx, z = pz0 + lz, i = lx * wzN + lz;
                if (!touch[i]) continue;
                // Voxels.set stamps every block with the current mark flag. The flag must
                // therefore be set before each column and each plot is written.
                g.mark = regrid.test(x, z);
                column(g, x, z, rawTarget[i], ground[i], surf[i]);
            }
        }
        // Structures over the top.
        for (Plot p : structures) {
            Blueprint bp = blueprint(p);
            int pad = terrain.pad(p);
            g.mark = regridPlot.test(p);
            for (int dx = 0; dx < bp.w; dx++) for (int dz = 0; dz < bp.d; dz++) {
                int gx = p.x0() + dx, gz = p.z0() + dz;
                if (gx < px0 || gx >= px0 + wxN || gz < pz0 || gz >= pz0 + wzN) continue;
                for (int y = 0; y < bp.h; y++) {
                    String b = bp.get(dx, y, dz);
                    if (!b.isEmpty()) g.set(gx, pad + y, gz, b);
                }
            }
        }

        // Walls are resolved from the top down and written back first, so a wall reads the resolved
        // post of the wall above it. The write keeps each cell's mark.
        for (int y = g.y0 + g.sy - 1; y >= g.y0; y--)
            for (int x = g.x0; x < g.x0 + g.sx; x++)
                for (int z = g.z0; z < g.z0 + g.sz; z++) {
                    String id = g.get(x, y, z);
                    if (!Shapes.isWall(id)) continue;
                    g.mark = g.marked(x, y, z);
                    g.set(x, y, z, Connections.resolve(id, g::get, x, y, z));
                }

        // Flush the clipped rectangle: marked cells, and connecting blocks next to a marked cell, with their
        // connections resolved against the grid.
        for (int y = g.y0; y < g.y0 + g.sy; y++)
            for (int x = wx0; x <= wx1; x++)
                for (int z = wz0; z <= wz1; z++) {
                    String id = g.get(x, y, z);
                    if (id.isEmpty()) continue;
                    boolean structure = Connections.connects(id);
                    // An unmarked cell is still emitted when it is a connecting block beside a
                    // marked cell. Its connections can then change to match marked neighbours that
                    // have been re-emitted.
                    if (!g.marked(x, y, z) && !(structure && (g.marked(x - 1, y, z) || g.marked(x + 1, y, z)
                            || g.marked(x, y, z - 1) || g.marked(x, y, z + 1)))) continue;
                    if (structure) {
                        // Resolution reads the whole grid, including the one-cell border outside
                        // the clipped rectangle, so edge blocks see their real neighbours.
                        id = Connections.resolve(id, g::get, x, y, z);
                    }
                    sink.set(x, y, z, id);
                }
    }

    // One column: ground moved to the target, the band above cleared, then the wall or fence, wire,
    // inner fence and ramp that stand on it.
    private void column(Voxels g, int x, int z, int target, int ground, int surf) {
        boolean inM = plan.inside(x, z), plot = plan.plotAt(x, z) != null;

        if (!inM && !plot && surf > ground) {
            // Outside the plan, a column whose surface stands above its ground is left as it is.
            return;
        }

        Surface st = plan.surfaceAt(x, z);
        boolean perim = plan.isPerimeter(x, z);
        boolean wallTop = perim && plan.wallMode();
        // Top block: concrete on the wall, gravel on natural ground inside the plan, the surface's own block
        // otherwise. Null means grass where the ground has to move and nothing where it already fits.
        String top = wallTop ? "overgrown_vegetation:reinforced_concrete"
                : (inM || plot) ? (st == Surface.NATURAL ? "minecraft:gravel" : st.top)
                : (st == Surface.NATURAL ? null : st.top);

        // base is the higher of the new top and the old ground; stripping up to the surface starts
        // above it.
        int base = Math.max(target, ground);
        // Raise where the ground is too low, dig where it is too high.
        if (target > ground) {
            for (int y = ground + 1; y < target; y++) g.set(x, y, z, "minecraft:dirt");
            g.set(x, target, z, top != null ? top : "minecraft:grass_block[snowy=false]");
        } else {
            // When the ground already sits at the target and no top block is given, the existing
            // top block is kept.
            if (top != null || target < ground) g.set(x, target, z, top != null ? top : "minecraft:grass_block[snowy=false]");
            for (int y = target + 1; y <= ground; y++) g.set(x, y, z, "minecraft:air");
        }
        // Strip whatever stands above the ground up to the surface.
        for (int y = base + 1; y <= surf; y++) g.set(x, y, z, "minecraft:air");
        // Cleared and plot columns reserve the band above with soft air, where nothing else was placed.
        boolean clear = plan.isClear(x, z) || plot;
        // Soft air goes only into cells still empty at this point. Wall, fence, wire and ramp
        // blocks written afterwards replace it.
        if (clear) for (int y = Math.max(target, surf) + 1; y <= target + CLEAR_HEIGHT; y++) {
            if (g.get(x, y, z).isEmpty()) g.set(x, y, z, SOFT_AIR);
        }

        if (perim) {
            if (wallTop) {
                // Five blocks of solid reinforced concrete above the target.
                for (int y = target + 1; y < target + 6; y++) g.set(x, y, z, "overgrown_vegetation:reinforced_concrete");
                // The outer row is topped by a gun turret or a concrete wall; the inner row by a mount, if any.
                if (plan.isOuterRow(x, z)) {
                    Facing gun = wallGun(x, z);
                    g.set(x, target + 6, z, gun != null ? Pal.gunTurret(gun) : RC_WALL);
                } else {
                    String tap = wallMount(x, z);
                    if (tap != null) g.set(x, target + 6, z, tap);
                }
            } else if (plan.isOuterRow(x, z)) {
                // 3 of chain-link or posts, with barbed wire on top.
                String mesh = plan.isFencePost(x, z) ? FENCE_POST : CHAIN;
                for (int y = target + 1; y <= target + 3; y++) g.set(x, y, z, mesh);
                // Barbed wire sits at target+4, directly above the three mesh blocks.
                g.set(x, target + 3 + 1, z, BARBED);
            }
        }

        // A freestanding run of wire.
        if (plan.isWire(x, z)) g.set(x, target + 1, z, BARBED);

        // The inner fence: 3-tall chain-link with posts.
        int fence = innerFence(x, z);
        if (fence > 0) {
            String mesh = fence == 2 ? FENCE_POST : CHAIN;
            for (int y = target + 1; y <= target + 3; y++) g.set(x, y, z, mesh);
        }

        // A ramp step: concrete up to the stair, then the stair itself.
        int[] tk = access().ramps.get(key(x, z));
        if (tk != null) {
            // A ramp cell is filled solid from just above its target up to the stair height, so
            // each stair stands on concrete.
            for (int y = target + 1; y < tk[0]; y++) g.set(x, y, z, "overgrown_vegetation:reinforced_concrete");
            g.set(x, tk[0], z, Pal.stairs(RAMP_STAIRS, Facing.values()[tk[1]], false));
        }
    }

    static final class Voxels {
        final int x0, y0, z0, sx, sy, sz;
        private final short[] cells; private final boolean[] marks;
        private final List<String> pal = new ArrayList<>();
        private final Map<String, Short> lut = new HashMap<>();
        boolean mark = true;

        Voxels(int x0, int y0, int z0, int sx, int sy, int sz) {
            this.x0 = x0; this.y0 = y0; this.z0 = z0; this.sx = sx; this.sy = sy; this.sz = sz;
            cells = new short[sx * sy * sz]; marks = new boolean[cells.length];
            // Palette index 0 is the empty string, which means nothing placed. A new grid
            // therefore reads as empty everywhere.
            pal.add(""); lut.put("", (short) 0);
        }

        private int idx(int x, int y, int z) {
            int lx = x - x0, ly = y - y0, lz = z - z0;
            // Writes outside the grid are dropped and reads outside it return "", so neighbour
            // lookups at the border need no bounds checks. The layout is x fastest, then z, then
            // y.
            return lx < 0 || ly < 0 || lz < 0 || lx >= sx || ly >= sy || lz >= sz
                    ? -1 : (ly * sz + lz) * sx + lx;
        }

        void set(int x, int y, int z, String id) {
            int i = idx(x, y, z);
            if (i < 0) return;
            Short h = lut.get(id);
            if (h == null) {
                h = (short) pal.size(); pal.add(id); lut.put(id, h);
            }
            cells[i] = h;
            marks[i] = mark;
        }

        String get(int x, int y, int z) {
            int i = idx(x, y, z);
            return i < 0 ? "" : pal.get(cells[i]);
        }

        boolean marked(int x, int y, int z) {
            int i = idx(x, y, z);
            return i >= 0 && marks[i];
        }
    }

    private static final String CHAIN = "overgrown_vegetation:chain_link_fence";
    private static final String BARBED = "overgrown_vegetation:barbed_wire";

    /** Fence level: 0 open, 1 a chain-link panel, 2 a post. */
    public int innerFence(int x, int z) {
        if (!isInnerFence(x, z)) return 0;
        boolean xm = isInnerFence(x - 1, z), xp = isInnerFence(x + 1, z);
        boolean zm = isInnerFence(x, z - 1), zp = isInnerFence(x, z + 1);
        int a = (xm ? 1 : 0) + (xp ? 1 : 0), b = (zm ? 1 : 0) + (zp ? 1 : 0);
        // A cell with 0, 1, 3 or 4 fence neighbours is always a post; only plain runs and corners
        // alternate panels and posts.
        if (a + b != 2) return 2;         // crossings, tees and running ends stay solid
        boolean post;
        if (b == 0) post = Math.floorMod(x, 6) == 0;                        // straight line along x
        else if (a == 0) post = Math.floorMod(z, 6) == 0;                   // straight line along z
        else if (xp == zp) post = Math.floorMod(x - z, 6) == 0;             // corner, both neighbours on the same side
        else post = Math.floorMod(x + z, 6) == 0;                           // corner, neighbours on opposite sides
        return post ? 2 : 1;
    }

    private boolean isInnerFence(int x, int z) {
        if (!fenceRow(x, z)) return false;
        if (plan.plotAt(x, z) != null) return false;
        Surface s = plan.surfaceAt(x, z);
        if (s != Surface.NATURAL && s != Surface.GRAVEL) return false;
        // Gap cells are left open, which is how watchtowers and ramp feet break through the fence.
        return !access().gaps.contains(key(x, z));
    }

    /** The inner fence ring: cells inside the plan at inner distance 6. */
    private boolean fenceRow(int x, int z) {
        return plan.inside(x, z) && plan.inDist(x, z) == 6;
    }

    private boolean walkway(int x, int z) {
        // Mount candidates are left out of the walkway stretches; mounts instead join the stretch
        // of a neighbouring cell.
        return plan.isPerimeter(x, z) && !plan.isOuterRow(x, z) && !rawWallMount(x, z);
    }

    // Splits the inner wall row into stretches of cells whose targets differ by at most one, then gives
    // a ramp to each stretch that carries a gun or a mount. Guns and mounts stay only where a ramp was found.
    private void ramps(Access a) {
        Map<Long, Integer> ring = new HashMap<>();
        List<int[]> gunPads = new ArrayList<>(), mountPads = new ArrayList<>();
        int id = 0;
        for (int x = plan.minX(); x <= plan.maxX(); x++)
            for (int z = plan.minZ(); z <= plan.maxZ(); z++) {
                Facing gun = rawWallGun(x, z);
                // Each gun pad stores the inner wall cell behind the gun, the outer gun cell and
                // the gun's facing ordinal.
                if (gun != null) gunPads.add(new int[]{x - gun.dx, z - gun.dz, x, z, gun.ordinal()});
                if (rawWallMount(x, z)) mountPads.add(new int[]{x, z});
                if (walkway(x, z) && !ring.containsKey(key(x, z))) {
                    int c = ++id;
                    ArrayDeque<int[]> q = new ArrayDeque<>();
                    q.add(new int[]{x, z}); ring.put(key(x, z), c);
                    while (!q.isEmpty()) {
                        int[] p = q.poll();
                        for (Facing f : Facing.values()) {
                            int nx = p[0] + f.dx, nz = p[1] + f.dz;
                            if (walkway(nx, nz) && !ring.containsKey(key(nx, nz))
                                    && Math.abs(target(nx, nz) - target(p[0], p[1])) <= 1) {
                                ring.put(key(nx, nz), c); q.add(new int[]{nx, nz});
                            }
                        }
                    }
                }
            }
        Set<Integer> base = new HashSet<>();
        // Guns are handled before mounts so a mount can reuse a ramp a gun already placed. Each
        // stretch gets at most one ramp.
        for (int[] gun : gunPads) {
            // A gun whose cell differs by more than one block from the inner cell behind it
            // belongs to no stretch and is dropped.
            Integer c = Math.abs(target(gun[0], gun[1]) - target(gun[2], gun[3])) <= 1
                    ? ring.get(key(gun[0], gun[1])) : null;
            if (c != null && !base.contains(c) && ramp(a, ring, c, gun[0], gun[1])) base.add(c);
        }
        // A mount is kept only if a neighbouring stretch already has a ramp or can get one.
        for (int[] m : mountPads) {
            List<int[]> c = new ArrayList<>();
            boolean ok = false;
            for (Facing f : Facing.values()) {
                Integer k = Math.abs(target(m[0] + f.dx, m[1] + f.dz) - target(m[0], m[1])) <= 1
                        ? ring.get(key(m[0] + f.dx, m[1] + f.dz)) : null;
                if (k == null) continue;
                ok |= base.contains(k);
                c.add(new int[]{m[0] + f.dx, m[1] + f.dz, k});
            }
            for (int i = 0; !ok && i < c.size(); i++) {
                int[] n = c.get(i);
                if (ramp(a, ring, n[2], n[0], n[1])) { base.add(n[2]); ok = true; }
            }
            if (ok) a.mounts.add(key(m[0], m[1]));
        }
        for (int[] gun : gunPads) { // only guns whose stretch ended up with a ramp
            Integer c = Math.abs(target(gun[0], gun[1]) - target(gun[2], gun[3])) <= 1
                    ? ring.get(key(gun[0], gun[1])) : null;
            if (c != null && base.contains(c)) a.guns.put(key(gun[2], gun[3]), Facing.values()[gun[4]]);
        }
    }

    private boolean ramp(Access a, Map<Long, Integer> ring, int id, int x, int z) {
        ArrayDeque<int[]> q = new ArrayDeque<>(); Set<Long> seen = new HashSet<>();
        q.add(new int[]{x, z}); seen.add(key(x, z));
        while (!q.isEmpty()) {
            int[] p = q.poll();
            // The first cell of the stretch, in breadth-first order from the start, that can hold
            // a ramp wins.
            if (tryRamp(a, p[0], p[1])) return true;
            for (Facing f : Facing.values()) {
                int nx = p[0] + f.dx, nz = p[1] + f.dz;
                Integer k = ring.get(key(nx, nz));
                if (k != null && k == id && seen.add(key(nx, nz))) q.add(new int[]{nx, nz});
            }
        }
        return false;
    }

    // Tries to lay a stair run from this wall cell down along the row at inner distance 3, to either side.
    private boolean tryRamp(Access a, int x, int z) {
        // The ramp starts only on a cell with exactly one neighbour at inner distance 3.
        Facing out = null;
        for (Facing f : Facing.values()) if (plan.inside(x + f.dx, z + f.dz)
                && plan.inDist(x + f.dx, z + f.dz) == 3) {
            if (out != null) return false;      // more than one candidate: no single start
            out = f;
        }
        if (out == null) return false;
        // Stair i sits at wall - 1 - i, so the first stair is level with the top of the solid
        // wall.
        int wall = target(x, z) + 6;
        // The clockwise side is tried first, then counter-clockwise.
        for (Facing side : new Facing[]{out.rotateCw(1), out.rotateCw(3)}) {
            List<int[]> col = new ArrayList<>(); boolean ok = false;
            for (int i = 0; i <= RAMP_MAX; i++) {
                int rx = x + out.dx + i * side.dx, rz = z + out.dz + i * side.dz, y = wall - 1 - i;
                int t = target(rx, rz);
                // The run ends when the next stair would reach the ground. For example, with wall
                // and ground targets of 64 (wall = 70), stairs at 69 down to 65 are laid and step
                // 5 closes the run on ground at 64. The foot must be inside the plan, deeper than
                // inner distance 2, free of plots and away from other ramps. If step 9 is reached
                // without touching ground, that side fails.
                if (y <= t) { ok = i > 0 && wall - i >= t && plan.inside(rx, rz) && plan.inDist(rx, rz) > 2
                        && plan.plotAt(rx, rz) == null && !near(a, rx, rz); break; }
                if (rampCell(a, rx, rz, out)) col.add(new int[]{rx, rz, y});
                else break;
            }
            if (!ok) continue;
            Facing into = side.opposite();
            for (int[] s : col) a.ramps.put(key(s[0], s[1]), new int[]{s[2], into.ordinal()});
            int[] bottom = col.get(col.size() - 1);
            a.bottoms.add(new int[]{bottom[0], bottom[1], out.ordinal()});
            return true;
        }
        return false;
    }

    private boolean rampCell(Access a, int x, int z, Facing out) {
        return plan.inside(x, z) && plan.inDist(x, z) == 3 && plan.plotAt(x, z) == null
                && plan.surfaceAt(x, z) == Surface.PATH
                && plan.isPerimeter(x - out.dx, z - out.dz)
                && !near(a, x, z);
    }

    private boolean near(Access a, int x, int z) {
        // The 3x3 test keeps ramps from touching each other, even diagonally.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (a.ramps.containsKey(key(x + dx, z + dz))) return true;
        return false;
    }

    // Watchtowers and ramp feet each open a gap in the inner fence in the direction they face.
    private void gaps(Access a) {
        List<int[]> targets = new ArrayList<>();
        for (Plot pl : plan.plots) {
            if (pl.kind() != BuildingKind.WATCHTOWER) continue;
            targets.add(new int[]{(pl.x0() + pl.x1()) / 2, (pl.z0() + pl.z1()) / 2, pl.facing().ordinal()});
        }
        for (int[] b : a.bottoms) targets.add(b);
        for (int[] t : targets) {
            Facing out = Facing.values()[t[2]];
            for (int d = 1; d <= GAP_SEARCH; d++) {
                int x = t[0] + out.dx * d, z = t[1] + out.dz * d;
                // Inner distance grows inward; stepping in the stored direction moves toward the
                // fence ring at distance 6. If it is not reached within GAP_SEARCH steps, no gap
                // is opened.
                if (plan.inDist(x, z) >= 6) { gapNear(a, x, z); break; }
            }
        }
    }

    // Finds a fence cell near the point, then searches along the fence ring for the nearest cell that
    // opens onto a free cell inside it, and opens that cell and its ring neighbours.
    private void gapNear(Access a, int x, int z) {
        int[] seed = null;
        // The seed search looks in squares of radius 0, 1 and 2, so the closest fence cell is
        // found first.
        for (int r = 0; r <= 2 && seed == null; r++)
            for (int dx = -r; dx <= r && seed == null; dx++)
                for (int dz = -r; dz <= r && seed == null; dz++)
                    if (fenceRow(x + dx, z + dz)) seed = new int[]{x + dx, z + dz, 0};
        if (seed == null) return;
        ArrayDeque<int[]> q = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        q.add(seed);
        seen.add(key(seed[0], seed[1]));
        while (!q.isEmpty()) {
            int[] p = q.poll();
            // Only the first fence cell, in breadth-first order, that opens onto a free inside
            // cell is opened, together with its ring neighbours. That usually gives a gap three
            // cells wide.
            if (innerFree(p[0], p[1])) {
                a.gaps.add(key(p[0], p[1]));
                for (Facing f : Facing.values()) if (fenceRow(p[0] + f.dx, p[1] + f.dz))
                    a.gaps.add(key(p[0] + f.dx, p[1] + f.dz));
                return;
            }
            if (p[2] >= GAP_SEARCH) continue;
            // Diagonal steps too: the fence ring can run diagonally.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                int nx = p[0] + dx, nz = p[1] + dz;
                if (fenceRow(nx, nz) && seen.add(key(nx, nz)))
                    q.add(new int[]{nx, nz, p[2] + 1});
            }
        }
    }

    // A fence cell is free if a neighbour at inner distance 7 has no plot on it.
    private boolean innerFree(int x, int z) {
        for (Facing f : Facing.values()) {
            int nx = x + f.dx, nz = z + f.dz;
            if (plan.inDist(nx, nz) != 7 || plan.plotAt(nx, nz) != null) continue;
            return true;
        }
        return false;
    }

    // The mount placed on this inner wall cell, facing inward, or null.
    private String wallMount(int x, int z) {
        if (plan.wallMode() && access().mounts.contains(key(x, z))) {
            Facing face = outward(x, z);
            return face == null ? null : Pal.sporePurifier(face.opposite());
        }
        return null;
    }

    /** The facing of the gun on this wall cell, or null. */
    public Facing wallGun(int x, int z) {
        return plan.wallMode() ? access().guns.get(key(x, z)) : null;
    }

    // Mount candidates: inner wall cells where (x + z) mod 24 is 12 and exactly one outward side exists.
    private boolean rawWallMount(int x, int z) {
        // Mounts use 12 and guns use 0 on the same period of 24, so along a wall they alternate 12
        // blocks apart in x + z. Corner cells, which have two outward sides, never qualify.
        return Math.floorMod(x + z, 24) == 12 && plan.isPerimeter(x, z)
                && !plan.isOuterRow(x, z) && outward(x, z) != null;
    }

    // Gun candidate on an outer wall cell: the inner wall cell behind it has (x + z) mod 24 of 0 and looks
    // out toward this cell.
    private Facing rawWallGun(int x, int z) {
        if (!plan.wallMode() || !plan.isOuterRow(x, z) || !plan.isPerimeter(x, z)) return null;
        for (Facing f : Facing.values()) {
            int mx = x - f.dx, mz = z - f.dz;
            if (plan.isPerimeter(mx, mz) && !plan.isOuterRow(mx, mz)
                    && Math.floorMod(mx + mz, 24) == 0 && outward(mx, mz) == f) return f;
        }
        return null;
    }

    private static final String RC_WALL = "overgrown_vegetation:reinforced_concrete_wall";

    // The single direction toward the outer wall row, or null if there is none or more than one.
    private Facing outward(int x, int z) {
        Facing only = null;
        for (Facing f : Facing.values()) {
            if (plan.isOuterRow(x + f.dx, z + f.dz) && plan.isPerimeter(x + f.dx, z + f.dz)) {
                if (only != null) return null;
                only = f;
            }
        }
        return only;
    }

    /**
     * Double-checked lazy build: the volatile field means a fully built Access is published only
     * once. Nothing reached from ramps() or gaps() may call access(), because the lock is
     * re-entrant and would see null and start a nested build. That is why gaps() tests fenceRow()
     * and not isInnerFence().
     */
    private Access access() {
        Access a = this.access;
        if (a == null) {
            synchronized (this) {
                if (this.access == null) {
                    Access built = new Access();
                    // Ramps, and therefore guns and mounts, exist only in wall mode. Fence gaps
                    // from watchtowers are computed either way.
                    if (plan.wallMode()) {
                        ramps(built);
                    }
                    gaps(built);
                    this.access = built;
                }
                a = this.access;
            }
        }
        return a;
    }
}
