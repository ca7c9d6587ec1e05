/*
 * Tests line of sight by walking the straight segment from one point to another cell by cell
 * through the block grid, and stops at the first loaded cell that blocks sight or at the first
 * unloaded one. The cells holding the two end points are never tested. blocks decides for a single
 * cell, and seeThrough lists the blocks that let sight pass.
 */
package com.veltera.overgrownvegetation.entity.stilt;

import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * Whether one point can see another, by stepping a ray through the block grid and testing each cell's
 * block state and collision shape.
 *
 * <p>Every step first asks whether the next cell is loaded; a line that runs into unloaded terrain
 * reports {@code false}.
 */
public final class StiltSight {

    private StiltSight() {}

    public static volatile long steps;

    public static boolean canSee(Level level, Vec3 from, Vec3 to) {
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int ex = Mth.m_14107_(to.f_82479_), ey = Mth.m_14107_(to.f_82480_), ez = Mth.m_14107_(to.f_82481_);
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
        // Each st value is how far the segment parameter t, which runs from 0 at from to 1 at to,
        // moves to cross one whole cell on that axis; with dx 4, stx is 0.25.
        double stx = dx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double sty = dy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double stz = dz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        // Each max value is the t of the first boundary crossed on that axis; from x 2.5 with dx 4
        // gives 0.25 * (3 - 2.5) = 0.125.
        double maxx = dx == 0 ? Double.MAX_VALUE : stx * (sx > 0 ? (x + 1 - from.f_82479_) : (from.f_82479_ - x));
        double maxy = dy == 0 ? Double.MAX_VALUE : sty * (sy > 0 ? (y + 1 - from.f_82480_) : (from.f_82480_ - y));
        double maxz = dz == 0 ? Double.MAX_VALUE : stz * (sz > 0 ? (z + 1 - from.f_82481_) : (from.f_82481_ - z));

        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // The walk steps into the cell whose boundary comes first; a tie between x and another
        // axis goes to the other axis. After 512 cells it gives up and reports the target as
        // visible.
        for (int it = 0; it < 512; it++) {
            if (maxx < maxy && maxx < maxz) {
                // A crossing beyond t = 1 lies past the target, so the segment ends in the current
                // cell and nothing more can block it.
                if (maxx > 1.0) return true;
                x += sx;
                maxx += stx;
            } else if (maxy < maxz) {
                if (maxy > 1.0) return true;
                y += sy;
                maxy += sty;
            } else {
                if (maxz > 1.0) return true;
                z += sz;
                maxz += stz;
            }
            if (x == ex && y == ey && z == ez) return true;
            steps++;
            // Unloaded terrain counts as blocking, so the block is never read there.
            if (!ChunkEdgeGuard.isLoaded(level, cur.m_122178_(x, y, z))) return false;
            if (blocks(level, cur)) return false;
        }
        return true;
    }

    public static boolean blocks(Level level, BlockPos pos) {
        // Air never blocks. The tag on 464 and overgrown leaves always block, even though leaves
        // are not solid.
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        if (state.m_204336_(BlockTags.f_13035_)) return true;
        if (state.m_60734_() instanceof OvergrownLeavesBlock) return true;
        if (seeThrough(state)) return false;
        // Any other block stops sight if its collision shape is not empty or if the second state
        // check holds.
        return !state.m_60812_(level, pos).m_83281_() || state.m_60815_();
    }

    public static boolean seeThrough(BlockState state) {
        return state.m_204336_(Tags.Blocks.GLASS)
            || state.m_204336_(Tags.Blocks.GLASS_PANES)
            || state.m_204336_(BlockTags.f_13039_)
            || state.m_204336_(BlockTags.f_13055_)
            || state.m_60734_() instanceof IronBarsBlock
            || state.m_60713_(Blocks.f_50183_);
    }
}
