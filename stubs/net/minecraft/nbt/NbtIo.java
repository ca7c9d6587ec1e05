// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads and writes a root compound in the binary NBT layout (uncompressed). */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            write(tag, (DataOutput) out);
        }
    }
    public static void m_128944_(CompoundTag tag, File file) throws IOException { write(tag, file); }

    /** The root compound of the file, or null when the file does not exist. */
    public static CompoundTag read(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return read((DataInput) in);
        }
    }
    public static CompoundTag m_128937_(File file) throws IOException { return read(file); }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(in, type, 0);
    }

    private static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: { byte[] b = new byte[in.readInt()]; in.readFully(b); return new ByteArrayTag(b); }
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                // An element type of end with a nonzero count fails below through the default case
                // as an unknown type; the public class rejects it with its own missing-type error.
                byte elem = in.readByte();
                int n = in.readInt();
                List<Tag> l = new ArrayList<>(Math.max(0, n));
                for (int i = 0; i < n; i++) l.add(readPayload(in, elem, depth + 1));
                return new ListTag(l, n == 0 ? Tag.TAG_END : elem);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> m = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    m.put(key, readPayload(in, t, depth + 1));
                }
                return new CompoundTag(m);
            }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
