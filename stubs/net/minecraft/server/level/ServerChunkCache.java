// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache (plain host stand-in, not the real class).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The server level's chunk source: its chunks in memory, made by its generator. */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    public final ChunkMap f_8325_;
    private final RandomState randomState = new RandomState();
    private final net.minecraft.world.level.chunk.ChunkGeneratorStructureState structureState;
    private boolean spawnMonsters = true;
    private boolean spawnAnimals = true;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        super(level, generator);
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.f_8325_ = chunkMap;
        this.structureState = new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(randomState, level.getSeed());
    }

    @Override public ServerLevel getLevel() { return level; }

    /** A chunk made for the first time is loaded: Forge's ChunkEvent.Load, a new chunk (the stand-in keeps no chunks on disk). */
    @Override public synchronized LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk != null || !load) return chunk;
        chunk = super.getChunk(x, z, true);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ChunkEvent.Load(chunk, level, true));
        return chunk;
    }

    /** The generator's noise state. */
    public RandomState randomState() { return randomState; }
    public RandomState m_214994_() { return randomState(); }
    /** Where the generator's structures are placed. */
    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState getGeneratorState() { return structureState; }
    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState m_255415_() { return getGeneratorState(); }

    /** Loads the chunks within distance of the position (each way) and keeps them (chunks stay loaded in the stand-in). */
    public <T> void addRegionTicket(TicketType<T> type, net.minecraft.world.level.ChunkPos pos, int distance, T value) {
        for (int dx = -distance; dx <= distance; dx++) for (int dz = -distance; dz <= distance; dz++) getChunk(pos.x + dx, pos.z + dz, true);
    }

    /** Whether natural spawning of monsters and animals runs (the stand-in keeps the flags only). */
    public void setSpawnSettings(boolean monsters, boolean animals) { this.spawnMonsters = monsters; this.spawnAnimals = animals; }
}
