package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * An earthquake's camera shake: its centre, how far along it is, the lengths of its pre-shake,
 * forming and fade phases in ticks, the peak intensity and the radius it is felt in.
 */
public record EarthquakeShakePayload(double x, double y, double z, int elapsed, int preTicks, int formTicks,
        int fadeTicks, float intensity, int radius) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EarthquakeShakePayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("earthquake_shake"));

    public static final StreamCodec<FriendlyByteBuf, EarthquakeShakePayload> STREAM_CODEC =
            StreamCodec.ofMember(EarthquakeShakePayload::write, EarthquakeShakePayload::new);

    private EarthquakeShakePayload(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeVarInt(elapsed);
        buf.writeVarInt(preTicks);
        buf.writeVarInt(formTicks);
        buf.writeVarInt(fadeTicks);
        buf.writeFloat(intensity);
        buf.writeVarInt(radius);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
