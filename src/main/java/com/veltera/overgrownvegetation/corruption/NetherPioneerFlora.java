/*
 * Grows roots, strangles trees and lays mats in each chunk as a spread front moves through it. Per
 * chunk it plans a trunk path that follows the terrain. The trunk runs from a seed root, or from
 * the crossing out of the previous chunk, toward either the crossing into the next chunk or nearby
 * sea-surface lava. It also plans two or three side branches that lean toward the hottest
 * neighbouring chunk. Roots are drawn along both paths in proportion to progress. Paths, drawing
 * counters and column data are cached per chunk key and dropped when the level changes or the
 * trunk cache passes 4096 entries, while the ledger's flora byte records completion durably. Every
 * placement is charged to one shared budget array, and tree strangling and mat laying run only
 * once per heavy-work interval except in finishPioneer.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.LavaFernMatBlock;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NetherSpreadTable;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.spore.field.NetherSporeFieldServer;
import com.veltera.overgrownvegetation.spore.field.NetherThermal;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * 下界先锋植被：预先算好两条路径——主干沿地形从起点走到下一区块的过境点或海面熔岩，侧枝从主干水平段朝最热的邻区分出——
 * 然后按推进比例逐步画出根。另外缠绕推进前沿内的下界树，并在海面熔岩靠岸处铺熔岩蕨垫。
 *
 * <p>画完的标记存在 {@link NetherLedgerData#flora}。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NetherPioneerFlora implements NetherFloraHooks.Flora {

    /**
     * The single instance holds every per-chunk cache, and it is the object handed to the hooks at
     * setup.
     */
    public static final NetherPioneerFlora INSTANCE = new NetherPioneerFlora();

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent e) {
        // Registration happens in the mod-bus common-setup event, so no flora callback reaches
        // this class before setup has run.
        NetherFloraHooks.register(INSTANCE);
    }

    /**
     * Salts fed to the position hashes so that each random choice draws a separate value from the
     * same seed and coordinates: the crossing offset, the raised cells, the branch count, angle
     * and length, the mat patches, and the mat length.
     */
    private static final int SALT_EDGE = 0x5B;
    private static final int SALT_RAISED = 0x4D;
    private static final int SALT_BRANCH = 0x53;
    private static final int SALT_MAT = 0x4F;
    private static final int SALT_MATLEN = 0x51;

    /**
     * @param axis  {@link Direction.Axis#ordinal()}
     * @param order 铺设顺序
     */
    record Path(long[] pos, byte[] axis, int[] order) {
        /**
         * The record's three arrays are parallel, so index i of pos, axis and order describes one
         * cell, and the cell count is the length of pos.
         */
        int size() {
            return pos.length;
        }
    }

    private NetherPioneerFlora() {
    }

    /**
     * Level that the caches below belong to; a different level instance empties every map in
     * checkLevel.
     */
    @Nullable
    private ServerLevel cacheLevel;
    /**
     * Trunk and branch paths per chunk key. A chunk with no root chain still gets an empty Path
     * stored, so the search is not repeated each tick.
     */
    private final Long2ObjectOpenHashMap<Path> mainPaths = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Path> branchPaths = new Long2ObjectOpenHashMap<>();
    /**
     * Index into the matching path up to which drawing has advanced. Cells before it are never
     * tried again, even if they were skipped as not replaceable.
     */
    private final Long2IntOpenHashMap mainDrawn = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap branchDrawn = new Long2IntOpenHashMap();
    /** 下次重活的游戏时刻。 */
    private final Long2LongOpenHashMap nextHeavy = new Long2LongOpenHashMap();
    /**
     * Flat x,z pairs from NetherJitter.ownedColumns for the chunk, read two entries at a time by
     * mats.
     */
    private final Long2ObjectOpenHashMap<int[]> cols = new Long2ObjectOpenHashMap<>();
    /**
     * Cached result of NetherStageWorker.farthest for the chunk, passed as the reach argument to
     * NetherGround.inFront.
     */
    private final Long2IntOpenHashMap reach = new Long2IntOpenHashMap();

    /**
     * Only the trunk map's size is tested against the limit; the other maps are cleared together
     * with it, so they never outlive their trunk entries.
     */
    private void checkLevel(ServerLevel level) {
        // 换了世界或缓存过大就全部清空。
        if (cacheLevel != level || mainPaths.size() > 4096) {
            cacheLevel = level;
            mainPaths.clear();
            branchPaths.clear();
            mainDrawn.clear();
            branchDrawn.clear();
            nextHeavy.clear();
            cols.clear();
            reach.clear();
        }
    }

    // ======================== 在线 ========================

    @Override
    public void onPioneerTick(ServerLevel level, LevelChunk chunk, long elapsed, int[] budget) {
        // Progress values clamp to 1, and the Math.max guards avoid dividing by zero. For example,
        // stageStartTicks[1]=1200 and elapsed=300 give progress 0.25. firstRootTicksPerChunk=600
        // at ledger speed 2 gives 300 ticks, so elapsed=150 gives floraProgress 0.5.
        checkLevel(level);
        NetherSpreadTable nt = DesignData.netherSpread();
        NetherLedgerData ledger = NetherLedgerData.get(level);
        long key = chunk.m_7697_().m_45588_();
        double progress = Math.min(1.0, (double) elapsed / Math.max(1, nt.stageStartTicks[1]));
        double floraProgress = Math.min(1.0, (double) elapsed / Math.max(1.0, nt.firstRootTicksPerChunk / ledger.speed()));
        // A one-element array lets every helper decrement the same count. It is capped by
        // floraPlaceCap, and mine keeps the starting value so only what was actually placed is
        // taken from the caller's budget.
        int[] allow = {Math.min(nt.floraPlaceCap, budget[0])};
        int mine = allow[0];
        // The trunk follows the speed-scaled flora progress, while the branches, strangling and
        // mats follow stage progress.
        grow(level, ledger, nt, key, floraProgress, progress, allow);
        long now = level.m_46467_();
        // The default of Long.MIN_VALUE makes the first heavy pass run at once. The next time is
        // set before the work starts, so a pass that runs out of budget still waits a full
        // floraHeavyTicks before it retries.
        if (allow[0] > 0 && now >= nextHeavy.getOrDefault(key, Long.MIN_VALUE)) {
            nextHeavy.put(key, now + nt.floraHeavyTicks);
            strangle(level, ledger, nt, chunk, progress, allow);
            if (allow[0] > 0) {
                mats(level, ledger, nt, key, progress, allow);
            }
        }
        // Worked example: budget 50 and floraPlaceCap 20 give allow 20. If 12 blocks are placed,
        // allow ends at 8 and the caller's budget drops to 38.
        budget[0] -= mine - allow[0];
    }

    @Override
    public boolean finishPioneer(ServerLevel level, LevelChunk chunk, int[] budget) {
        // Returns true only after the chunk's cache has been dropped. A false result means the
        // caller should call again later, when the cached paths and counters are still in place.
        checkLevel(level);
        long key = chunk.m_7697_().m_45588_();
        NetherSpreadTable nt = DesignData.netherSpread();
        NetherLedgerData ledger = NetherLedgerData.get(level);
        int[] allow = {Math.min(nt.floraPlaceCap, budget[0])};
        int mine = allow[0];
        // Everything runs at full progress here, and strangling and mats ignore the nextHeavy
        // gate. Each later step runs only while some budget is left.
        grow(level, ledger, nt, key, 1.0, 1.0, allow);
        if (allow[0] > 0) {
            strangle(level, ledger, nt, chunk, 1.0, allow);
        }
        if (allow[0] > 0) {
            mats(level, ledger, nt, key, 1.0, allow);
        }
        budget[0] -= mine - allow[0];
        // 预算用完说明可能还没画完，留着缓存下次再来。
        if (allow[0] <= 0) {
            return false;
        }
        forget(key);
        return true;
    }

    @Override
    public void onStageApplied(ServerLevel level, LevelChunk chunk, int stage) {
        checkLevel(level);
        // Mat floating runs on every stage application from stage 4 onward, not just once.
        if (stage >= 4) {
            floatMats(level, chunk);
        }
    }

    /**
     * Clears every per-chunk cache entry, but not the ledger flora bits, so a finished chunk is
     * not regrown from a rebuilt cache.
     */
    private void forget(long key) {
        mainPaths.remove(key);
        branchPaths.remove(key);
        mainDrawn.remove(key);
        branchDrawn.remove(key);
        nextHeavy.remove(key);
        cols.remove(key);
        reach.remove(key);
    }

    // ======================== 主干/分支 ========================

    /** {@code mainFrac}/{@code branchFrac} 是各自的画出比例。 */
    private void grow(ServerLevel level, NetherLedgerData ledger, NetherSpreadTable nt, long key,
                      double mainFrac, double branchFrac, int[] budget) {
        // Bit 1 of the ledger flora byte marks the trunk as finished. Once it is set, the trunk is
        // neither planned nor drawn again, even after the caches are cleared.
        if ((ledger.flora.get(key) & 1) == 0) {
            Path p = mainPaths.get(key);
            if (p == null) {
                // A null plan means no root chain passes here. The empty path stored instead has
                // size 0, so drawn 0 >= 0 sets the finished bit on the first call.
                p = mainPath(level, ledger, key);
                if (p == null) {
                    p = new Path(new long[0], new byte[0], new int[0]);
                }
                mainPaths.put(key, p);
            }
            // Trunk cells are drawn in plan order up to ceil(fraction × size). For example, 0.3 of
            // a 25-cell path gives a target of 8.
            int target = (int) Math.ceil(mainFrac * p.size());
            int drawn = mainDrawn.get(key);
            drawn = draw(level, p, drawn, target, budget);
            mainDrawn.put(key, drawn);
            if (drawn >= p.size()) {
                ledger.flora.put(key, (byte) (ledger.flora.get(key) | 1));
                ledger.m_77762_();
            }
        }
        // Bit 2 marks the branches as finished. The trunk lookup can return null when the trunk
        // was already finished and the cache was cleared; branchPath then starts from the
        // cover-origin column instead.
        if ((ledger.flora.get(key) & 2) == 0) {
            Path b = branchPaths.get(key);
            if (b == null) {
                b = branchPath(level, ledger, nt, key, mainPaths.get(key));
                branchPaths.put(key, b);
            }
            // Branch cells are sorted by order, which is the step index along each branch. The
            // target is the count of leading cells with order below maxOrder, so every branch
            // lengthens at the same pace. For example, floraBranchMax 12 at fraction 0.5 gives
            // maxOrder 6, which covers steps 0 to 5.
            int target = 0;
            int maxOrder = (int) Math.ceil(branchFrac * nt.floraBranchMax);
            while (target < b.size() && b.order()[target] < maxOrder) {
                target++;
            }
            int drawn = branchDrawn.get(key);
            drawn = draw(level, b, drawn, target, budget);
            branchDrawn.put(key, drawn);
            // Because maxOrder tops out at floraBranchMax, the branches can only reach their full
            // size once the fraction is high enough for every order to pass.
            if (drawn >= b.size()) {
                ledger.flora.put(key, (byte) (ledger.flora.get(key) | 2));
                ledger.m_77762_();
            }
        }
    }

    /** 试着把 [from,to) 里还能替换的格画上根；不能替换的跳过。返回画到的位置。 */
    private static int draw(ServerLevel level, Path p, int from, int to, int[] budget) {
        // A cell is rooted only if it is not already a root, passes replaceable, and either holds
        // no fluid or sits at or below the lava sea level. Cells that fail are stepped past and
        // not retried. The loop stops when the budget reaches zero, and the returned index is the
        // first cell not yet tried.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int i = from;
        while (i < to && i < p.size() && budget[0] > 0) {
            m.m_122188_(p.pos()[i]);
            BlockState st = level.m_8055_(m);
            if (!st.m_60713_(ModBlocks.NETHER_ROOT.get()) && replaceable(st)
                    && (st.m_60819_().m_76178_() || m.m_123342_() <= NetherLava.surfaceY(level))) {
                // The path stores the axis as an ordinal, so it is turned back into the axis value
                // for the pillar property.
                Direction.Axis axis = Direction.Axis.values()[p.axis()[i]];
                NetherGround.put(level, m, ModBlocks.NETHER_ROOT.get().m_49966_()
                        .m_61124_(RotatedPillarBlock.f_55923_, axis));
                // Shared counter in the hooks class, bumped once for every block this class places
                // or changes.
                NetherFloraHooks.blocks++;
                budget[0]--;
            }
            i++;
        }
        return i;
    }

    /** 根能覆盖的方块：敞开的格、熔岩源、下界地面和已被覆盖的地面。 */
    static boolean replaceable(BlockState st) {
        // The exclusions are tested before the broader acceptance rules, so the specific vanilla
        // block, lava fern mats and tube-tree stems and plumes are never overwritten, even if they
        // would match a tag further down.
        if (st.m_60713_(Blocks.f_50142_) || st.m_60713_(ModBlocks.LAVA_FERN_MAT.get())) {
            return false;
        }
        if (st.m_60713_(ModBlocks.TUBE_TREE_STEM.get()) || st.m_60713_(ModBlocks.TUBE_TREE_PLUME.get())) {
            return false;
        }
        // States that pass this general state test are refused before any open-cell or ground
        // check is made.
        if (st.m_155947_()) {
            return false;
        }
        if (NetherSurface.isOpen(st)) {
            return true;
        }
        if (!st.m_60819_().m_76178_()) {
            // 含流体时只认熔岩源。
            return st.m_60713_(Blocks.f_49991_) && st.m_60819_().m_76170_();
        }
        // Any remaining fluid-free state is accepted only if it is in either of the two vanilla
        // tags, is one of the four listed vanilla blocks, is in the mod's coverable tag, is one of
        // the two mod crusts, or is ground already covered by NetherGround.
        return st.m_204336_(BlockTags.f_13062_) || st.m_204336_(BlockTags.f_13077_)
                || st.m_60713_(Blocks.f_50135_) || st.m_60713_(Blocks.f_50136_)
                || st.m_60713_(Blocks.f_49994_) || st.m_60713_(Blocks.f_50450_)
                || st.m_204336_(ModTags.NETHER_COVERABLE)
                || st.m_60713_(ModBlocks.COOLED_CRUST.get()) || st.m_60713_(ModBlocks.HEAT_CRYSTAL_CRUST.get())
                || NetherGround.isCoveredGround(st);
    }

    /** 可站立的地面：熔岩或实心方块，根本身除外。 */
    private static boolean ground(BlockState st) {
        // Roots are refused as ground so that a floor search never lands on roots drawn earlier
        // and keeps following the real terrain beneath them.
        if (st.m_60713_(ModBlocks.NETHER_ROOT.get())) {
            return false;
        }
        // A lava fluid counts as ground even though it is not a solid block, which lets paths step
        // across lava surfaces.
        if (st.m_60819_().m_192917_(Fluids.f_76195_)) {
            return true;
        }
        return st.m_280555_();
    }

    private static boolean open(BlockState st) {
        // Roots count as open, so a column that already holds a root still reports the ground
        // under it when it is scanned again.
        return st.m_60713_(ModBlocks.NETHER_ROOT.get()) || NetherSurface.isOpen(st);
    }

    /**
     * 从 {@code seedY} 附近找上方敞开的可站立地面：向上 6 格、向下 20 格。
     * 找不到返回 {@code Integer.MIN_VALUE}。
     */
    static int findFloor(ServerLevel level, int x, int z, int seedY) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The scan stays between one above the minimum build height and two below the maximum.
        // open carries whether the cell above is open as the scan moves down. For example, seedY
        // 64 first tests 71 as the cell above, then scans from 70 down to 44 and returns the first
        // ground cell with open space above it.
        int bottom = level.m_141937_() + 1;
        int top = level.m_151558_() - 2;
        // 上一格是否敞开。
        boolean open = open(level.m_8055_(m.m_122178_(x, Math.min(top, seedY + 7), z)));
        for (int y = Math.min(top, seedY + 6); y >= Math.max(bottom, seedY - 20); y--) {
            BlockState st = level.m_8055_(m.m_122178_(x, y, z));
            if (open && ground(st)) {
                return y;
            }
            open = open(st);
        }
        return Integer.MIN_VALUE;
    }

    /** 候选地面里挑头顶敞开空间最高的那层（最多看 24 格）。 */
    static int widestFloor(ServerLevel level, LevelChunk chunk, int x, int z) {
        // Up to 12 candidate floors come from NetherSurface.floors, and n is how many were filled.
        // The open cells above each one are counted, up to 24. A strictly greater count is needed
        // to win, so on a tie the earlier candidate is kept. With no candidates the result is
        // Integer.MIN_VALUE.
        int[] cands = new int[12];
        int n = NetherSurface.floors(level, chunk, x, z, cands);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int best = Integer.MIN_VALUE;
        int bestRoom = -1;
        for (int i = 0; i < n; i++) {
            int room = 0;
            while (room < 24 && open(level.m_8055_(m.m_122178_(x, cands[i] + 1 + room, z)))) {
                room++;
            }
            if (room > bestRoom) {
                bestRoom = room;
                best = cands[i];
            }
        }
        return best;
    }

    // ======================== 主干路径 ========================

    /** 相邻两区块共享边上的过境点（边上偏移 {@code 3+u*10}）：返回 {from 侧 x, z, to 侧 x, z}。 */
    static int[] crossing(long seed, long from, long to) {
        // Both chunk keys are ordered as low and high before hashing, so the two chunks on either
        // side of a border get the same offset whichever one asks. The offset is 3 plus ten times
        // the hash; a hash of 0.45 gives 7.
        int fx = ChunkPos.m_45592_(from);
        int fz = ChunkPos.m_45602_(from);
        int tx = ChunkPos.m_45592_(to);
        int tz = ChunkPos.m_45602_(to);
        long lo = Math.min(from, to);
        long hi = Math.max(from, to);
        int off = 3 + (int) (NetherGround.hash01(seed, (int) lo, (int) (lo >> 32), (int) hi ^ (int) (hi >> 32), SALT_EDGE) * 10);
        // On an x border the edge column is 16 × the larger chunk x. For example, moving from
        // chunk x=2 to x=3 gives edgex 48, so the from-side cell is x=47 and the to-side cell is
        // x=48, both at z = fz × 16 + offset. Any pair whose x differs takes this branch.
        if (tx != fx) {
            int edgex = Math.max(fx, tx) << 4;
            int edgez = (fz << 4) + off;
            return tx > fx ? new int[] {edgex - 1, edgez, edgex, edgez} : new int[] {edgex, edgez, edgex - 1, edgez};
        } else {
            // On a z border the same layout holds with the axes swapped: the edge row is 16 × the
            // larger chunk z, and the offset runs along x.
            int edgez = Math.max(fz, tz) << 4;
            int edgex = (fx << 4) + off;
            return tz > fz ? new int[] {edgex, edgez - 1, edgex, edgez} : new int[] {edgex, edgez, edgex, edgez - 1};
        }
    }

    @Nullable
    private Path mainPath(ServerLevel level, NetherLedgerData ledger, long key) {
        // 起点：本区块的种子根，或从上一区块过来的过境点。
        boolean init = ledger.rootStart.containsKey(key) && !ledger.rootPrev.containsKey(key);
        boolean mid = ledger.rootPrev.containsKey(key);
        if (!init && !mid) {
            return null; // 还没有根链经过本区块
        }
        long seed = level.m_7328_();
        int endX;
        int endZ;
        int startY;
        int startHint = Integer.MIN_VALUE;
        // endX and endZ hold the column the horizontal walk starts from: the seed root for a new
        // chain, or the to-side crossing cell for a mid-chain chunk.
        if (init) {
            BlockPos seedPos = BlockPos.m_122022_(ledger.rootStart.get(key));
            endX = seedPos.m_123341_();
            endZ = seedPos.m_123343_();
            startY = seedPos.m_123342_();
        } else {
            // The to-side cell of the crossing from the previous chunk lies inside this chunk, so
            // the walk starts on this side of the border.
            int[] prev = crossing(seed, ledger.rootPrev.get(key), key);
            endX = prev[2];
            endZ = prev[3];
            if (ledger.rootStart.containsKey(key)) {
                // 已写好起点高度就沿用。
                startHint = BlockPos.m_122022_(ledger.rootStart.get(key)).m_123342_();
                startY = startHint;
            } else {
                // In this case startHint stays Integer.MIN_VALUE, so the previous chunk's crossing
                // cell is not added in front of the path later.
                startY = startHint(level, ledger, key, endX, endZ);
            }
        }
        int seaY = NetherLava.surfaceY(level);
        // openEnd is true when the chain has no next chunk, so the trunk ends in this chunk.
        boolean openEnd = !ledger.rootNext.containsKey(key);
        int tx;
        int tz;
        boolean seaStart = false;
        NetherSpreadTable nt = DesignData.netherSpread();
        if (!openEnd) {
            // The target is the from-side crossing cell into the next chunk, which still lies
            // inside this chunk.
            int[] nx = crossing(seed, key, ledger.rootNext.get(key));
            tx = nx[0];
            tz = nx[1];
        } else {
            // 链尾：去本区块最近的海面熔岩；没有就去区块中心。
            long shore = nearestSeaSurface(level, key, endX, endZ, seaY);
            if (shore == Long.MIN_VALUE) {
                // With no sea lava in the chunk, the target is the chunk's middle column, at block
                // offset 8 on each axis.
                tx = (ChunkPos.m_45592_(key) << 4) + 8;
                tz = (ChunkPos.m_45602_(key) << 4) + 8;
            } else {
                tx = BlockPos.m_121983_(shore);
                tz = BlockPos.m_122015_(shore);
                seaStart = true;
            }
        }
        // 逐步找地面；链尾走到海面熔岩就停。
        List<int[]> plan = walk(endX, endZ, tx, tz);
        int[] floorY = new int[plan.size()];
        boolean[] sea = new boolean[plan.size()];
        int cur = startY;
        int count = plan.size();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < plan.size(); i++) {
            int wx = plan.get(i)[0];
            int wz = plan.get(i)[1];
            int y = findFloor(level, wx, wz, cur);
            if (y == Integer.MIN_VALUE) {
                y = cur;
            }
            floorY[i] = y;
            cur = y;
            // The sea check only applies at a chain end. The walk stops at the first column whose
            // floor is exactly sea level on sea-surface lava, and count shortens the path to end
            // there.
            if (openEnd && y == seaY && NetherLava.isSeaSurfaceLava(level, m, wx, seaY, wz)) {
                sea[i] = true;
                count = i + 1;
                break;
            }
        }
        boolean hitSea = count > 0 && sea[count - 1];
        // 目标是海却没踩到海面：地面离海不深时，把路截到能按斜率挖下去的地方，后面挖隧道入海。
        int tunnelCa = Integer.MIN_VALUE;
        // A tunnel is planned only when the chain ends here, the target is sea lava, the whole
        // walk finished without stepping on it, and the last floor lies above sea level by no more
        // than floraDiveMaxDepth.
        if (openEnd && !hitSea && seaStart && count == plan.size() && count > 0
                && floorY[count - 1] > seaY && floorY[count - 1] - seaY <= nt.floraDiveMaxDepth) {
            tunnelCa = caveCeiling(level, tx, tz, seaY, floorY[count - 1]);
            int j = 0;
            // Scanning back from the end, the first cell whose horizontal distance to the target
            // is at least (floor − ceiling) × floraDiveSlope is kept, and the path is cut after
            // it. For example, slope 2, floor 70 and ceiling 66 give a required distance of 8. If
            // no cell qualifies, j stays 0 and only the first cell is kept.
            for (int i = count - 1; i >= 0; i--) {
                int wx = plan.get(i)[0];
                int wz = plan.get(i)[1];
                double allow = (floorY[i] - tunnelCa) * nt.floraDiveSlope;
                if (Math.sqrt((double) (wx - tx) * (wx - tx) + (double) (wz - tz) * (wz - tz)) >= allow) {
                    j = i;
                    break;
                }
            }
            count = j + 1;
        }
        // The trunk uses arch bridging over dips. heightsOf has exactly count entries.
        int[] heightsOf = heights(seed, plan, floorY, count, true);
        // laid keeps the cell count from before the previous crossing cell may be added in front,
        // and it guards the tunnel step.
        int laid = count;
        if (startHint != Integer.MIN_VALUE && count > 0) {
            // 把上一区块一侧的过境点接在最前面，用写好的起点高度。
            int[] prev = crossing(seed, ledger.rootPrev.get(key), key);
            // Adding the previous chunk's from-side cell at the recorded start height lets the
            // root visibly cross the border. Every later cell shifts by one, so count grows by
            // one.
            plan.add(0, new int[] {prev[0], prev[1]});
            int[] hs = new int[heightsOf.length + 1];
            hs[0] = startHint;
            System.arraycopy(heightsOf, 0, hs, 1, count);
            heightsOf = hs;
            count++;
        }
        if (!openEnd) {
            // 给下一区块写好起点：过境点对侧，高度取本路径末格。
            long nextKey = ledger.rootNext.get(key);
            int[] nx = crossing(seed, key, nextKey);
            // Only the first writer sets the next chunk's start, so the next trunk begins at this
            // path's last height beside the shared crossing.
            if (!ledger.rootStart.containsKey(nextKey)) {
                ledger.rootStart.put(nextKey, BlockPos.m_121882_(nx[2], heightsOf[count - 1], nx[3]));
                ledger.m_77762_();
            }
        }
        Builder b = new Builder();
        // Trunk orders start at 0 and follow the plan index. The tail added below uses order
        // count, so it sorts after every plan cell.
        place(b, plan, heightsOf, count, 0);
        if (hitSea) {
            // 踩到海面就向下扎进熔岩两格。
            int sx = plan.get(count - 1)[0];
            int sz = plan.get(count - 1)[1];
            // Three vertical cells from sea level down to two below it push the root into the
            // lava.
            for (int y = seaY; y >= seaY - 2; y--) {
                b.add(sx, y, sz, Direction.Axis.Y, count);
            }
        } else if (tunnelCa != Integer.MIN_VALUE && laid > 0) {
            // 从截短处沿 3D 直线挖向海面。
            int sx = plan.get(count - 1)[0];
            int sz = plan.get(count - 1)[1];
            // The tunnel starts one below the last planned height and heads for the target column
            // at the cave ceiling height.
            tunnel(level, b, sx, heightsOf[count - 1] - 1, sz, tx, tunnelCa, tz, seaY, count);
        }
        // build keeps insertion order, so the trunk is drawn in walking order, with any sea tail
        // or tunnel last.
        return b.build();
    }

    /** 从海面往上找第一处不敞开的格；找不到返回 {@code peakY}。 */
    static int caveCeiling(ServerLevel level, int x, int z, int seaY, int peakY) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The scan covers sea level + 1 up to peakY − 1, so a ceiling is never reported at or
        // above the path's last floor.
        for (int y = seaY + 1; y < peakY; y++) {
            if (!open(level.m_8055_(m.m_122178_(x, y, z)))) {
                return y;
            }
        }
        return peakY;
    }

    /** 从 (x,y,z) 往下是否一路敞开、直落到海面熔岩。 */
    private static boolean dropsToSea(ServerLevel level, int x, int y, int z, int seaY) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int cy = y;
        // The walk descends while cells are open and stops at sea level without testing that cell
        // for openness. The result is true only when it reaches exactly sea level and the column
        // there is sea-surface lava.
        while (cy > seaY && open(level.m_8055_(m.m_122178_(x, cy, z)))) {
            cy--;
        }
        return cy == seaY && NetherLava.isSeaSurfaceLava(level, m, x, seaY, z);
    }

    /**
     * 隧道：从 (x,y,z) 沿 3D 直线铺根向 (tx,ty,tz)，遇到第一处敞开且能直落海面的格就停，
     * 从那里竖直向下铺到海面以下两格；一路没遇到就从 (tx,ty-1,tz) 往下铺。
     */
    private static void tunnel(ServerLevel level, Builder b, int x, int y, int z, int tx, int ty, int tz, int seaY, int base) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int[] exit = null;
        // Cells are added with their entry axis until the first open cell above sea level that
        // drops straight to sea lava. That exit cell is not added here but becomes the top of the
        // vertical drop below.
        for (int[] c : line3(x, y, z, tx, ty, tz)) {
            if (open(level.m_8055_(m.m_122178_(c[0], c[1], c[2]))) && c[1] > seaY && dropsToSea(level, c[0], c[1], c[2], seaY)) {
                exit = c;
                break;
            }
            b.add(c[0], c[1], c[2], Direction.Axis.values()[c[3]], base);
        }
        if (exit == null) {
            // When no exit was found, the drop starts one cell below the line's end point in the
            // target column.
            exit = new int[] {tx, ty - 1, tz};
        }
        // The drop runs down to two below sea level, with order base + 1 so it sorts after the
        // diagonal part.
        for (int yy = exit[1]; yy >= seaY - 2; yy--) {
            b.add(exit[0], yy, exit[2], Direction.Axis.Y, base + 1);
        }
    }

    /** 3D 栅格直线：每格带它的进入轴。 */
    static List<int[]> line3(int x, int y, int z, int tx, int ty, int tz) {
        // Each of the n steps moves exactly one axis by one, so consecutive cells share a face.
        // The axis with the largest remaining fraction moves, preferring Y, then X, then Z on
        // ties. For example, (0,0,0) to (2,1,0) yields (0,1,0), (1,1,0), (2,1,0).
        List<int[]> out = new ArrayList<>();
        int cx = x;
        int cy = y;
        int cz = z;
        int dx = tx - x;
        int dy = ty - y;
        int dz = tz - z;
        out.add(new int[] {cx, cy, cz, Direction.Axis.Y.ordinal()}); // 出发格记作 Y 轴
        int n = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
        for (int k = 0; k < n; k++) {
            double fx = dx == 0 ? -1 : (double) Math.abs(tx - cx) / Math.abs(dx);
            double fy = dy == 0 ? -1 : (double) Math.abs(ty - cy) / Math.abs(dy);
            double fz = dz == 0 ? -1 : (double) Math.abs(tz - cz) / Math.abs(dz);
            Direction.Axis axis;
            if (fy >= fx && fy >= fz && cy != ty) {
                cy += Integer.signum(dy);
                axis = Direction.Axis.Y;
            } else if (fx >= fz && cx != tx) {
                cx += Integer.signum(dx);
                axis = Direction.Axis.X;
            } else if (cz != tz) {
                cz += Integer.signum(dz);
                axis = Direction.Axis.Z;
            } else if (cx != tx) {
                cx += Integer.signum(dx);
                axis = Direction.Axis.X;
            } else {
                cy += Integer.signum(dy);
                axis = Direction.Axis.Y;
            }
            out.add(new int[] {cx, cy, cz, axis.ordinal()});
        }
        return out;
    }

    /** 主干起点高度：沿根链往回找（最多 64 步）有起点的区块，取其高度；否则取该列头顶最宽的地面上一格，再否则海面上一格。 */
    private static int startHint(ServerLevel level, NetherLedgerData ledger, long key, int sx, int sz) {
        // Follows rootPrev links until it finds a chunk with a recorded start, for at most 64
        // steps, and reuses that start's height.
        long k = key;
        int d = 0;
        while (d < 64 && !ledger.rootStart.containsKey(k) && ledger.rootPrev.containsKey(k)) {
            k = ledger.rootPrev.get(k);
            d++;
        }
        if (ledger.rootStart.containsKey(k)) {
            return BlockPos.m_122022_(ledger.rootStart.get(k)).m_123342_();
        }
        // An unloaded chunk gives no floor, so the fallback is one above sea level.
        LevelChunk c = NetherGround.chunkAt(level, sx, sz);
        int y = c == null ? Integer.MIN_VALUE : widestFloor(level, c, sx, sz);
        return y == Integer.MIN_VALUE ? NetherLava.surfaceY(level) + 1 : y + 1;
    }

    /** 本区块内离 (sx,sz) 曼哈顿距离最近的海面熔岩格；没有返回 {@code Long.MIN_VALUE}。 */
    private static long nearestSeaSurface(ServerLevel level, long key, int sx, int sz, int seaY) {
        // Cells that are not strictly closer are skipped, so on a tie the first cell in x-then-z
        // scan order wins, and the lava test is skipped for farther cells.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = ChunkPos.m_45592_(key) << 4;
        int bz = ChunkPos.m_45602_(key) << 4;
        long best = Long.MIN_VALUE;
        int bestD = Integer.MAX_VALUE;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int d = Math.abs(bx + dx - sx) + Math.abs(bz + dz - sz);
                if (d >= bestD) {
                    continue;
                }
                if (NetherLava.isSeaSurfaceLava(level, m, bx + dx, seaY, bz + dz)) {
                    bestD = d;
                    best = BlockPos.m_121882_(bx + dx, seaY, bz + dz);
                }
            }
        }
        return best;
    }

    /**
     * 水平格点折线：每步沿剩余比例大的轴走一格。返回 [x,z] 列表（含起点）。
     */
    static List<int[]> walk(int fx, int fz, int tx, int tz) {
        // The loop runs for exactly the Manhattan distance and each step moves one axis by one, so
        // the walk ends on the target. X moves when its remaining share is at least as large as
        // Z's. For example, (0,0) to (2,1) gives (0,0), (1,0), (1,1), (2,1). Math.max(1, …) avoids
        // dividing by zero on an axis with no distance.
        List<int[]> out = new ArrayList<>();
        int x = fx;
        int z = fz;
        out.add(new int[] {x, z});
        int gx = tx - fx;
        int gz = tz - fz;
        int limit = Math.abs(gx) + Math.abs(gz);
        for (int k = 0; k < limit; k++) {
            double r1 = (double) Math.abs(tx - x) / Math.max(1, Math.abs(gx));
            double r2 = (double) Math.abs(tz - z) / Math.max(1, Math.abs(gz));
            if (x != tx && (z == tz || r1 >= r2)) {
                x += Integer.signum(gx);
            } else {
                z += Integer.signum(gz);
            }
            out.add(new int[] {x, z});
        }
        return out;
    }

    /**
     * 路径高度：地面高度，随机隆起的地方加一格。
     * {@code substrate} 为真时，遇到下陷超过一格的沟，若 {@code floraArchMaxGap} 格内能回到原高度，
     * 就把两端抬到至少地面上一格，中间按正弦架起拱桥。
     */
    static int[] heights(long seed, List<int[]> plan, int[] floorYs, int count, boolean substrate) {
        NetherSpreadTable nt = DesignData.netherSpread();
        int[] hs = new int[count];
        for (int i = 0; i < count; i++) {
            int x = plan.get(i)[0];
            int z = plan.get(i)[1];
            // The raised patch is sampled at y 0, so a column is raised or not the same way
            // whichever path crosses it.
            int r = NetherJitter.patch(seed, x, 0, z, nt.floraRaisedShare, nt.floraRaisedScale, SALT_RAISED) ? 1 : 0;
            hs[i] = floorYs[i] + r;
        }
        if (substrate) {
            for (int i = 0; i + 1 < count; i++) {
                // An arch is considered only where the next floor drops more than one block below
                // the current one.
                if (floorYs[i + 1] >= floorYs[i] - 1) {
                    continue;
                }
                int far = -1;
                // The search looks for a return to within one block of the starting floor, with at
                // most floraArchMaxGap cells in between. If there is none, the dip is left to
                // follow the terrain.
                for (int j = i + 2; j < count && j - i - 1 <= nt.floraArchMaxGap; j++) {
                    if (floorYs[j] >= floorYs[i] - 1) {
                        far = j;
                        break;
                    }
                }
                if (far < 0) {
                    continue;
                }
                // Both arch ends are lifted to at least one above their own floor.
                int lo = Math.max(hs[i], floorYs[i] + 1);
                int hi = Math.max(hs[far], floorYs[far] + 1);
                hs[i] = lo;
                hs[far] = hi;
                for (int j = i + 1; j < far; j++) {
                    double t = (double) (j - i) / (far - i);
                    // The middle cells blend linearly between the ends and add up to 1.2 blocks of
                    // sine lift. For example, with lo = hi = 65 and far − i = 4, the cells at t
                    // 0.25 and 0.5 round to 66.
                    hs[j] = (int) Math.round(lo + (hi - lo) * t + 1.2 * Math.sin(Math.PI * t));
                }
                // The loop's increment resumes at far, so the far end of one arch can start
                // another.
                i = far - 1;
            }
        }
        return hs;
    }

    private static void place(Builder b, List<int[]> plan, int[] hs, int count, int order) {
        for (int i = 0; i < count; i++) {
            int x = plan.get(i)[0];
            int z = plan.get(i)[1];
            // The horizontal axis of each cell comes from its neighbour: the next cell, or the
            // previous one for the last cell. A single-cell path gets X.
            int[] nx = i + 1 < count ? plan.get(i + 1) : (i > 0 ? plan.get(i - 1) : null);
            Direction.Axis step = nx != null && nx[0] == x ? Direction.Axis.Z : Direction.Axis.X;
            // 上坡：在本列补竖段。
            if (i > 0 && hs[i] > hs[i - 1]) {
                // When the path climbs, the vertical fill goes in the current column, from the
                // previous height up to just below the new one, so cells stay face-connected.
                for (int y = hs[i - 1]; y < hs[i]; y++) {
                    b.add(x, y, z, Direction.Axis.Y, order + i);
                }
            } else if (i > 0 && hs[i] < hs[i - 1]) {
                // 下坡：在上一列补竖段。
                int px = plan.get(i - 1)[0];
                int pz = plan.get(i - 1)[1];
                // When the path descends, the fill goes in the previous column, from one below the
                // previous height down to the new height. These fill cells take the current
                // column's order.
                for (int y = hs[i - 1] - 1; y >= hs[i]; y--) {
                    b.add(px, y, pz, Direction.Axis.Y, order + i);
                }
            }
            b.add(x, hs[i], z, step, order + i);
        }
    }

    // ======================== 分支 ========================

    /** 侧枝：2~3 条，朝最热的邻区方向散开；有主干就从其水平段分出，否则从覆盖原点夹进本区块的那列起步。 */
    private Path branchPath(ServerLevel level, NetherLedgerData ledger, NetherSpreadTable nt, long key,
                            @Nullable Path main) {
        long seed = level.m_7328_();
        int cx = ChunkPos.m_45592_(key);
        int cz = ChunkPos.m_45602_(key);
        // Two or three branches, chosen by the chunk hash.
        int n = 2 + (NetherGround.hash01(seed, cx, 1, cz, SALT_BRANCH) < 0.5 ? 1 : 0);
        // 朝最热的邻区方向伸。
        int[] wind = hottestNeighbour(level, ledger, nt, key);
        // atan2 takes (dz, dx), which matches the cos→x and sin→z end-point math below. The angle
        // therefore points along the hottest neighbour's offset.
        double downwind = Math.atan2(wind[1], wind[0]);
        // 挂点：主干上的水平段。
        LongArrayList anchors = new LongArrayList();
        if (main != null) {
            for (int i = 0; i < main.size(); i++) {
                if (main.axis()[i] != Direction.Axis.Y.ordinal()) {
                    anchors.add(main.pos()[i]);
                }
            }
        }
        long coverOrigin = ledger.coverOriginOf(key);
        // The cover origin is clamped into this chunk's 16×16 columns to give the fallback base
        // column.
        int tx = Math.max(cx << 4, Math.min((cx << 4) + 15, BlockPos.m_121983_(coverOrigin)));
        int tz = Math.max(cz << 4, Math.min((cz << 4) + 15, BlockPos.m_122015_(coverOrigin)));
        Builder b = new Builder();
        for (int i = 0; i < n; i++) {
            int bx;
            int bz;
            int by;
            // 基部：有挂点就均匀取挂点；否则取该列头顶最宽的地面上一格。
            if (!anchors.isEmpty()) {
                // Anchors are spaced evenly along the trunk. For example, with 30 anchors and n =
                // 3, the indices are 7, 15 and 22.
                BlockPos a = BlockPos.m_122022_(anchors.getLong(anchors.size() * (i + 1) / (n + 1)));
                bx = a.m_123341_();
                bz = a.m_123343_();
                by = a.m_123342_();
            } else {
                bx = tx;
                bz = tz;
                LevelChunk c = NetherGround.chunkAt(level, bx, bz);
                int fy = c == null ? Integer.MIN_VALUE : widestFloor(level, c, bx, bz);
                // A branch whose fallback column has no floor is skipped, so fewer branches than n
                // may be built.
                if (fy == Integer.MIN_VALUE) {
                    continue;
                }
                by = fy + 1;
            }
            // Branches fan out 28 degrees apart, centred on the downwind angle, with up to ±8
            // degrees of hashed jitter. For n = 3 the base offsets are −28, 0 and +28.
            double ang = downwind + Math.toRadians((i - (n - 1) / 2.0) * 28.0
                    + (NetherGround.hash01(seed, cx * 7 + i, 2, cz, SALT_BRANCH) - 0.5) * 16.0);
            // Length ranges from floraBranchMin to floraBranchMax inclusive, using a separate hash
            // for each branch index.
            int length = nt.floraBranchMin + (int) (NetherGround.hash01(seed, cx, 3 + i, cz, SALT_BRANCH)
                    * (nt.floraBranchMax - nt.floraBranchMin + 1));
            // 没有挂点时多伸出覆盖原点半径，再剪掉半径内的格。
            int need = length + (anchors.isEmpty() ? (int) Math.ceil(nt.coverOriginRadius + 1.0) : 0);
            int ex = bx + (int) Math.round(Math.cos(ang) * need);
            int ez = bz + (int) Math.round(Math.sin(ang) * need);
            List<int[]> plan = walk(bx, bz, ex, ez);
            plan.remove(0); // 去掉基部本身
            if (anchors.isEmpty()) {
                double keep = nt.coverOriginRadius + 1.0;
                // Cells within the cover-origin radius of the base are dropped, so a base-less
                // branch starts beyond that radius.
                plan.removeIf(p -> (p[0] - bx) * (p[0] - bx) + (p[1] - bz) * (p[1] - bz) <= keep * keep);
            }
            // The step cap of length applies after that trimming.
            int plen = Math.min(plan.size(), length);
            int[] fy = new int[plen];
            int cur = by - 1;
            int valid = 0;
            for (int j = 0; j < plen; j++) {
                int wx = plan.get(j)[0];
                int wz = plan.get(j)[1];
                // The floor walk stops at the first unloaded chunk, missing floor or jump of more
                // than 3 blocks. Only the first valid cells are used, and the rest of the plan is
                // ignored.
                if (NetherGround.chunkAt(level, wx, wz) == null) {
                    break; // 区块未加载就停
                }
                int y = findFloor(level, wx, wz, cur);
                if (y == Integer.MIN_VALUE || Math.abs(y - cur) > 3) {
                    break;
                }
                fy[j] = y;
                cur = y;
                valid = j + 1;
            }
            // Branches skip arch bridging. heights and place read only the first valid entries.
            int[] hs = heights(seed, plan, fy, valid, false);
            if (valid > 0 && !anchors.isEmpty() && hs[0] < by - 1) {
                hs[0] = Math.max(hs[0], by - 1); // 第一格不低于挂点下一格
            }
            // The order is the step index along the branch, so after sorting, branch cells with
            // equal step index sit together and grow in step.
            place(b, plan, hs, valid, 0);
        }
        // The sort on boxed indices is stable, so cells with equal order stay branch by branch in
        // build order.
        return b.buildSortedByOrder();
    }

    /** 八个邻区里温度最高的方向（起点按区块哈希旋转，相同时取先遇到的）。 */
    public static int[] hottestNeighbour(ServerLevel level, NetherLedgerData ledger,
                                         NetherSpreadTable nt, long key) {
        int cx = ChunkPos.m_45592_(key);
        int cz = ChunkPos.m_45602_(key);
        // 未加载的邻区用热场快照，否则现场估算。
        NetherThermal t = NetherSporeFieldServer.currentThermal();
        double best = -1.0;
        int[] bestDir = null;
        // The hashed rotation changes which offset is tested first, so ties break differently from
        // chunk to chunk. A new value must beat the best by more than 1e-6 to replace it.
        int rot = (int) (NetherGround.hash01(level.m_7328_(), cx, 5, cz, SALT_BRANCH) * 8);
        int[][] dirs = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        for (int k = 0; k < 8; k++) {
            int[] d = dirs[(k + rot) % 8];
            // When a neighbour is unloaded and a thermal snapshot exists, the snapshot is used.
            // Otherwise the value is estimated on the spot, which gives 0 for an unloaded chunk.
            double v = level.m_7726_().m_7131_(cx + d[0], cz + d[1]) == null && t != null
                    ? t.temperature(cx + d[0], cz + d[1])
                    : localTemperature(level, ledger, nt, cx + d[0], cz + d[1]);
            if (v > best + 1e-6) {
                best = v;
                bestDir = d;
            }
        }
        return bestDir;
    }

    /** 区块温度估算：海面隔格抽样的熔岩比例，乘上该区块所处阶段的降温系数；未加载返回 0。 */
    static double localTemperature(ServerLevel level, NetherLedgerData ledger, NetherSpreadTable nt,
                                   int cx, int cz) {
        // The sampling covers 64 columns at sea level, every second x and z. For example, with
        // thermalBase 0.2, thermalLavaGain 1.5 and 32 lava samples, the lava share is 0.5 × 1.5 =
        // 0.75, giving 0.2 + 0.8 × 0.75 = 0.8 before cooling.
        LevelChunk c = level.m_7726_().m_7131_(cx, cz);
        if (c == null) {
            return 0.0;
        }
        int seaY = NetherLava.surfaceY(level);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int lava = 0;
        for (int dx = 0; dx < 16; dx += 2) {
            for (int dz = 0; dz < 16; dz += 2) {
                if (c.m_6425_(m.m_122178_((cx << 4) + dx, seaY, (cz << 4) + dz)).m_192917_(Fluids.f_76195_)) {
                    lava++;
                }
            }
        }
        double t = nt.thermalBase + (1.0 - nt.thermalBase) * Math.min(1.0, lava / 64.0 * nt.thermalLavaGain);
        long colKey = ChunkPos.m_45589_(cx, cz);
        // A reached chunk takes its stage from the time since arrival. An unreached chunk uses
        // stage 0, and the index is clamped to the cooling table.
        int stage = ledger.isReached(colKey)
                ? nt.stageAt(level.m_46467_() - ledger.arrivalOf(colKey))
                : 0;
        return t * nt.thermalCool[Math.max(0, Math.min(nt.thermalCool.length - 1, stage))];
    }

    // ======================== 路径构建 ========================

    private static final class Builder {
        /**
         * The three lists stay parallel, and seen drops repeated positions, so the first add of a
         * cell fixes its axis and order.
         */
        final LongArrayList pos = new LongArrayList();
        final ByteArrayList axis = new ByteArrayList();
        final IntArrayList order = new IntArrayList();
        final LongOpenHashSet seen = new LongOpenHashSet();

        void add(int x, int y, int z, Direction.Axis ax, int ord) {
            long k = BlockPos.m_121882_(x, y, z);
            if (seen.add(k)) {
                pos.add(k);
                axis.add((byte) ax.ordinal());
                order.add(ord);
            }
        }

        Path build() {
            return new Path(pos.toLongArray(), axis.toByteArray(), order.toIntArray());
        }

        /**
         * Indices are sorted by order rather than the data, and all three arrays are then rebuilt
         * in that order.
         */
        Path buildSortedByOrder() {
            Integer[] idx = new Integer[pos.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = i;
            }
            Arrays.sort(idx, (a, b) -> Integer.compare(order.getInt(a), order.getInt(b)));
            long[] p = new long[idx.length];
            byte[] a = new byte[idx.length];
            int[] o = new int[idx.length];
            for (int i = 0; i < idx.length; i++) {
                p[i] = pos.getLong(idx[i]);
                a[i] = axis.getByte(idx[i]);
                o[i] = order.getInt(idx[i]);
            }
            return new Path(p, a, o);
        }
    }

    private int[] colsOf(ServerLevel level, NetherSpreadTable nt, long key) {
        // The column list is computed once per chunk and reused by mats and reachOf until the
        // chunk is forgotten.
        int[] v = cols.get(key);
        if (v == null) {
            v = NetherJitter.ownedColumns(level.m_7328_(), new ChunkPos(key), nt.edgeJitterBlocks, nt.edgeJitterScale);
            cols.put(key, v);
        }
        return v;
    }

    private int reachOf(ServerLevel level, NetherLedgerData ledger, NetherSpreadTable nt, long key) {
        // The reach is computed once from the owned columns and the cover origin, using
        // coverFrontBlocks.
        if (!reach.containsKey(key)) {
            reach.put(key, NetherStageWorker.farthest(colsOf(level, nt, key),
                    ledger.coverOriginOf(key), nt.coverFrontBlocks));
        }
        return reach.get(key);
    }

    // ======================== 缠绕 ========================

    static boolean isStem(BlockState st) {
        // Membership in a fixed set of eight vanilla blocks that strangling treats as trunk.
        return st.m_60713_(Blocks.f_50695_) || st.m_60713_(Blocks.f_50686_)
                || st.m_60713_(Blocks.f_50696_) || st.m_60713_(Blocks.f_50687_)
                || st.m_60713_(Blocks.f_50697_) || st.m_60713_(Blocks.f_50688_)
                || st.m_60713_(Blocks.f_50698_) || st.m_60713_(Blocks.f_50689_);
    }

    /**
     * Membership in the two vanilla blocks counted as crown when deciding whether a group of
     * blocks forms a tree.
     */
    static boolean isWart(BlockState st) {
        return st.m_60713_(Blocks.f_50451_) || st.m_60713_(Blocks.f_50692_);
    }

    private static boolean isTreePart(BlockState st) {
        // Tree parts are what the tree search expands through: stems, crown blocks and one further
        // vanilla block.
        return isStem(st) || isWart(st) || st.m_60713_(Blocks.f_50701_);
    }

    /** 藤蔓：缠树时一起清掉。 */
    static boolean isVine(BlockState st) {
        // Membership in the four vanilla blocks collected above and below crown cells.
        return st.m_60713_(Blocks.f_50702_) || st.m_60713_(Blocks.f_50703_)
                || st.m_60713_(Blocks.f_50704_) || st.m_60713_(Blocks.f_50653_);
    }

    /**
     * 缠绕：推进前沿内的下界树，干变成被缠的茎，冠与藤清空。
     * @param frac 推进比例
     */
    int strangle(ServerLevel level, NetherLedgerData ledger, NetherSpreadTable nt,
                 LevelChunk chunk, double frac, int[] budget) {
        long key = chunk.m_7697_().m_45588_();
        long seed = level.m_7328_();
        long org = ledger.coverOriginOf(key);
        int reach = reachOf(level, ledger, nt, key);
        int did = 0;
        LevelChunkSection[] sections = chunk.m_7103_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Sections that fail the first test, or whose section-level query with isStem fails, are
        // skipped without scanning their blocks.
        for (int s = 0; s < sections.length && budget[0] > 0; s++) {
            LevelChunkSection sec = sections[s];
            if (sec.m_188008_() || !sec.m_63002_(NetherPioneerFlora::isStem)) {
                continue;
            }
            // The section's vertical index times 16 gives the world y of its lowest layer.
            int yb = chunk.m_151568_(s) << 4;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        if (!isStem(sec.m_62982_(x, y, z))) {
                            continue;
                        }
                        int wx = chunk.m_7697_().m_45604_() + x;
                        int wz = chunk.m_7697_().m_45605_() + z;
                        // Only stems inside the advancing front for this progress fraction start a
                        // tree search. Stems outside it are left for a later pass.
                        if (NetherGround.inFront(seed, wx, wz, org, frac, reach)) {
                            did += strangleTree(level, m.m_122178_(wx, yb + y, wz).m_7949_(), budget);
                            if (budget[0] <= 0) {
                                return did;
                            }
                        }
                    }
                }
            }
        }
        return did;
    }

    /**
     * 从种子格按 26 连通遍历整树（水平 7 格、向下 12 格、向上 40 格内，最多 800 格），连同冠上挂的藤一起改掉。
     * 返回本树改变量。
     */
    static int strangleTree(ServerLevel level, BlockPos seed, int[] budget) {
        // A breadth-first search over all 26 neighbours. Cells that are not tree parts are visited
        // but not expanded. The box is measured from the seed cell, neighbours in unloaded chunks
        // are never queued, and the search stops at 800 tree cells.
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue q = new LongArrayFIFOQueue();
        LongArrayList tree = new LongArrayList();
        q.enqueue(seed.m_121878_());
        seen.add(seed.m_121878_());
        int stems = 0;
        int warts = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!q.isEmpty() && tree.size() < 800) {
            long p = q.dequeueLong();
            BlockState st = level.m_8055_(m.m_122188_(p));
            if (!isTreePart(st)) {
                continue;
            }
            tree.add(p);
            if (isStem(st)) {
                stems++;
            } else if (isWart(st)) {
                warts++;
            }
            int bx = m.m_123341_();
            int by = m.m_123342_();
            int bz = m.m_123343_();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        int nx = bx + dx;
                        int ny = by + dy;
                        int nz = bz + dz;
                        if (Math.abs(nx - seed.m_123341_()) > 7 || Math.abs(nz - seed.m_123343_()) > 7
                                || ny - seed.m_123342_() < -12 || ny - seed.m_123342_() > 40) {
                            continue;
                        }
                        long np = BlockPos.m_121882_(nx, ny, nz);
                        if (seen.add(np) && NetherGround.chunkAt(level, nx, nz) != null) {
                            q.enqueue(np);
                        }
                    }
                }
            }
        }
        // Nothing is changed in this case and the budget is untouched, so small clusters of stems
        // or crown blocks survive.
        if (stems < 2 || warts < 4) {
            return 0; // 干或冠太少，不算一棵树
        }
        // 冠上下挂着的藤一起收进来。
        LongArrayList vines = new LongArrayList();
        LongOpenHashSet vseen = new LongOpenHashSet();
        BlockPos.MutableBlockPos vm = new BlockPos.MutableBlockPos();
        // For each non-stem tree cell, contiguous vines are collected straight up and down, up to
        // 48 cells each way. vseen also stops a run at a vine already taken from another crown
        // cell.
        for (int i = 0; i < tree.size(); i++) {
            m.m_122188_(tree.getLong(i));
            if (isStem(level.m_8055_(m))) {
                continue;
            }
            for (int dir = -1; dir <= 1; dir += 2) {
                for (int d = 1; d <= 48; d++) {
                    vm.m_122178_(m.m_123341_(), m.m_123342_() + dir * d, m.m_123343_());
                    if (!isVine(level.m_8055_(vm)) || !vseen.add(vm.m_121878_())) {
                        break;
                    }
                    vines.add(vm.m_121878_());
                }
            }
        }
        tree.addAll((LongList) vines);
        int did = 0;
        // The budget is charged per block but not checked inside this loop. A tree is converted
        // whole, and budget[0] can end below zero; callers only test whether it is above zero.
        for (int i = 0; i < tree.size(); i++) {
            m.m_122188_(tree.getLong(i));
            BlockState st = level.m_8055_(m);
            BlockState to;
            if (isStem(st)) {
                // The stem's pillar axis carries over, so the strangled stem keeps the original
                // trunk's orientation.
                to = ModBlocks.STRANGLED_STEM.get().m_49966_()
                        .m_61124_(RotatedPillarBlock.f_55923_, st.m_61143_(RotatedPillarBlock.f_55923_));
            } else if (isWart(st) || st.m_60713_(Blocks.f_50701_) || isVine(st)) {
                to = Blocks.f_50016_.m_49966_();
            } else {
                continue;
            }
            NetherGround.put(level, m, to);
            NetherFloraHooks.blocks++;
            budget[0]--;
            did++;
        }
        return did;
    }

    // ======================== 铺垫 ========================

    /** 铺垫：在海面熔岩靠岸的几格上铺熔岩蕨垫，离岸距离按每列垫长和推进比例限制。 */
    int mats(ServerLevel level, NetherLedgerData ledger, NetherSpreadTable nt, long key, double frac, int[] budget) {
        int seaY = NetherLava.surfaceY(level);
        long seed = level.m_7328_();
        int[] cc = colsOf(level, nt, key);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean any = false;
        // Returns early unless at least one owned column has lava at sea level, which avoids
        // building the distance grid for dry chunks.
        for (int i = 0; i + 1 < cc.length; i += 2) {
            if (level.m_6425_(m.m_122178_(cc[i], seaY, cc[i + 1])).m_192917_(Fluids.f_76195_)) {
                any = true;
                break;
            }
        }
        if (!any) {
            return 0;
        }
        int bx = ChunkPos.m_45592_(key) << 4;
        int bz = ChunkPos.m_45602_(key) << 4;
        // 多源 BFS：从靠岸的海面熔岩格起，向海里数离岸距离。
        int margin = nt.edgeJitterBlocks + nt.floraMatMax + 1;
        int ox = bx - margin;
        int oz = bz - margin;
        int span = 16 + 2 * margin;
        byte[] dist = new byte[span * span];
        boolean[] lava = new boolean[span * span];
        LongArrayFIFOQueue q = new LongArrayFIFOQueue();
        for (int gx = 0; gx < span; gx++) {
            for (int gz = 0; gz < span; gz++) {
                int wx = ox + gx;
                int wz = oz + gz;
                if (NetherGround.chunkAt(level, wx, wz) == null) {
                    continue;
                }
                // Columns in unloaded chunks stay non-lava, so they never seed or carry distances.
                lava[gx * span + gz] = NetherLava.isSeaSurfaceLava(level, m, wx, seaY, wz);
            }
        }
        for (int gx = 0; gx < span; gx++) {
            for (int gz = 0; gz < span; gz++) {
                if (!lava[gx * span + gz]) {
                    continue;
                }
                // A lava cell is shore when some horizontal neighbour inside the grid is loaded,
                // not sea lava, and not lava at sea level at all.
                boolean shore = false;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = gx + d.m_122429_();
                    int nz = gz + d.m_122431_();
                    if (nx < 0 || nz < 0 || nx >= span || nz >= span || lava[nx * span + nz]) {
                        continue;
                    }
                    int wx = ox + nx;
                    int wz = oz + nz;
                    if (NetherGround.chunkAt(level, wx, wz) == null
                            || NetherLava.isLava(level.m_8055_(m.m_122178_(wx, seaY, wz)))) {
                        continue;
                    }
                    shore = true;
                }
                if (shore) {
                    dist[gx * span + gz] = 1;
                    // Grid x is packed in the high 32 bits and grid z in the low 32 bits of the
                    // queue entry.
                    q.enqueue(((long) gx << 32) | gz);
                }
            }
        }
        while (!q.isEmpty()) {
            long p = q.dequeueLong();
            int gx = (int) (p >> 32);
            int gz = (int) p;
            byte d0 = dist[gx * span + gz];
            // Cells at floraMatMax are not expanded, so distances never exceed it. A value of 0 in
            // dist means the cell is unreached or not lava.
            if (d0 >= nt.floraMatMax) {
                continue;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = gx + d.m_122429_();
                int nz = gz + d.m_122431_();
                if (nx < 0 || nz < 0 || nx >= span || nz >= span) {
                    continue;
                }
                int np = nx * span + nz;
                if (lava[np] && dist[np] == 0) {
                    dist[np] = (byte) (d0 + 1);
                    q.enqueue(((long) nx << 32) | nz);
                }
            }
        }
        long org = ledger.coverOriginOf(key);
        int reach = reachOf(level, ledger, nt, key);
        BlockState mat = ModBlocks.LAVA_FERN_MAT.get().m_49966_();
        int did = 0;
        for (int i = 0; i + 1 < cc.length && budget[0] > 0; i += 2) {
            int x = cc[i];
            int z = cc[i + 1];
            // Distance 0 means the column is not sea lava within reach of a shore, so it is
            // skipped.
            byte d0 = dist[(x - ox) * span + (z - oz)];
            if (d0 == 0) {
                continue;
            }
            // 离岸距离不超过本列垫长乘推进比例才铺。
            int maxLen = nt.floraMatMin + (int) (NetherGround.hash01(seed, x, 0, z, SALT_MATLEN)
                    * (nt.floraMatMax - nt.floraMatMin + 1));
            if (d0 > Math.ceil(frac * maxLen)) {
                continue;
            }
            // A column must also lie inside the front and inside a mat patch. Patches use scale 3
            // and are sampled at y 9 with their own salt.
            if (!NetherGround.inFront(seed, x, z, org, frac, reach)
                    || !NetherJitter.patch(seed, x, 9, z, nt.floraMatShare, 3, SALT_MAT)) {
                continue;
            }
            // The mat goes one above sea level, and only where that cell passes the state test.
            if (level.m_8055_(m.m_122178_(x, seaY + 1, z)).m_60795_()) {
                NetherGround.put(level, m, mat);
                NetherFloraHooks.blocks++;
                budget[0]--;
                did++;
            }
        }
        return did;
    }

    // ======================== 浮垫 ========================

    /**
     * 每列从海面下 3 格到上 2 格找第一块熔岩蕨垫；在其下方找到上面是空气（或正是该垫）的水源格时，
     * 把垫挪到那格水面上一格。
     */
    static void floatMats(ServerLevel level, LevelChunk chunk) {
        int seaY = NetherLava.surfaceY(level);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = chunk.m_7697_().m_45604_();
        int bz = chunk.m_7697_().m_45605_();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = bx + x;
                int wz = bz + z;
                // Only the first mat found from three below sea level up to two above it is
                // handled in each column; the break below ends the search.
                for (int y = seaY - 3; y <= seaY + 2; y++) {
                    if (!chunk.m_8055_(m.m_122178_(wx, y, wz)).m_60713_(ModBlocks.LAVA_FERN_MAT.get())) {
                        continue;
                    }
                    int anchor = Integer.MIN_VALUE;
                    // The search runs downward from sea level + 1 to sea level − 4 for a water
                    // source that has either a free cell above it or the mat directly above it.
                    for (int ay = seaY + 1; ay >= seaY - 4; ay--) {
                        FluidState fs = level.m_6425_(m.m_122178_(wx, ay, wz));
                        if ((fs.m_192917_(Fluids.f_76193_) && fs.m_76170_()
                                && level.m_8055_(m.m_122178_(wx, ay + 1, wz)).m_60795_())
                                || (fs.m_192917_(Fluids.f_76193_) && fs.m_76170_() && ay + 1 == y)) {
                            anchor = ay;
                            break;
                        }
                    }
                    // A mat already resting on its anchor stays put. Otherwise the old cell is
                    // cleared before the mat is placed one above the anchor.
                    if (anchor != Integer.MIN_VALUE && anchor + 1 != y) {
                        NetherGround.put(level, m.m_122178_(wx, y, wz), Blocks.f_50016_.m_49966_());
                        NetherGround.put(level, m.m_122178_(wx, anchor + 1, wz), ModBlocks.LAVA_FERN_MAT.get().m_49966_());
                    }
                    break;
                }
            }
        }
    }

    // ======================== 测试入口 ========================

    /** 测试用：对单个区块按给定比例画一遍主干、侧枝、缠绕和铺垫，不限预算。 */
    public static void growForTests(ServerLevel level, long key, double mainFrac, double branchFrac) {
        INSTANCE.checkLevel(level);
        // An effectively unlimited budget, with strangling and mats sharing the branch fraction
        // and bypassing the heavy-work gate.
        int[] b = new int[] {Integer.MAX_VALUE};
        NetherLedgerData ledger = NetherLedgerData.get(level);
        NetherSpreadTable nt = DesignData.netherSpread();
        INSTANCE.grow(level, ledger, nt, key, mainFrac, branchFrac, b);
        // Strangling needs the loaded chunk and is skipped when it is absent. Mats run regardless,
        // using the chunk key alone.
        LevelChunk c = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
        if (c != null) {
            INSTANCE.strangle(level, ledger, nt, c, branchFrac, b);
        }
        INSTANCE.mats(level, ledger, nt, key, branchFrac, b);
    }

    /** 测试用：丢掉该区块的缓存。 */
    public static void forgetForTests(long key) {
        INSTANCE.forget(key);
    }

    /** 测试用：已缓存的主干或侧枝路径格。 */
    public static long[] pathForTests(ServerLevel level, long key, boolean branch) {
        INSTANCE.checkLevel(level);
        Path p = branch ? INSTANCE.branchPaths.get(key) : INSTANCE.mainPaths.get(key);
        // A copy is returned, so callers cannot alter the cached path.
        return p == null ? new long[0] : p.pos().clone();
    }

    /** 熔岩蕨垫能否立在该位置（看脚下一格）。 */
    public static boolean canMatStand(ServerLevel level, BlockPos m) {
        // The decision rests entirely on LavaFernMatBlock.canStandOn, applied to the block below
        // the given position.
        return LavaFernMatBlock.canStandOn(level, m.m_7495_());
    }
}
