// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.FlatLevelSource (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Flat terrain: the same layers in every column, the first layer at the bottom of the level. */
public class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;

    public FlatLevelSource(BiomeSource biomeSource, List<BlockState> layers) {
        super(biomeSource);
        this.layers = List.copyOf(layers);
    }

    @Override
    public int getSeaLevel() { return -63; }

    /**
     * Unlike the game's flat generator, this stub updates no heightmaps while it lays the layers
     * and does not stop at the chunk's height.
     */
    @Override
    public void fillChunk(ChunkAccess chunk) {
        int min = chunk.getMinBuildHeight();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < layers.size(); i++) {
            BlockState s = layers.get(i);
            if (s.isAir()) continue;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                p.set(chunk.getPos().getMinBlockX() + x, min + i, chunk.getPos().getMinBlockZ() + z);
                chunk.setBlockState(p, s, false);
            }
        }
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState random) {
        BlockState[] col = new BlockState[heights.getHeight()];
        Arrays.fill(col, Blocks.AIR.defaultBlockState());
        for (int i = 0; i < layers.size() && i < col.length; i++) col[i] = layers.get(i);
        return new NoiseColumn(heights.getMinBuildHeight(), col);
    }
}
