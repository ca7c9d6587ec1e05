package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * Saved per-level record of the organs: the living ones with their kind and the
 * tick they took root, and the ones that are withering away.
 */
public final class OrganData extends OvSavedData {
    /**
     * This is the saved-data file name. Changing it leaves existing saves unread.
     */
    private static final String ID = "overgrown_vegetation_organs";
    public static final Factory<OrganData> FACTORY =
            new Factory<>(OrganData::new, (tag, lookup) -> load(tag), null);

    /** A live organ: its shape, and the tick it took root so it matures on its own clock. */
    public record Organ(OrganKind kind, long born) {}

    /**
     * Both maps are keyed by BlockPos.asLong of the anchor.
     */
    private final Long2ObjectOpenHashMap<Organ> alive = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<OrganKind> withering = new Long2ObjectOpenHashMap<>();

    private OrganData() {}

    public static OrganData get(ServerLevel level) {
        return OvSavedData.computeIfAbsent(level.getDataStorage(), FACTORY, ID);
    }

    private static OrganData load(CompoundTag tag) {
        OrganData data = new OrganData();
        // 10 is the compound tag type. A list of any other type reads as empty.
        ListTag nodes = tag.getList("nodes", 10);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag node = nodes.getCompound(i);
            data.alive.put(node.getLong("pos"),
                    new Organ(OrganKind.byName(node.getString("kind")), node.getLong("born")));
        }
        ListTag withering = tag.getList("withering", 10);
        for (int i = 0; i < withering.size(); i++) {
            CompoundTag node = withering.getCompound(i);
            data.withering.put(node.getLong("pos"), OrganKind.byName(node.getString("kind")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag nodes = new ListTag();
        for (Long2ObjectMap.Entry<Organ> e : alive.long2ObjectEntrySet()) {
            CompoundTag node = new CompoundTag();
            node.putLong("pos", e.getLongKey());
            node.putString("kind", e.getValue().kind().getSerializedName());
            node.putLong("born", e.getValue().born());
            nodes.add(node);
        }
        tag.put("nodes", nodes);

        ListTag withering = new ListTag();
        for (Long2ObjectMap.Entry<OrganKind> e : this.withering.long2ObjectEntrySet()) {
            CompoundTag node = new CompoundTag();
            node.putLong("pos", e.getLongKey());
            node.putString("kind", e.getValue().getSerializedName());
            withering.add(node);
        }
        tag.put("withering", withering);
        return tag;
    }

    /** Records a planted organ the first time it takes root. Refuses a second planting. */
    public boolean add(BlockPos anchor, OrganKind kind, long now) {
        // A second add is refused, so the born tick is never reset.
        if (alive.containsKey(anchor.asLong())) return false;
        alive.put(anchor.asLong(), new Organ(kind, now));
        setDirty();
        // The world floor cache depends on the set of living organs, so it is dropped on every
        // change.
        OrganInfluence.forget();
        return true;
    }

    /** Moves a living organ to the withering set. False if it was not there. */
    public boolean kill(BlockPos anchor) {
        Organ organ = alive.remove(anchor.asLong());
        if (organ == null) return false;
        // Only the kind is kept for withering. The born tick is dropped.
        withering.put(anchor.asLong(), organ.kind());
        setDirty();
        OrganInfluence.forget();
        return true;
    }

    /**
     * An unknown position is a no-op and does not mark the data dirty.
     */
    public void witherDone(long posLong) {
        if (withering.remove(posLong) != null) setDirty();
    }

    public boolean has(BlockPos anchor) {
        return alive.containsKey(anchor.asLong());
    }

    public int count() {
        return alive.size();
    }

    /**
     * Returns the live map. Changes made through it are not saved until something calls setDirty,
     * and they do not drop the influence cache.
     */
    public Long2ObjectMap<Organ> nodes() {
        return alive;
    }

    /** Organs that are withering, keyed by their anchor position. */
    public Long2ObjectMap<OrganKind> withering() {
        return withering;
    }

    /** The living kind at a position, or null if no living organ stands there. */
    @Nullable
    public OrganKind kindAt(BlockPos anchor) {
        Organ organ = alive.get(anchor.asLong());
        return organ == null ? null : organ.kind();
    }

    /** Tick the living organ at a position took root, or MIN_VALUE if there is no living organ. */
    public long bornAt(BlockPos anchor) {
        Organ organ = alive.get(anchor.asLong());
        // Check has() before use. Passing MIN_VALUE to maturity overflows now - born.
        return organ == null ? Long.MIN_VALUE : organ.born();
    }

    /**
     * How far an organ has grown from young to mature, 0..1. A non-positive
     * maturity window means instantly mature.
     */
    public static double maturity(long born, long now, OrganTable.SporeGland g) {
        // With maturityTicks 24000, an age of 12000 gives 0.5. A born tick in the future gives 0.
        if (g.maturityTicks() <= 0) return 1.0;
        long age = now - born;
        if (age <= 0) return 0.0;
        return Math.min(1.0, age / (double) g.maturityTicks());
    }

    @Nullable
    public BlockPos nearest(BlockPos from) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // A linear scan over every living organ by 3D squared distance. Returns null when there
        // are none.
        for (long key : alive.keySet()) {
            BlockPos pos = BlockPos.of(key);
            double dist = pos.distSqr(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }

    public void clear() {
        // Already empty: nothing is marked dirty and the cache is kept.
        if (alive.isEmpty() && withering.isEmpty()) return;
        alive.clear();
        withering.clear();
        setDirty();
        OrganInfluence.forget();
    }

    public static OrganTable.SporeGland spec() {
        return DesignData.organs().sporeGland();
    }
}
