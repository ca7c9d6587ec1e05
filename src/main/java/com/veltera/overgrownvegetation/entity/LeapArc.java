package com.veltera.overgrownvegetation.entity;

/**
 * Arithmetic for the overgrown invaders' leaps, iterated tick by tick like mob physics
 * (0.08 gravity, 0.98 vertical drag, 0.91 horizontal drag, applied after every move).
 */
public final class LeapArc {
    private static final double GRAVITY = 0.08;
    private static final double VERTICAL_DRAG = 0.98;
    private static final double HORIZONTAL_DRAG = 0.91;

    private LeapArc() {}

    /** Furthest horizontal range and highest rise of a leap, as {@code [range, peakY]}. */
    public static double[] reach(double horizontalSpeed, double lift, int maxTicks) {
        double vx = horizontalSpeed;
        double vy = lift;
        double x = 0.0;
        double y = 0.0;
        double peak = 0.0;
        // Moves first, then applies gravity and drag, the same order as mob physics.
        for (int t = 0; t < maxTicks; t++) {
            x += vx;
            y += vy;
            peak = Math.max(peak, y);
            vx *= HORIZONTAL_DRAG;
            vy = (vy - GRAVITY) * VERTICAL_DRAG;
            // Stop once the arc is back down to the launch height.
            if (y <= 0.0 && t > 0) break;
        }
        // Range includes the last step that reached or passed launch height.
        return new double[] {x, peak};
    }

    /**
     * True if a leap at the given speed and lift is at least {@code rise} above the launch
     * floor when it first covers horizontal {@code range}, within {@code maxTicks}.
     */
    public static boolean canReach(double horizontalSpeed, double lift, int maxTicks, double range, double rise) {
        double vx = horizontalSpeed;
        double vy = lift;
        double x = 0.0;
        double y = 0.0;
        for (int t = 0; t < maxTicks; t++) {
            x += vx;
            y += vy;
            // Height is taken at the first whole tick that covers the range, with no
            // interpolation.
            if (x >= range) return y >= rise;
            vx *= HORIZONTAL_DRAG;
            vy = (vy - GRAVITY) * VERTICAL_DRAG;
            // Already falling and more than a block under the target height: give up early.
            if (y < rise - 1.0 && vy < 0.0) return false;
        }
        // The range is never covered within maxTicks.
        return false;
    }
}
