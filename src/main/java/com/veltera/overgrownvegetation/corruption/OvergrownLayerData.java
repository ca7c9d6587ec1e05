package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.base.road.BaseRoads;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.network.OvergrownLayerPayload;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bookkeeping for the visual cover layer.
 *
 * Each chunk keeps a set of packed block positions in `OVERGROWN_LAYER`; a covered cell is
 * treated as corrupted (see [isCorruptedCell]) without changing the block itself. Additions
 * and removals are buffered per level and chunk and sent to tracking players on flush. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OvergrownLayerData {
	// Drop buffered deltas when the server stops.
	@SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { PENDING.clear(); REMOVED.clear(); }
	private OvergrownLayerData() {
	}

	/**
	 * Is the block at `pos` currently covered by the overgrown layer? Chunk access never loads
	 * or generates a chunk; an unavailable chunk reports not covered.
	 */
	public static boolean isCovered(BlockGetter level, BlockPos pos) {
		// Any BlockGetter that is not a Level reports not covered.
		if (level instanceof Level accessLevel) {
			var chunk = accessLevel.m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4,
					ChunkStatus.f_62326_, false);
			if (chunk instanceof LevelChunk levelChunk) {
				return isCovered(levelChunk, pos, accessLevel.m_8055_(pos));
			}
			return false;
		}
		return false;
	}

	public static boolean isCovered(LevelChunk chunk, BlockPos pos, BlockState state) {
		LongOpenHashSet layer = OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
		// A cell absent from the layer returns here before its state is checked.
		if (layer == null || layer.isEmpty() || !layer.contains(pos.m_121878_())) return false;
		// Eligibility can change without a layer change. Validate against the current state and,
		// on the server, drop stale entries instead of covering an ineligible block.
		if (canCover(state)) return true;
		// Only the server prunes. A client keeps the entry and reports it uncovered while the
		// state stays ineligible. Pruning here adds no tombstone to REMOVED.
		if (chunk.m_62953_() != null && !chunk.m_62953_().f_46443_) {
			layer.remove(pos.m_121878_());
			chunk.m_8092_(true);
		}
		return false;
	}

	/**
	 * Shared cover eligibility. Rejects air, block entities other than spawners, non-model
	 * render shapes, corrupted blocks (unless nether-coverable), immune and unbreakable blocks,
	 * and ice. Accepts blocks with no corrupted form, blocks that are covered in place, and
	 * nether-coverable blocks.
	 */
	public static boolean canCover(BlockState state) {
		// Spawners are the one block entity that may be covered.
		if (state.m_60795_()
				|| (state.m_155947_() && !SpawnerCorruption.isSpawner(state))
				|| state.m_60799_() != RenderShape.MODEL) return false;
		// Dedicated corrupted blocks are not covered, except nether-coverable ones.
		if (state.m_204336_(ModTags.CORRUPTED) && !state.m_204336_(ModTags.NETHER_COVERABLE)) return false;
		// An explicitly immune block has no cover path.
		if (state.m_204336_(ModTags.CORRUPTION_IMMUNE)) return false;
		if (state.m_60734_().m_155943_() < 0F) return false;
		if (MeltedIce.isIce(state)) return false;
		return CorruptionRegistry.hasNoCorruptedForm(state)
				|| CorruptionRegistry.coversInPlace(state)
				|| state.m_204336_(ModTags.NETHER_COVERABLE);
	}

	// Packed position of the last successful cover(); consumed by takeNewlyCovered().
	private static long lastNewlyCovered = Long.MIN_VALUE;

	/** True if the last successful cover() was at this position; always clears the marker. */
	public static boolean takeNewlyCovered(BlockPos pos) {
		// Only the newest cover is remembered, and every call clears it, so a second take at the
		// same spot returns false.
		boolean m = lastNewlyCovered == pos.m_121878_();
		lastNewlyCovered = Long.MIN_VALUE;
		return m;
	}

	/**
	 * Add a cell to the visual cover layer. Does NOT change the block. Returns
	 * whether the layer actually grew: covering an already covered cell is
	 * idempotent, and the onCovered fan-out only runs when this returns true.
	 */
	public static boolean cover(ServerLevel level, BlockPos pos) {
		// Ring wards block new cover; uncover stays unfiltered so existing covers still clear.
		if (RingWards.blocks(level, pos)) return false;
		LevelChunk chunk = level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
		LongOpenHashSet layer = OvAttach.getData(chunk, ModAttachments.OVERGROWN_LAYER.get());
		// A duplicate add returns here, before the chunk is marked, buffered or any handler runs.
		if (!layer.add(pos.m_121878_())) return false;
		chunk.m_8092_(true);
		PENDING.computeIfAbsent(level.m_46472_(), d -> new HashMap<>())
				.computeIfAbsent(chunk.m_7697_(), p -> new LongOpenHashSet()).add(pos.m_121878_());
		// Set before the onCovered handlers run.
		lastNewlyCovered = pos.m_121878_();
		relightIfLit(level, pos);
		SpawnerCorruption.onCovered(level, pos);
		CoverCreepData.onCovered(level, pos);
		CoveredSandToGrass.onCovered(level, pos);
		BaseRoads.onCover(level, pos, true);
		return true;
	}

	// Only light-emitting blocks need a relight.
	private static void relightIfLit(ServerLevel level, BlockPos pos) {
		if (level.m_8055_(pos).m_60791_() > 0) level.m_7726_().m_7827_().m_7174_(pos);
	}

	/** Remove a cell from the visual cover layer. Returns whether it was covered. */
	public static boolean uncover(ServerLevel level, BlockPos pos) {
		// Only an already loaded chunk is consulted; a missing chunk means not covered.
		LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
		if (chunk == null) return false;
		LongOpenHashSet layer = OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
		if (layer == null || !layer.remove(pos.m_121878_())) return false;
		chunk.m_8092_(true);
		// Cancels an unsent addition, so the flush does not send the cell as added after its
		// removal.
		LongOpenHashSet pending = PENDING.getOrDefault(level.m_46472_(), java.util.Map.of()).get(chunk.m_7697_());
		if (pending != null) pending.remove(pos.m_121878_());
		// Tombstone the cell so clients that already hold it forget it.
		REMOVED.computeIfAbsent(level.m_46472_(), d -> new HashMap<>())
				.computeIfAbsent(chunk.m_7697_(), p -> new LongOpenHashSet()).add(pos.m_121878_());
		// Mirror of cover().
		relightIfLit(level, pos);
		SpawnerCorruption.onUncovered(level, pos);
		CoveredSandToGrass.onUncovered(level, pos);
		// Creep data follows the cover layer in both directions.
		CoverCreepData.onUncovered(level, pos);
		BaseRoads.onCover(level, pos, false);
		return true;
	}

	// Buffered additions: per level and chunk, the newly covered cells not yet sent on flush.
	private static final Map<ResourceKey<Level>, Map<ChunkPos, LongOpenHashSet>> PENDING = new HashMap<>();

	// Removal-side twin of PENDING: per-chunk tombstones for uncovered cells, sent on flush.
	private static final Map<ResourceKey<Level>, Map<ChunkPos, LongOpenHashSet>> REMOVED = new HashMap<>();

	/** Send a level's buffered removals, then its buffered additions, to the players tracking
	 * each loaded chunk. Deltas for chunks that are no longer loaded are dropped. */
	public static void flush(ServerLevel level) {
		// Removals go before additions. An uncover followed by a re-cover within one flush window
		// therefore ends covered on clients: the tombstone is sent first, then the addition.
		Map<ChunkPos, LongOpenHashSet> removed = REMOVED.remove(level.m_46472_());
		if (removed != null) {
			for (var entry : removed.entrySet()) {
				ChunkPos chunkPos = entry.getKey();
				if (level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_) == null) {
					continue;
				}
				PacketDistributor.sendToPlayersTrackingChunk(level, chunkPos,
						new OvergrownLayerPayload(chunkPos, entry.getValue().toLongArray(), false, true));
			}
		}
		Map<ChunkPos, LongOpenHashSet> deltas = PENDING.remove(level.m_46472_());
		if (deltas == null || deltas.isEmpty()) return;
		for (var entry : deltas.entrySet()) {
			if (level.m_7726_().m_7131_(entry.getKey().f_45578_, entry.getKey().f_45579_) == null) {
				continue;
			}
			// Additive batch. Only sendAll sends the replacing form.
			OvergrownLayerPayload payload = new OvergrownLayerPayload(entry.getKey(), entry.getValue().toLongArray(), false);
			PacketDistributor.sendToPlayersTrackingChunk(level, entry.getKey(), payload);
		}
	}

	/** Ship one chunk's whole cover layer to a player as a replacing snapshot. */
	public static void sendAll(ServerPlayer player, LevelChunk chunk) {
		LongOpenHashSet layer = OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
		if (layer == null || layer.isEmpty()) return;
		PacketDistributor.sendToPlayer(player, new OvergrownLayerPayload(chunk.m_7697_(), layer.toLongArray(), true));
	}

	/** Accept a replace (clear-then-add) or an additive batch, both idempotent set operations. */
	public static void accept(LevelChunk chunk, long[] positions, boolean replace) {
		LongOpenHashSet layer = OvAttach.getData(chunk, ModAttachments.OVERGROWN_LAYER.get());
		// Replace clears first, so an empty array leaves the chunk's layer empty.
		if (replace) layer.clear();
		for (long position : positions) layer.add(position);
	}

	public static int size(LevelChunk chunk) {
		LongOpenHashSet layer = OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
		return layer == null ? 0 : layer.size();
	}

	/**
	 * The one rule "this cell is visually corrupted": a dedicated corrupted block, or a covered
	 * non-air cell.
	 */
	public static boolean isCorruptedCell(BlockGetter level, BlockPos pos, BlockState state) {
		// Air is never treated as covered, even when the layer still holds its position.
		return state.m_204336_(ModTags.CORRUPTED) || (!state.m_60795_() && isCovered(level, pos));
	}
	/** Twin of [isCorruptedCell] for callers that already hold the chunk and current state. */
	public static boolean isCorruptedCell(LevelChunk chunk, BlockPos pos, BlockState state) {
		return state.m_204336_(ModTags.CORRUPTED) || (!state.m_60795_() && isCovered(chunk, pos, state));
	}

	/**
	 * Does the cover layer touch this section at all? Lets callers skip the per-block scan for
	 * sections without covered cells.
	 */
	public static boolean hasAnyInSection(LevelChunk chunk, int sectionIndex) {
		LongOpenHashSet layer = OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
		if (layer == null || layer.isEmpty()) return false;
		// Scans every covered cell in the chunk, so cost follows the layer size rather than the
		// section size.
		for (long position : layer) {
			if ((BlockPos.m_122008_(position) >> 4) == sectionIndex) return true;
		}
		return false;
	}

	/** Emit the packed in-section index (`y << 8 | z << 4 | x`) of every covered cell in one
	 * section whose current state can still be covered. */
	public static void forEachInSection(LevelChunk chunk, int sectionIndex, IntConsumer consumer) {
		LongOpenHashSet layer = OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
		if (layer == null || layer.isEmpty()) return;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (long position : layer) {
			pos.m_122188_(position);
			if ((pos.m_123342_() >> 4) != sectionIndex) continue;
			// Ineligible entries are skipped here but not pruned, unlike in isCovered.
			if (!canCover(chunk.m_8055_(pos))) continue;
			// Example: local x 3, y 2, z 5 packs to 2<<8 | 5<<4 | 3 = 595.
			consumer.accept((pos.m_123342_() & 15) << 8 | (pos.m_123343_() & 15) << 4 | (pos.m_123341_() & 15));
		}
	}
}
