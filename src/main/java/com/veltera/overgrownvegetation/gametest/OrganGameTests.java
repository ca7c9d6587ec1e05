/*
 * Game tests for the organ system, run against a live server level: clearing logs around a node,
 * the world-wide floor and local bonus that mature spore glands add to spore concentration,
 * placing and breaking the node block, the tower shape, and candidate sites on ley veins. Tests
 * that read effects wrap their checks in isolated, which empties the organ ledger before and
 * after, so entries left by other tests never reach the totals. Block tests first prepare a
 * distant site by loading chunks and writing air, then act and inspect block states and the
 * ledger. Every test stops at its first helper.fail and otherwise ends with helper.succeed.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.organ.OrganTable;
import com.veltera.overgrownvegetation.organ.OrganCell;
import com.veltera.overgrownvegetation.organ.OrganClearing;
import com.veltera.overgrownvegetation.organ.OrganData;
import com.veltera.overgrownvegetation.organ.OrganField;
import com.veltera.overgrownvegetation.organ.OrganInfluence;
import com.veltera.overgrownvegetation.organ.OrganKind;
import com.veltera.overgrownvegetation.organ.OrganShape;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.spore.SporeConcentration;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 器官のゲームテスト。空き地・効果・体の置き方・塔の形・候補地を検査する。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class OrganGameTests {

    /**
     * Batch shared by the three shape and site tests, none of which touch the ledger or place
     * blocks; every other test names its own batch (organs1 to organs8).
     */
    private static final String BATCH = "organs";

    /**
     * Mod-bus subscriber that hands the whole test class to Forge's game-test registry when the
     * registration event fires.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(OrganGameTests.class);
        }

        private Registration() {
        }
    }

    /** 他テストから十分離れた座標。集計が混ざらないように。 */
    private static final BlockPos FAR = new BlockPos(40000, 70, 40000);

    /**
     * Base chunk X for tower sites, which freshTowerSite steps 4 chunks per index: index 0 is
     * chunk 30200 and index 1 is 30204. Clearing sites start at 30264 on the same Z row.
     */
    private static final int TOWER_CHUNK_X = 30200;

    /**
     * Radius in blocks handed to OrganClearing.clear. The test expects everything within 0.5x (6
     * blocks) felled, a thinned band from 0.8x to 1.0x (9.6 to 12), and nothing touched beyond
     * 1.2x (14.4).
     */
    private static final int CLEARING_RADIUS = 12;

    /**
     * 伸長テスト用の区画。index ごとに 4 チャンクずつずらしたチャンクを読み込み、
     * その中央を節の位置として返す。体が入るマスと節のマスは先に空気にしておく。
     */
    private static BlockPos freshTowerSite(ServerLevel level, int index) {
        // Chunk Z is fixed at 30200, so sites differ only along X.
        ChunkPos chunk = new ChunkPos(TOWER_CHUNK_X + index * 4, 30200);
        // Forces the chunk to load before any block is written into it.
        level.getChunk(chunk.x, chunk.z);
        BlockPos node = new BlockPos(chunk.getMiddleBlockX(), 80, chunk.getMiddleBlockZ());
        // Uses the same seed and node coordinates that placingTheNodeGrowsTheBody later passes to
        // OrganShape.build, so exactly the cells the body will occupy start as air. Flag 2 sends
        // the change to clients without neighbour updates.
        for (OrganCell cell : OrganShape.build(OrganKind.SPORE_GLAND, level.getSeed(),
                node.getX(), node.getY(), node.getZ())) {
            level.setBlock(node.offset(cell.x(), cell.y(), cell.z()),
                    Blocks.AIR.defaultBlockState(), 2);
        }
        // The node position is cleared on its own, whether or not the shape includes the origin
        // offset.
        level.setBlock(node, Blocks.AIR.defaultBlockState(), 2);
        return node;
    }

    /** 空き地テスト用の開けた場所(タワー区画とも他空き地とも離す)。 */
    private static BlockPos clearingSite(ServerLevel level, int index) {
        // Clearing sites start 64 chunks past the tower base and step 8 chunks per index, with the
        // node at Y 180.
        ChunkPos chunk = new ChunkPos(30264 + index * 8, 30200);
        BlockPos node = new BlockPos(chunk.getMiddleBlockX(), 180, chunk.getMiddleBlockZ());
        // 18 equals CLEARING_RADIUS + 6, the extent clearingFellsTreesOnly fills with logs. The
        // whole square is therefore air from one block below the node to two above it before logs
        // go in.
        int pad = 18;
        for (int dx = -pad; dx <= pad; dx++) {
            for (int dz = -pad; dz <= pad; dz++) {
                // The 37 by 37 square can cross chunk borders, so each column loads its own chunk.
                // Shifting by 4 turns a block coordinate into a chunk coordinate.
                level.getChunk((node.getX() + dx) >> 4, (node.getZ() + dz) >> 4);
                for (int dy = -1; dy <= 2; dy++) {
                    level.setBlock(node.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        return node;
    }

    private OrganGameTests() {
    }

    /** 他テストの器官が効果に混ざらないよう台帳を空にしてから検査する。 */
    private static void isolated(GameTestHelper helper, Consumer<ServerLevel> body) {
        // Emptying the ledger first keeps organs left by earlier tests out of the floor and bonus
        // sums.
        ServerLevel level = helper.getLevel();
        OrganData data = OrganData.get(level);
        data.clear();
        try {
            body.accept(level);
        } finally {
            // helper.fail throws, so this finally still empties the ledger when a check fails, and
            // the next test starts from zero.
            data.clear();
        }
    }

    /**
     * Does not use isolated because it only inspects blocks, not ledger-driven effects.
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 400, batch = "organs8")
    public static void clearingFellsTreesOnly(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos node = clearingSite(level, 0);
        int radius = CLEARING_RADIUS;
        int pad = radius + 6;
        // 空き地の径より広く原木を敷き詰める。1 本は巨大樹、足元の 1 マスは地面のブロック
        for (int dx = -pad; dx <= pad; dx++) {
            for (int dz = -pad; dz <= pad; dz++) {
                level.setBlock(node.offset(dx, 1, dz),
                        ModBlocks.OVERGROWN_LOG.get().defaultBlockState(), 2);
            }
        }
        // Offset (3, 0) lies 3 blocks out, inside the inner zone that must be felled, so this
        // giant log only survives if the clearing excludes it. The check loop skips its column.
        BlockPos giant = node.offset(3, 1, 0);
        level.setBlock(giant, ModBlocks.GIANT_OVERGROWN_LOG.get().defaultBlockState(), 2);
        // One layer below the logs and also 3 blocks out, so it tests that clearing leaves non-log
        // ground alone.
        BlockPos ground = node.offset(0, 0, 3);
        level.setBlock(ground, ModBlocks.OVERGROWN_BLOCK.get().defaultBlockState(), 2);

        OrganClearing.clear(level, node, radius);

        int bandTotal = 0;
        int bandKept = 0;
        for (int dx = -pad; dx <= pad; dx++) {
            for (int dz = -pad; dz <= pad; dz++) {
                BlockPos at = node.offset(dx, 1, dz);
                if (at.equals(giant)) continue;
                // Horizontal distance from the node. For example, (8, 9) gives sqrt(145) ≈ 12.04,
                // which is outside the band and short of 14.4, so that column is not checked at
                // all.
                double d = Math.sqrt((double) dx * dx + (double) dz * dz);
                boolean air = level.getBlockState(at).isAir();
                // Inner zone: at most 6 blocks out, every log must be gone.
                if (d <= radius * 0.5 && !air) {
                    helper.fail("空き地の内側に木が残った: " + dx + ", " + dz);
                    return;
                }
                // Beyond 14.4 blocks every log must remain.
                if (d > radius * 1.2 && air) {
                    helper.fail("空き地の外の木まで払った: " + dx + ", " + dz);
                    return;
                }
                // Band from 9.6 to 12 blocks. For example, (10, 0) at distance 10 counts toward
                // bandTotal, and toward bandKept if it is still a log.
                if (d >= radius * 0.8 && d <= radius) {
                    bandTotal++;
                    if (!air) bandKept++;
                }
            }
        }
        if (!level.getBlockState(giant).is(ModBlocks.GIANT_OVERGROWN_LOG.get())) {
            helper.fail("巨大樹まで払った(タグに入れていないので残るはず)");
            return;
        }
        if (!level.getBlockState(ground).is(ModBlocks.OVERGROWN_BLOCK.get())) {
            helper.fail("地面まで払った");
            return;
        }
        // 外周の帯は一部だけ残る(全部残っても全部消えても間引きになっていない)
        if (bandKept == 0 || bandKept == bandTotal) {
            helper.fail("外周の間引きが効いていない: " + bandKept + " / " + bandTotal + " 列が残った");
            return;
        }
        helper.succeed();
    }

    // ---------- 効果 ----------

    /** 成熟しきった器官を 1 本足す。 */
    private static void addMature(ServerLevel level, BlockPos pos) {
        // Records a growth tick maturityTicks + 1 before now. With game time 1000 and maturity
        // 200, the stored tick is 799 and the age is 201, already past maturity.
        OrganTable.SporeGland spec = OrganData.spec();
        OrganData.get(level).add(pos, OrganKind.SPORE_GLAND,
                level.getGameTime() - spec.maturityTicks() - 1L);
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "organs1")
    public static void matureOrganRaisesTheWorldFloor(GameTestHelper helper) {
        isolated(helper, level -> {
            OrganTable.SporeGland spec = OrganData.spec();
            // 器官が無いいまは下限 0
            if (OrganInfluence.worldFloorPercent(level) != 0.0) {
                helper.fail("器官が無いのに下限が 0 ではない");
                return;
            }
            addMature(level, FAR);
            // A single mature organ must give exactly the per-organ floor, within 0.01.
            double floor = OrganInfluence.worldFloorPercent(level);
            if (Math.abs(floor - spec.worldFloorPercent()) > 0.01) {
                helper.fail("下限が 1 個ぶんになっていない: " + floor
                        + " (期待 " + spec.worldFloorPercent() + ")");
                return;
            }
            // どんなに離れたチャンクにも下限が乗る(全域)
            double percent = SporeConcentration.at(level, new ChunkPos(-6000, -6000)).percent();
            // The distant chunk may read higher because of other sources, so only a value below
            // the floor fails.
            if (percent < spec.worldFloorPercent() - 0.01) {
                helper.fail("器官から遠く離れたチャンクに下限が効いていない: " + percent);
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "organs2")
    public static void freshOrgansDoNothingYet(GameTestHelper helper) {
        isolated(helper, level -> {
            // 成熟遅延が 0 なら確かめようがないので抜ける
            if (OrganData.spec().maturityTicks() <= 0L) {
                helper.succeed();
                return;
            }
            // 今生えたばかりの器官は寄与 0(成熟するまで動かない)
            OrganData.get(level).add(FAR, OrganKind.SPORE_GLAND, level.getGameTime());
            double floor = OrganInfluence.worldFloorPercent(level);
            if (floor > 0.01) {
                helper.fail("生えたばかりの器官が既に効いている: " + floor);
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "organs3")
    public static void theFloorIsCapped(GameTestHelper helper) {
        isolated(helper, level -> {
            OrganTable.SporeGland spec = OrganData.spec();
            // 上限の壁を越える数だけ並べても、下限は頭打ちから出ない
            int needed = (int) Math.ceil(spec.worldFloorMaxPercent()
                    / Math.max(0.01, spec.worldFloorPercent())) + 5;
            // needed is the organ count that exceeds the cap plus 5 spare. A cap of 30 at 5 per
            // organ gives ceil(6) + 5 = 11. Math.max keeps the divisor at 0.01 or more when the
            // per-organ floor is zero.
            for (int i = 0; i < needed; i++) {
                // Organs are spaced 64 blocks (4 chunks) apart along X, so each has its own
                // position in the ledger.
                addMature(level, FAR.offset(i * 64, 0, 0));
            }
            double floor = OrganInfluence.worldFloorPercent(level);
            // The floor must sit on the cap, within 0.01 either side.
            if (floor > spec.worldFloorMaxPercent() + 0.01) {
                helper.fail(needed + " 個で下限が頭打ちを超えた: " + floor);
                return;
            }
            if (floor < spec.worldFloorMaxPercent() - 0.01) {
                helper.fail(needed + " 個あるのに下限が頭打ちに届いていない: " + floor);
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "organs4")
    public static void theLocalBonusLeadsToTheOrgan(GameTestHelper helper) {
        isolated(helper, level -> {
            OrganTable.SporeGland spec = OrganData.spec();
            addMature(level, FAR);
            // FAR lies in chunk (2500, 2500), because 40000 >> 4 = 2500.
            ChunkPos home = new ChunkPos(FAR);
            double onTop = OrganInfluence.localPercentAt(level, home);
            double near = OrganInfluence.localPercentAt(level, new ChunkPos(home.x + 2, home.z));
            // Sampled two chunks inside the reach, so the bonus there must still be positive.
            double far = OrganInfluence.localPercentAt(level,
                    new ChunkPos(home.x + spec.localReachChunks() - 2, home.z));
            // Sampled four chunks past the reach, where the bonus must be exactly zero.
            double outside = OrganInfluence.localPercentAt(level,
                    new ChunkPos(home.x + spec.localReachChunks() + 4, home.z));
            // The bonus must fall strictly from the organ's own chunk to 2 chunks out to near the
            // edge, and stay positive at the edge.
            if (!(onTop > near && near > far && far > 0.0)) {
                helper.fail("上乗せが距離とともに減っていない: 真上 " + onTop
                        + " / 2 " + near + " / 遠 " + far);
                return;
            }
            if (outside != 0.0) {
                helper.fail("届く距離の外に上乗せが漏れている: " + outside);
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "organs5")
    public static void noOrgansMeansNoChange(GameTestHelper helper) {
        isolated(helper, level -> {
            // Chunk under the test structure's origin. With an empty ledger, both organ components
            // of the concentration result must be zero.
            ChunkPos here = new ChunkPos(helper.absolutePos(BlockPos.ZERO));
            SporeConcentration.Result r = SporeConcentration.at(level, here);
            if (r.organFloorComponent() != 0.0 || r.organLocalComponent() != 0.0) {
                helper.fail("器官が無いのに成分が乗っている: 下限 " + r.organFloorComponent()
                        + " / 上乗せ " + r.organLocalComponent());
                return;
            }
            helper.succeed();
        });
    }

    // ---------- 節と体 ----------

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "organs6")
    public static void placingTheNodeGrowsTheBody(GameTestHelper helper) {
        isolated(helper, level -> {
            BlockPos node = freshTowerSite(level, 0);
            // Only the block is set, with full update flags. The test expects this alone to add a
            // ledger entry and grow the body, with no direct call to OrganData.
            level.setBlock(node, ModBlocks.ORGAN_NODE.get().defaultBlockState(), Block.UPDATE_ALL);

            if (!OrganData.get(level).has(node)) {
                helper.fail("節を置いたのに台帳へ載っていない: " + node.toShortString()
                        + " / そこにあるブロック = " + level.getBlockState(node)
                        + " / 台帳 " + OrganData.get(level).count() + " 件");
                return;
            }
            // Rebuilt from the same inputs the site preparation used, so it lists the cells the
            // body should occupy.
            List<OrganCell> cells = OrganShape.build(OrganKind.SPORE_GLAND,
                    level.getSeed(), node.getX(), node.getY(), node.getZ());
            if (cells.size() < 50) {
                helper.fail("体が小さすぎる(" + cells.size() + " マス)。塔になっていない");
                return;
            }
            int top = cells.stream().mapToInt(OrganCell::y).max().orElse(0);
            if (top < 10) {
                helper.fail("塔の高さが " + top + " しかない");
                return;
            }
            // The origin cell is left out because the node block itself sits there, not a body
            // block.
            long placed = cells.stream()
                    .filter(c -> c.x() != 0 || c.y() != 0 || c.z() != 0)
                    .filter(c -> isBody(level.getBlockState(node.offset(c.x(), c.y(), c.z()))))
                    .count();
            // At least 80% of the listed cells must hold body blocks. With 100 cells, 80 are
            // needed, and the origin cell counts in the total but never in placed.
            if (placed < cells.size() * 0.8) {
                helper.fail("体が置かれていない: " + placed + " / " + cells.size());
                return;
            }
            helper.succeed();
        });
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "organs7")
    public static void breakingTheNodeKillsTheOrgan(GameTestHelper helper) {
        isolated(helper, level -> {
            // Index 1 puts this site in chunk 30204, apart from the tower of the placing test.
            BlockPos node = freshTowerSite(level, 1);
            level.setBlock(node, ModBlocks.ORGAN_NODE.get().defaultBlockState(), Block.UPDATE_ALL);
            OrganData data = OrganData.get(level);
            // 育ちきった器官として置き直す
            data.clear();
            // Clearing drops the fresh entry that placement created, and addMature re-adds the
            // same position as already mature, so it contributes a floor at once.
            addMature(level, node);
            if (OrganInfluence.worldFloorPercent(level) <= 0.0) {
                helper.fail("育ちきった器官が下限を作っていない");
                return;
            }
            // 節を壊す = 潰す
            level.destroyBlock(node, false);
            // Breaking the node must remove the live entry, bring the floor back to zero, and move
            // the position into the withering map, keyed by BlockPos.asLong.
            if (data.has(node)) {
                helper.fail("節を壊したのに生きている側へ残っている");
                return;
            }
            if (OrganInfluence.worldFloorPercent(level) != 0.0) {
                helper.fail("潰したのに下限が残っている: " + OrganInfluence.worldFloorPercent(level));
                return;
            }
            if (!data.withering().containsKey(node.asLong())) {
                helper.fail("枯れかけに回っていない —— 体が残りっぱなしになる");
                return;
            }
            helper.succeed();
        });
    }

    // ---------- 塔の形 ----------

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = BATCH)
    public static void theShapeIsStableAndHasAllThreeParts(GameTestHelper helper) {
        // Only calls OrganShape.build; the node coordinates are never placed in the world.
        long seed = helper.getLevel().getSeed();
        BlockPos node = new BlockPos(1234, 70, -5678);
        List<OrganCell> first = OrganShape.build(OrganKind.SPORE_GLAND, seed,
                node.getX(), node.getY(), node.getZ());
        List<OrganCell> second = OrganShape.build(OrganKind.SPORE_GLAND, seed,
                node.getX(), node.getY(), node.getZ());
        // Compared as sets, so cell order does not matter, but any difference in positions or
        // parts fails.
        if (!new HashSet<>(first).equals(new HashSet<>(second))) {
            helper.fail("同じ節から違う形が返った —— 枯らすときに体が残る");
            return;
        }
        Set<OrganCell.Part> parts = new HashSet<>();
        first.forEach(c -> parts.add(c.part()));
        if (!parts.contains(OrganCell.Part.VINE) || !parts.contains(OrganCell.Part.OVERGROWN)) {
            helper.fail("蔓と汚染ブロックが混ざっていない: " + parts);
            return;
        }
        if (!parts.contains(OrganCell.Part.GLAND)) {
            helper.fail("腺が 1 つも無い —— 削って進む罰が掛からない");
            return;
        }
        // On an empty list top is -1, no cell matches, and the tip check fails.
        int top = first.stream().mapToInt(OrganCell::y).max().orElse(-1);
        boolean tipIsGland = first.stream().filter(c -> c.y() == top)
                .anyMatch(c -> c.part() == OrganCell.Part.GLAND);
        if (!tipIsGland) {
            helper.fail("先端が腺になっていない —— 胞子を噴く場所が無い");
            return;
        }
        // At least 9 cells must sit at the node's own level, y == 0.
        long rootCells = first.stream().filter(c -> c.y() == 0).count();
        if (rootCells < 9) {
            helper.fail("根元が細すぎて節がむき出しになる: " + rootCells + " マス");
            return;
        }
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = BATCH)
    public static void strandsLeanOnEachOther(GameTestHelper helper) {
        // The tower's rootHeight sets where woven layers begin.
        OrganTable.Tower tower = DesignData.organs().sporeGland().tower();
        List<OrganCell> cells = OrganShape.build(OrganKind.SPORE_GLAND, helper.getLevel().getSeed(),
                500, 70, -500);
        int top = cells.stream().mapToInt(OrganCell::y).max().orElse(0);
        double sum = 0;
        int layers = 0;
        // Skips the root levels and the top three levels, so only the woven middle is scored.
        for (int y = tower.rootHeight() + 1; y <= top - 3; y++) {
            Set<Long> layer = new HashSet<>();
            for (OrganCell c : cells) {
                // Packs x into the high 32 bits and z into the low 32. The mask stops a negative z
                // from sign-extending over x; x = 1, z = -1 packs to 0x00000001FFFFFFFF.
                if (c.y() == y) layer.add(((long) c.x() << 32) ^ (c.z() & 0xFFFFFFFFL));
            }
            if (layer.isEmpty()) continue;
            sum += islands(layer);
            layers++;
        }
        if (layers == 0) {
            helper.fail("編み目の段が 1 つも無い —— 塔が低すぎる");
            return;
        }
        // The mean number of separate islands per scored layer must stay at or below 2.95.
        double average = sum / layers;
        // 筋がばらばらなら段ごとの島が多くなる。よじれて触れ合っていれば島は減る
        if (average > 2.95) {
            helper.fail("筋が互いに触れていない(1 段あたりの島 " + String.format("%.2f", average)
                    + ")。角度の振れが効いていないか、半径に対して筋が細すぎる");
            return;
        }
        helper.succeed();
    }

    /** 段の点群を 4 近傍で繋いで、島の数を数える。 */
    private static int islands(Set<Long> layer) {
        // Counts connected groups of a layer by breadth-first flood fill over 4-neighbours, using
        // the packing from strandsLeanOnEachOther.
        Set<Long> seen = new HashSet<>();
        int count = 0;
        for (long start : layer) {
            // A false add means an earlier flood already reached this point, so it belongs to an
            // island already counted.
            if (!seen.add(start)) continue;
            count++;
            ArrayDeque<Long> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                long k = queue.poll();
                // The arithmetic shift restores the signed x, and the int cast keeps the low 32
                // bits, restoring the signed z.
                int x = (int) (k >> 32);
                int z = (int) k;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    // Neighbour keys use the same packing as the caller, so set lookups match.
                    long n = (((long) (x + d[0])) << 32) ^ ((z + d[1]) & 0xFFFFFFFFL);
                    if (layer.contains(n) && seen.add(n)) queue.add(n);
                }
            }
        }
        return count;
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 400, batch = BATCH)
    public static void sitesSitOnLeyVeins(GameTestHelper helper) {
        long seed = helper.getLevel().getSeed();
        // The cell size in chunks decides which 3 by 3 block of cells, numbered 0 to 2 on each
        // axis, is searched.
        int cell = DesignData.organs().sporeGland().cellSizeChunks();
        int found = 0;
        for (int cellX = 0; cellX <= 2; cellX++) {
            for (int cellZ = 0; cellZ <= 2; cellZ++) {
                // A null result means that cell has no site and is skipped without failing.
                ChunkPos site = OrganField.siteIn(seed, cellX, cellZ, cell);
                if (site == null) continue;
                found++;
                if (!OrganField.hasVein(seed, site.x, site.z)) {
                    helper.fail("候補地に地脈が通っていない: " + site);
                    return;
                }
                // floorDiv maps a site back to its cell, rounding toward negative infinity. With a
                // cell size of 16, chunk 40 falls in cell 2.
                if (Math.floorDiv(site.x, cell) != cellX || Math.floorDiv(site.z, cell) != cellZ) {
                    helper.fail("候補地が升目の外に出ている: " + site);
                    return;
                }
                if (!OrganField.isSite(seed, site.x, site.z, cell)) {
                    helper.fail("候補地なのに isSite が false: " + site);
                    return;
                }
                // 同じ升目から同じ答えが返る(決定論)
                if (!site.equals(OrganField.siteIn(seed, cellX, cellZ, cell))) {
                    helper.fail("同じ升目から違う候補地が返った: " + site);
                    return;
                }
            }
        }
        // At least one of the nine cells must produce a site.
        if (found == 0) {
            helper.fail("9 升目のどこにも候補地が無い —— 地脈の網目が粗すぎるか、判定が壊れている");
            return;
        }
        helper.succeed();
    }

    /** 器官の体を成すブロックか。 */
    private static boolean isBody(BlockState state) {
        // The three blocks that count as placed body when placingTheNodeGrowsTheBody checks each
        // shape cell.
        return state.is(ModBlocks.ORGAN_VINE.get()) || state.is(ModBlocks.SPORE_GLAND.get())
                || state.is(ModBlocks.OVERGROWN_BLOCK.get());
    }
}
