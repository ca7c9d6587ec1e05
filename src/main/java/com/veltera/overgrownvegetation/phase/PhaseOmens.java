/*
 * Turns phase advances into two one-off omens. Crossing phase 2 fills a static FIFO queue with
 * loaded overgrown chunks around each online player or test centre. Each tick of the level whose
 * key equals Level.f_46428_ then drains up to two of those chunks, growing plants and spawning
 * particles on random columns. Crossing phase 4 schedules a storm through CloudWeather, and sets
 * the level's weather directly when CloudWeather is not active on the server. The queue persists
 * between calls; it is emptied only by draining, server stop or clearForTests.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.sky.CloudWeather;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 阶段推进时的预兆：进入第二阶段时，在玩家周围已绿化的区块上逐块萌发植物；
 * 进入第四阶段时强制一场雷雨。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhaseOmens {

    private PhaseOmens() {}

    /** 越过第二阶段时排萌发队列，越过第四阶段时强制雷雨。 */
    @SubscribeEvent
    public static void onPhaseChanged(PhaseEvents.PhaseChanged event) {
        if (!event.advanced()) return;
        ServerLevel level = event.overworld();
        // The two checks are independent. A jump from phase 1 to 5 both queues sprouts and forces
        // the storm in one event, while 2 to 3 does neither.
        if (crossed(event.oldPhase(), event.newPhase(), 2)) queueSprouts(level);
        if (crossed(event.oldPhase(), event.newPhase(), 4)) forceStorm(level);
    }

    /** 仅当"之前 < 门槛 ≤ 之后"时为真。 */
    public static boolean crossed(int old, int current, int threshold) {
        return old < threshold && current >= threshold;
    }

    // ================================================================
    // 二阶段：自然萌发
    // ================================================================

    /** 每个中心点周围排队的区块半径。 */
    public static final int SPROUT_RANGE_CHUNKS = 8;
    /** 每游戏刻处理的区块数。 */
    public static final int SPROUT_CHUNKS_PER_TICK = 2;
    /** 每区块采样的表面列数。 */
    public static final int SPROUT_COLUMNS = 24;
    /** 每个采样列传给 growSurfacePlants 的长植物概率。 */
    public static final double SPROUT_CHANCE = 0.6;

    /**
     * The queue is static, so it is shared by all levels and persists across calls. Its entries
     * are packed chunk keys.
     */
    private static final LongArrayFIFOQueue SPROUT_QUEUE = new LongArrayFIFOQueue();
    /** 测试用的中心点；为 null 时使用在线玩家的位置。 */
    @Nullable
    private static List<BlockPos> centersOverride;

    public static int queueSprouts(ServerLevel level) {
        PhaseData data = PhaseData.get(level);
        // seen.add runs first, so a chunk is marked seen even when it is later rejected, and an
        // overlapping centre will not test it again.
        LongOpenHashSet seen = new LongOpenHashSet();           // 多个中心点范围重叠时去重
        List<BlockPos> centers = centersOverride;
        if (centers == null) {
            centers = new ArrayList<>();
            for (ServerPlayer player : level.m_6907_()) {
                centers.add(player.m_20183_());
            }
        }
        // Each centre covers (2 * 8 + 1)^2 = 289 chunks around its own chunk. For example, block X
        // 100 shifts to chunk 6, which gives chunk X from -2 to 14.
        int r = SPROUT_RANGE_CHUNKS;
        int queued = 0;
        for (BlockPos anchor : centers) {
            int ax = anchor.m_123341_() >> 4, az = anchor.m_123343_() >> 4;
            for (int cx = ax - r; cx <= ax + r; cx++) {
                for (int cz = az - r; cz <= az + r; cz++) {
                    long key = ChunkPos.m_45589_(cx, cz);
                    if (seen.add(key) && data.isOvergrownKey(key)
                            && level.m_7232_(cx, cz)) {             // 只处理已加载的区块
                        // Keys are appended after anything still queued from an earlier call. Only
                        // this call's count is stored in lastSproutQueued.
                        SPROUT_QUEUE.enqueue(key);
                        queued++;
                    }
                }
            }
        }
        lastSproutQueued = queued;
        return queued;
    }

    /** 最近一次排队的区块数。 */
    public static int lastSproutQueued = 0;

    /** 队列中待萌发的区块数。 */
    public static int queuedSprouts() {
        return SPROUT_QUEUE.size();
    }

    /**
     * The override stays in place until it is set back to null; clearForTests empties only the
     * queue and leaves the override alone.
     */
    public static void setCentersForTests(@Nullable List<BlockPos> centersOverride) {
        PhaseOmens.centersOverride = centersOverride;
    }

    public static void clearForTests() {
        SPROUT_QUEUE.clear();
    }

    /** 服务器停止时清空队列。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SPROUT_QUEUE.clear();
    }

    /** 主世界每刻出队 {@link #SPROUT_CHUNKS_PER_TICK} 块进行萌发。 */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || SPROUT_QUEUE.isEmpty()) {
            return;
        }

        step(level, SPROUT_CHUNKS_PER_TICK);
    }

    public static int step(ServerLevel level, int chunksPerTick) {
        RandomSource rng = level.m_213780_();
        int chunksDone = 0;
        // 每次最多遍历当前队列长度一遍，防止重新入队的区块让循环转不停。
        int budget = SPROUT_QUEUE.size();
        while (chunksDone < chunksPerTick && budget-- > 0 && !SPROUT_QUEUE.isEmpty()) {
            long key = SPROUT_QUEUE.dequeueLong();
            int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
            // WAIT 时放回队尾稍后再试；其余非 READY 的状态直接丢弃。
            var probe = new BlockPos((cx << 4) + 8, level.m_141937_(), (cz << 4) + 8);
            var edge = ChunkEdgeGuard.edge(level, probe, 9);
            if (edge == ChunkEdgeGuard.Edge.WAIT) {
                SPROUT_QUEUE.enqueue(key);
                continue;
            }
            if (edge != ChunkEdgeGuard.Edge.READY) {
                continue;
            }
            sproutChunk(level, cx, cz, rng);
            // Only chunks that actually sprouted count toward chunksPerTick, so re-queued or
            // dropped chunks do not use up the per-tick allowance. The budget is what bounds the
            // loop instead.
            chunksDone++;
            sproutedChunks++;
        }
        return chunksDone;
    }

    /** 累计已萌发的区块数。 */
    public static long sproutedChunks = 0;

    /**
     * Columns are drawn at random inside the chunk and may repeat, so at most 24 distinct columns
     * are tried. A column without a surface is skipped with no retry.
     */
    private static void sproutChunk(ServerLevel level, int cx, int cz, RandomSource rng) {
        for (int i = 0; i < SPROUT_COLUMNS; i++) {
            int x = (cx << 4) + rng.m_188503_(16);
            int z = (cz << 4) + rng.m_188503_(16);
            BlockPos top = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
            if (top == null) continue;
            BlockPos ground = top.m_7495_();
            CorruptionSpreader.growSurfacePlants(level, ground, level.m_8055_(ground), SPROUT_CHANCE);
            // Particles appear on roughly one in three columns that found a surface, whenever the
            // draw over three values is 0.
            if (rng.m_188503_(3) == 0) {
                level.m_8767_(ParticleTypes.f_175833_, top.m_123341_() + 0.5, top.m_123342_() + 0.3,
                    top.m_123343_() + 0.5, 3, 0.4, 0.3, 0.4, 0.0);
            }
        }
    }

    // ================================================================
    // 四阶段：雷雨
    // ================================================================

    /** 雷雨开始前的延迟(刻)。 */
    public static final int STORM_DELAY_TICKS = 200;
    /** 降雨持续时长(刻)。 */
    public static final int STORM_RAIN_TICKS = 3600;
    /** 降雨开始多久后起雷(刻)。 */
    public static final int STORM_THUNDER_FROM = 600;
    /** 雷暴持续时长(刻)。 */
    public static final int STORM_THUNDER_TICKS = 2400;
    /** 传给 CloudWeather.forceStorm 的缩放系数。 */
    public static final double STORM_SCALE = 0.5;

    /**
     * With these constants the storm starts 200 ticks after the level's current time value and
     * rains for 3600 ticks. The thunder arguments are 600 and 600 + 2400 = 3000.
     */
    public static void forceStorm(ServerLevel level) {
        // 雷暴结束时刻 = 起雷时刻 + 雷暴时长。
        CloudWeather.forceStorm(
            level.m_46468_() + STORM_DELAY_TICKS, STORM_RAIN_TICKS, STORM_THUNDER_FROM,
            STORM_THUNDER_FROM + STORM_THUNDER_TICKS, STORM_SCALE);

        // CloudWeather 未在服务端生效时，退回原版天气：直接下一场雷雨。
        if (!CloudWeather.serverActive()) {
            // The fallback receives only the rain length; the delay, thunder window and scale are
            // not passed to it.
            level.m_8606_(0, STORM_RAIN_TICKS, true, true);
        }
    }
}
