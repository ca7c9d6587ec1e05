package com.veltera.overgrownvegetation.gametest;

import com.google.gson.Gson;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;
import com.veltera.overgrownvegetation.td.TdEvents;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {
    private static final String TEMPLATE = "gametest_empty7";
    private static final String BATCH = "td";
    private static final float EPS = 0.001F;
    private static final double BIOMASS_EPS = 1e-06;
    private static final int TWO_BOOKKEEPINGS = 45;
    private static final int SKY_Y = 40;
    private static final int FAR_PROBE = 16;
    private static final int BURST_DRAIN_TICKS = 30;

    @EventBusSubscriber(modid = "overgrown_vegetation", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            // Registering the class lets its @GameTest methods be discovered.
            event.register(TdGameTests.class);
        }

        private Registration() {}
    }

    // ===========================================================
    // design/td.json が同梱されていて TdTable.DEFAULT と同じ中身であること。
    // ===========================================================
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void bundledJsonMatchesDefault(GameTestHelper helper) {
        TdTable bundled = null;
        String error = null;
        // The leading slash makes this an absolute classpath path. try-with-resources closes the
        // stream on every exit.
        try (InputStream in = TdGameTests.class.getResourceAsStream("/overgrown_vegetation/design/td.json")) {
            if (in == null) {
                error = "design/td.json が同梱されていない";
            } else {
                bundled = TdTable.fromJson(new Gson().fromJson(
                        new InputStreamReader(in, StandardCharsets.UTF_8), TdTable.Json.class));
            }
        } catch (Exception e) {
            error = "design/td.json が読めない: " + e;
        }
        // A null result with no exception, as Gson gives for empty input, is reported as an empty
        // file.
        if (error != null || bundled == null) {
            helper.fail(error != null ? error : "design/td.json が空");
            return;
        }
        // Both tables are compared through describe() so a mismatch prints both sides in full.
        String json = bundled.describe();
        String javaDefault = TdTable.DEFAULT.describe();
        if (!json.equals(javaDefault)) {
            helper.fail("td.json が Java の既定値と違う\njson: " + json + "\njava: " + javaDefault);
            return;
        }
        helper.succeed();
    }

    // ===========================================================
    // 破壊点探索: 列の走査で、最初に壊せる段の石を選ぶ。
    // ===========================================================
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void breachScanPicksFirstBreakableWall(GameTestHelper helper) {
        WallScan scan = new WallScan(helper, new Vec3(0.5, 2.0, 3.5), new BlockPos(6, 2, 3));
        BlockState stone   = Blocks.STONE.defaultBlockState();
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        try {
            scan.expect("何も無い線", 1, 2, null);
            scan.put(3, 2, 3, stone); scan.put(3, 3, 3, stone);
            scan.expect("石の壁 2 段", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();

            scan.put(3, 2, 3, Blocks.CHEST.defaultBlockState()); scan.put(3, 3, 3, stone);
            scan.expect("チェストの上に石(チェストから壊す)", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();
            scan.put(3, 2, 3, Blocks.BARREL.defaultBlockState()); scan.put(3, 3, 3, stone);
            scan.expect("樽の上に石(樽から壊す)", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();

            scan.put(3, 2, 3, ModBlocks.TARGET_BLOCK.get().defaultBlockState());
            scan.put(3, 3, 3, stone);
            // A spare target block not tied to the invasion is broken like any other block.
            scan.expect("予備のターゲットブロック(侵攻のものでない)の上に石", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();

            scan.put(3, 2, 3, Blocks.ENCHANTING_TABLE.defaultBlockState()); scan.put(3, 3, 3, stone);
            scan.expect("エンチャント台(中身を持たないブロックエンティティ)の上に石", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();

            // 線の上が岩盤なら横の列の石を選び、断面が全部岩盤なら何も選ばない
            scan.put(3, 2, 3, bedrock); scan.put(3, 3, 3, bedrock); scan.put(3, 2, 5, stone);
            // Even with width 1, bedrock on the line moves the pick to a stone two columns over.
            // With a free line, the side stone at 145 is ignored.
            scan.expect("線の上は岩盤、2 列横に石", 1, 2, new BlockPos(3, 2, 5));
            scan.clear();
            for (int z = 1; z <= 5; z++) {
                scan.put(3, 2, z, bedrock); scan.put(3, 3, z, bedrock);
            }
            scan.put(4, 2, 3, stone); scan.put(4, 3, 3, stone);
            scan.expect("断面が全部岩盤(奥の石には届かない)", 1, 2, null);
            scan.clear();

            scan.put(2, 2, 3, Blocks.WATER.defaultBlockState()); scan.put(3, 2, 3, stone); scan.put(3, 3, 3, stone);
            scan.expect("下の段の石が水に面している", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();
            scan.put(2, 2, 3, Blocks.LAVA.defaultBlockState()); scan.put(3, 2, 3, stone); scan.put(3, 3, 3, stone);
            // Next to lava the pick moves up to the upper stone. Next to water it stays on the
            // lower one.
            scan.expect("下の段の石が溶岩に面している", 1, 2, new BlockPos(3, 3, 3));
            scan.clear();

            scan.put(3, 2, 3, stone);
            // A one-block step with free space above is not a wall.
            scan.expect("1 段の段差(上は空き)", 1, 2, null);
            scan.clear();

            // 高さ1のブロックは壁ではない。
            scan.put(3, 2, 3, Blocks.WHITE_CARPET.defaultBlockState());
            scan.expect("カーペット", 1, 2, null);
            scan.clear();

            // 包絡の幅が 1 なら線の横の石は拾わず、幅 3 なら拾う。
            scan.put(3, 2, 2, stone); scan.put(3, 3, 2, stone);
            scan.expect("線の横の石(包絡の幅 1)", 1, 2, null);
            scan.expect("線の横の石(包絡の幅 3)", 3, 2, new BlockPos(3, 2, 2));
            scan.clear();
            helper.succeed();
        } finally {
            // Every case clears its blocks, and this final clear also runs on failure, so no case
            // sees another's blocks.
            scan.clear();
        }
    }

    // 前衛のアルボラが攻城でターゲットを削り、最初に削れた量がアルボラ 1 回ぶんであること。
    @GameTest(template = TEMPLATE, batch = "td_strike", timeoutTicks = 400)
    public static void frontMemberStrikeDamagesTarget(GameTestHelper helper) {
        TdStage stage = new TdStage(helper);
        BlockPos t = stage.abs(new BlockPos(3, 2, 3));
        TargetBlockEntity be = stage.target(t);
        if (be == null || !stage.start(t, 0.0)) {
            return;
        }

        TdTicker.setIgnorePlayersForTests(true);
        String eventId = stage.eventId();
        UUID swarmId = UUID.randomUUID();
        Mob arbora = stage.member(ModEntities.ARBORA.get(), new Vec3(1.5, 2, 3.5), swarmId, 0, 3, eventId, false);
        stage.member(ModEntities.SPOROPHYLL.get(), new Vec3(5.5, 2, 1.5), swarmId, 1, 3, eventId, false);
        stage.member(ModEntities.PHYLLOSENS.get(), new Vec3(5.5, 2, 5.5), swarmId, 2, 3, eventId, false);
        // The alive count matches the three members spawned with a total of 3.
        TdTestAccess.setAlive(stage.server, 3);

        Swarm swarm = SwarmManager.get(stage.level, swarmId);
        if (swarm == null) {
            stage.fail("TD の攻め手の群れが湧かせた時点で登録されていない"); return;
        }
        swarm.setTestBounds(helper.getBounds());
        if (!t.equals(swarm.targetBlock()) || swarm.mode() != Swarm.Mode.SIEGE) {
            stage.fail("侵攻の印の付いた群れが攻城にならない: " + swarm.mode() + " / 塊 " + swarm.targetBlock());
            return;
        }
        float max = be.maxHp();
        // A full start means max minus hp counts only damage done in this test.
        if (be.hp() < max - EPS) {
            stage.fail("侵攻の始まりに耐久が満タンでない: " + be.hp() + " / " + max);
            return;
        }

        // This is a one-element array so the tick lambda can overwrite the saved amount.
        final float[] observedOne = { frontDamage(arbora, DesignData.td()) };
        helper.onEachTick(() -> {
            // onEachTick keeps firing after pass or fail, so later ticks must not report a second
            // result.
            if (stage.done) {
                return; // 成否が決まった後の tick は何もしない
            }
            float lost = max - be.hp();
            float livePerThwack = frontDamage(arbora, DesignData.td());
            if (lost > EPS) {
                // A first hit passes if it matches either this tick's per-hit amount or the one
                // saved on the previous tick, because frontDamage is recomputed every tick and the
                // hit may have landed before the current value was taken.
                if (Math.abs(lost - livePerThwack) > EPS && Math.abs(lost - observedOne[0]) > EPS) {
                    stage.fail("最初に削れた量が " + lost + "(アルボラ 1 回ぶん " + observedOne[0]
                            + " か " + livePerThwack + " のはず。前衛以外も叩いている?)");
                    return;
                }
                stage.pass();
                return;
            }
            // This is updated only while no damage has been seen, so on the tick the loss first
            // appears it still holds the previous tick's amount.
            observedOne[0] = livePerThwack; // 直前の tick の 1 回ぶんも比較の基準に残す
            // The deadline of 360 ticks sits below the 400-tick timeout, so the test fails with
            // the swarm state attached instead of a bare timeout.
            if (helper.getTick() >= 360L) {
                Swarm s = SwarmManager.get(stage.level, swarmId);
                stage.fail("前衛のアルボラが 360 tick のうちにターゲットを削らない: 群れ "
                        + (s == null ? "なし" : s.mode() + " / 塊 " + s.targetBlock()
                        + " / 先導役 " + (s.vanguard() == arbora) + " / 輪の位置 " + s.blockEngageSlot(arbora))
                        + " / アルボラ " + helper.relativeVec(arbora.position())
                        + " / 一時停止 " + TdEvents.isPaused(stage.level));
            }
        });
    }

    // ===========================================================
    // 打撃量が役割に従うこと。一時停止中も攻城の一撃は削り、
    // 群れの名指した塊以外は削らない。
    // ===========================================================
    @GameTest(template = TEMPLATE, batch = "td_roles", timeoutTicks = 40)
    public static void strikeAmountFollowsRole(GameTestHelper helper) {
        TdStage stage = new TdStage(helper);
        BlockPos t = stage.abs(new BlockPos(3, 2, 3));
        TargetBlockEntity be = stage.target(t);
        if (be == null || !stage.start(t, 0.0)) { return; }

        String eventId = stage.eventId();
        UUID swarmId = UUID.randomUUID();
        Mob arbora       = stage.member(ModEntities.ARBORA.get(),              new Vec3(0.5, 2, 0.5), swarmId, 0, 4, eventId, true);
        Mob shielder     = stage.member(ModEntities.OVERGROWN_SHIELDER.get(),  new Vec3(5.5, 2, 0.5), swarmId, 1, 4, eventId, true);
        Mob sporophyll   = stage.member(ModEntities.SPOROPHYLL.get(),          new Vec3(0.5, 2, 5.5), swarmId, 2, 4, eventId, true);
        Mob phyllosens   = stage.member(ModEntities.PHYLLOSENS.get(),          new Vec3(5.5, 2, 5.5), swarmId, 3, 4, eventId, true);
        // 攻城で削らないはずの二体
        Mob velophyll    = stage.mob(ModEntities.VELOPHYLL.get(),              new Vec3(3.5, 5, 0.5), true, null, null);
        Mob grownSkeleton = stage.mob(EntityType.HUSK,      new Vec3(0.5, 2, 3.5), true, null, null);

        Swarm s = SwarmManager.get(stage.level, swarmId);
        if (s == null || !t.equals(s.targetBlock())) {
            stage.fail("TD の攻め手の群れが登録されない・攻城にならない: " + (s == null ? "なし" : s.targetBlock())); return;
        }
        TdTable td = DesignData.td();

        expectStrike(stage, be, s, t, arbora,         frontDamage(arbora, td),      "アルボラ(前衛)");
        expectStrike(stage, be, s, t, shielder,       frontDamage(shielder, td),    "スカトゥリウム(前衛)");
        expectStrike(stage, be, s, t, sporophyll,     td.siegeDamageSupport(),      "スポロフィル(支援)");
        expectStrike(stage, be, s, t, phyllosens,     td.siegeDamageRangedScout(),  "フィロセンス(斥候)");
        expectStrike(stage, be, s, t, velophyll,      0f,                            "ヴェロフィル(空)");
        expectStrike(stage, be, s, t, grownSkeleton,  0f,                            "ハスク(群れに入らない)");

        // 一時停止中でも攻城の一撃は前衛 1 回ぶん削る
        float before = be.hp();
        TdTestAccess.setPausedSince(stage.server, stage.level.getGameTime());
        boolean pausedHit = TdTestAccess.strike(arbora, s, t, false);
        boolean paused = TdEvents.isPaused(stage.level);
        // The pause is cleared with -1 before any check, so an early failure cannot leave the
        // level paused. isPaused is read while the pause is still set.
        TdTestAccess.setPausedSince(stage.server, -1L);
        float pausedDelta = before - be.hp();
        if (!paused) {
            stage.fail("一時停止の時刻を入れたのに TdEvents.isPaused が false"); return;
        }
        if (!pausedHit || Math.abs(pausedDelta - frontDamage(arbora, td)) > EPS) {
            stage.fail("増援の一時停止中にアルボラの一撃が " + pausedDelta
                    + " しか削らない(攻城は一時停止を見ないはず。当てた: " + pausedHit + ")"); return;
        }

        // ターゲットでない座標も、群れが別の塊を名指している間のターゲットも削れない
        before = be.hp();
        BlockPos other = t.offset(0, 0, 2);
        // An exact comparison is used here because no damage at all is expected, and the strike
        // must also report a miss.
        if (TdTestAccess.strike(arbora, s, other, false) || be.hp() != before) {
            stage.fail("ターゲットでない座標を叩いて削れた"); return;
        }
        // Naming another block for the swarm and restoring it straight after shows that the
        // swarm's named block, not the struck position, decides whether damage is dealt.
        s.setSiege(other);
        boolean wrongHit = TdTestAccess.strike(arbora, s, t, false);
        s.setSiege(t);
        if (wrongHit || be.hp() != before) {
            stage.fail("群れの塊が今の侵攻のターゲットでないのに削れた"); return;
        }
        stage.pass();
    }
}
