package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client gaze event for the Phyllosens (handled by {@link
 * com.veltera.overgrownvegetation.client.PhyllosensGazeEdge}): lock-on STARTED, the tower was SEEN,
 * it MARKED something, or the gaze was LOST.
 *
 * <p>{@code tower} is the tower's numeric id sent as a varint.
 */
public record PhyllosensGazePayload(byte event, int tower, float strength,
                                    int sinceSeen, int sinceMark) implements CustomPacketPayload {

    public static final byte START = 0;
    public static final byte SEEN = 1;
    public static final byte MARK = 2;
    public static final byte LOST = 3;

    public static final Type<PhyllosensGazePayload> TYPE = new Type<>(OvergrownVegetation.id("phyllosens_gaze"));

    public static final StreamCodec<FriendlyByteBuf, PhyllosensGazePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhyllosensGazePayload::write, PhyllosensGazePayload::new);

    /** For events without seen / mark ages (both sent as -1). */
    public PhyllosensGazePayload(byte event, int tower, float strength) {
        this(event, tower, strength, -1, -1);
    }

    private PhyllosensGazePayload(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130242_(), buf.readFloat(), buf.m_130242_() - 1, buf.m_130242_() - 1);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeByte(event);
        buf.m_130130_(tower);
        buf.writeFloat(strength);
        // The ages (-1 = never) as varints, biased by +1 so the sentinel is not negative.
        buf.m_130130_(Math.max(-1, sinceSeen) + 1);
        buf.m_130130_(Math.max(-1, sinceMark) + 1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
