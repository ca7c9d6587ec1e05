package com.veltera.overgrownvegetation.base.plan;

/**
 * One bevelled rectangle of a planning shape: half-extents {@code rx}/{@code rz} around
 * {@code (cx, cz)}, with its corners cut where |dx|+|dz| exceeds {@link #cut()}.
 * {@code parent} is the index of another lobe this one belongs to.
 */
public record Lobe(Zone zone, int level, int cx, int cz, int rx, int rz, int parent,
                   boolean box) {

    /** How much corner a box lobe shaves. */
    public static final int BOX_BEVEL = 4;

    /** A lobe without the box bevel. */
    public Lobe(Zone zone, int level, int cx, int cz, int rx, int rz, int parent) {
        this(zone, level, cx, cz, rx, rz, parent, false);
    }

    /** The bevel cut: kept only where |dx|+|dz| stays within this many blocks. */
    public int cut() {
        // Example with rx=10, rz=6: a box lobe gets cut 12, an ordinary lobe gets round(11.36) =
        // 11.
        return box ? rx + rz - BOX_BEVEL : (int) Math.round(0.71 * (rx + rz));
    }

    public boolean contains(int x, int z) {
        int dx = Math.abs(x - cx);
        int dz = Math.abs(z - cz);
        return dx <= rx && dz <= rz && dx + dz <= cut();
    }

    public int x0() {
        return cx - rx;
    }

    public int z0() {
        return cz - rz;
    }

    public int x1() {
        return cx + rx;
    }

    public int z1() {
        return cz + rz;
    }

    /** Whether the lobe is at least as wide along X as along Z. */
    public boolean alongX() {
        return rx >= rz;
    }

    /**
     * Counts cells by scanning the bounding box. A lobe with rx=rz=0 has area 1.
     */
    public int area() {
        int a = 0;
        for (int z = z0(); z <= z1(); z++) {
            for (int x = x0(); x <= x1(); x++) {
                if (contains(x, z)) {
                    a++;
                }
            }
        }
        return a;
    }

    /** The mask's octagon vertices, in order around the outline. */
    public int[][] vertices() {
        // k is the x offset where the bevel meets the z edge, and l is the z offset on the x edge.
        // With rx=10, rz=6, cut 11: k=5, l=1.
        int ex = Math.min(rx, cut());
        int ez = Math.min(rz, cut());
        int k = cut() - ez;
        int l = cut() - ex;
        return new int[][] {
                {cx - k, cz - ez}, {cx + k, cz - ez},
                {cx + ex, cz - l}, {cx + ex, cz + l},
                {cx + k, cz + ez}, {cx - k, cz + ez},
                {cx - ex, cz + l}, {cx - ex, cz - l},
        };
    }

    /**
     * Gap between the two masks: the largest gap along X, Z and both diagonals (diagonal gaps
     * halved, rounding up). A positive gap is returned negated; touching or overlapping masks
     * give 1.
     */
    public int separation(Lobe o) {
        // gap() counts the empty cells between two inclusive ranges. [0,3] and [5,8] give 1,
        // touching ranges give 0, and overlaps give a negative number.
        int gx = gap(x0(), x1(), o.x0(), o.x1());
        int gz = gap(z0(), z1(), o.z0(), o.z1());
        // Projections onto x+z and x−z bound the bevelled edges. One diagonal step moves x+z by 2,
        // hence the halving.
        int gs = gap(cx + cz - cut(), cx + cz + cut(),
                o.cx + o.cz - o.cut(), o.cx + o.cz + o.cut());
        int gd = gap(cx - cz - cut(), cx - cz + cut(),
                o.cx - o.cz - o.cut(), o.cx - o.cz + o.cut());
        // A gap along any one axis proves the convex masks are apart, so the largest gap is taken.
        int gap = Math.max(Math.max(gx, gz), Math.max((gs + 1) / 2, (gd + 1) / 2));
        return gap > 0 ? -gap : 1;
    }

    private static int gap(int a0, int a1, int b0, int b1) {
        return Math.max(b0 - a1, a0 - b1) - 1;
    }
}
