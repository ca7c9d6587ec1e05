// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (plain host stand-in, not the real class).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /**
     * A state as a data file writes it, {"Name": "minecraft:oak_log", "Properties": {"axis": "y"}} (no Properties: the
     * block's default state), read through its text "minecraft:oak_log[axis=y]".
     */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.<Map.Entry<String, Map<String, String>>>create(i -> i.group(
            Codec.STRING.fieldOf("Name").forGetter(Map.Entry::getKey),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Map.Entry::getValue))
            .apply(i, Map::entry)).comapFlatMap(e -> parse(e.getKey() + e.getValue().entrySet().stream()
                    .map(p -> p.getKey() + "=" + p.getValue()).collect(Collectors.joining(",", "[", "]"))), BlockState::named);
    public static final Codec<BlockState> f_61039_ = CODEC;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() { return this; }

    private static Map.Entry<String, Map<String, String>> named(BlockState state) {
        Map<String, String> properties = new java.util.LinkedHashMap<>();
        state.getValues().forEach((p, v) -> properties.put(p.getName(), name(p, v)));
        return Map.entry(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())), properties);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }

    /**
     * Any property name the block does not define, or any value its property cannot parse, fails
     * the whole decode here. The game's codec ignores property names it does not know and falls
     * back to the default value for a bad one.
     */
    private static DataResult<BlockState> parse(String text) {
        int br = text.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(br < 0 ? text : text.substring(0, br));
        Block block = id == null || !BuiltInRegistries.BLOCK.containsKey(id) ? null : BuiltInRegistries.BLOCK.get(id);
        if (block == null) return DataResult.error(() -> "Unknown block: " + text);
        BlockState state = block.defaultBlockState();
        if (br >= 0 && text.endsWith("]")) {
            for (String pair : text.substring(br + 1, text.length() - 1).split(",")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                Property<?> p = block.getStateDefinition().getProperty(kv[0]);
                if (p == null || kv.length < 2) return DataResult.error(() -> "Unknown property " + pair + " of " + id);
                Optional<BlockState> next = with(state, p, kv[1]);
                if (next.isEmpty()) return DataResult.error(() -> "Bad value " + pair + " of " + id);
                state = next.get();
            }
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> Optional<BlockState> with(BlockState s, Property<T> p, String v) {
        return p.getValue(v).map(t -> s.setValue(p, t));
    }
}
