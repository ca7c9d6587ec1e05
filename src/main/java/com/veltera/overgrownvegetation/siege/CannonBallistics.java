package com.veltera.overgrownvegetation.siege;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Cannon aiming math: turns a world-space impact point into (azimuth, elevation) angles and the projectile's flight ticks, including gravity.
 *
 * <p><b>Coordinate frame</b> (world): yaw 0 faces -Z; yaw 90 faces +X. Elevation 0 aims at the horizon and +90 straight up.
 */
public final class CannonBallistics {

    /**
     * Body-local Z offset of the aim point on the boss, passed to {@link TitanicaKinematics#bodyPoint}.
     */
    public static final double AIM_Z_UNITS = -8;
    /**
     * Maximum fixed-point iterations for {@link #lead}.
     */
    private static final int LEAD_ITERATIONS = 8;

    /**
     * A firing solution: barrel angles, flight time in ticks, and the target point.
     */
    public record Solution(double elevationDeg, double azimuthDeg, double flightTicks, Vec3 target) {
    }

    /**
     * Unit direction for an (elevation, azimuth) angle pair. Pure trig, no gravity.
     */
    public static Vec3 direction(double elevationDeg, double azimuthDeg) {
        double elev = Math.toRadians(elevationDeg);
        double az = Math.toRadians(azimuthDeg);
        double horizontal = Math.cos(elev);
        // Azimuth 0 gives (0, sin e, -cos e), which faces -Z. Azimuth 90 gives (cos e, sin e, 0),
        // which faces +X.
        return new Vec3(Math.sin(az) * horizontal, Math.sin(elev), -Math.cos(az) * horizontal);
    }

    /**
     * The azimuth of the horizontal vector {@code (dx, dz)}, normalized to {@code [0, 360)}.
     */
    public static double azimuthOf(double dx, double dz) {
        // Passing dx and -dz to atan2 matches direction(). (0, -1) gives 0 and (1, 0) gives 90.
        return normalizeAzimuth(Math.toDegrees(Math.atan2(dx, -dz)));
    }

    /**
     * The straight elevation from horizontal-distance {@code sqrt(dx²+dz²)} and vertical {@code dy}.
     */
    public static double elevationOf(Vec3 delta) {
        double horiz = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        return Math.toDegrees(Math.atan2(delta.y, horiz));
    }

    /**
     * Wraps azimuth to {@code [0, 360)} (handles negatives).
     */
    public static double normalizeAzimuth(double azimuthDeg) {
        // Java's % keeps the dividend's sign, so -90 % 360 is -90, which is lifted to 270.
        double a = azimuthDeg % 360.0;
        return a < 0 ? a + 360.0 : a;
    }

    /**
     * Shortest signed angular distance from {@code from} to {@code to}, in {@code [-180, 180)}.
     */
    public static double azimuthDelta(double from, double to) {
        return Mth.wrapDegrees(to - from);
    }

    /**
     * Closed-form position of a projectile at {@code tick} ticks after launch from {@code origin} with velocity {@code v} (blocks/tick) under gravity {@code g} (blocks/tick²).
     */
    public static Vec3 positionAt(Vec3 origin, Vec3 v, double g, double tick) {
        return new Vec3(origin.x + v.x * tick, origin.y + v.y * tick - 0.5 * g * tick * tick, origin.z + v.z * tick);
    }

    /**
     * Velocity at {@code tick} ticks after launch.
     */
    public static Vec3 velocityAt(Vec3 v, double g, double tick) {
        return new Vec3(v.x, v.y - g * tick, v.z);
    }

    /**
     * Muzzle speed for a charge level: the configured muzzle velocity scaled by {@code sqrt(charge / maxCharge)}, with the charge clamped to {@code [1, maxCharge]}.
     */
    public static double speedForCharge(int charge) {
        double max = OvergrownVegetationConfig.COMMON.cannonMuzzleVelocity.get();
        int n = Math.max(1, OvergrownVegetationConfig.COMMON.cannonMaxCharge.get());
        // The max of 1 keeps the divisor nonzero. With a max charge of 4, charge 1 fires at half
        // the configured speed.
        return max * Math.sqrt((double) Mth.clamp(charge, 1, n) / n);
    }

    /**
     * Projectile gravity in blocks/tick², from config.
     */
    public static double gravity() {
        return OvergrownVegetationConfig.COMMON.cannonGravity.get();
    }

    /**
     * Solves the firing angles that put the shell on {@code target}.
     *
     * @param muzzle       muzzle world position
     * @param target       desired impact point
     * @param muzzleSpeed  muzzle velocity magnitude, blocks/tick
     * @param g            gravity, blocks/tick²
     * @param preferArcing {@code true} for the high (lobbing) arc, {@code false} for the flat (direct) arc
     * @return the solution, or empty if the muzzle speed is zero, the target coincides with the muzzle, or it is out of reach
     */
    public static Optional<Solution> solve(Vec3 muzzle, Vec3 target, double muzzleSpeed, double g, boolean preferArcing) {
        double dx = target.x - muzzle.x;
        double dz = target.z - muzzle.z;
        double dy = target.y - muzzle.y;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double azimuth = azimuthOf(dx, dz);
        // This runs before either branch divides by the speed.
        if (muzzleSpeed <= 1e-6) return Optional.empty();
        if (g <= 1e-9) {
            // Weightless limit: straight line.
            double dist = Math.sqrt(horiz * horiz + dy * dy);
            if (dist < 1e-6) return Optional.empty();
            return Optional.of(new Solution(Math.toDegrees(Math.atan2(dy, horiz)), azimuth, dist / muzzleSpeed, target));
        }
        // This guard keeps the g * horiz divisor below nonzero.
        if (horiz < 1e-6) {
            // Straight up/down: no horizontal range, the vertical quadratic is the whole answer.
            if (dy > 0 && muzzleSpeed * muzzleSpeed < 2 * g * dy) return Optional.empty(); // can't climb that high
            double elevation = dy >= 0 ? 90.0 : -90.0;
            // The climbing case takes the smaller root, the first time the shell reaches dy.
            double tv = dy >= 0
                    ? (muzzleSpeed - Math.sqrt(muzzleSpeed * muzzleSpeed - 2 * g * dy)) / g
                    : (Math.sqrt(muzzleSpeed * muzzleSpeed - 2 * g * dy) - muzzleSpeed) / g;
            return Optional.of(new Solution(elevation, azimuth, tv, target));
        }
        double v2 = muzzleSpeed * muzzleSpeed;
        // The standard discriminant v⁴ − g(g·x² + 2·dy·v²) is used. With v = 1, g = 0.05, x = 10
        // and dy = 0 it is 0.75, giving 15° flat or 75° arcing.
        double disc = v2 * v2 - g * (g * horiz * horiz + 2 * dy * v2);
        if (disc < 0) return Optional.empty();
        double root = Math.sqrt(disc);
        double angle = Math.atan(preferArcing
                ? (v2 + root) / (g * horiz)
                : (v2 - root) / (g * horiz));
        // The angle lies inside (−90°, 90°) and horiz is positive, so the horizontal speed is
        // never zero.
        double flightTicks = horiz / (muzzleSpeed * Math.cos(angle));
        return Optional.of(new Solution(Math.toDegrees(angle), azimuth, flightTicks, target));
    }

    /**
     * Leads a moving boss: re-solves against the boss's aim point at {@code nowTicks} plus the previous flight time until the flight time settles (or {@link #LEAD_ITERATIONS} is reached).
     *
     * @return the last solution, or empty if any iteration finds the target out of reach
     */
    public static Optional<Solution> lead(Vec3 muzzle, SiegeBossMotion motion, double nowTicks, double aimYBlocks,
                                          double muzzleSpeed, double g, boolean preferArcing) {
        double flight = 0;
        Optional<Solution> sol = Optional.empty();
        for (int i = 0; i < LEAD_ITERATIONS; i++) {
            // The first pass aims at the boss's current position; later passes aim where it will
            // be on arrival.
            double t = nowTicks + flight;
            sol = solve(muzzle,
                    TitanicaKinematics.bodyPoint(motion.positionAt(t), motion.yawAt(t), motion.pitchAt(t), aimYBlocks, AIM_Z_UNITS),
                    muzzleSpeed, g, preferArcing);
            // One unreachable intermediate aim point discards the whole lead, even if earlier
            // passes succeeded.
            if (sol.isEmpty()) return Optional.empty();
            double ticks = sol.get().flightTicks();
            // The loop settles when the flight time changes by under 0.05 ticks. Otherwise the
            // eighth solution is returned unsettled.
            if (Math.abs(ticks - flight) < 0.05) break;
            flight = ticks;
        }
        return sol;
    }

    private CannonBallistics() {
    }
}
