/*
 * Finds the enclosed air region around a position by a breadth-first flood fill over the cell
 * bytes that World supplies. start picks the seed cell, and scan grows from that seed through the
 * six face neighbours, stopping at faces that AirCells.blocks reports as closed. Cells with bit 3
 * set, or with open sky above them, count as outside, and reaching one marks the region OPEN. The
 * search gives up early on an unloaded cell, or when the region grows past the spec's cell count
 * or span. Each outcome is packed into a RoomScan.
 */
package com.veltera.overgrownvegetation.survival.room;

import com.veltera.overgrownvegetation.data.RoomSpec;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;

/**
 * 部屋探索の flood fill。スキャン開始点の選択と、開始点からの空気セル探索を行う。
 * {@link World} はワールドからの読み口。
 */
public final class RoomFinder {

	/** 部屋探索が使う最小のワールド読み口。
	 *  {@code cell} はセル byte（下位3bit = 種類、7 は固体）、読み込まれていなければ -1。
	 *  {@code openSky} はその位置から空が見通せるなら true。 */
	public interface World {
		byte cell(int gx, int gy, int gz);

		boolean openSky(int gx, int gy, int gz);
	}

	/** 6方向（X+ X- Y+ Y- Z+ Z-）。 */
	private static final int[] DX = {1, -1, 0, 0, 0, 0};
	private static final int[] DY = {0, 0, 1, -1, 0, 0};
	private static final int[] DZ = {0, 0, 0, 0, 1, -1};
	/**
	 * Maps each direction index to its axis (0 for X, 1 for Y, 2 for Z), so AirCells.blocks can
	 * close a cell along one axis only.
	 */
	private static final int[] AXIS = {0, 0, 1, 1, 2, 2};

	/** 記録する隙間座標の上限。 */
	public static final int MAX_GAPS = 32;

	/** 外へ抜けた後、さらに探索するセル数の上限。 */
	public static final int AFTER_ESCAPE = 64;

	private RoomFinder() {}

	/** 探索の開始セルを選ぶ。種類 0 ならそのまま、そうでなければ真上の非固体セルを優先する。未読み込みなら null。 */
	public static BlockPos start(World w, BlockPos pocket) {
		byte c = w.cell(pocket.m_123341_(), pocket.m_123342_(), pocket.m_123343_());
		if (c == -1) return null;
		if ((c & 7) == 0) return pocket;
		BlockPos up = pocket.m_7494_();
		byte uc = w.cell(up.m_123341_(), up.m_123342_(), up.m_123343_());
		if (uc != -1 && (uc & 7) != 7) return up;
		// This is reached when the pocket is not kind 0 and the cell above is unloaded or solid. A
		// solid pocket then yields null, and any other kind falls back to the pocket itself. For
		// example, a pocket of kind 3 under a kind-7 cell returns the pocket.
		return (c & 7) == 7 ? null : pocket;
	}

	/** {@code allowEscape} が false なら、外へ抜けた後の探索は換気元が見つかっていない間だけ {@link #AFTER_ESCAPE} セルまで続ける。 */
	public static RoomScan scan(World w, BlockPos pocket, RoomSpec spec, boolean allowEscape) {
		int gx = pocket.m_123341_(), gy = pocket.m_123342_(), gz = pocket.m_123343_();
		byte pc = w.cell(gx, gy, gz);
		if (pc == -1) return RoomScan.simple(RoomScan.Status.UNLOADED, pocket);
		if ((pc & 7) == 7) return RoomScan.simple(RoomScan.Status.SOLID, pocket);
		// bit3 が立つセル、または空が見えるセルは外とみなす。
		if ((pc & 8) == 0 && !w.openSky(gx, gy, gz)) {
			LongOpenHashSet air = new LongOpenHashSet(256);
			LongOpenHashSet outside = new LongOpenHashSet();
			LongLinkedOpenHashSet boundariesSet = new LongLinkedOpenHashSet();
			LongArrayFIFOQueue q = new LongArrayFIFOQueue();
			long start = BlockPos.m_121882_(gx, gy, gz);
			air.add(start);
			q.enqueue(start);
			int minX = gx, maxX = gx, minY = gy, maxY = gy, minZ = gz, maxZ = gz;
			// A cell counts toward built when bit 5 is set and bit 4 is clear; the same test
			// appears at the wall and air branches below.
			int built = (pc & 0x20) != 0 && (pc & 0x10) == 0 ? 1 : 0;
			int boundaryCount = 0;
			long escape = Long.MIN_VALUE;
			RoomScan.Status shortStatus = null;
			boolean boundaryHit = false;
			int afterEscape = 0;
			search:
			while (!q.isEmpty() && (!boundaryHit || allowEscape || (built <= 0 && ++afterEscape <= AFTER_ESCAPE))) {
				long at = q.dequeueLong();
				int cx = BlockPos.m_121983_(at), cy = BlockPos.m_122008_(at), cz = BlockPos.m_122015_(at);
				byte cc = w.cell(cx, cy, cz);
				for (int d = 0; d < 6; d++) {
					int nx = cx + DX[d], ny = cy + DY[d], nz = cz + DZ[d];
					long k = BlockPos.m_121882_(nx, ny, nz);
					// Skipping neighbours already classified keeps each neighbour from being added
					// or enqueued twice.
					if (air.contains(k) || outside.contains(k)) continue;
					int ax = AXIS[d];
					// The current cell can itself close this axis, so it counts as a wall face
					// without the neighbour being read.
					if (AirCells.blocks(cc, ax)) {
						boundaryCount++;
						continue;
					}
					byte nc = w.cell(nx, ny, nz);
					// An unloaded neighbour aborts the whole search. It reports UNLOADED only if
					// no escape was found; after an escape the result stays OPEN.
					if (nc == -1) { if (!boundaryHit) shortStatus = RoomScan.Status.UNLOADED; break search; }
					if ((nc & 8) == 0 && AirCells.blocks(nc, ax)) {
						boundaryCount++;
						if ((nc & 0x20) != 0 && (nc & 0x10) == 0) built++;
						continue;
					}
					if ((nc & 8) == 0 && !w.openSky(nx, ny, nz)) {
						air.add(k);
						if ((nc & 0x20) != 0 && (nc & 0x10) == 0) built++;
						if (nx < minX) minX = nx;
						if (nx > maxX) maxX = nx;
						if (ny < minY) minY = ny;
						if (ny > maxY) maxY = ny;
						if (nz < minZ) minZ = nz;
						if (nz > maxZ) maxZ = nz;
						// The check runs after the bounds grow, so a span check against maxSpan 16
						// trips once the cells cover 17 positions along any axis.
						if (air.size() > spec.maxCells() || maxX - minX >= spec.maxSpan()
								|| maxY - minY >= spec.maxSpan() || maxZ - minZ >= spec.maxSpan()) {
							// Once an escape has been seen, size overflow still ends the search,
							// but the status remains OPEN.
							if (!boundaryHit) shortStatus = RoomScan.Status.TOO_BIG;
							break search;
						}
						q.enqueue(k);
					} else {
						// Only the first outside neighbour becomes escape. The gap list stores the
						// air cell touching the outside, in first-seen order and deduplicated, up
						// to MAX_GAPS entries.
						if (escape == Long.MIN_VALUE) escape = k;
						if (boundariesSet.size() < MAX_GAPS) boundariesSet.add(at);
						boundaryHit = true;
						outside.add(k);
					}
				}
			}
			// Early exits still return the partial cells, gaps, counts and bounds gathered so far.
			if (shortStatus != null)
				return new RoomScan(shortStatus, pocket, air, new LongArrayList(boundariesSet),
						escape, built, boundaryCount, minX, minY, minZ, maxX, maxY, maxZ);
			// With no escape, a region without any built cell is NATURAL only when the spec
			// requires a built wall.
			return new RoomScan(boundaryHit ? RoomScan.Status.OPEN
					: (spec.requireBuiltWall() && built == 0) ? RoomScan.Status.NATURAL : RoomScan.Status.ROOM,
					pocket, air, new LongArrayList(boundariesSet), escape, built, boundaryCount, minX, minY, minZ, maxX, maxY, maxZ);
		}
		// The start cell itself is outside, so no search is done.
		return RoomScan.simple(RoomScan.Status.OPEN, pocket);
	}
}
