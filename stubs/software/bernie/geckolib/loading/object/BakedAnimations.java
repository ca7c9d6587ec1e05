// Stand-in for GeckoLib 4's software.bernie.geckolib.loading.object.BakedAnimations (plain host stand-in, not the real class).
package software.bernie.geckolib.loading.object;

import java.util.Map;
import software.bernie.geckolib.core.animation.Animation;

/** The animations of one animation file, by name. */
public record BakedAnimations(Map<String, Animation> animations) {
    public Animation getAnimation(String name) { return animations.get(name); }
}
