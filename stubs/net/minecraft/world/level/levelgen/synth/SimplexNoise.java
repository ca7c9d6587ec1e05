// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.synth.SimplexNoise (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/** Seeded simplex noise in two and three dimensions (values about -1..1). */
public class SimplexNoise {
    private static final int[][] GRADIENT = {{1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};
    private static final double F2 = 0.5D * (Math.sqrt(3.0D) - 1.0D);
    private static final double G2 = (3.0D - Math.sqrt(3.0D)) / 6.0D;
    private final int[] p = new int[512];
    public final double xo;
    public final double yo;
    public final double zo;

    public SimplexNoise(RandomSource random) {
        this.xo = random.nextDouble() * 256.0D;
        this.yo = random.nextDouble() * 256.0D;
        this.zo = random.nextDouble() * 256.0D;
        for (int i = 0; i < 256; i++) p[i] = i;
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i);
            int t = p[i];
            p[i] = p[j + i];
            p[j + i] = t;
        }
        for (int i = 0; i < 256; i++) p[i + 256] = p[i];
    }

    private int p(int i) { return p[i & 255]; }

    private static double dot(int[] g, double x, double y, double z) { return g[0] * x + g[1] * y + g[2] * z; }

    private double corner(int gi, double x, double y, double z, double base) {
        double t = base - x * x - y * y - z * z;
        if (t < 0.0D) return 0.0D;
        t *= t;
        return t * t * dot(GRADIENT[gi], x, y, z);
    }

    public double getValue(double x, double y) {
        double s = (x + y) * F2;
        int i = (int) Math.floor(x + s), j = (int) Math.floor(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t), y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0, j1 = x0 > y0 ? 0 : 1;
        double x1 = x0 - i1 + G2, y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0D + 2.0D * G2, y2 = y0 - 1.0D + 2.0D * G2;
        int ii = i & 255, jj = j & 255;
        double n0 = corner(p(ii + p(jj)) % 12, x0, y0, 0.0D, 0.5D);
        double n1 = corner(p(ii + i1 + p(jj + j1)) % 12, x1, y1, 0.0D, 0.5D);
        double n2 = corner(p(ii + 1 + p(jj + 1)) % 12, x2, y2, 0.0D, 0.5D);
        return 70.0D * (n0 + n1 + n2);
    }
    public double m_75464_(double x, double y) { return getValue(x, y); }

    public double getValue(double x, double y, double z) {
        double s = (x + y + z) * (1.0D / 3.0D);
        int i = (int) Math.floor(x + s), j = (int) Math.floor(y + s), k = (int) Math.floor(z + s);
        double t = (i + j + k) * (1.0D / 6.0D);
        double x0 = x - (i - t), y0 = y - (j - t), z0 = z - (k - t);
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
            else if (x0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1; }
            else { i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1; }
        } else if (y0 < z0) { i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1; }
        else if (x0 < z0) { i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1; }
        else { i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
        double g = 1.0D / 6.0D;
        double x1 = x0 - i1 + g, y1 = y0 - j1 + g, z1 = z0 - k1 + g;
        double x2 = x0 - i2 + 2 * g, y2 = y0 - j2 + 2 * g, z2 = z0 - k2 + 2 * g;
        double x3 = x0 - 1 + 3 * g, y3 = y0 - 1 + 3 * g, z3 = z0 - 1 + 3 * g;
        int ii = i & 255, jj = j & 255, kk = k & 255;
        double n0 = corner(p(ii + p(jj + p(kk))) % 12, x0, y0, z0, 0.6D);
        double n1 = corner(p(ii + i1 + p(jj + j1 + p(kk + k1))) % 12, x1, y1, z1, 0.6D);
        double n2 = corner(p(ii + i2 + p(jj + j2 + p(kk + k2))) % 12, x2, y2, z2, 0.6D);
        double n3 = corner(p(ii + 1 + p(jj + 1 + p(kk + 1))) % 12, x3, y3, z3, 0.6D);
        return 32.0D * (n0 + n1 + n2 + n3);
    }
    public double m_75467_(double x, double y, double z) { return getValue(x, y, z); }
}
