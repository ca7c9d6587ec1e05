// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ChunkHolder (plain host stand-in, not the real class).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The server's holder of one chunk. */
public class ChunkHolder {
    private final ChunkPos pos;
    public ChunkHolder(ChunkPos pos) { this.pos = pos; }
    public ChunkPos getPos() { return pos; }
}
