package com.veltera.overgrownvegetation.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/**
 * The blocks a giant tree plan reads: a level, or a {@link TreeTerrainSnapshot} of one that a
 * worker thread can read while the level goes on.
 */
public interface TreeTerrain extends BlockGetter {

    /** Whether the chunk holding {@code pos} can be read. */
    boolean isLoaded(BlockPos pos);
}
