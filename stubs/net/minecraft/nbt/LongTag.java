// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A long NBT value. */
public class LongTag extends NumericTag {
    private final long data;
    LongTag(long data) { this.data = data; }
    /**
     * Allocates a new tag on every call, while the public class hands out cached instances for
     * small values.
     */
    public static LongTag valueOf(long v) { return new LongTag(v); }

    @Override public byte getId() { return Tag.TAG_LONG; }
    @Override public LongTag copy() { return this; }
    @Override public String getAsString() { return data + "L"; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public long getAsLong() { return data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof LongTag t && t.data == data; }
    @Override public int hashCode() { return Long.hashCode(data); }
}
