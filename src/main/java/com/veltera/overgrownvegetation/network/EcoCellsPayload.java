/*
 * Holds a square grid of cells around (centerX, centerZ), with one prey byte and one hunter byte
 * per cell, stored row by row. write and read must keep the same field order: the two centre ints,
 * then shift, then radius, then prey, then hunter. index turns a coordinate into a slot that is
 * valid in both arrays. pack and unpack convert a fraction from 0 to 1 to a byte and back.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;

public record EcoCellsPayload(int centerX, int centerZ, byte shift, byte radius,
                              byte[] prey, byte[] hunter)
        implements CustomPacketPayload {

    public static final EcoCellsPayload NONE = new EcoCellsPayload(
            0, 0, (byte) 2, (byte) 0, new byte[0], new byte[0]);

    public static final Type<EcoCellsPayload> TYPE =
            new Type<>(OvergrownVegetation.id("eco_cells"));

    public static final StreamCodec<FriendlyByteBuf, EcoCellsPayload> STREAM_CODEC =
            StreamCodec.ofMember(EcoCellsPayload::write, EcoCellsPayload::read);

    private static EcoCellsPayload read(FriendlyByteBuf buf) {
        int cx = buf.m_130242_();
        int cz = buf.m_130242_();
        byte shift = buf.readByte();
        byte r = buf.readByte();
        byte[] prey = buf.m_130101_(1024);
        byte[] hunter = buf.m_130101_(1024);
        return new EcoCellsPayload(cx, cz, shift, r, prey, hunter);
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(centerX);
        buf.m_130130_(centerZ);
        buf.writeByte(shift);
        buf.writeByte(radius);
        buf.m_130087_(prey);
        buf.m_130087_(hunter);
    }

    public boolean empty() {
        return prey.length == 0;
    }

    public int side() {
        return 2 * radius + 1;
    }

    /**
     * Returns -1 when the payload is empty, when either offset exceeds radius, or when the slot
     * runs past either array. Example: with centre (10, 20) and radius 2, side is 5. The point
     * (11, 19) gives dx 1 and dz -1, so i = (−1 + 2) * 5 + (1 + 2) = 8.
     */
    public int index(int x, int z) {
        int dx = x - centerX;
        int dz = z - centerZ;
        if (empty() || Math.abs(dx) > radius || Math.abs(dz) > radius) {
            return -1;
        }
        int i = (dz + radius) * side() + (dx + radius);
        return i < prey.length && i < hunter.length ? i : -1;
    }

    public static float unpack(byte b) {
        return (b & 0xFF) / 255f;
    }

    /**
     * Clamps before scaling, so 1.7 packs as 255 (stored as byte -1) and 0.5 rounds 127.5 up to
     * 128. unpack reads the byte as unsigned, so 255 comes back as 1.0.
     */
    public static byte pack(double value) {
        return (byte) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255.0);
    }

    /**
     * Compares array contents, which the record's generated equals does not do for array
     * components; a null argument gives false.
     */
    public boolean sameAs(EcoCellsPayload other) {
        return other != null
                && centerX == other.centerX
                && centerZ == other.centerZ
                && shift == other.shift
                && radius == other.radius
                && Arrays.equals(prey, other.prey)
                && Arrays.equals(hunter, other.hunter);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
