// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode (plain host stand-in, not the real class).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.function.Predicate;

/** A node that matches one fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }
    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }
    @Override public String toString() { return "<literal " + literal + ">"; }
}
