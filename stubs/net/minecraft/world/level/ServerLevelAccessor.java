// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ServerLevelAccessor (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
    default ServerLevel m_6018_() { return getLevel(); }
}
