/*
 * Persists a map from packed chunk keys to long values as NBT files, one per 64 by 64 chunk
 * region, in a folder under the world's data directory. loadAll reads every region file in
 * parallel and merges the entries into the caller's map. flush takes the dirty region keys plus
 * any regions whose last write failed and copies their entries on the calling thread. It then
 * clears the dirty set and hands the writing to a single background thread, so the caller may keep
 * changing the map at once. Failed writes return through the FAILED queue to the next flush, and
 * await blocks until all writes queued so far are done.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.lang.reflect.Method;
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

import org.jetbrains.annotations.Nullable;

final class LedgerStore {

    static final String DIR = "overgrown_vegetation_ledger";

    static final int SHIFT = 6;

    /**
     * One thread runs the writes in the order they were queued, so a later flush for a region
     * never lands before an earlier one. Being a daemon it does not keep the JVM alive, so pending
     * writes are only sure to finish if await is called first.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Overgrown Vegetation ledger IO");
        t.setDaemon(true);
        return t;
    });

    /** Regions whose write failed, recorded by the IO thread; the next flush writes them again. */
    private static final ConcurrentLinkedQueue<Long> FAILED = new ConcurrentLinkedQueue<>();

    private LedgerStore() {}

    /**
     * Presizes the map through the reflected method so a bulk load does not rehash repeatedly.
     * When the method was not found this does nothing and the map simply grows as entries are put;
     * a failing call is only logged at debug level.
     */
    static void ensureCapacity(Long2LongOpenHashMap map, int size) {
        if (ENSURE_CAPACITY == null) return;
        try {
            ENSURE_CAPACITY.invoke(map, size);
        } catch (ReflectiveOperationException | RuntimeException e) {
            OvergrownVegetation.LOGGER.debug("Long2LongOpenHashMap#ensureCapacity を呼べない: {}", e.toString());
        }
    }

    /**
     * Null when the lookup failed at class load, which makes ensureCapacity a no-op.
     */
    @Nullable
    private static final Method ENSURE_CAPACITY = findEnsureCapacity();

    /**
     * Figures from the most recent flush: how many regions it covered and the nanoseconds spent
     * copying on the calling thread, not counting the background write. Volatile so another thread
     * reads the latest values.
     */
    static volatile int lastRegions;
    static volatile long lastCopyNanos;

    @Nullable
    private static Method findEnsureCapacity() {
        try {
            Method m = Long2LongOpenHashMap.class.getDeclaredMethod("ensureCapacity", int.class);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException e) {
            OvergrownVegetation.LOGGER.warn("Long2LongOpenHashMap#ensureCapacity が無い(大きな台帳の読み込みが遅くなりうる): {}", e.toString());
            return null;
        }
    }

    // Regions are 64x64 chunk squares
    static long regionOf(long chunkKey) {
        // The arithmetic shift floors negative coordinates, so chunk x 63 falls in region 0, 64 in
        // region 1, and -1 in region -1 rather than 0.
        return ChunkPos.m_45589_(ChunkPos.m_45592_(chunkKey) >> SHIFT, ChunkPos.m_45602_(chunkKey) >> SHIFT);
    }

    static Path dir(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(DIR);
    }

    private static Path file(Path dir, long regionKey) {
        // Files are named by region coordinates, so region (-1, 2) is r.-1.2.dat, the pattern
        // loadAll filters on.
        return dir.resolve("r." + ChunkPos.m_45592_(regionKey) + "." + ChunkPos.m_45602_(regionKey) + ".dat");
    }

    /**
     * Returns the count of entries read from files, not the growth of the map: an entry already
     * present, or repeated in another file, overwrites and still counts. A missing or unlistable
     * folder gives 0.
     */
    static int loadAll(MinecraftServer server, Long2LongOpenHashMap into) {
        Path dir = dir(server);
        if (!Files.isDirectory(dir)) return 0;
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                // Only r.*.dat names pass, so .tmp files left by an interrupted write are ignored.
                if (name.startsWith("r.") && name.endsWith(".dat")) paths.add(f);
            }
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("台帳のフォルダ {} を読めませんでした", dir, e);
            return 0;
        }
        // Files are decoded in parallel but merged into the map one after another below, since the
        // map is not thread-safe.
        List<long[][]> loaded = paths.parallelStream()
                .map(f -> {
                    try {
                        CompoundTag t = NbtIo.m_128937_(f.toFile());
                        long[] keys = t.m_128467_("k"), vals = t.m_128467_("t");
                        // A file whose key and value arrays differ in length is dropped whole. An
                        // unreadable file is logged and skipped, and the other files still load.
                        return keys.length == vals.length ? new long[][] { keys, vals } : null;
                    } catch (IOException e) {
                        OvergrownVegetation.LOGGER.error("台帳の区域 {} を読めませんでした", f, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
        int n = 0;
        for (long[][] kv : loaded) n += kv[0].length;
        // Sized for the existing entries plus every loaded one before any put.
        ensureCapacity(into, into.size() + n);
        for (long[][] kv : loaded)
            for (int i = 0; i < kv[0].length; i++)
                into.put(kv[0][i], kv[1][i]);
        return n;
    }

    /**
     * Only the calling thread reads live and dirty; the IO thread receives copies, and dirty is
     * empty when this returns.
     */
    static void flush(MinecraftServer server, Long2LongOpenHashMap live, LongOpenHashSet dirty) {
        // Regions that failed before are retried even when nothing new is dirty.
        for (Long failed; (failed = FAILED.poll()) != null;) dirty.add(failed.longValue());
        if (dirty.isEmpty()) return;
        long t0 = System.nanoTime();
        long[] regions = dirty.toLongArray();
        // Few dirty regions relative to the map: copy just those regions; otherwise snapshot the whole map
        boolean scoped = regions.length * 4096L * 8L < live.size();
        Path dir = dir(server);
        if (scoped) {
            List<long[]> ks = new ArrayList<>(regions.length), vs = new ArrayList<>(regions.length);
            for (long rk : regions) {
                int bx = ChunkPos.m_45592_(rk) << SHIFT, bz = ChunkPos.m_45602_(rk) << SHIFT;
                LongArrayList rk0 = new LongArrayList(), rv0 = new LongArrayList();
                for (int dx = 0; dx < 64; dx++) {
                    for (int dz = 0; dz < 64; dz++) {
                        long ck = ChunkPos.m_45589_(bx + dx, bz + dz);
                        long v = live.get(ck);
                        // containsKey is asked only when the value equals the default return
                        // value, so a stored entry whose value happens to equal that default is
                        // still copied.
                        if (v != live.defaultReturnValue() || live.containsKey(ck)) {
                            rk0.add(ck);
                            rv0.add(v);
                        }
                    }
                }
                // A region with no entries yields empty arrays, which makes writeRegions delete
                // its file.
                ks.add(rk0.toLongArray());
                vs.add(rv0.toLongArray());
            }
            // Cleared only after the values are copied. Later changes mark regions dirty again for
            // the next flush, and a failed write comes back through FAILED.
            dirty.clear();
            lastRegions = regions.length;
            lastCopyNanos = System.nanoTime() - t0;
            IO.execute(() -> writeRegions(dir, regions, ks, vs));
            return;
        }
        // Only the clone happens here; the split into regions runs on the IO thread.
        Long2LongOpenHashMap snap = live.clone();
        dirty.clear();
        lastRegions = regions.length;
        lastCopyNanos = System.nanoTime() - t0;
        IO.execute(() -> {
            List<long[]> ks = new ArrayList<>(regions.length), vs = new ArrayList<>(regions.length);
            groupByRegion(snap, regions, ks, vs);
            writeRegions(dir, regions, ks, vs);
        });
    }

    /**
     * Splits the snapshot into one key array and one value array per dirty region, in the same
     * order as regions. A first pass counts entries per region so each array is allocated at its
     * exact size, and a second pass fills them. Entries outside the dirty regions are skipped, and
     * a dirty region with no entries gets empty arrays.
     */
    private static void groupByRegion(Long2LongOpenHashMap snap, long[] regions, List<long[]> ks, List<long[]> vs) {
        Long2LongOpenHashMap idx = new Long2LongOpenHashMap();
        // -1 marks a region that is not dirty; real indexes are 0 or more.
        idx.defaultReturnValue(-1);
        for (int i = 0; i < regions.length; i++) idx.put(regions[i], i);
        int[] cnt = new int[regions.length];
        for (var it = Long2LongMaps.fastIterable(snap).iterator(); it.hasNext();) {
            long i = idx.get(regionOf(it.next().getLongKey()));
            if (i >= 0) cnt[(int) i]++;
        }
        for (int i = 0; i < cnt.length; i++) {
            ks.add(new long[cnt[i]]);
            vs.add(new long[cnt[i]]);
        }
        int[] fill = new int[cnt.length];
        for (var it = Long2LongMaps.fastIterable(snap).iterator(); it.hasNext();) {
            var e = it.next();
            long i = idx.get(regionOf(e.getLongKey()));
            if (i < 0) continue;
            int k = (int) i;
            ks.get(k)[fill[k]] = e.getLongKey();
            vs.get(k)[fill[k]] = e.getLongValue();
            fill[k]++;
        }
    }

    /**
     * An empty region deletes its file, so cleared chunks do not come back on load. Each file is
     * written to a temporary file and then moved atomically, so an interrupted write leaves the
     * previous file whole. One region failing is logged and kept for the next flush, and the rest
     * are still written.
     */
    private static void writeRegions(Path dir, long[] regions, List<long[]> ks, List<long[]> vs) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("台帳のフォルダ {} を作れませんでした", dir, e);
            // Without the folder no region can be written, so every one is queued for retry.
            for (long region : regions) FAILED.add(region);
            return;
        }
        for (int i = 0; i < regions.length; i++) {
            Path f = file(dir, regions[i]);
            try {
                if (ks.get(i).length == 0) {
                    Files.deleteIfExists(f);
                } else {
                    CompoundTag t = new CompoundTag();
                    t.m_128388_("k", ks.get(i));
                    t.m_128388_("t", vs.get(i));
                    // The temporary name ends in .tmp, which loadAll does not read.
                    Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
                    NbtIo.m_128944_(t, tmp.toFile());
                    // If the file system cannot move atomically, the move throws an IOException
                    // and the region is queued again like any other failure.
                    Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (IOException e) {
                OvergrownVegetation.LOGGER.error("台帳の区域 {} を書けませんでした", f, e);
                FAILED.add(regions[i]);
            }
        }
    }

    /**
     * The single IO thread runs tasks in order, so the empty task completes only after every write
     * queued before it, and waiting on it waits for all of them. A failure to wait is logged, not
     * thrown.
     */
    static void await() {
        try {
            IO.submit(() -> {}).get();
        } catch (Exception e) {
            OvergrownVegetation.LOGGER.error("台帳の書き出しを待てませんでした", e);
        }
    }
}
