package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Terrain tests for where a Voramnes can stand: an open, fluid-free cell with
 * {@link #SOLID_DEPTH} blocks of ground beneath it, where ground is a full, breakable
 * (hardness at most {@link #MAX_HARDNESS}) block that isn't fluid or part of a tree.
 */
public final class VoramnesTerrain {
    private VoramnesTerrain() {}

    /** Solid blocks required under every cell the Voramnes uses. */
    public static final int SOLID_DEPTH = 3;

    public static boolean isGround(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Unbreakable blocks such as bedrock report hardness -1, and the upper bound of 5 also
        // rules out harder blocks such as obsidian (50).
        return !s.isAir() && s.getFluidState().isEmpty() && !TreeCanopyGroundFinder.isTreePart(s)
                && level.getBlockState(pos).getDestroySpeed(level, pos) >= 0   // not unbreakable
                && level.getBlockState(pos).getDestroySpeed(level, pos) <= MAX_HARDNESS // not too hard
                && s.isCollisionShapeFullBlock(level, pos);
    }

    /** Hardest block that still counts as ground. */
    public static final float MAX_HARDNESS = 5.0f;

    /** An open cell: no fluid and no collision shape. */
    public static boolean isPassable(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Only the collision shape matters, so non-solid plants count as open while any fluid does
        // not.
        return s.getFluidState().isEmpty()
                && s.getCollisionShape(level, pos).isEmpty();
    }

    /** A cell the Voramnes can stand in: the feet cell is open and ground sits
     *  {@link #SOLID_DEPTH} deep beneath it. */
    public static boolean isValidSurface(BlockGetter level, BlockPos feet) {
        if (!isPassable(level, feet)) return false;
        BlockPos.MutableBlockPos p = feet.mutable();
        // Checks the three cells at feet-1, feet-2 and feet-3; any non-ground cell fails.
        for (int d = 1; d <= SOLID_DEPTH; d++) {
            p.setY(feet.getY() - d);
            if (!isGround(level, p)) return false;
        }
        return true;
    }

    /**
     * Nearest valid surface Y at this XZ, checking alternately up to {@code upRange} above
     * and {@code downRange} below {@code standY}; null if there is none.
     */
    @Nullable
    public static Integer surfaceAt(BlockGetter level, int x, int z, int standY, int upRange, int downRange) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, standY, z);
        // Probe order for up 2, down 3 and standY 64: 64, 65, 63, 66, 62, 61. dy 0 is tested once,
        // and at equal distance up wins.
        int range = Math.max(upRange, downRange);
        for (int dy = 0; dy <= range; dy++) {
            if (dy <= upRange) {
                p.setY(standY + dy);
                if (isValidSurface(level, p)) return standY + dy;
            }
            if (dy > 0 && dy <= downRange) {
                p.setY(standY - dy);
                if (isValidSurface(level, p)) return standY - dy;
            }
        }
        return null;
    }

    /** Whether {@code height} cells from the feet up are free of fluid and solid blocks; leaves
     *  don't block. */
    public static boolean hasHeadroom(BlockGetter level, BlockPos feet, int height) {
        BlockPos.MutableBlockPos p = feet.mutable();
        // Covers feet through feet + height - 1; a height of 0 or less always passes.
        for (int i = 0; i < height; i++) {
            p.setY(feet.getY() + i);
            BlockState state = level.getBlockState(p);
            if (!state.getFluidState().isEmpty()) return false;
            if (!state.getCollisionShape(level, p).isEmpty() && !isLeaves(state)) return false;
        }
        return true;
    }

    /**
     * Vanilla leaves, or the mod's overgrown leaves (tree parts that aren't logs).
     */
    private static boolean isLeaves(BlockState state) {
        if (state.is(BlockTags.LEAVES)) return true;
        // A tree part that is not a log must also be one of the two overgrown leaf blocks to pass
        // as leaves.
        return TreeCanopyGroundFinder.isTreePart(state) && !state.is(BlockTags.LOGS)
                && (state.getBlock() == ModBlocks.OVERGROWN_LEAVES.get()
                        || state.getBlock() == ModBlocks.OVERGROWN_SWAMP_LEAVES.get());
    }

    /** Shovel-mineable blocks count as soil. */
    public static boolean isSoil(BlockState state) {
        return state.is(BlockTags.MINEABLE_WITH_SHOVEL);
    }

}
