/*
 * Client-side table of infection state per entity id, filled and emptied through put, remove and
 * clear. of looks a state up by the entity's id and returns null when none is stored.
 * State.progress turns the start tick and transform length into a clamped 0..1 awakening fraction.
 */
package com.veltera.overgrownvegetation.client.infect;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * エンティティ id ごとの感染状態を保持するクライアント側ホルダ。
 */
public final class GenericInfectionClient {

    public record State(long seed, long startTick, int transformTicks, boolean boss) {

        /** 覚醒進行度 0..1。transformTicks が 0 以下なら常に 1。 */
        public float progress(long now, float partialTick) {
            if (transformTicks <= 0) return 1f;
            // Example: startTick 100, transformTicks 40, now 120, partialTick 0.5 gives 20.5/40 ≈
            // 0.51; times before the start clamp to 0 and times past the end clamp to 1.
            return Mth.m_14036_((now - startTick + partialTick) / transformTicks, 0f, 1f);
        }
    }

    private static final Int2ObjectOpenHashMap<State> STATES = new Int2ObjectOpenHashMap<>();

    private GenericInfectionClient() { }

    @Nullable
    public static State of(Entity e) {
        // When the table is empty, the lookup is skipped entirely.
        return STATES.isEmpty() ? null : STATES.get(e.m_19879_());
    }

    public static void put(int entityId, long seed, long startTick, int transformTicks, boolean boss) {
        // A repeated id overwrites the earlier state.
        STATES.put(entityId, new State(seed, startTick, transformTicks, boss));
    }

    public static void remove(int entityId) {
        STATES.remove(entityId);
    }

    public static void clear() {
        STATES.clear();
    }

    public static int count() {
        return STATES.size();
    }
}
