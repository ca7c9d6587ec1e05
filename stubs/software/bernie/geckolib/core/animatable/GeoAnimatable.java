// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animatable.GeoAnimatable (plain host stand-in, not the real class).
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The current time in ticks for this animatable; the object is the thing being animated (entity, stack, ...). */
    double getTick(Object object);
}
