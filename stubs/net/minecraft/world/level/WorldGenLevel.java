// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.WorldGenLevel (plain host stand-in, not the real class).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
    default long m_7328_() { return getSeed(); }
}
