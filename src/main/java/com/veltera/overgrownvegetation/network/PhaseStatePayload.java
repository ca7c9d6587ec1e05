/*
 * Carries the client's copy of the corruption phase. Write emits phase, stage, progress and
 * strength in that order, and the private buffer constructor reads them back in that same order
 * through STREAM_CODEC.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Corruption-phase snapshot the client mirrors: the phase, its stage, the progress and the
 * corruption strength.
 */
public record PhaseStatePayload(int phase, int stage, float progress, float strength) implements CustomPacketPayload {

    public static final Type<PhaseStatePayload> TYPE = new Type<>(OvergrownVegetation.id("phase_state"));

    public static final StreamCodec<FriendlyByteBuf, PhaseStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhaseStatePayload::write, PhaseStatePayload::new);

    /**
     * Java evaluates the this(...) arguments left to right, so the reads happen in field order.
     * Moving a field here without moving it in write would shift every later value.
     */
    private PhaseStatePayload(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.readFloat(), buf.readFloat());
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(phase);
        buf.m_130130_(stage);
        buf.writeFloat(progress);
        buf.writeFloat(strength);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
