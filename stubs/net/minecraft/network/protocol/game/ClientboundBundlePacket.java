// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundBundlePacket (plain host stand-in, not the real class).
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

/** Several packets handled together. */
public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) { packets.forEach(this.packets::add); }
}
