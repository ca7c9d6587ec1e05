package com.veltera.overgrownvegetation.corruption;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A root tip: a tapering strand of cells carried from an anchor along a path whose pitch
 * changes from one elevation to another, stamped into the world as corruption blobs.
 */
public final class CorruptionRootTip {

    /** Share of arch seeds that grow a tip. */
    public static final double SHARE = 0.30;

    /** Tip length range, in blocks. */
    public static final int MIN_LENGTH = 4;
    /**
     * 393 rolls MAX_LENGTH - MIN_LENGTH + 1 = 9 possible lengths, 4 to 12.
     */
    public static final int MAX_LENGTH = 12;
    /** Tips at least this long start with radius 2 instead of 1. */
    private static final int THICK_FROM_LENGTH = 9;

    /**
     * Pitch bands in degrees. Ground tips start rising and curl further up; hanging tips start
     * descending and droop further down.
     */
    private static final double GROUND_MIN_ELEVATION = 35.0;
    private static final double GROUND_MAX_ELEVATION = 60.0;
    private static final double GROUND_CURL = 15.0;
    private static final double HANGING_MIN_ELEVATION = -55.0;
    private static final double HANGING_MAX_ELEVATION = -30.0;
    private static final double HANGING_DROOP = 25.0;

    /** Extra distance the path runs past the tip's length. */
    static final double EMBED = 1.5;

    /** Largest share of checked cells that may fail the open test for the path to count as open. */
    private static final double MAX_BLOCKED_SHARE = 0.20;

    private CorruptionRootTip() {}

    public record Cell(int x, int y, int z, int radius, double along) {}

    public record Shape(int length, int baseRadius, double azimuth, double elevation0, double elevation1) {}

    public static Shape rollGround(RandomSource random) {
        double e0 = Mth.m_216263_(random, GROUND_MIN_ELEVATION, GROUND_MAX_ELEVATION);
        // With a start between 35 and 60, the end is 50 to 75, so the 80 cap is not reached by the
        // current bands.
        return roll(random, e0, Math.min(80.0, e0 + GROUND_CURL));
    }

    public static Shape rollHanging(RandomSource random) {
        double e0 = Mth.m_216263_(random, HANGING_MIN_ELEVATION, HANGING_MAX_ELEVATION);
        // With a start between -55 and -30, the end is -80 to -55, so the -80 floor binds only at
        // a start of -55.
        return roll(random, e0, Math.max(-80.0, e0 - HANGING_DROOP));
    }

    private static Shape roll(RandomSource random, double e0, double e1) {
        int length = MIN_LENGTH + random.m_188503_(MAX_LENGTH - MIN_LENGTH + 1);
        // Lengths 9 to 12 start at radius 2.
        int baseRadius = length >= THICK_FROM_LENGTH ? 2 : 1;
        return new Shape(length, baseRadius, random.m_188500_() * Math.PI * 2.0, e0, e1);
    }

    /**
     * The tip's cells, anchor first: quarter-block steps along the path, with the elevation
     * interpolated from {@code elevation0} to {@code elevation1}. Gaps between steps are filled
     * by single-axis moves (y first, then x, then z) so consecutive cells share a face. Each
     * cell's radius tapers with the distance already travelled.
     */
    public static List<Cell> plan(double startX, double startY, double startZ, Shape shape) {
        double reach = shape.length() + EMBED;
        // A quarter-block step moves at most one cell per axis, so the fill loop below never has
        // to bridge more than one cell on any axis.
        double step = 0.25;
        double px = startX, py = startY, pz = startZ;
        List<Cell> cells = new ArrayList<>();
        int lastX = Mth.m_14107_(px), lastY = Mth.m_14107_(py), lastZ = Mth.m_14107_(pz);
        cells.add(new Cell(lastX, lastY, lastZ, shape.baseRadius(), 0));
        // The epsilon makes sure the last step, at exactly reach, runs. Example: length 4 gives
        // reach 5.5, which takes 22 steps.
        for (double along = step; along <= reach + 1.0e-9; along += step) {
            double frac = Math.min(1.0, along / reach);
            double elevation = Math.toRadians(Mth.m_14139_(frac, shape.elevation0(), shape.elevation1()));
            px += Math.cos(elevation) * Math.cos(shape.azimuth()) * step;
            py += Math.sin(elevation) * step;
            pz += Math.cos(elevation) * Math.sin(shape.azimuth()) * step;
            int x = Mth.m_14107_(px), y = Mth.m_14107_(py), z = Mth.m_14107_(pz);
            // The step stayed inside the same cell, so nothing is added.
            if (x == lastX && y == lastY && z == lastZ) continue;
            while (lastX != x || lastY != y || lastZ != z) {
                // Filled cells take the along value of the step that reached them, so a gap of two
                // or three cells tapers as one.
                if (lastY != y) lastY += Integer.signum(y - lastY);
                else if (lastX != x) lastX += Integer.signum(x - lastX);
                else lastZ += Integer.signum(z - lastZ);
                cells.add(cellAt(lastX, lastY, lastZ, along, reach, shape));
            }
        }
        return cells;
    }

    private static Cell cellAt(int x, int y, int z, double along, double reach, Shape shape) {
        // Example: with base radius 2, along/reach of 0.5 gives 2 * 0.5^1.5 ≈ 0.71, which rounds
        // to 1. At 0.75 it gives 0.25, which rounds to 0.
        int radius = (int) Math.round(shape.baseRadius() * Math.pow(Math.max(0.0, 1.0 - along / reach), 1.5));
        return new Cell(x, y, z, radius, along);
    }

    /**
     * Cells within 2 blocks of the anchor are skipped. The path is open when at least one cell
     * is checked and no more than {@link #MAX_BLOCKED_SHARE} of the checked cells fail the
     * predicate.
     */
    public static boolean pathIsOpen(List<Cell> cells, Predicate<BlockPos> open) {
        int far = 0, bad = 0;
        for (Cell cell : cells) {
            if (cell.along() <= 2.0) continue;
            far++;
            if (!open.test(new BlockPos(cell.x(), cell.y(), cell.z()))) bad++;
        }
        // Example: 10 checked cells allow up to 2 blocked. If no cell lies beyond 2 blocks, the
        // path counts as not open.
        return far > 0 && bad <= far * MAX_BLOCKED_SHARE;
    }

    /**
     * Stamps each cell as a {@code CorruptionArch.blob} of the cell's radius. True when any cell
     * changed the world.
     */
    public static boolean place(ServerLevel level, List<Cell> cells, BlockState mass,
                                LongOpenHashSet blobVisited, List<BlockPos> frontier) {
        boolean any = false;
        // Using |= rather than || stamps every cell even after one has changed the world.
        for (Cell cell : cells)
            any |= CorruptionArch.blob(level, cell.x(), cell.y(), cell.z(), cell.radius(), mass, blobVisited, frontier);
        return any;
    }
}
