// Stand-in for Brigadier's com.mojang.brigadier.tree.ArgumentCommandNode (plain host stand-in, not the real class).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.function.Predicate;

/** A node that parses a named argument. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    /**
     * Stored but never read here, while Brigadier's node offers these suggestions when completing
     * input.
     */
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
                               CommandNode<S> redirect, SuggestionProvider<S> customSuggestions) {
        super(command, requirement, redirect);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }
    public ArgumentType<T> getType() { return type; }
    @Override public String getName() { return name; }
    @Override public String toString() { return "<argument " + name + ":" + type + ">"; }
}
