/*
 * Builds stone terrain inside an empty 24-block-square template, then either runs the cliff
 * decorator or places organ blocks by hand, measures the outcome and fails with a logged summary
 * when a threshold is missed. floor and cliff lay down the terrain. decorate runs
 * CliffShapes.decorateChunk over every chunk the area overlaps and adds up the per-chunk counts,
 * and count tallies matching blocks in a box. Each test logs its numbers before asserting, so a
 * failing run still shows what was measured. The two climbing tests share climbToTop, which keeps
 * a rolling trail of the zombie's progress and attaches it to the failure message.
 */
package com.veltera.overgrownvegetation.corruption.cliff;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModPushBack;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for cliff decoration and climbing, each run in an empty 24x24 template.
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class CliffGameTests {
    /**
     * Every test uses this template; because template prefixing is turned off, the name is used
     * exactly as written.
     */
    static final String TEMPLATE = "gametest_empty24";
    /**
     * Highest stone layer of the cliff; a mob standing on top is at relative y TOP + 1 = 18.
     */
    static final int TOP = 17;
    /**
     * Last x column of the cliff, so its face looks out onto x = 9, where ropes and roots are
     * counted.
     */
    static final int CLIFF_X = 8;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(CliffGameTests.class);
        }

        private Registration() {}
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private CliffGameTests() {}

    /** Stone floor at y=1 with air above it up to y=21. */
    static void floor(GameTestHelper h) {
        // Rewrites all 24x24 columns, so anything left in the template from y=2 through y=21 is
        // cleared before each test builds on it.
        for (int x = 0; x < 24; x++) {
            for (int z = 0; z < 24; z++) {
                h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
                for (int y = 2; y <= 21; y++) {
                    h.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                }
            }
        }
    }

    /** Floor plus a stone cliff filling x<=8 up to TOP. */
    static void cliff(GameTestHelper h) {
        // The floor goes first, so the cliff's stone at y 2..TOP overwrites the air it just
        // cleared for x 0..8.
        floor(h);
        for (int x = 0; x <= CLIFF_X; x++) {
            for (int z = 0; z < 24; z++) {
                for (int y = 2; y <= TOP; y++) {
                    h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                }
            }
        }
    }

    /** Decorates every chunk the test area touches and sums the results. */
    static CliffShapes.Result decorate(GameTestHelper h, boolean paths, boolean pushBack) {
        ServerLevel level = h.m_177100_();
        // Corners of the test area converted to world positions; the chunk ranges below come from
        // these.
        BlockPos a = h.m_177449_(BlockPos.f_121853_);
        BlockPos b = h.m_177449_(new BlockPos(23, 0, 23));
        CliffShapes.Result r = new CliffShapes.Result();
        // Shifting right by 4 gives the chunk index rounded toward negative infinity, so negative
        // coordinates land in the right chunk (x = -5 gives chunk -1). min and max keep the loop
        // ascending whichever corner is larger. A 24-block span covers two or three chunks per
        // axis: x 0..23 covers chunks 0 and 1, while x 15..38 covers 0, 1 and 2.
        for (int cx = Math.min(a.m_123341_(), b.m_123341_()) >> 4; cx <= Math.max(a.m_123341_(), b.m_123341_()) >> 4; cx++) {
            for (int cz = Math.min(a.m_123343_(), b.m_123343_()) >> 4; cz <= Math.max(a.m_123343_(), b.m_123343_()) >> 4; cz++) {
                CliffShapes.Result c = CliffShapes.decorateChunk(level, new ChunkPos(cx, cz), paths, pushBack);
                // Each counter of Result is summed by hand, so a counter added to Result is not
                // accumulated here unless it is also added to this list.
                r.cliffEdges += c.cliffEdges;
                r.slopeEdges += c.slopeEdges;
                r.ropes += c.ropes;
                r.thin += c.thin;
                r.roots += c.roots;
                r.sacs += c.sacs;
                r.flesh += c.flesh;
                r.cracks += c.cracks;
            }
        }
        return r;
    }

    /**
     * Counts positions in the inclusive relative box x1..x2, y1..y2, z1..z2 whose block is the
     * block of what, so other state properties are ignored. For example, x 9..10, y 2..17, z 2..21
     * checks 2*16*20 = 640 positions. A reversed range such as x1 > x2 gives 0.
     */
    static int count(GameTestHelper h, int x1, int x2, int y1, int y2, int z1, int z2, BlockState what) {
        int n = 0;
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    if (h.m_177232_(new BlockPos(x, y, z)).m_60713_(what.m_60734_())) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Default state of the tangled root, shared by the tests for placing columns and for block
     * comparisons in count.
     */
    static final BlockState ROOT = OrganBlocks.TANGLED_ROOT.get().m_49966_();

    /** Ropes cover the cliff face down to its lower half, roots crawl on top, and the flat ground stays bare. */
    @GameTest(template = TEMPLATE, batch = "cliff_a", timeoutTicks = 20)
    public static void ropesHangOnCliffNotOnFlat(GameTestHelper h) {
        cliff(h);
        // The counts below are read afterwards from the blocks that decoration left in the level.
        CliffShapes.Result r = decorate(h, true, false);
        // The two columns in front of the cliff wall.
        int onFace = count(h, CLIFF_X + 1, CLIFF_X + 2, 2, TOP, 2, 21, ROOT);
        // Lower half of the same columns.
        int onFaceLow = count(h, CLIFF_X + 1, CLIFF_X + 2, 2, TOP / 2, 2, 21, ROOT);
        // The layer directly above the cliff top (y = TOP + 1 = 18) across its full width, where
        // crawling roots should lie.
        int above = count(h, 0, CLIFF_X, TOP + 1, TOP + 1, 2, 21, ROOT);
        // Open ground from x = 14, at least five columns clear of the face at x = 9, over the
        // whole test area; a single root here fails the test.
        int flat = count(h, CLIFF_X + 6, 23, 2, 20, 0, 23, ROOT);
        // Dangling roots are looked for in the three columns in front of the face, down to the
        // floor layer at y = 1.
        int hangUnderCliff = count(h, CLIFF_X + 1, CLIFF_X + 3, 1, TOP, 0, 23, ModBlocks.DANGLING_ROOTS.get().m_49966_());
        String log = r + " / 面 " + onFace + " / 下半分 " + onFaceLow + " / 崖の上 " + above + " / 平地 " + flat
                + " / 垂れる根の先 " + hangUnderCliff;
        OvergrownVegetation.LOGGER.info("[cliff test] {}", log);
        h.m_246336_(onFace >= 30, "崖の面の縄が少ない: " + log);
        // TOP / 2 is integer division, so the lower half checked is y 2..8.
        h.m_246336_(onFaceLow >= 6, "縄が崖の下のほうまで届かない: " + log);
        h.m_246336_(above >= 4, "崖の上を這う根が無い: " + log);
        h.m_246336_(flat == 0, "平地に根が出た: " + log);
        h.m_246336_(hangUnderCliff >= 1, "先の垂れる根が無い: " + log);
        h.m_177412_();
    }

    /** A steep slope is recognised and gets a crawling net of roots with none floating in the air. */
    @GameTest(template = TEMPLATE, batch = "cliff_b", timeoutTicks = 20)
    public static void slopeGetsCrawlingNet(GameTestHelper h) {
        floor(h);
        // Slope dropping two blocks per step towards x=9.
        for (int x = 0; x <= 9; x++) {
            // Column height falls by two per step: x = 0 reaches y = 20, x = 8 reaches y = 4 and x
            // = 9 only y = 2, giving a 2-block rise per 1-block run.
            int top = 2 + (9 - x) * 2;
            for (int z = 0; z < 24; z++) {
                for (int y = 2; y <= top; y++) {
                    h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                }
            }
        }
        CliffShapes.Result r = decorate(h, true, false);
        int onSlope = 0;
        int floaty = 0;
        // The scan reaches past the slope foot to x = 12 and above the highest stone to y = 24; z
        // 4..19 leaves four rows off each edge.
        for (int x = 0; x <= 12; x++) {
            for (int y = 2; y <= 24; y++) {
                for (int z = 4; z <= 19; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!h.m_177232_(p).m_60713_(ROOT.m_60734_())) {
                        continue;
                    }
                    onSlope++;
                    // A root counts as supported when it touches stone or another root.
                    boolean supported = false;
                    // Any one of the six neighbours is enough, so two roots that touch only each
                    // other also count as supported.
                    for (Direction d : Direction.values()) {
                        BlockState near = h.m_177232_(p.m_121945_(d));
                        if (near.m_60713_(Blocks.f_50069_) || near.m_60713_(ROOT.m_60734_())) {
                            supported = true;
                        }
                    }
                    if (!supported) {
                        floaty++;
                    }
                }
            }
        }
        String log = r + " / 斜面の根 " + onSlope + " / 浮いた根 " + floaty;
        OvergrownVegetation.LOGGER.info("[cliff test] {}", log);
        // slopeEdges must be positive, so the terrain has to be classed as a slope rather than
        // merely producing roots.
        h.m_246336_(r.slopeEdges > 0, "急斜面と見分けない: " + log);
        h.m_246336_(onSlope >= 15, "急斜面の網が少ない: " + log);
        h.m_246336_(floaty == 0, "宙に浮いた根がある: " + log);
        h.m_177412_();
    }

    /**
     * On a root column the plant-side mob climbs more than 1.4 times as far in 50 ticks as an ordinary mob,
     * and a player rises slower than the plant side.
     */
    @GameTest(template = TEMPLATE, batch = "cliff_c", timeoutTicks = 80)
    public static void plantSideClimbsFaster(GameTestHelper h) {
        floor(h);
        // Two root columns to climb.
        for (int y = 2; y <= 20; y++) {
            // Both columns stand at x = 5, ten blocks apart in z, and each mob starts one column
            // east of its own column at x = 6.5.
            h.m_177252_(new BlockPos(5, y, 5), ROOT);
            h.m_177252_(new BlockPos(5, y, 15), ROOT);
        }
        Mob grown = h.m_177326_(ModG1.PARASITIZED_ZOMBIE.get(), new Vec3(6.5, 2.0, 5.5));
        Mob child = h.m_177326_(EntityType.f_20501_, new Vec3(6.5, 2.0, 15.5));
        grown.m_20331_(true);
        child.m_20331_(true);
        // Starting heights are read right after spawning; the rise measured at tick 50 is relative
        // to these.
        double y0 = grown.m_20186_();
        double y1 = child.m_20186_();
        // Push both mobs against their column every tick.
        h.m_177423_(() -> {
            for (Mob m : new Mob[] {grown, child}) {
                // An x velocity of -0.12 is set every tick to press the mob west into its column,
                // while its current y velocity is passed back unchanged and z is zeroed to keep it
                // in line.
                m.m_20334_(-0.12, m.m_20184_().f_82480_, 0.0);
            }
        });
        // nameUUIDFromBytes derives the same UUID from the same name on every run, so repeated
        // runs use one profile.
        FakePlayer fake = FakePlayerFactory.get(h.m_177100_(), new GameProfile(
                UUID.nameUUIDFromBytes("ov_cliff_climb".getBytes()), "ov_cliff_climb"));
        // Rise rates are read once before the run; the fake player never climbs, and its rate is
        // only compared.
        double rG = RootClimb.riseFor(grown);
        double rC = RootClimb.riseFor(child);
        double rP = RootClimb.riseFor(fake);
        h.m_177127_(50L, () -> {
            double dg = grown.m_20186_() - y0;
            double dc = child.m_20186_() - y1;
            String log = String.format("植物側 %.2f / ふつう %.2f ブロック(50 tick)。上りの縦: 植物側 %.3f / ふつう %.3f / プレイヤー %.3f",
                    dg, dc, rG, rC, rP);
            OvergrownVegetation.LOGGER.info("[cliff test] {}", log);
            // Baseline check: unless the ordinary mob climbs more than 2 blocks, the speed ratio
            // below would say little.
            h.m_246336_(dc > 2.0, "ふつうの Mob が根を登らない: " + log);
            // The plant side must beat the ordinary mob by 40 percent; if the ordinary mob rises
            // 3.0 blocks, the plant side needs more than 4.2.
            h.m_246336_(dg > dc * 1.4, "植物側が速く登らない: " + log);
            h.m_246336_(rP < rG, "プレイヤーが植物側より速い: " + log);
            h.m_177412_();
        });
    }

    /** Breaking a cliff sac makes fog, raises the spore concentration and the exposure of a nearby cow. */
    @GameTest(template = TEMPLATE, batch = "cliff_d", timeoutTicks = 120)
    public static void cliffSacBurstRaisesSporesAndExposure(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        floor(h);
        // The sac sits at relative (8, 2, 8) on the floor, and the cow stands 2 blocks east of it.
        BlockPos sacAt = new BlockPos(CLIFF_X, 2, CLIFF_X);
        h.m_177252_(sacAt, OrganBlocks.CLIFF_SAC.get().m_49966_());
        Cow cow = h.m_177173_(EntityType.f_20557_, new Vec3(CLIFF_X + 2.5, 2.0, CLIFF_X + 0.5));
        cow.m_21557_(true);

        BlockPos abs = h.m_177449_(sacAt);
        // Chunk coordinates of the sac's world position; the spore field is read per chunk cell.
        int cx = abs.m_123341_() >> 4;
        int cz = abs.m_123343_() >> 4;
        // The cell is watched and caught up by one update period before reading, so the before
        // value comes from a field that has already been advanced.
        SporeFieldServer.watchForTests(cx, cz);
        SporeFieldServer.catchUpForTests(level, DesignData.sporeField().updateTicks());
        SporeFieldServer.Cell before = SporeFieldServer.cell(cx, cz);
        // A missing cell counts as zero concentration, both here and after the burst.
        double concBefore = before == null ? 0.0 : before.conc();
        double expoBefore = SporeExposureTracker.dose(cow);

        // A fake player breaks the sac.
        FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(
                UUID.nameUUIDFromBytes("ov_cliff_sac".getBytes()), "ov_cliff_sac"));
        // The next two checks run in the same tick as the break: the sac's position must be air,
        // and at least one fog must be active.
        fake.f_8941_.m_9280_(abs);
        h.m_246336_(level.m_8055_(abs).m_60795_(), "嚢が壊れない");
        h.m_246336_(CliffSacFog.active(level) >= 1, "霧が出ない");

        h.m_177127_(60L, () -> {
            // After 60 ticks the field is caught up once more, so the after reading includes the
            // burst.
            SporeFieldServer.catchUpForTests(level, DesignData.sporeField().updateTicks());
            SporeFieldServer.Cell after = SporeFieldServer.cell(cx, cz);
            double concAfter = after == null ? 0.0 : after.conc();
            double expoAfter = SporeExposureTracker.dose(cow);
            // The draw-off around the cell, with radius 2.0 and no cap, runs after both readings
            // are taken, so it cannot change the values compared below.
            SporeFieldServer.withFieldForTests(f -> f.extractAround(cx, cz, 2.0, Double.POSITIVE_INFINITY));
            String log = String.format("升の浮遊 %.4f → %.4f / 牛の暴露量 %.2f → %.2f",
                    concBefore, concAfter, expoBefore, expoAfter);
            OvergrownVegetation.LOGGER.info("[cliff test] {}", log);
            h.m_246336_(concAfter > concBefore, "胞子濃度が上がらない: " + log);
            h.m_246336_(expoAfter > expoBefore, "暴露量が上がらない: " + log);
            h.m_177412_();
        });
    }

    /** No roots or sacs grow above an ASH_LIME_BAND, while the side without the band still gets roots. */
    @GameTest(template = TEMPLATE, batch = "cliff_e", timeoutTicks = 20)
    public static void noRopesWherePushedBack(GameTestHelper h) {
        cliff(h);
        // Band along the foot of the cliff for z 0..11.
        for (int z = 0; z <= 11; z++) {
            // Two band blocks wide on the floor layer just in front of the face, covering only z
            // 0..11.
            h.m_177252_(new BlockPos(CLIFF_X + 1, 2, z), ModPushBack.ASH_LIME_BAND.get().m_49966_());
            h.m_177252_(new BlockPos(CLIFF_X + 2, 2, z), ModPushBack.ASH_LIME_BAND.get().m_49966_());
        }
        // Push-back is on here, unlike the other decoration tests.
        CliffShapes.Result r = decorate(h, true, true);

        // Roots and sacs above the band.
        int behind = count(h, CLIFF_X + 1, CLIFF_X + 2, 3, TOP + 1, 0, 11, ROOT)
                + count(h, CLIFF_X + 1, CLIFF_X + 2, 3, TOP + 1, 0, 11, OrganBlocks.CLIFF_SAC.get().m_49966_());
        // Roots on the side without the band.
        int other = count(h, CLIFF_X + 1, CLIFF_X + 2, 3, TOP + 1, 12, 23, ROOT);
        String log = r + " / 帯の列 " + behind + " / 帯の無い側 " + other;
        OvergrownVegetation.LOGGER.info("[cliff test] {}", log);
        h.m_246336_(behind == 0, "押し返す帯の列に生えた: " + log);
        // Keeps the first check meaningful: if decoration placed nothing at all, behind == 0 would
        // pass for the wrong reason.
        h.m_246336_(other > 0, "帯の無い側にも生えない(テストの前提が崩れた): " + log);
        h.m_177412_();
    }

    /** A plant-side mob climbs the ropes of a plain cliff to reach its target on top. */
    @GameTest(template = TEMPLATE, batch = "cliff_f", timeoutTicks = 900)
    public static void plantMobClimbsRopeToTarget(GameTestHelper h) {
        cliff(h);
        // Uses the plain cliff from cliff(); climbToTop does the decorating and watches the climb.
        climbToTop(h);
    }

    /** Same as above on a cliff face with scattered bumps and a lower ledge. */
    @GameTest(template = TEMPLATE, batch = "cliff_g", timeoutTicks = 1200)
    public static void plantMobClimbsUnevenCliff(GameTestHelper h) {
        cliff(h);
        // Scattered stone blocks in front of the cliff face.
        for (int y = 2; y <= TOP - 1; y++) {
            for (int z = 0; z < 24; z++) {
                // A stone bump goes at x = 9 wherever the hash of (y, z, 77) leaves remainder 0 on
                // division by 4; any other remainder leaves air.
                if ((CliffShapes.hash(y, z, 77) % 4) == 0) {
                    h.m_177245_(new BlockPos(CLIFF_X + 1, y, z), Blocks.f_50069_);
                }
            }
        }
        // A ledge two blocks deep up to y=9.
        for (int z = 4; z <= 13; z++) {
            for (int x = CLIFF_X + 1; x <= CLIFF_X + 2; x++) {
                for (int y = 2; y <= 9; y++) {
                    h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                }
            }
        }
        climbToTop(h);
    }

    /** Puts a target on top of the cliff and a zombie at its foot, and succeeds once the zombie stands on top. */
    static void climbToTop(GameTestHelper h) {
        // Decorate with every rope placed, then restore the configured chance.
        CliffTable.Rope rope = DesignData.cliff().rope;
        // Rope chance is forced to 1.0 on the rope table so every candidate gets a rope. The table
        // is changed in place, so the saved value is put back in finally, even if decoration
        // throws.
        double saved = rope.chance;
        rope.chance = 1.0;
        CliffShapes.Result r0;
        try {
            r0 = decorate(h, true, false);
        } finally {
            rope.chance = saved;
        }

        // The target stands on the cliff top at x = 3.5, five blocks back from the edge. The
        // zombie starts on the floor at x = 16.5 in the same z row, eight blocks out from the
        // face.
        Villager target = h.m_177173_(EntityType.f_20492_, new Vec3(3.5, TOP + 1, 12.5));
        target.m_21557_(true);
        Mob zombie = h.m_177173_(ModG1.PARASITIZED_ZOMBIE.get(), new Vec3(16.5, 2.0, 12.5));
        zombie.m_21530_();
        // Drop all target goals so the villager stays the only target.
        zombie.f_21346_.m_262460_(g -> true);
        zombie.m_6710_(target);

        // World y of relative TOP + 1, the height of a mob standing on the cliff top; peakAbs -
        // TOP - 1 is the world y of relative 0, used below to print relative heights.
        int peakAbs = h.m_177449_(new BlockPos(0, TOP + 1, 0)).m_123342_();
        // A one-element array, so the tick lambda can update the highest y reached.
        double[] topY = {zombie.m_20186_()};
        // Rolling trail of recent progress lines, joined into the failure message.
        ArrayDeque<String> events = new ArrayDeque<>();
        h.m_177423_(() -> {
            // The target is set again whenever it changes, so the villager stays the zombie's
            // target throughout.
            if (zombie.m_5448_() != target) {
                zombie.m_6710_(target);
            }
            topY[0] = Math.max(topY[0], zombie.m_20186_());
            // Every 10 ticks a line records the tick, the relative position, 地 or 宙 for on ground
            // or airborne, 縄 when touching a root, and the path state.
            if (h.m_177436_() % 10 == 0) {
                Path p = zombie.m_21573_().m_26570_();
                Vec3 me = h.m_247203_(zombie.m_20182_());
                String pathStr = p == null ? "なし"
                        : p.m_77392_() ? "終わり" : p.m_77399_() + "/" + p.m_77398_() + "→"
                                + h.m_247203_(Vec3.m_82528_(p.m_77400_()));
                events.addLast(String.format("t%d(%.1f,%.1f,%.1f)%s%s %s%s",
                        h.m_177436_(), me.f_82479_, me.f_82480_, me.f_82481_,
                        zombie.m_20096_() ? "地" : "宙", RootClimb.touching(zombie) ? "縄" : "",
                        pathStr, (p != null && p.m_77403_()) ? "届" : ""));
                // Trimmed to the last six periodic lines; the diagnostic line below is added after
                // the trim, so the deque can briefly hold seven.
                if (events.size() > 6) {
                    events.removeFirst();
                }
                // Shortly before the timeout: record the blocks around the zombie and a fresh path attempt.
                if ((h.m_177436_() == 880 || h.m_177436_() == 1180) && zombie.m_20186_() < peakAbs - 0.01) {
                    StringBuilder env = new StringBuilder(" まわり:");
                    BlockPos feet = zombie.m_20183_();
                    // Scans a 3x4x3 box from one below the feet to two above and lists every
                    // non-air block by its registry path, with root and stone shortened.
                    for (int dy = -1; dy <= 2; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                BlockPos pp = feet.m_7918_(dx, dy, dz);
                                BlockState bs = h.m_177100_().m_8055_(pp);
                                if (!bs.m_60795_()) {
                                    String name = BuiltInRegistries.f_256975_.m_7981_(bs.m_60734_()).m_135815_();
                                    env.append(' ').append(dx).append(',').append(dy).append(',').append(dz)
                                            .append('=').append(name.replace("tangled_root", "縄").replace("stone", "石"));
                                }
                            }
                        }
                    }
                    // Counter values are saved so that the difference afterwards shows what this
                    // one trial added.
                    long depthBefore = RootPath.addedCount;
                    long nodesBefore = RootPath.touchCount;
                    // Neighbour logging is switched on only around the trial path search and reset
                    // to null right after, so later pathing does not keep appending.
                    RootPath.debugNeighbors = new StringBuilder();
                    Path trial = zombie.m_21573_().m_6570_(target, 0);
                    String neigh = RootPath.debugNeighbors.toString();
                    RootPath.debugNeighbors = null;
                    env.append(" 原点 ").append(h.m_177449_(BlockPos.f_121853_).m_123344_())
                            .append(" 隣の数").append(neigh);
                    env.append(" 試し:").append(trial == null ? "null"
                            : (trial.m_77403_() ? "届く" : "届かない") + trial.m_77398_() + "節");
                    if (trial != null) {
                        // Each node of the trial path is printed in relative coordinates.
                        for (int i = 0; i < trial.m_77398_(); i++) {
                            Vec3 v = h.m_247203_(Vec3.m_82528_(trial.m_77375_(i).m_77288_()));
                            env.append(String.format(" (%.0f,%.0f,%.0f)", v.f_82479_, v.f_82480_, v.f_82481_));
                        }
                    }
                    // Also adds the climb allowance computed for the target's position.
                    env.append(" 縄の節 +").append(RootPath.addedCount - depthBefore)
                            .append(" 取り付き +").append(RootPath.touchCount - nodesBefore)
                            .append(" 延長 ").append(RootPath.climbAllowance(zombie, Set.of(target.m_20183_())));
                    events.addLast(env.toString());
                }
            }
            if (h.m_177436_() % 40 == 0) {
                // At tick 40 only, a trial path and the counters are logged once; the periodic log
                // then runs at every multiple of 40.
                if (h.m_177436_() == 40) {
                    // One trial path towards the target, logged once.
                    Path peek = zombie.m_21573_().m_6570_(target, 0);
                    StringBuilder tab = new StringBuilder();
                    if (peek != null) {
                        for (int i = 0; i < peek.m_77398_(); i++) {
                            tab.append(h.m_177452_(peek.m_77375_(i).m_77288_())).append(" ");
                        }
                    }
                    OvergrownVegetation.LOGGER.info("[cliff test] 追う距離 {} / 調べる節の倍率の元 {}",
                            zombie.m_21133_(Attributes.f_22277_),
                            RootPath.climbAllowance(zombie, Set.of(target.m_20183_())));
                    OvergrownVegetation.LOGGER.info(
                            "[cliff test] 試しの経路 届く {} 節 {} / 縄の節 足した {} 取り付き {}",
                            peek != null && peek.m_77403_(), tab,
                            RootPath.addedCount, RootPath.touchCount);
                }
                Path p = zombie.m_21573_().m_26570_();
                // Height is printed relative to the test area: world y minus the world y of
                // relative 0.
                OvergrownVegetation.LOGGER.info("[cliff test] 登り {} tick: 高さ {} 地面 {} 経路 {} 届く {} "
                        + "次の節 {} 触れる {}",
                        h.m_177436_(), String.format("%.1f", zombie.m_20186_() - (peakAbs - TOP - 1)),
                        zombie.m_20096_(),
                        p == null ? "なし" : (p.m_77392_() ? "終わり" : p.m_77398_() + " 節"),
                        p != null && p.m_77403_(),
                        (p != null && !p.m_77392_()) ? h.m_177452_(p.m_77400_()) : "-",
                        RootClimb.touching(zombie));
            }
        });

        h.m_177361_(() -> {
            // Success needs the zombie at or above peakAbs, with 0.01 of slack for rounding, and
            // on the ground, so passing the top height in mid-air does not count. The failure text
            // carries the highest point reached, the rope and edge counts and the recent trail.
            h.m_246336_(zombie.m_20186_() >= peakAbs - 0.01 && zombie.m_20096_(),
                    String.format("まだ崖の上にいない: 高さ %.1f(いちばん高く %.1f)・縄 %d・崖の縁 %d・経過 %s",
                            zombie.m_20186_() - (peakAbs - TOP - 1), topY[0] - (peakAbs - TOP - 1),
                            r0.ropes, r0.cliffEdges,
                            String.join(" ", events)));
            OvergrownVegetation.LOGGER.info("[cliff test] 上った tick {}", h.m_177436_());
        });
    }
}
