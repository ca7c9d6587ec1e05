/*
 * Carries a single int mask under the id "experimental", written with m_130130_ and read back with
 * m_130242_. The mask is the only field, so sender and receiver must agree on what each of its
 * bits means.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record ExperimentalPayload(int mask)
        implements CustomPacketPayload {

    public static final Type<ExperimentalPayload> TYPE =
            new Type<>(OvergrownVegetation.id("experimental"));

    public static final StreamCodec<FriendlyByteBuf, ExperimentalPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (p, buf) -> buf.m_130130_(p.mask),
                    buf -> new ExperimentalPayload(buf.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
