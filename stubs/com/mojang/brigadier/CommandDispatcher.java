// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (plain host stand-in, not the real class).
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a line along it and runs the command of the last node. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }
    public int execute(StringReader input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
        CommandContext<S> ctx = parse.getContext();
        if (ctx == null || ctx.getCommand() == null) {
            throw new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command")).createWithContext(parse.getReader());
        }
        // Only the final node's command runs here; Brigadier also applies forks, redirect
        // modifiers and result consumers.
        return ctx.getCommand().run(ctx);
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        Attempt<S> a = parseNodes(root, new StringReader(command), source, new LinkedHashMap<>(), new ArrayList<>());
        return new ParseResults<>(a.context, a.context == null ? a.error : null, a.reader);
    }

    private static final class Attempt<S> {
        CommandContext<S> context;
        CommandSyntaxException error;
        StringReader reader;
    }

    /**
     * Brigadier parses each usable child, sorts the outcomes and keeps the best. This stub returns
     * the first path that ends on a command. Otherwise it keeps one error: the first one met,
     * unless a deeper sub-path fails further along.
     */
    private Attempt<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, List<CommandNode<S>> path) {
        Attempt<S> best = new Attempt<>();
        best.reader = reader;
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getOrderedChildren()) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            r.setCursor(start);
            Map<String, Object> nextArgs = new LinkedHashMap<>(args);
            try {
                if (child instanceof LiteralCommandNode<S> lit) {
                    int from = r.getCursor();
                    while (r.canRead() && r.peek() != ' ') r.skip();
                    if (!r.getString().substring(from, r.getCursor()).equals(lit.getLiteral())) {
                        r.setCursor(from);
                        throw new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command")).createWithContext(r);
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> arg) {
                    ArgumentType<?> type = arg.getType();
                    nextArgs.put(arg.getName(), type.parse(r));
                }
                if (r.canRead() && r.peek() != ' ') {
                    throw new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data")).createWithContext(r);
                }
            } catch (CommandSyntaxException e) {
                if (best.error == null) best.error = e;
                continue;
            } catch (RuntimeException e) {
                // Brigadier wraps such failures in its dispatcher parse error with a fixed prefix;
                // here only the bare message is kept.
                if (best.error == null) best.error = new SimpleCommandExceptionType(new LiteralMessage(String.valueOf(e.getMessage()))).createWithContext(r);
                continue;
            }
            List<CommandNode<S>> nextPath = new ArrayList<>(path);
            nextPath.add(child);
            if (r.canRead(2)) {
                r.skip();
                // Parsing goes on at the redirect target with the same arguments, while Brigadier
                // starts a fresh child context there.
                CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
                Attempt<S> sub = parseNodes(next, r, source, nextArgs, nextPath);
                if (sub.context != null) return sub;
                if (sub.error != null && (best.error == null || best.error.getCursor() < sub.error.getCursor())) best.error = sub.error;
            } else {
                if (r.canRead()) r.skip();
                Attempt<S> done = new Attempt<>();
                done.reader = r;
                if (child.getCommand() != null) {
                    done.context = new CommandContext<>(source, r.getString(), nextArgs, child.getCommand(), nextPath);
                    return done;
                }
                if (best.error == null || best.error.getCursor() <= r.getCursor()) {
                    best.error = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command")).createWithContext(r);
                }
            }
        }
        if (best.error == null && node != root) {
            best.error = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command")).createWithContext(reader);
        } else if (best.error == null) {
            best.error = new SimpleCommandExceptionType(new LiteralMessage("Unknown command")).createWithContext(reader);
        }
        return best;
    }
}
