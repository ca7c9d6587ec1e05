// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGeneratorStructureState (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

/** The seed and noise that structure placement reads. */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;

    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
    }

    public RandomState randomState() { return randomState; }
    public long getLevelSeed() { return levelSeed; }
}
