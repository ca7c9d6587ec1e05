// Stand-in for Minecraft 1.20.1's net.minecraft.network.Connection (plain host stand-in, not the real class).
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

/** A connection to a client; the stand-in keeps what was sent in memory. */
public class Connection {
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean connected = true;
    private net.minecraft.network.chat.Component disconnectReason;

    public void send(Packet<?> packet) { if (connected) sent.add(packet); }
    public void disconnect(net.minecraft.network.chat.Component reason) { connected = false; disconnectReason = reason; }
    public void m_129507_(net.minecraft.network.chat.Component reason) { disconnect(reason); }
}
