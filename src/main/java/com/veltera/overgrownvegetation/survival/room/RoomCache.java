/*
 * Caches room-search results per dimension, keyed by every cell the search covered, so any
 * position inside a known room reuses one shared entry. scanAt resolves a start cell through
 * RoomFinder and short-circuits open sky. It then serves a valid entry, or spends a per-tick
 * search slot to run RoomFinder.scan and stores the result under each of its cells. onBlockChanged
 * drops entries touching a changed cell or its six neighbours when the AirCells byte changes, and
 * forget removes only the keys still pointing at that entry. Static counters track hits, scans,
 * time, refusals and invalidations; clear resets all of it.
 */
package com.veltera.overgrownvegetation.survival.room;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.RoomSpec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 部屋探索の結果を、その部屋に含まれるセルごとに覚えておく場所。
 *
 * <p>答えは TTL が切れるか、分類の変わるブロック変化が隣で起きると捨てる。
 * ティックあたりの探索回数には上限がある。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoomCache {

    /**
     * One Entry object is shared by every cell of a scan, so identity comparison in forget tells
     * whether a key still belongs to it.
     */
    private record Entry(RoomScan scan, long expires) {
    }

    private static final class Dim {
        final Long2ObjectOpenHashMap<Entry> byCell = new Long2ObjectOpenHashMap<>();
        /** 探索数を数えている game time。 */
        long tick = Long.MIN_VALUE;
        /**
         * Reset to 0 the first time scanAt sees a new game time for this dimension.
         */
        int searchesThisTick;
    }

    /**
     * One Dim per dimension key, created lazily in scanAt and dropped wholesale by clear.
     */
    private static final Map<ResourceKey<Level>, Dim> DIMS = new HashMap<>();

    /**
     * These counters only ever grow here; clear() zeroes them.
     */
    public static long hits;
    public static long scans;
    public static long scanNanos;
    public static long refused;
    public static long invalidated;
    /** テスト専用: ティックあたりの探索上限を外す。 */
    public static boolean unlimitedForTests;

    private RoomCache() {
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }

    /** キャッシュと統計を消す。 */
    public static void clear() {
        DIMS.clear();
        hits = 0;
        scans = 0;
        scanNanos = 0;
        refused = 0;
        invalidated = 0;
    }

    public static int cachedCells(ServerLevel level) {
        Dim dim = DIMS.get(level.m_46472_());
        return dim == null ? 0 : dim.byCell.size();
    }

    /** 部屋のときだけ探索結果を返す。 */
    public static RoomScan roomAt(ServerLevel level, BlockPos pos) {
        RoomScan scan = scanAt(level, pos);
        return scan != null && scan.isRoom() ? scan : null;
    }

    /** 開いた空も含めて探索結果を返す。null は対象外。 */
    public static RoomScan scanAt(ServerLevel level, BlockPos pos) {
        return scanAt(level, pos, false);
    }

    /**
     * {@code force}: このティックの探索上限を使い切っていても探索する。
     */
    public static RoomScan scanAt(ServerLevel level, BlockPos pos, boolean force) {
        // When rooms are disabled, every lookup returns null before touching the world.
        RoomSpec spec = DesignData.sporeField().room();
        if (!spec.enabled()) {
            return null;
        }
        LevelWorld world = new LevelWorld(level);
        BlockPos start = RoomFinder.start(world, pos);
        if (start == null) {
            return null;
        }
        if (world.openSky(start.m_123341_(), start.m_123342_(), start.m_123343_())) {
            // 空が見えるなら探索せず開いた扱い
            return RoomScan.simple(RoomScan.Status.OPEN, start);
        }

        Dim dim = DIMS.computeIfAbsent(level.m_46472_(), d -> new Dim());
        long now = level.m_46467_();
        long key = start.m_121878_();
        Entry entry = dim.byCell.get(key);
        // The lower bound rejects entries stamped further ahead than the longest TTL allows, as
        // when game time is earlier than when the entry was made; with both TTLs 200 and expires
        // 1200, the entry is valid for now 1000 to 1199.
        if (entry != null && now < entry.expires
                && now >= entry.expires - Math.max(spec.roomTtlTicks(), spec.openTtlTicks())) {
            hits++;
            return entry.scan;
        }

        // The budget is counted against game time, so it resets on the first search of each new
        // tick.
        if (dim.tick != now) {
            dim.tick = now;
            dim.searchesThisTick = 0;
        }
        if (dim.searchesThisTick >= spec.maxSearchesPerTick() && !unlimitedForTests && !force) {
            // 上限に達した: 古い答え（なければ null）で済ます
            refused++;
            // A refused search still returns the old entry even if it has expired.
            return entry != null ? entry.scan : null;
        }
        if (entry != null) {
            // The old entry is removed from all its cells before rescanning, so no cell is left
            // pointing at it.
            forget(dim, entry);
        }
        dim.searchesThisTick++;

        long t0 = System.nanoTime();
        RoomScan scan = RoomFinder.scan(world, start, spec, false);
        scanNanos += System.nanoTime() - t0;
        scans++;
        if (scan.status() == RoomScan.Status.UNLOADED || scan.cells().isEmpty()) {
            // 未ロードに当たった結果や空の結果は覚えない
            return scan;
        }
        // Over the cap, the whole dimension map is cleared rather than evicted selectively; with
        // cap 10000, 9000 cached and a 2000-cell scan, everything goes first.
        if (dim.byCell.size() + scan.cells().size() > spec.maxCachedCells()) {
            dim.byCell.clear();
        }
        // OPEN results live for openTtlTicks and all other statuses for roomTtlTicks, and the one
        // Entry instance is stored under each cell.
        Entry fresh = new Entry(scan, now
                + (scan.status() == RoomScan.Status.OPEN ? spec.openTtlTicks() : spec.roomTtlTicks()));
        LongIterator it = scan.cells().iterator();
        while (it.hasNext()) {
            dim.byCell.put(it.nextLong(), fresh);
        }
        return scan;
    }

    /** キャッシュを使わず常に全探索する。 */
    public static RoomScan scanFull(ServerLevel level, BlockPos pos) {
        // Skips the enabled check, the open-sky shortcut, the tick budget and the cache, and
        // passes true to RoomFinder.scan where scanAt passes false.
        LevelWorld world = new LevelWorld(level);
        BlockPos start = RoomFinder.start(world, pos);
        if (start == null) {
            // A missing start cell is reported as a SOLID scan at pos instead of null.
            return RoomScan.simple(RoomScan.Status.SOLID, pos);
        }
        return RoomFinder.scan(world, start, DesignData.sporeField().room(), true);
    }

    /** 分類が変わったら、そのセルと 6 方向の隣を含む答えを捨てる。 */
    public static void onBlockChanged(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        // An empty DIMS means nothing is cached anywhere, so the classification lookups are
        // skipped.
        if (DIMS.isEmpty() || oldState == newState) {
            return;
        }
        // Comparing AirCells bytes means swaps between states of the same class never invalidate.
        if (AirCells.of(oldState) == AirCells.of(newState)) {
            // 分類が変わらなければ部屋の形も変わらない
            return;
        }
        Dim dim = DIMS.get(level.m_46472_());
        if (dim == null || dim.byCell.isEmpty()) {
            return;
        }
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        // The changed cell plus its six face neighbours are dropped, since a room next to pos may
        // have its boundary there.
        drop(dim, BlockPos.m_121882_(x, y, z));
        drop(dim, BlockPos.m_121882_(x + 1, y, z));
        drop(dim, BlockPos.m_121882_(x - 1, y, z));
        drop(dim, BlockPos.m_121882_(x, y + 1, z));
        drop(dim, BlockPos.m_121882_(x, y - 1, z));
        drop(dim, BlockPos.m_121882_(x, y, z + 1));
        drop(dim, BlockPos.m_121882_(x, y, z - 1));
    }

    private static void drop(Dim dim, long key) {
        Entry entry = dim.byCell.get(key);
        if (entry != null) {
            forget(dim, entry);
        }
    }

    private static void forget(Dim dim, Entry entry) {
        // Counts one invalidation per entry, then removes only keys still mapped to this exact
        // entry, leaving keys a newer scan has overwritten.
        invalidated++;
        LongIterator it = entry.scan.cells().iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            if (dim.byCell.get(key) == entry) {
                dim.byCell.remove(key);
            }
        }
    }

    /** 1 探索内のチャンク参照キャッシュつきの読み口。 */
    static final class LevelWorld implements RoomFinder.World {
        private final ServerLevel level;
        private final int minY;
        private final int maxY;
        /**
         * A one-entry chunk memo: consecutive reads in the same chunk column skip the chunk-source
         * lookup, and a null result is remembered too.
         */
        private long lastKey = Long.MIN_VALUE;
        private LevelChunk last;

        LevelWorld(ServerLevel level) {
            this.level = level;
            this.minY = level.m_141937_();
            this.maxY = level.m_151558_();
        }

        private LevelChunk chunk(int x, int z) {
            int cx = x >> 4;
            int cz = z >> 4;
            // Chunk x goes in the high 32 bits and chunk z in the low 32, masked so a negative z
            // cannot set the high bits; cx 1 and cz -1 give 0x00000001FFFFFFFF.
            long key = (long) cx << 32 | (long) cz & 0xFFFFFFFFL;
            if (key != lastKey) {
                lastKey = key;
                last = level.m_7726_().m_7131_(cx, cz);
            }
            return last;
        }

        @Override
        public byte cell(int x, int y, int z) {
            // At or above maxY counts as outside and below minY as a full natural wall, both
            // decided before any chunk access.
            if (y >= maxY) {
                return AirCells.OUTSIDE;
            }
            if (y < minY) {
                // 世界の底より下は壁扱い
                return AirCells.SOLID | AirCells.NATURAL | AirCells.COLLIDES;
            }
            LevelChunk chunk = chunk(x, z);
            if (chunk == null) {
                return AirCells.UNLOADED;
            }
            // The byte comes from the AirCells memo for the state at this position.
            return AirCells.of(chunk.m_8055_(new BlockPos(x, y, z)));
        }

        @Override
        public boolean openSky(int x, int y, int z) {
            if (y >= maxY) {
                return true;
            }
            LevelChunk chunk = chunk(x, z);
            if (chunk == null) {
                // 未ロードは空なしとする
                return false;
            }
            int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
            // Open sky needs y strictly above the heightmap value; with top 64, y 65 and up is
            // open but 64 is not.
            return y >= top + 1;
        }
    }
}
