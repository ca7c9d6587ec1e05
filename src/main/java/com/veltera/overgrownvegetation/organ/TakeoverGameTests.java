/*
 * Game tests check how the mod takes over built things: what counts as artificial, organs planted
 * on walls and roofs, withering after a core is broken, push-back bands, corruption inside
 * structures, roots climbing a player wall, greenery in alleys, and guard counts. Most tests call
 * StructureFusionGameTests.prepare for a site and register its house as a recorded structure. Each
 * test then places blocks, calls Takeover, OrganWorld, CorruptionRegistry or
 * StructureSaplingTrees, and checks the world or organ state. A finally block removes what the
 * test placed and the organs it made, then calls the site's cleanup.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModPushBack;
import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 人工物の乗っ取り（器官・汚染・根・路地の緑・守り）の検査。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TakeoverGameTests {

    private TakeoverGameTests() {}

    /**
     * Subscribes on the mod event bus so RegisterGameTestsEvent hands the outer test class to the
     * game-test framework; without it none of these tests is registered.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onTakeoverGameTests(RegisterGameTestsEvent event) {
            event.register(TakeoverGameTests.class);
        }
    }

    /**
     * True only for a non-air state whose block's registry key has the namespace
     * "overgrown_vegetation"; the wither test uses it to count blocks that belong to the mod.
     */
    private static boolean modBlock(BlockState state) {
        return !state.m_60795_() && "overgrown_vegetation".equals(
                BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_());
    }

    /** 器官の形体の実座標（材料 1 と 16 は数えない）。 */
    private static List<BlockPos> body(ForestOrgans.Organ o) {
        // Returns an empty list when the organ has no fusion data, so callers can iterate without
        // a null check.
        List<BlockPos> out = new ArrayList<>();
        if (o.fusion == null) {
            return out;
        }
        BlockPos a = o.anchor();
        // Each packed entry holds a material and an offset from the anchor; entries with material
        // 1 or 16 are skipped, and the rest become world positions by adding dx, dy, dz to the
        // anchor.
        for (long e : o.fusion) {
            int m = OrganBlueprint.material(e);
            if (m == 1 || m == 16) {
                continue;
            }
            out.add(a.m_7918_(OrganBlueprint.dx(e), OrganBlueprint.dy(e), OrganBlueprint.dz(e)));
        }
        return out;
    }

    // 人工の判定は二段：記録の中と記録の外（記録の外は建材のタグだけ）で判定が分かれる。
    @GameTest(template = "gametest_empty7", batch = "takeover", timeoutTicks = 100)
    public static void artificialIsTwoTier(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Each test passes its own first value to prepare, in steps of 400, with the same second
        // value.
        StructureFusionGameTests.Site s = StructureFusionGameTests.prepare(level, 6405200, 6400000);
        List<BlockPos> cleanup = new ArrayList<>();
        try {
            // Recording the house under a built-in structure key makes positions inside it count
            // as "in the record", which is the first tier that isArtificial checks.
            StructureFusionGameTests.register(s, BuiltinStructures.f_209864_, List.of(s.house));
            BlockPos wall = new BlockPos(s.bx + 2, s.fy + 2, s.bz);   // 丸石の壁
            BlockPos pillar = new BlockPos(s.bx, s.fy + 2, s.bz);    // 原木の柱＝自然
            BlockPos stone = new BlockPos(s.bx + 4, s.fy + 1, s.bz + 3);  // 凝灰岩＝自然
            BlockPos ground = new BlockPos(s.bx + 3, s.fy, s.bz + 3);    // 石の床＝地形
            // Tuff is placed inside the recorded house so the natural-stone case is tested under
            // the in-record rules; the position goes on the cleanup list at once so the finally
            // block removes it even if a check fails.
            level.m_7731_(stone, Blocks.f_152496_.m_49966_(), 2);
            cleanup.add(stone);
            h.m_246336_(Takeover.isArtificial(level, wall, level.m_8055_(wall)), "記録の中の丸石の壁が人工でない");
            h.m_246336_(!Takeover.isArtificial(level, pillar, level.m_8055_(pillar)), "記録の中の原木の柱を人工と数えた(原木は自然)");
            h.m_246336_(!Takeover.isArtificial(level, stone, level.m_8055_(stone)), "記録の中の自然の石(凝灰岩)を人工と数えた");
            h.m_246336_(!Takeover.isArtificial(level, ground, level.m_8055_(ground)), "記録の中の石の床(地形)を人工と数えた");

            // 記録の外：板・石レンガは人工／自然の石・建材でない石は人工でない
            BlockPos plank = new BlockPos(s.bx - 15, s.fy + 1, s.bz - 15);
            // The three other test blocks are offset 2, 4 and 6 steps from the plank in one
            // direction, so the four blocks stand apart and each is judged alone.
            BlockPos bricks = plank.m_122030_(2);
            BlockPos naturalStone = plank.m_122030_(4);
            BlockPos otherStone = plank.m_122030_(6);
            level.m_7731_(plank, Blocks.f_50705_.m_49966_(), 2);
            level.m_7731_(bricks, Blocks.f_50222_.m_49966_(), 2);
            level.m_7731_(naturalStone, Blocks.f_152496_.m_49966_(), 2);
            // Outside the record only the building-material tag decides, so this plain stone must
            // not count even though it is not natural stone.
            level.m_7731_(otherStone, Blocks.f_152597_.m_49966_(), 2);
            cleanup.addAll(List.of(plank, bricks, naturalStone, otherStone));
            h.m_246336_(Takeover.isArtificial(level, plank, level.m_8055_(plank)), "記録の外の板(建材)が人工でない");
            h.m_246336_(Takeover.isArtificial(level, bricks, level.m_8055_(bricks)), "記録の外の石レンガ(建材)が人工でない");
            h.m_246336_(!Takeover.isArtificial(level, naturalStone, level.m_8055_(naturalStone)), "記録の外の自然の石を人工と数えた");
            h.m_246336_(!Takeover.isArtificial(level, otherStone, level.m_8055_(otherStone)), "記録の外の建材でない石を人工と数えた(記録の外は建材のタグだけ)");

            // 器官の嚢は人工ではない
            h.m_246336_(!Takeover.maybeArtificial(OrganBlocks.ORGAN_SAC.get().m_49966_()), "器官の嚢を人工と数えた");
        } finally {
            // Placed blocks are reset before the site's own cleanup runs.
            for (BlockPos p : cleanup) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            }
            s.cleanup();
        }
        h.m_177412_();
    }

    /** 乗っ取りの器官は壁や屋根から建ち、芯が外の空気に触れる。 */
    @GameTest(template = "gametest_empty7", batch = "takeover", timeoutTicks = 200)
    public static void organSproutsFromWallWithReachableCore(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        StructureFusionGameTests.Site s = StructureFusionGameTests.prepare(level, 6405600, 6400000);
        ForestOrgans organs = ForestOrgans.get(level);
        List<Integer> ids = new ArrayList<>();
        try {
            StructureFusionGameTests.register(s, BuiltinStructures.f_209864_, List.of(s.house));
            // A fixed seed keeps the planted organ shapes the same on every run.
            Random rng = new Random(11);
            List<Takeover.Face> faces = List.of(
                    // 家の西の壁面
                    new Takeover.Face(s.bx, s.fy + 3, s.bz + 3, -1, 0, 0),
                    // 家の屋根
                    new Takeover.Face(s.bx + 4, s.fy + 5, s.bz + 3, 0, 1, 0));
            for (Takeover.Face face : faces) {
                // Each face gets a small and a big organ, so four organs are planted in all, and
                // each id is recorded for removal in the finally block.
                for (boolean big : new boolean[] {false, true}) {
                    ForestOrgans.Organ o = Takeover.plant(level, organs, face, big, rng);
                    ids.add(o.id);
                    // buildNow must place at least one block and the organ must have fusion data
                    // afterwards; body() and the core scan below rely on that fusion data.
                    h.m_246336_(OrganWorld.buildNow(level, organs, o) > 0 && o.fusion != null,
                            "乗っ取りの器官が建たない(" + (big ? "大" : "小") + "・面 " + face + ")");
                    List<BlockPos> body = body(o);
                    int coresAboveFace = 0;
                    boolean outsideAir = false;
                    BlockPos a = o.anchor();
                    for (long e : o.fusion) {
                        // Entries with material 8 are core candidates, but only those where the
                        // world really holds ORGAN_CORE after building count.
                        if (OrganBlueprint.material(e) == 8) {
                            BlockPos c = a.m_7918_(OrganBlueprint.dx(e), OrganBlueprint.dy(e), OrganBlueprint.dz(e));
                            if (level.m_8055_(c).m_60713_(OrganBlocks.ORGAN_CORE.get())) {
                                if (c.m_123342_() > face.y()) {
                                    coresAboveFace++;
                                }
                                // All six neighbours are checked; one air neighbour on any core is
                                // enough to pass.
                                for (Direction d : Direction.values()) {
                                    if (level.m_8055_(c.m_121945_(d)).m_60795_()) {
                                        outsideAir = true;  // 芯は空気に触れている
                                    }
                                }
                            }
                        }
                    }
                    h.m_246336_(outsideAir, "芯が外の空気に触れない(" + (big ? "大" : "小") + ")");
                    h.m_246336_(!body.isEmpty(), "形が空");
                }
            }
        } finally {
            for (int id : ids) {
                organs.remove(id);
            }
            // The cleared box reaches well above the site so that tall big organs are removed too.
            StructureFusionGameTests.clearBox(level,
                    new BoundingBox(s.bx - 30, s.fy + 1, s.bz - 30, s.bx + 40, s.fy + 60, s.bz + 40));
            s.cleanup();
        }
        h.m_177412_();
    }

    /** 芯を壊すとその器官だけが枯れ、時が経つと枯れた器官の体が片付く。 */
    @GameTest(template = "gametest_empty7", batch = "takeover", timeoutTicks = 300)
    public static void breakingCoreWithersOnlyItsOrgan(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        StructureFusionGameTests.Site s = StructureFusionGameTests.prepare(level, 6406000, 6400000);
        ForestOrgans organs = ForestOrgans.get(level);
        List<Integer> ids = new ArrayList<>();
        try {
            StructureFusionGameTests.register(s, BuiltinStructures.f_209864_, List.of(s.house));
            // Both organs are planted from the same seeded random, one after the other, so the
            // second shape depends on the first call.
            Random rng = new Random(5);
            ForestOrgans.Organ victim = Takeover.plant(level, organs,
                    new Takeover.Face(s.bx + 2, s.fy + 5, s.bz + 2, 0, 1, 0), false, rng);
            ForestOrgans.Organ healthy = Takeover.plant(level, organs,
                    new Takeover.Face(s.bx + 7, s.fy + 5, s.bz + 4, 0, 1, 0), false, rng);
            ids.add(victim.id);
            ids.add(healthy.id);
            // Both organs must build, so that breaking the victim's core can be shown to leave the
            // healthy neighbour alone.
            h.m_246336_(OrganWorld.buildNow(level, organs, victim) > 0
                    && OrganWorld.buildNow(level, organs, healthy) > 0, "器官が建たない");
            // 置かれている芯を探して壊す（落とし物なし）
            BlockPos core = null;
            BlockPos a = victim.anchor();
            for (long e : victim.fusion) {
                if (OrganBlueprint.material(e) == 8) {
                    BlockPos c = a.m_7918_(OrganBlueprint.dx(e), OrganBlueprint.dy(e), OrganBlueprint.dz(e));
                    if (level.m_8055_(c).m_60713_(OrganBlocks.ORGAN_CORE.get())) {
                        core = c;
                        break;
                    }
                }
            }
            h.m_246336_(core != null, "芯が無い");
            // The break is done with drops off; the next check runs straight after, so withering
            // must happen during the break itself and not on a later tick.
            level.m_46961_(core, false);
            h.m_246336_(victim.state == ForestOrgans.State.WITHERED, "芯を壊しても枯れない");
            h.m_246336_(healthy.state != ForestOrgans.State.WITHERED, "そばの別の器官まで枯れた");
            // 枯れた時刻を蔓の消える時間より前へずらし、片付くまで進める
            victim.witheredAt = PhaseData.clockNow(level) - (long) (StructureFusion.table().vineFadeSeconds * 20.0) - 40L;
            // Up to 600 steps are run, each with the current clock and a budget of 100000, and the
            // loop stops as soon as fusionCleaned is set.
            for (int i = 0; i < 600 && !victim.fusionCleaned; i++) {
                OrganWorld.step(level, organs, victim, PhaseData.clockNow(level), 100_000);
            }
            h.m_246336_(victim.fusionCleaned, "枯れた後に片付けない");
            int leftover = 0;
            for (BlockPos p : body(victim)) {
                // Positions the healthy organ also uses are excluded, since its blocks are meant
                // to stay.
                if (modBlock(level.m_8055_(p)) && !body(healthy).contains(p)) {
                    leftover++;
                }
            }
            h.m_246336_(leftover == 0, "枯れた器官から伸びた物が残る: " + leftover);
        } finally {
            for (int id : ids) {
                organs.remove(id);
            }
            StructureFusionGameTests.clearBox(level,
                    new BoundingBox(s.bx - 30, s.fy + 1, s.bz - 30, s.bx + 40, s.fy + 60, s.bz + 40));
            s.cleanup();
        }
        h.m_177412_();
    }

    /** 帯の効く所には乗っ取りの器官が芽吹かない。 */
    @GameTest(template = "gametest_empty7", batch = "takeover", timeoutTicks = 100)
    public static void noSproutWherePushBackGuards(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        StructureFusionGameTests.Site s = StructureFusionGameTests.prepare(level, 6406400, 6400000);
        ForestOrgans organs = ForestOrgans.get(level);
        List<BlockPos> cleanup = new ArrayList<>();
        // The organ count is taken before the visit so the test can show that no organ was added,
        // whatever organs already existed.
        int before = organs.organs().size();
        try {
            // 家を空け、板（人工）を地表に置く
            StructureFusionGameTests.clearBox(level,
                    new BoundingBox(s.house.m_162395_() - 1, s.fy + 1, s.house.m_162398_() - 1,
                            s.house.m_162399_() + 1, s.house.m_162400_() + 1, s.house.m_162401_() + 1));
            BlockPos wall = new BlockPos(s.bx + 4, s.fy + 1, s.bz + 3);
            level.m_7731_(wall, Blocks.f_50705_.m_49966_(), 2);
            cleanup.add(wall);
            // 板の上と周りに帯を置く
            BlockState band = ModPushBack.ASH_LIME_BAND.get().m_49966_();
            // Five bands go one level above the plank: straight above it and over each of its four
            // sides.
            for (BlockPos z : List.of(wall.m_7494_(), wall.m_7918_(1, 1, 0),
                    wall.m_7918_(-1, 1, 0), wall.m_7918_(0, 1, 1), wall.m_7918_(0, 1, -1))) {
                level.m_7731_(z, band, 2);
                cleanup.add(z);
            }
            // The ward cooldown is reset first so that an earlier test cannot change what the
            // bands guard here.
            RingWards.resetCooldownForTests(level);
            // Shifting the plank's x and z right by 4 gives the chunk coordinates to visit; for
            // example x = 37 gives chunk 2.
            Takeover.Visit v = Takeover.visit(level, wall.m_123341_() >> 4, wall.m_123343_() >> 4,
                    new Random(3), StructureFusion.table(), true);
            h.m_246336_(v.planted() == null, "帯の効く所に器官を植えた: " + v.why());
            h.m_246336_(organs.organs().size() == before, "器官が増えた");
        } finally {
            for (BlockPos p : cleanup) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            }
            // The wards made for the test are cleared before the site cleanup.
            RingWards.clearForTests(level);
            s.cleanup();
        }
        h.m_177412_();
    }

    /** 構造物の中でも土は汚染され、チェストは殻になり、板は置き換えか覆いを受ける。 */
    @GameTest(template = "gametest_empty7", batch = "takeover", timeoutTicks = 100)
    public static void structureCorruptsNormallyAndHusksChests(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        StructureFusionGameTests.Site s = StructureFusionGameTests.prepare(level, 6406800, 6400000);
        try {
            StructureFusionGameTests.register(s, BuiltinStructures.f_209864_, List.of(s.house));
            // One seeded source is shared by the three corrupt calls, so each result depends on
            // the order of the calls.
            RandomSource r = RandomSource.m_216335_(2);
            BlockPos dirt = new BlockPos(s.bx + 3, s.fy + 1, s.bz + 3);
            BlockPos chest = new BlockPos(s.bx + 5, s.fy + 1, s.bz + 3);
            level.m_7731_(dirt, Blocks.f_50493_.m_49966_(), 2);
            level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 2);
            // 土＝汚染される
            BlockState before = level.m_8055_(dirt);
            BlockState after = CorruptionRegistry.corrupt(level, dirt, before, r);
            // The states are compared by identity; Minecraft keeps one shared instance for each
            // block state, so a changed result is a different object.
            h.m_246336_(after != before, "構造物の中の土が汚染されない");
            // チェスト＝殻になる
            BlockState c0 = level.m_8055_(chest);
            h.m_246336_(CorruptionRegistry.corrupt(level, chest, c0, r) != c0, "構造物の中のチェストが殻にならない");
            // 天井の板＝置き換えか覆い
            BlockPos ceiling = new BlockPos(s.bx + 3, s.fy + 5, s.bz + 3);
            BlockState f0 = level.m_8055_(ceiling);
            // The ceiling passes if corrupt returns a new state or if the position was covered by
            // an overgrown layer instead.
            h.m_246336_(CorruptionRegistry.corrupt(level, ceiling, f0, r) != f0
                    || OvergrownLayerData.isCovered(level, ceiling), "構造物の中の板が汚染されない(置き換えも覆いもない)");
            // Any cover is removed so that no layer data is left behind for the next test.
            OvergrownLayerData.uncover(level, ceiling);
        } finally {
            s.cleanup();
        }
        h.m_177412_();
    }

    /** 記録の外のプレイヤーの壁のそばで苗が育つと、根が壁を這い上がる。 */
    @GameTest(template = "gametest_empty7", batch = "takeover", timeoutTicks = 100)
    public static void treeRootsClimbPlayerWall(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        StructureFusionGameTests.Site s = StructureFusionGameTests.prepare(level, 6407200, 6400000);
        // The wall is one block thick at x = bx-20, six blocks tall and eleven blocks long in z,
        // and lies away from the house.
        BoundingBox wall = new BoundingBox(s.bx - 20, s.fy + 1, s.bz - 20, s.bx - 20, s.fy + 6, s.bz - 10);
        try {
            // 家を空ける
            StructureFusionGameTests.clearBox(level,
                    new BoundingBox(s.house.m_162395_() - 1, s.fy + 1, s.house.m_162398_() - 1,
                            s.house.m_162399_() + 1, s.house.m_162400_() + 1, s.house.m_162401_() + 1));
            // 家の外に板の壁を立てる
            for (BlockPos p : BlockPos.m_121976_(wall.m_162395_(), wall.m_162396_(), wall.m_162398_(),
                    wall.m_162399_(), wall.m_162400_(), wall.m_162401_())) {
                level.m_7731_(p, Blocks.f_50705_.m_49966_(), 2);
            }
            // 壁のそばの苗は記録の外にある
            BlockPos sapling = new BlockPos(s.bx - 17, s.fy + 1, s.bz - 15);
            h.m_246336_(StructureFusion.state(level, sapling) == 0,
                    "テストの作りの誤り(記録の中)");
            // tryGrow returns a Boolean that may be null; Boolean.TRUE.equals treats null as
            // failure without throwing.
            Boolean result = StructureSaplingTrees.tryGrow(level, sapling, RandomSource.m_216335_(9));
            h.m_246336_(Boolean.TRUE.equals(result), "プレイヤーの壁のそばの苗が建物に合わせた木にならない: " + result);
            // 根が何本か壁を這い上がっていること
            int climbed = 0;
            // The search covers one to three blocks past the wall's x, from two to seven blocks
            // above the floor, and two blocks past each end in z, counting OVERGROWN_WOOD blocks
            // there as roots that climbed.
            for (BlockPos p : BlockPos.m_121976_(wall.m_162399_() + 1, s.fy + 3, wall.m_162398_() - 2,
                    wall.m_162399_() + 3, s.fy + 7, wall.m_162401_() + 2)) {
                if (level.m_8055_(p).m_60713_(ModBlocks.OVERGROWN_WOOD.get())) {
                    climbed++;
                }
            }
            h.m_246336_(climbed > 0, "根が壁を這い上がらない");
        } finally {
            StructureFusionGameTests.clearBox(level, new BoundingBox(
                    s.bx - 30, s.fy + 1, s.bz - 30, s.bx + 10, s.fy + 40, s.bz + 10));
            s.cleanup();
        }
        h.m_177412_();
    }

    /** 建物の間の路地が隙間と見なされ、草か蔓が生える。 */
    @GameTest(template = "gametest_empty7", batch = "takeover", timeoutTicks = 100)
    public static void alleysBetweenBuildingsGetGreenery(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        StructureFusionGameTests.Site s = StructureFusionGameTests.prepare(level, 6407600, 6400000);
        try {
            // 家を空ける
            StructureFusionGameTests.clearBox(level,
                    new BoundingBox(s.house.m_162395_() - 1, s.fy + 1, s.house.m_162398_() - 1,
                            s.house.m_162399_() + 1, s.house.m_162400_() + 1, s.house.m_162401_() + 1));
            // Shifting right then left by 4 rounds down to the chunk's origin; for example bx = 37
            // gives 32, and bx = -5 gives -16.
            int ox = s.bx >> 4 << 4;
            int oz = s.bz >> 4 << 4;
            // 1ブロックおきに板の壁を立てる＝路地は幅1ブロック
            for (int x = ox + 1; x < ox + 16; x += 2) {
                for (int z = oz; z < oz + 16; z++) {
                    for (int y = s.fy + 1; y <= s.fy + 4; y++) {
                        level.m_7731_(new BlockPos(x, y, z), Blocks.f_50705_.m_49966_(), 2);
                    }
                }
            }
            LevelChunk chunk = level.m_6325_(ox >> 4, oz >> 4);
            int gaps = 0;
            // Four seeds from 0 to 3 are tried and their gap counts are summed, so one unlucky
            // draw does not fail the test.
            for (int trial = 0; trial < 4; trial++) {
                gaps += Takeover.greenGaps(level, chunk, new Random(trial), StructureFusion.table());
            }
            h.m_246336_(gaps > 0, "路地を隙間と見つけない");
            // 路地の地に何かが生えた
            int planted = 0;
            // Only the alley columns at even offsets are checked, at the first level above the
            // floor, where anything not air counts as growth.
            for (int x = ox; x < ox + 16; x += 2) {
                for (int z = oz; z < oz + 16; z++) {
                    if (!level.m_8055_(new BlockPos(x, s.fy + 1, z)).m_60795_()) {
                        planted++;
                    }
                }
            }
            h.m_246336_(planted > 0, "路地に草も蔓も生えない(隙間 " + gaps + ")");
        } finally {
            StructureFusionGameTests.clearBox(level, new BoundingBox(
                    s.bx - 30, s.fy + 1, s.bz - 30, s.bx + 30, s.fy + 10, s.bz + 30));
            s.cleanup();
        }
        h.m_177412_();
    }

    /** 小さい乗っ取りの器官の守りは 0 か 1 で、その割りは表の値に近い。大きい器官は表の数。 */
    @GameTest(template = "gametest_empty7", batch = "takeover", timeoutTicks = 20)
    public static void takeoverOrgansHaveFewerGuards(GameTestHelper h) {
        FusionTable t = StructureFusion.table();
        // 2000 samples keep chance noise of the share well under the 0.05 tolerance checked below.
        int smalls = 2000;
        int guards = 0;
        Random rng = new Random(7);
        for (int i = 0; i < smalls; i++) {
            // Organs are built with the boolean third argument set to true and random values,
            // including x and z between -2000 and 1999, so the guard roll is sampled over many
            // different organs.
            ForestOrgans.Organ o = new ForestOrgans.Organ(i, OrganKind.PHASE, true,
                    0, rng.nextInt(), 0, rng.nextInt(4000) - 2000, rng.nextInt(4000) - 2000, 0L);
            // The takeover array holds the organ's x, a height of 64, its z, and then 1, 0, 0.
            o.takeover = new int[] {o.x, 64, o.z, 1, 0, 0};
            int n = OrganRoles.takeoverGuards(o);
            h.m_246336_(n == 0 || n == 1, "小さい乗っ取りの器官の守りは 0 か 1: " + n);
            // A second call on the same organ must give the same count, so the guard number is
            // fixed for each organ and not drawn again on every call.
            h.m_246336_(n == OrganRoles.takeoverGuards(o), "同じ器官で守りの数が変わった");
            guards += n;
        }
        // For example, 700 guards out of 2000 gives 0.35; with a table chance of 0.3 the
        // difference is exactly 0.05, which fails the strict less-than check.
        double share = guards / (double) smalls;
        h.m_246336_(Math.abs(share - t.takeoverGuardSmallChance) < 0.05,
                "小さい器官の守りの割り " + share + " ≠ " + t.takeoverGuardSmallChance);
        // 大きい器官
        ForestOrgans.Organ big = new ForestOrgans.Organ(0, OrganKind.PHASE, false, 0, 1, 0, 0, 0, 0L);
        big.takeover = new int[] {0, 64, 0, 1, 0, 0};
        h.m_246336_(OrganRoles.takeoverGuards(big) == t.takeoverGuardBig, "大きい器官の守り " + OrganRoles.takeoverGuards(big));
        h.m_177412_();
    }
}
