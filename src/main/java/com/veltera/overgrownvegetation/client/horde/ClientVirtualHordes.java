/*
 * Holds the latest set of virtual horde swarms sent in a payload, keyed by swarm id and stamped
 * with the tick each arrived on. Each payload replaces the whole set. view() drops entries older
 * than STALE_TICKS before returning the remaining values, and x and z extrapolate a swarm's
 * position from its stamp. heads() counts through view(), so it sweeps stale entries too. Logging
 * out empties the map and calls HordeImpostors.forgetLevel().
 */
package com.veltera.overgrownvegetation.client.horde;

import com.veltera.overgrownvegetation.client.crowd.HordeImpostors;
import com.veltera.overgrownvegetation.network.VirtualHordePayload;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ClientVirtualHordes {

    /**
     * Age limit in ticks since receipt: a swarm received at tick 1000 is still returned at 1100
     * and dropped at 1101.
     */
    public static final int STALE_TICKS = 100;

    public record Entry(VirtualHordePayload.Swarm swarm, long receivedAt) { }

    /**
     * Keyed by swarm id, so if one payload repeats an id, the last swarm with that id wins.
     */
    private static final Long2ObjectOpenHashMap<Entry> SWARMS = new Long2ObjectOpenHashMap<>();

    private ClientVirtualHordes() { }

    /** ログアウトで群を持ち越さない */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Logout {

        private Logout() { }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            SWARMS.clear();
            HordeImpostors.forgetLevel();
        }
    }

    public static void receive(VirtualHordePayload payload) {
        long tick = now();
        // Swarms missing from the new payload disappear at once instead of waiting to go stale.
        SWARMS.clear(); // 受信のたび集合は置き換え
        for (VirtualHordePayload.Swarm s : payload.swarms()) SWARMS.put(s.id(), new Entry(s, tick));
    }

    /** 鮮度を保ったまま有効な群を返す（ここで失効分を掃く） */
    public static Collection<Entry> view() {
        long tick = now();
        // The strict > keeps an entry whose age is exactly STALE_TICKS; the returned collection is
        // a view of the map, not a copy.
        SWARMS.values().removeIf(e -> tick - e.receivedAt > STALE_TICKS);
        return SWARMS.values();
    }

    /** 受信時点の位置＋移動速度×経過時間＋部分tick＝滑らかに動く現在位置 */
    public static double x(Entry e, float partialTick) {
        // Example: x 10, dirX 1, speed 0.5, received 4 ticks ago, partialTick 0.5 gives 10 + 0.5 ×
        // 4.5 = 12.25; this does not sweep stale entries.
        return e.swarm.x() + e.swarm.dirX() * e.swarm.speed() * (now() - e.receivedAt + partialTick);
    }

    public static double z(Entry e, float partialTick) {
        return e.swarm.z() + e.swarm.dirZ() * e.swarm.speed() * (now() - e.receivedAt + partialTick);
    }

    /** 表示中の全頭数 */
    public static int heads() {
        // Goes through view(), so stale swarms are removed before their heads are counted.
        int n = 0;
        for (Entry e : view()) {
            for (VirtualHordePayload.Count c : e.swarm.counts()) n += c.n();
        }
        return n;
    }

    private static long now() {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded this returns 0, which is also what receive stamps then.
        return mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
    }
}
