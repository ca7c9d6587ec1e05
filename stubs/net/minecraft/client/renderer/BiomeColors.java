// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.BiomeColors (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;

public class BiomeColors {
    /** The water colour of the biome at a position; -1 (untinted) where the getter knows no biomes. */
    public static int m_108811_(BlockAndTintGetter level, BlockPos pos) {
        if (level instanceof RenderChunkRegion region) level = region.level();
        if (level instanceof LevelReader reader) return reader.getBiome(pos).value().getWaterColor();
        return -1;
    }
}
