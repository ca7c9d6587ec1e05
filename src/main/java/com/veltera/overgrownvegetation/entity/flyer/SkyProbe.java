package com.veltera.overgrownvegetation.entity.flyer;

import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Stateless world probes for flying entities: canopy height reads, obstacle feelers and
 * perch scouting. Every read is chunk-guarded so unloaded chunks are never touched.
 */
public final class SkyProbe {

    private SkyProbe() {}

    /**
     * Top of the {@link Heightmap.Types#MOTION_BLOCKING} column at (x, z).
     *
     * <p>Chunk-guarded: unloaded means "no opinion", not "ground", and yields {@link Double#NaN}.
     */
    public static double canopy(Level level, int x, int z) {
        // The arithmetic shift turns a block coordinate into its chunk coordinate and rounds
        // toward negative infinity, so x = -1 gives chunk -1, not 0.
        if (!ChunkEdgeGuard.hasChunk(level, x >> 4, z >> 4)) return Double.NaN;
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    /**
     * Highest canopy ahead of the flier, sampled at each of {@code ranges} along its heading.
     *
     * @return canopy Y in world blocks, or {@link Double#NaN} if everything sampled was unloaded
     */
    public static double canopyAhead(Level level, double x, double z, double yawDegrees, double[] ranges) {
        double rad = Math.toRadians(yawDegrees);
        // Minecraft yaw: 0 faces +Z and 90 faces -X. So yaw 90 gives dx = -1, dz ≈ 0.
        double dx = -Math.sin(rad);
        double dz = Math.cos(rad);
        double best = Double.NaN;
        for (double r : ranges) {
            double top = canopy(level, (int) Math.floor(x + dx * r), (int) Math.floor(z + dz * r));
            // Unloaded samples are skipped rather than treated as low ground. The result stays NaN
            // only if every sample was unloaded or ranges is empty.
            if (!Double.isNaN(top) && (Double.isNaN(best) || top > best)) best = top;
        }
        return best;
    }

    /**
     * Distance to the first blocked block along the travel heading, or
     * {@link Double#POSITIVE_INFINITY} if the first {@code maxRange} blocks are clear or an
     * unloaded chunk is reached.
     *
     * <p>"Blocked" means a non-air block with a collision shape, checked only below the
     * {@code MOTION_BLOCKING} heightmap of that column.
     */
    public static double blockedWithin(Level level, double x, double y, double z, double yawDegrees, double maxRange) {
        double rad = Math.toRadians(yawDegrees);
        double dx = -Math.sin(rad);
        double dz = Math.cos(rad);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Sampling starts one block out, so the flier's own column is never tested. A maxRange
        // below 1 returns infinity at once.
        for (double r = 1.0; r <= maxRange; r += 1.0) {
            int bx = (int) Math.floor(x + dx * r);
            // Height is held at the flier's Y, so this is a level ray that ignores climb or
            // descent.
            int by = (int) Math.floor(y);
            int bz = (int) Math.floor(z + dz * r);
            if (!ChunkEdgeGuard.hasChunk(level, bx >> 4, bz >> 4)) return Double.POSITIVE_INFINITY;
            // At or above the column's MOTION_BLOCKING top nothing can block, so the block read is
            // skipped.
            if (by >= level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz)) continue;
            cursor.m_122178_(bx, by, bz);
            BlockState state = level.m_8055_(cursor);
            if (state.m_60795_() || state.m_60812_(level, cursor).m_83281_()) continue;
            return r;
        }
        return Double.POSITIVE_INFINITY;
    }

    // ------------------------------------------------------------------
    // Perch scouting
    // ------------------------------------------------------------------

    /**
     * True if the box above {@code top} is free of collisions: {@link #CLEAR_HALF} half-extent
     * around the block centre and {@link #CLEAR_UP} blocks high.
     */
    public static boolean clearAbove(Level level, BlockPos top) {
        return clearAbove(level, top, CLEAR_UP);
    }

    /** {@link #clearAbove(Level, BlockPos)} with an explicit fit height. */
    public static boolean clearAbove(Level level, BlockPos top, double clearUp) {
        double cx = top.m_123341_() + 0.5;
        double cz = top.m_123343_() + 0.5;
        double y = top.m_123342_() + 1.0;
        // The 0.01 lift keeps the perch block's own top face out of the box. For a top at Y 64 the
        // box spans Y 65.01 to 71.0 and is 1.3 blocks wide.
        AABB fit = new AABB(cx - CLEAR_HALF, y + 0.01, cz - CLEAR_HALF, cx + CLEAR_HALF, y + clearUp, cz + CLEAR_HALF);
        return level.m_45772_(fit);
    }

    /** Half-extent of the fit box checked above a perch. */
    public static final double CLEAR_HALF = 0.65;

    /** Default height of the fit box checked above a perch. */
    public static final double CLEAR_UP = 6.0;

    /**
     * True if {@code under} is a solid, non-fluid block with {@link #HANG_CLEAR_BELOW} passable
     * blocks beneath it and a reachable stand-out spot per {@link #hangOutside}.
     */
    public static boolean hangable(Level level, BlockPos under) {
        // The cells checked below share this column and chunk, so this one guard covers them.
        if (!ChunkEdgeGuard.hasChunk(level, under.m_123341_() >> 4, under.m_123343_() >> 4)) return false;
        BlockState ceiling = level.m_8055_(under);
        // Any block holding fluid is rejected, including waterlogged ones.
        if (ceiling.m_60795_() || !ceiling.m_60819_().m_76178_()) return false;
        if (ceiling.m_60812_(level, under).m_83281_()) return false;
        for (int dy = 1; dy <= HANG_CLEAR_BELOW; dy++) {
            if (!passable(level, under.m_6625_(dy))) return false;
        }
        // The stand-out search reads up to 24 columns, so it runs only after the cheap column
        // checks pass.
        return hangOutside(level, under) != null;
    }

    /** Number of passable blocks required directly under a hang ceiling. */
    public static final int HANG_CLEAR_BELOW = 2;

    /** How far laterally, in blocks, the stand-out spot for a hang ceiling may be. */
    public static final int HANG_OUT_REACH = 2;

    /**
     * The closest column within {@link #HANG_OUT_REACH} whose heightmap top is at or below the
     * block under the ceiling, with the intermediate cell passable for the outer ring.
     * Null when no such column exists.
     */
    @Nullable
    public static BlockPos hangOutside(Level level, BlockPos under) {
        // The stand-out spot sits one level below the block under the ceiling, matching the lowest
        // cleared cell.
        int rung = under.m_123342_() - 1;
        BlockPos best = null;
        int bestD = Integer.MAX_VALUE;
        for (int dx = -HANG_OUT_REACH; dx <= HANG_OUT_REACH; dx++) {
            for (int dz = -HANG_OUT_REACH; dz <= HANG_OUT_REACH; dz++) {
                int d = dx * dx + dz * dz;
                // The test is strictly closer, so among equal distances the first in scan order
                // wins. Skipping before any world read spares farther columns once a near one is
                // found.
                if (d == 0 || d >= bestD) continue;
                int x = under.m_123341_() + dx;
                int z = under.m_123343_() + dz;
                if (!ChunkEdgeGuard.hasChunk(level, x >> 4, z >> 4)) continue;
                // The heightmap gives the first free Y above the column's top. A value at or below
                // rung means the column is open from rung upward.
                if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) > rung) continue;
                // The intermediate cell for the outer ring uses Java's truncating division. For dx
                // = -2, -1*3/2 = -1, so both 2 and 1 step to offset 1. Inner-ring cells are
                // adjacent and need no check.
                if ((Math.abs(dx) == HANG_OUT_REACH || Math.abs(dz) == HANG_OUT_REACH)
                    && !passableLoaded(level,
                        under.m_123341_() + Integer.signum(dx) * (Math.abs(dx) + 1) / 2, rung,
                        under.m_123343_() + Integer.signum(dz) * (Math.abs(dz) + 1) / 2)) continue;
                bestD = d;
                best = new BlockPos(x, rung, z);
            }
        }
        return best;
    }

    /** No collision shape and no fluid. */
    private static boolean passable(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
    }

    /** {@link #passable} for a cell whose chunk is loaded; an unloaded cell counts as not passable. */
    private static boolean passableLoaded(Level level, int x, int y, int z) {
        return ChunkEdgeGuard.hasChunk(level, x >> 4, z >> 4) && passable(level, new BlockPos(x, y, z));
    }

    /**
     * {@link #hangable} ceilings near {@code around}, highest first with a bonus for leaves,
     * at most {@code max}, spaced at least {@code min} blocks apart horizontally.
     */
    public static List<BlockPos> findHangPerches(Level level, BlockPos around, int radius, int max, double min) {
        List<long[]> ranked = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Steps of 2 sample every other column on each axis, about a quarter of the disc.
        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                if (dx * dx + dz * dz > radius * radius) continue;
                int x = around.m_123341_() + dx;
                int z = around.m_123343_() + dz;
                double top = canopy(level, x, z);
                if (Double.isNaN(top)) continue;
                // Scan up to eight blocks down from the canopy top for the first hangable ceiling.
                for (int y = (int) top - 1; y > (int) top - 9 && y > level.m_141937_() + 2; y--) {
                    cursor.m_122178_(x, y, z);
                    BlockState ceil = level.m_8055_(cursor);
                    // This cheap pre-filter needs a solid block over a passable cell before the
                    // full hangable test.
                    if (ceil.m_60812_(level, cursor).m_83281_() || !passable(level, cursor.m_7495_())) continue;
                    if (!hangable(level, cursor)) continue;
                    // Leaves get a bonus equal to four blocks of height.
                    boolean leaves = isLeaves(ceil);
                    // The score packs height with the leaves bonus, so leaves at Y 70 (296)
                    // outrank plain Y 73 (292) and tie with plain Y 74. The position is packed
                    // into a long because the cursor is reused.
                    ranked.add(new long[] { y * 4L + (leaves ? 16 : 0), cursor.m_121878_() });
                    // Only the highest hangable ceiling in each column is kept.
                    break;
                }
            }
        }
        // Sorted by score, highest first. List.sort is stable, so equal scores keep scan order.
        ranked.sort((a, b) -> Long.compare(b[0], a[0]));
        List<BlockPos> stops = new ArrayList<>();
        int top = Integer.MIN_VALUE;
        double minSq = min * min;
        for (long[] c : ranked) {
            BlockPos pos = BlockPos.m_122022_(c[1]);
            // The reference Y is that of the first-ranked candidate. Because of the leaves bonus
            // it can be below a later one, so leaves at Y 70 keep plain Y 73 in range.
            if (top == Integer.MIN_VALUE) top = pos.m_123342_();
            if (pos.m_123342_() < top - 6) continue;
            boolean farEnough = true;
            for (BlockPos taken : stops) {
                double ex = taken.m_123341_() - pos.m_123341_();
                double ez = taken.m_123343_() - pos.m_123343_();
                // Squared distances avoid a square root. Spacing is greedy, so a higher-ranked
                // perch always takes precedence over a nearby lower one.
                if (ex * ex + ez * ez < minSq) { farEnough = false; break; }
            }
            if (!farEnough) continue;
            stops.add(pos);
            if (stops.size() >= max) break;
        }
        return stops;
    }

    static boolean isLeaves(BlockState state) {
        // The tag check and the class check are both needed, so that a leaves block missing from
        // either one is still counted.
        return state.m_204336_(BlockTags.f_13035_) || state.m_60734_() instanceof LeavesBlock;
    }

    /**
     * {@link #perchable} canopy-top blocks near {@code around}, highest first with a bonus for
     * leaves, at most {@code max}, spaced at least {@code min} blocks apart horizontally.
     */
    public static List<BlockPos> findPerches(Level level, BlockPos around, int radius, int max, double min) {
        return findPerches(level, around, radius, max, min, CLEAR_UP);
    }

    /**
     * {@link #findPerches(Level, BlockPos, int, int, double)} with an explicit fit height.
     */
    public static List<BlockPos> findPerches(Level level, BlockPos around, int radius, int max, double min, double clearUp) {
        List<long[]> ranked = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                if (dx * dx + dz * dz > radius * radius) continue;
                int x = around.m_123341_() + dx;
                int z = around.m_123343_() + dz;
                double top = canopy(level, x, z);
                if (Double.isNaN(top)) continue;
                // The heightmap value is one above the top blocking block, so minus one lands on
                // the block itself.
                int y = (int) top - 1;
                cursor.m_122178_(x, y, z);
                // The ordering rejects out-of-range Y before any block read, and the box collision
                // test runs last.
                if (y <= level.m_141937_() || !perchable(level, cursor) || !clearAbove(level, cursor, clearUp)) continue;
                // Favor leaves: the bonus equals four blocks of height, so level ties break
                // toward leaves while a larger step up still wins.
                int leaves = isLeaves(level.m_8055_(cursor)) ? 16 : 0;
                ranked.add(new long[] { y * 4L + leaves, cursor.m_121878_() });
            }
        }
        ranked.sort((a, b) -> Long.compare(b[0], a[0]));

        List<BlockPos> stops = new ArrayList<>();
        int top = Integer.MIN_VALUE;
        double minSq = min * min;
        for (long[] c : ranked) {
            BlockPos pos = BlockPos.m_122022_(c[1]);
            if (top == Integer.MIN_VALUE) top = pos.m_123342_();
            // Only keep perches within six blocks of the highest candidate.
            if (pos.m_123342_() < top - 6) continue;
            boolean farEnough = true;
            for (BlockPos existing : stops) {
                double ex = existing.m_123341_() - pos.m_123341_();
                double ez = existing.m_123343_() - pos.m_123343_();
                if (ex * ex + ez * ez < minSq) { farEnough = false; break; }
            }
            if (!farEnough) continue;
            stops.add(pos);
            if (stops.size() >= max) break;
        }
        return stops;
    }

    /**
     * True if a flier may rest on top of {@code footprint}: a non-air, non-fluid block with a
     * collision shape, and a block above it with no collision shape and no fluid.
     */
    public static boolean perchable(Level level, BlockPos footprint) {
        if (!ChunkEdgeGuard.hasChunk(level, footprint.m_123341_() >> 4, footprint.m_123343_() >> 4)) return false;
        BlockState state = level.m_8055_(footprint);
        if (state.m_60795_() || !state.m_60819_().m_76178_()) return false;
        if (state.m_60812_(level, footprint).m_83281_()) return false;
        // Room to stand there: the block above the perch must be passable.
        BlockPos above = footprint.m_7494_();
        BlockState up = level.m_8055_(above);
        return up.m_60812_(level, above).m_83281_() && up.m_60819_().m_76178_();
    }
}
