/*
 * Registers the vent debug commands under ov perf. show reports the number of running ventilators
 * and whether the caller's chunk is covered under the current vent spec. It also gives the spore
 * reading there and the AbsentWards description for that block. forest adds each chunk in a square
 * around the caller to the overgrown ledger. Both return their count as the command result.
 */
package com.veltera.overgrownvegetation.survival.vent;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.corruption.pushback.AbsentWards;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.spore.SporeConcentration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 換気機の確認用コマンド。"/ov perf vent" と "/ov perf vent forest &lt;radius&gt;"（権限 2）。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VentCommand {
	private VentCommand() {
	}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("ov")
				.then(Commands.m_82127_("perf").requires(s -> s.m_6761_(2))
						.then(Commands.m_82127_("vent")
								.executes(VentCommand::show)
								// 周囲のチャンクを過繁茂の台帳に載せる
								.then(Commands.m_82127_("forest")
										.then(Commands.m_82129_("radius",
												IntegerArgumentType.integer(0, 8))
												.executes(VentCommand::forest))))));
	}

	private static int show(CommandContext<CommandSourceStack> context) {
		ServerLevel level = context.getSource().m_81372_();
		BlockPos pos = BlockPos.m_274446_(context.getSource().m_81371_());
		int runningCount = Ventilators.running(level).size();
		// Shifting right by 4 turns block coordinates into chunk coordinates, rounding toward
		// negative infinity: x -37 becomes chunk -3.
		boolean inRange = Ventilators.covers(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4,
				DesignData.sporeField().vent());
		SporeConcentration.Reading reading = SporeConcentration.reading(level, pos);
		context.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
				"換気機: 動いている %d 台・ここは範囲%s・濃度 %.1f%%・部屋のたまり %.3f %%秒/秒",
				runningCount, inRange ? "の中" : "の外", reading.percent(),
				reading.roomSeepPerSecond())
				+ "\n" + AbsentWards.describe(level, pos, true)), false);
		return runningCount;
	}

	private static int forest(CommandContext<CommandSourceStack> context) {
		ServerLevel level = context.getSource().m_81372_();
		int radius = IntegerArgumentType.getInteger(context, "radius");
		ChunkPos center = new ChunkPos(BlockPos.m_274446_(context.getSource().m_81371_()));
		List<ChunkPos> positions = new ArrayList<>();
		// The loop covers a (2r+1)-by-(2r+1) square: radius 0 is just the caller's chunk, and
		// radius 8, the argument's maximum, gives 289 chunks.
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				positions.add(new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz));
			}
		}
		int marked = PhaseData.get(level).markOvergrownChunks(level, positions);
		// Clearing the cache after marking means that later readings are computed afresh instead
		// of coming from before the change.
		SporeConcentration.clearCacheForTests();
		context.getSource().m_288197_(() -> Component.m_237113_(
				"過繁茂の台帳に載せた: " + marked + " チャンク(半径 " + radius + ")"), true);
		return marked;
	}
}
