/*
 * Decides, one call at a time, whether a forest organ grows normally, fuses onto a nearby
 * structure as a packed block list, waits for chunks or a plan, or is cancelled. Takeover organs
 * are normally planned off-thread: a world snapshot is captured on the calling thread and handed
 * to one low-priority planner thread, and later calls poll the future, with one wider retry if the
 * snapshot recorded misses. Other organs are planned synchronously. A Ctx caches structure tests
 * over the hit pieces and reserves door clearances, then the plan picks a wall, roof or ground
 * anchor, carves a stalk, sac and core along a tilted axis, and runs greedy crawls for veins and
 * vines. Cells are claimed in Ctx.planned so later free() checks skip them, and at the end they
 * are sorted by key and packed relative to the organ anchor.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class OrganFusion {
	private OrganFusion() {}

	/**
	 * WAIT asks for another call later, NORMAL means no fusion applies, FUSED means o.fusion now
	 * holds the plan, and CANCEL ends the attempt.
	 */
	public enum Result { WAIT, NORMAL, FUSED, CANCEL }

	/**
	 * Search half-width that decide uses for organs that are not small.
	 */
	static final int LARGE_REACH = 36;

	/**
	 * waitOrGiveUp returns CANCEL once the organ's incremented wait counter exceeds this.
	 */
	static final int WAIT_LIMIT = 1200;

	/**
	 * building() treats a piece as a building once it has found this many struct cells in it.
	 */
	static final int BUILDING_BLOCKS = 24;

	/**
	 * Sentinel returned by plan when no hit qualifies as a building; callers compare by identity,
	 * so another empty array would not be recognised.
	 */
	static final long[] NO_BUILDING = new long[0];

	/**
	 * Stage-1 horizontal reach of the snapshot; startPlan multiplies this, SNAP_DOWN and SNAP_UP
	 * by the stage number.
	 */
	static final int SNAP_REACH = 48;

	static final int SNAP_DOWN = 48;

	static final int SNAP_UP = 96;

	/**
	 * Keeps the snapshot next to the future planning from it, so totalMisses can be checked once
	 * the plan finishes.
	 */
	private record Pending(TakeoverSnapshot snap, CompletableFuture<long[]> plan) {}

	/**
	 * Weak keys let entries for discarded organs be collected; an entry lives from startPlan until
	 * the call that sees its future done.
	 */
	private static final Map<ForestOrgans.Organ, Pending> PENDING = new WeakHashMap<>();

	/**
	 * A single daemon worker at minimum priority runs plans one after another and does not keep
	 * the JVM alive.
	 */
	private static final ExecutorService PLANNER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "OV takeover planner");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});

	/**
	 * Capture timing figures updated on each startPlan; only the first two fields are volatile.
	 */
	static volatile long lastCaptureNanos;
	static volatile int lastCaptureSections;
	static long maxCaptureNanos;
	static long maxProtectNanos;
	static long captures;
	static long sumCaptureNanos;

	/**
	 * Falls back to decide when there are no takeover coordinates or the system property
	 * ov.takeoverOldShape is "1". Otherwise the first call starts a stage-1 plan and later calls
	 * return WAIT until the future completes. The finished entry is removed before join, so a
	 * failed plan is logged once.
	 */
	public static Result decideAsync(ServerLevel level, ForestOrgans.Organ o) {
		if (o.takeover == null || "1".equals(System.getProperty("ov.takeoverOldShape"))) {
			return decide(level, o);
		}

		Pending pending = PENDING.get(o);
		if (pending == null) return startPlan(level, o, 1);
		if (!pending.plan.isDone()) return Result.WAIT;
		PENDING.remove(o);

		long[] shape;
		try {
			shape = pending.plan.join();
		} catch (RuntimeException e) {
			OvergrownVegetation.LOGGER.error("乗っ取りの器官 #{} の形を作れなかった", o.id, e);
			return Result.CANCEL;
		}
		// Misses in the captured area discard the plan: a stage-1 snapshot (reach 48) triggers one
		// stage-2 capture at reach 96, while a stage-2 one cancels. This is checked before a null
		// shape.
		if (pending.snap.totalMisses() > 0) {

			if (pending.snap.reach <= SNAP_REACH) return startPlan(level, o, 2);
			return Result.CANCEL;
		}
		if (shape == null) return Result.CANCEL;
		// The shape passes through TakeoverShapes.dropGuarded with the live level before it is
		// stored.
		o.fusion = TakeoverShapes.dropGuarded(level, o, shape);
		return Result.FUSED;
	}

	/**
	 * Stage 1 captures 48 blocks out, 48 down and 96 up, and stage 2 doubles each. Every chunk
	 * under the horizontal reach must be ready first, or the wait counter advances. For example,
	 * t[0] = 100 with reach 48 spans x 52 to 148, which is chunk x 3 to 9.
	 */
	private static Result startPlan(ServerLevel level, ForestOrgans.Organ o, int stage) {
		int[] t = o.takeover;
		int reach = SNAP_REACH * stage;

		for (int cx = (t[0] - reach) >> 4; cx <= (t[0] + reach) >> 4; cx++) {
			for (int cz = (t[2] - reach) >> 4; cz <= (t[2] + reach) >> 4; cz++) {
				if (!OrganWorld.ready(level, cx, cz)) return waitOrGiveUp(o);
			}
		}
		int downBlocks = SNAP_DOWN * stage;
		int upBlocks = SNAP_UP * stage;

		// The capture reads the level here on the calling thread; the planner thread then works
		// only from snap.
		TakeoverSnapshot snap = TakeoverSnapshot.capture(
				level, t[0], t[1], t[2], reach, downBlocks, upBlocks);
		lastCaptureNanos = snap.captureNanos;
		maxCaptureNanos = Math.max(maxCaptureNanos, snap.captureNanos);
		maxProtectNanos = Math.max(maxProtectNanos, snap.protectNanos);
		captures++;
		sumCaptureNanos += snap.captureNanos;
		lastCaptureSections = snap.sectionCount;

		// No entry can be overwritten here, because startPlan runs only when none exists or right
		// after its removal.
		PENDING.put(o, new Pending(snap,
				CompletableFuture.supplyAsync(
						() -> TakeoverShapes.plan(snap, o), PLANNER)));
		return Result.WAIT;
	}

	/**
	 * Synchronous path. Takeover organs wait for chunks within 40 blocks and use
	 * Takeover.planOrganic. Other organs get NORMAL when fusion is disabled or no piece is near,
	 * and CANCEL when they sit on a piece or are not small. Otherwise they are planned against the
	 * hits.
	 */
	public static Result decide(ServerLevel level, ForestOrgans.Organ o) {
		FusionTable t = StructureFusion.table();
		if (o.takeover != null) {
			for (int cx = (o.x - 40) >> 4; cx <= (o.x + 40) >> 4; cx++) {
				for (int cz = (o.z - 40) >> 4; cz <= (o.z + 40) >> 4; cz++) {
					if (!OrganWorld.ready(level, cx, cz)) return waitOrGiveUp(o);
				}
			}
			long[] planned = Takeover.planOrganic(level, o, t);
			if (planned == null) return Result.CANCEL;
			o.fusion = planned;
			return Result.FUSED;
		}
		if (!t.enabled) return Result.NORMAL;
		// Small organs also need ready chunks vineReach + 4 beyond the search radius; searchRadius
		// 16 and vineReach 6 give reach 26.
		int radius = o.small ? t.searchRadius : LARGE_REACH;
		int reach = radius + (o.small ? t.vineReach + 4 : 0);
		for (int cx = (o.x - reach) >> 4; cx <= (o.x + reach) >> 4; cx++) {
			for (int cz = (o.z - reach) >> 4; cz <= (o.z + reach) >> 4; cz++) {
				if (!OrganWorld.ready(level, cx, cz)) return waitOrGiveUp(o);
			}
		}
		// The search box runs from 12 below the organ to 40 above it for small organs, or 76 above
		// for large ones.
		BoundingBox box = new BoundingBox(
				o.x - radius, o.y - 12, o.z - radius, o.x + radius, o.y + (o.small ? 40 : 76), o.z + radius);
		StructureFusion.Query query = StructureFusion.near(level, box);
		// An unknown answer is handled like unready chunks: wait, counting toward WAIT_LIMIT.
		if (query.unknown()) return waitOrGiveUp(o);
		if (query.hits().isEmpty()) return Result.NORMAL;
		if (o.onPiece != null) return Result.CANCEL;
		if (!o.small) return Result.CANCEL;
		// NO_BUILDING means hits exist but none counts as a building, so growth is normal. null
		// means a building was found but no anchor or core cell worked.
		long[] fusion = plan(level, o, query.hits());
		if (fusion == NO_BUILDING) return Result.NORMAL;
		if (fusion == null) return Result.CANCEL;
		o.fusion = fusion;
		return Result.FUSED;
	}

	/**
	 * The wait counter is shared by every waiting reason in both paths, so the limit bounds all
	 * waiting calls together.
	 */
	private static Result waitOrGiveUp(ForestOrgans.Organ o) {
		return ++o.fusionWait > WAIT_LIMIT ? Result.CANCEL : Result.WAIT;
	}

	/**
	 * Scratch state for one plan over one list of hit pieces. planned holds cells this plan has
	 * claimed and reserved holds door clearances. Both caches store -1 for absent, 0 for false and
	 * 1 for true, so each position is tested once. m is one mutable position reused by state().
	 */
	static final class Ctx {
		final ServerLevel level;
		final List<StructureFusion.Hit> hits;
		final FusionTable t;
		final LongOpenHashSet planned = new LongOpenHashSet();
		final LongOpenHashSet reserved = new LongOpenHashSet();
		final List<BlockPos> doors = new ArrayList<>();
		final Long2ByteOpenHashMap structCache = new Long2ByteOpenHashMap();
		final Long2ByteOpenHashMap interiorCache = new Long2ByteOpenHashMap();
		final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

		/**
		 * While false, free() rejects cells that have a struct cell above them within their piece.
		 */
		boolean allowInterior;

		Ctx(ServerLevel level, List<StructureFusion.Hit> hits, FusionTable t) {
			this.level = level;
			this.hits = hits;
			this.t = t;
		}

		/**
		 * Bounds are inclusive at both ends of each axis.
		 */
		boolean inPiece(int x, int y, int z) {
			for (StructureFusion.Hit hit : hits) {
				BoundingBox box = hit.piece();
				if (x >= box.m_162395_() && x <= box.m_162399_()
						&& y >= box.m_162396_() && y <= box.m_162400_()
						&& z >= box.m_162398_() && z <= box.m_162401_()) return true;
			}
			return false;
		}

		/**
		 * Returns the first matching box in hit order, which decides the result where boxes
		 * overlap.
		 */
		@Nullable BoundingBox pieceAt(int x, int y, int z) {
			for (StructureFusion.Hit hit : hits) {
				BoundingBox box = hit.piece();
				if (x >= box.m_162395_() && x <= box.m_162399_()
						&& y >= box.m_162396_() && y <= box.m_162400_()
						&& z >= box.m_162398_() && z <= box.m_162401_()) return box;
			}
			return null;
		}

		/**
		 * y must be strictly above m_141937_() and below m_151558_() - 1, and the lookup at chunk
		 * coordinates x >> 4, z >> 4 must be non-null.
		 */
		boolean loaded(int x, int y, int z) {
			return y > level.m_141937_() && y < level.m_151558_() - 1
					&& level.m_7726_().m_7131_(x >> 4, z >> 4) != null;
		}

		BlockState state(int x, int y, int z) {
			return level.m_8055_(m.m_122178_(x, y, z));
		}

		/**
		 * True only inside a hit piece, in a loaded cell, whose state fails both state checks and
		 * is not terrain. Results, including false outside every piece, are cached per position
		 * key.
		 */
		boolean struct(int x, int y, int z) {
			long key = BlockPos.m_121882_(x, y, z);
			byte cached = structCache.getOrDefault(key, (byte) -1);
			if (cached >= 0) return cached == 1;
			boolean v = false;
			if (inPiece(x, y, z) && loaded(x, y, z)) {
				BlockState s = state(x, y, z);
				v = !s.m_60795_() && !s.m_247087_() && !natural(s);
			}
			structCache.put(key, (byte) (v ? 1 : 0));
			return v;
		}

		static boolean natural(BlockState s) {
			return StructureFusion.isTerrain(s);
		}

		/**
		 * Stops at the 24th struct cell, so a large piece is scanned only until the threshold is
		 * met.
		 */
		boolean building(BoundingBox box) {
			int count = 0;
			for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
				for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
					for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
						if (struct(x, y, z) && ++count >= BUILDING_BLOCKS) return true;
					}
				}
			}
			return false;
		}

		/**
		 * A cell is interior when a struct cell lies above it in the same column, up to the top of
		 * its own piece. Cells outside every piece are never interior.
		 */
		boolean interior(int x, int y, int z) {
			long key = BlockPos.m_121882_(x, y, z);
			byte cached = interiorCache.getOrDefault(key, (byte) -1);
			if (cached >= 0) return cached == 1;
			boolean in = false;
			BoundingBox box = pieceAt(x, y, z);
			if (box != null) {
				for (int yy = y + 1; yy <= box.m_162400_(); yy++) {
					if (struct(x, yy, z)) { in = true; break; }
				}
			}
			interiorCache.put(key, (byte) (in ? 1 : 0));
			return in;
		}

		/**
		 * Free means loaded, neither planned nor reserved, passing either state check with the
		 * fluid-state test m_76178_ holding, and not interior unless allowInterior is set.
		 */
		boolean free(int x, int y, int z) {
			if (!loaded(x, y, z)) return false;
			long key = BlockPos.m_121882_(x, y, z);
			if (planned.contains(key) || reserved.contains(key)) return false;
			BlockState s = state(x, y, z);
			if ((s.m_60795_() || s.m_247087_()) && s.m_60819_().m_76178_()) {
				return allowInterior || !interior(x, y, z);
			}
			return false;
		}

		boolean structAdj(int x, int y, int z) {
			for (Direction d : Direction.values()) {
				if (struct(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_())) return true;
			}
			return false;
		}

		/**
		 * Like structAdj, but also accepts any loaded neighbour passing m_280555_, which lets
		 * crawls with ground set follow terrain.
		 */
		boolean solidAdj(int x, int y, int z) {
			for (Direction d : Direction.values()) {
				int nx = x + d.m_122429_();
				int ny = y + d.m_122430_();
				int nz = z + d.m_122431_();
				if (struct(nx, ny, nz)) return true;
				if (loaded(nx, ny, nz) && state(nx, ny, nz).m_280555_()) return true;
			}
			return false;
		}

		/**
		 * Horizontal only: the squared x/z distance must be strictly below r squared, and y is
		 * ignored.
		 */
		boolean nearDoor(int x, int z, int r) {
			for (BlockPos d : doors) {
				double dx = d.m_123341_() - x;
				double dz = d.m_123343_() - z;
				if (dx * dx + dz * dz < (double) r * r) return true;
			}
			return false;
		}

		/**
		 * Pieces whose three size values multiply past 200,000 are skipped; the product is taken
		 * in long so it cannot overflow. A LOWER-half door state in tag f_13103_ is reserved along
		 * its own facing. Any other gap two cells high on an outer side, above a footing passing
		 * m_280555_ and flanked by struct cells along the wall, is reserved facing outward.
		 */
		void reserveEntrances() {
			for (StructureFusion.Hit h : hits) {
				BoundingBox box = h.piece();
				if ((long) box.m_71056_() * box.m_71057_() * box.m_71058_() > 200_000) continue;
				for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
					for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
						for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
							if (!loaded(x, y, z)) continue;
							BlockState s = state(x, y, z);

							if (s.m_204336_(BlockTags.f_13103_)
									&& s.m_61138_(DoorBlock.f_52730_)
									&& s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
								reserve(x, y, z, s.m_61143_(DoorBlock.f_52726_));
								continue;
							}

							// a two-high opening in the outer wall, standing on solid ground
							boolean onSideX = x == box.m_162395_() || x == box.m_162399_();
							boolean onSideZ = z == box.m_162398_() || z == box.m_162401_();
							if (!onSideX && !onSideZ) continue;
							if (!s.m_60795_() || !loaded(x, y + 1, z) || !state(x, y + 1, z).m_60795_()) continue;
							if (!loaded(x, y - 1, z) || !state(x, y - 1, z).m_280555_()) continue;
							// On a corner column both sides match, and the x-side flank test is
							// tried first.
							if (onSideX && struct(x, y, z - 1) && struct(x, y, z + 1)) {
								reserve(x, y, z, x == box.m_162395_() ? Direction.WEST : Direction.EAST);
							} else if (onSideZ && struct(x - 1, y, z) && struct(x + 1, y, z)) {
								reserve(x, y, z, z == box.m_162398_() ? Direction.NORTH : Direction.SOUTH);
							}
						}
					}
				}
			}
		}

		/**
		 * Reserves a block 2 * doorClear + 1 long along facing, 3 wide along m_122427_() and 3
		 * high from y, centred on the opening; doorClear 2 gives 5 * 3 * 3 = 45 keys. The opening
		 * is also recorded for nearDoor.
		 */
		void reserve(int x, int y, int z, Direction facing) {
			doors.add(new BlockPos(x, y, z));
			Direction side = facing.m_122427_();
			int dp = t.doorClear;
			for (int d = -dp; d <= dp; d++) {
				for (int s = -1; s <= 1; s++) {
					for (int h = 0; h <= 2; h++) {
						reserved.add(BlockPos.m_121882_(
								x + facing.m_122429_() * d + side.m_122429_() * s,
								y + h,
								z + facing.m_122431_() * d + side.m_122431_() * s));
					}
				}
			}
		}
	}

	/**
	 * mat is the material code given to OrganBlueprint.pack, faces is a direction bitmask filled
	 * only for vein cells, and key is the output sort order.
	 */
	private record Cell(int x, int y, int z, int mat, int faces, double key) {}

	@Nullable
	static long[] plan(ServerLevel level, ForestOrgans.Organ o, List<StructureFusion.Hit> hits) {
		return plan(level, o, hits, StructureFusion.table());
	}

	@Nullable
	static long[] plan(ServerLevel level, ForestOrgans.Organ o, List<StructureFusion.Hit> hits, FusionTable t) {
		Random rng = new Random(o.seed * -7046029254386353131L + 984336L);
		Ctx ctx = new Ctx(level, hits, t);
		// Entrances are reserved before any candidate search, so free() and nearDoor keep door
		// areas clear.
		ctx.reserveEntrances();

		StructureFusion.Hit host = null;
		double best = Double.MAX_VALUE;
		// The host is the building nearest the organ in x/z, at distance 0 when the organ is over
		// its box. building() runs only for hits closer than the current best.
		for (StructureFusion.Hit h : hits) {
			BoundingBox b = h.piece();
			double cdx = Math.max(0, Math.max(b.m_162395_() - o.x, o.x - b.m_162399_()));
			double cdz = Math.max(0, Math.max(b.m_162398_() - o.z, o.z - b.m_162401_()));
			if (cdx * cdx + cdz * cdz < best && ctx.building(b)) {
				best = cdx * cdx + cdz * cdz;
				host = h;
			}
		}
		if (host == null) return NO_BUILDING;
		BoundingBox box = host.piece();
		// The centre uses the outer block edges: a box from x 10 to 19 gives 15.0.
		double cx = (box.m_162395_() + box.m_162399_() + 1) / 2.0;
		double cz = (box.m_162398_() + box.m_162401_() + 1) / 2.0;

		// Cloned so that zeroing unavailable kinds leaves the shared table unchanged; index 0 is
		// wall, 1 roof, 2 ground.
		double[] weights = t.anchorWeights[host.pieceClass().ordinal()].clone();
		List<int[]> wall = wallCandidates(ctx, box);
		List<int[]> roof = roofCandidates(ctx, box);
		List<int[]> ground = groundCandidates(ctx, box);
		List<List<int[]>> byKind = List.of(wall, roof, ground);
		double total = 0;
		for (int i = 0; i < 3; i++) {
			if (byKind.get(i).isEmpty()) weights[i] = 0;
			total += weights[i];
		}
		if (total <= 0) {

			// The fallback order is ground, then wall, then roof.
			int fb = !ground.isEmpty() ? 2 : !wall.isEmpty() ? 0 : !roof.isEmpty() ? 1 : -1;
			if (fb < 0) return null;
			weights = new double[3];
			weights[fb] = 1;
			total = 1;
		}
		// Weighted pick. With weights {1, 0, 3} and r = 2.5, r becomes 1.5, stays 1.5, then -1.5
		// at index 2, so ground is chosen. anchor stays 2 if r never reaches 0.
		double r = rng.nextDouble() * total;
		int anchor = 2;
		for (int i = 0; i < 3; i++) {
			r -= weights[i];
			if (r <= 0 && weights[i] > 0) { anchor = i; break; }
		}
		List<int[]> cand = byKind.get(anchor);
		// Roof candidates are sorted highest first, so drawing from the first 40 favours the
		// tallest roof cells.
		int[] pick = anchor == 1
				? cand.get(rng.nextInt(Math.min(cand.size(), 40)))
				: cand.get(rng.nextInt(cand.size()));

		double tilt = Math.toRadians(t.tilt);
		double[] out;
		double[] axis;
		// In all three cases the axis rises by the tilt angle. Wall anchors lean out from the
		// picked side, roof anchors take a random yaw, and ground anchors lean horizontally toward
		// the host centre.
		if (anchor == 0) {
			out = new double[] {pick[3], 0, pick[4]};
			axis = new double[] {pick[3] * Math.cos(tilt), Math.sin(tilt), pick[4] * Math.cos(tilt)};
		} else if (anchor == 1) {
			out = new double[] {0, 1, 0};
			double yaw = rng.nextDouble() * Math.PI * 2;
			axis = new double[] {Math.cos(yaw) * Math.cos(tilt), Math.sin(tilt), Math.sin(yaw) * Math.cos(tilt)};
		} else {
			out = new double[] {0, 1, 0};
			double tx = pick[0] + 0.5 - cx;
			double tz = pick[2] + 0.5 - cz;
			double n = Math.max(0.001, Math.hypot(tx, tz));
			axis = new double[] {(-tx / n) * Math.cos(tilt), Math.sin(tilt), (-tz / n) * Math.cos(tilt)};
		}
		// Normalising keeps along and perp in block units, even where the ground offset was
		// clamped to 0.001.
		double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
		for (int i = 0; i < 3; i++) axis[i] /= len;

		List<Cell> cells = new ArrayList<>();
		// Starts half a block along out from the picked block's centre, which is its top face for
		// roof and ground anchors.
		double sx = pick[0] + 0.5 + out[0] * 0.5;
		double sy = pick[1] + 0.5 + out[1] * 0.5;
		double sz = pick[2] + 0.5 + out[2] * 0.5;
		double stem = t.stalkLength;
		double bulbLen = t.sacLength;
		double bulbR = t.sacRadius;
		// The core centre sits on the axis, 0.8 short of stalk length plus sac length.
		double coreDist = stem + bulbLen - 0.8;
		double cdx = sx + axis[0] * coreDist, cdy = sy + axis[1] * coreDist, cdz2 = sz + axis[2] * coreDist;

		// Covers the stalk and the whole sac along the axis, plus the sac radius and one block.
		int reach = (int) Math.ceil(stem + bulbLen * 2 + bulbR + 1);
		List<int[]> reachable = new ArrayList<>();
		boolean ley = o.kind == OrganKind.LEY;

		for (int x = (int) Math.floor(sx - reach); x <= sx + reach; x++) {
			for (int y = (int) Math.floor(sy - reach); y <= sy + reach; y++) {
				for (int z = (int) Math.floor(sz - reach); z <= sz + reach; z++) {
					double rx = x + 0.5 - sx;
					double ry = y + 0.5 - sy;
					double rz = z + 0.5 - sz;
					// along is the distance from the start along the axis, and perp is the
					// distance from the axis line.
					double along = rx * axis[0] + ry * axis[1] + rz * axis[2];
					double perp = Math.sqrt(sq(rx - axis[0] * along) + sq(ry - axis[1] * along)
							+ sq(rz - axis[2] * along));
					double coreD = Math.sqrt(sq(x + 0.5 - cdx) + sq(y + 0.5 - cdy) + sq(z + 0.5 - cdz2));
					double la = along - coreDist;
					double noise = 0.18 * Math.sin(x * 1.7 + z * 1.3) * Math.cos(y * 1.9);
					// The sac is an ellipsoid centred at coreDist with half-length bulbLen and
					// radius bulbR, its boundary shifted by up to 0.18 of position-based noise.
					boolean inBulb = sq(la / bulbLen) + sq(perp / bulbR) <= 1 + noise;
					// The stalk tapers from radius 2.1 at along 0 to 1.2 at along = stem.
					boolean inStem = along >= -0.6 && along <= stem + 1.0
							&& perp <= 2.1 - (Math.max(0, along) / stem) * 0.9;
					int mat;
					// Precedence is core (8), then sac shell (5, or 9 for roughly one in nine ley
					// cells), then stalk (3).
					if (coreD <= t.coreRadius) mat = 8;
					else if (inBulb) {
						// only the outer shell of the sac, with scattered gaps
						inBulb = sq(la / (bulbLen - 1.1)) + sq(perp / (bulbR - 1.1)) > 1
								&& Math.floorMod(x * 7 + y * 13 + z * 5, 11) != 0;
						if (!inBulb) continue;
						mat = ley && Math.floorMod(x * 5 + y * 3 + z * 11, 9) == 0
								? 9
								: 5;
					} else if (inStem) mat = 3;
					else continue;
					// Cells are claimed in planned at once so later cells and crawls skip them;
					// their key is along, so the body sorts from its base outward.
					if (!ctx.free(x, y, z)) continue;
					ctx.planned.add(BlockPos.m_121882_(x, y, z));
					cells.add(new Cell(x, y, z, mat, 0, along));
					// Only sac shell cells with mat 5 can start vines.
					if (mat == 5) reachable.add(new int[] {x, y, z});
				}
			}
		}

		// A shape with no core cell is rejected.
		if (cells.stream().noneMatch(c -> c.mat == 8)) return null;

		// Crawl cells take keys counting up from 100 in creation order: 0.01 per placed cell and
		// 0.001 per cover.
		double key = 100;
		int[] capS = {(int) Math.floor(sx), (int) Math.floor(sy), (int) Math.floor(sz)};

		// Vein crawls start at the stalk base, alternate wrap direction, and are pulled toward the
		// host centre one above its lowest row; ground lets them follow solid terrain as well as
		// structure.
		for (int i = 0; i < t.veinCrawls; i++) {
			Crawl c = new Crawl();
			c.steps = t.veinStepsMin + rng.nextInt(t.veinStepsMax - t.veinStepsMin + 1);
			c.sign = i % 2 == 0 ? -1 : 1;
			c.upW = (rng.nextDouble() - 0.5) * 1.6;
			c.wrapW = 0.6;
			c.noise = 1.2;
			c.center = new double[] {cx, cz};
			c.vein = true;
			c.ground = true;

			c.toward = new int[] {(int) cx, box.m_162396_() + 1, (int) cz};
			c.towardW = 0.8;
			key = crawl(ctx, capS[0], capS[1], capS[2], c, rng, cells, key);
		}

		// Each vine has two parts. A track runs from a random sac cell to the nearest struct cell
		// and ends once it touches structure. A covering crawl then starts from a free cell
		// hugging that anchor. Every third vine hangs downward along the ground, and the rest
		// climb.
		for (int v = 0; v < t.vines && !reachable.isEmpty(); v++) {
			int[] endpoint = reachable.get(rng.nextInt(reachable.size()));
			// Skipped when no struct cell lies within vineReach horizontally and between vineReach
			// below and 4 above.
			int[] anchorBlk = nearestStruct(ctx, endpoint, t.vineReach);
			if (anchorBlk == null) continue;

			Crawl track = new Crawl();
			track.steps = 14;
			track.sign = 1;
			track.upW = -0.1;
			track.noise = 0.0;
			track.toward = anchorBlk;
			track.towardW = 2.6;
			track.free = true;
			track.center = new double[] {cx, cz};
			track.mat = 15;
			track.stopAtWall = true;
			key = crawl(ctx, endpoint[0], endpoint[1], endpoint[2], track, rng, cells, key);

			int[] hug = nearestHug(ctx, anchorBlk);
			if (hug == null) continue;
			boolean hang = v % 3 == 2;
			Crawl cov = new Crawl();
			cov.steps = t.vineStepsMin + rng.nextInt(t.vineStepsMax - t.vineStepsMin + 1);
			cov.sign = v % 2 == 0 ? -1 : 1;
			cov.upW = hang ? -0.6 : 0.35 + rng.nextDouble() * 0.3;
			cov.wrapW = 1.2;
			cov.noise = 0.7;
			cov.ground = hang;
			cov.center = new double[] {cx, cz};
			cov.mat = 15;
			cov.cover = true;
			// The hug cell and its covers are placed only if it is still free, but the covering
			// crawl starts from it either way.
			if (ctx.free(hug[0], hug[1], hug[2])) {
				ctx.planned.add(BlockPos.m_121882_(hug[0], hug[1], hug[2]));
				cells.add(new Cell(hug[0], hug[1], hug[2], 15, 0, key += 0.01));
				key = covers(ctx, hug[0], hug[1], hug[2], cells, key);
			}
			key = crawl(ctx, hug[0], hug[1], hug[2], cov, rng, cells, key);
		}

		BlockPos origin = o.anchor();
		// List.sort is stable, so cells with equal keys keep their creation order.
		cells.sort((p, q) -> Double.compare(p.key, q.key));
		LongArrayList result = new LongArrayList();
		LongOpenHashSet packed = new LongOpenHashSet();
		for (Cell c : cells) {
			int dx = c.x - origin.m_123341_();
			int dy = c.y - origin.m_123342_();
			int dz = c.z - origin.m_123343_();
			// Cells more than 120 blocks from the anchor on any axis are dropped.
			if (Math.abs(dx) > 120 || Math.abs(dy) > 120 || Math.abs(dz) > 120) continue;

			// Covers can name the same struct block from several crawl cells, so mat 16 is kept
			// once per position; other materials were already deduplicated through planned.
			if (c.mat == 16 && !packed.add(BlockPos.m_121882_(c.x, c.y, c.z))) continue;
			result.add(OrganBlueprint.pack(dx, dy, dz, c.mat, c.faces));
		}
		return result.toLongArray();
	}

	private static double sq(double v) {
		return v * v;
	}

	/**
	 * Scans struct cells in a band from m_162396_() plus 30 percent to plus 80 percent of
	 * m_71057_(), each offset at least 1; m_71057_() = 10 gives rows +3 to +8. Each horizontal
	 * side with three free cells outward and no door within doorClear adds an entry of x, y, z and
	 * that side's x and z step.
	 */
	static List<int[]> wallCandidates(Ctx ctx, BoundingBox box) {
		List<int[]> out = new ArrayList<>();
		int minY = box.m_162396_() + Math.max(1, (int) Math.round(box.m_71057_() * 0.3));
		int maxY = box.m_162396_() + Math.max(1, (int) Math.round(box.m_71057_() * 0.8));
		for (int y = minY; y <= maxY; y++) {
			for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
				for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
					if (!ctx.struct(x, y, z)) continue;
					for (Direction d : Direction.Plane.HORIZONTAL) {
						boolean room = true;
						for (int s = 1; s <= 3 && room; s++) {
							room = ctx.free(x + d.m_122429_() * s, y, z + d.m_122431_() * s);
						}
						if (!room || ctx.nearDoor(x, z, ctx.t.doorClear)) continue;
						out.add(new int[] {x, y, z, d.m_122429_(), d.m_122431_()});
					}
				}
			}
		}
		return out;
	}

	/**
	 * Scans each column down from one above the top while loaded, skipping cells that pass either
	 * state check, and stops at the first other cell. That cell is a candidate only if it is a
	 * struct cell at least 45 percent of m_71057_() up, with two free cells above.
	 */
	static List<int[]> roofCandidates(Ctx ctx, BoundingBox box) {
		List<int[]> out = new ArrayList<>();
		int minTop = box.m_162396_() + (int) Math.round(box.m_71057_() * 0.45);
		for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
			for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
				for (int y = box.m_162400_() + 1; y >= box.m_162396_() && ctx.loaded(x, y, z); y--) {
					BlockState s = ctx.state(x, y, z);
					if (s.m_60795_() || s.m_247087_()) continue;
					if (ctx.struct(x, y, z) && y >= minTop && ctx.free(x, y + 1, z) && ctx.free(x, y + 2, z)) {
						out.add(new int[] {x, y, z});
					}
					break;
				}
			}
		}

		out.sort((p, q) -> Integer.compare(q[1], p[1]));
		return out;
	}

	/**
	 * Visits the ring 2 to 3 blocks outside the box by chessboard distance, probing loaded at y 64
	 * as a column check. The stored y is the ground block, which must lie outside every piece and
	 * have two free cells above it.
	 */
	static List<int[]> groundCandidates(Ctx ctx, BoundingBox box) {
		List<int[]> out = new ArrayList<>();
		for (int x = box.m_162395_() - 4; x <= box.m_162399_() + 4; x++) {
			for (int z = box.m_162398_() - 4; z <= box.m_162401_() + 4; z++) {
				int d = Math.max(Math.max(0, Math.max(box.m_162395_() - x, x - box.m_162399_())),
						Math.max(0, Math.max(box.m_162398_() - z, z - box.m_162401_())));
				if (d < 2 || d > 3) continue;
				if (!ctx.loaded(x, 64, z)) continue;
				if (ctx.nearDoor(x, z, ctx.t.doorClear + 1)) continue;
				int gy = OrganClearing.groundY(ctx.level, x, z);
				if (ctx.inPiece(x, gy, z)) continue;
				if (!ctx.free(x, gy + 1, z) || !ctx.free(x, gy + 2, z)) continue;
				out.add(new int[] {x, gy, z});
			}
		}
		return out;
	}

	@Nullable
	static int[] nearestStruct(Ctx ctx, int[] from, int r) {
		int[] best = null;
		int bestD = Integer.MAX_VALUE;
		for (int dx = -r; dx <= r; dx++) {
			for (int dy = -r; dy <= 4; dy++) {
				for (int dz = -r; dz <= r; dz++) {
					int d = dx * dx + dy * dy + dz * dz;
					if (d < bestD && ctx.struct(from[0] + dx, from[1] + dy, from[2] + dz)) {
						bestD = d;
						best = new int[] {from[0] + dx, from[1] + dy, from[2] + dz};
					}
				}
			}
		}
		return best;
	}

	@Nullable
	static int[] nearestHug(Ctx ctx, int[] from) {
		int[] best = null;
		int bestD = Integer.MAX_VALUE;
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				for (int dz = -2; dz <= 2; dz++) {
					int x = from[0] + dx;
					int y = from[1] + dy;
					int z = from[2] + dz;
					int d = dx * dx + dy * dy + dz * dz;
					if (d < bestD && ctx.free(x, y, z) && ctx.structAdj(x, y, z)) {
						bestD = d;
						best = new int[] {x, y, z};
					}
				}
			}
		}
		return best;
	}

	/**
	 * Settings for one greedy walk: weights for wrapping around center (sign picks the direction),
	 * vertical bias, momentum-free noise and the pull toward toward. free drops the need to touch
	 * structure, and ground accepts solid neighbours instead. vein places mat 7 on anchored steps;
	 * otherwise a non-zero mat is placed every step. cover adds covers, and stopAtWall ends the
	 * walk on its first anchored step.
	 */
	static final class Crawl {
		int steps;
		int sign = 1;
		double upW;
		double wrapW;
		double noise;
		double towardW;
		@Nullable int[] toward;
		boolean free;
		boolean ground;
		boolean cover;
		boolean vein;
		boolean stopAtWall;
		int mat;
		double[] center;
	}

	/**
	 * Adds a mat 16 cell on each struct neighbour without claiming it; struct cells fail free(),
	 * so no crawl can step onto them.
	 */
	private static double covers(Ctx ctx, int x, int y, int z, List<Cell> cells, double key) {
		for (Direction d : Direction.values()) {
			int nx = x + d.m_122429_(), ny = y + d.m_122430_(), nz = z + d.m_122431_();
			if (ctx.struct(nx, ny, nz)) cells.add(new Cell(nx, ny, nz, 16, 0, key += 0.001));
		}
		return key;
	}

	/**
	 * Greedy walk over the 26 neighbours, at most c.steps moves, ending early when no candidate
	 * remains. A candidate must be unseen in this walk and free, and must touch structure unless
	 * c.free is set or c.ground holds with solidAdj. One random draw is taken per scored
	 * candidate, so changing any filter shifts every later random pick.
	 */
	static double crawl(Ctx ctx, int sx, int sy, int sz, Crawl c, Random rng, List<Cell> cells, double key) {
		int x = sx, y = sy, z = sz;
		double px = 0, py = 0, pz = 0;
		LongOpenHashSet seen = new LongOpenHashSet();

		for (int step = 0; step < c.steps; step++) {
			int[] best = null;
			double bs = -1e9;
			double bx = 0, by = 0, bz = 0;
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					for (int dz = -1; dz <= 1; dz++) {
						if (dx == 0 && dy == 0 && dz == 0) continue;
						int nx = x + dx, ny = y + dy, nz = z + dz;
						if (seen.contains(BlockPos.m_121882_(nx, ny, nz))) continue;
						if (!ctx.free(nx, ny, nz)) continue;

						boolean adjacent = ctx.structAdj(nx, ny, nz);
						if (!adjacent && !c.free && !(c.ground && ctx.solidAdj(nx, ny, nz))) continue;
						double wx = nx - c.center[0], wz = nz - c.center[1];
						double len = Math.max(0.001, Math.hypot(wx, wz));
						// Tangent around center: with sign 1 and the candidate due +x of center, t
						// points toward +z.
						double tx = -wz / len * c.sign, tz = wx / len * c.sign;
						double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
						// Sums wrap, up bias, 0.7 times agreement with the previous unit step
						// (zero on the first step), noise, a 0.9 bonus for touching structure and
						// the toward pull; bs starts at -1e9 so any candidate wins.
						double score = (dx * tx + dz * tz) / n * c.wrapW
								+ (dy / n) * c.upW
								+ (dx * px + dy * py + dz * pz) / n * 0.7
								+ (rng.nextDouble() - 0.5) * c.noise;
						if (adjacent) score += 0.9;
						if (c.toward != null) {
							// The pull vector is measured from the current cell, not from the
							// candidate.
							double ux = c.toward[0] - x, uy = c.toward[1] - y, uz = c.toward[2] - z;
							score += (ux * dx + uy * dy + uz * dz)
									/ Math.max(0.001, Math.sqrt(ux * ux + uy * uy + uz * uz)) / n
									* c.towardW;
						}
						if (score > bs) {
							bs = score;
							best = new int[] {nx, ny, nz};
							bx = dx / n;
							by = dy / n;
							bz = dz / n;
						}
					}
				}
			}
			if (best == null) break;
			x = best[0];
			y = best[1];
			z = best[2];
			px = bx;
			py = by;
			pz = bz;
			seen.add(BlockPos.m_121882_(x, y, z));

			boolean anchored = ctx.structAdj(x, y, z);
			// Veins place mat 7 with probability 0.5 on anchored steps, with a bitmask of struct
			// neighbours, but add covers on every anchored step.
			if (c.vein) {
				if (anchored) {
					if (rng.nextDouble() < 0.5) {
						int faces = 0;
						for (Direction d : Direction.values()) {
							if (ctx.struct(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_()))
								faces |= 1 << d.m_122411_();
						}
						ctx.planned.add(BlockPos.m_121882_(x, y, z));
						cells.add(new Cell(x, y, z, 7, faces, key += 0.01));
					}
					key = covers(ctx, x, y, z, cells, key);
				}
			} else if (c.mat != 0) {
				ctx.planned.add(BlockPos.m_121882_(x, y, z));
				cells.add(new Cell(x, y, z, c.mat, 0, key += 0.01));
				if (c.cover && anchored) key = covers(ctx, x, y, z, cells, key);
			}
			if (c.stopAtWall && anchored) break;
		}
		return key;
	}
}
