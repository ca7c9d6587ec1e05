/*
 * Holds one road between two sites as a fixed route of points and tracks its construction from
 * both ends at once: builtA counts points from siteA and builtB counts points from siteB, until
 * together they cover the route. Coordinates are stored scaled by 8 and heights by 2. cells
 * expands the route into block columns of asphalt, shoulder and lamps, and caches the result for
 * the last width and spacing asked for. save and load round-trip the route and progress, but not
 * that cache.
 */
package com.veltera.overgrownvegetation.base.road;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * 一条己方道路：连接两个站点 {@link #siteA} 与 {@link #siteB}，路线来自 {@link RoadPlanner.Plan}，
 * 从两端同时往中间一格一格铺，进度可存档续工。
 */
public final class AlliedRoad {
    public final int id;
    public final int siteA, siteB;
    /** 路线：xs8/zs8 为放大 8 倍的坐标，h2 为放大 2 倍的表面 y；flags 的 bit0 表示桥段。 */
    final int[] xs8, zs8, h2;
    final byte[] flags;

    double builtA, builtB;          // 两端各自已铺的格数
    double carryA, carryB;
    long lastClock;

    public static final int ASPHALT = 0, SHOULDER = 1, LAMP = 2;

    AlliedRoad(int id, int siteA, int siteB, RoadPlanner.Plan plan, long clock) {
        this(id, siteA, siteB, plan.xs8(), plan.zs8(), plan.h2(), plan.flags());
        this.lastClock = clock;
    }


    private AlliedRoad(int id, int siteA, int siteB, int[] xs8, int[] zs8, int[] h2, byte[] flags) {
        this.id = id;
        this.siteA = siteA;
        this.siteB = siteB;
        this.xs8 = xs8;
        this.zs8 = zs8;
        this.h2 = h2;
        this.flags = flags;
    }

    public int length() { return xs8.length; }
    public double builtA() { return builtA; }
    public double builtB() { return builtB; }
    public long lastClock() { return lastClock; }
    /**
     * Compares the sum with >=, so counts that add up to more than the route still count as done.
     */
    public boolean done() { return builtA + builtB >= length(); }
    public double progress() { return Math.min(1, (builtA + builtB) / Math.max(1, length())); }

    /** 第 i 格是否已铺好：完工，或落在 A 端、B 端已铺的那一段里。 */
    public boolean isBuilt(int i) { return done() || i < (int) builtA || i >= length() - (int) builtB; }

    public boolean links(int a, int b) { return siteA == a && siteB == b || siteA == b && siteB == a; }
    public boolean touches(int site) { return siteA == site || siteB == site; }

    /**
     * floorDiv rounds negative coordinates down: xs8 = -3 gives -1, where plain division would
     * give 0.
     */
    public int pointX(int i) { return Math.floorDiv(xs8[i], 8); }
    public int pointZ(int i) { return Math.floorDiv(zs8[i], 8); }
    public double surfaceY(int i) { return h2[i] / 2.0; }
    public boolean bridge(int i) { return (flags[i] & 1) != 0; }

    public int bridgePoints() {
        int n = 0;
        for (byte f : flags) if ((f & 1) != 0) n++;
        return n;
    }

    /** 这条路的下一格：A 端（siteA）正数、B 端倒数；完工返回 -1。 */
    public int frontier(boolean originEnd) {
        if (done()) return -1;
        // With length 10, builtA 4 gives index 4 and builtB 4 gives index 5; both results are
        // clamped into the route.
        return originEnd ? Math.min(length() - 1, (int) builtA) : Math.max(0, length() - 1 - (int) builtB);
    }

    // ── 路面渲染几何（派生，不入档：按 (宽, 灯杆间距) 缓存）────

    /**
     * 路面格表：每个被路占住的地表格一条，{@code pos} = 该格的 {@link BlockPos} 长整型；
     * {@code meta} = 路线点索引(低24位) | 格种(bit24–25：沥青/路肩/灯杆) | bit26 半砖 |
     * bit27 桥面 | bit28 桥墩（桥面上的墩位）| bit29 墩位。
     * {@code byChunk} 把下标按所在区块分好。
     */
    public record Cells(long[] pos, int[] meta, Long2ObjectOpenHashMap<IntArrayList> byChunk) {
        public int index(int s) { return meta[s] & 0xFFFFFF; }
        public int kind(int s) { return (meta[s] >>> 24) & 3; }
        public boolean slab(int s) { return (meta[s] & (1 << 26)) != 0; }
        public boolean bridge(int s) { return (meta[s] & (1 << 27)) != 0; }
        public boolean pillar(int s) { return (meta[s] & (1 << 28)) != 0; }
        public boolean pillarSpot(int s) { return (meta[s] & (1 << 29)) != 0; }
        public int size() { return pos.length; }
    }

    private transient Cells cells;

    private transient int cellsWidth;

    private transient int cellsLamp;


    public Cells cells(int width, int lampSpacing) {
        // Any change of width or lamp spacing discards the cache, so a caller that alternates
        // between two widths rebuilds on every call.
        if (cells == null || cellsWidth != width || cellsLamp != lampSpacing) {
            cells = buildCells(width, lampSpacing);
            cellsWidth = width;
            cellsLamp = lampSpacing;
        }
        return cells;
    }

    /** 沿路线按法向铺出沥青与两侧路肩，再按灯杆间距在两侧交替放灯杆，最后算出每格的位置与标记。 */
    private Cells buildCells(int width, int lampSpacing) {
        int len = length();
        // Maps a block column, packed from block x and z with ChunkPos.asLong, to its slot in key
        // and val; each val entry holds the point index with the kind shifted to bit 24.
        Long2IntOpenHashMap index = new Long2IntOpenHashMap();
        index.defaultReturnValue(-1);
        LongArrayList key = new LongArrayList();
        IntArrayList val = new IntArrayList();
        // Width 5 gives half 2, so asphalt is sampled at nine offsets from -2 to 2 in half-block
        // steps; width 4 gives offsets from -1.5 to 1.5.
        double half = (width - 1) / 2.0;
        for (int i = 0; i < len; i++) {
            double[] nm = normal(i);
            // Samples each point and also the midpoint toward the next point, which fills columns
            // that a diagonal step would skip.
            for (int s = 0; s < 2; s++) {
                if (s == 1 && i + 1 >= len) break; // 末格没有下一格，不取中点
                double fx = (s == 0) ? xs8[i] : (xs8[i] + xs8[i + 1]) / 2.0;
                double fz = (s == 0) ? zs8[i] : (zs8[i] + zs8[i + 1]) / 2.0;
                double cx = fx / 8.0, cz = fz / 8.0;
                for (double o = -half; o <= half + 1e-9; o += 0.5)
                    claim(index, key, val, cx + o * nm[0], cz + o * nm[1], i, 0);
                // Shoulders sit at half+0.5 and half+1 on both sides, and claim lets asphalt take
                // any column that a shoulder also reaches.
                for (double o : new double[]{half + 0.5, half + 1.0}) {
                    claim(index, key, val, cx + o * nm[0], cz + o * nm[1], i, 1);
                    claim(index, key, val, cx - o * nm[0], cz - o * nm[1], i, 1);
                }
            }
        }
        // 灯杆：每隔 lampSpacing 格一根，左右交替，放在路肩外侧；若落在桥段上，
        // 在半个间距内往后找第一个非桥格，找不到就不放。

        int step = 0;
        // Lamp slots start half a spacing in and repeat every lampSpacing points, stopping before
        // the last two points: spacing 20 on length 100 gives 10, 30, 50, 70 and 90. step advances
        // for skipped slots too, so the side alternates by slot.
        for (int k = lampSpacing / 2; k < len - 2; step++, k += lampSpacing) {
            int span = k;
            // Walks forward past bridge points, going no further than k + lampSpacing/2 and never
            // beyond len - 2.
            for (int end = Math.min(len - 2, k + lampSpacing / 2); span < end && bridge(span); span++) {
            }
            if (bridge(span)) continue;
            double[] nm = normal(span);
            // half+1 is the outer shoulder offset, and its sign flips on each step so lamps
            // alternate sides.
            double off = (half + 1.0) * (step % 2 == 0 ? 1 : -1); // 交错
            long ck = ChunkPos.asLong(
                    (int) Math.floor(xs8[span] / 8.0 + off * nm[0]),
                    (int) Math.floor(zs8[span] / 8.0 + off * nm[1]));
            // A free column gets a new lamp and a shoulder column becomes a lamp, keeping its
            // point index; an asphalt column is left alone.
            int hit = index.get(ck);
            if (hit < 0) {
                index.put(ck, key.size());
                key.add(ck);
                val.add(span | (2 << 24));            // LAMP
            } else if (((val.getInt(hit) >>> 24) & 3) == 1) {
                val.set(hit, val.getInt(hit) & 0xFFFFFF | (2 << 24)); // 路肩格改为灯杆
            }
        }
        long[] pos = new long[key.size()];
        int[] meta = new int[key.size()];
        Long2ObjectOpenHashMap<IntArrayList> byChunk = new Long2ObjectOpenHashMap();
        for (int j = 0; j < key.size(); j++) {
            long k = key.getLong(j);
            int cx = ChunkPos.getX(k), cz = ChunkPos.getZ(k);
            int i = val.getInt(j) & 0xFFFFFF;
            int kind = (val.getInt(j) >>> 24) & 3;
            int h = h2[i];
            boolean slab = (h & 1) != 0;
            // y is one below the whole-block surface: h2 = 128 and h2 = 129 both give 63, and only
            // the second is flagged as a slab.
            int y = (slab ? (h - 1) / 2 : h / 2) - 1;
            int m = i | (kind << 24);
            if (slab && kind == 0) m |= 1 << 26;
            // A pillar spot is the asphalt column at the route point's own floored position, and
            // only on every sixth point.
            boolean ps = kind == 0 && i % 6 == 0 && cx == pointX(i) && cz == pointZ(i);
            if (ps) m |= 1 << 29; // pillarSpot：墩位
            if (bridge(i)) {
                m |= 1 << 27;
                if (ps) m |= 1 << 28; // pillar：桥面上的墩位
            }
            pos[j] = BlockPos.asLong(cx, y, cz);
            meta[j] = m;
            // cx and cz are block coordinates here; >> 4 floors them to chunk coordinates,
            // negative ones included.
            byChunk.computeIfAbsent(ChunkPos.asLong(cx >> 4, cz >> 4), x -> new IntArrayList()).add(j);
        }
        return new Cells(pos, meta, byChunk);
    }

    /**
     * The first claim on a column wins, except that asphalt replaces a shoulder or a lamp; between
     * two asphalt claims, the earlier point index stays.
     */
    private static void claim(Long2IntOpenHashMap idx, LongArrayList key, IntArrayList val,
            double x, double z, int s, int kind) {
        long ch = ChunkPos.asLong((int) Math.floor(x), (int) Math.floor(z));
        int at = idx.get(ch);
        if (at < 0) {
            idx.put(ch, key.size());
            key.add(ch);
            val.add(s | (kind << 24));
        } else if (kind == 0 && ((val.getInt(at) >>> 24) & 3) != 0) {
            val.set(at, s); // 沥青优先于路肩/灯杆
        }
    }

    private double[] normal(int i) {
        // Takes the neighbours on either side, clamped at the route ends, as the direction of
        // travel.
        int a = Math.max(0, i - 1), b = Math.min(length() - 1, i + 1);
        double dx = (xs8[b] - xs8[a]) / 8.0, dz = (zs8[b] - zs8[a]) / 8.0;
        double dd = Math.hypot(dx, dz);
        // Coincident neighbours give no direction, so the normal falls back to (1, 0).
        if (dd < 1e-6) return new double[]{1, 0};
        // Turns the unit direction a quarter turn: travel along +x gives the normal (0, 1).
        return new double[]{-dz / dd, dx / dd};
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.putInt("a", siteA);
        tag.putInt("b", siteB);
        tag.putIntArray("xs", xs8);
        tag.putIntArray("zs", zs8);
        tag.putIntArray("h2", h2);
        tag.putByteArray("flags", flags);
        tag.putDouble("builtA", builtA);
        tag.putDouble("builtB", builtB);
        tag.putDouble("carryA", carryA);
        tag.putDouble("carryB", carryB);
        tag.putLong("lastClock", lastClock);
        return tag;
    }

    static AlliedRoad load(CompoundTag tag) {
        AlliedRoad road = new AlliedRoad(tag.getInt("id"), tag.getInt("a"), tag.getInt("b"),
                tag.getIntArray("xs"), tag.getIntArray("zs"), tag.getIntArray("h2"), tag.getByteArray("flags"));
        road.builtA = tag.getDouble("builtA");
        road.builtB = tag.getDouble("builtB");
        road.carryA = tag.getDouble("carryA");
        road.carryB = tag.getDouble("carryB");
        road.lastClock = tag.getLong("lastClock");
        return road;
    }
}
