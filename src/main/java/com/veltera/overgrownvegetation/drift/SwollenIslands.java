package com.veltera.overgrownvegetation.drift;

import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ByteLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The swollen islands: drift islands that slowly grow a shell of organ flesh, blisters and dead trees.
 *
 * <p>The layout of each island is planned once, when its chunks are loaded, and saved with the order in which
 * it is built. The building itself is spread over {@link DriftTable.Swell#growDays} days of game time, a few
 * blocks per step, and only where the chunks are loaded.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SwollenIslands extends OvSavedData {

	public static final String ID = "overgrown_vegetation_swollen_islands";

	/* Kinds of planned blocks. */
	static final byte SKIN_FLESH = 0;
	static final byte SKIN_HYPHA = 1;
	static final byte FLESH = 2;
	static final byte BLISTER = 3;
	static final byte LOG_Y = 4;
	static final byte LOG_X = 5;
	static final byte LOG_Z = 6;
	static final byte DANG = 7;
	static final byte DANG_TIP = 8;

	/** Shell blobs at scale 1: x, y, z offset from the island center and x, y, z radii. */
	static final double[][] BLOBS = {
			{-1.0, 5.0, 0.0, 5.0, 4.6, 4.6},
			{4.0, 7.5, -2.0, 3.4, 3.4, 3.2},
			{-5.0, 6.5, 3.0, 3.2, 3.0, 3.2},
			{1.0, 10.5, 1.0, 3.0, 2.8, 3.0},
			{6.0, 3.0, 4.0, 2.6, 2.4, 2.6},
			{-7.0, 3.0, -4.0, 2.8, 2.4, 2.6},
			{2.0, 3.0, -7.0, 2.4, 2.2, 2.4},
			{-2.0, 13.0, 0.0, 1.9, 1.8, 1.9}
	};

	/** Dead trees at scale 1: x, z offset from the island center and trunk length. */
	static final int[][] DEAD = {{-8, 5, 8}, {8, -1, 9}, {3, 8, 7}, {-3, -8, 8}};

	/** An island that must be swollen. */
	public static final class Island {

		public int cx, cz, wy;

		public double radius;

		public long seed;

		public int maxHeight = -1;

		/** Game time when it started to swell. */
		public long start;

		/** Packed positions of the blocks to build, in build order; {@link #kind} holds the kind of each ({@link #FLESH}&hellip;). */
		long[] pos;

		byte[] kind;

		/** How many of {@link #pos} have been processed. */
		public int done;

		public int planned() {
			return pos == null ? -1 : pos.length;
		}

	}

	final List<Island> islands = new ArrayList<>();

	public static final OvSavedData.Factory<SwollenIslands> FACTORY = new Factory<>(SwollenIslands::new, SwollenIslands::load, null);
	public static SwollenIslands get(ServerLevel level) {
		return level.m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
	}

	/**
	 * Puts an island in swell. An island already swelling close enough is returned instead of a new one.
	 *
	 * @return the island to be built, or {@code null} when the limit of islands is reached.
	 */
	public static Island start(ServerLevel level, DriftShore.Island shore, int wy) {
		SwollenIslands data = get(level);
		for (Island have : data.islands) {
			/* Already exists: don't add another one. Distances are compared squared. */
			if (Mth.m_144952_((double) (have.cx - shore.cx())) + Mth.m_144952_((double) (have.cz - shore.cz()))
					<= Mth.m_144952_(Math.max(4.0, have.radius + shore.radius()))) {
				return have;
			}
		}

		// Checked after the nearby-island search, so an existing island is still returned when the
		// limit is full.
		if (data.islands.size() >= DesignData.drift().swell.maxIslands) {
			return null;
		}

		Island island = new Island();
		island.cx = shore.cx();
		island.cz = shore.cz();
		island.wy = wy;
		island.radius = shore.radius();
		// Random per island and saved, so a plan made later uses the same noise.
		island.seed = level.m_213780_().m_188505_();
		island.start = level.m_46467_();
		data.islands.add(island);
		data.m_77762_();
		return island;
	}

	/** The islands still swelling in this level. */
	public static List<Island> islands(ServerLevel level) {
		return get(level).islands;
	}

	/* ---- Heartbeat ----------------------------------------------------------------------- */

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		// Runs once every 20 ticks, on the tick where time mod 20 is 7.
		if (!(event.getLevel() instanceof ServerLevel level) || level.m_46467_() % 20 != 7) {
			return;
		}

		if (!DesignData.drift().enabled) {
			return;
		}

		SwollenIslands data = get(level);
		if (data.islands.isEmpty()) {
			return;
		}

		if (!TickBudget.mayStart(PerfJob.DRIFT_ISLANDS)) {
			return;
		}

		long budget = TickBudget.begin();
		int grown = grow(level, data, false);
		TickBudget.end(PerfJob.DRIFT_ISLANDS, budget, grown);
		DriftStats.swell(System.nanoTime() - budget, grown);
	}

	/* ---- Growth --------------------------------------------------------------------------- */

	static int grow(ServerLevel level, SwollenIslands data, boolean fast) {
		DriftTable.Swell swell = DesignData.drift().swell;

		// The fast path has no block cap.
		int budget = fast ? Integer.MAX_VALUE : Math.max(1, swell.blocksPerStep);
		int placed = 0;

		/* How many should be built by now: grows linearly with the time since the start, over
		   {@link DriftTable.Swell#growDays} days of game. The saved {@code done} never moves backwards. */
		long full = Math.max(1, (long) (swell.growDays * 24000.0));

		var iterator = data.islands.iterator();
		while (iterator.hasNext() && budget > 0) {
			Island island = iterator.next();

			if (island.pos == null) {
				if (!plan(level, island)) {
					continue; /* the island is not loaded yet: we will see it in a later step */
				}
				data.m_77762_();
			}

			// Target grows linearly with elapsed time. Example: 1200 planned blocks, growDays 2
			// gives full = 48000 ticks; after 12000 ticks the target is 300. The product is taken
			// in double so it cannot overflow, and it is capped at the plan length. If the game
			// time goes below start, the target is negative and nothing is built.
			int target = fast ? island.pos.length : (int) Math.min(island.pos.length, (double) island.pos.length * (level.m_46467_() - island.start) / full);

			while (island.done < target && budget > 0) {

				/* Out of tick time: stop here and go on at the next step. */
				if (!fast && placed > 0 && !TickBudget.timeLeft()) {
					budget = 0;
					break;
				}

				BlockPos pos = BlockPos.m_122022_(island.pos[island.done]);
				/* The chunk is not loaded (the player has walked away): we will go on when it is. */
				if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
					// Breaks without advancing done, so this block is retried when its chunk is
					// loaded again. Later islands are still visited.
					break;
				}

				// A refused position still counts as processed, but only blocks actually placed
				// use up the per-step budget.
				if (place(level, pos, island.kind[island.done])) {
					placed++;
					budget--;
				}

				island.done++;
				data.m_77762_();
			}

			// A finished island leaves the list, so it is no longer saved and is never matched by
			// start() again.
			if (island.done >= island.pos.length) {
				iterator.remove();
			}
		}
		return placed;
	}

	/** Builds every pending island at once. */
	public static int growAllNow(ServerLevel level) {
		return grow(level, get(level), true);
	}

	/** Completes a single island at once; -1 if it cannot be planned yet. */
	public static int growNow(ServerLevel level, Island island) {
		if (island.pos == null && !plan(level, island)) {
			return -1;
		}

		int placed = 0;
		// Ignores chunk loading and the time budget.
		while (island.done < island.pos.length) {
			if (place(level, BlockPos.m_122022_(island.pos[island.done]), island.kind[island.done])) {
				placed++;
			}
			island.done++;
		}
		get(level).islands.remove(island);
		get(level).m_77762_();
		return placed;
	}

	/* ---- Plan ----------------------------------------------------------------------------- */

	/**
	 * Lays out the swollen island and freezes the order in which it is built.
	 *
	 * @return false while the chunks of the island are not loaded.
	 */
	static boolean plan(ServerLevel level, Island island) {
		DriftTable.Swell swell = DesignData.drift().swell;

		/* The shell scales with the radius of the shore, clamped. */
		double scale = Mth.m_14008_(island.radius / Math.max(0.1, swell.modelRadius), swell.minScale, swell.maxScale);

		/* Every chunk the island covers must be loaded. */
		int noise = (int) Math.ceil(16.0 * scale) + 2;
		for (int cx = (island.cx - noise) >> 4; cx <= (island.cx + noise) >> 4; cx++) {
			for (int cz = (island.cz - noise) >> 4; cz <= (island.cz + noise) >> 4; cz++) {
				if (level.m_7726_().m_7131_(cx, cz) == null) {
					return false; /* not loaded yet: planned again later */
				}
			}
		}

		int height = island.maxHeight >= 0 ? island.maxHeight : swell.maxHeight;

		/* The shell starts one block above the water line. */
		int baseY = island.wy + 1;
		int topY = baseY + height;

		/* The skin sits on the shore around the island, on skinnable ground, masked by noise. */
		Long2ByteLinkedOpenHashMap map = new Long2ByteLinkedOpenHashMap();

		/* The topmost shell block of each column: where the trunks start. */
		Long2IntOpenHashMap top = new Long2IntOpenHashMap();
		// Columns with no shell return MIN_VALUE, so the max() for the trunk base falls back to
		// the feet height.
		top.defaultReturnValue(Integer.MIN_VALUE);

		// Folds the 64-bit seed into an int for hs().
		int seed = (int) (island.seed ^ (island.seed >>> 32));
		int skinRadius = (int) Math.ceil(14.0 * scale);
		for (int dx = -skinRadius; dx <= skinRadius; dx++) {
			for (int dz = -skinRadius; dz <= skinRadius; dz++) {
				int ax = island.cx + dx;
				int az = island.cz + dz;
				if (DriftShore.column(level, ax, az, island.wy) == DriftShore.Col.LAND) {
					BlockPos shore = DriftShore.standOn(level, ax, az, island.wy, height);
					if (shore != null) {
						BlockPos skin = shore.m_7495_();
						// The skin is planned only where the mask noise exceeds 0.38.
						if (!skinnable(level.m_8055_(skin)) || noise(dx / scale, dz / scale, 5, seed + 41) <= 0.38) {
							continue;
						}

						// Hypha is used where a second noise exceeds 0.6; flesh is used elsewhere.
						map.put(skin.m_121878_(), noise(dx / scale, dz / scale, 3, seed + 42) > 0.6 ? SKIN_HYPHA : SKIN_FLESH);
					}
				}
			}
		}

		/* The shell from {@code BLOBS}: a flesh ellipsoid per blob, then a blister ellipsoid slightly above it,
		   which overwrites it. */
		Map<Long, Byte> body = new LinkedHashMap<>();
		for (double[] blob : BLOBS) {
			double bx = island.cx + 0.5 + blob[0] * scale;
			double bz = island.cz + 0.5 + blob[2] * scale;
			double by = baseY + blob[1] * scale;
			// Radii of at least 1 keep tiny scales from vanishing and keep ball() from dividing by
			// zero.
			double rx = Math.max(1, blob[3] * scale);
			double ry = Math.max(1, blob[4] * scale);
			double rz = Math.max(1, blob[5] * scale);
			// The flesh ellipsoid is 0.6 wider on x and z and 0.2 taller. Together with the
			// blister raised by 0.6, this leaves a flesh rim around and under each blister. Later
			// blobs overwrite earlier ones where they overlap.
			ball(body, bx, by, bz, rx + 0.6, ry + 0.2, rz + 0.6, FLESH, baseY, topY);
			ball(body, bx, by + 0.6, bz, rx, ry, rz, BLISTER, baseY, topY);
		}

		/* The shell is built bottom-up. */
		List<Map.Entry<Long, Byte>> sorted = new ArrayList<>(body.entrySet());
		// List.sort is stable, so blocks at the same height keep the order the blobs produced.
		sorted.sort((a, b) -> Integer.compare(BlockPos.m_122008_(a.getKey()), BlockPos.m_122008_(b.getKey())));
		for (Map.Entry<Long, Byte> entry : sorted) {
			map.put(entry.getKey(), entry.getValue());
			// Column key with y forced to 0, matching the lookup for trees.
			long column = BlockPos.m_121882_(BlockPos.m_121983_(entry.getKey()), 0, BlockPos.m_122015_(entry.getKey()));
			top.put(column, Math.max(top.get(column), BlockPos.m_122008_(entry.getKey())));
		}

		/* Dead trees: each foot is pulled toward the center until it stands on land. */
		for (int[] tree : DEAD) {
			int ax = 0;
			int az = 0;
			boolean found = false;
			// Tries the foot at shrinking fractions of its offset, moving toward the center.
			for (double way = 1.0; way >= 0.3 && !found; way -= 0.1) {
				ax = island.cx + (int) Math.round(tree[0] * scale * way);
				az = island.cz + (int) Math.round(tree[1] * scale * way);
				found = DriftShore.column(level, ax, az, island.wy) == DriftShore.Col.LAND;
			}
			if (!found) {
				continue;
			}

			BlockPos feet = DriftShore.standOn(level, ax, az, island.wy, height);
			if (feet == null) {
				continue;
			}

			/* The trunk starts above the shell of its column and is cut at the top limit. */
			int base = Math.max(feet.m_123342_(), top.get(BlockPos.m_121882_(ax, 0, az)) + 1);
			// At least 4 logs, and the scale is floored at 0.6. Example: trunk 8 at scale 0.5
			// gives round(4.8) = 5.
			int length = Math.max(4, (int) Math.round(tree[2] * Math.max(0.6, scale)));
			if (base + length > topY) {
				length = topY - base;
			}
			// A trunk cut to fewer than 3 logs by the height limit is dropped.
			if (length < 3) {
				continue;
			}

			for (int y = 0; y < length; y++) {
				map.put(BlockPos.m_121882_(ax, base + y, az), LOG_Y);
			}

			/* Branches near the top, with dangling roots below them. */
			int topLog = base + length - 1;
			for (Direction side : Direction.Plane.HORIZONTAL) {
				// Roughly one side in four gets no branch.
				if (hs(ax + side.m_122429_(), az + side.m_122431_(), seed + 50) % 4 == 0) {
					continue;
				}

				// The branch sits 0 to 2 blocks below the top log.
				int arm = topLog - hs(ax + side.m_122429_(), az + side.m_122431_(), seed + 52) % 3;
				for (int reach = 1; reach <= 2; reach++) {
					int wx = ax + side.m_122429_() * reach;
					int wz = az + side.m_122431_() * reach;
					long at = BlockPos.m_121882_(wx, arm, wz);
					// Never replaces a trunk, shell or earlier branch block.
					if (!map.containsKey(at)) {
						map.put(at, side.m_122434_() == Direction.Axis.X ? LOG_X : LOG_Z);
					}

					// Roots hang 2 to 4 blocks, ending in a tip. They stop early at the shell base
					// or at any already planned block.
					int drop = 2 + hs(wx, wz, seed + 51) % 3;
					for (int d = 1; d <= drop; d++) {
						long span = BlockPos.m_121882_(wx, arm - d, wz);
						if (arm - d < baseY || map.containsKey(span)) {
							break;
						}

						map.put(span, d == drop ? DANG_TIP : DANG);
					}
				}
			}
		}

		// Reads keys in the map's insertion order, so pos and kind keep the build order.
		island.pos = map.keySet().toLongArray();
		island.kind = new byte[island.pos.length];
		for (int i = 0; i < island.pos.length; i++) {
			island.kind[i] = map.get(island.pos[i]);
		}

		island.done = 0;
		return true;
	}

	/**
	 * Fills an ellipsoid ({@code x²/a² + y²/b² + z²/c² ≤ 1}) with {@code kind}, clipped to heights
	 * {@code [floor, ceiling)}.
	 */
	private static void ball(Map<Long, Byte> into, double cx, double cy, double cz, double rx, double ry, double rz, byte kind, int floor, int ceiling) {
		// Cells are tested at their centers (+0.5) against the ellipsoid. Heights run from floor
		// to ceiling − 1.
		for (int x = Mth.m_14107_(cx - rx); x <= Mth.m_14107_(cx + rx); x++) {
			for (int y = Math.max(floor, Mth.m_14107_(cy - ry)); y <= Math.min(ceiling - 1, Mth.m_14107_(cy + ry)); y++) {
				for (int z = Mth.m_14107_(cz - rz); z <= Mth.m_14107_(cz + rz); z++) {
					if (Mth.m_144952_((x + 0.5 - cx) / rx) + Mth.m_144952_((y + 0.5 - cy) / ry) + Mth.m_144952_((z + 0.5 - cz) / rz) <= 1) {
						into.put(BlockPos.m_121882_(x, y, z), kind);
					}
				}
			}
		}
	}

	/** Ground the skin may replace. */
	private static boolean skinnable(BlockState state) {
		return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
				|| state.m_60713_(Blocks.f_49994_);
	}

	/**
	 * Places a block if the terrain allows it; warded positions are left alone.
	 */
	static boolean place(ServerLevel level, BlockPos pos, byte kind) {
		if (RingWards.guarded(level, pos)) {
			return false;
		}

		BlockState have = level.m_8055_(pos);
		BlockState want = state(kind);
		// An identical block already there is skipped and not counted as placed.
		if (have.m_60713_(want.m_60734_())) {
			return false; /* it is already there */
		}

		if (kind == SKIN_FLESH || kind == SKIN_HYPHA) {
			/* The skin only replaces skinnable ground. */
			if (!skinnable(have)) {
				return false;
			}
		} else if (!have.m_60819_().m_76178_()
				|| !have.m_60795_() && !have.m_247087_() && !have.m_204336_(BlockTags.f_13035_) && !ours(have)) {
			return false;
		}

		/* 18: update clients, known shape. */
		level.m_7731_(pos, want, 18);
		return true;
	}

	/** Blocks of the shell itself, which may be overwritten. */
	private static boolean ours(BlockState state) {
		return state.m_60713_(OrganBlocks.ORGAN_FLESH.get())
				|| state.m_60713_(OrganBlocks.CAVE_BLISTER.get())
				|| state.m_60713_(OrganBlocks.ORGAN_HYPHA_FLOOR.get());
	}

	static BlockState state(byte kind) {
		switch (kind) {
			case SKIN_FLESH, FLESH:
				return OrganBlocks.ORGAN_FLESH.get().m_49966_();
			case SKIN_HYPHA:
				return OrganBlocks.ORGAN_HYPHA_FLOOR.get().m_49966_();
			case BLISTER:
				return OrganBlocks.CAVE_BLISTER.get().m_49966_();
			case LOG_X:
				return log(Direction.Axis.X);
			case LOG_Z:
				return log(Direction.Axis.Z);
			case DANG:
				return ModBlocks.DANGLING_ROOTS_PLANT.get().m_49966_();
			case DANG_TIP:
				return ModBlocks.DANGLING_ROOTS.get().m_49966_();
			default:
				return log(Direction.Axis.Y);
		}
	}

	private static BlockState log(Direction.Axis axis) {
		BlockState state = ModBlocks.OVERGROWN_LOG.get().m_49966_();
		// The axis is set only when the log block has that property.
		return state.m_61138_(RotatedPillarBlock.f_55923_) ? state.m_61124_(RotatedPillarBlock.f_55923_, axis) : state;
	}

	/* ---- Deterministic noise ------------------------------------------------------ */

	/** Non-negative integer hash of a column and a seed. */
	static int hs(int x, int z, int seed) {
		// Int multiplication wraps, which is part of the mixing.
		int h = x * 374761393 + z * 668265263 + seed * 1442695041;
		h = (h ^ (h >>> 13)) * 1274126177;
		// Clearing the sign bit keeps the result in 0..2^31−1.
		return (h ^ (h >>> 16)) & 0x7FFF_FFFF;
	}

	/** Smoothed value noise of {@link #hs}: 0..1, by cells of {@code cell} blocks. */
	static double noise(double x, double z, int cell, int seed) {
		double fx = x / cell;
		double fz = z / cell;
		int cx = Mth.m_14107_(fx);
		int cz = Mth.m_14107_(fz);
		double tx = fx - cx;
		double tz = fz - cz;
		// Smoothstep 3t²−2t³: t = 0.25 gives 0.15625, and t = 0.5 stays 0.5.
		tx = tx * tx * (3 - 2 * tx);
		tz = tz * tz * (3 - 2 * tz);
		// Each corner hash is divided by 0x7FFF_FFFF, so the blend stays within 0..1.
		double a = hs(cx, cz, seed) / (double) 0x7FFF_FFFF * (1 - tx) + hs(cx + 1, cz, seed) / (double) 0x7FFF_FFFF * tx;
		double b = hs(cx, cz + 1, seed) / (double) 0x7FFF_FFFF * (1 - tx) + hs(cx + 1, cz + 1, seed) / (double) 0x7FFF_FFFF * tx;
		return a * (1 - tz) + b * tz;
	}

	/* ---- Persistence ---------------------------------------------------------------- */

	static SwollenIslands load(CompoundTag tag, HolderLookup.Provider registries) {

		SwollenIslands data = new SwollenIslands();

		ListTag list = tag.m_128437_("islands", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag nbt = list.m_128728_(i);

			Island island = new Island();
			island.cx = nbt.m_128451_("cx");
			island.cz = nbt.m_128451_("cz");
			island.wy = nbt.m_128451_("wy");
			island.radius = nbt.m_128459_("r");
			island.seed = nbt.m_128454_("seed");
			island.start = nbt.m_128454_("start");
			island.done = nbt.m_128451_("done");
			if (nbt.m_128441_("pos")) {
				island.pos = nbt.m_128467_("pos");
				island.kind = nbt.m_128463_("kind");
				// Mismatched arrays throw the plan away. done restarts at 0 and the island is
				// planned again.
				if (island.kind.length != island.pos.length) {
					island.pos = null; /* inconsistent plan: it is planned again */
					island.kind = null;
					island.done = 0;
				}
			}
			data.islands.add(island);
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (Island island : islands) {
			CompoundTag nbt = new CompoundTag();
			nbt.m_128405_("cx", island.cx);
			nbt.m_128405_("cz", island.cz);
			nbt.m_128405_("wy", island.wy);
			nbt.m_128347_("r", island.radius);
			nbt.m_128356_("seed", island.seed);
			nbt.m_128356_("start", island.start);
			nbt.m_128405_("done", island.done);
			// Unplanned islands are saved without pos and kind.
			if (island.pos != null) {
				nbt.m_128388_("pos", island.pos);
				nbt.m_128382_("kind", island.kind);
			}

			list.add(nbt);
		}
		tag.m_128365_("islands", list);
		return tag;
	}

	/** Drops an island without building it. */
	public static void forgetForTests(ServerLevel level, Island island) {
		get(level).islands.remove(island);
	}

	static boolean overworld(Level level) {
		return level.m_46472_() == Level.f_46428_;
	}

}
