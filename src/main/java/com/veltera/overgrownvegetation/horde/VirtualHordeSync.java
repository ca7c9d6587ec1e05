/*
 * Pushes each player's nearby virtual swarms to the client every INTERVAL ticks while virtual
 * hordes are enabled. For each player it keeps swarms within RADIUS horizontally, sorts them
 * nearest first, converts up to 256 into payload records and sends them. SENT remembers who last
 * received a non-empty list, so leaving range triggers a single empty payload. Logout and server
 * stop clear that memory.
 */
package com.veltera.overgrownvegetation.horde;

import com.veltera.overgrownvegetation.network.VirtualHordePayload;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 仮想の群れの同期：INTERVAL tick ごとに、各プレイヤーの RADIUS 以内の群れを近い順に送る。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VirtualHordeSync {
    static final int INTERVAL = 20;
    static final double RADIUS = 512.0;

    /** いま群れを渡してある相手 */
    private static final Set<UUID> SENT = new HashSet<>();

    private VirtualHordeSync() {
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SENT.clear();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // While disabled nothing is sent, not even the clearing payload.
        if (server.m_129921_() % INTERVAL != 0 || !VirtualHordes.enabled()) {
            return;
        }
        List<VirtualHordes.Swarm> all = VirtualHordes.get(server).swarms();
        // Only players from server.m_129783_() are visited.
        for (ServerPlayer player : server.m_129783_().m_6907_()) {
            List<VirtualHordes.Swarm> near = new ArrayList<>();
            for (VirtualHordes.Swarm s : all) {
                double dx = s.x() - player.m_20185_();
                double dz = s.z() - player.m_20189_();
                // Squared distances on x and z only; y is ignored, and a swarm exactly 512 blocks
                // away still counts.
                if (dx * dx + dz * dz <= RADIUS * RADIUS) {
                    near.add(s);
                }
            }
            if (near.isEmpty()) {
                // 空で渡すのは、いまこの相手に渡してあるときだけ（一度だけ消す）
                if (SENT.remove(player.m_20148_())) {
                    // remove returns true only if the player was recorded, which limits the empty
                    // send to once per departure.
                    PacketDistributor.sendToPlayer(player, new VirtualHordePayload(List.of()));
                }
                continue;
            }
            // 近いものから上限 256 群れまで
            near.sort(Comparator.comparingDouble(s -> {
                double dx = s.x() - player.m_20185_(), dz = s.z() - player.m_20189_();
                return dx * dx + dz * dz;
            }));
            List<VirtualHordePayload.Swarm> view = new ArrayList<>(
                    Math.min(near.size(), 256));
            for (VirtualHordes.Swarm s : near) {
                if (view.size() >= 256) {
                    break;
                }
                List<VirtualHordePayload.Count> cs = new ArrayList<>();
                for (Map.Entry<ResourceLocation, Integer> e : s.counts().entrySet()) {
                    // Count keys are ResourceLocations, and each is resolved through
                    // BuiltInRegistries.f_256780_ before sending.
                    cs.add(new VirtualHordePayload.Count(BuiltInRegistries.f_256780_.m_7745_(e.getKey()), e.getValue()));
                }
                view.add(new VirtualHordePayload.Swarm(s.id(), s.x(), s.y(), s.z(), s.dirX(), s.dirZ(),
                        (float) s.speed(), s.firstIndex(), cs));
            }
            PacketDistributor.sendToPlayer(player, new VirtualHordePayload(view));
            // Recorded after every non-empty send, which enables the single clear later.
            SENT.add(player.m_20148_());
        }
    }
}
