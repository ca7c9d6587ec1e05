/*
 * Sends a client the creep cover changes for one chunk: the chunk position, a positions array, a
 * values array, and the replace and remove flags. write emits the chunk coordinates, both arrays
 * and both flags in that order. The private constructor rebuilds the record from the same
 * sequence.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;

/**
 * A chunk's creep cover update: packed positions with their values, and
 * whether the entries replace the chunk's cover or are removed from it.
 */
public record CoverCreepPayload(ChunkPos chunk, long[] positions, long[] values, boolean replace, boolean remove)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CoverCreepPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("cover_creep"));

    public static final StreamCodec<FriendlyByteBuf, CoverCreepPayload> STREAM_CODEC =
            StreamCodec.ofMember(CoverCreepPayload::write, CoverCreepPayload::new);

    private CoverCreepPayload(FriendlyByteBuf buf) {
        // The two chunk coordinates are read first and passed to ChunkPos in the order write
        // emitted f_45578_ and f_45579_. The positions array comes before the values array and
        // replace comes before remove, so swapping either pair on one side only would mix them up.
        this(new ChunkPos(buf.m_130242_(), buf.m_130242_()),
                buf.m_178381_(), buf.m_178381_(), buf.readBoolean(), buf.readBoolean());
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(this.chunk.f_45578_);
        buf.m_130130_(this.chunk.f_45579_);
        // Positions and values go out as two separate arrays, each with its own m_130091_ call.
        buf.m_130091_(this.positions);
        buf.m_130091_(this.values);
        buf.writeBoolean(this.replace);
        buf.writeBoolean(this.remove);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
