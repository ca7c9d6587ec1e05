package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The spore dust map: a square of cells starting at {@code (minCx, minCz)}, with two planes:
 *
 * <ul>
 *   <li>{@code levels} — one byte per cell
 *   <li>{@code masks} — one int mask per cell
 * </ul>
 *
 * <p>{@code levels[(z-minCz)*size + (x-minCx)]} and {@code masks[(z-minCz)*size + (x-minCx)]}.
 */
public record SporeDustPayload(int minCx, int minCz, int size, byte[] levels, int[] masks)
        implements CustomPacketPayload {

    public static final Type<SporeDustPayload> TYPE = new Type<>(OvergrownVegetation.id("spore_dust"));

    public static final StreamCodec<FriendlyByteBuf, SporeDustPayload> STREAM_CODEC =
            StreamCodec.ofMember(SporeDustPayload::write, SporeDustPayload::new);

    private SporeDustPayload(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130052_(), buf.m_130100_());
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(minCx);
        buf.m_130130_(minCz);
        buf.m_130130_(size);
        buf.m_130087_(levels);
        buf.m_130089_(masks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
