/*
 * Registers the /ov perf spore mushroom command on the Forge command event. Running it calls
 * SporeEaterSpread.diagnose around the sender's block position with a radius of 32, then shows the
 * returned summary only to the sender. The permission check sits on the perf node, so every
 * subcommand beneath it needs level 2.
 */
package com.veltera.overgrownvegetation.survival.expedition;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /ov perf — 調査用コマンド(権限レベル 2)。
 *   /ov perf spore mushroom  … 周囲のキノコ生成を診断し、生えない理由ごとの数を報告する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ExpeditionCommand {

    private ExpeditionCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("spore")
                                .then(Commands.m_82127_("mushroom")
                                        .executes(ctx -> report(ctx.getSource()))))));
    }

    private static int report(CommandSourceStack source) {
        // A radius of 32 covers a 65 by 65 square, 4225 columns, and findFloor scans each one.
        String text = SporeEaterSpread.diagnose(source.m_81372_(),
                BlockPos.m_274446_(source.m_81371_()), 32);
        source.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }
}
