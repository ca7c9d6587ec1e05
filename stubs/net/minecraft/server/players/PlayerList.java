// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (plain host stand-in, not the real class).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public List<ServerPlayer> m_11314_() { return getPlayers(); }
    public ServerPlayer m_11259_(UUID id) { return getPlayer(id); }
    public void m_240416_(net.minecraft.network.chat.Component message, boolean overlay) { broadcastSystemMessage(message, overlay); }
    /** Sends the message to every player and prints it on the console. */
    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    /** The view distance in chunks. */
    public int getViewDistance() { return viewDistance; }
    public int getPlayerCount() { return players.size(); }
    public int m_11309_() { return getPlayerCount(); }
}
