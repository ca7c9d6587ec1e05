// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.ResourceLocationArgument (plain host stand-in, not the real class).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.resources.ResourceLocation;

/** A namespaced id. */
public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    private ResourceLocationArgument() {}

    public static ResourceLocationArgument id() { return new ResourceLocationArgument(); }
    public static ResourceLocationArgument m_106984_() { return id(); }
    public static ResourceLocation getId(CommandContext<?> ctx, String name) { return ctx.getArgument(name, ResourceLocation.class); }
    public static ResourceLocation m_107011_(CommandContext<?> ctx, String name) { return getId(ctx, name); }

    @Override public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Invalid ID")).createWithContext(reader);
        }
        return id;
    }
}
