// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkEvent (plain host stand-in, not the real class).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** Where and from whom a message arrived. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Connection networkManager;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender, Connection networkManager) {
            this.direction = direction;
            this.sender = sender;
            this.networkManager = networkManager;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player, for messages that arrived on the server. */
        public ServerPlayer getSender() {
            return sender;
        }

        public Connection getNetworkManager() {
            return networkManager;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        /** Runs the work now: messages are already handled on the thread that sent them. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
