// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (plain host stand-in, not the real class).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** A state as text: the block id with its property values, e.g. "minecraft:oak_log[axis=y]". */
    public static final Codec<BlockState> CODEC = Codec.STRING.comapFlatMap(BlockState::parse, BlockState::write);
    public static final Codec<BlockState> f_61039_ = CODEC;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() { return this; }

    private static String write(BlockState state) {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (state.getValues().isEmpty()) return id;
        return id + state.getValues().entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }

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
