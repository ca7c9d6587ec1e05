package com.veltera.overgrownvegetation.base.plan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fixed-size, immutable block canvas.
 *
 * <p>Storage is palette-indexed: each cell holds a short index into a palette of block-state
 * strings, so repeated states share one palette entry.
 *
 * <p>An empty string in the palette means <em>keep the existing block</em>.
 */
public final class Blueprint {

    /** A cell that keeps whatever block is already there. */
    public static final String KEEP = "";

    /**
     * w, h and d are the sizes along x, y and z. Cells are stored y-major, then z, then x.
     */
    public final int w;
    public final int h;
    public final int d;

    private final List<String> palette;
    private final short[] cells;

    /**
     * Takes the palette and cell array as given. The shown callers always pass freshly built or
     * copied ones, so nothing else writes to them.
     */
    Blueprint(int w, int h, int d, List<String> palette, short[] cells) {
        this.w = w;
        this.h = h;
        this.d = d;
        this.palette = palette;
        this.cells = cells;
    }

    /** The block-state string at a canvas-local position. {@link #KEEP} outside the canvas. */
    public String get(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= w || y >= h || z >= d) {
            return KEEP;
        }
        // Each cell is a palette index. Index 0 is KEEP, because the builder registers it first.
        return palette.get(cells[this.index(x, y, z)]);
    }

    /**
     * Example with w=3, d=2: (1,1,1) maps to (1*2+1)*3+1 = 10.
     */
    private int index(int x, int y, int z) {
        return (y * d + z) * w + x;
    }

    /** The palette; index 0 is {@link #KEEP}. */
    public List<String> palette() {
        return palette;
    }

    /**
     * Rotates the whole canvas {@code quarterTurns} × 90° around Y. Block states are rotated
     * through {@link States#rotate}; a new blueprint is returned unless no turn is needed.
     */
    public Blueprint rotated(int quarterTurns) {
        // floorMod normalises negative and large counts, so -1 becomes 3 and 5 becomes 1.
        int turns = Math.floorMod(quarterTurns, 4);
        if (turns == 0) {
            return this;
        }
        // Odd turn counts swap width and depth. For example, a 5-wide, 3-deep canvas turned once
        // is 3 wide and 5 deep.
        int nw = (turns & 1) == 1 ? this.d : this.w;
        int nd = (turns & 1) == 1 ? this.w : this.d;
        // Palette order is kept, so every cell index stays valid unchanged and only the strings
        // rotate. KEEP has no properties, so it is left as is.
        List<String> pal = new ArrayList<>(palette.size());
        for (String state : palette) {
            pal.add(state.equals(KEEP) ? KEEP : States.rotate(state, turns));
        }
        // w*h*d does not change under rotation, so the cell count is the same.
        short[] rotated = new short[cells.length];
        for (int y = 0; y < h; y++) {
            for (int z = 0; z < this.d; z++) {
                for (int x = 0; x < this.w; x++) {
                    int nx = x;
                    int nz = z;
                    int cw = this.w;
                    int cd = this.d;
                    // Each step maps (x, z) in a cw×cd grid to (cd-1-z, x), then swaps the grid
                    // sizes. With w=5, d=3 and one turn, (0,0) goes to (2,0) and (4,2) goes to
                    // (0,4).
                    for (int t = 0; t < turns; t++) {
                        // One quarter-turn in current-dimension coordinates.
                        int tmp = cd - 1 - nz;
                        nz = nx;
                        nx = tmp;
                        int swap = cw;
                        cw = cd;
                        cd = swap;
                    }
                    // Indexed with the rotated sizes nw and nd, not w and d.
                    rotated[(y * nd + nz) * nw + nx] = cells[this.index(x, y, z)];
                }
            }
        }
        return new Blueprint(nw, h, nd, pal, rotated);
    }

    /** Mutable assembly surface: builders write cells here and {@link #build()} freezes a copy. */
    public static final class Builder {

        public final int w;
        public final int h;
        public final int d;

        private final List<String> palette = new ArrayList<>();
        private final Map<String, Short> index = new HashMap<>();
        private final short[] cells;

        public Builder(int w, int h, int d) {
            this.w = w;
            this.h = h;
            this.d = d;
            // A new short array is all zeros, so every cell starts as index 0.
            this.cells = new short[w * h * d];
            // Must run before any set() so that KEEP takes index 0, which the zeroed cells already
            // point at.
            this.idx(KEEP);
        }

        /**
         * Equal strings share one index. A new string gets the next index, in order of first use.
         */
        private short idx(String state) {
            Short existing = index.get(state);
            if (existing == null) {
                existing = (short) palette.size();
                palette.add(state);
                index.put(state, existing);
            }
            return existing;
        }

        public boolean inside(int x, int y, int z) {
            return x >= 0 && y >= 0 && z >= 0 && x < w && y < h && z < d;
        }

        /** Sets one cell. Positions outside the canvas are silently ignored (cheap clipping). */
        public Builder set(int x, int y, int z, String state) {
            if (inside(x, y, z)) {
                // idx() only runs for in-bounds cells, so clipped writes add no palette entry.
                cells[(y * d + z) * w + x] = idx(state);
            }
            return this;
        }

        public String get(int x, int y, int z) {
            if (!inside(x, y, z)) {
                return KEEP;
            }
            return palette.get(cells[(y * d + z) * w + x]);
        }

        /** Fills an inclusive box. Coordinates may be given in any order. */
        public Builder fill(int x0, int y0, int z0, int x1, int y1, int z1, String state) {
            // Ranges are inclusive and never empty. A box reaching past the canvas is clipped cell
            // by cell in set().
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                        set(x, y, z, state);
                    }
                }
            }
            return this;
        }

        /** Fills only the four side faces of an inclusive box. */
        public Builder ring(int x0, int y0, int z0, int x1, int y1, int z1, String state) {
            // Top and bottom faces are left untouched. Corner columns are written twice with the
            // same state.
            int xa = Math.min(x0, x1);
            int xb = Math.max(x0, x1);
            int za = Math.min(z0, z1);
            int zb = Math.max(z0, z1);
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int x = xa; x <= xb; x++) {
                    set(x, y, za, state);
                    set(x, y, zb, state);
                }
                for (int z = za; z <= zb; z++) {
                    set(xa, y, z, state);
                    set(xb, y, z, state);
                }
            }
            return this;
        }

        /** Fills an inclusive box, but only cells still set to {@link #KEEP}. */
        public Builder fillKeep(int x0, int y0, int z0, int x1, int y1, int z1, String state) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                        if (inside(x, y, z) && get(x, y, z).equals(KEEP)) {
                            set(x, y, z, state);
                        }
                    }
                }
            }
            return this;
        }

        /** Freezes a copy of the canvas; the blueprint shares no mutable state with the builder. */
        public Blueprint build() {
            // Both palette and cells are copied, so later builder edits never reach the returned
            // blueprint.
            return new Blueprint(w, h, d, List.copyOf(palette), cells.clone());
        }
    }
}
