// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGenerator (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Makes the terrain of new chunks. */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() { return biomeSource; }
    public BiomeSource m_62218_() { return getBiomeSource(); }

    public abstract int getSeaLevel();
    public int m_6337_() { return getSeaLevel(); }

    /** Writes the generated terrain into a new chunk (the stand-in's whole generation step). */
    public abstract void fillChunk(ChunkAccess chunk);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState random);
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor heights, RandomState random) { return getBaseColumn(x, z, heights, random); }

    /** One above the highest generated block of the column that the type counts. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        NoiseColumn col = getBaseColumn(x, z, heights, random);
        for (int y = heights.getMaxBuildHeight() - 1; y >= heights.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(col.getBlock(y))) return y + 1;
        }
        return heights.getMinBuildHeight();
    }

    public Holder<Biome> biomeAt(BlockPos pos) {
        return biomeSource.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2, null);
    }
}
