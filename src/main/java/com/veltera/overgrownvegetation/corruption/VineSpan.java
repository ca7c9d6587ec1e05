/*
 * Grows thick vine bridges across horizontal gaps between two corrupted walls. tryGrow rolls a
 * configured chance. findGap marches from an anchor block to an opposite wall, and the ward band
 * check and span record can then veto the gap. build samples several helical strands around a
 * sagging centre line, turns them into a map of block cells tagged with an axis, adds hanging
 * tufts, and queues the cells on VineSpanPlacer sorted along the span. decorateCell adds plants
 * around one cell using the tuft anchor set. The public static counters are mutable diagnostics
 * shared by every attempt.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.OvergrownGlowVines;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class VineSpan {
    private static final int FAR_DY = 0;
    private static final double DIP_MIN = 0.05;
    private static final double DIP_MAX = 0.11;
    private static final double R_MAIN_MIN = 1.0;
    private static final double R_MAIN_MAX = 1.5;
    private static final double R_SIDE_MIN = 0.7;
    private static final double R_SIDE_MAX = 1.2;
    private static final double R_WALK = 0.8;
    private static final double R_FLOOR = 0.7;
    private static final double KNOT_AMP = 0.25;
    private static final int HEADROOM = 2;
    private static final double HEADROOM_END = 6.0;
    private static final double STRAND_GAP = 1.0;
    private static final double ORBIT_SIDE = 0.55;
    private static final double ORBIT_UP_MIN = 0.35;
    private static final double ORBIT_UP_MAX = 0.5;
    private static final double ORBIT_PITCH_MIN = 10.0;
    private static final double ORBIT_PITCH_MAX = 17.0;
    private static final double HANG_CHANCE = 0.35;
    private static final double TUFT_TIP_HANG_CHANCE = 0.6;
    private static final double TOP_MOSS_CHANCE = 0.1;
    private static final double TOP_FERN_CHANCE = 0.03;
    private static final double CAVE_GLOW_SHARE = 0.3;
    private static final double FLARE = 0.35;
    private static final double FLARE_LEN = 3.0;
    private static final double EMBED = 1.6;
    private static final double DROOP_R = 0.5;
    private static final double DROOP_SAG = 0.12;
    private static final double DROOP_SAG_MAX = 4.5;
    private static final double TUFT_EVERY = 5.0;
    private static final int TUFT_MIN = 2;
    private static final int TUFT_MAX = 6;

    private VineSpan() {
    }

    /**
     * Outcome of build; a failed result carries only its message, with every count zero.
     */
    public record Result(boolean ok, String message, int blocks, int strands, int maxStep, double span,
                         int walkable, int thin, int plants) {
        static Result fail(String message) {
            return new Result(false, message, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Surface variant, rolled against vineSpanChance.
     */
    public static boolean tryGrow(ServerLevel level, BlockPos fallbackAnchor, RandomSource random) {
        return tryGrow(level, fallbackAnchor, random, OvergrownVegetationConfig.COMMON.vineSpanChance.get());
    }

    /**
     * Cave variant, rolled against vineSpanCaveChance; attempts and successes are also tallied in
     * CAVE_CALLS and CAVE_GROWN.
     */
    public static boolean tryGrowCave(ServerLevel level, BlockPos fallbackAnchor, RandomSource random) {
        CAVE_CALLS++;
        boolean grown = tryGrow(level, fallbackAnchor, random,
                OvergrownVegetationConfig.COMMON.vineSpanCaveChance.get());
        if (grown) {
            CAVE_GROWN++;
        }
        return grown;
    }

    /**
     * CALLS is not counted when the feature is off, and the timing in the finally block covers
     * only attempts that pass the chance roll. STATS records how far each attempt got; see the
     * field below.
     */
    private static boolean tryGrow(ServerLevel level, BlockPos fallbackAnchor, RandomSource random,
                                   double chanceSetting) {
        var common = OvergrownVegetationConfig.COMMON;
        if (!common.vineSpan.get()) return false;
        CALLS++;
        double chance = chanceSetting;
        // A chance of 0 or less skips the roll entirely; with chance 0.2, only rolls below 0.2
        // continue.
        if (chance <= 0.0D || random.m_188500_() >= chance) return false;
        long t0 = System.nanoTime();
        try {
        STATS[0]++;
        Gap g = findGap(level, fallbackAnchor, random, true);
        if (g == null) return false;
        if (RingWards.crossesBand(level, g.a(), g.b())) {
            return false;
        }
        STATS[1]++;
        // The spacing check must come before build, because build itself adds this span to the
        // record.
        if (VineSpanRecord.get(level).near(g.a(), g.b(), common.vineSpanSpacing.get())) {
            STATS[2]++;
            return false;
        }
        Result r = build(level, g.a(), g.b(), random);
        if (!r.ok()) {
            STATS[3]++;
            // This substring occurs only in the low-ceiling failure message that build returns for
            // the main strand.
            if (r.message().contains("天井")) STATS[4]++;
            LAST_FAIL = r.message();
        }
        if (r.ok()) {
            STATS[5]++;
            // GROWN keeps the 64 most recent gaps, dropping the oldest first.
            GROWN.add(g);
            if (GROWN.size() > 64) {
                GROWN.remove(0);
            }
            }
            return r.ok();
        } finally {
            long dt = System.nanoTime() - t0;
            NANOS[0] += dt;
            NANOS[1] = Math.max(NANOS[1], dt);
        }
    }

    /**
     * Indexes: 0 chance roll passed, 1 gap found outside the ward band, 2 rejected for spacing, 3
     * build failed, 4 failed on headroom, 5 grown.
     */
    public static final int[] STATS = new int[6];

    public static String LAST_FAIL = "";
    public static long CALLS;
    public static long CAVE_CALLS;
    public static int CAVE_GROWN;

    /**
     * Index 0 sums nanoseconds over all timed attempts; index 1 holds the slowest single attempt.
     */
    public static final long[] NANOS = new long[2];

    public static final List<Gap> GROWN = Collections.synchronizedList(new ArrayList<>());


    /**
     * Centre line from a to b, parameterised by t with a at 0 and b at 1; hx and hz give the
     * horizontal unit normal used to offset lanes sideways. build constructs it only for
     * horizontal spans of at least 4, so h is never zero there.
     */
    private static final class Frame {
        final Vec3 a;
        final Vec3 b;
        final double sag;
        final double hx;
        final double hz;
        Frame(Vec3 a, Vec3 b, double sag) {
            this.a = a;
            this.b = b;
            this.sag = sag;
            double dx = b.f_82479_ - a.f_82479_;
            double dz = b.f_82481_ - a.f_82481_;
            double h = Math.sqrt(dx * dx + dz * dz);
            // horizontal unit normal to the span
            this.hx = -dz / h;
            this.hz = dx / h;
        }
        double cx(double t) { return a.f_82479_ + (b.f_82479_ - a.f_82479_) * t; }
        double cz(double t) { return a.f_82481_ + (b.f_82481_ - a.f_82481_) * t; }
        /**
         * Only the sag term is clamped to t in [0,1], so for t outside that range (inside the
         * walls) the line continues straight. With sag 2, the drop at t 0.5 is 4*2*0.25 = 2
         * blocks.
         */
        double cy(double t) {
            double s = Mth.m_14008_(t, 0.0D, 1.0D);
            // parabolic sag, deepest at the middle of the span
            return a.f_82480_ + (b.f_82480_ - a.f_82480_) * t - 4.0D * sag * s * (1.0D - s);
        }
    }

    /**
     * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends; every caller
     * clamps the input to [0,1] first.
     */
    private static double smooth(double u) {
        return u * u * (3.0D - 2.0D * u);
    }

    /**
     * side and up are the sideways and vertical amplitudes of a helical orbit; pitch is blocks per
     * turn and hand is ±1 for its direction. extraSag adds a sine droop, and the knot values
     * ripple the radius with two wavelengths and phases.
     */
    private record Shape(double side, double up, double pitch, double hand, double phase,
                         double extraSag, double knotAmp,
                         double knot1, double k1phase, double knot2, double k2phase) {
    }

    /**
     * Parallel arrays with one entry per sample along t; tx, ty and tz hold the unit tangent. lane
     * is the sideways offset and base the nominal radius.
     */
    private record Strand(double[] x, double[] y, double[] z, double[] r,
                          double[] tx, double[] ty, double[] tz, double[] t,
                          boolean walkable,
                          double lane, double base) {
    }

    /**
     * Lane count grows with span; for example span 15 gives 2 and span 30 gives 4.
     */
    public static int walkCountFor(double span) {
        if (span < 12.0D) return 1;
        if (span < 20.0D) return 2;
        if (span < 30.0D) return 3;
        return 4;
    }


    public static Result build(ServerLevel level, BlockPos from, BlockPos to, RandomSource random) {
        double sx = from.m_123341_() + 0.5D;
        double sz = from.m_123343_() + 0.5D;
        double ex = to.m_123341_() + 0.5D;
        double ez = to.m_123343_() + 0.5D;
        // span is horizontal distance only, while baseLen below is the 3D distance including any
        // height difference between the walls.
        double span = Math.sqrt((ex - sx) * (ex - sx) + (ez - sz) * (ez - sz));
        if (span < 4.0D) return Result.fail("短すぎる " + span);
        Vec3 a = Vec3.m_82512_(from);
        Vec3 b = Vec3.m_82512_(to);
        double baseLen = a.m_82554_(b);

        // Sag is 5 to 11 percent of span; for span 20 that is 1.0 to 2.2 blocks.
        Frame frame = new Frame(a, b, span * Mth.m_14139_(random.m_188500_(), 0.05D, 0.11D));
        // how far the strands reach into the walls, as a fraction of the span
        double embed = 1.6D / baseLen;
        double pitch = Mth.m_14139_(random.m_188500_(), 10.0D, 17.0D);
        double tops = Mth.m_14139_(random.m_188500_(), 0.35D, 0.5D);
        double hand = random.m_188499_() ? 1.0D : -1.0D;

        int count = walkCountFor(span);
        // With an odd count the middle lane is main; with an even count one of the two central
        // lanes is picked, for example 1 or 2 when count is 4.
        int mainIndex = count % 2 == 1 ? count / 2 : count / 2 - random.m_188503_(2);
        double[] radius = new double[count];
        // For span 20 this is 1.3 plus up to 0.15, then clamped to [1.0, 1.5]; side strands are
        // capped 0.1 below the main strand.
        double maxR = 1.0D + 0.015D * span + random.m_188500_() * 0.15D;
        maxR = Mth.m_14008_(maxR, 1.0D, 1.5D);
        for (int i = 0; i < count; i++) {
            radius[i] = i == mainIndex ? maxR
                    : Math.min(maxR - 0.1D, Mth.m_14139_(random.m_188500_(), 0.7D, 1.2D));
        }
        double[] offset = new double[count];
        for (int i = 1; i < count; i++) {
            // Neighbouring lanes are separated by both radii, each padded by the 0.35 used when
            // filling cells, plus a 2.1 gap. Radii 1.2 and 0.9 give 1.55 + 1.25 + 2.1 = 4.9.
            offset[i] = offset[i - 1] + (radius[i - 1] + 0.35D) + (radius[i] + 0.35D) + 1.0D + 1.1D;
        }
        double center = (offset[0] + offset[count - 1]) / 2.0D;
        for (int i = 0; i < count; i++) {
            offset[i] -= center;
        }
        boolean[] top = new boolean[count];
        for (int i = 0; i < count; i++) {
            // The main lane is always kept; other lanes must find air at their centred position.
            top[i] = i == mainIndex || laneClear(level, frame, offset[i], radius[i]);
        }
        // re-pack the remaining lanes side by side and center them again
        double offAcc = 0.0D;
        int prev = -1;
        double start0 = 0.0D;
        // The first kept lane sits at 0, so lc is half the packed width; dropped lanes keep stale
        // offsets but are skipped below.
        for (int i = 0; i < count; i++) {
            if (top[i]) {
                if (prev >= 0) offAcc += radius[prev] + 0.35D + (radius[i] + 0.35D) + 1.0D + 1.1D;
                else start0 = offAcc;
                offset[i] = offAcc;
                prev = i;
            }
        }
        double lc = (start0 + offAcc) / 2.0D;
        for (int i = 0; i < count; i++) {
            offset[i] -= lc;
        }
        List<Strand> strands = new ArrayList<>();
        int thin = 0;
        int defl = 0;
        int skip = 0;
        for (int i = 0; i < count; i++) {
            // Kept side lanes are tested again because re-packing moved them.
            if (!top[i] || (i != mainIndex && !laneClear(level, frame, offset[i], radius[i]))) {
                skip++;
                continue;
            }
            // A phase of PI*i puts neighbouring strands half a turn apart; strands of radius 0.8
            // or more get the larger knot amplitude.
            Shape sh = new Shape(0.55D, tops, pitch, hand,
                    Math.PI * i + random.m_188500_() * 0.6D,
                    0.0D,
                    radius[i] >= 0.8D ? 0.25D : 0.15D, Mth.m_14139_(random.m_188500_(), 5.0D, 9.0D),
                    random.m_188500_() * Math.PI * 2.0D, Mth.m_14139_(random.m_188500_(), 2.5D, 4.0D),
                    random.m_188500_() * Math.PI * 2.0D);
            Strand s = strand(frame, baseLen, embed, radius[i], offset[i], sh, true);
            // When the ceiling is too close, the radius shrinks by the overlap. A side strand left
            // under 0.7 is dropped without counting in skip; a main strand left that thin fails
            // the whole build.
            double shrink = headroomShrink(level, s, baseLen);
            if (shrink > 0.0D) {
                defl++;
                double nr = radius[i] - shrink;
                if (nr < 0.7D) {
                    if (i == mainIndex) return Result.fail("天井が低い(主の撚り糸の上に 2 マス空かない) " + lastCeiling);
                    continue;
                }
                s = strand(frame, baseLen, embed, nr, offset[i], sh, true);
            }
            // Shrinking can push a strand below the walkable radius of 0.8, which makes it thin.
            if (!s.walkable()) thin++;
            strands.add(s);
        }
        // one thin drooping strand hanging below the others
        double dipFar = Math.min(4.5D, 0.12D * span);
        double farWidth = count > 1 ? offset[count - 1] - offset[0] : 2.0D;
        strands.add(strand(frame, baseLen, embed, 0.5D, (random.m_188500_() - 0.5D) * farWidth,
                new Shape(0.4D, 0.4D, pitch * 0.8D, -hand,
                        random.m_188500_() * Math.PI * 2.0D,
                        dipFar + maxR,
                        0.1D, 4.0D, random.m_188500_() * Math.PI * 2.0D, 2.5D, 0.0D),
                false));

        // Maps each packed block position to the axis of the first strand sample that claimed it;
        // later claims on the same cell are ignored.
        Long2ObjectMap<Direction.Axis> cells = new Long2ObjectOpenHashMap<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Strand s : strands) {
            for (int i = 0; i < s.x().length; i++) {
                // Each sample fills the blocks whose centres lie within its radius plus 0.35.
                double rr = s.r()[i] + 0.35D;
                double rr2 = rr * rr;
                int reach = (int) Math.ceil(rr);
                int cx = Mth.m_14107_(s.x()[i]);
                int cy = Mth.m_14107_(s.y()[i]);
                int cz = Mth.m_14107_(s.z()[i]);
                // Only samples within half the embed fraction of either end may replace solid
                // embeddable blocks. Elsewhere only air-like blocks and leaves are filled.
                boolean nearEnd = s.t()[i] < embed * 0.5 || s.t()[i] > 1.0D - embed * 0.5;
                Direction.Axis ax = axisOf(s.tx()[i], s.ty()[i], s.tz()[i]);
                for (int dx = -reach; dx <= reach; dx++) {
                    for (int dy = -reach; dy <= reach; dy++) {
                        for (int dz = -reach; dz <= reach; dz++) {
                            double ox = cx + dx + 0.5D - s.x()[i];
                            double oy = cy + dy + 0.5D - s.y()[i];
                            double oz = cz + dz + 0.5D - s.z()[i];
                            if (ox * ox + oy * oy + oz * oz > rr2) continue;
                            p.m_122178_(cx + dx, cy + dy, cz + dz);
                            long key = p.m_121878_();
                            if (cells.containsKey(key)) continue;
                            if (!isAirLike(level, p)) {
                                boolean soft = level.m_8055_(p).m_60734_() instanceof LeavesBlock;
                                if (!soft && !(nearEnd && isEmbeddable(level, p))) continue;
                            }
                            cells.put(key, ax);
                        }
                    }
                }
            }
        }
        // At least two cells per block of span are required; for example span 10 needs 20.
        if (cells.size() < span * 2.0D) return Result.fail("芯が置けない(塞がっている) " + cells.size());

        // short hanging tufts below random points of the strands
        LongOpenHashSet anchors = new LongOpenHashSet();
        // Span 18 gives round(3.6) = 4 tufts, plus 0 or 1 more.
        int anchorN = (int) Math.round(span / 5.0D) + random.m_188503_(2);
        for (int n = 0; n < anchorN; n++) {
            double t = 0.1D + random.m_188500_() * 0.8D;
            Strand s = strands.get(random.m_188503_(strands.size()));
            // Samples cover t from -embed to 1+embed, so the sample index is (t+embed)/(1+2*embed)
            // of the last index.
            int i = Mth.m_14045_(
                    (int) Math.round((t + embed) / (1.0D + 2.0D * embed) * (s.x().length - 1)),
                    0, s.x().length - 1);
            int bx = Mth.m_14107_(s.x()[i] + (random.m_188500_() - 0.5D) * s.r()[i]);
            int bz = Mth.m_14107_(s.z()[i] + (random.m_188500_() - 0.5D) * s.r()[i]);
            int py = Mth.m_14107_(s.y()[i]);
            // Descends through the strand's own cells to its underside, at most 4 blocks below the
            // sample centre.
            while (cells.containsKey(BlockPos.m_121882_(bx, py - 1, bz)) && py > s.y()[i] - 4.0D) {
                py--;
            }
            // depth starts between 2 and 6. air counts free, non-cell blocks below, up to depth+2,
            // and depth is trimmed so two of them stay clear under the tip. Depth 5 with air 4
            // becomes 2; air under 3 places nothing.
            int depth = 2 + random.m_188503_(5);
            int air = 0;
            while (air < depth + 2 && isAirLike(level, p.m_122178_(bx, py - 1 - air, bz))
                    && !cells.containsKey(p.m_121878_())) air++;
            depth = Math.min(depth, air - 2);
            for (int d = 1; d <= depth; d++) {
                cells.put(BlockPos.m_121882_(bx, py - d, bz), Direction.Axis.Y);
            }
            // The lowest tuft block is recorded so decorateCell leaves that spot free of plants.
            if (depth > 0) anchors.add(BlockPos.m_121882_(bx, py - depth, bz));
        }

        // The span is recorded before placement is queued, so later spacing checks already see it.
        VineSpanRecord.get(level).add(from, to);
        // The span counts as a cave when the block 3 above the centre of the span is loaded and
        // cannot see the sky; an unloaded chunk counts as open.
        BlockPos mid = BlockPos.m_274561_(frame.cx(0.5D), frame.cy(0.5D) + 3.0D, frame.cz(0.5D));
        boolean cave = ChunkEdgeGuard.isLoaded(level, mid) && !level.m_45527_(mid);
        long[] list = cells.keySet().toLongArray();
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        // place cells in order along the span, starting at the first wall
        VineSpanPlacer.enqueue(level, Arrays.stream(list).boxed()
                .sorted(Comparator.comparingDouble(
                        l -> (BlockPos.m_121983_(l) - from.m_123341_()) * dx
                           + (BlockPos.m_122015_(l) - from.m_123343_()) * dz))
                .mapToLong(Long::longValue).toArray(), anchors, cave, random.m_188505_());

        int plants = 0;
        int localMax = 0;
        int walkable = 0;
        StringBuilder sb = new StringBuilder("ok 幅 ").append(String.format("%.1f", span))
                .append(" 歩ける糸 ").append(count).append(" 本の予定");
        // The trailing droop strand is skipped silently and thin strands are only listed. Each
        // walkable strand is measured by walkStep, where a value of 99 or more encodes a break as
        // 100 plus distance, so step - 100 recovers that distance. localMax also takes break
        // values.
        for (Strand s : strands) {
            if (!s.walkable()) {
                if (s != strands.get(strands.size() - 1)) {
                    sb.append(String.format(" [並び %.1f 半径 %.2f: 細い(渡れなくてよい)]", s.lane(), s.base()));
                }
                continue;
            }
            walkable++;
            int step = walkStep(frame, cells, s);
            localMax = Math.max(localMax, step);
            sb.append(String.format(" [並び %.1f 半径 %.2f: %s]", s.lane(), s.base(),
                    step >= 99 ? "途切れ(弦の " + (step - 100) + " ブロック目)" : "段差 " + step + "(弦の " + lastWorstD + " ブロック目)"));
        }
        sb.append(" 細い糸 ").append(thin).append(" 地形で落とした ").append(skip).append(" 天井で細らせた ")
                .append(defl).append(" 植物は置きながら付ける");
        return new Result(true, sb.toString(), cells.size(), strands.size(), localMax, span, walkable, thin, plants);
    }

    /**
     * Scratch values written by headroomShrink and walkStep and read right afterwards for report
     * text; every call overwrites them.
     */
    private static String lastCeiling = "";
    private static int lastWorstD;

    /**
     * Checks every other sample, skipping those within min(6, baseLen/4) blocks of either end;
     * baseLen 16 skips 4 blocks at each end. base is the block holding the strand's padded top
     * surface. The two blocks above it are probed at the centre and half a radius to each side.
     */
    private static double headroomShrink(ServerLevel level, Strand s, double baseLen) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        double worst = 0.0D;
        double margin = Math.min(6.0D, baseLen * 0.25D);
        for (int i = 0; i < s.x().length; i += 2) {
            double t = s.t()[i] * baseLen;
            if (t < margin || t > baseLen - margin) continue;
            double r = s.r()[i];
            int base = Mth.m_14107_(s.y()[i] + r + 0.35D - 0.5D);
            double sx = s.tx()[i];
            double sz = s.tz()[i];
            int top = Integer.MAX_VALUE;
            // (sz, -sx) is horizontal and perpendicular to the tangent, so the probes spread
            // across the strand.
            for (double side : new double[]{0.0, -r * 0.5, r * 0.5}) {
                int px = Mth.m_14107_(s.x()[i] + side * sz);
                int pz = Mth.m_14107_(s.z()[i] - side * sx);
                for (int y = base + 1; y <= base + 2; y++) {
                    if (ChunkEdgeGuard.isLoaded(level, p.m_122178_(px, y, pz))
                            && level.m_8055_(p).m_280555_()
                            && !level.m_8055_(p).m_204336_(ModTags.NOT_CAVE_ROOF)) {
                        top = Math.min(top, y);
                        lastCeiling = p.m_123344_() + " " + level.m_8055_(p).m_60734_().m_7705_() + " 上面 " + base;
                        break;
                    }
                }
            }
            if (top == Integer.MAX_VALUE) continue;
            // two free blocks are needed above the strand's walking surface
            int need = base + 2 + 1;
            int over = need - top;
            if (over > 0) worst = Math.max(worst, over + 0.05D);
        }
        return worst;
    }

    /**
     * Returns the number of blocks placed. Below the cell, when that block is air and not a tuft
     * tip, the hang chance is 0.6 for dense cells and 0.35 otherwise, and in caves with glow vines
     * enabled 30 percent of hangs become a glow vine column of 1 to 3. Above the cell, the roll
     * picks moss or a top plant.
     */
    static int decorateCell(ServerLevel level, long pos, LongOpenHashSet anchors, LongOpenHashSet dense,
                            boolean cave, RandomSource random) {
        var common = OvergrownVegetationConfig.COMMON;
        if (!common.spawnGrowthPlants.get()) return 0;
        boolean glow = cave && common.spawnGlowVines.get();
        boolean mossLayer = common.spawnMossLayer.get();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int placed = 0;
        int cx = BlockPos.m_121983_(pos);
        int cy = BlockPos.m_122008_(pos);
        int cz = BlockPos.m_122015_(pos);
        if (!anchors.contains(BlockPos.m_121882_(cx, cy - 1, cz))
                && level.m_8055_(p.m_122178_(cx, cy - 1, cz)).m_60795_()) {
            double hangChance = dense.contains(pos) ? 0.6D : 0.35D;
            if (random.m_188500_() < hangChance) {
                if (glow && random.m_188500_() < 0.3D) {
                    placed += placeGlowVines(level, cx, cy - 1, cz, 1 + random.m_188503_(3), random);
                } else {
                    BlockState state = CorruptionGrowth.randomHanging(random);
                    // Flag 2 sends the change to clients; plants that cannot survive at the spot
                    // are skipped.
                    if (state.m_60710_(level, p)) {
                        level.m_7731_(p, state, 2);
                        placed++;
                    }
                }
            }
        }
        if (!anchors.contains(BlockPos.m_121882_(cx, cy + 1, cz))
                && level.m_8055_(p.m_122178_(cx, cy + 1, cz)).m_60795_()) {
        double upRoll = random.m_188500_();
        // Rolls below 0.10 give moss attached to the face below it, and do nothing when moss
        // layers are off. Rolls from 0.10 to 0.13 give a top plant, and anything higher gives
        // nothing; for example 0.11 picks a top plant.
        if (mossLayer && upRoll < 0.10D) {
            BlockState state = ModBlocks.OVERGROWN_MOSS_LAYER.get().m_49966_()
                    .m_61124_(MultifaceBlock.m_153933_(Direction.DOWN), true);
            if (state.m_60710_(level, p)) {
                level.m_7731_(p, state, 2);
                placed++;
            }
        } else if (upRoll >= 0.10D && upRoll < 0.13D) {
            BlockState state = CorruptionGrowth.randomTop(random);
            if (state.m_60710_(level, p)) {
                level.m_7731_(p, state, 2);
                placed++;
            }
        }
        }
        return placed;
    }

    /**
     * Counts air downward from bottom up to maxLen, fills all but the lowest block with stem and
     * puts the tip last, with berries 11 percent of the time. With maxLen 3 and two air blocks,
     * the stem goes at bottom and the tip one below; returns the column length.
     */
    private static int placeGlowVines(ServerLevel level, int x, int bottom, int z, int maxLen,
                                      RandomSource random) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int len = 0;
        while (len < maxLen && level.m_8055_(p.m_122178_(x, bottom - len, z)).m_60795_()) {
            len++;
        }
        if (len == 0) return 0;
        BlockState stem = ModBlocks.OVERGROWN_GLOW_VINES_PLANT.get().m_49966_();
        for (int i = 0; i < len - 1; i++) {
            level.m_7731_(p.m_122178_(x, bottom - i, z), stem, 2);
        }
        BlockState tip = ModBlocks.OVERGROWN_GLOW_VINES.get().m_49966_()
                .m_61124_(OvergrownGlowVines.BERRIES, random.m_188501_() < 0.11F);
        level.m_7731_(p.m_122178_(x, bottom - len + 1, z), tip, 2);
        return len;
    }

    /**
     * Probes the middle part of the span at centre-line height and one radius above, at both
     * sideways edges of the lane; any block that is not air-like blocks the lane.
     */
    private static boolean laneClear(ServerLevel level, Frame frame, double lane, double base) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (double t = 0.3D; t <= 0.7D; t += 0.1D) {
            for (double h : new double[]{0.0D, base}) {
                for (double k : new double[]{-base, base}) {
                    p.m_122178_(Mth.m_14107_(frame.cx(t) + frame.hx * (lane + k)),
                            Mth.m_14107_(frame.cy(t) + h),
                            Mth.m_14107_(frame.cz(t) + frame.hz * (lane + k)));
                    if (!isAirLike(level, p)) return false;
                }
            }
        }
        return true;
    }

    public record Gap(BlockPos a, BlockPos b, double span) {
    }

    @Nullable
    public static Gap findGap(ServerLevel level, BlockPos origin, RandomSource random, boolean requireCorrupt) {
        if (!isWall(level, origin)) return null;
        if (requireCorrupt && !isCorrupted(level, origin)) return null;

        List<Direction> dirs = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (isAirLike(level, origin.m_121945_(d))) dirs.add(d);
        }
        if (dirs.isEmpty()) return null;
        Direction base = dirs.get(random.m_188503_(dirs.size()));
        double baseAng = Math.atan2(base.m_122431_(), base.m_122429_());

        // try straight ahead and 25 degrees to each side, prefer a span close to 18 blocks
        Gap best = null;
        for (double da : new double[]{0.0D, Math.toRadians(25.0D), Math.toRadians(-25.0D)}) {
            Gap g = march(level, origin, baseAng + da, requireCorrupt);
            if (g == null) continue;
            if (best == null || Math.abs(g.span() - 18.0D) < Math.abs(best.span() - 18.0D)) best = g;
        }
        return best;
    }

    @Nullable
    private static Gap march(ServerLevel level, BlockPos origin, double ang, boolean requireCorrupt) {
        var common = OvergrownVegetationConfig.COMMON;
        int min = common.vineSpanMinGap.get();
        int max = Math.max(min, common.vineSpanMaxGap.get());
        double dx = Math.cos(ang);
        double dz = Math.sin(ang);
        double ox = origin.m_123341_() + 0.5D;
        double oz = origin.m_123343_() + 0.5D;
        int y = origin.m_123342_() + 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos target = null;
        double gapEnd = 0.0D;
        for (double s = 1.0D; s <= max + 1.0D; s += 0.5D) {
            int bx = Mth.m_14107_(ox + dx * s);
            int bz = Mth.m_14107_(oz + dz * s);
            p.m_122178_(bx, y, bz);
            // Angled headings can floor back into the origin's own column for the first samples.
            if (bx == origin.m_123341_() && bz == origin.m_123343_()) continue;
            if (!ChunkEdgeGuard.isLoaded(level, p)) return null;
            if (!isAirLike(level, p)) {
                // Copied because p is reused.
                target = p.m_7949_();
                gapEnd = s;
                break;
            }
        }
        if (target == null) return null;
        double span = Math.sqrt(sq(target.m_123341_() - origin.m_123341_()) + sq(target.m_123343_() - origin.m_123343_()));
        if (span < min || span > max) return null;
        if (!isWall(level, target)) return null;
        if (requireCorrupt && !isCorrupted(level, target)) return null;

        // the space below the span must be open deep enough
        int clearance = 4 + (int) Math.ceil(gapEnd * 0.11D);
        double nx = -dz;
        double nz = dx;
        for (double f : new double[]{0.25D, 0.5D, 0.75D}) {
            for (int z = -2; z <= 2; z += 2) {
                int ix = Mth.m_14107_(ox + dx * gapEnd * f + nx * z);
                int iz = Mth.m_14107_(oz + dz * gapEnd * f + nz * z);
                for (int h = 1; h <= clearance; h++) {
                    p.m_122178_(ix, y - h, iz);
                    if (!isAirLike(level, p)) return null;
                }
            }
        }
        return new Gap(origin, target,
                Math.sqrt(sq(target.m_123341_() - origin.m_123341_()) + sq(target.m_123343_() - origin.m_123343_())));
    }


    /**
     * The block must be solid terrain, and at least two of the four blocks one and two above and
     * below it must be too.
     */
    static boolean isWall(ServerLevel level, BlockPos p) {
        if (!isSolidTerrain(level, p)) return false;
        int open = 0;
        for (BlockPos q : new BlockPos[]{p.m_7494_(), p.m_7495_(), p.m_6630_(2), p.m_6625_(2)}) {
            if (isSolidTerrain(level, q)) open++;
        }
        return open >= 2;
    }

    /**
     * Loaded, not air, solid, not replaceable, not tagged NOT_CAVE_ROOF, and without a block
     * entity.
     */
    private static boolean isSolidTerrain(ServerLevel level, BlockPos p) {
        if (!ChunkEdgeGuard.isLoaded(level, p)) return false;
        BlockState s = level.m_8055_(p);
        return !s.m_60795_()
                && s.m_280555_()
                && !s.m_247087_()
                && !s.m_204336_(ModTags.NOT_CAVE_ROOF)
                && !s.m_155947_();
    }

    public static boolean isCorruptedPublic(ServerLevel level, BlockPos p) {
        return isCorrupted(level, p);
    }

    /**
     * Either the block carries the corrupted tag or an overgrown layer covers it.
     */
    static boolean isCorrupted(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_204336_(ModTags.CORRUPTED) || OvergrownLayerData.isCovered(level, p);
    }


    private static Strand strand(Frame f, double baseLen, double embed, double base, double lane,
                                 Shape sh, boolean walkable) {
        // Samples every 0.3 blocks of baseLen. For baseLen 16 and embed 0.1 the step is 0.01875,
        // and 1.2/0.01875 = 64 gives 65 samples.
        double step = 0.3D / baseLen;
        int n = (int) Math.ceil((1.0D + 2.0D * embed) / step) + 1;
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = new double[n];
        double[] r = new double[n];
        double[] t = new double[n];
        for (int i = 0; i < n; i++) {
            double ti = -embed + i * step;
            double tt = ti * baseLen;
            // eFar is the distance in blocks to the nearer wall and is negative inside a wall. The
            // orbit amplitude ramps from half to full over 3 blocks, and the lane offset grows
            // from 55 to 100 percent over 4.5 blocks, so strands bunch together at the walls.
            double eFar = Math.min(ti, 1.0D - ti) * baseLen;
            double amp = 0.5D + 0.5D * smooth(Mth.m_14008_(eFar / 3.0D, 0.0D, 1.0D));
            double u = lane * (0.55D + 0.45D * smooth(Mth.m_14008_(eFar / 4.5D, 0.0D, 1.0D)));
            // One full turn of the helix per pitch blocks of travel.
            double phase = sh.phase() + sh.hand() * Math.PI * 2.0D * tt / sh.pitch();
            double tc = Mth.m_14008_(ti, 0.0D, 1.0D);
            double sway = u + sh.side() * amp * Math.sin(phase);
            x[i] = f.cx(ti) + f.hx * sway;
            y[i] = f.cy(ti) + sh.up() * amp * Math.cos(phase) - sh.extraSag() * Math.sin(Math.PI * tc);
            z[i] = f.cz(ti) + f.hz * sway;
            // strands thicken where they meet the walls
            double flare = 1.0D + 0.35D * Math.max(0.0D, 1.0D - Math.max(0.0D, eFar) / 3.0D);
            // The knot ripple fades in over 6 blocks from each wall, and the radius never drops
            // below 0.45.
            double uniform = (base + sh.knotAmp() * smooth(Mth.m_14008_(eFar / 6.0D, 0.0D, 1.0D))
                    * (0.7D * Math.sin(Math.PI * 2.0D * tt / sh.knot1() + sh.k1phase())
                    + 0.3D * Math.sin(Math.PI * 2.0D * tt / sh.knot2() + sh.k2phase()))) * flare
                    * (eFar < 0.0D ? 0.85D : 1.0D);
            r[i] = Math.max(0.45D, uniform);
            t[i] = ti;
        }
        double[] tx = new double[n];
        double[] ty = new double[n];
        double[] tz = new double[n];
        for (int i = 0; i < n; i++) {
            // Central differences, one-sided at the two ends; the length floor avoids dividing by
            // zero.
            int lo = Math.max(0, i - 1);
            int hi = Math.min(n - 1, i + 1);
            double dx = x[hi] - x[lo];
            double dy = y[hi] - y[lo];
            double dz = z[hi] - z[lo];
            double len = Math.max(1.0E-6D, Math.sqrt(dx * dx + dy * dy + dz * dz));
            tx[i] = dx / len;
            ty[i] = dy / len;
            tz[i] = dz / len;
        }
        // A strand is walkable only when asked for and its base radius is at least 0.8.
        return new Strand(x, y, z, r, tx, ty, tz, t, walkable && base >= 0.8D, lane, base);
    }

    /**
     * A tangent more than 30 degrees off horizontal (|ty| > 0.5) maps to Y; otherwise the larger
     * horizontal component picks the axis.
     */
    private static Direction.Axis axisOf(double tx, double ty, double tz) {
        double ax = Math.abs(tx);
        double ay = Math.abs(ty);
        double az = Math.abs(tz);
        if (ay > 0.5D) return Direction.Axis.Y;
        return ax >= az ? Direction.Axis.X : Direction.Axis.Z;
    }

    /**
     * Every block from 2.5 to len - 2.5 along the span, finds the highest cell with no cell above
     * it within 7 blocks of the sample height, over three columns spread sideways. Returns the
     * largest jump between consecutive surfaces and sets lastWorstD to where it happened; a
     * missing surface returns at once.
     */
    private static int walkStep(Frame f, Long2ObjectMap<Direction.Axis> cells, Strand s) {
        double len = Math.sqrt(sq(f.b.f_82479_ - f.a.f_82479_) + sq(f.b.f_82481_ - f.a.f_82481_));
        int prevY = Integer.MIN_VALUE;
        int worst = 0;
        lastWorstD = 0;
        for (double d = 2.5D; d <= len - 2.5D; d += 1.0D) {
            double t = d / len;
            int surfaceY = Integer.MIN_VALUE;
            // Maps t onto the strand's sample range, which starts at -embed, and clamps the index.
            int ti = Mth.m_14045_((int) Math.round((t - s.t()[0]) / (s.t()[s.t().length - 1] - s.t()[0]) * (s.t().length - 1)), 0, s.t().length - 1);
            for (int off = -1; off <= 1; off++) {
                int px = Mth.m_14107_(s.x()[ti] + f.hx * off);
                int pz = Mth.m_14107_(s.z()[ti] + f.hz * off);
                int py = Mth.m_14107_(s.y()[ti]);
                for (int y2 = py - 7; y2 <= py + 7; y2++) {
                    if (cells.containsKey(BlockPos.m_121882_(px, y2, pz))
                            && !cells.containsKey(BlockPos.m_121882_(px, y2 + 1, pz))) {
                        surfaceY = Math.max(surfaceY, y2);
                    }
                }
            }
            // no surface found: report the break as 100 + distance
            if (surfaceY == Integer.MIN_VALUE) return 100 + (int) d;
            if (prevY != Integer.MIN_VALUE && Math.abs(surfaceY - prevY) > worst) {
                worst = Math.abs(surfaceY - prevY);
                lastWorstD = (int) d;
            }
            prevY = surfaceY;
        }
        return worst;
    }

    /**
     * Loaded, not air, without a block entity, with a destroy time of zero or more, and holding no
     * fluid.
     */
    private static boolean isEmbeddable(ServerLevel level, BlockPos p) {
        if (!ChunkEdgeGuard.isLoaded(level, p)) return false;
        BlockState s = level.m_8055_(p);
        return !s.m_60795_() && !s.m_155947_()
                && s.m_60734_().m_155943_() >= 0.0F
                && s.m_60819_().m_76178_();
    }

    /**
     * Unloaded blocks count as solid and any fluid blocks the spot. Replaceable blocks pass.
     */
    private static boolean isAirLike(ServerLevel level, BlockPos p) {
        if (!ChunkEdgeGuard.isLoaded(level, p)) return false;
        BlockState s = level.m_8055_(p);
        if (s.m_60795_()) return true;
        if (!s.m_60819_().m_76178_()) return false;
        if (s.m_247087_()) return true;
        // this mod's own non-solid blocks may be overwritten
        return !s.m_280555_() && !s.m_155947_()
                && BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).m_135827_()
                .equals("overgrown_vegetation");
    }

    private static double sq(double v) {
        return v * v;
    }
}
