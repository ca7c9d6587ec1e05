/*
 * Checks the cannon's shot solver against its own position and velocity functions. Each solution
 * gives an elevation, an azimuth and a flight time. Flying the shot along the solved direction at
 * the given speed for that many ticks must reach the target. Targets out of reach, or shots with
 * zero speed, must give no solution.
 */
package com.veltera.overgrownvegetation.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The siege cannon's aiming: a solved shot lands on its target. */
class CannonBallisticsTest {

    /**
     * Turns the solution's angles into a unit direction and scales it by the muzzle speed. The
     * shell is then flown for the solved number of ticks under gravity g.
     */
    private static Vec3 landing(Vec3 muzzle, CannonBallistics.Solution s, double speed, double g) {
        Vec3 v = CannonBallistics.direction(s.elevationDeg(), s.azimuthDeg()).scale(speed);
        return CannonBallistics.positionAt(muzzle, v, g, s.flightTicks());
    }

    @Test
    void bothArcsOfASolvedShotLandOnTheTarget() {
        Vec3 muzzle = new Vec3(10, 70, -5);
        Vec3 target = new Vec3(40, 64, 35);
        double speed = 2.0;
        double g = 0.05;
        // The last argument picks the high arc when true and the flat shot when false.
        CannonBallistics.Solution flat = CannonBallistics.solve(muzzle, target, speed, g, false).orElseThrow();
        CannonBallistics.Solution arc = CannonBallistics.solve(muzzle, target, speed, g, true).orElseThrow();
        // The high arc must both aim steeper and fly longer than the flat shot.
        assertTrue(arc.elevationDeg() > flat.elevationDeg() && arc.flightTicks() > flat.flightTicks());
        for (CannonBallistics.Solution s : new CannonBallistics.Solution[] {flat, arc}) {
            // Both shots must land within 1e-6 of the target.
            assertTrue(landing(muzzle, s, speed, g).distanceTo(target) < 1e-6, "lands on target: " + s);
        }
    }

    @Test
    void shotsOutOfReachOrWithoutSpeedHaveNoSolution() {
        Vec3 muzzle = Vec3.ZERO;
        // 500 blocks along the flat ground is far beyond where a speed of 1 can carry the shell.
        assertEquals(Optional.empty(), CannonBallistics.solve(muzzle, new Vec3(500, 0, 0), 1.0, 0.05, false));
        // At speed 1 and gravity 0.05, a shell fired straight up peaks well short of 30 blocks.
        assertEquals(Optional.empty(), CannonBallistics.solve(muzzle, new Vec3(0, 30, 0), 1.0, 0.05, true));
        // With zero speed no direction moves the shell, so even a 5-block target has no solution.
        assertEquals(Optional.empty(), CannonBallistics.solve(muzzle, new Vec3(5, 0, 0), 0.0, 0.05, true));
    }

    @Test
    void straightUpTakesTheFirstTimeTheShellReachesTheHeight() {
        // Straight up, the shell passes height 10 twice, once climbing and once falling.
        CannonBallistics.Solution s = CannonBallistics.solve(Vec3.ZERO, new Vec3(0, 10, 0), 2.0, 0.05, true).orElseThrow();
        assertEquals(90.0, s.elevationDeg(), 1e-9);
        assertEquals(10.0, CannonBallistics.positionAt(Vec3.ZERO, new Vec3(0, 2.0, 0), 0.05, s.flightTicks()).y, 1e-9);
        // A positive vertical speed at the solved time proves the earlier, climbing crossing was
        // chosen.
        assertTrue(CannonBallistics.velocityAt(new Vec3(0, 2.0, 0), 0.05, s.flightTicks()).y > 0, "still climbing");
    }

    @Test
    void straightDownLandsOnTheTargetBelow() {
        // A target straight below is solved as a shot aimed down at -90 degrees.
        CannonBallistics.Solution s = CannonBallistics.solve(Vec3.ZERO, new Vec3(0, -10, 0), 2.0, 0.05, true).orElseThrow();
        assertEquals(-90.0, s.elevationDeg(), 1e-9);
        assertEquals(-10.0, CannonBallistics.positionAt(Vec3.ZERO, new Vec3(0, -2.0, 0), 0.05, s.flightTicks()).y, 1e-9);
    }
}
