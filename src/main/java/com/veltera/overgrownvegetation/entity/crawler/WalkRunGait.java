package com.veltera.overgrownvegetation.entity.crawler;

import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Idle/walk/run selection with a hysteresis band between walk and run, and an animation speed
 * scaled to the movement speed within per-gait limits.
 */
public final class WalkRunGait {

    /** Idle pose. */
    public static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /** Walk cycle. */
    public static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /**
     * Run cycle.
     */
    public static final RawAnimation RUN = RawAnimation.begin().thenLoop("run");

    private final double walkMinSpeed;
    private final double runOn, runOff;
    private final double walkRef, runRef;
    private final double walkSpeedMin, walkSpeedMax, runSpeedMin, runSpeedMax;

    private boolean running;

    /**
     * @param walkMinSpeed below this speed the idle pose is held
     * @param runOn speed (relative to scale) at which walking switches to {@code run}
     * @param runOff speed (relative to scale) at or below which running drops back to {@code walk}
     * @param walkRef reference speed for the walk animation rate
     * @param runRef reference speed for the run animation rate
     * @param walkSpeedMin lower limit of the walk animation rate
     * @param walkSpeedMax upper limit of the walk animation rate
     * @param runSpeedMin lower limit of the run animation rate
     * @param runSpeedMax upper limit of the run animation rate
     */
    public WalkRunGait(double walkMinSpeed, double runOn, double runOff,
                       double walkRef, double runRef,
                       double walkSpeedMin, double walkSpeedMax,
                       double runSpeedMin, double runSpeedMax) {
        this.walkMinSpeed = walkMinSpeed;
        this.runOn = runOn;
        this.runOff = runOff;
        this.walkRef = walkRef;
        this.runRef = runRef;
        this.walkSpeedMin = walkSpeedMin;
        this.walkSpeedMax = walkSpeedMax;
        this.runSpeedMin = runSpeedMin;
        this.runSpeedMax = runSpeedMax;
    }

    /** True while the gait is on the {@code run} cycle (the hysteresis-latched state). */
    public boolean running() { return running; }

    /** Drop the latched run state. */
    public void stop() { running = false; }

    /**
     * Pick this tick's gait, set the controller's animation speed and switch its gait.
     *
     * @param scale multiplier for the run thresholds and reference speeds
     * @param locked when true a moving mob always runs, skipping the {@code runOn}/{@code runOff}
     *     band and the minimum walk speed
     */
    public <T extends GeoAnimatable> RawAnimation pick(GaitAnimationController<T> ctrl, double speed,
                                                       double scale, boolean moving, boolean locked) {
        RawAnimation base;
        // !(speed >= walkMinSpeed) also sends a NaN speed to idle.
        if (!moving || (!locked && !(speed >= walkMinSpeed))) {
            running = false;
            base = IDLE;
            ctrl.setAnimationSpeed(1.0);
            ctrl.switchGait(base, "idle", "-");
        } else {
            // Latched hysteresis. With runOn 0.2, runOff 0.15 and scale 1, running starts at 0.2
            // and holds until speed drops to 0.15 or below, so small wobbles never flicker the
            // gait.
            running = locked || (running ? speed > runOff * scale : speed >= runOn * scale);
            if (running) {
                base = RUN;
                // Animation rate follows speed against the reference. Speed 0.3 with runRef 0.2
                // gives 1.5, then clamps to the run limits.
                ctrl.setAnimationSpeed(Mth.m_14008_(speed / (runRef * scale), runSpeedMin, runSpeedMax));
                ctrl.switchGait(base, "run", "walk");
            } else {
                base = WALK;
                ctrl.setAnimationSpeed(Mth.m_14008_(speed / (walkRef * scale), walkSpeedMin, walkSpeedMax));
                ctrl.switchGait(base, "walk", "run");
            }
        }
        return base;
    }
}
