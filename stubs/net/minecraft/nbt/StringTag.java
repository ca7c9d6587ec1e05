// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.StringTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A string NBT value. */
public class StringTag implements Tag {
    private final String data;
    private StringTag(String data) { this.data = data; }
    public static StringTag valueOf(String v) { return new StringTag(v); }
    public static StringTag m_129297_(String v) { return valueOf(v); }
    @Override public byte getId() { return Tag.TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public String getAsString() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    /**
     * Always double-quotes; the public class single-quotes text whose first quote mark is a double
     * quote.
     */
    @Override public String toString() { return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
