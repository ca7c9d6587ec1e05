package com.veltera.overgrownvegetation.entity.flyer;

/**
 * V-formation flocking: followers sit in two diagonal ranks behind and slightly above a
 * leader, steering toward a lookahead point ahead of their slot and adjusting speed by the
 * along-track error.
 */
public final class VFormation {

    /** Lateral spacing between ranks, blocks. */
    public static final double LATERAL = 4.5;

    /** Longitudinal stagger per ring, blocks, behind the leader. */
    public static final double BACK = 2.5;

    /** Vertical offset per ring, blocks. */
    public static final double UP = 0.3;

    /** Distance ahead of the slot at which followers aim, along-track. */
    public static final double LOOKAHEAD = 12.0;

    /** Speed gain per block of signed along-track error. */
    public static final double SPEED_GAIN = 0.05;
    /**
     * The clamp is asymmetric: a follower speeds up by at most 0.3 but slows by at most 0.2. An
     * along of +10 gives 0.5, clamped to 0.3.
     */
    public static final double SPEED_DOWN = 0.2;
    public static final double SPEED_UP = 0.3;
    /** Beyond this distance from the slot the follower beelines to it at cruise speed. */
    public static final double CATCH_UP = 30.0;

    private VFormation() {}

    /**
     * Slot geometry for 0-based {@code index}: ring {@code (index + 1) / 2}, odd indices on one
     * side and even on the other. Writes back offset, lateral offset and vertical offset.
     */
    public static void slot(int index, double[] out) {
        // Index 0 or any negative index is the leader's own position, with all offsets zero.
        if (index <= 0) {
            out[0] = 0.0;
            out[1] = 0.0;
            out[2] = 0.0;
            return;
        }
        // Indices 1 and 2 share ring 1 and indices 3 and 4 share ring 2. Index 3 gives 5.0 back,
        // 9.0 lateral and 0.6 up.
        int ring = (index + 1) / 2;
        double side = (index & 1) == 1 ? 1.0 : -1.0;
        out[0] = BACK * ring;
        out[1] = LATERAL * ring * side;
        out[2] = UP * ring;
    }

    /**
     * Fills cmd with the follower's slot and steering. slotBuf must hold at least 3 values and is
     * overwritten. Distances are horizontal only.
     */
    public static void follow(double lx, double ly, double lz, double leaderYawDeg,
                              double leaderSpeed, double leaderTurnRate,
                              int index, double selfX, double selfZ, double cruiseSpeed,
                              double[] slotBuf, Command cmd) {
        slot(index, slotBuf);
        double rad = Math.toRadians(leaderYawDeg);
        double fx = -Math.sin(rad), fz = Math.cos(rad);   // leader forward
        double rx = Math.cos(rad), rz = Math.sin(rad);    // leader right
        // At yaw 0 the forward vector is (0, 1) and the right vector is (1, 0). So index 1 sits at
        // lx + 4.5, lz - 2.5.
        double wx = lx - fx * slotBuf[0] + rx * slotBuf[1];
        double wz = lz - fz * slotBuf[0] + rz * slotBuf[1];

        cmd.slotX = wx;
        cmd.slotZ = wz;
        cmd.y = ly + slotBuf[2];

        double errX = wx - selfX;
        double errZ = wz - selfZ;
        cmd.dist = Math.sqrt(errX * errX + errZ * errZ);
        cmd.along = errX * fx + errZ * fz;   // signed: behind the slot (+), ahead of it (-)

        if (cmd.dist > CATCH_UP) {
            // Too far to steer a formation: beeline the slot at cruise, heading set directly.
            cmd.heading = FlightBody.yawOf(errX, errZ);
            cmd.speed = cruiseSpeed;
            return;
        }
        // Aim at a point LOOKAHEAD blocks ahead of the slot along the leader's heading.
        double aimX = wx + fx * LOOKAHEAD - selfX;
        double aimZ = wz + fz * LOOKAHEAD - selfZ;
        cmd.heading = FlightBody.yawOf(aimX, aimZ);
        // When the leader turns, a slot sweeps an arc proportional to its lateral offset, so one
        // wing speeds up and the other slows. For example, 10° per tick at offset 9 adds about
        // 1.57.
        double feedForward = leaderSpeed + Math.toRadians(leaderTurnRate) * slotBuf[1];
        cmd.speed = feedForward + FlightBody.clamp(cmd.along * SPEED_GAIN, -SPEED_DOWN, SPEED_UP);
    }

    /**
     * This is mutable and meant for reuse, and both paths of follow overwrite every field.
     */
    public static final class Command {
        /** Heading to steer (degrees, Minecraft yaw convention). */
        public double heading;
        /** Speed to command. */
        public double speed;
        public double y;     // target altitude
        public double slotX, slotZ;
        public double dist;
        public double along; // + = behind slot, - = ahead
    }
}
