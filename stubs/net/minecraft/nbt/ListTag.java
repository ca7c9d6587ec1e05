// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of NBT values of one type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), Tag.TAG_END); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    @Override public byte getId() { return Tag.TAG_LIST; }
    public int getElementType() { return type; }

    private boolean accept(Tag t) {
        if (t.getId() == Tag.TAG_END) return false;
        if (type == Tag.TAG_END) { type = t.getId(); return true; }
        return type == t.getId();
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) {
        if (!accept(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        return list.set(i, t);
    }
    @Override public void add(int i, Tag t) {
        if (!accept(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        list.add(i, t);
    }
    @Override public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = Tag.TAG_END;
        return old;
    }
    public boolean addTag(int i, Tag t) {
        if (!accept(t)) return false;
        list.add(i, t);
        return true;
    }

    public CompoundTag getCompound(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }
    public CompoundTag m_128728_(int i) { return getCompound(i); }
    public ListTag getList(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof ListTag l) return l;
        return new ListTag();
    }
    public int getInt(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof IntTag t) return t.getAsInt();
        return 0;
    }
    public int[] getIntArray(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag t) return t.getAsIntArray();
        return new int[0];
    }
    public int[] m_128767_(int i) { return getIntArray(i); }
    public long[] getLongArray(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof LongArrayTag t) return t.getAsLongArray();
        return new long[0];
    }
    public double getDouble(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t) return t.getAsDouble();
        return 0.0;
    }
    public double m_128772_(int i) { return getDouble(i); }
    public float getFloat(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof FloatTag t) return t.getAsFloat();
        return 0.0F;
    }
    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t.getId() == Tag.TAG_STRING ? t.getAsString() : t.toString();
    }
    public String m_128778_(int i) { return getString(i); }

    @Override public ListTag copy() {
        List<Tag> out = new ArrayList<>(list.size());
        // Every element is copied here, whereas the game's copy reuses the elements of value tag
        // types and copies only the others.
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out, type);
    }
    @Override public String getAsString() { return toString(); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? Tag.TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ListTag l && list.equals(l.list)); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        // The text is built from each element's own toString, whereas the game's ListTag text
        // comes from its string tag visitor.
        for (int i = 0; i < list.size(); i++) { if (i > 0) sb.append(','); sb.append(list.get(i)); }
        return sb.append(']').toString();
    }
}
