// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance (plain host stand-in, not the real class).
package net.minecraft.world;

import net.minecraft.world.Difficulty;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0.0F : (base == Difficulty.EASY ? 0.75F : base == Difficulty.HARD ? 2.25F : 1.5F);
    }
    public Difficulty getDifficulty() { return base; }
}
