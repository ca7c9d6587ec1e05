/*
 * Runs Forge game tests for the overgrowth mod's organs and registers them through the nested
 * Registration class on the mod event bus. The pure-batch tests only build blueprints and compare
 * point formulas against the DesignData tables. The world-batch tests plant organs in the level's
 * ForestOrgans registry, set their state directly, and call OrganWorld.invalidateCaches before
 * reading derived values such as the director cap, budget or ley totals. Each world test records
 * what it changes (organ ids, marked chunks, budget, points, notice setting) and restores it in a
 * finally block, because PhaseData, ForestOrgans and ForestDirector are per-level saved state that
 * later tests in the same level would otherwise inherit.
 */
package com.veltera.overgrownvegetation.organ;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 森の器官の GameTest。形・点の計算・建てる条件・上限と枯れ・レイの根・開墾と生え直し・
 * コマンド・触手・知らせ・巨大樹避けを確かめる。ワールドを触るテストは finally で後始末する。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class OrganGameTests {

    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private OrganGameTests() {}

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onOrganGameTests(final RegisterGameTestsEvent event) {
            // Registering the class hands the test framework every @GameTest method declared on
            // OrganGameTests.
            event.register(OrganGameTests.class);
        }

        private Registration() {}
    }

    // ───── 骨格の形(OrganShapes) ─────

    /**
     * 全種×全形(大小)について、ブロックが十分あり、芯があり、向きで数を変えず、
     * 器官の箱に収まること。LEY の大きい版には結晶、TOWER には胞子の口があること。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_pure", timeoutTicks = 200)
    public static void shapesHaveCoresAndRotate(final GameTestHelper helper) {
        // SPORE_GLAND is skipped because the line's note says its shape comes from OrganShape, so
        // only the other kinds are checked against these block-count and bounding rules.
        for (final OrganKind kind : OrganKind.values()) {
            if (kind == OrganKind.SPORE_GLAND) continue; // built by OrganShape, not OrganShapes
            for (final boolean small : new boolean[] {false, true}) {
                // Small organs are checked for variants 0 and 1 only, while large ones use every
                // variant OrganShapes reports for the kind.
                final int variants = small ? 2 : OrganShapes.variants(kind);
                for (int variant = 0; variant < variants; variant++) {
                    // Both blueprints share kind, size, variant and seed 12345 and differ only in
                    // the last argument, which the test treats as the facing; the count check
                    // below requires that changing it only moves blocks and never adds or drops
                    // any.
                    final OrganBlueprint shape =
                            OrganBlueprint.create(kind, small, variant, 12345, 0);
                    final OrganBlueprint turned =
                            OrganBlueprint.create(kind, small, variant, 12345, 1);
                    final String tag = kind.id + (small ? " 小 " : " ") + variant;
                    // The minimum is more than 40 entries for small versions and more than 2000
                    // for large ones, so a blueprint that came out nearly empty fails here.
                    helper.m_246336_(shape.entries.length > (small ? 40 : 2000),
                            tag + " のブロックが少ない: " + shape.entries.length);
                    helper.m_246336_(!shape.cores.isEmpty(), tag + " に芯が無い");
                    helper.m_246336_(shape.entries.length == turned.entries.length,
                            tag + " が向きで数を変える");
                    if (kind == OrganKind.LEY && !small) {
                        helper.m_246336_(!shape.crystals.isEmpty(),
                                tag + " に結晶が無い");
                    }
                    if (kind == OrganKind.TOWER) {
                        helper.m_246336_(!shape.mouths.isEmpty(),
                                tag + " に胞子の口が無い");
                    }
                    // Each entry is a packed long decoded by OrganBlueprint.dx/dy/dz. The allowed
                    // box is |dx| ≤ 40, |dz| ≤ 40 and -36 ≤ dy ≤ 76; for example an entry at dy =
                    // 77 fails. The first offending entry reports and returns, so later kinds and
                    // variants are not checked after a failure.
                    for (final long entry : shape.entries) {
                        final int dx = OrganBlueprint.dx(entry);
                        final int dy = OrganBlueprint.dy(entry);
                        final int dz = OrganBlueprint.dz(entry);
                        if (Math.abs(dx) > 40 || Math.abs(dz) > 40 || dy > 76 || dy < -36) {
                            helper.m_177284_(
                                    tag + " が器官の箱をはみ出す: " + dx + "," + dy + "," + dz);
                            return;
                        }
                    }
                }
            }
        }
        // 種ごとに形は固定、種を変えれば形も変わる。
        final OrganBlueprint base = OrganBlueprint.create(OrganKind.TOWER, false, 0, 1, 0);
        final OrganBlueprint same = OrganBlueprint.create(OrganKind.TOWER, false, 0, 1, 0);
        final OrganBlueprint other = OrganBlueprint.create(OrganKind.TOWER, false, 0, 2, 0);
        helper.m_246336_(Arrays.equals(base.entries, same.entries),
                "同じ種で形が変わる");
        helper.m_246336_(!Arrays.equals(base.entries, other.entries),
                "種を変えても形が同じ");
        // Reached only when every shape and the seed checks passed, which ends the test as a
        // success.
        helper.m_177412_();
    }

    // ───── 点の計算(純計算) ─────

    /**
     * F1〜F7 の各相で、大きいフェーズ器官の 1 日の点が phaseChunks ぶんの面積の点と等しく、
     * 小さい版は `smallStrength` 倍になる。枯れの引きは witherPointsDays ぶんで、
     * フェーズ器官はさらに phaseOrganPointsFactor 倍。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_pure", timeoutTicks = 20)
    public static void phaseOrganPointsAreFixed(final GameTestHelper helper) {
        // The three organs below have negative ids and are never planted, so they exist only as
        // inputs to the pure point formulas and touch no saved state.
        final OrganTable organs = DesignData.organs();
        final PhaseTable phases = DesignData.phases();
        final ForestOrgans.Organ big = new ForestOrgans.Organ(
                -1, OrganKind.PHASE, false, 0, 0, 0, 0, 0, 0L);
        final ForestOrgans.Organ small =
                new ForestOrgans.Organ(-2, OrganKind.PHASE, true, 0, 0, 0, 0, 0, 0L);
        final ForestOrgans.Organ tower =
                new ForestOrgans.Organ(-3, OrganKind.TOWER, false, 0, 0, 0, 0, 0, 0L);
        // 1 日 = 1200 秒
        final double daily = organs.phaseChunks * (phases.areaPointsPerChunkPerSecond() * 1200.0D);
        for (int phase = 1; phase <= 7; phase++) {
            final double bigPer = OrganRoles.phasePointsPerDay(phase, big);
            // Tolerance is relative (1e-6 of daily) plus an absolute 1e-6, so the comparison still
            // works when daily is zero and any mismatch must be exact.
            helper.m_246336_(Math.abs(bigPer - daily) < 1.0E-6 * daily + 1.0E-6,
                    "F" + phase + " の大きいフェーズ器官の 1 日の点が違う: "
                            + bigPer + "(欲しい " + daily + ")");
            final double smallPer = OrganRoles.phasePointsPerDay(phase, small);
            // The small phase organ must earn exactly daily × smallStrength; with the example
            // above and smallStrength 0.5 that would be 2700.
            helper.m_246336_(Math.abs(smallPer - daily * organs.smallStrength) < 1.0E-6 * daily + 1.0E-6,
                    "F" + phase + " の小さい版が strength 倍でない");
            // Wither penalty for the phase organ is daily × witherPointsDays ×
            // phaseOrganPointsFactor, while the tower below uses the same daily base without the
            // phase factor, so both organs use one daily figure and differ only by that factor.
            final double witherBig = ForestOrgans.witherPoints(phase, big);
            helper.m_246336_(
                    Math.abs(witherBig - daily * organs.witherPointsDays * organs.phaseOrganPointsFactor)
                            < 1.0E-6 * daily + 1.0E-6,
                    "F" + phase + " のフェーズ器官の枯れの引きが違う");
            final double witherTower = ForestOrgans.witherPoints(phase, tower);
            helper.m_246336_(Math.abs(witherTower - daily * organs.witherPointsDays)
                            < 1.0E-6 * daily + 1.0E-6,
                    "F" + phase + " の塔の枯れの引きが違う");
        }
        helper.m_177412_();
    }

    // ───── 人の手(世界) ─────

    /**
     * 建てられる升の条件が効く — 境目からの奥行き(`minDepthChunks`)、過繁茂になってからの
     * 日数(`minAgeDays`)、他の器官との間隔(`spacingChunks`)、台帳に無い升は外す。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_world", timeoutTicks = 100)
    public static void buildableNeedsDepthAgeAndSpacing(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final PhaseData phaseData = PhaseData.get(level);
        final ForestOrgans registry = ForestOrgans.get(level);
        // Chunk (610000, 610000) is the centre of a 7×7 block of chunks marked overgrown below, so
        // its depth from the border of the marked area is known exactly.
        final int overgrownCx = 610_000;
        final int overgrownCz = 610_000;
        final List<ChunkPos> markedOvergrown = new ArrayList<>();
        final List<Integer> built = new ArrayList<>();
        try {
            for (int cx = -3; cx <= 3; cx++) {
                for (int cz = -3; cz <= 3; cz++) {
                    final ChunkPos pos = new ChunkPos(overgrownCx + cx, overgrownCz + cz);
                    // Only positions for which marking returned true are remembered, and only
                    // those are forgotten in finally, so the test undoes just the marks it added.
                    if (phaseData.markOvergrownChunk(level, pos)) {
                        markedOvergrown.add(pos);
                    }
                }
            }
            // One clock reading is used for every buildable call, so the age condition is judged
            // against a single fixed time.
            final long now = phaseData.clock(level.m_7654_());
            // テスト専用の条件表を組む(日数の条件は外し、奥行きと間隔だけを効かせる)。
            final OrganTable.Json conditions = new OrganTable.Json();
            conditions.minAgeDays = 0.0D;
            conditions.minDepthChunks = 2;
            conditions.spacingChunks = 4;
            conditions.small = new OrganTable.SmallJson();
            conditions.small.minAgeDays = 0.0D;
            conditions.small.minDepthChunks = 1;
            conditions.small.spacingChunks = 1;
            final OrganTable table = OrganTable.fromJson(conditions);

            // The centre chunk has three marked chunks on each side before the unmarked ring, so
            // it meets the depth of 2 while nothing else is planted.
            helper.m_246336_(OrganPlanner.buildable(phaseData, registry, overgrownCx, overgrownCz,
                            now, table, false),
                    "奥の升に建てられない");
            // Chunk +2 has only chunk +3 between it and the unmarked chunk +4, so it fails the
            // large depth of 2 but passes the small depth of 1 in the next check.
            helper.m_246336_(!OrganPlanner.buildable(phaseData, registry, overgrownCx + 2,
                            overgrownCz, now, table, false),
                    "境目に近い升に建てられる(奥行き 2)");
            helper.m_246336_(OrganPlanner.buildable(phaseData, registry, overgrownCx + 2,
                            overgrownCz, now, table, true),
                    "小さい版が奥行き 1 の升に建てられない");
            // Chunk +10 lies outside the marked 7×7 block, so even the lenient small rule must
            // reject it.
            helper.m_246336_(!OrganPlanner.buildable(phaseData, registry, overgrownCx + 10,
                            overgrownCz, now, table, true),
                    "台帳に無い升に建てられる");
            // Uses the default table, whose own conditions are expected to reject a chunk that was
            // marked in this same tick, while the custom table accepted it.
            helper.m_246336_(!OrganPlanner.buildable(phaseData, registry, overgrownCx,
                            overgrownCz, now, OrganTable.DEFAULT, false),
                    "過繁茂になったばかりの升に建てられる");

            // 間隔: 2 チャンク隣に器官を 1 つ据えると、間隔 4 の内側には建たなくなる。
            final ForestOrgans.Organ neighbor = registry.plant(level, OrganKind.SAC, false, 0, 1, 0,
                    (overgrownCx + 2) * 16 + 8, overgrownCz * 16 + 8);
            // The id is recorded right after planting so finally removes the organ even when a
            // later check fails.
            built.add(neighbor.id);
            helper.m_246336_(!OrganPlanner.buildable(phaseData, registry, overgrownCx, overgrownCz,
                            now, table, false),
                    "器官のすぐそばに建てられる");

            helper.m_177412_();
        } finally {
            // Cleanup removes planted organs before forgetting marks, reversing the order in which
            // they were made.
            for (int id : built) {
                registry.remove(id);
            }
            for (final ChunkPos pos : markedOvergrown) {
                phaseData.forgetOvergrownChunk(pos);
            }
        }
    }

    /**
     * 嚢の上限と芯を壊した時の引き — 生きた嚢だけが上限を `capPerHiveNode` × ノード数ぶん上げ、
     * 芯を壊すと枯れて上限が戻り予算が引かれる。フェーズ器官の枯れの引きが設計どおりで、
     * 芽を片付けても器官は枯れない。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_world", timeoutTicks = 100)
    public static void sacCapAndCoreBreakPenalty(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final PhaseData phaseData = PhaseData.get(level);
        final ForestOrgans registry = ForestOrgans.get(level);
        final ForestDirector director = ForestDirector.get(level);
        // Budget and points are read before anything changes so finally can put both back after
        // the penalties this test deliberately causes.
        final double budgetBefore = director.available(level);
        final long pointsBefore = phaseData.getPoints();
        final List<Integer> built = new ArrayList<>();
        final BlockPos anchor = helper.m_177449_(new BlockPos(3, 1, 3));
        try {
            // The cap before any sac is alive; every later cap check is measured as a difference
            // from this value.
            final double baseCap = ForestDirector.cap(level);

            // 育っている途中の嚢はまだ上限を上げない。
            final ForestOrgans.Organ organ = registry.plant(level, OrganKind.SAC, false, 0, 7, 0,
                    anchor.m_123341_(), anchor.m_123343_());
            // organ.y is set by hand so anchor(), used by placeBud and the core position, refers
            // to the test structure's height.
            built.add(organ.id);
            organ.y = anchor.m_123342_();
            helper.m_246336_(Math.abs(ForestDirector.cap(level) - baseCap) < 1.0E-6,
                    "育っている嚢が上限を上げる");

            // 生きた嚢は capPerHiveNode × sacHiveNodes だけ上限を上げる。
            organ.state = ForestOrgans.State.ALIVE;
            OrganWorld.invalidateCaches();
            ForestDirector.incomePerDay(level);
            // Expected gain from a live large sac is capPerHiveNode × sacHiveNodes; for example 40
            // × 3 = 120.
            final double nodeCap = DesignData.director().capPerHiveNode
                    * DesignData.organs().sacHiveNodes;
            final double capAlive = ForestDirector.cap(level);
            helper.m_246336_(
                    Math.abs(capAlive - baseCap - nodeCap) < 1.0E-6,
                    "嚢の上限の上がりが違う: "
                            + (capAlive - baseCap) + "(欲しい " + nodeCap + ")");

            // 小さい版は smallSacHiveNodes ぶん。
            final ForestOrgans.Organ smallSac = registry.plant(level, OrganKind.SAC,
                    true, 0, 8, 0, anchor.m_123341_() + 3000, anchor.m_123343_());
            built.add(smallSac.id);
            smallSac.state = ForestOrgans.State.ALIVE;
            OrganWorld.invalidateCaches();
            final double smallNode = DesignData.director().capPerHiveNode
                    * DesignData.organs().smallSacHiveNodes;
            helper.m_246336_(
                    Math.abs(ForestDirector.cap(level) - capAlive - smallNode) < 1.0E-6,
                    "小さい嚢の上限の上がりが違う");
            // Removing the small sac again means the following cap checks compare against baseCap
            // plus only the large sac.
            registry.remove(smallSac.id);

            // Filling the budget to the cap makes any penalty from the core break visible as a
            // drop below budgetFull.
            director.setBudget(level, ForestDirector.cap(level));
            final double budgetFull = director.available(level);

            // 芯を壊す: 嚢は枯れ、上限は元に戻り、予算が引かれる。
            OrganWorld.placeBud(level, organ);
            // placeBud puts the organ core one block above the anchor, and that block is the one
            // broken next.
            final BlockPos corePos = organ.anchor().m_7494_();
            helper.m_246336_(level.m_8055_(corePos).m_60713_(OrganBlocks.ORGAN_CORE.get()),
                    "芽の芯が置かれない");
            // Breaking the core is expected to wither the sac through the registry; the next
            // checks require WITHERED state, a cap back at baseCap and a budget drop of more than
            // 1.
            level.m_46961_(corePos, false);
            helper.m_246336_(organ.state == ForestOrgans.State.WITHERED,
                    "芯を壊しても枯れない: " + organ.state);
            helper.m_246336_(Math.abs(ForestDirector.cap(level) - baseCap) < 1.0E-6,
                    "枯れた嚢が上限を上げたまま");
            helper.m_246336_(director.available(level) < budgetFull - 1.0D,
                    "芯を壊しても予算が下がらない: "
                            + budgetFull + " → " + director.available(level));

            // フェーズ器官の枯れの引きは、持ち点を上限に 1 日ぶん × witherPointsDays × 設計倍。
            if (phaseData.getPhase() >= 1 && DesignData.phases().pointsToAdvance(phaseData.getPhase()) > 0L) {
                final long pointsNow = phaseData.getPoints();
                final ForestOrgans.Organ phaseOrgan = registry.plant(level, OrganKind.PHASE,
                        false, 0, 5, 0, anchor.m_123341_() + 6000, anchor.m_123343_());
                built.add(phaseOrgan.id);
                phaseOrgan.state = ForestOrgans.State.ALIVE;
                final ForestOrgans.Penalty penalty = registry.wither(level, phaseOrgan, "テスト");
                final double single = OrganRoles.chunkPointsPerDay(DesignData.organs().phaseChunks)
                        * DesignData.organs().witherPointsDays
                        * DesignData.organs().phaseOrganPointsFactor;
                // The penalty is capped by the points held: for example, with single = 1234.7 and
                // 500 points held, the expected burn is min(500, 1234) = 500.
                final long expectBurn = Math.min(pointsNow, (long) Math.floor(single));
                helper.m_246336_(penalty.points() == expectBurn,
                        "フェーズを進める器官のポイントの引きが違う: "
                                + penalty.points() + "(欲しい " + expectBurn + ")");
                // 引かれた点を積み直す。
                phaseData.addPointsUnscaledForTests(level, penalty.points());
            }

            // 芽を片付けても器官は育ち続け、芯は嚢に替わる。
            final ForestOrgans.Organ tower = registry.plant(level, OrganKind.TOWER, false,
                    0, 9, 0, anchor.m_123341_(), anchor.m_123343_());
            built.add(tower.id);
            tower.y = anchor.m_123342_();
            OrganWorld.placeBud(level, tower);
            OrganWorld.clearBud(level, tower);
            helper.m_246336_(tower.state == ForestOrgans.State.GROWING,
                    "芽の片付けで枯れた");
            helper.m_246336_(level.m_8055_(tower.anchor().m_7494_())
                            .m_60713_(OrganBlocks.ORGAN_SAC.get()),
                    "芽の芯が嚢に替わらない");

            helper.m_177412_();
        } finally {
            for (int id : built) {
                registry.remove(id);
            }
            // Caches are invalidated after removing organs so cap and income are recomputed
            // without them.
            OrganWorld.invalidateCaches();
            director.setBudget(level, budgetBefore);
            // Points are only topped back up, never taken away, so any points gained during the
            // test stay.
            if (phaseData.getPoints() < pointsBefore) {
                phaseData.addPointsUnscaledForTests(level, pointsBefore - phaseData.getPoints());
            }
            // 芽を置いた周りを空気に戻す。
            for (int y = 0; y < 4; y++) {
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        level.m_7731_(anchor.m_7918_(ox, y, oz),
                                Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /**
     * レイの根の常時効果 — 生きた根は種で決まるステータスを `leyStat` ぶん上げ、
     * 小さい版は `smallStrength` 倍。枯れた根のぶんは消える。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_world", timeoutTicks = 100)
    public static void leyRootsBuffPlantSide(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final ForestOrgans registry = ForestOrgans.get(level);
        final PhaseData phaseData = PhaseData.get(level);
        final ForestDirector director = ForestDirector.get(level);
        final double budgetBefore = director.available(level);
        final long pointsBefore = phaseData.getPoints();
        final List<Integer> built = new ArrayList<>();
        try {
            OrganWorld.invalidateCaches();
            // A clone keeps the before totals fixed even if later calls reuse or update the same
            // array, so the after-minus-before difference stays meaningful.
            final double[] totalsBefore = LeyBuffs.totals(level).clone();
            final OrganTable organs = DesignData.organs();

            // レイの根 3 本(大・大・小)を生かし、上げ幅の合計を見る。
            final ForestOrgans.Organ ley1 = registry.plant(level, OrganKind.LEY, false, 0, 1, 0,
                    9_000_000, 0);
            final ForestOrgans.Organ ley2 = registry.plant(level, OrganKind.LEY, false, 0, 2, 0,
                    9_000_400, 0);
            final ForestOrgans.Organ leySmall = registry.plant(level, OrganKind.LEY, true, 0, 3, 0,
                    9_000_800, 0);
            built.add(ley1.id);
            built.add(ley2.id);
            built.add(leySmall.id);
            // All three are made ALIVE before one cache invalidation, so the totals read next
            // include all three roots.
            leySmall.state = ForestOrgans.State.ALIVE;
            ley2.state = ForestOrgans.State.ALIVE;
            ley1.state = ForestOrgans.State.ALIVE;
            OrganWorld.invalidateCaches();

            final double[] totalsAfter = LeyBuffs.totals(level);
            final LeyBuffs.Stat stat1 = LeyBuffs.statOf(level, ley1);
            final LeyBuffs.Stat stat2 = LeyBuffs.statOf(level, ley2);
            final LeyBuffs.Stat statSmall = LeyBuffs.statOf(level, leySmall);
            helper.m_246336_(stat1 != null && stat2 != null && statSmall != null,
                    "生きている根がステータスを持たない");
            // The stat is expected to follow from the organ alone: each root's stat ordinal must
            // equal LeyBuffs.statIndex for that organ.
            helper.m_246336_(stat1.ordinal() == LeyBuffs.statIndex(ley1)
                            && stat2.ordinal() == LeyBuffs.statIndex(ley2)
                            && statSmall.ordinal() == LeyBuffs.statIndex(leySmall),
                    "根のステータスが種で決まらない");
            double sum = 0.0D;
            // Expected total gain is leyStat for each large root's stat plus smallStrength ×
            // leyStat for the small root; for example 2 + 2 + 2 × 0.5 = 5.
            final double expect = organs.leyStat[stat1.ordinal()] + organs.leyStat[stat2.ordinal()]
                    + organs.leyStat[statSmall.ordinal()] * organs.smallStrength;
            // Summing differences over every stat slot makes the check independent of whether two
            // roots share a stat.
            for (int i = 0; i < totalsAfter.length; i++) {
                sum += totalsAfter[i] - totalsBefore[i];
            }
            helper.m_246336_(Math.abs(sum - expect) < 1.0E-9,
                    "上げ幅の合計が違う: " + sum + "(欲しい " + expect + ")");

            // ley2 を枯らす: そのステータスが ley2 のぶんだけ下がる。
            registry.wither(level, ley2, "テスト");
            final double[] totalsWith2 = LeyBuffs.totals(level);
            helper.m_246336_(
                    Math.abs(totalsAfter[stat2.ordinal()] - totalsWith2[stat2.ordinal()]
                            - organs.leyStat[stat2.ordinal()]) < 1.0E-9,
                    "枯れた根のステータスが残る");

            helper.m_177412_();
        } finally {
            for (int id : built) {
                registry.remove(id);
            }
            OrganWorld.invalidateCaches();
            director.setBudget(level, budgetBefore);
            if (phaseData.getPoints() < pointsBefore) {
                phaseData.addPointsUnscaledForTests(level, pointsBefore - phaseData.getPoints());
            }
        }
    }

    // ───── 開墾 ─────

    /**
     * 器官の円の中の木(はみ出した葉ごと)を払い、円の外の木・巨大樹・地面の下草・地面は残し、
     * 地面の高さに建てる。枯れた後は下草の段を経て苗木が生え直し、苗木は木に育つ。
     */
    @GameTest(template = "gametest_empty24", batch = "organ_clear", timeoutTicks = 100)
    public static void clearsTreesAndBuildsOnGround(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final ForestOrgans registry = ForestOrgans.get(level);
        // The organ spot is the middle of the 24-block template at height 1, and the ground is the
        // block layer directly below it.
        final BlockPos spot = helper.m_177449_(new BlockPos(12, 1, 12));
        final int groundY = spot.m_123342_() - 1;
        final ForestDirector director = ForestDirector.get(level);
        final PhaseData phaseData = PhaseData.get(level);
        final double budgetBefore = director.available(level);
        final long pointsBefore = phaseData.getPoints();
        final List<Integer> built = new ArrayList<>();
        // span stays 0 until the radius is known, so cleanup in finally skips the block restore if
        // planting fails before then.
        int span = 0;
        try {
            final ForestOrgans.Organ organ = registry.plant(level, OrganKind.SAC, true, 0, 7, 0,
                    spot.m_123341_(), spot.m_123343_());
            built.add(organ.id);
            final OrganBlueprint shape = OrganWorld.blueprintNow(organ);
            // The clearing radius comes from the small sac's blueprint; everything placed below is
            // positioned relative to it, such as radius - 1 just inside and radius + 3 just
            // outside.
            final int radius = OrganClearing.radius(shape, true);
            span = radius + 10;
            // 平らな地面を敷き、上を空ける。
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    level.m_7731_(new BlockPos(spot.m_123341_() + dx, groundY, spot.m_123343_() + dz),
                            ModBlocks.OVERGROWN_GRASS_BLOCK.get().m_49966_(), 2);
                    for (int y = groundY + 1; y <= groundY + 30; y++) {
                        level.m_7731_(new BlockPos(spot.m_123341_() + dx, y, spot.m_123343_() + dz),
                                Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
            // 円の中: 普通の木(幹 7 段、円の外へはみ出す葉)と過繁茂の木(幹 9 段)。
            final BlockState log = Blocks.f_49999_.m_49966_();
            final BlockState foliage = Blocks.f_50050_.m_49966_()
                    .m_61124_(LeavesBlock.f_54419_, true);
            // Worked example with radius 10: the trunk is at x + 9, inside the circle, and its
            // three leaves at x + 10 to x + 12 reach past the edge; topBranch at x + 12 is the far
            // leaf that must still be removed along with the tree.
            final BlockPos centerTrunk = spot.m_7918_(radius - 1, 0, 0);
            for (int dy = 1; dy <= 7; dy++) {
                level.m_7731_(centerTrunk.m_175288_(groundY + dy), log, 2);
            }
            final BlockPos topBranch = centerTrunk.m_175288_(groundY + 7).m_7918_(3, 0, 0);
            for (int d = 1; d <= 3; d++) {
                level.m_7731_(centerTrunk.m_175288_(groundY + 7).m_7918_(d, 0, 0), foliage, 2);
            }
            // The overgrown tree, at offset (-3, 2), is nine logs tall with a leaf on top, and all
            // ten blocks must be cleared.
            final BlockPos overgrownMain = spot.m_7918_(-3, 0, 2);
            for (int dy = 1; dy <= 9; dy++) {
                level.m_7731_(overgrownMain.m_175288_(groundY + dy),
                        ModBlocks.OVERGROWN_LOG.get().m_49966_(), 2);
            }
            level.m_7731_(overgrownMain.m_175288_(groundY + 10), foliage, 2);
            // 円の外: 普通の木(幹 8 段)と、円の方へ伸びる葉。
            final BlockPos outsideTrunk = spot.m_7918_(0, 0, -(radius + 3));
            for (int dy = 1; dy <= 8; dy++) {
                level.m_7731_(outsideTrunk.m_175288_(groundY + dy), log, 2);
            }
            for (int d = 1; d <= 5; d++) {
                level.m_7731_(outsideTrunk.m_175288_(groundY + 8).m_7918_(0, 0, d), foliage, 2);
            }
            // 幹のそばの葉は円の外、先の葉は円の中に差し掛かる。
            final BlockPos nearLeaf = outsideTrunk.m_175288_(groundY + 8).m_7918_(0, 0, 1);
            final BlockPos farLeaf = outsideTrunk.m_175288_(groundY + 8).m_7918_(0, 0, 5);
            // 巨大樹の幹は払わない。
            final BlockPos giantTrunk = spot.m_7918_(0, 0, radius - 1);
            for (int dy = 1; dy <= 6; dy++) {
                level.m_7731_(giantTrunk.m_175288_(groundY + dy),
                        ModBlocks.GIANT_OVERGROWN_LOG.get().m_49966_(), 2);
            }
            // 地面の下草も払わない。
            final BlockPos groundPlant = spot.m_7918_(-(radius - 1), 1, 0);
            level.m_7731_(groundPlant, Blocks.f_50034_.m_49966_(), 2);

            // groundY must look through the log column to the grass below, or the organ would be
            // built on top of the trunk.
            helper.m_246336_(OrganClearing.groundY(level, centerTrunk.m_123341_(), centerTrunk.m_123343_())
                            == groundY,
                    "幹の上を地面と数える: "
                            + OrganClearing.groundY(level, centerTrunk.m_123341_(), centerTrunk.m_123343_())
                            + "(地面 " + groundY + ")");
            helper.m_246336_(OrganClearing.groundY(level, giantTrunk.m_123341_(), giantTrunk.m_123343_())
                            == groundY,
                    "巨大樹の幹の上を地面と数える");
            helper.m_246336_(OrganWorld.surface(level, spot.m_123341_(), spot.m_123343_()) == groundY,
                    "器官の高さが地面でない: "
                            + OrganWorld.surface(level, spot.m_123341_(), spot.m_123343_()));

            // 払う。
            OrganClearing.clearNow(level, organ, shape);
            helper.m_246336_(organ.cleared, "払い終わらない");
            for (int dy = 1; dy <= 7; dy++) {
                helper.m_246336_(level.m_8055_(centerTrunk.m_175288_(groundY + dy)).m_60795_(),
                        "円の中の木の幹が残る y+" + dy);
            }
            helper.m_246336_(level.m_8055_(topBranch).m_60795_(),
                    "円の中の木のはみ出した葉が残る");
            for (int dy = 1; dy <= 10; dy++) {
                helper.m_246336_(level.m_8055_(overgrownMain.m_175288_(groundY + dy)).m_60795_(),
                        "過繁茂の木が残る y+" + dy);
            }
            // Only the middle of the outside trunk is sampled; the trunk must remain a log.
            helper.m_246336_(level.m_8055_(outsideTrunk.m_175288_(groundY + 4)).m_60713_(Blocks.f_49999_),
                    "円の外の木の幹まで払った");
            helper.m_246336_(level.m_8055_(nearLeaf).m_60713_(Blocks.f_50050_),
                    "円の外の木の円の外の葉まで払った");
            helper.m_246336_(level.m_8055_(farLeaf).m_60795_(),
                    "円に差し掛かった葉が残る");
            helper.m_246336_(
                    level.m_8055_(giantTrunk.m_175288_(groundY + 3))
                            .m_60713_(ModBlocks.GIANT_OVERGROWN_LOG.get()),
                    "巨大樹を払った");
            helper.m_246336_(level.m_8055_(groundPlant).m_60713_(Blocks.f_50034_),
                    "地面の下草を払った");
            helper.m_246336_(
                    level.m_8055_(spot.m_175288_(groundY)).m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get()),
                    "地面を払った");

            // 建てる: 払った後の地面の高さに建つ。
            OrganWorld.buildNow(level, registry, organ);
            helper.m_246336_(organ.y == groundY,
                    "器官が地面に建たない: y=" + organ.y + "(地面 " + groundY + ")");

            // 枯らして下草の段の途中まで時を進める: 下草だけが生え、苗木はまだ無い。
            registry.wither(level, organ, "テスト");
            final OrganTable spec = DesignData.organs();
            final long dayLen = 24000L;
            // witheredAt is moved back to 90% of the undergrowth stage. For example, with
            // regrowDays 2 and regrowUndergrowthShare 0.5, that is 2 × 24000 × 0.5 × 0.9 = 21600
            // ticks ago, still inside the undergrowth stage.
            organ.witheredAt = PhaseData.clockNow(level)
                    - (long) (spec.regrowDays * dayLen * spec.regrowUndergrowthShare * 0.9);
            // regrow is called 4000 times at the same clock reading, which the test treats as
            // enough steps to finish the current stage.
            for (int i = 0; i < 4_000; i++) {
                OrganClearing.regrow(level, organ, shape, PhaseData.clockNow(level));
            }
            // Index 0 of the result is saplings and index 1 is tall plants, both counted one block
            // above the ground inside the radius.
            final int[] beforeMeasure = countRegrowth(level, spot, groundY, radius);
            helper.m_246336_(organ.regrowUnder > 0,
                    "下草の段が進まない");
            helper.m_246336_(beforeMeasure[1] > 0,
                    "下草の段で背の高い草が増えない: " + beforeMeasure[1]);
            helper.m_246336_(beforeMeasure[0] == 0,
                    "下草の段なのに苗木がある: " + beforeMeasure[0]);

            // 再生の期間を過ぎた: 苗木が生え直し、生え直しが終わる。
            organ.witheredAt = PhaseData.clockNow(level) - (long) (spec.regrowDays * dayLen) - 1L;
            for (int i = 0; i < 4_000 && organ.regrown >= 0; i++) {
                OrganClearing.regrow(level, organ, shape, PhaseData.clockNow(level));
            }
            final int[] finished = countRegrowth(level, spot, groundY, radius);
            helper.m_246336_(organ.regrown == -1,
                    "生え直しが終わらない: " + organ.regrown);
            helper.m_246336_(finished[0] >= 2,
                    "払った所に苗木が生え直さない: " + finished[0]);
            // When the table enables a giant sapling, exactly one must stand inside the square of
            // side 2 × radius + 1 around the spot.
            if (DesignData.organs().regrowGiantSapling) {
                // 巨大樹の苗木はちょうど 1 本。
                int giants = 0;
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (level.m_8055_(new BlockPos(spot.m_123341_() + dx, groundY + 1,
                                spot.m_123343_() + dz)).m_60713_(ModBlocks.GIANT_OVERGROWN_SAPLING.get())) {
                            giants++;
                        }
                    }
                }
                helper.m_246336_(giants == 1,
                        "巨大樹の苗木が 1 本でない: " + giants);
            }
            // 生え直した苗木が木に育つ。
            boolean grown = false;
            // A fixed seed of 42 makes the sapling growth attempts repeat the same way on every
            // run.
            final RandomSource random = RandomSource.m_216335_(42L);
            for (int dx = -radius; dx <= radius && !grown; dx++) {
                for (int dz = -radius; dz <= radius && !grown; dz++) {
                    final BlockPos sapling = new BlockPos(spot.m_123341_() + dx, groundY + 1,
                            spot.m_123343_() + dz);
                    // Each sapling gets up to six growth steps and stops as soon as its block is
                    // no longer an overgrown sapling; the first position whose block then carries
                    // the log tag ends both outer loops.
                    for (int tries = 0; tries < 6; tries++) {
                        final BlockState state = level.m_8055_(sapling);
                        if (!state.m_60713_(ModBlocks.OVERGROWN_SAPLING.get())
                                || !(state.m_60734_() instanceof SaplingBlock sb)) {
                            break;
                        }
                        sb.m_222000_(level, sapling, state, random);
                    }
                    if (level.m_8055_(sapling).m_204336_(BlockTags.f_13106_)) {
                        grown = true;
                    }
                }
            }
            helper.m_246336_(grown,
                    "生え直した苗木が木にならない");

            helper.m_177412_();
        } finally {
            for (int id : built) {
                registry.remove(id);
            }
            director.setBudget(level, budgetBefore);
            if (phaseData.getPoints() < pointsBefore) {
                phaseData.addPointsUnscaledForTests(level, pointsBefore - phaseData.getPoints());
            }
            if (span > 0) {
                // Tentacle entities within span + 8 blocks of the spot are removed, since building
                // the organ may have spawned them and they would outlive the test.
                for (final OrganTentacle t : level.m_45976_(OrganTentacle.class,
                        new AABB(spot).m_82400_(span + 8))) {
                    t.m_146870_();
                }
                // 地面より上は空気に、地面以下の埋まったブロックは土に戻す。
                for (int dx = -span; dx <= span; dx++) {
                    for (int dz = -span; dz <= span; dz++) {
                        for (int y = groundY - 12; y <= groundY + 40; y++) {
                            final BlockPos cell =
                                    new BlockPos(spot.m_123341_() + dx, y, spot.m_123343_() + dz);
                            // Air at or below the ground is left alone; any other block there
                            // becomes dirt, which also turns the grass floor into dirt, and
                            // everything above the ground becomes air.
                            if (y <= groundY && level.m_8055_(cell).m_60795_()) {
                                continue;
                            }
                            level.m_7731_(cell, y > groundY ? Blocks.f_50016_.m_49966_()
                                            : Blocks.f_50493_.m_49966_(),
                                    2);
                        }
                    }
                }
            }
        }
    }

    /** 円の中の地面の 1 段上を数える: [苗木, 背の高い草]。 */
    private static int[] countRegrowth(final ServerLevel level, final BlockPos spot,
            final int groundY, final int radius) {
        // Giant saplings are not counted in index 0, since only OVERGROWN_SAPLING matches; index 1
        // counts tall ferns and spore reeds.
        int[] counts = new int[2];
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                final BlockState state = level.m_8055_(
                        new BlockPos(spot.m_123341_() + dx, groundY + 1, spot.m_123343_() + dz));
                if (state.m_60713_(ModBlocks.OVERGROWN_SAPLING.get())) {
                    counts[0]++;
                }
                if (state.m_60713_(ModBlocks.OVERGROWN_TALL_FERN.get())
                        || state.m_60713_(ModBlocks.OVERGROWN_SPORE_REED.get())) {
                    counts[1]++;
                }
            }
        }
        return counts;
    }

    // ───── コマンド ─────

    /**
     * `ForestCommand.lines` の種別の行が、生きた塔の数と効果、育っている苗床の数と
     * 効かない状態を正しく言う。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_forest_cmd", timeoutTicks = 20)
    public static void forestCommandCountsOrgans(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final ForestOrgans registry = ForestOrgans.get(level);
        final BlockPos base = helper.m_177449_(new BlockPos(3, 1, 3));
        final List<Integer> planted = new ArrayList<>();
        try {
            // Both organs are planted about 200,000 blocks away so nothing near the test structure
            // overlaps them; only the tower is set ALIVE, so the nursery stays in its initial
            // growing state.
            final ForestOrgans.Organ tower = registry.plant(level, OrganKind.TOWER, true,
                    0, 11, 0, base.m_123341_() + 200_000, base.m_123343_() + 200_000);
            final ForestOrgans.Organ nursery = registry.plant(level, OrganKind.NURSERY, true,
                    0, 12, 0, base.m_123341_() + 200_400, base.m_123343_() + 200_000);
            planted.add(tower.id);
            planted.add(nursery.id);
            tower.state = ForestOrgans.State.ALIVE;
            OrganWorld.invalidateCaches();

            String towerLine = null;
            String nurseryLine = null;
            // Only translatable lines whose key ends in ".kind_line" are read. Argument 0 holds
            // the kind's translatable name, argument 2 is read for the tower and argument 3 for
            // the nursery, and argument 4 holds the translatable state key.
            for (final Component line : ForestCommand.lines(level)) {
                if (!(line.m_214077_() instanceof TranslatableContents tc)
                        || !tc.m_237508_().endsWith(".kind_line")) {
                    continue;
                }
                final Object[] args = tc.m_237523_();
                if (!(args[0] instanceof Component kindComponent)
                        || !(kindComponent.m_214077_() instanceof TranslatableContents kc)) {
                    continue;
                }
                final String kindName = kc.m_237508_();
                final String state = args[4] instanceof Component c
                        && c.m_214077_() instanceof TranslatableContents sc ? sc.m_237508_() : "?";
                if (kindName.endsWith(".tower")) {
                    towerLine = String.valueOf(args[2]) + "/" + state;
                }
                if (kindName.endsWith(".nursery")) {
                    nurseryLine = String.valueOf(args[3]) + "/" + state;
                }
            }
            // The tower line must start with a count of exactly 1 and name the tower effect, so
            // any other live tower in the level would make this check fail.
            helper.m_246336_(towerLine != null && towerLine.startsWith("1/")
                            && towerLine.endsWith("effect.tower"),
                    "胞子の塔の行が違う: " + towerLine);
            helper.m_246336_(nurseryLine != null && nurseryLine.startsWith("1/")
                            && nurseryLine.endsWith("effect.inactive"),
                    "育っている苗床の行が違う: " + nurseryLine);

            helper.m_177412_();
        } finally {
            for (int id : planted) {
                registry.remove(id);
            }
            OrganWorld.invalidateCaches();
        }
    }

    // ───── 生物(触手) ─────

    /**
     * 触手は叩く前に合図を出し(その間は当たらず、巻きが途中までほどける)、叩く時刻を
     * クライアントへ同期し、伸び切った瞬間に 1 度だけ当たり、巻き戻る。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_tentacle", timeoutTicks = 20)
    public static void tentacleTelegraphsBeforeStrike(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // The tentacle is only constructed and positioned here; each step is driven by explicit
        // strikeStep calls with chosen tick values instead of level ticking.
        final OrganTentacle tentacle = new OrganTentacle(OrganEntities.TENTACLE.get(), level);
        final BlockPos anchor = helper.m_177449_(new BlockPos(3, 4, 3));
        tentacle.m_6034_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5);
        tentacle.setup(0, 8, 0.0F);
        final OrganTable spec = DesignData.organs();
        final long settled = 1_000L;
        // tip is the tentacle position plus the offset of its last segment at tick 1000, and the
        // target stands half a block below it.
        final Vec3 tip = tentacle.m_20182_()
                .m_82549_(tentacle.point(tentacle.segments(), settled));
        // A player subclass with three methods overridden to fixed answers serves as the strike
        // target; its profile uses a random UUID.
        final Player target = new Player(level, BlockPos.f_121853_, 0.0F,
                new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean m_5833_() {
                return false;
            }

            @Override
            public boolean m_7500_() {
                return false;
            }

            public boolean m_7578_() {
                return true;
            }
        };
        // 相手を触手の先の少し下に据える。
        target.m_6034_(tip.f_82479_, tip.f_82480_ - 0.5, tip.f_82481_);
        // Motion starts at zero, so any later nonzero motion can only come from a hit.
        target.m_20256_(Vec3.f_82478_);
        // ここまでの同期の差分を捨て、合図で送られる値だけを見る。
        tentacle.m_20088_().m_135378_();
        final List<Player> targets = List.of(target);

        // 合図の前は巻きがほどけていない。
        helper.m_246336_(tentacle.unfurlAt(settled) == 0.0F,
                "叩く前から巻きがほどけている");
        tentacle.strikeStep(settled, targets);
        final int windup = tentacle.windupTicks();
        // Windup ticks are the table's seconds × 20, rounded, but never below 1: 0.75 s gives 15
        // ticks and 0.01 s rounds to 0 and becomes 1.
        helper.m_246336_(windup == Math.max(1, (int) Math.round(spec.tentacleWindupSeconds * 20.0)),
                "合図の長さが設計値と違う: " + windup);
        // The first step at tick 1000 must schedule the strike for 1000 + windup.
        helper.m_246336_(tentacle.strikeAt() == settled + windup,
                "合図が始まらない: " + tentacle.strikeAt());
        final List<SynchedEntityData.DataValue<?>> sync =
                tentacle.m_20088_().m_135378_();
        boolean carriesStrike = false;
        if (sync != null) {
            for (final SynchedEntityData.DataValue<?> value : sync) {
                // Matches the id of each changed value against the STRIKE_AT accessor's id to
                // confirm the strike tick reaches the client.
                if (value.f_252469_() == OrganTentacle.STRIKE_AT.m_135015_()) {
                    carriesStrike = true;
                }
            }
        }
        helper.m_246336_(carriesStrike,
                "叩く時刻がクライアントへ送られない");
        helper.m_246336_(tentacle.hitTicks()
                        == Math.max(1, (int) Math.round(spec.tentacleHitSeconds * 20.0))
                        && tentacle.recoverTicks()
                        == Math.max(1, (int) Math.round(spec.tentacleRecoverSeconds * 20.0)),
                "当たり・巻き戻りの長さが設計値と違う");

        // 合図の間は当たらず、巻きは途中までほどける。
        for (int tick = 0; tick < windup; tick++) {
            tentacle.strikeStep(settled + tick, targets);
            helper.m_246336_(target.m_20184_().m_82556_() < 1.0E-8D,
                    "合図の間に当たった: " + tick + " tick 目");
            final float unfurl = tentacle.unfurlAt(settled + tick + 0.5);
            helper.m_246336_(unfurl > 0.0F && unfurl < 1.0F,
                    "合図の間のほどけ具合が 0〜1 の間でない: " + unfurl);
        }
        // At exactly settled + windup the tentacle must be fully unfurled and the target must have
        // gained horizontal motion.
        tentacle.strikeStep(settled + windup, targets);
        helper.m_246336_(tentacle.unfurlAt(settled + windup) == 1.0F,
                "当たりの瞬間に伸び切っていない");
        helper.m_246336_(target.m_20184_().m_165925_() > 1.0E-4D,
                "伸びた瞬間に当たらない");

        // 当たりの残りの tick では 2 度目は当たらない。
        target.m_20256_(Vec3.f_82478_);
        for (int tick = 1; tick < tentacle.hitTicks(); tick++) {
            tentacle.strikeStep(settled + windup + tick, targets);
        }
        helper.m_246336_(target.m_20184_().m_82556_() < 1.0E-8D,
                "1 振りで 2 回当たった");
        final long recoveryStart = settled + windup + tentacle.hitTicks();
        tentacle.strikeStep(recoveryStart, targets);
        helper.m_246336_(target.m_20184_().m_82556_() < 1.0E-8D,
                "当たりの後に当たった");

        // 巻き戻りの途中はほどけ具合が途中、終われば巻き戻る。次の合図はまだ始まらない。
        final float partial = tentacle.unfurlAt(recoveryStart + tentacle.recoverTicks() / 2.0);
        helper.m_246336_(partial > 0.0F && partial < 1.0F,
                "巻き戻りの途中のほどけ具合が 0〜1 の間でない: " + partial);
        helper.m_246336_(tentacle.unfurlAt(recoveryStart + tentacle.recoverTicks() + 1L) == 0.0F,
                "巻き戻らない");
        // A step during recovery must not start a new windup, so strikeAt still equals the first
        // scheduled strike.
        tentacle.strikeStep(recoveryStart + 1L, targets);
        helper.m_246336_(tentacle.strikeAt() == settled + windup,
                "次までの間に次の合図が始まった");

        helper.m_177412_();
    }

    // ───── 知らせ ─────

    /**
     * `tp latest` がいちばん新しい器官を選び、飛ぶ先が器官から程よく離れて器官の方を向く。
     * 知らせは off の間は出ず、on なら [飛ぶ] のコマンドが器官の tp になる。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_notice", timeoutTicks = 20)
    public static void organTpLatestAndNotice(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final ForestOrgans registry = ForestOrgans.get(level);
        final BlockPos base = helper.m_177449_(new BlockPos(3, 1, 3));
        final List<Integer> planted = new ArrayList<>();
        // The notice setting is saved so finally can restore it, because setEnabled changes a
        // shared setting.
        final boolean noticesBefore = OrganNotices.enabled();
        try {
            // The older sac is planted first and the tower second; latest must return the tower,
            // the organ planted last.
            final ForestOrgans.Organ older = registry.plant(level, OrganKind.SAC, true,
                    0, 21, 0, base.m_123341_() - 6, base.m_123343_());
            final ForestOrgans.Organ newest = registry.plant(level, OrganKind.TOWER, true,
                    0, 22, 0, base.m_123341_() + 2, base.m_123343_() + 2);
            planted.add(older.id);
            planted.add(newest.id);

            final ForestOrgans.Organ latest = OrganCommand.latest(registry);
            helper.m_246336_(latest != null && latest.id == newest.id,
                    "tp latest がいちばん新しい器官を選ばない: "
                            + (latest == null ? "無し" : String.valueOf(latest.id)));

            // The view is computed from a point 40 blocks east of the spot, and the resulting
            // position must lie more than 8 and less than 40 blocks from the organ centre.
            final OrganNotices.View view = OrganNotices.viewFrom(level, newest,
                    new Vec3(base.m_123341_() + 40, base.m_123342_(), base.m_123343_() + 2), true);
            final double distance = Math.hypot(view.at().f_82479_ - (newest.x + 0.5),
                    view.at().f_82481_ - (newest.z + 0.5));
            helper.m_246336_(distance > 8.0D && distance < 40.0D,
                    "飛ぶ先が器官の中か遠すぎる: " + distance);
            // yaw からの視線の向きと、器官への向きが揃う。
            final double yawRad = Math.toRadians(view.yaw());
            // The yaw is turned into a horizontal facing vector (-sin, 0, cos); a dot product
            // above 0.95 with the normalised direction to the organ means a gap of less than about
            // 18 degrees.
            final Vec3 facing = new Vec3(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
            final Vec3 toOrgan = new Vec3(newest.x + 0.5 - view.at().f_82479_, 0.0D,
                    newest.z + 0.5 - view.at().f_82481_).m_82541_();
            helper.m_246336_(facing.m_82526_(toOrgan) > 0.95D,
                    "器官の方を向いていない: " + facing.m_82526_(toOrgan));

            OrganNotices.setEnabled(false);
            // lastSent is cleared before each call, so a non-null value afterwards can only come
            // from that call.
            OrganNotices.lastSent = null;
            OrganNotices.organ(level, newest);
            helper.m_246336_(OrganNotices.lastSent == null,
                    "知らせが off なのに出た");
            OrganNotices.setEnabled(true);
            OrganNotices.organ(level, newest);
            // With notices on, the recorded command must be exactly "/ov perf organ tp " followed
            // by the organ id.
            helper.m_246336_(("/ov perf organ tp " + newest.id).equals(OrganNotices.lastSent),
                    "[飛ぶ] のコマンドが違う: " + OrganNotices.lastSent);

            helper.m_177412_();
        } finally {
            OrganNotices.setEnabled(noticesBefore);
            for (int id : planted) {
                registry.remove(id);
            }
        }
    }

    // ───── 巨大樹避け ─────

    /**
     * 記録した巨大樹の近くの升は大小とも避け、`giantAvoid` より遠い升は避けない。
     * 巨大樹の升は計画の目印に入る。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_world", timeoutTicks = 20)
    public static void avoidsGiantTrees(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final PhaseData phaseData = PhaseData.get(level);
        final OrganTable table = DesignData.organs();
        final int chunkX = 620_000;
        final int chunkZ = 620_000;
        // The tree is 20 blocks east of the centre of chunk 620000; 8 + 20 = 28 puts it in the
        // next chunk, so treeX >> 4 is chunkX + 1 and treeZ >> 4 is chunkZ.
        final int treeX = chunkX * 16 + 8 + 20;
        final int treeZ = chunkZ * 16 + 8;
        // 巨大樹の記録の鍵: x を上位 32 ビット、z を下位 32 ビットに詰める。
        final long treeKey = (long) treeX << 32 | treeZ & 0xffffffffL;
        try {
            phaseData.recordGiantTreeOrigin(treeX, treeZ);
            helper.m_246336_(OrganPlanner.nearGiantTree(phaseData, chunkX, chunkZ, false, table),
                    "巨大樹の 20 ブロック先に大きい版が建つ");
            helper.m_246336_(OrganPlanner.nearGiantTree(phaseData, chunkX, chunkZ, true, table),
                    "巨大樹の 20 ブロック先に小さい版が建つ");
            // The far chunk is ceil((giantAvoid + 40) / 16) chunks west; for example, giantAvoid
            // 48 gives 6 chunks, 96 blocks west of the centre and so 116 blocks from the tree.
            helper.m_246336_(!OrganPlanner.nearGiantTree(phaseData,
                            chunkX - (int) Math.ceil((table.giantAvoid + 40.0) / 16.0), chunkZ, false, table),
                    "巨大樹から遠い升まで外す");
            boolean marked = false;
            // Each anchor is a chunk pair [x, z]; the recorded tree's chunk must be among them.
            for (final long[] chunk : OrganPlanner.anchors(level, ForestOrgans.get(level), phaseData)) {
                if (chunk[0] == treeX >> 4 && chunk[1] == treeZ >> 4) {
                    marked = true;
                }
            }
            helper.m_246336_(marked,
                    "巨大樹の升が目印に入らない(記録の読み違い)");
            helper.m_177412_();
        } finally {
            // Forgetting the recorded tree in finally keeps it from affecting later planning tests
            // in the same level.
            phaseData.forgetGiantTreeForTests(treeKey);
        }
    }
}
