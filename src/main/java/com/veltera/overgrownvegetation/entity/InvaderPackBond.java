package com.veltera.overgrownvegetation.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * A unit's affiliation with its pack.
 *
 * <p>A bond is an identity, not a graph edge: every unit carries only the id
 * of its pack, never the other units in it. Besides the id it tracks when the
 * unit last saw a pack mate and until when the pack counts as complete.
 */
public final class InvaderPackBond {

    /** The pack this unit keeps, or {@code null} when it keeps none. */
    @Nullable
    private UUID id;

    /** Tick this unit last saw (or named) the pack — the disband clock. */
    private int lastSeenTick;

    /** Tick until which the pack counts as complete. */
    private int completeUntilTick;

    @Nullable
    public UUID id() {
        return id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    public int lastSeenTick() {
        return lastSeenTick;
    }

    public void markSeen(int tick) {
        this.lastSeenTick = tick;
    }

    /** Whether a recent composition check completed the declared requirement. */
    public boolean completeAt(int tick) {
        // The window is half-open. markComplete(100, 40) counts as complete through tick 139 and
        // ends at 140.
        return tick < completeUntilTick;
    }

    /** Starts or extends the completion window. */
    public void markComplete(int tick, int graceTicks) {
        completeUntilTick = tick + graceTicks;
    }

    public void clearComplete() {
        completeUntilTick = 0;
    }

    /**
     * Whether two pack ids are compatible: a free unit ({@code null}) is
     * compatible with any id, otherwise the ids must be equal.
     */
    public static boolean shares(@Nullable UUID a, @Nullable UUID b) {
        // Two free units are also compatible with each other.
        return a == null || b == null || a.equals(b);
    }

    public void save(CompoundTag tag) {
        if (id != null) {
            // The key is left out for a free unit, so load reads it back as null.
            tag.putUUID("PackId", id);
        }
        // Only whether the pack was complete is stored; the last-seen tick is not.
        tag.putBoolean("PackComplete", completeUntilTick > 0);
    }

    public void load(CompoundTag tag, int completeGraceTicks) {
        this.id = tag.hasUUID("PackId") ? tag.getUUID("PackId") : null;
        this.lastSeenTick = 0;
        // The window is restored to end at tick completeGraceTicks, and the disband clock restarts
        // from tick 0.
        this.completeUntilTick = tag.getBoolean("PackComplete") ? completeGraceTicks : 0;
    }

    /** First 8 hex chars of the id, or {@code "-"} — debug display only. */
    public String shortId() {
        // UUID.toString is always 36 characters, so taking the first 8 cannot fail.
        return id == null ? "-" : id.toString().substring(0, 8);
    }
}
