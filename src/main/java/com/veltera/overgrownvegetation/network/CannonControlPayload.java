/*
 * A two-int packet record. write puts action and then value as VarInts, and the private buffer
 * constructor reads them back in that same order. STREAM_CODEC joins the two, and type() returns
 * TYPE, which is keyed by the cannon_control id.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.network.FriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;

/**
 * Controller input from the cannon: an {@code action} ({@link #ACTION_FIRE} or
 * {@link #ACTION_CHARGE}) and its {@code value}.
 */
public record CannonControlPayload(int action, int value) implements CustomPacketPayload {

    /**
     * The codec does not check action against these two codes, so any int round-trips unchanged.
     */
    public static final int ACTION_FIRE = 0;
    public static final int ACTION_CHARGE = 1;

    public static final Type<CannonControlPayload> TYPE =
            new Type<>(OvergrownVegetation.id("cannon_control"));

    public static final StreamCodec<FriendlyByteBuf, CannonControlPayload> STREAM_CODEC =
            StreamCodec.ofMember(CannonControlPayload::write, CannonControlPayload::new);

    private CannonControlPayload(FriendlyByteBuf buf) {
        // The read order must mirror write, or action and value would swap on decode.
        this(buf.readVarInt(), buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        // VarInt keeps small codes to a single byte, but negative numbers take the full five
        // bytes.
        buf.writeVarInt(action);
        buf.writeVarInt(value);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
