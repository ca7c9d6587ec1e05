/*
 * Runs two per-base chunk jobs, placing purifiers and emptying devices, only on chunks the server
 * already has loaded. Each BaseSite keeps a saved pending set per job. Chunk-load events collect
 * in the in-memory LOADED ledger per dimension. Every server tick, onServerTick consumes restart
 * requests, drains LOADED into READY per base, and then lets process handle up to CHUNKS_PER_TICK
 * ready chunks under the tick budget. start fills a pending set from the site's footprint and
 * queues chunks that are already loaded. When a chunk is pending for both jobs, emptying takes it
 * and drops it from purifying.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * 基地の浄化装置の設置と装置の撤収を、読み込まれたチャンクごとに
 * 進める係。
 *
 * <p>ジョブはフットプリントの全チャンクを pending に持ち、読み込まれた
 * ものから <c>READY</c> に移して1 tickに数チャンクずつ処理する。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseChunkJobs {

	/** 1 tickに処理するチャンク数 */
	public static final int CHUNKS_PER_TICK = 4;

	/**
	 * PURIFY places purifiers per chunk. EMPTY runs BaseEconomy.emptyDevices per chunk. Each job
	 * reads from its own pending set on the site.
	 */
	public enum Job {
		PURIFY,
		EMPTY
	}

	/** dimension → 読み込まれたチャンク(pos.toLong())。メモリだけの台帳 */
	private static final Map<ResourceKey<Level>, LongLinkedOpenHashSet> LOADED =
			new HashMap<>();

	/** 基地 → 読み込み済みの未処理チャンク(挿入順 = 到着順で処理) */
	private static final Map<Integer, LongLinkedOpenHashSet> READY = new LinkedHashMap<>();

	/** 初回tick済みか(起動直後に既ロード済みチャンクを1度だけ拾う) */
	private static boolean scanned;

	private BaseChunkJobs() {}

	/**
	 * ジョブを発行する。pendingはフットプリントの全チャンク。
	 */
	public static void start(@Nullable ServerLevel level, BaseSites sites,
			BaseSite site, Job job) {
		// pending returns the site's own live set, so clearing and refilling it discards any
		// earlier progress of that job.
		LongOpenHashSet pending = pending(site, job);
		pending.clear();
		// The footprint is every chunk of the plan's bounding box at the site's current level.
		for (ChunkPos chunk : BaseConstruction.chunks(site, site.level())) {
			pending.add(chunk.toLong());
		}
		if (job == Job.PURIFY) {
			site.restartPurify = false;
		} else {
			site.restartEmpty = false;
		}
		sites.changed();
		// 既ロードのチャンクを拾う
		if (level != null) {
			enqueueLoaded(level, site);
		}
	}

	/**
	 * 進行中ジョブと再開要求の打ち切り。
	 */
	public static void cancel(BaseSites sites, BaseSite site, Job job) {
		LongOpenHashSet pending = pending(site, job);
		// Returns early so that cancelling an idle job doesn't mark the sites dirty. Chunks left
		// in READY are dropped later by process once they are no longer pending.
		if (pending.isEmpty() && !(job == Job.PURIFY ? site.restartPurify : site.restartEmpty)) {
			return;
		}
		pending.clear();
		if (job == Job.PURIFY) {
			site.restartPurify = false;
		} else {
			site.restartEmpty = false;
		}
		sites.changed();
	}

	static LongOpenHashSet pending(BaseSite site, Job job) {
		return job == Job.PURIFY ? site.purifyPending : site.emptyPending;
	}

	/** 両ジョブとも終わったか */
	private static boolean idle(BaseSite site) {
		return site.purifyPending.isEmpty() && site.emptyPending.isEmpty();
	}

	/** pending のうち既に読み込まれているチャンクを<c>READY</c>へ積む */
	private static void enqueueLoaded(ServerLevel level, BaseSite site) {
		// Both pending sets are scanned. getChunkNow returns null for unloaded chunks without
		// loading them, so only resident chunks are queued.
		for (LongOpenHashSet pending : new LongOpenHashSet[]{
				site.emptyPending, site.purifyPending}) {
			LongIterator it = pending.iterator();
			while (it.hasNext()) {
				long chunk = it.nextLong();
				if (level.getChunkSource().getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) != null) {
					READY.computeIfAbsent(site.id, k -> new LongLinkedOpenHashSet()).add(chunk);
				}
			}
		}
	}

	// ───────── ロード台帳 ─────────

	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		if (event.getLevel() instanceof ServerLevel level) {
			// Records every server chunk load, whether or not a base uses it. drainLoaded clears
			// the ledger each tick.
			LOADED.computeIfAbsent(level.dimension(), k -> new LongLinkedOpenHashSet())
					.add(event.getChunk().getPos().toLong());
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Static state would otherwise carry chunks from a stopped server into the next one.
		// Resetting scanned makes the next server rescan loaded chunks once.
		LOADED.clear();
		READY.clear();
		scanned = false;
	}

	// ───────── 駆動 ─────────

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		BaseSites sites = BaseSites.get(server);
		if (sites.all().isEmpty()) {
			// 基地が無ければ台帳は要らない
			LOADED.clear();
			READY.clear();
			return;
		}

		// 再開要求の消化
		for (BaseSite site : sites.all()) {
			// EMPTY restarts only for fallen sites, and PURIFY only for standing sites that are up
			// to date. Both flags are cleared either way, so a request whose condition fails is
			// dropped rather than kept.
			if (site.restartPurify || site.restartEmpty) {
				ServerLevel level = server.getLevel(site.dimension);
				if (site.restartEmpty && site.fallen) {
					start(level, sites, site, Job.EMPTY);
				}
				if (site.restartPurify && !site.fallen && !site.outdated()) {
					start(level, sites, site, Job.PURIFY);
				}
				site.restartPurify = false;
				site.restartEmpty = false;
				sites.changed();
			}
		}

		// After a restart, pending sets come back from saved data with no READY entries, and
		// chunks loaded before this first tick may not reach LOADED. This single pass queues those
		// chunks.
		if (!scanned) {
			scanned = true;
			for (BaseSite site : sites.all()) {
				ServerLevel level = server.getLevel(site.dimension);
				if (level != null && !idle(site)) {
					enqueueLoaded(level, site);
				}
			}
		}

		// 新しく読み込まれたチャンクを READY へ移す
		drainLoaded(sites);

		if (READY.isEmpty()) {
			return;
		}
		// 予算の無いtickでは始めない
		if (!TickBudget.mayStart(PerfJob.BASE_CHUNK_JOBS)) {
			return;
		}
		long startTime = TickBudget.begin();
		try {
			process(server, sites);
		} finally {
			// Reports one unit of work per tick, however many chunks were handled.
			TickBudget.end(PerfJob.BASE_CHUNK_JOBS, startTime, 1);
		}
	}

	/**
	 * 読み込まれたチャンクとその周囲1チャンクのうち、pending にあるものを
	 * <c>READY</c>へ移す。
	 */
	private static void drainLoaded(BaseSites sites) {
		// Neighbours are queued too, because a purify chunk waits for its eight neighbours.
		// Loading chunk (5,5) queues whichever chunks from (4..6, 4..6) are pending, which
		// re-queues a purify chunk that was turned away earlier.
		for (Map.Entry<ResourceKey<Level>, LongLinkedOpenHashSet> slot : LOADED.entrySet()) {
			LongLinkedOpenHashSet loaded = slot.getValue();
			if (loaded.isEmpty()) {
				continue;
			}
			for (BaseSite site : sites.all()) {
				if (idle(site) || !site.dimension.equals(slot.getKey())) {
					continue;
				}
				LongIterator it = loaded.iterator();
				while (it.hasNext()) {
					long chunk = it.nextLong();
					int cx = ChunkPos.getX(chunk);
					int cz = ChunkPos.getZ(chunk);
					for (int dx = -1; dx <= 1; dx++) {
						for (int dz = -1; dz <= 1; dz++) {
							long neighbour = ChunkPos.asLong(cx + dx, cz + dz);
							if (site.emptyPending.contains(neighbour)
									|| site.purifyPending.contains(neighbour)) {
								READY.computeIfAbsent(site.id, k -> new LongLinkedOpenHashSet())
										.add(neighbour);
							}
						}
					}
				}
			}
			// このディメンションの基地を全て見終えたのでclear
			loaded.clear();
		}
	}

	private static void process(MinecraftServer server, BaseSites sites) {
		int budget = CHUNKS_PER_TICK;
		Iterator<Map.Entry<Integer, LongLinkedOpenHashSet>> basesIt = READY.entrySet().iterator();
		// The budget is shared by all bases in READY's insertion order, so an early base can use
		// up the whole tick.
		while (budget > 0 && basesIt.hasNext()) {
			Map.Entry<Integer, LongLinkedOpenHashSet> slot = basesIt.next();
			BaseSite site = sites.byId(slot.getKey());
			ServerLevel level = site == null ? null : server.getLevel(site.dimension);
			// Drops entries for bases that were removed, whose dimension is missing, or whose jobs
			// are both done.
			if (site == null || level == null || idle(site)) {
				basesIt.remove();
				continue;
			}
			LongLinkedOpenHashSet ready = slot.getValue();
			LongIterator it = ready.iterator();
			while (budget > 0 && it.hasNext()) {
				long chunk = it.nextLong();
				int cx = ChunkPos.getX(chunk);
				int cz = ChunkPos.getZ(chunk);
				LevelChunk loaded = level.getChunkSource().getChunkNow(cx, cz);
				// A chunk unloaded since it was queued is dropped. Its next load brings it back
				// through LOADED.
				if (loaded == null) {
					it.remove();
					continue;
				}
				// remove returns true only when the chunk was pending for EMPTY, which makes that
				// job take priority.
				if (site.emptyPending.remove(chunk)) {
					// 撤収したチャンクには浄化装置も置かない
					site.purifyPending.remove(chunk);
					BaseEconomy.emptyDevices(level, site, loaded);
					sites.changed();
					--budget;
					it.remove();
				} else if (site.purifyPending.contains(chunk)) {
					// break leaves this base's remaining ready chunks queued and moves on to the
					// next base. Purifying resumes once building ends or emptying removes the
					// pending chunks.
					if (site.building() || site.fallen) {
						break; // 建設中・陥落中は待つ
					}
					// 周囲のチャンクが揃うまで見送る。隣が読み込まれれば
					// drainLoaded がまた積む
					if (!neighboursLoaded(level, cx, cz)) {
						it.remove();
						continue;
					}
					site.purifyPending.remove(chunk);
					BasePlacer.placePurifiers(level, site, site.level(),
							new ChunkPos(cx, cz));
					sites.changed();
					--budget;
					it.remove();
					// finished runs once, right after the last purify chunk is placed.
					if (site.purifyPending.isEmpty()) {
						BasePurifiers.finished(level, site);
					}
				} else {
					// pendingから既に消えている
					it.remove();
				}
			}
			// A base keeps its READY entry while chunks remain, for example after a break or when
			// the budget runs out.
			if (ready.isEmpty()) {
				basesIt.remove();
			}
		}
	}

	/** 周囲8チャンクが読み込み済みか */
	private static boolean neighboursLoaded(ServerLevel level, int cx, int cz) {
		// Checks the 3×3 block around the chunk but skips its centre, which the caller already has
		// loaded.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if ((dx != 0 || dz != 0)
						&& level.getChunkSource().getChunkNow(cx + dx, cz + dz) == null) {
					return false;
				}
			}
		}
		return true;
	}

	/** チャンクがジョブの pending にあるか */
	public static boolean isPending(BaseSite site, Job job, ChunkPos chunk) {
		return pending(site, job).contains(chunk.toLong());
	}

	public static int readyCount(BaseSite site) {
		// Returns 0 for a base with nothing queued or no READY entry.
		LongLinkedOpenHashSet ready = READY.get(site.id);
		return ready == null ? 0 : ready.size();
	}

	/**
	 * テストからチャンクの読み込みを台帳へ記録する。
	 */
	public static void markLoadedForTests(ServerLevel level, ChunkPos chunk) {
		LOADED.computeIfAbsent(level.dimension(), k -> new LongLinkedOpenHashSet()).add(chunk.toLong());
	}
}
