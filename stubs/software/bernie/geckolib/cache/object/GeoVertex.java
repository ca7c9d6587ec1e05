// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoVertex (plain host stand-in, not the real class).
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
}
