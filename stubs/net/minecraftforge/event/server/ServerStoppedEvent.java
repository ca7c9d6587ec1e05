// Stand-in for Forge 1.20.1's net.minecraftforge.event.server.ServerStoppedEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
