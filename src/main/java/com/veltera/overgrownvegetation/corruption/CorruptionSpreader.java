package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.CorruptedSaplingBlock;
import com.veltera.overgrownvegetation.block.OvergrownGlowVines;
import com.veltera.overgrownvegetation.block.UndevelopedBushBlock;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.gear.FungalOre;
import com.veltera.overgrownvegetation.nest.NestNodes;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.quake.EarthquakeData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;
import com.veltera.overgrownvegetation.util.ChunkCachedReader;
import com.veltera.overgrownvegetation.worldgen.GiantTreeFeature;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Drives the corruption spread out of an origin block.
 *
 * A "core" stage first grows out from the cell just below the origin, a
 * depth-first walk bounded by the core radius, converting blocks as it goes.
 * Once its stack drains, tendrils are seeded from core cells that still have
 * unclaimed neighbours. Each tendril roughly holds its heading with turns,
 * walks through already-corrupted or covered cells, converts corruptible
 * blocks via {@link CorruptionRegistry}, may branch up to a total cap, and
 * backs up out of dead ends within a bounded budget. The spread stays within
 * the given radius of the origin and finishes once no tendril is left.
 *
 * Blocks a step converts grow plants, trees and decoration; tendril moves may
 * also roll root arches and bridges across water.
 *
 * All in-flight memory (claimed cells, tendril paths, the core frontier) is
 * thrown away the moment {@link #finished} is set; only the flags and
 * counters are saved.
 */
public class CorruptionSpreader {
    /** The active tendrils. Freed the instant the eruption finishes. */
    private final List<Tendril> tendrils = new ArrayList<>();
    /**
     * Every cell the spread has claimed, by position relative to the origin,
     * packed per {@link BlockPos#m_121882_(int, int, int)}. The core start
     * cell sits at {@code (0, -1, 0)}. Freed the instant the eruption
     * finishes.
     */
    private final LongOpenHashSet claimed = new LongOpenHashSet();
    /**
     * The core's frontier, packed like {@link #claimed}: a stack that grows
     * at the back and is drained at the back. Freed with the rest once the
     * core has been drained.
     */
    private final LongArrayList coreQueue = new LongArrayList();
    /** Core cells mapped to their interior depth (0 when exposed). */
    private final Long2IntOpenHashMap coreDepth = new Long2IntOpenHashMap();
    /** The core's cells in the order they were claimed: where the tendril
     *  seeds are drawn from. */
    private final LongArrayList coreCells = new LongArrayList();
    /** Whether the core stage has finished (or was never built); the
     *  tendril stage runs only once it has. */
    private boolean coreDone = true;

    /** Reusable mutable cursors, so the hot path allocates no {@link BlockPos}. */
    private final BlockPos.MutableBlockPos corePos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos neighbourPos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos exposureScratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos groundPosScratch = new BlockPos.MutableBlockPos();
    /**
     * The candidate arrays are parallel and refilled on each core step. orderedDirScratch holds at
     * most a log direction, forward, and four perpendiculars.
     */
    private final Direction[] coreCandidateDirs = new Direction[Direction.values().length];
    private final int[] coreCandidateDepths = new int[Direction.values().length];
    private final Direction[] orderedDirScratch = new Direction[6];
    private final Direction[] perpendicularScratch = new Direction[4];
    /** The cached read layer over the level, reset per tick. */
    @Nullable private ChunkCachedReader reader;

    /** The six exposure probes, in a fixed order. */
    private static final Direction[] EXPOSURE_ORDER = {Direction.UP, Direction.DOWN,
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /** The perpendicular directions to each of the six {@link Direction}s,
     *  precomputed so a tendril turn never allocates the four candidates. */
    private static final Direction[][] PERPENDICULARS = buildPerpendiculars();

    /** Core branches grown from each core cell after the first one. */
    private static final int CORE_BRANCHES_PER_CELL = 1;

    /** Fraction of newly grown bushes given berries. */
    private static final float UNDEVELOPED_BUSH_BERRY_CHANCE = 0.11F;

    /** Whether the first core cell has already fanned out. */
    private boolean coreSeedExpanded;
    /** Whether the core and tendril memory was seeded for the current run. */
    private boolean seeded;
    /** Whether the ground below the origin was corrupted for this eruption. */
    private boolean groundSeeded;
    /** Whether the eruption has fully finished: nothing left to corrupt. */
    private boolean finished;
    /** How many blocks the current eruption has corrupted in total, so far. */
    private int corruptedCount;
    /** How many bridges this eruption has built. */
    private int bridgesBuilt;
    /** The radius the eruption seeded with; a change re-seeds. */
    private int activeRadius = -1;
    /** The interior depth the eruption seeded with; a change re-seeds too. */
    private int activeInteriorDepth = -1;
    /** The core radius the eruption seeded with; a change re-seeds too. */
    private int activeCoreRadius = -1;

    /** Multiplies the eruption's arch and bridge chances. Default 1. */
    private double decorationChanceMultiplier = 1.0D;

    /** Breadth-first steps of natural leaves removed around a corrupted log. */
    private static final int LEAF_DECAY_RANGE = 7;
    /** At most this many break effects for one leaf decay. */
    private static final int LEAF_DECAY_EFFECT_MAX = 20;
    /** Chance a dry arch roll turns into a dry root back. */
    private static final double DRY_BACK_SHARE = 0.3;
    /**
     * These are inclusive ranges for the dry root back: its length in blocks and its rise.
     */
    private static final int DRY_BACK_LEN_MIN = 4;
    private static final int DRY_BACK_LEN_MAX = 8;
    private static final int DRY_BACK_H_MIN = 1;
    private static final int DRY_BACK_H_MAX = 2;
    /** Gap columns a ravine needs before its far rim counts. */
    private static final int RAVINE_ARCH_MIN_GAP = 2;
    /** Height tolerance between the two rims of a ravine. */
    private static final int RAVINE_ARCH_RIM_TOLERANCE = 3;
    /** How deep the ravine floor is probed. */
    private static final int RAVINE_ARCH_FLOOR_PROBE = 48;
    /** Largest downward sag of a ravine arch. */
    private static final int RAVINE_ARCH_MAX_DIP = 10;
    /** Random headings tried before bridging straight ahead. */
    private static final int BRIDGE_RANDOM_TRIES = 4;
    /** How far above the given height the top-undergrowth scan starts. */
    private static final int TOP_UNDERGROWTH_SCAN_DEPTH = 14;
    /**
     * These set the tree fern grid spacing, the half-width of the square kept free of tree grid
     * points, and the roll chance.
     */
    private static final int TREE_FERN_GRID = 3;
    private static final int TREE_FERN_TREE_CLEARANCE = 2;
    private static final double TREE_FERN_CHANCE = 0.45;
    /**
     * This value is XORed with the world seed so the fern grid is independent of the tree grid.
     */
    private static final long TREE_FERN_SALT = 4354685564936845355L;

    public boolean isFinished() {
        return finished;
    }

    /**
     * Multiplies the eruption's decoration chances (see
     * {@link #decorationChanceMultiplier}).
     */
    public void setDecorationChanceMultiplier(double multiplier) {
        // Negative multipliers clamp to 0. That turns arches and bridges off, since both are
        // rolled only when their chance is above 0.
        this.decorationChanceMultiplier = Math.max(0.0D, multiplier);
    }

    /** Total blocks corrupted this eruption. */
    public int getCorruptedCount() {
        return corruptedCount;
    }

    /**
     * How many blocks may be corrupted this cycle: {@code blocksPerCycle},
     * plus one per {@code blocksPerCycleGrowthPer} corrupted blocks up to
     * {@code blocksPerCycleMax}, scaled by the world's corruption speed and,
     * while an earthquake eruption is active, by its multiplier.
     */
    private int effectiveBlocksPerCycle(ServerLevel level) {
        int base = OvergrownVegetationConfig.COMMON.blocksPerCycle.get();
        int growEvery = OvergrownVegetationConfig.COMMON.blocksPerCycleGrowthPer.get();
        long cap;
        if (growEvery <= 0) {
            cap = base; // progressive growth disabled: a fixed rate.
        } else {
            int max = OvergrownVegetationConfig.COMMON.blocksPerCycleMax.get();
            // Worked example: base 8, growEvery 100, max 32 and 1250 corrupted give min(32, 8 +
            // 12) = 20. A max below base lowers the rate to max. The long cast keeps the sum from
            // wrapping.
            cap = Math.min(max, base + ((long) corruptedCount) / growEvery);
        }
        double speed = WorldDifficultyData.corruptionSpeed(level.m_7654_());
        if (EarthquakeData.isEruptionActive()) {
            speed *= OvergrownVegetationConfig.COMMON.quakeEruptionCorruptionMultiplier.get();
        }
        speed *= NestNodes.corruptionMultiplier(level);
        // The result is rounded, then clamped to 1 through Integer.MAX_VALUE. A speed of 0 still
        // allows one block per cycle, and 20 at speed 1.5 gives 30.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, Math.round(cap * speed)));
    }

    /** Clears the eruption state, ready to seed a new eruption next time. */
    public void reset() {
        finished = false;
        seeded = false;
        groundSeeded = false;
        // The counters corruptedCount and bridgesBuilt are kept. Only the flags and in-flight
        // memory are cleared.
        freeTendrilMemory();
    }

    /**
     * Throws away the in-flight spread state: the tendrils, the claimed-cell
     * memory and the core bookkeeping. Each collection is trimmed too, so its
     * backing array is released.
     */
    private void freeTendrilMemory() {
        tendrils.clear();
        claimed.clear();
        claimed.trim();
        coreQueue.clear();
        coreQueue.trim();
        coreDepth.clear();
        coreDepth.trim();
        coreCells.clear();
        coreCells.trim();
    }

    /**
     * Corrupts the block directly below {@code sourcePos} right away, once per
     * eruption. Does nothing while corruption is switched off, if that block
     * is already corrupted or cannot be corrupted.
     */
    public void seedGround(ServerLevel level, BlockPos sourcePos) {
        if (CorruptionSwitch.isOff()) return;
        if (groundSeeded) return;
        BlockPos origin = sourcePos.m_7495_();
        if (!ChunkEdgeGuard.isLoaded(level, origin)) return;
        // This is marked done before the state checks, so ground that is already corrupted or
        // cannot be corrupted is not retried this eruption. Only an unloaded chunk returns early
        // enough for a later call to try again.
        groundSeeded = true;
        BlockPos placePos = origin;
        BlockState state = level.m_8055_(origin);
        // Snow atop the origin is corrupted in place of the ground it sits on.
        BlockState groundCorrupted = redirectSnowToGround(readerFor(level), origin, state);
        if (groundCorrupted != null) {
            // groundPosScratch is rewritten by every redirect, so the ground position is taken out
            // of it here before any other redirect can run.
            placePos = groundPosScratch.m_7949_();
            state = groundCorrupted;
        }
        // When snow was lifted, this checks the redirected ground state, not the snow.
        if (state.m_204336_(ModTags.CORRUPTED)) return;
        if (!CorruptionRegistry.canCorrupt(level, placePos, state)) return;
        boolean wasCovered = OvergrownLayerData.isCovered(level, placePos);
        BlockState corrupted = CorruptionRegistry.corrupt(level, placePos, state, level.f_46441_);
        if (CorruptionRegistry.noChange(state, corrupted)) {
            // No block change, but a cell that ended up covered still counts.
            if (OvergrownLayerData.isCovered(level, placePos)) {
                // Unlike corruptSingle, a covered-only result counts toward corruptedCount here.
                corruptedCount++;
                if (!wasCovered) {
                    growPlantsOnCovered(level, placePos.m_7949_(), state);
                }
            }
            return;
        }
        CorruptionRegistry.placeCorrupted(level, placePos, state, corrupted, 3);
        corruptedCount++;
    }

    /**
     * This needs reader bound by readerFor first. A null chunk counts as not covered.
     */
    private boolean isCoveredCell(BlockPos pos, BlockState state) {
        LevelChunk chunk = reader.chunkNow(pos.m_123341_(), pos.m_123343_());
        return chunk != null && OvergrownLayerData.isCovered(chunk, pos, state);
    }

    /**
     * Advances the spread one step with the configured radius
     * ({@code corruptionRadius}), interior depth
     * ({@code blightFernInteriorDepth}), core radius and tendril counts.
     */
    public void tick(ServerLevel level, BlockPos origin) {
        tick(level, origin, OvergrownVegetationConfig.COMMON.corruptionRadius.get(),
            OvergrownVegetationConfig.COMMON.blightFernInteriorDepth.get(),
            OvergrownVegetationConfig.COMMON.tendrilCoreRadius.get(),
            OvergrownVegetationConfig.COMMON.tendrilInitialCount.get(),
            OvergrownVegetationConfig.COMMON.tendrilMaxActive.get());
    }

    /**
     * Advances a corpse eruption one step within {@code radius} of
     * {@code origin}, with no core stage and the corpse tendril counts.
     */
    public void tick(ServerLevel level, BlockPos origin, int radius, int interiorDepth) {
        tick(level, origin, radius, interiorDepth, 0,
            OvergrownVegetationConfig.COMMON.corpseTendrilInitialCount.get(),
            OvergrownVegetationConfig.COMMON.corpseTendrilMaxActive.get());
    }

    /**
     * Advances the spread one step within {@code radius} of {@code origin},
     * walking at most {@code interiorDepth} cells into unexposed ground,
     * growing the core out to {@code coreRadius} (0 disables it) and seeding
     * {@code tendrilCount} tendrils that may branch up to {@code maxActive}.
     * The whole step runs with {@code origin} as the {@link RingWards} source.
     */
    public void tick(ServerLevel level, BlockPos origin, int radius, int interiorDepth,
            int coreRadius, int tendrilCount, int maxActive) {
        RingWards.withSource(origin, () -> tickFromOrigin(
            level, origin, radius, interiorDepth, coreRadius, tendrilCount, maxActive));
    }

    private void tickFromOrigin(ServerLevel level, BlockPos origin, int radius,
            int interiorDepth, int coreRadius, int tendrilCount, int maxActive) {
        if (CorruptionSwitch.isOff()) return;
        // enter and exit are paired in finally, so a step that throws still leaves the suppressor
        // balanced.
        CorruptionDropSuppressor.enter();
        try {
            tickInScope(level, origin, radius, interiorDepth, coreRadius,
                tendrilCount, maxActive);
        } finally {
            CorruptionDropSuppressor.exit();
        }
    }

    private void tickInScope(ServerLevel level, BlockPos origin, int radius,
            int interiorDepth, int coreRadius, int tendrilCount, int maxActive) {
        // A finished eruption stays finished until reset(). finished is also saved, so a reload
        // keeps it done.
        if (finished) return;
        // A radius, depth or core radius change re-seeds the spread.
        if (radius != activeRadius || interiorDepth != activeInteriorDepth
            || coreRadius != activeCoreRadius) {
            // Re-seeding restarts the core from the start cell with empty memory. Blocks corrupted
            // so far are walked through as already corrupted, and corruptedCount is kept. The -1
            // defaults make the first tick always seed.
            activeRadius = radius;
            activeInteriorDepth = interiorDepth;
            activeCoreRadius = coreRadius;
            seeded = false;
        }
        int radiusSq = radius * radius;
        // Worked example: coreRadius 12 with radius 8 gives 8, so the cap is 64. A negative core
        // radius counts as 0. With 0 the cap is 0, yet the start cell is still stepped, and its
        // neighbour (0, 0, 0) lies at distance 0, so that one cell can still be claimed. This is
        // how every root can end up on (0, 0, 0).
        int coreCapSq = Math.min(Math.max(coreRadius, 0), radius);
        coreCapSq *= coreCapSq;
        RandomSource random = level.f_46441_;
        readerFor(level);
        // seeded is not saved, so the first tick after a load rebuilds the spread from scratch
        // this way.
        if (!seeded) {
            freeTendrilMemory();
            // The first cell sits one below the origin; claim it and let the
            // core run before the tendrils begin.
            long origin0 = BlockPos.m_121882_(0, -1, 0);
            claimed.add(origin0);
            coreQueue.add(origin0);
            coreDepth.put(origin0, 0);
            coreCells.add(origin0);
            coreDone = false;
            coreSeedExpanded = false;
            seeded = true;
        }
        // budget caps conversions, meaning core placements and MOVED_AND_PLACED steps. checkBudget
        // caps every step, so pass-through moves and dead ends are bounded too. A checkBudget of 0
        // or less makes no progress.
        int budget = effectiveBlocksPerCycle(level);
        int checkBudget = OvergrownVegetationConfig.COMMON.checksPerCycle.get();
        double effectChance = OvergrownVegetationConfig.COMMON.effectChance.get();
        double straightChance = OvergrownVegetationConfig.COMMON.tendrilStraightChance.get();
        double branchChance = OvergrownVegetationConfig.COMMON.tendrilBranchChance.get();
        int backtrackBudget = OvergrownVegetationConfig.COMMON.tendrilBacktrackBudget.get();
        boolean preferTrees = OvergrownVegetationConfig.COMMON.preferExistingTrees.get();
        // Root arches only once the giant tree has grown.
        double archChance = PhaseData.get(level).hasGiantTreeGrown()
            ? OvergrownVegetationConfig.COMMON.corruptionArchChance.get()
                * decorationChanceMultiplier : 0.0D;
        double bridgeChance = OvergrownVegetationConfig.COMMON.corruptionBridgeChance.get()
            * decorationChanceMultiplier;
        int worldBottom = level.m_141937_();
        int worldTop = level.m_151558_();
        int placed = 0;
        int checked = 0;
        // Every chunk the tick converted a block in gets its biome conversion
        // attempted on the way out.
        LongOpenHashSet touched = new LongOpenHashSet();
        while (placed < budget && checked < checkBudget) {
            if (!coreDone) {
                if (coreQueue.isEmpty()) {
                    coreDone = true;
                    // Seeding reads coreCells and coreDepth, so it has to run before both are
                    // cleared just below. The call passes tendrilCount as its maxActive argument,
                    // so that value sets how many roots start, not the branch cap.
                    seedTendrilsFromCoreEdge(random, tendrilCount);
                    // The core's bookkeeping is no longer needed.
                    coreQueue.trim();
                    coreDepth.clear();
                    coreDepth.trim();
                    coreCells.clear();
                    coreCells.trim();
                    // This pass spends no check. It happens once per seeding, because coreDone
                    // then stays true.
                    continue;
                }
                checked++;
                if (stepCore(level, origin, coreCapSq, interiorDepth, random,
                        effectChance, touched)) {
                    placed++;
                    corruptedCount++;
                }
                continue;
            }
            // This is reached only once the core is done. Branch and bridge tendrils keep the
            // eruption alive after the roots die.
            if (tendrils.isEmpty()) {
                // Nothing left to spread: finish and let the memory go.
                finished = true;
                freeTendrilMemory();
                notifyTouchedChunks(level, touched);
                return;
            }
            int pick = pickTendrilIndex(random);
            Tendril tendril = tendrils.get(pick);
            checked++;
            StepOutcome outcome = stepTendril(level, origin, tendril, radiusSq, interiorDepth,
                worldBottom, worldTop, random, straightChance, effectChance, preferTrees,
                bridgeChance, backtrackBudget, maxActive, touched);
            if (outcome == StepOutcome.DEAD_END) {
                // Remove the dead tendril (swap-removal; order is irrelevant).
                int last = tendrils.size() - 1;
                tendrils.set(pick, tendrils.get(last));
                tendrils.remove(last);
                continue;
            }
            if (outcome == StepOutcome.MOVED_AND_PLACED) {
                placed++;
                corruptedCount++;
                TendrilNode tip = tendril.head();
                // Arches grow only from an exposed tip (depth 0). The tip is read after the move,
                // so the new head is used.
                if (archChance > 0.0D && tip.interiorDepth == 0
                        && random.m_188500_() < archChance) {
                    tryRandomArch(level, origin, tip, random, touched);
                }
                // The branch starts on the tip cell, which is already claimed, and moves off it on
                // its first step. It gets a full backtrack budget and is never a root, so it waits
                // until no root remains.
                if (tendrils.size() < maxActive && random.m_188500_() < branchChance) {
                    TendrilNode tipNode = tendril.head();
                    Direction branchDirection = randomPerpendicular(tipNode.facing, random);
                    tendrils.add(new Tendril(tipNode.x, tipNode.y, tipNode.z,
                        branchDirection, tipNode.interiorDepth, backtrackBudget, false));
                }
            }
        }
        notifyTouchedChunks(level, touched);
    }

    /** Which tendril steps next: a uniformly chosen root tendril while any
     *  exists, otherwise any tendril uniformly. */
    private int pickTendrilIndex(RandomSource random) {
        int roots = 0;
        int pick = -1;
        for (int i = 0; i < tendrils.size(); i++) {
            // Reservoir sampling: the k-th root seen replaces the pick with chance 1/k, so with
            // three roots each is chosen with chance 1/3 in a single pass. Branch tendrils get no
            // steps at all while any root is alive.
            if (tendrils.get(i).root && random.m_188503_(++roots) == 0) {
                pick = i;
            }
        }
        return roots > 0 ? pick : random.m_188503_(tendrils.size());
    }

    /**
     * Seeds {@code maxActive} root tendrils on random core cells that still
     * have an unclaimed neighbour, facing the shuffled directions in turn.
     */
    private void seedTendrilsFromCoreEdge(RandomSource random, int maxActive) {
        LongArrayList frontier = new LongArrayList();
        for (int i = 0; i < coreCells.size(); i++) {
            long cell = coreCells.getLong(i);
            if (hasUnclaimedNeighbour(cell)) {
                frontier.add(cell);
            }
        }
        // No core cell borders unclaimed space, so no roots are added and the next loop pass finds
        // no tendril and finishes the eruption.
        if (frontier.isEmpty()) {
            return;
        }
        int backtrackBudget = OvergrownVegetationConfig.COMMON.tendrilBacktrackBudget.get();
        // Direction.values() returns a fresh array on every call, so shuffling it here leaves the
        // order seen by other callers untouched.
        Direction[] dirs = Direction.values();
        shuffle(dirs, random);
        int firstRoot = tendrils.size();
        for (int i = 0; i < maxActive; i++) {
            // Cells are sampled with replacement, so several roots may start on the same
            // already-claimed cell and differ only by facing. With tendrilCount 8, facings cycle
            // through the six shuffled directions and the first two repeat.
            long cell = frontier.getLong(random.m_188503_(frontier.size()));
            int x = BlockPos.m_121983_(cell);
            int y = BlockPos.m_122008_(cell);
            int z = BlockPos.m_122015_(cell);
            int depth = coreDepth.get(cell);
            Direction facing = dirs[i % dirs.length];
            tendrils.add(new Tendril(x, y, z, facing, depth, backtrackBudget, true));
        }
        rescueRootsAllOnOrigin(frontier, firstRoot, backtrackBudget);
    }

    /** When every new root tendril starts on cell (0, 0, 0), moves the last
     *  one onto the first other frontier cell, if there is one. */
    private void rescueRootsAllOnOrigin(LongArrayList frontier, int firstRoot,
            int backtrackBudget) {
        int last = tendrils.size() - 1;
        if (last < firstRoot) {
            return;
        }
        // If any root is off (0, 0, 0) there is nothing to rescue. Only the last root is moved. It
        // keeps its facing and takes the depth recorded for its new cell.
        for (int i = firstRoot; i <= last; i++) {
            TendrilNode head = tendrils.get(i).head();
            if (head.x != 0 || head.y != 0 || head.z != 0) {
                return;
            }
        }
        long originCell = BlockPos.m_121882_(0, 0, 0);
        for (int i = 0; i < frontier.size(); i++) {
            long cell = frontier.getLong(i);
            if (cell == originCell) {
                continue;
            }
            Direction facing = tendrils.get(last).head().facing;
            tendrils.set(last, new Tendril(BlockPos.m_121983_(cell),
                BlockPos.m_122008_(cell), BlockPos.m_122015_(cell), facing,
                coreDepth.get(cell), backtrackBudget, true));
            return;
        }
    }

    /** Whether at least one of the cell's six neighbours is unclaimed. */
    private boolean hasUnclaimedNeighbour(long cell) {
        int x = BlockPos.m_121983_(cell);
        int y = BlockPos.m_122008_(cell);
        int z = BlockPos.m_122015_(cell);
        // Neighbours outside the radius, the world or the loaded area also count as unclaimed.
        // Such a cell may seed a root that dead-ends on its first step.
        for (Direction dir : Direction.values()) {
            long neighbour = BlockPos.m_121882_(x + dir.m_122429_(), y + dir.m_122430_(),
                z + dir.m_122431_());
            if (!claimed.contains(neighbour)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pops the newest core cell, corrupts it (corrupted or covered cells are
     * passed through), then claims and pushes random unclaimed neighbours
     * inside the core radius, the world height and the loaded area whose
     * interior depth stays within {@code interiorDepth}. The first cell fans
     * out into {@code coreInitialBranches} neighbours, every later one into
     * {@link #CORE_BRANCHES_PER_CELL}.
     *
     * @return Whether this step converted a block.
     */
    private boolean stepCore(ServerLevel level, BlockPos origin, int coreCapSq,
            int interiorDepth, RandomSource random, double effectChance,
            LongOpenHashSet touched) {
        // The cell leaves the stack here whatever happens below. An unloaded or uncorruptible cell
        // is dropped for good, and none of its neighbours are pushed from it.
        long cell = coreQueue.removeLong(coreQueue.size() - 1);
        int x = BlockPos.m_121983_(cell);
        int y = BlockPos.m_122008_(cell);
        int z = BlockPos.m_122015_(cell);
        int depth = this.coreDepth.get(cell);
        corePos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y,
            origin.m_123343_() + z);
        BlockState state = reader.stateIfLoaded(corePos.m_123341_(), corePos.m_123342_(),
            corePos.m_123343_());
        if (state == null) {
            return false;
        }
        boolean created = false;
        // Corrupted or covered cells still expand below but return false. They use a check without
        // counting against the block budget.
        if (state.m_204336_(ModTags.CORRUPTED) || isCoveredCell(corePos, state)) {
            // Already corrupted: the core passes through untouched.
        } else {
            BlockPos target = corePos;
            // A snow layer is corrupted in place of the ground it sits on.
            BlockState groundCorrupted = redirectSnowToGround(reader, corePos, state);
            if (groundCorrupted != null) {
                target = groundPosScratch.m_7949_();
                state = groundCorrupted;
            }
            if (!CorruptionRegistry.canCorrupt(level, target, state)) {
                return false;
            }
            BlockState corrupted = CorruptionRegistry.corrupt(level, target, state, random);
            if (!CorruptionRegistry.noChange(state, corrupted)) {
                BlockPos pos = target.m_7949_();
                CorruptionRegistry.placeCorrupted(level, pos, state, corrupted, 3);
                touched.add(new ChunkPos(pos).m_45588_());
                if (effectChance > 0.0D && random.m_188500_() < effectChance) {
                    level.m_46796_(2001, pos, Block.m_49956_(state));
                }
                growPlants(level, pos, corrupted);
                ensureGrassOnConvertedStone(level, pos, state, corrupted, random);
                decayNaturalTreeLeaves(level, pos, state);
                created = true;
            } else if (isCoveredCell(target, state)) {
                // No block change, but the cell is now covered.
                touched.add(new ChunkPos(target).m_45588_());
                growPlantsOnCovered(level, target.m_7949_(), state);
                created = true;
            } else {
                return false;
            }
        }
        int deeper = 0;
        for (Direction dir : Direction.values()) {
            int nx = x + dir.m_122429_();
            int ny = y + dir.m_122430_();
            int nz = z + dir.m_122431_();
            // Distance is squared and measured from the origin. The long products keep large
            // coordinates from overflowing before the compare.
            if ((long) nx * nx + (long) ny * ny + (long) nz * nz > coreCapSq) {
                continue;
            }
            long neighbour = BlockPos.m_121882_(nx, ny, nz);
            if (claimed.contains(neighbour)) {
                continue;
            }
            // Relative coordinates become world y here, so the height bounds apply to the real
            // position.
            int wy = origin.m_123342_() + ny;
            if (wy < level.m_141937_() || wy >= level.m_151558_()) {
                continue;
            }
            int wx = origin.m_123341_() + nx;
            int wz = origin.m_123343_() + nz;
            if (!reader.isLoaded(wx, wy, wz)) {
                continue;
            }
            boolean exposed = isExposed(reader, wx, wy, wz, exposureScratch);
            int childDepth = exposed ? 0 : depth + 1;
            // Depth counts consecutive buried cells since the last exposed one. With interiorDepth
            // 2, a chain can run exposed, buried 1, buried 2, and stops before a third. With 0
            // only exposed cells are taken.
            if (!exposed && childDepth > interiorDepth) {
                continue; // too deep into unexposed ground
            }
            coreCandidateDirs[deeper] = dir;
            coreCandidateDepths[deeper] = childDepth;
            deeper++;
        }
        // The flag flips at the first cell that reaches this point, even when it had no
        // candidates, so only that cell fans out wider. Every later cell pushes at most one child
        // onto a stack. The core therefore grows as coreInitialBranches random chains, each walked
        // to its end before the one pushed beneath it resumes.
        int initial = coreSeedExpanded ? CORE_BRANCHES_PER_CELL
            : OvergrownVegetationConfig.COMMON.coreInitialBranches.get();
        coreSeedExpanded = true;
        int branches = Math.min(initial, deeper);
        // Partial Fisher-Yates: pick the branch candidates at random.
        for (int i = 0; i < branches; i++) {
            // This is the swap step of a partial Fisher-Yates. j is drawn from i up to deeper - 1,
            // so each chosen candidate is uniform among those not yet taken.
            int j = i + random.m_188503_(deeper - i);
            Direction dir = coreCandidateDirs[j];
            int childDepth = coreCandidateDepths[j];
            coreCandidateDirs[j] = coreCandidateDirs[i];
            coreCandidateDepths[j] = coreCandidateDepths[i];
            coreCandidateDirs[i] = dir;
            coreCandidateDepths[i] = childDepth;
            long neighbour = BlockPos.m_121882_(x + dir.m_122429_(), y + dir.m_122430_(),
                z + dir.m_122431_());
            // Claiming at push time stops two parents from pushing the same cell twice.
            claimed.add(neighbour);
            coreDepth.put(neighbour, childDepth);
            coreCells.add(neighbour);
            coreQueue.add(neighbour);
        }
        return created;
    }

    private enum StepOutcome {
        /** Nowhere left to go (or a bridge ended it): reap the tendril. */
        DEAD_END,
        /** Moved through an already-corrupted cell. */
        MOVED,
        /** Moved onto a cell it corrupted or covered. */
        MOVED_AND_PLACED,
    }

    /**
     * Advances one tendril: tries the head's neighbours in preference order
     * and moves onto the first one inside the radius, the world height and
     * the loaded area, not yet claimed and within the interior depth, that is
     * already corrupted or can be corrupted. A horizontal step into
     * uncorruptible water may instead build a bridge. With no move left, the
     * tendril backs up while its budget lasts, otherwise it is a
     * {@link StepOutcome#DEAD_END}.
     */
    private StepOutcome stepTendril(ServerLevel level, BlockPos origin, Tendril tendril,
            int radiusSq, int interiorDepth, int worldBottom, int worldTop,
            RandomSource random, double straightChance, double effectChance,
            boolean preferTrees, double bridgeChance, int backtrackBudget,
            int maxActive, LongOpenHashSet touched) {
        // The loop always ends. Each pass either returns or pops one node and spends one unit of
        // budget, so it runs at most budget + 1 times.
        while (true) {
            TendrilNode head = tendril.head();
            int dirCount = orderedDirections(origin, head, random, straightChance, preferTrees);
            // Try the preferred directions in order; the first usable one wins.
            for (int i = 0; i < dirCount; i++) {
                Direction dir = orderedDirScratch[i];
                int nx = head.x + dir.m_122429_();
                int ny = head.y + dir.m_122430_();
                int nz = head.z + dir.m_122431_();
                // This is the same squared-distance bound as the core, but against the full
                // eruption radius.
                if ((long) nx * nx + (long) ny * ny + (long) nz * nz > radiusSq) continue;
                int wy = origin.m_123342_() + ny;
                if (wy < worldBottom || wy >= worldTop) continue;
                int wx = origin.m_123341_() + nx;
                int wz = origin.m_123343_() + nz;
                neighbourPos.m_122178_(wx, wy, wz);
                // neighbourPos is set before the loaded check so that isCoveredCell and the snow
                // redirect below see this cell.
                if (!reader.isLoaded(wx, wy, wz)) continue;
                long neighbour = BlockPos.m_121882_(nx, ny, nz);
                // Claimed cells include those a tendril backed out of, so backing up never lets
                // any tendril re-enter them.
                if (claimed.contains(neighbour)) continue;
                boolean exposed = isExposed(reader, wx, wy, wz, exposureScratch);
                int nextDepth = exposed ? 0 : head.interiorDepth + 1;
                if (!exposed && nextDepth > interiorDepth) continue;
                BlockState state = reader.getBlockState(wx, wy, wz);
                // Already corrupted or covered cells are walked through.
                boolean carried = state.m_204336_(ModTags.CORRUPTED)
                    || isCoveredCell(neighbourPos, state);
                // A walk-through claims the cell and moves but reports MOVED, so it spends a
                // check, not block budget.
                if (carried) {
                    claimed.add(neighbour);
                    tendril.path.add(new TendrilNode(nx, ny, nz, dir, nextDepth));
                    return StepOutcome.MOVED;
                }
                BlockPos target = neighbourPos;
                BlockState groundCorrupted = redirectSnowToGround(reader, neighbourPos, state);
                if (groundCorrupted != null) {
                    target = groundPosScratch;
                    state = groundCorrupted;
                }
                // A cell that cannot be corrupted is left unclaimed, so a later step or another
                // tendril may test it again.
                if (!CorruptionRegistry.canCorrupt(level, target, state)) {
                    // Bridging is tried only while under the tendril cap, because a success adds
                    // the far-bank tendril.
                    if (bridgeChance > 0.0D && !carried && dir.m_122434_().m_122479_()
                            && state.m_60819_().m_205070_(FluidTags.f_13131_)
                            && tendrils.size() < maxActive
                            && random.m_188500_() < bridgeChance
                            && tryBridgeAcross(level, origin, head, dir, backtrackBudget,
                                random, touched)) {
                        // The far bank was seeded with a new tendril; this one ends.
                        return StepOutcome.DEAD_END;
                    }
                    continue;
                }
                BlockState corrupted = CorruptionRegistry.corrupt(level, target, state, random);
                if (!CorruptionRegistry.noChange(state, corrupted)) {
                    BlockPos pos = target.m_7949_();
                    CorruptionRegistry.placeCorrupted(level, pos, state, corrupted, 3);
                    touched.add(new ChunkPos(pos).m_45588_());
                    if (effectChance > 0.0D && random.m_188500_() < effectChance) {
                        level.m_46796_(2001, pos, Block.m_49956_(state));
                    }
                    growPlants(level, pos, corrupted);
                    ensureGrassOnConvertedStone(level, pos, state, corrupted, random);
                    decayNaturalTreeLeaves(level, pos, state);
                    claimed.add(neighbour);
                    tendril.path.add(new TendrilNode(nx, ny, nz, dir, nextDepth));
                    return StepOutcome.MOVED_AND_PLACED;
                }
                // The conversion changed nothing, so only coverage can still count as a move.
                // Otherwise the loop falls through to the next direction and the cell stays
                // unclaimed.
                if (isCoveredCell(target, state)) {
                    // No block change, but the cell is now covered.
                    touched.add(new ChunkPos(target).m_45588_());
                    growPlantsOnCovered(level, target.m_7949_(), state);
                    claimed.add(neighbour);
                    tendril.path.add(new TendrilNode(nx, ny, nz, dir, nextDepth));
                    return StepOutcome.MOVED_AND_PLACED;
                }
            }
            // Out of ground ahead: back up one node if we still have budget;
            // otherwise the tendril has run dry.
            if (tendril.path.size() <= 1 || tendril.backtrackBudget <= 0) {
                // The path.size() <= 1 test keeps the start node, so a tendril never backs up past
                // the cell it was seeded on.
                return StepOutcome.DEAD_END;
            }
            // Popped nodes stay claimed. The next pass retries from the node before, with fresh
            // random preferences.
            tendril.path.remove(tendril.path.size() - 1);
            tendril.backtrackBudget--;
        }
    }

    /**
     * Fills {@link #orderedDirScratch} with a tendril's move preferences: with
     * probability {@code straightChance} forward first, then the four
     * perpendiculars in random order; otherwise the perpendiculars with
     * forward last. With {@code preferTrees}, an adjacent unclaimed,
     * uncorrupted log goes first. Returns the number of entries written.
     */
    private int orderedDirections(BlockPos origin, TendrilNode head, RandomSource random,
            double straightChance, boolean preferTrees) {
        // There are up to six entries: an optional log direction, forward, and four
        // perpendiculars. The log direction may repeat one of those, and the back direction is
        // never listed. Each call draws three values for the shuffle and one for the straight
        // roll.
        Direction forward = head.facing;
        System.arraycopy(PERPENDICULARS[forward.ordinal()], 0, perpendicularScratch, 0, 4);
        shuffle(perpendicularScratch, random);
        boolean straight = random.m_188500_() < straightChance;
        int count = 0;
        if (preferTrees) {
            Direction logDir = preferredLogDirection(origin, head);
            if (logDir != null) {
                orderedDirScratch[count++] = logDir;
            }
        }
        if (straight) {
            orderedDirScratch[count++] = forward;
            System.arraycopy(perpendicularScratch, 0, orderedDirScratch, count, 4);
            count += 4;
        } else {
            System.arraycopy(perpendicularScratch, 0, orderedDirScratch, count, 4);
            count += 4;
            orderedDirScratch[count++] = forward;
        }
        return count;
    }

    /**
     * Scans the head's neighbours, except the one it came from, for a log
     * that is loaded, not yet claimed and not already corrupted. The first
     * match wins.
     */
    @Nullable
    private Direction preferredLogDirection(BlockPos origin, TendrilNode head) {
        // The incoming side is the opposite of the facing, so a log directly behind is ignored
        // even when unclaimed.
        Direction incoming = head.facing.m_122424_();
        for (Direction dir : Direction.values()) {
            if (dir == incoming) {
                // already came from here
                continue;
            }
            int nx = head.x + dir.m_122429_();
            int ny = head.y + dir.m_122430_();
            int nz = head.z + dir.m_122431_();
            if (claimed.contains(BlockPos.m_121882_(nx, ny, nz))) {
                continue;
            }
            BlockState state = reader.stateIfLoaded(origin.m_123341_() + nx,
                origin.m_123342_() + ny, origin.m_123343_() + nz);
            if (state != null && state.m_204336_(BlockTags.f_13106_)
                    && !state.m_204336_(ModTags.CORRUPTED)) {
                return dir;
            }
        }
        return null;
    }

    /** A random one of the four perpendicular directions to {@code forward}. */
    private static Direction randomPerpendicular(Direction forward, RandomSource random) {
        Direction[] perp = PERPENDICULARS[forward.ordinal()];
        return perp[random.m_188503_(perp.length)];
    }

    /** The four directions perpendicular to {@code forward}. */
    private static Direction[] perpendicularsOf(Direction forward) {
        Direction back = forward.m_122424_();
        Direction[] out = new Direction[4];
        int n = 0;
        for (Direction dir : Direction.values()) {
            if (dir != forward && dir != back) {
                out[n++] = dir;
            }
        }
        return out;
    }

    /** One perpendicular set per facing, indexed by ordinal. */
    private static Direction[][] buildPerpendiculars() {
        Direction[] allDirs = Direction.values();
        Direction[][] out = new Direction[allDirs.length][];
        for (Direction facing : allDirs) {
            out[facing.ordinal()] = perpendicularsOf(facing);
        }
        return out;
    }

    /** The cached read layer, reset when it is already bound to this level
     *  and rebuilt otherwise. */
    private ChunkCachedReader readerFor(ServerLevel level) {
        ChunkCachedReader existing = reader;
        // A reader bound to another level is replaced, so cached chunks are never read across
        // levels.
        if (existing == null || existing.level() != level) {
            reader = existing = new ChunkCachedReader(level);
        } else {
            existing.reset();
        }
        return existing;
    }

    /** In-place Fisher-Yates shuffle of an array, without allocating a list. */
    private static void shuffle(Direction[] dirs, RandomSource random) {
        // Each index is swapped with one drawn from 0 to i, which gives every order of the array
        // an equal chance.
        for (int i = dirs.length - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            Direction tmp = dirs[i];
            dirs[i] = dirs[j];
            dirs[j] = tmp;
        }
    }

    /** Offers every chunk the tick touched to the biome converter. */
    private static void notifyTouchedChunks(ServerLevel level, LongOpenHashSet touched) {
        if (touched.isEmpty()) {
            return;
        }
        for (long chunkKey : touched) {
            OvergrownBiomeConverter.maybeConvert(level, new ChunkPos(chunkKey));
        }
    }

    /**
     * Whether the block at {@code (x, y, z)} is exposed: some loaded neighbour
     * is air or not solid. Unloaded neighbours are skipped. {@code pos} is
     * used as scratch.
     */
    private static boolean isExposed(ChunkCachedReader reader, int x, int y, int z,
            BlockPos.MutableBlockPos pos) {
        for (Direction dir : EXPOSURE_ORDER) {
            int nx = x + dir.m_122429_();
            int ny = y + dir.m_122430_();
            int nz = z + dir.m_122431_();
            BlockState neighbour = reader.stateIfLoaded(nx, ny, nz);
            // An unloaded neighbour neither exposes nor buries the cell. A block whose only open
            // side lies in an unloaded chunk reads as buried.
            if (neighbour == null) {
                continue;
            }
            if (neighbour.m_60795_()) {
                return true;
            }
            pos.m_122178_(nx, ny, nz);
            if (!neighbour.m_60804_(reader.level(), pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When {@code state} is a snow layer over uncorrupted, corruptible ground,
     * removes the snow and returns the ground's state ({@link #groundPosScratch}
     * holds its position). Returns null otherwise.
     */
    @Nullable
    private BlockState redirectSnowToGround(ChunkCachedReader reader, BlockPos pos,
            BlockState state) {
        // Only a snow layer redirects. Any other state returns null, and the caller corrupts it in
        // place.
        if (!(state.m_60734_() instanceof SnowLayerBlock)) {
            return null;
        }
        // The scratch position is set before the load check, so it holds the ground position even
        // when null is returned.
        groundPosScratch.m_122178_(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_());
        BlockState ground = reader.stateIfLoaded(pos.m_123341_(), pos.m_123342_() - 1,
            pos.m_123343_());
        if (ground == null) {
            return null;
        }
        ServerLevel level = (ServerLevel) reader.level();
        if (ground.m_204336_(ModTags.CORRUPTED)
                || !CorruptionRegistry.canCorrupt(level, groundPosScratch, ground)) {
            return null;
        }
        // Removing the snow is a side effect of this call, and it happens before the caller
        // converts the ground.
        level.m_7471_(pos, false);
        return ground;
    }

    /**
     * Corrupts a single block right away, outside the tendril spread.
     *
     * @return Whether the block was corrupted.
     */
    public static boolean corruptSingle(ServerLevel level, BlockPos pos) {
        if (CorruptionSwitch.isOff()) return false;
        CorruptionDropSuppressor.enter();
        try {
            return corruptSingleInScope(level, pos);
        } finally {
            CorruptionDropSuppressor.exit();
        }
    }

    private static boolean corruptSingleInScope(ServerLevel level, BlockPos pos) {
        if (!ChunkEdgeGuard.isLoaded(level, pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_204336_(ModTags.CORRUPTED)) return false;
        if (!CorruptionRegistry.canCorrupt(level, pos, state)) return false;

        RandomSource random = level.f_46441_;
        boolean wasCovered = OvergrownLayerData.isCovered(level, pos);
        BlockState corrupted = CorruptionRegistry.corrupt(level, pos, state, random);
        if (CorruptionRegistry.noChange(state, corrupted)) {
            // No block change, but a newly covered cell still grows plants.
            if (!wasCovered && OvergrownLayerData.isCovered(level, pos)) {
                growPlantsOnCovered(level, pos.m_7949_(), state);
            }
            // This returns false even when the cell became covered. Here only a real block change
            // counts as corrupted.
            return false;
        }
        BlockPos posImmutable = pos.m_7949_();
        // Exposure here means any air, replaceable or fluid neighbour. That is a different test
        // from the isExposed used by the spread.
        boolean exposed = hasFreeNeighbour(level, posImmutable);
        // A buried block is placed without neighbour updates (flags 2 | 16)
        // and grows no plants.
        CorruptionRegistry.placeCorrupted(level, posImmutable, state, corrupted, exposed ? 3 : 18);
        if (exposed) {
            growPlants(level, posImmutable, corrupted);
            ensureGrassOnConvertedStone(level, posImmutable, state, corrupted, random);
        }
        // Leaf decay runs for buried logs too, unlike plant growth.
        decayNaturalTreeLeaves(level, posImmutable, state);
        return true;
    }

    /**
     * Whether any loaded neighbour of {@code pos} is air, replaceable or holds
     * a fluid.
     */
    private static boolean hasFreeNeighbour(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Direction d : EXPOSURE_ORDER) {
            m.m_122159_(pos, d);
            if (!ChunkEdgeGuard.isLoaded(level, m)) continue;
            BlockState n = level.m_8055_(m);
            // Any fluid counts as free, so a block next to water gets neighbour updates and
            // plants.
            if (n.m_60795_() || n.m_247087_() || !n.m_60819_().m_76178_()) {
                return true;
            }
        }
        return false;
    }

    /** Grows plants on a covered cell, but only where it has a free neighbour. */
    private static void growPlantsOnCovered(ServerLevel level, BlockPos pos,
            BlockState corrupted) {
        if (!hasFreeNeighbour(level, pos)) return;
        growPlants(level, pos, corrupted);
    }

    /**
     * Grows plants on a cell that was newly covered, consuming its newly
     * covered mark, and records it with the corruption counter.
     */
    public static void growPlantsIfNewlyCovered(ServerLevel level, BlockPos pos,
            BlockState state) {
        // Consuming the mark makes this run once per newly covered cell, however often it is
        // called.
        if (OvergrownLayerData.takeNewlyCovered(pos)) {
            growPlantsOnCovered(level, pos.m_7949_(), state);
            CorruptionCounter.record(level, 1L);
        }
    }

    /** Grows plants on a freshly converted block: floor growth first, then
     *  horsetail (which ends it), leaf clumps, surface plants and
     *  underwater plants. */
    private static void growPlants(ServerLevel level, BlockPos pos, BlockState corrupted) {
        if (corrupted.m_60795_() || corrupted.m_60713_(Blocks.f_49990_)) {
            return;
        }
        corrupted = FloorGrowth.beforePlants(level, pos, corrupted);
        // FloorGrowth may have replaced the state, so the same guard is repeated on its result.
        if (corrupted.m_60795_() || corrupted.m_60713_(Blocks.f_49990_)) {
            return;
        }
        // A horsetail ends the growth, leaving no leaf clumps, surface plants or underwater plants
        // for this block.
        if (FloorGrowth.tryHorsetail(level, pos)) {
            return;
        }
        LeafClumpGrowth.tryGrow(level, pos, level.f_46441_);
        growSurfacePlants(level, pos, corrupted, surfaceGrowthChance(level, pos));
        growUnderwaterPlants(level, pos, corrupted);
    }

    /** The chance a fresh up face plants a sapling: scaled in fungal swamps,
     *  zero in canopy gaps, and all-or-nothing on the tree spacing grid. */
    private static double treeChanceAt(ServerLevel level, BlockPos pos) {
        double chance = OvergrownVegetationConfig.COMMON.treeChance.get();
        // The fungal swamp check comes first and returns. Swamps therefore ignore canopy gaps and
        // the spacing grid, and use the scaled config chance.
        if (OvergrowthRegionMap.blendedVariantAt(level, pos.m_123341_(), pos.m_123343_(), 4)
                == OvergrowthVariant.FUNGAL_SWAMP) {
            return chance * OvergrownVegetationConfig.COMMON.fungalSwampTreeChanceMultiplier.get();
        }
        if (TreeSpacing.inCanopyGap(level.m_7328_(), pos.m_123341_(), pos.m_123343_(),
                OvergrownVegetationConfig.COMMON.treeCanopyGapChance.get())) {
            return 0.0D;
        }
        int spacing = OvergrownVegetationConfig.COMMON.treeSpacing.get();
        // With a spacing grid the config chance is ignored: grid points get 1 and every other
        // column gets 0. A spacing of 1 or less falls back to the plain chance.
        if (spacing > 1) {
            return TreeSpacing.allowsTree(level.m_7328_(), pos.m_123341_(), pos.m_123343_(),
                spacing, OvergrownVegetationConfig.COMMON.treeClearingChance.get()) ? 1.0D : 0.0D;
        }
        return chance;
    }

    /**
     * Plants a sapling above {@code pos} when it sits on a tree spacing grid
     * point outside a canopy gap, on tree soil, with room above and outside
     * fungal swamps. Returns whether a sapling was planted.
     */
    private static boolean tryAnchorTree(ServerLevel level, BlockPos pos, BlockState state) {
        int spacing = OvergrownVegetationConfig.COMMON.treeSpacing.get();
        // Without a spacing grid there are no anchor trees. Grid trees then come only from the
        // chance roll in growUp.
        if (spacing <= 1 || !OvergrownVegetationConfig.COMMON.spawnTrees.get()) {
            return false;
        }
        BlockPos above = pos.m_7494_();
        // Grid point and canopy gap are tested on the column above, where the sapling would go. No
        // chance is rolled, so every allowed grid point tries a sapling.
        if (!TreeSpacing.allowsTree(level.m_7328_(), above.m_123341_(), above.m_123343_(), spacing,
                OvergrownVegetationConfig.COMMON.treeClearingChance.get())
                || TreeSpacing.inCanopyGap(level.m_7328_(), above.m_123341_(), above.m_123343_(),
                    OvergrownVegetationConfig.COMMON.treeCanopyGapChance.get())) {
            return false;
        }
        // This reads as (neither tree soil nor covered ground) or (the cell above is not loaded),
        // and either one refuses.
        if (!isTreeSoil(state) && !CorruptedSaplingBlock.isCoveredGround(level, pos, state)
                || !ChunkEdgeGuard.isLoaded(level, above)) {
            return false;
        }
        if (!clearForAnchorTree(level, above, level.m_8055_(above))) {
            return false;
        }
        if (OvergrowthRegionMap.blendedVariantAt(level, above.m_123341_(), above.m_123343_(), 4)
                == OvergrowthVariant.FUNGAL_SWAMP) {
            return false;
        }
        return growSapling(level, above);
    }

    /** Whether an anchor tree may replace {@code state}: air, moss layers,
     *  bushes, replaceable or tagged plants, or this mod's empty-shaped blocks. */
    private static boolean clearForAnchorTree(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60795_() || state.m_60713_(ModBlocks.OVERGROWN_MOSS_LAYER.get())
                || state.m_60713_(ModBlocks.OVERGROWN_BUSH.get())) {
            return true;
        }
        // These refusals come before the replaceable and tag test, so a replaceable block holding
        // any fluid is still refused.
        if (!state.m_60819_().m_76178_() || state.m_155947_()
                || state.m_60713_(ModBlocks.OVERGROWN_SAPLING.get())) {
            return false;
        }
        if (state.m_247087_() || state.m_204336_(BlockTags.f_278411_)) {
            return true;
        }
        // As a last resort, only blocks of the overgrown_vegetation namespace whose shape at pos
        // is empty are accepted.
        return state.m_60812_(level, pos).m_83281_() && "overgrown_vegetation"
            .equals(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_());
    }

    /** The surface growth chance, raised in swamps. */
    public static double surfaceGrowthChance(ServerLevel level, BlockPos pos) {
        double chance = OvergrownVegetationConfig.COMMON.growthChance.get();
        if (OvergrowthRegionMap.isSwampAtBlended(level, pos.m_123341_(), pos.m_123343_(), 3)) {
            chance *= OvergrownVegetationConfig.COMMON.swampGrowthChanceMultiplier.get();
        }
        return chance;
    }

    private static void growUnderwaterPlants(ServerLevel level, BlockPos pos, BlockState state) {
        UnderwaterPlants.grow(level, pos, state);
    }

    /** Stone-like blocks converted to overgrown grass grow on their top
     *  right away when it is open. */
    private static void ensureGrassOnConvertedStone(ServerLevel level, BlockPos pos,
            BlockState original, BlockState corrupted, RandomSource random) {
        if (!OvergrownVegetationConfig.COMMON.spawnGrowthPlants.get()) {
            return;
        }
        if (!corrupted.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())) {
            return;
        }
        // This runs after growPlants, so the open top of converted stone gets an extra growUp
        // attempt. The air check skips it when the random rolls already filled that cell.
        if (!CorruptionRegistry.isStoneLike(original)) {
            return;
        }
        BlockPos above = pos.m_7494_();
        if (ChunkEdgeGuard.isLoaded(level, above) && level.m_8055_(above).m_60795_()) {
            growUp(level, above, random, corrupted);
        }
    }

    /**
     * When a log was corrupted, removes the natural leaves connected to it
     * within {@link #LEAF_DECAY_RANGE} steps, with at most
     * {@link #LEAF_DECAY_EFFECT_MAX} evenly spread break effects.
     */
    private static void decayNaturalTreeLeaves(ServerLevel level, BlockPos pos, BlockState original) {
        if (!OvergrownVegetationConfig.COMMON.decayCorruptedTreeLeaves.get()) {
            return;
        }
        // Only an uncorrupted log starts a decay.
        if (!original.m_204336_(BlockTags.f_13106_) || original.m_204336_(ModTags.CORRUPTED)) {
            return;
        }
        LongOpenHashSet visited = new LongOpenHashSet();
        List<BlockPos> frontier = new ArrayList<>();
        frontier.add(pos.m_7949_());
        // The log is marked visited so the search never steps back onto it. The walk spreads only
        // through removed leaves, never through other logs.
        visited.add(pos.m_121878_());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        LongArrayList removed = new LongArrayList();
        IntArrayList removedStates = new IntArrayList();
        for (int step = 0; step < LEAF_DECAY_RANGE && !frontier.isEmpty(); step++) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos from : frontier) {
                for (Direction dir : Direction.values()) {
                    cursor.m_122159_(from, dir);
                    // visited.add is tested first, so each position is read at most once, loaded
                    // or not.
                    if (visited.add(cursor.m_121878_()) && ChunkEdgeGuard.isLoaded(level, cursor)) {
                        BlockState state = level.m_8055_(cursor);
                        if (isNaturalLeaves(state)) {
                            BlockPos leafPos = cursor.m_7949_();
                            removed.add(leafPos.m_121878_());
                            removedStates.add(Block.m_49956_(state));
                            // Leaves are removed as they are found. Their positions and state ids
                            // are kept only for the effects below.
                            level.m_7471_(leafPos, false);
                            next.add(leafPos);
                        }
                    }
                }
            }
            frontier = next;
        }
        int total = removed.size();
        int effects = Math.min(total, LEAF_DECAY_EFFECT_MAX);
        for (int i = 0; i < effects; i++) {
            // Effects are spread evenly over the removal order. For example, 50 removed leaves
            // with 20 effects use indices 0, 2, 5, 7 and so on up to 47. The long product keeps i
            // * total from overflowing.
            int index = (int) ((long) i * total / effects);
            level.m_46796_(2001, BlockPos.m_122022_(removed.getLong(index)), removedStates.getInt(index));
        }
    }

    /** Leaves that are not persistent and not corrupted. */
    private static boolean isNaturalLeaves(BlockState state) {
        // The persistence property is checked for presence before its value is read.
        return state.m_204336_(BlockTags.f_13035_) && state.m_61138_(BlockStateProperties.f_61447_)
            && !state.m_61143_(BlockStateProperties.f_61447_)
            && !state.m_204336_(ModTags.CORRUPTED);
    }

    /** Grows root pneumatophores at the tendril tip on wet ground; on dry
     *  ground sometimes a short root arch instead. */
    private void tryRandomArch(ServerLevel level, BlockPos origin, TendrilNode node,
            RandomSource random, LongOpenHashSet touched) {
        int x = origin.m_123341_() + node.x;
        int z = origin.m_123343_() + node.z;
        int anchorY = findArchAnchorY(level, x, z, origin.m_123342_() + node.y);
        if (anchorY == Integer.MIN_VALUE) {
            return;
        }
        // On dry ground no pneumatophores are placed. Only DRY_BACK_SHARE of dry rolls, 30%, try a
        // root back.
        if (!Pneumatophores.isWet(level, x, anchorY, z)) {
            if (random.m_188500_() < DRY_BACK_SHARE) {
                tryDryRootBack(level, x, anchorY, z, random, touched);
            }
            return;
        }
        List<BlockPos> shell = new ArrayList<>();
        if (Pneumatophores.place(level, random, new BlockPos(x, anchorY, z),
                ModBlocks.ROOT_ARCH_LOG.get().m_49966_(), touched, shell)) {
            decorateArchShell(level, shell, random, touched);
        }
    }

    /** A short root arch in a random direction to dry ground at a similar
     *  height, built only when its whole path is open. */
    private void tryDryRootBack(ServerLevel level, int x, int y, int z, RandomSource random,
            LongOpenHashSet touched) {
        double angle = random.m_188500_() * Math.PI * 2.0D;
        // The ranges are inclusive: length 4 to 8, height 1 to 2, thickness 0 or 1.
        int length = DRY_BACK_LEN_MIN + random.m_188503_(DRY_BACK_LEN_MAX - DRY_BACK_LEN_MIN + 1);
        int height = DRY_BACK_H_MIN + random.m_188503_(DRY_BACK_H_MAX - DRY_BACK_H_MIN + 1);
        int thickness = random.m_188503_(2);
        int endX = x + (int) Math.round(Math.cos(angle) * length);
        int endZ = z + (int) Math.round(Math.sin(angle) * length);
        // The far end must land within 2 blocks of the start height and on dry ground.
        int endY = findArchAnchorY(level, endX, endZ, y);
        if (endY == Integer.MIN_VALUE || Math.abs(endY - y) > 2
                || Pneumatophores.isWet(level, endX, endY, endZ)) {
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Steps 0 through length walk the straight line. length is at least 4, so the division is
        // safe.
        for (int step = 0; step <= length; step++) {
            double t = (double) step / length;
            int cx = (int) Math.round(x + (endX - x) * t);
            int cz = (int) Math.round(z + (endZ - z) * t);
            int cy = (int) Math.round(y + (endY - y) * t);
            // Each column is checked from one below the interpolated height up to height +
            // thickness + 1 above it, which is six blocks for height 2 and thickness 1. Because
            // the range starts below, the anchor blocks and the ground under the path must be air,
            // replaceable, root terrain or a corrupted cell. Any unloaded or fluid block abandons
            // the whole back.
            for (int yy = cy - 1; yy <= cy + height + thickness + 1; yy++) {
                cursor.m_122178_(cx, yy, cz);
                if (!ChunkEdgeGuard.isLoaded(level, cursor)) {
                    return;
                }
                BlockState state = level.m_8055_(cursor);
                if (!state.m_60819_().m_76178_()) {
                    return;
                }
                if (!state.m_60795_() && !state.m_247087_() && !GiantTreeFeature.isRootTerrain(state)
                        && !OvergrownLayerData.isCorruptedCell(level, cursor, state)) {
                    return;
                }
            }
        }
        List<BlockPos> shell = new ArrayList<>();
        if (CorruptionArch.build(level, new BlockPos(x, y, z), new BlockPos(endX, endY, endZ), height,
                thickness, ModBlocks.ROOT_ARCH_LOG.get().m_49966_(), touched, null, shell)) {
            decorateArchShell(level, shell, random, touched);
        }
    }

    /** The former arch roll: a ground root tip, a ravine arch, or a random
     *  arch whose rise and thickness grow with its length. */
    private void tryRandomArchLegacy(ServerLevel level, BlockPos origin, TendrilNode node,
            RandomSource random, LongOpenHashSet touched) {
        OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;
        if (random.m_188500_() < 0.3D) {
            tryGroundRootTip(level, origin, node, random, touched);
            return;
        }
        double ravineShare = common.corruptionRavineArchShare.get();
        if (ravineShare > 0.0D && random.m_188500_() < ravineShare
                && tryRavineArch(level, origin, node, random, touched)) {
            return;
        }
        double angle = random.m_188500_() * Math.PI * 2.0D;
        int minLength = common.corruptionArchMinLength.get();
        int maxLength = Math.max(minLength, common.corruptionArchMaxLength.get());
        int length = minLength + (maxLength > minLength ? random.m_188503_(maxLength - minLength + 1) : 0);
        double lengthFactor = maxLength > minLength
            ? (double) (length - minLength) / (maxLength - minLength) : 1.0D;
        int minThickness = common.corruptionArchMinThickness.get();
        int thickness = minThickness + (int) Math.round(lengthFactor
            * (Math.max(minThickness, common.corruptionArchMaxThickness.get()) - minThickness));
        int maxRise = Math.max(2, Math.round(length * 0.5F));
        int rise = 2 + (int) Math.round(Math.pow(random.m_188500_(), 1.0D - 0.7D * lengthFactor)
            * (maxRise - 2));
        int startX = origin.m_123341_() + node.x;
        int startY = origin.m_123342_() + node.y;
        int startZ = origin.m_123343_() + node.z;
        int endX = startX + (int) Math.round(Math.cos(angle) * length);
        int endZ = startZ + (int) Math.round(Math.sin(angle) * length);
        int startAnchor = findArchAnchorY(level, startX, startZ, startY);
        int endAnchor = findArchAnchorY(level, endX, endZ, startY);
        if (startAnchor == Integer.MIN_VALUE || endAnchor == Integer.MIN_VALUE) {
            return;
        }
        int midX = (startX + endX) / 2;
        int midZ = (startZ + endZ) / 2;
        boolean overWater = isWaterColumn(level, startX, startAnchor, startZ)
            || isWaterColumn(level, endX, endAnchor, endZ)
            || isWaterColumn(level, midX, Math.min(startAnchor, endAnchor), midZ);
        if (overWater && random.m_188500_() >= common.waterArchChanceMultiplier.get()) {
            return;
        }
        List<BlockPos> shell = new ArrayList<>();
        if (CorruptionArch.build(level, new BlockPos(startX, startAnchor, startZ),
                new BlockPos(endX, endAnchor, endZ), rise, thickness,
                ModBlocks.ROOT_ARCH_LOG.get().m_49966_(), touched, null, shell)) {
            decorateArchShell(level, shell, random, touched);
        }
    }

    /** A root tip from the ground at the tendril tip, placed only when its
     *  path is open and does not cross a ward band. */
    private void tryGroundRootTip(ServerLevel level, BlockPos origin, TendrilNode node,
            RandomSource random, LongOpenHashSet touched) {
        int x = origin.m_123341_() + node.x;
        int y = origin.m_123342_() + node.y;
        int z = origin.m_123343_() + node.z;
        int anchorY = findArchAnchorY(level, x, z, y);
        if (anchorY == Integer.MIN_VALUE) {
            return;
        }
        List<CorruptionRootTip.Cell> cells = CorruptionRootTip.plan(x + 0.5D, anchorY - 0.5D, z + 0.5D,
            CorruptionRootTip.rollGround(random));
        if (!cells.isEmpty()) {
            CorruptionRootTip.Cell tip = cells.get(cells.size() - 1);
            if (RingWards.crossesBand(level, new BlockPos(x, anchorY, z),
                    BlockPos.m_274561_(tip.x(), tip.y(), tip.z()))) {
                return;
            }
        }
        if (!CorruptionRootTip.pathIsOpen(cells, cell -> {
            if (!ChunkEdgeGuard.isLoaded(level, cell)) {
                return false;
            }
            BlockState state = level.m_8055_(cell);
            return state.m_60819_().m_76178_() && (state.m_60795_() || state.m_247087_());
        })) {
            return;
        }
        List<BlockPos> shell = new ArrayList<>();
        if (CorruptionRootTip.place(level, cells, ModBlocks.ROOT_ARCH_LOG.get().m_49966_(), touched, shell)) {
            decorateArchShell(level, shell, random, touched);
        }
    }

    /** An arch sagging across a ravine next to the tendril tip, trying four
     *  headings from a random start. Returns whether one was built. */
    private boolean tryRavineArch(ServerLevel level, BlockPos origin, TendrilNode node,
            RandomSource random, LongOpenHashSet touched) {
        OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;
        int x = origin.m_123341_() + node.x;
        int y = origin.m_123342_() + node.y;
        int z = origin.m_123343_() + node.z;
        int anchorY = findArchAnchorY(level, x, z, y);
        if (anchorY == Integer.MIN_VALUE) {
            return false;
        }
        int minDepth = Math.max(2, common.corruptionRavineArchMinDepth.get());
        int minLength = common.corruptionArchMinLength.get();
        int maxLength = Math.max(minLength, common.corruptionArchMaxLength.get());
        int minThickness = common.corruptionArchMinThickness.get();
        int maxThickness = Math.max(minThickness, common.corruptionArchMaxThickness.get());
        double angle = random.m_188500_() * Math.PI * 2.0D;
        for (int attempt = 0; attempt < 4; attempt++) {
            double heading = angle + attempt * Math.PI / 2.0D;
            double dx = Math.cos(heading);
            double dz = Math.sin(heading);
            int span = findRavineSpan(level, x, anchorY, z, dx, dz, maxLength, minDepth);
            if (span <= 0) {
                continue;
            }
            int endX = x + (int) Math.round(dx * span);
            int endZ = z + (int) Math.round(dz * span);
            int endAnchor = findArchAnchorY(level, endX, endZ, anchorY);
            if (endAnchor == Integer.MIN_VALUE) {
                continue;
            }
            int thickness = minThickness + (int) Math.round((maxLength > minLength
                ? Mth.m_14008_((double) (span - minLength) / (maxLength - minLength), 0.0D, 1.0D) : 1.0D)
                * (maxThickness - minThickness));
            int dip = Math.min(RAVINE_ARCH_MAX_DIP, Math.max(1, Math.round(span * 0.45F)));
            int floorDepth = gapFloorDepth(level, x + (int) Math.round(dx * (span / 2)),
                z + (int) Math.round(dz * (span / 2)), Math.min(anchorY, endAnchor));
            if (floorDepth > 0) {
                // Keep the sag clear of the ravine floor.
                dip = Math.min(dip, Math.max(1, floorDepth - 2 - thickness));
            }
            List<BlockPos> shell = new ArrayList<>();
            if (CorruptionArch.build(level, new BlockPos(x, anchorY, z),
                    new BlockPos(endX, endAnchor, endZ), -dip, thickness,
                    ModBlocks.ROOT_ARCH_LOG.get().m_49966_(), touched, null, shell)) {
                decorateArchShell(level, shell, random, touched);
                return true;
            }
        }
        return false;
    }

    /** The distance to the far rim of a ravine along {@code (dx, dz)}, or 0
     *  when there is none within {@code maxLength}. */
    private static int findRavineSpan(ServerLevel level, int x, int y, int z, double dx, double dz,
            int maxLength, int minDepth) {
        int gap = 0;
        for (int step = 1; step <= maxLength; step++) {
            int cx = x + (int) Math.round(dx * step);
            int cz = z + (int) Math.round(dz * step);
            if (isGapColumn(level, cx, cz, y, minDepth)) {
                gap++;
                continue;
            }
            int rimY = findArchAnchorY(level, cx, cz, y);
            if (rimY == Integer.MIN_VALUE) {
                return 0;
            }
            if (gap >= RAVINE_ARCH_MIN_GAP && Math.abs(rimY - y) <= RAVINE_ARCH_RIM_TOLERANCE) {
                return step;
            }
            if (rimY > y + RAVINE_ARCH_RIM_TOLERANCE) {
                return 0;
            }
            gap = 0;
        }
        return 0;
    }

    /** Whether the column from {@code y} down {@code depth} blocks is loaded,
     *  not solid and free of fluid. */
    private static boolean isGapColumn(ServerLevel level, int x, int z, int y, int depth) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int k = 0; k < depth; k++) {
            cursor.m_122178_(x, y - k, z);
            if (!ChunkEdgeGuard.isLoaded(level, cursor)) {
                return false;
            }
            BlockState state = level.m_8055_(cursor);
            if (state.m_280555_() || !state.m_60819_().m_76178_()) {
                return false;
            }
        }
        return true;
    }

    /** How far below {@code y} the first solid, fluid or unloaded block is,
     *  or 0 when none is found within {@link #RAVINE_ARCH_FLOOR_PROBE}. */
    private static int gapFloorDepth(ServerLevel level, int x, int z, int y) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int k = 1; k <= RAVINE_ARCH_FLOOR_PROBE; k++) {
            cursor.m_122178_(x, y - k, z);
            if (!ChunkEdgeGuard.isLoaded(level, cursor)) {
                return k;
            }
            BlockState state = level.m_8055_(cursor);
            if (state.m_280555_() || !state.m_60819_().m_76178_()) {
                return k;
            }
        }
        return 0;
    }

    /** Whether any of the four blocks from {@code y} up holds water. */
    private static boolean isWaterColumn(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int k = 0; k <= 3; k++) {
            cursor.m_122178_(x, y + k, z);
            if (level.m_8055_(cursor).m_60819_().m_205070_(FluidTags.f_13131_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grows plants on the exposed root logs of an arch; a log with air above
     * may instead turn into overgrown grass and grow from there.
     */
    private void decorateArchShell(ServerLevel level, List<BlockPos> shell, RandomSource random,
            LongOpenHashSet touched) {
        if (!OvergrownVegetationConfig.COMMON.spawnGrowthPlants.get()) {
            return;
        }
        double growthChance = OvergrownVegetationConfig.COMMON.growthChance.get();
        double grassChance = OvergrownVegetationConfig.COMMON.corruptionArchGrowthChance.get();
        Block log = ModBlocks.ROOT_ARCH_LOG.get();
        BlockState logState = log.m_49966_();
        for (BlockPos pos : shell) {
            // Only blocks that are still root logs and exposed are decorated. isExposed reads
            // through the cached reader bound for this tick.
            if (!ChunkEdgeGuard.isLoaded(level, pos) || !level.m_8055_(pos).m_60713_(log)
                    || !isExposed(reader, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), exposureScratch)) {
                continue;
            }
            BlockPos above = pos.m_7494_();
            // Grass conversion needs air directly above. A log converted to grass skips the
            // underwater pass.
            if (ChunkEdgeGuard.isLoaded(level, above) && level.m_8055_(above).m_60795_()
                    && grassChance > 0.0D && random.m_188500_() < grassChance) {
                BlockState grass = ModBlocks.OVERGROWN_GRASS_BLOCK.get().m_49966_();
                level.m_7731_(pos, grass, 3);
                touched.add(new ChunkPos(pos).m_45588_());
                growUp(level, above, random, grass);
                growSurfacePlants(level, pos, grass, growthChance);
                continue;
            }
            growSurfacePlants(level, pos, logState, growthChance);
            growUnderwaterPlants(level, pos, logState);
        }
    }

    /** Tries a bridge over water along a few random headings, then straight
     *  ahead, while the bridge cap allows. */
    private boolean tryBridgeAcross(ServerLevel level, BlockPos origin, TendrilNode head,
            Direction dir, int backtrackBudget, RandomSource random, LongOpenHashSet touched) {
        // The cap is checked once per call, and a bridge built on any heading counts against it.
        if (bridgesBuilt >= OvergrownVegetationConfig.COMMON.corruptionBridgeMaxCount.get()) {
            return false;
        }
        for (int attempt = 0; attempt < BRIDGE_RANDOM_TRIES; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            if (tryBridgeAlong(level, origin, head, dir, Math.cos(angle), Math.sin(angle),
                    backtrackBudget, random, touched)) {
                return true;
            }
        }
        // The straight attempt uses the step direction's integer offsets, so dx and dz are each
        // -1, 0 or 1.
        return tryBridgeAlong(level, origin, head, dir, dir.m_122429_(), dir.m_122431_(),
            backtrackBudget, random, touched);
    }

    /**
     * Walks along {@code (dx, dz)} looking for the first dry surface after
     * water; when found at least two steps out, builds a root arch to it and
     * seeds a tendril on the far bank.
     */
    private boolean tryBridgeAlong(ServerLevel level, BlockPos origin, TendrilNode head,
            Direction dir, double dx, double dz, int backtrackBudget, RandomSource random,
            LongOpenHashSet touched) {
        int maxLength = OvergrownVegetationConfig.COMMON.corruptionBridgeMaxLength.get();
        int minThickness = OvergrownVegetationConfig.COMMON.corruptionArchMinThickness.get();
        int maxThickness = Math.max(minThickness,
            OvergrownVegetationConfig.COMMON.corruptionArchMaxThickness.get());
        int startX = origin.m_123341_() + head.x;
        int startY = origin.m_123342_() + head.y;
        int startZ = origin.m_123343_() + head.z;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean crossedWater = false;
        for (int step = 1; step <= maxLength; step++) {
            int cx = startX + (int) Math.round(dx * step);
            int cz = startZ + (int) Math.round(dz * step);
            BlockState surface = null;
            int surfaceY = 0;
            // Each column scans seven blocks, from two above to four below the start height. The
            // first non-air block that is neither passable nor leaves is the surface.
            for (int y = startY + 2; y >= startY - 4; y--) {
                cursor.m_122178_(cx, y, cz);
                if (!ChunkEdgeGuard.isLoaded(level, cursor)) {
                    return false;
                }
                BlockState state = level.m_8055_(cursor);
                // Passable requires both replaceable and fluid-free, so water stops the scan and
                // is taken as the surface.
                boolean passable = state.m_247087_() && state.m_60819_().m_76178_();
                if (!state.m_60795_() && !passable && !state.m_204336_(BlockTags.f_13035_)) {
                    surface = state;
                    surfaceY = y;
                    break;
                }
            }
            // A column with nothing in the window is skipped without counting as water.
            if (surface == null) {
                continue;
            }
            if (surface.m_60819_().m_205070_(FluidTags.f_13131_)) {
                crossedWater = true;
                continue;
            }
            // Dry ground before any water, or on the very first step, abandons this heading. The
            // bridge must span water and reach at least two blocks out.
            if (!crossedWater || step < 2) {
                return false;
            }
            BlockPos start = new BlockPos(startX, startY, startZ);
            BlockPos end = new BlockPos(cx, surfaceY, cz);
            // farBank keeps the first dry surface even when the arch end moves to the landing
            // below it. That surface is where the far tendril starts.
            BlockPos farBank = end;
            // Worked example: maxLength 12 and step 7 give (7 - 2) / 10 = 0.5. With thickness 1 to
            // 3 that yields thickness 2. maxRise is max(2, round(2.8)) = 3, so rise is 2 or 3. The
            // exponent 1 - 0.35 lifts the random draw, so longer bridges rise higher.
            double lengthFactor = maxLength > 2
                ? Mth.m_14008_((step - 2.0D) / (maxLength - 2.0D), 0.0D, 1.0D) : 0.0D;
            int thickness = minThickness + (int) Math.round(lengthFactor * (maxThickness - minThickness));
            int maxRise = Math.max(2, Math.round(step * 0.4F));
            int rise = 2 + (int) Math.round(Math.pow(random.m_188500_(), 1.0D - 0.7D * lengthFactor)
                * (maxRise - 2));
            BlockPos bankStart = bankRootStart(level, startX, startY, startZ, dx, dz);
            BlockPos landing = landInto(level, end, dx, dz, 3);
            // The near start moves back to the bank only when a landing was also found. The rise
            // is then cut to 1 or 2, plus however far the bank root sits below the head height.
            if (bankStart != null && landing != null) {
                start = bankStart;
                rise = Math.min(rise, 1 + random.m_188503_(2)) + Math.max(0, startY - start.m_123342_());
            }
            if (landing != null) {
                end = landing;
            }
            List<BlockPos> shell = new ArrayList<>();
            if (!CorruptionArch.build(level, start, end, rise, thickness,
                    ModBlocks.ROOT_ARCH_LOG.get().m_49966_(), touched, null, shell)) {
                return false;
            }
            // The bridge is counted only after a successful build. A failed build returns false,
            // and the caller tries its next heading.
            bridgesBuilt++;
            decorateArchShell(level, shell, random, touched);
            // The call returns true even when the far cell was already claimed and no tendril was
            // added. The caller's tendril still ends.
            seedFarBank(level, origin, farBank, dir, backtrackBudget, random, touched);
            return true;
        }
        return false;
    }

    /** Corrupts the far bank block and starts a new tendril there if its
     *  cell is still unclaimed. */
    private void seedFarBank(ServerLevel level, BlockPos origin, BlockPos bank, Direction dir,
            int backtrackBudget, RandomSource random, LongOpenHashSet touched) {
        // These are relative coordinates, used for claimed and for the new tendril. The bank cell
        // itself is not tested against the radius; only the cells the new tendril later steps into
        // are.
        int rx = bank.m_123341_() - origin.m_123341_();
        int ry = bank.m_123342_() - origin.m_123342_();
        int rz = bank.m_123343_() - origin.m_123343_();
        BlockState state = level.m_8055_(bank);
        // Reads and writes go to the level directly, not through the cached reader. A conversion
        // here adds to corruptedCount but not to the tick's block budget.
        if (!state.m_204336_(ModTags.CORRUPTED) && CorruptionRegistry.canCorrupt(level, bank, state)) {
            BlockState corrupted = CorruptionRegistry.corrupt(level, bank, state, random);
            if (!CorruptionRegistry.noChange(state, corrupted)) {
                CorruptionRegistry.placeCorrupted(level, bank, state, corrupted, 3);
                touched.add(new ChunkPos(bank).m_45588_());
                growPlants(level, bank, corrupted);
                corruptedCount++;
            }
        }
        long cell = BlockPos.m_121882_(rx, ry, rz);
        // add returns false for an already claimed cell, so the bank never gets a second tendril.
        // The new tendril starts at depth 0 and is not a root.
        if (claimed.add(cell)) {
            tendrils.add(new Tendril(rx, ry, rz, dir, 0, backtrackBudget, false));
        }
    }

    /** The highest solid, non-replaceable, fluid-free non-leaf block from
     *  three above {@code y} down to twelve below, or
     *  {@link Integer#MIN_VALUE} when none is found or a chunk is unloaded. */
    private static int findArchAnchorY(ServerLevel level, int x, int z, int y) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan covers sixteen blocks, from three above y to twelve below. An unloaded block
        // above the first hit aborts the whole scan.
        for (int yy = y + 3; yy >= y - 12; yy--) {
            cursor.m_122178_(x, yy, z);
            if (!ChunkEdgeGuard.isLoaded(level, cursor)) {
                return Integer.MIN_VALUE;
            }
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60795_() && !state.m_247087_() && state.m_60819_().m_76178_()
                    && !state.m_204336_(BlockTags.f_13035_)) {
                return yy;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Where a bridge's root starts on the near bank: next to the closest log
     * behind the start within eight blocks, else four blocks back from the
     * start; null when no ground is found.
     */
    @Nullable
    private static BlockPos bankRootStart(ServerLevel level, int x, int y, int z, double dx, double dz) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int ox = -8; ox <= 8; ox++) {
            for (int oz = -8; oz <= 8; oz++) {
                double dist = ox * ox + oz * oz;
                // Only cells behind the heading count: the offset's projection on (dx, dz) must be
                // at most -1. dist > 64 keeps a disk of radius 8. dist >= bestDist skips anything
                // not strictly nearer, so ties keep the first one found. For heading (1, 0) only
                // ox from -8 to -1 pass.
                if (ox * dx + oz * dz > -1.0D || dist > 64.0D || dist >= bestDist) {
                    continue;
                }
                for (int dy = 0; dy <= 3; dy++) {
                    cursor.m_122178_(x + ox, y + dy, z + oz);
                    if (!ChunkEdgeGuard.isLoaded(level, cursor)) {
                        break;
                    }
                    if (level.m_8055_(cursor).m_204336_(BlockTags.f_13106_)) {
                        // The root sits one block from the log along the heading, and one below
                        // the ground surface found there.
                        int rootX = x + ox + (int) Math.round(dx);
                        int rootZ = z + oz + (int) Math.round(dz);
                        int anchorY = findArchAnchorY(level, rootX, rootZ, y);
                        if (anchorY != Integer.MIN_VALUE) {
                            best = new BlockPos(rootX, anchorY - 1, rootZ);
                            bestDist = dist;
                        }
                        // The first log in a column ends that column's scan, whether or not ground
                        // was found beside it.
                        break;
                    }
                }
            }
        }
        if (best != null) {
            return best;
        }
        // The fallback is four blocks back along the heading, one below its surface.
        int backX = x - (int) Math.round(dx * 4.0D);
        int backZ = z - (int) Math.round(dz * 4.0D);
        int anchorY = findArchAnchorY(level, backX, backZ, y);
        return anchorY == Integer.MIN_VALUE ? null : new BlockPos(backX, anchorY - 1, backZ);
    }

    /** The ground {@code distance} blocks further along {@code (dx, dz)},
     *  one below its surface, or null when none is found. */
    @Nullable
    private static BlockPos landInto(ServerLevel level, BlockPos pos, double dx, double dz, int distance) {
        // Worked example: an end at x 100 with heading (1, 0) and distance 3 probes x 103. The
        // result sits one below that surface, so the arch ends inside the ground.
        int x = pos.m_123341_() + (int) Math.round(dx * distance);
        int z = pos.m_123343_() + (int) Math.round(dz * distance);
        int anchorY = findArchAnchorY(level, x, z, pos.m_123342_());
        return anchorY == Integer.MIN_VALUE ? null : new BlockPos(x, anchorY - 1, z);
    }

    /** Grows plants on the faces of {@code pos} with chance {@code chance}. */
    public static void growSurfacePlants(ServerLevel level, BlockPos pos, BlockState state, double chance) {
        CorruptionDropSuppressor.enter();
        try {
            growSurfacePlantsInScope(level, pos, state, chance);
        } finally {
            CorruptionDropSuppressor.exit();
        }
    }

    private static void growSurfacePlantsInScope(ServerLevel level, BlockPos pos, BlockState state,
            double chance) {
        // Warded positions get nothing, not even fungal ore.
        if (RingWards.guarded(level, pos)) {
            return;
        }
        if (state.m_60795_() || state.m_60713_(Blocks.f_49990_)) {
            return;
        }
        // Fungal ore forms before the chance and config checks, so it still runs with growth
        // plants off or a chance of 0.
        FungalOre.tryForm(level, pos, state, level.f_46441_);
        if (chance <= 0.0D || !OvergrownVegetationConfig.COMMON.spawnGrowthPlants.get()) {
            return;
        }
        // While the ledger is active, everything below is skipped, including cave structures and
        // moss.
        if (NetherLedger.active(level)) {
            return;
        }
        RandomSource random = level.f_46441_;
        boolean hangingOnly = state.m_204336_(ModTags.GROWTH_HANGING_ONLY);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean mossEnabled = OvergrownVegetationConfig.COMMON.spawnMossLayer.get();
        double mossChance = OvergrownVegetationConfig.COMMON.mossLayerChance.get();
        CaveGrowth.Mode mode = CaveGrowth.modeAt(level, pos, state);
        if (mode != CaveGrowth.Mode.NONE) {
            CaveGrowth.tryStructure(level, pos, state, random, mode);
            CaveFlora.decorate(level, pos, state, random);
        } else {
            CaveFlora.decorateMouth(level, pos, state, random);
        }
        CaveFlora.decorateForestRoots(level, pos, state, random);
        VineSpan.tryGrow(level, pos, random);
        // && binds tighter than ||. This is a cave when a cave mode applies, or when cave growth
        // is switched off and the block is underground. The flag only feeds growDown's glow vine
        // chance.
        boolean cave = mode != CaveGrowth.Mode.NONE || !OvergrownVegetationConfig.COMMON.caveGrowth.get()
            && CaveGrowth.isUnderground(level, pos, state);
        for (Direction dir : Direction.values()) {
            if (hangingOnly && dir != Direction.DOWN) {
                continue;
            }
            // An anchor tree takes the top face and skips both rolls for it. It is tried before
            // any roll, so grid trees do not depend on chance, but it is still skipped for
            // hanging-only states.
            if (dir == Direction.UP && tryAnchorTree(level, pos, state)) {
                continue;
            }
            // Both rolls are drawn for every face that gets this far, even when one result goes
            // unused.
            boolean moss = mossEnabled && mossChance > 0.0D && random.m_188500_() < mossChance;
            boolean grow = random.m_188500_() < chance;
            // A plant growing upward takes the top face instead of moss.
            if (dir == Direction.UP && grow) {
                moss = false;
            }
            if (!moss && !grow) {
                continue;
            }
            cursor.m_122159_(pos, dir);
            if (!ChunkEdgeGuard.isLoaded(level, cursor) || RingWards.guarded(level, cursor)) {
                continue;
            }
            BlockState neighbour = level.m_8055_(cursor);
            boolean mossed = neighbour.m_60713_(ModBlocks.OVERGROWN_MOSS_LAYER.get());
            // Only air or an existing moss layer can take moss or a plant.
            if (!neighbour.m_60795_() && !mossed) {
                continue;
            }
            BlockPos target = cursor.m_7949_();
            // The moss faces back toward pos (the opposite of dir), so pos is its support.
            if (moss) {
                tryGrowMossFace(level, target, dir.m_122424_());
                // The state is re-read because placement can fail. Only moss actually present
                // blocks the plant.
                mossed = level.m_8055_(target).m_60713_(ModBlocks.OVERGROWN_MOSS_LAYER.get());
            }
            if (grow && !mossed) {
                switch (dir) {
                    case UP -> growUp(level, target, random, state);
                    case DOWN -> growDown(level, target, random, cave);
                    default -> growSide(level, target, random, dir);
                }
            }
        }
    }

    /** Adds a moss layer face at {@code pos} toward {@code face} when that
     *  face is not mossed yet and can be supported. */
    private static void tryGrowMossFace(ServerLevel level, BlockPos pos, Direction face) {
        Block moss = ModBlocks.OVERGROWN_MOSS_LAYER.get();
        BlockState state = level.m_8055_(pos);
        BooleanProperty property = MultifaceBlock.m_153933_(face);
        BlockState mossed;
        // An existing moss layer gains the face. A face that is already set is left as it is.
        if (state.m_60713_(moss)) {
            if (state.m_61143_(property)) {
                return;
            }
            mossed = state.m_61124_(property, true);
        } else {
            if (!state.m_60795_()) {
                return;
            }
            mossed = moss.m_49966_().m_61124_(property, true);
        }
        BlockPos support = pos.m_121945_(face);
        if (!MultifaceBlock.m_153829_(level, face, support, level.m_8055_(support))) {
            return;
        }
        level.m_7731_(pos, mossed, 3);
    }

    /**
     * Finds the topmost {@code block} in the column at {@code (x, z)} near
     * {@code y} and, when open air or water source sits above it, grows
     * surface and underwater plants on it with chance {@code chance}.
     */
    public static void growTopUndergrowth(ServerLevel level, int x, int y, int z, Block block, double chance) {
        CorruptionDropSuppressor.enter();
        try {
            growTopUndergrowthInScope(level, x, y, z, block, chance);
        } finally {
            CorruptionDropSuppressor.exit();
        }
    }

    private static void growTopUndergrowthInScope(ServerLevel level, int x, int y, int z, Block block,
            double chance) {
        if (chance <= 0.0D || !OvergrownVegetationConfig.COMMON.spawnGrowthPlants.get()) {
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan runs top down over seventeen blocks, from 14 above y to 2 below. The first
        // matching block decides, and the method returns after it whether or not anything grew.
        for (int yy = y + TOP_UNDERGROWTH_SCAN_DEPTH; yy >= y - 2; yy--) {
            cursor.m_122178_(x, yy, z);
            if (!ChunkEdgeGuard.isLoaded(level, cursor)) {
                return;
            }
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60713_(block)) {
                continue;
            }
            BlockPos above = cursor.m_7494_().m_7949_();
            if (!ChunkEdgeGuard.isLoaded(level, above)) {
                return;
            }
            BlockState aboveState = level.m_8055_(above);
            boolean air = aboveState.m_60795_();
            boolean waterSource = aboveState.m_60713_(Blocks.f_49990_) && aboveState.m_60819_().m_76170_();
            // The block above must be air or pass both water-source checks; anything else ends the
            // attempt.
            if (!air && !waterSource) {
                return;
            }
            // There are two rolls. chance gates the attempt, then surfaceGrowthChance drives each
            // face inside growSurfacePlants.
            if (level.f_46441_.m_188500_() < chance) {
                BlockPos ground = cursor.m_7949_();
                growSurfacePlants(level, ground, state, surfaceGrowthChance(level, ground));
                growUnderwaterPlants(level, ground, state);
            }
            return;
        }
    }

    /**
     * Grows on an up face: a sapling on tree soil, else a tree fern, floor
     * growth, an undeveloped bush, a tall plant, or a random top plant.
     */
    private static void growUp(ServerLevel level, BlockPos pos, RandomSource random, BlockState ground) {
        // The first option that succeeds ends the call. Each chance is drawn only when reached,
        // and a failed sapling placement falls through to the next option.
        boolean soil = isTreeSoil(ground) || CorruptedSaplingBlock.isCoveredGround(level, pos.m_7495_(), ground);
        if (soil && OvergrownVegetationConfig.COMMON.spawnTrees.get()
                && random.m_188500_() < treeChanceAt(level, pos) && growSapling(level, pos)) {
            return;
        }
        // Tree ferns also need spawnTrees to be on.
        if (OvergrownVegetationConfig.COMMON.spawnTrees.get() && tryTreeFernBetweenTrees(level, pos, ground)) {
            return;
        }
        if (FloorGrowth.tryGrowUp(level, pos, random, ground)) {
            return;
        }
        if (OvergrownVegetationConfig.COMMON.spawnUndevelopedBush.get()
                && random.m_188500_() < OvergrownVegetationConfig.COMMON.undevelopedBushChance.get()) {
            growUndevelopedBush(level, pos, random);
            return;
        }
        if (random.m_188500_() < OvergrownVegetationConfig.COMMON.tallGrowthChance.get()) {
            growTallPlant(level, pos, random);
            return;
        }
        BlockState plant = CorruptionGrowth.randomTop(random);
        if (!plant.m_60710_(level, pos)) {
            return;
        }
        level.m_7731_(pos, plant, 3);
    }

    private static boolean isTreeSoil(BlockState state) {
        return state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get()) || state.m_60713_(ModBlocks.OVERGROWN_DIRT.get());
    }

    private static boolean growSapling(ServerLevel level, BlockPos pos) {
        BlockState sapling = ModBlocks.OVERGROWN_SAPLING.get().m_49966_();
        if (!sapling.m_60710_(level, pos)) {
            return false;
        }
        level.m_7731_(pos, sapling, 3);
        return true;
    }

    /**
     * A tree fern on its own salted grid, only where no tree spacing grid
     * point lies within {@link #TREE_FERN_TREE_CLEARANCE} blocks, with chance
     * {@link #TREE_FERN_CHANCE}.
     */
    private static boolean tryTreeFernBetweenTrees(ServerLevel level, BlockPos pos, BlockState ground) {
        if (!isTreeSoil(ground) && !CorruptedSaplingBlock.isCoveredGround(level, pos.m_7495_(), ground)) {
            return false;
        }
        long seed = level.m_7328_();
        // The salted seed gives ferns a grid of their own, with a clearing chance of 0.
        if (!TreeSpacing.allowsTree(seed ^ TREE_FERN_SALT, pos.m_123341_(), pos.m_123343_(), TREE_FERN_GRID, 0.0D)) {
            return false;
        }
        int spacing = OvergrownVegetationConfig.COMMON.treeSpacing.get();
        if (spacing > 1) {
            double clearing = OvergrownVegetationConfig.COMMON.treeClearingChance.get();
            // Any tree grid point in the 5 x 5 square around pos rejects the fern. Without a
            // spacing grid this check is skipped.
            for (int dx = -TREE_FERN_TREE_CLEARANCE; dx <= TREE_FERN_TREE_CLEARANCE; dx++) {
                for (int dz = -TREE_FERN_TREE_CLEARANCE; dz <= TREE_FERN_TREE_CLEARANCE; dz++) {
                    if (TreeSpacing.allowsTree(seed, pos.m_123341_() + dx, pos.m_123343_() + dz, spacing,
                            clearing)) {
                        return false;
                    }
                }
            }
        }
        // This roll is drawn last, after all the grid tests pass.
        if (level.f_46441_.m_188500_() >= TREE_FERN_CHANCE) {
            return false;
        }
        return growTreeFern(level, pos);
    }

    private static final ResourceKey<ConfiguredFeature<?, ?>> TREE_FERN_FEATURE = ResourceKey.m_135785_(
        Registries.f_256911_, ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "tree_fern"));

    /** Places the tree fern feature outside non-jungle variants, restoring
     *  the original block when placement fails. */
    private static boolean growTreeFern(ServerLevel level, BlockPos pos) {
        OvergrowthVariant variant = OvergrowthRegionMap.blendedVariantAt(level, pos.m_123341_(), pos.m_123343_(), 1);
        // A null variant is allowed, as is JUNGLE.
        if (variant != null && variant != OvergrowthVariant.JUNGLE) {
            return false;
        }
        ConfiguredFeature<?, ?> feature = level.m_9598_().m_175515_(Registries.f_256911_)
            .m_6246_(TREE_FERN_FEATURE);
        // A missing feature entry means no fern, and nothing has been changed yet.
        if (feature == null) {
            return false;
        }
        BlockState existing = level.m_8055_(pos);
        // A non-air block is swapped out before the feature runs and put back only when placement
        // fails. On success, whatever the feature left stays.
        if (!existing.m_60795_()) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        if (feature.m_224953_(level, level.m_7726_().m_8481_(), level.f_46441_, pos)) {
            return true;
        }
        if (!existing.m_60795_()) {
            level.m_7731_(pos, existing, 3);
        }
        return false;
    }

    private static void growUndevelopedBush(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState bush = ModBlocks.UNDEVELOPED_BUSH.get().m_49966_()
            .m_61124_(UndevelopedBushBlock.BERRIES, random.m_188501_() < UNDEVELOPED_BUSH_BERRY_CHANCE);
        if (!bush.m_60710_(level, pos)) {
            return;
        }
        level.m_7731_(pos, bush, 3);
    }

    /** The glow vine chance, raised in caves and capped at 1. */
    private static double glowVinesChanceAt(boolean inCave) {
        if (!OvergrownVegetationConfig.COMMON.spawnGlowVines.get()) {
            return 0.0D;
        }
        double chance = OvergrownVegetationConfig.COMMON.glowVinesChance.get();
        if (inCave) {
            chance *= OvergrownVegetationConfig.COMMON.glowVinesCaveMultiplier.get();
        }
        return Math.min(1.0D, chance);
    }

    /** Rolls glow vines; returns whether the roll won, even when the vines
     *  could not be placed. */
    private static boolean tryGrowGlowVines(ServerLevel level, BlockPos pos, RandomSource random, boolean inCave) {
        // The chance is capped at 1, so a chance of 1 always wins the roll.
        if (random.m_188500_() >= glowVinesChanceAt(inCave)) {
            return false;
        }
        BlockState vines = ModBlocks.OVERGROWN_GLOW_VINES.get().m_49966_()
            .m_61124_(OvergrownGlowVines.BERRIES, random.m_188501_() < 0.11F);
        if (vines.m_60710_(level, pos)) {
            level.m_7731_(pos, vines, 3);
        }
        // This returns true even when the vines could not stay, so growDown skips its hanging
        // plant.
        return true;
    }

    private static void growDown(ServerLevel level, BlockPos pos, RandomSource random, boolean inCave) {
        if (tryGrowGlowVines(level, pos, random, inCave)) {
            return;
        }
        BlockState plant = CorruptionGrowth.randomHanging(random);
        if (plant.m_60710_(level, pos)) {
            level.m_7731_(pos, plant, 3);
        }
    }

    private static void growSide(ServerLevel level, BlockPos pos, RandomSource random, Direction dir) {
        BlockState plant = WallPlantGrowth.pick(level, pos, random, dir);
        if (plant != null && plant.m_60710_(level, pos)) {
            level.m_7731_(pos, plant, 3);
        }
        // Wall leaf clumps are tried even when no wall plant was placed.
        LeafClumpGrowth.tryGrowOnWall(level, pos, random);
    }

    /** A random two-block plant, when the block above is open air. */
    private static void growTallPlant(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos above = pos.m_7494_();
        if (!ChunkEdgeGuard.isLoaded(level, above) || !level.m_8055_(above).m_60795_()) {
            return;
        }
        BlockState plant = CorruptionGrowth.randomTall(random);
        if (!plant.m_60710_(level, pos)) {
            return;
        }
        // A spore reed is not placed where FloorGrowth replaces reeds, and nothing else is placed
        // instead.
        if (plant.m_60713_(ModBlocks.OVERGROWN_SPORE_REED.get()) && FloorGrowth.replacesReedAt(level, pos)) {
            return;
        }
        DoublePlantBlock.m_153173_(level, plant, pos, 3);
    }

    public void save(CompoundTag tag) {
        CompoundTag corruption = new CompoundTag();
        // Only flags and counters are saved. Claimed cells, tendrils and the core frontier are
        // not, so an unfinished eruption restarts its walk after a load.
        corruption.m_128379_("Finished", finished);
        corruption.m_128379_("GroundSeeded", groundSeeded);
        corruption.m_128405_("Count", corruptedCount);
        corruption.m_128405_("BridgesBuilt", bridgesBuilt);
        tag.m_128365_("Corruption", corruption);
    }

    public void load(CompoundTag tag) {
        // Without the compound, every field keeps its current value.
        if (!tag.m_128441_("Corruption")) {
            return;
        }
        CompoundTag corruption = tag.m_128469_("Corruption");
        finished = corruption.m_128471_("Finished");
        groundSeeded = corruption.m_128471_("GroundSeeded");
        corruptedCount = corruption.m_128451_("Count");
        bridgesBuilt = corruption.m_128451_("BridgesBuilt");
    }

    /** One step of a tendril's path, relative to the origin. */
    private static final class TendrilNode {
        final int x;
        final int y;
        final int z;
        final Direction facing;
        final int interiorDepth;

        TendrilNode(int x, int y, int z, Direction facing, int interiorDepth) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.facing = facing;
            this.interiorDepth = interiorDepth;
        }
    }

    private static final class Tendril {
        /**
         * The path is a stack: the head is the last node, and backing up pops it. It always holds
         * at least the start node.
         */
        final List<TendrilNode> path = new ArrayList<>();
        /**
         * This is decremented once per node popped and never restored when the tendril moves
         * forward again.
         */
        int backtrackBudget;
        /**
         * Roots are the tendrils seeded from the core edge, and pickTendrilIndex serves them
         * first.
         */
        final boolean root;

        Tendril(int x, int y, int z, Direction facing, int interiorDepth, int backtrackBudget, boolean root) {
            path.add(new TendrilNode(x, y, z, facing, interiorDepth));
            this.backtrackBudget = backtrackBudget;
            this.root = root;
        }

        TendrilNode head() {
            return path.get(path.size() - 1);
        }
    }
}
