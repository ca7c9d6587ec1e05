/*
 * Serializes a weather and day-time snapshot as fixed-width fields, with ticksLeft as the only
 * field written through m_130130_. STREAM_CODEC pairs the private write method with the private
 * buffer constructor, and NONE supplies a snapshot whose fields are all zero.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * S→C：天气 + 日夜快照。
 *
 * <p>{@link #fogKind} 以 byte 传递雾的种类。
 *
 * <p>{@link #ticksLeft} 是剩余 tick，写出时负值按 0 处理。
 *
 * <p>{@link #dayTime} 供客户端本地使用。
 */
public record WeatherPayload(
        float fog, byte fogKind,
        float calm,
        float gale, float stormAfter, float thunder, float preStorm,
        int ticksLeft,
        long dayTime
) implements CustomPacketPayload {

    public static final WeatherPayload NONE =
            new WeatherPayload(0f, (byte) 0, 0f, 0f, 0f, 0f, 0f, 0, 0L);

    public static final CustomPacketPayload.Type<WeatherPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("weather"));

    public static final StreamCodec<FriendlyByteBuf, WeatherPayload> STREAM_CODEC =
            StreamCodec.ofMember(WeatherPayload::write, WeatherPayload::new);

    /**
     * Java evaluates the arguments left to right, so the reads run in exactly the order write
     * emits them: fog, fogKind, calm, the four storm floats, ticksLeft, then dayTime. Any change
     * to one side must be made to the other.
     */
    private WeatherPayload(FriendlyByteBuf buf) {
        this(
                buf.readFloat(), buf.readByte(),
                buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.m_130242_(),
                buf.readLong()
        );
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeFloat(fog);
        buf.writeByte(fogKind);
        buf.writeFloat(calm);
        buf.writeFloat(gale);
        buf.writeFloat(stormAfter);
        buf.writeFloat(thunder);
        buf.writeFloat(preStorm);
        // Clamping here means a ticksLeft of -20 is written as 0, so the client decodes 0 rather
        // than a negative count.
        buf.m_130130_(Math.max(0, ticksLeft));
        buf.writeLong(dayTime);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
