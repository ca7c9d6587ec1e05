package com.veltera.overgrownvegetation.entity;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ballistic launch solver for the spore bomb. It searches launch elevations
 * for one that brings the bomb to the target's height after covering the
 * horizontal range.
 *
 * The trajectory model applies, each tick, {@code y=(y−g)·D; x*=D; z*=D}
 * and adds the velocity to the position.
 */
public final class SporeBombAim {

    private SporeBombAim() {}

    /** Elevation search window and step, degrees. */
    private static final int MIN_PITCH = -80;
    private static final int MAX_PITCH = 60;
    private static final int STEP = 2;
    /** Candidate accepted when it lands this close to the target height. */
    private static final double TOLERANCE = 0.75;
    /** Give up on a flight that hasn't covered the horizontal range within this many ticks. */
    private static final int MAX_FLIGHT_TICKS = 200;

    /**
     * The launch velocity for a spore bomb against a target at {@code offset}
     * (aim point − launch point). Picks the lowest angle that lands on target;
     * falls back to the nearest landing.
     */
    public static Vec3 solve(Vec3 offset, double bombSpeed) {
        double h = offset.horizontalDistance();
        // With under half a block of horizontal offset, the unit direction below would divide by a
        // near-zero h, so the search is skipped.
        if (h < 0.5) {
            // Directly under/over the target: fire straight up or down at half speed.
            return new Vec3(0.0, offset.y < 0.0 ? -bombSpeed * 0.5 : bombSpeed * 0.5, 0.0);
        }
        double dxhat = offset.x / h;
        double dzhat = offset.z / h;

        Vec3 best = null;
        double bestErr = Double.MAX_VALUE;
        // 71 elevations from -80° to 60°, tried lowest first, so the first one within tolerance is
        // also the flattest.
        for (int deg = MIN_PITCH; deg <= MAX_PITCH; deg += STEP) {
            double p = Math.toRadians(deg);
            double hv = Math.cos(p) * bombSpeed;        // horizontal muzzle velocity
            Vec3 launch = new Vec3(dxhat * hv, Math.sin(p) * bombSpeed, dzhat * hv);
            Double landY = heightAt(launch, h);
            if (landY == null) {
                continue;
            }
            double err = Math.abs(landY - offset.y);
            if (err < TOLERANCE) {
                return launch;                          // first (lowest) on-target angle
            }
            if (err < bestErr) {
                bestErr = err;
                best = launch;
            }
        }
        // No angle reaches the range: fixed upward arc toward the target.
        if (best == null) {
            // 0.7 on both axes gives a 45° launch at about 0.99 of bombSpeed.
            best = new Vec3(dxhat * bombSpeed * 0.7, bombSpeed * 0.7, dzhat * bombSpeed * 0.7);
        }
        return best;
    }

    /**
     * The bomb's height (relative to the launch point) once it has travelled
     * {@code targetH} horizontally, from a {@code launch} velocity — or
     * {@code null} if it never gets there within {@link #MAX_FLIGHT_TICKS}.
     */
    @Nullable
    static Double heightAt(Vec3 launch, double targetH) {
        double x = launch.x, y = launch.y, z = launch.z;
        double px = 0.0, py = 0.0, pz = 0.0;
        for (int i = 1; i <= MAX_FLIGHT_TICKS; i++) {
            // Gravity 0.05 per tick, drag 0.995 per tick.
            y = (y - 0.05) * 0.995;
            x *= 0.995;
            z *= 0.995;
            px += x;
            py += y;
            pz += z;
            // Height is read on the first tick that reaches or passes the range, so it can be off
            // by up to one tick of travel.
            if (Math.sqrt(px * px + pz * pz) >= targetH) {
                return py;
            }
        }
        return null;
    }
}
