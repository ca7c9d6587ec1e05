package com.veltera.overgrownvegetation.base.plan;

/** One reserved plot of the base; an axis-aligned box, inclusive of both ends. */
public record Plot(
        BuildingKind kind,
        Zone zone,
        int band,
        /** Reserved footprint bounds. */
        int x0, int z0, int x1, int z1,
        /** Horizontal direction the main entrance opens toward. */
        Facing facing,
        /** Per-plot build seed. */
        long seed) {

    /**
     * Bounds are inclusive, so x0=2, x1=6 gives 5.
     */
    public int sizeX() {
        return x1 - x0 + 1;
    }

    public int sizeZ() {
        return z1 - z0 + 1;
    }

    /** The plot's size across the facing direction. */
    public int width() {
        // When the entrance faces north or south, the width across it runs along x.
        return facing.dx == 0 ? sizeX() : sizeZ();
    }

    public int depth() {
        return facing.dx == 0 ? sizeZ() : sizeX();
    }

    public boolean contains(int x, int z) {
        return x >= x0 && x <= x1 && z >= z0 && z <= z1;
    }

    /** Whether this plot, grown by {@code gap} on every side, overlaps the other plot. */
    public boolean overlaps(Plot other, int gap) {
        // gap is the number of empty cells that must separate the plots. With x1=5 and gap 1,
        // another plot starting at x=7 passes, while one at x=6 counts as overlapping.
        return x0 - gap <= other.x1 && other.x0 <= x1 + gap
                && z0 - gap <= other.z1 && other.z0 <= z1 + gap;
    }

    /** Chebyshev distance from a point to the plot's box. */
    public int distance(int x, int z) {
        // 0 for points inside or on the box.
        int dx = Math.max(0, Math.max(x0 - x, x - x1));
        int dz = Math.max(0, Math.max(z0 - z, z - z1));
        return Math.max(dx, dz);
    }
}
