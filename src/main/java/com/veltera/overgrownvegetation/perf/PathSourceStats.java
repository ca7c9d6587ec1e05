/*
 * Counts path searches by source in five fixed slots, tracking calls, time, null results, paths
 * that fail m_77403_ and node totals. onServerTick writes one log line every 400 ticks while
 * HordeMeter.on holds and zeroes each slot it prints.
 */
package com.veltera.overgrownvegetation.perf;

import com.mojang.logging.LogUtils;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerPack;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.spawn.PlantMarch;

import java.util.Locale;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 経路探しの呼び出しを主体ごとに数え、HordeMeter が有効な間は 20 秒ごとにログへ出す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PathSourceStats {
    private static final Logger LOGGER = LogUtils.getLogger();

    static final String[] NAMES = {"後続", "行進", "相手", "ほか", "バニラ"};
    private static final long[] calls = new long[NAMES.length];
    private static final long[] nanos = new long[NAMES.length];
    private static final long[] nulls = new long[NAMES.length];
    private static final long[] unreach = new long[NAMES.length];
    private static final long[] nodes = new long[NAMES.length];
    private static int ticks;

    private PathSourceStats() {
    }

    /** 経路探しの後に呼び、主体ごとに回数・かかった時間・結果を数える。 */
    public static void record(Mob mob, long elapsed, Path path) {
        // Checked in order, with index matching NAMES: non-mod mobs get 4; a non-leader in a
        // non-empty external pack gets 0 if it has no m_5448_ target or its m_20280_ value to it
        // is at least 100; a marching mob with no target gets 1; any other mob with a target gets
        // 2; the rest get 3.
        int source;
        if (!HordeMeter.isMod(mob)) {
            source = 4;
        } else {
            CrawlerPack pack = CrawlerPack.externalOf(mob);
            if (pack != null && pack.size() > 0 && pack.leader() != mob
                    && (mob.m_5448_() == null || mob.m_20280_(mob.m_5448_()) >= 100.0)) {
                source = 0;
            } else if (PlantMarch.active(mob) && mob.m_5448_() == null) {
                source = 1;
            } else if (mob.m_5448_() != null) {
                source = 2;
            } else {
                source = 3;
            }
        }
        calls[source]++;
        nanos[source] += elapsed;
        // Null paths add to nulls only, so the node totals count non-null paths alone.
        if (path == null) {
            nulls[source]++;
        } else {
            if (!path.m_77403_()) {
                unreach[source]++;
            }
            nodes[source] += path.m_77398_();
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!HordeMeter.on) {
            ticks = 0;
            return;
        }
        // 400 tick(20 秒)ごとに出す。
        if (++ticks < 400) {
            return;
        }
        StringBuilder line = new StringBuilder("経路の出どころ(20 秒):");
        for (int i = 0; i < NAMES.length; i++) {
            if (calls[i] == 0) {
                continue;
            }
            // Locale.ROOT keeps the decimal point a period. With 200,000,000 ns over 400 ticks and
            // 100 calls, that is 0.50 ms per tick and 2.00 ms per call; the node average divides
            // by non-null paths and shows 0.0 when there are none.
            line.append(String.format(Locale.ROOT,
                    " %s %d 回 %.2f ms/tick(1 回 %.2f ms)・無し %d・届かない %d・節 平均 %.1f |",
                    NAMES[i],
                    calls[i],
                    (nanos[i] / 1.0e6) / ticks,
                    (nanos[i] / 1.0e6) / calls[i],
                    nulls[i],
                    unreach[i],
                    calls[i] - nulls[i] == 0 ? 0.0 : (double) nodes[i] / (calls[i] - nulls[i])));
            // Slots with no calls are skipped, so their counters stay as they are until a later
            // call makes them print.
            calls[i] = nanos[i] = nulls[i] = unreach[i] = nodes[i] = 0L;
        }
        line.append(' ').append(FlowFields.describe());
        LOGGER.info(line.toString());
        ticks = 0;
    }
}
