// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtUtils (plain host stand-in, not the real class).
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/** NBT forms of positions, UUIDs and block states. */
public final class NbtUtils {
    /** The data version written into saved roots. */
    private static final int DATA_VERSION = 3465;

    private NbtUtils() {}

    public static CompoundTag writeBlockPos(BlockPos pos) {
        CompoundTag t = new CompoundTag();
        t.putInt("X", pos.getX());
        t.putInt("Y", pos.getY());
        t.putInt("Z", pos.getZ());
        return t;
    }
    public static CompoundTag m_129224_(BlockPos pos) { return writeBlockPos(pos); }
    public static BlockPos readBlockPos(CompoundTag t) { return new BlockPos(t.getInt("X"), t.getInt("Y"), t.getInt("Z")); }
    public static BlockPos m_129239_(CompoundTag t) { return readBlockPos(t); }
    /** The position stored under the key (a compound with X/Y/Z or an int array of 3), if there is one. */
    public static Optional<BlockPos> readBlockPos(CompoundTag t, String key) {
        Tag v = t.get(key);
        if (v instanceof CompoundTag c && c.contains("X", Tag.TAG_ANY_NUMERIC)) return Optional.of(readBlockPos(c));
        if (v instanceof IntArrayTag a && a.size() == 3) {
            int[] p = a.getAsIntArray();
            return Optional.of(new BlockPos(p[0], p[1], p[2]));
        }
        return Optional.empty();
    }

    public static IntArrayTag createUUID(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }
    public static IntArrayTag m_129226_(UUID id) { return createUUID(id); }
    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.size() != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with 4 ints, but found " + tag);
        }
        int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }
    public static UUID m_129233_(Tag tag) { return loadUUID(tag); }

    /** {Name: block id, Properties: {name: value}}. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag t = new CompoundTag();
        t.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                props.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            }
            t.put("Properties", props);
        }
        return t;
    }
    public static CompoundTag m_129202_(BlockState state) { return writeBlockState(state); }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> p, Comparable<?> v) { return p.getName((T) v); }

    /** The state named by the tag (air when the block is unknown); unknown properties keep their defaults. */
    public static BlockState readBlockState(HolderLookup<Block> blocks, CompoundTag t) {
        if (!t.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        // A malformed name gives air here through tryParse; the public class builds the location
        // directly and so throws on it.
        ResourceLocation id = ResourceLocation.tryParse(t.getString("Name"));
        Block block = id == null ? null : blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value()).orElse(null);
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        if (t.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag props = t.getCompound("Properties");
            StateDefinition<Block, BlockState> def = block.getStateDefinition();
            for (String name : props.getAllKeys()) {
                Property<?> p = def.getProperty(name);
                if (p != null) state = withValue(state, p, props.getString(name));
            }
        }
        return state;
    }
    public static BlockState m_247651_(HolderLookup<Block> blocks, CompoundTag t) { return readBlockState(blocks, t); }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String name) {
        Optional<T> v = p.getValue(name);
        // A value the property cannot parse keeps the old state silently; the public class does
        // the same but logs a warning.
        return v.isPresent() ? state.setValue(p, v.get()) : state;
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag t) {
        // Writes a fixed number, while the public class takes the data version of the running
        // game.
        t.putInt("DataVersion", DATA_VERSION);
        return t;
    }
    public static CompoundTag m_264171_(CompoundTag t) { return addCurrentDataVersion(t); }
}
