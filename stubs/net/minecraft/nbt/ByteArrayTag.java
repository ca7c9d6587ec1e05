// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteArrayTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** A byte array NBT value. */
public class ByteArrayTag implements Tag {
    private byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsByteArray() { return data; }
    @Override public byte getId() { return Tag.TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    /**
     * Gives the form "[1, 2]", unlike Minecraft's "[B;1B,2B]".
     */
    @Override public String getAsString() { return Arrays.toString(data); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
