/*
 * Game tests that check the ecosystem rules in two ways: pure calls into EcosystemMath and
 * EcoTable.DEFAULT, and live kills in a test level that must lower the health of the region the
 * kill happens in. The arithmetic tests share no state, while the kill test reads and clears the
 * region record that EcosystemData keeps for the server. The nested Registration class hands this
 * holder to Forge on the mod event bus, and the class annotations make each template name resolve
 * without the class-name prefix. Each assertion helper reports through helper.fail, and a test
 * ends with helper.succeed only after its checks have been made.
 */
package com.veltera.overgrownvegetation.gametest;

import com.google.gson.Gson;
import com.veltera.overgrownvegetation.ecosystem.EcoTable;
import com.veltera.overgrownvegetation.ecosystem.Ecosystem;
import com.veltera.overgrownvegetation.ecosystem.EcosystemData;
import com.veltera.overgrownvegetation.ecosystem.EcosystemDefense;
import com.veltera.overgrownvegetation.ecosystem.EcosystemMath;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 生態系の計算と、mob を倒したときの区域の健康度の減り方をゲーム内で確かめる。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class EcosystemGameTests {

    /**
     * Tolerance for the pure arithmetic results, which should match their expected values almost
     * exactly.
     */
    private static final double EPS = 1e-6;

    /** 倒したあとの健康度を比べるときの許容差。 */
    private static final double KILL_EPS = 1e-3;

    /**
     * Listens on the MOD bus, because RegisterGameTestsEvent is fired there; on the Forge bus this
     * handler would never run and none of these tests would be registered.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registers the whole class, so every @GameTest method in it becomes a test.
            event.register(EcosystemGameTests.class);
        }

        private Registration() {}
    }

    // ─── 区域と回復 ──────────────────────────────────────────────────────────

    /** 負のチャンク座標も切り捨てで区域に割り当てられる。 */
    @GameTest(template = "gametest_empty7")
    public static void regionKeysFloorNegativeChunks(GameTestHelper helper) {
        // The rest of this test assumes a region is 8 chunks on a side, so the side length is
        // checked first.
        int size = EcoTable.DEFAULT.regionChunks();
        expectInt(helper, size, 8, "区域の一辺");
        expectTrue(helper,
                EcosystemMath.regionKey(0, 0, size) == EcosystemMath.regionKey(7, 7, size),
                "(0,0) と (7,7) は同じ区域");
        expectTrue(helper,
                EcosystemMath.regionKey(7, 0, size) != EcosystemMath.regionKey(8, 0, size),
                "(7,0) と (8,0) は別の区域");
        expectTrue(helper,
                EcosystemMath.regionKey(-1, 0, size) == EcosystemMath.regionKey(-8, 0, size),
                "(-1,0) と (-8,0) は同じ区域");
        expectTrue(helper,
                EcosystemMath.regionKey(-1, 0, size) != EcosystemMath.regionKey(0, 0, size),
                "(-1,0) は区域 0 に入らない");
        // The key is read back with ChunkPos.getX, so it is packed like a chunk position; floor
        // division gives -9 / 8 = -2 (chunks -16 to -9), whereas truncating division would give
        // -1.
        expectInt(helper, ChunkPos.getX(EcosystemMath.regionKey(-9, 0, size)), -2,
                "チャンク -9 は区域 -2");
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7")
    public static void healthRecoversFullyInFiveDays(GameTestHelper helper) {
        // The expected values imply a rate of 1/120,000 per tick: 120,000 ticks is five
        // 24,000-tick days and takes 0.0 to 1.0, and 60,000 ticks gives 0.5.
        double perTick = EcoTable.DEFAULT.recoveryPerTick();
        // 5 日で全快
        expect(helper, EcosystemMath.recovered(0.0, 120_000L, perTick), 1.0, "5 日で 100%");
        // 2.5 日なら半分
        expect(helper, EcosystemMath.recovered(0.0, 60_000L, perTick), 0.5, "2.5 日で 50%");
        // 100% で止まる
        expect(helper, EcosystemMath.recovered(0.9, 120_000L, perTick), 1.0, "100% で止まる");
        // 時間が経たなければ変わらない
        expect(helper, EcosystemMath.recovered(0.5, 0L, perTick), 0.5, "時間が経たなければそのまま");
        helper.succeed();
    }

    // ─── 防衛 ────────────────────────────────────────────────────────────────

    @GameTest(template = "gametest_empty7")
    public static void defenseTiersHaveHysteresis(GameTestHelper helper) {
        // The thresholds are read as a falling list, so higher tier numbers mean lower health; the
        // second argument to tierFor is the current tier.
        double[] t = EcoTable.DEFAULT.thresholds();
        double h = EcoTable.DEFAULT.hysteresis();
        // しきい値は 70/40/15%
        expectTrue(helper, List.of(t[0], t[1], t[2]).equals(List.of(0.70, 0.40, 0.15)), "しきい値 70/40/15%");

        // 踏み込みはしきい値そのもの
        expectInt(helper, EcosystemMath.tierFor(0.69, 0, t, h), 1, "69% で段階 1");
        expectInt(helper, EcosystemMath.tierFor(0.39, 0, t, h), 2, "39% で段階 2");
        expectInt(helper, EcosystemMath.tierFor(0.14, 0, t, h), 3, "14% で段階 3");

        // 踏み上がったらしきい値+5%まで戻らないと降りない ── 72% では段階 1 のまま
        expectInt(helper, EcosystemMath.tierFor(0.72, 1, t, h), 1, "72% に戻っても段階 1 のまま(余裕 5%)");
        // With a hysteresis of 0.05, leaving tier 1 needs health at or above 0.70 + 0.05 = 0.75,
        // so 0.72 holds tier 1 and 0.76 releases it.
        expectInt(helper, EcosystemMath.tierFor(0.76, 1, t, h), 0, "76% まで戻れば防衛終わり");

        // 1 段階ずつ ── 段階 3 から 42% に戻っても段階 2 でしかない
        expectInt(helper, EcosystemMath.tierFor(0.42, 3, t, h), 2, "段階 3 から 42% に戻ると段階 2");
        // 0.42 is below 0.40 + 0.05, so tier 3 only falls to 2; 0.46 clears that margin and
        // reaches tier 1, but not 0.75, so it does not reach 0.
        expectInt(helper, EcosystemMath.tierFor(0.46, 2, t, h), 1, "段階 2 から 46% に戻ると段階 1");

        // 満タンなら防衛なし
        expectInt(helper, EcosystemMath.tierFor(1.0, 3, t, h), 0, "満タンなら防衛なし");
        helper.succeed();
    }

    // ─── 出現 ────────────────────────────────────────────────────────────────

    @GameTest(template = "gametest_empty7")
    public static void spawnTargetsShrinkWithHealth(GameTestHelper helper) {
        // 10 × 0.5 = 5 has no fraction, so the third argument has no effect and even 0.99 gives 5.
        expectInt(helper, EcosystemMath.scaledTarget(10, 0.5, 0.99), 5, "10 × 50%");
        // 10 × 55% = 5.5 ── 端数を切り上げるかは第 3 引数で決まる
        expectInt(helper, EcosystemMath.scaledTarget(10, 0.55, 0.49), 6, "10 × 55% の端数を切り上げる");
        // With the same 5.5, the third argument decides the rounding: 0.49 rounds the half up to 6
        // and 0.51 leaves it at 5, so it behaves like a roll checked against the fraction 0.5.
        expectInt(helper, EcosystemMath.scaledTarget(10, 0.55, 0.51), 5, "10 × 55% の端数を切り捨てる");
        // 豊かさ 0% なら湧かない
        expectInt(helper, EcosystemMath.scaledTarget(1, 0.0, 0.0), 0, "豊かさ 0% なら湧かない");
        // 満タンなら目標どおり
        expectInt(helper, EcosystemMath.scaledTarget(3, 1.0, 0.99), 3, "満タンなら目標どおり");
        helper.succeed();
    }

    // ─── 生物量 ──────────────────────────────────────────────────────────────

    @GameTest(template = "gametest_empty7")
    public static void incomeIsTenPerRegionMinute(GameTestHelper helper) {
        // Checked on its own first so that the income cases below can use 10 as their base.
        double per = EcoTable.DEFAULT.biomassPerRegionPerMinute();
        expect(helper, per, 10.0, "1 区域 1 分の収入");
        // 満タンかつ全面繁茂なら毎分 per がそのまま収入
        expect(helper, EcosystemMath.incomePerMinute(per, 1.0, 1.0), 10.0, "満タン・全面過繁茂");
        expect(helper, EcosystemMath.incomePerMinute(per, 0.5, 1.0), 5.0, "豊かさ 50%");
        expect(helper, EcosystemMath.incomePerMinute(per, 1.0, 0.5), 5.0, "繁茂率 50%");
        // Income is the product of the three inputs: 10 × 0.8 × 0.25 = 2.0.
        expect(helper, EcosystemMath.incomePerMinute(per, 0.8, 0.25), 2.0, "豊かさ 80% × 繁茂率 25%");
        helper.succeed();
    }

    // ─── 防衛召喚 ────────────────────────────────────────────────────────────

    @GameTest(template = "gametest_empty7")
    public static void defenderChoiceFollowsTierAndBiomass(GameTestHelper helper) {
        EcoTable t = EcoTable.DEFAULT;

        // 値段
        expect(helper, t.cost(4), 100.0, "グループ4 の値段");
        // These prices decide which group the biomass checks below can afford.
        expect(helper, t.cost(5), 1500.0, "グループ5 の値段");
        expect(helper, t.cost(6), 4500.0, "グループ6 の値段");

        // No defenders present, so each group's current count reads as 0 through getOrDefault.
        Map<Integer, Integer> none = Map.of();

        // 段階 0 では出さない
        expectInt(helper, choose(t, 0, none, 100000, true), 0, "段階 0 なら出さない");

        // 段階 1 はグループ4
        expectInt(helper, choose(t, 1, none, 150, true), 4, "段階 1 はグループ4");
        // 100 に足りなければ出さない
        expectInt(helper, choose(t, 1, none, 50, true), 0, "100 に足りなければ出さない");
        // 追い返しが足りているなら増やさない
        expectInt(helper, choose(t, 1, Map.of(4, 3), 100000, true), 0, "段階 1 のグループ4 は 3 体で足りている");

        // 段階 2 は強いグループ5、足りなければグループ4へ落ちる
        expectInt(helper, choose(t, 2, none, 2000, true), 5, "段階 2 は強いグループ5 から");
        // 1,000 can't buy group 5 at 1,500, so the choice falls to group 4 at 100.
        expectInt(helper, choose(t, 2, none, 1000, true), 4, "1500 が払えなければグループ4");
        // グループ5 が足りていればグループ4 を出す
        expectInt(helper, choose(t, 2, Map.of(5, 1), 2000, true), 4, "グループ5 が足りていればグループ4");

        // 段階 3 はグループ6 から、未解禁ならグループ5
        expectInt(helper, choose(t, 3, none, 10_000, true), 6, "段階 3 はグループ6 から");
        // group6Unlocked false makes the unlock predicate reject group 6, so the 10,000 biomass
        // goes to group 5.
        expectInt(helper, choose(t, 3, none, 10_000, false), 5, "グループ6 がまだ解禁されていなければグループ5");
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7")
    public static void defenderCandidatesRespectPhaseAndKind(GameTestHelper helper) {
        // フェーズ5 のグループ4 にはアルボラがいる
        List<EntityType<?>> g4AtPhase5 = EcosystemDefense.candidatesFor(4, 5);
        // The list is appended to the message so a failure shows which types were offered.
        expectTrue(helper, g4AtPhase5.contains(ModEntities.ARBORA.get()), "フェーズ5 のグループ4 にアルボラがいる: " + g4AtPhase5);
        expectTrue(helper, !g4AtPhase5.contains(ModEntities.PEDICULA.get()), "空を漂うペディキュラは出さない");
        expectTrue(helper, !g4AtPhase5.contains(ModEntities.BLIGHT_FERN.get()), "動かない汚染シダは出さない");

        // フェーズが早いか種がいなければ候補なし
        expectTrue(helper, EcosystemDefense.candidatesFor(4, 4).isEmpty(), "グループ4 はフェーズ4 ではまだ出ない");
        // Even a late phase gives group 6 no candidates, so the tier 3 choice above depends on
        // group 6 being unlocked.
        expectTrue(helper, EcosystemDefense.candidatesFor(6, 10).isEmpty(), "グループ6 はまだ種がいない");
        helper.succeed();
    }

    // ─── 正本の橋 ────────────────────────────────────────────────────────────

    /**
     * 同梱の {@code design/ecosystem.json} と {@link EcoTable#DEFAULT} が一致するか。
     */
    @GameTest(template = "gametest_empty7")
    public static void bundledJsonMatchesDefault(GameTestHelper helper) {
        // The leading slash makes Class.getResourceAsStream look from the classpath root instead
        // of this class's package.
        String resource = "/overgrown_vegetation/design/ecosystem.json";
        EcoTable bundled;
        // try-with-resources closes the stream on every path, including the early return when the
        // file is missing.
        try (InputStream in = EcosystemGameTests.class.getResourceAsStream(resource)) {
            if (in == null) {
                helper.fail("design/ecosystem.json が同梱されていない");
                return;
            }
            // Gson fills the plain EcoTable.Json shape, and EcoTable.fromJson turns it into a
            // table that can be compared.
            bundled = EcoTable.fromJson(new Gson()
                    .fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                            EcoTable.Json.class));
        } catch (Exception e) {
            helper.fail("design/ecosystem.json が読めない: " + e);
            return;
        }
        // Comparing describe() strings compares every value that describe prints in one step, and
        // the failure message shows both strings side by side.
        String json = bundled.describe();
        String javaDefault = EcoTable.DEFAULT.describe();
        if (!json.equals(javaDefault)) {
            helper.fail("ecosystem.json が Java の既定値と違う\njson: " + json + "\njava: " + javaDefault);
            return;
        }
        helper.succeed();
    }

    // ─── 死と種の連鎖 ───────────────────────────────────────────────────────

    /**
     * 健康度が下がるのはプレイヤーか防衛設備が倒したときだけで、グループ2 なら -2%、
     * グループ3 なら -5%、グループ4 は下がらない。
     */
    @GameTest(template = "gametest_empty7", batch = "ecosystem_kills")
    public static void onlyPlayersAndDefensesLowerHealth(GameTestHelper helper) {
        // Health is read back through the level, while the region record itself lives in
        // EcosystemData for the server.
        ServerLevel level = helper.getLevel();
        EcosystemData data = EcosystemData.get(level.getServer());
        // The region is found from the absolute block position, so the test checks the region
        // where the structure actually sits in the world.
        long region = Ecosystem.regionKeyAt(helper.absolutePos(new BlockPos(3, 2, 3)));
        // Clearing the region first makes it start at full health, which the first check after a
        // generic kill expects.
        data.forget(region);
        try {
            // A mock survival player gives playerAttack a real player as the killer without a
            // connected client.
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            BlockPos at = new BlockPos(3, 2, 3);
            DamageSource byPlayer = level.damageSources().playerAttack(player);

            // 環境死は減らない
            kill(helper, ModEntities.PROTOPHASMA.get(), at, level.damageSources().generic());
            // generic() names no attacker, so this death must leave health at 1.0.
            expectNear(helper, Ecosystem.health(level, region), 1.0, "誰でもない一撃ではグループ2 が死んでも減らない");

            // プレイヤーがグループ2 を倒す → -2%
            kill(helper, ModEntities.PROTOPHASMA.get(), at, byPlayer);
            expectNear(helper, Ecosystem.health(level, region), 0.98, "プレイヤーがグループ2 を倒すと -2%");

            // 防御が倒しても -2%
            kill(helper, ModEntities.PROTOPHASMA.get(), at, ModDamageTypes.autocannon(level));
            expectNear(helper, Ecosystem.health(level, region), 0.96, "機関砲台がグループ2 を倒すと -2%");

            // グループ3 は -5%
            kill(helper, ModEntities.PHALANGIOTARBUS.get(), at, byPlayer);
            // 0.96 − 0.05 = 0.91; taking 5% of the current value would give 0.912, which KILL_EPS
            // of 0.001 rejects, so the loss is subtracted from health.
            expectNear(helper, Ecosystem.health(level, region), 0.91, "プレイヤーがグループ3 を倒すと -5%");

            // 上位グループは減らない
            kill(helper, ModEntities.ARBORA.get(), at, byPlayer);
            // A group 4 kill by the same player leaves 0.91.
            expectNear(helper, Ecosystem.health(level, region), 0.91, "グループ4 を倒しても減らない");
            helper.succeed();
        } finally {
            // Runs even when a check fails, so later tests and runs don't inherit this region's
            // lowered health.
            data.forget(region);
        }
    }

    // ─── helpers ────────────────────────────────────────────────────────────

    /** present に各グループの現在数を入れて、出す防衛グループを選ぶ。 */
    private static int choose(EcoTable table, int tier, Map<Integer, Integer> present, double biomass,
                              boolean group6Unlocked) {
        // Wraps the map and flag as the two functions chooseDefenderGroup takes: one gives the
        // count present for a group, the other says whether a group is unlocked, which here is
        // true for every group except 6 when group6Unlocked is false.
        return EcosystemMath.chooseDefenderGroup(tier, g -> present.getOrDefault(g, 0), biomass, table,
                g -> g != 6 || group6Unlocked);
    }

    private static void kill(GameTestHelper helper, EntityType<? extends LivingEntity> type, BlockPos at,
                             DamageSource source) {
        // at is relative to the test structure, and helper.spawn places the mob there.
        var victim = helper.spawn(type, at);
        // The damage is far above these mobs' health, so the hit should kill at once and credit
        // the given source.
        victim.hurt(source, 10_000f);
        // A survivor is discarded before failing, so a leftover mob can't die later and change the
        // region's health.
        if (!victim.isDeadOrDying()) {
            victim.discard();
            helper.fail(type + " が " + source.getMsgId() + " で倒れなかった");
        }
    }

    /**
     * Uses the strict EPS; the kill checks below use the looser KILL_EPS instead.
     */
    private static void expect(GameTestHelper helper, double actual, double expected, String what) {
        if (Math.abs(actual - expected) > EPS) {
            helper.fail(what + ": " + expected + " のはずが " + actual);
        }
    }

    /**
     * The 0.001 tolerance allows small floating-point differences in stored health but still
     * separates 0.91 from 0.912.
     */
    private static void expectNear(GameTestHelper helper, double actual, double expected, String what) {
        if (Math.abs(actual - expected) > KILL_EPS) {
            helper.fail(what + ": " + expected + " のはずが " + actual);
        }
    }

    /**
     * The expected value comes first in the failure text, so a failure reads as what was wanted
     * and then what came back.
     */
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

    /**
     * Private constructor, so the holder is only used through its static test methods.
     */
    private EcosystemGameTests() {}
}
