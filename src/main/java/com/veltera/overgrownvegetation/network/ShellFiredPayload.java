/*
 * Sends a fired siege shell over the network as a payload with the shell_fired id. write puts id
 * and kind as var-ints, origin and then velocity as three doubles each, gravity as a float and the
 * launch game time as a long. The private buffer constructor reads the same fields back in that
 * order. STREAM_CODEC pairs the two, and type() returns TYPE.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** A siege shell leaves its cannon: its id, kind, launch point, velocity, gravity and launch game time. */
public record ShellFiredPayload(int id, int kind, Vec3 origin, Vec3 velocity, float gravity, long startGameTime)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShellFiredPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("shell_fired"));

    public static final StreamCodec<FriendlyByteBuf, ShellFiredPayload> STREAM_CODEC =
            StreamCodec.ofMember(ShellFiredPayload::write, ShellFiredPayload::new);

    private ShellFiredPayload(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so the reads take the buffer in the order
        // write filled it; moving a field on one side alone shifts every later value.
        this(buf.readVarInt(), buf.readVarInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.readLong());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeVarInt(kind);
        buf.writeDouble(origin.x);
        buf.writeDouble(origin.y);
        buf.writeDouble(origin.z);
        buf.writeDouble(velocity.x);
        buf.writeDouble(velocity.y);
        buf.writeDouble(velocity.z);
        buf.writeFloat(gravity);
        buf.writeLong(startGameTime);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
