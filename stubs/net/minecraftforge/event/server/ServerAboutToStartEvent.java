// Stand-in for Forge 1.20.1's net.minecraftforge.event.server.ServerAboutToStartEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
