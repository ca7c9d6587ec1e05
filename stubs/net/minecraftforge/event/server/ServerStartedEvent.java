// Stand-in for Forge 1.20.1's net.minecraftforge.event.server.ServerStartedEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
