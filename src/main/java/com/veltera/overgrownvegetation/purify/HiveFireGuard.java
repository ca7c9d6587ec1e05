/*
 * Decides fire protection: true only in the overworld when PhaseData reports a hive node within
 * RADIUS blocks horizontally of the position.
 */
package com.veltera.overgrownvegetation.purify;

import com.veltera.overgrownvegetation.phase.PhaseData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * 巣ノードの周囲を火から守るかを判定する共通ルール。
 *
 * <p>オーバーワールドで、{@link PhaseData#hasHiveNodeWithinHorizontal} により
 * 水平距離 {@link #RADIUS} 以内に巣ノードがあれば保護する。垂直距離は見ない。
 */
public final class HiveFireGuard {
	/** 巣ノードから保護が届く水平半径（ブロック）。 */
	public static final double RADIUS = 512.0D;

	/** 指定地点が巣ノードの保護範囲内なら true。 */
	public static boolean protects(ServerLevel level, BlockPos pos) {
		// The dimension is tested first, so PhaseData is never read for other dimensions.
		return level.dimension() == Level.OVERWORLD
				&& PhaseData.get(level).hasHiveNodeWithinHorizontal(pos, RADIUS);
	}

	private HiveFireGuard() {
	}
}
