// Stand-in for GeckoLib 4's software.bernie.geckolib.util.GeckoLibUtil (plain host stand-in, not the real class).
package software.bernie.geckolib.util;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    /** A cache holding one animation manager per instance id of the animatable. */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return new AnimatableInstanceCache(animatable) {
            private final Map<Long, AnimatableManager<?>> managers = new HashMap<>();

            @Override
            @SuppressWarnings("unchecked")
            public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
                return (AnimatableManager<T>) managers.computeIfAbsent(uniqueId, id -> new AnimatableManager<>(this.animatable));
            }
        };
    }
}
