/*
 * Sends one siege barrage beam over the network as a payload with the siege_barrage id. write puts
 * from and then to as three doubles each, x before y before z, followed by the start game time as
 * a long. The private buffer constructor reads them back in the same order, and STREAM_CODEC pairs
 * the two.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** One barrage beam of the siege boss, from its origin to its end, fired at the given game time. */
public record SiegeBarragePayload(Vec3 from, Vec3 to, long startGameTime) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SiegeBarragePayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("siege_barrage"));

    public static final StreamCodec<FriendlyByteBuf, SiegeBarragePayload> STREAM_CODEC =
            StreamCodec.ofMember(SiegeBarragePayload::write, SiegeBarragePayload::new);

    private SiegeBarragePayload(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the first Vec3 takes the first three doubles
        // and becomes from, matching write.
        this(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readLong());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeDouble(from.x);
        buf.writeDouble(from.y);
        buf.writeDouble(from.z);
        buf.writeDouble(to.x);
        buf.writeDouble(to.y);
        buf.writeDouble(to.z);
        buf.writeLong(startGameTime);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
