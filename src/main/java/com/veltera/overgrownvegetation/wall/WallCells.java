/*
 * Sorts each cell a wall might enter into pass, chew, wall or sky. kindOf judges the block state
 * alone. The classify overloads then turn any non-WALL cell above its column's roof into SKY,
 * using either the wall's own isSky or roofY with an optional per-column cache. A cell is chewable
 * only when it is player-placed according to PlacedBlocks and has non-negative hardness.
 */
package com.veltera.overgrownvegetation.wall;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 墙推进时的方块分级。只有 {@link Kind#CHEW} 会被吃掉；可吃的方块必须是
 * 玩家放置（{@link PlacedBlocks#isPlaced}）且可破坏的实心方块。
 */
public final class WallCells {

	public enum Kind {
		/** 空气、方块实体、光源或无碰撞的方块：可穿过。 */
		PASS,
		/** 玩家放置的可破坏实心方块：可吃。 */
		CHEW,
		/** 阻挡：特定流体或其余实心方块。 */
		WALL,
		/** 非 WALL 且位于屋顶之上的格。 */
		SKY
	}

	private WallCells() {
	}

	/** 分级；天空判定交给墙自身的 {@link CreepingWall#isSky}。 */
	public static Kind classify(ServerLevel level, BlockPos pos, CreepingWall wall) {
		// WALL is returned before the sky check, so blocking cells above the roof stay WALL.
		Kind k = kindOf(level, pos, level.m_8055_(pos));
		if (k == Kind.WALL) return Kind.WALL;
		return wall.isSky(pos) ? Kind.SKY : k;
	}

	/** 分级；逐格采样屋顶高度。 */
	public static Kind classify(ServerLevel level, BlockPos pos) {
		// The cast selects the cache overload, since a bare null would match both three-argument
		// versions.
		return classify(level, pos, (Long2IntOpenHashMap) null);
	}

	/**
	 * 同上，可传入按列（键为 {@code x << 32 | z}）缓存屋顶高度的表；表缺行时采样并写入。
	 */
	public static Kind classify(ServerLevel level, BlockPos pos,
			@Nullable Long2IntOpenHashMap skyY) {
		Kind k = kindOf(level, pos, level.m_8055_(pos));
		if (k == Kind.WALL) return Kind.WALL;
		int ry;
		if (skyY == null) {
			ry = roofY(level, pos.m_123341_(), pos.m_123343_());
		} else {
			// x fills the high 32 bits and z is masked into the low 32, so a negative z does not
			// sign-extend over x, e.g. x = 1, z = -1 gives 0x00000001FFFFFFFF.
			long col = ((long) pos.m_123341_() << 32) | (pos.m_123343_() & 0xFFFFFFFFL);
			// containsKey is checked because get returns 0 for a missing column, which is also a
			// valid roof height.
			if (skyY.containsKey(col)) {
				ry = skyY.get(col);
			} else {
				ry = roofY(level, pos.m_123341_(), pos.m_123343_());
				skyY.put(col, ry);
			}
		}
		// Only cells strictly above the roof become SKY; a cell at roof height keeps its kind.
		return pos.m_123342_() > ry ? Kind.SKY : k;
	}

	static Kind kindOf(ServerLevel level, BlockPos pos, BlockState s) {
		if (s.m_60795_()) return Kind.PASS;
		// The tagged fluid blocks whatever the block is, before the solidity test.
		if (s.m_60819_().m_205070_(FluidTags.f_13132_)) return Kind.WALL;
		// 非方块实体、非光源的实心方块：可吃或阻挡。
		if (!s.m_155947_() && !isLight(s)
				&& !s.m_60812_(level, pos).m_83281_()) {
			return isChewable(level, pos, s) ? Kind.CHEW : Kind.WALL;
		}
		return Kind.PASS;
	}

	/** 可破坏（硬度非负）且由玩家放置的方块。 */
	static boolean isChewable(ServerLevel level, BlockPos pos, BlockState s) {
		// Negative hardness means unbreakable, so such blocks become WALL even when a player
		// placed them.
		return s.m_60800_(level, pos) >= 0.0F && PlacedBlocks.isPlaced(level, pos.m_121878_());
	}

	/**
	 * 会发光的方块，但排除：特定流体、{@link ModTags#CAVE_ROCK}、{@link ModTags#CORRUPTED}、
	 * 方块实体、两种特定原版方块、{@link #isNaturalGlow} 以及按碰撞形状判定的整格方块。
	 */
	public static boolean isLight(BlockState s) {
		// The collision shape is taken from an empty getter at the origin, so this test depends on
		// the state alone and not on the world.
		return s.m_60791_() > 0
				&& !s.m_60819_().m_205070_(FluidTags.f_13132_)
				&& !s.m_204336_(ModTags.CAVE_ROCK) && !s.m_204336_(ModTags.CORRUPTED)
				&& !s.m_155947_() && !s.m_60713_(Blocks.f_50450_)
				&& !isNaturalGlow(s) && !s.m_60713_(Blocks.f_50724_)
				&& !Block.m_49916_(s.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_));
	}

	/** 自然发光的方块：若干原版方块与标签，以及本模组的所有方块。 */
	static boolean isNaturalGlow(BlockState s) {
		return s.m_204336_(BlockTags.f_144275_)
				|| s.m_60713_(Blocks.f_152475_)
				|| s.m_60713_(Blocks.f_50567_)
				|| s.m_60713_(Blocks.f_152495_)
				|| s.m_60713_(Blocks.f_152494_)
				|| s.m_60713_(Blocks.f_152493_)
				|| s.m_60713_(Blocks.f_152492_)
				|| s.m_60713_(Blocks.f_50072_)
				|| s.m_60713_(Blocks.f_152500_)
				|| s.m_204336_(BlockTags.f_278411_)
				|| s.m_204336_(BlockTags.f_13041_)
				|| s.m_204336_(BlockTags.f_13104_)
				|| s.m_60734_().m_7705_()
						.startsWith("block.overgrown_vegetation.");
	}

	/**
	 * 该列的屋顶高度：从 MOTION_BLOCKING 高度图往下找第一个阻挡移动、不属于排除标签且
	 * 不是树体的方块；找不到时返回最低建筑高度的下一格。
	 */
	static int roofY(ServerLevel level, int x, int z) {
		int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// The scan goes downward to the minimum build height, and the fallback below it makes
		// every cell in the column count as above the roof.
		for (int y = top; y >= level.m_141937_(); y--) {
			BlockState s = level.m_8055_(pos.m_122178_(x, y, z));
			if (!s.m_60795_() && (s.m_60819_().m_76178_() || s.m_280555_()) && s.m_280555_()
					&& !s.m_204336_(BlockTags.f_13035_) && !TreeCanopyGroundFinder.isTreePart(s)) {
				return y;
			}
		}
		return level.m_141937_() - 1;
	}
}
