package com.veltera.overgrownvegetation.worldgen;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.CorruptedLianaBlock;
import com.veltera.overgrownvegetation.block.CorruptedLianaBlockEntity;
import com.veltera.overgrownvegetation.block.LianaSegmentBlock;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Places climbing lianas on overgrown trunks: a main strand that winds up the
 * bark and may bridge to a neighboring trunk, a companion strand beside it,
 * ropes hanging from the bridge, and thin canopy drops and U-shaped links
 * between neighboring canopies.
 */
public final class ClimbingVine {
    private ClimbingVine() {}

    /** Gap between the bark and the main strand's surface. */
    static final double GAP = 1.0 / 32.0;
    /** Liana radius at the root and at the tip. */
    public static final float RADIUS_ROOT = 0.25F;
    public static final float RADIUS_TIP = 0.15F;
    /** Drawn scales of the main strand and its companion. */
    private static final float MAIN_SCALE = 0.6F;
    private static final float COMPANION_SCALE = 0.24F;
    /** How far the foot flares out from the bark. */
    private static final double GROUND_OUT = 0.30;

    /** Vertical distance between spine knots of the climb. */
    private static final double KNOT_SPACING = 5.0;
    /** Random lateral wobble (in perimeter units). */
    private static final double WOBBLE = 0.30;
    /** Vertical step between climb samples. */
    private static final float CLIMB_DY = 0.25F;
    /** Horizontal step between bridge samples. */
    private static final float BRIDGE_STEP = 0.33F;
    /** Accepted distance range to a neighboring trunk. */
    private static final double NEIGHBOR_MAX = 8.0;
    private static final double NEIGHBOR_MIN = 2.5;
    /** Bridge sag range. */
    private static final float SAG_MIN = 0.120F;
    private static final float SAG_MAX = 0.450F;
    /** Drawn scale of ropes hanging from a bridge. */
    private static final float ROPE_SCALE = 0.34F;
    /** Scale range of canopy drops and canopy links. */
    private static final float THIN_SCALE_MIN = 0.16F;
    private static final float THIN_SCALE_MAX = 0.24F;
    /** Sample spacing along canopy drops and links. */
    private static final double THIN_STEP = 0.5;
    /** Clearance kept between a free-hanging rope and the ground. */
    private static final double ROPE_GROUND_GAP = 1.5;
    /** Bridge attempts before the strand climbs without a neighbor. */
    private static final int BRIDGE_TRIES = 4;

    /** Sample roles stored at index 6 (0=own trunk, 1=neighbor trunk, 2=air). */
    private static final double OWN = 0.0;
    private static final double NEIGHBOR = 1.0;
    private static final double BRIDGE = 2.0;

    /** A committed main strand. {@code bridgeStart}/{@code bridgeEnd} index
     *  the bridge samples in {@code pts}, or are -1 without a bridge. */
    private record Placed(List<double[]> pts, int bridgeStart, int bridgeEnd,
                          @Nullable Trunk neighbor, BlockPos source, BlockPos target, BlockPos marker) {
        public @Nullable Trunk neighbor() { return neighbor; }
    }

    /**
     * A vertical log column, one or two blocks wide, read from the world.
     */
    public record Trunk(int minX, int minZ, int width, int baseY, int height) {
        double centerX() { return minX + width / 2.0; }
        double centerZ() { return minZ + width / 2.0; }
        int topY() { return baseY + height; }
        boolean contains(int x, int z) {
            return x >= minX && x < minX + width && z >= minZ && z < minZ + width;
        }
    }

    static boolean isTrunk(BlockState state) {
        return state.m_60713_(ModBlocks.OVERGROWN_LOG.get());
    }

    static boolean trunkAt(Level level, BlockPos pos) {
        // The loaded check comes first, so unloaded cells end a column without being read.
        return ChunkEdgeGuard.isLoaded(level, pos) && isTrunk(level.m_8055_(pos));
    }

    /**
     * Reads the log column at {@code pos}, or null if there is no overgrown log there.
     */
    public static @Nullable Trunk findTrunk(Level level, BlockPos pos) {
        if (!trunkAt(level, pos)) return null;
        // Bottom-most log of the column.
        BlockPos.MutableBlockPos p = pos.m_122032_();
        // The loop moves down until the cell is not a log, so the base is one above where it
        // stops.
        while (trunkAt(level, p.m_122184_(0, -1, 0))) {}
        int baseY = p.m_123342_() + 1;
        // The trunk is 2x2 if one of the four 2x2 squares containing pos is
        // logs in its two bottom layers; otherwise it is 1x1.
        int minX = pos.m_123341_(), minZ = pos.m_123343_();
        int width = 1;
        outer:
        for (int dx = -1; dx <= 0; dx++) {
            for (int dz = -1; dz <= 0; dz++) {
                boolean all = true;
                for (int dx2 = 0; dx2 < 2 && all; dx2++) {
                    for (int dz2 = 0; dz2 < 2 && all; dz2++) {
                        all = trunkAt(level, new BlockPos(
                                pos.m_123341_() + dx + dx2, baseY, pos.m_123343_() + dz + dz2))
                                && trunkAt(level, new BlockPos(
                                pos.m_123341_() + dx + dx2, baseY + 1, pos.m_123343_() + dz + dz2));
                    }
                }
                if (all) {
                    minX = pos.m_123341_() + dx;
                    minZ = pos.m_123343_() + dz;
                    width = 2;
                    break outer;
                }
            }
        }
        int height = 0;
        // Counts layers from the base where every cell of the footprint is a log, up to 64. A
        // column beside a shorter log limits a 2x2 trunk's height.
        while (height < 64) {
            boolean ok = true;
            for (int i = 0; i < width && ok; i++) {
                for (int j = 0; j < width && ok; j++) {
                    ok = trunkAt(level, new BlockPos(
                            minX + i, baseY + height, minZ + j));
                }
            }
            if (!ok) break;
            height++;
        }
        return new Trunk(minX, minZ, width, baseY, height);
    }

    /** Point at perimeter parameter u (one unit per side, rounded corners) at
     *  distance {@code inset} from the bark: writes x, z and the outward normal. */
    static void perimeterPoint(Trunk t, double u, double inset, double[] out) {
        double W = t.width();
        // Fraction of one perimeter unit spent on the flat side; the rest is the quarter-circle
        // corner of radius inset. Lengths are W and inset·π/2, so W=1, inset=0.18125 gives
        // 1/(1+0.2847) ≈ 0.778.
        double sFrac = W / (W + inset * (Math.PI / 2.0));
        // Wraps u into [0,4) for negative values too, e.g. u=-0.5 becomes 3.5.
        double modU = u - 4.0 * Math.floor(u / 4.0);
        // The clamp keeps the side index at 3 if rounding ever makes modU reach 4.0.
        int side = Math.min(3, (int) Math.floor(modU));
        double frac = modU - side;
        double x, z, ox, oz;
        if (frac < sFrac) { // flat part of this side
            double s = frac / sFrac * W;
            ox = SIDE_NORMAL[side][0]; oz = SIDE_NORMAL[side][1];
            x = t.minX() + SIDE_START[side][0] * W + SIDE_DIR[side][0] * s;
            z = t.minZ() + SIDE_START[side][1] * W + SIDE_DIR[side][1] * s;
        } else { // quarter-circle corner joining this side and its successor
            double th = (frac - sFrac) / (1.0 - sFrac) * Math.PI / 2.0;
            // The corner after side s ends at the start of side s+1, and its normal turns from s's
            // normal to the next one's. This is why SIDE_START, SIDE_DIR and SIDE_NORMAL must list
            // the sides in the same order.
            int n2 = (side + 1) & 3;
            ox = SIDE_NORMAL[side][0] * Math.cos(th) + SIDE_NORMAL[n2][0] * Math.sin(th);
            oz = SIDE_NORMAL[side][1] * Math.cos(th) + SIDE_NORMAL[n2][1] * Math.sin(th);
            x = t.minX() + SIDE_START[n2][0] * W;
            z = t.minZ() + SIDE_START[n2][1] * W;
        }
        out[0] = x + ox * inset;
        out[1] = z + oz * inset;
        out[2] = ox;
        out[3] = oz;
    }

    /** Perimeter u on {@code side} nearest the point (px, pz), jittered and
     *  kept away from the side's ends. */
    private static double facingU(Trunk t, int side, double px, double pz, double inset, RandomSource rng) {
        double W = t.width();
        double sFrac = W / (W + inset * (Math.PI / 2.0));
        double sx = t.minX() + SIDE_START[side][0] * W;
        double sz = t.minZ() + SIDE_START[side][1] * W;
        double s = (px - sx) * SIDE_DIR[side][0] + (pz - sz) * SIDE_DIR[side][1];
        // Jitter is ±WOBBLE/2 of the side length. The clamp to [0.2W, 0.8W] keeps the result on
        // the flat part, clear of both corners.
        s = Mth.m_14008_(s + (rng.m_188500_() - 0.5) * WOBBLE * W, 0.2 * W, 0.8 * W);
        // Maps the distance along the side back to u. The flat part of side s spans [s, s +
        // sFrac), matching perimeterPoint.
        return side + s / W * sFrac;
    }

    /** Side whose outward normal best faces the point (px, pz). */
    private static int facingSide(Trunk t, double px, double pz) {
        double dx = px - t.centerX(), dz = pz - t.centerZ();
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int s = 0; s < 4; s++) {
            double dot = dx * SIDE_NORMAL[s][0] + dz * SIDE_NORMAL[s][1];
            if (dot > bestDot) {
                bestDot = dot;
                best = s;
            }
        }
        return best;
    }

    /**
     * Plants up to {@code count} vine strands on the trunk column at
     * {@code pos}. Returns how many strands were placed.
     */
    public static int placeOnTree(ServerLevel level, BlockPos pos, int count, RandomSource rng) {
        Trunk trunk = findTrunk(level, pos);
        if (trunk == null || trunk.height() < 4) return 0;

        List<Trunk> freeNeighbors = findNeighbors(level, trunk);
        int placed = 0;
        // Start u is anywhere on the perimeter, [0,4).
        double baseU = rng.m_188500_() * 4.0;
        for (int i = 0; i < count; i++) {
            // Each neighbor is used once; extra strands climb alone.
            Trunk nb = freeNeighbors.isEmpty() ? null
                    : freeNeighbors.remove(rng.m_188503_(freeNeighbors.size()));
            // Every strand after the first starts 1.5–2.5 units around from the first one's u.
            var result = placeOne(level, trunk, nb,
                    i == 0 ? baseU : baseU + 1.5 + rng.m_188500_(), rng);
            if (result != null) {
                placed++;
                placeCompanion(level, trunk, result, rng);
                placeBridgeRopes(level, trunk, result, rng);
            }
        }
        return placed;
    }

    /**
     * Places canopy drops and canopy links to neighboring trees on the trunk
     * at {@code pos}. Returns {drops, links}.
     */
    public static int[] placeCanopyVines(ServerLevel level, BlockPos pos, RandomSource rng) {
        Trunk trunk = findTrunk(level, pos);
        if (trunk == null || trunk.height() < 4) return new int[]{0, 0};

        BlockPos source = new BlockPos(trunk.minX(), trunk.baseY(), trunk.minZ());
        // Total of 5–10. Drops fill what links leave, clamped to 4–7; for example, total 6 with 1
        // link gives 5 drops.
        int total = 5 + rng.m_188503_(6);
        int us = placeCanopyUs(level, trunk, findNeighbors(level, trunk), source, 1 + rng.m_188503_(3), rng);
        int drops = placeCanopyDrops(level, trunk, source, Mth.m_14045_(total - us, 4, 7), rng);
        return new int[]{drops, us};
    }

    /**
     * Adds a thinner companion strand that winds around the main one,
     * linked to the main strand's marker.
     */
    private static void placeCompanion(ServerLevel level, Trunk trunk, Placed main, RandomSource rng) {
        List<double[]> pathPts = companionPath(main, trunk, main.neighbor(), 0.06F, rng);
        // Shorter paths are treated as failure; this includes a path cut short in companionPath.
        if (pathPts.size() < 6) return;

        // The companion keeps the main strand's bridge range if it reaches that far.
        boolean air = main.bridgeEnd() >= 0 && pathPts.size() > main.bridgeEnd();
        // Bridge indices are passed on only if the companion path reaches past bridgeEnd.
        link(level, main.marker(), commit(level, trunk, pathPts,
                air ? main.bridgeStart() : -1, air ? main.bridgeEnd() : -1,
                main.source(), main.target(), COMPANION_SCALE, -1F, 0));
    }

    /** Thin ropes dropping from random canopy leaves down toward the ground. */
    private static int placeCanopyDrops(ServerLevel level, Trunk trunk, BlockPos source, int count,
                                        RandomSource rng) {
        List<double[]> spots = canopyHangPoints(level, trunk, 5, true);
        int placed = 0;
        for (int i = 0; i < count && !spots.isEmpty(); i++) {
            double[] spot = spots.remove(rng.m_188503_(spots.size()));
            // The anchor is jittered ±0.3 horizontally and sits 0.35 above the spot, inside the
            // leaf block.
            double[] anchor = {spot[0] + (rng.m_188500_() - 0.5) * 0.6, spot[1] + 0.35,
                    spot[2] + (rng.m_188500_() - 0.5) * 0.6};
            // 20% of drops reach the ground.
            boolean toGround = rng.m_188501_() < 0.2F;
            List<double[]> path = ropePath(level, anchor, 3.0 + rng.m_188500_() * 9.0, toGround, THIN_STEP, rng);
            if (path != null && commit(level, trunk, path, -1, -1, source,
                    BlockPos.m_274561_(spot[0], spot[1] + 1.0, spot[2]), thinScale(rng), 0.0F, 2) != null) {
                placed++;
            }
        }
        return placed;
    }

    /**
     * Sagging links between this canopy and a neighbor's canopy, each with
     * one or two ropes hanging from it. Returns how many links were placed.
     */
    private static int placeCanopyUs(ServerLevel level, Trunk trunk, List<Trunk> neighbors, BlockPos source,
                                     int count, RandomSource rng) {
        if (neighbors.isEmpty()) return 0;

        List<double[]> own = canopyHangPoints(level, trunk, 5, true);
        // Candidates: {own spot, neighbor spot, neighbor trunk origin}.
        List<double[][]> candidates = new ArrayList<>();
        for (Trunk nb : neighbors) {
            for (double[] far : canopyHangPoints(level, nb, 5, true)) {
                for (double[] near : own) {
                    double dist = Math.hypot(far[0] - near[0], far[2] - near[2]);
                    double rise = Math.abs(far[1] - near[1]);
                    // Accepted pairs are 4–10 blocks apart horizontally and 1–3 blocks apart in
                    // height.
                    if (dist >= 4.0 && dist <= 10.0 && rise >= 1.0 && rise <= 3.0) {
                        candidates.add(new double[][]{near, far, {nb.minX(), nb.baseY(), nb.minZ()}});
                    }
                }
            }
        }
        // Spots are keyed by block position, so each leaf block anchors at most one link.
        Set<Long> used = new HashSet<>();
        int placed = 0;
        // Gives up after 80 draws even if fewer than count links were placed.
        for (int tries = 0; placed < count && !candidates.isEmpty() && tries < 80; tries++) {
            double[][] pair = candidates.remove(rng.m_188503_(candidates.size()));
            long a = BlockPos.m_121882_(Mth.m_14107_(pair[0][0]), Mth.m_14107_(pair[0][1]), Mth.m_14107_(pair[0][2]));
            long b = BlockPos.m_121882_(Mth.m_14107_(pair[1][0]), Mth.m_14107_(pair[1][1]), Mth.m_14107_(pair[1][2]));
            if (used.contains(a) || used.contains(b)) continue;
            double[] from = {pair[0][0], pair[0][1] + 0.35, pair[0][2]};
            double[] to = {pair[1][0], pair[1][1] + 0.35, pair[1][2]};
            double span = Math.sqrt(sq(to[0] - from[0]) + sq(to[1] - from[1]) + sq(to[2] - from[2]));
            // Sag is 10–20% of the span; an 8-block link dips 0.8–1.6 at its middle. The term
            // 4·sag·t·(1-t) is exactly sag at t=0.5 and zero at both ends.
            double sag = span * (0.1 + rng.m_188500_() * 0.1);
            if (!uClear(level, from, to, sag)) continue;
            used.add(a);
            used.add(b);
            int steps = Math.max(6, (int) Math.ceil(span / THIN_STEP));
            double dx = to[0] - from[0], dz = to[2] - from[2];
            double hd = Math.max(1e-4, Math.hypot(dx, dz));
            List<double[]> pts = new ArrayList<>();
            for (int i = 0; i <= steps; i++) {
                double t = i / (double) steps;
                pts.add(new double[]{Mth.m_14139_(t, from[0], to[0]),
                        Mth.m_14139_(t, from[1], to[1]) - 4.0 * sag * t * (1.0 - t),
                        Mth.m_14139_(t, from[2], to[2]), dz / hd, -dx / hd, Double.NaN, BRIDGE, 0.0});
            }
            BlockPos target = BlockPos.m_274561_(pair[2][0], pair[2][1], pair[2][2]);
            // The bridge range spans the whole link, so every sample is marked as air.
            BlockPos marker = commit(level, trunk, pts, 0, pts.size() - 1, source, target, thinScale(rng),
                    -1F, 2);
            if (marker == null) continue;
            placed++;
            double[] arc = new double[pts.size()];
            for (int i = 1; i < pts.size(); i++) {
                double[] p = pts.get(i - 1), q = pts.get(i);
                arc[i] = arc[i - 1] + Math.sqrt(sq(q[0] - p[0]) + sq(q[1] - p[1]) + sq(q[2] - p[2]));
            }
            int drops = 1 + rng.m_188503_(2);
            for (int d = 0; d < drops; d++) {
                // Ropes hang from the middle 35–65% of the link's samples.
                int idx = (int) Math.round((pts.size() - 1) * (0.35 + rng.m_188500_() * 0.3));
                double[] pt = pts.get(idx);
                // Ropes close to either end of the link start thinner.
                float amp = (float) Mth.m_14008_(
                        Math.min(arc[idx], arc[arc.length - 1] - arc[idx]) / 1.5, 0.0, 1.0);
                // Smoothstep of the distance to the nearer end over 1.5 blocks. At 0.75 blocks,
                // amp = 0.5 and taper = 0.5; at 1.5 blocks or more, the taper is 1.
                float taper = amp * amp * (3.0F - 2.0F * amp);
                List<double[]> rope = ropePath(level, new double[]{pt[0], pt[1] - 0.03, pt[2]},
                        2.0 + rng.m_188500_() * 4.0, false, THIN_STEP, rng);
                if (rope != null) {
                    link(level, marker, commit(level, trunk, rope, -1, -1, source, target, thinScale(rng), taper, 2));
                }
            }
        }
        return placed;
    }

    private static float thinScale(RandomSource rng) {
        return THIN_SCALE_MIN + rng.m_188501_() * (THIN_SCALE_MAX - THIN_SCALE_MIN);
    }

    /** Whether the sagging curve between two points passes only through
     *  air, replaceable blocks, leaves or liana parts. */
    private static boolean uClear(Level level, double[] from, double[] to, double sag) {
        // At least one probe per 0.25 blocks of chord length, minimum 4. The two endpoints are
        // skipped; they sit in the anchoring leaves.
        int samples = Math.max(4,
                (int) Math.ceil(Math.sqrt(sq(to[0] - from[0]) + sq(to[1] - from[1]) + sq(to[2] - from[2])) / 0.25));
        for (int i = 1; i < samples; i++) {
            double t = i / (double) samples;
            BlockPos c = BlockPos.m_274561_(Mth.m_14139_(t, from[0], to[0]),
                    Mth.m_14139_(t, from[1], to[1]) - 4.0 * sag * t * (1.0 - t), Mth.m_14139_(t, from[2], to[2]));
            if (!ChunkEdgeGuard.isLoaded(level, c)) return false;
            BlockState s = level.m_8055_(c);
            if (!s.m_60795_() && !s.m_247087_() && !isLeaf(s) && !CorruptedLianaBlock.isLianaPart(s)) return false;
        }
        return true;
    }

    /** Ropes hanging from the middle part of the main strand's bridge,
     *  linked to the main strand's marker. */
    private static void placeBridgeRopes(ServerLevel level, Trunk trunk, Placed main, RandomSource rng) {
        int bs = main.bridgeStart(), be = main.bridgeEnd();
        // Requires at least six sample intervals on the bridge.
        if (bs < 0 || be - bs < 6) return;
        List<double[]> pts = main.pts();
        double[] arc = new double[pts.size()];
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            arc[i] = arc[i - 1] + Math.sqrt(sq(b[0] - a[0]) + sq(b[1] - a[1]) + sq(b[2] - a[2]));
        }
        int ropesCount = 1 + (rng.m_188501_() < 0.5F ? 1 : 0);
        for (int r = 0; r < ropesCount; r++) {
            // Ropes start between 25% and 75% of the way along the bridge samples.
            int idx = bs + (int) Math.round((be - bs) * (0.25 + rng.m_188500_() * 0.5));
            double[] pt = pts.get(idx);
            // Ropes close to either end of the bridge start thinner.
            float amp = (float) Mth.m_14008_(
                    Math.min(arc[idx] - arc[bs], arc[be] - arc[idx]) / 1.5, 0.0, 1.0);
            float taper = amp * amp * (3.0F - 2.0F * amp);
            List<double[]> path = ropePath(level, new double[]{pt[0], pt[1] - 0.054F, pt[2]},
                    2.0 + rng.m_188500_() * 3.0, false, 0.3, rng);
            if (path == null) continue;
            link(level, main.marker(), commit(level, trunk, path, -1, -1,
                    main.source(), main.target(), ROPE_SCALE, taper, 0));
        }
    }

    /** Loaded, tall enough trunks within bridging distance. */
    private static List<Trunk> findNeighbors(ServerLevel level, Trunk trunk) {
        List<Trunk> out = new ArrayList<>();
        // Neighbors are probed at 70% of this trunk's height, at least 2 blocks above its base.
        int h = trunk.baseY() + Math.max(2, (int) (trunk.height() * 0.7F));
        // The scan square reaches one block past NEIGHBOR_MAX. The exact center-distance test
        // below does the final filtering.
        int range = (int) Math.ceil(NEIGHBOR_MAX) + 1;
        int cx = Mth.m_14107_(trunk.centerX()), cz = Mth.m_14107_(trunk.centerZ());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                int x = cx + dx, z = cz + dz;
                // Skip our own trunk.
                if (trunk.contains(x, z)) continue;
                m.m_122178_(x, h, z);
                if (!ChunkEdgeGuard.isLoaded(level, m) || !trunkAt(level, m)) continue;
                // A 2x2 neighbor is found once, not once per column.
                boolean dup = false;
                for (Trunk e : out) {
                    dup |= e.contains(x, z);
                }
                if (dup) continue;
                Trunk t = findTrunk(level, m.m_7949_());
                // A neighbor must reach at least 2 blocks above the probe height so the bridge can
                // land below its top.
                if (t == null || t.height() < 3 || t.topY() < h + 2) continue;
                double d = Math.hypot(t.centerX() - trunk.centerX(), t.centerZ() - trunk.centerZ());
                if (d < NEIGHBOR_MIN || d > NEIGHBOR_MAX) continue;
                out.add(t);
            }
        }
        return out;
    }

    /** Radius at arc position {@code frontier} of a strand of length
     *  {@code window}: linear from root to tip, narrowing further over the
     *  last 0.8 blocks. */
    public static float radiusAt(float frontier, float window) {
        float t = Mth.m_14036_(frontier / Math.max(window, 0.001F), 0.0F, 1.0F);
        float r = Mth.m_14179_(t, RADIUS_ROOT, RADIUS_TIP);
        float remaining = window - frontier;
        // Over the last 0.8 blocks the radius shrinks to 35% at the tip. Window 10, frontier 9.6:
        // the linear radius is 0.154, times 0.675 gives about 0.104.
        if (remaining < 0.8F) r *= 0.35F + 0.65F * (remaining / 0.8F);
        return r;
    }

    @Nullable
    private static Placed placeOne(ServerLevel level, Trunk trunk, @Nullable Trunk pendingNb,
                                   double anchorU, RandomSource rng) {
        return placeOne(level, trunk, pendingNb, anchorU, rng, 0);
    }

    /** Builds and commits one main strand. If the bridge to the neighbor is
     *  blocked, retries up to {@link #BRIDGE_TRIES} times, then climbs
     *  without a neighbor. */
    @Nullable
    private static Placed placeOne(ServerLevel level, Trunk trunk, @Nullable Trunk pendingNb,
                                   double anchorU, RandomSource rng, int depth) {
        List<double[]> pts = new ArrayList<>();
        double[] surf = new double[4];
        int dir = rng.m_188499_() ? 1 : -1; // winding direction of the climb
        // Inset from the bark: the main strand's root radius plus a small gap.
        double R = RADIUS_ROOT * MAIN_SCALE + GAP;

        // Search around the requested u for a foot that is open and stands
        // on solid ground.
        double u = anchorU;
        double v = trunk.baseY() + 0.1;
        boolean anchored = false;
        for (int a = 0; a < 16 && !anchored; a++) {
            // Tries anchorU, anchorU again, then +0.25, -0.25, +0.5, and so on out to ±1.75 units.
            // R here is 0.25·0.6+1/32 = 0.18125.
            double tryU = anchorU + (a % 2 == 0 ? 1 : -1) * (a / 2) * 0.25;
            perimeterPoint(trunk, tryU, R, surf);
            // Probes 0.75 out along the normal. The cell must be open, and the block below must
            // pass the check on its top face.
            BlockPos c = BlockPos.m_274561_(surf[0] + surf[2] * 0.75, v, surf[1] + surf[3] * 0.75);
            if (isOpen(level, c) && ChunkEdgeGuard.isLoaded(level, c.m_7495_())
                    && level.m_8055_(c.m_7495_()).m_60783_(level, c.m_7495_(), Direction.UP)) {
                anchored = true;
                u = tryU;
            }
        }

        double sinkY;
        if (anchored) {
            // The foot flares out from the bark and rises into the climb.
            double approach = GROUND_OUT;
            int flare = 4;
            for (int i = 0; i <= flare; i++) {
                double t = i / (double) flare;
                double w = approach * (1.0 - t);
                perimeterPoint(trunk, u, R + w, surf);
                // The first flare sample sits 0.08 below the base so the foot sinks into the
                // ground. The top sample is at base+0.0825+0.30.
                double wy = trunk.baseY()
                        + (i == 0 ? -0.08 : 0.08250000327825546 + 0.30 * t * t * t);
                pts.add(new double[]{surf[0], wy, surf[1], surf[2], surf[3], u, OWN, R + w});
            }
            // Starts the climb one CLIMB_DY above the last flare sample. This holds only while
            // GROUND_OUT equals the 0.30 used in the flare.
            sinkY = trunk.baseY() + 0.08250000327825546 + GROUND_OUT + CLIMB_DY;
        } else {
            // No good foot: start at the lowest open height within three blocks.
            perimeterPoint(trunk, u, R, surf);
            double y = trunk.baseY();
            while (y < trunk.baseY() + 3 && !isOpen(level, BlockPos.m_274561_(surf[0], y + 0.1, surf[1]))) {
                y++;
            }
            pts.add(new double[]{surf[0], y - 0.1, surf[1], surf[2], surf[3], u, OWN, R});
            sinkY = y + CLIMB_DY;
        }

        // Where the climb ends, and where the bridge lands on the neighbor.
        double landV = 0.0;
        double landU = 0.0;
        double exitV;
        double exitU;
        if (pendingNb != null) {
            exitV = trunk.baseY() + trunk.height() * (0.6 + rng.m_188500_() * 0.2);
            double desiredPartnerU = facingU(trunk,
                    facingSide(trunk, pendingNb.centerX(), pendingNb.centerZ()),
                    pendingNb.centerX(), pendingNb.centerZ(), R, rng);
            // Of the equivalent u values one turn apart, picks the one nearest to 1.5 units ahead
            // in the winding direction, so the climb winds about one and a half sides before
            // leaving.
            exitU = nearestWrap(desiredPartnerU, u + dir * 1.5);
            double horizDist = Math.hypot(pendingNb.centerX() - trunk.centerX(),
                    pendingNb.centerZ() - trunk.centerZ());
            // Landing height is up to min(2, 0.3·distance) above the exit; a 5-block gap gives up
            // to 1.5. It is capped 1.2 below the neighbor's top. If the cap pulls it below the
            // exit, the neighbor is dropped and the strand climbs alone.
            landV = Math.min(exitV + rng.m_188500_() * Math.min(2.0, horizDist * 0.3), pendingNb.topY() - 1.2);
            if (landV < exitV) {
                pendingNb = null;
            } else {
                int ns = facingSide(pendingNb, trunk.centerX(), trunk.centerZ());
                landU = facingU(pendingNb, ns, trunk.centerX(), trunk.centerZ(), R, rng);
            }
        } else {
            exitV = 0.0;
            exitU = 0.0;
        }
        if (pendingNb == null) {
            exitV = trunk.baseY() + trunk.height() * (0.85 + rng.m_188500_() * 0.1);
            exitU = u + dir * (0.8 + rng.m_188500_() * 1.2);
        }

        // Spine knots in (u, height); knots on branches or logs are nudged sideways.
        v = Math.min(exitV, trunk.topY() - 0.6);
        // At least two knot intervals even on short climbs. Example: a climb of about 10.2 blocks
        // gives round(2.04) = 2.
        int knots = Math.max(2, (int) Math.round((v - sinkY) / KNOT_SPACING));
        double[] spine = new double[knots + 1];
        double[] heights = new double[knots + 1];
        for (int i = 0; i <= knots; i++) {
            double t = i / (double) knots;
            heights[i] = Mth.m_14139_(t, sinkY, v);
            double wobble = (rng.m_188500_() - 0.5) * WOBBLE;
            // No wobble at the end knots.
            double taper = Math.min(1.0, Math.min(i, knots - i) * 0.7);
            spine[i] = Mth.m_14139_(t, u, exitU) + wobble * taper;
            for (int tries = 0; tries < 3 && i > 0 && i < knots; tries++) {
                if (!blockedAt(level, trunk, spine[i], heights[i], R, surf)) break;
                // Tries the original u, then +0.35, then -0.35. If all three are blocked, the last
                // step restores the original u.
                spine[i] += tries % 2 == 0 ? 0.35 : -0.70;
            }
        }

        // Climb samples along the spine.
        int climbEnd = Math.max(1, (int) Math.ceil((v - sinkY) / CLIMB_DY));
        for (int i = 0; i <= climbEnd; i++) {
            double t = i / (double) climbEnd;
            double rv = Mth.m_14139_(t, sinkY, v);
            double ru = catmullRom(spine, t);
            perimeterPoint(trunk, ru, R, surf);
            pts.add(new double[]{surf[0], rv, surf[1], surf[2], surf[3], ru, OWN, R});
        }

        int bridgeStart = -1;
        int bridgeEnd = -1;
        BlockPos target;
        if (pendingNb != null) {
            // Bridge from the last climb sample to the neighbor, then a short
            // climb up the neighbor.
            double[] last = pts.get(pts.size() - 1);
            double Rn = 0.15125000357627869;
            perimeterPoint(pendingNb, landU, Rn, surf);
            double[] landing = new double[]{surf[0], landV, surf[1], surf[2], surf[3]};
            if (!bridgeClear(level, last, landing, trunk, pendingNb)) {
                // Retries restart from the chosen foot u and redraw the winding, heights and
                // landing. After BRIDGE_TRIES failed bridges, the last call has no neighbor and so
                // cannot recurse again.
                return placeOne(level, trunk, depth + 1 < BRIDGE_TRIES ? pendingNb : null, u, rng, depth + 1);
            }
            double span = Math.sqrt(sq(landing[0] - last[0]) + sq(landing[1] - last[1]) + sq(landing[2] - last[2]));
            float sag = SAG_MIN + rng.m_188501_() * (SAG_MAX - SAG_MIN);
            int bridgeSteps = Math.max(3, (int) Math.ceil(span / BRIDGE_STEP));
            // The bridge shares its first sample with the last climb sample; bridge samples start
            // at i=1.
            bridgeStart = pts.size() - 1;
            // Horizontal normal perpendicular to the bridge direction.
            double bax = landing[0] - last[0], baz = landing[2] - last[2];
            double brm = Math.max(1e-4, Math.hypot(bax, baz));
            for (int i = 1; i <= bridgeSteps; i++) {
                double t = i / (double) bridgeSteps;
                double x = Mth.m_14139_(t, last[0], landing[0]);
                double y = Mth.m_14139_(t, last[1], landing[1]) - 4.0 * sag * t * (1 - t);
                double z = Mth.m_14139_(t, last[2], landing[2]);
                // NaN u marks a bridge sample.
                pts.add(new double[]{x, y, z, baz / brm, -bax / brm, Double.NaN, BRIDGE, 0.0});
            }
            bridgeEnd = pts.size() - 1;
            // landV is at most top-1.2, so the capped rise is never under 0.8 blocks.
            double rise = Math.min(1.5 + rng.m_188500_() * 1.5, pendingNb.topY() - 0.4 - landV);
            int landSteps = Math.max(1, (int) Math.ceil(rise / CLIMB_DY));
            double landWander = (rng.m_188500_() - 0.5) * 0.5;
            for (int i = 1; i <= landSteps; i++) {
                double t = i / (double) landSteps;
                double gv = landV + rise * t;
                // The wander grows with t², so the first landing sample stays close to landU.
                perimeterPoint(pendingNb, landU + landWander * t * t, Rn, surf);
                pts.add(new double[]{surf[0], gv, surf[1], surf[2], surf[3], landU + landWander * t * t, NEIGHBOR, Rn});
            }
            target = nearestLogInTrunk(pendingNb, new BlockPos(
                    Mth.m_14107_(pendingNb.centerX()), Mth.m_14107_(landV), Mth.m_14107_(pendingNb.centerZ())));
        } else {
            target = nearestLogInTrunk(trunk, new BlockPos(
                    trunk.minX(), Mth.m_14107_(v), trunk.minZ()));
        }

        BlockPos source = new BlockPos(trunk.minX(), trunk.baseY(), trunk.minZ());
        BlockPos marker = commit(level, trunk, pts, bridgeStart, bridgeEnd, source, target, MAIN_SCALE, -1F, 1);
        if (marker == null) return null;
        return new Placed(pts, bridgeStart, bridgeEnd, pendingNb, source, target, marker);
    }

    /** Places the liana block for a path at the first open cell beside it
     *  and stores the path and segments in its block entity. Returns the
     *  liana's position, or null if nothing was placed. */
    @Nullable
    private static BlockPos commit(ServerLevel level, Trunk trunk, List<double[]> pts,
                                   int bridgeStart, int bridgeEnd, BlockPos source, BlockPos target,
                                   float scale, float baseTaper, int kind) {
        BlockPos marker = null;
        climb:
        for (int i = 0; i < pts.size(); i++) {
            double[] p = pts.get(i);
            // Tries up to two blocks above each sample, on the sample and 0.6 out along its
            // normal. The first match in sample order wins, so the marker sits near the start of
            // the path.
            for (int dy = 0; dy <= 2; dy++) {
                for (double probeShift : new double[]{0.0, 0.6}) {
                    BlockPos c = BlockPos.m_274561_(p[0] + p[3] * probeShift,
                            p[1] + 0.12 + dy, p[2] + p[4] * probeShift);
                    // Segment cells count as open but are refused here, so the marker never
                    // replaces an existing segment.
                    if (isOpen(level, c) && !isSegment(level, c)
                            && !trunk.contains(c.m_123341_(), c.m_123343_())) {
                        marker = c;
                        break climb;
                    }
                }
            }
        }
        if (marker == null) return null;
        level.m_7731_(marker, ModBlocks.OVERGROWN_LIANA.get().m_49966_(), 3);
        if (level.m_7702_(marker) instanceof CorruptedLianaBlockEntity be) {
            // Path stored relative to the liana block.
            float[] world = new float[pts.size() * 5];
            // Five floats per sample: position relative to the marker, then the horizontal normal.
            // The u, role and inset fields are not stored.
            for (int i = 0; i < pts.size(); i++) {
                double[] p = pts.get(i);
                int o = i * 5;
                world[o] = (float) (p[0] - marker.m_123341_());
                world[o + 1] = (float) (p[1] - marker.m_123342_());
                world[o + 2] = (float) (p[2] - marker.m_123343_());
                world[o + 3] = (float) p[3]; // normal x
                world[o + 4] = (float) p[4]; // normal z
            }
            be.setClimbStyle(scale, baseTaper, kind);
            be.setClimb(world, bridgeStart, bridgeEnd, source, target);
            // Segments get the strand's root radius plus 0.04; the main strand's radius is
            // 0.25·0.6+0.04 = 0.19.
            be.setSecondaryPositions(LianaSegmentBlock.placeAlong(level, marker, pts,
                    scale * RADIUS_ROOT + 0.04, 2));
            be.markSegmentsPlaced();
            return marker;
        }
        return null;
    }

    /** Links child to parent in both block entities, if both exist. */
    private static void link(ServerLevel level, BlockPos parent, @Nullable BlockPos child) {
        if (child == null) return;
        if (!(level.m_7702_(parent) instanceof CorruptedLianaBlockEntity parentBe)) return;
        if (!(level.m_7702_(child) instanceof CorruptedLianaBlockEntity childBe)) return;
        parentBe.addChildPosition(child);
        // The parent list is copied before appending.
        List<BlockPos> parents = new ArrayList<>(childBe.getParentPositions());
        parents.add(parent);
        childBe.setParentPositions(parents);
    }

    /**
     * Path of the companion strand, derived sample by sample from the main
     * strand: it winds around the main strand with one or two half-turns
     * over its length, on the bark or around the bridge. Stops early if a
     * sample refers to a missing neighbor.
     */
    private static List<double[]> companionPath(Placed main, Trunk trunk, @Nullable Trunk neighbor,
                                                float companionR, RandomSource rng) {
        List<double[]> mp = main.pts();
        int n = mp.size();
        double[] arc = new double[n];
        for (int i = 1; i < n; i++) {
            double[] a = mp.get(i - 1), b = mp.get(i);
            arc[i] = arc[i - 1] + Math.sqrt(sq(b[0] - a[0]) + sq(b[1] - a[1]) + sq(b[2] - a[2]));
        }
        float window = (float) arc[n - 1];
        double sideway = rng.m_188499_() ? 0.0 : Math.PI;
        int wave = 1 + rng.m_188503_(2);
        List<double[]> out = new ArrayList<>();
        double[] surf = new double[4];
        for (int i = 0; i < n; i++) {
            double[] m = mp.get(i);
            float mainPhaseR = radiusAt((float) arc[i], window) * MAIN_SCALE;
            // The cosine completes wave half-turns over the strand: wave=1 crosses from one side
            // to the other once, and wave=2 goes around and back. sideway=π starts the companion
            // on the opposite side.
            double off = (mainPhaseR + companionR + 0.04) * Math.cos(sideway
                    + Math.PI * wave * arc[i] / Math.max(window, 0.001));
            if (m[6] == BRIDGE) {
                // Around the bridge: offset to one side of the main strand,
                // using the tangent and the stored horizontal normal.
                double[] a = mp.get(Math.max(0, i - 1)), b = mp.get(Math.min(n - 1, i + 1));
                double tx = b[0] - a[0], ty = b[1] - a[1], tz = b[2] - a[2];
                double tm = Math.max(1e-4, Math.sqrt(tx * tx + ty * ty + tz * tz));
                tx /= tm;
                ty /= tm;
                tz /= tm;
                double nx = m[3], nz = m[4];
                // Tangent × normal.
                double bx = ty * nz;
                double by = tz * nx - tx * nz;
                double bz = -ty * nx;
                // Only 0 or π are used, so the offset is ±the stored horizontal normal and flips
                // side with the sign of off. Reach is 92% of the summed radii, so the two strands
                // touch slightly.
                double ang = off >= 0 ? 0.0 : Math.PI;
                double reach = (mainPhaseR + companionR) * 0.92;
                double sideX = nx * Math.cos(ang) + bx * Math.sin(ang);
                double sideY = by * Math.sin(ang);
                double sideZ = nz * Math.cos(ang) + bz * Math.sin(ang);
                // Inset at which this sample's bark point was computed; the companion path reads
                // it back to rebuild its own points.
                out.add(new double[]{m[0] + sideX * reach, m[1] + sideY * reach, m[2] + sideZ * reach,
                        m[3], m[4], Double.NaN, BRIDGE, 0.0});
            } else {
                Trunk host = m[6] == NEIGHBOR ? neighbor : trunk;
                // A NEIGHBOR sample only exists after a bridge, so this only trips when such a
                // sample is present without a neighbor.
                if (host == null) return out; // caller treats a short path as failure
                // Length of one perimeter unit at this inset: the flat side W plus the quarter
                // arc. Dividing a block offset by it gives a u offset consistent with
                // perimeterPoint.
                double circ = host.width() + (Math.PI / 2.0) * m[7];
                // Where the companion is within the summed radii of the main strand, it is pushed
                // out by up to 2·mainPhaseR so it passes over the strand, not through it.
                double thick = mainPhaseR + companionR;
                // Pushed outward where the companion passes over the main strand.
                double outward = m[7] + (companionR - mainPhaseR) + (Math.abs(off) < thick
                        ? 2.0 * mainPhaseR * (1.0 - Math.abs(off) / thick) : 0.0);
                perimeterPoint(host, m[5] + off / circ, outward, surf);
                out.add(new double[]{surf[0], m[1], surf[1], surf[2], surf[3], m[5] + off / circ, m[6], outward});
            }
        }
        return out;
    }

    /**
     * A rope hanging straight down from {@code anchor} with a slight sway.
     * With {@code toGround} it reaches the ground below; otherwise it is at
     * most {@code maxLen} long and keeps {@link #ROPE_GROUND_GAP} above the
     * ground. Returns null if the rope would be shorter than 1.2 blocks.
     */
    @Nullable
    private static List<double[]> ropePath(ServerLevel level, double[] anchor, double maxLen,
                                           boolean toGround, double step, RandomSource rng) {
        BlockPos.MutableBlockPos mp = BlockPos.m_274561_(
                anchor[0], anchor[1], anchor[2]).m_122032_();
        // Find the ground below, at most 24 blocks down.
        for (int i = 0; i < 24 && isOpen(level, mp.m_122184_(0, -1, 0)); i++) {}
        // If all 24 cells below are open, the cell 24 down counts as ground.
        double floorY = mp.m_123342_() + 1.0;
        // A rope to the ground ends 0.05 below the floor's top. Otherwise it is at most maxLen and
        // keeps 1.5 blocks of clearance.
        double hang = toGround ? anchor[1] - floorY + 0.05
                : Math.min(maxLen, anchor[1] - floorY - ROPE_GROUND_GAP);
        if (hang < 1.2) return null;

        List<double[]> out = new ArrayList<>();
        int steps = Math.max(3, (int) Math.ceil(hang / step));
        // The stored normal (-dirZ, dirX) is horizontal and perpendicular to the sway direction.
        double swayAngle = rng.m_188500_() * Math.PI * 2;
        double dirX = Math.cos(swayAngle), dirZ = Math.sin(swayAngle);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            // Sway amplitude grows linearly to 0.07 at the tip and turns 1.7 radians per block of
            // hang.
            double sway = 0.07 * Math.sin(swayAngle + t * hang * 1.7) * t;
            out.add(new double[]{anchor[0] + dirX * sway, anchor[1] - hang * t,
                    anchor[2] + dirZ * sway, -dirZ, dirX, Double.NaN, BRIDGE, 0.0});
        }
        return out;
    }

    /** Loaded canopy cells around the trunk's upper half that have two open
     *  blocks below them. Branches count too unless {@code leavesOnly}. */
    private static List<double[]> canopyHangPoints(ServerLevel level, Trunk trunk, int depth,
                                                    boolean leavesOnly) {
        List<double[]> out = new ArrayList<>();
        int cx = Mth.m_14107_(trunk.centerX()), cz = Mth.m_14107_(trunk.centerZ());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int top = trunk.topY() + 2;
        // Scans from two above the trunk top down to just above its mid height.
        for (int y = top; y > trunk.baseY() + trunk.height() / 2; y--) {
            for (int dx = -depth; dx <= depth; dx++) {
                for (int dz = -depth; dz <= depth; dz++) {
                    // Skips only the center column itself.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) < 1) continue;
                    if (trunk.contains(cx + dx, cz + dz)) continue;
                    m.m_122178_(cx + dx, y, cz + dz);
                    if (!ChunkEdgeGuard.isLoaded(level, m)) continue;
                    BlockState s = level.m_8055_(m);
                    if (!isLeaf(s) && !(!leavesOnly && s.m_60713_(ModBlocks.OVERGROWN_BRANCH.get()))) continue;
                    if (!isOpen(level, m.m_7495_()) || !isOpen(level, m.m_6625_(2))) continue;
                    // Points lie at the block center just below the leaf's bottom face; callers
                    // raise them to anchor inside the leaf.
                    out.add(new double[]{cx + dx + 0.5, y - 0.02, cz + dz + 0.5});
                }
            }
        }
        return out;
    }

    private static double sq(double v) {
        return v * v;
    }

    /** {@code value} shifted by whole turns (4 units) to lie nearest {@code target}. */
    private static double nearestWrap(double value, double target) {
        // Example: value 0.5, target 3.8 gives 0.5 + 4 = 4.5.
        return value + Math.round((target - value) / 4.0) * 4.0;
    }

    // --- Trunk perimeter sides --------------------------------------------

    private static final int[][] SIDE_START = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    /**
     * Side s starts at SIDE_START[s]·W and runs along SIDE_DIR[s], with outward normal
     * SIDE_NORMAL[s]. Side 0 is the minZ face, then +X, +Z and -X faces.
     */
    private static final int[][] SIDE_DIR = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
    private static final int[][] SIDE_NORMAL = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /** Catmull-Rom over the spine at t in [0,1], continuous across knots. */
    private static double catmullRom(double[] k, double t) {
        int n = k.length - 1;
        double f = t * n;
        // Clamping the segment lets t=1 evaluate the last segment at x=1. End knots are repeated
        // as the outside control points.
        int i = Math.min(n - 1, (int) Math.floor(f));
        double x = f - i;
        double p0 = k[Math.max(0, i - 1)], p1 = k[i], p2 = k[i + 1], p3 = k[Math.min(n, i + 2)];
        return 0.5 * (2 * p1 + (-p0 + p2) * x
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * x * x
                + (-p0 + 3 * p1 - 3 * p2 + p3) * x * x * x);
    }

    private static boolean isLeaf(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_) || state.m_204336_(ModTags.OVERGROWN_LEAVES)
                || state.m_60713_(ModBlocks.SIGILLARIA_LEAVES.get());
    }

    /** Loaded and air, replaceable or a liana segment. */
    private static boolean isOpen(Level level, BlockPos pos) {
        if (!ChunkEdgeGuard.isLoaded(level, pos)) return false;
        BlockState s = level.m_8055_(pos);
        // Liana segments count as open so new paths may pass through earlier ones.
        return s.m_60795_() || s.m_247087_() || s.m_60734_() instanceof LianaSegmentBlock;
    }

    private static boolean isSegment(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof LianaSegmentBlock;
    }

    /** Whether the perimeter point at (u, v) is unloaded or inside a branch or log. */
    private static boolean blockedAt(Level level, Trunk trunk, double u, double v,
                                     double R, double[] surf) {
        perimeterPoint(trunk, u, R, surf);
        BlockPos c = BlockPos.m_274561_(surf[0], v, surf[1]);
        // Unloaded cells count as blocked, so knots are nudged away from them.
        if (!ChunkEdgeGuard.isLoaded(level, c)) return true;
        BlockState s = level.m_8055_(c);
        return s.m_60713_(ModBlocks.OVERGROWN_BRANCH.get()) || s.m_60713_(ModBlocks.OVERGROWN_LOG.get());
    }

    /** Whether the straight line between two points, probed 0.2 below, passes
     *  only through air, replaceable blocks, leaves or liana parts. The first
     *  and last half block are not checked. */
    private static boolean bridgeClear(Level level, double[] from, double[] to, Trunk own, Trunk neighbor) {
        double span = Math.sqrt(sq(to[0] - from[0]) + sq(to[1] - from[1]) + sq(to[2] - from[2]));
        int samples = Math.max(2, (int) Math.ceil(span / 0.25));
        for (int i = 1; i < samples; i++) {
            double t = i / (double) samples;
            // Skips the first and last half block, where the line meets the bark.
            if (t * span < 0.5 || (1 - t) * span < 0.5) continue;
            double x = from[0] + (to[0] - from[0]) * t;
            double y = from[1] + (to[1] - from[1]) * t;
            double z = from[2] + (to[2] - from[2]) * t;
            BlockPos c = BlockPos.m_274561_(x, y - 0.2, z);
            if (!ChunkEdgeGuard.isLoaded(level, c)) return false;
            BlockState s = level.m_8055_(c);
            if (!s.m_60795_() && !s.m_247087_() && !isLeaf(s) && !CorruptedLianaBlock.isLianaPart(s)) return false;
        }
        return true;
    }

    /** {@code ref} clamped into the trunk's log column. */
    private static BlockPos nearestLogInTrunk(Trunk trunk, BlockPos ref) {
        int x = Mth.m_14045_(ref.m_123341_(), trunk.minX(), trunk.minX() + trunk.width() - 1);
        int z = Mth.m_14045_(ref.m_123343_(), trunk.minZ(), trunk.minZ() + trunk.width() - 1);
        // topY is exclusive, so the last log layer is topY-1.
        int y = Mth.m_14045_(ref.m_123342_(), trunk.baseY(), trunk.topY() - 1);
        return new BlockPos(x, y, z);
    }

    /** World position of the first sample of the liana's climb path. */
    public static Vec3 rootPoint(CorruptedLianaBlockEntity be) {
        // Assumes the climb path holds at least one sample.
        float[] s = be.getClimbPath();
        BlockPos p = be.m_58899_();
        return new Vec3((double) p.m_123341_() + s[0], (double) p.m_123342_() + s[1],
                (double) p.m_123343_() + s[2]);
    }
}
