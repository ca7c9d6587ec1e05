package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The player's spore exposure as computed on the server: the exposure fraction and its faint and
 * strong levels, for the client to draw.
 */
public record SporeExposurePayload(float fraction, float faint, float strong) implements CustomPacketPayload {

    public static final Type<SporeExposurePayload> TYPE = new Type<>(OvergrownVegetation.id("spore_exposure"));

    public static final StreamCodec<FriendlyByteBuf, SporeExposurePayload> STREAM_CODEC =
            StreamCodec.ofMember(SporeExposurePayload::write, SporeExposurePayload::new);

    private SporeExposurePayload(FriendlyByteBuf buf) {
        this(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeFloat(fraction);
        buf.writeFloat(faint);
        buf.writeFloat(strong);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
