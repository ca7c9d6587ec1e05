// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LightChunk (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunk extends BlockGetter {
}
