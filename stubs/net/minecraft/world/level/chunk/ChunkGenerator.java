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

    /**
     * The nearest start of one of the structures in the level's chunks within searchRadius chunks of from (its
     * chunk's corner at from's height), searched ring by ring outwards; null when there is none. skipKnown changes
     * nothing: the stand-in keeps no record of the structures already found.
     */
    public com.mojang.datafixers.util.Pair<BlockPos, Holder<net.minecraft.world.level.levelgen.structure.Structure>> findNearestMapStructure(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
            BlockPos from, int searchRadius, boolean skipKnown) {
        int cx = from.getX() >> 4, cz = from.getZ() >> 4;
        for (int r = 0; r <= searchRadius; r++) {
            BlockPos best = null;
            Holder<net.minecraft.world.level.levelgen.structure.Structure> found = null;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r || !level.hasChunk(cx + dx, cz + dz)) continue;
                    ChunkAccess chunk = level.getChunk(cx + dx, cz + dz);
                    for (Holder<net.minecraft.world.level.levelgen.structure.Structure> s : structures) {
                        net.minecraft.world.level.levelgen.structure.StructureStart start = chunk.getStartForStructure(s.value());
                        if (start == null || !start.isValid()) continue;
                        BlockPos at = new BlockPos((cx + dx) << 4, from.getY(), (cz + dz) << 4);
                        if (best == null || at.distSqr(from) < best.distSqr(from)) { best = at; found = s; }
                    }
                }
            }
            if (best != null) return com.mojang.datafixers.util.Pair.of(best, found);
        }
        return null;
    }

    public Holder<Biome> biomeAt(BlockPos pos) {
        return biomeSource.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2, null);
    }
}
