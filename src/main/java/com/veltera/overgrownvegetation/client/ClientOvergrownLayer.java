/*
 * Mirrors two kinds of server-sent chunk data on the client and decides which render sections must
 * be rebuilt when either changes. Overgrown-layer payloads update a per-chunk set of packed cell
 * positions. coveredCells turns that set into per-section bitsets, cached in a weak map keyed by
 * the set; updateSnapshot extends the cache after additions, and the cache is rebuilt when its
 * recorded size no longer matches. Cover-creep payloads record each growing cell's start tick, and
 * the tick handler re-checks stages every tenth counted tick. Logging out drops all snapshots and
 * growth tracking.
 */
package com.veltera.overgrownvegetation.client;

import com.google.common.collect.MapMaker;
import com.veltera.overgrownvegetation.corruption.CoverCreep;
import com.veltera.overgrownvegetation.corruption.CoverCreepData;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.CoverTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.CoverCreepPayload;
import com.veltera.overgrownvegetation.network.OvergrownLayerPayload;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongIterators;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Client cache of overgrown-layer cells and cover-creep growth stages. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class ClientOvergrownLayer {

    /**
     * Guava weak keys compare by identity, so each snapshot belongs to one exact cell-set instance
     * and disappears once that set is no longer reachable.
     */
    private static final Map<LongOpenHashSet, Snapshot> SNAPSHOTS = new MapMaker().weakKeys().makeMap();

    private ClientOvergrownLayer() {
    }

    public static void accept(OvergrownLayerPayload payload) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Payloads for chunks this check rejects are dropped, not stored.
        if (!level.m_7232_(payload.chunk().f_45578_, payload.chunk().f_45579_)) {
            return;
        }
        var chunk = level.m_6325_(payload.chunk().f_45578_, payload.chunk().f_45579_);
        LongOpenHashSet existing = OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
        // Removal clears bits, which Snapshot.add cannot do, so the cached snapshot is discarded
        // and rebuilt on the next coveredCells call.
        if (payload.remove()) {
            if (existing == null) {
                return;
            }
            for (long packed : payload.positions()) {
                existing.remove(packed);
            }
            SNAPSHOTS.remove(existing);
            markSectionsDirty(level, payload);
            return;
        }

        // Both values are taken before OvergrownLayerData.accept changes the set: the size lets
        // updateSnapshot detect drift, and the old cells of a replace still need their neighbours
        // re-meshed afterwards.
        int before = existing == null ? 0 : existing.size();
        long[] old = payload.replace() && existing != null ? existing.toLongArray() : null;
        OvergrownLayerData.accept(chunk, payload.positions(), payload.replace());
        // Passes the pre-existing instance; when there was none, no snapshot can exist for the set
        // yet.
        updateSnapshot(existing, before, payload);
        if (payload.replace()) {
            // A replace can drop cells anywhere in the chunk, so every section of it is rebuilt,
            // and the neighbour marking below skips this already fully dirty chunk.
            for (int y = level.m_151560_(); y < level.m_151561_(); y++) {
                Minecraft.m_91087_().f_91060_.m_109770_(payload.chunk().f_45578_, y, payload.chunk().f_45579_);
            }
            markCreepNeighborsDirty(level, payload.positions(), payload.chunk());
            if (old != null) {
                markCreepNeighborsDirty(level, old, payload.chunk());
            }
        } else {
            markSectionsDirty(level, payload);
        }
    }

    private static void markSectionsDirty(ClientLevel level, OvergrownLayerPayload payload) {
        // One flag per section index, so each section is rebuilt once however many positions fall
        // in it; indices outside the array are ignored.
        boolean[] dirty = new boolean[level.m_151559_()];
        for (long packed : payload.positions()) {
            int sectionY = level.m_151566_(SectionPos.m_123171_(BlockPos.m_122008_(packed)));
            if (sectionY >= 0 && sectionY < dirty.length) {
                dirty[sectionY] = true;
            }
        }
        for (int y = level.m_151560_(); y < level.m_151561_(); y++) {
            if (dirty[level.m_151566_(y)]) {
                Minecraft.m_91087_().f_91060_.m_109770_(payload.chunk().f_45578_, y, payload.chunk().f_45579_);
            }
        }
        // Passes null so neighbours inside this chunk are marked too, since only the sections
        // holding the cells themselves were flagged above.
        markCreepNeighborsDirty(level, payload.positions(), null);
    }

    /**
     * Packed position of each cell still growing, mapped to the tick its creep started.
     */
    private static final Long2LongOpenHashMap GROWING = new Long2LongOpenHashMap();
    /**
     * Stage each growing cell was last re-meshed for, compared against in onClientTick.
     */
    private static final Long2IntOpenHashMap SHOWN_STAGE = new Long2IntOpenHashMap();
    /**
     * Incremented only on ticks when GROWING has entries, because of the short-circuit in
     * onClientTick.
     */
    private static int creepTick;

    /**
     * Applies a server creep delta: records / forgets growth cells for growth-state queries and re-meshes only
     * the affected render sections.
     */
    public static void acceptCreep(CoverCreepPayload payload) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !level.m_7232_(payload.chunk().f_45578_, payload.chunk().f_45579_)) {
            return;
        }
        CoverCreepData.accept(level.m_6325_(payload.chunk().f_45578_, payload.chunk().f_45579_), payload);
        CoverTable table = DesignData.cover();
        LongOpenHashSet dirty = new LongOpenHashSet();
        // Positions and values are parallel arrays; a position without a matching value still gets
        // its section rebuilt but is not tracked.
        for (int i = 0; i < payload.positions().length; i++) {
            long packed = payload.positions()[i];
            if (payload.remove()) {
                GROWING.remove(packed);
                SHOWN_STAGE.remove(packed);
            } else if (i < payload.values().length) {
                long start = CoverCreepData.startTick(payload.values()[i]);
                int stage = CoverCreep.stage(level.m_46467_() - start, table);
                // Cells already at stage 8 or above are not tracked, since the tick handler would
                // drop them anyway.
                if (stage < 8) {
                    GROWING.put(packed, start);
                    SHOWN_STAGE.put(packed, stage);
                }
            }
            // Each cell's own section is rebuilt whether it was added, removed or left untracked;
            // the set keeps each section once.
            addSection(dirty, null, BlockPos.m_121983_(packed), BlockPos.m_122008_(packed), BlockPos.m_122015_(packed));
        }
        dirty(level, dirty);
    }

    /** Clears the client creep data of a chunk when it loads. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ClientLevel) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // Empties any creep map already attached to the chunk as it loads on the client, so only
        // creep data received after the load remains.
        OvAttach.getExistingData(chunk, ModAttachments.COVER_CREEP.get()).ifPresent(Map::clear);
    }

    private static void dirty(ClientLevel level, LongOpenHashSet sections) {
        for (var it = sections.iterator(); it.hasNext(); ) {
            long key = it.next();
            int y = SectionPos.m_123225_(key);
            // Skips sections outside the level's section range, which the y + 1 offset in
            // markCreepNeighborsDirty can reach at the top.
            if (y >= level.m_151560_() && y < level.m_151561_()) {
                Minecraft.m_91087_().f_91060_.m_109770_(
                        SectionPos.m_123213_(key), y, SectionPos.m_123230_(key));
            }
        }
    }

    /**
     * Marks the render sections of each cell's upper and side neighbors dirty, skipping sections that lie in
     * {@code ownChunk}.
     */
    private static void markCreepNeighborsDirty(ClientLevel level, long[] packed, @Nullable ChunkPos ownChunk) {
        // Collects only the section above and the four horizontal neighbours of each cell; the set
        // keeps each section once.
        LongOpenHashSet dirty = new LongOpenHashSet();
        for (long pos : packed) {
            int x = BlockPos.m_121983_(pos);
            int y = BlockPos.m_122008_(pos);
            int z = BlockPos.m_122015_(pos);
            addSection(dirty, ownChunk, x, y + 1, z);
            addSection(dirty, ownChunk, x + 1, y, z);
            addSection(dirty, ownChunk, x - 1, y, z);
            addSection(dirty, ownChunk, x, y, z + 1);
            addSection(dirty, ownChunk, x, y, z - 1);
        }
        dirty(level, dirty);
    }

    private static void addSection(LongOpenHashSet dirty, @Nullable ChunkPos ownChunk, int x, int y, int z) {
        int sectionX = SectionPos.m_123171_(x);
        int sectionZ = SectionPos.m_123171_(z);
        // Sections in ownChunk are skipped because the caller has already rebuilt that whole
        // chunk.
        if (ownChunk != null && sectionX == ownChunk.f_45578_ && sectionZ == ownChunk.f_45579_) {
            return;
        }
        dirty.add(SectionPos.m_123209_(sectionX, SectionPos.m_123171_(y), sectionZ));
    }

    /** Re-dirties sections while creep crosses visual stages. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The pre-increment runs only when GROWING has entries, so the scan happens on every tenth
        // tick counted while something grows.
        if (GROWING.isEmpty() || ++creepTick % 10 != 0) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        CoverTable table = DesignData.cover();
        LongOpenHashSet dirty = new LongOpenHashSet();
        // Uses the fast iterator's own remove, so finished cells can be dropped during iteration.
        for (var it = GROWING.long2LongEntrySet().fastIterator(); it.hasNext(); ) {
            var entry = it.next();
            long packed = entry.getLongKey();
            int stage = CoverCreep.stage(level.m_46467_() - entry.getLongValue(), table);
            // A cell's section is re-meshed only when its stage differs from the one last shown,
            // so a new stage can appear up to ten counted ticks late.
            if (stage != SHOWN_STAGE.get(packed)) {
                SHOWN_STAGE.put(packed, stage);
                addSection(dirty, null, BlockPos.m_121983_(packed), BlockPos.m_122008_(packed), BlockPos.m_122015_(packed));
            }
            if (stage >= 8) {
                it.remove(); // fully grown, no longer tracked
                SHOWN_STAGE.remove(packed);
            }
        }
        dirty(level, dirty);
    }

    /** Bitset of covered cells in render section {@code sectionY}, or null when none. */
    @Nullable
    public static long[] coveredCells(LevelChunk chunk, int sectionY) {
        LongOpenHashSet cells = OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        // The size comparison is the only staleness test: a set changed without passing through
        // updateSnapshot is rebuilt only if its size moved.
        Snapshot snapshot = SNAPSHOTS.get(cells);
        if (snapshot == null || snapshot.size != cells.size()) {
            snapshot = new Snapshot();
            snapshot.add(chunk.m_7697_(), cells.iterator());
            snapshot.size = cells.size();
            SNAPSHOTS.put(cells, snapshot);
        }
        // Null for sections with no covered cells, since only touched sections get an array; each
        // array holds 64 longs, or 4096 bits.
        return snapshot.sections.get(sectionY);
    }

    /**
     * Keeps an existing snapshot in step with an additive payload. On a replace, or when the
     * snapshot size differs from the size before this payload, the new bits alone would not
     * describe the set, so the snapshot is dropped. For example, with before 10 and a matching
     * snapshot, adding 3 new cells sets their bits and records size 13.
     */
    private static void updateSnapshot(@Nullable LongOpenHashSet cells, int before, OvergrownLayerPayload payload) {
        if (cells == null) {
            return;
        }
        Snapshot snapshot = SNAPSHOTS.get(cells);
        if (snapshot == null) {
            return;
        }
        if (payload.replace() || snapshot.size != before) {
            SNAPSHOTS.remove(cells);
            return;
        }
        snapshot.add(payload.chunk(), LongIterators.wrap(payload.positions()));
        snapshot.size = cells.size();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SNAPSHOTS.clear();
        GROWING.clear();
        SHOWN_STAGE.clear();
    }

    private static final class Snapshot {
        final Int2ObjectOpenHashMap<long[]> sections = new Int2ObjectOpenHashMap<>();
        int size;

        /**
         * Copy-on-write per section: the first time a call touches a section, its array is cloned
         * and swapped in, so arrays already returned by coveredCells are not changed under their
         * holders.
         */
        void add(ChunkPos chunk, LongIterator positions) {
            Int2ObjectOpenHashMap<long[]> grown = new Int2ObjectOpenHashMap<>();
            while (positions.hasNext()) {
                long packed = positions.nextLong();
                int x = BlockPos.m_121983_(packed);
                int y = BlockPos.m_122008_(packed);
                int z = BlockPos.m_122015_(packed);
                // Positions whose section column is not this chunk are ignored.
                if (SectionPos.m_123171_(x) != chunk.f_45578_ || SectionPos.m_123171_(z) != chunk.f_45579_) {
                    continue;
                }
                int sectionY = SectionPos.m_123171_(y);
                long[] bits = grown.get(sectionY);
                if (bits == null) {
                    long[] old = sections.get(sectionY);
                    bits = old == null ? new long[64] : old.clone();
                    grown.put(sectionY, bits);
                    sections.put(sectionY, bits);
                }
                // Packs the values for y, z and x with y highest; for y 1, z 2 and x 3 the index
                // is 256 + 32 + 3 = 291, which sets bit 35 of word 4.
                int index = (SectionPos.m_123207_(y) << 8) | (SectionPos.m_123207_(z) << 4) | SectionPos.m_123207_(x);
                bits[index >> 6] |= 1L << (index & 63);
            }
        }
    }
}
