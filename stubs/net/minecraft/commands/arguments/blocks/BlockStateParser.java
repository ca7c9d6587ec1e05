// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.blocks.BlockStateParser (plain host stand-in, not the real class).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Parses "namespace:block[prop=value,...]" into a block state. */
public final class BlockStateParser {
    private BlockStateParser() {}

    /**
     * allowNbt is ignored here: a `{...}` NBT part ends in "Unexpected trailing data", while
     * Minecraft parses it when allowNbt is true. The result here also carries only the state, not
     * the parsed properties or NBT.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        ResourceLocation id = ResourceLocation.tryParse(text.substring(start, reader.getCursor()));
        if (id == null) throw fail(reader, "Invalid ID");
        Optional<? extends net.minecraft.core.Holder<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) throw fail(reader, "Unknown block type '" + id + "'");
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                String name = reader.readUnquotedString();
                Property<?> p = block.getStateDefinition().getProperty(name);
                if (p == null) throw fail(reader, "Block " + id + " does not have property '" + name + "'");
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                String value = reader.readUnquotedString();
                // A property given twice is accepted here, and the last value wins; Minecraft
                // rejects a property that is set more than once.
                state = set(state, p, value, reader);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        if (reader.canRead()) throw fail(reader, "Unexpected trailing data");
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String value, StringReader reader) throws CommandSyntaxException {
        Optional<T> v = p.getValue(value);
        if (v.isEmpty()) throw fail(reader, "Block property '" + p.getName() + "' can't take value '" + value + "'");
        return state.setValue(p, v.get());
    }

    private static CommandSyntaxException fail(StringReader reader, String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    /** The parsed state. */
    public record BlockResult(BlockState blockState) { }
}
