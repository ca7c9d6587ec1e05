/*
 * Keeps short-lived, per-dimension chunk concentration marks in memory. mark records a percentage
 * clamped to 100 for a chunk key, keeping the higher value when the same chunk is marked twice in
 * one tick. percentAt returns that value only while the mark is at most FRESH_TICKS old, so
 * callers must mark again every few ticks to keep it visible. Stale entries are swept from mark at
 * most once per SWEEP_INTERVAL, and everything is dropped when the server stops.
 */
package com.veltera.overgrownvegetation.spore;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * チャンクごとの濃度のしるし。{@link #mark} でチャンクに濃度を記録し、
 * {@link #percentAt} で読む。しるしは記録したティックから {@link #FRESH_TICKS} の間だけ有効で、
 * 叩き続けなければ消える。保存はされず、古いしるしは定期的に掃除する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PediculaCover {

    private PediculaCover() {}

    /** しるしの有効期間(tick)。 */
    private static final long FRESH_TICKS = 2;

    /** 古いしるしを掃除する間隔(tick)。 */
    private static final long SWEEP_INTERVAL = 200L;

    private static final class Mark {
        long gameTime;
        double percent;
    }

    /** 次元ごと: chunkKey → しるし。 */
    private static final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<Mark>> MARKS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_SWEEP = new HashMap<>();

    /** サーバー停止で表を捨てる。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MARKS.clear();
        LAST_SWEEP.clear();
    }

    /** しるしを付ける。同じティックの複数は強い方を残す。濃度は 100 で切り、0 以下は記録しない。 */
    public static void mark(ServerLevel level, long chunkKey, double percent) {
        // Zero or negative values never create a mark, so they also never replace an existing one.
        if (percent <= 0.0) {
            return;
        }
        long gameTime = level.m_46467_();
        Long2ObjectOpenHashMap<Mark> table = MARKS.computeIfAbsent(level.m_46472_(), k -> new Long2ObjectOpenHashMap<>());
        // Sweeping happens only here, so a dimension that is never marked again keeps its old
        // entries until the server stops.
        sweep(level.m_46472_(), table, gameTime);
        Mark mark = table.get(chunkKey);
        if (mark == null) {
            mark = new Mark();
            table.put(chunkKey, mark);
        } else if (mark.gameTime == gameTime) {
            mark.percent = Math.max(mark.percent, Math.min(100.0, percent));
            return;
        }
        mark.gameTime = gameTime;
        mark.percent = Math.min(100.0, percent);
    }

    /** 有効なしるしの濃度。無いか古ければ 0。 */
    public static double percentAt(ServerLevel level, long chunkKey) {
        Long2ObjectOpenHashMap<Mark> table = MARKS.get(level.m_46472_());
        if (table == null || table.isEmpty()) {
            return 0.0;
        }
        Mark mark = table.get(chunkKey);
        return mark != null && isFresh(mark, level.m_46467_()) ? mark.percent : 0.0;
    }

    private static boolean isFresh(Mark mark, long gameTime) {
        long age = gameTime - mark.gameTime;
        // A mark whose time is later than the current tick has a negative age, so it reads as 0
        // and is removed by the next sweep.
        return age >= 0 && age <= FRESH_TICKS;
    }

    /** SWEEP_INTERVAL ごとに古いしるしを落とす。 */
    private static void sweep(ResourceKey<Level> dimension, Long2ObjectOpenHashMap<Mark> table, long gameTime) {
        Long lastSweep = LAST_SWEEP.get(dimension);
        // A stored sweep time later than gameTime gives a negative difference, which forces an
        // immediate sweep instead of waiting for the interval.
        if (lastSweep != null && gameTime - lastSweep >= 0L && gameTime - lastSweep < SWEEP_INTERVAL) {
            return;
        }
        LAST_SWEEP.put(dimension, gameTime);
        table.values().removeIf(mark -> !isFresh(mark, gameTime));
    }
}
