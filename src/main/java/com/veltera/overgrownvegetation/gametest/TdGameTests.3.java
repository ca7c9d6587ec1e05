package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {


    /**
     * 残りの総量は頭数ではなくコストで動くことを確かめる。仮想の群れを足しても実体になっても残りは変わらず、
     * 攻め手を 1 体消すと 1 体ぶんのコストだけ減り、ボスバーの名前と長さにもそれが出る。予算を一番安い群れの
     * コスト未満にすると出てきていない分が消え、攻め手を全部消すと侵攻は勝ちで終わる。
     */
    @GameTest(template = "gametest_empty7", batch = "td_biomass", timeoutTicks = 400)
    public static void remainingBiomassFollowsCostsNotHeads(GameTestHelper helper) {
        var s = new TdStage(helper);
        var target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null) return;
        // 開始時の総量を 1000 にして始める。
        if (!s.start(target, 1000.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        // 次の群れの出現を止め、帳簿を動かすのはこのテストの操作だけにする。
        TdTestAccess.setNextSwarmTick(s.server, Long.MAX_VALUE);
        double initial = 500.0;
        TdTicker.setBudget(s.server, initial);
        String id = s.eventId();
        double arbora = arboraCost(1);
        double cheapest = TdTestAccess.cheapest(s.level);
        // アルボラ 3 体の仮想の群れをそばに足す。
        int swarm = 3;
        TdTestAccess.addVirtualSwarm(s.server, helper.absoluteVec(new Vec3(6.5, 2, 6.5)),
                ModEntities.ARBORA.get(), swarm, 0);
        // Right after the swarm is added, its whole cost sits in not-yet-appeared on top of the
        // budget, and nothing is fighting yet.
        if (!expectLeft(s, "仮想の群れを足した直後", initial + swarm * arbora, initial + swarm * arbora, 0)) return;

        int[] stage = { 0 };
        // One-element arrays keep state that changes between ticks, because the lambda can only
        // capture effectively final variables.
        double[] total = { initial + swarm * arbora }; // 期待する残りの総量
        double[] coming = { 0 };      // 期待するまだ出てきていない分
        long[] since = { helper.getTick() };
        helper.onEachTick(() -> {
            if (s.done) return;
            long t = helper.getTick() - since[0];
            var data = TdData.get(s.server);
            var e = data.active();
            if (e == null) {
                // An end before stage 3 means the event closed while attackers were still
                // expected.
                if (stage[0] < 3) {
                    s.fail("段階 " + stage[0] + " で侵攻が終わった(" + data.lastOutcome() + ")");
                } else if (data.lastOutcome() != TdData.Outcome.VICTORY) {
                    s.fail("全部消したのに勝ち以外の終わり方: " + data.lastOutcome());
                } else {
                    s.pass();
                }
                return;
            }
            switch (stage[0]) {
                case 0 -> {
                    // 仮想の群れが実体になるのを待つ。
                    if (!e.virtualSwarms().isEmpty()) {
                        if (t > 90) s.fail("そばの仮想の群れが実体にならない: " + describe(e));
                        return;
                    }
                    // 実体になっても残りの総量は変わらない。
                    int alive = e.alive();
                    // Attackers that have not materialized yet still count as not yet appeared.
                    // For example, with 2 of 3 alive: 500 + 1 × a.
                    coming[0] = initial + (swarm - alive) * arbora;
                    if (alive <= 0) { s.fail("実体になったのに生きている攻め手が 0: " + describe(e)); return; }
                    if (!expectLeft(s, "実体になった(" + alive + " 体)", total[0], coming[0], alive * arbora)) return;
                    var arboras = tdArbora(s, id);
                    if (arboras.isEmpty()) { s.fail("実体になったアルボラが見つからない: " + describe(e)); return; }
                    arboras.get(0).discard();
                    // Only the total drops here; `coming` stays the same, because the removed
                    // attacker's cost comes out of the fighting share.
                    total[0] -= arbora;
                    stage[0] = 1;
                    since[0] = helper.getTick();
                }
                case 1 -> {
                    // 1 体消すと、残りが 1 体ぶんのコストだけ減る。
                    if (!expectLeft(s, "1 体消した", total[0], coming[0], e.alive() * arbora)) return;
                    // ボスバーの名前にも同じ残りが出ること。
                    var vi = TdTestAccess.bossBar(s.server);
                    String shown = bossArg((Component) vi[0]);
                    if (!TdTicker.biomassText(total[0]).equals(shown)) {
                        if (t > 45) s.fail("ボスバーの名前の数が " + shown + "(" + TdTicker.biomassText(total[0]) + " のはず): " + vi[0]);
                        return;
                    }
                    // ボスバーの長さは残り ÷ 開始時の総量。
                    float progress = (float) vi[1];
                    // The bar is expected at remaining ÷ initial total, clamped to 0..1. For
                    // example, with an ARBORA cost of a, this is (500 + 3a − a) / 1000.
                    float expected = Mth.clamp((float) (total[0] / e.initialTotal()), 0.0F, 1.0F);
                    // The initial total must still read 1000 even though the budget was set to 500
                    // afterwards, so setting the budget must not rewrite the initial total.
                    if (Math.abs(progress - expected) > 1.0e-4F || Math.abs(e.initialTotal() - 1000.0) > 1.0e-6) {
                        s.fail("ボスバーの長さが " + progress + "(残り " + total[0] + " ÷ 開始時 "
                                + e.initialTotal() + " = " + expected + " のはず。開始時は 1000 のはず)");
                        return;
                    }
                    // 予算を一番安い群れのコスト未満にする。
                    TdTicker.setBudget(s.server, cheapest - 0.5);
                    stage[0] = 2;
                    since[0] = helper.getTick();
                }
                case 2 -> {
                    // まだ出てきていない分は 0 になり、残りは戦っている分だけになる。その後、攻め手を全部消す。
                    double alive = e.alive() * arbora;
                    if (!expectLeft(s, "予算を境目未満の端数(" + (cheapest - 0.5) + ")にした", alive, 0, alive)) return;
                    var arboras = tdArbora(s, id);
                    // Every alive attacker must be found, so that discarding them all brings the
                    // alive count to 0.
                    if (arboras.size() != e.alive()) {
                        s.fail("見つかった攻め手 " + arboras.size() + " 体と生きている数が合わない: " + describe(e));
                        return;
                    }
                    for (var a : arboras) a.discard();
                    stage[0] = 3;
                    since[0] = helper.getTick();
                }
                default -> {
                    // 全部消したら残りは 0 になり、侵攻は勝ちで終わるはず。
                    if (e.alive() == 0 && !expectLeft(s, "全部消した", 0, 0, 0)) return;
                    // A pass only happens at the top of the tick, when the event is gone with
                    // VICTORY; here the test only times out after 45 ticks.
                    if (t > 45) s.fail("攻め手を全部消して端数だけ残った侵攻が勝ちにならない: " + describe(e));
                }
            }
        });
    }
    /** 残り・まだ出てきていない分・戦っている分が期待値と合うか確かめ、合わなければ失敗にする。 */
    private static boolean expectLeft(TdStage s, String when, double expected, double committed, double inFlight) {
        double[] left = TdTestAccess.biomassLeft(s.level);
        // All three values are doubles, so they are compared within 1e-6 rather than exactly.
        if (Math.abs(left[0] - expected) > 1.0e-6 || Math.abs(left[1] - committed) > 1.0e-6
                || Math.abs(left[2] - inFlight) > 1.0e-6) {
            s.fail(when + ": 残り " + left[0] + "・まだ出てきていない " + left[1] + "・戦っている "
                    + left[2] + "(" + expected + "・" + committed + "・" + inFlight + " のはず)");
            return false;
        }
        return true;
    }

    /** この侵攻の印が付いた生きているアルボラを集め、後片付けのために覚えておく。 */
    private static List<Mob> tdArbora(TdStage s, String eventId) {
        var found = s.level.getEntitiesOfClass(Mob.class,
                s.attackerSweep(),
                m -> m.isAlive() && m.getType() == ModEntities.ARBORA.get()
                        && EventMobs.has(m, EventMobs.Kind.TD, eventId));
        s.spawned.addAll(found);
        return found;
    }

    /** ボスバーの名前(event.overgrown_vegetation.td.boss)の最初の引数を取り出す。無ければ null。 */
    @Nullable
    private static String bossArg(Component name) {
        if (name.getContents() instanceof TranslatableContents tc
                && "event.overgrown_vegetation.td.boss".equals(tc.getKey())
                && tc.getArgs().length > 0) {
            return String.valueOf(tc.getArgs()[0]);
        }
        return null;
    }

    /**
     * 生きている数は、読み込み外れ・ディメンション移動・理由なしの Leave では減らず、
     * 消したり倒したりしたときだけ減ることを確かめる。印の無い個体は数えない。
     */
    @GameTest(template = "gametest_empty7", batch = "td_alive", timeoutTicks = 120)
    public static void aliveCountIgnoresUnloadAndDimensionChange(GameTestHelper helper) {
        var s = new TdStage(helper);
        var target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null) return;
        if (!s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        // The alive count is set apart from the husks placed, so it only moves when a marked
        // attacker is discarded or killed: 10, then 9, 8, 7.
        TdTestAccess.setAlive(s.server, 10);
        String id = s.eventId();
        var unloaded = s.husk(0.5, 0.5, id);    // UNLOADED_TO_CHUNK で外す
        var dimLeft  = s.husk(2.5, 0.5, id);    // CHANGED_DIMENSION で外す
        var missed   = s.husk(4.5, 0.5, id);    // 理由なしの Leave の後で Join させ、それから消す
        var dead     = s.husk(6.5, 0.5, id);    // DISCARDED で消す
        var speedrun = s.husk(0.5, 6.5, id);    // 倒す
        var ghost    = s.husk(6.5, 6.5, null);  // 印の無い個体

        // The unmarked ghost is not counted, so 5 are loaded, not 6.
        expectLoaded(s, 5, "印の付いた 5 体を置いた");

        unloaded.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        expectAlive(s, 10, 0, "チャンクごと読み込み外れた(UNLOADED_TO_CHUNK)");
        dimLeft.remove(Entity.RemovalReason.CHANGED_DIMENSION);
        expectAlive(s, 10, 0, "ディメンションを移った(CHANGED_DIMENSION)");
        // 理由なしの Leave を直接送る。
        TdTicker.onLeave(new EntityLeaveLevelEvent(missed, s.level));
        expectAlive(s, 10, 0, "区画が見えなくなった(理由なしの Leave)");
        expectLoaded(s, 2, "読み込み外れ・移動・見えなくなった 3 体を表から外した");

        // 読み込み直されたら表へ戻る。
        TdTicker.onJoin(new EntityJoinLevelEvent(missed, s.level, true));
        expectAlive(s, 10, 0, "見えなくなった攻め手が読み込み直された(Join)");
        expectLoaded(s, 3, "読み込み直した攻め手を表へ戻した");

        ghost.discard();
        expectAlive(s, 10, 0, "印の無い個体が消えた");
        // `missed` was put back by the Join, so discarding it now must count as a loss.
        missed.discard();
        expectAlive(s, 9, 0, "読み込み直した攻め手を消した(DISCARDED)");
        dead.discard();
        expectAlive(s, 8, 0, "攻め手を消した(DISCARDED)");
        // 倒した個体は消えるまで待ってから数える。
        speedrun.kill();
        helper.onEachTick(() -> {
            if (s.done) return;
            if (speedrun.isRemoved()) {
                expectAlive(s, 7, 1, "攻め手を倒した(20 tick 後に KILLED)");
                expectLoaded(s, 0, "全部いなくなった");
                s.pass();
                return;
            }
            // This tick is counted from the start of the test, which leaves room inside the
            // 120-tick timeout.
            if (helper.getTick() >= 80) s.fail("倒したハスクが 80 tick たっても消えない(死んでいる: " + speedrun.isDeadOrDying() + ")");
        });
    }

    /**
     * 仮想の群れは同時上限を超える間は実体にならず、上限の内側に入ってから実体になって
     * この侵攻のターゲットを攻めることを確かめる。
     */
    @GameTest(template = "gametest_empty7", batch = "td_cap", timeoutTicks = 300)
    public static void virtualSwarmMaterializesOnlyUnderTheCap(GameTestHelper helper) {
        var s = new TdStage(helper);
        int cap = 3; // 同時に居られる攻め手の上限
        var table = new TdTable.Json();
        table.concurrentCap = cap;
        s.useTable(TdTable.fromJson(table));
        var target = s.abs(new BlockPos(1, 2, 1));
        if (s.target(target) == null) return;
        if (!s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        String id = s.eventId();
        int size = 2;
        var hold = s.husk(0.5, 5.5, id); // 後で消して上限の内側に入れる
        s.husk(2.5, 5.5, id);
        // 生きている数を上限より多くしておく。
        TdTestAccess.setAlive(s.server, 52);
        TdTestAccess.addVirtualSwarm(s.server, helper.absoluteVec(new Vec3(5.5, 2, 5.5)),
                ModEntities.ARBORA.get(), size, 0);
        boolean[] opened = { false };
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) return;
            long t = helper.getTick() - begin;
            var e = TdData.get(s.server).active();
            if (e == null) { s.fail("侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")"); return; }
            if (!opened[0]) {
                // 上限を超えている間は仮想の群れのまま。
                if (e.virtualSize() != size || TdTicker.loadedAttackers(s.level) != 2) {
                    s.fail("上限(" + cap + ")を超えるのに実体化した: " + describe(e)
                            + " / 読み込まれた攻め手 " + TdTicker.loadedAttackers(s.level));
                    return;
                }
                // The over-cap state is held for 45 ticks, so that it is seen not to materialize
                // over many ticks.
                if (t < 45) return;
                // 1 体消して生きている数を 1 にし、上限の内側に入れる。
                hold.discard();
                // The alive count is set to the one remaining husk, so 1 + size 2 fills the cap of
                // 3 exactly.
                TdTestAccess.setAlive(s.server, 1);
                opened[0] = true;
                return;
            }
            // 上限の内側に入ったら仮想の群れが実体になるのを待つ。
            if (!e.virtualSwarms().isEmpty()) {
                // `t` still counts from `begin`, not from opening, so 245 stays inside the
                // 300-tick timeout.
                if (t > 245) s.fail("上限の内側に入ったのに実体化しない: " + describe(e));
                return;
            }
            var items = s.level.getEntitiesOfClass(Mob.class,
                    s.attackerSweep(),
                    m -> m.getType() == ModEntities.ARBORA.get()
                            && EventMobs.has(m, EventMobs.Kind.TD, id));
            // Found entities are added so they are cleaned up with the stage.
            s.spawned.addAll(items);
            // After materializing, alive = 1 husk + 2 ARBORA = cap.
            if (e.alive() != cap) {
                s.fail("実体化したあとの生きている数が " + e.alive() + "(上限ちょうど " + cap + " のはず): " + describe(e));
                return;
            }
            if (items.size() != size || TdTicker.loadedAttackers(s.level) != cap) {
                s.fail("実体になったアルボラが " + items.size() + " 体(" + size
                        + " 体のはず)・読み込まれた表に " + TdTicker.loadedAttackers(s.level) + " 体(ハスク 1 + アルボラ "
                        + size + " = " + cap + " のはず)");
                return;
            }
            // 実体になった群れは、この侵攻のターゲットを攻めていること。
            for (var item : items) {
                Swarm sw = SwarmManager.get(item);
                // `target` is the absolute position, so the swarm's target block must match it
                // exactly.
                if (sw == null || !target.equals(sw.targetBlock())) {
                    s.fail("実体になった群れがこの侵攻のターゲットを攻めていない: "
                            + (sw == null ? "群れなし" : sw.mode() + " / 塊 " + sw.targetBlock()));
                    return;
                }
            }
            s.pass();
        });
    }

}
