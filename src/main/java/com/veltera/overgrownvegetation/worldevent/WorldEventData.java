/*
 * Stores the world event schedule in the server's saved data. The factory either creates an empty
 * schedule or rebuilds one from a saved tag, and saving writes the schedule back into the tag.
 */
package com.veltera.overgrownvegetation.worldevent;

import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/**
 * ワールドイベントのスケジュールを保存するデータである。
 */
public final class WorldEventData extends OvSavedData {

    public static final String ID = "overgrown_vegetation_world_events";

    /**
     * The first entry makes a fresh empty schedule and the second loads one from saved data.
     */
    public static final OvSavedData.Factory<WorldEventData> FACTORY = new OvSavedData.Factory<>(
            WorldEventData::new,
            (tag, lookup) -> new WorldEventData(WorldEventSchedule.load(tag)),
            null);

    private final WorldEventSchedule schedule;

    private WorldEventData() {
        this(new WorldEventSchedule());
    }

    private WorldEventData(WorldEventSchedule schedule) {
        this.schedule = schedule;
    }

    public WorldEventSchedule schedule() {
        return schedule;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        return schedule.save(tag);
    }

    /**
     * Always reads from the overworld's data storage, so every dimension shares one schedule; it
     * is created on first access if absent.
     */
    public static WorldEventData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }
}
