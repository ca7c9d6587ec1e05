// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.BakedGeoModel (plain host stand-in, not the real class).
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

/** A model ready to draw: its root bones (each holding its cubes and child bones). */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            GeoBone found = find(bone, name);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static GeoBone find(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return bone;
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
