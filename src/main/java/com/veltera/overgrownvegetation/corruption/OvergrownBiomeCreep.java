package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.util.TickPhases;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spreads corruption through overgrown biomes around players in three passes: an interior sweep
 * that grows the corrupted frontier chunk by chunk, an edge bleed just outside the biome, and a
 * deep pass that corrupts fully overgrown chunks layer by layer downward.
 *
 * The three passes run on different phases of one interval so they do not land on the same tick.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OvergrownBiomeCreep {

    // Next sweep time per chunk, per dimension. A chunk that received corruption is revisited on
    // the fast clock, a clean one on the slow clock.
    private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> NEXT_SWEEP = new HashMap<>();
    /** The sweep and deepen clocks are cleared once they grow past this many entries. */
    private static final int SWEEP_MAP_MAX_ENTRIES = 20000;
    /**
     * Deep-corruption pass state:
     * <ul>
     *   <li>NEXT_DEEPEN -- next visit time per chunk; unknown chunks are due immediately.</li>
     *   <li>DEEPEN_CURSOR -- per chunk, the Y of the layer to continue from. Integer.MAX_VALUE
     *       (the map's default) means the column scan has not started yet.</li>
     *   <li>DEEPEN_PENDING -- the active batch per dimension: chunks marked due, drained a slice
     *       per tick over about {@link #DEEPEN_SPREAD_TICKS} ticks.</li>
     * </ul>
     */
    private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> NEXT_DEEPEN = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long2IntOpenHashMap> DEEPEN_CURSOR = new HashMap<>();

    private static final Map<ResourceKey<Level>, DeepenBatch> DEEPEN_PENDING = new HashMap<>();
    /** A deepen batch drains over this many ticks. */
    private static final int DEEPEN_SPREAD_TICKS = 4;
    /** Deepest water column the floor search walks through. */
    static final int WATER_FLOOR_SCAN = 48;
    /** Deepest the floor search goes below the surface before reaching water. */
    static final int CANOPY_SCAN = 160;

    /**
     * This holds one dimension's queue of due chunks plus the config values from the last time
     * chunks were queued. perTick is how many keys drainDeepen takes per tick.
     */
    private static final class DeepenBatch {
        final LongArrayFIFOQueue keys = new LongArrayFIFOQueue();
        int perTick = 1;
        int blocksPerChunk;
        int layersPerVisit;
        double deepChance;
        double growthChance;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and outlive a server, so a later server in the same process starts
        // with no clocks, cursors or batches.
        NEXT_SWEEP.clear();
        NEXT_DEEPEN.clear();
        DEEPEN_CURSOR.clear();
        DEEPEN_PENDING.clear();
    }

    // Drop the pending deepen batch of a dimension when it unloads.
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only the pending batch is dropped. The dimension's sweep clocks and cursors stay
            // until the server stops or the maps are cleared.
            DEEPEN_PENDING.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (CorruptionSwitch.isOff()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The creep passes stay idle while the NetherLedger is active for this level.
        if (NetherLedger.active(level)) return;

        // The cheap check comes first, so ticks without work never reach the budget gate.
        if (!hasWork(level)) return;
        if (!TickBudget.mayStart(PerfJob.BIOME_CREEP)) return;
        long began = TickBudget.begin();
        try {
            runPasses(level);
            // This runs after runPasses, so a batch queued by deepenInterior on this tick gets its
            // first slice on the same tick.
            drainDeepen(level); // the active deepen batch gets its slice every visited tick
        } finally {
            TickBudget.end(PerfJob.BIOME_CREEP, began, 1);
        }
    }

    /**
     * Cheap pre-gate: true when a deepen batch is pending or this tick is one of the pass phases.
     */
    private static boolean hasWork(ServerLevel level) {
        DeepenBatch pending = DEEPEN_PENDING.get(level.m_46472_());
        // A pending batch keeps draining even after the creep is switched off in the config.
        if (pending != null && !pending.keys.isEmpty()) return true;
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        if (!cfg.overgrownBiomeCreep.get() || !cfg.convertToOvergrownBiome.get()) return false;
        int interval = Math.max(1, cfg.overgrownBiomeCreepIntervalTicks.get());
        long phase = TickPhases.offsetInCycle(level.m_46467_(), 7, interval);
        // With an interval below 3, third is 0 and all three passes share the phase-0 tick.
        // Example: interval 100 puts them at phases 0, 33 and 66. This must match the computation
        // in runPasses.
        long third = interval / 3;
        return phase == 0 || phase == third || phase == third * 2;
    }

    private static void runPasses(ServerLevel level) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        // hasWork can pass only because a deepen batch is pending, so the config is checked again
        // here.
        if (!cfg.overgrownBiomeCreep.get() || !cfg.convertToOvergrownBiome.get()) return;
        int interval = Math.max(1, cfg.overgrownBiomeCreepIntervalTicks.get());
        // Split the three passes across the interval: the sweep at the start, the edge bleed a
        // third in, the deepening a third after that.
        long phase = TickPhases.offsetInCycle(level.m_46467_(), 7, interval);
        long third = interval / 3;
        if (phase == 0) sweepInterior(level, cfg);
        if (phase == third) bleedEdges(level, cfg);
        if (phase == third * 2) deepenInterior(level, cfg);
    }

    // Player-driven interior sweep. Walks a square of chunks centred on each player (the radius is
    // rounded up to whole chunks), keeps the due, loaded chunks that are overgrown or near the
    // biome, shuffles them and grows the frontier of up to chunksPerTick of them. Each visited
    // chunk remembers in NEXT_SWEEP when to look again.
    private static void sweepInterior(ServerLevel level, OvergrownVegetationConfig.Common cfg) {
        int chunksPerTick = cfg.overgrownBiomeCreepChunksPerTick.get();
        // Zero or a negative value turns the sweep off.
        if (chunksPerTick <= 0) return;
        // The radius is in blocks. Example: 40 gives ceil(2.5) = 3, a 7 by 7 square of chunks
        // around each player.
        int chunkWidth = Math.max(1, Mth.m_14167_(cfg.overgrownBiomeCreepRadius.get() / 16.0F));
        int topN = cfg.overgrownBiomeCreepMaxConversionsPerChunk.get();
        int depth = cfg.overgrownBiomeCreepSurfaceDepth.get();
        double growth = cfg.growthChance.get();
        double base = cfg.overgrownBiomeCreepFrontierBaseChance.get();
        double perNeighbor = cfg.overgrownBiomeCreepFrontierChancePerNeighbor.get();
        long now = level.m_46467_();
        long rescanFast = cfg.overgrownBiomeCreepRescanTicks.get();
        long rescanClean = cfg.overgrownBiomeCreepCleanRescanTicks.get();
        Long2LongOpenHashMap due = NEXT_SWEEP.computeIfAbsent(level.m_46472_(), d -> newSweepMap());

        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayList candidates = new LongArrayList();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            ChunkPos center = player.m_146902_();
            for (int dx = -chunkWidth; dx <= chunkWidth; dx++) {
                for (int dz = -chunkWidth; dz <= chunkWidth; dz++) {
                    int cx = center.f_45578_ + dx, cz = center.f_45579_ + dz;
                    long key = ChunkPos.m_45589_(cx, cz);
                    if (!seen.add(key)) continue; // another player's range reached it: one visit
                    if (now < due.get(key)) continue; // not yet due for a re-scan
                    if (!ChunkEdgeGuard.hasChunk(level, cx, cz)) continue;
                    if (!neighbourhoodReady(level, cx, cz)) continue;
                    if (!isOvergrownChunk(level, cx, cz) && !EdgeGate.nearOvergrown(level, cx, cz)) continue;
                    candidates.add(key);
                }
            }
        }
        if (candidates.isEmpty()) return;
        shuffle(candidates, level.f_46441_);
        int count = Math.min(chunksPerTick, candidates.size());
        // k == 0 lets at least one chunk run even when the tick budget is already spent, so the
        // sweep always makes some progress.
        for (int k = 0; k < count && (k == 0 || TickBudget.timeLeft()); k++) {
            long candidate = candidates.getLong(k);
            int touched = growChunkFrontier(
                    level, new ChunkPos(candidate), topN, depth, growth, base, perNeighbor);
            // A chunk that changed is checked again after the fast rescan, a clean one after the
            // slow one.
            due.put(candidate, now + (touched > 0 ? rescanFast : rescanClean));
        }
        // Clearing drops every clock back to the Long.MIN_VALUE default, so all chunks become due
        // at once.
        if (due.size() > SWEEP_MAP_MAX_ENTRIES) due.clear();
    }

    // Grow the corrupted frontier of one chunk. Each column is weighted by how many of its four
    // neighbour columns (and itself) already carry corruption; columns surrounded on at least
    // holeSides sides are holes and are always converted first. Returns how many cells changed.
    private static int growChunkFrontier(ServerLevel level, ChunkPos pos, int quota, int maxDepth,
                                         double growthChance, double frontierBaseChance, double frontierChancePerNeighbor) {
        RandomSource random = level.f_46441_;
        int minY = level.m_141937_();
        int x0 = pos.m_45604_(), z0 = pos.m_45605_();
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        EdgeGate gate = EdgeGate.of(level, pos);
        boolean inOvergrown = isOvergrownChunk(level, pos.f_45578_, pos.f_45579_);
        final int holeSides = DesignData.sporeField().holeSides();
        int healed = 0; // holes that got covered even without a corrupted target

        // Corrupted-column snapshot of the chunk plus a one-column border.
        boolean[][] corruptedAt = new boolean[18][18];
        // Index cx + 1, cz + 1 is the column itself. Rows 0 and 17 are border columns in neighbour
        // chunks, and they stay false when that chunk is not ready.
        for (int cx = 0; cx < 18; cx++) {
            for (int cz = 0; cz < 18; cz++) {
                int wx = x0 + cx - 1, wz = z0 + cz - 1;
                if (!ChunkEdgeGuard.ready(level, wx >> 4, wz >> 4)) continue;
                int top = surfaceTopY(level, wx, wz);
                if (top < minY) continue;
                corruptedAt[cx][cz] = columnHasCorruption(level, scratch, wx, top, wz, minY, maxDepth);
            }
        }

        // Pass 1 -- collect the targets without changing anything but frozen tops.
        List<int[]> candidates = new ArrayList<>();
        for (int cx = 0; cx < 16; cx++) {
            for (int cz = 0; cz < 16; cz++) {
                int x = x0 + cx, z = z0 + cz;
                int top = surfaceTopY(level, x, z);
                if (top < minY) continue; // not ready or no surface
                // A column whose snow or ice was just removed waits for a later sweep instead of
                // being corrupted on this one.
                if (stripFrozenSurface(level, scratch, x, top, z)) continue;
                // These are the four side neighbours, at x - 1, x + 1, z - 1 and z + 1 in the
                // padded grid.
                int corruptedSides = (corruptedAt[cx][cz + 1] ? 1 : 0)
                        + (corruptedAt[cx + 2][cz + 1] ? 1 : 0)
                        + (corruptedAt[cx + 1][cz] ? 1 : 0)
                        + (corruptedAt[cx + 1][cz + 2] ? 1 : 0);
                boolean hole = corruptedSides >= holeSides;
                BlockPos target = findTarget(level, scratch, x, top, z, minY, maxDepth);
                if (target == null) {
                    // Nothing corruptible to touch: a clean hole among corrupted columns is covered.
                    if (hole && !corruptedAt[cx + 1][cz + 1] && coverHole(level, scratch, x, top, z, minY)) healed++;
                    continue;
                }
                int weight = corruptedSides + (corruptedAt[cx + 1][cz + 1] ? 1 : 0);
                // A column with no corruption in or around it is never a candidate. Outside an
                // overgrown chunk, a non-hole also needs the edge gate open.
                if (weight == 0 || (!hole && !inOvergrown && !gate.open(x, z))) continue;
                candidates.add(new int[]{target.m_123341_(), target.m_123342_(), target.m_123343_(),
                        hole ? 99 : weight});
            }
        }
        // Covered holes alone are returned without a counter record or a biome conversion check.
        if (candidates.isEmpty()) return healed;
        // Random order, then holes first.
        shuffle(candidates, random);
        // List.sort is stable, so holes move to the front while both groups keep their shuffled
        // order. 99 marks a hole because a real weight is at most 5: four sides plus the column
        // itself.
        candidates.sort((a, b) -> Boolean.compare(b[3] == 99, a[3] == 99));

        // Pass 2 -- convert the targets, up to `quota` changes including the covered holes.
        int done = healed;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int[] t : candidates) {
            // Covered holes already count toward the quota, so once healed reaches it no target is
            // converted.
            if (done >= quota) break;
            // Holes always convert; other columns roll a chance that grows with corrupted neighbours.
            double chance = t[3] == 99 ? 1.0 : frontierBaseChance + (t[3] - 1) * frontierChancePerNeighbor;
            if (chance < 1.0 && random.m_188500_() >= chance) continue;
            mutable.m_122178_(t[0], t[1], t[2]);
            BlockState state = level.m_8055_(mutable);
            // An earlier conversion in this batch may already have changed the target.
            if (state.m_204336_(ModTags.CORRUPTED)) continue;
            if (!CorruptionRegistry.canCorrupt(level, mutable, state)) continue;
            BlockState corrupted = CorruptionRegistry.corrupt(level, mutable, state, random);
            // A swap that changes nothing may still grow plants, but it does not count toward the
            // quota.
            if (CorruptionRegistry.noChange(state, corrupted)) {
                CorruptionSpreader.growPlantsIfNewlyCovered(level, mutable, state);
                continue;
            }
            BlockPos changedPos = mutable.m_7949_();
            CorruptionRegistry.placeCorrupted(level, changedPos, state, corrupted, 3);
            CorruptionSpreader.growSurfacePlants(level, changedPos, corrupted, growthChance);
            UnderwaterPlants.grow(level, changedPos, corrupted);
            done++;
        }
        if (done > 0) {
            // This is recorded once per chunk with the total, which includes covered holes.
            CorruptionCounter.record(level, done);
            OvergrownBiomeConverter.maybeConvert(level, pos);
        }
        return done;
    }

    // Cover a hole column: walk down at most 16 blocks to the first solid or fluid-holding block
    // and cover it when it carries the floor tag or holds fluid without being a liquid block, and
    // is neither immune, a block entity nor unbreakable.
    private static boolean coverHole(ServerLevel level, BlockPos.MutableBlockPos mutable,
                                     int x, int skyTop, int z, int minY) {
        if (CorruptionSwitch.isOff()) return false;
        // This scans at most 17 cells, from skyTop down to skyTop - 16 inclusive.
        for (int y = skyTop; y >= Math.max(minY, skyTop - 16); y--) {
            mutable.m_122178_(x, y, z);
            BlockState state = level.m_8055_(mutable);
            // Step through air and blocks that are neither solid nor hold fluid.
            if (state.m_60795_() || (!state.m_280555_() && state.m_60819_().m_76178_())) continue;
            if (OvergrownLayerData.isCorruptedCell(level, mutable, state)) return false;
            boolean tagged = state.m_204336_(BlockTags.f_13035_);
            // A fluid-logged block holds fluid without being a liquid block, so open water itself
            // is never covered.
            boolean fluidLogged = !state.m_60819_().m_76178_() && !(state.m_60734_() instanceof LiquidBlock);
            if (!tagged && !fluidLogged) return false;
            if (state.m_204336_(ModTags.CORRUPTION_IMMUNE) || state.m_155947_()
                    || state.m_60734_().m_155943_() < 0.0F) return false;
            return OvergrownLayerData.cover(level, mutable.m_7949_());
        }
        return false; // nothing found within reach
    }

    // True if the column has a corrupted cell in the top maxDepth cells, scanning down until the
    // first solid block.
    private static boolean columnHasCorruption(ServerLevel level, BlockPos.MutableBlockPos mutable, int x, int skyTop,
                                               int z, int minY, int maxDepth) {
        // Example: skyTop 70 and maxDepth 3 scan 70, 69 and 68. A maxDepth of 0 or less scans
        // nothing.
        int zoneBottom = Math.max(minY, skyTop - maxDepth + 1);
        for (int y = skyTop; y >= zoneBottom; y--) {
            mutable.m_122178_(x, y, z);
            BlockState state = level.m_8055_(mutable);
            if (state.m_60795_()) continue;
            if (OvergrownLayerData.isCorruptedCell(level, mutable, state)) return true;
            // The corruption check comes first, so a solid corrupted cell still counts.
            if (state.m_60838_(level, mutable)) return false;
        }
        return false;
    }

    // The first non-air cell of the top maxDepth cells that is not already corrupted, if it can be
    // corrupted; corrupted cells above it are stepped through until a solid one.
    @Nullable
    static BlockPos findCorruptibleInColumn(ServerLevel level, BlockPos.MutableBlockPos mutable, int x, int skyTop,
                                             int z, int minY, int maxDepth) {
        int zoneBottom = Math.max(minY, skyTop - maxDepth + 1);
        for (int y = skyTop; y >= zoneBottom; y--) {
            mutable.m_122178_(x, y, z);
            BlockState state = level.m_8055_(mutable);
            if (state.m_60795_()) continue;
            if (!OvergrownLayerData.isCorruptedCell(level, mutable, state)) {
                // The first uncorrupted non-air cell decides alone; cells below it are never
                // considered.
                return CorruptionRegistry.canCorrupt(level, mutable, state) ? mutable.m_7949_() : null;
            }
            if (state.m_60838_(level, mutable)) return null;
        }
        return null;
    }

    @Nullable
    static BlockPos findTarget(ServerLevel level, BlockPos.MutableBlockPos mutable, int x, int skyTop,
                               int z, int minY, int maxDepth) {
        BlockPos zone = findCorruptibleInColumn(level, mutable, x, skyTop, z, minY, maxDepth);
        return zone != null ? zone : findFloorUnderCover(level, mutable, x, skyTop, z, minY);
    }

    // Walk down from the surface past cover, tree parts and open space to the floor and return it
    // when it can be corrupted. Below water, the first non-water block is the floor. Gives up past
    // CANOPY_SCAN blocks before water or WATER_FLOOR_SCAN blocks of water.
    @Nullable
    static BlockPos findFloorUnderCover(ServerLevel level, BlockPos.MutableBlockPos mutable, int x, int skyTop,
                                         int z, int minY) {
        // Example: skyTop 100 with minY -64 gives 100 - 160 - 48 = -108, which is clamped to -64.
        int hardLimit = Math.max(minY, skyTop - CANOPY_SCAN - WATER_FLOOR_SCAN);
        int waterTop = Integer.MIN_VALUE;
        boolean crossedGap = false;
        LevelChunk chunk = level.m_46745_(mutable.m_122178_(x, skyTop, z));
        for (int y = skyTop; y >= hardLimit; y--) {
            int sectionIndex;
            // The section skip applies only before water is found, so a water column is always
            // walked cell by cell. The index checks keep y inside the chunk's sections.
            if (waterTop == Integer.MIN_VALUE && (sectionIndex = chunk.m_151564_(y)) >= 0
                    && sectionIndex < chunk.m_151559_() && chunk.m_183278_(sectionIndex).m_188008_()) {
                // All-air section: jump to its bottom cell; the loop's decrement moves below it.
                crossedGap = true;
                // Example: y 70 lies in the section 64 to 79, so y becomes 64 and the decrement
                // continues at 63.
                y = SectionPos.m_123223_(SectionPos.m_123171_(y));
                continue;
            }
            mutable.m_122178_(x, y, z);
            BlockState state = level.m_8055_(mutable);
            if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
                if (waterTop == Integer.MIN_VALUE) waterTop = y;
                else if (waterTop - y > WATER_FLOOR_SCAN) return null;
                continue;
            }
            // The first block under water is the floor even without a crossed gap. A corrupted
            // floor yields null.
            if (waterTop != Integer.MIN_VALUE) {
                // First block below the water column.
                return !OvergrownLayerData.isCorruptedCell(level, mutable, state)
                        && CorruptionRegistry.canCorrupt(level, mutable, state) ? mutable.m_7949_() : null;
            }
            // The canopy limit applies only above water, because water cells continue before this
            // check.
            if (skyTop - y > CANOPY_SCAN) return null;
            if (state.m_60795_() || !state.m_280555_()) {
                crossedGap = true;
                continue;
            }
            if (TreeCanopyGroundFinder.isTreePart(state)) {
                // A tree part resets the gap, so a floor directly under a trunk or canopy is not
                // returned without open space between them.
                crossedGap = false;
                continue;
            }
            boolean corrupted = OvergrownLayerData.isCorruptedCell(level, mutable, state);
            if (!corrupted || state.m_60838_(level, mutable)) {
                // The surface cell itself is never returned here; findCorruptibleInColumn handles
                // it. A solid corrupted block ends the walk with null.
                return y != skyTop && crossedGap && !corrupted
                        && CorruptionRegistry.canCorrupt(level, mutable, state) ? mutable.m_7949_() : null;
            }
            // Non-solid corrupted cover counts like open space.
            crossedGap = true;
        }
        return null;
    }

    // Remove snow layers and melt ice from two blocks above the surface to one below it.
    // Returns true if anything changed.
    static boolean stripFrozenSurface(ServerLevel level, BlockPos.MutableBlockPos mutable, int x, int surf, int z) {
        boolean felled = false;
        // Four cells are checked, from surf + 2 down to surf - 1.
        for (int y = surf + 2; y >= surf - 1; y--) {
            mutable.m_122178_(x, y, z);
            BlockState state = level.m_8055_(mutable);
            if (state.m_60734_() instanceof SnowLayerBlock) {
                level.m_7731_(mutable.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
                felled = true;
            } else if (MeltedIce.isIce(state)) {
                BlockPos changedPos = mutable.m_7949_();
                level.m_7731_(changedPos, MeltedIce.stateAt(level, changedPos), 3);
                felled = true;
            }
        }
        return felled;
    }

    private static boolean isOvergrownChunk(ServerLevel level, int cx, int cz) {
        // Sample the chunk centre at sea level.
        return ModBiomes.isOvergrownLike(level.m_204166_(new BlockPos((cx << 4) + 8, level.m_5736_(), (cz << 4) + 8)));
    }

    // False if any present chunk of the surrounding 3x3 has no chunk available for lighting yet.
    private static boolean neighbourhoodReady(ServerLevel level, int cx, int cz) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.m_7232_(cx + dx, cz + dz)
                        && level.m_7726_().m_7131_(cx + dx, cz + dz) == null) return false;
            }
        }
        return true;
    }

    private static Long2LongOpenHashMap newSweepMap() {
        Long2LongOpenHashMap map = new Long2LongOpenHashMap();
        // now < Long.MIN_VALUE is never true, so a missing key always passes the due check.
        map.defaultReturnValue(Long.MIN_VALUE); // unknown chunk: due immediately
        return map;
    }

    // Fisher-Yates shuffle driven by the level's random source.
    private static void shuffle(LongArrayList list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            long tmp = list.getLong(i);
            list.set(i, list.getLong(j));
            list.set(j, tmp);
        }
    }

    private static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            T tmp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, tmp);
        }
    }

    // Edge bleed near players: each pass samples random surface columns within the radius and
    // corrupts one that lies outside an overgrown biome but within `margin` of one, next to a
    // column that already carries corruption.
    private static void bleedEdges(ServerLevel level, OvergrownVegetationConfig.Common cfg) {
        int margin = cfg.overgrownBiomeCreepMargin.get();
        if (margin <= 0) return;

        int attempts = cfg.overgrownBiomeCreepAttempts.get();
        if (attempts <= 0) return;
        int radius = cfg.overgrownBiomeCreepRadius.get();
        double growth = cfg.growthChance.get();
        RandomSource random = level.f_46441_;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            for (int i = 0; i < attempts; i++) {
                tryBleedOnce(level, player, radius, margin, growth, random);
            }
        }
    }

    // One bleed attempt at a random column within a circle of `radius` around the player.
    private static void tryBleedOnce(ServerLevel level, ServerPlayer player, int radius, int margin,
                                     double growth, RandomSource random) {
        // Offsets are sampled in the square and rejected outside the circle, so about pi / 4 of
        // attempts go on. Example: radius 8 gives 17 * 17 = 289 offsets, about 201 of them inside.
        int dx = random.m_188503_(radius * 2 + 1) - radius;
        int dz = random.m_188503_(radius * 2 + 1) - radius;
        if (dx * dx + dz * dz > radius * radius) return; // keep the sample inside the circle
        int x = player.m_146903_() + dx;
        int z = player.m_146907_() + dz;
        if (!ChunkEdgeGuard.hasChunkAt(level, new BlockPos(x, level.m_141937_(), z))) return;

        BlockPos surf = findCorruptibleSurface(level, x, z);
        if (surf == null) return;
        if (!isOutsideButWithinMargin(level, surf, margin)) return;
        if (!hasCorruptedNeighbourColumn(level, surf)) return;

        BlockState prev = level.m_8055_(surf);
        BlockState next = CorruptionRegistry.corrupt(level, surf, prev, random);
        if (CorruptionRegistry.noChange(prev, next)) {
            CorruptionSpreader.growPlantsIfNewlyCovered(level, surf, prev);
            return;
        }
        CorruptionRegistry.placeCorrupted(level, surf, prev, next, 3);
        CorruptionCounter.record(level, 1L);
        CorruptionSpreader.growSurfacePlants(level, surf, next, growth);
        UnderwaterPlants.grow(level, surf, next);
        OvergrownBiomeConverter.maybeConvert(level, new ChunkPos(surf));
    }

    // Top surface block of a column: the lower of the no-leaves motion-blocking and ocean-floor
    // heightmaps. Returns minY - 1 when the chunk is not ready.
    static int surfaceTopY(ServerLevel level, int x, int z) {
        if (!ChunkEdgeGuard.ready(level, x >> 4, z >> 4)) return level.m_141937_() - 1;
        // Heightmaps give the first free Y, hence the - 1. Under water the ocean-floor map is
        // lower, so the seabed is returned. Leaves are ignored, so the ground under a canopy is
        // found.
        return Math.min(level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1,
                level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z) - 1);
    }

    @Nullable
    private static BlockPos findCorruptibleSurface(ServerLevel level, int x, int z) {
        int topY = surfaceTopY(level, x, z);
        if (topY < level.m_141937_()) return null; // no surface at this column
        BlockPos top = new BlockPos(x, topY, z);
        BlockState state = level.m_8055_(top);
        if (state.m_60795_()) return null;
        // A corrupted top: look for a corruptible floor under the cover instead.
        if (OvergrownLayerData.isCorruptedCell(level, top, state)) {
            return findFloorUnderCover(level, new BlockPos.MutableBlockPos(), x, topY, z,
                    level.m_141937_());
        }
        if (!CorruptionRegistry.canCorrupt(level, top, state)) return null;
        return top;
    }

    // True if one of the four horizontal neighbour columns has a corrupted cell from one above to
    // two below its surface.
    private static boolean hasCorruptedNeighbourColumn(ServerLevel level, BlockPos surf) {
        int depth = 2;
        int minY = level.m_141937_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int nx = surf.m_123341_() + dir.m_122429_();
            int nz = surf.m_123343_() + dir.m_122431_();
            if (!ChunkEdgeGuard.hasChunkAt(level, new BlockPos(nx, minY, nz))) continue;
            int ntopY = surfaceTopY(level, nx, nz);
            if (ntopY < minY) continue; // no surface at this column
            // This checks four cells: one above the neighbour's surface, the surface itself and
            // two below it.
            for (int dy = 1; dy >= -depth; dy--) {
                mutable.m_122178_(nx, ntopY + dy, nz);
                if (OvergrownLayerData.isCorruptedCell(level, mutable, level.m_8055_(mutable))) return true;
            }
        }
        return false;
    }

    // Outside an overgrown biome, but one lies `margin` blocks away along a horizontal axis or at
    // one of the four diagonal corners.
    private static boolean isOutsideButWithinMargin(ServerLevel level, BlockPos surf, int margin) {
        if (ModBiomes.isOvergrownLike(level.m_204166_(surf))) return false; // inside it
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (ModBiomes.isOvergrownLike(level.m_204166_(surf.m_5484_(dir, margin)))) return true;
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // The step is 2 * margin, so only -margin and +margin are visited. margin must stay
        // positive, which bleedEdges ensures, or the loop never advances.
        for (int sx = -margin; sx <= margin; sx += 2 * margin) {
            for (int sz = -margin; sz <= margin; sz += 2 * margin) {
                // Corners are sampled at the surface Y of surf.
                mutable.m_122178_(surf.m_123341_() + sx, surf.m_123342_(), surf.m_123343_() + sz);
                if (ModBiomes.isOvergrownLike(level.m_204166_(mutable))) return true;
            }
        }
        return false;
    }

    // ---- deep corruption pass -------------------------------------------------------------

    // Collect the due, fully overgrown chunks near players whose column is not finished, shuffle
    // them and queue up to chunksPerTick of them as a batch that drainDeepen works off over the
    // next ticks.
    private static void deepenInterior(ServerLevel level, OvergrownVegetationConfig.Common cfg) {
        if (!cfg.overgrownBiomeCreepDeepCorruption.get()) return;
        int chunksPerTick = cfg.overgrownBiomeCreepDeepChunksPerTick.get();
        if (chunksPerTick <= 0) return;
        int chunkWidth = Math.max(1, Mth.m_14167_(cfg.overgrownBiomeCreepRadius.get() / 16.0F));

        int blocksPerChunk = cfg.overgrownBiomeCreepDeepBlocksPerChunk.get();
        int layersPerVisit = Math.max(1, cfg.overgrownBiomeCreepDeepLayersPerVisit.get());
        double chance = cfg.overgrownBiomeCreepDeepChance.get();
        double growthChance = cfg.growthChance.get();
        long now = level.m_46467_();
        long rescanInterval = cfg.overgrownBiomeCreepDeepRescanTicks.get();
        int minY = level.m_141937_();

        Long2LongOpenHashMap due = NEXT_DEEPEN.computeIfAbsent(level.m_46472_(), dim -> newSweepMap());
        Long2IntOpenHashMap cursors = DEEPEN_CURSOR.computeIfAbsent(level.m_46472_(), dim -> newCursorMap());
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayList candidates = new LongArrayList();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            ChunkPos center = player.m_146902_();
            for (int dx = -chunkWidth; dx <= chunkWidth; dx++) {
                for (int dz = -chunkWidth; dz <= chunkWidth; dz++) {
                    int cx = center.f_45578_ + dx, cz = center.f_45579_ + dz;
                    long key = ChunkPos.m_45589_(cx, cz);
                    if (!seen.add(key)) continue; // another player's square reached it: visit once
                    if (now < due.get(key)) continue;
                    // A finished column holds minY - 1 and fails cursor >= minY, so it drops out
                    // before the costlier chunk checks.
                    if (cursors.get(key) >= minY && ChunkEdgeGuard.hasChunk(level, cx, cz)
                            && neighbourhoodReady(level, cx, cz)
                            && isFullyOvergrownChunk(level, cx, cz)) {
                        candidates.add(key);
                    }
                }
            }
        }
        if (candidates.isEmpty()) return;
        shuffle(candidates, level.f_46441_);
        int count = Math.min(chunksPerTick, candidates.size());
        DeepenBatch batch = DEEPEN_PENDING.computeIfAbsent(level.m_46472_(), dim -> new DeepenBatch());
        for (int i = 0; i < count; i++) {
            long key = candidates.getLong(i);
            batch.keys.enqueue(key);
            // The next visit is booked when the key is queued. A key that drainDeepen drops later
            // still waits a full rescan interval.
            due.put(key, now + rescanInterval);
        }
        // This is a ceiling division over the whole queue, including keys left from an earlier
        // batch. Example: 9 keys over 4 ticks give (9 + 3) / 4 = 3 per tick. The settings below
        // also apply to those leftover keys.
        batch.perTick = Math.max(1, (batch.keys.size() + DEEPEN_SPREAD_TICKS - 1) / DEEPEN_SPREAD_TICKS);
        batch.blocksPerChunk = blocksPerChunk;
        batch.layersPerVisit = layersPerVisit;
        batch.deepChance = chance;
        batch.growthChance = growthChance;
    }

    // One slice of the active deepen batch per tick.
    private static void drainDeepen(ServerLevel level) {
        DeepenBatch batch = DEEPEN_PENDING.get(level.m_46472_());
        if (batch == null || batch.keys.isEmpty()) return;
        Long2IntOpenHashMap cursors = DEEPEN_CURSOR.computeIfAbsent(level.m_46472_(), dim -> newCursorMap());
        // As in the sweep, the first key is always processed whatever the remaining budget.
        for (int k = 0; k < batch.perTick && !batch.keys.isEmpty() && (k == 0 || TickBudget.timeLeft()); k++) {
            long key = batch.keys.dequeueLong();
            // A chunk that is absent or not ready is dropped from this batch; its cursor stays.
            int rx = ChunkPos.m_45592_(key);
            int rz = ChunkPos.m_45602_(key);
            // A dropped key is not queued again; the chunk returns once its NEXT_DEEPEN time is
            // due.
            if (!ChunkEdgeGuard.hasChunk(level, rx, rz)) continue;
            if (!neighbourhoodReady(level, rx, rz)) continue;
            deepenChunk(level, new ChunkPos(key), cursors, key,
                    batch.blocksPerChunk, batch.layersPerVisit, batch.deepChance, batch.growthChance);
        }
        if (batch.keys.isEmpty()) {
            Long2LongOpenHashMap due = NEXT_DEEPEN.get(level.m_46472_());
            // Clearing only once the batch is empty means no queued key outlives its cursor.
            // Cleared chunks count as due and restart their column scan from the top.
            if (due != null && due.size() > SWEEP_MAP_MAX_ENTRIES) {
                due.clear();
                cursors.clear();
            }
        }
    }

    // Corrupt one chunk downward, layer by layer from its cursor, once every surface column is
    // settled. A layer counts as done when no corruptible block is left in it; the cursor stays at
    // an unfinished layer.
    private static void deepenChunk(ServerLevel level, ChunkPos pos, Long2IntOpenHashMap cursors, long key,
                                    int blocksPerChunk, int layersPerVisit, double chance, double growthChance) {
        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        int minY = level.m_141937_();
        int x0 = pos.m_45604_(), z0 = pos.m_45605_();
        boolean mayInhibit = SporeDeviceData.mayInhibitBlocksIn(level, pos, SporeDeviceData.Inhibit.CORRUPTION);
        boolean cursorUnstarted = cursors.get(key) == Integer.MAX_VALUE;
        BlockPos.MutableBlockPos surface = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int surfY = surfaceTopY(level, x0 + dx, z0 + dz);
                if (surfY < minY) continue;
                surface.m_122178_(x0 + dx, surfY, z0 + dz);
                // A single unsettled surface column stops the deep pass for the whole chunk and
                // leaves the cursor unchanged.
                if (!surfaceDone(level, chunk, surface, level.m_8055_(surface), mayInhibit, cursorUnstarted)) {
                    return; // the surface is not settled yet
                }
            }
        }
        int startY = cursors.get(key);
        // A cursor above the build height is treated like an unstarted one.
        if (startY == Integer.MAX_VALUE || startY > level.m_151558_()) {
            startY = computeTopSolidY(chunk, minY);
        }
        if (startY < minY) {
            cursors.put(key, minY - 1); // nothing left in this column
            return;
        }
        RandomSource random = level.f_46441_;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos(); // neighbour probe
        int placed = 0;
        int layers = 0;
        int y;
        for (y = startY; y >= minY && layers < layersPerVisit && placed < blocksPerChunk; y--) {
            layers++;
            int pendingHere = 0;
            boolean cutShort = false;
            layer:
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    mutable.m_122178_(x0 + dx, y, z0 + dz);
                    BlockState hereState = chunk.m_8055_(mutable);
                    // Air, corrupted, covered and uncorruptible cells are not pending and never
                    // hold a layer back.
                    if (hereState.m_60795_() || hereState.m_204336_(ModTags.CORRUPTED)
                            || OvergrownLayerData.isCovered(chunk, mutable, hereState)
                            || !CorruptionRegistry.canCorrupt(level, mutable, hereState, mayInhibit)) continue;
                    pendingHere++;
                    // The cell is counted before the budget check, so a layer cut short on budget
                    // is never taken as done.
                    if (placed >= blocksPerChunk) {
                        cutShort = true; // budget spent: resume at this layer next visit
                        break layer;
                    }
                    // A failed roll leaves the cell counted in pendingHere, so the layer stays
                    // unfinished and is retried on a later visit.
                    if (chance < 1.0 && random.m_188500_() >= chance) continue;
                    BlockState corrupted = CorruptionRegistry.corrupt(level, mutable, hereState, random);
                    if (CorruptionRegistry.noChange(hereState, corrupted)) {
                        CorruptionSpreader.growPlantsIfNewlyCovered(level, mutable, hereState);
                        // A corrupt call that changes nothing is not left pending. Otherwise a
                        // cell that can never change would pin the cursor on this layer for good.
                        pendingHere--;
                        continue;
                    }
                    BlockPos changedPos = mutable.m_7949_();
                    // This is checked before the swap, against the old state and the current
                    // neighbours.
                    boolean noop = neighbourUpdateIsNoop(level, changedPos, hereState, corrupted, scratch);
                    // Flag 2 sends the change to clients without neighbour updates; flag 3 also
                    // notifies the neighbours.
                    CorruptionRegistry.placeCorrupted(level, changedPos, hereState, corrupted, noop ? 2 : 3);
                    if (!noop && hasAirNeighbour(level, changedPos, scratch)) {
                        CorruptionSpreader.growSurfacePlants(level, changedPos, corrupted, growthChance);
                    }
                    if (!noop) {
                        UnderwaterPlants.grow(level, changedPos, corrupted);
                    }
                    placed++;
                    pendingHere--;
                }
            }
            // A break skips the loop's y--, so y stays on the unfinished layer. When the loop ends
            // by its own condition, y already points at the next layer down.
            if (cutShort || pendingHere > 0) break; // this layer is not done: resume here
        }
        // Example: startY 64 and layersPerVisit 2, with both layers finished, leaves y at 62,
        // which becomes the cursor. Only a column that ran past minY stores minY - 1, the finished
        // marker that deepenInterior skips.
        if (y < minY) cursors.put(key, minY - 1); // column bottom reached
        else cursors.put(key, y);
    }

    // A corrupted surface cell is done unless the cursor has not started and a corruptible floor
    // lies under it; any other surface is done once it can no longer be corrupted.
    private static boolean surfaceDone(ServerLevel level, LevelChunk chunk, BlockPos pos, BlockState state,
                                       boolean mayInhibit, boolean cursorUnstarted) {
        if (OvergrownLayerData.isCorruptedCell(chunk, pos, state)) {
            // Once the cursor has started, a corrupted surface is always settled. Before that, a
            // corruptible floor under the cover holds the chunk back.
            return !cursorUnstarted || findFloorUnderCover(level, new BlockPos.MutableBlockPos(), pos.m_123341_(),
                    pos.m_123342_(), pos.m_123343_(), level.m_141937_()) == null;
        }
        return !CorruptionRegistry.canCorrupt(level, pos, state, mayInhibit);
    }

    /** Test seam: whether the surface of one column counts as settled for the deep pass. */
    public static boolean surfaceDoneForTest(ServerLevel level, int x, int z) {
        BlockPos pos = new BlockPos(x, surfaceTopY(level, x, z), z);
        // mayInhibit and cursorUnstarted are both true here, the strictest case.
        return surfaceDone(level, level.m_46745_(pos), pos, level.m_8055_(pos), true, true);
    }

    /** Test seam: one chunk's frontier pass, same quota and weighting as the sweep. */
    public static int frontierForTest(ServerLevel level, ChunkPos pos) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        return growChunkFrontier(level, pos, cfg.overgrownBiomeCreepMaxConversionsPerChunk.get(),
                cfg.overgrownBiomeCreepSurfaceDepth.get(), cfg.growthChance.get(),
                cfg.overgrownBiomeCreepFrontierBaseChance.get(),
                cfg.overgrownBiomeCreepFrontierChancePerNeighbor.get());
    }

    /** Test seam: convert one column, same target pick as the sweep. */
    public static boolean creepColumnForTest(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int minY = level.m_141937_();
        int skyTop = surfaceTopY(level, x, z);
        BlockPos target = findTarget(level, mutable, x, skyTop, z, minY,
                OvergrownVegetationConfig.COMMON.overgrownBiomeCreepSurfaceDepth.get());
        if (target == null) return false;
        BlockState prev = level.m_8055_(target);
        if (!CorruptionRegistry.canCorrupt(level, target, prev)) return false;
        boolean wasCovered = OvergrownLayerData.isCovered(level, target);
        BlockState next = CorruptionRegistry.corrupt(level, target, prev, level.f_46441_);
        if (CorruptionRegistry.noChange(prev, next)) {
            // No block change: report whether the target became covered instead.
            CorruptionSpreader.growPlantsIfNewlyCovered(level, target, prev);
            return !wasCovered && OvergrownLayerData.isCovered(level, target);
        }
        CorruptionRegistry.placeCorrupted(level, target, prev, next, 3);
        UnderwaterPlants.grow(level, target, next);
        return true;
    }

    // Highest world-surface block of the chunk, or minY - 1 if there is none.
    private static int computeTopSolidY(LevelChunk chunk, int minY) {
        int top = minY - 1;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                top = Math.max(top, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, dx, dz) - 1);
            }
        }
        return top;
    }

    /**
     * This uses the same centre sample as isOvergrownChunk but requires a fully overgrown biome.
     */
    private static boolean isFullyOvergrownChunk(ServerLevel level, int cx, int cz) {
        return ModBiomes.isFullyOvergrown(level.m_204166_(new BlockPos((cx << 4) + 8, level.m_5736_(), (cz << 4) + 8)));
    }

    // True when the swap can skip neighbour updates: neither state has a block entity or differs in
    // the checked properties, and every loaded neighbour passes the checks, has no block entity,
    // is no piston and comes from a namespace with known reactions.
    private static boolean neighbourUpdateIsNoop(ServerLevel level, BlockPos pos, BlockState oldState,
                                                 BlockState newState, BlockPos.MutableBlockPos mutable) {
        if (oldState.m_155947_() || newState.m_155947_()) return false;
        if (oldState.m_60803_() || newState.m_60803_()) return false;
        if (oldState.m_60807_() || newState.m_60807_()) return false;
        if (oldState.m_60796_(level, pos) != newState.m_60796_(level, pos)) return false;
        for (Direction d : DIRECTIONS) {
            mutable.m_122159_(pos, d);
            // An unloaded neighbour forces the full update.
            if (!ChunkEdgeGuard.isLoaded(level, mutable)) return false;
            BlockState n = level.m_8055_(mutable);
            if (!n.m_60804_(level, mutable) || n.m_155947_() || n.m_60734_() instanceof PistonBaseBlock
                    || !neighbourReactionKnown(n.m_60734_())) {
                return false;
            }
        }
        return true;
    }

    // Only vanilla and this mod's own blocks count as having known neighbour reactions.
    private static boolean neighbourReactionKnown(Block neighbour) {
        String ns = BuiltInRegistries.f_256975_.m_7981_(neighbour).m_135827_();
        return "minecraft".equals(ns) || "overgrown_vegetation".equals(ns);
    }

    /**
     * Direction.values() builds a new array on every call; this one is shared by both loops and
     * never modified.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private static boolean hasAirNeighbour(ServerLevel level, BlockPos pos, BlockPos.MutableBlockPos mutable) {
        for (Direction d : DIRECTIONS) {
            mutable.m_122159_(pos, d);
            if (level.m_8055_(mutable).m_60795_()) return true;
        }
        return false;
    }

    /**
     * Read-only deep-pass status of one chunk for developers: cursor, ticks until the next visit,
     * whether the chunk is fully overgrown, the first four unsettled surface columns and the count
     * of unsettled columns.
     */
    public static String deepenStatusForDev(ServerLevel level, ChunkPos pos) {
        long key = pos.m_45588_();
        Long2IntOpenHashMap cursors = DEEPEN_CURSOR.get(level.m_46472_());
        Long2LongOpenHashMap due = NEXT_DEEPEN.get(level.m_46472_());
        // A dimension without a cursor map reports as not started.
        int cur = cursors == null ? Integer.MAX_VALUE : cursors.get(key);
        boolean scanned = cur != Integer.MAX_VALUE;
        StringBuilder out = new StringBuilder("カーソル=")
                .append(scanned ? String.valueOf(cur) : "未開始")
                .append(" 次まで=")
                .append(due != null && due.containsKey(key)
                        ? String.valueOf(due.get(key) - level.m_46467_()) : "-")
                .append(" 過繁茂=").append(isFullyOvergrownChunk(level, pos.f_45578_, pos.f_45579_));
        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int shown = 0;
        int unsettled = 0;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = pos.m_45604_() + dx, wz = pos.m_45605_() + dz;
                int top = surfaceTopY(level, wx, wz);
                if (top < level.m_141937_()) continue;
                mutable.m_122178_(wx, top, wz);
                BlockState st = level.m_8055_(mutable);
                if (surfaceDone(level, chunk, mutable, st, true, !scanned)) continue;
                unsettled++;
                // Only the first four unsettled columns are listed in detail, but all of them are
                // counted.
                if (shown++ < 4) {
                    BlockPos floor = OvergrownLayerData.isCorruptedCell(chunk, mutable, st)
                            ? findFloorUnderCover(level, new BlockPos.MutableBlockPos(), wx, top, wz,
                            level.m_141937_()) : null;
                    out.append(" | ").append(wx).append(' ').append(top).append(' ').append(wz)
                            .append(' ').append(st)
                            .append(floor == null ? "" : " 下の床 " + floor.m_123344_() + " "
                                    + level.m_8055_(floor));
                }
            }
        }
        out.append(" | 済んでいない列 ").append(unsettled);
        return out.toString();
    }

    private static Long2IntOpenHashMap newCursorMap() {
        Long2IntOpenHashMap map = new Long2IntOpenHashMap();
        // Integer.MAX_VALUE is above any world height, so such chunks pass the cursor check in
        // deepenInterior and deepenChunk computes the real start.
        map.defaultReturnValue(Integer.MAX_VALUE); // column scan not started
        return map;
    }

    private OvergrownBiomeCreep() {}
}
