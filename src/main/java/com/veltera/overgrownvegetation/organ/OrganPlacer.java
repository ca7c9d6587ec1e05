package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corruption.LeyVeinField;
import com.veltera.overgrownvegetation.corruption.LeyVeinPlacer;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places organ anchors on their sites and builds organs into the world.
 *
 * {@code OrganField} decides which chunks are sites; this only fills one in.
 */
public final class OrganPlacer {
    /** How far below the ground height the anchor sits. */
    private static final int NODE_DEPTH = 1;

    private OrganPlacer() {}

    /** Plants an organ anchor if this chunk is a site. Null if not, or if organs are disabled. */
    @Nullable
    public static BlockPos maybeGrow(ServerLevel level, ChunkPos chunk) {
        OrganTable table = DesignData.organs();
        if (!table.enabled()) return null;
        OrganTable.SporeGland gland = table.sporeGland();
        // cellSizeChunks must be positive, or OrganField's floorDiv throws.
        if (!OrganField.isSite(level.getSeed(), chunk.x, chunk.z, gland.cellSizeChunks())) return null;
        // Sites always grow a spore gland.
        return plant(level, chunk, OrganKind.SPORE_GLAND);
    }

    /**
     * Places the anchor block on the first vein ground found in {@code chunk}.
     * Returns the anchor position, or null if the chunk is not loaded or has no vein ground.
     */
    @Nullable
    public static BlockPos plant(ServerLevel level, ChunkPos chunk, OrganKind kind) {
        // Unloaded chunks return null rather than being loaded.
        if (!level.hasChunk(chunk.x, chunk.z)) return null;

        BlockPos footing = findVeinGround(level, chunk);
        if (footing == null) return null;
        BlockPos anchor = footing;

        // UPDATE_CLIENTS sends the block to clients without neighbour updates.
        level.setBlock(anchor, ModBlocks.ORGAN_NODE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        return anchor;
    }

    /** The first vein column with ground in the chunk's inner 12x12 area, one block below the ground height. */
    @Nullable
    private static BlockPos findVeinGround(ServerLevel level, ChunkPos chunk) {
        // Offsets 2..13 keep the anchor at least two blocks off the chunk edges. Scanning x-outer,
        // z-inner decides which vein column wins.
        for (int ox = 2; ox < 14; ox++) {
            for (int oz = 2; oz < 14; oz++) {
                int x = chunk.getMinBlockX() + ox;
                int z = chunk.getMinBlockZ() + oz;
                if (!LeyVeinField.isVeinAt(level.getSeed(), x, z)) continue;
                int gy = LeyVeinPlacer.groundHeight(level, x, z);
                // MIN_VALUE from groundHeight marks a column with no ground.
                if (gy == Integer.MIN_VALUE) continue;
                return new BlockPos(x, gy - 1, z);
            }
        }
        return null;
    }

    /**
     * Clears the ground around an anchor, then builds the organ's shape from it.
     */
    public static void grow(ServerLevel level, BlockPos anchor, OrganKind kind) {
        // The clearing runs first so tagged blocks become air that canReplace then accepts for
        // shape cells.
        OrganClearing.clear(level, anchor, clearingRadius(kind));
        for (OrganCell cell : OrganShape.build(kind, level.getSeed(), anchor.getX(), anchor.getY(), anchor.getZ())) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(
                    anchor.getX() + cell.x(), anchor.getY() + cell.y(), anchor.getZ() + cell.z());
            // The anchor block itself is left alone.
            if (at.equals(anchor)) continue;
            // Cells outside the build height are dropped. Chunk loading is not checked here.
            if (!level.isInWorldBounds(at)) continue;
            // Only air, corrupted blocks and replaceable blocks are overwritten.
            if (!canReplace(level.getBlockState(at))) continue;
            level.setBlock(at, blockFor(cell.part()), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * The radius cleared around the anchor before the organ is built.
     */
    public static int clearingRadius(OrganKind kind) {
        // Only the spore gland is placed here; the takeover organs clear through OrganClearing.radius.
        return switch (kind) {
            case SPORE_GLAND -> DesignData.organs().sporeGland().clearingRadius();
            default -> throw new IllegalArgumentException("not placed by OrganPlacer: " + kind);
        };
    }

    private static BlockState blockFor(OrganCell.Part part) {
        return switch (part) {
            case VINE -> ModBlocks.ORGAN_VINE.get().defaultBlockState();
            case OVERGROWN -> ModBlocks.OVERGROWN_BLOCK.get().defaultBlockState();
            case GLAND -> ModBlocks.SPORE_GLAND.get().defaultBlockState();
        };
    }

    private static boolean canReplace(BlockState state) {
        // Blocks that are neither air, corrupted, nor replaceable keep their place and leave a gap
        // in the shape.
        return state.isAir()
                || state.is(ModTags.CORRUPTED)
                || state.canBeReplaced();
    }
}
