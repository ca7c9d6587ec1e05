// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ChunkMap (plain host stand-in, not the real class).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.world.level.ChunkPos;

/** The server's chunk tracking; the stand-in's chunks live in the chunk source and are never saved or unloaded. */
public class ChunkMap {
    /** The holders of the visible chunks (none are tracked in the stand-in). */
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> f_140130_ = new Long2ObjectLinkedOpenHashMap<>();
    /** The holders waiting to unload. */
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> f_140131_ = new Long2ObjectLinkedOpenHashMap<>();
    final ServerLevel f_140133_;

    public ChunkMap(ServerLevel level) { this.f_140133_ = level; }

    /** Nothing is held to save or unload: chunks stay in memory. */
    protected void tick(BooleanSupplier hasTimeLeft) { }

    /** Saves the holder's chunk when it changed; nothing is written in the stand-in. */
    private boolean m_198874_(ChunkHolder holder) { return false; }

    private void scheduleUnload(long pos, ChunkHolder holder) { f_140131_.remove(pos); }

    /** The players whose view distance reaches the chunk (only those at its edge when onlyOnEdge). */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        int view = f_140133_.getServer() != null ? f_140133_.getServer().getPlayerList().getViewDistance() : 10;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : f_140133_.players()) {
            int dx = Math.abs((p.getBlockX() >> 4) - pos.x);
            int dz = Math.abs((p.getBlockZ() >> 4) - pos.z);
            int d = Math.max(dx, dz);
            if (onlyOnEdge ? d == view : d <= view) out.add(p);
        }
        return out;
    }
    /** Sends the chunks' biomes again to the players that see them (no client is connected). */
    public void resendBiomesForChunks(List<net.minecraft.world.level.chunk.LevelChunk> chunks) { }
    public void m_274524_(List<net.minecraft.world.level.chunk.LevelChunk> chunks) { resendBiomesForChunks(chunks); }

    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnEdge) { return getPlayers(pos, onlyOnEdge); }
}
