/*
 * Builds the snapshot the research screen shows. Write puts open, bench, tree JSON, the done
 * count, each done id, active, progress, activeHere, energy, buffer and instruments on the buffer,
 * and read pulls them back in exactly that order.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Server -> client research view model: the open bench, raw tree JSON, completed ids, the active
 * topic and its progress, whether it runs on this bench, and the bench's energy, buffer and
 * instruments for the gauges.
 */
public record ResearchStatePayload(boolean open, BlockPos bench, String treeJson, List<String> done, String active,
                                   int progress, boolean activeHere, int energy, int buffer,
                                   int instruments) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ResearchStatePayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("research_state"));
    public static final StreamCodec<FriendlyByteBuf, ResearchStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(ResearchStatePayload::write, ResearchStatePayload::read);

    private static ResearchStatePayload read(FriendlyByteBuf b) {
        boolean open = b.readBoolean(); BlockPos bench = b.m_130135_(); String json = b.m_130136_(1 << 20);
        // The count written ahead of the ids tells read how many to take and sizes the list. An
        // empty list sends just a count of 0.
        int n = b.m_130242_(); List<String> done = new ArrayList<>(n);
        for (int i = 0; i < n; i++) done.add(b.m_130277_());
        // Constructor arguments are evaluated left to right, so these reads match write's order
        // from active through instruments.
        return new ResearchStatePayload(open, bench, json, done, b.m_130277_(), b.m_130242_(), b.readBoolean(),
                b.m_130242_(), b.m_130242_(), b.m_130242_());
    }

    private void write(FriendlyByteBuf b) {
        // 1 << 20 (1,048,576) is passed here and again in read, so both sides give the tree JSON
        // the same argument.
        b.writeBoolean(open); b.m_130064_(bench); b.m_130072_(treeJson, 1 << 20);
        b.m_130130_(done.size());
        for (String id : done) b.m_130070_(id);
        b.m_130070_(active); b.m_130130_(progress); b.writeBoolean(activeHere);
        b.m_130130_(energy); b.m_130130_(buffer); b.m_130130_(instruments);
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
