/*
 * Tracks, per server level, which positions ward blocks away from being changed: ash-lime bands
 * and powered stakes, both local and those reported by AbsentWards. Placement and power calls edit
 * the raw sets and raise rebuild flags. Each query first refreshes the away-stake list, then lets
 * ensure() rebuild the chunk and column indexes. It then tests stakes before bands, and may also
 * trace a segment from a thread-local source position. Charging queries wear the matched band or
 * bill the matched stake, each behind its own tick cooldown. Only bands and their directions are
 * written to disk.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static onServerStopped handler on the Forge bus, so the static cache does not
 * outlive the server that filled it.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RingWards extends OvSavedData {

    /**
     * Name under which the data is stored by the m_8895_() storage in get.
     */
    public static final String ID = "overgrown_vegetation_ring_wards";
    // Sentinel tick meaning "never hit / never paid".
    private static final long NEVER = Long.MIN_VALUE / 4;

    /**
     * Long keys of every band position, whether it has a direction or not.
     */
    final LongOpenHashSet bands = new LongOpenHashSet();
    /**
     * Band key to the byte from m_122411_, present only for banded blocks facing something other
     * than DOWN.
     */
    final Long2ByteOpenHashMap bandDirs = new Long2ByteOpenHashMap();

    // Keyed by block column (x, z); holds the min and max band Y in that column.
    private final Long2ObjectOpenHashMap<int[]> bandCols = new Long2ObjectOpenHashMap<>();
    /**
     * Chunk keys that hold any guarded band cell or column, used as a cheap pre-filter before
     * per-block lookups.
     */
    private final LongOpenHashSet bandChunks = new LongOpenHashSet();
    /**
     * Guarded cell key to owning band key, for directional bands only; ensure() sets its default
     * to Long.MIN_VALUE so a miss reads as "no band".
     */
    private final Long2LongOpenHashMap bandCells = new Long2LongOpenHashMap();
    /**
     * Set on any band change; ensure() clears it after rebuilding bandCols, bandChunks and
     * bandCells.
     */
    private boolean rebuild = true;

    /**
     * Band key to the tick it last wore, so one band wears at most once per cooldown.
     */
    private final Long2LongOpenHashMap bandLastHit = new Long2LongOpenHashMap();
    /**
     * Powered local stake key to the tick it was last paid, starting at NEVER.
     */
    private final Long2LongOpenHashMap stakes = new Long2LongOpenHashMap();
    /**
     * Chunk key to every stake whose radius reaches into that chunk; a stake appears in several
     * lists.
     */
    private final Long2ObjectOpenHashMap<List<BlockPos>> stakeChunks = new Long2ObjectOpenHashMap<>();
    private boolean rebuildStakes = true;

    /**
     * Last list from AbsentWards.guardingStakes, plus the version, check tick and expiry that
     * decide when anyStakes re-reads it.
     */
    private List<BlockPos> awayStakes = List.of();
    private int awayVersion = Integer.MIN_VALUE;
    private long awayCheckTick = Long.MIN_VALUE;
    private long awayExpiry = Long.MAX_VALUE;
    /**
     * Last paid tick for away stakes, which have no entry in stakes to hold it.
     */
    private final Long2LongOpenHashMap awayLastPaid = new Long2LongOpenHashMap();

    /**
     * Counts each charged block that actually wore a band or paid a stake; cooldown-skipped hits
     * are not counted.
     */
    public static int blockedCount;

    /**
     * Position the current change originates from; when set, check() also looks for a band crossed
     * between it and the target.
     */
    private static final ThreadLocal<BlockPos> SOURCE = new ThreadLocal<>();

    public static final Factory<RingWards> FACTORY =
            new Factory<>(RingWards::new, RingWards::load, null);

    /**
     * One instance per m_46472_() key of the level, so repeated queries skip the storage lookup.
     */
    private static final Map<ResourceKey<Level>, RingWards> CACHE = new HashMap<>();

    public static RingWards get(ServerLevel level) {
        // On a miss, asks m_8895_() for the data under ID with the factory's loader and
        // constructor, then caches the result.
        RingWards ring = CACHE.get(level.m_46472_());
        if (ring == null) {
            ring = level.m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
            CACHE.put(level.m_46472_(), ring);
        }
        return ring;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { CACHE.clear(); SOURCE.remove(); }

    static RingWards load(CompoundTag tag, HolderLookup.Provider registries) {
        RingWards ring = new RingWards();
        for (long l : tag.m_128467_("bands")) ring.bands.add(l);
        long[] dirPos = tag.m_128467_("dirPos");
        byte[] dirs = tag.m_128463_("dirs");
        // dirPos and dirs were written from the same key iteration, so index i pairs them; the
        // shorter length bounds the loop.
        for (int i = 0; i < Math.min(dirPos.length, dirs.length); i++) {
            ring.bandDirs.put(dirPos[i], dirs[i]);
        }
        return ring;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.m_128365_("bands", new LongArrayTag(bands.toLongArray()));
        tag.m_128388_("dirPos", bandDirs.keySet().toLongArray());
        byte[] dirs = new byte[bandDirs.size()];
        int i = 0;
        for (long l : bandDirs.keySet()) dirs[i++] = bandDirs.get(l);
        tag.m_128382_("dirs", dirs);
        return tag;
    }

    public static PushBackTable.Ring table() {
        return DesignData.pushBack().ring;
    }

    public static void addBand(ServerLevel level, BlockPos pos, Direction band) {
        RingWards ring = get(level);
        boolean modChanged;
        // DOWN means a plain column band, so any stored direction is dropped; remove returns the
        // default value when there was none, giving no change.
        if (band == Direction.DOWN) {
            modChanged = ring.bandDirs.remove(pos.m_121878_()) != ring.bandDirs.defaultReturnValue();
        } else {
            // put returns the previous byte, so a change is reported only when the stored
            // direction differs from the new one.
            modChanged = ring.bandDirs.put(pos.m_121878_(), (byte) band.m_122411_()) != (byte) band.m_122411_();
        }
        // The save flag and index rebuild are raised for a new position or a changed direction,
        // but not for a repeat call with the same data.
        if (ring.bands.add(pos.m_121878_()) || modChanged) {
            ring.m_77762_();
            ring.rebuild = true;
        }
    }

    public static void removeBand(ServerLevel level, BlockPos pos) {
        RingWards ring = get(level);
        ring.bandDirs.remove(pos.m_121878_());
        if (ring.bands.remove(pos.m_121878_())) {
            ring.m_77762_();
            ring.rebuild = true;
        }
        // Dropping the hit time keeps a band later placed at the same spot from inheriting an old
        // cooldown.
        ring.bandLastHit.remove(pos.m_121878_());
    }

    public static void setStakePowered(ServerLevel level, BlockPos pos, boolean powered) {
        RingWards ring = get(level);
        // Returns early when the stake is already in the wanted state, so re-powering never resets
        // its paid tick.
        if (powered ? ring.stakes.containsKey(pos.m_121878_()) : !ring.stakes.containsKey(pos.m_121878_())) return;
        if (powered) ring.stakes.put(pos.m_121878_(), NEVER);
        else ring.stakes.remove(pos.m_121878_());
        // Stake changes are not marked for saving; only the stake chunk index is rebuilt.
        ring.rebuildStakes = true;
    }

    public static void withSource(@Nullable BlockPos source, Runnable work) {
        BlockPos prev = SOURCE.get(); SOURCE.set(source);
        // The previous source is restored in finally, so nested calls and thrown work leave the
        // outer value intact.
        try { work.run(); } finally { SOURCE.set(prev); }
    }

    /**
     * Coarse test of whether a chunk could hold blocked positions. A set SOURCE with any band
     * chunk answers true, because the traced segment may cross a band in another chunk.
     */
    public static boolean mayBlockIn(ServerLevel level, net.minecraft.world.level.ChunkPos chunk) {
        RingWards ring = get(level);
        if (!ring.anyStakes(level) && ring.bands.isEmpty()) return false;
        ring.ensure();
        if (ring.stakeChunks.containsKey(chunk.m_45588_())) return true;
        if (ring.bandChunks.isEmpty()) return false;
        return SOURCE.get() != null || ring.bandChunks.contains(chunk.m_45588_());
    }

    public static boolean blocks(ServerLevel level, BlockPos pos) {
        return check(level, pos, true);
    }

    public static boolean guarded(ServerLevel level, BlockPos pos) {
        return check(level, pos, false);
    }

    public static boolean guardedFrom(ServerLevel level, @Nullable BlockPos source, BlockPos pos) {
        BlockPos prev = SOURCE.get(); SOURCE.set(source);
        try {
            return check(level, pos, false);
        } finally {
            SOURCE.set(prev);
        }
    }

    public static boolean nearAny(ServerLevel level, BlockPos pos, int range) {
        RingWards ring = get(level);
        if (!ring.anyStakes(level) && ring.bands.isEmpty()) return false;
        ring.ensure();
        PushBackTable.Ring table = table();
        for (BlockPos stake : ring.stakesNear(pos, range)) {
            double dx = stake.m_123341_() - pos.m_123341_(), dz = stake.m_123343_() - pos.m_123343_();
            // Compares horizontal distance only, against stakeRadius widened by range; for radius
            // 8 and range 2 a stake 10 blocks away still counts.
            if (dx * dx + dz * dz <= (table.stakeRadius + range) * (table.stakeRadius + range)) return true;
        }
        // Scans (2*range+1)^2 columns, 25 for range 2, and sees only column bands, not directional
        // cells.
        for (int dx = -range; dx <= range; dx++) for (int dz = -range; dz <= range; dz++) {
            if (ring.bandOnColumn(pos.m_123341_() + dx, pos.m_123343_() + dz, pos.m_123342_()) != Long.MIN_VALUE) return true;
        }
        return false;
    }

    private List<BlockPos> stakesNear(BlockPos center, int range) {
        List<BlockPos> out = new ArrayList<>();
        // The extra 16 widens the chunk search by one chunk each way beyond range.
        int reach = range + 16;
        for (int cx = (center.m_123341_() - reach) >> 4; cx <= (center.m_123341_() + reach) >> 4; cx++) {
            for (int cz = (center.m_123343_() - reach) >> 4; cz <= (center.m_123343_() + reach) >> 4; cz++) {
                List<BlockPos> list = stakeChunks.get(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz));
                // Deduplicates because a stake is listed under every chunk its radius touches.
                if (list != null) for (BlockPos s : list) if (!out.contains(s)) out.add(s);
            }
        }
        return out;
    }

    /**
     * Returns whether pos is warded; with charge set the matched stake is billed or the matched
     * band worn. Stakes win over bands, then column bands, directional cells and finally a band
     * crossed from SOURCE.
     */
    private static boolean check(ServerLevel level, BlockPos pos, boolean charge) {
        RingWards ring = get(level);
        if (!ring.anyStakes(level) && ring.bands.isEmpty()) return false;
        ring.ensure();
        BlockPos sb = ring.stakeAt(pos);
        if (sb != null) {
            if (charge) ring.payStake(level, sb);
            return true;
        }
        if (ring.bandCols.isEmpty() && ring.bandCells.isEmpty()) return false;
        long band = ring.bandOnColumn(pos.m_123341_(), pos.m_123343_(), pos.m_123342_());
        // Safe to read a miss here because ensure() has already set the default to Long.MIN_VALUE.
        if (band == Long.MIN_VALUE && !ring.bandCells.isEmpty()) band = ring.bandCells.get(pos.m_121878_());
        if (band == Long.MIN_VALUE) {
            BlockPos source = SOURCE.get();
            if (source != null) band = ring.firstBandOnSegment(source, pos);
        }
        if (band == Long.MIN_VALUE) return false;
        if (charge) ring.wearBand(level, band);
        return true;
    }

    public static boolean inStakeField(ServerLevel level, BlockPos pos) {
        RingWards ring = get(level);
        if (!ring.anyStakes(level)) return false;
        ring.ensure();
        return ring.stakeAt(pos) != null;
    }

    public static boolean stakeCoversChunk(ServerLevel level, int cx, int cz) {
        RingWards ring = get(level);
        if (!ring.anyStakes(level)) return false;
        ring.ensure();
        List<BlockPos> list = ring.stakeChunks.get(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz));
        if (list == null) return false;
        double radius = table().stakeRadius;
        // Measures from the chunk's centre block (cx*16+8) to the stake's block centre (+0.5), so
        // a stake must reach the middle of the chunk, not just its edge.
        double px = cx * 16 + 8, pz = cz * 16 + 8;
        for (BlockPos stake : list) {
            double dx = stake.m_123341_() + 0.5 - px, dz = stake.m_123343_() + 0.5 - pz;
            if (dx * dx + dz * dz <= radius * radius) return true;
        }
        return false;
    }

    public static boolean crossesBand(ServerLevel level, BlockPos from, BlockPos to) {
        RingWards ring = get(level);
        if (ring.bands.isEmpty()) return false;
        ring.ensure();
        long band = ring.firstBandOnSegment(from, to);
        if (band == Long.MIN_VALUE) return false;
        ring.wearBand(level, band);
        return true;
    }

    /**
     * Re-reads away stakes when their version changes, a stake expiry tick is reached, 20 ticks
     * pass or the clock runs backwards. The stake index is rebuilt only when the returned list
     * actually differs.
     */
    private boolean anyStakes(ServerLevel level) {
        long now = level.m_46467_();
        int version = AbsentWards.version(level);
        if (version != awayVersion || now >= awayExpiry || now - awayCheckTick >= 20 || now < awayCheckTick) {
            awayVersion = version;
            awayCheckTick = now;
            List<BlockPos> fresh = AbsentWards.guardingStakes(level);
            awayExpiry = AbsentWards.nextStakeExpiry(level);
            if (!fresh.equals(awayStakes)) { awayStakes = fresh; rebuildStakes = true; }
        }
        return !stakes.isEmpty() || !awayStakes.isEmpty();
    }

    @Nullable
    private BlockPos stakeAt(BlockPos pos) {
        if (stakeChunks.isEmpty()) return null;
        List<BlockPos> list = stakeChunks.get(net.minecraft.world.level.ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (list == null) return null;
        PushBackTable.Ring table = table();
        double r2 = table.stakeRadius * table.stakeRadius;
        for (BlockPos stake : list) {
            // The Y window is stake Y minus below to stake Y plus above; the distance test itself
            // is horizontal.
            if (pos.m_123342_() < stake.m_123342_() - table.below || pos.m_123342_() > stake.m_123342_() + table.above) continue;
            double dx = stake.m_123341_() - pos.m_123341_(), dz = stake.m_123343_() - pos.m_123343_();
            if (dx * dx + dz * dz <= r2) return stake;
        }
        return null;
    }

    /**
     * Bands in one column share a single Y range from lowest to highest band, widened by below and
     * above. A hit returns the key at the lowest band Y, so all bands in the column wear as one.
     */
    private long bandOnColumn(int x, int z, int y) {
        int[] yr = bandCols.get(ChunkPos.m_45589_(x, z));
        if (yr == null) return Long.MIN_VALUE;
        PushBackTable.Ring table = table();
        if (y < yr[0] - table.below || y > yr[1] + table.above) return Long.MIN_VALUE;
        return BlockPos.m_121882_(x, yr[0], z);
    }

    private long firstBandOnSegment(BlockPos from, BlockPos to) {
        int x0 = from.m_123341_(), z0 = from.m_123343_(), x1 = to.m_123341_(), z1 = to.m_123343_();
        int dmax = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        // Steps are counted by the larger of the X and Z deltas; a zero-length or over-256 segment
        // is never traced.
        if (dmax == 0 || dmax > 256) return Long.MIN_VALUE;
        boolean chunkHasBand = false;
        // Skips the block walk unless some chunk in the segment's bounding box holds band cells.
        for (int cx = Math.min(x0, x1) >> 4; cx <= Math.max(x0, x1) >> 4 && !chunkHasBand; cx++)
            for (int cz = Math.min(z0, z1) >> 4; cz <= Math.max(z0, z1) >> 4 && !chunkHasBand; cz++)
                chunkHasBand = bandChunks.contains(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz));
        if (!chunkHasBand) return Long.MIN_VALUE;
        int px = x0, pz = z0;
        for (int i = 1; i <= dmax; i++) {
            double t = i / (double) dmax;
            int x = (int) Math.round(x0 + (x1 - x0) * t);
            int z = (int) Math.round(z0 + (z1 - z0) * t);
            int y = (int) Math.round(from.m_123342_() + (to.m_123342_() - from.m_123342_()) * t);
            long band = bandOnColumn(x, z, y);
            if (band == Long.MIN_VALUE && !bandCells.isEmpty()) band = bandCells.get(BlockPos.m_121882_(x, y, z));
            // A diagonal step only slips past when both orthogonal neighbours are banded.
            if (band == Long.MIN_VALUE && x != px && z != pz) {
                long a = bandOnColumn(x, pz, y), b = bandOnColumn(px, z, y);
                if (a != Long.MIN_VALUE && b != Long.MIN_VALUE) band = a;
            }
            if (band != Long.MIN_VALUE) return band;
            px = x; pz = z;
        }
        return Long.MIN_VALUE;
    }

    private void wearBand(ServerLevel level, long band) {
        long now = level.m_46467_();
        long last = bandLastHit.getOrDefault(band, NEVER);
        // NEVER is Long.MIN_VALUE/4 so now - NEVER cannot overflow. Example: with a 3 second
        // cooldown (60 ticks), a hit at tick 100 blocks wear until tick 160.
        if (now - last < table().bandHitCooldownSeconds * 20L) return;
        bandLastHit.put(band, now);
        blockedCount++;
        BlockPos bpos = BlockPos.m_122022_(band);
        // The block is worn only while m_46749_ holds for it; the cooldown and count are still
        // updated otherwise.
        if (level.m_46749_(bpos)) {
            AshLimeBandBlock.wear(level, bpos);
        }
    }

    private void payStake(ServerLevel level, BlockPos pos) {
        long now = level.m_46467_();
        boolean loaded = stakes.containsKey(pos.m_121878_());
        // Local stakes keep their paid tick in stakes; away stakes use awayLastPaid.
        long last = loaded ? stakes.get(pos.m_121878_()) : awayLastPaid.getOrDefault(pos.m_121878_(), NEVER);
        if (now - last < 20L) return;
        if (loaded) stakes.put(pos.m_121878_(), now);
        else awayLastPaid.put(pos.m_121878_(), now);
        blockedCount++;
        // A loaded LeyStakeBlockEntity pays directly; otherwise the cost goes through
        // AbsentWards.payAway.
        if (level.m_46749_(pos) && level.m_7702_(pos) instanceof LeyStakeBlockEntity stake) {
            stake.pay(table().stakeFePerBlock);
        } else {
            AbsentWards.payAway(level, pos, table().stakeFePerBlock);
        }
    }

    private void ensure() {
        if (rebuild) {
            rebuild = false;
            bandCols.clear(); bandChunks.clear(); bandCells.clear(); bandCells.defaultReturnValue(Long.MIN_VALUE);
            for (long l : bands) {
                int x = BlockPos.m_121983_(l), y = BlockPos.m_122008_(l), z = BlockPos.m_122015_(l);
                if (bandDirs.containsKey(l)) {
                    // Directional bands guard the 3x3x3 cube in front of them.
                    Direction facing = Direction.m_122376_(bandDirs.get(l));
                    int fx = x + facing.m_122429_(), fy = y + facing.m_122430_(), fz = z + facing.m_122431_();
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dy = -1; dy <= 1; dy++)
                            for (int dz = -1; dz <= 1; dz++) {
                                bandCells.put(BlockPos.m_121882_(fx + dx, fy + dy, fz + dz), l);
                                bandChunks.add(ChunkPos.m_45589_((fx + dx) >> 4, (fz + dz) >> 4));
                            }
                    bandCells.put(l, l);
                } else {
                    // Column entries start at MAX/MIN so the first band sets both ends of the
                    // range.
                    int[] yr = bandCols.computeIfAbsent(ChunkPos.m_45589_(x, z), k -> new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE});
                    yr[0] = Math.min(yr[0], y); yr[1] = Math.max(yr[1], y);
                    bandChunks.add(ChunkPos.m_45589_(x >> 4, z >> 4));
                }
            }
        }
        if (rebuildStakes) {
            rebuildStakes = false;
            stakeChunks.clear();
            // Example: radius 20 for a stake at x=5 spans (5-20)>>4 = -1 to (5+20)>>4 = 1, three
            // chunk columns.
            int range = (int) Math.ceil(table().stakeRadius);
            // Local and away stakes merge through a set, so a stake in both lists is indexed once.
            LongOpenHashSet stakePositions = new LongOpenHashSet(stakes.keySet());
            for (BlockPos s : awayStakes) stakePositions.add(s.m_121878_());
            for (long o : stakePositions) {
                BlockPos center = BlockPos.m_122022_(o);
                for (int cx = (center.m_123341_() - range) >> 4; cx <= (center.m_123341_() + range) >> 4; cx++)
                    for (int cz = (center.m_123343_() - range) >> 4; cz <= (center.m_123343_() + range) >> 4; cz++)
                        stakeChunks.computeIfAbsent(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz),
                                k -> new ArrayList<>()).add(center);
            }
        }
    }


    /**
     * Clears bands, stakes, hit times and away-stake state, forces both index rebuilds and marks
     * the data for saving; bandDirs is left as is.
     */
    public static void clearForTests(ServerLevel level) {
        RingWards r = get(level);
        r.bands.clear(); r.stakes.clear(); r.bandLastHit.clear();
        r.awayStakes = List.of(); r.awayVersion = Integer.MIN_VALUE; r.awayLastPaid.clear();
        r.rebuild = true; r.rebuildStakes = true; r.m_77762_();
    }

    public static void resetCooldownForTests(ServerLevel level) {
        RingWards r = get(level); r.bandLastHit.clear();
        // Resetting every paid tick to NEVER lets the next charge on any local stake pay at once.
        r.stakes.replaceAll((k, v) -> NEVER); r.awayLastPaid.clear();
    }
}
