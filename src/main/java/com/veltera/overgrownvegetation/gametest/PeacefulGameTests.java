/*
 * Game tests check that peaceful difficulty marks the right entity types as enemies, removes
 * spawned enemies while keeping producer mobs, and blocks raids, TD events and sieges. Batch hooks
 * switch the server to peaceful before each of the two batches and restore the stored earlier
 * difficulty afterwards, and the static before field is the state they share. Because helper.fail
 * throws, tests that may leave a raid, TD or siege running undo it before calling fail.
 * Registration hands the holder class to the test registration event on the mod bus.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.raid.RaidController;
import com.veltera.overgrownvegetation.raid.RaidData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.siege.SiegeData;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * ピースフル難易度での振る舞いを確かめるゲームテスト。
 *
 * <p>各バッチの前にピースフルへ切り替え、終わりに元の難易度へ戻す。</p>
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class PeacefulGameTests {

    // テストに使う空の構造テンプレート。
    private static final String TEMPLATE = "gametest_empty7";
    /**
     * Batch names link each test to its setup hooks, so a test must use one of these two strings
     * to run under peaceful.
     */
    private static final String BATCH = "peaceful";
    /**
     * TD tests get their own batch, which runs through the same peaceful hooks as the main batch.
     */
    private static final String TD_BATCH = "peaceful_td";

    /**
     * Listens on the mod event bus, where the game test registration event is posted.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registering the class lets the framework find its GameTest methods and batch hooks.
            event.register(PeacefulGameTests.class);
        }

        private Registration() {
        }
    }

    // ============================================================
    // バッチ立て(このバッチの全テストを peaceful のもとで動かす)
    // ============================================================

    // 平穏に入る前の難易度。出たときに、書き換える前の値へ正確に差し戻す。
    private static Difficulty before = Difficulty.NORMAL;

    @BeforeBatch(batch = BATCH)
    public static void enterPeaceful(ServerLevel level) {
        // Records the difficulty before overwriting it, e.g. a NORMAL server stores NORMAL, runs
        // the batch in PEACEFUL, then returns to NORMAL; the NORMAL initialiser is used only if
        // leave runs before any enter.
        before = level.getDifficulty();
        // The true flag forces the change even if the world difficulty is locked.
        level.getServer().setDifficulty(Difficulty.PEACEFUL, true);
    }

    @AfterBatch(batch = BATCH)
    public static void leavePeaceful(ServerLevel level) {
        level.getServer().setDifficulty(before, true);
    }

    @BeforeBatch(batch = TD_BATCH)
    public static void enterPeacefulForTd(ServerLevel level) {
        // Delegating shares the before field with the main batch's hooks.
        enterPeaceful(level);
    }

    @AfterBatch(batch = TD_BATCH)
    public static void leavePeacefulForTd(ServerLevel level) {
        leavePeaceful(level);
    }

    // ============================================================
    // 1. 敵とそうでない種の振り分け
    // ============================================================

    /**
     * 敵として扱う種と、敵として扱わない種(羊歯・巣・原生生産種・バニラの種)の
     * 振り分けを確かめる。
     */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void enemiesAreGroupMobsExceptProducersAndFerns(GameTestHelper helper) {
        // 敵として扱われるべき種。
        List<EntityType<?>> enemies = List.of(
                ModEntities.ARBORA.get(),
                ModEntities.OVERGROWN_NEXUS.get(),
                ModEntities.PARASITIZED_COW.get(),
                ModEntities.HYLONOMUS.get(),
                ModEntities.FALCIMNES.get(),
                ModEntities.DORGA_ARCHELAUS_TITANICA.get());
        // Each listed type must count as an enemy; the first miss ends the test because fail
        // throws.
        for (EntityType<?> type : enemies) {
            check(helper, Peaceful.isEnemy(type),
                    BuiltInRegistries.ENTITY_TYPE.getKey(type) + " が敵になっていない");
        }

        // 敵として扱われないべき種。
        List<EntityType<?>> others = List.of(
                ModEntities.BLIGHT_FERN.get(),
                ModEntities.BLIGHT_WATER_GRASS.get(),
                ModEntities.HIVE_NODE.get(),
                ModEntities.HIVE_VINE.get(),
                EntityType.COW,
                EntityType.ZOMBIE);
        for (EntityType<?> type : others) {
            check(helper, !Peaceful.isEnemy(type),
                    BuiltInRegistries.ENTITY_TYPE.getKey(type) + " が敵になっている");
        }

        // グループ 2(原生生産種)が存在し、どれも敵として扱われない。
        List<EntityType<?>> producers = MobGroup.GROUP_2.members();
        // An empty group would make the loop below pass without checking anything, so it is
        // rejected first.
        check(helper, !producers.isEmpty(), "グループ 2 の種が 1 つも無い(タグが読めていない?)");
        for (EntityType<?> type : producers) {
            check(helper, !Peaceful.isEnemy(type),
                    "原生生産種 " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " が敵になっている");
        }
        helper.succeed();
    }

    // ============================================================
    // 2. 平穏で敵が消え、原生生産種は残る
    // ============================================================

    /**
     * ピースフルで敵が片づけられ、原生生産種(プロトファスマ)は生きたまま残ることを確かめる。
     */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void enemiesVanishProducersStay(GameTestHelper helper) {
        // 消えるはずの敵。
        Mob nexus = helper.spawnWithNoFreeWill(ModEntities.OVERGROWN_NEXUS.get(), new BlockPos(3, 2, 3));
        // Positions are relative to the test structure, and spawnWithNoFreeWill turns off AI so
        // each mob stays where it was placed.
        Mob arbora = helper.spawnWithNoFreeWill(ModEntities.ARBORA.get(), new BlockPos(0, 2, 0));
        Mob cow = helper.spawnWithNoFreeWill(ModEntities.PARASITIZED_COW.get(), new BlockPos(6, 2, 0));
        Mob hylonomus = helper.spawnWithNoFreeWill(ModEntities.HYLONOMUS.get(), new BlockPos(0, 2, 6));
        // 残るはずの原生生産種。
        Mob producer = helper.spawnWithNoFreeWill(ModEntities.PROTOPHASMA.get(), new BlockPos(6, 2, 6));

        // 数 tick 待ってから結果を見る。
        helper.runAfterDelay(3, () -> {
            // After three ticks every spawned enemy must already be removed from the level.
            for (Mob enemy : List.of(nexus, arbora, cow, hylonomus)) {
                check(helper, enemy.isRemoved(), BuiltInRegistries.ENTITY_TYPE.getKey(enemy.getType()) + " がピースフルで消えない");
            }

            // The producer must be both not removed and still alive, so a kill that leaves the
            // entity in place also fails.
            check(helper, !producer.isRemoved() && producer.isAlive(), "原生生産種(プロトファスマ)まで消えた");
            helper.succeed();
        });
    }

    // ============================================================
    // 3. 平穏でレイドが始まらない
    // ============================================================

    /**
     * レイドの始動を直接試み、ピースフルでは始まらないことを確かめる。
     */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void raidDoesNotStart(GameTestHelper helper) {
        // Raids are started and stopped on the overworld whatever level the test itself runs in.
        ServerLevel overworld = helper.getLevel().getServer().overworld();
        // absolutePos turns the structure-relative position into world coordinates for the
        // controller.
        if (RaidController.tryStartRaid(overworld, helper.absolutePos(new BlockPos(3, 2, 3)))) {
            // 始まってしまったら片づけてから落とす(後続テストへレイドを残さない)。
            RaidData.get(overworld).stopAllRaids(overworld);
            // The raid is stopped before this call because fail throws and nothing after it would
            // run.
            helper.fail("ピースフルでレイドが始まった");
        }
        helper.succeed();
    }

    // ============================================================
    // 4. TDが呼び出されない(と、その待ちが進まない)
    // ============================================================

    @GameTest(template = TEMPLATE, batch = TD_BATCH, timeoutTicks = 40)
    public static void tdIsCalledOffAndItsCooldownHolds(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // isolate hands back a snapshot of the TD state, and every exit path below restores it and
        // clears the target block.
        CompoundTag snapshot = TdTestAccess.isolate(server);

        BlockPos relTarget = new BlockPos(3, 2, 3);
        BlockPos target = helper.absolutePos(relTarget);
        // A target block is placed first so the TD calls have a target to act on.
        helper.setBlock(relTarget, ModBlocks.TARGET_BLOCK.get());

        // ピースフルでは TD を強制開始できないこと。
        if (TdTicker.forceStart(level, target, 0.0, null)) {
            // Restoring before failing keeps the TD state from leaking into later tests.
            TdTestAccess.restore(server, snapshot);
            helper.setBlock(relTarget, Blocks.AIR);
            helper.fail("ピースフルで TD が始まった");
        }
        // startWarning puts a TD into its warning stage directly, bypassing forceStart, so the
        // peaceful cancel path can be tested.
        TdTestAccess.startWarning(level, target);

        // 予告中の TD がピースフルで中止されること。
        helper.runAfterDelay(2, () -> {
            TdData data = TdData.get(server);
            // Passes only if no event is live and the last recorded outcome is CANCELLED.
            if (data.live() != null || data.lastOutcome() != TdData.Outcome.CANCELLED) {
                TdTestAccess.restore(server, snapshot);
                helper.setBlock(relTarget, Blocks.AIR);
                helper.fail("ピースフルなのに予告中の TD が中止にならない(結果 " + data.lastOutcome() + ")");
            }
            // 前回の終わりからの経過を記録しておく。
            long gap = level.getGameTime() - data.lastEventEndTick();

            // ピースフルの間は経過が進まないこと。クールダウンを過ぎていれば比べない。
            helper.runAfterDelay(5, () -> {
                // The check after this needs lastEventEndTick to move with game time: if gap was
                // 100, five ticks later the end tick must have moved forward by five so later is
                // still 100.
                long later = level.getGameTime() - TdData.get(server).lastEventEndTick();
                // State is restored before the check so a failing check still leaves the world
                // clean.
                TdTestAccess.restore(server, snapshot);
                helper.setBlock(relTarget, Blocks.AIR);
                // Once later reaches the cooldown the comparison is skipped, so a short cooldown
                // does not make the test fail.
                if (DesignData.td().cooldownTicks() > later) {
                    check(helper, later == gap,
                            "ピースフルの間に次の侵攻までの待ちが進んだ(" + gap + " → " + later + " tick)");
                }
                helper.succeed();
            });
        });
    }

    // ============================================================
    // 5. 攻城戦が始まらず、進行中のものも止まる
    // ============================================================

    /**
     * ピースフルでは攻城戦が始まらず、ノーマルで始めた攻城戦もピースフルに戻すと
     * 止まることを確かめる。
     */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void siegeDoesNotStartAndStopsInPeaceful(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerLevel overworld = server.overworld();
        SiegeData siege = SiegeData.get(overworld);
        BlockPos at = helper.absolutePos(new BlockPos(3, 2, 3));
        // A siege left active by an earlier test would make the start attempts below meaningless.
        check(helper, !siege.isActive(), "前のテストの攻城戦が残っている");

        // ピースフルでは攻城戦を始められないこと。
        if (siege.start(overworld, at)) {
            // Stopped before failing so the siege does not carry into later tests.
            siege.stop(overworld, false);
            helper.fail("ピースフルで攻城戦が始まった");
        }

        // ノーマルなら攻城戦を始められること。
        server.setDifficulty(Difficulty.NORMAL, true);
        // Difficulty is raised to NORMAL only for this single start call.
        boolean started = siege.start(overworld, at);
        // Peaceful is restored at once, leaving an active siege that the following ticks must
        // stop.
        server.setDifficulty(Difficulty.PEACEFUL, true); // ピースフルへ戻す
        // Checked after restoring peaceful so a failure here does not leave the server at NORMAL.
        check(helper, started, "ノーマルで攻城戦を始められなかった");

        // ピースフルへ戻った後、進行中の攻城戦が止まること。
        helper.runAfterDelay(2, () -> {
            // Data is fetched again from the server's overworld to see the state after two ticks.
            SiegeData now = SiegeData.get(server.overworld());
            if (now.isActive()) {
                now.stop(server.overworld(), false);
                helper.fail("ピースフルになっても攻城戦が止まらない");
            }
            helper.succeed();
        });
    }

    /**
     * Turns a false condition into a test failure with the given message; fail throws, so the
     * caller stops there.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    private PeacefulGameTests() {
    }
}
