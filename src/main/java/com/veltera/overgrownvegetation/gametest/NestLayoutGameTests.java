/*
 * Game tests that call NestLayout.build at BlockPos.ZERO for seeds 0 to SAMPLES-1 and check the
 * returned Plan against NestTable.DEFAULT: block budget, required chambers, spacing, vertical
 * spread, a sloped entrance, connectivity, tunnel width, vent columns, keeping out of water, the
 * waypoint tree, dead-end rooms, rock shells and lining. No blocks are placed in the template; the
 * helper is used only to report failure or success. Most tests first copy plan.hollow into a
 * LongOpenHashSet so that each membership probe is a hash lookup rather than a list scan. Each
 * test reports the first failing seed and returns at once, so later seeds are not examined.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.nest.NestChamber;
import com.veltera.overgrownvegetation.nest.NestLayout;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, each test uses the bare "gametest_empty7" template name from its
 * annotation, without the class name in front of it.
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class NestLayoutGameTests {

    /**
     * Every per-seed test builds SAMPLES plans, so test time grows linearly with this number.
     */
    private static final int SAMPLES = 24;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(NestLayoutGameTests.class);
        }

        private Registration() {
        }
    }

    /**
     * Fails if a seed digs more cells than blockBudget or digs none at all; the size counts
     * entries in the hollow list.
     */
    @GameTest(template = "gametest_empty7")
    public static void nestStaysWithinBlockBudget(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t);
            if (plan.hollow.size() > t.blockBudget()) {
                helper.fail("種 " + seed + ": " + plan.hollow.size()
                        + " マス掘った(上限 " + t.blockBudget() + ")");
                // The return stops the seed loop so that only the first offending seed is
                // reported.
                return;
            }
            if (plan.hollow.isEmpty()) {
                helper.fail("種 " + seed + ": 1 マスも掘れていない");
                return;
            }
        }
        helper.succeed();
    }

    /** 必須の部屋と核はどの種でも揃う。 */
    @GameTest(template = "gametest_empty7")
    public static void nestHasItsKeyChambers(GameTestHelper helper) {
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, NestTable.DEFAULT);
            // EnumMap tallies chambers per type; merge starts a type at 1 and adds 1 for each
            // further chamber, and types that never appear read as 0 through getOrDefault.
            Map<NestChamber, Integer> count = new EnumMap<>(NestChamber.class);
            for (NestLayout.Chamber c : plan.chambers) {
                count.merge(c.type(), 1, Integer::sum);
            }
            // The vent and the queen room must each occur exactly once, a core position must be
            // set, and at least one hatchery must exist; a second vent fails just like a missing
            // one.
            if (count.getOrDefault(NestChamber.VENT, 0) != 1) {
                helper.fail("種 " + seed + ": 噴気室が " + count.getOrDefault(NestChamber.VENT, 0) + " 室");
                return;
            }
            if (count.getOrDefault(NestChamber.QUEEN, 0) != 1) {
                helper.fail("種 " + seed + ": 女王室が無い");
                return;
            }
            if (plan.corePos == null) {
                helper.fail("種 " + seed + ": 核が置かれていない");
                return;
            }
            if (count.getOrDefault(NestChamber.HATCHERY, 0) < 1) {
                helper.fail("種 " + seed + ": 孵化室が無い(亜種が解禁されなくなる)");
                return;
            }
        }
        helper.succeed();
    }

    /** 女王室以外の部屋は坑口から離れ、部屋どうしも間をあけて置かれる。 */
    @GameTest(template = "gametest_empty7")
    public static void chambersAreSpreadOut(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;
        int gap = t.chamberGap();
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t);
            for (int i = 0; i < plan.chambers.size(); i++) {
                NestLayout.Chamber a = plan.chambers.get(i);
                // The queen room is exempt from both the distance-to-mouth rule and the pairwise
                // rule, whether it is a or b.
                if (a.type() == NestChamber.QUEEN) {
                    continue;
                }

                // Only horizontal distance to the mouth counts, and there is one block of slack:
                // with a gap of 8, a chamber at dx 5, dz 5 is 7.07 away and passes, because only
                // values below 7 fail.
                double dx = a.pos().getX() - plan.mouth.getX();
                double dz = a.pos().getZ() - plan.mouth.getZ();
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                if (horizontal < gap - 1) {
                    helper.fail("種 " + seed + ": 側室が坑口から " + Math.round(horizontal)
                            + " マスしか離れていない");
                    return;
                }

                // Starting j at i+1 tests each unordered pair of chambers once.
                for (int j = i + 1; j < plan.chambers.size(); j++) {
                    NestLayout.Chamber b = plan.chambers.get(j);
                    if (b.type() == NestChamber.QUEEN) {
                        continue;
                    }

                    // Required separation is the clearance plus one plus both chamber radii; for
                    // example, clearance 2 with radii 3 and 4 gives 10, compared against
                    // NestLayout.chamberSeparation for the two centres.
                    double least = t.chamberClearance() + 1 + a.type().radius() + b.type().radius();
                    if (NestLayout.chamberSeparation(a.pos(), b.pos()) < least) {
                        helper.fail("種 " + seed + ": 側室どうしが近すぎる ("
                                + a.type().id() + " と " + b.type().id() + ")");
                        return;
                    }
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7")
    public static void nestSpreadsVertically(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t);
            // Extremes start at the opposite integer limits so that the first hollow y sets both
            // min and max.
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < plan.hollow.size(); i++) {
                int y = BlockPos.getY(plan.hollow.getLong(i));
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
            int span = max - min;
            // The dug cells must span at least 70% of shaftDepth from bottom to top; for example,
            // a depth of 40 requires a span of 28. The top may reach no higher than one block
            // above moundHeight, measured from the origin's y of 0.
            if (span < t.shaftDepth() * 0.7) {
                helper.fail("種 " + seed + ": 上下の広がりが " + span
                        + " マスしかない(主坑 " + t.shaftDepth() + ")");
                return;
            }
            if (max > t.moundHeight() + 1) {
                helper.fail("種 " + seed + ": 塚より上を掘っている (y=" + max + ")");
                return;
            }
        }
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7")
    public static void entranceIsASlopedAdit(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t);

            // Because the plan is built at the origin, the centre's coordinates are offsets from
            // the mouth point, and depth is the negated y.
            double dx = plan.centre.getX();
            double dz = plan.centre.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            int depth = -plan.centre.getY();

            if (depth <= 0) {
                helper.fail("種 " + seed + ": 巣の中心が地表のまま");
                return;
            }
            // The centre must lie sideways by at least 0.4 times its depth, so that the entrance
            // slopes instead of dropping straight down; at depth 30 it needs at least 12 blocks of
            // horizontal offset.
            if (horizontal < depth * 0.4) {
                helper.fail("種 " + seed + ": 入口が縦穴に近い(深さ " + depth
                        + " に対し横 " + Math.round(horizontal) + ")");
                return;
            }
            if (plan.mound.isEmpty()) {
                helper.fail("種 " + seed + ": 地表の塚が作られていない");
                return;
            }
        }
        helper.succeed();
    }

    /** 部屋の外の坑道には、縦に長くひと続きになった空洞が無い。 */
    @GameTest(template = "gametest_empty7")
    public static void tunnelsAreNotVertical(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t);

            Map<Long, List<Integer>> column = new HashMap<>();
            // Only hollow entries before index ventShaftFrom are examined, which leaves out the
            // vent shaft cells recorded from that index onward; min keeps the index inside the
            // list.
            int limit = Math.min(plan.hollow.size(), plan.ventShaftFrom);
            for (int i = 0; i < limit; i++) {
                long key = plan.hollow.getLong(i);
                // Cells within a chamber's radius plus 2 are skipped, so tall chambers do not
                // count as vertical tunnels.
                if (insideAnyChamber(plan, key)) {
                    continue;
                }

                // Packs x into the high 32 bits and z into the low 32 bits; masking z stops a
                // negative z from sign-extending over x, so x 1, z -1 gives 0x00000001FFFFFFFF.
                long xz = ((long) BlockPos.getX(key) << 32) ^ ((long) BlockPos.getZ(key) & 0xFFFFFFFFL);
                column.computeIfAbsent(xz, k -> new ArrayList<>()).add(BlockPos.getY(key));
            }

            int tallest = 0;
            for (List<Integer> ys : column.values()) {
                Collections.sort(ys);
                // After sorting, run grows by one for each y exactly one above the previous y, and
                // resets to 1 on a gap or a repeated y; ys 3, 4, 5, 9 gives runs 1, 2, 3, 1 and a
                // tallest of 3.
                int run = 1;
                for (int i = 1; i < ys.size(); i++) {
                    run = ys.get(i) - ys.get(i - 1) == 1 ? run + 1 : 1;
                    tallest = Math.max(tallest, run);
                }
                // Covers columns with a single cell, where the inner loop never runs, so that such
                // a column still counts as height 1.
                tallest = Math.max(tallest, Math.min(run, ys.size()));
            }
            // Any unbroken vertical stack of more than 26 non-chamber hollow cells fails the seed.
            if (tallest > 26) {
                helper.fail("種 " + seed + ": 縦にひと続きの空洞が " + tallest
                        + " マスある(縦穴になっている)");
                return;
            }
        }
        helper.succeed();
    }

    /** どの部屋も核も、最初に掘ったマスから空洞をたどって行ける。 */
    @GameTest(template = "gametest_empty7")
    public static void everyChamberIsReachable(GameTestHelper helper) {
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, NestTable.DEFAULT);
            LongOpenHashSet hollow = new LongOpenHashSet();
            for (int i = 0; i < plan.hollow.size(); i++) {
                hollow.add(plan.hollow.getLong(i));
            }

            // The flood starts from the first entry of the hollow list, so the list must not be
            // empty. The test then requires that every chamber centre, the core if present, and at
            // least one recorded opening are found.
            LongOpenHashSet seen = reachableFrom(hollow, plan.hollow.getLong(0));
            for (NestLayout.Chamber c : plan.chambers) {
                if (!seen.contains(c.pos().asLong())) {
                    helper.fail("種 " + seed + ": " + c.type().id() + " が坑道とつながっていない");
                    return;
                }
            }
            // A null core is skipped here; nestHasItsKeyChambers is the test that fails on it.
            if (plan.corePos != null && !seen.contains(plan.corePos.asLong())) {
                helper.fail("種 " + seed + ": 核が坑道とつながっていない");
                return;
            }
            if (plan.openings.isEmpty()) {
                helper.fail("種 " + seed + ": 坑口が記録されていない(外殻が入口ごと塞いでしまう)");
                return;
            }
        }
        helper.succeed();
    }

    /** 空洞の中を 6 方向に広げて、start から届くマスを集める。 */
    private static LongOpenHashSet reachableFrom(LongOpenHashSet hollow, long start) {
        // Breadth-first flood fill over the six face neighbours. Because seen.add returns true
        // only for a newly added key, each cell is queued at most once. The start is added
        // unconditionally, even if it is not in hollow.
        LongOpenHashSet seen = new LongOpenHashSet();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            long key = queue.poll();
            int x = BlockPos.getX(key);
            int y = BlockPos.getY(key);
            int z = BlockPos.getZ(key);
            // Direction.values() supplies the six unit steps, so diagonal-only contacts do not
            // connect.
            for (Direction dir : Direction.values()) {
                long side = BlockPos.asLong(x + dir.getStepX(), y + dir.getStepY(), z + dir.getStepZ());
                if (hollow.contains(side) && seen.add(side)) {
                    queue.add(side);
                }
            }
        }
        return seen;
    }

    /**
     * 部屋の外の坑道は太りすぎていない。
     *
     * <p>サンプルした空洞マスを中心に球を膨らませてみて、空洞のまま膨らみ切った
     * 半径で広さを測る。</p>
     */
    @GameTest(template = "gametest_empty7")
    public static void tunnelsDoNotOpenIntoACavern(GameTestHelper helper) {
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, NestTable.DEFAULT);
            LongOpenHashSet hollow = new LongOpenHashSet();
            for (int i = 0; i < plan.hollow.size(); i++) {
                hollow.add(plan.hollow.getLong(i));
            }

            // Samples every fifth hollow entry before the vent shaft to bound the cost of the
            // cubic ball probes.
            int limit = Math.min(plan.hollow.size(), plan.ventShaftFrom);
            int worst = 0;
            for (int i = 0; i < limit; i += 5) {
                long key = plan.hollow.getLong(i);
                // worst is updated before the chamber skip, so it also measures the interior of
                // chambers; only non-chamber cells face the stricter limit of 4.
                int r = openBallRadius(hollow, key);
                worst = Math.max(worst, r);

                if (insideAnyChamber(plan, key)) {
                    continue;
                }

                // A ball of radius 4 or more that is fully hollow around a tunnel cell means the
                // tunnel has widened into a cavern.
                if (r >= 4) {
                    helper.fail("種 " + seed + ": 部屋でないところに半径 " + r
                            + " マスの空洞がある(坑道が太りすぎ) 場所="
                            + BlockPos.getX(key) + "," + BlockPos.getY(key) + "," + BlockPos.getZ(key)
                            + " " + nearestChamber(plan, key));
                    return;
                }
            }

            // 部屋どうしが密着すると一続きの大空洞になる
            if (worst >= 8) {
                // openBallRadius never returns more than 8, so this fires only when some sampled
                // cell sits in a fully hollow ball of radius 8.
                helper.fail("種 " + seed + ": 半径 " + worst + " マスの空洞がある"
                        + "(部屋と坑道が貫通してひと続きになっている)");
                return;
            }
        }
        helper.succeed();
    }

    /** 失敗時に手掛かりが要るのでどの部屋に最も近いか。 */
    private static String nearestChamber(NestLayout.Plan plan, long key) {
        String best = "側室なし";
        double bestD = Double.MAX_VALUE;
        for (NestLayout.Chamber c : plan.chambers) {
            double dx = BlockPos.getX(key) - c.pos().getX();
            double dy = BlockPos.getY(key) - c.pos().getY();
            double dz = BlockPos.getZ(key) - c.pos().getZ();
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d < bestD) {
                bestD = d;
                best = c.type().id() + "(半径 " + c.radius() + ")まで " + Math.round(d);
            }
        }
        return best;
    }

    /** その点のまわりにどこまで広く空洞が広がるか(半径) */
    private static int openBallRadius(LongOpenHashSet hollow, long key) {
        int x = BlockPos.getX(key);
        int y = BlockPos.getY(key);
        int z = BlockPos.getZ(key);
        // Radius 1 already tests 7 cells (the centre and its six face neighbours). The result is
        // the largest fully hollow radius, capped at 8, and is 0 when a face neighbour is solid.
        for (int r = 1; r <= 8; r++) {
            // Each radius re-checks the whole ball, so a cell deep in a large chamber costs up to
            // eight nested scans.
            if (!ballIsHollow(hollow, x, y, z, r)) {
                return r - 1;
            }
        }
        return 8;
    }

    /**
     * Checks every integer offset whose squared length is at most r squared: radius 1 covers 7
     * cells and radius 2 covers 33. It returns false at the first cell missing from hollow.
     */
    private static boolean ballIsHollow(LongOpenHashSet hollow, int x, int y, int z, int r) {
        int rr = r * r;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= rr
                            && !hollow.contains(BlockPos.asLong(x + dx, y + dy, z + dz))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** 地表の高さを渡すと、噴出孔の柱は地面の 5 マス上まで積まれ、空洞とは重ならない。 */
    @GameTest(template = "gametest_empty7")
    public static void ventShaftsReachTheGivenSurface(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;
        // Flat ground at y 20 everywhere, so every surface vent must reach at least y 25.
        int rise = 20;
        for (int seed = 0; seed < SAMPLES; seed++) {
            // This overload of build takes a surface-height function of x and z, which here
            // ignores its arguments.
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t, (x, z) -> rise);

            if (plan.surfaceVents.isEmpty()) {
                helper.fail("種 " + seed + ": 地表の噴出口が 1 つも無い");
                return;
            }

            for (BlockPos vent : plan.surfaceVents) {
                if (vent.getY() < rise + 5) {
                    helper.fail("種 " + seed + ": 噴出孔の柱が y=" + vent.getY()
                            + " で止まっている(地面 y=" + rise + " の 5 マス上まで伸ばすはず)");
                    return;
                }
            }

            if (plan.ventColumn.isEmpty()) {
                helper.fail("種 " + seed + ": 噴出孔の柱が 1 マスも積まれていない");
                return;
            }

            // 柱が空洞と重なっていたら中が空洞の煙突に戻っている
            LongOpenHashSet hollow = new LongOpenHashSet();
            for (int i = 0; i < plan.hollow.size(); i++) {
                hollow.add(plan.hollow.getLong(i));
            }
            // Any vent column cell that is also listed as hollow fails the seed.
            for (int i = 0; i < plan.ventColumn.size(); i++) {
                if (hollow.contains(plan.ventColumn.getLong(i))) {
                    helper.fail("種 " + seed + ": 噴出孔の柱が空洞と重なっている"
                            + "(中が空洞の煙突に戻っている)");
                    return;
                }
            }
        }
        helper.succeed();
    }

    /** 巣は湖の底より上を掘らず、湖の中に部屋を置かない。 */
    @GameTest(template = "gametest_empty7")
    public static void nestDoesNotDigIntoWater(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;

        // x が lakeFrom 以上の所にだけ深い湖があるという地形
        int lakeFrom = 6;
        // seabedAt returns -20 for x of 6 or more and 0 elsewhere, while the surface is 0
        // everywhere.
        int seabed = -20;
        NestLayout.Terrain terrain = new NestLayout.Terrain() {
            @Override
            public int surfaceAt(int x, int z) {
                return 0;
            }

            @Override
            public int seabedAt(int x, int z) {
                return x >= lakeFrom ? seabed : 0;
            }
        };

        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t, terrain);

            for (int i = 0; i < plan.hollow.size(); i++) {
                long key = plan.hollow.getLong(i);
                // Keeps a margin of three blocks below the seabed: at x of 6 or more, a hollow
                // cell at y -22 fails and one at y -23 passes.
                if (BlockPos.getX(key) >= lakeFrom && BlockPos.getY(key) > seabed - 3) {
                    helper.fail("種 " + seed + ": 湖の中を掘っている ("
                            + BlockPos.getX(key) + "," + BlockPos.getY(key) + "," + BlockPos.getZ(key) + ")");
                    return;
                }
            }

            for (NestLayout.Chamber c : plan.chambers) {
                // Only chamber centres are checked here; the cells of their bodies are already
                // covered by the hollow loop above.
                if (c.pos().getX() >= lakeFrom && c.pos().getY() > seabed - 3) {
                    helper.fail("種 " + seed + ": 湖の中に " + c.type().id() + " を置いている");
                    return;
                }
            }
        }
        helper.succeed();
    }

    /** どの道しるべのまわりにも 2×2×2 の空洞(8 通りの置き方のどれか)がある。 */
    @GameTest(template = "gametest_empty7")
    public static void arboraFitsThroughEveryPassage(GameTestHelper helper) {
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, NestTable.DEFAULT);

            LongOpenHashSet hollow = new LongOpenHashSet();
            for (int i = 0; i < plan.hollow.size(); i++) {
                hollow.add(plan.hollow.getLong(i));
            }

            for (int i = 0; i < plan.route.size(); i++) {
                BlockPos way = plan.route.get(i);
                if (!roomFor2x2x2(hollow, way)) {
                    helper.fail("種 " + seed + ": 道しるべ " + i + " " + way
                            + " のまわりが細すぎてアルボラが通れない");
                    return;
                }
            }
        }
        helper.succeed();
    }

    /**
     * Tries the eight 2×2×2 cubes that contain the given cell, choosing each lower corner offset
     * from -1 or 0 on each axis. For a cell at x 5, offset -1 covers x 4 to 5 and offset 0 covers
     * x 5 to 6. It returns true for the first cube that is fully hollow.
     */
    private static boolean roomFor2x2x2(LongOpenHashSet hollow, BlockPos at) {
        for (int ox = -1; ox <= 0; ox++) {
            for (int oy = -1; oy <= 0; oy++) {
                for (int oz = -1; oz <= 0; oz++) {
                    boolean ok = true;
                    // The ok condition in each loop stops the scan of a cube at its first solid
                    // cell.
                    for (int dx = 0; dx < 2 && ok; dx++) {
                        for (int dy = 0; dy < 2 && ok; dy++) {
                            for (int dz = 0; dz < 2 && ok; dz++) {
                                if (!hollow.contains(BlockPos.asLong(
                                        at.getX() + ox + dx, at.getY() + oy + dy, at.getZ() + oz + dz))) {
                                    ok = false;
                                }
                            }
                        }
                    }
                    if (ok) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 道しるべは空洞の中にあり、親をたどると根(坑口)に着く木になっている。
     * 親までは 12 マス以内で、どの部屋のそばにも道しるべがある。
     */
    @GameTest(template = "gametest_empty7")
    public static void everyWaypointLeadsOutOfTheNest(GameTestHelper helper) {
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, NestTable.DEFAULT);
            // parents[i] holds the index in route of waypoint i's parent, and index 0 is the root,
            // with parent -1.
            int[] parents = plan.routeParents.toIntArray();
            if (plan.route.size() != parents.length || plan.route.isEmpty()) {
                helper.fail("種 " + seed + ": 道しるべと親の数が合わない");
                return;
            }
            if (parents[0] != -1) {
                helper.fail("種 " + seed + ": 根(坑口)の親が -1 ではない");
                return;
            }

            LongOpenHashSet hollow = new LongOpenHashSet();
            for (int i = 0; i < plan.hollow.size(); i++) {
                hollow.add(plan.hollow.getLong(i));
            }

            for (int i = 0; i < plan.route.size(); i++) {
                BlockPos way = plan.route.get(i);
                if (!hollow.contains(way.asLong())) {
                    helper.fail("種 " + seed + ": 道しるべ " + i + " " + way + " が岩の中にある");
                    return;
                }
                int parent = parents[i];
                if (i > 0) {
                    // A parent index outside the route list fails before any lookup that uses it.
                    if (parent < 0 || parent >= plan.route.size()) {
                        helper.fail("種 " + seed + ": 道しるべ " + i + " の親が無い");
                        return;
                    }
                    // Each hop to a parent may be at most 12 blocks; a step of 8 along x and 9
                    // along z is about 12.04 and fails.
                    double hop = Math.sqrt(plan.route.get(parent).distSqr(way));
                    if (hop > 12.0) {
                        helper.fail("種 " + seed + ": 道しるべ " + i + " から親まで " + Math.round(hop)
                                + " マスある(経路探索が失敗する)");
                        return;
                    }
                }

                // 輪になっていても止まるよう、たどる回数に上限をつける
                int at = i;
                int guard = 0;
                // Following parents ends on index 0 for a valid tree. A parent of -1 ends the walk
                // with at equal to -1. With parents -1, 0, 1, waypoint 2 walks 2, 1, 0 and passes;
                // a cycle runs until the guard passes route.size() and then fails because at is
                // not 0.
                while (at > 0 && guard++ <= plan.route.size()) {
                    at = parents[at];
                }
                if (at != 0) {
                    helper.fail("種 " + seed + ": 道しるべ " + i + " から坑口へたどり着けない");
                    return;
                }
            }

            for (NestLayout.Chamber c : plan.chambers) {
                boolean found = false;
                for (BlockPos way : plan.route) {
                    // A squared distance of at most 4 means some waypoint lies within 2 blocks of
                    // the chamber centre.
                    if (way.distSqr(c.pos()) <= 4.0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    helper.fail("種 " + seed + ": " + c.type().id()
                            + " に道しるべが無い(その部屋に居る個体は巣から出られない)");
                    return;
                }
            }
        }
        helper.succeed();
    }

    /** 坑道の行き止まりの先には孵化室か貯蔵室がある。 */
    @GameTest(template = "gametest_empty7")
    public static void everyTunnelEndHasAnEggOrStorageRoom(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t);
            if (plan.tunnelEnds.isEmpty()) {
                helper.fail("種 " + seed + ": 坑道の行き止まりが 1 つも記録されていない");
                return;
            }
            for (NestLayout.TunnelEnd end : plan.tunnelEnds) {
                // A null room marks a dead end where no room was placed; the failure message adds
                // chamber count, hollow size and the nearest chamber to help trace it.
                if (end.room() == null) {
                    helper.fail("種 " + seed + ": 行き止まり " + end.pos()
                            + " の先に部屋を置けなかった"
                            + " 側室 " + plan.chambers.size()
                            + " 室 掘った量 " + plan.hollow.size()
                            + " " + nearestChamber(plan, end.pos().asLong()));
                    return;
                }
                if (end.room() != NestChamber.HATCHERY && end.room() != NestChamber.STORAGE) {
                    helper.fail("種 " + seed + ": 行き止まり " + end.pos()
                            + " の先が " + end.room().id() + "(孵化室か貯蔵室のはず)");
                    return;
                }
            }
        }
        helper.succeed();
    }

    /** どの種でも、狙いの部屋数の 9 割以上が置かれる。 */
    @GameTest(template = "gametest_empty7")
    public static void nestFillsMostOfItsChambers(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;
        int worstSeed = -1;
        int worst = Integer.MAX_VALUE;
        // Unlike the other tests, this one builds every seed before judging and keeps only the
        // smallest chamber count, keeping the earliest seed on ties.
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t);
            if (plan.chambers.size() < worst) {
                worst = plan.chambers.size();
                worstSeed = seed;
            }
        }
        // The target is chamberTotal plus deadEndChambers plus one; for a target of 20, the worst
        // seed needs at least 18 chambers.
        int want = t.chamberTotal() + t.deadEndChambers() + 1;
        if (worst < want * 0.9) {
            helper.fail("種 " + worstSeed + ": 側室が " + worst
                    + " 室しか置けていない(狙い " + want + " 室)");
            return;
        }
        helper.succeed();
    }

    /** 部屋のまわりの余地の帯は、空洞で抜けている割合が 14% 以下に収まる。 */
    @GameTest(template = "gametest_empty7")
    public static void chambersKeepTheirRockShell(GameTestHelper helper) {
        NestTable t = NestTable.DEFAULT;
        int clearance = t.chamberClearance();
        // With no clearance there is no shell band to measure, so the test passes immediately.
        if (clearance <= 0) {
            helper.succeed();
            return;
        }
        for (int seed = 0; seed < SAMPLES; seed++) {
            NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, seed, t);

            LongOpenHashSet hollow = new LongOpenHashSet();
            for (int i = 0; i < plan.hollow.size(); i++) {
                hollow.add(plan.hollow.getLong(i));
            }

            for (NestLayout.Chamber c : plan.chambers) {
                // The shell band runs from one block beyond the radius out to radius plus
                // clearance; for radius 3 and clearance 3, the cells with squared distance from 16
                // to 36 are counted.
                double inner = c.radius() + 1.0;
                double outer = c.radius() + clearance;
                int open = 0;
                int total = 0;
                int ri = (int) Math.ceil(outer);
                for (int dx = -ri; dx <= ri; dx++) {
                    for (int dy = -ri; dy <= ri; dy++) {
                        for (int dz = -ri; dz <= ri; dz++) {
                            double dd = dx * dx + dy * dy + dz * dz;
                            if (dd < inner * inner || dd > outer * outer) {
                                continue;
                            }
                            total++;
                            if (hollow.contains(BlockPos.asLong(
                                    c.pos().getX() + dx, c.pos().getY() + dy, c.pos().getZ() + dz))) {
                                open++;
                            }
                        }
                    }
                }
                // A band with no integer cells is skipped, which also avoids dividing by zero
                // below.
                if (total == 0) {
                    continue;
                }

                double share = (double) open / total;
                // More than 14% open fails; for example, 30 hollow cells out of 200 is 15%.
                if (share > 0.14) {
                    helper.fail("種 " + seed + ": " + c.type().id() + " のまわりの岩が "
                            + Math.round(share * 100.0) + "% 抜けている(坑道と合体している)");
                    return;
                }
            }
        }
        helper.succeed();
    }

    /** 部屋の半径より 2 マス外までを部屋の中とみなす。 */
    private static boolean insideAnyChamber(NestLayout.Plan plan, long key) {
        int x = BlockPos.getX(key);
        int y = BlockPos.getY(key);
        int z = BlockPos.getZ(key);
        for (NestLayout.Chamber c : plan.chambers) {
            // The chamber zone extends 2 blocks past the radius, so a chamber of radius 4 claims
            // cells up to 6 away from its centre.
            double r = c.radius() + 2;
            double dx = x - c.pos().getX();
            double dy = y - c.pos().getY();
            double dz = z - c.pos().getZ();
            if (dx * dx + dy * dy + dz * dz <= r * r) {
                return true;
            }
        }
        return false;
    }

    /** 壁と床が作られていて、どちらも空洞のマスと重ならない。 */
    @GameTest(template = "gametest_empty7")
    public static void liningWrapsEveryHollow(GameTestHelper helper) {
        // Runs one fixed seed rather than the SAMPLES loop. Wall and floor cells must both exist
        // and must never coincide with a hollow cell.
        NestLayout.Plan plan = NestLayout.build(BlockPos.ZERO, 12345L, NestTable.DEFAULT);
        if (plan.lining.isEmpty()) {
            helper.fail("壁が 1 マスも作られていない");
            return;
        }

        LongOpenHashSet hollow = new LongOpenHashSet();
        for (int i = 0; i < plan.hollow.size(); i++) {
            hollow.add(plan.hollow.getLong(i));
        }

        for (int i = 0; i < plan.lining.size(); i++) {
            if (hollow.contains(plan.lining.getLong(i))) {
                helper.fail("壁と空洞が同じマスを指している");
                return;
            }
        }
        for (int i = 0; i < plan.liningFloor.size(); i++) {
            if (hollow.contains(plan.liningFloor.getLong(i))) {
                helper.fail("床と空洞が同じマスを指している");
                return;
            }
        }

        // This emptiness check comes after the overlap loops, so an empty floor list fails here
        // rather than passing unnoticed.
        if (plan.liningFloor.isEmpty()) {
            helper.fail("床が 1 マスも見つかっていない(草が生えなくなる)");
            return;
        }

        helper.succeed();
    }

    private NestLayoutGameTests() {
    }
}
