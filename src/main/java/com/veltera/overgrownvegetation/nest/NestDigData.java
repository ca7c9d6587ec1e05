/*
 * Persists at most one in-progress nest dig as world saved data so it can resume after a reload.
 * Load and save map the Snapshot to and from a "dig" compound tag. Callers replace the whole
 * snapshot with store or drop it with clear, which mark the data dirty when it changes so it is
 * written on the next save.
 */
package com.veltera.overgrownvegetation.nest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/** Where the in-progress dig is, persisted so it resumes across save/load (and server restarts). */
public final class NestDigData extends OvSavedData {
    private static final String ID = "overgrown_vegetation_nest_dig";

    /** A snapshot of the dig's progress and crew. */
    public record Snapshot(BlockPos origin, long seed, int moundCursor, int cursor, int decorCursor,
                           int ventCursor, List<UUID> crew) {}

    public static final Factory<NestDigData> FACTORY =
            new Factory<>(NestDigData::new, (tag, registries) -> load(tag), null);

    @Nullable private Snapshot snapshot;

    private NestDigData() {}

    public static NestDigData get(ServerLevel level) {
        // The overworld is used whatever level is passed, so a dig started in any dimension reads
        // and writes this same record.
        ServerLevel overworld = level.getServer().overworld();
        return OvSavedData.computeIfAbsent(overworld.getDataStorage(), FACTORY, ID);
    }

    private static NestDigData load(CompoundTag tag) {
        NestDigData data = new NestDigData();
        if (!tag.contains("dig")) return data;
        CompoundTag dig = tag.getCompound("dig");
        BlockPos origin = NbtUtils.readBlockPos(dig, "origin").orElse(null);
        // A missing or unreadable origin leaves the data empty instead of loading a partial dig.
        if (origin == null) return data;
        List<UUID> crew = new ArrayList<>();
        // Type 11 is the int-array tag type, the form NbtUtils stores UUIDs in; a list saved with
        // another element type reads back as empty.
        ListTag list = dig.getList("crew", 11);
        for (int i = 0; i < list.size(); i++) crew.add(NbtUtils.loadUUID(list.get(i)));
        // Any seed or cursor key that is absent reads as 0, so the dig resumes from the start of
        // that stage.
        data.snapshot = new Snapshot(origin, dig.getLong("seed"), dig.getInt("mound"), dig.getInt("cursor"),
                dig.getInt("decor"), dig.getInt("vent"), crew);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // With no snapshot the tag gets no "dig" key, which load turns back into empty data.
        if (snapshot == null) return tag;
        CompoundTag dig = new CompoundTag();
        dig.put("origin", NbtUtils.writeBlockPos(snapshot.origin()));
        dig.putLong("seed", snapshot.seed());
        dig.putInt("mound", snapshot.moundCursor());
        dig.putInt("cursor", snapshot.cursor());
        dig.putInt("decor", snapshot.decorCursor());
        dig.putInt("vent", snapshot.ventCursor());
        ListTag list = new ListTag();
        for (UUID id : snapshot.crew()) list.add(NbtUtils.createUUID(id));
        dig.put("crew", list);
        tag.put("dig", dig);
        return tag;
    }

    @Nullable
    public Snapshot snapshot() {
        return snapshot;
    }

    public void store(Snapshot next) {
        this.snapshot = next;
        setDirty();
    }

    public void clear() {
        // Dirty is marked only when a dig existed, so clearing empty data schedules no rewrite.
        if (snapshot != null) {
            this.snapshot = null;
            setDirty();
        }
    }
}
