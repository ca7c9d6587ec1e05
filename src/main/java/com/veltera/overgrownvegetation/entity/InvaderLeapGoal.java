package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Leap attack: launches the mob at its target with a fixed horizontal speed and lift, and hits
 * (or gets parried) when the hitboxes meet in flight. The reachable range and rise are computed
 * from the launch values over {@link #MAX_TICKS} ticks of airtime.
 */
public class InvaderLeapGoal extends Goal {

    /** Minimum victim distance for a leap. */
    private static final double MIN = 3.0;
    /** Deepest drop below the mob a leap will still launch into. */
    private static final double MAX_DOWN = 3.5;
    /** Ticks of airtime the leap budget is computed over, and the longest a leap may last. */
    private static final int MAX_TICKS = 24;
    /** Fraction of the leap's vertical budget the victim may sit above us. */
    private static final double RISE_MARGIN = 0.9;
    /** Cooldown multiplier after a parried leap. */
    private static final double PARRIED_COOLDOWN_MULTIPLIER = 1.8;

    private final AbstractOvergrownInvaderEntity mob;
    private final double horizontalSpeed;
    private final double lift;
    private final int cooldownTicks;
    private final double maxRange;
    private final double maxRise;

    private int ticks;
    private int nextTime;
    private LivingEntity victim;
    private boolean dealt;
    private boolean parried;

    public InvaderLeapGoal(AbstractOvergrownInvaderEntity mob, double horizontalSpeed, double lift, int cooldownTicks) {
        this.mob = mob;
        this.horizontalSpeed = horizontalSpeed;
        this.lift = lift;
        this.cooldownTicks = cooldownTicks;
        // Range and rise are fixed at construction from the launch values. Changing speed or lift
        // later would not update them.
        double[] reach = LeapArc.reach(horizontalSpeed, lift, MAX_TICKS);
        this.maxRange = reach[0];
        this.maxRise = reach[1];
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    /** The horizontal reach of the leap over {@link #MAX_TICKS} ticks of airtime. */
    public double maxRange() {
        return maxRange;
    }

    @Override
    public boolean canUse() {
        // Only starts from the neutral action state, so it never cuts into another action.
        if (mob.getActionState() != 0) {
            return false;
        }
        if (mob.f_19797_ < nextTime || !mob.onGround() || mob.isInWater()) {
            return false;
        }
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) {
            return false;
        }
        double rise = target.getY() - mob.getY();
        // The target may sit at most 90% of the leap's rise above the mob, or 3.5 blocks below it.
        // With a max rise of 2.0, that is up to 1.8 above.
        if (rise > maxRise * RISE_MARGIN || rise < -MAX_DOWN) {
            return false;
        }
        double distance = mob.distanceTo(target);
        return distance >= MIN && distance <= maxRange && mob.getSensing().hasLineOfSight(target);
    }

    @Override
    public boolean canContinueToUse() {
        // The leap lasts until it connects, is parried, times out or lands.
        return victim != null && !dealt && ticks <= MAX_TICKS && (ticks <= 3 || !mob.onGround());
    }

    @Override
    public void start() {
        victim = mob.getTarget();
        ticks = 0;
        dealt = false;
        parried = false;
        mob.getNavigation().stop();
        mob.setActionState(1);
        double dx = victim.getX() - mob.getX();
        double dz = victim.getZ() - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // When the target is almost straight above or below, the look direction is used to avoid
        // dividing by a near-zero length.
        Vec3 direction = horizontal > 1.0e-4 ? new Vec3(dx / horizontal, 0.0, dz / horizontal) : mob.getLookAngle();
        mob.setDeltaMovement(direction.x * horizontalSpeed, lift, direction.z * horizontalSpeed);
        mob.hasImpulse = true;
        // atan2 gives radians; 57.29... converts to degrees. Subtracting 90 turns it into the
        // game's yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90.0F;
        mob.setYRot(yaw);
        mob.f_20883_ = yaw;
    }

    @Override
    public void stop() {
        victim = null;
        // A parry lengthens the cooldown. 40 ticks become (int) 72.
        int cooldown = parried ? (int) (cooldownTicks * PARRIED_COOLDOWN_MULTIPLIER) : cooldownTicks;
        nextTime = mob.f_19797_ + cooldown;
        // Only clears state 1, so a state set elsewhere during the leap is kept.
        if (mob.getActionState() == 1) {
            mob.setActionState(0);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // The hit check runs every tick while airborne.
        return true;
    }

    @Override
    public void tick() {
        ticks++;
        // If the victim dies, the mob keeps flying until it lands or times out.
        if (victim == null || !victim.isAlive()) {
            return;
        }
        mob.getLookControl().setLookAt(victim, 30.0F, 30.0F);
        // Inflated by 0.3 so a near miss in flight still connects.
        if (!mob.getBoundingBox().inflate(0.3).intersects(victim.getBoundingBox())) {
            return;
        }
        if (ShieldParry.canParry(victim, mob)) {
            ShieldParry.applyParry(mob, victim);
            parried = true;
            // Setting dealt makes canContinueToUse end the goal on the next check.
            dealt = true; // the leap is spent
            return;
        }
        mob.doHurtTarget(victim);
        dealt = true;
    }
}
