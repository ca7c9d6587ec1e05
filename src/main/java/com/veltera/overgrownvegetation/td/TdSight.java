/*
 * Tracks how far each player can see for TD purposes and which players are near a target. report
 * stores a client's claimed sight, clamped to 0–1024, by UUID, and of caps it at the server view
 * distance in blocks. around lists players in the level within 512 blocks of the target with their
 * sight, unless a test list is set. Logout and server stop clear the stored values.
 */
package com.veltera.overgrownvegetation.td;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * TD の目標付近にいるプレイヤーと、それぞれの視認距離をまとめる。
 * 視認距離はクライアントの自己報告を、サーバーの描画距離で押さえて使う。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TdSight {

    /**
     * A snapshot of a player's horizontal position and sight in blocks.
     */
    public record Viewer(double x, double z, double sight) {
    }

    /** 報告値の上限(ブロック)。 */
    private static final int MAX_SIGHT = 1024;

    /**
     * Clamped sight reports by player UUID, kept until logout or server stop.
     */
    private static final Map<UUID, Integer> REPORTED = new HashMap<>();
    /** テスト用に差し替える視認者一覧。null なら実際のプレイヤーから求める。 */
    @Nullable
    private static List<Viewer> viewersForTests;

    /** クライアントが報告した視認距離を記録する。 */
    public static void report(ServerPlayer player, int sight) {
        // Example: a report of 5000 is stored as 1024, and −3 is stored as 0.
        REPORTED.put(player.getUUID(), Mth.clamp(sight, 0, MAX_SIGHT));
    }

    /** プレイヤーの視認距離(ブロック)。報告があればサーバーの描画距離と小さい方、無ければ描画距離。 */
    public static double of(ServerPlayer player) {
        // The view distance is in chunks. Example: 12 chunks × 16 = 192 blocks.
        final double viewDistance = player.server.getPlayerList().getViewDistance() * 16.0;
        final Integer reported = REPORTED.get(player.getUUID());
        // Example: a report of 300 with a view distance of 192 gives 192, so a client cannot claim
        // more than the server sends.
        return reported != null ? Math.min(reported, viewDistance) : viewDistance;
    }

    /** 目標から水平512ブロック以内にいるこの次元のプレイヤー。 */
    static List<Viewer> around(ServerLevel level, BlockPos target) {
        if (viewersForTests != null) {
            return viewersForTests;
        }
        final double zx = target.getX() + 0.5;
        final double zz = target.getZ() + 0.5;
        // 262144 is 512 squared, matching the horizontal 512-block radius.
        final double zoneRadiusSq = 262144.0;
        final List<Viewer> viewers = new ArrayList<>(2);
        // level.players() holds only this level's players, so other dimensions are excluded.
        for (final ServerPlayer player : level.players()) {
            final double dx = player.getX() - zx;
            final double dz = player.getZ() - zz;
            if (dx * dx + dz * dz <= zoneRadiusSq) {
                viewers.add(new Viewer(player.getX(), player.getZ(), of(player)));
            }
        }
        return viewers;
    }

    /** テスト用: 視認者一覧を差し替える(null で元に戻す)。 */
    static void setViewersForTests(@Nullable List<Viewer> viewers) {
        // List.copyOf detaches the stored list from later changes by the caller.
        viewersForTests = viewers != null ? List.copyOf(viewers) : null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        REPORTED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        REPORTED.clear();
        // The test override is reset as well, so it cannot carry into the next server.
        viewersForTests = null;
    }

    private TdSight() {
    }
}
