/*
 * Tells a client that an entity's body collapses, sending the entity id, a species string and a
 * yaw. write and the private constructor handle the three values in the same order, and the string
 * calls on both sides are given the same bound of 64.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Tells the client that an entity's body collapses, naming the entity, its
 * species (at most 64 characters) and its yaw.
 */
public record CorpseCollapsePayload(int entityId, String species, float yaw) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CorpseCollapsePayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("corpse_collapse"));

    public static final StreamCodec<FriendlyByteBuf, CorpseCollapsePayload> STREAM_CODEC =
            StreamCodec.ofMember(CorpseCollapsePayload::write, CorpseCollapsePayload::new);

    private CorpseCollapsePayload(FriendlyByteBuf buf) {
        // Keep this 64 equal to the one in write, so the reader's bound covers every string the
        // writer sends.
        this(buf.m_130242_(), buf.m_130136_(64), buf.readFloat());
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130072_(this.species, 64);
        buf.writeFloat(this.yaw);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
