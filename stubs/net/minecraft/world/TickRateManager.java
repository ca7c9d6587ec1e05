// Stand-in for Minecraft 1.21's net.minecraft.world.TickRateManager (plain host stand-in, not the real class).
package net.minecraft.world;

/** Whether the level's game logic runs. The stand-in has no tick freezing, so it always does. */
public class TickRateManager {
    public boolean runsNormally() { return true; }
}
