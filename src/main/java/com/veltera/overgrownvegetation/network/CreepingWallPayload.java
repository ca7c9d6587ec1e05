package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A creeping wall update: its id, the kind of update, a base position, the
 * cells packed as offsets from the base, and its growth speed.
 */
public record CreepingWallPayload(int wallId, byte kind, BlockPos base, int[] cells, float blocksPerTick)
        implements CustomPacketPayload {

    public static final byte ADD = 0;
    public static final byte SNAPSHOT = 1;
    public static final byte STOP = 2;
    public static final byte CLEAR = 3;
    public static final byte OMEN = 4;

    public static final CustomPacketPayload.Type<CreepingWallPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("creeping_wall"));

    public static final StreamCodec<FriendlyByteBuf, CreepingWallPayload> STREAM_CODEC =
            StreamCodec.ofMember(CreepingWallPayload::write, CreepingWallPayload::read);

    private static CreepingWallPayload read(FriendlyByteBuf buf) {
        int wallId = buf.m_130242_();
        byte kind = buf.readByte();
        BlockPos base = buf.m_130135_();
        int length = buf.m_130242_();
        int[] cells = new int[length];
        for (int i = 0; i < length; i++) {
            // readMedium sign-extends, so a cell with dx of 0 or more comes back negative; dx, dy
            // and dz mask each byte, so decoding is unaffected.
            cells[i] = buf.readMedium();
        }
        return new CreepingWallPayload(wallId, kind, base, cells, buf.readFloat());
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(this.wallId);
        buf.writeByte(this.kind);
        buf.m_130064_(this.base);
        buf.m_130130_(this.cells.length);
        for (int packed : this.cells) {
            buf.writeMedium(packed);
        }
        buf.writeFloat(this.blocksPerTick);
    }

    /**
     * Approximate encoded size in bytes: a fixed header plus three bytes per cell.
     */
    public int approxBytes() {
        // For example, 100 cells give 16 + 300 = 316 bytes.
        return 16 + 3 * this.cells.length;
    }

    /** Packs three offsets, each biased by 128 into one byte, into a 24-bit value. */
    public static int pack(int dx, int dy, int dz) {
        // Each offset must be in -128..127 so its biased value fits one byte; e.g. (1, -2, 3)
        // packs to 0x817E83. A value outside that range spills into the neighboring byte.
        return (dx + 128) << 16 | (dy + 128) << 8 | (dz + 128);
    }

    public static int dx(int packed) { return ((packed >> 16) & 0xFF) - 128; }

    public static int dy(int packed) { return ((packed >> 8) & 0xFF) - 128; }

    public static int dz(int packed) { return (packed & 0xFF) - 128; }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
