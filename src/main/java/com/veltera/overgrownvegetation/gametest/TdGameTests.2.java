package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.ecosystem.EcosystemData;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.td.TargetBlock;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdEvents;
import com.veltera.overgrownvegetation.td.TdTargets;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {

    /**
     * Fixture for the corruption tests: a floating target with two stone probes, one directly
     * below it and one 16 blocks along x. Corruption is detected by a probe no longer being stone.
     */
    private record SkyBase(TdStage s, BlockPos target, BlockPos nearProbe, BlockPos farProbe) {

        /**
         * 空中に浮いたターゲットと、その真下・16 ブロック先に石を置いた足場を作る。
         */
        static SkyBase build(TdStage s) {
            BlockPos target = s.abs(new BlockPos(3, 40, 3));
            BlockPos near = target.below();
            // Moving 16 blocks along x always lands in the next chunk column, so the far probe
            // checks that corruption crosses a chunk boundary.
            BlockPos far = target.offset(16, 0, 0);
            s.forceChunk(target);
            // Both chunks must be force-loaded, or the far stone may not be placed or read back.
            s.forceChunk(far); // 石を置く前に両方のチャンクを読み込んでおく
            BlockState stone = Blocks.STONE.defaultBlockState();
            s.put(near, stone);
            s.put(far, stone);
            s.put(far.above(), Blocks.AIR.defaultBlockState());
            return new SkyBase(s, target, near, far);
        }

        boolean nearIsStone() {
            return s.level.getBlockState(nearProbe).is(Blocks.STONE);
        }

        boolean farIsStone() {
            return s.level.getBlockState(farProbe).is(Blocks.STONE);
        }
    }

    /**
     * ターゲットを壊して負けると、ターゲットが消え、予算と仮想の群れの分が世界へ払い戻され、
     * 汚染がその tick ではなく少し遅れて真下と 16 ブロック先まで広がる。
     */
    @GameTest(template = "gametest_empty7", batch = "td_defeat", timeoutTicks = 200)
    public static void defeatRemovesTargetRefundsAndBursts(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        SkyBase base = SkyBase.build(s);
        TargetBlockEntity be = s.target(base.target);
        if (be == null) {
            return;
        }
        EcosystemData eco = EcosystemData.get(s.server);
        eco.setBiomass(500.0);

        if (!s.start(base.target, null)) {
            return;
        }
        TdData.Event ev = TdData.get(s.server).active();
        // Starting must move all 500 world biomass into a refundable budget, leaving the world at
        // 0.
        if (ev == null || !ev.refundable()
                || Math.abs(ev.budget() - 500.0) > 1e-6
                || Math.abs(eco.biomass()) > 1e-6) {
            s.fail("侵攻の始まりに世界のバイオマス 500 を全部予算へ移していない: "
                    + describe(ev) + " / 世界 " + eco.biomass());
            return;
        }

        // 遠くに仮想の群れを置いてから、一撃で耐久を 0 にする
        TdTestAccess.addVirtualSwarm(s.server, Vec3.atCenterOf(base.target).add(150, 0, 0),
                ModEntities.ARBORA.get(), 7, 0.0);
        // Taken after the virtual swarm is added and before the hit, so the difference below is
        // the refund alone.
        double beforeRefund = eco.biomass();
        // Hitting for hp + 1 guarantees the blow exceeds the remaining durability.
        boolean destroyedFully = be.damage(be.hp() + 1.0F, null);

        TdData data = TdData.get(s.server);
        if (!destroyedFully) {
            s.fail("耐久を 0 にした一撃が true を返さない");
            return;
        }
        if (data.live() != null || data.lastOutcome() != TdData.Outcome.DEFEAT) {
            s.fail("負けにならない: " + describe(data.live()) + " / 結果 " + data.lastOutcome());
            return;
        }
        if (s.level.getBlockState(base.target).getBlock() instanceof TargetBlock
                || TdTargets.get(s.level, base.target) != null) {
            s.fail("負けたのにターゲットブロックが残っている: "
                    + s.level.getBlockState(base.target));
            return;
        }
        if (TdEvents.isDefeating(s.level, base.target)) {
            s.fail("「負けの処理中」の印が残っている");
            return;
        }
        // 予算の全額と仮想の群れの分が世界へ戻る
        double refund = eco.biomass() - beforeRefund;
        // Expected refund is the whole budget plus seven Arbora, i.e. 500 + 7 × arboraCost(1). A
        // larger value means something was refunded twice.
        double expectedRefund = 500.0 + arboraCost(7);
        if (Math.abs(refund - expectedRefund) > 1e-6) {
            s.fail("負けの払い戻しが " + refund + "(予算 500"
                    + " + 仮想の群れ アルボラ 7 体 × " + arboraCost(1) + " = " + expectedRefund
                    + " のはず。撤去の中止と二重に返していないか)");
            return;
        }
        // The far probe must still be stone on the defeat tick. The spread has to arrive over
        // later ticks, not all at once.
        if (!base.farIsStone()) {
            s.fail("16 ブロック先まで負けたその tick に汚染された(小さな球を積まずに一度に作っている)");
            return;
        }

        // 30 tick 以降に真下と 16 ブロック先の両方が汚染されていれば合格
        long began = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            long t = helper.getTick() - began;
            boolean nearSwept = !base.nearIsStone();
            boolean farSwept = !base.farIsStone();
            // Sweeping before tick 30 is neither a pass nor a failure; the test passes at the
            // first tick from 30 on where both probes are swept.
            if (nearSwept && farSwept && t >= 30) {
                s.pass();
                return;
            }
            if (t > 120) {
                // The failure text carries chunk load state, spore inhibition and radius, which
                // are the usual reasons the far probe stays stone.
                s.fail("負けの汚染が噴き出さない: 真下 " + (nearSwept ? "汚染" : "石のまま")
                        + " / 16 先 " + (farSwept ? "汚染" : "石のまま")
                        + "(読み込み " + s.level.isLoaded(base.farProbe) + " / 阻害率 "
                        + SporeDeviceData.inhibitionAt(s.level, base.farProbe,
                                SporeDeviceData.Inhibit.CORRUPTION) + " / 半径 "
                        + DesignData.td().defeatCorruptionRadius() + ")");
            }
        });
    }

    /**
     * 予告中・侵攻中のターゲットはサバイバルのプレイヤーが掘れない。
     * 予告中に無くなると取りやめ、侵攻中に無くなると負けになる。
     */
    @GameTest(template = "gametest_empty7", batch = "td_removed", timeoutTicks = 100)
    public static void liveTargetCannotBeMinedAndRemovalIsDefeat(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        SkyBase base = SkyBase.build(s);
        if (s.target(base.target) == null) {
            return;
        }
        Player miner = helper.makeMockPlayer(GameType.SURVIVAL);
        EcosystemData eco = EcosystemData.get(s.server);
        eco.setBiomass(200.0);
        TdTestAccess.startWarning(s.level, base.target);
        // A destroy progress of 0 means a survival player can never break the block.
        if (s.level.getBlockState(base.target).getDestroyProgress(miner, s.level, base.target) != 0.0F) {
            s.fail("予告中のターゲットをサバイバルのプレイヤーが掘れる");
            return;
        }
        TdTicker.forceStop(s.server);
        if (!(s.level.getBlockState(base.target).getDestroyProgress(miner, s.level, base.target) > 0.0F)) {
            s.fail("予告を止めたのにターゲットが掘れないまま");
            return;
        }

        // 予告中に無くなると取りやめ
        TdTestAccess.startWarning(s.level, base.target);
        // Removal is done with setBlock (flag 3), not by a player. Cancel and defeat must follow
        // from the block disappearing, whatever the cause.
        s.level.setBlock(base.target, Blocks.AIR.defaultBlockState(), 3);
        TdData data = TdData.get(s.server);
        if (data.live() != null || data.lastOutcome() != TdData.Outcome.CANCELLED) {
            s.fail("予告中にターゲットが無くなったのに取りやめにならない: "
                    + describe(data.live()) + " / 結果 " + data.lastOutcome());
            return;
        }
        // A warning has not yet taken any biomass, so cancelling must leave the world at exactly
        // 200.
        if (Math.abs(eco.biomass() - 200.0) > 1e-6) {
            s.fail("予告中の取りやめで世界のバイオマスが変わった: " + eco.biomass());
            return;
        }

        // 侵攻中に無くなると負け
        if (s.target(base.target) == null || !s.start(base.target, null)) {
            return;
        }
        TdTestAccess.addVirtualSwarm(s.server, Vec3.atCenterOf(base.target).add(150, 0, 0),
                ModEntities.ARBORA.get(), 5, 0.0);
        if (s.level.getBlockState(base.target).getDestroyProgress(miner, s.level, base.target) != 0.0F) {
            s.fail("侵攻中のターゲットをサバイバルのプレイヤーが掘れる");
            return;
        }
        // Captured after the swarm is added, so the delta is budget 200 plus five Arbora.
        double before = eco.biomass();
        s.level.setBlock(base.target, Blocks.AIR.defaultBlockState(), 3);
        data = TdData.get(s.server);
        if (data.live() != null || data.lastOutcome() != TdData.Outcome.DEFEAT) {
            s.fail("侵攻中にターゲットが無くなったのに負けにならない: "
                    + describe(data.live()) + " / 結果 " + data.lastOutcome());
            return;
        }
        double refund = eco.biomass() - before;
        double expected = 200.0 + arboraCost(5);
        if (Math.abs(refund - expected) > 1e-6) {
            s.fail("負けの払い戻しが " + refund
                    + "(予算 200 + 仮想の群れ アルボラ 5 体 × "
                    + arboraCost(1) + " = " + expected + " のはず)");
            return;
        }
        if (TdTargets.get(s.level, base.target) != null || TdEvents.isDefeating(s.level, base.target)) {
            s.fail("無くなったターゲットが台帳に残っている・「負けの処理中」の印が残っている");
            return;
        }
        helper.runAfterDelay(30L, () -> {
            if (base.nearIsStone()) {
                s.fail("侵攻中にターゲットが無くなった(負け)のに汚染が噴き出さない");
                return;
            }
            s.pass();
        });
    }

    /**
     * 予算が境目以上・仮想の群れ・生きている敵のどれかが残っている間は勝ちにならず、
     * すべて無くなったときだけ勝ちになり、予算の端数を世界へ返す。
     */
    @GameTest(template = "gametest_empty7", batch = "td_victory", timeoutTicks = 400)
    public static void victoryOnlyWhenBudgetVirtualAndAliveAreGone(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null) {
            return;
        }
        EcosystemData eco = EcosystemData.get(s.server);
        eco.setBiomass(0.0);
        if (!s.start(target, null)) {
            return;
        }
        // Players are ignored and the next swarm is pushed to Long.MAX_VALUE, so only this test
        // changes the budget, the swarms and the live count.
        TdTicker.setIgnorePlayersForTests(true);
        TdTestAccess.setNextSwarmTick(s.server, Long.MAX_VALUE);
        double border = TdTestAccess.cheapest(s.level);
        // Half a unit below the cheapest swarm, so this budget can never buy anything (border 10
        // gives 9.5).
        double leftover = border - 0.5;
        TdTicker.setBudget(s.server, border);
        String[] names = {"予算 = 境目 " + border + "・仮想なし・生きている 0",
                "予算 " + leftover + "・仮想の群れ 1 つ・生きている 0",
                "予算 " + leftover + "・仮想なし・生きている 2",
                "予算 " + leftover + "・仮想なし・生きている 0"};
        // Single-element arrays are mutable holders the tick lambda can update.
        int[] stage = {0};
        double[] last = {eco.biomass()};
        long begin = helper.getTick();
        // 45 tick ごとに次の段階へ進め、最後の段階でだけ勝ちを待つ
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            long t = helper.getTick() - begin;
            TdData data = TdData.get(s.server);
            TdData.Event live = data.live();
            double now = eco.biomass();
            // In stages 0 to 2 one condition still blocks victory, so any end of the event is a
            // failure.
            if (stage[0] < 3) {
                if (live == null) {
                    s.fail("「" + names[stage[0]] + "」で侵攻が終わった(" + data.lastOutcome() + ")");
                    return;
                }
                // Stages advance at t = 45, 90 and 135. The final stage then has until t = 195 to
                // end in victory.
                if (t >= 45L * (stage[0] + 1)) {
                    stage[0]++;
                    switch (stage[0]) {
                        case 1: {
                            TdTicker.setBudget(s.server, leftover);
                            TdTestAccess.addVirtualSwarm(s.server, Vec3.atCenterOf(target).add(150, 0, 0),
                                    ModEntities.ARBORA.get(), 3, 0.0);
                            break;
                        }
                        case 2:
                            TdTestAccess.clearVirtual(s.server);
                            TdTestAccess.setAlive(s.server, 2);
                            break;
                        default:
                            TdTestAccess.setAlive(s.server, 0);
                            break;
                    }
                }
            } else {
                if (live == null) {
                    if (data.lastOutcome() != TdData.Outcome.VICTORY) {
                        s.fail("「" + names[3] + "」で勝ち以外の終わり方: " + data.lastOutcome());
                        return;
                    }
                    // last holds the previous tick's biomass, so this is exactly what the ending
                    // tick returned: it must equal leftover.
                    double refund = now - last[0];
                    if (Math.abs(refund - leftover) > 1e-6) {
                        s.fail("勝ったときに予算の端数 " + leftover + " を世界へ返していない: " + refund);
                        return;
                    }
                    s.pass();
                    return;
                }
                if (t > 195L) {
                    s.fail("「" + names[3] + "」なのに勝ちにならない: " + describe(live));
                    return;
                }
            }
            // Updated every tick, so the refund is measured against the tick just before the event
            // ended.
            last[0] = now;
        });
    }

    /**
     * 予算が境目未満では群れを買えず、ちょうど境目なら群れを買える。
     */
    @GameTest(template = "gametest_empty7", batch = "td_border", timeoutTicks = 40)
    public static void budgetAtTheBorderStillBuysASwarm(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) {
            return;
        }
        TdTestAccess.setNextSwarmTick(s.server, Long.MAX_VALUE);
        double border = TdTestAccess.cheapest(s.level);
        TdTicker.setBudget(s.server, border - 0.5);
        // The failure text calls each attempt a roll, so 64 attempts are made and none may succeed
        // below the border.
        for (int i = 0; i < 64; i++) {
            if (TdTestAccess.buyVirtualSwarm(s.level)) {
                s.fail("予算が境目 " + border + " 未満(" + (border - 0.5)
                        + ")なのに群れを買えた: " + describe(TdData.get(s.server).active()));
                return;
            }
        }
        TdTicker.setBudget(s.server, border);
        boolean bought = false;
        // At exactly the border, at least one of 64 attempts must succeed. Otherwise a leftover
        // equal to the border could never be spent.
        for (int i = 0; i < 64 && !bought; i++) {
            bought = TdTestAccess.buyVirtualSwarm(s.level);
        }
        TdData.Event e = TdData.get(s.server).active();
        if (!bought || e == null) {
            s.fail("予算がちょうど境目 " + border
                    + " なのに 64 回振っても 1 群れも買えない(端数が残ったまま侵攻が終わらない): "
                    + describe(e));
            return;
        }
        double spent = border - e.budget();
        // A valid purchase leaves a virtual swarm, spends more than 0 but no more than the border,
        // and leaves less than the border.
        if (e.virtualSize() > 0 && !(spent <= 0.0) && !(spent > border + 1e-6) && !(e.budget() >= border)) {
            s.pass();
            return;
        }
        s.fail("買った群れの額がおかしい: 使った " + spent + " / 残りの予算 " + e.budget()
                + "(境目 " + border + ")/ " + describe(e));
    }

}
