package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** A siege shell lands: its id, where, the impact kind and the boss part hit (-1 for none). */
public record ShellImpactPayload(int id, Vec3 pos, int kind, int part) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShellImpactPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("shell_impact"));

    public static final StreamCodec<FriendlyByteBuf, ShellImpactPayload> STREAM_CODEC =
            StreamCodec.ofMember(ShellImpactPayload::write, ShellImpactPayload::new);

    private ShellImpactPayload(FriendlyByteBuf buf) {
        this(buf.readVarInt(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readVarInt(), buf.readInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeDouble(pos.x);
        buf.writeDouble(pos.y);
        buf.writeDouble(pos.z);
        buf.writeVarInt(kind);
        // A plain int, since part is -1 when no boss part was hit.
        buf.writeInt(part);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
