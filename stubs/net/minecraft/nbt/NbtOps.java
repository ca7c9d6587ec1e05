// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtOps (plain host stand-in, not the real class).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** DynamicOps over NBT tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    public static final NbtOps f_128958_ = INSTANCE;

    private NbtOps() {}

    /**
     * Gives a new empty compound, while the public class gives the end tag.
     */
    @Override public Tag empty() { return new CompoundTag(); }
    @Override public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createString(String v) { return StringTag.valueOf(v); }
    /**
     * Always builds a plain list; the public class turns a stream of only byte, int or long tags
     * into the matching array tag.
     */
    @Override public Tag createList(Stream<Tag> values) {
        ListTag l = new ListTag();
        values.forEach(l::add);
        return l;
    }
    @Override public Tag createMap(Map<String, Tag> values) {
        CompoundTag c = new CompoundTag();
        values.forEach(c::put);
        return c;
    }
    @Override public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }
    @Override public Tag createLongList(LongStream values) { return new LongArrayTag(values.toArray()); }

    @Override public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + t);
    }
    @Override public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + t);
    }
    /**
     * Byte array tags fall through to the error here, though the public class streams them like
     * the other array tags.
     */
    @Override public DataResult<Stream<Tag>> getStream(Tag t) {
        if (t instanceof ListTag l) return DataResult.success(new ArrayList<>(l).stream());
        if (t instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(i -> (Tag) IntTag.valueOf(i)));
        if (t instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(i -> (Tag) LongTag.valueOf(i)));
        return DataResult.error(() -> "Not a list: " + t);
    }
    @Override public DataResult<Map<String, Tag>> getMap(Tag t) {
        if (!(t instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + t);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String k : c.getAllKeys()) out.put(k, c.get(k));
        return DataResult.success(out);
    }

    /** The tag written in another format. */
    public <U> U convertTo(DynamicOps<U> ops, Tag t) {
        if (ops == this) { @SuppressWarnings("unchecked") U u = (U) t; return u; }
        if (t instanceof ByteTag b) return ops.createByte(b.getAsByte());
        if (t instanceof ShortTag s) return ops.createShort(s.getAsShort());
        if (t instanceof IntTag i) return ops.createInt(i.getAsInt());
        if (t instanceof LongTag l) return ops.createLong(l.getAsLong());
        if (t instanceof FloatTag f) return ops.createFloat(f.getAsFloat());
        if (t instanceof DoubleTag d) return ops.createDouble(d.getAsDouble());
        if (t instanceof StringTag s) return ops.createString(s.getAsString());
        if (t instanceof IntArrayTag a) return ops.createIntList(IntStream.of(a.getAsIntArray()));
        if (t instanceof LongArrayTag a) return ops.createLongList(LongStream.of(a.getAsLongArray()));
        if (t instanceof ListTag l) { List<U> out = new ArrayList<>(); for (Tag e : l) out.add(convertTo(ops, e)); return ops.createList(out.stream()); }
        if (t instanceof CompoundTag c) { Map<String, U> out = new LinkedHashMap<>(); for (String k : c.getAllKeys()) out.put(k, convertTo(ops, c.get(k))); return ops.createMap(out); }
        // Byte array tags also reach this fallback and become the target's empty value, where the
        // public class writes them as a byte list.
        return ops.empty();
    }

    /** A value of another format as a tag. */
    static <U> Tag convertFrom(DynamicOps<U> ops, U input) {
        if (ops == INSTANCE) return (Tag) input;
        DataResult<Map<String, U>> m = ops.getMap(input);
        if (m.isSuccess()) { CompoundTag c = new CompoundTag(); m.result().get().forEach((k, v) -> c.put(k, convertFrom(ops, v))); return c; }
        DataResult<Stream<U>> s = ops.getStream(input);
        if (s.isSuccess()) { ListTag l = new ListTag(); s.result().get().forEach(v -> l.add(convertFrom(ops, v))); return l; }
        DataResult<String> str = ops.getStringValue(input);
        if (str.isSuccess()) return StringTag.valueOf(str.result().get());
        DataResult<Number> n = ops.getNumberValue(input);
        if (n.isSuccess()) {
            Number v = n.result().get();
            if (v instanceof Integer) return IntTag.valueOf(v.intValue());
            if (v instanceof Long) return LongTag.valueOf(v.longValue());
            if (v instanceof Float) return FloatTag.valueOf(v.floatValue());
            if (v instanceof Byte) return ByteTag.valueOf(v.byteValue());
            if (v instanceof Short) return ShortTag.valueOf(v.shortValue());
            return DoubleTag.valueOf(v.doubleValue());
        }
        return new CompoundTag();
    }
}
