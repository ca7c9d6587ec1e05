/*
 * Stores the ledger's pending chunk keys as one NBT file per 64×64-chunk region under the world's
 * data folder. loadAll reads every region file in parallel and returns their long arrays. write
 * queues a job on a single daemon thread that writes or deletes only the given regions, and it
 * records failed regions in FAILED so a later save can write them again. await blocks until every
 * job queued before it has run, and the server-stopped handler calls it before clearing FAILED.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 増殖台帳の書き換え待ちキーをリージョン単位のファイルに分けて保存する。
 *
 * リージョン(64×64チャンク)ごとに個別ファイルとし、変わったリージョンだけを書く。
 * 書き出しは専用スレッドへ逃がす。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
final class LedgerPendingStore {

    /** world/data 配下の台帳ディレクトリ名 */
    static final String DIR = "overgrown_vegetation_ledger_pending";

    /** リージョン化のシフト（チャンク座標 >> SHIFT、64×64チャンク） */
    static final int SHIFT = 6;

    /** 書き出しスレッド（単一＝同一リージョンの書き出し同士の競合を防ぐ） */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        // A single thread runs jobs in submission order, so two writes of the same region land in
        // the order write was called. Because the thread is a daemon, it does not keep the JVM
        // alive.
        Thread t = new Thread(r, "Overgrown Vegetation ledger pending IO");
        t.setDaemon(true);
        return t;
    });

    /**
     * 書き出しスレッドから失敗リージョンを記録する（次の保存で書き直すため）。
     */
    static final ConcurrentLinkedQueue<Long> FAILED = new ConcurrentLinkedQueue<>();

    /** 最新の保存バッチのリージョン数 */
    static volatile int lastRegions;

    private LedgerPendingStore() {
    }

    /** チャンクキー→リージョンキー */
    static long regionOf(long chunkKey) {
        // Both chunk coordinates are shifted right by 6 and packed again into a key. The
        // arithmetic shift rounds down, so chunk (130, -1) maps to region (2, -1), and chunks -64
        // to -1 share region -1.
        return ChunkPos.m_45589_(ChunkPos.m_45592_(chunkKey) >> SHIFT, ChunkPos.m_45602_(chunkKey) >> SHIFT);
    }

    static Path dir(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(DIR);
    }

    private static Path file(Path dir, long region) {
        // The file name carries the region coordinates; for example, region (2, -1) becomes
        // r.2.-1.dat.
        return dir.resolve("r." + ChunkPos.m_45592_(region) + "." + ChunkPos.m_45602_(region) + ".dat");
    }

    /**
     * ロード: 全片を並列に読む（ディレクトリがなければ空）。
     * 読めなかった片は飛ばす。
     */
    static List<long[]> loadAll(MinecraftServer server) {
        Path dir = dir(server);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir)) {
            for (Path path : (Iterable<Path>) list::iterator) {
                String name = path.getFileName().toString();
                // Only r.*.dat names are read, so a leftover r.2.-1.dat.tmp from an interrupted
                // write is ignored.
                if (name.startsWith("r.") && name.endsWith(".dat")) {
                    files.add(path);
                }
            }
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("書き換え待ちのフォルダ {} を読めませんでした", dir, e);
            return List.of();
        }
        return files.parallelStream().map(path -> {
            try {
                // Each file holds one long array under tag "k". The result has one array per
                // readable file, in no set order, and does not say which region each array came
                // from.
                return NbtIo.m_128937_(path.toFile()).m_128467_("k");
            } catch (IOException e) {
                OvergrownVegetation.LOGGER.error("書き換え待ちの区域 {} を読めませんでした", path, e);
                return null;
            }
        }).filter(Objects::nonNull).toList();
    }

    /**
     * 保存: 渡されたリージョンのみを非同期に書き出す。
     * 各リージョン片は一時ファイルに書いてから原子的に置き換える。
     * 中身が空の片はファイルを削除する。
     */
    static void write(MinecraftServer server, long[] regions, List<long[]> payloads) {
        Path dir = dir(server);
        // lastRegions is set on the calling thread before the job runs, so it reflects the batch
        // queued, not the batch written.
        lastRegions = regions.length;
        IO.execute(() -> {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                OvergrownVegetation.LOGGER.error("書き換え待ちのフォルダ {} を作れませんでした", dir, e);
                // If the folder cannot be created, every region in the batch is recorded as
                // failed.
                for (long region : regions) {
                    FAILED.add(region);
                }
                return;
            }
            // regions and payloads are read by the same index, so payloads.get(i) must belong to
            // regions[i], and the list must be at least as long as the array.
            for (int i = 0; i < regions.length; i++) {
                Path path = file(dir, regions[i]);
                try {
                    // An empty payload removes the region file, so a region that has become empty
                    // is not read back at the next load.
                    if (payloads.get(i).length == 0) {
                        Files.deleteIfExists(path);
                    } else {
                        CompoundTag tag = new CompoundTag();
                        tag.m_128388_("k", payloads.get(i));
                        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
                        NbtIo.m_128944_(tag, tmp.toFile());
                        // The data is written to a .tmp sibling first and then moved over the real
                        // file in one atomic step. If that move fails, the region is recorded as
                        // failed.
                        Files.move(tmp, path,
                                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    }
                } catch (IOException e) {
                    OvergrownVegetation.LOGGER.error("書き換え待ちの区域 {} を書けませんでした(次の保存で書き直す)", path, e);
                    FAILED.add(regions[i]);
                }
            }
        });
    }

    /** 進行中の書き出しが終わるまで待つ */
    static void await() {
        try {
            // The empty task finishes only after every job queued before it, because the executor
            // has one thread.
            IO.submit(() -> {
            }).get();
        } catch (Exception e) {
            OvergrownVegetation.LOGGER.error("書き換え待ちの書き出しを待てませんでした", e);
        }
    }

    /** ワールド停止時: 書き出し完了を待ってから失敗記録を消す */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        await();
        // FAILED is cleared after the wait, so failures from jobs still running at stop are
        // dropped as well, and none carry over to the next world started in the same process.
        FAILED.clear();
    }
}
