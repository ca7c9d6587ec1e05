/*
 * Holds the mutable tuning values for a stilt walker: heights, leg geometry, gait, speeds, timing
 * budgets and perception ranges, all with their defaults set in field initialisers. `phyllosens()`
 * returns a new instance each time, so changing one caller's copy never affects another.
 * `blocksPerTick` turns a speed setting into distance per tick.
 */
package com.veltera.overgrownvegetation.entity.stilt;

public final class StiltParams {

    public double bodyHalf = 0.75;
    public double minHeight = 2.5;
    public double maxHeight = 6.5;
    public double preferHeight = 5.5;
    public double crouchBelow = 4.5;
    public int maxStep = 5;
    public int maxWaterDepth = 5;

    /**
     * Per-leg arrays are indexed 0 to 3. Legs 0 and 2 have positive `hipLeft` and legs 1 and 3
     * negative, while legs 0 and 1 have positive `hipFwd` and `homeFwd`.
     */
    public double[] hipLeft = { 0.5, -0.5, 0.5, -0.5 };
    public double[] hipFwd = { 0.44, 0.44, -0.44, -0.44 };
    public double hipUp = -0.375;
    public double legReach = 5.8;
    public double ankleUp = 0.5;
    public double minDrop = 0.9;

    public double[] homeLeft = { 1.35, -1.35, 1.35, -1.35 };
    public double[] homeFwd = { 1.9, 1.9, -1.7, -1.7 };
    /**
     * A permutation of the four leg indices.
     */
    public int[] order = { 2, 0, 3, 1 };

    public double speedForest = 0.12;
    public double speedOpen = 0.28;
    public double openClearance = 4.0;

    public int swingMin = 6;
    public int swingMax = 14;
    public double swingLift = 0.9;
    public double stepAt = 0.55;

    public double lead = 22.0;
    public double maxVy = 0.08;
    public double maxTurn = 4.0;
    public double footPush = 0.45;
    public int unreachableTicks = 100;
    public int unreachableTries = 6;
    /**
     * Budgets in nanoseconds: 0.4 ms reserve, a 0.25 ms minimum slice and a 1 ms look slice.
     */
    public long planReserveNanos = 400_000L;
    public long planMinSliceNanos = 250_000L;
    public long lookSliceNanos = 1_000_000L;

    public int disguiseAfter = 60;
    public double disguiseStance = 0.55;
    public double peerStance = 1.25;
    public double sightRange = 128;
    public double noticeRange = 32;
    public double peerRange = 40;
    public int markDelay = 40;
    public int watchEvery = 400;
    public int watchFor = 600;
    public int watchRadius = 16;

    public int peekSamples = 96;
    public int peekRetries = 3;
    public int peekCooldown = 200;
    public int openingRadius = 6;
    public int openingCellsPerTick = 700;

    public double peerStandOff = 4.3;
    public double peerHeight = 2.5;
    public double peerLean = 25;
    public int peerFor = 300;
    public int peerMemory = 600;
    public int headHitCooldown = 200;

    public float headSize = 1.2f;

    public static StiltParams phyllosens() {
        return new StiltParams();
    }

    public static double blocksPerTick(double speed) {
        // Grows with the square of speed: 0.12 gives about 0.031 blocks per tick, and 0.28 gives
        // about 0.169.
        return 2.16 * speed * speed;
    }
}
