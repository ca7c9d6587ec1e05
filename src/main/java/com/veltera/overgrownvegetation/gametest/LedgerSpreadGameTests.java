/*
 * Game tests for the ledger spread rules. The first group checks pure math against the Java
 * defaults in SpreadTable, PhaseTable and ClimaxTable: touch-based chances, seeded rolls, climax
 * timing, surface patch noise and phase thresholds. The next group checks that the bundled design
 * JSON agrees with those defaults and that device range guarding works. The world-batch tests use
 * a live ServerLevel and its PhaseData; they pick distant chunk coordinates from a per-run salt
 * and a shared counter. A small set-plus-frontier simulation produces a mean overgrown area per
 * step, which the phase test integrates into points.
 */
package com.veltera.overgrownvegetation.gametest;

import com.google.gson.Gson;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corruption.LedgerSpreadMath;
import com.veltera.overgrownvegetation.corruption.LedgerSpreadTestHooks;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.data.SpreadTable;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class LedgerSpreadGameTests {

    /**
     * Tests tagged with this batch run against the real level and share its PhaseData rather than
     * working on detached values.
     */
    private static final String WORLD_BATCH = "ledger_spread_world";
    /**
     * One in-game day in ticks; with the default 6,000-tick interval this gives 4 spread periods
     * per day.
     */
    private static final long DAY = 24_000;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(LedgerSpreadGameTests.class);
        }

        private Registration() {
        }
    }

    /**
     * Random value in [0, 2^20) fixed for the JVM run; it shifts the chunk coordinates used by the
     * world tests from one run to the next.
     */
    private static final int RUN_SALT = new Random().nextInt(1 << 20);
    /**
     * Shared counter used by freshCenter and the catch-up test so that each call within a run gets
     * distinct coordinates.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();


    /**
     * The default chance is 0.25 per touching face, and periodOf behaves like floor division:
     * 5,999/6,000 gives 0, 6,000 gives 1 and 24,000 gives 4.
     */
    @GameTest(template = "gametest_empty7")
    public static void chanceGrowsWithTouchingFaces(GameTestHelper helper) {
        int interval = SpreadTable.DEFAULT.intervalTicks();
        expectInt(helper, interval, 6_000, "判定の間隔(5 分)");
        double[] c = SpreadTable.DEFAULT.chanceByContacts();
        expect(helper, LedgerSpreadMath.chanceFor(1, c), 0.25, "1 面");
        expect(helper, LedgerSpreadMath.chanceFor(2, c), 0.50, "2 面");
        expect(helper, LedgerSpreadMath.chanceFor(3, c), 0.75, "3 面");
        expect(helper, LedgerSpreadMath.chanceFor(4, c), 1.00, "4 面");
        expect(helper, LedgerSpreadMath.chanceFor(0, c), 0.0, "接していない(斜めだけ)");
        expect(helper, LedgerSpreadMath.periodOf(interval - 1, interval), 0.0, "最初の区切りの最後の tick");
        expect(helper, LedgerSpreadMath.periodOf(interval, interval), 1.0, "6000 tick で次の回");
        expect(helper, LedgerSpreadMath.periodOf(DAY, interval), 4.0, "1 日で 4 回");
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7")
    public static void rollFollowsTheChances(GameTestHelper helper) {
        double[] c = SpreadTable.DEFAULT.chanceByContacts();
        int each = 20_000;
        int[] contacts = new int[each * 3 + 2000 + 2000];
        boolean[] excluded = new boolean[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            // Index 0..19,999 maps to 1 contact, 20,000..39,999 to 2, 40,000..59,999 to 3, and
            // everything after that to 4.
            contacts[i] = i < each ? 1 : i < each * 2 ? 2 : i < each * 3 ? 3 : 4;
            // Only the last 2,000 entries (index 62,000 and up) are excluded, so a chance of 1.0
            // alone cannot pick them.
            excluded[i] = i >= each * 3 + 2000;
        }

        int[] chosen = LedgerSpreadMath.roll(contacts, excluded, c, RandomSource.create(2026));
        // Indexed directly by contact count; slot 0 stays unused.
        int[] picked = new int[5];
        int excludedPicked = 0;
        for (int i : chosen) {
            if (excluded[i]) {
                excludedPicked++;
            } else {
                picked[contacts[i]]++;
            }
        }
        for (int k = 1; k <= 3; k++) {
            double share = (double) picked[k] / each;
            // The allowed band is 0.015 around 0.25·k, e.g. a share between 0.485 and 0.515 for k
            // = 2, which is several binomial standard deviations wide at n = 20,000.
            expectTrue(helper, Math.abs(share - 0.25 * k) < 0.015,
                    k + " 面の選ばれた割合 " + share + "(期待 " + 0.25 * k + ")");
        }
        expectInt(helper, picked[4], 2000, "4 面は全部選ばれる");
        expectInt(helper, excludedPicked, 0, "除いたチャンクが選ばれた");

        // The same seed must give an identical index array, so roll's output depends only on its
        // inputs and the RandomSource.
        int[] again = LedgerSpreadMath.roll(contacts, excluded, c, RandomSource.create(2026));
        expectTrue(helper, Arrays.equals(chosen, again), "同じ乱数の種で結果が変わった");
        helper.succeed();
    }


    @GameTest(template = "gametest_empty7")
    public static void climaxWaitsFourteenDaysAfterSubtractingDaysToPhase5(GameTestHelper helper) {
        long minAge = ClimaxTable.DEFAULT.minAgeTicks();
        expect(helper, minAge, 336_000.0, "齢のしきい値は 14 日");
        expectInt(helper, ClimaxTable.DEFAULT.minPhase(), 5, "極相化はフェーズ 5 から");

        // Phase 1 begins at day 3 (72,000) and phase 5 at day 23 (552,000); the oldest chunk
        // became overgrown exactly at phase 1.
        long phase1 = 72_000;
        long phase5 = 552_000;
        long oldest = 72_000;
        // Together, these checks require climax to happen at phase5 + minAge + (overgrownAt −
        // phase1). For the oldest chunk that is 888,000, and one tick earlier must still fail.
        expectTrue(helper, !LedgerSpreadMath.climaxAgeReached(oldest, phase5, minAge, phase1, phase5),
                "F5 になった瞬間に古いチャンクが極相になった");
        expectTrue(helper, !LedgerSpreadMath.climaxAgeReached(oldest, phase5 + 336_000 - 1, minAge, phase1, phase5),
                "F5 の 14 日後より前に極相になった");
        expectTrue(helper, LedgerSpreadMath.climaxAgeReached(oldest, phase5 + 336_000, minAge, phase1, phase5),
                "いちばん古いチャンクが F5 の 14 日後に極相にならない");

        // This chunk was overgrown 240,000 ticks (10 days) after phase 1, so its climax must move
        // 240,000 ticks later, to phase5 + 576,000.
        long younger = phase1 + 240_000;
        expectTrue(helper, !LedgerSpreadMath.climaxAgeReached(younger, phase5 + 336_000, minAge, phase1, phase5),
                "10 日遅く過繁茂になったチャンクまで同時に極相になった");
        expectTrue(helper, LedgerSpreadMath.climaxAgeReached(younger, phase5 + 576_000, minAge, phase1, phase5),
                "10 日遅く過繁茂になったチャンクが 10 日遅れで極相にならない");
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7")
    public static void surfacePatchCoversTheChosenShare(GameTestHelper helper) {
        double coverage = SpreadTable.DEFAULT.surfaceCoverage();
        double threshold = LedgerSpreadMath.noiseThreshold(coverage);
        double cell = SpreadTable.DEFAULT.patchSize();
        int painted = 0;
        int total = 0;
        double maxStep = 0.0;
        // Samples every second block over a 600×600 area (300×300 = 90,000 samples) with seed
        // 2026.
        for (int x = -300; x < 300; x += 2) {
            for (int z = -300; z < 300; z += 2) {
                double v = LedgerSpreadMath.patch(2026, x, z, cell);
                if (v < threshold) {
                    painted++;
                }
                total++;
                // Compares each sample with the block at x+1; a difference below 0.5 means the
                // noise changes smoothly between adjacent columns.
                maxStep = Math.max(maxStep, Math.abs(v - LedgerSpreadMath.patch(2026, x + 1, z, cell)));
            }
        }
        double share = (double) painted / total;
        // The share of samples below noiseThreshold(coverage) must land within 0.05 of the
        // configured coverage.
        expectTrue(helper, Math.abs(share - coverage) < 0.05, "塗った割合 " + share + "(期待 " + coverage + ")");
        expectTrue(helper, maxStep < 0.5, "隣の列で模様が飛んでいる(最大の差 " + maxStep + ")");
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 400)
    public static void phaseThresholdsMatchTheDaySchedule(GameTestHelper helper) {
        PhaseTable t = PhaseTable.DEFAULT;
        // days[n] is the number of days needed to go from phase n−1 to phase n; entries 2..10 add
        // up to 90 days, which matches the simulated length.
        int[] days = {0, 0, 5, 5, 5, 5, 20, 20, 10, 10, 10};
        int interval = SpreadTable.DEFAULT.intervalTicks();
        // 24,000 / 6,000 = 4 steps per day, so the simulation runs for 360 steps and area has 361
        // entries.
        int stepsPerDay = (int) (DAY / interval);
        double[] area = meanArea(6, 90 * stepsPerDay, SpreadTable.DEFAULT.chanceByContacts());
        // The simulated mean must be within 8% of 4,956 at day 20 (step 80) and 18,094 at day 40
        // (step 160).
        expectTrue(helper, Math.abs(area[20 * stepsPerDay] - 4956.0) / 4956.0 < 0.08,
                "20 日目の過繁茂 " + area[20 * stepsPerDay] + "(見積もり 4956)");
        expectTrue(helper, Math.abs(area[40 * stepsPerDay] - 18094.0) / 18094.0 < 0.08,
                "40 日目の過繁茂 " + area[40 * stepsPerDay] + "(見積もり 18094)");

        int start = 0;
        for (int n = 2; n <= 10; n++) {
            int end = start + days[n];
            double modelled = 0.0;
            // For each step in this phase's day range, adds one interval's worth of points at the
            // current chunk count, plus the per-chunk bonus for chunks that became overgrown
            // during that step.
            for (int s = start * stepsPerDay; s < end * stepsPerDay; s++) {
                modelled += interval * t.pointsPerTickWithChunks((long) area[s])
                        + t.pointsPerOvergrownChunk() * (area[s + 1] - area[s]);
            }
            long need = t.pointsToAdvance(n);
            // Long.MAX_VALUE from pointsToAdvance stands for no automatic advance.
            expectTrue(helper, need != Long.MAX_VALUE, "フェーズ " + n + " へ自動で上がらない");
            // The stored threshold must be within 4% of the points the simulated spread would earn
            // over the scheduled days.
            expectTrue(helper, Math.abs(need - modelled) / modelled < 0.04,
                    "フェーズ " + n + " のしきい値 " + need + " が台帳の広がりからの計算 "
                            + Math.round(modelled) + " と合わない");
            start = end;
        }

        PhaseTable bundled;
        try (InputStream in = LedgerSpreadGameTests.class
                .getResourceAsStream("/overgrown_vegetation/design/phases.json")) {
            // getResourceAsStream returns null when the resource is not on the classpath.
            if (in == null) {
                helper.fail("design/phases.json が同梱されていない");
                return;
            }
            bundled = PhaseTable.fromJson(new Gson()
                    .fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), PhaseTable.Json.class));
        } catch (Exception e) {
            helper.fail("design/phases.json が読めない: " + e);
            return;
        }
        // The thresholds in the bundled file must equal the defaults within expect's 1e-6 relative
        // tolerance.
        for (int n = 2; n <= 10; n++) {
            expect(helper, bundled.pointsToAdvance(n), t.pointsToAdvance(n),
                    "phases.json のフェーズ " + n + " のしきい値");
        }
        helper.succeed();
    }


    @GameTest(template = "gametest_empty7")
    public static void bundledJsonMatchesDefault(GameTestHelper helper) {
        try (InputStream in = LedgerSpreadGameTests.class
                .getResourceAsStream("/overgrown_vegetation/design/spread.json")) {
            if (in == null) {
                helper.fail("design/spread.json が同梱されていない");
                return;
            }
            SpreadTable bundled = SpreadTable.fromJson(new Gson()
                    .fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), SpreadTable.Json.class));
            // Compares the describe() strings, so only the fields that describe() prints take part
            // in the check.
            if (!bundled.describe().equals(SpreadTable.DEFAULT.describe())) {
                helper.fail("spread.json が Java の既定値と違う\njson: " + bundled.describe()
                        + "\njava: " + SpreadTable.DEFAULT.describe());
                return;
            }
        } catch (Exception e) {
            helper.fail("design/spread.json が読めない: " + e);
            return;
        }
        try (InputStream in = LedgerSpreadGameTests.class
                .getResourceAsStream("/overgrown_vegetation/design/climax.json")) {
            ClimaxTable climax = ClimaxTable.fromJson(new Gson()
                    .fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), ClimaxTable.Json.class));
            // Only minPhase is compared for the climax table.
            expectInt(helper, climax.minPhase(), ClimaxTable.DEFAULT.minPhase(), "climax.json の minPhase");
        } catch (Exception e) {
            helper.fail("design/climax.json が読めない: " + e);
            return;
        }
        helper.succeed();
    }


    @GameTest(template = "gametest_empty7")
    public static void purifierRangeIsGuarded(GameTestHelper helper) {
        // A single device at block (8, 64, 8), which lies in chunk (0, 0); the later arguments are
        // chunk offsets of 2 (32 blocks) and 6 (96 blocks).
        long[] device = {BlockPos.asLong(8, 64, 8)};

        expectTrue(helper, SporeDeviceData.guards(device, 0, 0),
                "装置のあるチャンクが守られない");
        expectTrue(helper, SporeDeviceData.guards(device, 2, 0),
                "32 ブロック先のチャンクが守られない");
        expectTrue(helper, !SporeDeviceData.guards(device, 6, 0),
                "96 ブロック先のチャンクまで守られた");
        expectTrue(helper, !SporeDeviceData.guards(new long[0], 0, 0),
                "装置が無いのに守られた");
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7", batch = WORLD_BATCH)
    public static void frontierCountsEdgeContacts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PhaseData data = PhaseData.get(level);
        // Starts from a fresh location so that chunks adopted in earlier tests are not neighbours
        // and do not change the counts.
        ChunkPos c = freshCenter();
        // Adopting three chunks builds an L shape: the centre, its east neighbour and its south
        // neighbour.
        data.adoptOvergrownChunk(level, new ChunkPos(c.x, c.z));
        data.adoptOvergrownChunk(level, new ChunkPos(c.x + 1, c.z));
        data.adoptOvergrownChunk(level, new ChunkPos(c.x, c.z + 1));

        Long2IntOpenHashMap contacts = LedgerSpreadTestHooks.frontier(data);
        // (1,1) touches both (1,0) and (0,1), giving 2; (2,0) and (−1,0) each touch only one face,
        // giving 1.
        expectInt(helper, contacts.get(ChunkPos.asLong(c.x + 1, c.z + 1)), 2, "L 字の切れ込み");
        expectInt(helper, contacts.get(ChunkPos.asLong(c.x + 2, c.z)), 1, "東の端の外");
        expectInt(helper, contacts.get(ChunkPos.asLong(c.x - 1, c.z)), 1, "西の端の外");
        expectTrue(helper, !contacts.containsKey(ChunkPos.asLong(c.x, c.z)),
                "台帳にあるチャンクが縁に入った");
        // (2,1) meets (1,0) only at a corner, and a diagonal contact does not count as a touching
        // face.
        expectTrue(helper, !contacts.containsKey(ChunkPos.asLong(c.x + 2, c.z + 1)),
                "斜めにしか接していないチャンクが縁に入った");
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7", batch = WORLD_BATCH)
    public static void sleepAdvancesTheClock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PhaseData data = PhaseData.get(level);
        // Saves the skipped-sleep total so that the finally block can restore it, which keeps
        // credited sleep from leaking into later tests even when a check fails.
        long before = data.sleepSkippedTicks();
        try {
            long clock = data.clock(level.getServer());
            long credited = LedgerSpreadTestHooks.creditSleep(level, 11_000);
            expect(helper, credited, 11_000.0, "足した長さ");
            // Crediting 11,000 ticks must move PhaseData's clock forward by exactly that amount.
            expect(helper, data.clock(level.getServer()) - clock, 11_000.0, "暦の進み");
            expect(helper, LedgerSpreadTestHooks.creditSleep(level, 0), 0.0, "飛ばしていなければ足さない");
        } finally {
            data.restoreSleepSkipForTests(before);
        }
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7", batch = WORLD_BATCH, timeoutTicks = 200)
    public static void catchUpConvertsBiomeAndSurface(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // x is 40,000 + (RUN_SALT % 50,000)·4 and z is 40,000 + counter·4, so each run and each
        // call lands on a different chunk.
        ChunkPos pos = new ChunkPos(40_000 + RUN_SALT % 50_000 * 4, 40_000 + NEXT.getAndIncrement() * 4);
        // Loads the chunk first so the before-snapshot reads the generated terrain.
        level.getChunk(pos.x, pos.z);
        boolean[] before = corruptedColumns(level, pos);

        LedgerSpreadTestHooks.convertNow(level, pos);

        // Reads the biome at the surface height of the chunk's middle column.
        BlockPos middle = pos.getMiddleBlockPosition(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getMiddleBlockX(), pos.getMiddleBlockZ()));
        expectTrue(helper, ModBiomes.isFullyOvergrown(level.getBiome(middle)), "バイオームが過繁茂にならない");

        boolean[] after = corruptedColumns(level, pos);
        SpreadTable table = SpreadTable.DEFAULT;
        double threshold = LedgerSpreadMath.noiseThreshold(table.surfaceCoverage());
        int planned = 0;
        int missed = 0;
        int extra = 0;
        // Column index c encodes x = c & 15 and z = c >> 4; for example c = 37 gives x offset 5
        // and z offset 2.
        for (int c = 0; c < 256; c++) {
            boolean paint = LedgerSpreadMath.patch(level.getSeed(), pos.getMinBlockX() + (c & 15),
                    pos.getMinBlockZ() + (c >> 4), table.patchSize()) < threshold;
            if (paint) {
                planned++;
                if (!after[c]) {
                    missed++;
                }
            } else if (after[c] && !before[c]) {
                extra++;
            }
        }
        // Adds the chunk, the planned column count and the purifier state to both failure
        // messages.
        String where = "(チャンク " + pos + "・模様が塗る列 " + planned + " / 256・除去装置の圏内 "
                + SporeDeviceData.mayInhibitBlocksIn(level, pos, SporeDeviceData.Inhibit.CORRUPTION) + ")";
        expectTrue(helper, missed == 0, "模様が塗る列のうち " + missed + " 列が汚染されていない" + where);
        expectTrue(helper, extra == 0, "塗り残すはずの列が " + extra + " 列汚染された" + where);
        helper.succeed();
    }

    // A column counts as corrupted when any of its top three surface blocks carries the tag.
    private static boolean[] corruptedColumns(ServerLevel level, ChunkPos pos) {
        boolean[] out = new boolean[256];
        for (int c = 0; c < 256; c++) {
            int x = pos.getMinBlockX() + (c & 15);
            int z = pos.getMinBlockZ() + (c >> 4);
            // The heightmap value is the first free Y, so subtracting 1 gives the top surface
            // block; the loop then checks y, y−1 and y−2 and stops early once it finds a hit.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            for (int k = 0; k < 3 && !out[c]; k++) {
                out[c] = level.getBlockState(new BlockPos(x, y - k, z)).is(ModTags.CORRUPTED);
            }
        }
        return out;
    }

    // Average overgrown area per step over several seeded runs, starting from a 16x3 strip.
    private static double[] meanArea(int runs, int steps, double[] chances) {
        // Holds a running sum across runs that is divided by runs at the end, so entry s is the
        // mean area after s steps.
        double[] mean = new double[steps + 1];
        for (int run = 0; run < runs; run++) {
            RandomSource random = RandomSource.create(1000L + run);
            LongOpenHashSet over = new LongOpenHashSet();
            Long2IntOpenHashMap frontier = new Long2IntOpenHashMap();
            // The seed strip covers 16 × 3 = 48 chunks, so mean[0] is 48.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 3; z++) {
                    markForSimulation(over, frontier, ChunkPos.asLong(x, z));
                }
            }
            mean[0] += over.size();
            for (int s = 1; s <= steps; s++) {
                // Copies the frontier into parallel arrays before rolling, because
                // markForSimulation changes the map and the indices returned by roll must refer to
                // a stable order.
                long[] keys = new long[frontier.size()];
                int[] counts = new int[frontier.size()];
                int i = 0;
                for (Long2IntMap.Entry e : Long2IntMaps.fastIterable(frontier)) {
                    keys[i] = e.getLongKey();
                    counts[i] = e.getIntValue();
                    i++;
                }
                // A null exclusion array means every frontier chunk is eligible.
                for (int index : LedgerSpreadMath.roll(counts, null, chances, random)) {
                    markForSimulation(over, frontier, keys[index]);
                }
                mean[s] += over.size();
            }
        }
        for (int s = 0; s <= steps; s++) {
            mean[s] /= runs;
        }
        return mean;
    }

    private static void markForSimulation(LongOpenHashSet over, Long2IntOpenHashMap frontier, long key) {
        // A key that is already overgrown is a no-op, so duplicates neither double-count area nor
        // double-increment neighbours.
        if (!over.add(key)) {
            return;
        }
        // The chunk leaves the frontier once it becomes overgrown; its neighbours that are still
        // open each gain one touching face, so every frontier value equals the number of overgrown
        // face neighbours.
        frontier.remove(key);
        int x = ChunkPos.getX(key);
        int z = ChunkPos.getZ(key);
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : sides) {
            long n = ChunkPos.asLong(x + d[0], z + d[1]);
            if (!over.contains(n)) {
                frontier.addTo(n, 1);
            }
        }
    }

    private static ChunkPos freshCenter() {
        // Places the centre on the diagonal, 64 chunks per call apart within a run and 1,024
        // chunks per salt step between runs.
        int base = 3_000_000 + RUN_SALT * 1024 + NEXT.getAndIncrement() * 64;
        return new ChunkPos(base, base);
    }


    private static void expect(GameTestHelper helper, double actual, double expected, String what) {
        // The tolerance is relative, 1e-6·|expected|, with an absolute 1e-6 floor when |expected|
        // is below 1; for example, 336,000 allows a difference of 0.336. Long values are widened
        // to double here.
        if (Math.abs(actual - expected) > 1.0e-6 * Math.max(1.0, Math.abs(expected))) {
            helper.fail(what + ": " + expected + " のはずが " + actual);
        }
    }

    private static void expectInt(GameTestHelper helper, int actual, int expected, String what) {
        if (actual != expected) {
            helper.fail(what + ": " + expected + " のはずが " + actual);
        }
    }

    private static void expectTrue(GameTestHelper helper, boolean ok, String what) {
        if (!ok) {
            helper.fail(what);
        }
    }

    private LedgerSpreadGameTests() {
    }
}
