// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.EventPriority (plain host stand-in, not the real class).
package net.minecraftforge.eventbus.api;

/** Listeners run from HIGHEST to LOWEST. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
