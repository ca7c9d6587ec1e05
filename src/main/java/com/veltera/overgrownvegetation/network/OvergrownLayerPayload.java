/*
 * Carries a chunk position, an array of packed long positions and two flags, replace and remove,
 * for the client's overgrown layer. write sends the chunk's two coordinates, the long array, then
 * replace and remove. The private buffer constructor reads them back in that order through
 * left-to-right argument evaluation.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;

public record OvergrownLayerPayload(ChunkPos chunk, long[] positions, boolean replace,
                                    boolean remove)
        implements CustomPacketPayload {

    /**
     * Three-argument form for updates that do not remove; remove is set to false.
     */
    public OvergrownLayerPayload(ChunkPos chunk, long[] positions, boolean replace) {
        this(chunk, positions, replace, false);
    }

    public static final Type<OvergrownLayerPayload> TYPE =
            new Type<>(OvergrownVegetation.id("overgrown_layer"));

    public static final StreamCodec<FriendlyByteBuf, OvergrownLayerPayload> STREAM_CODEC =
            StreamCodec.ofMember(OvergrownLayerPayload::write, OvergrownLayerPayload::new);

    private OvergrownLayerPayload(FriendlyByteBuf buf) {
        // The two coordinate reads become the ChunkPos constructor's first and second arguments in
        // read order, matching f_45578_ then f_45579_ in write.
        this(new ChunkPos(buf.m_130242_(), buf.m_130242_()), buf.m_178381_(),
                buf.readBoolean(), buf.readBoolean());
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(chunk.f_45578_);
        buf.m_130130_(chunk.f_45579_);
        buf.m_130091_(positions);
        buf.writeBoolean(replace);
        buf.writeBoolean(remove);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
