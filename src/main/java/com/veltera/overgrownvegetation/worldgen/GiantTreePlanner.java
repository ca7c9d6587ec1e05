/*
 * Splits giant-tree growth between the server and one worker thread. start copies nearby terrain
 * into a TreeTerrainSnapshot, hands GiantTreeFeature.buildPlan to WORKER, and records the job in
 * IN_FLIGHT. onLevelTick later takes finished futures for its own level only, checks that the
 * chunk and sapling are still there, commits the plan and then removes the sapling. The worker
 * lambda reads only the snapshot, seed, config and origin, never IN_FLIGHT or the live level.
 * Level unload and server stop drop pending entries without waiting for the worker.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 巨大樹の計画を別スレッドで作る。
 * サーバースレッド上で地形をスナップショットに写し、ワーカースレッドがそれから設計図(Plan)を作り、
 * 各レベル自身のサーバー tick で受け取って積む。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GiantTreePlanner {

    /** ワーカースレッド。デーモンで、優先度は通常より一段低い。 */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Overgrown Vegetation giant tree planner");
        // Daemon, so a plan still running at shutdown does not keep the JVM alive; onServerStopped
        // relies on this instead of shutting WORKER down.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * 計画中の木 1 本ぶん(キーはレベル+原点)。
     * 同じ原点の計画が進行中なら二度目の start は計画を作らず苗木を戻すだけにする。
     */
    private record InFlight(ServerLevel level, BlockPos origin, @Nullable BlockState sapling,
                            long startedNanos, long captureNanos,
                            CompletableFuture<GiantTreeFeature.Plan> future) {}

    /**
     * Pending plans from every level, in start order. An entry leaves when the tick finds its
     * future done, or in bulk through discard and onServerStopped. Each lookup scans the whole
     * list, so its cost grows with the number of trees being planned.
     */
    private static final List<InFlight> IN_FLIGHT = new ArrayList<>();

    // 直近に積んだ 1 木の内訳(ns): 地形の写し・開始から積むまでの待ち・計画の作成。
    static volatile long lastCaptureNanos;
    /**
     * Runs from startedNanos, taken before the capture, to the moment of commit, so it includes
     * the capture, the wait for the worker and the planning itself.
     */
    static volatile long lastWaitNanos;
    static volatile long lastPlanNanos;

    private GiantTreePlanner() {
    }

    /**
     * 地形を写し、計画をワーカースレッドへ回す。
     * 同じ原点の計画が既に進行中なら新しく作らず、苗木だけ戻して true を返す。
     */
    static boolean start(ServerLevel level, GiantTreeFeature.Config config, BlockPos origin,
                         long seed, @Nullable BlockState sapling) {
        BlockPos immutable = origin.m_7949_();
        // A second start for the same level and origin makes no new snapshot or future. It still
        // returns true, so the caller cannot tell it apart from a fresh start.
        if (inFlightAt(level, immutable)) {
            restoreSapling(level, immutable, sapling);
            return true;
        }

        long startedNanos = System.nanoTime();
        // 写す半径は 16 チャンク。
        TreeTerrainSnapshot snapshot = TreeTerrainSnapshot.capture(level, immutable, 16);
        // Everything the worker needs is fixed here: the snapshot, the seed, the config and the
        // origin. The plan is built from the snapshot, not from the level.
        var future = CompletableFuture.supplyAsync(() -> {
            GiantTreeFeature.Plan plan = GiantTreeFeature.buildPlan(snapshot, RandomSource.m_216335_(seed), config, immutable);
            // misses counts reads outside the copied area during buildPlan. It is only logged, and
            // the plan is returned either way.
            int misses = snapshot.misses.get();
            if (misses > 0) {
                OvergrownVegetation.LOGGER.warn(
                        "GiantTree at {}: 写した地形の外を {} 回読みました(写しの半径 {} チャンク・写したチャンク {})",
                        immutable, misses, 16, snapshot.chunkCount);
            }
            return plan;
        }, WORKER);
        // Added only after the future exists. Even a future that finishes at once is picked up no
        // earlier than the next tick of this level.
        IN_FLIGHT.add(new InFlight(level, immutable, sapling, startedNanos, snapshot.captureNanos, future));
        // 計画の間も苗木は残しておく。
        restoreSapling(level, immutable, sapling);

        OvergrownVegetation.LOGGER.info(
                "GiantTree at {}: 地形を写して計画を別スレッドへ(チャンク {}・区画 {}・{} ms)",
                immutable, snapshot.chunkCount, snapshot.sectionCount, String.format(Locale.ROOT, "%.1f", snapshot.captureNanos / 1.0e6));
        return true;
    }

    /**
     * With a null sapling there is nothing to restore. Otherwise the sapling is written back with
     * flag 4 only when the block at pos equals level.m_6425_(pos).m_76188_(), so any other block
     * there is left alone.
     */
    private static void restoreSapling(ServerLevel level, BlockPos pos, @Nullable BlockState sapling) {
        if (sapling == null) {
            return;
        }
        if (level.m_8055_(pos) == level.m_6425_(pos).m_76188_()) {
            level.m_7731_(pos, sapling, 4);
        }
    }

    public static boolean inFlightAt(ServerLevel level, BlockPos origin) {
        for (InFlight flight : IN_FLIGHT) {
            if (flight.level == level && flight.origin.equals(origin)) {
                return true;
            }
        }
        return false;
    }

    /** 計画中の木の原点が水平距離 radius 内に有るか。 */
    static boolean inFlightWithin(ServerLevel level, int x, int z, int radius) {
        // Compares squares to avoid a square root, and the squares are computed in long. Example:
        // radius 8 gives 64, and an origin 5 blocks off in x and 6 in z gives 25 + 36 = 61, which
        // is inside.
        long radiusSquared = (long) radius * radius;
        for (InFlight flight : IN_FLIGHT) {
            if (flight.level != level) {
                continue;
            }
            long distanceX = flight.origin.m_123341_() - x;
            long distanceZ = flight.origin.m_123343_() - z;
            if (distanceX * distanceX + distanceZ * distanceZ <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    static int inFlight(ServerLevel level) {
        int count = 0;
        for (InFlight flight : IN_FLIGHT) {
            if (flight.level == level) {
                count++;
            }
        }
        return count;
    }

    /** そのレベルの計画を黙って捨て、捨てた件数を返す。 */
    static int discard(ServerLevel level) {
        // Removed futures are not cancelled. The worker may still finish them, but nothing reads
        // the result and no sapling is touched.
        int before = IN_FLIGHT.size();
        IN_FLIGHT.removeIf(flight -> flight.level == level);
        return before - IN_FLIGHT.size();
    }

    // ---- 出来上がった計画の受け取り ----

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // 計画中の木が無ければ何もしない。
        if (IN_FLIGHT.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // An iterator lets finished entries be removed during the scan. Entries of other levels,
        // and entries still running, wait for a later tick of their own level.
        Iterator<InFlight> iterator = IN_FLIGHT.iterator();
        while (iterator.hasNext()) {
            InFlight flight = iterator.next();
            if (flight.level != level || !flight.future.isDone()) {
                continue;
            }
            // Removed before any check, so a failed or rejected plan is dropped rather than
            // retried, and the sapling is left in place.
            iterator.remove();

            GiantTreeFeature.Plan plan;
            try {
                // join on a completed future does not block. A failure inside buildPlan arrives as
                // a CompletionException, which is a RuntimeException, and is logged here.
                plan = flight.future.join();
            } catch (RuntimeException exception) {
                OvergrownVegetation.LOGGER.error(
                        "GiantTree at {}: 計画を作れませんでした(苗木は残します)", flight.origin, exception);
                continue;
            }

            // 計画の間にチャンクが外れたか苗木が無くなったなら積まない。
            if (level.m_7726_().m_7131_(flight.origin.m_123341_() >> 4, flight.origin.m_123343_() >> 4) == null) {
                OvergrownVegetation.LOGGER.info("GiantTree at {}: 計画の間にチャンクが外れたので積みません(苗木は残ります)", flight.origin);
                continue;
            }
            // Only checked when a sapling was given. A null sapling also skips the removal after
            // commit.
            if (flight.sapling != null && !level.m_8055_(flight.origin).m_60713_(flight.sapling.m_60734_())) {
                OvergrownVegetation.LOGGER.info("GiantTree at {}: 計画の間に苗木が無くなったので積みません", flight.origin);
                continue;
            }

            // On false the sapling stays and the timing fields keep the values from the previous
            // tree.
            if (!GiantTreeFeature.commit(level, plan, flight.origin)) {
                OvergrownVegetation.LOGGER.warn("GiantTree at {}: 計画が空でした(苗木は残します)", flight.origin);
                continue;
            }
            // 積んだので苗木を消す(積む前には消さない)。
            if (flight.sapling != null && level.m_8055_(flight.origin).m_60713_(flight.sapling.m_60734_())) {
                level.m_7731_(flight.origin, level.m_6425_(flight.origin).m_76188_(), 2);
            }
            long finishedNanos = System.nanoTime();
            // Volatile, so readers on other threads see the newest values. Each committed tree
            // overwrites all three.
            lastCaptureNanos = flight.captureNanos;
            lastWaitNanos = finishedNanos - flight.startedNanos;
            lastPlanNanos = plan.buildNanos;
            OvergrownVegetation.LOGGER.info(
                    "GiantTree at {}: 計画を受け取って積みました(写し {} ms・計画 {} ms・始めてから {} ms)",
                    flight.origin, String.format(Locale.ROOT, "%.1f", flight.captureNanos / 1.0e6),
                    String.format(Locale.ROOT, "%.1f", plan.buildNanos / 1.0e6),
                    String.format(Locale.ROOT, "%.1f", lastWaitNanos / 1.0e6));
        }
    }

    /** アンロードされたレベルの計画は黙って捨てる(苗木が残っていれば再び育てる)。 */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            discard(level);
        }
    }

    /**
     * WORKER is never shut down here, so later servers started in the same JVM reuse the same
     * executor.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // ワーカースレッドはデーモンなので、計画の途中でもサーバーと一緒に畳める。
        IN_FLIGHT.clear();
    }
}
