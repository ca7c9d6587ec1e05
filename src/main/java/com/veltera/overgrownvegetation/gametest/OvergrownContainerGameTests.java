/*
 * Game tests check that vanilla chests and barrels turn into overgrown containers without losing,
 * multiplying or dropping items. Four tests place a container at fixed relative positions and fill
 * slots or set a loot table. Each then calls corruptNow, which runs canCorrupt, corrupt and
 * placeCorrupted in order. After five ticks the shared helpers check the block, per-item totals,
 * the absence of item entities and the kept properties. The last test spawns a blight fern and
 * polls until one of four neighbouring chests converts, and the nested Registration class hands
 * this class to the game test event on the mod bus.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.block.OvergrownContainers;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 苔むした容器（overgrown_chest / overgrown_barrel）への腐蝕変換を、ゲーム内テストで検証する。
 *
 * <p>腐蝕の入口を直接呼ぶ:
 * <ul>
 *   <li>{@link CorruptionRegistry#canCorrupt} で「腐蝕して良いブロックか」を判定し、
 *   <li>{@link CorruptionRegistry#corrupt} → {@link CorruptionRegistry#placeCorrupted} で
 *       腐化状態を置く。
 * </ul>
 *
 * <p><b>確認したい不変条件</b>:
 * <ul>
 *   <li>{@code canCorrupt} が true を返す</li>
 *   <li>{@code corrupt} の結果が {@code overgrown_vegetation:overgrown_chest} か
 *       {@code overgrown_vegetation:overgrown_barrel} になる</li>
 *   <li>変換でアイテムがドロップしない（{@link #assertNoDrops(GameTestHelper)} で検証）</li>
 *   <li>変換後もアイテムが消えず・増えずに残る</li>
 *   <li>単体チェスト・ダブルチェスト・樽でそれぞれ正しく動く（ダブルチェストは {@code TYPE} を保つ）</li>
 *   <li>樽の {@code FACING} が保たれる</li>
 * </ul>
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false) // テンプレート名にクラス名の接頭辞を付けない
public final class OvergrownContainerGameTests {

    /** テストで使う空のテンプレート。 */
    private static final String TEMPLATE = "gametest_empty7";

    /** 全テスト共通のバッチ名。 */
    private static final String BATCH = "containers";

    /**
     * Every member is static, so the private constructor keeps instances from being made.
     */
    private OvergrownContainerGameTests() {}

    // =========================================================================
    // 単体チェスト — 中身が消えず・ドロップが出ない
    // =========================================================================

    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void singleChestKeepsContents(GameTestHelper helper) {
        // Positions are relative to the test structure, and the helper turns them into world
        // coordinates.
        BlockPos rel = new BlockPos(3, 1, 3);
        helper.setBlock(rel, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));
        // The cast works because setBlock has just created the chest's block entity, which is a
        // Container.
        Container chest = (Container) helper.getBlockEntity(rel);
        // Slots 0, 13 and 26 are the first, middle and last of a single chest's 27 slots, so a
        // shift at either end would show.
        chest.setItem(0, new ItemStack(Items.DIAMOND, 5));
        chest.setItem(13, new ItemStack(Items.APPLE, 3));
        chest.setItem(26, new ItemStack(Items.IRON_INGOT, 64));

        // Conversion runs at once, so the checks below see the placed overgrown state and not a
        // scheduled change.
        corruptNow(helper, rel);

        // Waiting five ticks lets later block updates or item entity spawns happen before anything
        // is asserted.
        helper.runAfterDelay(5L, () -> {
            // 1) 苔むしたチェストに変わっている
            helper.assertBlockPresent(ModBlocks.OVERGROWN_CHEST.get(), rel);
            // 2) 中身が1つも消えず・ドロップも出ない
            assertNoDrops(helper);
            // assertCount sums every slot, so only totals must match; items moved to other slots
            // still pass.
            assertCount(helper, rel, Items.DIAMOND, 5);
            assertCount(helper, rel, Items.APPLE, 3);
            assertCount(helper, rel, Items.IRON_INGOT, 64);
            // 3) overgrowth が 3 になっている
            assertOvergrowth(helper, rel, 3);
            helper.succeed();
        });
    }

    // =========================================================================
    // ダブルチェスト — 中身 + 正しく繋がる2つの半分（TYPEを保つ）
    // =========================================================================

    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void doubleChestKeepsContents(GameTestHelper helper) {
        // The halves sit next to each other on x and both face north, so LEFT at x=2 and RIGHT at
        // x=3 form one double chest.
        BlockPos left = new BlockPos(2, 1, 3);
        BlockPos right = new BlockPos(3, 1, 3);
        helper.setBlock(left, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH)
                .setValue(ChestBlock.TYPE, ChestType.LEFT));
        helper.setBlock(right, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH)
                .setValue(ChestBlock.TYPE, ChestType.RIGHT));
        // Each half has its own block entity, so the items below stay tied to the half they were
        // put in.
        Container leftChest = (Container) helper.getBlockEntity(left);
        Container rightChest = (Container) helper.getBlockEntity(right);
        leftChest.setItem(0, new ItemStack(Items.DIAMOND, 7));
        rightChest.setItem(5, new ItemStack(Items.GOLD_INGOT, 11));

        // 左半分だけを腐蝕させる（右半分も一緒に変換されること）。
        corruptNow(helper, left);

        // Only the left half was converted directly, so finding an overgrown chest at the right
        // position shows the partner was converted too.
        helper.runAfterDelay(5L, () -> {
            // 1) 両方が苔むしたチェストに変わっている
            helper.assertBlockPresent(ModBlocks.OVERGROWN_CHEST.get(), left);
            helper.assertBlockPresent(ModBlocks.OVERGROWN_CHEST.get(), right);
            // 2) ドロップも無く、各半分の中身がそのまま
            assertNoDrops(helper);
            assertCount(helper, left, Items.DIAMOND, 7);
            // Zero counts in the other half show that items did not move across the pair when it
            // was rebuilt.
            assertCount(helper, left, Items.GOLD_INGOT, 0);
            assertCount(helper, right, Items.GOLD_INGOT, 11);
            assertCount(helper, right, Items.DIAMOND, 0);
            // 3) 2つの半分が TYPE を保ったまま
            helper.assertTrue(helper.getBlockState(left).getValue(ChestBlock.TYPE) == ChestType.LEFT,
                    "left half lost TYPE");
            // getValue throws if the converted state lacks TYPE, which also fails the test.
            helper.assertTrue(helper.getBlockState(right).getValue(ChestBlock.TYPE) == ChestType.RIGHT,
                    "right half lost TYPE");
            helper.succeed();
        });
    }

    // =========================================================================
    // 樽 — 中身が消えず・向き（FACING）が保たれる
    // =========================================================================

    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void barrelKeepsContents(GameTestHelper helper) {
        BlockPos rel = new BlockPos(3, 1, 3);
        // EAST is not the default facing, so a conversion that reset the facing would be caught.
        helper.setBlock(rel, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.EAST));
        Container barrel = (Container) helper.getBlockEntity(rel);
        // The emerald stack is alone in the barrel, so a total of 9 means the stack was neither
        // cut nor copied.
        barrel.setItem(2, new ItemStack(Items.EMERALD, 9));

        corruptNow(helper, rel);

        helper.runAfterDelay(5L, () -> {
            // 1) 苔むした樽に変わっている
            helper.assertBlockPresent(ModBlocks.OVERGROWN_BARREL.get(), rel);
            // 2) 中身が消えず・ドロップが出ない
            assertNoDrops(helper);
            assertCount(helper, rel, Items.EMERALD, 9);
            // 3) 向きが EAST のまま
            helper.assertTrue(helper.getBlockState(rel).getValue(BarrelBlock.FACING) == Direction.EAST,
                    "barrel lost FACING");
            helper.succeed();
        });
    }

    // =========================================================================
    // ルートテーブルチェスト — 開封時にルートテーブルが展開され、テーブル参照が消費される
    // =========================================================================

    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void lootChestDoesNotDuplicate(GameTestHelper helper) {
        BlockPos rel = new BlockPos(3, 1, 3);
        helper.setBlock(rel, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));
        // The chest holds only a loot table reference here, and no items are rolled until its
        // contents are read.
        RandomizableContainer chest = (RandomizableContainer) helper.getBlockEntity(rel);
        // No items are placed by hand, so every item counted later must come from this table.
        chest.setLootTable(BuiltInLootTables.VILLAGE_WEAPONSMITH);

        corruptNow(helper, rel);

        helper.runAfterDelay(5L, () -> {
            // 1) 苔むしたチェストに変わり、ドロップが出ていないこと
            helper.assertBlockPresent(ModBlocks.OVERGROWN_CHEST.get(), rel);
            assertNoDrops(helper);
            // 2) テーブル参照がそのまま引き継がれている
            RandomizableContainer fresh = (RandomizableContainer) helper.getBlockEntity(rel);
            helper.assertTrue(BuiltInLootTables.VILLAGE_WEAPONSMITH.equals(fresh.getLootTable()),
                    "loot table not carried over: " + fresh.getLootTable());
            // 3) 中身を読むとルートテーブルが展開される
            int generated = 0;
            var container = (Container) fresh;
            // getItem on a vanilla randomizable container unpacks its loot table first, so this
            // loop both triggers the rolls and adds up the stack counts.
            for (int i = 0; i < container.getContainerSize(); i++) {
                generated += container.getItem(i).getCount();
            }
            // A total of zero means the table was not carried over, was not unpacked, or rolled
            // nothing.
            helper.assertTrue(generated > 0, "loot table did not generate on open");
            // 4) 展開後はテーブル参照が消費済み
            helper.assertTrue(fresh.getLootTable() == null, "loot table should be consumed after open");
            // The second drop check confirms that unpacking filled slots and did not spawn item
            // entities.
            assertNoDrops(helper);
            helper.succeed();
        });
    }

    // =========================================================================
    // 総合 — BlightFern を沸かせ、周囲のチェストが苔むした容器になっても
    // アイテムが消えず・ドロップが出ないこと
    // =========================================================================

    @GameTest(template = TEMPLATE, timeoutTicks = 24000, batch = BATCH)
    public static void blightFernCorruptsChestWithoutDuplication(GameTestHelper helper) {
        // BlightFern の周囲（水平4方向）にチェストを並べる。
        java.util.List<BlockPos> spots = java.util.List.of(
                new BlockPos(0, 1, 1), new BlockPos(2, 1, 1), new BlockPos(1, 1, 0), new BlockPos(1, 1, 2));
        // The four spots are the horizontal neighbours of (1,1,1), where the fern is spawned.
        for (BlockPos rel : spots) {
            helper.setBlock(rel, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));
            Container chest = (Container) helper.getBlockEntity(rel);
            // Each chest gets 13 diamonds in slot 4 and 6 bread in slot 20, so any converted one
            // can be checked against the same totals.
            chest.setItem(4, new ItemStack(Items.DIAMOND, 13));
            chest.setItem(20, new ItemStack(Items.BREAD, 6));
        }

        // Conversion here comes from the fern entity, not from corruptNow, so its timing is left
        // to the entity.
        helper.spawn(com.veltera.overgrownvegetation.registry.ModEntities.BLIGHT_FERN.get(), new BlockPos(1, 1, 1));

        // succeedWhen runs this check again each tick; a failed assertion only means "not yet",
        // until the 24000-tick timeout.
        helper.succeedWhen(() -> {
            // いずれか1つでも苔むしたチェストになるのを待つ。
            net.minecraft.core.BlockPos converted = null;
            // The first converted spot in list order is taken, and the loop stops there, so only
            // that chest's contents are checked.
            for (net.minecraft.core.BlockPos spot : spots) {
                if (helper.getBlockState(spot).is(ModBlocks.OVERGROWN_CHEST.get())) {
                    converted = spot;
                    break;
                }
            }
            // While no spot is converted, this assertion fails the current attempt with its
            // message, and the check is tried again.
            helper.assertTrue(converted != null, "\u3069\u306e\u30c1\u30a7\u30b9\u30c8\u3082\u307e\u3060\u5909\u63db\u3055\u308c\u3066\u3044\u306a\u3044");
            // 変換済みチェストのコンテンツが保たれ、世界にドロップが出ていないこと。
            assertNoDrops(helper);
            // Only the converted chest is counted, because the others may still be plain chests at
            // this point.
            assertCount(helper, converted, Items.DIAMOND, 13);
            assertCount(helper, converted, Items.BREAD, 6);
        });
    }

    // =========================================================================
    // helpers
    // =========================================================================

    /** 腐蝕（corruption）を即時実行し、その遷移を検証する。 */
    private static void corruptNow(GameTestHelper helper, BlockPos rel) {
        ServerLevel level = helper.getLevel();
        // CorruptionRegistry works on world coordinates, so the relative position is made absolute
        // first.
        BlockPos abs = helper.absolutePos(rel);
        BlockState state = level.getBlockState(abs);
        // A rejection stops the test here, so corrupt and placeCorrupted are never reached for a
        // block that may not be corrupted.
        helper.assertTrue(CorruptionRegistry.canCorrupt(level, abs, state),
                "canCorrupt() rejected " + state);
        // corrupt only works out the target state from the old state and the level's random
        // source, and placing it is the next step.
        BlockState corrupted = CorruptionRegistry.corrupt(level, abs, state, level.random);
        helper.assertTrue(corrupted.is(ModBlocks.OVERGROWN_CHEST.get())
                        || corrupted.is(ModBlocks.OVERGROWN_BARREL.get()),
                "corrupt() should map to an overgrown container, got " + corrupted);
        // placeCorrupted receives both the old and the new state, and UPDATE_ALL notifies
        // neighbours and clients of the change.
        CorruptionRegistry.placeCorrupted(level, abs, state, corrupted, net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    /** テスト領域に ItemEntity が一切無いこと（= ドロップ無し）を検証する。 */
    private static void assertNoDrops(GameTestHelper helper) {
        // Only item entities inside the test's bounds are collected, and the failure message lists
        // each dropped stack.
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = helper.getEntities(EntityType.ITEM);
        helper.assertTrue(drops.isEmpty(), "items were dropped on conversion: " + drops.stream()
                .map(e -> e.getItem().toString()).toList());
    }

    /** コンテナのインベントリ全体にある {@code item} の総数を {@code expected} と一致検証する。 */
    private static void assertCount(GameTestHelper helper, BlockPos rel, Item item, int expected) {
        BlockEntity be = helper.getBlockEntity(rel);
        // Checking instanceof first turns a missing or wrong block entity into a readable test
        // failure instead of a ClassCastException.
        helper.assertTrue(be instanceof Container, "no container at " + rel + " (" + be + ")");
        Container container = (Container) be;
        int count = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            // Matching goes by item type, and counts add up across slots; for example, 3 and 2
            // apples in two slots give 5.
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        // The message gives the item, position, actual total and expected total, so a mismatch
        // such as 4 against 5 shows directly.
        helper.assertTrue(count == expected, item + " count at " + rel + " = " + count + ", expected " + expected);
    }

    /** ブロック状態の overgrowth を {@code expected} と一致検証する。 */
    private static void assertOvergrowth(GameTestHelper helper, BlockPos rel, int expected) {
        BlockState state = helper.getBlockState(rel);
        // hasProperty is checked first so getValue cannot throw on a state that lacks OVERGROWTH.
        helper.assertTrue(state.hasProperty(OvergrownContainers.OVERGROWTH)
                        && state.getValue(OvergrownContainers.OVERGROWTH) == expected,
                "overgrowth != " + expected + ": " + state);
    }

    // =========================================================================
    // ゲームテストの登録イベントを MOD バスで購読する
    // =========================================================================

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * The subscriber listens on the mod bus because RegisterGameTestsEvent is fired there.
         */
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registering the class lets the framework find its @GameTest methods under the
            // namespace set by @GameTestHolder.
            event.register(OvergrownContainerGameTests.class);
        }
    }
}
