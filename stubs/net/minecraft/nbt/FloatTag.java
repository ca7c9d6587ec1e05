// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.FloatTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A float NBT value. */
public class FloatTag extends NumericTag {
    private final float data;
    FloatTag(float data) { this.data = data; }
    public static FloatTag valueOf(float v) { return new FloatTag(v); }

    @Override public byte getId() { return Tag.TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public String getAsString() { return data + "f"; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public long getAsLong() { return (long) data; }
    /**
     * Truncates toward zero, so -1.5f gives -1, where Minecraft floors to -2; the short and byte
     * getters here do likewise.
     */
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof FloatTag t && t.data == data; }
    @Override public int hashCode() { return Float.hashCode(data); }
}
