/*
 * Records, for each dimension, which chunk sections the wall has recently passed through, and
 * until which game tick. The wall marks sections and prunes expired ones, and percentAt turns a
 * section's remaining time into a strength that fades linearly. Every dimension's data lives in
 * memory only and is wiped when the server stops.
 */
package com.veltera.overgrownvegetation.wall;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 壁が通ったセクションに一時的な胞子の通り道を記録する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WallSporeTrail {

    /**
     * Keyed by dimension, then by packed section position, and the value is the game tick at which
     * the trail expires.
     */
    private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> UNTIL = new HashMap<>();

    private WallSporeTrail() {
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        UNTIL.clear();
    }

    static void mark(ServerLevel level, BlockPos pos, long now) {
        Long2LongOpenHashMap map = UNTIL.computeIfAbsent(level.m_46472_(), k -> new Long2LongOpenHashMap());
        long key = SectionPos.m_175568_(pos);
        long until = now + WallTuning.sporeTrailTicks;
        // A missing key reads as 0, so the first mark always writes. Later marks only rewrite when
        // they extend expiry by over 100 ticks; with until 13000, a stored 12950 is kept and a
        // stored 12800 is replaced.
        if (map.get(key) < until - 100L) {
            map.put(key, until);
        }
    }

    public static double percentAt(ServerLevel level, BlockPos pos) {
        Long2LongOpenHashMap map = UNTIL.get(level.m_46472_());
        if (map == null || map.isEmpty()) {
            return 0.0;
        }
        long left = map.get(SectionPos.m_175568_(pos)) - level.m_46467_();
        if (left <= 0L) {
            return 0.0;
        }
        // Strength scales with the time left; 6000 of 12000 ticks remaining at 60 percent gives
        // 30. Sections never marked read 0 and fall under the check above.
        return WallTuning.sporeTrailPercent * Math.min(1.0, (double) left / WallTuning.sporeTrailTicks);
    }

    static void prune(ServerLevel level) {
        Long2LongOpenHashMap map = UNTIL.get(level.m_46472_());
        if (map != null) {
            long now = level.m_46467_();
            // Drops entries whose expiry has been reached, matching the left <= 0 cutoff in
            // percentAt.
            map.long2LongEntrySet().removeIf(e -> e.getLongValue() <= now);
        }
    }
}
