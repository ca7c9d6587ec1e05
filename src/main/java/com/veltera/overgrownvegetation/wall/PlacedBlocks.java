/*
 * Records, per dimension, the packed positions of blocks placed by players, so that walls only
 * chew player-built blocks. Player place events add positions, and break events remove them. mark
 * keeps insertion order in a linked set and evicts the oldest entries beyond placedMemory.
 * Everything is held in memory and cleared when the server has stopped.
 */
package com.veltera.overgrownvegetation.wall;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家放置过的方块记录。朽蚀之墙只吃此集合内的方块（见 {@link WallCells#isChewable}）。
 * <p>
 * 按维度键持表，每表至多 {@link WallTuning#placedMemory} 条，超出时淘汰最早标记的；
 * 方块被破坏时移出。只存于内存，关服时清空。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlacedBlocks {

	private static final Map<ResourceKey<Level>, LongLinkedOpenHashSet> PLACED = new HashMap<>();

	private PlacedBlocks() {
	}

	@SubscribeEvent
	public static void onPlace(BlockEvent.EntityPlaceEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Blocks placed by non-player entities are not recorded.
		if (!(event.getEntity() instanceof Player)) return;
		mark(level, event.getPos());
	}

	@SubscribeEvent
	public static void onBreak(BlockEvent.BreakEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		LongLinkedOpenHashSet set = PLACED.get(level.m_46472_());
		// Any break removes the entry, whoever breaks it.
		if (set != null) set.remove(event.getPos().m_121878_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		PLACED.clear();
	}

	public static void mark(ServerLevel level, BlockPos pos) {
		LongLinkedOpenHashSet set = PLACED.computeIfAbsent(level.m_46472_(),
				k -> new LongLinkedOpenHashSet());
		// Re-marking a position refreshes its age. With a limit of 3, marking A, B, C, A, D evicts
		// B and leaves C, A, D.
		set.addAndMoveToLast(pos.m_121878_());
		// 超出上限时淘汰最早标记的。
		while (set.size() > WallTuning.placedMemory) set.removeFirstLong();
	}

	/**
	 * pos must be packed the same way as mark packs positions.
	 */
	public static boolean isPlaced(ServerLevel level, long pos) {
		LongLinkedOpenHashSet set = PLACED.get(level.m_46472_());
		return set != null && set.contains(pos);
	}
}
