package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The spore load in the air around the player and the wind that moves it.
 *
 * <ul>
 *   <li>{@code percent}  — the spore load near the player
 *   <li>{@code windAngle} — heading of the wind
 *   <li>{@code windStrength} — strength of the wind
 * </ul>
 */
public record SporeAirPayload(float percent, float windAngle, float windStrength) implements CustomPacketPayload {

    public static final Type<SporeAirPayload> TYPE = new Type<>(OvergrownVegetation.id("spore_air"));

    public static final StreamCodec<FriendlyByteBuf, SporeAirPayload> STREAM_CODEC =
            StreamCodec.ofMember(SporeAirPayload::write, SporeAirPayload::new);

    private SporeAirPayload(FriendlyByteBuf buf) {
        this(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeFloat(percent);
        buf.writeFloat(windAngle);
        buf.writeFloat(windStrength);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
