// Stand-in for Minecraft 1.20.1's net.minecraft.commands.Commands (plain host stand-in, not the real class).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

/** The server's command dispatcher and the builders commands are made with. */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Registers the vanilla command the stand-in knows: {@code execute in <dimension> run <command>}, nothing else of execute. */
    public Commands() {
        // Only `execute in <dimension> run <command>` is registered here, whereas Minecraft's
        // Commands constructor registers every vanilla command. `run` here takes the rest of the
        // line as one greedy string and parses it again as a fresh command. Minecraft instead
        // redirects `run` to the dispatcher's root node.
        dispatcher.register(literal("execute").requires(s -> s.hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("in").then(argument("dimension", net.minecraft.commands.arguments.ResourceLocationArgument.id())
                        .then(literal("run").then(argument("command", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    net.minecraft.resources.ResourceLocation id = net.minecraft.commands.arguments.ResourceLocationArgument.getId(ctx, "dimension");
                                    net.minecraft.server.level.ServerLevel level = ctx.getSource().getServer().getLevel(
                                            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id));
                                    if (level == null) throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(
                                            new com.mojang.brigadier.LiteralMessage("Unknown dimension '" + id + "'")).create();
                                    return dispatcher.execute(com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "command"),
                                            ctx.getSource().withLevel(level));
                                }))))));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return argument(name, type); }

    /** Runs the line (a leading '/' is dropped); errors go to the source as failures. Returns the command's result, 0 on failure. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(dispatcher.parse(line, source));
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    /** Which server kinds a command is registered for. */
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
