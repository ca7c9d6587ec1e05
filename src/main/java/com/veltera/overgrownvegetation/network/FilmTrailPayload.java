/*
 * Packs up to MAX film trail points into an int array of owners and a flat float array holding
 * STRIDE values per point. of builds both arrays from a list of points. write sends a count
 * followed by each owner and its five floats, and read consumes them in the same order. Both of
 * and read cap the count at MAX, so a longer list keeps only its first 256 points.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.FilmTrails;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** A batch of film trail points. */
public record FilmTrailPayload(int[] owners, float[] values) implements CustomPacketPayload {

    public static final Type<FilmTrailPayload> TYPE =
            new Type<>(OvergrownVegetation.id("film_trail"));

    public static final StreamCodec<FriendlyByteBuf, FilmTrailPayload> STREAM_CODEC =
            StreamCodec.ofMember(FilmTrailPayload::write, FilmTrailPayload::read);

    /** x + y + z + width + strength per point. */
    public static final int STRIDE = 5;
    /**
     * Shared cap for of and read. write sends owners.length as the count, which stays within this
     * cap for payloads built by of or read.
     */
    static final int MAX = 256;

    /**
     * Point i occupies values[i * 5] through values[i * 5 + 4]. For example, the third point (i =
     * 2) has x at index 10 and strength at index 14. The point's coordinates are narrowed to float
     * here.
     */
    public static FilmTrailPayload of(List<FilmTrails.Point> list) {
        int count = Math.min(list.size(), MAX);
        int[] owners = new int[count];
        float[] values = new float[count * STRIDE];
        for (int i = 0; i < count; i++) {
            FilmTrails.Point p = list.get(i);
            owners[i] = p.owner();
            values[i * STRIDE] = (float) p.x();
            values[i * STRIDE + 1] = (float) p.y();
            values[i * STRIDE + 2] = (float) p.z();
            values[i * STRIDE + 3] = p.width();
            values[i * STRIDE + 4] = p.strength();
        }
        return new FilmTrailPayload(owners, values);
    }

    private static FilmTrailPayload read(FriendlyByteBuf buf) {
        int count = Math.min(buf.m_130242_(), MAX);
        int[] owners = new int[count];
        float[] values = new float[count * STRIDE];
        for (int i = 0; i < count; i++) {
            owners[i] = buf.m_130242_();
            for (int c = 0; c < STRIDE; c++) {
                values[i * STRIDE + c] = buf.readFloat();
            }
        }
        return new FilmTrailPayload(owners, values);
    }

    /**
     * Sends owners.length as the count and reads count * STRIDE floats from values, so values must
     * be at least that long.
     */
    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(owners.length);
        for (int i = 0; i < owners.length; i++) {
            buf.m_130130_(owners[i]);
            for (int c = 0; c < STRIDE; c++) {
                buf.writeFloat(values[i * STRIDE + c]);
            }
        }
    }

    /**
     * The point count, taken from owners rather than values.
     */
    public int size() {
        return owners.length;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
