/*
 * Turns Nether ground within a spreading front into this mod's overgrown blocks in staged passes,
 * and in later stages adds peat, cooled crust and small sealed ponds. Each pass takes a flat array
 * of x,z pairs, reads blocks from chunk sections or per-column floors, picks a replacement through
 * the mapping helpers, writes it with put and returns how many blocks it replaced. Every random
 * choice is a pure function of world seed, position and a salt through hash01 and NetherJitter, so
 * rerunning a pass over unchanged ground makes the same picks. Solid cubes with no mapping get a
 * layer through OvergrownLayerData instead, and those layers are not counted.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NetherSpreadTable;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.Fluids;

public final class NetherGround {

    private NetherGround() {
    }

    /**
     * Maps a base ground block to its covered counterpart, or returns null when it has none. Both
     * nylium kinds share one result, and the last mapped block becomes NETHER_PEAT rather than an
     * overgrown block.
     */
    @Nullable
    static BlockState coveredOf(BlockState state) {
        if (state.m_60713_(Blocks.f_50134_)) {
            return ModBlocks.OVERGROWN_NETHERRACK.get().m_49966_();
        } else if (isNylium(state)) {
            return ModBlocks.OVERGROWN_NYLIUM.get().m_49966_();
        } else if (state.m_60713_(Blocks.f_50136_)) {
            return ModBlocks.OVERGROWN_SOUL_SOIL.get().m_49966_();
        } else if (state.m_60713_(Blocks.f_50135_)) {
            return ModBlocks.NETHER_PEAT.get().m_49966_();
        }
        return null;
    }

    public static boolean isCoveredGround(BlockState state) {
        return state.m_60713_(ModBlocks.OVERGROWN_NETHERRACK.get())
                || state.m_60713_(ModBlocks.OVERGROWN_NYLIUM.get())
                || state.m_60713_(ModBlocks.OVERGROWN_SOUL_SOIL.get())
                || state.m_60713_(ModBlocks.NETHER_OVERGROWN_BLOCK.get());
    }

    /**
     * Blocks that may turn into peat are three of the kinds that coveredOf maps, plus their
     * overgrown forms, so already covered floor can still become peat. The block that coveredOf
     * maps straight to peat is not among them.
     */
    private static boolean peatSource(BlockState state) {
        return state.m_60713_(Blocks.f_50134_)
                || isNylium(state)
                || state.m_60713_(Blocks.f_50136_)
                || state.m_60713_(ModBlocks.OVERGROWN_NETHERRACK.get())
                || state.m_60713_(ModBlocks.OVERGROWN_NYLIUM.get())
                || state.m_60713_(ModBlocks.OVERGROWN_SOUL_SOIL.get());
    }

    /**
     * True for a block with no covered mapping that is not peat, fails m_155947_, passes m_60838_
     * here and is accepted by OvergrownLayerData.canCover.
     */
    static boolean isUnmappedCube(ServerLevel level, BlockPos pos, BlockState state) {
        return coveredOf(state) == null
                && !state.m_60713_(ModBlocks.NETHER_PEAT.get())
                && !state.m_155947_()
                && state.m_60838_(level, pos)
                && OvergrownLayerData.canCover(state);
    }

    /**
     * Tries the covered mapping first, then the block that becomes COOLED_CRUST, then small
     * plants, which become the default state of Blocks.f_50016_; anything else gives null.
     */
    @Nullable
    static BlockState ordinaryTarget(BlockState state) {
        BlockState covered = coveredOf(state);
        if (covered != null) {
            return covered;
        } else if (state.m_60713_(Blocks.f_50450_)) {
            return ModBlocks.COOLED_CRUST.get().m_49966_();
        } else if (isSmallPlant(state)) {
            return Blocks.f_50016_.m_49966_();
        }
        return null;
    }

    static boolean isSmallPlant(BlockState state) {
        return state.m_60713_(Blocks.f_50654_)
                || state.m_60713_(Blocks.f_50693_)
                || state.m_60713_(Blocks.f_50694_)
                || state.m_60713_(Blocks.f_50200_)
                || state.m_60713_(Blocks.f_50700_)
                || state.m_60713_(Blocks.f_50691_);
    }

    static boolean isNylium(BlockState state) {
        return state.m_60713_(Blocks.f_50699_) || state.m_60713_(Blocks.f_50690_);
    }

    static boolean isOpen(BlockState state) {
        return NetherSurface.isOpen(state);
    }

    static void put(ServerLevel level, BlockPos pos, BlockState state) {
        // 18 = notify clients (2) | known shape (16): no neighbour updates
        level.m_7731_(pos, state, 18);
    }

    private static final int OVERGROWN_BLOCK_SALT = 29;

    // Deterministic hash of (seed, x, y, z, salt) mapped to [0, 1)
    static double hash01(long seed, int x, int y, int z, int salt) {
        // Each int coordinate is widened to long before the multiply, so the products wrap in 64
        // bits rather than 32.
        long h = seed;
        h ^= x * 0x9E3779B97F4A7C15L;
        h ^= y * 0xC2B2AE3D27D4EB4FL;
        h ^= z * 0x165667B19E3779F9L;
        h ^= salt * 0x27D4EB2F165667C5L;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // Keeps the top 53 bits and scales them by 2^-53, giving a value in [0, 1 - 2^-53]; for
        // example, h >>> 11 equal to 2^52 gives exactly 0.5.
        return (h >>> 11) * 0x1.0p-53;
    }

    @Nullable
    static LevelChunk chunkAt(ServerLevel level, int x, int z) {
        // x >> 4 rounds toward negative infinity, so x = -1 lands in chunk -1, not 0.
        return level.m_7726_().m_7131_(x >> 4, z >> 4);
    }

    static final int COVER_SALT = 53;

    /**
     * A column is inside the front when its distance to the origin divided by radius, shifted by
     * up to ±0.25 of noise, is at most 1.3 times frontFraction. For 0.5 the bound is 0.65, so a
     * column at half the radius with noise 0 passes. A fraction of 1.0 or more admits every
     * column.
     */
    static boolean inFront(long seed, int x, int z, long origin, double frontFraction, int radius) {
        if (frontFraction >= 1.0) {
            return true;
        }
        double dx = x - BlockPos.m_121983_(origin);
        double dz = z - BlockPos.m_122015_(origin);
        return Math.sqrt(dx * dx + dz * dz) / radius
                + 0.25 * NetherJitter.noise(seed, x, z, 8, 61)
                <= frontFraction * 1.3;
    }

    /**
     * Compares squared distances against coverOriginRadius; with radius 4, an offset of (3, 2)
     * gives 13 ≤ 16 and passes.
     */
    static boolean nearOrigin(int x, int z, long origin) {
        double radius = DesignData.netherSpread().coverOriginRadius;
        double dx = x - BlockPos.m_121983_(origin);
        double dz = z - BlockPos.m_122015_(origin);
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * True when any of the six neighbours is open or holds a fluid that fails both m_76178_ and
     * m_76170_. It rewrites mut and neighbor, so callers must set mut again afterwards.
     */
    private static boolean exposed(ServerLevel level, BlockPos.MutableBlockPos mut, BlockPos.MutableBlockPos neighbor, int x, int y, int z) {
        for (Direction dir : Direction.values()) {
            BlockState adjacent = level.m_8055_(neighbor.m_122159_(mut.m_122178_(x, y, z), dir));
            if (isOpen(adjacent) || !adjacent.m_60819_().m_76178_() && !adjacent.m_60819_().m_76170_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on peat. The block gets a layer when its coverPeat patch hits or it lies near its
     * chunk's stored cover origin; otherwise any layer is removed.
     */
    static void applyLateCover(ServerLevel level, BlockPos pos, BlockState target, NetherSpreadTable spread) {
        if (!target.m_60713_(ModBlocks.NETHER_PEAT.get())) {
            return;
        }
        if (!NetherJitter.patch(level.m_7328_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), spread.coverPeat, 5, COVER_SALT)
                && !nearOrigin(pos.m_123341_(), pos.m_123343_(),
                NetherLedgerData.get(level).coverOriginOf(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)))) {
            OvergrownLayerData.uncover(level, pos);
        } else {
            OvergrownLayerData.cover(level, pos);
        }
    }

    /**
     * Settles peat cover for a block written by the ordinary path, but only once the chunk's
     * ledger shows stage 3 or later.
     */
    static void coverAfterOrdinary(ServerLevel level, BlockPos pos, BlockState target) {
        if (!target.m_60713_(ModBlocks.NETHER_PEAT.get())) {
            return;
        }
        long key = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (NetherLedgerData.get(level).appliedStage(key) < 3) {
            return;
        }
        applyLateCover(level, pos, target, DesignData.netherSpread());
    }

    /**
     * The origin circle passes this test whatever the cover share is.
     */
    private static boolean coverHit(long seed, int x, int y, int z, double cover, long origin) {
        return NetherJitter.patch(seed, x, y, z, cover, 5, COVER_SALT) || nearOrigin(x, z, origin);
    }

    /**
     * First stage over one section of each column inside the front: it clears small plants and
     * turns nylium into overgrown nylium on a cover hit, or into Blocks.f_50134_ otherwise. A
     * trailing odd entry in columns is ignored.
     */
    static int pioneerSection(ServerLevel level, int[] columns, int sectionY,
                              long origin, double frontFraction, int radius, double cover) {
        int changed = 0;
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        // sectionY -4 gives baseY -64, so ly 0 to 15 spans y -64 to -49.
        int baseY = sectionY << 4;
        long seed = level.m_7328_();
        for (int i = 0; i + 1 < columns.length; i += 2) {
            int x = columns[i];
            int z = columns[i + 1];
            if (!inFront(seed, x, z, origin, frontFraction, radius)) continue;
            LevelChunk chunk = chunkAt(level, x, z);
            if (chunk == null) continue;
            // Reads blocks from the section with local x & 15 and z & 15 instead of through the
            // level.
            LevelChunkSection section = chunk.m_183278_(chunk.m_151566_(sectionY));
            if (section.m_188008_()) continue;

            for (int ly = 0; ly < 16; ly++) {
                BlockState state = section.m_62982_(x & 15, ly, z & 15);
                if (isSmallPlant(state)) {
                    put(level, mut.m_122178_(x, baseY + ly, z), Blocks.f_50016_.m_49966_());
                    changed++;
                } else if (isNylium(state)) {
                    int wy = baseY + ly;
                    BlockState target = coverHit(seed, x, wy, z, cover, origin)
                            ? ModBlocks.OVERGROWN_NYLIUM.get().m_49966_() : Blocks.f_50134_.m_49966_();
                    put(level, mut.m_122178_(x, wy, z), target);
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Cover stage for one section, over columns in the front or near the origin. An exposed block
     * that wins the cover roll is swapped if it has a mapping and counted; if
     * OvergrownLayerData.canCover accepts it instead, it gets an uncounted layer.
     */
    static int coverSection(ServerLevel level, int[] columns, int sectionY,
                            double fraction, long origin, double frontLimit, int radius) {
        if (fraction <= 0.0) {
            return 0;
        }
        long seed = level.m_7328_();
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        int changed = 0;
        int baseY = sectionY << 4;

        for (int j = 0; j + 1 < columns.length; j += 2) {
            int x = columns[j];
            int z = columns[j + 1];
            if (!inFront(seed, x, z, origin, frontLimit, radius) && !nearOrigin(x, z, origin)) continue;
            LevelChunk chunk = chunkAt(level, x, z);
            if (chunk == null) continue;
            LevelChunkSection section = chunk.m_183278_(chunk.m_151566_(sectionY));
            if (section.m_188008_()) continue;

            for (int ly = 0; ly < 16; ly++) {
                BlockState state = section.m_62982_(x & 15, ly, z & 15);
                if (state.m_60795_() || !state.m_280555_()) continue;
                BlockState target = coveredOf(state);
                boolean unmappedCube = target == null && OvergrownLayerData.canCover(state);
                if (target == null && !unmappedCube) continue;
                int wy = baseY + ly;
                // The cheap hash roll runs before exposed, which costs six level reads.
                if (!coverHit(seed, x, wy, z, fraction, origin)) continue;
                if (!exposed(level, mut, neighbor, x, wy, z)) continue;
                if (target != null) {
                    put(level, mut.m_122178_(x, wy, z), target);
                    changed++;
                } else {
                    OvergrownLayerData.cover(level, mut.m_122178_(x, wy, z));
                }
            }
        }
        return changed;
    }

    /**
     * Late stage with no front check, over exposed blocks. Peat has its cover settled. A peat
     * source under open space may become peat at the peatStage3 share. Mapped blocks are covered
     * at coverStage3, or for nylium fall back to Blocks.f_50134_. Unmapped cubes become
     * NETHER_OVERGROWN_BLOCK at netherOvergrownBlockShare, or else get a layer.
     */
    static int lateSection(ServerLevel level, int[] columns, int sectionY, NetherSpreadTable spread) {
        long seed = level.m_7328_();
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        int changed = 0;
        int baseY = sectionY << 4;
        // The origin is looked up once, from the chunk of the first block that needs it, and
        // reused for the rest of the call.
        long origin = 0L;
        boolean originKnown = false;

        for (int j = 0; j + 1 < columns.length; j += 2) {
            int x = columns[j];
            int z = columns[j + 1];
            LevelChunk chunk = chunkAt(level, x, z);
            if (chunk == null) continue;
            LevelChunkSection section = chunk.m_183278_(chunk.m_151566_(sectionY));
            if (section.m_188008_()) continue;

            for (int ly = 0; ly < 16; ly++) {
                BlockState state = section.m_62982_(x & 15, ly, z & 15);
                if (state.m_60795_() || !state.m_280555_()) continue;

                int wy = baseY + ly;
                boolean peat = state.m_60713_(ModBlocks.NETHER_PEAT.get());
                boolean source = peatSource(state);
                BlockState target = coveredOf(state);
                boolean unmappedCube = !peat && !source && target == null
                        && isUnmappedCube(level, mut.m_122178_(x, wy, z), state);
                if (!peat && !source && target == null && !unmappedCube) continue;

                if (!exposed(level, mut, neighbor, x, wy, z)) continue;

                // exposed moved mut, so it is set back to this block.
                mut.m_122178_(x, wy, z);
                if (peat) {
                    applyLateCover(level, mut, state, spread);
                } else if (source || target != null) {
                    BlockState result = null;

                    // Salt 7 matches peatColumns, so each position has a single peat roll, which
                    // is compared against both stage shares.
                    if (isOpen(level.m_8055_(neighbor.m_122178_(x, wy + 1, z)))
                            && source && hash01(seed, x, wy, z, 7) < spread.peatStage3) {
                        result = ModBlocks.NETHER_PEAT.get().m_49966_();
                    } else if (target != null) {
                        if (!originKnown) {
                            origin = NetherLedgerData.get(level).coverOriginOf(ChunkPos.m_45589_(x >> 4, z >> 4));
                            originKnown = true;
                        }
                        // A source with no mapping, such as an already overgrown block, that
                        // misses the peat roll keeps a null result and is left unchanged.
                        result = coverHit(seed, x, wy, z, spread.coverStage3, origin) ? target
                                : isNylium(state) ? Blocks.f_50134_.m_49966_() : null;
                    }

                    if (result != null) {
                        put(level, mut, result);
                        changed++;
                        if (result.m_60713_(ModBlocks.NETHER_PEAT.get())) {
                            applyLateCover(level, mut, result, spread);
                        }
                    }
                } else {
                    if (hash01(seed, x, wy, z, OVERGROWN_BLOCK_SALT) < spread.netherOvergrownBlockShare) {
                        put(level, mut, ModBlocks.NETHER_OVERGROWN_BLOCK.get().m_49966_());
                        changed++;
                    } else {
                        OvergrownLayerData.cover(level, mut);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Stage-5 peat pass: each floor that holds a peat source becomes peat when its salt-7 roll is
     * below peatStage5. A block picked at stage 3 is picked again whenever peatStage5 is at least
     * peatStage3.
     */
    static int peatColumns(ServerLevel level, int[] columns, NetherSpreadTable spread) {
        int changed = 0;
        long seed = level.m_7328_();
        int[] floors = new int[8];
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

        for (int i = 0; i + 1 < columns.length; i += 2) {
            int x = columns[i];
            int z = columns[i + 1];
            LevelChunk chunk = chunkAt(level, x, z);
            if (chunk == null) continue;
            int count = NetherSurface.floors(level, chunk, x, z, floors);

            for (int idx = 0; idx < count; idx++) {
                int y = floors[idx];
                if (!peatSource(chunk.m_8055_(mut.m_122178_(x, y, z)))) continue;
                if (hash01(seed, x, y, z, 7) < spread.peatStage5) {
                    put(level, mut, ModBlocks.NETHER_PEAT.get().m_49966_());
                    changed++;
                    applyLateCover(level, mut, ModBlocks.NETHER_PEAT.get().m_49966_(), spread);
                }
            }
        }
        return changed;
    }

    /**
     * Fills sealed basins that sit one block above a floor. When the salt-23 roll beats
     * pondChance, the ground under each cell becomes peat or cooled crust, and then every cell
     * gets a fluid source state. Only the fluid cells are counted.
     */
    static int ponds(ServerLevel level, int[] columns, NetherSpreadTable spread) {
        int changed = 0;
        long seed = level.m_7328_();
        int[] floors = new int[8];
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        LongOpenHashSet seen = new LongOpenHashSet();

        for (int i = 0; i + 1 < columns.length; i += 2) {
            int x = columns[i];
            int z = columns[i + 1];
            LevelChunk chunk = chunkAt(level, x, z);
            if (chunk == null) continue;
            int count = NetherSurface.floors(level, chunk, x, z, floors);

            for (int idx = 0; idx < count; idx++) {
                int surface = floors[idx];
                int y = surface + 1;
                long topKey = BlockPos.m_121882_(x, y, z);
                if (seen.contains(topKey)) continue;

                LongOpenHashSet cells = basinAt(level, x, y, z, spread.pondMaxCells, seen);
                if (cells == null) continue;
                // The roll runs after the fill, so a failed basin's cells are already in seen and
                // are not rolled again from its other columns.
                if (hash01(seed, x, y, z, 23) >= spread.pondChance) continue;

                for (long key : cells) {
                    mut.m_122188_(key);
                    neighbor.m_122178_(mut.m_123341_(), mut.m_123342_() - 1, mut.m_123343_());
                    BlockState top = level.m_8055_(neighbor);
                    if (top.m_60713_(Blocks.f_50135_) || top.m_60713_(Blocks.f_50136_)) {
                        put(level, neighbor, ModBlocks.NETHER_PEAT.get().m_49966_());
                    } else if (top.m_60713_(Blocks.f_50450_)) {
                        put(level, neighbor, ModBlocks.COOLED_CRUST.get().m_49966_());
                    }
                }
                for (long key : cells) {
                    put(level, mut.m_122188_(key), Fluids.f_76193_.m_76145_().m_76188_());
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Breadth-first fill across horizontal neighbours at one y. Solid m_280555_ neighbours act as
     * walls. Bad cells, missing support, unloaded neighbours or f_13132_ fluid mark the basin
     * unsealed, but the fill keeps going so the whole region lands in seen. It returns null once
     * the set passes maxCells: with 3, adding a fourth cell returns null.
     */
    @Nullable
    private static LongOpenHashSet basinAt(ServerLevel level, int x, int y, int z,
                                           int maxCells, LongOpenHashSet seen) {
        LongOpenHashSet cells = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        long start = BlockPos.m_121882_(x, y, z);
        queue.enqueue(start);
        cells.add(start);

        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        boolean sealed = true;

        while (!queue.isEmpty()) {
            mut.m_122188_(queue.dequeueLong());
            seen.add(mut.m_121878_());

            // Neighbours are queued without this check, so a queued cell that fails m_60795_ is
            // rejected here.
            if (!level.m_8055_(mut).m_60795_()) {
                sealed = false;
                continue;
            }

            BlockState support = level.m_8055_(neighbor.m_122178_(mut.m_123341_(), mut.m_123342_() - 1, mut.m_123343_()));
            if (!support.m_280555_() || !support.m_60819_().m_76178_()) {
                sealed = false;
                continue;
            }

            for (Direction dir : Direction.Plane.HORIZONTAL) {
                neighbor.m_122159_(mut, dir);
                if (!ChunkEdgeGuard.isLoaded(level, neighbor)) {
                    sealed = false;
                    continue;
                }

                BlockState adjacent = level.m_8055_(neighbor);
                if (adjacent.m_60819_().m_205070_(FluidTags.f_13132_)) {
                    sealed = false;
                    continue;
                }
                if (adjacent.m_280555_()) {
                    continue;
                }

                long key = neighbor.m_121878_();
                if (cells.add(key)) {
                    if (cells.size() > maxCells) {
                        return null;
                    }
                    queue.enqueue(key);
                }
            }
        }
        return sealed ? cells : null;
    }
}
