/*
 * Converts chunks near players toward overgrowth biomes on a configured cadence under a tick time
 * budget. onLevelTick checks the corruption switch, both conversion config flags, the scan phase
 * and TickBudget. sweep then gathers loaded, not-yet-fully-overgrown chunks around every
 * non-spectator player, shuffles them, and converts up to the per-scan limit. NEXT_SCAN holds
 * per-dimension cooldowns that sweep reads and writes, and onServerStopped clears it so a new
 * server session starts with no cooldowns.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.util.LoadedChunks;
import com.veltera.overgrownvegetation.util.TickPhases;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/**
 * 从玩家周围逐渐转化生物群系。
 *
 * <p>周期扫描每个非旁观玩家身周的已加载区块,把尚未完全园圃化的区块随机挑出一部分,
 * 交给 OvergrownBiomeConverter 转化。
 *
 * <p>内存记账:每个区块处理后设冷却,已园圃化的用 rescan 间隔,否则用 miss 间隔;
 * 冷却期内不再扫描。每次扫描受 TickBudget 时间预算约束。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeBiomeSweep {

    /** 维度 → 区块长 → 下次允许扫描的游戏时间 */
    private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> NEXT_SCAN = new HashMap<>();
    private static final int SCAN_MAP_MAX_ENTRIES = 20000;

    private SporeBiomeSweep() {
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        NEXT_SCAN.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (CorruptionSwitch.isOff()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;
        // Both conversion toggles must be on; turning off either one disables the whole sweep.
        if (!common.convertToOvergrownBiome.get() || !common.convertToOvergrowthBiome.get()) {
            return;
        }

        int interval = Math.max(1, common.overgrowthBiomeScanIntervalTicks.get());
        if (!TickPhases.isDue(level.getGameTime(), 41, interval)) {
            return;
        }
        if (!TickBudget.mayStart(PerfJob.SPORE_BIOME_SWEEP)) {
            return;
        }
        // The finally block reports elapsed time to TickBudget even when sweep throws.
        long started = TickBudget.begin();
        try {
            sweep(level, common);
        } finally {
            TickBudget.end(PerfJob.SPORE_BIOME_SWEEP, started, 1);
        }
    }

    private static void sweep(ServerLevel level, OvergrownVegetationConfig.Common common) {
        int radius = Math.max(1, common.overgrowthBiomeScanRadiusChunks.get());
        int limit = Math.max(1, common.overgrowthBiomeMaxConvertsPerScan.get());
        long now = level.getGameTime();
        Long2LongOpenHashMap nextScan = NEXT_SCAN.computeIfAbsent(level.dimension(), key -> newScanMap());

        // 周围区块去重收集 —— 多个玩家范围重叠时每个区块只算一次
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayList candidates = new LongArrayList();
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            ChunkPos center = player.chunkPosition();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int chunkX = center.x + dx;
                    int chunkZ = center.z + dz;
                    long key = ChunkPos.asLong(chunkX, chunkZ);
                    // A chunk still on cooldown is skipped, but it has already been added to seen,
                    // so overlapping player ranges never recheck it; with radius 2, each player
                    // covers a 5 by 5 square of 25 chunks.
                    if (!seen.add(key) || now < nextScan.get(key)) {
                        continue;
                    }
                    if (!LoadedChunks.loaded(level, chunkX, chunkZ)) {
                        continue;
                    }
                    // 以海平面高度的区块中心一格代表整个区块
                    sample.set((chunkX << 4) + 8, level.getSeaLevel(), (chunkZ << 4) + 8);
                    // Chunks already fully overgrown at the sample point are not candidates and
                    // get no cooldown entry, so each scan re-examines them, at the cost of only a
                    // biome lookup.
                    if (!ModBiomes.isFullyOvergrown(level.getBiome(sample))) {
                        candidates.add(key);
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Shuffling stops the per-scan limit from always favouring the chunks collected first,
        // which start at the first player's corner of the range.
        shuffle(candidates, level.random);

        int converted = Math.min(limit, candidates.size());
        for (int i = 0; i < converted; i++) {
            // 第一个区块必做,其余视本 tick 剩余预算而定
            if (i > 0 && !TickBudget.timeLeft()) {
                // Chunks cut off by the budget get no cooldown here, so they become candidates
                // again on the next scan.
                break;
            }
            long key = candidates.getLong(i);
            ChunkPos chunk = new ChunkPos(key);
            // Both converters run on the same chunk, the overgrowth one first; the biome is then
            // read back at the chunk middle at sea level to choose the cooldown.
            OvergrownBiomeConverter.maybeConvertToOvergrowth(level, chunk);
            OvergrownBiomeConverter.maybeConvert(level, chunk);
            // 已园圃化的区块与未转化的区块使用不同的重扫冷却
            boolean done = ModBiomes.isOvergrownLike(level.getBiome(
                    chunk.getMiddleBlockPosition(level.getSeaLevel())));
            nextScan.put(key, now + (done
                    ? common.overgrowthBiomeRescanTicks.get()
                    : common.overgrowthBiomeMissRescanTicks.get()));
        }
        // The size check runs once per scan, after the inserts, so the map can pass 20000 by up to
        // one scan's conversions before clearing; clearing resets every chunk in this dimension to
        // never scanned.
        if (nextScan.size() > SCAN_MAP_MAX_ENTRIES) {
            // 表过大时整体清空,之后重新扫描
            nextScan.clear();
        }
    }

    private static Long2LongOpenHashMap newScanMap() {
        Long2LongOpenHashMap map = new Long2LongOpenHashMap();
        map.defaultReturnValue(Long.MIN_VALUE); // 从未扫过:now < MIN_VALUE 永远为假
        return map;
    }

    private static void shuffle(LongArrayList list, RandomSource random) {
        // Fisher-Yates shuffle: each position, from the end down, swaps with a random index at or
        // below it.
        for (int i = list.size() - 1; i > 0; i--) {
            int swap = random.nextInt(i + 1);
            long tmp = list.getLong(i);
            list.set(i, list.getLong(swap));
            list.set(swap, tmp);
        }
    }
}
