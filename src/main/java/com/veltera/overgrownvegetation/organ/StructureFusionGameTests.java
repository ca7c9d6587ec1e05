/*
 * Game tests for how registered structures limit organ growth, root arches, trees and
 * floating-tree cleanup. Each world test calls prepare to lay a stone floor and build a small
 * walled house at a far-out origin, then calls register to attach a structure start made of
 * box-only pieces to the chunks. It then runs the code under test and compares its output, or the
 * blocks, with a snapshot taken beforehand. A finally block always calls Site.cleanup, which
 * undoes the registrations newest first and invalidates StructureFusion for the level. Origins are
 * at least 400 blocks apart, more than twice R plus the 24-block chunk margin, so the sites never
 * overlap.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.corruption.CorruptionArch;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 構造物と器官の融合を試す。構造物はゲームテスト中に登録し、平らな床の上へ置く。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class StructureFusionGameTests {

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onStructureFusionGameTests(RegisterGameTestsEvent event) {
            event.register(StructureFusionGameTests.class);
        }

        private Registration() {}
    }

    private StructureFusionGameTests() {}

    /**
     * Half-width of the square floor that prepare lays around (bx, bz). The floor is 2R+1 = 69
     * blocks per side, so for bx = 6_400_000 it runs from x 6_399_966 to 6_400_034. It also bounds
     * the tentacle sweep in fusedOrganWrapsKeepsDoorAndFades.
     */
    static final int R = 34;

    /** テスト用の最小配置片。 */
    static final class TestPiece extends StructurePiece {
        TestPiece(BoundingBox box) {
            // The piece uses a fixed piece type and depth 0. Only the bounding box matters to the
            // tests, because StructureFusion reads the pieces' boxes.
            super(StructurePieceType.f_210124_, 0, box);
        }

        /**
         * Writes no extra tag data, because the piece is only ever held in memory for the test.
         */
        protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {}

        /**
         * Places nothing during generation, so the blocks built by prepare are the only content
         * the tests see.
         */
        public void m_213694_(WorldGenLevel level, StructureManager structureManager,
                              ChunkGenerator generator, RandomSource random,
                              BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {}
    }

    /** テスト用の建設地。 */
    static final class Site {
        final ServerLevel level;
        /**
         * North-west corner of the house and also the centre of the floor square.
         */
        final int bx;
        final int bz;
        /** 床の高さ。置いた石の面＝地表は fy + 1。 */
        final int fy;
        /** 家の箱。地表位置を含む。 */
        final BoundingBox house;
        /** 家の入口（南の壁）。 */
        final BlockPos door;
        /** 片付け（登録の撤回）。新しい順に戻す。 */
        final List<Runnable> undo = new ArrayList<>();

        Site(ServerLevel level, int bx, int bz, int fy) {
            this.level = level;
            this.bx = bx;
            this.bz = bz;
            this.fy = fy;
            // Inclusive box: x from bx to bx+8 (9 wide), y from fy+1 to fy+5, z from bz to bz+6 (7
            // deep). prepare fills the top layer fy+5 as the roof and the perimeter from fy+1 to
            // fy+4 as walls, which leaves a room from bx+1 to bx+7 by bz+1 to bz+5.
            this.house = new BoundingBox(bx, fy + 1, bz, bx + 8, fy + 5, bz + 6);
            // bx+4 is the middle column of the 9-wide box, and bz+6 is its maximum z, so the door
            // sits in the centre of the south wall at floor level.
            this.door = new BlockPos(bx + 4, fy + 1, bz + 6);
        }

        void cleanup() {
            // Runs in reverse so that the latest registration is undone first. Each undo removes
            // only its own structure's entries, so structures registered earlier stay in place
            // until their own undo runs.
            for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
            // Called after the chunk maps have changed, just as register does after adding
            // entries, so StructureFusion is not left holding the removed structures.
            StructureFusion.invalidate(level);
        }
    }

    /**
     * 平らな床を敷いて家を建てる。登録はしない。
     */
    static Site prepare(ServerLevel level, int bx, int bz) {
        // The floor height is fixed at 120, whatever the terrain below. The chunk range that
        // follows parses as (bx - R - 24) >> 4, because shifts bind looser than minus. For bx =
        // 6_400_000 that loads chunks 399996 through 400003 on each axis.
        int fy = 120;
        Site site = new Site(level, bx, bz, fy);
        // 周りのチャンクを読み込む。
        for (int cx = bx - R - 24 >> 4; cx <= bx + R + 24 >> 4; cx++)
            for (int cz = bz - R - 24 >> 4; cz <= bz + R + 24 >> 4; cz++)
                level.m_6325_(cx, cz);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = bx - R; x <= bx + R; x++)
            for (int z = bz - R; z <= bz + R; z++) {
                // The floor is two solid layers, fy and fy-1, so every later lookup one block
                // below fy+1 hits a solid block.
                level.m_7731_(p.m_122178_(x, fy, z), Blocks.f_50069_.m_49966_(), 2);
                level.m_7731_(p.m_122178_(x, fy - 1, z), Blocks.f_50069_.m_49966_(), 2);
                // 床の上は覆いの記録を外し、空気にする。
                for (int y = fy + 1; y <= fy + 30; y++) {
                    // The coverage record is removed for every cell in the 30-block column, air
                    // included, so no overgrown-layer mark from an earlier run remains above the
                    // floor.
                    OvergrownLayerData.uncover(level, p.m_122178_(x, y, z));
                    // Only cells that are not air are rewritten, which skips a block update on
                    // most of the column.
                    if (!level.m_8055_(p.m_122178_(x, y, z)).m_60795_())
                        level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                }
            }
        // 囲いの壁（角は柱）と屋根を立てる。
        BoundingBox h = site.house;
        // Every column of the house box gets its roof block at maxY (fy+5). Only perimeter columns
        // also get wall blocks from fy+1 to fy+4. Columns where x and z are both at an edge are
        // the four corners and use the pillar block; the rest of the wall uses the other block.
        for (int x = h.m_162395_(); x <= h.m_162399_(); x++)
            for (int z = h.m_162398_(); z <= h.m_162401_(); z++) {
                boolean wall = x == h.m_162395_() || x == h.m_162399_()
                        || z == h.m_162398_() || z == h.m_162401_();
                for (int y = h.m_162396_(); y <= h.m_162400_() - 1; y++)
                    if (wall) level.m_7731_(p.m_122178_(x, y, z),
                            (x == h.m_162395_() || x == h.m_162399_())
                                    && (z == h.m_162398_() || z == h.m_162401_())
                                    ? Blocks.f_49999_.m_49966_() : Blocks.f_50652_.m_49966_(),
                            2);
                level.m_7731_(p.m_122178_(x, h.m_162400_(), z),
                        Blocks.f_50705_.m_49966_(), 2);
            }
        // 西の壁の一マスを差し替える。
        level.m_7731_(new BlockPos(h.m_162395_(), fy + 3, bz + 3),
                Blocks.f_50058_.m_49966_(), 2);
        // Both door halves share this south-facing state and differ only in the half property.
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.SOUTH);
        // 入口の扉（上下二段）。
        level.m_7731_(site.door, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER), 18);
        level.m_7731_(site.door.m_7494_(), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER),
                18);
        return site;
    }

    /** 構造物を登録する（始まりとチャンク参照の両方）。片付けを undo に積む。 */
    static void register(Site site, ResourceKey<Structure> key, List<BoundingBox> pieces) {
        ServerLevel level = site.level;
        // Looks up the live Structure instance for the key from the level's registry access. The
        // same instance keys the start map and the reference maps.
        var structure = level.m_9598_().m_175515_(Registries.f_256944_).m_123013_(key);
        BoundingBox whole = pieces.get(0);
        // The start's chunk is the one holding the minimum x and z of the first box. For the house
        // at bx = 6_400_000 that is chunk 400000 on both axes, so the first box in the list
        // decides the origin.
        ChunkPos origin = new ChunkPos(whole.m_162395_() >> 4, whole.m_162398_() >> 4);
        List<StructurePiece> list = new ArrayList<>();
        for (BoundingBox p : pieces) list.add(new TestPiece(p));
        StructureStart start = new StructureStart(structure, origin, 0, new PiecesContainer(list));
        // 始まりは原点のチャンクに置き、箱にかかるチャンクに参照を足す。
        LevelChunk owner = level.m_6325_(origin.f_45578_, origin.f_45579_);
        // The start is stored only on the origin chunk. Every other chunk only points back to it.
        owner.m_213792_(structure, start);
        List<ChunkAccess> touched = new ArrayList<>();
        // The start's box encloses all pieces, so the reference loop also covers chunks reached
        // only by a far piece. In the first test the underground piece lies 20 to 26 blocks east
        // of the house.
        BoundingBox pbb = start.m_73601_();
        for (int cx = pbb.m_162395_() >> 4; cx <= pbb.m_162399_() >> 4; cx++)
            for (int cz = pbb.m_162398_() >> 4; cz <= pbb.m_162401_() >> 4; cz++) {
                ChunkAccess chunk = level.m_6325_(cx, cz);
                // Each covered chunk, including the origin chunk, gets a reference to the origin
                // chunk's packed position.
                chunk.m_213843_(structure, origin.m_45588_());
                touched.add(chunk);
            }
        // Undo works on copies of the start map and the reference maps, removes only this
        // structure, and writes the copies back. It never mutates the maps it reads.
        site.undo.add(() -> {
            Map<Structure, StructureStart> map = new HashMap<>(owner.m_6633_());
            map.remove(structure);
            owner.m_8040_(map);
            for (ChunkAccess chunk : touched) {
                Map<Structure, LongSet> refs = new HashMap<>(chunk.m_62769_());
                refs.remove(structure);
                chunk.m_62737_(refs);
            }
        });
        // Invalidates after the new start and references are in place, so later lookups see this
        // registration.
        StructureFusion.invalidate(level);
    }

    /** 箱の中のブロックを写し取る。 */
    static Map<BlockPos, BlockState> snapshot(ServerLevel level, BoundingBox box) {
        Map<BlockPos, BlockState> map = new HashMap<>();
        // The closed-range iterator hands out one reused mutable position. Each key is therefore
        // copied before it goes into the map, or every entry would end up sharing the last
        // position.
        for (BlockPos p : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_()))
            map.put(p.m_7949_(), level.m_8055_(p));
        return map;
    }

    /** 空気でなかったマスのうち、ブロックが変わった最初のものを説明する。変わっていなければ null。 */
    static String changedSolid(ServerLevel level, Map<BlockPos, BlockState> before) {
        // Returns the first changed entry in HashMap order, which is arbitrary, so the message
        // names one example and not a fixed cell.
        for (var e : before.entrySet()) {
            // Cells that were air before are skipped, so organs and trees may fill air inside and
            // around the house without failing the check.
            if (e.getValue().m_60795_()) continue;
            BlockState now = level.m_8055_(e.getKey());
            // Only the block type is compared, so a change of properties alone, such as a door
            // half or facing, does not count as a change.
            if (now.m_60734_() != e.getValue().m_60734_())
                return e.getKey() + " " + e.getValue() + " → " + now;
        }
        return null;
    }

    /**
     * Batch "fusion" groups the world-building tests, and 100 ticks is the time limit.
     */
    @GameTest(template = "gametest_empty7", batch = "fusion", timeoutTicks = 100)
    public static void lookupHonoursTagAndUnderground(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each test's origin x differs from the others, so registrations from different tests
        // never share chunks.
        Site site = prepare(level, 6_400_000, 6_400_000);
        try {
            // 家に地下の部品をくっつける。
            register(site, BuiltinStructures.f_209864_, List.of(site.house,
                    new BoundingBox(site.bx + 20, site.fy - 20, site.bz,
                            site.bx + 26, site.fy - 15, site.bz + 6)));
            // タグに載っていない建物は引けてはいけない。
            BoundingBox other = new BoundingBox(site.bx - 20, site.fy + 1, site.bz,
                    site.bx - 14, site.fy + 4, site.bz + 6);
            // The second structure uses a different key, and its box runs from bx-20 to bx-14. The
            // probes below test, in order: a corner pillar, one block west of the house box, three
            // blocks west (outside any margin), the middle of the underground piece at fy-17, and
            // bx-17, which is inside this box.
            register(site, BuiltinStructures.f_209855_, List.of(other));

            // 地表の部品（家の柱）は守る。
            helper.m_246336_(StructureFusion.isProtected(level, new BlockPos(site.bx, site.fy + 2, site.bz)),
                    "地表の部品(家の柱)を守らない");
            // 箱の余白 1 マスも守る。
            helper.m_246336_(StructureFusion.isProtected(level, new BlockPos(site.bx - 1, site.fy + 2, site.bz)),
                    "部品の箱の余白 1 を守らない");
            // 箱から離れたマスは守らない。
            helper.m_246336_(StructureFusion.state(level, new BlockPos(site.bx - 3, site.fy + 2, site.bz)) == 0,
                    "箱の外を守る");
            // 地下の部品は守らない。
            helper.m_246336_(StructureFusion.state(level, new BlockPos(site.bx + 22, site.fy - 17, site.bz + 3)) == 0,
                    "地下の部品を守る");
            // タグで外した要塞を守らない。
            helper.m_246336_(StructureFusion.state(level, new BlockPos(site.bx - 17, site.fy + 2, site.bz + 3)) == 0,
                    "タグで外した要塞を守る");

            // 家の部品（箱の中）は引ける。
            StructureFusion.Hit hit = StructureFusion.at(level, new BlockPos(site.bx + 1, site.fy + 2, site.bz + 1));
            // A failed check ends the test, so the dereference on the next line is reached only
            // when a hit was found.
            helper.m_246336_(hit != null, "家の部品が引けない");
            // Equality with the house box shows that the surface whole box leaves out the
            // underground piece. Including that piece would stretch the box 20 blocks east and
            // down to fy-20.
            helper.m_246336_(hit.site().surfaceWhole().equals(site.house),
                    "地表の全体の箱が家でない: " + hit.site().surfaceWhole());
            // The hit's classes must match what the static pieceClass and wholeClass functions
            // give for the same box, so the lookup and the classifiers agree.
            helper.m_246336_(hit.pieceClass() == StructureFusion.pieceClass(site.house)
                            && hit.wholeClass() == StructureFusion.wholeClass(site.house),
                    "大きさの段が箱から測った値と違う");

            // そばの構造物は巨大樹の避けで拾い、構造物の無い所では避けない。
            helper.m_246336_(StructureFusion.anyNear(level, site.bx - 12, site.bz + 3, 20.0),
                    "そばの構造物を巨大樹の避けで拾わない");
            // The earlier probe at (bx-12, bz+3) is 12 blocks from the house's west face and 2
            // from the tagged-out box, so a radius of 20 reaches a structure. This probe at
            // (bx-12, bz-20) is 20 blocks north of both boxes, which both start at z = bz, so a
            // radius of 4 reaches nothing.
            helper.m_246336_(!StructureFusion.anyNear(level, site.bx - 12, site.bz - 20, 4.0),
                    "構造物の無い所で巨大樹を避ける");
        } finally {
            site.cleanup();
        }
        // Reached only after cleanup has run and every check has passed.
        helper.m_177412_();
    }

    /**
     * Needs no world blocks, because it reads only the fusion table. That is why it runs in its
     * own batch with a 20-tick limit.
     */
    @GameTest(template = "gametest_empty7", batch = "fusion_pure", timeoutTicks = 20)
    public static void sizeClassesFollowDesign(GameTestHelper helper) {
        FusionTable table = StructureFusion.table();
        // Box coordinates are inclusive, so maximum x = span-2 gives a length of span-1. If
        // pieceMediumSpan were 10, a 9-long piece would be SMALL and a 10-long piece, on the next
        // check, would be MEDIUM.
        helper.m_246336_(StructureFusion.pieceClass(
                        new BoundingBox(0, 0, 0, table.pieceMediumSpan - 2, 2, 2)) == StructureFusion.SizeClass.SMALL,
                "小さい部品が小でない");
        helper.m_246336_(StructureFusion.pieceClass(
                        new BoundingBox(0, 0, 0, table.pieceMediumSpan - 1, 2, 2)) == StructureFusion.SizeClass.MEDIUM,
                "境目ちょうどが中でない");
        // A maximum y of pieceLargeSpan-1 gives a height of exactly pieceLargeSpan, while the
        // footprint stays 4 by 4, so height alone must decide LARGE.
        helper.m_246336_(StructureFusion.pieceClass(
                        new BoundingBox(0, 0, 0, 3, table.pieceLargeSpan - 1, 3)) == StructureFusion.SizeClass.LARGE,
                "高い塔が大でない");
        helper.m_246336_(StructureFusion.wholeClass(
                        new BoundingBox(0, 0, 0, table.wholeMediumSpan - 2, 3, 3)) == StructureFusion.SizeClass.SMALL,
                "小さい構造物が小でない");
        // Length exactly wholeLargeSpan along x must be LARGE, even with a narrow 4 by 4
        // cross-section.
        helper.m_246336_(StructureFusion.wholeClass(
                        new BoundingBox(0, 0, 0, table.wholeLargeSpan - 1, 3, 3)) == StructureFusion.SizeClass.LARGE,
                "長い構造物が大でない");
        // 面積が基準を超えると、丈が足りなくても大になる。
        int side = (int) Math.ceil(Math.sqrt(table.wholeLargeArea));
        // side is the smallest square edge whose area reaches wholeLargeArea. If the area were
        // 500, side would be 23 and 23 × 23 = 529. The check runs only when that edge is shorter
        // than wholeLargeSpan, so LARGE can only come from the footprint.
        if (side < table.wholeLargeSpan)
            helper.m_246336_(StructureFusion.wholeClass(
                            new BoundingBox(0, 0, 0, side - 1, 3, side - 1)) == StructureFusion.SizeClass.LARGE,
                    "広い構造物が床面積で大にならない");
        helper.m_177412_();
    }

    @GameTest(template = "gametest_empty7", batch = "fusion", timeoutTicks = 100)
    public static void forestDoesNotReplaceStructureBlocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Site site = prepare(level, 6_400_400, 6_400_000);
        // Organs are planted into the level's shared organ state. Their ids are collected in
        // planted so the finally block can remove them even after a failed check.
        ForestOrgans organs = ForestOrgans.get(level);
        List<Integer> planted = new ArrayList<>();
        try {
            register(site, BuiltinStructures.f_209864_, List.of(site.house));
            // The snapshot is taken right after registration and before any organ code runs. Every
            // block-change check in this test compares against it.
            Map<BlockPos, BlockState> before = snapshot(level, site.house.m_191961_(1));

            // 家をまたぐ根のアーチは架からない。
            BlockPos from = new BlockPos(site.bx - 4, site.fy + 1, site.bz + 3);
            // The arch runs along z = bz+3 from 4 blocks west of the house to 4 blocks past its
            // east wall (bx+8), so its path crosses the house. build must return false.
            BlockPos to = new BlockPos(site.bx + 12, site.fy + 1, site.bz + 3);
            helper.m_246336_(!CorruptionArch.build(level, from, to, 2, 0, Blocks.f_49999_.m_49966_(),
                            new LongOpenHashSet(), null, null),
                    "家をまたぐ根のアーチを架けた");

            // 家の壁に器官を置こうとする。
            BlockPos wall = new BlockPos(site.bx + 2, site.fy + 2, site.bz);
            // The target is a block of the north wall (z = bz), so the solid-cell check at the end
            // shows that placement left it unchanged.
            OrganWorld.place(level, wall, OrganBlueprint.pack(0, 0, 0, 2, 0), true);
            OrganWorld.place(level, wall.m_7494_(), OrganBlueprint.pack(0, 0, 0, 1, 0), true);
            // 箱の中の空気のマスには置ける。
            BlockPos airSpot = new BlockPos(site.bx + 3, site.fy + 2, site.bz + 3);
            OrganWorld.place(level, airSpot, OrganBlueprint.pack(0, 0, 0, 2, 0), true);
            // The room cell was air in the snapshot, so filling it does not trip changedSolid.
            // This check shows that protection does not block air cells inside the box.
            helper.m_246336_(!level.m_8055_(airSpot).m_60795_(),
                    "構造物の箱の空気のマスに置けない");
            // Puts the room cell back to air, so the clearing run below starts from an empty room.
            level.m_7731_(airSpot, Blocks.f_50016_.m_49966_(), 2);
            ForestOrgans.Organ organ = organs.plant(level, OrganKind.SAC, true, 0, 5, 0,
                    site.bx - 9, site.bz + 3);
            planted.add(organ.id);
            // The organ's height is set to the floor, and its fusion check is marked as done
            // before the clearing runs.
            organ.y = site.fy;
            organ.fusionChecked = true;
            // The clearing is run at once, 9 blocks west of the house, against the organ's current
            // blueprint. Only its effect on the snapshot is checked.
            OrganClearing.clearNow(level, organ, OrganWorld.blueprintNow(organ));

            String changed = changedSolid(level, before);
            helper.m_246336_(changed == null, "構造物のブロックが変わった: " + changed);
        } finally {
            for (int id : planted) organs.remove(id);
            site.cleanup();
        }
        helper.m_177412_();
    }

    @GameTest(template = "gametest_empty7", batch = "fusion", timeoutTicks = 100)
    public static void fusedOrganGrowsAslantFromWall(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Site site = prepare(level, 6_400_800, 6_400_000);
        try {
            register(site, BuiltinStructures.f_209864_, List.of(site.house));
            // どの大きさの段にも同じ錨の値を持つ表を使う。
            FusionTable.Json json = new FusionTable.Json();
            json.anchors = new FusionTable.AnchorJson();
            json.anchors.small = new double[]{1, 0, 0};
            json.anchors.medium = new double[]{1, 0, 0};
            json.anchors.large = new double[]{1, 0, 0};
            FusionTable table = FusionTable.fromJson(json);
            // 家の西に器官を置く（植えずに作るだけ）。
            ForestOrgans.Organ organ = new ForestOrgans.Organ(-77, OrganKind.TOWER, true, 0,
                    4242, 0, site.bx - 6, site.bz + 3, 0L);
            organ.y = site.fy;

            // The search box is the house box widened by 20, so the house itself is among the hits
            // passed to the planner.
            long[] cells = OrganFusion.plan(level, organ,
                    StructureFusion.near(level, site.house.m_191961_(20)).hits(), table);
            helper.m_246336_(cells != null && cells.length > 0, "壁の根元で器官を作れない");
            OrganBlueprint bp = OrganBlueprint.fromEntries(cells, organ.seed);

            BlockPos anchor = organ.anchor();
            // The blueprint's entrance and core are offsets from the organ's anchor, so adding
            // them gives world positions.
            BlockPos stem = anchor.m_121955_(bp.entrance);
            // The stem must lie within the house box widened by one, which means it touches the
            // wall.
            helper.m_246336_(site.house.m_191961_(1).m_71051_(stem),
                    "柄の付け根が壁に接していない: " + stem);
            // 芯は付け根から横へずれ、付け根より高く、家の外にある。
            BlockPos core = anchor.m_121955_(bp.coreCenter);
            // Horizontal distance only. If the core were 3 blocks east and 1 north of the stem,
            // the distance would be √10 ≈ 3.16, which passes the threshold of 2.
            double sideways = Math.hypot(core.m_123341_() - stem.m_123341_(),
                    core.m_123343_() - stem.m_123343_());
            helper.m_246336_(sideways >= 2,
                    "芯が付け根の真上(まっすぐ)で斜めでない: 横 " + sideways);
            helper.m_246336_(core.m_123342_() > stem.m_123342_(), "芯が付け根より高くない");
            helper.m_246336_(!site.house.m_71051_(core), "芯が家の中に入った");
            // 覆いの印（16）以外は空気のマスにだけ置く。
            for (long cell : cells)
                if (OrganBlueprint.material(cell) != 16) {
                    BlockPos b = anchor.m_7918_(OrganBlueprint.dx(cell), OrganBlueprint.dy(cell),
                            OrganBlueprint.dz(cell));
                    // Cells other than coverage markers must land on air in the current world, so
                    // the plan never asks to replace a house block.
                    helper.m_246336_(level.m_8055_(b).m_60795_(),
                            "空気でないマスに置く計画: " + b + " " + level.m_8055_(b));
                }
        } finally {
            site.cleanup();
        }
        helper.m_177412_();
    }

    @GameTest(template = "gametest_empty7", batch = "fusion", timeoutTicks = 100)
    public static void fusedOrganWrapsKeepsDoorAndFades(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Site site = prepare(level, 6_401_200, 6_400_000);
        ForestOrgans organs = ForestOrgans.get(level);
        List<Integer> planted = new ArrayList<>();
        try {
            register(site, BuiltinStructures.f_209864_, List.of(site.house));
            Map<BlockPos, BlockState> before = snapshot(level, site.house.m_191961_(1));

            // 家の外に器官を植え、すぐに建てる。
            ForestOrgans.Organ organ = organs.plant(level, OrganKind.SAC, true, 0, 9001, 0,
                    site.bx - 7, site.bz + 3);
            planted.add(organ.id);
            // Builds the planted organ at once. grown is the count that buildNow returns, and a
            // non-null fusion array shows the fused form was chosen.
            int grown = OrganWorld.buildNow(level, organs, organ);
            helper.m_246336_(grown > 0 && organ.fusion != null, "構造物のそばの小さい版が融合の形にならない(置いた " + grown + ")");

            // 構造物のブロックは変わらない。
            String changed = changedSolid(level, before);
            helper.m_246336_(changed == null, "構造物のブロックが変わった: " + changed);

            BlockPos anchor = organ.anchor();
            // 覆いの印（16）以外は建物のマスに置かない。蔓（15）の位置を覚えておく。
            int endLeaves = 0;
            List<BlockPos> touchedEnds = new ArrayList<>();
            for (long cell : organ.fusion) {
                int mat = OrganBlueprint.material(cell);
                if (mat == 16) continue;
                BlockPos b = anchor.m_7918_(OrganBlueprint.dx(cell), OrganBlueprint.dy(cell),
                        OrganBlueprint.dz(cell));
                // A cell passes if it is outside the snapshot box or was air there, so only cells
                // that were house blocks fail.
                helper.m_246336_(!before.containsKey(b) || before.get(b).m_60795_(),
                        "建物のマスに置く計画: " + b);
                // Vine-material cells are counted and their positions kept, so the fade check
                // later can confirm that each one is gone.
                if (mat == 15) {
                    endLeaves++;
                    touchedEnds.add(b);
                }
            }
            helper.m_246336_(endLeaves > 0, "蔓の触手が無い");

            // 覆いの印を数え、器官が壁を覆ったことを確かめる。
            int webCells = 0;
            int webCovered = 0;
            for (long cell : organ.fusion) {
                if (OrganBlueprint.material(cell) != 16) continue;
                webCells++;
                BlockPos w = anchor.m_7918_(OrganBlueprint.dx(cell), OrganBlueprint.dy(cell),
                        OrganBlueprint.dz(cell));
                if (OvergrownLayerData.isCovered(level, w)) webCovered++;
            }
            helper.m_246336_(!organ.covered.isEmpty(), "触手・脈が壁を覆わない(覆いの印 " + webCells
                    + "・覆われている " + webCovered + "・触手 " + endLeaves + "・列 " + organ.fusion.length + ")");

            // 入口から中へ歩いて入れる。
            helper.m_246336_(walkIn(level, site), "入口から中へ歩いて入れない");

            // 枯れる前に、家で覆われているマスを数えておく。
            int coveredBefore = 0;
            // coveredBefore, coveredByOrgan and the list below only feed the final failure
            // message. They are collected before withering, because the fade removes the coverage.
            for (var e : before.entrySet()) {
                if (e.getValue().m_60795_()) continue;
                if (OvergrownLayerData.isCovered(level, e.getKey())) coveredBefore++;
            }
            // 器官が覚えていない覆いの位置を並べる（診断用）。
            int coveredByOrgan = organ.covered.size();
            StringBuilder visible = new StringBuilder();
            for (var e : before.entrySet()) {
                if (e.getValue().m_60795_()) continue;
                // Lists covered house cells that the organ did not record, as offsets from (bx,
                // fy, bz) with the block's registry path. The list stops growing once it passes
                // 400 characters, to keep the message short.
                if (OvergrownLayerData.isCovered(level, e.getKey())
                        && !organ.covered.contains(e.getKey().m_121878_()) && visible.length() < 400)
                    visible.append(' ').append(e.getKey().m_123341_() - site.bx).append(',')
                            .append(e.getKey().m_123342_() - site.fy).append(',')
                            .append(e.getKey().m_123343_() - site.bz).append(' ')
                            .append(BuiltInRegistries.f_256975_
                                    .m_7981_(e.getValue().m_60734_()).m_135815_());
            }

            organs.wither(level, organ, "テスト");
            // Moves the wither time back by the fade time in ticks (seconds × 20) plus 40 more
            // ticks, so the fade is already due. If vineFadeSeconds were 30, the time would move
            // back 640 ticks.
            organ.witheredAt = PhaseData.clockNow(level)
                    - (long) (StructureFusion.table().vineFadeSeconds * 20.0) - 40;
            // Steps the organ up to 200 times and stops as soon as fusionCleaned is set. The loop
            // always ends, even if cleanup never finishes.
            for (int i = 0; i < 200 && !organ.fusionCleaned; i++)
                OrganWorld.step(level, organs, organ, PhaseData.clockNow(level), 100_000);
            helper.m_246336_(organ.fusionCleaned, "枯れた後に触手と覆いを片付けない");
            for (BlockPos b : touchedEnds)
                helper.m_246336_(!level.m_8055_(b).m_60713_(OrganBlocks.ORGAN_VINE.get()),
                        "枯れた後に触手が残る: " + b);
            helper.m_246336_(organ.covered.isEmpty(), "覆いの記録が残る");
            int coveredAfter = 0;
            for (var e : before.entrySet())
                if (!e.getValue().m_60795_() && OvergrownLayerData.isCovered(level, e.getKey()))
                    coveredAfter++;
            // Coverage is counted again over the snapshot's non-air cells. Any that remain fail
            // the test, and the message includes the diagnostics gathered earlier.
            helper.m_246336_(coveredAfter == 0, "枯れた後も家が覆われている: " + coveredAfter
                    + "(枯れる前 " + coveredBefore + "・器官が覚えた " + coveredByOrgan
                    + ")。覚えていない覆い:" + visible);

            // 枯れた後も構造物のブロックは変わらない。
            helper.m_246336_(changedSolid(level, before) == null, "片付けで構造物のブロックが変わった");
        } finally {
            // For each planted id, tentacle entities in the floor square from fy-5 to fy+40 are
            // discarded before the organ is removed. With the single planted organ the sweep runs
            // once.
            for (int id : planted) {
                // 出てきた触手を消す。
                level.m_142425_(OrganEntities.TENTACLE.get(),
                        new AABB(site.bx - R, site.fy - 5, site.bz - R,
                                site.bx + R, site.fy + 40, site.bz + R), e -> true)
                        .forEach(Entity::m_146870_);
                organs.remove(id);
            }
            site.cleanup();
        }
        helper.m_177412_();
    }

    /** 計画の木と葉を片付ける。 */
    static void clearTree(ServerLevel level, @Nullable StructureTree.Plan plan) {
        // plan is still null when saplingTree returned null or failed before assignment. Nothing
        // was placed in that case.
        if (plan == null) return;
        for (long p : plan.pos()) {
            BlockPos bp = BlockPos.m_122022_(p);
            BlockState state = level.m_8055_(bp);
            // Only wood or leaves at planned positions are removed, so any house block that shares
            // a planned position stays.
            if (state.m_60713_(ModBlocks.OVERGROWN_WOOD.get())
                    || state.m_60713_(ModBlocks.OVERGROWN_LEAVES.get()))
                level.m_7731_(bp, Blocks.f_50016_.m_49966_(), 18);
        }
    }

    /** 箱の中の空気でないブロックを消す。 */
    static void clearBox(ServerLevel level, BoundingBox box) {
        // Every non-air block in the box is removed, structure blocks included. The tests that
        // call this rebuild their site with prepare anyway.
        for (BlockPos p : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_()))
            if (!level.m_8055_(p).m_60795_())
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
    }

    @GameTest(template = "gametest_empty7", batch = "fusion", timeoutTicks = 100)
    public static void saplingOnRoofGrowsWholeTree(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Site site = prepare(level, 6_402_800, 6_400_000);
        Object saplingBlock = null;
        // fy+6 is one block above the roof layer at fy+5.
        BlockPos sapling = new BlockPos(site.bx + 4, site.fy + 6, site.bz + 3); // 屋根の上
        StructureTree.Plan plan = null;
        try {
            register(site, BuiltinStructures.f_209864_, List.of(site.house));
            Map<BlockPos, BlockState> before = snapshot(level, site.house.m_191961_(1));

            // 屋根の上の苗から木の計画を立てる。
            plan = StructureTree.saplingTree(level, sapling, StructureFusion
                    .near(level, new BoundingBox(sapling).m_191961_(14)).hits(), 91L, StructureFusion.table());
            helper.m_246336_(plan != null, "屋根の上の苗が育たない");
            // 幹（1）が苗の高さから一段も途切れず立ち、根（2）が壁を伝って地面まで垂れる。
            Set<Integer> trunkYs = new HashSet<>();
            boolean wallRoot = false;
            for (int i = 0; i < plan.pos().length; i++) {
                BlockPos p = BlockPos.m_122022_(plan.pos()[i]);
                if (plan.mat()[i] == 1) trunkYs.add(p.m_123342_());
                // A root cell at or below fy+2 that is outside the house box has run down beside
                // the walls to near the floor.
                if (plan.mat()[i] == 2 && p.m_123342_() <= site.fy + 2
                        && !site.house.m_71051_(p))
                    wallRoot = true;
            }
            helper.m_246336_(trunkYs.contains(sapling.m_123342_()), "幹が苗の場所から始まらない");
            // The range is inclusive, so height + 1 trunk levels are required. For a height of 6
            // with the sapling at fy+6, levels fy+6 through fy+12 must all have trunk.
            for (int y = sapling.m_123342_(); y <= sapling.m_123342_() + plan.height(); y++)
                helper.m_246336_(trunkYs.contains(y), "幹が途中で切れている: y=" + y);
            helper.m_246336_(wallRoot, "根が壁を伝って地面まで垂れない");

            // Places every planned block at once. The snapshot check then shows that no house
            // block was replaced.
            StructureTrees.placeAllNow(level, plan);
            helper.m_246336_(changedSolid(level, before) == null, "建物のブロックが変わった: "
                    + changedSolid(level, before));
        } finally {
            clearTree(level, plan);
            site.cleanup();
        }
        helper.m_177412_();
    }

    @GameTest(template = "gametest_empty7", batch = "fusion", timeoutTicks = 100)
    public static void saplingInRoomBreaksThroughRoof(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Site site = prepare(level, 6_403_200, 6_400_000);
        // bx+2 and bz+2 are inside the room, and fy+1 is the first air layer above the floor.
        BlockPos low = new BlockPos(site.bx + 2, site.fy + 1, site.bz + 2); // 部屋の床の高さ
        try {
            register(site, BuiltinStructures.f_209864_, List.of(site.house));
            // Uses a wider snapshot than the other tests, so trunk blocks that break out just
            // beyond the walls are still counted.
            Map<BlockPos, BlockState> before = snapshot(level, site.house.m_191961_(3));

            // 部屋の中の苗が屋根を突き破って育つ。
            Boolean grown = StructureSaplingTrees.tryGrow(level, low, RandomSource.m_216335_(5L));
            helper.m_246336_(Boolean.TRUE.equals(grown), "部屋の中の苗が屋根を突き破って育たない: " + grown);
            // 建物のブロックを変えたのは幹だけ。
            int holes = 0;
            for (var e : before.entrySet()) {
                if (e.getValue().m_60795_()) continue;
                BlockState now = level.m_8055_(e.getKey());
                if (now.m_60734_() == e.getValue().m_60734_()) continue;
                helper.m_246336_(now.m_60713_(ModBlocks.OVERGROWN_WOOD.get()),
                        "幹以外で建物のブロックが変わった: " + e.getKey() + " " + now);
                holes++;
            }
            // Each changed house block must be wood, and their number must be between 1 and
            // treeBreakMax. In this house the roof is the only thing above the sapling.
            helper.m_246336_(holes >= 1 && holes <= StructureFusion.table().treeBreakMax,
                    "突き破った数が 1〜breakMax でない: " + holes);
            // 屋根の上に幹が出る。
            boolean above = false;
            // Searches the 4 layers above the roof (fy+6 to fy+9) in a 5 by 5 square around the
            // sapling column for trunk wood.
            for (int y = site.house.m_162400_() + 1; y <= site.house.m_162400_() + 4; y++)
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++)
                        if (level.m_8055_(new BlockPos(low.m_123341_() + dx, y, low.m_123343_() + dz))
                                .m_60713_(ModBlocks.OVERGROWN_WOOD.get()))
                            above = true;
            helper.m_246336_(above, "幹が屋根の上へ出ない");
        } finally {
            // The clearing box reaches from fy+1 to fy+40 and well beyond the house, so any tree
            // that grew out of the room is removed along with the house.
            clearBox(level, new BoundingBox(site.bx - 12, site.fy + 1, site.bz - 12,
                    site.bx + 20, site.fy + 40, site.bz + 20));
            site.cleanup();
        }
        helper.m_177412_();
    }

    @GameTest(template = "gametest_empty7", batch = "fusion", timeoutTicks = 100)
    public static void treesSkipOnlyBuildingAndRooms(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Site site = prepare(level, 6_404_800, 6_400_000);
        try {
            // One large box from fy+1 to fy+20 holds the house, a yard west of it and open air
            // above the roof. The probes can therefore all share one protected region but differ
            // in what occupies each cell.
            register(site, BuiltinStructures.f_209864_, List.of(new BoundingBox(
                    site.bx - 6, site.fy + 1, site.bz - 6, site.bx + 14, site.fy + 20, site.bz + 12)));
            // yard is 3 blocks west of the house and inside the box. room is inside the house.
            // blueprint is on the north wall. roof is 7 blocks above the roof layer and still
            // inside the box.
            BlockPos yard = new BlockPos(site.bx - 3, site.fy + 3, site.bz + 3);
            BlockPos room = new BlockPos(site.bx + 3, site.fy + 2, site.bz + 3);
            BlockPos blueprint = new BlockPos(site.bx + 2, site.fy + 2, site.bz);
            BlockPos roof = new BlockPos(site.bx + 4, site.fy + 12, site.bz + 3);
            // 庭は守る範囲にある。
            helper.m_246336_(StructureFusion.isProtected(level, yard),
                    "庭が守る範囲でない(テストの作りの誤り)");
            // 守る範囲でも庭の空気には木を置ける。
            helper.m_246336_(!StructureFusion.keepsOut(level, yard),
                    "箱の中の庭の空気に木を置かない(四角く欠ける)");
            // 屋根の上の空気にも木を置ける。
            helper.m_246336_(!StructureFusion.keepsOut(level, roof),
                    "屋根の上の空気に木を置かない");
            // 部屋の中の空気にも木を置ける。
            helper.m_246336_(!StructureFusion.keepsOut(level, room),
                    "部屋の中の空気に木を置かない(段 3 から部屋の中にも入る)");
            // 建物のブロックには木を置かない。
            helper.m_246336_(StructureFusion.keepsOut(level, blueprint),
                    "建物のブロックに木を置く");
        } finally {
            site.cleanup();
        }
        helper.m_177412_();
    }

    @GameTest(template = "gametest_empty7", batch = "fusion", timeoutTicks = 100)
    public static void cleanupRemovesOnlyFloatingTrees(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Site site = prepare(level, 6_404_000, 6_400_000);
        BlockState wood = ModBlocks.OVERGROWN_WOOD.get().m_49966_();
        BlockState leaves = ModBlocks.OVERGROWN_LEAVES.get().m_49966_();
        // 宙に浮いた木。
        BlockPos floating = new BlockPos(site.bx + 4, site.fy + 14, site.bz + 3);
        // 地面に立つ木。
        BlockPos grounded = new BlockPos(site.bx - 6, site.fy + 1, site.bz + 3);
        // 屋根の上に立つ木。
        BlockPos roof = new BlockPos(site.bx + 2, site.fy + 6, site.bz + 2);
        try {
            register(site, BuiltinStructures.f_209864_, List.of(site.house));
            for (int i = 0; i < 3; i++) level.m_7731_(floating.m_6630_(i), wood, 2);
            level.m_7731_(floating.m_6630_(3), leaves, 2);
            level.m_7731_(floating.m_6630_(2).m_122029_(), leaves, 2);
            for (int i = 0; i < 4; i++) level.m_7731_(grounded.m_6630_(i), wood, 2);
            level.m_7731_(grounded.m_6630_(4), leaves, 2);
            for (int i = 0; i < 3; i++) level.m_7731_(roof.m_6630_(i), wood, 2);

            // 数えるだけの回：何も消さず、浮いた塊は残っている。
            FloatingTreeCleanup.Result counted =
                    FloatingTreeCleanup.run(level, new BlockPos(site.bx, site.fy, site.bz), 24, true);
            helper.m_246336_(counted.clusters() == 1,
                    "数えただけの回で浮いた塊が 1 つでない: " + counted);
            helper.m_246336_(level.m_8055_(floating).m_60713_(wood.m_60734_()),
                    "数えただけの回で消した");
            // 実際に消す回：浮いた塊だけを消し、地面と屋根の上の木には触れない。
            FloatingTreeCleanup.Result done =
                    FloatingTreeCleanup.run(level, new BlockPos(site.bx, site.fy, site.bz), 24, false);
            // Exactly one cluster of 5 blocks must go. The grounded tree rests on the floor at fy,
            // and the roof tree rests on the roof at fy+5.
            helper.m_246336_(done.clusters() == 1 && done.blocks() == 5, "浮いた塊を消さない: " + done);
            helper.m_246336_(level.m_8055_(floating).m_60795_()
                    && level.m_8055_(floating.m_6630_(3)).m_60795_(), "浮いた木が残る");
            helper.m_246336_(level.m_8055_(grounded).m_60713_(wood.m_60734_())
                    && level.m_8055_(grounded.m_6630_(4)).m_60713_(leaves.m_60734_()), "地面の木を消した");
            helper.m_246336_(level.m_8055_(roof).m_60713_(wood.m_60734_()), "屋根の上の木を消した");
        } finally {
            // Each 3 by 5 by 3 clear box covers its tree's trunk, its top leaf and the floating
            // tree's east leaf.
            for (BlockPos base : List.of(floating, grounded, roof))
                clearBox(level, new BoundingBox(base.m_123341_() - 1, base.m_123342_(),
                        base.m_123343_() - 1, base.m_123341_() + 1, base.m_123342_() + 4, base.m_123343_() + 1));
            site.cleanup();
        }
        helper.m_177412_();
    }

    /** 入口の外から中の端へ歩いて着けるか。 */
    static boolean walkIn(ServerLevel level, Site site) {
        // The goal is 3 blocks inside the door (bz+3, the middle of the room). The start is 3
        // blocks outside the door on the floor.
        BlockPos goal = site.door.m_7918_(0, 0, -3);
        BlockPos start = site.door.m_7918_(0, 0, 3);
        // 入口の外の足場から、床の上を幅優先で歩く。
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        // If no standing spot exists at the start, the walk fails at once.
        BlockPos step = foot(level, start.m_123341_(), start.m_123343_(), site.fy);
        if (step == null) return false;
        queue.add(step);
        seen.add(step);
        // Stops after 4000 distinct spots, and each spot is kept within 14 blocks of the door on x
        // and z. The search always ends, even on open ground.
        while (!queue.isEmpty() && seen.size() < 4000) {
            BlockPos f = queue.poll();
            // Only x and z are compared, so reaching the goal column at any standing height
            // counts.
            if (f.m_123341_() == goal.m_123341_() && f.m_123343_() == goal.m_123343_()) return true;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = f.m_123341_() + d.m_122429_(), nz = f.m_123343_() + d.m_122431_();
                if (Math.abs(nx - site.door.m_123341_()) > 14 || Math.abs(nz - site.door.m_123343_()) > 14)
                    continue;
                BlockPos nf = foot(level, nx, nz, site.fy);
                // A step may rise or drop by at most one block, and seen.add rejects spots already
                // visited.
                if (nf == null || Math.abs(nf.m_123342_() - f.m_123342_()) > 1 || !seen.add(nf)) continue;
                queue.add(nf);
            }
        }
        return false;
    }

    /** 通り抜けられるブロックか。 */
    private static boolean passable(BlockState state) {
        // 空気、固くないブロック、扉は通れる。
        return state.m_60795_() || !state.m_280555_() || state.m_60734_() instanceof DoorBlock;
    }

    /** 足と頭が通れて、足の下が通れない最初の高さを返す。無ければ null。 */
    private static BlockPos foot(ServerLevel level, int x, int z, int minY) {
        // Checks heights from minY+1 to minY+4 from the bottom up. On open floor at fy the first
        // height, fy+1, already has air for feet and head over solid stone. The door counts as
        // passable whether open or closed, so the door column also gives fy+1.
        for (int y = minY + 1; y <= minY + 4; y++) {
            BlockPos foot = new BlockPos(x, y, z);
            if (passable(level.m_8055_(foot)) && passable(level.m_8055_(foot.m_7494_()))
                    && !passable(level.m_8055_(foot.m_7495_())))
                return foot;
        }
        return null;
    }
}
