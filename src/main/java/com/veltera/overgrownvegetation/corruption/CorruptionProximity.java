package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.util.ChunkCachedReader;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Proximity queries: whether a {@link ModTags#CORRUPTED} block lies within a radius, and
 * whether a loaded chunk near a position has a biome that is not overgrown-like.
 */
public final class CorruptionProximity {

    /**
     * Radii up to this use the precomputed offset table and a section bitmask; larger radii
     * walk the whole cube block by block.
     */
    private static final int MAX_PRECOMPUTED_DISTANCE = 16;
    /** Bias of a packed offset triple: each coordinate + 64, & 0xff. */
    private static final int OFFSET_BIAS = 64;
    /** Offset tables per radius, built on first use of each radius and kept. */
    private static final int[][] OFFSETS = new int[MAX_PRECOMPUTED_DISTANCE + 1][];

    /**
     * For radius 16 or less, offsets are tried nearest first, so the closest hit returns early.
     * Larger radii scan the cube in x, y, z order.
     */
    public static boolean hasCorruptedWithin(Level level, BlockPos origin, int radius) {
        ChunkCachedReader reader = new ChunkCachedReader(level);
        int cX = origin.m_123341_(), cY = origin.m_123342_(), cZ = origin.m_123343_();
        if (radius <= MAX_PRECOMPUTED_DISTANCE) {
            // A negative radius counts as 0, so only the origin cell is read.
            int r = Math.max(0, radius);
            long mask = sectionMask(level, reader, cX, cY, cZ, r);
            // A zero mask means no reachable section may hold a CORRUPTED block, so no cell is
            // read.
            if (mask == 0L) return false;
            // Only cells whose section is marked in the mask are read.
            int ox = cX - r >> 4, oz = cZ - r >> 4, oy = cY - r >> 4;
            for (int packed : offsetsFor(r)) {
                int x = cX + (packed & 255) - OFFSET_BIAS;
                int y = cY + (packed >>> 8 & 255) - OFFSET_BIAS;
                int z = cZ + (packed >>> 16 & 255) - OFFSET_BIAS;
                if ((mask & sectionBit(x >> 4, y >> 4, z >> 4, ox, oy, oz)) != 0L
                        && reader.getBlockState(x, y, z).m_204336_(ModTags.CORRUPTED)) return true;
            }
            return false;
        }
        // Beyond radius 16 the window can span four sections per axis, which the 27-bit mask
        // layout cannot index, so a single all-or-nothing palette pass is used instead.
        if (noCorruptedSectionAround(level, reader, cX, cY, cZ, radius)) return false;
        int r2 = radius * radius;
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++)
                    if (x * x + y * y + z * z <= r2
                            && reader.getBlockState(cX + x, cY + y, cZ + z).m_204336_(ModTags.CORRUPTED)) return true;
        return false;
    }

    private static final Predicate<BlockState> IS_CORRUPTED =
            s -> s.m_204336_(ModTags.CORRUPTED);

    /**
     * True when every section within {@code radius} of the origin is known to hold no CORRUPTED
     * block. False when the palette check does not apply, when any chunk there is not loaded,
     * or when some section's palette may contain a CORRUPTED state.
     */
    private static boolean noCorruptedSectionAround(Level level, ChunkCachedReader reader,
                                                    int ox, int oy, int oz, int radius) {
        if (!paletteAnswers(level)) return false;
        int minCX = ox - radius >> 4, maxCX = ox + radius >> 4;
        int minCZ = oz - radius >> 4, maxCZ = oz + radius >> 4;
        // Only the section rows inside the level's height range.
        int minSY = Math.max(level.m_151560_(), oy - radius >> 4);
        int maxSY = Math.min(level.m_151561_() - 1, oy + radius >> 4);
        // The window lies wholly above or below the level's section rows, so there is nothing to
        // find.
        if (minSY > maxSY) return true;
        for (int cx = minCX; cx <= maxCX; cx++)
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                var chunk = reader.chunkNow(cx << 4, cz << 4);
                // An unloaded chunk cannot be ruled out, so the fast exit is abandoned.
                if (chunk == null) return false;
                for (int sy = minSY; sy <= maxSY; sy++) {
                    var section = chunk.m_183278_(chunk.m_151566_(sy));
                    if (!section.m_188008_() && section.m_63002_(IS_CORRUPTED)) return false;
                }
            }
        return true;
    }

    /**
     * Whether section palettes can answer the question: not in a debug level, and only while
     * the air states are not tagged CORRUPTED, since air-only sections are skipped.
     */
    private static boolean paletteAnswers(Level level) {
        return !level.m_46659_()
                && !Blocks.f_50016_.m_49966_().m_204336_(ModTags.CORRUPTED)
                && !Blocks.f_50626_.m_49966_().m_204336_(ModTags.CORRUPTED)
                && !Blocks.f_50627_.m_49966_().m_204336_(ModTags.CORRUPTED);
    }

    /** Bit index of a section relative to the window's lowest corner, three sections per axis. */
    private static long sectionBit(int cx, int cy, int cz, int ox, int oy, int oz) {
        // Example: a section offset (1, 2, 0) from the corner gives ((1*3 + 0)*3) + 2 = bit 11.
        // Offsets must be 0 to 2 per axis. A window of 33 blocks (radius 16) never spans more than
        // three sections.
        return 1L << ((((cx - ox) * 3 + (cz - oz)) * 3) + (cy - oy));
    }

    /**
     * One bit for every section the radius reaches that may hold a CORRUPTED block; sections of
     * unloaded chunks are always marked. Returns all bits set when the palette check does not apply.
     */
    private static long sectionMask(Level level, ChunkCachedReader reader, int ox, int oy, int oz, int radius) {
        // With all bits set, every offset in the table is read.
        if (!paletteAnswers(level)) return -1L;
        int minCX = ox - radius >> 4, maxCX = ox + radius >> 4;
        int minCZ = oz - radius >> 4, maxCZ = oz + radius >> 4;
        // This stays unclamped so the y bit indices use the same corner the caller computes.
        int baseY = oy - radius >> 4;
        int minSY = Math.max(level.m_151560_(), baseY);
        int maxSY = Math.min(level.m_151561_() - 1, oy + radius >> 4);
        long mask = 0L;
        for (int cx = minCX; cx <= maxCX; cx++)
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                var chunk = reader.chunkNow(cx << 4, cz << 4);
                for (int sy = minSY; sy <= maxSY; sy++) {
                    // An unloaded chunk counts as possibly holding a CORRUPTED block.
                    boolean mayHold = chunk == null;
                    if (!mayHold) {
                        var section = chunk.m_183278_(chunk.m_151566_(sy));
                        mayHold = !section.m_188008_() && section.m_63002_(IS_CORRUPTED);
                    }
                    if (mayHold) mask |= sectionBit(cx, sy, cz, minCX, baseY, minCZ);
                }
            }
        return mask;
    }

    private static int[] offsetsFor(int radius) {
        int[] cached = OFFSETS[radius];
        if (cached != null) return cached;
        int r2 = radius * radius;
        // One long per offset inside the sphere: squared distance in the high bits, packed
        // triple in the low bits, so sorting orders the offsets from the center outward.
        int side = radius * 2 + 1;
        // The array is sized for the whole cube, and only the first count entries are used, which
        // copyOf trims.
        long[] cells = new long[side * side * side];
        int count = 0;
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++)
                    if (x * x + y * y + z * z <= r2)
                        cells[count++] = (long) (x * x + y * y + z * z) << 32
                                | (long) (x + OFFSET_BIAS | (y + OFFSET_BIAS) << 8 | (z + OFFSET_BIAS) << 16)
                                        & 0xFFFFFFFFL;
        long[] sorted = Arrays.copyOf(cells, count);
        Arrays.sort(sorted);
        int[] packed = new int[count];
        // The int cast drops the distance bits and leaves the packed triple.
        for (int i = 0; i < count; i++) packed[i] = (int) sorted[i];
        OFFSETS[radius] = packed;
        return packed;
    }

    /**
     * True when any loaded chunk overlapping the square of {@code radius} around the origin has
     * a biome that is not overgrown-like, sampled at the chunk's center clamped into the square
     * and at the origin's height clamped into the build range.
     */
    public static boolean hasOpenChunkWithin(ServerLevel level, BlockPos origin, int radius) {
        int y = Mth.m_14045_(origin.m_123342_(), level.m_141937_(), level.m_151558_() - 1);
        int minX = origin.m_123341_() - radius, maxX = origin.m_123341_() + radius;
        int minZ = origin.m_123343_() - radius, maxZ = origin.m_123343_() + radius;
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++)
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                var chunk = level.m_7726_().m_7131_(cx, cz);
                // Unloaded chunks are skipped here, unlike in the corruption checks, where they
                // count as possibly corrupted.
                if (chunk == null) continue;
                // Example: radius 3 at x = 100 gives a square from 97 to 103, so chunk 6's center
                // of 104 is clamped to 103.
                int x = Mth.m_14045_((cx << 4) + 8, minX, maxX);
                int z = Mth.m_14045_((cz << 4) + 8, minZ, maxZ);
                if (!ModBiomes.isOvergrownLike(chunk.m_203495_(
                        QuartPos.m_175400_(x), QuartPos.m_175400_(y), QuartPos.m_175400_(z))))
                    return true;
            }
        return false;
    }

    private CorruptionProximity() {}
}
