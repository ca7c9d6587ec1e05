// Stand-in for Brigadier's com.mojang.brigadier.ParseResults (plain host stand-in, not the real class).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The result of parsing a command line: a runnable context, or the error that stopped it. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final CommandSyntaxException error;
    private final StringReader reader;

    public ParseResults(CommandContext<S> context, CommandSyntaxException error, StringReader reader) {
        this.context = context;
        this.error = error;
        this.reader = reader;
    }

    public CommandContext<S> getContext() { return context; }
    public CommandSyntaxException getError() { return error; }
    public StringReader getReader() { return reader; }
}
