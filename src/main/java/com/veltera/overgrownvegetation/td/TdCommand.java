/*
 * Registers the /ov td command tree through Forge's command event and implements its two handlers,
 * each returning 1 on success and 0 after sending a failure message. The start handler refuses in
 * peaceful levels, while an event is already live, or when no target is loaded; otherwise it picks
 * the loaded target nearest the command origin, hands it to TdTicker.forceStart, and reports the
 * direction the live event actually got. The stop handler delegates to TdTicker.forceStop.
 */
package com.veltera.overgrownvegetation.td;

import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.difficulty.Peaceful;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /ov td start [direction]} and {@code /ov td stop}: start or stop a TD
 * siege by hand. Requires permission level 2.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TdCommand {

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// A bare start passes a null direction so forceStart chooses one; no registered path here
		// supplies a budget, so it is always null from these commands.
		var start = Commands.literal("start")
				.executes(ctx -> start(ctx, null, null));
		// One literal child per TdDirection constant, named by its key(), each passing that
		// constant through.
		for (TdDirection direction : TdDirection.values()) {
			start.then(Commands.literal(direction.key())
					.executes(ctx -> start(ctx, null, direction)));
		}
		// The permission check sits on the td node, so it guards both start and stop.
		event.getDispatcher().register(Commands.literal("ov")
				.then(Commands.literal("td")
						.requires(source -> source.hasPermission(2))
						.then(start)
						.then(Commands.literal("stop").executes(TdCommand::stop))));
	}

	private static int start(CommandContext<CommandSourceStack> ctx, @Nullable Double budget,
							 @Nullable TdDirection direction) {
		CommandSourceStack source = ctx.getSource();
		ServerLevel level = source.getLevel();
		if (Peaceful.is(level)) {
			source.sendFailure(Component.translatable(
					"commands.overgrown_vegetation.peaceful_blocked"));
			return 0;
		}
		// The live event is read from server-wide data, so a siege in any dimension blocks a new
		// start.
		if (TdData.get(source.getServer()).live() != null) {
			source.sendFailure(Component.literal(
					"[TD] もう侵攻が進行中です(/ov td stop で止める)"));
			return 0;
		}
		BlockPos target = nearestTarget(level, source.getPosition());
		if (target == null) {
			source.sendFailure(Component.literal(
					"[TD] このディメンションに読み込まれているターゲットブロックがありません"));
			return 0;
		}
		if (!TdTicker.forceStart(level, target, budget, direction)) {
			source.sendFailure(Component.literal("[TD] 始められませんでした"));
			return 0;
		}
		// Report the direction the siege actually got: a bare start picks one
		// itself, and the operator should see where the pressure comes from.
		TdData.Event started = TdData.get(source.getServer()).live();
		// Falls back to AROUND if no live event is found after a successful start.
		TdDirection shown = started != null ? started.direction() : TdDirection.AROUND;
		// With a null budget the whole-biomass wording is shown, and a null direction adds the
		// marker that it was chosen randomly.
		send(source, "§a[TD]§r " + target.getX() + ", " + target.getY() + ", "
				+ target.getZ() + " で侵攻を始めた(予算 "
				+ (budget != null ? String.format("%.0f", budget) + "・払い戻しなし"
						: "= 世界のバイオマス全部") + "・向き " + describe(shown)
				+ (direction == null ? "(振った)" : "") + ")");
		return 1;
	}

	private static int stop(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack source = ctx.getSource();
		if (!TdTicker.forceStop(source.getServer())) {
			source.sendFailure(Component.literal("[TD] 進行中の侵攻はありません"));
			return 0;
		}
		send(source, "§a[TD]§r 侵攻を中止した");
		return 1;
	}

	/** The loaded target block nearest to the command origin, or null if none. */
	@Nullable
	private static BlockPos nearestTarget(ServerLevel level, Vec3 origin) {
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;
		for (BlockPos target : TdTargets.loaded(level)) {
			double distance = target.distToCenterSqr(origin);
			// Strict less-than keeps the first of equally near targets; an empty list leaves best
			// null.
			if (distance < bestDistance) {
				bestDistance = distance;
				best = target;
			}
		}
		return best;
	}

	private static String describe(TdDirection direction) {
		return direction.around() ? "全方位" : direction.japanese() + "から";
	}

	private static void send(CommandSourceStack source, String message) {
		// The message supplier is only built if sent, and false keeps it from being broadcast to
		// other operators.
		source.sendSuccess(() -> Component.literal(message), false);
	}

	private TdCommand() {
	}
}
