// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A int NBT value. */
public class IntTag extends NumericTag {
    private final int data;
    IntTag(int data) { this.data = data; }
    /**
     * Always makes a new tag, where Minecraft reuses cached ones for small values, so == between
     * equal tags differs.
     */
    public static IntTag valueOf(int v) { return new IntTag(v); }

    @Override public byte getId() { return Tag.TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public String getAsString() { return data + ""; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof IntTag t && t.data == data; }
    @Override public int hashCode() { return Integer.hashCode(data); }
}
