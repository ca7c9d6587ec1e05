package com.veltera.overgrownvegetation.difficulty;

import com.veltera.overgrownvegetation.client.difficulty.ClientExperimental;
import com.veltera.overgrownvegetation.network.ExperimentalPayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mirrors the server's EXPERIMENTAL_* flags to clients (broadcast when one flips, initial sync on login). */
public final class ExperimentalSync {
    private ExperimentalSync() {}

    /** Recompute the mask and broadcast it to every logged-in player. */
    public static void sendAll(MinecraftServer server) {
        // nobody to send to; the login sync delivers the current mask later
        if (server.m_6846_().m_11309_() == 0) return;
        PacketDistributor.sendToAllPlayers(new ExperimentalPayload(ExperimentalFeatures.mask(server)));
    }

    static void sendTo(ServerPlayer player) {
        // Sent on login so a player who missed earlier broadcasts starts from the current mask.
        PacketDistributor.sendToPlayer(player, new ExperimentalPayload(ExperimentalFeatures.mask(player.f_8924_)));
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Network {
        private Network() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The mask is applied inside enqueueWork rather than straight from the packet handler.
            event.registrar("experimental-1").playToClient(ExperimentalPayload.TYPE,
                    ExperimentalPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
                        // only react when the mask actually changed
                        if (ExperimentalFeatures.acceptClient(payload.mask())) ClientExperimental.onChanged();
                    }));
        }
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Login {
        private Login() {}

        @SubscribeEvent
        public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
            // Only server players get the initial sync.
            if (event.getEntity() instanceof ServerPlayer player) ExperimentalSync.sendTo(player);
        }
    }
}
