/*
 * Holds the outcome of one room scan: the status, the visited air cells as packed positions, up to
 * MAX_GAPS gap cells, the first escape cell, the built and boundary counts, and the bounding box.
 */
package com.veltera.overgrownvegetation.survival.room;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;

/** スキャン結果。 */
public record RoomScan(Status status, BlockPos start, LongSet cells,
		LongList gaps, long escape, int built, int boundary,
		int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

	public enum Status {
		ROOM("閉じた部屋"),
		OPEN("外へ抜ける"),
		TOO_BIG("大きすぎる"),
		NATURAL("自然の空洞"),
		UNLOADED("読み込まれていない所に当たった"),
		SOLID("ブロックの中");

		public final String label;

		Status(String label) {
			this.label = label;
		}
	}

	/** 探索を行わずに返す結果（セルなし）。 */
	static RoomScan simple(Status status, BlockPos pocket) {
		int px = pocket.m_123341_(), py = pocket.m_123342_(), pz = pocket.m_123343_();
		// Long.MIN_VALUE matches the no-escape sentinel used by RoomFinder, and the box collapses
		// to the start position.
		return new RoomScan(status, pocket, new LongOpenHashSet(), new LongArrayList(), Long.MIN_VALUE, 0, 0,
				px, py, pz, px, py, pz);
	}

	public boolean isRoom() {
		return status == Status.ROOM;
	}

	/** 部屋の体積（空気セル数）。 */
	public int volume() {
		return cells.size();
	}

	/** 部屋の同一性を表すキー（Y、次に Z、次に X が最小のセル）。部屋でなければ Long.MIN_VALUE。 */
	public long id() {
		if (!isRoom()) return Long.MIN_VALUE;
		long best = Long.MIN_VALUE;
		int bestY = Integer.MAX_VALUE, bestZ = Integer.MAX_VALUE, bestX = Integer.MAX_VALUE;
		for (var it = cells.iterator(); it.hasNext();) {
			long k = it.nextLong();
			int y = BlockPos.m_122008_(k), z = BlockPos.m_122015_(k), x = BlockPos.m_121983_(k);
			// Picks the lexicographic minimum by Y, then Z, then X, so the key does not depend on
			// hash iteration order or on the scan's start. For example, cells at (x5,y2,z1) and
			// (x3,y2,z4) share Y, and the lower Z wins. Each call walks every cell.
			if (y < bestY || (y == bestY && (z < bestZ || (z == bestZ && x < bestX)))) {
				bestY = y;
				bestZ = z;
				bestX = x;
				best = k;
			}
		}
		return best;
	}
}
