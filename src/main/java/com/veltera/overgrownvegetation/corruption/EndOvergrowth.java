/*
 * Repaints the End's central island as overgrown end stone, one chunk at a time, within a per-tick
 * time budget. Chunks within 128 blocks of the origin enter one static queue in two ways: through
 * begin, which runs on the first tick after a start or reset if the world has reached the End, and
 * through chunk loads in the End. The post-tick handler drains the queue through process, which
 * calls convertChunk for each chunk that is loaded and not yet done. convertChunk records the
 * chunk in PortalCorruptionData so later passes skip it. The queue and the resumed flag are
 * static, so onServerStopped clears both through reset.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * エンドの本島（中央の島）を過繁茂したエンドストーンへ塗り替える。
 * {@link PortalCorruptionData} にエンド到達が記録されていれば本島帯のチャンクをキューに積み、
 * サーバー tick ごとに予算内で順に変換する。
 *
 *  - 本島帯のチャンクが読み込まれたときもキューに積む（{@link #onChunkLoad}）。
 *  - 変換済みチャンクは {@link PortalCorruptionData#markEndIslandDone} に記録し、再訪時は飛ばす。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EndOvergrowth {

    /** 本島帯の半径（ブロック、原点から）。 */
    static final int ISLAND_RADIUS = 128;

    /** 原点からこの半径（ブロック）以内には植物を生やさない。 */
    static final int PODIUM_CLEAR = 10;

    /** 1 tick あたりの処理時間の上限（15ms）。 */
    private static final long TICK_BUDGET_NANOS = 15_000_000L;

    /** 変換待ちのチャンク（鍵）。重複登録は add が弾く。 */
    private static final LongLinkedOpenHashSet QUEUE = new LongLinkedOpenHashSet();
    /** エンド到達済みワールドでの再開処理を済ませたか。 */
    private static boolean resumed;

    /**
     * チャンク内で原点に最も近い点が本島帯の半径以内にあるか。
     */
    public static boolean isIslandChunk(int chunkX, int chunkZ) {
        // 各軸ごとに原点へ最も近い座標を取れば、チャンク内の最近点になる。
        int nearestX = nearestToZero(chunkX << 4, (chunkX << 4) + 15);
        // Example: chunk (8,0) spans x 128..143 and z 0..15, so the nearest point is (128,0), and
        // 128² = 16384 is within 128², so the chunk is included. Chunk (8,1) has nearest point
        // (128,16), and 16384+256 is too far, so it is excluded.
        int nearestZ = nearestToZero(chunkZ << 4, (chunkZ << 4) + 15);
        // The squares are taken in long, so the sum cannot overflow for chunks far from the
        // origin.
        return (long) nearestX * nearestX + (long) nearestZ * nearestZ
                <= (long) ISLAND_RADIUS * ISLAND_RADIUS;
    }

    /** [a..b] のうち絶対値が最小の点（区間が 0 を含むなら 0）。 */
    private static int nearestToZero(int a, int b) {
        // If the whole interval is positive, its low end is closest to zero. If it is all
        // negative, its high end is closest. Otherwise it contains zero. Example: [-144..-129]
        // gives -129.
        return a > 0 ? a : (b < 0 ? b : 0);
    }

    /** 本島帯のチャンクを原点に近い順で返す。 */
    public static List<ChunkPos> islandChunks() {
        // span is 128>>4 + 1 = 9, so the loop covers chunks -9..9 on each axis. Chunk 10 starts at
        // x 160 and chunk -10 ends at x -145, both beyond the radius, so no island chunk is
        // missed.
        int span = (ISLAND_RADIUS >> 4) + 1;
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = -span; x <= span; x++) {
            for (int z = -span; z <= span; z++) {
                if (isIslandChunk(x, z)) {
                    chunks.add(new ChunkPos(x, z));
                }
            }
        }
        // Chunks are sorted by squared distance in chunk units, so the queue is filled from the
        // centre outward. List.sort is stable, so ties keep the loop order.
        chunks.sort(Comparator.comparingInt(c -> c.f_45578_ * c.f_45578_ + c.f_45579_ * c.f_45579_));
        return chunks;
    }

    /**
     * 本島帯のうち未変換のチャンクをキューに積む。
     * @return 新たに積んだチャンク数
     */
    public static int begin(MinecraftServer server) {
        PortalCorruptionData data = PortalCorruptionData.get(server);
        int added = 0;
        for (ChunkPos pos : islandChunks()) {
            // A chunk is skipped if it is already marked done, or if add returns false because it
            // is already queued. So added counts only chunks that are newly queued.
            if (data.isEndIslandDone(pos.m_45588_()) || !QUEUE.add(pos.m_45588_())) {
                continue;
            }
            added++;
        }
        // Setting the flag here stops the tick handler from calling begin a second time after an
        // explicit call.
        resumed = true;
        return added;
    }

    /** 待ち行列の長さ。 */
    public static int queuedCount() {
        return QUEUE.size();
    }

    /** キューを空にし、次の tick で再開処理をやり直させる。 */
    public static void reset() {
        QUEUE.clear();
        // With resumed false, the next tick checks the End-reached flag again and queues any
        // unconverted island chunks.
        resumed = false;
    }

    /** エンドで本島帯のチャンクが読み込まれたらキューに積む。 */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // ここでは積むだけで、変換は tick 側のワーカーが予算内で行う。
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46430_) {
            return;
        }
        // Loading only queues the chunk. If it was converted earlier, process drops it when it
        // checks isEndIslandDone.
        ChunkPos pos = event.getChunk().m_7697_();
        if (isIslandChunk(pos.f_45578_, pos.f_45579_)) {
            QUEUE.add(pos.m_45588_());
        }
    }

    /** サーバー停止時に内部状態を捨てる。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        reset();
    }

    /** 予算内でキューのチャンクを変換する。 */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // While the switch is off, the handler returns before the resume step, so resuming waits
        // until the switch is on again.
        if (CorruptionSwitch.isOff()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // サーバーごとに一度、エンド到達済みなら未変換チャンクを積み直す。
        if (!resumed) {
            // The flag is set before the End-reached check, so the check runs once per reset even
            // when the End has not been reached.
            resumed = true;
            if (PortalCorruptionData.get(server).endReached()) {
                begin(server);
            }
        }
        if (QUEUE.isEmpty()) {
            return;
        }
        // If the shared budget refuses this job, the queue is left as it is and is tried again on
        // a later tick.
        if (!TickBudget.mayStart(PerfJob.END_OVERGROWTH)) {
            return;
        }
        long before = TickBudget.begin();
        int worked = 0;
        try {
            worked = process(server, TICK_BUDGET_NANOS);
        } finally {
            // end runs in finally, so the job's timing is recorded even if process throws. In that
            // case worked is still 0.
            TickBudget.end(PerfJob.END_OVERGROWTH, before, worked);
        }
    }

    /** キューから予算内でチャンクを取り出して変換する。変換したチャンク数を返す。 */
    private static int process(MinecraftServer server, long budgetNanos) {
        PortalCorruptionData data = PortalCorruptionData.get(server);
        var level = server.m_129880_(Level.f_46430_);
        // With no End level, or with the End not reached, every queued key is dropped, so nothing
        // is converted early.
        if (level == null || !data.endReached()) {
            // エンドが無い、または未到達ならキューは無効。
            QUEUE.clear();
            return 0;
        }
        long start = System.nanoTime();
        int worked = 0;
        // 予算が尽きていても最低1チャンクは処理する。
        boolean forceUnloaded = WorldDifficultyData.unloadedSpread(server);
        // While worked is 0, the time checks are bypassed. Done or unloaded keys that are skipped
        // do not raise worked, so one call can drain many skipped keys before its first
        // conversion. With a Long.MAX_VALUE budget, TickBudget.timeLeft is not consulted.
        while (!QUEUE.isEmpty()
                && (worked == 0 || (System.nanoTime() - start < budgetNanos
                        && (budgetNanos == Long.MAX_VALUE || TickBudget.timeLeft())))) {
            // The linked set gives keys back in insertion order, so begin's centre-outward order
            // is kept.
            long key = QUEUE.removeFirstLong();
            if (data.isEndIslandDone(key)) {
                continue;
            }
            // An unloaded chunk is dropped from the queue, not put back. onChunkLoad queues it
            // again when it loads.
            if (!forceUnloaded && level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key)) == null) {
                // 未読み込みのチャンクは、次に読み込まれたときに再び積まれる。
                continue;
            }
            convertChunk(level, new ChunkPos(key));
            worked++;
        }
        // The summary is logged only by the call that both converted something and left the queue
        // empty.
        if (QUEUE.isEmpty() && worked > 0) {
            OvergrownVegetation.LOGGER.info("過繁茂したエンド: 本島の {} チャンクを塗り終えた",
                    data.endIslandDoneCount());
        }
        return worked;
    }

    /** 予算なしでキューを全部処理する。 */
    public static int processAllNow(MinecraftServer server) {
        // Elapsed nanoTime never reaches Long.MAX_VALUE and timeLeft is skipped, so the whole
        // queue is handled in this one call.
        return process(server, Long.MAX_VALUE);
    }

    /**
     * チャンクのエンドストーンのうち、各列の上面から {@link #TOP_DEPTH} 段以内のものと外気に露出したものを
     * 過繁茂したエンドストーンに変え、上面に植物を生やす。変換済みとして記録し、変換数を返す。
     */
    public static int convertChunk(ServerLevel level, ChunkPos pos) {
        // This fetches the chunk through the level and may load it, so convertChunk also works on
        // chunks that process did not find loaded.
        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        OvergrownBiomeConverter.forceOvergrown(level, pos);
        BlockState overgrown = ModBlocks.OVERGROWN_END_STONE.get().m_49966_();
        int minY = level.m_141937_();
        int baseX = pos.m_45604_();
        int baseZ = pos.m_45605_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        List<BlockPos> surfaceFloor = new ArrayList<>();
        int converted = 0;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = baseX + lx;
                int z = baseZ + lz;
                // Each column is scanned downward from its WORLD_SURFACE height to the world's
                // minimum y.
                int surfaceY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz);
                // 列の最上の非空気ブロックを 0 とした、非空気ブロックの数え上げ深さ。
                int depth = -1;
                for (int y = surfaceY; y >= minY; y--) {
                    mutable.m_122178_(x, y, z);
                    BlockState column = chunk.m_8055_(mutable);
                    // depth counts every non-air block from the top of the column, whatever its
                    // type, and air gaps do not reset it. If the top block is not end stone, the
                    // end stone just below it has depth 1, and no plant spot is taken from that
                    // column.
                    if (!column.m_60795_()) {
                        if (depth < 0) {
                            depth = 0;
                        } else {
                            depth++;
                        }
                        // With TOP_DEPTH 3, end stone at depths 0, 1 and 2 is always converted.
                        // Deeper end stone is converted only when one of its six neighbours is air
                        // or outside the height range.
                        if (column.m_60713_(Blocks.f_50259_) && (depth < TOP_DEPTH || exposed(level, chunk, mutable))) {
                            // Flag 18 combines bit 2, which sends the change to clients, with bit
                            // 16, which skips updates to neighbour shapes.
                            level.m_7731_(mutable, overgrown, 18);
                            converted++;
                            if (depth == 0) {
                                // The position is copied because mutable is reused on the next
                                // step. Only converted blocks at depth 0 become plant spots.
                                surfaceFloor.add(mutable.m_7949_());
                            }
                        }
                    }
                }
            }
        }
        // 上面には植物を生やす。原点付近（PODIUM_CLEAR 以内）と上が塞がった所は避ける。
        if (OvergrownVegetationConfig.COMMON.spawnGrowthPlants.get()) {
            double growthChance = OvergrownVegetationConfig.COMMON.growthChance.get();
            for (BlockPos floorPos : surfaceFloor) {
                long fx = floorPos.m_123341_();
                long fz = floorPos.m_123343_();
                // 100 is PODIUM_CLEAR squared. Example: the block at (6,8) gives 36+64 = 100, so
                // it stays bare.
                if (fx * fx + fz * fz <= 100L) {
                    continue;
                }
                // A plant is attempted only where the block above the floor is air.
                if (level.m_8055_(floorPos.m_7494_()).m_60795_()) {
                    CorruptionSpreader.growSurfacePlants(level, floorPos, overgrown, growthChance);
                }
            }
        }
        if (converted > 0) {
            CorruptionCounter.record(level, converted);
        }
        // The chunk is marked done even when nothing was converted, so chunks without end stone
        // are not scanned again.
        PortalCorruptionData.get(level.m_7654_()).markEndIslandDone(pos.m_45588_());
        return converted;
    }

    /** 列の上面からこの段数までのエンドストーンは、露出していなくても塗る。 */
    static final int TOP_DEPTH = 3;

    /** 6方向の隣のいずれかが空気か、ワールドの高さ範囲外か。 */
    private static boolean exposed(ServerLevel level, LevelChunk chunk, BlockPos pos) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.values()) {
            probe.m_122159_(pos, direction);
            // A neighbour above or below the world's height range counts as open.
            if (probe.m_123342_() < level.m_141937_() || probe.m_123342_() >= level.m_151558_()) {
                return true;
            }
            BlockState neighbor;
            // If the neighbour is in the same chunk, it is read from the chunk directly, without a
            // lookup through the level.
            if ((probe.m_123341_() >> 4) == chunk.m_7697_().f_45578_
                    && (probe.m_123343_() >> 4) == chunk.m_7697_().f_45579_) {
                neighbor = chunk.m_8055_(probe);
            } else {
                // 隣のチャンクが未読み込みなら、本島帯のものだけ読み込んで調べる。
                int nx = probe.m_123341_() >> 4;
                int nz = probe.m_123343_() >> 4;
                // This lookup returns null for a chunk that is not loaded. An unloaded neighbour
                // outside the island band does not count toward exposure, so border blocks next to
                // it stay unconverted unless they are near the top.
                LevelChunk near = level.m_7726_().m_7131_(nx, nz);
                if (near == null) {
                    if (!isIslandChunk(nx, nz)) {
                        continue; // 本島帯外の未読み込みチャンクは判定に使わない
                    }
                    // An unloaded neighbour inside the island band is loaded here, so the island's
                    // result does not depend on which chunks happen to be loaded.
                    near = level.m_6325_(nx, nz);
                }
                neighbor = near.m_8055_(probe);
            }
            if (neighbor.m_60795_()) {
                return true;
            }
        }
        return false;
    }

    private EndOvergrowth() {}
}
