// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.GeckoLibCache (plain host stand-in, not the real class).
package software.bernie.geckolib.cache;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.object.BakedAnimations;

/** The baked models and animations, by resource id, as loaded from the resource packs. */
public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();
    private static final Map<ResourceLocation, BakedAnimations> ANIMATIONS = new HashMap<>();

    private GeckoLibCache() {
    }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() { return MODELS; }

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() { return ANIMATIONS; }
}
