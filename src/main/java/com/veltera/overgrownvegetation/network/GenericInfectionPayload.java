/*
 * Describes one entity's infection state for the client: its id, whether it has turned, a seed, a
 * start tick, a transform length in ticks and a boss flag. The private buffer constructor decodes
 * the six fields in the left-to-right order Java evaluates this(...) arguments, matching write.
 * removed builds the clearing message, with every field except the id set to zero or false.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record GenericInfectionPayload(int entityId, boolean turned, long seed, long startTick,
                                      int transformTicks, boolean boss)
        implements CustomPacketPayload {

    public static final Type<GenericInfectionPayload> TYPE =
            new Type<>(OvergrownVegetation.id("generic_infection"));

    public static final StreamCodec<FriendlyByteBuf, GenericInfectionPayload> STREAM_CODEC =
            StreamCodec.ofMember(GenericInfectionPayload::write, GenericInfectionPayload::new);

    private GenericInfectionPayload(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readBoolean(), buf.readLong(), buf.readLong(),
                buf.m_130242_(), buf.readBoolean());
    }

    public static GenericInfectionPayload removed(int entityId) {
        return new GenericInfectionPayload(entityId, false, 0L, 0L, 0, false);
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeBoolean(turned);
        buf.writeLong(seed);
        buf.writeLong(startTick);
        // Negative lengths are sent as 0. A sender record holding -5 therefore arrives as 0, while
        // the local record keeps -5.
        buf.m_130130_(Math.max(0, transformTicks));
        buf.writeBoolean(boss);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
