/*
 * GameTests for cave breathing. One test checks the CaveBreathing functions directly against the
 * design table: flow sign, soak factor and exhale amount. The other three run SporeField
 * simulations and compare the outcomes. The shared helper run builds a fresh field with a fixed
 * seed, emits at one point and marks it as a mouth. It then sets that chunk's soak multiplier and
 * the ley parameters, steps the field for a given number of days and reports the sprout day, the
 * peak underground amount and corruption. Each result is logged before it is asserted, so a
 * failure message carries the measured numbers.
 */
package com.veltera.overgrownvegetation.corruption.cave;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeField;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 洞窟の "呼吸" の GameTest：
 *
 *  - {@code inhaleExhaleCalmRule}：吸う／吐く／凪の符号の決まりと、吸い込み・吐き出し量。
 *  - {@code windwardMouthSoaksAndSprouts}：吸う口の洞窟は地下に溜まって芽吹き、吸わない口には溜まらない。
 *  - {@code leyLineCaveSproutsSooner}：地脈の線に近い洞窟は遠い洞窟より先に芽吹く。
 *  - {@code exhaleIsASourceDownwind}：吐く口が風下の発生源になる。
 * 数値は設計テーブルから読む。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class CaveBreathGameTests {

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onCaveBreathGameTests(RegisterGameTestsEvent event) {
            // Registers this class's @GameTest methods when the mod event bus fires the game-test
            // registration event.
            event.register(CaveBreathGameTests.class);
        }
        private Registration() {}
    }

    /** 試験A：流れの符号の決まりと吸い込み・吐き出し量。 */
    @GameTest(template = "gametest_empty7", batch = "breath_a")
    public static void inhaleExhaleCalmRule(GameTestHelper helper) {
        CaveTable.Breath b = DesignData.cave().breath;
        // With the first and third arguments zero, the second argument alone sets the sign: -1
        // must give more than 0.9, +1 less than -0.9, and 0 exactly zero.
        final double gp = 0.0, wind = 0.0;
        double inhale = CaveBreathing.flow(gp, -1.0, wind, b.flowThreshold, true);
        double exhale = CaveBreathing.flow(gp, 1.0, wind, b.flowThreshold, true);
        double calm = CaveBreathing.flow(gp, 0.0, wind, b.flowThreshold, true);
        helper.m_246336_(inhale > 0.9 && exhale < -0.9 && calm == 0.0,
                "出入りの決まりが違う: 吸う " + inhale + "・吐く " + exhale + "・凪 " + calm);
        // 吸う口だけが吸い込み、吐く口・凪の口は吸わない
        helper.m_246336_(CaveBreathing.soakFactor(inhale, false, 1.0, b) > 1.0f,
                "吹き込む口が吸わない");
        // An exhaling or calm mouth must soak exactly nothing, not just little, while the inhaling
        // mouth above must exceed 1.
        helper.m_246336_(CaveBreathing.soakFactor(exhale, false, 1.0, b) == 0.0f
                        && CaveBreathing.soakFactor(calm, false, 1.0, b) == 0.0f,
                "吹き出す・凪の口が吸った");
        // 縦穴は夜に吸い昼に吐く
        helper.m_246336_(CaveBreathing.flow(Double.NaN, 1.0, wind, b.flowThreshold, false) > 0
                        && CaveBreathing.flow(Double.NaN, 1.0, wind, b.flowThreshold, true) < 0,
                "縦穴が夜に吸い昼に吐かない");
        // 入口 B は A の二倍より強く吐き、きれいな洞窟と吸う口は吐かない
        double exA = CaveBreathing.exhaleAmount(exhale, 1.0, false, 1.0, b, 1.0);
        // The only change from exA is the third argument, set to true, and the result must be more
        // than double: an exA of 0.5 needs an exB above 1.0.
        double exB = CaveBreathing.exhaleAmount(exhale, 1.0, true, 1.0, b, 1.0);
        helper.m_246336_(exA > 0 && exB > exA * 2.0,
                "入口 B がいちばん強く吐かない: " + exA + " / " + exB);
        // A second argument of 0 (a clean cave) or an inhaling flow must give exactly zero output.
        helper.m_246336_(CaveBreathing.exhaleAmount(exhale, 0.0, false, 1.0, b, 1.0) == 0.0
                        && CaveBreathing.exhaleAmount(inhale, 1.0, false, 1.0, b, 1.0) == 0.0,
                "きれいな洞窟・吸う口が吐いた");
        helper.m_177412_();
    }

    /**
     * 洞窟の口を1つ置いた場を days 日ぶん進め、{芽吹いた日（未発芽は -1）, 地下の最大量, 地上汚染 1/0} を返す。
     */
    static double[] run(float surfaceMul, long leySeed, double ley, int x, int z,
                        double emit, double days) {
        // Every call builds a new field with seed 9, so two runs differ only in their arguments.
        SporeField.Params p = SporeFieldTable.gameDefaults();
        SporeField f = new SporeField(9L, p);
        f.emitPoint(x, z, emit);
        f.setMouth(x, z, 1.0f);
        Long2FloatOpenHashMap mul = new Long2FloatOpenHashMap();
        // The soak map is keyed by chunk position, so x and z are chunk coordinates, and only the
        // mouth's chunk gets the multiplier; passing 0 turns soaking off for this mouth.
        mul.put(ChunkPos.m_45589_(x, z), surfaceMul);
        f.breathSoak = mul;
        f.leySeed = leySeed;
        f.leyGermMax = ley;
        PrevailingWind.Sample wind = new PrevailingWind.Sample();
        // Steps are days × 24000 ticks divided by the step length and truncated; for example, 4
        // days with 20-tick steps gives 4800 steps.
        int steps = (int) (days * 24000 / p.stepTicks);
        double sproutDay = -1, soakEdge = 0;
        for (int i = 1; i <= steps; i++) {
            f.step(new SporeField.Conditions((long) i * p.stepTicks, false, false, false), wind);
            // 地下の量は最大値で測る
            soakEdge = Math.max(soakEdge, f.under(x, z) + f.underDeposited(x, z));
            if (sproutDay < 0) {
                if (f.caveCount(x, z) > 0) {
                    // The first step with any cave count is converted back to days, e.g. step 1200
                    // at 20 ticks is day 1.0; if nothing ever sprouts the value stays -1.
                    sproutDay = (double) i * p.stepTicks / 24000.0;
                }
            }
        }
        // Corruption is read only once, after the last step.
        return new double[]{sproutDay, soakEdge, f.isCorrupted(x, z) ? 1.0 : 0.0};
    }

    /** 試験B：吸う口の洞窟は地下に溜まって芽吹き、吸わない口の地下には溜まらない。 */
    @GameTest(template = "gametest_empty7", batch = "breath_b", timeoutTicks = 200)
    public static void windwardMouthSoaksAndSprouts(GameTestHelper helper) {
        // Both runs share seed 0, ley 1.0, a mouth at (3, 3), emission 0.3 and 4 days; only the
        // soak multiplier differs, the table's inhale gain against 0.
        float wind = (float) DesignData.cave().breath.inhaleGain;
        double[] a = run(wind, 0L, 1.0, 3, 3, 0.3, 4.0);
        double[] b = run(0.0f, 0L, 1.0, 3, 3, 0.3, 4.0);
        String ledger = String.format("吸う口: 地下 %.4f・芽吹いた日 %.2f・地上 %s / 吸わない口: 地下 %.4f・芽吹いた日 %.2f",
                a[1], a[0], a[2] > 0 ? "汚染" : "きれい", b[1], b[0]);
        OvergrownVegetation.LOGGER.info("[breath test] {}", ledger);
        // 吸わない口の地下には溜まらない
        helper.m_246336_(a[1] > 0 && b[1] == 0.0, "吹き出す・凪の口が吸った: " + ledger);
        helper.m_246336_(a[0] > 0,
                "吹き込む口の洞窟が芽吹かない: " + ledger);
        helper.m_177412_();
    }

    /** 試験C：地脈の線に近い洞窟が遠い洞窟より先に芽吹く。 */
    @GameTest(template = "gametest_empty7", batch = "breath_c", timeoutTicks = 200)
    public static void leyLineCaveSproutsSooner(GameTestHelper helper) {
        long seed = 12345L;
        int near = -1, far = -1;
        // This scans chunk columns along block z = 8, checking each column's centre block x = cx ×
        // 16 + 8, and stops once it has found both a column within 4 of a ley line and one farther
        // than 90.
        for (int cx = 0; cx < 4000 && (near < 0 || far < 0); cx++) {
            double m = LeyLines.distanceToLine(seed, cx * 16 + 8, 8);
            if (near < 0 && m < 4.0) {
                near = cx;
            }
            if (far < 0 && m > 90.0) {
                far = cx;
            }
        }
        // 同じ条件（emit 0.12、6日）で座標だけを変えて比べる
        float gain = (float) DesignData.cave().breath.inhaleGain;
        // The chunk index is passed straight to run as its x coordinate, because run works in
        // chunk coordinates.
        double[] k = run(gain, seed, 3.0, near, 0, 0.12, 6.0);
        double[] f = run(gain, seed, 3.0, far, 0, 0.12, 6.0);
        String ledger = String.format("線の上: 芽吹いた日 %.2f / 遠い: %.2f", k[0], f[0]);
        OvergrownVegetation.LOGGER.info("[breath test] {}", ledger);
        // This passes when the near cave sprouts and the far one either never sprouts (-1) or
        // sprouts on a later day.
        helper.m_246336_(k[0] > 0 && (f[0] < 0 || k[0] < f[0]),
                "地脈の線に近い洞窟が早く芽吹かない: " + ledger);
        helper.m_177412_();
    }

    /**
     * 試験D：吐く口が風下の発生源になる。
     * 1日ぶん一定間隔で吐き出した場と吐かない場を同じ風で進め、風下・風上の空気中の量を比べる。
     */
    @GameTest(template = "gametest_empty7", batch = "breath_d", timeoutTicks = 200)
    public static void exhaleIsASourceDownwind(GameTestHelper helper) {
        CaveTable.Breath b = DesignData.cave().breath;
        SporeField.Params p = SporeFieldTable.gameDefaults();
        PrevailingWind.Sample wind = new PrevailingWind.Sample();
        // The wind blows along +x at full strength, so positive x cells are downwind of the source
        // at (0, 0).
        wind.dirX = 1.0;
        wind.strength = 1.0;
        // 昼に入口 B から吐く量
        double amount = CaveBreathing.exhaleAmount(
                CaveBreathing.flow(0.0, 1.0, 0.0, b.flowThreshold, true), 1.0, true, 1.0, b, 1.0);
        SporeField emit = new SporeField(5L, p);
        // Both fields use seed 5, so the periodic emissions are the only difference between them.
        SporeField none = new SporeField(5L, p);
        // The interval is converted to steps with a floor of 1, so the modulo never divides by
        // zero; for example, 600 interval ticks at 20-tick steps emits every 30th step.
        int interval = Math.max(1, b.intervalTicks / p.stepTicks);
        for (int i = 1; i <= 24000 / p.stepTicks; i++) {
            if (i % interval == 0) {
                emit.emitPoint(0, 0, amount);
            }
            emit.step(new SporeField.Conditions((long) i * p.stepTicks, false, false, false), wind);
            none.step(new SporeField.Conditions((long) i * p.stepTicks, false, false, false), wind);
        }
        double down = 0, up = 0;
        // Air is summed over six cells on each side of the source, excluding the source cell
        // itself.
        for (int i = 1; i <= 6; i++) {
            down += emit.air(i, 0);
        }
        for (int i = -6; i <= -1; i++) {
            up += emit.air(i, 0);
        }
        String ledger = String.format("風下 %.4f / 風上 %.4f / 吐かない場の風下 %.4f",
                down, up, none.air(3, 0));
        OvergrownVegetation.LOGGER.info("[breath test] {}", ledger);
        // The control's single cell at x = 3 is scaled by six to match the six-cell downwind sum,
        // and the added 1e-9 keeps the test strict even when the control is zero.
        helper.m_246336_(down > 0 && down > up && down > none.air(3, 0) * 6.0 + 1e-9,
                "吐く口が風下の発生源にならない: " + ledger);
        helper.m_177412_();
    }
}
