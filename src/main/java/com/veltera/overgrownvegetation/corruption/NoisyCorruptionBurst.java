package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** A two-layer noisy sphere of corruption — a porous, random bite, not a perfect ball.
 *
 * First the overall radius is nudged by a cheap trigonometric field evaluated per block
 * (continuous, varying slowly with direction, so it reads as random but coherent), then the
 * shell is roughened by adding random depth along the surface. The blend of these two layers
 * gives irregular edges without a gradient-noise library.
 *
 * <p>Bursts are budgeted per level: each server tick runs at most {@link #DEATH_BURSTS_PER_TICK}
 * sphere passes and queues the overflow FIFO, so a mass death peaks at a bounded amount of
 * corruption work per tick and resolves a few ticks later. The queue is bounded by
 * {@link #MAX_PENDING}; past that a burst degrades to a single deposit at its centre
 * ({@link #DEPOSIT_PER_DROPPED}). Queues drop with their level on unload and clear when the
 * server stops. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NoisyCorruptionBurst {
	/** Hard cap on full sphere passes per level per tick; the overflow waits its turn. */
	private static final int DEATH_BURSTS_PER_TICK = 3;

	/**
	 * Queued copy of one deathSphere call. The sphere pass later runs with exactly these values
	 * but uses the level's random source at the time it runs.
	 */
	private record PendingBurst(Vec3 center, int radius, double noiseAmplitude, boolean emitSpores) {
	}

	/**
	 * Per-level state. usedThisTick counts queued bursts drained at tick start and direct calls
	 * later in the same tick, so the cap of 3 covers both.
	 */
	private static final class DeathBurstBudget {
		final ArrayDeque<PendingBurst> pending = new ArrayDeque<>();
		int usedThisTick;
	}

	/**
	 * Keyed by the level's key. An entry appears on that level's first deathSphere and is removed
	 * on unload or at server stop.
	 */
	private static final Map<ResourceKey<Level>, DeathBurstBudget> DEATH_BURSTS = new HashMap<>();
	/** Pending cap per level. Beyond it a burst becomes one {@link SporeFieldServer#depositPoint}
	 * worth {@link #DEPOSIT_PER_DROPPED} at its centre. */
	static final int MAX_PENDING = 600;
	static final double DEPOSIT_PER_DROPPED = 0.05;

	/** Death-bursts folded into one deposit instead of running their sphere. */
	public static long droppedToDeposit;

	/** Queue-gated death burst with spore emission. */
	public static void deathSphere(ServerLevel level, Vec3 center, int radius, double noise) {
		deathSphere(level, center, radius, noise, true);
	}

	/**
	 * Queue-gated death burst. Runs immediately when this level has processed fewer than
	 * {@link #DEATH_BURSTS_PER_TICK} bursts this tick and nothing is queued ahead (so FIFO
	 * cannot drift), otherwise waits in the queue. The spore layer follows the actual
	 * corruption pass instead of being emitted for a burst that may be queued for later.
	 */
	public static void deathSphere(ServerLevel level, Vec3 center, int radius, double noise, boolean sporeEmission) {
		DeathBurstBudget b = DEATH_BURSTS.computeIfAbsent(level.m_46472_(), d -> new DeathBurstBudget());
		if (b.pending.isEmpty() && b.usedThisTick < DEATH_BURSTS_PER_TICK) {
			b.usedThisTick++;
			sphere(level, center, radius, noise, sporeEmission);
		} else if (b.pending.size() >= MAX_PENDING) {
			// Queue full: fold this burst into one deposit at its centre.
			toDeposit(level, center);
		} else {
			// The queue never grows past MAX_PENDING, because a full queue takes the deposit
			// branch instead.
			b.pending.addLast(new PendingBurst(center, radius, noise, sporeEmission));
		}
	}

	/** Test seam: how many death-bursts are waiting in this level's queue. */
	public static int pendingForTests(ServerLevel level) {
		DeathBurstBudget b = DEATH_BURSTS.get(level.m_46472_());
		return b == null ? 0 : b.pending.size();
	}

	/** Test seam: drop every queued burst for this level without processing them. */
	public static void clearPendingForTests(ServerLevel level) {
		DeathBurstBudget b = DEATH_BURSTS.get(level.m_46472_());
		if (b != null) b.pending.clear();
	}

	/** Fold one dropped death-burst into the field at its centre. */
	private static void toDeposit(ServerLevel level, Vec3 center) {
		SporeFieldServer.depositPoint(level, BlockPos.m_274446_(center), DEPOSIT_PER_DROPPED);
		droppedToDeposit++;
	}

	@SubscribeEvent
	public static void onLevelTickStart(LevelTickEvent.Pre event) {
		// While the switch is off, the queue is not drained and the counter is not reset, so
		// direct calls start queuing once the counter reaches 3.
		if (CorruptionSwitch.isOff()) return;
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		DeathBurstBudget b = DEATH_BURSTS.get(level.m_46472_());
		if (b == null) return; // no burst has ever run on this level
		// Reset before draining, so queued bursts spend this tick's budget first and direct calls
		// get what is left. Example: 2 queued bursts leave 1 immediate slot.
		b.usedThisTick = 0;
		while (!b.pending.isEmpty() && b.usedThisTick < DEATH_BURSTS_PER_TICK) {
			PendingBurst p = b.pending.pollFirst();
			b.usedThisTick++;
			sphere(level, p.center(), p.radius(), p.noiseAmplitude(), p.emitSpores());
		}
	}

	/** A server can stop between ticks with bursts still queued; fold them into deposits. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onServerStopping(ServerStoppingEvent event) {
		for (var dim : new ArrayList<>(DEATH_BURSTS.keySet())) {
			ServerLevel level = event.getServer().m_129880_(dim);
			var pending = DEATH_BURSTS.get(dim).pending;
			// A level the server no longer resolves gets no deposits. The clear below drops its
			// queue anyway.
			while (level != null && !pending.isEmpty()) {
				toDeposit(level, pending.pollFirst().center());
			}
		}
		DEATH_BURSTS.clear();
	}

	/** A level's queue must not survive its unload. */
	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		// An unloading level's queued bursts are discarded without a deposit, unlike at server
		// stop.
		if (event.getLevel() instanceof ServerLevel level) DEATH_BURSTS.remove(level.m_46472_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Also drops anything queued after the stopping handler ran.
		DEATH_BURSTS.clear();
	}

	/** Corrupt an irregular sphere around the centre; returns the number of changed blocks. */
	public static int sphere(ServerLevel level, Vec3 center, int radius, double noiseAmplitude) {
		return sphere(level, center, radius, noiseAmplitude, true);
	}

	/**
	 * emitSpores only gates spore emission; the block pass is the same either way.
	 */
	private static int sphere(ServerLevel level, Vec3 center, int radius, double noiseAmplitude, boolean emitSpores) {
		// Checked first, so a zero or negative radius emits no spores and touches no block.
		if (radius <= 0) return 0;
		// Spore layer: emission scales with the square of the radius.
		if (emitSpores && !CorruptionSwitch.isOff()) {
			// Example: radius 3 emits 9 times burstPerRadiusSq.
			SporeFieldServer.emitPoint(level, BlockPos.m_274446_(center),
					DesignData.sporeField().burstPerRadiusSq() * radius * radius);
		}
		RandomSource random = level.f_46441_;
		// Mixing in the centre coordinates makes bursts at different spots differ in shape.
		double phase = center.f_82479_ * 0.11 + center.f_82480_ * 0.07 + center.f_82481_ * 0.13 + random.m_188503_(1024);
		int cx = (int) Math.floor(center.f_82479_);
		int cy = (int) Math.floor(center.f_82480_);
		int cz = (int) Math.floor(center.f_82481_);

		// Generous bounds; the wobble shrinks this back to an irregular shell per direction.
		int xzRad = radius + (int) Math.ceil(noiseAmplitude) + 1;
		// Analytic spherical bound: the wobble term is in [-1, 1], so dist > radius + |noise|
		// can never corrupt. A non-finite phase disables the bound.
		double maxDist = radius + Math.abs(noiseAmplitude) + 0.5;
		// Example: radius 4 and noise 1.5 give xzRad 7 and maxDist 6. A maxDistSq of 36 then skips
		// every offset farther than 6 blocks out in the 15-wide cube.
		double maxDistSq = Math.abs(phase) < 1e300 ? maxDist * maxDist : Double.POSITIVE_INFINITY;

		// Edge wobble factored into per-axis lookup tables, so each sin() is evaluated once per
		// axis offset instead of once per block.
		Wobble wobble = xzRad >= 0 ? new Wobble(xzRad, phase) : null;

		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Chunks touched by this burst; each is converted once afterwards.
		LongOpenHashSet convertColumns = new LongOpenHashSet();
		int changed = 0;
		// wobble is null only when xzRad is negative. These loops then never run, so wobble.at is
		// never reached on null.
		for (int dx = -xzRad; dx <= xzRad; dx++) {
			for (int dy = -xzRad; dy <= xzRad; dy++) {
				for (int dz = -xzRad; dz <= xzRad; dz++) {
					int d3 = dx * dx + dy * dy + dz * dz;
					if (d3 > maxDistSq) continue;
					double dist = Math.sqrt(d3);
					// Example: with the wobble in [-1, 1], radius 4 and noise 1.5 keep the surface
					// between 2.5 and 5.5 blocks out.
					double wobbledRadius = radius + wobble.at(dx, dy, dz, dist) * noiseAmplitude;
					// Random depth along the outer shell => porous edge, no two bursts identical.
					if (dist > wobbledRadius) continue;
					// Cells within one block inside the wobbled surface survive only on a draw of
					// at least 0.5.
					if (dist > wobbledRadius - 1.0 && random.m_188501_() < 0.5F) continue;

					pos.m_122178_(cx + dx, cy + dy, cz + dz);
					// Burst offsets are unconstrained by loaded chunks; never synchronously load
					// chunks around the burst fringe.
					if (!ChunkEdgeGuard.isLoaded(level, pos)) continue;
					BlockState state = level.m_8055_(pos);
					// Already corrupted blocks are skipped, so overlapping bursts never count a
					// cell twice.
					if (state.m_204336_(ModTags.CORRUPTED) || !CorruptionRegistry.canCorrupt(level, pos, state)) continue;
					BlockState corruptedState = CorruptionRegistry.corrupt(level, pos, state, random);
					// An unchanged block still gets the plant check, but it adds nothing to
					// changed or to the converted chunks.
					if (CorruptionRegistry.noChange(state, corruptedState)) {
						CorruptionSpreader.growPlantsIfNewlyCovered(level, pos, state);
						continue;
					}
					BlockPos immutablePos = pos.m_7949_();
					CorruptionRegistry.placeCorrupted(level, immutablePos, state, corruptedState, 3);
					changed++;
					CorruptionSpreader.growSurfacePlants(level, immutablePos, corruptedState,
							OvergrownVegetationConfig.COMMON.growthChance.get());
					// The set removes duplicates, so maybeConvert runs once per chunk per burst
					// however many blocks changed there.
					convertColumns.add(new ChunkPos(immutablePos).m_45588_());
				}
			}
		}
		// Counter before conversion.
		CorruptionCounter.record(level, changed);
		// Convert each touched chunk once.
		for (LongIterator it = convertColumns.iterator(); it.hasNext();) {
			OvergrownBiomeConverter.maybeConvert(level, new ChunkPos(it.nextLong()));
		}
		return changed;
	}

	/**
	 * Corrupt exactly one block. Returns whether the block itself was corrupted. A
	 * caller-supplied column set defers the count and biome scan to the caller, which must
	 * convert each column once afterwards.
	 */
	public static boolean single(ServerLevel level, BlockPos pos) {
		return single(level, pos, null);
	}

	public static boolean single(ServerLevel level, BlockPos pos, @Nullable LongSet deferredBiomeColumns) {
		// Require a fully loaded chunk on every path.
		if (!ChunkEdgeGuard.isLoaded(level, pos)) return false;
		BlockState state = level.m_8055_(pos);
		if (state.m_204336_(ModTags.CORRUPTED) || !CorruptionRegistry.canCorrupt(level, pos, state)) return false;
		BlockState corruptedState = CorruptionRegistry.corrupt(level, pos, state, level.f_46441_);
		if (CorruptionRegistry.noChange(state, corruptedState)) {
			CorruptionSpreader.growPlantsIfNewlyCovered(level, pos, state);
			return false;
		}
		BlockPos immutablePos = pos.m_7949_();
		CorruptionRegistry.placeCorrupted(level, immutablePos, state, corruptedState, 3);
		CorruptionSpreader.growSurfacePlants(level, immutablePos, corruptedState,
				OvergrownVegetationConfig.COMMON.growthChance.get());
		// Count before the biome scan, unless both are deferred to the caller.
		if (deferredBiomeColumns != null) {
			deferredBiomeColumns.add(new ChunkPos(immutablePos).m_45588_());
		} else {
			CorruptionCounter.record(level, 1L);
			OvergrownBiomeConverter.maybeConvert(level, new ChunkPos(immutablePos));
		}
		return true;
	}

	/** sin() curves factored to per-axis planes; `at` re-sums them per block. */
	private static final class Wobble {
		private final int scan;
		private final double[] sinX, sinZ, sinY, sinXZ;

		/**
		 * Example: scan 7 gives 15 entries per axis, for offsets -7..7 at index d + 7.
		 */
		Wobble(int scan, double phase) {
			this.scan = scan;
			int n = scan * 2 + 1;
			sinX = new double[n];
			sinZ = new double[n];
			sinY = new double[n];
			for (int k = 0; k < n; k++) {
				int d = k - scan;
				sinX[k] = Math.sin(d * 0.9 + phase);
				sinZ[k] = Math.sin(d * 0.9 + phase * 1.3);
				sinY[k] = Math.sin(d * 1.1 + phase * 0.7);
			}
			sinXZ = new double[scan * 4 + 1];
			// Indexed by dx + dz, which spans -2*scan..2*scan. Example: scan 7 gives 29 entries at
			// index dx + dz + 14.
			for (int k = 0; k < sinXZ.length; k++) sinXZ[k] = Math.sin((k - scan * 2) * 0.5 + phase * 1.9);
		}

		/** Average of the four sine planes at this offset, in [-1, 1]; zero at the centre. */
		double at(int dx, int dy, int dz, double dist) {
			// dist is the root of an integer, so it falls below 1e-4 only at the centre cell.
			if (dist < 1.0E-4D) return 0.0D;
			// Each term is in [-1, 1], so the quarter sum is too. Offsets outside ±scan would
			// index past the tables.
			return (sinX[dx + scan] + sinZ[dz + scan] + sinY[dy + scan] + sinXZ[dx + dz + scan * 2]) * 0.25D;
		}
	}

	private NoisyCorruptionBurst() {
	}
}
