/*
 * Sends a world position, a death flag and a severity value as a network payload. The position is
 * split into three doubles on write and rebuilt into a new Vec3 on read.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.network.FriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Boss 嚎叫/死亡广播。 */
public record SiegeBossCryPayload(Vec3 at, boolean death, float severity) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SiegeBossCryPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("siege_boss_cry"));

    public static final StreamCodec<FriendlyByteBuf, SiegeBossCryPayload> STREAM_CODEC =
            StreamCodec.ofMember(SiegeBossCryPayload::write, SiegeBossCryPayload::new);

    private SiegeBossCryPayload(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the reads go x, y, z, death, severity. That is
        // exactly the order write uses.
        this(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readBoolean(), buf.readFloat());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeDouble(at.x);
        buf.writeDouble(at.y);
        buf.writeDouble(at.z);
        buf.writeBoolean(death);
        // Severity travels as a 4-byte float, while the coordinates keep full double precision.
        buf.writeFloat(severity);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
