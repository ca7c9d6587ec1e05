/*
 * Checks the climax table from DesignData and the ErosionFood calculations as plain numbers, with
 * no blocks placed or read in the test world. Each test reads the current table and evaluates it
 * at fixed percentages such as 0, 34, half, the maximum, twice the maximum and a negative value.
 * Results are compared within EPSILON or a looser tolerance, helper.fail is called with the
 * mismatching value, and helper.succeed is called only after every check passes. The nested
 * Registration class hands this class to the game test registry when the mod bus fires
 * RegisterGameTestsEvent. Checks that depend on the default tuning (reduction 0.5, bonus 5,
 * maximum 100) run only when the table holds those exact values, so other tuning still has to pass
 * the proportional checks.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.spore.ErosionFood;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 侵食度と侵食食料ライフの回帰検証用ゲームテスト。
 *
 * <p>{@link ClimaxTable} の純粋関数を直接数値で検証する。侵食食料ライフも同様で、
 * {@link ErosionFood} の上限・回復閾値・回復量の純粋計算を叩く。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class ErosionGameTests {

    /**
     * Absolute tolerance for comparing table outputs; the default-value health check uses 1e-4
     * instead, and the refill-cost check allows a difference of 1.0.
     */
    private static final double EPSILON = 1e-6;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Hands every @GameTest method of the outer class to the framework; without this
            // listener the tests are never registered.
            event.register(ErosionGameTests.class);
        }

        private Registration() {
        }
    }

    /** 侵食度が % に対して直線で伸び、0 未満と最大 % 超えでは頭打ちになること。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void scaleIsLinearAndClamped(GameTestHelper helper) {
        ClimaxTable table = DesignData.climax();
        double max = table.maxPercent();

        if (Math.abs(table.scale(0.0)) > EPSILON) {
            helper.fail("0% なのに効いている: " + table.scale(0.0));
            return;
        }
        if (Math.abs(table.scale(max) - 1.0) > EPSILON) {
            helper.fail("最大 % で 1.0 にならない: " + table.scale(max));
            return;
        }
        // Twice the maximum must still give 1.0, which checks the upper clamp; the -5% case below
        // checks the lower clamp.
        if (Math.abs(table.scale(max * 2.0) - 1.0) > EPSILON) {
            helper.fail("最大を超えた % が頭打ちになっていない: " + table.scale(max * 2.0));
            return;
        }
        if (Math.abs(table.scale(-5.0)) > EPSILON) {
            helper.fail("負の % が 0 になっていない: " + table.scale(-5.0));
            return;
        }
        // Linearity is checked only at the midpoint, for example scale(50) must be 0.5 when the
        // maximum is 100.
        double half = table.scale(max * 0.5);
        if (Math.abs(half - 0.5) > EPSILON) {
            helper.fail("半分の % で 0.5 にならない(直線でない): " + half);
            return;
        }
        helper.succeed();
    }

    /**
     * 最大体力の減少量が % に比例すること。
     *
     * プレイヤー数値(体力 20)に換算した減少量も比例していることを確かめる。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void maxHealthDropsInProportion(GameTestHelper helper) {
        ClimaxTable table = DesignData.climax();

        double atFull = table.maxHealthReduction();
        // 34% の体力ペナルティ量(MAX でのペナルティ × 34/MAX)
        double at34 = table.maxHealthReduction() * table.scale(34.0);
        // Direct proportion, for example 0.5 × 34 / 100 = 0.17 with the default values.
        double expected = atFull * (34.0 / table.maxPercent());

        if (Math.abs(at34 - expected) > EPSILON) {
            helper.fail("34% の効きが比例していない: " + at34 + " / 期待 " + expected);
            return;
        }

        // プレイヤー体力 20 のときに失われる体力量
        double lost = 20.0 * at34;
        // Both sides are scaled by the same 20 points of health, so this can fail only if the
        // scaled values stop being finite or their difference grows beyond EPSILON.
        double expectedLost = 20.0 * expected;
        if (Math.abs(lost - expectedLost) > EPSILON) {
            helper.fail("体力の減少量が合わない: " + lost + " / 期待 " + expectedLost);
            return;
        }
        // 既定値(最大 0.5・最大 % 100)では 34% で体力 -3.4 になる。
        if (Math.abs(atFull - 0.5) < EPSILON && Math.abs(table.maxPercent() - 100.0) < EPSILON) {
            if (Math.abs(lost - 3.4) > 1e-4) {
                helper.fail("既定値での減少量が -3.4 でない: -" + lost);
                return;
            }
        }
        helper.succeed();
    }

    /** ギアのコンタミネーション上乗せが % に比例すること。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void gearContaminationScalesInProportion(GameTestHelper helper) {
        ClimaxTable table = DesignData.climax();
        double max = table.maxPercent();

        // scale(max) should be 1, so bonusAtFull is expected to equal the raw bonus.
        double bonusAtFull = table.gearContaminationBonus() * table.scale(max);
        double bonusAt34 = table.gearContaminationBonus() * table.scale(34.0);
        if (Math.abs(bonusAt34 - bonusAtFull * (34.0 / max)) > EPSILON) {
            helper.fail("上乗せが比例していない: " + bonusAt34);
            return;
        }
        if (Math.abs(table.gearContaminationBonus() - 5.0) < EPSILON && Math.abs(max - 100.0) < EPSILON) {
            // 最大到達時に ×6 になることの目安チェック(1 + 上乗せ)。
            double factorAtFull = 1.0 + bonusAtFull;
            // With bonus 5 at 100%, the factor is 1 + 5 × 1 = 6.
            if (Math.abs(factorAtFull - 6.0) > EPSILON) {
                helper.fail("100% での倍率が 6 倍でない: " + factorAtFull);
                return;
            }
        }
        helper.succeed();
    }

    /** 減る速さが増える速さより速いこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void decayIsFasterThanGain(GameTestHelper helper) {
        ClimaxTable table = DesignData.climax();
        // 1 tick あたりに換算して比べる。
        double gainPerTick = table.gainPerInterval() / table.gainIntervalTicks();
        double decayPerTick = table.decayPerInterval() / table.decayIntervalTicks();
        // Equal rates also fail, so decay must be strictly faster.
        if (decayPerTick <= gainPerTick) {
            helper.fail("減る速さが増える速さ以下: 増 " + gainPerTick + " / 減 " + decayPerTick);
            return;
        }
        helper.succeed();
    }

    // ---- 侵食食料ライフ ----

    /** 上限が侵食度に対して単調に減り、0% でバニラの 20、最大到達時も 1 以上を残すこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void foodMaxDropsInProportion(GameTestHelper helper) {
        ClimaxTable table = DesignData.climax();
        // The ErosionFood methods take the percentage as a float, so the table maximum is
        // narrowed.
        float max = (float) table.maxPercent();

        if (ErosionFood.maxFood(0f) != 20) {
            helper.fail("0% で上限がバニラと違う: " + ErosionFood.maxFood(0f));
            return;
        }
        int atFull = ErosionFood.maxFood(max);
        int atHalf = ErosionFood.maxFood(max * 0.5f);
        // Monotonic decrease is sampled at three points only: full, half, and 0% (where the value
        // is 20).
        if (!(atFull <= atHalf && atHalf <= 20)) {
            helper.fail("上限が % に対して単調に減っていない: 満 " + atFull + " / 半 " + atHalf);
            return;
        }
        if (atFull < 1) {
            helper.fail("上限が 1 未満になった: " + atFull);
            return;
        }
        helper.succeed();
    }

    /** 再補充コスト非依存性: 侵食度によらず「空ゲージを埋めるのに必要な食料の量」が一定であること。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void refillCostIsUnchanged(GameTestHelper helper) {
        ClimaxTable table = DesignData.climax();
        for (float p : new float[] {0f, 25f, 50f, 75f, (float) table.maxPercent()}) {
            // A factor of zero or less is rejected before it is used as a divisor below.
            double factor = ErosionFood.restoreFactor(p);
            if (factor <= 0) {
                helper.fail(p + "% で回復量が 0 倍になった(食べても永久に満たせない)");
                return;
            }
            // バニラ換算の必要満腹度量 = 上限 ÷ 回復倍率 が、侵食度によらず常に 20 になること。
            // 上限は整数に丸められるため、端数(±1)を許容する。
            double effective = ErosionFood.maxFood(p) / factor;
            if (Math.abs(effective - 20.0) > 1.0) {
                helper.fail(p + "% で必要な食料の量が変わった: バニラ換算 " + effective + " / 期待 20");
                return;
            }
        }
        helper.succeed();
    }

    /** 回復が始まる自然回復の閾値が上限に追従し、常に 1 以上であること(永久に回復しないケースを作らない)。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void regenThresholdFollowsMax(GameTestHelper helper) {
        ClimaxTable table = DesignData.climax();
        // At 0% the threshold must be exactly 18.
        if (ErosionFood.regenThreshold(0f) != 18) {
            helper.fail("0% で回復の閾値がバニラ(18)と違う: " + ErosionFood.regenThreshold(0f));
            return;
        }
        float max = (float) table.maxPercent();
        int cap = ErosionFood.maxFood(max);
        int threshold = ErosionFood.regenThreshold(max);
        // The threshold is compared with the cap at the maximum percentage only.
        if (threshold > cap) {
            helper.fail("回復の閾値が上限を超えている(永久に回復しない): 閾値 " + threshold + " / 上限 " + cap);
            return;
        }
        if (threshold < 1) {
            helper.fail("回復の閾値が 1 未満: " + threshold);
            return;
        }
        helper.succeed();
    }

    private ErosionGameTests() {
    }
}
