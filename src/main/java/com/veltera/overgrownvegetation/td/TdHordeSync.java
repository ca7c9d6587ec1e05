/*
 * Sends each player the virtual swarm views that lie within 512 blocks horizontally in the same
 * level, trimmed to the nearest 256. views turns each swarm into a view: view works out a heading,
 * speed and remaining distance, and counts works out the per-species numbers. SENT records which
 * players last received a non-empty payload. A player who drops out of range then gets exactly one
 * empty payload that erases their display. clearAll, logout and server stop empty that set.
 */
package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.network.TdHordePayload;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * TD の仮想部隊(VirtualSwarm)を、同じ次元で送出半径内にいるプレイヤーのクライアントへ同期する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TdHordeSync {

    /** 送る距離(ブロック、水平)。 */
    static final double SEND_RADIUS = 512.0;

    /**
     * 前回部隊を送ったプレイヤー。範囲外へ出たプレイヤーに空ペイロードを送って表示を消すのに使う。
     */
    private static final Set<UUID> SENT = new HashSet<>();

    /**
     * 現況を各プレイヤーへ送る。範囲内に部隊が無く、前回送っていたプレイヤーには空を送って消す。
     */
    static void send(ServerLevel level, TdData.Event data, TdTable table) {
        // Views are built once per call and shared by all players; swarms with no valid counts are
        // already left out here.
        final List<TdHordePayload.Swarm> swarms = views(data, table);
        // Squared distances avoid a square root per swarm; 512 × 512 = 262144.
        final double areaSq = SEND_RADIUS * SEND_RADIUS;
        final MinecraftServer server = level.getServer();
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            final List<TdHordePayload.Swarm> inRange = new ArrayList<>();
            // Players in another dimension skip the loop, keep an empty list and fall into the
            // clearing branch below.
            if (player.level() == level) {
                for (final TdHordePayload.Swarm swarm : swarms) {
                    final double dx = swarm.x() - player.getX();
                    final double dz = swarm.z() - player.getZ();
                    if (dx * dx + dz * dz <= areaSq) {
                        inRange.add(swarm);
                    }
                }
            }
            if (inRange.isEmpty()) {
                // 前回送った先にだけ空を送って表示を消す
                if (SENT.remove(player.getUUID())) {
                    PacketDistributor.sendToPlayer(player, new TdHordePayload(List.of()));
                }
                continue;
            }
            // 多すぎる場合は近い順に256件で切る
            final List<TdHordePayload.Swarm> send;
            // Example: 300 swarms in range are sorted by squared distance and the 44 farthest are
            // dropped.
            if (inRange.size() > 256) {
                final double ax = player.getX();
                final double az = player.getZ();
                inRange.sort(Comparator.comparingDouble(
                        s -> (s.x() - ax) * (s.x() - ax) + (s.z() - az) * (s.z() - az)));
                // The subList view is copied into its own list before being handed to the payload.
                send = new ArrayList<>(inRange.subList(0, 256));
            } else {
                send = inRange;
            }
            PacketDistributor.sendToPlayer(player, new TdHordePayload(send));
            // Recording the player here is what lets a later out-of-range call clear their
            // display.
            SENT.add(player.getUUID());
        }
    }

    /** 送った全員に空を送って表示を消す。 */
    static void clearAll(MinecraftServer server) {
        if (SENT.isEmpty()) {
            return;
        }
        // Players no longer online come back null from getPlayer and are skipped; the set is still
        // cleared afterwards.
        for (final UUID uuid : SENT) {
            final ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, new TdHordePayload(List.of()));
            }
        }
        SENT.clear();
    }

    /** 全仮想部隊のクライアント向け表示データ。イベントが ACTIVE かつ一時停止中でない場合だけ移動させる。 */
    static List<TdHordePayload.Swarm> views(TdData.Event data, TdTable table) {
        // Swarms are still sent when the event is not active or is paused, but with speed and
        // distance zero, so clients show them standing still.
        final boolean active = data.state() == TdData.State.ACTIVE && !data.paused();
        // Adding 0.5 aims at the block's center rather than its corner.
        final double tx = data.target().getX() + 0.5;
        final double tz = data.target().getZ() + 0.5;
        final double hold = TdTicker.holdRing(table);
        final List<TdHordePayload.Swarm> result = new ArrayList<>(data.virtual.size());
        for (final TdData.VirtualSwarm swarm : data.virtual) {
            final TdHordePayload.Swarm view = view(swarm, tx, tz, hold, active);
            if (view != null) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * 1部隊の表示データ。横移動中は接線方向と横移動の速度・残り距離、それ以外は目標への方向と
     * 保持リングまでの残り距離。数を持たない部隊は null。
     */
    @Nullable
    static TdHordePayload.Swarm view(TdData.VirtualSwarm swarm, double tx, double tz, double hold, boolean active) {
        final List<TdHordePayload.Count> counts = counts(swarm);
        if (counts.isEmpty()) {
            return null;
        }
        final double dx = tx - swarm.x;
        final double dz = tz - swarm.z;
        final double gap = Math.sqrt(dx * dx + dz * dz);
        // When a swarm sits on the target (gap ≤ 1e-6), the heading falls back to (0, 1) to avoid
        // dividing by zero.
        final float goalX = gap > 1e-6 ? (float) (dx / gap) : 0f;
        final float goalZ = gap > 1e-6 ? (float) (dz / gap) : 1f;
        // A NaN sidestepAngle means the swarm is not sidestepping; a zero gap also skips this
        // branch because the swarm's angle around the target is undefined.
        if (!Double.isNaN(swarm.sidestepAngle) && gap > 1e-6) {
            // 横移動: 目標から見た現在角と横移動先の角の差を、旋回半径(保持リング以上)に沿った弧長として送る
            final double angle = Math.atan2(-dz, -dx);
            final double rem = TdTicker.angleBetween(angle, swarm.sidestepAngle);
            // The sign of the remaining angle picks the turning direction, and (-sin, cos) times
            // the sign is the tangent to the circle around the target.
            final double sign = rem >= 0 ? 1.0 : -1.0;
            final double perp = Math.max(gap, hold);
            final float speed = active ? (float) TdTicker.sidestepSpeed(swarm) : 0f;
            // Example: rem = 0.5 rad, gap = 40 and hold = 60 give an arc length of 0.5 × 60 = 30
            // blocks.
            final float target = active ? (float) (Math.abs(rem) * perp) : 0f;
            return new TdHordePayload.Swarm(viewId(swarm), swarm.x, (float) swarm.y, swarm.z,
                    (float) (-Math.sin(angle) * sign), (float) (Math.cos(angle) * sign), speed, target,
                    swarm.air, counts);
        }
        // Swarms already inside the hold ring stop. Example: gap 100 and hold 60 leave 40 blocks
        // to travel.
        final boolean moving = active && gap > hold && swarm.speed > 0;
        final float speed = moving ? (float) swarm.speed : 0f;
        final float target = moving ? (float) (gap - hold) : 0f;
        return new TdHordePayload.Swarm(viewId(swarm), swarm.x, (float) swarm.y, swarm.z,
                goalX, goalZ, speed, target, swarm.air, counts);
    }

    /** 部隊内の種ごとの数。0以下やレジストリに無い種は飛ばす。 */
    static List<TdHordePayload.Count> counts(TdData.VirtualSwarm swarm) {
        final List<TdHordePayload.Count> out = new ArrayList<>(swarm.counts.size());
        for (final Object2IntMap.Entry<String> entry : swarm.counts.object2IntEntrySet()) {
            // Zero or negative counts are dropped so the client never shows empty species.
            if (entry.getIntValue() <= 0) {
                continue;
            }
            // An id that is not in the entity registry yields an empty Optional and is skipped
            // without error.
            EntityType.byString(entry.getKey())
                    .ifPresent(type -> out.add(new TdHordePayload.Count(type, entry.getIntValue())));
        }
        return out;
    }

    /** クライアント側の表示キー。 */
    static int viewId(TdData.VirtualSwarm swarm) {
        // The key depends only on id, so it stays the same across sends while the swarm keeps its
        // id.
        return swarm.id.hashCode();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgetting the player avoids sending to someone who has left; on rejoin they start
        // outside SENT.
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server in the same process, so it is reset here.
        SENT.clear();
    }

    private TdHordeSync() {
    }
}
