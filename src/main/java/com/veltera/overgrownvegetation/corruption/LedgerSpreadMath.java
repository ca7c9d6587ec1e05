package com.veltera.overgrownvegetation.corruption;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.util.RandomSource;

/**
 * Pure math of the ledger spread.
 */
public final class LedgerSpreadMath {

    public static final long TICKS_PER_DAY = 24000L;

    /** Ticks from {@code now} until {@code due}, never negative. */
    public static long phaseDelay(long now, long due) {
        // With now 30000 and due 24000, this gives 0 rather than -6000.
        return Math.max(0L, due - now);
    }

    /**
     * Chance that a frontier chunk touching {@code contacts} ledger chunks (4 sides only) is marked
     * in one judgement. Counts above the table's last index use the last entry; 0 or less gives 0.
     */
    public static double chanceFor(int contacts, double[] chanceByContacts) {
        if (contacts <= 0 || chanceByContacts.length == 0) {
            return 0.0;
        }
        return chanceByContacts[Math.min(contacts, chanceByContacts.length - 1)];
    }

    /** The judgement period a clock tick falls in: tick / interval, floored. */
    public static long periodOf(long tick, int intervalTicks) {
        return Math.floorDiv(tick, (long) Math.max(1, intervalTicks));
    }

    /**
     * One judgement over the frontier: index i is chosen with {@link #chanceFor} of
     * {@code contacts[i]}, unless {@code excluded} (may be null) marks it. One draw per index that
     * is not excluded, in index order, so the same seed gives the same choice.
     */
    public static int[] roll(int[] contacts, boolean[] excluded, double[] chanceByContacts, RandomSource random) {
        IntArrayList chosen = new IntArrayList();
        for (int i = 0; i < contacts.length; i++) {
            if (excluded != null && excluded[i]) {
                continue;
            }
            double chance = chanceFor(contacts[i], chanceByContacts);
            if (chance > 0.0 && random.nextDouble() < chance) {
                chosen.add(i);
            }
        }
        return chosen.toIntArray();
    }

    /**
     * Ticks added to the climax age: the time the world took from phase 1 to the climax phase.
     * 0 while either is unreached (negative).
     */
    public static long climaxAgeOffset(long phase1Clock, long minPhaseClock) {
        if (phase1Clock < 0L || minPhaseClock < 0L) {
            return 0L;
        }
        return Math.max(0L, minPhaseClock - phase1Clock);
    }

    /**
     * Whether a chunk overgrown at {@code since} is old enough for climax at {@code now}: its age
     * minus the days from phase 1 to the climax phase must reach {@code minAgeTicks} (inclusive).
     */
    public static boolean climaxAgeReached(long since, long now, long minAgeTicks, long phase1Clock, long minPhaseClock) {
        return since >= 0L && now - since >= minAgeTicks + climaxAgeOffset(phase1Clock, minPhaseClock);
    }

    /**
     * Smooth value noise in [0, 1) over block columns, one lattice point every {@code cellSize}
     * blocks. A column is painted when its value is below {@link #noiseThreshold}.
     */
    public static double patch(long seed, int x, int z, double cellSize) {
        double cell = Math.max(1.0, cellSize);
        double fx = x / cell;
        double fz = z / cell;
        int x0 = (int) Math.floor(fx);
        int z0 = (int) Math.floor(fz);
        double tx = smooth(fx - x0);
        double tz = smooth(fz - z0);
        double a = lattice(seed, x0, z0);
        double b = lattice(seed, x0 + 1, z0);
        double c = lattice(seed, x0, z0 + 1);
        double d = lattice(seed, x0 + 1, z0 + 1);
        double top = a + (b - a) * tx;
        double bottom = c + (d - c) * tx;
        return top + (bottom - top) * tz;
    }

    /**
     * The value below which {@code coverage} of all {@link #patch} values lie. The noise is not
     * uniform, so this is the quantile of a fixed sample of it.
     */
    public static double noiseThreshold(double coverage) {
        if (coverage <= 0.0) {
            return 0.0;
        }
        if (coverage >= 1.0) {
            return 1.0;
        }
        double[] sample = Quantiles.SAMPLE;
        return sample[(int) Math.min(sample.length - 1, Math.floor(coverage * sample.length))];
    }

    /** Sorted patch values of 128 x 128 lattice cells, 4 x 4 points each; built once. */
    private static final class Quantiles {
        static final double[] SAMPLE = build();

        private static double[] build() {
            int cells = 128;
            int per = 4;
            double[] out = new double[cells * cells * per * per];
            int i = 0;
            for (int x = 0; x < cells * per; x++) {
                for (int z = 0; z < cells * per; z++) {
                    out[i++] = patch(0x5EEDL, x, z, per);
                }
            }
            java.util.Arrays.sort(out);
            return out;
        }
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lattice(long seed, int x, int z) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    private LedgerSpreadMath() {
    }
}
