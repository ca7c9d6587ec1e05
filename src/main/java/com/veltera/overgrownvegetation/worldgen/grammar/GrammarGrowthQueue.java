/*
 * Places staged block lists into a server level a few blocks per tick instead of all at once.
 * enqueue adds a Job to one list that all callers share, and each post-tick event for a
 * ServerLevel works through that level's jobs in the order they were added until the configured
 * per-tick budget is used up. Each job keeps a cursor, so a partly placed list picks up where it
 * stopped on a later tick. Finished jobs are removed, and unloading a level discards its jobs. All
 * access to the list holds the class lock.
 */
package com.veltera.overgrownvegetation.worldgen.grammar;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 文法成長セットを <b>ティック分割</b> でワールドに敷く。
 *
 * <p>成長セットをティック毎に {@code giantTreeBlocksPerTick} ブロックずつ設置する。
 * 全ツリーで共有する単一キュー。
 *
 * <p>設置前に {@link ChunkEdgeGuard} でチャンクの状態を確認する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrammarGrowthQueue {

    /** 1 ブロック分のインスタンス状態（BlockPos のパック座標 + BlockState）。 */
    public record StagedBlock(long packedPos, BlockState state) {}

    /**
     * One staged list bound to the level it was queued for; cursor is the index of the next block
     * to handle and only grows.
     */
    private static final class Job {
        final ServerLevel level;
        final List<StagedBlock> blocks;
        int cursor;

        Job(ServerLevel level, List<StagedBlock> blocks) {
            this.level = level;
            this.blocks = blocks;
        }
    }

    /**
     * A plain ArrayList: every read and write goes through the synchronized static methods,
     * including tickJobs, which only onLevelTick calls.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    /** 設置時の更新フラグ（2|16）。 */
    private static final int UPDATE_FLAGS = 18;

    private GrammarGrowthQueue() {}

    /**
     * 文法成長セットをキューへ積む。
     */
    public static synchronized void enqueue(ServerLevel level, List<StagedBlock> staged) {
        // A null or empty input adds no Job, so a job in the list never starts out finished.
        if (level == null || staged == null || staged.isEmpty()) {
            return;
        }
        JOBS.add(new Job(level, staged));
        OvergrownVegetation.LOGGER.info(
                "grammar_structure: {} ブロックをティック分割で設置します", staged.size());
    }

    @SubscribeEvent
    public static synchronized void onLevelTick(LevelTickEvent.Post event) {
        if (JOBS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The level check comes before TickBudget.mayStart, so ticks of levels with no queued jobs
        // never ask for budget.
        if (JOBS.stream().noneMatch(j -> j.level == level) || !TickBudget.mayStart(PerfJob.GRAMMAR_GROWTH)) {
            return; // 対象ジョブが無いか予算が無ければこのティックの成長は持ち越し
        }
        long timer = TickBudget.begin();
        int budget = OvergrownVegetationConfig.COMMON.giantTreeBlocksPerTick.get();
        // Starting remaining at budget means that if tickJobs throws, the finally block reports
        // zero blocks spent.
        int remaining = budget;
        try {
            remaining = tickJobs(level, budget);
        } finally {
            TickBudget.end(PerfJob.GRAMMAR_GROWTH, timer, budget - remaining);
        }
    }

    private static int tickJobs(ServerLevel level, int budget) {
        int remaining = budget;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Iterator<Job> it = JOBS.iterator();
        // Jobs for other levels are skipped but kept, and the outer loop also ends once remaining
        // reaches zero.
        while (it.hasNext() && remaining > 0) {
            Job job = it.next();
            if (job.level != level) {
                continue;
            }

            while (job.cursor < job.blocks.size() && remaining > 0) {
                StagedBlock staged = job.blocks.get(job.cursor);
                pos.m_122178_(BlockPos.m_121983_(staged.packedPos()),
                        BlockPos.m_122008_(staged.packedPos()),
                        BlockPos.m_122015_(staged.packedPos()));
                ChunkEdgeGuard.Edge edge = ChunkEdgeGuard.edge(level, pos, 0);
                if (edge == ChunkEdgeGuard.Edge.WAIT) {
                    // Only the inner loop ends, so later jobs of the same level can still place
                    // blocks this tick while this job waits on the same block.
                    break; // チャンク未供給: 補充を待ってカーソル維持
                }
                if (edge == ChunkEdgeGuard.Edge.READY) {
                    level.m_7731_(pos.m_7949_(), staged.state(), UPDATE_FLAGS);
                }
                // The cursor also advances when the edge result is neither WAIT nor READY, so that
                // block is passed over and never placed.
                job.cursor++;
                remaining = TickBudget.spend(remaining);
            }

            // For example, a 100-block job is removed once its cursor reaches 100, which can
            // happen over several ticks.
            if (job.cursor >= job.blocks.size()) {
                it.remove();
            }
        }
        // Clamped so that budget minus the result never exceeds budget when onLevelTick reports
        // the amount spent.
        return Math.max(0, remaining);
    }

    @SubscribeEvent
    public static synchronized void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Any blocks still unplaced for that level are discarded along with their jobs.
            JOBS.removeIf(job -> job.level == level);
        }
    }
}
