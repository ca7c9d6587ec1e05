/*
 * Registers the operator-only /ov raid command tree on Forge's command event and routes start and
 * stop to the raid logic, always acting on the overworld wherever the command is run.
 */
package com.veltera.overgrownvegetation.raid;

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
 * レイドの手動操作コマンド。オペレーター権限が必要。
 *
 * <ul>
 *   <li>{@code /ov raid start} — レイドを今すぐ開始する。</li>
 *   <li>{@code /ov raid stop} — 進行中の全レイドを停止する。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RaidCommand {

    private RaidCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the raid node, so it covers both subcommands; start is
        // wired with nearby set to false.
        event.getDispatcher().register(Commands.literal("ov")
                .then(Commands.literal("raid")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("start")
                                .executes(context -> start(context, false)))
                        .then(Commands.literal("stop").executes(RaidCommand::stop))));
    }

    /**
     * Returns 1 on success and 0 on any refusal as the command result; with nearby false or no
     * entity source, center stays null and RaidController picks the location.
     */
    private static int start(CommandContext<CommandSourceStack> context, boolean nearby) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getServer().overworld();

        // 平和難易度では拒否する。
        if (Peaceful.is(level)) {
            source.sendFailure(Component.translatable("commands.overgrown_vegetation.peaceful_blocked"));
            return 0;
        }

        BlockPos center = null;
        if (nearby && source.getEntity() != null) {
            BlockPos feet = source.getEntity().blockPosition();
            // 実行者から 24 ブロック先の地面を中心にする。
            center = RaidLocationPicker.groundAt(level, feet.getX() + 24, feet.getZ());
            // A null ground position aborts before any raid state is touched.
            if (center == null) {
                source.sendFailure(Component.translatable("commands.overgrown_vegetation.raid.start_failed"));
                return 0;
            }
        }

        if (RaidController.tryStartRaid(level, center)) {
            source.sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.raid.started"), true);
            return 1;
        }
        source.sendFailure(Component.translatable("commands.overgrown_vegetation.raid.start_failed"));
        return 0;
    }

    private static int stop(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getServer().overworld();
        // Counted before stopping, so the message and the return value give how many raids were
        // running.
        int stopped = RaidData.get(level).getActiveRaidCount();
        RaidData.get(level).stopAllRaids(level);
        context.getSource().sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.raid.stopped", stopped), true);
        return stopped;
    }
}
