// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet (plain host stand-in, not the real class).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message for a packet listener (kept in memory; no client is connected to the stand-in). */
public interface Packet<T extends PacketListener> {
}
