/*
 * Immutable record of a mob's swarm membership, stored as its attachment and encoded by CODEC,
 * which requires only the id. SwarmManager reads it to rebuild runtime swarms and stores changed
 * copies made by the with methods.
 */
package com.veltera.overgrownvegetation.swarm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * The persisted record of swarm membership, stored as an attachment on the mob.
 * A record with the {@link #NIL} id means no membership.
 */
public record SwarmMembership(UUID id, int slot, SwarmOrigin origin, String eventId,
                              int peak, boolean climber) {

    /**
     * isNone compares against this id, so any record carrying it means no membership.
     */
    public static final UUID NIL = new UUID(0L, 0L);
    /**
     * Built with the five-argument constructor, so climber is false.
     */
    public static final SwarmMembership NONE =
            new SwarmMembership(NIL, -1, SwarmOrigin.NATURAL, "", 0);

    /**
     * Missing fields decode to defaults: slot -1 (unassigned), NATURAL origin, empty event, peak
     * 0, climber false.
     */
    public static final Codec<SwarmMembership> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(SwarmMembership::id),
            Codec.INT.optionalFieldOf("slot", -1).forGetter(SwarmMembership::slot),
            SwarmOrigin.CODEC.optionalFieldOf("origin", SwarmOrigin.NATURAL).forGetter(SwarmMembership::origin),
            Codec.STRING.optionalFieldOf("event", "").forGetter(SwarmMembership::eventId),
            Codec.INT.optionalFieldOf("peak", 0).forGetter(SwarmMembership::peak),
            Codec.BOOL.optionalFieldOf("climber", false).forGetter(SwarmMembership::climber))
            .apply(inst, SwarmMembership::new));

    /**
     * Callers that do not track climbing get climber false.
     */
    public SwarmMembership(UUID id, int slot, SwarmOrigin origin, String eventId, int peak) {
        this(id, slot, origin, eventId, peak, false);
    }

    /**
     * Null eventId or origin is replaced with a default; id is not checked here.
     */
    public SwarmMembership {
        eventId = eventId != null ? eventId : "";
        origin = origin != null ? origin : SwarmOrigin.NATURAL;
    }

    public boolean isNone() {
        return NIL.equals(id);
    }

    /**
     * Returns the same instance when the value is unchanged, avoiding a new record.
     */
    public SwarmMembership withSlot(int newSlot) {
        return newSlot == slot ? this : new SwarmMembership(id, newSlot, origin, eventId, peak, climber);
    }

    public SwarmMembership withPeak(int newPeak) {
        return newPeak == peak ? this : new SwarmMembership(id, slot, origin, eventId, newPeak, climber);
    }

    public SwarmMembership withClimber(boolean newClimber) {
        return newClimber == climber ? this : new SwarmMembership(id, slot, origin, eventId, peak, newClimber);
    }
}
