/*
 * Sends a client the full state of its storm cloud in one fixed-layout message. It carries the
 * drift offset and velocity stamped with a game time, the storm seed and style, a block of float
 * tuning values, and the weather flag. The private constructor and write both walk the 23 record
 * components in declaration order, so all three lists must change together. A field added in only
 * one place shifts every later value on the wire.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The server tells a client where its storm cloud is: the drift offset and
 * velocity at a game time, plus the storm's seed, style and look parameters,
 * and whether weather is currently active.
 */
public record CloudDriftPayload(
        long gameTime,
        double offsetX, double offsetZ,
        float velX, float velZ,
        long seed, int style, float coverage,
        float floorThickness, float floorFlatness,
        float storms, float stormChance, float giantChance, float footScale,
        float syncRain, float rainDays, float thunderShare, float preRainTicks,
        float realistic, float stormShare, float big, float nest,
        boolean weatherActive) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CloudDriftPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("cloud_drift"));

    public static final StreamCodec<FriendlyByteBuf, CloudDriftPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloudDriftPayload::write, CloudDriftPayload::new);

    private CloudDriftPayload(FriendlyByteBuf buf) {
        // Each read consumes the next bytes and arguments are evaluated left to right, so this
        // list mirrors write exactly: a long, two doubles, two floats, a long, the style int via
        // m_130242_, fifteen floats, then the boolean.
        this(buf.readLong(),
                buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(),
                buf.readLong(), buf.m_130242_(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readBoolean());
    }

    /**
     * Apart from style, every field has a fixed width: 16 bytes for the two longs, 16 for the
     * doubles, 68 for the seventeen floats and 1 for the boolean, 101 bytes in all plus style's
     * encoding.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeLong(this.gameTime);
        buf.writeDouble(this.offsetX);
        buf.writeDouble(this.offsetZ);
        buf.writeFloat(this.velX);
        buf.writeFloat(this.velZ);
        buf.writeLong(this.seed);
        // style is the only int and the only value written with m_130130_ rather than a
        // fixed-width call.
        buf.m_130130_(this.style);
        buf.writeFloat(this.coverage);
        buf.writeFloat(this.floorThickness);
        buf.writeFloat(this.floorFlatness);
        buf.writeFloat(this.storms);
        buf.writeFloat(this.stormChance);
        buf.writeFloat(this.giantChance);
        buf.writeFloat(this.footScale);
        buf.writeFloat(this.syncRain);
        buf.writeFloat(this.rainDays);
        buf.writeFloat(this.thunderShare);
        buf.writeFloat(this.preRainTicks);
        buf.writeFloat(this.realistic);
        buf.writeFloat(this.stormShare);
        buf.writeFloat(this.big);
        buf.writeFloat(this.nest);
        // The weather flag goes last, so the reader's final readBoolean picks it up.
        buf.writeBoolean(this.weatherActive);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
