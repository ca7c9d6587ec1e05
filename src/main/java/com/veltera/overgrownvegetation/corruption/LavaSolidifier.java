/*
 * Starting from a lava position, walks breadth-first against the flow and replaces each lava
 * source it reaches with the block from CorruptionRegistry.solidifiedLava, where canCorrupt
 * allows. The walk moves up, and sideways only toward sources or lava with a larger fluid amount.
 * A static map of visit times gives each start position a 100-tick cooldown. The map is cleared
 * when it holds more than 8192 entries, and when the server stops. A walk ends when the queue is
 * empty, when more than 256 positions have been visited, or after 16 replacements.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 流れる溶岩からその湧き出し（溶岩源）をたどり、{@link CorruptionRegistry#solidifiedLava} の固化ブロックに置き換える。
 *
 * <p>負荷：1回の探索で訪れる位置は {@value #MAX_VISITED} 前後まで、置き換える湧き出しは {@value #MAX_SOURCES} 個まで。
 * 訪れた位置には {@value #COOLDOWN_TICKS} tick のクールダウンを付け、同じ所から繰り返し探索しない。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LavaSolidifier {

    /** 探索で訪れる位置の上限。 */
    private static final int MAX_VISITED = 256;
    /** 1回の探索で置き換える湧き出しの上限。 */
    private static final int MAX_SOURCES = 16;
    /** 訪れた位置から再び探索を始めるまでの間隔（tick）。 */
    private static final long COOLDOWN_TICKS = 100L;

    /** 位置の鍵→最後に訪れた時刻。 */
    private static final Long2LongOpenHashMap RECENT = new Long2LongOpenHashMap();

    /** 流れている（湧き出しでない）溶岩か。 */
    static boolean isFlowingLava(BlockState state) {
        // True for a lava block whose fluid state is not a source.
        return state.m_60713_(Blocks.f_49991_) && !state.m_60819_().m_76170_();
    }

    /**
     * start から溶岩を幅優先でたどり、見つけた湧き出しを固化ブロックに置き換える。置き換えた数を返す。
     * start がクールダウン中なら何もしない。
     */
    static int solidifySourcesOf(ServerLevel level, BlockPos start) {
        long now = level.m_46467_();
        long bucketKey = start.m_121878_();
        // The default is Long.MIN_VALUE/2, not Long.MIN_VALUE. With Long.MIN_VALUE, now minus it
        // would overflow to a negative number and look like an active cooldown. With half of it
        // the difference stays large and positive. Every position dequeued is stamped, so a later
        // walk that starts from any of them within 100 ticks returns 0.
        if (now - RECENT.getOrDefault(bucketKey, Long.MIN_VALUE / 2) < COOLDOWN_TICKS) {
            return 0;
        }
        if (RECENT.size() > 8192) {
            // Clearing also drops cooldowns that are still running, so positions in them can be
            // searched again at once.
            RECENT.clear(); // 溜まりすぎたら丸ごと捨てる
        }

        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        LongOpenHashSet visited = new LongOpenHashSet();
        queue.enqueue(bucketKey);
        visited.add(bucketKey);

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        int solidified = 0;

        // The size check runs only between dequeues, and one position can add up to five
        // neighbours, so visited can pass 256 by a few entries.
        while (!queue.isEmpty() && visited.size() <= MAX_VISITED && solidified < MAX_SOURCES) {
            long key = queue.dequeueLong();
            // Positions are stamped when dequeued, even if they are no longer lava.
            RECENT.put(key, now);
            cursor.m_122188_(key);

            BlockState state = level.m_8055_(cursor);
            // Non-lava positions are skipped, such as a start that is not lava or a position that
            // changed after it was queued.
            if (!state.m_60713_(Blocks.f_49991_)) {
                continue;
            }

            FluidState fluid = state.m_60819_();
            if (fluid.m_76170_()) {
                // 湧き出しは固化ブロックに置き換え、その先はたどらない。
                if (CorruptionRegistry.canCorrupt(level, cursor, state)) {
                    // An immutable copy is taken because cursor is moved on the next dequeue.
                    BlockPos placePos = cursor.m_7949_();
                    BlockState solid = CorruptionRegistry.solidifiedLava(placePos);
                    // Flag 3 sends the change to clients and also notifies neighbouring blocks.
                    CorruptionRegistry.placeCorrupted(level, placePos, state, solid, 3);
                    if (CorruptionRegistry.coversInPlace(solid)) {
                        CorruptionRegistry.coverInPlace(level, placePos, solid);
                    }
                    solidified++;
                }
                continue;
            }

            // Per the class's own comment, lava with a larger amount lies upstream, so amount
            // tells the walk which way is against the flow.
            int ourLevel = fluid.m_76186_();
            for (Direction direction : Direction.values()) {
                if (direction == Direction.DOWN) {
                    continue; // 下流側へはたどらない
                }
                probe.m_122159_(cursor, direction);
                long neighbor = probe.m_121878_();
                // Neighbours are skipped if already seen, or if ChunkEdgeGuard does not report
                // their position as loaded.
                if (visited.contains(neighbor) || !ChunkEdgeGuard.isLoaded(level, probe)) {
                    continue;
                }
                FluidState neighborFluid = level.m_6425_(probe);
                if (!neighborFluid.m_205070_(FluidTags.f_13132_)) {
                    continue; // 溶岩だけをたどる
                }
                // 横へは湧き出しか、量が自分より多い（上流側の）溶岩にだけ進む。上へは常に進む。
                boolean horizontal = direction != Direction.UP;
                // Up is always followed. Sideways is followed only toward a source or a larger
                // amount. Example: from amount 4, a neighbour with amount 5 is queued and one with
                // amount 3 is not.
                if (!horizontal || neighborFluid.m_76170_() || neighborFluid.m_76186_() > ourLevel) {
                    // Positions are marked visited when they are queued, so a position never
                    // enters the queue twice.
                    visited.add(neighbor);
                    queue.enqueue(neighbor);
                }
            }
        }
        return solidified;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The timestamps are game times of one server run, so they are dropped when the server
        // stops.
        RECENT.clear();
    }

    private LavaSolidifier() {}
}
