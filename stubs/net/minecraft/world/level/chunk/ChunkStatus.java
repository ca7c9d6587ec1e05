// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkStatus (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

/** How far a chunk is generated; the stand-in's chunks are full once made. */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");
    public static final ChunkStatus f_62326_ = FULL;

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
