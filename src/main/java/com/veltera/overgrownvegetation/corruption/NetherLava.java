package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.NetherSpreadTable;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Lava and crust rules for Nether spread: crusting surface lava rims, capping lake rims and crusting
 * exposed lava and magma.
 */
public final class NetherLava {

    private NetherLava() {}

    /** Travelled surface Y: one below the sea level. */
    public static int surfaceY(Level level) {
        // A server level reads the sea level from its chunk generator; any other level uses its
        // own value.
        return level instanceof ServerLevel s
                ? s.m_7726_().m_8481_().m_6337_() - 1
                : level.m_5736_() - 1;
    }

    static boolean isLava(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    static boolean isCrust(BlockState state) {
        return state.m_60713_(ModBlocks.COOLED_CRUST.get()) || state.m_60713_(ModBlocks.HEAT_CRYSTAL_CRUST.get());
    }

    static boolean isWater(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13131_);
    }

    public static boolean isCrustForTests(BlockState state) {
        return isCrust(state);
    }

    private static BlockState crust() {
        return ModBlocks.COOLED_CRUST.get().m_49966_();
    }

    /** Lava source at the travelled surface with air or an open block above it. */
    static boolean isSeaSurfaceLava(ServerLevel level, BlockPos.MutableBlockPos m, int x, int surfaceY, int z) {
        BlockState floor = level.m_8055_(m.m_122178_(x, surfaceY, z));
        // Only a lava source block counts, not flowing lava.
        if (!floor.m_60713_(Blocks.f_49991_) || !floor.m_60819_().m_76170_()) return false;
        BlockState above = level.m_8055_(m.m_122178_(x, surfaceY + 1, z));
        return above.m_60795_() || NetherSurface.isOpen(above);
    }

    /**
     * Crusts surface lava from packed X,Z pairs: columns under a lava fern mat first, then coast columns
     * (every column when {@code mature}), up to {@code maxSet} placements. Returns the placements, or
     * {@code -1} if no column held surface lava.
     */
    static int crustRing(ServerLevel level, int[] columns, boolean mature, int maxSet) {
        int surfaceY = surfaceY(level);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        LongArrayList matted = new LongArrayList(), coastal = new LongArrayList();
        int accepted = 0;
        // A trailing unpaired value in columns is ignored.
        for (int c = 0; c + 1 < columns.length; c += 2) {
            int x = columns[c], z = columns[c + 1];
            if (!isSeaSurfaceLava(level, m, x, surfaceY, z)) continue;
            accepted++;
            boolean isCoast = mature;
            // Matted columns are taken whether or not they are coast.
            if (level.m_8055_(n.m_122178_(x, surfaceY + 1, z)).m_60713_(ModBlocks.LAVA_FERN_MAT.get())) {
                matted.add(BlockPos.m_121882_(x, surfaceY, z));
                continue;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // A mature spread treats every accepted column as coast, so no neighbours are
                // checked.
                if (isCoast) break;
                n.m_122178_(x + d.m_122429_(), surfaceY, z + d.m_122431_());
                // An unloaded neighbour never counts as coast.
                if (ChunkEdgeGuard.isLoaded(level, n) && !isLava(level.m_8055_(n))) isCoast = true;
            }
            if (isCoast) coastal.add(BlockPos.m_121882_(x, surfaceY, z));
        }
        // Matted columns go first, so they win when maxSet cuts the list short.
        matted.addAll(coastal);
        LongArrayList marks = matted;
        // Checked after the lists are built, so -1 means no surface lava at all, while 0 means
        // lava was found but nothing was placed.
        if (accepted == 0) return -1;
        int set = 0;
        for (int i = 0; i < marks.size() && set < maxSet; i++, set++)
            NetherGround.put(level, m.m_122188_(marks.getLong(i)), crust());
        return set;
    }

    /** Lava/crust column depth at the travelled surface (at most three), or zero when the column is no lake. */
    static int lakeDepth(ServerLevel level, BlockPos.MutableBlockPos m, int x, int surfaceY, int z) {
        BlockState surface = level.m_8055_(m.m_122178_(x, surfaceY, z));
        if (!isLava(surface) && !isCrust(surface)) return 0;
        BlockState above = level.m_8055_(m.m_122178_(x, surfaceY + 1, z));
        // Air, an open block or a tube-tree stem has to sit above the lake.
        if (!above.m_60795_() && !NetherSurface.isOpen(above) && !NetherTubeTrees.isStem(above)) return 0;
        // The surface layer plus up to two layers below, so the result is 1 to 3, stopping at the
        // first layer that is neither lava nor crust.
        int depth = 1;
        for (int d = 1; d <= 2; d++) {
            BlockState layer = level.m_8055_(m.m_122178_(x, surfaceY - d, z));
            if (!isLava(layer) && !isCrust(layer)) break;
            depth++;
        }
        return depth;
    }

    /**
     * Caps coast columns of lakes at least two deep, up to {@code maxSet} placements; {@code capped[0]}
     * counts the capped columns. Returns the placements, or {@code -1} if no lake column was found.
     */
    static int lakeRing(ServerLevel level, int[] columns, NetherSpreadTable table, boolean mature, int maxSet, int[] capped) {
        int surfaceY = surfaceY(level);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(), n = new BlockPos.MutableBlockPos();
        LongArrayList coastal = new LongArrayList();
        int accepted = 0;
        for (int c = 0; c + 1 < columns.length; c += 2) {
            int x = columns[c], z = columns[c + 1], depth = lakeDepth(level, m, x, surfaceY, z);
            if (depth < 2) continue;
            accepted++;
            boolean isCoast = mature;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (isCoast) break;
                n.m_122178_(x + d.m_122429_(), surfaceY, z + d.m_122431_());
                // An unloaded neighbour never counts as coast.
                if (!ChunkEdgeGuard.isLoaded(level, n)) continue;
                BlockState neighbor = level.m_8055_(n);
                // Water, anything but lava, or crust over a shallow column makes this a coast column.
                if (isWater(neighbor) || !isLava(neighbor) && (!isCrust(neighbor)
                        || lakeDepth(level, new BlockPos.MutableBlockPos(), n.m_123341_(), surfaceY, n.m_123343_()) < 2)) isCoast = true;
            }
            if (isCoast) coastal.add(BlockPos.m_121882_(x, depth, z));
        }
        if (accepted == 0) return -1;
        long worldSeed = level.m_7328_();
        int set = 0;
        // maxSet is only checked before each column, so one column's cap, side crust and fill can
        // take the total past it.
        for (int i = 0; i < coastal.size() && set < maxSet; i++) {
            BlockPos column = BlockPos.m_122022_(coastal.getLong(i));
            // bottom is the deepest lake layer; with surfaceY 31 and depth 3 it is 29.
            int x = column.m_123341_(), z = column.m_123343_(), bottom = surfaceY - (column.m_123342_() - 1);
            // The heat hash at the basin bottom picks crystal or plain crust.
            BlockState cap = NetherGround.hash01(worldSeed, x, bottom, z, 31) < table.crystalChance
                    ? ModBlocks.HEAT_CRYSTAL_CRUST.get().m_49966_() : crust();
            NetherGround.put(level, m.m_122178_(x, bottom, z), cap);
            set++;
            // Crust the lava beside the column above the cap.
            for (int y = surfaceY; y > bottom; y--)
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    n.m_122178_(x + d.m_122429_(), y, z + d.m_122431_());
                    if (isLava(level.m_8055_(n))) {
                        NetherGround.put(level, n, crust());
                        set++;
                    }
                }
            // Let a tube tree sink into the column; otherwise fill it above the cap with water sources.
            int sunk = NetherTubeTrees.sinkInto(level, x, z, surfaceY, bottom);
            if (sunk > 0) set += sunk;
            else for (int y = bottom + 1; y <= surfaceY; y++) {
                NetherGround.put(level, m.m_122178_(x, y, z), Fluids.f_76193_.m_76145_().m_76188_());
                set++;
            }
            // Counts every capped column, whether it was sunk into or filled.
            capped[0]++;
        }
        return set;
    }

    /**
     * Crusts exposed magma and exposed lava above the travelled surface in one chunk section. Flowing lava
     * is traced upstream to its sources. Returns the number of blocks changed.
     */
    static int outsideSection(ServerLevel level, LevelChunk chunk, int sectionIndex) {
        LevelChunkSection section = chunk.m_183278_(sectionIndex);
        // Sections with no lava or magma at all are skipped before any per-block work.
        if (section.m_188008_() || !section.m_63002_(s -> s.m_60713_(Blocks.f_49991_) || s.m_60713_(Blocks.f_50450_))) return 0;
        // Section Y times 16 gives the bottom block Y of this section.
        int baseY = chunk.m_151568_(sectionIndex) << 4;
        int originX = chunk.m_7697_().m_45604_(), originZ = chunk.m_7697_().m_45605_();
        int surfaceY = surfaceY(level);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(), n = new BlockPos.MutableBlockPos();
        int converted = 0;
        // Walk the raw section storage; the index packs x, z and y.
        for (int i = 0; i < 4096; i++) {
            // Index bits: 0-3 are x, 4-7 are z, 8-11 are y; for example 0x2A5 gives x 5, z 10, y
            // 2.
            int bx = i & 15, bz = i >> 4 & 15, by = i >> 8;
            BlockState state = section.m_62982_(bx, by, bz);
            boolean lava = state.m_60713_(Blocks.f_49991_);
            if (!lava && !state.m_60713_(Blocks.f_50450_)) continue;
            int x = originX + bx, y = baseY + by, z = originZ + bz;
            // Lava at or below the travelled surface stays, but magma is handled at any height.
            if (lava && y <= surfaceY) continue;
            boolean exposed = false;
            for (Direction d : Direction.values())
                if (level.m_8055_(n.m_122159_(m.m_122178_(x, y, z), d)).m_60795_() || NetherSurface.isOpen(level.m_8055_(n))) {
                    exposed = true;
                    break;
                }
            if (!exposed) continue;
            if (!lava) {
                // Exposed magma.
                NetherGround.put(level, m.m_122178_(x, y, z), crust());
                converted++;
            } else if (state.m_60819_().m_76170_()) {
                NetherGround.put(level, m.m_122178_(x, y, z), crust());
                converted++;
            } else converted += crustSourcesUpstream(level, m.m_122178_(x, y, z).m_7949_(), surfaceY);
        }
        return converted;
    }

    /**
     * Walks upstream from flowing lava at {@code destination} (upwards, or towards sources and fuller levels)
     * and crusts the sources above {@code surfaceY}. Stops after 16 conversions or 256 visited cells;
     * unloaded cells are not entered.
     */
    static int crustSourcesUpstream(ServerLevel level, BlockPos destination, int surfaceY) {
        LongArrayFIFOQueue pending = new LongArrayFIFOQueue();
        LongOpenHashSet seen = new LongOpenHashSet();
        pending.enqueue(destination.m_121878_());
        seen.add(destination.m_121878_());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(), n = new BlockPos.MutableBlockPos();
        int converted = 0;
        // At most 16 crusts, and the walk stops once more than 256 cells have been seen.
        while (!pending.isEmpty() && seen.size() <= 256 && converted < 16) {
            m.m_122188_(pending.dequeueLong());
            FluidState fluid = level.m_6425_(m);
            // Cells that no longer hold lava are dropped without expanding.
            if (!fluid.m_205070_(FluidTags.f_13132_)) continue;
            if (fluid.m_76170_()) {
                // Sources at or below the travelled surface are left alone.
                if (m.m_123342_() > surfaceY) {
                    NetherGround.put(level, m, crust());
                    converted++;
                }
                continue;
            }
            int level0 = fluid.m_76186_();
            for (Direction d : Direction.values()) {
                // Flow never comes from below, so the walk never looks down.
                if (d == Direction.DOWN) continue;
                n.m_122159_(m, d);
                long key = n.m_121878_();
                if (seen.contains(key) || !ChunkEdgeGuard.isLoaded(level, n)) continue;
                FluidState next = level.m_6425_(n);
                if (!next.m_205070_(FluidTags.f_13132_)) continue;
                // A cell is only marked seen when it is queued, so one rejected from one side may
                // still be queued from another.
                if (d == Direction.UP || next.m_76170_() || next.m_76186_() > level0) {
                    seen.add(key);
                    pending.enqueue(key);
                }
            }
        }
        return converted;
    }
}
