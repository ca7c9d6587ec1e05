// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (plain host stand-in, not the real class).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command that could not be parsed or run, with its message and (when known) the input and cursor. */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Object type, Message message) { this(type, message, null, -1); }
    public CommandSyntaxException(Object type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    @Override public String getMessage() {
        String m = message.getString();
        if (input == null || cursor < 0) return m;
        int from = Math.max(0, cursor - 10);
        return m + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, Math.min(input.length(), cursor)) + "<--[HERE]";
    }
}
