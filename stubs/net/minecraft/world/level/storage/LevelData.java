// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelData (plain host stand-in, not the real class).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameRules;

public interface LevelData {
    long getGameTime();
    long getDayTime();
    boolean isRaining();
    boolean isThundering();
    GameRules getGameRules();
}
