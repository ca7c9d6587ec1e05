// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.lighting.LevelLightEngine (plain host stand-in, not the real class).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** The light engine: the stand-in reads light from the blocks directly, so checks have nothing to redo. */
public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {}
    public void m_7174_(BlockPos pos) { checkBlock(pos); }
}
