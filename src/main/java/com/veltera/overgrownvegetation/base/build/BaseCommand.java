/*
 * Registers the command /ov base place <level> for sources with permission level 2. It builds a
 * new site centred on the caller's position. place samples terrain noise there, adds the site with
 * a random seed and facing 0, sets its level, and starts construction from level 0. It then
 * reports the site id, seed, lobe count and bounding size to the caller.
 */
package com.veltera.overgrownvegetation.base.build;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.base.plan.BasePlan;
import com.veltera.overgrownvegetation.base.plan.BaseTerrain;
import com.veltera.overgrownvegetation.base.plan.BaseType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * 基地の開発用コマンド(<c>/ov base place &lt;level&gt;</c>)。
 * 実行位置に基地を置き、指定レベルまで建て始める。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseCommand {

	private BaseCommand() {}

	@SubscribeEvent
	public static void onRegister(RegisterCommandsEvent event) {
		// Brigadier rejects levels outside 1..5 before place runs. The seed is always null, so it
		// is random, and the facing is always 0.
		event.getDispatcher().register(Commands.literal("ov")
				.then(Commands.literal("base").requires(source -> source.hasPermission(2))
						.then(Commands.literal("place")
								.then(Commands.argument("level", IntegerArgumentType.integer(1, 5))
										.executes(ctx -> place(ctx,
												IntegerArgumentType.getInteger(ctx, "level"),
												null, 0, BaseType.PURIFICATION))))));
	}

	// ───────── place ─────────

	/** 位置と向きからノイズ地形をサンプルする */
	public static BaseTerrain sampleNoise(ServerLevel level, BlockPos center, int facing) {
		return BaseNoise.sample(level.getChunkSource().getGenerator(),
				level.getChunkSource().randomState(), level, center, facing);
	}

	private static String size(BasePlan plan) {
		// Both extents are inclusive. Bounds of {-10, -5, 10, 5} give "21 × 11".
		int[] b = plan.bounds();
		return (b[2] - b[0] + 1) + " × " + (b[3] - b[1] + 1);
	}

	private static int place(CommandContext<CommandSourceStack> ctx, int level,
			Long seedArg, int facing, BaseType type) {
		CommandSourceStack source = ctx.getSource();
		ServerLevel serverLevel = source.getLevel();
		BlockPos center = BlockPos.containing(source.getPosition());
		// A null seedArg draws a fresh seed from the level's random source.
		long seed = seedArg != null ? seedArg : serverLevel.getRandom().nextLong();
		BaseSites sites = BaseSites.get(serverLevel.getServer());
		BaseTerrain terrain = sampleNoise(serverLevel, center, facing);
		BaseSite site = sites.add(serverLevel.dimension(), center, facing, seed, 0,
				terrain, BasePurifiers.allowed(serverLevel), type);
		// Starting from level 0 makes BaseConstruction.placeChunk take its new-build path, which
		// places every column and building.
		site.setLevel(level);
		BaseConstruction.start(sites, site, 0, level);

		BasePlan plan = site.plan(level);
		source.sendSuccess(() -> Component.literal("基地 #" + site.id
				+ "(" + type.label + ")をレベル " + level + " で建て始めた"
				+ "(種 " + seed + "・向き " + facing + "・浄化圏 "
				+ plan.lobes.size() + "・外接 " + size(plan)
				+ (site.purifiers() ? "" : "・フェーズ 2 まで胞子除去装置なし") + ")"), true);
		// The site id becomes the command's integer result.
		return site.id;
	}
}
