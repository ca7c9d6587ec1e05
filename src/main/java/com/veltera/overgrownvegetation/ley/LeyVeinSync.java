/*
 * Builds a 48×48 heat map for each online player every twentieth server tick and sends it as a
 * LeyVeinMapPayload. The grid uses 4-block cells around the player, and each cell holds a scaled
 * ley-line distance and an overgrown-biome flag. LAST keeps each player's window origin, dimension
 * hash and content hash. This lets the window stay put until the player drifts far from its
 * centre, and an unchanged map is not resent. Outside the overworld, a single empty payload goes
 * out per dimension change, and logout drops the player's entry.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.network.LeyVeinMapPayload;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 服务端每 20 tick 为每个玩家发送以其位置为中心的地脉距离与过度生长群系热图；内容未变时不重发。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class LeyVeinSync {
    /** 热图边长（格）。 */
    static final int SIZE = 48;
    /** 每格边长（方块）。 */
    private static final int CELL = 4;
    /** 玩家偏离窗口中心超过该方块数时重定位。 */
    static final int RESEND = 32;
    private static final int INTERVAL = 20;

    /**
     * Per-player state keyed by UUID, laid out as {originX, originZ, dimensionHash, contentHash};
     * the logout handler removes entries from it.
     */
    private static final Map<java.util.UUID, long[]> LAST = new HashMap<>();

    private LeyVeinSync() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips nineteen of every twenty ticks, so each player is processed at most once per 20
        // ticks.
        if (event.getServer().m_129921_() % INTERVAL != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) send(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the state means a later login starts with no entry and gets a full map on its
        // first send.
        LAST.remove(event.getEntity().m_20148_());
    }

    private static void send(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Only the hash of the dimension id is stored so it fits the long[] state; a dimension
        // change shows as a mismatch in slot 2.
        long dimensionHash = level.m_46472_().m_135782_().hashCode();
        long[] last = LAST.get(player.m_20148_());
        // Other dimensions get one empty payload (size 0, empty arrays) on arrival, recorded with
        // zero origin and hash so later ticks there send nothing.
        if (level.m_46472_() != Level.f_46428_) {
            if (last == null || last[2] != dimensionHash) {
                LAST.put(player.m_20148_(), new long[] {0, 0, dimensionHash, 0});
                PacketDistributor.sendToPlayer(player, new LeyVeinMapPayload(0, 0, 0, new byte[0], new byte[0]));
            }
            return;
        }

        int originX;
        int originZ;
        // Re-centres when there is no state, the dimension changed, or the player is more than
        // RESEND blocks from the window centre (origin + 96) on either axis; e.g. origin 0, player
        // x 130 → |130 - 0 - 96| = 34 > 32.
        if (last == null || last[2] != dimensionHash
                || Math.abs(player.m_146903_() - last[0] - SIZE * CELL / 2) > RESEND
                || Math.abs(player.m_146907_() - last[1] - SIZE * CELL / 2) > RESEND) {
            // floorDiv snaps the origin down to a multiple of CELL, rounding toward negative
            // infinity: player x -1 → floorDiv(-97, 4) = -25 → origin -100.
            originX = Math.floorDiv(player.m_146903_() - SIZE * CELL / 2, CELL) * CELL;
            originZ = Math.floorDiv(player.m_146907_() - SIZE * CELL / 2, CELL) * CELL;
        } else {
            originX = (int) last[0];
            originZ = (int) last[1];
        }

        long seed = level.m_7328_();
        byte[] density = new byte[SIZE * SIZE];
        byte[] thicknessRamp = new byte[SIZE * SIZE];
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        int headY = player.m_146904_();

        for (int zi = 0; zi < SIZE; zi++) {
            for (int xi = 0; xi < SIZE; xi++) {
                // Samples the centre of each cell, CELL/2 = 2 blocks in from its corner.
                int x = originX + xi * CELL + CELL / 2;
                int z = originZ + zi * CELL + CELL / 2;
                // Distance is scaled by 4 and clamped at 255 before the byte cast, so 128–255
                // become negative Java bytes carrying the unsigned value.
                density[zi * SIZE + xi] = (byte) Math.min(255, (int) Math.round(
                        LeyLines.distanceToLine(seed, x, z) * 4.0));
                // The biome is looked up only where ChunkEdgeGuard.ready allows, otherwise the
                // cell stays 0; sampling uses the player's block Y for every cell.
                thicknessRamp[zi * SIZE + xi] =
                        ChunkEdgeGuard.ready(level, x >> 4, z >> 4)
                                && ModBiomes.isOvergrownLike(level.m_204166_(position.m_122178_(x, headY, z)))
                        ? (byte) 0xFF : 0;
            }
        }

        // One four-slot comparison catches a moved origin, a new dimension or changed contents of
        // either array.
        long[] next = {originX, originZ, dimensionHash,
                31L * Arrays.hashCode(density) + Arrays.hashCode(thicknessRamp)};
        // Arrays.equals is false when last is null, so a player's first map is always sent.
        if (Arrays.equals(next, last)) return;
        LAST.put(player.m_20148_(), next);
        PacketDistributor.sendToPlayer(player,
                new LeyVeinMapPayload(originX, originZ, SIZE, density, thicknessRamp));
    }
}
