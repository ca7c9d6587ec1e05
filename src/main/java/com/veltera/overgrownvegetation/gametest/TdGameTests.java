/*
 * Exercises the mod's tower-defense invasion as GameTests that the nested Registration listener
 * hands to the framework. Most tests first build a TdStage. The stage snapshots the invasion
 * ledger, spore devices, world biomass and design table, and restores them when it cleans up.
 * These tests then start an invasion through TdTicker.forceStart, spawn tagged attackers or
 * virtual swarms, and poll each tick until a pass condition or a tick deadline. The other tests
 * call TdTestAccess, TdSiege, Swarm or the spawn-geometry helpers directly and decide on the same
 * tick. A TdStage must exist before the test changes the world, and its pass and fail clean up
 * only once, guarded by the done flag.
 */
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import com.veltera.overgrownvegetation.ecosystem.EcosystemData;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.td.TargetBlock;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdTargets;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import com.veltera.overgrownvegetation.raid.EventMobs;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import org.jetbrains.annotations.Nullable;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.td.TdAssaultGoal;
import com.veltera.overgrownvegetation.worldgen.GiantTreeFeature;
import com.veltera.overgrownvegetation.worldgen.GiantTreeGrowthQueue;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import com.veltera.overgrownvegetation.entity.WaterLedgeHop;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.swarm.SwarmTable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import com.veltera.overgrownvegetation.td.TdHostiles;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.AABB;
import com.veltera.overgrownvegetation.network.TdHordePayload;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Arrays;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.td.TdDirection;
import com.veltera.overgrownvegetation.td.TdSight;
import com.veltera.overgrownvegetation.entity.AbstractOvergrownInvaderEntity;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmSpawner;
import com.veltera.overgrownvegetation.td.HordeFormation;
import com.veltera.overgrownvegetation.td.TdSiege;
import net.minecraft.world.level.block.Block;
import com.veltera.overgrownvegetation.td.TargetStorage;
import com.veltera.overgrownvegetation.td.TdBridges;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.swarm.SwarmMembership;
import java.util.Objects;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ExperienceOrb;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;

/**
 * Registers the tests under the mod's namespace. Template prefixing is turned off, so a template
 * name such as gametest_empty7 is used exactly as written and is not prefixed with the class name.
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {
    private static final String TEMPLATE = "gametest_empty7";
    private static final String BATCH = "td";
    /**
     * Tolerance for float comparisons of target hit points and strike amounts. A loss counts only
     * once it goes past this value, so rounding noise is not mistaken for a hit.
     */
    private static final float EPS = 0.001F;
    private static final double BIOMASS_EPS = 1e-06;
    /**
     * Tick allowance for the invasion's bookkeeping to run twice. The opening-wave and air-swarm
     * tests wait this long before they give up.
     */
    private static final int TWO_BOOKKEEPINGS = 45;
    private static final int SKY_Y = 40;
    private static final int FAR_PROBE = 16;
    private static final int BURST_DRAIN_TICKS = 30;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(TdGameTests.class);
        }

        private Registration() {}
    }

    // ===========================================================
    // design/td.json が同梱されていて TdTable.DEFAULT と同じ中身であること。
    // ===========================================================
    @GameTest(template = TEMPLATE, batch = BATCH)
    public static void bundledJsonMatchesDefault(GameTestHelper helper) {
        // Reads the bundled design/td.json from the classpath and parses it into TdTable.Json with
        // Gson, then into a TdTable. It compares the table's describe() text with TdTable.DEFAULT.
        // A missing resource, a read or parse exception, and a null table each fail with a message
        // of their own. Try-with-resources closes the stream in all three cases.
        TdTable bundled = null;
        String error = null;
        try (InputStream in = TdGameTests.class.getResourceAsStream("/overgrown_vegetation/design/td.json")) {
            if (in == null) {
                error = "design/td.json が同梱されていない";
            } else {
                // The reader names UTF-8 explicitly, so the file decodes the same way whatever the
                // platform's default charset is.
                bundled = TdTable.fromJson(new Gson().fromJson(
                        new InputStreamReader(in, StandardCharsets.UTF_8), TdTable.Json.class));
            }
        } catch (Exception e) {
            error = "design/td.json が読めない: " + e;
        }
        // The fallback message covers a parse that produced no table without throwing anything.
        if (error != null || bundled == null) {
            helper.fail(error != null ? error : "design/td.json が空");
            return;
        }
        // Comparing describe() text rather than the objects lets the failure print both sides in
        // full. It also means a field that describe() leaves out is not checked here.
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
        // Each expect call scans from the feet point (0.5, 2, 3.5) toward the target (6, 2, 3),
        // using the given envelope width and a height of 2. It compares the chosen block, in
        // template coordinates, with the expected block or null. clear() between cases turns every
        // placed block back to air, so one case's wall cannot leak into the next. helper.fail
        // throws, so the first mismatch ends the test, and the finally block still clears the
        // blocks.
        WallScan scan = new WallScan(helper, new Vec3(0.5, 2.0, 3.5), new BlockPos(6, 2, 3));
        BlockState stone   = Blocks.STONE.defaultBlockState();
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        try {
            // With nothing on the line, the scan must return null.
            scan.expect("何も無い線", 1, 2, null);
            scan.put(3, 2, 3, stone); scan.put(3, 3, 3, stone);
            // A two-high stone wall across the line must be attacked at its lower block, (3, 2,
            // 3).
            scan.expect("石の壁 2 段", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();

            // Block entities in the lower slot are chosen the same way as stone. The chest, the
            // barrel, a spare target block that is not tied to the invasion, and an enchanting
            // table must each give (3, 2, 3).
            scan.put(3, 2, 3, Blocks.CHEST.defaultBlockState()); scan.put(3, 3, 3, stone);
            scan.expect("チェストの上に石(チェストから壊す)", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();
            scan.put(3, 2, 3, Blocks.BARREL.defaultBlockState()); scan.put(3, 3, 3, stone);
            scan.expect("樽の上に石(樽から壊す)", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();

            scan.put(3, 2, 3, ModBlocks.TARGET_BLOCK.get().defaultBlockState());
            scan.put(3, 3, 3, stone);
            scan.expect("予備のターゲットブロック(侵攻のものでない)の上に石", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();

            scan.put(3, 2, 3, Blocks.ENCHANTING_TABLE.defaultBlockState()); scan.put(3, 3, 3, stone);
            scan.expect("エンチャント台(中身を持たないブロックエンティティ)の上に石", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();

            // 線の上が岩盤なら横の列の石を選び、断面が全部岩盤なら何も選ばない
            scan.put(3, 2, 3, bedrock); scan.put(3, 3, 3, bedrock); scan.put(3, 2, 5, stone);
            scan.expect("線の上は岩盤、2 列横に石", 1, 2, new BlockPos(3, 2, 5));
            scan.clear();
            // Bedrock fills both rows across z = 1 to 5 at x = 3, closing the whole cross-section.
            // The stone one column further on at x = 4 is therefore out of reach, and the result
            // must be null.
            for (int z = 1; z <= 5; z++) {
                scan.put(3, 2, z, bedrock); scan.put(3, 3, z, bedrock);
            }
            scan.put(4, 2, 3, stone); scan.put(4, 3, 3, stone);
            scan.expect("断面が全部岩盤(奥の石には届かない)", 1, 2, null);
            scan.clear();

            // With water beside the lower stone, the choice stays on the lower block. With lava
            // there it moves up to (3, 3, 3). The two cases differ only in the fluid at (2, 2, 3).
            scan.put(2, 2, 3, Blocks.WATER.defaultBlockState()); scan.put(3, 2, 3, stone); scan.put(3, 3, 3, stone);
            scan.expect("下の段の石が水に面している", 1, 2, new BlockPos(3, 2, 3));
            scan.clear();
            scan.put(2, 2, 3, Blocks.LAVA.defaultBlockState()); scan.put(3, 2, 3, stone); scan.put(3, 3, 3, stone);
            scan.expect("下の段の石が溶岩に面している", 1, 2, new BlockPos(3, 3, 3));
            scan.clear();

            // A single stone with open air above it is treated as a step rather than a wall, so a
            // scan of height 2 must find nothing.
            scan.put(3, 2, 3, stone);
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
            // Runs even when a case throws. After a normal clear the placed list is already empty,
            // so this second call then does nothing.
            scan.clear();
        }
    }

    // 前衛のアルボラが攻城でターゲットを削り、最初に削れた量がアルボラ 1 回ぶんであること。
    @GameTest(template = TEMPLATE, batch = "td_strike", timeoutTicks = 400)
    public static void frontMemberStrikeDamagesTarget(GameTestHelper helper) {
        // Spawns a three-member TD swarm with AI turned on around the target at (3, 2, 3). It
        // checks that the swarm registered in SIEGE mode aimed at that block. It then waits up to
        // 360 ticks for the first loss of hit points, which must equal one arbora hit.
        TdStage stage = new TdStage(helper);
        BlockPos t = stage.abs(new BlockPos(3, 2, 3));
        TargetBlockEntity be = stage.target(t);
        if (be == null || !stage.start(t, 0.0)) {
            return;
        }

        // Switched on here. The stage constructor and cleanUp both set it back to false.
        TdTicker.setIgnorePlayersForTests(true);
        String eventId = stage.eventId();
        UUID swarmId = UUID.randomUUID();
        Mob arbora = stage.member(ModEntities.ARBORA.get(), new Vec3(1.5, 2, 3.5), swarmId, 0, 3, eventId, false);
        stage.member(ModEntities.SPOROPHYLL.get(), new Vec3(5.5, 2, 1.5), swarmId, 1, 3, eventId, false);
        stage.member(ModEntities.PHYLLOSENS.get(), new Vec3(5.5, 2, 5.5), swarmId, 2, 3, eventId, false);
        // Sets the event's alive count by hand to match the three members spawned above.
        TdTestAccess.setAlive(stage.server, 3);

        Swarm swarm = SwarmManager.get(stage.level, swarmId);
        if (swarm == null) {
            stage.fail("TD の攻め手の群れが湧かせた時点で登録されていない"); return;
        }
        // Gives the swarm the test's bounds. The wall, gap, pedestal, climber, bridge and roof
        // tests do the same for their swarms.
        swarm.setTestBounds(helper.getBounds());
        if (!t.equals(swarm.targetBlock()) || swarm.mode() != Swarm.Mode.SIEGE) {
            stage.fail("侵攻の印の付いた群れが攻城にならない: " + swarm.mode() + " / 塊 " + swarm.targetBlock());
            return;
        }
        float max = be.maxHp();
        if (be.hp() < max - EPS) {
            stage.fail("侵攻の始まりに耐久が満タンでない: " + be.hp() + " / " + max);
            return;
        }

        // A one-element array lets the tick lambda update the captured value. It starts as one
        // arbora hit measured before any tick has run.
        final float[] observedOne = { frontDamage(arbora, DesignData.td()) };
        helper.onEachTick(() -> {
            if (stage.done) {
                return; // 成否が決まった後の tick は何もしない
            }
            float lost = max - be.hp();
            float livePerThwack = frontDamage(arbora, DesignData.td());
            if (lost > EPS) {
                // If the first loss matches neither this tick's single hit nor the previous
                // tick's, then more than one blow landed before the check, or some member other
                // than the front arbora struck.
                if (Math.abs(lost - livePerThwack) > EPS && Math.abs(lost - observedOne[0]) > EPS) {
                    stage.fail("最初に削れた量が " + lost + "(アルボラ 1 回ぶん " + observedOne[0]
                            + " か " + livePerThwack + " のはず。前衛以外も叩いている?)");
                    return;
                }
                stage.pass();
                return;
            }
            observedOne[0] = livePerThwack; // 直前の tick の 1 回ぶんも比較の基準に残す
            // The 360-tick limit sits below the 400-tick timeout. That way the test reports a
            // diagnostic message (swarm mode, vanguard, engage slot, arbora position and pause
            // state) instead of a bare timeout.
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
        // Every mob is spawned with AI off, and strikes are driven directly through
        // TdTestAccess.strike, so movement and timing play no part. Four swarm members must each
        // deal their role's amount, and a lone velophyll and a husk must deal zero. A strike
        // during a pause must still remove one front hit. Strikes at a non-target position, or
        // while the swarm names another block, must change nothing.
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
        // Neither of these two mobs gets a swarm membership or the invasion tag.
        Mob husk         = stage.mob(EntityType.HUSK,      new Vec3(0.5, 2, 3.5), true, null, null);

        Swarm s = SwarmManager.get(stage.level, swarmId);
        if (s == null || !t.equals(s.targetBlock())) {
            stage.fail("TD の攻め手の群れが登録されない・攻城にならない: " + (s == null ? "なし" : s.targetBlock())); return;
        }
        // The per-role amounts come from the live design table, so the test follows whatever
        // values that table holds.
        TdTable td = DesignData.td();

        // Each call fails the test at the first mismatch. helper.fail throws, so the calls after a
        // failing one do not run.
        expectStrike(stage, be, s, t, arbora,         frontDamage(arbora, td),      "アルボラ(前衛)");
        expectStrike(stage, be, s, t, shielder,       frontDamage(shielder, td),    "スカトゥリウム(前衛)");
        expectStrike(stage, be, s, t, sporophyll,     td.siegeDamageSupport(),      "スポロフィル(支援)");
        expectStrike(stage, be, s, t, phyllosens,     td.siegeDamageRangedScout(),  "フィロセンス(斥候)");
        expectStrike(stage, be, s, t, velophyll,      0f,                            "ヴェロフィル(空)");
        expectStrike(stage, be, s, t, husk,           0f,                            "ハスク(群れに入らない)");

        // 一時停止中でも攻城の一撃は前衛 1 回ぶん削る
        float before = be.hp();
        // Sets the pause start to the current game time, strikes, and reads isPaused while the
        // pause is still set. It then writes -1 to clear the pause before any check can fail.
        TdTestAccess.setPausedSince(stage.server, stage.level.getGameTime());
        boolean pausedHit = TdTestAccess.strike(arbora, s, t, false);
        boolean paused = TdEvents.isPaused(stage.level);
        TdTestAccess.setPausedSince(stage.server, -1L);
        float pausedDelta = before - be.hp();
        if (!paused) {
            stage.fail("一時停止の時刻を入れたのに TdEvents.isPaused が false"); return;
        }
        // The paused strike must report a hit and also remove exactly one front hit. isPaused is
        // checked first, so a pause that never took effect is reported as that and not as a wrong
        // amount.
        if (!pausedHit || Math.abs(pausedDelta - frontDamage(arbora, td)) > EPS) {
            stage.fail("増援の一時停止中にアルボラの一撃が " + pausedDelta
                    + " しか削らない(攻城は一時停止を見ないはず。当てた: " + pausedHit + ")"); return;
        }

        // ターゲットでない座標も、群れが別の塊を名指している間のターゲットも削れない
        before = be.hp();
        // Two blocks along +z from the target there is no target block, so a strike there must
        // neither report a hit nor change the hit points.
        BlockPos other = t.offset(0, 0, 2);
        if (TdTestAccess.strike(arbora, s, other, false) || be.hp() != before) {
            stage.fail("ターゲットでない座標を叩いて削れた"); return;
        }
        // The swarm points at the other position for one strike only and is pointed back at t
        // straight afterwards, so the final pass sees the swarm as it was.
        s.setSiege(other);
        boolean wrongHit = TdTestAccess.strike(arbora, s, t, false);
        s.setSiege(t);
        if (wrongHit || be.hp() != before) {
            stage.fail("群れの塊が今の侵攻のターゲットでないのに削れた"); return;
        }
        stage.pass();
    }

    /**
     * Scene for the defeat and removal tests: a target floating at template height 40, one stone
     * probe directly below it and another 16 blocks along +x. A probe that is no longer stone
     * counts as reached by the defeat corruption.
     */
    private record SkyBase(TdStage s, BlockPos target, BlockPos nearProbe, BlockPos farProbe) {

        /**
         * 空中に浮いたターゲットと、その真下・16 ブロック先に石を置いた足場を作る。
         */
        static SkyBase build(TdStage s) {
            BlockPos target = s.abs(new BlockPos(3, 40, 3));
            BlockPos near = target.below();
            BlockPos far = target.offset(16, 0, 0);
            // The target and the far probe can lie in different chunks. Both are force-loaded
            // through the stage, which releases them during cleanup.
            s.forceChunk(target);
            s.forceChunk(far); // 石を置く前に両方のチャンクを読み込んでおく
            BlockState stone = Blocks.STONE.defaultBlockState();
            s.put(near, stone);
            s.put(far, stone);
            // Air is written above the far probe through put, which also records that position for
            // cleanup.
            s.put(far.above(), Blocks.AIR.defaultBlockState());
            return new SkyBase(s, target, near, far);
        }

        /**
         * The probe is compared with plain stone, so any replacement of the probe block reads as
         * swept, whether the new block is corrupted or not.
         */
        boolean nearIsStone() {
            return s.level.getBlockState(nearProbe).is(Blocks.STONE);
        }

        boolean farIsStone() {
            return s.level.getBlockState(farProbe).is(Blocks.STONE);
        }
    }

    /**
     * ターゲットを壊して負けると、ターゲットが消え、予算と仮想の群れの分が世界へ払い戻され、
     * 汚染がその tick ではなく少し遅れて真下と 16 ブロック先まで広がる。
     */
    @GameTest(template = "gametest_empty7", batch = "td_defeat", timeoutTicks = 200)
    public static void defeatRemovesTargetRefundsAndBursts(GameTestHelper helper) {
        // Seeds 500 world biomass, starts with a null budget, and requires the event to have taken
        // all of it as a refundable budget. After a seven-arbora virtual swarm is added, one blow
        // larger than the remaining hit points must end the invasion in DEFEAT. The defeat must
        // remove the target and its ledger entry, clear the defeating mark, and return 500 plus
        // seven arbora costs to the world. The far probe must still be stone on that same tick.
        TdStage s = new TdStage(helper);
        SkyBase base = SkyBase.build(s);
        TargetBlockEntity be = s.target(base.target);
        if (be == null) {
            return;
        }
        EcosystemData eco = EcosystemData.get(s.server);
        eco.setBiomass(500.0);

        if (!s.start(base.target, null)) {
            return;
        }
        TdData.Event ev = TdData.get(s.server).active();
        // A null budget is what makes start move the world's biomass into the event. The check
        // requires a refundable event, a budget of 500 and a world holding 0 afterwards.
        if (ev == null || !ev.refundable()
                || Math.abs(ev.budget() - 500.0) > 1e-6
                || Math.abs(eco.biomass()) > 1e-6) {
            s.fail("侵攻の始まりに世界のバイオマス 500 を全部予算へ移していない: "
                    + describe(ev) + " / 世界 " + eco.biomass());
            return;
        }

        // 遠くに仮想の群れを置いてから、一撃で耐久を 0 にする
        TdTestAccess.addVirtualSwarm(s.server, Vec3.atCenterOf(base.target).add(150, 0, 0),
                ModEntities.ARBORA.get(), 7, 0.0);
        // The swarm 150 blocks along +x moves at speed 0.0, so it does not advance before the
        // blow, and its cost is part of the expected refund. The baseline is read after the swarm
        // is added, so the refund measures only what the defeat returns.
        double beforeRefund = eco.biomass();
        // hp + 1 overshoots the remaining hit points, so a float remainder cannot keep the target
        // alive. damage must return true for the blow that destroys the target.
        boolean destroyedFully = be.damage(be.hp() + 1.0F, null);

        TdData data = TdData.get(s.server);
        if (!destroyedFully) {
            s.fail("耐久を 0 にした一撃が true を返さない");
            return;
        }
        if (data.live() != null || data.lastOutcome() != TdData.Outcome.DEFEAT) {
            s.fail("負けにならない: " + describe(data.live()) + " / 結果 " + data.lastOutcome());
            return;
        }
        if (s.level.getBlockState(base.target).getBlock() instanceof TargetBlock
                || TdTargets.get(s.level, base.target) != null) {
            s.fail("負けたのにターゲットブロックが残っている: "
                    + s.level.getBlockState(base.target));
            return;
        }
        if (TdEvents.isDefeating(s.level, base.target)) {
            s.fail("「負けの処理中」の印が残っている");
            return;
        }
        // 予算の全額と仮想の群れの分が世界へ戻る
        double refund = eco.biomass() - beforeRefund;
        // For example, with an arbora cost of 3, the world must gain 500 + 7 × 3 = 521.
        double expectedRefund = 500.0 + arboraCost(7);
        if (Math.abs(refund - expectedRefund) > 1e-6) {
            s.fail("負けの払い戻しが " + refund + "(予算 500"
                    + " + 仮想の群れ アルボラ 7 体 × " + arboraCost(1) + " = " + expectedRefund
                    + " のはず。撤去の中止と二重に返していないか)");
            return;
        }
        // The far probe must still be stone on the defeat tick. This shows the corruption is not
        // placed all at once.
        if (!base.farIsStone()) {
            s.fail("16 ブロック先まで負けたその tick に汚染された(小さな球を積まずに一度に作っている)");
            return;
        }

        // 30 tick 以降に真下と 16 ブロック先の両方が汚染されていれば合格
        long began = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            // Elapsed ticks are counted from the defeat tick, not from the start of the test.
            long t = helper.getTick() - began;
            boolean nearSwept = !base.nearIsStone();
            boolean farSwept = !base.farIsStone();
            // Passing needs both probes swept and at least 30 ticks since the defeat. If the sweep
            // finishes earlier, the pass comes at tick 30.
            if (nearSwept && farSwept && t >= 30) {
                s.pass();
                return;
            }
            // After 120 ticks the failure reports each probe, whether the far probe's chunk is
            // loaded, the corruption inhibition there, and the configured defeat radius. The
            // 120-tick limit leaves room under the 200-tick timeout.
            if (t > 120) {
                s.fail("負けの汚染が噴き出さない: 真下 " + (nearSwept ? "汚染" : "石のまま")
                        + " / 16 先 " + (farSwept ? "汚染" : "石のまま")
                        + "(読み込み " + s.level.isLoaded(base.farProbe) + " / 阻害率 "
                        + SporeDeviceData.inhibitionAt(s.level, base.farProbe,
                                SporeDeviceData.Inhibit.CORRUPTION) + " / 半径 "
                        + DesignData.td().defeatCorruptionRadius() + ")");
            }
        });
    }

    /**
     * 予告中・侵攻中のターゲットはサバイバルのプレイヤーが掘れない。
     * 予告中に無くなると取りやめ、侵攻中に無くなると負けになる。
     */
    @GameTest(template = "gametest_empty7", batch = "td_removed", timeoutTicks = 100)
    public static void liveTargetCannotBeMinedAndRemovalIsDefeat(GameTestHelper helper) {
        // Uses a survival mock player to read destroy progress, where 0 means the block cannot be
        // mined. The target must be unmineable while warned and mineable after a forced stop.
        // Removing it during the warning must cancel the event with no change to biomass. Removing
        // it during the invasion must cause a DEFEAT that refunds 200 plus five arbora costs,
        // empties the ledger and the defeating mark, and corrupts the near probe within 30 ticks.
        TdStage s = new TdStage(helper);
        SkyBase base = SkyBase.build(s);
        if (s.target(base.target) == null) {
            return;
        }
        Player miner = helper.makeMockPlayer(GameType.SURVIVAL);
        EcosystemData eco = EcosystemData.get(s.server);
        eco.setBiomass(200.0);
        TdTestAccess.startWarning(s.level, base.target);
        if (s.level.getBlockState(base.target).getDestroyProgress(miner, s.level, base.target) != 0.0F) {
            s.fail("予告中のターゲットをサバイバルのプレイヤーが掘れる");
            return;
        }
        TdTicker.forceStop(s.server);
        // Written as !(progress > 0), so a NaN progress also fails.
        if (!(s.level.getBlockState(base.target).getDestroyProgress(miner, s.level, base.target) > 0.0F)) {
            s.fail("予告を止めたのにターゲットが掘れないまま");
            return;
        }

        // 予告中に無くなると取りやめ
        TdTestAccess.startWarning(s.level, base.target);
        // Flag 3 sends the change to clients and notifies neighbours, as an ordinary block removal
        // would. The event has to react to the block disappearing this way.
        s.level.setBlock(base.target, Blocks.AIR.defaultBlockState(), 3);
        TdData data = TdData.get(s.server);
        if (data.live() != null || data.lastOutcome() != TdData.Outcome.CANCELLED) {
            s.fail("予告中にターゲットが無くなったのに取りやめにならない: "
                    + describe(data.live()) + " / 結果 " + data.lastOutcome());
            return;
        }
        if (Math.abs(eco.biomass() - 200.0) > 1e-6) {
            s.fail("予告中の取りやめで世界のバイオマスが変わった: " + eco.biomass());
            return;
        }

        // 侵攻中に無くなると負け
        if (s.target(base.target) == null || !s.start(base.target, null)) {
            return;
        }
        // The target was placed again just above, and the second start with a null budget takes
        // the 200 that the cancelled warning left in the world. This swarm has five arbora.
        TdTestAccess.addVirtualSwarm(s.server, Vec3.atCenterOf(base.target).add(150, 0, 0),
                ModEntities.ARBORA.get(), 5, 0.0);
        if (s.level.getBlockState(base.target).getDestroyProgress(miner, s.level, base.target) != 0.0F) {
            s.fail("侵攻中のターゲットをサバイバルのプレイヤーが掘れる");
            return;
        }
        // Biomass is read after the virtual swarm is added, so the difference is only the defeat
        // refund.
        double before = eco.biomass();
        s.level.setBlock(base.target, Blocks.AIR.defaultBlockState(), 3);
        data = TdData.get(s.server);
        if (data.live() != null || data.lastOutcome() != TdData.Outcome.DEFEAT) {
            s.fail("侵攻中にターゲットが無くなったのに負けにならない: "
                    + describe(data.live()) + " / 結果 " + data.lastOutcome());
            return;
        }
        double refund = eco.biomass() - before;
        double expected = 200.0 + arboraCost(5);
        if (Math.abs(refund - expected) > 1e-6) {
            s.fail("負けの払い戻しが " + refund
                    + "(予算 200 + 仮想の群れ アルボラ 5 体 × "
                    + arboraCost(1) + " = " + expected + " のはず)");
            return;
        }
        if (TdTargets.get(s.level, base.target) != null || TdEvents.isDefeating(s.level, base.target)) {
            s.fail("無くなったターゲットが台帳に残っている・「負けの処理中」の印が残っている");
            return;
        }
        // Waits 30 ticks and then requires the near probe to be gone. Unlike the defeat test, this
        // checks only once, and only the probe directly below.
        helper.runAfterDelay(30L, () -> {
            if (base.nearIsStone()) {
                s.fail("侵攻中にターゲットが無くなった(負け)のに汚染が噴き出さない");
                return;
            }
            s.pass();
        });
    }

    /**
     * 予算が境目以上・仮想の群れ・生きている敵のどれかが残っている間は勝ちにならず、
     * すべて無くなったときだけ勝ちになり、予算の端数を世界へ返す。
     */
    @GameTest(template = "gametest_empty7", batch = "td_victory", timeoutTicks = 400)
    public static void victoryOnlyWhenBudgetVirtualAndAliveAreGone(GameTestHelper helper) {
        // Works through four stages, each 45 ticks long, with the automatic swarm schedule pushed
        // to Long.MAX_VALUE. The stages are: budget exactly at the cheapest swarm cost; a lower
        // budget plus a virtual swarm; no virtual swarm but two attackers alive; and nothing left.
        // The invasion must stay live through the first three stages and end in VICTORY during the
        // last, giving the budget's left-over to the world.
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null) {
            return;
        }
        EcosystemData eco = EcosystemData.get(s.server);
        eco.setBiomass(0.0);
        if (!s.start(target, null)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        TdTestAccess.setNextSwarmTick(s.server, Long.MAX_VALUE);
        // border is the cheapest swarm cost, and leftover is half a unit below it. For example, a
        // border of 12 gives a left-over of 11.5, which must not buy a swarm.
        double border = TdTestAccess.cheapest(s.level);
        double leftover = border - 0.5;
        TdTicker.setBudget(s.server, border);
        String[] names = {"予算 = 境目 " + border + "・仮想なし・生きている 0",
                "予算 " + leftover + "・仮想の群れ 1 つ・生きている 0",
                "予算 " + leftover + "・仮想なし・生きている 2",
                "予算 " + leftover + "・仮想なし・生きている 0"};
        // Single-element arrays hold the stage index and the previous tick's biomass, so the
        // lambda can update them.
        int[] stage = {0};
        double[] last = {eco.biomass()};
        long begin = helper.getTick();
        // 45 tick ごとに次の段階へ進め、最後の段階でだけ勝ちを待つ
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            long t = helper.getTick() - begin;
            TdData data = TdData.get(s.server);
            TdData.Event live = data.live();
            double now = eco.biomass();
            // During stages 0 to 2, any end of the invasion fails the test. The stage changes
            // happen at t = 45, 90 and 135.
            if (stage[0] < 3) {
                if (live == null) {
                    s.fail("「" + names[stage[0]] + "」で侵攻が終わった(" + data.lastOutcome() + ")");
                    return;
                }
                if (t >= 45L * (stage[0] + 1)) {
                    stage[0]++;
                    switch (stage[0]) {
                        case 1: {
                            // Stage 1 puts the budget below the border, but a three-arbora virtual
                            // swarm 150 blocks out still holds the invasion open.
                            TdTicker.setBudget(s.server, leftover);
                            TdTestAccess.addVirtualSwarm(s.server, Vec3.atCenterOf(target).add(150, 0, 0),
                                    ModEntities.ARBORA.get(), 3, 0.0);
                            break;
                        }
                        case 2:
                            // Stage 2 removes the virtual swarm and counts two attackers alive
                            // instead.
                            TdTestAccess.clearVirtual(s.server);
                            TdTestAccess.setAlive(s.server, 2);
                            break;
                        default:
                            // Stage 3 leaves nothing. From the next tick on, the else branch waits
                            // for the invasion to end.
                            TdTestAccess.setAlive(s.server, 0);
                            break;
                    }
                }
            } else {
                if (live == null) {
                    if (data.lastOutcome() != TdData.Outcome.VICTORY) {
                        s.fail("「" + names[3] + "」で勝ち以外の終わり方: " + data.lastOutcome());
                        return;
                    }
                    // last holds the previous tick's biomass, so the refund is only the change on
                    // the tick the event ended, and it must equal the left-over.
                    double refund = now - last[0];
                    if (Math.abs(refund - leftover) > 1e-6) {
                        s.fail("勝ったときに予算の端数 " + leftover + " を世界へ返していない: " + refund);
                        return;
                    }
                    s.pass();
                    return;
                }
                // Victory must come within 60 ticks of stage 3, which began at t = 135.
                if (t > 195L) {
                    s.fail("「" + names[3] + "」なのに勝ちにならない: " + describe(live));
                    return;
                }
            }
            // Updated on every tick the invasion is live, so the refund comparison never spans
            // more than one tick.
            last[0] = now;
        });
    }

    /**
     * 予算が境目未満では群れを買えず、ちょうど境目なら群れを買える。
     */
    @GameTest(template = "gametest_empty7", batch = "td_border", timeoutTicks = 40)
    public static void budgetAtTheBorderStillBuysASwarm(GameTestHelper helper) {
        // Sets the budget half a unit below the cheapest swarm and tries 64 purchases, none of
        // which may succeed. It then sets the budget exactly to the border and allows up to 64
        // tries for a single success. The retries allow for a purchase that is rolled and can miss
        // on any one try.
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) {
            return;
        }
        // The automatic schedule is pushed out of reach, so only the direct buyVirtualSwarm calls
        // spend the budget.
        TdTestAccess.setNextSwarmTick(s.server, Long.MAX_VALUE);
        double border = TdTestAccess.cheapest(s.level);
        TdTicker.setBudget(s.server, border - 0.5);
        for (int i = 0; i < 64; i++) {
            if (TdTestAccess.buyVirtualSwarm(s.level)) {
                s.fail("予算が境目 " + border + " 未満(" + (border - 0.5)
                        + ")なのに群れを買えた: " + describe(TdData.get(s.server).active()));
                return;
            }
        }
        TdTicker.setBudget(s.server, border);
        boolean bought = false;
        for (int i = 0; i < 64 && !bought; i++) {
            bought = TdTestAccess.buyVirtualSwarm(s.level);
        }
        TdData.Event e = TdData.get(s.server).active();
        if (!bought || e == null) {
            s.fail("予算がちょうど境目 " + border
                    + " なのに 64 回振っても 1 群れも買えない(端数が残ったまま侵攻が終わらない): "
                    + describe(e));
            return;
        }
        double spent = border - e.budget();
        // Passes when a virtual swarm now exists, the amount spent is above zero and no more than
        // the border plus 1e-6, and the budget left is below the border. The negated comparisons
        // also reject a NaN amount spent.
        if (e.virtualSize() > 0 && !(spent <= 0.0) && !(spent > border + 1e-6) && !(e.budget() >= border)) {
            s.pass();
            return;
        }
        s.fail("買った群れの額がおかしい: 使った " + spent + " / 残りの予算 " + e.budget()
                + "(境目 " + border + ")/ " + describe(e));
    }



    /**
     * 残りの総量は頭数ではなくコストで動くことを確かめる。仮想の群れを足しても実体になっても残りは変わらず、
     * 攻め手を 1 体消すと 1 体ぶんのコストだけ減り、ボスバーの名前と長さにもそれが出る。予算を一番安い群れの
     * コスト未満にすると出てきていない分が消え、攻め手を全部消すと侵攻は勝ちで終わる。
     */
    @GameTest(template = "gametest_empty7", batch = "td_biomass", timeoutTicks = 400)
    public static void remainingBiomassFollowsCostsNotHeads(GameTestHelper helper) {
        // Starts with a total of 1000 and a budget of 500, then adds a three-arbora virtual swarm
        // next to the arena. It tracks three figures from biomassLeft: the total left, the part
        // not yet out, and the part fighting. Every step is expressed in costs. For an arbora cost
        // c, the start is 500 + 3c left, all of it not yet out.
        var s = new TdStage(helper);
        var target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null) return;
        // 開始時の総量を 1000 にして始める。
        if (!s.start(target, 1000.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        // 次の群れの出現を止め、帳簿を動かすのはこのテストの操作だけにする。
        TdTestAccess.setNextSwarmTick(s.server, Long.MAX_VALUE);
        // The budget is replaced after the start, while initialTotal keeps the 1000 the event
        // started with. The boss-bar length below is measured against that 1000.
        double initial = 500.0;
        TdTicker.setBudget(s.server, initial);
        String id = s.eventId();
        double arbora = arboraCost(1);
        double cheapest = TdTestAccess.cheapest(s.level);
        // アルボラ 3 体の仮想の群れをそばに足す。
        int swarm = 3;
        TdTestAccess.addVirtualSwarm(s.server, helper.absoluteVec(new Vec3(6.5, 2, 6.5)),
                ModEntities.ARBORA.get(), swarm, 0);
        // Right after the swarm is added, the whole swarm counts as not yet out and nothing is
        // fighting.
        if (!expectLeft(s, "仮想の群れを足した直後", initial + swarm * arbora, initial + swarm * arbora, 0)) return;

        // stage, total, coming and since are arrays, so the tick lambda keeps their values from
        // one tick to the next.
        int[] stage = { 0 };
        double[] total = { initial + swarm * arbora }; // 期待する残りの総量
        double[] coming = { 0 };      // 期待するまだ出てきていない分
        long[] since = { helper.getTick() };
        helper.onEachTick(() -> {
            if (s.done) return;
            long t = helper.getTick() - since[0];
            var data = TdData.get(s.server);
            var e = data.active();
            if (e == null) {
                if (stage[0] < 3) {
                    s.fail("段階 " + stage[0] + " で侵攻が終わった(" + data.lastOutcome() + ")");
                } else if (data.lastOutcome() != TdData.Outcome.VICTORY) {
                    s.fail("全部消したのに勝ち以外の終わり方: " + data.lastOutcome());
                } else {
                    s.pass();
                }
                return;
            }
            switch (stage[0]) {
                case 0 -> {
                    // 仮想の群れが実体になるのを待つ。
                    if (!e.virtualSwarms().isEmpty()) {
                        if (t > 90) s.fail("そばの仮想の群れが実体にならない: " + describe(e));
                        return;
                    }
                    // 実体になっても残りの総量は変わらない。
                    int alive = e.alive();
                    // Once some arbora have materialized, the not-yet-out part is the budget plus
                    // the rest of the swarm. With c = 4 and two alive, that is 500 + 1 × 4 = 504,
                    // and 2 × 4 = 8 is fighting.
                    coming[0] = initial + (swarm - alive) * arbora;
                    if (alive <= 0) { s.fail("実体になったのに生きている攻め手が 0: " + describe(e)); return; }
                    if (!expectLeft(s, "実体になった(" + alive + " 体)", total[0], coming[0], alive * arbora)) return;
                    var arboras = tdArbora(s, id);
                    if (arboras.isEmpty()) { s.fail("実体になったアルボラが見つからない: " + describe(e)); return; }
                    // Discarding one arbora must lower the total by exactly one arbora cost.
                    arboras.get(0).discard();
                    total[0] -= arbora;
                    stage[0] = 1;
                    since[0] = helper.getTick();
                }
                case 1 -> {
                    // 1 体消すと、残りが 1 体ぶんのコストだけ減る。
                    if (!expectLeft(s, "1 体消した", total[0], coming[0], e.alive() * arbora)) return;
                    // ボスバーの名前にも同じ残りが出ること。
                    var vi = TdTestAccess.bossBar(s.server);
                    // bossBar returns the bar's name at index 0 and its progress at index 1.
                    // bossArg extracts the first translation argument from the name.
                    String shown = bossArg((Component) vi[0]);
                    // A mismatch is waited out for up to 45 ticks before the test fails.
                    if (!TdTicker.biomassText(total[0]).equals(shown)) {
                        if (t > 45) s.fail("ボスバーの名前の数が " + shown + "(" + TdTicker.biomassText(total[0]) + " のはず): " + vi[0]);
                        return;
                    }
                    // ボスバーの長さは残り ÷ 開始時の総量。
                    float progress = (float) vi[1];
                    // The expected length is the total left divided by the starting total, clamped
                    // to 0..1. For example, 500 + 3 × 4 − 4 = 508 over 1000 gives 0.508.
                    float expected = Mth.clamp((float) (total[0] / e.initialTotal()), 0.0F, 1.0F);
                    if (Math.abs(progress - expected) > 1.0e-4F || Math.abs(e.initialTotal() - 1000.0) > 1.0e-6) {
                        s.fail("ボスバーの長さが " + progress + "(残り " + total[0] + " ÷ 開始時 "
                                + e.initialTotal() + " = " + expected + " のはず。開始時は 1000 のはず)");
                        return;
                    }
                    // 予算を一番安い群れのコスト未満にする。
                    TdTicker.setBudget(s.server, cheapest - 0.5);
                    // With the budget now below the cheapest swarm, the next stage looks at what
                    // remains.
                    stage[0] = 2;
                    since[0] = helper.getTick();
                }
                case 2 -> {
                    // まだ出てきていない分は 0 になり、残りは戦っている分だけになる。その後、攻め手を全部消す。
                    double alive = e.alive() * arbora;
                    // The not-yet-out part must drop to 0, and the total left must be just the
                    // fighting part.
                    if (!expectLeft(s, "予算を境目未満の端数(" + (cheapest - 0.5) + ")にした", alive, 0, alive)) return;
                    var arboras = tdArbora(s, id);
                    // Every alive attacker must be found in the sweep box, or discarding the ones
                    // found would not empty the invasion.
                    if (arboras.size() != e.alive()) {
                        s.fail("見つかった攻め手 " + arboras.size() + " 体と生きている数が合わない: " + describe(e));
                        return;
                    }
                    for (var a : arboras) a.discard();
                    stage[0] = 3;
                    since[0] = helper.getTick();
                }
                default -> {
                    // 全部消したら残りは 0 になり、侵攻は勝ちで終わるはず。
                    if (e.alive() == 0 && !expectLeft(s, "全部消した", 0, 0, 0)) return;
                    // Once alive reaches 0, all three figures must be 0. The invasion then has 45
                    // ticks to end, and the e == null branch above decides whether the ending is
                    // VICTORY.
                    if (t > 45) s.fail("攻め手を全部消して端数だけ残った侵攻が勝ちにならない: " + describe(e));
                }
            }
        });
    }
    /** 残り・まだ出てきていない分・戦っている分が期待値と合うか確かめ、合わなければ失敗にする。 */
    private static boolean expectLeft(TdStage s, String when, double expected, double committed, double inFlight) {
        // biomassLeft returns the total left at index 0, the part not yet out at index 1 and the
        // fighting part at index 2. Each is compared within 1e-6.
        double[] left = TdTestAccess.biomassLeft(s.level);
        if (Math.abs(left[0] - expected) > 1.0e-6 || Math.abs(left[1] - committed) > 1.0e-6
                || Math.abs(left[2] - inFlight) > 1.0e-6) {
            s.fail(when + ": 残り " + left[0] + "・まだ出てきていない " + left[1] + "・戦っている "
                    + left[2] + "(" + expected + "・" + committed + "・" + inFlight + " のはず)");
            return false;
        }
        return true;
    }

    /** この侵攻の印が付いた生きているアルボラを集め、後片付けのために覚えておく。 */
    private static List<Mob> tdArbora(TdStage s, String eventId) {
        // Searches the sweep box (the test bounds grown by 40), so arbora that wandered off the
        // arena are still found. Adding them to spawned puts them on the cleanup's discard list.
        var found = s.level.getEntitiesOfClass(Mob.class,
                s.attackerSweep(),
                m -> m.isAlive() && m.getType() == ModEntities.ARBORA.get()
                        && EventMobs.has(m, EventMobs.Kind.TD, eventId));
        s.spawned.addAll(found);
        return found;
    }

    /** ボスバーの名前(event.overgrown_vegetation.td.boss)の最初の引数を取り出す。無ければ null。 */
    @Nullable
    private static String bossArg(Component name) {
        // Matches only a translatable name with the boss-bar key and at least one argument.
        // String.valueOf turns that argument into text, so a plain string argument comes back
        // unchanged.
        if (name.getContents() instanceof TranslatableContents tc
                && "event.overgrown_vegetation.td.boss".equals(tc.getKey())
                && tc.getArgs().length > 0) {
            return String.valueOf(tc.getArgs()[0]);
        }
        return null;
    }

    /**
     * 生きている数は、読み込み外れ・ディメンション移動・理由なしの Leave では減らず、
     * 消したり倒したりしたときだけ減ることを確かめる。印の無い個体は数えない。
     */
    @GameTest(template = "gametest_empty7", batch = "td_alive", timeoutTicks = 120)
    public static void aliveCountIgnoresUnloadAndDimensionChange(GameTestHelper helper) {
        // Sets alive to 10 and places five tagged husks plus one untagged husk. Removal for
        // unloading, removal for a dimension change, and a bare Leave must each keep alive at 10
        // while taking the husk out of the loaded table. A Join puts the husk back. Discards lower
        // alive one at a time. A kill lowers alive and raises the killed count once the body is
        // removed.
        var s = new TdStage(helper);
        var target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null) return;
        if (!s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        TdTestAccess.setAlive(s.server, 10);
        String id = s.eventId();
        var unloaded = s.husk(0.5, 0.5, id);    // UNLOADED_TO_CHUNK で外す
        var dimLeft  = s.husk(2.5, 0.5, id);    // CHANGED_DIMENSION で外す
        var missed   = s.husk(4.5, 0.5, id);    // 理由なしの Leave の後で Join させ、それから消す
        var dead     = s.husk(6.5, 0.5, id);    // DISCARDED で消す
        var killed   = s.husk(0.5, 6.5, id);    // 倒す
        var ghost    = s.husk(6.5, 6.5, null);  // 印の無い個体

        // The untagged husk is not counted, so five of the six husks are in the table.
        expectLoaded(s, 5, "印の付いた 5 体を置いた");

        unloaded.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        expectAlive(s, 10, 0, "チャンクごと読み込み外れた(UNLOADED_TO_CHUNK)");
        dimLeft.remove(Entity.RemovalReason.CHANGED_DIMENSION);
        expectAlive(s, 10, 0, "ディメンションを移った(CHANGED_DIMENSION)");
        // 理由なしの Leave を直接送る。
        TdTicker.onLeave(new EntityLeaveLevelEvent(missed, s.level));
        // The handler is called directly with a Leave event, so the husk itself is never removed
        // from the world and can be joined and discarded later.
        expectAlive(s, 10, 0, "区画が見えなくなった(理由なしの Leave)");
        expectLoaded(s, 2, "読み込み外れ・移動・見えなくなった 3 体を表から外した");

        // 読み込み直されたら表へ戻る。
        TdTicker.onJoin(new EntityJoinLevelEvent(missed, s.level, true));
        // The third argument marks the join as loaded from disk, as happens when a chunk is
        // reloaded.
        expectAlive(s, 10, 0, "見えなくなった攻め手が読み込み直された(Join)");
        expectLoaded(s, 3, "読み込み直した攻め手を表へ戻した");

        // Discarding the untagged husk must leave the count alone.
        ghost.discard();
        expectAlive(s, 10, 0, "印の無い個体が消えた");
        missed.discard();
        expectAlive(s, 9, 0, "読み込み直した攻め手を消した(DISCARDED)");
        dead.discard();
        expectAlive(s, 8, 0, "攻め手を消した(DISCARDED)");
        // 倒した個体は消えるまで待ってから数える。
        killed.kill();
        // kill() only starts the death. The entity is removed after its death animation, so the
        // final checks wait until isRemoved is true.
        helper.onEachTick(() -> {
            if (s.done) return;
            if (killed.isRemoved()) {
                expectAlive(s, 7, 1, "攻め手を倒した(20 tick 後に KILLED)");
                expectLoaded(s, 0, "全部いなくなった");
                s.pass();
                return;
            }
            // Compared against the helper's absolute tick, which stays well under the 120-tick
            // timeout.
            if (helper.getTick() >= 80) s.fail("倒したハスクが 80 tick たっても消えない(死んでいる: " + killed.isDeadOrDying() + ")");
        });
    }

    /**
     * 仮想の群れは同時上限を超える間は実体にならず、上限の内側に入ってから実体になって
     * この侵攻のターゲットを攻めることを確かめる。
     */
    @GameTest(template = "gametest_empty7", batch = "td_cap", timeoutTicks = 300)
    public static void virtualSwarmMaterializesOnlyUnderTheCap(GameTestHelper helper) {
        // Caps concurrent attackers at 3 and sets alive to 52, so the two-arbora virtual swarm
        // next to the arena must stay virtual for at least 45 ticks while only the two husks are
        // loaded. One husk is then discarded and alive set to 1. By t = 245 the swarm must
        // materialize, leaving alive at exactly 3, two arbora found and three attackers loaded.
        // Each arbora's swarm must target this invasion's block.
        var s = new TdStage(helper);
        int cap = 3; // 同時に居られる攻め手の上限
        var table = new TdTable.Json();
        table.concurrentCap = cap;
        // Only concurrentCap is set on a fresh TdTable.Json, and every other field stays as the
        // new object holds it. The stage restores the original table during cleanup.
        s.useTable(TdTable.fromJson(table));
        var target = s.abs(new BlockPos(1, 2, 1));
        if (s.target(target) == null) return;
        if (!s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        String id = s.eventId();
        int size = 2;
        var hold = s.husk(0.5, 5.5, id); // 後で消して上限の内側に入れる
        s.husk(2.5, 5.5, id);
        // 生きている数を上限より多くしておく。
        TdTestAccess.setAlive(s.server, 52);
        TdTestAccess.addVirtualSwarm(s.server, helper.absoluteVec(new Vec3(5.5, 2, 5.5)),
                ModEntities.ARBORA.get(), size, 0);
        boolean[] opened = { false };
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) return;
            long t = helper.getTick() - begin;
            var e = TdData.get(s.server).active();
            if (e == null) { s.fail("侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")"); return; }
            if (!opened[0]) {
                // 上限を超えている間は仮想の群れのまま。
                if (e.virtualSize() != size || TdTicker.loadedAttackers(s.level) != 2) {
                    s.fail("上限(" + cap + ")を超えるのに実体化した: " + describe(e)
                            + " / 読み込まれた攻め手 " + TdTicker.loadedAttackers(s.level));
                    return;
                }
                // The virtual-only check above runs on every tick before opening, so a
                // materialization at any tick in the first 45 fails the test.
                if (t < 45) return;
                // 1 体消して生きている数を 1 にし、上限の内側に入れる。
                hold.discard();
                // After the discard one husk remains, and adding the two arriving arbora gives 1 +
                // 2 = 3, exactly the cap.
                TdTestAccess.setAlive(s.server, 1);
                opened[0] = true;
                return;
            }
            // 上限の内側に入ったら仮想の群れが実体になるのを待つ。
            if (!e.virtualSwarms().isEmpty()) {
                if (t > 245) s.fail("上限の内側に入ったのに実体化しない: " + describe(e));
                return;
            }
            // This predicate does not require isAlive, so an arbora that died this tick still
            // counts toward items.
            var items = s.level.getEntitiesOfClass(Mob.class,
                    s.attackerSweep(),
                    m -> m.getType() == ModEntities.ARBORA.get()
                            && EventMobs.has(m, EventMobs.Kind.TD, id));
            s.spawned.addAll(items);
            if (e.alive() != cap) {
                s.fail("実体化したあとの生きている数が " + e.alive() + "(上限ちょうど " + cap + " のはず): " + describe(e));
                return;
            }
            if (items.size() != size || TdTicker.loadedAttackers(s.level) != cap) {
                s.fail("実体になったアルボラが " + items.size() + " 体(" + size
                        + " 体のはず)・読み込まれた表に " + TdTicker.loadedAttackers(s.level) + " 体(ハスク 1 + アルボラ "
                        + size + " = " + cap + " のはず)");
                return;
            }
            // 実体になった群れは、この侵攻のターゲットを攻めていること。
            for (var item : items) {
                Swarm sw = SwarmManager.get(item);
                if (sw == null || !target.equals(sw.targetBlock())) {
                    s.fail("実体になった群れがこの侵攻のターゲットを攻めていない: "
                            + (sw == null ? "群れなし" : sw.mode() + " / 塊 " + sw.targetBlock()));
                    return;
                }
            }
            s.pass();
        });
    }


/**
 * TD（樹木侵略）の GameTest。
 */

	// ---- 到達: 壁を削って裏のターゲットに着く ----

	/**
	 * x=4 に石の壁(z=0..6, y=2..7)を立て、そのすぐ裏(5,2,3)のターゲットをアルボラ 2 体の群れが
	 * 1100 tick のうちに削れるかを見る。削れたときは、壁の中央 3×3 に石が残っていないことも確かめる。
	 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 1200, batch = "td_wall")
	public static void targetBehindWallIsBreached(GameTestHelper helper) {
		// Builds a stone wall 7 wide and 6 high at x = 4, with the target right behind it at (5,
		// 2, 3), and sends a two-arbora swarm with AI from the -x side. The first loss of hit
		// points passes only if the wall's middle 3 × 3 (z 2 to 4, y 2 to 4) holds no stone. If
		// there is still no hit by tick 1100, the failure reports the mode, the breach block, the
		// vanguard and how many wall cells are open.
		TdStage s = new TdStage(helper);
		BlockState wall = Blocks.STONE.defaultBlockState();
		for (int z = 0; z <= 6; z++) {
			for (int y = 2; y <= 7; y++) {
				s.put(s.abs(new BlockPos(4, y, z)), wall);
			}
		}
		BlockPos target = s.abs(new BlockPos(5, 2, 3));
		TargetBlockEntity be = s.target(target);
		if (be == null || !s.start(target, 0.0D)) {
			return;
		}
		TdTicker.setIgnorePlayersForTests(true);

		String eventId = s.eventId();
		UUID id = UUID.randomUUID();
		s.member(ModEntities.ARBORA.get(), new Vec3(2.5D, 2.0D, 3.5D), id, 0, 2, eventId, false);
		s.member(ModEntities.ARBORA.get(), new Vec3(1.5D, 2.0D, 3.5D), id, 1, 2, eventId, false);
		TdTestAccess.setAlive(s.server, 2);
		Swarm serverSwarm = SwarmManager.get(s.level, id);
		if (serverSwarm == null) {
			s.fail("TD の攻め手の群れが湧かせた時点で登録されていない");
			return;
		}
		serverSwarm.setTestBounds(helper.getBounds());
		float max = be.maxHp();

		helper.onEachTick(() -> {
			if (s.done) {
				return;
			}
			if (be.hp() < max - EPS) {
				// ターゲットが削られた: 壁の中央 3×3 に残った石を集める
				StringBuilder left = new StringBuilder();
				for (int z = 2; z <= 4; z++) {
					for (int y = 2; y <= 4; y++) {
						if (s.level.getBlockState(s.abs(new BlockPos(4, y, z))).is(Blocks.STONE)) {
							left.append(" (4, ").append(y).append(", ").append(z).append(')');
						}
					}
				}
				if (!left.isEmpty()) {
					s.fail("アルボラだけの群れの穴が 3 × 3 に満たない(残った石:" + left + ")");
					return;
				}
				s.pass();
				return;
			}
			if (helper.getTick() >= 1100L) {
				Swarm sw = SwarmManager.get(s.level, id);
				int holes = 0;
				for (int z = 0; z <= 6; z++) {
					for (int y = 2; y <= 7; y++) {
						if (!s.level.getBlockState(s.abs(new BlockPos(4, y, z))).is(Blocks.STONE)) {
							holes++;
						}
					}
				}
				s.fail("壁のすぐ裏のターゲットを 1100 tick のうちに削らない: 群れ "
						+ (sw == null ? "なし"
						: sw.mode() + " / 壊す壁 " + sw.breachPos() + " / 先導役 "
								+ (sw.vanguard() == null ? "なし"
								: helper.relativeVec(sw.vanguard().position())))
						+ " / 壁に開いた穴 " + holes);
			}
		});
	}

	// ---- 壁を叩く量と、自分の大きさの穴 ----

	/** x=4 の土の壁に対し、種ごとの壁への 1 回の量と、ファルキムネスが掘る穴の形を直接測る。 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 40, batch = "td_dig_rule")
	public static void wallDamageAndOwnSizeHole(GameTestHelper helper) {
		// Measures with AI off. wallDamage for the arbora must equal its attack damage, for the
		// falcimnes the arbora base attack divided by otherBreakTimeMultiplier, and for the
		// velophyll 0. Then digHole for the falcimnes against the dirt wall must return exactly
		// the 3 × 4 set z 2 to 4, y 2 to 5 at x = 4.
		TdStage s = new TdStage(helper);
		BlockState dirt = Blocks.DIRT.defaultBlockState();
		for (int z = 0; z <= 6; z++) {
			for (int y = 2; y <= 7; y++) {
				s.put(s.abs(new BlockPos(4, y, z)), dirt);
			}
		}
		BlockPos target = s.abs(new BlockPos(6, 2, 3));
		if (s.target(target) == null || !s.start(target, 0.0D)) {
			return;
		}
		String eventId = s.eventId();
		Mob arbora = s.mob(ModEntities.ARBORA.get(), new Vec3(1.5D, 2.0D, 0.5D), true, null, eventId);
		Mob falcimnes = s.mob(ModEntities.FALCIMNES.get(), new Vec3(2.0D, 2.0D, 3.5D), true, null, eventId);
		// refreshDimensions recomputes the falcimnes's bounding box before the hole, which is
		// sized to its body, is planned.
		falcimnes.refreshDimensions();
		Mob velophyll = s.mob(ModEntities.VELOPHYLL.get(), new Vec3(0.5D, 5.0D, 6.0D), true, null, eventId);

		// アルボラは攻撃力そのまま、ファルキムネスはアルボラの基準攻撃力を倍率で割った量、ヴェロフィルは 0
		float arboraHit = TdTestAccess.wallDamage(arbora);
		float falcHit = TdTestAccess.wallDamage(falcimnes);
		// For example, a base attack of 6 and a multiplier of 3 give 2 per hit.
		float expectFalc = (float) (TdTestAccess.arboraBaseAttack() / DesignData.td().otherBreakTimeMultiplier());
		if (Math.abs(arboraHit - (float) arbora.getAttributeValue(Attributes.ATTACK_DAMAGE)) > EPS
				|| Math.abs(falcHit - expectFalc) > EPS
				|| TdTestAccess.wallDamage(velophyll) != 0.0F) {
			s.fail("壁を叩く量: アルボラ " + arboraHit + "(攻撃力 " + arbora.getAttributeValue(Attributes.ATTACK_DAMAGE) + " のはず)・ファルキムネス " + falcHit + "(" + expectFalc + " のはず)・ヴェロフィル " + TdTestAccess.wallDamage(velophyll));
			return;
		}

		// ファルキムネスの穴は壁の z=2..4・y=2..5(3 列 × 4 段)
		Set<BlockPos> want = new HashSet<>();
		for (int z = 2; z <= 4; z++) {
			for (int y = 2; y <= 5; y++) {
				want.add(s.abs(new BlockPos(4, y, z)));
			}
		}
		// Compared as sets, so both the order and any duplicates in the returned list are ignored.
		Set<BlockPos> got = new HashSet<>(TdTestAccess.digHole(falcimnes, target));
		if (!got.equals(want)) {
			s.fail("ファルキムネスの穴が 3 列 × 4 段でない: " + got.stream().map(helper::relativePos).toList());
			return;
		}
		s.pass();
	}

	// ---- 汚染されたブロックは侵攻中に壊れやすい: 設定表の倍率がそのまま叩く回数に出る ----

	/**
	 * 4 種のブロックを並べてファルキムネスに叩かせ、汚染の判定・壊すのに要る量・壊れるまでの回数を確かめる。
	 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 40, batch = "td_rot")
	public static void corruptedBlocksBreakFasterDuringInvasion(GameTestHelper helper) {
		// Lays four blocks: oak planks, overgrown planks, white concrete, and white concrete
		// covered by the overgrown layer. For each block the test checks whether TdTestAccess
		// counts it as corrupted and recomputes the amount needed to break it from hardness and
		// the design table. It then strikes the block with a falcimnes until BROKEN, requiring
		// exactly the predicted number of hits. Mismatches are collected and reported together,
		// and the finally block undoes the cover even on failure.
		TdStage s = new TdStage(helper);
		BlockPos plain = s.abs(new BlockPos(3, 2, 1));
		BlockPos rotten = s.abs(new BlockPos(3, 2, 2));
		BlockPos concrete = s.abs(new BlockPos(3, 2, 4));
		BlockPos mossyConcrete = s.abs(new BlockPos(3, 2, 5));
		s.put(plain, Blocks.OAK_PLANKS.defaultBlockState());
		s.put(rotten, ModBlocks.OVERGROWN_PLANKS.get().defaultBlockState());
		s.put(concrete, Blocks.WHITE_CONCRETE.defaultBlockState());
		s.put(mossyConcrete, Blocks.WHITE_CONCRETE.defaultBlockState());
		OvergrownLayerData.cover(s.level, mossyConcrete);

		try {
			BlockPos target = s.abs(new BlockPos(6, 2, 3));
			if (s.target(target) == null || !s.start(target, 0.0D)) {
				return;
			}
			Mob flail = s.mob(ModEntities.FALCIMNES.get(), new Vec3(1.5D, 2.0D, 3.5D), true, null, s.eventId());
			float dps = TdTestAccess.wallDamage(flail);
			// !(dps > 0) also rejects a NaN amount.
			if (!(dps > 0.0F)) {
				s.fail("ファルキムネスが壁を削らない: " + dps);
				return;
			}

			TdTable td = DesignData.td();
			List<BlockPos> blocks = List.of(plain, rotten, concrete, mossyConcrete);
			List<String> kinds = List.of("オークの板材", "汚染された板材", "白いコンクリート", "苔で覆った白いコンクリート");
			StringBuilder bad = new StringBuilder();
			for (int i = 0; i < blocks.size(); i++) {
				BlockPos at = blocks.get(i);
				boolean isCorrupted = at.equals(rotten) || at.equals(mossyConcrete);
				if (TdTestAccess.corrupted(s.level, at) != isCorrupted) {
					bad.append(kinds.get(i)).append(isCorrupted ? " を汚染と数えない" : " を汚染と数える").append(" / ");
					continue;
				}
				// Hardness is raised to at least 1 and multiplied by breakHardnessFactor. For
				// corrupted blocks it is also multiplied by corruptedBreakTimeMultiplier. The
				// product is then raised to at least 1 again.
				double hardness = Math.max(1.0D, s.level.getBlockState(at).getDestroySpeed(s.level, at));
				double required = Math.max(1.0D, hardness * td.breakHardnessFactor()
						* (isCorrupted ? td.corruptedBreakTimeMultiplier() : 1.0D));
				double measured = TdTestAccess.requiredToBreak(s.level, at);
				if (Math.abs(measured - required) > 1e-6D) {
					bad.append(kinds.get(i)).append(" の要る量 ").append(measured).append("(").append(required)
							.append(" のはず)").append(" / ");
					continue;
				}
				// 1 回の量を積んで要る量に届くまでの回数が、壊れるまでに叩く回数
				int expected = 0;
				// Counts hits by repeated addition. With required 3.0 and 1.25 per hit, done goes
				// 0, 1.25, 2.5, giving 3 hits.
				for (double done = 0.0D; done < required; done += (double) dps) {
					expected++;
				}
				int strikes = 0;
				String result = "";
				// Striking stops at BROKEN or INVALID, with 1000 hits as a ceiling in case neither
				// ever comes.
				while (strikes < 1000) {
					result = TdTestAccess.strikeWall(flail, at);
					strikes++;
					if ("BROKEN".equals(result) || "INVALID".equals(result)) {
						break;
					}
				}
				// Both the outcome and the count must match. A block that breaks one hit early or
				// late is reported with both numbers.
				if (!"BROKEN".equals(result) || strikes != expected) {
					bad.append(kinds.get(i)).append(" を ").append(strikes).append(" 回叩いて ").append(result)
							.append("(").append(expected).append(" 回で壊れるはず)").append(" / ");
				}
			}
			if (bad.length() > 0) {
				s.fail("汚染されたブロックの壊しやすさ(1 回 " + dps + "、係数 " + td.corruptedBreakTimeMultiplier()
						+ "): " + bad);
				return;
			}
			s.pass();
		} finally {
			forgetCover(s.level, mossyConcrete);
		}
	}

	// ---- 巨大樹: 侵攻中は育たない ----

	/**
	 * 侵攻中は巨大樹を止めていることを確かめる。巨大樹の苗木を育てさせ、木の抽選も引いて、
	 * どちらからも巨大樹が積まれず、苗木がそのまま残ることを見る。
	 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 40, batch = "td_giant")
	public static void saplingsDoNotBecomeGiantTreesDuringInvasion(GameTestHelper helper) {
		// The giant-tree pause must be off before the invasion and on during it. A stage-1 giant
		// sapling on dirt is then advanced, and the overgrown tree feature is placed at another
		// spot with a random source whose first nextFloat is 0. Neither may queue a giant tree,
		// and the feature must report no placement. The sapling must remain, and the second spot
		// must stay air.
		TdStage s = new TdStage(helper);
		if (GiantTreeFeature.pausedByTd(s.level)) {
			s.fail("侵攻の前から巨大樹を止めている");
			return;
		}
		BlockPos sapling = s.abs(new BlockPos(1, 3, 1)), roll = s.abs(new BlockPos(1, 3, 5));
		s.put(sapling.below(), Blocks.DIRT.defaultBlockState());
		// Stage 1 makes SaplingBlock.advanceTree go straight to growing the tree, instead of
		// raising the stage.
		BlockState large = ModBlocks.GIANT_OVERGROWN_SAPLING.get().defaultBlockState()
				.setValue(SaplingBlock.STAGE, 1);
		s.put(sapling, large);
		BlockPos target = s.abs(new BlockPos(6, 2, 3));
		if (s.target(target) == null || !s.start(target, 0.0D)) {
			return;
		}
		if (!GiantTreeFeature.pausedByTd(s.level)) {
			s.fail("侵攻中なのに巨大樹を止めていない");
			return;
		}
		// Queue length before the growth attempts. Any increase afterwards is a giant tree queued
		// during the invasion.
		int beforeQueue = GiantTreeGrowthQueue.pendingJobs(s.level);
		((SaplingBlock) large.getBlock()).advanceTree(s.level, sapling, large, s.level.random);
		var growthFeatures = s.level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE);
		var treeRoll = growthFeatures.getOrThrow(ModBlocks.OVERGROWN_TREE_FEATURE);
		// 最初の nextFloat だけ 0 を返す乱数で木の抽選を引く
		GiantTreeFeature.beginSaplingGrowth();
		boolean grew;
		try {
			// endSaplingGrowth runs in finally, so a placement that throws cannot leave the
			// sapling-growth bracket open.
			grew = treeRoll.place(s.level, s.level.getChunkSource().getGenerator(), zeroFloats(1), roll);
		} finally {
			GiantTreeFeature.endSaplingGrowth();
		}
		int added = GiantTreeGrowthQueue.pendingJobs(s.level) - beforeQueue;
		if (added > 0) {
			// Queued jobs are dropped so that a failure here does not leave giant trees queued for
			// later tests.
			GiantTreeGrowthQueue.discardJobsForTests(s.level);
		}
		BlockState saplingNow = s.level.getBlockState(sapling);
		BlockState rollNow = s.level.getBlockState(roll);
		if (added > 0 || grew || !saplingNow.is(ModBlocks.GIANT_OVERGROWN_SAPLING.get()) || !rollNow.isAir()) {
			s.fail("侵攻中に巨大樹が育つ: 積まれた巨大樹 " + added + " / 木の抽選 "
					+ (grew ? "生えた" : "失敗") + " / 巨大樹の苗木の場所 " + saplingNow
					+ " / 抽選の場所 " + rollNow);
			return;
		}
		s.pass();
	}

	/** 最初の {@code zeros} 回の nextFloat だけ 0 を返し、それ以外は実物の乱数に任せる。 */
	private static RandomSource zeroFloats(int zeros) {
		// Seed 0 makes every value after the zeroed floats repeat from run to run.
		RandomSource real = RandomSource.create(0L);
		return new RandomSource() {
			// Counts down the zeroed floats still to hand out. Only nextFloat uses it up.
			private int left = zeros;

			@Override public RandomSource fork() { return real.fork(); }
			@Override public PositionalRandomFactory forkPositional() { return real.forkPositional(); }
			@Override public void setSeed(long seed) { real.setSeed(seed); }
			@Override public int nextInt() { return real.nextInt(); }
			@Override public int nextInt(int bound) { return real.nextInt(bound); }
			@Override public long nextLong() { return real.nextLong(); }
			@Override public boolean nextBoolean() { return real.nextBoolean(); }

			@Override
			public float nextFloat() {
				if (left > 0) {
					left--;
					return 0.0F;
				}
				return real.nextFloat();
			}

			@Override public double nextDouble() { return real.nextDouble(); }
			@Override public double nextGaussian() { return real.nextGaussian(); }
		};
	}

	/** 苔で覆った場所を空気に戻し、その場所の覆いを問い合わせる。 */
	private static void forgetCover(ServerLevel level, BlockPos pos) {
		// Flag 2 updates clients only, with no neighbour updates.
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
		OvergrownLayerData.isCovered(level, pos);
	}

	// ---- 護衛が壁を掘る ----

	/**
	 * x=4 の土の壁の向こうにターゲットを置き、護衛のファルキムネスが 550 tick のうちに
	 * 壁を 1 マスでも崩すかを見る。
	 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 600, batch = "td_dig")
	public static void escortDigsThroughWall(GameTestHelper helper) {
		// Puts a 7 × 6 dirt wall at x = 4 between a falcimnes escort at x = 2 and the target at
		// (6, 2, 3). The escort carries the invasion tag but has no swarm membership. Any wall
		// cell that is no longer dirt passes the test. At tick 550 the failure lists the escort's
		// running goals and its TdAssaultGoal state.
		TdStage s = new TdStage(helper);
		BlockState wall = Blocks.DIRT.defaultBlockState();
		for (int z = 0; z <= 6; z++) {
			for (int y = 2; y <= 7; y++) {
				s.put(s.abs(new BlockPos(4, y, z)), wall);
			}
		}
		BlockPos target = s.abs(new BlockPos(6, 2, 3));
		if (s.target(target) == null || !s.start(target, 0.0D)) {
			return;
		}
		TdTicker.setIgnorePlayersForTests(true);
		Mob escort = s.mob(ModEntities.FALCIMNES.get(), new Vec3(2.0D, 2.0D, 3.5D), false, null, s.eventId());
		escort.refreshDimensions();
		TdTestAccess.setAlive(s.server, 1);

		helper.onEachTick(() -> {
			if (s.done) {
				return;
			}
			// 壁の土が 1 マスでも崩れていれば合格
			for (int z = 0; z <= 6; z++) {
				for (int y = 2; y <= 7; y++) {
					if (!s.level.getBlockState(s.abs(new BlockPos(4, y, z))).is(Blocks.DIRT)) {
						s.pass();
						return;
					}
				}
			}
			if (helper.getTick() >= 550L) {
				StringBuilder extra = new StringBuilder();
				// Appends the class of each running goal, and the debug state of any TdAssaultGoal
				// whether it is running or not.
				escort.goalSelector.getAvailableGoals().forEach(g -> {
					if (g.isRunning()) {
						extra.append(' ').append(g.getGoal().getClass().getSimpleName());
					}
					if (g.getGoal() instanceof TdAssaultGoal tdGoal) {
						extra.append(" [").append(tdGoal.debugState()).append(']');
					}
				});
				s.fail("護衛が 550 tick のうちに壁を 1 マスも崩さない: 位置 " + helper.relativeVec(escort.position())
						+ " / 標的 " + escort.getTarget()
						+ " / 経路 " + escort.getNavigation().getPath()
						+ " / Goal" + extra
						+ " / 幅 " + escort.getBbWidth());
			}
		});
	}


    /**
     * Lays a row of barbed wire at x = 3 across the arena, between a one-member arbora swarm and
     * the target at (5, 2, 3). The arbora is made invulnerable, so the run cannot end with it
     * dead. The first wire cell that is no longer wire passes the test. At tick 350 the failure
     * reports the arbora's position, whether it is alive, and the outcome.
     */
    @GameTest(template = "gametest_empty7", batch = "td_wire", timeoutTicks = 400)
    public static void arboraCutsBarbedWire(GameTestHelper s) {
        var st = new TdStage(s);
        var wire = ModBlocks.BARBED_WIRE.get().defaultBlockState();
        for (int z = 0; z <= 6; z++) {
            st.put(st.abs(new BlockPos(3, 2, z)), wire);
        }
        BlockPos tower = st.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity target = st.target(tower);
        if (target == null || !st.start(tower, 0.0D)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        UUID senId = UUID.randomUUID();
        Mob arbora = st.member(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), senId, 0, 1, st.eventId(), false);
        arbora.setInvulnerable(true);
        TdTestAccess.setAlive(st.server, 1);

        Swarm swarm = SwarmManager.get(st.level, senId);
        if (swarm == null) { st.fail("TD の攻め手の群れが湧かせた時点で登録されていない"); return; }
        swarm.setTestBounds(s.getBounds());

        s.onEachTick(() -> {
            if (st.done) return;
            for (int z = 0; z <= 6; z++) {
                if (!st.level.getBlockState(st.abs(new BlockPos(3, 2, z))).is(wire.getBlock())) {
                    st.pass();
                    return;
                }
            }
            if (s.getTick() >= 350) {
                st.fail("アルボラが 350 tick のうちに鉄線を切らない: 位置 " + s.relativeVec(arbora.position())
                        + " / 生きている " + arbora.isAlive()
                        + " / 侵攻の結果 " + TdData.get(st.server).lastOutcome());
            }
        });
    }


    /**
     * Sends a scutimnes with AI toward the target at (5, 2, 3) while hurting it for 1 every 5
     * ticks with autocannon damage sourced at (3.5, 3.2, -9.5), off the arena's -z side. The first
     * loss of target hit points passes only if the scutimnes has its shield down at that moment.
     * At tick 450 the failure reports its position, yaw, shield state and action.
     */
    @GameTest(template = "gametest_empty7", batch = "td_brace", timeoutTicks = 500)
    public static void scutimnesAdvancesUnderTurretFire(GameTestHelper s) {
        var st = new TdStage(s);
        BlockPos turretAt = st.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity turret = st.target(turretAt);
        if (turret == null || !st.start(turretAt, 0.0D)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        var escort = st.mob(ModEntities.SCUTIMNES.get(), new Vec3(1.5, 2.0, 3.5), false, null, st.eventId());
        TdTestAccess.setAlive(st.server, 1);
        net.minecraft.world.phys.Vec3 cannon = s.absoluteVec(new net.minecraft.world.phys.Vec3(3.5, 3.2, -9.5));
        float hpBefore = turret.maxHp();
        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            // The fire stops once the escort is dead, so the hurt calls never hit a corpse.
            if (s.getTick() % 5 == 0 && escort.isAlive()) {
                escort.hurt(ModDamageTypes.autocannon(st.level, cannon), 1.0F);
            }
            if (turret.hp() < hpBefore - EPS) {
                if (!escort.isShieldDown()) {
                    st.fail("撃たれながらターゲットを叩いたのに盾を下ろしていない");
                } else {
                    st.pass();
                }
                return;
            }
            if (s.getTick() >= 450) {
                st.fail("撃たれている間に 450 tick のうちにターゲットへ進まない: 位置 "
                        + s.relativeVec(escort.position()) + " / 向き " + escort.getYRot()
                        + " / 盾 " + escort.isShieldDown() + " / 動作 " + escort.getAction());
            }
        });
    }


    /**
     * A two-high stone bank surrounds a one-deep pool, and an untagged arbora with AI starts in
     * the water. The test passes once the arbora is out of the water, on the ground, and at least
     * 3.9 above the template floor, which means standing on the bank.
     */
    @GameTest(template = "gametest_empty7", batch = "water_hop", timeoutTicks = 260)
    public static void landMobHopsOutOfPoolOntoHighBank(GameTestHelper s) {
        var st = new TdStage(s);
        var stone = Blocks.STONE.defaultBlockState();
        // pool at x 1..3, z 1..5, surrounded by a bank two blocks high
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                boolean pool = x >= 1 && x <= 3 && z >= 1 && z <= 5;
                if (pool) {
                    st.put(st.abs(new BlockPos(x, 2, z)), Blocks.WATER.defaultBlockState());
                } else {
                    st.put(st.abs(new BlockPos(x, 2, z)), stone);
                    st.put(st.abs(new BlockPos(x, 3, z)), stone);
                }
            }
        }
        Mob arbora = st.mob(ModEntities.ARBORA.get(), new Vec3(2.5, 2.2, 3.5), false, null, null);
        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            // Relative y 4 is the top face of the bank's upper stone at y 3, and the 3.9 threshold
            // allows for a small offset.
            if (!arbora.isInWater() && arbora.onGround() && arbora.getY() >= st.abs(BlockPos.ZERO).getY() + 3.9) {
                st.pass();
                return;
            }
            if (s.getTick() >= 240) {
                st.fail("水たまりから 240 tick のうちに岸へ上がらない: 位置 "
                        + s.relativeVec(arbora.position()) + " / 水の中 "
                        + arbora.isInWater() + " / 横にぶつかっている "
                        + arbora.horizontalCollision);
            }
        });
    }

    /**
     * Uses the same pool as the previous test, but the arbora is set on the pool bottom facing
     * west and WaterLedgeHop.tryHop is called once, directly. The hop must succeed and land the
     * arbora on the bank within 12 ticks.
     */
    @GameTest(template = "gametest_empty7", batch = "water_hop", timeoutTicks = 40)
    public static void ledgeHopFromPoolBottomClearsHighBank(GameTestHelper s) {
        var st = new TdStage(s);
        var stone = Blocks.STONE.defaultBlockState();
        // pool at x 1..3, z 1..5, surrounded by a bank two blocks high
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                boolean pool = x >= 1 && x <= 3 && z >= 1 && z <= 5;
                if (pool) {
                    st.put(st.abs(new BlockPos(x, 2, z)), Blocks.WATER.defaultBlockState());
                } else {
                    st.put(st.abs(new BlockPos(x, 2, z)), stone);
                    st.put(st.abs(new BlockPos(x, 3, z)), stone);
                }
            }
        }
        Mob arbora = st.mob(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), false, null, null);
        // If the spawn moved the mob, the setup no longer matches what the hop expects, so the
        // test stops here.
        if (s.relativeVec(arbora.position()).distanceTo(new Vec3(1.5, 2.0, 3.5)) > 1e-06) {
            st.fail("置いた場所から動かされた(前提が崩れている): " + s.relativeVec(arbora.position()));
            return;
        }
        // face west, towards the bank at x = 0
        arbora.setYRot(90.0F);
        arbora.setYBodyRot(90.0F);
        arbora.setYHeadRot(90.0F);
        // The pattern match also fails the test if the arbora is not a PathfinderMob.
        if (!(arbora instanceof PathfinderMob mob) || !WaterLedgeHop.tryHop(mob)) {
            st.fail("水たまりの底から西の岸へ跳ね上げられない(岸の上に体が出られる高さが見つからない)");
            return;
        }
        // Read once, outside the tick lambda.
        int baseY = st.abs(BlockPos.ZERO).getY();
        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            if (!arbora.isInWater() && arbora.onGround() && arbora.getY() >= baseY + 3.9) {
                st.pass();
                return;
            }
            if (s.getTick() >= 12) {
                st.fail("水たまりの底から跳ねて 12 tick のうちに岸へ上がらない: 位置 "
                        + s.relativeVec(arbora.position()) + " / 水の中 " + arbora.isInWater());
            }
        });
    }


    /**
     * Raises the ground one block wherever z ≤ 2 or x ≤ 2, leaving a 4 × 4 pocket of floor in the
     * far corner. A falcimnes standing in the pocket is asked for paths one step up: north to (3,
     * 3, 0) and west to (0, 3, 3). Both paths must exist and reach their goal. The test decides on
     * its first run.
     */
    @GameTest(template = "gametest_empty7", batch = "wide_climb", timeoutTicks = 20)
    public static void wideMobPathClimbsNorthAndWest(GameTestHelper s) {
        var st = new TdStage(s);
        var wall = Blocks.STONE.defaultBlockState();
        for (int px = 0; px <= 6; px++) {
            for (int pz = 0; pz <= 6; pz++) {
                boolean keep = pz <= 2 || px <= 2;
                if (!keep) {
                    continue;
                }
                st.put(st.abs(new BlockPos(px, 2, pz)), wall);
            }
        }
        Mob f = st.mob(ModEntities.FALCIMNES.get(), new Vec3(5.0, 2.0, 5.0), true, null, null);
        // refreshDimensions and setOnGround give the path search the body's actual width and a
        // grounded start before the paths are computed.
        f.refreshDimensions();
        f.setOnGround(true);

        PathNavigation nav = f.getNavigation();
        // Accuracy 0 requires reaching the exact block.
        Path north = nav.createPath(st.abs(new BlockPos(3, 3, 0)), 0);
        Path west  = nav.createPath(st.abs(new BlockPos(0, 3, 3)), 0);
        if (north == null || !north.canReach() || west == null || !west.canReach()) {
            st.fail("幅 " + f.getBbWidth() + " の体の経路が 1 段を上れない: 北 "
                    + (north != null && north.canReach()) + " / 西 "
                    + (west != null && west.canReach()));
            return;
        }
        st.pass();
    }

    /**
     * A stone wall at x = 4 has a 2 × 2 gap at z 3 to 4, y 2 to 3. A mixed swarm of an arbora and
     * a shielder must reach the target at (6, 2, 3) through the gap. Any wall cell outside the gap
     * whose collision shape has become empty fails the test at once. The first target hit passes.
     */
    @GameTest(template = "gametest_empty7", batch = "td_gap", timeoutTicks = 900)
    public static void mixedSwarmSlipsThroughGapItsLeaderFits(GameTestHelper s) {
        var st = new TdStage(s);
        var stone = Blocks.STONE.defaultBlockState();
        // wall across x = 4 with a gap at z 3..4, y 2..3
        for (int z = 0; z <= 6; z++) {
            for (int y = 2; y <= 7; y++) {
                // Reads as (z is neither 3 nor 4) or y > 3, which covers every cell outside the
                // gap.
                if (z != 3 && z != 4 || y > 3) {
                    st.put(st.abs(new BlockPos(4, y, z)), stone);
                }
            }
        }
        BlockPos tower = st.abs(new BlockPos(6, 2, 3));
        TargetBlockEntity target = st.target(tower);
        if (target == null || !st.start(tower, 0.0D)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        String ev = st.eventId();
        UUID senId = UUID.randomUUID();
        Mob gapArbora = st.member(ModEntities.ARBORA.get(), new Vec3(2.5, 2.0, 5.5), senId, 0, 2, ev, false);
        Mob gapShielder = st.member(ModEntities.OVERGROWN_SHIELDER.get(), new Vec3(1.5, 2.0, 1.5), senId, 1, 2, ev,
                false);
        TdTestAccess.setAlive(st.server, 2);

        Swarm swarm = SwarmManager.get(st.level, senId);
        if (swarm == null) { st.fail("TD の攻め手の群れが湧かせた時点で登録されていない"); return; }
        swarm.setTestBounds(s.getBounds());
        float max = target.maxHp();

        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            // holes counts every broken cell outside the gap, because ++holes runs whenever such a
            // cell is found. Text is appended only while the count is at most four.
            int holes = 0;
            StringBuilder where = new StringBuilder();
            for (int z = 0; z <= 6; z++) {
                for (int y = 2; y <= 7; y++) {
                    BlockPos cell = st.abs(new BlockPos(4, y, z));
                    BlockState here = st.level.getBlockState(cell);
                    // a wall cell outside the gap that no longer collides was broken; list at most four
                    if ((z != 3 && z != 4 || y > 3) && here.getCollisionShape(st.level, cell).isEmpty()
                            && ++holes <= 4) {
                        where.append(" (4, ").append(y).append(", ").append(z).append(")=")
                                .append(BuiltInRegistries.BLOCK.getKey(here.getBlock()).getPath());
                    }
                }
            }
            Swarm now = SwarmManager.get(st.level, senId);
            String state = now == null ? "群れなし"
                    : now.mode() + " / 壊す壁 " + now.breachPos() + " / 先導役 "
                    + (now.vanguard() == null ? "なし"
                    : now.vanguard().getType().toShortString() + " "
                    + s.relativeVec(now.vanguard().position()));
            // The broken-wall check comes before the target check, so a swarm that breached the
            // wall and then struck the target still fails.
            if (holes > 0) {
                st.fail("隙間を先導役が通れるのに壁を " + holes + " マス壊した:" + where + " / " + state
                        + " / アルボラ " + gapArbora.isAlive() + " " + gapArbora.getHealth() + " "
                        + gapArbora.getRemovalReason() + " " + gapArbora.getLastDamageSource()
                        + " / スカトゥリウム " + gapShielder.isAlive() + " "
                        + gapShielder.getHealth() + " " + gapShielder.getRemovalReason() + " "
                        + gapShielder.getLastDamageSource() + " "
                        + s.relativeVec(gapShielder.position()));
                return;
            }
            if (target.hp() < max - EPS) {
                st.pass();
                return;
            }
            if (s.getTick() >= 850) {
                st.fail("隙間の向こうのターゲットを 850 tick のうちに削らない: " + state);
            }
        });
    }

    /**
     * The target sits on a one-block stone pedestal at (3, 3, 3), with one arbora on the floor on
     * each side. The first hit within 450 ticks passes. Otherwise the failure reports the mode,
     * the vanguard's position and its engage slot.
     */
    @GameTest(template = "gametest_empty7", batch = "td_pedestal", timeoutTicks = 500)
    public static void targetOnPedestalIsStruck(GameTestHelper s) {
        var st = new TdStage(s);
        st.put(st.abs(new BlockPos(3, 2, 3)), Blocks.STONE.defaultBlockState());
        BlockPos tower = st.abs(new BlockPos(3, 3, 3));
        TargetBlockEntity target = st.target(tower);
        if (target == null || !st.start(tower, 0.0D)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        String ev = st.eventId();
        UUID senId = UUID.randomUUID();
        st.member(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), senId, 0, 2, ev, false);
        st.member(ModEntities.ARBORA.get(), new Vec3(5.5, 2.0, 3.5), senId, 1, 2, ev, false);
        TdTestAccess.setAlive(st.server, 2);

        Swarm swarm = SwarmManager.get(st.level, senId);
        if (swarm == null) { st.fail("TD の攻め手の群れが湧かせた時点で登録されていない"); return; }
        swarm.setTestBounds(s.getBounds());
        float max = target.maxHp();

        s.onEachTick(() -> {
            if (st.done) {
                return;
            }
            if (target.hp() < max - EPS) {
                st.pass();
                return;
            }
            if (s.getTick() >= 450) {
                Swarm now = SwarmManager.get(st.level, senId);
                st.fail("1 段の台の上のターゲットを 450 tick のうちに削らない: 群れ "
                        + (now == null ? "なし"
                        : now.mode() + " / 先導役 " + (now.vanguard() == null ? "なし"
                        : s.relativeVec(now.vanguard().position())
                        + " / 輪の位置 " + now.blockEngageSlot(now.vanguard()))));
            }
        });
    }

    @GameTest(template = "gametest_empty7", batch = "td_climb", timeoutTicks = 1400)
    public static void climberSwarmCrossesWallWithoutBreaking(GameTestHelper s) {
        // The plain case: a four-high stone wall with no overhang.
        climberCrossing(s, false);
    }

    @GameTest(template = "gametest_empty7", batch = "td_climb_lip", timeoutTicks = 1400)
    public static void climberSwarmRoundsOverhang(GameTestHelper s) {
        // The same crossing, with an overhang along the wall's top on the -x side, where the swarm
        // starts.
        climberCrossing(s, true);
    }

    /**
     * 登る群れが石の壁を壊さずに越え、壁の向こうのターゲットを削ることの検証。
     * withSteps なら壁の -x 側の上端に庇を付ける。
     */
    private static void climberCrossing(GameTestHelper helper, boolean withSteps) {

        // Builds a stone wall at x = 3, four blocks high across the arena, with an optional
        // overhang, and spawns two arbora as a climbing swarm on the -x side of the target at (5,
        // 2, 3). The run fails as soon as the swarm switches to BREACH or any wall block is no
        // longer stone. It passes once the target has lost hit points and every member stands at
        // relative x ≥ 4.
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

        TdTestAccess.setAlive(s.server, 2);
        Swarm swarm = SwarmManager.get(s.level, swarmId);
        // The registered swarm must report climber(), which follows from the climbing membership
        // that the climber spawns carry.
        if (swarm == null || !swarm.climber()) {
            s.fail("登る群れが登録されていない / climber が立っていない: "
                + (swarm == null ? "群れなし" : "climber=false")); return;
        }
        swarm.setTestBounds(helper.getBounds());

        float maxHp = be.maxHp();
        String wallName = withSteps ? "庇の付いた壁" : "壁";
        helper.onEachTick(() -> {
            if (s.done) return;
            Swarm now = SwarmManager.get(s.level, swarmId);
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
            // Starts as true only when the swarm has members, so an empty or missing swarm never
            // counts as being over the wall.
            boolean allOver = now != null && !now.members().isEmpty();
            if (now != null) for (Mob m : now.members()) allOver &= helper.relativeVec(m.position()).x >= 4.0; // 全員 x≥4(壁の向こう側)
            if (be.hp() < maxHp - EPS && allOver) { s.pass(); return; } // 壁を越えてターゲットを削った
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
        // Adds one virtual swarm of two arbora and one falcimnes beside the arena and waits up to
        // 200 ticks for it to materialize. Exactly two tagged arbora and one tagged falcimnes must
        // then exist, with alive at 3. Both arbora must share one climbing swarm aimed at the
        // target. The falcimnes must be outside any swarm and carry a TdAssaultGoal.
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(1, 2, 1));
        if (s.target(target) == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);

        String eventId = s.eventId();
        // LinkedHashMap keeps the arbora entry ahead of the falcimnes entry in the counts handed
        // over.
        LinkedHashMap<EntityType<?>, Integer> counts = new LinkedHashMap<>();
        counts.put(ModEntities.ARBORA.get(), 2);
        counts.put(ModEntities.FALCIMNES.get(), 1);
        TdTestAccess.addVirtualSwarm(s.server, helper.absoluteVec(new Vec3(4.5, 2.0, 4.5)), counts, true);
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
                return;
            }
            List<Mob> arboras = s.level.getEntitiesOfClass(Mob.class, s.attackerSweep(),
                m -> m.getType() == ModEntities.ARBORA.get() && EventMobs.has(m, EventMobs.Kind.TD, eventId));
            List<Mob> escorts = s.level.getEntitiesOfClass(Mob.class, s.attackerSweep(),
                m -> m.getType() == ModEntities.FALCIMNES.get() && EventMobs.has(m, EventMobs.Kind.TD, eventId));
            s.spawned.addAll(arboras);
            s.spawned.addAll(escorts);
            if (arboras.size() != 2 || escorts.size() != 1 || e.alive() != 3) {
                s.fail("実体になった数が違う: アルボラ " + arboras.size() + "(2)・ファルキムネス " + escorts.size()
                    + "(1)・生きている数 " + e.alive() + "(3)"); return;
            }
            // Only the first arbora's swarm is looked up, and the second arbora's swarm must be
            // that same object.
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
        // Rolls rosters 20 times with one seeded random source, so every roll in the loop draws
        // from a single repeatable sequence. rollRoster returns the swarm kind at index 0, the
        // climbing flag at index 1 and the list of entity types at index 2, or it returns null.
        EntityType<?> arbora = ModEntities.ARBORA.get();
        EntityType<?> falc = ModEntities.FALCIMNES.get();
        EntityType<?> scut = ModEntities.SCUTIMNES.get();
        SwarmTable swarms = DesignData.swarm();
        RandomSource rng = RandomSource.create(20260925L);

        for (int i = 0; i < 20; i++) {
            // フェーズ 5: アルボラだけの地上の群れ(登る群れではない)
            Object[] r5 = TdTestAccess.rollRoster(5, rosterTable(0.0, 0.0, 1.0, List.of()), swarms, rng);
            // At phase 5, with escort chance 1 and no climbing or air share, the roster must be a
            // non-climbing ground swarm of arbora only, with no escort.
            List<?> tg5 = r5 == null ? List.of() : (List<?>) r5[2];
            if (r5 == null || r5[0] != Swarm.Kind.GROUND || (Boolean) r5[1] || tg5.isEmpty()
                || tg5.stream().anyMatch(t -> t != arbora)) {
                helper.fail("フェーズ 5 の地上の群れがアルボラだけでない / 護衛が付いた: " + describeRoster(r5)); return;
            }

            // フェーズ 7: 地上の群れで、G5 の護衛がちょうど 1 体、最後に付く
            Object[] r7 = TdTestAccess.rollRoster(7, rosterTable(0.0, 0.0, 1.0, List.of()), swarms, rng);
            // At phase 7 the roster must hold exactly one group-5 type, and that type must be the
            // last entry.
            List<?> tg7 = r7 == null ? List.of() : (List<?>) r7[2];
            Object escort = tg7.isEmpty() ? null : tg7.get(tg7.size() - 1);
            long g5Count = tg7.stream().filter(TdGameTests::isG5).count();
            if (r7 == null || r7[0] != Swarm.Kind.GROUND || g5Count != 1 || !isG5(escort)) {
                helper.fail("フェーズ 7・護衛の確率 1 で G5 の護衛がちょうど 1 体、最後に付かない: " + describeRoster(r7)); return;
            }

            // 除外リストに入れたファルキムネスは護衛にならない
            Object[] noFalcGuard = TdTestAccess.rollRoster(7, rosterTable(0.0, 0.0, 1.0, List.of("falcimnes")), swarms, rng);
            // The exclusion list names the key falcimnes, and the falcimnes type must not appear
            // anywhere in the roster.
            if (noFalcGuard == null || ((List<?>) noFalcGuard[2]).contains(falc)) {
                helper.fail("護衛から外したファルキムネスが出た: " + describeRoster(noFalcGuard)); return;
            }

            // 登る群れの割合 1: アルボラと G5 の護衛だけの、地上の登る群れ
            Object[] climbing = TdTestAccess.rollRoster(7, rosterTable(0.0, 1.0, 1.0, List.of()), swarms, rng);
            // With a climber share of 1, the roster must be a climbing ground swarm holding at
            // least one arbora and nothing besides arbora and group-5 escorts.
            List<?> ct = climbing == null ? List.of() : (List<?>) climbing[2];
            if (climbing == null || climbing[0] != Swarm.Kind.GROUND || !(Boolean) climbing[1]
                || ct.stream().anyMatch(t -> t != arbora && !isG5(t)) || ct.stream().noneMatch(t -> t == arbora)) {
                helper.fail("登る群れの割合 1 で、登る群れ(アルボラ + 護衛)にならない: " + describeRoster(climbing)); return;
            }

            // 空の群れの割合 1: ヴェロフィルだけの空の群れ
            Object[] air = TdTestAccess.rollRoster(7, rosterTable(1.0, 0.0, 1.0, List.of()), swarms, rng);
            // With an air share of 1, the roster must be an air swarm made up only of velophyll.
            List<?> at = air == null ? List.of() : (List<?>) air[2];
            if (air == null || air[0] != Swarm.Kind.AIR || at.isEmpty() || at.stream().anyMatch(t -> t != ModEntities.VELOPHYLL.get())) {
                helper.fail("空の群れがヴェロフィルだけでない / 護衛が付いた: " + describeRoster(air)); return;
            }
        }
        helper.succeed();
    }

    /**
     * True only for an EntityType listed in MobGroup.GROUP_5. The pattern match rejects null and
     * any other object.
     */
    private static boolean isG5(@Nullable Object type) {
        return type instanceof EntityType<?> et && MobGroup.GROUP_5.contains(et);
    }

    /** 編成抽選の検証用テーブル: 空の群れ・登る群れの割合と、フェーズ 5〜9 の護衛確率を一律に決める。 */
    private static TdTable rosterTable(double airShare, double climberShare, double escortChance,
                                       List<String> escortExcluded) {
        // Sets the air and climber shares, the same escort chance for phases 5 through 9 (keyed by
        // the phase number as text), and the excluded escorts. All other fields stay as a new
        // TdTable.Json holds them.
        TdTable.Json j = new TdTable.Json();
        j.airSwarmShare = airShare;
        j.climberShare = climberShare;
        j.escortChance = Map.of("5", escortChance, "6", escortChance, "7", escortChance,
            "8", escortChance, "9", escortChance);
        j.escortExcluded = escortExcluded;
        return TdTable.fromJson(j);
    }

    /**
     * Prints the kind, the climbing flag and each type's registry path, or a fixed marker when the
     * roster is null.
     */
    private static String describeRoster(@Nullable Object[] r) {
        if (r == null) return "顔ぶれなし";
        StringBuilder sb = new StringBuilder().append(r[0]).append(" climber=").append(r[1]).append(" [");
        for (Object t : (List<?>) r[2]) sb.append(' ').append(EntityType.getKey((EntityType<?>) t).getPath());
        return sb.append(" ]").toString();
    }

    /** 護衛の検証。護衛モブがターゲットまで来て殴ることを検証する。 */
    @GameTest(template = "gametest_empty7", batch = "td_escort", timeoutTicks = 500)
    public static void escortWalksToTargetAndStrikes(GameTestHelper helper) {
        // A tagged falcimnes escort with AI and no swarm must carry a TdAssaultGoal right after
        // spawning, and must then hit the target at (5, 2, 3) within 450 ticks. The first loss
        // fails only when it is more than 0.01 below the escort's attack damage. A loss equal to
        // the attack damage, or larger, passes.
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity be = s.target(target);
        if (be == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);

        String eventId = s.eventId();
        Mob escort = s.mob(ModEntities.FALCIMNES.get(), new Vec3(1.5, 2.0, 3.5), false, null, eventId);
        TdTestAccess.setAlive(s.server, 1);

        // 侵攻の印を持つ護衛には TdAssaultGoal が差し込まれているはず
        boolean hasGoal = escort.goalSelector.getAvailableGoals().stream()
            .anyMatch(w -> w.getGoal() instanceof TdAssaultGoal);
        if (!hasGoal) { s.fail("侵攻の印を持つ護衛に TdAssaultGoal が差し込まれていない"); return; }

        float maxHp = be.maxHp();
        // 1 回の削りが護衛の攻撃力(attack_damage)を下回れば失敗
        helper.onEachTick(() -> {
            if (s.done) return;
            if (be.hp() < maxHp - EPS) {
                float dealt = maxHp - be.hp();
                float atk = (float) escort.getAttributeValue(Attributes.ATTACK_DAMAGE);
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


    /**
     * 樽の壁の裏のターゲットを攻め手が削り、壊れた樽から中身(土)と樽そのものが散らばること。
     */
    @GameTest(template = "gametest_empty7", batch = "td_barrel", timeoutTicks = 20 * 60)
    public static void barrelWallIsBreachedAndSpills(GameTestHelper helper) {
        // Builds a 7 × 6 barrel wall at x = 4, puts dirt in slot 0 of every barrel, and sends a
        // two-arbora swarm at the target right behind the wall. The test passes when the target
        // has lost hit points and both a dirt item and a barrel item lie within 3 blocks of the
        // test bounds.
        TdStage s = new TdStage(helper);
        // 樽の壁を置き、樽に土を詰めておく
        List<BlockPos> barrels = new ArrayList<>();
        for (int z = 0; z <= 6; z++) {
            for (int y = 2; y <= 7; y++) {
                BlockPos p = s.abs(new BlockPos(4, y, z));
                s.put(p, Blocks.BARREL.defaultBlockState());
                if (s.level.getBlockEntity(p) instanceof BarrelBlockEntity barrel) {
                    barrel.setItem(0, new ItemStack(Items.DIRT));
                }
                barrels.add(p);
            }
        }
        // 攻め手は手前(x=2/1)から樽の壁(x=4)の裏のターゲットを攻める
        BlockPos target = s.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity be = s.target(target);
        if (be == null || !s.start(target, 0.0)) return;
        // テスト中はプレイヤーを攻撃対象にしない
        TdTicker.setIgnorePlayersForTests(true);
        String eventId = s.eventId();
        UUID id = UUID.randomUUID();
        s.member(ModEntities.ARBORA.get(), new Vec3(2.5, 2.0, 3.5), id, 0, 2, eventId, false);
        s.member(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), id, 1, 2, eventId, false);
        TdTestAccess.setAlive(s.server, 2);
        Swarm swarm = SwarmManager.get(s.level, id);
        if (swarm == null) {
            s.fail("TD の攻め手の群れが登録されていない");
            return;
        }
        swarm.setTestBounds(helper.getBounds());
        float max = be.maxHp();
        AABB near = helper.getBounds().inflate(3.0);
        // 後始末: 残った樽の中身を消す
        Runnable emptyBarrels = () -> {
            // A barrel drops its contents when it is broken, and cleanup turns built blocks to air
            // only after it has discarded nearby items. The barrels still standing are therefore
            // emptied first, so their dirt does not spill once cleanup has finished.
            for (BlockPos p : barrels) {
                if (s.level.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity b) b.clearContent();
            }
        };
        helper.onEachTick(() -> {
            if (s.done) return;
            // ターゲットが削られ、土と樽のアイテムが散らばっていれば合格
            List<ItemEntity> items = s.level.getEntitiesOfClass(ItemEntity.class, near);
            boolean dirt = items.stream().anyMatch(i -> i.getItem().is(Items.DIRT));
            boolean barrelItem = items.stream().anyMatch(i -> i.getItem().is(Items.BARREL));
            if (be.hp() < max - EPS && dirt && barrelItem) { emptyBarrels.run(); s.pass(); return; }
            // Fails at tick 1100, under the 1200-tick timeout, and reports how many barrels were
            // broken.
            if (helper.getTick() >= 20 * 55) {
                int broken = 0;
                for (BlockPos p : barrels) if (!s.level.getBlockState(p).is(Blocks.BARREL)) broken++;
                emptyBarrels.run();
                s.fail("樽の壁の裏のターゲットを 1100 tick のうちに削らない / 中身が散らばらない: 壊れた樽 " + broken + " / 土 " + dirt + " / 樽 " + barrelItem + " / 耐久 " + be.hp());
            }
        });
    }

    @GameTest(template = "gametest_empty7", batch = "td_summon", timeoutTicks = 40)
    public static void summonedHostilesJoinDuringInvasion(GameTestHelper helper) {
        // During an invasion, a husk added through addFreshEntity must be refused. Husks from
        // /summon must all be admitted and carry the td_spawn_exempt tag: one without NBT, one
        // with NBT, and that one's NBT passenger. Success needs exactly three husks within the
        // bounds grown by 1, all tagged, one of them a baby riding another.
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(6, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) return;
        // 反例: 侵攻中にふつうに足したハスクは入らない
        net.minecraft.world.entity.monster.Husk control = EntityType.HUSK.create(s.level);
        if (control == null) {
            s.fail("ハスクを作れない");
            return;
        }
        Vec3 controlAt = helper.absoluteVec(new Vec3(3.5, 2.0, 3.5));
        control.moveTo(controlAt.x, controlAt.y, controlAt.z, 0, 0);
        // addFreshEntity returns false when the entity is refused. If the husk was added anyway,
        // it is remembered for cleanup before the test fails.
        if (s.level.addFreshEntity(control)) {
            s.spawned.add(control);
            s.fail("侵攻中なのに印の無いハスクが入った(範囲が効いていない)");
            return;
        }
        // /summon で湧かせたハスク(NBT 無し・NBT 付き・その乗り手)は印が付いて入る
        CommandSourceStack source = s.server.createCommandSourceStack()
                .withLevel(s.level).withPosition(net.minecraft.world.phys.Vec3.atCenterOf(target))
                .withPermission(4).withSuppressedOutput();
        Vec3 plain = helper.absoluteVec(new Vec3(1.5, 2.0, 1.5));
        Vec3 withNbt = helper.absoluteVec(new Vec3(1.5, 2.0, 5.5));
        // The source has permission level 4, suppressed output, and sits at the target's centre.
        // Locale.ROOT keeps the decimal separator a dot in the command text, whatever the default
        // locale is.
        s.server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
                "summon minecraft:husk %.3f %.3f %.3f", plain.x, plain.y, plain.z));
        s.server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
                "summon minecraft:husk %.3f %.3f %.3f {NoAI:1b,Passengers:[{id:\"minecraft:husk\",IsBaby:1b,NoAI:1b}]}",
                withNbt.x, withNbt.y, withNbt.z));
        List<net.minecraft.world.entity.monster.Husk> husks = s.level.getEntitiesOfClass(
                net.minecraft.world.entity.monster.Husk.class, helper.getBounds().inflate(1.0));
        s.spawned.addAll(husks);
        long tagged = husks.stream().filter(h -> h.getTags().contains("overgrown_vegetation.td_spawn_exempt")).count();
        boolean rider = husks.stream().anyMatch(h -> h.isBaby() && h.isPassenger());
        if (husks.size() == 3 && tagged == 3 && rider) {
            s.pass();
        } else {
            s.fail("侵攻中の /summon のハスク: 入った " + husks.size() + " 体(NBT 無し・NBT 付き・その乗り手の 3 体のはず)"
                    + "/ 印 " + tagged + " 体 / NBT の乗り手 " + (rider ? "あり" : "なし"));
        }
    }


    /**
     * 侵攻の始まりに範囲内の敵対 Mob を消し(拾った装備は落とす)、名札付き・動物・永続・治療中・
     * 始まる前にスポーンエッグで置いた個体などは残し、侵攻中はふつうに足した敵対 Mob と自然湧きを
     * 止め、侵攻を止めたあとは元に戻ること。
     */
    @GameTest(template = "gametest_empty7", batch = "td_hostile", timeoutTicks = 20 * 3)
    public static void hostilesClearedAndBlockedDuringInvasion(GameTestHelper helper) {
        // Places mobs with AI off before the invasion. Some hostiles must be cleared at its start,
        // including a persistent husk holding a sword it must drop. Others must stay: a named
        // husk, a cow, an arbora, a persistent husk, a curing zombie villager and a spawn-egg
        // husk. During the invasion the test checks the whole-dimension zone and the stopped
        // monster spawning, requires an ordinary husk to be refused, and requires a spawn-egg husk
        // to be admitted. A radius of 2 then lets a husk further out in. After a forced stop,
        // ordinary adds and natural spawning both return.
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        TargetBlockEntity be = s.target(target);
        if (be == null) return;
        Mob husk = placeRaw(s, EntityType.HUSK, new Vec3(1.5, 2.0, 1.5));
        Mob named = placeRaw(s, EntityType.HUSK, new Vec3(5.5, 2.0, 1.5));
        named.setCustomName(Component.literal("pet"));
        Mob g1 = placeRaw(s, ModEntities.PARASITIZED_ZOMBIE.get(), new Vec3(1.5, 2.0, 5.5));
        Mob g3 = placeRaw(s, ModEntities.PETROLACOSAURUS.get(), new Vec3(0.5, 2.0, 3.5));
        Mob cow = placeRaw(s, EntityType.COW, new Vec3(5.5, 2.0, 5.5));
        Mob g2 = placeRaw(s, ModEntities.ARTHROPLEURA.get(), new Vec3(6.5, 2.0, 3.5));
        Mob g4 = placeRaw(s, ModEntities.ARBORA.get(), new Vec3(3.5, 2.0, 5.5));
        // 巨大樹の仕掛けは消す対象にしない
        for (EntityType<?> fixture : java.util.List.of(
                ModEntities.HIVE_NODE.get(), ModEntities.HIVE_VINE.get())) {
            // Hive node and hive vine must not be clearable types, so the clearing leaves the
            // giant-tree fixtures alone.
            if (TdHostiles.isClearableType(fixture)) {
                s.fail("巨大樹の仕掛けを敵対 Mob と判定した: " + EntityType.getKey(fixture));
                return;
            }
        }
        // ワールドの生成で置かれたような(永続フラグ付きの)個体は残す
        Mob worldPlaced = placeRaw(s, EntityType.HUSK, new Vec3(6.5, 2.0, 6.5));
        worldPlaced.setPersistenceRequired();
        // 剣を拾った(永続になった)ハスクは消されるが、剣は落とす
        Mob looter = placeRaw(s, EntityType.HUSK, new Vec3(0.5, 2.0, 6.5));
        looter.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_SWORD));
        // A drop chance above 1 takes the random roll out of the sword drop.
        looter.setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 2.0f);
        looter.setPersistenceRequired();
        Vec3 looterAt = looter.position();
        // 治療中の村人ゾンビは残す
        ZombieVillager curing = EntityType.ZOMBIE_VILLAGER.create(s.level);
        if (curing == null) {
            s.fail("村人ゾンビを作れない");
            return;
        }
        Vec3 curingAt = helper.absoluteVec(new Vec3(6.5, 2.0, 0.5));
        curing.moveTo(curingAt.x, curingAt.y, curingAt.z, 0, 0);
        curing.setNoAi(true);
        // Writing ConversionTime into the saved NBT and loading it back starts the cure without a
        // golden apple. The isConverting check below confirms it.
        net.minecraft.nbt.CompoundTag curingTag = curing.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        curingTag.putInt("ConversionTime", 6000); // 治療中にする
        curing.load(curingTag);
        s.level.addFreshEntity(curing);
        s.spawned.add(curing);
        // isConverting confirms that the cure started from the reloaded NBT. Otherwise the setup
        // itself failed, and the test stops before the invasion is involved.
        if (!curing.isConverting()) {
            s.fail("テストの準備: 村人ゾンビの治療が始まらない");
            return;
        }
        // 侵攻を始める前にスポーンエッグで置いた個体は残す
        Mob eggBefore = EntityType.HUSK.spawn(s.level, s.abs(new BlockPos(3, 2, 0)),
                MobSpawnType.SPAWN_EGG);
        if (eggBefore == null) {
            s.fail("テストの準備: スポーンエッグの湧き方のハスクを置けない");
            return;
        }
        // Spawned with the SPAWN_EGG reason before the invasion starts. This husk must survive the
        // start.
        s.spawned.add(eggBefore);
        eggBefore.setNoAi(true);
        // The invasion starts only after every mob is placed, so the clearing meets all of them at
        // once.
        if (!s.start(target, 0.0)) return;
        // 敵対 Mob は侵攻の始まりに消える
        for (Mob gone : java.util.List.of(husk, g1, g2, g3, looter)) {
            if (!gone.isRemoved()) {
                s.fail("侵攻の始まりに消えない: " + EntityType.getKey(gone.getType())
                        + (gone == looter ? "(拾った剣を持つ)" : ""));
                return;
            }
        }
        // 既定の範囲 0 はディメンション全体なので、ターゲットから 5000 先も範囲の内
        if (!TdHostiles.inZone(s.level, target.getX() + 5000.5, target.getZ() - 5000.5)) {
            s.fail("既定の範囲(0 = ディメンション全体)なのに、ターゲットから 5000 先が範囲の外");
            return;
        }
        // バニラの自然湧きの敵対 Mob の回が止まる
        if (!TdTestAccess.monsterSpawningOff(s.level, false)) {
            s.fail("ディメンション全体の侵攻が始まったのに、バニラの自然湧きの敵対 Mob の回が止まっていない");
            return;
        }
        // 消したハスクの剣は落ちる
        if (s.level.getEntitiesOfClass(ItemEntity.class, new AABB(looterAt, looterAt).inflate(2.0),
                e -> e.getItem().is(Items.IRON_SWORD)).isEmpty()) {
            s.fail("消したハスクが拾っていた剣を落とさない");
            return;
        }
        // 残す側の個体
        for (Mob kept : java.util.List.of(named, cow, g4, worldPlaced, curing, eggBefore)) {
            if (kept.isRemoved()) {
                s.fail("侵攻の始まりに消えた(残すはず): "
                        + EntityType.getKey(kept.getType())
                        + (kept.hasCustomName() ? "(名札付き)" : "")
                        + (kept == worldPlaced ? "(ワールドの生成で置かれた形)" : "")
                        + (kept == eggBefore ? "(始まる前にスポーンエッグで置いた)" : ""));
                return;
            }
        }
        Mob late = EntityType.HUSK.create(s.level);
        if (late == null) {
            s.fail("ハスクを作れない");
            return;
        }
        Vec3 at = helper.absoluteVec(new Vec3(1.5, 2.0, 5.5));
        late.moveTo(at.x, at.y, at.z, 0, 0);
        late.setNoAi(true);
        // The same refusal check as in the summon test, now made after the start-of-invasion
        // clearing.
        if (s.level.addFreshEntity(late)) {
            s.spawned.add(late);
            s.fail("侵攻中に、ふつうに足したハスクが入った");
            return;
        }
        // 侵攻中でも、スポーンエッグで湧かせた個体は入る
        Mob egg = EntityType.HUSK.spawn(s.level, s.abs(new BlockPos(1, 2, 5)),
                MobSpawnType.SPAWN_EGG);
        // spawn may return null. The failure below covers both a null result and an egg husk that
        // was removed right after spawning.
        if (egg != null) {
            s.spawned.add(egg);
            egg.setNoAi(true);
        }
        if (egg == null || egg.isRemoved()) {
            s.fail("侵攻中に、スポーンエッグの湧き方のハスクが入らない");
            return;
        }
        // 範囲を 2 に狭めると、その外のハスクは入る
        TdTable.Json narrow = new TdTable.Json();
        narrow.hostileClearRadius = 2.0;
        s.useTable(TdTable.fromJson(narrow));
        // placeRaw returns the mob even when the level refused it. Admission is therefore proven
        // by isRemoved being false and by getEntity returning this very object.
        Mob outside = placeRaw(s, EntityType.HUSK, new Vec3(0.5, 2.0, 0.5));
        if (outside.isRemoved() || s.level.getEntity(outside.getUUID()) != outside) {
            s.fail("範囲(2)の外、ターゲットから 4 ブロックのハスクが入らない");
            return;
        }
        // The default table is put back before the forced stop, so the later checks run under the
        // normal radius.
        s.useTable(TdTable.DEFAULT);
        // 侵攻を止めたあとは、ふつうに足したハスクも入り、自然湧きも戻る
        TdTicker.forceStop(s.server);
        Mob after = placeRaw(s, EntityType.HUSK, new Vec3(5.5, 2.0, 3.5));
        if (after.isRemoved() || s.level.getEntity(after.getUUID()) != after) {
            s.fail("侵攻を止めたあと、ふつうに足したハスクが入らない");
            return;
        }
        if (TdTestAccess.monsterSpawningOff(s.level, true)) {
            s.fail("侵攻を止めたあと、バニラの自然湧きの敵対 Mob の回が戻らない");
            return;
        }
        s.pass();
    }

/**
 * タワーディフェンス侵攻のゲームテスト。
 */

    @GameTest(template = "gametest_empty7", batch = "td_horde", timeoutTicks = 40)
    public static void hordeViewsFollowVirtualSwarms(GameTestHelper helper) {
        // Places two virtual arbora swarms, one 100 blocks along +x from the target and one 10
        // blocks along +z, and reads the horde views sent to clients. The far swarm must head back
        // along -x at its speed, with travel equal to 100 minus the hold radius. The near swarm,
        // inside the ring, must face the target but stand still. The payload must survive an
        // encode and decode through its stream codec with no bytes left over. While paused, every
        // view must have zero speed and zero travel.
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) {
            return;
        }
        double tx = target.getX() + 0.5;
        double tz = target.getZ() + 0.5;

        // 止まる輪の外(+x に 100)と内側(+z に 10)に 1 群ずつ置く
        TdTestAccess.addVirtualSwarm(s.server, new Vec3(tx + 100, target.getY(), tz),
                ModEntities.ARBORA.get(), 5, 0.2);
        TdTestAccess.addVirtualSwarm(s.server, new Vec3(tx, target.getY(), tz + 10),
                ModEntities.ARBORA.get(), 3, 0.2);

        List<TdHordePayload.Swarm> views = TdTestAccess.hordeViews(s.server);
        if (views.size() != 2) {
            s.fail("送る群れの数が " + views.size() + "(2 のはず)");
            return;
        }
        // The views are expected in the order the swarms were added.
        TdHordePayload.Swarm far = views.get(0);
        TdHordePayload.Swarm near = views.get(1);
        double hold = TdTestAccess.holdRing();
        // For a hold ring of 40, the far swarm may still travel 100 − 40 = 60 blocks.
        if (Math.abs(far.dirX() + 1) > 1e-4f || Math.abs(far.dirZ()) > 1e-4f
                || Math.abs(far.speed() - 0.2f) > 1e-5f
                || Math.abs(far.travel() - (100 - hold)) > 1e-3) {
            s.fail("遠い群れ: 向き (" + far.dirX() + ", " + far.dirZ() + ")・速さ " + far.speed()
                    + "・進める距離 " + far.travel() + "((−1, 0)・0.2・" + (100 - hold) + " のはず)");
            return;
        }
        // The far swarm must report a single count entry: five arbora.
        if (far.counts().size() != 1 || far.counts().get(0).type() != ModEntities.ARBORA.get()
                || far.counts().get(0).count() != 5) {
            s.fail("遠い群れの顔ぶれ: " + far.counts());
            return;
        }
        // 止まる輪の内側では歩かない
        if (Math.abs(near.dirX()) > 1e-4f || Math.abs(near.dirZ() + 1) > 1e-4f
                || near.speed() != 0f || near.travel() != 0f) {
            s.fail("止まる輪の内側の群れ: 向き (" + near.dirX() + ", " + near.dirZ() + ")・速さ "
                    + near.speed() + "・進める距離 " + near.travel() + "((0, −1)・0・0 のはず)");
            return;
        }

        // 書いて読み戻しても中身が変わらない
        ByteBuf raw = Unpooled.buffer();
        try {
            // RegistryFriendlyByteBuf wraps the raw buffer and takes registry access from the
            // level for the codec to use.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, s.level::registryAccess);
            TdHordePayload sent = new TdHordePayload(views);
            TdHordePayload.STREAM_CODEC.encode(buf, sent);
            TdHordePayload back = TdHordePayload.STREAM_CODEC.decode(buf);
            // readableBytes must be 0, so the decode consumed exactly what the encode wrote.
            if (!back.equals(sent) || buf.readableBytes() != 0) {
                s.fail("パケットに書いて読み戻すと中身が変わる: " + back + "(" + sent
                        + " のはず、残り " + buf.readableBytes() + " バイト)");
                return;
            }
        } finally {
            // release() in finally frees the unpooled buffer even when a check fails.
            raw.release();
        }

        // 一時停止中は群れが進まない
        TdTestAccess.setPausedSince(s.server, s.level.getGameTime());
        // The pause was set just above from the current game time, and every view read under it
        // must stand still.
        for (TdHordePayload.Swarm paused : TdTestAccess.hordeViews(s.server)) {
            if (paused.speed() != 0f || paused.travel() != 0f) {
                s.fail("一時停止中なのに群れが進む: 速さ " + paused.speed() + "・進める距離 " + paused.travel());
                return;
            }
        }
        s.pass();
    }

    @GameTest(template = "gametest_empty7", batch = "td_spread", timeoutTicks = 40)
    public static void virtualSwarmsComeFromEveryDirectionAndAirIsCapped(GameTestHelper helper) {
        // Checks the direction picker, the spawn-point picker and the air count, all with seeded
        // randomness. With swarms at 0, 90 and 180 degrees, picks must land in the middle half of
        // the empty 180 to 360 gap, which is 225 to 315. With swarms at 350 and 10 degrees the gap
        // runs from 10 to 350 and is 340 wide, so the middle half is 95 to 265. Eight picks
        // starting from no swarms must leave no gap wider than 90 degrees.
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) {
            return;
        }
        double tx = target.getX() + 0.5;
        double tz = target.getZ() + 0.5;
        double deg = Math.PI / 180.0;

        // 向きの選び方。群れのいる向きから離れた隙間に次の向きを選ぶ
        RandomSource random = RandomSource.create(20260925L);
        for (int i = 0; i < 20; i++) {
            double a = TdTestAccess.pickAngle(List.of(0.0, 90 * deg, 180 * deg), random);
            if (a < 225 * deg - 1e-9 || a > 315 * deg + 1e-9) {
                s.fail("0・90・180 度に群れがいるのに次の向きが " + Math.toDegrees(a)
                        + " 度(225〜315 度のはず)");
                return;
            }
            // −350 degrees is the same direction as 10 degrees, and the picker must treat it that
            // way.
            double w = TdTestAccess.pickAngle(List.of(350 * deg, -350 * deg), random);
            if (w < 95 * deg - 1e-9 || w > 265 * deg + 1e-9) {
                s.fail("350・10 度に群れがいるのに次の向きが " + Math.toDegrees(w)
                        + " 度(95〜265 度のはず)");
                return;
            }
        }

        // 何も無い所から 8 つ選べば、隣り合う向きの間は 90 度以下に収まる
        List<Double> taken = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            taken.add(TdTestAccess.pickAngle(taken, random));
        }
        if (widestGapDegrees(taken) > 90.000001) {
            s.fail("何も無い所から 8 つ足したのに、隣り合う向きの間が "
                    + widestGapDegrees(taken) + " 度開いている(90 度以下のはず)");
            return;
        }

        // 出現位置。0・90・180 度に群れを置いたとき、残り(225〜315 度)に出す
        for (double a : new double[]{0, 90, 180}) {
            // Swarms 150 blocks out at 0, 90 and 180 degrees. The next spawn points must fall
            // between 225 and 315 degrees, at a distance between virtualSpawnMin and
            // virtualSpawnMax.
            TdTestAccess.addVirtualSwarm(s.server,
                    new Vec3(tx + Math.cos(a * deg) * 150, target.getY(), tz + Math.sin(a * deg) * 150),
                    ModEntities.ARBORA.get(), 4, 0.0);
        }
        TdTable table = DesignData.td();
        for (int i = 0; i < 8; i++) {
            double[] xz = TdTestAccess.ringPoint(s.server, random);
            double angle = Math.toDegrees(Math.atan2(xz[1] - tz, xz[0] - tx));
            // atan2 gives −180 to 180, so negative angles are shifted up by 360 and the range
            // check works on 0 to 360.
            angle = angle < 0 ? angle + 360 : angle;
            double r = Math.sqrt((xz[0] - tx) * (xz[0] - tx) + (xz[1] - tz) * (xz[1] - tz));
            if (angle < 224.999999 || angle > 315.000001
                    || r < table.virtualSpawnMin() - 1e-6 || r > table.virtualSpawnMax() + 1e-6) {
                s.fail("0・90・180 度に群れがいるのに、次の群れが " + angle + " 度・距離 " + r
                        + " に生まれる(225〜315 度・" + table.virtualSpawnMin() + "〜"
                        + table.virtualSpawnMax() + " のはず)");
                return;
            }
        }

        // 空の群れの数え方: 行進中の空の群れの頭数を足し合わせる
        TdTestAccess.clearVirtual(s.server);
        // airAttackers must add up only the heads of air virtual swarms: 0 with none, and 5 + 4 =
        // 9 with the two added below.
        if (TdTestAccess.airAttackers(s.level) != 0) {
            s.fail("空の群れが無いのにヴェロフィルを " + TdTestAccess.airAttackers(s.level) + " 体と数えた");
            return;
        }
        TdTestAccess.addAirVirtualSwarm(s.server, new Vec3(tx + 150, target.getY() + 16, tz),
                ModEntities.VELOPHYLL.get(), 5);
        TdTestAccess.addAirVirtualSwarm(s.server, new Vec3(tx - 150, target.getY() + 16, tz),
                ModEntities.VELOPHYLL.get(), 4);
        if (TdTestAccess.airAttackers(s.level) != 9) {
            s.fail("行進中の空の群れ 5 + 4 体を " + TdTestAccess.airAttackers(s.level) + " 体と数えた(9 のはず)");
            return;
        }

        // 空を禁じれば地上、空の割合 1 で許せば空の群れになる
        SwarmTable swarms = DesignData.swarm();
        for (int i = 0; i < 10; i++) {
            // A trailing false forbids air swarms and must give GROUND even with an air share of
            // 1. A trailing true allows them and must give AIR.
            Object[] blocked = TdTestAccess.rollRoster(7, rosterTable(1.0, 0, 0, List.of()),
                    swarms, random, false);
            if (blocked == null || blocked[0] != Swarm.Kind.GROUND) {
                s.fail("空の群れを禁じたのに地上にならない: " + describeRoster(blocked));
                return;
            }
            Object[] allowed = TdTestAccess.rollRoster(7, rosterTable(1.0, 0, 0, List.of()),
                    swarms, random, true);
            if (allowed == null || allowed[0] != Swarm.Kind.AIR) {
                s.fail("空の割合 1 で空の群れにならない: " + describeRoster(allowed));
                return;
            }
        }
        s.pass();
    }

    /**
     * ラジアンで渡した向きを度に直し、円周上で隣り合う向きの間のいちばん広い隙間(度)を返す。
     * 向きが無ければ 360。
     */
    private static double widestGapDegrees(List<Double> angles) {
        // The gap after the largest angle wraps round to the smallest angle plus 360. For example,
        // 10, 100 and 350 degrees give gaps of 90, 250 and 20, so 250 is returned. A single angle
        // gives 360.
        if (angles.isEmpty()) {
            return 360.0;
        }
        double[] a = new double[angles.size()];
        for (int i = 0; i < a.length; i++) {
            // Java's % keeps the dividend's sign, so negative angles are moved into 0 to 360
            // before sorting.
            double d = Math.toDegrees(angles.get(i)) % 360;
            a[i] = d < 0 ? d + 360 : d;
        }
        Arrays.sort(a);
        double widest = 0.0;
        for (int i = 0; i < a.length; i++) {
            double next = i + 1 < a.length ? a[i + 1] : a[0] + 360;
            widest = Math.max(widest, next - a[i]);
        }
        return widest;
    }

    @GameTest(template = "gametest_empty7", batch = "td_opening", timeoutTicks = 120)
    public static void invasionOpensWithFullWaveOnMaterializeRing(GameTestHelper helper) {
        // Opens an invasion with a cap of 60, at most 2 virtual swarms, no reserve, a materialize
        // radius of 200, and a budget for 61 heads of the priciest type. Within 45 ticks the
        // opening wave must appear, with more than 2 swarms and its heads within a narrow band
        // below the cap. Each swarm must lie between the hold ring and 199 from the target, the
        // directions must be spread when there are 4 or more, and the per-tick materialize
        // deadline must be 1 to 100 ticks ahead. Twelve one-arbora swarms added inside the arena
        // must then materialize within 6 ticks.
        TdStage s = new TdStage(helper);
        int cap = 60;
        TdTable.Json json = new TdTable.Json();
        json.concurrentCap = cap;
        json.maxVirtualSwarms = 2;
        json.virtualReserve = 0;
        json.materializeRadius = 200.0;
        s.useTable(TdTable.fromJson(json));
        BlockPos target = s.abs(new BlockPos(1, 2, 1));
        // いちばん高い 1 体の値段で cap + 1 体ぶんの残量
        double budget = priciestTdCost() * (cap + 1);
        // priciestTdCost is at least 1, so the budget is at least 61, and it covers cap + 1 heads
        // of any type.
        if (s.target(target) == null || !s.start(target, budget)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        String id = s.eventId();
        double tx = target.getX() + 0.5;
        double tz = target.getZ() + 0.5;
        double hold = TdTestAccess.holdRing();
        SwarmTable swarms = DesignData.swarm();
        // 一斉投入が cap に届かなくてよい幅: いちばん大きい群れ + 5
        int biggest = Math.max(swarms.maxSize(Swarm.Kind.GROUND), swarms.maxSize(Swarm.Kind.AIR)) + 5;
        // テスト場の内側に足す 1 体ずつの群れの数
        int arenaSwarms = 12;
        long[] addedAt = {-1};
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) {
                return;
            }
            TdData.Event e = TdData.get(s.server).active();
            if (e == null) {
                s.fail("侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")");
                return;
            }
            if (addedAt[0] < 0) {
                Object[] opening = TdTestAccess.opening(s.server);
                if (!(Boolean) opening[0]) {
                    if (helper.getTick() - begin > TWO_BOOKKEEPINGS) {
                        s.fail("帳簿を 2 回待っても始めの一斉投入が来ない: " + describe(e));
                    }
                    return;
                }
                List<TdData.VirtualSwarm> made = e.virtualSwarms();
                int heads = e.virtualSize();
                // More than 2 swarms shows that the opening wave is not held to maxVirtualSwarms.
                // The head count must be above cap − biggest and at most the cap. For example, a
                // largest swarm of 10 gives a slack of 15, so a wave of 46 to 60 heads passes.
                if (made.size() <= 2 || heads > cap || heads <= cap - biggest) {
                    s.fail("一斉投入の群れ " + made.size() + " 個・" + heads + " 体(2 個より多く、"
                            + (cap - biggest) + " 体より多く " + cap + " 体以下のはず): " + describe(e));
                    return;
                }
                // 一斉投入の群れは実体化の輪(hold〜199)に生まれる
                List<Double> angles = new ArrayList<>();
                for (TdData.VirtualSwarm v : made) {
                    double r = Math.sqrt((v.x() - tx) * (v.x() - tx) + (v.z() - tz) * (v.z() - tz));
                    if (r < hold - 1e-6 || r > 199.000001) {
                        s.fail("一斉投入の群れがターゲットから " + r + " に生まれた(実体化の輪 "
                                + hold + "〜199 のはず)");
                        return;
                    }
                    angles.add(Math.atan2(v.z() - tz, v.x() - tx));
                }
                // 4 群れ以上なら向きが散っている
                if (made.size() >= 4 && widestGapDegrees(angles) > 160) {
                    s.fail("一斉投入の " + made.size() + " 群れの向きが偏っている(隣り合う向きの間が "
                            + widestGapDegrees(angles) + " 度。160 度以下のはず)");
                    return;
                }
                // 毎 tick 実体にする期限は 1〜100 tick 先
                long burstUntil = (Long) opening[1];
                long now = s.level.getGameTime();
                if (burstUntil <= now || burstUntil > now + 100) {
                    s.fail("毎 tick 実体にする期限が " + (burstUntil - now) + " tick 先(1〜100 のはず)");
                    return;
                }
                Vec3 inside = helper.absoluteVec(new Vec3(4.5, 2, 4.5));
                for (int i = 0; i < arenaSwarms; i++) {
                    TdTestAccess.addVirtualSwarm(s.server, inside, ModEntities.ARBORA.get(), 1, 0.0);
                }
                addedAt[0] = helper.getTick();
                return;
            }
            // テスト場に足した群れが実体になったかを数える
            List<Mob> arboras = s.level.getEntitiesOfClass(Mob.class, s.attackerSweep(),
                    m -> m.getType() == ModEntities.ARBORA.get()
                            && EventMobs.has(m, EventMobs.Kind.TD, id));
            long waited = helper.getTick() - addedAt[0];
            // Uses at least 12 rather than exactly 12, since any opening-wave arbora that
            // materialize inside the sweep box are counted too.
            if (arboras.size() >= arenaSwarms) {
                s.spawned.addAll(arboras);
                s.pass();
            } else if (waited > 6) {
                // 6 tick を過ぎても全部そろわなければ失敗
                s.spawned.addAll(arboras);
                s.fail("一斉投入の直後なのに、テスト場の " + arenaSwarms + " の群れが " + waited
                        + " tick で " + arboras.size() + " 体しか実体にならない(1 tick に 8 群れのはず): "
                        + describe(e));
            }
        });
    }


/**
 * Game tests for the tower-defense invasion: out-of-sight spawning of
 * virtual swarms, the opening wave, and the attack direction.
 */
// ---- Virtual swarms & out-of-sight spawning --------------------------
@GameTest(template = "gametest_empty7", batch = "td")
public static void swarmsAreBornOutOfSight(GameTestHelper helper) {
// Property test over sampled directions. The invariants:
// - with nobody watching, or with push-out disabled, the distance stays in min..max
// - when the target is seen, the spawn lies at least sight + margin away from each viewer
// - the distance never goes beyond farthest
RandomSource random = RandomSource.create(20260926L);
// Pure geometry around a target at the centre of the origin block, with 400 random directions
// tried for each viewer layout.
double tx = 0.5, tz = 0.5; // target's block center
double min = 128, max = 192;
double margin = 16;
// farthest = 480 is the cap at which a far-seeing viewer must be stopped.
double farthest = 160 * 3.0;
double eps = 1e-6;

TdSight.Viewer center = new TdSight.Viewer(tx, tz, 150); // standing on the target, sight 150
TdSight.Viewer east = new TdSight.Viewer(tx + 100, tz, 150); // 100 east of the target, sight 150
// Each sight-plus-margin circle has a radius of 100 + 16 = 116. Since 116 + 116 = 232 is more than
// the 230 blocks between the two viewers, the circles overlap.
List<TdSight.Viewer> chain = List.of(
	new TdSight.Viewer(tx, tz, 100), new TdSight.Viewer(tx + 230, tz, 100)); // two circles whose margins overlap

for (int i = 0; i < 400; i++) {
	double angle = random.nextDouble() * Math.PI * 2;
	double ux = Math.cos(angle), uz = Math.sin(angle);

	double none = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(), margin, farthest, random);
	// A margin of −1 turns the push-out off, so even with a viewer standing on the target the
	// distance must stay between 128 and 192.
	double off = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(center), -1, farthest, random);
	if (none < min - eps || none > max + eps || off < min - eps || off > max + eps) {
		helper.fail("見ている人なし(" + none + ")・押し出し無効(" + off + ")なのに輪 " + min + "\u301c" + max + " の外");
		return;
	}

	// With a viewer of sight 150 on the target, the spawn must be at least 150 + 16 = 166 away and
	// still no more than 192.
	double d = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(center), margin, farthest, random);
	if (d < 150 + margin - eps || d > max + eps) {
		helper.fail("ターゲットに見える距離 150 の人がいるのに " + d + "(" + (150 + margin) + "\u301c" + max + " のはず)");
		return;
	}

	// A viewer off to the side: the spawn point must still lie outside his sight plus margin.
	d = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(east), margin, farthest, random);
	// The spawn point is rebuilt from the direction and the distance so it can be measured from
	// the side viewer.
	double fromEast = Math.hypot(tx + ux * d - east.x(), tz + uz * d - east.z());
	if (fromEast < 150 + margin - eps) {
		helper.fail("東へ 100 の人(見える距離 150)から " + fromEast + " の所で生まれた(向き "
			+ Math.round(Math.toDegrees(angle)) + " 度、ターゲットから " + d + ")");
		return;
	}

	// Two viewers in a chain: the spawn point must lie outside both circles plus margin.
	d = TdTestAccess.spawnDistance(tx, tz, angle, min, max, chain, margin, farthest, random);
	for (TdSight.Viewer v : chain) {
		double from = Math.hypot(tx + ux * d - v.x(), tz + uz * d - v.z());
		if (from < v.sight() + margin - eps) {
			helper.fail("つながった 2 人の円の中で生まれた: " + v + " から " + from
				+ "(向き " + Math.round(Math.toDegrees(angle)) + " 度、ターゲットから " + d + ")");
			return;
		}
	}

	// A viewer who sees farther than the cap: the distance stops at farthest.
	d = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(new TdSight.Viewer(tx, tz, 1000)), margin, farthest, random);
	if (Math.abs(d - farthest) > eps) {
		helper.fail("見える距離 1000 の人がいるとき上限 " + farthest + " で止まらない: " + d);
		return;
	}
}
helper.succeed();
}

// ---- Virtual swarm placement guarantee (opening wave) ----------------

@GameTest(template = "gametest_empty7", batch = "td_sight", timeoutTicks = 100)
public static void openingWaveIsBornOutOfSight(GameTestHelper helper) {
// Puts a viewer with sight 150 on the target before starting, so the opening wave must be born
// beyond sight. Each opening swarm must lie between sight + margin and sight + 2 × margin from the
// target. The per-tick materialize deadline must leave every swarm time to reach the materialize
// radius, plus 100 ticks.
TdStage s = new TdStage(helper);
int cap = 30;
TdTable.Json json = new TdTable.Json();
json.concurrentCap = cap;
json.virtualReserve = 0;
s.useTable(TdTable.fromJson(json));

BlockPos target = s.abs(new BlockPos(3, 2, 3));
double tx = target.getX() + 0.5, tz = target.getZ() + 0.5;
double sight = 150;
// Viewers are set before the start so the opening sees them. Cleanup sets them back to null.
TdTestAccess.setViewers(List.of(new TdSight.Viewer(tx, tz, sight)));
if (s.target(target) == null) return;
if (!s.start(target, priciestTdCost() * (cap + 1))) return; // budget for more than the concurrent cap

TdTicker.setIgnorePlayersForTests(true);
TdTable table = DesignData.td();
double margin = table.virtualSpawnBeyondSight();
long begin = helper.getTick();
helper.onEachTick(() -> {
	if (s.done) return;
	Object[] opening = TdTestAccess.opening(s.server);
	if (!(boolean)opening[0]) {
		if (helper.getTick() - begin > 60) s.fail("一斉投入が来ない: " + describe(TdData.get(s.server).live()));
		return;
	}
	List<double[]> swarms = TdTestAccess.virtualPositions(s.server);
	if (swarms.isEmpty()) {
		// An opening without virtual swarms must not pass vacuously.
		s.fail("一斉投入の群れが無い: " + describe(TdData.get(s.server).live()));
		return;
	}
	long needed = 0;
	for (double[] v : swarms) {
		double d = Math.hypot(v[0] - tx, v[1] - tz);
		// Each swarm must start in the band sight + margin .. sight + 2 * margin.
		if (d < sight + margin - 1e-6 || d > sight + 2 * margin + 1e-6) {
			s.fail("一斉投入の群れがターゲットから " + d + " で生まれた(見える距離 "
				+ sight + " の外 " + (sight + margin) + "\u301c" + (sight + 2 * margin) + " のはず)");
			return;
		}
		// The ticks a swarm needs to arrive are its distance beyond the materialize radius divided
		// by its speed, rounded up. For example, 180 from the target, a radius of 100 and a speed
		// of 0.5 give 160 ticks.
		needed = Math.max(needed, (long)Math.ceil((d - table.materializeRadius()) / v[2]));
	}
	// The deadline must leave time for the slowest swarm to arrive, plus a hundred ticks.
	long left = (long)opening[1] - s.level.getGameTime();
	if (left < needed + 100) {
		s.fail("毎 tick 実体にする期限があと " + left + " tick(いちばん遅い群れが着くまで "
			+ needed + " + 100 以上のはず)");
		return;
	}
	s.pass();
});
}

// ---- Attack direction ------------------------------------------------

@GameTest(template = "gametest_empty7", batch = "td")
public static void fanPickStaysInsideAndSpreads(GameTestHelper helper) {
// For each of several directions, pick a dozen angles in the fan and check:
// - every pick stays within ±half, the first one within the middle half
// - the widest gap left between the picks stays below 20 degrees
RandomSource random = RandomSource.create(20260926L);
double half = Math.toRadians(30);

// For each of three bearings, the taken list starts with one angle opposite the bearing and one at
// a right angle to it, both outside the 30-degree fan, so the fan itself starts empty.
for (TdDirection d : List.of(TdDirection.NORTH, TdDirection.WEST, TdDirection.NORTHEAST)) {
	// Two angles already taken, both outside the fan.
	List<Double> taken = new ArrayList<>(List.of(
		d.bearing() + Math.PI, d.bearing() + Math.PI / 2));
	List<Double> offsets = new ArrayList<>();
	for (int i = 0; i < 12; i++) {
		double a = TdTestAccess.pickAngleInFan(taken, d.bearing(), half, random);
		double off = angleDiff(d.bearing(), a);
		// The first pick must stay within ±15 degrees, the middle half of the fan.
		if (Math.abs(off) > half + 1e-9 || (i == 0 && Math.abs(off) > half * 0.5 + 1e-9)) {
			helper.fail(d.key() + " の扇の " + (i == 0 ? "真ん中の半分" : "中") + "から外れた: "
				+ Math.toDegrees(off) + " 度");
			return;
		}
		taken.add(a);
		offsets.add(off);
	}
	offsets.sort(null);
	// Gaps are measured between the sorted offsets, and also from −half to the first offset and
	// from the last offset to +half, so an unfilled edge of the fan counts as a gap.
	double prev = -half, widest = 0;
	for (int i = 0; i <= offsets.size(); i++) {
		double next = i < offsets.size() ? offsets.get(i) : half;
		widest = Math.max(widest, next - prev);
		prev = next;
	}
	if (widest >= Math.toRadians(20)) {
		helper.fail(d.key() + " の扇に " + Math.toDegrees(widest) + " 度の隙間が残る"
			+ "(12 群れで 20 度より狭いはず)");
		return;
	}
}
helper.succeed();
}

@GameTest(template = "gametest_empty7", batch = "td")
public static void directionRollFollowsShareAndOvergrowth(GameTestHelper helper) {
	// Rolls 4000 directions for each case from a seeded random source and compares the shares
	// against tolerances.
	RandomSource random = RandomSource.create(20260926L);
	int n = 4000;
	// Overgrowth only in the north sector.
	double[] northOnly = new double[8];
	// Overgrowth of 100 in the north sector only, and 0 everywhere else.
	northOnly[TdTestAccess.sectorIndex(TdDirection.NORTH)] = 100;

	// ---- directional share 0.6 -> all-around 0.4; the directional rolls lean toward the north ----
	int[] hits = new int[TdDirection.values().length];
	for (int i = 0; i < n; i++) {
		hits[TdTestAccess.rollDirection(northOnly, 0.6, 0.75, random).ordinal()]++;
	}
	// With a directional share of 0.6, the all-around share must be about 0.4.
	double around = (double)hits[TdDirection.AROUND.ordinal()] / n;
	int directional = n - hits[TdDirection.AROUND.ordinal()];
	if (Math.abs(around - 0.4) > 0.03) {
		helper.fail("全方位が " + around + "(4 割のはず)");
		return;
	}
	for (TdDirection d : TdDirection.values()) {
		if (!d.around()) {
			double share = (double)hits[d.ordinal()] / directional;
			// Among directional rolls, the north share of 0.78125 equals the lean of 0.75 plus an
			// even split of the remaining quarter over eight directions, 0.25 / 8 = 0.03125. Each
			// other direction gets that 0.03125 alone.
			double want = d == TdDirection.NORTH ? 0.78125 : 0.03125;
			if (Math.abs(share - want) > (d == TdDirection.NORTH ? 0.03 : 0.015)) {
				helper.fail("過繁茂が北だけのとき " + d.key() + " が一方向の " + share + "(" + want + " のはず)");
				return;
			}
		}
	}

	// ---- no overgrowth, share 1.0 -> all eight directions equally, never all-around ----
	Arrays.fill(hits, 0);
	// With no overgrowth and a share of 1.0, each of the eight directions must come out near 1/8,
	// and all-around must never come out.
	for (int i = 0; i < n; i++) {
		hits[TdTestAccess.rollDirection(new double[8], 1.0, 0.75, random).ordinal()]++;
	}
	for (TdDirection d : TdDirection.values()) {
		double share = hits[d.ordinal()] / (double)n;
		double want = d.around() ? 0 : 1.0 / 8;
		if (Math.abs(share - want) > 0.025) {
			helper.fail("過繁茂が無いとき " + d.key() + " が " + share + "(" + want + " のはず)");
			return;
		}
	}

	// ---- share 0 must never yield a direction ----
	for (int i = 0; i < 200; i++) {
		if (TdTestAccess.rollDirection(northOnly, 0.0, 0.75, random) != TdDirection.AROUND) {
			helper.fail("一方向の割合 0 なのに一方向になった");
			return;
		}
	}

	// Counting overgrowth: only the north sector should count any.
	double[] sectors = TdTestAccess.overgrownSectors(8, 8, 192,
		c -> (c.x == 0 && c.z <= 0) || (c.x == 20 && c.z == -20));
	// The predicate marks chunks in the column x = 0 at or north of z = 0, plus one far chunk at
	// (20, −20). Only the north sector may gain a count, and it must be exactly 12.
	for (TdDirection d : TdDirection.values()) {
		if (!d.around()) {
			double want = d == TdDirection.NORTH ? 12 : 0;
			if (sectors[TdTestAccess.sectorIndex(d)] != want) {
				helper.fail("過繁茂の数え: " + d.key() + " が "
					+ sectors[TdTestAccess.sectorIndex(d)] + "(" + want + " のはず): "
					+ Arrays.toString(sectors));
				return;
			}
		}
	}

	// ---- full lean toward overgrowth: only the north may come out ----
	for (int i = 0; i < 100; i++) {
		// A lean of 1.0 with overgrowth only in the north must give NORTH on every one of the 100
		// rolls.
		if (TdTestAccess.rollDirection(sectors, 1.0, 1.0, random) != TdDirection.NORTH) {
			helper.fail("過繁茂が北だけ・寄せ 1.0 なのに北以外になった");
			return;
		}
	}

	helper.succeed();
}

@GameTest(template = "gametest_empty7", batch = "td_direction", timeoutTicks = 100)
public static void commandStartsInvasionFromTheNorth(GameTestHelper helper) {
	// Starts the invasion with the /ov td start command, heading north, with a whole-number budget
	// worth more than the cap. The event must face NORTH, be non-refundable and hold that budget.
	// Every opening swarm must lie within the north fan of ± directionalSpread. Twenty swarms
	// placed one degree inside the fan's edges must each choose a sidestep goal that stays inside
	// the fan.
	TdStage s = new TdStage(helper);
	int cap = 30;
	TdTable.Json json = new TdTable.Json();
	json.concurrentCap = cap;
	json.virtualReserve = 0;
	s.useTable(TdTable.fromJson(json));

	BlockPos target = s.abs(new BlockPos(3, 2, 3));
	if (s.target(target) == null) return;
	TdTicker.setIgnorePlayersForTests(true);

	// Budget for more than the concurrent cap, as in openingWaveIsBornOutOfSight.
	long budget = (long)Math.ceil(priciestTdCost() * (cap + 1));
	CommandSourceStack source = s.server.createCommandSourceStack()
		.withLevel(s.level)
		.withPosition(Vec3.atCenterOf(target))
		.withPermission(4)
		.withSuppressedOutput();
	// The budget was rounded up to a whole number for the command text, and the check below
	// compares the event's budget with that rounded value.
	s.server.getCommands().performPrefixedCommand(source, "ov td start north " + budget);

	TdData.Event started = TdData.get(s.server).active();
	if (started == null) {
		s.fail("/ov td start north " + budget + " で侵攻が始まらない("
			+ TdData.get(s.server).lastOutcome() + ")");
		return;
	}
	if (started.direction() != TdDirection.NORTH || started.refundable() || Math.abs(started.budget() - budget) > 1e-6) {
		s.fail("コマンドの向き・予算にならない: 向き " + started.direction().key()
			+ " / 予算 " + started.budget() + " / 払い戻し " + started.refundable());
		return;
	}

	double tx = target.getX() + 0.5, tz = target.getZ() + 0.5;
	double north = TdDirection.NORTH.bearing(), half = Math.toRadians(DesignData.td().directionalSpread());
	long begin = helper.getTick();
	helper.onEachTick(() -> {
		if (s.done) return;
		if (!(boolean)TdTestAccess.opening(s.server)[0]) {
			if (helper.getTick() - begin > 60) s.fail("一斉投入が来ない: " + describe(TdData.get(s.server).live()));
			return;
		}
		List<double[]> swarms = TdTestAccess.virtualPositions(s.server);
		if (swarms.isEmpty()) {
			s.fail("一斉投入の群れが無い");
			return;
		}
		for (double[] v : swarms) {
			double off = angleDiff(north, Math.atan2(v[1] - tz, v[0] - tx));
			if (Math.abs(off) > half + 1e-6) {
				s.fail("北の侵攻の群れが北の扇(± " + Math.toDegrees(half) + " 度)の外: "
					+ Math.toDegrees(off) + " 度");
				return;
			}
		}

		// Swarms added just inside the fan's edges must not sidestep out of the fan.
		for (int i = 0; i < 20; i++) {
			// Even i puts the swarm one degree inside the positive edge, and odd i puts it one
			// degree inside the negative edge.
			double edge = north + (i % 2 == 0 ? 1 : -1) * (half - Math.toRadians(1));
			TdTestAccess.addVirtualSwarm(s.server,
				new Vec3(tx + Math.cos(edge) * 150, target.getY(), tz + Math.sin(edge) * 150),
				ModEntities.ARBORA.get(), 1, 0);
			// The swarm just added is the last entry of virtualPositions, and that index is passed
			// to both sidestep helpers.
			int index = TdTestAccess.virtualPositions(s.server).size() - 1;
			TdTestAccess.startSidestep(s.server, index, RandomSource.create(i));
			double off = angleDiff(north, TdTestAccess.sidestepAngle(s.server, index));
			if (Math.abs(off) > half + 1e-6) {
				s.fail("扇の端(" + Math.round(Math.toDegrees(edge - north)) + " 度)の群れが扇の外へ横歩きする: "
					+ Math.toDegrees(off) + " 度");
				return;
			}
		}
		s.pass();
	});
}

/**
 * Java's % keeps the dividend's sign, so diff starts in (-2π, 2π) and is folded into (-π, π]. For
 * example, reference 10° and point 350° give 340°, which becomes -20°.
 */
private static double angleDiff(double reference, double point) {
	double diff = (point - reference) % (Math.PI * 2);
	if (diff > Math.PI) diff -= Math.PI * 2; else if (diff <= -Math.PI) diff += Math.PI * 2;
	return diff;
}


    // 空の群れは、送った隊列の位置の空中に実体化する。
    @GameTest(template = "gametest_empty7", batch = "td_air", timeoutTicks = 120)
    public static void airSwarmMaterializesInTheAirWhereItsSpritesWere(GameTestHelper helper) {
        // First spawns one velophyll through SwarmSpawner.spawnPlaced at a fixed point and yaw,
        // and checks its position, yaw, TD tag and swarm attachment. Next, a three-velophyll air
        // virtual swarm must plan spawn points that match the client formation in x and z and sit
        // no more than 2 below its centre. The swarm must materialize within 45 ticks without
        // starting a sidestep. Every flyer must then be within 2 blocks of a planned point and at
        // least 3 above relative y 9.
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(0, 2, 0));
        if (s.target(target) == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        String id = s.eventId();

        // 中心の周り 3x3 チャンクを読み込んだままにする
        BlockPos middle = s.abs(new BlockPos(3, 0, 3));
        // Keeps the nine chunks around the arena's centre force-loaded, and the stage releases
        // them during cleanup.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                s.forceChunk(middle.offset(dx * 16, 0, dz * 16));
        // 決まった位置・向きに 1 体だけ直接湧かせ、印と所属が付くことを確かめる
        Vec3 spot = helper.absoluteVec(new Vec3(3.5, 28.0, 3.5));
        var placed = SwarmSpawner.spawnPlaced(s.level,
                List.of(new SwarmSpawner.Placement(
                        ModEntities.VELOPHYLL.get(), spot.x, spot.y, spot.z, 45.0F)),
                SwarmOrigin.TD, id, null);
        s.spawned.addAll(placed.members());
        if (placed.members().size() != 1) { s.fail("決まった位置にヴェロフィルが湧かない: " + placed.members().size() + " 体"); return; }
        Mob one = placed.members().get(0);
        // wrapDegrees folds the yaw difference into −180 to 180, so 405 and 45 compare as equal.
        if (one.position().distanceTo(spot) > 1.0E-6 || Math.abs(Mth.wrapDegrees(one.getYRot() - 45.0f)) > 1.0E-3f
                || !EventMobs.has(one, EventMobs.Kind.TD, id) || !OvAttach.hasData(one, ModAttachments.SWARM)) {
            s.fail("決まった位置・向きに湧かない / 印・所属が無い: " + one.position() + "・向き " + one.getYRot() + "(" + spot + "・45 のはず)");
            return;
        }
        one.discard();
        // 仮想の空の群れ(3 体)を足す
        Vec3 center = helper.absoluteVec(new Vec3(3.5, 24.0, 3.5));
        TdTestAccess.addAirVirtualSwarm(s.server, center, ModEntities.VELOPHYLL.get(), 3);
        List<SwarmSpawner.Placement> expected = TdTestAccess.airPlacements(s.level, 0);
        var views = TdTestAccess.hordeViews(s.server);
        if (expected.size() != 3 || views.size() != 1) {
            s.fail("空の群れの湧く位置が " + expected.size() + " つ・送る群れが " + views.size() + " つ(3 と 1 のはず)");
            return;
        }
        // 湧く予定地点の x・z は送る群れの隊列と一致し、高さは中心より 2 を超えて下がらない
        var view = views.get(0);
        // slots gives each head's formation slot from the view's id and counts. HordeFormation
        // turns a slot into world x and z along the view's direction.
        var slots = HordeFormation.slots(view.id(), view.counts());
        for (int i = 0; i < expected.size(); i++) {
            var p = expected.get(i);
            double sx = HordeFormation.x(view.x(), view.dirX(), view.dirZ(), slots.get(i));
            double sz = HordeFormation.z(view.z(), view.dirX(), view.dirZ(), slots.get(i));
            if (Math.abs(p.x() - sx) > 1.0E-4 || Math.abs(p.z() - sz) > 1.0E-4 || p.y() < center.y - 2.0 - 1.0E-6) {
                s.fail("空の群れの " + i + " 体目の湧く位置 (" + p.x() + ", " + p.y() + ", " + p.z()
                        + ") が身代わりの隊列 (" + sx + ", ≥" + (center.y - 2.0) + ", " + sz + ") と違う");
                return;
            }
        }

        double ceiling = helper.absoluteVec(new Vec3(0.0, 9.0, 0.0)).y;
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) return;
            TdData.Event e = TdData.get(s.server).active();
            if (e == null) { s.fail("侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")"); return; }
            if (!e.virtualSwarms().isEmpty()) {
                // sidestepAngle reads NaN while no sidestep is running. A number here means the
                // swarm started walking the ring instead of being placed in the air.
                if (!Double.isNaN(TdTestAccess.sidestepAngle(s.server, 0))) {
                    s.fail("空の群れを置けずに横歩きを始めた(空中に湧かせていない?)");
                } else if (helper.getTick() - begin > TWO_BOOKKEEPINGS) {
                    s.fail("帳簿を 2 回待っても空の群れが実体にならない: " + describe(e));
                }
                return;
            }
            List<Mob> flyers = s.level.getEntitiesOfClass(Mob.class, s.attackerSweep(),
                    m -> m.getType() == ModEntities.VELOPHYLL.get()
                            && EventMobs.has(m, EventMobs.Kind.TD, id) && !m.isRemoved());
            s.spawned.addAll(flyers);
            if (flyers.isEmpty()) { s.fail("空の群れが仮想の一覧から消えたのに、ヴェロフィルが 1 体もいない"); return; }
            for (Mob m : flyers) {
                // いちばん近い予定地点から 2 以内で、天井より 3 以上上にいること
                double best = Double.MAX_VALUE;
                SwarmSpawner.Placement near = null;
                for (SwarmSpawner.Placement p : expected) {
                    double d = m.position().distanceTo(new Vec3(p.x(), p.y(), p.z()));
                    if (d < best) { best = d; near = p; }
                }
                if (near == null || best > 2.0 || m.getY() < ceiling + 3.0) {
                    s.fail("ヴェロフィルが予定の位置の空中にいない: " + m.position()
                            + "(いちばん近い予定 " + (near == null ? "なし" : "(" + near.x() + ", " + near.y() + ", " + near.z() + ")")
                            + "、天井 " + ceiling + ")");
                    return;
                }
            }
            s.pass();
        });
    }

    // 置けない群れは跳ばずに、保持の輪に沿って行き先の向きまで歩く。
    @GameTest(template = "gametest_empty7", batch = "td_sidestep", timeoutTicks = 260)
    public static void unplaceableSwarmWalksAlongTheRingInsteadOfJumping(GameTestHelper helper) {
        // Raises the materialize radius to 400, places a three-arbora virtual swarm on the hold
        // ring at +x, and starts a sidestep with seed 4. The goal must lie 10 to 20 degrees off
        // the +x axis, in either direction. The sent view must run along the ring's tangent at the
        // swarm's speed, with the remaining arc as its travel. On every tick the swarm may move at
        // most speed × move interval and must stay on the ring, until it stops exactly at the goal
        // angle within 240 ticks.
        TdStage s = new TdStage(helper);
        TdTable.Json json = new TdTable.Json();
        json.materializeRadius = 400.0;
        s.useTable(TdTable.fromJson(json));
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) return;
        TdTicker.setIgnorePlayersForTests(true);
        double tx = target.getX() + 0.5;
        double tz = target.getZ() + 0.5;
        double hold = TdTestAccess.holdRing();
        double speed = 1.0;
        // 目標の +x 側、保持の輪の上に仮想の群れを置いて横歩きを始めさせる
        TdTestAccess.addVirtualSwarm(s.server, new Vec3(tx + hold, target.getY(), tz),
                ModEntities.ARBORA.get(), 3, speed);
        TdTestAccess.startSidestep(s.server, 0, RandomSource.create(4L));
        double goal = TdTestAccess.sidestepAngle(s.server, 0);
        // 1 度のラジアン
        double deg = 0.017453292519943295;
        if (Double.isNaN(goal) || Math.abs(goal) < 10.0 * deg - 1e-09 || Math.abs(goal) > 20.0 * deg + 1e-09) {
            s.fail("横歩きの行き先が " + Math.toDegrees(goal) + " 度(±10〜20 度のはず)");
            return;
        }
        List<TdHordePayload.Swarm> views = TdTestAccess.hordeViews(s.server);
        if (views.size() != 1) {
            s.fail("送る群れが " + views.size() + " つ(1 のはず)");
            return;
        }
        // 送る形は輪の接線方向・群れの速さ・残りの弧の長さ
        TdHordePayload.Swarm view = views.get(0);
        // At +x the tangent is (0, +1) for a positive goal and (0, −1) for a negative one.
        float expectZ = goal > 0.0 ? 1.0F : -1.0F;
        // Travel is the arc length, the angle times the radius. For example, a 15-degree goal
        // (0.2618 rad) on a ring of 40 gives about 10.47 blocks.
        if (Math.abs(view.dirX()) > 1.0E-4F || Math.abs(view.dirZ() - expectZ) > 1.0E-4F
                || Math.abs(view.speed() - speed) > 1.0E-5F
                || Math.abs(view.travel() - Math.abs(goal) * hold) > 1.0E-3) {
            s.fail("横歩きの送る形: 向き (" + view.dirX() + ", " + view.dirZ()
                    + ")・速さ " + view.speed() + "・残り " + view.travel() + "((0, "
                    + expectZ + ")・" + speed + "・" + Math.abs(goal) * hold + " のはず)");
            return;
        }

        // Starts at the swarm's placement point, so the first tick's step is measured from there.
        double[] last = {tx + hold, tz};
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) return;
            TdData.Event e = TdData.get(s.server).active();
            if (e == null) { s.fail("侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")"); return; }
            List<TdData.VirtualSwarm> virtual = e.virtualSwarms();
            if (virtual.isEmpty()) { s.fail("横歩きの群れが消えた: " + describe(e)); return; }
            TdData.VirtualSwarm v = virtual.get(0);
            double step = Math.sqrt((v.x() - last[0]) * (v.x() - last[0])
                    + (v.z() - last[1]) * (v.z() - last[1]));
            // The radius must stay within 1e-6 of the ring, so a chord cutting inside the ring
            // fails.
            double r = Math.sqrt((v.x() - tx) * (v.x() - tx) + (v.z() - tz) * (v.z() - tz));
            // 1 回の移動は速さ×間隔まで、目標からの距離は輪の半径のまま
            if (step > speed * TdTestAccess.moveInterval() + 1e-06 || Math.abs(r - hold) > 1e-06) {
                s.fail("横歩きで 1 度に " + step + " ブロック動いた・距離 " + r + "("
                        + speed * TdTestAccess.moveInterval() + " 以下・距離 " + hold + " のはず)");
                return;
            }
            last[0] = v.x();
            last[1] = v.z();
            // A NaN angle means the sidestep has ended, and the swarm must then sit at the goal
            // angle.
            if (Double.isNaN(TdTestAccess.sidestepAngle(s.server, 0))) {
                double reached = Math.atan2(v.z() - tz, v.x() - tx);
                if (Math.abs(reached - goal) > 1e-06) {
                    s.fail("横歩きの着いた向きが " + Math.toDegrees(reached) + " 度(" + Math.toDegrees(goal) + " 度のはず)");
                    return;
                }
                s.pass();
            } else if (helper.getTick() - begin > 240L) {
                s.fail("横歩きが終わらない(いま " + Math.toDegrees(Math.atan2(v.z() - tz, v.x() - tx))
                        + " 度、行き先 " + Math.toDegrees(goal) + " 度)");
            }
        });
    }

    /**
     * Adds a mob with AI off at a template position and records it for cleanup. The result of
     * addFreshEntity is ignored, so a refused mob is still returned and recorded, and the hostile
     * test checks admission itself. If the stage is already done, s.fail returns without throwing,
     * and the explicit throw is what stops the caller.
     */
    private static <T extends Mob> T placeRaw(TdStage s, EntityType<T> type, Vec3 rel) {
        T mob = type.create(s.level);
        if (mob == null) { s.fail("作れない: " + EntityType.getKey(type)); throw new IllegalStateException("unreachable"); }
        Vec3 abs = s.helper.absoluteVec(rel);
        mob.moveTo(abs.x, abs.y, abs.z, 0.0F, 0.0F);
        mob.setNoAi(true);
        s.level.addFreshEntity(mob);
        s.spawned.add(mob);
        return mob;
    }

    /// 群れの状態と、各メンバーの位置・登りの状態・経路(先頭 16 点)を一行にまとめる。

    private static String climbDebug(GameTestHelper helper, Swarm swarm) {
        // Each member is marked V for the vanguard or F for a follower. Then come its position,
        // its clinging and ground flags and climb state (for invader entities), and its path: next
        // node, node count, reach or partial, and up to 16 nodes in template coordinates.
        StringBuilder out = new StringBuilder(swarm.mode().toString())
                .append(" blocked=").append(swarm.consecutiveBlockedLegs());
        for (Mob m : swarm.members()) {
            out.append(" | ").append(swarm.isVanguard(m) ? "V " : "F ").append(helper.relativeVec(m.position()));
            if (m instanceof AbstractOvergrownInvaderEntity inv) {
                out.append(inv.isClinging() ? " cling" : "").append(m.onGround() ? " ground" : "")
                        .append(" {").append(inv.debugClimbState()).append('}');
            }
            Path path = m.getNavigation().getPath();
            if (path != null) {
                out.append(" path[").append(path.getNextNodeIndex()).append('/').append(path.getNodeCount())
                        .append(path.canReach() ? " reach" : " partial").append("]:");
                for (int i = 0; i < path.getNodeCount() && i < 16; i++) {
                    BlockPos n = toRelative(helper, path.getNode(i).asBlockPos());
                    out.append(' ').append(n.getX()).append(',').append(n.getY()).append(',').append(n.getZ());
                }
            }
        }
        return out.toString();
    }

    // 足 y = 2 のアルボラの手は隣の列の y = 1〜4 に届き、y = 5 と 2 列先には届かない
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void blockReachCoversFloorAndPedestal(GameTestHelper helper) {
        // Works on a single arbora with AI off and no invasion, calling Swarm.canReachBlock and
        // Swarm.withinBlockReachHeight directly. The finally block discards the arbora whatever
        // the outcome.
        ServerLevel level = helper.getLevel();
        var arbora = ModEntities.ARBORA.get().create(level);
        if (arbora == null) { helper.fail("アルボラを作れない"); return; }
        var at = helper.absoluteVec(new Vec3(1.5, 2.0, 3.5));
        arbora.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        arbora.setNoAi(true);
        level.addFreshEntity(arbora);
        try {
            // Column x = 2 is next to the arbora standing at x 1.5 with its feet at y 2. y 1 is
            // the block under its feet level, and y 4 is two blocks above it.
            for (int y : new int[]{1, 2, 3, 4}) {
                BlockPos pos = helper.absolutePos(new BlockPos(2, y, 3));
                if (!Swarm.canReachBlock(arbora, pos)) {
                    helper.fail("アルボラ(足 y = 2)の手が隣の列の y = " + y + " に届かない");
                    return;
                }
                if (!Swarm.withinBlockReachHeight(arbora, pos, 0.0)) {
                    helper.fail("「着いた」の高さの判定が y = " + y + " を外す");
                    return;
                }
            }
            if (Swarm.canReachBlock(arbora, helper.absolutePos(new BlockPos(2, 5, 3)))
                    || Swarm.withinBlockReachHeight(arbora, helper.absolutePos(new BlockPos(2, 5, 3)), 0.0)) {
                helper.fail("アルボラ(足 y = 2)の手が y = 5 まで届く");
                return;
            }
            if (Swarm.canReachBlock(arbora, helper.absolutePos(new BlockPos(4, 2, 3)))) {
                helper.fail("アルボラの手が 2 列先の塊に届く");
                return;
            }
            helper.succeed();
        } finally {
            arbora.discard();
        }
    }


/**
 * タワーディフェンスの攻城の GameTest。
 * template: gametest_empty7
 */

    // ---- 真上の塊 ----

    /**
     * 2 段下に沈んだターゲットへ掘る塊を選ぶ: 真上の塊、真上が岩盤なら横の列の塊、
     * 足元 1 段の塊には何も出さない。
     */
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void coverScanDigsDownToSunkenTarget(GameTestHelper helper) {
        // Calls TdSiege.scanCover directly, with a stone floor at y 2 and feet standing on it at
        // (0.5, 3, 3.5). A target below the floor must give the block right above it, even when
        // that block is a chest, or the neighbouring column when that block is bedrock. A target
        // at the floor block itself, with no furthest block, must give null.
        ServerLevel level = helper.getLevel();
        List<BlockPos> placed = new ArrayList<>();
        BlockState stone = Blocks.STONE.defaultBlockState();
        try {
            // (0-4, 2, 2-4) に石の床。
            for (int x = 0; x <= 4; x++) {
                for (int z = 2; z <= 4; z++) {
                    BlockPos p = helper.absolutePos(new BlockPos(x, 2, z));
                    level.setBlock(p, stone, 2);
                    placed.add(p);
                }
            }
            // 1) ターゲットの真上の石を掘る。
            Vec3 feet = helper.absoluteVec(new Vec3(0.5, 3.0, 3.5));
            BlockPos sunken = helper.absolutePos(new BlockPos(3, 1, 3));
            // The sunken target is passed as both the target and the furthest block.
            BlockPos found = TdSiege.scanCover(level, feet, sunken, sunken);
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
            // Placed floor blocks go back to air with clients-only updates. The chest and the
            // bedrock sat at a placed position, so they are cleared too.
            BlockState air = Blocks.AIR.defaultBlockState();
            for (BlockPos p : placed) level.setBlock(p, air, 2);
        }
    }

    /** ガラス板の向こうの灯り・ターゲットの下の灯りに対して壊す塊を選ぶ。 */
    @GameTest(template = "gametest_empty7", batch = "td_lamp", timeoutTicks = 100)
    public static void lampBehindGlassAndUnderTargetIsHandled(GameTestHelper helper) {
        // Without an invasion, asks TdSiege.lampBreachFor which block to break in two layouts. A
        // lamp behind a two-high glass pane column must give the lower pane. A lamp under the
        // target must give the lamp itself. Each query waits three ticks after the blocks are set.
        // cleanUp restores the floor block under the target and discards the arbora before the
        // verdict.
        ServerLevel level = helper.getLevel();
        Mob arbora = ModEntities.ARBORA.get().create(level);
        if (arbora == null) {
            helper.fail("アルボラを作れない");
            return;
        }
        Vec3 at = helper.absoluteVec(new Vec3(0.5, 2.0, 3.5));
        arbora.moveTo(at.x, at.y, at.z, 0, 0);
        arbora.setNoAi(true);
        level.addFreshEntity(arbora);

        BlockPos target = helper.absolutePos(new BlockPos(6, 2, 3));
        BlockPos lampBehindGlass = helper.absolutePos(new BlockPos(4, 2, 3));
        BlockPos paneLow = helper.absolutePos(new BlockPos(2, 2, 3));   // ガラス板の列
        BlockPos paneHigh = helper.absolutePos(new BlockPos(2, 3, 3));
        BlockPos lampUnder = helper.absolutePos(new BlockPos(6, 1, 3));
        BlockState lamp = ModBlocks.REPELLENT_LAMP.get().defaultBlockState();
        // The floor state is saved so the lamp placed in that spot can be replaced with the
        // original block.
        BlockState floor = level.getBlockState(lampUnder);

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
        // Covers the arena with a stone ceiling at y 3, puts the target under it at (3, 2, 3), and
        // places two arbora on top. Any loss of hit points within 1300 ticks passes. The failure
        // reports whether the block above the target is gone, along with the swarm's state and the
        // siege debug text.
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
            if (be.hp() < max - EPS) {
                s.pass();                    // 真上から目印が削れはじめた
                return;
            }
            if (helper.getTick() >= 1300) {
                Swarm now = SwarmManager.get(s.level, id);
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
        // An arbora with AI off stands on the rim at (4.5, 4, 3.5), beside the column x = 3. The
        // block two below, (3, 2, 3), must be out of reach while (3, 3, 3) above it is stone. Once
        // that stone is gone, the block must be both reachable and within arrival height. (3, 1,
        // 3), three below, must stay out of reach.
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
            BlockPos deeper = helper.absolutePos(new BlockPos(3, 1, 3));   // 3 段下
            if (Swarm.canReachBlock(arbora, deeper)) {
                helper.fail("3 段下の塊にまで手が届く");
                return;
            }
            helper.succeed();
        } finally {
            // Clears the stone again in case a check failed while it was still in place.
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
        // Asks shaftHole for the first layer of a 3-wide shaft through a stone floor at y 3 toward
        // (3, 2, 3). The expected layer is 9 cells led by (3, 3, 3), within x and z 2 to 4. With
        // one corner cell turned to bedrock it must be 8 cells. With the key cell (3, 3, 3) turned
        // to bedrock it must be 9 cells led by (2, 3, 3), lying at x ≤ 2 and z 2 to 4.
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
            if (cells.size() != 8) {
                helper.fail("まわりの列の岩盤を飛ばした縦穴が " + cells.size() + " マス(8 のはず)");
                return;
            }
            // 要の列が岩盤 → 横の縦穴。
            level.setBlock(helper.absolutePos(new BlockPos(2, 3, 2)), stone, Block.UPDATE_CLIENTS);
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
        // Builds a cliff two high at x 5 to 6 and asks bridgeSteps for a plan from feet at (1, 2,
        // 3) to the top at (6, 4, 3): once for blocks to place and once, with false, for blocks to
        // clear. The place plan must be the four cells (4, 2, 2..5), and the clear plan must be
        // empty. Removing the back column (leaving a one-block wall), and then the front column
        // (leaving flat ground), must each give null.
        ServerLevel level = helper.getLevel();
        List<BlockPos> placed = new ArrayList<>();
        BlockState stone = Blocks.STONE.defaultBlockState();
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
            // Every call in this test passes the same numeric arguments, so only the terrain
            // changes between cases.
            List<BlockPos> deck = TdTestAccess.bridgeSteps(level, feet, goal, 4, 1, 5, 2, 3,
                    true, arena(helper));
            List<BlockPos> clear = TdTestAccess.bridgeSteps(level, feet, goal, 4, 1, 5, 2, 3,
                    false, arena(helper));
            List<BlockPos> want = new ArrayList<>();
            for (int z = 2; z <= 5; z++) want.add(helper.absolutePos(new BlockPos(4, 2, z)));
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
            for (BlockPos p : placed) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

/**
 * TD（タワーディフェンス）のゲームテスト。
 */

    /** 平らな溝に架ける橋の足場の計画を確かめる。 */
    @GameTest(template = "gametest_empty7", batch = "td")
    public static void bridgePlanSpansGapFlat(GameTestHelper helper) {
        // Two stone platforms, x 0 to 2 and x 5 to 6, each three high, leave a two-wide trench at
        // x 3 to 4. From the rim at (1, 5, 3) toward (6, 5, 3), the plan must be exactly eight
        // cells: x 3 to 4, z 2 to 5, at y 4, level with the platforms' top blocks.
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
            // A size of 8 together with containsAll means no cell is missing or extra, as long as
            // the plan has no duplicates.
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
        // A lone tagged arbora with AI and no swarm is given a bridge project from (1, 2, 3) up
        // the two-high cliff to the target at (6, 4, 3). The test passes when the project reports
        // completed and all four deck cells (4, 2, 2..5) hold overgrown blocks. At tick 450 the
        // failure reports how many were placed, the builder count and the completion flag.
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
        BlockPos focus = s.abs(new BlockPos(6, 4, 3));
        if (s.target(focus) == null || !s.start(focus, 0.0)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);

        String event = s.eventId();
        s.mob(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), false, null, event);

        // 橋の足場が置かれる位置を登録しておく。
        for (int z = 2; z <= 5; z++) {
            // The deck cells are recorded in built before anything is built, so cleanup turns the
            // placed bridge blocks back to air.
            s.built.add(s.abs(new BlockPos(4, 2, z)));
        }
        TdBridges.Project project = TdTestAccess.startBridge(s.level, s.abs(new BlockPos(1, 2, 3)), focus, 4, 1, 5,
                2, 3, arena(helper));
        // A null project means no bridge could be planned, and the test stops there.
        if (project == null) {
            s.fail("\u53f0\u306e\u624b\u524d\u306b\u6a4b\u3092\u8a08\u753b\u3067\u304d\u306a\u3044");
            return;
        }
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
            if (project.completed() && placed == 4) {
                s.pass();
                return;
            }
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
        // The bedrock cliff cannot be broken, so this three-member swarm has to climb to its top.
        // The test passes once the shielder, still alive, reaches y 4 minus 0.1. bridged records
        // whether a bridge was ever requested, and is used only in the failure message.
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
        // The deck cells along x = 3 are recorded for cleanup in advance.
        for (int z = 0; z <= 6; z++) {
            s.built.add(s.abs(new BlockPos(3, 2, z)));
        }
        BlockPos focus = s.abs(new BlockPos(6, 4, 3));
        if (s.target(focus) == null || !s.start(focus, 0.0)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        // Each TdStage constructor sets the bridge shape back to (0, 0, 1, 1, null), so this
        // override lasts until the next stage is built.
        TdTestAccess.setBridgeShape(6, 6, 2, 3, arena(helper));
        String event = s.eventId();
        UUID id = UUID.randomUUID();
        Mob shielder = s.member(ModEntities.OVERGROWN_SHIELDER.get(), new Vec3(1.5, 2.0, 3.5), id, 0,
                3, event, false);
        s.member(ModEntities.ARBORA.get(), new Vec3(0.5, 2.0, 1.5), id, 1, 3, event, false);
        s.member(ModEntities.ARBORA.get(), new Vec3(0.5, 2.0, 5.5), id, 2, 3, event, false);
        TdTestAccess.setAlive(s.server, 3);
        Swarm swarm = SwarmManager.get(s.level, id);
        if (swarm == null) {
            s.fail("TD \u306e\u653b\u3081\u624b\u306e\u7fa4\u308c\u304c\u6e67\u304b\u305b\u305f\u6642\u70b9\u3067\u767b\u9332\u3055\u308c\u3066\u3044\u306a\u3044");
            return;
        }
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
            if (shielder.isAlive() && shielder.getY() >= s.abs(new BlockPos(0, 4, 0)).getY() - 0.1) {
                s.pass();
                return;
            }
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
        // A tagged husk holding a diamond, with a drop chance of 2, is hurt for 1000. Two ticks
        // later the target storage must hold exactly one diamond, and no diamond item may lie
        // within 2 blocks of the bounds. The storage is emptied before the verdict.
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
        husk.hurt(s.level.damageSources().generic(), 1000.0F);
        helper.runAfterDelay(2L, () -> {
            int stored = 0;
            for (int i = 0; i < be.storage().getContainerSize(); i++) {
                ItemStack stack = be.storage().getItem(i);
                if (stack.is(Items.DIAMOND)) {
                    stored += stack.getCount();
                }
            }
            List<ItemEntity> loose = s.level.getEntitiesOfClass(ItemEntity.class, helper.getBounds().inflate(2.0),
                    e -> e.getItem().is(Items.DIAMOND));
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
        // Builds a TargetBlockEntity without placing it in the world and works only on its
        // storage: 216 slots, filled with 216 stacks of 64 dirt. A drop of 5 cobblestone must then
        // stay whole. After slot 100 is emptied, a drop of 70 cobblestone must put 64 into slot
        // 100 and leave 6 in the drop.
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(3, 2, 3));
        TargetBlockEntity be = new TargetBlockEntity(pos, ModBlocks.TARGET_BLOCK.get().defaultBlockState());
        TargetStorage storage = be.storage();
        if (storage.getContainerSize() != 216) {
            helper.fail("\u53ce\u7d0d\u304c " + storage.getContainerSize()
                    + " \u30de\u30b9(\u30e9\u30fc\u30b8\u30c1\u30a7\u30b9\u30c8 4 \u3064 = 216 \u306e\u306f\u305a)");
            return;
        }
        // 全マスを土で埋める。
        for (int i = 0; i < 216; i++) {
            // insert returns whatever did not fit. Any remainder while filling means the storage
            // took fewer than 216 full stacks.
            ItemStack rest = storage.insert(new ItemStack(Items.DIRT, 64), 0);
            if (!rest.isEmpty()) {
                helper.fail(i + " \u5c71\u76ee\u306e\u571f\u304c\u5165\u3089\u306a\u3044(\u6b8b\u308a "
                        + rest.getCount() + ")");
                return;
            }
        }
        List<ItemEntity> drops = new ArrayList<>();
        drops.add(new ItemEntity(level, pos.getX(), pos.getY(), pos.getZ(), new ItemStack(Items.COBBLESTONE, 5)));
        // collectDrops takes the drops through an iterator, and the list is checked afterwards for
        // whatever stayed on the ground.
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
        // Sets a cap of 2, a reserve of 20 and a 20-tick spawn interval, with two tagged husks
        // already counted alive. After 90 ticks, several intervals later, exactly 2 attackers must
        // still be loaded while the event holds at least one virtual head.
        TdStage s = new TdStage(helper);
        TdTable.Json json = new TdTable.Json();
        json.concurrentCap = 2;
        json.virtualReserve = 20;
        json.swarmSpawnIntervalTicks = 20;
        s.useTable(TdTable.fromJson(json));
        BlockPos focus = s.abs(new BlockPos(1, 2, 1));
        if (s.target(focus) == null || !s.start(focus, 30.0)) {
            return;
        }
        TdTicker.setIgnorePlayersForTests(true);
        String event = s.eventId();
        s.husk(3.5, 5.5, event);
        s.husk(5.5, 5.5, event);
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
            if (TdTicker.loadedAttackers(s.level) != 2) {
                s.fail("\u4e0a\u9650\u3061\u3087\u3046\u3069\u306a\u306e\u306b\u8aad\u307f\u8fbc\u307e\u308c\u3066\u3044\u308b\u653b\u3081\u624b\u304c "
                        + TdTicker.loadedAttackers(s.level) + " \u4f53(2 \u306e\u306f\u305a)");
                return;
            }
            if (e.virtualSize() <= 0) {
                s.fail("\u4e0a\u9650\u304c\u57cb\u307e\u3063\u3066\u3044\u308b\u9593\u306b\u63a7\u3048\u306e\u7fa4\u308c\u304c\u4f5c\u3089\u308c\u306a\u3044: "
                        + describe(e));
                return;
            }
            s.pass();
        });
    }

    /**
     * A box from the template origin to (6, 7, 6), handed to bridge planning as the area it works
     * in.
     */
    private static BoundingBox arena(GameTestHelper helper) {
        return BoundingBox.fromCorners(helper.absolutePos(new BlockPos(0, 0, 0)),
                helper.absolutePos(new BlockPos(6, 7, 6)));
    }

    /**
     * Lists the cells in template coordinates inside brackets, or a fixed marker when there is no
     * plan.
     */
    private static String describeCells(GameTestHelper helper, @Nullable List<BlockPos> cells) {
        if (cells == null) {
            return "\u8a08\u753b\u306a\u3057";
        }
        StringBuilder out = new StringBuilder("[");
        for (BlockPos cell : cells) {
            if (out.length() > 1) {
                out.append(' ');
            }
            out.append(toRelative(helper, cell).toShortString());
        }
        return out.append(']').toString();
    }

    /**
     * Null-safe: null becomes a fixed marker instead of a position.
     */
    private static String rel(GameTestHelper helper, @Nullable BlockPos abs) {
        return abs == null ? "\u306a\u3057" : toRelative(helper, abs).toShortString();
    }

    /**
     * Template coordinates are the absolute position minus the absolute position of the template
     * origin.
     */
    private static BlockPos toRelative(GameTestHelper helper, BlockPos abs) {
        return abs.subtract(helper.absolutePos(BlockPos.ZERO));
    }

    /** 生きている侵攻の的の近くでだけ生態系防衛が止まる。 */
    @GameTest(template = "gametest_empty7", batch = "td_defense")
    public static void ecosystemDefenseSuppressedNearLiveInvasion(GameTestHelper helper) {
        // Reads defenseSuppressRadius rounded down and checks suppression at the target, at
        // exactly that many blocks along +x, and at one block further. Before the start and after
        // a forced stop, suppression must be off at the target. During the invasion it must cover
        // the target and the edge block, but not the block beyond. For example, a radius of 8.5
        // puts the edge at 8 and makes 9 outside.
        TdStage s = new TdStage(helper);
        BlockPos focus = s.abs(new BlockPos(3, 2, 3));
        if (s.target(focus) == null) {
            return;
        }
        int r = (int) Math.floor(DesignData.td().defenseSuppressRadius());
        BlockPos edge = focus.offset(r, 0, 0);
        BlockPos outside = focus.offset(r + 1, 0, 0);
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
        TdTicker.forceStop(s.server);
        if (TdEvents.suppressesEcosystemDefense(s.level, focus)) {
            s.fail("\u4fb5\u653b\u304c\u7d42\u308f\u3063\u3066\u3082\u751f\u614b\u7cfb\u9632\u885b\u3092\u6b62\u3081\u305f\u307e\u307e");
            return;
        }
        s.pass();
    }

    @GameTest(template = "gametest_empty7", batch = "td_abandon", timeoutTicks = 200)
    public static void abandonedInvasionRefundsBudgetAndVirtual(GameTestHelper helper) {
        // Sets abandonTicks to 20, moves 300 world biomass into the budget through a null start,
        // and adds a moving four-arbora virtual swarm. While the event is paused, its first
        // swarm's x must hold still. Within 150 ticks the event must end as ABANDONED after having
        // been paused, and must return 300 plus four arbora costs to the world.
        TdStage s = new TdStage(helper);
        TdTable.Json json = new TdTable.Json();
        json.abandonTicks = 20;
        s.useTable(TdTable.fromJson(json));
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        if (s.target(target) == null) return;
        EcosystemData eco = EcosystemData.get(s.server);
        eco.setBiomass(300.0);
        if (!s.start(target, null)) return;
        TdTestAccess.addVirtualSwarm(s.server, Vec3.atCenterOf(target).add(150.0, 0.0, 0.0),
                ModEntities.ARBORA.get(), 4, 0.5);
        // 一時停止中は仮想の群れの位置が動かず、消えもしないことを毎 tick 確かめる。
        double[] last = {eco.biomass()};
        // NaN means no paused tick has been seen yet, and the first paused x is stored here. A
        // paused tick with no virtual swarm also stores NaN.
        double[] pausedX = {Double.NaN};
        long begin = helper.getTick();
        helper.onEachTick(() -> {
            if (s.done) return;
            long t = helper.getTick() - begin;
            TdData data = TdData.get(s.server);
            TdData.Event e = data.live();
            double now = eco.biomass();
            if (e != null) {
                if (e.paused()) {
                    if (!TdEvents.isPaused(s.level)) {
                        s.fail("侵攻が一時停止しているのに TdEvents.isPaused が false");
                        return;
                    }
                    double x = e.virtualSwarms().isEmpty()
                            ? Double.NaN : e.virtualSwarms().get(0).x();
                    if (Double.isNaN(pausedX[0])) {
                        pausedX[0] = x;
                    } else if (Double.isNaN(x) || Math.abs(x - pausedX[0]) > 1.0e-9) {
                        s.fail("一時停止中に仮想の群れが進んだ・消えた: x "
                                + pausedX[0] + " → " + x);
                        return;
                    }
                }
                // 一時停止中でも、取りやめまでの猶予は進む。
                if (t > 150) {
                    s.fail("誰もいないまま取りやめにならない: " + describe(e));
                    return;
                }
                // Biomass is recorded on each live tick, so the refund is the change on the ending
                // tick.
                last[0] = now;
                return;
            }
            if (Double.isNaN(pausedX[0])) {
                s.fail("一時停止を経ずに終わった(" + data.lastOutcome() + ")");
                return;
            }
            if (data.lastOutcome() != TdData.Outcome.ABANDONED) {
                s.fail("取りやめ以外の終わり方: " + data.lastOutcome());
                return;
            }
            double refund = now - last[0];
            double expected = 300.0 + arboraCost(4);
            if (Math.abs(refund - expected) > 1.0e-6) {
                s.fail("取りやめの払い戻しが " + refund + "(予算 300 + 仮想の群れ アルボラ 4 体 × "
                        + arboraCost(1) + " = " + expected + " のはず)");
                return;
            }
            s.pass();
        });
    }

    // ===========================================================================
    // 補助
    // ===========================================================================

    private static double arboraCost(int count) {
        // The cost of count arbora, from MobStats.tdCost. For example, 7 arbora at a cost of 3
        // give 21.
        return count * MobStats.tdCost(ModEntities.ARBORA.get());
    }

    private static double priciestTdCost() {
        // Starts at 1.0, so the result is at least 1 even if every cost is lower. The raw
        // EntityType cast lets each registered type be passed to tdCost.
        double max = 1.0;
        for (DeferredHolder<EntityType<?>, ? extends EntityType<?>> holder : ModEntities.ENTITY_TYPES.getEntries()) {
            max = Math.max(max, MobStats.tdCost((EntityType) holder.get()));
        }
        return max;
    }

    private static float frontDamage(Mob mob, TdTable td) {
        // A mob with an attack damage attribute hits for that attribute's value. Any other mob
        // falls back to the table's support damage.
        return mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                ? (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE)
                : td.siegeDamageSupport();
    }

    private static void expectStrike(TdStage s, TargetBlockEntity be, Swarm swarm, BlockPos target,
                                     Mob mob, float expected, String who) {
        // siegeDamage reports the amount without striking. The real strike follows and must have
        // the same effect.
        float amount = TdTestAccess.siegeDamage(mob, swarm);
        if (Math.abs(amount - expected) > 1.0e-3f) {
            s.fail(who + " の 1 回の削りが " + amount + "(" + expected + " のはず)");
            return;
        }
        float before = be.hp();
        boolean hit = TdTestAccess.strike(mob, swarm, target, false);
        float lost = before - be.hp();
        // A strike must report a hit exactly when the expected amount is positive, and the hit
        // points lost must equal that amount within 1e-3.
        if (hit != (expected > 0.0f)) {
            s.fail(who + " が叩いた答えが " + hit + "(削る量 " + expected + ")");
            return;
        }
        if (Math.abs(lost - expected) > 1.0e-3f) {
            s.fail(who + " の一撃で耐久が " + lost + " 減った(" + expected + " のはず)");
        }
    }

    /**
     * Compares the live event's alive and killed counts. If the invasion has already ended, the
     * test fails with its last outcome.
     */
    private static void expectAlive(TdStage s, int alive, int killed, String what) {
        TdData.Event e = TdData.get(s.server).active();
        if (e == null) {
            s.fail(what + ": 侵攻が終わった(" + TdData.get(s.server).lastOutcome() + ")");
            return;
        }
        if (e.alive() != alive || e.killed() != killed) {
            s.fail(what + ": 生きている " + e.alive() + " / 倒した " + e.killed()
                    + "(" + alive + " / " + killed + " のはず)");
        }
    }

    private static void expectLoaded(TdStage s, int expected, String what) {
        // Counts the attackers in the loaded table that TdTicker keeps.
        int n = TdTicker.loadedAttackers(s.level);
        if (n != expected) {
            s.fail(what + ": 読み込まれている攻め手の表に " + n + " 体(" + expected + " 体のはず)");
        }
    }

    /**
     * A one-line summary of an event for failure messages: state, budget to two places, virtual
     * swarms and heads, alive attackers with their cost, killed count, and whether it is paused.
     */
    private static String describe(@Nullable TdData.Event e) {
        if (e == null) return "侵攻なし";
        return e.state() + " 予算 " + String.format(Locale.ROOT, "%.2f", e.budget())
                + " / 仮想 " + e.virtualSwarms().size() + " 群れ " + e.virtualSize() + " 体"
                + " / 生きている " + e.alive() + "(値段 " + String.format(Locale.ROOT, "%.1f", e.aliveCost()) + ")"
                + "/ 倒した " + e.killed() + (e.paused() ? " / 一時停止" : "");
    }

    /** 壁探しの試験用。置いたブロックを覚えておき、まとめて空気へ戻す。 */
    private static final class WallScan {
        /**
         * Harness for the breach-scan test. The target and the feet point are kept in template
         * coordinates and converted when used.
         */
        final GameTestHelper helper;
        final net.minecraft.server.level.ServerLevel level;
        final Vec3 from;
        final BlockPos target;
        final List<BlockPos> placed = new ArrayList<>();

        WallScan(GameTestHelper helper, Vec3 from, BlockPos target) {
            this.helper = helper;
            this.level = helper.getLevel();
            this.from = from;
            this.target = target;
        }

        void put(int x, int y, int z, BlockState state) {
            BlockPos abs = helper.absolutePos(new BlockPos(x, y, z));
            // A clients-only update, so no neighbour update is sent while the test wall stands.
            level.setBlock(abs, state, Block.UPDATE_CLIENTS);
            placed.add(abs);
        }

        void clear() {
            BlockState air = Blocks.AIR.defaultBlockState();
            for (BlockPos p : placed) level.setBlock(p, air, Block.UPDATE_CLIENTS);
            placed.clear();
        }

        void expect(String what, int width, int height, @Nullable BlockPos expected) {
            // Calls TdSiege.scanWall with absolute coordinates and converts the answer back, so
            // expected positions can be written in template coordinates. Objects.equals handles
            // null on either side.
            BlockPos found = TdSiege.scanWall(level, helper.absoluteVec(from),
                    helper.absolutePos(target), width, height);
            BlockPos rel = found != null ? toRelative(helper, found) : null;
            if (!Objects.equals(rel, expected)) {
                helper.fail(what + ": 壊す壁が "
                        + (rel == null ? "なし" : rel.toShortString())
                        + "(期待は " + (expected == null ? "なし" : expected.toShortString()) + ")");
            }
        }
    }

    /**
     * TD 試験の土台。試験の間に変えた世界の状態を、片づけで元へ戻す。
     */
    private static final class TdStage {
        /**
         * A stage shared by most of the tests. The constructor snapshots state and resets the test
         * switches, and pass and fail run cleanUp once before reporting. spawned and built collect
         * the entities and blocks to remove, and forced holds the chunks to release.
         */
        final GameTestHelper helper;
        final ServerLevel level;
        final MinecraftServer server;
        final List<Entity> spawned = new ArrayList<>();
        final List<BlockPos> built = new ArrayList<>();
        private final List<int[]> forced = new ArrayList<>();
        /**
         * Snapshots taken at construction: the invasion ledger from isolate, the spore devices,
         * the world biomass and the design table. Each one is put back at the end of cleanUp.
         */
        private final CompoundTag ledger;
        private final long[][] devices;
        private final double biomass;
        private final TdTable table;
        /**
         * Set at the start of cleanUp. Once it is true, pass, fail and the failure listener do
         * nothing.
         */
        boolean done;

        TdStage(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.getLevel();
            this.server = level.getServer();
            // The snapshots are taken first, so everything the test changes afterwards can be
            // undone.
            this.ledger = TdTestAccess.isolate(server);
            this.devices = com.veltera.overgrownvegetation.spore.SporeDeviceData.isolateForTests(level);
            this.biomass = com.veltera.overgrownvegetation.ecosystem.EcosystemData.get(server).biomass();
            this.table = com.veltera.overgrownvegetation.data.DesignData.td();
            com.veltera.overgrownvegetation.td.TdTicker.setIgnorePlayersForTests(false);
            TdTestAccess.setBridgeShape(0, 0, 1, 1, null);

            // 不合格で終わったときも片づけを済ませる。
            helper.testInfo.addListener(new GameTestListener() {
                @Override public void testStructureLoaded(GameTestInfo info) {}
                @Override public void testPassed(GameTestInfo info, GameTestRunner runner) {}
                @Override public void testFailed(GameTestInfo info, GameTestRunner runner) {
                    if (TdStage.this.done) return;
                    try {
                        cleanUp();
                    } catch (RuntimeException e) {
                        OvergrownVegetation.LOGGER.error(
                                "TD \u306e\u30c6\u30b9\u30c8\u306e\u7247\u4ed8\u3051\u306b\u5931\u6557: {}",
                                info.getTestName(), e);
                    }
                }
                @Override
                public void testAddedForRerun(GameTestInfo oldTest, GameTestInfo newTest,
                                              GameTestRunner runner) {}
            });
        }

        /** テンプレート空間の座標を、この試験の実座標へ。 */
        BlockPos abs(BlockPos rel) {
            return helper.absolutePos(rel);
        }

        void put(BlockPos abs, BlockState state) {
            // Neighbour updates let placed blocks connect and react as they would in play.
            // immutable() stores a copy in case the caller passed a mutable position.
            level.setBlock(abs, state, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            built.add(abs.immutable());
        }

        void forceChunk(BlockPos abs) {
            // Shifting by 4 turns block coordinates into chunk coordinates.
            int cx = abs.getX() >> 4;
            int cz = abs.getZ() >> 4;
            // Only chunks this stage newly forced are recorded, so cleanup releases just those.
            if (level.setChunkForced(cx, cz, true)) forced.add(new int[] {cx, cz});
            // getChunk loads the chunk now, before anything is written into it.
            level.getChunk(cx, cz);
        }

        /** ターゲットブロックを置き、台帳(TdTargets)から引く。載らなければ不合格。 */
        @Nullable
        TargetBlockEntity target(BlockPos abs) {
            // put records the target block for cleanup like any other block. A null return tells
            // the caller to stop, since fail has already run.
            put(abs, ModBlocks.TARGET_BLOCK.get().defaultBlockState());
            TargetBlockEntity be = TdTargets.get(level, abs);
            if (be == null) {
                fail("置いたターゲットブロックが台帳(TdTargets)に載らない: "
                        + level.getBlockState(abs));
            }
            return be;
        }

        /**
         * Without a direction, the invasion starts with AROUND.
         */
        boolean start(BlockPos target, @Nullable Double budget) {
            return start(target, budget, TdDirection.AROUND);
        }

        boolean start(BlockPos target, @Nullable Double budget, TdDirection direction) {
            // forceStart returns false when it cannot start an invasion, and the stage then fails
            // with a hint that an earlier event may be left over.
            if (!TdTicker.forceStart(level, target, budget, direction)) {
                fail("侵攻を始められない(進行中のイベントが残っている?)");
                return false;
            }
            return true;
        }

        String eventId() {
            String id = TdEvents.activeEventId(level);
            // If the stage is not yet done, helper.fail throws. The explicit throw covers a stage
            // that is already done, where fail returns.
            if (id == null) {
                fail("侵攻中のイベントの id が無い");
                throw new IllegalStateException("unreachable");
            }
            return id;
        }

        /** 試験用の表に差し替える。片づけで元の表へ戻す。 */
        void useTable(com.veltera.overgrownvegetation.td.TdTable table) {
            // The original table is restored from the constructor's snapshot during cleanUp.
            com.veltera.overgrownvegetation.data.DesignData.setTdForTests(table);
        }

        // ---- 召喚 -------------------------------------------------------------------

        /** 試験用の mob を出し、片づけで消すために覚えておく。 */
        <T extends Mob> T mob(EntityType<T> type, Vec3 rel, boolean noAi,
                              @Nullable SwarmMembership membership,
                              @Nullable String tdEventId) {
            // Creates the mob and moves it to the template position with yaw and pitch 0. It
            // attaches the swarm membership and the TD tag when they are given, and records the
            // mob for cleanup.
            T mob = type.create(level);
            if (mob == null) {
                fail("作れない: " + EntityType.getKey(type));
                throw new IllegalStateException("unreachable");
            }
            Vec3 abs = helper.absoluteVec(rel);
            mob.moveTo(abs.x, abs.y, abs.z, 0.0f, 0.0f);
            if (noAi) mob.setNoAi(true);
            if (membership != null) OvAttach.setData(mob, ModAttachments.SWARM, membership);
            if (tdEventId != null) {
                com.veltera.overgrownvegetation.raid.EventMobs.tag(
                        mob, com.veltera.overgrownvegetation.raid.EventMobs.Kind.TD, tdEventId);
            }
            // Every stage mob carries td_spawn_exempt. The summon test requires this same tag on
            // the /summon husks that the invasion admits, and stage mobs are spawned while
            // invasions refuse ordinary adds.
            mob.addTag("overgrown_vegetation.td_spawn_exempt");
            level.addFreshEntity(mob);
            spawned.add(mob);
            return mob;
        }

        /** TD の群れの一員として出す。 */
        <T extends Mob> T member(EntityType<T> type, Vec3 rel, UUID swarmId, int slot,
                                 int peak, String eventId, boolean noAi) {
            // The membership holds the swarm id, slot, TD origin, event id and peak size, and the
            // same event id also tags the mob.
            return mob(type, rel, noAi,
                    new SwarmMembership(swarmId, slot, SwarmOrigin.TD, eventId, peak), eventId);
        }

        <T extends Mob> T climber(EntityType<T> type, Vec3 rel, UUID swarmId, int slot,
                                  int peak, String eventId) {
            // Differs from member by always keeping AI on and by the trailing true in the
            // membership. The climber test then requires swarm.climber() on the swarm these form.
            return mob(type, rel, false,
                    new SwarmMembership(swarmId, slot, SwarmOrigin.TD, eventId, peak, true), eventId);
        }

        Husk husk(double x, double z, @Nullable String tdEventId) {
            // A husk with AI off, standing on the floor at y 2. It is tagged for the given event,
            // or left untagged when the event id is null.
            return mob(EntityType.HUSK, new Vec3(x, 2.0, z), true, null, tdEventId);
        }

        /** 片づけで TD の攻め手を探す範囲。試験の境界から 40 マス広げる。 */
        AABB attackerSweep() {
            // The test bounds grown by 40 blocks, wide enough to catch attackers that walked off
            // the 7 × 7 arena.
            return helper.getBounds().inflate(40.0);
        }

        // ---- 片づけ -----------------------------------------------------------------

        void pass() {
            // The done check turns a late pass after a fail, or a second pass, into a no-op.
            if (done) return;
            cleanUp();
            helper.succeed();
        }

        void fail(String message) {
            if (done) return;
            cleanUp();
            helper.fail(message);
        }

        private void cleanUp() {
            // done is set first, so any pass or fail triggered during cleanup returns at once.
            done = true;
            // 召喚したものは消す。
            for (Entity e : List.copyOf(spawned)) {
                if (!e.isRemoved()) e.discard();
            }
            // TD の印が付いた mob と、試験場のそばに落ちたアイテム・経験値も消す。
            AABB near = helper.getBounds().inflate(2.0);
            // Discards every mob in the sweep box that carries the TD tag for any event, plus item
            // entities and experience orbs touching the bounds grown by 2, such as drops from
            // killed attackers.
            for (Entity e : level.getEntitiesOfClass(Entity.class, attackerSweep(),
                    e -> (e instanceof Mob m && com.veltera.overgrownvegetation.raid.EventMobs
                            .taggedAt(m, com.veltera.overgrownvegetation.raid.EventMobs.Kind.TD) >= 0)
                            || ((e instanceof ItemEntity || e instanceof ExperienceOrb)
                            && near.intersects(e.getBoundingBox())))) {
                e.discard();
            }
            // The live invasion is stopped before biomass and the ledger are restored, so whatever
            // the stop writes is then replaced by the snapshots.
            if (TdData.get(server).live() != null) TdTicker.forceStop(server);
            BlockState air = Blocks.AIR.defaultBlockState();
            // Blocks are cleared newest first, so a block set on top of an earlier one, such as a
            // target on a pedestal, goes before the block it stands on.
            for (int i = built.size() - 1; i >= 0; i--) {
                level.setBlock(built.get(i), air, Block.UPDATE_CLIENTS);
            }
            for (int[] c : forced) level.setChunkForced(c[0], c[1], false);
            forced.clear();
            com.veltera.overgrownvegetation.td.TdTicker.setIgnorePlayersForTests(false);
            com.veltera.overgrownvegetation.td.TdTestAccess.setViewers(null);
            com.veltera.overgrownvegetation.data.DesignData.setTdForTests(table);
            com.veltera.overgrownvegetation.ecosystem.EcosystemData.get(server).setBiomass(biomass);
            // Restores the ledger isolated at construction, then the spore devices.
            TdTestAccess.restore(server, ledger);
            com.veltera.overgrownvegetation.spore.SporeDeviceData.restoreForTests(level, devices);
        }
    }

    private TdGameTests() {
    }
}
