// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.chunk.RenderChunkRegion (plain host stand-in, not the real class).
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** The part of a level a chunk section is built from; reads go to the level. */
public class RenderChunkRegion implements BlockAndTintGetter {
    protected final Level level;

    public RenderChunkRegion(Level level) {
        this.level = level;
    }

    public Level level() { return level; }

    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return level.getFluidState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
