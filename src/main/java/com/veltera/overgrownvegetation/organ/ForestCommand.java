/*
 * Registers the command "ov forest" and answers it with a report built from saved world data.
 * lines() builds the report in order: a header, the phase and its progress, the director's biomass
 * figures, a tally of organs by state, one line per organ kind with its current effect, and a
 * closing note when the peaceful gate holds. show() sends each line to the caller and returns the
 * current phase number as the command result. effect() renders each kind's effect from rates that
 * lines() sums over alive organs.
 */
package com.veltera.overgrownvegetation.organ;

import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.front.FrontTrees;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 森の現在状態を答える /ov forest。数値を読み上げるだけのコマンド。
 * PEACEFUL なら最後にその旨を添える。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForestCommand {

	private static final String PREFIX = "commands.overgrown_vegetation.forest.";

	private ForestCommand() {
	}

	@SubscribeEvent
	public static void onRegisterCommands(final RegisterCommandsEvent event) {
		// The node sits under the literal "ov", runs show() with no arguments, and is reachable
		// only when the source's permission check at level 2 passes.
		event.getDispatcher().register(Commands.m_82127_("ov")
				.then(Commands.m_82127_("forest")
						.requires(stack -> stack.m_6761_(2))
						.executes(ForestCommand::show)));
	}

	private static String formatWhole(final double value) {
		// Locale.ROOT keeps a dot as the decimal mark whatever the server locale is; %.0f rounds
		// half up, so 12.5 prints as 13.
		return String.format(Locale.ROOT, "%.0f", value);
	}

	private static String formatTenths(final double value) {
		return String.format(Locale.ROOT, "%.1f", value);
	}

	private static int show(final CommandContext<CommandSourceStack> ctx) {
		final CommandSourceStack source = ctx.getSource();
		final ServerLevel level = source.m_81377_().m_129783_();
		for (final Component line : lines(level)) {
			// Each report line goes out as its own message.
			source.m_288197_(() -> line, false);
		}
		// The phase number becomes the command's integer result, so a world with no phase yet
		// returns the same value the phase_none line reports.
		return PhaseData.get(level).getPhase();
	}

	/** 段階・バイオマス・器官の状態を行の列にまとめる */
	static List<Component> lines(final ServerLevel level) {
		final List<Component> out = new ArrayList<>();
		out.add(Component.m_237115_(PREFIX + "header"));

		final PhaseData phase = PhaseData.get(level);
		final int current = phase.getPhase();
		// stageSpanPoints gives the points the current stage spans; Long.MAX_VALUE marks a stage
		// with no next one and selects the phase_nonext line.
		final long toNext = DesignData.phases().stageSpanPoints(current);
		if (current < 1) {
			out.add(Component.m_237115_(PREFIX + "phase_none"));
		} else if (toNext == Long.MAX_VALUE) {
			out.add(Component.m_237110_(PREFIX + "phase_nonext", current, phase.getStage().displayName()));
		} else {
			// Progress is points over span as a percentage, capped at 100: 250 points of a 1000
			// span gives 25.0, and 1200 points still gives 100.0.
			out.add(Component.m_237110_(PREFIX + "phase", current,
					phase.getStage().displayName(),
					formatTenths(100 * Math.min(1, phase.getPoints() / (double) toNext))));
		}

		final ForestDirector director = ForestDirector.get(level);
		out.add(Component.m_237110_(PREFIX + "biomass",
				formatWhole(director.available(level)),
				formatWhole(ForestDirector.cap(level)),
				formatWhole(ForestDirector.incomePerDay(level))));

		final ForestOrgans organs = ForestOrgans.get(level);
		final int k = OrganKind.values().length;
		final int[] alive = new int[k];
		final int[] small = new int[k];
		final int[] growing = new int[k];
		int withered = 0;
		double phasePtsPerDay = 0;
		double tower = 0;
		int nurseryNear = 0;
		// Only ALIVE organs, small or not, feed the rates that effect() uses: phase points and
		// tower spores are summed, while nursery reach keeps the largest value. WITHERED organs
		// fall to the default branch and are counted only in the total, never per kind.
		for (final ForestOrgans.Organ organ : organs.organs()) {
			final int i = organ.kind.ordinal();
			switch (organ.state) {
				case ALIVE:
					if (organ.small) {
						small[i]++;
					} else {
						alive[i]++;
					}
					if (organ.kind == OrganKind.PHASE) {
						phasePtsPerDay += OrganRoles.phasePointsPerDay(current, organ);
					}
					if (organ.kind == OrganKind.TOWER) {
						tower += OrganRoles.towerSporePerDay(organ);
					}
					if (organ.kind == OrganKind.NURSERY) {
						nurseryNear = Math.max(nurseryNear, OrganRoles.nurseryMaxNear(organ));
					}
					break;
				case GROWING:
					growing[i]++;
					break;
				default:
					withered++;
					break;
			}
		}
		int totalAlive = 0;
		int totalSmall = 0;
		int totalGrowing = 0;
		for (int i = 0; i < k; i++) {
			totalAlive += alive[i];
			totalSmall += small[i];
			totalGrowing += growing[i];
		}
		// With no organs at all the report ends here, so the peaceful line is added only when at
		// least one organ exists.
		if (totalAlive + totalSmall + totalGrowing + withered == 0) {
			out.add(Component.m_237115_(PREFIX + "organs_none"));
			return out;
		}
		out.add(Component.m_237110_(PREFIX + "organs", totalAlive, totalSmall, totalGrowing, withered));

		for (final OrganKind kind : OrganKind.values()) {
			final int i = kind.ordinal();
			// Kinds whose organs are all withered get no line; kinds that have only growing organs
			// show the inactive effect.
			if (alive[i] + small[i] + growing[i] == 0) {
				continue;
			}
			final Component effect = (alive[i] + small[i]) == 0
					? Component.m_237115_(PREFIX + "effect.inactive")
					: effect(level, kind, current, toNext, phasePtsPerDay, tower, nurseryNear);
			out.add(Component.m_237110_(PREFIX + "kind_line",
					Component.m_237115_(PREFIX + "kind." + kind.id),
					alive[i], small[i], growing[i], effect));
		}

		if (DirectorGates.peaceful(level)) {
			out.add(Component.m_237115_(PREFIX + "peaceful"));
		}
		return out;
	}

	/** 器官の効果 1 つの読み上げ。アクティブなものだけこの先へ来る */
	private static Component effect(
			final ServerLevel level, final OrganKind kind,
			final int current, final long toNext,
			final double phasePtsPerDay, final double tower, final int nurseryNear) {
		switch (kind) {
			case PHASE:
				// Nothing is shown on the last stage or when the alive phase organs produce no
				// points.
				if (toNext == Long.MAX_VALUE || phasePtsPerDay <= 0) {
					return Component.m_237115_(PREFIX + "effect.phase_none");
				}
				// The figure is the share of the stage span gained per day after the difficulty
				// multiplier: 50 points a day with multiplier 1.5 over a span of 1000 prints 7.5.
				final double k = WorldDifficultyData.phasePointMultiplier(level.m_7654_());
				return Component.m_237110_(PREFIX + "effect.phase",
						formatTenths(100 * phasePtsPerDay * k / toNext));
			case TOWER:
				return Component.m_237110_(PREFIX + "effect.tower", formatWhole(tower));
			case SAC:
				// The share compares the cap the sacs add (capPerHiveNode times the hive
				// equivalent) with the whole cap for the living tree count. For example, 2
				// equivalents at 100 each over a cap of 800 prints 25; a cap of 0 prints "?".
				final double hiveEq = OrganWorld.sacHiveEquivalent(level);
				final double cap = DesignData.director().cap(FrontTrees.livingTreeCount(level));
				final double sacCap = DesignData.director().capPerHiveNode * hiveEq;
				final String share = cap > 0 ? formatWhole(100 * sacCap / cap) : "?";
				return Component.m_237110_(PREFIX + "effect.sac", share, formatTenths(hiveEq));
			case NURSERY:
				return Component.m_237110_(PREFIX + "effect.nursery", nurseryNear);
			case LEY:
				final double[] m = LeyBuffs.totals(level);
				final MutableComponent text = Component.m_237119_();
				boolean any = false;
				// Only stats with a positive total are listed, joined by the sep text; percent
				// stats print whole numbers and additive ones print tenths. If no stat is
				// positive, the kind reads as inactive.
				for (final LeyBuffs.Stat s : LeyBuffs.Stat.values()) {
					final double v = m[s.ordinal()];
					if (v <= 0) {
						continue;
					}
					if (any) {
						text.m_7220_(Component.m_237115_(PREFIX + "sep"));
					}
					any = true;
					final Component name = Component.m_237115_(PREFIX + "stat." + s.name().toLowerCase(Locale.ROOT));
					text.m_7220_(Component.m_237110_(
							PREFIX + (s.percent ? "stat_pct" : "stat_add"),
							name, s.percent ? formatWhole(v) : formatTenths(v)));
				}
				return any
						? Component.m_237110_(PREFIX + "effect.ley", text)
						: Component.m_237115_(PREFIX + "effect.inactive");
			default:
				// Kinds without a case here get an empty effect.
				return Component.m_237119_();
		}
	}
}
