/*
 * Game tests for the Pedicula mob, registered under the overgrown_vegetation namespace. They check
 * the static heading chooser against density fields given as lambdas, horizontal drift just after
 * spawning, the temporary 100% spore reading over its chunk, the four small fern-planting bombs it
 * scatters when killed, and how the sub mask is rolled and kept through a save. Tests that spawn
 * the mob put it at FEET in the empty template and check world state from scheduled callbacks. The
 * bomb test detaches other tests' spore devices and restores them before it fails or succeeds.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.PediculaEntity;
import com.veltera.overgrownvegetation.entity.VelophyllBombEntity;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.spore.SporeChunkBonus;
import com.veltera.overgrownvegetation.spore.SporeConcentration;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * ペディキュラの試験。向きの選び方、上にいる間のチャンクの胞子濃度、倒れたときの
 * 爆弾の散布、sub の抽選とセーブでの保持を見る。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class PediculaGameTests {
    /** 試験に使う空のテンプレート。 */
    private static final String TEMPLATE = "gametest_empty7";
    /** ペディキュラの基本の試験の batch。 */
    private static final String BATCH = "pedicula";
    /** 倒れたときの爆弾の散布を見る試験の batch。 */
    private static final String BOMB_BATCH = "pedicula_bombs";
    /** 湧いた直後の漂いを見る試験の batch。 */
    private static final String DRIFT_BATCH = "pedicula_drift";
    /** テンプレート隅からの相対位置。 */
    private static final BlockPos FEET = new BlockPos(3, 2, 3);
    /** 爆弾の散布を再現可能にする種。 */
    private static final long SCATTER_SEED = 20260926L;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(PediculaGameTests.class);
        }

        /**
         * Private constructor: the holder is only a carrier for static members.
         */
        private Registration() {}
    }

    /**
     * 向きは周りの過繫茂を避ける。西が過繫茂なら東へ、北が過繫茂なら南へ向き直り、
     * 過繫茂と繁茂に挟まれたら薄い繁茂の側へ抜ける。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 20, batch = BATCH)
    public static void headingLeavesOvergrowth(GameTestHelper helper) {
        // 西が過繫茂: 東(0 度)へ向き直る
        double east = PediculaEntity.calmestHeading(10.0, 0.0, (x, z) -> x < 0 ? 1.0 : 0.0);
        // 数値誤差を見込んで 10 度の許容を入れる
        if (!(Math.abs(Math.toDegrees(east)) < 10.0)) {
            // The lambda returns 1.0 for any sample west of x = 0 and 0.0 elsewhere, so only the
            // east side is calm; 0 degrees is east.
            helper.fail("西が過繫茂なのに東へ向かない: " + Math.toDegrees(east) + " 度");
            return;
        }
        // 北が過繫茂: 南(=90度)へ向き直る
        double south = PediculaEntity.calmestHeading(0.0, 10.0, (x, z) -> z < 0 ? 1.0 : 0.0);
        // Per the failure message, +Z is 90 degrees, so a north-only density field should give
        // about 90, with the same 10-degree tolerance.
        if (!(Math.abs(Math.toDegrees(south) - 90.0) < 10.0)) {
            helper.fail("北が過繫茂なのに南(+Z = 90 度)へ向かない: " + Math.toDegrees(south) + " 度");
            return;
        }
        // 西が過繫茂・東が繁茂: 薄い東側へ
        double away = PediculaEntity.calmestHeading(0.0, 0.0, (x, z) ->
                x < -8 ? 1.0 : x > 8 ? 0.5 : 0.0);
        // The field is 1.0 beyond 8 blocks west, 0.5 beyond 8 blocks east and 0.0 in between, so
        // both sides are dense; the expected heading is still east, toward the lower of the two
        // values.
        if (!(Math.abs(Math.toDegrees(away)) < 10.0)) {
            helper.fail("過繫茂(西)と繁茂(東)に挟まれたら、薄い繁茂の側(東)へ抜けるはず: "
                    + Math.toDegrees(away) + " 度");
            return;
        }
        // Reached only when all three headings fall within tolerance.
        helper.succeed();
    }

    /**
     * 避ける向きが決まらないときは向きを変えない(NaN)。周りに過繫茂が無いとき、
     * 四方が過繫茂のとき、読み込まれていない向きしか差が無いときがそれに当たる。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 20, batch = BATCH)
    public static void headingHoldsWhenUndecided(GameTestHelper helper) {
        // 周りに過繫茂が無い
        if (!Double.isNaN(PediculaEntity.calmestHeading(0.0, 0.0, (x, z) -> 0.0))) {
            // A uniform 0.0 field gives no side to flee from, so NaN (keep the current heading) is
            // expected.
            helper.fail("周りに過繫茂が無いのに向きを変えようとした");
            return;
        }
        // 四方が過繫茂(内陸)
        if (!Double.isNaN(PediculaEntity.calmestHeading(0.0, 0.0, (x, z) -> 1.0))) {
            // A uniform 1.0 field is just as flat, so it must also give NaN.
            helper.fail("四方が過繫茂(内陸)なのに向きを決めた");
            return;
        }
        // 北だけ未読込: 未読込の向きへは吸い寄せられない
        double unknownNorth = PediculaEntity.calmestHeading(0.0, 0.0,
                (x, z) -> z < -20 ? Double.NaN : 1.0);
        // NaN samples beyond z = -20 stand for unloaded ground and every other sample is 1.0, so
        // the only difference is the unknown side; the chooser must not treat it as calm.
        if (!Double.isNaN(unknownNorth)) {
            helper.fail("読み込まれていない北へ吸い寄せられた: " + Math.toDegrees(unknownNorth) + " 度");
            return;
        }
        helper.succeed();
    }

    /** 湧いた直後から横へ漂い始める(期待する距離は MobStats の漂う速さから)。 */
    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = DRIFT_BATCH)
    public static void startsDriftingRightAway(GameTestHelper helper) {
        // Spawned with normal AI, unlike the chunk test, because the test needs it to move by
        // itself.
        PediculaEntity pedicula = helper.spawn(ModEntities.PEDICULA.get(), FEET);
        Vec3 start = pedicula.position();
        // Half of driftSpeed times 15, capped at 1 block; e.g. driftSpeed 0.1 gives 0.75, while
        // 0.2 gives 1.5, which is capped to 1.0.
        double expected = Math.min(0.5 * MobStats.drift("pedicula").driftSpeed() * 15.0, 1.0);
        helper.runAfterDelay(30L, () -> {
            // horizontalDistance ignores Y, so rising or sinking does not count toward the drift.
            double moved = pedicula.position().subtract(start).horizontalDistance();
            // Discarded before the check so the mob does not stay in the level after either
            // outcome.
            pedicula.discard();
            if (moved < expected) {
                helper.fail(String.format(Locale.ROOT,
                        "湧いてから 30 tick で横へ %.3f ブロックしか動いていない(%.3f 以上のはず)",
                        moved, expected));
                return;
            }
            helper.succeed();
        });
    }

    /**
     * 上にいる間だけチャンクの胞子濃度を 100% にし、持続する濃度(lasting)や
     * チャンクへの胞子の積み増しには効かせない。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 60, batch = BATCH)
    public static void coversTheChunkOnlyWhileThere(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(FEET);
        ChunkPos chunk = new ChunkPos(at);
        // 胞子除去装置の圏内では濃度を確かめられない
        if (SporeDeviceData.insidePurifier(level, at)) {
            helper.fail("テスト場が胞子除去装置の圏内にある(ほかのテストの装置が残っている?)");
            return;
        }
        // Baselines for the concentration and the chunk bonus, compared after the mob has been
        // present.
        double before = SporeConcentration.percentAt(level, chunk);
        double bonusBefore = SporeChunkBonus.get(level, chunk);
        // A chunk already at 100% could not show the rise, so the test stops rather than pass
        // vacuously.
        if (before >= 100.0) {
            helper.fail("テスト場のチャンクが最初から 100%(確かめられない): " + before);
            return;
        }

        // No free will plus setNoAi keeps it at FEET, so the chunk being read stays the one it is
        // over.
        PediculaEntity pedicula = helper.spawnWithNoFreeWill(ModEntities.PEDICULA.get(), FEET);
        pedicula.setNoAi(true);

        // 上にいる間の濃度を見てから消す
        helper.runAfterDelay(5L, () -> {
            double during = SporeConcentration.percentAt(level, chunk);
            if (during < 100.0) {
                helper.fail("上にいるのに胞子濃度が 100% になっていない: " + during);
                return;
            }
            // いる間の 100% は一時的: 繁茂バイオーム化の判定(lasting)にまで効かせない
            double lasting = SporeConcentration.lastingPercentAt(level, chunk);
            if (lasting >= 100.0) {
                helper.fail("いる間だけの 100% が繁茂バイオーム化の判定にまで効いている: " + lasting);
                return;
            }
            // Exact double comparison: any spores added to the chunk bonus while the mob is
            // present change the value and fail.
            if (SporeChunkBonus.get(level, chunk) != bonusBefore) {
                helper.fail("チャンクへ胞子を積んでいる(いる間だけのはず)");
                return;
            }
            // Removing the mob at tick 5 lets the tick-10 callback observe the state after it is
            // gone.
            pedicula.discard();
        });

        // いなくなった後は 100% でなくなる
        helper.runAfterDelay(10L, () -> {
            // Five ticks after the discard, the reading must have dropped below 100%.
            double after = SporeConcentration.percentAt(level, chunk);
            if (after >= 100.0) {
                helper.fail("いなくなったのに胞子濃度が 100% のまま: " + after);
                return;
            }
            helper.succeed();
        });
    }

    /**
     * 倒すとすぐ消えて、ヴェロフィルの爆弾より小さな胞子爆弾を 4 つまき、
     * 60 tick のうちに着弾点ごとに汚染シダが 1 株ずつ湧く。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 200, batch = BOMB_BATCH)
    public static void shotDownScattersFernBombs(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // ほかの試験の装置を一時的に外す(終わったら戻す)
        long[][] devices = SporeDeviceData.isolateForTests(level);
        PediculaEntity pedicula = helper.spawnWithNoFreeWill(ModEntities.PEDICULA.get(), FEET);
        // Seeds the mob's own random before kill, so the scatter positions and the expected fern
        // cells repeat on each run.
        pedicula.getRandom().setSeed(SCATTER_SEED);
        pedicula.kill();
        // 爆弾は kill() と同じ tick に湧いている
        List<VelophyllBombEntity> bombs =
                level.getEntitiesOfClass(VelophyllBombEntity.class, helper.getBounds());
        // All four bombs must exist and each must plant a fern; a non-planting bomb makes the
        // counts differ.
        long planting = bombs.stream().filter(VelophyllBombEntity::plantsFern).count();
        if (bombs.size() != 4 || planting != 4) {
            // Devices are restored before every fail, because a failed test ends before the
            // 60-tick callback that would restore them.
            SporeDeviceData.restoreForTests(level, devices);
            helper.fail("散った胞子爆弾が 4 つでない(爆弾 " + bombs.size() + " / うちシダを植えるもの " + planting + ")");
            return;
        }
        // Any bomb of size 1.0 or more counts as full-size.
        if (bombs.stream().anyMatch(b -> b.size() >= 1.0f)) {
            SporeDeviceData.restoreForTests(level, devices);
            helper.fail("散る爆弾がヴェロフィルの爆弾と同じ大きさ(小さくなっていない)");
            return;
        }
        // 湧いたシダを毎 tick 記録する
        Map<UUID, BlockPos> ferns = new LinkedHashMap<>();
        helper.onEachTick(() -> {
            for (BlightFernEntity fern : level.getEntitiesOfClass(
                    BlightFernEntity.class, helper.getBounds().inflate(1.0))) {
                ferns.putIfAbsent(fern.getUUID(), fern.blockPosition());
            }
        });
        // 倒れる演出を挟まずに消えている
        helper.runAfterDelay(3L, () -> {
            // Three ticks is far shorter than a 20-tick death animation, so the mob must be
            // removed almost at once.
            if (!pedicula.isRemoved()) {
                SporeDeviceData.restoreForTests(level, devices);
                helper.fail("倒したのに消えていない(バニラの 20 tick 倒れる演出のまま?)");
            }
        });
        helper.runAfterDelay(60L, () -> {
            // Restored first, so the devices return whatever the checks below decide.
            SporeDeviceData.restoreForTests(level, devices);
            // シダは足元と同じ高さの、着弾点の真下のマスに湧くはず
            int floorY = helper.absolutePos(FEET).getY();
            Map<BlockPos, Integer> expected = new LinkedHashMap<>();
            List<String> bursts = new ArrayList<>();
            for (VelophyllBombEntity bomb : bombs) {
                if (!bomb.isRemoved()) {
                    helper.fail("60 tick 経っても炸裂していない爆弾がある(いま "
                            + relative(helper, bomb.position()) + ")");
                    return;
                }
                // BlockPos.containing floors X and Z at floor height; e.g. a bomb at x 12.7, z 4.2
                // maps to column 12, 4.
                BlockPos burstAt = BlockPos.containing(bomb.getX(), floorY, bomb.getZ());
                // merge sums repeats, so two bombs bursting over the same cell expect two ferns
                // there.
                expected.merge(burstAt, 1, Integer::sum);
                bursts.add(relative(helper, bomb.position()));
            }
            Map<BlockPos, Integer> spawned = new LinkedHashMap<>();
            ferns.values().forEach(at -> spawned.merge(at, 1, Integer::sum));
            // Map.equals compares cells and counts regardless of order, so a missing, extra or
            // displaced fern fails.
            if (!spawned.equals(expected)) {
                helper.fail("着弾点ごとに汚染シダが 1 株ずつ湧いていない: 炸裂点 " + bursts
                        + " / 湧くはずのマス " + relative(helper, expected)
                        + " / 湧いたマス " + relative(helper, spawned));
                return;
            }
            helper.succeed();
        });
    }

    private static String relative(GameTestHelper helper, Vec3 absolute) {
        Vec3 v = helper.relativeVec(absolute);
        // Locale.ROOT keeps a dot as the decimal separator in the message.
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    /** マスごとの数を、テンプレート相対の座標で文字列にする。 */
    private static String relative(GameTestHelper helper, Map<BlockPos, Integer> counts) {
        // Subtracting the template origin turns absolute cells into template-relative ones, and
        // counts above 1 get a suffix such as "×2".
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        List<String> out = new ArrayList<>();
        counts.forEach((pos, n) -> out.add(pos.subtract(origin).toShortString()
                + (n > 1 ? " ×" + n : "")));
        return out.toString();
    }

    /**
     * sub の付き方は 3 本それぞれ独立に約 50% で抽選され、8 通りの付き方がすべて出る。
     * 付き方はセーブを挟んでも変わらない。
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 20, batch = BATCH)
    public static void subsVaryAndSurviveSave(GameTestHelper helper) {
        // A fixed seed makes the 800 rolls identical each run, so the distribution checks cannot
        // fail at random.
        RandomSource random = RandomSource.create(20260923L);
        boolean[] seen = new boolean[8];
        int[] perBone = new int[3];
        int rolls = 800;
        for (int i = 0; i < rolls; i++) {
            int mask = PediculaEntity.rollSubs(random, 0.5);
            // seen is indexed by the mask, so masks must lie in 0 to 7; bit b stands for sub b+1.
            seen[mask] = true;
            for (int b = 0; b < 3; b++) {
                if ((mask & (1 << b)) != 0) {
                    perBone[b]++;
                }
            }
        }
        for (int mask = 0; mask < 8; mask++) {
            if (!seen[mask]) {
                helper.fail("sub の付き方 " + Integer.toBinaryString(mask) + " が 800 体で 1 度も出ない");
                return;
            }
        }
        // 各 sub の付く割合が 40%〜60% に収まる
        for (int b = 0; b < 3; b++) {
            // With 800 rolls the allowed band is 320 to 480 hits per sub.
            if (perBone[b] < rolls * 0.4 || perBone[b] > rolls * 0.6) {
                helper.fail("sub" + (b + 1) + " の付く割合が 50% から外れている: "
                        + perBone[b] + " / " + rolls);
                return;
            }
        }

        // セーブを挟んだら付き方がそのまま残る
        ServerLevel level = helper.getLevel();
        // Two separate instances, so any mask on the second can only come from the saved tag.
        PediculaEntity before = ModEntities.PEDICULA.get().create(level);
        PediculaEntity after = ModEntities.PEDICULA.get().create(level);
        if (before == null || after == null) {
            helper.fail("ペディキュラを作れない");
            return;
        }
        // 5 is binary 101, bits 0 and 2.
        before.setSubMask(5); // sub1 + sub3
        CompoundTag tag = new CompoundTag();
        before.saveWithoutId(tag);
        // 2 (binary 010) differs from 5, so a load that ignores the mask leaves 2 and the check
        // fails.
        after.setSubMask(2);
        after.load(tag);
        if (after.subMask() != 5) {
            helper.fail("セーブを挟んだら sub の付き方が変わった: " + Integer.toBinaryString(after.subMask()));
            return;
        }
        helper.succeed();
    }

    private PediculaGameTests() {
    }
}
