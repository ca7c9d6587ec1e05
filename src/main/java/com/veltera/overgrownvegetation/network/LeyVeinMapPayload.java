/*
 * Serialises a square window of ley-vein cells as a minimum corner, a size and two per-cell byte
 * arrays. write and the private buffer constructor handle the fields in the same order. The
 * constructor relies on Java's left-to-right evaluation of the this(...) arguments to read them in
 * sequence.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A window of the ley-vein field sent as cells of {@link #CELL} blocks, with a
 * distance byte and a polluted byte per cell.
 */
public record LeyVeinMapPayload(int minX, int minZ, int size, byte[] distance, byte[] polluted)
        implements CustomPacketPayload {

    /**
     * Block edge length of one cell as declared for this payload; nothing in this record scales
     * coordinates by it.
     */
    public static final int CELL = 4;

    public static final Type<LeyVeinMapPayload> TYPE =
            new Type<>(OvergrownVegetation.id("ley_vein_map"));

    public static final StreamCodec<FriendlyByteBuf, LeyVeinMapPayload> STREAM_CODEC =
            StreamCodec.ofMember(LeyVeinMapPayload::write, LeyVeinMapPayload::new);

    private LeyVeinMapPayload(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130052_(), buf.m_130052_());
    }

    /**
     * Order must match the buffer constructor: the three ints first, then distance, then polluted.
     */
    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(minX);
        buf.m_130130_(minZ);
        buf.m_130130_(size);
        buf.m_130087_(distance);
        buf.m_130087_(polluted);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
