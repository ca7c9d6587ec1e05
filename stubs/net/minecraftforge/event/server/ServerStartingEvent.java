// Stand-in for Forge 1.20.1's net.minecraftforge.event.server.ServerStartingEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
