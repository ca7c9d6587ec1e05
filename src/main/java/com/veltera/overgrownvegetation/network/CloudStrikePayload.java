/*
 * Carries one storm-cloud strike to a client: the storm id, the strike's x and z, three block
 * heights, a forest value and a seed. Every field has a fixed width, and write and the private
 * constructor handle them in declaration order.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A strike from the storm cloud: where it lands, the heights involved, a
 * forest value and the seed the client draws it from.
 */
public record CloudStrikePayload(
        long stormId,
        double x, double z,
        int hitY, int groundY, int cloudBaseY,
        float forest,
        long seed) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CloudStrikePayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("cloud_strike"));

    public static final StreamCodec<FriendlyByteBuf, CloudStrikePayload> STREAM_CODEC =
            StreamCodec.ofMember(CloudStrikePayload::write, CloudStrikePayload::new);

    private CloudStrikePayload(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so these reads follow write's order. The layout
        // totals 48 bytes: 8 for the id, 16 for x and z, 12 for the three ints, 4 for forest and 8
        // for the seed.
        this(buf.readLong(), buf.readDouble(), buf.readDouble(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readFloat(), buf.readLong());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeLong(this.stormId);
        buf.writeDouble(this.x);
        buf.writeDouble(this.z);
        buf.writeInt(this.hitY);
        buf.writeInt(this.groundY);
        buf.writeInt(this.cloudBaseY);
        buf.writeFloat(this.forest);
        buf.writeLong(this.seed);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
