/*
 * Picks up allied bases placed by world generation when their chunks load and queues one request
 * per base piece. The queued requests are written to the base ledger on the next server tick.
 * onChunkLoad only appends to the shared static queue, onServerTick snapshots and empties it
 * before calling register for each request, and onServerStopped discards whatever is left.
 * register skips centers that are already known or marked as ignored, then either lets the site
 * fall at birth or starts its garrison and purification.
 */
package com.veltera.overgrownvegetation.base.gen;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.base.build.BaseEconomy;
import com.veltera.overgrownvegetation.base.build.BaseGarrison;
import com.veltera.overgrownvegetation.base.build.BasePurifiers;
import com.veltera.overgrownvegetation.base.build.BaseSite;
import com.veltera.overgrownvegetation.base.build.BaseSites;
import com.veltera.overgrownvegetation.base.plan.BaseType;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * 世界生成で置かれた基地を、チャンクの読み込みで拾ってキューに積み、次のサーバー tick で
 * 台帳に載せる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseWorldgen {
	private BaseWorldgen() {
	}

	/** 台帳に載せる世界生成の基地の要求. */
	public record Request(ResourceKey<Level> dimension, BlockPos center, int rotation, long seed, int level,
			BaseType type, int version, short[] samples, short[] surface, @Nullable BaseSite emission) {
	}

	/**
	 * Shared by the chunk-load and tick handlers. A base whose chunks load more than once is
	 * queued more than once, and register drops the repeats by their center.
	 */
	private static final java.util.List<Request> QUEUE = new ArrayList<>();

	/** 読み込まれたチャンクにある基地の piece ごとに要求を積む. */
	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		// Only server levels and LevelChunk instances are handled.
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		if (!(event.getChunk() instanceof LevelChunk chunk))
			return;
		for (StructureStart start : chunk.getAllStarts().values()) {
			// Starts of other structures and invalid starts are skipped.
			if (!(start.getStructure() instanceof AlliedBaseStructure)
					|| !start.isValid())
				continue;
			for (StructurePiece sp : start.getPieces()) {
				if (sp instanceof AlliedBasePiece piece) {
					QUEUE.add(piece.request(level.dimension()));
				}
			}
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (QUEUE.isEmpty())
			return;
		// Snapshot first, then clear. Requests added while registering go into the emptied queue
		// and wait for the next tick, instead of changing the list being iterated.
		java.util.List<Request> batch = java.util.List.copyOf(QUEUE);
		QUEUE.clear();
		for (Request request : batch) {
			register(event.getServer(), request);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The static queue would otherwise carry requests over into the next server started in the
		// same process.
		QUEUE.clear();
	}

	/**
	 * 要求を台帳に載せる本体。
	 * @return 登録された現場(同じ中心に既に居る/無視する印がある/読み込まれていない次元 は null)
	 */
	@Nullable
	public static BaseSite register(MinecraftServer server, Request r) {
		BaseSites sites = BaseSites.get(server);
		BaseSite clash = sites.byCenter(r.dimension(), r.center());
		// Clashes are checked within the dimension, but ignore marks are checked by center alone.
		if (clash == null && !sites.ignoredGenerated(r.center())) {
			ServerLevel level = server.getLevel(r.dimension());
			// When the dimension is not loaded, nothing is registered, and because the request has
			// already left the queue it is not retried.
			if (level == null)
				return null;
			BaseSite site = sites.addGenerated(r.dimension(), r.center(), r.rotation(), r.seed(), r.level(),
					r.samples(), r.surface(), r.version(), r.type());
			// Plans carried by the piece are handed to the new site before the economy check.
			site.adoptPlans(r.emission());
			// The ratio decides the overrun check and is logged as a rounded percentage, so 0.374
			// becomes 37.
			double surowari = BaseEconomy.surroundRatio(server, site);
			boolean overrun = BaseEconomy.overrun(site, surowari);
			if (overrun) {
				// 最初から陥落する基地には守備隊も浄化も始めない。
				BaseEconomy.fallAtBirth(server, sites, site);
			} else {
				if (BaseGarrison.enabled)
					BaseGarrison.reinforce(level, site);
				if (BasePurifiers.allowed(server.overworld()))
					BasePurifiers.begin(server, sites, site);
			}
			OvergrownVegetation.LOGGER.info(
					"世界生成の基地 #{} を台帳に載せた({}・レベル {}・中心 {}・周りの汚染 {}%{})",
					site.id, site.type.label, site.level(), site.center.toShortString(),
					Math.round(surowari * 100.0),
					overrun ? "・最初から陥落" : "");
			return site;
		}
		return null;
	}
}
