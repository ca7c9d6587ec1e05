// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiType (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

/** A point-of-interest type: the block states that make one, and how many may claim it. */
public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
    public boolean is(BlockState state) { return matchingStates.contains(state); }
}
