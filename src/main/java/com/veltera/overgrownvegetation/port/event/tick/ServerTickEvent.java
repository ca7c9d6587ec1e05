/*
 * Carries the server and a time check for one phase of a server tick. TickBridge posts Pre at the
 * START phase and Post otherwise, wrapping the Forge event's haveTime as the supplier.
 */
package com.veltera.overgrownvegetation.port.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** Per-phase server tick event. */
public class ServerTickEvent extends Event {

    private final MinecraftServer server;
    private final BooleanSupplier hasTime;

    protected ServerTickEvent(final MinecraftServer server, final BooleanSupplier hasTime) {
        this.server = server;
        this.hasTime = hasTime;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /**
     * Evaluated on each call, so repeated calls during one tick can return different answers.
     */
    public boolean hasTime() {
        return this.hasTime.getAsBoolean();
    }

    public static class Pre extends ServerTickEvent {
        /**
         * Leaves the server null and makes hasTime always return false.
         */
        public Pre() {
            this(null, () -> false);
        }

        public Pre(final MinecraftServer server, final BooleanSupplier hasTime) {
            super(server, hasTime);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post() {
            this(null, () -> false);
        }

        public Post(final MinecraftServer server, final BooleanSupplier hasTime) {
            super(server, hasTime);
        }
    }
}
