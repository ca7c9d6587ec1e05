package com.veltera.overgrownvegetation.entity.flyer;

/** Pure math, no Minecraft types: a loose formation's slot layout and follow steering. Slots spiral
 *  out from the leader at the golden angle and wander slowly; each follower aims a little ahead of
 *  its own slot and trims its speed to close the gap along the leader's heading. */
public final class LooseFormation {
    private LooseFormation() {}

    /** Base ring radius (blocks) + how fast the formation widens with slot index. */
    public static final double RING_BASE = 2.5, RING_STEP = 2.2;
    /** How far behind the leader slots are shifted. */
    public static final double BACK_BIAS = 1.5;
    /** Altitude stagger (blocks). */
    public static final double UP_SPREAD = 0.8;
    /** Per-bird slot wander (blocks) and period (game ticks). */
    public static final double WANDER = 1.0, WANDER_PERIOD = 160.0;
    /** How far ahead of its slot (blocks, along the leader's heading) a follower aims. */
    public static final double LOOKAHEAD = 6.0;

    /** Speed trim per block of gap along the leader's heading. */
    public static final double SPEED_GAIN = 0.04;
    /** Caps on the speed trim: slowing down and speeding up. */
    public static final double SPEED_DOWN = 0.12, SPEED_UP = 0.20;
    /** Beyond this distance from its slot a follower flies straight at it at catch-up speed. */
    public static final double CATCH_UP = 20.0;

    // Golden angle: successive slots spiral outward without lining up.
    private static final double GOLDEN = Math.toRadians(137.507764);

    /**
     * The offset of slot {@code index} from the leader as (back, right, up), written into
     * {@code out[0..2]}. {@code phase} varies the wander per bird and {@code time} drives it.
     * Slot 0 is the leader itself.
     */
    public static void slot(int index, double phase, double time, double[] out) {
        // An index of 0 or below maps to the leader's own position.
        if (index <= 0) { out[0] = out[1] = out[2] = 0.0; return; } // the leader's own slot
        double a = index * GOLDEN;
        // Radius grows with the square root of the index, so the spiral fills evenly. Example:
        // slot 4 sits at r = 2.5 + 2.2 × 2 = 6.9, angle 550°, which is 190°.
        double r = RING_BASE + RING_STEP * Math.sqrt(index);
        // One full wander cycle takes WANDER_PERIOD ticks. The 0.71 and 0.53 factors keep the
        // three axes from repeating together.
        double slow = 2.0 * Math.PI * time / WANDER_PERIOD;
        // Positive back means behind the leader; BACK_BIAS shifts the whole spiral rearward.
        out[0] = BACK_BIAS + r * Math.cos(a) + WANDER * Math.sin(slow + phase);
        out[1] = r * Math.sin(a) + WANDER * Math.sin(slow * 0.71 + phase * 1.7);
        // index % 3 − 1 cycles slots through heights −1, 0 and +1 times UP_SPREAD. The wander adds
        // up to ±0.4 blocks.
        out[2] = UP_SPREAD * ((index % 3) - 1 + 0.5 * Math.sin(slow * 0.53 + phase * 2.3));
    }

    /**
     * Steers one follower toward its slot. {@code offset} is the slot's (back, right, up) offset from
     * {@link #slot}; the leader's yaw is in degrees and its turn rate in degrees per tick. Fills
     * {@code command} with the slot position, target height, distance, gap along the leader's heading,
     * heading and speed.
     */
    public static void follow(double leaderX, double leaderY, double leaderZ, double leaderYaw,
                              double leaderSpeed, double leaderTurn, double[] offset,
                              double selfX, double selfZ, double speed, VFormation.Command command) {
        double yaw = Math.toRadians(leaderYaw);
        double fwdX = -Math.sin(yaw);
        double fwdZ = Math.cos(yaw);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        // Back is subtracted along forward. At yaw 0, forward is +Z and right is +X.
        double slotX = leaderX - fwdX * offset[0] + rightX * offset[1];
        double slotZ = leaderZ - fwdZ * offset[0] + rightZ * offset[1];
        command.slotX = slotX;
        command.slotZ = slotZ;
        command.y = leaderY + offset[2];
        double dx = slotX - selfX;
        double dz = slotZ - selfZ;
        command.dist = Math.sqrt(dx * dx + dz * dz);
        // Positive along means the slot is ahead of the follower.
        command.along = dx * fwdX + dz * fwdZ; // + = the slot is ahead of the follower
        // Past CATCH_UP the follower uses its own speed with no trim.
        if (command.dist > CATCH_UP) {
            // Far behind: fly straight at the slot.
            command.heading = FlightBody.yawOf(dx, dz);
            command.speed = speed;
            return;
        }
        // Aim a little ahead of the slot so the follower shares the leader's heading; outer slots
        // speed up or slow down with the leader's turn.
        command.heading = FlightBody.yawOf(slotX + fwdX * LOOKAHEAD - selfX, slotZ + fwdZ * LOOKAHEAD - selfZ);
        // The turn in radians per tick times the lateral offset gives the extra speed an outer
        // slot needs through a turn. Example: 3° per tick at 5 blocks right adds about 0.26. The
        // along trim is held within −SPEED_DOWN and +SPEED_UP.
        command.speed = leaderSpeed + Math.toRadians(leaderTurn) * offset[1]
                + FlightBody.clamp(command.along * SPEED_GAIN, -SPEED_DOWN, SPEED_UP);
    }
}
