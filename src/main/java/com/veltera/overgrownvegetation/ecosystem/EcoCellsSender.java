/*
 * Sends each player a small map of the ecosystem cells around them. compute finds the player's
 * cell, or yields the empty payload outside the overworld or when the system is off. build samples
 * a square of cells from the shared EcoLedger and turns each cell's remaining head count into a
 * fraction of its full count. update compares the result with the last payload stored for that
 * player in LAST and sends only on a change or when forced. The server tick runs update for
 * everyone every CHECK_EVERY ticks, login and dimension change force it, and logout drops the
 * stored entry.
 */
package com.veltera.overgrownvegetation.ecosystem;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.EcoCellsPayload;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EcoCellsSender {

    private EcoCellsSender() {}

    /** 自動配信の間隔（tick）。 */
    public static final int CHECK_EVERY = 40;

    /** 地図で一緒に届けるセルの半径。5×5。 */
    public static final int RADIUS = 2;

    /**
     * Last payload sent to each player, keyed by player UUID; update compares against it, and
     * onLoggedOut removes the entry.
     */
    private static final Map<UUID, EcoCellsPayload> LAST = new HashMap<>();

    /** いまの地図データ。自分のセルを中心に、判定単位(セル)ごとの「いま残っている多様性」を並べる。 */
    public static EcoCellsPayload build(EcoLedger ledger, int cellX, int cellZ, int radius, long now) {
        EcoTable eco = DesignData.ecosystem();
        // With radius 2 the square is 5 cells on a side, so both arrays hold 25 entries.
        int side = radius * 2 + 1;
        byte[] prey = new byte[side * side];
        byte[] hunter = new byte[side * side];

        // Entries are filled row by row, dz outer and dx inner, so the cell at offset (dx, dz)
        // lands at index (dz + radius) * side + (dx + radius); offset (0, 0) is index 12 for
        // radius 2.
        int i = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                // セルの代表点はセルの最小座標のチャンク。そのセルの現持続数を満員に対する割合で詰める。
                int chunkX = (cellX + dx) << eco.cellShift;
                int chunkZ = (cellZ + dz) << eco.cellShift;
                // Kind 0 is prey and 1 is hunter, as in EcoLedger; a cell with 9 of 12 prey left
                // passes 0.75 to pack, and an untouched cell reports the full count and passes
                // 1.0.
                prey[i] = EcoCellsPayload.pack(ledger.heads(0, chunkX, chunkZ, now) / (double) eco.fullPrey);
                hunter[i] = EcoCellsPayload.pack(ledger.heads(1, chunkX, chunkZ, now) / (double) eco.fullHunter);
                i++;
            }
        }
        return new EcoCellsPayload(cellX, cellZ, (byte) eco.cellShift, (byte) radius, prey, hunter);
    }

    /** プレイヤーにいま送る値。 */
    public static EcoCellsPayload compute(ServerPlayer player) {
        Level level = player.m_9236_();
        // オーバーワールド以外か、仕組みが無効なら空を返す。
        if (level.m_46472_() != Level.f_46428_ || !DesignData.ecosystem().enabled) return EcoCellsPayload.NONE;

        ServerLevel server = (ServerLevel) level;
        int cellShift = DesignData.ecosystem().cellShift;
        // Shifting by 4 and then by cellShift gives the cell index that build shifts back to a
        // chunk; with cellShift 2 a value of 100 becomes 6 and then 1.
        int cellX = (player.m_146903_() >> 4) >> cellShift;
        int cellZ = (player.m_146907_() >> 4) >> cellShift;
        return build(EcoLedger.get(server), cellX, cellZ, RADIUS, EcoLedger.now(server));
    }

    /** 変化があった時か force の時だけ送る。 */
    static boolean update(ServerPlayer player, boolean force) {
        EcoCellsPayload payload = compute(player);
        EcoCellsPayload last = LAST.get(player.m_20148_());
        // When nothing changed and the send is not forced, no packet goes out and LAST keeps the
        // earlier equal payload.
        if (!force && payload.sameAs(last)) return false;

        LAST.put(player.m_20148_(), payload);
        PacketDistributor.sendToPlayer(player, payload);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The work runs only when the server's counter is a multiple of CHECK_EVERY, so with 40 it
        // happens on one call in forty.
        if (server.m_129921_() % CHECK_EVERY != 0) return;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            update(player, false);
        }
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Forced so the player gets a map at once instead of waiting for the next periodic check.
        if (event.getEntity() instanceof ServerPlayer player) update(player, true);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Forced after a change of dimension; outside the overworld the payload sent is NONE.
        if (event.getEntity() instanceof ServerPlayer player) update(player, true);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().m_20148_());
    }
}
