// Stand-in for Brigadier's com.mojang.brigadier.arguments.IntegerArgumentType (plain host stand-in, not the real class).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A int argument within bounds. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }


    @Override public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int v = reader.readInt();
        // Bound errors use a new SimpleCommandExceptionType with the full text, where Brigadier
        // throws its shared built-in integerTooLow and integerTooHigh types.
        if (v < minimum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Integer must not be less than " + minimum + ", found " + v)).createWithContext(reader);
        }
        if (v > maximum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Integer must not be more than " + maximum + ", found " + v)).createWithContext(reader);
        }
        return v;
    }
}
