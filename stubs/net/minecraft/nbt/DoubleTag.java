// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.DoubleTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A double NBT value. */
public class DoubleTag extends NumericTag {
    private final double data;
    DoubleTag(double data) { this.data = data; }
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }
    public static DoubleTag m_128500_(double v) { return valueOf(v); }

    @Override public byte getId() { return Tag.TAG_DOUBLE; }
    @Override public DoubleTag copy() { return this; }
    @Override public String getAsString() { return data + "d"; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    /**
     * Truncates toward zero, so -1.5 gives -1, where Minecraft floors and gives -2; the int, short
     * and byte getters here do the same.
     */
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof DoubleTag t && t.data == data; }
    @Override public int hashCode() { return Double.hashCode(data); }
}
