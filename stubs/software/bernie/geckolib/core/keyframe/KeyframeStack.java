// Stand-in for GeckoLib 4's software.bernie.geckolib.core.keyframe.KeyframeStack (plain host stand-in, not the real class).
package software.bernie.geckolib.core.keyframe;

import java.util.List;

public record KeyframeStack<T extends Keyframe<?>>(List<T> xKeyframes, List<T> yKeyframes, List<T> zKeyframes) {
}
