// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.EasingType (plain host stand-in, not the real class).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.keyframe.AnimationPoint;

/** How a keyframe moves from its start value to its end value: maps progress 0..1 to eased progress. */
@FunctionalInterface
public interface EasingType {
    EasingType LINEAR = t -> t;

    double ease(double progress);

    /** The value at the point's tick, eased by the override, else by the keyframe's own easing, else linearly. */
    static double lerpWithOverride(AnimationPoint point, EasingType override) {
        EasingType easing = override;
        if (easing == null && point.keyFrame() != null) easing = point.keyFrame().easingType();
        if (easing == null) easing = LINEAR;
        double progress = point.transitionLength() <= 0 ? 1.0 : point.currentTick() / point.transitionLength();
        double eased = easing.ease(Math.max(0.0, Math.min(1.0, progress)));
        return point.animationStartValue() + (point.animationEndValue() - point.animationStartValue()) * eased;
    }
}
