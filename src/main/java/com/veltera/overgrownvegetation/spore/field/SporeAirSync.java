/*
 * Every 100 server ticks, sends each player the spore percent near them and, in the overworld, the
 * ground wind. It then sends a 49 by 49 chunk map of air concentration centred on the player's
 * chunk. The map is skipped when its key matches the last one stored for that player in LAST. LAST
 * is emptied when the server stops and loses a player's entry when that player logs out.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.SporeAirMapPayload;
import com.veltera.overgrownvegetation.network.SporeAirPayload;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.spore.SporeConcentration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class SporeAirSync {

    private SporeAirSync() {}

    private static final int INTERVAL = 100;
    static final int MAP_RADIUS = 24;
    private static final Map<UUID, long[]> LAST = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Uses the server's tick count, so the sync fires on every 100th tick.
        if (event.getServer().m_129921_() % INTERVAL != 0) return;

        for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
            double pct = SporeConcentration.percentAt(p.m_284548_(), p.m_20183_().m_7494_());
            PrevailingWind.Sample ws = p.m_284548_().m_46472_() == Level.f_46428_
                    ? SporeFieldServer.windNow(p.m_284548_()) : null;
            // NaN angle and zero strength tell the client there is no wind outside the overworld.
            // The angle is in radians.
            float wAng = ws == null ? Float.NaN : (float) Math.atan2(ws.dirZ, ws.dirX);
            float wStr = ws == null ? 0 : (float) ws.ground();
            PacketDistributor.sendToPlayer(p, new SporeAirPayload((float) pct, wAng, wStr));

            sendMap(p);
        }
    }

    private static void sendMap(ServerPlayer p) {
        // With a radius of 24 the side is 49, giving 2401 cells.
        int side = 2 * MAP_RADIUS + 1;
        int ox = (p.m_146903_() >> 4) - MAP_RADIUS;
        int oz = (p.m_146907_() >> 4) - MAP_RADIUS;
        byte[] cells = new byte[side * side];

        boolean on = p.m_284548_().m_46472_() == Level.f_46428_
                && SporeFieldServer.enabled() && !CorruptionSwitch.isOff();
        if (on) {
            double fullAt = DesignData.sporeField().fullAt();
            for (int r = 0; r < side; r++) {
                for (int c = 0; c < side; c++) {
                    double conc = SporeFieldServer.airAt(ox + c, oz + r);
                    if (conc > 0) {
                        // The value is scaled to a percent of fullAt before encoding, so a
                        // concentration of half fullAt encodes 50. Cells with no air stay 0.
                        cells[r * side + c] = SporeAirMapPayload.encode(conc / fullAt * 100.0);
                    }
                }
            }
        }

        // Only send when origin, dimension or contents changed since the last map.
        long[] key = { ox, oz, p.m_284548_().m_46472_().m_135782_().hashCode(),
                Arrays.hashCode(cells) };
        // On a player's first map the stored entry is null, so the comparison fails and the map is
        // sent.
        if (Arrays.equals(key, LAST.get(p.m_20148_()))) return;
        LAST.put(p.m_20148_(), key);
        PacketDistributor.sendToPlayer(p, new SporeAirMapPayload(ox, oz, side, cells));
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        LAST.clear();
    }

    @SubscribeEvent
    public static void onLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().m_20148_());
    }
}
