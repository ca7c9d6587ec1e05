package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.block.TreeFernTrunkBlock;
import com.veltera.overgrownvegetation.corruption.NetherSurface;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Tree-family spawn: the highest surface under a world's canopy (leaves / log / trunk),
 * so a spawn never lands on a tree top. Nether columns defer to {@link NetherSurface}.
 * Unloaded chunks answer "no column" without synchronous generation.
 */
public final class TreeCanopyGroundFinder {
    /** farthest a spawn searches downward from the motion-blocker before giving up. */
    private static final int MAX_DIG = 48;

    @Nullable
    public static BlockPos findSpawnSurface(ServerLevel level, int blockX, int blockZ) {
        // An unloaded column answers "no surface" exactly as an impossible one does.
        if (!LoadedChunks.loaded(level, blockX >> 4, blockZ >> 4)) return null;
        // Nether columns skip the heightmap dig below, because a heightmap there would stop on the
        // roof.
        if (NetherSurface.applies(level)) return NetherSurface.standNear(
                level, blockX, blockZ, NetherSurface.referenceY(level, blockX, blockZ));
        int startY = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(blockX, startY, blockZ);
        // The dig stops one block above the build floor, so cursor.below() always reads a block
        // inside the world.
        int minY = level.getMinBuildHeight() + 1;
        // Dig downward to the surface proper. The no-leaves height still stops on tree
        // columns (the top of the trunk); continue past it until a solid, non-tree block.
        for (int steps = 0; steps < MAX_DIG; steps++) {
            // Tests the block under the cursor, so the returned position is the space standing on
            // that ground, not the ground itself.
            BlockState below = level.getBlockState(cursor.below());
            if (below.isSolid() && !isTreePart(below)) {
                return cursor.immutable();
            }
            cursor.move(Direction.DOWN);
            // Reaching the floor without finding ground means there is no surface, which is the
            // same answer as running out of MAX_DIG steps.
            if (cursor.getY() <= minY) return null;
        }
        return null;
    }

    /**
     * {@link #findSpawnSurface}, but avoiding water: if the column's surface holds fluid,
     * a short walk toward the given center looks for a dry surface. Falls back to the
     * original surface (or null when the column offers no surface at all).
     */
    @Nullable
    public static BlockPos findDrySurfaceToward(ServerLevel level, int blockX, int blockZ,
                                                double centerX, double centerZ, int maxWalk) {
        BlockPos surface = findSpawnSurface(level, blockX, blockZ);
        // A column with no surface, or a dry one, is returned unchanged, and no walk happens.
        if (surface == null || level.getFluidState(surface).isEmpty()) return surface;
        // Walk toward the center one block at a time, taking the first dry surface.
        double vx = (centerX - (blockX + 0.5D));
        double vz = (centerZ - (blockZ + 0.5D));
        double length = Math.sqrt(vx * vx + vz * vz);
        // The column already sits on the center, so there is no direction to walk in.
        if (length < 1.0E-3D) return surface;
        vx /= length;
        vz /= length;
        // The walk never passes the center. For example, a distance of 5.7 with maxWalk 8 gives 5
        // steps.
        int steps = Math.min(maxWalk, (int) Math.floor(length));
        for (int step = 1; step <= steps; step++) {
            // Each step samples the block that holds the point step blocks along the unit
            // direction from the column's middle. Unloaded or impossible samples come back null
            // and are skipped.
            BlockPos candidate = findSpawnSurface(level,
                    (int) Math.floor(blockX + 0.5D + vx * step),
                    (int) Math.floor(blockZ + 0.5D + vz * step));
            if (candidate != null && level.getFluidState(candidate).isEmpty()) return candidate;
        }
        return surface;
    }

    public static boolean isTreePart(BlockState state) {
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) return true;
        Block block = state.getBlock();
        return block == ModBlocks.OVERGROWN_LOG.get() || block == ModBlocks.GIANT_OVERGROWN_LOG.get()
                || block == ModBlocks.GIANT_OVERGROWN_CAMBIUM.get()
                || block == ModBlocks.ROOT_ARCH_LOG.get()
                || block instanceof OvergrownLeavesBlock || block instanceof TreeFernTrunkBlock;
    }

    private TreeCanopyGroundFinder() {}
}
