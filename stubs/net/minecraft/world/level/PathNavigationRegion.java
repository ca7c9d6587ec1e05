// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.PathNavigationRegion (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;

/** The part of a level a path search may look at; reads outside loaded chunks see air. */
public class PathNavigationRegion implements BlockGetter, CollisionGetter {
    private final Level level;
    private final BlockPos from;
    private final BlockPos to;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.from = from;
        this.to = to;
    }

    private boolean loaded(BlockPos pos) { return level.hasChunkAt(pos); }

    @Override public BlockState getBlockState(BlockPos pos) { return loaded(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState(); }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return loaded(pos) ? level.getBlockEntity(pos) : null; }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public WorldBorder getWorldBorder() { return level.getWorldBorder(); }
}
