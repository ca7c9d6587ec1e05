// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimationProcessor (plain host stand-in, not the real class).
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Holds the bones of the model being animated, by name. */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();

    /** Registers the bones of the model about to be drawn (keeping each bone's initial transform). */
    public void setActiveModel(BakedGeoModel model) {
        bones.clear();
        for (GeoBone bone : model.topLevelBones()) register(bone);
    }

    private void register(GeoBone bone) {
        bone.saveInitialSnapshot();
        bones.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) register(child);
    }

    public GeoBone getBone(String boneName) { return bones.get(boneName); }

    public Collection<GeoBone> getRegisteredBones() { return bones.values(); }

    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }
}
