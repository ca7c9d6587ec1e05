package com.veltera.overgrownvegetation.gametest;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;
import com.veltera.overgrownvegetation.td.TdSiege;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * タワーディフェンスの攻城の GameTest。
 * template: gametest_empty7
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {

    // ---- 真上の塊 ----

    /**
     * 2 段下に沈んだターゲットへ掘る塊を選ぶ: 真上の塊、真上が岩盤なら横の列の塊、
     * 足元 1 段の塊には何も出さない。
     */
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void coverScanDigsDownToSunkenTarget(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<BlockPos> placed = new ArrayList<>();
        BlockState stone = Blocks.STONE.defaultBlockState();
        try {
            // (0-4, 2, 2-4) に石の床。
            for (int x = 0; x <= 4; x++) {
                for (int z = 2; z <= 4; z++) {
                    BlockPos p = helper.absolutePos(new BlockPos(x, 2, z));
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.setBlock(p, stone, 2);
                    placed.add(p);
                }
            }
            // 1) ターゲットの真上の石を掘る。
            Vec3 feet = helper.absoluteVec(new Vec3(0.5, 3.0, 3.5));
            BlockPos sunken = helper.absolutePos(new BlockPos(3, 1, 3));
            // The sunken target is passed as both position arguments. Only case 4 passes null for
            // the last one.
            BlockPos found = TdSiege.scanCover(level, feet, sunken, sunken);
            // equals is called on the expected position, so a null result from scanCover fails the
            // test instead of throwing.
            if (!helper.absolutePos(new BlockPos(3, 2, 3)).equals(found)) {
                helper.fail("2 段下のターゲットの真上の塊が " + rel(helper, found) + "(3, 2, 3 のはず)");
                return;
            }
            // 2) 真上がチェストでも、その塊を掘る。
            level.setBlock(helper.absolutePos(new BlockPos(3, 2, 3)),
                    Blocks.CHEST.defaultBlockState(), 2);
            found = TdSiege.scanCover(level, feet, sunken, sunken);
            if (!helper.absolutePos(new BlockPos(3, 2, 3)).equals(found)) {
                helper.fail(
                        "真上がチェストのとき、掘る塊が " + rel(helper, found) + "(チェストの 3, 2, 3 のはず)");
                return;
            }
            // 3) 真上が岩盤なら横の列の塊へ。
            level.setBlock(helper.absolutePos(new BlockPos(3, 2, 3)),
                    Blocks.BEDROCK.defaultBlockState(), 2);
            found = TdSiege.scanCover(level, feet, sunken, sunken);
            if (!helper.absolutePos(new BlockPos(2, 2, 3)).equals(found)) {
                helper.fail("真上が岩盤のとき、横の列の塊が " + rel(helper, found) + "(2, 2, 3 のはず)");
                return;
            }
            // 4) 足元 1 段の塊(furthest なし)には何も出さない = null。
            found = TdSiege.scanCover(level, feet, helper.absolutePos(new BlockPos(3, 2, 3)), null);
            if (found != null) {
                helper.fail("足元の 1 段の塊に掘る列を出した: " + rel(helper, found));
                return;
            }
            helper.succeed();
        } finally {
            // Every position changed in the cases above is in placed, including the chest and
            // bedrock at (3, 2, 3). This clears them on pass, fail or exception.
            BlockState air = Blocks.AIR.defaultBlockState();
            for (BlockPos p : placed) level.setBlock(p, air, 2);
        }
    }

    /** ガラス板の向こうの灯り・ターゲットの下の灯りに対して壊す塊を選ぶ。 */
    @GameTest(template = "gametest_empty7", batch = "td_lamp", timeoutTicks = 100)
    public static void lampBehindGlassAndUnderTargetIsHandled(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // create can return null. That fails the test before anything is placed.
        Mob arbora = ModEntities.ARBORA.get().create(level);
        if (arbora == null) {
            helper.fail("アルボラを作れない");
            return;
        }
        Vec3 at = helper.absoluteVec(new Vec3(0.5, 2.0, 3.5));
        arbora.moveTo(at.x, at.y, at.z, 0, 0);
        // With no AI, the arbora stays at the spot the checks measure from.
        arbora.setNoAi(true);
        level.addFreshEntity(arbora);

        BlockPos target = helper.absolutePos(new BlockPos(6, 2, 3));
        BlockPos lampBehindGlass = helper.absolutePos(new BlockPos(4, 2, 3));
        BlockPos paneLow = helper.absolutePos(new BlockPos(2, 2, 3));   // ガラス板の列
        BlockPos paneHigh = helper.absolutePos(new BlockPos(2, 3, 3));
        BlockPos lampUnder = helper.absolutePos(new BlockPos(6, 1, 3));
        BlockState lamp = ModBlocks.REPELLENT_LAMP.get().defaultBlockState();
        // This is read before anything is placed, so clean-up restores whatever stood under the
        // target rather than air.
        BlockState floor = level.getBlockState(lampUnder);

        // try/finally cannot reach into the delayed callbacks, so each exit path of both callbacks
        // runs this itself before failing or succeeding.
        Runnable cleanUp = () -> {
            BlockState air = Blocks.AIR.defaultBlockState();
            level.setBlock(lampBehindGlass, air, Block.UPDATE_ALL);
            level.setBlock(paneLow, air, Block.UPDATE_ALL);
            level.setBlock(paneHigh, air, Block.UPDATE_ALL);
            level.setBlock(target, air, Block.UPDATE_ALL);
            level.setBlock(lampUnder, floor, Block.UPDATE_ALL);
            if (!arbora.isRemoved()) arbora.discard();
        };

        // ガラス板の向こうに灯り → ガラス板を割る(灯り本体ではない)。
        level.setBlock(paneLow, Blocks.GLASS_PANE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(paneHigh, Blocks.GLASS_PANE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lampBehindGlass, lamp, Block.UPDATE_ALL);
        helper.runAfterDelay(3, () -> {
            BlockPos found = TdSiege.lampBreachFor(arbora, target, 1, 2);
            if (!paneLow.equals(found)) {
                cleanUp.run();
                helper.fail("ガラス板の向こうの灯りで選んだ塊が " + rel(helper, found)
                        + "(ガラス板 2, 2, 3 のはず)");
                return;
            }
            // 次はターゲットの下に灯り: ガラス板と灯りを消し、標的を据える。
            level.setBlock(lampBehindGlass, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(paneLow, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(paneHigh, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(lampUnder, lamp, Block.UPDATE_ALL);
            level.setBlock(target, ModBlocks.TARGET_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
            helper.runAfterDelay(3, () -> {
                BlockPos under = TdSiege.lampBreachFor(arbora, target, 1, 2);
                // This runs before the check, so the pass and fail paths both leave the area
                // cleared.
                cleanUp.run();
                if (!lampUnder.equals(under)) {
                    helper.fail("ターゲットの下の灯りで選んだ塊が "
                            + rel(helper, under) + "(灯り 6, 1, 3 のはず)");
                    return;
                }
                helper.succeed();
            });
        });
    }

    /** 床の下に閉じ込めたターゲットを、群れが 1300 tick のうちに真上から削る。 */
    @GameTest(template = "gametest_empty7", batch = "td_roof", timeoutTicks = 1400)
    public static void encasedTargetIsStruckFromTheRoof(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockState stone = Blocks.STONE.defaultBlockState();
        // y 3 に 7×7 の石の床を張る。
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                s.put(s.abs(new BlockPos(x, 3, z)), stone);
            }
        }
        // 床の下の中央にターゲットを据える。
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        TargetBlockEntity be = s.target(target);
        if (be == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);

        // 攻め手の群れ: 床の上にアルボラ 2 体。
        String eventId = s.eventId();
        UUID id = UUID.randomUUID();
        // Both members share one UUID, as indices 0 and 1 of 2, so they form one swarm. setAlive
        // below matches that count of 2.
        s.member(ModEntities.ARBORA.get(), new Vec3(1.5, 4.0, 3.5), id, 0, 2, eventId, false);
        s.member(ModEntities.ARBORA.get(), new Vec3(0.5, 4.0, 1.5), id, 1, 2, eventId, false);
        TdTestAccess.setAlive(s.server, 2);
        Swarm swarm = SwarmManager.get(s.level, id);
        if (swarm == null) {
            s.fail("TD の攻め手の群れが湧かせた時点で登録されていない");
            return;
        }
        swarm.setTestBounds(helper.getBounds());

        float max = be.maxHp();
        helper.onEachTick(() -> {
            if (s.done) return;
            // The 0.001 margin allows for float rounding. Any real loss of HP passes.
            if (be.hp() < max - 0.001F) {
                s.pass();                    // 真上から目印が削れはじめた
                return;
            }
            // 1300 leaves 100 ticks before the 1400 tick timeout, so this detailed message is
            // reported instead of a bare timeout.
            if (helper.getTick() >= 1300) {
                Swarm now = SwarmManager.get(s.level, id);
                // (3, 3, 3) is the floor block directly above the target. Anything other than
                // stone there is reported as opened.
                boolean keyOpen = !s.level.getBlockState(s.abs(new BlockPos(3, 3, 3))).is(Blocks.STONE);
                s.fail("床の下のターゲットを 1300 tick のうちに削らない: 真上の塊 "
                        + (keyOpen ? "崩れた" : "残っている") + " / 群れ "
                        + (now == null ? "なし"
                        : now.mode() + " / 壊す壁 " + rel(helper, now.breachPos())
                                + " / 先導役 " + (now.vanguard() == null ? "なし"
                                        : helper.relativeVec(now.vanguard().position()))
                                + " / " + now.debugState()
                                + " / " + TdTestAccess.siegeDebug(s.level, id)));
            }
        });
    }

    // ---- 縦穴 ----

    /**
     * 穴の縁からの手の届き: 真上が塞がった 2 段下の塊には届かず、真上が空けば届いて
     * 「着いた」の高さにも入る。3 段下には届かない。
     */
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void openTopLetsRimReachTarget(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Mob arbora = ModEntities.ARBORA.get().create(level);
        if (arbora == null) {
            helper.fail("アルボラを作れない");
            return;
        }
        Vec3 at = helper.absoluteVec(new Vec3(4.5, 4.0, 3.5));
        arbora.moveTo(at.x, at.y, at.z, 0, 0);
        arbora.setNoAi(true);
        level.addFreshEntity(arbora);
        BlockPos below = helper.absolutePos(new BlockPos(3, 2, 3));
        BlockPos above = helper.absolutePos(new BlockPos(3, 3, 3));
        level.setBlock(above, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        try {
            // With the block above closed, both checks must be false. Either one being true fails.
            if (Swarm.canReachBlock(arbora, below) || Swarm.withinBlockReachHeight(arbora, below, 0)) {
                helper.fail("真上が塞がった 2 段下の塊に手が届く");
                return;
            }
            level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            if (!Swarm.canReachBlock(arbora, below)) {
                helper.fail("真上が空いた 2 段下の塊に、穴の縁から手が届かない");
                return;
            }
            if (!Swarm.withinBlockReachHeight(arbora, below, 0)) {
                helper.fail("真上が空いた 2 段下の塊が「着いた」の高さに入らない");
                return;
            }
            // The feet are at y 4 and this block is at y 1, three below. Reach from the rim must
            // stop at two.
            BlockPos deeper = helper.absolutePos(new BlockPos(3, 1, 3));   // 3 段下
            if (Swarm.canReachBlock(arbora, deeper)) {
                helper.fail("3 段下の塊にまで手が届く");
                return;
            }
            helper.succeed();
        } finally {
            // This also runs when the first check fails, the one path that leaves the stone in
            // place.
            level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            arbora.discard();
        }
    }

    /**
     * 縦穴は 3 × 3: 最初の段は真上の (3, 3, 3) を先頭に 9 マス、まわりの列の岩盤は飛ばす。
     * 要の列が岩盤なら横へずれた縦穴になる。
     */
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void swarmShaftIsThreeWide(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<BlockPos> placed = new ArrayList<>();
        BlockState stone = Blocks.STONE.defaultBlockState();
        // y 3 に 7×7 の石の床。
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                BlockPos p = helper.absolutePos(new BlockPos(x, 3, z));
                level.setBlock(p, stone, Block.UPDATE_CLIENTS);
                placed.add(p);
            }
        }
        try {
            Vec3 feet = helper.absoluteVec(new Vec3(0.5, 4.0, 3.5));
            BlockPos goal = helper.absolutePos(new BlockPos(3, 2, 3));
            List<BlockPos> cells = TdTestAccess.shaftHole(level, feet, goal, goal, 3);
            // The size check runs first, so get(0) is only reached on a list of 9.
            if (cells.size() != 9 || !cells.get(0).equals(helper.absolutePos(new BlockPos(3, 3, 3)))) {
                helper.fail("3 × 3 の縦穴の最初の段が " + cells.size()
                        + " マス・先頭 "
                        + (cells.isEmpty() ? "なし" : rel(helper, cells.get(0)))
                        + "(9 マス・先頭 3, 3, 3 のはず)");
                return;
            }
            for (BlockPos c : cells) {
                BlockPos r = toRelative(helper, c);
                if (r.getY() != 3 || r.getX() < 2 || r.getX() > 4 || r.getZ() < 2 || r.getZ() > 4) {
                    helper.fail("縦穴の最初の段の外のマス " + r.toShortString());
                    return;
                }
            }
            // まわりの列の岩盤は飛ばす。
            level.setBlock(helper.absolutePos(new BlockPos(2, 3, 2)),
                    Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            cells = TdTestAccess.shaftHole(level, feet, goal, goal, 3);
            // 9 cells minus the bedrock at (2, 3, 2) gives 8.
            if (cells.size() != 8) {
                helper.fail("まわりの列の岩盤を飛ばした縦穴が " + cells.size() + " マス(8 のはず)");
                return;
            }
            // 要の列が岩盤 → 横の縦穴。
            level.setBlock(helper.absolutePos(new BlockPos(2, 3, 2)), stone, Block.UPDATE_CLIENTS);
            // (3, 3, 3) and (2, 3, 2) are both in placed, so the finally block clears this bedrock
            // too.
            level.setBlock(helper.absolutePos(new BlockPos(3, 3, 3)),
                    Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            cells = TdTestAccess.shaftHole(level, feet, goal, goal, 3);
            if (cells.size() != 9 || !cells.get(0).equals(helper.absolutePos(new BlockPos(2, 3, 3)))) {
                helper.fail("要の列が岩盤のときの横の縦穴が " + cells.size()
                        + " マス・先頭 "
                        + (cells.isEmpty() ? "なし" : rel(helper, cells.get(0)))
                        + "(9 マス・先頭 2, 3, 3 のはず)");
                return;
            }
            for (BlockPos c : cells) {
                BlockPos r = toRelative(helper, c);
                if (r.getX() > 2 || r.getZ() < 2 || r.getZ() > 4) {
                    helper.fail("横の縦穴の外のマス " + r.toShortString()
                            + "(x = 0〜2、z = 2〜4 のはず)");
                    return;
                }
            }
            helper.succeed();
        } finally {
            for (BlockPos p : placed) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    // ---- 橋 ----

    /**
     * 橋の計画: 高さ 2 の崖には坂の足場を架け、崩す塊は出さない。
     * 1 列の薄い壁と平らな床には橋を架けない。
     */
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void bridgePlanRampsUpCliffButNotWall(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<BlockPos> placed = new ArrayList<>();
        BlockState stone = Blocks.STONE.defaultBlockState();
        // The cliff fills x 5 to 6 and y 2 to 3, so from feet at y 2 its top stands at y 4, two
        // blocks up.
        for (int x = 5; x <= 6; x++) {
            for (int y = 2; y <= 3; y++) {
                for (int z = 0; z <= 6; z++) {
                    BlockPos p = helper.absolutePos(new BlockPos(x, y, z));
                    level.setBlock(p, stone, Block.UPDATE_CLIENTS);
                    placed.add(p);
                }
            }
        }
        try {
            // 高さ 2 の崖(足 y2/頂上 y4)→ 4 マスの足場で渡る。
            BlockPos feet = helper.absolutePos(new BlockPos(1, 2, 3));
            BlockPos goal = helper.absolutePos(new BlockPos(6, 4, 3));
            List<BlockPos> deck = TdTestAccess.bridgeSteps(level, feet, goal, 4, 1, 5, 2, 3,
                    true, arena(helper));
            // This is the same plan with the flag false. For a cliff the test expects an empty
            // list here, so nothing is torn down.
            List<BlockPos> clear = TdTestAccess.bridgeSteps(level, feet, goal, 4, 1, 5, 2, 3,
                    false, arena(helper));
            List<BlockPos> want = new ArrayList<>();
            // The expected deck is the column at x 4, just in front of the cliff face at x 5, for
            // z 2 to 5.
            for (int z = 2; z <= 5; z++) want.add(helper.absolutePos(new BlockPos(4, 2, z)));
            // null is checked first because null is what the later cases expect when no bridge is
            // planned.
            if (deck == null || clear == null || deck.size() != 4 || !deck.containsAll(want)
                    || !clear.isEmpty()) {
                helper.fail("高さ 2 の崖の坂の足場が " + describeCells(helper, deck)
                        + " / 崩す塊 " + describeCells(helper, clear)
                        + "(足場は (4, 2, 2〜5) の 4 マス、崩す塊は無しのはず)");
                return;
            }
            // x = 6 を消して 1 列の薄い壁にする — 橋は架けない。
            for (int y = 2; y <= 3; y++) {
                for (int z = 0; z <= 6; z++) {
                    level.setBlock(helper.absolutePos(new BlockPos(6, y, z)),
                            Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            if (TdTestAccess.bridgeSteps(level, feet, goal, 4, 1, 5, 2, 3, true,
                    arena(helper)) != null) {
                helper.fail("1 列の薄い壁(拠点の壁)に橋を架けた(壁は壊して入るはず)");
                return;
            }
            // x = 5 も消して平らな床にする — 橋は架けない。
            for (int y = 2; y <= 3; y++) {
                for (int z = 0; z <= 6; z++) {
                    level.setBlock(helper.absolutePos(new BlockPos(5, y, z)),
                            Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            if (TdTestAccess.bridgeSteps(level, feet, goal, 4, 1, 5, 2, 3, true,
                    arena(helper)) != null) {
                helper.fail("平らな床に橋を架けた");
                return;
            }
            helper.succeed();
        } finally {
            // Cells already cleared by the cases above are in placed too. Setting them to air
            // again changes nothing.
            for (BlockPos p : placed) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }
}
