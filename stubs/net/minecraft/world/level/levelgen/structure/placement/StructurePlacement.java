// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Decides in which chunks the structures of a set may start. */
public abstract class StructurePlacement {
    protected final int salt;

    protected StructurePlacement(int salt) {
        this.salt = salt;
    }

    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return isPlacementChunk(state, chunkX, chunkZ);
    }
    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) { return isStructureChunk(state, chunkX, chunkZ); }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
