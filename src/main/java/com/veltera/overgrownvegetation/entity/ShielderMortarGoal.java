package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.phase.MobGroup;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Mortar volley for the shielder: after a wind-up it lobs a configured number of
 * {@link VelophyllBombEntity} mortar shells at its target, alternating between two pods on its
 * back.
 *
 * <ul>
 *   <li>fires only while the target is within the configured range and is not one of the
 *       spared mob groups;</li>
 *   <li>yields to the charge when the target is in sight and no volley is owed;</li>
 *   <li>each shot is launched at a fixed pitch; the speed is found by bisection over a numeric
 *       simulation of the shell's flight, and the aim leads a moving target by the flight
 *       time.</li>
 * </ul>
 */
public class ShielderMortarGoal extends Goal {

    // === Launch geometry ===
    /** Fixed launch pitch in degrees. */
    private static final double LAUNCH_PITCH = 52.0;
    private static final double MIN_LAUNCH_SPEED = 0.2;
    private static final double MAX_LAUNCH_SPEED = 4.0;
    /** Bisection steps for the speed solve. */
    private static final int SOLVE_STEPS = 18;
    /** Numeric flight is abandoned past this many ticks (10 s). */
    private static final int MAX_FLIGHT_TICKS = 200;
    /** Fraction of the target's per-tick movement, times the flight ticks, added to the mark. */
    private static final double LEAD_FRACTION = 0.6;

    /** Pod offsets, scaled by the shielder's size. */
    private static final double POD_HEIGHT = 1.9;
    private static final double POD_SIDE = 0.45;

    private final OvergrownShielderEntity shielder;
    private int windupLeft;
    private int shotsLeft;
    private int shotTimer;
    @Nullable private LivingEntity quarry;

    public ShielderMortarGoal(OvergrownShielderEntity shielder) {
        this.shielder = shielder;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (shielder.isBusy() || !shielder.canMortarNow()) return false;
        if (!acquireTarget()) return false;

        // The range check uses distance from the shielder's position, not from a pod. The point
        // includes random scatter but no lead.
        Vec3 mark = aimBase(0);
        double dist = Math.sqrt(shielder.distanceToSqr(mark));
        if (dist < OvergrownVegetationConfig.COMMON.shielderMortarMinRange.get()
                || dist > OvergrownVegetationConfig.COMMON.shielderMortarMaxRange.get()) {
            forgetTarget();
            return false;
        }
        if (prefersCharge()) {
            forgetTarget();
            return false;
        }
        // No launch speed reaches the mark.
        if (solve(mark.subtract(podOrigin(0))) == null) {
            forgetTarget();
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Action state 4: mortar volley.
        return shielder.isAlive() && targetStillValid()
                && shielder.getActionState() == 4;
    }

    /** Pick this volley's quarry; false when there is none. */
    protected boolean acquireTarget() {
        LivingEntity t = shielder.getTarget();
        if (t != null && t.isAlive() && !isSparedFromMortar(t)) {
            quarry = t;
            return true;
        }
        return false;
    }

    /** Still within scope (subclasses override for their own targeting). */
    protected boolean targetStillValid() {
        return quarry != null && quarry.isAlive() && !isSparedFromMortar(quarry);
    }

    /** Mobs of these groups are never shelled. */
    static boolean isSparedFromMortar(@Nullable LivingEntity entity) {
        // A null entity is not spared.
        if (entity == null) {
            return false;
        }
        MobGroup group = MobGroup.of(entity);
        return group == MobGroup.GROUP_1 || group == MobGroup.GROUP_2 || group == MobGroup.GROUP_3;
    }

    protected void forgetTarget() {
        quarry = null;
    }

    /** Target in sight and no volley owed: leave the turn to the charge. */
    protected boolean prefersCharge() {
        return quarry != null && shielder.hasLineOfSight(quarry)
                && !shielder.shouldMortarNext();
    }

    /** Face the quarry during the wind-up and the volley. */
    protected void lookAtTarget() {
        if (quarry != null) {
            shielder.getLookControl().setLookAt(quarry, 30.0f, 20.0f);
        }
    }

    protected Vec3 aimBase(int timeAlong) {
        return quarry != null ? aimPoint(quarry, timeAlong) : shielder.position();
    }

    @Override
    public void start() {
        // The extra 3 ticks keep a short wind-up even when the configured wind-up is 0.
        windupLeft = 3 + OvergrownVegetationConfig.COMMON.shielderMortarWindupTicks.get();
        shotsLeft = OvergrownVegetationConfig.COMMON.shielderMortarShots.get();
        // With the timer at 0, the pre-decrement fires the first shot on the first tick after the
        // wind-up.
        shotTimer = 0;
        shielder.setActionState(4);
        shielder.getNavigation().stop();
        // Telegraph the volley.
        shielder.playSound(SoundEvents.RAVAGER_ROAR, 1.0f, 1.4f);
        // The volley is paid; the next attack is owed to the charge.
        shielder.setMortarNext(false);
    }

    @Override
    public void stop() {
        forgetTarget();
        if (shielder.getActionState() == 4) {
            shielder.setActionState(0);
        }
        // The cooldown starts on every stop, including volleys that end early.
        shielder.startMortarCooldown();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (!targetStillValid()) {
            // canContinueToUse checks the same condition, so the goal stops before the next tick.
            return; // stop() on the next canContinue check
        }
        lookAtTarget();
        shielder.getNavigation().stop();
        if (windupLeft > 0) {
            --windupLeft;
            return;
        }
        if (--shotTimer > 0) {
            return;
        }
        shotTimer = OvergrownVegetationConfig.COMMON.shielderMortarShotIntervalTicks.get();
        fireOne();
        if (--shotsLeft <= 0) {
            shielder.setActionState(0);
        }
    }

    private void fireOne() {
        // The index is the number of shots fired so far, so shots alternate pods starting at 0.
        Vec3 pod = podOrigin(OvergrownVegetationConfig.COMMON.shielderMortarShots.get() - shotsLeft);
        // Each aimBase call draws fresh scatter, so the guess and the final shot aim at different
        // scattered points.
        Solution guess = solve(aimBase(0).subtract(pod));
        if (guess == null) {
            return;
        }
        // Re-aim at where the target will be after the first solution's flight time.
        Solution best = solve(aimBase(guess.flightTicks()).subtract(pod));
        if (best == null) {
            best = guess;
        }
        shielder.level().addFreshEntity(
                new VelophyllBombEntity(shielder.level(), pod, best.velocity(), shielder)
                        .asMortarShell());
        shielder.level().playSound(null, pod.x, pod.y, pod.z,
                SoundEvents.SHULKER_SHOOT, SoundSource.HOSTILE, 1.4f, 0.5f); // low cannon pop
    }

    /** Launch point of a shot; even and odd shots alternate sides. */
    private Vec3 podOrigin(int index) {
        double s = shielder.getScale();
        float yaw = shielder.f_20883_ * Mth.DEG_TO_RAD;
        // With yaw 0 (facing +Z) the offset lies along X, to the left or right of the body.
        double side = (index % 2 == 0 ? POD_SIDE : -POD_SIDE) * s;
        return new Vec3(shielder.getX() + Mth.cos(yaw) * side,
                shielder.getY() + POD_HEIGHT * s,
                shielder.getZ() + Mth.sin(yaw) * side);
    }

    private Vec3 aimPoint(LivingEntity target, int leadTicks) {
        Vec3 point = target.position();
        if (leadTicks > 0) {
            // Per-tick motion comes from the previous position. Example: 0.2 blocks a tick over a
            // 30-tick flight leads by 0.2×30×0.6 = 3.6 blocks.
            point = point.add(target.position().subtract(target.f_19854_, target.f_19855_, target.f_19856_).scale(leadTicks * LEAD_FRACTION));
        }
        double scatter = OvergrownVegetationConfig.COMMON.shielderMortarScatter.get();
        if (scatter > 0) {
            // Scatter is uniform in ±scatter on each horizontal axis, which is a square, not a
            // circle.
            point = point.add((shielder.getRandom().nextDouble() * 2 - 1) * scatter, 0,
                    (shielder.getRandom().nextDouble() * 2 - 1) * scatter);
        }
        return point;
    }

    private record Solution(Vec3 velocity, int flightTicks) {}

    /**
     * Solve the launch for a target offset at the fixed pitch {@link #LAUNCH_PITCH}: bisect the
     * speed for the slowest shell that is still at or above the target's height when it has
     * covered the horizontal distance.
     */
    @Nullable
    private Solution solve(Vec3 dMark) {
        double range = dMark.horizontalDistance();
        // A mark almost straight above or below the pod has no horizontal heading, so there is no
        // solution.
        if (range < 0.001) {
            return null;
        }
        double dx = dMark.x / range;
        double dz = dMark.z / range;
        // This literal does not follow LAUNCH_PITCH; change both together.
        double phi = 0.9075712040066719; // LAUNCH_PITCH in radians, computed in float precision
        double cosP = Math.cos(phi);
        double sinP = Math.sin(phi);
        double low = MIN_LAUNCH_SPEED;
        double high = MAX_LAUNCH_SPEED;

        // Bisection assumes the height at the range rises with speed. If full speed falls short,
        // no slower speed can reach the mark.
        Flight top = simulate(dx * cosP * high, sinP * high, dz * cosP * high, range);
        if (top == null || top.height() < dMark.y) {
            return null; // even full speed can't reach the mark's height in range
        }
        Flight bestFlight = top;
        // 18 halvings of the 3.8 speed span leave an interval of about 1.5e-5.
        for (int i = 0; i < SOLVE_STEPS; i++) {
            double mid = 0.5 * (low + high);
            Flight f = simulate(dx * cosP * mid, sinP * mid, dz * cosP * mid, range);
            if (f != null && f.height() >= dMark.y) {
                high = mid;
                bestFlight = f; // lowest clearing speed known so far
            } else {
                low = mid;
            }
        }
        // high is always a speed that reaches the mark, and bestFlight is always its flight.
        double speed = high;
        return new Solution(new Vec3(dx * cosP * speed, sinP * speed, dz * cosP * speed),
                bestFlight.ticks());
    }

    private record Flight(double height, int ticks) {}

    /**
     * Integrate a shell's flight (gravity, then drag, each tick) until its horizontal distance
     * reaches {@code range}; null if that takes longer than {@link #MAX_FLIGHT_TICKS}.
     */
    @Nullable
    private static Flight simulate(double vx, double vy, double vz, double range) {
        double x = 0, y = 0, z = 0;
        for (int tick = 1; tick <= MAX_FLIGHT_TICKS; tick++) {
            // Gravity 0.05, then drag 0.995, then the move. The solver's landing points depend on
            // this matching how the shell really moves each tick.
            vy -= 0.05;
            vx *= 0.995;
            vy *= 0.995;
            vz *= 0.995;
            x += vx;
            y += vy;
            z += vz;
            // The height is sampled on the first tick at or past the range, so it can be off by up
            // to one tick of travel.
            if (Math.sqrt(x * x + z * z) >= range) {
                return new Flight(y, tick);
            }
        }
        return null;
    }
}
