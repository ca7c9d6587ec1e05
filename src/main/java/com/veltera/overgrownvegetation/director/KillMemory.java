/*
 * Keeps a per-chunk count of kills that is saved with the world and cools over time. record first
 * decays a chunk's stored count to the given day and then adds one; every read decays the count to
 * the read time, using the half-life from the design table. dangers removes cells that have cooled
 * below half a kill, sums the 3×3 chunk neighbourhood of each remaining cell, and keeps chunks
 * whose sum reaches a threshold derived from the chunk key. It then merges nearby hits, keeping
 * the heaviest. nearest, near and describe all go through dangers, so each of them also prunes the
 * map.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.KillMemoryTable;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;

/**
 * 倒された場所の記憶。チャンクごとに倒された数を持ち、半減期で冷ます。
 * 周囲の重みがチャンクごとの閾値を超えた所を「危ない所」として返す。
 */
public final class KillMemory extends OvSavedData {

    private static final String ID = "overgrown_vegetation_kill_memory";

    public static final OvSavedData.Factory<KillMemory> FACTORY = new OvSavedData.Factory<>(
            KillMemory::new, (t, p) -> load(t), null);

    private static final class Cell {
        /**
         * Kills as of day at. The value becomes fractional once decay has been applied.
         */
        double count;
        /** 最終更新のゲーム内日。{@link #count} はこの時点の値で、以降は半減期で冷める。 */
        double at;
    }

    /** チャンク → 痕跡。 */
    private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();

    /** 語るための累計。冷めて cells から消えても減らない。 */
    private long recorded;

    private KillMemory() {
    }

    public static KillMemory get(MinecraftServer server) {
        // The storage lookup uses FACTORY's loader and constructor, keyed by ID.
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public static KillMemory createForTests() {
        return new KillMemory();
    }

    private static KillMemoryTable table() {
        return DesignData.director().kills;
    }

    /**
     * 1 チャンクの危ない閾値。チャンクの値だけから決まるので、記憶が貯まる前から決まっている。
     */
    public static int threshold(long chunk) {
        KillMemoryTable t = table();
        // span counts the allowed values inclusively, so if max is below min, span is 1 and every
        // chunk gets dangerMinKills. Example: min 3 and max 6 give span 4 and thresholds from 3 to
        // 6.
        int span = Math.max(0, t.dangerMaxKills - t.dangerMinKills) + 1;
        // The chunk key is mixed by a multiply and a shift-xor so that neighbouring chunks get
        // scattered thresholds. floorMod keeps the remainder non-negative even when h is negative.
        long h = chunk * 0x9E3779B97F4A7C15L;
        h ^= h >>> 31;
        return t.dangerMinKills + Math.floorMod(h, span);
    }

    /** {@code now} 時点での減衰後の値。経過日数を半減期で割った回数だけ半分にする。 */
    private static double decayed(Cell cell, double now) {
        // dt is clamped at zero, so a now earlier than the last update never makes the count grow.
        double dt = Math.max(0.0, now - cell.at);
        // Example: with halfLifeDays 2, four elapsed days give 0.5^2, so 8 kills read as 2.
        return cell.count * Math.pow(0.5, dt / table().halfLifeDays);
    }

    /**
     * 倒された 1 体を記録する。{@code at} はゲーム内日。
     */
    public void record(long chunk, double at) {
        Cell c = cells.get(chunk);
        if (c == null) {
            c = new Cell();
            cells.put(chunk, c);
        } else {
            // 加算の前に冷ます。
            c.count = decayed(c, at);
        }
        c.at = at;
        // Example: 4 kills stored on day 10 with a half-life of 2; a kill on day 12 gives count 2
        // + 1 = 3 and at 12.
        c.count++;
        recorded++;
        m_77762_();
    }

    /** 周囲 3×3 チャンクの、{@code now} 時点での痕跡の重み。 */
    public double killsAround(long center, double now) {
        // Neighbour keys are rebuilt from the unpacked chunk coordinates, so only the 3×3 block
        // around center contributes.
        int cx = ChunkPos.m_45592_(center);
        int cz = ChunkPos.m_45602_(center);
        double sum = 0.0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Cell c = cells.get(ChunkPos.m_45589_(cx + dx, cz + dz));
                if (c != null) {
                    sum += decayed(c, now);
                }
            }
        }
        return sum;
    }

    /** 危ない地点。チャンクの中心と周囲の重み、その閾値。 */
    public record Danger(long chunk, double x, double z, double kills, int threshold) {
    }

    /** 危ない地点(重みが閾値以上のチャンク)を重い順に、近いものをまとめて返す。 */
    public List<Danger> dangers(double now) {
        KillMemoryTable t = table();
        // 冷めたものは消す。
        cells.long2ObjectEntrySet().removeIf(e -> decayed(e.getValue(), now) < 0.5);

        List<Danger> raw = new ArrayList<>();
        for (long k : cells.keySet()) {
            // Each stored cell is judged by its neighbourhood sum, so a chunk without a cell of
            // its own is never reported, however heavy its neighbours are. The reported point is
            // the chunk centre, block 16·cx+8.
            double w = killsAround(k, now);
            int th = threshold(k);
            if (w >= th) {
                raw.add(new Danger(k, ChunkPos.m_45592_(k) * 16 + 8.0, ChunkPos.m_45602_(k) * 16 + 8.0, w, th));
            }
        }
        // The list is sorted heaviest first so that the merge below keeps the strongest point of
        // each cluster.
        raw.sort((a, b) -> Double.compare(b.kills, a.kills));

        List<Danger> out = new ArrayList<>();
        int mergeChunks = t.mergeChunks;
        for (Danger d : raw) {
            boolean close = false;
            for (Danger k : out) {
                // A danger is dropped when an already kept one lies within mergeChunks chunks on
                // both axes, which makes a square rather than a circle. Example: with mergeChunks
                // 2, chunks (0,0) and (2,-1) merge but (0,0) and (3,0) do not.
                if (Math.abs(ChunkPos.m_45592_(k.chunk) - ChunkPos.m_45592_(d.chunk)) <= mergeChunks
                        && Math.abs(ChunkPos.m_45602_(k.chunk) - ChunkPos.m_45602_(d.chunk)) <= mergeChunks) {
                    close = true;
                    break;
                }
            }
            if (!close) {
                out.add(d);
            }
        }
        return out;
    }

    /**
     * ({@code x},{@code z}) にいちばん近い危ない地点。{@code radius} 内に無ければ {@code null}。
     */
    @Nullable
    public Danger nearest(double x, double z, double radius, double now) {
        Danger best = null;
        // Starting bestD at radius squared limits the search and lets a point exactly on the
        // radius count. Because the test is <=, a later danger at the same distance replaces the
        // earlier one.
        double bestD = radius * radius;
        for (Danger d : dangers(now)) {
            double dx = d.x - x;
            double dz = d.z - z;
            if (dx * dx + dz * dz <= bestD) {
                bestD = dx * dx + dz * dz;
                best = d;
            }
        }
        return best;
    }

    /** ({@code x},{@code z}) がいちばん近い危ない地点にどれだけ近いか(0〜1。{@code radius} 内に無ければ 0)。 */
    public double near(double x, double z, double radius, double now) {
        Danger best = nearest(x, z, radius, now);
        if (best == null) {
            return 0.0;
        }
        double d = Math.sqrt((best.x - x) * (best.x - x) + (best.z - z) * (best.z - z));
        // Example: radius 64 and a danger 16 blocks away give 1 − 16/64 = 0.75; a danger exactly
        // at the radius gives 0.
        return Math.max(0.0, 1.0 - d / radius);
    }

    /** 語るための累計。消えない。 */
    public long recordedCount() {
        return recorded;
    }

    /** 状態表示用の説明行。 */
    public List<String> describe(double now) {
        List<String> out = new ArrayList<>();
        // dangers runs before cells.size() is read, so the cell count shown is taken after
        // pruning.
        List<Danger> ds = dangers(now);
        out.add(String.format(Locale.ROOT, "倒された記録: 升 %d・これまで %d 体・危ない所 %d"
                        + "(半減期 %.1f 日・しきい値 %d\u301c%d 体)",
                cells.size(), recorded, ds.size(), table().halfLifeDays,
                table().dangerMinKills, table().dangerMaxKills));
        for (Danger d : ds) {
            out.add(String.format(Locale.ROOT, "  危ない所 (%.0f, %.0f): まわりで %.1f 体(しきい値 %d)",
                    d.x, d.z, d.kills, d.threshold));
        }
        return out;
    }

    /** テスト用の重り。倒された相当。 */
    public void addForTests(long chunk, int kills, double now) {
        for (int i = 0; i < kills; i++) {
            // Each kill goes through record, so recorded, the stored count and m_77762_ change
            // just as they would for real kills on the same day.
            record(chunk, now);
        }
    }

    /** 痕跡をすべて消す(累計は残す)。 */
    @SuppressWarnings("unused")
    public void clear() {
        // recorded is left as it is, so recordedCount still reports every kill ever recorded.
        cells.clear();
        m_77762_();
    }

    private static KillMemory load(CompoundTag tag) {
        KillMemory m = new KillMemory();
        m.recorded = tag.m_128454_("Recorded");
        for (Tag t : tag.m_128437_("Cells", 10)) {
            CompoundTag e = (CompoundTag) t;
            Cell c = new Cell();
            c.count = e.m_128459_("N");
            c.at = e.m_128459_("At");
            // Keys are read back as the raw chunk longs that save writes under "K".
            m.cells.put(e.m_128454_("K"), c);
        }
        return m;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.m_128356_("Recorded", recorded);
        ListTag list = new ListTag();
        for (Long2ObjectMap.Entry<Cell> e : cells.long2ObjectEntrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("K", e.getLongKey());
            t.m_128347_("N", e.getValue().count);
            t.m_128347_("At", e.getValue().at);
            list.add(t);
        }
        tag.m_128365_("Cells", list);
        return tag;
    }

    /** テスト用: 保存→読込を往復させる。 */
    @SuppressWarnings("unused")
    public KillMemory roundTripForTests() {
        // Passing null registries is fine here because save does not read them.
        return load(save(new CompoundTag(), null));
    }
}
