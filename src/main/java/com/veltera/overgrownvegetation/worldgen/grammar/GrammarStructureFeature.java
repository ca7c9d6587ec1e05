/*
 * Looks up a grammar JSON by ID, merges any palette overrides into a copy, and runs GrammarEngine
 * with a single seed taken from the context random. It then places the resulting nbt templates and
 * grid cells relative to the feature origin, optionally shifted so the X/Z centre of the generated
 * bounds lands on the origin. Grid cells are either set immediately or packed into
 * GrammarGrowthQueue when staging is requested and the level is a ServerLevel. Block state strings
 * are parsed once and cached in a synchronized map kept for the feature instance's lifetime, with
 * failures cached as null.
 */
package com.veltera.overgrownvegetation.worldgen.grammar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * 宣言的文法のインタプリタ ({@link GrammarEngine}) を実行し、生成されたブロックグリッドと
 * {@code place_nbt} テンプレートを設置するFeature。
 *
 * 文法の乱数シードは {@code context.random().nextLong()} から1つだけ取得する。
 */
public class GrammarStructureFeature extends Feature<GrammarStructureFeature.Config> {
	/** UPDATE_NEIGHBORS | UPDATE_CLIENTS。 */
	private static final int UPDATE_FLAGS = 3;

	/** blockstate文字列 → 解析済 BlockState（解析失敗時は null）。 */
	private final Map<String, BlockState> stateCache = Collections.synchronizedMap(new HashMap<>());

	public GrammarStructureFeature(Codec<Config> codec) {
		super(codec);
	}

	@Override
	public boolean place(FeaturePlaceContext<Config> context) {
		WorldGenLevel level = context.level();
		Config cfg = context.config();
		JsonObject grammar = GrammarRegistry.get(cfg.grammar());
		if (grammar == null) {
			OvergrownVegetation.LOGGER.warn("grammar_structure: 文法 {} が見つかりません (data/<ns>/grammar/<path>.json を確認)", cfg.grammar());
			return false;
		}
		JsonObject effective = withOverrides(grammar, cfg.paletteOverrides());

		GrammarEngine.Result result;
		try {
			// Exactly one value is drawn from the context random here, so the grammar's output
			// depends only on that seed, the effective JSON and the terrain.
			result = GrammarEngine.run(effective, context.random().nextLong(), new LevelTerrain(level), null);
		} catch (RuntimeException ex) {
			OvergrownVegetation.LOGGER.error("grammar_structure: 文法 {} の生成に失敗", cfg.grammar(), ex);
			return false;
		}
		for (String w : result.warnings) {
			OvergrownVegetation.LOGGER.warn("grammar_structure {}: {}", cfg.grammar(), w);
		}
		if (result.truncated) {
			OvergrownVegetation.LOGGER.warn("grammar_structure {}: maxBlocks に達して打ち切られました", cfg.grammar());
		}
		// With nothing to place, the method returns before any offset, template or block work.
		if (result.blocks.isEmpty() && result.placements.isEmpty()) return false;

		// settings.originMode が 'center' なら、生成範囲のX/Z中心が原点に来るようシフトする。
		int dx = 0, dz = 0;
		JsonObject settings = effective.has("settings") ? effective.getAsJsonObject("settings") : null;
		if (settings != null && "center".equals(optString(settings, "originMode"))) {
			// Indices 0 and 3 are averaged for X, and 2 and 5 for Z, using integer division that
			// truncates toward zero; for example, bounds 2 and 9 give 11 / 2 = 5, so dx = -5, and
			// -3 and 4 give 0.
			dx = -((result.bounds[0] + result.bounds[3]) / 2);
			dz = -((result.bounds[2] + result.bounds[5]) / 2);
		}

		// template配置 (placements にも同じ dx/dz オフセットを適用する)。
		BlockPos origin = context.origin();
		// Templates go down first, so in immediate mode grid cells written afterwards overwrite
		// template blocks at the same positions.
		placeTemplates(level, context.random(), origin, dx, dz, cfg.grammar(), result);

		// grid配置: 段階配置なら GrammarGrowthQueue へ送り、そうでなければ即時設置する。
		boolean staged = cfg.stageOverTicks() && level.getLevel() instanceof ServerLevel;
		List<GrammarGrowthQueue.StagedBlock> packed = staged ? new ArrayList<>(result.blocks.size()) : null;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int placed = 0;
		for (GrammarGrid.Cell c : result.blocks) {
			BlockState state = parseState(level, c.state);
			// Unparseable states are skipped and not counted toward placed.
			if (state == null) continue;
			int wx = origin.getX() + c.x + dx;
			int wy = origin.getY() + c.y;
			int wz = origin.getZ() + c.z + dz;
			if (staged) {
				packed.add(new GrammarGrowthQueue.StagedBlock(BlockPos.asLong(wx, wy, wz), state));
			} else {
				level.setBlock(pos.set(wx, wy, wz), state, UPDATE_FLAGS);
			}
			placed++;
		}
		if (staged && !packed.isEmpty()) {
			GrammarGrowthQueue.enqueue(level.getLevel(), packed);
		} else if (cfg.stageOverTicks() && !staged) {
			OvergrownVegetation.LOGGER.warn("grammar_structure {}: stage_over_ticks は ServerLevel でのみ有効。即時設置しました", cfg.grammar());
		}
		// Reports success when at least one cell was set or queued, or when any template placement
		// was requested, even if every template lookup failed.
		return placed > 0 || !result.placements.isEmpty();
	}

	/**
	 * {@code place_nbt} の配置をStructureTemplateとして設置する。回転とミラーは
	 * {@link StructurePlaceSettings} で適用し、エンティティとストラクチャーヴォイド/空気は無視する。
	 */
	private void placeTemplates(WorldGenLevel level, RandomSource rand, BlockPos origin,
	                             int dx, int dz, ResourceLocation gram,
	                             GrammarEngine.Result result) {
		if (result.placements.isEmpty()) return;
		// The cast to Object lets the pattern match bind the ServerLevel needed for the structure
		// manager.
		if (!((Object) level.getLevel() instanceof ServerLevel sl)) {
			OvergrownVegetation.LOGGER.warn("grammar_structure {}: place_nbt は ServerLevel でのみ動作します", gram);
			return;
		}
		StructureTemplateManager mgr = sl.getStructureManager();
		for (GrammarEngine.Placement p : result.placements) {
			Optional<StructureTemplate> tpl = mgr.get(ResourceLocation.parse(p.id()));
			if (tpl.isEmpty()) {
				OvergrownVegetation.LOGGER.warn("grammar_structure {}: 構造 {} が見つかりません (data/<ns>/structure/<path>.nbt)", gram, p.id());
				continue;
			}
			StructurePlaceSettings settings = new StructurePlaceSettings()
					.setIgnoreEntities(true)
					.setRotation(rotationOf(p.rotation()))
					.setMirror("front_back".equals(p.mirror()) ? Mirror.FRONT_BACK
							: "left_right".equals(p.mirror()) ? Mirror.LEFT_RIGHT
							: Mirror.NONE)
					.addProcessor(BlockIgnoreProcessor.STRUCTURE_AND_AIR);
			// The same dx/dz centring shift as the grid is applied; Y is never shifted.
			BlockPos where = new BlockPos(origin.getX() + p.x() + dx, origin.getY() + p.y(),
					origin.getZ() + p.z() + dz);
			// Passing the same position as both placement position and pivot makes rotation and
			// mirroring turn around the placement corner.
			tpl.get().placeInWorld(level, where, where, settings, rand, UPDATE_FLAGS);
		}
	}

	private static Rotation rotationOf(int deg) {
		// The double modulo maps negative angles into 0..359, so -90 becomes 270 and yields
		// COUNTERCLOCKWISE_90; any angle not a multiple of 90, such as 45, falls to NONE.
		return switch (((deg % 360) + 360) % 360) {
			case 90 -> Rotation.CLOCKWISE_90;
			case 180 -> Rotation.CLOCKWISE_180;
			case 270 -> Rotation.COUNTERCLOCKWISE_90;
			default -> Rotation.NONE;
		};
	}

	/** {@code overrides} をベース文法の "palette" オブジェクトへマージした後のコピーを返す。 */
	private static JsonObject withOverrides(JsonObject grammar, JsonObject overrides) {
		// Without overrides, the registry's own object is returned unchanged, so callers must not
		// mutate it; with overrides, a deep copy is modified so the registry entry stays intact.
		if (overrides == null || overrides.size() == 0) return grammar;
		JsonObject copy = grammar.deepCopy();
		JsonObject palette = copy.has("palette") ? copy.getAsJsonObject("palette") : new JsonObject();
		for (Map.Entry<String, JsonElement> e : overrides.entrySet()) {
			// An override replaces any palette entry with the same key and adds new keys
			// otherwise.
			palette.add(e.getKey(), e.getValue());
		}
		copy.add("palette", palette);
		return copy;
	}

	private static String optString(JsonObject obj, String key) {
		// Returns null both when the key is absent and when it holds JSON null.
		return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
	}

	private BlockState parseState(WorldGenLevel level, String s) {
		// containsKey is checked rather than get, so a cached null from an earlier failure is
		// returned without re-parsing or logging the warning again.
		if (stateCache.containsKey(s)) return stateCache.get(s);
		BlockState parsed;
		try {
			parsed = BlockStateParser
					.parseForBlock(level.registryAccess().lookupOrThrow(Registries.BLOCK), s, false)
					.blockState();
			stateCache.put(s, parsed);
		} catch (Exception ex) {
			OvergrownVegetation.LOGGER.warn("grammar_structure: blockstate を解釈できません: {}", s);
			stateCache.put(s, null);
			parsed = null;
		}
		return parsed;
	}

	/**
	 * {@code grammar} ID、{@code palette} へのオプションのオーバーライド、および設置を
	 * {@code GrammarGrowthQueue} 経由でティック分散すべきかどうかを保持する。
	 */
	public record Config(ResourceLocation grammar, JsonObject paletteOverrides,
	                      boolean stageOverTicks) implements FeatureConfiguration {
		/**
		 * palette_overrides defaults to an empty object, and any non-object JSON value is also
		 * turned into an empty object; stage_over_ticks defaults to false.
		 */
		public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
				ResourceLocation.CODEC.fieldOf("grammar").forGetter(Config::grammar),
				ExtraCodecs.JSON.optionalFieldOf("palette_overrides", new JsonObject())
						.xmap(e -> e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(), o -> o)
						.forGetter(Config::paletteOverrides),
				Codec.BOOL.optionalFieldOf("stage_over_ticks", false).forGetter(Config::stageOverTicks)
		).apply(i, Config::new));
	}
}
