/*
 * Wraps one DifficultyValues for client-to-server submission and hands both encoding directions to
 * DifficultyValues itself, so the wire format is whatever its write and read define.
 * WorldDifficultyNetwork acts on it only when the sender is a ServerPlayer, passing the values to
 * WorldDifficultySync.apply.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.difficulty.DifficultyValues;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/** 客户端 → 服务端：应用一组世界难度。 */
public record WorldDifficultyApplyPayload(DifficultyValues values) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WorldDifficultyApplyPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("world_difficulty_apply"));

    public static final StreamCodec<FriendlyByteBuf, WorldDifficultyApplyPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (p, buf) -> p.values.write(buf),
                    buf -> new WorldDifficultyApplyPayload(DifficultyValues.read(buf)));

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
