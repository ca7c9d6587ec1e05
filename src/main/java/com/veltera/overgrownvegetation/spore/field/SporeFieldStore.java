/*
 * Keeps a spore field on disk under data/<name>: one NBT file per tile, plus meta.dat holding the
 * clock and the in-flight parcels. load fills a SporeField from those files. saveOffThread copies
 * only the dirty tiles, the removed-tile keys and the meta into fresh tags while it holds the
 * caller's lock. It then hands them to one daemon IO thread, so all disk work happens after the
 * lock is released and saves land in the order they were submitted. Tiles whose file fails to
 * write are marked dirty again, so a later save retries them.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 胞子の場の保存先。ワールドの data/&lt;name&gt;/ に、区画ごとのファイル t.&lt;tx&gt;.&lt;tz&gt;.dat と
 * 時計・飛翔中の塊を持つ meta.dat を置く。書き込みは専用の 1 本のスレッドで順に行う。
 * 変わった区画だけを書き、消えた区画のファイルは消す。
 */
final class SporeFieldStore {

    /**
     * One thread serves every save, so two saves never write the same files at once and each runs
     * after the one before it; the daemon flag keeps the thread from holding the JVM open.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Overgrown Vegetation spore field IO");
        t.setDaemon(true);
        return t;
    });

    /** 通常の保存で計算スレッドを待つ上限。これを超えたらその回は飛ばす。 */
    private static final long LOCK_WAIT_MS = 50;

    private SporeFieldStore() {}

    /**
     * The name picks the subfolder of data, so fields with different names keep separate files;
     * load and every save resolve the same path.
     */
    static Path dir(MinecraftServer srv, String name) {
        return srv.m_129843_(LevelResource.f_78182_).resolve("data").resolve(name);
    }

    /**
     * Decodes the key as tx from its low 32 bits and tz from its high 32 bits. A key with low half
     * -3 and high half 5 names t.-3.5.dat, which load splits back into exactly four parts.
     */
    private static Path tileFile(Path dir, long key) {
        return dir.resolve("t." + (int) key + "." + (int) (key >> 32) + ".dat");
    }

    /**
     * 場を読み込み、読み込んだ区画の数を返す。clock[0] に保存時の時計（無ければ Long.MIN_VALUE）。
     * 読めないファイルは飛ばす。
     */
    static int load(MinecraftServer srv, SporeField f, long[] clock, String name) {
        // Adds into f without clearing it first. A missing folder returns 0 and leaves clock[0] at
        // Long.MIN_VALUE.
        long t0 = System.nanoTime();
        clock[0] = Long.MIN_VALUE;
        Path dir = dir(srv, name);
        if (!Files.isDirectory(dir)) return 0;
        Path meta = dir.resolve("meta.dat");
        if (Files.isRegularFile(meta)) {
            try {
                CompoundTag m = net.minecraft.nbt.NbtIo.m_128937_(meta.toFile());
                if (m.m_128441_("clock")) clock[0] = m.m_128454_("clock");
                long[] pk = m.m_128467_("parcels");
                // Parcels are stored as flat triples of raw double bits, and a trailing partial
                // triple is ignored, so 7 longs give 2 parcels.
                for (int i = 0; i + 2 < pk.length; i += 3) {
                    f.parcels.add(new double[]{Double.longBitsToDouble(pk[i]), Double.longBitsToDouble(pk[i + 1]),
                            Double.longBitsToDouble(pk[i + 2])});
                }
            } catch (IOException e) {
                // A bad meta loses only the clock and the parcels; the tiles below still load.
                OvergrownVegetation.LOGGER.error("胞子の場の meta を読めませんでした: {}", meta, e);
            }
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> st = Files.list(dir)) {
            st.filter(p -> {
                String n = p.getFileName().toString();
                // Only names ending in .dat match, so a leftover t.x.z.dat.tmp from a write that
                // was cut short is never read.
                return n.startsWith("t.") && n.endsWith(".dat");
            }).forEach(files::add);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("胞子の場のフォルダ {} を読めませんでした", dir, e);
            return 0;
        }
        int n = 0;
        for (Path p : files) {
            String[] parts = p.getFileName().toString().split("\\.");
            // Any name other than t.<tx>.<tz>.dat, such as t.1.2.3.dat, is skipped, and so is a
            // non-numeric coordinate below.
            if (parts.length != 4) continue;
            int tx, tz;
            try {
                tx = Integer.parseInt(parts[1]);
                tz = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                continue;
            }
            try {
                CompoundTag t = net.minecraft.nbt.NbtIo.m_128937_(p.toFile());
                SporeField.Tile tile = readTile(t);
                // A tile with wrong array lengths is dropped without logging and does not count
                // toward n.
                if (tile == null) continue;
                f.tiles.put(SporeField.key(tx, tz), tile);
                // corruptedCount is added to tile by tile and is never reset here.
                f.corruptedCount += tile.corruptedCells;
                n++;
            } catch (IOException e) {
                OvergrownVegetation.LOGGER.error("胞子の場の区画 {} を読めませんでした", p, e);
            }
        }
        SporeFieldServer.DevStats.loadNanos = System.nanoTime() - t0;
        return n;
    }

    /**
     * 場を保存する。変わった区画をロックの中で写し、書き込みは IO スレッドで行う。
     * bulkFlush（停止時）はロックを待ち切り、書き終わるまで待つ。wait も書き終わりを待つ。
     */
    static void saveOffThread(MinecraftServer srv, ReentrantLock lock, SporeField f, LongSupplier clock,
                              String name, boolean bulkFlush, boolean wait) {
        long t0 = System.nanoTime();
        boolean locked;
        try {
            // Shutdown saves and waiting saves block until they get the lock. Routine saves give
            // up after LOCK_WAIT_MS, and that save is skipped. On interrupt the flag is restored
            // and the save also counts as skipped.
            locked = bulkFlush || wait ? lockFully(lock) : lock.tryLock(LOCK_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            locked = false;
        }
        long waited = System.nanoTime() - t0;
        SporeFieldServer.DevStats.saveLockNanos += waited;
        SporeFieldServer.DevStats.saveLockMaxNanos = Math.max(SporeFieldServer.DevStats.saveLockMaxNanos, waited);
        if (!locked) {
            SporeFieldServer.DevStats.savesSkipped++;
            return;
        }
        long t1 = System.nanoTime();
        // keys, tags and snapped stay index-aligned: entry i of each describes the same tile. The
        // IO thread later sets tags[i] to null on success, and redirtyUnwritten reads that.
        List<long[]> keys = new ArrayList<>();
        List<CompoundTag> tags = new ArrayList<>();
        List<SporeField.Tile> snapped = new ArrayList<>();
        long[] removed;
        CompoundTag meta = new CompoundTag();
        int tileCount;
        try {
            tileCount = f.tiles.size();
            for (Long2ObjectMap.Entry<SporeField.Tile> e : f.tiles.long2ObjectEntrySet()) {
                SporeField.Tile t = e.getValue();
                if (!t.dirty) continue;
                keys.add(new long[]{e.getLongKey()});
                // writeTile copies every array, so the queued tag shares no array with the live
                // tile.
                tags.add(writeTile(t));
                snapped.add(t);
                // Cleared at copy time. If the write fails later, redirtyUnwritten sets it back.
                t.dirty = false;
            }
            removed = f.removedTiles.toLongArray();
            // Cleared now, so these deletions belong to this save alone and are not sent again by
            // a later one.
            f.removedTiles.clear();
            meta.m_128356_("clock", clock.getAsLong());
            long[] pk = new long[f.parcels.size() * 3];
            for (int i = 0; i < f.parcels.size(); i++) {
                double[] q = f.parcels.get(i);
                pk[i * 3] = Double.doubleToRawLongBits(q[0]);
                pk[i * 3 + 1] = Double.doubleToRawLongBits(q[1]);
                pk[i * 3 + 2] = Double.doubleToRawLongBits(q[2]);
            }
            meta.m_128388_("parcels", pk);
        } finally {
            // Released before any disk work; only the copying above runs under the caller's lock.
            lock.unlock();
        }
        long snap = System.nanoTime() - t1;
        SporeFieldServer.DevStats.saves++;
        SporeFieldServer.DevStats.saveSnapNanos += snap;
        SporeFieldServer.DevStats.saveSnapMaxNanos = Math.max(SporeFieldServer.DevStats.saveSnapMaxNanos, snap);
        SporeFieldServer.DevStats.lastSaveTiles = tileCount;
        SporeFieldServer.DevStats.lastSaveChanged = keys.size();
        Path dir = dir(srv, name);
        // The task writes first and then re-marks failures. Because IO has one thread, it runs
        // after every save submitted earlier.
        Future<?> done = IO.submit(() -> {
            write(dir, keys, tags, removed, meta);
            redirtyUnwritten(lock, snapped, tags);
        });
        // Routine saves return at once, and their write may still be queued behind earlier ones.
        if (bulkFlush || wait) {
            try {
                done.get();
            } catch (Exception e) {
                OvergrownVegetation.LOGGER.error("胞子の場の保存を待てませんでした", e);
            }
        }
    }

    /**
     * Lets the blocking path fit the same boolean expression as tryLock; it always reports that
     * the lock is held.
     */
    private static boolean lockFully(ReentrantLock lock) {
        lock.lock();
        return true;
    }

    /** 書けなかった区画（tags が null になっていないもの）を次の保存でまた書くように印を戻す。 */
    private static void redirtyUnwritten(ReentrantLock lock, List<SporeField.Tile> snapped, List<CompoundTag> tags) {
        // Returns without taking the lock when every tile was written; an empty list also returns
        // here.
        if (tags.stream().allMatch(t -> t == null)) return;
        lock.lock();
        try {
            for (int i = 0; i < snapped.size(); i++) if (tags.get(i) != null) snapped.get(i).dirty = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The order is tile files first, then deletions, then meta last.
     */
    private static void write(Path dir, List<long[]> keys, List<CompoundTag> tags, long[] removed, CompoundTag meta) {
        long t0 = System.nanoTime();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("胞子の場のフォルダ {} を作れませんでした", dir, e);
            // If the folder cannot be made, nothing is written. Every tag stays non-null, so all
            // copied tiles are re-marked dirty.
            return;
        }
        // A successful write sets its tag to null, which is how redirtyUnwritten learns which
        // tiles failed.
        for (int i = 0; i < keys.size(); i++) if (writeAtomic(tileFile(dir, keys.get(i)[0]), tags.get(i))) tags.set(i, null);
        for (long k : removed) {
            try {
                Files.deleteIfExists(tileFile(dir, k));
            } catch (IOException e) {
                OvergrownVegetation.LOGGER.error("胞子の場の区画を消せませんでした: {}", tileFile(dir, k), e);
            }
        }
        writeAtomic(dir.resolve("meta.dat"), meta);
        SporeFieldServer.DevStats.lastWriteNanos = System.nanoTime() - t0;
    }

    /** 一時ファイルへ書いてから置き換える（途中で止まっても前のファイルが残る）。書けたかどうかを返す。 */
    private static boolean writeAtomic(Path file, CompoundTag tag) {
        // The temp file sits beside the target, so the move stays in one folder. ATOMIC_MOVE
        // either replaces the file in one step or throws, and a throw keeps the old file and
        // returns false.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            net.minecraft.nbt.NbtIo.m_128944_(tag, tmp.toFile());
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("胞子の場を書けませんでした: {}", file, e);
            return false;
        }
    }

    private static CompoundTag writeTile(SporeField.Tile t) {
        CompoundTag tag = new CompoundTag();
        // Floats are stored as raw int bits, so each value reads back exactly through floats.
        tag.m_128385_("air", bits(t.air));
        tag.m_128385_("high", bits(t.high));
        tag.m_128385_("dep", bits(t.dep));
        tag.m_128385_("under", bits(t.under));
        tag.m_128385_("underDep", bits(t.underDep));
        tag.m_128385_("mouth", bits(t.mouth));
        // The long and byte arrays are cloned, so the tag does not share them with the live tile.
        tag.m_128388_("corrupted", t.corrupted.clone());
        tag.m_128382_("count", t.count.clone());
        tag.m_128382_("cave", t.cave.clone());
        return tag;
    }

    private static SporeField.Tile readTile(CompoundTag tag) {
        SporeField.Tile t = new SporeField.Tile();
        // If any float array's length differs from the tile's, the whole tile is rejected.
        if (!floats(tag.m_128465_("air"), t.air) || !floats(tag.m_128465_("high"), t.high)
                || !floats(tag.m_128465_("dep"), t.dep) || !floats(tag.m_128465_("under"), t.under)
                || !floats(tag.m_128465_("underDep"), t.underDep) || !floats(tag.m_128465_("mouth"), t.mouth)) {
            return null;
        }
        long[] c = tag.m_128467_("corrupted");
        byte[] n = tag.m_128463_("count"), cv = tag.m_128463_("cave");
        // corrupted, count and cave must each hold exactly SporeField.N entries, and the copies
        // below rely on that.
        if (c.length != SporeField.N || n.length != SporeField.N || cv.length != SporeField.N) return null;
        System.arraycopy(c, 0, t.corrupted, 0, SporeField.N);
        System.arraycopy(n, 0, t.count, 0, SporeField.N);
        System.arraycopy(cv, 0, t.cave, 0, SporeField.N);
        // Long.MIN_VALUE marks a cell that is not corrupted; every other value counts toward
        // corruptedCells.
        for (long v : c) if (v != Long.MIN_VALUE) t.corruptedCells++;
        // 読み込んだ区画は書き直さない
        t.dirty = false;
        return t;
    }

    private static int[] bits(float[] a) {
        int[] out = new int[a.length];
        for (int i = 0; i < a.length; i++) out[i] = Float.floatToRawIntBits(a[i]);
        return out;
    }

    private static boolean floats(int[] in, float[] out) {
        // On a length mismatch, out is left untouched and the caller drops the tile.
        if (in.length != out.length) return false;
        for (int i = 0; i < in.length; i++) out[i] = Float.intBitsToFloat(in[i]);
        return true;
    }
}
