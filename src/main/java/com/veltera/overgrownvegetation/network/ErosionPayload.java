/*
 * Pairs an entity id with a float percent. write sends the id as a VarInt and then the percent as
 * a raw float, and the buffer constructor reads them back in the same order through STREAM_CODEC.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.network.FriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;

/**
 * Server -> client: entity {@code entityId}'s erosion is {@code percent}.
 */
public record ErosionPayload(int entityId, float percent) implements CustomPacketPayload {

    public static final Type<ErosionPayload> TYPE =
            new Type<>(OvergrownVegetation.id("erosion"));

    public static final StreamCodec<FriendlyByteBuf, ErosionPayload> STREAM_CODEC =
            StreamCodec.ofMember(ErosionPayload::write, ErosionPayload::new);

    private ErosionPayload(FriendlyByteBuf buf) {
        // The read order and types must match write exactly, so a VarInt comes first and a 4-byte
        // float second, or the decoded fields shift.
        this(buf.readVarInt(), buf.readFloat());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeFloat(percent);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
