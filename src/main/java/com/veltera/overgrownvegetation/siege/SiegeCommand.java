/*
 * Adds an "ov siege" command tree whose start and stop branches both act on the overworld's
 * SiegeData, whichever dimension the sender is in. Start refuses on peaceful difficulty and when
 * SiegeData.start returns false; otherwise it announces the chosen block position. Stop fails
 * unless a siege is active. Both return 1 on success and 0 on failure, as Brigadier counts
 * results.
 */
package com.veltera.overgrownvegetation.siege;

import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.difficulty.Peaceful;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Registers {@code /ov siege start} and {@code /ov siege stop} (permission level 2).
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SiegeCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check is attached to the siege literal, so start and stop both inherit
        // it.
        event.getDispatcher().register(Commands.literal("ov")
                .then(Commands.literal("siege")
                        .requires(stack -> stack.hasPermission(2))
                        .then(Commands.literal("start").executes(SiegeCommand::start))
                        .then(Commands.literal("stop").executes(SiegeCommand::stop))));
    }

    private static int start(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getServer().overworld();
        // Peaceful is checked before start is attempted, so on peaceful difficulty no siege state
        // is touched and the sender gets its own message.
        if (Peaceful.is(level)) {
            source.sendFailure(Component.translatable("commands.overgrown_vegetation.peaceful_blocked"));
            return 0;
        }
        // BlockPos.containing floors each coordinate, so a sender at (10.7, 64.0, -3.2) starts the
        // siege at (10, 64, -4).
        BlockPos position = BlockPos.containing(source.getPosition());
        // A false return from start is reported as an already-active siege.
        if (!SiegeData.get(level).start(level, position)) {
            source.sendFailure(Component.translatable("commands.overgrown_vegetation.siege.already_active"));
            return 0;
        }
        // The true flag also relays the success message to other operators and the server log.
        source.sendSuccess(() -> Component.translatable(
                "commands.overgrown_vegetation.siege.started",
                position.getX(), position.getY(), position.getZ()), true);
        return 1;
    }

    /**
     * Stops the active siege in the overworld, or fails if none is running.
     */
    private static int stop(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getServer().overworld();
        SiegeData data = SiegeData.get(level);
        // Checking isActive first keeps stop from being called when no siege exists.
        if (!data.isActive()) {
            context.getSource().sendFailure(
                    Component.translatable("commands.overgrown_vegetation.siege.not_active"));
            return 0;
        }
        data.stop(level, false);
        context.getSource().sendSuccess(
                () -> Component.translatable("commands.overgrown_vegetation.siege.stopped"), true);
        return 1;
    }

    private SiegeCommand() {
    }
}
