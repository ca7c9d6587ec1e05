/*
 * Encodes a player's research-screen request as an action code, a bench position and a node
 * string, which ResearchNetwork checks before acting on it.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** Client screen -> server player action. The server re-checks the bench and reach. */
public record ResearchActionPayload(int action, BlockPos bench, String node) implements CustomPacketPayload {
    /**
     * Action codes compared in ResearchNetwork. CLOSE is handled before any reach or bench check,
     * and START and CANCEL only after both. Any other value passes the checks and then does
     * nothing.
     */
    public static final int CLOSE = 0;
    public static final int START = 1;
    public static final int CANCEL = 2;
    public static final CustomPacketPayload.Type<ResearchActionPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("research_action"));
    public static final StreamCodec<FriendlyByteBuf, ResearchActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(ResearchActionPayload::write, ResearchActionPayload::read);

    /**
     * Reads action, bench and node in the order write emits them, and passes the same 256 that
     * write uses.
     */
    private static ResearchActionPayload read(FriendlyByteBuf buf) {
        return new ResearchActionPayload(buf.m_130242_(), buf.m_130135_(), buf.m_130136_(256));
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130064_(bench);
        buf.m_130072_(node, 256);
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
