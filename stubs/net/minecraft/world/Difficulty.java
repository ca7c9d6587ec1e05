// Stand-in for Minecraft 1.20.1's net.minecraft.world.Difficulty (plain host stand-in, not the real class).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL(0, "peaceful"), EASY(1, "easy"), NORMAL(2, "normal"), HARD(3, "hard");
    private final int id; private final String key;
    Difficulty(int id, String key) { this.id = id; this.key = key; }
    public int getId() { return id; }
    public String getKey() { return key; }
}
