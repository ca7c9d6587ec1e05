/*
 * Game tests for what happens to plants whose ground is changed by CorruptionRegistry.
 * plantAndCorrupt lays grass blocks, plants a dandelion and short grass on them, corrupts both
 * ground blocks and asserts nothing dropped. A test then places stone at TRIGGER next to the
 * plants, either inside CorruptionDropSuppressor.run or outside it. Two ticks later it checks
 * whether the plants are gone and whether any item entities exist. Checks on isActive confirm the
 * suppressor's scope is closed after placeCorrupted, after run, and after run throws.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corruption.CorruptionDropSuppressor;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 蚕食で地面が変わり支えを失った植物が、{@link CorruptionDropSuppressor} のスコープ内では
 * アイテムを落とさずに壊れ、スコープ外では通常どおり落とすことの game test。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class CorruptionDropGameTests {

    private static final String TEMPLATE = "gametest_empty7";
    private static final String BATCH = "corruption_drops";

    /** テンプレ内の相対位置。 */
    private static final BlockPos FLOWER = new BlockPos(2, 2, 3);
    private static final BlockPos GRASS = new BlockPos(3, 2, 3);
    /**
     * TRIGGER sits beside FLOWER at the same height; setting a block there is how the tests send
     * the plants a neighbour update so they re-check their support.
     */
    private static final BlockPos TRIGGER = new BlockPos(1, 2, 3);

    /** モッドバスで {@link RegisterGameTestsEvent} を受け取り、本クラスを登録する。 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(CorruptionDropGameTests.class);
        }
    }

    /** 地面を蚕食しても、その上の植物は残り、何も落ちない。 */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void groundCorruptionLeavesPlantsWithoutDrops(GameTestHelper helper) {
        plantAndCorrupt(helper);
        // placeCorrupted must not leave drop suppression switched on once it returns.
        helper.assertTrue(!CorruptionDropSuppressor.isActive(),
            "drop suppression scope leaked after placeCorrupted");

        // Waiting two ticks lets any delayed block updates run before the plants and drops are
        // checked.
        helper.runAfterDelay(2L, () -> {
            // Corrupting the ground alone leaves both plants standing.
            helper.assertBlockPresent(Blocks.DANDELION, FLOWER);
            helper.assertBlockPresent(Blocks.SHORT_GRASS, GRASS);
            assertNoDrops(helper);
            helper.succeed();
        });
    }

    /** スコープ内で支えを失った植物は壊れるが、アイテムは落ちない。例外が出てもスコープは閉じる。 */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void strandedPlantsBreakWithoutDropsInScope(GameTestHelper helper) {
        plantAndCorrupt(helper);

        // The neighbour update from the stone happens inside the scope, so the plants break while
        // drops are suppressed.
        CorruptionDropSuppressor.run(() ->
            helper.setBlock(TRIGGER, Blocks.STONE.defaultBlockState()));
        helper.assertTrue(!CorruptionDropSuppressor.isActive(),
            "drop suppression scope leaked after run");

        // The action throws on purpose; run lets the exception reach this caller, and the check
        // below confirms the scope still closed.
        try {
            CorruptionDropSuppressor.run(() -> {
                throw new IllegalStateException("expected");
            });
        } catch (IllegalStateException expected) {
            // 例外が外へ出てもスコープが閉じることを次で確かめる。
        }
        helper.assertTrue(!CorruptionDropSuppressor.isActive(),
            "drop suppression scope leaked after an exception");

        helper.runAfterDelay(2L, () -> {
            // Both plants are gone, yet assertNoDrops must still find no items.
            helper.assertBlockPresent(Blocks.AIR, FLOWER);
            helper.assertBlockPresent(Blocks.AIR, GRASS);
            assertNoDrops(helper);
            helper.succeed();
        });
    }

    /** スコープ外では同じ壊れ方でも通常どおりアイテムが落ちる。 */
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void strandedPlantsStillDropOutsideScope(GameTestHelper helper) {
        plantAndCorrupt(helper);

        // Same trigger with no scope. Only the dandelion drop is required, since short grass does
        // not reliably drop anything.
        helper.setBlock(TRIGGER, Blocks.STONE.defaultBlockState());
        helper.runAfterDelay(2L, () -> {
            helper.assertBlockPresent(Blocks.AIR, FLOWER);
            helper.assertBlockPresent(Blocks.AIR, GRASS);
            List<ItemEntity> drops = helper.getEntities(EntityType.ITEM);
            helper.assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.DANDELION)),
                "a dandelion should drop outside the corruption scope, got " + describe(drops));
            helper.succeed();
        });
    }

    private static void plantAndCorrupt(GameTestHelper helper) {
        // 植物が立っていられるよう、先に草ブロックを置いてからその上に植える。
        helper.setBlock(FLOWER.below(), Blocks.GRASS_BLOCK.defaultBlockState());
        helper.setBlock(GRASS.below(), Blocks.GRASS_BLOCK.defaultBlockState());
        helper.setBlock(FLOWER, Blocks.DANDELION.defaultBlockState());
        helper.setBlock(GRASS, Blocks.SHORT_GRASS.defaultBlockState());

        // Corruption comes after planting, so the plants are already standing when their ground
        // changes.
        corruptGround(helper, FLOWER.below());
        corruptGround(helper, GRASS.below());
        helper.assertTrue(helper.getBlockState(FLOWER.below()).is(ModTags.CORRUPTED),
            "ground under the flower was not corrupted: " + helper.getBlockState(FLOWER.below()));
        helper.assertTrue(helper.getBlockState(GRASS.below()).is(ModTags.CORRUPTED),
            "ground under the grass was not corrupted: " + helper.getBlockState(GRASS.below()));
        // 蚕食の設置だけでは何も落ちない。
        assertNoDrops(helper);
    }

    /** 相対位置のブロックを蚕食し、状態が変わることを確かめてから設置する。 */
    private static void corruptGround(GameTestHelper helper, BlockPos rel) {
        ServerLevel level = helper.getLevel();
        // CorruptionRegistry is called with absolute world positions, so the template-relative
        // position is converted first.
        BlockPos abs = helper.absolutePos(rel);
        BlockState state = level.getBlockState(abs);

        // canCorrupt gates the call, corrupt computes the new state, and the noChange check
        // ensures the test really altered the ground before placing it.
        helper.assertTrue(CorruptionRegistry.canCorrupt(level, abs, state),
            "canCorrupt() rejected " + state);
        var corrupted = CorruptionRegistry.corrupt(level, abs, state, level.random);
        helper.assertTrue(!CorruptionRegistry.noChange(state, corrupted),
            "corrupt() left " + state + " unchanged");
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        CorruptionRegistry.placeCorrupted(level, abs, state, corrupted, Block.UPDATE_ALL);
    }

    /** テスト領域にアイテムが落ちていないことを確かめる。 */
    private static void assertNoDrops(GameTestHelper helper) {
        // Only item entities within the test's area are returned, so drops from other tests'
        // structures are not counted.
        List<ItemEntity> drops = helper.getEntities(EntityType.ITEM);
        helper.assertTrue(drops.isEmpty(), "items were dropped: " + describe(drops));
    }

    private static List<String> describe(List<ItemEntity> drops) {
        // Turns the drops into readable item stacks for failure messages.
        return drops.stream().map(e -> e.getItem().toString()).toList();
    }

    private CorruptionDropGameTests() {
    }
}
