/*
 * Game tests that each build blocks at fixed absolute coordinates in a chunk returned by
 * testChunk, then run one of three processes: whole-chunk conversion through
 * ClimaxDeepConverter.convertNow, single-block corruption through CorruptionRegistry.corrupt, or
 * LeyVeinPlacer.place. Each test then reads back block states and OvergrownLayerData covered
 * flags. Each test uses its own chunk index, and indices are four chunks apart, so tests in the
 * shared batch write to separate chunks. Every check calls helper.fail and returns at the first
 * mismatch, and helper.succeed runs only after all checks pass. Registration adds the class to the
 * game-test framework through the mod event bus.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.corruption.ClimaxDeepConverter;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.LeyVeinField;
import com.veltera.overgrownvegetation.corruption.LeyVeinPlacer;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerField;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 深層侵食(全層置換)と地脈まわりのゲームテスト。
 *
 * <p>各ケースは互いのテスト座標を踏まないよう、別々のチャンク番地で
 * ブロックを直接組み立ててから検証する。</p>
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class ClimaxDeepGameTests {

    /** テスト用チャンク列の起点。 */
    private static final int TEST_CHUNK_X = 30000;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registers the outer class, not this nested listener, because the test methods live
            // on ClimaxDeepGameTests.
            event.register(ClimaxDeepGameTests.class);
        }

        private Registration() {}
    }

    /** 最下層から最上層まで、どの高さの砂も置き換わること。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 600, batch = "climaxDeep")
    public static void deepConversionReachesEveryLayer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Index 0 gives chunk (30000, 30000); every block in this test goes in that chunk's center
        // column.
        ChunkPos pos = testChunk(level, 0);

        // 地下から高所まで、同じ砂を各高さに置く
        int[] heights = {
                level.getMinBuildHeight() + 1, -32, 0, 40, 100, 200,
                level.getMaxBuildHeight() - 2
        };
        // The heights go from one above the minimum build height to two below the maximum, so both
        // the lowest and highest sections of the column are covered.
        for (int y : heights) {
            level.setBlock(at(pos, y), Blocks.SAND.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // Converts the whole chunk in one call, not block by block, so a height the converter
        // skips shows up as sand left behind.
        ClimaxDeepConverter.convertNow(level, pos);

        for (int y : heights) {
            BlockState after = level.getBlockState(at(pos, y));
            if (after.is(Blocks.SAND)) {
                helper.fail("y=" + y + " の砂が置き換わっていない(この高さの層が飛ばされている)");
                return;
            }
            // 育つ砂か汎用ブロックのどちらかになっていればよい
            boolean expectedSand = after.is(ModBlocks.OVERGROWN_SAND.get());
            boolean genericBlock = after.is(ModBlocks.OVERGROWN_BLOCK.get());
            if (!expectedSand && !genericBlock) {
                helper.fail("y=" + y + " の砂が想定外のブロックになった: " + after);
                return;
            }
        }
        helper.succeed();
    }

    /** 対応表に無い立方体は「覆われる」か汎用ブロックになり、立方体でないものは形を保って覆われること。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 600, batch = "climaxDeep")
    public static void unmappedBlocksSplitByShape(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos pos = testChunk(level, 1);
        // 鉄ブロック 64 個(立方体)と、その南に鍾乳石(立方体でない)を並べる
        int count = 64;
        int baseY = 60;
        // The 64 cubes fill four rows of 16 (y 60 to 63) at z offset 3, and each has a pointed
        // dripstone two blocks south at z offset 5, so the two shapes never touch.
        for (int i = 0; i < count; i++) {
            level.setBlock(cubeAt(pos, baseY, i), Blocks.IRON_BLOCK.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
            level.setBlock(cubeAt(pos, baseY, i).south(2), Blocks.POINTED_DRIPSTONE.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        }

        ClimaxDeepConverter.convertNow(level, pos);

        // Iron blocks have no mapped form, so each is expected to be either left and covered or
        // turned into the generic block.
        int covered = 0;
        int generic = 0;
        for (int i = 0; i < count; i++) {
            BlockPos at = cubeAt(pos, baseY, i);
            BlockState after = level.getBlockState(at);
            // An iron block still in place counts as covered only if OvergrownLayerData has marked
            // its position; otherwise the test fails.
            if (after.is(Blocks.IRON_BLOCK)) {
                // 置き換わらずに残ったなら「覆われた」記録が立っていること
                if (!OvergrownLayerData.isCovered(level, at)) {
                    helper.fail("鉄ブロックが残っているのに『覆われた』記録が無い"
                            + "(苔も出ないし UI も止まらない)");
                    return;
                }
                covered++;
            } else if (after.is(ModBlocks.OVERGROWN_BLOCK.get())) {
                generic++;
            } else {
                helper.fail("立方体が想定外のブロックになった: " + after);
                return;
            }
            // The dripstone must keep its block type and must also be marked covered; a replaced
            // or unmarked dripstone fails.
            BlockPos shapedAt = at.south(2);
            if (!level.getBlockState(shapedAt).is(Blocks.POINTED_DRIPSTONE)
                    || !OvergrownLayerData.isCovered(level, shapedAt)) {
                helper.fail("立方体でないブロックが覆われなかった / 潰された: "
                        + level.getBlockState(shapedAt));
                return;
            }
        }
        // Across the 64 outcomes both kinds must occur at least once; if all land on one side, the
        // test fails.
        if (covered == 0 || generic == 0) {
            helper.fail("立方体の抽選が片側に寄っている: 覆われた " + covered
                    + " / 汎用ブロック " + generic);
            return;
        }
        helper.succeed();
    }

    /** 岩盤は置き換えない。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 600, batch = "climaxDeep")
    public static void deepConversionLeavesBedrock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos pos = testChunk(level, 2);
        // Bedrock goes two above the minimum build height in chunk index 2, inside the range the
        // conversion walks.
        BlockPos bedrock = at(pos, level.getMinBuildHeight() + 2);
        level.setBlock(bedrock, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);

        ClimaxDeepConverter.convertNow(level, pos);

        if (!level.getBlockState(bedrock).is(Blocks.BEDROCK)) {
            helper.fail("岩盤が置き換えられた: " + level.getBlockState(bedrock));
            return;
        }
        helper.succeed();
    }

    /** 2 回目の全層置換では何も置き換わらないこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 600, batch = "climaxDeep")
    public static void deepConversionIsIdempotent(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos pos = testChunk(level, 3);
        // Ten sand blocks stacked at y 60 to 69 give the first pass something to replace.
        for (int y = 60; y < 70; y++) {
            level.setBlock(at(pos, y), Blocks.SAND.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // The return value is used as the number of blocks replaced; zero or less on the first
        // pass fails.
        int first = ClimaxDeepConverter.convertNow(level, pos);
        if (first <= 0) {
            helper.fail("1 回目で 1 ブロックも置き換わらなかった");
            return;
        }
        // A second pass over the same chunk must return exactly 0; any positive count means the
        // output is converted again.
        int second = ClimaxDeepConverter.convertNow(level, pos);
        if (second != 0) {
            helper.fail("2 回目でも " + second + " ブロック置き換えた"
                    + "(冪等でない = 無限に働き続ける)");
            return;
        }
        helper.succeed();
    }

    /** 形のあるブロックは置き換えられず、どの高さでも「覆われた」記録が立つこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 400, batch = "climaxDeep")
    public static void shapedBlocksAreAlwaysCovered(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos pos = testChunk(level, 4);
        Block[] shaped = {
                Blocks.ANVIL, Blocks.GRINDSTONE,
                Blocks.POINTED_DRIPSTONE, Blocks.GLASS_PANE
        };
        // Each shaped block gets its own x (min + 4 + i) and is retried at 16 heights (y 70 to 85)
        // in the same column.
        for (int i = 0; i < shaped.length; i++) {
            BlockState state = shaped[i].defaultBlockState();
            // 高さを変えて何度も侵食させ、毎回形が保たれることを見届ける
            for (int y = 70; y < 86; y++) {
                BlockPos at = new BlockPos(pos.getMinBlockX() + 4 + i, y, pos.getMinBlockZ() + 4);
                level.setBlock(at, state, Block.UPDATE_CLIENTS);
                // Calls corrupt directly with the level, position and level.random, after placing
                // the block, so the covered flag can be read back at that position.
                BlockState result = CorruptionRegistry.corrupt(level, at, state, level.random);
                // noChange compares the input state with the result; any replacement fails.
                if (!CorruptionRegistry.noChange(state, result)) {
                    helper.fail(shaped[i] + " が y=" + y + " で置き換えられた(形が失われる): " + result);
                    return;
                }
                // Keeping the shape is not enough; each position must also be marked covered.
                if (!OvergrownLayerData.isCovered(level, at)) {
                    helper.fail(shaped[i] + " が y=" + y
                            + " で覆われなかった(UI が開いたままになる)");
                    return;
                }
            }
        }
        helper.succeed();
    }

    /** 看板・旗・頭・飾り壺は置き換えない。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "climaxDeep")
    public static void bannerLikeBlocksAreLeftAlone(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos pos = testChunk(level, 5);
        Block[] fragile = {
                Blocks.OAK_SIGN, Blocks.OAK_HANGING_SIGN,
                Blocks.WHITE_BANNER, Blocks.SKELETON_SKULL, Blocks.DECORATED_POT
        };
        // Signs, banners, skulls and decorated pots sit in a row at y 72 starting at x offset 6;
        // only noChange is checked here, not the covered flag.
        for (int i = 0; i < fragile.length; i++) {
            BlockState state = fragile[i].defaultBlockState();
            BlockPos at = new BlockPos(pos.getMinBlockX() + 6 + i, 72, pos.getMinBlockZ() + 6);
            level.setBlock(at, state, Block.UPDATE_CLIENTS);
            BlockState result = CorruptionRegistry.corrupt(level, at, state, level.random);
            if (!CorruptionRegistry.noChange(state, result)) {
                helper.fail(fragile[i] + " が置き換えられた(見えないブロックになる): " + result);
                return;
            }
        }
        helper.succeed();
    }

    /** 立方体判定が座標なし・座標ありのどちらの経路でも同じ答えを返すこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "climaxDeep")
    public static void cubeTestAgreesWithAndWithoutPosition(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkPos pos = testChunk(level, 6);
        // Glass, ice and leaves are expected to count as plain cubes, like stone and concrete.
        Block[] cubes = {
                Blocks.STONE, Blocks.GLASS, Blocks.WHITE_CONCRETE, Blocks.ICE, Blocks.OAK_LEAVES
        };
        Block[] shaped = {
                Blocks.TORCH, Blocks.POINTED_DRIPSTONE, Blocks.ANVIL, Blocks.GRINDSTONE,
                Blocks.IRON_BARS, Blocks.GLASS_PANE, Blocks.OAK_STAIRS, Blocks.LADDER
        };
        // One loop walks both lists: indices below cubes.length expect true, the rest expect
        // false. For example, i = 5 gives shaped[0], the torch, with expected false.
        for (int i = 0; i < cubes.length + shaped.length; i++) {
            boolean expected = i < cubes.length;
            Block block = expected ? cubes[i] : shaped[i - cubes.length];
            BlockState state = block.defaultBlockState();
            // x offsets run from 2 to 14 for the 13 blocks, so every block stays inside the chunk.
            BlockPos at = new BlockPos(pos.getMinBlockX() + 2 + i, 72, pos.getMinBlockZ() + 2);
            level.setBlock(at, state, Block.UPDATE_CLIENTS);
            // Both overloads of isPlainCube, without and with level and position, must give the
            // expected answer for the placed state.
            if (OvergrownLayerField.isPlainCube(state) != expected) {
                helper.fail(block + " の「立方体か」が " + !expected + " になっている(座標なし)");
                return;
            }
            if (OvergrownLayerField.isPlainCube(level, at, state) != expected) {
                helper.fail(block + " の「立方体か」が " + !expected + " になっている(座標あり)");
                return;
            }
        }
        helper.succeed();
    }

    /** 地脈は地面に敷かれ、その上の木には置き換わらないこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 400, batch = "climaxDeep")
    public static void leyVeinLandsOnGroundNotTrees(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The chunk comes from testChunk with an index no other case uses.
        ChunkPos chunk = testChunk(level, 7);
        level.getChunk(chunk.x, chunk.z);
        // Looks up a vein column from the world seed before any blocks are placed here.
        BlockPos ground = findVeinColumn(level, chunk);
        // If no vein crosses the inner area of this chunk, nothing can be checked, so the test
        // passes.
        if (ground == null) {
            // このチャンクを地脈が通らなければ検証できないので合格扱い
            helper.succeed();
            return;
        }
        // 地面の上に幹 4 段と葉 1 段の木を組む
        level.setBlock(ground, ModBlocks.OVERGROWN_GRASS_BLOCK.get().defaultBlockState(),
                Block.UPDATE_CLIENTS);
        // Trunk at one to four above the ground, leaves at five, so the ground is not the top
        // solid block of the column.
        for (int i = 1; i <= 4; i++) {
            level.setBlock(ground.above(i), ModBlocks.OVERGROWN_LOG.get().defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        }
        level.setBlock(ground.above(5), ModBlocks.OVERGROWN_LEAVES.get().defaultBlockState(),
                Block.UPDATE_CLIENTS);

        // Places veins over the whole chunk; the result is then read only at the chosen column.
        LeyVeinPlacer.place(level, chunk);

        // The ground block itself must become a ley vein.
        if (!level.getBlockState(ground).is(ModBlocks.LEY_VEIN.get())) {
            helper.fail("地面に地脈が敷かれていない: " + level.getBlockState(ground));
            return;
        }
        // None of the five log and leaf blocks above may be replaced by a vein.
        for (int i = 1; i <= 5; i++) {
            if (level.getBlockState(ground.above(i)).is(ModBlocks.LEY_VEIN.get())) {
                helper.fail("木(" + i
                        + " マス上)が地脈に置き換えられた —— 木のてっぺんに生えている");
                return;
            }
        }
        helper.succeed();
    }

    /** チャンクの縁を除いた範囲で、地脈が通る最初の柱(y=80)を探す。無ければ null。 */
    private static BlockPos findVeinColumn(ServerLevel level, ChunkPos chunk) {
        // dx and dz run from 2 to 13, skipping a two-block border; the scan is x-major, and the
        // first hit is returned at fixed y = 80, not at terrain height.
        for (int dx = 2; dx < 14; dx++) {
            for (int dz = 2; dz < 14; dz++) {
                int x = chunk.getMinBlockX() + dx;
                int z = chunk.getMinBlockZ() + dz;
                if (LeyVeinField.isVeinAt(level.getSeed(), x, z)) {
                    return new BlockPos(x, 80, z);
                }
            }
        }
        return null;
    }

    /** 対応表に無いブロックと有るブロックが正しく見分けられ、無いものの変換先が限られること。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100, batch = "climaxDeep")
    public static void unmappedBlocksAreRecognised(GameTestHelper helper) {
        // Each of these must report no corrupted form; dripstone is included even though it is not
        // a cube.
        Block[] unmapped = {
                Blocks.IRON_BLOCK, Blocks.WHITE_CONCRETE, Blocks.GLASS,
                Blocks.POINTED_DRIPSTONE, Blocks.OBSIDIAN
        };
        for (Block block : unmapped) {
            if (!CorruptionRegistry.hasNoCorruptedForm(block.defaultBlockState())) {
                helper.fail(block + " が「対応表にある」と判定された(覆われずに置き換えられてしまう)");
                return;
            }
        }
        // Each of these must report a mapped form.
        Block[] mapped = {
                Blocks.STONE, Blocks.DIRT, Blocks.OAK_LOG, Blocks.SAND, Blocks.SHORT_GRASS
        };
        for (Block block : mapped) {
            if (CorruptionRegistry.hasNoCorruptedForm(block.defaultBlockState())) {
                helper.fail(block + " が「対応表に無い」と判定された(汚染されなくなる)");
                return;
            }
        }
        // 対応表に無いブロックは素通りするか汎用ブロックになるかのどちらかで、半数以上は素通りする
        BlockState iron = Blocks.IRON_BLOCK.defaultBlockState();
        int unchanged = 0;
        // Seeds 0 to 199 make the 200 draws the same on every run.
        for (int i = 0; i < 200; i++) {
            // This overload takes only the state and a random source, with no level or position.
            BlockState result = CorruptionRegistry.corrupt(iron, RandomSource.create(i));
            if (CorruptionRegistry.noChange(iron, result)) {
                unchanged++;
            } else if (!result.is(ModBlocks.OVERGROWN_BLOCK.get())) {
                helper.fail("対応表に無いブロックが想定外の変換先になった: " + result);
                return;
            }
        }
        // At least 100 of 200 draws must leave the iron block unchanged; 99 fails.
        if (unchanged < 100) {
            helper.fail("対応表に無いブロックがほとんど置き換えられている: "
                    + unchanged + "/200 しか素通りしない");
            return;
        }
        helper.succeed();
    }

    /** 最寄りの地脈探索が必ず地脈上の点を、セル 2 つ分以内で返すこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200, batch = "climaxDeep")
    public static void nearestVeinAlwaysFindsTheNetwork(GameTestHelper helper) {
        // cellSize from the design data sets the distance limit checked below.
        ClimaxTable.LeyVein spec = DesignData.climax().leyVein();
        long seed = 987654321L;
        for (int i = 0; i < 16; i++) {
            // Sample points step across a wide area: i = 0 gives (-1000, 500) and i = 15 gives
            // (1055, 3665).
            int x = i * 137 - 1000;
            int z = i * 211 + 500;
            // Called with 1024 as its last argument; the result is read as x in hit[0] and z in
            // hit[1], and null fails the test.
            int[] hit = LeyVeinField.nearestVein(seed, x, z, 1024);
            if (hit == null) {
                helper.fail("(" + x + ", " + z + ") の近くに地脈が見つからなかった");
                return;
            }
            if (!LeyVeinField.isVeinAt(seed, hit[0], hit[1])) {
                helper.fail("返ってきた点が地脈の上ではない: " + hit[0] + ", " + hit[1]);
                return;
            }
            // チェビシェフ距離でセルの 2 倍以内に収まること
            int distance = Math.max(Math.abs(hit[0] - x), Math.abs(hit[1] - z));
            // The limit is twice cellSize; for example, with a cell size of 64, a Chebyshev
            // distance of 129 fails.
            if (distance > spec.cellSize() * 2.0) {
                helper.fail("いちばん近い地脈のはずが遠すぎる: " + distance + " ブロック");
                return;
            }
        }
        helper.succeed();
    }

    /** 全層置換で空洞の中に植物が生え、しかも空洞が塞がらないこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 600, batch = "climaxDeep")
    public static void deepConversionGrowsPlantsInCaves(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Index 24 puts this test in chunk x 30096, away from the other indices.
        ChunkPos pos = testChunk(level, 24);
        int floorY = 20;
        // チャンク全体を石で埋め、中央に高さ 4 マスの空洞をくり抜く
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // Stone fills y 19 to 26 across the whole chunk, eight layers in all.
                for (int y = floorY - 1; y <= floorY + 6; y++) {
                    level.setBlock(new BlockPos(pos.getMinBlockX() + dx, y, pos.getMinBlockZ() + dz),
                            Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // The hollow spans dx and dz 3 to 12 and y 21 to 24, so 10 × 10 × 4 = 400 cells, with
        // stone at y 19 and 20 below and y 25 and 26 above.
        int hollow = 0;
        for (int dx = 3; dx <= 12; dx++) {
            for (int dz = 3; dz <= 12; dz++) {
                for (int y = floorY + 1; y <= floorY + 4; y++) {
                    level.setBlock(new BlockPos(pos.getMinBlockX() + dx, y, pos.getMinBlockZ() + dz),
                            Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    hollow++;
                }
            }
        }

        ClimaxDeepConverter.convertNow(level, pos);

        // 空洞内で空気でなくなったマス
        int grown = 0;
        // そのうち当たり判定があって通れないマス
        int blocking = 0;
        // Insertion order is kept and at most eight block ids are recorded, for the failure
        // message only.
        Set<String> kinds = new LinkedHashSet<>();
        for (int dx = 3; dx <= 12; dx++) {
            for (int dz = 3; dz <= 12; dz++) {
                for (int y = floorY + 1; y <= floorY + 4; y++) {
                    BlockPos at = new BlockPos(pos.getMinBlockX() + dx, y, pos.getMinBlockZ() + dz);
                    BlockState state = level.getBlockState(at);
                    if (!state.isAir()) {
                        grown++;
                        if (kinds.size() < 8) {
                            kinds.add(state.getBlock().builtInRegistryHolder().key()
                                    .location().getPath());
                        }
                        // A cell counts as blocking when its collision shape at that position is
                        // not empty.
                        if (!state.getCollisionShape(level, at).isEmpty()) {
                            blocking++;
                        }
                    }
                }
            }
        }
        // At least one hollow cell must stop being air after conversion.
        if (grown == 0) {
            helper.fail("空洞の中に何も生えていない(全層置換が露出面の装飾を通っていない)");
            return;
        }
        // 通れないマスは空洞の 4 分の 1 まで許容する
        if (blocking > hollow / 4) {
            // With 400 hollow cells the limit is 100 blocking cells; 101 fails.
            helper.fail("空洞が塞がった: 通れないマス " + blocking + " / " + hollow
                    + "(生えたのは " + grown + " マス: " + kinds + ")");
            return;
        }
        helper.succeed();
    }

    /** テスト用チャンク列の index 番目(4 チャンク間隔)を読み込んで返す。 */
    private static ChunkPos testChunk(ServerLevel level, int index) {
        // Chunk x is 30000 + index × 4 and chunk z is always 30000; for example, index 7 gives
        // (30028, 30000).
        ChunkPos pos = new ChunkPos(TEST_CHUNK_X + index * 4, TEST_CHUNK_X);
        // Loads the chunk so the later setBlock and getBlockState calls act on it.
        level.getChunk(pos.x, pos.z);
        return pos;
    }

    /** 立方体群の i 番目を壁のように並べる(XY 平面に沿う 16 列)。 */
    private static BlockPos cubeAt(ChunkPos pos, int baseY, int index) {
        // index & 0xF picks the x offset and index >> 4 picks the row; for example, index 37 gives
        // x offset 5 and y = baseY + 2, with z fixed at offset 3.
        return new BlockPos(pos.getMinBlockX() + (index & 0xF),
                baseY + (index >> 4), pos.getMinBlockZ() + 3);
    }

    /** チャンク中央の指定高さ。 */
    private static BlockPos at(ChunkPos pos, int y) {
        // Every test that uses at() reads and writes this single center column (offsets 8, 8).
        return new BlockPos(pos.getMinBlockX() + 8, y, pos.getMinBlockZ() + 8);
    }

    /**
     * Static-only holder; no instances are made.
     */
    private ClimaxDeepGameTests() {}
}
