// Stand-in for Brigadier's com.mojang.brigadier.builder.ArgumentBuilder (plain host stand-in, not the real class).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Collection;
import java.util.function.Predicate;

/** Builds a command node with its children, command and requirement. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    /**
     * The redirect target is fixed at null because this stub has no redirect or fork methods, so
     * getRedirect always gives null; Brigadier's redirect sets it.
     */
    private final CommandNode<S> target = null;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) { arguments.addChild(argument.build()); return getThis(); }
    public T then(CommandNode<S> argument) { arguments.addChild(argument); return getThis(); }
    public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }
    public T executes(Command<S> command) { this.command = command; return getThis(); }
    public Command<S> getCommand() { return command; }
    public T requires(Predicate<S> requirement) { this.requirement = requirement; return getThis(); }
    public Predicate<S> getRequirement() { return requirement; }
    public CommandNode<S> getRedirect() { return target; }

    public abstract CommandNode<S> build();
}
