package com.veltera.overgrownvegetation.entity;

import net.minecraft.util.Mth;

/**
 * Swing state of the 8 blaze rods, simulated as damped springs once per game tick and
 * interpolated with the partial tick when read.
 *
 *   root F/R — a shared pendulum trailing the sway input and kicked by its change;
 *   rod F/R  — per-rod springs with their own frequency and gain, so neighbouring rods
 *              swing out of phase;
 *   rod flare — per-rod spring driven by the vertical input, clamped to a narrower range.
 */
public final class BlazeRodSwing {
    public static final int RODS = 8;
    private static final double DT = 0.05;   // 20Hz game-tick sim; render partialTick interpolates
    /**
     * Slot layout: 0 is root forward, 1 is root right and 2 is twist. Each rod then has forward,
     * right and flare at 3 + 3i, for 27 slots in all.
     */
    private static final int ROOT_F = 0, ROOT_R = 1, TWIST = 2, N = 3 + 3 * RODS;

    private static final double ROOT_HZ = 0.55, ROOT_DAMP = 0.30, ROOT_TRAIL = 40;
    private static final double ROOT_KICK = 260, ROOT_MAX = 18;
    private static final double[] ROD_HZ = {0.95, 1.20, 0.85, 1.10, 1.30, 0.90, 1.15, 1.00};
    private static final double[] ROD_GAIN = {1.00, 0.85, 1.15, 0.95, 1.10, 0.90, 1.05, 1.20};
    private static final double ROD_DAMP = 0.16, ROD_TRAIL = 100, ROD_KICK = 800, ROD_MAX = 40;
    private static final double FLARE_TRAIL = 120, FLARE_KICK = 500, FLARE_MIN = -20, FLARE_MAX = 35;
    /** The yaw input is added straight onto the twist, which then springs back towards zero. */
    private static final double TWIST_LAG = 0.45, TWIST_HZ = 0.60, TWIST_DAMP = 0.20, TWIST_MAX = 40;

    private final float[] pos = new float[N], prev = new float[N];
    private final double[] vel = new double[N];
    private double lastLF, lastLR, lastLU;
    private boolean started;

    /**
     * @param swayF  this tick's forward sway input
     * @param swayR  this tick's sideways sway input
     * @param swayU  this tick's vertical input
     * @param yawV   this tick's yaw input, added onto the twist (ignored on the first tick)
     */
    public void tick(double swayF, double swayR, double swayU, double yawV) {
        if (!started) {
            started = true;
            // Seeding the last inputs from the first sample makes the first deltas zero, so there
            // is no start-up kick.
            lastLF = swayF; lastLR = swayR; lastLU = swayU; yawV = 0;
        }
        // prev holds the last tick's pose for partial-tick interpolation, so it must be copied
        // before any spring moves.
        System.arraycopy(pos, 0, prev, 0, N);
        double dF = swayF - lastLF, dR = swayR - lastLR, dU = swayU - lastLU;
        lastLF = swayF; lastLR = swayR; lastLU = swayU;

        // Each spring trails a target proportional to the input and is kicked by the input's change.
        spring(ROOT_F, -ROOT_TRAIL * swayF, ROOT_HZ, ROOT_DAMP, -ROOT_KICK * dF, -ROOT_MAX, ROOT_MAX);
        spring(ROOT_R, -ROOT_TRAIL * swayR, ROOT_HZ, ROOT_DAMP, -ROOT_KICK * dR, -ROOT_MAX, ROOT_MAX);
        // Yaw moves the twist directly, and the spring below pulls it back with no impulse.
        pos[TWIST] = (float) Mth.clamp(pos[TWIST] + TWIST_LAG * yawV, -TWIST_MAX, TWIST_MAX);
        spring(TWIST, 0.0, TWIST_HZ, TWIST_DAMP, 0.0, -TWIST_MAX, TWIST_MAX);
        for (int i = 0; i < RODS; i++) {
            int o = 3 + 3 * i;
            double g = ROD_GAIN[i];
            spring(o,     -ROD_TRAIL * g * swayF, ROD_HZ[i], ROD_DAMP, -ROD_KICK * g * dF, -ROD_MAX, ROD_MAX);
            spring(o + 1, -ROD_TRAIL * g * swayR, ROD_HZ[i], ROD_DAMP, -ROD_KICK * g * dR, -ROD_MAX, ROD_MAX);
            spring(o + 2, -FLARE_TRAIL * g * swayU, ROD_HZ[i], ROD_DAMP, -FLARE_KICK * g * dU, FLARE_MIN, FLARE_MAX);
        }
    }

    /** Advances one tick with the previous inputs and no yaw input. */
    public void tickUnchanged() { tick(lastLF, lastLR, lastLU, 0); }

    private void spring(int i, double target, double hz, double damp, double impulse,
                        double min, double max) {
        double w = 2 * Math.PI * hz;
        double v0 = vel[i] + impulse;
        // The impulse enters the velocity first, and the position then uses the new velocity. The
        // highest rod rate, 1.30 Hz, gives w·DT of about 0.41.
        double v = v0 + (w * w * (target - pos[i]) - 2 * damp * w * v0) * DT, p = pos[i] + v * DT;
        // Zeroing the velocity at a limit stops the spring from pressing into the clamp.
        if (p < min || p > max) { p = Mth.clamp(p, min, max); v = 0; }
        pos[i] = (float) p; vel[i] = v;
    }

    /**
     * A pt of 0 returns the previous tick and 1 returns the current one.
     */
    private float at(int i, float pt) { return Mth.lerp(pt, prev[i], pos[i]); }

    public float rootForward(float pt) { return at(ROOT_F, pt); }
    public float rootRight(float pt)   { return at(ROOT_R, pt); }
    public float twist(float pt)       { return at(TWIST, pt); }
    /**
     * i must be in 0..RODS-1.
     */
    public float rodForward(int i, float pt) { return at(3 + 3 * i, pt); }
    public float rodRight(int i, float pt)   { return at(4 + 3 * i, pt); }
    public float rodFlare(int i, float pt)   { return at(5 + 3 * i, pt); }
}
