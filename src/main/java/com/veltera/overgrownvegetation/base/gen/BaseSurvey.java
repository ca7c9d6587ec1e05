/*
 * Counts where the allied base structure and villages could start around the command source, using
 * only the structure placement grid, so no chunks are generated. run checks the registry entries
 * and arguments, hands count to a background executor, and sends the report lines back on the
 * server thread. count walks the placement cells within the chunk radius and evaluates each base
 * candidate in parallel. It then tallies verdicts, types, levels, overlaps and the optional plan
 * checks. crowding repeats the same walk for a given spacing and separation and returns only three
 * totals, while beds and quota supply the numbers for the bed check.
 */
package com.veltera.overgrownvegetation.base.gen;

import com.veltera.overgrownvegetation.base.build.BaseGarrison;
import com.veltera.overgrownvegetation.base.plan.BasePlan;
import com.veltera.overgrownvegetation.base.plan.BasePlanner;
import com.veltera.overgrownvegetation.base.plan.BaseTerrain;
import com.veltera.overgrownvegetation.base.plan.BaseType;
import com.veltera.overgrownvegetation.base.plan.BuildingKind;
import com.veltera.overgrownvegetation.base.plan.Plot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * 世界生成の基地と村の候補を、生成を待たずに配置から数える。
 */
public final class BaseSurvey {
	/**
	 * Fixed salt for hypothetical placements, so repeated surveys with the same seed, spacing and
	 * separation land on the same candidate chunks. The world's own base placement keeps its own
	 * salt.
	 */
	private static final int WHAT_IF_SALT = 1702938461;

	/** 配置を差し替えずに数える. */
	public static int run(CommandSourceStack source, int radius, boolean plan) {
		// Spacing 0 tells the five-argument run to use the world's configured base placement
		// unchanged.
		return run(source, radius, plan, 0, 0);
	}

	/**
	 * 周りの基地と村の候補を別スレッドで数えて報告する。間隔が正のときは、その間隔・離れの
	 * 配置だったらの場合を数える(世界は変えない)。
	 */
	public static int run(CommandSourceStack source, int radius, boolean plan, int spacing, int separation) {
		ServerLevel level = source.getLevel();
		MinecraftServer server = source.getServer();
		Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
				.get(BaseStructures.ALLIED_BASE_STRUCTURE);
		StructureSet baseSet = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)
				.get(BaseStructures.ALLIED_BASE_SET);
		StructureSet villageSet = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)
				.get(BuiltinStructureSets.VILLAGES);
		// Both sets must use random-spread placement, because the grid walks in count depend on
		// spacing() and getPotentialStructureChunk. If a datapack replaces either entry, the
		// command ends here with 0.
		if (!(structure instanceof AlliedBaseStructure allied) || baseSet == null || villageSet == null
				|| !(baseSet.placement() instanceof RandomSpreadStructurePlacement)
				|| !(villageSet.placement() instanceof RandomSpreadStructurePlacement)) {
			source.sendFailure(Component.literal("世界生成の基地の構造物か、村の組が見つからない(データパックで変わっている?)"));
			return 0;
		}
		// A what-if placement needs a separation below its spacing, so spacing 24 with separation
		// 24 is refused.
		if (spacing > 0 && separation >= spacing) {
			source.sendFailure(Component.literal("離れは間隔より小さく"));
			return 0;
		}
		// The what-if placement keeps the base set's spread type but swaps in the given spacing,
		// separation and WHAT_IF_SALT. It is only a local value, so the world's placement stays as
		// it is.
		RandomSpreadStructurePlacement placement = spacing > 0
				? new RandomSpreadStructurePlacement(spacing, separation,
						((RandomSpreadStructurePlacement) baseSet.placement()).spreadType(), WHAT_IF_SALT)
				: (RandomSpreadStructurePlacement) baseSet.placement();
		RandomSpreadStructurePlacement villagePlacement = (RandomSpreadStructurePlacement) villageSet.placement();
		// This is the chunk under the source's position, and radius is measured from it in chunks
		// on each axis.
		ChunkPos center = new ChunkPos(BlockPos.containing(source.getPosition()));
		source.sendSuccess(() -> Component.literal("数えている…(半径 " + radius + " チャンク"
				+ (plan ? "・計画も作る" : "") + (spacing > 0 ? "・間隔 " + spacing + " / 離れ " + separation + " で試す" : "") + ")"), false);
		// count runs on the background executor so the server tick is not held up.
		// whenCompleteAsync with the server as executor sends the messages on the server thread,
		// and any thrown exception becomes a single failure message.
		java.util.concurrent.CompletableFuture
				.supplyAsync(() -> count(level, allied, placement, villageSet, villagePlacement, center, radius,
						plan), Util.backgroundExecutor())
				.whenCompleteAsync((lines, error) -> {
					if (error != null) {
						source.sendFailure(Component.literal("数え上げが失敗した: " + error));
						return;
					}
					for (String line : lines)
						source.sendSuccess(() -> Component.literal(line), false);
				}, server);
		// Returns 1 as soon as the job is queued; the report lines arrive later.
		return 1;
	}

	/**
	 * 中身。候補ごとに {@code [判定, 種類の ordinal(生まれるときだけ、ほかは -1), レベル,
	 * ベッド不足, 広がらず, 中心 X, 中心 Z]} を求めて集計し、報告の行を返す。
	 */
	private static List<String> count(ServerLevel level, AlliedBaseStructure structure,
			RandomSpreadStructurePlacement placement, StructureSet villageSet, RandomSpreadStructurePlacement villagePlacement,
			ChunkPos center, int radius, boolean plan) {
		long start = System.nanoTime();
		ChunkGenerator generator = level.getChunkSource().getGenerator();
		net.minecraft.world.level.levelgen.RandomState randomState = level.getChunkSource().randomState();
		long seed = level.getSeed();

		// The tallies are filled after the parallel evaluation finishes, on this thread only, so
		// plain maps and counters are enough.
		Map<AlliedBaseStructure.Verdict, Integer> verdicts = new EnumMap<>(AlliedBaseStructure.Verdict.class);
		Map<BaseType, Integer> byType = new EnumMap<>(BaseType.class);
		// Indexed directly by base level, and the report reads entries 1 to 5.
		int[] byLevel = new int[6];
		int bedless = 0, stunted = 0, placed = 0, candidates = 0;

		int spacing = placement.spacing();
		List<ChunkPos> all = new ArrayList<>();
		// Visits every placement cell that overlaps the square within radius of center. For
		// example, center x 10, radius 40 and spacing 32 give floorDiv(-30,32) = -1 to
		// floorDiv(50,32) = 1, which is three columns. Each cell yields one potential chunk, which
		// is kept only if it lies within radius on both axes, since a cell's chunk can fall
		// outside the square.
		for (int i = Math.floorDiv(center.x - radius, spacing); i <= Math.floorDiv(center.x + radius, spacing); i++)
			for (int j = Math.floorDiv(center.z - radius, spacing); j <= Math.floorDiv(center.z + radius, spacing); j++) {
				ChunkPos base = placement.getPotentialStructureChunk(seed, i * spacing, j * spacing);
				if (Math.abs(base.x - center.x) <= radius && Math.abs(base.z - center.z) <= radius)
					all.add(base);
			}
		candidates = all.size();
		// Each candidate is evaluated independently on the parallel stream, and toList keeps the
		// order of all.
		List<int[]> rows = all.parallelStream().map(base -> {
			AlliedBaseStructure.Candidate cand = structure.evaluate(new Structure.GenerationContext(
					level.registryAccess(), generator, generator.getBiomeSource(), randomState,
					level.getServer().getStructureManager(), seed, base, level,
					structure.biomes()::contains), placement);
			int verdict = cand.verdict().ordinal();
			int type = -1, baseLevel = 0, noBed = 0, noGrow = 0;
			// Only an OK verdict that has a piece counts as a spawned base. Every other row keeps
			// type -1, which the tally and the overlap steps use to skip it.
			if (cand.verdict() == AlliedBaseStructure.Verdict.OK && cand.piece() != null) {
				AlliedBasePiece piece = cand.piece();
				type = piece.baseType().ordinal();
				baseLevel = piece.level();
				if (plan) {
					BaseTerrain terrain = piece.terrain();
					BasePlan p = BasePlanner
							.plan(piece.seed(), piece.level(), terrain, piece.baseType());
					// A base is bed-short when the tent beds in its plan are fewer than the
					// garrison quota summed for its level.
					noBed = beds(p) < quota(piece.level()) ? 1 : 0;
					// Above level 1, a base is flagged as not grown when its plan has no more
					// lobes than the plan for the same seed and terrain one level lower. For
					// example, 4 lobes at level 3 against 4 at level 2 sets the flag.
					noGrow = piece.level() > 1 && p.lobes.size() <= BasePlanner
							.plan(piece.seed(), piece.level() - 1, terrain, piece.baseType()).lobes.size()
							? 1 : 0;
				}
			}
			// Indices 5 and 6 are the block coordinates of the chunk middle, which the overlap
			// step uses for distances.
			return new int[] { verdict, type, baseLevel, noBed, noGrow, base.getMiddleBlockX(), base.getMiddleBlockZ() };
		}).toList();
		for (int[] r : rows) {
			// Every candidate counts toward its verdict, whether it spawns or not.
			verdicts.merge(AlliedBaseStructure.Verdict.values()[r[0]], 1, Integer::sum);
			if (r[1] < 0)
				continue;
			placed++;
			byType.merge(BaseType.values()[r[1]], 1, Integer::sum);
			byLevel[r[2]]++;
			bedless += r[3];
			stunted += r[4];
		}

		// 生まれる基地どうしで、中心の距離が到達半径の合計より近い組を重なりとして数え、
		// いちばん近い中心どうしの距離も答える。
		List<int[]> kept = rows.stream().filter(r -> r[1] >= 0).toList();
		// nearest stays at Integer.MAX_VALUE when fewer than two bases spawn, and the report then
		// prints "-".
		int overlapPairs = 0, nearest = Integer.MAX_VALUE;
		for (int a = 0; a < kept.size(); a++)
			for (int b = a + 1; b < kept.size(); b++) {
				int[] ra = kept.get(a), rb = kept.get(b);
				// Distance is the larger of the two axis differences in blocks, so centers (0,0)
				// and (60,-100) are 100 apart.
				int dist = Math.max(Math.abs(ra[5] - rb[5]), Math.abs(ra[6] - rb[6]));
				nearest = Math.min(nearest, dist);
				// Each unordered pair is tested once, so this step grows quadratically with the
				// number of spawned bases.
				if (dist < AlliedBaseStructure.reach(ra[2]) + AlliedBaseStructure.reach(rb[2]))
					overlapPairs++;
			}

		// 村も同じやり方で数え、村の構造物のどれかが来うるバイオームの候補だけを残す。
		int villages = 0;
		int villageSpacing = villagePlacement.spacing();
		// Uses the same cell walk with the village placement's spacing. Only the biome is tested,
		// at the surface height the generator predicts for the chunk middle, converted to quart
		// coordinates for the noise biome lookup.
		for (int i = Math.floorDiv(center.x - radius, villageSpacing); i <= Math.floorDiv(center.x + radius,
				villageSpacing); i++)
			for (int j = Math.floorDiv(center.z - radius, villageSpacing); j <= Math.floorDiv(center.z + radius,
					villageSpacing); j++) {
				ChunkPos base = villagePlacement.getPotentialStructureChunk(seed, i * villageSpacing, j * villageSpacing);
				if (Math.abs(base.x - center.x) > radius || Math.abs(base.z - center.z) > radius)
					continue;
				int wx = base.getMiddleBlockX(), wz = base.getMiddleBlockZ();
				int y = generator.getBaseHeight(wx, wz, net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG,
						level, randomState);
				net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = generator.getBiomeSource()
						.getNoiseBiome(net.minecraft.core.QuartPos.fromBlock(wx), net.minecraft.core.QuartPos.fromBlock(y),
								net.minecraft.core.QuartPos.fromBlock(wz), randomState.sampler());
				// A position counts if any structure in the village set allows that biome, and
				// break keeps it from being counted twice.
				for (var entry : villageSet.structures())
					if (entry.structure().value().biomes().contains(biome)) {
						villages++;
						break;
					}
			}

		// Side of the square in chunks, so radius 100 gives 201 chunks, reported as 3216 blocks.
		int side = 2 * radius + 1;
		List<String> lines = new ArrayList<>();
		// The ratio of bases to villages falls back to 0.00 when no village position is found,
		// which avoids a division by zero.
		lines.add(String.format(java.util.Locale.ROOT,
				"半径 %d チャンク(%d ブロック四方): 村が来うる場所 %d・世界生成の基地 %d(村の %.2f 倍)・間隔 %d / 離れ %d",
				radius, side * 16, villages, placed, villages > 0 ? placed / (double) villages : 0.0,
				placement.spacing(), placement.separation()));
		lines.add(String.format(java.util.Locale.ROOT,
				"  基地の候補 %d: 生まれる %d / バイオーム %d / 村・洋館の近く %d / 水 %d / 荒い %d / 隣に譲った %d",
				candidates, placed, verdicts.getOrDefault(AlliedBaseStructure.Verdict.BIOME, 0),
				verdicts.getOrDefault(AlliedBaseStructure.Verdict.NEIGHBOUR, 0),
				verdicts.getOrDefault(AlliedBaseStructure.Verdict.WATER, 0),
				verdicts.getOrDefault(AlliedBaseStructure.Verdict.STEEP, 0),
				verdicts.getOrDefault(AlliedBaseStructure.Verdict.CROWDED, 0)));
		lines.add(String.format(java.util.Locale.ROOT,
				"  生まれた基地どうしの重なり %d 組・いちばん近い中心どうし %s ブロック",
				overlapPairs, nearest == Integer.MAX_VALUE ? "-" : String.valueOf(nearest)));
		StringBuilder kinds = new StringBuilder("  種類:");
		for (BaseType t : BaseType.values())
			kinds.append(' ').append(t.label).append(' ').append(byType.getOrDefault(t, 0));
		lines.add(kinds.toString());
		StringBuilder levels = new StringBuilder("  レベル:");
		for (int lv = 1; lv <= 5; lv++)
			levels.append(" L").append(lv).append(' ').append(byLevel[lv]);
		lines.add(levels.toString());
		// The plan line is added only when plan was requested. Its L2-and-above figure is placed
		// minus the level-1 bases, since only those bases can get the growth flag.
		if (plan)
			lines.add(String.format(java.util.Locale.ROOT,
					"  計画: ベッドが定員に足りない %d / %d・最後のレベルで広がらなかった %d / %d(L2 以上 %d)",
					bedless, placed, stunted, placed, placed - byLevel[1]));
		// Elapsed time includes the village walk and the formatting, and the average divides the
		// total by the number of base candidates.
		lines.add(String.format(java.util.Locale.ROOT, "  かかった時間 %.1f 秒(候補 1 つ平均 %.0f ミリ秒)",
				(System.nanoTime() - start) / 1e9, candidates > 0 ? (System.nanoTime() - start) / 1e6 / candidates : 0.0));
		return lines;
	}

	/**
	 * 与えた間隔・離れの配置で、半径内の候補を評価する。戻り値は
	 * {@code [生まれる数, 隣に譲った数, 重なる組の数]} — 基地の構造物が無ければ null。
	 */
	@Nullable
	public static int[] crowding(ServerLevel level, ChunkPos pos, int radius, int spacing, int separation) {
		Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
				.get(BaseStructures.ALLIED_BASE_STRUCTURE);
		if (!(structure instanceof AlliedBaseStructure allied))
			return null;
		// Uses linear spread with the shared salt, independent of the world's base set. spacing
		// must be positive, or the floorDiv calls below throw ArithmeticException.
		RandomSpreadStructurePlacement placement = new RandomSpreadStructurePlacement(spacing, separation,
				net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType.LINEAR, WHAT_IF_SALT);
		ChunkGenerator generator = level.getChunkSource().getGenerator();
		net.minecraft.world.level.levelgen.RandomState randomState = level.getChunkSource().randomState();
		long seed = level.getSeed();
		List<int[]> kept = new ArrayList<>();
		int crowded = 0;
		for (int i = Math.floorDiv(pos.x - radius, spacing); i <= Math.floorDiv(pos.x + radius, spacing); i++)
			for (int j = Math.floorDiv(pos.z - radius, spacing); j <= Math.floorDiv(pos.z + radius, spacing); j++) {
				ChunkPos base = placement.getPotentialStructureChunk(seed, i * spacing, j * spacing);
				if (Math.abs(base.x - pos.x) > radius || Math.abs(base.z - pos.z) > radius)
					continue;
				AlliedBaseStructure.Candidate cand = allied.evaluate(new Structure.GenerationContext(
						level.registryAccess(), generator, generator.getBiomeSource(), randomState,
						level.getServer().getStructureManager(), seed, base, level,
						allied.biomes()::contains), placement);
				// Only CROWDED verdicts and OK verdicts with a piece are recorded; any other
				// verdict adds to no total.
				if (cand.verdict() == AlliedBaseStructure.Verdict.CROWDED)
					crowded++;
				else if (cand.verdict() == AlliedBaseStructure.Verdict.OK && cand.piece() != null)
					kept.add(new int[] { base.getMiddleBlockX(), base.getMiddleBlockZ(), cand.piece().level() });
			}
		int overlaps = 0;
		for (int a = 0; a < kept.size(); a++)
			for (int b = a + 1; b < kept.size(); b++) {
				int[] ra = kept.get(a), rb = kept.get(b);
				// Same overlap test as in count: the larger axis distance must be below the sum of
				// both reaches.
				if (Math.max(Math.abs(ra[0] - rb[0]), Math.abs(ra[1] - rb[1]))
						< AlliedBaseStructure.reach(ra[2]) + AlliedBaseStructure.reach(rb[2]))
					overlaps++;
			}
		// kept.size() is the number of bases that would spawn.
		return new int[] { kept.size(), crowded, overlaps };
	}

	/**
	 * Each small barracks tent gives 6 beds and each large one gives 13, while other plots give
	 * none. For example, 2 small tents and 1 large tent make 25 beds.
	 */
	static int beds(BasePlan p) {
		int n = 0;
		for (Plot plot : p.plots) {
			if (plot.kind() == BuildingKind.BARRACKS_TENT)
				n += 6;
			else if (plot.kind() == BuildingKind.BARRACKS_TENT_LARGE)
				n += 13;
		}
		return n;
	}

	/** そのレベルの守備隊の定員の合計. */
	private static int quota(int level) {
		int n = 0;
		// Sums every value in the level's garrison quota map.
		for (int v : BaseGarrison.quota(level).values())
			n += v;
		return n;
	}

	private BaseSurvey() {
	}
}
