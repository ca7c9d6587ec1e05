// Stand-in for Brigadier's com.mojang.brigadier.builder.LiteralArgumentBuilder (plain host stand-in, not the real class).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** Builds a literal node. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;
    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }
    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }
    public String getLiteral() { return literal; }
    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }
    @Override public LiteralCommandNode<S> build() {
        // The node gets no redirect modifier or fork flag, though Brigadier's builder passes both
        // on.
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, getCommand(), getRequirement(), getRedirect());
        for (CommandNode<S> a : getArguments()) node.addChild(a);
        return node;
    }
}
