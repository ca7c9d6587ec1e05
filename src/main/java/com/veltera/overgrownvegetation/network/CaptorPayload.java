/*
 * Tells a client's captor camera that a capture starts, lands a hit or ends, together with a mob
 * value. The event goes out as one raw byte and the mob with m_130130_. The private constructor
 * reads them back in the same order for the codec.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/** Drives the captor camera on a player's client. */
public record CaptorPayload(byte event, int mob) implements CustomPacketPayload {

    /**
     * Event codes carried in the single event byte; the codec passes any byte value through
     * unchecked.
     */
    public static final byte START = 0;
    public static final byte HIT = 1;
    public static final byte END = 2;

    public static final CustomPacketPayload.Type<CaptorPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("captor"));

    public static final StreamCodec<FriendlyByteBuf, CaptorPayload> STREAM_CODEC =
            StreamCodec.ofMember(CaptorPayload::write, CaptorPayload::new);

    private CaptorPayload(FriendlyByteBuf buf) {
        // The argument order fixes the read order: the byte first, then the mob, as write emits
        // them.
        this(buf.readByte(), buf.m_130242_());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeByte(this.event);
        buf.m_130130_(this.mob);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
