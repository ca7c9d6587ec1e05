// Stand-in for GeckoLib 4's software.bernie.geckolib.core.keyframe.AnimationPoint (plain host stand-in, not the real class).
package software.bernie.geckolib.core.keyframe;

public record AnimationPoint(Keyframe<?> keyFrame, double currentTick, double transitionLength,
                             double animationStartValue, double animationEndValue) {
}
