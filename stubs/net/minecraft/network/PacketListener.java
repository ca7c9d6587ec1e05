// Stand-in for Minecraft 1.20.1's net.minecraft.network.PacketListener (plain host stand-in, not the real class).
package net.minecraft.network;

/** Handles the packets of one side of a connection. */
public interface PacketListener {
}
