// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.RenderLayerParent (plain host stand-in, not the real class).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    M m_7200_();

    default M getModel() { return m_7200_(); }

    ResourceLocation m_5478_(T entity);
}
