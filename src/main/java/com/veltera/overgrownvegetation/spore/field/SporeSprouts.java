/*
 * Picks ground positions in loaded chunks and turns them into spreading points, each driving its
 * own CorruptionSpreader, alongside rooted blight fern blocks that spread the same way. Chunk
 * starts (start) and chunk loads feed positions in: start chooses surface spots, registers points
 * and places a fern block or spawns a fern entity, while chunk loads queue the chunk for a check
 * pass and collect fern block entities. Each level tick runs, in order, the check queue, the
 * pending rooted ferns, the resettle list, the waiting queue and finally every due active point
 * under TickBudget, until its spreader reports finished. All state is per level key in the static
 * DIMS map and is cleared when the server stops. Active points are capped by sproutMaxActive, and
 * overflow goes to a bounded first-in-first-out waiting set.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.block.BlightFernRootedBlock;
import com.veltera.overgrownvegetation.block.BlightFernRootedBlockEntity;
import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.block.TreeFernTrunkBlock;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.NetherLedgerData;
import com.veltera.overgrownvegetation.corruption.NetherSurface;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.corruption.pushback.VentGuard;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeSprouts {
    /**
     * Chunks taken from the check queue per tickChecks call; failed chunks are re-added only after
     * the loop, so they cannot be taken again in the same tick.
     */
    private static final int CHECKS_PER_TICK = 8;
    // 检查失败(区块未加载或邻域未就绪)允许重试的最大次数,超过即放弃
    private static final int CHECK_RETRY = 40;
    // 未加载的待重新安置位置最多等待的 tick 数
    private static final int RESETTLE_WAIT = 200;
    /**
     * Depth limit for belowCanopy's walk; package visible so other classes in this package can use
     * the same bound.
     */
    static final int CANOPY_DESCENT = 32;
    /**
     * Upper bound on waiting entries examined per drainWaiting call, counting entries that are put
     * back because their chunk is not loaded.
     */
    private static final int WAITING_CHECKS_PER_TICK = 16;

    /**
     * One spreading origin. next is the earliest value of now at which it may tick again; rooted
     * marks a point backed by a fern block, which uses the configured corruption radius, ignores
     * the active cap and is dropped once the block is gone.
     */
    private static final class Point {
        final BlockPos origin;
        final CorruptionSpreader spreader = new CorruptionSpreader();
        long next;
        boolean rooted;
        Point(BlockPos origin, long next) { this.origin = origin; this.next = next; }
    }

    /**
     * Per-level state, reached only through dim or markFresh and only from the server-side methods
     * shown here.
     */
    private static final class Dim {
        final List<Point> active = new ArrayList<>();
        // 新区块:首批孢子以实体形式生成
        final LongOpenHashSet fresh = new LongOpenHashSet();
        /**
         * Chunks waiting for the cave and rooted top-up pass; the linked set gives
         * first-in-first-out order through removeFirstLong and collapses duplicate requests for
         * one chunk.
         */
        final LongLinkedOpenHashSet check = new LongLinkedOpenHashSet();
        /**
         * Failure count per chunk in check, reset on a successful check and removed once
         * CHECK_RETRY is reached.
         */
        final Long2IntOpenHashMap checkRetry = new Long2IntOpenHashMap();
        // 区块加载时发现的根植蕨,延后到 level tick 再加入活动点
        final LongOpenHashSet pendingRooted = new LongOpenHashSet();
        // 待重新安置的根植蕨位置及已等待的 tick 数
        final Long2IntOpenHashMap resettle = new Long2IntOpenHashMap();
        // 活动点已满时排队等待的位置,上限为 sproutWaitingMax
        final LongLinkedOpenHashSet waiting = new LongLinkedOpenHashSet();
    }

    /**
     * True for the f_46428_ level in every case, and for the f_46429_ level only while
     * NetherSporeFieldServer.running() holds; every entry point that adds or ticks points tests
     * this first.
     */
    public static boolean fieldLevel(Level level) {
        return level.m_46472_() == Level.f_46428_
                || (level.m_46472_() == Level.f_46429_ && NetherSporeFieldServer.running());
    }

    /**
     * Entries are created lazily, so any level key that is asked for gets an empty Dim that stays
     * until onServerStopped.
     */
    private static final Map<ResourceKey<Level>, Dim> DIMS = new HashMap<>();
    private static Dim dim(Level level) {
        return DIMS.computeIfAbsent(level.m_46472_(), k -> new Dim());
    }
    private SporeSprouts() {}

    /**
     * Always writes to the f_46428_ entry whatever chunk is passed, which lets callers mark chunks
     * without a ServerLevel at hand.
     */
    public static void markFresh(long chunk) {
        DIMS.computeIfAbsent(Level.f_46428_, k -> new Dim()).fresh.add(chunk);
    }

    public static void clearFresh(ServerLevel level, long chunk) {
        dim(level).fresh.remove(chunk);
    }

    public static void markFresh(ServerLevel level, long chunk) {
        dim(level).fresh.add(chunk);
    }

    /**
     * The fresh flag is consumed before the switch check, so a chunk that starts while corruption
     * is off loses its fresh status anyway.
     */
    public static void start(ServerLevel level, ChunkPos pos) {
        boolean fresh = dim(level).fresh.remove(pos.m_45588_());
        if (CorruptionSwitch.isOff()) return;
        SporeFieldTable s = DesignData.sporeField();
        RandomSource r = level.f_46441_;
        LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
        if (chunk == null) return;
        Holder<Biome> biome = level.m_204166_(pos.m_151394_(level.m_5736_()));
        // Operator precedence makes this (f_46428_ level and one of the three biome tags) or
        // IS_SWAMP, so a swamp-tagged biome counts as wet in any level.
        boolean wet = level.m_46472_() == Level.f_46428_
                && (biome.m_203656_(BiomeTags.f_207605_)
                || biome.m_203656_(BiomeTags.f_207603_)
                || biome.m_203656_(BiomeTags.f_207602_))
                || biome.m_203656_(Tags.Biomes.IS_SWAMP);
        // Example: sproutPoints 3 with multiplier 1.5 in a wet chunk gives Math.round(4.5) = 5
        // attempts; a dry chunk gives 3.
        int n = (int) Math.round(s.sproutPoints() * (wet ? s.sproutWetMultiplier() : 1.0));
        long now = level.m_46467_();
        List<BlockPos> spots = new ArrayList<>();
        // Each found spot becomes an active point at once, with its first tick delayed by a random
        // amount in [0, 4 × sproutTickInterval) so points from one chunk do not all fire together.
        for (int i = 0; i < n; i++) {
            BlockPos spot = surfacePoint(level, chunk, r);
            if (spot != null)
                spots.add(spot);
            if (spot != null)
                addPoint(level, spot, now + r.m_188503_(s.sproutTickInterval() * 4));
        }
        // SPROUTS_PLACED on the chunk records how many ferns were already put there, so a chunk
        // that starts again only adds the difference.
        int count = sproutCount(level, pos);
        int placed = OvAttach.getData(chunk, ModAttachments.SPROUTS_PLACED);
        // Spots are removed as used, so each fern gets a distinct spot. Example: count 2, placed 0
        // and three spots give two ferns; if only one spot was found, one fern is placed and the
        // loop ends early.
        for (int i = placed; i < count && !spots.isEmpty(); i++) {
            BlockPos spot = spots.remove(r.m_188503_(spots.size()));
            // Fresh chunks get a fern entity through BlightFernPlacement.spawn, others a fern
            // block through placeRooted, whose false result is not checked.
            if (fresh)
                BlightFernPlacement.spawn(level, spot, MobSpawnType.EVENT);
            else
                placeRooted(level, spot);
        }
        // The stored value becomes count even when spots ran out before count was reached.
        if (count > placed)
            OvAttach.setData(chunk, ModAttachments.SPROUTS_PLACED, count);
    }

    /** 第二朵孢子出现时对同一个区块再种第二株 */
    static void onSecondSprout(ServerLevel level, long chunk) {
        // Unpacks the chunk coordinates from the packed long; the whole call is skipped where
        // VentGuard covers the chunk or the chunk is not loaded.
        int cx = ChunkPos.m_45592_(chunk);
        int cz = ChunkPos.m_45602_(chunk);
        if (VentGuard.covers(level, cx, cz)) return;
        LevelChunk c = level.m_7726_().m_7131_(cx, cz);
        if (c == null) return;
        BlockPos spot = surfacePoint(level, c, level.f_46441_);
        if (spot == null) return;
        // The counter is raised only when spawn returns an entity, so a failed spawn leaves
        // SPROUTS_PLACED unchanged.
        if (BlightFernPlacement.spawn(level, spot, MobSpawnType.EVENT) != null) {
            OvAttach.setData(c, ModAttachments.SPROUTS_PLACED,
                    OvAttach.getData(c, ModAttachments.SPROUTS_PLACED) + 1);
        }
    }

    /** 把区块排入检查队列;检查时按 CAVE_SPROUTS_PLACED 补放洞穴点,不会重复 */
    static void onCaveSprout(ServerLevel level, long chunk) {
        // Placement itself happens in tickChecks; a chunk that is not loaded right now is not
        // queued at all.
        if (VentGuard.covers(level, ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk))) return;
        if (level.m_7726_().m_7131_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk)) != null)
            dim(level).check.add(chunk);
    }

    /** 在区块周围按洞穴强度拒绝采样放置洞穴点 */
    private static void placeCavePoints(ServerLevel level, LevelChunk chunk) {
        int n = DesignData.sporeField().sproutCavePoints();
        long now = level.m_46467_();
        RandomSource r = level.f_46441_;
        ChunkPos cp = chunk.m_7697_();
        // The floor of 1e-6 keeps the division finite: with this chunk's strength 0, a sample
        // where caveStrengthAt is also 0 gives ratio 0 and is always rejected, while any positive
        // value gives a ratio above 1 and is always accepted.
        double max = Math.max(1e-6, caveStrength(level, cp.f_45578_, cp.f_45579_));
        int done = 0;
        // Gives up after 4n samples, so fewer than n points are placed where acceptance or cave
        // floors are rare.
        for (int i = 0; i < n * 4 && done < n; i++) {
            // Offsets span -8 to +23 from the chunk's minimum corner, covering the chunk plus
            // eight columns beyond each side; the column's own chunk is looked up through x >> 4.
            int x = cp.m_45604_() - 8 + r.m_188503_(32);
            int z = cp.m_45605_() - 8 + r.m_188503_(32);
            // 拒绝采样:按该点洞穴强度相对本区块的比例接受
            if (r.m_188500_() >= Math.min(1.0, caveStrengthAt(level, x, z) / max)) continue;
            LevelChunk c = level.m_7726_().m_7131_(x >> 4, z >> 4);
            if (c == null) continue;
            BlockPos floor = caveFloor(level, c, x, z, r);
            if (floor == null) continue;
            addPoint(level, floor,
                    now + r.m_188503_(DesignData.sporeField().sproutTickInterval() * 4));
            // Each placed cave point also starts CaveWallCreep at floor.m_7495_().
            CaveWallCreep.seed(level, floor.m_7495_());
            done++;
        }
    }

    /**
     * Returns 0 without a cell, 1 when the cell has any cave count, otherwise underDep divided by
     * germThreshold capped at 1. Example: underDep 0.3 and threshold 0.6 give 0.5; the 1e-9 floor
     * prevents division by zero.
     */
    static double caveStrength(ServerLevel level, int cx, int cz) {
        SporeFieldServer.Cell cell = SporeFieldServer.cell(level, cx, cz);
        if (cell == null) return 0D;
        if (cell.caveCount() > 0) return 1D;
        return Math.min(1D, cell.underDep()
                / Math.max(1e-9D, DesignData.sporeField().field().germThreshold));
    }

    /** 在相邻四个区块的洞穴强度之间双线性插值 */
    public static double caveStrengthAt(ServerLevel level, int x, int z) {
        // Subtracting half a chunk puts each chunk's value at its centre column. Example: x = 24
        // gives cx 1.0, fx 0, so only chunk 1 counts; x = 16 gives cx 0.5, an even mix of chunks 0
        // and 1.
        double cx = x / 16.0D - 0.5D;
        double cz = z / 16.0D - 0.5D;
        int x0 = Mth.m_14107_(cx); int z0 = Mth.m_14107_(cz);
        double fx = cx - x0; double fz = cz - z0;
        return (caveStrength(level, x0, z0) * (1.0D - fx)
                + caveStrength(level, x0 + 1, z0) * fx) * (1.0D - fz)
                + (caveStrength(level, x0, z0 + 1) * (1.0D - fx)
                + caveStrength(level, x0 + 1, z0 + 1) * fx) * fz;
    }

    public static void addPoint(ServerLevel level, BlockPos pos) {
        addPoint(level, pos, level.m_46467_());
    }

    /**
     * Unlike addPoint this ignores sproutMaxActive and never queues; it skips an origin already
     * present as a rooted point (linear scan), and next = now makes it due on the next tick pass.
     */
    public static void addRootedPoint(ServerLevel level, BlockPos pos) {
        if (!fieldLevel(level)) return;
        List<Point> active = dim(level).active;
        for (Point p : active)
            if (p.rooted && p.origin.equals(pos)) return;
        Point p = new Point(pos.m_7949_(), level.m_46467_());
        p.rooted = true;
        p.spreader.seedGround(level, p.origin);
        active.add(p);
    }

    /**
     * When the active list is full the position goes to waiting and its requested start time is
     * lost; drainWaiting later starts it with next set to the then current time.
     */
    private static void addPoint(ServerLevel level, BlockPos pos, long next) {
        if (!fieldLevel(level)) return;
        Dim dim = dim(level);
        List<Point> active = dim.active;
        if (active.size() >= DesignData.sporeField().sproutMaxActive()) {
            wait(dim, pos);
            return;
        }
        Point p = new Point(pos.m_7949_(), next);
        p.spreader.seedGround(level, p.origin);
        active.add(p);
    }

    /**
     * Goes through placeRooted, which searches up to two cells higher, unlike the four-argument
     * overload, which uses pos exactly.
     */
    public static boolean placeRootedAt(ServerLevel level, BlockPos pos) {
        return placeRooted(level, pos);
    }

    public static boolean placeRootedAt(ServerLevel level, BlockPos pos, float yaw, boolean spreadDone) {
        // The block is placed only when the current state passes m_247087_ and the computed state
        // passes m_60710_; the result is true even when no BlightFernRootedBlockEntity is found to
        // receive yaw and spreadDone.
        BlockState state = ((BlightFernRootedBlock) ModBlocks.BLIGHT_FERN_ROOTED.get()).stateFor(level, pos);
        if (level.m_8055_(pos).m_247087_() && state.m_60710_(level, pos)) {
            level.m_7731_(pos, state, 3);
            if (level.m_7702_(pos) instanceof BlightFernRootedBlockEntity be)
                be.plant(yaw, spreadDone);
            return true;
        }
        return false;
    }

    /** 根植蕨原位站不住时移除,并顺着水往下挪到水底重新种下 */
    public static void resettleRooted(ServerLevel level, BlockPos pos) {
        // A no-op unless pos holds the fern block and that block fails m_60710_ there.
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(ModBlocks.BLIGHT_FERN_ROOTED.get()) || state.m_60710_(level, pos)) return;
        // NaN marks that no block entity supplied a yaw; it turns into 0 when the fern is placed
        // again.
        float yaw = Float.NaN;
        boolean done = false;
        if (level.m_7702_(pos) instanceof BlightFernRootedBlockEntity be) {
            yaw = be.yaw();
            done = be.spreadDone();
        }
        BlockPos floor = null;
        BlockPos.MutableBlockPos m = pos.m_7495_().m_122032_();
        // Walks down at most 64 cells while the cell is loaded, above the minimum height and
        // water, stopping at the first water cell whose lower neighbour is not water; an unloaded
        // cell, the height limit or a non-water start leaves floor null.
        for (int i = 0; i < 64 && m.m_123342_() > level.m_141937_() && ChunkEdgeGuard.isLoaded(level, m)
                && level.m_6425_(m).m_205070_(FluidTags.f_13131_); i++) {
            if (!level.m_6425_(m.m_7495_()).m_205070_(FluidTags.f_13131_)) {
                floor = m.m_7949_();
                break;
            }
            m.m_122173_(Direction.DOWN);
        }
        // The old fern is replaced by the state from its own fluid state before any new placement,
        // so when no floor was found the fern is only removed.
        level.m_7731_(pos, state.m_60819_().m_76188_(), 3);
        // A floor cell that fails m_247087_ is overwritten with the default state of
        // Blocks.f_49990_ so that the placement check below can pass.
        if (floor != null && !level.m_8055_(floor).m_247087_())
            level.m_7731_(floor, Blocks.f_49990_.m_49966_(), 3);
        // The fern is planted with spreadDone false and then marked done only if the old entity
        // was done, so a finished fern stays finished after the move.
        if (floor != null && placeRootedAt(level, floor, Float.isNaN(yaw) ? 0.0F : yaw, false) && done
                && level.m_7702_(floor) instanceof BlightFernRootedBlockEntity moved)
            moved.markSpreadDone();
    }

    /**
     * Tries pos and then one and two cells higher, returning the first that passes m_247087_ and
     * whose default fern state passes m_60710_, or null; placeRooted then places stateFor, not the
     * default state.
     */
    public static BlockPos rootedSpot(ServerLevel level, BlockPos pos) {
        BlockState state = ModBlocks.BLIGHT_FERN_ROOTED.get().m_49966_();
        for (int dy = 0; dy < 3; dy++) {
            BlockPos spot = pos.m_6630_(dy);
            if (level.m_8055_(spot).m_247087_() && state.m_60710_(level, spot))
                return spot;
        }
        return null;
    }

    static boolean placeRooted(ServerLevel level, BlockPos pos) {
        BlockPos spot = rootedSpot(level, pos);
        if (spot == null) return false;
        level.m_7731_(spot, ((BlightFernRootedBlock) ModBlocks.BLIGHT_FERN_ROOTED.get()).stateFor(level, spot), 3);
        return true;
    }

    /**
     * Clamped to 1..2, and 1 without a cell. Example: a cell count of 5 gives 2, and 0 gives 1.
     */
    private static int sproutCount(ServerLevel level, ChunkPos pos) {
        SporeFieldServer.Cell cell = SporeFieldServer.cell(level, pos.f_45578_, pos.f_45579_);
        return cell != null ? Math.max(1, Math.min(2, cell.count())) : 1;
    }

    public static BlockPos surfacePointForTest(ServerLevel level, LevelChunk chunk, RandomSource source) {
        return surfacePoint(level, chunk, source);
    }

    private static BlockPos surfacePoint(ServerLevel level, LevelChunk chunk, RandomSource source) {
        // The f_46429_ level uses netherFloorPoint instead of the heightmap search below.
        if (level.m_46472_() == Level.f_46429_) return netherFloorPoint(level, chunk, source);
        // Six random columns at most; each starts one above the MOTION_BLOCKING_NO_LEAVES
        // heightmap and is pushed under any canopy by belowCanopy, which may reject the column.
        for (int attempt = 0; attempt < 6; attempt++) {
            int x = source.m_188503_(16);
            int z = source.m_188503_(16);
            int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
            BlockPos pos = belowCanopy(level, new BlockPos(
                    chunk.m_7697_().m_45604_() + x, y,
                    chunk.m_7697_().m_45605_() + z));
            if (pos == null) continue;
            BlockState below = level.m_8055_(pos.m_7495_());
            if (below.m_60819_().m_205070_(FluidTags.f_13131_)) {
                // 水潭中心表面即水面,真正落点在下面第一格泥上
                int floor = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x, z) + 1;
                // The OCEAN_FLOOR heightmap can sit above pos after a canopy descent, and then
                // waterFloor scans down from pos instead; its MIN_VALUE result skips the column.
                if (floor > pos.m_123342_()) floor = waterFloor(level, pos);
                if (floor == Integer.MIN_VALUE) continue;
                pos = new BlockPos(pos.m_123341_(), floor, pos.m_123343_());
                below = level.m_8055_(pos.m_7495_());
                // After the move the spot itself must still be water, so a point in a pool always
                // ends up submerged on the pool bed.
                if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) continue;
            }
            // Accepted only when the block under the spot passes m_76178_ on its fluid state and
            // fails m_60795_.
            if (below.m_60819_().m_76178_() && !below.m_60795_())
                return pos;
        }
        return null;
    }

    /** 原版树叶或本模组的蔓生树叶 */
    static boolean isLeaves(BlockState s) {
        return s.m_204336_(BlockTags.f_13035_)
                || s.m_60734_() instanceof OvergrownLeavesBlock;
    }

    /**
     * 顶面被树冠盖住时顺着叶子往下找第一格可站的位置,最多下探 CANOPY_DESCENT 格
     */
    @Nullable
    public static BlockPos belowCanopy(BlockGetter level, BlockPos top) {
        // top is returned unchanged when the block under it is not leaves.
        if (!isLeaves(level.m_8055_(top.m_7495_()))) return top;
        BlockPos.MutableBlockPos m = top.m_122032_();
        for (int i = 0; i < CANOPY_DESCENT; i++) {
            BlockPos below = m.m_7495_();
            BlockState s = level.m_8055_(below);
            // A cell is passed through when it is leaves, or when it passes the fluid test and its
            // shape passes m_83281_; the first other block ends the walk.
            boolean pass = isLeaves(s) || (s.m_60819_().m_76178_()
                    && s.m_60812_(level, below).m_83281_());
            if (!pass)
                // 落在原木或树蕨树干上时放弃
                return s.m_204336_(BlockTags.f_13106_)
                        || s.m_60734_() instanceof TreeFernTrunkBlock
                        ? null : m.m_7949_();
            m.m_122173_(Direction.DOWN);
            if (m.m_123342_() <= level.m_141937_()) return null;
        }
        return null;
    }

    /**
     * Starts one cell under top and returns the first y whose lower neighbour is not water, or
     * Integer.MIN_VALUE after 64 steps or at the minimum height, which surfacePoint treats as no
     * result.
     */
    private static int waterFloor(ServerLevel level, BlockPos top) {
        BlockPos.MutableBlockPos m = top.m_122032_().m_122173_(Direction.DOWN);
        for (int i = 0; i < 64 && m.m_123342_() > level.m_141937_(); i++) {
            if (!level.m_6425_(m.m_7495_()).m_205070_(FluidTags.f_13131_))
                return m.m_123342_();
            m.m_122173_(Direction.DOWN);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * NetherSurface.floors fills floors with n candidate heights for the column, and one is picked
     * at random; the spot returned is floor + 1, which must pass the fluid test together with
     * floor, with floor + 2 passing NetherSurface.isOpen. m is reused for the three lookups.
     */
    private static BlockPos netherFloorPoint(ServerLevel level, LevelChunk chunk, RandomSource source) {
        int[] floors = new int[8];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int attempt = 0; attempt < 8; attempt++) {
            int x = chunk.m_7697_().m_45604_() + source.m_188503_(16);
            int z = chunk.m_7697_().m_45605_() + source.m_188503_(16);
            int n = NetherSurface.floors(level, chunk, x, z, floors);
            if (n == 0) continue;
            int floor = floors[source.m_188503_(n)];
            if (level.m_8055_(m.m_122178_(x, floor, z)).m_60819_().m_76178_()
                    && level.m_8055_(m.m_122178_(x, floor + 1, z)).m_60819_().m_76178_()
                    && NetherSurface.isOpen(level.m_8055_(m.m_122178_(x, floor + 2, z))))
                return new BlockPos(x, floor + 1, z);
        }
        return null;
    }

    /** 从随机高度往下找不见天光的洞穴地面 */
    static BlockPos caveFloor(ServerLevel level, LevelChunk chunk, int x, int z, RandomSource source) {
        // Heights within eight cells of the minimum are never searched, and the start height is
        // drawn from [minY, heightmap − 8).
        int minY = level.m_141937_() + 8;
        int lx = x & 0xf;
        int lz = z & 0xf;
        for (int attempt = 0; attempt < 4; attempt++) {
            int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz) - 8;
            // top does not change between attempts, so a shallow column fails all four attempts in
            // the same way.
            if (top <= minY) continue;
            int y = minY + source.m_188503_(top - minY);
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(chunk.m_7697_().m_45604_() + lx, y,
                    chunk.m_7697_().m_45605_() + lz);
            // Scans down up to 24 cells for a cell that passes m_60795_ over one that does not,
            // with the lower cell passing the fluid test, not leaves, and sky light 0 at the cell.
            for (int step = 0; step < 24 && m.m_123342_() > minY; step++) {
                BlockState here = level.m_8055_(m);
                BlockState below = level.m_8055_(m.m_7495_());
                if (here.m_60795_() && !below.m_60795_() && below.m_60819_().m_76178_() && !isLeaves(below)
                        && level.m_45517_(LightLayer.SKY, m) == 0)
                    return m.m_7949_();
                m.m_122173_(Direction.DOWN);
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs only for ServerLevel instances where fieldLevel holds; the queues are handled
        // before the corruption switch and budget checks that guard the point ticking.
        if (!(event.getLevel() instanceof ServerLevel level) || !fieldLevel(level)) return;
        Dim dim = dim(level);
        tickChecks(level, dim);
        if (!dim.pendingRooted.isEmpty()) {
            // Every pending entry is handled once and then the set is cleared: entries still
            // loaded and still holding a fern become rooted points, the rest are dropped.
            for (long packed : dim.pendingRooted.toLongArray()) {
                BlockPos pos = BlockPos.m_122022_(packed);
                if (ChunkEdgeGuard.isLoaded(level, pos)
                        && level.m_8055_(pos).m_60713_(ModBlocks.BLIGHT_FERN_ROOTED.get()))
                    addRootedPoint(level, pos);
            }
            dim.pendingRooted.clear();
        }
        if (!dim.resettle.isEmpty()) {
            // Iterates a copy of the keys so entries can be removed inside the loop.
            for (long packed : dim.resettle.keySet().toLongArray()) {
                BlockPos pos = BlockPos.m_122022_(packed);
                if (ChunkEdgeGuard.isLoaded(level, pos)) {
                    resettleRooted(level, pos);
                    dim.resettle.remove(packed);
                } else if (dim.resettle.addTo(packed, 1) >= RESETTLE_WAIT) {
                    dim.resettle.remove(packed);
                }
            }
        }
        drainWaiting(level, dim);
        if (dim.active.isEmpty() || CorruptionSwitch.isOff()) return;
        // TickBudget may refuse the whole pass; points that are not yet due never count against
        // the budget.
        if (!TickBudget.mayStart(PerfJob.SPORE_SPROUTS)) return;
        SporeFieldTable s = DesignData.sporeField();
        long now = level.m_46467_();
        long begin = TickBudget.begin();
        int ticked = 0;
        try {
            Iterator<Point> it = dim.active.iterator();
            while (it.hasNext()) {
                Point p = it.next();
                if (p.next > now) continue;
                // At least one point ticks per pass even if time has run out; returning here still
                // runs the finally block, so the budget is closed.
                if (ticked > 0 && !TickBudget.timeLeft()) return;
                // A point whose origin fails m_46749_ is dropped; a plain point goes back to
                // waiting, while a rooted one comes back only when a later chunk load finds its
                // unfinished fern.
                if (!level.m_46749_(p.origin)) {
                    it.remove();
                    if (!p.rooted) wait(dim, p.origin);
                    continue;
                }
                // The spreader needs its radius plus a margin of 4 loaded around the origin;
                // otherwise the point is retried after one interval without ticking.
                int radius = p.rooted ? OvergrownVegetationConfig.COMMON.corruptionRadius.get() : s.sproutRadius();
                if (!ChunkEdgeGuard.areaLoaded(level, p.origin, radius + 4)) {
                    p.next = now + s.sproutTickInterval();
                    continue;
                }
                if (VentGuard.covers(level, p.origin)) {
                    p.next = now + s.sproutTickInterval();
                    continue;
                }
                // The difference between the counts before and after the tick is what
                // CorruptionCounter.record receives.
                int before = p.spreader.getCorruptedCount();
                if (p.rooted) {
                    if (!level.m_8055_(p.origin).m_60713_(ModBlocks.BLIGHT_FERN_ROOTED.get())) {
                        it.remove();
                        continue;
                    }
                    RingWards.withSource(p.origin, () -> p.spreader.tick(level, p.origin));
                } else {
                    // Plain points pass sproutRadius and fixed arguments to the spreader, while
                    // rooted points use its default tick; both run inside RingWards.withSource
                    // with the origin.
                    RingWards.withSource(p.origin,
                            () -> p.spreader.tick(level, p.origin, s.sproutRadius(), 1, 0, 2, 4));
                }
                CorruptionCounter.record(level, p.spreader.getCorruptedCount() - before);
                p.next = now + s.sproutTickInterval();
                ticked++;
                // Marking the fern's entity done makes onChunkLoad skip it later, so a finished
                // fern is not re-added as a point.
                if (p.spreader.isFinished()) {
                    if (p.rooted && level.m_7702_(p.origin) instanceof BlightFernRootedBlockEntity be)
                        be.markSpreadDone();
                    it.remove();
                }
            }
        } finally {
            TickBudget.end(PerfJob.SPORE_SPROUTS, begin, ticked);
        }
    }

    /**
     * When waiting is full the position is silently dropped; the set collapses duplicate
     * positions.
     */
    private static void wait(Dim dim, BlockPos pos) {
        if (dim.waiting.size() < DesignData.sporeField().sproutWaitingMax())
            dim.waiting.add(pos.m_121878_());
    }

    private static void drainWaiting(ServerLevel level, Dim dim) {
        if (dim.waiting.isEmpty() || CorruptionSwitch.isOff()) return;
        int max = DesignData.sporeField().sproutMaxActive();
        if (dim.active.size() >= max || !TickBudget.mayStart(PerfJob.SPORE_SPROUT_QUEUE)) return;
        long begin = TickBudget.begin();
        int started = 0;
        try {
            // The first start needs no time left, later ones do; entries found unloaded are moved
            // to the tail and still use up one of the 16 checks.
            for (int n = 0; n < WAITING_CHECKS_PER_TICK && !dim.waiting.isEmpty() && dim.active.size() < max
                    && (started <= 0 || TickBudget.timeLeft()); n++) {
                long packed = dim.waiting.removeFirstLong();
                BlockPos pos = BlockPos.m_122022_(packed);
                if (!ChunkEdgeGuard.isLoaded(level, pos)) {
                    dim.waiting.add(packed);
                    continue;
                }
                // Starts straight from the queued position with no fieldLevel test, since addPoint
                // already applied it when queuing.
                Point p = new Point(pos, level.m_46467_());
                p.spreader.seedGround(level, pos);
                dim.active.add(p);
                started++;
            }
        } finally {
            TickBudget.end(PerfJob.SPORE_SPROUT_QUEUE, begin, started);
        }
    }

    public static int[] countsForTests(ServerLevel level) {
        Dim dim = dim(level);
        // Index 0 is the active size, index 1 the waiting size.
        return new int[]{dim.active.size(), dim.waiting.size()};
    }

    public static void addPointForTests(ServerLevel level, BlockPos pos) {
        addPoint(level, pos, level.m_46467_());
    }

    public static void clearForTests(ServerLevel level) {
        // Clears only active and waiting; fresh, check, pendingRooted and resettle are left as
        // they are.
        Dim dim = dim(level);
        dim.active.clear();
        dim.waiting.clear();
    }

    public static void clearActiveForTests(ServerLevel level) {
        dim(level).active.clear();
    }

    public static void drainWaitingForTests(ServerLevel level) {
        drainWaiting(level, dim(level));
    }

    private static void tickChecks(ServerLevel level, Dim dim) {
        if (dim.check.isEmpty() || CorruptionSwitch.isOff()) return;
        PhaseData phase = PhaseData.get(level);
        boolean nether = level.m_46472_() == Level.f_46429_;
        LongArrayList retried = null;
        // A chunk that is unloaded or whose neighbourhood is not loaded gains one retry and is
        // queued again after the loop; on its fortieth failure it is dropped together with its
        // counter.
        for (int n = 0; n < CHECKS_PER_TICK && !dim.check.isEmpty(); n++) {
            long packed = dim.check.removeFirstLong();
            ChunkPos cp = new ChunkPos(packed);
            LevelChunk chunk = level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_);
            // Read from NetherLedgerData in the f_46429_ level and from PhaseData elsewhere.
            boolean overgrown = nether ? NetherLedgerData.get(level).isOvergrown(packed)
                    : phase.isOvergrownChunk(cp);
            if (chunk == null || !LoadedChunks.neighbourhoodLoaded(level, cp.f_45578_, cp.f_45579_)) {
                if (dim.checkRetry.addTo(packed, 1) < CHECK_RETRY) {
                    if (retried == null) retried = new LongArrayList();
                    retried.add(packed);
                } else dim.checkRetry.remove(packed);
                continue;
            }
            dim.checkRetry.remove(packed);
            SporeFieldServer.Cell cell = SporeFieldServer.cell(level, cp.f_45578_, cp.f_45579_);
            if (cell == null) continue;
            // 下界不放洞穴点
            if (!nether) {
                int placed = OvAttach.getData(chunk, ModAttachments.CAVE_SPROUTS_PLACED);
                // Each missing cave count triggers one full placeCavePoints call. Example:
                // caveCount 3 with 1 recorded gives two calls, then 3 is stored whatever they
                // managed to place.
                if (cell.caveCount() > placed) {
                    for (int i = placed; i < cell.caveCount(); i++)
                        placeCavePoints(level, chunk);
                    OvAttach.setData(chunk, ModAttachments.CAVE_SPROUTS_PLACED, cell.caveCount());
                }
            }
            if (!overgrown) continue;
            int done = OvAttach.getData(chunk, ModAttachments.SPROUTS_PLACED);
            // Unlike sproutCount there is no minimum of 1, so a cell count of 0 places nothing;
            // want is stored even when surfacePoint or placeRooted failed.
            int want = Math.min(2, cell.count());
            for (int i = done; i < want; i++) {
                BlockPos spot = surfacePoint(level, chunk, level.f_46441_);
                if (spot == null) continue;
                placeRooted(level, spot);
            }
            if (want > done)
                OvAttach.setData(chunk, ModAttachments.SPROUTS_PLACED, want);
        }
        // Retried chunks go to the tail of the queue, behind chunks that were waiting already.
        if (retried != null) dim.check.addAll(retried);
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only chunks loaded from storage with the spore field enabled are queued; new chunks are
        // left to start.
        if (event.getLevel() instanceof ServerLevel level
                && fieldLevel(level) && !event.isNewChunk()
                && DesignData.sporeField().enabled())
            dim(level).check.add(event.getChunk().m_7697_().m_45588_());
        // Every fern block entity is listed: unfinished ones become pending points, and all are
        // queued for the resettle check, with putIfAbsent keeping any wait count that already
        // exists.
        if (event.getLevel() instanceof ServerLevel level
                && fieldLevel(level)
                && event.getChunk() instanceof LevelChunk chunk)
            for (BlockEntity be : chunk.m_62954_().values())
                if (be instanceof BlightFernRootedBlockEntity root) {
                    if (!root.spreadDone()) dim(level).pendingRooted.add(be.m_58899_().m_121878_());
                    dim(level).resettle.putIfAbsent(be.m_58899_().m_121878_(), 0);
                }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // DIMS is static and would otherwise keep points and queues from one server run into the
        // next within the same process.
        DIMS.clear();
    }

}
