package com.veltera.overgrownvegetation.entity.stilt;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Searches a cube around a centre for a way out.
 *
 * <p>A candidate cell is passable and either not open to the sky or see-through.
 * It needs a horizontal neighbour with no collision shape, and the cell one
 * further out in that direction must be open to the sky.  From the candidate,
 * nudged towards that opening, the eye must be visible.  Among the candidates
 * the one nearest the target wins, with a penalty for vertical offset from the
 * centre.</p>
 *
 * <p>The search is incremental: {@code step} visits at most {@code budget}
 * cells per call and resumes where it stopped.</p>
 */
public final class OpeningSearch {
    private final BlockPos center;
    private final int radius;
    /** Optional filter on candidate cells. */
    @Nullable
    private final Predicate<BlockPos> allow;
    private int index;
    @Nullable
    private BlockPos best;
    private Direction bestDir = Direction.NORTH;
    private double bestScore = Double.MAX_VALUE;

    public record Result(@Nullable BlockPos cell, Direction dir) {
    }

    public OpeningSearch(BlockPos center, int radius) {
        this(center, radius, null);
    }

    public OpeningSearch(BlockPos center, int radius, @Nullable Predicate<BlockPos> allow) {
        this.center = center;
        this.radius = radius;
        this.allow = allow;
    }

    /** Counts cells visited, for profiling. */
    public static volatile long cells;

    /**
     * Walks up to {@code budget} cells.  Returns {@code null} while the volume is
     * still being walked; returns the result - whose cell may be null, meaning
     * no opening was found - once it is done.
     */
    @Nullable
    public Result step(ServerLevel level, Vec3 eye, Vec3 target, int budget) {
        // The walk covers a cube of side 2r+1; radius 3 gives span 7 and 343 cells.
        int span = radius * 2 + 1;
        int total = span * span * span;
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Clamped to the total so the index never runs past the cube. A budget of zero or less
        // makes no progress.
        int stop = Math.min(total, index + budget);
        while (index < stop) {
            int i = index;
            // Index order is x fastest, then y, then z. With radius 1, index 5 gives dx 1, dy 0,
            // dz -1.
            int dx = (i % span) - radius;
            int dy = ((i / span) % span) - radius;
            int dz = (i / (span * span)) - radius;
            cell.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
            cells++;
            if ((allow == null || allow.test(cell)) && !StiltSight.blocks(level, cell) && (!skyOpen(level, cell) || StiltSight.seeThrough(level.m_8055_(cell)))) {
                // The neighbour must be free of collision and the cell beyond it open to the sky.
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    probe.m_122178_(cell.m_123341_() + dir.m_122429_(), cell.m_123342_(), cell.m_123343_() + dir.m_122431_());
                    if (StiltSight.blocks(level, probe) || !level.m_8055_(probe).m_60812_(level, probe).m_83281_()) continue;
                    probe.m_122178_(cell.m_123341_() + dir.m_122429_() * 2, cell.m_123342_(), cell.m_123343_() + dir.m_122431_() * 2);
                    if (StiltSight.blocks(level, probe) || !skyOpen(level, probe)) continue;
                    Vec3 centre = Vec3.m_82512_(cell);
                    // Prefer cells near the target and near the centre's height.
                    double score = centre.m_82554_(target) + Math.abs(dy) * 0.5;
                    // The cheap score test comes before the sight check, so a candidate that
                    // cannot win never pays for a ray test.
                    if (score >= bestScore) continue;
                    // The start point is moved 0.45 towards the opening, which keeps it inside the
                    // cell, near the face on that side.
                    if (!StiltSight.canSee(level, centre.m_82520_(dir.m_122429_() * 0.45, 0.0, dir.m_122431_() * 0.45), eye)) continue;
                    bestScore = score;
                    best = cell.m_7949_();
                    bestDir = dir;
                }
            }
            index++;
        }
        // This stays null until every cell has been visited. After that, each call skips the loop
        // and returns the same result again.
        if (index < total) return null;
        return new Result(best, bestDir);
    }

    /**
     * True if no motion-blocking block other than leaves is at or above
     * {@code pos}, according to the heightmap.
     */
    public static boolean skyOpen(ServerLevel level, BlockPos pos) {
        // The heightmap value is the lowest y above the top motion-blocking block, so a cell at
        // that height or higher is open.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_();
    }
}
