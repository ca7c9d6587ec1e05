/*
 * Builds a site's plan a few chunks at a time over server ticks. start records the from and to
 * levels and resets the cursor stored on BaseSite. Each tick, every site under construction
 * advances up to CHUNKS_PER_TICK chunks within a shared time budget. Once the cursor passes the
 * last chunk, finish raises the level, clears the build state, rehomes the garrison and, when
 * enabled, reinforces it, and tells nearby players. runToEnd does all remaining chunks at once.
 * chunks orders the footprint in rings outward from the centre chunk, and BaseChunkJobs uses the
 * same list.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.base.plan.BasePlan;
import com.veltera.overgrownvegetation.base.plan.Blueprints;
import com.veltera.overgrownvegetation.base.plan.BuildingKind;
import com.veltera.overgrownvegetation.base.plan.Plot;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * 計画を中心に近いチャンクから順に、tickごとに少しずつ建てる係。
 * 進み具合(カーソル)は<c>BaseSite</c>に保存され、全チャンクを打ち終えると
 * 基地のレベルを上げる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseConstruction {

	private BaseConstruction() {}

	/** 1 tickに進めるチャンク数 */
	public static final int CHUNKS_PER_TICK = 2;

	/**
	 * 新しい段階へ建て進める。陥落した基地では何もしない。
	 */
	public static void start(BaseSites sites, BaseSite site,
			int fromLevel, int toLevel) {
		if (site.fallen) {
			return;
		}
		site.buildFrom = fromLevel;
		// 目標レベルは 1〜5 に収める
		site.buildTo = Math.max(1, Math.min(5, toLevel));
		// Resetting the cursor restarts any build already in progress from its first chunk.
		site.cursor = 0;
		sites.changed();
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		BaseSites sites = BaseSites.get(server);
		boolean started = false;
		long startTime = 0L;
		int placedChunks = 0;
		try {
			for (BaseSite site : sites.all()) {
				// buildTo is 0 when the site is not building, which finish guarantees.
				if (site.buildTo <= 0 || site.fallen) {
					continue;
				}
				ServerLevel level = server.getLevel(site.dimension);
				if (level == null) {
					continue;
				}
				// The budget is requested once, before the first site that needs work. Later sites
				// continue only while time remains, and break ends the whole tick.
				if (!started) {
					if (!TickBudget.mayStart(PerfJob.BASE_CONSTRUCTION)) {
						break;
					}
					started = true;
					startTime = TickBudget.begin();
				} else if (!TickBudget.timeLeft()) {
					break;
				}
				// The list is rebuilt every tick. Its order is deterministic, so the saved cursor
				// index stays valid while the plan for buildTo is unchanged.
				List<ChunkPos> chunks = chunks(site, site.buildTo);
				// 各基地で少なくとも1チャンクは進める。カーソルは BaseSite に
				// 保存されるので次tickに続きから戻る
				for (int i = 0; i < CHUNKS_PER_TICK && site.cursor < chunks.size()
						&& (i == 0 || TickBudget.timeLeft()); i++) {
					ChunkPos chunk = chunks.get(site.cursor++);
					// getChunk loads or generates the chunk first. Unlike BaseChunkJobs,
					// construction does not wait for chunks to load on their own.
					level.getChunk(chunk.x, chunk.z);
					placeChunk(level, site, chunk);
					placedChunks++;
				}
				// The cursor has moved, so the site must be saved.
				sites.changed();
				if (site.cursor >= chunks.size()) {
					finish(level, sites, site);
				}
			}
		} finally {
			if (started) {
				TickBudget.end(PerfJob.BASE_CONSTRUCTION, startTime, placedChunks);
			}
		}
	}

	/**
	 * 残りのチャンクを一度に打ち、建設を完了させる。
	 */
	public static void runToEnd(ServerLevel level, BaseSites sites, BaseSite site) {
		// Ignores the tick budget and places every remaining chunk in this call.
		List<ChunkPos> chunks = chunks(site, site.buildTo);
		while (site.cursor < chunks.size()) {
			ChunkPos chunk = chunks.get(site.cursor++);
			level.getChunk(chunk.x, chunk.z);
			placeChunk(level, site, chunk);
		}
		finish(level, sites, site);
	}

	/** 1チャンク分を打つ。増設では変わった列と新しい建物だけを打つ */
	private static void placeChunk(ServerLevel level, BaseSite site, ChunkPos chunk) {
		int from = site.buildFrom;
		int to = site.buildTo;
		// A buildFrom of 0 or less means a fresh build rather than an upgrade.
		if (from <= 0) {
			// 新規は全ての列と建物を打つ
			BasePlacer.placeChunk(level, site, to, chunk, (fdx, fdz) -> true, p -> true);
			return;
		}
		var before = site.emitter(from);
		var after = site.emitter(to);
		// The HQ is rebuilt only when the floor counts for the two levels differ.
		boolean floors = Blueprints.hqFloors(from) != Blueprints.hqFloors(to);
		// 旧計画に無い建物に加え、見張り台・門楼・検問所と、階数が変わる本部は打ち直す
		Set<Plot> old = new HashSet<>(before.plan().plots);
		BasePlacer.placeChunk(level, site, to, chunk,
				(fdx, fdz) -> before.columnKey(fdx, fdz) != after.columnKey(fdx, fdz),
				p -> !old.contains(p)
						|| p.kind() == BuildingKind.WATCHTOWER
						|| p.kind() == BuildingKind.GATEHOUSE
						|| p.kind() == BuildingKind.CHECKPOINT
						|| (floors && p.kind() == BuildingKind.HQ));
	}

	private static void finish(ServerLevel level, BaseSites sites, BaseSite site) {
		int to = site.buildTo;
		site.setLevel(to);
		site.buildTo = 0;
		site.buildFrom = 0;
		site.cursor = 0;
		sites.changed();
		// 守備隊を新しい段階の基地に合わせる
		BaseGarrison.rehome(level, site);
		if (BaseGarrison.enabled) {
			BaseGarrison.reinforce(level, site);
		}

		// 近く(256ブロック以内)のプレイヤーに完成を知らせる
		BlockPos center = site.center;
		for (ServerPlayer player : level.players()) {
			// Compares squared distances against 256², which is 65536, so no square root is
			// needed.
			if (player.blockPosition().distSqr(center) < 256.0 * 256.0) {
				player.sendSystemMessage(Component.translatable(
						"message.overgrown_vegetation.base.built", site.id, to));
			}
		}
	}

	/**
	 * 計画の外接範囲のチャンクを、中心からの距離(チェビシェフ)・x・zの順に
	 * 並べた列。
	 */
	static List<ChunkPos> chunks(BaseSite site, int level) {
		BasePlan plan = site.plan(level);
		BlockPos min = site.toWorld(plan.minX(), 0, plan.minZ());
		BlockPos max = site.toWorld(plan.maxX(), 0, plan.maxZ());
		// Min and max are taken after toWorld because the site transform can swap or reverse the
		// axes. The shift by 4 rounds down even for negative coordinates, so -1 gives chunk -1.
		int x0 = Math.min(min.getX(), max.getX()) >> 4;
		int x1 = Math.max(min.getX(), max.getX()) >> 4;
		int z0 = Math.min(min.getZ(), max.getZ()) >> 4;
		int z1 = Math.max(min.getZ(), max.getZ()) >> 4;
		List<ChunkPos> list = new ArrayList<>();
		for (int cx = x0; cx <= x1; cx++) {
			for (int cz = z0; cz <= z1; cz++) {
				list.add(new ChunkPos(cx, cz));
			}
		}
		int ox = site.center.getX() >> 4;
		int oz = site.center.getZ() >> 4;
		// For a centre chunk (0,0), the order starts with (0,0) and then the ring at distance 1
		// sorted by x and then z: (-1,-1), (-1,0), (-1,1), (0,-1) and so on.
		list.sort(Comparator
				.comparingInt((ChunkPos c) -> Math.max(
						Math.abs(c.x - ox), Math.abs(c.z - oz)))
				.thenComparingInt(c -> c.x).thenComparingInt(c -> c.z));
		return list;
	}
}
