/*
 * Defines an empty client-to-server request message. It carries no fields, so STREAM_CODEC is a
 * unit codec built around the shared INSTANCE. WorldDifficultyNetwork answers each request by
 * sending a sync to the player who sent it.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/** 客户端 → 服务端：请求同步世界难度。 */
public record WorldDifficultyRequestPayload() implements CustomPacketPayload {

    public static final WorldDifficultyRequestPayload INSTANCE = new WorldDifficultyRequestPayload();
    public static final CustomPacketPayload.Type<WorldDifficultyRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("world_difficulty_request"));

    public static final StreamCodec<FriendlyByteBuf, WorldDifficultyRequestPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
