// Stand-in for GeckoLib 4's software.bernie.geckolib.core.keyframe.event.CustomInstructionKeyframeEvent (plain host stand-in, not the real class).
package software.bernie.geckolib.core.keyframe.event;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.keyframe.event.data.CustomInstructionKeyframeData;

public class CustomInstructionKeyframeEvent<T extends GeoAnimatable> {
    private final T animatable;
    /**
     * This stub stores the tick and the controller without getters, unlike GeckoLib's event, which
     * exposes both.
     */
    private final double animationTick;
    private final AnimationController<T> controller;
    private final CustomInstructionKeyframeData keyframeData;

    public CustomInstructionKeyframeEvent(T animatable, double animationTick, AnimationController<T> controller,
                                          CustomInstructionKeyframeData keyframeData) {
        this.animatable = animatable;
        this.animationTick = animationTick;
        this.controller = controller;
        this.keyframeData = keyframeData;
    }

    public T getAnimatable() { return animatable; }

    public CustomInstructionKeyframeData getKeyframeData() { return keyframeData; }
}
