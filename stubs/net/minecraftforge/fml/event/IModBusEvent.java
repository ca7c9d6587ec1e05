// Stand-in for Forge 1.20.1's net.minecraftforge.fml.event.IModBusEvent (plain host stand-in, not the real class).
package net.minecraftforge.fml.event;

/** Marks events that are posted on a mod's own bus. */
public interface IModBusEvent {
}
