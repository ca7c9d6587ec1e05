package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The spore map: a square of cells starting at {@code (minCx, minCz)}, each value quantized to
 * one byte.
 *
 * <p>{@code levels} is ROW-MAJOR: index {@code (cz-minCz)*size + (cx-minCx)}.
 */
public record SporeAirMapPayload(int minCx, int minCz, int size, byte[] levels) implements CustomPacketPayload {

    public static final Type<SporeAirMapPayload> TYPE = new Type<>(OvergrownVegetation.id("spore_air_map"));

    public static final StreamCodec<FriendlyByteBuf, SporeAirMapPayload> STREAM_CODEC =
            StreamCodec.ofMember(SporeAirMapPayload::write, SporeAirMapPayload::new);

    private SporeAirMapPayload(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130052_());
    }

    /** Value in [0, 400] ↔ byte: the sqrt spreads the byte's resolution toward the low end. */
    public static float decode(int level) {
        float t = (level & 0xFF) / 255f;
        return t * t * 400.0F;
    }

    public static byte encode(double amp2) {
        double t = Math.sqrt(Math.max(0, Math.min(400.0, amp2)) / 400.0);
        return (byte) Math.round(t * 255.0);
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(minCx);
        buf.m_130130_(minCz);
        buf.m_130130_(size);
        buf.m_130087_(levels);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
