/*
 * Drives gradual corrosion of blocks in overgrown biomes. Placed blocks queue their chunk, and a
 * budgeted pass on scheduled level ticks takes chunks from that queue and from squares of chunks
 * around players. The pass scans each chunk's sections for blocks next to air or corrupted cells
 * and corrupts some of them at random. Two static per-dimension maps carry state between passes: a
 * dirty set of queued chunk keys, and a next-visit map of game times that holds back rescans of
 * player-area chunks. Queued chunks run before player-area chunks, each group in shuffled order,
 * and both maps are emptied when the server stops.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.util.ChunkCachedReader;
import com.veltera.overgrownvegetation.util.TickPhases;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Corrodes blocks in overgrown biomes near players: a block that touches air
 * or enough corrupted neighbors becomes a candidate, and its chance to be
 * corrupted grows with every corrupted neighbor. Chunks that found work are
 * revisited after the pass interval, idle chunks after the idle rescan delay.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BuildCorrosion {
    /**
     * Per dimension, maps a chunk key to the game time before which the player-area scan skips
     * that chunk. Queued dirty chunks never consult this map. newVisitMap sets the default to
     * Long.MIN_VALUE, so a chunk never visited is always due.
     */
    private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> NEXT_VISIT = new HashMap<>();
    /**
     * Per dimension, the chunk keys queued by markDirty. A key leaves the set when its chunk is
     * processed, fails the m_7232_ presence check, or is not a target biome. A chunk whose
     * surroundings are still loading keeps its key for a later pass.
     */
    private static final Map<ResourceKey<Level>, LongOpenHashSet> DIRTY = new HashMap<>();
    /**
     * Size threshold, checked after each pass, above which the whole next-visit map for that
     * dimension is dropped.
     */
    private static final int MAP_MAX_ENTRIES = 20_000;
    /**
     * Once this many candidates with corrupted neighbors are collected in one chunk, the scan of
     * that chunk stops early.
     */
    private static final int MAX_CANDIDATES = 512;
    /**
     * Cached once because Direction.values() builds a fresh array on each call, and the scan loops
     * over directions for every block.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private BuildCorrosion() {
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!WorldDifficultyData.on(level.m_7654_(), DifficultySetting.BUILD_CORROSION)) {
            return;
        }
        BlockState placed = event.getPlacedBlock();
        if (placed.m_60795_() || placed.m_204336_(ModTags.CORRUPTED)) {
            return;
        }
        BlockPos pos = event.getPos();
        if (!ModBiomes.isOvergrownLike(level.m_204166_(pos))) {
            return;
        }
        if (!CorruptionRegistry.canCorrupt(level, pos, placed)) {
            return;
        }
        markDirty(level, new ChunkPos(pos));
    }

    /**
     * Flag a chunk for prompt corrosion scanning.
     */
    public static void markDirty(ServerLevel level, ChunkPos chunk) {
        // The set absorbs duplicates, so many placements in one chunk between passes queue it only
        // once.
        DIRTY.computeIfAbsent(level.m_46472_(), key -> new LongOpenHashSet())
                .add(chunk.m_45588_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        NEXT_VISIT.clear();
        DIRTY.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (CorruptionSwitch.isOff()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var config = OvergrownVegetationConfig.COMMON;
        if (!WorldDifficultyData.on(level.m_7654_(), DifficultySetting.BUILD_CORROSION)
                || !config.convertToOvergrownBiome.get()) {
            return;
        }

        // Clamped so that a zero or negative config value still yields a valid schedule and a
        // positive cooldown for chunks that worked.
        int interval = Math.max(1, config.buildCorrosionIntervalTicks.get());
        if (!TickPhases.isDue(level.m_46467_(), 17, interval)) {
            return;
        }
        if (!TickBudget.mayStart(PerfJob.BUILD_CORROSION)) {
            return;
        }
        long started = TickBudget.begin();
        // The finally block reports the elapsed time to TickBudget even if the pass throws, with a
        // count of one per pass.
        try {
            corrodePass(level, config, interval);
        } finally {
            TickBudget.end(PerfJob.BUILD_CORROSION, started, 1);
        }
    }

    /**
     * Chunk order is queued dirty chunks first (shuffled), then player-area chunks (shuffled). At
     * most chunkLimit of them are processed, and the time budget can stop the pass after the first
     * chunk.
     */
    private static void corrodePass(
            ServerLevel level,
            OvergrownVegetationConfig.Common config,
            int interval) {
        int chunkLimit = config.buildCorrosionChunksPerPass.get();
        // A zero or negative chunks-per-pass setting turns the pass off without touching either
        // map.
        if (chunkLimit <= 0) {
            return;
        }
        boolean overgrownStage = config.buildCorrosionInOvergrowthStage.get();
        // The creep radius is in blocks and is converted here to a chunk radius that is never
        // below 1.
        int radiusChunks = Math.max(1, Mth.m_14167_(config.overgrownBiomeCreepRadius.get() / 16.0F));
        long now = level.m_46467_();
        // Worked chunks get a cooldown of exactly one interval, so they are due again when the
        // next pass runs.
        long okCooldown = interval;
        long idleCooldown = config.buildCorrosionIdleRescanTicks.get();
        Long2LongOpenHashMap nextVisit = NEXT_VISIT
                .computeIfAbsent(level.m_46472_(), key -> newVisitMap());
        LongOpenHashSet dirty = DIRTY.computeIfAbsent(level.m_46472_(), key -> new LongOpenHashSet());

        // Shared between the dirty and player loops, so a chunk enters the work list once even
        // when it is queued and near several players.
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayList chunks = new LongArrayList();
        if (!dirty.isEmpty()) {
            // Iterates over a copy because the loop removes keys from the dirty set itself.
            LongArrayList dirtyList = new LongArrayList(dirty);
            shuffle(dirtyList, level.f_46441_);
            for (int i = 0; i < dirtyList.size(); i++) {
                long pos = dirtyList.getLong(i);
                ChunkPos chunk = new ChunkPos(pos);
                if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) {
                    dirty.remove(pos);
                    continue;
                }
                // Unsettled: keep it dirty for a later pass.
                if (!loadingSettled(level, chunk.f_45578_, chunk.f_45579_)) {
                    continue;
                }
                if (!isTargetChunk(level, chunk.f_45578_, chunk.f_45579_, overgrownStage)) {
                    dirty.remove(pos);
                    continue;
                }
                // Only chunks that pass every check go into seen here. An unsettled dirty chunk
                // can therefore still be reached, and rejected again, by the player loop.
                if (seen.add(pos)) {
                    chunks.add(pos);
                }
            }
        }

        LongArrayList playerChunks = new LongArrayList();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            ChunkPos centerChunk = player.m_146902_();
            // Scans a square of (2r+1)² chunks per player, for example 25 chunks when the radius
            // is 2.
            for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
                for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                    int chunkX = centerChunk.f_45578_ + dx;
                    int chunkZ = centerChunk.f_45579_ + dz;
                    long key = ChunkPos.m_45589_(chunkX, chunkZ);
                    // seen.add runs first, so a chunk on cooldown is also marked seen and is not
                    // retested for a second player in the same pass. Queued chunks already in seen
                    // are not added twice.
                    if (!seen.add(key) || now < nextVisit.get(key)
                            || !ChunkEdgeGuard.hasChunk(level, chunkX, chunkZ)) {
                        continue;
                    }
                    // Unsettled and non-target chunks are skipped without a next-visit entry, so
                    // they are tried again on the next pass.
                    if (!loadingSettled(level, chunkX, chunkZ)) {
                        continue;
                    }
                    if (!isTargetChunk(level, chunkX, chunkZ, overgrownStage)) {
                        continue;
                    }
                    playerChunks.add(key);
                }
            }
        }
        // Shuffled so that, when the chunk limit is below the list size, chunks around different
        // players take turns instead of the first player's chunks always winning.
        shuffle(playerChunks, level.f_46441_);
        // Appended after the dirty chunks, so queued chunks are always processed before
        // player-area chunks.
        chunks.addAll(playerChunks);
        if (chunks.isEmpty()) {
            return;
        }

        int blockCandidates = config.buildCorrosionBlocksPerChunk.get();
        double baseChance = config.buildCorrosionBaseChance.get();
        double stepChance = config.buildCorrosionChancePerNeighbor.get();
        double seedChance = config.buildCorrosionSeedChance.get();
        int buriedNeighbors = config.buildCorrosionBuriedNeighbors.get();
        int count = Math.min(chunkLimit, chunks.size());
        for (int i = 0; i < count; i++) {
            // Budget is checked between chunks; at least one always runs.
            if (i != 0 && !TickBudget.timeLeft()) {
                break;
            }
            long chunkKey = chunks.getLong(i);
            // Removes the key even for chunks reached through the player loop, so a placement
            // queued since the last visit does not trigger a second scan.
            dirty.remove(chunkKey);
            boolean worked = corrodeChunk(
                    level, new ChunkPos(chunkKey), blockCandidates, baseChance, stepChance,
                    seedChance, buriedNeighbors);
            // Chunks with candidates come back after the pass interval; chunks
            // that found nothing wait for the idle rescan.
            nextVisit.put(chunkKey, now + (worked ? okCooldown : idleCooldown));
        }

        if (nextVisit.size() > MAP_MAX_ENTRIES) {
            // Hygiene only — a cleared map just rescans each loaded chunk once.
            nextVisit.clear();
        }
    }

    /** Cap on candidates without corrupted neighbors kept per chunk for seeding. */
    private static final int MAX_FALLBACK = 64;

    /**
     * Returns true whenever the scan found any candidate, with or without corrupted neighbors.
     * Returns false only when none was found, which gives the chunk the idle cooldown. Sections
     * are scanned from the top down, and so are the layers within each section.
     */
    private static boolean corrodeChunk(
            ServerLevel level,
            ChunkPos chunk,
            int blockCandidates,
            double baseChance,
            double stepChance,
            double seedChance,
            int buriedNeighbors) {
        LevelChunk levelChunk = level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        RandomSource rng = level.f_46441_;
        int baseX = chunk.m_45604_();
        int baseZ = chunk.m_45605_();
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighborScratch = new BlockPos.MutableBlockPos();
        // Reads neighbors that lie outside the current section, including those in adjacent
        // sections and chunks.
        ChunkCachedReader reader = new ChunkCachedReader(level);

        // When spore devices may inhibit corruption here, each block is checked
        // against them before its neighbors are looked at.
        boolean mayInhibit = SporeDeviceData.mayInhibitBlocksIn(level, chunk, SporeDeviceData.Inhibit.CORRUPTION);

        // Sections without air or corrupted blocks, enclosed by such sections
        // above, below and in the four side chunks, are skipped. Cover records
        // in this chunk or its sides disable the skip.
        boolean skipBuried = !mayInhibit && buriedNeighbors > 0 && !level.m_46659_();
        // Side chunks are only fetched when the buried skip is still possible.
        LevelChunk[] sides = skipBuried ? loadedSideChunks(level, chunk) : null;
        if (skipBuried && hasCoverRecords(levelChunk, sides)) {
            skipBuried = false;
        }

        List<int[]> ready = new ArrayList<>();     // {x, y, z, corruptedNeighbors}
        List<BlockPos> seeds = new ArrayList<>();  // candidates without corrupted neighbors
        int open = 0;
        boolean capped = false;
        // Indexed as (y << 8) | (z << 4) | x. It is reused for every section and fully rewritten
        // by fillKinds before each use.
        byte[] plan = new byte[4096];              // 0 = other, 1 = air, 2 = corrupted
        LevelChunkSection[] sectionArray = levelChunk.m_7103_();
        sectionLoop:
        for (int index = sectionArray.length - 1; index >= 0; index--) {
            LevelChunkSection section = sectionArray[index];
            // Null sections and sections for which m_188008_ is true are skipped; nothing in them
            // can be corroded.
            if (section == null || section.m_188008_()) {
                continue;
            }
            // Skips sections whose states are all air or corrupted, since such a section has no
            // block left to corrode.
            if (!section.m_63002_(state -> !state.m_60795_() && !state.m_204336_(ModTags.CORRUPTED))) {
                continue;
            }
            if (skipBuried && sealedSection(sectionArray, index, sides)) {
                continue;
            }
            // Block Y of the section's lowest layer. For example, a section index of -4 gives -64.
            int minY = levelChunk.m_151568_(index) << 4;
            fillKinds(section, plan);
            // Cells with cover records count as corrupted.
            OvergrownLayerData.forEachInSection(levelChunk,
                    levelChunk.m_151568_(index),
                    slot -> plan[slot] = 2);
            for (int localY = 15; localY >= 0; localY--) {
                for (int localX = 0; localX < 16; localX++) {
                    for (int localZ = 0; localZ < 16; localZ++) {
                        // Only cells of kind 0 (not air, not corrupted, no cover record) can
                        // become candidates.
                        if (plan[(localY << 8) | (localZ << 4) | localX] != 0) {
                            continue;
                        }
                        BlockState state = section.m_62982_(localX, localY, localZ);
                        scratch.m_122178_(baseX + localX, minY + localY, baseZ + localZ);
                        if (mayInhibit
                                && !CorruptionRegistry.canCorrupt(
                                level, scratch, state, mayInhibit)) {
                            continue;
                        }

                        boolean nearAir = false;
                        int rotted = 0;
                        for (Direction direction : DIRECTIONS) {
                            int nx = localX + direction.m_122429_();
                            int ny = localY + direction.m_122430_();
                            int nz = localZ + direction.m_122431_();
                            // True only when all three coordinates lie in 0..15. For example, nx =
                            // -1 sets every high bit and nx = 16 sets bit 4, so both fall through
                            // to the cross-section read below.
                            if (((nx | ny | nz) & ~15) == 0) {
                                byte kind = plan[(ny << 8) | (nz << 4) | nx];
                                if (kind == 2) {
                                    rotted++;
                                } else if (kind == 1) {
                                    nearAir = true;
                                }
                                continue;
                            }
                            // Out-of-section neighbors are tested with
                            // OvergrownLayerData.isCorruptedCell rather than the plan array. A
                            // neighbor counts as air only when that test fails.
                            BlockState neighbor = reader.getBlockState(baseX + nx, minY + ny, baseZ + nz);
                            if (OvergrownLayerData.isCorruptedCell(level,
                                    neighborScratch.m_122178_(baseX + nx, minY + ny, baseZ + nz), neighbor)) {
                                rotted++;
                            } else if (neighbor.m_60795_()) {
                                nearAir = true;
                            }
                        }
                        // With buriedNeighbors at 0 or less this never skips, so every non-air,
                        // non-corrupted block qualifies.
                        if (!nearAir && rotted < buriedNeighbors) {
                            continue;
                        }
                        // Without inhibitors the full check runs only for blocks
                        // that qualify by their neighbors.
                        if (!mayInhibit
                                && !CorruptionRegistry.canCorrupt(level, scratch, state, false)) {
                            continue;
                        }
                        // MAX_CANDIDATES stops the scan; blocksPerChunk bounds the rolls.
                        open++;
                        if (rotted > 0) {
                            ready.add(new int[]{scratch.m_123341_(), scratch.m_123342_(), scratch.m_123343_(), rotted});
                        } else if (seeds.size() < MAX_FALLBACK) {
                            seeds.add(scratch.m_7949_());
                        }
                        // Only candidates with corrupted neighbors count toward the cap; seeds
                        // never end the scan.
                        if (ready.size() >= MAX_CANDIDATES) {
                            capped = true;
                            break sectionLoop;
                        }
                    }
                }
            }
        }
        if (ready.isEmpty() && seeds.isEmpty()) {
            return false;
        }

        // Candidates are tried in random order, each with at most one roll;
        // at most blockCandidates blocks are corrupted per pass.
        shuffle(ready, rng);
        int reached = 0;
        for (int[] candidate : ready) {
            if (reached >= blockCandidates) {
                break;
            }
            // A block with one corrupted neighbor gets the base chance, and each further neighbor
            // adds one step. For example, base 0.05 and step 0.1 with three neighbors give 0.25. A
            // chance of 1.0 or more skips the random draw.
            double chance = baseChance + (candidate[3] - 1) * stepChance;
            if (chance >= 1.0D || rng.m_188500_() < chance) {
                scratch.m_122178_(candidate[0], candidate[1], candidate[2]);
                // Only successful changes use up the per-chunk quota, so a failed corrodeAt lets
                // later candidates still try.
                if (corrodeAt(level, scratch, rng)) {
                    reached++;
                }
            }
        }

        // Without any corrupted contact, one seed may start corrosion.
        if (ready.isEmpty() && !seeds.isEmpty() && rng.m_188500_() < seedChance) {
            corrodeAt(level, seeds.get(rng.m_188503_(seeds.size())), rng);
        }
        return capped || open > 0;
    }

    /**
     * Corrupt one block and grow surface plants on the result; true if the
     * block changed.
     */
    private static boolean corrodeAt(ServerLevel level, BlockPos pos, RandomSource rng) {
        // Re-reads the live state, because the scan data may be stale after earlier corrosion in
        // the same pass.
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_204336_(ModTags.CORRUPTED)) {
            return false;
        }
        if (!CorruptionRegistry.canCorrupt(level, pos, state)) {
            return false;
        }
        BlockState corruptedState = CorruptionRegistry.corrupt(level, pos, state, rng);
        // When corruption leaves the block unchanged, plant growth is still attempted and false is
        // returned, so the quota is not used.
        if (CorruptionRegistry.noChange(state, corruptedState)) {
            CorruptionSpreader.growPlantsIfNewlyCovered(level, pos, state);
            return false;
        }
        BlockPos placed = pos.m_7949_();
        CorruptionRegistry.placeCorrupted(level, placed, state, corruptedState, 3);
        CorruptionSpreader.growSurfacePlants(level, placed, corruptedState,
                CorruptionSpreader.surfaceGrowthChance(level, placed));
        return true;
    }

    /**
     * The four directly adjacent chunks, null where not loaded.
     */
    private static LevelChunk[] loadedSideChunks(ServerLevel level, ChunkPos chunk) {
        // Order is -x, +x, -z, +z. The callers treat all four entries alike, so the order does not
        // matter.
        return new LevelChunk[]{
                level.m_7726_().m_7131_(chunk.f_45578_ - 1, chunk.f_45579_),
                level.m_7726_().m_7131_(chunk.f_45578_ + 1, chunk.f_45579_),
                level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_ - 1),
                level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_ + 1)
        };
    }

    /**
     * Shared by sealedSection and mayTouchAirOrCorrupted so the predicate is not rebuilt on each
     * call.
     */
    private static final Predicate<BlockState> AIR_OR_CORRUPTED =
            state -> state.m_60795_() || state.m_204336_(ModTags.CORRUPTED);
    /**
     * These values match the literals 0, 1 and 2 that corrodeChunk reads from the plan array.
     */
    private static final byte KIND_OTHER = 0;
    private static final byte KIND_AIR = 1;
    private static final byte KIND_CORRUPTED = 2;

    /**
     * Classify every cell of the section as other, air or corrupted. The kind
     * is only recomputed when the state changes, and the corrupted test is
     * skipped when the section's palette holds no corrupted state.
     */
    private static void fillKinds(LevelChunkSection section, byte[] plan) {
        boolean hasCorrupted = section.m_63002_(state -> state.m_204336_(ModTags.CORRUPTED));
        BlockState lastState = null;
        byte kind = KIND_OTHER;
        for (int pos = 0; pos < 4096; pos++) {
            // Decodes the same layout corrodeChunk uses: x = pos & 15, z = (pos >> 4) & 15, y =
            // pos >> 8. For example, pos 0x123 gives y 1, z 2, x 3.
            BlockState state = section.m_62982_(pos & 15, pos >> 8, (pos >> 4) & 15);
            if (state != lastState) {
                lastState = state;
                // The corrupted test runs before the air test, so a state that is both air and
                // tagged corrupted gets kind 2.
                kind = hasCorrupted && state.m_204336_(ModTags.CORRUPTED)
                        ? KIND_CORRUPTED : (state.m_60795_() ? KIND_AIR : KIND_OTHER);
            }
            plan[pos] = kind;
        }
    }

    /**
     * True when the section holds no air or corrupted blocks and neither the
     * sections directly above and below nor the same section in the four side
     * chunks may hold any.
     */
    private static boolean sealedSection(LevelChunkSection[] sections, int index, LevelChunk[] sides) {
        // The section itself must pass the same palette test used for its neighbors.
        if (sections[index].m_63002_(AIR_OR_CORRUPTED)) {
            return false;
        }
        // Top and bottom sections are never sealed.
        if (index + 1 >= sections.length || mayTouchAirOrCorrupted(sections[index + 1])) {
            return false;
        }
        if (index - 1 < 0 || mayTouchAirOrCorrupted(sections[index - 1])) {
            return false;
        }
        // Any unloaded side chunk counts as possibly open, so the section is not skipped.
        for (LevelChunk side : sides) {
            if (side == null) {
                return false;
            }
            LevelChunkSection[] sideSections = side.m_7103_();
            // A side chunk with fewer sections than this index also prevents sealing.
            if (index >= sideSections.length || mayTouchAirOrCorrupted(sideSections[index])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the chunk or any loaded side chunk holds cover records.
     */
    private static boolean hasCoverRecords(LevelChunk chunk, @Nullable LevelChunk[] sides) {
        // The centre chunk is checked first; side chunks are checked only when it has no records.
        if (OvergrownLayerData.size(chunk) > 0) {
            return true;
        }
        if (sides != null) {
            for (LevelChunk side : sides) {
                if (side != null && OvergrownLayerData.size(side) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the section may hold air or corrupted blocks; missing sections count as air. */
    private static boolean mayTouchAirOrCorrupted(@Nullable LevelChunkSection section) {
        // Errs toward "may touch", which only turns the buried skip off and never skips a section
        // wrongly.
        return section == null || section.m_188008_() || section.m_63002_(AIR_OR_CORRUPTED);
    }

    private static boolean isTargetChunk(ServerLevel level, int x, int z, boolean overgrownStage) {
        // Samples a single biome at the chunk's centre column. For example, chunk (2, -1) samples
        // block x 40, z -8. overgrownStage selects the looser isOvergrownLike test over
        // isFullyOvergrown.
        Holder<Biome> biome = level.m_204166_(new BlockPos((x << 4) + 8, level.m_5736_(), (z << 4) + 8));
        return overgrownStage ? ModBiomes.isOvergrownLike(biome) : ModBiomes.isFullyOvergrown(biome);
    }

    /**
     * False while any chunk of the 3x3 around the given one is reported as
     * present but cannot yet be fetched as a full chunk.
     */
    private static boolean loadingSettled(ServerLevel level, int centerX, int centerZ) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Unsettled means m_7131_ returns null while m_7232_ reports the chunk present.
                // Chunks reported absent do not block the pass.
                if (level.m_7726_().m_7131_(centerX + dx, centerZ + dz) == null
                        && level.m_7232_(centerX + dx, centerZ + dz)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Long2LongOpenHashMap newVisitMap() {
        Long2LongOpenHashMap map = new Long2LongOpenHashMap();
        // Long.MIN_VALUE makes now < nextVisit.get(key) false for every key never stored.
        map.defaultReturnValue(Long.MIN_VALUE);
        return map;
    }

    private static void shuffle(LongArrayList list, RandomSource rng) {
        // In-place Fisher–Yates shuffle using the level's random source, so every ordering is
        // equally likely.
        for (int index = list.size() - 1; index > 0; index--) {
            int swap = rng.m_188503_(index + 1);
            long value = list.getLong(index);
            list.set(index, list.getLong(swap));
            list.set(swap, value);
        }
    }

    private static <T> void shuffle(List<T> list, RandomSource rng) {
        // The same shuffle for object lists, used for the candidate arrays.
        for (int index = list.size() - 1; index > 0; index--) {
            int swap = rng.m_188503_(index + 1);
            T value = list.get(index);
            list.set(index, list.get(swap));
            list.set(swap, value);
        }
    }
}
