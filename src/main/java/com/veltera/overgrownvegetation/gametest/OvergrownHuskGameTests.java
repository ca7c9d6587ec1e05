/*
 * Regression game tests for the overgrowth feature: turning a furnace into a husk block and back
 * into drops, which blocks canEncase accepts, the per-cell cover records kept by
 * OvergrownLayerData, the deterministic cover field, and how far CorruptionSpreader reaches across
 * a prepared floor. Most tests build their own blocks in a chunk offset from TEST_CHUNK_X and call
 * getChunk before writing. They then check results in order and stop at the first helper.fail,
 * with helper.succeed only at the end. coveredBlocksGrowPlants and spreaderCrossesCoveredBlocks
 * use the same chunk but work at heights 74–77 and 199–201. The nested Registration class hands
 * the test class to Forge on the mod event bus.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.block.OvergrownHuskBlock;
import com.veltera.overgrownvegetation.block.OvergrownHuskBlockEntity;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerField;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 覆われたブロック (husk) と覆いの記録・抽選・汚染の広がりを確かめる回帰テスト。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class OvergrownHuskGameTests {

    /**
     * テストで使うチャンク座標の基準。テストごとにここからずらした別チャンクを使う。
     */
    private static final int TEST_CHUNK_X = 30100;

    /**
     * Checks the whole furnace-to-husk path at a cell the cover field marks: corrupt must choose
     * the husk, placeCorrupted must install it, and its block entity must remember the furnace and
     * hold its one coal stack without spilling anything.
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "climaxDeep")
    public static void machineBecomesHusk(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Index 0 resolves to chunk (30100, 30100), scanning its centre column from y=70 upward
        // for the first covered height.
        BlockPos pos = coveredSpot(level, 0);
        BlockState furnace = Blocks.FURNACE.defaultBlockState();
        // UPDATE_CLIENTS only syncs the change to clients, so neighbouring blocks get no update
        // that could disturb the setup.
        level.setBlock(pos, furnace, Block.UPDATE_CLIENTS);
        // The furnace must already own a Container block entity; without it there is no inventory
        // to carry over, so the test stops.
        if (!(level.getBlockEntity(pos) instanceof Container container)) {
            helper.fail("かまどの中身が作られていない");
            return;
        }
        container.setItem(0, new ItemStack(Items.COAL, 5));

        // corrupt only returns the chosen state, so it can be checked before anything in the world
        // changes.
        BlockState corrupted = CorruptionRegistry.corrupt(level, pos, furnace, level.random);
        if (!corrupted.is(ModBlocks.OVERGROWN_HUSK.get())) {
            helper.fail("かまどが『覆われたブロック』にならなかった: " + corrupted);
            return;
        }
        // Both the original furnace state and the husk state are passed in; the checks below
        // expect the new block entity to carry the furnace as mimic and its inventory as contents.
        CorruptionRegistry.placeCorrupted(level, pos, furnace, corrupted, Block.UPDATE_CLIENTS);

        if (!level.getBlockState(pos).is(ModBlocks.OVERGROWN_HUSK.get())) {
            helper.fail("置き換わっていない: " + level.getBlockState(pos));
            return;
        }
        if (!(level.getBlockEntity(pos) instanceof OvergrownHuskBlockEntity husk)) {
            helper.fail("覆われたブロックに中身が付いていない");
            return;
        }
        if (!husk.mimic().is(Blocks.FURNACE)) {
            helper.fail("元のブロックを覚えていない(見た目が予備の模型になる): " + husk.mimic());
            return;
        }
        // contentsSize counts stacks, not items: the five coal from slot 0 form one stack, so
        // anything but 1 means the inventory was lost or split.
        if (husk.contentsSize() != 1) {
            helper.fail("中のアイテムを引き継いでいない: " + husk.contentsSize() + " スタック");
            return;
        }
        // 覆った時点では中身を落とさず抱えている
        List<ItemEntity> drops = itemsNear(level, pos);
        if (!drops.isEmpty()) {
            helper.fail("覆った瞬間に中身が地面へこぼれた");
            return;
        }
        helper.succeed();
    }

    /**
     * Breaks a husk made from a furnace holding 3 iron ingots and expects exactly those 3 ingots
     * plus one furnace item to drop nearby.
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "climaxDeep")
    public static void huskDropsContentsWhenBroken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = coveredSpotInArena(helper);
        BlockState furnace = Blocks.FURNACE.defaultBlockState();
        level.setBlock(pos, furnace, Block.UPDATE_CLIENTS);
        // If no Container is present, nothing is stored and the ingot count below ends at 0, so
        // the test fails.
        if (level.getBlockEntity(pos) instanceof Container container) {
            container.setItem(0, new ItemStack(Items.IRON_INGOT, 3));
        }

        CorruptionRegistry.placeCorrupted(level, pos, furnace,
                CorruptionRegistry.corrupt(level, pos, furnace, level.random), Block.UPDATE_CLIENTS);
        // 壊す前から近くにあるアイテムは数えないように払っておく
        for (ItemEntity stray : itemsNear(level, pos)) {
            stray.discard();
        }

        // ブロックが消えると中身と元のブロックが落ちる
        level.removeBlock(pos, false);
        int ingots = 0;
        int furnaces = 0;
        // Counts are summed over every item entity because one item type may land as several
        // entities.
        List<ItemEntity> drops = itemsNear(level, pos);
        for (ItemEntity item : drops) {
            if (item.getItem().is(Items.IRON_INGOT)) {
                ingots += item.getItem().getCount();
            } else if (item.getItem().is(Items.FURNACE)) {
                furnaces += item.getItem().getCount();
            }
            item.discard(); // 検証後はすぐ掃除するのでテスト地面に散らかさない
        }
        if (ingots != 3) {
            helper.fail("壊しても中身が返ってこない(鉄インゴット " + ingots + " 個 / 期待 3 個)");
            return;
        }
        if (furnaces != 1) {
            helper.fail("壊しても元のブロックが返ってこない(かまど " + furnaces + " 個 / 期待 1 個)");
            return;
        }
        helper.succeed();
    }

    /**
     * Uses only default states and canEncase, with no world changes, so it runs under a shorter
     * timeout than the world-building tests.
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100, batch = "climaxDeep")
    public static void protectedBlocksAreNeverEncased(GameTestHelper helper) {
        if (OvergrownHuskBlock.canEncase(ModBlocks.RESEARCH_TABLE.get().defaultBlockState())) {
            helper.fail("この MOD の研究台が覆われる対象になっている");
            return;
        }
        if (OvergrownHuskBlock.canEncase(Blocks.CHEST.defaultBlockState())) {
            // Per this failure message, a chest must stay out of canEncase so it can become the
            // overgrown chest variant.
            helper.fail("チェストが覆われる対象になっている(過繫茂したチェストにならなくなる)");
            return;
        }
        if (OvergrownHuskBlock.canEncase(Blocks.BARREL.defaultBlockState())) {
            helper.fail("樽が覆われる対象になっている");
            return;
        }
        if (OvergrownHuskBlock.canEncase(Blocks.SPAWNER.defaultBlockState())) {
            helper.fail("スポナーが覆われる対象になっている(husk_immune タグが効いていない)");
            return;
        }
        if (OvergrownHuskBlock.canEncase(Blocks.STONE.defaultBlockState())) {
            helper.fail("石が覆われる対象になっている");
            return;
        }
        // 差し替えても BlockEntity が無駄に増えるだけのブロックは対象にしない
        Block[] neverEncased = {
                Blocks.ANVIL,
                Blocks.GRINDSTONE,
                Blocks.WHITE_CONCRETE,
                Blocks.GLASS,
        };
        // Stops at the first block that canEncase accepts and names it in the failure.
        for (Block block : neverEncased) {
            if (OvergrownHuskBlock.canEncase(block.defaultBlockState())) {
                helper.fail(block + " まで差し替えている(BlockEntity が無駄に増える)");
                return;
            }
        }
        // 形の特殊なブロックは包むと見えないブロックになる
        Block[] fragile = {
                Blocks.OAK_SIGN,
                Blocks.OAK_HANGING_SIGN,
                Blocks.WHITE_BANNER,
                Blocks.SKELETON_SKULL,
                Blocks.DECORATED_POT,
        };
        for (Block block : fragile) {
            if (OvergrownHuskBlock.canEncase(block.defaultBlockState())) {
                helper.fail(block + " が差し替えの対象になっている(見えないブロックになる)");
                return;
            }
        }
        // Acts as a positive control: a canEncase that rejected everything would pass all the
        // checks above, so the furnace must still be accepted.
        if (!OvergrownHuskBlock.canEncase(Blocks.FURNACE.defaultBlockState())) {
            helper.fail("かまどが覆われる対象になっていない(encase が切れている?)");
            return;
        }
        helper.succeed();
    }

    /**
     * Runs corrupt on 32 stacked furnaces at y 70 through 101 in one column and expects a husk
     * every time. With only one outcome allowed per cell, any random roll for machines would show
     * up somewhere in the column.
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "climaxDeep")
    public static void machinesAreNeverLeftToChance(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos chunk = new ChunkPos(TEST_CHUNK_X + 8, TEST_CHUNK_X);
        level.getChunk(chunk.x, chunk.z);
        BlockState furnace = Blocks.FURNACE.defaultBlockState();
        // 抽選に任せていれば、32 段のどこかで覆われないかまどが出る
        for (int y = 70; y < 102; y++) {
            BlockPos pos = new BlockPos(chunk.getMinBlockX() + 8, y, chunk.getMinBlockZ() + 8);
            level.setBlock(pos, furnace, Block.UPDATE_CLIENTS);
            // Only the chosen state is checked and never placed, so every cell stays a furnace
            // while the loop runs.
            BlockState result = CorruptionRegistry.corrupt(level, pos, furnace, level.random);
            if (!result.is(ModBlocks.OVERGROWN_HUSK.get())) {
                helper.fail("y=" + y + " のかまどが『覆われたブロック』にならなかった(抽選に掛けている?): " + result);
                return;
            }
        }
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 400, batch = "climaxDeep")
    public static void coveredBlocksGrowPlants(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos chunk = new ChunkPos(TEST_CHUNK_X + 16, TEST_CHUNK_X);
        level.getChunk(chunk.x, chunk.z);
        // The cleared slab covers y 74 to 77 across the whole chunk, so every plant the checks
        // find must have come from corruption.
        int floorY = 74;
        // 床の高さから 4 段を空気にする
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos at = new BlockPos(chunk.getMinBlockX() + dx, floorY + dy, chunk.getMinBlockZ() + dz);
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // 置き換えたマスを一度 isCovered で確かめておく
                    OvergrownLayerData.isCovered(level, at);
                }
            }
        }
        // 3 マスおきに、バリアで支えた鉄ブロックを置く
        List<BlockPos> blocks = new ArrayList<>();
        // dx and dz take 1, 4, 7, 10 and 13, giving 25 iron blocks at y=75 on barriers at y=74.
        // With a step of 3, no air cell next to one block is also next to another.
        for (int dx = 1; dx < 16; dx += 3) {
            for (int dz = 1; dz < 16; dz += 3) {
                BlockPos at = new BlockPos(chunk.getMinBlockX() + dx, floorY + 1, chunk.getMinBlockZ() + dz);
                level.setBlock(at.below(), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(at, Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                blocks.add(at);
            }
        }
        for (BlockPos at : blocks) {
            // Each block is corrupted once; it may be replaced or stay iron, and only the ones
            // left as covered iron are counted below.
            CorruptionSpreader.corruptSingle(level, at);
        }
        int covered = 0;
        int withPlants = 0;
        for (BlockPos at : blocks) {
            // 鉄ブロックのまま覆われたものだけを数える
            if (!level.getBlockState(at).is(Blocks.IRON_BLOCK)) continue;
            if (!OvergrownLayerData.isCovered(level, at)) continue;
            covered++;
            // The cell below is barrier, so only the cell above and the four side cells can hold a
            // grown plant.
            boolean anyPlant = !level.getBlockState(at.above()).isAir()
                    || !level.getBlockState(at.north()).isAir()
                    || !level.getBlockState(at.south()).isAir()
                    || !level.getBlockState(at.east()).isAir()
                    || !level.getBlockState(at.west()).isAir();
            if (anyPlant) withPlants++;
        }
        // Zero covered blocks is reported separately from zero plants, so the two failures point
        // to different steps.
        if (covered == 0) {
            helper.fail("鉄ブロックが 1 つも覆われていない(覆う経路そのものが通っていない)");
            return;
        }
        if (withPlants == 0) {
            helper.fail("覆った " + covered + " 個のブロックのまわりに植物が 1 本も生えていない");
            return;
        }
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "climaxDeep")
    public static void coverageRecordSurvivesAndExpires(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos chunk = new ChunkPos(TEST_CHUNK_X + 12, TEST_CHUNK_X);
        level.getChunk(chunk.x, chunk.z);
        BlockPos pos = new BlockPos(chunk.getMinBlockX() + 8, 75, chunk.getMinBlockZ() + 8);
        level.setBlock(pos, Blocks.ANVIL.defaultBlockState(), Block.UPDATE_CLIENTS);

        // 覆う前は覆われていない
        if (OvergrownLayerData.isCovered(level, pos)) {
            helper.fail("まだ覆っていないのに覆われている");
            return;
        }
        // cover returns true only when it adds a new record; the repeat call below must return
        // false.
        if (!OvergrownLayerData.cover(level, pos)) {
            helper.fail("記録できなかった");
            return;
        }
        if (!OvergrownLayerData.isCovered(level, pos)) {
            helper.fail("記録したのに覆われていない扱いになっている");
            return;
        }
        // 同じマスは二重に記録されない
        if (OvergrownLayerData.cover(level, pos)) {
            helper.fail("同じマスが二重に記録された");
            return;
        }
        // マスが別のものに置き換われば古い記録は無効になる
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        if (OvergrownLayerData.isCovered(level, pos)) {
            helper.fail("置き直したブロックが古い記録で覆われたままになっている");
            return;
        }
        helper.succeed();
    }

    /**
     * Lays an anvil floor of radius 5 at y=200, runs a spreader from the air cell above its
     * centre, and checks that covered anvils do not stop the spread and are counted as corrupted.
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "climaxDeep")
    public static void spreaderCrossesCoveredBlocks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos chunk = new ChunkPos(TEST_CHUNK_X + 16, TEST_CHUNK_X);
        level.getChunk(chunk.x, chunk.z);
        int radius = 5;
        int floorY = 200;
        BlockPos origin = new BlockPos(chunk.getMinBlockX() + 8, floorY + 1, chunk.getMinBlockZ() + 8);
        // バリアで下を封じた金敷の床を作り、その上を空気にする
        int totalFloor = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos floor = new BlockPos(origin.getX() + dx, floorY, origin.getZ() + dz);
                level.setBlock(floor.below(), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_CLIENTS);
                // The cell holds stone and is queried before the anvil goes in, the same
                // replace-then-query order that coverageRecordSurvivesAndExpires expects to drop
                // an old cover record.
                level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                OvergrownLayerData.isCovered(level, floor);
                level.setBlock(floor, Blocks.ANVIL.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                // totalFloor counts only cells inside the circle dx²+dz² ≤ 25, which is 81 of the
                // 121 cells in the square. It is used only in the failure message.
                if (dx * dx + dz * dz <= radius * radius) totalFloor++;
            }
        }
        CorruptionSpreader spreader = new CorruptionSpreader();
        spreader.seedGround(level, origin);
        // The loop stops when isFinished turns true or after 2000 ticks, and a spreader that is
        // still running afterwards fails the test.
        for (int i = 0; i < 2000 && !spreader.isFinished(); i++) {
            spreader.tick(level, origin, radius, 0, 0, 4, 8);
        }
        if (!spreader.isFinished()) {
            helper.fail("2000 サイクル回しても汚染が終わらない");
            return;
        }
        // 金敷のまま覆われた床マスを数える
        int covered = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos floor = new BlockPos(origin.getX() + dx, floorY, origin.getZ() + dz);
                // Anvils that were replaced are skipped; only cells still holding an anvil with a
                // cover record count.
                if (level.getBlockState(floor).is(Blocks.ANVIL) && OvergrownLayerData.isCovered(level, floor)) covered++;
            }
        }
        // 抽選なので全部は覆われないが、触手が途中で止まらなければ十分な数が覆われる
        if (covered < 20) {
            helper.fail("覆ったマスで触手が止まっている: " + covered + " / " + totalFloor + " マス");
            return;
        }
        // 覆ったマスも汚染数に数えられていること
        if (spreader.getCorruptedCount() < covered) {
            helper.fail("覆ったマスが汚染数に入っていない(次世代の汚染シダが湧かなくなる): "
                    + spreader.getCorruptedCount() + " < " + covered);
            return;
        }
        helper.succeed();
    }

    /**
     * Repeats a fresh radius-5 floor and spreader 40 times at chunk offset +20 and fails if any
     * run corrupts no cell beyond its seed.
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "climaxDeep")
    public static void coreRadiusZeroSpreaderNeverStopsAtSeed(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos chunk = new ChunkPos(TEST_CHUNK_X + 20, TEST_CHUNK_X);
        level.getChunk(chunk.x, chunk.z);
        int radius = 5;
        int floorY = 200;
        BlockPos origin = new BlockPos(chunk.getMinBlockX() + 8, floorY + 1, chunk.getMinBlockZ() + 8);
        for (int trial = 0; trial < 40; trial++) {
            // 試行ごとに床を作り直す
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos floor = new BlockPos(origin.getX() + dx, floorY, origin.getZ() + dz);
                    level.setBlock(floor.below(), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    OvergrownLayerData.isCovered(level, floor);
                    level.setBlock(floor, Blocks.ANVIL.defaultBlockState(), Block.UPDATE_CLIENTS);
                    level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            CorruptionSpreader spreader = new CorruptionSpreader();
            spreader.seedGround(level, origin);
            for (int i = 0; i < 2000 && !spreader.isFinished(); i++) {
                spreader.tick(level, origin, radius, 0, 0, 4, 8);
            }
            // 種の 1 マスより多く汚染されていること
            if (spreader.getCorruptedCount() <= 1) {
                helper.fail(trial + " 回目: 根が全部起点から出て、種の 1 マスだけで終わった");
                return;
            }
        }
        helper.succeed();
    }

    @GameTest(template = "gametest_empty7", timeoutTicks = 100, batch = "climaxDeep")
    public static void coverageIsDeterministicAndSane(GameTestHelper helper) {
        int covered = 0;
        for (int i = 0; i < 16 * 16 * 16; i++) {
            // The index unpacks as x = low 4 bits, y = next 4 bits, z = i >> 8; for example i =
            // 273 gives (1, 1, 1).
            BlockPos pos = new BlockPos(i & 15, (i >> 4) & 15, i >> 8);
            boolean first = OvergrownLayerField.covered(pos, 0.7D);
            // 決定的: 同じ座標なら同じ答え
            if (first != OvergrownLayerField.covered(pos, 0.7D)) {
                helper.fail("同じ座標で答えが変わった: " + pos);
                return;
            }
            if (first) covered++;
        }
        double ratio = covered / (16.0 * 16 * 16);
        // With 4096 cells, this passes when between 2458 and 3276 cells are covered.
        if (ratio < 0.6 || ratio > 0.8) {
            helper.fail("70% の抽選になっていない: " + String.format("%.1f%%", ratio * 100));
            return;
        }
        // 端: 0 なら一つも覆わない、1 なら必ず覆う
        if (OvergrownLayerField.covered(BlockPos.ZERO, 0.0D)
                || !OvergrownLayerField.covered(BlockPos.ZERO, 1.0D)) {
            helper.fail("確率 0 / 1 の端が効いていない");
            return;
        }
        helper.succeed();
    }

    // ──────────────────────────────────────────────────────────── helpers

    /**
     * テスト範囲の中から覆われる座標を探す。
     * 見つからなければ中央を返す。
     */
    private static BlockPos coveredSpotInArena(GameTestHelper helper) {
        // The scan goes x first, then z, over relative cells 1 to 5 at y=2 and returns the first
        // covered cell. The fallback centre is returned without checking coverage.
        for (int x = 1; x < 6; x++) {
            for (int z = 1; z < 6; z++) {
                BlockPos pos = helper.absolutePos(new BlockPos(x, 2, z));
                if (OvergrownLayerField.covered(pos)) return pos;
            }
        }
        return helper.absolutePos(new BlockPos(3, 2, 3));
    }

    /**
     * {@code index} ごとに別のチャンクを使い、その中央の列で覆われる高さを探す。
     * 見つからなければ y=119 を返す。
     */
    private static BlockPos coveredSpot(ServerLevel level, int index) {
        // Each index moves four chunks along x; index 0 is chunk (30100, 30100). The y=119
        // fallback is not checked against the field.
        ChunkPos chunk = new ChunkPos(TEST_CHUNK_X + index * 4, TEST_CHUNK_X);
        level.getChunk(chunk.x, chunk.z);
        for (int y = 70; y < 120; y++) {
            BlockPos pos = new BlockPos(chunk.getMinBlockX() + 8, y, chunk.getMinBlockZ() + 8);
            if (OvergrownLayerField.covered(pos)) return pos;
        }
        return new BlockPos(chunk.getMinBlockX() + 8, 119, chunk.getMinBlockZ() + 8);
    }

    private static List<ItemEntity> itemsNear(ServerLevel level, BlockPos pos) {
        // AABB(pos) is the single block cell; inflating it by 3 on every side gives a 7×7×7 box
        // centred on the block.
        return level.getEntitiesOfClass(ItemEntity.class,
                new AABB(pos).inflate(3.0D));
    }

    /**
     * The class only holds static tests, so no instances are made.
     */
    private OvergrownHuskGameTests() {
    }

    /**
     * このクラスのテストを登録する。
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(OvergrownHuskGameTests.class);
        }
    }
}
