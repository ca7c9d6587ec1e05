// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.Material (plain host stand-in, not the real class).
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** A texture in an atlas. */
public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public TextureAtlasSprite m_119204_() {
        return Minecraft.m_91087_().m_91304_().m_119428_(atlasLocation).m_118316_(texture);
    }
    public TextureAtlasSprite sprite() { return m_119204_(); }

    /** A buffer for drawing with this texture, in the render type made for its atlas. */
    public VertexConsumer m_119194_(MultiBufferSource bufferSource, Function<ResourceLocation, RenderType> renderTypeGetter) {
        return bufferSource.getBuffer(renderTypeGetter.apply(atlasLocation));
    }
    public VertexConsumer buffer(MultiBufferSource bufferSource, Function<ResourceLocation, RenderType> renderTypeGetter) {
        return m_119194_(bufferSource, renderTypeGetter);
    }
}
