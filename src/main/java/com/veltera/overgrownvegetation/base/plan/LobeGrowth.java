/*
 * Proposes new lobes for a growing base plan and keeps the per-base state that growth needs
 * between stages. For RING, GRID and SPINE growth, place gathers candidates with scores in
 * parallel lists, and best takes the highest one whose painting leaves no hole in a copy of the
 * occupancy grid. If nothing fits, place tries again with the relaxed terrain check. OUTPOST
 * growth goes through outpost instead, which builds corridor-plus-outpost pairs under three
 * terrain severities and may hold back a second pair for stage 4. For research zones it also plans
 * expansions that researchExpansion later hands out one at a time. The spine arm indices, the
 * reserved pair, the research plan and ring1 persist across calls, so one instance must see its
 * stages in order against the same growing done list.
 */
package com.veltera.overgrownvegetation.base.plan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Per-base growth rules. Proposes, scores and picks new lobes for a base according to its growth
 * style: RING around placed lobes, GRID on fixed lattice cells, SPINE as arms off the hub, and
 * OUTPOST as corridor-plus-outpost pairs (with planned research expansions).
 */
final class LobeGrowth {

    static final int AVENUE_Z = 6;
    /**
     * Distance kept from water around lobes and corridors; it is passed as the margin to every
     * water and terrain check in this class.
     */
    static final int WATER_MARGIN = 8;
    /** GRID cells: [cx, cz, radius]. */
    private static final int[][] GRID = {{44, 0, 24}, {-44, 0, 24}, {0, -44, 24}, {44, -44, 24}, {-44, -44, 24},
            {44, 44, 24}, {-44, 44, 24}, {85, 0, 23}, {-85, 0, 23}, {0, -85, 23}, {44, -85, 23}, {-44, -85, 23},
            {85, -44, 23}, {-85, -44, 23}, {85, 44, 23}, {-85, 44, 23}, {85, -85, 23}, {-85, -85, 23}, {85, 85, 23},
            {-85, 85, 23}, {44, 85, 23}, {-44, 85, 23}};
    /**
     * grid adds a bonus of 6 to lattice cells of this radius, which are the seven innermost
     * entries of GRID.
     */
    private static final int GRID_INNER = 24;
    /**
     * Half-size of every outpost lobe; the outpost center sits this far beyond the outpost's near
     * edge.
     */
    static final int OUTPOST_R = 26;
    /**
     * Half-width of a corridor across its run; pairOk requires both edges, at plus and minus this,
     * to lie inside the parent.
     */
    static final int CORRIDOR_HALF = 5;
    /**
     * How far a corridor reaches into the parent and into the outpost past their facing edges.
     */
    private static final int CORRIDOR_IN = 10;
    /**
     * Open distances tried between the parent's edge and the outpost's near edge; gather scores
     * gap / 6, so wider gaps are favoured.
     */
    private static final int[] OUTPOST_GAPS = {13, 16, 19};
    /**
     * Largest height change allowed per cell along a corridor; pairOk samples every 2 cells, so
     * its limit there is 1.6.
     */
    private static final double CORRIDOR_SLOPE = 0.8;
    /**
     * Shifts of the corridor's center line from the side's base line, tried in this order; gather
     * gives offset 0 a bonus of 0.6.
     */
    private static final int[] LINE_OFFSETS = {0, -4, 4, -8, 8, -12, 12, -16};
    /**
     * Relief limit on the outpost at severity 2, the loosest pass in outpost.
     */
    private static final int OUTPOST_STEEP = 40;
    /**
     * Distance between the research outpost and its first expansion, and between the first and
     * second expansion, along the axis across the corridor.
     */
    static final int EXPANSION_STEP = 41;

    private final BaseType type;

    /**
     * The side tried and scored first for the spine's stage-2 arms, and the arm order at stage 3;
     * fixed by the seed.
     */
    private final int firstSide;
    /**
     * Direction, in z, that the east arm's stage-3 extension prefers; bendWest does the same for
     * the west arm.
     */
    private final int bendEast;
    private final int bendWest;
    /** Indices of the spine's east and west arms, -1 until placed. */
    private int east = -1;
    private int west = -1;
    /** Second outpost pair held back for a later stage. */
    private Lobe[] reserved;

    LobeGrowth(BaseType type, long seed) {
        this.type = type;
        // All three draws depend only on seed, so the same seed always yields the same sides and
        // bends.
        Random rng = new Random(seed * 2685821657736338717L + -7046029254386353131L);
        firstSide = rng.nextBoolean() ? 1 : -1;
        bendEast = rng.nextBoolean() ? 1 : -1;
        bendWest = rng.nextBoolean() ? 1 : -1;
    }

    /** Enumerate and score all valid attachments for one slot of one stage. Null when none fit. */
    Lobe place(Random random, List<Lobe> done, boolean[] grid, Zone zone, int stage,
               BaseTerrain terrain, int phase) {
        // SPINE bases fill only the slots spineSlot allows; OUTPOST bases never place lobes here,
        // because outpost builds their corridor-plus-outpost pairs.
        if (type.growth == BaseType.Growth.SPINE && !spineSlot(stage, phase)
                || type.growth == BaseType.Growth.OUTPOST) return null;
        // Normal terrain check first; the relaxed pass only when nothing fits.
        for (boolean relaxed : new boolean[]{false, true}) {
            // out and score are parallel: score.get(i) belongs to out.get(i), and best removes
            // from both together.
            List<Lobe> out = new ArrayList<>();
            List<Double> score = new ArrayList<>();
            switch (type.growth) {
                case RING -> ring(random, done, grid, zone, stage, terrain, relaxed, out, score);
                case GRID -> grid(random, done, grid, zone, stage, terrain, relaxed, out, score);
                case SPINE -> spine(random, done, grid, zone, stage, terrain, relaxed, phase, out, score);
                default -> { return null; }
            }
            Lobe chosen = best(out, score, grid);
            if (chosen != null) {
                // A stage-2 spine arm is recognised by center z 6 and hub parent 0, which is what
                // spine builds at stage 2. done.size() is the index it takes once the caller
                // appends it, so east or west can point at it before it is stored.
                if (type.growth == BaseType.Growth.SPINE && stage == 2
                        && chosen.cz() == 6 && chosen.parent() == 0) {
                    if (chosen.cx() > 0) east = done.size(); else west = done.size();
                }
                return chosen;
            }
        }
        return null;
    }

    /** Highest-scored option whose painting leaves no hole; gives up after 64 tries. */
    private static Lobe best(List<Lobe> options, List<Double> scores, boolean[] grid) {
        // Removes each tried option from both lists. After 64 failures it returns null even if
        // options remain, and place then moves on to the relaxed pass.
        for (int guard = 0; guard < 64 && !options.isEmpty(); guard++) {
            // The strict comparison keeps the earliest option among equal top scores.
            int idx = 0;
            for (int i = 1; i < options.size(); i++) if (scores.get(i) > scores.get(idx)) idx = i;
            Lobe lobe = options.remove(idx);
            scores.remove(idx);
            // The paint goes to a copy, so a rejected option leaves the caller's grid untouched.
            boolean[] trial = grid.clone();
            BasePlan.paint(trial, lobe);
            if (!BasePlanner.hasHole(trial)) return lobe;
        }
        return null;
    }

    /**
     * Returns the separation reported by quickValid, or -1 when a placed lobe already has the same
     * center, when quickValid rejects, or when terrainOk fails; relaxed selects the looser terrain
     * check.
     */
    private static int valid(Lobe lobe, List<Lobe> done, boolean[] grid, BaseTerrain terrain,
                             boolean relaxed) {
        for (Lobe prior : done)
            if (prior.cx() == lobe.cx() && prior.cz() == lobe.cz()) return -1;
        int sep = BasePlanner.quickValid(lobe, done, grid);
        if (sep < 0 || !BasePlanner.terrainOk(lobe, terrain, relaxed, WATER_MARGIN)) return -1;
        return sep;
    }

    // ---- RING ------------------------------------------------------------------------------

    /** Lobes around every placed lobe in 16 directions, favouring directions the base reaches least far. */
    private void ring(Random random, List<Lobe> done, boolean[] grid, Zone zone, int stage,
                      BaseTerrain terrain, boolean relaxed, List<Lobe> out, List<Double> score) {
        double farthest = 0;
        // farthest is the farthest the base reaches in any of 32 directions.
        for (int a = 0; a < 32; a++) farthest = Math.max(farthest, rayRadius(grid, 2 * Math.PI * a / 32));
        // Every placed lobe is a possible parent, tried in 16 directions with each large size and
        // each reach slack.
        for (int p = 0; p < done.size(); p++) {
            Lobe parent = done.get(p);
            for (int a = 0; a < 16; a++) {
                double angle = 2 * Math.PI * a / 16;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                for (int rx : BasePlanner.LARGE_SIZES) {
                    for (double slack : BasePlanner.REACH) {
                        // The distance between centers is the sum of both lobes' extents along the
                        // direction, scaled by slack. The new lobe is square, with cut round(0.71
                        // × 2rx); for rx 20 that is round(28.4) = 28.
                        double gap = slack * (BasePlanner.extent(parent.rx(), parent.rz(), parent.cut(), cos, sin)
                                + BasePlanner.extent(rx, rx, (int) Math.round(0.71 * (2 * rx)), cos, sin));
                        // The offset is rounded to whole cells, so nearby angles can land on the
                        // same center; valid drops any center already in done.
                        int cx = parent.cx() + (int) Math.round(cos * gap);
                        int cz = parent.cz() + (int) Math.round(sin * gap);
                        Lobe lobe = new Lobe(zone, stage, cx, cz, rx, rx, p);
                        int sep = valid(lobe, done, grid, terrain, relaxed);
                        if (sep < 0) continue;
                        // Rewards directions where the base is shorter than farthest and penalises
                        // reaching past farthest. Noise of at most 0.9 breaks near-ties.
                        double s = (farthest - rayRadius(grid, Math.atan2(cz, cx))) / 8.0
                                - Math.max(0, Math.hypot(cx, cz) + rx - farthest) / 12.0
                                + 0.6 * (sep - 1)
                                - terrain.relief(lobe.x0(), lobe.z0(), lobe.x1(), lobe.z1()) / 20.0
                                + random.nextDouble() * 0.9;
                        // Example: with farthest 60, a direction that reaches 40 scores +2.5; a
                        // center 50 away with rx 20 overreaches by 10 and loses about 0.83.
                        out.add(lobe);
                        score.add(s);
                    }
                }
            }
        }
    }

    /** Outermost occupied distance along one angle — how crowded that sector already is. */
    private static double rayRadius(boolean[] grid, double angle) {
        // Steps r by one cell from 0 to 125 and rounds each point to a cell. reach keeps the last
        // occupied r, so empty cells nearer in do not stop the walk. The result is 0 when only the
        // origin cell or nothing is filled, and off-grid cells are skipped.
        double cos = Math.cos(angle), sin = Math.sin(angle), reach = 0;
        for (double r = 0; r < 126; r++) {
            int gx = (int) Math.round(cos * r), gz = (int) Math.round(sin * r);
            if (BasePlan.onGrid(gx, gz) && grid[BasePlan.idx(gx, gz)]) reach = r;
        }
        return reach;
    }

    // ---- GRID --------------------------------------------------------------------------------

    /** Fixed lattice cells hung off the nearest placed lobe; inner cells and the zone's preferred direction score higher. */
    private void grid(Random random, List<Lobe> done, boolean[] grid, Zone zone, int stage,
                      BaseTerrain terrain, boolean relaxed, List<Lobe> out, List<Double> score) {
        // The zone's preferred direction; each cell gains 2 × the dot product of its unit
        // direction with this vector.
        double[] preferred = BasePlanner.preferred(zone);
        for (int[] cell : GRID) {
            // The cell hangs off the nearest placed lobe; on an empty list nearest returns 0.
            int parent = nearest(done, cell[0], cell[1]);
            // Built with the box flag set, the same flag every corridor carries and that at
            // copies.
            Lobe lobe = new Lobe(zone, stage, cell[0], cell[1], cell[2], cell[2], parent, true);
            int sep = valid(lobe, done, grid, terrain, relaxed);
            if (sep < 0) continue;
            // The floor of 1.0 guards the division, although no GRID cell lies at the origin.
            double dist = Math.max(1.0, Math.hypot(cell[0], cell[1]));
            // Example: inner cell (44, 0) with sep 1 and preferred (1, 0) scores 6 + 0 + 2 = 8
            // before relief and noise.
            double s = (cell[2] == GRID_INNER ? 6.0 : 0.0) + 1.5 * (sep - 1)
                    + 2.0 * (cell[0] * preferred[0] + cell[1] * preferred[1]) / dist
                    - terrain.relief(lobe.x0(), lobe.z0(), lobe.x1(), lobe.z1()) / 20.0
                    + random.nextDouble() * 0.9;
            out.add(lobe);
            score.add(s);
        }
    }

    /** Index of the placed lobe whose center is closest to the given point. */
    private static int nearest(List<Lobe> done, int x, int z) {
        // On equal distances the lower index wins; an empty list returns 0.
        int closest = 0;
        double closestDist = Double.MAX_VALUE;
        for (int i = 0; i < done.size(); i++) {
            double dist = Math.hypot(done.get(i).cx() - x, done.get(i).cz() - z);
            if (dist < closestDist) {
                closestDist = dist;
                closest = i;
            }
        }
        return closest;
    }

    // ---- SPINE -------------------------------------------------------------------------------

    private static boolean spineSlot(int stage, int slot) {
        // Stages 2 and 3 each allow two slots, one per arm; stage 4 allows one.
        return (stage == 2 || stage == 3) && (slot == 0 || slot == 1) || stage == 4 && slot == 0;
    }

    private void spine(Random random, List<Lobe> done, boolean[] grid, Zone zone, int stage,
                       BaseTerrain terrain, boolean relaxed, int slot,
                       List<Lobe> out, List<Double> score) {
        if (stage == 2) {
            // Arms east and west of the hub; the first slot tries both sides, the second the missing one.
            int[] sides = slot == 0 ? new int[]{firstSide, -firstSide}
                    : east >= 0 && west >= 0 ? new int[0] : new int[]{east >= 0 ? -1 : west >= 0 ? 1 : -firstSide};
            Lobe hub = done.get(0);
            for (int side : sides)
                for (int rx : BasePlanner.LARGE_SIZES) {
                    // Arms are wider in x than in z; for size 20 that is 26 by 16. Each sits on
                    // line z 6, which place relies on to spot arms.
                    int arm = rx + 6, rz = rx - 4;
                    for (double slack : BasePlanner.REACH) {
                        // Extents are taken along +x for either side, so east and west arms get
                        // the same gap.
                        double gap = slack * (BasePlanner.extent(hub.rx(), hub.rz(), hub.cut(), 1, 0)
                                + BasePlanner.extent(arm, rz, (int) Math.round(0.71 * (arm + rz)), 1, 0));
                        // The firstSide arm scores 1 and the other 0. add adds at most 0.3 of
                        // noise, so the other side wins only when it has noticeably less relief.
                        add(random, done, grid, terrain, relaxed, new Lobe(zone, stage, side * (int) Math.round(gap), 6, arm, rz, 0),
                                side == firstSide ? 1 : 0, out, score);
                    }
                }
            return;
        }
        if (stage == 3) {
            List<Integer> arms = new ArrayList<>();
            // Arms are listed with firstSide's arm first, and the slot picks which one to extend;
            // a missing arm (-1) is skipped.
            for (int i : firstSide > 0 ? new int[]{east, west} : new int[]{west, east}) if (i >= 0) arms.add(i);
            // When only one arm was placed, slot 1 has nothing to extend.
            if (slot >= arms.size()) return;
            int parent = arms.get(slot);
            Lobe hub = done.get(parent);
            // Each arm bends in z toward its seeded direction first, scored 1, and the opposite
            // way, scored 0.
            int side = hub.cx() > 0 ? bendEast : bendWest;
            for (int bend : new int[]{side, -side})
                for (int rx : BasePlanner.LARGE_SIZES) {
                    // The extension is the arm shape turned on its side, long in z, and sits on
                    // the arm's x.
                    int armRx = rx - 4;
                    int rz = rx + 6;
                    for (double slack : BasePlanner.REACH) {
                        double gap = slack * (BasePlanner.extent(hub.rx(), hub.rz(), hub.cut(), 0, 1)
                                + BasePlanner.extent(armRx, rz, (int) Math.round(0.71 * (armRx + rz)), 0, 1));
                        add(random, done, grid, terrain, relaxed, new Lobe(zone, stage, hub.cx(), hub.cz() + bend * (int) Math.round(gap), armRx, rz, parent),
                                bend == side ? 1 : 0, out, score);
                    }
                }
            return;
        }
        // Stage 4 extends the hub toward -z only, scored 1, and each placed arm in both z
        // directions, scored 0.
        for (int parentIndex : new int[]{0, east, west}) {
            if (parentIndex < 0) continue;
            Lobe hub = done.get(parentIndex);
            int[] outward = parentIndex == 0 ? new int[]{-1} : new int[]{-1, 1};
            for (int side : outward) {
                for (int rx : BasePlanner.LARGE_SIZES) {
                    int armRx = rx - 4, rz = rx + 6;
                    for (double slack : BasePlanner.REACH) {
                        double gap = slack * (BasePlanner.extent(hub.rx(), hub.rz(), hub.cut(), 0, 1)
                                + BasePlanner.extent(armRx, rz, (int) Math.round(0.71 * (armRx + rz)), 0, 1));
                        add(random, done, grid, terrain, relaxed, new Lobe(zone, stage, hub.cx(), hub.cz() + side * (int) Math.round(gap), armRx, rz, parentIndex),
                                parentIndex == 0 ? 1 : 0, out, score);
                    }
                }
            }
        }
    }

    private static void add(Random random, List<Lobe> done, boolean[] grid, BaseTerrain terrain,
            boolean relaxed, Lobe lobe, double score, List<Lobe> out, List<Double> values) {
        // Candidates are scored by the fixed preference minus relief / 20 plus noise of at most
        // 0.3, smaller than RING and GRID's 0.9, so the preference mostly decides.
        if (valid(lobe, done, grid, terrain, relaxed) < 0) return;
        out.add(lobe); values.add(score - terrain.relief(lobe.x0(), lobe.z0(), lobe.x1(), lobe.z1()) / 20.0
                + random.nextDouble() * .3);
    }

    // ---- OUTPOST -----------------------------------------------------------------------------

    /** Outposts grow at stage 2, and observation bases get a second one at stage 4. */
    boolean outpostSlot(int stage, int slot) {
        // Outpost bases use slot 0 only; stage 4 opens only when secondOutpost holds.
        return type.growth == BaseType.Growth.OUTPOST && slot == 0 && (stage == 2 || stage == 4 && secondOutpost());
    }

    private boolean secondOutpost() { return type == BaseType.OBSERVATION; }

    /**
     * Outpost bases are filtered at three levels, and every other base at one.
     */
    int keepLevels() { return type.growth == BaseType.Growth.OUTPOST ? 3 : 1; }

    /**
     * Filter for lobes kept at the given level: a lobe may touch only one cluster, never a corridor,
     * and at the lower levels must stay clear of reserved outposts and planned research expansions.
     * Null for non-outpost bases.
     */
    Predicate<Lobe> keep(List<Lobe> done, int highest) {
        // Cluster ids are taken once, from done as it stands when the filter is built.
        if (type.growth != BaseType.Growth.OUTPOST) return null;
        int[] identity = clusters(done);
        return lobe -> {
            int component = Integer.MIN_VALUE;
            for (int i = 0; i < done.size(); i++) {
                Lobe prior = done.get(i);
                // A prior at separation -6 or less counts as untouched; any nearer one is checked.
                if (lobe.separation(prior) <= -6) continue;
                // Touching a corridor fails, as does touching a research lobe outside the core. At
                // level 0, touching anything outside the core cluster fails.
                if (prior.zone() == Zone.CORRIDOR || prior.zone() == Zone.RESEARCH && identity[i] != 0 ||
                        highest == 0 && identity[i] != 0) return false;
                // Every touched prior must carry the same cluster id, so no lobe joins two
                // clusters.
                if (component == Integer.MIN_VALUE) component = identity[i];
                else if (component != identity[i]) return false;
            }
            // Below level 2, lobes must also stay clear of the held-back pair and of every planned
            // research expansion, which is built as a stage-0 lobe for the distance test only.
            if (highest < 2 && reserved != null) for (Lobe pending : reserved)
                if (lobe.separation(pending) > -6) return false;
            if (highest < 2) for (int[] offer : researchPlan)
                if (lobe.separation(research(offer, 0, -1)) > -6) return false;
            return true;
        };
    }

    private static final int[] AVENUE_LENGTH = {0, 15, 14};
    /** Planned expansions: [cx, cz, side, step, pad difference]. */
    private final List<int[]> researchPlan = new ArrayList<>();
    /**
     * Index of the research outpost that step-1 expansions hang off; outpost sets it to
     * done.size() + 1, one past its corridor.
     */
    private int researchO = -1;
    /**
     * Per side (0 for the positive side, 1 for the negative), the index a handed-out step-1
     * expansion will take; step-2 expansions on that side use it as parent.
     */
    private final int[] ring1 = {-1, -1};
    static final int ANNEX_SHIFT_MAX = 3;

    boolean expansionSlot(int stage, Zone zone) {
        // Only RESEARCH bases expand, only in the research zone, and only from stage 3 on.
        return type == BaseType.RESEARCH && zone == Zone.RESEARCH && stage >= 3;
    }

    private static Lobe research(int[] offer, int stage, int parent) {
        // Same 26 by 26 footprint that planResearch tests, so the plan and the lobe handed out
        // match.
        return new Lobe(Zone.RESEARCH, stage, offer[0], offer[1], 26, 26, parent);
    }

    /** Plans up to two expansions on each side of the research outpost, across the corridor's direction. */
    private void planResearch(Lobe stem, Lobe observation, BaseTerrain terrain, int parent) {
        // The plan is rebuilt each time outpost settles a research pair, replacing any earlier
        // offers.
        researchPlan.clear();
        researchO = parent;
        // A stem wider in x than in z runs along x, so the expansions step along z, across the
        // corridor, and the reverse otherwise.
        boolean alongZ = stem.rx() > stem.rz();
        int px = alongZ ? 0 : 1, pz = alongZ ? 1 : 0;
        // The facing comes from which side of the outpost the corridor lies on, and every pad in
        // the plan is measured with it.
        Facing facing = alongZ ? stem.cx() < observation.cx() ? Facing.WEST : Facing.EAST
                : stem.cz() < observation.cz() ? Facing.NORTH : Facing.SOUTH;
        // Pad height of a field lab at the outpost center; each expansion is compared with the pad
        // before it on its side.
        int previous = terrain.pad(building(BuildingKind.FIELD_LAB, observation.cx(), observation.cz(), facing));
        List<int[]> m1 = new ArrayList<>(), m2 = new ArrayList<>();
        for (int side : new int[]{1, -1}) {
            // annexHalf is how far the previous building reaches from the outpost center along the
            // axis; it starts at half the field lab's width.
            int pad = previous, annexHalf = BuildingKind.FIELD_LAB.width / 2;
            for (int step = 1; step <= 2; step++) {
                int cx = observation.cx() + px * side * EXPANSION_STEP * step;
                int cz = observation.cz() + pz * side * EXPANSION_STEP * step;
                Lobe lobe = new Lobe(Zone.RESEARCH, 3, cx, cz, 26, 26, -1);
                // A lobe reaching past 108 on either axis, lying in front of the gate, or on poor
                // ground ends that side. A step 2 is therefore planned only after its step 1.
                if (Math.max(Math.max(Math.abs(lobe.x0()), Math.abs(lobe.x1())),
                        Math.max(Math.abs(lobe.z0()), Math.abs(lobe.z1()))) > 108
                        || BasePlanner.frontOfGate(lobe)
                        || !expansionTerrainOk(lobe, terrain)) break;
                // need is the distance from the outpost center to this expansion's center, and
                // need - annexHalf is the room left past the previous building.
                int need = EXPANSION_STEP * step;
                int shift = annexShift(terrain, cx, cz, px * side, pz * side, facing, pad,
                        need - annexHalf);
                if (shift < 0) break;
                // The annex pad is measured at the shifted center, and the shift is kept only for
                // this measurement and annexHalf; the offer itself keeps the unshifted center.
                int annexPad = terrain.pad(building(BuildingKind.ANNEX_LAB,
                        cx + px * side * shift, cz + pz * side * shift, facing));
                (step == 1 ? m1 : m2).add(new int[]{cx, cz, side, step, Math.abs(annexPad - pad)});
                pad = annexPad;
                // For step 2, annexHalf becomes the outer reach of the step-1 annex: 41 + shift +
                // half the annex width.
                annexHalf = need + shift + BuildingKind.ANNEX_LAB.width / 2;
            }
        }
        // Smaller pad differences come first; on a tie the positive side comes before the
        // negative. All step-1 offers precede all step-2 offers.
        Comparator<int[]> order = (a, b) -> a[4] != b[4] ? Integer.compare(a[4], b[4])
                : Integer.compare(b[2], a[2]);
        m1.sort(order); m2.sort(order); researchPlan.addAll(m1); researchPlan.addAll(m2);
    }

    private static boolean expansionTerrainOk(Lobe lobe, BaseTerrain terrain) {
        // Looser than a plain lobe's check, with no relaxed branch: no water within the margin and
        // relief at most 14.
        return !terrain.anyWater(lobe, WATER_MARGIN)
                && terrain.relief(lobe.x0(), lobe.z0(), lobe.x1(), lobe.z1()) <= 14.0;
    }

    /** Smallest outward shift of the annex lab that leaves room to bridge the pad height difference, or -1. */
    static int annexShift(BaseTerrain terrain, int cx, int cz, int px, int pz,
            Facing facing, int pad, int need) {
        // Tries shifts 0 to 3 outward. gap is the room between the previous building and the
        // shifted annex, less one, and it must bridge the pad difference with one cell to spare.
        // Example: if need minus half the annex width is 5, then k 0 gives gap 4 and allows a
        // difference of up to 3, while a difference of 4 needs k 1.
        for (int k = 0; k <= ANNEX_SHIFT_MAX; k++) {
            int gap = need + k - BuildingKind.ANNEX_LAB.width / 2 - 1;
            int next = terrain.pad(building(BuildingKind.ANNEX_LAB, cx + px * k, cz + pz * k, facing));
            if (gap >= 3 && Math.abs(next - pad) <= gap - 1) return k;
        }
        return -1;
    }

    private static Plot building(BuildingKind kind, int cx, int cz, Facing facing) {
        // An east- or west-facing building swaps width and depth. Bounds are inclusive, and for an
        // even size the extra cell lies on the low side: width 10 spans cx-5 to cx+4.
        int width = facing.dx == 0 ? kind.width : kind.depth, depth = facing.dx == 0 ? kind.depth : kind.width;
        return new Plot(kind, Zone.RESEARCH, 0, cx - width / 2, cz - depth / 2, cx - width / 2 + width - 1,
                cz - depth / 2 + depth - 1, facing, 0L);
    }

    Lobe researchExpansion(List<Lobe> done, boolean[] grid, int stage, BaseTerrain terrain) {
        while (!researchPlan.isEmpty()) {
            // Offers are consumed in plan order; a rejected offer is dropped for good.
            int[] offer = researchPlan.remove(0);
            // Positive-side offers use ring1 slot 0 and negative-side offers slot 1; step 1 hangs
            // off the research outpost and step 2 off that side's step-1 expansion.
            int side = offer[2] > 0 ? 0 : 1, parentIndex = offer[3] == 1 ? researchO : ring1[side];
            // The parent is not placed yet, as when a step 2 comes before its step 1 was handed
            // out.
            if (parentIndex < 0 || parentIndex >= done.size()) continue;
            Lobe annex = research(offer, stage, parentIndex);
            if (BasePlanner.quickValid(annex, done, grid) < 0 || !expansionTerrainOk(annex, terrain)) continue;
            boolean safe = true;
            // Unlike pairOk, only non-research lobes nearer than separation -6 block an expansion,
            // so expansions may touch each other and the outpost.
            for (Lobe lobe : done) if (annex.separation(lobe) > -6 && lobe.zone() != Zone.RESEARCH) safe = false;
            if (!safe || BasePlanner.hasHole(painted(grid, annex))) continue;
            // Records the index this step-1 expansion takes once appended, so its step 2 can hang
            // off it.
            if (offer[3] == 1) ring1[side] = done.size();
            return annex;
        }
        return null;
    }

    // ---- shared helpers ------------------------------------------------------------------------

    /** Cluster id per lobe: -1 for corridors, 0 for the core, a new id past each corridor, inherited otherwise. */
    private static int[] clusters(List<Lobe> done) {
        // Each parent must come before its child in done, because a child inherits the id already
        // stored at its parent's index.
        int[] out = new int[done.size()];
        int next = 1;
        for (int i = 0; i < done.size(); i++) {
            Lobe lobe = done.get(i);
            if (lobe.zone() == Zone.CORRIDOR) out[i] = -1;
            else if (lobe.parent() < 0) out[i] = 0;
            else if (done.get(lobe.parent()).zone() == Zone.CORRIDOR) out[i] = next++;
            else out[i] = out[lobe.parent()];
        }
        return out;
    }

    /** One corridor plus one outpost: the reserved pair if it still fits, else the best pair under
        progressively looser terrain checks. */
    Lobe[] outpost(Random random, List<Lobe> done, boolean[] grid, Zone zone, int stage, BaseTerrain terrain) {
        // The held-back pair is cleared before the check, so it is offered at most once.
        if (reserved != null) {
            Lobe[] pair = reserved;
            reserved = null;
            // Both copies take the current stage; the outpost's parent becomes done.size(), the
            // index the corridor takes when appended.
            Lobe[] offer = {at(pair[0], stage, pair[0].parent()), at(pair[1], stage, done.size())};
            // The reserved pair is used only if it still fits.
            if (pairOk(offer, done, grid, terrain, 2) && !BasePlanner.hasHole(painted(grid, offer))) return offer;
        }
        // Severity 0 uses the normal terrain check, 1 the relaxed one, and 2 only water and the
        // relief limit OUTPOST_STEEP.
        for (int severity = 0; severity <= 2; severity++) {
            List<Lobe[]> out = new ArrayList<>();
            List<Double> score = new ArrayList<>();
            List<Integer> slot = new ArrayList<>();
            gather(random, done, grid, zone, stage, terrain, severity, out, score, slot);
            int lead = pick(out, score, grid, id -> true);
            if (lead < 0) continue;
            // The corridor will sit at done.size() and the outpost at done.size() + 1, which
            // becomes the parent of step-1 expansions.
            if (zone == Zone.RESEARCH) planResearch(out.get(lead)[0], out.get(lead)[1], terrain, done.size() + 1);
            if (stage == 2 && secondOutpost()) {
                // The twin is picked on a grid that already holds the lead pair; it must come from
                // a different parent side and keep clear of both lead lobes.
                int twin = pick(out, score, painted(grid, out.get(lead)), id -> !slot.get(id).equals(slot.get(lead))
                        && apart(out.get(id), out.get(lead)));
                // The held-back pair keeps its stage and parents until outpost rewrites them with
                // at.
                if (twin >= 0) reserved = out.get(twin);
            }
            return out.get(lead);
        }
        return null;
    }

    /** Every corridor-plus-outpost pair off each eligible lobe's sides, across all line offsets
        and corridor gaps, with its score and side slot. */
    private static void gather(Random random, List<Lobe> done, boolean[] grid, Zone zone,
                               int stage, BaseTerrain terrain, int severity,
                               List<Lobe[]> out, List<Double> score, List<Integer> slot) {
        // Height at the origin; observation outposts gain a quarter point for each unit they sit
        // above it.
        double originHeight = terrain.design(0, 0);
        for (int p = 0; p < done.size(); p++) {
            Lobe parent = done.get(p);
            if (parent.zone() == Zone.CORRIDOR || BaseType.outpostZone(parent.zone())) continue;
            // The hub offers east and west on line z 6 and -z on line x 0. Other lobes offer the
            // two ends of their long axis, on their own center line.
            int[][] sides = p == 0 ? new int[][]{{1, 0, 6}, {-1, 0, 6}, {0, -1, 0}}
                    : parent.alongX() ? new int[][]{{1, 0, parent.cz()}, {-1, 0, parent.cz()}}
                    : new int[][]{{0, -1, parent.cx()}, {0, 1, parent.cx()}};
            for (int s = 0; s < sides.length; s++) {
                int[] side = sides[s];
                for (int delta : LINE_OFFSETS)
                    for (int gap : OUTPOST_GAPS) {
                        // The outpost's parent is done.size(), where the corridor lands when the
                        // pair is appended.
                        Lobe[] pair = pair(parent, p, side[0], side[1], side[2] + delta, gap,
                                zone, stage, done.size());
                        if (!pairOk(pair, done, grid, terrain, severity)) continue;
                        Lobe outpost = pair[1];
                        // Example: gap 19 on the base line scores about 3.17 + 0.6 before relief
                        // and noise; research zones count relief twice as heavily.
                        double value = gap / 6.0
                                - terrain.relief(outpost.x0(), outpost.z0(), outpost.x1(), outpost.z1())
                                / (zone == Zone.RESEARCH ? 10.0 : 20.0) + (delta == 0 ? .6 : 0)
                                + random.nextDouble() * .6;
                        if (zone == Zone.OBSERVATION) value += (terrain.design(outpost.cx(), outpost.cz())
                                - originHeight) / 4;
                        // The hub's -z side is mildly disfavoured.
                        if (p == 0 && side[1] < 0) value -= 0.5;
                        out.add(pair);
                        score.add(value);
                        // s is below 3, so p * 4 + s is unique for each parent side; pick's twin
                        // test compares these ids.
                        slot.add(p * 4 + s);
                    }
            }
        }
    }

    private static Lobe[] pair(Lobe parent, int parentIndex, int px, int pz, int line,
            int gap, Zone zone, int stage, int base) {
        int side = px != 0 ? px : pz;
        // The corridor runs from inside the parent to inside the outpost, rounded up to an even length.
        int parentEdge = px > 0 ? parent.x1() : px < 0 ? parent.x0() : pz > 0 ? parent.z1() : parent.z0();
        // Example, px 1 with the parent's edge at x 30 and gap 13: outEdge is 44 and the outpost
        // center 70. The corridor runs from 20 to 54, 34 long, so along is 37 and the half-length
        // 17. The outpost spans 44 to 96, leaving cells 31 to 43 open.
        int outEdge = parentEdge + side * (gap + 1), outpostCenter = outEdge + side * OUTPOST_R;
        int a = parentEdge - side * CORRIDOR_IN, b = outEdge + side * CORRIDOR_IN;
        int corridorMin = Math.min(a, b), corridorMax = Math.max(a, b);
        // An odd length gains one cell at the far end, so the center and half-length come out
        // whole; with gap 16, 20 to 57 becomes 20 to 58.
        if ((corridorMax - corridorMin & 1) == 1) corridorMax++;
        int along = (corridorMin + corridorMax) / 2, corridorHalf = (corridorMax - corridorMin) / 2;
        Lobe corridor = px != 0
                ? new Lobe(Zone.CORRIDOR, stage, along, line, corridorHalf, CORRIDOR_HALF, parentIndex, true)
                : new Lobe(Zone.CORRIDOR, stage, line, along, CORRIDOR_HALF, corridorHalf, parentIndex, true);
        Lobe outpost = px != 0
                ? new Lobe(zone, stage, outpostCenter, line, OUTPOST_R, OUTPOST_R, base)
                : new Lobe(zone, stage, line, outpostCenter, OUTPOST_R, OUTPOST_R, base);
        return new Lobe[]{corridor, outpost};
    }

    private static boolean pairOk(Lobe[] pair, List<Lobe> done, boolean[] grid,
            BaseTerrain terrain, int severity) {
        Lobe corridor = pair[0], outpost = pair[1], parent = done.get(corridor.parent());
        // The corridor's long axis gives the pair's direction, and the outpost's side of the
        // parent gives the sign.
        boolean widthX = corridor.rx() > corridor.rz();
        int side = widthX ? Integer.signum(outpost.cx() - parent.cx())
                : Integer.signum(outpost.cz() - parent.cz());
        int line = widthX ? corridor.cz() : corridor.cx();
        int edge = widthX ? (side > 0 ? parent.x1() : parent.x0()) : (side > 0 ? parent.z1() : parent.z0());
        // Both corridor edges must meet the parent's side.
        for (int onset : new int[]{-CORRIDOR_HALF, CORRIDOR_HALF})
            if (widthX ? !parent.contains(edge, line + onset) : !parent.contains(line + onset, edge)) return false;
        // Neither lobe may reach past 108 on either axis or lie in front of the gate.
        for (Lobe lobe : pair)
            if (Math.max(Math.max(Math.abs(lobe.x0()), Math.abs(lobe.x1())),
                    Math.max(Math.abs(lobe.z0()), Math.abs(lobe.z1()))) > 108
                    || BasePlanner.frontOfGate(lobe)) return false;
        // Only the outpost is tested against existing lobes, since the corridor must overlap its
        // parent.
        for (Lobe other : done) if (outpost.separation(other) > -6) return false;
        // The strip between parent and outpost must be empty.
        int outpostEdge = widthX ? (side > 0 ? outpost.x0() : outpost.x1()) : (side > 0 ? outpost.z0() : outpost.z1());
        // The strip is 23 cells wide, centered on the corridor line, and runs from just past the
        // parent's edge up to the outpost's near edge.
        int halfAvenue = 11;
        for (int cell = edge + side; cell != outpostEdge; cell += side)
            for (int i = -halfAvenue; i <= halfAvenue; i++) {
                int x = widthX ? cell : line + i, z = widthX ? line + i : cell;
                if (BasePlan.onGrid(x, z) && grid[BasePlan.idx(x, z)]) return false;
            }
        int margin = WATER_MARGIN;
        // The outpost's ground check loosens with severity, while the corridor's water check,
        // grown by the margin, stays the same at every severity.
        boolean floor = severity < 2 ? BasePlanner.terrainOk(outpost, terrain, severity == 1, margin)
                : !terrain.anyWater(outpost, margin)
                        && terrain.relief(outpost.x0(), outpost.z0(), outpost.x1(), outpost.z1()) <= OUTPOST_STEEP;
        if (!floor || terrain.anyWater(corridor.x0() - margin, corridor.z0() - margin,
                corridor.x1() + margin, corridor.z1() + margin)) return false;
        // The ground along the corridor must not step too steeply.
        for (int along = edge - side * 4; (along - outpostEdge) * side <= 4; along += side * 2) {
            // Heights are sampled every 2 cells, from 4 cells inside the parent to 4 past the
            // outpost's near edge; any step over 1.6 fails the pair.
            double lower = widthX ? terrain.design(along, line) : terrain.design(line, along);
            double higher = widthX ? terrain.design(along + side * 2, line) : terrain.design(line, along + side * 2);
            if (Math.abs(higher - lower) > 2 * CORRIDOR_SLOPE) return false;
        }
        return true;
    }

    private static int pick(List<Lobe[]> out, List<Double> score, boolean[] grid, IntPredicate ok) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) order.add(i);
        // Highest score first, with equal scores in index order, so the pick is stable.
        order.sort((a, b) -> score.get(a).equals(score.get(b)) ? Integer.compare(a, b)
                : Double.compare(score.get(b), score.get(a)));
        int checked = 0;
        for (int o : order) {
            if (!ok.test(o)) continue;
            // At most 64 options that pass ok are painted; after that pick gives up and returns
            // -1.
            if (++checked > 64) break;
            if (!BasePlanner.hasHole(painted(grid, out.get(o)))) return o;
        }
        return -1;
    }

    private static boolean apart(Lobe[] a, Lobe[] b) {
        // Pairs count as apart only when every lobe of one lies at separation -6 or less from
        // every lobe of the other.
        for (Lobe x : a) for (Lobe y : b) if (x.separation(y) > -6) return false;
        return true;
    }

    private static boolean[] painted(boolean[] grid, Lobe... lobes) {
        // The input grid is never written; the lobes are painted on a copy.
        boolean[] out = grid.clone();
        for (Lobe lobe : lobes) BasePlan.paint(out, lobe);
        return out;
    }

    private static Lobe at(Lobe lobe, int stage, int parent) {
        // Copies the lobe with a new stage and parent, keeping its zone, center, size and box
        // flag.
        return new Lobe(lobe.zone(), stage, lobe.cx(), lobe.cz(), lobe.rx(), lobe.rz(), parent, lobe.box());
    }
}
