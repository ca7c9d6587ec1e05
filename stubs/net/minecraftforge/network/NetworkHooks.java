// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkHooks (plain host stand-in, not the real class).
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public class NetworkHooks {
    /** Opens the menu on the server; the extra data would go to the client, of which there is none here. */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        player.m_5893_(containerSupplier);
    }
}
