/*
 * Turns a seed, a tier count and terrain into a base plan. lobes() first grows a list of lobes
 * outward from a fixed core at the origin, choosing each one by scoring candidate positions around
 * existing lobes against terrain, overlap and zone preferences. plan() then lays out content level
 * by level inside the mask of the lobes active so far. Every layout method works on one State,
 * whose 253 by 253 arrays hold the painted surface, road flags, occupied and footprint cells, the
 * cells the current lobe laid, and the persistent road network. Within a level, every plaza is
 * painted before any lobe lays streets, connects them to the network by a least-cost path and
 * fills rows and leftovers with plots. The perimeter path, gate and watchtowers come last, once
 * all content exists.
 */
package com.veltera.overgrownvegetation.base.plan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Deterministic base planner: grows lobes tier by tier, then lays out
 * roads, building rows and perimeter towers inside them.
 */
public final class BasePlanner {
    /**
     * Half-size of the core lobe in both axes. Also the z edge of the gate front: quickValid and
     * frontOfGate test cells from z = CORE_R-1 outward.
     */
    public static final int CORE_R = 36;
    /**
     * Candidate half-size tiers for support and outpost lobes; every other zone draws from
     * LARGE_SIZES only.
     */
    private static final int[] SIZES = {26,30,34};
    static final int[] LARGE_SIZES = {30,34};
    /**
     * Fractions of the anchor-plus-candidate extent at which candidate centres are tried. Values
     * below 1 make the candidate overlap its anchor.
     */
    static final double[] REACH = {0.74, 0.84};
    /**
     * Candidate directions per anchor, 22.5 degrees apart. quickValid samples the footprint every
     * second cell in both axes, so it compares overlap*4 with MIN_OVERLAP, meaning roughly 220
     * overlapping cells.
     */
    private static final int DIRS = 16, MIN_OVERLAP = 220;
    /**
     * At least this share of sampled footprint cells must lie outside the current mask, so each
     * lobe adds new ground.
     */
    private static final double MIN_GAIN = 0.45;
    /**
     * CORRIDOR is the half-width of the strip in front of the gate (x from -13 to 13) that lobes
     * may not cover. STEEP_RELAXED is the relief limit used only in the second, relaxed placement
     * pass.
     */
    private static final int CORRIDOR = 13, STEEP_RELAXED = 30;
    /**
     * A positive separation() counts as an attachment. Any other lobe must be at least MIN_APART
     * away in the negative direction, or the candidate is rejected.
     */
    static final int STEEP = 14, MIN_APART = 6;
    /**
     * PLAZA_HALF 6 gives a 13 by 13 plaza centred on the lobe centre. Streets and facilities start
     * just past it.
     */
    private static final int WATER_MARGIN = 6, PLAZA_HALF = 6;

    /**
     * Default wish lists, indexed by level. Levels 0 and 1 are empty because the core alone forms
     * level 1.
     */
    private static final Zone[][] WISH = {
        {}, {},
        {Zone.LSA,Zone.LOGISTICS,Zone.MAINTENANCE},
        {Zone.SUPPORT,Zone.AMMO,Zone.LSA},
        {Zone.LSA,Zone.MAINTENANCE,Zone.SUPPORT},
        {Zone.LOGISTICS,Zone.LSA,Zone.MAINTENANCE}};
    /**
     * Filler zones, cycled in this order once a level's wishes are used up and the area target is
     * still unmet.
     */
    private static final Zone[] FILL = {Zone.LOGISTICS,Zone.MAINTENANCE,Zone.SUPPORT,Zone.LSA};
    // Minimum lobe area each tier's growth aims for.
    static final int[] AREA = {0, 0, 10000, 16500, 23000, 29000};
    /** Spacings and band widths for building rows. */
    private static final int GAP = 3, SMALL_GAP = 2, AMMO_GAP = 6, ROW = 11, STREET = 5, LANE = 3, APRON = 5, PATROL_IN = 3, PATROL_OUT = 5;
    /**
     * Minimum distance-field depth for building footprints. quickValid also uses it as the
     * half-size of the clear square required around a candidate centre.
     */
    private static final int BUILD_DEPTH = 7;
    /**
     * All three spacings are Chebyshev distances. Light towers compare their near corners;
     * watchtowers compare their centre cells.
     */
    private static final int TOWER_SPACING = 32, TOWER_CORNER_SPACING = 14, LIGHT_SPACING = 16;
    /**
     * Results of coreCheck. Water is checked first, so a wet and steep core reports CORE_WATER.
     */
    public static final int CORE_OK = 0, CORE_WATER = 1, CORE_STEEP = 2;
    /**
     * The gate road starts at z = 34 and is 2*3+1 = 7 cells wide.
     */
    public static final int GATE_ROAD_START = 34, GATE_ROAD_HALF = 3;

    /**
     * Tests the core footprint, which is the same for every base, against water within
     * WATER_MARGIN and against the relief limit steep passed in by the caller.
     */
    public static int coreCheck(BaseTerrain t, int steep) {
        Lobe core = new Lobe(Zone.CORE,1,0,0,CORE_R,CORE_R,-1);
        if (t.anyWater(core, WATER_MARGIN)) return CORE_WATER;
        return t.relief(core.x0(), core.z0(), core.x1(), core.z1()) <= steep ? CORE_OK : CORE_STEEP;
    }

    /**
     * Lists sample points for a water test around the core grown by WATER_MARGIN on each radius.
     * The points lie on an 8-cell lattice and are filtered to multiples of step, so step 16 keeps
     * every other lattice point in each axis. step must be nonzero, since floorMod by zero throws.
     */
    public static List<int[]> coreWaterPoints(int step) {
        Lobe core = new Lobe(Zone.CORE,1,0,0,CORE_R,CORE_R,-1);
        Lobe wet = new Lobe(core.zone(), core.level(), core.cx(), core.cz(), core.rx()+WATER_MARGIN, core.rz()+WATER_MARGIN, core.parent(), core.box());
        int grid = 8; // sample an 8-block grid, keeping only points aligned to step
        List<int[]> out = new ArrayList<>();
        // floorDiv(v+7, 8)*8 rounds the low corner up to the lattice. For example, -42 becomes
        // floorDiv(-35, 8)*8 = -40.
        for (int x = Math.floorDiv(wet.x0()+grid-1, grid)*grid; x <= wet.x1(); x += grid)
            for (int z = Math.floorDiv(wet.z0()+grid-1, grid)*grid; z <= wet.z1(); z += grid)
                if ((Math.floorMod(x,step)==0) && (Math.floorMod(z,step)==0) && wet.contains(x,z)) out.add(new int[]{x,z});
        return out;
    }

    /**
     * A point counts as water when the surface height there exceeds the ground height. An empty
     * point list gives false.
     */
    public static boolean anyWater(BaseTerrain.Sampler surface, List<int[]> pts) {
        for (int[] pa : pts) if (surface.surfaceY(pa[0], pa[1]) > surface.groundY(pa[0], pa[1])) return true;
        return false;
    }

    public static BasePlan plan(long seed, int levels, BaseTerrain terrain) {
        return plan(seed, levels, terrain, BaseType.PURIFICATION);
    }

    /**
     * levels is clamped to 1..5, so 0 plans a core-only base and 9 plans a tier-5 base.
     */
    public static BasePlan plan(long seed, int levels, BaseTerrain terrain, BaseType type) {
        int tier = Math.max(1, Math.min(5, levels));
        List<Lobe> lobes = lobes(seed, tier, terrain, type);
        State s = new State(seed);
        s.terrain = terrain;
        // The distance field is rebuilt from lobes with level <= the current level. Depth tests
        // made while laying out a level therefore see only the base grown so far, and the field
        // returned at the end covers the full tier.
        for (int level=1; level<=tier; level++) {
            List<Lobe> active = new ArrayList<>();
            for (Lobe l : lobes) if (l.level()<=level) active.add(l);
            s.field = BasePlan.distanceField(BasePlan.mask(active));
            if (level==1) {
                core(s);
                // The core's roads seed the persistent network.
                System.arraycopy(s.road, 0, s.net, 0, s.net.length);
            }
            // All plazas of this level are painted before any path connection.
            for (int i=1;i<lobes.size();i++) if (lobes.get(i).level()==level && lobes.get(i).zone()!=Zone.CORRIDOR && lobes.get(i).zone()!=Zone.RESEARCH) plaza(s, lobes.get(i));
            // Index 0 is always the core, so the loop starts at 1. Corridor lobes get no content
            // of their own; outpost zones get the facility layout instead of rows.
            for (int i=1;i<lobes.size();i++) {
                Lobe l = lobes.get(i);
                if (l.level()==level && l.zone()!=Zone.CORRIDOR)
                    if (BaseType.outpostZone(l.zone())) outpostContent(s, i, l, lobes);
                    else lobeContent(s, i, l);
            }
        }
        // Path band along the inside of the perimeter.
        for (int z=-126;z<=126;z++) for (int x=-126;x<=126;x++) {
            // in() clamps the field at 0, so cells outside the base never fall in the 3..5 band.
            int d = s.in(x,z);
            // paint only raises a cell's surface ordinal, so this band never replaces a surface
            // ranked above PATH.
            if (d>=3 && d<=5) s.paint(Surface.PATH,x,z);
        }
        // Gate and towers run after all lobe content. addTower rejects any tower that overlaps an
        // existing plot, so the towers fit around finished buildings.
        gate(s, lobes, tier);
        towers(s, lobes, tier);
        return new BasePlan(seed, tier, type, lobes, s.plots, s.surface, s.field);
    }

    static List<Lobe> lobes(long seed, int levels, BaseTerrain t) {
        return lobes(seed, levels, t, BaseType.PURIFICATION);
    }

    /**
     * Returns the lobes in placement order with the core at index 0. Each lobe's parent is an
     * index into this list. The mask and its cell count are updated after every accepted lobe and
     * drive both candidate validity and the area targets.
     */
    static List<Lobe> lobes(long seed, int levels, BaseTerrain t, BaseType type) {
        List<Lobe> out = new ArrayList<>();
        out.add(new Lobe(Zone.CORE,1,0,0,CORE_R,CORE_R,-1));
        boolean[] mask = BasePlan.mask(out);
        Random rng = new Random(seed ^ 0x51a3f0b27c9d4e1L);
        // With LOBES growth there is no LobeGrowth, and every slot uses the standard place()
        // search.
        LobeGrowth growth = type.growth == BaseType.Growth.LOBES ? null : new LobeGrowth(type, seed);
        int area = count(mask);
        for (int level=2; level<=levels; level++) {
            Zone[] wish = wish(type, level);
            int fill = 0;
            // Wishes first, then fill zones until the tier's area is reached.
            for (int k=0; k<wish.length+FILL.length && (k<wish.length || area<area(type,level)); k++) {
                Zone z = k<wish.length ? wish[k] : FILL[fill++%FILL.length];
                // An expansion slot uses its wish for a research annex instead. The slot is
                // consumed by the continue even when no annex fits.
                if (growth != null && k < wish.length && growth.expansionSlot(level, z)) {
                    Lobe annex = growth.researchExpansion(out, mask, level, t);
                    if (annex != null) {
                        out.add(annex);
                        BasePlan.paint(mask, annex);
                        area = count(mask);
                    }
                    continue;
                }
                // Outpost slots can apply to fill slots as well, because they are keyed on k
                // rather than on the wish count.
                if (growth != null && growth.outpostSlot(level, k)) {
                    Lobe[] pair = growth.outpost(rng, out, mask, z, level, t);
                    if (pair != null) {
                        for (Lobe l : pair) {
                            out.add(l);
                            BasePlan.paint(mask, l);
                        }
                        area = count(mask);
                        continue;
                    }
                    if (level > 2) continue; // only at level 2 does a failed outpost fall back to an ordinary lobe
                }
                Lobe lobe;
                // With growth present, its own placement goes first. Then each kept anchor set is
                // tried with a wider water margin of 8, until one placement succeeds.
                if (growth == null) lobe = place(rng, out, mask, z, level, t);
                else {
                    lobe = growth.place(rng, out, mask, z, level, t, k < wish.length ? k : -1);
                    for (int anchor=0;lobe==null&&anchor<growth.keepLevels();anchor++)
                        lobe=place(rng,out,mask,z,level,t,8, growth.keep(out, anchor));
                }
                // A slot that places nothing is skipped without retry; the next slot still runs.
                if (lobe != null) {
                    out.add(lobe);
                    BasePlan.paint(mask, lobe);
                    area = count(mask);
                }
            }
        }
        return out;
    }

    private static Zone[] wish(BaseType type, int level) {
        // Each table has six entries so it can be indexed directly by level 2..5. RESEARCH has
        // four wishes from level 3, and OBSERVATION and RESEARCH put the type's special zone
        // first.
        return switch (type) { // indexed by target level; levels 0 and 1 have no wishes
            case DEFENSE -> (new Zone[][]{ {}, {}, {Zone.LSA,Zone.AMMO,Zone.MAINTENANCE},
                    {Zone.SUPPORT,Zone.LSA,Zone.LOGISTICS}, {Zone.AMMO,Zone.LSA,Zone.MAINTENANCE},
                    {Zone.LSA,Zone.SUPPORT,Zone.LOGISTICS} })[level];
            case SUPPLY -> (new Zone[][]{ {}, {}, {Zone.LOGISTICS,Zone.LSA,Zone.LOGISTICS},
                    {Zone.MAINTENANCE,Zone.LOGISTICS,Zone.LSA}, {Zone.LSA,Zone.AMMO,Zone.SUPPORT},
                    {Zone.LOGISTICS,Zone.LSA,Zone.MAINTENANCE} })[level];
            case ARSENAL -> (new Zone[][]{ {}, {}, {Zone.LSA,Zone.MAINTENANCE,Zone.LOGISTICS},
                    {Zone.MAINTENANCE,Zone.LSA,Zone.AMMO}, {Zone.MAINTENANCE,Zone.LSA,Zone.SUPPORT},
                    {Zone.MAINTENANCE,Zone.LOGISTICS,Zone.LSA} })[level];
            case HOSPITAL -> (new Zone[][]{ {}, {}, {Zone.MEDICAL,Zone.LSA,Zone.LOGISTICS},
                    {Zone.MAINTENANCE,Zone.MEDICAL,Zone.LSA}, {Zone.LSA,Zone.AMMO,Zone.SUPPORT},
                    {Zone.LOGISTICS,Zone.LSA,Zone.MEDICAL} })[level];
            case OBSERVATION -> (new Zone[][]{ {}, {}, {type.special,Zone.LSA,Zone.LOGISTICS},
                    {Zone.LSA,Zone.SUPPORT,Zone.AMMO}, {type.special,Zone.LSA,Zone.MAINTENANCE},
                    {Zone.LOGISTICS,Zone.LSA,Zone.MAINTENANCE} })[level];
            case RESEARCH -> (new Zone[][]{ {}, {}, {type.special,Zone.LSA,Zone.LOGISTICS},
                    {type.special,Zone.LSA,Zone.SUPPORT,Zone.AMMO}, {type.special,Zone.LSA,Zone.MAINTENANCE,Zone.SUPPORT},
                    {type.special,Zone.LOGISTICS,Zone.LSA,Zone.MAINTENANCE} })[level];
            default -> WISH[level];
        };
    }
    /**
     * DEFENSE bases aim for a quarter more area. At level 4 that is 23000*5/4 = 28750 cells.
     */
    private static int area(BaseType type, int level) { return type==BaseType.DEFENSE ? AREA[level]*5/4 : AREA[level]; }

    static int count(boolean[] mask) {
        int n = 0;
        for (boolean b : mask) if (b) n++;
        return n;
    }

    private static Lobe place(Random rng, List<Lobe> lobes, boolean[] mask, Zone zone, int level, BaseTerrain t) { return place(rng,lobes,mask,zone,level,t,WATER_MARGIN); }

    /** {@code margin} is the water margin checked around the lobe. */
    static Lobe place(Random rng, List<Lobe> lobes, boolean[] mask, Zone zone, int level, BaseTerrain t, int margin) { return place(rng,lobes,mask,zone,level,t,margin,null); }

    /** {@code legal}, if given, must accept every candidate. */
    static Lobe place(Random rng, List<Lobe> lobes, boolean[] mask, Zone zone, int level, BaseTerrain t, int margin, Predicate<Lobe> legal) {
        // Relaxed terrain only as a last resort.
        Lobe best = place(rng,lobes,mask,zone,level,t,false,margin,legal);
        return best != null ? best : place(rng,lobes,mask,zone,level,t,true,margin,legal);
    }

    /**
     * Enumerates candidates around every existing lobe: 16 directions, two or three size tiers,
     * one or three shapes and two reaches. It keeps those passing quickValid, terrainOk and the
     * optional predicate, then picks the best by score. Scores consume rng, so the enumeration
     * order is part of the deterministic result.
     */
    private static Lobe place(Random rng, List<Lobe> lobes, boolean[] mask, Zone zone, int level, BaseTerrain t, boolean relaxed, int margin, Predicate<Lobe> legal) {
        List<Lobe> cands = new ArrayList<>();
        List<Double> scores = new ArrayList<>();
        for (int anchor=0; anchor<lobes.size(); anchor++) {
            Lobe a = lobes.get(anchor);
            for (int s=0; s<DIRS; s++) {
                // Direction s points at angle s*22.5 degrees, as a unit vector (ux, uz).
                double ang = Math.PI*2*s/DIRS, ux = Math.cos(ang), uz = Math.sin(ang);
                // Support and outpost lobes may also be small; ammo lobes stay square.
                int[] tiers = zone!=Zone.SUPPORT && !BaseType.outpostZone(zone) ? LARGE_SIZES : SIZES;
                // Non-ammo zones also try two elongated shapes. Tier 30 yields 30x30, 36x26 and
                // 26x36 half-sizes.
                for (int tier : tiers)
                for (int[] sz : zone==Zone.AMMO ? new int[][]{{tier,tier}}
                        : new int[][]{{tier,tier},{tier+6,tier-4},{tier-4,tier+6}})
                for (double r : REACH) {
                    // Centre distance is reach times the summed extents of anchor and candidate
                    // along the direction. The candidate's cut is round(0.71*(sx+sz)), so a 30x30
                    // candidate gets cut 43 and an extent of 30 along an axis.
                    double reach = r*(extent(a.rx(),a.rz(),a.cut(),ux,uz)+extent(sz[0],sz[1],(int)Math.round(0.71*(sz[0]+sz[1])),ux,uz));
                    int cx = a.cx()+(int)Math.round(ux*reach), cz = a.cz()+(int)Math.round(uz*reach);
                    // The anchor index becomes the new lobe's parent, which outpost and research
                    // layout later follow.
                    Lobe cand = new Lobe(zone,level,cx,cz,sz[0],sz[1],anchor);
                    // quickValid returns the attachment count, which score rewards, or -1 to
                    // reject.
                    int anchors = quickValid(cand,lobes,mask);
                    if (anchors < 0 || !terrainOk(cand,t,relaxed,margin)) continue;
                    if (legal != null && !legal.test(cand)) continue;
                    cands.add(cand);
                    scores.add(score(cand,zone,lobes,anchors,t,rng));
                }
            }
        }
        // Best-first: take the highest-scoring candidate that leaves no hole in the mask.
        for (int tries = 0; tries < 64 && !cands.isEmpty(); tries++) {
            int best = 0;
            for (int i = 1; i < cands.size(); i++) if (scores.get(i) > scores.get(best)) best = i;
            Lobe cand = cands.remove(best);
            scores.remove(best);
            // The hole test runs on a copy, so the caller's mask changes only when it paints the
            // returned lobe.
            boolean[] m = mask.clone();
            BasePlan.paint(m, cand);
            if (!hasHole(m)) return cand;
        }
        return null;
    }

    /**
     * Largest projection onto direction (ux, uz) of the two corner points (cut-rz, rz) and (rx,
     * cut-rx). Taking absolute values of each term covers all four mirrored quadrants. For rx = rz
     * = 30 and cut 43, the axis direction gives max(13, 30) = 30, and the diagonal gives about
     * 0.707*43 = 30.4.
     */
    static double extent(int rx, int rz, int cut, double ux, double uz) {
        double e = 0;
        for (double[] v : new double[][]{
                {cut-rz, rz}, {rx, cut-rx}}) e = Math.max(e, Math.abs(v[0]*ux)+Math.abs(v[1]*uz));
        return e;
    }

    /**
     * Cheap rejection before terrain checks, in order: bounding box beyond 108 from the origin,
     * any cell in the gate-front strip, a 15 by 15 square around the centre off grid or already
     * masked, a non-attached lobe closer than MIN_APART, no attachment at all, then too little
     * overlap or too little new ground.
     */
    static int quickValid(Lobe c, List<Lobe> lobes, boolean[] mask) {
        if (Math.max(Math.max(Math.abs(c.x0()),Math.abs(c.x1())),Math.max(Math.abs(c.z0()),Math.abs(c.z1()))) > 108) return -1;
        for (int z=Math.max(CORE_R-1,c.z0());z<=c.z1();z++)
        for (int x=Math.max(-CORRIDOR,c.x0());x<=Math.min(CORRIDOR,c.x1());x++) if (c.contains(x,z)) return -1;
        int apron = BUILD_DEPTH;
        for (int z=c.cz()-apron;z<=c.cz()+apron;z++)
        for (int x=c.cx()-apron;x<=c.cx()+apron;x++) if (!BasePlan.onGrid(x,z) || mask[BasePlan.idx(x,z)]) return -1;
        int anchors = 0;
        for (Lobe l : lobes) {
            int sep = c.separation(l);
            if (sep>0) anchors++;
            else if (-sep<MIN_APART) return -1;
        }
        if (anchors==0) return -1;
        // Sample the footprint: enough overlap with the mask, and enough new ground.
        int overlap=0,gap=0;
        for (int z=c.z0();z<=c.z1();z+=2) for (int x=c.x0();x<=c.x1();x+=2) if (c.contains(x,z)) {
            if (mask[BasePlan.idx(x,z)]) overlap++; else gap++;
        }
        // For example, 60 overlapping samples give 240 >= 220, and the candidate then needs gap >=
        // 0.45*(60+gap), that is at least 50 new samples.
        return overlap*4<MIN_OVERLAP || gap<MIN_GAIN*(overlap+gap) ? -1 : anchors;
    }

    /** True if any footprint cell reaches the gate front. */
    static boolean frontOfGate(Lobe c) {
        for (int z=Math.max(CORE_R-1,c.z0());z<=c.z1();z++)
        for (int x=Math.max(-CORRIDOR,c.x0());x<=Math.min(CORRIDOR,c.x1());x++)
            if (c.contains(x,z)) return true;
        return false;
    }

    static boolean terrainOk(Lobe c, BaseTerrain t, boolean relaxed) { return terrainOk(c,t,relaxed,WATER_MARGIN); }

    /**
     * Strict mode rejects water anywhere in the bounding box grown by margin. Relaxed mode uses
     * the lobe-shaped water test instead and allows relief up to 30 rather than 14.
     */
    static boolean terrainOk(Lobe c, BaseTerrain t, boolean relaxed, int margin) {
        if (relaxed ? t.anyWater(c, margin) : t.anyWater(c.x0()-margin, c.z0()-margin, c.x1()+margin, c.z1()+margin)) return false;
        return t.relief(c.x0(), c.z0(), c.x1(), c.z1()) <= (relaxed ? STEEP_RELAXED : STEEP);
    }

    /**
     * Preferred compass direction per zone, used by score as a nearly unit vector. Other zones
     * default to (0, -1).
     */
    static double[] preferred(Zone z) {
        double[] v = switch (z) {
            case LSA -> new double[]{-0.6,-0.8};
            case SUPPORT -> new double[]{0.6,-0.8};
            case AMMO -> new double[]{0.8,-0.6};
            case LOGISTICS -> new double[]{-0.9,0.4};
            case MAINTENANCE -> new double[]{0.9,0.4};
            default -> new double[]{0,-1};
        };
        return v;
    }

    /**
     * Higher is better. The score is twice the cosine between the candidate centre and the zone's
     * preferred direction, minus (dist/50)^2, minus relief/20, plus 0.6 per attachment beyond the
     * first. An LSA candidate at (-30, -40) has dist 50 and cosine 1, giving 2 - 1 = 1 before the
     * relief and attachment terms.
     */
    private static double score(Lobe c, Zone z, List<Lobe> lobes, int attach, BaseTerrain t, Random rng) {
        double dist = Math.max(1,Math.hypot(c.cx(),c.cz()));
        double[] g = preferred(z);
        double dot = (c.cx()*g[0]+c.cz()*g[1])/dist;
        double score = 2*dot-(dist/50)*(dist/50)-t.relief(c.x0(),c.z0(),c.x1(),c.z1())/20.0+0.6*(attach-1);
        // Distance from an ammo candidate to the nearest LSA centre, attached or not.
        double ammoDistance = Double.MAX_VALUE;
        for (Lobe other : lobes) {
            boolean sep = c.separation(other)>0;
            // ammo and living areas keep apart
            if (z==Zone.AMMO && other.zone()==Zone.LSA) ammoDistance=Math.min(ammoDistance,Math.hypot(c.cx()-other.cx(),c.cz()-other.cz()));
            if (z==Zone.AMMO && other.zone()==Zone.LSA && sep) score -= 2;
            if (z==Zone.LSA && other.zone()==Zone.AMMO && sep) score -= 2;
        }
        // Ammo is pushed outward and away from living areas. At dist 80 with the nearest LSA 120
        // away, the bonus is 80/40 + min(1.5, 2) = 3.5. With no LSA lobe at all, the second term
        // is 1.
        if (z==Zone.AMMO) score += dist/40+(ammoDistance==Double.MAX_VALUE?1:Math.min(1.5,ammoDistance/60));
        return score + rng.nextDouble()*0.9; // random jitter between close scores
    }

    /** True if some free cell cannot be reached from the grid corner,
     *  i.e. the mask encloses a hole. */
    static boolean hasHole(boolean[] mask) {
        boolean[] seen = new boolean[mask.length];
        ArrayDeque<Integer> qu = new ArrayDeque<>();
        qu.add(0); seen[0] = true;
        int reached = 0, side = 253;
        while (!qu.isEmpty()) {
            int i = qu.poll(); reached++;
            // Indices here are raw grid positions 0..252 in each axis, not world coordinates.
            int x = i%side, z = i/side;
            for (int[] dz : new int[][]{{x-1,z},{x+1,z},{x,z-1},{x,z+1}}) {
                if (dz[0]<0 || dz[1]<0 || dz[0]>=side || dz[1]>=side) continue;
                int j = dz[1]*side+dz[0];
                if (!seen[j] && !mask[j]) { seen[j] = true; qu.add(j); }
            }
        }
        int free = 0;
        for (boolean u : mask) if (!u) free++;
        return reached != free;
    }

    /**
     * Mutable layout state shared by every content method. All arrays are 253 by 253 and indexed
     * through BasePlan.idx.
     */
    private static final class State {
        final long seed;
        BaseTerrain terrain;
        /**
         * surface holds Surface ordinals per cell, and paint only ever raises them.
         */
        byte[] field; final byte[] surface = new byte[253*253];
        /**
         * Cells that count as road when streets and paths look for an existing road to stop at or
         * avoid.
         */
        final boolean[] road = new boolean[253*253];
        final boolean[] occ = new boolean[253*253];
        /** Exact footprints; occ also covers a one-cell clearance. */
        final boolean[] foot = new boolean[253*253];
        /**
         * Road cells laid by the current lobe. beginLobe clears it, and connect uses these cells
         * as the search sources.
         */
        final boolean[] mine = new boolean[253*253];
        // persistent base road network that new spurs connect to
        final boolean[] net = new boolean[253*253];
        final List<Plot> plots = new ArrayList<>();
        /**
         * helipad records that the base's single helipad row has been assigned. lobe bounds
         * within() for plots placed in the current lobe.
         */
        boolean helipad; Lobe lobe;

        void beginLobe() { Arrays.fill(mine, false); }
        void mark(int x,int z) { int i=BasePlan.idx(x,z); road[i]=true; mine[i]=true; }
        /**
         * Distance-field depth with negative values clamped to 0.
         */
        int in(int x,int z) { return Math.max(0,BasePlan.fieldAt(field,x,z)); }
        State(long s) { seed=s; }
        /**
         * Off-grid cells are ignored. A cell changes only when the new surface has a higher
         * ordinal than the one already there.
         */
        void paint(Surface s,int x,int z) { if (BasePlan.onGrid(x,z)) { int i=BasePlan.idx(x,z); if (s.ordinal()>surface[i]) surface[i] = (byte)s.ordinal(); } }
        // minDepth keeps the paint at least that far inside the boundary
        void rect(Surface s,int ax,int az,int bx,int bz,int minDepth) {
            for (int z=Math.min(az,bz);z<=Math.max(az,bz);z++) for (int x=Math.min(ax,bx);x<=Math.max(ax,bx);x++)
                if (BasePlan.onGrid(x,z) && (minDepth<=0 || in(x,z)>=minDepth)
                        && !foot[BasePlan.idx(x,z)] // footprints outrank paint
                        ) {
                    paint(s,x,z);
                    if (s==Surface.ROAD||s==Surface.ROAD_LINE||s==Surface.PLAZA) road[BasePlan.idx(x,z)]=true;
                }
        }
        boolean painted(int x,int z) { return BasePlan.onGrid(x,z) && surface[BasePlan.idx(x,z)]!=0; }
        /**
         * The check covers every cell of the plot, so callers pass a plot grown by one cell to
         * also demand a clear ring.
         */
        boolean free(Plot p) {
            // every cell on the grid, deep enough inside, unoccupied and unpainted
            for (int z=p.z0();z<=p.z1();z++) for (int x=p.x0();x<=p.x1();x++) {
                if (!BasePlan.onGrid(x,z) || in(x,z)<BUILD_DEPTH || occ[BasePlan.idx(x,z)] || surface[BasePlan.idx(x,z)]!=0) return false;
            }
            return true;
        }
        /**
         * Only the four corners are tested against the lobe. A null lobe accepts any plot.
         */
        boolean within(Plot p) { return lobe==null || lobe.contains(p.x0(),p.z0()) && lobe.contains(p.x1(),p.z0())
                && lobe.contains(p.x0(),p.z1()) && lobe.contains(p.x1(),p.z1()); }
        /**
         * The one-cell ring makes later free() checks keep plots at least one cell apart.
         */
        void add(Plot p) { plots.add(p);
            // the one-cell ring counts as occupied; only the footprint itself is foot
            for (int z=p.z0()-1;z<=p.z1()+1;z++) for (int x=p.x0()-1;x<=p.x1()+1;x++)
                if (BasePlan.onGrid(x,z)) {
                    occ[BasePlan.idx(x,z)]=true;
                    if (p.contains(x,z)) foot[BasePlan.idx(x,z)]=true;
                } }
    }

    /** Lays out the core: plaza, purifier tower, HQ, roads and building rows. */
    private static void core(State s) {
        // Fixes s.lobe to the core so every plot placed below must fit inside it. The core lobe is
        // rebuilt here because this method does not receive the lobe list.
        s.lobe = new Lobe(Zone.CORE,1,0,0,CORE_R,CORE_R,-1);
        s.rect(Surface.PLAZA,-12,1,12,12,1);                              // parade ground
        s.rect(Surface.LAWN,-11,4,-6,11,1);                               // lawns on either side
        s.rect(Surface.LAWN,6,4,11,11,1);
        s.add(plot(BuildingKind.PURIFIER_TOWER,Zone.CORE,1,-3,4,Facing.SOUTH,s.seed,0,0));
        s.add(plot(BuildingKind.FLAGPOLE,Zone.CORE,1,-10,1,Facing.SOUTH,s.seed,0,0));
        s.add(plot(BuildingKind.FLAGPOLE,Zone.CORE,1,8,1,Facing.SOUTH,s.seed,0,0));
        s.add(plot(BuildingKind.HQ,Zone.CORE,1,-7,-11,Facing.SOUTH,s.seed,0,0));
        // roads beside the HQ
        s.rect(Surface.ROAD,-11,-12,-9,0,1); s.rect(Surface.ROAD,9,-12,11,0,1);
        // rear service road
        s.rect(Surface.ROAD,-36,-16,36,-12,6);
        // gate road with a dashed centerline
        s.rect(Surface.ROAD,-3,13,3,33,1);
        // Paints z where bit 1 of z is 0: cells 16-17, 20-21, 24-25 and 28-29, giving two-cell
        // dashes with two-cell gaps.
        for (int z=14;z<=31;z+=1) if ((z>>1&1)==0) s.rect(Surface.ROAD_LINE,0,z,0,z,1);
        s.rect(Surface.ROAD,13,4,36,8,6); s.rect(Surface.ROAD,-36,4,-13,8,6); // east and west side roads
        Random rng = new Random(s.seed*31+17);
        // LSA rows behind the rear road, support rows on either side of the HQ
        rows(s,rng,Zone.LSA,1,true,-17,-1,-36,36,false,false);
        rows(s,rng,Zone.SUPPORT,1,true,3,-1,-36,-13,false,false);
        rows(s,rng,Zone.SUPPORT,1,true,3,-1,13,36,false,true);  // east rows start with an ammo bunker
        // logistics and maintenance rows in front
        rows(s,rng,Zone.LOGISTICS,1,true,9,1,-36,-5,false,false);
        rows(s,rng,Zone.MAINTENANCE,1,true,9,1,5,36,false,false);
        fill(s,rng,Zone.SUPPORT,1,s.lobe);
    }

    /** Fills leftover deep, unoccupied, unpainted cells of the lobe with small
     *  buildings; LSA lobes try a tent first. */
    private static void fill(State s,Random rng,Zone zone,int level,Lobe box) {
        BuildingKind[] kinds={BuildingKind.CONTAINER,BuildingKind.CONTAINER,BuildingKind.CONTAINER,BuildingKind.GENERATOR,BuildingKind.SHELTER,BuildingKind.LATRINE,BuildingKind.WATER_TANK,BuildingKind.LIGHT_TOWER};
        for(int z=box.z0();z<=box.z1();z++)for(int x=box.x0();x<=box.x1();x++){
            if(!box.contains(x,z) || s.in(x,z)<8 || s.occ[BasePlan.idx(x,z)] || s.painted(x,z)) continue;
            if(zone==Zone.LSA && tentAt(s,level,box,x,z)) continue;
            BuildingKind kind=kinds[rng.nextInt(kinds.length)];
            // Buildings face the lobe's centre line in z: south on the near half, north on the far
            // half.
            Facing facing=z<box.cz()?Facing.SOUTH:Facing.NORTH;
            Plot plot=plot(kind,zone,level,x,z,facing,s.seed,0,0);
            Plot guard=new Plot(kind,zone,level,plot.x0()-1,plot.z0()-1,plot.x1()+1,plot.z1()+1,facing,0);
            // The plot's near corner is the scanned cell, already inside the box, so only the far
            // corner is tested. The guard grown by one cell enforces clearance, and light towers
            // must also be LIGHT_SPACING from every earlier light tower.
            if(box.contains(plot.x1(),plot.z1())&&s.free(guard)&&(kind!=BuildingKind.LIGHT_TOWER||lightFar(s,plot)))s.add(plot);
        }
    }
    /**
     * From level 4 a large tent is tried first, then a small one. Tents face the lobe's centre
     * line across its long axis.
     */
    private static boolean tentAt(State s,int level,Lobe box,int x,int z){
        BuildingKind[] kinds=level<=3?new BuildingKind[]{BuildingKind.BARRACKS_TENT}:new BuildingKind[]{BuildingKind.BARRACKS_TENT_LARGE,BuildingKind.BARRACKS_TENT};
        Facing facing=box.alongX()?(z<box.cz()?Facing.SOUTH:Facing.NORTH):(x<box.cx()?Facing.EAST:Facing.WEST);
        for(BuildingKind kind:kinds){Plot plot=plot(kind,Zone.LSA,level,x,z,facing,s.seed,0,0);
            Plot guard=new Plot(kind,Zone.LSA,level,plot.x0()-1,plot.z0()-1,plot.x1()+1,plot.z1()+1,facing,0);
            if(s.within(plot)&&s.free(guard)){s.add(plot);return true;}}
        return false;
    }
    /**
     * Compares near corners by Chebyshev distance. For example, corners 10 and 15 apart are
     * distance 15 < 16 and rejected.
     */
    private static boolean lightFar(State s,Plot p){for(Plot o:s.plots)if(o.kind()==BuildingKind.LIGHT_TOWER&&Math.max(Math.abs(o.x0()-p.x0()),Math.abs(o.z0()-p.z0()))<LIGHT_SPACING)return false;return true;}

    /** Regions are connected before their courts are filled. */
    private static void lobeContent(State s,int index,Lobe l) {
        // Seeding from the lobe index makes each lobe's random choices independent of how much
        // randomness earlier lobes used.
        Random rng = new Random(s.seed*31+index*1000003L);
        s.beginLobe();
        s.lobe = l;
        // the lobe's own plaza seeds its roads
        int pr=PLAZA_HALF;
        // Plaza cells already painted for this lobe are marked as its own road, so streets stop on
        // other lobes' roads but not on this plaza.
        for(int z=l.cz()-pr;z<=l.cz()+pr;z++)for(int x=l.cx()-pr;x<=l.cx()+pr;x++)
            if(BasePlan.onGrid(x,z)&&s.surface[BasePlan.idx(x,z)]==Surface.PLAZA.ordinal())s.mark(x,z);
        boolean horizontal=l.alongX();
        // Streets start one cell past the 13-cell plaza edge and run both ways along the lobe's
        // long axis.
        if(horizontal){ street(s,l.cx()+pr+1,l.cz(),1,0); street(s,l.cx()-pr-1,l.cz(),-1,0); }
        else { street(s,l.cx(),l.cz()+pr+1,0,1); street(s,l.cx(),l.cz()-pr-1,0,-1); }
        connect(s);
        // one helipad per base: the first support lobe from level 3, or a medical lobe
        boolean air=!s.helipad && ((l.zone()==Zone.SUPPORT&&l.level()>=3)||l.zone()==Zone.MEDICAL);
        s.helipad|=air;
        // rows on both sides of the main street
        int line=horizontal? l.cz():l.cx();
        int lo=horizontal? l.x0():l.z0(), hi=horizontal? l.x1():l.z1();
        // The street is 5 cells wide, centred on line, so line-3 and line+3 are the first cells
        // beyond it on each side.
        rows(s,rng,l.zone(),l.level(),horizontal,line-2-1,-1,lo,hi,air,false);
        rows(s,rng,l.zone(),l.level(),horizontal,line+2+1,1,lo,hi,false,false);
        // Ammo lobes get bunker rows only; leftover cells stay empty.
        if(l.zone()!=Zone.AMMO)fill(s,rng,l.zone(),l.level(),l);
    }
    /**
     * Plaza cells need depth 3 and no occupancy. They are flagged as road so later streets and
     * connect treat them as existing roads. The mast sits with its corner two cells up and left of
     * centre.
     */
    private static void plaza(State s,Lobe l){
        int pr=PLAZA_HALF;for(int z=l.cz()-pr;z<=l.cz()+pr;z++)for(int x=l.cx()-pr;x<=l.cx()+pr;x++)
            if(s.in(x,z)>=3&&!s.occ[BasePlan.idx(x,z)]){s.paint(Surface.PLAZA,x,z);s.road[BasePlan.idx(x,z)]=true;}
        s.add(plot(BuildingKind.PURIFIER_MAST,l.zone(),l.level(),l.cx()-2,l.cz()-2,Facing.SOUTH,s.seed,0,0));
    }

    /**
     * Annexes branch off first, then research lobes try a lab layout. A research lobe whose lab
     * does not fit gets a plaza here, since the level-wide plaza pass skips research lobes.
     */
    private static void outpostContent(State s,int index,Lobe l,List<Lobe> lobes){
        Random rng=new Random(s.seed*31+index*1000003L);
        s.beginLobe();s.lobe=l;
        // a research lobe grown off another research lobe is an annex
        if(l.zone()==Zone.RESEARCH&&l.parent()>=0&&lobes.get(l.parent()).zone()==Zone.RESEARCH){
            researchAnnexContent(s,l,lobes);return;
        }
        if(l.zone()==Zone.RESEARCH&&researchContent(s,l,lobes))return;
        if(l.zone()==Zone.RESEARCH)plaza(s,l); // fallback: an ordinary plaza
        int pr=PLAZA_HALF;
        for(int z=l.cz()-pr;z<=l.cz()+pr;z++)for(int x=l.cx()-pr;x<=l.cx()+pr;x++)
            if(BasePlan.onGrid(x,z)&&s.surface[BasePlan.idx(x,z)]==Surface.PLAZA.ordinal())s.mark(x,z);
        // parent() > 0 excludes the core at index 0 as well as lobes with no parent.
        Lobe corridor=l.parent()>0&&lobes.get(l.parent()).zone()==Zone.CORRIDOR ? lobes.get(l.parent()) : null;
        Facing facing=corridor!=null ? toward(l,corridor.cx(),corridor.cz()) : toward(l,0,0);
        facility(s,l,facing);
        // road from the lobe out along its corridor
        if(corridor!=null)corridorRoad(s,l,corridor,facing,BUILD_DEPTH);
        connect(s);
        fill(s,rng,l.zone(),l.level(),l);
    }

    /**
     * Returns false when no lab position fits, and the caller then falls back to a plain outpost
     * layout.
     */
    private static boolean researchContent(State s,Lobe l,List<Lobe> lobes){
        // the lab faces its corridor, or the core if there is none
        Lobe corridor=l.parent()>0&&lobes.get(l.parent()).zone()==Zone.CORRIDOR ? lobes.get(l.parent()) : null;
        Facing toward=corridor!=null ? toward(l,corridor.cx(),corridor.cz()) : toward(l,0,0);
        BuildingKind instrument=BuildingKind.FIELD_LAB;
        // plot() swaps width and depth for east or west facing, so these are the lab's real
        // extents, used to centre it on the lobe.
        int alongX=toward.dx==0?instrument.width:instrument.depth;
        int alongZ=toward.dx==0?instrument.depth:instrument.width;
        int instrumentDepth=instrument.depth/2,span=instrument.width/2;
        Plot plot=null;int shift=0;
        // back the lab away from its front until it fits
        for(int s2=0;s2<=8&&plot==null;s2+=2){
            int cx=l.cx()-toward.dx*s2,cz=l.cz()-toward.dz*s2;
            Plot q=plot(instrument,l.zone(),l.level(),cx-alongX/2,cz-alongZ/2,toward,s.seed,0,0);
            if(s.free(q)&&s.within(q)){plot=q;shift=s2;}
        }if(plot==null)return false;s.add(plot);

        // mast beside the court, just in front of the lab
        int perpendicularX=-toward.dz,perpendicularZ=toward.dx;
        // start is the first court row measured from the lobe centre along the facing. Backing the
        // lab off by shift pulls the court back by the same amount.
        int start=instrumentDepth+1-shift,mastOff=start+2,side=5;
        int ax=l.cx()+toward.dx*mastOff+perpendicularX*side,az=l.cz()+toward.dz*mastOff+perpendicularZ*side;
        int bx=l.cx()+toward.dx*(mastOff+4)+perpendicularX*(side+4),bz=l.cz()+toward.dz*(mastOff+4)+perpendicularZ*(side+4);
        // Taking the minimum of the two corners gives the same anchor corner whichever signs the
        // facing and perpendicular have.
        Plot mast=plot(BuildingKind.PURIFIER_MAST,l.zone(),l.level(),Math.min(ax,bx),Math.min(az,bz),Facing.SOUTH,s.seed,0,0);
        boolean good=true;
        // This check ignores painted cells, because it runs before the court is paved.
        for(int z=mast.z0();z<=mast.z1();z++)for(int x=mast.x0();x<=mast.x1();x++)good&=l.contains(x,z)&&s.in(x,z)>=BUILD_DEPTH&&!s.occ[BasePlan.idx(x,z)];
        if(good)s.add(mast);
        // pave the court in front of the lab
        for(int step=start;step<=start+12;step++)for(int lateral=-span;lateral<=span;lateral++){
            int px=l.cx()+toward.dx*step+perpendicularX*lateral,pz=l.cz()+toward.dz*step+perpendicularZ*lateral;
            if(BasePlan.onGrid(px,pz)&&l.contains(px,pz)&&s.in(px,pz)>=BUILD_DEPTH&&!s.foot[BasePlan.idx(px,pz)]){
                s.paint(Surface.PLAZA,px,pz);s.mark(px,pz);}
        }
        // The fallback mast is placed after paving, and its check tests occupancy but not paint,
        // so it may stand on the court.
        if(!good)plazaMastNear(s,l,start,toward.dx,toward.dz,perpendicularX,perpendicularZ);
        if(corridor!=null)corridorRoad(s,l,corridor,toward,start+1);
        connect(s);
        // Every remaining deep, free, unpainted cell of the lobe becomes lawn.
        for(int z=l.z0();z<=l.z1();z++)for(int x=l.x0();x<=l.x1();x++)if(l.contains(x,z)&&s.in(x,z)>=BUILD_DEPTH&&!s.occ[BasePlan.idx(x,z)]&&!s.painted(x,z))s.paint(Surface.LAWN,x,z);
        return true;
    }

    private static void researchAnnexContent(State s,Lobe l,List<Lobe> lobes){
        // Climbs through research parents to the first research lobe whose parent is not research.
        // The annex then faces the same way as that root.
        Lobe parent=lobes.get(l.parent()),root=parent;while(root.parent()>=0&&lobes.get(root.parent()).zone()==Zone.RESEARCH)root=lobes.get(root.parent());
        Lobe corridor=root.parent()>=0&&lobes.get(root.parent()).zone()==Zone.CORRIDOR?lobes.get(root.parent()):null;
        Facing facing=corridor!=null?toward(root,corridor.cx(),corridor.cz()):toward(root,0,0);
        Facing courtSide=toward(parent,l.cx(),l.cz());
        // courtSide points from the parent toward this annex, which is the direction the annex is
        // pushed.
        BuildingKind kind=l.level()==4?BuildingKind.TEST_HALL:BuildingKind.ANNEX_LAB;
        int along=facing.dx==0?kind.width:kind.depth,across=facing.dx==0?kind.depth:kind.width;
        // push the annex outward until it fits, preferring a spot with a walkway back
        Plot best=null,bestAccess=null;int bestShift=0;
        // Tries shifts 0..3. A fitting spot replaces the current best only if it has a walkway or
        // nothing fits yet, and the search stops at the first spot with a walkway.
        for(int shift=0;shift<=3&&bestAccess==null;shift++){
            Plot q=plot(kind,l.zone(),l.level(),l.cx()+courtSide.dx*shift-along/2,l.cz()+courtSide.dz*shift-across/2,facing,s.seed,0,0);
            if(s.free(q)&&s.within(q)){
                Plot walk=walkwayTo(s,q,courtSide);
                if(walk!=null||best==null){best=q;bestAccess=walk;bestShift=shift;}
            }
        }if(best==null)return;s.add(best);if(bestAccess!=null)s.add(bestAccess);
        int cx=l.cx()+courtSide.dx*bestShift,cz=l.cz()+courtSide.dz*bestShift,perpendicularX=-facing.dz,perpendicularZ=facing.dx;
        // mastSide picks the lateral side that points along courtSide, so the first mast offset
        // leans away from the parent.
        int mastSide=(perpendicularX*courtSide.dx+perpendicularZ*courtSide.dz)>=0?1:-1,labDepth=kind.depth/2+1,halfWidth=kind.width/2;
        boolean mast=false;
        // Candidate mast spots in order: beside the court on the outer side, beside it on the
        // inner side, then behind the annex.
        outer:for(int[] off:new int[][]{{labDepth+2,5*mastSide},{labDepth+2,-9*mastSide},{-labDepth-6,5*mastSide}}){
            int ax=cx+facing.dx*off[0]+perpendicularX*off[1],az=cz+facing.dz*off[0]+perpendicularZ*off[1];
            int bx=cx+facing.dx*(off[0]+4)+perpendicularX*(off[1]+4),bz=cz+facing.dz*(off[0]+4)+perpendicularZ*(off[1]+4);
            Plot q=plot(BuildingKind.PURIFIER_MAST,l.zone(),l.level(),Math.min(ax,bx),Math.min(az,bz),Facing.SOUTH,s.seed,0,0);
            if(s.free(q)&&s.within(q)){s.add(q);mast=true;break outer;}
        }
        // pave the court in front of the annex
        for(int step=labDepth;step<=labDepth+8;step++)for(int lateral=-halfWidth;lateral<=halfWidth;lateral++){
            int px=cx+facing.dx*step+perpendicularX*lateral,pz=cz+facing.dz*step+perpendicularZ*lateral;
            if(BasePlan.onGrid(px,pz)&&l.contains(px,pz)&&s.in(px,pz)>=BUILD_DEPTH&&!s.foot[BasePlan.idx(px,pz)])s.paint(Surface.PLAZA,px,pz);
        }
        if(!mast)plazaMastNear(s,l,labDepth,facing.dx,facing.dz,perpendicularX,perpendicularZ);
        for(int z=l.z0();z<=l.z1();z++)for(int x=l.x0();x<=l.x1();x++)if(l.contains(x,z)&&s.in(x,z)>=BUILD_DEPTH&&!s.occ[BasePlan.idx(x,z)]&&!s.painted(x,z))s.paint(Surface.LAWN,x,z);
    }

    /** A walkway from the lab back to a research building behind it, or null. */
    private static Plot walkwayTo(State s,Plot lab,Facing toward){
        // Starts one cell outside the lab's back face, at its centre, and walks backward up to 48
        // cells until a plot is hit.
        Facing back=toward.opposite();int cx=(lab.x0()+lab.x1())/2,cz=(lab.z0()+lab.z1())/2;
        int sx=back.dx!=0?(back.dx<0?lab.x0()-1:lab.x1()+1):cx,sz=back.dz!=0?(back.dz<0?lab.z0()-1:lab.z1()+1):cz;
        Plot parent=null;int gap=0;
        for(int step=0;step<48&&parent==null;step++){
            int x=sx+back.dx*step,z=sz+back.dz*step;
            for(Plot p:s.plots)if(p.contains(x,z)){parent=p;gap=step;break;}
        }
        // The hit must be a research building at least 3 cells away, so the walkway is at least 3
        // long.
        if(parent==null||!BaseTerrain.researchBuilding(parent.kind())||gap<3)return null;
        int wx0=Integer.MAX_VALUE,wz0=Integer.MAX_VALUE;
        // Every cell of the 5-wide band must be deep, off any footprint, and not already a road,
        // path, apron or plaza.
        for(int step=0;step<gap;step++)for(int lateral=-2;lateral<=2;lateral++){
            int x=sx+back.dx*step+(back.dx==0?lateral:0),z=sz+back.dz*step+(back.dz==0?lateral:0);
            if(!BasePlan.onGrid(x,z)||s.in(x,z)<BUILD_DEPTH||s.foot[BasePlan.idx(x,z)])return null;
            byte old=s.surface[BasePlan.idx(x,z)];
            if(old==Surface.ROAD.ordinal()||old==Surface.ROAD_LINE.ordinal()||old==Surface.PATH.ordinal()||old==Surface.APRON.ordinal()||old==Surface.PLAZA.ordinal())return null;
            wx0=Math.min(wx0,x);wz0=Math.min(wz0,z);
        }
        // Allows a pad height difference of at most gap-1. For example, a 4-cell gap allows 3.
        if(Math.abs(s.terrain.pad(parent)-s.terrain.pad(lab))>gap-1)return null;
        // A footprint of width 5 and depth gap, facing toward the lab. plot() swaps the sizes for
        // east or west facing so the walkway runs along the walk.
        return plot(BuildingKind.RESEARCH_WALKWAY,lab.zone(),lab.band(),wx0,wz0,toward,s.seed,5,gap);
    }

    /**
     * (px, pz) is the court axis and (qx, qz) its perpendicular. Three offsets are tried, and the
     * first mast whose cells are inside the lobe, deep and unoccupied is added.
     */
    private static void plazaMastNear(State s,Lobe l,int courtRow,int px,int pz,int qx,int qz){
        for(int[] off:new int[][]{{courtRow+2,-9},{courtRow+7,-2},{courtRow+2,5}}){
            int x0=l.cx()+px*off[0]+qx*off[1],z0=l.cz()+pz*off[0]+qz*off[1];
            int x1=l.cx()+px*(off[0]+4)+qx*(off[1]+4),z1=l.cz()+pz*(off[0]+4)+qz*(off[1]+4);
            Plot q=plot(BuildingKind.PURIFIER_MAST,l.zone(),l.level(),Math.min(x0,x1),Math.min(z0,z1),Facing.SOUTH,s.seed,0,0);
            boolean good=true;for(int z=q.z0();z<=q.z1()&&good;z++)for(int x=q.x0();x<=q.x1();x++)if(!l.contains(x,z)||s.in(x,z)<BUILD_DEPTH||s.occ[BasePlan.idx(x,z)]){good=false;break;}
            if(good){s.add(q);return;}
        }
    }

    /**
     * Picks the axis with the larger offset, and ties go to x. Offset (5, -5) gives EAST; a point
     * at the centre also gives EAST.
     */
    private static Facing toward(Lobe l,int x,int z){int dx=x-l.cx(),dz=z-l.cz();return Math.abs(dx)>=Math.abs(dz)?(dx>=0?Facing.EAST:Facing.WEST):(dz>=0?Facing.SOUTH:Facing.NORTH);}
    /**
     * Zones with no facility kind get none.
     */
    private static void facility(State s,Lobe l,Facing toward){
        BuildingKind kind=BaseType.facility(l.zone());if(kind==null)return;
        // try the side away from the access first, then the two flanks, just past the plaza
        int standoff=PLAZA_HALF,width=kind.width,depth=kind.depth;
        // Tries the side opposite the access, then the two flanks, and the facility always faces
        // back toward the plaza. On the west side, x runs from cx-6-depth to cx-7, just clear of
        // the plaza edge at cx-6.
        for(Facing side:new Facing[]{toward.opposite(),toward.rotateCw(1),toward.rotateCw(3)}){
            int sx=side==Facing.WEST?l.cx()-standoff-depth:side==Facing.EAST?l.cx()+standoff+1:l.cx()-width/2;
            int sz=side==Facing.NORTH?l.cz()-standoff-depth:side==Facing.SOUTH?l.cz()+standoff+1:l.cz()-width/2;
            Plot q=plot(kind,l.zone(),l.level(),sx,sz,side.opposite(),s.seed,0,0);
            if(s.free(q)&&s.within(q)){s.add(q);return;}
        }
        // Fallback: tries every cell of the lobe's bounding box in scan order, facing away from
        // the centre.
        for(int z=l.z0();z<=l.z1();z++)for(int x=l.x0();x<=l.x1();x++){
            Facing facing=toward(l,x,z).opposite();Plot q=plot(kind,l.zone(),l.level(),x,z,facing,s.seed,0,0);
            if(s.free(q)&&s.within(q)){s.add(q);return;}
        }
    }

    /**
     * Lays a 5-wide road along the axis of toward, from startOffset past the lobe centre to the
     * corridor's far edge, centred on the corridor's centre line.
     */
    private static void corridorRoad(State s,Lobe l,Lobe corridor,Facing toward,int startOffset){
        boolean xAxis=toward.dx!=0;int sign=xAxis?toward.dx:toward.dz;
        int cross=xAxis?corridor.cz():corridor.cx(),step=sign;
        int primary=xAxis?l.cx():l.cz(),end=xAxis?(sign>0?corridor.x1():corridor.x0()):(sign>0?corridor.z1():corridor.z0());
        // (end-p)*sign >= 0 holds while p has not passed end, in either direction.
        for(int p=primary+sign*startOffset;(end-p)*sign>=0;p+=step){int mine=0;
            // Stops before painting at any off-grid, shallow or occupied cell. Notes whether the
            // step touches road not laid by this lobe.
            for(int o=-2;o<=2;o++){int x=xAxis?p:cross+o,z=xAxis?cross+o:p;if(!BasePlan.onGrid(x,z)||s.in(x,z)<PATROL_IN||s.occ[BasePlan.idx(x,z)])return;mine|=s.road[BasePlan.idx(x,z)]&&!s.mine[BasePlan.idx(x,z)]?1:0;}
            // Raises only surfaces ranked at or below PATH to ROAD, but marks every cell as this
            // lobe's, so connect starts from the whole road.
            for(int o=-2;o<=2;o++){int x=xAxis?p:cross+o,z=xAxis?cross+o:p;if(s.surface[BasePlan.idx(x,z)]<=Surface.PATH.ordinal())s.paint(Surface.ROAD,x,z);s.mark(x,z);}
            // The step that reaches foreign road is still painted, so the road joins it before
            // stopping.
            if(mine!=0)return;
        }
    }

    /** Extend a street from the lobe until it meets a road this lobe did not lay. */
    private static void street(State s,int x1,int z1,int dx,int dz){
        int half=2;
        for(int i=0;i<252;i++){
            int cx=x1+dx*i,cz=z1+dz*i,mine=0;
            for(int o=-half;o<=half;o++){int x=dx!=0?cx:cx+o,z=dx!=0?cz+o:cz;if(!BasePlan.onGrid(x,z)||s.in(x,z)<6||s.occ[BasePlan.idx(x,z)])return;mine|=s.road[BasePlan.idx(x,z)]&&!s.mine[BasePlan.idx(x,z)]?1:0;}
            for(int o=-half;o<=half;o++){int x=dx!=0?cx:cx+o,z=dx!=0?cz+o:cz;s.paint(Surface.ROAD,x,z);s.mark(x,z);}
            if(mine!=0)return;
        }
    }

    /** Connects this lobe's roads to the persistent network by the cheapest path, then paves it. */
    private static void connect(State s) {
        // Bucketed Dijkstra over (cell, direction) states; turns and cells near
        // the boundary cost extra.
        int side=253,total=side*side,turnWeight=8,slopeWeight=3,maxCost=6*side;
        // States are cell*4 + arrival direction, so a path's cost depends on its heading.
        int[] best=new int[4*total],prev=new int[4*total];Arrays.fill(best,Integer.MAX_VALUE);
        List<ArrayDeque<Integer>> open=new ArrayList<>();
        // Buckets go past maxCost by the largest single-step cost, although only costs up to
        // maxCost are ever queued.
        for(int cost=0;cost<=maxCost+turnWeight+slopeWeight+1;cost++)open.add(new ArrayDeque<>());
        int[][] d={{1,0},{-1,0},{0,1},{0,-1}};boolean seeded=false;
        // Every cell this lobe laid is a source in all four directions at cost 0. A lobe with no
        // such cells connects nothing.
        for(int i=0;i<side*side;i++)if(s.mine[i]){seeded=true;for(int e=0;e<4;e++){best[i*4+e]=0;prev[i*4+e]=-1;open.get(0).add(i*4+e);}}
        if(!seeded)return;
        int goal=-1;bucket:for(int expand=0;expand<=maxCost;expand++)for(ArrayDeque<Integer> bucket=open.get(expand);!bucket.isEmpty();){
            // Entries whose recorded cost has since dropped are stale and skipped.
            int entry=bucket.poll(),index=entry/4,queued=expand;if(best[entry]!=queued)continue;
            int x=index%side,z=index/side,dir=entry%4;
            for(int e=0;e<4;e++){
                int nx=x+d[e][0],nz=z+d[e][1];if(nx<0||nz<0||nx>=side||nz>=side)continue;int j=nz*side+nx;
                // Grid indices are shifted by -126 to world coordinates for the depth lookup.
                // Cells below depth 3 and this lobe's own cells are never entered.
                int slope=s.in(nx-126,nz-126);if(slope<PATROL_IN||s.mine[j])continue;
                // A network cell ends the search even if it is occupied or a road, because this
                // check comes before the occupancy check.
                if(s.net[j]){prev[j*4+e]=entry;goal=j*4+e;break bucket;}
                if(s.occ[j]||s.road[j])continue;
                int turn=prev[entry]!=-1&&e!=dir?turnWeight:0,uphill=slope<BUILD_DEPTH?slopeWeight:0,cost=queued+1+turn+uphill;
                if(cost<best[j*4+e]&&cost<=maxCost){best[j*4+e]=cost;prev[j*4+e]=entry;open.get(cost).add(j*4+e);}
            }
        }
        // The lobe's own roads join the network only when a path was found.
        if(goal<0)return;for(int i=0;i<side*side;i++)s.net[i]|=s.mine[i];
        int band=2;List<int[]> saved=new ArrayList<>();List<Integer> tail=new ArrayList<>();
        // Walks back from the cell before the goal until reaching this lobe's cells. Each path
        // cell paves a 5 by 5 square, except where cells are shallow, occupied or already above
        // PATH, and the old surface is saved.
        for(int cur=prev[goal];cur>=0&&!s.mine[cur/4];cur=prev[cur]){
            int i=cur/4;tail.add(i);
            int x=i%side-126,z=i/side-126;
            for(int dz=-band;dz<=band;dz++)for(int dx=-band;dx<=band;dx++){
                int cx=x+dx,cz=z+dz;if(!BasePlan.onGrid(cx,cz)||s.in(cx,cz)<PATROL_IN||s.occ[BasePlan.idx(cx,cz)]||s.surface[BasePlan.idx(cx,cz)]>Surface.PATH.ordinal())continue;
                saved.add(new int[]{BasePlan.idx(cx,cz),s.surface[BasePlan.idx(cx,cz)]});s.paint(Surface.ROAD,cx,cz);s.road[BasePlan.idx(cx,cz)]=true;s.net[BasePlan.idx(cx,cz)]=true;
            }
        }
        dropStubs(s,tail,saved);
    }

    /** Reverts newly paved cells that link neither to the path itself nor,
     *  through other new cells, to existing paved or lawn ground. */
    private static void dropStubs(State s,List<Integer> tail,List<int[]> saved) {
        if(saved.isEmpty())return;int side=253;
        Set<Integer> painted=new HashSet<>();for(int[] p:saved)painted.add(p[0]);
        Set<Integer> keep=new HashSet<>(tail);ArrayDeque<Integer> q=new ArrayDeque<>(tail);
        for(int i:painted){int x=i%side,z=i/side;
            for(int[] n:new int[][]{{x+1,z},{x-1,z},{x,z+1},{x,z-1}}){
                if(n[0]<0||n[1]<0||n[0]>=side||n[1]>=side)continue;int j=n[1]*side+n[0];
                boolean live=s.surface[j]==Surface.ROAD.ordinal()||s.surface[j]==Surface.ROAD_LINE.ordinal()||s.surface[j]==Surface.PLAZA.ordinal()||s.surface[j]==Surface.APRON.ordinal()||s.surface[j]==Surface.PARKING.ordinal()||s.surface[j]==Surface.LAWN.ordinal();
                if(!painted.contains(j)&&live&&!s.foot[j]&&keep.add(i)){q.add(i);break;}
            }
        }
        while(!q.isEmpty()){int i=q.poll();int x=i%side,z=i/side;
            for(int[] n:new int[][]{{x+1,z},{x-1,z},{x,z+1},{x,z-1}}){if(n[0]<0||n[1]<0||n[0]>=side||n[1]>=side)continue;int j=n[1]*side+n[0];if(painted.contains(j)&&keep.add(j))q.add(j);}
        }
        // Restoring in reverse order means a cell saved more than once ends with the value from
        // its first save.
        for(int k=saved.size()-1;k>=0;k--){int[] p=saved.get(k);if(!keep.contains(p[0])){s.surface[p[0]]=(byte)p[1];s.road[p[0]]=false;s.net[p[0]]=false;}}
    }

    /**
     * Builds up to four pairs of rows moving away from the street line. Each pair is a row facing
     * the street at base and a back-facing row 13 cells further. The next base is 14 past that,
     * leaving a 3-cell path gap between the back-facing row and the next rear row.
     */
    private static void rows(State s,Random rng,Zone zone,int level,boolean horizontal,int first,int direction,int lo,int hi,boolean helipad,boolean bunker){
        // logistics and maintenance rows leave an apron toward the street
        int rowGap=zone==Zone.LOGISTICS||zone==Zone.MAINTENANCE?STREET:zone==Zone.AMMO?2:1;
        int base=first+direction*rowGap;List<Plot> front=null;
        for(int row=0;row<4;row++){
            List<Plot> rear=row(s,rng,zone,level,horizontal,base,direction,false,lo,hi,row==0,helipad&&row==0,bunker&&row==0);
            if(row==0){
                // The apron fills from the street line up to the first row, only when that row
                // placed something.
                if(rowGap==STREET&&!rear.isEmpty()) strip(s,Surface.APRON,horizontal,first,base-direction,rear);
                if(zone==Zone.AMMO) blastWalls(s,horizontal,first+direction,direction,rear);
            } else {
                // Stops once a rear row and the back-facing row before it are both empty.
                if(rear.isEmpty()&&(front==null||front.isEmpty()))return;
                List<Plot> walls=new ArrayList<>(rear);walls.addAll(front);
                // path between this row and the back-facing row before it
                strip(s,Surface.PATH,horizontal,base-direction*3,base-direction,walls);
            }
            // back-facing row on the far side of the row band
            int back=base+direction*13;
            List<Plot> backFront=row(s,rng,zone,level,horizontal,back,direction,true,lo,hi,false,false,false);
            // Also stops when both rows of a pair are empty.
            if(rear.isEmpty()&&backFront.isEmpty())return;
            front=backFront;base=back+direction*14;
        }
    }

    /**
     * Packs the sequence's kinds along the row from the low end of the span. A kind that does not
     * fit is skipped without advancing, and six skips end the row.
     */
    private static List<Plot> row(State s,Random rng,Zone zone,int level,boolean horizontal,int base,int direction,boolean front,int lo,int hi,boolean first,boolean helipad,boolean bunker){
        List<BuildingKind> seq=sequence(rng,zone,level,first,helipad);
        if(bunker)seq.add(0,BuildingKind.AMMO_BUNKER);int outward=front?direction:-direction;
        // Rear rows face the street, and back-facing rows face away from it.
        Facing facing=horizontal?(outward<0?Facing.NORTH:Facing.SOUTH):(outward<0?Facing.WEST:Facing.EAST);
        List<Plot> planned=new ArrayList<>();int t=Math.min(lo,hi),end=Math.max(lo,hi),skipped=0,count=0;
        for(int i=0;i<seq.size()&&t<=end&&skipped<6;i++){
            BuildingKind kind=seq.get(i);
            Plot q=fit(s,kind,zone,level,horizontal,base,direction,front,t,end,facing);
            // A large tent that does not fit is retried once as a small tent at the same position.
            if(q==null&&kind==BuildingKind.BARRACKS_TENT_LARGE){kind=BuildingKind.BARRACKS_TENT;q=fit(s,kind,zone,level,horizontal,base,direction,front,t,end,facing);}
            if(q==null){skipped++;continue;}
            s.add(q);planned.add(q);count++;int len=horizontal?q.sizeX():q.sizeZ();
            int gap=kind==BuildingKind.AMMO_BUNKER?AMMO_GAP:len<=5?SMALL_GAP:GAP;
            if(zone==Zone.LSA&&level<=3&&first)gap=(count%3==0)?GAP+1:1; // tents in groups of three
            // The next search starts gap cells past this plot's far edge. A gap of 3 after x1 = 20
            // starts the search at 24.
            t=(horizontal?q.x1():q.z1())+gap+1;
        }
        return planned;
    }

    /**
     * Returns the first free plot inside the lobe found by scanning forward from lo along the row,
     * or null. Kinds of width 0 use a 10 by 9 footprint.
     */
    private static Plot fit(State s,BuildingKind kind,Zone zone,int level,boolean horizontal,int base,int direction,boolean front,int lo,int hi,Facing facing){
        boolean phantom=kind.width==0;int width=phantom?10:kind.width,depth=phantom?9:kind.depth;
        Zone owner=kind==BuildingKind.HELIPAD?Zone.AIR:kind==BuildingKind.AMMO_BUNKER?Zone.AMMO:zone;
        // Rear rows extend from base away from the street. Back-facing rows sit at the far side of
        // the 11-wide band: with direction +1 and depth 7 they span base+4..base+10.
        int across=front?(direction>0?base+ROW-depth:base-ROW+1):(direction>0?base:base-depth+1);
        for(int t=lo;t+width-1<=hi;t++){
            Plot q=plot(kind,owner,level,horizontal?t:across,horizontal?across:t,facing,s.seed,width,depth);
            if(s.free(q)&&s.within(q))return q;
        }
        return null;
    }

    /** Paints a band of surface between a and b along the span of the given rows. */
    private static void strip(State s,Surface surface,boolean horizontal,int a,int b,List<Plot> rows){
        int lo=Integer.MAX_VALUE,hi=Integer.MIN_VALUE;
        for(Plot p:rows){lo=Math.min(lo,horizontal?p.x0():p.z0());hi=Math.max(hi,horizontal?p.x1():p.z1());}
        for(int t=lo;t<=hi;t++)for(int u=Math.min(a,b);u<=Math.max(a,b);u++){
            int x=horizontal?t:u,z=horizontal?u:t;
            // Needs depth 6 and leaves footprints and already-painted cells untouched.
            if(s.in(x,z)>=6&&!s.foot[BasePlan.idx(x,z)]&&!s.painted(x,z))s.paint(surface,x,z);
        }
    }

    /** A blast wall on the given line in front of each ammo bunker. */
    private static void blastWalls(State s,boolean horizontal,int line,int direction,List<Plot> rows){
        // Walls face away from the street direction, back toward the bunker row.
        Facing facing=horizontal?(direction>0?Facing.NORTH:Facing.SOUTH):(direction>0?Facing.WEST:Facing.EAST);
        for(Plot p:rows) if(p.kind()==BuildingKind.AMMO_BUNKER){
            // The barrier starts two cells before the bunker's midpoint along the row.
            int t=horizontal?(p.x0()+p.x1())/2:(p.z0()+p.z1())/2;
            // centered on the bunker
            Plot q=plot(BuildingKind.BARRIER,Zone.AMMO,p.band(),
                horizontal?t-2:line,horizontal?line:t-2,facing,s.seed,0,0);
            boolean ok=true;
            for(int z=q.z0();z<=q.z1()&&ok;z++)for(int x=q.x0();x<=q.x1();x++)
                if(s.in(x,z)<BUILD_DEPTH||s.foot[BasePlan.idx(x,z)]||s.painted(x,z)){ok=false;break;}
            if(ok)s.add(q);
        }
    }

    /** Building kinds to try, in order, for one row. */
    private static List<BuildingKind> sequence(Random rng,Zone zone,int level,boolean first,boolean helipad){
        // Builds 24 iterations of kinds per zone, with the helipad first when requested. row()
        // tries them in order, so a row fills with a prefix of this list. Utility picks draw from
        // rng at build time.
        List<BuildingKind> r=new ArrayList<>();
        if(helipad)r.add(BuildingKind.HELIPAD);
        BuildingKind[] utility={BuildingKind.LATRINE,BuildingKind.SHELTER,BuildingKind.WATER_TANK,BuildingKind.GENERATOR,BuildingKind.CONTAINER,BuildingKind.LIGHT_TOWER};
        for(int i=0;i<24;i++)switch(zone){
            // First LSA rows up to level 3 repeat tent, utility, tent. Later rows place a tent on
            // every third iteration between utilities.
            case LSA:if(first){if(level<=3){r.add(BuildingKind.BARRACKS_TENT);r.add(utility[rng.nextInt(utility.length)]);r.add(BuildingKind.BARRACKS_TENT);}
                                else{r.add(BuildingKind.BARRACKS_TENT_LARGE);r.add(utility[rng.nextInt(utility.length)]);}}
                     else{r.add(utility[rng.nextInt(utility.length)]);r.add(i%3==1?(level<=3?BuildingKind.BARRACKS_TENT:BuildingKind.BARRACKS_TENT_LARGE):utility[rng.nextInt(utility.length)]);}break;
            case SUPPORT:{BuildingKind[]u={BuildingKind.GENERATOR,BuildingKind.WATER_TANK,BuildingKind.SHELTER,BuildingKind.GENERATOR,BuildingKind.LATRINE,BuildingKind.CONTAINER,BuildingKind.CONTAINER};r.add(u[rng.nextInt(u.length)]);break;}
            case AMMO:r.add(BuildingKind.AMMO_BUNKER);break;
            case LOGISTICS:r.add(level<=2?BuildingKind.WAREHOUSE_TENT:BuildingKind.WAREHOUSE);r.add(i%2==0?BuildingKind.CONTAINER_YARD:BuildingKind.CONTAINER);break;
            // The first maintenance row opens with a workshop. Every third iteration uses a
            // generator instead of parking.
            case MAINTENANCE:r.add(i==0&&first?BuildingKind.WORKSHOP:BuildingKind.VEHICLE_SHED);r.add(i%3==2?BuildingKind.GENERATOR:BuildingKind.PARKING);break;
            case MEDICAL:if(first){r.add(BuildingKind.MEDICAL_TENT);r.add(utility[rng.nextInt(utility.length)]);}
                        else{r.add(utility[rng.nextInt(utility.length)]);r.add(i%3==1?BuildingKind.MEDICAL_TENT:utility[rng.nextInt(utility.length)]);}break;
            // Zones without a case get 24 shelters.
            default:r.add(BuildingKind.SHELTER);
        }
        return r;
    }

    private static void gate(State s,List<Lobe> lobes,int level){
        // gatehouse and checkpoint, then the road out
        s.add(plot(BuildingKind.GATEHOUSE,Zone.DEFENSE,level,-8,34,Facing.SOUTH,s.seed,0,0));
        s.add(plot(BuildingKind.CHECKPOINT,Zone.DEFENSE,level,-7,39,Facing.SOUTH,s.seed,0,0));
        int end=gateRoadEnd(lobes);
        // paint only raises ordinals, so the road keeps any higher-ranked surface already on these
        // cells.
        for(int z=GATE_ROAD_START;z<=end;z++)for(int x=-GATE_ROAD_HALF;x<=GATE_ROAD_HALF;x++)s.paint(Surface.ROAD,x,z);
    }
    public static int gateRoadEnd(List<Lobe> lobes){
        // The road runs past any lobe lying in front of the gate.
        int r=52;for(Lobe l:lobes)if(l.zone()!=Zone.CORE&&l.x0()<=60&&l.x1()>=-60&&l.z1()>CORE_R)r=Math.max(r,l.z1()+10+1);
        return Math.min(r,125);
    }

    private static void towers(State s,List<Lobe> lobes,int level){
        List<int[]> towers=new ArrayList<>();
        // a tower on each lobe corner on the boundary, or on a boundary cell up to 3 away
        for(Lobe l:lobes)for(int[]vertex:l.vertices())if(s.in(vertex[0],vertex[1])==1&&!addTower(s,towers,level,vertex[0],vertex[1],TOWER_CORNER_SPACING)){
            search:for(int r=1;r<=3;r++)for(int dz=-r;dz<=r;dz++)for(int dx=-r;dx<=r;dx++)if(Math.max(Math.abs(dx),Math.abs(dz))==r&&s.in(vertex[0]+dx,vertex[1]+dz)==1&&addTower(s,towers,level,vertex[0]+dx,vertex[1]+dz,TOWER_CORNER_SPACING)){break search;}
        }
        // then towers along the boundary, in angular order around the centroid
        double cx = 0, cz = 0; int count = 0;
        List<int[]> boundary=new ArrayList<>();
        for(int z=-126;z<=126;z++)for(int x=-126;x<=126;x++){
            int depth=s.in(x,z); if(depth>0){cx+=x;cz+=z;count++;}if(depth==1)boundary.add(new int[]{x,z});
        }
        // Centroid of all cells inside the base, with a floor of 1 so an empty base does not
        // divide by zero.
        double mx=cx/Math.max(1,count), mz=cz/Math.max(1,count);
        // Sorting boundary cells by angle lets the 32-cell spacing rule space towers evenly around
        // the perimeter.
        boundary.sort((a,b)->Double.compare(Math.atan2(a[1]-mz,a[0]-mx),Math.atan2(b[1]-mz,b[0]-mx)));
        for(int[] boundaryTower:boundary) addTower(s,towers,level,boundaryTower[0],boundaryTower[1],TOWER_SPACING);
    }
    /**
     * Rejects spots in the gate box (x within 14, z from 30 to 41) and spots within spacing of an
     * earlier tower. Then picks the facing with the most base cells in a 5-wide, 4-deep fan. Ties
     * keep the earlier facing in Facing.values() order.
     */
    private static boolean addTower(State s,List<int[]> towers,int level,int x,int z,int spacing){
        // keep the gate area clear
        if(Math.abs(x)<=CORRIDOR+1&&z>=CORE_R-6&&z<=CORE_R+5)return false;
        for(int[]other:towers)if(Math.max(Math.abs(other[0]-x),Math.abs(other[1]-z))<spacing)return false;
        Facing face=null;int exposed=-1;
        for(Facing f:Facing.values()){
            // the tower must face well into the base
            if(s.in(x+3*f.dx,z+3*f.dz)<=2||s.in(x+4*f.dx,z+4*f.dz)<=2)continue;
            int value=0;
            // prefer the side with the most base cells in front
            for(int depth=1;depth<=4;depth++)for(int offset=-2;offset<=2;offset++)
                if(s.in(x+f.dx*depth+(f.dx==0?offset:0),z+f.dz*depth+(f.dz==0?offset:0))>0)value++;
            if(value>exposed){exposed=value;face=f;}
        }
        if(face==null)return false;
        // The tower is centred on (x, z) by offsetting its corner by 2, and is dropped if it
        // overlaps any existing plot.
        Plot tower=plot(BuildingKind.WATCHTOWER,Zone.DEFENSE,level,x-2,z-2,face,s.seed,0,0);
        for(Plot p:s.plots)if(p.overlaps(tower,0))return false;
        towers.add(new int[]{x,z}); s.add(tower); return true;
    }

    static Plot plot(BuildingKind kind,Zone zone,int level,int x,int z,Facing facing,long seed,int footprintWidth,int footprintDepth){
        // Size overrides replace the kind's width and depth only when positive, and sizes swap for
        // east or west facing. A 5 by 7 kind facing east at (10, 20) covers x 10..16 and z 20..24.
        // In the hash, + binds tighter than ^, and the long arithmetic wraps on overflow.
        int sx=footprintWidth>0?footprintWidth:kind.width,sz=footprintDepth>0?footprintDepth:kind.depth;if(facing.dx!=0){int t=sx;sx=sz;sz=t;}long hash=seed*6364136223846793005L+x*73856093L^z*19349663L^kind.ordinal();
        return new Plot(kind,zone,level,x,z,x+sx-1,z+sz-1,facing,hash);
    }

    private BasePlanner() {}
}
