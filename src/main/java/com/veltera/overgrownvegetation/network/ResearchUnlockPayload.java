/*
 * Carries one node identifier as a network payload. write and the private buffer constructor each
 * handle a single UTF string.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.network.FriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;

/** 客户端请求解锁科技节点。 */
public record ResearchUnlockPayload(String nodeId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ResearchUnlockPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("research_unlock"));

    public static final StreamCodec<FriendlyByteBuf, ResearchUnlockPayload> STREAM_CODEC =
            StreamCodec.ofMember(ResearchUnlockPayload::write, ResearchUnlockPayload::new);

    private ResearchUnlockPayload(FriendlyByteBuf buf) {
        // readUtf without an argument applies the buffer's default maximum string length, so a
        // longer id fails to decode.
        this(buf.readUtf());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(nodeId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
