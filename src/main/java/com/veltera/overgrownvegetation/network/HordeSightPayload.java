/*
 * A one-field packet. write sends blocks as a VarInt and the private buffer constructor reads it
 * back, with STREAM_CODEC linking the two and type() returning TYPE under the horde_sight id.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.network.FriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;

/**
 * Carries a horde sight distance in {@code blocks}.
 */
public record HordeSightPayload(int blocks) implements CustomPacketPayload {

    public static final Type<HordeSightPayload> TYPE =
            new Type<>(OvergrownVegetation.id("horde_sight"));

    public static final StreamCodec<FriendlyByteBuf, HordeSightPayload> STREAM_CODEC =
            StreamCodec.ofMember(HordeSightPayload::write, HordeSightPayload::new);

    private HordeSightPayload(FriendlyByteBuf buf) {
        // Nothing here limits the range, so zero or negative block counts decode just as they were
        // written.
        this(buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(blocks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
