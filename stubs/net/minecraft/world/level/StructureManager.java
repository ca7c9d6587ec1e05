// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.StructureManager (plain host stand-in, not the real class).
package net.minecraft.world.level;

/** Looks up the structure starts of a level (the stand-in's flat levels have none). */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }
}
