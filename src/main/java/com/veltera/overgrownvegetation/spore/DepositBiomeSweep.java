/*
 * Gradually converts biomes around players. On each server level's post-tick, if the corruption
 * switch, both conversion options and the tick budget allow it, sweep collects loaded chunks that
 * are not yet fully overgrown within a square radius of each player. It shuffles them and runs the
 * converters on a capped number. A per-dimension map of next-scan times keeps each processed chunk
 * idle until its rescan delay passes; the map is emptied on server stop or when it grows too
 * large.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.util.LoadedChunks;
import com.veltera.overgrownvegetation.util.TickPhases;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** プレイヤー周辺でまだ完全に侵食されていないチャンクを低頻度で走査し、バイオム変換を進める。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DepositBiomeSweep {
    private DepositBiomeSweep() {}

    /**
     * Per dimension, packed chunk key to the earliest time that chunk is due again; only processed
     * chunks get entries.
     */
    private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> NEXT_SCAN = new HashMap<>();
    /**
     * Past this size the dimension's whole map is cleared, making every chunk due again.
     */
    private static final int SCAN_MAP_MAX_ENTRIES = 20_000;

    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        // Cleared so times from one server run don't carry into the next.
        NEXT_SCAN.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (CorruptionSwitch.isOff()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        if (!cfg.convertToOvergrownBiome.get() || !cfg.convertToOvergrowthBiome.get()) return;
        int interval = Math.max(1, cfg.overgrowthBiomeScanIntervalTicks.get());
        if (!TickPhases.isDue(level.m_46467_(), 41, interval)) return;
        // end runs in finally, so the elapsed time is recorded even if sweep throws.
        if (!TickBudget.mayStart(PerfJob.SPORE_DEPOSIT_SWEEP)) return;
        long start = TickBudget.begin();
        try {
            sweep(level, cfg);
        } finally {
            TickBudget.end(PerfJob.SPORE_DEPOSIT_SWEEP, start, 1);
        }
    }

    private static void sweep(ServerLevel level, OvergrownVegetationConfig.Common cfg) {
        int radius = Math.max(1, cfg.overgrowthBiomeScanRadiusChunks.get());
        int maxConverts = Math.max(1, cfg.overgrowthBiomeMaxConvertsPerScan.get());
        long now = level.m_46467_();
        // Defaults to Long.MIN_VALUE, so a chunk never scanned is always due.
        Long2LongOpenHashMap scanMap = NEXT_SCAN.computeIfAbsent(level.m_46472_(), p -> newScanMap());
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayList due = new LongArrayList();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            ChunkPos center = player.m_146902_();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int cx = center.f_45578_ + dx;
                    int cz = center.f_45579_ + dz;
                    long key = ChunkPos.m_45589_(cx, cz);
                    // Overlapping player squares count once: radius 2 covers 25 chunks per player,
                    // and two players one chunk apart share 20.
                    if (!seen.add(key)) continue;
                    if (now < scanMap.get(key)) continue;
                    // Unloaded chunks get no entry, so they are checked again once loaded.
                    if (!LoadedChunks.loaded(level, cx, cz)) continue;
                    // Samples the chunk's center column, block 8,8 within it, at the level's
                    // m_5736_ height.
                    pos.m_122178_((cx << 4) + 8, level.m_5736_(), (cz << 4) + 8);
                    if (!ModBiomes.isFullyOvergrown(level.m_204166_(pos))) due.add(key);
                }
            }
        }
        if (due.isEmpty()) return;
        // Spreads the capped conversions over all due chunks instead of favouring those found
        // first.
        shuffle(due, level.f_46441_);
        int count = Math.min(maxConverts, due.size());
        for (int i = 0; i < count; i++) {
            // The first chunk always runs; the rest only while budget remains, and chunks cut off
            // stay due.
            if (i > 0 && !TickBudget.timeLeft()) break;
            long key = due.getLong(i);
            ChunkPos cp = new ChunkPos(key);
            // 胞子場が段階 2 以上で、侵食済みのチャンクなら強制的に Overgrown にする。
            if (SporeConcentration.useField(level)) {
                SporeFieldServer.Cell field = SporeFieldServer.cell(cp.f_45578_, cp.f_45579_);
                if (field != null && field.stage() >= 2
                        && PhaseData.get(level).isOvergrownChunk(cp)) {
                    OvergrownBiomeConverter.forceOvergrown(level, cp);
                }
            }
            OvergrownBiomeConverter.maybeConvertToOvergrowth(level, cp);
            OvergrownBiomeConverter.maybeConvert(level, cp);
            // Re-read after conversion: an overgrown-like chunk waits the rescan delay, otherwise
            // the shorter-named miss delay.
            Holder<Biome> now0 = level.m_204166_(cp.m_151394_(level.m_5736_()));
            boolean done = ModBiomes.isOvergrownLike(now0);
            int delay = done ? cfg.overgrowthBiomeRescanTicks.get()
                    : cfg.overgrowthBiomeMissRescanTicks.get();
            scanMap.put(key, now + delay);
        }
        // Checked after writing, so the map can briefly exceed the limit.
        if (scanMap.size() > SCAN_MAP_MAX_ENTRIES) scanMap.clear();
    }

    private static Long2LongOpenHashMap newScanMap() {
        Long2LongOpenHashMap map = new Long2LongOpenHashMap();
        map.defaultReturnValue(Long.MIN_VALUE);
        return map;
    }

    private static void shuffle(LongArrayList list, net.minecraft.util.RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            // Fisher-Yates: each slot swaps with an index from 0 to i.
            int j = random.m_188503_(i + 1);
            long tmp = list.getLong(i);
            list.set(i, list.getLong(j));
            list.set(j, tmp);
        }
    }
}
