package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Sapling trees that grow on and around structures, generated in memory as a
 * packed plan of cells and materials. Reserved cells are never planned over.
 */
public final class StructureTree {

	private StructureTree() {}

	// planned material of a cell. Any non-LEAF material may replace a planned
	// LEAF; otherwise a planned cell is never overwritten.
	public static final byte TRUNK = 1, ROOT = 2, BRANCH = 3, LEAF = 4;
	public static final byte GIANT_ROOT = 5;
	/** A wall cell the trunk touched and broke on; the trunk ends there. */
	public static final byte TRUNK_BREAK = 6;

	/** A plan, or the reason there is none. */
	public record Result(@Nullable Plan plan, String why) {
		static Result fail(String why) { return new Result(null, why); }
	}

	/** A packed plan: cells and materials in parallel arrays, plus the mode,
	 *  anchor, trunk height and the count of cells blocked by structures. */
	public record Plan(long[] pos, byte[] mat, String mode, BlockPos anchor, int height, int cut) {}

	static Plan pack(Work wk, String mode, BlockPos a, int height) {
		long[] pos = wk.planned.keySet().toLongArray();
		// planned is a hash map; sort by Y, then by material, for a stable order.
		Long[] sorted = new Long[pos.length];
		for (int i = 0; i < pos.length; i++) sorted[i] = pos[i];
		Arrays.sort(sorted, (u, v) -> {
			int au = BlockPos.m_122008_(u), av = BlockPos.m_122008_(v);
			// Within a layer, lower material codes come first, so TRUNK precedes LEAF.
			return au != av ? Integer.compare(au, av) : Integer.compare(wk.planned.get(u), wk.planned.get(v));
		});
		byte[] mat = new byte[pos.length];
		// pos is overwritten in place with the sorted keys, and mat is read in the same order,
		// keeping the arrays parallel.
		for (int i = 0; i < pos.length; i++) { pos[i] = sorted[i]; mat[i] = wk.planned.get(pos[i]); }
		return new Plan(pos, mat, mode, a, height, wk.cut);
	}

	/** First non-solid Y above the surface at (x, z), nudged at most 4 up past
	 *  solid cells and at most 4 down over non-solid ones; MIN_VALUE if the
	 *  chunk is not loaded. */
	static int surfaceAt(OrganFusion.Ctx ctx, int x, int z) {
		// The shift floors for negative coordinates, so x = -1 maps to chunk -1 and local column
		// 15.
		LevelChunk ch = ctx.level.m_7726_().m_7131_(x >> 4, z >> 4);
		if (ch == null) return Integer.MIN_VALUE;
		int y = ch.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 0xf, z & 0xf) + 1;
		int lo = ctx.level.m_141937_() + 1, hi = ctx.level.m_151558_() - 2;
		for (int k = 0; k < 4 && y < hi && ctx.state(x, y, z).m_280555_(); y++, k++) {}
		for (int k = 0; k < 4 && y > lo && !ctx.state(x, y - 1, z).m_280555_(); y--, k++) {}
		return y;
	}

	/** Median ground Y sampled around the border of the box grown by 2;
	 *  MIN_VALUE if any sample is in an unloaded chunk. */
	static int ground(OrganFusion.Ctx ctx, BoundingBox box) {
		List<Integer> ys = new ArrayList<>();
		int x0 = box.m_162395_() - 2, x1 = box.m_162399_() + 2;
		int z0 = box.m_162398_() - 2, z1 = box.m_162401_() + 2;
		// For the ±10 box used by saplingTree, the grown span is 24 and the step is 3. That gives
		// 9 samples per edge and 36 in total, with corners sampled twice.
		int stepX = Math.max(1, (x1 - x0) / 8), stepZ = Math.max(1, (z1 - z0) / 8);
		for (int x = x0; x <= x1; x += stepX)
			for (int z : new int[]{z0, z1}) {
				int s = surfaceAt(ctx, x, z);
				if (s == Integer.MIN_VALUE) return Integer.MIN_VALUE;
				// s - 1 turns the first open Y back into the top ground block.
				ys.add(s - 1);
			}
		for (int z = z0; z <= z1; z += stepZ)
			for (int x : new int[]{x0, x1}) {
				int s = surfaceAt(ctx, x, z);
				if (s == Integer.MIN_VALUE) return Integer.MIN_VALUE;
				ys.add(s - 1);
			}
		ys.sort(Integer::compare);
		// The list is never empty because each loop runs at least once. With an even count, index
		// size/2 picks the upper middle value, for example index 18 of 36.
		return ys.get(ys.size() / 2);
	}

	static final class Work {
		final OrganFusion.Ctx ctx; final int ground; final Random rnd;
		final Long2ByteOpenHashMap planned = new Long2ByteOpenHashMap();
		int cut; // structure cells our paths wanted but could not take
		final List<Object[]> tubes = new ArrayList<>(); // queued {path, r0, r1}
		byte rootMat = ROOT;
		final LongOpenHashSet rootPaths = new LongOpenHashSet(); // cells walked by spreading roots

		// true if another root walked within 2 blocks horizontally and 1 vertically
		boolean nearOtherRoot(int x, int y, int z) {
			// Checks 5×3×5 = 75 cells per call.
			for (int ox = -2; ox <= 2; ox++)
			for (int oz = -2; oz <= 2; oz++)
			for (int oy = -1; oy <= 1; oy++)
				if (rootPaths.contains(BlockPos.m_121882_(x + ox, y + oy, z + oz))) return true;
			return false;
		}

		Work(OrganFusion.Ctx ctx, int ground, Random rnd) { this.ctx = ctx; this.ground = ground; this.rnd = rnd; }

		byte at(int x, int y, int z) { return planned.get(BlockPos.m_121882_(x, y, z)); }

		// a loaded, unreserved, unplanned cell that is air or replaceable and holds no fluid
		boolean open(int x, int y, int z) {
			if (!ctx.loaded(x, y, z)) return false;
			long k = BlockPos.m_121882_(x, y, z);
			if (ctx.reserved.contains(k) || planned.containsKey(k)) return false;
			BlockState b = ctx.state(x, y, z);
			return (b.m_60795_() || b.m_247087_()) && b.m_60819_().m_76178_();
		}
		boolean place(int x, int y, int z, byte mat) {
			if (!ctx.loaded(x, y, z)) return false;
			long k = BlockPos.m_121882_(x, y, z);
			if (ctx.reserved.contains(k)) return false;
			// planned.get returns 0 for an absent key, so 0 must never be used as a material; prev
			// != 0 means the cell is already planned.
			byte prev = planned.get(k);
			if (prev != 0) {
				// any non-LEAF material may replace a planned LEAF;
				// everything else never overwrites a planned cell.
				if (prev == LEAF && mat != LEAF) { planned.put(k, mat); return true; }
				return false; // our own planned cell: no-op
			}
			BlockState b = ctx.state(x, y, z);
			if (!(b.m_60795_() || b.m_247087_()) || !b.m_60819_().m_76178_()) {
				// Counts attempts, not cells, so a structure cell hit by several spheres is
				// counted each time.
				if (ctx.struct(x, y, z)) cut++; // a structure cell in our way
				return false;
			}
			planned.put(k, mat);
			return true;
		}
		// a structure cell or an artificial block (per Takeover) we may grow along
		boolean wall(int x, int y, int z) {
			if (ctx.struct(x, y, z)) return true;
			if (!ctx.loaded(x, y, z)) return false;
			BlockPos c = new BlockPos(x, y, z);
			return Takeover.isArtificial(ctx.level, c, ctx.state(x, y, z));
		}
		boolean wallAdj(int x, int y, int z) {
			for (Direction d : Direction.values())
				if (wall(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_())) return true;
			return false;
		}
		boolean solid(int x, int y, int z) {
			if (ctx.struct(x, y, z)) return true;
			return ctx.loaded(x, y, z) && ctx.state(x, y, z).m_280555_();
		}
	}

	/** Parameters of a 3D wander with inertia. */
	static final class Crawl {
		int steps; int sign = 1; double upW, wrapW, noise;
		@Nullable int[] toward; double towardW; boolean free; boolean ground;
		double[] center; // XZ centre the wander circles around
		/** when set, the jitter is fixed at 0.5 instead of drawn from the shared Work rnd. */
		@Nullable Random fixed;
		boolean spread;  // avoid cells near other roots' paths and record this path
	}

	/**
	 * Advance a wanderer from a start cell; records every stepped cell into {@code
	 * path}. Each step picks the best-scoring open neighbour that is next to a wall,
	 * or, per the flags, any open neighbour or one next to solid ground.
	 */
	static void crawl(Work wk, int x, int y, int z, Crawl c, List<int[]> path) {
		double dx0 = 0, dy0 = 0, dz0 = 0;
		double[] ctr = c.center;
		LongOpenHashSet mine = new LongOpenHashSet();
		// never step more than 2 below ground
		int floor = wk.ground - 2;
		for (int s = 0; s < c.steps; s++) {
			int[] best = null; double bestW = -1e9; double bx = 0, by = 0, bz = 0;
			for (int ddx = -1; ddx <= 1; ddx++)
			for (int ddy = -1; ddy <= 1; ddy++)
			for (int ddz = -1; ddz <= 1; ddz++) {
				if (ddx == 0 && ddy == 0 && ddz == 0) continue;
				int nx = x + ddx, ny = y + ddy, nz = z + ddz;
				if (ny < floor) continue;
				if (mine.contains(BlockPos.m_121882_(nx, ny, nz)) || !wk.open(nx, ny, nz)) continue;
				// a spreading root keeps clear of cells another root already walked
				if (c.spread && s >= 3 && wk.nearOtherRoot(nx, ny, nz)) continue;
				boolean adj = wk.wallAdj(nx, ny, nz);
				if (!adj && !c.free
					&& !(c.ground && wk.ctx.solidAdj(nx, ny, nz))) continue;
				// tangential travel around the centre, signed by c.sign
				double ox = nx - ctr[0], oz = nz - ctr[1];
				// The 1e-3 floor avoids division by zero at the centre itself.
				double rr = Math.max(1e-3, Math.hypot(ox, oz));
				// Unit tangent perpendicular to the centre offset, turned by sign. For example,
				// offset (1, 0) with sign 1 gives tangent (0, 1).
				double tx = -oz / rr * c.sign, tz = ox / rr * c.sign;
				// inv is the step length (1, √2 or √3). Dividing by it scores every direction as a
				// unit vector, so diagonal moves gain no extra weight.
				double inv = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
				double jitter = c.fixed != null ? 0.5 : wk.rnd.nextDouble();
				double w = ((ddx * tx + 0.0 + ddz * tz) / inv) * c.wrapW
					+ (ddy / inv) * c.upW
					+ (ddx * dx0 + ddy * dy0 + ddz * dz0) / inv * 0.7 // inertia
					+ (jitter - 0.5) * c.noise;
				if (adj) w += 0.9; // prefer staying on a wall face
				if (c.toward != null) {
					// The goal direction is taken from the current cell, the same for every
					// candidate.
					double tdx = c.toward[0] - x, tdy = c.toward[1] - y, tdz = c.toward[2] - z;
					double tl = Math.max(1e-3, Math.sqrt(tdx * tdx + tdy * tdy + tdz * tdz));
					w += (tdx * ddx + tdy * ddy + tdz * ddz) / tl / inv * c.towardW;
				}
				// The comparison is strict, so on equal weights the earlier neighbour in loop
				// order wins. Ties are likely when fixed jitter removes the noise.
				if (w > bestW) { bestW = w; best = new int[]{nx, ny, nz}; bx = ddx / inv; by = ddy / inv; bz = ddz / inv; }
			}
			if (best == null) break;
			x = best[0]; y = best[1]; z = best[2];
			dx0 = bx; dy0 = by; dz0 = bz;
			mine.add(BlockPos.m_121882_(x, y, z));
			path.add(best);
		}
		// Cells are recorded only after the walk ends, so a root never avoids its own path. For
		// drape roots this includes the start cell the caller put in path.
		if (c.spread) for (int[] p : path) wk.rootPaths.add(BlockPos.m_121882_(p[0], p[1], p[2]));
	}

	/** Outward surface normal at a cell, pointing away from its solid neighbours;
	 *  null when the neighbours give no clear direction (open air or buried). */
	@Nullable static double[] surfNormal(Work wk, int x, int y, int z) {
		double nx = 0, ny = 0, nz = 0;
		for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) for (int c2 = -1; c2 <= 1; c2++) {
			if (a == 0 && b == 0 && c2 == 0) continue;
			if (wk.solid(x + a, y + b, z + c2)) {
				double len = Math.sqrt(a * a + b * b + c2 * c2);
				nx -= a / len; ny -= b / len; nz -= c2 / len;
			}
		}
		double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
		// Solid neighbours all around, or none, cancel to near zero, so no direction is trusted.
		if (len < 0.3) return null; // no clear surface direction
		return new double[]{nx / len, ny / len, nz / len};
	}

	/** Bake one tube along the path: each centre is averaged over ±3 neighbours,
	 *  pushed out along the local surface normal where there is one, and a sphere
	 *  is written there; the radius tapers from r0 to r1. */
	static void tube(Work wk, List<int[]> path, double r0, double r1) {
		int n = path.size();
		if (n == 0) return;
		double[][] centre = new double[n][3];
		for (int i = 0; i < n; i++) {
			// smooth the path: average each cell with up to 3 neighbours per side
			double sx = 0, sy = 0, sz = 0; int cnt = 0;
			// The window holds up to 7 cells and shrinks at the path ends.
			for (int k = Math.max(0, i - 3); k <= Math.min(n - 1, i + 3); k++) {
				sx += path.get(k)[0]; sy += path.get(k)[1]; sz += path.get(k)[2]; cnt++;
			}
			centre[i][0] = sx / cnt; centre[i][1] = sy / cnt; centre[i][2] = sz / cnt;
		}
		for (int i = 0; i < n; i++) {
			// Linear taper from r0 to r1; a single-cell path uses r0.
			double r = r0 + (r1 - r0) * (n > 1 ? (double) i / (n - 1) : 0);
			// ceil(r) + 1 covers the sphere after the centre is rounded to a whole cell.
			int ext = (int) Math.ceil(r) + 1;
			int[] pi = path.get(i);
			double[] nrm = surfNormal(wk, pi[0], pi[1], pi[2]);
			// The centre moves out by r - 0.5, so the sphere's inner edge stays about on the path
			// cell. For example, r = 2 pushes it 1.5 off the wall.
			double push = Math.max(0.0, r - 0.5);
			double cx = centre[i][0], cy = centre[i][1], cz = centre[i][2];
			if (nrm != null) { cx += nrm[0] * push; cy += nrm[1] * push; cz += nrm[2] * push; }
			int mx = (int) Math.round(cx), my = (int) Math.round(cy), mz = (int) Math.round(cz);
			for (int ox = -ext; ox <= ext; ox++)
			for (int oy = -ext; oy <= ext; oy++)
			for (int oz = -ext; oz <= ext; oz++) {
				int x = mx + ox, y = my + oy, z = mz + oz;
				// The +0.15 slightly fattens the sphere; r = 1 gives a threshold of 1.15.
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz) <= r * r + 0.15)
					wk.place(x, y, z, wk.rootMat);
			}
		}
	}

	// tubes are buffered during pathing and baked in one pass once every path is known
	private static void queueTube(Work wk, List<int[]> path, double r0, double r1) {
		wk.tubes.add(new Object[]{path, r0, r1});
	}
	@SuppressWarnings("unchecked")
	private static void flushTubes(Work wk) {
		for (Object[] t : wk.tubes) tube(wk, (List<int[]>) t[0], (double) t[1], (double) t[2]);
		wk.tubes.clear();
	}

	/** If the path's tip rests on the ground, extend it up to {@code len} blocks
	 *  away from the centre along the terrain, turning a little each block and
	 *  stopping at steps of more than one block or at cells that are not open. */
	static void runOut(Work wk, List<int[]> path, double[] center, int len) {
		if (path.isEmpty()) return;
		int[] last = path.get(path.size() - 1);
		int sy0 = surfaceAt(wk.ctx, last[0], last[2]);
		if (sy0 == Integer.MIN_VALUE || last[1] > sy0 + 1) return; // airborne tip
		double ox = last[0] - center[0], oz = last[2] - center[1];
		double rr = Math.max(1e-3, Math.hypot(ox, oz));
		double fx = last[0], fz = last[2];
		double dirX = ox / rr, dirZ = oz / rr;
		int lastY = last[1];
		// wandering heading: a small random turn per block so the run meanders
		for (int i = 0; i < len; i++) {
			// The turn lies in [-0.45, 0.45). The heading is rotated approximately and then
			// renormalised.
			double turn = (wk.rnd.nextDouble() - 0.5) * 0.9;
			double nx = dirX - dirZ * turn;
			double nz = dirZ + dirX * turn;
			double nl = Math.max(1e-3, Math.hypot(nx, nz));
			dirX = nx / nl; dirZ = nz / nl;
			fx += dirX; fz += dirZ;
			int nx2 = (int) Math.round(fx), nz2 = (int) Math.round(fz);
			// follow the real terrain height block by block
			int ground2 = surfaceAt(wk.ctx, nx2, nz2);
			// Stops at a step of more than one block, so the run never climbs or drops a ledge.
			if (ground2 == Integer.MIN_VALUE || Math.abs(ground2 - lastY) > 1
					|| !wk.open(nx2, ground2, nz2)) break;
			path.add(new int[]{nx2, ground2, nz2}); lastY = ground2;
		}
	}

	/** Fine rootlets branching off the middle of a root path, biased downward
	 *  and wrapping the opposite way, each running out along the ground. */
	static void rootlets(Work wk, List<int[]> path, double[] center, int count,
						 int sign, FusionTable tb) {
		for (int k = 0; k < count && path.size() > 6; k++) {
			// The index falls between 25% and 80% of the path. For example, a size of 20 gives
			// indices 5..15.
			int si = (int) Math.floor(path.size() * (0.25 + wk.rnd.nextDouble() * 0.55));
			int[] s = path.get(si);
			List<int[]> rl = new ArrayList<>();
			StructureTree.Crawl rc = new StructureTree.Crawl();
			rc.steps = 10 + wk.rnd.nextInt(16);
			rc.sign = -sign; rc.upW = -0.5; rc.wrapW = 0.9; rc.noise = 1.0; rc.spread = true;
			rc.ground = true;
			rc.center = center;
			crawl(wk, s[0], s[1], s[2], rc, rl);
			runOut(wk, rl, center, 2 + wk.rnd.nextInt(2));
			queueTube(wk, rl, tb.treeRootletStart, tb.treeRootletEnd);
		}
	}

	/** Grow one root that drapes down over the structure: from the start cell it
	 *  wanders downward around the box centre toward a ground point just past the
	 *  box edge at angle {@code ang}, runs out along the ground, and may fork a rootlet. */
	static void drapeRoot(Work wk, int sx, int sy, int sz, BoundingBox box,
						  double ang, int len, int sign, double r0, double r1, FusionTable tb) {
		// box centre = wrap axis; the goal lies 3 blocks past the box's half-extent
		double[] fc = {(box.m_162395_() + box.m_162399_()) / 2.0, (box.m_162398_() + box.m_162401_()) / 2.0};
		// Half the larger side plus 3. For example, a box spanning 10 gives a goal radius of 8.
		double rad = Math.max(box.m_162399_() - box.m_162395_(), box.m_162401_() - box.m_162398_()) / 2.0 + 3;
		int[] goal = new int[]{(int) Math.round(fc[0] + Math.cos(ang) * rad), wk.ground + 1,
			(int) Math.round(fc[1] + Math.sin(ang) * rad)};
		List<int[]> path = new ArrayList<>();
		path.add(new int[]{sx, sy, sz});
		StructureTree.Crawl c = new StructureTree.Crawl();
		// strong downward weight so the root descends rather than hugging the wall level
		c.steps = len; c.sign = sign; c.upW = -1.1; c.wrapW = 0.35; c.noise = 0.5;
		c.toward = goal; c.towardW = 0.9; c.ground = true;
		c.center = fc; c.spread = true;
		crawl(wk, sx, sy, sz, c, path);
		runOut(wk, path, fc, 3 + wk.rnd.nextInt(4));
		queueTube(wk, path, r0, r1); // buffered; flushed with all other tubes
		// half of the roots get one rootlet
		rootlets(wk, path, fc, wk.rnd.nextDouble() < 0.5 ? 1 : 0, sign, tb);
	}

	/** An organic blob of LEAF around a point — a jittered ellipsoid so the
	 *  edges are ragged. */
	static void leafBlob(Work wk, double cx, double cy, double cz, double r, double ry) {
		for (int x = (int) Math.floor(cx - r - 1); x <= cx + r + 1; x++)
		for (int y = (int) Math.floor(cy - ry - 1); y <= cy + ry + 1; y++)
		for (int z = (int) Math.floor(cz - r - 1); z <= cz + r + 1; z++) {
			// Cell centres are tested. A zero radius makes d infinite or NaN, so nothing is
			// placed.
			double d = sq((x + 0.5 - cx) / r) + sq((y + 0.5 - cy) / ry) + sq((z + 0.5 - cz) / r);
			if (d <= 1.0 - wk.rnd.nextDouble() * 0.25) wk.place(x, y, z, LEAF);
		}
	}
	private static double sq(double v) { return v * v; }

	private static double[] norm(double[] v) {
		double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// A zero-length vector falls back to straight up.
		if (l < 1e-6) return new double[]{0, 1, 0};
		return new double[]{v[0] / l, v[1] / l, v[2] / l};
	}

	private static double[] centerOf(BoundingBox b) {
		// max is inclusive, hence the +1. For example, min 0 and max 9 give 5.0, the middle of ten
		// blocks.
		return new double[]{(b.m_162395_() + b.m_162399_() + 1) / 2.0, (b.m_162398_() + b.m_162401_() + 1) / 2.0};
	}

	@Nullable private static BoundingBox nearestPiece(OrganFusion.Ctx ctx, int x, int z) {
		BoundingBox best = null; double bd = Double.MAX_VALUE;
		for (StructureFusion.Hit h : ctx.hits) {
			double[] c = centerOf(h.piece());
			double d = sq(c[0] - x) + sq(c[1] - z);
			if (d < bd) { bd = d; best = h.piece(); }
		}
		return best;
	}

	// ---- sapling ----

	/** Generate a sapling tree at the anchor: trunk, roots and a small canopy.
	 *  Returns a Plan with the tree's world positions and materials, or null if
	 *  the ground cannot be sampled, the trunk stops too early, or nothing was
	 *  planned. */
	@Nullable
	public static Plan saplingTree(ServerLevel level, BlockPos anchor,
								   List<StructureFusion.Hit> hits, long seed,
								   FusionTable tb) {
		OrganFusion.Ctx ctx = new OrganFusion.Ctx(level, hits, tb);
		ctx.allowInterior = true;
		Random rnd = new Random(seed * 0x9E3779B97F4A7C15L + 1449);
		int ground = ground(ctx, new BoundingBox(
			anchor.m_123341_() - 10, anchor.m_123342_() - 2, anchor.m_123343_() - 10,
			anchor.m_123341_() + 10, anchor.m_123342_() + 2, anchor.m_123343_() + 10));
		if (ground == Integer.MIN_VALUE) return null;

		Work wk = new Work(ctx, ground, rnd);
		int tx = anchor.m_123341_(), ty = anchor.m_123342_(), tz = anchor.m_123343_();
		// nextInt needs a positive bound, so saplingHeightMax must be at least saplingHeightMin.
		// For example, 5 and 8 give a height of 5..8.
		int trunkTarget = tb.saplingHeightMin + rnd.nextInt(tb.saplingHeightMax - tb.saplingHeightMin + 1);

		// Trunk: a leaning random walk whose drift changes every 4 blocks; the
		// XZ offset per height is kept for the trunk and the canopy.
		double[][] path = new double[trunkTarget + 1][2];
		double bx = 0, bz = 0, vx = 0, vz = 0;
		int completedTrunk = trunkTarget;
		int trunkBreaks = 0;
		for (int i = 0; i <= trunkTarget; i++) {
			if (i % 4 == 0) {
				double turn = rnd.nextDouble() * Math.PI * 2.0;
				double drift = (0.15 + rnd.nextDouble() * 0.20) * tb.treeBend;
				vx = vx * 0.45 + Math.cos(turn) * drift;
				vz = vz * 0.45 + Math.sin(turn) * drift;
			}
			// Keep the butt directly over the anchor; leaning starts above the base.
			if (i >= 2) { bx += vx; bz += vz; }
			path[i][0] = bx; path[i][1] = bz;
			int lx = (int) Math.floor(tx + bx + 0.5), lz = (int) Math.floor(tz + bz + 0.5);
			if (!wk.open(lx, ty + i, lz)) {
				// A blocked cell that is a wall without a block entity is marked
				// TRUNK_BREAK (up to treeBreakMax times); any other block ends the
				// trunk, or fails the tree if the trunk would be too short.
				if (trunkBreaks < tb.treeBreakMax
						&& !wk.planned.containsKey(BlockPos.m_121882_(lx, ty + i, lz))
						&& wk.wall(lx, ty + i, lz) && !ctx.state(lx, ty + i, lz).m_155947_()) {
					// Put straight into planned, bypassing place. Because it is not LEAF, the
					// trunk discs at that level cannot overwrite it.
					wk.planned.put(BlockPos.m_121882_(lx, ty + i, lz), StructureTree.TRUNK_BREAK);
					trunkBreaks++;
				} else if (i >= Math.max(4, tb.saplingHeightMin * 6 / 10)) {
					completedTrunk = i - 1; break;
				} else return null;
			}
		}
		// Trunk discs of saplingTrunkRadius following the recorded lean.
		double trunkR = tb.saplingTrunkRadius;
		for (int i = 0; i <= completedTrunk; i++) {
			double cx = tx + 0.5 + path[i][0], cz = tz + 0.5 + path[i][1];
			for (int x = (int) Math.floor(cx - trunkR - 1); x <= cx + trunkR + 1; x++)
			for (int z = (int) Math.floor(cz - trunkR - 1); z <= cz + trunkR + 1; z++) {
				if (Math.hypot(x + 0.5 - cx, z + 0.5 - cz) <= trunkR)
					wk.place(x, ty + i, z, StructureTree.TRUNK);
			}
		}

		// Roots: on a wall, drape roots down over the structure piece below;
		// otherwise send climbing roots toward a wall found nearby.
		boolean withWall = wk.wall(tx, ty - 1, tz);
		if (withWall) {
			// the piece under the anchor, else the nearest hit, else a small box
			BoundingBox piece = ctx.pieceAt(tx, ty - 1, tz);
			if (piece == null) piece = nearestPiece(ctx, tx, tz);
			if (piece == null) piece = new BoundingBox(tx - 5, ty - 6, tz - 5, tx + 5, ty, tz + 5);
			// The floor of 1 keeps len at least 27. Height is capped at 40, so len ranges over
			// 27..144; for example, a height of 10 gives 54.
			int height = Math.max(1, ty - ground);
			for (int i = 0; i < tb.saplingRoots; i++) {
				// Evenly spaced angles with up to ±0.25 rad of jitter.
				double ang = i * Math.PI * 2 / Math.max(1, tb.saplingRoots) + (rnd.nextDouble() - 0.5) * 0.5;
				int sx = (int) Math.round(tx + Math.cos(ang) * (trunkR + 0.6));
				int sz = (int) Math.round(tz + Math.sin(ang) * (trunkR + 0.6));
				int sy = ty;
				int len = 24 + Math.min(height, 40) * 3;
				// Signs alternate, so neighbouring roots wrap around the piece in opposite
				// directions.
				drapeRoot(wk, sx, sy, sz, piece, ang, len, i % 2 == 1 ? 1 : -1,
					tb.saplingRootStart, tb.saplingRootEnd, tb);
			}
		}
		if (!withWall) {
			// look 2..6 blocks out at a random angle, up to 2 above the base, for
			// a wall; if one is found, crawl a root from the trunk toward it.
			for (int i = 0; i < tb.treeClimbRoots; i++) {
				double ang = rnd.nextDouble() * Math.PI * 2;
				int sx = (int) Math.round(tx + Math.cos(ang) * (trunkR + 0.6));
				int sz = (int) Math.round(tz + Math.sin(ang) * (trunkR + 0.6));
				int[] target = null;
				// Nearest radius first and lowest Y first; the first wall found becomes the
				// target.
				for (int r = 2; r <= 6 && target == null; r++) {
					int tx2 = (int) Math.round(tx + Math.cos(ang) * r);
					int tz2 = (int) Math.round(tz + Math.sin(ang) * r);
					for (int y = ty; y <= ty + 2 && target == null; y++)
						if (wk.wall(tx2, y, tz2)) target = new int[]{tx2, y, tz2};
				}
				if (target != null) {
					List<int[]> path2 = new ArrayList<>();
					path2.add(new int[]{sx, ty, sz});
					StructureTree.Crawl c = new StructureTree.Crawl();
					c.steps = 20 + rnd.nextInt(30);
					c.sign = i % 2 == 0 ? 1 : -1; c.upW = 0.8;
					c.wrapW = 0.6; c.noise = 0.5;
					c.toward = target; c.towardW = 1.2;
					c.ground = true; c.spread = true;
					// The wander circles the target rather than the trunk.
					c.center = new double[]{target[0], target[2]};
					crawl(wk, sx, ty, sz, c, path2);
					queueTube(wk, path2, tb.saplingRootStart, tb.saplingRootEnd);
				}
			}
		}
		// open() rejects planned cells, so the tubes are baked only after every crawl. Baking
		// earlier would let one root's spheres block the next root's path. Baking here, before the
		// canopy, also keeps branches out of root cells.
		flushTubes(wk); // all root paths known → one bake pass

		// Canopy: four short branches from the upper trunk, each ending in a
		// leaf blob, plus a blob on top of the trunk.
		double treetopX = tx + 0.5 + path[completedTrunk][0];
		double treetopZ = tz + 0.5 + path[completedTrunk][1];
		int size = tb.saplingCrown;
		for (int i = 0; i < 4; i++) {
			// Branch bases sit at 55–90% of the trunk height and at least 2 above the base. The
			// index below is clamped to the recorded lean.
			int bi = ty + Math.max(2, (int) Math.round(completedTrunk * (0.55 + rnd.nextDouble() * 0.35)));
			double[] side = path[Math.max(0, Math.min(completedTrunk, bi - ty))];
			double bxa = tx + 0.5 + side[0], bya = bi + 0.5, bza = tz + 0.5 + side[1];
			double ang = i * Math.PI / 2 + rnd.nextDouble() * 0.8;
			double[] dir = norm(new double[]{Math.cos(ang), 0.35 + rnd.nextDouble() * 0.3, Math.sin(ang)});
			int blen = size - 1 + rnd.nextInt(2);
			for (int j = 0; j < blen; j++) {
				double nx = bxa + dir[0], ny = bya + dir[1], nz = bza + dir[2];
				int cellx = (int) Math.floor(nx), celly = (int) Math.floor(ny), cellz = (int) Math.floor(nz);
				// A branch ends at its first blocked cell. Its leaf blob is still placed at the
				// last point reached, on the trunk if no step succeeded.
				if (!wk.open(cellx, celly, cellz)) break;
				wk.place(cellx, celly, cellz, StructureTree.BRANCH);
				bxa = nx; bya = ny; bza = nz;
			}
			// small leaf blob at the branch tip
			leafBlob(wk, bxa, bya + 1, bza, size * 0.6, size * 0.45);
		}
		// top canopy cluster
		leafBlob(wk, treetopX, ty + completedTrunk + 1, treetopZ, size, size * 0.6);

		// height is the index of the top trunk level, not the count. For example, levels 0..7 give
		// 7.
		return wk.planned.isEmpty() ? null : pack(wk, "sapling", anchor, completedTrunk);
	}

	/** count of a material in a plan. */
	public static int count(Plan p, byte mat) {
		int n = 0; for (byte m : p.mat) if (m == mat) n++; return n;
	}

	static Long2ByteMap asMap(Plan p) {
		Long2ByteOpenHashMap m = new Long2ByteOpenHashMap(p.pos.length);
		for (int i = 0; i < p.pos.length; i++) m.put(p.pos[i], p.mat[i]);
		return m;
	}

}
