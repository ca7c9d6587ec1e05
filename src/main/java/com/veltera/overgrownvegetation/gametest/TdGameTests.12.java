package com.veltera.overgrownvegetation.gametest;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;
import com.veltera.overgrownvegetation.td.TargetStorage;
import com.veltera.overgrownvegetation.td.TdBridges;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdEvents;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * TD（タワーディフェンス）のゲームテスト。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {

    /** 平らな溝に架ける橋の足場の計画を確かめる。 */
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void bridgePlanSpansGapFlat(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<BlockPos> placed = new ArrayList<>();
        BlockState platform = Blocks.STONE.defaultBlockState();
        // 深さ 3 の溝（列 x=3,4）を挟んだ石の台。
        for (int x = 0; x <= 6; x++) {
            if (x == 3 || x == 4) continue;
            for (int y = 2; y <= 4; y++) {
                for (int z = 0; z <= 6; z++) {
                    BlockPos pos = helper.absolutePos(new BlockPos(x, y, z));
                    level.setBlock(pos, platform, Block.UPDATE_CLIENTS);
                    placed.add(pos);
                }
            }
        }
        // The finally block clears the stone on both the pass and fail paths, so later tests in
        // the "td" batch do not start with leftover platform blocks.
        try {
            BlockPos rim = helper.absolutePos(new BlockPos(1, 5, 3));
            BlockPos focus = helper.absolutePos(new BlockPos(6, 5, 3));
            List<BlockPos> steps = TdTestAccess.bridgeSteps(level, rim, focus, 4, 1, 5, 2, 2, true, arena(helper));

            // 足場は台の天面と同じ高さ (y=4) で x=3〜4, z=2〜5 の 8 マスになるはず。
            List<BlockPos> want = new ArrayList<>();
            for (int x = 3; x <= 4; x++) {
                for (int z = 2; z <= 5; z++) {
                    want.add(helper.absolutePos(new BlockPos(x, 4, z)));
                }
            }
            // The size check and containsAll together pin the exact set of eight cells;
            // containsAll alone would still accept a plan with extra cells.
            if (steps != null && steps.size() == 8 && steps.containsAll(want)) {
                helper.succeed();
                return;
            }
            helper.fail("深さ 3 の溝の橋の足場が " + describeCells(helper, steps)
                    + "((3〜4, 4, 2〜5) の 8 マスのはず)");
        } finally {
            for (BlockPos pos : placed) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** 独りの Arbora が計画どおりに橋の足場を置き終える。 */
    @GameTest(template = "gametest_empty7", batch = "td_bridge_build", timeoutTicks = 500)
    public static void loneArboraBuildsBridge(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockState platform = Blocks.STONE.defaultBlockState();
        // 崖（x=5..6, z=0..6）。崖の縁 (6,4,3) が的。
        for (int x = 5; x <= 6; x++) {
            for (int y = 2; y <= 3; y++) {
                for (int z = 0; z <= 6; z++) {
                    s.put(s.abs(new BlockPos(x, y, z)), platform);
                }
            }
        }
        // The focus sits on the cliff top: stone fills y=2..3, so y=4 is the first air layer above
        // it.
        BlockPos focus = s.abs(new BlockPos(6, 4, 3));
        if (s.target(focus) == null || !s.start(focus, 0.0)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);

        String event = s.eventId();
        s.mob(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), false, null, event);

        // 橋の足場が置かれる位置を登録しておく。
        for (int z = 2; z <= 5; z++) {
            s.built.add(s.abs(new BlockPos(4, 2, z)));
        }
        TdBridges.Project project = TdTestAccess.startBridge(s.level, s.abs(new BlockPos(1, 2, 3)), focus, 4, 1, 5,
                2, 3, arena(helper));
        if (project == null) {
            s.fail("\u53f0\u306e\u624b\u524d\u306b\u6a4b\u3092\u8a08\u753b\u3067\u304d\u306a\u3044");
            return;
        }
        // Each tick does nothing once the test has passed or failed.
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            int placed = 0;
            for (int z = 2; z <= 5; z++) {
                if (s.level.getBlockState(s.abs(new BlockPos(4, 2, z))).is(ModBlocks.OVERGROWN_BLOCK.get())) {
                    placed++;
                }
            }
            // Both conditions are needed: the project must report completion and all four deck
            // cells must hold the overgrown block.
            if (project.completed() && placed == 4) {
                s.pass();
                return;
            }
            // A deadline of 450 stays below the 500-tick timeout, so a stall fails with the placed
            // count, builder count and completion flag instead of a bare timeout.
            if (helper.getTick() >= 450L) {
                s.fail("450 tick \u306e\u3046\u3061\u306b\u6a4b\u304c\u3067\u304d\u306a\u3044: \u7f6e\u3044\u305f\u8db3\u5834 "
                        + placed + " / 4\u3001\u5927\u5de5 " + project.builderCount()
                        + "\u3001\u3067\u304d\u3042\u304c\u308a " + project.completed());
            }
        });
    }

    /** 盾持ちと Arbora の混じった群れが橋を頼んで崖の上へ登る。 */
    @GameTest(template = "gametest_empty7", batch = "td_bridge_swarm", timeoutTicks = 1700)
    public static void mixedSwarmBridgesUpCliff(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        // 岩盤の崖（x=4..6, z=0..6）。
        for (int x = 4; x <= 6; x++) {
            for (int y = 2; y <= 3; y++) {
                for (int z = 0; z <= 6; z++) {
                    s.put(s.abs(new BlockPos(x, y, z)), bedrock);
                }
            }
        }
        // The x=3 column at y=2 is registered as built; it is the same column the failure report
        // counts as deck.
        for (int z = 0; z <= 6; z++) {
            s.built.add(s.abs(new BlockPos(3, 2, z)));
        }
        BlockPos focus = s.abs(new BlockPos(6, 4, 3));
        if (s.target(focus) == null || !s.start(focus, 0.0)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        TdTestAccess.setBridgeShape(6, 6, 2, 3, arena(helper));
        String event = s.eventId();
        UUID id = UUID.randomUUID();
        Mob shielder = s.member(ModEntities.OVERGROWN_SHIELDER.get(), new Vec3(1.5, 2.0, 3.5), id, 0,
                3, event, false);
        s.member(ModEntities.ARBORA.get(), new Vec3(0.5, 2.0, 1.5), id, 1, 3, event, false);
        s.member(ModEntities.ARBORA.get(), new Vec3(0.5, 2.0, 5.5), id, 2, 3, event, false);
        // The alive count of 3 matches the three swarm members spawned above.
        TdTestAccess.setAlive(s.server, 3);
        Swarm swarm = SwarmManager.get(s.level, id);
        if (swarm == null) {
            s.fail("TD \u306e\u653b\u3081\u624b\u306e\u7fa4\u308c\u304c\u6e67\u304b\u305b\u305f\u6642\u70b9\u3067\u767b\u9332\u3055\u308c\u3066\u3044\u306a\u3044");
            return;
        }
        // This limits the swarm to the test structure's bounds.
        swarm.setTestBounds(helper.getBounds());
        // 一度でも橋を頼んだかを覚えておく。
        boolean[] bridged = {false};
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            if (!bridged[0] && TdTestAccess.bridgeOf(s.level, id) != null) {
                bridged[0] = true;
            }
            // The shielder counts as up once its feet reach relative y=4, the cliff top. The 0.1
            // margin allows for fractional entity positions.
            if (shielder.isAlive() && shielder.getY() >= s.abs(new BlockPos(0, 4, 0)).getY() - 0.1) {
                s.pass();
                return;
            }
            // A deadline of 1600 stays below the 1700-tick timeout, so the failure report includes
            // bridge, deck and position details.
            if (helper.getTick() >= 1600L) {
                Swarm now = SwarmManager.get(s.level, id);
                int deck = 0;
                for (int z = 0; z <= 6; z++) {
                    if (s.level.getBlockState(s.abs(new BlockPos(3, 2, z))).is(ModBlocks.OVERGROWN_BLOCK.get())) {
                        deck++;
                    }
                }
                s.fail("1600 tick \u306e\u3046\u3061\u306b\u30b9\u30ab\u30c8\u30a5\u30ea\u30a6\u30e0\u304c\u5d16\u306e\u4e0a\u3078\u4e0a\u3089\u306a\u3044: \u6a4b\u3092\u983c\u3093\u3060 "
                        + bridged[0] + " / \u5742\u306e\u8db3\u5834 " + deck
                        + " / \u30b9\u30ab\u30c8\u30a5\u30ea\u30a6\u30e0 "
                        + helper.relativeVec(shielder.position()) + " / \u7fa4\u308c "
                        + (now == null ? "\u306a\u3057"
                        : now.debugState() + " / \u5148\u5c0e\u5f79 " + (now.vanguard() == null
                        ? "\u306a\u3057" : helper.relativeVec(now.vanguard().position()))));
            }
        });
    }

    /** 倒された攻め手の落とし物は地面でなく的の収納に入る。 */
    @GameTest(template = "gametest_empty7", batch = "td_loot", timeoutTicks = 100)
    public static void attackerDropsGoIntoTargetStorage(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos focus = s.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity be = s.target(focus);
        if (be == null || !s.start(focus, 0.0)) {
            return;
        }
        String event = s.eventId();
        Husk husk = s.husk(1.5, 3.5, event);
        husk.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND));
        // 確率 1 を超える値で必ず落とさせる。
        husk.setDropChance(EquipmentSlot.MAINHAND, 2.0F);
        // A damage of 1000 kills the husk in one hit, so its drops are produced immediately.
        husk.hurt(s.level.damageSources().generic(), 1000.0F);
        // Two ticks give the death and drop handling time to run before storage and ground are
        // inspected.
        helper.runAfterDelay(2L, () -> {
            int stored = 0;
            for (int i = 0; i < be.storage().getContainerSize(); i++) {
                ItemStack stack = be.storage().getItem(i);
                if (stack.is(Items.DIAMOND)) {
                    stored += stack.getCount();
                }
            }
            // Inflating the bounds by 2 also catches diamonds that landed just outside the test
            // area.
            List<ItemEntity> loose = s.level.getEntitiesOfClass(ItemEntity.class, helper.getBounds().inflate(2.0),
                    e -> e.getItem().is(Items.DIAMOND));
            // Storage is emptied before the verdict, so this check leaves nothing behind on either
            // path.
            be.storage().clearContent();
            if (stored == 1 && loose.isEmpty()) {
                s.pass();
                return;
            }
            s.fail("\u5012\u3057\u305f\u653b\u3081\u624b\u306e\u30c0\u30a4\u30e4\u30e2\u30f3\u30c9\u304c\u53ce\u7d0d\u306b "
                    + stored + " \u500b\u30fb\u5730\u9762\u306b " + loose.size()
                    + " \u500b(\u53ce\u7d0d\u306b 1 \u500b\u30fb\u5730\u9762\u306b 0 \u306e\u306f\u305a)");
        });
    }

    /** 満杯の収納には入らず、空いたマスのぶんだけ入って残りは落ちたままになる。 */
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void targetStorageFillsThenOverflows(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(3, 2, 3));
        // The block entity is built directly and never placed in the level, so only its storage is
        // exercised.
        TargetBlockEntity be = new TargetBlockEntity(pos, ModBlocks.TARGET_BLOCK.get().defaultBlockState());
        TargetStorage storage = be.storage();
        // The expected size is 216 slots. The loop below fills each one with a full stack of 64
        // dirt, 13,824 items in all.
        if (storage.getContainerSize() != 216) {
            helper.fail("\u53ce\u7d0d\u304c " + storage.getContainerSize()
                    + " \u30de\u30b9(\u30e9\u30fc\u30b8\u30c1\u30a7\u30b9\u30c8 4 \u3064 = 216 \u306e\u306f\u305a)");
            return;
        }
        // 全マスを土で埋める。
        for (int i = 0; i < 216; i++) {
            ItemStack rest = storage.insert(new ItemStack(Items.DIRT, 64), 0);
            if (!rest.isEmpty()) {
                helper.fail(i + " \u5c71\u76ee\u306e\u571f\u304c\u5165\u3089\u306a\u3044(\u6b8b\u308a "
                        + rest.getCount() + ")");
                return;
            }
        }
        List<ItemEntity> drops = new ArrayList<>();
        drops.add(new ItemEntity(level, pos.getX(), pos.getY(), pos.getZ(), new ItemStack(Items.COBBLESTONE, 5)));
        // With every slot full of dirt, the 5 cobblestone must stay in the drop list with their
        // count unchanged.
        TdTestAccess.collectDrops(storage, drops.iterator());
        if (drops.size() == 1 && drops.get(0).getItem().getCount() == 5) {
            // 1 マスだけ空けて、あふれるぶんの丸石を入れる。
            storage.setItem(100, ItemStack.EMPTY);
            drops.clear();
            drops.add(new ItemEntity(level, pos.getX(), pos.getY(), pos.getZ(), new ItemStack(Items.COBBLESTONE, 70)));
            TdTestAccess.collectDrops(storage, drops.iterator());
            if (drops.size() == 1 && drops.get(0).getItem().getCount() == 6
                    && storage.getItem(100).is(Items.COBBLESTONE) && storage.getItem(100).getCount() == 64) {
                helper.succeed();
                return;
            }
            helper.fail("1 \u30de\u30b9\u7a7a\u3051\u305f\u53ce\u7d0d\u3078\u4e38\u77f3 70 \u500b: \u6b8b\u308a "
                    + (drops.isEmpty() ? 0 : drops.get(0).getItem().getCount())
                    + " \u500b\u30fb\u7a7a\u3051\u305f\u30de\u30b9 " + storage.getItem(100)
                    + "(64 \u500b\u5165\u3063\u3066 6 \u500b\u6b8b\u308b\u306f\u305a)");
            return;
        }
        helper.fail("\u6e80\u676f\u306e\u53ce\u7d0d\u3078\u4e38\u77f3\u304c\u5165\u3063\u305f(\u843d\u3061\u308b\u4e38\u77f3 "
                + (drops.isEmpty() ? 0 : drops.get(0).getItem().getCount()) + " \u500b)");
    }

    /** 同時に出せる上限が埋まっている間も控えの群れが作られる。 */
    @GameTest(template = "gametest_empty7", batch = "td_reserve", timeoutTicks = 200)
    public static void reserveMarchesWhileCapIsFull(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        TdTable.Json json = new TdTable.Json();
        json.concurrentCap = 2;
        json.virtualReserve = 20;
        json.swarmSpawnIntervalTicks = 20;
        // The table allows 2 attackers at once, with 20 in reserve and a swarm attempt every 20
        // ticks.
        s.useTable(TdTable.fromJson(json));
        BlockPos focus = s.abs(new BlockPos(1, 2, 1));
        if (s.target(focus) == null || !s.start(focus, 30.0)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        String event = s.eventId();
        s.husk(3.5, 5.5, event);
        s.husk(5.5, 5.5, event);
        // The alive count of 2 matches the two husks, so the cap is exactly full from the start.
        TdTestAccess.setAlive(s.server, 2);
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            TdData.Event e = TdData.get(s.server).active();
            if (e == null) {
                s.fail("\u4fb5\u653b\u304c\u7d42\u308f\u3063\u305f(" + TdData.get(s.server).lastOutcome() + ")");
                return;
            }
            // 出現間隔が何度か回るまで待つ。
            if (helper.getTick() - begin < 90L) {
                return;
            }
            // Loaded attackers must still number exactly 2: reserve swarms must not push past the
            // cap.
            if (TdTicker.loadedAttackers(s.level) != 2) {
                s.fail("\u4e0a\u9650\u3061\u3087\u3046\u3069\u306a\u306e\u306b\u8aad\u307f\u8fbc\u307e\u308c\u3066\u3044\u308b\u653b\u3081\u624b\u304c "
                        + TdTicker.loadedAttackers(s.level) + " \u4f53(2 \u306e\u306f\u305a)");
                return;
            }
            // A positive virtual size shows reserve swarms were created while the cap was full.
            if (e.virtualSize() <= 0) {
                s.fail("\u4e0a\u9650\u304c\u57cb\u307e\u3063\u3066\u3044\u308b\u9593\u306b\u63a7\u3048\u306e\u7fa4\u308c\u304c\u4f5c\u3089\u308c\u306a\u3044: "
                        + describe(e));
                return;
            }
            s.pass();
        });
    }

    /**
     * The arena spans relative corners (0,0,0) to (6,7,6), a 7×8×7 box.
     */
    private static BoundingBox arena(GameTestHelper helper) {
        return BoundingBox.fromCorners(helper.absolutePos(new BlockPos(0, 0, 0)),
                helper.absolutePos(new BlockPos(6, 7, 6)));
    }

    /**
     * A null plan yields a placeholder. Otherwise cells are printed relative to the test origin,
     * space-separated, inside brackets.
     */
    private static String describeCells(GameTestHelper helper, @Nullable List<BlockPos> cells) {
        if (cells == null) {
            return "\u8a08\u753b\u306a\u3057";
        }
        StringBuilder out = new StringBuilder("[");
        for (BlockPos cell : cells) {
            // A length above 1 means a cell already follows the opening bracket.
            if (out.length() > 1) {
                out.append(' ');
            }
            out.append(toRelative(helper, cell).toShortString());
        }
        return out.append(']').toString();
    }

    /**
     * A null position yields a placeholder instead of coordinates.
     */
    private static String rel(GameTestHelper helper, @Nullable BlockPos abs) {
        return abs == null ? "\u306a\u3057" : toRelative(helper, abs).toShortString();
    }

    /**
     * Subtracting the absolute origin turns world coordinates back into test-relative ones.
     */
    private static BlockPos toRelative(GameTestHelper helper, BlockPos abs) {
        return abs.subtract(helper.absolutePos(BlockPos.ZERO));
    }

    /** 生きている侵攻の的の近くでだけ生態系防衛が止まる。 */
    @GameTest(template = "gametest_empty7", batch = "td_defense")
    public static void ecosystemDefenseSuppressedNearLiveInvasion(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos focus = s.abs(new BlockPos(3, 2, 3));
        if (s.target(focus) == null) {
            return;
        }
        // The radius is floored to whole blocks. For example, 8.5 gives edge = focus + 8 (must be
        // suppressed) and outside = focus + 9 (must not be).
        int r = (int) Math.floor(DesignData.td().defenseSuppressRadius());
        BlockPos edge = focus.offset(r, 0, 0);
        BlockPos outside = focus.offset(r + 1, 0, 0);
        // Before any invasion starts, even the target itself must not suppress defense.
        if (TdEvents.suppressesEcosystemDefense(s.level, focus)) {
            s.fail("\u4fb5\u653b\u304c\u7121\u3044\u306e\u306b\u751f\u614b\u7cfb\u9632\u885b\u3092\u6b62\u3081\u3066\u3044\u308b");
            return;
        }
        if (!s.start(focus, 0.0)) {
            return;
        }
        if (!TdEvents.suppressesEcosystemDefense(s.level, focus)) {
            s.fail("\u4fb5\u653b\u4e2d\u306e\u30bf\u30fc\u30b2\u30c3\u30c8\u306e\u4e0a\u3067\u751f\u614b\u7cfb\u9632\u885b\u3092\u6b62\u3081\u3066\u3044\u306a\u3044");
            return;
        }
        if (!TdEvents.suppressesEcosystemDefense(s.level, edge)) {
            s.fail("\u30bf\u30fc\u30b2\u30c3\u30c8\u304b\u3089\u3061\u3087\u3046\u3069 " + r
                    + " \u30d6\u30ed\u30c3\u30af\u3067\u751f\u614b\u7cfb\u9632\u885b\u3092\u6b62\u3081\u3066\u3044\u306a\u3044");
            return;
        }
        if (TdEvents.suppressesEcosystemDefense(s.level, outside)) {
            s.fail("\u30bf\u30fc\u30b2\u30c3\u30c8\u304b\u3089 " + (r + 1)
                    + " \u30d6\u30ed\u30c3\u30af(\u7bc4\u56f2\u306e\u5916)\u3067\u3082\u751f\u614b\u7cfb\u9632\u885b\u3092\u6b62\u3081\u3066\u3044\u308b");
            return;
        }
        // After a forced stop, suppression must lift at the focus again.
        TdTicker.forceStop(s.server);
        if (TdEvents.suppressesEcosystemDefense(s.level, focus)) {
            s.fail("\u4fb5\u653b\u304c\u7d42\u308f\u3063\u3066\u3082\u751f\u614b\u7cfb\u9632\u885b\u3092\u6b62\u3081\u305f\u307e\u307e");
            return;
        }
        s.pass();
    }
}
