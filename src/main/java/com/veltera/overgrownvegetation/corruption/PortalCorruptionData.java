/*
 * Keeps the portal corruption state for the whole server as one saved-data object. The state has
 * four parts. The first is a set of infected positions, each tied to its dimension. The second is
 * a one-time record of the first time the End was reached. The third is the chunk keys of End
 * islands already handled, and the fourth is a flat list of position pairs. load rebuilds every
 * field from the same tag keys that save writes. The mutators call m_77762_ after changing state,
 * and callers reach the single instance through get(server).
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class PortalCorruptionData extends OvSavedData {
    private static final String ID = "overgrown_vegetation_portal_corruption";

    /**
     * The constructor yields empty data, and the loader ignores the holder provider and passes
     * straight to load.
     */
    public static final Factory<PortalCorruptionData> FACTORY = new Factory<>(
            PortalCorruptionData::new, (tag, provider) -> load(tag), null);

    /**
     * A linked set, so save writes infected positions in the order they were marked and duplicates
     * are rejected by GlobalPos equality.
     */
    private final Set<GlobalPos> infected = new LinkedHashSet<>();

    /**
     * The four end-reach fields are written together once, by markEndReached, and reset only by
     * clear.
     */
    private boolean endReached;
    private long endReachedGameTime;
    private boolean dragonKilledBeforeEnd;
    @Nullable
    private GlobalPos endReachedFrom;

    private final LongOpenHashSet endIslandDone = new LongOpenHashSet();
    /**
     * Stored flat: entries i and i+1 at each even i form one pair of packed BlockPos longs, so the
     * size is always even.
     */
    private final LongArrayList pairs = new LongArrayList();

    private PortalCorruptionData() {
    }

    private static PortalCorruptionData load(CompoundTag tag) {
        PortalCorruptionData data = new PortalCorruptionData();
        // Tag type 10 reads the list as compounds; an entry whose dimension fails to parse is
        // skipped, not stored.
        ListTag list = tag.m_128437_("infected", 10);
        for (int i = 0; i < list.size(); i++) {
            GlobalPos gp = readPos(list.m_128728_(i));
            if (gp != null) data.infected.add(gp);
        }
        data.endReached = tag.m_128471_("endReached");
        data.endReachedGameTime = tag.m_128454_("endReachedGameTime");
        data.dragonKilledBeforeEnd = tag.m_128471_("dragonKilledBeforeEnd");
        // Present only as a compound; when absent it stays null, matching save, which leaves the
        // key out when the field is null.
        data.endReachedFrom = tag.m_128425_("endReachedFrom", 10)
                ? readPos(tag.m_128469_("endReachedFrom")) : null;
        for (long chunk : tag.m_128467_("endIslandDone")) {
            data.endIslandDone.add(chunk);
        }
        for (long packed : tag.m_128467_("portalPairs")) {
            data.pairs.add(packed);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (GlobalPos gp : infected) {
            list.add(writePos(gp));
        }
        tag.m_128365_("infected", list);

        tag.m_128379_("endReached", endReached);
        tag.m_128356_("endReachedGameTime", endReachedGameTime);
        tag.m_128379_("dragonKilledBeforeEnd", dragonKilledBeforeEnd);
        if (endReachedFrom != null) {
            tag.m_128365_("endReachedFrom", writePos(endReachedFrom));
        }

        tag.m_128388_("endIslandDone", endIslandDone.toLongArray());
        tag.m_128388_("portalPairs", pairs.toLongArray());
        return tag;
    }

    /**
     * Stores the dimension id as a string under "dim" and the block position packed into one long
     * under "pos".
     */
    private static CompoundTag writePos(GlobalPos gp) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dim", gp.m_122640_().m_135782_().toString());
        tag.m_128356_("pos", gp.m_122646_().m_121878_());
        return tag;
    }

    @Nullable
    private static GlobalPos readPos(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("dim"));
        // An unparseable dimension string drops the entry; a well-formed id is not checked against
        // existing dimensions.
        if (id == null) return null;
        ResourceKey<Level> level = ResourceKey.m_135785_(Registries.f_256858_, id);
        return GlobalPos.m_122643_(level, BlockPos.m_122022_(tag.m_128454_("pos")));
    }

    /**
     * Always stored in the data storage of the level from m_129783_, so every dimension shares
     * this one instance under ID.
     */
    public static PortalCorruptionData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public boolean isInfected(GlobalPos pos) {
        return infected.contains(pos);
    }

    /**
     * Returns true only when the position was new; a repeat mark neither changes state nor calls
     * m_77762_.
     */
    boolean markInfected(GlobalPos pos) {
        if (infected.add(pos)) {
            m_77762_();
            return true;
        }
        return false;
    }

    /**
     * Duplicates are found by a linear scan over even offsets, and the order inside a pair
     * matters. With pairs [p1,p2], addPair(p1,p2) returns false, while addPair(p2,p1) appends to
     * give [p1,p2,p2,p1].
     */
    public boolean addPair(BlockPos a, BlockPos b) {
        long first = a.m_121878_();
        long second = b.m_121878_();
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            if (pairs.getLong(i) == first && pairs.getLong(i + 1) == second) {
                return false;
            }
        }
        pairs.add(first);
        pairs.add(second);
        m_77762_();
        return true;
    }

    /**
     * Returns a fresh array, so edits by the caller do not reach the stored list.
     */
    public long[] pairs() {
        return pairs.toLongArray();
    }

    public void clearPairsForTests() {
        pairs.clear();
        m_77762_();
    }

    /**
     * A read-only view of the live set, so later marks show through it.
     */
    public Set<GlobalPos> infected() {
        return Collections.unmodifiableSet(infected);
    }

    public boolean endReached() {
        return endReached;
    }

    public long endReachedGameTime() {
        return endReachedGameTime;
    }

    public boolean dragonKilledBeforeEnd() {
        return dragonKilledBeforeEnd;
    }

    @Nullable
    public GlobalPos endReachedFrom() {
        return endReachedFrom;
    }

    /**
     * Only the first call records anything; later calls are ignored, whatever their arguments,
     * until clear resets endReached.
     */
    void markEndReached(long gameTime, boolean dragonWasKilled, GlobalPos from) {
        if (endReached) return;
        endReached = true;
        endReachedGameTime = gameTime;
        dragonKilledBeforeEnd = dragonWasKilled;
        endReachedFrom = from;
        m_77762_();
    }

    public boolean isEndIslandDone(long chunkLong) {
        return endIslandDone.contains(chunkLong);
    }

    /**
     * m_77762_ is called only when the chunk key was not already present.
     */
    void markEndIslandDone(long chunkLong) {
        if (endIslandDone.add(chunkLong)) {
            m_77762_();
        }
    }

    public int endIslandDoneCount() {
        return endIslandDone.size();
    }

    /**
     * Resets the infected set, the end-reach record and the island keys, but leaves pairs
     * untouched; only clearPairsForTests empties them.
     */
    void clear() {
        infected.clear();
        endReached = false;
        endReachedGameTime = 0L;
        dragonKilledBeforeEnd = false;
        endReachedFrom = null;
        endIslandDone.clear();
        m_77762_();
    }
}
