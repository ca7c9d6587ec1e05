/*
 * Game tests walk the fissure lifecycle through FissurePlanner, FissureWorld, FissureLedger and
 * FissureData. They cover the phase gate and cap, site choice near the ley line, cave-floor
 * detection, pump blocking, nest and roots up to a surface mouth, overflow, and withering after
 * the core breaks. They also drive the chunk ledger with its borers. Each test builds or picks its
 * own chunks far out with chunkByLine and build, and adds fissures to the level's shared
 * FissureData. Its finally block removes the fissure, forgets ledger chunks and clears
 * FissurePlanner.testAnchors, so later tests see no leftovers.
 */
package com.veltera.overgrownvegetation.corruption.fissure;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.organ.OrganTissueBlock;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModLey;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the fissures: planning gate, site choice, opening,
 * nest, roots, mouth, withering and the chunk ledger.
 *
 * <p>Tests that need terrain build their own stone chunk (ground up to
 * {@link #TOP}) near or far from a ley line, with an optional room from
 * {@link #ROOM_Y0} to {@link #ROOM_Y1}.
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class FissureGameTests {

    /**
     * Every test names this template; the terrain they inspect is built at distant chunk
     * coordinates, not inside the template.
     */
    private static final String TEMPLATE = "gametest_empty7";
    /** Top of the built ground. */
    private static final int TOP = 79;
    /**
     * The room spans x and z 4 to 11 of the chunk. Air starts at this y, so findCaveFloor is
     * expected to report exactly ROOM_Y0 as the floor.
     */
    private static final int ROOM_Y0 = 50;
    /**
     * Default room top, inclusive: with ROOM_Y0 it gives a room five blocks tall (50 to 54).
     * borerRootStockInTallCave passes 59 instead.
     */
    private static final int ROOM_Y1 = 54;

    /**
     * Subscribes on the mod bus, so the whole test class is added when the game-test registration
     * event fires.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(FissureGameTests.class);
        }

        private Registration() {
        }
    }

    /**
     * Phases 0 to 10 must report the gate open exactly from phase 4 on, and each open phase must
     * cap at the table's plan.maxActive. Phases 1 to 3 must then plan nothing and add no fissure.
     */
    @GameTest(template = TEMPLATE, batch = "fissure_a", timeoutTicks = 20)
    public static void phaseGateAndConstantCap(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FissureTable table = DesignData.fissure();
        for (int phase = 0; phase <= 10; phase++) {
            boolean open = FissurePlanner.phaseOpen(phase);
            helper.m_246336_(open == (phase >= 4), "フェーズ " + phase + " の開き方が違う: " + open);
            if (phase >= 4) {
                helper.m_246336_(FissurePlanner.cap(phase) == table.plan.maxActive,
                        "フェーズ " + phase + " で数が変わった: " + FissurePlanner.cap(phase));
            }
        }
        // Below the gate, nothing is planned and no fissure is added.
        FissureData data = FissureData.get(level);
        // Snapshot of the fissure count, compared after the three tryPlan calls to prove none of
        // them added a fissure.
        int before = data.fissures().size();
        for (int phase = 1; phase <= 3; phase++) {
            // Each phase gets a random source seeded with its own number, so a failing run repeats
            // exactly. A null reason is what the check expects below the gate.
            String reason = FissurePlanner.tryPlan(level, RandomSource.m_216335_(phase), phase, false);
            helper.m_246336_(reason == null, "F" + phase + " で考えた: " + reason);
        }
        helper.m_246336_(data.fissures().size() == before, "F3 以下で亀裂が増えた");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE, batch = "fissure_b", timeoutTicks = 20)
    public static void siteNearLeyAndIgnoresPlayers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FissureData data = FissureData.get(level);
        // Pin the forest anchor so the site search is deterministic.
        FissurePlanner.testAnchors = List.of(new long[]{11_300_000L, 40_000L});
        // A fake player with a fixed profile is moved between two far-apart spots further down, to
        // show that player position does not steer the site search.
        FakePlayer ghost = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("0fe55a2e-0000-4000-8000-00000000f155"), "fissure_test"));
        try {
            // plan.lineBlocks is the largest distance from the ley line that any chosen site may
            // have.
            int offset = DesignData.fissure().plan.lineBlocks;
            for (int seed = 0; seed < 20; seed++) {
                // Seeds 1000 to 1019 give twenty independent searches, and every one must return a
                // site.
                int[] site = FissurePlanner.chooseSite(level, data, RandomSource.m_216335_(1000 + seed));
                helper.m_246336_(site != null, "場所が見つからない(種 " + seed + ")");
                // The site lies near the ley line…
                double toLine = LeyLines.distanceToLine(level.m_7328_(), site[0], site[1]);
                helper.m_246336_(toLine <= offset, "地脈の線から遠い: " + toLine);
                // …and within reach of the pinned anchor.
                double fromForest = Math.hypot(site[0] - 11_300_000.0, site[1] - 40_000.0);
                // The bound admits one block beyond reachBlocks around the pinned anchor at x
                // 11,300,000, z 40,000.
                helper.m_246336_(fromForest <= DesignData.fissure().plan.reachBlocks + 1,
                        "森が知っている範囲の外: " + fromForest);
            }
            // Players do not influence the site: the same seed, with the
            // player at two different places.
            ghost.m_8999_(level, 11_300_000.5, 120.0, 40_000.5, 0.0F, 0.0F);
            // Both searches use seed 77 against the same data. The only difference is the fake
            // player's position (on the anchor, then at x -5000, z 9000), so equal coordinates
            // mean players play no part.
            int[] onThe = FissurePlanner.chooseSite(level, data, RandomSource.m_216335_(77L));
            ghost.m_8999_(level, -5000.5, 120.0, 9000.5, 0.0F, 0.0F);
            int[] elsewhere = FissurePlanner.chooseSite(level, data, RandomSource.m_216335_(77L));
            helper.m_246336_(onThe != null && elsewhere != null
                            && onThe[0] == elsewhere[0] && onThe[1] == elsewhere[1],
                    "プレイヤーを動かすと場所が変わった");
        } finally {
            // Always restore, even when the test fails.
            FissurePlanner.testAnchors = null;
        }
        helper.m_177412_();
    }

    /** A fissure opens only in a cave chunk near the ley line. */
    @GameTest(template = TEMPLATE, batch = "fissure_c", timeoutTicks = 40)
    public static void opensOnlyInCaveNearLine(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each of the three scenarios starts its chunk search from a different x (11.4, 11.42 and
        // 11.44 million), so they land on separate chunks.
        int[] onLine = chunkByLine(level, 11_400_000, true);
        // Near-line chunk with the room carved in, so findCaveFloor should find the room's floor
        // at y 50.
        build(level, onLine[0], onLine[1], true, false);
        BlockPos floor = FissureWorld.findCaveFloor(level, onLine[0], onLine[1], 5);
        helper.m_246336_(floor != null, "線の近くの洞窟に開かない");
        helper.m_246336_(floor.m_123342_() == ROOM_Y0, "部屋の床でない: " + floor);

        // A solid chunk near the line: nothing to open to.
        int[] solidChunk = chunkByLine(level, 11_420_000, true);
        // Same distance rule but no room: the whole column up to TOP is stone, so there is no cave
        // to open into.
        build(level, solidChunk[0], solidChunk[1], false, false);
        helper.m_246336_(FissureWorld.findCaveFloor(level, solidChunk[0], solidChunk[1], 5) == null,
                "洞窟の無い所に開いた");

        // A cave far from the line.
        int[] farChunk = chunkByLine(level, 11_440_000, false);
        // chunkByLine with false picks a chunk at least 70 blocks from the line; even with a room,
        // no floor may be found.
        build(level, farChunk[0], farChunk[1], true, false);
        helper.m_246336_(FissureWorld.findCaveFloor(level, farChunk[0], farChunk[1], 5) == null,
                "地脈の線から遠い洞窟に開いた");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE, batch = "fissure_d", timeoutTicks = 40)
    public static void pumpBlocksOpening(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        int[] onLine = chunkByLine(level, 11_460_000, true);
        build(level, onLine[0], onLine[1], true, false);
        // Chunk coordinates become block coordinates by shifting left 4 and adding 8 for the chunk
        // centre. For example, chunk x 716,250 gives block x 11,460,008. y 80 is one above TOP, so
        // the pump sits on the built ground.
        BlockPos pump = new BlockPos((onLine[0] << 4) + 8, 80, (onLine[1] << 4) + 8);
        level.m_7731_(pump, ModLey.PUMP.get().m_49966_(), 3);

        FissureData data = FissureData.get(level);
        // The fissure is centred on the pump's column, so resolve must refuse to open it. The
        // refusal is judged by the state and floor fields and by the reason text.
        FissureData.Fissure fissure = data.add((onLine[0] << 4) + 8, (onLine[1] << 4) + 8, 9,
                PhaseData.clockNow(level), 0.0);
        // An empty anchor list replaces the planner's anchors for the duration of resolve; null
        // restores normal behaviour in finally.
        FissurePlanner.testAnchors = List.of();
        try {
            String reason = FissureWorld.resolve(level, data, fissure);
            // Not opened: no floor.
            helper.m_246336_(fissure.state != FissureData.State.OPEN && fissure.floor == null,
                    "汲み上げ器の近くに開いた: " + reason);
            helper.m_246336_(reason.contains("汲み上げ器"), "理由が違う: " + reason);
            // The pump must now be in FissureData's pump set, keyed by its packed block position.
            helper.m_246336_(data.pumps().contains(pump.m_121878_()), "汲み上げ器を覚えていない");
        } finally {
            FissurePlanner.testAnchors = null;
            // Cleanup removes the fissure, clears the pump block back to air and drops the pump
            // from the data, so later tests in the world are not blocked by it.
            data.remove(fissure.id);
            level.m_7731_(pump, Blocks.f_50016_.m_49966_(), 3);
            data.removePump(pump);
        }
        helper.m_177412_();
    }

    /**
     * Opening, the nest below the room, roots up to the mouth, overflow
     * at the mouth, and withering once the core is broken.
     */
    @GameTest(template = TEMPLATE, batch = "fissure_e", timeoutTicks = 60)
    public static void nestRootsMouthAndWither(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        int[] onLine = chunkByLine(level, 11_480_000, true);
        // The last argument carves a one-block shaft at x 5, z 5 from the room's top to TOP. That
        // column is skipped by the breach scan below.
        build(level, onLine[0], onLine[1], true, true);

        FissureData data = FissureData.get(level);
        FissureData.Fissure fissure = data.add((onLine[0] << 4) + 8, (onLine[1] << 4) + 8, 4242,
                PhaseData.clockNow(level), 0.0);
        FissurePlanner.testAnchors = List.of();
        try {
            // Resolve until the fissure stops waiting.
            String reason = FissureWorld.resolve(level, data, fissure);
            // resolve may answer with a reason starting "wait:" several times. Up to 400 further
            // calls are made, and the final answer must be "opened".
            for (int i = 0; i < 400 && reason.startsWith("wait:"); i++) {
                reason = FissureWorld.resolve(level, data, fissure);
            }
            helper.m_246336_("opened".equals(reason), "開かない: " + reason);
            // Opening must keep the trial route it computed, and that route must end at a mouth.
            helper.m_246336_(fissure.route != null && fissure.routeHitsMouth,
                    "開くときに試した道を使っていない");
            helper.m_246336_(fissure.core != null
                            && level.m_8055_(fissure.core).m_60713_(OrganBlocks.ORGAN_CORE.get()),
                    "芯が無い: " + fissure.core);
            // The block directly above the core must be membrane, sealing the nest from the room.
            helper.m_246336_(level.m_8055_(fissure.core.m_7494_()).m_60713_(OrganBlocks.ORGAN_MEMBRANE.get()),
                    "芯の上が膜でない(巣1 縫い目)");
            // Pending placements must land before the world is inspected.
            FissureLook.drainAll();
            // Ribs and veins are counted only in the room's two lowest layers (y 50 and 51) across
            // the whole chunk; at least four of each are required.
            int rib = 0;
            int vein = 0;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = ROOM_Y0; y <= ROOM_Y0 + 1; y++) {
                        var state = level.m_8055_(new BlockPos((onLine[0] << 4) + x, y, (onLine[1] << 4) + z));
                        if (state.m_60713_(OrganBlocks.ORGAN_RIB.get())) {
                            rib++;
                        }
                        if (state.m_60713_(OrganBlocks.ORGAN_VEIN.get())) {
                            vein++;
                        }
                    }
                }
            }
            helper.m_246336_(rib >= 4, "割れ目をまたぐ肋が少ない: " + rib);
            helper.m_246336_(vein >= 4, "床の光る筋が少ない: " + vein);
            // The nest lies below the room, and nothing above the room is broken.
            helper.m_246336_(fissure.core.m_123342_() < ROOM_Y0, "芯が床の下に無い: " + fissure.core);
            helper.m_246336_(!FissureWorld.skyOpen(level, fissure.floor), "床から空が見える");
            // Every block from y 55 up to TOP outside the shaft column must still be stone. Any
            // other block there counts as a breach, and none is allowed.
            int breach = 0;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = ROOM_Y1 + 1; y <= TOP; y++) {
                        if (x == 5 && z == 5) {
                            continue;
                        }
                        if (!level.m_8055_(new BlockPos((onLine[0] << 4) + x, y,
                                (onLine[1] << 4) + z)).m_60713_(Blocks.f_50069_)) {
                            breach++;
                        }
                    }
                }
            }
            helper.m_246336_(breach == 0, "部屋より上(地表まで)が " + breach + " マス割れた");
            // Age the fissure so its roots are fully due, then drive growth
            // until nothing changes any more.
            FissureTable table = DesignData.fissure();
            long now = PhaseData.clockNow(level);
            // openedAt is pushed back by the nest's root delay in ticks, then by ticksPerCell for
            // maxLength + 5 cells, then by one more day. For example, 1 day, 100 ticks per cell
            // and length 20 give 24,000 + 2,500 + 24,000 = 50,500 ticks, enough for every root
            // step to be due.
            fissure.openedAt = now - (long) (table.nest.rootDelayDays * 24000.0)
                    - (long) table.roots.ticksPerCell * (table.roots.maxLength + 5) - 24000L;
            // Each of up to 200 rounds grows roots and updates the ledger, then adds overflow once
            // the mouth has been reached. The loop stops early on the first round in which all
            // three report zero changes.
            for (int i = 0; i < 200; i++) {
                int changed = FissureWorld.grow(level, data, fissure, now, 64)
                        + FissureLedger.update(level, data, fissure, now);
                if (fissure.reachedMouth()) {
                    changed += FissureWorld.overflow(level, data, fissure, now, 64);
                }
                if (changed == 0) {
                    break;
                }
            }
            helper.m_246336_(fissure.route != null && fissure.routeHitsMouth,
                    "根の道が口に届かない: " + fissure.describe());
            // grown must equal the route length, so every route cell became root.
            helper.m_246336_(fissure.grown == fissure.route.length,
                    "根が伸び切らない: " + fissure.describe());
            BlockPos mouth = fissure.mouth();
            // The mouth must be at or above y 79, which is TOP, the built ground's surface.
            helper.m_246336_(mouth != null && mouth.m_123342_() >= 79, "口が地上に無い: " + mouth);
            // Roots and corrupted ground in the chunk.
            int tangled = 0;
            int mantle = 0;
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Scans y 42 to 80, from below the nest to one above the surface. The else-if
                    // keeps a tangled root from also counting as corrupted ground.
                    for (int y = 42; y <= TOP + 1; y++) {
                        probe.m_122178_((onLine[0] << 4) + x, y, (onLine[1] << 4) + z);
                        var state = level.m_8055_(probe);
                        if (state.m_60713_(OrganBlocks.TANGLED_ROOT.get())) {
                            tangled++;
                        } else if (!state.m_60795_()
                                && OvergrownLayerData.isCorruptedCell(level, probe, state)) {
                            mantle++;
                        }
                    }
                }
            }
            helper.m_246336_(tangled >= 10, "根が少ない: " + tangled);
            helper.m_246336_(mantle >= 30, "地下が繁茂しない(汚染 " + mantle + ")");
            helper.m_246336_(fissure.reachedMouth(), "口に着いた時刻が無い");
            // Summing armDone over all arms; a positive total shows overflow placed something at
            // the mouth.
            int off = 0;
            for (int a : fissure.armDone) {
                off += a;
            }
            helper.m_246336_(off > 0, "口から根があふれない");
            FissureLook.drainAll();
            // Roots piled around the mound base at the mouth.
            int sporeNearby = 0;
            // Counts tangled roots in the 7 by 7 square around the mound base at the base's own
            // height; at least four are required.
            BlockPos base = FissureWorld.moundBase(level, mouth);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (level.m_8055_(base.m_7918_(dx, 0, dz)).m_60713_(OrganBlocks.TANGLED_ROOT.get())) {
                        sporeNearby++;
                    }
                }
            }
            helper.m_246336_(sporeNearby >= 4, "入口 B: 口の床に根が積もらない: " + sporeNearby);
            helper.m_246336_(fissure.armDone.length == DesignData.fissure().mouth.arms,
                    "入口 B: 腕の数が違う: " + fissure.armDone.length);
            helper.m_246336_(fissure.pointsDone > 0, "地上の汚染の点が無い");
            // Snapshot of grown, compared at the end to prove breaking the core stopped root
            // growth.
            int rootsAtFinish = fissure.grown;

            // Breaking the core costs the forest budget and kills the fissure.
            ForestDirector director = ForestDirector.get(level);
            double before = director.available(level);
            level.m_46961_(fissure.core, false);
            double after = director.available(level);
            // Breaking the core must cut the budget by wither.budget, or by all of it if less
            // remains, with one unit of slack. For example, budget 20 and 50 available require at
            // most 31 afterwards; with only 5 available, at most 1.
            helper.m_246336_(after <= before - Math.min(DesignData.fissure().wither.budget, before) + 1.0,
                    "芯を壊しても森の予算が減らない: " + before + " → " + after);
            helper.m_246336_(fissure.state == FissureData.State.DEAD, "芯を壊しても枯れない");

            // Ten days of ticks later (240,000), growth must do nothing, or the fissure must be
            // dead.
            helper.m_246336_(FissureWorld.grow(level, data, fissure, now + 240_000L, 64) == 0
                    || fissure.state == FissureData.State.DEAD, "枯れた後も伸びる");

            // Wither every placed block, then check that none is left alive.
            for (int i = 0; i < 100 && fissure.withered < fissure.placed.size(); i++) {
                FissureWorld.witherSome(level, data, fissure, 64);
            }
            // Placed positions whose state fails the first WITHERED check are skipped. The rest
            // are tallied by the WITHERED value, and at least one must be withered and none live.
            int live = 0;
            int dead = 0;
            for (long packed : fissure.placed) {
                var state = level.m_8055_(BlockPos.m_122022_(packed));
                if (!state.m_61138_(OrganTissueBlock.WITHERED)) {
                    continue;
                }
                if (state.m_61143_(OrganTissueBlock.WITHERED)) {
                    dead++;
                } else {
                    live++;
                }
            }
            helper.m_246336_(live == 0 && dead > 0, "枯れの姿にならない(生 " + live + "・枯れ " + dead + ")");
            helper.m_246336_(fissure.grown == rootsAtFinish, "芯を壊した後に根が伸びた");
        } finally {
            FissurePlanner.testAnchors = null;
            data.remove(fissure.id);
        }
        helper.m_177412_();
    }

    // ------------------------------------------------------------ ledger

    /** An already open fissure centred on chunk (cx, cz), for driving the ledger directly. */
    private static FissureData.Fissure ledgerFissure(ServerLevel level, FissureData data, int cx, int cz, long openedAt) {
        // The fissure is added at the chunk centre and then forced straight to OPEN, with a floor
        // at y 0. The ledger can be driven directly, without terrain or resolve.
        FissureData.Fissure fissure = data.add((cx << 4) + 8, (cz << 4) + 8, 77,
                openedAt, 0.0);
        fissure.state = FissureData.State.OPEN;
        fissure.floor = new BlockPos((cx << 4) + 8, 0, (cz << 4) + 8);
        // openedAt is set again after add, so the ledger reads the caller's time even if add
        // stores it differently.
        fissure.openedAt = openedAt;
        return fissure;
    }

    private static long key(int cx, int cz) {
        // Packs chunk coordinates into the long key that the ledger and the known-chunk map use.
        return ChunkPos.m_45589_(cx, cz);
    }

    private static void forget(FissureData data, int cx, int cz, int radius) {
        // Clears known entries over a square of side 2 × radius + 1; radius 4 forgets 81 chunks
        // around (cx, cz).
        for (int dx = cx - radius; dx <= cx + radius; dx++) {
            for (int dz = cz - radius; dz <= cz + radius; dz++) {
                data.forgetKnown(key(dx, dz));
            }
        }
    }

    /**
     * The ledger spreads through known cave chunks while nothing is
     * loaded, a borer forms after the borer delay, and a stopped borer
     * no longer advances into rock.
     */
    @GameTest(template = TEMPLATE, batch = "fissure_f", timeoutTicks = 20)
    public static void ledgerSpreadsWhileUnloadedAndBorerDigs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FissureData data = FissureData.get(level);
        FissureTable.Ledger ledger = DesignData.fissure().ledger;
        long growth = (long) (DesignData.fissure().nest.rootDelayDays * 24000.0);
        // Chunk coordinates 1,300,000 put these cells near block 20,800,000, away from the other
        // tests' chunks.
        int cx = 1_300_000;
        int cz = 1_300_000;
        long now = PhaseData.clockNow(level);
        // Four known cave chunks in a row.
        for (int i = 0; i <= 3; i++) {
            // Chunks cx to cx+3 are marked with kind 2, the value this test and the next use for
            // known cave chunks.
            data.setKnown(key(cx + i, cz), (byte) 2, null);
        }
        // Subtracts the root delay, three cave steps, the borer delay, two rock steps and 10 ticks
        // of slack. This places now just past the moment the last step falls due.
        long openedAt = now - growth - 3L * ledger.caveChunkTicks - ledger.borerDelayTicks
                - 2L * ledger.rockChunkTicks - 10L; // old enough that all steps are due
        FissureData.Fissure fissure = ledgerFissure(level, data, cx, cz, openedAt);
        try {
            // Updating at exactly growth + 3 cave steps after opening reaches cx+3, three steps
            // past cx. That makes four cells, and the far cell's reachedAt must equal this time;
            // the borer delay has not run yet.
            FissureLedger.update(level, data, fissure, openedAt + growth + 3L * ledger.caveChunkTicks);
            helper.m_246336_(fissure.cells.size() == 4, "洞窟づたいの前線が 4 マスでない: " + fissure.cells.size());
            var farCell = data.ledger().get(key(cx + 3, cz));
            helper.m_246336_(farCell != null && farCell.reachedAt == openedAt + growth + 3L * ledger.caveChunkTicks,
                    "届いた時刻が違う: " + (farCell == null ? "無い" : farCell.reachedAt));
            helper.m_246336_(fissure.borers.isEmpty(), "広がり切る前に器官ができた");

            // Exactly one borer once the delay has passed.
            FissureLedger.update(level, data, fissure, now);
            helper.m_246336_(fissure.borers.size() == 1, "閉じた洞窟で器官ができない: " + fissure.borers.size());
            FissureData.Borer borer = fissure.borers.get(0);
            helper.m_246336_(borer.createdAt == farCell.reachedAt + ledger.borerDelayTicks,
                    "器官ができた時刻が違う");

            // The borer dug through two rock chunks.
            int rocks = 0;
            for (long packed : fissure.cells) {
                if (data.ledger().get(packed).rock) {
                    rocks++;
                }
            }
            helper.m_246336_(rocks == 2, "岩を掘ったマスが 2 でない: " + rocks);

            // A dead borer stops the advance into rock.
            borer.alive = false;
            int cells = fissure.cells.size();
            FissureLedger.update(level, data, fissure, now + 10L * ledger.rockChunkTicks);
            helper.m_246336_(fissure.cells.size() == cells, "器官が止まっても岩へ進んだ: " + cells + " → " + fissure.cells.size());
        } finally {
            data.remove(fissure.id);
            // Radius 4 covers cx-4 to cx+4, which spans all four cave chunks and any rock cells
            // the borer dug east of them.
            forget(data, cx, cz, 4);
        }
        helper.m_177412_();
    }

    /**
     * A borer digs through rock to the next cave and finishes there;
     * overgrown chunks get no ledger cell, and a known mouth chunk
     * becomes the outlet.
     */
    @GameTest(template = TEMPLATE, batch = "fissure_g", timeoutTicks = 20)
    public static void ledgerRockFindsCaveThenMouth(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FissureData data = FissureData.get(level);
        FissureTable.Ledger ledger = DesignData.fissure().ledger;
        long growth = (long) (DesignData.fissure().nest.rootDelayDays * 24000.0);
        int cx = 1_310_000;
        int cz = 1_310_000;
        long now = PhaseData.clockNow(level);
        // cx and cx+2 are cave chunks, and cx+1 is left unknown for the borer to dig. cx+3 has
        // kind 3 with a mouth position.
        data.setKnown(key(cx, cz), (byte) 2, null);
        data.setKnown(key(cx + 2, cz), (byte) 2, null);
        // The + binds tighter than <<, so this is (cx + 3) << 4. For cx 1,310,000 it gives x
        // 20,960,048 + 5 = 20,960,053.
        BlockPos mouth = new BlockPos((cx + 3 << 4) + 5, 70, (cz << 4) + 5);
        data.setKnown(key(cx + 3, cz), (byte) 3, mouth);
        // openedAt leaves room for the root delay, one borer delay, one rock step, two cave steps
        // and 10 ticks of slack, so by now the route to the mouth chunk is due.
        FissureData.Fissure fissure = ledgerFissure(level, data, cx, cz,
                now - growth - ledger.borerDelayTicks - ledger.rockChunkTicks
                        - 2L * ledger.caveChunkTicks - 10L);
        // Overgrown neighbours on the other sides; unmarked again below.
        ChunkPos[] spots = {
                new ChunkPos(cx - 1, cz), new ChunkPos(cx, cz - 1), new ChunkPos(cx, cz + 1)};
        var phaseData = PhaseData.get(level);
        // West, north and south neighbours are marked overgrown, so the only way on is east
        // through the rock chunk.
        for (ChunkPos spot : spots) {
            phaseData.markOvergrownChunk(level, spot);
        }
        try {
            FissureLedger.update(level, data, fissure, now);
            // spots[0] is the west neighbour. It must get no ledger cell, because it is overgrown.
            helper.m_246336_(!data.ledger().containsKey(spots[0].m_45588_()), "過繁茂のチャンクに台帳のマスができた");
            helper.m_246336_(fissure.borers.size() == 1 && fissure.borers.get(0).done,
                    "岩を掘った器官が次の洞窟で役目を終えない");
            helper.m_246336_(data.ledger().containsKey(key(cx + 2, cz))
                            && !data.ledger().get(key(cx + 2, cz)).rock,
                    "次の洞窟に届かない");
            helper.m_246336_(fissure.outletMouth != null && fissure.outletMouth.equals(mouth),
                    "口のチャンクで出口にならない: " + fissure.outletMouth);
            // The expected overflow start is one cave step after the cave chunk at cx+2 was
            // reached, when the front arrives at the mouth chunk at cx+3.
            long reachedAt = data.ledger().get(key(cx + 2, cz)).reachedAt + ledger.caveChunkTicks;
            helper.m_246336_(fissure.reachedMouth() && fissure.mouthAt == reachedAt,
                    "あふれ始める時刻が台帳と違う: " + fissure.mouthAt + " / " + reachedAt);
        } finally {
            // The overgrown marks are undone here, since they live in PhaseData and would
            // otherwise persist past the test.
            for (ChunkPos spot : spots) {
                phaseData.forgetOvergrownChunk(spot);
            }
            data.remove(fissure.id);
            forget(data, cx, cz, 4);
        }
        helper.m_177412_();
    }

    /**
     * The ledger catch-up corrupts a loaded cave chunk without touching
     * the surface, and a borer's core can be broken.
     */
    @GameTest(template = TEMPLATE, batch = "fissure_h", timeoutTicks = 200)
    public static void ledgerCatchUpCorruptsLoadedCaveAndBorerCore(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FissureData data = FissureData.get(level);
        FissureTable table = DesignData.fissure();
        int[] onLine = chunkByLine(level, 11_500_000, true);
        build(level, onLine[0], onLine[1], true, false);

        long now = PhaseData.clockNow(level);
        // A fissure far from the built chunk; its cell there is added by hand.
        FissureData.Fissure fissure = ledgerFissure(level, data, onLine[0] + 40, onLine[1],
                now - 100_000L);
        long chunkKey = key(onLine[0], onLine[1]);
        // reachedAt lies two fillTicks in the past, so the whole fill is overdue and applyTick
        // must catch up fully.
        data.addCell(chunkKey, new FissureData.Cell(fissure.id,
                now - 2L * table.ledger.fillTicks, false, -1)); // fully due
        try {
            // applyTick is called until the cell's applied count reaches 256, bounded at 400
            // calls, and must end at exactly 256.
            for (int i = 0; i < 400 && data.ledger().get(chunkKey).applied < 256; i++) {
                FissureLedger.applyTick(level, data, now);
            }
            helper.m_246336_(data.ledger().get(chunkKey).applied == 256,
                    "追いつきが終わらない: " + data.ledger().get(chunkKey).applied);
            int corrupted = 0;
            int surface = 0;
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Corruption is counted from two below the floor to two above the room's top
                    // (y 48 to 56). The TOP layer of each column must stay stone.
                    for (int y = ROOM_Y0 - 2; y <= ROOM_Y1 + 2; y++) {
                        probe.m_122178_((onLine[0] << 4) + x, y, (onLine[1] << 4) + z);
                        var state = level.m_8055_(probe);
                        if (!state.m_60795_() && OvergrownLayerData.isCorruptedCell(level, probe, state)) {
                            corrupted++;
                        }
                    }
                    probe.m_122178_((onLine[0] << 4) + x, TOP, (onLine[1] << 4) + z);
                    if (!level.m_8055_(probe).m_60713_(Blocks.f_50069_)) {
                        surface++;
                    }
                }
            }
            helper.m_246336_(corrupted >= 60, "読み込んだ洞窟が汚染されない: " + corrupted);
            helper.m_246336_(surface == 0, "地表が " + surface + " マス変わった");

            // Form a borer on the cell by hand and break its core.
            fissure.borers.add(new FissureData.Borer(chunkKey, now - 1000L));
            // The borer is attached by hand and the cell's borer field set to 0 before formBorers
            // places its core.
            data.ledger().get(chunkKey).borer = 0;
            FissureLedger.formBorers(level, data, fissure);
            FissureData.Borer borer = fissure.borers.get(0);
            helper.m_246336_(borer.core != null
                            && level.m_8055_(borer.core).m_60713_(OrganBlocks.ORGAN_CORE.get()),
                    "送り込む器官の芯が無い: " + borer.core);
            // The core must be at or below y 50, the room's floor level.
            helper.m_246336_(borer.core.m_123342_() < ROOM_Y0 + 1, "芯が洞窟の床に無い: " + borer.core);
            level.m_46961_(borer.core, false);
            helper.m_246336_(!borer.alive, "芯を壊しても送り込む器官が止まらない");
        } finally {
            data.remove(fissure.id);
        }
        helper.m_177412_();
    }

    /**
     * In a tall cave the borer grows a flesh bulb with a shell cap over
     * its core and support roots.
     */
    @GameTest(template = TEMPLATE, batch = "fissure_i", timeoutTicks = 60)
    public static void borerRootStockInTallCave(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FissureData data = FissureData.get(level);
        int[] onLine = chunkByLine(level, 11_520_000, true);
        // Room top 59 makes the cave ten blocks tall (50 to 59), giving the borer room for its
        // bulb and cap.
        build(level, onLine[0], onLine[1], true, false, 59);
        long now = PhaseData.clockNow(level);
        FissureData.Fissure fissure = ledgerFissure(level, data, onLine[0] + 40, onLine[1],
                now - 100_000L);
        long chunkKey = key(onLine[0], onLine[1]);
        // The cell is due 1,000 ticks ago, with rock false and a last argument of 0. A borer with
        // the same time is attached before formBorers runs.
        data.addCell(chunkKey, new FissureData.Cell(fissure.id, now - 1000L, false, 0));
        fissure.borers.add(new FissureData.Borer(chunkKey, now - 1000L));
        try {
            FissureLedger.formBorers(level, data, fissure);
            FissureLook.drainAll();
            FissureData.Borer borer = fissure.borers.get(0);
            helper.m_246336_(borer.core != null
                            && level.m_8055_(borer.core).m_60713_(OrganBlocks.ORGAN_CORE.get()),
                    "送り込む器官の芯が無い: " + borer.core);
            // foot is the core offset by (-1, -2, -1). So flesh is expected at (-1, 0, -1) beside
            // the core, and the shell cap at (-1, 4, -1), four above it.
            BlockPos foot = borer.core.m_7918_(-1, -2, -1);
            helper.m_246336_(level.m_8055_(foot.m_6630_(2)).m_60713_(OrganBlocks.ORGAN_FLESH.get()),
                    "立った球根(肉)が無い");
            helper.m_246336_(level.m_8055_(foot.m_6630_(6)).m_60713_(OrganBlocks.ORGAN_SHELL.get()),
                    "殻の笠が無い");
            // The core must touch air on at least one side.
            boolean anchored = false;
            // Any one of the six neighbours being air sets anchored; the loop does not stop early.
            for (Direction d : Direction.values()) {
                if (level.m_8055_(borer.core.m_121945_(d)).m_60795_()) {
                    anchored = true;
                }
            }
            helper.m_246336_(anchored, "芯が空気に面していない(外から届かない)");
            int mass = 0;
            // Only positions recorded in borer.placed are checked, and at least twelve of them
            // must be tangled roots.
            for (long packed : borer.placed) {
                if (level.m_8055_(BlockPos.m_122022_(packed)).m_60713_(OrganBlocks.TANGLED_ROOT.get())) {
                    mass++;
                }
            }
            helper.m_246336_(mass >= 12, "支柱根が少ない: " + mass);
            level.m_46961_(borer.core, false);
            helper.m_246336_(!borer.alive, "芯を壊しても止まらない");
        } finally {
            data.remove(fissure.id);
        }
        helper.m_177412_();
    }

    /**
     * Finds a chunk at or east of block x {@code line} (in chunk row 2500)
     * that is on the ley line, or far from it.
     */
    @SuppressWarnings("SameParameterValue")
    static int[] chunkByLine(ServerLevel level, int line, boolean onLine) {
        long seed = level.m_7328_();
        int cz = 2500;
        for (int cx = (line >> 4); cx < (line >> 4) + 4000; cx++) {
            double d = LeyLines.distanceToLine(seed, (cx << 4) + 8, (cz << 4) + 8);
            if (onLine ? d <= 4 : d >= 70) {
                return new int[]{cx, cz};
            }
        }
        throw new IllegalStateException("地脈の線のチャンクが見つからない");
    }

    /** Stone up to TOP in chunk (cx, cz); optional room and an air shaft above it. */
    static void build(ServerLevel level, int cx, int cz, boolean room, boolean core) {
        // Uses ROOM_Y1 as the room top, giving the standard five-block room.
        build(level, cx, cz, room, core, ROOM_Y1);
    }

    static void build(ServerLevel level, int cx, int cz, boolean room, boolean core, int roomTop) {
        // The 3×3 square of chunks around the target is requested from the level before any block
        // is written.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.m_6325_(cx + dx, cz + dz);
            }
        }
        BlockState solid = Blocks.f_50069_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = cx << 4;
        int baseZ = cz << 4;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Columns run from one above the value returned by m_141937_ up to TOP + 24 (y
                // 103). Everything above TOP is set to air, so earlier blocks there are cleared.
                for (int y = level.m_141937_() + 1; y <= TOP + 24; y++) {
                    // The room is the 8×8 area at x and z 4 to 11, from ROOM_Y0 to roomTop
                    // inclusive.
                    boolean inRoom = room && x >= 4 && x <= 11
                            && z >= 4 && z <= 11 && y >= ROOM_Y0 && y <= roomTop;
                    // a one-block air shaft from the room's top up to the surface
                    boolean isCore = core && x == 5 && z == 5 && y > roomTop && y <= TOP;
                    BlockPos at = pos.m_122178_(baseX + x, y, baseZ + z);
                    // Stone only at or below TOP and outside the room and shaft; every other
                    // position becomes air.
                    BlockState target = (!inRoom && !isCore && y <= TOP) ? solid : air;
                    // only write blocks that actually change
                    if (level.m_8055_(at) != target) {
                        level.m_7731_(at, target, 18);
                    }
                }
            }
        }
    }
}
