package com.veltera.overgrownvegetation.entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;

/**
 * An {@link AnimationController} that keeps the animation's phase across a
 * reset instead of restarting at zero. When a reset happens while running,
 * the carried phase is wrapped into the current animation's length.
 */
public class PhaseKeepingAnimationController<T extends GeoAnimatable> extends AnimationController<T> {
    private double phase;                 // accumulated phase in ticks
    private double lastSeek = Double.NaN; // tick at the last poll

    public PhaseKeepingAnimationController(T animatable, String name, int transitionLength,
            AnimationController.AnimationStateHandler<T> animationStateHandler) {
        super(animatable, name, transitionLength, animationStateHandler);
    }

    @Override
    protected double adjustTick(double tick) {
        // On a reset, the offset moves to the current tick unless the controller is stopped. The
        // carried phase then restarts from the wrapped value.
        if (shouldResetTick) {
            shouldResetTick = false;
            if (this.getAnimationState() != State.STOPPED) {
                this.tickOffset = tick;
            }

            // Wrap the carried phase into the current animation's length while running.
            double length = this.currentAnimation != null ? this.currentAnimation.animation().length() : 0.0;

            // Example: a phase of 45 ticks into a 20-tick animation continues at 5. A missing or
            // zero-length animation resets the phase to 0.
            if (this.animationState == State.RUNNING && length > 0.0)
                this.phase %= length;
            else
                this.phase = 0.0;

            this.lastSeek = tick;

            return this.phase;
        }

        // During a transition the elapsed ticks since the offset drive the blend, and the phase is
        // zeroed.
        if (this.animationState == State.TRANSITIONING) {
            this.phase = 0.0;
            this.lastSeek = tick;

            return Math.max(tick - this.tickOffset, 0.0);
        }

        // The first poll adds nothing. Ticks that run backwards are clamped so the phase never
        // decreases. Example: a speed of 1.5 over 2 ticks adds 3.
        double dt = Double.isNaN(this.lastSeek) ? 0.0 : Math.max(tick - this.lastSeek, 0.0);
        this.lastSeek = tick;
        this.phase += this.animationSpeedModifier.apply(this.animatable) * dt;

        return this.phase;
    }
}
