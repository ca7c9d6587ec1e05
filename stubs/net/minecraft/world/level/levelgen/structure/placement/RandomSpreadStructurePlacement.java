// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** One start per square of spacing chunks, at a seeded place at least separation chunks from the next. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    /**
     * This codec reads only spacing, separation, spread_type and salt. Minecraft's codec also
     * reads the shared placement fields (frequency, exclusion zone and locate offset), and it
     * rejects a spacing that is not larger than the separation.
     */
    static final Codec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.INT.fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
            RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(RandomSpreadStructurePlacement::spreadType),
            Codec.INT.fieldOf("salt").forGetter(p -> p.salt)).apply(i, RandomSpreadStructurePlacement::new));
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        super(salt);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public int spacing() { return spacing; }
    public int separation() { return separation; }
    public RandomSpreadType spreadType() { return spreadType; }

    /** The chunk of the square holding (chunkX, chunkZ) where a start may be. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int gx = Math.floorDiv(chunkX, spacing), gz = Math.floorDiv(chunkZ, spacing);
        java.util.Random r = new java.util.Random(gx * 341873128712L + gz * 132897987541L + seed + salt);
        int range = spacing - separation;
        int ox = spreadType == RandomSpreadType.LINEAR ? r.nextInt(range) : (r.nextInt(range) + r.nextInt(range)) / 2;
        int oz = spreadType == RandomSpreadType.LINEAR ? r.nextInt(range) : (r.nextInt(range) + r.nextInt(range)) / 2;
        return new ChunkPos(gx * spacing + ox, gz * spacing + oz);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos p = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return p.x == chunkX && p.z == chunkZ;
    }
}
