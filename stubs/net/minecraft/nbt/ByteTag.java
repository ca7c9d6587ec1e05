// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte NBT value. */
public class ByteTag extends NumericTag {
    private final byte data;
    ByteTag(byte data) { this.data = data; }
    /**
     * Makes a new tag on every call, where Minecraft hands out cached instances, so == between
     * equal tags differs from Minecraft.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);
    public static ByteTag valueOf(boolean b) { return b ? ONE : ZERO; }

    @Override public byte getId() { return Tag.TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public String getAsString() { return data + "b"; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof ByteTag t && t.data == data; }
    @Override public int hashCode() { return Integer.hashCode(data); }
}
