/*
 * A single-boolean packet. Unlike the other payloads, it uses StreamCodec.composite with the BOOL
 * codec instead of hand-written read and write. The enabled accessor supplies the value when
 * encoding, and the record constructor rebuilds it when decoding.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import io.netty.buffer.ByteBuf;

import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;

/**
 * Carries whether experimental features are enabled.
 */
public record ExperimentalFeaturesPayload(boolean enabled) implements CustomPacketPayload {

    public static final Type<ExperimentalFeaturesPayload> TYPE =
            new Type<>(OvergrownVegetation.id("experimental_features"));

    /**
     * Adding a field later means extending this composite call with another codec/getter pair in
     * constructor-argument order.
     */
    public static final StreamCodec<ByteBuf, ExperimentalFeaturesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ExperimentalFeaturesPayload::enabled,
            ExperimentalFeaturesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
