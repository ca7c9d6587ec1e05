/*
 * Deterministic jitter for Nether spreading. owner and ownedColumns split block columns among
 * chunks along noisy borders, and patch selects positions so that roughly a limit share of them
 * pass. Both rest on noise, a smoothed value noise built on NetherGround.hash01.
 */
package com.veltera.overgrownvegetation.corruption;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;

import net.minecraft.world.level.ChunkPos;

public final class NetherJitter {

    private static double[] QUANTILES;

    private NetherJitter() {
    }

    public static long owner(long seed, int x, int z, int jitter, int scale) {
        if (jitter <= 0) {
            return ChunkPos.m_45589_(x >> 4, z >> 4);
        }
        // Each axis shifts by a value in [-jitter, jitter] with its own salt. + binds before >>,
        // so x = 31 shifted by 2 gives 33 >> 4, which is chunk 2.
        return ChunkPos.m_45589_(
                x + (int) Math.round(jitter * noise(seed, x, z, scale, 20903)) >> 4,
                z + (int) Math.round(jitter * noise(seed, x, z, scale, 11931)) >> 4);
    }

    public static int[] ownedColumns(long seed, ChunkPos pos, int jitter, int scale) {
        long chunkKey = pos.m_45588_();
        IntArrayList out = new IntArrayList(600);
        // Shifts never exceed reach, so scanning the chunk grown by reach on every side finds
        // every column it owns; reach 15 tests 46 by 46 columns.
        int reach = Math.max(0, Math.min(15, jitter));

        for (int z = pos.m_45605_() - reach; z <= pos.m_45609_() + reach; ++z) {
            for (int x = pos.m_45604_() - reach; x <= pos.m_45608_() + reach; ++x) {
                if (owner(seed, x, z, reach, scale) == chunkKey) {
                    out.add(x);
                    out.add(z);
                }
            }
        }

        return out.toIntArray();
    }

    public static boolean patch(long seed, int x, int y, int z, double limit, int scale, int salt) {
        if (limit <= 0.0) {
            return false;
        }
        if (limit >= 1.0) {
            return true;
        }

        // The sheared coordinates make the noise vary with y, and the hash term adds grain in [-1,
        // 1).
        double mixed = 0.8 * noise(seed, x + y * 7, z - y * 5, scale, salt)
                + 0.2 * (NetherGround.hash01(seed, x, y, z, salt) * 2.0 - 1.0);
        return mixed < quantile(limit);
    }

    // Lazily built sorted sample of the patch value distribution
    private static double quantile(double limit) {
        double[] values = QUANTILES;
        if (values == null) {
            values = new double[20000];
            for (int i = 0; i < values.length; ++i) {
                int x = (i % 200) * 3;
                int z = (i / 200) * 3;
                values[i] = 0.8 * noise(12345L, x, z, 5, 77)
                        + 0.2 * (NetherGround.hash01(12345L, x, 0, z, 77) * 2.0 - 1.0);
            }
            Arrays.sort(values);
            QUANTILES = values;
        }

        // A limit of 0.25 picks index round(0.25 * 19999) = 5000, the value that a quarter of the
        // sample lies below.
        int index = (int) Math.max(0, Math.min(values.length - 1, Math.round(limit * (values.length - 1))));
        return values[index];
    }

    static double noise(long seed, int x, int z, int scale, int salt) {
        double fx = x / (double) scale;
        double fz = z / (double) scale;
        int ix = (int) Math.floor(fx);
        int iz = (int) Math.floor(fz);
        fx -= ix;
        fz -= iz;

        // Smoothstep weights 3t² - 2t³ blend the four corner values bilinearly; scale 8 with x =
        // 12 gives ix 1 and weight 0.5.
        double sx = fx * fx * (3.0 - 2.0 * fx);
        double sz = fz * fz * (3.0 - 2.0 * fz);

        double a = lattice(seed, ix, iz, salt);
        double b = lattice(seed, ix + 1, iz, salt);
        double c = lattice(seed, ix, iz + 1, salt);
        double d = lattice(seed, ix + 1, iz + 1, salt);

        return a + (b - a) * sx + ((c + (d - c) * sx) - (a + (b - a) * sx)) * sz;
    }

    private static double lattice(long seed, int x, int z, int salt) {
        return NetherGround.hash01(seed, x, salt, z, 41) * 2.0 - 1.0;
    }
}
