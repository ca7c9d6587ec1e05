package com.veltera.overgrownvegetation.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * A flying move control with proportional vertical throttle.
 *
 * <p>While moving to a target, the vertical input set by {@link FlyingMoveControl} is replaced by
 * a throttle proportional to the gap between a target climb speed (itself proportional to the
 * remaining height, capped) and the current vertical speed, so the flier eases into the target
 * altitude instead of overshooting it.
 */
public class SmoothFlyingMoveControl extends FlyingMoveControl {

    /** Target climb speed per block of altitude error, blocks/tick. */
    private static final double CLIMB_GAIN = 0.2D;

    /** Cap on the target climb speed, blocks/tick. ~6 blocks/second. */
    private static final double MAX_CLIMB_SPEED = 0.3D;

    /** Climb-speed shortfall (blocks/tick) that commands full vertical thrust. */
    private static final double FULL_THRUST_ERROR = 0.08D;

    public SmoothFlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob, maxTurn, hoversInPlace);
    }

    @Override
    public void tick() {
        // Sample first: super.tick() changes the operation once it consumes it.
        boolean movingTo = this.operation == MoveControl.Operation.MOVE_TO;
        super.tick();
        if (!movingTo) {
            // Only steer vertical thrust while a move target is active.
            return;
        }

        double dx = this.wantedX - this.mob.getX();
        double dy = this.wantedY - this.mob.getY();
        double dz = this.wantedZ - this.mob.getZ();
        // Within 0.0005 blocks of the target, the vertical input set by super.tick is left as is.
        if (dx * dx + dy * dy + dz * dz < 2.5000003E-7D) {
            return;
        }

        // Throttle toward the climb speed the remaining height calls for.
        double desired = Mth.clamp(dy * CLIMB_GAIN, -MAX_CLIMB_SPEED, MAX_CLIMB_SPEED);
        double velocity = this.mob.getDeltaMovement().y;
        // Rising at 0.25 toward a desired 0.3 gives 0.05 / 0.08 = 0.625 thrust. A shortfall of
        // 0.08 or more saturates at ±1.
        double command = Mth.clamp((desired - velocity) / FULL_THRUST_ERROR, -1.0D, 1.0D);
        // Scaled by the mob's speed, as FlyingMoveControl scales its own vertical input.
        this.mob.setYya((float)(this.mob.getSpeed() * command));
    }
}
