/*
 * Marches a ray from a point toward the sun in half-block steps, counting blocks with a non-empty
 * shape that are not m_60815_ as leaf layers, so callers can tell open sky, leaf shade and full
 * blockage apart. traceSun leaves side results in static fields, namely a weighted crown count and
 * the rise to the first leaf. leafLayersOnSunPath and the canopy allowances read these right after
 * it, so they describe only the latest trace. The ground finders give start heights, and the
 * section checks let the march skip all-air sections.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SunTrace {

    /**
     * Caps travel at 360 blocks.
     */
    private static final int TRACE_STEPS = 720;

    /**
     * Leaf hits more than 1.5 blocks of ray travel apart belong to separate crowns.
     */
    static final double CROWN_GAP = 1.5;

    static final int CROWN_DEPTH = 3;

    /**
     * Reset at the start of every traceSun, even when it returns early.
     */
    static int lastCrowns;

    static double lastFirstLeafRise = Double.NaN;

    /**
     * Hit count of the crown still open and the step of its latest hit.
     */
    private static int crownRun;
    private static int crownLastStep;

    /**
     * Returns -1 under sun y 0.02, -1-layers when an m_60815_ block stops the ray (two leaves then
     * such a block give -3), else the leaf count, capped at 64.
     */
    static int traceSun(ClientLevel level, double x, double y, double z, Vec3 sun) {
        lastFirstLeafRise = Double.NaN;
        lastCrowns = 0;
        crownRun = 0;
        crownLastStep = Integer.MIN_VALUE;
        if (sun.f_82480_ < 0.02) {
            return -1;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Caches of the last block, column and section, so repeated half-steps and repeated
        // heightmap or section lookups are skipped.
        long lastPos = Long.MIN_VALUE;
        long lastCell = Long.MIN_VALUE;
        int surfY = 0;
        long lastSec = Long.MIN_VALUE;
        boolean airSec = false;
        int layers = 0;
        double startY = y;
        int topY = level.m_151558_();

        for (int s = 0; s < TRACE_STEPS; s++) {
            x += sun.f_82479_ * 0.5;
            y += sun.f_82480_ * 0.5;
            z += sun.f_82481_ * 0.5;
            int bx = Mth.m_14107_(x);
            int by = Mth.m_14107_(y);
            int bz = Mth.m_14107_(z);
            if (by >= topY) {
                closeCrown();
                return layers;
            }
            long cell = (long) bx << 32 | (long) bz & 0xFFFF_FFFFL;
            if (cell != lastCell) {
                lastCell = cell;
                surfY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, bx, bz);
            }
            // Above the column's WORLD_SURFACE height nothing can be hit; once the ray has also
            // risen 30 blocks it counts as open sky.
            if (by >= surfY) {
                if (y - startY >= 30.0) {
                    closeCrown();
                    return layers;
                }
                continue;
            }
            long packed = BlockPos.m_121882_(bx, by, bz);
            if (packed == lastPos) {
                continue;
            }
            lastPos = packed;
            long sec = SectionPos.m_123209_(bx >> 4, by >> 4, bz >> 4);
            if (sec != lastSec) {
                lastSec = sec;
                airSec = sectionIsAir(level, bx, by, bz);
            }
            if (airSec) {
                continue;
            }
            pos.m_122178_(bx, by, bz);
            BlockState st = level.m_8055_(pos);
            if (st.m_60795_() || st.m_60812_(level, pos).m_83281_()) {
                continue;
            }
            if (st.m_60815_()) {
                closeCrown();
                return -1 - layers;
            }
            if (layers == 0) {
                lastFirstLeafRise = y - startY;
            }
            layers = Math.min(layers + 1, 64);
            countCrown(s);
        }
        closeCrown();
        return layers;
    }

    private static void countCrown(int step) {
        // More than three steps since the last hit (times 0.5 exceeds 1.5) closes the open crown.
        if (crownRun > 0 && (step - crownLastStep) * 0.5 > CROWN_GAP) {
            closeCrown();
        }
        crownRun++;
        crownLastStep = step;
    }

    private static void closeCrown() {
        if (crownRun > 0) {
            lastCrowns += crownWeight(crownRun);
            crownRun = 0;
        }
    }

    /**
     * Rounds run/3 up: 1 to 3 hits weigh 1, and 7 hits weigh (7+2)/3 = 3.
     */
    static int crownWeight(int run) {
        return (run + CROWN_DEPTH - 1) / CROWN_DEPTH;
    }

    static int highCanopyAllowance() {
        double rise = lastFirstLeafRise;
        // Allowance starts at a 32-block first-leaf rise, plus one per 14 blocks, capped at 6;
        // e.g. rise 60 gives 2.
        if (Double.isNaN(rise) || rise < 32.0) {
            return 0;
        }
        return (int) Math.min(6L, Math.round((rise - 32.0) / 14.0));
    }

    static int highCanopyShaftAllowance() {
        double rise = lastFirstLeafRise;
        // From 48 blocks: 1 plus one per 20, capped at 4; e.g. rise 68 gives 2.
        if (Double.isNaN(rise) || rise < 48.0) {
            return 0;
        }
        return (int) Math.min(4L, 1 + Math.round((rise - 48.0) / 20.0));
    }

    static float groundAt(ClientLevel level, int x, int z, int y) {
        // Scans at most 64 blocks down from the lower of just under the surface and y+40; fluid
        // returns NaN.
        int startY = Math.min(level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1, y + 40);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, startY, z);
        for (int cy = startY; cy > startY - 64; cy--) {
            pos.m_142448_(cy);
            BlockState st = level.m_8055_(pos);
            if (!st.m_60819_().m_76178_()) {
                return Float.NaN;
            }
            if (st.m_60795_() || !st.m_60815_()) {
                continue;
            }
            VoxelShape shape = st.m_60812_(level, pos);
            if (shape.m_83281_()) {
                continue;
            }
            // The block y plus the shape's m_83297_ value on Y.
            return cy + (float) shape.m_83297_(Direction.Axis.Y);
        }
        return Float.NaN;
    }

    static float findGround(ClientLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y + 3, z);
        boolean air = false;
        // Needs an empty-shaped block right above an m_60815_ block; a partial block between them
        // resets air, so that top is skipped.
        for (int cy = y + 3; cy >= y - 12; cy--) {
            pos.m_142448_(cy);
            BlockState st = level.m_8055_(pos);
            VoxelShape shape = st.m_60812_(level, pos);
            if (shape.m_83281_()) {
                air = true;
                continue;
            }
            if (air && st.m_60815_()) {
                return cy + (float) shape.m_83297_(Direction.Axis.Y);
            }
            air = false;
        }
        return Float.NaN;
    }

    static int leafLayersOnSunPath(ClientLevel level, int x, float groundTop, int z, Vec3 dir, int max) {
        // E.g. max 2, five hits and first leaf 60 up: the allowance is 2, 5 > 4, so -1.
        if (dir.f_82480_ < 0.05) {
            return -1;
        }
        // Starts 0.05 above the ground top at the column centre, so the ground block itself is not
        // hit.
        int seen = traceSun(level, x + 0.5, groundTop + 0.05, z + 0.5, dir);
        if (seen <= 0) {
            return seen < 0 ? -1 : 0;
        }
        int blockers = lastCrowns;
        if (blockers <= max) {
            // At least 1 once any leaf was crossed.
            return Math.max(1, blockers);
        }
        int allow = highCanopyAllowance();
        if (seen <= max + allow) {

            return Math.max(1, seen - allow);
        }

        return -1;
    }

    static boolean isLeafLike(ClientLevel level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        // traceSun's leaf test plus an empty-fluid check.
        return !st.m_60795_() && !st.m_60815_() && st.m_60819_().m_76178_()
                && !st.m_60812_(level, pos).m_83281_();
    }

    public static boolean sectionIsAir(ClientLevel level, int x, int y, int z) {
        int sy = level.m_151564_(y);
        // Section indices outside the level count as air, with no chunk lookup.
        if (sy < 0 || sy >= level.m_151559_()) {
            return true;
        }
        return level.m_6325_(x >> 4, z >> 4).m_183278_(sy).m_188008_();
    }

    static boolean boxIsAir(ClientLevel level, int ax, int ay, int az, int bx, int by, int bz) {
        // The a-coordinates must not exceed the b-coordinates, or the loops skip and the box reads
        // as air.
        for (int scx = ax >> 4; scx <= bx >> 4; scx++) {
            for (int scz = az >> 4; scz <= bz >> 4; scz++) {
                for (int scy = ay >> 4; scy <= by >> 4; scy++) {
                    if (!sectionIsAir(level, scx << 4, scy << 4, scz << 4)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private SunTrace() {
    }
}
