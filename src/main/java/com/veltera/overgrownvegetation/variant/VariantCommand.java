/*
 * Registers an operator-only "/ov variants" command tree that sets or reports the variant-unlock
 * flag held by VariantUnlockData. Every subcommand reads or writes that flag through the server's
 * overworld, so one setting covers the whole server whichever dimension the sender is in.
 */
package com.veltera.overgrownvegetation.variant;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * 亜種Mob 解禁用コマンド。op 権限必須。
 *   /ov variants unlock
 *   /ov variants lock
 *   /ov variants status
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VariantCommand {
	private VariantCommand() {}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// The permission-level-2 check sits on "variants", so it gates unlock, lock and status
		// alike.
		event.getDispatcher().register(
				Commands.literal("ov")
						.then(Commands.literal("variants")
								.requires(src -> src.hasPermission(2))
								.then(Commands.literal("unlock")
										.executes(ctx -> set(ctx, true)))
								.then(Commands.literal("lock")
										.executes(ctx -> set(ctx, false)))
								.then(Commands.literal("status")
										.executes(VariantCommand::status))));
	}

	private static int set(CommandContext<CommandSourceStack> ctx, boolean value) {
		ServerLevel level = ctx.getSource().getServer().overworld();
		VariantUnlockData.setUnlocked(level, value);
		// Passing true also relays the message to other operators.
		ctx.getSource().sendSuccess(
				() -> Component.literal(value
						? "亜種を解禁しました(これから湧く対象 Mob から抽選されます)"
						: "亜種を閉じました(これから湧く Mob はすべて通常個体。すでに亜種の個体はそのまま)"),
				true);
		return 1;
	}

	private static int status(CommandContext<CommandSourceStack> ctx) {
		ServerLevel level = ctx.getSource().getServer().overworld();
		boolean unlocked = VariantUnlockData.isUnlocked(level);
		ctx.getSource().sendSuccess(
				() -> Component.literal(unlocked ? "亜種: 解禁済み" : "亜種: 未解禁(湧く Mob はすべて通常個体)"),
				false);
		// The result is 1 when unlocked and 0 when locked, so the command's numeric result mirrors
		// the flag.
		return unlocked ? 1 : 0;
	}
}
