package com.veltera.overgrownvegetation.entity.leap;

/**
 * Per-mob leap tuning and body geometry. The body geometry is expressed as
 * fractions of the mob's current body scale.
 */
public record LeapSpec(
        // --- landing picker ---
        /** Minimum horizontal jump distance. */
        double minDist,
        /** Maximum horizontal jump distance. */
        double maxDist,
        /** Allowed landing height above the takeoff point (positive). */
        double maxUp,
        /** Allowed landing depth below the takeoff point (positive). */
        double maxDown,
        // --- arc physics ---
        double minLift,
        double maxLift,
        // --- body geometry (multiplied by body scale at check time) ---
        /** Length ahead of the rotation pivot. */
        double bodyFront,
        /** Length behind the rotation pivot. */
        double bodyBack,
        /** Horizontal half-width of the lifted body box. */
        double bodyHalfWidth,
        double gravity,
        // --- mover timings ---
        int crouchTicks,
        int landTicks
) {
}
