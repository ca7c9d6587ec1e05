package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A phase change cue for the client (see {@link
 * com.veltera.overgrownvegetation.client.atmosphere.PhaseCue}): the new phase, whether a forest is
 * involved, and a direction on the XZ plane, none of which the steady {@link PhaseStatePayload}
 * carries. {@code quiet} marks a change that should be cued softly.
 */
public record PhaseCuePayload(int phase, boolean hasForest, float dirX, float dirZ, boolean quiet)
        implements CustomPacketPayload {

    public static final Type<PhaseCuePayload> TYPE = new Type<>(OvergrownVegetation.id("phase_cue"));

    public static final StreamCodec<FriendlyByteBuf, PhaseCuePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhaseCuePayload::write, PhaseCuePayload::new);

    private PhaseCuePayload(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readBoolean());
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(phase);
        buf.writeBoolean(hasForest);
        buf.writeFloat(dirX);
        buf.writeFloat(dirZ);
        buf.writeBoolean(quiet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
