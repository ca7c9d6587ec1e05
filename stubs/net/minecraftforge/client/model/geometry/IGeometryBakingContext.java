// Stand-in for Forge 1.20.1's net.minecraftforge.client.model.geometry.IGeometryBakingContext (plain host stand-in, not the real class).
package net.minecraftforge.client.model.geometry;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.RenderTypeGroup;

/** What a geometry needs from its model file while it is baked. */
public interface IGeometryBakingContext {
    boolean hasMaterial(String name);

    Material getMaterial(String name);

    boolean isGui3d();

    boolean useBlockLight();

    boolean useAmbientOcclusion();

    ItemTransforms getTransforms();

    ResourceLocation getRenderTypeHint();

    RenderTypeGroup getRenderType(ResourceLocation name);
}
