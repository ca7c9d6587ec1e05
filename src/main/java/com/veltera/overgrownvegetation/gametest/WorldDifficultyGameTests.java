/*
 * Tests per-world difficulty settings in several ways. It checks how DifficultySetting parses and
 * formats values, reads a file written at world creation back through DimensionDataStorage, and
 * confirms that overrides change enemy damage, TD wall damage, the phase-1 start time and the TD
 * concurrent cap. It also runs the /ov commands that edit these values. Every test that changes
 * the server's WorldDifficultyData first takes a snapshot with overrides() and puts it back with
 * replaceAll in finally, because that data is shared with the running world. check only reports a
 * failure, and damageTaken measures one hit on a newly spawned pig.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.td.TdTestAccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * ワールドごとの難易度設定の検証。値を変えるケースは最後に元の値へ戻す。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class WorldDifficultyGameTests {

    private static final String TEMPLATE = "gametest_empty7";
    private static final String BATCH = "worldDifficulty";
    /**
     * Tolerance for comparing float damage values, since a scaled float product need not match
     * exactly.
     */
    private static final float EPS = 0.001F;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registered on the mod event bus so the runner finds this class's tests.
            event.register(WorldDifficultyGameTests.class);
        }

        private Registration() {
        }
    }

    /** 数値の受け入れ方と表示——敵の攻撃の上限は 25600%、TD 同時上限は正の整数だけ。 */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void settingParseAndFormat(GameTestHelper helper) {
        DifficultySetting enemy = DifficultySetting.MOB_ATTACK;
        DifficultySetting td = DifficultySetting.TD_MAX_MOBS;
        DifficultySetting quake = DifficultySetting.QUAKE_DAY;
        // Percent input is stored as a fraction: "150" gives 1.5.
        check(helper, enemy.parse("150") == 1.5, "150% が読めない: " + enemy.parse("150"));
        // 256.0 is 25600 / 100, the largest fraction accepted.
        check(helper, enemy.parse("25600") == 256.0, "上限 25600% が読めない");
        // Values above 25600% are rejected (NaN), not clamped.
        check(helper, Double.isNaN(enemy.parse("25650")), "25600% を超える値を受け付けた");
        // Non-numeric text, an empty string and a trailing dot with no digits all parse to NaN.
        check(helper, Double.isNaN(enemy.parse("abc")) && Double.isNaN(enemy.parse(""))
                        && Double.isNaN(enemy.parse("1.")),
                "数字でない入力を受け付けた");
        // The TD cap is a count: fractional input gives NaN, and whole input is stored as the
        // number itself, not divided by 100.
        check(helper, Double.isNaN(td.parse("1.5")) && td.parse("500") == 500.0,
                "TD の上限は整数だけのはず");
        // Zero is rejected, so the cap starts at 1.
        check(helper, Double.isNaN(td.parse("0")), "TD の上限 0 を受け付けた");
        // Percents show the stored fraction times 100 without trailing zeros. Days and counts drop
        // ".0" for whole numbers but keep real fractions (2.5).
        check(helper, enemy.format(1.0).equals("100") && enemy.format(10.0).equals("1000")
                        && enemy.format(1.25).equals("125"),
                "百分率の表示: " + enemy.format(1.0) + " / " + enemy.format(10.0)
                        + " / " + enemy.format(1.25));
        check(helper, quake.format(3.0).equals("3") && quake.format(2.5).equals("2.5")
                        && td.format(500.0).equals("500"),
                "日数・個数の表示: " + quake.format(3.0) + " / " + quake.format(2.5)
                        + " / " + td.format(500.0));
        helper.succeed();
    }

    /** ワールド作成時に書くファイルを SavedData として読めること。 */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void createWorldFileLoadsAsSavedData(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Path folder = null;
        try {
            // Writing into a temporary directory keeps the running world's own data untouched.
            folder = Files.createTempDirectory("ov_world_difficulty");
            Map<DifficultySetting, Double> values = new EnumMap<>(DifficultySetting.class);
            values.put(DifficultySetting.MOB_ATTACK, 2.5);
            values.put(DifficultySetting.QUAKE_DAY, 5.0);
            // Only three settings get values; the others are left out so their defaults can be
            // checked below.
            values.put(DifficultySetting.TD_MAX_MOBS, 120.0);
            // 一部の項目だけをファイルに書き込む
            WorldDifficultyData.writeInitial(folder, values);
            // 書いたファイルを本物の SavedData として読む
            var storage = new DimensionDataStorage(
                    folder.resolve("data").toFile(), level.getServer().getFixerUpper(),
                    level.registryAccess());
            // The storage reads from the data subfolder, so writeInitial has to put its file there
            // for readFrom to find it.
            WorldDifficultyData data = WorldDifficultyData.readFrom(storage);
            // -1.0 is the fallback when no override exists; none of the written values is
            // negative, so a match cannot happen by accident.
            check(helper, data.override(DifficultySetting.MOB_ATTACK).orElse(-1.0) == 2.5
                            && data.override(DifficultySetting.QUAKE_DAY).orElse(-1.0) == 5.0
                            && data.override(DifficultySetting.TD_MAX_MOBS).orElse(-1.0) == 120.0,
                    "書いた値が読めない: " + data.overrides());
            // Settings that were not written report no override, and value() falls back to the
            // default, which is 1.0 for PHASE_POINTS.
            check(helper, !data.isOverridden(DifficultySetting.CORRUPTION_SPEED)
                            && !data.isOverridden(DifficultySetting.PHASE_POINTS)
                            && data.value(DifficultySetting.PHASE_POINTS) == 1.0,
                    "書いていない項目が既定値になっていない: " + data.overrides());
        } catch (IOException e) {
            helper.fail("一時フォルダに書けない: " + e);
        } finally {
            // Runs on success and on IOException alike. folder is still null if the temp directory
            // could not be created, and deleteQuietly allows for that.
            deleteQuietly(folder);
        }
        helper.succeed();
    }

    /** MOB_ATTACK の倍率が敵の攻撃にだけ掛かり、バニラのモブの攻撃は変わらないことの確認。 */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void enemyStrengthScalesEnemyDamageOnly(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WorldDifficultyData data = WorldDifficultyData.get(level.getServer());
        // Snapshot of the live overrides, restored in finally so the world keeps its settings even
        // when a check fails.
        Map<DifficultySetting, Double> saved = data.overrides();
        try {
            Mob enemy = helper.spawnWithNoFreeWill(
                    ModEntities.PARASITIZED_ZOMBIE.get(), new BlockPos(1, 2, 1));
            Mob vanilla = helper.spawnWithNoFreeWill(
                    EntityType.HUSK, new BlockPos(5, 2, 1));
            enemy.setNoAi(true);
            vanilla.setNoAi(true);
            // 1 倍（値が無い状態）と 3 倍の攻撃を比べる。被弾者は攻撃のたびに新しく出し直す。
            data.reset(DifficultySetting.MOB_ATTACK);
            // Both mobs go through the same mobAttack source, but only the parasitized zombie is
            // expected to scale.
            float enemyBase = damageTaken(helper, level.damageSources().mobAttack(enemy));
            float vanillaBase = damageTaken(helper, level.damageSources().mobAttack(vanilla));
            data.set(DifficultySetting.MOB_ATTACK, 3.0);
            float enemyTripled = damageTaken(helper, level.damageSources().mobAttack(enemy));
            float vanillaAfter = damageTaken(helper, level.damageSources().mobAttack(vanilla));
            // enemyBase > 0 rules out a false pass where 0 × 3 == 0. For example, a base of 1.0
            // must become 3.0 within EPS.
            check(helper, enemyBase > 0.0F && Math.abs(enemyTripled - enemyBase * 3.0F) < EPS,
                    "寄生ゾンビの攻撃が 3 倍になっていない: 1 倍 " + enemyBase + " → 3 倍 " + enemyTripled);
            // バニラの攻撃力は世界設定で変わらない。
            check(helper, vanillaBase > 0.0F && Math.abs(vanillaAfter - vanillaBase) < EPS,
                    "バニラのハスクの攻撃まで変わった: " + vanillaBase + " → " + vanillaAfter);
        } finally {
            data.replaceAll(saved);
        }
        helper.succeed();
    }

    /** TD で壁を叩く量にも同じ倍率が乗ることの確認。 */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void enemyStrengthScalesTdStrikes(GameTestHelper helper) {
        WorldDifficultyData data = WorldDifficultyData.get(helper.getLevel().getServer());
        Map<DifficultySetting, Double> saved = data.overrides();
        try {
            Mob arbora = helper.spawnWithNoFreeWill(
                    ModEntities.ARBORA.get(), new BlockPos(3, 2, 3));
            arbora.setNoAi(true);
            data.reset(DifficultySetting.MOB_ATTACK);
            // wallDamage is read twice on the same Arbora, once with no override and once at 2.5.
            // For example, 4.0 must become 10.0 within EPS, and base > 0 again rules out a zero
            // match.
            float base = TdTestAccess.wallDamage(arbora);
            data.set(DifficultySetting.MOB_ATTACK, 2.5);
            float scaled = TdTestAccess.wallDamage(arbora);
            check(helper, base > 0.0F && Math.abs(scaled - base * 2.5F) < EPS,
                    "アルボラが壁を叩く量が 2.5 倍になっていない: " + base + " → " + scaled);
        } finally {
            data.replaceAll(saved);
        }
        helper.succeed();
    }

    /** QUAKE_DAY と TD_MAX_MOBS の上書きが、フェーズの開始時刻と TD の同時上限に反映されること。 */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void quakeDayAndTdCapOverrides(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        WorldDifficultyData data = WorldDifficultyData.get(server);
        Map<DifficultySetting, Double> saved = data.overrides();
        try {
            // Both overrides are cleared first so the default comparison does not depend on what
            // the world already held.
            data.reset(DifficultySetting.QUAKE_DAY);
            data.reset(DifficultySetting.TD_MAX_MOBS);
            // 値が無いときは設計データの既定値になる
            check(helper, WorldDifficultyData.phase1StartTicks(server)
                            == DesignData.phases().startWorldAgeTicks(),
                    "ワールドの値が無いのに startWorldAgeTicks と違う: "
                            + WorldDifficultyData.phase1StartTicks(server));
            check(helper, WorldDifficultyData.tdConcurrentCap(server, DesignData.td())
                            == DesignData.td().concurrentCap(),
                    "ワールドの値が無いのに concurrentCap と違う");
            data.set(DifficultySetting.QUAKE_DAY, 5.0);
            // Days convert at 24000 ticks per day: 5 × 24000 = 120000.
            check(helper, WorldDifficultyData.phase1StartTicks(server) == 5L * 24000L,
                    "5 日が 120000 tick にならない: "
                            + WorldDifficultyData.phase1StartTicks(server));
            data.set(DifficultySetting.QUAKE_DAY, 0.5);
            // Fractional days are accepted: 0.5 × 24000 = 12000.
            check(helper, WorldDifficultyData.phase1StartTicks(server) == 12000L,
                    "半日が 12000 tick にならない");
            data.set(DifficultySetting.TD_MAX_MOBS, 42.0);
            // The override takes the place of concurrentCap from the design data passed in.
            check(helper, WorldDifficultyData.tdConcurrentCap(server, DesignData.td()) == 42,
                    "TD の上限 42 が効かない");
            // 範囲外の上限は範囲端に寄せられる（2000）
            data.set(DifficultySetting.TD_MAX_MOBS, 5000.0);
            check(helper, WorldDifficultyData.tdConcurrentCap(server, DesignData.td()) == 2000,
                    "範囲外の TD の上限が 2000 に収まらない: "
                            + WorldDifficultyData.tdConcurrentCap(server, DesignData.td()));
        } finally {
            data.replaceAll(saved);
        }
        helper.succeed();
    }

    /** {@code /ov} のコマンドでワールドの値を書き換え、戻せることの確認。 */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void commandsEditWorldValues(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        WorldDifficultyData data = WorldDifficultyData.get(server);
        Map<DifficultySetting, Double> saved = data.overrides();
        try {
            // 権限 4 で、出力は抑える
            CommandSourceStack source = server.createCommandSourceStack()
                    .withPermission(4).withSuppressedOutput();
            // Clearing all overrides first means the final isEmpty check reflects only what the
            // commands did.
            data.replaceAll(Map.of());
            // Commands are given without a leading slash; performPrefixedCommand accepts either
            // form.
            run(server, source, "ov difficulty mob_attack 2.5");
            check(helper, data.override(DifficultySetting.MOB_ATTACK).orElse(-1.0) == 2.5,
                    "/ov difficulty mob_attack 2.5 が効かない: " + data.overrides());
            // "reset" in place of a number clears that one setting's override.
            run(server, source, "ov difficulty mob_attack reset");
            check(helper, !data.isOverridden(DifficultySetting.MOB_ATTACK),
                    "reset で既定値に戻らない: " + data.overrides());
            run(server, source, "ov difficulty td_max_mobs 42");
            // /ov corruption speed も CORRUPTION_SPEED の上書きとして記録される。
            run(server, source, "ov corruption speed 3");
            // Both values are checked together after the two separate commands.
            check(helper, data.override(DifficultySetting.TD_MAX_MOBS).orElse(-1.0) == 42.0
                            && data.override(DifficultySetting.CORRUPTION_SPEED).orElse(-1.0)
                            == 3.0,
                    "td_max_mobs / corruption speed が効かない: " + data.overrides());
            // With no setting name, reset clears every override, including the one written by the
            // corruption command.
            run(server, source, "ov difficulty reset");
            check(helper, data.overrides().isEmpty(),
                    "/ov difficulty reset で全部戻らない: " + data.overrides());
        } finally {
            data.replaceAll(saved);
        }
        helper.succeed();
    }

    /** 被弾して減った体力。毎回新しい豚に当てて、すぐ消す。 */
    private static float damageTaken(GameTestHelper helper, DamageSource source) {
        // A fresh pig on each call avoids the hurt cooldown of a mob that was just hit, which
        // would reduce or absorb the next hit and skew the comparison.
        Mob victim = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(3, 2, 5));
        victim.setNoAi(true);
        float before = victim.getHealth();
        // Every measurement uses the same nominal 1.0, so differences between calls come from the
        // source and the current settings.
        victim.hurt(source, 1.0F);
        float taken = before - victim.getHealth();
        // Removing the pig stops repeated calls from stacking mobs on the same block.
        victim.discard();
        return taken;
    }

    /** 渡されたソースでコマンドを実行する。 */
    private static void run(MinecraftServer server, CommandSourceStack source, String command) {
        server.getCommands().performPrefixedCommand(source, command);
    }

    /**
     * Does nothing on success, leaving each test to call succeed at its end.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    private static void deleteQuietly(Path folder) {
        if (folder == null) {
            return;
        }
        // Files.walk lists a directory before its contents; reverse order puts children first, so
        // each directory is empty when it is deleted.
        try (Stream<Path> paths = Files.walk(folder)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // 後始末の失敗はテスト結果に関わらない（一時フォルダに残るだけ）
        }
    }

    private WorldDifficultyGameTests() {
    }
}
