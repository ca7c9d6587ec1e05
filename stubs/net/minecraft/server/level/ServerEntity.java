// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerEntity (plain host stand-in, not the real class).
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.world.entity.Entity;

/** Sends an entity's changes to the players that track it (no client is connected to the stand-in). */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity f_8510_;
    private final Consumer<Packet<?>> broadcast;

    public ServerEntity(ServerLevel level, Entity entity, Consumer<Packet<?>> broadcast) {
        this.level = level;
        this.f_8510_ = entity;
        this.broadcast = broadcast;
    }

    /** Hands the entity's changed synced values on to the players that track it. */
    public void sendChanges() {
        if (f_8510_.getEntityData().isDirty()) broadcast.accept(new ClientboundSetEntityDataPacket(f_8510_.getId(), f_8510_.getEntityData().packDirty()));
    }

    private void broadcastAndSend(Packet<?> packet) { broadcast.accept(packet); }
}
