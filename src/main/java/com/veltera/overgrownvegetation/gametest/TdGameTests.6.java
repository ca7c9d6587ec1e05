package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmTable;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;
import com.veltera.overgrownvegetation.td.TdAssaultGoal;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Game tests for the invasion's attackers. PrefixGameTestTemplate(false) makes template names such
 * as "gametest_empty7" resolve as written, without the class name in front.
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {
    /**
     * 登る群れが石の壁を壊さずに越え、壁の向こうのターゲットを削ることの検証。
     * withSteps なら壁の -x 側の上端に庇を付ける。
     */
    private static void climberCrossing(GameTestHelper helper, boolean withSteps) {

        TdStage s = new TdStage(helper);
        BlockState stone = Blocks.STONE.defaultBlockState();
        // 壁: x=3 の列(z=0..6、高さ 2..5)。withSteps なら x=2 の y=5 に庇を足す。
        List<BlockPos> wall = new ArrayList<>();
        for (int z = 0; z <= 6; z++) {
            for (int y = 2; y <= 5; y++) wall.add(s.abs(new BlockPos(3, y, z)));
            if (withSteps) wall.add(s.abs(new BlockPos(2, 5, z)));
        }
        for (BlockPos p : wall) s.put(p, stone);
        BlockPos target = s.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity be = s.target(target);
        if (be == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);

        String eventId = s.eventId();
        UUID swarmId = java.util.UUID.randomUUID();
        // アルボラ 2 体を同じ群れ(swarmId)として壁の手前に立たせる
        s.climber(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), swarmId, 0, 2, eventId);
        s.climber(ModEntities.ARBORA.get(), new Vec3(0.5, 2.0, 2.5), swarmId, 1, 2, eventId);

        // The alive count is set by hand to match the two climbers placed directly above.
        TdTestAccess.setAlive(s.server, 2);
        Swarm swarm = SwarmManager.get(s.level, swarmId);
        if (swarm == null || !swarm.climber()) {
            s.fail("登る群れが登録されていない / climber が立っていない: "
                + (swarm == null ? "群れなし" : "climber=false")); return;
        }
        // Keeps the swarm inside this test's bounds.
        swarm.setTestBounds(helper.getBounds());

        float maxHp = be.maxHp();
        String wallName = withSteps ? "庇の付いた壁" : "壁";
        helper.onEachTick(() -> {
            if (s.done) return;
            Swarm now = SwarmManager.get(s.level, swarmId);
            // BREACH mode fails at once, even before any block breaks, because climbers are
            // expected to go over the wall.
            if (now != null && now.mode() == Swarm.Mode.BREACH) {
                s.fail("登る群れが" + wallName + "を壊しにかかった: 壊す壁 " + rel(helper, now.breachPos()));
                return;
            }
            // 壁に穴が開いたら失敗
            int holes = 0; String firstHole = "";
            for (BlockPos p : wall) {
                BlockState st = s.level.getBlockState(p);
                if (!st.is(Blocks.STONE)) {
                    if (holes == 0) firstHole = rel(helper, p) + " が " + st;
                    holes++;
                }
            }
            if (holes > 0) {
                s.fail("登る群れの攻めで" + wallName + "に穴が開いた(" + holes + " マス。" + firstHole + ") / " + (now == null ? "群れなし" : climbDebug(helper, now))); return;
            }
            // Starts false when there is no swarm or it has no members, so a pass needs at least
            // one member and every member past the wall.
            boolean allOver = now != null && !now.members().isEmpty();
            // The wall column x=3 fills 3.0 to 4.0, so x ≥ 4.0 means a mob is fully past the wall,
            // not standing on it.
            if (now != null) for (Mob m : now.members()) allOver &= helper.relativeVec(m.position()).x >= 4.0; // 全員 x≥4(壁の向こう側)
            // Damage alone is not enough. The target must be hit while the whole swarm is on the
            // far side.
            if (be.hp() < maxHp - 0.001f && allOver) { s.pass(); return; } // 壁を越えてターゲットを削った
            if (helper.getTick() >= 1300) {
                s.fail("登る群れが 1300 tick のうちに" + wallName + "の向こうのターゲットを削らない: 群れ "
                    + (now == null ? "なし" : "包絡 " + now.envelope() + " / " + climbDebug(helper, now))); return;
            }
        });
    }

    /**
     * 仮想の群れ(アルボラ 2 体 + ファルキムネス 1 体)が実体になり、アルボラは同じ登る群れでターゲットを攻め、
     * ファルキムネスは群れに入らず TdAssaultGoal を持つ護衛になることの検証。
     */
    @GameTest(template = "gametest_empty7", batch = "td_materialize", timeoutTicks = 300)
    public static void virtualClimberAndEscortMaterialize(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(1, 2, 1));
        if (s.target(target) == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);

        String eventId = s.eventId();
        LinkedHashMap<EntityType<?>, Integer> counts = new LinkedHashMap<>();
        counts.put(ModEntities.ARBORA.get(), 2);
        counts.put(ModEntities.FALCIMNES.get(), 1);
        TdTestAccess.addVirtualSwarm(s.server, helper.absoluteVec(new Vec3(4.5, 2.0, 4.5)), counts, true);
        // The 200-tick wait is measured from when the virtual swarm is added, which leaves 100
        // ticks before the 300-tick timeout.
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) return;
            TdData.Event e = TdData.get(s.server).active();
            if (e == null) {
                s.fail("侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")"); return;
            }
            // 仮想の群れが残っている間は実体になるのを待つ(200 tick まで)
            if (!e.virtualSwarms().isEmpty()) {
                if (helper.getTick() - begin > 200L) {
                    s.fail("仮想の群れが実体にならない: " + describe(e));
                }
                // Nothing else is checked while any virtual swarm remains.
                return;
            }
            List<Mob> arboras = s.level.getEntitiesOfClass(Mob.class, s.attackerSweep(),
                m -> m.getType() == ModEntities.ARBORA.get() && EventMobs.has(m, EventMobs.Kind.TD, eventId));
            List<Mob> escorts = s.level.getEntitiesOfClass(Mob.class, s.attackerSweep(),
                m -> m.getType() == ModEntities.FALCIMNES.get() && EventMobs.has(m, EventMobs.Kind.TD, eventId));
            // Every path below ends in pass or fail, so these lists are added once.
            s.spawned.addAll(arboras);
            s.spawned.addAll(escorts);
            // 3 is the 2 Arbora plus the 1 Falcimnes given in counts.
            if (arboras.size() != 2 || escorts.size() != 1 || e.alive() != 3) {
                s.fail("実体になった数が違う: アルボラ " + arboras.size() + "(2)・ファルキムネス " + escorts.size()
                    + "(1)・生きている数 " + e.alive() + "(3)"); return;
            }
            // Both Arbora must map to the same Swarm instance (reference compare), and it must aim
            // at this invasion's target block.
            Swarm swarm = SwarmManager.get(arboras.get(0));
            if (swarm == null || swarm != SwarmManager.get(arboras.get(1)) || !swarm.climber()
                || !target.equals(swarm.targetBlock())) {
                s.fail("アルボラが同じ登る群れでこの侵攻の塊を攻めていない: "
                    + (swarm == null ? "群れなし" : "climber=" + swarm.climber() + " / 塊 " + rel(helper, swarm.targetBlock())));
                return;
            }
            Mob escort = escorts.get(0);
            boolean assault = escort.goalSelector.getAvailableGoals().stream()
                .anyMatch(g -> g.getGoal() instanceof TdAssaultGoal);
            // The escort must be in no swarm at all, not just a different one.
            if (SwarmManager.get(escort) != null || !assault) {
                s.fail("護衛が群れに入った / TdAssaultGoal が無い: 群れ " + SwarmManager.get(escort) + " / Goal " + assault);
                return;
            }
            s.pass();
        });
    }

    // ---- 当日編成: フェーズ連動の群れ構成と護衛 ----

    /**
     * 編成抽選(rollRoster)がフェーズ・空の群れと登る群れの割合・護衛の確率と除外リストに従うことを、
     * 固定シードで 20 回繰り返して検証する。
     */
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void rosterFollowsPhaseClimbersAndEscorts(GameTestHelper helper) {
        EntityType<?> arbora = ModEntities.ARBORA.get();
        EntityType<?> falc = ModEntities.FALCIMNES.get();
        EntityType<?> scut = ModEntities.SCUTIMNES.get();
        SwarmTable swarms = DesignData.swarm();
        // A fixed seed makes the 20 rounds repeatable. One rng is shared, so each round and each
        // roll sees different draws.
        RandomSource rng = RandomSource.create(20260925L);

        for (int i = 0; i < 20; i++) {
            // フェーズ 5: アルボラだけの地上の群れ(登る群れではない)
            Object[] r5 = TdTestAccess.rollRoster(5, rosterTable(0.0, 0.0, 1.0, List.of()), swarms, rng);
            // The roster array holds the kind in [0], the climber flag as a Boolean in [1] and the
            // list of entity types in [2].
            List<?> tg5 = r5 == null ? List.of() : (List<?>) r5[2];
            // At phase 5 no escort is expected, even though the table sets the escort chance to 1
            // for phase 5.
            if (r5 == null || r5[0] != Swarm.Kind.GROUND || (Boolean) r5[1] || tg5.isEmpty()
                || tg5.stream().anyMatch(t -> t != arbora)) {
                helper.fail("フェーズ 5 の地上の群れがアルボラだけでない / 護衛が付いた: " + describeRoster(r5)); return;
            }

            // フェーズ 7: 地上の群れで、G5 の護衛がちょうど 1 体、最後に付く
            Object[] r7 = TdTestAccess.rollRoster(7, rosterTable(0.0, 0.0, 1.0, List.of()), swarms, rng);
            List<?> tg7 = r7 == null ? List.of() : (List<?>) r7[2];
            // The escort must be the last entry, and the only G5 type in the list.
            Object escort = tg7.isEmpty() ? null : tg7.get(tg7.size() - 1);
            long g5Count = tg7.stream().filter(TdGameTests::isG5).count();
            if (r7 == null || r7[0] != Swarm.Kind.GROUND || g5Count != 1 || !isG5(escort)) {
                helper.fail("フェーズ 7・護衛の確率 1 で G5 の護衛がちょうど 1 体、最後に付かない: " + describeRoster(r7)); return;
            }

            // 除外リストに入れたファルキムネスは護衛にならない
            Object[] noFalcGuard = TdTestAccess.rollRoster(7, rosterTable(0.0, 0.0, 1.0, List.of("falcimnes")), swarms, rng);
            if (noFalcGuard == null || ((List<?>) noFalcGuard[2]).contains(falc)) {
                helper.fail("護衛から外したファルキムネスが出た: " + describeRoster(noFalcGuard)); return;
            }

            // 登る群れの割合 1: アルボラと G5 の護衛だけの、地上の登る群れ
            Object[] climbing = TdTestAccess.rollRoster(7, rosterTable(0.0, 1.0, 1.0, List.of()), swarms, rng);
            List<?> ct = climbing == null ? List.of() : (List<?>) climbing[2];
            if (climbing == null || climbing[0] != Swarm.Kind.GROUND || !(Boolean) climbing[1]
                || ct.stream().anyMatch(t -> t != arbora && !isG5(t)) || ct.stream().noneMatch(t -> t == arbora)) {
                helper.fail("登る群れの割合 1 で、登る群れ(アルボラ + 護衛)にならない: " + describeRoster(climbing)); return;
            }

            // 空の群れの割合 1: ヴェロフィルだけの空の群れ
            Object[] air = TdTestAccess.rollRoster(7, rosterTable(1.0, 0.0, 1.0, List.of()), swarms, rng);
            List<?> at = air == null ? List.of() : (List<?>) air[2];
            if (air == null || air[0] != Swarm.Kind.AIR || at.isEmpty() || at.stream().anyMatch(t -> t != ModEntities.VELOPHYLL.get())) {
                helper.fail("空の群れがヴェロフィルだけでない / 護衛が付いた: " + describeRoster(air)); return;
            }
        }
        helper.succeed();
    }

    private static boolean isG5(@Nullable Object type) {
        // Null or a non-EntityType value gives false instead of throwing.
        return type instanceof EntityType<?> et && MobGroup.GROUP_5.contains(et);
    }

    /** 編成抽選の検証用テーブル: 空の群れ・登る群れの割合と、フェーズ 5〜9 の護衛確率を一律に決める。 */
    private static TdTable rosterTable(double airShare, double climberShare, double escortChance,
                                       List<String> escortExcluded) {
        TdTable.Json j = new TdTable.Json();
        j.airSwarmShare = airShare;
        j.climberShare = climberShare;
        // Keys are phase numbers as strings. Phases outside 5 to 9 are left to TdTable's own
        // handling.
        j.escortChance = Map.of("5", escortChance, "6", escortChance, "7", escortChance,
            "8", escortChance, "9", escortChance);
        j.escortExcluded = escortExcluded;
        return TdTable.fromJson(j);
    }

    private static String describeRoster(@Nullable Object[] r) {
        if (r == null) return "顔ぶれなし";
        StringBuilder sb = new StringBuilder().append(r[0]).append(" climber=").append(r[1]).append(" [");
        // Every entry is cast to EntityType.
        for (Object t : (List<?>) r[2]) sb.append(' ').append(EntityType.getKey((EntityType<?>) t).getPath());
        return sb.append(" ]").toString();
    }

    /** 護衛の検証。護衛モブがターゲットまで来て殴ることを検証する。 */
    @GameTest(template = "gametest_empty7", batch = "td_escort", timeoutTicks = 500)
    public static void escortWalksToTargetAndStrikes(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity be = s.target(target);
        if (be == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);

        String eventId = s.eventId();
        Mob escort = s.mob(ModEntities.FALCIMNES.get(), new Vec3(1.5, 2.0, 3.5), false, null, eventId);
        // The alive count is 1, for the single escort placed above.
        TdTestAccess.setAlive(s.server, 1);

        // 侵攻の印を持つ護衛には TdAssaultGoal が差し込まれているはず
        boolean hasGoal = escort.goalSelector.getAvailableGoals().stream()
            .anyMatch(w -> w.getGoal() instanceof TdAssaultGoal);
        if (!hasGoal) { s.fail("侵攻の印を持つ護衛に TdAssaultGoal が差し込まれていない"); return; }

        float maxHp = be.maxHp();
        // 1 回の削りが護衛の攻撃力(attack_damage)を下回れば失敗
        helper.onEachTick(() -> {
            if (s.done) return;
            // Only the first drop in HP is checked, because pass or fail ends the test. The 0.001
            // margin keeps float noise from counting as a hit.
            if (be.hp() < maxHp - 0.001f) {
                float dealt = maxHp - be.hp();
                float atk = (float) escort.getAttributeValue(Attributes.ATTACK_DAMAGE);
                // Fails only when the hit is both more than 0.01 off and smaller than attack
                // damage, so a larger hit still passes. With atk 4: dealt 3.5 fails, dealt 5
                // passes, dealt 3.995 passes.
                if (Math.abs(dealt - atk) > 0.01f && dealt < atk) {
                    s.fail("護衛の 1 回の削りが攻撃力と違う: " + dealt + "(攻撃力 " + atk + ")"); return;
                }
                s.pass();
            } else if (helper.getTick() >= 450) {
                s.fail("護衛が 450 tick のうちにターゲットを叩かない: 位置 " + helper.relativeVec(escort.position())
                    + " / 標的 " + escort.getTarget() + " / 経路 " + escort.getNavigation().getPath());
            }
        });
    }

}
