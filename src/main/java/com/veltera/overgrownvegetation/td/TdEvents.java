/*
 * Static hooks that the landmark block and other systems call to report damage or removal, and to
 * ask about the running event. Each call reads TdData for the server and compares the stored
 * event's dimension and target with the given level and position, so an event in another dimension
 * counts as absent. Destruction and removal end the event through TdTicker, while the query
 * methods only read state.
 */
package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * タワーディフェンスの戦局フック（対外 API）。
 */
public final class TdEvents {

    private TdEvents() {}

    /**
     * ターゲットブロックの耐久が 0 になったときに呼ばれる。
     * 本戦中のターゲットなら {@link TdTicker#defeat} で負けにし、
     * それ以外なら耐久を満タンへ戻す。
     */
    public static void onTargetDestroyed(ServerLevel level, BlockPos pos) {
        TdData data = TdData.get(level.getServer());
        TdData.Event event = data.active();
        // Only an active event whose landmark is exactly this block in this dimension loses; a
        // landmark destroyed during the warning phase, or one not tied to the event, is restored
        // instead.
        if (event != null && event.dimension().equals(level.dimension()) && event.target().equals(pos)) {
            TdTicker.defeat(level, data, event);
            return;
        }
        // 侵攻と無関係に壊された場合は耐久を満タンへ戻す
        TargetBlockEntity container = TdTargets.get(level, pos);
        // A position without a target block entity is only logged.
        if (container != null) container.resetHp();
        OvergrownVegetation.LOGGER.info(
            "TD: 侵攻中でないターゲット {} の耐久が 0 になったので満タンへ戻した", pos);
    }

    /**
     * ターゲットブロックが耐久 0 以外で消えた場合。
     * 本戦中なら負け、警告中なら {@link TdData.Outcome#CANCELLED} で中止する。
     */
    public static void onTargetRemoved(ServerLevel level, BlockPos pos) {
        TdData data = TdData.get(level.getServer());
        TdData.Event live = data.live();
        // Removal of any block other than the live event's landmark in this dimension is ignored.
        if (live == null || !live.dimension().equals(level.dimension()) || !live.target().equals(pos)) {
            return;
        }
        if (live.state() == TdData.State.ACTIVE) {
            OvergrownVegetation.LOGGER.info(
                "TD: 侵攻中のターゲット {} が耐久 0 以外で無くなったので負けにする", pos);
            TdTicker.defeat(level, data, live);
        } else {
            // During the warning phase, removal cancels the event instead of counting as a defeat.
            TdTicker.cancel(level.getServer(), data, live, TdData.Outcome.CANCELLED, level.getGameTime());
        }
    }

    /**
     * この座標のターゲットが敗北処理中か。
     */
    public static boolean isDefeating(ServerLevel level, BlockPos pos) {
        return TdData.get(level.getServer()).isDefeating(level.dimension(), pos);
    }

    /**
     * 一時停止中か。このディメンションに進行中のイベントが無ければ {@code true}。
     */
    public static boolean isPaused(ServerLevel level) {
        TdData.Event event = TdData.get(level.getServer()).live();
        // No live event in this dimension reads as paused, which is the same answer as for a
        // paused event.
        if (event == null || !event.dimension().equals(level.dimension())) return true;
        return event.paused();
    }

    /**
     * 本戦中のイベントのターゲットがこの座標か。
     */
    public static boolean isSiegeLive(ServerLevel level, @Nullable BlockPos target) {
        if (target == null) return false;
        TdData.Event active = TdData.get(level.getServer()).active();
        return active != null
            && active.dimension().equals(level.dimension())
            && active.target().equals(target);
    }

    /**
     * 進行中イベントのターゲットから防衛抑制半径内か。
     */
    public static boolean suppressesEcosystemDefense(ServerLevel level, BlockPos pos) {
        BlockPos target = activeTarget(level);
        if (target == null) return false;
        double radius = com.veltera.overgrownvegetation.data.DesignData.td().defenseSuppressRadius();
        // Compares squared distances, so a radius of 16 covers blocks up to distSqr 256, with the
        // edge included.
        return target.distSqr(pos) <= radius * radius;
    }

    /**
     * 進行中イベントのターゲットがこの座標か（同じディメンションのみ）。
     */
    public static boolean isActiveTarget(ServerLevel level, BlockPos pos) {
        TdData.Event event = TdData.get(level.getServer()).live();
        return event != null && event.dimension().equals(level.dimension())
            && event.target().equals(pos);
    }

    /** 進行中イベントのターゲット座標（同じディメンションに無ければ {@code null}）。 */
    @Nullable
    public static BlockPos activeTarget(ServerLevel level) {
        TdData.Event event = TdData.get(level.getServer()).live();
        return event != null && event.dimension().equals(level.dimension())
            ? event.target() : null;
    }

    /**
     * 現在進行中のイベントID（無ければ{@code null}）。
     */
    @Nullable
    public static String activeEventId(ServerLevel level) {
        TdData.Event event = TdData.get(level.getServer()).live();
        // Unlike activeTarget, this makes no dimension check: the id of any live event is
        // returned.
        return event != null ? event.eventId() : null;
    }

    /**
     * 渡されたイベントIDが、現在進行中のイベントのものか。
     */
    public static boolean isLiveEvent(ServerLevel level, String eventId) {
        TdData.Event event = TdData.get(level.getServer()).live();
        // Compares the UUID's string form, so the id passed in must be in the same form that
        // eventId() produces.
        return event != null && event.eventId().equals(eventId);
    }
}
