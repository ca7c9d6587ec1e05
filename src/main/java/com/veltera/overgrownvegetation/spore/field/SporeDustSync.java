/*
 * For every player in a level, builds a 13 by 13 chunk grid around the player's chunk. Each cell
 * holds the packed dust level from SporeSweeping and the chunk's swept-dust attachment. Overgrown
 * overworld chunks are zeroed. The grid is sent only when its key differs from the one last stored
 * in LAST. send, forget and clear all work on that one per-player map.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.network.SporeDustPayload;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

final class SporeDustSync {

    static final int RADIUS = 6;

    private static final Map<UUID, long[]> LAST = new HashMap<>();

    private SporeDustSync() {}

    static void send(ServerLevel level) {
        boolean overworld = level.m_46472_() == Level.f_46428_;
        int side = 2 * RADIUS + 1;
        for (ServerPlayer p : level.m_6907_()) {
            int ox = (p.m_146903_() >> 4) - RADIUS;
            int oz = (p.m_146907_() >> 4) - RADIUS;
            byte[] cells = new byte[side * side];
            int[] swept = new int[side * side];
            for (int r = 0; r < side; r++) {
                for (int c = 0; c < side; c++) {
                    int cx = ox + c;
                    int cz = oz + r;
                    // A packed value of 0 means no dust, and such cells leave both arrays at 0.
                    int packed = SporeSweeping.dustLevel(SporeFieldServer.cell(level, cx, cz));
                    // Overgrown overworld chunks show no dust.
                    if (packed > 0 && overworld
                            && PhaseData.get(level).isOvergrownChunk(new ChunkPos(cx, cz))) {
                        packed = 0;
                    }
                    if (packed > 0) {
                        int i = r * side + c;
                        // m_7131_ can give null here, and then the cell keeps its dust but reports
                        // 0 swept.
                        LevelChunk lc = level.m_7726_().m_7131_(cx, cz);
                        cells[i] = (byte) packed;
                        // Swept data is read only for cells that show dust, so cells without dust
                        // stay 0 and do not disturb the hash.
                        swept[i] = lc != null ? OvAttach.getData(lc, ModAttachments.SWEPT_DUST) : 0;
                    }
                }
            }
            // The dimension is part of the key, so moving to another level with the same origin
            // still sends a new grid.
            long[] key = { ox, oz, level.m_46472_().m_135782_().hashCode(),
                    Arrays.hashCode(cells), Arrays.hashCode(swept) };
            if (Arrays.equals(key, LAST.get(p.m_20148_()))) continue;
            LAST.put(p.m_20148_(), key);
            PacketDistributor.sendToPlayer(p, new SporeDustPayload(ox, oz, side, cells, swept));
        }
    }

    static void forget(UUID uuid) {
        LAST.remove(uuid);
    }

    static void clear() {
        LAST.clear();
    }
}
