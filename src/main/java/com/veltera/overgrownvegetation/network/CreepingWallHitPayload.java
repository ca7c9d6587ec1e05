/*
 * Reports to the server that a player hit the creeping wall at one block cell. The payload holds
 * only that BlockPos, so its codec is two inline lambdas: the writer passes the cell to m_130064_,
 * and the reader builds a new payload from m_130135_.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A player hit the creeping wall at this cell; sent to the server.
 */
public record CreepingWallHitPayload(BlockPos cell) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CreepingWallHitPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("creeping_wall_hit"));

    /**
     * This is the same write and read pair that CreepingWallPayload uses for its base position.
     */
    public static final StreamCodec<FriendlyByteBuf, CreepingWallHitPayload> STREAM_CODEC =
            StreamCodec.ofMember((p, buf) -> buf.m_130064_(p.cell()),
                    buf -> new CreepingWallHitPayload(buf.m_130135_()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
