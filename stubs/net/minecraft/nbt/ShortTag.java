// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ShortTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A short NBT value. */
public class ShortTag extends NumericTag {
    private final short data;
    ShortTag(short data) { this.data = data; }
    /**
     * Allocates a new tag on every call, while the public class hands out cached instances for
     * small values.
     */
    public static ShortTag valueOf(short v) { return new ShortTag(v); }

    @Override public byte getId() { return Tag.TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public String getAsString() { return data + "s"; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof ShortTag t && t.data == data; }
    @Override public int hashCode() { return Integer.hashCode(data); }
}
