/*
 * Data-free client tick events; TickBridge posts Pre for the START phase and Post otherwise.
 */
package com.veltera.overgrownvegetation.port.event.tick;

import net.minecraftforge.eventbus.api.Event;

/** Per-phase client tick event. */
public class ClientTickEvent extends Event {

    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
