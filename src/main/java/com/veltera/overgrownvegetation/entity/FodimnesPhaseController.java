package com.veltera.overgrownvegetation.entity;

import java.util.Set;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;

/**
 * AnimationController that, for the animations named in {@code locked}, plays on the raw tick plus a fixed
 * per-instance offset, wrapped to the animation length, so one shared clip runs at a different point on
 * every instance. Other animations use the default tick handling.
 */
public class FodimnesPhaseController<T extends GeoAnimatable> extends AnimationController<T> {
    private final double offsetTicks;
    private final Set<String> locked;

    public FodimnesPhaseController(T animatable, String name, int transitionLength,
                                   AnimationController.AnimationStateHandler<T> state,
                                   double offsetTicks, Set<String> locked) {
        super(animatable, name, transitionLength, state);
        this.offsetTicks = offsetTicks;
        this.locked = locked;
    }

    @Override
    protected double adjustTick(double tick) {
        // Only a running clip named in locked is phase-shifted; everything else keeps the base
        // timing.
        if (animationState != State.RUNNING || currentAnimation == null
                || !locked.contains(currentAnimation.animation().name())) {
            return super.adjustTick(tick);
        }
        // The pending reset is consumed here so the base state stays consistent; the returned
        // phase ignores tickOffset and depends only on the raw tick.
        if (shouldResetTick) {
            shouldResetTick = false;
            tickOffset = tick;
        }
        double length = currentAnimation.animation().length();
        // A zero-length clip would make the modulo NaN.
        if (length <= 0.0) {
            return 0.0;
        }
        double phased = (tick + offsetTicks) % length;
        // Java's % keeps the dividend's sign. Example: tick 2, offset -5, length 40 gives -3,
        // wrapped to 37.
        return phased < 0.0 ? phased + length : phased;
    }
}
