/*
 * Game tests for the per-world chunk ledger in PhaseData. They record chunks as overgrown, query
 * them, and check the climax test, which needs every chunk in a square radius to be recorded plus
 * a minimum age counted against a given "now" tick. Because the ledger is shared, each test takes
 * a new centre from freshCenter. It then builds its neighbourhood with adoptOvergrownChunk or
 * markOvergrownChunk and calls canBecomeClimax with an explicit tick. The calendar test runs in
 * its own batch and restores the sleep-skip total in finally, since skipCalendar changes state
 * held by the shared PhaseData.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 極相の基盤となるチャンク台帳 ({@link PhaseData}) の記録と極相条件の game test。
 *
 * <p>台帳はワールド全体で共有されるので、各テストは {@link #freshCenter} で
 * 毎回新しい絶対チャンク座標を受け取り、他のテストが記録したチャンクに触れないようにする。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class ClimaxLedgerGameTests {

    /**
     * Base chunk coordinate for freshCenter; every test centre starts at or above it, before the
     * per-run salt and per-call step are added.
     */
    private static final int FRESH_RANGE = 1000000;

    /** 実行ごとに座標の帯をずらし、前回の実行で台帳に残ったチャンクと重ならないようにする。 */
    private static final int RUN_SALT = new Random().nextInt(1 << 20);
    /**
     * Counter shared by all tests in the run; being atomic, concurrent freshCenter calls each get
     * a distinct index and so a distinct centre.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();

    private ClimaxLedgerGameTests() {
    }

    /** モッドバスで {@link RegisterGameTestsEvent} を受け取り、本クラスを登録する。 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {
        }

        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registers every @GameTest method of this class when Forge fires the registration
            // event on the mod bus.
            event.register(ClimaxLedgerGameTests.class);
        }
    }

    /**
     * {@link PhaseData#markOvergrownChunk} でチャンクを記録すると台帳に載り、
     * 過繁茂になった時刻が入る。同じチャンクを二重に記録しても件数は増えない。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void ledgerIgnoresDuplicates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PhaseData data = PhaseData.get(level);
        // The centre is new for this run, so the first mark below is expected to add an entry.
        ChunkPos pos = freshCenter(helper);

        // Size is compared against this snapshot rather than zero, because the ledger may already
        // hold chunks from other tests.
        int before = data.overgrownLedgerSize();
        // markOvergrownChunk returns true only when it adds an entry, so a second call on the same
        // chunk must return false and leave the size at before + 1.
        if (!data.markOvergrownChunk(level, pos)) {
            helper.fail("初回の記録が false を返した(台帳に既に載っている?)");
            return;
        }
        if (data.markOvergrownChunk(level, pos)) {
            helper.fail("同じチャンクが二重に記録された");
            return;
        }
        if (data.overgrownLedgerSize() != before + 1) {
            helper.fail("台帳の件数が 1 だけ増えていない: " + before + " → " + data.overgrownLedgerSize());
            return;
        }
        // A negative tick means "not recorded"; the next test pins that value to -1.
        if (data.overgrownSinceTick(pos) < 0L) {
            helper.fail("記録したのに過繁茂になった時刻が入っていない");
            return;
        }
        if (!data.isOvergrownChunk(pos)) {
            helper.fail("記録したのに過繁茂以上として扱われていない");
            return;
        }
        helper.succeed();
    }

    /** 台帳に載っていないチャンクは過繁茂以上とみなされず、時刻は -1 になる。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void unknownChunkIsNotOvergrown(GameTestHelper helper) {
        PhaseData data = PhaseData.get(helper.getLevel());
        ChunkPos pos = freshCenter(helper);

        if (data.isOvergrownChunk(pos)) {
            helper.fail("記録していないチャンクが過繁茂以上になっている");
            return;
        }
        if (data.overgrownSinceTick(pos) != -1L) {
            helper.fail("記録していないチャンクの時刻が -1 ではない: " + data.overgrownSinceTick(pos));
            return;
        }
        helper.succeed();
    }

    /**
     * 極相の地理条件の境界: 半径内のチャンクが 1 つでも台帳に欠ければ不成立、
     * 全て揃って初めて成立する。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void climaxNeedsEveryNeighbour(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PhaseData data = PhaseData.get(level);
        ChunkPos center = freshCenter(helper);
        long now = PhaseData.clockNow(level);
        int radius = 2;
        // The left-out chunk is the corner (+2, +2), so the loop records 24 of the 25 chunks in
        // the 5×5 square.
        ChunkPos missing = new ChunkPos(center.x + radius, center.z + radius);

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos pos = new ChunkPos(center.x + dx, center.z + dz);
                if (!pos.equals(missing)) {
                    data.adoptOvergrownChunk(level, pos);
                }
            }
        }
        // An age requirement of 0 isolates the geographic condition from the age one.
        if (data.canBecomeClimax(center, radius, 0L, now)) {
            helper.fail("角が 1 チャンク欠けているのに極相の条件を満たしている");
            return;
        }

        // Recording the corner completes all 25 chunks; now and age stay the same, so only the
        // geography changed between the two checks.
        data.adoptOvergrownChunk(level, missing);
        if (!data.canBecomeClimax(center, radius, 0L, now)) {
            helper.fail("半径の内側が全て埋まったのに極相の条件を満たさない");
            return;
        }
        helper.succeed();
    }

    /** 年齢要件の境界: 地理が満たされていても、記録した時刻から年齢の分だけ経つまで成立しない。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void climaxNeedsAge(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PhaseData data = PhaseData.get(level);
        ChunkPos center = freshCenter(helper);
        long now = PhaseData.clockNow(level);
        int radius = 1;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                data.adoptOvergrownChunk(level, new ChunkPos(center.x + dx, center.z + dz));
            }
        }
        // At 24000 ticks per day this is 336000 ticks.
        long fourteenDays = 14L * 24000L;
        if (data.canBecomeClimax(center, radius, fourteenDays, now)) {
            helper.fail("過繁茂になった直後なのに極相の条件を満たしている");
            return;
        }
        // The ledger is untouched and only the passed-in tick moves ahead by 336000, so this shows
        // age is measured from the recorded tick to the given now.
        if (!data.canBecomeClimax(center, radius, fourteenDays, now + fourteenDays)) {
            helper.fail("14 日経っても極相の条件を満たさない");
            return;
        }
        helper.succeed();
    }

    /**
     * 暦を進めると、台帳の時刻は動かさずに齢だけが伸びる。2 回進めれば 2 回ぶん伸びる。
     * 進めた暦はテストの後で元に戻す。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100, batch = "climax_backdate")
    public static void calendarSkipRaisesTheAgeEveryTime(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PhaseData data = PhaseData.get(level);
        ChunkPos center = freshCenter(helper);
        // Saved so the finally block can put the sleep-skip total back, whatever path the test
        // takes.
        long before = data.sleepSkippedTicks();
        long fourteenDays = 14L * 24000L;

        // 進めた暦が後続のテストに残らないよう、失敗しても finally で元に戻す。
        try {
            long now = PhaseData.clockNow(level);
            int radius = 1;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    data.adoptOvergrownChunk(level, new ChunkPos(center.x + dx, center.z + dz));
                }
            }
            // The centre's recorded tick must stay the same after skipCalendar, showing the skip
            // raises age through the clock rather than by backdating entries.
            long since = data.overgrownSinceTick(center);

            if (data.canBecomeClimax(center, radius, fourteenDays, now)) {
                helper.fail("記録した直後なのに齢の条件を満たしている");
                return;
            }
            data.skipCalendar(fourteenDays);

            // The clock must equal the start tick plus the skip, e.g. 1000 becomes 337000.
            if (data.clock(level.getServer()) != now + fourteenDays) {
                helper.fail("暦が 14 日ぶん進んでいない: " + now + " → " + data.clock(level.getServer()));
                return;
            }
            if (data.overgrownSinceTick(center) != since) {
                helper.fail("台帳の時刻まで動かした: " + since + " → " + data.overgrownSinceTick(center));
                return;
            }
            if (!data.canBecomeClimax(center, radius, fourteenDays, data.clock(level.getServer()))) {
                helper.fail("暦を 14 日進めたのに齢の条件を満たさない");
                return;
            }

            // After a second skip the clock is 28 days past the start, so the 672000-tick
            // requirement passes only if both skips added up.
            data.skipCalendar(fourteenDays);
            long twentyEight = 28L * 24000L;
            if (!data.canBecomeClimax(center, radius, twentyEight, data.clock(level.getServer()))) {
                helper.fail("2 回目の進めが効いていない(齢 "
                        + (data.clock(level.getServer()) - since) + " tick)");
                return;
            }
            helper.succeed();
        } finally {
            // Runs after success, after a fail-and-return, or after an exception, so later tests
            // see the original calendar.
            data.restoreSleepSkipForTests(before);
        }
    }

    /** 極相にしたチャンクも過繁茂以上として隣接に数えられ、再登録しても台帳は変わらない。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void climaxChunkStillCountsAsNeighbour(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PhaseData data = PhaseData.get(level);
        ChunkPos center = freshCenter(helper);
        long now = PhaseData.clockNow(level);
        int radius = 1;
        // The corner (+1, +1) of the 3×3 square is left out, so the first check fails and
        // markClimaxChunk must then supply it.
        ChunkPos neighbour = new ChunkPos(center.x + radius, center.z + radius);

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos pos = new ChunkPos(center.x + dx, center.z + dz);
                if (!pos.equals(neighbour)) {
                    data.adoptOvergrownChunk(level, pos);
                }
            }
        }
        if (data.canBecomeClimax(center, radius, 0L, now)) {
            helper.fail("隣が 1 チャンク欠けているのに極相の条件を満たしている");
            return;
        }
        // markClimaxChunk must also insert a chunk that is not yet in the ledger, returning true
        // when it does.
        if (!data.markClimaxChunk(level, neighbour)) {
            helper.fail("台帳に無いチャンクを極相にしたのに載らなかった");
            return;
        }
        if (!data.isOvergrownChunk(neighbour)) {
            helper.fail("極相にしたチャンクが過繁茂以上として扱われていない");
            return;
        }
        if (!data.canBecomeClimax(center, radius, 0L, now)) {
            helper.fail("隣が極相なのに条件を満たさない(極相が過繁茂以上として数えられていない)");
            return;
        }
        // 冪等: 極相の再登録は何も書き換えない ( 到達時刻も元の過繁茂のものを保つ)。
        long before = data.overgrownSinceTick(neighbour);
        // Snapshot of size and recorded tick; a repeated climax mark must change neither.
        int sizeBefore = data.overgrownLedgerSize();
        if (data.markClimaxChunk(level, neighbour)) {
            helper.fail("既に台帳にあるチャンクが二重に載った");
            return;
        }
        if (data.overgrownLedgerSize() != sizeBefore || data.overgrownSinceTick(neighbour) != before) {
            helper.fail("極相化で台帳の件数か時刻が書き換わった");
            return;
        }
        helper.succeed();
    }

    private static ChunkPos freshCenter(GameTestHelper helper) {
        // Each call steps 64 chunks, well past the largest radius used (2), so test squares never
        // overlap; the salt shifts whole runs by 1024 per value. For example, salt 5 on the third
        // call gives 1000000 + 5120 + 128 = 1005248 for both x and z. The largest salt, below
        // 2^20, keeps the result under 2^30 + 1000000, inside int range.
        int base = FRESH_RANGE + RUN_SALT * 1024 + NEXT.getAndIncrement() * 64;
        return new ChunkPos(base, base);
    }
}
