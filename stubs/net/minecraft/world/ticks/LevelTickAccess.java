// Stand-in for Minecraft 1.20.1's net.minecraft.world.ticks.LevelTickAccess (plain host stand-in, not the real class).
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** The ticks a level has scheduled for one kind of thing (blocks or fluids). */
public interface LevelTickAccess<T> {
    /** Whether a tick for this thing at this position is waiting. */
    boolean hasScheduledTick(BlockPos pos, T type);
}
