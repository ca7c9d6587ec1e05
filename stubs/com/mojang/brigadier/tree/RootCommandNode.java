// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode (plain host stand-in, not the real class).
package com.mojang.brigadier.tree;

/** The root of the command tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true, null); }
    @Override public String getName() { return ""; }
    @Override public String toString() { return "<root>"; }
}
