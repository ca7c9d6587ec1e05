// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket (plain host stand-in, not the real class).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

/** An entity's changed synced values for the clients that track it. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
}
