package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.data.NestTable;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Plans a nest from its origin and seed: which cells are dug (in dig order), the mound over the
 * mouth, the chambers, the way-point tree the inhabitants walk by, the vent shaft and its column,
 * and the lining around the hollow. Pure: the world is only read through {@link Terrain}.
 *
 * <p>Shape: a sloped adit runs from the mouth down to the centre, where the queen's chamber sits.
 * Galleries branch off the lower trunk; side chambers hang off short spurs ordered by their
 * remoteness (storage near the mouth, guards near the queen), and dead-end tunnels end in
 * hatcheries or storage rooms. The single vent chamber gets a shaft up to the surface and a column
 * five blocks above the ground. Chambers keep a rock shell of {@code chamberClearance} blocks that
 * no tunnel crosses except the one leading into it, and nothing is dug in or near open water.</p>
 */
public final class NestLayout {

    /** A chamber: its type, centre and the whole-block radius its cells stay within. */
    public record Chamber(NestChamber type, BlockPos pos, int radius) {
    }

    /** The end of a dead-end tunnel and the room past it (null when no room fit). */
    public record TunnelEnd(BlockPos pos, @Nullable NestChamber room) {
    }

    /** The ground the nest is planned into. Without a seabed override, there is no open water. */
    @FunctionalInterface
    public interface Terrain {
        /** The ground height at the column. */
        int surfaceAt(int x, int z);

        /** The floor under open water; equal to the surface where the column is dry. */
        default int seabedAt(int x, int z) {
            return surfaceAt(x, z);
        }
    }

    /** The planned nest. All lists are in the order they are worked. */
    public static final class Plan {
        public final BlockPos origin;
        public final BlockPos mouth;
        public final BlockPos centre;
        @Nullable public final BlockPos corePos;
        public final List<Chamber> chambers;
        /** Dug cells (packed positions), from the mouth outward; the vent shaft comes last. */
        public final LongArrayList hollow;
        /** Index in {@link #hollow} where the vent shaft begins. */
        public final int ventShaftFrom;
        public final LongArrayList mound;
        public final LongArrayList ventColumn;
        public final List<BlockPos> surfaceVents;
        public final List<BlockPos> route;
        public final IntArrayList routeParents;
        public final List<BlockPos> openings;
        public final List<TunnelEnd> tunnelEnds;
        public final LongArrayList lining;
        public final LongArrayList liningFloor;

        Plan(BlockPos origin, BlockPos mouth, BlockPos centre, @Nullable BlockPos corePos, List<Chamber> chambers,
             LongArrayList hollow, int ventShaftFrom, LongArrayList mound, LongArrayList ventColumn,
             List<BlockPos> surfaceVents, List<BlockPos> route, IntArrayList routeParents, List<BlockPos> openings,
             List<TunnelEnd> tunnelEnds, LongArrayList lining, LongArrayList liningFloor) {
            this.origin = origin;
            this.mouth = mouth;
            this.centre = centre;
            this.corePos = corePos;
            this.chambers = List.copyOf(chambers);
            this.hollow = hollow;
            this.ventShaftFrom = ventShaftFrom;
            this.mound = mound;
            this.ventColumn = ventColumn;
            this.surfaceVents = List.copyOf(surfaceVents);
            this.route = List.copyOf(route);
            this.routeParents = routeParents;
            this.openings = List.copyOf(openings);
            this.tunnelEnds = List.copyOf(tunnelEnds);
            this.lining = lining;
            this.liningFloor = liningFloor;
        }

        /** Nothing to dig. */
        public boolean isEmpty() {
            return hollow.isEmpty();
        }

        /** Whether the position lies within {@code radius} blocks of an opening to the surface. */
        public boolean nearOpening(BlockPos pos, int radius) {
            double r2 = (double) radius * radius;
            for (BlockPos o : openings) {
                if (o.distSqr(pos) <= r2) return true;
            }
            return false;
        }
    }

    /** Straight-line distance between two chamber centres. */
    public static double chamberSeparation(BlockPos a, BlockPos b) {
        return Math.sqrt(a.distSqr(b));
    }

    /** Plans on flat, dry ground at the origin's height. */
    public static Plan build(BlockPos origin, long seed, NestTable t) {
        return build(origin, seed, t, null);
    }

    public static Plan build(BlockPos origin, long seed, NestTable t, @Nullable Terrain terrain) {
        return new Builder(origin, seed, t, terrain).build();
    }

    private static final int WAYPOINT_STEP = 8;
    private static final int TRIES = 160;

    /** One planning run. */
    private static final class Builder {
        final BlockPos origin;
        final NestTable t;
        final Terrain terrain;
        final Random random;
        final LongArrayList hollow = new LongArrayList();
        final LongOpenHashSet hollowSet = new LongOpenHashSet();
        final List<Chamber> chambers = new ArrayList<>();
        final List<BlockPos> route = new ArrayList<>();
        final IntArrayList parents = new IntArrayList();
        /** Way-points that are chamber centres; spurs never start there. */
        final LongOpenHashSet chamberPoints = new LongOpenHashSet();
        final List<TunnelEnd> tunnelEnds = new ArrayList<>();
        final List<BlockPos> openings = new ArrayList<>();
        final Long2IntOpenHashMap surfaceCache = new Long2IntOpenHashMap();
        final Long2IntOpenHashMap seabedCache = new Long2IntOpenHashMap();
        final double tunnelR;
        final int[][] tube;
        /** Way-point indices at the far ends of the galleries. */
        final IntArrayList galleryEnds = new IntArrayList();
        BlockPos mouth;
        BlockPos centre;
        /** The vent chamber, whose shaft to the surface later chambers and tunnels keep clear of. */
        BlockPos ventAt;
        /** Route size once the trunk is laid; way-points below it belong to the trunk. */
        int trunkEnd;

        Builder(BlockPos origin, long seed, NestTable t, @Nullable Terrain terrain) {
            this.origin = origin;
            this.t = t;
            this.terrain = terrain != null ? terrain : (x, z) -> origin.getY();
            this.random = new Random(seed * 0x9E3779B97F4A7C15L + 0x6E657374L);
            this.tunnelR = t.tunnelRadius();
            this.tube = ball(tunnelR);
            surfaceCache.defaultReturnValue(Integer.MIN_VALUE);
            seabedCache.defaultReturnValue(Integer.MIN_VALUE);
        }

        int surface(int x, int z) {
            long k = (long) x << 32 ^ (z & 0xffffffffL);
            int v = surfaceCache.get(k);
            if (v == Integer.MIN_VALUE) {
                v = terrain.surfaceAt(x, z);
                surfaceCache.put(k, v);
            }
            return v;
        }

        int seabed(int x, int z) {
            long k = (long) x << 32 ^ (z & 0xffffffffL);
            int v = seabedCache.get(k);
            if (v == Integer.MIN_VALUE) {
                v = terrain.seabedAt(x, z);
                seabedCache.put(k, v);
            }
            return v;
        }

        boolean wet(int x, int z) {
            return seabed(x, z) < surface(x, z);
        }

        /** Whether a cell may be dug: under water only 3 below the bed, on land not above the mound. */
        boolean diggable(int x, int y, int z) {
            if (wet(x, z)) return y <= seabed(x, z) - 3;
            return y <= surface(x, z) + t.moundHeight() + 1;
        }

        /** Whether a cell lies well under the ground (and under any water's bed). */
        boolean buried(int x, int y, int z, int cover) {
            return y + cover <= Math.min(surface(x, z), seabed(x, z) - 3);
        }

        Plan build() {
            int sy = surface(origin.getX(), origin.getZ());
            mouth = new BlockPos(origin.getX(), sy, origin.getZ());
            openings.add(mouth);
            route.add(mouth);
            parents.add(-1);
            carveBall(mouth, tube);

            // The trunk: a sloped adit down to the centre, where the queen lies.
            List<BlockPos> trunk = adit();
            if (trunk == null) {
                // No dry heading: only the mouth is dug.
                return finish(null, -1);
            }
            centre = trunk.get(trunk.size() - 1);
            int queenR = (int) Math.ceil(NestChamber.QUEEN.radius());
            // The trunk stops at the queen's wall; her chamber is placed first so nothing crosses its shell.
            chambers.add(new Chamber(NestChamber.QUEEN, centre, queenR));
            carvePath(trunk, 0, null);
            trunkEnd = route.size();
            carveChamber(NestChamber.QUEEN, centre);

            galleries(trunk);

            // Side chambers, the vent first since there must be one.
            List<NestChamber> sides = new ArrayList<>();
            sides.add(NestChamber.VENT);
            while (sides.size() < t.chamberTotal()) sides.add(pickByWeight());
            BlockPos vent = null;
            for (NestChamber type : sides) {
                BlockPos at = sideChamber(type);
                // A room that found no spot gives way to another kind, so the count still fills.
                for (int k = 0; at == null && type != NestChamber.VENT && k < 3; k++) at = sideChamber(pickByWeight());
                if (type == NestChamber.VENT) {
                    vent = at;
                    ventAt = at;
                }
            }
            // Dead ends: hatcheries first, then storage.
            for (int i = 0; i < t.deadEndChambers(); i++) {
                deadEnd(i < t.deadEndHatcheries() ? NestChamber.HATCHERY : NestChamber.STORAGE);
            }
            int shaftFrom = hollow.size();
            return finish(vent, shaftFrom);
        }

        NestChamber pickByWeight() {
            int total = 0;
            for (NestChamber c : NestChamber.values()) if (!c.unique()) total += c.weight();
            int r = random.nextInt(Math.max(1, total));
            for (NestChamber c : NestChamber.values()) {
                if (c.unique()) continue;
                r -= c.weight();
                if (r < 0) return c;
            }
            return NestChamber.STORAGE;
        }

        /** The adit from the mouth down to shaftDepth; tries headings until one stays dry. */
        @Nullable
        List<BlockPos> adit() {
            double slope = Math.min(t.entranceSlope(), t.maxTunnelSlope());
            int depth = t.shaftDepth();
            double length = depth / slope;
            double base = random.nextDouble() * Math.PI * 2;
            for (int k = 0; k < 16; k++) {
                double heading = base + k * Math.PI / 8;
                double bend = (random.nextDouble() * 2 - 1) * t.wander() * 0.5;
                List<BlockPos> path = new ArrayList<>();
                boolean ok = true;
                double px = mouth.getX(), pz = mouth.getZ();
                for (int i = 1; i <= (int) Math.ceil(length); i++) {
                    double f = Math.min(1.0, i / length);
                    double a = heading + bend * f;
                    // Walk one block at a time along a gently bending heading.
                    BlockPos prev = path.isEmpty() ? mouth : path.get(path.size() - 1);
                    px += Math.cos(a);
                    pz += Math.sin(a);
                    BlockPos p = new BlockPos((int) Math.round(px), mouth.getY() - (int) Math.round(depth * f),
                            (int) Math.round(pz));
                    if (p.equals(prev)) continue;
                    if (!tubeDiggable(p)) { ok = false; break; }
                    path.add(p);
                }
                if (!ok || path.isEmpty()) continue;
                BlockPos end = path.get(path.size() - 1);
                int queenR = (int) Math.ceil(NestChamber.QUEEN.radius());
                if (!ballDiggable(end, queenR) || !buried(end.getX(), end.getY(), end.getZ(), queenR + 2)) continue;
                return path;
            }
            return null;
        }

        /** Galleries off the lower trunk: long, gently sloped tunnels heading outward. */
        void galleries(List<BlockPos> trunk) {
            int n = t.trunkBranches();
            double angle0 = random.nextDouble() * Math.PI * 2;
            for (int b = 0; b < n; b++) {
                for (int k = 0; k < 12; k++) {
                    int start = pickTrunkWaypoint();
                    if (start < 0) return;
                    BlockPos from = route.get(start);
                    double angle = angle0 + Math.PI * 2 * b / n + (random.nextDouble() - 0.5) * (1.0 + t.wander());
                    double len = t.spread() * (0.55 + 0.45 * random.nextDouble());
                    double dy = (random.nextDouble() - 0.5) * t.depthBand();
                    double maxDy = len * Math.min(t.deepSlope(), t.maxTunnelSlope()) * 0.9;
                    dy = Math.max(-maxDy, Math.min(maxDy, dy));
                    BlockPos to = new BlockPos((int) Math.round(from.getX() + Math.cos(angle) * len),
                            (int) Math.round(from.getY() + dy), (int) Math.round(from.getZ() + Math.sin(angle) * len));
                    List<BlockPos> path = path(from, to);
                    if (!pathClear(path, null) || !budgetFor(path.size() * tube.length)) continue;
                    int end = carvePath(path, start, null);
                    galleryEnds.add(end);
                    break;
                }
            }
        }

        /** A way-point on the trunk's lower part that is not a chamber centre. */
        int pickTrunkWaypoint() {
            IntArrayList pool = new IntArrayList();
            for (int i = 1; i < trunkEnd; i++) {
                if (chamberPoints.contains(route.get(i).asLong())) continue;
                if (mouth.getY() - route.get(i).getY() >= t.shaftDepth() / 3) pool.add(i);
            }
            return pool.isEmpty() ? -1 : pool.getInt(random.nextInt(pool.size()));
        }

        /** A side chamber on a short spur; placed near the trunk at the depth its remoteness asks for. */
        @Nullable
        BlockPos sideChamber(NestChamber type) {
            double rem = type.remoteness();
            int r = (int) Math.ceil(type.radius());
            for (int k = 0; k < TRIES; k++) {
                // Half the tries keep to the room's remoteness; the rest take any way-point.
                int start = pickWaypointNear(k < TRIES / 2 ? rem : random.nextDouble());
                if (start < 0) return null;
                BlockPos from = route.get(start);
                double angle = random.nextDouble() * Math.PI * 2;
                double dist = r + t.chamberClearance() + 3 + random.nextDouble() * (8 + k / 10.0);
                double dy = (random.nextDouble() - 0.5) * 2 * dist * t.maxTunnelSlope() * 0.8;
                BlockPos at = new BlockPos((int) Math.round(from.getX() + Math.cos(angle) * dist),
                        (int) Math.round(from.getY() + dy), (int) Math.round(from.getZ() + Math.sin(angle) * dist));
                if (type == NestChamber.VENT && !shaftClear(at, r)) continue;
                if (tryChamber(type, start, at, false)) return at;
            }
            return null;
        }

        /** A dead-end tunnel from a gallery end (or any tunnel way-point) ending in a room. */
        void deadEnd(NestChamber type) {
            int r = (int) Math.ceil(type.radius());
            for (int k = 0; k < TRIES; k++) {
                int start = !galleryEnds.isEmpty() && k < TRIES / 2
                        ? galleryEnds.getInt(random.nextInt(galleryEnds.size())) : pickWaypointNear(random.nextDouble());
                if (start < 0) return;
                BlockPos from = route.get(start);
                // Head away from the centre so the tunnel runs outward.
                double away = Math.atan2(from.getZ() - centre.getZ(), from.getX() - centre.getX());
                double angle = away + (random.nextDouble() - 0.5) * Math.PI;
                double dist = r + t.chamberClearance() + 6 + random.nextDouble() * 10;
                double dy = (random.nextDouble() - 0.5) * 2 * dist * t.maxTunnelSlope() * 0.8;
                BlockPos at = new BlockPos((int) Math.round(from.getX() + Math.cos(angle) * dist),
                        (int) Math.round(from.getY() + dy), (int) Math.round(from.getZ() + Math.sin(angle) * dist));
                if (tryChamber(type, start, at, true)) return;
            }
        }

        /** Way-point whose depth fraction (mouth 0, centre 1) is closest to {@code rem}, with jitter. */
        int pickWaypointNear(double rem) {
            int best = -1;
            double bestScore = Double.MAX_VALUE;
            double span = Math.max(1, mouth.getY() - centre.getY());
            for (int i = 1; i < route.size(); i++) {
                BlockPos w = route.get(i);
                if (chamberPoints.contains(w.asLong())) continue;
                double f = (mouth.getY() - w.getY()) / span;
                double score = Math.abs(f - rem) + random.nextDouble() * 0.35;
                if (score < bestScore) {
                    bestScore = score;
                    best = i;
                }
            }
            return best;
        }

        /** Checks and digs a chamber at {@code at} joined to way-point {@code start}. */
        boolean tryChamber(NestChamber type, int start, BlockPos at, boolean deadEnd) {
            int r = (int) Math.ceil(type.radius());
            int clear = t.chamberClearance();
            // Away from the mouth, apart from every other chamber, buried and dry.
            double hx = at.getX() - mouth.getX(), hz = at.getZ() - mouth.getZ();
            if (Math.sqrt(hx * hx + hz * hz) < t.chamberGap()) return false;
            for (Chamber c : chambers) {
                if (chamberSeparation(c.pos(), at) < clear + 2 + type.radius() + c.type().radius()) return false;
            }
            if (!buried(at.getX(), at.getY(), at.getZ(), r + 2) || !ballDiggable(at, r)) return false;
            if (nearShaft(at, r + clear + 2)) return false;
            // Its rock shell must not already hold hollow.
            if (anyHollowWithin(at, r + clear + 1)) return false;
            List<BlockPos> path = path(route.get(start), at);
            Chamber self = new Chamber(type, at, r);
            if (!pathClear(path, self)) return false;
            int cells = path.size() * tube.length + ball(type.radius()).length;
            if (!budgetFor(cells)) return false;
            chambers.add(self);
            int end = carvePath(path, start, self);
            carveChamber(type, at);
            chamberPoints.add(at.asLong());
            if (deadEnd) {
                // The tunnel's end is where it meets the room's wall.
                BlockPos wall = path.get(Math.max(0, path.size() - 1 - r));
                tunnelEnds.add(new TunnelEnd(wall, type));
            }
            return end >= 0;
        }

        /** The vent's shaft column must be dry and pass no other chamber on its way up. */
        boolean shaftClear(BlockPos at, int r) {
            int x = at.getX(), z = at.getZ();
            if (wet(x, z)) return false;
            int top = surface(x, z);
            for (Chamber c : chambers) {
                double dx = c.pos().getX() - x, dz = c.pos().getZ() - z;
                if (Math.sqrt(dx * dx + dz * dz) <= c.radius() + t.chamberClearance() + 2 && c.pos().getY() > at.getY()) {
                    return false;
                }
            }
            for (int y = at.getY(); y <= top; y++) if (!diggable(x, y, z)) return false;
            return true;
        }

        /** Whether a point comes within {@code keep} blocks of the reserved vent shaft column. */
        boolean nearShaft(BlockPos p, double keep) {
            if (ventAt == null || p.getY() + keep < ventAt.getY()) return false;
            double dx = p.getX() - ventAt.getX(), dz = p.getZ() - ventAt.getZ();
            return dx * dx + dz * dz < keep * keep;
        }

        boolean budgetFor(int cells) {
            return hollow.size() + cells <= t.blockBudget();
        }

        /** Whether every point of a tunnel keeps out of the other chambers' shells and may be dug. */
        boolean pathClear(List<BlockPos> path, @Nullable Chamber target) {
            if (path.isEmpty()) return false;
            for (BlockPos p : path) {
                if (!tubeDiggable(p)) return false;
                if (!buried(p.getX(), p.getY(), p.getZ(), 2)) return false;
                if (nearShaft(p, tunnelR + 2)) return false;
                for (Chamber c : chambers) {
                    if (c == target) continue;
                    double keep = c.radius() + t.chamberClearance() + tunnelR + 0.5;
                    if (c.pos().distSqr(p) < keep * keep) return false;
                }
            }
            return true;
        }

        boolean tubeDiggable(BlockPos p) {
            for (int[] o : tube) if (!diggable(p.getX() + o[0], p.getY() + o[1], p.getZ() + o[2])) return false;
            return true;
        }

        boolean ballDiggable(BlockPos p, double r) {
            for (int[] o : ball(r)) if (!diggable(p.getX() + o[0], p.getY() + o[1], p.getZ() + o[2])) return false;
            return true;
        }

        boolean anyHollowWithin(BlockPos p, int r) {
            int rr = r * r;
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (dx * dx + dy * dy + dz * dz > rr) continue;
                        if (hollowSet.contains(BlockPos.asLong(p.getX() + dx, p.getY() + dy, p.getZ() + dz))) return true;
                    }
                }
            }
            return false;
        }

        /** Block steps from a to b (a excluded, b included), never steeper than maxTunnelSlope. */
        List<BlockPos> path(BlockPos a, BlockPos b) {
            List<BlockPos> out = new ArrayList<>();
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), dz = b.getZ() - a.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            // Too steep: leave it to the caller, which rejects an empty path.
            if (h < 1e-6 || Math.abs(dy) > h * t.maxTunnelSlope() + 1) return out;
            int steps = (int) Math.ceil(Math.max(h, Math.abs(dy)));
            // A slight sideways bow by the wander setting.
            double bow = (random.nextDouble() * 2 - 1) * t.wander() * h * 0.12;
            double nx = -dz / h, nz = dx / h;
            BlockPos prev = a;
            for (int i = 1; i <= steps; i++) {
                double f = (double) i / steps;
                double s = Math.sin(Math.PI * f) * bow;
                BlockPos p = new BlockPos((int) Math.round(a.getX() + dx * f + nx * s),
                        (int) Math.round(a.getY() + dy * f), (int) Math.round(a.getZ() + dz * f + nz * s));
                if (p.equals(prev)) continue;
                out.add(p);
                prev = p;
            }
            if (!out.isEmpty() && !out.get(out.size() - 1).equals(b)) out.add(b);
            return out;
        }

        /**
         * Digs a tunnel along the path and lays way-points every few blocks; the last way-point is the
         * path's end. Returns the index of that last way-point.
         */
        int carvePath(List<BlockPos> path, int startWaypoint, @Nullable Chamber target) {
            int parent = startWaypoint;
            BlockPos last = route.get(startWaypoint);
            for (int i = 0; i < path.size(); i++) {
                BlockPos p = path.get(i);
                carveBall(p, tube);
                boolean end = i == path.size() - 1;
                if (end || Math.sqrt(last.distSqr(p)) >= WAYPOINT_STEP) {
                    route.add(p);
                    parents.add(parent);
                    parent = route.size() - 1;
                    last = p;
                }
            }
            return parent;
        }

        void carveChamber(NestChamber type, BlockPos at) {
            carveBall(at, ball(type.radius()));
        }

        void carveBall(BlockPos at, int[][] offsets) {
            for (int[] o : offsets) {
                int x = at.getX() + o[0], y = at.getY() + o[1], z = at.getZ() + o[2];
                if (!diggable(x, y, z)) continue;
                long k = BlockPos.asLong(x, y, z);
                if (hollowSet.add(k)) hollow.add(k);
            }
        }

        /** Offsets within radius r, centre first and then outward, so dig order spreads from the middle. */
        static int[][] ball(double r) {
            int ri = (int) Math.ceil(r);
            List<int[]> out = new ArrayList<>();
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dy = -ri; dy <= ri; dy++) {
                    for (int dz = -ri; dz <= ri; dz++) {
                        if (dx * dx + dy * dy + dz * dz <= r * r) out.add(new int[]{dx, dy, dz});
                    }
                }
            }
            out.sort((p, q) -> Integer.compare(p[0] * p[0] + p[1] * p[1] + p[2] * p[2], q[0] * q[0] + q[1] * q[1] + q[2] * q[2]));
            return out.toArray(new int[0][]);
        }

        /** Vent shaft, mound, lining and the finished plan. */
        Plan finish(@Nullable BlockPos vent, int shaftFrom) {
            LongArrayList ventColumn = new LongArrayList();
            List<BlockPos> surfaceVents = new ArrayList<>();
            if (shaftFrom < 0) shaftFrom = hollow.size();
            if (vent != null) {
                int x = vent.getX(), z = vent.getZ();
                int top = surface(x, z);
                for (int y = vent.getY(); y <= top; y++) {
                    long k = BlockPos.asLong(x, y, z);
                    if (hollowSet.add(k)) hollow.add(k);
                }
                // The column stands five blocks above the ground, solid, over the shaft's top.
                for (int y = top + 1; y <= top + 5; y++) ventColumn.add(BlockPos.asLong(x, y, z));
                surfaceVents.add(new BlockPos(x, top + 5, z));
                openings.add(new BlockPos(x, top, z));
            }
            LongOpenHashSet columnSet = new LongOpenHashSet(ventColumn);

            // The mound: a low ring around the mouth, higher near it, open over the mouth itself.
            LongArrayList mound = new LongArrayList();
            int mr = t.moundRadius();
            for (int dx = -mr; dx <= mr; dx++) {
                for (int dz = -mr; dz <= mr; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d > mr || d < 1.5) continue;
                    int x = mouth.getX() + dx, z = mouth.getZ() + dz;
                    if (wet(x, z)) continue;
                    int h = (int) Math.round(t.moundHeight() * (1.0 - d / (mr + 1.0)));
                    int s = surface(x, z);
                    for (int y = s + 1; y <= s + h; y++) {
                        long k = BlockPos.asLong(x, y, z);
                        if (!hollowSet.contains(k) && !columnSet.contains(k)) mound.add(k);
                    }
                }
            }

            // Lining: every solid face neighbour of the hollow; the cell under a hollow is floor.
            LongOpenHashSet floorSet = new LongOpenHashSet();
            LongOpenHashSet wallSet = new LongOpenHashSet();
            LongArrayList lining = new LongArrayList();
            LongArrayList liningFloor = new LongArrayList();
            for (int i = 0; i < hollow.size(); i++) {
                long k = hollow.getLong(i);
                int x = BlockPos.getX(k), y = BlockPos.getY(k), z = BlockPos.getZ(k);
                long below = BlockPos.asLong(x, y - 1, z);
                if (!hollowSet.contains(below) && floorSet.add(below)) liningFloor.add(below);
            }
            for (int i = 0; i < hollow.size(); i++) {
                long k = hollow.getLong(i);
                int x = BlockPos.getX(k), y = BlockPos.getY(k), z = BlockPos.getZ(k);
                long[] sides = {BlockPos.asLong(x + 1, y, z), BlockPos.asLong(x - 1, y, z), BlockPos.asLong(x, y + 1, z),
                        BlockPos.asLong(x, y, z + 1), BlockPos.asLong(x, y, z - 1)};
                for (long n : sides) {
                    if (hollowSet.contains(n) || floorSet.contains(n) || columnSet.contains(n)) continue;
                    if (wallSet.add(n)) lining.add(n);
                }
            }

            BlockPos c = centre != null ? centre : mouth;
            BlockPos core = centre != null ? centre : null;
            return new Plan(origin, mouth, c, core, chambers, hollow, shaftFrom, mound, ventColumn, surfaceVents,
                    route, parents, openings, tunnelEnds, lining, liningFloor);
        }
    }

    private NestLayout() {
    }
}
