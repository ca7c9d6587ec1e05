package com.veltera.overgrownvegetation.corruption.cliff;

/**
 * The cliff-corruption tuning table.
 */
public final class CliffTable {

    /**
     * Read by the sweep on every pass. Turning it off stops new decoration but removes nothing
     * already placed.
     */
    public boolean enabled = true;

    public Detect detect = new Detect();
    public Rope rope = new Rope();
    public Sacs sacs = new Sacs();
    public Climb climb = new Climb();
    public Burst burst = new Burst();
    public Sweep sweep = new Sweep();

    /**
     * Holds the field defaults as written above.
     */
    public static final CliffTable DEFAULT = new CliffTable();

    // -----  detection: what terrain counts as a cliff  -----

    public static final class Detect {
        public int cliffDrop = 6;

        public int slopeDrop = 6;
        public int slopeRun = 3;

        public int maxStepOut = 4;
    }

    // -----  ropes  -----

    public static final class Rope {
        /** Anchor grid spacing, in blocks. */
        public int spacing = 5;
        /** Random offset of each anchor from the grid. */
        public int spacingJitter = 1;
        /** Fraction of candidates that become ropes. */
        public double chance = 0.8;
        /** Longest rope, in blocks. */
        public int maxLength = 40;

        /** Sway amplitude. */
        public double sway = 1.7;
        /** Sway phase advanced per step. */
        public double swayPhasePerStep = 0.3;

        public double forkFrom = 0.4;
        public double forkSpread = 0.2;
        public int forkDriftEvery = 4;
        public double shortBranch = 0.82;

        public int crawlMin = 4;
        public int crawlSpread = 4;
        public int tipDangle = 2;

        public double thinFrom = 0.25;
        public double thinSpread = 0.25;

        public double edgeTuftChance = 0.35;

        public int slopeLinkEvery = 4;

        public double floorShare = 0.34;
    }

    // -----  sacs  -----

    public static final class Sacs {
        /** Anchor grid spacing, in blocks. */
        public int spacing = 8;
        /** Fraction of candidates that grow sacs. */
        public double chance = 0.6;
        public double wiggle = 1.3;
        public int clusterEvery = 6;
        public int marginTop = 2;
        public int marginBottom = 1;
    }

    // -----  climb: movement on tangled roots  -----

    /**
     * Multipliers on the climb rise: the rise moves from plain gravity
     * toward the climb value by this factor (see {@link RootClimb#riseFor}).
     */
    public static final class Climb {
        /** Multiplier for plant-side entities. */
        public double plantSide = 1.75;
        /** Multiplier for players. */
        public double player = 0.85;
        /** Multiplier for every other living entity. */
        public double other = 0.85;
    }

    // -----  burst: what a broken sac does to its neighbourhood  -----

    public static final class Burst {
        /** How long the cloud lingers, in ticks. */
        public int durationTicks = 200;
        /** A pulse every this many ticks. */
        public int pulseTicks = 10;
        /** Radius of the exposure area around the sac. */
        public double radius = 4.0;
        /** Exposure added per pulse to each non-plant-side entity in range. */
        public double dosePerPulse = 1.5;
        /** Emission into the shared spore field, as percent of the field's
         *  full dose over the cloud's life, plus a deposit at the source. */
        public double airPercent = 15.0;
        /**
         * Total deposit at the source over the cloud's life, split evenly across the pulses.
         */
        public double deposit = 0.05;
        /**
         * Whether one broken sac also bursts the sacs next to it.
         */
        public boolean chain = false;
    }

    // -----  sweep: how the corruption spreads on its own  -----

    public static final class Sweep {
        /**
         * Values below 1 are treated as 1.
         */
        public int intervalTicks = 40;
        /**
         * 0 or below stops the sweep from decorating. Each wanted chunk gets six attempts.
         */
        public int chunksPerPass = 2;
        /** Chunks away from a player the sweep will reach. */
        public int radiusChunks = 6;

        /** Growth stage at which ropes are added, and at which sacs are added. */
        public int ropeStage = 1;
        /**
         * Stages run from 1 to 2. Sacs need a chunk at or above this stage, and ropes need one at
         * or above ropeStage.
         */
        public int sacStage = 2;
    }
}
