/*
 * Every INTERVAL server ticks, each online player gets a snapshot of nearby living giant trees,
 * built from the phase data's origin list, the spore field's tree weights and the distance to ley
 * lines, and packed into four parallel arrays. A content hash per player UUID in LAST suppresses
 * unchanged sends. The map is emptied on server stop and has the player's entry removed on logout,
 * so the next cycle sends again.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.network.GiantTreesPayload;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 每隔 {@value #INTERVAL} 刻向每位玩家发送其 {@value #RANGE} 格内存活巨树的位置、生长权重与灵脉系数。
 * 不在主世界、孢子场关闭或腐化关闭时发空表；内容未变则不重发。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class GiantTreeSync {

    // 发送间隔（游戏刻）
    private static final int INTERVAL = 100;
    // 发送半径（方块）
    static final int RANGE = 1536;
    // 灵脉系数下限、灵脉影响距离
    static final double LEY_FLOOR = 0.35, LEY_REACH = 96;
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().m_129921_() % INTERVAL != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) send(player);
    }

    private static void send(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // When not open, the empty arrays below are sent unchanged.
        boolean open = level.m_46472_() == Level.f_46428_ && SporeFieldServer.enabled() && !CorruptionSwitch.isOff();
        int[] x = {}, z = {};
        float[] growth = {}, ley = {};
        if (open) {
            PhaseData data = PhaseData.get(level);
            SporeFieldTable table = DesignData.sporeField();
            long now = level.m_46467_();
            // The rate at unbounded age serves as the normalising maximum and is floored at 1e-6
            // so the divisions below stay finite; baseRate is the rate at age zero.
            double top = Math.max(1e-6, table.giantTreePerDay(Double.MAX_VALUE));
            double baseRate = table.giantTreePerDay(0);
            // 每棵树此刻的生长权重
            Long2DoubleOpenHashMap weights = new Long2DoubleOpenHashMap();
            SporeFieldServer.forEachTreeSource(data, now, table, weights::put);
            long[] pos = data.giantTreeOriginSnapshot();
            int n = 0;
            // Sized for every origin, but only the first n slots are filled, and the arrays are
            // trimmed after the loop.
            int[] tx = new int[pos.length], tz = new int[pos.length];
            float[] tw = new float[pos.length], tl = new float[pos.length];
            double r2 = (double) RANGE * RANGE;
            for (long key : pos) {
                if (data.isGiantTreeDead(key)) continue; // 枯树跳过
                // The key holds x in its high 32 bits and z in its low 32 bits.
                int tx0 = (int) (key >> 32), tz0 = (int) key;
                double dx = tx0 - player.m_20185_(), dz = tz0 - player.m_20189_();
                // Comparing squared distances avoids a square root; the limit is 1536 × 1536 =
                // 2359296.
                if (dx * dx + dz * dz > r2) continue;
                long born = data.giantTreeBorn(key);
                // 生长因子：按树龄的日生长量在 [baseRate, top] 间归一
                double factor = top - baseRate <= 1e-6 ? 1.0
                        : (table.giantTreePerDay(born == Long.MIN_VALUE ? Double.MAX_VALUE : (now - born) / 24000.0) - baseRate) / (top - baseRate);
                double line = LeyLines.distanceToLine(level.m_7328_(), tx0, tz0);
                // Reach is 1 on a line and falls linearly to 0 at LEY_REACH; at 48 blocks it is
                // 0.5, giving a ley coefficient of 0.35 + 0.65 × 0.5 = 0.675.
                double reach = 1.0 - Math.min(1.0, line / LEY_REACH);
                tx[n] = tx0; tz[n] = tz0;
                // Trees missing from weights get 0.
                tw[n] = (float) (weights.containsKey(key) ? weights.get(key) / top : 0);              // 按最大生长量归一的权重
                // A factor of 0.5 with a coefficient of 0.675 gives 0.3375, stored as 0.34.
                tl[n] = Math.round((float) (Math.max(0, Math.min(1, factor)) * (LEY_FLOOR + (1 - LEY_FLOOR) * reach)) * 100) / 100f; // 生长因子 × 灵脉系数，保留两位小数
                tw[n] = Math.round(tw[n] * 100) / 100f;                                          // 同样保留两位小数
                n++;
            }
            x = java.util.Arrays.copyOf(tx, n); z = java.util.Arrays.copyOf(tz, n);
            growth = java.util.Arrays.copyOf(tw, n); ley = java.util.Arrays.copyOf(tl, n);
        }
        // 按内容判重：未变则不重发
        int hash = ((Boolean.hashCode(open) * 31 + java.util.Arrays.hashCode(x)) * 31
                + java.util.Arrays.hashCode(z)) * 31 + java.util.Arrays.hashCode(growth) * 17
                + java.util.Arrays.hashCode(ley)
                + level.m_46472_().m_135782_().hashCode() * 7;
        // The hash covers the open flag, all four arrays and the dimension id; an equal hash skips
        // the send, and the new hash is stored before the packet goes out.
        Integer last = LAST.get(player.m_20148_());
        if (last != null && last == hash) return;
        LAST.put(player.m_20148_(), hash);
        PacketDistributor.sendToPlayer(player, new GiantTreesPayload(open, x, z, growth, ley));
    }

    /**
     * Emptied so that after a restart each player's first cycle sends again.
     */
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { LAST.clear(); }
    @SubscribeEvent public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) { LAST.remove(event.getEntity().m_20148_()); }

    /**
     * The class holds only static handlers and state.
     */
    private GiantTreeSync() {}
}
