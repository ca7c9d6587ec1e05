/*
 * Reads the local player and the client's registry access from the Minecraft client instance.
 */
package com.veltera.overgrownvegetation.port.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;

/**
 * クライアント専用クラスへの参照をここに隔離する。
 * {@code DistExecutor} 経由でだけ呼ばれる。
 */
final class ClientAccess {

    private ClientAccess() {
    }

    static Player player() {
        return Minecraft.m_91087_().f_91074_;
    }

    static RegistryAccess registryAccess() {
        // The connection's registry access is preferred, then the current level's. If neither
        // exists, it throws IllegalStateException.
        ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
        if (listener != null) {
            return listener.m_105152_();
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            return level.m_9598_();
        }
        throw new IllegalStateException("no client registry access");
    }
}
