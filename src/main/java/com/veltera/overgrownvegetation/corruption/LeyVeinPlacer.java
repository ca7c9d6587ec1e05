package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Places ley vein blocks in a chunk: for every column {@link LeyVeinField} marks as vein, finds
 * the first replaceable block below the OCEAN_FLOOR height and replaces up to the configured
 * depth of replaceable blocks from there down.
 */
public final class LeyVeinPlacer {
    /** How far below the heightmap the ground search goes before giving up. */
    private static final int MAX_DESCENT = 48;

    private LeyVeinPlacer() {
    }

    /** Places the veins in the chunk at {@code pos}; returns the number of blocks set. */
    public static int place(ServerLevel level, ChunkPos pos) {
        ClimaxTable.LeyVein config = DesignData.climax().leyVein();
        if (config.width() <= 0) {
            return 0;
        }
        LevelChunk chunk = level.getChunk(pos.x, pos.z);
        BlockState leyVein = ModBlocks.LEY_VEIN.get().defaultBlockState();
        long worldSeed = level.getSeed();
        int emitted = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = pos.getMinBlockX() + lx;
                int z = pos.getMinBlockZ() + lz;
                if (!LeyVeinField.isVeinAt(worldSeed, x, z)) {
                    continue;
                }
                int groundY = findGround(level, chunk, cursor, x, z);
                if (groundY == Integer.MIN_VALUE) {
                    continue;
                }
                // Depth counts positions tried, not blocks placed. Non-replaceable blocks are
                // skipped but still use up depth; depth 3 from ground 64 tries 64, 63 and 62.
                for (int d = 0; d < config.depth(); d++) {
                    cursor.set(x, groundY - d, z);
                    // The lowest build layer is never replaced. This matches the floor in
                    // findGround.
                    if (cursor.getY() <= level.getMinBuildHeight()) {
                        break;
                    }
                    if (!level.getBlockState(cursor).is(ModTags.LEY_VEIN_REPLACEABLE)) {
                        continue;
                    }
                    // UPDATE_CLIENTS only sends the change to clients. It triggers no neighbour
                    // updates.
                    level.setBlock(cursor, leyVein, Block.UPDATE_CLIENTS);
                    emitted++;
                }
            }
        }
        return emitted;
    }

    /** The Y of the first replaceable block below the OCEAN_FLOOR height at (x, z), or Integer.MIN_VALUE if none or the chunk is not loaded. */
    public static int groundHeight(ServerLevel level, int x, int z) {
        // Returning early keeps this query from asking for an unloaded chunk.
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return Integer.MIN_VALUE;
        }
        return findGround(level, level.getChunk(x >> 4, z >> 4), new BlockPos.MutableBlockPos(), x, z);
    }

    /** Top-down for the first block the vein may replace, capped at MAX_DESCENT. */
    private static int findGround(ServerLevel level, LevelChunk chunk, BlockPos.MutableBlockPos cursor, int x, int z) {
        // x & 15 gives the local column for negative coordinates too, for example -1 gives 15.
        int top = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x & 15, z & 15);
        // The search spans at most MAX_DESCENT + 1 blocks. A top of 70 searches down to 22.
        int floor = Math.max(level.getMinBuildHeight() + 1, top - MAX_DESCENT);
        for (int y = top; y >= floor; y--) {
            cursor.set(x, y, z);
            if (level.getBlockState(cursor).is(ModTags.LEY_VEIN_REPLACEABLE)) {
                return y;
            }
        }
        // This sentinel tells place to skip the column.
        return Integer.MIN_VALUE;
    }
}
