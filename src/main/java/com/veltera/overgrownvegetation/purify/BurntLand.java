/*
 * Keeps a saved record, in the overworld data storage, of chunks repainted as burnt wasteland,
 * each keyed by its packed chunk position and mapped to the PhaseData clock time it burned. Burn
 * sites enter through noteBurnt into the static PENDING set. Every CONSIDER_INTERVAL ticks the
 * server tick empties that set through consider and flip, which repaint a chunk and record it.
 * Every CHECK_INTERVAL ticks scheduleDue queues expired chunks, and drain reverts at most
 * REVERTS_PER_TICK of them per tick within the tick budget. Expired chunks that are unloaded wait
 * in pendingRevert until a chunk load event puts them back in the queue. The static sets and the
 * cache are emptied when the server stops.
 */
package com.veltera.overgrownvegetation.purify;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.OvergrowthDepth;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * 焼けた荒地のレジストリ。
 *
 * <p>焼き払われた植生のチャンクのバイオームを焼けた荒地（{@link ModBiomes#BURNT_WASTELAND}）に
 * 塗り替え、焼け落ちた時刻とともに記録する。
 *
 * <p>{@link #REVERT_TICKS} が経過した荒地は {@link OvergrownBiomeConverter#restoreOriginal} で
 * 元のバイオームへ戻す。満了時に読み込まれていないチャンクは保留し、再び読み込まれた時に戻す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BurntLand extends OvSavedData {
	public static final String ID = "overgrown_vegetation_burnt_land";
	/** 焼き払われたチャンクが焼けた荒地のまま維持される時間（tick）。3 ゲーム内日。 */
	public static final long REVERT_TICKS = 72000L;
	/** 満了した荒地を探す間隔（tick）。 */
	private static final int CHECK_INTERVAL = 200;
	/** 1 tick に復元するチャンク数の上限。 */
	private static final int REVERTS_PER_TICK = 2;
	/** 判定待ちの焼け跡を見直す間隔（tick）。 */
	private static final int CONSIDER_INTERVAL = 20;

	public static final Factory<BurntLand> FACTORY =
			new Factory<>(BurntLand::new, (tag, provider) -> load(tag), null);

	/** 焼けた荒地のチャンク → 焼け落ちた時刻。 */
	private final Long2LongOpenHashMap since = new Long2LongOpenHashMap();
	/** 読み込まれていない間に満了し、まだ元に戻していない焼けた荒地。 */
	private final LongOpenHashSet pendingRevert = new LongOpenHashSet();

	/** 復元待機中の焼けた荒地チャンク。毎 tick のスキャンを避けるメモリ上キュー。 */
	private static final LongLinkedOpenHashSet REVERT_QUEUE = new LongLinkedOpenHashSet();
	/** 読み込まれたオーバーワールドのチャンク。1 tick 分のバッチとしてメモリ上に保持する。 */
	private static final LongLinkedOpenHashSet LOADED = new LongLinkedOpenHashSet();
	/** 焼け跡として記録され、まだ荒地化を判定していないチャンク。 */
	private static final LongLinkedOpenHashSet PENDING = new LongLinkedOpenHashSet();

	@Nullable
	private static BurntLand cached;
	@Nullable
	private static MinecraftServer cachedServer;

	/**
	 * Returns the instance cached for this exact server object, compared by identity, so a
	 * different server always reads its own overworld storage again.
	 */
	public static BurntLand get(MinecraftServer server) {
		if (cached != null && cachedServer == server) return cached;
		ServerLevel overworld = server.overworld();
		BurntLand land = OvSavedData.computeIfAbsent(overworld.getDataStorage(), FACTORY, ID);
		cached = land;
		cachedServer = server;
		return land;
	}

	/**
	 * Pairs the two arrays by index and stops at the shorter one, so an extra time or key with no
	 * partner is dropped.
	 */
	private static BurntLand load(CompoundTag tag) {
		BurntLand land = new BurntLand();
		long[] chunks = tag.getLongArray("chunks");
		long[] sinceTicks = tag.getLongArray("since");
		for (int i = 0; i < Math.min(chunks.length, sinceTicks.length); i++) {
			land.since.put(chunks[i], sinceTicks[i]);
		}
		for (long chunk : tag.getLongArray("pendingRevert")) {
			land.pendingRevert.add(chunk);
		}
		return land;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		// Both arrays are filled in one pass over the same entries, so chunks[i] and sinceTicks[i]
		// always describe the same chunk, which is what load expects.
		long[] chunks = new long[since.size()];
		long[] sinceTicks = new long[since.size()];
		int i = 0;
		for (Long2LongMap.Entry entry : since.long2LongEntrySet()) {
			chunks[i] = entry.getLongKey();
			sinceTicks[i] = entry.getLongValue();
			i++;
		}
		tag.putLongArray("chunks", chunks);
		tag.putLongArray("since", sinceTicks);
		tag.putLongArray("pendingRevert", pendingRevert.toLongArray());
		return tag;
	}

	/** 指定位置のチャンク列が焼けた荒地かどうか。 */
	public static boolean isBurnt(ServerLevel level, BlockPos pos) {
		if (level.dimension() != Level.OVERWORLD) return false;
		// The arithmetic shift floors block coordinates to chunk coordinates, so x = 17 gives
		// chunk 1 and x = -1 gives chunk -1.
		return isBurntKey(level.getServer(), ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
	}

	/** 指定チャンクが焼けた荒地かどうか。 */
	public static boolean isBurntChunk(ServerLevel level, ChunkPos pos) {
		if (level.dimension() != Level.OVERWORLD) return false;
		return isBurntKey(level.getServer(), pos.toLong());
	}

	/** 指定チャンクキーが焼けた荒地かどうか。 */
	public static boolean isBurntKey(MinecraftServer server, long key) {
		BurntLand data = get(server);
		return !data.since.isEmpty() && data.since.containsKey(key);
	}

	/** 焼けた荒地のチャンク数。 */
	public int size() {
		return since.size();
	}

	/** 満了済みで元のバイオームへの復元待ちのチャンク数。 */
	public int pendingSize() {
		return pendingRevert.size();
	}

	/** 荒地になったtick。復元済み、または追跡外のチャンクは {@link Long#MIN_VALUE}。 */
	public long burntAt(long key) {
		// Long.MIN_VALUE works as a sentinel because no real clock reading is expected to be that
		// low.
		return since.containsKey(key) ? since.get(key) : Long.MIN_VALUE;
	}

	/** 指定位置のチャンクを荒地化の判定待ちに積む。 */
	public static void noteBurnt(ServerLevel level, BlockPos pos) {
		if (level.dimension() == Level.OVERWORLD) {
			PENDING.add(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
		}
	}

	/** 判定待ちの焼け跡チャンク数。 */
	public static int pendingCount() {
		return PENDING.size();
	}

	/** 指定位置のチャンク列が判定待ちかどうか。 */
	public static boolean isPending(BlockPos pos) {
		return PENDING.contains(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
	}

	/** 判定待ちの焼け跡を全て見直す。荒地になったチャンク数を返す。 */
	public static int considerPending(ServerLevel level) {
		// Each key is removed before it is judged, so a chunk that fails the checks (unloaded,
		// climax, not vegetal) is dropped, not retried, and only a new noteBurnt brings it back.
		int joined = 0;
		while (!PENDING.isEmpty()) {
			if (consider(level, new ChunkPos(PENDING.removeFirstLong()))) joined++;
		}
		return joined;
	}

	/**
	 * 指定チャンクを焼けた荒地にできるなら塗り替える。
	 *
	 * <p>読み込み済みで極相でなく、植生に覆われていて
	 * {@link OvergrownBiomeConverter#burnable} が認めるチャンクだけが対象。
	 */
	public static boolean consider(ServerLevel level, ChunkPos pos) {
		if (level.dimension() != Level.OVERWORLD || isBurntChunk(level, pos)) return false;
		// getChunkNow does not load chunks, so an unloaded chunk is simply rejected here.
		LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
		if (chunk == null) return false;
		PhaseData data = PhaseData.get(level);
		if (data.isClimaxChunk(pos)) return false;
		// A chunk counts as vegetal if PhaseData records it as overgrown, or if the biome at its
		// centre column at minimum build height is overgrown-like.
		boolean vegetal = data.isOvergrownChunk(pos)
				|| ModBiomes.isOvergrownLike(level.getBiome(pos.getMiddleBlockPosition(level.getMinBuildHeight())));
		if (!vegetal) return false;
		if (!OvergrownBiomeConverter.burnable(level, chunk)) return false;
		return flip(level, chunk);
	}

	/**
	 * 指定チャンク列を焼けた荒地に塗り替える。既に荒地か極相なら何もしない。
	 * バイオーム塗り替えに加えて植生の記録とキャッシュから除去し、登録・永続化する。
	 */
	public static boolean flip(ServerLevel level, LevelChunk chunk) {
		ChunkPos pos = chunk.getPos();
		if (level.dimension() != Level.OVERWORLD) return false;
		PhaseData data = PhaseData.get(level);
		BurntLand land = get(level.getServer());
		// Checking since first keeps a chunk that is already burnt from having its timer reset by
		// a second burn.
		if (land.since.containsKey(pos.toLong()) || data.isClimaxChunk(pos)) return false;
		OvergrownBiomeConverter.paintBurnt(level, chunk);
		data.forgetOvergrownChunk(pos);
		// The burn time comes from the PhaseData clock, which is the same clock scheduleDue
		// compares against.
		land.since.put(pos.toLong(), data.clock(level.getServer()));
		// Removing a stale pendingRevert entry stops a chunk that burns again from being reverted
		// early when it is next loaded.
		land.pendingRevert.remove(pos.toLong());
		land.setDirty();
		OvergrowthDepth.clearCache();
		// REVERT_TICKS / 24000 logs 3, the number of in-game days before revert.
		OvergrownVegetation.LOGGER.info("焼けた荒地: チャンク {} ({} 日で元のバイオームへ)", pos, REVERT_TICKS / 24000L);
		return true;
	}

	/** 焼けた荒地のチャンクを元のバイオームへ戻し、記録から外す。 */
	public static void revert(ServerLevel level, LevelChunk chunk) {
		ChunkPos pos = chunk.getPos();
		BurntLand land = get(level.getServer());
		Holder<Biome> current = level.getBiome(pos.getMiddleBlockPosition(level.getMinBuildHeight()));
		// The biome is restored only if the chunk still shows burnt wasteland, but the record
		// below is removed either way, so a chunk whose biome has already changed just leaves the
		// registry.
		if (current.is(ModBiomes.BURNT_WASTELAND)) {
			OvergrownBiomeConverter.restoreOriginal(level, chunk);
			// 周囲のチャンクも読み込まれている時だけ地表を片付ける。
			if (LoadedChunks.neighbourhoodLoaded(level, pos.x, pos.z)) {
				Burning.cleanChunk(level, chunk);
			}
		}
		long key = pos.toLong();
		// changed is true if either structure held the key, so the data is marked dirty only when
		// something was really removed.
		boolean changed = land.since.containsKey(key);
		land.since.remove(key);
		changed |= land.pendingRevert.remove(key);
		if (changed) land.setDirty();
		OvergrownVegetation.LOGGER.info("焼けた荒地: チャンク {} を元のバイオームへ戻した", pos);
	}

	/** 満了時刻を過ぎた焼けた荒地を復元キューへ積み、読み込まれていないものは {@link #pendingRevert} へ移す。 */
	public static void scheduleDue(MinecraftServer server) {
		BurntLand land = get(server);
		if (land.since.isEmpty()) return;
		ServerLevel level = server.overworld();
		long now = PhaseData.get(level).clock(server);
		var iter = land.since.long2LongEntrySet().iterator();
		while (iter.hasNext()) {
			Long2LongMap.Entry entry = iter.next();
			// Example: burnt at 1000 and now 73000 gives 72000, which is not below REVERT_TICKS,
			// so the chunk is due; at now 72999 it is skipped.
			if (now - entry.getLongValue() < REVERT_TICKS) continue;
			long key = entry.getLongKey();
			// An unloaded due chunk is moved out of since and into pendingRevert. Removing through
			// the iterator is the safe way to take it out of the map during iteration.
			if (level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) == null) {
				iter.remove();
				land.pendingRevert.add(key);
				land.setDirty();
				continue;
			}
			// A loaded due chunk stays in since until revert runs. The queue is a set, so the
			// repeated scans every CHECK_INTERVAL do not add it twice.
			REVERT_QUEUE.add(key);
		}
	}

	/** 読み込まれたオーバーワールドのチャンクを次の tick の確認用に積む。 */
	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
		// Only the key is stored here; the check against pendingRevert is deferred to the next
		// server tick.
		LOADED.add(event.getChunk().getPos().toLong());
	}

	/**
	 * 一定幅のtickごとに満了した焼けた荒地を元のバイオームへ戻す。
	 * 読み込まれていない間に満了したチャンクは {@link #pendingRevert} に回し、
	 * 再び読み込まれた時に復元キューへ積む。
	 */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		if (server instanceof GameTestServer) {
			// On a game test server LOADED is still emptied each tick so it cannot grow, but no
			// other burnt-land work runs.
			LOADED.clear();
			return;
		}
		ServerLevel level = server.overworld();
		BurntLand land = get(server);
		if (!LOADED.isEmpty()) {
			if (!land.pendingRevert.isEmpty()) {
				for (long key : LOADED) {
					// Loaded chunks that are not in pendingRevert are ignored. Chunks that expired
					// while loaded reach the queue through scheduleDue.
					if (land.pendingRevert.contains(key)) REVERT_QUEUE.add(key);
				}
			}
			LOADED.clear();
		}
		if (level.getGameTime() % CHECK_INTERVAL == 0) scheduleDue(server);
		if (!PENDING.isEmpty() && level.getGameTime() % CONSIDER_INTERVAL == 0) {
			considerPending(level);
		}
		// Draining happens only when the tick budget allows this job to start, and the number of
		// reverts is reported to it.
		if (REVERT_QUEUE.isEmpty() || !TickBudget.mayStart(PerfJob.BURNT_LAND)) return;
		long started = TickBudget.begin();
		int reverts = drain(level, REVERTS_PER_TICK);
		TickBudget.end(PerfJob.BURNT_LAND, started, reverts);
	}

	/** 復元キューを消化して戻したチャンク数を返す。 */
	public static int drain(ServerLevel level, int limit) {
		BurntLand land = get(level.getServer());
		int reverted = 0;
		// scanned caps the loop at the queue size when the call began, so keys put back at the
		// tail because their neighbours are not loaded are not retried in the same call. Without
		// it, the loop would never end.
		for (int scanned = REVERT_QUEUE.size(); reverted < limit && scanned-- > 0 && !REVERT_QUEUE.isEmpty();) {
			long key = REVERT_QUEUE.removeFirstLong();
			int x = ChunkPos.getX(key);
			int z = ChunkPos.getZ(key);
			LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
			if (chunk == null) {
				// A chunk that unloaded while waiting in the queue is moved into pendingRevert, so
				// it reverts the next time it loads.
				if (land.since.containsKey(key)) {
					land.since.remove(key);
					land.pendingRevert.add(key);
					land.setDirty();
				}
				continue;
			}
			// This skips keys that are no longer tracked, for example ones already reverted by an
			// earlier queue entry.
			if (!land.since.containsKey(key) && !land.pendingRevert.contains(key)) continue;
			if (!LoadedChunks.neighbourhoodLoaded(level, x, z)) {
				REVERT_QUEUE.add(key);
				continue;
			}
			// revert clears both since and pendingRevert, so this chunk is not picked up again.
			revert(level, chunk);
			reverted++;
		}
		return reverted;
	}

	/**
	 * 焼けた荒地の経過を前に進める。
	 * 焼け落ちた時刻を引くことで、満了まで残る時間を縮める。
	 *
	 * @return 経過させた焼けた荒地のチャンク数
	 */
	public static int age(MinecraftServer server, long ticks) {
		BurntLand land = get(server);
		for (Long2LongMap.Entry entry : land.since.long2LongEntrySet()) {
			// Moving each burn time earlier brings expiry forward. Burnt at 1000 and aged by 24000
			// gives -23000, so it expires 24000 ticks sooner. The next scheduleDue check acts on
			// it.
			entry.setValue(entry.getLongValue() - ticks);
		}
		land.setDirty();
		return land.since.size();
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// These static sets and the cache outlive a single server in the same process, so clearing
		// them keeps chunk keys and saved data from leaking into the next world.
		REVERT_QUEUE.clear();
		LOADED.clear();
		PENDING.clear();
		cached = null;
		cachedServer = null;
	}
}
