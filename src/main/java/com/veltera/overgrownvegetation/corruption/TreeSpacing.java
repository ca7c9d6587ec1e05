package com.veltera.overgrownvegetation.corruption;

/**
 * Deterministic tree spacing. Every cell of the given spacing keeps at most one tree, at a hashed spot
 * kept off the cell edges, and a whole cell may be cleared.
 *
 * <p>Separately, rare circular canopy gaps are placed on a much coarser grid, one possible disc per gap cell.
 */
public final class TreeSpacing {
    /** Size (blocks) of the canopy gap cells. */
    public static final int GAP_GRID = 36;
    /** Gap radius range; the maximum radius is also the inset of a gap centre from its cell edge. */
    public static final double GAP_RADIUS_MIN = 8;
    public static final double GAP_RADIUS_MAX = 11;
    /** Salt distinguishing gap-cell rolls from the same cell's tree rolls. */
    private static final long GAP_SALT = 0x5a1f6c3d9b2e4071L;

    /** True iff (x,z) is the one tree spot of its cell; a cell is cleared entirely with chance {@code density}. */
    public static boolean allowsTree(long seed, int x, int z, int spacing, double density) {
        // Spacing 0 or 1 returns before any division, so floorDiv never sees zero and density
        // clearing is skipped. Every block may hold a tree.
        if (spacing <= 1) return true;
        int cellX = Math.floorDiv(x, spacing);
        int cellZ = Math.floorDiv(z, spacing);
        // Each coordinate is widened to long and scaled before the XORs, because * binds tighter
        // than ^.
        long cellHash = mix(seed ^ cellX * 0x9E3779B97F4A7C15L ^ cellZ * 0xC2B2AE3D27D4EB4FL);
        // Density is the chance that a whole cell is cleared: 0 never clears one and 1 always
        // does.
        if (unit(cellHash) < density) return false; // cleared — no tree here at all
        // Where the survivor stands inside the cell, kept off the very corners.
        int inset = spacing / 4;
        // With spacing 8, inset is 2 and span is 4, so the survivor sits at offset 2–5 of the 0–7
        // cell. Spacing 2 or 3 gives inset 0.
        int span = Math.max(1, spacing - 2 * inset);
        long h = mix(cellHash);
        int surviveX = cellX * spacing + inset + Math.floorMod(h, span);
        h = mix(h);
        int surviveZ = cellZ * spacing + inset + Math.floorMod(h, span);
        return x == surviveX && z == surviveZ;
    }

    /**
     * True iff {@code (x, z)} lies inside the canopy gap of its gap cell, if that cell has one.
     */
    public static boolean inCanopyGap(long seed, int x, int z, double chancePerCell) {
        double[] gap = canopyGap(
                seed, Math.floorDiv(x, GAP_GRID), Math.floorDiv(z, GAP_GRID), chancePerCell);
        if (gap == null) return false;
        double dx = x + 0.5 - gap[0];
        double dz = z + 0.5 - gap[1];
        // Distance is measured from the block centre, and a block exactly on the radius stays
        // outside.
        return dx * dx + dz * dz < gap[2] * gap[2];
    }

    /**
     * The clearing of the given gap cell as {@code {centreX, centreZ, radius}}, or {@code null} when the cell
     * keeps its canopy or {@code chancePerCell} is not positive.
     */
    public static double[] canopyGap(long seed, int gapCellX, int gapCellZ, double chancePerCell) {
        if (chancePerCell <= 0) return null;
        long cellHash = mix(seed ^ GAP_SALT
                ^ gapCellX * 0x9E3779B97F4A7C15L ^ gapCellZ * 0xC2B2AE3D27D4EB4FL);
        if (unit(cellHash) >= chancePerCell) return null;
        // One disc per cell, centred far enough in that it can't reach the neighbouring cell.
        double slack = GAP_GRID - 2 * GAP_RADIUS_MAX;
        long h = mix(cellHash);
        double centreX = gapCellX * (double) GAP_GRID + GAP_RADIUS_MAX + unit(h) * slack;
        h = mix(h);
        double centreZ = gapCellZ * (double) GAP_GRID + GAP_RADIUS_MAX + unit(h) * slack;
        h = mix(h);
        // The radius lies in [8, 11), never above the inset used for the centre.
        double radius = GAP_RADIUS_MIN + unit(h) * (GAP_RADIUS_MAX - GAP_RADIUS_MIN);
        return new double[] {centreX, centreZ, radius};
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static double unit(long h) {
        // The top 53 bits are scaled into [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    private TreeSpacing() {}
}
