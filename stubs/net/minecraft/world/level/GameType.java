// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameType (plain host stand-in, not the real class).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
