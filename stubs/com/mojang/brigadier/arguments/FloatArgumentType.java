// Stand-in for Brigadier's com.mojang.brigadier.arguments.FloatArgumentType (plain host stand-in, not the real class).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A float argument within bounds. */
public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min) { return floatArg(min, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, Float.class); }


    @Override public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float v = reader.readFloat();
        // Bound errors use a new SimpleCommandExceptionType with the full text, where Brigadier
        // throws its shared built-in floatTooLow and floatTooHigh types.
        if (v < minimum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Float must not be less than " + minimum + ", found " + v)).createWithContext(reader);
        }
        if (v > maximum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Float must not be more than " + maximum + ", found " + v)).createWithContext(reader);
        }
        return v;
    }
}
