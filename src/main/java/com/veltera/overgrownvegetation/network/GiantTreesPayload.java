/*
 * Carries a running flag and four parallel arrays (x, z, spore, ley), with one entry per index,
 * from server to client. write emits the flag, a count taken from x.length, then each entry's four
 * fields interleaved. read mirrors that layout but keeps at most 512 entries.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record GiantTreesPayload(boolean running, int[] x, int[] z, float[] spore, float[] ley)
        implements CustomPacketPayload {

    public static final Type<GiantTreesPayload> TYPE =
            new Type<>(OvergrownVegetation.id("giant_trees"));

    public static final StreamCodec<FriendlyByteBuf, GiantTreesPayload> STREAM_CODEC =
            StreamCodec.ofMember(GiantTreesPayload::write, GiantTreesPayload::read);

    private static GiantTreesPayload read(FriendlyByteBuf buf) {
        boolean running = buf.readBoolean();
        // At most 512 entries are kept and the rest are skipped; n sizes all four arrays.
        int count = buf.m_130242_();
        int n = Math.min(count, 512);
        int[] x = new int[n], z = new int[n];
        float[] spore = new float[n], ley = new float[n];
        for (int i = 0; i < n; i++) {
            x[i] = buf.readInt();
            z[i] = buf.readInt();
            spore[i] = buf.readFloat();
            ley[i] = buf.readFloat();
        }
        // Each entry takes two ints and two floats, 16 bytes in all. If 600 entries were sent, 88
        // * 16 = 1408 bytes are skipped, which leaves the reader just past this payload.
        buf.skipBytes((count - n) * 16);
        return new GiantTreesPayload(running, x, z, spore, ley);
    }

    /**
     * Every array is indexed up to x.length, so z, spore and ley must each be at least as long as
     * x.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(running);
        buf.m_130130_(x.length);
        for (int i = 0; i < x.length; i++) {
            buf.writeInt(x[i]);
            buf.writeInt(z[i]);
            buf.writeFloat(spore[i]);
            buf.writeFloat(ley[i]);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
