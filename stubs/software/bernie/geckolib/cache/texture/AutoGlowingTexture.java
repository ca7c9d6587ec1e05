// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.texture.AutoGlowingTexture (plain host stand-in, not the real class).
package software.bernie.geckolib.cache.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** The glowing part of a texture (the "_glowmask" image beside it), drawn at full brightness. */
public class AutoGlowingTexture {
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

    private AutoGlowingTexture() {
    }

    /** The emissive render type of the texture's glow mask. */
    public static RenderType getRenderType(ResourceLocation texture) {
        return TYPES.computeIfAbsent(texture, t -> RenderType.m_110488_(new ResourceLocation(t.getNamespace(),
                t.getPath().replace(".png", "_glowmask.png"))));
    }
}
