// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkSource (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Holds a level's chunks in memory; a chunk asked for the first time is made and filled by the generator. */
public class ChunkSource implements AutoCloseable {
    private final Level level;
    private final ChunkGenerator generator;
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ChunkSource(Level level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public BlockGetter getLevel() { return level; }

    /** The generator that fills new chunks (null: they stay empty). */
    public ChunkGenerator getGenerator() { return generator; }
    public ChunkGenerator m_8481_() { return getGenerator(); }

    public synchronized LevelChunk getChunk(int x, int z, boolean load) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk c = chunks.get(key);
        if (c == null && load) {
            c = new LevelChunk(level, new ChunkPos(x, z));
            if (generator != null) generator.fillChunk(c);
            chunks.put(key, c);
        }
        return c;
    }
    public LevelChunk m_62227_(int x, int z, boolean load) { return getChunk(x, z, load); }

    public synchronized LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }
    public LevelChunk m_7131_(int x, int z) { return getChunkNow(x, z); }

    public synchronized boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }
    public boolean m_5563_(int x, int z) { return hasChunk(x, z); }

    public LightChunk getChunkForLighting(int x, int z) { return getChunkNow(x, z); }
    public LightChunk m_6196_(int x, int z) { return getChunkForLighting(x, z); }

    public LevelLightEngine getLightEngine() { return lightEngine; }
    public LevelLightEngine m_7827_() { return getLightEngine(); }

    /** Forced chunks stay loaded; all chunks of the stand-in stay loaded once made. */
    public void updateChunkForced(ChunkPos pos, boolean forced) {
        if (forced) getChunk(pos.x, pos.z, true);
    }
    public void m_6692_(ChunkPos pos, boolean forced) { updateChunkForced(pos, forced); }


    /** A copy of the chunks held now. */
    public synchronized List<LevelChunk> loadedChunks() { return new ArrayList<>(chunks.values()); }

    /** The biome at a position: the generator's, plains where there is none. */
    public Holder<Biome> biomeAt(BlockPos pos) {
        return generator != null ? generator.biomeAt(pos) : Biomes.holder(Biomes.PLAINS);
    }

    @Override
    public void close() {}
}
