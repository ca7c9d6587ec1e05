package com.veltera.overgrownvegetation.corruption;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * 地獄の床面 / the Nether floors.
 *
 * <p>Finds the solid surfaces under open space in dimensions with a ceiling.</p>
 */
public final class NetherSurface {

    private NetherSurface() {
    }

    public static final int BIOME_SAMPLE_Y = 64;

    /** 1列あたりに記録する床面の数。 */
    public static final int MAX_FLOORS = 8;

    /** 天井のある次元か。 */
    public static boolean applies(Level level) {
        return level.dimensionType().hasCeiling();
    }

    public static int topY(Level level) {
        // 論理高さの上端から 6 ブロック下。
        return Math.min(level.getMaxBuildHeight(), level.getMinBuildHeight() + level.dimensionType().logicalHeight()) - 6;
    }

    public static int bottomY(Level level) {
        return level.getMinBuildHeight() + 5;
    }

    /** 動きを遮らず、液体もない。 */
    public static boolean isOpen(BlockState state) {
        return !state.blocksMotion() && state.getFluidState().isEmpty();
    }

    /**
     * Scans the column from {@code topY} down to {@code minY} and stores the y of every
     * motion-blocking block with open space above it, top first.
     *
     * @return the number of floors written to {@code buffer}
     */
    public static int floors(LevelChunk chunk, int x, int z, int topY, int minY, int[] buffer) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, topY, z);
        LevelChunkSection[] sections = chunk.getSections();
        int count = 0;
        // Seeded from the block above topY, so a floor at topY counts only with open space above
        // it.
        boolean open = isOpen(chunk.getBlockState(cursor.setY(topY + 1)));
        // Stops when the buffer is full, keeping the topmost floors.
        for (int y = topY; y >= minY && count < buffer.length;) {
            // 空気だけのセクションは丸ごと飛ばす。
            int sectionIndex = chunk.getSectionIndex(y);
            // Index bounds are checked because y may lie outside the chunk's sections.
            if (sectionIndex >= 0 && sectionIndex < sections.length && sections[sectionIndex].hasOnlyAir()) {
                // Jumps to one below the section base, e.g. section 3 with min 0 gives y = 47.
                // Setting open makes the first solid block below an air section a floor.
                y = Math.min(y, chunk.getMinBuildHeight() + sectionIndex * 16) - 1;
                open = true;
                continue;
            }
            BlockState state = chunk.getBlockState(cursor.setY(y));
            // Liquid above a block is not open, so submerged blocks are not floors.
            if (open && state.blocksMotion()) {
                buffer[count++] = y;
            }
            open = isOpen(state);
            y--;
        }
        return count;
    }

    public static int floors(ServerLevel level, LevelChunk chunk, int x, int z, int[] buffer) {
        return floors(chunk, x, z, topY(level), bottomY(level), buffer);
    }

    /**
     * The standing spot above a floor in this column, with two open blocks, closest to
     * {@code baseHeight}; null if the chunk is not loaded or there is none.
     */
    @Nullable
    public static BlockPos standNear(ServerLevel level, int x, int z, int baseHeight) {
        // Returns null rather than loading the chunk.
        if (!level.hasChunkAt(new BlockPos(x, level.getMinBuildHeight(), z))) {
            return null;
        }
        LevelChunk chunk = level.getChunkAt(new BlockPos(x, 0, z));
        // Larger than MAX_FLOORS, so the buffer length caps the count at 16.
        int[] buffer = new int[16];
        int count = floors(level, chunk, x, z, buffer);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        int dist = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int standY = buffer[i] + 1;
            // standY is open by the floor rule; only the head block needs checking.
            if (isOpen(chunk.getBlockState(cursor.set(x, standY + 1, z)))) {
                int d = Math.abs(standY - baseHeight);
                // Strict < keeps the higher spot on ties, since floors come top first.
                if (d < dist) {
                    dist = d;
                    best = new BlockPos(x, standY, z);
                }
            }
        }
        return best;
    }

    /** 水平 128 ブロック以内で最も近いプレイヤーの高さ。いなければ 64。 */
    public static int referenceY(ServerLevel level, int x, int z) {
        ServerPlayer nearest = null;
        // Only players strictly within 128 blocks horizontally count.
        double dist = 128.0 * 128.0;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - x;
            double dz = player.getZ() - z;
            double d = dx * dx + dz * dz;
            if (d < dist) {
                dist = d;
                nearest = player;
            }
        }
        return nearest != null ? nearest.getBlockY() : 64;
    }
}
