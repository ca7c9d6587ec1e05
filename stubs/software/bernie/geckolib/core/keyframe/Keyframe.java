// Stand-in for GeckoLib 4's software.bernie.geckolib.core.keyframe.Keyframe (plain host stand-in, not the real class).
package software.bernie.geckolib.core.keyframe;

import software.bernie.geckolib.core.animation.EasingType;

public record Keyframe<T>(double length, T startValue, T endValue, EasingType easingType) {
}
