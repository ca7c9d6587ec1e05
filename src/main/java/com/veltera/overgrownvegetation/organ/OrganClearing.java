package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.CorruptionGrowth;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Territory clearing around organs and slow re-growth of withered ones.
 */
public final class OrganClearing {

    private OrganClearing() {}

    // ---- territory clearing ------------------------------------------------

    static final TagKey<Block> TREE =
            BlockTags.create(OvergrownVegetation.id("organ_clear_tree"));
    static final TagKey<Block> BRUSH = ModTags.CLEARABLE_BRUSH;
    /** Corrupted growth; its non-solid blocks count as clearable. */
    static final TagKey<Block> CORRUPTED =
            BlockTags.create(OvergrownVegetation.id("corrupted"));
    /** Block update flags used when clearing: notify clients, skip neighbour shape updates. */
    private static final int FLAGS = 18;

    /** Clearable plant block: brush, or non-solid corrupted growth that is not an organ vein. */
    static boolean isAttached(BlockState s) {
        return !s.m_60795_()
                && s.m_60819_().m_76178_()
                && !isTree(s)
                && (s.m_204336_(BRUSH) || s.m_204336_(CORRUPTED) && !s.m_280555_()
                        && !(s.m_60734_() instanceof OrganVeinBlock));
    }

    /** Whether the block below {@code pos} is solid ground rather than tree wood or leaves. */
    private static boolean onGround(ServerLevel level, BlockPos pos) {
        BlockState below = level.m_8055_(pos.m_7495_());
        return below.m_280555_()
                && !isTree(below) && !isLog(below);
    }

    /** State kept per actively-clearing organ so the flood-fill can resume across ticks. */
    private static final Int2ObjectOpenHashMap<LongArrayFIFOQueue> QUEUE = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectOpenHashMap<LongOpenHashSet> QUEUED = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectOpenHashMap<int[]> COLUMN = new Int2ObjectOpenHashMap<>();

    /** Cached horizontal extent per blueprint (the base of the clear/re-grow area). */
    private static final Map<OrganBlueprint, Integer> EXTENT =
            new WeakHashMap<>();

    /**
     * This drops the saved frontier, queued set and sweep position. A later clear of the same id
     * starts its sweep from the first column.
     */
    static void forget(int id) {
        QUEUE.remove(id);
        QUEUED.remove(id);
        COLUMN.remove(id);
    }

    static void clearAll() {
        QUEUE.clear();
        QUEUED.clear();
        COLUMN.clear();
    }

    static boolean isTree(BlockState s) {
        return s.m_204336_(TREE)
                && !s.m_204336_(ModTags.GIANT_WOOD)
                && !s.m_204336_(ModTags.GIANT_SILHOUETTE_LEAVES);
    }

    static boolean isLog(BlockState s) {
        return s.m_204336_(BlockTags.f_13106_) && !s.m_204336_(ModTags.GIANT_WOOD);
    }

    static boolean notGround(BlockState s) {
        if (s.m_60795_()) return true;
        if (!s.m_60819_().m_76178_()) return false;
        // Tree, brush and non-solid blocks are not terrain.
        return s.m_204336_(TREE) || s.m_204336_(ModTags.GIANT_WOOD)
                || s.m_204336_(ModTags.GIANT_SILHOUETTE_LEAVES) || s.m_204336_(BRUSH)
                || !s.m_280555_();
    }

    static int groundY(ServerLevel level, int x, int z) {
        int floor = level.m_141937_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        // The scan stops above the level floor. If no ground block is found, it falls back to the
        // heightmap top.
        for (int y = top; y > floor; y--) {
            if (!notGround(level.m_8055_(pos.m_122178_(x, y, z)))) return y;
        }
        return top;
    }

    static int radius(OrganBlueprint blueprint, boolean small) {
        // The result is cached per blueprint and computed once. Materials 15, 7 and 16 do not
        // count toward the extent.
        int ext = EXTENT.computeIfAbsent(blueprint, bp -> {
            int d2 = 0;
            for (long block : bp.entries) {
                int m = OrganBlueprint.material(block);
                if (m == 15 || m == 7 || m == 16) continue;
                int dx = OrganBlueprint.dx(block), dz = OrganBlueprint.dz(block);
                d2 = Math.max(d2, dx * dx + dz * dz);
            }
            // The result is rounded up so the farthest counted block lies inside the circle.
            // Offsets (3, 3) give d2 = 18, sqrt 4.24, extent 5.
            return (int) Math.ceil(Math.sqrt(d2));
        });
        OrganTable table = DesignData.organs();
        return ext + (small ? table.clearSmallMargin
                : table.clearMargin);
    }

    /**
     * Clear a climax organ's ground at once: trees (wood and leaves, never giant wood) and brush
     * from two blocks below {@code center} up to the surface, in every column within
     * {@code radius}. Columns past 0.8 of the radius are thinned out, fewer the farther they lie,
     * so the clearing has a ragged edge. Fused structure blocks stay.
     */
    public static void clear(ServerLevel level, BlockPos center, int radius) {
        if (radius <= 0) return;
        RandomSource random = RandomSource.m_216335_(center.m_121878_() ^ level.m_7328_());
        double inner = radius * 0.8;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double d = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (d > radius) continue;
                // In the outer band the chance to clear falls linearly from 1 at 0.8r to 0 at r.
                if (d > inner && random.m_188500_() >= (radius - d) / (radius - inner)) continue;
                int x = center.m_123341_() + dx, z = center.m_123343_() + dz;
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                for (int y = center.m_123342_() - 2; y <= top; y++) {
                    pos.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(pos);
                    if ((isLog(st) || isTree(st) || isAttached(st)) && !StructureFusion.blocks(level, pos)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
                    }
                }
            }
        }
    }

    // ---- organ re-growth ---------------------------------------------------

    /**
     * Re-grow a cleared withered organ, a little each call, until its undergrowth + saplings
     * reach full saturation. Returns true if anything changed.
     */
    static boolean regrow(ServerLevel level, ForestOrgans.Organ organ,
                          OrganBlueprint blueprint, long now) {
        OrganTable table = DesignData.organs();
        // A negative regrown marks an organ whose re-growth is finished.
        if (organ.regrown < 0 || !table.regrowEnabled || !organ.cleared || organ.placed <= 0
                || organ.state != ForestOrgans.State.WITHERED) return false;
        int radius = radius(blueprint, organ.small);
        double area = Math.PI * radius * radius;
        double underShare = table.regrowUndergrowthShare;
        int underTarget = underShare <= 0 ? 0
                : (int) Math.round(area / ((double) table.regrowUndergrowthSpacing
                        * table.regrowUndergrowthSpacing));
        int saplingTarget = (int) Math.round(area
                / ((double) table.regrowSpacing * table.regrowSpacing));
        // Saturation is tested before the schedule, so reaching both targets ends re-growth at
        // once. The giant sapling gets one attempt: regrown becomes -1 whether or not it was
        // placed.
        if (organ.regrowUnder >= underTarget && organ.regrown >= saplingTarget) {
            if (table.regrowGiantSapling) giantSapling(level, organ, radius);
            organ.regrown = -1; // saturated: re-growth done
            return true;
        }
        // f is the fraction of regrowDays elapsed since withering, at 24000 ticks per day.
        double f = (now - organ.witheredAt) / (24000.0 * table.regrowDays);
        int wantUnder = underShare <= 0 ? underTarget
                : (int) Math.min(underTarget, Math.floor(underTarget * f / underShare));
        // Saplings start only after underShare and reach their target at f = 1. Example: target
        // 12, share 0.25, f 0.625 gives floor(12 * 0.375 / 0.75) = 6.
        int wantSaplings = f <= underShare ? 0
                : (int) Math.min(saplingTarget,
                        Math.floor(saplingTarget * (f - underShare) / (1 - underShare)));
        boolean changed = false;
        // Undergrowth first, up to 8 scatter spots per call.
        for (int i = 0; organ.regrowUnder < wantUnder && i < 8; i++) {
            // The index advances even when nothing is placed, so a rejected spot is never tried
            // again. A null spot breaks without advancing, so the same index is retried once its
            // chunk is ready.
            BlockPos pos = spot(level, organ, radius, organ.regrowUnder, 101L);
            if (pos == null) break;
            // The seed depends only on the organ and the index, so a given index always picks the
            // same plant.
            Random rng = new Random(organ.seed * 0x2545F4914F6CDD1DL
                    + organ.regrowUnder * 131L);
            organ.regrowUnder++;
            changed = true;
            if (StructureFusion.blocks(level, pos)) continue;
            BlockState at = level.m_8055_(pos);
            if (!at.m_60795_() && !(at.m_247087_()
                    && !(at.m_60734_() instanceof DoublePlantBlock))) continue;
            RandomSource r = RandomSource.m_216335_(rng.nextLong());
            if (rng.nextDouble() < table.regrowTallShare) {
                BlockState lower = CorruptionGrowth.randomTall(r);
                BlockState above = level.m_8055_(pos.m_7494_());
                if ((above.m_60795_() || above.m_247087_())
                        && lower.m_60710_(level, pos)
                        && lower.m_60734_() instanceof DoublePlantBlock) {
                    DoublePlantBlock.m_153173_(level, lower, pos, 3);
                    continue;
                }
            }
            BlockState top = CorruptionGrowth.randomTop(r);
            // A single plant is placed only on air, not over existing replaceable blocks.
            if (at.m_60795_() && top.m_60710_(level, pos)) level.m_7731_(pos, top, 3);
        }
        // Then overgrown saplings, up to 4 spots per call.
        BlockState planted = ModBlocks.OVERGROWN_SAPLING.get().m_49966_();
        for (int i = 0; organ.regrown < wantSaplings && i < 4; i++) {
            // Stream 17 differs from the undergrowth stream 101, so the two sequences use
            // different scatter positions.
            BlockPos pos = spot(level, organ, radius, organ.regrown, 17L);
            if (pos == null) break;
            organ.regrown++;
            changed = true;
            if (StructureFusion.blocks(level, pos)) continue;
            BlockState at = level.m_8055_(pos);
            if ((at.m_60795_() || at.m_247087_()) && planted.m_60710_(level, pos)) {
                level.m_7731_(pos, planted, 3);
            }
        }
        return changed;
    }

    /** Deterministic scatter position in the organ's disc for one index of a spot sequence;
     *  null if its chunk is not ready. */
    private static BlockPos spot(ServerLevel level, ForestOrgans.Organ organ,
                                 int radius, int index, long stream) {
        Random rng = new Random(organ.seed * 0x5DEECE66DL + index * 31L + stream);
        double angle = rng.nextDouble() * Math.PI * 2;
        // Taking the square root of the random number spreads spots evenly over the disc's area
        // instead of bunching them at the centre.
        double dist = radius * Math.sqrt(rng.nextDouble());
        int x = organ.x + (int) Math.round(Math.cos(angle) * dist);
        int z = organ.z + (int) Math.round(Math.sin(angle) * dist);
        if (!OrganWorld.ready(level, x >> 4, z >> 4)) return null;
        return new BlockPos(x, groundY(level, x, z) + 1, z);
    }

    /** One giant overgrown sapling on clear ground at the territory's rim. Returns true if
     *  placed. */
    static boolean giantSapling(ServerLevel level, ForestOrgans.Organ organ, int radius) {
        if (StructureFusion.anyNear(level, organ.x, organ.z,
                radius + StructureFusion.table().giantClearRadius)) return false;
        // The seed is fixed per organ, so every call tries the same 12 candidates in the same
        // order.
        Random rng = new Random(organ.seed * 0x9E3779B97F4A7C15L + 7L);
        BlockState sapling = ModBlocks.GIANT_OVERGROWN_SAPLING.get().m_49966_();
        for (int i = 0; i < 12; i++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // Candidates lie between 0.6 and 0.9 of the radius, which keeps the giant sapling near
            // the rim.
            double dist = radius * (0.6 + rng.nextDouble() * 0.3);
            int x = organ.x + (int) Math.round(Math.cos(angle) * dist);
            int z = organ.z + (int) Math.round(Math.sin(angle) * dist);
            if (!OrganWorld.ready(level, x >> 4, z >> 4)) continue;
            BlockPos pos = new BlockPos(x, groundY(level, x, z) + 1, z);
            BlockState at = level.m_8055_(pos);
            if ((at.m_60795_() || at.m_247087_()) && sapling.m_60710_(level, pos)) {
                level.m_7731_(pos, sapling, 3);
                return true;
            }
        }
        return false;
    }

    /**
     * Clear a slice of an organ's territory within the given tick budget. The queue keeps its
     * frontier between calls. Returns the budget left unspent.
     */
    static int step(ServerLevel level, ForestOrgans.Organ organ,
                    OrganBlueprint blueprint, int budget) {
        return run(level, organ, blueprint, budget, true);
    }

    /**
     * Clear an organ's territory to completion, ignoring the per-tick budget. Clearing is its
     * live-clearable non-structure blocks only; structure blocks are never overwritten.
     * Returns the number of budget units used.
     */
    static int clearNow(ServerLevel level, ForestOrgans.Organ organ, OrganBlueprint blueprint) {
        // run returns the budget left, so subtracting it from the start value gives the units
        // used.
        return Integer.MAX_VALUE - run(level, organ, blueprint, Integer.MAX_VALUE, false);
    }

    /** Clear up to {@code budget} blocks of an organ's territory; returns the budget left unspent.
     *  Budgeted ticks charge the server tick budget; the instant clear meters a local counter. */
    private static int run(ServerLevel level, ForestOrgans.Organ organ,
                           OrganBlueprint blueprint, int budget, boolean budgeted) {
        OrganTable table = DesignData.organs();
        // A cleared organ spends nothing, so step can be called every tick without cost.
        if (organ.cleared) return budget;
        if (!table.clearEnabled || organ.state == ForestOrgans.State.WITHERED) {
            // Nothing to clear; mark done so it is never retried.
            organ.cleared = true;
            forget(organ.id);
            return budget;
        }
        int radius = radius(blueprint, organ.small);
        // Clearing deletes and walks blocks anywhere in the circle, so every chunk it can touch
        // must already be ready.
        for (int cx = (organ.x - radius) >> 4; cx <= (organ.x + radius) >> 4; cx++) {
            for (int cz = (organ.z - radius) >> 4; cz <= (organ.z + radius) >> 4; cz++) {
                // The organ stays uncleared and keeps its saved state; a later call retries.
                if (!OrganWorld.ready(level, cx, cz)) return budget;
            }
        }
        int span = 2 * radius + 1;
        LongArrayFIFOQueue queue = QUEUE.computeIfAbsent(organ.id, k -> new LongArrayFIFOQueue());
        LongOpenHashSet done = QUEUED.computeIfAbsent(organ.id, k -> new LongOpenHashSet());
        int[] col = COLUMN.computeIfAbsent(organ.id, k -> new int[1]);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (budget > 0) {
            if (!queue.isEmpty()) {
                // Blocks of fused structures are never cleared.
                pos.m_122188_(queue.dequeueLong());
                BlockState s = level.m_8055_(pos);
                // Each dequeued block costs one unit even when it is no longer clearable or
                // belongs to a fused structure, so the budget bounds block reads, not removals.
                if ((isTree(s) || isAttached(s))
                        && !StructureFusion.blocks(level, pos)) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
                }
                budget = budgeted ? TickBudget.spend(budget) : budget - 1;
                continue;
            }
            // frontier exhausted: advance the column sweep by one column per unit of budget
            if (col[0] >= span * span) {
                organ.cleared = true;
                forget(organ.id);
                return budget;
            }
            // The sweep visits the square row by row: with radius 2, span is 5, index 0 is offset
            // (-2, -2) and index 24 is (2, 2). The counter lives in a one-element array in COLUMN
            // so the position survives between calls.
            int idx = col[0]++;
            int dx = idx % span - radius, dz = idx / span - radius;
            // The column is charged before the circle test, so skipped corner columns still use
            // budget.
            budget = budgeted ? TickBudget.spend(budget) : budget - 1;
            if (dx * dx + dz * dz > radius * radius) continue; // corner outside the circle
            scanColumn(level, organ, radius, organ.x + dx, organ.z + dz, queue, done, table);
        }
        return budget;
    }

    /** Scan one column for the organ's flora: trees whole, and attached plants above the
     *  ground. */
    private static void scanColumn(ServerLevel level, ForestOrgans.Organ organ,
                                   int radius, int x, int z,
                                   LongArrayFIFOQueue queue, LongOpenHashSet done,
                                   OrganTable table) {
        int floor = groundY(level, x, z);
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = floor + 1; y <= top; y++) {
            pos.m_122178_(x, y, z);
            long key = pos.m_121878_();
            // Blocks already queued by an earlier column or tree fill are skipped, so no block is
            // queued twice.
            if (done.contains(key)) continue;
            if (StructureFusion.blocks(level, pos)) continue;
            BlockState s = level.m_8055_(pos);
            // A log starts a flood-fill of the whole tree, which may reach beyond this column and
            // up to radius + 16 from the organ.
            if (isLog(s)) {
                tree(level, organ, radius, pos.m_7949_(), queue, done, table); // own flood-fill
            } else if (isTree(s) || (isAttached(s) && y >= floor + 3)) {
                // attached plants only from 3 blocks above the ground
                done.add(key);
                // Queued plants are removed later by run, one unit of budget each.
                queue.enqueue(key);
            }
        }
    }

    /**
     * Flood-fill from a log block: connected logs (all 26 neighbours of a log), leaves within
     * {@link OrganTable#clearLeafReach} steps of wood, vines hanging from them and attached
     * plants, up to {@link OrganTable#clearTreeMax} blocks within radius + 16 of the organ.
     * {@code dist} holds 0 for logs, the wood distance for leaves and vines, and -1 for
     * attached plants, which only extend straight up and down.
     */
    private static void tree(ServerLevel level, ForestOrgans.Organ organ, int radius,
                             BlockPos start, LongArrayFIFOQueue queue,
                             LongOpenHashSet done, OrganTable table) {
        LongArrayFIFOQueue pending = new LongArrayFIFOQueue();
        Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
        long startKey = start.m_121878_();
        pending.enqueue(startKey);
        dist.put(startKey, 0);
        done.add(startKey);
        queue.enqueue(startKey);
        int found = 1;
        int bound = (radius + 16) * (radius + 16);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        while (!pending.isEmpty() && found < table.clearTreeMax) {
            long wood = pending.dequeueLong();
            cur.m_122188_(wood);
            // Every key in pending was put into dist first, so the map's default value is never
            // read here.
            int d = dist.get(wood);
            if (d < 0) {
                // attached plant: follow it straight up and down
                for (int dy = -1; dy <= 1; dy += 2) {
                    nb.m_122178_(cur.m_123341_(), cur.m_123342_() + dy, cur.m_123343_());
                    long k = nb.m_121878_();
                    if (done.contains(k) || nb.m_123342_() <= level.m_141937_()
                            || nb.m_123342_() >= level.m_151558_()
                            || !isAttached(level.m_8055_(nb))
                            || dy < 0 && onGround(level, nb)) continue; // not down onto
                    // blocks resting on the ground
                    done.add(k);
                    queue.enqueue(k);
                    dist.put(k, -1);
                    pending.enqueue(k);
                    // The cap counts the start log, so at most clearTreeMax blocks are queued per
                    // tree; the rest of the tree stays standing.
                    if (++found >= table.clearTreeMax) return;
                }
                continue;
            }
            // Only logs (distance 0) expand to all 26 neighbours. Leaves and vines expand through
            // faces only, and logs are joined only to logs, so two trees touching only through
            // leaves stay separate.
            boolean fromOrigin = d == 0;
            for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dy == 0 && dz == 0) continue;
                boolean face = Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 1;
                if (!fromOrigin && !face) continue;
                nb.m_122178_(cur.m_123341_() + dx, cur.m_123342_() + dy, cur.m_123343_() + dz);
                long k = nb.m_121878_();
                if (done.contains(k)) continue;
                int rx = nb.m_123341_() - organ.x, rz = nb.m_123343_() - organ.z;
                if (rx * rx + rz * rz > bound) continue;
                if (nb.m_123342_() <= level.m_141937_()
                        || nb.m_123342_() >= level.m_151558_()
                        || !OrganWorld.ready(level, nb.m_123341_() >> 4, nb.m_123343_() >> 4)) continue;
                if (StructureFusion.blocks(level, nb)) continue;
                BlockState s = level.m_8055_(nb);
                int nd;
                if (isLog(s)) {
                    if (!fromOrigin) continue;
                    nd = 0;
                } else if (isTree(s)) {
                    // leaves: any neighbour of a log, face neighbours of other leaves
                    if (!face && !fromOrigin) continue;
                    nd = d + 1;
                    // Leaves more than clearLeafReach face steps from wood are left, which keeps
                    // leaves of neighbouring trees out of the fill.
                    if (nd > table.clearLeafReach) continue;
                } else if (s.m_60713_(Blocks.f_50191_) && face) {
                    // vines beside or below the tree block
                    nd = Math.max(1, d);
                    if (dy > 0) continue;
                } else if (face && isAttached(s)) {
                    // attached plants touching the tree, but not ones resting on the ground
                    // at or below this level
                    if (dy <= 0 && onGround(level, nb)) continue;
                    nd = -1;
                } else continue;
                done.add(k);
                queue.enqueue(k);
                dist.put(k, nd);
                pending.enqueue(k);
                if (++found >= table.clearTreeMax) return;
            }
        }
    }
}
