// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Decides in which chunks the structures of a set may start. */
public abstract class StructurePlacement {
    private static final ResourceLocation RANDOM_SPREAD = new ResourceLocation("random_spread");
    /** A placement as a data file writes it: its kind under "type" (the random spread here) beside its fields. */
    public static final Codec<StructurePlacement> CODEC = ResourceLocation.CODEC.dispatch(
            p -> p instanceof RandomSpreadStructurePlacement ? RANDOM_SPREAD : null,
            type -> RANDOM_SPREAD.equals(type) ? RandomSpreadStructurePlacement.CODEC : null);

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
