// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongArrayTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** A long array NBT value. */
public class LongArrayTag implements Tag {
    private long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(java.util.List<Long> data) { this(data.stream().mapToLong(Long::longValue).toArray()); }
    public long[] getAsLongArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return Tag.TAG_LONG_ARRAY; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    /**
     * Gives plain Arrays text such as [1, 2]; the public class gives SNBT text such as [L;1L,2L].
     */
    @Override public String getAsString() { return Arrays.toString(data); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() { return "[L;" + Arrays.toString(data).substring(1); }
}
