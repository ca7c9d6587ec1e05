/*
 * Registers an operator-only command tree (permission level 2) on the Forge bus and sends each
 * subcommand, with its defaults, to a static handler. Every handler reads the level and a block
 * position from the command source. cleanup and why run FloatingTreeCleanup, and why fills a Why
 * collector for a breakdown. count filters ForestOrgans by horizontal distance, and sites gathers
 * StructureFusion sites through near and dist. takeover times random Takeover.visit calls, then
 * reads and zeroes the static counters in Takeover and OrganFusion, so each run reports only what
 * happened since the previous run.
 */
package com.veltera.overgrownvegetation.organ;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 構造物との合体と器官を確かめるためのコマンド。権限レベル 2 以上で使える。
 *   /ov perf organ fusion sites      まわりの構造物
 *   /ov perf organ fusion count      乗っ取りの器官
 *   /ov perf organ fusion takeover   乗っ取りを試しに走らせる
 *   /ov perf organ fusion cleanup    浮いた木の掃除
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FusionCommand {

	private FusionCommand() {}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// Defaults are count radius 96, takeover 20 samples over chunk span 2, cleanup radius 48
		// and why radius 64. Brigadier rejects values outside the ranges given: 8–512, 1–2000, 0–8
		// and 4–256. split is only reachable after both count and radius are given. Plain cleanup
		// with or without a radius deletes blocks, while cleanup check only counts.
		event.getDispatcher().register(
			Commands.m_82127_("ov")
				.then(Commands.m_82127_("perf").requires(stack -> stack.m_6761_(2))
				.then(Commands.m_82127_("organ")
					.then(Commands.m_82127_("fusion")
						.then(Commands.m_82127_("sites").executes(ctx -> sites(ctx.getSource())))
						.then(Commands.m_82127_("count")
							.executes(ctx -> count(ctx.getSource(), 96))
							.then(Commands.m_82129_("radius", IntegerArgumentType.integer(8, 512))
								.executes(ctx -> count(ctx.getSource(),
									IntegerArgumentType.getInteger(ctx, "radius")))))
						.then(Commands.m_82127_("takeover")
							.executes(ctx -> takeover(ctx.getSource(), 20, 2))
							.then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 2000))
								.executes(ctx -> takeover(ctx.getSource(),
									IntegerArgumentType.getInteger(ctx, "count"), 2))
								.then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 8))
									.executes(ctx -> takeover(ctx.getSource(),
										IntegerArgumentType.getInteger(ctx, "count"),
										IntegerArgumentType.getInteger(ctx, "radius")))
									.then(Commands.m_82127_("split")
										.executes(ctx -> takeover(ctx.getSource(),
											IntegerArgumentType.getInteger(ctx, "count"),
											IntegerArgumentType.getInteger(ctx, "radius"), true))))))
						.then(Commands.m_82127_("cleanup")
							.executes(ctx -> cleanup(ctx.getSource(), 48, false))
							.then(Commands.m_82127_("why")
								.executes(ctx -> why(ctx.getSource(), 64, false))
								.then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 256))
									.executes(ctx -> why(ctx.getSource(),
										IntegerArgumentType.getInteger(ctx, "radius"), false))
									.then(Commands.m_82127_("all")
										.executes(ctx -> why(ctx.getSource(),
											IntegerArgumentType.getInteger(ctx, "radius"), true)))))
							.then(Commands.m_82127_("check")
								.executes(ctx -> cleanup(ctx.getSource(), 48, true))
								.then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 256))
									.executes(ctx -> cleanup(ctx.getSource(),
										IntegerArgumentType.getInteger(ctx, "radius"), true))))
							.then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 256))
								.executes(ctx -> cleanup(ctx.getSource(),
									IntegerArgumentType.getInteger(ctx, "radius"), false)))))
				))
		);
	}

	/** 浮木の掃除。数えるだけと、実際に切り落とすのを選べる。 */
	private static int cleanup(CommandSourceStack source, int radius, boolean countOnly) {
		// The cluster count is returned as the command result whether blocks were removed or only
		// counted.
		FloatingTreeCleanup.Result result = FloatingTreeCleanup.run(source.m_81372_(),
			BlockPos.m_274446_(source.m_81371_()), radius, countOnly);
		source.m_288197_(() -> Component.m_237113_((countOnly ? "FUSION_CLEANUP 数えただけ: "
			: "FUSION_CLEANUP 消した: ")
			+ "浮いた木 " + result.clusters() + " 塊・" + result.blocks() + " ブロック"
			+ "(調べた木のブロック " + result.scanned()
			+ "・支えのある塊 " + result.kept() + "・端にかかって残した塊 " + result.edge() + ")"),
			true);
		return result.clusters();
	}

	/** 浮いた木の塊を種類・高さ・触れている物ごとに数えて、ログとチャットに書き出す。 */
	private static int why(CommandSourceStack source, int radius, boolean includeAll) {
		// run is called with countOnly true, so why never removes anything. includeAll is passed
		// through and, going by the header text, widens the scan beyond structure surroundings.
		FloatingTreeCleanup.Why why = new FloatingTreeCleanup.Why();
		FloatingTreeCleanup.Result result = FloatingTreeCleanup.run(source.m_81372_(),
			BlockPos.m_274446_(source.m_81371_()), radius, true, includeAll, why);
		java.util.List<String> lines = new java.util.ArrayList<>();
		lines.add("FUSION_WHY 半径 " + radius + (includeAll ? " 構造物のそば以外も" : "")
			+ ": 塊 " + result.clusters() + "・ブロック " + result.blocks()
			+ "(調べた木 " + result.scanned() + ")");
		// For each kind, counters[0] is clusters and counters[1] is blocks. That kind's block map
		// is sorted by count in descending order, cut to 4 and joined with commas. A kind with no
		// block map prints empty parentheses.
		why.kinds.forEach((kind, counters) -> {
			lines.add("  種類 " + kind + ": " + counters[0] + " 塊・" + counters[1]
				+ " ブロック(" + why.kindBlocks.getOrDefault(kind, java.util.Map.of()).entrySet().stream()
					.sorted((a, b) -> b.getValue() - a.getValue()).limit(4)
					.map(e -> e.getKey() + "×" + e.getValue())
					.reduce((a, b) -> a + ", " + b).orElse("") + ")");
		});
		lines.add("  構造物の箱の中: " + why.inBox[0] + " 塊・" + why.inBox[1]
			+ " ブロック / 地面から 0〜8: " + why.height[0] + "・9〜24: " + why.height[1]
			+ "・25〜: " + why.height[2] + " 塊");
		lines.add("  ブロック: "
			+ why.blocks.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(6)
				.map(e -> e.getKey() + "×" + e.getValue()).reduce((a, b) -> a + ", " + b).orElse("なし"));
		lines.add("  浮いた木部のうち 2 マス以内に器官がある塊: " + why.nearOrgan);
		lines.add("  浮いた木部が触れている物: "
			+ why.touching.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(8)
				.map(e -> e.getKey() + "×" + e.getValue()).reduce((a, b) -> a + ", " + b).orElse("なし"));
		for (String s : why.biggest(6)) lines.add("  例 " + s);
		// biggest(100000) is used to get every entry, which is then filtered by the label prefix
		// that Why writes at the start of each string.
		for (String s : why.biggest(100000).stream().filter(s -> s.startsWith("木部(どこ")).limit(6).toList()) {
			lines.add("  浮いた木部の例 " + s);
		}
		for (String s : why.biggest(100000).stream().filter(s -> s.startsWith("葉(離れた")).limit(3).toList()) {
			lines.add("  離れた葉の例 " + s);
		}
		// Each line goes both to the log and to the sender. line is effectively final, so the
		// lambda can capture it.
		for (String line : lines) {
			OvergrownVegetation.LOGGER.info(line);
			source.m_288197_(() -> Component.m_237113_(line), false);
		}
		return result.clusters();
	}

	/** 半径内の乗っ取りの器官(小・大)と司令塔の器官、守りの印のついた Mob を数える。 */
	private static int count(CommandSourceStack source, int radius) {
		ServerLevel level = source.m_81372_();
		BlockPos origin = BlockPos.m_274446_(source.m_81371_());
		int small = 0, big = 0, parts = 0, guards = 0;
		// Squared distances are compared as longs so no square root is needed, and y is ignored.
		// With radius 96, r2 is 9216, and an organ at dx 60, dz 80 gives 10000 and is skipped.
		long r2 = (long) radius * radius;
		for (var organ : ForestOrgans.get(level).organs()) {
			long dx = organ.x - origin.m_123341_();
			long dz = organ.z - origin.m_123343_();
			if (dx * dx + dz * dz > r2) continue;
			// An organ with no takeover array counts as a command organ and adds nothing to the
			// guard total.
			if (organ.takeover == null) { parts++; continue; }
			if (organ.small) small++; else big++;
			guards += OrganRoles.takeoverGuards(organ);
		}
		// Mobs are counted in a square box, radius horizontally and 96 vertically around the
		// origin block, not in the circle used for organs.
		int mobs = level.m_6443_(net.minecraft.world.entity.Mob.class,
			new net.minecraft.world.phys.AABB(origin).m_82377_(radius, 96.0, radius),
			m -> m.m_19880_().contains("ov_organ_guard")).size();
		int fs = small, fb = big, fg = guards, fp = parts, fm = mobs;
		source.m_288197_(() -> Component.m_237113_(String.format(java.util.Locale.ROOT,
			"FUSION_COUNT 半径 %d: 乗っ取りの器官 小 %d・大 %d(守りの決まり %d 体)・司令塔の器官 %d・守りの印の Mob %d 体",
			radius, fs, fb, fg, fp, fm)), false);
		// Only takeover organs count toward the result; command organs do not.
		return small + big;
	}

	/** まわりのチャンクにある構造物を重複なく集め、近い順に並べる。 */
	private static java.util.List<StructureFusion.Site> near(ServerLevel level, BlockPos origin, int radius) {
		java.util.List<StructureFusion.Site> out = new java.util.ArrayList<>();
		// >> 4 turns block coordinates into chunk coordinates, flooring for negatives too. At x -5
		// with radius 64, -69 >> 4 is -5 and 59 >> 4 is 3, so chunks -5 to 3 are scanned.
		int minCx = (origin.m_123341_() - radius) >> 4, maxCx = (origin.m_123341_() + radius) >> 4;
		int minCz = (origin.m_123343_() - radius) >> 4, maxCz = (origin.m_123343_() + radius) >> 4;
		for (int cx = minCx; cx <= maxCx; cx++) {
			for (int cz = minCz; cz <= maxCz; cz++) {
				StructureFusion.Site[] list = StructureFusion.sitesAt(level, cx, cz);
				if (list == null) continue;
				for (StructureFusion.Site site : list) {
					// A site that spans several chunks comes back from each of them. Duplicates
					// are dropped through Site's equals.
					if (out.contains(site)) continue;
					out.add(site);
				}
			}
		}
		// Sites are sorted by horizontal distance from the origin to their surfaceWhole box,
		// nearest first.
		out.sort((a, b) -> Double.compare(dist(a.surfaceWhole(), origin), dist(b.surfaceWhole(), origin)));
		return out;
	}

	/** 箱までの水平距離。箱の中なら 0。 */
	private static double dist(net.minecraft.world.level.levelgen.structure.BoundingBox box, BlockPos at) {
		// On each axis the gap is whichever of the two edge differences is positive, or 0 when
		// inside. For a box spanning x 10–20 with the point at x 25, dx is 5. If z is inside, the
		// result is 5.0.
		int dx = Math.max(0, Math.max(box.m_162395_() - at.m_123341_(), at.m_123341_() - box.m_162399_()));
		int dz = Math.max(0, Math.max(box.m_162398_() - at.m_123343_(), at.m_123343_() - box.m_162401_()));
		return Math.hypot(dx, dz);
	}

	/**
	 * Lists the sites within a fixed radius of 64 blocks, one message per site, and returns how
	 * many were found.
	 */
	private static int sites(CommandSourceStack source) {
		java.util.List<StructureFusion.Site> found = near(source.m_81372_(),
			BlockPos.m_274446_(source.m_81371_()), 64);
		if (found.isEmpty()) {
			source.m_288197_(() -> Component.m_237113_("まわり 64 に構造物は無い"), false);
			return 0;
		}
		for (StructureFusion.Site s : found) {
			String line = s.id() + " 段=" + s.wholeClass() + " 長辺=" + StructureFusion.span(s.surfaceWhole())
				+ " 箱=" + s.surfaceWhole() + " 部品=" + s.pieces().length;
			source.m_288197_(() -> Component.m_237113_(line), false);
		}
		return found.size();
	}

	/** まわりのチャンクで乗っ取りを何度も試し、芽吹いた数とかかった時間を書き出す。 */
	private static int takeover(CommandSourceStack source, int samples, int span) {
		return takeover(source, samples, span, false);
	}

	private static int takeover(CommandSourceStack source, int samples, int span, boolean split) {
		ServerLevel level = source.m_81372_();
		BlockPos origin = BlockPos.m_274446_(source.m_81371_());
		// The seed comes from a level value, so two runs that see the same value pick the same
		// chunks.
		java.util.Random rng = new java.util.Random(level.m_46467_());
		int found = 0, big = 0, gaps = 0;
		long start = System.nanoTime();
		long worst = 0;
		for (int i = 0; i < samples; i++) {
			long t0 = System.nanoTime();
			// nextInt(span*2+1) - span gives offsets from -span to span. Span 2 samples a 5×5
			// chunk area, and span 0 always visits the origin chunk.
			Takeover.Visit visit = Takeover.visit(level,
				(origin.m_123341_() >> 4) + rng.nextInt(span * 2 + 1) - span,
				(origin.m_123343_() >> 4) + rng.nextInt(span * 2 + 1) - span, rng,
				StructureFusion.table(), true, split);
			worst = Math.max(worst, System.nanoTime() - t0);
			// lastGaps is static and accumulates. Zeroing it after each read keeps the next
			// visit's gaps separate.
			gaps += Takeover.lastGaps;
			Takeover.lastGaps = 0;
			if (visit.planted() != null) {
				found++;
				if (!visit.planted().small) big++;
			}
		}
		// Dividing by samples is safe because the argument range and the default both keep samples
		// at 1 or more.
		double ms = (System.nanoTime() - start) / 1.0e6;
		int fFound = found, fBig = big, fGaps = gaps;
		long fWorst = worst;
		source.m_288197_(() -> Component.m_237113_(String.format(java.util.Locale.ROOT,
			"TAKEOVER 見た %d 回・芽吹かせた %d(大 %d)・隙間の草 %d・%.1f ms(1 回平均 %.2f・最悪 %.2f ms)",
			samples, fFound, fBig, fGaps, ms, ms / samples, fWorst / 1.0e6)
			+ String.format(java.util.Locale.ROOT,
			"・地形の写し %d 回・平均 %.2f・最大 %.2f ms(うち守る範囲 %.2f)",
			OrganFusion.captures,
			OrganFusion.captures == 0 ? 0.0 : OrganFusion.sumCaptureNanos / 1.0e6 / OrganFusion.captures,
			OrganFusion.maxCaptureNanos / 1.0e6, OrganFusion.maxProtectNanos / 1.0e6)),
			true);
		// These statistics are zeroed after the report, so the next run measures only its own
		// captures. The captures == 0 check above avoids dividing by zero.
		OrganFusion.captures = 0;
		OrganFusion.sumCaptureNanos = 0;
		OrganFusion.maxCaptureNanos = 0;
		OrganFusion.maxProtectNanos = 0;
		return found;
	}
}
