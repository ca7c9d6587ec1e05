/*
 * Keeps, per level, a lazily built map of how far each block in a horizontal slice is from the
 * nearest blocking block, stored in 16×16 tiles. clearance() serves a tile if one exists. When the
 * tile is absent or older than EXPIRE_TICKS, it calls request(), which reads a 28×28 block
 * snapshot on the caller's thread and hands the distance computation to one worker thread. The
 * worker stores the finished tile and clears its pending mark. Until then clearance() returns NaN
 * for a missing tile, or the old values for an expired one. Tiles older than DROP_TICKS are swept
 * out at most every 200 ticks.
 */
package com.veltera.overgrownvegetation.entity.forest;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * ある高さの水平断面で、最寄りの塞がったブロックまでの距離を 16×16 のタイルごとに持つ地図。
 * タイルは背景スレッドで作り、できるまでは NaN を返す。
 */
public final class ForestMap {
    /** タイルの外側に読む余白。距離はこれで頭打ちになる。 */
    public static final int APRON = 6;
    static final int TILE = 16;

    /** これより古いタイルは、引かれたときに作り直す。 */
    static final long EXPIRE_TICKS = 20 * 20;
    /** これより古いタイルは掃いて捨てる。 */
    static final long DROP_TICKS = 20 * 120;

    /**
     * builtAt is the tick at which the request was made, not when the worker finished.
     */
    private record Tile(byte[] dist, long builtAt) {}

    private final ConcurrentHashMap<Long, Tile> tiles = new ConcurrentHashMap<>();
    /** 計算中のタイル。 */
    private final ConcurrentHashMap<Long, Boolean> pending = new ConcurrentHashMap<>();

    /**
     * The snapshot figures are measured on the calling thread; buildNanos is added to from the
     * worker.
     */
    public static volatile long snapshotNanos;
    public static volatile long snapshotCount;
    public static volatile long buildNanos;

    /**
     * Keys are weak and each map holds its level only through a WeakReference, so a level that is
     * no longer referenced elsewhere can drop out of MAPS.
     */
    public static synchronized ForestMap of(ServerLevel level) {
        return MAPS.computeIfAbsent(level, ForestMap::new);
    }
    private static final Map<ServerLevel, ForestMap> MAPS = new WeakHashMap<>();

    private ForestMap(ServerLevel level) {
        this.level = new WeakReference<>(level);
    }

    private final WeakReference<ServerLevel> level;
    private long lastSweep;

    private static long key(int tx, int y, int tz) {
        // 22 bits of tile x, 22 of tile z and 20 of y fill the 64 bits. Values are masked, so
        // numbers beyond those ranges wrap.
        return ((long) (tx & 0x3FFFFF) << 42) | ((long) (tz & 0x3FFFFF) << 20) | (y & 0xFFFFF);
    }

    /** その高さの水平断面で、最寄りの塞がったブロックまでの距離（ブロック）。
     * タイルがまだなければ NaN。 */
    public float clearance(int tx, int y, int tz) {
        // floorDiv keeps negative coordinates in the right tile: tx = -1 gives tile -1 and local
        // column 15.
        int qx = Math.floorDiv(tx, TILE), qz = Math.floorDiv(tz, TILE);
        long k = key(qx, y, qz);
        Tile tile = tiles.get(k);
        ServerLevel level = this.level.get();
        if (level == null) return Float.NaN;
        long now = level.m_46467_();
        if (tile == null || now - tile.builtAt() > EXPIRE_TICKS) request(qx, y, qz, k);
        sweep(now);
        if (tile == null) return Float.NaN;
        // Stored bytes are quarter blocks, so 18 reads as 4.5.
        return (tile.dist()[tx - qx * TILE + (tz - qz * TILE) * TILE] & 0xFF) / 4f;
    }

    /** タイルを計算中か。 */
    public boolean busy() {
        return !pending.isEmpty();
    }

    private void request(int qx, int y, int qz, long k) {
        ServerLevel level = this.level.get();
        // putIfAbsent lets only one request per tile through until the worker removes the mark.
        if (pending.putIfAbsent(k, Boolean.TRUE) != null) return;

        long t0 = System.nanoTime();
        // 28 = 16 plus 6 on each side, so every cell in the tile sees its whole ±6 window.
        int n = TILE + 2 * APRON;
        boolean[] solid = new boolean[n * n];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < n; dz++) {
            for (int dx = 0; dx < n; dx++) {
                int x = qx * TILE - APRON + dx, z = qz * TILE - APRON + dz;
                // ロードされていないチャンクは読まず、空いているものとして扱う。
                if (!ChunkEdgeGuard.hasChunk(level, x >> 4, z >> 4)) {
                    continue;
                }
                // The block read is one above y.
                solid[dx + dz * n] = blocks(cursor.m_122178_(x, y + 1, z));
            }
        }
        snapshotNanos += System.nanoTime() - t0;
        snapshotCount++;

        long now = level.m_46467_();
        // Only the boolean snapshot crosses to the worker, so the worker never reads the world.
        // The finally block clears the pending mark even when building fails, which lets a later
        // call retry.
        WORKER.execute(() -> {
            try {
                long t1 = System.nanoTime();
                byte[] dist = distances(solid, n);
                buildNanos += System.nanoTime() - t1;
                tiles.put(k, new Tile(dist, now));
            } catch (Throwable t) {
                OvergrownVegetation.LOGGER
                        .error("森の地図の区画を作れない", t);
            } finally {
                pending.remove(k);
            }
        });
    }

    // 衝突形状のあるブロック（バリアを除く）を塞がったものとみなす。
    private boolean blocks(BlockPos pos) {
        ServerLevel level = this.level.get();
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && !state.m_60713_(Blocks.f_50375_)
                && !state.m_60812_(level, pos).m_83281_();
    }

    /** 各マスから APRON 以内で最も近い塞がったマスまでの距離（4倍して byte に詰める）。 */
    static byte[] distances(boolean[] solid, int n) {
        byte[] dist = new byte[TILE * TILE];
        for (int tz = 0; tz < TILE; tz++) {
            for (int tx = 0; tx < TILE; tx++) {
                int cx = tx + APRON, cz = tz + APRON;
                double best = APRON;
                for (int dz = -APRON; dz <= APRON; dz++) {
                    for (int dx = -APRON; dx <= APRON; dx++) {
                        if (solid[cx + dx + (cz + dz) * n]) {
                            // Subtracting half a block measures to the blocking cell's edge. A
                            // solid block at (3, 4) gives 5 - 0.5 = 4.5, the cell itself gives 0,
                            // and an empty window leaves APRON (6).
                            double d = Math.max(0, Math.sqrt(dx * dx + dz * dz) - 0.5);
                            if (d < best) best = d;
                        }
                    }
                }
                // best is at most 6, so the stored value is at most 24 and fits in a byte.
                dist[tx + tz * TILE] = (byte) Math.round(best * 4);
            }
        }
        return dist;
    }

    private void sweep(long now) {
        // lastSweep belongs to each map and starts at 0.
        if (now - lastSweep < 200) return;
        lastSweep = now;
        // DROP_TICKS より古いタイルは捨てる。
        tiles.entrySet().removeIf(e -> now - e.getValue().builtAt() > DROP_TICKS);
    }

    /** タイルを作る背景スレッド（1本、低優先度のデーモン）。 */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        // One thread builds tiles one at a time in submission order. As a daemon thread, it does
        // not keep the JVM alive.
        Thread thread = new Thread(runnable, "OV-ForestMap");
        thread.setDaemon(true);
        thread.setPriority(1);
        return thread;
    });
}
