package com.veltera.overgrownvegetation.port.network;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Mod-bus event through which payload types are registered; each {@link #registrar(String)} call
 * hands out a new {@link PayloadRegistrar} for the given protocol version.
 */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** Payloads for the given protocol version. */
    public PayloadRegistrar registrar(String version) {
        // Every call returns a new registrar. Nothing is shared between calls, even for the same
        // version.
        return new PayloadRegistrar(version);
    }
}
