/*
 * Keeps a registry of Flora listeners that NetherStageWorker notifies through the package-private
 * dispatch methods. Four of the dispatchers time their whole loop with nanoTime and add to shared
 * call, total and maximum counters; lakeReady is not timed. The two finishing dispatchers combine
 * results with a non-short-circuit AND, so every listener runs even after one says not done.
 * Counter is a recording listener for checks.
 */
package com.veltera.overgrownvegetation.corruption;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * ネザー先住植物の注入窓。登録した Flora に NetherStageWorker からの号令を配り、その所要時間を計測する。
 */
public final class NetherFloraHooks {

    /**
     * Every hook has a default: the void ones do nothing and the finishing ones return true. A
     * listener that overrides only one hook therefore never holds a worker open.
     */
    public interface Flora {
        /** チャンクに段階が反映された直後に呼ばれる。 */
        default void onStageApplied(ServerLevel world, LevelChunk chunk, int stage) {
        }

        /** 段階のワーカーが動いている間の毎ティック。data は呼び手が持つ状態配列。 */
        default void onPioneerTick(ServerLevel world, LevelChunk chunk, long tick, int[] data) {
        }

        /**
         * ワーカーを畳む用意が整ったか(true=畳んでよい)。
         * 植物のうち1つでも false なら、全体の結果は false になる。
         */
        default boolean finishPioneer(ServerLevel world, LevelChunk chunk, int[] data) {
            return true;
        }

        /**
         * ワーカー終了後の余熱ティック。
         * 戻り = 片付いたか(true=畳んでよい / false=続ける)。1つでも false なら全体の結果は false になる。
         */
        default boolean onHeatTick(ServerLevel world, LevelChunk chunk, int[] data, boolean dry, int[] out) {
            return true;
        }

        /** 湖の用意ができたときに呼ばれる。 */
        default void onLakeReady(ServerLevel world, BlockPos pos, int stage) {
        }
    }

    /**
     * Iteration works on a snapshot, so registering or unregistering during a dispatch cannot
     * throw and takes effect from the next dispatch.
     */
    private static final List<Flora> FLORA = new CopyOnWriteArrayList<>();

    // 号令の計測: 呼び出し回数・合計時間・最大時間(ナノ秒)
    static long calls;
    static long nanos;
    static long maxNanos;
    public static long blocks;

    public static void register(Flora flora) {
        // Duplicates are allowed, so a listener added twice receives every call twice; unregister
        // removes one occurrence.
        FLORA.add(flora);
    }

    public static void unregister(Flora flora) {
        FLORA.remove(flora);
    }

    // NetherStageWorker からの号令。登録された全植物へ配り、かかった時間を計測に足す
    static void stageApplied(ServerLevel world, LevelChunk chunk, int stage) {
        // The timer covers the whole loop, so a dispatch with no listeners still adds a call.
        long t = System.nanoTime();
        for (Flora flora : FLORA) {
            flora.onStageApplied(world, chunk, stage);
        }
        long dt = System.nanoTime() - t;
        calls++;
        nanos += dt;
        if (dt > maxNanos) maxNanos = dt;
    }

    static void pioneerTick(ServerLevel world, LevelChunk chunk, long tick, int[] data) {
        long t = System.nanoTime();
        for (Flora flora : FLORA) {
            flora.onPioneerTick(world, chunk, tick, data);
        }
        long dt = System.nanoTime() - t;
        calls++;
        nanos += dt;
        if (dt > maxNanos) maxNanos = dt;
    }

    static boolean finishPioneer(ServerLevel world, LevelChunk chunk, int[] data) {
        long t = System.nanoTime();
        boolean allDone = true;
        for (Flora flora : FLORA) {
            // &= always evaluates the right side: results true, false, true give false, and all
            // three listeners are still called.
            allDone &= flora.finishPioneer(world, chunk, data);
        }
        long dt = System.nanoTime() - t;
        calls++;
        nanos += dt;
        if (dt > maxNanos) maxNanos = dt;
        return allDone;
    }

    static boolean heatTick(ServerLevel world, LevelChunk chunk, int[] data, boolean dry, int[] out) {
        long t = System.nanoTime();
        boolean allDone = true;
        for (Flora flora : FLORA) {
            // The same data and out arrays pass to each listener in registration order, so later
            // listeners see earlier writes.
            allDone &= flora.onHeatTick(world, chunk, data, dry, out);
        }
        long dt = System.nanoTime() - t;
        calls++;
        nanos += dt;
        if (dt > maxNanos) maxNanos = dt;
        return allDone;
    }

    // 検証用: 段階の反映と湖の号令を記録するだけの植物
    public static final class Counter implements Flora {
        public int lakes;
        public final java.util.List<int[]> stages = new java.util.concurrent.CopyOnWriteArrayList<>(); // [x, z, stage]
        @Override public void onStageApplied(ServerLevel world, LevelChunk chunk, int stage) {
            // Stores the chunk coordinates rather than the chunk, so entries stay valid after the
            // chunk unloads.
            ChunkPos p = chunk.m_7697_();
            stages.add(new int[]{p.f_45578_, p.f_45579_, stage});
        }
        @Override public void onLakeReady(ServerLevel world, BlockPos basin, int stage) {
            lakes++;
        }
    }

    /** 湖の用意ができたことを全植物に知らせる(計測はしない)。 */
    static void lakeReady(ServerLevel world, BlockPos surface, int nextStage) {
        // This dispatcher leaves the timing counters untouched.
        for (Flora flora : FLORA) {
            flora.onLakeReady(world, surface, nextStage);
        }
    }

    private NetherFloraHooks() {
    }

}
