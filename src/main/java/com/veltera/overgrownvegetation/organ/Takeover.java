/*
 * On a timed server tick, picks random chunks around each player of one level and visits each. A
 * visit first tries moss in alleys, then advances that chunk's face scan. The scan walks sections
 * from the top and keeps a bounded random sample of artificial block faces open to air. Scans live
 * in a static cache keyed by chunk position, so a chunk is covered a few sections per visit across
 * several ticks. Only a finished scan can lead to planting, which is capped by the face count and
 * gated by chance, wards, spacing and a fitting organ kind.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 人工の建物の乗っ取り。プレイヤーのまわりのチャンクを takeoverScanTicks ごとに訪ね、
 * 人工のブロックの外に面した面を数え（面は takeoverFacesPerOrgan ごとに器官 1 本ぶん）、
 * 確率で面から器官を生やす。建物の間の狭い隙間（路地）には苔を生やす。
 * <p>人工の判定は二段：構造物の記録の中なら地形・原木・森の部品でないものすべて、
 * 記録の外は {@link #BUILDING} の建材だけ。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Takeover {

    /** 記録の外でも人工とみなす建材。 */
    public static final TagKey<Block> BUILDING = BlockTags.create(OvergrownVegetation.id("building"));

    /** 人工のブロック (x,y,z) の、空気に面した面。法線 (nx,ny,nz) は外向き。 */
    public record Face(int x, int y, int z, int nx, int ny, int nz) {
    }

    /** 1 回の訪問の結果。 */
    public record Visit(@Nullable ForestOrgans.Organ planted, int faces, int gaps, String why) {
    }

    /** 通算の隙間の数（読んだ側が 0 に戻す）。 */
    public static int lastGaps;

    /** 1 回の呼び出しで走査する区画の数（覚えた面を作るとき）。 */
    private static final int SECTIONS_PER_CALL = 4;

    /** 少しずつ進める面の走査。faces は見つけた面から max 個までの無作為な見本、seen は見つけた総数。 */
    public static final class FaceScan {
        public final int max;
        public final List<Face> faces = new ArrayList<>();
        /**
         * Counts every face offered, including those left out of the sample; visit divides it by
         * the faces-per-organ setting to cap organ numbers.
         */
        public int seen;
        /** 次に走査する区画（上から数えた番号）。 */
        int next;
        /**
         * Set once next has passed the last section; nothing here unsets it, so a finished scan
         * stays as it is until the cache drops it.
         */
        boolean done;

        public FaceScan(int max) {
            // Clamped because a cap of 0 would keep no face at all.
            this.max = Math.max(1, max);
        }

        public boolean done() {
            return done;
        }

        void offer(Face f, Random rng) {
            seen++;
            if (faces.size() < max) {
                faces.add(f);
            } else {
                // 見本の入れ替え：i 番目の面は max/seen の確率で残る
                int j = rng.nextInt(seen);
                // With max 4, the fifth face draws j from 0..4 and replaces slot j when j is below
                // 4, so it enters with chance 4/5.
                if (j < max) faces.set(j, f);
            }
        }
    }

    /**
     * One scan per chunk key, filled by cachedFaces and dropped on chunk unload or server stop;
     * the key holds only the chunk position.
     */
    private static final Long2ObjectOpenHashMap<FaceScan> CACHE = new Long2ObjectOpenHashMap<>();

    private Takeover() {
    }

    // ---- 人工の判定 ----

    /** この mod の森のブロック（器官・蔓・覆いなど）か。 */
    public static boolean forestPart(BlockState state) {
        // Compares the namespace of the block's registry id with the mod id, so every block this
        // mod registers counts, organ or not.
        return OvergrownVegetation.MODID.equals(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_());
    }

    /** 人工になりうるブロックか（空気・地形・原木・葉・森の部品・液体でない）。 */
    public static boolean maybeArtificial(BlockState state) {
        // A state-only test with no world lookup; scanSome runs it before isArtificial so most
        // blocks are rejected without the structure query.
        return !state.m_60795_() && !StructureFusion.isTerrain(state)
                && !state.m_204336_(BlockTags.f_13106_) && !state.m_204336_(BlockTags.f_13035_)
                && !forestPart(state);
    }

    /** 人工のブロックか：建材のタグか、構造物の記録の中（守られた所）。 */
    public static boolean isArtificial(Level level, BlockPos pos, BlockState state) {
        if (!maybeArtificial(state)) return false;
        // The building tag answers true without the structure lookup; otherwise only a server
        // level can confirm, through the structure record marking the position protected.
        if (state.m_204336_(BUILDING)) return true;
        return level instanceof ServerLevel sl && StructureFusion.state(sl, pos) == StructureFusion.PROTECTED;
    }

    // ---- 面の走査 ----

    /** 走査を sections 区画ぶん進める。走査し終えたら true。 */
    public static boolean scanSome(ServerLevel level, LevelChunk chunk, Random rng, FaceScan scan, int sections) {
        // A finished scan returns at once without touching the chunk.
        if (scan.done) return true;
        LevelChunkSection[] all = chunk.m_7103_();
        int minSection = chunk.m_151560_();
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        // The budget is at least 1 and counts every section visited, so a call with 4 advances
        // exactly 4 sections unless the chunk runs out.
        int budget = Math.max(1, sections);
        while (budget > 0 && scan.next < all.length) {
            // next counts from the top, so index runs from the highest section down; with 24
            // sections, next 0 is index 23.
            int index = all.length - 1 - scan.next++;
            LevelChunkSection sec = all[index];
            budget--;
            // Missing or all-air sections are skipped but still use up budget.
            if (sec == null || sec.m_188008_()) continue;
            // The section index plus the chunk's lowest section number gives the section's y; with
            // lowest -4, index 0 starts at block y -64.
            int baseY = (minSection + index) << 4;
            for (int ly = 0; ly < 16; ly++) {
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        BlockState s = sec.m_62982_(lx, ly, lz);
                        if (!maybeArtificial(s)) continue;
                        int x = bx + lx, y = baseY + ly, z = bz + lz;
                        if (!isArtificial(level, m.m_122178_(x, y, z), s)) continue;
                        for (Direction d : Direction.values()) {
                            n.m_122178_(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_());
                            // Neighbours outside the level's height range are not faces, so a roof
                            // at the build limit gives no upward face.
                            if (n.m_123342_() < level.m_141937_() || n.m_123342_() >= level.m_151558_()) continue;
                            // Only an air neighbour makes a face, with the normal pointing towards
                            // it, so one block can offer up to six faces.
                            if (!level.m_8055_(n).m_60795_()) continue;
                            scan.offer(new Face(x, y, z, d.m_122429_(), d.m_122430_(), d.m_122431_()), rng);
                        }
                    }
                }
            }
        }
        // Marks done even when the budget ran out exactly at the last section.
        if (scan.next >= all.length) scan.done = true;
        return scan.done;
    }

    /** 1 回で全部走査し、見本（max 個まで）を返す。saturated[0] に見つけた総数。 */
    public static List<Face> faces(ServerLevel level, LevelChunk chunk, Random rng, int max, int[] saturated) {
        // Uses a fresh scan outside the cache with an unbounded budget, so one call finishes it; a
        // null or empty out array is ignored.
        FaceScan scan = new FaceScan(max);
        scanSome(level, chunk, rng, scan, Integer.MAX_VALUE);
        if (saturated != null && saturated.length > 0) saturated[0] = scan.seen;
        return scan.faces;
    }

    /**
     * チャンクの覚えた面。まだ走査し終えていなければ SECTIONS_PER_CALL 区画だけ進めて null を返す
     * （full なら最後まで走査する）。
     */
    @Nullable
    public static FaceScan cachedFaces(ServerLevel level, LevelChunk chunk, Random rng, boolean full) {
        long key = chunk.m_7697_().m_45588_();
        FaceScan scan = CACHE.get(key);
        if (scan == null) {
            // A new scan's sample holds four times the faces-per-organ setting, so a setting of 10
            // keeps up to 40 faces.
            scan = new FaceScan(StructureFusion.table().takeoverFacesPerOrgan * 4);
            CACHE.put(key, scan);
            // On a first call that is not full, one slice is scanned and null comes back even if
            // that slice finished the chunk; the next call then returns the scan.
            if (!full) {
                scanSome(level, chunk, rng, scan, SECTIONS_PER_CALL);
                return null;
            }
        }
        // An unfinished scan advances one slice, or to the end when full, and stays hidden until
        // done, so callers never plant from a partial sample.
        if (!scan.done) {
            if (!scanSome(level, chunk, rng, scan, full ? Integer.MAX_VALUE : SECTIONS_PER_CALL)) return null;
        }
        return scan;
    }

    /** 覚えた面を捨てる。 */
    public static void forgetFaces() {
        CACHE.clear();
    }

    // ---- 植える ----

    /** 面に器官を植える（種類は面に合うものから選ぶ）。 */
    public static ForestOrgans.Organ plant(ServerLevel level, ForestOrgans organs, Face face, boolean big, Random rng) {
        // A kind forced by TakeoverShapes skips the face test.
        OrganKind kind = TakeoverShapes.forcedKind();
        if (kind == null) {
            List<OrganKind> kinds = new ArrayList<>(List.of(OrganKind.values()));
            Collections.shuffle(kinds, rng);
            for (OrganKind k : kinds) {
                if (TakeoverShapes.faceFits(level, k, face)) {
                    kind = k;
                    break;
                }
            }
            // The spore gland is no takeover organ, so the fallback never picks it.
            if (kind == null) kind = kinds.get(0) != OrganKind.SPORE_GLAND ? kinds.get(0) : kinds.get(1);
        }
        return plant(level, organs, face, big, kind, rng);
    }

    /** 面に指定の種類の器官を植える。器官の記録は面の位置と外向きの法線を持つ。 */
    public static ForestOrgans.Organ plant(ServerLevel level, ForestOrgans organs, Face face, boolean big, OrganKind kind,
                                           Random rng) {
        // A forced size from TakeoverShapes wins over the caller's choice.
        Boolean forced = TakeoverShapes.forcedBig();
        boolean isBig = forced != null ? forced : big;
        // organs.plant gets the negated size, the face's x and z and random values; the organ's y
        // is then replaced by the face's y.
        ForestOrgans.Organ o = organs.plant(level, kind, !isBig, 0, rng.nextInt(), rng.nextInt(4), face.x(), face.z());
        o.y = face.y();
        // Layout is block x, y, z, then the outward normal; crowded reads the first three, and
        // visit tests the array for null to find takeover organs.
        o.takeover = new int[]{face.x(), face.y(), face.z(), face.nx(), face.ny(), face.nz()};
        // Called after the direct field writes above.
        organs.changed();
        return o;
    }

    /** 乗っ取りの器官の形の計画（置けなければ null）。 */
    @Nullable
    public static long[] planOrganic(ServerLevel level, ForestOrgans.Organ o, FusionTable t) {
        // Organs without a takeover record get no plan.
        if (o.takeover == null) return null;
        return TakeoverShapes.plan(level, o);
    }

    // ---- 訪問 ----

    public static Visit visit(ServerLevel level, int cx, int cz, Random rng, FusionTable t, boolean force) {
        // Shorthand for a visit that scans the whole chunk in one call.
        return visit(level, cx, cz, rng, t, force, false);
    }

    /**
     * チャンクを訪ねる：隙間に苔を生やし、面の数に応じて確率で器官を 1 本植える（force なら確率を問わない）。
     * split なら面の走査を何回かに分ける（終わるまでは植えない）。
     */
    public static Visit visit(ServerLevel level, int cx, int cz, Random rng, FusionTable t, boolean force, boolean split) {
        // An unloaded chunk gives no chunk here, and the visit ends before touching anything.
        LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
        if (chunk == null) return new Visit(null, 0, 0, "読み込まれていない");
        // Alley moss is tried on every visit, even while the face scan is unfinished or no organ
        // gets planted.
        int gaps = greenGaps(level, chunk, rng, t);
        lastGaps += gaps;
        // With split, a visit from the tick handler can stop here several times before a chunk is
        // ready.
        FaceScan scan = cachedFaces(level, chunk, rng, !split);
        if (scan == null) return new Visit(null, 0, gaps, "面をなめている途中");
        if (scan.faces.isEmpty()) return new Visit(null, 0, gaps, "人工の面が無い");
        ForestOrgans organs = ForestOrgans.get(level);
        // 面の数で植えてよい本数が決まる
        int allowed = scan.seen / Math.max(1, t.takeoverFacesPerOrgan);
        int here = 0;
        for (ForestOrgans.Organ o : organs.organs()) {
            // Shifting block x and z by 4 gives chunk coordinates, so only takeover organs
            // standing in this chunk count.
            if (o.takeover != null && o.x >> 4 == cx && o.z >> 4 == cz) here++;
        }
        // force bypasses both this cap and the chance check below.
        if (!force && here >= Math.max(1, allowed)) return new Visit(null, scan.seen, gaps, "面の割に器官が多い");
        if (!force && rng.nextDouble() >= t.takeoverOrganChancePerVisit) return new Visit(null, scan.seen, gaps, "確率に外れた");
        // Size is chosen before the face loop because it sets the spacing every face is tested
        // against.
        boolean big = rng.nextDouble() < t.takeoverBigChance;
        int spacing = big ? t.takeoverSpacingBig : t.takeoverSpacingSmall;
        // A shuffled copy, so the cached sample keeps its order.
        List<Face> order = new ArrayList<>(scan.faces);
        Collections.shuffle(order, rng);
        // why ends as the reason of the last face rejected by ward or spacing.
        String why = "合う面が無い";
        for (Face f : order) {
            // The block in front of the face is the one the ward check tests.
            BlockPos out = new BlockPos(f.x() + f.nx(), f.y() + f.ny(), f.z() + f.nz());
            if (RingWards.guarded(level, out)) { why = "結界に守られている"; continue; }
            if (crowded(organs, f, spacing)) { why = "器官が近すぎる"; continue; }
            OrganKind kind = null;
            for (OrganKind k : shuffled(rng)) {
                if (TakeoverShapes.faceFits(level, k, f)) { kind = k; break; }
            }
            // A face with no fitting kind moves on without changing why.
            if (kind == null) continue;
            ForestOrgans.Organ o = plant(level, organs, f, big, kind, rng);
            // The first face that passes every check is planted, so one visit plants at most one
            // organ.
            return new Visit(o, scan.seen, gaps, "植えた");
        }
        return new Visit(null, scan.seen, gaps, why);
    }

    private static List<OrganKind> shuffled(Random rng) {
        List<OrganKind> kinds = new ArrayList<>(List.of(OrganKind.values()));
        Collections.shuffle(kinds, rng);
        return kinds;
    }

    private static boolean crowded(ForestOrgans organs, Face f, int spacing) {
        for (ForestOrgans.Organ o : organs.organs()) {
            if (o.takeover == null) continue;
            int dx = o.takeover[0] - f.x(), dy = o.takeover[1] - f.y(), dz = o.takeover[2] - f.z();
            // The test uses takeover anchors, and spacing is strict: with spacing 5, an anchor at
            // offset (3, 4, 0) has squared distance 25, not below 25, so it does not crowd.
            if (dx * dx + dy * dy + dz * dz < spacing * spacing) return true;
        }
        return false;
    }

    /**
     * 建物の間の隙間（両側を gapReach 以内の人工のブロックに挟まれた地面の空気）を takeoverGapCellsPerVisit 列
     * 見て、gapPlantChance で苔を生やす。見つけた隙間の数を返す。
     */
    public static int greenGaps(ServerLevel level, LevelChunk chunk, Random rng, FusionTable t) {
        int tries = t.takeoverGapCellsPerVisit;
        // A zero or negative setting turns gap greening off and reports no gaps.
        if (tries <= 0) return 0;
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        int reach = t.takeoverGapReach;
        int gaps = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < tries; i++) {
            int lx = rng.nextInt(16), lz = rng.nextInt(16);
            int x = bx + lx, z = bz + lz;
            // Starts one above the heightmap top, which ignores leaves.
            int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz) + 1;
            // 地面の高さ：下へ空気をたどって床の上まで
            while (y > level.m_141937_() + 1 && level.m_8055_(m.m_122178_(x, y - 1, z)).m_60795_()) y--;
            // The descent stops at the level's minimum height plus one, so it cannot leave the
            // world.
            BlockPos at = new BlockPos(x, y, z);
            if (!level.m_8055_(at).m_60795_()) continue;
            // An alley needs artificial walls on both sides along one axis; walls only to the east
            // and south do not count.
            boolean alley = (walled(level, at, Direction.EAST, reach) && walled(level, at, Direction.WEST, reach))
                    || (walled(level, at, Direction.SOUTH, reach) && walled(level, at, Direction.NORTH, reach));
            if (!alley) continue;
            // The gap is counted before the chance roll, so the return counts alleys found,
            // planted or not.
            gaps++;
            if (rng.nextDouble() >= t.takeoverGapPlantChance) continue;
            // Moss attached to the floor below, placed only where it can survive, with flag 2 so
            // clients get the change.
            BlockState moss = ModBlocks.OVERGROWN_MOSS_LAYER.get().m_49966_()
                    .m_61124_(MultifaceBlock.m_153933_(Direction.DOWN), true);
            if (moss.m_60710_(level, at)) level.m_7731_(at, moss, 2);
        }
        return gaps;
    }

    private static boolean walled(ServerLevel level, BlockPos at, Direction d, int reach) {
        // Walks outward up to reach blocks and the first non-air block decides: with reach 3, air,
        // air, then a building-tagged block is a wall, while terrain at the first step ends the
        // search with false.
        BlockPos.MutableBlockPos m = at.m_122032_();
        for (int i = 1; i <= reach; i++) {
            m.m_122173_(d);
            BlockState s = level.m_8055_(m);
            if (s.m_60795_()) continue;
            return isArtificial(level, m, s);
        }
        // All air within reach means no wall.
        return false;
    }

    // ---- 毎ティック ----

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        FusionTable t = StructureFusion.table();
        // With takeoverScanTicks 20, visits run once every 20 server ticks.
        if (!t.takeoverEnabled || server.m_129921_() % t.takeoverScanTicks != 0) return;
        // Only this one level is visited; players in other levels are not.
        ServerLevel level = server.m_129783_();
        // A fresh Random seeded from the level's random drives every visit of this tick.
        Random rng = new Random(level.m_213780_().m_188505_());
        for (ServerPlayer p : level.m_6907_()) {
            int pcx = p.m_146903_() >> 4, pcz = p.m_146907_() >> 4;
            int r = t.takeoverRadiusChunks;
            for (int i = 0; i < t.takeoverChunksPerScan; i++) {
                // Offsets are uniform in -r..r on each axis; r 2 gives nextInt(5) - 2, so 25
                // candidate chunks, and draws can repeat.
                int cx = pcx + rng.nextInt(2 * r + 1) - r, cz = pcz + rng.nextInt(2 * r + 1) - r;
                // Split visits, so each call advances a chunk's scan by one slice.
                visit(level, cx, cz, rng, t, false, true);
            }
        }
    }

    /** 読み込みの外れたチャンクの覚えた面を捨てる。 */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Unloads outside server levels leave the cache alone.
        if (event.getLevel() instanceof ServerLevel) CACHE.remove(event.getChunk().m_7697_().m_45588_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The cache and counter are static and outlive a server, so they are reset here for the
        // next one in the same process.
        CACHE.clear();
        lastGaps = 0;
    }
}
