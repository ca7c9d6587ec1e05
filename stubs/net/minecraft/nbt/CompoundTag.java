// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A string-keyed map of NBT values with typed getters (a missing or mistyped key reads as 0/""/empty). */
public class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<CompoundTag>() {
        @Override public <T> DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }
        @Override public <T> DataResult<CompoundTag> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            Tag t = NbtOps.convertFrom(ops, input);
            return t instanceof CompoundTag c ? DataResult.success(c) : DataResult.error(() -> "Not a compound tag: " + t);
        }
    };
    public static final Codec<CompoundTag> f_128325_ = CODEC;

    private final Map<String, Tag> tags;

    /**
     * Keeps insertion order, so getAllKeys, write and toString follow the order of the puts;
     * Minecraft backs the tag with a HashMap, whose order is not defined.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return Tag.TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public Set<String> m_128431_() { return getAllKeys(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean m_128456_() { return isEmpty(); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public Tag m_128365_(String key, Tag value) { return put(key, value); }
    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void m_128344_(String key, byte v) { putByte(key, v); }
    public void putShort(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void m_128405_(String key, int v) { putInt(key, v); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void m_128356_(String key, long v) { putLong(key, v); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void m_128350_(String key, float v) { putFloat(key, v); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void m_128347_(String key, double v) { putDouble(key, v); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void m_128359_(String key, String v) { putString(key, v); }
    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void m_128379_(String key, boolean v) { putBoolean(key, v); }
    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    public void m_128382_(String key, byte[] v) { putByteArray(key, v); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void m_128385_(String key, int[] v) { putIntArray(key, v); }
    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }
    public void m_128388_(String key, long[] v) { putLongArray(key, v); }
    public void putUUID(String key, UUID id) { tags.put(key, NbtUtils.createUUID(id)); }
    public void m_128362_(String key, UUID id) { putUUID(key, id); }

    public Tag get(String key) { return tags.get(key); }
    public Tag m_128423_(String key) { return get(key); }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? Tag.TAG_END : t.getId(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean m_128441_(String key) { return contains(key); }
    /** Whether the key holds a value of the type (99 = any number). */
    public boolean contains(String key, int type) {
        int t = getTagType(key);
        if (t == type) return true;
        if (type != Tag.TAG_ANY_NUMERIC) return false;
        return t >= Tag.TAG_BYTE && t <= Tag.TAG_DOUBLE;
    }
    public boolean m_128425_(String key, int type) { return contains(key, type); }
    public boolean hasUUID(String key) { Tag t = tags.get(key); return t instanceof IntArrayTag a && a.size() == 4; }
    public boolean m_128403_(String key) { return hasUUID(key); }

    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }
    public byte getByte(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsByte(); }
    public byte m_128445_(String key) { return getByte(key); }
    public short getShort(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsInt(); }
    public int m_128451_(String key) { return getInt(key); }
    public long getLong(String key) { NumericTag n = num(key); return n == null ? 0L : n.getAsLong(); }
    public long m_128454_(String key) { return getLong(key); }
    public float getFloat(String key) { NumericTag n = num(key); return n == null ? 0.0F : n.getAsFloat(); }
    public float m_128457_(String key) { return getFloat(key); }
    public double getDouble(String key) { NumericTag n = num(key); return n == null ? 0.0 : n.getAsDouble(); }
    public double m_128459_(String key) { return getDouble(key); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public boolean m_128471_(String key) { return getBoolean(key); }
    public String getString(String key) { Tag t = tags.get(key); return t instanceof StringTag ? t.getAsString() : ""; }
    public String m_128461_(String key) { return getString(key); }
    public byte[] getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag t ? t.getAsByteArray() : new byte[0]; }
    public byte[] m_128463_(String key) { return getByteArray(key); }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public int[] m_128465_(String key) { return getIntArray(key); }
    public long[] getLongArray(String key) { return tags.get(key) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0]; }
    public long[] m_128467_(String key) { return getLongArray(key); }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public CompoundTag m_128469_(String key) { return getCompound(key); }
    /** The list at the key when its elements have the type, else a new empty list. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }
    public ListTag m_128437_(String key, int type) { return getList(key, type); }
    public UUID getUUID(String key) { return NbtUtils.loadUUID(tags.get(key)); }
    public UUID m_128342_(String key) { return getUUID(key); }

    public void remove(String key) { tags.remove(key); }
    public void m_128473_(String key) { remove(key); }

    /** Copies every entry of the other tag in, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag oc && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(oc);
            else tags.put(e.getKey(), v.copy());
        }
        return this;
    }

    @Override public CompoundTag copy() {
        Map<String, Tag> out = new LinkedHashMap<>();
        for (Map.Entry<String, Tag> e : tags.entrySet()) out.put(e.getKey(), e.getValue().copy());
        return new CompoundTag(out);
    }
    @Override public CompoundTag m_6426_() { return copy(); }
    @Override public String getAsString() { return toString(); }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(Tag.TAG_END);
    }
    @Override public boolean equals(Object o) { return this == o || (o instanceof CompoundTag c && tags.equals(c.tags)); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Writes keys bare even when they hold spaces or other characters that Minecraft's text form
     * puts in quotes.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
